/*
 * Shows a dialog-styled screen for an app problem described by a UhOhEvent parcel. The event comes
 * from the launch intent or, after recreation, from saved state. For a lacking-permission issue it
 * requests the event's permissions with request code 111. onRequestPermissionsResult broadcasts
 * the granted ones locally and closes the screen once every requested one is granted. Confirm
 * reports the event through sendLocal with 0 and closes, while tapping the overlay only closes.
 * onNewIntent replaces the held event but does not rebuild the message.
 */
package com.pelvador.ilife.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvador.ilib.service.UhOhEvent;
import com.pelvador.ilife.R;

import java.util.ArrayList;

/**
 * Dialog for App Problem
 */
public class DialogAppProblem extends FragmentActivity {
	private static final String TAG = DialogAppProblem.class.getSimpleName();

	private UhOhEvent event;
	private Button confirmButton;
	private boolean resumed;

	private void closeDialog() {
		finish();
	}

	/**
	 * Leaves the current event unchanged when the intent has no extras.
	 */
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
			// Saved state is read after the intent, so on recreation the saved event replaces the
			// one from the intent.
			event = savedInstanceState.getParcelable("event");
		}

		setContentView(R.layout.activity_dialog_app_problem);

		{
			((TextView) findViewById(R.id.problem_title)).setText(getString(R.string.app_problem_title));

			TextView message = (TextView) findViewById(R.id.problem_message);

			// Default message with the device name; it stays unless a branch below replaces it.
			String msg = String.format(getString(R.string.app_problem_stopped), DeviceUtils.getCurrentDeviceName(this));
			message.setText(msg);

			if (event != null) {
				UhOhEvent.Issue issue = event.issue;
				UhOhEvent.Remedy remedy = event.remedy;

				// A killed-by-system issue with the SET_DISABLED remedy keeps the default message.
				if (issue == UhOhEvent.Issue.APP_KILLED_BY_SYSTEM && remedy == UhOhEvent.Remedy.SET_DISABLED) {
					message.setText(msg);
				} else if (issue == UhOhEvent.Issue.APP_PERMISSION_LACKS) {
					String[] permStr = event.getLackPermissions();

					// On API 23 (M) and later, any lacking set is requested at runtime. Below
					// that, a request is made only when the single lacking permission is
					// READ_CONTACTS; any other set finishes the screen at once.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						ActivityCompat.requestPermissions(this, permStr, 111);

						msg = getString(R.string.permission_please_allow, getString(R.string.permission_run_in_background));
						message.setText(msg);
					} else {
						final boolean hasContacts = (permStr.length == 1 && permStr[0].equals(Manifest.permission.READ_CONTACTS));

						if (hasContacts) {
							ActivityCompat.requestPermissions(this, permStr, 111);

							msg = String.format(getString(R.string.app_problem_battery_optimisation), DeviceUtils.getCurrentDeviceName(this));
							message.setText(msg);
						} else
							closeDialog();
					}
				}
			}
		}

		confirmButton = (Button) findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes 0 as sendLocal's int argument, then closes.
				event.sendLocal(DialogAppProblem.this, 0);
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
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 111) {
			ArrayList<String> list = new ArrayList<String>();

			// Permissions at indices whose result is PERMISSION_GRANTED are collected. Example:
			// two requested and one granted gives a broadcast with one entry, and the screen stays
			// open. If both are granted, it broadcasts and closes. If grantResults is empty, count
			// 0 equals length 0, so nothing is broadcast but the screen closes.
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					list.add(permissions[i]);
				}
			}
			int count = list.size();

			if (count != 0) {
				Intent intent = new Intent("ACTION_GRANTED_PERMISSIONS");
				intent.putStringArrayListExtra("EXTRA_PERMISSIONS", list);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}

			if (count == grantResults.length) {
				closeDialog();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same "event" key that onCreate reads back on recreation.
		outState.putParcelable("event", event);
	}
}
