package com.facebook;

/*
 * Stand-in for the Facebook SDK class of this name (not served in a version that fits this build).
 * Plain stand-in: only the members the app calls; there is no Facebook service behind it, so no
 * login, graph request or share ever succeeds.
 */
import java.util.Set;

public class AccessToken {
    private static AccessToken current;

    private final String token, userId;
    private final Set<String> permissions, declinedPermissions;
    private final long expires;

    public AccessToken(String token, String userId, Set<String> permissions, Set<String> declinedPermissions, long expires) {
        this.token = token;
        this.userId = userId;
        this.permissions = permissions;
        this.declinedPermissions = declinedPermissions;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }
}
