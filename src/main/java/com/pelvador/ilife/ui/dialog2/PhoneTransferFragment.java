/*
 * Drives the two sides of a phone-to-phone transfer of backup files through the shared
 * ConnectionManager and BackupManager singletons, showing progress and result dialogs. Send starts
 * a session and shows its code with a 120-second countdown. When a peer's address arrives, the
 * files are packed, sent and then deleted locally. Receive asks for the session code, buffers each
 * incoming file as a temp zip and imports them one after another. Network callbacks can arrive
 * while the app is in the background, so each UI outcome is recorded as a numeric pendingState and
 * replayed from onResume. The mode field (3 send, 4 receive) decides which dialog gets progress
 * and titles.
 */
package com.pelvador.ilife.ui.dialog2;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.log.Logger;

import app.util.CommonUtils;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.backup.BackupManager;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.InputDialog;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.settings.SettingSeekBar;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.MessageDialog;
import com.pelvador.ilife.widget.WaitDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as a ConnectionManager listener in onCreate and removed in onDestroy, so its
 * callbacks may run on non-UI threads; UI work is posted through runOnUiThread.
 */
public class PhoneTransferFragment extends Fragment
		implements View.OnClickListener, ConnectionManager.Listener, BackupManager.ProgressListener,
		InputDialog.InputDialogHost, BackupProgressDialog.ResultListener,
		MessageDialog.MessageDialogListener {
	private static final String TAG = PhoneTransferFragment.class.getSimpleName();
	/**
	 * Uses the looper of the thread that constructs the fragment; only the countdown task is
	 * posted to it.
	 */
	private Handler handler;
	private long startTime;
	private BackupProgressDialog receiveDialog;
	/**
	 * Length of the session-code countdown; onSessionReady also passes the same 120 directly for
	 * the first display.
	 */
	private int countdownSeconds;
	/**
	 * Temp zip files written by onData, imported in list order; cleared at each start.
	 */
	private List<File> files;
	/**
	 * Set by a cancel (onUpdate state 8 or onResult) and cleared when a new client address or
	 * session code arrives.
	 */
	private boolean cancelled;
	/**
	 * True only between startReceive and the first onPeerFound, so the code-entry dialog opens
	 * once per receive.
	 */
	private boolean awaitingName;
	/**
	 * Number of files in the transfer: set from onCount on the receiver and from the collected
	 * backup list on the sender.
	 */
	private int totalCount;
	private View rootView;
	private SpannableString headlineText;
	private Runnable countdownTask;
	private InputDialog editDialog;
	private BackupManager transferManager;
	private TextView countdownText;
	// deferred UI action, replayed in onResume when the app was in the background
	private int pendingState;
	/**
	 * Progress and message saved while in the background, used to rebuild the transmit dialog when
	 * state 1 is replayed.
	 */
	private float pendingProgress;
	private Button receiveButton;
	private BackupProgressDialog transmitDialog;
	private SensorService sensorService;
	/**
	 * Share of the 100% bar for one file, 100 / totalCount; with 4 files each file covers 25.
	 */
	private float progressPerFile;
	private String deviceName;
	/**
	 * Set whenever isAppForeground returns false; onResume replays pendingState only while it is
	 * true.
	 */
	private boolean needsRecheck;
	private WaitDialog waitDialog;
	/**
	 * Set when the sender found nothing to back up, so the transmit progress dialog is not shown
	 * or restored.
	 */
	private boolean noFiles;
	/**
	 * Keeps showReceiveDone and showFailureDialog to one dialog at a time; reset to true when
	 * their OK button is pressed.
	 */
	private boolean dialogAllowed;
	private SpannableString detailText;
	private Button sendButton;
	/**
	 * In onData it counts buffered files; once all have arrived it is reset to 0 and then indexes
	 * the file being imported.
	 */
	private int currentIndex;
	private String pendingText;
	/**
	 * Session-code dialog of the sender; while it is non-null, new sends and receives are refused
	 * and the receive dialog is not opened.
	 */
	private AlertDialog alertDialog;
	/**
	 * -1 before any start, 3 while sending, 4 while receiving.
	 */
	private int mode;
	private ServiceConnection sensorConnection;
	private View.OnTouchListener touchListener;

	public PhoneTransferFragment() {
		this.handler = new Handler();
		this.currentIndex = 0;
		this.totalCount = 0;
		this.mode = -1;
		this.progressPerFile = 0.0f;
		this.awaitingName = false;
		this.dialogAllowed = true;
		this.noFiles = false;
		this.cancelled = false;
		this.countdownText = null;
		this.countdownSeconds = 120;
		this.needsRecheck = false;
		this.pendingProgress = 0.0f;
		this.pendingState = 0;
		// Puts the sensor service into UI config mode for as long as this fragment holds the
		// binding; onDestroy turns the mode off again.
		this.sensorConnection = new ServiceConnection() {
			public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				PhoneTransferFragment.this.sensorService = ((SensorService.LocalBinder) binder).getService();
				PhoneTransferFragment.this.sensorService.setUiConfigMode(true);
			}

			public void onServiceDisconnected(final ComponentName componentName) {
				PhoneTransferFragment.this.sensorService = null;
			}
		};
		// On a press of one button, hides the soft keyboard through the other button so an open
		// input does not stay over the layout.
		this.touchListener = new View.OnTouchListener() {
			public boolean onTouch(final View view, final MotionEvent motionEvent) {
				final int[] buttonIds = {R.id.btn_config_send, R.id.btn_config_receive};
				if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
					for (int i = 0; i < buttonIds.length; ++i) {
						final View button = PhoneTransferFragment.this.rootView.findViewById(buttonIds[i]);
						if (button != view && button != null) {
							DisplayUtils.hideKeyboard(button);
						}
					}
				}
				// Returning false lets the press go on to the click listener.
				return false;
			}
		};
		// Ticks once a second from startTime: after 30 s elapsed it shows 90 seconds left, and
		// when elapsed reaches 120 it stops posting itself and expires.
		this.countdownTask = new Runnable() {
			@Override
			public void run() {
				long elapsedSeconds = (System.currentTimeMillis() - PhoneTransferFragment.this.startTime) / 1000L;
				if (PhoneTransferFragment.this.countdownSeconds - elapsedSeconds <= 0L) {
					PhoneTransferFragment.this.onCountdownExpired();
				} else {
					if (PhoneTransferFragment.this.countdownText != null) {
						PhoneTransferFragment.this.updateCountdownText((int) (PhoneTransferFragment.this.countdownSeconds - elapsedSeconds));
					}
					PhoneTransferFragment.this.handler.postDelayed(PhoneTransferFragment.this.countdownTask, 1000L);
				}
			}
		};
	}

	/**
	 * Ends the session when nobody connected in time; the timeout dialog is shown now or, in the
	 * background, state 7 makes onResume show it.
	 */
	private void onCountdownExpired() {
		this.stopCountdown();
		this.stopTransfer();
		if (this.isAppForeground(this.getActivity())) {
			try {
				this.showTimeoutDialog();
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		this.pendingState = 7;
	}

	/**
	 * percent is the import percentage of the current file. Only a 100 moves on: after the last file the
	 * import is finished, otherwise the next buffered file is imported.
	 */
	private void advanceFile(final int percent) {
		// Example with 3 files: a 100 at index 2 finishes the import, while a 100 at index 0 moves
		// to index 1 and imports files.get(1).
		if (percent == 100 && this.totalCount - 1 == this.currentIndex) {
			if (this.isAppForeground(this.getActivity())) {
				try {
					this.dismissReceiveDialog();
					this.showMessage(this.getActivity().getString(R.string.message_transfer_completed));
				} catch (Exception ex) {
					ex.printStackTrace();
					this.pendingState = 2;
				}
			} else {
				this.pendingState = 2;
			}
			// After the last file is imported, the profile weight from the restored settings is
			// written as a weight record.
			final WatchSettings instance = WatchSettings.getInstance(this.getContext());
			SettingSeekBar.saveWeightRecord(this.getContext(), instance.getProfileWeight());
		} else if (percent == 100 && this.currentIndex < this.totalCount) {
			this.currentIndex = this.currentIndex + 1;
			this.transferManager.importFile(this.files.get(this.currentIndex));
		}
	}

	/**
	 * Shows the receive-finished dialog once, closes the receive progress dialog, and blocks
	 * further such dialogs until OK is pressed.
	 */
	private void showReceiveDone() {
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PhoneTransferFragment.this.dismissWaitDialog();
				if (PhoneTransferFragment.this.dialogAllowed) {
					AlertDialog alertDialog = new AlertDialog.Builder(PhoneTransferFragment.this.getActivity()).setTitle(R.string.transfer_receiving_title).setMessage(R.string.transfer_done_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialogInterface, final int n) {
							PhoneTransferFragment.this.dialogAllowed = true;
						}
					}).create();
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
					alertDialog.show();
					PhoneTransferFragment.this.dismissReceiveDialog();
					PhoneTransferFragment.this.dialogAllowed = false;
				}
			}
		});
	}

	private void stopCountdown() {
		this.handler.removeCallbacks(this.countdownTask);
	}

	private void showCancelled() {
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PhoneTransferFragment.this.dismissWaitDialog();
				// The failure message and dialog cleanup apply only to receiving; for a send only
				// the wait dialog is closed.
				if (PhoneTransferFragment.this.mode == 4) {
					PhoneTransferFragment.this.showMessage(PhoneTransferFragment.this.getActivity().getString(R.string.transfer_receiving_failed));
					PhoneTransferFragment.this.dismissReceiveDialog();
				}
			}
		});
	}

	private void showSendFailed() {
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PhoneTransferFragment.this.showMessage(PhoneTransferFragment.this.getActivity().getString(R.string.ip_list_invalid_title));
				PhoneTransferFragment.this.dismissReceiveDialog();
				PhoneTransferFragment.this.dismissWaitDialog();
			}
		});
	}

	/**
	 * Connection failure: when sending, closes the session dialog; when receiving, the error is
	 * shown only if retryConnect could close the code-entry dialog in the foreground.
	 */
	private void showErrorDialog() {
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PhoneTransferFragment.this.dismissWaitDialog();
				String title = PhoneTransferFragment.this.getActivity().getString(R.string.transfer_receiving_title);
				if (PhoneTransferFragment.this.mode == 3) {
					title = PhoneTransferFragment.this.getActivity().getString(R.string.transfer_sending_title);
					PhoneTransferFragment.this.dismissAlert();
				} else {
					PhoneTransferFragment.this.dismissReceiveDialog();
					if (!PhoneTransferFragment.this.retryConnect()) {
						return;
					}
				}
				final AlertDialog alertDialog = new AlertDialog.Builder(PhoneTransferFragment.this.getActivity()).setTitle(title).setMessage(R.string.connection_failed).setPositiveButton(android.R.string.ok, null).create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
				alertDialog.show();
			}
		});
	}

	/**
	 * Replaces the session-code dialog with a timeout notice; dismissAlert also stops the
	 * countdown.
	 */
	private void showTimeoutDialog() {
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PhoneTransferFragment.this.dismissWaitDialog();
				PhoneTransferFragment.this.dismissAlert();
				final AlertDialog alertDialog = new AlertDialog.Builder(PhoneTransferFragment.this.getActivity()).setTitle(R.string.transfer_sending_title).setMessage(R.string.transfer_timeout).setPositiveButton(android.R.string.ok, null).create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
				alertDialog.show();
			}
		});
	}

	/**
	 * Foreground means a running process with this package name has foreground importance; a null
	 * process list counts as background.
	 */
	private boolean isAppForeground(final Context context) {
		final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		if (runningAppProcesses == null) {
			this.needsRecheck = true;
			return false;
		}
		final String packageName = context.getPackageName();
		for (final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
			if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && runningAppProcessInfo.processName.equals(packageName)) {
				return true;
			}
		}
		// Every false result arms needsRecheck so the next onResume replays the stored
		// pendingState.
		this.needsRecheck = true;
		return false;
	}

	public static PhoneTransferFragment newInstance() {
		final PhoneTransferFragment fragment = new PhoneTransferFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	/**
	 * Resets counters and flags, starts the connection in role 1, and installs the import progress
	 * handler used by BackupManager.
	 */
	private void startReceive() {
		this.totalCount = 0;
		this.currentIndex = 0;
		this.mode = 4;
		this.awaitingName = true;
		this.dialogAllowed = true;
		this.noFiles = false;
		// State 9 has no case in resumeTransfer, so a replay before any other outcome does
		// nothing.
		this.pendingState = 9;
		this.files.clear();
		ConnectionManager.getInstance().start(1);
		this.showReceiveDialog(5);
		this.transferManager.setProgressHandler(new Handler() {
			@Override
			public void handleMessage(final Message message) {
				if (message.what == 4700) {
					PhoneTransferFragment.this.showStatus("Importing ... " + message.arg1 + " %", Color.BLUE);
					// Import progress within the whole batch: with 4 files, index 1 and 50% gives
					// 50 * 0.25 + 25 * 1 = 37.5.
					float progress = message.arg1 * (1.0f / PhoneTransferFragment.this.totalCount) + PhoneTransferFragment.this.progressPerFile * PhoneTransferFragment.this.currentIndex;
					if (message.arg1 == 100) {
						// A finished file snaps to its boundary: index 1 of 4 gives 50, and the
						// last file gives exactly 100.
						progress = ((PhoneTransferFragment.this.currentIndex + 1 == PhoneTransferFragment.this.totalCount) ? 100.0f : (PhoneTransferFragment.this.progressPerFile * (PhoneTransferFragment.this.currentIndex + 1)));
					}
					PhoneTransferFragment.this.updateProgress(progress, String.format("%s (%d/%d)", PhoneTransferFragment.this.getActivity().getString(R.string.text_import), PhoneTransferFragment.this.currentIndex + 1, PhoneTransferFragment.this.totalCount));
					PhoneTransferFragment.this.advanceFile(message.arg1);
				}
			}
		});
	}

	/**
	 * Starts the connection in role 0; the session code comes back later through onSessionReady.
	 */
	private void startSend() {
		this.totalCount = 0;
		this.currentIndex = 0;
		this.mode = 3;
		this.awaitingName = false;
		this.dialogAllowed = true;
		this.noFiles = false;
		this.pendingState = 9;
		this.files.clear();
		ConnectionManager.getInstance().start(0);
	}

	/**
	 * Rebuilds the whole message each tick from the headline, the session code and a smaller
	 * coloured countdown, so headlineText and detailText must be set first.
	 */
	private void updateCountdownText(final int seconds) {
		final int color = this.getActivity().getResources().getColor(R.color.fb_widget_default_background);
		final String text = "( " + String.valueOf(seconds) + this.getActivity().getString(R.string.text_sec) + " )";
		final SpannableString countdown = new SpannableString(text);
		countdown.setSpan(new ForegroundColorSpan(color), 0, text.length(), 0);
		countdown.setSpan(new RelativeSizeSpan(0.8f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		spannableStringBuilder.append(this.headlineText);
		spannableStringBuilder.append(this.detailText);
		spannableStringBuilder.append(countdown);
		this.countdownText.setText(spannableStringBuilder);
	}

	/**
	 * Opens the session-code input once, keyed by EDIT_KEY; it cannot be cancelled, and its result
	 * returns through onInputConfirmed or onInputCancelled.
	 */
	private void showEditDialog() {
		final FragmentManager fragmentManager = this.getChildFragmentManager();
		if (fragmentManager.findFragmentByTag("EDIT_KEY") == null) {
			Logger.d(TAG, "showDialogEditText");
			(this.editDialog = InputDialog.newInstance(19, 2, this.getActivity().getString(R.string.transfer_receiving_title), "", 4, 4, this.getActivity().getString(android.R.string.ok), false)).setCancelable(false);
			this.editDialog.showDialog(fragmentManager, "EDIT_KEY");
		}
	}

	/**
	 * Must run on the UI thread; the title follows the mode, and when sending the transmit
	 * progress dialog is closed after the message is shown.
	 */
	private void showMessage(final String message) {
		AlertDialog d;
		if (this.mode == 4) {
			d = new AlertDialog.Builder(this.getActivity()).setTitle(R.string.transfer_receiving_title).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
		} else {
			d = new AlertDialog.Builder(this.getActivity()).setTitle(R.string.transfer_sending_title).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
		}
		d.setCanceledOnTouchOutside(false);
		d.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
		d.show();
		if (this.mode == 3) {
			this.dismissTransmitDialog();
		}
	}

	/**
	 * Opens the receive progress dialog at 0% unless one is already attached or a session-code
	 * dialog is up.
	 */
	private void showReceiveDialog(final int tag) {
		final FragmentManager fragmentManager = this.getChildFragmentManager();
		if (fragmentManager.findFragmentByTag("DIALOG_RECEIVE") == null && this.alertDialog == null) {
			(this.receiveDialog = BackupProgressDialog.newInstance(tag)).setCancelable(false);
			this.receiveDialog.showFragment(fragmentManager, "DIALOG_RECEIVE");
			this.updateProgress(0.0f, this.getActivity().getString(R.string.ip_list_connecting));
		}
	}

	private void showTransmitDialog() {
		final FragmentManager fragmentManager = this.getChildFragmentManager();
		if (fragmentManager.findFragmentByTag("DIALOG_TRANSMIT") == null) {
			(this.transmitDialog = BackupProgressDialog.newInstance(3)).setCancelable(false);
			this.transmitDialog.showFragment(fragmentManager, "DIALOG_TRANSMIT");
			this.updateProgress(0.0f, this.getActivity().getString(R.string.transfer_sending));
		}
	}

	/**
	 * Recreates the transmit dialog with the saved progress and text after the app returns from
	 * the background.
	 */
	private void showTransmitProgress() {
		final FragmentManager fragmentManager = this.getChildFragmentManager();
		if (fragmentManager.findFragmentByTag("DIALOG_TRANSMIT") == null) {
			(this.transmitDialog = BackupProgressDialog.newProgressInstance(6, this.pendingProgress, this.pendingText)).setCancelable(false);
			this.transmitDialog.show(fragmentManager, "DIALOG_TRANSMIT");
		}
	}

	/**
	 * Reuses an already attached wait dialog instead of creating a second one.
	 */
	private void showWaitDialog() {
		final FragmentManager childFragmentManager = this.getChildFragmentManager();
		if (childFragmentManager.findFragmentByTag("DIALOG_WAIT") == null) {
			this.waitDialog = WaitDialog.newInstance();
		}
		if (this.waitDialog != null) {
			this.waitDialog.show(childFragmentManager, "DIALOG_WAIT");
		}
	}

	/**
	 * Pairs with bindSensor in onCreate; called from onDestroy.
	 */
	private void unbindSensor() {
		this.getActivity().unbindService(this.sensorConnection);
	}

	/**
	 * Posts to the UI thread so worker callbacks can call it; it updates the dialog for the
	 * current mode and skips silently if that dialog was dismissed.
	 */
	private void updateProgress(final float progress, final String message) {
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (PhoneTransferFragment.this.mode == 3) {
					if (PhoneTransferFragment.this.transmitDialog == null) {
						return;
					}
					PhoneTransferFragment.this.transmitDialog.setProgress(progress);
					PhoneTransferFragment.this.transmitDialog.setMessageText(message);
				} else if (PhoneTransferFragment.this.mode == 4) {
					if (PhoneTransferFragment.this.receiveDialog == null) {
						return;
					}
					PhoneTransferFragment.this.receiveDialog.setProgress(progress);
					PhoneTransferFragment.this.receiveDialog.setMessageText(message);
				}
			}
		});
	}

	private void showStatus(final String text, final int color) {
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Replays the outcome stored while backgrounded: 0 send done, 1 transmit progress, 2 import
	 * done, 3 cancel, 4 failure, 5 receive done, 6 send failed, 7 timeout, 8 connection error.
	 */
	private void resumeTransfer() {
		this.needsRecheck = false;
		switch (this.pendingState) {
			case 0: {
				this.showMessage(this.getActivity().getString(R.string.message_transfer_completed));
				break;
			}
			case 1: {
				if (!this.noFiles) {
					this.showTransmitProgress();
				}
				break;
			}
			case 2: {
				this.showMessage(this.getActivity().getString(R.string.message_transfer_completed));
				this.dismissReceiveDialog();
				return;
			}
			// A replayed cancel also shows the connection-failed dialog.
			case 3: {
				this.showCancelled();
				// falls through to the failure dialog
			}
			case 4: {
				this.showFailureDialog();
				return;
			}
			case 5: {
				this.showReceiveDone();
				return;
			}
			case 6: {
				this.showSendFailed();
				return;
			}
			case 7: {
				this.showTimeoutDialog();
				return;
			}
			case 8: {
				this.showErrorDialog();
				return;
			}
			default: {
				return;
			}
		}
		// Only states 0 and 1 reach this point and close the session-code dialog and countdown.
		this.dismissAlert();
	}

	/**
	 * Flags 0 means the binding connects only when the sensor service is already running; it does
	 * not start it.
	 */
	private void bindSensor() {
		final Intent intent = new Intent(this.getActivity(), SensorService.class);
		this.getActivity().bindService(intent, this.sensorConnection, 0);
	}

	/**
	 * Cancels any pack or import work and stops the connection; both singletons are shared, so
	 * this ends the transfer for every listener.
	 */
	private void stopTransfer() {
		this.transferManager.cancel();
		ConnectionManager.getInstance().stop();
	}

	/**
	 * Returns true after closing the code-entry dialog in the foreground; in the background it
	 * records state 8 and returns false, and with no such dialog it returns false.
	 */
	private boolean retryConnect() {
		if (this.editDialog != null) {
			if (this.isAppForeground(this.getContext())) {
				this.editDialog.hideKeyboard();
				this.editDialog.dismiss();
				this.editDialog = null;
				return true;
			}
			this.pendingState = 8;
		}
		return false;
	}

	/**
	 * Also stops the countdown, so closing the session dialog always ends its ticking.
	 */
	private void dismissAlert() {
		if (this.alertDialog != null) {
			this.alertDialog.dismiss();
		}
		this.alertDialog = null;
		this.stopCountdown();
	}

	/**
	 * Clearing the reference makes later updateProgress calls for receiving skip.
	 */
	private void dismissReceiveDialog() {
		if (this.receiveDialog != null) {
			this.receiveDialog.dismissAlert();
		}
		this.receiveDialog = null;
	}

	private void dismissTransmitDialog() {
		if (this.transmitDialog != null) {
			this.transmitDialog.dismissAlert();
		}
		this.transmitDialog = null;
	}

	private void dismissWaitDialog() {
		if (this.waitDialog != null) {
			this.waitDialog.dismissDialog();
		}
		this.waitDialog = null;
	}

	/**
	 * Shows a connection-failed dialog under the sending title once, until OK is pressed.
	 */
	public void showFailureDialog() {
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PhoneTransferFragment.this.dismissWaitDialog();
				if (PhoneTransferFragment.this.dialogAllowed) {
					final AlertDialog alertDialog = new AlertDialog.Builder(PhoneTransferFragment.this.getActivity()).setTitle(R.string.transfer_sending_title).setMessage(R.string.connection_failed).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialogInterface, final int n) {
							PhoneTransferFragment.this.dialogAllowed = true;
						}
					}).create();
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
					alertDialog.show();
					PhoneTransferFragment.this.dialogAllowed = false;
				}
			}
		});
	}

	/**
	 * Connection progress by state: 3 packing, 4 sending, 5 receiving, 6 done, 8 cancelled; value
	 * is a percentage and extra is only put into the status text.
	 */
	@Override
	public void onUpdate(final int state, final int value, final int extra) {
		switch (state) {
			case 0: {
				this.showStatus(null, Color.BLUE);
				return;
			}
			case 1: {
				this.showStatus("Searching Device", Color.BLUE);
				this.updateProgress(0.0f, "Searching...");
				return;
			}
			case 2: {
				this.showStatus("Connected", Color.BLUE);
				return;
			}
			// Packing fills the first 80% of the send bar: 50% packed shows 40.
			case 3: {
				this.showStatus("Packing ... " + value + " %", Color.BLUE);
				this.updateProgress(value * 0.8f, this.getActivity().getString(R.string.preparing_file));
				return;
			}
			case 4: {
				this.showStatus("Sending ... (" + (this.currentIndex + 1) + "/" + this.totalCount + ")\n\t" + value + " % (" + extra + ")", Color.BLUE);
				final String label = this.getActivity().getString(R.string.text_transferring_transmit);
				String message;
				if (this.totalCount > 1) {
					message = String.format("%d/%d", this.currentIndex + 1, this.totalCount) + "\n" + label;
				} else {
					message = label;
				}
				// Sending fills 80 to 100: with 2 files, index 1 and 50% gives (25 + 50) * 0.2 +
				// 80 = 95.
				float progress = (value * (1.0f / this.totalCount) + this.progressPerFile * this.currentIndex) * 0.2f + 80.0f;
				if (!this.isAppForeground(this.getActivity())) {
					this.pendingProgress = progress;
				} else {
					// A full bar is held at 99 so the dialog stays open until the completion state
					// closes it.
					if (progress == 100.0f) {
						progress = 99.0f;
					}
					try {
						this.updateProgress(progress, message);
						return;
					} catch (Exception ex) {
						ex.printStackTrace();
						this.pendingProgress = progress;
					}
				}
				// Reached only when the progress could not be shown, keeping the text for the
				// replay.
				this.pendingText = message;
				return;
			}
			case 5: {
				this.showStatus("Receiving ... (" + (this.currentIndex + 1) + "/" + this.totalCount + ")\n\t" + value + " % (" + extra + ")", Color.BLUE);
				if (this.mode == 4) {
					final String label = this.getActivity().getString(R.string.text_transferring_receive);
					String message;
					if (this.totalCount > 1) {
						message = String.format("%d/%d", this.currentIndex + 1, this.totalCount) + "\n" + label;
					} else {
						message = label;
					}
					// Receiving fills 60 to 100: with 2 files, index 0 and 50% gives 25 * 0.4 + 60
					// = 70, and 100 is shown as 99.
					final double base = value * (1.0f / this.totalCount) + this.progressPerFile * this.currentIndex;
					final float progress = (float) (base * 0.4 + 60.0);
					this.updateProgress((progress == 100.0f) ? 99.0f : progress, message);
				}
				return;
			}
			// Completion: a sender always reports it; a receiver only when value is 1. In the
			// background this becomes state 0 or 2.
			case 6: {
				if (this.isAppForeground(this.getActivity())) {
					try {
						this.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (PhoneTransferFragment.this.mode == 3) {
									PhoneTransferFragment.this.showMessage(PhoneTransferFragment.this.getActivity().getString(R.string.message_transfer_completed));
								} else if (value == 1) {
									PhoneTransferFragment.this.showMessage(PhoneTransferFragment.this.getActivity().getString(R.string.message_transfer_completed));
									PhoneTransferFragment.this.dismissReceiveDialog();
								}
							}
						});
						return;
					} catch (Exception ex) {
						ex.printStackTrace();
						if (this.mode != 3) {
							if (value == 1) {
								this.pendingState = 2;
							}
							return;
						}
					}
					this.pendingState = 0;
					return;
				}
				if (this.mode == 3) {
					this.pendingState = 0;
					return;
				}
				if (value != 1) {
					return;
				}
				this.pendingState = 2;
				return;
			}
			case 7: {
				this.showStatus("Failed !", Color.RED);
				return;
			}
			case 8: {
				// The cancelled flag is read by onClientAddress and by onStatus(5), so that work
				// started before the cancel does not report success.
				this.cancelled = true;
				this.showStatus("Cancelled !", Color.RED);
				if (this.isAppForeground(this.getContext())) {
					try {
						this.showCancelled();
						return;
					} catch (Exception ex2) {
						ex2.printStackTrace();
					}
				}
				this.pendingState = 3;
				return;
			}
			default: {
				this.showStatus("!!!", Color.RED);
				return;
			}
		}
	}

	@Override
	public void onConfirm(final int id) {
		this.dismissWaitDialog();
	}

	@Override
	public void onCancel2(final int id) {
		this.dismissWaitDialog();
	}

	/**
	 * Sender side, run once a receiver connects: shows the transmit dialog, packs the backup, then
	 * sends the count, the files and status 0.
	 */
	@Override
	public void onClientAddress(final String address) {
		this.cancelled = false;
		if (this.isAppForeground(this.getActivity())) {
			try {
				this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!PhoneTransferFragment.this.noFiles) {
							PhoneTransferFragment.this.showTransmitDialog();
						}
						PhoneTransferFragment.this.dismissAlert();
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
				this.pendingState = 1;
			}
		} else {
			this.pendingState = 1;
		}
		this.transferManager.setProgressListener(this);
		final ArrayList<File> backupFiles = this.transferManager.collectBackupFiles();
		// A cancel during packing drops the result without sending anything.
		if (this.cancelled) {
			return;
		}
		// A null list means nothing to back up: status 1 tells the peer and the sender reports
		// completion at once.
		if (backupFiles == null) {
			this.noFiles = true;
			ConnectionManager.getInstance().sendStatus(1);
			if (this.isAppForeground(this.getActivity())) {
				try {
					this.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							PhoneTransferFragment.this.showMessage(PhoneTransferFragment.this.getActivity().getString(R.string.message_transfer_completed));
							PhoneTransferFragment.this.dismissTransmitDialog();
						}
					});
				} catch (Exception ex2) {
					ex2.printStackTrace();
					this.pendingState = 0;
				}
			} else {
				this.pendingState = 0;
			}
		} else {
			// The count is sent before the files so the receiver can size its progress; with 4
			// files each covers 25%.
			this.totalCount = backupFiles.size();
			this.currentIndex = 0;
			this.progressPerFile = 100.0f / this.totalCount;
			ConnectionManager.getInstance().sendNumber(this.totalCount);
			ConnectionManager.getInstance().sendFiles(backupFiles);
			ConnectionManager.getInstance().sendStatus(0);
			// The packed files are deleted right after sendFiles returns, so they are not kept
			// locally.
			for (final File file : backupFiles) {
				file.delete();
			}
		}
	}

	/**
	 * Receiver side: a code accepted by checkSession connects to the address saved in onPeerFound;
	 * a wrong code shows an error and drops the connection.
	 */
	@Override
	public void onInputConfirmed(final int userId, final String data) {
		this.cancelled = false;
		if (ConnectionManager.getInstance().checkSession(data)) {
			this.showWaitDialog();
			this.showReceiveDialog(4);
			ConnectionManager.getInstance().connectTo(this.deviceName);
		} else {
			this.dismissWaitDialog();
			final AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity()).setTitle(R.string.authentication_failed).setMessage(R.string.authentication_failed_message).setPositiveButton(android.R.string.ok, null).create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
			alertDialog.show();
			ConnectionManager.getInstance().disconnect();
		}
	}

	/**
	 * The address is saved every time, but only the first peer after startReceive closes the
	 * dialogs and asks for the session code.
	 */
	@Override
	public void onPeerFound(final String address, final int role) {
		this.deviceName = address;
		if (!this.awaitingName) {
			return;
		}
		this.awaitingName = false;
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PhoneTransferFragment.this.dismissWaitDialog();
				PhoneTransferFragment.this.dismissReceiveDialog();
				PhoneTransferFragment.this.showEditDialog();
			}
		});
	}

	/**
	 * Packing progress: it is forwarded to the peer and mapped onto the first 80% of the bar, or
	 * saved with state 1 while in the background.
	 */
	@Override
	public void onProgress(final int percentage) {
		ConnectionManager.getInstance().sendRequest(percentage);
		final float progress = percentage * 0.8f;
		if (!this.isAppForeground(this.getActivity())) {
			this.pendingState = 1;
		} else {
			try {
				this.updateProgress(progress, this.getActivity().getString(R.string.preparing_file));
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				this.pendingState = 1;
			}
		}
		this.pendingProgress = progress;
		this.pendingText = this.getActivity().getString(R.string.preparing_file);
	}

	/**
	 * Sets the file count from the sender; a count of 0 gives an infinite progressPerFile.
	 */
	@Override
	public void onCount(final int totalCount) {
		this.totalCount = totalCount;
		this.progressPerFile = 100.0f / totalCount;
	}

	/**
	 * -7 means the transmit dialog was closed by the user and -9 the receive dialog; either marks
	 * the transfer cancelled and stops it, and other results are ignored.
	 */
	@Override
	public void onResult(final int result) {
		switch (result) {
			case -7: {
				this.transmitDialog = null;
				break;
			}
			case -9: {
				this.receiveDialog = null;
				break;
			}
			default: {
				return;
			}
		}
		this.cancelled = true;
		this.stopTransfer();
	}

	/**
	 * Any text from the peer only closes the wait dialog.
	 */
	@Override
	public void onTextReceived(final String text) {
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PhoneTransferFragment.this.dismissWaitDialog();
			}
		});
	}

	/**
	 * Buffers each received file; when the last of totalCount arrives the imports start from the
	 * first. With 3 files, the third call makes currentIndex 3, resets it to 0 and imports
	 * files.get(0).
	 */
	@Override
	public void onData(final byte[] data) {
		final File zip = BackupManager.writeTempZip(data);
		this.files.add(zip);
		++this.currentIndex;
		if (this.currentIndex == this.totalCount) {
			this.currentIndex = 0;
			final File file = this.files.get(this.currentIndex);
			this.transferManager.importFile(file);
		}
	}

	/**
	 * Counts one finished file so the sending and receiving progress move to the next file's
	 * share.
	 */
	@Override
	public void onFileDone() {
		++this.currentIndex;
	}

	/**
	 * Closing the code entry without a code stops the transfer.
	 */
	@Override
	public void onInputCancelled(final int userId) {
		this.stopTransfer();
	}

	/**
	 * Needs a network connection; otherwise only a toast is shown. Send is refused while a session
	 * dialog is open, and receive also while a receive dialog exists.
	 */
	@Override
	public void onClick(final View view) {
		if (!CommonUtils.isNetworkConnected(this.getActivity())) {
			Toast.makeText(this.getActivity(), R.string.connection_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		this.showWaitDialog();
		if (view == this.rootView.findViewById(R.id.btn_config_send)) {
			if (this.alertDialog == null) {
				this.dismissWaitDialog();
				this.startSend();
			}
		} else if (view == this.rootView.findViewById(R.id.btn_config_receive)) {
			// On this path the wait dialog stays open until a peer is found or another callback
			// closes it.
			if (this.receiveDialog == null && this.alertDialog == null) {
				this.startReceive();
			}
		}
	}

	/**
	 * Binds the sensor service, attaches BackupManager to the activity and registers for
	 * connection callbacks before any view exists.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.bindSensor();
		(this.transferManager = BackupManager.getInstance()).attach(this.getActivity());
		ConnectionManager.setContext(this.getActivity());
		ConnectionManager.getInstance().addListener(this);
		this.files = new ArrayList<File>();
	}

	/**
	 * When the framework supplies no animation but a resource id is given, the animation is loaded
	 * from that resource.
	 */
	@Override
	public Animation onCreateAnimation(final int n, final boolean enter, final int n2) {
		Animation onCreateAnimation = super.onCreateAnimation(n, enter, n2);
		if (onCreateAnimation == null && n2 != 0) {
			onCreateAnimation = AnimationUtils.loadAnimation(this.getActivity(), n2);
			if (onCreateAnimation != null) {
				onCreateAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(final Animation animation) {
					}

					@Override
					public void onAnimationRepeat(final Animation animation) {
					}

					@Override
					public void onAnimationStart(final Animation animation) {
					}
				});
			}
		}
		return onCreateAnimation;
	}

	/**
	 * Hides the reset item of the shared options menu while this screen is shown.
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		final MenuItem item = menu.findItem(R.id.menu_popup_reset);
		if (item != null) {
			item.setVisible(false);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
		this.setHasOptionsMenu(true);
		this.rootView = layoutInflater.inflate(R.layout.transfer_fragment_g, viewGroup, false);
		(this.sendButton = (Button) this.rootView.findViewById(R.id.btn_config_send)).setOnTouchListener(this.touchListener);
		this.sendButton.setOnClickListener(this);
		(this.receiveButton = (Button) this.rootView.findViewById(R.id.btn_config_receive)).setOnTouchListener(this.touchListener);
		this.receiveButton.setOnClickListener(this);
		// Paused here and unpaused in onDestroy, so the connection stays paused while this screen
		// exists.
		ConnectionManager.getInstance().setPaused(true);
		return this.rootView;
	}

	/**
	 * Undoes onCreate: unregisters both listeners, stops the countdown, turns off the sensor UI
	 * mode and unbinds.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		ConnectionManager.getInstance().setPaused(false);
		ConnectionManager.getInstance().removeListener(this);
		this.transferManager.setProgressListener(null);
		this.dismissWaitDialog();
		this.stopCountdown();
		if (this.sensorService != null) {
			this.sensorService.setUiConfigMode(false);
		}
		this.unbindSensor();
	}

	/**
	 * The action bar title is set on every resume; outcomes missed in the background are replayed
	 * only when needsRecheck is set.
	 */
	@Override
	public void onResume() {
		final String title = this.getActivity().getString(R.string.transfer_title);
		((MainActivity) this.getActivity()).setupActionBar(true, title);
		super.onResume();
		if (this.needsRecheck) {
			this.resumeTransfer();
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onViewCreated(final View view, final Bundle bundle) {
		super.onViewCreated(view, bundle);
	}

	/**
	 * Sender side: shows the session code in a dialog with a countdown; cancelling or pressing
	 * Cancel stops the countdown and the transfer and clears alertDialog.
	 */
	@Override
	public void onSessionReady(final String sid) {
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String message = PhoneTransferFragment.this.getActivity().getString(R.string.transfer_init) + "\n";
				alertDialog = new AlertDialog.Builder(PhoneTransferFragment.this.getActivity()).
					setTitle(PhoneTransferFragment.this.getActivity().getString(R.string.transfer_sending_title)).
					setMessage(message).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialogInterface, final int n) {
						stopCountdown();
						stopTransfer();
						alertDialog = null;
					}
				}).create();
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialogInterface) {
						stopCountdown();
						stopTransfer();
						alertDialog = null;
					}
				});
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
				alertDialog.show();
				// The dialog's own message view is reused as the countdown target, so it can only
				// be found after show().
				countdownText = (TextView) alertDialog.findViewById(android.R.id.message);
				countdownText.setGravity(Gravity.CENTER);
				countdownText.setLineSpacing(0.0f, 1.2f);
				final int color = getActivity().getResources().getColor(R.color.fb_widget_default_background);
				final SpannableString headlineText = new SpannableString(message);
				headlineText.setSpan(new ForegroundColorSpan(color), 0, message.length(), 0);

				PhoneTransferFragment.this.headlineText = headlineText;
				final SpannableString detailText = new SpannableString(sid + "\n");
				detailText.setSpan(new ForegroundColorSpan(Color.RED), 0, sid.length(), 0);
				detailText.setSpan(new RelativeSizeSpan(2.0f), 0, sid.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				detailText.setSpan(new StyleSpan(Typeface.BOLD), 0, sid.length(), 0);
				PhoneTransferFragment.this.detailText = detailText;

				// The countdown restarts from this moment, replacing any earlier tick still
				// queued.
				PhoneTransferFragment.this.updateCountdownText(120);
				PhoneTransferFragment.this.startTime = System.currentTimeMillis();
				PhoneTransferFragment.this.handler.removeCallbacks(PhoneTransferFragment.this.countdownTask);
				PhoneTransferFragment.this.handler.postDelayed(PhoneTransferFragment.this.countdownTask, 1000L);
				if (PhoneTransferFragment.this.receiveDialog != null) {
					PhoneTransferFragment.this.dismissReceiveDialog();
				}
			}
		});
	}

	/**
	 * Final peer statuses: 1 failure, 2 and 5 receive done, 3 and 4 send failed, 7 connection
	 * error; 3 and 4 return early, and all other unlisted values are ignored.
	 */
	@Override
	public void onStatus(final int status) {
		switch (status) {
			case 1: {
				if (this.isAppForeground(this.getActivity())) {
					try {
						this.showFailureDialog();
						break;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				this.pendingState = 4;
				break;
			}
			case 2: {
				if (this.isAppForeground(this.getActivity())) {
					try {
						this.showReceiveDone();
						break;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				this.pendingState = 5;
				break;
			}
			// These return without stopTransfer, leaving the connection running.
			case 3:
			case 4: {
				if (this.isAppForeground(this.getActivity())) {
					try {
						this.showSendFailed();
						return;
					} catch (Exception ex3) {
						ex3.printStackTrace();
					}
				}
				this.pendingState = 6;
				return;
			}
			// A receive-done status that arrives after a cancel is ignored, but the transfer is
			// still stopped.
			case 5: {
				if (!this.cancelled) {
					if (this.isAppForeground(this.getActivity())) {
						try {
							this.showReceiveDone();
							break;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					this.pendingState = 5;
				}
				break;
			}
			case 7: {
				if (this.isAppForeground(this.getActivity())) {
					try {
						this.showErrorDialog();
						break;
					} catch (Exception ex4) {
						ex4.printStackTrace();
					}
				}
				this.pendingState = 8;
				break;
			}
			default: {
				return;
			}
		}
		// Reached by statuses 1, 2, 5 and 7: the result dialog is already queued, so the
		// connection and BackupManager work can be ended.
		this.stopTransfer();
	}
}
