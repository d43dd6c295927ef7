package app.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The {@code CurrentActivity} class stashes a single weak reference to an
 * {@code Activity} context.
 */
public class CurrentActivity {

    /** Singleton instance of the class. */
    private static CurrentActivity instance = new CurrentActivity();

    /**
     * Returns the instance singleton. 
     */
    public static CurrentActivity getInstance() {
        return instance;
    }

    /** Implicitly-managed weak activity reference. */
    private WeakReference<Activity> activityRef;

    /** Constructs a new instance of the current activity. */
    private CurrentActivity() {
        // Singleton constructor.
    }

    /**
     * Returns the current activity managed by this singleton.
     */
    public Activity getActivity() {
        // Returns null before the first set, or after the activity has been collected.
        return (activityRef != null) ? activityRef.get() : null;
    }

    /**
     * Sets the activity behind the reference.
     */
    public void setActivity(Activity activity) {
        // Only a weak reference is kept, so a destroyed activity can be collected. getActivity
        // then returns null, and clearing is not needed.
        activityRef = new WeakReference<Activity>(activity);
    }
}
