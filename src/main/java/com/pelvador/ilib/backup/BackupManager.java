package com.pelvador.ilib.backup;

/**
 * Runs backups and restores of the app's data. Only the cancellation flag that the storage
 * export checks between its steps is here so far (issue 8 owns the rest of this class).
 */
public class BackupManager {
    private static volatile boolean cancelled = false;

    public static boolean isCancelled() {
        return cancelled;
    }

    /** Told the outcome of a sign-in started under a request code (an Activity result code). */
    public interface StatusListener {
        void onStatus(int requestCode, int resultCode);
    }
}
