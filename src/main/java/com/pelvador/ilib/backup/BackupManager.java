package com.pelvador.ilib.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.pelvador.ilib.backup.drive.client.DriveClientFactory;
import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.ExerciseSummary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.util.CommonUtils;

/**
 * Runs backups and restores of the app's data. A backup is the storage's XML export of all the
 * data, packed into one zip; it is uploaded to the Drive backup folder (made by the first backup)
 * or handed to the phone transfer, and a received or downloaded zip is imported back.
 * <p>
 * UI handler messages: 4700 progress (arg1 percent, arg2 step 500..506), 4701 result (arg1 1000
 * done, 1005 aborted, 1008 too little storage space, else the failing Drive result code), 4702
 * sign-in needed (arg1 201). The progress handler gets 4700 with the import percent in arg1.
 */
public class BackupManager {
    private static final String FOLDER = "iLife Backup";
    private static final String MIME_TYPE = "application/zip";

    private static volatile boolean cancelled = false;
    private static BackupManager instance;

    private Context context;
    private Activity activity;
    private DataStore dataStore;
    private GoogleDriveBackup driveBackup;
    private int requestCode;
    private StatusListener statusListener;

    private volatile Handler uiHandler;
    private volatile Handler progressHandler;
    private volatile ProgressListener progressListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static boolean isCancelled() {
        return cancelled;
    }

    /** Told the outcome of a sign-in started under a request code (an Activity result code). */
    public interface StatusListener {
        void onStatus(int requestCode, int resultCode);
    }

    /** Told the packing progress of collectBackupFiles, 100 when the files are ready. */
    public interface ProgressListener extends com.pelvador.ilib.storage.ProgressListener {
    }

    public static synchronized BackupManager getInstance() {
        if (instance == null) {
            instance = new BackupManager();
        }
        return instance;
    }

