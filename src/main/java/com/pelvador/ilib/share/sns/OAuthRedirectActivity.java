/*
 * Receives the browser's OAuth redirect and passes its URL to OAuthMainActivity. onCreate
 * relaunches the main activity single-top with the URL, so a waiting instance receives it in
 * onNewIntent. If that launch comes back cancelled, this activity instead broadcasts the URL
 * locally. It then stays open until the main activity broadcasts ACTION_DESTROY.
 */
package com.pelvador.ilib.share.sns;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class OAuthRedirectActivity extends Activity {

    private static final String TAG = OAuthRedirectActivity.class.getSimpleName();

    public static final String ACTION_BROWSER_REDIRECT = TAG + ".ACTION_BROWSER_REDIRECT";

    public static final String ACTION_DESTROY = TAG + ".ACTION_DESTROY";

    private BroadcastReceiver destroyReceiver;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result means the relaunched main activity found no waiting flow. The URL
        // then goes out by broadcast to any instance whose receiver is still registered.
        if (resultCode == RESULT_CANCELED) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_BROWSER_REDIRECT).putExtra(OAuthMainActivity.EXTRA_URL, getIntent().getDataString()));

            destroyReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    finish();
                }
            };
            // Registered only after the broadcast is sent; it stays until ACTION_DESTROY arrives
            // or onDestroy removes it.
            LocalBroadcastManager.getInstance(this).registerReceiver(destroyReceiver, new IntentFilter(ACTION_DESTROY));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relaunch the MainActivity with latest incoming URL.
        Intent intent = new Intent(this, OAuthMainActivity.class);
        intent.setAction(ACTION_BROWSER_REDIRECT);
        intent.putExtra(OAuthMainActivity.EXTRA_URL, getIntent().getDataString());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // onActivityResult never checks request code 2; only the result code decides what happens.
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onDestroy() {
        if (destroyReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(destroyReceiver);
        }
        super.onDestroy();
    }
}
