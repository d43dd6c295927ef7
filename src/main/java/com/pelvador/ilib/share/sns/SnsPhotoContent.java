/*
 * Holds a list of photos to share, stored by its builder under the photos key.
 */
package com.pelvador.ilib.share.sns;

import java.util.List;

/**
 * Container for photos that will be shared
 */
@SuppressWarnings("unused")
public class SnsPhotoContent extends ShareContent
{

    SnsPhotoContent(SnsPhotoContent.Builder builder) {
        super(builder);
    }

    public List<SnsPhoto> getPhotos() {
        return (List<SnsPhoto>) params.get("sns:photos");
    }

    public static class Builder extends ShareContent.ContentBuilder {

        public SnsPhotoContent build() {
            return new SnsPhotoContent(this);
        }

        /**
         * A null list is ignored and any earlier one is kept; a given list is stored as is, not
         * copied, so later changes to it show through getPhotos.
         */
        public Builder setPhotos(List<SnsPhoto> photos) {
            if (photos != null) {
                params.put("sns:photos", photos);
            }
            return this;
        }
    }
}
