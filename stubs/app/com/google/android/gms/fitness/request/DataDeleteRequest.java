package com.google.android.gms.fitness.request;

/*
 * Small replacement for the Google Fit class of this name (play-services-fitness is not served).
 * Only the members the app calls. HistoryClient keeps what is written in this process and reads it
 * back; there is no Fit server behind it.
 */
import java.util.concurrent.TimeUnit;

public class DataDeleteRequest {
    public long startMillis, endMillis;
    public boolean allData, allSessions;

    public static class Builder {
        private final DataDeleteRequest request = new DataDeleteRequest();

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            request.startMillis = unit.toMillis(start);
            request.endMillis = unit.toMillis(end);
            return this;
        }

        public Builder deleteAllData() {
            request.allData = true;
            return this;
        }

        public Builder deleteAllSessions() {
            request.allSessions = true;
            return this;
        }

        public DataDeleteRequest build() {
            return request;
        }
    }
}
