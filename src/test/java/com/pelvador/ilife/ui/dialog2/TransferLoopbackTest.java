package com.pelvador.ilife.ui.dialog2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Phone-to-phone transfer on loopback: the receiving side hears the sender's announcement with its
 * session PIN, accepts only that PIN, connects and receives the backup file the sender pushes.
 * The sender's announcement is sent to 127.0.0.1 here, so nothing is broadcast off this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferLoopbackTest {

    static class Recorder implements ConnectionManager.Listener {
        final CountDownLatch peer = new CountDownLatch(1);
        final CountDownLatch client = new CountDownLatch(1);
        final CountDownLatch data = new CountDownLatch(1);
        final AtomicReference<String> peerAddress = new AtomicReference<>();
        final AtomicReference<byte[]> received = new AtomicReference<>();

        @Override public void onPeerFound(String address, int role) { peerAddress.set(address); peer.countDown(); }
        @Override public void onClientAddress(String address) { client.countDown(); }
        @Override public void onStatus(int status) { }
        @Override public void onCount(int count) { }
        @Override public void onUpdate(int action, int value, int bytes) { }
        @Override public void onTextReceived(String text) { }
        @Override public void onData(byte[] bytes) { received.set(bytes); data.countDown(); }
        @Override public void onFileDone() { }
        @Override public void onSessionReady(String sid) { }
    }

    @Test
    public void backupIsReceivedOverLoopbackWithTheSessionPin() throws Exception {
        ConnectionManager.setContext(RuntimeEnvironment.getApplication());
        ConnectionManager receiver = ConnectionManager.getInstance();
        Recorder receiverEvents = new Recorder();
        receiver.addListener(receiverEvents);

        ConnectionManager sender = new ConnectionManager();
        Recorder senderEvents = new Recorder();
        sender.addListener(senderEvents);
        AcceptThread acceptor = new AcceptThread(2277);
        acceptor.setListener(sender);
        acceptor.start();

        receiver.start(1);
        byte[] announce = "iLifeBroadcast:127.0.0.1:4821".getBytes();
        try (DatagramSocket udp = new DatagramSocket()) {
            udp.send(new DatagramPacket(announce, announce.length, InetAddress.getByName("127.0.0.1"), 2276));
        }
        assertTrue(receiverEvents.peer.await(5, TimeUnit.SECONDS));
        assertEquals("127.0.0.1", receiverEvents.peerAddress.get());
        assertTrue(receiver.checkSession("4821"));
        assertFalse(receiver.checkSession("1234"));

        receiver.connectTo(receiverEvents.peerAddress.get());
        assertTrue(senderEvents.client.await(5, TimeUnit.SECONDS));

        File backup = File.createTempFile("backup", ".zip");
        byte[] content = new byte[3000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        try (FileOutputStream out = new FileOutputStream(backup)) {
            out.write(content);
        }
        ArrayList<File> files = new ArrayList<>();
        files.add(backup);
        assertTrue(sender.sendFiles(files));

        assertTrue(receiverEvents.data.await(10, TimeUnit.SECONDS));
        assertArrayEquals(content, receiverEvents.received.get());

        sender.stop();
        receiver.stop();
        acceptor.close();
    }
}
