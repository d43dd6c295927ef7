/*
 * Routes incoming sensor notifications either to Q60Frame decoding or to measure parsing, and
 * posts each result to the owning service manager. createRecord first works out the device model
 * once per activation. Buffers flagged with 0xc0 in their first byte go to buildFrame, which gives
 * frames evenly spaced timestamps and attaches the latest heart rate. Other buffers become
 * Q60Measure or Q6xHRMeasure records, and the latter update the heart rate used for later frames.
 * Characteristic read and write callbacks go either to the embedded TextPageProfile or to the base
 * class, depending on which owner the packet names. onActivate resets the model, timing and
 * heart-rate state.
 */
package com.pelvador.bluetooth.le.profile.sensor;

import android.bluetooth.BluetoothGattCharacteristic;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.ByteUtils;
import com.pelvador.bluetooth.le.profile.cycling.CyclingData;
import com.pelvador.bluetooth.le.profile.jpod.BaseProfile;
import com.pelvador.bluetooth.le.profile.jpod.JPodBleProfile;
import com.pelvador.bluetooth.le.profile.jpod.JPodServiceManager;

public class Q60Profile extends BaseProfile implements TextPageProfile.ProfileProvider {
    /**
     * The value stays null until it is resolved from the device model, so the lookup runs once per
     * activation.
     */
    private Boolean isQ6x = null;
    private TextPageProfile dataHandler;
    private boolean reading;
    /**
     * The value is -1 until a Q6xHRMeasure arrives, and it is copied into each frame built
     * afterwards.
     */
    private int heartRate;

    /**
     * Both fields drive buildFrame's timestamps and are reset to 0 on activation.
     */
    private long lastRecvTime;
    private long lastEmitTime;

    public Q60Profile(JPodServiceManager owner) {
        super(owner);
        dataHandler = new TextPageProfile(0, owner);
    }

    private Q60Frame buildFrame(long recvTime, byte[] buf) {
        long timestamp;
        // After a gap of more than 1500 ms the clock resyncs to the received second minus one
        // second, but never earlier than one second after the last frame. For example,
        // lastEmitTime 10000 and recvTime 20345 give max(19000, 11000) = 19000. Closer arrivals
        // are spaced exactly 1000 ms apart.
        if (recvTime - lastRecvTime > 1500) {
            timestamp = Math.max((recvTime / 1000) * 1000 - 1000, lastEmitTime + 1000);
        } else {
            timestamp = lastEmitTime + 1000;
        }

        Q60Frame result = Q60Frame.FACTORY.create(timestamp, buf);
        // The clock state advances only when a frame was parsed, so rejected buffers do not shift
        // later timestamps.
        if (result != null) {
            result.setHr(heartRate);
            lastEmitTime = timestamp;
            lastRecvTime = recvTime;
        }

        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected CyclingData createRecord(byte[] buf, int offset, long recvTime, CyclingData lastItem) {
        if (isQ6x == null) {
            isQ6x = BleUuids.isQ6xModel(owner.getDeviceInfo().getModel());
        }

        // A frame is posted directly and null is returned, so frames are never passed back as
        // CyclingData.
        if (ByteUtils.hasFlag(buf[0], 0xc0)) {
            Q60Frame frame = buildFrame(recvTime, buf);
            if (frame != null) {
                owner.postEvent(BaseProfile.MSG_DATA, frame);
            }

            return null;
        }

        // The model check decides which measure class the parser builds.
        CyclingData result = Q60Measure.parse(isQ6x ? Q6xHRMeasure.class : Q60Measure.class, buf, offset, recvTime, lastItem);
        if (result == null) {
            return null;
        }

        if (result instanceof Q6xHRMeasure) {
            heartRate = ((Q6xHRMeasure)result).getHeartRate();
        }

        // The owner must implement DataBlock, or this cast throws.
        DataBlock block = (DataBlock)owner;
        // Only the high byte of the flags selects the group.
        switch (((Q60Measure)result).getFlags() & 0xff00) {
            case 0x0300:
            case 0x0b00:
            case 0x1c00:
                // Drop the stored measure for these flag groups
                block.setLastMeasure(null);
                break;
        }

        block.postEvent(BaseProfile.MSG_DATA, result);
        return result;
    }

    boolean setSendMode(boolean enable) {
        // The reading state changes only when the data handler accepts the new flags.
        if (dataHandler.setFlags(true, enable)) {
            reading = enable;
            return true;
        }

        return false;
    }

    @Override
    public TextPageProfile getTextPageProfile() {
        return dataHandler;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic chr, Object annotation, int state) {
        Object owner = null;
        // Annotations that are not packets leave owner null, so they fall through to the base
        // class.
        if (annotation instanceof JPodBleProfile.Packet) {
            owner = ((JPodBleProfile.Packet)annotation).owner;
        }

        if (owner == dataHandler) {
            dataHandler.onCharacteristicWrite(chr, annotation, state);
        } else {
            super.onCharacteristicWrite(chr, annotation, state);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic chr, Object annotation, int state) {
        Object owner = null;
        if (annotation instanceof JPodBleProfile.Packet) {
            owner = ((JPodBleProfile.Packet)annotation).owner;
        }

        if (owner == dataHandler) {
            dataHandler.onCharacteristicRead(chr, annotation, state);
        } else {
            super.onCharacteristicRead(chr, annotation, state);
        }
    }

    @Override
    protected void onActivate() {
        super.onActivate();
        dataHandler.onActivate();
        // Clearing the model forces createRecord to look it up again on the next record.
        isQ6x = null;

        reading = false;
        heartRate = -1;

        lastRecvTime = 0;
        lastEmitTime = 0;
    }

    @Override
    protected void cancelPoll() {
        super.cancelPoll();
        dataHandler.activate();
        // Unlike onActivate, this resolves the model right away, from the device's own info.
        isQ6x = BleUuids.isQ6xModel(getDevice().getDeviceInfo().getModel());
    }
}
