/*
 * Dead-end step that offers only a cancel button, which ends the wizard with RESULT_CANCELED. It
 * sets no previous or next step and does not override onHide, so the status view it shows is not
 * reset here.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;

public class WizardStep_NoBLE extends WizardStep {

	@Keep
	public WizardStep_NoBLE() {
	}

	@Override
	public void onShow() {
		final SetupWizardFragment stepFragment = (SetupWizardFragment)getWizardFragment();
		stepFragment.showStatusView(1);
		stepFragment.setButton(1, 0, android.R.string.cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				SetupWizardActivity activity = (SetupWizardActivity)getActivity();
				activity.cancelWizard(Activity.RESULT_CANCELED);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No view lookups are needed because onShow touches only the wizard fragment.
		View view = inflater.inflate(R.layout.activity_wizard_no_ble, container, false);
		return view;
	}
}
