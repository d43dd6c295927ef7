package com.pelvador.ilib.backup;

import java.util.ArrayList;

/**
 *
 * The BackupCallback interface should be used when we want to communicate everything
 * happens while we manage a backup
 */
public interface  BackupCallback {

    /**
     *
     * On Backup status callback
     *
     * @param statusCode backup status
     */
    void onResult(int statusCode);

    /**
     *
     * On Backup list callback
     *
     * @param list list of backups
     */
    void onBackups(ArrayList<DriveItem> list);

    /**
     * Lets a listener be told that a backup operation ended without a result.
     */
    void onCancelled();
}
