/*
 * Builds the chart data for an inspection detail screen and hosts the child fragments that show
 * it. Static helpers read a DataManager and fill an InspectAttr: prepareChartData builds the day's
 * activity list by filling gaps and then summing into bins, collectSessions gathers workout and
 * sleep items, and ensureComputed fills each ChartEntry once through computeDisplayData,
 * calculateValue and accumulateTotals. buildSummary builds a per-day PeriodCache for week and
 * month views, and selectDetail picks the entry to show. The instance side forwards header, data
 * and visibility calls to children in three containers and sizes those containers on first layout.
 * Shared state includes the static InspectAttr.unitsReady flag and
 * InspectFragment.currentInstance.
 */
package com.pelvador.ilife.ui.inspect;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import app.util.CommonUtils;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilib.storage.PointData;
import com.pelvador.ilib.storage.SyncConfig;
import com.pelvador.ilib.storage.TimeRange;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.TimeViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers here are called without an instance; the instance methods act only on child
 * fragments that isUsable accepts.
 */
@SuppressLint("DefaultLocale")
public class InspectDetailFragment extends InspectBaseFragment implements View.OnLayoutChangeListener {
    private static final String TAG = InspectDetailFragment.class.getName();

    /**
     * Root view returned by onCreateView; onLayoutChange resizes the three containers only when
     * the changed view is this one.
     */
    protected ViewGroup rootView;

    /**
     * Top, summary and chart containers, whose heights onLayoutChange sets in an 8:3:8 split of
     * the root height.
     */
    protected ViewGroup topContainer;
    protected ViewGroup summaryContainer;
    protected ViewGroup chartContainer;

    /**
     * Set by updateHeader from the page type: null for sleep, empty text for unmatched types.
     */
    String title;

    /**
     * Held weakly so a discarded child can be collected; dispatchDataToChild ignores it when
     * cleared or of the wrong class.
     */
    protected WeakReference<InspectBaseFragment> cachedPage;

    int selectedPage;
    double amount;

    /**
     * Only day views can be empty; week and month entries always go on to be computed.
     */
    private static boolean isEmptyDay(InspectAttr attr, DataManager manager, InspectAttr.ChartEntry point) {
        if (attr.currentPeriod() != InspectAttr.PeriodUnit.Days) {
            return false;
        }

        // A record whose compare flags equal exactly 1 marks the day as empty, so both values are
        // zeroed and computeDisplayData skips the data reads.
        DailyRecord record = manager.getDailyRecord(point.endMillis, 0L);
        if (record != null && record.getCompareFlags() == 1L) {
            point.total = point.maxValue = 0L;
            return true;
        }

        return false;
    }

    /**
     * Fills one entry in place and marks it valid; ensureComputed is the caller that guards
     * against running it twice.
     */
    private static void computeDisplayData(DataManager manager, InspectAttr attr, InspectAttr.ChartEntry point) {
        // Returns without setting isValid when attr belongs to a host other than the current
        // InspectFragment, so a later ensureComputed call computes the entry again.
        if (attr.host != InspectFragment.currentInstance.get()) {
            return;
        }

        if (!isEmptyDay(attr, manager, point)) {
            // Workout history only needs the exercise totals, so the per-page value from
            // calculateValue is skipped.
            if (attr.historyMode == InspectAttr.HistoryMode.WORKOUT_HISTORY) {
                accumulateTotals(manager, attr, point);
            } else {
                calculateValue(manager, attr, point);
                accumulateTotals(manager, attr, point);

                // For heart rate, maxValue holds the zone time and total holds the exercise
                // duration; when zone time is larger, each record's zones are cleared and
                // calculateValue recomputes them.
                if (attr.pageType == InspectAttr.PageType.PAGE_HRATE) {
                    if (point.maxValue > point.total) {
                        List<DailyRecord> records = manager.getRecordsByTime(point.startMillis, point.endMillis, 1L);
                        Iterator<DailyRecord> iterator = records.iterator();
                        while (iterator.hasNext()) {
                            DailyRecord rec = iterator.next();
                            rec.clearZones(InspectUtils.appContext);
                        }

                        calculateValue(manager, attr, point);
                    }
                }
            }
        }

        // Also set for empty days, so they are not computed again.
        point.isValid = true;
    }

    /**
     * Fills gaps with -10000 placeholder entries every slotSize units. Example: range 0–30, slot
     * 10, source [(12,5)] becomes (0,P),(10,P),(12,5),(22,P),(30,P). A null or empty source yields
     * null.
     */
    private static List<TimeRange> insertPlaceholders(long rangeStart, long rangeEnd, List<TimeRange> source, int slotSize, int src2digest) {
        if (source == null) {
            return null;
        } else if (source.isEmpty()) {
            return null;
        } else {
            List<TimeRange> expanded = new ArrayList<>();
            expanded.addAll(source);
            List<TimeRange> output = new ArrayList<>();
            // Placeholders at both range ends let the gaps before the first and after the last
            // real entry be filled as well.
            if (expanded.get(0).getStart() > rangeStart) {
                expanded.add(0, new TimeRange(rangeStart, -10000));
            }

            if (expanded.get(expanded.size() - 1).getStart() < rangeEnd) {
                expanded.add(new TimeRange(rangeEnd, -10000));
            }

            Long prev = null;
            for (TimeRange range : expanded) {
                long curStart = range.getStart();
                long curEnd = range.getEnd();

                if (prev == null) {
                    prev = curStart;
                }

                // filler starts from prev once per entry and steps by slotSize while the next step
                // stays below curStart. A slotSize of 0 skips filling entirely.
                for (long filler = prev;
                     slotSize != 0 && prev + (long) slotSize < curStart; prev = filler) {
                    filler += slotSize;
                    output.add(new TimeRange(filler, -10000));
                }

                output.add(new TimeRange(curStart, curEnd));
                prev = curStart;
            }
            return output;
        }
    }

