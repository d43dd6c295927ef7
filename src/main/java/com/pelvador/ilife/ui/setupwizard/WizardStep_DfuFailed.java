/*
 * Shows why a firmware update failed and offers either a retry or a cancel. Each showing
 * increments the persisted failure count and maps mDfuResultStatus, or failing that mDfuState, to
 * a message. The single button cancels the wizard when the failure cannot be retried or the count
 * has reached five; otherwise it returns to WizardStep_Dfu.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.setupwizard.wizardcore.PersistProperty;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;

public class WizardStep_DfuFailed extends WizardStep {
	@PersistProperty private int mDfuFailCount;
	@PersistProperty private int mDfuResultStatus;
	@PersistProperty private int mDfuState;

	private TextView statusText;
	private ImageView iconView;

	@Keep
	public WizardStep_DfuFailed() {
	}

	@Override
	public void onShow() {
		final SetupWizardActivity activity = (SetupWizardActivity)getActivity();
		final boolean bCancel;
		Drawable drawable;
		int resId;

		activity.setCancelEnabled(false);
		// Incremented on every showing, so repeated failures accumulate toward the limit of five.
		mDfuFailCount += 1;

		drawable = activity.getDrawable(R.drawable.dfu_fail, null, 2);
		iconView.setImageDrawable(drawable);

		// resId first serves as a flag that the failure cannot be retried, then is overwritten
		// with the button label.
		resId = 0;
		switch (mDfuResultStatus) {
		case 0xc8:
			statusText.setText(R.string.dfu_illegal_firmware);
			break;
		case 0x12f:
			statusText.setText(R.string.dfu_init_packet_rejected);
			// a rejected init packet cannot be retried
			resId = 1;
			break;
		case 0x134:
			statusText.setText(R.string.desc_dfu_upgrade_failed_by_integer_overflow);
			break;
		default:
			// For any other result status the message comes from mDfuState, and unknown states
			// leave the text empty.
			switch (mDfuState) {
			case 2:
				statusText.setText(R.string.dfu_enable_fail);
				break;
			case 1:
				statusText.setText(R.string.failed_to_transfer);
				break;
			default:
				statusText.setText("");
				break;
			}
			resId = 0;
			break;
		}

		// Example: a third failure with state 1 gives a count of 3 and a flag of 0, so the button
		// reads retry and returns to WizardStep_Dfu; a fifth failure, or result status 0x12f at
		// any count, turns it into cancel.
		bCancel = (resId != 0 || mDfuFailCount >= 5);
		if (bCancel) {
			resId = android.R.string.cancel;
		} else {
			resId = R.string.retry;
		}

		final SetupWizardFragment stepFragment = (SetupWizardFragment)getWizardFragment();
		stepFragment.showStatusView(1);
		stepFragment.setButton(1, 0, resId, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bCancel) {
					cancelWizard();
				} else {
					goToStep(WizardStep_Dfu.class);
				}
			}
		});
	}

	@Override
	public void onHide(int status) {
		((SetupWizardFragment)getWizardFragment()).showStatusView(0);
		iconView.setImageDrawable(null);
	}

	/**
	 * Ends the wizard with result 0 and releases the icon drawable.
	 */
	private void cancelWizard() {
		((SetupWizardActivity)getActivity()).cancelWizard(0);
		iconView.setImageDrawable(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_wizard_dfu_fail, container, false);
		statusText = view.findViewById(R.id.text1);
		iconView = view.findViewById(R.id.icon);
		return view;
	}
}
