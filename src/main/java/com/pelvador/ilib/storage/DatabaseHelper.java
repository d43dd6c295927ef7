/*
 * Builds and migrates the app's SQLite schema through Android's SQLiteOpenHelper callbacks.
 * onCreate builds every table from scratch by calling each table helper's createTable and then its
 * index step, and dropAllTables removes the same set of helpers. onUpgrade handles only migrations
 * to version 74. For each known old version it runs, in a fixed order, the tail of a chain of
 * private steps that alter DiaryInfo, SportWorkoutInfo, LoggerServiceInfo and BlobInfo or create
 * and recreate tables. Any other version pair, and any exception escaping a step, drops everything
 * and reruns onCreate, so stored data is lost in those cases.
 */
package com.pelvador.ilib.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Package-private; the version number it is built with decides whether the framework calls
 * onCreate, onUpgrade or onDowngrade when the database is next opened.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    private final static String logTag = DatabaseHelper.class.getSimpleName();

    /**
     * All arguments go straight to SQLiteOpenHelper; the database is not opened here but on the
     * first getWritableDatabase or getReadableDatabase call, which is when the callbacks below
     * run.
     */
    DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Runs when the file has no schema yet, and onUpgrade reuses it after dropAllTables. Every
     * helper created here must also be dropped in dropAllTables, or a rebuild would meet a table
     * that still exists; WeekDataTable's plain create table, for one, fails in that case.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Helpers are built with a null database because their schema methods, as WeekDataTable's
        // do, act on the db argument rather than on the stored connection.
        FileTable fileTable = new FileTable(null);
        fileTable.createTable(db);
        // An index refers to its table, so each index step has to follow its createTable.
        fileTable.createIndex(db);

        ChartInfoCache chartInfoCache = new ChartInfoCache(null);
        chartInfoCache.createTable(db);
        chartInfoCache.createIndex(db);

        CombinedChartCache combinedChartCache = new CombinedChartCache(null);
        combinedChartCache.createTable(db);
        combinedChartCache.createIndex(db);

        DeviceInfoTable deviceInfoTable = new DeviceInfoTable(null);
        deviceInfoTable.createTable(db);
        deviceInfoTable.createIndex(db);

        ChartExStore chartExStore = new ChartExStore(null);
        chartExStore.createTable(db);
        chartExStore.createIndex(db);

        DevEventTable devEventTable = new DevEventTable(null);
        devEventTable.createTable(db);
        devEventTable.createIndex(db);

        LoggerServiceInfoTable loggerServiceInfoTable = new LoggerServiceInfoTable(null);
        loggerServiceInfoTable.createTable(db);
        // This helper gets onSchemaChange in place of createIndex; createBaseTables,
        // recreateDiaryTables and createTrackingTables call it the same way once the table exists.
        loggerServiceInfoTable.onSchemaChange(db);

        EventLogTable eventLogTable = new EventLogTable(null);
        eventLogTable.createTable(db);
        eventLogTable.createIndex(db);

        SportDeviceInfoTable sportDeviceInfoTable = new SportDeviceInfoTable(null);
        sportDeviceInfoTable.createTable(db);
        sportDeviceInfoTable.createIndex(db);

        SportGraphTable sportGraphTable = new SportGraphTable(null);
        sportGraphTable.createTable(db);
        sportGraphTable.createIndex(db);

        SportGraphExInfoTable sportGraphExInfoTable = new SportGraphExInfoTable(null);
        sportGraphExInfoTable.createTable(db);
        sportGraphExInfoTable.createIndex(db);

        HeartRateStore heartRateStore = new HeartRateStore(null);
        heartRateStore.createTable(db);
        heartRateStore.createIndex(db);

        SportWaypointTable sportWaypointTable = new SportWaypointTable(null);
        sportWaypointTable.createTable(db);
        sportWaypointTable.createIndex(db);

        EntryTable entryTable = new EntryTable(null);
        entryTable.createTable(db);
        entryTable.createIndex(db);

        MessageTable messageTable = new MessageTable(null);
        messageTable.createTable(db);
        messageTable.createIndexes(db);

        WeightTable weightTable = new WeightTable(null);
        weightTable.createTable(db);
        weightTable.createIndex(db);

        SportLapsTable sportLapsTable = new SportLapsTable(null);
        sportLapsTable.createTable(db);
        sportLapsTable.createIndex(db);

        TrainingTable trainingTable = new TrainingTable(null);
        trainingTable.createTable(db);
        trainingTable.createIndexes(db);

        TrainingDayTable trainingDayTable = new TrainingDayTable(null);
        trainingDayTable.createTable(db);
        trainingDayTable.createIndex(db);

        WeekDataTable weekDataTable = new WeekDataTable(null);
        weekDataTable.createTable(db);
        weekDataTable.createIndex(db);

        TrainingItemTable trainingItemTable = new TrainingItemTable(null);
        trainingItemTable.createTable(db);
        trainingItemTable.createIndex(db);

        TrainingActionTable trainingActionTable = new TrainingActionTable(null);
        trainingActionTable.createTable(db);
        trainingActionTable.createIndex(db);

        SportHrZoneTable sportHrZoneTable = new SportHrZoneTable(null);
        sportHrZoneTable.createTable(db);
        sportHrZoneTable.createIndex(db);

        BlobStore blobStore = new BlobStore(null);
        blobStore.createTable(db);
        blobStore.createIndex(db);
    }

    /**
     * Overriding with an empty body replaces SQLiteOpenHelper's default, which throws on a lower
     * version; the schema is left as it is and the helper still records the new version number.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // downgrades are ignored
    }

    // unknown version pairs and failed migrations rebuild the whole schema
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any exception from a step, including SQLite's error on adding a column that already
        // exists, lands in the catch below and triggers the full rebuild; only addReminderColumns
        // and addWeightReminderColumn swallow their own errors.
        try {
            // Branches are keyed by the exact old version. Moving from one branch to the next
            // older one mostly adds one step in front, so each list reads oldest step first.
            // Version 1 additionally drops and recreates LoggerServiceInfo before the shared
            // steps.
            if (oldVersion == 1 && newVersion == 74) {
                upgradeTrackingTable(db);

                emptyUpgrade(db);
                createBaseTables(db);
                addCombinedColumns(db);
                addReminderColumns(db);
                createSecondaryTables(db);
                addDateTimeColumns(db);
                addWeightReminderColumn(db);
                addWorkoutColumns(db);
                addHrmColumns(db);
                recreateDiaryTables(db);
                createBlobTables(db);
                addVo2MaxColumns(db);
                addZoneTimeColumns(db);
                addSleepColumn(db);
                createTrackingTables(db);
                addFloatColumns(db);
            } else if (oldVersion == 2 && newVersion == 74) {
                emptyUpgrade(db);
                createBaseTables(db);
                addCombinedColumns(db);
                addReminderColumns(db);
                createSecondaryTables(db);
                addDateTimeColumns(db);
                addWeightReminderColumn(db);
                addWorkoutColumns(db);
                addHrmColumns(db);
                recreateDiaryTables(db);
                createBlobTables(db);
                addVo2MaxColumns(db);
                addZoneTimeColumns(db);
                addSleepColumn(db);
                createTrackingTables(db);
                addFloatColumns(db);
            } else if (oldVersion == 3 && newVersion == 74) {
                createBaseTables(db);
                addCombinedColumns(db);
                addReminderColumns(db);
                createSecondaryTables(db);
                addDateTimeColumns(db);
                addWeightReminderColumn(db);
                addWorkoutColumns(db);
                addHrmColumns(db);
                recreateDiaryTables(db);
                createBlobTables(db);
                addVo2MaxColumns(db);
                addZoneTimeColumns(db);
                addSleepColumn(db);
                createTrackingTables(db);
                addFloatColumns(db);
            } else if (oldVersion == 4 && newVersion == 74) {
                addCombinedColumns(db);
                addReminderColumns(db);
                createSecondaryTables(db);
                addDateTimeColumns(db);
                addWeightReminderColumn(db);
                addWorkoutColumns(db);
                addHrmColumns(db);
                recreateDiaryTables(db);
                createBlobTables(db);
                addVo2MaxColumns(db);
                addZoneTimeColumns(db);
                addSleepColumn(db);
                createTrackingTables(db);
                addFloatColumns(db);
            } else if (oldVersion == 5 && newVersion == 74) {
                addTypeDescriptionColumn(db);
                addReminderColumns(db);
                createSecondaryTables(db);
                addDateTimeColumns(db);
                addWeightReminderColumn(db);
                addWorkoutColumns(db);
                addHrmColumns(db);
                recreateDiaryTables(db);
                createBlobTables(db);
                addVo2MaxColumns(db);
                addZoneTimeColumns(db);
                addSleepColumn(db);
                createTrackingTables(db);
                addFloatColumns(db);
            } else if (oldVersion == 51 && newVersion == 74) {
                addReminderColumns(db);
                createSecondaryTables(db);
                addDateTimeColumns(db);
                addWeightReminderColumn(db);
                addWorkoutColumns(db);
                addHrmColumns(db);
                recreateDiaryTables(db);
                createBlobTables(db);
                addVo2MaxColumns(db);
                addZoneTimeColumns(db);
                addSleepColumn(db);
                createTrackingTables(db);
                addFloatColumns(db);
            } else if (oldVersion == 52 && newVersion == 74) {
                createSecondaryTables(db);
                addDateTimeColumns(db);
                addWeightReminderColumn(db);
                addWorkoutColumns(db);
                addHrmColumns(db);
                recreateDiaryTables(db);
                createBlobTables(db);
                addVo2MaxColumns(db);
                addZoneTimeColumns(db);
                addSleepColumn(db);
                createTrackingTables(db);
                addFloatColumns(db);
            } else if (oldVersion == 53 && newVersion == 74) {
                addDateTimeColumns(db);
                addWeightReminderColumn(db);
                addWorkoutColumns(db);
                addHrmColumns(db);
                recreateDiaryTables(db);
                createBlobTables(db);
                addVo2MaxColumns(db);
                addZoneTimeColumns(db);
                addSleepColumn(db);
                createTrackingTables(db);
                addFloatColumns(db);
            } else if (oldVersion == 54 && newVersion == 74) {
                addWeightReminderColumn(db);
                addWorkoutColumns(db);
                addHrmColumns(db);
                recreateDiaryTables(db);
                createBlobTables(db);
                addVo2MaxColumns(db);
                addZoneTimeColumns(db);
                addSleepColumn(db);
                createTrackingTables(db);
                addFloatColumns(db);
            } else if (oldVersion == 55 && newVersion == 74) {
                addWorkoutColumns(db);
                addHrmColumns(db);
                recreateDiaryTables(db);
                createBlobTables(db);
                addVo2MaxColumns(db);
                addZoneTimeColumns(db);
                addSleepColumn(db);
                createTrackingTables(db);
                addFloatColumns(db);
            } else if (oldVersion == 56 && newVersion == 74) {
                addHrmColumns(db);
                recreateDiaryTables(db);
                createBlobTables(db);
                addVo2MaxColumns(db);
                addZoneTimeColumns(db);
                addSleepColumn(db);
                createTrackingTables(db);
                addFloatColumns(db);
            } else if (oldVersion == 57 && newVersion == 74) {
                recreateDiaryTables(db);
                createBlobTables(db);
                addVo2MaxColumns(db);
                addZoneTimeColumns(db);
                addSleepColumn(db);
                createTrackingTables(db);
                addFloatColumns(db);
            } else if (oldVersion == 67 && newVersion == 74) {
                createBlobTables(db);
                addVo2MaxColumns(db);
                addZoneTimeColumns(db);
                addSleepColumn(db);
                createTrackingTables(db);
                addFloatColumns(db);
            } else if (oldVersion == 68 && newVersion == 74) {
                addVo2MaxColumns(db);
                addZoneTimeColumns(db);
                addSleepColumn(db);
                addUserParamColumn(db);
                createTrackingTables(db);
                addFloatColumns(db);
            } else if (oldVersion == 69 && newVersion == 74) {
                // From version 68 on, addUserParamColumn comes after addSleepColumn. Older
                // branches never call it; for them, createBlobTables presumably creates BlobInfo
                // with that column already.
                addZoneTimeColumns(db);
                addSleepColumn(db);
                addUserParamColumn(db);
                createTrackingTables(db);
                addFloatColumns(db);
            } else if (oldVersion == 70 && newVersion == 74) {
                addSleepColumn(db);
                addUserParamColumn(db);
                createTrackingTables(db);
                addFloatColumns(db);
            } else if (oldVersion == 71 && newVersion == 74) {
                addUserParamColumn(db);
                createTrackingTables(db);
                addFloatColumns(db);
            } else if (oldVersion == 72 && newVersion == 74) {
                createTrackingTables(db);
                addFloatColumns(db);
            } else if (oldVersion == 73 && newVersion == 74) {
                addFloatColumns(db);
            } else {
                dropAllTables(db);
                onCreate(db);
            }
        } catch (Exception ex) {
            // The rebuild starts from whatever state the failed step left, so dropAllTables has to
            // cope with any subset of tables; WeekDataTable's drop does so with IF EXISTS.
            dropAllTables(db);
            onCreate(db);
        }
    }

    /**
     * Drops the same helpers onCreate creates, in the same order; a table added to onCreate needs
     * a matching drop here.
     */
    private void dropAllTables(SQLiteDatabase db) {
        (new FileTable(null)).dropTable(db);

        (new ChartInfoCache(null)).dropTable(db);
        (new CombinedChartCache(null)).dropTable(db);

        (new DeviceInfoTable(null)).dropTable(db);

        (new ChartExStore(null)).dropTable(db);

        (new DevEventTable(null)).dropTable(db);

        (new LoggerServiceInfoTable(null)).dropTable(db);

        (new EventLogTable(null)).dropTable(db);

        (new SportDeviceInfoTable(null)).dropTable(db);

        (new SportGraphTable(null)).dropTable(db);

        (new SportGraphExInfoTable(null)).dropTable(db);

        (new HeartRateStore(null)).dropTable(db);

        (new SportWaypointTable(null)).dropTable(db);

        (new EntryTable(null)).dropTable(db);

        (new MessageTable(null)).dropTable(db);

        (new WeightTable(null)).dropTable(db);

        (new SportLapsTable(null)).dropTable(db);

        (new TrainingTable(null)).dropTable(db);

        (new TrainingDayTable(null)).dropTable(db);

        (new WeekDataTable(null)).dropTable(db);

        (new TrainingItemTable(null)).dropTable(db);

        (new TrainingActionTable(null)).dropTable(db);

        (new SportHrZoneTable(null)).dropTable(db);

        (new BlobStore(null)).dropTable(db);
    }

    /**
     * Only the version-1 path calls this. Dropping before creating discards LoggerServiceInfo's
     * rows and gives the table its current createTable layout; createBaseTables then runs its
     * onSchemaChange.
     */
    private void upgradeTrackingTable(SQLiteDatabase db) {
        LoggerServiceInfoTable table = new LoggerServiceInfoTable(null);
        table.dropTable(db);
        table.createTable(db);
    }

    private void emptyUpgrade(SQLiteDatabase db) {
    }

    /**
     * Adds indexes only, plus LoggerServiceInfo's onSchemaChange; the tables must already exist,
     * and only paths from version 3 or older run this.
     */
    private void createBaseTables(SQLiteDatabase db) {
        (new FileTable(null)).createIndex(db);

        (new ChartInfoCache(null)).createIndex(db);

        (new DeviceInfoTable(null)).createIndex(db);

        (new ChartExStore(null)).createIndex(db);

        (new DevEventTable(null)).createIndex(db);

        (new LoggerServiceInfoTable(null)).onSchemaChange(db);

        (new EventLogTable(null)).createIndex(db);
    }

    /**
     * Adds four DiaryInfo columns, creates the sport, heart rate, waypoint, entry, combined chart
     * and message tables, then adds a LoggerServiceInfo column. No alter here is guarded, so a
     * column that is already present aborts the migration into a rebuild.
     */
    private void addCombinedColumns(SQLiteDatabase db) {
        String sql = "alter table DiaryInfo add column CombinedSteps integer default -1;";
        db.execSQL(sql);

        sql = "alter table DiaryInfo add column CombinedCalories integer default -1;";
        db.execSQL(sql);

        sql = "alter table DiaryInfo add column CombinedDistance double default -1;";
        db.execSQL(sql);

        sql = "alter table DiaryInfo add column CombinedFlag integer default 16711680;";
        db.execSQL(sql);

        SportDeviceInfoTable sportDeviceInfoTable = new SportDeviceInfoTable(null);
        sportDeviceInfoTable.createTable(db);
        sportDeviceInfoTable.createIndex(db);

        SportGraphTable sportGraphTable = new SportGraphTable(null);
        sportGraphTable.createTable(db);
        sportGraphTable.createIndex(db);

        SportGraphExInfoTable sportGraphExInfoTable = new SportGraphExInfoTable(null);
        sportGraphExInfoTable.createTable(db);
        sportGraphExInfoTable.createIndex(db);

        HeartRateStore heartRateStore = new HeartRateStore(null);
        heartRateStore.createTable(db);
        heartRateStore.createIndex(db);

        SportWaypointTable sportWaypointTable = new SportWaypointTable(null);
        sportWaypointTable.createTable(db);
        sportWaypointTable.createIndex(db);

        EntryTable entryTable = new EntryTable(null);
        entryTable.createTable(db);
        entryTable.createIndex(db);

        CombinedChartCache combinedChartCache = new CombinedChartCache(null);
        combinedChartCache.createTable(db);
        combinedChartCache.createIndex(db);

        MessageTable messageTable = new MessageTable(null);
        messageTable.createTable(db);
        messageTable.createIndexes(db);

        // LoggerServiceInfo, altered here and in the two reminder steps, is later dropped and
        // recreated by recreateDiaryTables and createTrackingTables on every path that reaches
        // this step.
        sql = "alter table LoggerServiceInfo add column PalOneWeekReportTime integer default 0;";
        db.execSQL(sql);
    }

    /**
     * Only the version-5 path calls this; TypeDescription is a text column with no default, so
     * existing rows read null.
     */
    private void addTypeDescriptionColumn(SQLiteDatabase db) {
        String sql = "alter table SportWorkoutInfo add column TypeDescription text;";
        db.execSQL(sql);
    }

    /**
     * All four alters share one try. If the first fails, for instance because the column already
     * exists, the remaining three are skipped and the upgrade goes on without them. The error is
     * only printed, so it never reaches onUpgrade's catch.
     */
    private void addReminderColumns(SQLiteDatabase db) {
        try {
            String sql = "alter table LoggerServiceInfo add column RemindMoveReportTime integer default 0;";
            db.execSQL(sql);

            sql = "alter table LoggerServiceInfo add column BgnCheckTime integer default 0;";
            db.execSQL(sql);

            sql = "alter table LoggerServiceInfo add column LastCheckTime integer default 0;";
            db.execSQL(sql);

            sql = "alter table LoggerServiceInfo add column LastCheckTotalStep integer default -1;";
            db.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the weight table and its index; paths from version 52 or older run this.
     */
    private void createSecondaryTables(SQLiteDatabase db) {
        WeightTable weightTable = new WeightTable(null);
        weightTable.createTable(db);
        weightTable.createIndex(db);
    }

    /**
     * Adds DateTimeID, TimeZone and CountryCode to DiaryInfo; existing rows take the defaults, and
     * null for CountryCode.
     */
    private void addDateTimeColumns(SQLiteDatabase db) {
        String sql = "alter table DiaryInfo add column DateTimeID integer default -1;";
        db.execSQL(sql);

        sql = "alter table DiaryInfo add column TimeZone integer default -100000;";
        db.execSQL(sql);

        sql = "alter table DiaryInfo add column CountryCode text;";
        db.execSQL(sql);

        // Plain CREATE INDEX fails if DiaryInfo_INDEX_2 exists, so this step can succeed only once
        // per file; a repeat falls through to the rebuild.
        sql = "CREATE INDEX DiaryInfo_INDEX_2 ON DiaryInfo (DateTimeID);";
        db.execSQL(sql);
    }

    /**
     * Handles errors the same way as addReminderColumns: a failure is printed and the migration
     * continues.
     */
    private void addWeightReminderColumn(SQLiteDatabase db) {
        try {
            String sql = "alter table LoggerServiceInfo add column RemindWeightRecordTime integer default 0;";
            db.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Extends SportWorkoutInfo and creates the laps and training tables. Every path through this
     * step also runs recreateDiaryTables, which drops and recreates the five training tables made
     * here, while SportLapsTable is not touched again.
     */
    private void addWorkoutColumns(SQLiteDatabase db) {
        String sql = "alter table SportWorkoutInfo add column TimeZoneOffset integer default -1;";
        db.execSQL(sql);

        sql = "alter table SportWorkoutInfo add column LocaleString text;";
        db.execSQL(sql);

        sql = "alter table SportWorkoutInfo add column Weather integer default -1;";
        db.execSQL(sql);

        sql = "alter table SportWorkoutInfo add column MinAltitude integer default -9999;";
        db.execSQL(sql);

        //SportLaps

        SportLapsTable sportLapsTable = new SportLapsTable(null);
        sportLapsTable.createTable(db);
        sportLapsTable.createIndex(db);

        TrainingTable trainingTable = new TrainingTable(null);
        trainingTable.createTable(db);
        trainingTable.createIndexes(db);

        TrainingDayTable trainingDayTable = new TrainingDayTable(null);
        trainingDayTable.createTable(db);
        trainingDayTable.createIndex(db);

        WeekDataTable weekDataTable = new WeekDataTable(null);
        weekDataTable.createTable(db);
        weekDataTable.createIndex(db);

        TrainingItemTable trainingItemTable = new TrainingItemTable(null);
        trainingItemTable.createTable(db);
        trainingItemTable.createIndex(db);

        TrainingActionTable trainingActionTable = new TrainingActionTable(null);
        trainingActionTable.createTable(db);
        trainingActionTable.createIndex(db);
    }

    /**
     * Adds three SportWorkoutInfo columns, all defaulting to -1; paths from version 56 or older
     * run this.
     */
    private void addHrmColumns(SQLiteDatabase db) {
        String sql = "alter table SportWorkoutInfo add column UserdefHRM integer default -1;";
        db.execSQL(sql);

        sql = "alter table SportWorkoutInfo add column DeviceDistance double default -1;";
        db.execSQL(sql);

        sql = "alter table SportWorkoutInfo add column DistanceAccuracy integer default -1;";
        db.execSQL(sql);
    }

    /**
     * Drop then create empties these six tables on every path from version 57 or older, so their
     * rows are lost. The step also adds DiaryInfo columns and rebuilds LoggerServiceInfo. Among
     * the upgrade steps, only this one creates SportHrZoneTable.
     */
    private void recreateDiaryTables(SQLiteDatabase db) {
        TrainingTable table = new TrainingTable(null);
        table.dropTable(db);
        table.createTable(db);
        table.createIndexes(db);

        TrainingDayTable table2 = new TrainingDayTable(null);
        table2.dropTable(db);
        table2.createTable(db);
        table2.createIndex(db);

        WeekDataTable table3 = new WeekDataTable(null);
        table3.dropTable(db);
        table3.createTable(db);
        table3.createIndex(db);

        TrainingItemTable table4 = new TrainingItemTable(null);
        table4.dropTable(db);
        table4.createTable(db);
        table4.createIndex(db);

        TrainingActionTable table5 = new TrainingActionTable(null);
        table5.dropTable(db);
        table5.createTable(db);
        table5.createIndex(db);

        SportHrZoneTable table6 = new SportHrZoneTable(null);
        table6.dropTable(db);
        table6.createTable(db);
        table6.createIndex(db);

        // Unlike the tables above, DiaryInfo is altered in place, so these four columns must not
        // exist yet or the step fails into the rebuild.
        String sql = "alter table DiaryInfo add column UserdefHRM integer default -1;";
        db.execSQL(sql);

        sql = "alter table DiaryInfo add column DiaryYear integer default -1;";
        db.execSQL(sql);
        sql = "alter table DiaryInfo add column DiaryMonth integer default -1;";
        db.execSQL(sql);
        sql = "alter table DiaryInfo add column DiaryDay integer default -1;";
        db.execSQL(sql);

        // createTrackingTables repeats this same rebuild later on every path that reaches here.
        LoggerServiceInfoTable table7 = new LoggerServiceInfoTable(null);
        table7.dropTable(db);
        table7.createTable(db);
        table7.onSchemaChange(db);
    }

    /**
     * Paths from version 67 or older run this.
     */
    private void createBlobTables(SQLiteDatabase db) {
        BlobStore blobStore = new BlobStore(null);
        blobStore.createTable(db);
        blobStore.createIndex(db);
    }

    /**
     * Touches two tables: three Vo2Max columns on SportWorkoutInfo and four RHR columns on
     * DiaryInfo, all defaulting to -1.
     */
    private void addVo2MaxColumns(SQLiteDatabase db) {
        String sql = "alter table SportWorkoutInfo add column Vo2MaxValue double default -1;";
        db.execSQL(sql);

        sql = "alter table SportWorkoutInfo add column Vo2MaxBegin integer default -1;";
        db.execSQL(sql);

        sql = "alter table SportWorkoutInfo add column Vo2MaxEnd integer default -1;";
        db.execSQL(sql);

        sql = "alter table DiaryInfo add column RHRValue integer default -1;";
        db.execSQL(sql);

        sql = "alter table DiaryInfo add column RHRBegin integer default -1;";
        db.execSQL(sql);

        sql = "alter table DiaryInfo add column RHREnd integer default -1;";
        db.execSQL(sql);

        sql = "alter table DiaryInfo add column RHRType integer default -1;";
        db.execSQL(sql);
    }

    /**
     * Adds seven per-zone columns, Zone0Time to Zone6Time, to DiaryInfo, each defaulting to -1;
     * paths from version 69 or older run this.
     */
    private void addZoneTimeColumns(SQLiteDatabase db) {
        String sql = "alter table DiaryInfo add column Zone0Time integer default -1;";
        db.execSQL(sql);

        sql = "alter table DiaryInfo add column Zone1Time integer default -1;";
        db.execSQL(sql);

        sql = "alter table DiaryInfo add column Zone2Time integer default -1;";
        db.execSQL(sql);

        sql = "alter table DiaryInfo add column Zone3Time integer default -1;";
        db.execSQL(sql);

        sql = "alter table DiaryInfo add column Zone4Time integer default -1;";
        db.execSQL(sql);

        sql = "alter table DiaryInfo add column Zone5Time integer default -1;";
        db.execSQL(sql);

        sql = "alter table DiaryInfo add column Zone6Time integer default -1;";
        db.execSQL(sql);
    }

    /**
     * Adds one DiaryInfo column; paths from version 70 or older run this.
     */
    private void addSleepColumn(SQLiteDatabase db) {
        String sql = "alter table DiaryInfo add column SleepDeepMinHR integer default -1;";
        db.execSQL(sql);
    }

    /**
     * Alters BlobInfo in place; the branches for versions 68 to 71 call this step.
     */
    private void addUserParamColumn(SQLiteDatabase db) {
        String sql = "alter table BlobInfo add column _user_param integer default -1;";
        db.execSQL(sql);
    }

    /**
     * Performs the same drop and create as upgradeTrackingTable, plus onSchemaChange. Every branch
     * except 73 reaches this step, so those upgrades discard LoggerServiceInfo's rows.
     */
    private void createTrackingTables(SQLiteDatabase db) {
        LoggerServiceInfoTable table = new LoggerServiceInfoTable(null);
        table.dropTable(db);
        table.createTable(db);
        table.onSchemaChange(db);
    }

    /**
     * The last step on every branch and the only one for version 73; it adds two double columns to
     * DiaryInfo, each defaulting to -1.
     */
    private void addFloatColumns(SQLiteDatabase db) {
        String sql = "alter table DiaryInfo add column RHRValueFloat double default -1;";
        db.execSQL(sql);

        sql = "alter table DiaryInfo add column SleepDeepMinHRFloat double default -1;";
        db.execSQL(sql);
    }
}
