/*
 * Hosts a serial-number child fragment and lets the wizard move on only once that child reports a
 * valid serial. On entry it clears the stored product serial unless the current device matches the
 * activity's target, and it removes the forward target. It then attaches the child fragment,
 * either at once when the step is resumed or later in onResume by way of childFragmentPending.
 * Each serial change from the child resets the buttons through advanceWizard. The back target goes
 * to the notification step while listener access is missing, and the forward target goes to the
 * finished step only for a valid serial.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import android.app.Fragment;

import com.pelvador.ilib.service.NotificationListener;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;

public class WizardStep_SerialNo extends WizardStep
        implements SerialNumberFragment.SerialNumberListener {
    private static final String TAG = WizardStep_SerialNo.class.getSimpleName();

    private boolean childFragmentPending;
    /**
     * Holds the validity from the child's most recent report; onLeave saves the serial only when
     * it is true.
     */
    private boolean notificationEnabled;

    @Keep
    public WizardStep_SerialNo() {}

    /**
     * Returns null both when the container is empty and when it holds some other fragment type, so
     * callers treat both cases alike.
     */
    private SerialNumberFragment findChildFragment() {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.childFragmentContainer);
        return (f instanceof SerialNumberFragment) ? (SerialNumberFragment) f : null;
    }

    /**
     * The forward target is WizardStep_Finished only when success is true, and null otherwise. The
     * back target depends only on whether notification listener access is currently granted.
     */
    private void advanceWizard(boolean success) {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        SetupWizardFragment parentFragment = (SetupWizardFragment) getWizardFragment();
        activity.setCancelEnabled(false);
        Class<WizardStep_Finished> nextStep = (success ? WizardStep_Finished.class : null);
        if (com.pelvador.ilib.service.NotificationListener.isListenerEnabled(activity)) {
            setButtonTargets(null, nextStep);
            parentFragment.setHiddenVisibilities(4, 0);
        } else {
            // notification access is still missing, so offer the notification step
            setButtonTargets(WizardStep_SetNotification.class, nextStep);
            parentFragment.setHiddenVisibilities(0, 0);
        }
    }

    @Override
    public void onEnter(){
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();

        // Marks that the child must be shown, so onResume can still add it when the step is
        // entered before it resumes.
        childFragmentPending = true;
        // The serial is cleared when there is no target or the device address differs from the
        // target's, so a serial from another device is not carried over.
        if (activity.target == null || !activity.device.getAddress().equals(activity.target.address))
            activity.deviceController.setProductSn(null);
        // The step starts with no forward target until the child reports a valid serial.
        advanceWizard(false);
        SerialNumberFragment f = findChildFragment();
        // commit() only schedules the transaction, so the lookup right after it may still return
        // null, and notifyListener is then skipped here.
        if (f == null && isResumed()) {
            getChildFragmentManager().beginTransaction().replace(R.id.childFragmentContainer, SerialNumberFragment.newInstance()).commit();
            f = findChildFragment();
        }
        if (f != null)
            f.notifyListener();
    }

    @Override
    public void onLeave(int fromDirection) {
        SetupWizardFragment parentFragment = (SetupWizardFragment) getWizardFragment();
        SerialNumberFragment f = findChildFragment();
        // The flag is cleared first so a later onResume does not add the child again after the
        // step is left.
        childFragmentPending = false;
        // The serial is saved only when fromDirection is 1 and the child's last report was valid.
        if (f != null && fromDirection == 1 && notificationEnabled)
            f.saveSerial(false);
    }

    @Override
    public void onSerialChanged(String serialNumber, boolean valid) {
        // Reports that arrive while another step is current are ignored, so they cannot change
        // that step's buttons.
        if (getCurrentStep() == this) {
            advanceWizard(valid);
            notificationEnabled = valid;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizardstep_serialno, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the case where onEnter ran before the step resumed and could not add the child at
        // that point.
        if (childFragmentPending && findChildFragment() == null) {
            SerialNumberFragment f = SerialNumberFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.childFragmentContainer, f).commit();
            f = findChildFragment();
            if (f != null)
                f.notifyListener();
        }
    }
}
