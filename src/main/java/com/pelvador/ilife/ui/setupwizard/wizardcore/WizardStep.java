package com.pelvador.ilife.ui.setupwizard.wizardcore;

import android.app.Fragment;

/**
 * One page of a wizard, a child fragment of its WizardHost. The host calls the enter methods when
 * the step is shown and the leave methods (0 = leaving backwards, 1 = forwards) when another step
 * replaces it. The back and next buttons lead to the step's previous and next targets, which start
 * as the flow names them and which the step may change while it is shown.
 */
public class WizardStep extends Fragment {
    public static final int LEAVE_BACK = 0;
    public static final int LEAVE_NEXT = 1;

    Class<?> prevStep;
    Class<?> nextStep;

    public WizardStep() {
    }

    /** The wizard fragment that hosts this step. */
    public WizardHost getWizardFragment() {
        return (WizardHost) getParentFragment();
    }

    public WizardStep getCurrentStep() {
        WizardHost host = getWizardFragment();
        return host != null ? host.getCurrentStep() : null;
    }

    public void setPrevNextSteps(Class<?> prev, Class<?> next) {
        prevStep = prev;
        nextStep = next;
        WizardHost host = getWizardFragment();
        if (host != null && host.getCurrentStep() == this) {
            host.updateButtons();
        }
    }

    public void setBackStep(Class<?> prev, Class<?> next) {
        setPrevNextSteps(prev, next);
    }

    public void setButtonTargets(Class<?> prev, Class<?> next) {
        setPrevNextSteps(prev, next);
    }

    public void setBranch(Class<?> prev, Class<?> next) {
        setPrevNextSteps(prev, next);
    }

    public Class<?> getPrevStep() {
        return prevStep;
    }

    public Class<?> getNextStep() {
        return nextStep;
    }

    /** Shows the given step in place of the current one, as a forward move. */
    public void goToStep(Class<?> step) {
        getWizardFragment().showStep(step, LEAVE_NEXT);
    }

    public void moveToStep(Class<?> step) {
        goToStep(step);
    }

    /** As the next button: the next target, else the following step of the flow. */
    public void goNext() {
        getWizardFragment().goNext();
    }

    public void completeStep() {
        goNext();
    }

    /** As the back button. */
    public void moveBack() {
        getWizardFragment().goBack();
    }

    public void onEnter() {
    }

    public void onStepEnter() {
    }

    public void onShow() {
    }

    public void onEnterStep() {
    }

    public void onLeave(int direction) {
    }

    public void onStepLeave(int event) {
    }

    public void onHide(int status) {
    }

    public void onLeaveStep(int reason) {
    }

    void enter() {
        onEnter();
        onStepEnter();
        onShow();
        onEnterStep();
    }

    void leave(int direction) {
        onLeave(direction);
        onStepLeave(direction);
        onHide(direction);
        onLeaveStep(direction);
    }
}
