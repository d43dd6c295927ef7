/*
 * Login side of a social network provider. Subclasses perform login and logout from an activity or
 * fragment and report results through the callback passed to registerCallback. The session is
 * created lazily by createSession and replaced by each login result. The remaining public methods
 * are aliases that forward to the abstract login and logout methods.
 */
package com.pelvador.ilib.share.sns;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.log.Logger;

public abstract class SnsClient {

    private static final String TAG = "c";

    protected SnsSession session;

    private SnsSession.SnsCallback loginCallback;

    public final SnsManager provider;

    protected SnsClient(SnsManager manager) {
        provider = manager;
    }

    public SnsSession getSession() {
        if (session == null) {
            // Stays null while createSession returns null, as the base version does; a null result
            // is retried on the next call.
            session = createSession();
        }
        return session;
    }

    protected SnsSession createSession() {
        return null;
    }

    public SnsSession getCurrentSession() {
        return getSession();
    }

    public SnsSession getAccessToken() {
        return getSession();
    }

    protected abstract void registerCallback(SnsSession.SnsCallback callback);

    /** Logs in; requestCode picks the permission group the provider asks for. */
    public abstract void loginFromActivity(Activity activity, int requestCode);

    public abstract void loginFromFragment(Fragment fragment, int requestCode);

    public abstract void logoutFromActivity(Activity activity);

    public abstract void logoutFromFragment(Fragment fragment);

    public void authorizeFromActivity(Activity activity, int requestCode) {
        loginFromActivity(activity, requestCode);
    }

    public void authorizeFromFragment(Fragment fragment, int requestCode) {
        loginFromFragment(fragment, requestCode);
    }

    public void login(Activity activity, int requestCode) {
        loginFromActivity(activity, requestCode);
    }

    public void login(Fragment fragment, int requestCode) {
        loginFromFragment(fragment, requestCode);
    }

    public void logout(Activity activity) {
        logoutFromActivity(activity);
    }

    public void logout(Fragment fragment) {
        logoutFromFragment(fragment);
    }

    public void shareFromActivity(Activity activity) {
        logoutFromActivity(activity);
    }

    public void shareFromFragment(Fragment fragment) {
        logoutFromFragment(fragment);
    }

    public void setCallback(SnsSession.SnsCallback callback) {
        setLoginCallback(callback);
    }

    public void setLoginCallback(final SnsSession.SnsCallback callback) {
        if (callback == null) {
            loginCallback = null;
        } else {
            loginCallback = callback;
            // A wrapper is registered each time a non-null callback is set. It reads loginCallback
            // when it fires, so a later setLoginCallback(null) silences it without unregistering
            // anything.
            registerCallback(new SnsSession.SnsCallback() {

                @Override
                public void onCompleted(SnsSession.SnsResult result) {
                    SnsSession.SnsCallback cb = loginCallback;
                    Logger.verbose(TAG, "[SNS] Login/onCompleted, cb=" + (cb != null) + ", result=" + result);
                    // A failed login clears the session, so the next getSession call falls back to
                    // createSession.
                    session = result.error == null ? result.session : null;
                    if (cb != null) {
                        cb.onCompleted(result);
                    }
                }
            });
        }
    }

    /**
     * Empty by default; subclasses that need a login activity's result override it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
