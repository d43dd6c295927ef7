package com.pelvador.ilib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.pelvador.host.CloudServer;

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
        server = CloudServer.startWhenFree();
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
    public void checkBindsTheWatchToItsPhoneAndFirmwareLookupOffersNewer() throws Exception {
        // the service's check of a connected watch runs in MqttRelayTest; here the rules: a watch is bound to the first phone
        ApiClient.CheckResult first = (ApiClient.CheckResult) send(new ApiClient.ActionRequest("imei-1", "AA:BB:CC:00:11:22", "Q60", "1", "1.0.3", 78L)).result;
        assertEquals(0, first.code);
        assertTrue(first.checkKey > 0);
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
