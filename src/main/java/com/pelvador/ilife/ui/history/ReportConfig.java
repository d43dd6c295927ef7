package com.pelvador.ilife.ui.history;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The workout split report's settings, kept in the app's preferences. Row 0 is the split kind
 * (1 distance, 0 time) and its interval (thousandths of a km or mile, or minutes); rows 1 to 3
 * are the statistics shown per split (ApiValue, 0).
 */
public class ReportConfig {
    private static final String PREFS = "workout_report";
    private static final String KEY = "columns";
    private static final String DEFAULT = "1,1000;3,0;11,0;6,0";

    public final int[][] values = new int[4][2];

    public static ReportConfig load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ReportConfig config = new ReportConfig();
        String[] rows = prefs.getString(KEY, DEFAULT).split(";");
        for (int i = 0; i < config.values.length && i < rows.length; i++) {
            String[] cells = rows[i].split(",");
            config.values[i][0] = Integer.parseInt(cells[0]);
            config.values[i][1] = Integer.parseInt(cells[1]);
        }
        return config;
    }

    public static void save(Context context, ReportConfig config) {
        StringBuilder sb = new StringBuilder();
        for (int[] row : config.values) {
            if (sb.length() > 0) sb.append(';');
            sb.append(row[0]).append(',').append(row[1]);
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, sb.toString()).apply();
    }
}
