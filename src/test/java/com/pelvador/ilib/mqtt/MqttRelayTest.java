package com.pelvador.ilib.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.pelvador.bluetooth.le.profile.sensor.Q60Frame;
import com.pelvador.host.CloudServer;
import com.pelvador.host.JPodWatch;
import com.pelvador.ilib.CareUserList;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.UserInfo;
import com.pelvador.ilib.gcm.FcmService;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ByteXor;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilib.service.SensorServiceTest;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.service.MqttMonitorClient;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.google.firebase.messaging.RemoteMessage;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The carer monitor (MqttMonitorClient on MqttManager/MqttConnection and Paho's Android client) against a real broker on 127.0.0.1:1883. */
@RunWith(RobolectricTestRunner.class)
public class MqttRelayTest {
    private static Process broker;

    @BeforeClass
    public static void startBroker() throws Exception {
        if (!listening()) {
            String command = new java.io.File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
            broker = new ProcessBuilder(command, "-p", "1883").redirectErrorStream(true).start();
            for (int i = 0; i < 50 && !listening(); i++) Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopBroker() {
        if (broker != null) broker.destroy();
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 1883)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper (where Paho's service answers arrive) until the condition holds. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return false;
    }

    /** The carer monitor on the app's bound MqttService, signed out; the hints of its connection timeouts go to the list. */
    private static MqttMonitorClient monitor(List<Integer> timeouts) {
        Application app = RuntimeEnvironment.getApplication();
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), service.onBind(new Intent()));
        NetAccessToken.save(null);
        return new MqttMonitorClient(app, new MqttMonitorClient.ConnectionListener() {
            @Override
            public void onStateChanged(MqttConnection.ConnectionState state, Throwable ex) {
            }

            @Override
            public boolean onPreConnectCheck(MqttMessage message) {
                return true;
            }

            @Override
            public void onConnectionTimeout(int hint) {
                timeouts.add(hint);
            }
        });
    }

    @Test
    public void carerMonitorRelaysWatchStateAndHeartFramesToSubscriber() throws Exception {
        final List<Integer> timeouts = new ArrayList<>();
        MqttMonitorClient monitor = monitor(timeouts);

        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        MqttClient carer = new MqttClient("tcp://127.0.0.1:1883", "carer-" + System.nanoTime(), new MemoryPersistence());
        carer.connect();
        carer.subscribe("icu/AABBCC001122/#", (topic, message) -> received.add(topic + " " + new String(message.getPayload())));

        monitor.bindDevice(new WatchSettings.SavedDevice(UUID.randomUUID(), "AA:BB:CC:00:11:22", "Q60"), true);
        monitor.setConnection(true, "ICUMON42", 0L);
        assertTrue(await(() -> monitor.getState() == MqttConnection.ConnectionState.CONNECTED));

        monitor.updateDeviceState(null, 2, 2, false);
        monitor.onDeviceData(null, Q60Frame.FACTORY.create(1700000000000L, new byte[]{0, 0, 0}));
        String[] got = new String[2];
        assertTrue(await(() -> (got[0] != null || (got[0] = received.poll()) != null) && (got[1] = received.poll()) != null));
        assertTrue(got[0], got[0].startsWith("icu/AABBCC001122/state {") && got[0].contains("\"sensor\":2"));
        assertTrue(got[1], got[1].startsWith("icu/AABBCC001122/ppg {") && got[1].contains("\"ppg\":\"AAAA"));

        // A holder with a duration lets go by itself; the last one closes the connection.
        monitor.setConnection(false, "ICUMON*", 0L);
        assertTrue(await(() -> monitor.getState() == MqttConnection.ConnectionState.DISCONNECTED));
        monitor.setConnection(true, "ICUMON7", 200L);
        assertTrue(await(() -> monitor.getState() == MqttConnection.ConnectionState.CONNECTED));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        assertEquals(Arrays.asList(1), timeouts);
        assertTrue(await(() -> monitor.getState() == MqttConnection.ConnectionState.DISCONNECTED));
        carer.disconnect();
        carer.close();
    }

    /** A carer monitor asked for while the broker can't be reached connects when it is asked for again once the broker is back. */
    @Test
    public void carerMonitorConnectsWhenAskedAgainAfterTheBrokerWasDown() throws Exception {
        MqttMonitorClient monitor = monitor(new ArrayList<>());
        if (broker != null) {
            broker.destroy();
            broker.waitFor();
            broker = null;
        }
        monitor.bindDevice(new WatchSettings.SavedDevice(UUID.randomUUID(), "AA:BB:CC:00:11:33", "Q60"), true);
        monitor.setConnection(true, "ICUMON42", 0L);
        assertTrue(await(() -> monitor.getState() != MqttConnection.ConnectionState.CONNECTING));

        startBroker();
        monitor.setConnection(true, "ICUMON42", 0L);
        assertTrue(await(() -> monitor.getState() == MqttConnection.ConnectionState.CONNECTED));
        monitor.release();
    }

    @After
    public void endLauncher() {
        com.pelvador.ilife.ui.LauncherHost.end();
    }

    private static long signUp(String account) {
        assertEquals(null, UserApiRequest.oneStepLogin(account, "secret", "Ann", ByteXor.Gender.FEMALE, null).send().getError());
        return NetAccessToken.load().getUserId();
    }

    /**
     * As the app runs it: the service connects the registered watch (its device check reaches the server);
     * a paired carer's monitor push (@indicator/icu/mon) arrives at FcmService, the service opens the
     * monitor link and acknowledges with 0, and the watch's heart frames reach the carer's subscription.
     */
    @Test
    public void carerPushMakesTheServiceRelayTheWatchsHeartFrames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final CloudServer server = CloudServer.startWhenFree();
        try {
            long carer = signUp("carer@example.test");
            long wearer = signUp("wearer@example.test");
            FitnessPalsSettings pals = FitnessPalsSettings.load(app);
            pals.userId = String.valueOf(wearer);
            FitnessPalsSettings.saveSettings(app, pals);
            // the care list as TokenSyncTask stores it after the pairing
            CareUserList cares = new CareUserList();
            UserInfo user = new UserInfo();
            user.uid = carer;
            cares.add(user);
            CareUserList.saveToPrefs(app, cares);

            JPodWatch watch = SensorServiceTest.watch(app);
            SensorService service = SensorServiceTest.startWithWatch(watch);
            assertTrue(SensorServiceTest.idleUntil(10000, () -> server.watch(SensorServiceTest.WATCH) != null));
            assertEquals("phone-1", server.watch(SensorServiceTest.WATCH).get("imei"));
            assertEquals("1.0.1404.28C", server.watch(SensorServiceTest.WATCH).get("fw_version"));   // as the watch reports it (0x2A28)

            MqttService mqtt = Robolectric.buildService(MqttService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), mqtt.onBind(new Intent()));
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            MqttClient subscriber = new MqttClient("tcp://127.0.0.1:1883", "carer-" + System.nanoTime(), new MemoryPersistence());
            subscriber.connect();
            subscriber.subscribe("icu/" + wearer + "/#", (topic, message) -> received.add(topic + " " + new String(message.getPayload())));

            // the watch measures and streams its heart sensor's frames
            byte[] m = new byte[19];
            m[0] = (byte) 0x80;
            watch.notifyMeasure(m);
            assertTrue(SensorServiceTest.idleUntil(5000, () -> service.getSnrState() == 2));
            watch.notifyMeasure(new byte[]{(byte) 0xC0, 0, 0});

            android.os.Bundle push = new android.os.Bundle();
            push.putString("topic", "@indicator/icu/mon");
            push.putString("message", new JSONObject().put("sender", carer).put("sequence", 7).put("monBits", 1)
                    .put("flags", 2).put("status", 0).put("duration", 60).toString());
            Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage(push));
            String[] state = new String[1];
            assertTrue(SensorServiceTest.idleUntil(10000, () -> (state[0] = received.poll()) != null));
            assertTrue(state[0], state[0].startsWith("icu/" + wearer + "/state {") && state[0].contains("\"sensor\":2"));
            assertTrue(SensorServiceTest.idleUntil(10000, () -> server.pushesTo(carer).size() > 0));
            assertTrue(server.pushesTo(carer).get(0).toString(), server.pushesTo(carer).get(0).toString().contains("\\\"status\\\":0"));

            watch.notifyMeasure(new byte[]{(byte) 0xC0, 0, 0});
            String[] ppg = new String[1];
            assertTrue(SensorServiceTest.idleUntil(10000, () -> (ppg[0] = received.poll()) != null && ppg[0].contains("/ppg ")));
            assertTrue(ppg[0], ppg[0].startsWith("icu/" + wearer + "/ppg {") && ppg[0].contains("\"ppg\":\"wAAA\""));   // the frame 0xC0 0 0
            subscriber.disconnect();
            subscriber.close();
        } finally {
            server.stop();
        }
    }
}
