package com.pelvador.ilib.backup.drive.session;

import com.pelvador.ilib.backup.drive.error.DriveException;

import java.nio.ByteBuffer;

/** Receives the content of a downloaded Drive file. */
public interface DriveDownloadCallback {
    void onSuccess(ByteBuffer byteBuffer);

    void onError(DriveException e);
}
