/*
 * Keeps an ordered list of BLE GATT connections and brings them up one at a time, retrying the
 * ones that drop. addEntry wraps a connection in an entry, saves the state listener the connection
 * already had and installs the manager in its place. Each state callback for such a connection
 * then reaches onConnectionStateChanged, which forwards it to the saved listener, reorders the
 * list and posts connectNext one second later. tryConnect starts the first disconnected entry only
 * when no entry is connecting or disconnecting. init must run before any other call, because the
 * list and handler exist only between init and shutdown.
 */
package com.pelvador.bluetooth.le.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.BleScanner;

import java.util.ArrayList;
import java.util.List;

public class ConnectionManager implements ConnectionListener{

    /**
     * Each flag equals 1 << a BluetoothProfile state (DISCONNECTED 0, CONNECTING 1, CONNECTED 2,
     * DISCONNECTING 3), so filterEntries can test a connection's current state against a mask;
     * PENDING therefore means disconnected.
     */
    private static final int FLAG_PENDING = 0x1;
    private static final int FLAG_CONNECTING = 0x2;
    private static final int FLAG_CONNECTED = 0x4;
    private static final int FLAG_DISCONNECTING = 0x8;
    private static final int DEFAULT_RETRIES = 1;

   private static final int RETRY_LIMIT = DEFAULT_RETRIES + 2;
    private final BluetoothAdapter bluetoothAdapter;
    private List<ConnectionEntry> entries;
    private Handler handler;
    /**
     * Scan start time seen by the last tryConnect; when BleScanner reports a different one, every
     * entry's connected flag is cleared.
     */
    private long lastSessionId;

