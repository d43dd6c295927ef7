package com.pelvador.ilib.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvador.host.DriveServer;
import com.pelvador.ilib.backup.drive.client.DriveClientFactory;
import com.pelvador.ilib.backup.drive.session.DriveSession;
import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.util.CommonUtils;

/** The Drive backup job as the transfer screens run it: back up, list the backups, restore one. */
@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {
    private static final long DAY = 1700000000L;
    private Application app;
    private DriveServer drive;
    private final List<Integer> results = new ArrayList<>();
    private final List<Integer> signInNeeded = new ArrayList<>();
    private final List<ArrayList<DriveItem>> listings = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 4701) results.add(msg.arg1);
            if (msg.what == 4702) signInNeeded.add(msg.arg1);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        drive = new DriveServer();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("backup.googledrive.ApiHost", drive.host());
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

    private static DailyRecord day(long steps) {
        DailyRecord record = new DailyRecord();
        record.setDate(DAY);
        record.setSteps(steps);
        return record;
    }

    @Test
    public void backupIsUploadedListedAndRestored() throws Exception {
        DataStore store = new DataStore(app);
        store.saveEntry(day(8000));
        drive.addFolder("iLife Backup");
        DriveClientFactory.getInstance().saveSession(app, new DriveSession(drive.newAccessToken(), null, 0));
        List<Integer> signIn = new ArrayList<>();
        BackupManager manager = BackupManager.getInstance();
        manager.attach(Robolectric.buildActivity(Activity.class).create().get());
        manager.initialize(2276, (requestCode, resultCode) -> signIn.add(resultCode));
        assertEquals(List.of(Activity.RESULT_OK), signIn);

        manager.startBackup(handler);
        awaitSize(results, 1);
        assertEquals(1000, (int) results.get(0));

        manager.listBackups(new BackupCallback() {
            @Override
            public void onBackupError(int statusCode) {
                throw new AssertionError("listing failed: " + statusCode);
            }

            @Override
            public void onBackupList(ArrayList<DriveItem> list) {
                listings.add(list);
            }

            @Override
            public void onBackupCancelled() {
                throw new AssertionError("listing cancelled");
            }
        });
        awaitSize(listings, 1);
        assertEquals(1, listings.get(0).size());
        DriveItem backup = listings.get(0).get(0);
        assertTrue(backup.getId().startsWith("backup_"));

        store.saveEntry(day(9000));   // replaces the day's record
        manager.startImport(backup.getName(), handler);
        awaitSize(results, 2);
        assertEquals(1000, (int) results.get(1));
        long start = CommonUtils.getDayStartTimestamp(DAY);
        assertEquals(8000, store.getMinimum(start, CommonUtils.getDayEndTimestamp(DAY)).getSteps());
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
        assertTrue(results.isEmpty());
        // so the next initialize shows the sign-in screen instead of reusing the stale session
        assertNull(DriveClientFactory.getInstance().getSession(app));
    }
}
