package com.pelvador.ilib.backup.drive.session;

import com.pelvador.ilib.backup.DriveItem;
import com.pelvador.ilib.backup.drive.error.DriveException;

/** The file created or updated by an upload. */
public class DriveFileResult {
    public interface DriveFileResultCallback {
        void onSuccess(DriveFileResult result);

        void onError(DriveException e);
    }

    public final DriveItem file;

    public DriveFileResult(DriveItem file) {
        this.file = file;
    }
}
