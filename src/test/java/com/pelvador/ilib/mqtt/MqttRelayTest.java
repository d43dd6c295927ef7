package com.pelvador.ilib.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Publishing through MqttManager/MqttConnection (Paho's Android client) to a real broker on 127.0.0.1:1883. */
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

    @Test
    public void publishedHeartRateReachesSubscriber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), service.onBind(new Intent()));

        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        MqttClient carer = new MqttClient("tcp://127.0.0.1:1883", "carer-" + System.nanoTime(), new MemoryPersistence());
        carer.connect();
        carer.subscribe("icu/42/#", (topic, message) -> received.add(topic + " " + new String(message.getPayload())));

        MqttManager manager = new MqttManager(app, "icu");
        manager.setListener(new MqttManager.MqttEventListener() {
            @Override
            public void onConnectionLost(MqttConnection connection, Throwable e) {
            }
        });
        MqttConnection connection = manager.connect(new MqttConnectOptions.MqttConnectOptionsBuilder()
                .setServerHost(app.getString(com.pelvador.ilife.R.string.mqtt_server_host)).build(), true);
        assertTrue(await(() -> connection.getState() == MqttConnection.ConnectionState.CONNECTED));

        MqttMessage message = new MqttMessage(2, "icu/42/ppg", MqttQos.AT_LEAST_ONCE);
        message.setPayload("{\"hr\":72}".getBytes());
        connection.publish(message);

        String[] got = new String[1];
        assertTrue(await(() -> (got[0] = received.poll()) != null));
        assertEquals("icu/42/ppg {\"hr\":72}", got[0]);

        connection.disconnect(0L);
        assertTrue(await(() -> connection.getState() == MqttConnection.ConnectionState.DISCONNECTED));
        carer.disconnect();
        carer.close();
    }
}
