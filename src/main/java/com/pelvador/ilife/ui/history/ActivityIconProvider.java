package com.pelvador.ilife.ui.history;

import android.content.Context;
import android.content.res.TypedArray;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;
import com.pelvador.ilife.ui.workout.WorkoutSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Icons, names and formats of activity types and of the workout details' statistic rows
 * (row ids 0 to 25 of HistoryLoader).
 */
public class ActivityIconProvider {
    private final Context context;
    private final IconIdLookup icons;

    public ActivityIconProvider(Context context) {
        this.context = context;
        this.icons = new IconIdLookup(context);
    }

    /** The icon of an activity type, or 0 for an unknown type. */
    public int getTypeIcon(int type) {
        return type < 0 ? 0 : icons.resolveResourceId(type);
    }

    public int getIconRes(int type) {
        return getTypeIcon(type);
    }

    /** A workout's sport (WorkoutPreferences.type, the sport dialog's code) as the workout page names it. */
    public String getTypeName(int type) {
        return WorkoutSettings.getModeLabel(type, context);
    }

    public String getName(int type) {
        return getTypeName(type);
    }

    public String getLabel(int type) {
        return getTypeName(type);
    }

    /** The icon of a statistic row. */
    public int getColor(int rowId) {
        TypedArray ta = context.getResources().obtainTypedArray(R.array.history_grid_icons);
        int res = ta.getResourceId(rowId % ta.length(), 0);
        ta.recycle();
        return res;
    }

    /** The unit shown beside a statistic row's value. */
    public String getHint(int rowId) {
        String[] hints = context.getResources().getStringArray(
                useMetric() ? R.array.history_grid_hints_metric : R.array.history_grid_hints_imperial);
        return rowId >= 0 && rowId < hints.length ? hints[rowId] : "";
    }

    /** The value format of a statistic row: stride and speeds are decimals, the rest shown as is. */
    public String getFormat(int rowId) {
        switch (rowId) {
        case 3:
        case 4:
            return "%.2f";
        case 20:
            return "%.1f";
        default:
            return "%s";
        }
    }

    public String getEmptyValue(int rowId) {
        return "--";
    }

    public boolean useMetric() {
        return new WorkoutFormatter(context).isMetric();
    }

    public int getWeatherIcon(int weather) {
        TypedArray ta = context.getResources().obtainTypedArray(R.array.weather_item_icon);
        int res = ta.getResourceId(Math.max(0, Math.min(weather, ta.length() - 1)), 0);
        ta.recycle();
        return res;
    }

    /** The string resource naming a weather kind. */
    public int getWeatherName(int weather) {
        TypedArray ta = context.getResources().obtainTypedArray(R.array.history_weather_names);
        int res = ta.getResourceId(Math.max(0, Math.min(weather, ta.length() - 1)), 0);
        ta.recycle();
        return res;
    }

    /** A time in Unix seconds as date and time. */
    public String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time * 1000L));
    }
}
