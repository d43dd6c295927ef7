/*
 * Runs one side of a framed TCP transfer on its own thread. In mode 1 it connects to an address
 * and reads messages; in mode 0 it writes queued buffers over a socket it was given. Each message
 * read is a 4-byte channel number and a 4-byte length, both decoded by
 * ConnectionManager.decodeInt, followed by that many payload bytes, while written buffers are sent
 * as given. enqueue() can be called from any thread, and the writer loop sends the oldest entry
 * every 100 ms. disconnect() closes the streams and socket and clears running.
 */
package com.pelvador.ilife.ui.dialog2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SocketWorker extends Thread {
    protected interface TransferListener {
        void onBytesWritten(int channel, int amount);
        void onBytesRead(int channel, int amount);
        void onWriteStart(int channel, int size);
        void onReadStart(int channel, int size);
        void onMessageReceived(int channel, byte[] data);
        void onWriteDone(int channel);
        void onConnected(String serverAddress);
        void onEnd();
        void onIoError();
        void onTimeout();
        void onReadTimeout();
        void onNotConnected();
    }

    /**
     * Describes one queued write. The buffer is sent from position 0 to its limit, and closeAfter
     * makes the worker disconnect once it is sent.
     */
    private class PendingData {
        private int channel;
        private ByteBuffer buffer;
        private boolean closeAfter;

        public PendingData(int channel, ByteBuffer buffer, boolean closeAfter) {
            this.channel = channel;
            this.buffer = buffer;
            this.closeAfter = closeAfter;
        }
    }

    private static final String TAG = SocketWorker.class.getSimpleName();
    private int mode, port;

    private Socket socket;
    private BufferedInputStream input;
    private BufferedOutputStream output;
    private InetAddress address;
    private ArrayList<PendingData> pending;
    private TransferListener listener;
    private boolean running;

    /**
     * Both values are in milliseconds: 5 s to connect, and 3 min of silence before a read throws
     * SocketTimeoutException.
     */
    private int connectTimeout = 5000;
    private int readTimeout = 180000;

    public SocketWorker(InetAddress addr, int port, int mode) {
        pending = new ArrayList<>();
        this.address = addr;
        this.port = port;
        this.mode = mode;
    }

    /**
     * Leaves mode at its default of 0, so run() writes queued data over this socket.
     */
    public SocketWorker(Socket socket) {
        pending = new ArrayList<>();
        this.socket = socket;

        try {
            socket.setSoTimeout(readTimeout);
        } catch (SocketException e) {
        }
    }

    private void readMessage() throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // Read channel number & size
        int channel, readSize, size;
        // readHeaderInt returns -1 for end of stream, a header read timeout or an I/O error. Any
        // of these ends the read loop with onEnd.
        size = readHeaderInt(input);
        if (size == -1) {
            running = false;

            if (listener != null)
                listener.onEnd();

            return;
        }

        channel = size;

        size = readHeaderInt(input);
        if (size == -1) {
            running = false;

            if (listener != null)
                listener.onEnd();

            return;
        }
        readSize = size;

        if (listener != null)
            listener.onReadStart(channel, readSize);

        // Read input stream
        int chunkSize = Math.min(size, 1024);
        byte temp[] = new byte[1024];

        do {
            if ((size = input.read(temp, 0, chunkSize)) == -1)
                break;

            readSize -= size;
            chunkSize = Math.min(readSize, 1024);
            output.write(temp, 0, size);
            if (listener != null)
                listener.onBytesRead(channel, size);
        } while (readSize != 0);

        output.flush();
        byte[] data = output.toByteArray();

        // The message is delivered only when the whole declared length arrived. If the stream ends
        // first, the partial data is dropped and the next header read reports the end.
        if (listener != null) {
            if (readSize == 0) {
                listener.onMessageReceived(channel, data);
            }
        }
    }

    private void writePending() throws IOException {
        PendingData dt;

        // Only the peek and the removal are locked, so enqueue() can add entries while a write is
        // in progress. The entry stays at the head until it has been handled.
        synchronized (pending) {
            if (pending.size() == 0) return;

            dt = pending.get(0);
        }
        dt.buffer.position(0);

        int remaining = dt.buffer.remaining();

        boolean notConnected = false;

        if (listener != null) listener.onWriteStart(dt.channel, remaining);

        while (remaining > 0) {
            // Data goes out in 256-byte pieces with a flush after each, so onBytesWritten reports
            // steady progress. For example, 600 bytes go out as 256, 256 and 88.
            int size = Math.min(remaining, 256);
            byte[] datum = new byte[size];
            dt.buffer.get(datum, 0, size);

            // Without an output stream the rest of the buffer is not sent and onNotConnected fires
            // instead of onWriteDone. The entry is still removed.
            if (output == null) {
                notConnected = true;
                break;
            }

            output.write(datum);
            output.flush();

            if (listener != null) listener.onBytesWritten(dt.channel, size);

            remaining = dt.buffer.remaining();
        }

        if (listener != null) {
            if (notConnected)
                listener.onNotConnected();
            else
                listener.onWriteDone(dt.channel);
        }


        if (dt.closeAfter)
            disconnect();

        synchronized (pending) {
            pending.remove(0);
        }
    }

    private int readHeaderInt(BufferedInputStream stream) {
        try {
            byte[] test = new byte[4];
            int ret = 0;

            // Loops until all four bytes have arrived, even when the stream returns them in
            // pieces.
            while (ret < 4) {
                int n = stream.read(test, ret, 4 - ret);
                if (n == -1)
                    return -1;
                ret += n;
            }

            return ConnectionManager.getInstance().decodeInt(test);
        } catch (SocketTimeoutException e) {
            if (listener != null)
                listener.onReadTimeout();
            return -1;
        } catch (IOException e) {
            return -1;
        }
    }

    public void enqueue(int channel, ByteBuffer dt, boolean closeAfter) {
        PendingData pd = new PendingData(channel, dt, closeAfter);
        synchronized (pending) {
            pending.add(pd);
        }
    }

    /**
     * Synchronized and a no-op once socket is null, so repeated calls, including the one from
     * closeAfter, close everything only once.
     */
    public synchronized void disconnect() {
        if (socket == null)
            return;

        running = false;

        try {
            if (input != null) {
                try {
                    input.reset();
                } catch (IOException e) {
                    // No mark set; the stream is closed below anyway
                }
                input.close();
            }

            if (output != null)
                output.close();

            socket.close();
        } catch (IOException e) {
        }

        socket = null;
        input = null;
        output = null;
    }

    public void setListener(TransferListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            running = true;

            // Mode 1 is the reading side. Mode 0 is the writing side and needs the socket passed
            // to the constructor.
            if (mode == 1) {
                if (socket == null) {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(address, port), connectTimeout);
                    socket.setSoTimeout(readTimeout);
                    input = new BufferedInputStream(socket.getInputStream());
                }

                if (listener != null)
                    listener.onConnected(address.getHostAddress());

                while (!isInterrupted() && running) {
                    readMessage();
                }
            } else if (mode == 0) {
                if (socket == null)
                    return;

                if (output == null)
                    output = new BufferedOutputStream(socket.getOutputStream());

                while (!isInterrupted() && running) {
                    writePending();
                    sleep(100);
                }
            }
        } catch (SocketTimeoutException e) {
            running = false;

            if (listener != null)
                listener.onTimeout();
        } catch (IOException e) {
            running = false;
            if (listener != null)
                listener.onIoError();
        } catch (InterruptedException ie) {
            running = false;
        }
    }
}
