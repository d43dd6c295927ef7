package com.pelvador.bluetooth.le;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessageLooperTest {
    /** The worker's handler appears asynchronously; waiting for it must not depend on the clock. */
    @Test(timeout = 20000)
    public void workerLooperDeliversMessages() throws Exception {
        final CountDownLatch received = new CountDownLatch(1);
        MessageLooper looper = new MessageLooper(MessageLooper.LooperType.WORKER_THREAD, msg -> {
            if (msg.what == 7)
                received.countDown();
            return true;
        });
        looper.sendMessage(7, 0, 0, null, 0);
        assertTrue(received.await(10, TimeUnit.SECONDS));
        looper.quit();
    }
}
