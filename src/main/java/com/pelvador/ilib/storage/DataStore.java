package com.pelvador.ilib.storage;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import app.util.CommonUtils;

/**
 * Public entry to the local database: each call runs the matching operation of the package's
 * CacheManager, which owns the tables.
 */
public class DataStore {
    private final CacheManager cache;

    public DataStore(Context context) {
        cache = new CacheManager(context);
    }

    // --- daily records (DiaryInfo) ---

    /**
     * Stores a day's record. A record without id (one built for a page) becomes its day's record
     * only when the day has none, so each day keeps one record and a page doesn't replace it.
     */
    public boolean saveEntry(DailyRecord record) {
        if (record.getRecordId() <= 0) {
            long date = record.getDate();
            DailyRecord stored = cache.getFileAt(CommonUtils.getDayStartTimestamp(date), CommonUtils.getDayEndTimestamp(date));
            if (stored != null) return false;
            record.setRecordId(cache.countFilesOf(date));
        }
        return cache.saveFile(record.getRecordId(), record);
    }

    public DailyRecord getMinimum(long startTime, long endTime) {
        return cache.getFileAt(startTime, endTime);
    }

    public DailyRecord getFile(long recordId) {
        return cache.getFile(recordId);
    }

    public DailyRecord getCurrentFile() {
        return cache.getCurrentFile();
    }

    public ArrayList<DailyRecord> listFilesInRange(long startTime, long endTime) {
        return cache.listFilesInRange(startTime, endTime);
    }

    public ArrayList<DailyRecord> listFilesBetween(long startTime, long endTime, long limit) {
        return cache.listFilesBetween(startTime, endTime, limit);
    }

    public boolean removeFile(long recordId) {
        return cache.deleteFile(recordId);
    }

    public long getCount() {
        return cache.getLastFileId();
    }

    public long getOffset(long diaryId) {
        return cache.sumFlags(diaryId);
    }

    public SyncConfig getRecord(long diaryId) {
        return cache.getFirstOf(diaryId);
    }

    public boolean updateStatus(long diaryId, SyncConfig status) {
        return cache.updateStatus(diaryId, status);
    }

    public ArrayList<DiaryDevice> getJournal(long diaryId) {
        return cache.listIndexes(diaryId);
    }

    public boolean saveDiaryDevice(long diaryId, DiaryDevice device) {
        return cache.saveEntry(diaryId, device);
    }

    // --- weight (WeightInfo) ---

    public boolean saveWeight(WeightRecord record) {
        return cache.saveUnit(record);
    }

    public WeightRecord getBackup(long dayId) {
        return cache.getUnit(dayId);
    }

    public long getVersion() {
        return cache.getUnitCount();
    }

    // --- workouts (SportWorkoutInfo and the tables keyed by workout id) ---

    /** Adds a workout of the given type starting at startTime; returns its id. */
    public long addWorkout(long startTime, int type) {
        return cache.getCount(startTime, type);
    }

    public boolean saveTimedRecord(long workoutId, ExerciseSummary summary, long fields) {
        return cache.saveRecord(summary, workoutId);
    }

    public ExerciseSummary getRecordFor(long workoutId) {
        return cache.getItemEntry(workoutId);
    }

    /** The workout that started at startTime (as a plan day's training keeps it). */
    public ExerciseSummary getLatestRecord(long startTime) {
        return cache.getPageSpan(startTime);
    }

    public ExerciseSummary getRecordAt(long startTime) {
        return cache.getPageSpan(startTime);
    }

    public long getFirstOffset(long startTime) {
        return cache.getTotal(startTime);
    }

    public ArrayList<ExerciseSummary> getRecordsInRange(long startTime, long endTime, long minDuration) {
        return cache.queryRecords(startTime, endTime, minDuration);
    }

    public ArrayList<ExerciseSummary> getRecordsOverlapping(long startTime, long endTime) {
        return cache.queryRange(startTime, endTime);
    }

    public ArrayList<ExerciseSummary> getRecordsFrom(long fromTime) {
        return cache.listItems(fromTime);
    }

