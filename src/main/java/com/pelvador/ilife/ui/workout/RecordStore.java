package com.pelvador.ilife.ui.workout;

/**
 * The rows of a training day's list (TrainingDayListFragment): a title row for each training of
 * the day, followed by one numbered row for each of its steps.
 */
public final class RecordStore {
    public static final int TYPE_TITLE = 0;
    public static final int TYPE_ITEM = 1;

    private RecordStore() {
    }

    public static class TrainingItem {
        public final int type;
        public final String text;
        /** The step's number within its training, from 0; 0 on a title row. */
        public final int position;

        public TrainingItem(int type, String text, int position) {
            this.type = type;
            this.text = text;
            this.position = position;
        }
    }
}
