/*
 * Lazily created WeChat singleton for the SNS layer: the holder class builds the instance on the
 * first getInstance() call, and getClient() returns the WcHandler singleton. handleIntent feeds an
 * incoming intent to the WeChat API, with the getHandler() result, cast to WcHandler, receiving
 * onReq and onResp.
 */
package com.pelvador.ilib.share.sns.wechat;

import android.content.Intent;

import androidx.annotation.Keep;

import com.pelvador.ilib.share.sns.SnsManager;
import com.pelvador.ilib.share.sns.SnsClient;
import com.pelvador.ilib.share.sns.SnsType;

/**
 * {@link SnsManager} for Wechat
 *
 */
public class WcContext extends SnsManager {
    private WcContext() {
        super(SnsType.WECHAT);
    }

    @Keep
    public static WcContext getInstance() {
        return WcContextHolder.INSTANCE;
    }

    @Override
    public SnsClient getClient() {
        return WcHandler.getInstance();
    }

    public void handleIntent(Intent intent) {
        WcHandler handler = (WcHandler) getHandler();
        handler.api.handleIntent(intent, handler);
    }

    private static class WcContextHolder {
        private static final WcContext INSTANCE = new WcContext();
    }
}
