/*
 * Reports whether a workout type code is 1, 3, 8 or 9.
 */
package com.pelvador.ilife.ui.workout;

public class WorkoutTypeChecker {
    public static boolean isTrackedType(int type) {
        return (1 == type ||
                3 == type ||
                8 == type ||
                9 == type);
    }
}
