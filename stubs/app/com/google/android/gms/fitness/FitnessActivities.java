package com.google.android.gms.fitness;

/*
 * Small replacement for the Google Fit class of this name (play-services-fitness is not served).
 * Only the members the app calls. HistoryClient keeps what is written in this process and reads it
 * back; there is no Fit server behind it.
 */
public class FitnessActivities {
    public static final String RUNNING = "running";
    public static final String WALKING = "walking";
    public static final String OTHER = "other";
}
