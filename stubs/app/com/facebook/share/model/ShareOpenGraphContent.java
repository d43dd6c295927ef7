package com.facebook.share.model;

/*
 * Stand-in for the Facebook SDK class of this name (not served in a version that fits this build).
 * Plain stand-in: only the members the app calls; there is no Facebook service behind it, so no
 * login, graph request or share ever succeeds.
 */
public class ShareOpenGraphContent extends ShareContent {
    public static class Builder {
        final ShareOpenGraphContent content = new ShareOpenGraphContent();

        public Builder setAction(ShareOpenGraphAction action) {
            content.params.putBundle("action", action.params);
            return this;
        }

        public Builder setPreviewPropertyName(String name) {
            content.params.putString("preview", name);
            return this;
        }

        public ShareOpenGraphContent build() {
            return content;
        }
    }
}
