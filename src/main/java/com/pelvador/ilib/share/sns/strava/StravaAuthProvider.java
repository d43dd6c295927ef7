/*
 * Runs Strava OAuth login for the SNS layer. A login call either refreshes an expired session
 * token or builds an authorization URI carrying a random state. That URI opens in the Strava app
 * or a browser under one fixed request code. onActivityResult passes the returned redirect to
 * processRedirect, which checks for errors and the state, then exchanges the code for tokens over
 * HTTP. Token results are saved as JSON in default shared preferences, become the inherited
 * session, and reach the registered callback through notifyResult on the handler made in the
 * constructor.
 */
package com.pelvador.ilib.share.sns.strava;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.log.Logger;
import com.pelvador.ilib.share.sns.OAuthMainActivity;
import com.pelvador.ilib.share.sns.SnsException;
import com.pelvador.ilib.share.sns.SnsManager;
import com.pelvador.ilib.share.sns.SnsSession;
import com.pelvador.ilib.share.sns.SnsSession.SnsCallback;
import com.pelvador.ilib.share.sns.SnsSession.SnsResult;
import com.pelvador.ilib.share.sns.SnsClient;
import com.pelvador.ilib.share.sns.SnsType;

import okhttp3.Call;
import okhttp3.Callback;

import app.util.ActivityLauncher;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

/**
 * Strava authentication provider.
 */
class StravaAuthProvider extends SnsClient {
    private static final String TAG = "b";

    /**
     * Derived from the enum ordinal: 32500 plus ten per ordinal, so ordinal 3 gives 32530.
     * onActivityResult ignores results that carry any other code.
     */
    private static final int AUTH_REQUEST_CODE = 32500 + SnsType.STRAVA.ordinal() * 10;
    /**
     * Indexed by the login request value: buildAuthUri sends SCOPES[request] as the scope
     * parameter, so request 0 asks for "read" and request 1 for "activity:write". Any other index
     * throws ArrayIndexOutOfBoundsException, which startAuth catches and reports to the listener.
     */
    static final String[] SCOPES = {
        "read",
        "activity:write"
    };

    // System reference.
    Handler handler;
    // Instances.
    private SnsCallback listener;
    // State value sent with the latest authorization request.
    private String pendingState;

    /**
     * Constructor.
     */
    StravaAuthProvider(SvProvider owner) {
        super(owner);

        // The no-argument Handler binds to the constructing thread's looper, and constructing on a
        // thread without a looper throws. notifyResult and StravaRequest both post results through
        // this handler.
        handler = new Handler();
    }

    /**
     * Convert Throwable to SnsResult containing SnsException.
     */
    private SnsResult toSnsException(Throwable e) {
        SnsException snsException;
        // Unwrap SnsException.
        if (e instanceof SnsException) {
            // An existing SnsException is kept as is so that its code, such as 3 for a cancel,
            // reaches the listener unchanged. Any other throwable is wrapped.
            snsException = (SnsException) e;
        }
        else {
            snsException = new SnsException(e);
        }
        return new SnsResult(null, snsException);
    }

