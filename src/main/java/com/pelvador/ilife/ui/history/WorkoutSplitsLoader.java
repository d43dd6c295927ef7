/*
 * Turns one recorded workout session into the rows of a split table, computing them on a loader
 * worker thread. loadInBackground runs one of three builders chosen by MODE. Each builder reads
 * the session summary, the saved report configuration and one sample series per configured stat,
 * resamples every series onto a regular grid and cuts it into distance or time buckets. A format
 * helper turns each bucket into display text plus a numeric value, and the builder pairs each
 * split label with the cells of the first three stat columns in a HistoryItem. The lifecycle
 * overrides cache the last delivered list in results so it can be delivered again.
 */
package com.pelvador.ilife.ui.history;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import app.log.Logger;
import com.pelvador.ilib.storage.ActivityStats;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilib.storage.WorkoutEntry;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the split table for the session given at construction. deliverResult and the start, stop
 * and reset hooks follow the AsyncTaskLoader contract, while the three build methods do the work
 * on the worker thread.
 */
public class WorkoutSplitsLoader extends AsyncTaskLoader<List<HistoryItem>> {

    /**
     * Log tag for the Logger.d calls that trace bucket counts and grid expansion in the builders.
     */
    private static String TAG = "s";
    
    /**
     * Static switch shared by every instance. 1 selects buildRowsSimple with
     * lookupColumnCodeSimple, 2 selects buildRowsDetailed with lookupColumnCodeAlt, and any other
     * value selects buildRowsDefault with lookupColumnCodeFull. loadInBackground and
     * resolveColumnCode test it the same way, so a builder always reads the series chosen by its
     * paired table.
     */
    private static int MODE = 2;
    
    /**
     * Last list passed to deliverResult. onStartLoading delivers it again without a reload, and
     * onReset releases and clears it so the next start loads again.
     */
    List<HistoryItem> results;

    /**
     * Session key handed to every DataManager query in the builders.
     */
    private long sessionId;
    
    /**
     * Formatter built in the constructor; the format helpers use it for pace text and unit labels.
     * Each builder also makes its own local WorkoutFormatter under the same name for its label
     * code.
     */
    WorkoutFormatter preferences;
    
    /**
     * Read once in the constructor. All the format helpers and first-bucket fallbacks use it to
     * choose kilometres or miles and metres or feet, while the split labels ask the builder's
     * local formatter instead.
     */
    boolean useMetric;
    
    public WorkoutSplitsLoader(Context context, long session_id) {
        super(context);
        this.sessionId = session_id;
        // The chained assignment stores the formatter first and then reads its unit setting, so
        // preferences and useMetric come from the same instance. getContext returns the context
        // the Loader kept from the super call, so that call must come first.
        this.useMetric = (this.preferences = new WorkoutFormatter(this.getContext())).isMetric();
    }

    // Stat types: 3 speed, 5 pace, 6 elevation, 11 heart rate
    private FormattedValue formatSimple(int statTypeId, int statValueType, long statValue, long pointCount) {
        // Every path starts from the default "---" / -1 pair. Returning it unchanged is how this
        // method reports that a bucket has no usable value, and the builders store that pair as an
        // ordinary cell.
        FormattedValue result = new FormattedValue();
        
        // A bucket with no valid samples yields the default before any division, even for
        // elevation, which does not otherwise use the count.
        if (pointCount <= 0)
            return result;
        
        if (statTypeId == 3) {
            // Averages the summed readings and scales them by 1/1000; the float cast keeps the
            // fraction. Example: statValue 30000 over 3 points gives 30 / 3 = 10.0, shown as
            // "10.0".
            double speed = (((float)statValue / 1000) / (double)pointCount);
            if (this.useMetric)
                result.text = String.format("%.1f", speed);
            else
                result.text = String.format("%.1f", DeviceUtils.kmToMilesFloat((float)speed));
            result.value = speed;
        } else if (statTypeId == 5) {
            if (statValue <= 0)
                return result;
            // Mean pace per point; averages of 3600 or more are reported as no value. Example:
            // statValue 900 over 3 points gives 300, which is passed on to formatPace.
            double pace = statValue / (double)pointCount;
            if (pace >= 3600)
                return result;
            // The cast truncates, so an average of 300.7 becomes 300 for both text and value.
            statValue = (long)pace;
            result.text = this.preferences.formatPace(statValue);
            result.value = statValue;
        } else if (statTypeId == 6) {
            // Elevation is shown as given, not averaged. When imperial, both the text and the
            // value pass through metersToFeet.
            result.text = String.format("%d %s", (this.useMetric) ? statValue : DeviceUtils.metersToFeet(statValue),
                                        (this.useMetric) ? getContext().getString(R.string._unit_m) : getContext().getString(R.string._unit_ft));
            result.value = (this.useMetric) ? statValue : DeviceUtils.metersToFeet(statValue);
        }
        else if (statTypeId == 11) {
            if (statValue <= 0)
                return result;
            // Long division truncates the mean heart rate: 430 over 3 points gives 143.
            statValue = statValue / pointCount;
            result.text = String.format("%d", statValue);
            result.value = statValue;
        }
        return result;
    }
    
    /**
     * Works like formatSimple, but derives speed and pace from a span of pointCount × interval.
     * The builder passes the grid spacing maxx as interval and its reportType as statValueType, so
     * type 1 means the bucket was cut by distance.
     */
    private FormattedValue formatWithInterval(int statTypeId, int statValueType, long statValue, long pointCount, long interval) {
        FormattedValue result = new FormattedValue();
        
        if (pointCount <= 0)
            return result;
        
        if (statTypeId == 3) {
            if (statValueType == 1) {
                if (statValue <= 0)
                    return result;
                // Distance-bucket speed: the span over 1000, divided by the summed statValue,
                // times 3600. Example: 2 points at interval 500 give 1000 / 1000 = 1; with
                // statValue 360 that is 1 / 360 × 3600 = 10.0.
                double speed = ((pointCount * interval) / 1000D) / ((double)statValue) * 3600D;
                if (this.useMetric) {
                    result.text = String.format("%.1f", speed);
                    result.value = speed;
                    return result;
                } else {
                    // As in formatSimple, only the text is converted to miles; value keeps the
                    // unconverted speed.
                    result.text = String.format("%.1f", DeviceUtils.kmToMilesFloat((float)speed));
                    result.value = speed;
                    return result;
                }
            } else {
                // Time-bucket speed divides by the span, so a non-positive span returns the
                // default first.
                if ((pointCount * interval) <= 0)
                    return result;
                // Scales the summed statValue by 1/100 and 1/1000, divides by the span and
                // multiplies by 3600. Example: statValue 300000 over 6 points at interval 10 gives
                // 3 / 60 × 3600 = 180.0.
                double speed = statValue / 100D / 1000D / (double)(pointCount * interval) * 3600D;
                if (this.useMetric) {
                    result.text = String.format("%.1f", speed);
                    result.value = speed;
                    return result;
                } else {
                    result.text = String.format("%.1f", DeviceUtils.kmToMilesFloat((float)speed));
                    result.value = speed;
                    return result;
                }
            }
        } else if (statTypeId == 5) {
            if (statValueType == 1) {
                if (statValue <= 0)
                    return result;
                // Pace is 1000 divided by the speed-branch speed converted by × 1000 / 3600, which
                // reduces to 3600 / speed. Example: speed 10.0 gives 1000 / (10000 / 3600) = 360.
                double pace = (1000D / (((pointCount * interval) / 1000D) / (double)statValue * 3600D * 1000D / 3600D));
                // A speed of 1.0 or less gives a pace of 3600 or more, which is reported as no
                // value.
                if (pace >= 3600)
                    return result;
                long paceLL = (long)pace;
                result.text = this.preferences.formatPace(paceLL);
                result.value = paceLL;
                return result;
            } else {
                // A non-positive span is treated as 1 to avoid dividing by zero
                double span = (pointCount * interval);
                // Example: statValue 300000 over a span of 60 gives speed 180.0 and a pace of 1000
                // / (180000 / 3600) = 20.
                double pace = (1000D / (statValue / 100D / 1000D / ((span <= 0) ? 1D : span) * 3600D * 1000D / 3600D));
                if (pace >= 3600)
                    return result;
                long paceLL = (long)pace;
                result.text = this.preferences.formatPace(paceLL);
                result.value = paceLL;
                return result;
            }
        } else if (statTypeId == 6) {
            // Elevation and heart rate below behave exactly as in formatSimple; interval plays no
            // part in them.
            result.text = String.format("%d %s", (this.useMetric) ? statValue : DeviceUtils.metersToFeet(statValue),
                    (this.useMetric) ? getContext().getString(R.string._unit_m) : getContext().getString(R.string._unit_ft));
            result.value = (this.useMetric) ? statValue : DeviceUtils.metersToFeet(statValue);
        }
        else if (statTypeId == 11) {
            if (statValue <= 0)
                return result;
            statValue = statValue / pointCount;
            result.text = String.format("%d", statValue);
            result.value = statValue;
        }
        return result;
    }
    
