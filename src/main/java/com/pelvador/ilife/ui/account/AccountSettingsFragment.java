/*
 * Shows a settings screen with three buttons: emergency settings, sync and account. Sync and
 * account first check BindCareListFragment.isBindCareEnabled. If it is false, they start the login
 * activity with request code 1110 for sync or 1111 for account, and onActivityResult checks again
 * and resumes the same action. The loggedIn field records whether pushing the bind-care list onto
 * MainActivity worked. onResume retries that push while it is false; otherwise it forwards a
 * pending-sync preference to MainActivity. Several methods cast the host to MainActivity, so the
 * fragment must live in that activity.
 */
package com.pelvador.ilife.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.pals.MAAccountSettingActivity;
import com.pelvador.ilife.ui.pals.MALoginActivity;
import com.pelvador.ilife.ui.settings.EmergencySettingActivity;
import com.pelvador.ilife.ui.settings.BindCareListFragment;
import com.pelvador.ilife.widget.MessageDialog;

public class AccountSettingsFragment extends Fragment implements MessageDialog.MessageDialogListener {
    private static final String TAG = AccountSettingsFragment.class.getSimpleName();
    /**
     * Starts true, so the first onResume reads the sync preference instead of pushing the list. It
     * becomes false only when pushFragment returns false, and a thrown exception leaves it
     * unchanged.
     */
    private boolean loggedIn = true;
    private View rootView;
    private LinearLayout optionsLayout;
    private FrameLayout contentFrame;

    /**
     * Passes flag 1 and the account menu title as extras. onActivityResult has no branch for
     * request code 1113, so nothing happens here when that activity returns.
     */
    private void openAccountSettings() {
        Intent in = new Intent(getActivity(), MAAccountSettingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("flag", 1);
        bundle.putString("title", getString(R.string.menu_account));
        in.putExtras(bundle);
        startActivityForResult(in, 1113);
    }

    /**
     * Stores pushFragment's boolean result as the login state. Any exception is caught with no
     * action, for example a ClassCastException when the host is not MainActivity or a failure
     * while detached.
     */
    private void updateLoginState() {
        try {
            loggedIn = ((MainActivity) getActivity()).pushFragment(BindCareListFragment.newInstance());
        } catch (Exception ae) {
        }
    }

    /**
     * The request code tells onActivityResult which action to resume after login: 1110 resumes
     * sync and 1111 resumes account settings.
     */
    private void openLogin(int requestCode) {
        Intent intent = new Intent(getActivity(), MALoginActivity.class);
        startActivityForResult(intent, requestCode);
    }

    public static AccountSettingsFragment newInstance() {
        AccountSettingsFragment fragment = new AccountSettingsFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * When bind-care is already enabled, account settings open at once; otherwise login runs
     * first, and its result under code 1111 reopens this path.
     */
    private void onAccountClicked() {
        if (BindCareListFragment.isBindCareEnabled(getActivity())) {
            openAccountSettings();
        } else {
            openLogin(1111);
        }
    }

    /**
     * Same gate as the account button. The enabled case pushes the bind-care list directly, and
     * the disabled case logs in under code 1110.
     */
    private void onSyncClicked() {
        if (BindCareListFragment.isBindCareEnabled(getActivity())) {
            updateLoginState();
        } else {
            openLogin(1110);
        }
    }

    private void openEmergencySettings() {
        Intent in = new Intent(getActivity(), EmergencySettingActivity.class);
        // onActivityResult has no branch for code 1200, so the emergency screen's result is not
        // handled here.
        startActivityForResult(in, 1200);
    }

    /**
     * Both MessageDialogListener callbacks have empty bodies, so no dialog outcome changes this
     * fragment.
     */
    @Override
    public void onConfirm(int flag) {

    }

    @Override
    public void onCancel2(int flag) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored. The bind-care state is read again instead, so a cancelled or
        // failed login leaves the screen as it was.
        if (requestCode == 1110) {
            if (BindCareListFragment.isBindCareEnabled(getActivity())) {
                updateLoginState();
            }
        } else if (requestCode == 1111) {
            if (BindCareListFragment.isBindCareEnabled(getActivity())) {
                openAccountSettings();
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // When the framework gives no animation but a resource id is set, the animation is loaded
        // directly. The attached listener does nothing. With nextAnim 0 the method returns
        // whatever super returned, possibly null.
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim != null) {
                anim.setAnimationListener(new Animation.AnimationListener() {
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
        return anim;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The send-photo item comes from the activity's menu and may be absent, hence the null
        // check before hiding it.
        MenuItem item = menu.findItem(R.id.menu_send_photo);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called and can hide the send-photo item.
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_account_settings, container, false);
        // The root is made focusable in touch mode before requestFocus, so it can take focus even
        // on a touch screen.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        optionsLayout = (LinearLayout) rootView.findViewById(R.id.options_layout);
        contentFrame = (FrameLayout) rootView.findViewById(R.id.content_frame);

        Button btnEmergency = (Button) rootView.findViewById(R.id.btn_emergency_settings);
        btnEmergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEmergencySettings();
            }
        });

        Button btnSync = (Button) rootView.findViewById(R.id.btn_sync_settings);
        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSyncClicked();
            }
        });

        Button btnAccount = (Button) rootView.findViewById(R.id.btn_account_settings);
        btnAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAccountClicked();
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    }

    @Override
    public void onResume() {
        ((MainActivity) getActivity()).updateActionBar(false, "");
        getActivity().invalidateOptionsMenu();
        super.onResume();
        // A failed earlier push is retried on every resume until pushFragment reports success.
        if (!loggedIn) {
            updateLoginState();
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Defaults to false. Only a true value is forwarded, so this code never clears
            // MainActivity's pending flag.
            boolean syncPending = prefs.getBoolean("MA_SYNC_PENDING", false);
            if (syncPending) {
                ((MainActivity) getActivity()).setSyncPending(syncPending);
            }
        }
    }
}
