/*
 * Coordinates a peer-to-peer transfer on the local network. start(0) creates a session id, accepts
 * TCP connections and announces the session over UDP; start with any other role listens for those
 * announcements and reports each peer found. Once a socket exists, from onAccepted or connectTo, a
 * SocketWorker carries the framed packets queued by the send methods. Its callbacks return here
 * and become Listener calls for progress, received data, status codes and errors. All these
 * callbacks share the mode, state, session id and the byte and file counters, and start sets the
 * mode that connectTo later passes on.
 */
package com.pelvador.ilife.ui.dialog2;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pelvador.ilife.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.security.SecureRandom;
import java.util.List;

public class ConnectionManager implements UdpListenerThread.MessageCallback, SocketWorker.TransferListener, AcceptThread.SocketListener, BroadcastThread.BroadcastCallback {

    /**
     * TCP port used both by the AcceptThread in start and by connectTo.
     */
    private static final int PORT_SOCKET = 2277;
    /**
     * UDP port on which BroadcastThread announces and UdpListenerThread listens.
     */
    private static final int PORT_BROADCAST = 2276;

    /**
     * stop picks what to tear down from the current value, and STATE_CANCELLED makes every send
     * method except sendEnd refuse to queue.
     */
    private static final int STATE_IDLE = 100;
    private static final int STATE_WAITING = 101;
    private static final int STATE_SENDING = 102;
    private static final int STATE_SENDING_FILES = 103;
    private static final int STATE_CLOSED = 104;
    private static final int STATE_CANCELLED = 105;

    /**
     * Packet type codes: sendPacket writes them as the first header field and onMessageReceived
     * dispatches on them. Only MSG_FILE drives the byte counters.
     */
    private static final int MSG_REQUEST = 1;
    private static final int MSG_COUNT = 2;
    private static final int MSG_FILE = 3;
    private static final int MSG_STATUS = 4;
    private static final int MSG_END = 5;

    /**
     * Action codes passed as the first argument of Listener.onUpdate.
     */
    private static final int UI_REQUEST = 3;
    private static final int UI_WRITE_PROGRESS = 4;
    private static final int UI_READ_PROGRESS = 5;
    private static final int UI_ERROR = 6;
    private static final int UI_PEER_END = 8;

    /**
     * Status codes that the connection callbacks pass to Listener.onStatus. ERR_HANDSHAKE is
     * reported for both onError and onReceiveTimeout.
     */
    private static final int ERR_READ = 2;
    private static final int ERR_TIMEOUT = 3;
    private static final int ERR_IO = 4;
    private static final int ERR_OTHER = 5;
    private static final int ERR_ABORT = 6;
    private static final int ERR_HANDSHAKE = 7;

    /**
     * Static, so every instance shares it. setContext must run before construction, because the
     * constructor reads WiFi info through it.
     */
    private static Context appContext;
    private static WifiInfo wifiInfo;

    private List<Listener> listeners = new ArrayList<>();

    private UdpListenerThread contextSender;
    private BroadcastThread broadcaster;
    private AcceptThread server;
    private SocketWorker connection;

    /**
     * A value of 0 selects the announcing, accepting side in start and stop, and any other value
     * selects the listening side. It is also handed to SocketWorker in connectTo and to listeners
     * in onPeerFound.
     */
    private int mode;
    private int state = STATE_IDLE;
    /**
     * Native byte order, captured in start; it selects which byte layout decodeInt uses.
     */
    private boolean bigEndian;

    /**
     * Byte counters for the current MSG_FILE payload, reset by onReadStart and onWriteStart. The
     * same pair serves both directions.
     */
    private int totalSize;
    private int transferred;
    /**
     * Files queued by the last sendFiles, and how many have finished writing. onWriteDone sends
     * its completion update when the two are equal.
     */
    private int fileCount;
    private int filesDone;
    /**
     * Generated by start in mode 0, or taken from the last accepted broadcast in onMessage.
     * checkSession compares against it.
     */
    private String sessionId;

