package com.pelvador.ilife.ui.setupwizard;

import static com.pelvador.ilife.ui.setupwizard.SetupWizardTest.current;
import static com.pelvador.ilib.service.SensorServiceTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pelvador.ilife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wizard's firmware step: a transfer the watch refuses ends in the failure step. */
@RunWith(RobolectricTestRunner.class)
public class WizardFirmwareFailedTest extends FirmwareStepBase {
    @Test
    public void failedTransferShowsTheFailureStep() {
        watch.refuseFlash = true;
        SetupWizardActivity a = startUpdate();
        assertTrue("at " + current(a), idleUntil(60000, () -> current(a) == WizardStep_DfuFailed.class));
        SetupWizardFragment f = (SetupWizardFragment) a.getFragmentManager().findFragmentById(R.id.wizard_fragment);
        TextView text = f.getCurrentStep().getView().findViewById(R.id.text1);
        assertEquals(a.getString(R.string.failed_to_transfer), text.getText().toString());
    }
}
