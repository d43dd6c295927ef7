/*
 * Exposes Strava as the SnsManager registered under SnsType.STRAVA, as one lazily created
 * instance. On the first getClient it creates a StravaAuthProvider and reuses it afterwards. The
 * client id and secret come from two config values and are loaded lazily by the getters. The
 * secret is decoded from Base64 and decrypted before use.
 */
package com.pelvador.ilib.share.sns.strava;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvador.ilib.net.v2.NetUtils;
import com.pelvador.ilib.share.sns.SnsManager;
import com.pelvador.ilib.share.sns.SnsClient;
import com.pelvador.ilib.share.sns.SnsType;

public class SvProvider extends SnsManager {
    private String clientId, clientSecret;

    private StravaAuthProvider stravaProvider;

    private SvProvider() {
        super(SnsType.STRAVA);
    }

    @Keep
    public static SvProvider getInstance() {
        return SvProviderHolder.INSTANCE;
    }

    private void loadCredentials() {
        // Both values must be non-empty. Otherwise the fields stay null, and the next getter call
        // tries loading again.
        String[] values = SnsManager.getConfigValues("sns.strava" + ".ApplicationId", "sns.strava" + ".ApplicationKey");
        if (!TextUtils.isEmpty(values[0]) && !TextUtils.isEmpty(values[1])) {
            clientId = values[0];
            // the stored key is encrypted
            clientSecret = new String(NetUtils.aesCipher(false, NetUtils.decodeBase64(values[1])));
        }
    }

    @Override
    public SnsClient getClient() {
        if (stravaProvider == null)
            stravaProvider = new StravaAuthProvider(this);
        return stravaProvider;
    }

    String getClientId() {
        // A null in either field triggers a reload. If the config values are missing this returns
        // null.
        if (clientId == null || clientSecret == null)
            loadCredentials();
        return clientId;
    }

    String getClientSecret() {
        // Same lazy load as getClientId, so either getter may be called first.
        if (clientId == null || clientSecret == null)
            loadCredentials();
        return clientSecret;
    }

    private static class SvProviderHolder {
        private static final SvProvider INSTANCE = new SvProvider();
    }
}
