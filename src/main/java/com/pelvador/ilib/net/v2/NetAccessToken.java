package com.pelvador.ilib.net.v2;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every {@code NetAccessToken} refers to a client-to-server token.
 */
public class NetAccessToken implements Cloneable, Parcelable {

    public static final Creator<NetAccessToken> CREATOR = new Creator<NetAccessToken>() {
        @Override
        public NetAccessToken createFromParcel(Parcel parcel) { return new NetAccessToken(parcel); }

        @Override
        public NetAccessToken[] newArray(int size) { return new NetAccessToken[size]; }
    };

    private final long userId;
    private final String token;
    Date lastRefresh;   //Feasibly used by derived classes. Should be visible.
    JSONObject requestData; //Feasibly used by derived classes. Should be visible.

    /**
     * Creates a new token.
     *
     * @param userId       The ID of this user; {@code null} means -1.
     * @param token        The access token string; {@code null} means an empty string.
     * @param lastRefresh  The time in milliseconds of the last refresh; 0 is used when the user ID is negative.
     * @param requestData  The request data; an empty object is used when {@code null}.
     */
    NetAccessToken(Object userId, String token, long lastRefresh, JSONObject requestData) {

        // Accepts a Long or anything whose toString parses as a long, e.g. Integer 42 gives 42L;
        // an unparseable value throws NumberFormatException.
        this.userId = userId == null ? -1L : ((userId instanceof Long) ? (Long)userId : Long.valueOf(userId.toString()));
        this.token = (token == null) ? "" : token;
        // A negative userId forces lastRefresh to 0, so anonymous tokens always count as expired.
        this.lastRefresh = new Date(this.userId < 0 ? 0 : lastRefresh);
        this.requestData = (requestData == null) ? new JSONObject() : requestData;
    }

    NetAccessToken(Object userId, String token, JSONObject requestData) {
        this(userId, token, System.currentTimeMillis(), requestData);
    }

    /*
     * Shallow copy of the other token.
     */
    NetAccessToken(NetAccessToken rhs) {
        this.userId = rhs.userId;
        this.token = rhs.token;
        // requestData and lastRefresh are shared with rhs, not copied; expire replaces the Date
        // rather than mutating it.
        this.requestData = rhs.requestData;
        this.lastRefresh = rhs.lastRefresh;
    }

    /* Used to create a null access token. */
    NetAccessToken() {
        this(null, null, 0, null);
    }

    /**
     * Reads fields in the order writeToParcel writes them: userId, token, time, request JSON.
     */
    NetAccessToken(Parcel source){
        this.userId = source.readLong();
        this.token = source.readString();
        long ltime = source.readLong();
        this.lastRefresh = new Date(ltime);
        this.requestData = parseJsonObject(source.readString());
    }

    /**
     * Malformed JSON gives an empty object, which checkValid treats as invalid.
     */
    private static JSONObject parseJsonObject(String objectString) {
        JSONObject jobj = null;
        try {
            jobj = new JSONObject(objectString);
        } catch (JSONException e) {
            jobj = new JSONObject();
        }
        return jobj;
    }

    /**
     * Decode a {@code NetAccessToken} object from the JSON string.
     *
     * @param tokenString  The JSON string used to encode a {@code NetAccessToken} object.
     * @return {@code null} if the encoded string is invalid.
     */
    static NetAccessToken fromJson(String tokenString) {
        // Any missing key or wrong type makes the whole decode return null instead of a partial
        // token.
        NetAccessToken retval = null;
        try {
            JSONObject jobj = new JSONObject(tokenString);
            long uid = jobj.getLong("mUserId");
            String token = jobj.getString("mToken");
            long lastRefresh = jobj.getLong("mLastRefresh");
            JSONObject jdata = jobj.getJSONObject("mReqData");
            retval = new NetAccessToken(uid, token, lastRefresh, jdata);
        } catch (Exception ignored) {}
        return retval;
    }

    public static NetAccessToken load() {
        return TokenStore.getInstance().read(NetAccessToken.class);
    }

    /**
     * Subclass tokens go to their own store slot, so a QSportsAccessToken is never written under
     * the base class key.
     */
    public static void save(final NetAccessToken from) {
        if(from instanceof QSportsAccessToken) {
            QSportsAccessToken.save(from);
        } else {
            TokenStore.getInstance().write(from, NetAccessToken.class);
        }
    }

    /**
     * Encode a {@code NetAccessToken} object to a JSON string.
     *
     * @return The encoded JSON string. {@code null} if encoding failed.
     */
    protected String toJsonString() {
        String retval = null;
        try {
            retval = toJson(null).toString();
        } catch(Exception ignored) {}
        return retval;
    }

    @Override
    public Object clone() {
        return new NetAccessToken(this);
    }

    /**
     * Fills jobj when given, otherwise a new object; returns null if a put fails.
     */
    protected JSONObject toJson(JSONObject jobj) {
        jobj = (jobj == null) ? new JSONObject() : jobj;
        try{
            jobj.put("mUserId", this.userId);
            jobj.put("mToken", this.token);
            jobj.put("mLastRefresh", this.lastRefresh.getTime());
            jobj.put("mReqData", this.requestData);
        } catch(Exception e) {
            jobj = null;
        }
        return jobj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getUserId() { return this.userId; }

    public String getToken() { return this.token; }

    /**
     * Expiry is marked only by a refresh time of 0, not by elapsed time.
     */
    public boolean isExpired() {
        return this.lastRefresh.getTime() == 0;
    }

    public boolean isValid() {
        return this.checkValid(false);
    }

    /**
     * When {@code weak}, ignores checking whether the token is expired.
     *
     * @param weak {@code true} to ignore the check for token's expiration.
     */
    public boolean checkValid(boolean weak) {
        // A strong check also needs non-empty request data and a nonzero refresh time.
        boolean valid = this.userId >= 0 && !TextUtils.isEmpty(this.token);
        if(!weak) {
            valid &= ((requestData != null && requestData.length() != 0) && !isExpired());
        }
        return valid;
    }

    /* Keep visible */
    void expire() {
        this.lastRefresh = new Date(0);
        NetAccessToken.save(this);
    }

    @Override
    public String toString() {
        return "{" +
            "uid=" + this.userId +
            ", token=" + this.token +
            ", time=" + app.util.DateTimeUtils.formatTimestamp(this.lastRefresh.getTime()) +
            ", isExpired=" + isExpired() +
            ", reqData=" + this.requestData.toString() +
            "}";
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.userId);
        parcel.writeString(this.token);
        parcel.writeLong(this.lastRefresh.getTime());
        parcel.writeString(this.requestData.toString());
    }
}
