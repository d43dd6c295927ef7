/*
 * Runs a Bluetooth LE tracker session on its own looper thread: every command reaches it as a
 * message code handled by MessageHandler, and every callback from the Q60 and heart-rate profiles
 * arrives through one PodListener. The listener updates shared host state (measuring,
 * sessionActive, awaiting, switchId, retryCount, pendingTransfer, the pending settings block)
 * before forwarding events to SensorService callbacks, GpsTracker and EpoDownloadTask. Timed
 * messages drive the session: 901 ends a role switch, 902 restores the sensor state, 903 runs a
 * sync tick, and 904, 905 and 906 check pairing, reconnection and idle connections.
 * onLooperPrepared must finish before any message is handled, and message -1 tears everything
 * down.
 */
package com.pelvador.ilib.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.BleSupport;
import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.gatt.ConnectionManager;
import com.pelvador.bluetooth.le.profile.BleDeviceInfo;
import com.pelvador.bluetooth.le.profile.heartrate.HeartRateProfile;
import com.pelvador.bluetooth.le.profile.jpod.JPodProfile;
import com.pelvador.bluetooth.le.profile.jpod.JPodRecord;
import com.pelvador.bluetooth.le.profile.jpod.LocationData;
import com.pelvador.bluetooth.le.profile.jpod.PodListener;
import com.pelvador.bluetooth.le.profile.jpod.firmware.FirmwareImage;
import com.pelvador.bluetooth.le.profile.sensor.DeviceSettings;
import com.pelvador.bluetooth.le.profile.sensor.Q60DeviceProfile;
import com.pelvador.bluetooth.le.profile.sensor.Q60Frame;
import com.pelvador.bluetooth.le.profile.sensor.Q60Measure;
import com.pelvador.bluetooth.le.profile.sensor.Q6xHRMeasure;
import com.pelvador.bluetooth.le.profile.sensor.SettingsBlock;
import com.pelvador.ilib.DeviceCatalog;
import com.pelvador.ilib.ProgressListener;
import com.pelvador.ilib.StorageUtils;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.epo.EpoManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

import app.log.Logger;
import app.util.CommonUtils;
import app.util.ProgressTracker;
import app.util.CallbackRegistry.MessagePayload;

/**
 * Everything below runs on this thread's looper, so the listener callbacks and message handlers
 * share the fields without locking; profiles are built with getLooper().
 */
class TrackerHost extends LooperThread {
    private static final String TAG = TrackerHost.class.getSimpleName();
    /**
     * Used as the Handler token for runnables posted by scheduleRetry, which message 514 cancels
     * when listening stops; sendAction shortens its reconnect check from 30000 to 5000 ms when
     * handed this token.
     */
    private static final Object TOKEN = "WOODMAN";

    /**
     * Set in the constructor and cleared only by release; almost every path reads settings and
     * state from it.
     */
    SensorService sensorService;
    /**
     * Owns the screen and CPU wake locks taken during a transfer and released after it or after a
     * sync tick.
     */
    ProgressListener idleTimer;
    /**
     * Created in onLooperPrepared only when BLE is available; while it is null, MessageHandler
     * drops every message except -1 and the GPS codes.
     */
    Q60DeviceProfile q60Profile;
    HeartRateProfile hrmProfile;
    private ConnectionManager connector;
    /**
     * Built in onLooperPrepared whether or not BLE exists; its currentState() of 0 is the
     * condition that lets record sync and auto-sync start.
     */
    GpsTracker syncPolicy;

    /**
     * Built by connectQ60 from the saved device and set to null by disconnectDevice; reconnect
     * attempts are skipped while its state is 1 or 2.
     */
    private BleDevice device;
    private EpoDownloadTask recordSync;

    /**
     * A settings block waiting to be confirmed; while it is non-null, measurements resend it at
     * most every 5000 ms through message 300 until onAck reports GATT_SUCCESS.
     */
    private DeviceSettings lastMeasure;
    private long lastMeasureTime;
    private boolean hasMeasure;
    /**
     * Set when the bond of our device changes; the next measurement consumes it and clears the
     * profile flags.
     */
    private boolean pendingCheck;
    boolean syncEnabled;
    /**
     * Ensures a measurement that needs recovery records the device as incomplete only once per
     * connection; cleared on disconnect.
     */
    boolean reported;
    /**
     * True from the first Q60Measure after a connection until the JPod disconnects; gates delayed
     * message delivery and the idle-disconnect check.
     */
    boolean measuring;
    /**
     * True while a transfer runs or has been accepted; startRole returns early when this and
     * awaiting are both set.
     */
    boolean sessionActive;
    private boolean awaiting;
    /**
     * Set when progress 5 succeeds; connectQ60 consumes it to keep sensor state 8 if the peer is
     * still in role 3.
     */
    private boolean switchPending;
    /**
     * Armed by connectDevice when the unnamed flag is not yet 1; the first successful connection
     * to a device without a name sets the flag and disarms it.
     */
    private boolean pendingRetry;
    boolean roleSwitch;
    private boolean hrmContact;
    private boolean connectedFlag;
    /**
     * Sensor state from the latest measurement; canSync refuses while it is 3 or 5.
     */
    private int lastSensorState;
    /**
     * Status from the latest onBattery or onProgress; onTransferDone counts the transfer a success
     * only when it equals GATT_SUCCESS.
     */
    private int lastStatus;
    /**
     * -1 means no rate has been measured on this connection; reset on disconnect.
     */
    private int lastRate = -1;
    /**
     * Count of outstanding holds changed by sendAction; checkReconnect and the 905 path act only
     * when it is 0, and the 904 path only when it is above 0.
     */
    private int retryCount;
    /**
     * Consecutive sync ticks that could not sync; at 10 or more the next tick is pushed out to 30
     * minutes.
     */
    private int idleCount;
    /**
     * Role requested by the current switch, or -1 for none; onJPodConnected chooses the follow-up
     * step from it.
     */
    private int switchId = -1;

    /**
     * Image for the current transfer, stored by startRole and cleared when the transfer ends,
     * fails or times out.
     */
    private FirmwareImage pendingTransfer;
    WatchSettings.DeviceVersionInfo deviceInfo = new WatchSettings.DeviceVersionInfo();
    /**
     * Token object for delayed role switches posted by sendRoleDelayed, so resetAll can cancel
     * just those runnables.
     */
    private final Object handlerLock = new Object();

