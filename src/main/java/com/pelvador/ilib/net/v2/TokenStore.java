package com.pelvador.ilib.net.v2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the access tokens, one slot per token class, in the app's preferences as their JSON form.
 */
public final class TokenStore {

    private static final String PREFS = "netsdk_tokens";
    private static TokenStore instance;
    private SharedPreferences.Editor pending;

    public static synchronized TokenStore getInstance() {
        if (instance == null) {
            instance = new TokenStore();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return NetSdk.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends NetAccessToken> T read(Class<T> type) {
        String json = prefs().getString(type.getName(), null);
        if (json == null) {
            return null;
        }
        return (T) ((type == QSportsAccessToken.class) ? QSportsAccessToken.parse(json) : NetAccessToken.fromJson(json));
    }

    /** A null token clears the slot. The value is readable at once and stored on disk in the background. */
    public synchronized <T extends NetAccessToken> void write(NetAccessToken token, Class<T> type) {
        SharedPreferences.Editor editor = prefs().edit();
        if (token == null) {
            editor.remove(type.getName());
        } else {
            editor.putString(type.getName(), token.toJsonString());
        }
        editor.apply();
        pending = editor;
    }

    /** After a batch of responses, the tokens they changed are committed before the next request. */
    public synchronized void onResponsesHandled() {
        if (pending != null) {
            pending.commit();
            pending = null;
        }
    }
}
