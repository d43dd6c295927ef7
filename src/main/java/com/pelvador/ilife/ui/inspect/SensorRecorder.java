package com.pelvador.ilife.ui.inspect;

import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Pair;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.callback.BleEventAdapter;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.profile.BleDeviceInfo;
import com.pelvador.bluetooth.le.profile.sensor.Q60DeviceProfile;
import com.pelvador.bluetooth.le.profile.sensor.Q60Frame;
import com.pelvador.bluetooth.le.profile.sensor.Q6xHRMeasure;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilife.widget.chart.data.SampleValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Records heart-rate samples streamed by a bound SensorService and forwards sensor events to one
 * listener. Sample times are kept as int offsets from a static base time shared by every recorder.
 */
public class SensorRecorder {
    private static final String TAG = "i";
    private static final Sample[] EMPTY_SAMPLES = new Sample[0];
    static double defaultValue;
    private static long baseTime;
    private boolean bound, recording;
    private int sampleType;
    private long lastSampleTime;
    private Context context;
    private int heartRate = -1;
    private SensorService snr;
    private IListener listener;
    private List<Sample> samples;
    private Map<String, Object> extras;

    /**
     * A listener interface for Sensor events
     *
     * @see BleEventAdapter
     */
    public static class IListener extends BleEventAdapter {
        /**
         * Subclasses must override both methods: the defaults throw a NullPointerException as soon
         * as they are called.
         */
        public void onSamplesReceived(int hr, int type, Sample[] sample) {
            throw null;
        }

        public void onStateChanged(int state) {
            throw null;
        }
    }

    public interface RecorderProvider {
        SensorRecorder getRecorder();
    }

    /**
     * Receives sensor events from the service, updates heart rate and recording state, and relays
     * each event to the listener if one is set.
     */
    private final BleEventAdapter sensorCallback = new BleEventAdapter() {
        /**
         * Calculate range (max - min) of a list of frames
         *
         * @param list the heart rate frames in Q60 format
         * @return ranges of these frames
         */
        private int rangeOf(Q60Frame.Channel[] list) {
            int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
            for (Q60Frame.Channel frame : list) {
                int v = (int) frame.getValue();
                if (v < min) min = v;
                if (v > max) max = v;
            }
            // For an empty list this overflows to Integer.MIN_VALUE - Integer.MAX_VALUE = 1, so
            // the level comes out as 0.
            return max - min;
        }

        /**
         * Determines PPG signal level.
         *
         * @param type the data type of the frame
         * @param list the frames in Q60 format
         * @return the PPG signal level, 0-low, 1-median, 2-high, -1-unavailable
         */
        private int levelFor(int type, Q60Frame.Channel[] list) {
            // Only frames of type 192 get a level. Example: values ranging from 40 to 150 give a
            // range of 110, which is level 2; a range of 50 gives level 1.
            if (type == 192 && list != null) {
                int range = rangeOf(list);
                if (range >= 100) return 2;
                else if (range >= 30) return 1;
                else return 0;
            }
            return -1;
        }

        /**
         * Transforms the heart rate channel of a Q60 frame into an array of {@link Sample} objects
         */
        private Sample[] toSamples(Q60Frame frame) {
            Q60Frame.Channel[] list = frame.getChannel(0);
            int length = list != null ? list.length : 0;
            // The frame's flags are used as the data type, and the same value is stored as each
            // sample's type.
            int level = levelFor(frame.getFlags(), list);
            Sample[] l = new Sample[length];
            for (int i = 0; i < length; i++) {
                Q60Frame.Channel iFrame = list[i];
                // Samples start with flags 0. Gap marking is done later, on the first sample only.
                l[i] = new Sample(iFrame.getTime(),
                        (int) iFrame.getValue(), frame.getFlags(), level, 0);
            }
            return l;
        }

        @Override
        public void onConnectionStateChanged(BleGattConnection connection, BleDevice device, int status, int state) {
            // A disconnect of the Q60 profile invalidates the current heart rate and stops
            // recording. Other disconnects are only relayed.
            if (connection instanceof Q60DeviceProfile && state == BluetoothProfile.STATE_DISCONNECTED) {
                heartRate = -1;
                recording = false;
            }
            if (listener != null)
                listener.onConnectionStateChanged(connection, device, status, state);
        }

        @Override
        public void onStatus(BleGattConnection connection, int status) {
            if (listener != null)
                listener.onStatus(connection, status);
        }

        @Override
        public void onCharacteristicValue(BleGattConnection connection, UUID id, Object value) {
            if (listener != null)
                listener.onCharacteristicValue(connection, id, value);

            if (value instanceof Q6xHRMeasure) {
                Q6xHRMeasure measure = (Q6xHRMeasure) value;
                heartRate = measure.getHeartRate();
                // A heart rate of -1 clears the last frame time, so the next frame is not marked
                // as following a gap.
                if (heartRate == -1)
                    lastSampleTime = 0;
                if (listener != null)
                    listener.onSamplesReceived(heartRate, sampleType, EMPTY_SAMPLES);
            }
            else if (value instanceof Q60Frame) {
                Q60Frame frame = (Q60Frame) value;
                heartRate = frame.getHr();
                Sample[] list = toSamples(frame);
                if (list.length > 0) {
                    long time = frame.getTimestamp();
                    // mark a gap of two seconds or more since the previous frame
                    if (lastSampleTime != 0 && time - lastSampleTime >= 2000)
                        list[0].flags |= 3;
                    appendSamples(list);
                    // The time is updated only when the frame produced samples, so an empty frame
                    // does not hide a gap.
                    lastSampleTime = time;
                }
            }
        }

        @Override
        public void onDeviceInfo(BleGattConnection connection, BleDeviceInfo info) {
            if (listener != null)
                listener.onDeviceInfo(connection, info);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // UI config mode is switched on only if the sensor is already streaming; setRecording
            // switches it on later otherwise.
            SensorRecorder.this.snr = ((SensorService.LocalBinder) service).getService();
            if (isStreaming())
                SensorRecorder.this.snr.setUiConfigMode(true);
            SensorRecorder.this.snr.addBleListener(sensorCallback);
            SensorRecorder.this.snr.updatePpgAsker(true, TAG);

            if (listener != null)
                listener.onStateChanged(SensorRecorder.this.snr.getSnrState());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            // The listener registration and the PPG asker are not undone here, because the service
            // is already gone.
            SensorRecorder.this.snr = null;
            SensorRecorder.this.bound = false;
        }
    };