    /**
     * Single listener shared by both profiles; each callback runs on this thread and updates host
     * state before forwarding.
     */
    private final PodListener listener = new PodListener() {
        @Override
        public void onConnected(BleGattConnection connection, int newRole) {
            Logger.info(TAG, "onActiveRoleChanged, newRole="+newRole);
        }

        @Override
        public void onDisconnected(BleGattConnection connection, int reason) {
            sensorService.mSnrCallbacks.onDisconnected(connection, reason);
        }

        @Override
        public void onConnectionStateChanged(BleGattConnection connection, BleDevice bleDevice, int status, int newState) {
            Logger.info(TAG, "onConnectionStateChange(), device="+ bleDevice.getDisplayName()+"("+ bleDevice.getAddress()+"), status="+ status+", newState="+newState);
            // Only a successful connect to a device whose Android name is null sets the unnamed
            // flag, and only once per connectDevice call.
            if (pendingRetry && newState == BluetoothProfile.STATE_CONNECTED && bleDevice.getDevice().getName() == null && status == BluetoothGatt.GATT_SUCCESS) {
                pendingRetry = false;
                sensorService.getSettings().setUnnamedFlag(1);
            }

            // Only JPod connections drive session setup and teardown; a STATE_CONNECTED report
            // with a failing status is ignored here.
            if (connection instanceof JPodProfile) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        if (status != BluetoothGatt.GATT_SUCCESS)
                            break;
                        onJPodConnected((JPodProfile) connection);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        onJPodDisconnected((JPodProfile) connection);
                        break;
                }
            }

            // Host state is updated first so the service and the GPS tracker see the new session
            // state when they are notified.
            sensorService.onConnectionStateChanged(connection, bleDevice, status, newState);

