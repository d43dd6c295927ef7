/*
 * Session for WeChat that reports every action type as supported, needs no login, and creates each
 * request as a new WcShareAction.
 */
package com.pelvador.ilib.share.sns.wechat;

import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.share.sns.SnsSession;

/**
 * {@link SnsSession} implementation for {@link SnsType#WECHAT}
 *
 */
class WcProvider implements SnsSession {
    @Override
    public boolean isSupported(int actionType) {
        return true;
    }

    @Override
    public boolean requiresLogin() {
        return false;
    }

    @Override
    public SnsRequest newRequest() {
        return new WcShareAction();
    }
}
