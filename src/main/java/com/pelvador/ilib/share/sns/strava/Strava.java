/*
 * A small client for the Strava v3 REST API built on OkHttp. Token exchange and refresh post form
 * bodies to the OAuth token endpoint without authorisation. Athlete lookup, activity creation and
 * GPX upload use a client whose interceptor adds the Bearer access token. Every call is enqueued
 * and reports only through the caller's OkHttp Callback. The nested Gson-mapped types turn
 * response JSON into objects, and their parse helpers return null, or in TokenInfo's case a
 * partial result, rather than throw.
 */
package com.pelvador.ilib.share.sns.strava;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.google.gson.annotations.SerializedName;
import com.pelvador.ilib.share.sns.SnsException;
import com.pelvador.ilib.share.sns.SnsManager;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

abstract class Strava {
    /**
     * Scheme and host of the Strava API: manifest meta-data "sns.strava.ApiHost", else the public
     * host.
     */
    static String apiHost() {
        // The host is joined directly to paths that start with "/", so an override should have no
        // trailing slash.
        String host = SnsManager.readMetaData("sns.strava.ApiHost")[0];
        return TextUtils.isEmpty(host) ? "https://www.strava.com" : host;
    }

    /**
     * A new client is built for each call, with a 30-second connect timeout and 50-second read and
     * write timeouts. A null token gives a client with no Authorization header, which is what the
     * token endpoint calls use.
     */
    private static OkHttpClient buildClient(AccessToken token) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(50, TimeUnit.SECONDS);
        builder.writeTimeout(50, TimeUnit.SECONDS);

