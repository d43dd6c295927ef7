package com.pelvador.ilib.share.sns;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Every operation fails with error code 11 unless a subclass overrides it. Publishing ignores the
 * activity or fragment and goes to startWithContent.
 */
public abstract class SnsShareAction implements SnsRequest {

    public void startWithContent(ShareContent content, ResponseCallback callback) {
        failUnsupported(callback);
    }

    @Override
    public void publishFromActivity(Activity activity, ShareContent shareContent, ResponseCallback callback) {
        startWithContent(shareContent, callback);
    }

    @Override
    public void publishFromFragment(Fragment fragment, ShareContent shareContent, ResponseCallback callback) {
        startWithContent(shareContent, callback);
    }

    @Override
    public void requestPermissions(String permissions, ResponseCallback callback) {
        failUnsupported(callback);
    }

    @Override
    public void requestProfile(ResponseCallback callback) {
        failUnsupported(callback);
    }

    @Override
    public void requestPermissionFlags(int permissionFlags, ResponseCallback callback) {
        failUnsupported(callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    void failUnsupported(ResponseCallback callback) {
        // With a null callback the failure is silent.
        if (callback != null) {
            SnsException error = new SnsException(11, "Unsupported operator");
            callback.onResponse(new Response(this, error));
        }
    }
}
