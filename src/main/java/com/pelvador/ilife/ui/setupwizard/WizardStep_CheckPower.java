/*
 * Shows a looping power animation and picks the next step from the activity's deviceReady flag. A
 * ready device gets animation group 0, a red bold hint, and Scan as the next step. Otherwise the
 * step shows group 1 with a status text and goes on to CheckStatus. Leaving the step stops and
 * drops the animation, and destroying the view clears the image.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.graphics.Color;
import android.graphics.Typeface;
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

/**
 * shows the power animation and chooses the next step depending on whether the device is ready
 */
public class WizardStep_CheckPower extends WizardStep {
    private static final String tag = WizardStep_CheckPower.class.getSimpleName();
    private TextView statusText;
    private TextView hintText;
    private ImageView imageView;
    private AnimationDrawable powerOnAnimation;
    private AnimationDrawable powerOffAnimation;

    @Keep
    public WizardStep_CheckPower() {
    }

    @Override
    public void onEnter() {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        final SetupWizardFragment fragment = (SetupWizardFragment) getWizardFragment();

        fragment.setHiddenVisibilities(View.INVISIBLE, View.INVISIBLE);
        fragment.setBottomBarVisibility(View.VISIBLE);

        // The default is to go through the status check; only a ready device skips it.
        boolean selfInspection = true;
        if (activity.deviceReady) {
            // Group 0 of the wizard animation at drawable size 2, loaded through the activity's
            // device-specific resource lookup.
            powerOnAnimation = activity.loadAnimation(R.array.wizard_animation, null, 0, 2);
            powerOnAnimation.start();

            statusText.setVisibility(View.GONE);
            statusText.setText("");
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(activity.getFilteredString(R.string.setup_power_desc3));
            hintText.setTextColor(Color.RED);
            hintText.setTypeface(null, Typeface.BOLD);
            imageView.setImageDrawable(powerOnAnimation);

            selfInspection = false;
        } else {
            // Group 1 of the same array.
            powerOffAnimation = activity.loadAnimation(R.array.wizard_animation, null, 1, 2);
            powerOffAnimation.start();

            statusText.setVisibility(View.VISIBLE);
            statusText.setText(activity.getFilteredString(R.string.setup_power_desc1));
            hintText.setVisibility(View.GONE);
            hintText.setText("");
            imageView.setImageDrawable(powerOffAnimation);
        }

        // Back always leads to Welcome. The next step is chosen here on every entry, so a change
        // in deviceReady takes effect the next time the step is shown.
        setBranch(WizardStep_Welcome.class,
                selfInspection ? WizardStep_CheckStatus.class : WizardStep_Scan.class);
    }

    @Override
    public void onLeave(int direction) {
        if (powerOnAnimation != null) {
            powerOnAnimation.stop();
            powerOnAnimation = null;
        }
        if (powerOffAnimation != null) {
            powerOffAnimation.stop();
            powerOffAnimation = null;
        }
        // The image is cleared as well, so the stopped animation is no longer attached to the
        // view.
        imageView.setImageDrawable(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_step_setup_power, container, false);
        statusText = (TextView) view.findViewById(R.id.setup_step_desc);
        hintText = (TextView) view.findViewById(R.id.setup_step_hint);
        imageView = (ImageView) view.findViewById(R.id.wizard_graphic);
        return view;
    }

    /**
     * Only the references are dropped here, since onLeave already stopped any running animation.
     */
    @Override
    public void onDestroyView() {
        imageView.setImageDrawable(null);
        if (powerOnAnimation != null) {
            powerOnAnimation = null;
        }
        if (powerOffAnimation != null) {
            powerOffAnimation = null;
        }
        super.onDestroyView();
    }
}
