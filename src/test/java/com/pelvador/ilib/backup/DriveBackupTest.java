package com.pelvador.ilib.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.pelvador.host.DriveServer;
import com.pelvador.ilib.backup.drive.client.DriveClientFactory;
import com.pelvador.ilib.backup.drive.session.DriveSession;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.WeightRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Drive backup of the database: upload, list and restore against the local Drive replacement. */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    private Application app;
    private DriveServer drive;
    private final List<int[]> results = new CopyOnWriteArrayList<>();
    private final List<ArrayList<DriveItem>> listings = new CopyOnWriteArrayList<>();

    private final FileListCallback collect = new FileListCallback() {
        @Override
        public void onResult(int status, int errorMessage) {
            results.add(new int[]{status, errorMessage});
        }

        @Override
        public void onFiles(ArrayList<DriveItem> files) {
            listings.add(files);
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

    private int[] awaitResult(int count) throws InterruptedException {
        for (int i = 0; i < 250 && results.size() < count; i++) Thread.sleep(20);
        assertEquals(count, results.size());
        return results.get(count - 1);
    }

    @Test
    public void databaseBackupIsUploadedListedAndRestored() throws Exception {
        DataStore store = new DataStore(app);
        store.saveWeight(new WeightRecord(19700, 70500));
        File backup = new File(app.getCacheDir(), "q60_db_v01.bak");
        assertTrue(store.hasFile(backup.getPath()));   // copies the database to the backup file
        drive.addFolder("iLife Backup");
        // The Drive session of an earlier sign-in, so signIn reports OK without the sign-in screen.
        DriveClientFactory.getInstance().saveSession(app, new DriveSession(drive.newAccessToken(), null, 0));
        List<Integer> signIn = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        GoogleDriveBackup backupClient = new GoogleDriveBackup(activity, 7, (requestCode, resultCode) -> signIn.add(resultCode));
        assertEquals(List.of(Activity.RESULT_OK), signIn);

        backupClient.findFile("iLife Backup", collect);
        assertArrayEquals(new int[]{4, 32}, awaitResult(1));
        backupClient.upload("q60_db_v01.bak", backup.getPath(), "session-1", collect);
        assertArrayEquals(new int[]{3, 11}, awaitResult(2));
        backupClient.listBackups("iLife Backup", "session-1", collect);
        assertArrayEquals(new int[]{4, 11}, awaitResult(3));
        DriveItem item = listings.get(0).get(0);
        assertEquals(1, listings.get(0).size());
        assertEquals("q60_db_v01.bak", item.getId());

        store.saveWeight(new WeightRecord(19700, 80000));
        List<ByteBuffer> downloaded = new CopyOnWriteArrayList<>();
        backupClient.download(item.getName(), (status, buffer) -> { downloaded.add(buffer); results.add(new int[]{status, 0}); });
        assertEquals(11, awaitResult(4)[0]);
        assertArrayEquals(Files.readAllBytes(backup.toPath()), downloaded.get(0).array());
        File restored = new File(app.getCacheDir(), "restore.bak");
        try (FileOutputStream out = new FileOutputStream(restored)) {
            out.write(downloaded.get(0).array());
        }
        assertTrue(store.deleteFile(restored.getPath()));   // copies the backup over the database
        assertEquals(70500, store.getBackup(19700).getWeight());
    }

    @Test
    public void listingWithAnUnknownTokenAsksForSignInAgain() throws Exception {
        drive.addFolder("iLife Backup");
        DriveClientFactory.getInstance().saveSession(app, new DriveSession("stale-token", null, 0));
        GoogleDriveBackup backupClient = new GoogleDriveBackup(Robolectric.buildActivity(Activity.class).create().get(), 7, (r, c) -> { });
        backupClient.findFile("iLife Backup", collect);
        assertArrayEquals(new int[]{4, 46}, awaitResult(1));
    }
}
