/*
 * Shows a Bluetooth connection-problem screen for a UhOhEvent and drives recovery. On creation it
 * binds SensorService without creating it, to start the foreground notification and listen for BLE
 * events. It also binds TTSService, creating it, so it can vibrate and speak an alert when the
 * connection-lost setting is on. Any characteristic value from the sensor closes the screen.
 * Confirm disables the Bluetooth adapter and shows a wait dialog whose timer closes the screen
 * after 5 seconds. Snooze defers the event until 7:00 tomorrow, and dismiss reports it with 0. A
 * RESTART_APP remedy skips the UI, starts SensorService with the auto-start action and finishes.
 */
package com.pelvador.ilife.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.BleScanner;
import com.pelvador.bluetooth.le.BleSupport;
import com.pelvador.bluetooth.le.callback.BleEventAdapter;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilib.service.UhOhEvent;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.widget.WaitDialog;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Dialog for Bluetooth Problem
 */
public class DialogBTProblem extends FragmentActivity {
	private static final String TAG = DialogBTProblem.class.getSimpleName();

	private UhOhEvent event;

	// Buttons
	private Button confirmButton;
	private Button snoozeButton;
	private Button dismissButton;
	private boolean resumed;

	private TTSService ttsService;
	private SensorService sensorService;
	private boolean sensorBound;
	private BleScanner bleScanner;
	private Timer timer;
	private WaitDialog waitDialog;

	private ServiceConnection ttsConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to TTSService, cast the IBinder and get TTSService instance
			TTSService.LocalBinder binder = (TTSService.LocalBinder) service;
			ttsService = binder.getService();

