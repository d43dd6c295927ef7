/*
 * Shows a success screen for a connected device. onCreateView looks up the title, message and icon
 * views once, and onStepEnter fills them each time the step becomes current. The message is built
 * from the two persisted fields, serial number and software version, so they must hold their
 * values before the step is entered.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.setupwizard.wizardcore.PersistProperty;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;

/**
 * Wizard step that shows the device information.
 */
public class WizardStep_Connected extends WizardStep {

	////////////////////////////////////////////////////////////////////////////
	// Persistent properties
	////////////////////////////////////////////////////////////////////////////

	/** Serial number */
	@PersistProperty
	private String mDeviceSerialNo;

	/** Software version */
	@PersistProperty
	private String mDeviceSwVersion;

	////////////////////////////////////////////////////////////////////////////
	// UI components
	////////////////////////////////////////////////////////////////////////////
	private TextView titleView;
	private TextView messageView;
	private ImageView iconView;


	/**
	 * Public constructor. Do nothing.
	 */
	@Keep
	public WizardStep_Connected() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.wizard_step_connected, container, false);

		// Retrieve UI components
		titleView = view.findViewById(R.id.setupwizard_title);
		messageView = view.findViewById(R.id.setupwizard_message);
		iconView = view.findViewById(R.id.setupwizard_icon);

		return view;
	}

	@Override
	public void onStepEnter() {

		SetupWizardActivity activity = (SetupWizardActivity) getActivity();
		titleView.setText(activity.getFilteredString(R.string.ui_device_connected));

		// The message is rebuilt on every entry, so it shows whatever the persisted serial number
		// and version hold at that moment.
		String s = getString(R.string.ui_device_connected_desc, mDeviceSerialNo, mDeviceSwVersion);
		messageView.setText(s);

		// Load the icon
		Drawable icon = activity.getDrawable(R.drawable.icon_success_scale, null, 2);
		iconView.setImageDrawable(icon);
	}

	/**
	 * Only the icon is released here. The texts stay in place until the next onStepEnter
	 * overwrites them, so no drawable is held while another step is on screen.
	 */
	@Override
	public void onStepLeave(int event) {
		// Free the icon
		iconView.setImageDrawable(null);
	}

}
