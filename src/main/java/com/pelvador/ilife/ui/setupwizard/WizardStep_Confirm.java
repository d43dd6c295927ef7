package com.pelvador.ilife.ui.setupwizard;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.callback.BleEventAdapter;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.profile.sensor.Q60Measure;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.setupwizard.wizardcore.PersistProperty;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;

import java.util.UUID;

/**
 * Wizard step that counts down and then waits for the user to take a
 * measurement.
 */
public class WizardStep_Confirm extends WizardStep {

	private static final String logTag = WizardStep_Confirm.class.getSimpleName();

	////////////////////////////////////////////////////////////////////////////
	// Persistent properties
	////////////////////////////////////////////////////////////////////////////

	/** Result code of the BLE connection */
	@PersistProperty
	private int mBleResultCode;

	////////////////////////////////////////////////////////////////////////////
	// UI components
	////////////////////////////////////////////////////////////////////////////
	private TextView titleText;
	private TextView messageText;
	private TextView extraText;
	private ImageView iconView;

	////////////////////////////////////////////////////////////////////////////
	// State variables
	////////////////////////////////////////////////////////////////////////////

	/** Countdown value shown on screen */
	private int countdownSeconds;

	/** Measurement count to wait for */
	private int remainingMeasures;

	/** Whether the countdown has started ticking */
	private boolean countdownDone;

	/** Handler of the activity */
	private Handler handler;


	// The BLE listener
	private final BleEventAdapter bleListener = new BleEventAdapter() {

		@Override
		public void onCharacteristicValue(BleGattConnection conn, UUID uuid, Object value) {
			// The cast assumes every value delivered to this listener is a Q60Measure; any other
			// type throws ClassCastException.
			final Q60Measure m = (Q60Measure) value;
			// Ignore the message if countdown not started yet
			if (countdownDone && m.isComplete()) {
				// The listener stays registered while other steps run, so measurements arriving
				// after this step lost focus are ignored.
				if (getCurrentStep() == WizardStep_Confirm.this) {
					// Pre-decrement: with remainingMeasures at 1, the first complete measurement
					// makes it 0 and moves on to the Connected step.
					if (--remainingMeasures > 0) {
						// Update message text
						showRemainingCount();
					} else {
						// No more measures, go ahead to the next step
						goToStep(WizardStep_Connected.class);
					}
				}
			}
		}

		@Override
		public void onConnectionStateChanged(BleGattConnection conn, BleDevice dev, int state, int id) {
			// Ignore
		}
	};

	private void showRemainingCount() {
		// The remaining count is substituted into the string resource before the device name
		// placeholder is replaced.
		String s = ((SetupWizardActivity)getActivity()).replaceDeviceName(getString(R.string.DialogMeasureTxt_wearandmeasure, remainingMeasures));
		messageText.setText(s);
	}

	private void showCountdown() {
		String s = ((SetupWizardActivity)getActivity()).replaceDeviceName(getString(R.string.DialogMeasureTxt_wearandwaitcountdown, countdownSeconds));
		// The countdown text is HTML-formatted, unlike the remaining-count text, which is set as
		// plain text.
		messageText.setText(Html.fromHtml(s));
	}

	// Count-down task
	private final Runnable countdownTask = new Runnable() {

		@Override
		public void run() {
			// Set on the first tick, about one second after entering, so measurements that arrive
			// before then are dropped.
			countdownDone = true;
			countdownSeconds--;
			// Starting from 30, the screen shows 29 down to 0, and the tick after 0 completes the
			// step, roughly 31 seconds after entering.
			if (countdownSeconds < 0) {
				// Enough, measure exit
			} else {
				// Update the message text
				showCountdown();
			}


			// Either the step completes or the next tick is posted, never both, so only one
			// countdown chain runs at a time.
			if (countdownSeconds < 0) {
				// Complete the current step
				completeStep();
			} else {
				// Post next
				handler.postDelayed(this, 1000L);
			}
		}

	};

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Public constructor.
	 */
	@Keep
	public WizardStep_Confirm() {
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		SetupWizardActivity activity = (SetupWizardActivity) getActivity();
		// The activity's handler is shared, so onStepLeave removes only this step's countdown
		// task.
		handler = activity.handler;

		View view = inflater.inflate(R.layout.wizard_step_confirm, container, false);

		// Retrieve UI components
		titleText = view.findViewById(R.id.setupwizard_title);
		messageText = view.findViewById(R.id.setupwizard_message);
		extraText = view.findViewById(R.id.setupwizard_extra);
		iconView = view.findViewById(R.id.setupwizard_icon);

		// This field is not used
		extraText.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onStepEnter() {

		// start listening sensor event
		SetupWizardActivity activity = (SetupWizardActivity) getActivity();

		// Register the sensor listener
		activity.setProfileCallback(bleListener);

		titleText.setText(activity.getFilteredString(R.string.DialogTitle_AddMeasure));

		// Load the icon
		Drawable icon = activity.getDrawable(R.drawable.icon_measure_scale, null, 2);
		iconView.setImageDrawable(icon);

		// Start count-down
		countdownDone = false;
		// These three values are reset on every entry, so re-entering the step restarts the full
		// countdown.
		countdownSeconds = 30;
		remainingMeasures = 1;

		// Clear the extra text
		extraText.setText("");

		showCountdown();
		// The first tick is delayed one second because the initial value has already been shown
		// just above.
		handler.postDelayed(countdownTask, 1000L);
	}

	@Override
	public void onStepLeave(int event) {

		SetupWizardActivity activity = (SetupWizardActivity) getActivity();

		// Event 0 records result code 3; other leave events keep the previously stored value.
		if(event == 0){

			// Store the result code for this event
			mBleResultCode = 3;
		}

		// Cleared before unregistering so that a late BLE callback still in flight is ignored.
		countdownDone = false;

		// stop listening sensor event
		activity.setProfileCallback(null);

		// Stop coutdown
		handler.removeCallbacks(countdownTask);

		// Free the icon
		iconView.setImageDrawable(null);
	}

}
