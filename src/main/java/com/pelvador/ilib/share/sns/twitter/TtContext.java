package com.pelvador.ilib.share.sns.twitter;

import androidx.annotation.Keep;

import com.pelvador.ilib.share.sns.SnsManager;
import com.pelvador.ilib.share.sns.SnsClient;
import com.pelvador.ilib.share.sns.SnsType;

/**
 * {@link SnsManager} for Twitter. The tree holds no Twitter login or share code, so it has no
 * client and getClient returns null.
 */
public class TtContext extends SnsManager {
    private TtContext() {
        super(SnsType.TWITTER);
    }

    @Keep
    public static TtContext getInstance() {
        return TtContextHolder.INSTANCE;
    }

    @Override
    public SnsClient getClient() {
        return null;
    }

    private static class TtContextHolder {
        private static final TtContext INSTANCE = new TtContext();
    }
}
