package com.facebook.share.model;

/*
 * Stand-in for the Facebook SDK class of this name (not served in a version that fits this build).
 * Plain stand-in: only the members the app calls; there is no Facebook service behind it, so no
 * login, graph request or share ever succeeds.
 */
import java.util.ArrayList;

public class ShareOpenGraphAction extends ShareContent {
    public static class Builder {
        final ShareOpenGraphAction action = new ShareOpenGraphAction();

        public Builder setActionType(String type) {
            action.params.putString("og:type", type);
            return this;
        }

        public Builder putString(String key, String value) {
            action.params.putString(key, value);
            return this;
        }

        public Builder putObject(String key, ShareOpenGraphObject value) {
            action.params.putBundle(key, value.params);
            return this;
        }

        public Builder putStringArrayList(String key, ArrayList<String> value) {
            action.params.putStringArrayList(key, value);
            return this;
        }

        public ShareOpenGraphAction build() {
            return action;
        }
    }
}
