/*
 * Gives the app one entry point to a shared DataStore and to the ActivityRecorder, ActivityTracker
 * and HealthSyncRecord helpers that take that store. The store and application context sit in
 * static fields, so every instance works on the same data; the constructor builds them once per
 * application context and resetService rebuilds them. Four static one-entry caches keep a key, its
 * value and the time it was fetched for getDayStats, queryTimeRecord, getKey and queryKeyRecord,
 * and re-fetch when the same key is asked again after a set age. Daily weights are kept per day
 * index, scaled by 1000; findWeightValueByDayId fills gaps by copying the nearest earlier known
 * weight, and buildDayJson and computeDayDiff read through it. Training plan updates fill their
 * totals with fillDayStats before saving and call refreshDayTotals afterwards.
 */
package com.pelvador.ilib.storage;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.net.v2.NetSdk;
import com.pelvador.ilib.service.ActivityRecorder;
import com.pelvador.ilib.service.ActivityTracker;
import com.pelvador.ilib.service.HealthSyncRecord;

import app.util.CommonUtils;

public class DataManager {
    /**
     * Result of buildTotals: sumA holds summed durations and sumB summed distances.
     */
    public class DayTotals {
        public int sumA;
        public int sumB;
    }

    /**
     * Always an application context when set, so the static field keeps no Activity alive.
     */
    private static Context appContext = null;
    private final String className = DataManager.class.getSimpleName();
    /**
     * Shared by all instances; null until the first constructor call.
     */
    private static DataStore dataService = null;
    /**
     * Cache for queryKeyRecord: the last key, its entry and the fetch time in milliseconds, which
     * is also the lock object for the refresh check.
     */
    private static ExerciseSummary cachedDayEntry;
    private static long cachedDayKey = -1;
    private static Long cachedDayTime = new Long(0);
    /**
     * Starts at 0 rather than -1, so a first call with key 0 counts as a hit, but cachedValueTime
     * of 0 makes it old enough to be fetched.
     */
    private static long cachedValueKey;
    private static long cachedValue = -1;
    private static Long cachedValueTime = new Long(0);
    /**
     * Like cachedValueKey it starts at 0; the zero fetch time forces a fetch on a first call with
     * key 0.
     */
    private static long cachedTimeKey;
    private static ExerciseSummary cachedTimeEntry;
    private static Long cachedTimeTime = new Long(0);
    private static long cachedDateKey = -1;
    private static TrainingPlan cachedDateEntry;
    private static Long cachedDateTime = new Long(0);
    /**
     * Earliest day index that has weight data; -1 means not computed yet, and clearMinDayId resets
     * it to that.
     */
    private static int minDayId = -1;
    /**
     * Today's day index, recomputed on each call of findWeightValueByDayId and buildDayJson.
     */
    private static int lastDayId;

    /**
     * The first construction builds the store; later calls reuse it unless they come from another
     * application (a host that starts the app again). A null context falls back to NetSdk's, and
     * the application context is kept so no Activity is held by the static field.
     */
    public DataManager(Context ctx) {
        super();
        if (dataService == null || (ctx != null && ctx.getApplicationContext() != appContext)) {
            if (ctx == null)
                ctx = NetSdk.getAppContext();
            else
                ctx = ctx.getApplicationContext();
            // Reached only when the caller passed null and NetSdk has no context either.
            if (ctx == null)
                throw new RuntimeException("context can't be null");
            appContext = ctx;
            dataService = new DataStore(appContext);
        }
    }

    /** Reopens the store and drops the cached entries, so the next reads see what others wrote. */
    public static void resetService() {
        if (appContext != null)
            dataService = new DataStore(appContext);
        // Cleared keys make the next lookup of an ordinary key miss and read from the new store.
        cachedDayKey = -1;
        cachedValueKey = -1;
        cachedTimeKey = -1;
        cachedDateKey = -1;
    }

    private long __getFirstSampleTime() {
        return dataService.getFirstTime();
    }

    private WeightRecord __queryDayRecord(long time) {
        return dataService.getBackup(time);
    }

