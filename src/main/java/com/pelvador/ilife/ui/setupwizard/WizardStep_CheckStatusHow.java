/*
 * Shows how to check the device status. The text comes from a string resource with the device name
 * adapted to the current model, and it is rendered as HTML.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;

/**
 * shows instructions how to check the device status
 */
public class WizardStep_CheckStatusHow extends WizardStep {
    private TextView bodyText;

    @Keep
    public WizardStep_CheckStatusHow() {
    }

    @Override
    public void onEnter() {
        String desc = ((SetupWizardActivity) getActivity()).getFilteredString(R.string.setup_power_status_desc);
        // Html.fromHtml turns the markup in the resource into styled text.
        bodyText.setText(Html.fromHtml(desc));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_step_setup_status_how, container, false);
        bodyText = (TextView) view.findViewById(R.id.setup_step_desc);
        return view;
    }
}
