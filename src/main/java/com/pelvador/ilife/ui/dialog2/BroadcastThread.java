/*
 * Announces this device on the local network by sending a UDP broadcast once a second to the
 * address ConnectionManager.getBroadcastAddress() returns. Each packet carries the text
 * iLifeBroadcast, the device name and the extra info, separated by colons. Sending stops after 180
 * attempts, when setKeepRunning(false) or close() clears running, or on a send or sleep failure.
 * The callback gets onFinished after the full run of sends, and onError on a failure while still
 * running.
 */
package com.pelvador.ilife.ui.dialog2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class BroadcastThread extends Thread {

    protected interface BroadcastCallback {
        void onFinished();
        void onError();
    }

    private static final String TAG = BroadcastThread.class.getSimpleName();

    /**
     * At one send per second plus send time, 180 attempts keep the announcement going for roughly
     * three minutes.
     */
    private final int maxAttempts = 180;
    private volatile boolean running = true;

    private String deviceName;
    private int port;
    private DatagramSocket socket;
    private BroadcastCallback listener;
    private String extraInfo;

    public BroadcastThread(String deviceName, int port, String info) {
        this.deviceName = deviceName;
        this.port = port;
        extraInfo = info;

        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
        } catch (SocketException e) {
        }
    }

    public void setKeepRunning(boolean run) {
        if (!run)
            running = false;
    }

    public void close() {
        if (socket == null) return;

        try {
            running = false;
            socket.setBroadcast(false);
            socket.close();
            socket = null;
            deviceName = null;
        } catch (SocketException e) {
        }
    }

    public void setListener(BroadcastCallback listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Local copies keep run() on the name and socket it started with, even if close() nulls
        // the fields in the meantime.
        final String name = deviceName;
        final DatagramSocket sock = socket;
        if (name == null) return;
        if (sock == null) return;

        int tryCount = 0;

        try {
            // Stop once the maximum number of attempts is reached.
            while (tryCount < maxAttempts && running) {
                tryCount++;

                String val = String.format("%s:%s:%s", "iLifeBroadcast", name, extraInfo);
                byte[] data = val.getBytes();

                DatagramPacket packet = new DatagramPacket(data, data.length);
                packet.setAddress(InetAddress.getByName(ConnectionManager.getBroadcastAddress()));
                packet.setPort(port);
                sock.send(packet);

                sleep(1000);
            }

            // Leaving the loop with fewer sends means running was cleared, so a requested stop
            // fires no callback.
            if (tryCount >= maxAttempts) {
                if (listener != null)
                    listener.onFinished();
            }
        } catch (InterruptedException | IOException e) {
            // Interrupted, or sending the packet failed; a send cut off by close() is no error.
            if (running && listener != null)
                listener.onError();
        }
    }
}
