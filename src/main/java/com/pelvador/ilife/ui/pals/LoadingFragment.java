/*
 * Shows a loading spinner from the loading_view layout and swaps it for text when created with a
 * message argument or when showMessage is called. The layout is inflated without attaching and
 * takes focus. The fragment also hides any search menu item and forwards activity results to its
 * child fragments.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;

/**
 * Show loading message.
 */
public class LoadingFragment extends Fragment {

    private static final String TAG = LoadingFragment.class.getSimpleName();

    private View rootView;

    /**
     * Empty arguments, so onCreateView finds no message and keeps the spinner.
     */
    public static LoadingFragment newInstance() {
        LoadingFragment instance = new LoadingFragment();
        instance.setArguments(new Bundle());
        return instance;
    }
    
    /**
     * The message travels in the arguments bundle under the message key, so it is shown again
     * whenever the view is recreated.
     */
    public static LoadingFragment newInstanceWithMessage(String msg) {
        LoadingFragment instance = new LoadingFragment();
        Bundle args = new Bundle();
        args.putString("message", msg);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Hides the spinner and shows the text; only onCreateView sets rootView, so this must be
     * called after the view exists.
     */
    public void showMessage(String msg) {
    	ProgressBar spinner = (ProgressBar)rootView.findViewById(R.id.progressBar);
    	spinner.setVisibility(View.GONE);
    	
    	TextView text = (TextView)rootView.findViewById(R.id.message);
    	text.setVisibility(View.VISIBLE);
    	text.setText(msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each child fragment receives the same request code, result and data; a child that throws
        // is skipped so the rest still get them.
        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                try {
                    fragment.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // When the framework supplies no animation, the nextAnim resource is loaded directly; a
        // nextAnim of 0 returns whatever the framework gave.
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim != null) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        // nothing
                    }

                    public void onAnimationRepeat(Animation animation) {
                        // nothing
                    }

                    public void onAnimationStart(Animation animation) {
                       // nothing
                    }
                });
            }
        }
        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The search item is hidden only if the menu already holds one.
        MenuItem item = menu.findItem(R.id.action_search);
        if (item != null) {
            item.setVisible(false);
        }
    }

    /**
     * On Create View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	setHasOptionsMenu(false);
    	
    	Bundle args = getArguments();
    	String msg = "";
    	// With no message key the text stays empty, so the spinner remains visible.
    	if ((args != null) && args.containsKey("message")) {
    		msg = args.getString("message");
    	}
        
        rootView = inflater.inflate(R.layout.loading_view, container, false);
        // Made focusable in touch mode so requestFocus can move focus onto the loading view.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        if (!msg.isEmpty()) {
            showMessage(msg);
        }
        
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
