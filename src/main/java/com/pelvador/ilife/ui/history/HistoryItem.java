package com.pelvador.ilife.ui.history;

/**
 * A split row delivered by WorkoutSplitsLoader, with the columns whose best value it holds
 * (highlighted with an icon).
 */
public class HistoryItem {
    private final WorkoutSplitsLoader loader;
    private final RowData rowData;
    private int highlights;

    public HistoryItem(WorkoutSplitsLoader loader, RowData rowData) {
        this.loader = loader;
        this.rowData = rowData;
    }

    public RowData getRowData() {
        return rowData;
    }

    /** Marks value column {@code column} (1 to 3) of this row as the best one. */
    public void setHighlight(int column) {
        highlights |= 1 << column;
    }

    public boolean hasIcon(int column) {
        return (highlights & (1 << column)) != 0;
    }
}
