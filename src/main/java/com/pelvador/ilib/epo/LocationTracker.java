/*
 * Registers itself with LocationManager for one or more providers and relays accepted fixes,
 * provider changes and GPS status to one Callback. requestUpdates records each provider in a map
 * with an optional Timeout that calls onTimeout when no accepted fix arrives in time, and each
 * accepted fix from that provider restarts it. removeProvider drops the entry and unregisters only
 * once the map is empty. Each fix is checked by an optional LocationAcceptor against the last
 * accepted fix, while GPS fixes and status events update a GpsFixState handed to the callback.
 * setCallback should run before requestUpdates, because its Handler supplies the delivery looper
 * and the timeouts.
 */
package com.pelvador.ilib.epo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.PermissionChecker;

import app.util.CommonUtils;

import app.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class LocationTracker implements LocationListener, GpsStatus.Listener
{
    /**
     * Subclasses must handle fixes, timeouts and GPS status; the three provider notifications do
     * nothing by default.
     */
    public static abstract class Callback implements LocationListener
    {
        public abstract void onLocationChanged(Location location);

        public abstract void onTimeout();

        public abstract void onGpsStatus(int event, GpsFixState state);

        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        public void onProviderEnabled(String provider)
        {
        }

        public void onProviderDisabled(String provider)
        {
        }
    }

    /**
     * One-shot timer per provider, posted on the tracker's Handler with the provider name as
     * token; after firing it stays idle until start or restart runs again.
     */
    private class Timeout implements Runnable
    {
        private final Handler handler;
        private final String provider;
        private int seconds;

        public Timeout(Handler handler, String provider)
        {
            this.handler = handler;
            this.provider = provider;
        }

        private void restart()
        {
            start(this.seconds);
        }

        public void cancel()
        {
            this.handler.removeCallbacks(this, this.provider);
        }

        public void start(int seconds)
        {
            this.seconds = seconds;
            // Removing any pending post first keeps at most one run of this timer queued.
            this.handler.removeCallbacks(this, this.provider);
            CommonUtils.postAtTime(this.handler, this, this.provider, seconds);
        }

        @Override
        public void run()
        {
            // Only reports: it neither reschedules itself nor removes the provider, so updates
            // keep coming.
            Logger.warn(TAG, "location timeout! provider = " + this.provider);
            if (callback != null)
                callback.onTimeout();
        }
    }

    private static final String TAG;
    static
    {
        TAG = LocationTracker.class.getSimpleName();
    }

    /**
     * One entry per registered provider; the value is null when no timeout was set, and the key
     * alone marks the provider as registered.
     */
    private Map<String, Timeout> timeouts = new HashMap<String, Timeout>();
    private LocationManager locationManager;
    private Location lastLocation;
    private GpsFixState gpsStatusTracker = new GpsFixState();
    private LocationAcceptor filter;
    private Handler handler;
    private Callback callback;

    public LocationTracker(Context context)
    {
        this.locationManager = (LocationManager) context.getSystemService("location");
    }

    /**
     * GPS needs fine or background permission, network also accepts coarse, and any other provider
     * gets false.
     */
    public static boolean hasPermission(Context context, String provider)
    {
        boolean bool = false; 
        if ("gps".equals(provider))
        {
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    PermissionChecker.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED)
                bool = true;
        }
        else
            if ("network".equals(provider))
            {
                if (PermissionChecker.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                        PermissionChecker.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                        PermissionChecker.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED)
                    bool = true;
            }
        return bool;
    }

    /**
     * Returns the requested mask bits whose fields are equal: 1 latitude, 2 longitude, 4 altitude,
     * 8 time, 16 speed, 32 accuracy, 64 bearing, 128 provider, with a null provider read as "".
     * Optional fields match only when both have or both lack them and the values are equal.
     * Example: mask 3 with equal latitudes but different longitudes returns 1.
     */
    public static int compareLocations(Location one, Location two, int mask)
    {
        int result = 0;
        if (((mask & 1) != 0) && (one.getLatitude() == two.getLatitude()))
            result |= 1;
        if (((mask & 2) != 0) && (one.getLongitude() == two.getLongitude()))
            result |= 2;
        if (((mask & 4) != 0) && (one.hasAltitude() == two.hasAltitude()) && (one.getAltitude() == two.getAltitude()))
            result |= 4;
        if (((mask & 8) != 0) && (one.getTime() == two.getTime()))
            result |= 8;
        if (((mask & 16) != 0) && (one.hasSpeed() == two.hasSpeed()) && (one.getSpeed() == two.getSpeed()))
            result |= 16;
        if (((mask & 32) != 0) && (one.hasAccuracy() == two.hasAccuracy()) && (one.getAccuracy() == two.getAccuracy()))
            result |= 32;
        if (((mask & 64) != 0) && (one.hasBearing() == two.hasBearing()) && (one.getBearing() == two.getBearing()))
            result |= 64;
        if ((mask & 128) != 0)
        {
            String sl = one.getProvider();
            String sr = two.getProvider();
            if (sl == null)
                sl = "";
            if (sr == null)
                sr = "";
            if (sl.equals(sr))
                result |= 128;
        }
        return result;
    }

    public static final boolean isGpsEnabled(Context context)
    {
        LocationManager locman = (LocationManager) context.getSystemService("location");
        return locman.isProviderEnabled("gps");
    }

    public static final void openLocationSettings(Activity activity, int requestCode)
    {
        activity.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), requestCode);
    }

    public void setFilter(LocationAcceptor filter)
    {
        this.filter = filter;
    }

    /**
     * A null callback also drops the Handler; passing the current callback again returns early and
     * keeps the old Handler even if another looper is given. A new callback gets a Handler on the
     * given looper, or on the calling thread's looper when looper is null. Running timeouts keep
     * the Handler they were built with.
     */
    public void setCallback(Callback callback, Looper looper)
    {
        Handler handler;
        if (callback == null)
        {
            this.callback = null;
            handler = null;
        }
        else
            if (this.callback == callback)
                return;
            else
            {
                this.callback = callback;
                if (looper == null)
                    handler = new Handler();
                else handler = new Handler(looper);
            }
        this.handler = handler;
    }

    public boolean requestUpdates(final String provider, long intervalMillis, float dist, int maxWaitSeconds)
    {
        // Clears any earlier registration and timeout for this provider, so repeated calls don't
        // stack.
        this.removeProvider(provider);
        // getProviders(false) also lists disabled providers, so those are still registered; an
        // unknown provider returns false with nothing registered.
        if (!this.locationManager.getProviders(false).contains(provider))
            return false;
        Looper looper = null;
        if (this.handler != null)
        {
            looper = this.handler.getLooper();
        }
        // With a null looper, LocationManager delivers on the calling thread's looper.
        this.locationManager.requestLocationUpdates(provider, intervalMillis, dist, this, looper);
        if ("gps".equals(provider))
        {
            // The GpsStatus listener is refused from Android 12 (API 31) on; fixes still arrive
            // without it, only the satellite status is not reported.
            try {
                this.locationManager.addGpsStatusListener(this);
            } catch (UnsupportedOperationException e) {
                Logger.warn(TAG, "GpsStatus not supported: " + e.getMessage());
            }
            // Only an interval of at most 2 ms with zero distance sets the GPS-enabled flag, which
            // makes onStatusChanged skip its reset.
            if (intervalMillis <= 2L && dist == 0F)
                this.gpsStatusTracker.setGpsEnabled(true);
        }
        Handler handler = this.handler;
        Timeout timeout = null;

        // Without a Handler, or with a wait of zero or less, no timeout is created.
        if (handler != null && maxWaitSeconds > 0)
        {
            timeout = new Timeout(this.handler, provider);
            timeout.start(maxWaitSeconds);
        }
        // The entry is stored even when timeout is null, so removeProvider still finds the
        // provider and counts it for the empty-map check.
        this.timeouts.put(provider, timeout);
        return true;
    }

    public void removeProvider(String provider)
    {
        Timeout timeout = null;
        boolean flag = false;
        if (this.timeouts.containsKey(provider))
        {
            flag = true;
            timeout = this.timeouts.get(provider);
            this.timeouts.remove(provider);
        }
        if (flag)
        {
            // removeUpdates detaches this listener from every provider, so it runs only when no
            // provider is left; until then fixes from the removed provider can still arrive and
            // reach the callback, without restarting any timeout.
            if (this.timeouts.size() == 0)
            {
                this.locationManager.removeUpdates(this);
            }
            if ("gps".equals(provider))
            {
                try {
                    this.locationManager.removeGpsStatusListener(this);
                } catch (UnsupportedOperationException e) {
                    // refused from API 31 on, like addGpsStatusListener
                }
            }
            if (timeout != null)
            {
                timeout.cancel();
            }
        }
        // Cleared even for a provider that wasn't registered, so the next fix is filtered against
        // null.
        this.lastLocation = null;
    }

    public void onGpsStatusChanged(int event)
    {
        // Refills the fix state's own GpsStatus object in place, holding its lock during the
        // refill; with no object yet, LocationManager allocates one.
        GpsStatus status = this.gpsStatusTracker.getGpsStatus();
        try {
            if (status != null)
            synchronized (status)
            {
                status = this.locationManager.getGpsStatus(status);
            }
            else
            status = this.locationManager.getGpsStatus(status);
            this.gpsStatusTracker.onGpsStatusChanged(event, status);
        } catch (UnsupportedOperationException e) {
            // refused from API 31 on, like addGpsStatusListener: no satellite status, the fix
            // state keeps what the caller set
        }
        // The callback is notified even when the status could not be read.
        if (this.callback != null)
        {
            this.callback.onGpsStatus(event, this.gpsStatusTracker);
        }
    }

    public void onLocationChanged(Location location)
    {
        if (location == null)
            return;
        String provider = location.getProvider();
        // GPS fixes update the fix state before filtering, so rejected fixes still count toward
        // it.
        if ("gps".equals(provider))
        {
            this.gpsStatusTracker.onLocationChanged(location);
        }
        // A rejected fix leaves lastLocation, the callback and the timeout untouched, so a run of
        // rejections lets the timeout fire.
        if (filter != null && !filter.accept(location, this.lastLocation))
            return;

        this.lastLocation = location;
        if (this.callback != null)
            this.callback.onLocationChanged(location);
        // Looked up by the fix's own provider, so only that provider's wait restarts.
        Timeout timeout = this.timeouts.get(provider);
        if (timeout != null)
        {
            timeout.restart();
        }
    }

    public void onProviderDisabled(String provider)
    {
        // Clearing the fix and replaying status event 2 lets the callback see the lost fix through
        // onGpsStatus.
        if ("gps".equals(provider))
        {
            this.gpsStatusTracker.setFixed(false);
            this.onGpsStatusChanged(2);
        }
        if (this.callback != null)
            this.callback.onProviderDisabled(provider);
    }

    public void onProviderEnabled(String provider)
    {
        if (this.callback != null)
        {
            this.callback.onProviderEnabled(provider);
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        // Status 1 for GPS clears the fix and replays status event 4, unless the GPS-enabled flag
        // was set by a fast request in requestUpdates.
        if ("gps".equals(provider) && status == 1 && !this.gpsStatusTracker.isGpsEnabled())
        {
            this.gpsStatusTracker.setFixed(false);
            this.onGpsStatusChanged(4);
        }
        if (this.callback != null)
            this.callback.onStatusChanged(provider, status, extras);
    }
}
