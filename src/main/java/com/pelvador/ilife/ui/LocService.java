package com.pelvador.ilife.ui;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.content.PermissionChecker;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.FitnessPalsSettings.GcmMessage;
import com.pelvador.ilib.UserLocation;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.CareUserList;
import com.pelvador.ilib.storage.BlobStore.BlobRecord;
import com.pelvador.ilib.storage.DataManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LocService extends Service {


    public static class AlarmReceiver extends BroadcastReceiver {
        public static abstract class AlarmCallback {
            public abstract void onAlarm(Context context);
        }
        private AlarmCallback callback = null;

        public AlarmReceiver(AlarmCallback callback) {
            this.callback = callback;
        }

        public PendingIntent createAlarmIntent(Context context) {
            Intent intent = new Intent(AlarmReceiver.class.getName());
            intent.setPackage(context.getPackageName());
            PendingIntent alarmintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            return alarmintent;
        }

        public void scheduleAlarm(Context context, long ms) {
            PendingIntent alarmIntent = createAlarmIntent(context);
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            long firstTime = SystemClock.elapsedRealtime();
            firstTime += ms;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                manager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, alarmIntent);
            } else {
                manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, alarmIntent);
            }
        }

        public void cancelAlarm(Context context) {
            PendingIntent alarmIntent = createAlarmIntent(context);
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            manager.cancel(alarmIntent);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(callback != null) {
                callback.onAlarm(context);
            }
        }
    }

    private final IBinder binder = new LocBinder();
    private static final String TAG = LocService.class.getSimpleName();

    private String providerName = null;
    private Timer timer;
    private PowerManager.WakeLock wakeLock;
    private Location gpsLocation = null;
    private Location networkLocation = null;
    private Location passiveLocation = null;
    private ArrayList<GcmMessage> requesters = new ArrayList<GcmMessage>();

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onCreate() {

        registerReceiver(alarmReceiver, new IntentFilter(AlarmReceiver.class.getName()));
        registerCommandReceiver();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        alarmReceiver.cancelAlarm(this);
        unregisterCommandReceiver();
        if (timer != null) {
            LocationManager locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            locManager.removeUpdates(locationListener);
            timer.cancel();
            timer = null;
        }
        releaseWakeLock();
        unregisterReceiver(alarmReceiver);
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        alarmReceiver.scheduleAlarm(this, 1000);// trigger time after 1 sec
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocService");
        return START_STICKY;
    }

    private void acquireWakeLock() {
        if (wakeLock != null) {
            wakeLock.acquire();
        }
    }

    public static Criteria createCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        return criteria;
    }

    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetter = false;
        if (currentBestLocation == null) {
            isBetter = true;
        }
        else {
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > 2 * 60 * 1000;
            boolean isSignificantlyOlder = timeDelta < -2 * 60 * 1000;
            boolean isNewer = timeDelta > 0;

            if (isSignificantlyNewer) {
                isBetter = true;
            }
            else if (isSignificantlyOlder) {
                isBetter = false;
            }
            else {
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                if (isMoreAccurate) {
                    isBetter = true;
                }
                else if (isNewer && !isLessAccurate) {
                    isBetter = true;
                }
                else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetter = true;
                }
            }
        }
        return isBetter;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    private void handleFindLocCommand(String key, String value, GcmMessage from) {

        if (key.equalsIgnoreCase("cancel_find_loc") && requesters.size() > 0) {
            for (int i = 0; i < requesters.size(); ++i) {
                if (Long.valueOf(requesters.get(i).fromUid).longValue() == Long.valueOf(from.fromUid).longValue()) {
                    requesters.remove(i);
                    i = -1;// reset to 0
                }
            }
        }

        // only find_loc requests go on from here.
        if (!key.equalsIgnoreCase("find_loc")) {
            return;
        }

        long uid = -1;
        try {
            uid = Long.valueOf(from.fromUid);
        } catch (Exception e) {
        }

        boolean isFacia = false;
        CareUserList cgl = CareUserList.load(getBaseContext());
        for (int i = 0; i < cgl.size(); ++i) {
            if (cgl.get(i).uid == uid) {
                isFacia = true;
                break;
            }
        }
        if (!isFacia) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    FitnessPalsSettings.sendCommand(getApplicationContext(), uid, key, 2, "", null);
                    return;
                }
            }
        }
        if (WatchSettings.getInstance(getApplication()).getPrivacyGpsTime() < 0) {
            FitnessPalsSettings.sendCommand(getApplicationContext(), uid, key, 2, "", null);
            return;
        }

        LocationManager locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        LocationProvider provider = locManager.getProvider(locManager.getBestProvider(createCriteria(), true));
        if (provider == null || (!provider.getName().equalsIgnoreCase("gps") && !provider.getName().equalsIgnoreCase("network"))) {
            FitnessPalsSettings.sendCommand(getApplicationContext(), uid, key, 1, "", null);
            return;
        }
        if (requesters.size() > 0) {
            for (int i = 0; i < requesters.size(); ++i) {
                if (uid == Long.valueOf(requesters.get(i).fromUid)) {
                    Location location = networkLocation != null ? networkLocation : passiveLocation;
                    if (location == null) {
                        return;
                    }
                    sendLocationToRequesters(location);
                    return;
                }
            }
        }
        requesters.add(from);

        if (timer == null) {
            startLocating(300);// 5min
        }
        else {
            Location location = networkLocation != null ? networkLocation : passiveLocation;
            if (location != null) {
                sendLocationToRequesters(location);
            }
            timer.cancel();
            timer = new Timer();
            /*
			 * create a new timer and timer task to let LocService stops after 5
			 * min
			 */
            TimerTask stopLocating = new TimerTask() {
                public void run() {
                    handleTimeout();
                }
            };
            timer.scheduleAtFixedRate(stopLocating, 5 * 60 * 1000, 5 * 60 * 1000);
        }
    }

    /*
     * stops the location updates when the timer runs out
	 */
    private void handleTimeout() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        LocationManager locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locManager.removeUpdates(locationListener);
        if (networkLocation == null && passiveLocation == null) {
            notifyLocationFailed();
        }
        requesters.clear();
        releaseWakeLock();
    }

    private void registerCommandReceiver() {
        if (commandReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(PushReceiver.ACTION_RECEIVER);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            intentFilter.setPriority(100);
            commandReceiver = new PushReceiver(new PushReceiver.PushListener() {
                @Override
                public void onParameterCommand(String key, String value, GcmMessage from) {
                    handleFindLocCommand(key, value, from);
                }
            });
            registerReceiver(commandReceiver, intentFilter);
        }
    }

    private void unregisterCommandReceiver() {
        if (commandReceiver != null) {
            unregisterReceiver(commandReceiver);
            commandReceiver = null;
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * sends the location to every pending find_loc requester.
     */
    private void sendLocationToRequesters(Location location) {
        if (requesters.size() <= 0) {
            return;
        }
        UserLocation ul = new UserLocation(location, System.currentTimeMillis() / 1000);
        for (int i = 0; i < requesters.size(); ++i) {
            long uid = Long.valueOf(requesters.get(i).fromUid);
            FitnessPalsSettings.sendCommand(getApplicationContext(), uid, "find_loc", 0, ul.toJson(), null);
        }
    }

    private void notifyLocationFailed() {
        if (requesters.size() <= 0) {
            return;
        }
        for (int i = 0; i < requesters.size(); ++i) {
            long uid = Long.valueOf(requesters.get(i).fromUid);
            FitnessPalsSettings.sendCommand(getApplicationContext(), uid, "find_loc", 3, "", null);
        }
        requesters.clear();
    }

    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (timer == null) {
                return;
            }
            LocationManager locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (location.getProvider().equalsIgnoreCase("gps")) {
                if (isBetterLocation(location, gpsLocation)) {
                    saveLocation(location);
                    gpsLocation = location;
                }
            }
            else if (location.getProvider().equalsIgnoreCase("network")) {
                if (isBetterLocation(location, networkLocation)) {
                    saveLocation(location);
                    networkLocation = location;
                }
                if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    return;
                }
            }
            else if (location.getProvider().equalsIgnoreCase("passive")) {
                if (isBetterLocation(location, passiveLocation)) {
                    saveLocation(location);
                    passiveLocation = location;
                }
                if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    return;
                }
            }
            else {
                return;
            }
            stopLocating();
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private void saveLocation(Location loc) {
        String type = loc.getProvider();
        UserLocation ul = new UserLocation(loc, System.currentTimeMillis() / 1000);
        DataManager dbm = new DataManager(getBaseContext());
        ArrayList<BlobRecord> records = dbm.getSummaries((System.currentTimeMillis() / 1000) - 2 * 60, (System.currentTimeMillis() / 1000), 8);
        if (records != null && records.size() > 0) {
            if (type.equalsIgnoreCase("network")) {
                for (int i = 0; i < records.size(); i++) {
                    BlobRecord record = records.get(i);
                    UserLocation myul = new UserLocation();
                    if (myul.fromBytes(record.data) && myul.provider.equalsIgnoreCase("network")) {
                        dbm.deleteRange(myul.recordTime, myul.recordTime, 8);
                    }
                }
            }

        }
        Boolean isExist = false;
        records = dbm.getSummaries((System.currentTimeMillis() / 1000) - (3600 * 2), (System.currentTimeMillis() / 1000), 8);
        if (records != null && records.size() > 0) {
            for (int i = 0; i < records.size(); i++) {
                BlobRecord record = records.get(i);
                UserLocation myul = new UserLocation();
                if (myul.fromBytes(record.data) && myul.time == ul.time) {
                    isExist = true;
                    break;
                }
            }
        }
        if (!isExist)
            dbm.updateRecordByTimeAndType(System.currentTimeMillis() / 1000, 8, ul.toBytes(), false);

        sendLocationToRequesters(loc);
    }

    private void startLocating(long update_interval) {
        boolean isDeviceIdleMode = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (((PowerManager) getSystemService(Context.POWER_SERVICE)).isDeviceIdleMode()) {
                isDeviceIdleMode = true;
            }
        }

        acquireWakeLock();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
        }
        gpsLocation = null;
        networkLocation = null;
        passiveLocation = null;
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        LocationProvider lp = null;

        String providerName = lm.getBestProvider(createCriteria(), true);
        if (!TextUtils.isEmpty(providerName)) {
            lp = lm.getProvider(providerName);
        }
        Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc != null) {
            if (update_interval == 60) {
                if (((System.currentTimeMillis() / 1000) - (loc.getTime() / 1000)) <= (3600 * 2)) {
                    gpsLocation = loc;
                    saveLocation(loc);
                    stopLocating();
                    return;
                }
            }
            else if (update_interval == 300)
                if (((System.currentTimeMillis() / 1000) - (loc.getTime() / 1000)) <= 1800) {
                    gpsLocation = loc;
                    saveLocation(loc);
                }
        }
        // then the last known network location
        loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (loc != null) {
            if (update_interval == 60) {
                if (((System.currentTimeMillis() / 1000) - (loc.getTime() / 1000)) <= (3600 * 2)) {
                    networkLocation = loc;
                    saveLocation(loc);
                    stopLocating();
                    return;
                }
            }
            else if (update_interval == 300) {
                if (((System.currentTimeMillis() / 1000) - (loc.getTime() / 1000)) <= 1800) {
                    if (gpsLocation == null) { // no valid gps location
                        networkLocation = loc;
                        saveLocation(loc);
                    }
                }
            }
        }

        if (lp == null || lp.getName().equals("")) {
            return;
        }
        this.providerName = lp.getName();
        if (timer == null) {
            timer = new Timer();
        }
        else 
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isDeviceIdleMode) {
                try {
                    final Intent intent = new Intent("com.android.internal.location.ALARM_WAKEUP");
                    PendingIntent pending = PendingIntent.getBroadcast(getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
                    pending.send();
                } catch (Exception e) {
                }
            }
        }
        lm.requestLocationUpdates(this.providerName, 1000, 0, locationListener, Looper.getMainLooper());
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
        }
        if (lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
        }
        /* create a timer task to remove updates when the time's up. */
        TimerTask stopLocating = new TimerTask() {
            public void run() {
                handleTimeout();
            }
        };
        timer.scheduleAtFixedRate(stopLocating, update_interval * 1000, update_interval * 1000);
    }

    private void stopLocating() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        lm.removeUpdates(locationListener);
        /* stop the timer task. */
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        requesters.clear();
        releaseWakeLock();
    }

    public class LocBinder extends Binder {
        public LocService getService() {
            return LocService.this;
        }
    }

    private final AlarmReceiver.AlarmCallback alarmCallback = new AlarmReceiver.AlarmCallback() {
        @Override
        public void onAlarm(Context context) {
            FitnessPalsSettings mCmlSettings = FitnessPalsSettings.load(getApplicationContext());
            WatchSettings mWatchSettings = WatchSettings.getInstance(getBaseContext());

            if (mCmlSettings.isLoggedIn() && mWatchSettings.getPrivacyGpsTime() >= 0 && timer == null) {
                startLocating(60);
            }
            /* do schedule alarm again */
            alarmReceiver.scheduleAlarm(context, (30 * 60 * 1000));
        }
    };

    private AlarmReceiver alarmReceiver = new AlarmReceiver(alarmCallback);
    private PushReceiver commandReceiver = null;

}
