package com.pelvador.ilib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.pelvador.host.CloudServer;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.check.DeviceCheckResult;
import com.pelvador.ilib.check.DeviceCheckTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device API (the service's watch check, firmware lookup) against the local server named by the manifest setting. */
@RunWith(RobolectricTestRunner.class)
public class DeviceApiTest {
    private CloudServer server;

    @Before
    public void start() throws Exception {
        server = new CloudServer().start();
        ApiClient.readApiUrl(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        server.stop();
    }

    private static ApiClient.ApiResponse send(ApiClient.ApiRequest request) {
        return new ApiClient(false).execute("", request);
    }

    @Test
    public void checkAnswersForTheWatchAndFirmwareLookupOffersNewer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "imei-1");
        // SensorService's check of the connected watch, its auth code as the seed
        WatchSettings.DeviceVersionInfo dv = new WatchSettings.DeviceVersionInfo();
        dv.devId = "AA:BB:CC:00:11:22";
        dv.model = "Q60";
        dv.hwVersion = "1";
        dv.fwVersion = "1.0.3";
        final int[] code = {-1};
        final DeviceCheckResult.Item[] answer = new DeviceCheckResult.Item[1];
        new DeviceCheckTask(app, (c, item) -> {
            answer[0] = item;
            code[0] = c;
        }).start(dv, 77L);
        for (int i = 0; i < 200 && code[0] < 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(0, code[0]);
        assertEquals(0, answer[0].resultCode);

        ApiClient.CheckResult again = (ApiClient.CheckResult) send(new ApiClient.ActionRequest("imei-1", "AA:BB:CC:00:11:22", "Q60", "1", "1.0.3", 78L)).result;
        assertEquals(0, again.code);
        assertTrue(again.checkKey > 0);
        assertEquals(2, ((ApiClient.CheckResult) send(new ApiClient.ActionRequest("imei-2", "AA:BB:CC:00:11:22", "Q60", "1", "1.0.3", 79L)).result).code);

        server.publishFirmware("Q60", "1.0.4", new byte[]{9, 8, 7});
        ApiClient.RomResult rom = (ApiClient.RomResult) send(new ApiClient.UpgradeRequest("imei-1", "AA:BB:CC:00:11:22", "Q60", "1", "1.0.3", 0L)).result;
        assertTrue(rom.success);
        assertEquals("1.0.4", rom.version);
        assertEquals(3, rom.length);
        assertTrue(rom.url.startsWith("http://127.0.0.1:"));
        assertEquals(false, ((ApiClient.RomResult) send(new ApiClient.UpgradeRequest("imei-1", "AA:BB:CC:00:11:22", "Q60", "1", "1.0.4", 0L)).result).success);
    }
}
