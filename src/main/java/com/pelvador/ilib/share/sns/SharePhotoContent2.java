package com.pelvador.ilib.share.sns;

import java.util.List;

/**
 * Container for photos that will be shared
 */
@SuppressWarnings("unused")
public class SharePhotoContent2 extends ShareContent
{

    SharePhotoContent2(SharePhotoContent2.Builder builder) {
        super(builder);
    }

    public List<SharePhoto2> getPhotos() {
        // Unchecked cast; the stored list is the caller's own object, not a copy, so later changes
        // to it show here.
        return (List<SharePhoto2>) params.get("sns:photos");
    }

    public static class Builder extends ShareContent.ContentBuilder {

        public SharePhotoContent2 build() {
            return new SharePhotoContent2(this);
        }

        public Builder setPhotos(List<SharePhoto2> photos) {
            // Writes to the map directly, so an empty list is stored, unlike putParam's null
            // filtering.
            if (photos != null) {
                params.put("sns:photos", photos);
            }
            return this;
        }
    }
}
