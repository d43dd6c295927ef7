package com.pelvador.bluetooth.le.profile.jpod;

import com.pelvador.bluetooth.le.callback.BleEventAdapter;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;

import app.util.ProgressTracker;

/**
 * Define the callbacks commonly required by the BLE profiles.
 * */
public abstract class PodListener extends BleEventAdapter {
    public void onProgress(BleGattConnection conn, int wantProgress, int msPasted) {}
    public void onStatus(BleGattConnection conn, int status, int sdStat) {}
    public void onFinish(BleGattConnection conn) {}
    public void onStopped(BleGattConnection conn) {}

    /** called for every parsed record. */
    public void onRecord(BleGattConnection conn, JPodRecord rec, int sendProgress) {}

    /** called for one or more parsed records of specific type. */
    public void onData(BleGattConnection conn, Object dataObj, int sendProgress) {}

    /** called for every parsed raw data. */
    public void onRawData(BleGattConnection conn, int tag, byte[] data) {}

    public void onAck(BleGattConnection conn, int tag) {}

    public void onDevice(BleGattConnection conn, LocationData loc, int sendProgress) {
    }

    public void onVersion(BleGattConnection conn, int version) {}
    public void onPosition(BleGattConnection conn, AccelSample initPos) {}
    public void onReset(BleGattConnection conn) {}
    public void onBattery(BleGattConnection conn, int level) {}
    /**
     * index is this summary's position among numSums summaries delivered in one batch.
     */
    public void onDaySummary(BleGattConnection conn, int index, DaySummary sum, int numSums) {}
    public void onTimeSync(BleGattConnection gc, long prevTime, int syncInterval) {}
    public void onSteps(BleGattConnection gc, int step, int sendProgress) {}
    public void onJumps(BleGattConnection gc, int val, int sendProgress) {}
    public void onRevos(BleGattConnection gc, int val, int sendProgress) {}
    public void onError(BleGattConnection gc, int msgRes, ProgressTracker tracker) {}

    public void onConnected(BleGattConnection gc, int status) {}
    /** Result of a step polling start (0 = started). */
    public void onSensorStatus(BleGattConnection gc, int status) {}
    /** A firmware transfer ended. */
    public void onTransferDone(BleGattConnection gc) {}
    public void onDisconnected(BleGattConnection gc, int status) {}


}