    /**
     * Sums ends into bins of snapFactor width starting at intervalStart, skipping -10000 values; a
     * bin with no real value gets -10000. Example: (0,P),(700,3) with width 600 gives
     * (0,-10000),(600,3),(1200,-10000). Width 0 yields null.
     */
    private static List<TimeRange> aggregateIntervals(long intervalStart, List<TimeRange> input, int snapFactor) {
        if (snapFactor == 0) {
            return null;
        } else {
            long span = (long) snapFactor;
            long binStart = intervalStart;
            int count = 0;
            long sumValue = 0L;
            List<TimeRange> binned = new ArrayList<>();
            long binEnd = intervalStart + span;
            Iterator<TimeRange> iterator = input.iterator();

            while (iterator.hasNext()) {
                TimeRange item = iterator.next();
                long rangeStart = item.getStart();
                long rangeEnd = item.getEnd();

                // The first entry at or past the bin end closes the current bin. The while loop
                // then skips any empty bins without emitting them, so a jump over several bins
                // leaves no entries for the skipped ones.
                if (rangeStart >= binEnd) {
                    if (count == 0) {
                        sumValue = -10000L;
                    }

                    binned.add(new TimeRange(binStart, sumValue));

                    while (rangeStart >= binEnd) {
                        binStart = binEnd;
                        binEnd += span;
                    }

                    // A placeholder that opens the new bin adds nothing and leaves the count at 0.
                    if (rangeEnd != -10000L) {
                        sumValue = 0L + rangeEnd;
                        count = 1;
                    } else {
                        sumValue = 0L;
                        count = 0;
                    }
                } else {
                    if (rangeEnd != -10000L) {
                        sumValue += rangeEnd;
                        ++count;
                    }
                }
            }

            if (count == 0) {
                sumValue = -10000L;
            }

            binned.add(new TimeRange(binStart, sumValue));
            // A trailing placeholder marks the end of the last bin.
            binned.add(new TimeRange(binEnd, -10000L));
            return binned;
        }
    }

    /**
     * Slot size for insertPlaceholders: the summary's interval, or 5 when the record has no
     * summary.
     */
    private static int getStatusCode(DataManager manager, long recordId) {
        SyncConfig config = manager.getSummary(recordId);
        if (config == null) {
            return 5;
        } else {
            return config.getInterval();
        }
    }

    /**
     * Fills attr.cachedList with the current record's activity ranges for this page and, except
     * for sleep, refreshes attr.workouts and attr.filteredWorkouts through collectSessions.
     */
    static void prepareChartData(DataManager manager, InspectAttr attr) {
        DailyRecord lastPoint = attr.currentRecord;
        long periodStart = attr.periodStart;
        long periodEnd = attr.periodEnd;
        long nowMillis = System.currentTimeMillis();
        int iconCode = attr.currentPageTitle();
        // A record id of 0 gives an empty list without querying.
        attr.cachedList = (lastPoint.getRecordId() != 0L) ? manager.getActivities(lastPoint, iconCode) :
                new ArrayList<TimeRange>();

        if (attr.pageType != InspectAttr.PageType.PAGE_SLEEP) {
            collectSessions(manager, attr, periodStart, periodEnd);
        }

        // For step and distance pages, a list whose ends are all 0 or -10000 is replaced by an
        // empty one, so it draws no bars.
        if ((attr.pageType == InspectAttr.PageType.PAGE_STEP || attr.pageType == InspectAttr.PageType.PAGE_DISTANCE) &&
                attr.cachedList != null) {
            int found = 0;
            for (TimeRange r : attr.cachedList) {
                if (r.getEnd() != 0L && r.getEnd() != -10000L)
                    found = 1;
            }

            if (found == 0) {
                attr.cachedList = new ArrayList<>();
            }
        }

        if (attr.pageType == InspectAttr.PageType.PAGE_SLEEP &&
                attr.cachedList != null) {
            for (TimeRange r : attr.cachedList) {
                r.setStart(InspectAttr.roundToMinute(r.getStart()));
            }
        }

        // For steps, calories and distance, gaps are filled at the summary interval and the result
        // is summed into 600-wide bins from periodStart; an empty input becomes an empty list.
        switch (attr.pageType) {
            case PAGE_STEP:
            case PAGE_COLORIE:
            case PAGE_DISTANCE:
                int status = getStatusCode(manager, lastPoint.getRecordId());
                List<TimeRange> processed = insertPlaceholders(periodStart, periodEnd, attr.cachedList, status, 600);

                if (processed != null) {
                    processed = aggregateIntervals(periodStart, processed, 600);
                }

                if (processed == null) {
                    processed = new ArrayList<>();
                }
                attr.cachedList = processed;
        }
    }

