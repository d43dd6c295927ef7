/*
 * Base for requests that publish content. Both publish methods route to startWithContent without
 * using the activity or fragment, and its default reports error 11.
 */
package com.pelvador.ilib.share.sns;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public abstract class SnsShareAction implements SnsRequest {

    public void startWithContent(ShareContent content, ResponseCallback callback) {
        failUnsupported(callback);
    }

    @Override
    public void publish(Activity activity, ShareContent shareContent, ResponseCallback callback) {
        startWithContent(shareContent, callback);
    }

    @Override
    public void publish(Fragment fragment, ShareContent shareContent, ResponseCallback callback) {
        startWithContent(shareContent, callback);
    }

    void failUnsupported(ResponseCallback callback) {
        SnsRequest.failUnsupported(this, callback);
    }
}