        if (token != null) {
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request oldRequest = chain.request();
                    // header() replaces any existing Authorization header instead of adding a
                    // second one.
                    Request newRequest = oldRequest.newBuilder()
                        .header("Authorization", "Bearer " + token.accessToken)
                        .build();
                    return chain.proceed(newRequest);
                }
            });
        }
        return builder.build();
    }

    /**
     * Uses the authorization_code grant. TokenInfo.parse with isAuthCode true reads the token
     * fields from this kind of response's root object and the athlete from its "athlete" member.
     */
    static void exchangeCodeForToken(String clientId, String clientSecret, String authCode,
                                     Callback callback) {
        FormBody body = new FormBody.Builder()
            .add("client_id", clientId)
            .add("client_secret", clientSecret)
            .add("code", authCode)
            .add("grant_type", "authorization_code")
            .build();
        Request request = new Request.Builder()
            .url(apiHost() + "/api/v3/oauth/token")
            .post(body)
            .build();
        buildClient(null)
            .newCall(request)
            .enqueue(callback);
    }

    /**
     * Same endpoint as the code exchange, but with the refresh_token grant. The client secret is
     * sent in the form body both times.
     */
    static void refreshToken(String clientId, String clientSecret, String refreshToken,
                             Callback callback) {
        FormBody body = new FormBody.Builder()
            .add("client_id", clientId)
            .add("client_secret", clientSecret)
            .add("refresh_token", refreshToken)
            .add("grant_type", "refresh_token")
            .build();
        Request request = new Request.Builder()
            .url(apiHost() + "/api/v3/oauth/token")
            .post(body)
            .build();
        buildClient(null)
            .newCall(request)
            .enqueue(callback);
    }

    static void fetchAthlete(AccessToken token, Callback callback) {
        // An empty or null access token fails synchronously with unchecked SnsException code 6
        // before any request is made. A null token object fails with a NullPointerException
        // instead.
        if (TextUtils.isEmpty(token.accessToken))
            throw new SnsException(6);

        Request request = new Request.Builder()
            .url(apiHost() + "/api/v3/athlete")
            .build();
        buildClient(token)
            .newCall(request)
            .enqueue(callback);
    }

    static void createActivity(AccessToken token, Activity activity, Callback callback) {
        if (TextUtils.isEmpty(token.accessToken))
            throw new SnsException(6);

        // Null strings are sent as empty values, and any nonzero trainer or commute flag becomes
        // "1". For example, elapsedTime 3600 is sent as "3600" and distance 5000.5f as "5000.5".
        FormBody body = new FormBody.Builder()
            .add("name", nullToEmpty(activity.name))
            .add("type", nullToEmpty(activity.type))
            .add("start_date_local", nullToEmpty(activity.startDateLocal))
            .add("elapsed_time", Long.toString(activity.elapsedTime))
            .add("description", nullToEmpty(activity.description))
            .add("distance", Float.toString(activity.distance))
            .add("trainer", activity.trainer != 0 ? "1" : "0")
            .add("commute", activity.commute != 0 ? "1" : "0")
            .build();
        Request request = new Request.Builder()
            .url(apiHost() + "/api/v3/activities")
            .post(body)
            .build();
        buildClient(token)
            .newCall(request)
            .enqueue(callback);
    }

    static void uploadGpx(AccessToken token, ActivityGPX gpx, Callback callback) {
        // The name is lowercased before matching and is also used as the uploaded part's filename.
        // For example, "Ride.GPX" is sent as "ride.gpx".
        String fileName = gpx.file.getName().toLowerCase();
        String contentType;
        if (fileName.endsWith(".gpx")) {
            // This overwrites any dataType the caller set, deriving it only from the file
            // extension.
            gpx.dataType = "gpx";
            contentType = "application/gpx+xml";
        }
        else if (fileName.endsWith(".gpx.gz")) {
            gpx.dataType = "gpx.gz";
            contentType = "application/gzip";
        }
        else
            throw new SnsException(12);

        MultipartBody body = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse(contentType), gpx.file))
            .addFormDataPart("name", nullToEmpty(gpx.name))
            .addFormDataPart("activity_type", nullToEmpty(gpx.activityType))
            .addFormDataPart("data_type", nullToEmpty(gpx.dataType))
            .addFormDataPart("description", nullToEmpty(gpx.description))
            .addFormDataPart("trainer", gpx.trainer != 0 ? "1" : "0")
            .addFormDataPart("commute", gpx.commute != 0 ? "1" : "0")
            .build();
        Request request = new Request.Builder()
            .url(apiHost() + "/api/v3/uploads")
            .post(body)
            .build();
        buildClient(token)
            .newCall(request)
            .enqueue(callback);
    }

    /**
     * When an error body was parsed, the HTTP code is kept along with the body's text. Without
     * one, the result is code 0 and the HTTP code is dropped. For example, (401, null) gives
     * SnsException(0).
     */
    static SnsException toSnsException(int code, BadResponse badResponse) {
        SnsException exception;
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
     * The stored form of a login. Gson writes the token under "accToken" next to "athlete", a
     * layout that differs from the token endpoint's response, which is why parse has two modes.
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
         * With isAuthCode true the input is the token endpoint's response. Otherwise it is this
         * class's own toJson output. A non-object root or malformed JSON is caught. If the token
         * was read but the athlete failed, the token is kept with a null athlete, and otherwise
         * null is returned. A missing "athlete" member simply gives a null athlete.
         */
        static TokenInfo parse(String response, boolean isAuthCode) {
            TokenInfo info = null;
            AccessToken token = null;
            try {
                if (isAuthCode) {
                    Gson gson = new Gson();
                    JsonObject rootObj = (JsonObject) JsonParser.parseString(response);
                    token = gson.fromJson(rootObj, AccessToken.class);
                    info = new TokenInfo(token, gson.fromJson(rootObj.get("athlete"), Athlete.class));
                }
                else
                    info = new Gson().fromJson(response, TokenInfo.class);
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
            // Returns the athlete id as a decimal string, or "" when no athlete was parsed.
            return athlete != null ? Long.toString(athlete.id) : "";
        }

        public String toJson() {
            String info;
            try {
                info = new Gson().toJson(this);
            }
            catch (Exception e) {
                // Serialization failures are reported as an empty string rather than thrown.
                info = "";
            }
            return info;
        }

        @Override
        public String toString() {
            return "{token=" + accessToken + ", athlete=" + athlete + "}";
        }
    }

    /**
     * Error body with a "message" and an "errors" array. parse returns null instead of throwing on
     * malformed JSON.
     */
    static class BadResponse {
        @SerializedName("message") public String message;
        @SerializedName("errors") public Cause[] causes;

        @Keep
        BadResponse() {
        }

        public static BadResponse parse(String json) {
            BadResponse response;
            try {
                Gson gson = new Gson();
                response = gson.fromJson(json, BadResponse.class);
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
     * expiresAt is an absolute time and expiresIn a duration, both in seconds.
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
            // This checks only that the fields are present. A token can be valid here and still
            // expired.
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

        /**
         * Returns null instead of throwing when the JSON cannot be parsed.
         */
        public static Athlete parse(String json) {
            Athlete athlete;
            try {
                athlete = new Gson().fromJson(json, Athlete.class);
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

    /**
     * These fields match the form keys that createActivity sends.
     */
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

    /**
     * An Activity plus its ids, filled from JSON by parse, which returns null on malformed input.
     */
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
                activity = new Gson().fromJson(json, DetailedActivity.class);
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

    /**
     * Upload state fields read from JSON. parse returns null on malformed input.
     */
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
                upload = new Gson().fromJson(json, Upload.class);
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
     * uploadGpx fills dataType from the file extension before sending.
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
            // file must be non-null, or this throws a NullPointerException.
            return "{name" + name + ", type=" + activityType + ", dataType" + dataType +
                ", description=" + description + ", file=" + file.getPath() + "}";
        }
    }
}
