package com.facebook.internal;

/*
 * Stand-in for the Facebook SDK class of this name (not served in a version that fits this build).
 * Plain stand-in: only the members the app calls; there is no Facebook service behind it, so no
 * login, graph request or share ever succeeds.
 */
import android.graphics.Bitmap;

public class ImageResponse {
    private final Exception error;

    ImageResponse(Exception error) {
        this.error = error;
    }

    public Bitmap getBitmap() {
        return null;
    }

    public Exception getError() {
        return error;
    }

    public boolean isCachedRedirect() {
        return false;
    }
}
