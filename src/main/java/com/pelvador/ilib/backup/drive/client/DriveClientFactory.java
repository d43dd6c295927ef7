package com.pelvador.ilib.backup.drive.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvador.ilib.backup.drive.error.DriveException;
import com.pelvador.ilib.backup.drive.session.DriveSession;

/**
 * Keeps the Drive session of the signed-in user in the app's preferences, so a later start
 * reuses it instead of signing in again.
 */
public class DriveClientFactory {
    private static final String PREFS = "backup.googledrive";
    private static final DriveClientFactory instance = new DriveClientFactory();

    private Context context;

    public static DriveClientFactory getInstance() {
        return instance;
    }

    public void init(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    /** The saved session, or null when none is saved. */
    public DriveSession getSession(Context context) throws DriveException {
        Context ctx = context != null ? context : this.context;
        if (ctx == null) {
            throw new DriveException(DriveException.CODE_INTERNAL, "No context");
        }
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = sp.getString("accessToken", null);
        return token != null ? new DriveSession(token, sp.getString("refreshToken", null), sp.getLong("expiresAt", 0)) : null;
    }

    public void saveSession(Context context, DriveSession session) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("accessToken", session.getAccessToken())
                .putString("refreshToken", session.getRefreshToken())
                .putLong("expiresAt", session.getExpiresAt())
                .apply();
    }
}
