package com.google.android.gms.fitness.data;

/*
 * Small replacement for the Google Fit class of this name (play-services-fitness is not served).
 * Only the members the app calls. HistoryClient keeps what is written in this process and reads it
 * back; there is no Fit server behind it.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataSet {
    private final DataSource source;
    private final DataType type;
    private final List<DataPoint> points = new ArrayList<>();

    private DataSet(DataSource source, DataType type) {
        this.source = source;
        this.type = type;
    }

    public static DataSet create(DataSource source) {
        return new DataSet(source, source.getDataType());
    }

    public static Builder builder(DataSource source) {
        return new Builder(create(source));
    }

    /** A data set of points read back. */
    public static DataSet of(DataType type, List<DataPoint> points) {
        DataSet set = new DataSet(null, type);
        set.points.addAll(points);
        return set;
    }

    public DataPoint createDataPoint() {
        return new DataPoint(source);
    }

    /** Like Fit, a point with an end before its start is refused. */
    public void add(DataPoint point) {
        if (point.getEndTime(java.util.concurrent.TimeUnit.MILLISECONDS) < point.getStartTime(java.util.concurrent.TimeUnit.MILLISECONDS)) {
            throw new IllegalArgumentException("End time before start time");
        }
        points.add(point);
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(points);
    }

    public DataType getDataType() {
        return type;
    }

    public static class Builder {
        private final DataSet set;

        Builder(DataSet set) {
            this.set = set;
        }

        public Builder add(DataPoint point) {
            set.add(point);
            return this;
        }

        public DataSet build() {
            return set;
        }
    }
}
