/*
 * Exposes Google as the SnsManager registered under SnsType.GOOGLE, as one lazily created instance
 * whose getClient returns the shared GoogleLogin.
 */
package com.pelvador.ilib.share.sns.google;

import androidx.annotation.Keep;

import com.pelvador.ilib.share.sns.SnsManager;
import com.pelvador.ilib.share.sns.SnsClient;
import com.pelvador.ilib.share.sns.SnsType;

public class GgProvider extends SnsManager {
    private GgProvider() {
        super(SnsType.GOOGLE);
    }

    @Keep
    public static GgProvider getInstance() {
        return GgProviderHolder.INSTANCE;
    }

    @Override
    public SnsClient getClient() {
        return GoogleLogin.getInstance();
    }

    /**
     * The holder class is initialised only on the first getInstance call, so the provider is built
     * once and only when first needed.
     */
    private static class GgProviderHolder {
        private static final GgProvider INSTANCE = new GgProvider();
    }
}