    /**
     * Builds two lists: rawSessions from exercise summaries or from paired segment markers, and
     * filtered from open workout markers plus merged sleep blocks.
     */
    private static void collectSessions(DataManager dataManager, InspectAttr mInspectAttr, long rangeStart, long rangeEnd) {
        InspectAttr attr = mInspectAttr;
        DataManager manager = dataManager;
        // Segment markers are read over the range widened by 86400 on each side, so pairs that
        // straddle the range edges are still seen.
        List<PointData> points = manager.getSegDetails(rangeStart - 86400L, rangeEnd + 86400L);
        List<InspectAttr.WorkoutItem> rawSessions = new ArrayList<InspectAttr.WorkoutItem>();
        List<InspectAttr.WorkoutItem> filtered = new ArrayList<InspectAttr.WorkoutItem>();
        List<ExerciseSummary> summaries = null;
        long prevDaySync = 0L;
        boolean nextDaySync;

        // nextDaySync is true when a last sync value exists and the range starts on or after that
        // value's day start; only then are summaries loaded, over a range widened by 172800 on
        // each side.
        prevDaySync = manager.getLastSyncValue();
        nextDaySync = prevDaySync != 0L && rangeStart >= CommonUtils.getDayStartTimestamp
                (prevDaySync);

        if (nextDaySync) {
            summaries = manager.getEntries(rangeStart - 172800L, rangeEnd + 172800L);
        }

        if (summaries != null) {
            // Summaries that do not overlap the range are skipped; touching an edge still counts.
            for (ExerciseSummary summary : summaries) {
                long start = summary.getTime();
                long end = start + summary.getDuration();
                if (start > rangeEnd || end < rangeStart)
                    continue;

                InspectAttr.WorkoutItem record = new InspectAttr.WorkoutItem();
                // getType must be a valid WorkoutType ordinal, or the array lookup throws.
                record.type = InspectAttr.WorkoutType.values()[summary.getType()];
                // Fields are filled as set here: duration holds the start, startTime the end,
                // endTime the steps clamped at 0, and heartRate the distance times 100 truncated
                // to long.
                record.duration = start;
                record.startTime = end;
                record.endTime = Math.max(0L, summary.getSteps());
                record.calories = summary.getCalories();
                record.heartRate = (long) (summary.getDistance() * 100.0D);
                rawSessions.add(record);
            }
        }

        InspectAttr.WorkoutItem currentSession = null;
        InspectAttr.WorkoutItem currentWorkout = null;
        // The marker code comes from getXValue and the time from getChartType; other codes are
        // ignored.
        for (PointData point : points) {
            long timestamp = point.getChartType();
            int marker = (int) point.getXValue();

            switch (marker) {
                // An item opened by 0x65 and never closed by a later 0x66 stays in currentWorkout
                // and is handled by the sleep step below.
                case 0x65:
                    if (timestamp <= rangeEnd) {
                        currentWorkout = new InspectAttr.WorkoutItem();
                        currentWorkout.duration = timestamp;
                    }
                    break;
                case 0x66:
                    if (timestamp < rangeStart) {
                        currentWorkout = null;
                    }
                    if (currentWorkout != null) {
                        currentWorkout.startTime = timestamp;
                        // A closed workout is not kept
                        currentWorkout = null;
                    }
                    break;
                case 0x12d:
                case 0x15f:
                    // Marker-based sessions are used only when nextDaySync is false; a later
                    // opening marker replaces any session still open.
                    if (!nextDaySync && timestamp <= rangeEnd) {
                        currentSession = new InspectAttr.WorkoutItem();
                        currentSession.type = InspectAttr.WorkoutType.OUTDOOR_RUNNING_WALKING;
                        currentSession.duration = timestamp;
                    }
                    break;
                case 0x12e:
                case 0x160:
                    // A session ending before rangeStart is discarded.
                    if (timestamp < rangeStart) {
                        currentSession = null;
                    }
                    if (currentSession != null) {
                        currentSession.startTime = timestamp;
                        // Sessions shorter than 300 are dropped. Kept ones take endTime and
                        // calories from the 0x68 and 0x69 sums, the codes sumDailyValues maps to
                        // steps and calories, with the bounds widened to whole minutes.
                        if (timestamp - currentSession.duration >= 300L) {
                            long beginUnit = InspectAttr.floorToMinute(currentSession.duration);
                            long endUnit = InspectAttr.ceilToMinute(currentSession.startTime);
                            currentSession.endTime = manager.getSumForDay(0x68, beginUnit, endUnit);
                            currentSession.calories = manager.getSumForDay(0x69, beginUnit, endUnit);
                            rawSessions.add(currentSession);
                        }
                        currentSession = null;
                    }
                    break;
                default:
                    break;
            }
        }

        int sleepIcon = InspectAttr.pageIconCode(InspectAttr.PageType.PAGE_SLEEP);
        List<TimeRange> sleepRanges = manager.getActivities(attr.currentRecord, sleepIcon);
        // Exactly two sleep ranges with the first ending in 4 give one item from the first start
        // to the second start. This replaces any item left by the marker loop.
        if (sleepRanges != null && sleepRanges.size() == 2 && sleepRanges.get(0)
                .getEnd() == 4) {
            currentWorkout = new InspectAttr.WorkoutItem();
            currentWorkout.duration = sleepRanges.get(0)
                    .getStart();
            currentWorkout.startTime = sleepRanges.get(1)
                    .getStart();
        } else {
            // Consecutive blocks are merged into items. Example: (100,A),(160,B),(200,B),(250,C)
            // opens 100→160, extends it to 200 because the next pair starts where it ended, and
            // closes it on the equal B ends. The last block alone starts nothing.
            List<TimeRange> sleepBlocks = manager.getEntriesForDay(sleepIcon, rangeStart -
                    172800L, rangeEnd + 172800L);
            if (sleepBlocks != null) {
                TimeRange prev = null;
                for (TimeRange block : sleepBlocks) {
                    // A block ending in -10000 cannot start an item; the next block replaces it as
                    // prev.
                    if (prev == null || prev.getEnd() == -10000L) {
                        prev = block;
                        continue;
                    }
                    // An open item is extended only when it ends at prev's start; otherwise it is
                    // saved and a new one starts.
                    if (currentWorkout != null) {
                        if (currentWorkout.startTime == prev.getStart()) {
                            currentWorkout.startTime = block.getStart();
                        } else {
                            filtered.add(currentWorkout);
                            currentWorkout = null;
                        }
                    }
                    if (currentWorkout == null) {
                        currentWorkout = new InspectAttr.WorkoutItem();
                        currentWorkout.duration = prev.getStart();
                        currentWorkout.startTime = block.getStart();
                    }
                    // Two consecutive blocks with equal end values close the item and reset prev,
                    // so the next block starts afresh.
                    if (prev.getEnd() != block.getEnd()) {
                        prev = block;
                    } else {
                        filtered.add(currentWorkout);
                        prev = block = null;
                        currentWorkout = null;
                    }
                }
            }
        }

        // An item still open after the scan is kept, including one left by the marker loop.
        if (currentWorkout != null) {
            filtered.add(currentWorkout);
        }

        attr.workouts = rawSessions;
        attr.filteredWorkouts = filtered;
    }

