/*
 * Single per-process Facebook manager: on first initialize it starts the Facebook SDK, caches the
 * SDK's LoginManager and sets a default share base URL; its client is the FbSession singleton.
 */
package com.pelvador.ilib.share.sns.facebook;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.pelvador.ilib.share.sns.ShareContent;
import com.pelvador.ilib.share.sns.SnsManager;
import com.pelvador.ilib.share.sns.SnsClient;
import com.pelvador.ilib.share.sns.SnsType;

/**
 * This class provides methods to integrate with FB.
 */
public class FbProvider extends SnsManager {
    private LoginManager loginManager;

    @SuppressWarnings("unused")
    @Keep
    public static FbProvider getInstance() {
        return Holder.instance;
    }

    private FbProvider() {
        super(SnsType.FACEBOOK);
    }

    @Nullable
    @Override
    public SnsClient getClient() {
        return FbSession.getInstance();
    }

    @Override
    public void initialize(Context appCtx) {
        // Skipped once initialized is set, so repeat calls neither restart the SDK nor reset the
        // base URL; the URL is picked by package name, with names ending in action.ilife getting
        // the first icon and all others the second.
        if (!initialized) {
            super.initialize(appCtx);
            FacebookSdk.sdkInitialize(appCtx);

            loginManager = LoginManager.getInstance();

            // default URL, could be overwritten later
            ShareContent.setBaseUrl(appCtx.getPackageName().endsWith("action.ilife")
                    ? "http://images.example/life/icon/life.png"
                    : "http://images.example/fitness/icon/fitness.png");
        }
    }


    // Singleton pattern
    private static class Holder {
        /**
         * The instance is created when getInstance first touches Holder, and class initialization
         * makes that happen once.
         */
        private static final FbProvider instance = new FbProvider();
    }
}