    /**
     * Stores the value, a time offset, and a short that packs the level into the high byte and the
     * type into the low byte. Example: level 2 and type 192 pack to 0x02C0.
     */
    public static class Sample implements SampleValue {
        private final int value;
        private final int timeOffset;
        private final short packed;
        private short flags;

        Sample(long time, int value, int type, int level, int flags) {
            this.value = value;
            // The offset is truncated to int, so times more than about 24.8 days away from
            // baseTime wrap around.
            this.timeOffset = (int) (time - baseTime);
            this.flags = (short) flags;
            this.packed = (short) ((level << 8) | (type & 0xFF));
        }

        Sample(Sample o, long time) {
            this.value = o.value;
            this.timeOffset = (int) (time - baseTime);
            this.flags = o.flags;
            this.packed = o.packed;
        }

        /**
         * @return PPG signal level ranges between 0~2, or -1 if not available
         */
        public int getLevel() {
            // The byte cast restores the sign, so a level of -1 packed as 0xFF reads back as -1.
            return (byte) (packed >>> 8 & 0xff);
        }

        /**
         * @return the data type
         */
        public int getType() {
            return packed & 0xFF;
        }

        @Override
        public int getFlags() {
            return flags;
        }

        @Override
        public double getTime() {
            return baseTime + timeOffset;
        }

        @Override
        public double getValue() {
            int type = getType();
            boolean invalid = (type == 194 || type == 193) && value == 0;
            // For types 193 and 194, a value of 0 means no reading and is replaced by
            // defaultValue.
            return invalid ? defaultValue : value;
        }
    }

    /**
     * Constructs a SensorRecorder object
     *
     * @param ctx the current context
     */
    public SensorRecorder(Context ctx) {
        context = ctx.getApplicationContext();
    }

    private void bind() {
        if (snr == null) {
            // Flag 0 means the service is not created by this bind; onServiceConnected fires only
            // once the service is running. bound is set right away so start() will not bind twice.
            context.bindService(new Intent(context, SensorService.class), connection, 0);
            bound = true;
        }
    }

    private void unbind() {
        if (snr != null) {
            // The asker state is cleared only when this recorder had turned recording on.
            if (recording)
                snr.updatePpgAsker(false, TAG);
            snr.setUiConfigMode(false);
            snr.removeBleListener(sensorCallback);
            snr.updatePpgAsker(false, TAG);
            // Listener cleanup happens while snr is still set; the binding is released below.
            snr = null;
        }
        if (bound) {
            // A pending bind is released too, even before the service has connected.
            context.unbindService(connection);
            bound = false;
        }
    }