    public static void closeService() {
        ActivityTracker.disconnect();
    }

    public static void clearMinDayId() {
        minDayId = -1;
    }

    /**
     * Combines the store's getVersion (via getMaxDayId) with the day index of the first sample
     * time, treating 0 as absent in both. Both present gives the smaller, for example first sample
     * on day 19000 and version 19005 give 19000; only the sample time gives its day; only the
     * version gives the version; neither gives -1.
     */
    private int computeMinDayId() {
        long ret = 0;

        long firstDayId = getMaxDayId();
        long minFirstSampleTime = __getFirstSampleTime();

        if (minFirstSampleTime != 0 && firstDayId != 0) {
            long dayId = CommonUtils.getDayIndex(minFirstSampleTime);
            ret = Math.min(dayId, firstDayId);
        } else if (minFirstSampleTime != 0)
            ret = CommonUtils.getDayIndex(minFirstSampleTime);
        else if (firstDayId == 0)
            ret = -1;
        else
            ret = firstDayId;
        return (int) ret;
    }

    private boolean __saveDayRecord(WeightRecord dayRecord) {
        return dataService.saveWeight(dayRecord);
    }

    /**
     * Leaves the plan unchanged when it has no day items. Otherwise duration and distance come
     * from buildTotals, the weight change from computeDayDiff, the total count from days whose
     * item values are non-zero, and the finish count from days up to today whose first item has a
     * workout start.
     */
    private void fillDayStats(TrainingPlan trainingDay) {
        final List<TrainingPlan.DayData> weeks = trainingDay.getDayItems();
        if (weeks != null && weeks.size() > 0) {
            final DayTotals dayTotals = buildTotals(weeks);
            trainingDay.setDuration(dayTotals.sumA);
            trainingDay.setDistance(dayTotals.sumB);
            trainingDay.setWeightDiff(computeDayDiff(trainingDay).intValue());
            int nDays = countNonEmptyDays(weeks);
            trainingDay.setTotalCount(nDays);
            nDays = countRecordedDays(weeks);
            trainingDay.setFinishCount(nDays);
        }
    }

    public ArrayList<TimeRange> getActivities(DailyRecord dayRecord, int type) {
        return ActivityRecorder.fetchDayHistory(dataService, dayRecord, type);
    }

    public long getWorkoutCount(long time1, long time2, int type) {
        return ActivityRecorder.sumHistory(dataService, time1, time2, type);
    }

    /**
     * Ranges wider than 86400 go to loadDiariesWithin; shorter ones use their midpoint to pick one
     * day, for example 1000 to 2000 looks up the day holding 1500, and the list is empty when that
     * day has no record.
     */
    public ArrayList<DailyRecord> getRecordsByTime(long time1, long time2, long calorieOffset) {
        ArrayList<DailyRecord> dayRecords = null;
        if (time2 - time1 > 86400) {
            dayRecords = ActivityRecorder.loadDiariesWithin(dataService, time1, time2,
                    calorieOffset);
        } else {
            dayRecords = new ArrayList<DailyRecord>();
            long startDayTime = (time1 + time2) / 2;
            DailyRecord dayRecord = ActivityRecorder.findDiaryOfDay(dataService, startDayTime,
                    calorieOffset);
            if (dayRecord != null)
                dayRecords.add(dayRecord);
        }
        return dayRecords;
    }

    public ArrayList<EventRecord> queryItemRecords(long date, long limit) {
        return dataService.getItemsInRange(date, limit);
    }

    public ArrayList<WorkoutEntry> getRecordsByDate(long date, int limit) {
        return dataService.getWeightsFor(date, limit);
    }

    public ActivityStats getDayRecord(long startId) {
        ActivityStats activityStats = dataService.getEntry(startId);
        return activityStats;
    }

    public ArrayList<HeartRateEntry> getHeartRateRecords(long time) {
        return dataService.getItems(time);
    }