    /**
     * Find matching Strava app.
     */
    private ActivityInfo findStravaActivity() {
        Context context = SnsManager.appContext;
        // Asks the package manager which activities can view the mobile authorize URL. The first
        // one whose package name contains "strava" is returned; null makes doAuthCodeGrantFlow
        // fall back to a plain browser.
        List<ResolveInfo> viewLinks = context.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.strava.com/oauth/mobile/authorize")),
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : viewLinks) {
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo != null) {
                String packageName = activityInfo.packageName;
                if (packageName != null && packageName.contains("strava") ) {
                    return info.activityInfo;
                }
            }
        }
        return null;
    }

    /**
     * Build OAuth authorization URI.
     *
     * @return
     *      Authorization URI, or null if no client id is configured.
     */
    private Uri buildAuthUri(int request) {
        String clientId = ((SvProvider) provider).getClientId();
        // An empty client id yields null, which doAuthCodeGrantFlow turns into SnsException code
        // 11.
        if (clientId.isEmpty()) {
            return null;
        }
        String redirectUri = "strava"+clientId+"://localhost";
        // Each new URI replaces the previous state, so a redirect from an older request fails the
        // state check in handleAuthRedirect.
        pendingState = newState();
        return Uri.parse("https://www.strava.com/oauth/mobile/authorize")
            .buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("approval_prompt", "force")
            .appendQueryParameter("scope", SCOPES[request])
            .appendQueryParameter("state", pendingState)
            .build();
    }

    /**
     * Create a random state value for an authorization request.
     */
    private static String newState() {
        // 16 random bytes, each formatted as two hex digits (a negative byte still prints as two
        // digits), give a 32-character state string.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Load token information from shared preferences.
     *
     * @return
     *      Saved token or null if none available.
     */
    private synchronized Strava.TokenInfo loadSavedToken() {
        Context context = SnsManager.appContext;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the same key that saveToken writes or removes.
        String jsonStr = sp.getString("sns.strava.KEY_SAVED_TOKEN", null);
        // A missing or empty value yields null, so getSession then reports no session.
        return !TextUtils.isEmpty(jsonStr)
            ? Strava.TokenInfo.parse(jsonStr, false)
            : null;
    }

    /**
     * Begin authentication flow.
     */
    private void startAuth(ActivityLauncher launcher, int requestCode) {
        try {
            // Refresh an expired token that has the requested scope, otherwise do the auth code grant flow.
            StravaSession loginSession = (StravaSession) session;
            // Refresh is used only when a session exists, has expired and already covers the
            // requested scope index. Every other case, including a first login or a request for a
            // new scope, goes through the browser flow.
            if (loginSession != null  && loginSession.isExpired()  && loginSession.hasPermission(requestCode)) {
                doRefreshAccessToken(launcher, loginSession.getRefreshToken());
            }
            else {
                doAuthCodeGrantFlow(launcher, requestCode);
            }
        }
        catch (Throwable e) {
            // Failures here are reported synchronously on the caller's thread, not posted through
            // the handler as notifyResult does.
            if (listener != null) {
                listener.onCompleted(toSnsException(e));
            }
        }
    }

    /**
     * Handles the redirect returned by the OAuth activity.
     *
     * @param result
     *      Redirect URL, or "@RESULT_CANCELED" when the user canceled.
     */
    private void handleAuthRedirect(String result) {
        Logger.debug(TAG, "[SNS:STV] onAuthCodeGrantResult");
        if (TextUtils.isEmpty(result)) {
            // Both throws here are caught by processRedirect and delivered with codes 2 and 3.
            throw new SnsException(2, "No redirect URL");
        }
        else if ("@RESULT_CANCELED".equals(result)) {
            throw new SnsException(3, "User no action");
        }

        if (listener != null) {
            // Progress 0 signals that a redirect arrived and the token exchange is starting.
            listener.onProgress(0);
        }

        // Redirect with auth result (with code and scopes).
        Uri uri = Uri.parse(result);
        String errorInfo = uri.getQueryParameter("error");
        if (!TextUtils.isEmpty(errorInfo)) {
            Logger.warn(TAG, "[SNS:STV] onAuthCodeGrantResult, error=" + errorInfo);
            throw new SnsException(2, errorInfo);
        }

        String expectedState = pendingState;
        // The state is cleared before it is compared, so a redirect is accepted at most once per
        // built URI. A missing pending state or a missing state parameter also fails the check.
        pendingState = null;
        if (expectedState == null || !expectedState.equals(uri.getQueryParameter("state"))) {
            throw new SnsException(2, "State mismatch");
        }

        String authCode = uri.getQueryParameter("code");
        // The scope parameter is comma-separated: "read,activity:write" becomes two entries. A
        // redirect without a scope parameter makes split throw, and processRedirect reports that
        // to the listener.
        String[] scopes = uri.getQueryParameter("scope").split(",");
        doExchangeAccessToken(authCode, scopes);
    }

    /**
     * Process redirect with auth result and report failures to the listener.
     *
     * @param uri
     *      Redirect URI.
     */
    private void processRedirect(String uri) {
        try {
            handleAuthRedirect(uri);
        }
        catch (Throwable e) {
            if (listener != null) {
                listener.onCompleted(toSnsException(e));
            }
        }
    }

    /**
     * Save token information to shared preferences.
     */
    private synchronized void saveToken(Strava.TokenInfo tokenInfo) {
        Context context = SnsManager.appContext;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A null token removes the key; logout and a failed code exchange use this. apply()
        // updates the in-memory preferences at once and writes to disk in the background.
        SharedPreferences.Editor editor = tokenInfo != null
            ? sp.edit().putString("sns.strava.KEY_SAVED_TOKEN", tokenInfo.toJson())
            : sp.edit().remove("sns.strava.KEY_SAVED_TOKEN");
        editor.apply();
    }

    /**
     * Notify data through callback.
     */
    private void notifyResult(final StravaSession loginSession, Throwable throwable) {
        if (listener == null) {
            return;
        }

        // A non-null session means success, and the throwable is then ignored. Otherwise the
        // throwable is converted through toSnsException.
        final SnsResult result = loginSession != null
            ? new SnsResult(loginSession, null)
            : toSnsException(throwable);
        // OkHttp calls back on its own worker threads, so the result is posted to the handler's
        // thread. The listener is read again at run time because registerCallback may have
        // replaced or cleared it meanwhile.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCompleted(result);
                }
            }
        });
    }

    /**
     * Do authorization code grant flow.
     *
     * @param request
     *      Index of the requested scope.
     */
    private void doAuthCodeGrantFlow(ActivityLauncher launcher, int request) {
        // Build redirection URL and send user to authenticate.
        Uri authRedirect = buildAuthUri(request);
        if (authRedirect == null) {
            Logger.warn(TAG, "[SNS:STV] doAuthCodeGrantFlow failed! URI empty!");
            // Thrown back to startAuth, or to the refresh callback's catch, which reports it.
            throw new SnsException(11, "No meta-data 'sns.strava.ApplicationId' found!");
        }

        // Send URI to default/matched Strava app.
        ActivityInfo appActivity = findStravaActivity();
        if (appActivity != null) {
            Logger.debugf(TAG, "[SNS:STV] doAuthCodeGrantFlow, app=\"%s/%s\"", appActivity.packageName, appActivity.name);
            ComponentName component = new ComponentName(appActivity.packageName, appActivity.name);
            // Both branches use AUTH_REQUEST_CODE, so the redirect always returns through
            // onActivityResult. The component makes the URI open in the matched Strava app instead
            // of the default handler.
            OAuthMainActivity.launchBrowserApp(launcher, authRedirect, component, true, AUTH_REQUEST_CODE);
        }
        else {
            OAuthMainActivity.launchBrowser(launcher, authRedirect, AUTH_REQUEST_CODE);
        }
    }

    /**
     * Exchange token for authorization code.
     *
     * @param authCode
     *      Authorization code.
     * @param scopes
     *      Scopes requested.
     */
    private void doExchangeAccessToken(String authCode, final String[] scopes) {
        Logger.debug(TAG, "[SNS:STV] doExchangeAccessToken, scope=" + Arrays.toString(scopes));
        String clientId = ((SvProvider) provider).getClientId();
        String clientSecret = ((SvProvider) provider).getClientSecret();
        Strava.exchangeCodeForToken(clientId, clientSecret, authCode, new Callback() {
            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    int code = response.code();
                    // An OkHttp response body can be read only once, so it is kept in body for
                    // parsing.
                    String body = response.body().string();
                    Logger.debugf(TAG, "[SNS:STV] doExchangeAccessToken/onResponse, resp={HTTP%d %s}",
                            code, response.message());

                    if (response.isSuccessful()) {
                        Strava.TokenInfo tokenInfo = Strava.TokenInfo.parse(body, true);
                        if (tokenInfo != null  &&  tokenInfo.accessToken != null) {
                            // The token's scopes are overwritten with those reported in the
                            // redirect, and that is what the saved token and the new session
                            // carry.
                            tokenInfo.accessToken.scopes = scopes;
                            saveToken(tokenInfo);

                            session = new StravaSession(tokenInfo);
                            notifyResult((StravaSession) session, null);
                        }
                        else {
                            // Got JSON response but response with unexpected content.
                            notifyResult(null, new SnsException());
                        }
                    }
                    else {
                        // On an HTTP error the session and the stored token are both dropped, so
                        // the next login starts from the browser flow.
                        session = null;
                        saveToken(null);

                        // Got 4xx/5xx response.
                        Strava.BadResponse badResponse = Strava.BadResponse.parse(body);
                        notifyResult(null, Strava.toSnsException(2, badResponse));
                    }
                }
                catch (Exception e) {
                    // Catches parse failures and other runtime errors and delivers them through
                    // the handler like any other result.
                    notifyResult(null, new SnsException(e));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(TAG, "[SNS:STV] doExchangeAccessToken/onFailure", e);
                // The IOException is wrapped by toSnsException inside notifyResult.
                notifyResult(null, e);
            }
        });
    }

    /**
     * Refresh access token.
     *
     * @param launcher
     *      Used for auth code grant flow when the refresh token is rejected.
     * @param refreshToken
     *      Refresh token.
     */
    private void doRefreshAccessToken(final ActivityLauncher launcher, String refreshToken) {
        Logger.debug(TAG, "[SNS:STV] doRefreshAccessToken");
        String clientId = ((SvProvider) provider).getClientId();
        String clientSecret = ((SvProvider) provider).getClientSecret();
        Strava.refreshToken(clientId, clientSecret, refreshToken, new Callback() {
            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    int code = response.code();
                    String body = response.body().string();
                    Logger.debugf(TAG, "[SNS:STV] doRefreshAccessToken/onResponse, resp={HTTP%d %s}",
                            code, response.message());

                    if (response.isSuccessful()) {
                        Strava.TokenInfo tokenInfo = Strava.TokenInfo.parse(body, true);
                        if (tokenInfo != null  &&  tokenInfo.accessToken != null) {
                            // A refresh response does not carry the earlier scopes or athlete, so
                            // both are copied from the current session. startAuth only chose
                            // refresh when that session was non-null.
                            StravaSession currentSession = (StravaSession) session;
                            tokenInfo.accessToken.scopes = currentSession.getScopes();
                            tokenInfo.athlete = currentSession.getAthlete();
                            saveToken(tokenInfo);

                            session = new StravaSession(tokenInfo);
                            notifyResult((StravaSession) session, null);
                        }
                        else {
                            // Got JSON response but response with unexpected content.
                            notifyResult(null, new SnsException());
                        }
                    }
                    else {
                        Strava.BadResponse badResponse = Strava.BadResponse.parse(body);
                        // Re-authentication happens only when the first cause has field "code" and
                        // code "invalid". Every other error response is reported with code 2.
                        if (badResponse != null  &&  badResponse.causes != null  &&  badResponse.causes.length != 0  &&
                                "code".equalsIgnoreCase(badResponse.causes[0].field)  &&
                                "invalid".equalsIgnoreCase(badResponse.causes[0].code)
                            ) {
                            // Reset token and do reauthentication.
                            session = null;
                            saveToken(null);
                            // Restarts the browser flow for scope index 1, "activity:write", from
                            // the OkHttp callback thread. If the launch throws, the catch below
                            // reports it.
                            doAuthCodeGrantFlow(launcher, 1);
                        }
                        else {
                            notifyResult(null, Strava.toSnsException(2, badResponse));
                        }
                    }
                }
                catch (Exception e) {
                    notifyResult(null, new SnsException(e));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(TAG, "[SNS:STV] doRefreshAccessToken/onFailure", e);
                notifyResult(null, e);
            }
        });
    }

    //////////////////////////////////
    // SnsClient.

    @Override
    public void loginFromActivity(Activity activity, int request) {
        // The request value is the scope index used by both startAuth and buildAuthUri.
        startAuth(new ActivityLauncher(activity), request);
    }

    @Override
    public void loginFromFragment(Fragment fragment, int request) {
        startAuth(new ActivityLauncher(fragment), request);
    }

    @Override
    public void logoutFromActivity(Activity activity) {
        Logger.debug(TAG, "[SNS:STV] logout");
        // Logout is local: the in-memory session and the saved token are cleared, and no request
        // is sent to Strava.
        session = null;
        saveToken(null);
    }

    @Override
    public void logoutFromFragment(Fragment fragment) {
        logoutFromActivity(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AUTH_REQUEST_CODE) {
            // Any non-OK result becomes the cancel marker, which yields code 3. An OK result with
            // a missing or empty URL extra yields code 2.
            String redirectUri = resultCode == Activity.RESULT_OK
                    ? data.getStringExtra(OAuthMainActivity.EXTRA_URL)
                    : "@RESULT_CANCELED";
            processRedirect(redirectUri);
        }
    }

    @Override
    public SnsSession getSession() {
        // Internal use: Try to restore session from storage.
        Strava.TokenInfo tokenInfo = loadSavedToken();
        // Each call builds a new session from storage instead of returning the in-memory session
        // field.
        return tokenInfo != null
            ? new StravaSession(tokenInfo)
            : null;
    }

    @Override
    protected void registerCallback(SnsCallback listener) {
        // Only one listener is held; registering another replaces it, and posted results go to
        // whichever listener is set when they run.
        this.listener = listener;
    }

}
