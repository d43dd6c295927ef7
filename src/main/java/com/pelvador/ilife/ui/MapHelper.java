/*
 * Static helpers for map screens: location permission checks, Google Play services checks, marker
 * building, and geographic maths. Both checks return a boolean and can optionally prompt the user,
 * through a permission request or an error dialog whose outcome comes back to the passed Activity.
 * offsetLatLng computes a point reached by travelling a distance along a bearing on a sphere.
 * toScreenPoint and fromScreenPoint convert between coordinates and pixels through the map's
 * current projection.
 */
package com.pelvador.ilife.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;

import androidx.core.content.PermissionChecker;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapHelper {

    /**
     * On Android Q and later only the background location grant is tested, and on M to P only fine
     * location. Returns false when the grant is missing, whether or not a request was started.
     */
    @TargetApi(23)
    public static boolean checkBackgroundLocationPermission(Activity activity, boolean forceRequest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android Q 以後的版本才要檢查！
            if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                if (forceRequest) {
                    // The request is asynchronous; its outcome arrives in the activity's
                    // onRequestPermissionsResult under request code 109, so the caller must
                    // re-check there rather than rely on this return value.
                    activity.requestPermissions(new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            109);
                }
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android M (含) 以後需要檢查
            if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                if (forceRequest) {
                    activity.requestPermissions(new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION},
                            109);
                }
                return false;
            }
        } else {
            // Before Android M, permissions are granted at install time, so there is nothing to
            // check.
            return true;
        }
    }

    public static boolean checkPlayServices(Activity activity) {
        return checkPlayServicesWithDialog(activity, false, 0);
    }
    /**
     * Returns true only for SUCCESS. A dialog can appear only for a missing, outdated or disabled
     * service; any other failure code returns false without a dialog.
     */
    public static boolean checkPlayServicesWithDialog(Activity activity, boolean isShowDialog, int dialogRequest) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if(resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else if(resultCode == ConnectionResult.SERVICE_MISSING
                || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || resultCode == ConnectionResult.SERVICE_DISABLED
                ) {
            if(isShowDialog) {
                // dialogRequest becomes the request code of the activity result the dialog
                // produces once the user acts on it.
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity, dialogRequest);
                errorDialog.show();
            }

            return false;
        }
        else {
            // Failure codes other than the three above are reported only through the false return.
            return false;
        }
    }

    /**
     * Decodes the drawable, scales it to width by height, and wraps it as a non-draggable marker
     * icon. The anchor is a fraction of the icon size, so (0.5, 1) puts the icon's bottom-centre
     * on latlng.
     */
    public static MarkerOptions createMarkerOptions(Context context,
                                                    LatLng latlng,
                                                    int drawableID,
                                                    int width, int height,
                                                    float anchorU, float anchorV,
                                                    float alpha) {

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), drawableID);
        Bitmap small = DeviceUtils.scaleBitmap(bm, width, height);

        MarkerOptions opt = new MarkerOptions();
        opt.position(latlng).draggable(false)
                .anchor(anchorU, anchorV).alpha(alpha)
                .icon(BitmapDescriptorFactory.fromBitmap(small));

        return opt;
    }

    public static LatLng offsetLatLng(LatLng latlng, double distance, double theta) {
        // Dividing by 6371.0 turns distance into an angle in radians, so distance must use the
        // same unit as that divisor.
        distance = distance / 6371.0;
        // theta is a bearing in degrees clockwise from north: with theta 0 the latitude formula
        // below adds the full angle, moving the point north.
        theta = Math.toRadians(theta);

        double lat1 = Math.toRadians(latlng.latitude);
        double lon1 = Math.toRadians(latlng.longitude);

        // Find the destination point from this origin in the given bearing.
        double lat2 = Math.asin( Math.sin(lat1)*Math.cos(distance) +
                Math.cos(lat1)*Math.sin(distance)*Math.cos(theta) );
        // a is the change in longitude; atan2 keeps it in [-π, π] so the sign follows east or
        // west.
        double a = Math.atan2(Math.sin(theta)*Math.sin(distance)*Math.cos(lat1),
                Math.cos(distance)-Math.sin(lat1)*Math.sin(lat2));
        // Moves the longitude into [-π, π). lon1 + a is at least -2π, so adding 3π makes it
        // positive before %. Example: lon1 + a = π + 0.1 gives 4π + 0.1, then 0.1 after % 2π, then
        // -π + 0.1.
        double lon2 = lon1 + a + 3.0*Math.PI;
        lon2 = (lon2 % (2.0*Math.PI)) - Math.PI;

        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }

    /**
     * The result depends on the map's camera at the moment of the call, so it must be recomputed
     * after the map moves or zooms.
     */
    public static Point toScreenPoint(LatLng latlng, GoogleMap map) {
        // Translate from geographic coordinates to screen pixels.
        if(map==null) return null;

        Projection projection = map.getProjection();
        return projection.toScreenLocation(latlng);
    }

    /**
     * Inverse of toScreenPoint under the same current projection; returns null when no map is
     * given.
     */
    public static LatLng fromScreenPoint(Point point, GoogleMap map) {
        // Translate from  screen pixels to geographic coordinates.
        if(map==null) return null;

        Projection projection = map.getProjection();
        return projection.fromScreenLocation(point);
    }
}
