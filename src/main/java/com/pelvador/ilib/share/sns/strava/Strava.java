package com.pelvador.ilib.share.sns.strava;

import android.text.TextUtils;

import androidx.annotation.Keep;

import c.a.a.e_2;
import c.a.a.m;
import c.a.a.o;

import com.google.gson.annotations.SerializedName;
import com.pelvador.ilib.share.sns.SnsException;

import d.a0;
import d.b0;
import d.c0;
import d.f_2;
import d.q;
import d.u;
import d.v;
import d.w;
import d.x;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers for the Strava v3 REST API; every call is asynchronous and its result goes to the
 * given callback.
 */
abstract class Strava {
    /**
     * A null token builds a client without the bearer header, as the token endpoints require.
     */
    private static x buildClient(AccessToken token) {
        x.b_2 builder = new x.b_2();
        // Timeouts, in seconds: 30 for one setting and 50 for each of the other two.
        builder.c(30, TimeUnit.SECONDS);
        builder.d(50, TimeUnit.SECONDS);
        builder.f(50, TimeUnit.SECONDS);

        if (token != null) {
            // Adds "Authorization: Bearer <accessToken>" to every request sent by this client.
            builder.a(new u() {
                @Override
                public c0 a(u.a_2 chain) throws IOException {
                    a0 oldRequest = chain.e();
                    a0 newRequest = oldRequest.g()
                        .d("Authorization", "Bearer " + token.accessToken)
                        .b();
                    return chain.d(newRequest);
                }
            });
        }
        return builder.b();
    }

    /**
     * Trades a one-time authorisation code for an access token at the OAuth token endpoint.
     */
    static void exchangeCodeForToken(String clientId, String clientSecret, String authCode,
                                     f_2 callback) {
        q body = new q.a_2()
            .a("client_id", clientId)
            .a("client_secret", clientSecret)
            .a("code", authCode)
            .a("grant_type", "authorization_code")
            .b();
        a0 request = new a0.a_2()
            .j("https://www.strava.com/api/v3/oauth/token")
            .h(body)
            .b();
        buildClient(null)
            .s(request)
            .k(callback);
    }

    /**
     * Gets a new access token from a refresh token at the same endpoint.
     */
    static void refreshToken(String clientId, String clientSecret, String refreshToken,
                             f_2 callback) {
        q body = new q.a_2()
            .a("client_id", clientId)
            .a("client_secret", clientSecret)
            .a("refresh_token", refreshToken)
            .a("grant_type", "refresh_token")
            .b();
        a0 request = new a0.a_2()
            .j("https://www.strava.com/api/v3/oauth/token")
            .h(body)
            .b();
        buildClient(null)
            .s(request)
            .k(callback);
    }

    static void fetchAthlete(AccessToken token, f_2 callback) {
        // Throws SnsException 6 synchronously before any request when the access token is empty; a
        // null token object throws NullPointerException instead.
        if (TextUtils.isEmpty(token.accessToken))
            throw new SnsException(6);

        a0 request = new a0.a_2()
            .j("https://www.strava.com/api/v3/athlete")
            .b();
        buildClient(token)
            .s(request)
            .k(callback);
    }

    static void createActivity(AccessToken token, Activity activity, f_2 callback) {
        if (TextUtils.isEmpty(token.accessToken))
            throw new SnsException(6);

        // Null strings are sent as empty fields, and trainer and commute become "1" for any
        // non-zero value.
        q body = new q.a_2()
            .a("name", nullToEmpty(activity.name))
            .a("type", nullToEmpty(activity.type))
            .a("start_date_local", nullToEmpty(activity.startDateLocal))
            .a("elapsed_time", Long.toString(activity.elapsedTime))
            .a("description", nullToEmpty(activity.description))
            .a("distance", Float.toString(activity.distance))
            .a("trainer", activity.trainer != 0 ? "1" : "0")
            .a("commute", activity.commute != 0 ? "1" : "0")
            .b();
        a0 request = new a0.a_2()
            .j("https://www.strava.com/api/v3/activities")
            .h(body)
            .b();
        buildClient(token)
            .s(request)
            .k(callback);
    }

