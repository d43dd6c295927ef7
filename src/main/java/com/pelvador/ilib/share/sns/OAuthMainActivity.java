/*
 * Runs an OAuth sign-in in an external app or a Custom Tab, waits for the redirect to return, then
 * finishes with a result for the caller. The static launch helpers start this activity for a
 * result, with either an intent to start or a URL to open. onCreate opens it and registers a local
 * receiver for the redirect broadcast. OAuthRedirectActivity delivers the redirect either directly
 * as a new intent or through that broadcast, which is turned into a refresh intent to this same
 * instance. onNewIntent finishes with RESULT_OK, while onResume arms a timeout that cancels the
 * flow if the user returns without a redirect.
 */
package com.pelvador.ilib.share.sns;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.ActivityLauncher;

public class OAuthMainActivity extends Activity {

    private static final String TAG = OAuthMainActivity.class.getSimpleName();

    private static final String ACTION_REFRESH = TAG + ".ACTION_REFRESH";

    /**
     * Carries the redirect URL string; both OAuth activities set and read it under this key.
     */
    public static final String EXTRA_URL = TAG + ".EXTRA_URL";

    private Handler handler = new Handler();

    /**
     * Cancels the flow when the user comes back without a redirect. onResume schedules it and
     * finishWithResult removes it.
     */
    private Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            finishWithResult(RESULT_CANCELED, null);
        }
    };

    private BroadcastReceiver redirectReceiver;

    /**
     * pendingCheck is false only between a successful launch in onCreate and the next onResume.
     * That first resume after opening the browser therefore schedules no timeout, and each later
     * resume does.
     */
    private boolean pendingCheck = true;
    /**
     * With autoClose the timeout waits 2000 ms, leaving a redirect time to arrive. Without it the
     * flow cancels on the handler's next pass.
     */
    private boolean autoClose;

    private void finishWithResult(int resultCode, Intent data) {
        // Removing the pending timeout and the receiver first stops either one from acting after
        // the activity has finished.
        handler.removeCallbacks(timeoutTask);
        if (redirectReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(redirectReceiver);
        }
        if (data != null)
            setResult(resultCode, data);
        else
            setResult(resultCode);
        finish();
    }

    public static void launchIntent(ActivityLauncher launcher, Intent originalIntent, boolean willAutoClose, int requestCode) {
        Intent i = new Intent(launcher.getActivity(true), OAuthMainActivity.class);
        // These extra keys are plain literals read back in onCreate, so both places must use the
        // same strings.
        i.putExtra(".EXTRA_EXTAPP_INTENT", originalIntent);
        i.putExtra(".EXTRA_WILL_AUTOCLOSE", willAutoClose);
        launcher.startActivityForResult(i, requestCode);
    }

    public static void launchBrowser(ActivityLauncher launcher, Uri uri, int requestCode) {
        Intent i = new Intent(launcher.getActivity(true), OAuthMainActivity.class);
        i.putExtra(".EXTRA_BROWSE_URL", uri);
        launcher.startActivityForResult(i, requestCode);
    }

    public static void launchBrowserApp(ActivityLauncher launcher, Uri uri, ComponentName component, boolean willAutoClose, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setComponent(component);
        // A browser app goes through the external-intent path, so its auto-close flag applies.
        launchIntent(launcher, intent, willAutoClose, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        // Started directly by the redirect activity while no earlier instance was waiting.
        if (OAuthRedirectActivity.ACTION_BROWSER_REDIRECT.equals(intent.getAction())) {
            finishWithResult(RESULT_CANCELED, null);
            return;
        }
        if (savedInstanceState == null) {    // activity is created for the first time.
            boolean willAutoClose = true;

            final Intent launchIntent = intent.getParcelableExtra(".EXTRA_EXTAPP_INTENT");
            if (launchIntent != null) {
                startActivity(launchIntent);
                // The auto-close flag matters only on this path; the Custom Tab path always uses
                // false.
                willAutoClose = intent.getBooleanExtra(".EXTRA_WILL_AUTOCLOSE", true);
            } else {
                Uri uri = intent.getParcelableExtra(".EXTRA_BROWSE_URL");
                if (uri == null) {
                    // With neither extra, nothing is opened and no receiver is registered.
                    // pendingCheck stays true and autoClose false, so the first onResume cancels
                    // at once.
                    return;
                }
                willAutoClose = false;
                CustomTabsIntent ctIntent = new CustomTabsIntent.Builder().build();
                ctIntent.intent.setPackage(SnsManager.findCustomTabsPackage());
                // NO_HISTORY keeps the Custom Tab off the back stack once the user leaves it.
                ctIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                ctIntent.launchUrl(this, uri);
            }
            pendingCheck = false;
            autoClose = willAutoClose;

            redirectReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Intent launch = new Intent(OAuthMainActivity.this, OAuthMainActivity.class);
                    launch.setAction(ACTION_REFRESH);
                    launch.putExtra(EXTRA_URL,  intent.getStringExtra(EXTRA_URL));
                    // CLEAR_TOP with SINGLE_TOP brings this waiting instance to the front and
                    // hands the intent to onNewIntent instead of creating a new activity.
                    launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(launch);
                }
            };

            LocalBroadcastManager.getInstance(this).registerReceiver(redirectReceiver, new IntentFilter(OAuthRedirectActivity.ACTION_BROWSER_REDIRECT));
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        final String action = intent.getAction();
        if (ACTION_REFRESH.equals(action)) {
            // After a broadcast-driven refresh, tells OAuthRedirectActivity to finish, since it
            // stayed open waiting for this signal.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(OAuthRedirectActivity.ACTION_DESTROY));
        } else if (!OAuthRedirectActivity.ACTION_BROWSER_REDIRECT.equals(action)) {
            // Any other intent is ignored and the flow keeps waiting.
            return;
        }
        // The redirect intent, with the URL in EXTRA_URL, becomes the result data for the caller.
        finishWithResult(RESULT_OK, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (pendingCheck) {
            // A delay of 0 cancels on the handler's next pass; 2000 ms gives a redirect a chance
            // to arrive first.
            handler.postDelayed(timeoutTask, autoClose ? 2000 : 0);
        }
        pendingCheck = true;
    }

    @Override
    protected void onDestroy() {
        if (redirectReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(redirectReceiver);
            redirectReceiver = null;
        }
        super.onDestroy();
    }
}
