package com.google.android.gms.fitness.data;

/*
 * Small replacement for the Google Fit class of this name (play-services-fitness is not served).
 * Only the members the app calls. HistoryClient keeps what is written in this process and reads it
 * back; there is no Fit server behind it.
 */
public final class Value {
    private Object value;

    public void setInt(int v) {
        value = v;
    }

    public void setFloat(float v) {
        value = v;
    }

    public void setActivity(String activity) {
        value = activity;
    }

    public int asInt() {
        return ((Number) value).intValue();
    }

    public float asFloat() {
        return ((Number) value).floatValue();
    }

    public String asActivity() {
        return (String) value;
    }

    public boolean isSet() {
        return value != null;
    }
}