    private void appendSamples(Sample[] list) {
        if (list.length == 0) return;
        if (samples == null)
            samples = new ArrayList<>();
        // Drops the oldest samples so the list holds at most 3600 samples after appending.
        // Example: 3590 stored plus 20 new removes 10 first.
        for (int i = samples.size() + list.length - 3600; i > 0; i--)
            samples.remove(0);
        // The whole batch is reported with the type of its first sample.
        sampleType = list[0].getType();
        Collections.addAll(samples, list);
        if (listener != null)
            listener.onSamplesReceived(heartRate, sampleType, list);
    }

    /**
     * Set a listener for sensor events
     *
     * @param listener the listener to be added
     */
    public void setListener(IListener listener) {
        this.listener = listener;
    }

    /**
     * Set or stop PPG data recording
     *
     * @return the result of the request, or {@code false} if the sensor is not streaming
     */
    public boolean setRecording(boolean recording) {
        if (isStreaming()) {
            this.recording = recording;
            snr.setUiConfigMode(true);
            return snr.updatePpgAsker(recording, TAG);
        }
        return false;
    }

    /**
     * Set additional information represented by a name string
     *
     * @param name  the name of the attribute
     * @param value the value of the attribute
     */
    public void putExtra(String name, Object value) {
        // The map is created on first use. Its class name is kept as written.
        if (extras == null)
            extras = new androidx.collection.ArrayMap<>();
        extras.put(name, value);
    }

    /**
     * Reset recorder states: disconnect from the service, clear sample cache
     */
    public void reset() {
        unbind();
        listener = null;
        if (samples != null)
            samples.clear();
        if (extras != null)
            extras.clear();
    }

    /**
     * Get the current heart rate value received from sensor
     *
     * @return the current heart rate value received from sensor
     */
    public int getHeartRate() {
        return heartRate;
    }

    String getDeviceInfo() {
        return snr != null ? snr.getDebugInfo() : "";
    }

    /**
     * Get additional information represented by a name string
     *
     * @param name  the name of the attribute
     * @return the value of the attribute, or null if there's no such an attribute
     */
    public <T> T getExtra(String name) {
        if (extras != null) {
            try {
                // The unchecked cast cannot fail here. A wrong T shows up as a ClassCastException
                // at the caller.
                return (T) extras.get(name);
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Split all received samples into head and tail, the tail holding the last {@code unreadSize} samples.
     * The tail is empty if the sensor is not streaming or fewer samples were received
     * @return a pair of received samples, head and tail lists
     */
    public Pair<List<Sample>, List<Sample>> splitSamples(int unreadSize) {
        // The returned lists are views of the live sample list. Appending or trimming samples
        // later invalidates them.
        List<Sample> list = getSamples(), tail;
        int size = list.size();
        if (size >= unreadSize && isStreaming()) {
            int split = size - unreadSize;
            tail = list.subList(split, size);
            list = list.subList(0, split);
        } else {
            tail = Collections.emptyList();
        }
        return new Pair<>(list, tail);
    }

    /**
     * Get all received samples
     * @return all received samples
     */
    public List<Sample> getSamples() {
        if (samples == null)
            samples = new ArrayList<>();
        return samples;
    }

    /**
     * Whether the sensor is streaming PPG data
     *
     * @return {@code true} if the sensor is streaming, {@code false} if not
     */
    public boolean isStreaming() {
        if (snr != null) {
            int s = snr.getSnrState();
            // Only service states 2 and 5 count as streaming.
            return s == 2 || s == 5;
        }
        return false;
    }

    /**
     * Whether this recorder is bound to a sensor service
     *
     * @return {@code true} if currently bound to a service, {@code false} if not
     */
    public boolean isBound() {
        return snr != null;
    }

    /**
     * Start connecting to the sensor service
     */
    public void start() {
        // If a bind is still pending, this returns without resetting the base time.
        if (bound) return;
        long now = System.currentTimeMillis();
        // Rounds to the nearest whole second. Example: 12345678 ms becomes 12346000 ms. Samples
        // created before this keep offsets from the old base.
        baseTime = (now + 500) / 1000 * 1000;
        defaultValue = 0;
        bind();
    }
}
