package com.pelvador.ilib.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvador.host.DriveServer;
import com.pelvador.ilib.backup.drive.client.DriveClientFactory;
import com.pelvador.ilib.backup.drive.session.DriveSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Drive backup through BackupManager with a session Drive no longer accepts (the backup job itself: DriveBackupPageTest). */
@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {
    private Application app;
    private DriveServer drive;
    private final List<Integer> signInNeeded = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 4702) signInNeeded.add(msg.arg1);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        drive = new DriveServer();
    }

    @After
    public void tearDown() {
        drive.stop();
    }

    private void awaitSize(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 500 && list.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(size, list.size());
    }

    @Test
    public void backupWithAStaleSessionAsksForSignInAndDropsTheSession() throws Exception {
        drive.addFolder("iLife Backup");
        DriveClientFactory.getInstance().saveSession(app, new DriveSession("stale-token", null, 0));
        BackupManager manager = BackupManager.getInstance();
        manager.attach(Robolectric.buildActivity(Activity.class).create().get());
        manager.initialize(2276, (requestCode, resultCode) -> { });

        manager.startBackup(handler);
        awaitSize(signInNeeded, 1);
        assertEquals(201, (int) signInNeeded.get(0));
        // so the next initialize shows the sign-in screen instead of reusing the stale session
        assertNull(DriveClientFactory.getInstance().getSession(app));
    }
}
