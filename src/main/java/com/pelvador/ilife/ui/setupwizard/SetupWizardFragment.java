/*
 * Builds the wizard's step sequence and manages the shared bottom button bar that every step uses.
 * With BLE available it chains the welcome, power and status checks, scan, connection, user info,
 * device setup, DFU, notification and finish steps. Without BLE it shows a single NoBLE step.
 * Steps call showStatusView and setButton to change the bar while they are shown. When this step
 * is hidden, the wizard ends with RESULT_OK through the activity.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelvador.bluetooth.le.BleSupport;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardFlow;

public class SetupWizardFragment extends WizardButtonStep {
    private Button[] primaryButtons;
    private Button[] secondaryButtons;

    @Override
    public WizardFlow createStepFlow() {
        WizardFlow.WizardFlowBuilder builder;

        // With BLE available, the hidden views become INVISIBLE and keep their layout space.
        // Without BLE they become GONE.
        if (BleSupport.isAvailable()) {
            setHiddenVisibilities(View.INVISIBLE, View.INVISIBLE);

            // Setup flow builder
            // (responsible for creating a linked list of steps to be run in sequence)
            builder = new WizardFlow.WizardFlowBuilder();

            // Setup wizard steps
            builder.addStep(WizardStep_Welcome.class, null, null);

            // Steps run in the order they are added. Each step may also name two other step
            // classes, and null names none.
            builder.addStep(WizardStep_CheckPower.class, null, null)
                    .addStep(WizardStep_CheckStatus.class, WizardStep_CheckPower.class, WizardStep_Reset.class)
                    .addStep(WizardStep_CheckStatusHow.class, WizardStep_CheckStatus.class, WizardStep_Reset.class)
                    .addStep(WizardStep_Reset.class, null, WizardStep_Scan.class)
                    .addStep(WizardStep_Scan.class, null, null)
                    .addStep(WizardStep_ScanProblem.class, null, null)
                    .addStep(WizardStep_Confirm.class, WizardStep_Scan.class, null)
                    .addStep(WizardStep_Connected.class, null, WizardStep_UserInfo.class)
                    .addStep(WizardStep_UserInfo.class, null, null)
                    .addStep(WizardStep_SetDevice.class, null, null)
                    .addStep(WizardStep_SetDeviceRetry.class, null, WizardStep_SetDevice.class)
                    .addStep(WizardStep_AuthFailed.class, null, null)
                    .addStep(WizardStep_DfuAsking.class, null, null)
                    .addStep(WizardStep_Dfu.class, null, null)
                    .addStep(WizardStep_DfuFailed.class, null, null)
                    .addStep(WizardStep_SetNotification.class, null, null)
                    .addStep(WizardStep_SerialNo.class, WizardStep_SetNotification.class, WizardStep_Finished.class)
                    .addStep(WizardStep_Finished.class, null, null)
                    ;
        } else {
            setHiddenVisibilities(View.GONE, View.GONE);
            builder = new WizardFlow.WizardFlowBuilder()
                    .addStep(WizardStep_NoBLE.class, null, null);
        }


        return builder.build();
    }

    /**
     * Shows exactly one of the status area, progress bar and status buttons for values 0, 1 and 2.
     * Any other value leaves the visibilities as they are and only invalidates the bar.
     */
    public void showStatusView(int status) {
        switch (status) {
            case 0: // normal
                buttonBar.findViewById(R.id.button_bar_status_area).setVisibility(View.VISIBLE);
                buttonBar.findViewById(R.id.button_bar_progress_bar).setVisibility(View.GONE);
                buttonBar.findViewById(R.id.button_bar_status_buttons).setVisibility(View.GONE);
                break;
            case 1: // progress bar
                buttonBar.findViewById(R.id.button_bar_status_area).setVisibility(View.GONE);
                buttonBar.findViewById(R.id.button_bar_progress_bar).setVisibility(View.VISIBLE);
                buttonBar.findViewById(R.id.button_bar_status_buttons).setVisibility(View.GONE);
                break;
            case 2: // buttons
                buttonBar.findViewById(R.id.button_bar_status_area).setVisibility(View.GONE);
                buttonBar.findViewById(R.id.button_bar_progress_bar).setVisibility(View.GONE);
                buttonBar.findViewById(R.id.button_bar_status_buttons).setVisibility(View.VISIBLE);
                break;
        }
        buttonBar.invalidate();
    }

    /**
     * type 1 selects the primary buttons, type 2 the secondary ones, and any other type does
     * nothing; id indexes the chosen array.
     */
    public void setButton(int type, int id, int resid, View.OnClickListener listener) {
        Button[] data = null;
        if (type == 1) {
            data = primaryButtons;
        } else if (type == 2) {
            data = secondaryButtons;
        }

        if (data != null) {
            Button btn = data[id];
            // Passing -1 together with a null listener hides the button. Any other combination
            // shows it with the text and listener given.
            if (resid == -1 && listener == null) {
                btn.setVisibility(View.INVISIBLE);
            } else {
                btn.setVisibility(View.VISIBLE);
                btn.setText(resid);
                btn.setOnClickListener(listener);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each array holds two slots, indexed by setButton's id.
        primaryButtons = new Button[2];
        primaryButtons[0] = (Button) view.findViewById(R.id.button_bar_primary_left);
        secondaryButtons = new Button[2];
        secondaryButtons[0] = (Button) view.findViewById(R.id.button_bar_secondary_left);
        secondaryButtons[1] = (Button) view.findViewById(R.id.button_bar_secondary_right);
    }


    @Override
    public void onStepHidden() {
        super.onStepHidden();
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        activity.cancelWizard(Activity.RESULT_OK);
    }
}
