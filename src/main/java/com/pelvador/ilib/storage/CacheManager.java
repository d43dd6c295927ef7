/*
 * Keeps one SQLite database open and reaches it through a set of table objects that all share the
 * same handle, with nearly every method synchronized on the manager and forwarding to a single
 * table. backupTo and restoreFrom copy the raw database file, and restoreFrom then reopens the
 * database and rebuilds every table object. collectFiles exports the tables to XML files in the
 * app cache directory. cleanFiles deletes the rows in the time range of an incoming backup before
 * importing its files. Both read the progress range and listener set by setProgressListener, so
 * that call should come first.
 */
package com.pelvador.ilib.storage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import com.pelvador.ilib.backup.BackupManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * 本地緩存數據管理，操作介面主要是CRUD(Add/Read/Update/Delete)
 */

class CacheManager {

    private final String tag = CacheManager.class.getSimpleName();

    /**
     * Opened in initTables and handed to every table constructor; restoreFrom closes and replaces
     * it, so the tables must be rebuilt whenever it changes.
     */
    private SQLiteDatabase database; // SQLite物件
    private DatabaseHelper databaseHelper; //Database設定類
    private Context context;

    private FileTable fileTable;
    private EntryTable entryTable;
    private HeartRateStore labelTable;
    private SportGraphTable blobTable;
    private ChartInfoCache pageTable;
    private CombinedChartCache hashTable;
    private DeviceInfoTable thumbnailTable;
    private DevEventTable nodeTable;
    private ChartExStore indexTable;
    private EventLogTable folderTable;
    private MessageTable groupTable;

    private SportWaypointTable tagTable;
    private WeightTable lineTable;
    private SportGraphExInfoTable linkTable;
    private LoggerServiceInfoTable settingTable;

    private BlobStore historyTable;
    private SportDeviceInfoTable itemTable;
    private SportLapsTable unitTable;
    private TrainingTable summaryTable;
    private TrainingDayTable recordTable;
    private WeekDataTable listTable;
    private TrainingActionTable segmentTable;
    private TrainingItemTable statusTable;
    private SportHrZoneTable slotTable;

    /**
     * Together with progressStart and progressEnd, set by setProgressListener and read by
     * collectFiles and cleanFiles to spread their reports over that range; clearProgressListener
     * drops only the listener and leaves the range.
     */
    private ProgressListener progressListener; //backup時會使用的ProgressListener
    private int progressStart;
    private int progressEnd;

    /**
     * Assigned by backupTo and restoreFrom; each stream is closed through the channel taken from
     * it, since closing a FileChannel closes the stream it came from.
     */
    private FileInputStream inputStream;
    private FileOutputStream outputStream;

    /**
     * Time window that cleanFiles reads from a diary backup file; valid stays false unless the
     * reader sets it, and cleanFiles gives up on a false value. It is a separate type from
     * com.pelvador.ilib.storage.TimeRange, which the chart methods below name in full because this
     * nested class shadows the simple name.
     */
    static class TimeRange {
        public boolean valid = false;
        long startTime = 0;
        long endTime = 0;
    }

    /**
     * Opens the database and builds every table while the object is being constructed.
     */
    CacheManager(Context context) {
        this.context = context;
        initTables(context);
    }

    private void initTables(Context context) {
        // The same file name is rebuilt through getDatabasePath in backupTo and restoreFrom, so
        // all three places must change together.
        databaseHelper = new DatabaseHelper(context, "q60_db_v01.db", null, 74);//產生Database
        database = databaseHelper.getWritableDatabase();
        //各Table物件建立
        fileTable = new FileTable(database);
        entryTable = new EntryTable(database);
        blobTable = new SportGraphTable(database);
        labelTable = new HeartRateStore(database);
        tagTable = new SportWaypointTable(database);
        itemTable = new SportDeviceInfoTable(database);
        linkTable = new SportGraphExInfoTable(database);
        settingTable = new LoggerServiceInfoTable(database);
        unitTable = new SportLapsTable(database);
        lineTable = new WeightTable(database);
        historyTable = new BlobStore(database);
        summaryTable = new TrainingTable(database);
        recordTable = new TrainingDayTable(database);
        listTable = new WeekDataTable(database);
        segmentTable = new TrainingActionTable(database);
        statusTable = new TrainingItemTable(database);
        thumbnailTable = new DeviceInfoTable(database);
        pageTable = new ChartInfoCache(database);
        hashTable = new CombinedChartCache(database);
        indexTable = new ChartExStore(database);
        nodeTable = new DevEventTable(database);
        folderTable = new EventLogTable(database);
        groupTable = new MessageTable(database);
        slotTable = new SportHrZoneTable(database);
    }

