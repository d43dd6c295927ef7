/*
 * Answers an "about me" request for the signed-in Google account. If there is no session it
 * reports SnsException code 6. Otherwise it builds an SnsPerson from the account and, when the
 * account has a photo URL, downloads that image before completing the callback. It also maps
 * Google Play services ApiException status codes to SnsException codes, which GoogleLogin uses for
 * failed sign-ins.
 */
package com.pelvador.ilib.share.sns.google;

import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import app.log.Logger;
import com.pelvador.ilib.net.v2.ImageRequest;
import com.pelvador.ilib.net.v2.ImageResult;
import com.pelvador.ilib.share.sns.SnsException;
import com.pelvador.ilib.share.sns.SnsPerson;
import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.share.sns.SnsShareAction;

class GoogleAboutMeRequest extends SnsShareAction {
    private static final String TAG = "c";

    @Override
    public void getAboutMe(final SnsRequest.ResponseCallback callback) {
        // getSession may rebuild a session from the last signed-in account, so a user who signed
        // in during an earlier app run still counts as logged in here.
        GoogleSession session = (GoogleSession) GoogleLogin.getInstance().getSession();
        if (session == null) {
            // With a null callback nothing happens at all, not even the photo download.
            if (callback != null) {
                SnsException exception = new SnsException(6, "Login first!");
                SnsRequest.Response response = new SnsRequest.Response(this, exception);
                Logger.infoFormat(TAG, "[SNS:Google] sendGetAboutMeRequest/onCompleted, resp=%s", response);
                callback.onCompleted(response);
            }
        } else {
            if (callback != null) {
                SnsPerson person = toProfile(session.account);
                Uri photoUrl = session.account.getPhotoUrl();

                // The response is created before the download so the image callback can attach the
                // picture to the same person object it then delivers.
                final SnsRequest.PersonResponse response = new SnsRequest.PersonResponse(this, person);
                if (photoUrl != null) {
                    // In the photo case the caller's callback runs only from the image request's
                    // completion. Without a photo it runs directly from this method.
                    ImageRequest imageRequest = new ImageRequest(photoUrl, new ImageRequest.ImageCallback() {
                        @Override
                        public void onCompleted(ImageResult response1) {
                            Logger.infoFormat(TAG, "[SNS:Google] sendGetAboutMeRequest/onCompleted, resp=%s, " +
                                "photoUrl=%s", response, photoUrl.toString());
                            response.person.image = response1.getResponse();
                            callback.onCompleted(response);
                        }
                    });
                    imageRequest.execute();
                } else {
                    Logger.infoFormat(TAG, "[SNS:Google] sendGetAboutMeRequest/onCompleted, resp=%s",
                        response);
                    callback.onCompleted(response);
                }
            }
        }
    }

    private static SnsPerson toProfile(GoogleSignInAccount account) {
        String id = account.getId();
        String name = account.getDisplayName();
        boolean hasPhoto = account.getPhotoUrl() != null;
        // The fourth argument is 1 when the account has a photo URL and 0 otherwise. The third is
        // always passed as -1.
        SnsPerson profile = new SnsPerson(id, name, -1, hasPhoto ? 1 : 0);
        profile.email = account.getEmail();
        return profile;
    }

    /**
     * Returns null for a null input or a success status. For example, an ApiException with
     * SIGN_IN_CANCELLED or CANCELED becomes code 3, and TIMEOUT becomes 10.
     */
    static SnsException toSnsException(Exception e) {
        SnsException exception = null;
        if (e != null) {
            String msg = e.toString();
            if (e instanceof ApiException) {
                switch (((ApiException) e).getStatusCode()) {
                    case CommonStatusCodes.SUCCESS_CACHE:
                    case CommonStatusCodes.SUCCESS:
                        break;

                    case CommonStatusCodes.INVALID_ACCOUNT:
                    case GoogleSignInStatusCodes.SIGN_IN_FAILED:
                        exception = new SnsException(2, msg, e);
                        break;

                    case GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS:
                        exception = new SnsException(9, msg, e);
                        break;

                    case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                    case CommonStatusCodes.CANCELED:
                        exception = new SnsException(3, msg, e);
                        break;

                    case CommonStatusCodes.TIMEOUT:
                        exception = new SnsException(10, msg, e);
                        break;

                    // Any other status code becomes an SnsException without an explicit code,
                    // still carrying the message and the cause.
                    default:
                        exception = new SnsException(msg, e);
                        break;
                }
            } else {
                // Exceptions that are not ApiException are wrapped the same way, with no code.
                exception = new SnsException(msg, e);
            }
        }
        return exception;
    }
}
