package com.pelvador.ilib.backup.drive.client;

import android.text.TextUtils;

import com.pelvador.ilib.backup.drive.error.DriveException;
import com.pelvador.ilib.share.sns.SnsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The OAuth client of the in-house Drive REST client: redirect, client id and secret from the
 * backup.googledrive.* settings, and the scopes asked for. The API host is the setting
 * "backup.googledrive.ApiHost" (https://www.googleapis.com when unset).
 */
public class DriveClient {
    public enum DriveScope {
        DRIVE("https://www.googleapis.com/auth/drive.file"),
        APP_FOLDER("https://www.googleapis.com/auth/drive.appdata");

        private final String scope;

        DriveScope(String scope) {
            this.scope = scope;
        }

        public String getScope() {
            return scope;
        }
    }

    private final String redirectUri, clientId, clientSecret;
    private final List<DriveScope> scopes;

    public DriveClient(String redirectUri, String clientId, String clientSecret, List<DriveScope> scopes) throws DriveException {
        if (scopes == null || scopes.isEmpty()) {
            throw new DriveException(DriveException.CODE_BAD_REQUEST, "No scope");
        }
        this.redirectUri = redirectUri;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.scopes = new ArrayList<>(scopes);
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public List<DriveScope> getScopes() {
        return scopes;
    }

    public String getApiHost() {
        String[] host = SnsManager.getConfig("backup.googledrive.ApiHost");
        return TextUtils.isEmpty(host[0]) ? "https://www.googleapis.com" : host[0];
    }
}