    /**
     * Formats one bucket for buildRowsDetailed. Speed and pace come from the accumulated distance
     * (statValue1) and time (statValue2). Heart rate is the plain average of statValue over
     * pointCount. Elevation is shown as given. A non-positive pointCount or time total returns the
     * "---" / -1 default.
     */
    private FormattedValue formatWithTotals(int statTypeId, int statValueType, double statValue1, double statValue2, long statValue, long pointCount, long interval) {
        FormattedValue result = new FormattedValue();
        
        if (pointCount <= 0)
            return result;
        
        if (statTypeId == 3) {
            if (statValue2 <= 0)
                return result;
            // Example: 500 distance units over 180 time units gives 500 / 180 / 1000 × 3600 =
            // 10.0.
            double speed = statValue1 / statValue2 / 1000D * 3600D;
            if (this.useMetric) {
                // Unlike the other two helpers, the text here carries the unit string from
                // getUnit.
                result.text = String.format("%.1f %s", speed, this.preferences.getUnit(WorkoutFormatter.TYPE_AVG_SPEED));
                result.value = speed;
                return result;
            } else {
                // The text is converted to miles; value keeps the unconverted speed.
                result.text = String.format("%.1f %s", DeviceUtils.kmToMilesFloat((float)speed), this.preferences.getUnit(WorkoutFormatter.TYPE_AVG_SPEED));
                result.value = speed;
                return result;
            }
        } else if (statTypeId == 5) {
            if (statValue2 <= 0)
                return result;
            // Reduces to 3600 divided by the speed of the branch above. The 500 / 180 example
            // gives speed 10.0 and pace 360, and a pace of 3600 or more is reported as no value.
            double pace = (1000D / (statValue1 / statValue2 / 1000D * 3600D * 1000D / 3600D));
            if (pace >= 3600)
                return result;
            long paceLL = (long)pace;
            result.text = this.preferences.formatPaceLabel(paceLL);
            result.value = paceLL;
            return result;
        } else if (statTypeId == 6) {
            result.text = String.format("%d %s", (this.useMetric) ? statValue : DeviceUtils.metersToFeet(statValue),
                    (this.useMetric) ? getContext().getString(R.string._unit_m) : getContext().getString(R.string._unit_ft));
            result.value = (this.useMetric) ? statValue : DeviceUtils.metersToFeet(statValue);
        }
        else if (statTypeId == 11) {
            if (statValue <= 0)
                return result;
            // The heart-rate average is kept as a double: 430 over 3 points gives value 143.33 and
            // text "143" after rounding.
            double cadence = ((double)statValue / (double)pointCount);
            result.text = String.format("%d %s", Math.round(cadence), this.preferences.getUnit(WorkoutFormatter.TYPE_AVG_HR));
            result.value = cadence;
        }
        return result;
    }
    
    /**
     * Maps a stat type to the column code handed to getRecordsByDate, using the table that matches
     * the builder MODE selects. It returns -1 when the stat has no entry.
     */
    private int resolveColumnCode(int reportType, int statTypeId) {
        if (MODE == 1)
            return lookupColumnCodeSimple(reportType, statTypeId);
        if (MODE == 2)
            return lookupColumnCodeAlt(reportType, statTypeId);
        return lookupColumnCodeFull(reportType, statTypeId);
    }
    
    /**
     * Each row is {statTypeId, column code}. The distance table is used when reportType is 1, the
     * time table otherwise. The scan stops at the first match, and both loops assume exactly four
     * rows.
     */
    private int lookupColumnCodeFull(int reportType, int statTypeId) {
        int[][] codesDistance = new int[][]{
                {3, 1200},
                {5, 1201},
                {11, 1203},
                {6, 1202}
        };
        int[][] codesTime = new int[][]{
                {3, 1100},
                {5, 1101},
                {11, 1103},
                {6, 1102}
        };

        if (reportType == 1) {
            for (int i = 0; i < 4; i++)
                if (codesDistance[i][0] == statTypeId)
                    return codesDistance[i][1];
        } else {
            for (int i = 0; i < 4; i++)
                if (codesTime[i][0] == statTypeId)
                    return codesTime[i][1];
        }
        return -1;
    }
    
    /**
     * The distance table holds only heart rate and elevation, so speed or pace under a distance
     * report gets -1. In the time table speed and pace share one code, and the first loop bound of
     * 2 must track the distance table's length.
     */
    private int lookupColumnCodeSimple(int reportType, int statTypeId) {
        int[][] codesDistance = new int[][]{
                {11, 1203},
                {6, 1202}
        };
        int[][] codesTime = new int[][]{
                {3, 1120},
                {5, 1120},
                {11, 1103},
                {6, 1102}
        };

        if (reportType == 1) {
            for (int i = 0; i < 2; i++)
                if (codesDistance[i][0] == statTypeId)
                    return codesDistance[i][1];
        } else {
            for (int i = 0; i < 4; i++)
                if (codesTime[i][0] == statTypeId)
                    return codesTime[i][1];
        }
        return -1;
    }
    
    /**
     * Speed and pace map to the same code in both tables, so they read one series and differ only
     * in how the format helper turns bucket totals into text.
     */
    private int lookupColumnCodeAlt(int reportType, int statTypeId) {
        int[][] codesDistance = new int[][]{
                {3, 1200},
                {5, 1200},
                {11, 1203},
                {6, 1202}
        };
        int[][] codesTime = new int[][]{
                {3, 1100},
                {5, 1100},
                {11, 1103},
                {6, 1102}
        };

        if (reportType == 1) {
            for (int i = 0; i < 4; i++)
                if (codesDistance[i][0] == statTypeId)
                    return codesDistance[i][1];
        } else {
            for (int i = 0; i < 4; i++)
                if (codesTime[i][0] == statTypeId)
                    return codesTime[i][1];
        }
        return -1;
    }
    
    /**
     * Splits seconds into hours, minutes and seconds, printing minutes with a prime mark and
     * seconds with a double prime and dropping a zero seconds part. Example: 3725 gives hour 1,
     * min 2, sec 5, so "1: 02′ 05″"; 600 gives "10′".
     */
    private String formatDuration(int seconds) {
        int hour = (seconds / 60) / 60;
        int min = (seconds - (hour * 60 * 60)) / 60;
        int sec = (seconds - (hour * 60 * 60) - (min * 60));
        if (hour > 0) {
            if (sec > 0)
                return String.format("%d: %02d\u2032 %02d\u2033", hour, min, sec);
            else
                return String.format("%d: %02d\u2032", hour, min);
        } else {
            if (sec > 0)
                return String.format("%d\u2032 %02d\u2033", min, sec);
            else
                return String.format("%d\u2032", min);
        }
    }
    
