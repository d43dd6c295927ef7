/*
 * Holds the four metric types shown in a workout screen's cells for one mode, and stores them per
 * mode in a private SharedPreferences file named "workout_cell". save marks the mode as customised
 * with a boolean flag and then writes each slot. load returns the stored slots when that flag is
 * set. Otherwise it copies the mode's row from the built-in default table, so a mode that was
 * never saved still gets a full layout.
 */
package com.pelvador.ilife.ui.workout;

import android.content.Context;
import android.content.SharedPreferences;

public class WorkoutCell {
    /**
     * Type ids from WorkoutFormatter, one per display slot; load always fills exactly four of
     * them.
     */
    public int[] cells;

    public WorkoutCell() {
        cells = new int[4];
    }

    // default cell types for each mode
    static int[][] defaultCells = {
            { WorkoutFormatter.TYPE_STOP_WATCH,
                    WorkoutFormatter.TYPE_CAL_BURNED,
                    WorkoutFormatter.TYPE_AVG_STRIDE_LENGTH,
                    WorkoutFormatter.TYPE_AVG_SPEED },
            { WorkoutFormatter.TYPE_STOP_WATCH,
                    WorkoutFormatter.TYPE_IN_ZONE,
                    WorkoutFormatter.TYPE_AVG_STRIDE_LENGTH,
                    WorkoutFormatter.TYPE_STRIDES },
            { WorkoutFormatter.TYPE_STOP_WATCH,
                    WorkoutFormatter.TYPE_CAL_HR,
                    WorkoutFormatter.TYPE_AVG_STRIDE_LENGTH,
                    WorkoutFormatter.TYPE_AVG_SPEED },
            { WorkoutFormatter.TYPE_STOP_WATCH,
                    WorkoutFormatter.TYPE_IN_ZONE,
                    WorkoutFormatter.TYPE_AVG_STRIDE_LENGTH,
                    WorkoutFormatter.TYPE_STRIDES },
            { WorkoutFormatter.TYPE_STOP_WATCH,
                    WorkoutFormatter.TYPE_CAL_HR,
                    WorkoutFormatter.TYPE_AVG_STRIDE_LENGTH,
                    WorkoutFormatter.TYPE_AVG_SPEED },
            { WorkoutFormatter.TYPE_STOP_WATCH,
                    WorkoutFormatter.TYPE_CAL_BURNED,
                    WorkoutFormatter.TYPE_AVG_STRIDE_LENGTH,
                    WorkoutFormatter.TYPE_AVG_SPEED },
            { WorkoutFormatter.TYPE_STOP_WATCH,
                    WorkoutFormatter.TYPE_CAL_HR,
                    WorkoutFormatter.TYPE_AVG_STRIDE_LENGTH,
                    WorkoutFormatter.TYPE_AVG_SPEED },
            { WorkoutFormatter.TYPE_STOP_WATCH,
                    WorkoutFormatter.TYPE_CAL_HR,
                    WorkoutFormatter.TYPE_AVG_STRIDE_LENGTH,
                    WorkoutFormatter.TYPE_AVG_SPEED },
            { WorkoutFormatter.TYPE_STOP_WATCH,
                    WorkoutFormatter.TYPE_IN_ZONE,
                    WorkoutFormatter.TYPE_AVG_STRIDE_LENGTH,
                    WorkoutFormatter.TYPE_STRIDES },
            { WorkoutFormatter.TYPE_STOP_WATCH,
                    WorkoutFormatter.TYPE_IN_ZONE,
                    WorkoutFormatter.TYPE_AVG_STRIDE_LENGTH,
                    WorkoutFormatter.TYPE_STRIDES }
    };

    /**
     * Precondition: mode must index a row of defaultCells, 0 to 9, or the default path throws
     * ArrayIndexOutOfBoundsException; the saved path has no such bound. Keys join the file name,
     * the mode and the slot, so mode 2 slot 3 is read from "workout_cell_2_3".
     */
    public static WorkoutCell load(Context context, int mode) {
        String key = "workout_cell";
        SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        // The flag is set only by save; a slot key that is missing even though the flag is set
        // falls back to TYPE_STOP_WATCH.
        boolean flag = prefs.getBoolean(String.format("%s_%d", key, mode), false);
        if (flag) {
            WorkoutCell cell = new WorkoutCell();
            for (int i = 0; i < cell.cells.length; ++i) {
                cell.cells[i] = prefs.getInt(String.format("%s_%d_%d", key, mode, i), WorkoutFormatter.TYPE_STOP_WATCH);
            }
            return cell;
        } else {
            WorkoutCell cell = new WorkoutCell();
            for (int i = 0; i < cell.cells.length; ++i) {
                // Copies the values instead of sharing the static row, so editing the returned
                // cell cannot change the defaults seen by later loads.
                cell.cells[i] = defaultCells[mode][i];
            }
            return cell;
        }
    }

    /**
     * Writes one int per entry of cell.cells, but load reads back only four, so the array must
     * keep its length of four to round-trip.
     */
    public static void save(Context context, int mode, WorkoutCell cell) {
        String key = "workout_cell";
        SharedPreferences.Editor editor = context.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        editor.putBoolean(String.format("%s_%d", key, mode), true);
        for (int i = 0; i < cell.cells.length; ++i) {
            editor.putInt(String.format("%s_%d_%d", key, mode, i), cell.cells[i]);
        }
        // commit writes synchronously before returning, so a load that follows at once sees the
        // new values.
        editor.commit();

    }
}