    public void attach(Context context) {
        Context appContext = context.getApplicationContext();
        if (dataStore == null || appContext != this.context) {
            dataStore = new DataStore(appContext);
        }
        this.context = appContext;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    /** Signs in to Drive; the listener hears RESULT_OK at once when a session is saved. */
    public void initialize(int requestCode, StatusListener listener) {
        this.requestCode = requestCode;
        this.statusListener = listener;
        driveBackup = new GoogleDriveBackup(activity, requestCode, listener);
    }

    /** Hands the result of the sign-in screen that initialize started to the Drive backup. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (driveBackup == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            if (statusListener != null) {
                statusListener.onStatus(requestCode, resultCode);
            }
            return;
        }
        driveBackup.onSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data), requestCode, resultCode);
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void setProgressHandler(Handler handler) {
        progressHandler = handler;
    }

    public void clearProgressHandler() {
        progressHandler = null;
    }

    public void clearUiHandler() {
        uiHandler = null;
    }

    public void abort() {
        cancelled = true;
    }

    public void cancel() {
        abort();
    }

    /** Lists the backups in the Drive backup folder; the callback runs on the main thread. */
    public void listBackups(final BackupCallback callback) {
        cancelled = false;
        worker.execute(() -> {
            int code;
            ArrayList<DriveItem> list = null;
            if (driveBackup == null) {
                code = requestCode;
            } else if (!hasSpace()) {
                code = 1008;
            } else {
                code = findFolder();
                if (code == 32) {
                    Step step = new Step();
                    driveBackup.listBackups(FOLDER, MIME_TYPE, step);
                    code = step.await();
                    list = step.files;
                } else if (code == 46) {
                    code = requestCode;
                } else if (code == 30) {
                    list = new ArrayList<>();   // no backup folder yet: no backups
                }
            }
            final int error = code;
            final ArrayList<DriveItem> backups = list;
            mainHandler.post(() -> {
                if (cancelled) {
                    callback.onBackupCancelled();
                } else if (backups != null) {
                    callback.onBackupList(backups);
                } else {
                    callback.onBackupError(error);
                }
            });
        });
    }

    /** Packs the data and uploads it to the Drive backup folder, reporting to the handler. */
    public void startBackup(Handler handler) {
        uiHandler = handler;
        cancelled = false;
        worker.execute(() -> {
            if (driveBackup == null) {
                post(4702, 201, 0);
                return;
            }
            if (!hasSpace()) {
                post(4701, 1008, 0);
                return;
            }
            File zip = packBackup(percent -> post(4700, percent, 0));
            if (cancelled) {
                post(4701, 1005, 0);
                return;
            }
            if (zip == null) {
                post(4701, 33, 0);
                return;
            }
            post(4700, 90, 500);
            int code = findFolder();
            if (code == 30) {   // a new user's first backup makes the folder
                Step create = new Step();
                driveBackup.createFolder(FOLDER, create);
                code = create.await() == 11 ? findFolder() : 45;
            }
            if (code == 32) {
                Step list = new Step();
                driveBackup.listBackups(FOLDER, MIME_TYPE, list);
                code = list.await();
            }
            if (code == 11) {
                Step upload = new Step();
                driveBackup.upload(zip.getName(), zip.getPath(), MIME_TYPE, upload);
                code = upload.await();
            }
            zip.delete();
            if (code == 46) {
                post(4702, 201, 0);
            } else if (code == 11) {
                post(4700, 100, 500);
                post(4701, 1000, 0);
            } else {
                post(4701, code, 0);
            }
        });
    }

    /** Downloads the backup with this Drive id and imports it, reporting to the handler. */
    public void startImport(final String driveId, Handler handler) {
        uiHandler = handler;
        cancelled = false;
        worker.execute(() -> {
            if (!hasSpace()) {
                post(4701, 1008, 0);
                return;
            }
            post(4700, 0, 502);
            final ByteBuffer[] content = new ByteBuffer[1];
            final CountDownLatch done = new CountDownLatch(1);
            if (driveBackup != null) {
                driveBackup.download(driveId, (status, buffer) -> {
                    content[0] = buffer;
                    done.countDown();
                });
                await(done);
            }
            if (content[0] == null) {
                post(4700, 0, 504);
                post(4701, 41, 0);
                return;
            }
            if (cancelled) {
                post(4701, 1005, 0);
                return;
            }
            post(4700, 20, 501);
            File zip = writeTempZip(content[0].array());
            post(4700, 30, 503);
            boolean imported = zip != null && importZip(zip, 30, 90, percent -> post(4700, percent, 503));
            if (zip != null) {
                zip.delete();
            }
            if (!imported) {
                post(4701, 33, 0);
                return;
            }
            post(4700, 95, 505);
            post(4700, 100, 506);
            post(4701, 1000, 0);
        });
    }

    /** Packs the data for the phone transfer; null when cancelled or nothing could be packed. */
    public ArrayList<File> collectBackupFiles() {
        cancelled = false;
        File zip = packBackup(percent -> {
            ProgressListener listener = progressListener;
            if (listener != null) {
                listener.onProgress(percent);
            }
        });
        if (zip == null || cancelled) {
            return null;
        }
        ProgressListener listener = progressListener;
        if (listener != null) {
            listener.onProgress(100);
        }
        ArrayList<File> files = new ArrayList<>();
        files.add(zip);
        return files;
    }

    /** Imports a received backup zip in the background; the progress handler hears 100 when done. */
    public void importFile(final File zip) {
        worker.execute(() -> {
            if (zip != null) {
                importZip(zip, 0, 90, this::postProgress);
                zip.delete();
            }
            postProgress(100);
        });
    }

    /** Writes received backup bytes to a temporary zip in the cache directory. */
    public static File writeTempZip(byte[] bytes) {
        try {
            File file = File.createTempFile("backup", ".zip", getInstance().context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void post(int what, int arg1, int arg2) {
        Handler handler = uiHandler;
        if (handler != null) {
            handler.obtainMessage(what, arg1, arg2).sendToTarget();
        }
    }

    private void postProgress(int percent) {
        Handler handler = progressHandler;
        if (handler != null) {
            handler.obtainMessage(4700, percent, 0).sendToTarget();
        }
    }

    /** A backup or restore needs room for about a copy of the database. */
    private boolean hasSpace() {
        return context.getCacheDir().getUsableSpace() > context.getDatabasePath("q60_db_v01.db").length();
    }

    /** Finds the Drive backup folder: 32 found, 30 missing, 46 sign-in needed, else an error. */
    private int findFolder() {
        Step step = new Step();
        driveBackup.findFile(FOLDER, step);
        int code = step.await();
        if (code == 46) {
            DriveClientFactory.getInstance().clearSession(context);
        }
        return code;
    }

    /**
     * Exports the data from the day of the oldest daily record, workout or weight to now to XML
     * and packs it into one zip named by the time of the backup.
     */
    private File packBackup(com.pelvador.ilib.storage.ProgressListener listener) {
        long end = System.currentTimeMillis() / 1000;
        ArrayList<DailyRecord> oldest = dataStore.listFilesBetween(0, end, 1);
        long start = oldest.isEmpty() ? end : CommonUtils.getDayStartTimestamp(oldest.get(0).getDate());
        ArrayList<ExerciseSummary> workouts = dataStore.getRecordsFrom(0);
        if (!workouts.isEmpty()) start = Math.min(start, CommonUtils.getDayStartTimestamp(workouts.get(0).getTime()));
        long weightDay = dataStore.getVersion();
        if (weightDay > 0) start = Math.min(start, CommonUtils.getDayTimestamp((int) weightDay));
        dataStore.setProgressListener(0, 90, listener);
        ArrayList<File> files = dataStore.exportFiles(start, end, true);
        dataStore.clearProgressListener();
        File zip = null;
        if (!cancelled && !files.isEmpty()) {
            String name = "backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".zip";
            zip = new File(context.getCacheDir(), name);
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                for (File file : files) {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    try (InputStream in = new FileInputStream(file)) {
                        copy(in, out);
                    }
                    out.closeEntry();
                }
            } catch (IOException e) {
                e.printStackTrace();
                zip.delete();
                zip = null;
            }
        }
        for (File file : files) {
            file.delete();
        }
        return zip;
    }

    /** Unpacks a backup zip and imports its files, which replace the data of their span. */
    private boolean importZip(File zip, int start, int end, com.pelvador.ilib.storage.ProgressListener listener) {
        File dir = new File(context.getCacheDir(), "restore");
        dir.mkdirs();
        ArrayList<File> files = new ArrayList<>();
        boolean imported = false;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File file = new File(dir, new File(entry.getName()).getName());
                files.add(file);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
            }
            dataStore.setProgressListener(start, end, listener);
            imported = !files.isEmpty() && dataStore.importFiles(files);
            dataStore.clearProgressListener();
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (File file : files) {
            file.delete();
        }
        return imported;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits for one Drive backup call: its result code, and the files of a listing. */
    private static class Step implements FileListCallback {
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile int code = 33;
        private volatile ArrayList<DriveItem> files;

        @Override
        public void onResult(int status, int errorMessage) {
            code = errorMessage;
            // a successful listing ends with onFiles
            if (status != 4 || errorMessage != 11) {
                done.countDown();
            }
        }

        @Override
        public void onFiles(ArrayList<DriveItem> list) {
            files = list;
            done.countDown();
        }

        int await() {
            BackupManager.await(done);
            return code;
        }
    }
}
