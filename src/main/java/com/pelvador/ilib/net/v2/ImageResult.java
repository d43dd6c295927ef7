package com.pelvador.ilib.net.v2;

import android.graphics.Bitmap;

/**
 * The outcome of an ImageRequest: the decoded bitmap, or the error that stopped it.
 */
public class ImageResult {
    private final ImageRequest request;
    private final Bitmap bitmap;
    private final ApiError error;

    ImageResult(ImageRequest request, Bitmap bitmap, ApiError error) {
        this.request = request;
        this.bitmap = bitmap;
        this.error = error;
    }

    public ImageRequest getRequest() { return request; }

    public Bitmap getBitmap() { return bitmap; }

    public Bitmap getResponse() { return bitmap; }

    public ApiError getError() { return error; }
}
