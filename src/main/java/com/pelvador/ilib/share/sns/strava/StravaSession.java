/*
 * Adapts a Strava TokenInfo to SnsSession. A permission number indexes StravaAuthProvider.SCOPES,
 * and the check passes only if the token granted every scope in that entry. Expiry is taken from
 * the token, and each new request is a StravaRequest bound to this session. The package-level
 * accessors expose scopes, refresh token and athlete from the same TokenInfo.
 */
package com.pelvador.ilib.share.sns.strava;

import androidx.annotation.NonNull;

import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.share.sns.SnsSession;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class StravaSession implements SnsSession {
    Strava.TokenInfo tokenInfo;

    StravaSession(@NonNull Strava.TokenInfo info) {
        tokenInfo = info;
    }

    @Override
    public boolean hasPermission(int reqPermission) {
        if (tokenInfo.accessToken == null)
            return false;

        String[] accTokens = tokenInfo.accessToken.scopes;
        // A negative or out-of-range permission index is rejected instead of throwing.
        if (reqPermission < 0 || reqPermission >= StravaAuthProvider.SCOPES.length)
            return false;

        // Null scopes count as none granted, so any entry that lists at least one scope fails.
        List<String> accessScopes = accTokens != null ? Arrays.asList(accTokens)
            : Collections.emptyList();
        List<String> requestedScopes = Arrays.asList(StravaAuthProvider.SCOPES[reqPermission]);
        // Every scope in the requested entry must be granted, so an entry with no scopes always
        // passes.
        return accessScopes.containsAll(requestedScopes);
    }

    @Override
    public boolean isExpired() {
        return tokenInfo.isExpired();
    }

    @Override
    public SnsRequest newRequest() {
        return new StravaRequest(this);
    }

    String[] getScopes() {
        Strava.AccessToken token = tokenInfo.accessToken;
        // Gives an empty array only when there is no token. A token with null scopes still returns
        // null.
        return token != null ? token.scopes : new String[0];
    }

    String getRefreshToken() {
        return tokenInfo.getRefreshToken();
    }

    public String getAthleteId() {
        return tokenInfo.getAthleteId();
    }

    Strava.Athlete getAthlete() {
        return tokenInfo.athlete;
    }

    boolean hasRefreshableToken() {
        Strava.AccessToken token = tokenInfo.accessToken;
        // Requires a non-empty access token, a non-empty refresh token and a positive expiry,
        // whether or not the token has already expired.
        return token != null && token.isValid();
    }

    @Override
    public String toString() {
        return "{info=" + tokenInfo + "}";
    }
}
