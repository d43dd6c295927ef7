package com.google.android.gms.fitness;

/*
 * Small replacement for the Google Fit class of this name (play-services-fitness is not served).
 * Only the members the app calls. HistoryClient keeps what is written in this process and reads it
 * back; there is no Fit server behind it.
 */
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryClient {
    /** Every data point and session written in this process. */
    static final List<DataPoint> points = new ArrayList<>();
    static final List<Session> sessions = new ArrayList<>();

    public Task<Void> insertData(DataSet dataSet) {
        synchronized (points) {
            points.addAll(dataSet.getDataPoints());
        }
        return Tasks.forResult(null);
    }

    /** Removes the points, and with deleteAllSessions the sessions, that overlap the interval. */
    public Task<Void> deleteData(DataDeleteRequest request) {
        synchronized (points) {
            for (Iterator<DataPoint> it = points.iterator(); it.hasNext(); ) {
                DataPoint p = it.next();
                if (p.getStartTime(TimeUnit.MILLISECONDS) < request.endMillis && p.getEndTime(TimeUnit.MILLISECONDS) >= request.startMillis) {
                    it.remove();
                }
            }
            if (request.allSessions) {
                for (Iterator<Session> it = sessions.iterator(); it.hasNext(); ) {
                    Session s = it.next();
                    if (s.getStartTime(TimeUnit.MILLISECONDS) < request.endMillis && s.getEndTime(TimeUnit.MILLISECONDS) >= request.startMillis) {
                        it.remove();
                    }
                }
            }
        }
        return Tasks.forResult(null);
    }

    /** One data set per type read, with the points that start in the time range. */
    public Task<DataReadResponse> readData(DataReadRequest request) {
        List<DataSet> sets = new ArrayList<>();
        synchronized (points) {
            for (DataType type : request.types) {
                List<DataPoint> found = new ArrayList<>();
                for (DataPoint p : points) {
                    long t = p.getStartTime(TimeUnit.MILLISECONDS);
                    if (p.getDataType() == type && t >= request.startMillis && t <= request.endMillis) {
                        found.add(p);
                    }
                }
                sets.add(DataSet.of(type, found));
            }
        }
        return Tasks.forResult(new DataReadResponse(sets));
    }

    /** The sessions kept, in the order they were written. */
    public static List<Session> getSessions() {
        synchronized (points) {
            return new ArrayList<>(sessions);
        }
    }
}
