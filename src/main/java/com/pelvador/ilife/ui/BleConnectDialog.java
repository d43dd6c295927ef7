package com.pelvador.ilife.ui;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.callback.BleEventAdapter;
import com.pelvador.bluetooth.le.callback.ServiceEventAdapter;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.profile.sensor.DeviceSettings;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilib.service.ActivityTracker;
import com.pelvador.ilife.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Progress dialog that binds to SensorService and either writes the host's device settings or, in
 * reset mode, sends a power command, then reports one result code to the parent DialogHost or to
 * MainActivity and dismisses itself.
 */
public class BleConnectDialog extends DialogFragment {
	private static final String TAG = BleConnectDialog.class.getSimpleName();
	
	public static int STEP_CONNECT = 0x01;
	public static int STEP_WAIT = 0x02;
	public static int STEP_DONE = 0x03;
	public static int STEP_FAILED = 0x04;
	public static int RESULT_SUCCESS = 0x00;
	
	private static int MSG_SERVICE_BOUND = 0x00;
	private static int MSG_SHOW_RESULT = 0x01;
	private static int MSG_RESULT_LATER = 0x02;
	private static int MSG_TICK = 0x03;
	private static int TIMEOUT_SECONDS = 30;
	
	private int remainingSeconds;
	/**
	 * -1 means no result is waiting; a result that arrives while paused is kept here and delivered
	 * from onResume, so -1 itself can never be delivered as a result.
	 */
	private long pendingResult = -1; // ensure it's delivered
	private boolean resetMode = false;
	private boolean resumed;
	private boolean writingSettings;
	private Dialog dialog;
	private Timer timer;
	private View contentView;
	private SensorService sensorService;
	
