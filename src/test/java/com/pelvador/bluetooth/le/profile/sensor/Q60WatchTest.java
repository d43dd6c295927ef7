package com.pelvador.bluetooth.le.profile.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.gatt.ConnectionManager;
import com.pelvador.bluetooth.le.profile.jpod.PodListener;
import com.pelvador.host.JPodWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class Q60WatchTest {
    static final String WATCH = "00:18:8C:54:10:00";

    final Context ctx = RuntimeEnvironment.getApplication();
    final List<Object> values = new ArrayList<>();
    final List<Integer> acks = new ArrayList<>();

    final PodListener listener = new PodListener() {
        @Override public void onCharacteristicValue(BleGattConnection c, UUID uuid, Object value) {
            values.add(value);
        }

        @Override public void onAck(BleGattConnection c, int status) {
            acks.add(status);
        }
    };

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    Q60DeviceProfile connect(JPodWatch watch) {
        Q60DeviceProfile conn = new Q60DeviceProfile(ctx, "q60", Looper.getMainLooper());
        conn.setListener(listener);
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.init();
        manager.addEntry(conn, new BleDevice(WATCH, null), 40000);
        manager.reconnectFirst();
        idle(5000);
        assertEquals(2, conn.getState());
        return conn;
    }

    JPodWatch watch() {
        return new JPodWatch(ctx, WATCH, "Smartwatch S", 90, "Maker", "SN1", "HW1", "FW1", "3.3.1806.01P");
    }

    @Test
    public void liveMeasuresArriveAsHeartRateMeasures() {
        JPodWatch watch = watch();
        connect(watch);
        values.clear();

        byte[] m = new byte[19];
        m[0] = (byte) 0x80;
        JPodWatch.putLe(m, 4, 1234, 4);
        JPodWatch.putLe(m, 8, 56, 2);
        JPodWatch.putLe(m, 10, 0x0305, 2);
        m[12] = 35;
        m[13] = 1;
        m[16] = 80;
        m[17] = 72;
        m[18] = 3;
        watch.notifyMeasure(m);
        idle(100);
        // a raw sensor frame goes out as a frame, not as a measure
        watch.notifyMeasure(new byte[]{(byte) 0xC0, 0, 0});
        idle(100);

        assertEquals(2, values.size());
        Q6xHRMeasure hr = (Q6xHRMeasure) values.get(0);
        assertEquals(1234, hr.getSteps(true));
        assertEquals(56000, hr.getCalories(true));
        assertEquals(72, hr.getHeartRate());
        assertEquals(3.5f, hr.getUvIndex(), 1e-6);
        assertEquals(3, hr.getStatus() >> 8);
        assertTrue(hr.isComplete() && hr.needsRecovery() && !hr.isCallRejected());
        assertTrue(hr.isHrmOn());
        assertEquals(72, ((Q60Frame) values.get(1)).getHr());
        // the next measure's steps and calories are counted from the last measure's totals
        JPodWatch.putLe(m, 4, 1300, 4);
        JPodWatch.putLe(m, 8, 58, 2);
        watch.notifyMeasure(m);
        idle(100);
        assertEquals(66, ((Q60Measure) values.get(2)).getSteps(false));
        assertEquals(2000, ((Q60Measure) values.get(2)).getCalories(false));
    }

    @Test
    public void settingsWrittenToTheWatchReadBackEqual() {
        JPodWatch watch = watch();
        Q60DeviceProfile conn = connect(watch);

        DeviceSettings settings = new DeviceSettings();
        settings.getUserInfo().update(true, 35, 72.5f, 178, 75);
        settings.getDailyGoals().setGols(9000, 450_000);
        settings.setAutoSleepRange(22 * 3600, 7 * 3600);
        settings.setNapDuration(20);
        conn.sendBlock(settings, false);
        idle(1000);

        assertEquals(List.of(0), acks);
        assertFalse(watch.settingParts.isEmpty());
        List<Q60Config.ConfigPart> parts = new ArrayList<>();
        for (Map.Entry<Integer, byte[]> e : watch.settingParts.entrySet())
            parts.add(new Q60Config.ConfigPart(e.getKey() - 0x70, e.getValue(), 0));
        String dirty = "mDirty=\\d+, ";
        assertEquals(settings.toString().replaceAll(dirty, ""),
                DeviceSettings.fromPackets(parts).toString().replaceAll(dirty, ""));

        // unchanged settings send nothing more
        int sent = watch.commands.size();
        conn.sendBlock(settings, false);
        idle(1000);
        assertEquals(List.of(0, 0), acks);
        assertEquals(sent, watch.commands.size());
    }
}
