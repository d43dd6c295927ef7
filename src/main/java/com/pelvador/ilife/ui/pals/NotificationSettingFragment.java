/*
 * Shows a notification on/off setting, stored as an int under one key in the default
 * SharedPreferences, next to a friend list hosted in the left pane. The checkbox and the button
 * share one click listener that flips the stored value, writes it and redraws through
 * updateNotificationState. When the user turns notifications on while NotificationListener is not
 * running, a confirm dialog is shown: confirming opens the listener settings, and cancelling
 * writes 0 back. Clicks are disabled during a toggle and re-enabled only when the layout
 * transition on the right pane finishes.
 */
package com.pelvador.ilife.ui.pals;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.pelvador.ilib.service.NotificationListener;
import com.pelvador.ilife.R;
import com.pelvador.ilife.widget.MessageDialog;

public class NotificationSettingFragment extends Fragment implements MessageDialog.MessageDialogListener {
    private static final String TAG = NotificationSettingFragment.class.getSimpleName();

    private CheckBox notifyCheckBox;
    private Button notifyButton;

    private ViewGroup container;
    private View rootView;

    private LayoutTransition layoutTransition;

    /**
     * Looks up the dialog by its tag first, so fast repeated toggles never stack a second copy of
     * the same dialog.
     */
    private void showAcsSettingDialog() {
        androidx.fragment.app.FragmentManager fm = getChildFragmentManager();
        MessageDialog dlg = (MessageDialog) fm.findFragmentByTag("DIALOG_ASK_ACS_SETTING");
        if (dlg == null) {
            MessageDialog.newInstance(0, R.drawable.icon_notifications, getString(R.string.pals_settings_notification_setting), getString(R.string.pals_settings_notification_setting_confirm), getString(android.R.string.ok), getString(android.R.string.cancel))
                    .show(fm, "DIALOG_ASK_ACS_SETTING");
        }
    }

    public static NotificationSettingFragment newInstance() {
        NotificationSettingFragment f = new NotificationSettingFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * Any stored value of 1 or more counts as on. A new LayoutTransition is built and set on the
     * right-pane container on each call, and its end callback is what turns the toggle views
     * clickable again.
     */
    private void updateNotificationState() {
        SharedPreferences defaultPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int notificationEnabled = defaultPreference.getInt("MA_KEY_NOTIFICATIONS_ENABLE_SETTING", 0);

        CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.notify);
        checkBox.setChecked(notificationEnabled >= 1);

        layoutTransition = new LayoutTransition();
        layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                notifyCheckBox.setClickable(true);
                notifyButton.setClickable(true);
            }

            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
            }

        });
        NotificationSettingFragment.this.container.setLayoutTransition(layoutTransition);
        layoutTransition.setDuration(500);

        ViewGroup layoutContent = (ViewGroup) rootView.findViewById(R.id.content_layout);
        boolean isTurnOn = notificationEnabled >= 1;
        // Content is hidden when notifications are on and shown when they are off; the 500 ms
        // transition animates this change.
        layoutContent.setVisibility(isTurnOn ? View.GONE : View.VISIBLE);
        // swallow touches on the content while notifications are off
        layoutContent.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // isTurnOn is captured when this method runs, so the listener keeps that value
                // until the next call replaces it; returning true while off consumes the touch.
                return !isTurnOn;
            }

        });

    }

    @Override
    public void onConfirm(int requestCode) {
        // Only request code 0 has an action; any other code is ignored.
        switch (requestCode) {
            case 0:
                NotificationListener.openListenerSettings(getActivity(), 0);
                break;
            default:
                break;
        }
    }

    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both views are made unclickable below until the transition ends, so a second tap
            // during the animation is dropped instead of flipping the value back.
            if (!notifyCheckBox.isClickable() || !notifyButton.isClickable()) {
                return;
            }
            notifyCheckBox.setClickable(false);
            notifyButton.setClickable(false);

            SharedPreferences defaultPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
            int orgStatus = defaultPreference.getInt("MA_KEY_NOTIFICATIONS_ENABLE_SETTING", 0);
            // 0 becomes 1 and any other value becomes 0, so a stored 2 turns off.
            int newStatus = (orgStatus == 0 ? 1 : 0);

            // The preference is still written as on right away; onCancel2 is what reverts it if
            // the user declines the dialog.
            if (!NotificationListener.isRunning(getActivity()) && newStatus >= 1) {
                showAcsSettingDialog();
            }
            // commit() writes synchronously, so updateNotificationState on the next line reads the
            // new value.
            defaultPreference.edit().putInt("MA_KEY_NOTIFICATIONS_ENABLE_SETTING", newStatus).commit();
            updateNotificationState();
        }
    };


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Falls back to loading the nextAnim resource itself when the base class supplies no
        // animation.
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim != null)
                anim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });
        }
        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fields must be assigned before updateNotificationState runs, because it and the
        // toggle listener use them. The container field is the right_side view, not the parent
        // passed in.
        rootView = inflater.inflate(R.layout.notification_setting, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        this.container = (ViewGroup) rootView.findViewById(R.id.right_side);
        notifyCheckBox = (CheckBox) rootView.findViewById(R.id.notify);
        notifyButton = (Button) rootView.findViewById(R.id.notify_button);
        notifyCheckBox.setOnClickListener(toggleListener);
        notifyButton.setOnClickListener(toggleListener);
        updateNotificationState();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        androidx.fragment.app.FragmentManager fm = getChildFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        // The friend list is added only when the left pane is empty, so a re-created view that
        // already holds one does not get a second.
        FriendListFragment fragment = (FriendListFragment) fm.findFragmentById(R.id.left_side);
        if (fragment == null) {
            ft.replace(R.id.left_side, FriendListFragment.newInstance());
            ft.commit();
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCancel2(int requestCode) {
        SharedPreferences defaultPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        defaultPreference.edit().putInt("MA_KEY_NOTIFICATIONS_ENABLE_SETTING", 0).commit();
        updateNotificationState();
    }
}
