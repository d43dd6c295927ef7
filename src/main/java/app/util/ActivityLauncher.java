package app.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * Convenience container class that holds either a framework Activity or a
 * framework or support Fragment. The class may be initialized with an
 * activity or a support fragment.
 */
public class ActivityLauncher {

    /** Activity under the context. */
    private Activity activity;

    /** Framework fragment under the context. */
    private Fragment fragment;

    /** Support fragment under the context. */
    private androidx.fragment.app.Fragment supportFragment;

    /**
     * Instantiates a new context with an Activity.
     * 
     * @param activity
     *            Activity under the context.
     */
    public ActivityLauncher(@NonNull Activity activity) {
        this.activity = activity;
    }

    /**
     * Instantiates a new context with a Fragment.
     * 
     * @param supportFragment
     *            Fragment under the context.
     */
    public ActivityLauncher(@NonNull androidx.fragment.app.Fragment supportFragment) {
        this.supportFragment = supportFragment;
    }

    /**
     * Returns the activity under context. If the {@code onActivity} argument is
     * true, the activity of the host fragment under context is returned.
     * Otherwise the underlying activity under context is returned.
     * 
     * @param onActivity
     *            Set to true to prefer the fragment's activity.
     * @return Activity or fragment's activity.
     */
    public Activity getActivity(boolean onActivity) {
        // The flag picks between the host fragment's activity and the stored activity. When the
        // launcher was built from an activity it is ignored, and when it was built from a fragment
        // with the flag false the result is null.
        if (onActivity) {
            if (supportFragment != null) {
                // This is null while the fragment is not attached to an activity.
                return supportFragment.getActivity();
            }
            if (fragment != null) {
                return fragment.getActivity();
            }
        }
        return activity;
    }

    /**
     * Stays null, because neither constructor assigns the framework fragment.
     */
    public Fragment getFragment() {
        return fragment;
    }

    public androidx.fragment.app.Fragment getSupportFragment() {
        return supportFragment;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        // The activity is tried first, and each constructor sets exactly one target, so a launcher
        // never delegates to two of them.
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            if (supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                // Reached only when neither activity nor supportFragment is set; no constructor
                // assigns fragment, so this line needs a third way of setting it.
                fragment.startActivityForResult(intent, requestCode);
            }
        }
    }
}