    public ArrayList<HeartRateEntry> getSegmentsByTime(long time, long endTime) {
        ArrayList<HeartRateEntry> actSegs = HealthSyncRecord.collectRecords(dataService, 1, time,
                endTime);
        return actSegs;
    }

    public DailyRecord getRecordByTime(long time, long time2) {
        return dataService.getMinimum(time, time2);
    }

    public DailyRecord getDailyRecord(long time, long calorieOffset) {
        DailyRecord dayRecord = ActivityRecorder.findDiaryOfDay(dataService, time, calorieOffset);
        return dayRecord;
    }

    /**
     * The same key asked within 5000 ms returns the cached plan; an older entry is fetched again,
     * and a different key is always fetched and becomes the cached key.
     */
    public TrainingPlan getDayStats(long dateKey) {
        if (dateKey == cachedDateKey) {
            synchronized (cachedDateTime) {
                if ((System.currentTimeMillis() - cachedDateTime) > 5000) {
                    cachedDateEntry = dataService.getQueryById(dateKey);
                    cachedDateTime = System.currentTimeMillis();
                    return cachedDateEntry;
                }
            }
            return cachedDateEntry;
        }
        cachedDateEntry = dataService.getQueryById(dateKey);
        cachedDateTime = System.currentTimeMillis();
        cachedDateKey = dateKey;
        return cachedDateEntry;
    }

    public TrainingPlan.TrainingItem getDayStatsRecord(long itemId) {
        TrainingPlan.TrainingItem item = dataService.getQueryItem(itemId);
        return item;
    }

    public ArrayList<EventRecord> getAllItems() {
        return dataService.getAllEntries();
    }

    public ArrayList<DiaryDevice> queryDayStats(long startId) {
        return dataService.getJournal(startId);
    }

    /**
     * Converts a time in seconds to its day index and returns that day's weight, or -1.
     */
    public int getDayIdValue(long time) {
        int dayId = CommonUtils.getDayIndex(time);
        return findWeightValueByDayId(dayId);
    }

    /**
     * Returns -1 for days outside minDayId to today. A stored weight is returned as is; today
     * without one gets the profile weight times 1000, which is stored. An earlier day walks back
     * to the nearest day with a stored weight or a daily record and stores that weight for every
     * day up to the requested one, so asking day 105 with data on day 102 stores days 102 to 105.
     */
    public int findWeightValueByDayId(int dayId) {
        if (minDayId == -1) {
            minDayId = computeMinDayId();
        }
        // Current time in seconds, the unit getDayIndex receives everywhere in this class.
        long curTime = Calendar.getInstance().getTimeInMillis() / 1000;
        lastDayId = CommonUtils.getDayIndex(curTime);
        // With no data at all the range shrinks to today alone.
        if (minDayId == -1)
            minDayId = lastDayId;
        boolean bRet = (dayId >= minDayId && dayId <= lastDayId);
        if (!bRet)
            return -1;
        WeightRecord dayRecord = this.__queryDayRecord(dayId);
        if (dayRecord != null)
            return (int) dayRecord.getWeight();

        int startDay = dayId;

        // Only today is filled from the profile; earlier days are filled from older data.
        if (dayId == lastDayId) {
            int profileWeight = Math.round(1000 * WatchSettings.getInstance(appContext)
                    .getProfileWeight());
            this.__saveDayRecord(new WeightRecord(dayId, profileWeight));
            return profileWeight;
        }
        int bReady = 0;
        // dayId is decremented in place, so after a break it holds the day where data was found,
        // which the save loop below starts from.
        for (; dayId >= minDayId; dayId--) {
            dayRecord = this.__queryDayRecord(dayId);
            if (dayRecord != null) {
                bReady = 1;
                break;
            }
            long fromTime = CommonUtils.getDayTimestamp(dayId);
            // One second before the next day's start, so the range covers exactly one day.
            long toTime = CommonUtils.getDayTimestamp(dayId + 1) - 1;
            List<DailyRecord> list = getRecordsByTime(fromTime, toTime, 1);
            if (!list.isEmpty()) {
                DailyRecord record = list.get(0);
                // The record's weight is scaled by 1000 and rounded, the same scale as stored
                // weights.
                dayRecord = new WeightRecord(dayId, Math.round(record.getWeight() * 1000));
                bReady = 1;
                break;
            }
        }
        // Nothing found back to minDayId returns -1 and stores nothing.
        if (bReady == 0 || dayRecord == null)
            return -1;
        int weight = (int) dayRecord.getWeight();
        // Includes the found day itself, so a weight taken from a daily record is stored for that
        // day too.
        for (int i = dayId; i <= startDay; i++)
            this.__saveDayRecord(new WeightRecord(i, dayRecord.getWeight()));
        return weight;
    }

