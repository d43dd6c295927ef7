package com.facebook.internal;

/*
 * Stand-in for the Facebook SDK class of this name (not served in a version that fits this build).
 * Plain stand-in: only the members the app calls; there is no Facebook service behind it, so no
 * login, graph request or share ever succeeds.
 */
import com.facebook.FacebookServiceException;

public class ImageDownloader {
    /** No Facebook service: the download ends with an error. */
    public static void downloadAsync(ImageRequest request) {
        if (request != null && request.callback != null) {
            request.callback.onCompleted(new ImageResponse(new FacebookServiceException("No Facebook service")));
        }
    }
}