	/**
	 * Every message is dropped while the service is unbound, so results and ticks that arrive
	 * after unbinding are lost rather than handled against a null service.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (sensorService == null) {
				return;
			}
			
			long timeout = 0;
			int timeoutResult = 0;
			Message nextMsg = null;

			if (msg.what == MSG_TICK) {
				// Ticks come once a second from the Timer thread; at zero the wait is reported as
				// STEP_FAILED and the timer stops, so no further ticks arrive.
				if (--remainingSeconds <= 0) {
					timeout = 0;
					timeoutResult = STEP_FAILED;
					cancelTimer();
					nextMsg = new Message();
					nextMsg.what = MSG_SHOW_RESULT;
					nextMsg.obj = new Long(timeoutResult);
				} else {
					return;
				}
			} else if (msg.what == MSG_SERVICE_BOUND) {
				// Listeners are added on every bind message, including after a rebind, before the
				// early return so a settings write that is already running still reports back.
				sensorService.addSnrListener(connectionListener);
				sensorService.addBleListener(deviceListener);
				
				if (writingSettings) {
					return; // already attempted
				}
				
				// Bluetooth is requested only when BLE exists, the sensor is not in state 3 and
				// the adapter is off; request code 201 is matched in onActivityResult, which
				// restarts the timer.
				if (sensorService.isBleUsable() && sensorService.getSnrState() != 3 && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
					// ask the user to turn Bluetooth on
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					getActivity().startActivityForResult(enableBtIntent, 201);
					return;
				}
				
				// After a restore remainingSeconds can already be 0, and then no timer is started.
				if (remainingSeconds > 0) {
					startTimer();
				}
				int snrState = sensorService.getSnrState();
				// States 3, 4 and 5 end at once with STEP_WAIT; only state 2 starts work, and any
				// other state waits for listener callbacks or the timeout.
				if (snrState == 3 || snrState == 4 || snrState == 5) {
					timeout = 0;
					timeoutResult = STEP_WAIT;
					nextMsg = new Message();
					nextMsg.what = MSG_SHOW_RESULT;
					nextMsg.obj = new Long(timeoutResult);
				} else if (snrState == 2) {
					// write the settings, or in reset mode send the power command
					if (!resetMode) {
						startWritingSettings();
						return;
					}

		    		if (sensorService.startPpgTest(true)) {
		    			// Success is posted 5000 ms later as MSG_RESULT_LATER, whose handler
		    			// always reports RESULT_SUCCESS whatever obj holds.
		    			timeout = 5000; // report success after a delay
		    			timeoutResult = RESULT_SUCCESS;
		    			nextMsg = new Message();
		    			nextMsg.what = MSG_RESULT_LATER;
		    			nextMsg.obj = new Long(timeoutResult);
		    		} else {
		    			timeout = 0;
		    			timeoutResult = STEP_FAILED;
						nextMsg = new Message();
		    			nextMsg.what = MSG_SHOW_RESULT;
		    			nextMsg.obj = new Long(timeoutResult);
		    		}
				} else {
					return;
				}
			} else if (msg.what == MSG_RESULT_LATER) {
				long result = RESULT_SUCCESS;
				if (resumed) {
					handleResult(result);
				} else {
					pendingResult = result;
				}
				return;
			} else if (msg.what == MSG_SHOW_RESULT){
				long result = (Long) msg.obj;
				if (resumed) {
					handleResult(result);
				} else {
					pendingResult = result;
				}
				return;
			} else {
				return;
			}
			
			// Reached only by the branches that built nextMsg; every other path returns above, so
			// nextMsg is non-null here.
			sendDelayedMessage(nextMsg.what, timeoutResult, timeout);
		}
	};
	
	private ServiceEventAdapter connectionListener = new ServiceEventAdapter() {
		@Override
		public void onSignalChanged(com.pelvador.bluetooth.le.gatt.BleGattConnection gatt, int status) {
			// Status 0 reports success, any other status STEP_FAILED; the timeout is cancelled
			// first so a tick cannot post a second result.
			cancelTimer();
			sendDelayedMessage(status == 0 ? MSG_RESULT_LATER : MSG_SHOW_RESULT,
					status == 0 ? RESULT_SUCCESS : STEP_FAILED, 0);
			writingSettings = false;
		};
		
		@Override
		public void onRssiRead(com.pelvador.bluetooth.le.gatt.BleGattConnection gatt, int status) {};
	};
	
	private BleEventAdapter deviceListener = new BleEventAdapter() {
		@Override
	    public void onConnectionStateChanged(BleGattConnection connection, BleDevice device, int status, int newState) {
			// A disconnect only counts while a write is running; it is reported as STEP_CONNECT
			// and the flag is cleared so it is reported once.
			if (writingSettings && (newState == BluetoothProfile.STATE_DISCONNECTED || newState == BluetoothProfile.STATE_DISCONNECTING)) {
				sendDelayedMessage(MSG_SHOW_RESULT, STEP_CONNECT, 0);
				writingSettings = false;
			}
	    }
		
		@Override
		public void onCharacteristicValue(com.pelvador.bluetooth.le.gatt.BleGattConnection connection, UUID characteristic, Object value) {
			if (sensorService == null) {
				return;
			}
			
			// In reset mode any characteristic value sends the power command; otherwise the first
			// value starts the settings write, guarded by writingSettings so it does not start
			// twice.
			if (resetMode) {
	    		long timeout = 0;
	    		int timeoutResult = 0;
				Message nextMsg = null;

	    		if (sensorService.startPpgTest(true)) {
	    			timeout = 5000; // report success after a delay
	    			timeoutResult = RESULT_SUCCESS;
	    			nextMsg = new Message();
	    			nextMsg.what = MSG_RESULT_LATER;
	    			nextMsg.obj = new Long(timeoutResult);
	    		} else {
	    			timeout = 0;
	    			timeoutResult = STEP_FAILED;
	    			nextMsg = new Message();
	    			nextMsg.what = MSG_SHOW_RESULT;
	    			nextMsg.obj = new Long(timeoutResult);
	    		}

				sendDelayedMessage(nextMsg.what, timeoutResult, timeout);
			} else if (!writingSettings) {
				startWritingSettings();
			}
		}
	};
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Binding only posts a message; the handler does the work on the main thread.
			sensorService = ((SensorService.LocalBinder) service).getService();
			sendDelayedMessage(MSG_SERVICE_BOUND, 0, 0);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			sensorService = null;
		}
	};

	private void bindSensorService() {
		Intent intent = new Intent(getActivity(), SensorService.class);
		// Flags 0 bind only to a service that is already running, so the dialog waits until
		// SensorService is started elsewhere.
		getActivity().bindService(intent, serviceConnection, 0);
	}
	
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	public static BleConnectDialog newInstance(String msg) {
		BleConnectDialog frag = new BleConnectDialog();
		Bundle args = new Bundle();
		args.putString("message", msg);
		args.putBoolean("reset", false);
		frag.setArguments(args);
		frag.setCancelable(false);
		return frag;
	}
	
	public static BleConnectDialog newResetInstance(String msg) {
		BleConnectDialog frag = new BleConnectDialog();
		Bundle args = new Bundle();
		args.putString("message", msg);
		args.putBoolean("reset", true);
		frag.setArguments(args);
		frag.setCancelable(false);
		return frag;
	}
	
	private void sendDelayedMessage(int what, int result, long delay) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = new Long(result);
		handler.sendMessageDelayed(msg, delay);
	}

	/**
	 * A successful normal-mode write shows a toast first; reset mode and failures report the code
	 * without a toast.
	 */
	private void handleResult(long result) {
		if (!resetMode && result == RESULT_SUCCESS) {
			boolean trackerEnabled = ActivityTracker.debugMode;
			// When ActivityTracker is enabled this fixed tag is shown instead of the localized
			// success text.
			String trackerTitle = "DoalogConfig-resultToCaller";
			
			Fragment parent = getParentFragment();
			Context context;
			if (parent instanceof DialogHost) {
				context = parent.getContext();
			} else {
				context = getActivity().getApplicationContext();
			}
			trackerTitle = trackerEnabled ? trackerTitle : getString(R.string.str_setting_ok);
			
			ActivityTracker.logDeviceOnOff(context,
					trackerTitle, getString(R.string.ok), false);
		}
		
		Fragment parent = getParentFragment();
		if (parent instanceof DialogHost) {
			((DialogHost) parent).onResultCode((int) result);
		} else {
			((MainActivity) getActivity()).onResultCode((int) result);
		}
		writingSettings = false;
		// dialog is set in onCreateDialog, so this must not run before the dialog is created.
		dialog.dismiss();
	}
	
