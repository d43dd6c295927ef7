/*
 * Shows the authorisation failure texts, with the device name adapted to the current model. It
 * puts the bar into its progress state and sets the left primary button. Pressing the button opens
 * the help URL and then ends the wizard as cancelled, which restores the previous device. Leaving
 * the step sets the bar back to its normal state.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;

/**
 * shows the authorisation failure message and a button that opens the help page and cancels the wizard
 */
public class WizardStep_AuthFailed extends WizardStep {
    private TextView messageText;
    private TextView detailText;

    @Keep
    public WizardStep_AuthFailed() {
    }

    @Override
    public void onEnter() {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        SetupWizardFragment fragment = (SetupWizardFragment) getWizardFragment();

        messageText.setText(activity.getFilteredString(R.string.setup_auth_failed_message1));
        detailText.setText(activity.getFilteredString(R.string.setup_auth_failed_message2));
        // Status 1 shows the bar's progress bar in place of the status area.
        fragment.showStatusView(1);
        fragment.setButton(1, 0, R.string.setup_auth_failed_button1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help page is opened before the wizard is cancelled, so the viewer starts
                // while this activity finishes.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_auth_help_url)));
                startActivity(i);
                ((SetupWizardActivity) getActivity()).cancelWizard(Activity.RESULT_CANCELED);
            }
        });
    }

    @Override
    public void onLeave(int direction) {
        SetupWizardFragment fragment = (SetupWizardFragment) getWizardFragment();
        // Status 0 gives the next step the normal status area.
        fragment.showStatusView(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_step_authfailed, container, false);
        messageText = (TextView) view.findViewById(R.id.setup_step_title);
        detailText = (TextView) view.findViewById(R.id.setup_step_desc);
        return view;
    }
}
