package com.facebook;

/*
 * Stand-in for the Facebook SDK class of this name (not served in a version that fits this build).
 * Plain stand-in: only the members the app calls; there is no Facebook service behind it, so no
 * login, graph request or share ever succeeds.
 */
import android.content.Context;

public class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