    /** Deletes the graph points of a workout. */
    public boolean exists(long workoutId) {
        return cache.hasRow(workoutId);
    }

    public void clearBefore(long workoutId) {
        cache.evictBefore(workoutId);
    }

    public ActivityStats getEntry(long workoutId) {
        return cache.getSetting(workoutId);
    }

    public boolean saveStats(long workoutId, ActivityStats stats) {
        return cache.saveOption(workoutId, stats);
    }

    public ArrayList<WorkoutEntry> getWeightsFor(long workoutId, int chartType) {
        return cache.listRows(workoutId, chartType);
    }

    public ArrayList<WorkoutEntry> getListById(long workoutId) {
        return cache.listByTime(workoutId);
    }

    public boolean saveRows(long workoutId, int chartType, ArrayList<WorkoutEntry> points) {
        return cache.saveRows(workoutId, chartType, points);
    }

    public ArrayList<HeartRateEntry> getItems(long workoutId) {
        return cache.listLinks(workoutId);
    }

    public boolean saveHeartRates(long workoutId, ArrayList<HeartRateEntry> entries) {
        return cache.saveFolders(workoutId, entries);
    }

    public ArrayList<HeartRateEntry> getHeartRatesInRange(long startTime, long endTime) {
        return cache.listFolders(startTime, endTime);
    }

    public ArrayList<ChartStats> getWeightRecords(long workoutId) {
        return cache.listLabels(workoutId);
    }

    public boolean saveGroups(long workoutId, ArrayList<ChartStats> laps) {
        return cache.saveLabels(workoutId, laps);
    }

    public ArrayList<WorkoutSummary> getWaypoints(long workoutId) {
        return cache.listTags(workoutId);
    }

    public boolean saveWaypoints(long workoutId, ArrayList<WorkoutSummary> waypoints) {
        return cache.saveTags(workoutId, waypoints);
    }

    public ArrayList<CacheItem> getDevices(long workoutId) {
        return cache.listIds(workoutId);
    }

    public boolean saveWorkoutDevice(long workoutId, CacheItem device) {
        return cache.saveItem(workoutId, device);
    }

    // --- charts and device events ---

    public long countEntries(int chartId, long startTime, long endTime) {
        return cache.countPages(chartId, startTime, endTime);
    }

    public ArrayList<TimeRange> getChartPoints(int chartId, long startTime, long endTime) {
        return cache.listPagesOfKind(chartId, startTime, endTime);
    }

    public boolean saveChartPoints(int chartId, ArrayList<TimeRange> points) {
        return cache.saveBatch(chartId, points);
    }

    public ArrayList<TimeRange> getCombinedPoints(int chartId, long startTime, long endTime) {
        return cache.listCombinedPagesOfKind(chartId, startTime, endTime);
    }

    public boolean saveCombinedPoints(int chartId, ArrayList<TimeRange> points) {
        return cache.saveRecords(chartId, points);
    }

    public long sumCombined(int chartId, long startTime, long endTime) {
        return cache.sumSizes(chartId, startTime, endTime);
    }

    /** Time of the oldest daily record (the synced days), 0 when there is none. */
    public long getFirstTime() {
        return cache.countFiles();
    }

    public ArrayList<PointData> getDeviceEvents(long startTime, long endTime) {
        return cache.listHistoryRange(startTime, endTime);
    }

    public boolean saveDeviceEvent(PointData event) {
        return cache.deleteItem(event);
    }

    // --- events (EventLog) ---

    public long addItem(EventRecord item) {
        return cache.insertNode(item);
    }

    public ArrayList<EventRecord> getAllItems() {
        return cache.listNodes();
    }

    public ArrayList<EventRecord> getAllEntries() {
        return cache.listNodes();
    }

    public ArrayList<EventRecord> getItemsInRange(long startTime, long endTime) {
        return cache.listNodesInRange(startTime, endTime);
    }

    public boolean isSet(long eventId) {
        return cache.hasNode(eventId);
    }

    // --- service state (LoggerServiceInfo) ---

