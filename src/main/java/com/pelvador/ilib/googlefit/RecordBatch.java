/*
 * Pairs a text label with a list of activity records. setRecords stores a list of its own that
 * holds the same record objects as the source.
 */
package com.pelvador.ilib.googlefit;

import java.util.ArrayList;

public class RecordBatch {
    private String label;
    private ArrayList<ActivityRecord> records;

    public String getLabel() {
        return label;
    }

    public ArrayList<ActivityRecord> getRecords() {
        return records;
    }

    public void setLabel(final String text) {
        this.label = text;
    }

    public void setRecords(final ArrayList<ActivityRecord> src) {
        // src must not be null, since size() would throw NullPointerException. Later changes to
        // src don't reach this batch, but edits to a shared record do.
        final ArrayList<ActivityRecord> list = new ArrayList<>(src.size());

        for (final ActivityRecord rec : src) {
            list.add(rec);
        }

        this.records = list;
    }
}