    public ConnectionManager() {
        loadWifiInfo();
    }

    public static ConnectionManager getInstance() {
        return SharedHolder.instance;
    }

    public static void setContext(Context ctx) {
        appContext = ctx;
    }

    /** Where the sender announces its session: the network's broadcast address, a setting. */
    static String getBroadcastAddress() {
        return appContext.getString(R.string.transfer_broadcast_address);
    }

    public interface Listener {
        void onPeerFound(String address, int role);
        void onClientAddress(String address);
        void onStatus(int status);
        void onCount(int count);
        void onUpdate(int action, int value, int bytes);
        void onTextReceived(String text);
        void onData(byte[] data);
        void onFileDone();
        void onSessionReady(String sid);
    }

    /**
     * Result is cached in bigEndian by start.
     */
    private boolean isBigEndian() {
        ByteOrder order = ByteOrder.nativeOrder();
        return order.equals(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Frames a packet as a 4-byte type and a 4-byte length, both big-endian (the ByteBuffer
     * default), followed by the payload. For example, MSG_COUNT with 4 data bytes gives a 12-byte
     * buffer. Returns false without queuing when there is no connection. sendStatus and sendEnd
     * set toFront, and it is passed through to enqueue.
     */
    private boolean sendPacket(int type, int len, byte[] data, boolean toFront) {
        if (connection == null) return false;
        ByteBuffer buf = ByteBuffer.allocate(len + 8);
        buf.put(ByteBuffer.allocate(4).putInt(type).array());
        buf.put(ByteBuffer.allocate(4).putInt(len).array());
        if (data != null) buf.put(data);
        connection.enqueue(type, buf, toFront);
        return true;
    }

    /**
     * Passes the flag to whichever UDP threads exist; the accept and socket threads are not
     * touched.
     */
    public void setPaused(boolean active) {
        if (broadcaster != null) broadcaster.setKeepRunning(active);
        if (contextSender != null) contextSender.setKeepRunning(active);
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    /**
     * nextInt(9000) yields 0 to 8999, so adding 1000 gives a four-digit id from 1000 to 9999.
     */
    private String generateSessionId() {
        return Integer.toString(new SecureRandom().nextInt(9000) + 1000);
    }

    /**
     * Switches to a direct TCP connection. It closes the discovery and accept threads, disconnects
     * any earlier socket, then starts a SocketWorker to addr with the current mode. An
     * unresolvable host is only logged.
     */
    public void connectTo(String addr) {
        if (contextSender != null) {
            contextSender.close();
            contextSender = null;
        }
        if (broadcaster != null) {
            broadcaster.close();
            broadcaster = null;
        }
        if (server != null) {
            server.close();
            server = null;
        }
        if (connection != null) {
            connection.disconnect();
        }
        try {
            connection = new SocketWorker(InetAddress.getByName(addr), PORT_SOCKET, mode);
            connection.setListener(this);
            connection.start();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public String getSsid() {
        if (wifiInfo == null) return null;
        return wifiInfo.getSSID();
    }

    /**
     * Refreshes the static snapshot; getSsid and getIpAddressString read that snapshot instead of
     * querying again.
     */
    public void loadWifiInfo() {
        WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wm.getConnectionInfo();
    }

    /**
     * WifiInfo keeps the IPv4 address with the first octet in the lowest byte, so the octets are
     * taken from the low bits to the high bits.
     */
    public String getIpAddressString() {
        if (wifiInfo == null) return null;
        int ip = wifiInfo.getIpAddress();
        return String.format("%d.%d.%d.%d",
                (ip & 0xFF),
                (ip >> 8 & 0xFF),
                (ip >> 16 & 0xFF),
                (ip >> 24 & 0xFF));
    }

    /**
     * Reloads the info first; a zero address means none is assigned.
     */
    protected boolean isWifiConnected() {
        loadWifiInfo();
        return wifiInfo.getIpAddress() != 0;
    }

    /**
     * Relies on sessionId having been set, either by start in mode 0 or by onMessage.
     */
    public boolean checkSession(String sid) {
        return sessionId.equals(sid);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    @Override
    public void onFinished() {
        for (Listener l : listeners) {
            l.onStatus(ERR_ABORT);
        }
    }

    /**
     * Counts only file payload bytes. For example, 512 bytes written of a 2048-byte file gives
     * progress 512*100/2048 = 25. A totalSize of zero reports 0 instead of dividing.
     */
    @Override
    public void onBytesWritten(int type, int count) {
        if (type != MSG_FILE) return;
        transferred += count;
        int prog = totalSize == 0 ? 0 : transferred * 100 / totalSize;
        for (Listener l : listeners) {
            l.onUpdate(UI_WRITE_PROGRESS, prog, transferred);
        }
    }

    @Override
    public void onError() {
        for (Listener l : listeners) {
            l.onStatus(ERR_HANDSHAKE);
        }
    }

    /**
     * Dispatches a complete payload by type. Integer payloads go through decodeInt, which yields
     * -1 for any length other than 4. Unknown types are ignored.
     */
    @Override
    public void onMessageReceived(int type, byte[] data) {
        switch (type) {
            case MSG_REQUEST:
                int req = decodeInt(data);
                for (Listener l : listeners) {
                    l.onUpdate(UI_REQUEST, req, 0);
                }
                break;
            case MSG_COUNT:
                int cnt = decodeInt(data);
                for (Listener l : listeners) {
                    l.onCount(cnt);
                }
                break;
            // The whole file payload is handed to listeners as received.
            case MSG_FILE:
                for (Listener l : listeners) {
                    l.onData(data);
                }
                break;
            // A status from the peer ends the session here. Every thread and the socket are closed
            // and nulled before listeners get UI_ERROR with the peer's code.
            case MSG_STATUS:
                int st = decodeInt(data);
                if (contextSender != null) {
                    contextSender.close();
                    contextSender = null;
                }
                if (broadcaster != null) {
                    broadcaster.close();
                    broadcaster = null;
                }
                if (server != null) {
                    server.close();
                    server = null;
                }
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
                for (Listener l : listeners) {
                    l.onUpdate(UI_ERROR, st, 0);
                }
                break;
            case MSG_END:
                for (Listener l : listeners) {
                    l.onUpdate(UI_PEER_END, 0, 0);
                }
                break;
        }
    }

    /**
     * Mirrors onBytesWritten for the receiving direction, reporting UI_READ_PROGRESS.
     */
    @Override
    public void onBytesRead(int type, int count) {
        if (type != MSG_FILE) return;
        transferred += count;
        int prog = totalSize == 0 ? 0 : transferred * 100 / totalSize;
        for (Listener l : listeners) {
            l.onUpdate(UI_READ_PROGRESS, prog, transferred);
        }
    }

    @Override
    public void onConnected(String info) {
        for (Listener l : listeners) {
            l.onTextReceived(info);
        }
    }

    /**
     * Resets the counters at the start of each file payload, so progress is per file rather than
     * per session.
     */
    @Override
    public void onWriteStart(int type, int size) {
        if (type != MSG_FILE) return;
        transferred = 0;
        totalSize = size;
    }

    /**
     * Reports each finished file. When filesDone reaches the count from sendFiles (for example the
     * third of 3), listeners also get UI_ERROR with value 0.
     */
    @Override
    public void onWriteDone(int type) {
        if (type != MSG_FILE) return;
        for (Listener l : listeners) {
            l.onFileDone();
        }
        filesDone++;
        if (filesDone == fileCount) {
            for (Listener l : listeners) {
                l.onUpdate(UI_ERROR, 0, 0);
            }
        }
    }

    @Override
    public void onEnd() {
        // Marks the session closed before reporting ERR_OTHER.
        state = STATE_CLOSED;
        for (Listener l : listeners) {
            l.onStatus(ERR_OTHER);
        }
    }

    @Override
    public void onReadStart(int type, int size) {
        if (type != MSG_FILE) return;
        transferred = 0;
        totalSize = size;
    }

    /**
     * Runs on the accepting side when a TCP connection arrives. The UDP threads are closed and a
     * SocketWorker is started on the accepted socket. server stays open until stop closes it.
     */
    @Override
    public void onAccepted(Socket sock) {
        if (contextSender != null) {
            contextSender.close();
        }
        contextSender = null;
        if (broadcaster != null) {
            broadcaster.close();
        }
        broadcaster = null;
        if (connection != null) {
            connection.disconnect();
        }
        connection = new SocketWorker(sock);
        connection.setListener(this);
        connection.start();

        // Strips a leading '/' and keeps only the text before the first ':', which drops the port.
        String addr = sock.getRemoteSocketAddress().toString();
        if (addr.charAt(0) == '/') {
            addr = addr.substring(1);
        }
        addr = addr.split(":")[0];
        for (Listener l : listeners) {
            l.onClientAddress(addr);
        }
    }

    @Override
    public void onIoError() {
        state = STATE_CLOSED;
        for (Listener l : listeners) {
            l.onStatus(ERR_IO);
        }
    }

    /**
     * Accepts only messages of exactly three colon-separated fields whose first field is the
     * literal tag. The second field is the peer host and the third its session id. A message
     * carrying this device's own address is skipped. Otherwise the session id is stored and
     * listeners receive the peer with the local mode.
     */
    @Override
    public void onMessage(String msg) {
        String[] parts = msg.split(":");
        if (parts.length != 3) return;
        if (parts[0].compareTo("iLifeBroadcast") != 0) return;
        String peer = parts[1];
        String sid = parts[2];
        String my = getInstance().getIpAddressString();
        if (peer.compareTo(my) == 0) return;
        sessionId = sid;
        for (Listener l : listeners) {
            l.onPeerFound(peer, mode);
        }
    }

    @Override
    public void onReceiveTimeout() {
        for (Listener l : listeners) {
            l.onStatus(ERR_HANDSHAKE);
        }
    }

    @Override
    public void onTimeout() {
        state = STATE_CLOSED;
        for (Listener l : listeners) {
            l.onStatus(ERR_TIMEOUT);
        }
    }

    @Override
    public void onNotConnected() {
        // Marks the session closed without notifying listeners.
        state = STATE_CLOSED;
    }

    @Override
    public void onReadTimeout() {
        state = STATE_CLOSED;
        for (Listener l : listeners) {
            l.onStatus(ERR_READ);
        }
    }

    /**
     * Tears down according to state. While waiting, mode 0 closes the broadcaster and accept
     * thread, and other modes close the UDP listener and socket. While sending a request, the
     * accept thread closes and an end packet is queued with toFront. During file sending or after
     * closure, the accept thread and socket close. Every path ends in STATE_CANCELLED.
     */
    public void stop() {
        switch (state) {
            case STATE_WAITING:
                if (mode == 0) {
                    if (broadcaster != null) {
                        broadcaster.close();
                        broadcaster = null;
                    }
                    if (server != null) {
                        server.close();
                        server = null;
                    }
                } else {
                    if (contextSender != null) {
                        contextSender.close();
                        contextSender = null;
                    }
                    if (connection != null) {
                        connection.disconnect();
                        connection = null;
                    }
                }
                break;
            case STATE_SENDING:
                if (server != null) {
                    server.close();
                    server = null;
                }
                sendEnd();
                break;
            case STATE_SENDING_FILES:
            case STATE_CLOSED:
                if (server != null) {
                    server.close();
                    server = null;
                }
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
                break;
        }
        state = STATE_CANCELLED;
    }

    /**
     * With bigEndian set, arr[0] is the lowest byte. Otherwise arr[0] is the highest: {0,0,1,2}
     * gives 2 + (1<<8) = 258.
     */
    public int decodeInt(byte[] arr) {
        if (arr.length != 4) {
            return -1;
        }
        if (bigEndian) {
            return ((arr[0] & 0xFF) +
                    ((arr[1] & 0xFF) << 8) +
                    ((arr[2] & 0xFF) << 16) +
                    ((arr[3] & 0xFF) << 24));
        } else {
            return ((arr[3] & 0xFF) +
                    ((arr[2] & 0xFF) << 8) +
                    ((arr[1] & 0xFF) << 16) +
                    ((arr[0] & 0xFF) << 24));
        }
    }

    /**
     * Stops only the UDP listener; the other threads and the socket stay up.
     */
    public void disconnect() {
        if (contextSender != null) {
            contextSender.close();
            contextSender = null;
        }
    }

    /**
     * Resets the counters, captures the byte order and starts discovery for the role. In mode 0,
     * listeners get the new session id before the accept and broadcast threads start, and any
     * earlier thread of each kind is closed first. Other modes start only a UDP listener. Setting
     * STATE_WAITING clears an earlier cancellation.
     */
    public void start(int role) {
        mode = role;
        transferred = 0;
        totalSize = 0;
        bigEndian = isBigEndian();
        state = STATE_WAITING;
        if (mode == 0) {
            sessionId = generateSessionId();
            for (Listener l : listeners) {
                l.onSessionReady(sessionId);
            }
            if (server != null) {
                server.close();
            }
            server = new AcceptThread(PORT_SOCKET);
            server.setListener(this);
            server.start();
            if (broadcaster != null) {
                broadcaster.close();
            }
            broadcaster = new BroadcastThread(getIpAddressString(), PORT_BROADCAST, sessionId);
            broadcaster.setListener(this);
            broadcaster.start();
        } else {
            if (contextSender != null) {
                contextSender.close();
            }
            contextSender = new UdpListenerThread(PORT_BROADCAST, appContext.getApplicationContext());
            contextSender.setListener(this);
            contextSender.start();
        }
    }

    /**
     * Sets the cancelled state before queuing, so later sendNumber, sendFiles, sendStatus and
     * sendRequest calls are refused. The end packet is header only.
     */
    public boolean sendEnd() {
        state = STATE_CANCELLED;
        return sendPacket(MSG_END, 0, null, true);
    }

    /**
     * The count is encoded big-endian by ByteBuffer; the receiving side reads it back through
     * decodeInt.
     */
    public boolean sendNumber(int count) {
        if (state == STATE_CANCELLED) {
            return false;
        }
        return sendPacket(MSG_COUNT, 4, ByteBuffer.allocate(4).putInt(count).array(), false);
    }

    /**
     * Reads each file wholly into memory, with its size cast to int, and queues it as one MSG_FILE
     * packet. The first read failure reports ERR_IO and returns false; files already queued stay
     * queued. fileCount is set here so onWriteDone can detect the last file.
     */
    public boolean sendFiles(ArrayList<File> files) {
        if (state == STATE_CANCELLED) {
            return false;
        }
        state = STATE_SENDING_FILES;
        fileCount = files.size();
        filesDone = 0;
        for (File f : files) {
            int sz = (int) f.length();
            byte[] buf = new byte[sz];
            try (FileInputStream fis = new FileInputStream(f)) {
                fis.read(buf);
                sendPacket(MSG_FILE, sz, buf, false);
            } catch (IOException e) {
                e.printStackTrace();
                for (Listener l : listeners) {
                    l.onStatus(ERR_IO);
                }
                return false;
            }
        }
        return true;
    }

    public boolean sendStatus(int code) {
        if (state == STATE_CANCELLED) {
            return false;
        }
        // Queued with toFront. A peer running onMessageReceived closes all its threads on
        // MSG_STATUS.
        return sendPacket(MSG_STATUS, 4, ByteBuffer.allocate(4).putInt(code).array(), true);
    }

    public boolean sendRequest(int id) {
        if (state == STATE_CANCELLED) {
            return false;
        }
        // With STATE_SENDING set, stop queues an end packet rather than only closing threads.
        state = STATE_SENDING;
        return sendPacket(MSG_REQUEST, 4, ByteBuffer.allocate(4).putInt(id).array(), false);
    }
}