    /* Runs on the UI thread */
    @Override
    public void deliverResult(List<HistoryItem> data) {
        // A result that arrives while the loader is reset is handed to releaseResults, whose body
        // is empty for a plain list.
        if (isReset()) {
            // An async query came in while the loader is reset
            if (data != null) {
                releaseResults(data);
            }
        }
        // The new list is stored before delivery and the previous one released only afterwards, so
        // the client never holds a list that has already been released.
        List<HistoryItem> oldData = this.results;
        this.results = data;

        // A stopped loader keeps the list in results without delivering it; onStartLoading hands
        // it over later.
        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(data);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldData != null) {
            releaseResults(oldData);
        }
    }

    /* Runs on a worker thread */
    @Override
    public List<HistoryItem> loadInBackground() {
        // Runs the builder chosen by MODE; AsyncTaskLoader then passes the returned list to
        // deliverResult on the UI thread.
        List<HistoryItem> resultList = null;
        
        if (MODE == 1) {
            resultList = buildRowsSimple();
        } else if (MODE == 2) {
            resultList = buildRowsDetailed();
        } else {
            resultList = buildRowsDefault();
        }
        return resultList;
    }

    /**
     * Builds rows with formatSimple, which averages or sums raw readings per bucket. The flow
     * shared with the other two builders is: split labels from the session total, then one column
     * per configured stat from its resampled series, then rows pairing each label with the first
     * three columns. The summary record must exist and the configuration must hold at least three
     * stat rows after row 0, since both are read directly.
     */
    public List<HistoryItem> buildRowsDefault() {
        List<HistoryItem> dataList = null;
        
        Context context = this.getContext();
        // Local formatter that shadows the field; only the label code below uses it.
        WorkoutFormatter preferences = new WorkoutFormatter(getContext());
        DataManager dataManager = new DataManager(context);
        
        // Session summary. It supplies the total distance or duration that fixes the number of
        // splits, and the session averages used when the whole session fits in one split.
        ExerciseSummary dayRecord = dataManager.queryKeyRecord(sessionId);
        
        // Row 0 of values is {reportType, interval}; each later row starts with a stat type and
        // becomes one column.
        ReportConfig rptConfig = ReportConfig.load(context);

        int reportType = rptConfig.values[0][0];                           //1: Distance, otherwise Time
        // interval is rescaled below for bucketing, while interval_int keeps the configured value
        // for the labels.
        long interval = rptConfig.values[0][1];
        int interval_int = rptConfig.values[0][1];
        
        if (reportType == 1) {
            if (preferences.isMetric() == false) {
                // For imperial distance, the configured value is read as thousandths of a mile and
                // converted to the thousandths-of-a-kilometre scale that the metric labels divide
                // by 1000. Example: 1000 becomes milesToKm(1.0) × 1000 ≈ 1609, so buckets are 1609
                // long while labels still read 1.0 mi, 2.0 mi.
                interval = (long)(DeviceUtils.milesToKm((interval / 1000F)) * 1000D);
            }
        } else {
            // Time reports configure minutes; × 60 gives the seconds compared against the session
            // duration and passed to formatDuration.
            interval *= 60;
        }

        List<RowData> rowData = new ArrayList<RowData>();

        ArrayList<String> labels = new ArrayList<String>();
        ArrayList<Double> labels_v = new ArrayList<Double>();
        
        // Calculate the data bucket first...
        // Distance-based
        if (reportType == 1) {
            long distance = (long)dayRecord.getDistance();
            // Full splits and the leftover. Example: distance 5300 with interval 1000 gives 5 full
            // splits labelled 1.0 km to 5.0 km and a remainder of 300.
            long dist_count = distance / interval;
            long dist_idle = distance - (dist_count * interval);

            float s = 0.0f;
            for (int i = 0 ; i < dist_count ; i++) {
                // Metric labels use the converted interval and imperial labels the raw one, so
                // imperial rows read whole configured steps even though their buckets use the
                // converted length.
                s = (preferences.isMetric()) ? (((i + 1) * interval) / 1000F) : (((i + 1) * interval_int) / 1000F);
                labels.add(String.format("%.1f %s", s, (preferences.isMetric()) ? getContext().getString(R.string._unit_km) : getContext().getString(R.string._unit_mi)));
                labels_v.add((double)s);
            }
            if (dist_idle > 0) {
                // The partial split's label adds the remainder to the last full label, in miles
                // when imperial, with three decimals: 5.0 + 0.300 gives "5.300 km". With no full
                // split, s is still 0, so the label is just the remainder.
                double s_total = s + ((preferences.isMetric()) ? (dist_idle / 1000D) : DeviceUtils.kmToMiles((dist_idle / 1000D)));
                labels.add(String.format("%.3f %s", s_total, (preferences.isMetric()) ? getContext().getString(R.string._unit_km) : getContext().getString(R.string._unit_mi)));
                labels_v.add(s_total);
            }
        } else {
            long duration = dayRecord.getDuration();
            // Example: duration 1500 with interval 600 gives labels 10′ and 20′ from the loop,
            // then 25′ for the 300 remainder.
            long dura_count = duration / interval;
            long dura_idle = duration - (dura_count * interval);

            Logger.d(TAG, "Total Time -> " + duration +
                    " Count -> " + dura_count +
                    " remain -> " + dura_idle);
            
            for (int i = 0 ; i < dura_count ; i++) {
                labels.add(String.format("%s", formatDuration(((i + 1) * interval_int*60))));
                labels_v.add((double)((i + 1) * interval_int*60));
            }
            if (dura_idle > 0) {
                // The last label shows the whole session duration rather than the remainder.
                labels.add(String.format("%s", formatDuration((int)duration)));
                labels_v.add((double)duration);
            }
        }
        
        ArrayList<ArrayList<String>> runDetails = new ArrayList<ArrayList<String>>();
        ArrayList<ArrayList<Double>> runDetails_val = new ArrayList<ArrayList<Double>>();
        // One pass per stat row. Each pass fills detailColumn and its parallel value list, which
        // the row assembly later reads by column index.
        for (int j = 1 ; j < rptConfig.values.length ; j++) {
            ArrayList<String> detailColumn = new ArrayList<String>();
            ArrayList<Double> detailColumnVals = new ArrayList<Double>();
            
            int statTypeId = rptConfig.values[j][0];
            int colCode = resolveColumnCode(reportType, statTypeId);
            ArrayList<WorkoutEntry> sampleRecords2 = dataManager.getRecordsByDate(sessionId, colCode);
            // maxx is the spacing of the stored samples, by distance or by time to match the
            // report. It becomes the grid step for the expansion below and is -1 when no record is
            // found.
            ActivityStats diffSample = dataManager.getDayRecord(sessionId);
            long maxx = (diffSample != null) ? ((reportType == 1) ?
                    diffSample.getIntervalDist() : diffSample.getIntervalTime()) : -1;
            
            Logger.d(TAG, "Try Expand Array...");
            // Resamples the series onto a regular grid of newCount slots spaced maxx apart, where
            // newCount is the session total divided by maxx and rounded up. Example: distance 5350
            // with maxx 100 gives 53 full slots plus 1 for the remainder, 54 in all.
            if (sampleRecords2 != null) {
                int newCount = 0;
                if (reportType == 1) {
                    newCount = (int)((long)dayRecord.getDistance() / maxx);
                    if ((dayRecord.getDistance() % (double)maxx) != 0)
                        newCount += 1;
                } else {
                    newCount = (int)(dayRecord.getDuration() / maxx);
                    if ((dayRecord.getDuration() % maxx) != 0)
                        newCount += 1;
                }
                // At least one slot, so a session shorter than one step still has a cell for its
                // last sample.
                if (newCount <= 0)
                    newCount = 1;
                long[] dist_array = new long[newCount];
                // -10000 marks a slot that no sample filled; every accumulation loop below skips Y
                // values equal to it.
                for (int i = 0 ; i < newCount ; i++)
                    dist_array[i] = -10000;

                for (int i = 0 ; i < sampleRecords2.size() ; i++) {
                    WorkoutEntry sample = sampleRecords2.get(i);
                    // The last sample always goes in the last slot. The others land in slot X /
                    // maxx - 1, so X 100 fills slot 0 and X 200 fills slot 1. When two samples
                    // fall in one slot, the later Y remains.
                    if (i == (sampleRecords2.size() - 1)) {
                        dist_array[newCount - 1] = sample.getY();
                    } else {
                        dist_array[(int)(sample.getX() / maxx) - 1] = sample.getY();
                    }
                }
                
                ArrayList<WorkoutEntry> sampleRecords3 = new ArrayList<WorkoutEntry>();
                for (int i = 0 ; i < newCount ; i++) {
                    // The final point keeps the last sample's real X when that sample sits at or
                    // past the start of the last slot, so the closing step ends where the session
                    // did. Example: 54 slots of 100 would put it at 5400, but a last sample at
                    // 5350 is at least 5300, so X stays 5350.
                    if (i == (newCount - 1)) {
                        WorkoutEntry sample = new WorkoutEntry(((i + 1) * maxx), dist_array[i]);
                        if (sampleRecords2.size() > 0) {
                            WorkoutEntry lastSample = sampleRecords2.get(sampleRecords2.size() - 1);
                            if (lastSample.getX() >= (i * maxx))
                                sample = new WorkoutEntry(lastSample.getX(), lastSample.getY());
                        }
                        sampleRecords3.add(sample);
                    } else {
                        sampleRecords3.add(new WorkoutEntry(((i + 1) * maxx), dist_array[i]));
                    }
                }
                // The original list is emptied and replaced by the grid, so everything below sees
                // one point per slot.
                sampleRecords2.clear();
                sampleRecords2 = sampleRecords3;
            }
            
            // Speed, pace and heart rate average the raw Y values of each bucket. Every other
            // stat, in the else branch, sums the changes between successive valid readings.
            if (sampleRecords2 != null && (statTypeId == 3 || statTypeId == 5 || statTypeId == 11)) {
                long acc_value = 0;
                long acc_count = 0;
                long acc_elapsed = 0;
                long dist_idx = 0;
                long bound_work = 0;
                
                for (int i = 0 ; i < sampleRecords2.size() ; i++) {
                    WorkoutEntry item = sampleRecords2.get(i);
                    
                    // acc_elapsed grows by the step since bound_work, the X of the last consumed
                    // point.
                    acc_elapsed += (item.getX() - bound_work);
                    // If the total passes the bucket's end, the bucket is emitted without this
                    // point and the point is retried against the next bucket. Landing exactly on
                    // the end includes the point and then emits; otherwise the point is just
                    // added. Example: with buckets of 1609 on a grid of 100, the point at 1700
                    // overshoots, so bucket 0 closes with the 16 points up to 1600.
                    if (acc_elapsed > (dist_idx + 1) * interval) {
                        FormattedValue fm_result = formatSimple(statTypeId, reportType, acc_value, acc_count);
                        detailColumn.add(fm_result.text);
                        detailColumnVals.add(fm_result.value);
                        // Rolling back the step and decrementing i makes the next pass re-test the
                        // same point, and bound_work is unchanged so the step is identical. If one
                        // step spans several buckets, each pass emits an empty "---" cell.
                        // Example: interval 1000 and a first point at X 3000 give two empty cells
                        // before the point closes the third bucket.
                        --i;
                        acc_elapsed -= (item.getX() - bound_work);
                        acc_value = 0;
                        acc_count = 0;
                        ++dist_idx;
                    } else if (acc_elapsed == (dist_idx + 1) * interval) {
                        if (item.getY() != -10000) {
                            acc_value += item.getY();
                            acc_count += 1;
                        }
                        bound_work = item.getX();
                        FormattedValue fm_result = formatSimple(statTypeId, reportType, acc_value, acc_count);
                        detailColumn.add(fm_result.text);
                        detailColumnVals.add(fm_result.value);
                        acc_value = 0;
                        acc_count = 0;
                        ++dist_idx;
                    } else {
                        if (item.getY() != -10000) {
                            acc_value += item.getY();
                            acc_count += 1;
                        }
                        bound_work = item.getX();
                    }
                }
                
                long fmt_sampleidx = acc_elapsed - ((dist_idx) * interval);   // remainder beyond the last full bucket
                
                // Handles a trailing partial bucket that has samples. When no full bucket was
                // emitted and the leftover is shorter than interval, the whole session fits in one
                // split. Speed and pace then show the session averages from the summary instead of
                // the few grid samples, and getAvgSpeed of -1 means none and shows "---".
                if (acc_count >= 1) {
                    FormattedValue fm_result = new FormattedValue();
                    if ((interval > fmt_sampleidx) && dist_idx == 0) {
                        if (statTypeId == 3) {
                            if (dayRecord.getAvgSpeed() != -1) {
                                if (this.useMetric) {
                                    fm_result.text = String.format("%.1f", (dayRecord.getAvgSpeed() / 1000F));
                                    fm_result.value = (dayRecord.getAvgSpeed() / 1000F);
                                } else {
                                    fm_result.text = String.format("%.1f", DeviceUtils.kmToMilesFloat((dayRecord.getAvgSpeed() / 1000F)));
                                    fm_result.value = (DeviceUtils.kmToMilesFloat((dayRecord.getAvgSpeed() / 1000F)));
                                }
                            } else {
                                fm_result.text = "---";
                                fm_result.value = -1;
                            }
                        } else if (statTypeId == 5) {
                            fm_result.text = this.preferences.formatPace(dayRecord.getAvgPace());
                            fm_result.value = dayRecord.getAvgPace();
                        } else {
                            fm_result = formatSimple(statTypeId, reportType, acc_value, acc_count);
                        }
                    } else {
                        fm_result = formatSimple(statTypeId, reportType, acc_value, acc_count);
                    }
                    detailColumn.add(fm_result.text);
                    detailColumnVals.add(fm_result.value);
                } else if (fmt_sampleidx > 0) {
                    FormattedValue fm_result = new FormattedValue();
                    detailColumn.add(fm_result.text);
                    detailColumnVals.add(fm_result.value);
                }
            } else {
                // Find the first valid value (if existed)...
                long lastVal = 0;
                // lastVal starts at the first valid reading, so that reading adds 0 and each
                // bucket sums only the change within it. Example: readings 100, 104, 101 add 0, +4
                // and -3, a net 1 for that bucket, which formatSimple shows as is for elevation.
                for (int i = 0 ; i < sampleRecords2.size() ; i++) {
                    WorkoutEntry item = sampleRecords2.get(i);
                    if (item.getY() != -10000) {
                        lastVal = item.getY();
                        break;
                    }
                }
                
                long acc_value = 0;
                long acc_count = 0;
                long acc_elapsed = 0;
                long dist_idx = 0;
                long bound_work = 0;
                
                for (int i = 0 ; i < sampleRecords2.size() ; i++) {
                    WorkoutEntry item = sampleRecords2.get(i);
                    
                    acc_elapsed += (item.getX() - bound_work);
                    if (acc_elapsed > (dist_idx + 1) * interval) {
                        FormattedValue fm_result = formatSimple(statTypeId, reportType, acc_value, acc_count);
                        detailColumn.add(fm_result.text);
                        detailColumnVals.add(fm_result.value);
                        --i;
                        acc_elapsed -= (item.getX() - bound_work);
                        acc_value = 0;
                        acc_count = 0;
                        ++dist_idx;
                    } else if (acc_elapsed == (dist_idx + 1) * interval) {
                        if (item.getY() != -10000) {
                            acc_value += (item.getY() - lastVal);
                            lastVal = item.getY();
                            acc_count += 1;
                        }
                        bound_work = item.getX();
                        FormattedValue fm_result = formatSimple(statTypeId, reportType, acc_value, acc_count);
                        detailColumn.add(fm_result.text);
                        detailColumnVals.add(fm_result.value);
                        acc_value = 0;
                        acc_count = 0;
                        ++dist_idx;
                    } else {
                        if (item.getY() != -10000) {
                            acc_value += (item.getY() - lastVal);
                            lastVal = item.getY();
                            acc_count += 1;
                        }
                        bound_work = item.getX();
                    }
                }
                
                long fmt_sampleidx = acc_elapsed - ((dist_idx) * interval);   // remainder beyond the last full bucket
                
                if (acc_count >= 1) {
                    FormattedValue fm_result = new FormattedValue();
                    if ((interval > fmt_sampleidx) && dist_idx == 0) {
                        // When the session fits in one split, this branch shows rise minus drop
                        // height from the summary whatever the stat type: rise 120 and drop 45
                        // give 75 m, or metersToFeet(75) when imperial.
                        long elevGain = dayRecord.getRiseHeight() - dayRecord.getDropHeight();
                        fm_result.text = String.format("%d %s", (this.useMetric) ? elevGain : DeviceUtils.metersToFeet(elevGain),
                                (this.useMetric) ? getContext().getString(R.string._unit_m) : getContext().getString(R.string._unit_ft));
                        fm_result.value = (this.useMetric) ? elevGain : DeviceUtils.metersToFeet(elevGain);
                    } else {
                        fm_result = formatSimple(statTypeId, reportType, acc_value, acc_count);
                    }
                    detailColumn.add(fm_result.text);
                    detailColumnVals.add(fm_result.value);
                } else if (fmt_sampleidx > 0) {
                    FormattedValue fm_result = new FormattedValue();
                    detailColumn.add(fm_result.text);
                    detailColumnVals.add(fm_result.value);
                }
            }
            runDetails.add(detailColumn);
            runDetails_val.add(detailColumnVals);
        }
        
        // One row per label. The label comes first, then the cell at the same index from each of
        // the first three columns, padded with "---" / -1 when a column is shorter. Cells past the
        // last label are dropped, and the value list stays parallel to the text list.
        for (int i = 0 ; i < labels.size() - 0 ; i++) {
            ArrayList<String> rowDataItem = new ArrayList<String>();
            ArrayList<Double> rowDataItem_vals = new ArrayList<Double>();
            
            rowDataItem.add(labels.get(i));
            rowDataItem_vals.add(labels_v.get(i));
            
            if (i < runDetails.get(0).size()) {
                rowDataItem.add(runDetails.get(0).get(i));
                rowDataItem_vals.add(runDetails_val.get(0).get(i));
            } else {
                rowDataItem.add("---");
                rowDataItem_vals.add((double)-1);
            }
            if (i < runDetails.get(1).size()) {
                rowDataItem.add(runDetails.get(1).get(i));
                rowDataItem_vals.add(runDetails_val.get(1).get(i));
            } else {
                rowDataItem.add("---");
                rowDataItem_vals.add((double)-1);
            }
            if (i < runDetails.get(2).size()) {
                rowDataItem.add(runDetails.get(2).get(i));
                rowDataItem_vals.add(runDetails_val.get(2).get(i));
            } else {
                rowDataItem.add("---");
                rowDataItem_vals.add((double)-1);
            }

            rowData.add(new RowData(rowDataItem, rowDataItem_vals));
        }
        
        // Each row is wrapped in a HistoryItem that also receives this loader.
        dataList = new ArrayList<HistoryItem>(rowData.size());
        for(int i = 0; i < rowData.size(); i++) {
            final RowData row = rowData.get(i);
            dataList.add(new HistoryItem(this, row));
        }
        
        return dataList;
    }

    /**
     * Same flow as buildRowsDefault, but cells come from formatWithInterval with the grid step
     * maxx, and the sample spacing is fetched before the series.
     */
    public List<HistoryItem> buildRowsSimple() {
        List<HistoryItem> dataList = null;
        
        Context context = this.getContext();
        WorkoutFormatter preferences = new WorkoutFormatter(getContext());
        DataManager dataManager = new DataManager(context);
        
        ExerciseSummary dayRecord = dataManager.queryKeyRecord(sessionId);
        
        ReportConfig rptConfig = ReportConfig.load(context);

        int reportType = rptConfig.values[0][0];                           //1: Distance, otherwise Time
        long interval = rptConfig.values[0][1];
        int interval_int = rptConfig.values[0][1];
        
        if (reportType == 1) {
            if (preferences.isMetric() == false) {
                interval = (long)(DeviceUtils.milesToKm((interval / 1000F)) * 1000D);
            }
        } else {
            interval *= 60;
        }

        List<RowData> rowData = new ArrayList<RowData>();

        ArrayList<String> labels = new ArrayList<String>();
        ArrayList<Double> labels_v = new ArrayList<Double>();
        
        // Calculate the data bucket first...
        // Distance-based
        if (reportType == 1) {
            long distance = (long)dayRecord.getDistance();
            long dist_count = distance / interval;
            long dist_idle = distance - (dist_count * interval);

            float s = 0.0f;
            for (int i = 0 ; i < dist_count ; i++) {
                s = (preferences.isMetric()) ? (((i + 1) * interval) / 1000F) : (((i + 1) * interval_int) / 1000F);
                labels.add(String.format("%.1f %s", s, (preferences.isMetric()) ? getContext().getString(R.string._unit_km) : getContext().getString(R.string._unit_mi)));
                labels_v.add((double)s);
            }
            if (dist_idle > 0) {
                double s_total = s + ((preferences.isMetric()) ? (dist_idle / 1000D) : DeviceUtils.kmToMiles((dist_idle / 1000D)));
                labels.add(String.format("%.3f %s", s_total, (preferences.isMetric()) ? getContext().getString(R.string._unit_km) : getContext().getString(R.string._unit_mi)));
                labels_v.add(s_total);
            }
        } else {
            long duration = dayRecord.getDuration();
            long dura_count = duration / interval;
            long dura_idle = duration - (dura_count * interval);

            Logger.d(TAG, "Total Time -> " + duration +
                    " Count -> " + dura_count +
                    " remain -> " + dura_idle);
            
            for (int i = 0 ; i < dura_count ; i++) {
                labels.add(String.format("%s", formatDuration(((i + 1) * interval_int*60))));
                labels_v.add((double)((i + 1) * interval_int*60));
            }
            if (dura_idle > 0) {
                labels.add(String.format("%s", formatDuration((int)duration)));
                labels_v.add((double)duration);
            }
        }
        
        ArrayList<ArrayList<String>> runDetails = new ArrayList<ArrayList<String>>();
        ArrayList<ArrayList<Double>> runDetails_val = new ArrayList<ArrayList<Double>>();
        for (int j = 1 ; j < rptConfig.values.length ; j++) {
            ArrayList<String> detailColumn = new ArrayList<String>();
            ArrayList<Double> detailColumnVals = new ArrayList<Double>();
            
            int statTypeId = rptConfig.values[j][0];
            int colCode = resolveColumnCode(reportType, statTypeId);
            ActivityStats diffSample = dataManager.getDayRecord(sessionId);
            long maxx = (diffSample != null) ? ((reportType == 1) ?
                    diffSample.getIntervalDist() : diffSample.getIntervalTime()) : -1;

            ArrayList<WorkoutEntry> sampleRecords2 = dataManager.getRecordsByDate(sessionId, colCode);
            
            Logger.d(TAG, "Try Expand Array...");
            if (sampleRecords2 != null) {
                int newCount = 0;
                if (reportType == 1) {
                    newCount = (int)((long)dayRecord.getDistance() / maxx);
                    if ((dayRecord.getDistance() % (double)maxx) != 0)
                        newCount += 1;
                } else {
                    newCount = (int)(dayRecord.getDuration() / maxx);
                    if ((dayRecord.getDuration() % maxx) != 0)
                        newCount += 1;
                }
                if (newCount <= 0)
                    newCount = 1;
                long[] dist_array = new long[newCount];
                for (int i = 0 ; i < newCount ; i++)
                    dist_array[i] = -10000;

                for (int i = 0 ; i < sampleRecords2.size() ; i++) {
                    WorkoutEntry sample = sampleRecords2.get(i);
                    if (i == (sampleRecords2.size() - 1)) {
                        dist_array[newCount - 1] = sample.getY();
                    } else {
                        dist_array[(int)(sample.getX() / maxx) - 1] = sample.getY();
                    }
                }
                
                ArrayList<WorkoutEntry> sampleRecords3 = new ArrayList<WorkoutEntry>();
                for (int i = 0 ; i < newCount ; i++) {
                    if (i == (newCount - 1)) {
                        WorkoutEntry sample = new WorkoutEntry(((i + 1) * maxx), dist_array[i]);
                        if (sampleRecords2.size() > 0) {
                            WorkoutEntry lastSample = sampleRecords2.get(sampleRecords2.size() - 1);
                            if (lastSample.getX() >= (i * maxx))
                                sample = new WorkoutEntry(lastSample.getX(), lastSample.getY());
                        }
                        sampleRecords3.add(sample);
                    } else {
                        sampleRecords3.add(new WorkoutEntry(((i + 1) * maxx), dist_array[i]));
                    }
                }
                sampleRecords2.clear();
                sampleRecords2 = sampleRecords3;
            }
            
            if (sampleRecords2 != null && (statTypeId == 3 || statTypeId == 5 || statTypeId == 11)) {
                long acc_value = 0;
                long acc_count = 0;
                long acc_elapsed = 0;
                long dist_idx = 0;
                long bound_work = 0;
                
                for (int i = 0 ; i < sampleRecords2.size() ; i++) {
                    WorkoutEntry item = sampleRecords2.get(i);
                    
                    acc_elapsed += (item.getX() - bound_work);
                    if (acc_elapsed > (dist_idx + 1) * interval) {
                        // Speed and pace here are built from pointCount × maxx, the grid span the
                        // counted points cover, rather than from an average of readings. Example:
                        // 10 points on a 100 grid give a span of 1000.
                        FormattedValue fm_result = formatWithInterval(statTypeId, reportType, acc_value, acc_count, maxx);
                        detailColumn.add(fm_result.text);
                        detailColumnVals.add(fm_result.value);
                        --i;
                        acc_elapsed -= (item.getX() - bound_work);
                        acc_value = 0;
                        acc_count = 0;
                        ++dist_idx;
                    } else if (acc_elapsed == (dist_idx + 1) * interval) {
                        if (item.getY() != -10000) {
                            acc_value += item.getY();
                            acc_count += 1;
                        }
                        bound_work = item.getX();
                        FormattedValue fm_result = formatWithInterval(statTypeId, reportType, acc_value, acc_count, maxx);
                        detailColumn.add(fm_result.text);
                        detailColumnVals.add(fm_result.value);
                        acc_value = 0;
                        acc_count = 0;
                        ++dist_idx;
                    } else {
                        if (item.getY() != -10000) {
                            acc_value += item.getY();
                            acc_count += 1;
                        } else if (statTypeId == 3 || statTypeId == 5) {
                            // Missing speed/pace samples still count towards the span
                            acc_count += 1;
                        }
                        bound_work = item.getX();
                    }
                }
                
                long fmt_sampleidx = acc_elapsed - ((dist_idx) * interval);   // remainder beyond the last full bucket
                
                if (acc_count >= 1) {
                    FormattedValue fm_result = new FormattedValue();
                    if ((interval > fmt_sampleidx) && dist_idx == 0) {
                        if (statTypeId == 3) {
                            if (dayRecord.getAvgSpeed() != -1) {
                                if (this.useMetric) {
                                    fm_result.text = String.format("%.1f", (dayRecord.getAvgSpeed() / 1000F));
                                    fm_result.value = (dayRecord.getAvgSpeed() / 1000F);
                                } else {
                                    fm_result.text = String.format("%.1f", DeviceUtils.kmToMilesFloat((dayRecord.getAvgSpeed() / 1000F)));
                                    fm_result.value = (DeviceUtils.kmToMilesFloat((dayRecord.getAvgSpeed() / 1000F)));
                                }
                            } else {
                                fm_result.text = "---";
                                fm_result.value = -1;
                            }
                        } else if (statTypeId == 5) {
                            // In the one-split case, pace shows the summary's average pace
                            // directly.
                            fm_result.text = this.preferences.formatPace(dayRecord.getAvgPace());
                            fm_result.value = dayRecord.getAvgPace();
                        } else {
                            fm_result = formatWithInterval(statTypeId, reportType, acc_value, acc_count, maxx);
                        }
                    } else {
                        fm_result = formatWithInterval(statTypeId, reportType, acc_value, acc_count, maxx);
                    }
                    detailColumn.add(fm_result.text);
                    detailColumnVals.add(fm_result.value);
                } else if (fmt_sampleidx > 0) {
                    FormattedValue fm_result = new FormattedValue();
                    detailColumn.add(fm_result.text);
                    detailColumnVals.add(fm_result.value);
                }
            } else {
                // Find the first valid value (if existed)...
                long lastVal = 0;
                for (int i = 0 ; i < sampleRecords2.size() ; i++) {
                    WorkoutEntry item = sampleRecords2.get(i);
                    if (item.getY() != -10000) {
                        lastVal = item.getY();
                        break;
                    }
                }
                
                long acc_value = 0;
                long acc_count = 0;
                long acc_elapsed = 0;
                long dist_idx = 0;
                long bound_work = 0;
                
                for (int i = 0 ; i < sampleRecords2.size() ; i++) {
                    WorkoutEntry item = sampleRecords2.get(i);
                    
                    acc_elapsed += (item.getX() - bound_work);
                    if (acc_elapsed > (dist_idx + 1) * interval) {
                        FormattedValue fm_result = formatWithInterval(statTypeId, reportType, acc_value, acc_count, maxx);
                        detailColumn.add(fm_result.text);
                        detailColumnVals.add(fm_result.value);
                        --i;
                        acc_elapsed -= (item.getX() - bound_work);
                        acc_value = 0;
                        acc_count = 0;
                        ++dist_idx;
                    } else if (acc_elapsed == (dist_idx + 1) * interval) {
                        if (item.getY() != -10000) {
                            acc_value += (item.getY() - lastVal);
                            lastVal = item.getY();
                            acc_count += 1;
                        }
                        bound_work = item.getX();
                        FormattedValue fm_result = formatWithInterval(statTypeId, reportType, acc_value, acc_count, maxx);
                        detailColumn.add(fm_result.text);
                        detailColumnVals.add(fm_result.value);
                        acc_value = 0;
                        acc_count = 0;
                        ++dist_idx;
                    } else {
                        if (item.getY() != -10000) {
                            acc_value += (item.getY() - lastVal);
                            lastVal = item.getY();
                            acc_count += 1;
                        }
                        bound_work = item.getX();
                    }
                }
                
                long fmt_sampleidx = acc_elapsed - ((dist_idx) * interval);   // remainder beyond the last full bucket
                
                if (acc_count >= 1) {
                    FormattedValue fm_result = new FormattedValue();
                    if ((interval > fmt_sampleidx) && dist_idx == 0) {
                        long elevGain = dayRecord.getRiseHeight() - dayRecord.getDropHeight();
                        fm_result.text = String.format("%d %s", (this.useMetric) ? elevGain : DeviceUtils.metersToFeet(elevGain),
                                (this.useMetric) ? getContext().getString(R.string._unit_m) : getContext().getString(R.string._unit_ft));
                        fm_result.value = (this.useMetric) ? elevGain : DeviceUtils.metersToFeet(elevGain);
                    } else {
                        // Elevation and the other stats pass through formatWithInterval, whose
                        // elevation and heart-rate branches ignore the span.
                        fm_result = formatWithInterval(statTypeId, reportType, acc_value, acc_count, maxx);
                    }
                    detailColumn.add(fm_result.text);
                    detailColumnVals.add(fm_result.value);
                } else if (fmt_sampleidx > 0) {
                    FormattedValue fm_result = new FormattedValue();
                    detailColumn.add(fm_result.text);
                    detailColumnVals.add(fm_result.value);
                }
            }
            runDetails.add(detailColumn);
            runDetails_val.add(detailColumnVals);
        }
        
        for (int i = 0 ; i < labels.size() - 0 ; i++) {
            ArrayList<String> rowDataItem = new ArrayList<String>();
            ArrayList<Double> rowDataItem_vals = new ArrayList<Double>();
            
            rowDataItem.add(labels.get(i));
            rowDataItem_vals.add(labels_v.get(i));
            
            if (i < runDetails.get(0).size()) {
                rowDataItem.add(runDetails.get(0).get(i));
                rowDataItem_vals.add(runDetails_val.get(0).get(i));
            } else {
                rowDataItem.add("---");
                rowDataItem_vals.add((double)-1);
            }
            if (i < runDetails.get(1).size()) {
                rowDataItem.add(runDetails.get(1).get(i));
                rowDataItem_vals.add(runDetails_val.get(1).get(i));
            } else {
                rowDataItem.add("---");
                rowDataItem_vals.add((double)-1);
            }
            if (i < runDetails.get(2).size()) {
                rowDataItem.add(runDetails.get(2).get(i));
                rowDataItem_vals.add(runDetails_val.get(2).get(i));
            } else {
                rowDataItem.add("---");
                rowDataItem_vals.add((double)-1);
            }

            rowData.add(new RowData(rowDataItem, rowDataItem_vals));
        }
        
        dataList = new ArrayList<HistoryItem>(rowData.size());
        for(int i = 0; i < rowData.size(); i++) {
            final RowData row = rowData.get(i);
            dataList.add(new HistoryItem(this, row));
        }
        
        return dataList;
    }

    /**
     * Same flow as buildRowsDefault, with three differences. Grid placement skips out-of-range
     * slots, speed and pace come from distance and time totals per bucket, and cells carry unit
     * labels through formatWithTotals. Heart rate and the remaining stats each get their own
     * branch.
     */
    public List<HistoryItem> buildRowsDetailed() {
        List<HistoryItem> dataList = null;
        
        Context context = this.getContext();
        WorkoutFormatter preferences = new WorkoutFormatter(getContext());
        DataManager dataManager = new DataManager(context);
        
        ExerciseSummary dayRecord = dataManager.queryKeyRecord(sessionId);
        
        ReportConfig rptConfig = ReportConfig.load(context);

        int reportType = rptConfig.values[0][0];                           //1: Distance, otherwise Time
        long interval = rptConfig.values[0][1];
        int interval_int = rptConfig.values[0][1];
        
        if (reportType == 1) {
            if (preferences.isMetric() == false) {
                interval = (long)(DeviceUtils.milesToKm((interval / 1000F)) * 1000D);
            }
        } else {
            interval *= 60;
        }

        List<RowData> rowData = new ArrayList<RowData>();

        ArrayList<String> labels = new ArrayList<String>();
        ArrayList<Double> labels_v = new ArrayList<Double>();
        
        // Calculate the data bucket first...
        // Distance-based
        if (reportType == 1) {
            long distance = (long)dayRecord.getDistance();
            long dist_count = distance / interval;
            long dist_idle = distance - (dist_count * interval);

            float s = 0.0f;
            for (int i = 0 ; i < dist_count ; i++) {
                s = (preferences.isMetric()) ? (((i + 1) * interval) / 1000F) : (((i + 1) * interval_int) / 1000F);
                labels.add(String.format("%.1f %s", s, (preferences.isMetric()) ? getContext().getString(R.string._unit_km) : getContext().getString(R.string._unit_mi)));
                labels_v.add((double)s);
            }
            if (dist_idle > 0) {
                double s_total = s + ((preferences.isMetric()) ? (dist_idle / 1000D) : DeviceUtils.kmToMiles((dist_idle / 1000D)));
                labels.add(String.format("%.3f %s", s_total, (preferences.isMetric()) ? getContext().getString(R.string._unit_km) : getContext().getString(R.string._unit_mi)));
                labels_v.add(s_total);
            }
        } else {
            long duration = dayRecord.getDuration();
            long dura_count = duration / interval;
            long dura_idle = duration - (dura_count * interval);

            Logger.d(TAG, "Total Time -> " + duration +
                    " Count -> " + dura_count +
                    " remain -> " + dura_idle);
            
            for (int i = 0 ; i < dura_count ; i++) {
                labels.add(String.format("%s", formatDuration(((i + 1) * interval_int*60))));
                labels_v.add((double)((i + 1) * interval_int*60));
            }
            if (dura_idle > 0) {
                labels.add(String.format("%s", formatDuration((int)duration)));
                labels_v.add((double)duration);
            }
        }
        
        ArrayList<ArrayList<String>> runDetails = new ArrayList<ArrayList<String>>();
        ArrayList<ArrayList<Double>> runDetails_val = new ArrayList<ArrayList<Double>>();
        for (int j = 1 ; j < rptConfig.values.length ; j++) {
            ArrayList<String> detailColumn = new ArrayList<String>();
            ArrayList<Double> detailColumnVals = new ArrayList<Double>();
            
            int statTypeId = rptConfig.values[j][0];
            int colCode = resolveColumnCode(reportType, statTypeId);
            ActivityStats diffSample = dataManager.getDayRecord(sessionId);
            long maxx = (diffSample != null) ? ((reportType == 1) ?
                    diffSample.getIntervalDist() : diffSample.getIntervalTime()) : -1;
                    
            ArrayList<WorkoutEntry> sampleRecords2 = dataManager.getRecordsByDate(sessionId, colCode);
            
            Logger.d(TAG, "Try Expand Array...");
            if (sampleRecords2 != null) {
                int newCount = 0;
                if (reportType == 1) {
                    newCount = (int)((long)dayRecord.getDistance() / maxx);
                    if ((dayRecord.getDistance() % (double)maxx) != 0)
                        newCount += 1;
                } else {
                    newCount = (int)(dayRecord.getDuration() / maxx);
                    if ((dayRecord.getDuration() % maxx) != 0)
                        newCount += 1;
                }
                if (newCount <= 0)
                    newCount = 1;
                long[] dist_array = new long[newCount];
                for (int i = 0 ; i < newCount ; i++)
                    dist_array[i] = -10000;

                for (int i = 0 ; i < sampleRecords2.size() ; i++) {
                    WorkoutEntry sample = sampleRecords2.get(i);
                    if (i == (sampleRecords2.size() - 1)) {
                        dist_array[newCount - 1] = sample.getY();
                    } else {
                        // A sample before the first grid point (X below maxx) is skipped. One past
                        // the grid ends the placement loop, so no later sample, the last one
                        // included, is placed.
                        int indexPreFlight = (int)(sample.getX() / maxx) - 1;
                        if (indexPreFlight < 0) {
                            continue;
                        }
                        if (indexPreFlight >= newCount) {
                            break;
                        }
                        dist_array[indexPreFlight] = sample.getY();
                    }
                }
                
                ArrayList<WorkoutEntry> sampleRecords3 = new ArrayList<WorkoutEntry>();
                for (int i = 0 ; i < newCount ; i++) {
                    if (i == (newCount - 1)) {
                        WorkoutEntry sample = new WorkoutEntry(((i + 1) * maxx), dist_array[i]);
                        if (sampleRecords2.size() > 0) {
                            WorkoutEntry lastSample = sampleRecords2.get(sampleRecords2.size() - 1);
                            // Strictly greater here: a last sample exactly at the start of the
                            // last slot keeps the grid X of (i + 1) × maxx.
                            if (lastSample.getX() > (i * maxx))
                                sample = new WorkoutEntry(lastSample.getX(), lastSample.getY());
                        }
                        sampleRecords3.add(sample);
                    } else {
                        sampleRecords3.add(new WorkoutEntry(((i + 1) * maxx), dist_array[i]));
                    }
                }
                sampleRecords2.clear();
                sampleRecords2 = sampleRecords3;
            }
            
            // Speed and pace go through distance and time totals. Heart rate and the remaining types
            // have their own branches below.
            if (sampleRecords2 != null && (statTypeId == 3 || statTypeId == 5)) {
                // Distance (speed1) and time (speed2) covered within the current bucket
                double acc_value_speed1 = 0;
                double acc_value_speed2 = 0;
                
                long acc_value = 0;
                long acc_count = 0;
                long acc_elapsed = 0;
                long dist_idx = 0;
                long bound_work = 0;
                
                for (int i = 0 ; i < sampleRecords2.size() ; i++) {
                    WorkoutEntry item = sampleRecords2.get(i);
                    // The step is kept so an overshoot can be rolled back by exactly the amount
                    // added.
                    long step = item.getX() - bound_work;
                    
                    acc_elapsed += step;
                    // Totals are added only while the point stays inside the bucket, so an
                    // overshooting point adds nothing and the retry starts clean. Distance reports
                    // add the step as distance and step / (Y / 3600) as time, skipping Y of 0 so
                    // it is never a divisor. Time reports add the step as time and Y / 3600 × step
                    // as distance. Example: step 100 with Y 36000 adds 100 and 10, giving 100 / 10
                    // / 1000 × 3600 = 36.0.
                    if (acc_elapsed <= ((dist_idx + 1) * interval)) {
                        if (reportType == 1) {
                            if (item.getY() != 0 && item.getY() != -10000) {
                                acc_value_speed1 += step;
                                acc_value_speed2 += (step / ((double)item.getY() / 3600D));
                            }
                        } else if (item.getY() != -10000) {
                            acc_value_speed2 += step;
                            acc_value_speed1 += (((double)item.getY() / 3600D) * step);
                        }
                    }
                    
                    // On overshoot the bucket is emitted with the totals so far, and all
                    // accumulators are reset before the same point is retried.
                    if (acc_elapsed > (dist_idx + 1) * interval) {
                        FormattedValue fm_result = formatWithTotals(statTypeId, reportType, acc_value_speed1, acc_value_speed2, acc_value, acc_count, maxx);
                        detailColumn.add(fm_result.text);
                        detailColumnVals.add(fm_result.value);
                        acc_value = 0;
                        acc_count = 0;
                        acc_value_speed1 = 0;
                        acc_value_speed2 = 0;
                        ++dist_idx;
                        --i;
                        acc_elapsed -= step;
                    } else if (acc_elapsed == (dist_idx + 1) * interval) {
                        // On the boundary the totals already include this point from the check
                        // above. acc_value and acc_count still gather readings because
                        // formatWithTotals needs a positive count before it looks at the totals.
                        if (item.getY() != -10000) {
                            acc_value += item.getY();
                            acc_count += 1;
                        }
                        bound_work = item.getX();
                        FormattedValue fm_result = formatWithTotals(statTypeId, reportType, acc_value_speed1, acc_value_speed2, acc_value, acc_count, maxx);
                        detailColumn.add(fm_result.text);
                        detailColumnVals.add(fm_result.value);
                        acc_value = 0;
                        acc_count = 0;
                        acc_value_speed1 = 0;
                        acc_value_speed2 = 0;
                        ++dist_idx;
                    } else {
                        if (item.getY() != -10000) {
                            acc_value += item.getY();
                            acc_count += 1;
                        }
                        bound_work = item.getX();
                    }
                }
                
                long fmt_sampleidx = acc_elapsed - ((dist_idx) * interval);   // remainder beyond the last full bucket
                
                // Same one-split rule as in the other builders, but the speed fallback carries a
                // unit label.
                if (acc_count >= 1) {
                    FormattedValue fm_result = new FormattedValue();
                    if ((interval > fmt_sampleidx) && dist_idx == 0) {
                        if (statTypeId == 3) {
                            if (dayRecord.getAvgSpeed() != -1) {
                                if (this.useMetric) {
                                    fm_result.text = String.format("%.1f %s", (dayRecord.getAvgSpeed() / 1000F), this.preferences.getUnit(WorkoutFormatter.TYPE_AVG_SPEED));
                                    fm_result.value = (dayRecord.getAvgSpeed() / 1000F);
                                } else {
                                    fm_result.text = String.format("%.1f %s", DeviceUtils.kmToMilesFloat((dayRecord.getAvgSpeed() / 1000F)), this.preferences.getUnit(WorkoutFormatter.TYPE_AVG_SPEED));
                                    fm_result.value = (DeviceUtils.kmToMilesFloat((dayRecord.getAvgSpeed() / 1000F)));
                                }
                            } else {
                                fm_result.text = "---";
                                fm_result.value = -1;
                            }
                        } else if (statTypeId == 5) {
                            // Pace derived from the session's average speed
                            if (dayRecord.getAvgSpeed() != -1) {
                                // Pace from average speed reduces to 3600 / speed: getAvgSpeed
                                // 12000 gives 12.0 and a pace of 300. Speeds of 1.0 or less give
                                // 3600 or more and show "---".
                                double avgSpeed = dayRecord.getAvgSpeed() / 1000F;
                                double pace = 1000D / (avgSpeed * 1000D / 3600D);
                                if (pace >= 3600) {
                                    fm_result.text = "---";
                                    fm_result.value = -1;
                                } else {
                                    fm_result.text = this.preferences.formatPaceLabel((long)pace);
                                    fm_result.value = pace;
                                }
                            } else {
                                fm_result.text = "---";
                                fm_result.value = -1;
                            }
                        } else {
                            fm_result = formatWithTotals(statTypeId, reportType, acc_value_speed1, acc_value_speed2, acc_value, acc_count, maxx);
                        }
                    } else {
                        fm_result = formatWithTotals(statTypeId, reportType, acc_value_speed1, acc_value_speed2, acc_value, acc_count, maxx);
                    }
                    detailColumn.add(fm_result.text);
                    detailColumnVals.add(fm_result.value);
                } else if (fmt_sampleidx > 0) {
                    FormattedValue fm_result = new FormattedValue();
                    detailColumn.add(fm_result.text);
                    detailColumnVals.add(fm_result.value);
                }
            } else if (sampleRecords2 != null && statTypeId == 11) {
                // Heart rate is averaged from raw readings per bucket, as in the other builders,
                // and formatWithTotals formats it with its unit.
                long acc_value = 0;
                long acc_count = 0;
                long acc_elapsed = 0;
                long dist_idx = 0;
                long bound_work = 0;
                
                for (int i = 0 ; i < sampleRecords2.size() ; i++) {
                    WorkoutEntry item = sampleRecords2.get(i);
                    
                    acc_elapsed += (item.getX() - bound_work);
                    if (acc_elapsed > (dist_idx + 1) * interval) {
                        // Heart rate does not use the distance and time totals, so zeros are passed
                        // for them.
                        FormattedValue fm_result = formatWithTotals(statTypeId, reportType, 0, 0, acc_value, acc_count, maxx);
                        detailColumn.add(fm_result.text);
                        detailColumnVals.add(fm_result.value);
                        --i;
                        acc_elapsed -= (item.getX() - bound_work);
                        acc_value = 0;
                        acc_count = 0;
                        ++dist_idx;
                    } else if (acc_elapsed == (dist_idx + 1) * interval) {
                        if (item.getY() != -10000) {
                            acc_value += item.getY();
                            acc_count += 1;
                        }
                        bound_work = item.getX();
                        FormattedValue fm_result = formatWithTotals(statTypeId, reportType, 0, 0, acc_value, acc_count, maxx);
                        detailColumn.add(fm_result.text);
                        detailColumnVals.add(fm_result.value);
                        acc_value = 0;
                        acc_count = 0;
                        ++dist_idx;
                    } else {
                        if (item.getY() != -10000) {
                            acc_value += item.getY();
                            acc_count += 1;
                        }
                        bound_work = item.getX();
                    }
                }
                
                long fmt_sampleidx = acc_elapsed - ((dist_idx) * interval);   // remainder beyond the last full bucket
                
                if (acc_count >= 1) {
                    FormattedValue fm_result = new FormattedValue();
                    if ((interval > fmt_sampleidx) && dist_idx == 0) {
                        if (statTypeId == 3) {
                            if (dayRecord.getAvgSpeed() != -1) {
                                if (this.useMetric) {
                                    fm_result.text = String.format("%.1f", (dayRecord.getAvgSpeed() / 1000F));
                                    fm_result.value = (dayRecord.getAvgSpeed() / 1000F);
                                } else {
                                    fm_result.text = String.format("%.1f", DeviceUtils.kmToMilesFloat((dayRecord.getAvgSpeed() / 1000F)));
                                    fm_result.value = (DeviceUtils.kmToMilesFloat((dayRecord.getAvgSpeed() / 1000F)));
                                }
                            } else {
                                fm_result.text = "---";
                                fm_result.value = -1;
                            }
                        } else if (statTypeId == 5) {
                            fm_result.text = this.preferences.formatPace(dayRecord.getAvgPace());
                            fm_result.value = dayRecord.getAvgPace();
                        } else if (dayRecord.getAvgHeartRate() != -1) {
                            fm_result.text = String.format("%d %s", dayRecord.getAvgHeartRate(), this.preferences.getUnit(WorkoutFormatter.TYPE_AVG_HR));
                            fm_result.value = dayRecord.getAvgHeartRate();
                        } else {
                            fm_result.text = "---";
                            fm_result.value = -1;
                        }
                    } else {
                        fm_result = formatWithTotals(statTypeId, reportType, 0, 0, acc_value, acc_count, maxx);
                    }
                    detailColumn.add(fm_result.text);
                    detailColumnVals.add(fm_result.value);
                } else if (fmt_sampleidx > 0) {
                    FormattedValue fm_result = new FormattedValue();
                    detailColumn.add(fm_result.text);
                    detailColumnVals.add(fm_result.value);
                }
            } else if (sampleRecords2 != null) {
                // Find the first valid value (if existed)...
                long lastVal = 0;
                // Elevation and any other stat sum the changes between valid readings, as in
                // buildRowsDefault; formatWithTotals then shows an elevation sum in metres or
                // feet.
                for (int i = 0 ; i < sampleRecords2.size() ; i++) {
                    WorkoutEntry item = sampleRecords2.get(i);
                    if (item.getY() != -10000) {
                        lastVal = item.getY();
                        break;
                    }
                }
                
                long acc_value = 0;
                long acc_count = 0;
                long acc_elapsed = 0;
                long dist_idx = 0;
                long bound_work = 0;
            
            
                for (int i = 0 ; i < sampleRecords2.size() ; i++) {
                    WorkoutEntry item = sampleRecords2.get(i);
                
                    acc_elapsed += (item.getX() - bound_work);
                    if (acc_elapsed > (dist_idx + 1) * interval) {
                        FormattedValue fm_result = formatWithTotals(statTypeId, reportType, 0, 0, acc_value, acc_count, maxx);
                        detailColumn.add(fm_result.text);
                        detailColumnVals.add(fm_result.value);
                        --i;
                        acc_elapsed -= (item.getX() - bound_work);
                        acc_value = 0;
                        acc_count = 0;
                        ++dist_idx;
                    } else if (acc_elapsed == (dist_idx + 1) * interval) {
                        if (item.getY() != -10000) {
                            acc_value += (item.getY() - lastVal);
                            lastVal = item.getY();
                            acc_count += 1;
                        }
                        bound_work = item.getX();
                        FormattedValue fm_result = formatWithTotals(statTypeId, reportType, 0, 0, acc_value, acc_count, maxx);
                        detailColumn.add(fm_result.text);
                        detailColumnVals.add(fm_result.value);
                        acc_value = 0;
                        acc_count = 0;
                        ++dist_idx;
                    } else {
                        if (item.getY() != -10000) {
                            acc_value += (item.getY() - lastVal);
                            lastVal = item.getY();
                            acc_count += 1;
                        }
                        bound_work = item.getX();
                    }
                }
                
                long fmt_sampleidx = acc_elapsed - ((dist_idx) * interval);   // remainder beyond the last full bucket
                
                if (acc_count >= 1) {
                    FormattedValue fm_result = new FormattedValue();
                    if ((interval > fmt_sampleidx) && dist_idx == 0) {
                        // One-split fallback, as in the other builders: rise minus drop height
                        // from the summary.
                        long elevGain = dayRecord.getRiseHeight() - dayRecord.getDropHeight();
                        fm_result.text = String.format("%d %s", (this.useMetric) ? elevGain : DeviceUtils.metersToFeet(elevGain),
                                (this.useMetric) ? getContext().getString(R.string._unit_m) : getContext().getString(R.string._unit_ft));
                        fm_result.value = (this.useMetric) ? elevGain : DeviceUtils.metersToFeet(elevGain);
                    } else {
                        fm_result = formatWithTotals(statTypeId, reportType, 0, 0, acc_value, acc_count, maxx);
                    }
                    detailColumn.add(fm_result.text);
                    detailColumnVals.add(fm_result.value);
                } else if (fmt_sampleidx > 0) {
                    FormattedValue fm_result = new FormattedValue();
                    detailColumn.add(fm_result.text);
                    detailColumnVals.add(fm_result.value);
                }
            }
            runDetails.add(detailColumn);
            runDetails_val.add(detailColumnVals);
        }
        
        // Rows are assembled and padded exactly as in buildRowsDefault.
        for (int i = 0 ; i < labels.size() - 0 ; i++) {
            ArrayList<String> rowDataItem = new ArrayList<String>();
            ArrayList<Double> rowDataItem_vals = new ArrayList<Double>();
            
            rowDataItem.add(labels.get(i));
            rowDataItem_vals.add(labels_v.get(i));
            
            if (i < runDetails.get(0).size()) {
                rowDataItem.add(runDetails.get(0).get(i));
                rowDataItem_vals.add(runDetails_val.get(0).get(i));
            } else {
                rowDataItem.add("---");
                rowDataItem_vals.add((double)-1);
            }
            if (i < runDetails.get(1).size()) {
                rowDataItem.add(runDetails.get(1).get(i));
                rowDataItem_vals.add(runDetails_val.get(1).get(i));
            } else {
                rowDataItem.add("---");
                rowDataItem_vals.add((double)-1);
            }
            if (i < runDetails.get(2).size()) {
                rowDataItem.add(runDetails.get(2).get(i));
                rowDataItem_vals.add(runDetails_val.get(2).get(i));
            } else {
                rowDataItem.add("---");
                rowDataItem_vals.add((double)-1);
            }

            rowData.add(new RowData(rowDataItem, rowDataItem_vals));
        }
        
        dataList = new ArrayList<HistoryItem>(rowData.size());
        for(int i = 0; i < rowData.size(); i++) {
            final RowData row = rowData.get(i);
            dataList.add(new HistoryItem(this, row));
        }
        
        return dataList;
    }
    
    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<HistoryItem> data) {
        // The base class records the cancellation first; the unwanted list is released afterwards.
        super.onCanceled(data);

        // At this point we can release the resources associated with the
        // results if needed.
        releaseResults(data);
    }

    /**
     * Helper method to take care of releasing resources associated with an
     * actively loaded data set.
     */
    protected void releaseResults(List<HistoryItem> data) {
        // For a simple List, there is nothing to do. For something like a
        // Cursor, we would close it in this method. All resources associated
        // with the Loader should be released here.
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        super.onReset();
        // Any running load is cancelled through onStopLoading before the cached list is dropped.
        onStopLoading();

        // At this point we can release the resources associated with the
        // results if needed.
        if (this.results != null) {
            releaseResults(this.results);
            // Clearing results makes the next onStartLoading force a fresh load.
            this.results = null;
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        // A cached list is delivered again at once, so a returning client sees it before any
        // reload finishes.
        if (this.results != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(this.results);
        }

        // takeContentChanged also clears the changed flag, so one content change triggers one
        // reload. With no cached list, a load is always forced.
        if (takeContentChanged() || this.results == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * One table cell: display text plus a numeric value. The defaults "---" and -1 stand for no
     * value. Helpers return an untouched instance to signal that, and builders use the same pair
     * to pad short columns.
     */
    private class FormattedValue {
        String text = "---";
        double value = -1.0;

        public FormattedValue() {}
    }

}
