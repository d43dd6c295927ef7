/*
 * Shows a connecting dialog whose body layout is chosen from a device capability check, the saved
 * workout heart-rate type and the paired watch's UUID group. Unless the ripple-only layout is
 * chosen, it also runs two repeating animations. A one-shot global-layout listener starts a Timer
 * whose ticks post message 0 to the handler, and the handler restarts the location ripple. A
 * heartbeat pulse loops by chaining new AnimatorSets through one shared listener, and
 * updateCountdown retunes the pulse from the live bpm. onDestroyView stops the timer and the
 * pulse, and the OK button reports the uid argument to the delete listener before dismissing.
 */
package com.pelvador.ilife.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.workout.LocationRippleView;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;
import com.pelvador.ilife.ui.workout.WorkoutPreferences;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ConnectingDialogFragment extends DialogFragment {
    private static final String TAG = ConnectingDialogFragment.class.getSimpleName();
    /**
     * Set only by inflateWideView; startRippleAnimation uses it to choose which pair of fractions
     * places the ripple centre.
     */
    private boolean wideLayout = false;

    private AlertDialog dialog;
    private View dialogView;

    private Context context;
    private DialogInterface dialogInterface = null;

    /**
     * Implemented by the host activity or parent fragment, as resolved in onAttach; receives the
     * uid argument when OK is pressed.
     */
    public interface OnDeleteListener {
        void onDelete(int uUid);
    }
    /**
     * Read from the "uUid" argument in onCreateDialog and passed unchanged to onDelete.
     */
    private int uid;
    private OnDeleteListener deleteListener = null;

    // Heartbeat animation
    private ObjectAnimator scaleDownAnimator;
    private ObjectAnimator scaleUpAnimator;

    /**
     * Holds the pulse cycle that is running now; each natural end replaces it with a new set, and
     * onDestroyView cancels whichever one is live.
     */
    private AnimatorSet animatorSet;

    /**
     * Shared by every cycle's AnimatorSet, so the end of each cycle starts the next; setting it to
     * null after a cancel or during teardown ends the loop.
     */
    private Animator.AnimatorListener animatorListener = null;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the fragment. The timer thread posts here so that the ripple view is only
     * touched on that thread. Only message 0 is handled.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    startRippleAnimation();
                    break;
            }
        }
    };

    private Timer timer;

    /**
     * Returns true only when the saved heart-rate type is 17 and the loaded workout preferences
     * have heart rate on. On devices without capability A, this chooses the wide layout over the
     * ripple-only one.
     */
    private boolean shouldShowOverlay()
    {
        if(17 != WatchSettings.getInstance(getContext()).getWorkoutHrType()) {
            return false;
        }

        WorkoutPreferences settings = WorkoutPreferences.load(getActivity());
        return settings.heartRate;
    }


    /**
     * Matches the saved device's UUID against the four group-one constants; a missing device or
     * UUID gives false. The group-two and group-three checks below follow the same pattern with
     * two constants each.
     */
    private boolean hasGroupOneUuid()
    {
        UUID uuid = null;
        WatchSettings.SavedDevice bleDevice = WatchSettings.getInstance(getActivity()).getDeviceInfo();
        if(bleDevice != null) {
            uuid = bleDevice.uuid;
        }

        if(uuid != null && (BleUuids.GROUP_ONE_UUID_1.equals(uuid) || BleUuids.GROUP_ONE_UUID_2.equals(uuid)
            || BleUuids.GROUP_ONE_UUID_3.equals(uuid) || BleUuids.GROUP_ONE_UUID_4.equals(uuid))) {
            return true;
        }

        return false;
    }

    private boolean hasGroupTwoUuid()
    {
        UUID uuid = null;
        WatchSettings.SavedDevice bleDevice = WatchSettings.getInstance(getActivity()).getDeviceInfo();
        if(bleDevice != null) {
            uuid = bleDevice.uuid;
        }

        if(uuid != null && (BleUuids.GROUP_TWO_UUID_1.equals(uuid) || BleUuids.GROUP_TWO_UUID_2.equals(uuid))) {
            return true;
        }

        return false;
    }

    private boolean hasGroupThreeUuid()
    {
        UUID uuid = null;
        WatchSettings.SavedDevice bleDevice = WatchSettings.getInstance(getActivity()).getDeviceInfo();
        if(bleDevice != null) {
            uuid = bleDevice.uuid;
        }

        if(uuid != null && (BleUuids.GROUP_THREE_UUID_1.equals(uuid) || BleUuids.GROUP_THREE_UUID_2.equals(uuid))) {
            return true;
        }

        return false;
    }

    // Location ripple
    private LocationRippleView rippleView;
    private ImageView pulseImage;

    /**
     * Stores the uid and title in the argument bundle so they survive fragment recreation;
     * onCreateDialog reads them back under the same keys.
     */
    public static ConnectingDialogFragment newInstance(int uUid, String sTitle) {
        ConnectingDialogFragment dialogFragment = new ConnectingDialogFragment();

        Bundle args = new Bundle();
        args.putInt("uUid", uUid);
        args.putString("sTitle", sTitle);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * Centres the ripple at a fixed fraction of the ripple view's size, with separate fractions
     * for the wide layout. The view must already be laid out, because before layout its width and
     * height are 0 and the centre falls at 0,0. Example: a view 100 pixels wide with x 0.3455
     * gives nX 34, because the cast truncates.
     */
    private void startRippleAnimation() {
        int nX, nY;
        float x, y;

        if(!wideLayout) {
            x = 0.3455284552845528f;
            y = 0.472103004292f;
        }
        else {
            x = 0.4512195121951219f;
            y = 0.6781115879829f;
        }

        nX = (int) ((float) rippleView.getWidth() * x);
        nY = (int) ((float) rippleView.getHeight() * y);
        rippleView.setColors(Color.parseColor("#FF27CF59"), 1.0f, Color.parseColor("#FF000080"));
        rippleView.setMinRadius(2);
        rippleView.startRipple(nX,nY,200);
    }


    /**
     * Used for heart-rate type 19. It inflates the standard layout and then sets the watch image,
     * message and second image by UUID group, checking group one, then two, then three. A device
     * in no group keeps the layout's default image and text.
     */
    private void inflateStatusView()
    {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.layout_connecting_dialog, null);
        ImageView imageView = (ImageView)dialogView.findViewById(R.id.imageView);
        if(hasGroupOneUuid()) {
            imageView.setImageResource(R.drawable.bs_watch_status1_01);
            ((TextView)dialogView.findViewById(R.id.textView)).setText(R.string.msg_bluetooth_connected_become_invisible);
        }
        else if(hasGroupTwoUuid()) {
            imageView.setImageResource(R.drawable.bs_watch_status2_01);
            ((TextView)dialogView.findViewById(R.id.textView)).setText(R.string.msg_bluetooth_watch_invisible);
            ((ImageView)dialogView.findViewById(R.id.imageView3)).setImageResource(R.drawable.bs_raise_invisible);
        }
        else if(hasGroupThreeUuid()) {
            imageView.setImageResource(R.drawable.bs_watch_status3_01);
            ((TextView)dialogView.findViewById(R.id.textView)).setText(R.string.msg_bluetooth_watch_invisible);
            ((ImageView)dialogView.findViewById(R.id.imageView3)).setImageResource(R.drawable.bs_watch_btn_set);
        }

        TextView textView = (TextView)dialogView.findViewById(R.id.textView2);
        // Joins four strings into a path: the first two are separated by a space and the rest by
        // arrows, as in "A B→C→D".
        textView.setText(String.format("%s %s\u2192%s\u2192%s",
                        getString(R.string.menu_settings),
                        getString(R.string.settings_option_device),
                        getString(R.string.dialog_device_pair_title),
                        getString(R.string.pairing_dialog_do_not_close)));
    }

    /**
     * Uses the wide layout and the pairing description string. It also sets wideLayout so the
     * ripple is centred with the wide fractions.
     */
    private void inflateWideView()
    {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.layout_connecting_dialog_wide, null);
        TextView textView = (TextView)dialogView.findViewById(R.id.textView2);
        textView.setText(String.format("%s %s\u2192%s\u2192%s",
                getString(R.string.menu_settings),
                getString(R.string.settings_option_device),
                getString(R.string.dialog_device_pair_title),
                getString(R.string.dialog_device_pair_desc)));
        this.wideLayout = true;
    }

    /**
     * Standard layout with a generic waiting icon in place of the watch status image, and without
     * the UUID-specific message.
     */
    private void inflateIconView()
    {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.layout_connecting_dialog, null);
        ImageView imageView = (ImageView)dialogView.findViewById(R.id.imageView);
        imageView.setImageResource(R.drawable.ic_waiting_network);
        TextView textView = (TextView)dialogView.findViewById(R.id.textView2);
        textView.setText(String.format("%s %s\u2192%s\u2192%s", getString(R.string.menu_settings),
                getString(R.string.settings_option_device), getString(R.string.dialog_device_pair_title),
                getString(R.string.pairing_dialog_do_not_close)));
    }

    private WorkoutFormatter workoutHelper;

    /**
     * Does nothing while a timer already exists. Otherwise the first ripple comes 1 s after the
     * call and then one every 5 s. The task runs on the Timer's own thread and only posts message
     * 0. onDestroyView cancels and clears the timer, so a later call creates a fresh one.
     */
    private void startTimer()
    {
        if (timer == null) {
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                }
            };
            timer.schedule(task, 1000, 5000);
        }
    }

    /**
     * Must run after onCreateDialog, because it uses workoutHelper and dialogView. A bpm of -1
     * shows the unknown label and leaves the pulse speed alone; any other value is formatted with
     * format 8. The beat period is 1000 / (bpm / 60) ms. Example: 75 bpm gives 800 ms, so the
     * scale-down lasts 750 ms after the 50 ms scale-up and one cycle matches one beat. Later
     * cycles reuse this animator, so they pick up the new length.
     */
    public void updateCountdown(int cnt, int bpm)
    {
        long startTime = 1000;
        String time;

        if(bpm == -1L) {
            time = getString(R.string.label_unknown);
        }
        else {
            time = String.format(workoutHelper.getFormat(8), cnt, bpm);

            // Update heartbeat animation
            if(scaleDownAnimator != null) {
                long period = (long)(startTime / ((float)bpm/60.f));
                scaleDownAnimator.setDuration(period-50);
            }
        }

        // The chosen layout may have no count_down view, which is why the lookup is null-checked.
        TextView textView = (TextView)dialogView.findViewById(R.id.count_down);
        if(textView != null) {
            textView.setText(time);
        }
    }


    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Looks for the delete listener on the activity first. If that cast fails, it uses the parent
     * fragment only when the parent implements the interface. Otherwise deleteListener stays null,
     * and OK simply dismisses.
     */
    @Override
    public void onAttach(Activity activity) {
        try {
            deleteListener = (OnDeleteListener) activity;
        } catch (Exception e) {
            try {
                if(getParentFragment() instanceof OnDeleteListener) {
                    Fragment fragment = getParentFragment();
                    deleteListener = (OnDeleteListener)fragment;
                }
            } catch (Exception e2) {
                deleteListener = null;
                e2.printStackTrace();
            }
        }

        super.onAttach(activity);
    }

    /**
     * Reads the arguments, builds the dialog and chooses the body layout. For every layout except
     * ripple-only, it then wires the ripple timer and the heartbeat pulse onto that layout.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        workoutHelper = new WorkoutFormatter(getActivity());
        context = getActivity();
        uid = getArguments().getInt("uUid");
        String title = getArguments().getString("sTitle");

        Dialog newdialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Run callback function
                        if(deleteListener != null) {
                            deleteListener.onDelete(uid);
                        }

                        dismiss();
                    }
                })
                .create();

        AlertDialog alertDialog = (AlertDialog)newdialog;
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Stays true for every branch except the ripple-only layout. A watch-capable device whose
        // type is neither 17 nor 19 gets the icon layout.
        boolean showLocationRipple = true;

        // Devices without capability A get the wide layout when shouldShowOverlay is true and the
        // ripple-only layout otherwise. Capable devices branch on the heart-rate type, where 17
        // selects the wide layout and 19 the status layout.
        if(!DeviceUtils.hasCapabilityA(getContext())) {
            if(!shouldShowOverlay()) {
                dialogView = getActivity().getLayoutInflater().inflate(R.layout.layout_connecting_dialog_ripple, null);
                showLocationRipple = false;
            } else {
                inflateWideView();
            }
        }
        else {
            int type = WatchSettings.getInstance(getContext()).getWorkoutHrType();
            if(type != 17) {
                if(type == 19) {
                    inflateStatusView();
                }
                else {
                    inflateIconView();
                }
            }
            else {
                inflateWideView();
            }
        }
        dialog = alertDialog;
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.Animation_Translucent;

        dialog.setView(dialogView);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
            }
        });

        // On this early return no timer or animators start, and scaleDownAnimator stays as it was,
        // so updateCountdown skips the pulse while it is null.
        if(!showLocationRipple) {
            return alertDialog;
        }

        rippleView = (LocationRippleView)dialogView.findViewById(R.id.rippleView);
        ViewTreeObserver vto1 = rippleView.getViewTreeObserver();
        // Waits for a layout pass so the ripple view has a real size before the first tick. The
        // listener removes itself, so only the first pass starts the timer.
        vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout () {
                ViewTreeObserver obs = rippleView.getViewTreeObserver();

                obs.removeGlobalOnLayoutListener(this);
                startTimer();
            }
        });

        pulseImage = (ImageView)dialogView.findViewById(R.id.pulseImage);

        // Initialize heartbeat animation
        if(animatorListener == null) {
            // On each natural end, builds a new set from the same two animators and this listener,
            // so the pulse loops: scale up to 1.15, then back to 1. A cancel is followed by an end
            // callback, so the flag set in onAnimationCancel makes that end stop the loop instead
            // of restarting it.
            animatorListener = new Animator.AnimatorListener() {
                private boolean cancelled = false;
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if(cancelled) {
                        animatorListener = null;
                        return;
                    }

                    animatorSet = new AnimatorSet();
                    animatorSet.addListener(animatorListener);
                    // play(scaleDown).after(scaleUp) runs the scale-up first and the scale-down
                    // second.
                    animatorSet.play(scaleDownAnimator).after(scaleUpAnimator);
                    animatorSet.start();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    this.cancelled = true;
                }
            };
        }

        // Built only when missing, and by property name on pulseImage's scaleX and scaleY; 1.15 is
        // the peak size of each beat.
        if(this.scaleUpAnimator == null) {
            PropertyValuesHolder scaleUpX = PropertyValuesHolder.ofFloat("scaleX", 1.15F);
            PropertyValuesHolder scaleUpY = PropertyValuesHolder.ofFloat("scaleY", 1.15F);
            scaleUpAnimator = ObjectAnimator.ofPropertyValuesHolder(pulseImage, scaleUpX, scaleUpY);
            scaleUpAnimator.setDuration(50);
        }

        if(scaleDownAnimator == null) {
            PropertyValuesHolder scaleDownX = PropertyValuesHolder.ofFloat("scaleX", 1F);
            PropertyValuesHolder scaleDownY = PropertyValuesHolder.ofFloat("scaleY", 1F);
            scaleDownAnimator = ObjectAnimator.ofPropertyValuesHolder(pulseImage, scaleDownX, scaleDownY);
        }

        // Default beat of 600 ms, which is 550 ms down after the 50 ms up, or 100 bpm. It stays
        // until updateCountdown supplies a real rate.
        scaleDownAnimator.setDuration((long)600.f-50);
        // Starts the loop only when no cycle exists, so two chains never run side by side.
        if(animatorSet == null) {
            animatorSet = new AnimatorSet();
            animatorSet.addListener(animatorListener);
            animatorSet.play(scaleDownAnimator).after(scaleUpAnimator);
            animatorSet.start();
        }

        return alertDialog;
    }

    /**
     * Cancels the timer first so no further ticks are scheduled. Cancelling the set trips the
     * listener's flag and ends the loop. Clearing the animators lets the next onCreateDialog build
     * new ones for the new pulseImage.
     */
    @Override
    public void onDestroyView () {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        if(animatorSet != null) animatorSet.cancel();
        animatorSet = null;
        animatorListener = null;
        scaleUpAnimator = null;
        scaleDownAnimator = null;
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
