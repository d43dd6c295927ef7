package com.pelvador.ilife.ui.history;

/**
 * A workout detail row delivered by HistoryLoader.
 */
public class HistoryEntry {
    private final HistoryLoader loader;
    private final HistoryRow row;

    public HistoryEntry(HistoryLoader loader, HistoryRow row) {
        this.loader = loader;
        this.row = row;
    }

    public HistoryRow getRow() {
        return row;
    }
}
