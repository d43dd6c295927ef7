package com.pelvador.ilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings kept in the shared preferences come back in a new instance. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void emergencySettingsPersistAcrossANewInstance() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(EmergencySettings.isEnabled(context));

        EmergencySettings settings = EmergencySettings.load(context);
        settings.enabled = true;
        settings.message = "Help me";
        settings.addContact(new ContactItem("Ann", "+100200300", 1));
        EmergencySettings.save(context, settings);

        EmergencySettings read = EmergencySettings.load(context);
        assertTrue(read.enabled);
        assertEquals("Help me", read.message);
        assertEquals(1, read.getContactCount());
        assertEquals("+100200300", read.contacts.get(0).phoneNumber);
        assertTrue(EmergencySettings.isEnabled(context));
    }
}