            syncPolicy.onConnectionStateChanged(connection, bleDevice, status, newState);
        }

        @Override
        public void onStatus(BleGattConnection connection, int status) {
            sensorService.onBleReady(connection, status);
        }

        @Override
        public void onTimeSync(BleGattConnection connection, long value, int status) {
            // On success the value is stored as the auth code and saved; a nonzero code also
            // schedules a check 100 ms later.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                deviceInfo.authCode = value;
                sensorService.getSettings().saveVersionInfo(deviceInfo);
                if (value != 0)
                    sensorService.scheduleIcuCheck(100);
            }
            sensorService.mSnrCallbacks.onTimeSync(connection, value, status);
        }

        @Override
        public void onSteps(BleGattConnection connection, int value, int status) {
            sensorService.mSnrCallbacks.onSteps(connection, value, status);
        }

        @Override
        public void onJumps(BleGattConnection connection, int value, int status) {
            // A positive jump count while auto-sync is on starts a record sync, subject to
            // maybeSyncRecords' own checks.
            if (status == BluetoothGatt.GATT_SUCCESS && syncEnabled && value > 0)
                maybeSyncRecords();
            sensorService.mSnrCallbacks.onJumps(connection, value, status);
        }

        @Override
        public void onCharacteristicValue(BleGattConnection connection, UUID characteristic, Object value) {
            boolean flag = false;

            if (value instanceof Q60Measure) {
                Q60Measure measure = (Q60Measure)value;
                // The first measurement after a connection starts the session: it cancels the
                // pending role restore and idle check, sets sensor state 2, and may arm sync and
                // reconnect checks.
                if (!measuring) {
                    measuring = true;
                    sessionActive = false;
                    removeSyncMessages();
                    int snrState = sensorService.getSnrState();
                    // Passes true to setSnrState only when the previous state was 3 or 4.
                    boolean dfuFlag = snrState == 3 || snrState == 4;
                    sensorService.setSnrState(2, dfuFlag);

                    // Measurement data arrived, so the 40-second idle-disconnect check armed by
                    // onJPodConnected is no longer needed.
                    handler.removeMessages(906);
                    if (syncEnabled)
                        scheduleSync(-1);
                    // Arms the reconnect check 30 s out only if no hold is outstanding and none is
                    // queued, so repeated measurements do not keep pushing it back.
                    if (retryCount == 0 && !handler.hasMessages(905))
                        CommonUtils.replaceMessage(handler, 905, 0, 0, null, 30000);
                    // SESSION_START
                    flag = true;
                }
                if (measure.needsRecovery() && !reported) {
                    reported = true;
                    sensorService.getSettings().addDfuIncomplete(device.getAddress());
                }
                if (pendingCheck) {
                    pendingCheck = false;
                    q60Profile.setFlags(false, false);
                }

                // Throttles resends of the pending block: with lastMeasureTime at 10000, a
                // measurement at 14000 sends nothing and one at 15000 posts message 300 and moves
                // the mark to 15000.
                if (lastMeasure != null) {
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastMeasureTime >= 5000L) {
                        CommonUtils.replaceMessage(handler, 300, hasMeasure ? 1 : 0, 0, lastMeasure, 0);
                        lastMeasureTime = now;
                    }
                }

                if (sensorService.inCall && measure.isCallRejected()) {
                    CommonUtils.endCall(sensorService);
                }

                // Cached for canSync, which runs later from the sync alarm.
                lastSensorState = measure.getSensorState();
                lastRate = measure.getRate();
                // Heart-rate contact is true only for a Q6xHRMeasure that reports the HRM on;
                // canSync then requires connectedFlag.
                hrmContact = (value instanceof Q6xHRMeasure) &&
                        ((Q6xHRMeasure) value).isHrmOn();
            } else {
                flag = false;
            }

            // Raw Q60Frame values go only to the service, not to the GPS tracker.
            if (!(value instanceof Q60Frame))
                syncPolicy.onCharacteristicChanged(connection, characteristic, value);

            // flag is true only for the measurement that started the session.
            sensorService.onDataReceived(connection, characteristic, value, flag);
        }

        @Override
        public void onRevos(BleGattConnection connection, int value, int status) {
            sensorService.mSnrCallbacks.onRevos(connection, value, status);
        }

        @Override
        public void onBattery(BleGattConnection connection, int percentage) {
            // percentage carries a status here: 200 asks for a role switch to 3, GATT_SUCCESS
            // starts the transfer, and any other value ends it.
            JPodProfile peer = (JPodProfile) connection;
            if (percentage == 200) {
                // The transfer goes on once the role switch is done
                sessionActive = false;
                scheduleRoleChange(3);
                return;
            } else {
                clearRoleMessage();
                lastStatus = percentage;
                awaiting = true;
                String address = device.getAddress();
                // When the image has a String tag, it is appended to the address, so incomplete
                // entries can be told apart by image.
                if (pendingTransfer.tag != null && pendingTransfer.tag instanceof String)
                    address += pendingTransfer.tag.toString();
                if (percentage == BluetoothGatt.GATT_SUCCESS) {
                    // Holds the screen on for up to 1800000 ms (30 minutes) while the transfer
                    // runs; onTransferDone releases it.
                    idleTimer.acquireScreenWakeLock(1800000L);
                    sessionActive = true;
                    roleSwitch = true;
                    sensorService.setSnrState(9, true);
                } else {
                    pendingTransfer = null;
                    sessionActive = false;
                    roleSwitch = false;
                    // Returns the peer to role 0 one second later through sendRole.
                    sendRole(0);
                }
                // Every status except 303 and 132, success included, records the device as
                // incomplete; onTransferDone removes the entry only when the transfer succeeds.
                if (percentage != 303 && percentage != 132)
                    sensorService.getSettings().addDfuIncomplete(address);
            }
            sensorService.mSosCallbacks.onCharacteristicChanged(connection, null, percentage);
        }

        @Override
        public void onTransferDone(BleGattConnection connection) {
            // lastStatus holds the last status from onBattery or onProgress, so a failed progress
            // step turns the end into a failure.
            boolean success = lastStatus == BluetoothGatt.GATT_SUCCESS;
            JPodProfile pod = (JPodProfile) connection;
            WatchSettings ws = sensorService.getSettings();
            if (success) {
                ws.setDfuLang(pendingTransfer.getLanguage());
                ws.removeDfuIncomplete(device.getAddress());
            }

            // Settings are sent again unless both high flag bits are set
            int flags = pendingTransfer.getFlags();
            // With flags 0x00000001 the mask 259 matches and the high bits are not both set, so a
            // fresh settings block is queued; with 0x41000001 or 0x01000000 nothing is queued.
            if ((flags & 0x41000000) != 0x41000000 && (flags & 259) != 0) {
                DeviceSettings settings = ws.buildWatchInfo();
                lastMeasure = settings;
                // The queued block is sent by the next measurement through the 5-second resend
                // path.
                hasMeasure = true;
            }

            pendingTransfer = null;
            sessionActive = false;
            awaiting = false;
            roleSwitch = false;
            sensorService.mSosCallbacks.onCharacteristicWrite(connection, lastStatus);
            // Session fields are cleared before the peer is reset and returned to role 0, so a new
            // startRole is not blocked by awaiting.
            pod.applyState(0);
            sendRole(0);
            sensorService.setSnrState(-1, true);

            idleTimer.releaseScreenWakeLock(true);
        }

        @Override
        public void onProgress(BleGattConnection connection, int progress, int status) {
            // Kept so onTransferDone judges success by the most recent step.
            lastStatus = status;
            sensorService.mSosCallbacks.onRemoteRssiRead(connection, progress, status);
            if (progress == 5 && status == BluetoothGatt.GATT_SUCCESS) {
                switchPending = true;
            }
        }

        @Override
        public void onStatus(BleGattConnection connection, int status, int errorCode) {
            // Error 200 means the peer must switch to role 1 first; scheduleRoleChange arms a
            // 40-second timeout, and onJPodConnected starts the sync once the role is 1.
            if (errorCode == 200)
                scheduleRoleChange(1);
            else {
                // Any other code cancels the role timeout and hands the result to the download
                // task.
                clearRoleMessage();
                recordSync.onDownloadBegin(status, errorCode);
            }
        }

        @Override
        public void onFinish(BleGattConnection connection) {
            recordSync.onDownloadEnd();
        }

        @Override
        public void onRecord(BleGattConnection connection, JPodRecord record, int user) {
            recordSync.onRecord(record, user);
        }

        @Override
        public void onData(BleGattConnection connection, Object data, int type) {
            if (data instanceof DeviceSettings) {
                // Reads the 24-hour time format from settings data before forwarding it.
                sensorService.timeFormat24h = ((DeviceSettings)data).getFlag80();
            }
            sensorService.mSnrCallbacks.onData(connection, data, type);
        }

        @Override
        public void onError(BleGattConnection connection, int errorCode, ProgressTracker tracker) {
            // Code 1 feeds the record download and code 3 the SOS callbacks; other codes are
            // dropped.
            switch (errorCode) {
                case 1:
                    recordSync.onDataReceived(errorCode, tracker);
                    break;
                case 3:
                    sensorService.mSosCallbacks.onResult(errorCode, tracker);
                    break;
            }
        }

        @Override
        public void onDevice(BleGattConnection connection, LocationData value, int status) {
            recordSync.jpodProfile = value;
            sensorService.mSnrCallbacks.onDevice(connection, value, status);
        }

        @Override
        public void onDeviceInfo(BleGattConnection connection, BleDeviceInfo deviceInfo) {
            // The local device and the deviceInfo parameter shadow the fields, so the saved
            // version info is reached through TrackerHost.this.
            BleDevice device = connection.getDevice();

            if (connection instanceof JPodProfile) {
                String model = deviceInfo.getModel();
                TrackerHost.this.deviceInfo.devId = connection.getDevice().getAddress();
                TrackerHost.this.deviceInfo.model = model;
                TrackerHost.this.deviceInfo.serial = deviceInfo.getSerialNumber();
                TrackerHost.this.deviceInfo.fwVersion = deviceInfo.getFirmwareVersion();
                TrackerHost.this.deviceInfo.hwVersion = deviceInfo.getHardwareRevision();
                sensorService.getSettings().saveVersionInfo(TrackerHost.this.deviceInfo);
                // The date sync's reply (onTimeSync) carries the watch's auth code.
                if (((JPodProfile) connection).getActiveIndex() == 0)
                    ((JPodProfile) connection).syncDate();
                // Recorded per connection; canSync allows sync with heart-rate contact only when
                // it is true.
                connectedFlag = q60Profile.isSupported();
            }

            sensorService.onDeviceInfo(connection, deviceInfo);
        }

        @Override
        public void onAck(BleGattConnection connection, int token) {
            // A successful ack confirms the pending settings block and stops its resends.
            if (token == BluetoothGatt.GATT_SUCCESS) {
                lastMeasure = null;
                hasMeasure = false;
            }
            sensorService.mSnrCallbacks.onAck(connection, token);
        }
    };

    /**
     * Only stores the service; the handler, connector and profiles are created on the looper
     * thread in onLooperPrepared.
     */
    public TrackerHost(int id, SensorService service) {
        super(TAG, true);
        this.sensorService = service;
    }

    /**
     * Handles 905: reconnects only when the peer is in role 0, the base is ready, no hold is
     * outstanding, no PPG askers exist and reconnect is not suppressed.
     */
    private void checkReconnect() {
        int peerRole = q60Profile.getActiveIndex();
        if (peerRole == 0) {
            boolean paired = q60Profile.isBaseReady();
            boolean connect = false;
            if (paired && retryCount == 0)
                connect = true;
            if (connect) {
                boolean hasAskers = sensorService.hasPpgAskers(false);
                boolean suppressed = sensorService.getSettings().isReconnectSuppressed();
                if (hasAskers || suppressed)
                    connect = false;
            }
            if (connect) {
                q60Profile.bindDevice(false);
                // While the GPS tracker listens, scheduleRetry repeats the cycle: after 120 s it
                // adds a hold, and 5 s later releases it, which re-arms 905 with the 5000 ms
                // delay.
                if (syncPolicy.listening)
                    scheduleRetry(TOKEN, 120000, 5000);
            }
        }
    }

    /**
     * A peer found in a nonzero role with no switch requested (switchId -1) and no role switch
     * underway is sent back to role 0; for example role 3 with switchId -1 and roleSwitch false
     * calls switchFeature(0).
     */
    private void onJPodConnected(JPodProfile pod) {
        int role = pod.getActiveIndex();
        boolean flag = roleSwitch;
        int target = switchId;
        if (target != role && target == -1 && role != 0 && !flag) {
            Logger.warn(TAG, "onJPodDeviceConnected, ROLE not match! curRoleId=" + pod.getActiveIndex() + ", switchId=" + switchId);
            pod.switchFeature(0);
        } else {
            sensorService.setSnrState(1, false);
            handler.removeMessages(906);

            // The requested role picks the next step: role 0 or none arms the 40-second idle
            // check, role 1 starts record sync, and role 3 resumes the transfer saved by
            // startRole.
            switch (switchId) {
                case -1:
                case 0:
                    CommonUtils.replaceMessage(handler, 906, 0, 0, null, 40000);
                    break;
                case 1:
                    maybeSyncRecords();
                    break;
                case 3:
                    startRole(pendingTransfer);
                    break;
            }
        }
    }

    /**
     * Resets all per-connection state so the next connection starts a new session, then cancels
     * the sync alarm and the 904, 905 and 906 checks.
     */
    private void onJPodDisconnected(JPodProfile pod) {
        sensorService.setSnrState(0, false);
        measuring = false;
        reported = false;
        lastRate = -1;
        lastSensorState = 0;
        hrmContact = false;
        connectedFlag = false;
        lastMeasureTime = 0;
        deviceInfo.clear();

        clearSyncData();
        handler.removeMessages(904);
        handler.removeMessages(905);
        handler.removeMessages(906);
    }

    /**
     * Handles 902, which sendRoleDelayed arms 40 s after a switch to role 0 in UI config mode; it
     * restores state 2 while measuring, otherwise 1 or 0 from the BLE connection state.
     */
    private void updateRole() {
        boolean dfu = sensorService.getSnrState() == 5;

        if (measuring) {
            sensorService.setSnrState(2, !dfu);
        } else {
            int role = sensorService.getBleConnState();
            // The second argument is false only when the current state is 5.
            sensorService.setSnrState(role == 2 ? 1 : 0, !dfu);
        }
    }

    /**
     * Handles 901 when a role switch has not finished within 40 s: it reports status 203 through
     * the callback for that role, then clears the transfer and switch and reconnects if the
     * profile is still connected.
     */
    private void onRoleAction(final int tag) {
        switch (tag) {
            case 1:
                listener.onStatus(q60Profile, 0, 203);
                break;
            case 2:
                listener.onVersion(q60Profile, 203);
                break;
            case 3:
                // Status 203 takes onBattery's failure branch, which sends the peer back to role 0
                // and records the device as incomplete.
                listener.onBattery(q60Profile, 203);
                break;
        }

        pendingTransfer = null;
        switchId = -1;
        q60Profile.applyState(0);
        if (q60Profile.getState() == BluetoothProfile.STATE_CONNECTED)
            connector.resetAndConnect(q60Profile);
    }

    /**
     * Handles -1: it empties the queue and quits the looper first, then stops GPS and shuts down
     * the connector and profile before dropping references.
     */
    private void release() {
        handler.removeCallbacksAndMessages(null);
        quit();
        if (syncPolicy != null)
            syncPolicy.stopGps(true);
        if (connector != null) {
            connector.shutdown();
            connector = null;
        }
        if (q60Profile != null) {
            q60Profile.release();
            q60Profile = null;
        }
        idleTimer.releaseAll();
        idleTimer = null;
        recordSync = null;
        handler = null;
        sensorService = null;
    }

    private void applyProfileConfig(SettingsBlock config) {
        q60Profile.writeSettings(config);
    }

    private void applyMeasureSettings(boolean enabled, int q, int freq, int hoursTag, String extra) {
        q60Profile.setAlarmConfig(enabled, q, freq, hoursTag, extra);
    }

    private void sendTextValue(final String text, int tag) {
        q60Profile.setTextAt(text, tag);
    }

    private void sendMessageText(boolean enabled, String text) {
        q60Profile.setTextFlag(enabled, text);
    }

    private void stopJPodData() {
        JPodProfile peer = (JPodProfile)q60Profile;
        if (peer != null)
            peer.requestStop();
    }

    private void setConfigIndex(int index) {
        q60Profile.setMode(index);
    }

    /**
     * Stores the block so measurements keep resending it until it is acknowledged; hasMeasure is
     * only ever set here, and it is cleared by the ack.
     */
    private void setMeasure(DeviceSettings config, boolean enabled) {
        lastMeasure = config;
        if (enabled)
            hasMeasure = true;
        q60Profile.sendBlock(config, hasMeasure);
        lastMeasureTime = SystemClock.elapsedRealtime();
    }

    private void setAutoMode(boolean enabled) {
        q60Profile.setOption(enabled);
    }

    /**
     * After delayMs the worker adds one hold through sendAction(1), and intervalMs later the latch
     * removes it; both run under token, and any earlier runnables with that token are removed
     * first.
     */
    private void scheduleRetry(final Object token, int delayMs, final int intervalMs) {
        final Runnable latch = new Runnable() {
            @Override
            public void run() {
                sendAction(-1, token);
            }
        };

        final Runnable worker = new Runnable() {
            @Override
            public void run() {
                // Skips the cycle when a hold is already outstanding, so the counter is not pushed
                // above holds it does not own.
                if (retryCount == 0) {
                    sendAction(1, token);
                    CommonUtils.postAtTime(handler, latch, token, intervalMs);
                }
            }
        };
        handler.removeCallbacksAndMessages(token);
        CommonUtils.postAtTime(handler, worker, token, delayMs);
    }

    private void setDeviceMode(int mode) {
        q60Profile.setIntValue(mode);
    }

    /**
     * Replaces any pending 902 so the sensor state is restored 40 s after the last request.
     */
    private void scheduleTimeout() {
        CommonUtils.replaceMessage(handler, 902, 0, 0, null, 40000);
    }

    /**
     * switchId tells onJPodConnected what to do once the peer reconnects in the new role; 901
     * fires onRoleAction after 40 s unless clearRoleMessage cancels it.
     */
    private void scheduleRoleChange(int role) {
        this.switchId = role;
        CommonUtils.replaceMessage(handler, 901, role, 0, null, 40000);
    }

    /**
     * Sync needs package flag 2 and an idle GPS tracker (state 0); otherwise the request is
     * silently dropped.
     */
    private void maybeSyncRecords() {
        if (!DeviceCatalog.checkPackageFlag(sensorService, 2))
            return;
        if (syncPolicy.currentState() != 0)
            return;
        recordSync.start();
    }

    /**
     * Cancels the role timeout, the 902 restore and the sync alarm before stopping the download
     * task.
     */
    private void resetSync() {
        clearRoleMessage();
        removeSyncMessages();
        clearSyncData();
        recordSync.stop();
    }

    /**
     * Message 310 passes its arg1 to the profile's date sync.
     */
    private void stopMeasure(int key) {
        q60Profile.syncDate(key);
    }

    /**
     * The image is stored first so a reconnect in role 3 can resume it through onJPodConnected.
     */
    private void startRole(FirmwareImage image) {
        pendingTransfer = image;

        if (sessionActive && awaiting)
            return;

        // A battery level of -1 counts as unknown and does not block. Too low a level reports 303.
        int required = q60Profile.getDelay() + image.getBatBias();
        // For example, a delay of 20 plus a bias of 10 needs 30: a reading of 25 reports 303,
        // while 30 or -1 goes on.
        if (required > 0) {
            int avail = q60Profile.readProfileValue(false);
            if (avail != -1 && avail < required) {
                listener.onBattery(q60Profile, 303);
                return;
            }
        }

        int peerRole = q60Profile.getActiveIndex();
        // Role 3 starts the transfer now; any other nonzero role reports 301; role 0 asks for an
        // immediate switch to 3 and reports 301 if the profile refuses it.
        if (peerRole == 3) {
            sessionActive = true;
            awaiting = false;
            sensorService.setSnrState(8, false);
            q60Profile.startTransfer(pendingTransfer, new ProgressTracker());
        } else if (peerRole != 0) {
            listener.onBattery(q60Profile, 301);
        } else {
            if (!sendRoleDelayed(3, 0))
                listener.onBattery(q60Profile, 301);
        }
    }

    private void clearSyncData() {
        sensorService.cancelAlarm("SYNC_DATA");
    }

    private void removeSyncMessages() {
        handler.removeMessages(902);
    }

    private void clearRoleMessage() {
        switchId = -1;
        handler.removeMessages(901);
    }

    /**
     * Sync needs auto-sync on, sensor state 2, a sensor state other than 3 or 5, and either no
     * heart-rate contact or a supported profile.
     */
    private boolean canSync() {
        int state = sensorService.getSnrState();
        if (!syncEnabled)
            return false;
        if (state != 2)
            return false;
        if (lastSensorState == 3 || lastSensorState == 5)
            return false;
        if (hrmContact && !connectedFlag)
            return false;
        return true;
    }

    /**
     * Returns 0 when BLE is unusable or the adapter is off, -1 without package flag 1, and 2 when
     * ready; connectDevice gives up on 0 or less.
     */
    private int checkBluetoothState() {
        if (!sensorService.isBleUsable())
            return 0;
        if (!DeviceCatalog.checkPackageFlag(sensorService, 1))
            return -1;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled())
            return 0;
        return 2;
    }

    /**
     * Handles 907 and sync ticks: when EPO is enabled, checks the cache in the app's private
     * directory.
     */
    private void saveSnapshot() {
        if (!sensorService.getSettings().isEpoEnabled())
            return;
        File cache = StorageUtils.getPrivateDir(sensorService, null);
        EpoManager.getInstance(sensorService, cache).checkCacheValidity(false, null);
    }

    /**
     * Handles 231: it cancels only the delayed role switches queued under handlerLock, resets the
     * profile, and turns auto-sync off before requesting flags.
     */
    private void resetAll(boolean disconnected) {
        handler.removeCallbacksAndMessages(handlerLock);
        q60Profile.applyState(0);
        setSyncing(false);
        q60Profile.requestFlags(disconnected, true);
    }

    /**
     * Connects only a complete saved HRM that is neither connecting (1) nor connected (2); returns
     * true when an entry was added so connectDevice counts it.
     */
    private boolean connectHrm(boolean automatic) {
        WatchSettings ws = sensorService.getSettings();
        WatchSettings.SavedDevice saved = ws.getDeviceInfoFor(BleUuids.HRM);
        if (saved != null && saved.isComplete()) {
            int state = hrmProfile.getState();
            if (state != 1 && state != 2) {
                BleDevice device = new BleDevice(saved.address, saved.uuid);
                device.setDisplayName(saved.name);
                connector.addEntry(hrmProfile, device, getConnectTimeout());
                // connectDevice passes false and calls reconnectFirst once after queuing every
                // profile.
                if (automatic)
                    connector.reconnectFirst();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false without building a new device while the current one is in state 1 or 2.
     */
    private boolean connectQ60(boolean automatic) {
        WatchSettings ws = sensorService.getSettings();
        WatchSettings.SavedDevice saved = ws.getDeviceInfo();
        if (saved != null && saved.isComplete()) {
            if (device != null) {
                int state = device.connectionState;
                if (state == 1 || state == 2)
                    return false;
            }

            device = new BleDevice(saved.address, saved.uuid);
            recordSync.device = device;
            // The saved name is filled in from the resolved display name only when it is empty and
            // the UI is not in config mode.
            if (TextUtils.isEmpty(saved.name) && !TextUtils.isEmpty(device.getDisplayName()) &&
                    !sensorService.uiConfigMode) {
                saved.name = device.getDisplayName();
                ws.saveDevice(saved);
            }
            device.setDisplayName(saved.name);
            String custom = DeviceCatalog.DEVICE_MATCHER.displayNames.get(device.getDisplayName());
            if (custom != null)
                device.setCustomName(custom);

            connector.addEntry(q60Profile, device, getConnectTimeout());
            // Clears any leftover switch so onJPodConnected treats the connection as a fresh one.
            switchId = -1;

            // After progress 5 succeeded, a peer already in role 3 keeps transfer state 8 instead
            // of being reset.
            if (switchPending) {
                switchPending = false;
                if (q60Profile.getActiveIndex() == 3)
                    sensorService.setSnrState(8, true);
                else
                    q60Profile.applyState(0);
            } else {
                q60Profile.applyState(0);
            }
            if (automatic)
                connector.reconnectFirst();
            return true;
        }
        return false;
    }

    private void disconnectJPod() {
        q60Profile.disconnect();
    }

    /**
     * Waits for 30 minutes after the last sync, but at least 10 s: synced 10 minutes ago gives
     * 1200000 ms, synced 29m55s ago gives 10000, never synced (0) gives 10000.
     */
    private int getRetryDelay() {
        long lastSync = recordSync.getLastSyncTime();
        long elapsed = SystemClock.elapsedRealtime() - lastSync;
        if (lastSync != 0 && elapsed < 1800000L)
            return (int)Math.max(1800000L - elapsed, 10000L);
        return 10000;
    }

    private int getConnectTimeout() {
        return 40000;
    }

    /**
     * Handles 903 from the sync alarm; if auto-sync has been turned off it disables syncing first,
     * and a nonzero arg1 releases the CPU wake lock at the end.
     */
    private void onSyncTick(boolean rescheduleNext) {
        sensorService.getSnrState();
        WatchSettings ws = sensorService.getSettings();
        if (!ws.isAutoSyncEnabled())
            setSyncing(false);
        if (ws.isEpoEnabled())
            saveSnapshot();

        // A successful check resets the idle count; otherwise, while sync stays on, the tick
        // reschedules itself, using 1800000 ms once 10 ticks in a row have failed.
        if (canSync()) {
            idleCount = 0;
            sensorService.syncAutoFlag = 0;
            sensorService.syncAuto = true;
            maybeSyncRecords();
        } else if (syncEnabled) {
            ++idleCount;
            sensorService.syncAutoFlag = idleCount;
            int delay = getRetryDelay();
            scheduleSync(idleCount >= 10 ? 1800000 : delay);
        }
        if (rescheduleNext) {
            idleTimer.releaseCpuWakeLock();
        }
    }

    /**
     * Handles 900 by passing the adapter state change to the connector.
     */
    private void setProfileState(int what, int key) {
        connector.onAdapterStateChanged(what, key);
    }

    /**
     * Handles 906, armed 40 s after a connect: it reconnects only when no measurement arrived, the
     * sensor state is still 1 and the peer is in role 0.
     */
    private void onAllDisconnected() {
        int peerRole = q60Profile.getActiveIndex();
        int state = sensorService.getSnrState();

        handler.removeMessages(906);
        if (!measuring && state == 1 && peerRole == 0)
            connector.resetAndConnect(q60Profile);
    }

    /**
     * Handles 314 by marking that the profile flags must be cleared on the next measurement, but
     * only for our own device.
     */
    private void onBondChanged(BluetoothDevice bluetoothDevice, int status) {
        if (device != null && bluetoothDevice != null && bluetoothDevice.equals(device.getDevice()))
            pendingCheck = true;
    }

    /**
     * Handles 904: while the base is still not ready and holds are outstanding, sendAction(0)
     * rebinds and re-arms 904 for 10 s without changing the count.
     */
    private void checkRscNotify() {
        int peerRole = q60Profile.getActiveIndex();
        if (peerRole == 0) {
            boolean paired = q60Profile.isBaseReady();
            if (!paired && retryCount > 0)
                sendAction(0, "CHECK-RSC-NTFY");
        }
    }

    /**
     * Every role switch requested through here waits one second.
     */
    boolean sendRole(int tag) {
        return sendRoleDelayed(tag, 1000);
    }

    /**
     * A delayed call re-enters with delay 0 under the handlerLock token and returns true at once,
     * so a later refusal by the profile is not reported to the caller.
     */
    boolean sendRoleDelayed(final int tag, int delayMs) {
        if (delayMs > 0) {
            CommonUtils.postAtTimeOrReplace(handler, new Runnable() {
                @Override
                public void run() {
                    sendRoleDelayed(tag, 0);
                }
            }, handlerLock, delayMs, true);
            return true;
        }

        if (!q60Profile.switchFeature(tag))
            return false;

        // Roles 1 and 3 set their sensor state and arm the 901 timeout; role 0 arms the 902
        // restore only in UI config mode.
        switch (tag) {
            case 1:
                sensorService.setSnrState(3, false);
                scheduleRoleChange(tag);
                break;
            case 0:
                if (sensorService.uiConfigMode)
                    scheduleTimeout();
                break;
            case 3:
                sensorService.setSnrState(8, false);
                scheduleRoleChange(tag);
                break;
        }
        return true;
    }

    /**
     * Enabling is refused while the GPS tracker is busy or auto-sync is off, and otherwise
     * schedules the first tick; disabling resets a sync that runs with the peer in role 1.
     */
    void setSyncing(boolean flag) {
        if (flag) {
            if (syncPolicy.currentState() != 0 || !sensorService.getSettings().isAutoSyncEnabled()) {
                flag = false;
            } else {
                scheduleSync(-1);
            }
        } else if (q60Profile != null) {
            JPodProfile peer = (JPodProfile)q60Profile;
            if (peer.getActiveIndex() == 1)
                resetSync();
        }
        // Whenever sync ends up off, the pending sync alarm is cancelled.
        if (!flag)
            clearSyncData();
        syncEnabled = flag;
    }

    void setTimeout(int seconds) {
        q60Profile.resetTo(seconds);
    }

    /**
     * Handles 311: a positive action adds a hold, a negative one removes one, clamped at 0, and
     * Integer.MIN_VALUE clears them all; then the reconnect or rebind check is re-armed for a peer
     * in role 0.
     */
    void sendAction(int action, Object token) {
        JPodProfile peer = (JPodProfile) q60Profile;
        if (peer == null)
            return;
        int peerRole = peer.getActiveIndex();
        boolean paired = q60Profile.isBaseReady();
        int retry = 30000;

        if (token != null)
            token.toString();

        Handler target;
        if (action > 0) {
            retryCount++;
        } else if (action < 0) {
            retryCount--;

            if (retryCount < 0 || action == Integer.MIN_VALUE)
                retryCount = 0;
        }

        if (peerRole == 0) {
            // With the base ready and no holds, the 904 check is dropped and 905 re-armed (5000 ms
            // for TOKEN, else 30000); with the base not ready and holds outstanding, the profile
            // rebinds and 904 is armed for 10 s.
            if (paired && retryCount == 0) {
                handler.removeMessages(904);
                retry = 30000;
                if (TrackerHost.TOKEN.equals(token))
                    retry = 5000;
                target = handler;
                CommonUtils.replaceMessage(target, 905, 0, 0, null, retry);
            } else if (!paired && retryCount > 0) {
                q60Profile.bindDevice(true);
                handler.removeMessages(905);
                target = handler;
                CommonUtils.replaceMessage(target, 904, 0, 0, null, 10000);
            }
        }
    }

    /**
     * A negative delay uses getRetryDelay; the alarm is registered with code 903, which
     * MessageHandler routes to onSyncTick.
     */
    void scheduleSync(int delayMs) {
        if (!DeviceCatalog.checkPackageFlag(sensorService, 2))
            return;
        if (delayMs < 0)
            delayMs = getRetryDelay();
        sensorService.scheduleAlarm("SYNC_DATA", 903, delayMs);
    }

    /**
     * -1 goes to the front of the queue so release runs before queued work; without a handler the
     * looper is quit directly, then the thread is joined, and any exception is ignored.
     */
    public void stopLooperSafely() {
        try {
            Handler handler = waitForHandler();
            if (handler != null)
                handler.sendMessageAtFrontOfQueue(handler.obtainMessage(-1));
            else
                quit();
            joinThread();
        } catch (Exception ignored) {
        }
    }

    /**
     * Safe to call repeatedly: each connect helper skips devices that are already connecting or
     * connected.
     */
    void connectDevice(final UUID serviceUuid) {
        int availability = checkBluetoothState();
        if (availability <= 0)
            return;
        if (availability == 1) {
            CommonUtils.postRunnable(handler, new Runnable() {
                @Override
                public void run() {
                    connectDevice(serviceUuid);
                }
            }, 3000, true);
            return;
        }
        boolean connectQ60 = false;
        boolean connectHrm = false;

        // A null UUID means the Q60 device, plus the HRM when the GPS tracker is active and its
        // sample source has bit 2 set.
        if (serviceUuid == null) {
            connectQ60 = true;
            int flags = 0;
            if (syncPolicy.currentState() != 0)
                flags = syncPolicy.getSample().getSource();
            if ((flags & 2) != 0)
                connectHrm = true;
        } else if (Q60DeviceProfile.serviceUuid.equals(serviceUuid)) {
            connectQ60 = true;
        } else if (HeartRateProfile.SERVICE_UUID.equals(serviceUuid)) {
            connectHrm = true;
        }
        pendingRetry = sensorService.getSettings().getUnnamedFlag() != 1;

        // Both helpers get false so reconnectFirst runs once, after every entry is queued.
        int connections = 0;
        if (connectQ60 && connectQ60(false)) {
            ++connections;
        }
        if (connectHrm && connectHrm(false)) {
            ++connections;
        }
        if (connections > 0)
            connector.reconnectFirst();
    }

    /**
     * A null UUID disconnects both profiles; dropping the device lets connectQ60 build a fresh one
     * next time.
     */
    void disconnectDevice(UUID serviceUuid) {
        boolean disconnectQ60 = false;
        boolean disconnectHrm = false;
        if (serviceUuid == null) {
            disconnectQ60 = true;
            disconnectHrm = true;
        } else if (Q60DeviceProfile.serviceUuid.equals(serviceUuid)) {
            disconnectQ60 = true;
        } else if (HeartRateProfile.SERVICE_UUID.equals(serviceUuid)) {
            disconnectHrm = true;
        }
        if (disconnectQ60) {
            connector.removeConnection(q60Profile);
            device = null;
        }
        if (disconnectHrm)
            connector.disconnect(hrmProfile);
    }

    /**
     * Synchronized with notifyAll so threads waiting on this monitor wake only after the handler
     * and profiles exist.
     */
    @Override
    protected synchronized void onLooperPrepared() {
        super.onLooperPrepared();

        handler = new MessageHandler(this);
        idleTimer = new ProgressListener(sensorService);
        // Without BLE support, only the handler, wake-lock holder and GPS tracker exist, and
        // q60Profile stays null.
        if (BleSupport.isAvailable()) {
            // Set on the BleDevice class, so it applies to every BleDevice in the process.
            BleDevice.resolver = DeviceCatalog.DEVICE_MATCHER;
            connector = ConnectionManager.getInstance();
            connector.init();
            q60Profile = new Q60DeviceProfile(sensorService, "Q60", getLooper());
            q60Profile.setListener(listener);
            recordSync = new EpoDownloadTask(this, q60Profile, idleTimer);
            syncEnabled = sensorService.getSettings().isAutoSyncEnabled();
            hrmProfile = new HeartRateProfile(sensorService, "HRM", this.getLooper());
            hrmProfile.setListener(listener);
        }

        syncPolicy = new GpsTracker(this);
        notifyAll();
    }

    /**
     * Holds the host weakly; every entry point returns at once if the host has been collected.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<TrackerHost> hostRef;

        public MessageHandler(TrackerHost host) {
            super(host.getLooper());
            this.hostRef = new WeakReference<>(host);
        }

        /**
         * Handles 400 to 404: arg1 is the retry interval, arg2 the timeout, and the payload holds
         * the original message and its start time; the original runs once measuring, and a
         * timed-out wrapper is dropped.
         */
        void dispatchDelayed(Message message) {
            TrackerHost host = this.hostRef.get();
            if (host == null)
                return;
            int delay = message.arg1;
            int timeout = message.arg2;
            MessagePayload payload = (MessagePayload)message.obj;
            final Message child = (Message) payload.obj1;
            long start = (Long) payload.obj2;
            final long now = SystemClock.elapsedRealtime();
            if (now - start > timeout)
                return;
            // When the original 305 runs but the feature is still off, its own branch posts a new
            // wrapper with a new start time.
            if (host.measuring)
                this.handleMessage(child);
            else {
                ++payload.arg1;
                this.sendMessageDelayed(Message.obtain(message), delay);
            }
        }

        /**
         * startOver drops any queued wrapper with the same code; the copy and the current time go
         * into the payload, so the timeout counts from now.
         */
        void postDelayed(int what, Message message, int delay, int data, boolean startOver) {
            if (startOver)
                this.removeMessages(what);
            MessagePayload payload = new MessagePayload(Message.obtain(message), SystemClock.elapsedRealtime());
            ++payload.arg1;
            this.sendMessageDelayed(Message.obtain(this, what, delay, data, payload), delay);
        }

        @Override
        public void handleMessage(Message message) {
            TrackerHost host = this.hostRef.get();
            if (host == null)
                return;
            Q60DeviceProfile profile = host.q60Profile;
            // Without a profile, only teardown and the GPS codes 500 to 513 are processed; 514 and
            // every device message are dropped.
            if (profile == null) {
                int mask = message.what;
                switch (mask) {
                    case -1:
                    case 500:
                    case 501:
                    case 510:
                    case 511:
                    case 512:
                    case 513:
                        break;
                    default:
                        return;
                }
            }
            switch (message.what) {
                case -1:
                    host.release();
                    break;
                case 100:
                    host.connectDevice((UUID)message.obj);
                    break;
                case 101:
                    host.disconnectDevice((UUID)message.obj);
                    break;
                case 200:
                    host.disconnectJPod();
                    break;
                case 201:
                    host.setConfigIndex(message.arg1);
                    break;
                case 210:
                    host.setSyncing(message.arg1 != 0);
                    break;
                case 211:
                    host.maybeSyncRecords();
                    break;
                case 212:
                    host.resetSync();
                    break;
                case 230:
                    host.startRole((FirmwareImage)message.obj);
                    break;
                case 231:
                    host.resetAll(message.arg1 != 0);
                    break;
                case 300:
                    host.setMeasure((DeviceSettings)message.obj, message.arg1 != 0);
                    break;
                case 303:
                    MessagePayload payload = (MessagePayload)message.obj;
                    // Sends the text only while measuring with the feature enabled; otherwise it
                    // retries every 1000 ms under 403, with the payload's timeout (40000 ms if 0
                    // or less) and arg2 choosing whether to drop earlier wrappers.
                    if (host.measuring && profile.isFeatureEnabled()) {
                        host.sendTextValue((String) payload.obj1, message.arg1);
                        break;
                    } else {
                        int timeout = payload.arg1;
                        if (timeout <= 0)
                            timeout = 40000;
                        postDelayed(403, message, 1000, timeout, payload.arg2 != 0);
                        break;
                    }
                case 304:
                    MessagePayload payload2 = (MessagePayload)message.obj;
                    host.applyMeasureSettings(payload2.arg1 != 0, payload2.arg2, payload2.arg3, message.arg1, (String)payload2.obj1);
                    break;
                case 305:
                    if (host.measuring && profile.isFeatureEnabled())
                        host.sendMessageText(message.arg1 != 0, (String)message.obj);
                    else
                        postDelayed(404, message, 500, 40000, true);
                    break;
                case 306:
                    host.setTimeout(message.arg1);
                    break;
                case 310:
                    host.stopMeasure(message.arg1);
                    break;
                case 311:
                    host.sendAction(message.arg1, message.obj);
                    break;
                case 312:
                    host.applyProfileConfig((SettingsBlock) message.obj);
                    break;
                case 313:
                    host.stopJPodData();
                    break;
                case 314:
                    host.onBondChanged((BluetoothDevice)message.obj, message.arg1);
                    break;
                case 315:
                    host.setAutoMode(message.arg1 != 0);
                    break;
                case 316:
                    host.setDeviceMode(message.arg1);
                    break;
                case 400:
                case 401:
                case 402:
                case 403:
                case 404:
                    dispatchDelayed(message);
                    break;
                case 500:
                    host.syncPolicy.startGps();
                    break;
                case 501:
                    host.syncPolicy.stopGps(false);
                    break;
                case 510:
                    host.syncPolicy.start(message.arg1, message.arg2);
                    break;
                case 511:
                    host.syncPolicy.finish(false);
                    break;
                case 512:
                    host.syncPolicy.pauseSample(message.arg1);
                    break;
                case 513:
                    host.syncPolicy.abort(message.arg1 != 0);
                    break;
                case 514:
                    host.syncPolicy.setListening(message.arg1 != 0, message.arg2);
                    // When listening stops, the TOKEN retry cycle from scheduleRetry is cancelled
                    // so it cannot re-arm reconnect checks.
                    if (!host.syncPolicy.listening)
                        host.handler.removeCallbacksAndMessages(TOKEN);
                    break;
                case 900:
                    host.setProfileState(message.arg1, message.arg2);
                    break;
                case 901:
                    host.onRoleAction(message.arg1);
                    break;
                case 902:
                    host.updateRole();
                    break;
                case 903:
                    host.onSyncTick(message.arg1 != 0);
                    break;
                case 904:
                    host.checkRscNotify();
                    break;
                case 905:
                    host.checkReconnect();
                    break;
                case 906:
                    host.onAllDisconnected();
                    break;
                case 907:
                    host.saveSnapshot();
                    break;
                default:
                    break;
            }
        }
    }
}
