package com.pelvador.ilib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelvador.ilib.storage.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Watch and pals settings come back in a new instance; the profile weight reaches the weight table. */
@RunWith(RobolectricTestRunner.class)
public class WatchSettingsTest {

    @Test
    public void watchSettingsPersistAndProfileWeightIsStoredForToday() {
        Context context = RuntimeEnvironment.getApplication();
        WatchSettings settings = WatchSettings.getInstance(context);
        settings.setGoalSteps(12000);
        settings.setProfileWeight(70.4f);

        WatchSettings read = WatchSettings.getInstance(context);
        assertEquals(12000, read.getGoalSteps());
        assertEquals(70.4f, read.getProfileWeight(), 1e-6);
        assertEquals(70400, new DataManager(context).getDayIdValue(System.currentTimeMillis() / 1000));
    }

    @Test
    public void palsSettingsPersistAcrossANewInstance() {
        Context context = RuntimeEnvironment.getApplication();
        FitnessPalsSettings settings = FitnessPalsSettings.load(context);
        settings.userId = "1001";
        settings.nickname = "runner";
        FitnessPalsSettings.saveSettings(context, settings);

        FitnessPalsSettings read = FitnessPalsSettings.load(context);
        assertEquals("1001", read.userId);
        assertEquals("runner", read.nickname);
    }
}
