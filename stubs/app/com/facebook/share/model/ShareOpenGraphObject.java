package com.facebook.share.model;

/*
 * Stand-in for the Facebook SDK class of this name (not served in a version that fits this build).
 * Plain stand-in: only the members the app calls; there is no Facebook service behind it, so no
 * login, graph request or share ever succeeds.
 */
import java.util.ArrayList;

public class ShareOpenGraphObject extends ShareContent {
    public static class Builder {
        final ShareOpenGraphObject object = new ShareOpenGraphObject();

        public Builder putString(String key, String value) {
            object.params.putString(key, value);
            return this;
        }

        public Builder putDouble(String key, double value) {
            object.params.putDouble(key, value);
            return this;
        }

        public Builder putInt(String key, int value) {
            object.params.putInt(key, value);
            return this;
        }

        public Builder putStringArrayList(String key, ArrayList<String> value) {
            object.params.putStringArrayList(key, value);
            return this;
        }

        public Builder putObject(String key, ShareOpenGraphObject value) {
            object.params.putBundle(key, value.params);
            return this;
        }

        public ShareOpenGraphObject build() {
            return object;
        }
    }
}
