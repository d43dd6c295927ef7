/*
 * Adapts the Facebook SDK's access token to SnsSession. It is made from a LoginResult, but each
 * query method reads AccessToken.getCurrentAccessToken() at call time, so answers follow the SDK's
 * live token rather than the stored result. Permission checks map an index onto
 * FbSession.permissionGroups.
 */
package com.pelvador.ilib.share.sns.facebook;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.login.LoginResult;
import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.share.sns.SnsSession;

import java.util.Arrays;
import java.util.Collection;

import app.log.Logger;

class FbToken implements SnsSession {

    private static final String TAG = "a";

    @Nullable
    private LoginResult loginResult;

    FbToken(@Nullable LoginResult loginResult) {
        this.loginResult = loginResult;
    }

    @Nullable
    static FbToken fromCurrentToken() {
        FbToken token = null;
        AccessToken at = AccessToken.getCurrentAccessToken();

        // Returns null when there is no current token or at.isExpired() is true, which isExpired treats as
        // expired.
        if (at != null && !at.isExpired()) {
            // Rebuilds a LoginResult from the token's own granted and declined permission sets, as
            // a login would supply them.
            LoginResult loginResult = new LoginResult(at, at.getPermissions(), at.getDeclinedPermissions());
            token = new FbToken(loginResult);
        }

        return token;
    }

    @Override
    public boolean hasPermission(int permission) {
        AccessToken at = AccessToken.getCurrentAccessToken();

        // Index 0 is true only if the granted set contains public_profile; index 1 maps to an
        // empty group, so containsAll returns true whenever a token exists. Expiry is not checked
        // here.
        if (at == null || permission < 0 || permission >= FbSession.permissionGroups.size()) {
            return false;
        }

        Collection<String> permissions = FbSession.permissionGroups.get(permission);
        return at.getPermissions().containsAll(permissions);
    }


    @Override
    public boolean isExpired() {
        AccessToken at = AccessToken.getCurrentAccessToken();
        // An empty user id also counts as expired, even with an unexpired token; the warning names
        // which case applied.
        boolean expired = (at == null || at.isExpired())
                || TextUtils.isEmpty(at.getUserId());
        if (expired) {
            Logger.warn(TAG, (at == null || at.isExpired())
                    ? "isExpired=true, re-login first!"
                    : "isExpired=true, invalid UserID!");
        }
        return expired;
    }

    @Override
    public SnsRequest newRequest() {
        // A fresh request is made on each call, built with no arguments.
        return new FacebookSnsRequest();
    }

    @Nullable
    public String getUserId() {
        AccessToken at = AccessToken.getCurrentAccessToken();
        return at != null ? at.getUserId() : null;
    }

    @NonNull
    @Override
    public String toString() {
        // Each field stays null and prints as "null" when there is no current token.
        String uid = null, perms = null, token = null;

        AccessToken at = AccessToken.getCurrentAccessToken();
        if (at != null) {
            uid = at.getUserId();
            // Only whether a token is present goes into this string, never its value, since
            // output from toString reaches any log it is written to.
            token = TextUtils.isEmpty(at.getToken()) ? null : "<hidden>";
            perms = Arrays.toString(at.getPermissions().toArray());
        }

        return FbToken.class.getSimpleName()
                + " {"
                + "userId="  + uid
                + ", perms=" + perms
                + ", token=" + token
                + "}";
    }
}
