/*
 * Hosts the friend-management screen: it inflates a layout, adds a PalsFragment child into
 * R.id.pal_fragment once, and shows the no-pal placeholder when that child reports an empty list
 * through onListReady. The back key and the home menu item both end in the parent
 * FriendManagementActivity's popBackStack, so the fragment must be hosted by that activity type.
 * Key listening is switched on 300 ms after onResume and switched off in onPause. onActivityResult
 * is passed on to every child fragment.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelvador.ilife.R;

import app.log.Logger;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * 粉友管理画面
 */
public class FriendManagementFragment extends Fragment implements PalsFragment.ListReadyListener, PalsAccountDialog.CommandResultListener {
    private static final String TAG = FriendManagementFragment.class.getSimpleName();
    private ViewGroup friendsContainer;
    private View rootView;

        /**
         * 按键监听器
         */
        private View.OnKeyListener keyListener = new View.OnKeyListener() {
            // onKey is called for both key-down and key-up. The first back event calls
            // handleBackKey, which swaps in a listener that consumes everything, so the matching
            // second event cannot start a second pop.
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    handleBackKey();
                }
                // Only the back key is consumed. Any other key returns false and keeps its default
                // handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        };

    private void finishActivity() {
        // The cast throws ClassCastException unless the host activity is a
        // FriendManagementActivity.
        final FriendManagementActivity parentActivity = (FriendManagementActivity)getActivity();
        parentActivity.popBackStack();
    }

    public static FriendManagementFragment newInstance() {
        FriendManagementFragment fragment = new FriendManagementFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The pop runs 200 ms later on the thread's Handler. Until then, the replacement listener
     * below swallows every key on rootView.
     */
    private void handleBackKey() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishActivity();
            }
        }, 200);
        // 拦截按键防止重复
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onListReady(ListView _list) {
        // Called by the PalsFragment child once its list is filled. A count of 0 shows the
        // no_pal_layout placeholder, and any other count hides it.
        ViewGroup noPal = (ViewGroup)rootView.findViewById(R.id.no_pal_layout);
        noPal.setVisibility(_list.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * @brief 将结果转交给所有子 Fragment
     * @param _requestCode 请求代号
     * @param _resultCode 结果代号
     * @param _data 回送资料
     */
    @Override
    public void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
        super.onActivityResult(_requestCode, _resultCode, _data);
        // Each child gets the same request and result codes. An exception from one child is
        // swallowed so the remaining children still receive the result.
        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment f : getChildFragmentManager().getFragments()) {
                try {
                    f.onActivityResult(_requestCode, _resultCode, _data);
                }
                catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onAttach(Activity _activity) {
        super.onAttach(_activity);
    }

    @Override
    public void onCommandResult(int _doCommand, int _resultCode, Object _rawData) {
    }

    @Override
    public void onCreate(Bundle _savedInstanceState) {
        Bundle args = getArguments();
        super.onCreate(_savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.debug(TAG, "onCreateOptionsMenu");
        // The overflow item comes from a menu inflated elsewhere. It is hidden only when that menu
        // actually contains it.
        MenuItem item = menu.findItem(R.id.action_overflow);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState) {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
        rootView = _inflater.inflate(R.layout.fragment_friendmanagement, _container, false);
        // The root view must be focusable and focused to receive the key events that keyListener
        // handles.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // After re-creation the child fragment already exists, so it is only added when the lookup
        // returns null. This avoids a duplicate list.
        PalsFragment list = (PalsFragment)fm.findFragmentById(R.id.pal_fragment);
        if (list == null) {
            ft.replace(R.id.pal_fragment, PalsFragment.newInstance());
        }
        ft.commit();
        friendsContainer = (ViewGroup)rootView;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, back presses are not seen by this fragment.
        rootView.setOnKeyListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        final FriendManagementActivity parentActivity = (FriendManagementActivity)getActivity();
        parentActivity.setTitleMode(true, getString(R.string.friend_management_action_title));
        // 稍后才开始监听按键
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rootView.setOnKeyListener(keyListener);
            }
        }, 300);
    }

    @Override
    public void onSaveInstanceState(Bundle _outState) {
        super.onSaveInstanceState(_outState);
    }

    @Override
    public void onViewCreated(View _view, Bundle _savedInstanceState) {
        super.onViewCreated(_view, _savedInstanceState);
    }

}