    /**
     * Returns the store's getVersion, which computeMinDayId treats as a day index with 0 meaning
     * none.
     */
    public long getMaxDayId() {
        return dataService.getVersion();
    }

    /**
     * Re-fetches the same key after 200 ms; within that window it still fetches when the cached
     * entry is null, so a missing record is retried on each call.
     */
    public ExerciseSummary queryTimeRecord(long timeKey) {
        if (timeKey == cachedTimeKey) {
            synchronized (cachedTimeTime) {
                if ((System.currentTimeMillis() - cachedTimeTime) > 200) {
                    cachedTimeEntry = dataService.getLatestRecord(timeKey);
                    cachedTimeTime = System.currentTimeMillis();
                    return cachedTimeEntry;
                }
            }
            if (cachedTimeEntry == null)
                cachedTimeEntry = dataService.getLatestRecord(timeKey);
            return cachedTimeEntry;
        }
        cachedTimeEntry = dataService.getLatestRecord(timeKey);
        cachedTimeTime = System.currentTimeMillis();
        cachedTimeKey = timeKey;
        return cachedTimeEntry;
    }

    public long get1stRecordId(long time) {
        return dataService.getOffset(time);
    }

    /**
     * Caches the offset for one day start for 1000 ms; buildTotals treats a result of -1 as no
     * exercise.
     */
    public long getKey(long dayStartTime) {
        if (dayStartTime == cachedValueKey) {
            synchronized (cachedValueTime) {
                if ((System.currentTimeMillis() - cachedValueTime) > 1000) {
                    cachedValue = dataService.getFirstOffset(dayStartTime);
                    cachedValueTime = System.currentTimeMillis();
                    return cachedValue;
                }
            }
            return cachedValue;
        }
        cachedValue = dataService.getFirstOffset(dayStartTime);
        cachedValueTime = System.currentTimeMillis();
        cachedValueKey = dayStartTime;
        return cachedValue;
    }

    /**
     * Same one-entry cache as queryTimeRecord with a 200 ms age, but a cached null is returned
     * without retrying.
     */
    public ExerciseSummary queryKeyRecord(long currentTime) {
        if (currentTime == cachedDayKey) {
            synchronized (cachedDayTime) {
                if ((System.currentTimeMillis() - cachedDayTime) > 200) {
                    cachedDayEntry = dataService.getRecordFor(currentTime);
                    cachedDayTime = System.currentTimeMillis();
                    return cachedDayEntry;
                }
            }
            return cachedDayEntry;
        }
        cachedDayEntry = dataService.getRecordFor(currentTime);
        cachedDayTime = System.currentTimeMillis();
        cachedDayKey = currentTime;
        return cachedDayEntry;
    }

    public ArrayList<ExerciseSummary> getEntries(long startDayTime, long endDayLimit) {
        return dataService.getRecordsInRange(startDayTime, endDayLimit, 1);
    }

    public ArrayList<ChartStats> getRecordsByTime(long time) {
        return dataService.getWeightRecords(time);
    }

    public boolean findRecordByTimeAndType(long time, String type) {
        return dataService.importFile(time, type);
    }

    public DailyRecord getRecordByTime(long time, boolean getData) {
        DailyRecord dayRecord = ActivityRecorder.computeDailyRecord(dataService, time, 0, true,
                getData);
        return dayRecord;
    }

