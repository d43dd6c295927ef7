/*
 * Manages one Bluetooth LE GATT client connection: connecting with a timeout, disconnecting,
 * optional auto-reconnect, and service discovery with retries. Platform GATT callbacks arrive
 * through gattCallbackProxy and are re-posted onto handler, so state changes and operation queue
 * completions run on that handler's thread. Profiles registered by initProfiles are bound to
 * matching remote services after discovery, and their reads and writes go through the
 * OperationQueue one at a time. State changes and profile values become messages on
 * callbackHandler, which delivers them to the BleEventListener on the chosen looper. initProfiles
 * must run before any state change, because setProfileState iterates the profile list.
 */
package com.pelvador.bluetooth.le.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.util.CommonUtils;
import app.util.CallbackRegistry;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.BleSupport;
import com.pelvador.bluetooth.le.callback.BleEventListener;
import com.pelvador.bluetooth.le.profile.BatteryProfile;
import com.pelvador.bluetooth.le.profile.BleDeviceInfo;
import com.pelvador.bluetooth.le.profile.DeviceInfoProfile;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BleGattConnection implements ConnectionListener
{

    /**
     * Holds the connection only through a WeakReference, so queued messages do not keep it alive;
     * once it is collected, messages are dropped.
     */
    protected static class GattHandler extends Handler {
        private final WeakReference<BleGattConnection> owner;

        GattHandler(BleGattConnection connection, Looper looper) {
            super(looper);
            owner = new WeakReference<>(connection);
        }

        /**
         * Message what 0 carries the connection state in arg1 and the status in arg2;
         * handleGattMessage reads them back in that order.
         */
        void sendStatus(int status, int errorCode) {
            sendMessage(Message.obtain(this, 0, status, errorCode, null));
        }

        public void sendOperation(int op, int arg1, int arg2, Object obj) {
            sendMessage(Message.obtain(this, op, arg1, arg2, obj));
        }

        @Override
        public void handleMessage(Message msg) {
            BleGattConnection owner = this.owner.get();
            if (owner != null) {
                // Any exception thrown by the listener while handling a message is swallowed here,
                // so one failing callback does not stop later messages.
                try {
                    owner.handleGattMessage(msg);
                } catch (Exception e) { }
            }
        }
    }

    /** gatt method 'refresh', looked up by reflection */
    private static Method refreshMethod = CommonUtils.findMethod(BluetoothGatt.class, "refresh");

    /**
     * Optional client callback; each proxied GATT event is forwarded to it after internal
     * handling, whenever it is non-null at that moment.
     */
    private BluetoothGattCallback gattCallback; //the client's gatt callback

    protected Context context;
    /**
     * Runs on the looper passed to the constructor, or the main looper; every BleEventListener
     * call goes through it.
     */
    protected GattHandler callbackHandler;

    /**
     * This field is shared with the connection states 0 to 3, because updateState also passes the
     * connection state to setProfileState.
     */
    private int profileState; /*20-gatt connected, 21-discovering services, 22-services discovered */
    /**
     * When set, a clean disconnect from the connected state refreshes the GATT cache once, and the
     * flag is then cleared.
     */
    public boolean refreshPending;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object;
     * timers and proxied callbacks run there.
     */
    protected Handler handler = new Handler();

    protected BluetoothManager bluetoothManager;
    private OperationQueue operationQueue;
    private BluetoothGatt gatt;
    private List<BleProfile> profiles;

    private final UUID uuid;
    private final String name;
    private BleEventListener listener;
    /**
     * Milliseconds. startTimeout replaces it only with non-negative values, so a reconnect that
     * passes -1 reuses the last timeout.
     */
    private int connectTimeout = 8000;
    private int discoverAttempts;
    private int state; /*0-disconnected, 1-connecting, 2-connected, 3-disconnecting */
    private int status;
    /**
     * Bit 1 enables auto-reconnect, bit 2 refreshes the cache right after connectGatt, and bit 4
     * refreshes it once on the next disconnect callback.
     */
    private int flags;
    /**
     * Set by disconnect(); while it is true, reconnectRunnable does nothing.
     */
    private boolean manualDisconnect;
    private BleDevice device;

    /**
     * The proxy, the timeout and updateState all report through stateListener; only when it is
     * this object do those reports reach onConnectionStateChanged below.
     */
    private ConnectionListener stateListener = this;

    /**
     * Keeps the application context rather than the caller's context. The operation queue is bound
     * to this connection.
     */
    protected BleGattConnection(Context context, String name, UUID uuid, Looper looper) {
        this.context = context.getApplicationContext();
        this.uuid = uuid;
        this.name = name;
        operationQueue = new OperationQueue(this);
        callbackHandler = new GattHandler(this, looper != null ? looper : context.getMainLooper());
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Applies only the listed transitions 0→1, 1→2, 1→0, 2→3, 2→0 and 3→0; for example 0→2 is
     * dropped silently. A change in status alone passes the first test but fails the table, so it
     * is also dropped.
     */
    private void updateState(int state, int status, boolean notify) {
        final int previous = this.state;
        if (state != previous || status != this.status) {
            final boolean valid = (previous == 0 && state == 1)
                    || (previous == 1 && (state == 2 || state == 0))
                    || (previous == 2 && (state == 3 || state == 0))
                    || (previous == 3 && state == 0);
            if (valid) {
                this.state = state;
                this.status = status;
                // Pushes the connection state (0–3) to every profile, replacing any discovery
                // state 20–22.
                setProfileState(state);
                callbackHandler.sendStatus(state, status);
                // notify is false when called from onConnectionStateChanged itself, which keeps
                // the default stateListener from calling back into this path.
                if (notify) {
                    stateListener.onConnectionStateChanged(this, device, status, state);
                }
            }
        }
    }

    /**
     * Profile order matters: handleServicesDiscovered matches remote services to profiles by list
     * index.
     */
    private void addProfile(BleProfile service) {
        service.setOwner(this);
        profiles.add(service);
    }

    private void closeGatt() {
        if (gatt != null) {
            try {
                gatt.close();
            } catch (Exception e) { }
            finally {
                gatt = null;
            }
        }
    }

    /**
     * Cancels pending reconnect and timeout work. Clearing bit 1 ensures the disconnect callback
     * does not schedule an auto-reconnect.
     */
    private void disconnectGatt(int status, boolean closeAfterDisconnect) {
        final int state = getState();
        handler.removeCallbacks(reconnectRunnable);
        handler.removeCallbacks(timeoutRunnable);
        if (state != 0) {
            flags &= ~1;
            manualDisconnect = closeAfterDisconnect;
            if (gatt != null) {
                // Fallback in case the platform never reports the disconnect: failRunnable forces
                // state 0 with status 203. It is tagged with the device so that connectDevice can
                // cancel it, and the state 0 path clears it.
                CommonUtils.postAtTime(handler, failRunnable, device, 3000);
                gatt.disconnect();
                gatt.disconnect();
            } else {
                // With no gatt object, no callback will ever arrive, so the state is moved to
                // disconnected right away, with notification.
                updateState(0, status, true);
            }
        }
    }

    public List<BluetoothGattService> getServices() {
        return gatt != null ? gatt.getServices() : Collections.<BluetoothGattService>emptyList();
    }


    /**
     * addFlags bit 1 adds the battery profile and bit 2 the device info profile, in that order
     * before any extras. For example, 3 with two extras gives four profiles.
     */
    protected void initProfiles(BleProfile[] extra, int addFlags) {
        profiles = new ArrayList<BleProfile>();

        if ((addFlags & 1) != 0) {
            addProfile(new BatteryProfile());
        }

        if ((addFlags & 2) != 0) {
            addProfile(new DeviceInfoProfile());
        }

        if (extra != null) {
            for (BleProfile service : extra) {
                addProfile(service);
            }
        }
    }


    public boolean hasAutoReconnectFlag() {
        return (flags & 1) != 0;
    }

    /**
     * Matches the two service UUID constants with ==, which is reference identity. An equal UUID
     * held in a different object falls through to the generic branch.
     */
    public void writeProfileValue(BleProfile service, UUID charUuid, Object value) {
        //write service based "update" information here
        if (charUuid == BatteryProfile.SERVICE_UUID) {
            // A battery update stores the integer on the device and becomes message 1 (onStatus);
            // device info stores a clone and posts the original as message 2.
            device.connectionState = ((Integer) value).intValue();
            callbackHandler.sendOperation(1, device.connectionState, 0, null);
        } else if (charUuid == DeviceInfoProfile.SERVICE_UUID) {
            device.setDeviceInfo(((BleDeviceInfo) value).clone());
            callbackHandler.sendOperation(2, 0, 0, value);
        } else {
            callbackHandler.sendOperation(3, 0, 0, new CallbackRegistry.MessagePayload(charUuid, value));
        }
    }

    /**
     * Returns true only for messages 0–2. Message 3 is delivered but still returns false, and with
     * no listener every message is dropped.
     */
    protected boolean handleGattMessage(Message msg) {
        BleEventListener listener = this.listener;
        if (listener != null) {
            switch (msg.what) {
                case 0 :
                    listener.onConnectionStateChanged(this, device, msg.arg2, msg.arg1);
                    return true;
                case 1 :
                    listener.onStatus(this, msg.arg1);
                    return true;
                case 2 :
                    listener.onDeviceInfo(this, (BleDeviceInfo) msg.obj);
                    return true;
                case 3 :
                    CallbackRegistry.MessagePayload data = (CallbackRegistry.MessagePayload) msg.obj;
                    listener.onCharacteristicValue(this, (UUID) data.obj1, data.obj2);
                    break;
                default :
                    break;
            }
        }
        return false;
    }

    /**
     * Linear search using equals on the profile UUID. Returns null when initProfiles has not run
     * or nothing matches.
     */
    public BleProfile findProfile(UUID profileUuid) {
        final List<BleProfile> profiles = this.profiles;
        if (profiles != null) {
            for (BleProfile service : profiles) {
                if (service.getUuid().equals(profileUuid)) {
                    return service;
                }
            }
        }

        return null;
    }

    protected void handleServicesDiscovered(int status) {
        // Results count only while discovery is in progress (21). Late or repeated results are
        // ignored.
        if (profileState != 21) {
            return;
        }
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(reconnectRunnable);
        handler.removeCallbacks(discoverRunnable);
        boolean success = true;
        // Discovery counts as successful only if every registered profile finds a remote service
        // with its UUID. A single missing one fails the whole pass and stops the search.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            final List<BluetoothGattService> gattServices = getServices();
            final List<BluetoothGattService> qServices = new ArrayList<BluetoothGattService>(profiles.size());
            for (BleProfile service : profiles) {
                BluetoothGattService qsvc = null;
                for (BluetoothGattService remote : gattServices) {
                    if (remote.getUuid().equals(service.getUuid())) {
                        qsvc = remote;
                        break;
                    }
                }
                qServices.add(qsvc);
                if (qsvc == null) {
                    success = false;
                    break;
                }
            }
            if (success) {
                setProfileState(22);

                for (int i = 0; i < profiles.size(); i++) {
                    final BleProfile service = profiles.get(i);
                    // qServices is parallel to profiles by index, so profile i is bound to the
                    // service found for it.
                    service.service = qServices.get(i);
                    final GattCallback callback = service.listener != null ? service.listener : service;
                    callback.onServiceStatus(BluetoothGatt.GATT_SUCCESS);
                }
                return;
            }
        }
        // Failure path, for either a bad status or a missing service: return to 20, refresh the
        // cache, and try again in 1000 ms. The retry does nothing unless still connected.
        setProfileState(20);
        //service discovery was NOT successful, refresh the GATT cache
        refreshGattCache();

        //retry service discovery later
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                discoverServices();
            }
        }, 1000);
    }

    /**
     * Completes the queue head if it matches this target and operation class, letting the next
     * queued request start.
     */
    boolean completeOperation(Object target, int status, Class<? extends GattOperations.Operation> opClass) {
        return operationQueue.completeHead(target, status, opClass);
    }

    int readCharacteristic(BleProfile service, BluetoothGattCharacteristic characteristic, Object target) {
        // Only profile state 0 (disconnected or never connected) is rejected with 200. Requests
        // made while connected but before discovery are still queued.
        if (service.getOwnerState() == 0) {
            return 200;
        }
        return operationQueue.submit(
                GattOperations.newCharacteristicRead(service, characteristic, target));
    }

    int writeCharacteristic(BleProfile service, BluetoothGattCharacteristic characteristic, Object signature, byte[] value, boolean callWriteType) {
        if (service.getOwnerState() == 0) {
            return 200;
        }
        return operationQueue.submit(
                GattOperations.newCharacteristicWrite(service, characteristic, signature, value, callWriteType));
    }

    int writeDescriptor(BleProfile service, BluetoothGattDescriptor descriptor, byte[] value) {
        if (service.getOwnerState() == 0) {
            return 200;
        }
        return operationQueue.submit(
                GattOperations.newDescriptorWrite(service, descriptor, value));
    }

    /**
     * Disconnects if needed, closes gatt, releases the queue, then drops every pending runnable
     * and message on both handlers.
     */
    public void release() {
        if (state != 0) {
            disconnect();
        }
        closeGatt();

        operationQueue.release();

        handler.removeCallbacksAndMessages(null);
        callbackHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Calls BluetoothGatt's refresh method by reflection. The result stays false when there is no
     * gatt, no method was found, or the call throws.
     */
    public boolean refreshGattCache() {
        boolean result = false;
        if (gatt != null && refreshMethod != null) {
            try {
                result = (Boolean) refreshMethod.invoke(gatt);
            } catch (Exception e) { }
        }
        return result;
    }

    /**
     * Returns 308 when the adapter is missing or off, and 200 when not connected. When connected
     * it returns 130 if the profile is bound to a discovered service, otherwise 10.
     */
    protected int validateProfile(BleProfile profile) {
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter != null && adapter.isEnabled()) {
            if (state != 2) {
                return 200;
            }
            if (profile != null && profile.service != null) {
                return 130;
            }
            return 10;
        }
        return 308;
    }

    void setStateListener(ConnectionListener listener) {
        stateListener = listener;
    }

    /**
     * Example: startTimeout(-1, true) keeps the stored 8000 ms and re-arms the timer;
     * startTimeout(12000, false) only stores the value.
     */
    void startTimeout(int delay, boolean restart) {
        if (delay >= 0) {
            connectTimeout = delay;
        }
        if (restart) {
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, connectTimeout);
        }
    }

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            callbackHandler.removeCallbacks(this);

            // While connecting or connected, a timeout becomes a disconnect with status 203.
            // Otherwise the 203 timeout is reported straight to stateListener as state 0.
            if (state != 0) {
                disconnectGatt(203, false);
            } else {
                stateListener.onConnectionStateChanged(BleGattConnection.this, device, 203, 0);
            }
        }
    };

    private final Runnable failRunnable = new Runnable() {
        @Override
        public void run() {
            updateState(0, 203, true);
        }
    };

    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Reconnects to the last device with timeout -1, so the previously stored timeout is
            // reused.
            if (!manualDisconnect) {
                connectDevice(device, -1);
            }
        }
    };

    /**
     * Watchdog for discoverServices: fires 15 s after an accepted request or 500 ms after a
     * refused one, and retries only while connected.
     */
    private final Runnable discoverRunnable = new Runnable() {
        @Override
        public void run() {
            if (state == 2) {
                discoverServices();
            }
        }
    };

    /**
     * Notifies profiles only on a real change. It dereferences profiles, so initProfiles must have
     * run first.
     */
    void setProfileState(int state) {
        if (state != profileState) {
            this.profileState = state;
            for (BleProfile service : profiles) {
                service.onProfileStateChanged(state);
            }
        }
    }

    public void setListener(BleEventListener callback) {
        this.listener = callback;
    }

    /**
     * Callback reporting the result of a connect operation
     * @param error the error code of the state change
     * @param state the new connection state
     */
    @Override
    public void onConnectionStateChanged(BleGattConnection server, BleDevice device, int error, int state) {
        final int previousState = this.state;
        this.device.rssi = state;
        // The codes 0 to 3 match BluetoothProfile's disconnected, connecting, connected and
        // disconnecting values, so platform states pass straight through.
        switch (state) {
            case 2 :
                // A connected report with a failing status is ignored, so the timeout stays armed
                // and will end the attempt.
                if (error != BluetoothGatt.GATT_SUCCESS) {
                    return;
                }
                handler.removeCallbacks(timeoutRunnable);
                handler.removeCallbacks(reconnectRunnable);
                updateState(state, error, false);
                // Discovery is scheduled only if the 1→2 transition was accepted. The 600 ms delay
                // and the reset counter start a fresh discovery cycle.
                if (this.state == 2) {
                    setProfileState(20);
                    //discover services after a short delay
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            discoverAttempts = 0;
                            discoverServices();
                        }
                    }, 600);
                }
                break;
            case 0 :
                // Clearing the handler drops failRunnable, the timeout, the discovery watchdog and
                // any proxied callbacks not yet run; the reconnect below is posted afterwards so
                // it survives.
                handler.removeCallbacksAndMessages(null);
                operationQueue.clearQueue();
                // The cache is refreshed only after a clean disconnect from the connected state,
                // and only when a refresh is pending or BleSupport forces it.
                if (previousState == 2 && error == BluetoothGatt.GATT_SUCCESS && (refreshPending || BleSupport.isForced())) {
                    refreshPending = false;
                    refreshGattCache();
                }
                if (hasAutoReconnectFlag()) {
                    handler.postDelayed(reconnectRunnable, 2000);
                }
                updateState(state, error, false);
                break;
            default :
                updateState(state, error, false);
                break;
        }
    }

    @Override
    protected void finalize() {
        try { release(); } catch (Exception e ) {}
    }

    /**
     * ORs bits into the existing flags and returns the result; for example, flags 1 plus
     * addFlags(4) gives 5.
     */
    public int addFlags(int flags) {
        return (this.flags |= flags);
    }

    /**
     * Refuses unless disconnected. Positive timeouts below 8000 are raised to 8000 (3000 becomes
     * 8000), while 0 and negative values pass through to startTimeout.
     */
    protected boolean connectDevice(BleDevice device, int timeout) {
        final int state = getState();
        if (state != 0) {
            return false;
        }
        handler.removeCallbacks(failRunnable, this.device);

        if (timeout > 0 && timeout < 8000) {
            timeout = 8000;
        }
        BluetoothDevice btdevice = device.getDevice();
        final int gattState = bluetoothManager.getConnectionState(btdevice, BluetoothGatt.GATT);
        // Any previous gatt is closed before connectGatt replaces it, with autoConnect false and
        // the proxy as callback.
        if (gatt != null) {
            closeGatt();
        }
        gatt = btdevice.connectGatt(context, false, gattCallbackProxy);
        if ((flags & 2) != 0) {
            refreshGattCache();
        }
        this.device = device;
        this.manualDisconnect = false;
        startTimeout(timeout, true);
        // Moves to connecting with notification, then returns whether connectGatt produced a gatt
        // object.
        updateState(1, 0, true);
        return gatt != null;
    }

    /**
     * Replaces all flags rather than adding to them, so bits from an earlier connection do not
     * carry over.
     */
    public boolean connect(BleDevice device, int timeout, int addFlags) {
        this.flags = addFlags;
        this.manualDisconnect = false;
        return connectDevice(device, timeout);
    }

    public void disconnect() {
        disconnectGatt(BluetoothGatt.GATT_SUCCESS, true);
    }

    /** do not call service discovery directly, use this method because this method can prevent service discovery when device is not ready */
    public boolean discoverServices() {
        final int profileState = getProfileState();
        if (gatt == null || state != 2) return false;//check just in case

        discoverAttempts++;
        handler.removeCallbacks(discoverRunnable);

        // If the platform accepts the request, arm the 15 s watchdog and mark discovery as in
        // progress (21). If it refuses, try again in 500 ms with the profile state unchanged.
        boolean result = gatt.discoverServices();
        if (result) {
            handler.postDelayed(discoverRunnable, 15000);
            setProfileState(21);
        } else {
            handler.postDelayed(discoverRunnable, 500);
        }
        return result;
    }

    /**
     * Returns -1 unless services are discovered (22) and a battery profile is registered;
     * otherwise returns that profile's level.
     */
    public int readProfileValue(boolean local) {
        if (profileState != 22) {
            return -1;
        }
       final BatteryProfile bs = (BatteryProfile) findProfile(BatteryProfile.SERVICE_UUID);
       return bs != null ? bs.getLevel(local) : -1;
    }

    ConnectionListener getStateListener() {
        return stateListener;
    }

    /** return connection state */
    public int getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public BleDevice getDevice() {
        return device;
    }

    public BleDeviceInfo getDeviceInfo() {
        final DeviceInfoProfile service = (DeviceInfoProfile) findProfile(DeviceInfoProfile.SERVICE_UUID);
        return service != null ? service.getDeviceInfo() : null;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BleEventListener getListener()
    {
        return listener;
    }

    public int getProfileState() {
        return profileState;
    }

    /**
     * Every platform callback is re-posted onto handler, so internal handling runs on handler's
     * thread before the client gattCallback is forwarded.
     */
    private final BluetoothGattCallback gattCallbackProxy = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt,
                                            final int status,
                                            int newState) {
            final int connectState = bluetoothManager.getConnectionState(gatt.getDevice(), BluetoothGatt.GATT);
            final BluetoothGatt serverGatt = BleGattConnection.this.gatt;
            // When the reported state disagrees with BluetoothManager's own view and the status is
            // a failure, the event is treated as a disconnect. For example, status 133 with
            // newState 2 while the manager reports 0 becomes 0.
            if (connectState != newState) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    newState = BluetoothGatt.STATE_DISCONNECTED;
                }
            }
            // Bit 4 is a one-shot flag: cleared here, then the cache is refreshed on this
            // disconnect only.
            if (newState == BluetoothGatt.STATE_DISCONNECTED && (flags & 4) != 0) {
                flags &= ~4;
                refreshGattCache();
            }
            final int finalState = newState;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stateListener.onConnectionStateChanged(BleGattConnection.this, BleGattConnection.this.device, status, finalState);
                    if (gattCallback != null) {
                        gattCallback.onConnectionStateChange(gatt, status, finalState);
                    }
                }
            }, 0);
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            final BluetoothGatt serverGatt = BleGattConnection.this.gatt;

            // Runs 500 ms later; a disconnect handled in the meantime removes this runnable
            // through removeCallbacksAndMessages.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleServicesDiscovered(status);

                    if (gattCallback != null) {
                        gattCallback.onServicesDiscovered(gatt, status);
                    }
                }
            }, 500);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                final BluetoothGattDescriptor descriptor,
                final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Completes the queued descriptor read, then forwards the event to the client
                    // callback.
                    completeOperation(descriptor, status, GattOperations.DescriptorRead.class);

                    if (gattCallback != null) {
                        gattCallback.onDescriptorRead(gatt, descriptor, status);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                final BluetoothGattDescriptor descriptor,
                final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Completes the queued descriptor write, which lets the next queued operation
                    // start.
                    completeOperation(descriptor, status, GattOperations.DescriptorWrite.class);

                    if (gattCallback != null) {
                        gattCallback.onDescriptorWrite(gatt, descriptor, status);
                    }
                }
            });
        }

        @Override public void onCharacteristicChanged(BluetoothGatt gatt,
                                                      final BluetoothGattCharacteristic characteristic) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Notifications go to the profile whose UUID matches the characteristic's
                    // parent service, through its listener or, when none is set, the profile
                    // itself.
                    UUID gattServiceId = characteristic.getService().getUuid();
                    final BleProfile profile = findProfile(gattServiceId);

                    if (profile != null) {
                        final GattCallback callback = profile.listener != null ? profile.listener : profile;
                        callback.onCharacteristicChanged(characteristic);
                    }
                    if (gattCallback != null) {
                        gattCallback.onCharacteristicChanged(gatt, characteristic);
                    }
                }
            });
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic,
                                         final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Completes the queued characteristic read before forwarding the event to the
                    // client callback.
                    completeOperation(characteristic, status, GattOperations.CharacteristicRead.class);

                    if (gattCallback != null) {
                        gattCallback.onCharacteristicRead(gatt, characteristic, status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          final BluetoothGattCharacteristic characteristic,
                                          final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Completes the queued characteristic write before forwarding the event to the
                    // client callback.
                    completeOperation(characteristic, status, GattOperations.CharacteristicWrite.class);

                    if (gattCallback != null) {
                        gattCallback.onCharacteristicWrite(gatt, characteristic, status);
                    }
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt,
                final int rssi,
                final int status) {
            // RSSI reads are not queued operations, so they are only forwarded, and only when a
            // client callback exists at callback time.
            if (gattCallback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        gattCallback.onReadRemoteRssi(gatt, rssi, status);
                    }
                });
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            // Reliable write completions bypass the queue and go only to the client callback, when
            // one is set.
            if (gattCallback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        gattCallback.onReliableWriteCompleted(gatt, status);
                    }
                });
            }
        }
    };

}
