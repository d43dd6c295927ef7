/*
 * Runs the adapter's legacy LE scan and turns its callbacks and Bluetooth system broadcasts into
 * ScanListener calls delivered through a Handler. startScan starts scanning and schedules a stop
 * after a timeout. Each advertisement is parsed for flags and 16-bit service UUIDs, kept only if
 * discoverable, recorded in a static device list shared by every scanner, passed through the
 * optional ScanFilter and posted as a message. A BroadcastReceiver registered during construction
 * posts adapter-state, pairing and bond changes to the same Handler. When a scan that received
 * callbacks ends with location reported off, a hash of the build fingerprint is stored in
 * preferences and later cleared once the build changes.
 */
package com.pelvador.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.util.CallbackRegistry;
import app.util.CommonUtils;

import com.pelvador.ilib.DeviceCatalog;
import com.pelvador.ilib.net.v2.NetUtils;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BleScanner {
    /**
     * Shared by every BleScanner in the process, created by the first init and guarded by
     * synchronizing on the list itself. The order is last-seen, since trackDevice moves a repeat
     * sighting to the end.
     */
    private static List<BluetoothDevice> scannedDevices;
    /**
     * Elapsed-realtime milliseconds at the last successful startScan.
     */
    private static long scanStartTime;
    /**
     * Scan callbacks received while scanning, discoverable or not; reset by startScan and when the
     * adapter turns off, and checked by stopScan.
     */
    private static int scanCount;
    /**
     * Handled by ScanHandler even when no listener is set, so a timed-out scan still stops.
     */
    private static final int MSG_STOP_SCAN = 109;
    private final BluetoothAdapter adapter;
    private ScanHandler handler;
    private boolean scanning;
    private ScanFilter filter;
    private ScanListener listener;
    /**
     * Prevents registering the receiver twice, and unregistering it when it is not registered.
     */
    private boolean receiverRegistered;
    public Context context;

    /**
     * Mostly posts work to the handler; only the adapter-off and turning-off cases change scan
     * state directly here.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE",
                        Integer.MIN_VALUE);
                int previousState = intent.getIntExtra("android.bluetooth.adapter.extra.PREVIOUS_STATE",
                        Integer.MIN_VALUE);
                switch (state) {
                    // BluetoothAdapter.STATE_OFF: forget every tracked device and drop pending
                    // messages, including the scheduled stop, since the scan ended with the radio.
                    case 10:
                        synchronized (BleScanner.scannedDevices) {
                            BleScanner.scannedDevices.clear();
                        }
                        BleScanner.this.scanning = false;
                        BleScanner.scanCount = 0;
                        BleScanner.this.handler.removeCallbacksAndMessages(null);
                        break;
                    // BluetoothAdapter.STATE_TURNING_OFF: isScanning(false) also counts classic
                    // discovery, but stopScan only acts when this scanner is scanning.
                    case 13:
                        if (BleScanner.this.isScanning(false)) {
                            BleScanner.this.stopScan();
                        }
                        break;
                }
                // Posted after the cleanup above, so removeCallbacksAndMessages does not drop this
                // state message.
                BleScanner.this.notifyStateChanged(state, previousState);
            } else {
                if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(action)) {
                    BluetoothDevice device = (BluetoothDevice) intent
                            .getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    int variant = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_VARIANT",
                            Integer.MIN_VALUE);

                    // Message 110 carries the variant in arg1 and the device in obj; ScanHandler
                    // turns it into onPairingRequest.
                    CommonUtils.replaceMessage(BleScanner.this.handler, 110, variant, 0,
                            device, 0);
                } else {
                    if (!"android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action))
                        return;
                    BluetoothDevice device = (BluetoothDevice) intent
                            .getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE",
                            Integer.MIN_VALUE);
                    int previousBondState = intent.getIntExtra("android.bluetooth.device.extra.PREVIOUS_BOND_STATE",
                            Integer.MIN_VALUE);
                    // A broadcast without a bond state is ignored; otherwise message 111 reaches
                    // onBondStateChanged.
                    if (bondState != Integer.MIN_VALUE)
                        CommonUtils.replaceMessage(BleScanner.this.handler, 111, bondState, previousBondState,
                                device, 0);
                }
            }
        }
    };
    /**
     * Returns whether the device counts as an LE device and, if so, records it. Unless BleSupport
     * is forced, it also needs DeviceCatalog package flag 0 and an address starting with
     * "00:18:8C". A repeat sighting replaces its earlier entry and moves to the end, so each
     * device is listed once.
     */
    private boolean trackDevice(BluetoothDevice device){

        int type = device.getType();
        // Upper-cased so the prefix test also matches addresses reported in lower case.
        String address = device.getAddress().toUpperCase(Locale.US);

        boolean isBLE = (type == BluetoothDevice.DEVICE_TYPE_LE) || (type == BluetoothDevice.DEVICE_TYPE_DUAL);
        if (isBLE) {
            if (!BleSupport.isForced()) {
                if (!DeviceCatalog.checkPackageFlag(this.context, 0)) isBLE = false;
                else {
                    isBLE = (address.startsWith("00:18:8C"));
                }
            }
        }
        if (isBLE) {
            BluetoothDevice known = null;
            synchronized (BleScanner.scannedDevices) {
                for (BluetoothDevice scanned : BleScanner.scannedDevices) {
                    if (scanned.equals(device)) {
                        known = scanned;
                        break;
                    }
                }
                if (known != null)
                    BleScanner.scannedDevices.remove(known);
                BleScanner.scannedDevices.add(device);
            }
        }
        return isBLE;
    }
    private void notifyStateChanged(int state, int previousState) {
        if (this.listener != null)
            CommonUtils
                    .replaceMessage(this.handler, 100, state, previousState, null, 0);
    }

    private void notifyScanChanged(boolean started) {
        if (this.listener != null)
            CommonUtils
                    .replaceMessage(this.handler, 101, started ? 1 : 0, 0, null,
                            0);
    }

    private void notifyDeviceFound(BluetoothDevice device, int rssi, List<UUID> uuids) {
        if (this.listener == null) {
            return;
        }
        String name = device.getName();

        // Tracking runs before the filter, so devices the filter rejects are still returned by
        // getScannedDevices.
        boolean isBLE = trackDevice(device);
        if ((isBLE) && (this.filter != null)) {
            String address = device.getAddress();
            isBLE = this.filter.matches(name, address, uuids);
        }
        if (isBLE) {
            // A message has one object slot, so the device and UUID list travel together and
            // ScanHandler unpacks them.
            CallbackRegistry.MessagePayload payload = new CallbackRegistry.MessagePayload(device, uuids);
            CommonUtils.replaceMessage(this.handler, 102, rssi, 0, payload, 0);
        }
    }

    /**
     * Stores a hash of the build fingerprint together with the KEY_BLE_SCANWOLBS flag; skipped
     * below API 23.
     */
    private void saveSystemFingerprint() {
        if (Build.VERSION.SDK_INT <= 22) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("KEY_SYS_FINGERPRINT", computeFingerprint())
                .putBoolean("KEY_BLE_SCANWOLBS", true)
                .apply();
    }

    /**
     * Removes both keys written by saveSystemFingerprint when the stored hash no longer matches
     * the current build; keeps them when nothing is stored or the build is unchanged.
     */
    private void clearStaleFingerprint() {
        if (Build.VERSION.SDK_INT <= 22) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = prefs.getString("KEY_SYS_FINGERPRINT", null);
        if ((key == null) || (key.equals(computeFingerprint())))
            return;
        prefs.edit().remove("KEY_SYS_FINGERPRINT")
                .remove("KEY_BLE_SCANWOLBS")
                .apply();
    }

    private String computeFingerprint() {
        String key = Build.FINGERPRINT;
        if (TextUtils.isEmpty(key)) {
            // A build with no fingerprint falls back to its Build.ID, so the key stays stable for
            // that build.
            key = "DUMMY_" + Build.ID;
        }
        // Only the hash produced by NetUtils.sha1String is stored.
        key = NetUtils.sha1String(key);
        return key;
    }

    /**
     * Copies the shared list under its lock so callers can iterate without holding it; needs init
     * to have run at least once.
     */
    public static BluetoothDevice[] getScannedDevices() {
        synchronized (BleScanner.scannedDevices) {
            return BleScanner.scannedDevices
                    .toArray(new BluetoothDevice[BleScanner.scannedDevices.size()]);
        }
    }

    public static int getScanCount() {
        return BleScanner.scanCount;
    }

    public static long getScanStartTime() {
        return BleScanner.scanStartTime;
    }

    /**
     * Keeps the application context, used for the receiver and preferences, rather than the
     * caller's context.
     */
    public BleScanner(Context context) {
        this.context = context.getApplicationContext();
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        init();
    }

    /**
     * The handler is created before registration because the receiver posts to it. Created with no
     * Looper argument, it binds to the calling thread's Looper, so listener callbacks run on the
     * thread that built the scanner.
     */
    protected void registerReceiver() {
        if (!this.receiverRegistered) {
            if (this.handler == null) {
                this.handler = new ScanHandler(this);
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            intentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
            intentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
            this.context.registerReceiver(this.stateReceiver, intentFilter);
            this.receiverRegistered = true;
        }
    }

    // Walks the advertising data structures: collects 16-bit service UUIDs and
    // returns whether the flags field marks the device as discoverable.
    static boolean parseUuids(byte[] scanRecord, List<UUID> uuids) {
        // Each structure is a length byte counting the type byte plus data, then a type byte, then
        // data; length tracks the bytes still unread in the current structure. Any exception, such
        // as reading past a truncated record, stops parsing and keeps what was found. Example: 02
        // 01 06 03 03 0D 18 gives flags 6 & 3 = 2, so true, and adds UUID 0x180D.
        boolean discoverable = false;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(scanRecord);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            while (buffer.remaining() > 0) {
                int length = buffer.get() & 0xFF;
                // Zero-length entries are skipped one byte at a time, which also consumes trailing
                // padding in the record.
                if (length == 0)
                    continue;
                int type = buffer.get() & 0xFF;

                length--;
                // A structure with a type but no data has nothing left to skip.
                if (length == 0)
                    continue;
                int count;
                switch (type) {
                    case 1: {
                        // Only the two low flag bits are read; either one set counts as
                        // discoverable.
                        int flagBits = buffer.get() & 0x3;
                        discoverable = flagBits != 0;
                        length--;
                        break;
                    }

                    // Incomplete and complete lists of 16-bit service UUIDs, read little-endian in
                    // pairs; an odd trailing byte leaves length 1 to be skipped below.
                    case 2:
                    case 3:
                        count = length / 2;
                        for (int n = 0; n < count; n++) {
                            length -= 2;
                            int shortUuid = buffer.getShort() & 0xFFFF;

                            UUID serviceUuid = BleUuids.buildUuid16(shortUuid);
                            uuids.add(serviceUuid);
                        }
                        break;
                }
                // Skips whatever the structure still holds, which for unhandled types is all of
                // its data.
                if (length > 0)
                    ((Buffer) buffer).position(length + buffer.position());
            }
        }  catch (Exception e) {
        }
        return discoverable;
    }

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (BleScanner.this.scanning) {
                // Counted before the discoverable check, so stopScan sees activity even when
                // nothing was reported.
                BleScanner.scanCount++;
            }
            ArrayList<UUID> uuids = new ArrayList<>();
            boolean flag = BleScanner.parseUuids(scanRecord, uuids);
            // Drops non-discoverable advertisements, and anything arriving after the scan was
            // stopped.
            if (!flag || !BleScanner.this.scanning)
                return;
            BleScanner.this.notifyDeviceFound(device, rssi, uuids);
        }
    };

    /**
     * Stops only a scan this instance started, and drops pending messages so no callback arrives
     * after shutdown.
     */
    public void shutdown() {
        if (isScanning(true)) {
            stopScan();
        }
        unregisterReceiver();
        if (this.handler != null)
            this.handler.removeCallbacksAndMessages(null);
    }

    /**
     * Clears the list shared by all scanners, not just this one's entries.
     */
    public void reset() {
        scannedDevices.clear();
        shutdown();
    }

    public void setListener(ScanListener scanListener) {
        this.listener = scanListener;
    }

    public boolean startScan(int timeout, ScanFilter scanFilter) {
        return startScan(timeout, null, scanFilter);
    }

    /**
     * Returns false without scanning when the adapter is off. A timeout of zero or less means
     * 40000 ms. Example: startScan(0, null, f) schedules the stop 40000 ms out.
     */
    public boolean startScan(int timeout, UUID[] serviceUuids, ScanFilter scanFilter) {
        if(!this.adapter.isEnabled()) {
            return false;
        }
        if (timeout <= 0) {
            timeout = 40000;
        }
        if (this.handler == null) {
            this.handler = new ScanHandler(this);
        }

        // The filter and counter are replaced on every call, even if the platform then refuses to
        // start.
        this.filter = scanFilter;
        scanCount = 0;

        boolean flag = this.adapter.startLeScan(serviceUuids, leScanCallback);

        if (flag) {
            scanStartTime = SystemClock.elapsedRealtime();
            // onScanStarted is posted only on the transition into scanning, not for a repeated
            // startScan.
            if (!this.scanning) {
                this.scanning = true;
                notifyScanChanged(true);
            }
            // Schedules the timed stop as MSG_STOP_SCAN, passing the timeout to
            // CommonUtils.replaceMessage; ScanHandler then calls stopScan.
            CommonUtils.replaceMessage(this.handler, MSG_STOP_SCAN, 0, 0, null, timeout);
        }
        return flag;
    }


    /**
     * The flag is cleared before the call, so a failing unregister is not attempted again.
     */
    protected void unregisterReceiver() {
        if (this.receiverRegistered) {
            this.receiverRegistered = false;
            this.context.unregisterReceiver(this.stateReceiver);
        }
    }

    /**
     * Returns false when this scanner is not scanning. The finally block clears scanning and posts
     * onScanStopped even if the platform call throws. On API 23 and later, a scan that received
     * callbacks while ByteUtils.isLocationEnabled reports false saves the build fingerprint.
     */
    public boolean stopScan() {
        if (!this.scanning) {
            return false;
        }
        try {
            handler.removeMessages(MSG_STOP_SCAN);
            adapter.stopLeScan(leScanCallback);
        } catch (Exception e) {
        } finally {
            scanning = false;
            notifyScanChanged(false);
        }
        if (Build.VERSION.SDK_INT >= 23) {
            if ((scanCount > 0) && (!ByteUtils.isLocationEnabled(context))) {
                saveSystemFingerprint();
            }
        }
        return true;
    }

    public boolean disableAdapter() {
        return this.adapter.disable();
    }

    public boolean enableAdapter() {
        // Returns true without calling enable when the adapter is already on; otherwise returns
        // the result of the enable request.
        boolean flag = true;
        if (!isAdapterEnabled()) {
            flag = this.adapter.enable();
        }
        return flag;
    }

    public BluetoothDevice getRemoteDevice(String address) {
        return this.adapter.getRemoteDevice(address);
    }

    public int getAdapterState() {
        return this.adapter.getState();
    }

    /**
     * The first scanner in the process creates the shared list and clears a fingerprint saved
     * under another build. Each call registers this instance's receiver if needed, so calling init
     * after shutdown registers it again.
     */
    public void init() {
        boolean isNew = scannedDevices == null;
        if (isNew) {
            scannedDevices = new ArrayList();

            clearStaleFingerprint();
        }
        registerReceiver();
    }

    public boolean isAdapterEnabled() {
        return this.adapter.isEnabled();
    }

    /**
     * With false, classic discovery started by anyone on the adapter also counts as scanning.
     */
    public boolean isScanning(boolean ownScanOnly) {
        if (ownScanOnly)
            return this.scanning;

        return (this.scanning) || (this.adapter.isDiscovering());
    }

    /**
     * Receives the advertised name, which may be null, the address and the UUIDs parsed from the
     * advertisement; false keeps the device from reaching the listener.
     */
    public static abstract interface ScanFilter {
        public abstract boolean matches(String name, String address, List<UUID> uuids);
    }

    /**
     * Every method is an empty default, so subclasses override only the events they need; calls
     * arrive on the handler's thread.
     */
    public static abstract class ScanListener {
        public void onStateChanged(int state, int previousState) {
        }

        public void onBondStateChanged(BluetoothDevice device, int bondState, int previousBondState) {
        }

        public void onDeviceFound(BluetoothDevice device, int rssi, List<UUID> uuids) {
        }

        public void onPairingRequest(BluetoothDevice device, int variant) {
        }

        public void onScanStarted() {
        }

        public void onScanStopped() {
        }
    }

    private static class ScanHandler extends Handler {
        /**
         * Weak, so queued messages do not keep a discarded scanner alive; messages arriving after
         * it is collected are ignored.
         */
        private final WeakReference<BleScanner> scanner;

        ScanHandler(BleScanner bleScanner) {
            this.scanner = new WeakReference(bleScanner);
        }

        @Override
        public void handleMessage(Message msg) {
            BleScanner bleScanner = this.scanner.get();
            if (bleScanner == null) {
                return;
            }
            BleScanner.ScanListener scanListener = bleScanner.listener;
            if (scanListener == null && msg.what != MSG_STOP_SCAN) {
                return;
            }

            switch (msg.what) {
                case 100:
                    scanListener.onStateChanged(msg.arg1, msg.arg2);
                    break;
                case 101:
                    if (msg.arg1 == 1)
                        scanListener.onScanStarted();
                    else
                        scanListener.onScanStopped();
                    break;
                case 102:
                    // obj1 is the device and obj2 the UUID list, as packed in notifyDeviceFound.
                    CallbackRegistry.MessagePayload payload = (CallbackRegistry.MessagePayload) msg.obj;
                    scanListener.onDeviceFound((BluetoothDevice) payload.obj1,
                            msg.arg1, (List) payload.obj2);
                    break;
                case 110:
                    scanListener.onPairingRequest((BluetoothDevice) msg.obj, msg.arg1);
                    break;
                case 111:
                    scanListener.onBondStateChanged((BluetoothDevice) msg.obj,
                            msg.arg1, msg.arg2);
                    break;
                case MSG_STOP_SCAN:
                    bleScanner.stopScan();
                    break;
                default:
                    break;
            }
        }
    }

}
