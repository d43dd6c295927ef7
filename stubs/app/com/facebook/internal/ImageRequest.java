package com.facebook.internal;

/*
 * Stand-in for the Facebook SDK class of this name (not served in a version that fits this build).
 * Plain stand-in: only the members the app calls; there is no Facebook service behind it, so no
 * login, graph request or share ever succeeds.
 */
import android.content.Context;
import android.net.Uri;

public class ImageRequest {
    public interface Callback {
        void onCompleted(ImageResponse response);
    }

    final Callback callback;

    private ImageRequest(Callback callback) {
        this.callback = callback;
    }

    public static Uri getProfilePictureUri(String userId, int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + userId + "/picture?width=" + width + "&height=" + height);
    }

    public static class Builder {
        private Callback callback;

        public Builder(Context context, Uri imageUri) {
        }

        public Builder setAllowCachedRedirects(boolean allow) {
            return this;
        }

        public Builder setCallerTag(Object tag) {
            return this;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public ImageRequest build() {
            return new ImageRequest(callback);
        }
    }
}
