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
     * On Backup error callback
     *
     * @param statusCode the error: 1008 for too little storage space, the request code of the
     *                   last initialize when Drive asks for sign-in again, else the Drive result code
     */
    void onBackupError(int statusCode);

    /**
     *
     * On Backup list callback
     *
     * @param list list of backups
     */
    void onBackupList(ArrayList<DriveItem> list);

    /**
     * Lets a listener be told that a backup operation ended without a result.
     */
    void onBackupCancelled();
}
