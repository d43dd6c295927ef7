/*
 * Resolves app storage directories and caches the shared WatchSettings instance.
 */
package com.pelvador.ilib;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class StorageUtils {
    public static WatchSettings instance;
    public static boolean initialized;

    /**
     * Uses addressHint as the full path when set, else a folder named by lastName under external
     * storage (the root itself when lastName is null); the mkdirs result is not checked.
     */
    public static File getStorageDir(boolean create) {
        String parent = DeviceCatalog.DEVICE_MATCHER.addressHint;
        File dir;
        if (TextUtils.isEmpty(parent)) {
            String user = DeviceCatalog.DEVICE_MATCHER.lastName;
            if (user == null) {
                user = "";
            }
            dir = new File(Environment.getExternalStorageDirectory(), user);
        } else {
            dir = new File(parent);
        }
        if (create) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getPrivateDir(Context context, String user) {
        if (TextUtils.isEmpty(user)) {
            return context.getFilesDir();
        }
        return context.getDir(user, Context.MODE_PRIVATE);
    }

    /**
     * Every call refetches the settings under the WatchSettings class lock, stores them in
     * instance and resets initialized to false.
     */
    public static WatchSettings getInstance(Context context) {
        synchronized (WatchSettings.class) {
            WatchSettings settings = instance = WatchSettings.getInstance(context.getApplicationContext());
            initialized = false;
            return settings;
        }
    }

}
