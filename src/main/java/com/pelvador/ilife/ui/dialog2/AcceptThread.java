/*
 * Listens on a TCP port on its own thread and hands the first connection accepted while a listener
 * is set to that listener, then stops accepting. close() clears running and closes the server
 * socket, which makes a blocked accept() throw so the loop can end.
 */
package com.pelvador.ilife.ui.dialog2;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class AcceptThread extends Thread {
    protected interface SocketListener {
        void onAccepted(Socket socket);
    }

    private static final String TAG = AcceptThread.class.getSimpleName();

    private ServerSocket serverSocket;
    private SocketListener listener;
    private boolean running = true;

    public AcceptThread(int port) {
        try {
            // When the port cannot be bound the exception is swallowed, serverSocket stays null,
            // and run() returns at once.
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
        }
    }

    public void close() {
        if (serverSocket == null) return;

        try {
            running = false;
            serverSocket.close();
            serverSocket = null;
            listener = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setListener(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (serverSocket == null) return;

        // Accept until a listener has taken a connection or the thread is closed
        while (running) {
            try {
                Socket clientSocket = serverSocket.accept();
                // A connection accepted while no listener is set is left behind and accepting goes
                // on.
                if (listener != null) {
                    listener.onAccepted(clientSocket);
                    running = false;
                }
            } catch (IOException e) {
            }
        }
    }
}
