package com.pelvador.ilife.ui.setupwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardHost;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;

/**
 * The wizard fragment with a button bar under the steps: back and next buttons (the action views)
 * and a status area between them. A back or next button whose step has no target takes the
 * visibility set by setHiddenVisibilities.
 */
public abstract class WizardButtonStep extends WizardHost {
    protected View buttonBar;
    private View backButton;
    private View nextButton;
    private TextView stepIndicator;
    private int hiddenBackVisibility = View.INVISIBLE;
    private int hiddenNextVisibility = View.INVISIBLE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_button_step, container, false);
        buttonBar = view.findViewById(R.id.wizard_button_bar);
        backButton = view.findViewById(R.id.button_bar_back);
        nextButton = view.findViewById(R.id.button_bar_next);
        stepIndicator = (TextView) view.findViewById(R.id.button_bar_step_indicator);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });
        return view;
    }

    @Override
    protected int getStepContainerId() {
        return R.id.wizard_step_container;
    }

    /** Visibilities of the back and next buttons while the current step has no target for them. */
    public void setHiddenVisibilities(int back, int next) {
        hiddenBackVisibility = back;
        hiddenNextVisibility = next;
        updateButtons();
    }

    public void setButtonStates(int back, int next) {
        setHiddenVisibilities(back, next);
    }

    /** Sets the back and next buttons' visibilities until the buttons are next updated. */
    public void setActionViewsVisibility(int back, int next) {
        if (backButton != null) {
            backButton.setVisibility(back);
            nextButton.setVisibility(next);
        }
    }

    /** The label of the next button. */
    public void setFallbackLabelRes(int resid) {
        if (nextButton instanceof TextView) {
            ((TextView) nextButton).setText(resid);
        }
    }

    public void setBottomBarVisibility(int visibility) {
        if (buttonBar != null) {
            buttonBar.setVisibility(visibility);
        }
    }

    public void updateStepIndicator(int step, int total) {
        if (stepIndicator != null) {
            stepIndicator.setText(step + "/" + total);
        }
    }

    @Override
    public void updateButtons() {
        WizardStep step = getCurrentStep();
        if (backButton == null || step == null) {
            return;
        }
        backButton.setVisibility(step.getPrevStep() != null ? View.VISIBLE : hiddenBackVisibility);
        nextButton.setVisibility(step.getNextStep() != null ? View.VISIBLE : hiddenNextVisibility);
    }
}