    public boolean updateRecordByTimeAndType(long time, long type, byte[] data, boolean delete) {
        return dataService.saveBlob(time, type, data, delete);
    }

    public boolean deleteDay(long time) {
        return dataService.removeEntry(time);
    }

    /**
     * Months in the plan are 1-based, hence the minus 1 for GregorianCalendar. If the start day
     * has no weight, the profile weight is stored for it and 0 is returned; otherwise the result
     * is the weight at the earlier of now and the end date minus the start weight, for example
     * 68500 minus 70000 gives -1500.
     */
    public Long computeDayDiff(TrainingPlan trainingDay) {
        Date endDate = new GregorianCalendar(trainingDay.endYear, trainingDay.endMonth - 1,
                trainingDay.endDay).getTime();
        long endTime = CommonUtils.toUnixSeconds(endDate);
        Date currentDate = Calendar.getInstance().getTime();
        long currentTime = CommonUtils.toUnixSeconds(currentDate);
        Date startDate = new GregorianCalendar(trainingDay.startYear, trainingDay.startMonth - 1,
                trainingDay.startDay).getTime();
        long startTime = CommonUtils.toUnixSeconds(startDate);
        long dReturn = 0;
        int start = getDayIdValue(startTime);
        if (start == -1) {
            WatchSettings watchSettings = WatchSettings.getInstance(appContext);
            // The profile weight is scaled to grams and rounded, as in findWeightValueByDayId.
            start = Math.round(1000 * watchSettings.getProfileWeight());
            saveDayValue(start, startTime);
            // The range bound was cached before this save, so clearing it makes the next lookup
            // recompute it instead of using the old one.
            clearMinDayId();
        } else {
            int current = getDayIdValue(Math.min(currentTime, endTime));
            dReturn = (long) (current - start);
        }
        return Long.valueOf(dReturn);
    }

    public boolean saveDayValue(int value, long dayStartTime) {
        int dayId = CommonUtils.getDayIndex(dayStartTime);
        return saveDayWeightValue(value, dayId);
    }

    /**
     * Items with a zero workoutBgnTime, no exercise key or no summary add nothing; each other item
     * adds its exercise's duration to sumA and distance to sumB.
     */
    public DayTotals buildTotals(List<TrainingPlan.DayData> weeks) {
        int ai = 0;
        int km = 0;
        for (TrainingPlan.DayData week : weeks) {
            for (TrainingPlan.TrainingItem dayItem : week.items) {
                if (dayItem == null)
                    continue;
                long exerciseId;
                if (dayItem.workoutBgnTime != 0)
                    exerciseId = getKey(dayItem.workoutBgnTime);
                else
                    exerciseId = -1;
                if (exerciseId != -1) {
                    final ExerciseSummary summary = queryKeyRecord(exerciseId);
                    if (summary != null) {
                        ai += summary.getDuration();
                        km += summary.getDistance();
                    }
                }
            }
        }
        DayTotals ret = new DayTotals();
        ret.sumA = ai;
        ret.sumB = km;
        return ret;
    }

    public boolean saveDayWeightValue(int value, int dayId) {
        return __saveDayRecord(new WeightRecord(dayId, value));
    }

    public long addQuery(TrainingPlan probe) {
        return dataService.addQuery(probe);
    }

    public boolean deleteRange(long startDate, long endLimit, long dataBlock) {
        return dataService.existsInRange(startDate, endLimit, dataBlock);
    }

    public boolean removeQuery(TrainingPlan.DayData groupData) {
        return dataService.removeQuery(groupData);
    }

    public boolean exists(long date) {
        return dataService.exists(date);
    }

    public boolean saveRecord(DailyRecord insideRecord) {
        return dataService.saveEntry(insideRecord);
    }

    public boolean isSet(long dayId) {
        return dataService.isSet(dayId);
    }