    /**
     * Sets the page's headline value on the entry: total for most pages, maxValue for heart rate
     * and for the sleep fallback. Pages without a case are left unchanged.
     */
    private static void calculateValue(DataManager manager, InspectAttr attr, InspectAttr.ChartEntry point) {
        int iconCode = attr.currentPageTitle();
        long selectedVal = -10000L;
        int startIdx;
        int endIdx;
        int current;
        int dayValue;
        double sum;
        int count;

        switch (attr.pageType) {
            case PAGE_WEIGHT:
                // Weight is the rounded mean of the daily values in the inclusive day range,
                // skipping -1. Example: 70, -1, 72 gives 142 / 2 = 71. With no values, total is
                // -10000.
                startIdx = CommonUtils.getDayIndex(point.startMillis);
                endIdx = CommonUtils.getDayIndex(point.endMillis);
                sum = 0;
                count = 0;
                for (current = startIdx; current <= endIdx; current++) {
                    dayValue = manager.findWeightValueByDayId(current);
                    if (dayValue != -1) {
                        sum += dayValue;
                        count++;
                    }
                }
                if (count != 0) {
                    selectedVal = Math.round(sum / count);
                }
                point.total = selectedVal;
                break;
            case PAGE_HRATE:
                // Heart rate sums the time in zones 3 to 6 across records, treating negative zone
                // times as 0.
                dayValue = 0;
                List<DailyRecord> heartRecords = manager.getRecordsByTime(point.startMillis, point.endMillis, 1L);
                for (DailyRecord record1 : heartRecords) {
                    record1.computeZones(InspectUtils.appContext);

                    int zone3 = record1.getZone3Time();
                    int zone4 = record1.getZone4Time();
                    int zone5 = record1.getZone5Time();
                    int zone6 = record1.getZone6Time();

                    zone3 = zone3 < 0 ? 0 : zone3;
                    zone4 = zone4 < 0 ? 0 : zone4;
                    zone5 = zone5 < 0 ? 0 : zone5;
                    zone6 = zone6 < 0 ? 0 : zone6;

                    dayValue += zone3 + zone4 + zone5 + zone6;
                }

                point.maxValue = dayValue;
                break;

            case PAGE_STEP:
            case PAGE_DISTANCE:
                sumDailyValues(manager, point, iconCode);
                break;
            case PAGE_COLORIE:
                sumDailyValues(manager, point, iconCode);
                // Calories are rounded to the nearest 1000: 12499 gives 12000 and 12500 gives
                // 13000.
                point.total = Math.round(point.total / 1000.0) * 1000;
                break;
            case PAGE_SLEEP:
                // Sleep sums 60 times each record's totalHours and skips null records.
                List<DailyRecord> records2 = manager.getRecordsByTime(point.startMillis, point.endMillis, 1L);
                long totalSleep = 0L;
                for (DailyRecord record2 : records2) {
                    if (record2 == null) {
                        continue;
                    }
                    totalSleep += 60L * record2.toSummary().totalHours;
                }
                point.total = totalSleep;
                // On a day view with no summed sleep, gaps between consecutive blocks that both
                // end in 4 are summed instead. Example: (100,4),(160,4),(200,2),(250,4) adds only
                // 160 - 100 = 60.
                if (totalSleep == 0L &&
                        attr.currentPeriod() == InspectAttr.PeriodUnit.Days) {
                    DailyRecord record3 = manager.getDailyRecord(point.endMillis, 1L);
                    List<TimeRange> workoutTimes = manager.getActivities(record3, iconCode);
                    if (workoutTimes != null) {
                        long sessionSum = 0L;
                        TimeRange first = null;
                        for (TimeRange block : workoutTimes) {
                            if (first != null && first.getEnd() == 4L && block.getEnd() == 4L) {
                                long start = block.getStart();
                                long prevStart = first.getStart();
                                sessionSum += start - prevStart;
                            }
                            first = block;
                        }
                        totalSleep = sessionSum;
                    }

                    // maxValue is set only on this fallback; it is 0 when the day has no activity
                    // list.
                    point.maxValue = totalSleep;
                }
                break;
        }
    }

