/*
 * Shows a non-cancelable progress dialog with a spinning image and an optional message, and polls
 * on a Handler until it can close. tickTask runs every 100 ms. It closes the dialog when finished
 * is set, when the googleFit flag is false, or when the countdown reaches zero; only the last case
 * also calls the callback, and it does so once. dismissDialog stops polling and sets finished, so
 * callers may also end the dialog from outside.
 */
package com.pelvador.ilife.ui.settings;

import android.graphics.drawable.AnimationDrawable;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.googlefit.CountListener;
import com.pelvador.ilife.R;

public class FitSyncDialog extends DialogFragment {
	private static final String TAG = FitSyncDialog.class.getSimpleName();
	/**
	 * Static, so every instance shares it, and newInstance resets it. It drops by one per 100 ms
	 * tick, so the starting value of 600 runs out after about 60 seconds.
	 */
	private static int countdownSeconds = 10 * 60;

	private Dialog dialog;
	private View contentView;
	/**
	 * Called with onStart(4) only when the countdown runs out, then cleared so that it fires at
	 * most once.
	 */
	public CountListener callback = null;
	public boolean finished = false;
	private boolean googleFit = false;
	private Handler handler = new Handler();
	private WatchSettings appSettings;

	public static FitSyncDialog newInstance(String message) {
		FitSyncDialog f = new FitSyncDialog();
		countdownSeconds = 10 * 60;
		Bundle args = new Bundle();
		args.putString("message", message);
		args.putBoolean("googleFit", true);
		f.setArguments(args);
		f.setCancelable(false);
		return f;
	}

	/**
	 * A fresh Handler replaces any one cleared by dismissDialog, and the first tick is posted 100
	 * ms later.
	 */
	private void startCountdown() {
		if (dialog != null) {
			handler = new Handler();
			handler.removeCallbacks(tickTask);
			handler.postDelayed(tickTask, 100L);
		}
	}

	private Runnable tickTask = new Runnable() {
		@Override
		public void run() {
			if (finished) {
				dismissDialog();
				return;
			}

			// Re-read on every tick, so the flag from the arguments counts only while no settings
			// object is available.
			if ( appSettings != null )
				googleFit = appSettings.isLegacyOnly();

			if (!googleFit) {
				dismissDialog();
				return;
			} else if (countdownSeconds <= 0) {
				dismissDialog();
				if ( callback != null ) {
					callback.onStart(4);
					callback = null;
				}
				return;
			} else if (countdownSeconds%10 == 0) {
			}

			countdownSeconds--;
			handler.removeCallbacks(tickTask);
			handler.postDelayed(tickTask, 100L);
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		appSettings = WatchSettings.getInstance(getActivity());
		String message = "";
		if (args != null) {
			message = args.getString("message");
			googleFit = args.getBoolean("googleFit");
		}
		LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
		contentView = inflater.inflate(R.layout.progress_dialog_layout, null);
		dialog = new Dialog(getActivity(), R.style.WhiteProgressDialogTheme);
		dialog.setTitle(null);
		dialog.setContentView(contentView);

		ImageView imageView = contentView.findViewById(R.id.spinnerImageView);
		AnimationDrawable spinner = (AnimationDrawable) imageView.getBackground();
		spinner.start();

		setMessage(message);

		startCountdown();
		return dialog;
	}

	/**
	 * Removing tickTask and then clearing the handler stops any further ticks; a tick that calls
	 * this method returns right after it.
	 */
	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}

		dialog = null;

		if (handler != null)
			handler.removeCallbacks(tickTask);
		handler = null;

		finished = true;
	}

	/**
	 * A null or empty message leaves the text view as the layout defines it; otherwise the view is
	 * made visible and filled. contentView must already be inflated, so call this only after
	 * onCreateDialog.
	 */
	public void setMessage(String message) {
		if ( message != null && message.length() > 0 ) {
			contentView.findViewById(R.id.sync_progress_text).setVisibility(View.VISIBLE);
			TextView tv = contentView.findViewById(R.id.sync_progress_text);
			tv.setText(message);
			tv.invalidate();
		}
	}
}
