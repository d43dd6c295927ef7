/*
 * Shows a non-cancelable, slightly transparent dialog that plays a frame animation while work is
 * in progress. When the "enable_timeout" argument is true, show() starts a timer on the
 * main-thread handler. After timeoutSeconds the timer dismisses the dialog and notifies a parent
 * fragment that implements TimeoutListener. Callers end the wait early with dismissDialog, which
 * also cancels the timer.
 */
package com.pelvador.ilife.widget;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvador.ilife.R;

public class WaitDialog extends DialogFragment {
    /**
     * Static, so the value set by the most recent newInstance applies to every instance.
     */
    private static long timeoutSeconds;
    private static final String TAG = WaitDialog.class.getSimpleName();
    private static boolean timeoutEnabled = false;
    private long startTime;
    private Dialog dialog;
    private View view;
    private Handler handler = new Handler();
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            handleTimeout();
        }
    };

    public static WaitDialog newInstance() {
        // Resets the shared timeout to 60 seconds each time an instance is created.
        timeoutSeconds = 60;
        WaitDialog dlg = new WaitDialog();
        Bundle args = new Bundle();

        args.putString("message", "");
        dlg.setArguments(args);
        // The user cannot close it with back or an outside touch; it ends through dismissDialog or
        // the timeout.
        dlg.setCancelable(false);

        return dlg;
    }

    private void handleTimeout() {
        handler.removeCallbacksAndMessages(null);
        dismissDialog();
        // Only a parent fragment is notified, and only when it implements TimeoutListener; an
        // activity host gets no callback.
        Fragment frg = getParentFragment();

        if (frg instanceof TimeoutListener) {
            ((TimeoutListener) frg).onTimeout();
        }
    }

    /**
     * Removing pending callbacks stops a later timeout from firing, and nulling the field makes
     * repeated calls do nothing.
     */
    public void dismissDialog() {
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_animation, null);
        dialog = new Dialog(getActivity(), R.style.DialogTheme_);
        dialog.setTitle(null);
        dialog.setContentView(view);
        view.setAlpha(0.9f);
        ImageView img = (ImageView) view.findViewById(R.id.center_animation);
        // The layout's image background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable drawable = (AnimationDrawable) img.getBackground();
        drawable.start();
        Bundle args = getArguments();
        // Whatever is read here sets the static flag; show() reads the same argument itself
        // before deciding whether to start the timer.
        if (args != null && args.containsKey("enable_timeout")) {
            timeoutEnabled = getArguments().getBoolean("enable_timeout");
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        Bundle args = getArguments();
        // Missing arguments and a missing key both read as false.
        timeoutEnabled = args != null && args.getBoolean("enable_timeout");
        if (timeoutEnabled) {
            startTime = System.currentTimeMillis();
            // Clears any earlier timer, so showing again restarts the countdown instead of adding
            // a second one.
            handler.removeCallbacksAndMessages(null);
            // Counts from the show request rather than from when the dialog appears; with the
            // default 60 s the delay is 60000 ms.
            handler.postDelayed(timeoutRunnable, timeoutSeconds *1000);
        }
        super.show(manager, tag);
    }

    public interface TimeoutListener {
        void onTimeout();
    }
}
