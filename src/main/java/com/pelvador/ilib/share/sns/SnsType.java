/*
 * Identifies each social network; SnsManager keys its provider map by these values.
 */
package com.pelvador.ilib.share.sns;

public enum SnsType {

    FACEBOOK,
    GOOGLE,
    GOOGLE_PLUS,
    TWITTER,
    WECHAT,
    STRAVA
}
