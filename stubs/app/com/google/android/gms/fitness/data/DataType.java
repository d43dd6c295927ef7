package com.google.android.gms.fitness.data;

/*
 * Small replacement for the Google Fit class of this name (play-services-fitness is not served).
 * Only the members the app calls. HistoryClient keeps what is written in this process and reads it
 * back; there is no Fit server behind it.
 */
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;

public final class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", Fitness.SCOPE_ACTIVITY_READ_WRITE);
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended", Fitness.SCOPE_ACTIVITY_READ_WRITE);
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta", Fitness.SCOPE_LOCATION_READ_WRITE);
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm", Fitness.SCOPE_BODY_READ_WRITE);
    public static final DataType TYPE_WEIGHT = new DataType("com.google.weight", Fitness.SCOPE_BODY_READ_WRITE);
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("com.google.activity.segment", Fitness.SCOPE_ACTIVITY_READ_WRITE);

    private final String name;
    public final Scope scope;

    private DataType(String name, Scope scope) {
        this.name = name;
        this.scope = scope;
    }

    public String getName() {
        return name;
    }
}
