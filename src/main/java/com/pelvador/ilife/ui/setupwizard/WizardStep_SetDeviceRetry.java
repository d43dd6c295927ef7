/*
 * Retry screen shown when device configuration times out or fails. On entry it shows a wake-up
 * prompt and relabels the fallback button "recheck", and on leaving it restores the "Next" label
 * and resets the hidden visibilities. The views are bound in onCreateView, so the view must exist
 * before onEnter or onLeave runs.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;

public class WizardStep_SetDeviceRetry extends WizardStep {
    private TextView titleText;
    private TextView messageText;
    private ImageView iconView;

    @Keep
    public WizardStep_SetDeviceRetry() {}

    @Override
    public void onEnter() {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        SetupWizardFragment parentFragment = (SetupWizardFragment) getWizardFragment();

        // getFilteredString is used for both texts, in the same way as the other wizard steps.
        titleText.setText(activity.getFilteredString(R.string.setup_wakeup));
        messageText.setText(activity.getFilteredString(R.string.please_put_trigger_device));
        parentFragment.setHiddenVisibilities(8, 0);
        parentFragment.setFallbackLabelRes(R.string.recheck);
    }

    @Override
    public void onLeave(int fromDirection) {
        SetupWizardFragment parentFragment = (SetupWizardFragment) getWizardFragment();

        // Resets the values changed in onEnter, so the next step starts with both arguments at 4
        // and the label back to Next.
        parentFragment.setHiddenVisibilities(4, 4);
        parentFragment.setFallbackLabelRes(R.string.Next);
        iconView.setImageDrawable(null);
    }

    @Override
    public View onCreateView(LayoutInflater adapter, ViewGroup container, Bundle savedInstanceState) {
        View v = adapter.inflate(R.layout.wizardstep_setname_retry, container, false);

        titleText = (TextView) v.findViewById(R.id.text_status);
        messageText = (TextView) v.findViewById(R.id.text_message);
        iconView = (ImageView) v.findViewById(R.id.icon_status);
        return v;
    }
}
