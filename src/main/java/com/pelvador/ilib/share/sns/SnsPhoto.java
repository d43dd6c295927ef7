/*
 * Describes one photo to share as a parameter map; the getters read the image URI, bitmap, caption
 * and camera flag by key, each null or false when its key is absent.
 */
package com.pelvador.ilib.share.sns;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.Nullable;

/**
 * 用來描述分享的照片 <br/>
 * {@link Builder} will be used to help (B)uild <b>immutable</b> instances of this class
 */
@SuppressWarnings("unused")
public class SnsPhoto extends SnsParams<SnsPhoto, SnsPhoto.Builder>
{
    SnsPhoto(SnsPhoto.Builder builder) {
        super(builder);
    }

    @Nullable
    public Bitmap getBitmap() {
        return (Bitmap) params.get("sns:image_bmp");
    }

    @Nullable
    public String getCaption() {
        return (String) params.get("sns:caption");
    }

    @Nullable
    public Uri getImageUrl() {
        return (Uri) params.get("sns:image_url");
    }

    public boolean isCameraPhoto() {
        Boolean val = (Boolean) params.get("sns:camera_photo");
        return val != null ? val : false;
    }

    /** Helper to build the instance **/
    public static class Builder extends SnsParams.Builder<SnsPhoto, Builder> {
        public SnsPhoto build() {
            return new SnsPhoto(this);
        }

        public Builder setImageUrl(Uri uri) {
            putParam("sns:image_url", uri);
            return this;
        }
    }
}
