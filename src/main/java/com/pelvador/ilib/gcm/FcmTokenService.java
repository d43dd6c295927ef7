/*
 * Fetches the Firebase Instance ID token and reacts to token refreshes. It compares a hash of the
 * new token with the hash kept in default shared preferences and announces the outcome through a
 * local broadcast. getToken turns Firebase setup exceptions into null. hashToken turns null or
 * empty tokens into an empty string, so logging and comparison never handle null.
 */
package com.pelvador.ilib.gcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.pelvador.ilib.net.v2.NetUtils;

public class FcmTokenService extends FirebaseInstanceIdService {

    private static final String TAG = FcmTokenService.class.getSimpleName();

    private static final String TOPICS[] = {"topics.ilife", "topics.command"};

    private static String hashToken(String token) {
        // Returns an empty string for a null or empty token; otherwise it returns NetUtils' hash
        // of the token's bytes.
        return TextUtils.isEmpty(token) ? "" : NetUtils.hashBytes(token.getBytes());
    }

    /**
     * null while no token can be had: Firebase refuses a project whose options it can't use or that
     * lacks its Instance ID component, and callers take null as "no token yet".
     */
    public static String getToken() {
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            return token;
        } catch (IllegalArgumentException | IllegalStateException | NullPointerException e) {
            return null;
        }
    }

    public static String getTokenHash() {
        return hashToken(getToken());
    }

    /**
     * Compares the hash stored under K_TOKEN_HASH (an empty string when absent) with the new
     * token's hash; any difference counts as changed.
     */
    private boolean isTokenChanged(String token) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String oldTokenHash = pref.getString("K_TOKEN_HASH", "");
        String newTokenHash = hashToken(token);
        boolean changed = !oldTokenHash.equals(newTokenHash);
        return changed;
    }

    private void clearTokenHash() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().remove("K_TOKEN_HASH").apply();
    }

    @Override
    public void onTokenRefresh() {
        String token = getToken();
        app.log.Logger.d(TAG, "[GCM] onTokenRefresh, token=" + hashToken(token));

        final int RESULT_INVALID = -1;
        final int RESULT_OK = 0;

        int result = RESULT_INVALID;
        boolean changed = false;
        // A null or empty token leaves RESULT at -1 and REFRESH false, and skips the preference
        // check entirely.
        if (!TextUtils.isEmpty(token)) {
            result = RESULT_OK;
            changed = isTokenChanged(token);
            if(changed) {
                // Removes the stored hash only when it differs from the hash of the new token.
                clearTokenHash();
            }
        }

        /* Notify the others that the token has been refreshed. */
        Intent tokenRefresh = new Intent("ACTION_TOKEN_REFRESH");
        // Receivers read RESULT (0 with a token, -1 without), TOKEN (possibly null) and REFRESH
        // (whether the hash differed). LocalBroadcastManager keeps the broadcast inside this
        // process.
        tokenRefresh.putExtra("RESULT", result);
        tokenRefresh.putExtra("TOKEN", token);
        tokenRefresh.putExtra("REFRESH", changed);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(tokenRefresh);
    }

}
