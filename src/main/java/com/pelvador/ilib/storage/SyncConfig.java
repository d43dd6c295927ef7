/*
 * Holds one sync configuration (id, maximum count, count, interval and bound) and converts it to
 * and from a JSON string. toJsonString also adds the platform, the stored user id and a format
 * version. fromJsonString restores only the maximum count, count, interval and bound, and leaves
 * the id unchanged.
 */
package com.pelvador.ilib.storage;

import android.content.Context;

import org.json.JSONObject;

import com.pelvador.ilib.FitnessPalsSettings;

@SuppressWarnings("unused")
public class SyncConfig {
    private long id;
    private int maxCount;
    private short count;
    private short interval;
    private long bound;

    long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    public short getCount() {
        return count;
    }

    public void setCount(short count) {
        this.count = count;
    }

    public short getInterval() {
        return interval;
    }

    public void setInterval(short interval) {
        this.interval = interval;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public long getBound() {
        return bound;
    }

    public void setBound(long bound) {
        this.bound = bound;
    }

    /**
     * A null ctx skips loading settings and sends usr as "-1". Any exception while building the
     * object, including a null conf, yields an empty string instead of partial JSON.
     */
    public static String toJsonString(Context ctx, SyncConfig conf) {
        FitnessPalsSettings settings = null;
        if (null != ctx)
            settings = FitnessPalsSettings.load(ctx);

        JSONObject json = new JSONObject();
        String ret = "";
        try {
            json.put("OS", "Android");
            json.put("usr", (null != settings) ? settings.userId : "-1");
            json.put("ver", 1);
            json.put("id", conf.getId());
            json.put("maxcnt", conf.getMaxCount());
            json.put("cnt", conf.getCount());
            json.put("inttm", conf.getInterval());
            json.put("bound", conf.getBound());
            ret = json.toString();
        } catch (Exception ignored) {
        }

        return ret;
    }

    /**
     * Returns false only when cfg does not parse as a JSON object or conf is null; missing keys
     * become 0. The cnt and inttm values are narrowed to short, so 70000 becomes 4464. OS, usr,
     * ver and id are read but discarded.
     */
    public static boolean fromJsonString(SyncConfig conf, String cfg) {
        try {
            JSONObject json = new JSONObject(cfg);

            try {
                json.getString("OS");
            } catch (Exception ignored) {
            }
            json.optString("usr");
            json.optInt("ver");
            json.optLong("id");
            conf.setMaxCount(json.optInt("maxcnt"));
            conf.setCount((short) json.optInt("cnt"));
            conf.setInterval((short) json.optInt("inttm"));
            conf.setBound(json.optLong("bound"));
        } catch (Exception e) {
            return false;
        }

        return true;
    }
}
