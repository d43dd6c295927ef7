package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvador.ilib.FitnessPalsSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One pal (friend, team member or search hit): kept in FriendCache as its own JSON, passed between
 * screens as a JSON string, and read from the server's user entries.
 */
public class FriendItem implements Parcelable {
    public long userId;
    public String userName = "";
    public String alias = "";
    public String picUrl = "";
    public String iconUrl = "";
    public int gender = 0;
    public String region = "";
    public int accountType = 0;
    /** The permission bits; a user the server has no settings for has the app's default (as FitnessPalsSettings). */
    public int sharingPermission = 23;
    public String personalUrl = "";
    public String intro = "";
    public String thirdPartyId = "";
    public String appLanguage = "";
    /** The quick-login account and password the server gives a quick-experience user. */
    public String quickAccount = "";
    public String quickPwd = "";

    public FriendItem() {
    }

    public FriendItem(FriendItem other) {
        if (other == null) return;
        userId = other.userId;
        userName = other.userName;
        alias = other.alias;
        picUrl = other.picUrl;
        iconUrl = other.iconUrl;
        gender = other.gender;
        region = other.region;
        accountType = other.accountType;
        sharingPermission = other.sharingPermission;
        personalUrl = other.personalUrl;
        intro = other.intro;
        thirdPartyId = other.thirdPartyId;
        appLanguage = other.appLanguage;
        quickAccount = other.quickAccount;
        quickPwd = other.quickPwd;
    }

    /** The alias when one is set, else the user name. */
    public String getDisplayName() {
        return TextUtils.isEmpty(alias) ? userName : alias;
    }

    public String toJsonString() {
        try {
            return new JSONObject().put("uid", userId).put("user_name", userName).put("alias", alias)
                    .put("pic_url", picUrl).put("icon_url", iconUrl).put("gender", gender).put("region", region)
                    .put("account_type", accountType).put("sharing_permission", sharingPermission)
                    .put("personal_url", personalUrl).put("intro", intro).put("third_party_id", thirdPartyId)
                    .put("app_lng", appLanguage).put("quick_account", quickAccount).put("quick_pwd", quickPwd).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    @Override
    public String toString() {
        return toJsonString();
    }

    public static FriendItem fromJsonString(String str) {
        FriendItem item = new FriendItem();
        try {
            JSONObject o = new JSONObject(str);
            item.userId = o.getLong("uid");
            item.userName = o.optString("user_name");
            item.alias = o.optString("alias");
            item.picUrl = o.optString("pic_url");
            item.iconUrl = o.optString("icon_url");
            item.gender = o.optInt("gender");
            item.region = o.optString("region");
            item.accountType = o.optInt("account_type");
            item.sharingPermission = o.optInt("sharing_permission");
            item.personalUrl = o.optString("personal_url");
            item.intro = o.optString("intro");
            item.thirdPartyId = o.optString("third_party_id");
            item.appLanguage = o.optString("app_lng");
            item.quickAccount = o.optString("quick_account");
            item.quickPwd = o.optString("quick_pwd");
        } catch (Exception e) {
            return null;
        }
        return item;
    }

    /** A user entry of the server (uid, user_name, alias, thumb_url, user_gender, ...); null without a uid. */
    public static FriendItem fromServerJson(JSONObject json) {
        if (json == null || !json.has("uid")) return null;
        FriendItem item = new FriendItem();
        try {
            item.userId = json.getLong("uid");
        } catch (JSONException e) {
            return null;
        }
        item.userName = json.optString("user_name");
        item.alias = json.optString("alias");
        item.picUrl = json.optString("thumb_url", json.optString("user_icon_url"));
        item.iconUrl = item.picUrl;
        item.gender = json.optInt("user_gender", json.optInt("gender"));
        item.region = json.optString("region");
        item.intro = json.optString("intro");
        item.personalUrl = json.optString("blog_url");
        item.appLanguage = json.optString("app_lng");
        JSONObject settings = json.optJSONObject("settings");
        if (settings != null) item.sharingPermission = settings.optInt("sharing_permission");
        return item;
    }

    /** The signed-in user as a pal. */
    public static FriendItem fromSettings(Context context, FitnessPalsSettings settings) {
        FriendItem item = new FriendItem();
        try {
            item.userId = Long.parseLong(settings.userId);
        } catch (NumberFormatException e) {
            item.userId = 0;
        }
        item.userName = settings.userName;
        item.alias = settings.nickname;
        item.picUrl = settings.picUrl;
        item.iconUrl = settings.picUrl;
        item.gender = settings.gender;
        item.region = settings.region;
        item.accountType = settings.accountType;
        item.sharingPermission = settings.sharingPermission;
        item.personalUrl = settings.personalUrl;
        item.intro = settings.whatsUp;
        item.thirdPartyId = settings.thirdPartyId;
        return item;
    }

    public static FriendItem fromRecord(Context context, FitnessPalsSettings settings) {
        return fromSettings(context, settings);
    }

    public static FriendItem fromRankInfo(QSportClubRankInfo info) {
        FriendItem item = new FriendItem();
        try {
            item.userId = Long.parseLong(info.uid);
        } catch (NumberFormatException e) {
            item.userId = 0;
        }
        item.userName = info.userName;
        item.alias = info.alias;
        item.picUrl = info.iconUrl;
        item.iconUrl = info.iconUrl;
        item.gender = info.gender;
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJsonString());
    }

    public static final Parcelable.Creator<FriendItem> CREATOR = new Parcelable.Creator<FriendItem>() {
        @Override
        public FriendItem createFromParcel(Parcel source) {
            return fromJsonString(source.readString());
        }

        @Override
        public FriendItem[] newArray(int size) {
            return new FriendItem[size];
        }
    };
}
