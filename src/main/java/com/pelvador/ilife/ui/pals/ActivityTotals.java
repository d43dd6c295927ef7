package com.pelvador.ilife.ui.pals;

/**
 * Data model of pals activity totals.
 */
public class ActivityTotals {

    // UTC time
    /**
     * The started Unix timestamp.
     */
    public long utcTimeStart = -1;
    /**
     * The ended Unix timestamp.
     */
    public long utcTimeEnd = -1;

    // activity summary
    public long totalDistance = 0;
    public long totalCalories = 0;
    public long totalSteps = 0;

    @Override
    public String toString() {
        // One line per record; fields are written in the order start, end, steps, calories,
        // distance, ending with a newline.
        String ret = "utcTimeStart =" + utcTimeStart;
        ret += " utcTimeEnd=" + utcTimeEnd;
        ret += " totalSteps=" + totalSteps;
        ret += " totalCalories=" + totalCalories;
        ret += " totalDistance=" + totalDistance;
        ret += "\n";

        return ret;
    }
}
