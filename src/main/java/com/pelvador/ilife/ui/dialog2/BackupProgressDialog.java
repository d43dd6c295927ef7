/*
 * Shows a non-cancelable progress dialog that runs either a backup or a restore of several items
 * through BackupManager, or one of several cancel screens, chosen by the integer tag in its
 * arguments. onCreate binds SensorService, whose connection turns on UI config mode.
 * onCreateDialog builds the views and starts the job once. BackupManager then reports through a
 * Handler whose messages drive setProgress and showStatusMessage. Outcomes are mapped to small
 * result codes and handed to the parent fragment's ResultListener by notifyResult, which also
 * turns UI config mode off again.
 */
package com.pelvador.ilife.ui.dialog2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.log.Logger;

import com.pelvador.ilib.backup.BackupManager;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilife.R;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.CircleProgressDrawable;
import com.pelvador.ilife.widget.WaitDialog;

import java.util.ArrayList;

public class BackupProgressDialog extends DialogFragment {

	private static final String TAG = BackupProgressDialog.class.getSimpleName();

	/**
	 * Implemented by the parent fragment to receive outcomes: 0 when a backup is done, -3 when a
	 * restore is done, -2 or -5 after an aborted job, -1 or -4 for other failures, 1008 passed
	 * through, -6 for 4702 codes 201 or 203, and -7 or -9 from the cancel screens.
	 */
	public interface ResultListener {
		void onResult(int result);
	}

	/**
	 * These are static, so the views belong to whichever instance built its dialog last.
	 * setProgress and setMessageText write to them, and a dialog rebuilt after a configuration
	 * change replaces them with its new views.
	 */
	public static TextView messageText = null;
	public static TextView percentText;
	public static ProgressBar progressBar;
	public static CircleProgressDrawable progressView = null;
	
	private static final String CLASS_TAG = BackupProgressDialog.class.getSimpleName();

	private AlertDialog dialog;

	private View dialogView;
	private Context context;

	private WaitDialog waitDialog;
	private int tag;
	/**
	 * cancelled is set by the Cancel button and suppresses status messages and the success dialog.
	 * succeeded makes the same button just dismiss. started keeps onCreateDialog from starting a
	 * second job.
	 */
	private boolean cancelled;
	private boolean succeeded;
	private boolean started;

	/**
	 * Position in driveIds of the item being restored; it advances only after that item reports
	 * success.
	 */
	private int index = 0;
	private int itemCount; // for restore only
	private ArrayList<String> driveIds; // for restore only

	private SensorService sensorService;

	/**
	 * With flags 0 the binding does not create the service, so the connection callback, and with
	 * it UI config mode, happens only once the service exists.
	 */
	private void bindSensorService() {
		final Intent intent = new Intent(getActivity(), SensorService.class);
		getActivity().getApplicationContext().bindService(intent, connection, 0);

	}

	/**
	 * Reset to null so the next showWaitDialog builds a fresh WaitDialog.
	 */
	private void dismissWaitDialog() {
		if (waitDialog != null) {
			waitDialog.dismissDialog();
		}
		waitDialog = null;
	}

	/**
	 * Used for tags that need no extra arguments: tag 1 runs a backup, and tags 3, 4 and 5 show
	 * cancel screens.
	 */
	public static BackupProgressDialog newInstance(int tag) {
		final BackupProgressDialog f = new BackupProgressDialog();
		final Bundle args = new Bundle();
		args.putInt("tag", tag);
		f.setArguments(args);
		f.setCancelable(false);
		return f;
	}

	/**
	 * Used for tag 2. The list must be non-empty, because onCreateDialog takes its size as
	 * itemCount and the restore starts with item 0.
	 */
	public static BackupProgressDialog newRestoreInstance(int tag, ArrayList<String> driveIdAry) {
		final BackupProgressDialog f = new BackupProgressDialog();
		final Bundle args = new Bundle();
		args.putInt("tag", tag);
		args.putStringArrayList("driveIdAry", driveIdAry);
		f.setArguments(args);
		f.setCancelable(false);
		return f;
	}
	
	/**
	 * Used for tag 6. percent and msg are read only when the tag is 6, and they are shown once
	 * when the dialog is built.
	 */
	public static BackupProgressDialog newProgressInstance(int tag, float persent, String msg) {
		final BackupProgressDialog f = new BackupProgressDialog();
		final Bundle args = new Bundle();
		args.putInt("tag", tag);
		args.putFloat("percent", persent);
		args.putString("msg", msg);
		f.setArguments(args);
		f.setCancelable(false);
		return f;
	}

