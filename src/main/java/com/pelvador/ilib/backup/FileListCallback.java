package com.pelvador.ilib.backup;

import java.util.ArrayList;

/**
 * The FileListCallback interface should be used when we want to get an ArrayList of DriveItems.
 */
interface FileListCallback {

    /**
     * status names the operation and errorMessage is a numeric result code, not text.
     */
    void onResult(int status, int errorMessage);

    /**
     * Called only after a successful listing, right after onResult.
     */
    void onFiles(ArrayList<DriveItem> files);
}