    /**
     * Removes the rows tied to the single workout id foldersChecked from the entry, waypoint,
     * heart rate, graph, device info, graph extra info, lap and heart rate zone tables.
     */
    synchronized void evictBefore(long foldersChecked){
        entryTable.deleteWorkout(foldersChecked);
        tagTable.deleteByWorkoutId(foldersChecked);
        labelTable.deleteWorkout(foldersChecked);
        blobTable.deleteByWorkout(foldersChecked);
        itemTable.deleteByWorkoutId(foldersChecked);
        linkTable.deleteByWorkoutId(foldersChecked);
        unitTable.deleteLapsForWorkout(foldersChecked);
        slotTable.deleteByWorkout(foldersChecked);
    }

    protected synchronized ArrayList<ExerciseSummary> queryRange(long containerId, long screensSent){
        return entryTable.queryBetween(containerId,screensSent);
    }

    /**
     * Copies the live database file byte for byte to backupPath, overwriting that file while the
     * database stays open. Returns true only after both channels close without an IOException; an
     * IOException is printed and gives false.
     */
    synchronized boolean backupTo(String backupPath) {
        File currentDB = new File(context.getDatabasePath("q60_db_v01.db").toString());
        boolean result = false;
        try {
            inputStream = new FileInputStream(currentDB.toString());//來源
            outputStream = new FileOutputStream(backupPath);//Backup的檔案路徑
            FileChannel in = inputStream.getChannel();
            FileChannel out = outputStream.getChannel();
            // Copies in.size() bytes into the target starting at its position 0; the size is read
            // once, at this point.
            out.transferFrom(in, 0, in.size());
            in.close();
            out.close();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Forwards to the workout summary table with the extra cumulativeInterval bound, holding the
     * monitor for the whole table call like the other forwarders here.
     */
    synchronized ArrayList<ExerciseSummary> queryRecords(long containerId, long screensSent, long cumulativeInterval) {
        return entryTable.queryRecords(containerId,screensSent,cumulativeInterval);
    }

    /**
     * Writes XML exports into the app cache directory and returns them in the order they were
     * written, with userId and entryId bounding the time range each table queries. The listener
     * range is cut into 16 equal steps, one for each of the sixteen exports that run when both
     * diary and workout rows exist. Progress is reported before each export. Cancellation is
     * checked before every step and returns the files written so far.
     */
    ArrayList<File> collectFiles(long userId, long entryId, boolean loadPoints) {
        File targetDir = this.context.getApplicationContext().getCacheDir();
        ArrayList<File> exportedFiles = new ArrayList<File>();
        int range = progressEnd - progressStart;
        // Integer division drops the remainder: start 20 and end 100 give each 5 and reports 20,
        // 25, up to 95, while a range of 50 gives each 3; any range under 16 gives 0, so every
        // report equals the start.
        int each = range / 16;
        int currentProgress = progressStart;
        boolean hasFiles = false;
        ArrayList<Long> fidList = new ArrayList<Long>();
        boolean hasWorkouts = false;
        ArrayList<Long> widList = new ArrayList<Long>();
        // Each block releases the monitor when it ends, so other synchronized calls can run
        // between export steps; the chart, graph, heart rate and waypoint steps run without taking
        // it at all.
        synchronized (this) {
            if (BackupManager.isCancelled()) return exportedFiles;
            if (progressListener != null) progressListener.onProgress(currentProgress);
            currentProgress += each;
            // The diary ids gathered here feed the sync config and device exports below, and an
            // empty result skips all five diary-linked exports.
            ArrayList<DailyRecord> fileList = fileTable.queryRecords(userId, entryId);
            if (fileList.size() == 0) hasFiles = false;
            else hasFiles = true;
            for (DailyRecord next: fileList) {
                fidList.add(next.getRecordId());
            }
            // Falls back to "unknown" when the package lookup fails; the version goes into the
            // diary export together with the fixed "Android" and "3.0.0" strings.
            String versionName = "unknown";
            try {
                PackageInfo info = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            exportedFiles.addAll(fileTable.exportToXml(userId,entryId,targetDir,"Android","3.0.0",versionName));// Make file List
        }
        if (hasFiles) {
            synchronized (this) {
                if (BackupManager.isCancelled()) return exportedFiles;
                if (progressListener != null) progressListener.onProgress(currentProgress);
                currentProgress += each;
                exportedFiles.addAll(indexTable.exportToXml(fidList, targetDir));
            }
            // Chart and event exports start 86400 below userId, so their window reaches that much
            // earlier than the diary query: for userId 1000000 they begin at 913600. cleanFiles
            // uses the same offset when it deletes, so export and delete cover the same rows.
            long cacheStartTs = userId-86400L;
            if (BackupManager.isCancelled()) return exportedFiles;
            if (progressListener != null) progressListener.onProgress(currentProgress);
            currentProgress += each;
            exportedFiles.addAll(pageTable.exportChartFiles(cacheStartTs, entryId, targetDir));
            if(BackupManager.isCancelled()) return exportedFiles;
            if(progressListener != null) progressListener.onProgress(currentProgress);
            currentProgress += each;
            exportedFiles.addAll(hashTable.exportChartFiles(cacheStartTs, entryId, targetDir));
            synchronized (this) {
                if (BackupManager.isCancelled()) return exportedFiles;
                if (progressListener != null) progressListener.onProgress(currentProgress);
                currentProgress += each;
                exportedFiles.addAll(nodeTable.exportEvents(cacheStartTs, entryId, targetDir));
            }
            synchronized (this) {
                if(BackupManager.isCancelled()) return exportedFiles;
                if(progressListener != null) progressListener.onProgress(currentProgress);
                currentProgress += each;
                exportedFiles.addAll(thumbnailTable.exportFiles(fidList, targetDir));
            }
        }
        synchronized (this) {
            if (BackupManager.isCancelled()) return exportedFiles;
            if (progressListener != null) progressListener.onProgress(currentProgress);
            currentProgress += each;
            // The workout ids gathered here key the six workout-linked exports below, and the
            // workout summary XML is written only when at least one workout exists.
            ArrayList<ExerciseSummary> workouts = entryTable.queryRange(userId, entryId);
            if (workouts.size() == 0) hasWorkouts = false;
            else hasWorkouts = true;
            if (hasWorkouts) {
                for (ExerciseSummary next : workouts) {
                    widList.add(next.getWorkoutId());  //workoutID
                }
                exportedFiles.addAll(entryTable.exportToXml(userId, entryId, targetDir));
            }
        }
        if (hasWorkouts) {
            synchronized(this) {
                if (BackupManager.isCancelled()) return exportedFiles;
                if (progressListener != null) progressListener.onProgress(currentProgress);
                currentProgress += each;
                exportedFiles.addAll(itemTable.exportToXml(widList, targetDir));
            }
            synchronized(this) {
                if (BackupManager.isCancelled()) return exportedFiles;
                if (progressListener != null) progressListener.onProgress(currentProgress);
                currentProgress += each;
                exportedFiles.addAll(linkTable.exportToXml(widList, targetDir));
            }
            if (BackupManager.isCancelled()) return exportedFiles;
            if (progressListener != null) progressListener.onProgress(currentProgress);
            currentProgress += each;
            exportedFiles.addAll(blobTable.exportToXmlFiles(widList, targetDir));
            if (BackupManager.isCancelled()) return exportedFiles;
            if (progressListener != null) progressListener.onProgress(currentProgress);
            currentProgress += each;
            exportedFiles.addAll(labelTable.exportToXml(widList, targetDir));
            if (BackupManager.isCancelled()) return exportedFiles;
            if (progressListener != null) progressListener.onProgress(currentProgress);
            currentProgress += each;
            exportedFiles.addAll(tagTable.exportFiles(widList, targetDir));
            synchronized(this) {
                if (BackupManager.isCancelled()) return exportedFiles;
                if (progressListener != null) progressListener.onProgress(currentProgress);
                currentProgress += each;
                exportedFiles.addAll(unitTable.exportLaps(widList, targetDir));
            }
        }
        // The weight, training and blob exports run whether or not any diaries or workouts were
        // found; loadPoints reaches only the weight export.
        synchronized(this) {
            if (BackupManager.isCancelled()) return exportedFiles;
            if (progressListener != null) progressListener.onProgress(currentProgress);
            currentProgress += each;
            exportedFiles.addAll(lineTable.exportToXml(userId, entryId, targetDir, loadPoints));
        }
        synchronized(this) {
            if (BackupManager.isCancelled()) return exportedFiles;
            if (progressListener != null) progressListener.onProgress(currentProgress);
            currentProgress += each;
            exportedFiles.addAll(summaryTable.exportToXml(userId, entryId, targetDir));
        }
        synchronized(this) {
            if (BackupManager.isCancelled()) return exportedFiles;
            if (progressListener != null) progressListener.onProgress(currentProgress);
            currentProgress += each;
            exportedFiles.addAll(historyTable.exportToXml(userId, entryId, targetDir));
        }
        return exportedFiles;
    }

    synchronized ArrayList<ChartStats> listLabels(long WorkoutId) {
        return unitTable.queryLapsForWorkout(WorkoutId);
    }

    synchronized ArrayList<ExerciseSummary> listItems(long ownerKey) {
        return entryTable.queryByOwner(ownerKey);
    }

    synchronized boolean renameItem(long id, String name) {
        return summaryTable.updateName(id, name);
    }

    /**
     * Closes the open database, then overwrites its file with the bytes at backupPath. Whether or
     * not the copy succeeds, the database is reopened and every table object rebuilt, because the
     * old ones hold the closed handle. Returns true only if the copy finished without an
     * IOException.
     */
    synchronized boolean restoreFrom(String backupPath) {
        File currentDB = new File(context.getDatabasePath("q60_db_v01.db").toString());
        boolean result = false;
        try {
            database.close();
            inputStream = new FileInputStream(backupPath);//來源
            outputStream = new FileOutputStream(currentDB.toString());
            FileChannel in = inputStream.getChannel();
            FileChannel out = outputStream.getChannel();
            out.transferFrom(in, 0, in.size());
            in.close();
            out.close();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // initTables on the next line builds a new DatabaseHelper and opens the database again, so
        // the tables end up on the handle opened there rather than this one.
        database = databaseHelper.getWritableDatabase();
        initTables(context);
        return result;
    }

    synchronized boolean storeBlob(long recorderId, long blobDate, long blobSize, byte[] blobContent, boolean isIndex) {
        return historyTable.insertBlob(recorderId, blobDate, blobSize, blobContent, isIndex);
    }

    /**
     * Imports a set of backup files. The first file the diary table recognises supplies a time
     * range, and rows inside it are deleted from every related table. Diary and workout files are
     * imported first, so their records can link the child files imported in the second pass.
     * Returns false when that range is invalid.
     */
    boolean cleanFiles(ArrayList<File> fileList) {
        TimeRange conflictRange = null;
        // Only the first recognised diary file is read; a later one does not change the range.
        for (File next: fileList) {
            if (fileTable.isBackupFile(next)) {
                conflictRange = fileTable.readTimeRange(next);
                if (conflictRange.valid == false) return false;
                break;
            }
        }
        if (conflictRange != null && conflictRange.valid) {
            synchronized(this) {
                // The diaries and workouts in the range are fetched before their rows are deleted,
                // because their ids drive the per-id deletes in the child tables below; deleting
                // first would return empty lists and leave those child rows in place.
                ArrayList<DailyRecord> diaries = fileTable.queryRecords(conflictRange.startTime, conflictRange.endTime);
                ArrayList<ExerciseSummary> workouts = entryTable.queryRange(conflictRange.startTime, conflictRange.endTime);
                fileTable.deleteRange(conflictRange.startTime, conflictRange.endTime);
                for (DailyRecord next: diaries) {
                    indexTable.deleteDiary(next.getRecordId());
                }

                // Same 86400 offset as in collectFiles, so the chart and event rows removed match
                // the window that the export writes.
                long cacheStartTs = conflictRange.startTime-86400L;
                pageTable.deleteByXRange(cacheStartTs, conflictRange.endTime);
                hashTable.deleteByXRange(cacheStartTs, conflictRange.endTime);
                nodeTable.deleteEventsBetween(cacheStartTs, conflictRange.endTime);
                for (DailyRecord next: diaries) {
                    thumbnailTable.deleteAllForDiary(next.getRecordId());
                }
                folderTable.deleteBetween(conflictRange.startTime, conflictRange.endTime);

                entryTable.deleteRange(conflictRange.startTime, conflictRange.endTime);
                for (ExerciseSummary next: workouts) {
                    itemTable.deleteByWorkoutId(next.getWorkoutId());
                }
                for (ExerciseSummary next: workouts) {
                    linkTable.deleteByWorkoutId(next.getWorkoutId());
                }
                for (ExerciseSummary next: workouts) {
                    blobTable.deleteByWorkout(next.getWorkoutId());
                }
                for (ExerciseSummary next: workouts) {
                    labelTable.deleteWorkout(next.getWorkoutId());
                }
                for (ExerciseSummary next: workouts) {
                    tagTable.deleteByWorkoutId(next.getWorkoutId());
                }
                for (ExerciseSummary next: workouts) {
                    unitTable.deleteLapsForWorkout(next.getWorkoutId());
                }
                summaryTable.deleteRange(conflictRange.startTime, conflictRange.endTime);
                historyTable.deleteByTime(conflictRange.startTime, conflictRange.endTime);
            }
        } else {
            //沒有Diary相關檔案
            for (File next: fileList) {
                // Path for a file set with no diary backup file: only the first weight file found
                // is imported, and the method returns true even when no weight file matches.
                if (lineTable.isBackupFile(next)) {
                    synchronized(this) {
                        lineTable.importFromXml(next);
                    }
                    break;
                }
            }
            return true;
        }
        ArrayList<DailyRecord> diaries = new ArrayList<DailyRecord>();
        ArrayList<ExerciseSummary> workouts = new ArrayList<ExerciseSummary>();
        // fileList cannot be empty here, since an empty list leaves conflictRange null and returns
        // above, so the division below cannot be by zero.
        int range = fileList.size();
        // Progress is kept in hundredths so small per-file steps survive integer division: with
        // start 0, end 50 and 200 files, offset is 25 and the reported value rises by 1 every four
        // imports, where a plain 50 / 200 would be 0.
        int offset = (progressEnd - progressStart) * 100 / range;
        int totalProgress = progressStart * 100;
        boolean importSport = false;
        boolean importDiary = false;
        // The first pass imports only diary files (which set importSport) and workout summary
        // files (which set importDiary), filling diaries and workouts for the later lookups. Once
        // both kinds have been imported, the loop stops at the first file matching neither, so
        // diary or workout files after that point are not imported in this pass.
        for (File next: fileList) {
            if (fileTable.isBackupFile(next)) {
                if (progressListener != null) progressListener.onProgress(totalProgress/100);
                totalProgress += offset;
                synchronized(this) {
                    fileTable.importFromXml(next, diaries);
                    importSport = true;
                }
            } else if (entryTable.isBackupFile(next)) {
                if (progressListener != null) progressListener.onProgress(totalProgress/100);
                totalProgress += offset;
                synchronized(this) {
                    entryTable.importFromXml(next, workouts);
                    importDiary = true;
                }
            } else if (importSport && importDiary) break;
        }
        if (!importSport) return false;
        //HandleDiaryFiles
        for (File next: fileList) {
            if (indexTable.matchesFileName(next)) {
                if (progressListener != null) progressListener.onProgress(totalProgress/100);
                totalProgress += offset;
                synchronized(this) {
                    indexTable.importFromXml(next, diaries);
                }
            } else if (pageTable.isChartFile(next)) {
                if (progressListener != null) progressListener.onProgress(totalProgress/100);
                totalProgress += offset;
                synchronized(this) {
                    pageTable.importXml(next, null, null);
                }
            } else if (hashTable.isChartFile(next)) {
                if (progressListener != null) progressListener.onProgress(totalProgress/100);
                totalProgress += offset;
                synchronized(this) {
                    hashTable.importXml(next, null, null);
                }
            } else if (nodeTable.matchesFileName(next)) {
                if (progressListener != null) progressListener.onProgress(totalProgress/100);
                totalProgress += offset;
                synchronized(this) {
                    nodeTable.importEvents(next);
                }
            } else if (thumbnailTable.isDeviceFile(next)) {
                if (progressListener != null) progressListener.onProgress(totalProgress/100);
                totalProgress += offset;
                synchronized(this) {
                    thumbnailTable.importXml(next, diaries);
                }
            } else if (itemTable.acceptsFile(next)) {
                if (progressListener != null) progressListener.onProgress(totalProgress/100);
                totalProgress += offset;
                synchronized(this) {
                    itemTable.importFromXml(next, workouts);
                }
            } else if (linkTable.acceptsFile(next)) {
                if (progressListener != null) progressListener.onProgress(totalProgress/100);
                totalProgress += offset;
                synchronized(this){
                    linkTable.importFromXml(next, workouts);
                }
            } else if (blobTable.isBackupFile(next)) {
                if (progressListener != null) progressListener.onProgress(totalProgress/100);
                totalProgress += offset;
                synchronized(this){
                    blobTable.importFromXml(next, workouts);
                }
            } else if (labelTable.matchesFileName(next)) {
                if (progressListener != null) progressListener.onProgress(totalProgress/100);
                totalProgress += offset;
                synchronized(this){
                    labelTable.importFromXml(next, workouts);
                }
            } else if (tagTable.isWaypointFile(next)) {
                if (progressListener != null) progressListener.onProgress(totalProgress/100);
                totalProgress += offset;
                synchronized(this) {
                    tagTable.importXml(next, workouts);
                }
            } else {
                if (lineTable.isBackupFile(next)) {
                    if (progressListener != null) progressListener.onProgress(totalProgress/100);
                    totalProgress += offset;
                    synchronized(this){
                        lineTable.importFromXml(next);
                    }
                }
                if (unitTable.matchesFileName(next)) {
                    if (progressListener != null) progressListener.onProgress(totalProgress/100);
                    totalProgress += offset;
                    synchronized(this){
                        unitTable.importLaps(next, workouts);
                    }
                }
                if (summaryTable.isTrainingFile(next)) {
                    if (progressListener != null) progressListener.onProgress(totalProgress/100);
                    totalProgress += offset;
                    synchronized(this){
                        summaryTable.importFromXml(next);
                    }
                }
                if (historyTable.isBlobInfoFile(next)) {
                    if (progressListener != null) progressListener.onProgress(totalProgress/100);
                    totalProgress += offset;
                    synchronized(this){
                        historyTable.importFromXml(next);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Inserts the status for diaryId into the ChartExStore table, which getFirstOf reads back.
     */
    synchronized boolean updateStatus(long diaryId, SyncConfig status) {
        return indexTable.insertEntry(diaryId, status);
    }

    /**
     * Updates the read flag of event log rows between startTime and endTime; no rows are removed.
     */
    synchronized boolean removeRange(long startTime, long endTime) {
        return folderTable.updateReadFlag(startTime, endTime);
    }

    protected synchronized ArrayList<EventRecord> listNodes() {
        return folderTable.queryAll();
    }

    /**
     * Inserts the points of one chart type for a workout into the graph table; listRows reads them
     * back by the same pair.
     */
    synchronized boolean saveRows(long workoutId, int chart_type, ArrayList<WorkoutEntry> chartPoints) {
        return blobTable.insertPointsForChart(workoutId, chart_type, chartPoints);
    }

    synchronized ArrayList<WorkoutEntry> listByTime(long workoutId) {
        return blobTable.getPointsByWorkout(workoutId);
    }

    synchronized boolean saveOption(long workoutId, ActivityStats info) {
        return linkTable.upsertRecord(workoutId, info);
    }

    synchronized ArrayList<MessageRecord> listSegments(long senderId) {
        return groupTable.queryBySender(senderId);
    }

    synchronized boolean saveSetting(LoggerServiceInfo item) {
        return settingTable.saveInfo(item);
    }

    synchronized ArrayList<MessageRecord> listSegmentsInRange(long senderId, long receiverId) {
        return groupTable.queryBySenderAndReceiver(senderId, receiverId);
    }

    /**
     * Sets the range and listener used by collectFiles and cleanFiles. Until it is called the
     * range is 0 to 0, so collectFiles reports 0 at every step and cleanFiles advances by 0.
     */
    synchronized void setProgressListener(int start, int end, ProgressListener listener) {
        progressStart = start;
        progressEnd = end;
        progressListener = listener;
    }

    synchronized ArrayList<TrainingPlan> listSummaries() {
        return summaryTable.queryAll();
    }

    synchronized boolean saveUnit(WeightRecord item) {
        return lineTable.replaceRecord(item);
    }

    synchronized ArrayList<MessageRecord> listGroups(long senderMac, long receiverMac, long senderNo, long receiverNo) {
        return groupTable.queryUnreadInRange(senderMac,receiverMac,senderNo,receiverNo);
    }

    synchronized boolean saveItem(long workoutId, CacheItem item) {
        return itemTable.insertRecord(workoutId, item);
    }

    synchronized ArrayList<BlobStore.BlobRecord> listHistory(long user_mac, long start_time, long end_time) {
        return historyTable.queryByType(user_mac, start_time, end_time);
    }

    synchronized boolean removeItem(TrainingPlan.DayData day) {
        return recordTable.updateDayData(day);
    }

    /**
     * Returns points of one chart type in the window from the chart info table as the top-level
     * TimeRange type, not the nested one above.
     */
    synchronized ArrayList<com.pelvador.ilib.storage.TimeRange> listPagesOfKind(int chartId, long startTime, long endTime) {
        return pageTable.queryPointsByType(chartId, startTime, endTime);
    }

    synchronized boolean saveFile(long ownerKey, DailyRecord item) {
        return fileTable.update(ownerKey,item);
    }

    synchronized SyncConfig getFirstOf(long diaryId) {
        return indexTable.queryByDiaryId(diaryId);
    }

    synchronized boolean saveLine(long ownerKey, TrainingPlan summary) {
        return summaryTable.replace(ownerKey,summary);
    }

    /**
     * Returns the sum of Y values for that chart type and window, not a row count.
     */
    protected synchronized long countPages(int chartId, long startTime, long endTime) {
        return pageTable.sumYValues(chartId, startTime, endTime);
    }

    synchronized boolean saveAllLines(ArrayList<TrainingPlan.TrainingItem> summaries) {
        return summaryTable.saveDays(summaries);
    }

    synchronized ArrayList<com.pelvador.ilib.storage.TimeRange> listCombinedPagesOfKind(int chartId, long startTime, long endTime) {
        return hashTable.queryPointsByType(chartId, startTime, endTime);
    }

    synchronized boolean updateLine(long id, TrainingPlan summary) {
        return summaryTable.update(id, summary);
    }

    /**
     * Sums Y values from the combined chart table for chart type start over the window.
     */
    synchronized long sumSizes(int start, long startTime, long endTime) {
        return hashTable.sumYValues(start, startTime, endTime);
    }

    synchronized boolean updateAllLines(ArrayList<TrainingPlan.PlanStep> weeks) {
        return summaryTable.saveWeeks(weeks);
    }

    /**
     * Returns the combined chart table's smallest X value rather than a size.
     */
    synchronized long totalSize() {
        return hashTable.getMinXValue();
    }

    protected synchronized boolean saveRecord(ExerciseSummary item,long workoutId) {
        return entryTable.update(item,workoutId);
    }

    synchronized ArrayList<PointData> listHistoryRange(long diaryId, long workoutId) {
        return nodeTable.queryEventsBetween(diaryId, workoutId);
    }

    protected synchronized ArrayList<DiaryDevice> listIndexes(long entryId) {
        return thumbnailTable.queryDevices(entryId);
    }

    protected synchronized DailyRecord getFile(long recordId) {
        return fileTable.findById(recordId);
    }

    protected synchronized ArrayList<DailyRecord> listFilesBetween(long userId, long entryId, long timeRange) {
        return fileTable.queryRecordsBetween(userId, entryId, timeRange);
    }

    synchronized ArrayList<DailyRecord> listFilesInRange(long startTime, long endTime) {
        return fileTable.queryRecordsInRange(startTime, endTime);
    }

    /**
     * Returns the diary table's earliest time, not a count.
     */
    synchronized long countFiles() {
        return fileTable.getEarliestTime();
    }

    synchronized boolean saveBatch(int id, ArrayList<com.pelvador.ilib.storage.TimeRange> data) {
        return pageTable.insertPointsOfType(id, data);
    }

    /**
     * Returns the diary table's latest time, not an id.
     */
    synchronized long getLastFileId() {
        return fileTable.getLatestTime();
    }

    synchronized boolean saveRecords(int chartId, ArrayList<com.pelvador.ilib.storage.TimeRange> data) {
        return hashTable.insertPointsOfType(chartId, data);
    }

    synchronized ArrayList<EventRecord> listNodesOf(long userId) {
        return folderTable.queryByReadFlag(userId);
    }

    protected synchronized ArrayList<EventRecord> listNodesInRange(long senderMac, long senderNo) {
        return folderTable.queryBetween(senderMac, senderNo);
    }

    /**
     * Inserts item into the device event table; nothing is deleted.
     */
    synchronized boolean deleteItem(PointData item) {
        return nodeTable.insertEvent(item);
    }

    synchronized boolean saveEntry(long ownerKey, DiaryDevice item) {
        return thumbnailTable.replaceDevice(ownerKey, item);
    }

    synchronized BlobStore.BlobRecord getSlot(long startDate){
        return historyTable.queryFirstByType(startDate);
    }

    /**
     * Writes the key returned by the insert back into item, so the caller's object carries its
     * database key afterwards.
     */
    synchronized long insertNode(EventRecord item) {
        long id = folderTable.insert(item);
        item.setDbKey(id);
        return id;
    }

    protected synchronized ArrayList<WorkoutEntry> listRows(long workoutId, int chart_type) {
        return blobTable.getPointsByChartType(workoutId, chart_type);
    }

    synchronized long addRecord(MessageRecord info) {
        return groupTable.insert(info);
    }

    protected synchronized ActivityStats getSetting(long workoutId) {
        return linkTable.findByWorkoutId(workoutId);
    }

    synchronized boolean saveLabels(long workoutId, ArrayList<ChartStats> item) {
        return unitTable.assignWorkoutAndInsert(workoutId, item);
    }

    synchronized ArrayList<HeartRateEntry> listLinks(long id) {
        return labelTable.queryWorkout(id);
    }

    synchronized boolean saveFolders(long workoutId, ArrayList<HeartRateEntry> item) {
        return labelTable.insertForWorkout(workoutId, item);
    }

    synchronized ArrayList<HeartRateEntry> listFolders(long startTime, long endTime) {
        return labelTable.queryTimeRange(startTime, endTime);
    }

    synchronized boolean saveTags(long workoutId, ArrayList<WorkoutSummary> item) {
        return tagTable.insertForWorkout(workoutId, item);
    }

    synchronized DailyRecord getCurrentFile() {
        return fileTable.queryLast();
    }

    /**
     * Drops only the listener; collectFiles and cleanFiles check it for null before each report,
     * so later runs report nothing.
     */
    synchronized void clearProgressListener() {
        progressListener = null;
    }

    synchronized DailyRecord getFileAt(long startTime, long endTime) {
        return fileTable.findInRange(startTime, endTime);
    }

    /**
     * Inserts a diary row for userId and returns the table's long result; nothing is counted.
     */
    synchronized long countFilesOf(long userId) {
        return fileTable.insert(userId);
    }

    synchronized TrainingPlan getLastStatus() {
        return summaryTable.findLatest();
    }

    synchronized long insertLine(TrainingPlan summary) {
        return summaryTable.insert(summary);
    }

    synchronized TrainingPlan getLineAt(int statusId) {
        return summaryTable.findByStatus(statusId);
    }

    /**
     * Inserts a workout row for workoutId and type and returns the table's long result.
     */
    protected synchronized long getCount(long workoutId, int type) {
        return entryTable.insert(workoutId, type);
    }

    protected synchronized ExerciseSummary getItemEntry(long workoutId) {
        return entryTable.findById(workoutId);
    }

    synchronized void deletePages(long senderId) {
        groupTable.deleteByReceiver(senderId);
    }

    synchronized LoggerServiceInfo getNode() {
        return settingTable.loadInfo();
    }

    synchronized void deleteGroup(long senderId) {
        groupTable.deleteBySender(senderId);
    }

    synchronized TrainingPlan getLine(long id) {
        return summaryTable.findById(id);
    }

    /**
     * Deletes blob rows matching userId, id and entryId and returns the table's success flag.
     */
    synchronized boolean hasPage(long userId, long id, long entryId) {
        return historyTable.deleteByType(userId, id, entryId);
    }

    /**
     * Returns the training table's earliest time.
     */
    synchronized long getNextLineId() {
        return summaryTable.getEarliestTime();
    }

    /**
     * Deletes the blob entry keyed by user_mac.
     */
    synchronized boolean hasItem(long user_mac) {
        return historyTable.deleteEntry(user_mac);
    }

    synchronized TrainingPlan.TrainingItem getItemInfo(long id) {
        return summaryTable.findDaySummary(id);
    }

    synchronized void deleteLabel(long id) {
        groupTable.deleteById(id);
    }

    /**
     * Returns the training table's latest time.
     */
    synchronized long getLineCount() {
        return summaryTable.getLatestTime();
    }

    /**
     * Deletes every graph point stored for workoutId, the same call evictBefore makes.
     */
    synchronized boolean hasRow(long workoutId) {
        return blobTable.deleteByWorkout(workoutId);
    }

    protected synchronized ArrayList<WorkoutSummary> listTags(long workoutId) {
        return tagTable.queryWaypoints(workoutId);
    }

    /**
     * Deletes chart info rows of one type within an X range.
     */
    synchronized boolean hasKind(int id, long id1, long entryId) {
        return pageTable.deleteByTypeAndXRange(id, id1, entryId);
    }

    synchronized WeightRecord getUnit(long user_mac) {
        return lineTable.findByTime(user_mac);
    }

    /**
     * Deletes combined chart rows of one type within an X range.
     */
    synchronized boolean hasPageOfKind(int id, long entryId, long id1) {
        return hashTable.deleteByTypeAndXRange(id, entryId, id1);
    }

    /**
     * Returns the weight table's earliest time.
     */
    synchronized long getUnitCount() {
        return lineTable.getEarliestTime();
    }

    /**
     * Deletes device events between the two bounds.
     */
    synchronized boolean hasEntry(long diaryId, long workoutId) {
        return nodeTable.deleteEventsBetween(diaryId, workoutId);
    }

    synchronized ExerciseSummary getPageById(long id1) {
        return entryTable.findByKey(id1);
    }

    /**
     * Stops at the first failed delete, but deleteFile always returns true, so every record is
     * processed. The nested synchronized call re-enters the monitor this method already holds.
     */
    synchronized boolean deleteFiles(ArrayList<DailyRecord> fileList) {
        for (int next=0;next<fileList.size();next++) {
            if (deleteFile(fileList.get(next).getRecordId()) == false) return false;
        }
        return true;
    }

    synchronized ArrayList<CacheItem> listIds(long indexId) {
        return itemTable.queryByWorkoutId(indexId);
    }

    /**
     * Removes the diary row and the device and sync rows keyed by the same id; returns true
     * whatever the table calls did.
     */
    synchronized boolean deleteFile(long id) {
        fileTable.deleteById(id);
        thumbnailTable.deleteAllForDiary(id);
        indexTable.deleteDiary(id);
        return true;
    }

    /**
     * Combines createdAt of every item stored for diaryId with bitwise OR, so values 5 and 3 give
     * 7; an empty list gives 0.
     */
    synchronized long sumFlags(long diaryId) {
        long result = 0;
        ArrayList<CacheItem> items = listIds(diaryId);
        for (int i=0;i<items.size();i++) {
            result = result | items.get(i).getCreatedAt();
        }
        return result;
    }

    /**
     * Deletes the event log row whose key is senderMac.
     */
    protected synchronized boolean hasNode(long senderMac) {
        return folderTable.deleteById(senderMac);
    }

    synchronized long getTotal(long ownerKey) {
        return entryTable.queryTotal(ownerKey);
    }

    synchronized void deleteLine(long id) {
        summaryTable.deleteById(id);
    }

    protected synchronized ExerciseSummary getPageSpan(long start_time) {
        return entryTable.findByStartTime(start_time);
    }
}
