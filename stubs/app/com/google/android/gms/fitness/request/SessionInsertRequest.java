package com.google.android.gms.fitness.request;

/*
 * Small replacement for the Google Fit class of this name (play-services-fitness is not served).
 * Only the members the app calls. HistoryClient keeps what is written in this process and reads it
 * back; there is no Fit server behind it.
 */
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.List;

public class SessionInsertRequest {
    public Session session;
    public final List<DataSet> dataSets = new ArrayList<>();

    public static class Builder {
        private final SessionInsertRequest request = new SessionInsertRequest();

        public Builder setSession(Session session) {
            request.session = session;
            return this;
        }

        public Builder addDataSet(DataSet set) {
            request.dataSets.add(set);
            return this;
        }

        public SessionInsertRequest build() {
            if (request.session == null) {
                throw new IllegalStateException("Must specify a valid session");
            }
            return request;
        }
    }
}
