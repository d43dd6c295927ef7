package com.pelvador.ilib.backup.drive.session;

import com.pelvador.ilib.backup.DriveItem;
import com.pelvador.ilib.backup.drive.error.DriveException;

import java.util.ArrayList;

/** The items of a Drive listing. */
public class DriveFileList {
    public interface DriveFileListCallback {
        void onSuccess(DriveFileList result);

        void onError(DriveException e);
    }

    public final ArrayList<DriveItem> files;

    public DriveFileList(ArrayList<DriveItem> files) {
        this.files = files;
    }
}