	/**
	 * The listener is reached only if the parent fragment implements it. UI config mode is
	 * switched off after every reported result.
	 */
	private void notifyResult(int result) {
		final Fragment f = getParentFragment();
		if (f instanceof ResultListener) {
			((ResultListener) f).onResult(result);
		}

		if (sensorService != null) {
			sensorService.setUiConfigMode(false);
		}
    }

	/**
	 * Maps a step code from BackupManager's arg2 to a string. Unknown codes leave the message
	 * empty, which setMessageText ignores, so the previous text stays. For a restore of several
	 * items the position is prefixed; for example, index 1 of 3 puts "2/3" above the text.
	 */
	private void showStatusMessage(int arg) {
		Logger.d(TAG, "message = " + arg);

		if (cancelled || context == null) {
			return;
		}

		String message = "";

		switch (arg) {
		case 501:
			message = context.getResources().getString(R.string.restore_import_writing);
			break;
		case 502:
			message = context.getResources().getString(R.string.restore_import_download_db);
			break;
		case 503:
			message = context.getResources().getString(R.string.restore_import_user_db);
			break;
		case 504:
			message = context.getResources().getString(R.string.restore_import_download_db_err);
			break;
		case 505:
			message = context.getResources().getString(R.string.restore_finalize);
			break;
		case 506:
			message = context.getResources().getString(R.string.notice_restore_done);
			break;
		case 500:
			message = context.getResources().getString(R.string.backup_finalize);
			break;
		}

		if (tag == 2 && itemCount > 1) {
			message = String.format("%d/%d", index + 1, itemCount) + "\n" + message;
		}

		setMessageText(message);
	}

	/**
	 * Opens a separate AlertDialog on top of the progress dialog. Its body is always the
	 * restore-done notice; only the title varies.
	 */
	private void showResultDialog(String title) {
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(R.string.notice_restore_done).setPositiveButton(android.R.string.ok, null).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
		dialog.show();
	}

	/**
	 * Creates a WaitDialog only when none is attached under DIALOG_WAIT; otherwise the existing
	 * waitDialog reference is shown again.
	 */
	private void showWaitDialog() {
		final FragmentManager fm = getChildFragmentManager();

		if (fm.findFragmentByTag("DIALOG_WAIT") == null) {
			waitDialog = WaitDialog.newInstance();
		}
		waitDialog.show(fm, "DIALOG_WAIT");
	}

