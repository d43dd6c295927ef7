/*
 * Asks the user to grant notification access for a UhOhEvent taken from the launch intent or saved
 * state. Confirm opens the app details screen when the event's srcHint is 0, and the notification
 * listener settings otherwise. It then reports the event with 60000 and closes. A receiver
 * registered in onCreate and unregistered in onDestroy closes the screen when the
 * ACTION_NOTIFICATION broadcast arrives.
 */
package com.pelvador.ilife.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilib.service.NotificationListener;
import com.pelvador.ilib.service.UhOhEvent;
import com.pelvador.ilife.R;

/**
 * Dialog for Notification Permission Problem
 */
public class DialogNotifyProblem extends FragmentActivity {
	private static final String TAG = DialogNotifyProblem.class.getSimpleName();

	private UhOhEvent event;
	private Button confirmButton;
	private boolean listenerEnabled = false;
	private boolean resumed;

	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The filter admits only this action; the check repeats it before closing.
			if ("com.pelvador.ilife.listener.ACTION_NOTIFICATION".equals(action)) {
				closeDialog();
			}
		}
	};

	private void closeDialog() {
		finish();
	}

	private void loadEvent(Intent intent) {
		Bundle extras = intent.getExtras();

		if (extras != null)
			event = extras.getParcelable("event");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load event from intent
		{
			Bundle extras = getIntent().getExtras();

			if (extras != null)
				event = extras.getParcelable("event");
		}

		// Load event from saved state
		if (savedInstanceState != null) {
			event = savedInstanceState.getParcelable("event");
		}

		setContentView(R.layout.activity_dialog_notify_problem);

		((TextView) findViewById(R.id.problem_title)).setText(getString(R.string.notify_problem_title));

		TextView message = (TextView) findViewById(R.id.problem_message);
		message.setText(String.format(getString(R.string.notify_problem_allow_access), DeviceUtils.getCurrentDeviceName(this)));

		// Only an event with srcHint 0 selects the app details path; a null event or any other
		// hint leads to listener settings.
		if ((event != null) && (event.srcHint == 0))
			listenerEnabled = true;

		confirmButton = (Button) findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listenerEnabled) {
					NotificationListener.openAppDetails(DialogNotifyProblem.this);
				} else {
					NotificationListener.openListenerSettings(DialogNotifyProblem.this, 0);
				}
				// After opening settings, the event is reported with 60000 and the screen closes
				// without waiting for the user.
				event.sendLocal(DialogNotifyProblem.this, 60000);
				closeDialog();
			}
		});

		((ViewGroup) findViewById(R.id.loading_overlay)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});

		setFinishOnTouchOutside(false);

		// Register receiver
		registerReceiver(notificationReceiver, new IntentFilter("com.pelvador.ilife.listener.ACTION_NOTIFICATION"));
	}

	@Override
	protected void onDestroy() {
		// Unregistering pairs with the registration in onCreate.
		unregisterReceiver(notificationReceiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		// Only the event is replaced; listenerEnabled and the message text keep their values from
		// onCreate.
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
