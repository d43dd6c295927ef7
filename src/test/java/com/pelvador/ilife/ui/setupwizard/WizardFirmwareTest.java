package com.pelvador.ilife.ui.setupwizard;

import static com.pelvador.ilife.ui.setupwizard.SetupWizardTest.current;
import static com.pelvador.ilib.service.SensorServiceTest.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The wizard's firmware step: a watch with an old firmware gets the server's newer one. */
@RunWith(RobolectricTestRunner.class)
public class WizardFirmwareTest extends FirmwareStepBase {
    @Test
    public void firmwareStepUpdatesAnOldFirmware() {
        SetupWizardActivity a = startUpdate();
        assertEquals(WizardStep_Dfu.class, current(a));
        assertTrue("at " + current(a), idleUntil(60000, () -> current(a) == WizardStep_SetNotification.class));
        assertArrayEquals(image, Arrays.copyOf(watch.flash, image.length));
    }
}
