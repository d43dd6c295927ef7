/*
 * Drives a two-page pairing wizard. It asks the server for a pairing key, shows the key on the
 * first page with a per-second countdown, and moves to the instruction page when a push broadcast
 * reports that the pair command succeeded. A Handler re-posts one runnable each second to update
 * the remaining time, and the push receiver exists only between onResume and onPause. The Next and
 * Cancel buttons end the flow through BindCareWizardActivity.finishWithResult. The pager adapter
 * keeps progressFragment pointing at the page instance actually shown.
 */
package com.pelvador.ilife.ui.settings;

import com.pelvador.ilife.R;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.CommonUtils;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilife.ui.PushReceiver;
import com.pelvador.ilife.widget.MessageDialog;

public class BindCareWizardFragment extends Fragment {
    private static final String TAG = BindCareWizardFragment.class.getSimpleName();
    private BindCareWizardFragment.WizardPagerAdapter pagerAdapter;
    private BindCareCodeFragment progressFragment;
    private InstructionFragment instructionFragment;
    private PushReceiver pairingReceiver;
    private ViewPager viewPager;

    private FrameLayout loadingLayout;
    private Button nextButton;
    private Button cancelButton;
    private View rootView;

    /**
     * Bound to the looper of the thread that constructs the fragment, so the countdown ticks run
     * on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Holds the key parsed from the server response; its initial value is what the code page is
     * created with in onCreateView.
     */
    public int pairingKey;
    private long startTime;
    /**
     * Key lifetime in seconds, 180, sent with each pairing request and used as the countdown's
     * starting value.
     */
    public int timeoutSeconds = 3 * 60;
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Remaining time comes from the wall clock rather than from counting ticks, so late
            // posts don't drift: 2500 ms after startCountdown, countTime is 2 and 178 is shown.
            // Once elapsed seconds reach timeoutSeconds, -1 is shown and no further tick is
            // posted.
            long rangeTime = System.currentTimeMillis() - startTime;
            long countTime = (rangeTime / 1000);
            if (timeoutSeconds - countTime <= 0) {
                stopCountdown();
                progressFragment.showCode(-1);
            } else {
                progressFragment.showCode((int) (timeoutSeconds - countTime));
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void stopCountdown() {
        handler.removeCallbacks(countdownRunnable);
    }

    /**
     * Passes false, which skips the login check that requestPairingKey otherwise makes.
     */
    private void retryRequest() {
        requestPairingKey(false);
    }

    /**
     * Hands the result code to the hosting wizard activity, which sets it and finishes.
     */
    private void finishActivity(int resultCode) {
        BindCareWizardActivity activity = (BindCareWizardActivity) getActivity();
        boolean isWizardActivity = getActivity() instanceof BindCareWizardActivity;
        if (isWizardActivity) {
            activity.finishWithResult(resultCode);
        }
    }

    public static BindCareWizardFragment findWizardFragment(FragmentManager fm) {
        return (BindCareWizardFragment) fm.findFragmentById(R.id.bind_care_wizard_fragment);
    }

    /**
     * Gives a page index relative to the current one; Next compares getTargetPage(1) with 2 to
     * detect that it is on the last of the two pages.
     */
    private int getTargetPage(int offset) {
        return viewPager.getCurrentItem() + offset;
    }

    /**
     * Reached from the push listener when pairing succeeds, so it also hides the loading overlay
     * and resets the Next label along with switching the page.
     */
    private void goToPage(int page) {
        viewPager.setCurrentItem(page);
        loadingLayout.setVisibility(View.GONE);
        nextButton.setText(getString(R.string.bindcare_next));
    }

    /**
     * Reports whether saved settings exist and mark the user as logged in; a null load counts as
     * false.
     */
    private boolean isDeviceConnected() {
        FitnessPalsSettings settings = FitnessPalsSettings.load(this.getContext());
        return settings != null && settings.isLoggedIn();
    }

    /**
     * The null check keeps repeated onResume calls from registering twice. RECEIVER_NOT_EXPORTED
     * restricts delivery to broadcasts sent from within this app.
     */
    private void registerPairingReceiver() {
        if (pairingReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PushReceiver.ACTION_RECEIVER);
            filter.addCategory("android.intent.category.DEFAULT");
            filter.setPriority(100);
            pairingReceiver = new PushReceiver(new PushReceiver.PushListener() {
                @Override
                public void onResultCommand(String command, long result, FitnessPalsSettings.GcmMessage msg) {
                    // Only a pair command with result 0 advances the wizard; any other command or
                    // result is ignored, and the countdown keeps running.
                    if (command.equalsIgnoreCase("pair") && result == 0) {
                        int newpos = BindCareWizardFragment.this.getTargetPage(1);
                        BindCareWizardFragment.this.goToPage(newpos);
                        BindCareWizardFragment.this.stopCountdown();
                    }
                }
            });
            this.getActivity().registerReceiver(pairingReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Builds the message in order of precedence. The generic pairing_failed text carries the code,
     * for example code 500 gives that text followed by (500). Code -1 is replaced by the no-answer
     * text and code 1000 by the expired text. The no-network text overrides all of these whenever
     * the device is offline.
     */
    private void showBindError(int errorCode, int denyCode) {
        // Covers responses that arrive after the fragment has detached, when getString would have
        // no context.
        if (getContext() != null) {
            String reason = String.format("%s (%d)", getString(R.string.pairing_failed), errorCode);
            if (errorCode == -1) {
                reason = getString(R.string.server_no_answer);
            } else if (errorCode == 1000) {
                reason = getString(R.string.bindcare_code_expired);
            }
            if (!CommonUtils.isNetworkConnected(getContext())) {
                reason = getString(R.string.no_network_street_names);
            }
            FragmentManager fm = getChildFragmentManager();
            // Looking up the tag first prevents a second failure from stacking another dialog on
            // top of an open one.
            MessageDialog err = (MessageDialog) fm.findFragmentByTag("DIALOG_BIND_ERROR_MSG");
            if (err == null) {
                MessageDialog.newInstance(denyCode, R.drawable.ic_dialog_error, this.getString(R.string.bindcare_title), reason, this.getString(17039370), (String) null).
                        show(fm, "DIALOG_BIND_ERROR_MSG");
            }
        }
    }

    /**
     * Shows the full timeoutSeconds at once, records the start time the runnable measures from,
     * and removes any pending tick so a restarted countdown never runs two chains of posts.
     */
    private void startCountdown() {
        progressFragment.showCode(timeoutSeconds);
        startTime = System.currentTimeMillis();
        handler.removeCallbacks(countdownRunnable);
        handler.postDelayed(countdownRunnable, 1000);
    }

    /**
     * Clearing the field lets the next onResume register a fresh receiver.
     */
    private void unregisterPairingReceiver() {
        if (this.pairingReceiver != null) {
            this.getActivity().unregisterReceiver(pairingReceiver);
            pairingReceiver = null;
        }
    }

    /**
     * When needToCheckBind is true and the user is not logged in, no request is sent. A response
     * with result 0 stops any running countdown, shows the new key and restarts the timer from
     * timeoutSeconds. A non-zero result changes nothing, and an API error opens the bind error
     * dialog.
     */
    public void requestPairingKey(boolean needToCheckBind) {
        if (needToCheckBind && !isDeviceConnected()) {
            return;
        }

        ApiRequest request = UserApiRequest.initPairing(timeoutSeconds, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                ApiError err = response.getError();
                if (err == null) {
                    JSONObject json = response.getJson();
                    try {
                        long result = json.getLong("result");
                        if (result == 0) {
                            stopCountdown();
                            String pairingKeyStr = json.getString("pairing_key");
                            // The key arrives as a JSON string and is converted to an int for
                            // display.
                            pairingKey = Integer.valueOf(pairingKeyStr);
                            progressFragment.showDigits(pairingKey);
                            startCountdown();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showBindError(err.resultCode, 1310);
                }
            }
        });
        // When initPairing returns no request object, nothing is sent and the screen stays as it
        // is.
        if (request != null) {
            request.sendAsync();
        }
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);
        this.rootView = inflater.inflate(R.layout.fragment_bind_care_wizard, container, false);
        // Making the root focusable in touch mode and focusing it lets key events reach this view
        // hierarchy.
        this.rootView.setFocusableInTouchMode(true);
        this.rootView.requestFocus();

        loadingLayout = (FrameLayout) rootView.findViewById(R.id.bind_care_loading);
        nextButton = (Button) rootView.findViewById(R.id.bind_care_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the instruction page (index 1), Next finishes with -1; on the code page it
                // requests a new key.
                if (getTargetPage(1) == 2) {
                    finishActivity(-1);
                } else {
                    retryRequest();
                }
            }
        });
        cancelButton = (Button) rootView.findViewById(R.id.bind_care_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes pending ticks before finishing so the runnable stops updating the code
                // page once the flow ends.
                stopCountdown();
                finishActivity(0);
            }
        });

        // These instances seed the adapter; instantiateItem may swap them for fragments the child
        // manager already holds.
        progressFragment = BindCareCodeFragment.newInstance(pairingKey);
        instructionFragment = InstructionFragment.newInstance();
        pagerAdapter = new WizardPagerAdapter(this.getChildFragmentManager(), progressFragment, instructionFragment);
        this.viewPager = (ViewPager) this.rootView.findViewById(R.id.bind_care_pager);
        this.viewPager.setAdapter(this.pagerAdapter);

        return this.rootView;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        // Pairing pushes are handled only while the fragment is resumed.
        this.unregisterPairingReceiver();
    }

    public void onResume() {
        super.onResume();
        this.registerPairingReceiver();
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Keeps the two pages in a fixed order: index 0 shows the code and countdown, and index 1
     * shows the instructions.
     */
    private class WizardPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> pages;

        public WizardPagerAdapter(FragmentManager fm, BindCareCodeFragment progressFragment, InstructionFragment instructionFragment) {
            super(fm);
            pages = new ArrayList<>();
            pages.add(progressFragment);
            pages.add(instructionFragment);
        }

        public int getCount() {
            return this.pages.size();
        }

        public Fragment getItem(int position) {
            return (Fragment) this.pages.get(position);
        }

        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter reuses a fragment already held by the manager, such as one
            // restored after recreation, instead of calling getItem. The list and the outer fields
            // are therefore updated to that instance, so the countdown and showDigits update the
            // page that is actually displayed.
            Fragment page = (Fragment) super.instantiateItem(container, position);
            this.pages.set(position, page);
            if (position == 0) {
                BindCareWizardFragment.this.progressFragment = (BindCareCodeFragment) page;
            } else if (position == 1) {
                BindCareWizardFragment.this.instructionFragment = (InstructionFragment) page;
            }
            return page;
        }
    }
}
