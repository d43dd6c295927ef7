package com.pelvador.ilib.storage;

import java.util.ArrayList;

/**
 * The Class RecordLookup is used as a base class for tables, providing
 * lookups in lists of records.
 */
abstract class RecordLookup {

    /**
     * Gets the record id for the given identifier.
     *
     * @param identifier the identifier
     * @param list the list containing the record data
     * @return the record id if found, otherwise 0
     */
    protected long lookupValue(long identifier, ArrayList<DailyRecord> list) {
        // Returns the first match in list order.
        for (DailyRecord r: list) {
            if (r.getMinutesAwake() == identifier) {
                return r.getRecordId();
            }
        }
        // 0 stands for not found, so a real id of 0 cannot be told apart from a miss.
        return 0;
    }

    /**
     * Gets the workout id for the given record id.
     *
     * @param identifier the record id
     * @param list the list containing the record data
     * @return the workout id if found, otherwise 0
     */
    protected long lookupWorkoutId(long identifier, ArrayList<ExerciseSummary> list) {
        for (ExerciseSummary r: list) {
            if (r.getRecordId() == identifier) {
                return r.getWorkoutId();
            }
        }
        // 0 stands for not found, so it is ambiguous if a workout id can itself be 0.
        return 0;
    }
}
