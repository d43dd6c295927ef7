/*
 * Drives Facebook login and logout and turns the SDK's login outcome into SnsResult callbacks.
 * Login permissions are picked by an integer index into permissionGroups, which the singleton
 * constructor fills and FbToken reads. A login request goes to LoginManager, and the SDK result
 * must come back through onActivityResult into the CallbackManager, which calls the
 * FacebookCallback set up in registerCallback. The cached session is built lazily from the SDK's
 * current access token and is cleared on logout or on a failed login.
 */
package com.pelvador.ilib.share.sns.facebook;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.pelvador.ilib.share.sns.SnsException;
import com.pelvador.ilib.share.sns.SnsManager;
import com.pelvador.ilib.share.sns.SnsSession;
import com.pelvador.ilib.share.sns.SnsSession.SnsCallback;
import com.pelvador.ilib.share.sns.SnsSession.SnsResult;
import com.pelvador.ilib.share.sns.SnsClient;
import com.pelvador.ilib.share.sns.SnsType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.log.Logger;

class FbSession extends SnsClient {
    private static final String TAG = "b";

    /**
     * Index 0 is public_profile and index 1 is empty; both are set when the singleton is
     * constructed.
     */
    static List<Collection<String>> permissionGroups;

    private CallbackManager callbackManager;
    private LoginManager     loginManager;

    public static FbSession getInstance() {
        return Holder.instance;
    }

    private FbSession() {
        super(SnsManager.forType(SnsType.FACEBOOK));

        permissionGroups = new ArrayList<>(2);
        permissionGroups.add(Arrays.asList("public_profile"));
        permissionGroups.add(Collections.<String> emptyList());

        loginManager = LoginManager.getInstance();
        callbackManager = CallbackManager.Factory.create();
    }

    private void logout() {
        Logger.info(TAG, "[SNS:FB] logout");
        loginManager.logOut();
        // Clearing the cache makes the next getSession rebuild from the SDK's current token.
        session = null;
    }

    private String describeResult(LoginResult result) {
        return "{"+
                  "accToken=" + result.getAccessToken().toString()
                + ", granted=" + Arrays.toString(result.getRecentlyGrantedPermissions().toArray())
                + ", denied="  + Arrays.toString(result.getRecentlyDeniedPermissions().toArray())
                + "}";
    }

    @Override
    @Nullable
    public SnsSession getSession() {
        // Cached after the first non-null build; while there is no valid, unexpired token it stays
        // null and is retried on each call.
        if (session == null) {
            session = FbToken.fromCurrentToken();
        }
        return session;
    }

    @Override
    public void loginFromActivity(@NonNull Activity activity, int permission) {
        Logger.info(TAG, "[SNS:FB] loginWithPermissionA, permission="+permission);

        // Out-of-range indices are ignored with no callback, and SDK exceptions are only logged,
        // so in neither case does the caller get a result.
        if (permission >= 0 && permission < permissionGroups.size()) {
            Collection<String> perms = permissionGroups.get(permission);
            try {
                if (permission == 0) {
                    loginManager.logIn(activity, perms);
                } else if (permission == 1) {
                    // from an activity, permission 1 logs in with the permissions of group 0
                    perms = permissionGroups.get(0);
                    loginManager.logIn(activity, perms);
                }
            } catch (Exception ex) {
                Logger.exception(TAG, "[SNS:FB] loginWithPermissionA error!", ex);
            }
        }
    }

    @Override
    public void loginFromFragment(@NonNull Fragment fragment, int permission) {
        Logger.info(TAG, "[SNS:FB] loginWithPermissionF, permission="+permission);

        if (permission >= 0 && permission < permissionGroups.size()) {
            Collection<String> perms = permissionGroups.get(permission);
            try {
                if (permission == 0) {
                    loginManager.logIn(fragment, perms);
                } else if (permission == 1) {
                    // Unlike the activity path, index 1 here asks for publish permissions with
                    // group 1, which is the empty list.
                    loginManager.logInWithPublishPermissions(fragment, perms);
                }
            } catch (Exception ex) {
                Logger.exception(TAG, "[SNS:FB] loginWithPermissionF error!", ex);
            }
        }
    }

    @Override
    public void logoutFromActivity(@SuppressWarnings("unused") @NonNull Activity activity) {
        logout();
    }

    @Override
    public void logoutFromFragment(@SuppressWarnings("unused") @NonNull Fragment fragment) {
        logout();
    }

    @Override
    public void onActivityResult(int request, int rslt, Intent data) {
        Logger.infoFormat(TAG, "[SNS:FB] onActivityResult, request=%d, result=%d", request, rslt);

        // Must be called from the host's onActivityResult, or the callback from registerCallback
        // never receives the login result.
        callbackManager.onActivityResult(request, rslt, data);
    }

    @Override
    protected void registerCallback(@NonNull final SnsCallback callback) {

        // Each delivery ends in one callback.onCompleted call: success carries a new FbToken and
        // no error, while the expired-token, cancel and error cases carry getCurrentSession() with
        // an SnsException.
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                SnsResult rslt;

                AccessToken at = AccessToken.getCurrentAccessToken();
                // Success is accepted only when the current token exists and is unexpired;
                // otherwise the result is error code 2.
                if (at == null || at.isExpired()) {
                    Logger.error(TAG, "[SNS:FB] login/onSuccess?? Token still expires!");

                    SnsException ex = new SnsException(2,
                                    "Token still expires! Revoke app from FB and try again.");

                    if (at != null) {
                        // Revokes the app's permissions with a blocking DELETE request, so this
                        // callback waits on the network before logging out.
                        new GraphRequest(at, "/me/permissions", null, HttpMethod.DELETE).executeAndWait();
                    }

                    loginManager.logOut();
                    session = null;

                    rslt = new SnsResult(getCurrentSession(), ex);

                } else {
                    Logger.info(TAG, "[SNS:FB] login/onSuccess, result=" + describeResult(result));
                    rslt = new SnsResult(new FbToken(result), null);
                }

                callback.onCompleted(rslt);
            }

            @Override
            public void onCancel() {
                Logger.info(TAG, "[SNS:FB] login/onCancel");

                // Cancellation is reported as code 3.
                SnsException ex = new SnsException(3,
                                                    "Cancelled");
                callback.onCompleted(new SnsResult(getCurrentSession(), ex));
            }

            @Override
            public void onError(FacebookException error) {
                Logger.info(TAG, "[SNS:FB] login/onError, exception=" + error.toString());
                // SDK errors are mapped by FacebookSnsRequest.toSnsException.
                callback.onCompleted(new SnsResult(getCurrentSession(), FacebookSnsRequest.toSnsException(error)));
            }
        });
    }

    private static class Holder {
        /**
         * Constructing the instance fills permissionGroups.
         */
        private static final FbSession instance = new FbSession();
    }
}
