package com.pelvador.ilife.ui.history;

/**
 * Grouping of the workout history list.
 */
public class HistoryDef {
    public static final int HISTORY_CATEGORY_DAYS = 0;
    public static final int HISTORY_CATEGORY_WEEKS = 1;
    public static final int HISTORY_CATEGORY_MONTHS = 2;
}
