/*
 * Plays a frame animation on the reset screen and sets navigation back to the power or status
 * check and forward to scanning. onShow starts the animation and onHide stops it and drops it.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;

public class WizardStep_Reset extends WizardStep {
	private static final String TAG = WizardStep_Reset.class.getSimpleName();

	private TextView hintText;
	private ImageView iconView;
	private AnimationDrawable animation;

	@Keep
	public WizardStep_Reset() {
	}

	@Override
	public void onShow() {
		final SetupWizardActivity activity = (SetupWizardActivity)getActivity();

		// The hint is hidden on every showing.
		hintText.setVisibility(View.GONE);

		// The frames come from an array resource; the animation is started and then set as the
		// icon.
		animation = activity.loadAnimation(R.array.reset, null, 0, 2);
		animation.start();
		iconView.setImageDrawable(animation);

		// The previous step is WizardStep_CheckPower when activity.deviceReady is true, otherwise
		// WizardStep_CheckStatus.
		setPrevNextSteps((activity.deviceReady ? WizardStep_CheckPower.class : WizardStep_CheckStatus.class), WizardStep_Scan.class);
	}

	@Override
	public void onHide(int status) {
		// Because the field is nulled after stopping, a later onHide skips the stop call.
		if (animation != null) {
			animation.stop();
			animation = null;
		}
		iconView.setImageDrawable(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_wizard_reset, container, false);
		iconView = view.findViewById(R.id.icon);
		hintText = view.findViewById(R.id.text2);
		return view;
	}
}