	private void startTimer() {
		timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = MSG_TICK;
				handler.sendMessage(msg);
			}
		};
		// The first tick fires at once, so the 30-second budget uses up one second on start.
		timer.schedule(task, 0, 1000);	
	}
	
	private void startWritingSettings() {
		Fragment parent = getParentFragment();
		boolean isDialogHost = parent instanceof DialogHost;
		DeviceSettings settings = isDialogHost ?
				((DialogHost) parent).getProfile() :
					((MainActivity) getActivity()).getProfile();
				
		// writingSettings is set even when the start fails, so a later bind message returns early
		// instead of trying again.
		boolean started = sensorService.updateDeviceSettings(settings);
		if (!started) {
			sendDelayedMessage(MSG_SHOW_RESULT, STEP_FAILED, 0);
		} else {
			boolean trackerEnabled = ActivityTracker.debugMode;
			String trackerTitle  ="DialogConfig-startWriteSetting";
			Context context;
			if (isDialogHost) {
				context = parent.getContext();
			} else {
				context = getActivity().getApplicationContext();
			}
			trackerTitle = trackerEnabled ? trackerTitle : getString(R.string.str_setting_ok);
			ActivityTracker.logDeviceOnOff(context,
					trackerTitle, getString(R.string.ok), false);
		}
		writingSettings = true;
	}
	
	private void unbindSensorService() {
		getActivity().unbindService(serviceConnection);
		sensorService = null;
	}
	
	public void setMessageText(String titleText) {
		// Null or empty text leaves the message view at its layout visibility.
		if (titleText != null && titleText.length() > 0) {
			contentView.findViewById(R.id.bleMsgText).setVisibility(View.VISIBLE);
			TextView titleTextView = (TextView) contentView
					.findViewById(R.id.bleMsgText);
			titleTextView.setText(titleText);
			titleTextView.invalidate();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any cancel or failure outside reset mode only toasts and dismisses, without sending a
		// result code to the host.
		if (requestCode == 201 && resultCode == Activity.RESULT_OK) {
			if (sensorService != null) {
				sensorService.startScan(1000);
				startTimer();
			}
		} else {
			if (resetMode) {
				cancelTimer();
				sendDelayedMessage(MSG_SHOW_RESULT, STEP_FAILED, 0);
			} else {
				Toast.makeText(getActivity(), getActivity().getString(R.string.smartcard_enable_failed), Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		Bundle args = getArguments();
		String msg = "";
		// The full timeout is set first and replaced by the saved remainder when state is
		// restored.
		remainingSeconds = TIMEOUT_SECONDS;
		if (args != null) {
			msg = args.getString("message");
			resetMode = args.getBoolean("reset");
		}
		if (savedInstanceState != null) {
			writingSettings = savedInstanceState.getBoolean("mWritingSettings");
			remainingSeconds = savedInstanceState.getInt("mTimeoutSeconds");
			// A result that was pending when the state was saved is restored, so onResume still
			// delivers it.
			pendingResult = savedInstanceState.getLong("mResultLater");
		}
		contentView = getActivity().getLayoutInflater().inflate(R.layout.ble_connect_progress_dialog, null);
		dialog = new Dialog(activity, R.style.Theme_Customdialog);
		dialog.setTitle(null);
		dialog.setContentView(contentView);

		ImageView ia = (ImageView) contentView.findViewById(R.id.smallLoadingView);
		AnimationDrawable aniDrawable = (AnimationDrawable) ia.getBackground();
		aniDrawable.start();

		bindSensorService();
		setMessageText(msg);
		
		return dialog;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTimer();
		// Listeners are removed before unbinding because unbinding clears sensorService.
		if (sensorService != null) {
			sensorService.removeSnrListener(connectionListener);
			sensorService.removeBleListener(deviceListener);
			unbindSensorService();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		// pendingResult is not reset to -1 here; handleResult dismisses the dialog, so it is
		// delivered only once.
		if (pendingResult != -1) {
			handleResult(pendingResult);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("mWritingSettings", writingSettings);
		outState.putInt("mTimeoutSeconds", remainingSeconds);
		outState.putLong("mResultLater", pendingResult);
	}
	
	public interface DialogHost {
		DeviceSettings getProfile();
		void onResultCode(int code);
	}
}
