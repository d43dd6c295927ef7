package com.pelvador.ilife.ui.setupwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;

/**
 * First page of the setup wizard: greets the user and names the device to pair; next goes on to
 * the power check.
 */
public class WizardStep_Welcome extends WizardStep {
    private TextView messageText;

    @Keep
    public WizardStep_Welcome() {
    }

    @Override
    public void onEnter() {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        SetupWizardFragment fragment = (SetupWizardFragment) getWizardFragment();
        fragment.setHiddenVisibilities(View.INVISIBLE, View.VISIBLE);
        activity.setCancelEnabled(true);
        messageText.setText(activity.getFilteredString(R.string.setup_welcome_desc));
        setPrevNextSteps(null, WizardStep_CheckPower.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_step_welcome, container, false);
        messageText = (TextView) view.findViewById(R.id.setupwizard_message);
        return view;
    }
}
