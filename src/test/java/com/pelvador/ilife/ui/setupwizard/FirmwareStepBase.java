package com.pelvador.ilife.ui.setupwizard;

import static com.pelvador.ilife.ui.setupwizard.SetupWizardTest.advertise;
import static com.pelvador.ilife.ui.setupwizard.SetupWizardTest.current;
import static com.pelvador.ilib.service.SensorServiceTest.idleUntil;
import static com.pelvador.ilife.ui.setupwizard.SetupWizardTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.pelvador.host.CloudServer;
import com.pelvador.host.JPodWatch;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilife.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * Setup of the wizard's firmware step tests: a watch stand-in with an old firmware, and the local
 * cloud server holding a newer one for its model. One watch connection per JVM: one test a class.
 */
abstract class FirmwareStepBase {
    final Application app = RuntimeEnvironment.getApplication();
    CloudServer server;
    JPodWatch watch;
    byte[] image;

    @Before
    public void setUp() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "phone-1");
        watch = new JPodWatch(app, SetupWizardTest.WATCH, "Smartwatch S", 80,
                "Maker", "SN1", "HW1", "1.0.1404.28C", "1.0.1404.28C");
        // the newer firmware: a system image whose header starts with its version
        image = new byte[6000];
        for (int i = 16; i < image.length; i++) image[i] = (byte) (i * 7);
        System.arraycopy("1.0.1405.01C".getBytes(StandardCharsets.US_ASCII), 0, image, 0, 12);
        server = CloudServer.startWhenFree();
        server.publishFirmware("Smartwatch SHR", "1.0.1405.01C", image, new byte[]{1, 2, 3});
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the wizard from its start through the device step's firmware check, and starts the update. */
    SetupWizardActivity startUpdate() {
        SensorService service = Robolectric.buildService(SensorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SensorService.class), service.onBind(new Intent()));
        SetupWizardActivity a = Robolectric.buildActivity(SetupWizardActivity.class, new Intent(app, SetupWizardActivity.class)).setup().get();
        idleUntil(200, () -> false);
        while (current(a) != WizardStep_Scan.class)
            next(a);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(idleUntil(3000, () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty()));
        advertise(watch);
        ListView list = a.findViewById(R.id.device_list);
        assertTrue(idleUntil(3000, () -> list.getAdapter().getCount() == 1));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(idleUntil(5000, () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty()));
        advertise(watch);
        byte[] worn = new byte[19];
        worn[0] = (byte) 0x80;
        worn[10] = 1;
        assertTrue(idleUntil(20000, () -> {
            if (watch.gatt != null) watch.notifyMeasure(worn);
            return current(a) == WizardStep_Connected.class;
        }));
        next(a);
        next(a);
        assertEquals(WizardStep_SetDevice.class, current(a));
        assertTrue(idleUntil(40000, () -> current(a) != WizardStep_SetDevice.class));
        assertEquals(WizardStep_DfuAsking.class, current(a));
        next(a);
        return a;
    }
}
