package com.pelvador.ilife.ui.workout;

import android.content.Context;

import com.pelvador.ilib.WatchSettings;

/** Tells whether the user's unit setting is metric, for screens that format distances. */
public class UnitConverter {

    private final Context context;

    public UnitConverter(Context context) {
        this.context = context;
    }

    public boolean isMetric() {
        return WatchSettings.getInstance(context).isMetric();
    }
}
