package com.pelvador.ilib.storage;

import android.content.Context;

public class DataStore {
    private final CacheManager cache;

    public DataStore(Context context) {
        cache = new CacheManager(context);
    }

    // --- p6 --- (members the service's ActivityRecorder and ActivityTracker call)
    public java.util.ArrayList<TimeRange> listPagesOfKind(int type, long start, long end) {
        return new java.util.ArrayList<TimeRange>(cache.listPagesOfKind(type, start, end));
    }

    public long countPages(int type, long start, long end) {
        return cache.countPages(type, start, end);
    }

    public java.util.ArrayList<DailyRecord> listFilesInRange(long start, long end) {
        return cache.listFilesInRange(start, end);
    }

    public DailyRecord getFileAt(long start, long end) {
        return cache.getFileAt(start, end);
    }

    public boolean saveFile(long recordId, DailyRecord item) {
        return cache.saveFile(recordId, item);
    }

    public LoggerServiceInfo getNode() {
        return cache.getNode();
    }

    public java.util.ArrayList<PointData> listHistoryRange(long diaryId, long workoutId) {
        return cache.listHistoryRange(diaryId, workoutId);
    }
}
