/*
 * Holds Firebase app settings as string pairs in a map. A Builder collects them, build() copies
 * the map into an AppOptions, and toFirebaseOptions() hands each value to Firebase's own builder.
 * Getters read the map by fixed key literals. A key that was never set, or was set to null or
 * empty, reads back as null.
 */
package com.pelvador.ilib.gcm;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.FirebaseOptions;

import java.util.HashMap;
import java.util.Map;

public final class AppOptions {

    public static final class Builder {

        /**
         * Keys here must match the literal strings the AppOptions getters read, or a stored value
         * is never found.
         */
        private Map<String, String> values = new HashMap<>();

        public AppOptions build() { return new AppOptions(this); }

        /**
         * Skips a null or empty key or value, so a null setter argument leaves any earlier value
         * in place. For example, setProjectId("a") then setProjectId(null) keeps "a".
         */
        Builder put(String key, String value) {
            if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                values.put(key, value);
            }
            return this;
        }

        public Builder setApiKey(@NonNull String apiKey) {
            return put("apiKey", apiKey);
        }

        public Builder setApplicationId(@NonNull String applicationId) {
            return put("applicationId", applicationId);
        }

        public Builder setDatabaseUrl(@Nullable String databaseUrl) {
            return put("databaseUrl", databaseUrl);
        }

        public Builder setGcmSenderId(@Nullable String gcmSenderId) {
            return put("gcmSenderId", gcmSenderId);
        }

        public Builder setProjectId(@Nullable String projectId) {
            return put("projectId", projectId);
        }

        public Builder setStorageBucket(@Nullable String storageBucket) {
            return put("storageBucket", storageBucket);
        }
    }

    private final Map<String, String> values;

    AppOptions(Builder builder) {
        // Copies the builder's map, so setters called on the builder after build() don't change
        // this instance.
        values = new HashMap<>(builder.values);
    }

    public String getApiKey() {
        return values.get("apiKey");
    }

    public String getApplicationId() {
        return values.get("applicationId");
    }

    public String getDatabaseUrl() {
        return values.get("databaseUrl");
    }

    public String getGaTrackingId() {
        return values.get("gaTrackingId");
    }

    public String getGcmSenderId() {
        return values.get("gcmSenderId");
    }

    public String getProjectId() {
        return values.get("projectId");
    }

    public String getStorageBucket() {
        return values.get("storageBucket");
    }

    /**
     * Called by FcmService.initFirebase; every getter result, null where unset, goes straight into
     * FirebaseOptions.Builder.
     */
    FirebaseOptions toFirebaseOptions() {
        return new FirebaseOptions.Builder()
            .setApplicationId(getApplicationId())
            .setApiKey(getApiKey())
            .setProjectId(getProjectId())
            .setGcmSenderId(getGcmSenderId())
            .setDatabaseUrl(getDatabaseUrl())
            .setStorageBucket(getStorageBucket())
            .setGaTrackingId(getGaTrackingId())
            .build();
    }
}
