/*
 * Access token that adds a server URL to the base token and carries it through every form the base
 * uses. The URL goes into JSON under mServerUrl and into parcels after the base fields, and it
 * survives clones. TokenStore storage is keyed by this class. A null URL becomes an empty string,
 * so getServerUrl never returns null.
 */
package com.pelvador.ilib.net.v2;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class QSportsAccessToken extends NetAccessToken {

    /**
     * Typed as Creator<NetAccessToken> but returns QSportsAccessToken objects, reading the base
     * fields first and then the server URL.
     */
    public static final Creator<NetAccessToken> CREATOR = new Creator<NetAccessToken>() {
        @Override
        public NetAccessToken createFromParcel(Parcel parcel) { return new QSportsAccessToken(parcel); }

        @Override
        public NetAccessToken[] newArray(int size) { return new QSportsAccessToken[size]; }
    };

    private final String serverUrl;

    QSportsAccessToken(Object userId, String token, String serverUrl, long lastRefresh, JSONObject requestData) {
        super(userId, token, lastRefresh, requestData);
        this.serverUrl = serverUrl != null ? serverUrl : "";
    }

    QSportsAccessToken(Object userId, String token, String serverUrl, JSONObject requestData) {
        this(userId, token, serverUrl, System.currentTimeMillis(), requestData);
    }

    QSportsAccessToken(Parcel source) {
        super(source);
        this.serverUrl = source.readString();
    }

    QSportsAccessToken(QSportsAccessToken rhs) {
        // Goes through the base constructor, so lastRefresh becomes a new Date and is forced to 0
        // when the user ID is negative; requestData is shared with rhs.
        super(rhs.getUserId(), rhs.getToken(), rhs.lastRefresh.getTime(), rhs.requestData);
        this.serverUrl = rhs.serverUrl;
    }

    /* Used to create a null access token. */
    QSportsAccessToken() {
        // All-null arguments give user ID -1, an empty token and URL, and time 0, so isExpired()
        // is true and isValid() is false.
        this(null, null, null, 0, null);
    }

    public static void save(NetAccessToken from) {
        // A null argument is written through as-is; a plain NetAccessToken is ignored here, since
        // NetAccessToken.save stores those under its own class.
        if(from == null || from instanceof QSportsAccessToken) {
            QSportsAccessToken _from = (QSportsAccessToken)from;
            TokenStore.getInstance().write(_from, QSportsAccessToken.class);
        }
    }

    static QSportsAccessToken parse(String valueString) {
        QSportsAccessToken retval = null;
        // Returns null when fromJson fails (token is then null and the NullPointerException is
        // caught) or when mServerUrl is missing. For example, JSON written by a base token yields
        // null.
        NetAccessToken token = NetAccessToken.fromJson(valueString);
        try {
            JSONObject jobj = new JSONObject(valueString);
            String serverUrl = jobj.getString("mServerUrl");
            retval = new QSportsAccessToken(token.getUserId(), token.getToken(), serverUrl, token.lastRefresh.getTime(), token.requestData);
        } catch(Exception ignored) {}

        return retval;
    }

    public static QSportsAccessToken loadQSportsToken() {return TokenStore.getInstance().read(QSportsAccessToken.class);}

    @Override
    public Object clone() {
        return new QSportsAccessToken(this);
    }

    @Override
    protected JSONObject toJson(JSONObject jobj) {
        // If super returns null, put throws NullPointerException, which is caught so that null is
        // returned.
        jobj = super.toJson(jobj);
        try {
            jobj.put("mServerUrl", this.serverUrl);
        } catch(Exception e) {
            jobj = null;
        }
        return jobj;
    }

    public String getServerUrl() { return this.serverUrl; }

    @Override
    public String toString() {
        return "{" +
            super.toString() +
            ", server=" + this.serverUrl +
            "}";
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The server URL is written after the base fields, matching the read order in the parcel
        // constructor.
        super.writeToParcel(parcel, flags);
        parcel.writeString(serverUrl);
    }
}
