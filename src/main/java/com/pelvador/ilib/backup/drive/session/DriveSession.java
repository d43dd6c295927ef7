package com.pelvador.ilib.backup.drive.session;

import com.pelvador.ilib.backup.drive.error.DriveException;

/** The OAuth tokens of a signed-in Drive user. */
public class DriveSession {
    public interface SessionCallback {
        void onSuccess(DriveSession session);

        void onError(DriveException e);
    }

    private final String accessToken, refreshToken;
    private final long expiresAt;

    public DriveSession(String accessToken, String refreshToken, long expiresAt) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresAt = expiresAt;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }
}
