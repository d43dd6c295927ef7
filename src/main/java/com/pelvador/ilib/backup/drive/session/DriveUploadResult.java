package com.pelvador.ilib.backup.drive.session;

import com.pelvador.ilib.backup.drive.error.DriveException;

/** The answer to a change of a Drive file (a delete) with its HTTP status. */
public class DriveUploadResult {
    public interface DriveUploadCallback {
        void onSuccess(DriveUploadResult result);

        void onError(DriveException e);
    }

    public final int status;

    public DriveUploadResult(int status) {
        this.status = status;
    }
}