			// The alert runs each time TTSService connects: a 500 ms vibration, then speech if the
			// service instance is present.
			if (((iLifeApp) getApplication()).getSettings().isConnectionLostAlert()) {
				DeviceUtils.vibrate2(getApplicationContext(), 500L);

				if (ttsService != null)
					ttsService.speakResource(R.string.bt_problem_connection_lost_speech, 1.0F);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			ttsService = null;
		}
	};

	private BleEventAdapter bleListener = new BleEventAdapter() {
		@Override
		public void onConnectionStateChanged(BleGattConnection connection, BleDevice device, int state, int status) {
		}

		@Override
		public void onStatus(BleGattConnection connection, int status) {
		}

		// Any characteristic value, whatever its UUID, finishes this screen.
		@Override
		public void onCharacteristicValue(BleGattConnection connection, UUID uuid, Object value) {
			closeDialog();
		}
	};

	private ServiceConnection sensorConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to SensorService, cast the IBinder and get SensorService instance
			SensorService.LocalBinder binder = (SensorService.LocalBinder) service;
			sensorService = binder.getService();

			if (sensorService != null) {
				// Starts the foreground notification that targets MainActivity, with the watch
				// service title and the text_done message.
				int smallIconId = DeviceUtils.getSmallIconRes();
				sensorService.startForegroundNotification(MainActivity.class, getString(R.string.watch_service_notification_title),
						getString(R.string.text_done), smallIconId);
			}
			// The BLE listener is registered on connect and removed in onDestroy before unbinding.
			sensorService.addBleListener(bleListener);

			sensorBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			sensorService = null;
			sensorBound = false;
		}
	};

	private void unbindSensor() {
		unbindService(sensorConnection);
	}

	private void bindSensor() {
		Intent intent = new Intent(this, SensorService.class);
		// Flag 0 binds only to a SensorService that already exists; otherwise sensorService stays
		// null.
		bindService(intent, sensorConnection, 0);
	}

	private void bindTtsService() {
		// BIND_AUTO_CREATE creates TTSService if needed, so the spoken alert does not depend on
		// that service already running.
		bindService(new Intent(getApplication(), TTSService.class), ttsConnection, Context.BIND_AUTO_CREATE);
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void closeDialog() {
		finish();
	}

	/**
	 * Maps the device type number to a problem icon; type 12, for example, gets the type5 icon.
	 * Unlisted values keep bt_problem_device.
	 */
	private int getProblemIconResId() {
		int type = DeviceUtils.getDeviceType(this);
		int iconId = R.drawable.bt_problem_device;

		switch (type) {
		case 1:
		case 2:
			iconId = R.drawable.bt_problem_device_type1;
			break;
		case 3:
		case 4:
			iconId = R.drawable.bt_problem_device_type3;
			break;
		case 10:
		case 11:
		case 14:
			iconId = R.drawable.bt_problem_device_type10;
			break;
		case 15:
		case 16:
			iconId = R.drawable.bt_problem_device_type15;
			break;
		case 17:
		case 18:
			iconId = R.drawable.bt_problem_device_type17;
			break;
		case 13:
			iconId = R.drawable.bt_problem_device_type13;
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 12:
			iconId = R.drawable.bt_problem_device_type5;
			break;
		}
		return iconId;
	}

	/**
	 * Sets today's local date to hour:00:00, keeping the current milliseconds, then adds 24 hours.
	 * Example with hour 7: at 22:30 this gives tomorrow at 07:00. At 05:00 it also gives tomorrow
	 * at 07:00, not today.
	 */
	private long getNextHourMillis(int hour) {
		long millis = System.currentTimeMillis();
		Date date = new Date(millis);

		date.setHours(hour);
		date.setMinutes(0);
		date.setSeconds(0);
		millis = date.getTime();
		// 24 * 3600 * 1000 = 86,400,000, which fits in int arithmetic.
		millis += 24 * 3600 * 1000;

		date = new Date(millis);

		return millis;
	}

	private void loadEvent(Intent intent) {
		Bundle extras = intent.getExtras();

		if (extras != null)
			event = extras.getParcelable("event");
	}

	/**
	 * Replaces any wait dialog already shown, then starts the timer that will end this screen.
	 */
	private void showWaitDialog(int seconds) {
		if (waitDialog != null)
			waitDialog.dismiss();

		waitDialog = WaitDialog.newInstance();
		waitDialog.show(getSupportFragmentManager(), "WaitDialog");

		startTimer(seconds);
	}

	/**
	 * Delay and period are both seconds * 1000. The task cancels the timer on its first run, so it
	 * fires once: for 5 seconds, after 5000 ms. It runs on the Timer's own thread, stopping any
	 * BLE scan and then finishing.
	 */
	private void startTimer(long seconds) {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Stop BLE scan
				if (bleScanner != null)
					bleScanner.stopScan();

				cancelTimer();

				// Close dialog
				closeDialog();
			}
		}, (seconds * 1000), (seconds * 1000));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dialog_bt_problem);

		// Load event from intent
		{
			Bundle extras = getIntent().getExtras();

			if (extras != null)
				event = extras.getParcelable("event");
		}

		// Load event from saved state
		if (savedInstanceState != null) {
			// Saved state is read after the intent, so the saved event wins on recreation.
			event = savedInstanceState.getParcelable("event");
		}

		{
			ViewGroup container = (ViewGroup) findViewById(R.id.problem_layout);
			// The problem layout stays hidden when there is no event.
			container.setVisibility(View.GONE);

			if (event != null) {
				TextView message = (TextView) findViewById(R.id.problem_message);
				UhOhEvent.Remedy remedy = event.remedy;

				// RESTART_APP starts SensorService with the auto-start action and notification
				// extras, then finishes. The return skips button setup and both binds, so
				// onDestroy finds both service fields null and unbinds nothing.
				if (remedy == UhOhEvent.Remedy.RESTART_APP) {
					Intent intent = new Intent(this, SensorService.class);
					intent.setAction("com.pelvador.ilib.service.ACTION_AUTO_START")
							.putExtra("FRGND_NOTIFICATION_CLASS", MainActivity.class.getName())
							.putExtra("FRGND_NOTIFICATION_TITLE", getString(R.string.watch_service_notification_title))
							.putExtra("FRGND_NOTIFICATION_MESSAGE", getString(R.string.text_done))
							.putExtra("FRGND_NOTIFICATION_IMAGEID", DeviceUtils.getSmallIconRes());
					startService(intent);

					closeDialog();
					return;
				} else if (remedy == UhOhEvent.Remedy.RESET_QBAND) {
					String name = DeviceUtils.getCurrentDeviceName(this);
					message.setText(String.format(getString(R.string.bt_problem_bring_closer), name, name, name));

					((ViewGroup) findViewById(R.id.snooze)).setVisibility(View.GONE);
					((ViewGroup) findViewById(R.id.snooze_divider)).setVisibility(View.GONE);
				} else {
					// Message
					String name = DeviceUtils.getCurrentDeviceName(this);
					// Any other remedy gets a three-step list: check the charge, toggle Bluetooth,
					// then bring the device closer.
					String msAndroid = String.format(getString(R.string.bt_problem_bring_closer), name, name, name);
					String msAndroid2 = String.format(getString(R.string.bt_problem_check_charged), DeviceUtils.getCurrentDeviceName(this));

					message.setText(getString(R.string.bt_problem_connection_lost)
							+ "\n\n1." + msAndroid2 + "\n\n2." + DeviceUtils.getStringForDevice(this, R.string.bt_problem_toggle_bluetooth) + "\n\n3." + msAndroid);
				}

				container.setVisibility(View.VISIBLE);

				ImageView logo = (ImageView) findViewById(R.id.logo);
				logo.setImageResource(getProblemIconResId());
			}
		}

		confirmButton = (Button) findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ViewGroup) findViewById(R.id.container)).setVisibility(View.INVISIBLE);

				// Disable Bluetooth adapter
				if (bleScanner != null)
					bleScanner.disableAdapter();

				// The content is hidden while the 5-second wait runs, and the event is reported
				// with 8000.
				int seconds = 5;
				showWaitDialog(seconds);

				event.sendLocal(DialogBTProblem.this, 8000);
			}
		});

		snoozeButton = (Button) findViewById(R.id.btn_cancel);
		snoozeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calculate interval to 7:00 tomorrow
				long hourMillis = getNextHourMillis(7);
				long millis = System.currentTimeMillis();
				long interval = (hourMillis - millis);

				event.sendLocal(DialogBTProblem.this, (int) interval);
				closeDialog();
			}
		});

		dismissButton = (Button) findViewById(R.id.dismiss);
		dismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				event.sendLocal(DialogBTProblem.this, 0);
				closeDialog();
			}
		});

		((ViewGroup) findViewById(R.id.loading_overlay)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});

		// Without BLE support bleScanner stays null, so confirm skips disabling the adapter and
		// the timer skips stopScan.
		if (BleSupport.isAvailable())
			bleScanner = new BleScanner(this);

		bindSensor();
		setFinishOnTouchOutside(false);
		bindTtsService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removing the listener before unbinding means the service keeps no reference to this
		// finished screen.
		if (sensorService != null) {
			sensorService.removeBleListener(bleListener);
			unbindSensor();
		}

		if (ttsService != null)
			unbindService(ttsConnection);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		loadEvent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("event", event);
	}
}
