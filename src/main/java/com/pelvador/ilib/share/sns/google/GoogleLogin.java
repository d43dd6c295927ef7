/*
 * Runs Google Sign-In through the Play services client. Each login method launches the sign-in
 * intent with request code 32500 and marks a login as pending. The host must forward
 * onActivityResult, which turns the returned intent into a GoogleSession or a mapped SnsException
 * and passes the result to the one registered callback. getSession fills the inherited session
 * field lazily from the last signed-in account. Logout signs out the client and clears both the
 * session and the pending flag.
 */
package com.pelvador.ilib.share.sns.google;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import app.log.Logger;
import com.pelvador.ilib.share.sns.SnsManager;
import com.pelvador.ilib.share.sns.SnsSession;
import com.pelvador.ilib.share.sns.SnsClient;
import com.pelvador.ilib.share.sns.SnsType;

class GoogleLogin extends SnsClient {
    private static final String TAG = "b";

    /**
     * Built once in the constructor and reused for every sign-in intent and sign-out.
     */
    private GoogleSignInClient client;
    /**
     * Makes onActivityResult ignore results for code 32500 unless a login was started here. It is
     * cleared after a result is handled and on logout.
     */
    private boolean loginPending;

    private SnsSession.SnsCallback listener;

    private GoogleLogin() {
        super(SnsManager.getProvider(SnsType.GOOGLE));

        // Email is requested so that the account's getEmail can fill the profile email in
        // GoogleAboutMeRequest.
        GoogleSignInOptions options = new GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build();
        // SnsManager.appContext is read here, when getInstance is first called.
        client = GoogleSignIn.getClient(SnsManager.appContext, options);
    }

    public static GoogleLogin getInstance() {
        return GoogleLoginHolder.INSTANCE;
    }

    @Override
    public SnsSession getSession() {
        if (session == null) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(
                SnsManager.appContext);
            if (account != null) {
                // An account with an empty id yields no session, so this returns null.
                if (!TextUtils.isEmpty(account.getId()))
                    session = new GoogleSession(account);
            }
        }
        return session;
    }

    @Override
    public void loginFromActivity(Activity activity, int permission) {
        Logger.r(TAG, "[SNS:Google] loginWithPermissionA, permission=" + permission);
        loginPending = true;
        // The permission argument is only logged and has no effect on the sign-in intent.
        activity.startActivityForResult(client.getSignInIntent(), 32500);
    }

    @Override
    public void loginFromFragment(Fragment fragment, int permission) {
        Logger.r(TAG, "[SNS:Google] loginWithPermissionF, permission=" + permission);
        loginPending = true;
        fragment.startActivityForResult(client.getSignInIntent(), 32500);
    }

    @Override
    public void logoutFromActivity(Activity activity) {
        clearLogin();
    }

    @Override
    public void logoutFromFragment(Fragment fragment) {
        clearLogin();
    }

    private void clearLogin() {
        Logger.r(TAG, "[SNS:Google] logout");

        // The signOut task is not awaited. Local state is cleared immediately, whatever the task's
        // outcome.
        client.signOut();

        session = null;
        loginPending = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.infoFormat(TAG, "[SNS:Google] onActivityResult, request=%d, result=%d",
            requestCode, resultCode);
        // This must match the request code used by both login methods.
        if (requestCode != 32500)
            return;
        if (!loginPending)
            return;

        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        SnsSession.SnsResult result;
        try {
            // getResult throws ApiException when sign-in failed or was cancelled.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            session = new GoogleSession(account);
            result = new SnsSession.SnsResult(session, null);
        }
        catch (ApiException e) {
            Logger.f(TAG, "[SNS:Google] login failed, code=" + e.getStatusCode());
            // A failed sign-in still reports whatever getSession returns, which may be an earlier
            // restored session. The exception may be null if the status was a success code.
            result = new SnsSession.SnsResult(getSession(), GoogleAboutMeRequest.toSnsException(e));
        }

        // The flag is cleared before notifying, so a repeated result for the same code is ignored.
        loginPending = false;

        // With no listener the result is dropped, but a new session is still stored.
        if (listener != null)
            listener.onCompleted(result);
    }

    @Override
    protected void registerCallback(SnsSession.SnsCallback listener) {
        // Only one listener is kept. Each registration replaces the previous one.
        this.listener = listener;
    }

    private static class GoogleLoginHolder {
        private static final GoogleLogin INSTANCE = new GoogleLogin();
    }
}