	/**
	 * Holds the service reference while bound; connecting switches UI config mode on.
	 */
	private final ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			sensorService = ((SensorService.LocalBinder) binder).getService();
			sensorService.setUiConfigMode(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			sensorService = null;
		}
	};

	//
	// LOCAL METHODS
	//

	private void startBackup() {
		Logger.d(TAG, "startBackup()");
		started = true;
		// The Handler is created on the thread running onCreateDialog, so its callbacks run on the
		// main thread and may update views.
		BackupManager.getInstance().startBackup(new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Once dismissAlert has cleared dialog, late messages are dropped.
				if (dialog == null) {
					return;
				}

				switch (msg.what) {
				// In a progress message, arg1 is the percentage and arg2 the step code. During
				// step 500 the Cancel button is disabled, and it is enabled again for any other
				// step.
				case 4700:
					setProgress(msg.arg1 / 1.0f);
					showStatusMessage(msg.arg2);
					if (msg.arg2 == 500) {
						dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
					} else {
						dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
					}
					break;
				// In a completion message, arg1 is BackupManager's result code, which is mapped to
				// ret before notifyResult.
				case 4701:
					int ret = -1;

					switch (msg.arg1) {
					// A success that arrives after a cancel request is neither shown nor reported.
					case 1000:
						ret = 0;
						succeeded = true;
						if (!cancelled) {
							Logger.d(TAG, "Backup Success!");
							showResultDialog(context.getResources().getString(R.string.backup_start));
							notifyResult(ret);
						}
						break;
					// Shows the failure text with msg.obj filled in, but reports no result, so the
					// dialog stays open.
					case 1003:
						if (msg.obj != null && msg.obj instanceof String) {
							String str = getString(R.string.backup_fail_msg);
							str = String.format(str, msg.obj);
							Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
						}
						break;
					// This follows an abort from the Cancel button; the wait dialog shown at that
					// point is closed here.
					case 1005:
						dismissWaitDialog();
						ret = -2;
						Logger.d(TAG, "Backup Result = " + msg.arg1);
						notifyResult(ret);
						break;
					case 1008:
						// falls through: the result code itself is passed on
						ret = msg.arg1;
					default:
						Logger.d(TAG, "Backup Result = " + msg.arg1);
						notifyResult(ret);

						break;
					}
					break;
				// Only codes 201 and 203 end the backup with -6; other 4702 codes are ignored.
				case 4702:
					if (msg.arg1 == 201 || msg.arg1 == 203) {

						Logger.d(TAG, "Backup Result = " + msg.arg1);
						notifyResult(-6);
					}
					break;
				}
			}
		});
	}

	/**
	 * Imports driveIds[index] and, on each success, calls itself with the next index, so the items
	 * run one after another. A failure on any item ends the chain.
	 */
	private void startRestore2() {
		Logger.d(TAG, "startRestore()");
		started = true;

		final String driveId = driveIds.get(index);
		BackupManager.getInstance().startImport(driveId, new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (dialog == null) {
					return;
				}

				switch (msg.what) {
				case 4700:
					// Overall progress spreads the current item's percentage over equal slices
					// using integer division. With 3 items, index 1 and arg1 60, interval is 100 /
					// 3 = 33 and percent is 60 / 3 + 33 * 1 = 53.
					final float interval = 100 / itemCount;
					final float percent = msg.arg1 / itemCount + interval * index;
					setProgress(percent);
					showStatusMessage(msg.arg2);
					// Step 506 closes any open wait dialog.
					if (msg.arg2 == 506) {
						dismissWaitDialog();
					}
					break;
				case 4701:
					switch (msg.arg1) {
					case 1000:
						if (!cancelled) {
							// If items remain, advance and start the next import. Only the last
							// item shows the success dialog and reports -3.
							if (index + 1 < itemCount) {
								++index;
								startRestore2();
							} else if (index + 1 == itemCount) {
								Logger.d(TAG, "Restore Success!");
								succeeded = true;
								showResultDialog(context.getResources().getString(R.string.import_start));
								notifyResult(-3);
							}
						}
						break;
					default:
						// Any non-success ends the chain: 1005 (which follows an abort) becomes
						// -5, 1008 is passed through, and anything else becomes -4.
						int errCode = -4;
						if (msg.arg1 == 1005) {
							dismissWaitDialog();
							errCode = -5;
						} else if (msg.arg1 == 1008) {
							errCode = msg.arg1;
						}
						notifyResult(errCode);
						break;
					}
					break;
				}
			}
		});
	}

	private void unbindSensorService() {
		getActivity().getApplicationContext().unbindService(connection);
	}

	//
	// PUBLIC METHODS
	//

	public void dismissAlert() {
		// Clearing dialog also makes both job Handlers ignore any further messages.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = null;
	}

	public void setMessageText(String message) {
		// A null or empty message, or a view not yet built, leaves the current text unchanged.
		if (message == null || message.length() <= 0 || messageText == null) {
			return;
		} else {
			messageText.setText(message);
		}
	}

	public void setProgress(float value) {
		// Does nothing until the first dialog has built the views.
		if (BackupProgressDialog.progressView == null) {
			return;
		}

		BackupProgressDialog.progressView.setProgress(value, false);
		// The percent text is truncated; for example, 57.8 shows as "57%".
		BackupProgressDialog.percentText.setText(String.format("%d%%", (int) value));

		// Only an exact 100 hides the bar and stops the animation.
		if (value == 100.0) {
			BackupProgressDialog.progressBar.setVisibility(View.INVISIBLE);
			BackupProgressDialog.progressView.stopAnimation();
		}
	}

	public void showFragment(FragmentManager fm, String tag) {
		// commitAllowingStateLoss lets the dialog be added even after the host's state has been
		// saved. The add is lost if that state is later restored.
		final FragmentTransaction ft = fm.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept across a configuration change, so the backup or restore it runs goes on reporting
		// to this instance and its rebuilt dialog.
		setRetainInstance(true);

		final Bundle bundle = getArguments();

		if (bundle != null) {
			tag = bundle.getInt("tag");
		}

		cancelled = false;
		succeeded = false;

		// Binding starts here, before the dialog exists, on the application context that outlives
		// the activity. The service connection turns on UI config mode once the service connects.
		bindSensorService();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Each rebuild refreshes context from the current activity; later status messages and
		// result dialogs use it.
		context = getActivity();

		final Bundle bundle = getArguments();
		String message = "";
		float progress = 0;

		if (bundle != null) {
			tag = bundle.getInt("tag");
			Logger.d(TAG, "m_tag = " + tag);

			// itemCount is taken from the list here, before startRestore2 divides by it.
			if (tag == 2) {
				driveIds = bundle.getStringArrayList("driveIdAry");
				itemCount = driveIds.size();
			} else if (tag == 6) {
				progress = bundle.getFloat("percent");
				message = bundle.getString("msg");
			}
		}

		// The views are rebuilt on every call and stored in the static fields, so progress after a
		// rotation goes to the new dialog.
		dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_view_backup, null);
		messageText = (TextView) dialogView.findViewById(R.id.message_text);
		messageText.setText("");

		percentText = (TextView) dialogView.findViewById(R.id.percent_text);

		final NinePatchDrawable knob = (NinePatchDrawable) getResources().getDrawable(R.drawable.xml_progress_bg_clip);
		final Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.xml_progress_img);
		final float dotSize = DisplayUtils.dpToPx(14f, context);
		// The dot radius is half of 14dp converted to pixels.
		progressView = new CircleProgressDrawable(context, img, knob, dotSize / 2f);

		final ImageView animView = (ImageView) dialogView.findViewById(R.id.anim_view);
		animView.setImageDrawable(progressView);

		progressView.startAnimation();

		progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_bar);

		if (tag == 1) {
			dialog = new AlertDialog.Builder(context).setTitle(R.string.backup_start)
					.setNegativeButton(getString(android.R.string.cancel), null).create();
			// The click listener is installed on the button itself once the dialog is shown,
			// replacing AlertDialog's own handling, so pressing Cancel does not close the dialog.
			// Instead it requests an abort and waits for the 1005 result.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(final DialogInterface shownDialog) {
					((AlertDialog) shownDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!succeeded) {
								cancelled = true;
								showWaitDialog();
								BackupManager.getInstance().abort();
							} else {
								shownDialog.dismiss();
							}
						}
					});
				}
			});

			// Backup and restore start when the dialog is first built. A dialog rebuilt after a
			// configuration change follows the one already running.
			if (!started) {
				startBackup();
			}
		} else if (tag == 2) {
			dialog = new AlertDialog.Builder(context).setTitle(R.string.import_start).create();

			if (!started) {
				startRestore2();
			}
		} else if (tag == 3) {
			dialog = new AlertDialog.Builder(context).setTitle(R.string.cancel_backup)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface pDialog, int which) {
							notifyResult(-7);
						}
					}).create();
			// The cancel-backup screen starts at 0% and runs no job; its Cancel button reports -7.
			percentText.setText("0%");
		} else if (tag == 4) {
			// Tag 4 has no buttons and reports nothing itself.
			dialog = new AlertDialog.Builder(context).setTitle(R.string.cancel_import).create();
			percentText.setText("0%");
			messageText.setText(R.string.cancel_import_msg);
		} else if (tag == 5) {
			dialog = new AlertDialog.Builder(context).setTitle(R.string.cancel_import)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface pDialog, int which) {
							notifyResult(-9);
						}
					}).create();
			// Tag 5 hides the animation; its Cancel button or the Back key reports -9.
			percentText.setText("");
			animView.setVisibility(View.INVISIBLE);
			messageText.setText(R.string.cancel_import_msg);
		} else if (tag == 6) {
			dialog = new AlertDialog.Builder(context).setTitle(R.string.cancel_backup)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							notifyResult(-7);
						}
					}).create();
			// Shows the passed progress and message once; nothing in this class updates them
			// afterwards.
			setProgress(progress);
			setMessageText(message);
		}

		// The tag must be 1 to 6, since dialog is built only for those values.
		dialog.setView(dialogView);
		dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
		// Keeps the screen on while the dialog is showing.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only tag 5 reacts to Back. The method returns false, so the key event is not
				// consumed.
				if (keyCode == KeyEvent.KEYCODE_BACK && tag == 5) {
					notifyResult(-9);
					BackupProgressDialog.this.dialog.dismiss();
					
				}
				return false;

			}
		});

		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// With the instance retained, this runs when the fragment is finally destroyed and not on
		// a configuration change, so the binding and animation last until then.
		progressView.stopAnimation();
		unbindSensorService();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