    /**
     * Only ".gpx" and ".gpx.gz" names are accepted, matched case-insensitively; any other name
     * throws SnsException 12 before any upload.
     */
    static void uploadGpx(AccessToken token, ActivityGPX gpx, f_2 callback) {
        String fileName = gpx.file.getName().toLowerCase();
        String contentType;
        if (fileName.endsWith(".gpx")) {
            // Overwrites any caller-set dataType so it matches the file name.
            gpx.dataType = "gpx";
            contentType = "application/gpx+xml";
        }
        else if (fileName.endsWith(".gpx.gz")) {
            gpx.dataType = "gpx.gz";
            contentType = "application/gzip";
        }
        else
            throw new SnsException(12);

        // The file goes as a multipart part next to the form fields, sent under its lowercased
        // name.
        w body = new w.a_2()
            .e(w.e_4)
            .b("file", fileName, b0.c(v.d(contentType), gpx.file))
            .a("name", nullToEmpty(gpx.name))
            .a("activity_type", nullToEmpty(gpx.activityType))
            .a("data_type", nullToEmpty(gpx.dataType))
            .a("description", nullToEmpty(gpx.description))
            .a("trainer", gpx.trainer != 0 ? "1" : "0")
            .a("commute", gpx.commute != 0 ? "1" : "0")
            .d();
        a0 request = new a0.a_2()
            .j("https://www.strava.com/api/v3/uploads")
            .h(body)
            .b();
        buildClient(token)
            .s(request)
            .k(callback);
    }

    static SnsException toSnsException(int code, BadResponse badResponse) {
        SnsException exception;
        // Without a parsed error body the given code is dropped and code 0 is used.
        if (badResponse != null)
            exception = new SnsException(code, badResponse.toString());
        else
            exception = new SnsException(0);
        return exception;
    }

    static String nullToEmpty(String string) {
        return string != null ? string : "";
    }

    @Keep
    enum ActivityType {
        AlpineSki, BackcountrySki, Canoeing, Crossfit, EBikeRide, Elliptical, Golf, Handcycle, Hike,
        IceSkate, InlineSkate, Kayaking, Kitesurf, NordicSki, Ride, RockClimbing, RollerSki,
        Rowing, Run, Sail, Skateboard, Snowboard, Snowshoe, Soccer, StairStepper, StandUpPaddling,
        Surfing, Swim, Velomobile, VirtualRide, VirtualRun, Walk, WeightTraining, Wheelchair,
        Windsurf, Workout, Yoga
    }

    /**
     * Persisted form of a login: the token plus athlete, serialised under the keys "accToken" and
     * "athlete".
     */
    static class TokenInfo {
        @SerializedName("accToken") public AccessToken accessToken;
        @SerializedName("athlete") public Athlete athlete;

        @Keep
        TokenInfo() {
        }

        TokenInfo(AccessToken accessToken, Athlete athlete) {
            this.accessToken = accessToken;
            this.athlete = athlete;
        }

        /**
         * isAuthCode true parses a raw token-endpoint response with athlete nested in it; false
         * parses JSON produced by toJson. Returns null on failure.
         */
        static TokenInfo parse(String response, boolean isAuthCode) {
            TokenInfo info = null;
            AccessToken token = null;
            try {
                if (isAuthCode) {
                    e_2 gson = new e_2();
                    m rootObj = (m) o.c(response);
                    token = gson.g(rootObj, AccessToken.class);
                    info = new TokenInfo(token, gson.g(rootObj.j("athlete"), Athlete.class));
                }
                else
                    info = new e_2().k(response, TokenInfo.class);
            }
            catch (Exception e) {
                // keep the token even if the athlete part could not be parsed
                if (token != null)
                    info = new TokenInfo(token, null);
            }
            return info;
        }

        public boolean isExpired() {
            // A missing token counts as expired.
            return accessToken == null || accessToken.isExpired();
        }

        public String getRefreshToken() {
            return accessToken != null ? accessToken.refreshToken : "";
        }

        public String getAthleteId() {
            // Athlete id as text, or "" when there is no athlete.
            return athlete != null ? Long.toString(athlete.id) : "";
        }

        public String toJson() {
            String info;
            try {
                // Any serialisation error yields "" rather than an exception.
                info = new e_2().t(this);
            }
            catch (Exception e) {
                info = "";
            }
            return info;
        }

        @Override
        public String toString() {
            return "{token=" + accessToken + ", athlete=" + athlete + "}";
        }
    }

    static class BadResponse {
        @SerializedName("message") public String message;
        @SerializedName("errors") public Cause[] causes;

        @Keep
        BadResponse() {
        }

        /**
         * Returns null for unparsable JSON.
         */
        public static BadResponse parse(String json) {
            BadResponse response;
            try {
                e_2 gson = new e_2();
                response = gson.k(json, BadResponse.class);
            }
            catch (Exception e) {
                response = null;
            }
            return response;
        }

        @Override
        public String toString() {
            return "{message=" + message + ", causes=" + Arrays.toString(causes) + "}";
        }

        public static class Cause {
            @SerializedName("resource") public String resource;
            @SerializedName("field") public String field;
            @SerializedName("code") public String code;