    /**
     * The default adapter is captured once here; tryConnect checks that it is enabled before each
     * connect.
     */
    private ConnectionManager() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static ConnectionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Matches by identity, not equals; returns null when the connection has no entry.
     */
    private ConnectionEntry findEntry(BleGattConnection conn) {
        for (ConnectionEntry entry : entries) {
            if (entry.connection == conn) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Collects, in list order, the entries whose connection's state bit is set in mask. A given
     * out list is cleared and reused, otherwise a new one is allocated. Example: mask
     * FLAG_CONNECTING|FLAG_DISCONNECTING (0xA) matches states 1 and 3.
     */
    private List<ConnectionEntry> filterEntries(int mask, List<ConnectionEntry> out) {
        int bit;
        if (out == null) {
            out = new ArrayList<ConnectionEntry>(entries.size());
        } else {
            out.clear();
        }

        for (ConnectionEntry entry : entries) {
            bit = 1 << entry.connection.getState();
            if ((mask & bit) != 0) {
                out.add(entry);
            }
        }
        return out;
    }

    private boolean connectNext() {
        return tryConnect(false);
    }

    /**
     * Returns false without acting when any entry is connecting or disconnecting, when none is
     * disconnected, or when the adapter is off. Otherwise it acts on the first disconnected entry
     * in list order and returns true after a disconnect, or connect's result. resetFirst clears
     * that entry's disconnect request so it is connected rather than disconnected.
     */
    private boolean tryConnect(boolean resetFirst) {
        int mask = (FLAG_CONNECTING | FLAG_DISCONNECTING);
        List<ConnectionEntry> list = filterEntries(mask, null);
        if (list.size() != 0) {
            return false;
        }

        list = filterEntries(FLAG_PENDING, list);
        if (list.size() == 0) {
            return false;
        }

        // A new scan start time begins a new session, in which every entry counts as not yet
        // connected.
        long startTime = BleScanner.getScanStartTime();
        if (lastSessionId != startTime) {
            lastSessionId = startTime;
            for (ConnectionEntry entry : entries) {
                entry.connected = false;
            }
        }

        ConnectionEntry entry = list.get(0);//First
        entry.connection.getName();
        if (resetFirst) {
            entry.disconnectRequested = false;
        }

        if (entry.disconnectRequested) {
            entry.connection.disconnect();
            return true;
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                return false;
            }

            // Mode 0 is used for an entry that already connected in this session and mode 2 for
            // the first try; connected is set only when connect returns true.
            int connectMode = entry.connected ? 0 : 2;
            boolean ret = (entry.connection.connect(entry.device, entry.flags, connectMode));
            if (ret) {
                entry.connected = true;
            }
            return ret;
        }
    }

    /**
     * Restores the connection's original listener before dropping the entry, so its later
     * callbacks bypass the manager.
     */
    private void removeEntry(ConnectionEntry entry) {
        unregisterEntry(entry);
        entries.remove(entry);
    }

    /**
     * Only STATE_TURNING_OFF is handled. Connected and connecting links are disconnected without
     * setting disconnectRequested, so their DISCONNECTED callbacks take the retry path instead of
     * removing the entries.
     */
    public void onAdapterStateChanged(int state, int prevState) {

        int mask;
        switch (state) {

            case BluetoothAdapter.STATE_TURNING_OFF:
                mask = FLAG_CONNECTED | FLAG_CONNECTING;
                List<ConnectionEntry> list = filterEntries(mask, null);
                for (ConnectionEntry entry : list) {
                    entry.connection.disconnect();
                }
        }
    }

    /**
     * Restores each connection's original listener and forgets every entry and every pending
     * connectNext post; it issues no disconnect calls itself.
     */
    private void disconnectAll() {
        for (ConnectionEntry entry : entries) {
            unregisterEntry(entry);
        }
        entries.clear();
        handler.removeCallbacksAndMessages(null);
    }

    private void unregisterEntry(ConnectionEntry entry) {
        entry.connection.setStateListener(entry.listener);
    }

    /**
     * A null connection or device is ignored. Any old entry for the same connection is removed
     * first, which restores its listener. The new entry's constructor therefore saves the real
     * listener and not the manager, and the manager is installed only after construction.
     */
    public void addEntry(BleGattConnection connection, BleDevice device, int flags) {

        if (connection == null || device == null) {
            return;
        }
        removeConnection(connection);

        ConnectionEntry entry = new ConnectionEntry(connection, device, flags);
        connection.setStateListener(this);
        entries.add(entry);
    }

    /**
     * A failed entry goes to the front, so tryConnect picks it again next; any other entry goes to
     * the back, which rotates the list. Does nothing for a null entry or for a list of zero or one
     * entries.
     */
    private void moveEntry(ConnectionEntry entry, boolean failed) {

        if (entry == null || entries.size() <= 1) {
            return;
        }
        entries.remove(entry);
        if (failed) {
            entries.add(0, entry);
        } else {
            entries.add(entry);
        }
    }

    /**
     * Ignores connections without an entry. The saved listener sees the callback, with its status
     * possibly rewritten, before any bookkeeping is done.
     */
    public void onConnectionStateChanged(BleGattConnection connection, BleDevice device,
                                         int reason, int newState) {

        ConnectionEntry entry = findEntry(connection);
        if (entry == null) {
            return;
        }

        // A disconnect reported with a success status while the connection still reads CONNECTING
        // is passed on as status 133.
        if (newState == BluetoothProfile.STATE_DISCONNECTED && reason == BluetoothGatt.GATT_SUCCESS
                && connection.getState() == BluetoothProfile.STATE_CONNECTING) {
            reason = 133;
        }
        ConnectionListener listener = entry.listener;
        if (listener != null) {
            listener.onConnectionStateChanged(connection, device, reason, newState);
        }

        Handler handler = null;
        Runnable action = null;
        boolean connectFailed;

        switch (newState) {

            case BluetoothProfile.STATE_CONNECTED:
                entry.retriesLeft = DEFAULT_RETRIES;
                entry.attempts = 0;
                moveEntry(entry, false);
                handler = this.handler;
                action = new Runnable() {
                    public void run() {
                        connectNext();
                    }
                };
                break;

            // A requested disconnect drops the entry. Otherwise retriesLeft is decremented, and
            // the entry goes to the front while the count stays above zero. Example after
            // resetAndConnect (retriesLeft 4): counts 3, 2 and 1 go to the front, and 0 goes to
            // the back. The next drop gives -1, which resets to DEFAULT_RETRIES and also goes to
            // the back.
            case BluetoothProfile.STATE_DISCONNECTED:
                connectFailed = false;
                if (entry.disconnectRequested) {
                    removeEntry(entry);
                } else {
                    entry.retriesLeft--;
                    connectFailed = entry.retriesLeft > 0;
                    if (entry.retriesLeft < 0) {
                        entry.retriesLeft = DEFAULT_RETRIES;
                    }
                    moveEntry(entry, connectFailed);
                }

                handler = this.handler;
                action = new Runnable() {
                    public void run() {
                        connectNext();
                    }
                };
                break;

            default:
                break;
        }

        // CONNECTED and DISCONNECTED both post connectNext after 1000 ms on the manager's handler;
        // other states post nothing.
        if (action != null) {
            handler.postDelayed(action, 1000);
        }
    }

    /**
     * Initializes the manager.
     */
    public void init() {
        // A repeated init first releases the entries of the previous one; new Handler() binds to
        // the calling thread's Looper, so the connectNext posts run on that thread.
        if (entries != null && handler != null) {
            disconnectAll();
        }

        entries = new ArrayList<ConnectionEntry>();
        handler = new Handler();
    }

    public boolean reconnectFirst() {
        return tryConnect(true);
    }

    /**
     * Marks the entry so its DISCONNECTED callback removes it instead of retrying; conn.disconnect
     * is called even when conn has no entry.
     */
    public void disconnect(BleGattConnection conn) {
        ConnectionEntry entry = findEntry(conn);
        if (entry != null) {
            entry.disconnectRequested = true;
        }
        conn.disconnect();
    }

    /**
     * Returns 10 when conn has no entry and 0 otherwise. The retry budget becomes RETRY_LIMIT + 1
     * = 4. A live connection is disconnected first, and its callback schedules the reconnect. A
     * disconnected one is tried at once, which still yields to any busy entry.
     */
    public int resetAndConnect(BleGattConnection conn) {

        ConnectionEntry entry = findEntry(conn);
        if (entry == null) {
            return 10;
        }

        entry.retriesLeft = RETRY_LIMIT + 1;
        entry.disconnectRequested = false;

        if (conn.getState() != BluetoothProfile.STATE_DISCONNECTED) {
            conn.disconnect();
        } else {
            connectNext();
        }
        return 0;
    }

    /**
     * Stops the manager and releases its resources.
     */
    public void shutdown() {
        disconnectAll();
        entries = null;
        handler = null;
    }

    /**
     * Removes the associated connection from the pending list.
     *
     * @param conn the connection object
     */
    public void removeConnection(BleGattConnection conn) {
        ConnectionEntry entry = findEntry(conn);

        if (entry != null) {
            removeEntry(entry);
        }
    }

    /**
     * listener is the state listener the connection had when the entry was made and receives every
     * forwarded callback; connected records a successful connect call in the current scan session.
     */
    private class ConnectionEntry {
        final BleGattConnection connection;
        final ConnectionListener listener;
        int attempts;
        boolean connected;
        int flags;
        BleDevice device;
        int retriesLeft = DEFAULT_RETRIES;
        boolean disconnectRequested;

        ConnectionEntry(BleGattConnection connection, BleDevice device, int flags) {
            this.connection = connection;
            this.device = device;
            this.flags = flags;
            listener = connection.getStateListener();
        }
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first loads this class.
     */
    private static class SingletonHolder {
        private static final ConnectionManager INSTANCE = new ConnectionManager();
    }

}
