/*
 * Shows the friend-removal screen: a RemoveFriendListFragment is hosted as a child in
 * friendlist_fragment_container, the send-message menu action is hidden, and the action bar title
 * is set through the host activity. onCreate loads the pals settings and the friend cache, and
 * onCreateView builds the view and adds the list only when the child manager holds none.
 * onActivityResult passes results down to every child fragment. The host must be a
 * RemoveFriendActivity, because onResume casts to it.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;

import app.log.Logger;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.widget.MessageDialog;

public class PalsManageFragment extends Fragment implements MessageDialog.MessageDialogListener,
                                                            ChoiceDialogFragment.SelectionCallback {

    private static final String TAG = PalsManageFragment.class.getSimpleName();

    private View rootView;
    private FitnessPalsSettings settings;
    private FriendCache friendCache;

    /**
     * The arguments are set to an empty Bundle, so getArguments returns non-null even though
     * nothing is stored in it.
     */
    public static PalsManageFragment newInstance() {
        PalsManageFragment instance = new PalsManageFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);

        return instance;
    }

    /**
     * The message and choice dialog callbacks below take no action on this screen.
     */
    @Override
    public void onCancel2(int id) {
    }

    @Override
    public void onConfirm(int id) {

    }

    @Override
    public void onSelectionCancelled(int id, String tag) {

    }

    @Override
    public void onSelectionItemChosen(int id, int which, String tag) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each child fragment is handed the result in turn. An exception from one child is
        // swallowed so the remaining children still receive it.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                try {
                    f.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                    // skip if forwarding error
                }
            }
        }
        // The fragment's own handling runs only after every child has seen the result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both are loaded once per fragment instance, with the host activity as context.
        settings = FitnessPalsSettings.load(getActivity());
        friendCache = FriendCache.load(getActivity());
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        // When the default gives no animation but the transaction names a resource, the resource
        // is loaded here. A nextAnim of 0 means none, and the default result is returned. The
        // attached listener methods do nothing.
        if (animation == null && nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }

        return animation;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Hidden on this screen. A menu without this item is left unchanged.
        MenuItem item = menu.findItem(R.id.action_send_message);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Turns on the onCreateOptionsMenu callback so the send-message action can be hidden.
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.pals_manage_fragment, container, false);
        // The root becomes focusable in touch mode and takes focus, so key events go to this view.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The lookup uses the friend_list_fragment id. Only when it finds nothing is a new list
        // created and placed in friendlist_fragment_container, replacing anything that container
        // held.
        RemoveFriendListFragment fragment = (RemoveFriendListFragment) fragmentManager.findFragmentById(R.id.friend_list_fragment);
        // If there is not friend list fragment
        if (fragment == null) {
            // initialize default fragment (friend list)
            fragment = RemoveFriendListFragment.newInstance();

            fragmentTransaction.replace(R.id.friendlist_fragment_container, fragment);
            fragmentTransaction.commit();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy");

        super.onDestroy();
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

        // The cast throws ClassCastException under any other host. The manage-friends title is
        // applied on every resume, so the bar is set again after returning from other screens.
        RemoveFriendActivity mainActivity = (RemoveFriendActivity)getActivity();
        mainActivity.configureActionBar(true,getString(R.string.manage_friends_title));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * A press enables the touched view. Returning false leaves the event unconsumed, so the view's
     * normal handling still runs.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    v.setEnabled(true);
                    break;
                default:
                    break;
            }
            return false;
        }
    };
}
