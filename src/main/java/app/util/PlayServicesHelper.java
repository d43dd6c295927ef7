/*
 * Checks whether Google Play services can be used, but only on devices whose DeviceCatalog matcher
 * has a playServicesId. The gated methods return false when that id is empty and never query
 * GoogleApiAvailability. The unchecked variants query it directly, and the dialog variant also
 * prompts the user when the failure is resolvable.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelvador.ilib.DeviceCatalog;

/**
 * This class checks the availability of Play Services.
 */
public final class PlayServicesHelper {

    /** Returns {@code true} if current Google Play Services is supported. */
    public static boolean checkPlayServices(Activity activity, int dialogRequestCode) {
        // TextUtils.isEmpty treats null and "" alike, so either one short-circuits to false.
        if (TextUtils.isEmpty(DeviceCatalog.DEVICE_MATCHER.playServicesId)) return false;
        return checkPlayServicesWithDialog(activity, dialogRequestCode);
    }

    public static boolean checkPlayServicesWithDialog(Activity activity, int dialogRequestCode) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity.getApplicationContext());
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                // The user's choice in this dialog comes back to the activity under
                // dialogRequestCode.
                googleAPI.getErrorDialog(activity, result, dialogRequestCode).show();
            }
            // Returns false even when a dialog is shown, so callers must check again after the
            // user resolves the problem.
            return false;
        }
        return true;
    }

    public static boolean isPlayServicesAvailable(Context context) {
        if (TextUtils.isEmpty(DeviceCatalog.DEVICE_MATCHER.playServicesId)) {
            return false;
        } else {
            return isPlayServicesInstalled(context);
        }
    }

    public static boolean isPlayServicesInstalled(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context.getApplicationContext());
        return result == ConnectionResult.SUCCESS;
    }
}
