package com.pelvador.ilife.ui.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.pelvador.ilib.ContactItem;
import com.pelvador.ilib.EmergencySettings;
import com.pelvador.ilib.UserLocation;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilib.storage.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;

/** The watch's SOS event opens the SOS screen, which texts each emergency contact a map link. */
@RunWith(RobolectricTestRunner.class)
public class SosEventTest {

    /** A phone with SIM, SMS service, permissions, two emergency contacts and a stored location. */
    private static Application phoneWithContacts() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // the phone's SMS service (it answers the default SMS subscription)
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms",
                com.android.internal.telephony.ISms.class, new com.android.internal.telephony.ISms.Default() {
                    final android.os.Binder binder = new android.os.Binder();
                    @Override public android.os.IBinder asBinder() { return binder; }
                });
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        EmergencySettings es = new EmergencySettings();
        es.enabled = true;
        es.addContact(new ContactItem("Ann", "+15550001", 0));
        es.addContact(new ContactItem("Bob", "+15550002", 0));
        EmergencySettings.save(app, es);
        // where the phone last was, as LocService stores it
        Location loc = new Location("gps");
        loc.setLatitude(25.5);
        loc.setLongitude(121.25);
        long now = System.currentTimeMillis() / 1000;
        new DataManager(app).updateRecordByTimeAndType(now, 8, new UserLocation(loc, now).toBytes(), false);
        SensorService service = Robolectric.buildService(SensorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SensorService.class), service.onBind(new Intent()));
        return app;
    }

    @Test
    public void watchSosEventTextsEachContactWithAMapLink() throws Exception {
        Application app = phoneWithContacts();

        // the service's broadcast for the watch's SOS flags
        app.sendBroadcast(new Intent("com.pelvador.ilife.SOS_EVENT").putExtra("EXTRA_HWSOS_FLAGS", 1).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SOSActivity.class.getName(), started.getComponent().getClassName());
        Activity sos = Robolectric.buildActivity(SOSActivity.class, started).setup().get();

        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowSmsManager.TextMultipartParams first = sms.getLastSentMultipartTextMessageParams();
        assertNotNull(first);
        assertEquals("+15550001", first.getDestinationAddress());
        assertTrue(String.join("", first.getParts()).contains("http://maps.google.com/maps?q=25.5,121.25"));

        // the radio reports each part sent; then the next contact gets the message
        for (android.app.PendingIntent pi : first.getSentIntents())
            pi.send(sos, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("+15550002", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    @Test
    public void aContactWhoseTextCannotBeSentIsPassedForTheNext() throws Exception {
        Application app = phoneWithContacts();
        EmergencySettings es = EmergencySettings.load(app);
        es.contacts.get(0).phoneNumber = "";   // left blank on the contact dialog, which takes any number
        EmergencySettings.save(app, es);

        app.sendBroadcast(new Intent("com.pelvador.ilife.SOS_EVENT").putExtra("EXTRA_HWSOS_FLAGS", 1).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(SOSActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("+15550002", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    @Test
    public void cancellingTheCountdownSendsNothing() {
        Application app = phoneWithContacts();
        // opened by hand (as the debug page's SOS button does), the screen counts down first
        Intent intent = new Intent(app, SOSActivity.class).putExtra("key", 0);
        Activity sos = Robolectric.buildActivity(SOSActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        android.widget.Button sosButton = sos.findViewById(com.pelvador.ilife.R.id.button_sos);
        assertEquals("7", sosButton.getText().toString());

        sos.findViewById(com.pelvador.ilife.R.id.button_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertTrue(sos.isFinishing());
    }
}