    /**
     * Takes the first plan with status 1 as the current training. Each item of type 109 then goes
     * to isSet when there is no current training or its JSON training_id differs; items whose text
     * is not valid JSON are printed and skipped.
     */
    public void refreshDayTotals() {
        ArrayList<TrainingPlan> items = dataService.getLatestItems();
        long curTrainingId = -1;
        for (int i = 0; i < items.size(); i++) {
            TrainingPlan item = items.get(i);
            if (item.getStatus() == 1) {
                curTrainingId = item.getTrainingId();
                break;
            }
        }
        ArrayList<EventRecord> targets = dataService.getAllItems();
        for (int i = 0; i < targets.size(); i++) {
            EventRecord targetData = targets.get(i);
            if (targetData.getType() == 109) {
                if (curTrainingId == -1) {
                    dataService.isSet(targetData.getDbKey());
                    continue;
                }
                String json = targetData.getTextValue();
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(json);
                    long trainingId = jsonObj.getLong("training_id");
                    if (trainingId != curTrainingId) {
                        dataService.isSet(targetData.getDbKey());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Collects the keys of type 109 items whose JSON training_id equals trainingId before calling
     * isSet on any of them, then calls clearEntry with the id.
     */
    public void deleteTraining(long trainingId) {
        ArrayList<EventRecord> targets = dataService.getAllItems();
        ArrayList<Long> keys = new ArrayList<Long>();
        for (int i = 0; i < targets.size(); i++) {
            EventRecord targetData = targets.get(i);
            if (targetData.getType() == 109) {
                String json = targetData.getTextValue();
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(json);
                    long id = jsonObj.getLong("training_id");
                    if (id == trainingId) {
                        keys.add(targetData.getDbKey());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        while (keys.size() > 0) {
            long key = keys.remove(0);
            dataService.isSet(key);
        }
        dataService.clearEntry(trainingId);
    }

    /**
     * fillDayStats runs before the save so the stored plan carries its totals, and
     * refreshDayTotals runs after it so the check sees the saved plans.
     */
    public boolean updateDay(long dayId, TrainingPlan trainingDay) {
        fillDayStats(trainingDay);
        boolean bRet = dataService.updateQuery(dayId, trainingDay);
        refreshDayTotals();
        return bRet;
    }

    public void removeByKey(long key) {
        dataService.clearBefore(key);
    }

    /**
     * Saves the items as given, without filling totals, then runs the same refresh.
     */
    public boolean updateDay(ArrayList<TrainingPlan.TrainingItem> items) {
        boolean bRet = dataService.saveQueries(items);
        refreshDayTotals();
        return bRet;
    }

    public boolean existsByName(String fileName) {
        return dataService.hasFile(fileName);
    }

    /**
     * Like updateDay, totals are filled before the replace and refreshed after it.
     */
    public boolean replaceDay(long ukey, TrainingPlan trainingDay) {
        fillDayStats(trainingDay);
        boolean bRet = dataService.replaceQuery(ukey, trainingDay);
        refreshDayTotals();
        return bRet;
    }

    public ArrayList<ExerciseSummary> getActivitysegs() {
        return dataService.getRecordsFrom(1);
    }

    public ArrayList<PointData> getSegDetails(long exerciseId, long targetKey) {
        ArrayList<PointData> segs = ActivityTracker.getMergedRecords(dataService, exerciseId,
                targetKey);
        return segs;
    }

    public boolean addTraining(ArrayList<TrainingPlan.PlanStep> planList) {
        boolean bRet = dataService.replaceQueries(planList);
        return bRet;
    }

    /**
     * Stops at the first day after today, which assumes the days are in ascending date order, and
     * counts days whose first item has a non-zero workoutBgnTime; days without items are skipped.
     */
    public int countRecordedDays(List<TrainingPlan.DayData> weeks) {
        int nCountDay = 0;
        final int today = CommonUtils.getTodayDayNumber();
        int day;
        for (TrainingPlan.DayData week : weeks) {
            day = CommonUtils.getDayNumberOf(week.year, week.month, week.day);
            if (today < day)
                break;
            List<TrainingPlan.TrainingItem> items = week.items;
            if (items == null || items.size() == 0)
                continue;
            if (items.get(0).workoutBgnTime != 0) {
                nCountDay++;
            }
        }
        return nCountDay;
    }

    public boolean updateEntry(long groupId, ExerciseSummary exerciseData, long userId) {
        return dataService.saveTimedRecord(groupId, exerciseData, userId);
    }

    /**
     * Counts days whose items' values sum to non-zero, for example values 0 and 0 skip a day while
     * 0 and 5 count it.
     */
    public int countNonEmptyDays(List<TrainingPlan.DayData> weeks) {
        int nCountDay = 0;

        for (TrainingPlan.DayData week : weeks) {
            List<TrainingPlan.TrainingItem> items = week.items;
            if (items == null || items.size() == 0)
                continue;
            long total = 0;
            for (TrainingPlan.TrainingItem trainingDayItem : items)
                total += trainingDayItem.getValue();
            if (total == 0)
                continue;
            nCountDay++;
        }
        return nCountDay;
    }

    /**
     * Uses the same range set-up as findWeightValueByDayId, then keeps only the last 14 days; each
     * lookup may also store filled-in weights. The result is a JSON object with ver, minDayID and
     * a weight_g array holding -1 for unknown days, or an empty string when building it fails.
     */
    public String buildDayJson() {
        if (minDayId == -1) {
            minDayId = computeMinDayId();
        }
        long curTime = Calendar.getInstance().getTimeInMillis() / 1000;
        lastDayId = CommonUtils.getDayIndex(curTime);
        if (minDayId == -1)
            minDayId = lastDayId;
        String sDay = "";
        try {
            int currentMinDayId = minDayId;
            int sendDayNum = 14;
            // Example: minDayId 100 and today 120 give a start of max(100, 107) = 107, so days 107
            // to 120 make 14 entries.
            currentMinDayId = Math.max(currentMinDayId, lastDayId - sendDayNum + 1);
            final JSONArray weights = new JSONArray();
            for (int dayId = currentMinDayId; dayId <= lastDayId; ++dayId) {
                final int weight = this.findWeightValueByDayId(dayId);
                weights.put(weight);
            }
            final JSONObject calendar = new JSONObject();
            calendar.put("ver", 1);
            calendar.put("minDayID", currentMinDayId);
            calendar.put("weight_g", weights);
            sDay = calendar.toString();
        } catch (final JSONException e) {
        }
        return sDay;
    }

    public boolean deleteByKey(String fileName) {
        return dataService.deleteFile(fileName);
    }

    public void exportRecords(WatchSettings watchSettings) {
        HealthSyncRecord.updateNetDb(null, dataService, watchSettings, 0);
    }

    public ArrayList<EventRecord> getAllEntries() {
        return dataService.getAllItems();
    }

    public ArrayList<WorkoutEntry> getEntriesForTime(long exerciseId) {
        return dataService.getListById(exerciseId);
    }

    public ArrayList<TrainingPlan> getDays() {
        return dataService.getLatestItems();
    }

    public ArrayList<BlobStore.BlobRecord> getSummaries(long startTime, long endTime,
            long calorieOffset) {
        return dataService.listSummaries(startTime, endTime, calorieOffset);
    }

    public SyncConfig getSummary(long updateTime) {
        return dataService.getRecord(updateTime);
    }

    public long getSumForDay(int datapointType, long sumStarttime, long rangeTime) {
        return dataService.countEntries(datapointType, sumStarttime, rangeTime);
    }

    public ArrayList<TimeRange> getEntriesForDay(int datapointType, long sumStarttime,
            long rangeTime) {
        return ActivityRecorder.fetchHistory(dataService, datapointType, sumStarttime, rangeTime);
    }

    public long getLastSyncValue() {
        return dataService.getCount();
    }

    /** The stored waypoints of a workout (latitude in avgSpeed, longitude in maxSpeed). */
    public ArrayList<WorkoutSummary> getDayTotals(long workoutId) {
        return dataService.getWaypoints(workoutId);
    }
}
