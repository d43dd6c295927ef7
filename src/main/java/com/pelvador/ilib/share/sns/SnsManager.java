/*
 * Registry and base for social network providers, one per SnsType. The static map first holds each
 * provider's class. getProvider calls that class's static getInstance by reflection, initializes
 * the instance with the stored application context, and caches it in place of the class. init or
 * initialize must supply a context first, since getProvider, readMetaData and
 * findCustomTabsPackage all work through appContext.
 */
package com.pelvador.ilib.share.sns;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import androidx.collection.ArrayMap;

import app.util.CommonUtils;

import com.pelvador.ilib.share.sns.facebook.FbProvider;
import com.pelvador.ilib.share.sns.google.GgProvider;
import com.pelvador.ilib.share.sns.strava.SvProvider;
import com.pelvador.ilib.share.sns.twitter.TtContext;
import com.pelvador.ilib.share.sns.wechat.WcContext;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SnsManager {

    /** Provider classes, replaced by their instances once created. */
    static Map<SnsType, Object> PROVIDERS;
    public static Context appContext;
    /** Same as appContext, under the name the WeChat classes read. */
    public static Context context;
    /**
     * Only these Chrome packages are accepted as Custom Tabs providers.
     */
    private static final String[] CUSTOM_TAB_PACKAGES = {
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev",
    };

    static {
        // GOOGLE_PLUS gets no entry, so getProvider returns null for it.
        PROVIDERS = new ArrayMap<>();
        PROVIDERS.put(SnsType.FACEBOOK, FbProvider.class);
        PROVIDERS.put(SnsType.GOOGLE, GgProvider.class);
        PROVIDERS.put(SnsType.TWITTER, TtContext.class);
        PROVIDERS.put(SnsType.WECHAT, WcContext.class);
        PROVIDERS.put(SnsType.STRAVA, SvProvider.class);
    }

    protected boolean initialized;

    public final SnsType platform;

    protected SnsManager(SnsType type) {
        platform = type;
    }

    public void initialize(Context context) {
        if (initialized) {
            return;
        }
        // Only the first initialize sets the shared context; later managers reuse it, while init
        // always replaces it.
        if (appContext == null) {
            // Stores the application context rather than the passed one, so a static field never
            // keeps an activity alive.
            appContext = context.getApplicationContext();
            SnsManager.context = appContext;
        }
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** The login side of this provider. */
    public abstract SnsClient getClient();

    public SnsClient getSession() {
        return getClient();
    }

    public SnsClient getAuthenticator() {
        return getClient();
    }

    public SnsClient getLoginProvider() {
        return getClient();
    }

    public SnsClient getHandler() {
        return getClient();
    }

    public static void init(Context context) {
        synchronized (SnsManager.class) {
            appContext = context.getApplicationContext();
            SnsManager.context = appContext;
        }
    }

    public static SnsManager getInstance(SnsType type) {
        return getProvider(type);
    }

    public static SnsManager forType(SnsType type) {
        return getProvider(type);
    }

    public static SnsManager get(SnsType type) {
        return getProvider(type);
    }

    public static SnsManager getSession(SnsType type) {
        return getProvider(type);
    }

    public static String[] getConfigValues(String... keys) {
        return readMetaData(keys);
    }

    public static String[] getConfig(String... keys) {
        return readMetaData(keys);
    }

    public static SnsManager getProvider(SnsType type) {
        // The class lock ensures each type's instance is created and cached once, even across
        // threads.
        synchronized (SnsManager.class) {
            try {
                Object o = PROVIDERS.get(type);
                if (o instanceof SnsManager)
                    return (SnsManager) o;
                if (o instanceof Class) {
                    Method m = CommonUtils.findMethod((Class<?>) o, "getInstance");
                    SnsManager ins = (SnsManager) m.invoke(null);
                    if (!ins.isInitialized()) {
                        // The instance is initialized with the shared appContext, so init or an
                        // earlier initialize should run before the first lookup.
                        ins.initialize(appContext);
                    }
                    PROVIDERS.put(type, ins);
                    return ins;
                }
            } catch (Exception e) {
            }
            // Reached for a type with no entry, or when lookup, invocation or initialization
            // throws.
            return null;
        }
    }

    public static String[] readMetaData(String... keys) {
        String[] retVal = new String[keys.length];
        try {
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(
                    appContext.getPackageName(), PackageManager.GET_META_DATA);
            // Each missing key yields an empty string. If reading the metadata fails, the entries
            // not yet filled stay null.
            for (int i = 0; i < keys.length; ++i)
                retVal[i] = ai.metaData.getString(keys[i], "");
        } catch (Throwable e) {
            // silence
        }
        return retVal;
    }

    public static String findCustomTabsPackage() {
        Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
        PackageManager pm = appContext.getPackageManager();
        // Returns the first service for the Custom Tabs action whose package is in the list, in
        // the order the package manager reports them, or null when none match. OAuthMainActivity
        // passes the result to setPackage.
        List<ResolveInfo> resolveInfos = pm.queryIntentServices(serviceIntent, 0);
        if (resolveInfos != null) {
            Set<String> packages = new HashSet<>(Arrays.asList(CUSTOM_TAB_PACKAGES));
            for (ResolveInfo info : resolveInfos) {
                ServiceInfo serviceInfo = info.serviceInfo;
                if (serviceInfo != null && packages.contains(serviceInfo.packageName))
                    return serviceInfo.packageName;
            }
        }
        return null;
    }
}