    public boolean updateSetting(LoggerServiceInfo info) {
        return cache.saveSetting(info);
    }

    public LoggerServiceInfo getSetting() {
        return cache.getNode();
    }

    // --- chat messages (FitPalsMsgInfo) ---

    public long addRecord(MessageRecord message) {
        return cache.addRecord(message);
    }

    public ArrayList<MessageRecord> getItemsFor(long senderId) {
        return cache.listSegments(senderId);
    }

    /** Messages between the two users; none while the user has no id (not logged in). */
    public ArrayList<MessageRecord> getPageItemsInRange(String senderId, long receiverId) {
        if (senderId == null || senderId.isEmpty()) return new ArrayList<MessageRecord>();
        return cache.listSegmentsInRange(Long.parseLong(senderId), receiverId);
    }

    public ArrayList<MessageRecord> getLogs(long senderMac, long receiverMac, long senderNo, long receiverNo) {
        return cache.listGroups(senderMac, receiverMac, senderNo, receiverNo);
    }

    public void removeItem(long id) {
        cache.deleteLabel(id);
    }

    public void removeById(long senderId) {
        cache.deleteGroup(senderId);
    }

    public void removeOlder(long receiverId) {
        cache.deletePages(receiverId);
    }

    // --- training plans ---

    public long addQuery(TrainingPlan plan) {
        return cache.insertLine(plan);
    }

    public TrainingPlan getQueryById(long id) {
        return cache.getLine(id);
    }

    public TrainingPlan getQuery(int status) {
        return cache.getLineAt(status);
    }

    public ArrayList<TrainingPlan> getLatestItems() {
        return cache.listSummaries();
    }

    public TrainingPlan.TrainingItem getQueryItem(long workoutBgnTime) {
        return cache.getItemInfo(workoutBgnTime);
    }

    public boolean updateQuery(long id, TrainingPlan plan) {
        return cache.updateLine(id, plan);
    }

    public boolean replaceQuery(long id, TrainingPlan plan) {
        return cache.saveLine(id, plan);
    }

    public boolean removeQuery(TrainingPlan.DayData day) {
        return cache.removeItem(day);
    }

    public boolean saveQueries(ArrayList<TrainingPlan.TrainingItem> items) {
        return cache.saveAllLines(items);
    }

    public boolean replaceQueries(ArrayList<TrainingPlan.PlanStep> weeks) {
        return cache.updateAllLines(weeks);
    }

    public boolean importFile(long id, String name) {
        return cache.renameItem(id, name);
    }

    public void clearEntry(long id) {
        cache.deleteLine(id);
    }

    // --- blobs (BlobInfo) ---

    public boolean saveBlob(long time, long type, byte[] data, boolean replace) {
        return cache.storeBlob(time, type, -1, data, replace);
    }

    public ArrayList<BlobStore.BlobRecord> listSummaries(long startTime, long endTime, long type) {
        return cache.listHistory(startTime, endTime, type);
    }

    public BlobStore.BlobRecord getSummary(long type) {
        return cache.getSlot(type);
    }

    public boolean existsInRange(long startTime, long endTime, long type) {
        return cache.hasPage(startTime, endTime, type);
    }

    public boolean removeEntry(long id) {
        return cache.hasItem(id);
    }

    // --- backup ---

    public boolean hasFile(String backupPath) {
        return cache.backupTo(backupPath);
    }

    public boolean deleteFile(String backupPath) {
        return cache.restoreFrom(backupPath);
    }

    public void setProgressListener(int start, int end, ProgressListener listener) {
        cache.setProgressListener(start, end, listener);
    }

    public void clearProgressListener() {
        cache.clearProgressListener();
    }

    /** Exports the data of [startTime, endTime] to XML files in the cache directory. */
    public ArrayList<File> exportFiles(long startTime, long endTime, boolean allWeights) {
        return cache.collectFiles(startTime, endTime, allWeights);
    }

    /** Imports XML files made by exportFiles, replacing the data of their span. */
    public boolean importFiles(ArrayList<File> files) {
        return cache.cleanFiles(files);
    }
}
