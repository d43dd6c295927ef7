package com.google.android.gms.fitness;

/*
 * Small replacement for the Google Fit class of this name (play-services-fitness is not served).
 * Only the members the app calls. HistoryClient keeps what is written in this process and reads it
 * back; there is no Fit server behind it.
 */
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SessionsClient {
    /** Keeps the session and the points of its data sets. */
    public Task<Void> insertSession(SessionInsertRequest request) {
        synchronized (HistoryClient.points) {
            HistoryClient.sessions.add(request.session);
            for (DataSet set : request.dataSets) {
                HistoryClient.points.addAll(set.getDataPoints());
            }
        }
        return Tasks.forResult(null);
    }
}
