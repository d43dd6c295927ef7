/*
 * Receives UDP datagrams on a fixed port and passes the text of each one to the callback, holding
 * a Wi-Fi multicast lock while it runs. The one-second receive timeout wakes the loop so it can
 * notice running being cleared by setKeepRunning(false) or close(). On each timeout it asks
 * ConnectionManager whether Wi-Fi is still connected, and if not it stops and reports
 * onReceiveTimeout. The lock is released after the loop exits.
 */
package com.pelvador.ilife.ui.dialog2;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

class UdpListenerThread extends Thread {

    protected interface MessageCallback {
        void onMessage(String msg);
        void onReceiveTimeout();
    }

    private static final String TAG = UdpListenerThread.class.getSimpleName();
    private MessageCallback listener;
    private DatagramSocket socket;
    private volatile boolean running = true;
    private WifiManager.MulticastLock multicastLock = null;

    private void releaseLock() {
        if (multicastLock == null)
            return;

        multicastLock.release();
        multicastLock = null;
    }

    private void acquireLock(Context context) {
        if (multicastLock != null)
            return;

        // The lock is only taken when the Wi-Fi service is available, and releaseLock() copes with
        // it never having been taken.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if(wifi != null){
            multicastLock = wifi.createMulticastLock("mylock");
            multicastLock.acquire();
        }
    }

    public UdpListenerThread(int port, Context context) {
        try {
            socket = new DatagramSocket(port);
            socket.setSoTimeout(1000);
            // If binding fails, socket stays null and run() returns at once. The lock is skipped
            // because acquireLock comes after the calls that can throw.
            acquireLock(context);
        } catch (SocketException e) {
        }
    }

    public void setKeepRunning(boolean run) {
        if (!run)
            running = false;
    }

    public void close() {
        if (socket == null) return;

        running = false;
        socket.close();
        socket = null;
        listener = null;
    }

    public void setListener(MessageCallback listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // close() nulls the field and closes the socket, so receive() on this local copy throws
        // and the loop ends because running is already false.
        final DatagramSocket socket = this.socket;
        if (socket == null) return;

        byte[] buff = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buff, buff.length);

        while (running) {
            try {
                socket.receive(packet);
                // Decodes only the bytes received, using the platform default charset. Datagrams
                // longer than 1024 bytes are cut to the buffer size.
                String data = new String(buff, 0, packet.getLength());
                MessageCallback cb = listener;
                if (cb != null)
                    cb.onMessage(data);
            } catch (SocketTimeoutException e) {
                if (!ConnectionManager.getInstance().isWifiConnected()) {
                    running = false;
                    MessageCallback cb = listener;
                    if (cb != null)
                        cb.onReceiveTimeout();
                }
            } catch (IOException e) {
            }
        }
        releaseLock();
    }
}