            @Keep
            Cause() {
            }

            @Override
            public String toString() {
                return "{resource=" + resource + ", field=" + field + "code=" + code +"}";
            }
        }
    }

    /**
     * OAuth token fields as named by the Strava token response.
     */
    static class AccessToken {
        @SerializedName("access_token") public String accessToken;
        @SerializedName("refresh_token") public String refreshToken;
        @SerializedName("expires_in") public long expiresIn;
        @SerializedName("expires_at") public long expiresAt;
        @SerializedName("scopes") public String[] scopes;

        @Keep
        AccessToken() {
        }

        public boolean isExpired() {
            // expiresAt is in seconds
            Date expired = new Date(expiresAt * 1000);
            return new Date().after(expired);
        }

        public boolean isValid() {
            // Refreshable only with both token strings present and a positive expiry.
            return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken) &&
                expiresAt > 0;
        }

        @Override
        public String toString() {
            return "{accessToken=" + accessToken + ", refreshToken=" + refreshToken +
                ", duration=" + expiresIn + ", expired=" + expiresAt +
                ", scopes=" + scopes + "}";
        }
    }

    static class Athlete {
        @SerializedName("id") public long id;
        @SerializedName("username") public String username;
        @SerializedName("firstname") public String firstname;
        @SerializedName("lastname") public String lastname;
        @SerializedName("country") public String country;
        @SerializedName("sex") public String sex;
        @SerializedName("profile") public String profile;

        @Keep
        Athlete() {
        }

        public static Athlete parse(String json) {
            Athlete athlete;
            try {
                athlete = new e_2().k(json, Athlete.class);
            }
            catch (Exception e) {
                athlete = null;
            }
            return athlete;
        }

        @Override
        public String toString() {
            return "{id=" +  id + ", name=" + username +
                "(" + firstname + ", " + lastname + "), sex=" + sex +
                ", country=" + country + ", photo=" + profile + "}";
        }
    }

    static class Activity {
        @SerializedName("name") public String name;
        @SerializedName("type") public String type;
        @SerializedName("start_date_local") public String startDateLocal;
        @SerializedName("elapsed_time") public long elapsedTime;
        @SerializedName("description") public String description;
        @SerializedName("distance") public float distance;
        @SerializedName("trainer") public int trainer;
        @SerializedName("commute") public int commute;

        @Keep
        Activity() {
        }

        @Override
        public String toString() {
            return "{name=" + name + ", type=" + type + ", startTime" + startDateLocal +
                ", duration=" + elapsedTime + ", distance=" + distance + "}";
        }
    }

    static class DetailedActivity extends Activity {
        @SerializedName("id") public long id;
        @SerializedName("external_id") public String externalId;
        @SerializedName("upload_id") public long uploadId;

        @Keep
        DetailedActivity() {
        }

        public static DetailedActivity parse(String json) {
            DetailedActivity activity;
            try {
                activity = new e_2().k(json, DetailedActivity.class);
            }
            catch (Exception e) {
                activity = null;
            }
            return activity;
        }

        @Override
        public String toString() {
            return "{id=" + id + ", externalId=" + externalId + ", uploadId" + uploadId + "}";
        }
    }

    static class Upload {
        @SerializedName("id") public long id;
        @SerializedName("id_str") public String idStr;
        @SerializedName("external_id") public String externalId;
        @SerializedName("error") public String error;
        @SerializedName("status") public String status;
        @SerializedName("activity_id") public long activityId;

        @Keep
        Upload() {
        }

        public static Upload parse(String json) {
            Upload upload;
            try {
                upload = new e_2().k(json, Upload.class);
            }
            catch (Exception e) {
                upload = null;
            }
            return upload;
        }

        @Override
        public String toString() {
            return "{id" + id + " (" + idStr + "), activityId" + activityId +
                ", externalId=" + externalId + ", status=" + status + ", error=" + error + "}";
        }
    }

    /**
     * file is needed to upload and is not serialised under a name; toString throws if it is null.
     */
    static class ActivityGPX {
        public File file;
        @SerializedName("name") public String name;
        @SerializedName("data_type") public String dataType; // "gpx" or "gpx.gz"
        @SerializedName("activity_type") public String activityType;
        @SerializedName("description") public String description;
        @SerializedName("trainer") public int trainer;
        @SerializedName("commute") public int commute;

        @Keep
        ActivityGPX() {
        }

        @Override
        public String toString() {
            return "{name" + name + ", type=" + activityType + ", dataType" + dataType +
                ", description=" + description + ", file=" + file.getPath() + "}";
        }
    }
}
