/*
 * Base for share content types, built through ContentBuilder on top of SnsParams, plus a base URL
 * shared by the whole process in a static field.
 */
package com.pelvador.ilib.share.sns;

import android.text.TextUtils;

public abstract class ShareContent extends SnsParams<ShareContent, ShareContent.ContentBuilder> {

    private static String baseUrl;

    ShareContent(ContentBuilder builder) {
        super(builder);
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /** Accepts only an empty value or an http(s) URL. */
    public static void setBaseUrl(String baseUrl) {
        if (TextUtils.isEmpty(baseUrl) || baseUrl.startsWith("http://") || baseUrl.startsWith("https://")) {
            ShareContent.baseUrl = baseUrl;
        }
    }

    public static abstract class ContentBuilder extends SnsParams.Builder<ShareContent, ContentBuilder> {

        public abstract ShareContent build();
    }
}