    /**
     * Sums one composite value per record into total, picked by icon code: 0x68 steps, 0x69
     * calories, 0x6D distance times 100. Other codes add nothing.
     */
    private static void sumDailyValues(DataManager manager, InspectAttr.ChartEntry point, int iconCode) {
        List<DailyRecord> dailyRecords = manager.getRecordsByTime(point.startMillis, point.endMillis, 1L);

        // With no records, total keeps its earlier value instead of being reset.
        if (dailyRecords != null && !dailyRecords.isEmpty()) {
            point.total = 0L;
            for (DailyRecord record : dailyRecords) {
                switch (iconCode) {
                    case 0x68:
                        point.total += record.getCompSteps(manager);
                        break;
                    case 0x69:
                        point.total += record.getCompCalories(manager);
                        break;
                    case 0x6D:
                        // Each step truncates to long, so fractions of a hundredth are dropped per
                        // record.
                        point.total = (long) (point.total + record.getCompDistance(manager) * 100.0D);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Adds exercise-summary amounts for the entry's time span: duration into total for heart rate,
     * and the page's amount into maxValue for steps, calories, distance and duration.
     */
    private static void accumulateTotals(DataManager manager, InspectAttr attr, InspectAttr.ChartEntry point) {
        // Entries are fetched before the sleep check, so sleep pages still query them but leave
        // the entry untouched.
        List<ExerciseSummary> summaries = manager.getEntries(point.startMillis, point.endMillis);
        if (attr.pageType == InspectAttr.PageType.PAGE_SLEEP) {
            return;
        }

        // Heart rate keeps maxValue from calculateValue for the comparison in computeDisplayData.
        // Other pages reset maxValue, so pages without a case here, such as weight, end with
        // maxValue 0.
        if (attr.pageType == InspectAttr.PageType.PAGE_HRATE) {
            point.total = 0L;
        } else {
            point.maxValue = 0L;
        }

        for (ExerciseSummary summary : summaries) {
            switch (attr.pageType) {
                case PAGE_HRATE:
                    point.total += summary.getDuration();
                    break;
                case PAGE_STEP:
                    point.maxValue += Math.max(0L, summary.getSteps());
                    break;
                case PAGE_COLORIE:
                    point.maxValue += summary.getCalories();
                    break;
                case PAGE_DISTANCE:
                    point.maxValue = (long) (point.maxValue + summary.getDistance() * 100.0D);
                    break;
                case PAGE_DURATION:
                    point.maxValue += summary.getDuration();
                    break;
            }
        }
    }

    /**
     * Sets attr.selected from attr.weekCache. When unitsReady is set on a day view whose reference
     * month differs from today's, it picks the first day in that month with data.
     */
    private static void selectDisplayItem(InspectAttr mInspectAttr) {
        InspectAttr attr = mInspectAttr;
        InspectAttr.PeriodCache series = attr.weekCache;
        long referenceDate = attr.startTime;
        InspectAttr.ChartEntry candidate;
        // When the flag is clear or the view is not daily, the reference date's entry is used.
        if (InspectAttr.unitsReady && attr.currentPeriod() == InspectAttr.PeriodUnit.Days) {
            if (!TimeViewUtils.isSameMonth(CommonUtils.toDate(series.todayMillis), CommonUtils.toDate(referenceDate))) {
                DataManager dataManager = new DataManager(InspectUtils.appContext);
                candidate = series.getItemAt(referenceDate);
                // Scan forward within the reference month for the first day that has data
                do {
                    // Each candidate is computed on demand, so the scan reads data only for days
                    // it reaches.
                    ensureComputed(dataManager, attr, candidate);

                    int nextIdx = candidate.getIndex();
                    if (candidate.total != 0L || candidate.maxValue != 0L) {
                        InspectAttr.unitsReady = false;
                        attr.selected = candidate;
                        return;
                    }
                    nextIdx++;
                    candidate = series.getItem(nextIdx);
                    // If the series reports initialized after advancing, the method returns
                    // without choosing an entry and leaves unitsReady set.
                    if (series.isInitialized()) {
                        return;
                    }
                } while (TimeViewUtils.isSameMonth(CommonUtils.toDate(candidate.startMillis), CommonUtils.toDate(referenceDate)));
                // No day in the month had data, so the reference date's entry is chosen.
                candidate = series.getItemAt(referenceDate);
            } else {
                // Reference date in today's month: today's entry is chosen.
                candidate = series.getItemAt(series.todayMillis);
            }
        } else {
            candidate = null;
        }

        if (candidate != null) {
            attr.selected = candidate;
        } else {
            attr.selected = series.getItemAt(referenceDate);
        }

        // Cleared on every path that picks an entry, so the month scan runs once per setting of
        // the flag.
        InspectAttr.unitsReady = false;
    }

    /**
     * Entry point for choosing attr.selected.
     */
    static void selectDetail(InspectAttr attr) {
        selectDisplayItem(attr);
    }

    /**
     * Locking on the entry makes concurrent callers wait, so computeDisplayData runs once per
     * entry until it sets isValid.
     */
    static void ensureComputed(DataManager manager, InspectAttr attr, InspectAttr.ChartEntry point) {
        synchronized (point) {
            if (!point.isValid) {
                computeDisplayData(manager, attr, point);
            }
        }
    }

    /**
     * Builds one entry per day for week and month views; day views get null. maxIndex holds the
     * period total, minIndex the average of non-zero days (or the largest zone sum for heart
     * rate), and lastStart the goal for steps or calories.
     */
    @Nullable
    static InspectAttr.PeriodCache buildSummary(DataManager dataManager, InspectAttr inspectAttr) {
        DataManager manager = dataManager;
        InspectAttr attr = inspectAttr;
        InspectAttr.PageType pageType = attr.pageType;
        long rangeStart = attr.startTime;
        long rangeEnd = attr.endTime;

        if (attr.currentPeriod() == InspectAttr.PeriodUnit.Days) {
            return null;
        }

        InspectAttr.PeriodCache mSummaryData = new InspectAttr.PeriodCache();
        GregorianCalendar calendar = new GregorianCalendar();
        List<DailyRecord> records = null;
        // Weight reads per-day values below and needs no records.
        if (pageType != InspectAttr.PageType.PAGE_WEIGHT) {
            records = manager.getRecordsByTime(rangeStart, rangeEnd, 1L);
        }

        double runningTotal = 0.0D;
        long nonZeroHits = 0L;
        mSummaryData.setPeriod(attr.currentPeriod());
        int dayIndex = 0;

        // Days run from startTime through endTime inclusive. Example: a 7-day week gives indices 0
        // to 6, and the loop stops once the next day start passes endTime.
        while (true) {
            long dayStartMillis = CommonUtils.addDaysTimestamp(dayIndex, rangeStart);
            if (dayStartMillis > rangeEnd) {
                break;
            }

            InspectAttr.ChartEntry point;
            if (pageType == InspectAttr.PageType.PAGE_HRATE) {
                point = new InspectAttr.ZoneData();
            } else {
                point = new InspectAttr.ChartEntry();
            }

            mSummaryData.putItem(dayIndex, point);
            point.startMillis = dayStartMillis;
            long end = dayStartMillis;

            calendar.setTime(CommonUtils.toDate(end));
            // Calendar field 2 is the zero-based month and field 5 the day of month, so March 7
            // gives labels month:3 and day:7.
            int month = calendar.get(2) + 1;
            int day = calendar.get(5);
            point.label = "month:" + month;
            point.subLabel = "day:" + day;
            point.setIndex(dayIndex);
            // Entries are marked valid at once, so ensureComputed never runs computeDisplayData on
            // them.
            point.isValid = true;
            ++dayIndex;
        }

        // Weight takes each day's value, skipping -1. A value of 0 is stored but neither adds to
        // the total nor counts toward the average.
        if (pageType == InspectAttr.PageType.PAGE_WEIGHT) {
            for (Integer key : mSummaryData.cachedKeys()) {
                InspectAttr.ChartEntry point2 = mSummaryData.getItem(key);
                int val = manager.getDayIdValue(point2.startMillis);
                if (val == -1) continue;

                runningTotal += val;
                if ((point2.total = val) > 0) {
                    ++nonZeroHits;
                }
            }
        } else {
            for (DailyRecord record : records) {
                if (record == null) continue;
                // A record's cache index comes from comparing its resolved date with rangeStart.
                // Records without composite calories are skipped before any case runs.
                int idx = TimeViewUtils.compareTimes(record.getResolvedDate(), rangeStart);
                InspectAttr.ChartEntry point2 = mSummaryData.getItem(idx);

                if (!record.hasCompCalories(manager)) continue;

                double valueToAdd = 0.0D;
                // Cases follow the PageType ordinals
                switch (pageType.ordinal()) {
                    case 6:
                        record.computeZones(InspectUtils.appContext);
                        int z0 = record.getZone0Time();
                        int z1 = record.getZone1Time();
                        int z2 = record.getZone2Time();
                        int z3 = record.getZone3Time();
                        int z4 = record.getZone4Time();
                        int z5 = record.getZone5Time();
                        int z6 = record.getZone6Time();

                        InspectAttr.ZoneData hrPoint;
                        if (point2 instanceof InspectAttr.ZoneData) {
                            hrPoint = (InspectAttr.ZoneData) point2;
                        } else {
                            hrPoint = new InspectAttr.ZoneData(point2);
                            mSummaryData.putItem(idx, hrPoint);
                        }

                        // Seven zone times fold into five buckets, with negatives treated as 0:
                        // [0]=z0+z1, [1]=z2, [2]=z3, [3]=z4, [4]=z5+z6. Example: 10,5,20,30,15,4,1
                        // gives 15,20,30,15,5.
                        hrPoint.zoneValues = new long[5];
                        z0 = z0 < 0 ? 0 : z0;
                        z1 = z1 < 0 ? 0 : z1;
                        z3 = z3 < 0 ? 0 : z3;
                        z4 = z4 < 0 ? 0 : z4;
                        z5 = z5 < 0 ? 0 : z5;
                        z6 = z6 < 0 ? 0 : z6;

                        hrPoint.zoneValues[0] = z0 + z1;
                        hrPoint.zoneValues[1] = z2 < 0 ? 0 : z2;
                        hrPoint.zoneValues[2] = z3;
                        hrPoint.zoneValues[3] = z4;
                        hrPoint.zoneValues[4] = z5 + z6;

                        hrPoint.zoneStart = record.getRestingHr();
                        hrPoint.zoneEnd = Math.max(-1, record.getDeepSleepHours());

                        // minIndex keeps the largest sum of buckets 1 to 4 across days. Using the
                        // example above, that is 20+30+15+5 = 70.
                        long currentMin = mSummaryData.minIndex;
                        mSummaryData.minIndex = Math.max(currentMin,
                                hrPoint.zoneValues[1] + hrPoint.zoneValues[2] + hrPoint.zoneValues[3] + hrPoint.zoneValues[4]);
                        break;
                    case 0:
                        valueToAdd = Math.max(0L, record.getCompSteps(manager));
                        break;
                    case 1:
                        valueToAdd = Math.max(0L, record.getCompCalories(manager));
                        break;
                    case 4:
                        valueToAdd = Math.max(0.0D, record.getCompDistance(manager)) * 100.0D;
                        break;
                    case 2:
                        valueToAdd = record.getTotalSleepTime();
                        point2.average = record.getDeepSleepTime() + record.getRemSleepTime();
                        point2.minValue = record.toSummary().efficiency;
                        break;
                    default:
                        break;
                }

                // In the zone case valueToAdd stays 0, so that day's total is set to 0 and not
                // counted.
                runningTotal += valueToAdd;
                if ((point2.total = (long) valueToAdd) > 0) {
                    ++nonZeroHits;
                }
            }
        }

        mSummaryData.maxIndex = (long) runningTotal;

        // Averages leave out zero days. Example: totals 8000, 0 and 10000 give 18000 / 2 = 9000.
        // With no non-zero day, minIndex is -1; for heart rate, a largest zone sum of 0 also
        // becomes -1.
        if (pageType == InspectAttr.PageType.PAGE_HRATE) {
            long current = mSummaryData.minIndex;
            mSummaryData.minIndex = (current == 0L) ? -1 : current;
        } else if (nonZeroHits != 0L) {
            mSummaryData.minIndex = Math.round(runningTotal / (double) nonZeroHits);
        } else {
            mSummaryData.minIndex = -1;
        }

        // Only steps and calories carry a goal; other pages leave lastStart unchanged.
        WatchSettings settings = WatchSettings.getInstance(InspectUtils.appContext);
        switch (pageType) {
            case PAGE_STEP:
                mSummaryData.lastStart = settings.getGoalSteps();
                break;
            case PAGE_COLORIE:
                mSummaryData.lastStart = settings.getGoalCalories();
                break;
        }

        return mSummaryData;
    }

    /**
     * Passes attr to the weakly held child page, but only when it is resumed and, for a non-null
     * attr, an instance of the class getFragmentClass picks for attr's period and page type.
     */
    @Override
    protected void dispatchDataToChild(InspectAttr attr) {
        InspectBaseFragment findFragment = cachedPage != null ? cachedPage.get() : null;

        if (attr != null) {
            Class<? extends InspectBaseFragment> expectedClass = getFragmentClass(
                    attr.currentPeriod(), attr.pageType);

            if (!expectedClass.isInstance(findFragment)) findFragment = null;
        } else {
            // A null attr instead asks the heart-rate tab page, when current, to show its selected
            // fragment.
            InspectTabFragment tabFragment = getTabFragment();
            if (tabFragment != null) tabFragment.showSelectedFragment();
        }

        if (findFragment != null && findFragment.isResumed()) {
            findFragment.dispatchDataToChild(attr);
        }
    }

    /**
     * Forwards to the current page and the summary fragment, then sets title to a unit or heading
     * string for the page type.
     */
    @Override
    protected void updateHeader(InspectAttr pendingInfo) {
        InspectBaseFragment mCurrentPage = getCurrentFragment();
        InspectPageFragment summaryFragment = getSummaryFragment();

        if (this.isUsable(mCurrentPage)) {
            mCurrentPage.updateHeader(pendingInfo);
        }
        if (this.isUsable(summaryFragment)) {
            summaryFragment.updateHeader(pendingInfo);
        }

        String resName = null;
        // A null attr or page type leaves title unchanged.
        if (pendingInfo != null && pendingInfo.pageType != null) {
            switch (pendingInfo.pageType) {
                case PAGE_SLEEP:
                    resName = null;
                    break;
                case PAGE_HRATE:
                    resName = this.getString(R.string.ms_heart_rate);
                    break;
                case PAGE_DISTANCE:
                    resName = InspectUtils.getUnitLabel();
                    break;
                case PAGE_COLORIE:
                    resName = this.getString(R.string.ms_unit_kcal);
                    break;
                case PAGE_STEP:
                    resName = this.getString(R.string.ms_unit_steps_title);
                    break;
                case PAGE_WEIGHT:
                    // The weight unit follows InspectUtils.metricUnits: kilograms when set, pounds
                    // otherwise.
                    int weightResId = InspectUtils.metricUnits ? R.string.ms_sync_view_kg : R.string.ms_sync_view_lb;
                    resName = this.getString(weightResId);
                    break;
                default:
                    resName = "";
                    break;
            }
            this.title = resName;
        }
    }

    /**
     * Only the current page in the lower container hears visibility changes here; setChartVisible
     * handles the top chart.
     */
    @Override
    protected void dispatchUserVisible(boolean visible) {
        InspectBaseFragment currentPage = this.getCurrentFragment();
        if (this.isUsable(currentPage)) {
            currentPage.dispatchUserVisible(visible);
        }
    }

    /**
     * Returns the current page only when it is an instance of pageType, else null.
     */
    protected InspectBaseFragment findChildOfType(Class pageType) {
        InspectBaseFragment currentFragment = this.getCurrentFragment();
        return pageType.isInstance(currentFragment) ? currentFragment : null;
    }

    /** The heart-rate tab page when it is the current page, else null. */
    protected InspectTabFragment getTabFragment() {
        return (InspectTabFragment) findChildOfType(InspectTabFragment.class);
    }

    /**
     * Child placed in R.id.chart_container, cast to InspectPageFragment.
     */
    protected InspectPageFragment getSummaryFragment() {
        return (InspectPageFragment) this.getChildFragmentManager().findFragmentById(R.id.chart_container);
    }

    /**
     * Day views map weight to BmiFragment, heart rate to InspectTabFragment and other pages to
     * DetailFragment. Week and month views map heart rate to InspectChartFragment and others to
     * PeriodChartFragment. Other periods return null.
     */
    Class<? extends InspectBaseFragment> getFragmentClass(InspectAttr.PeriodUnit period, InspectAttr.PageType pageType) {
        Class fragmentClass = null;

        switch (period) {
            case Days:
                switch (pageType) {
                    case PAGE_WEIGHT:
                        fragmentClass = BmiFragment.class;
                        break;
                    case PAGE_HRATE:
                        fragmentClass = InspectTabFragment.class;
                        break;
                    default:
                        fragmentClass = DetailFragment.class;
                        break;
                }

                break;

            case Weeks:
            case Months:
                if (pageType == InspectAttr.PageType.PAGE_HRATE) {
                    fragmentClass = InspectChartFragment.class;
                } else {
                    fragmentClass = PeriodChartFragment.class;
                }

                break;
            default:
                break;
        }

        return fragmentClass;
    }

    /**
     * Returns the chart view held by the top SummaryFragment, or null when that fragment is not
     * usable.
     */
    View getChartView() {
        SummaryFragment fragment = this.getChartFragment();
        return !this.isUsable(fragment) ? null : fragment.chart;
    }

    protected SummaryFragment getChartFragment() {
        return (SummaryFragment) this.getChildFragmentManager().findFragmentById(R.id.container_top);
    }

    protected DetailFragment getDayFragment() {
        return (DetailFragment) this.findChildOfType(DetailFragment.class);
    }

    /**
     * The current page is whatever child occupies R.id.chart_container_2.
     */
    protected InspectBaseFragment getCurrentFragment() {
        return (InspectBaseFragment) this.getChildFragmentManager().findFragmentById(R.id.chart_container_2);
    }

    /**
     * Asks the top chart to redraw when it is usable.
     */
    protected void refreshChart() {
        SummaryFragment fragment = this.getChartFragment();
        if (this.isUsable(fragment)) {
            fragment.invalidateChart();
        }
    }

    /**
     * Resets the value views of the day page, only when a usable DetailFragment is current.
     */
    public void refreshDay() {
        DetailFragment dayFragment = this.getDayFragment();
        if (!this.isUsable(dayFragment)) {
            return;
        } else {
            dayFragment.resetValueViews();
        }
    }

    /**
     * Sends pendingInfo to the top SummaryFragment, not to the current page.
     */
    protected void updateChart(InspectAttr pendingInfo) {
        SummaryFragment fragment = this.getChartFragment();
        if (this.isUsable(fragment)) {
            fragment.dispatchDataToChild(pendingInfo);
        }
    }

    /**
     * Asks the top chart to update its cursor label when it is usable.
     */
    public void clearChart() {
        SummaryFragment fragment = this.getChartFragment();
        if (!this.isUsable(fragment)) {
            return;
        } else {
            fragment.updateCursorLabel();
        }
    }

    /**
     * Passes the flag and message to the top chart's cursor handler when it is usable.
     */
    void showMessage(boolean isLongerPosition, String message) {
        SummaryFragment fragment = this.getChartFragment();
        if (this.isUsable(fragment)) {
            fragment.onCursorChanged(isLongerPosition, message);
        }
    }

    void setChartVisible(boolean visible) {
        SummaryFragment fragment = this.getChartFragment();
        if (this.isUsable(fragment)) {
            fragment.dispatchUserVisible(visible);
        }
    }

    /**
     * Subclasses that are InspectTabsFragment get no view from here; others get whatever rootView
     * holds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (this instanceof InspectTabsFragment) {
            return null;
        }


        return rootView;
    }

    /**
     * Runs once per registration: the listener removes itself on its first call while resumed, and
     * a call while not resumed returns and leaves it registered.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                               int oldTop, int oldRight, int oldBottom) {
        if (!isResumed()) {
            return;
        }
        v.removeOnLayoutChangeListener(this);
        if (v == rootView) {
            int height = v.getHeight();
            // Only root heights of at least 1425 are split: 8/19 top, 3/19 summary, 8/19 chart.
            // Example: 1900 gives 800, 300 and 800, with multiplication before division to keep
            // integer precision.
            if (height >= 1425) {
                int summaryHeight = height * 8 / 19;
                topContainer.getLayoutParams().height = summaryHeight;
                summaryContainer.getLayoutParams().height = (height * 3 / 19);
                chartContainer.getLayoutParams().height = summaryHeight;
            }
        }
        return;
    }

    /**
     * Refreshes the header and title from the base class's attr each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateHeader(attr);
    }
}
