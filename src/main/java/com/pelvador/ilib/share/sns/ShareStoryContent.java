/*
 * Collects the fields of a story post (message, title, description, URL, tagged people and photos)
 * in a builder's string-keyed parameter map. The message and the photos can be read back through
 * getters that cast the stored values.
 */
package com.pelvador.ilib.share.sns;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class ShareStoryContent extends ShareContent
{

    ShareStoryContent(ShareStoryContent.Builder builder) {
        super(builder);
    }

    public String getMessage() {
        return (String) params.get("sns:message");
    }

    /**
     * Reads the same key that addPhoto writes to, with an unchecked cast.
     */
    public List<SnsPhoto> getPhotos() {
        return (List<SnsPhoto>) params.get("sns:photos");
    }

    public static class Builder extends ShareContent.ContentBuilder {
        /**
         * A null photo is skipped. The list is created and stored only when the first non-null
         * photo arrives, so getPhotos returns null, not an empty list, when no photo was added.
         */
        public Builder addPhoto(SnsPhoto photo) {
            if (photo != null) {
                List<SnsPhoto> photos = (List<SnsPhoto>) params.get("sns:photos");
                if (photos == null) {
                    photos = new ArrayList<>();
                    params.put("sns:photos", photos);
                }
                photos.add(photo);
            }
            return this;
        }

        public ShareStoryContent build() {
            return new ShareStoryContent(this);
        }

        public Builder setDescription(final String desc) {
            putParam("sns:description", desc);
            return this;
        }

        public Builder setUrl(final String url) {
            putParam("sns:url", url);
            return this;
        }

        public Builder setMessage(final String message) {
            putParam("sns:message", message);
            return this;
        }

        public Builder setPeople(final List<String> people) {
            putParam("sns:people", people);
            return this;
        }

        public Builder setTitle(final String title) {
            putParam("sns:title", title);
            return this;
        }

    }
}
