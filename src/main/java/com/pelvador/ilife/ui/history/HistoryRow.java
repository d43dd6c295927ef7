package com.pelvador.ilife.ui.history;

/**
 * One row of the workout details list. HistoryLoader builds rows by what they hold (title,
 * statistic, divider, note, weather, tags); WorkoutHistoryFragment shows them by layout
 * (action, info, detail, header, link, menu). Both names of a kind are the same value.
 */
public class HistoryRow {
    /** Workout type and name; tapping it edits the description. */
    public static final int TYPE_TITLE = 0;
    public static final int TYPE_ACTION = TYPE_TITLE;
    /** A statistic: title, value and unit hint. */
    public static final int TYPE_STAT = 1;
    public static final int TYPE_INFO = TYPE_STAT;
    /** The section header with the record's status flags. */
    public static final int TYPE_DIVIDER = 2;
    public static final int TYPE_DETAIL = TYPE_DIVIDER;
    /** A plain line of text (the place name). */
    public static final int TYPE_NOTE = 3;
    public static final int TYPE_HEADER = TYPE_NOTE;
    /** The weather; tapping it picks another. */
    public static final int TYPE_WEATHER = 4;
    public static final int TYPE_LINK = TYPE_WEATHER;
    /** The tags; tapping it edits the comment. */
    public static final int TYPE_TAG = 5;
    public static final int TYPE_MENU = TYPE_TAG;

    public final int type;
    public final int typeId;
    public final int iconRes;
    public final String title;
    public final String value;
    public final String subtitle;
    public long mode;
    /** The record's status flags, shown as alert icons on the title and warning icons on the header. */
    public long alertFlags;
    public long warningFlags;

    public HistoryRow(int type, int typeId, int iconRes, String title, String value, String subtitle) {
        this.type = type;
        this.typeId = typeId;
        this.iconRes = iconRes;
        this.title = title;
        this.value = value;
        this.subtitle = subtitle;
    }

    public HistoryRow(int type, int typeId, int iconRes, String title, String value, String subtitle, long mode,
            long flags) {
        this(type, typeId, iconRes, title, value, subtitle);
        this.mode = mode;
        this.alertFlags = this.warningFlags = flags;
    }

    public HistoryRow(int type, int typeId, int iconRes, String title, long flags) {
        this(type, typeId, iconRes, title, "", "");
        this.alertFlags = this.warningFlags = flags;
    }
}
