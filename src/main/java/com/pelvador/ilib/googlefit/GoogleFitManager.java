package com.pelvador.ilib.googlefit;

import android.app.Activity;

import app.util.CommonUtils;
import app.util.CurrentActivity;

import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.TimeRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's one entry to Google Fit, over a GoogleFitProxy made on the first call that needs it
 * from the activity showing. Connection results of the proxy (onStart 5 = permissions granted,
 * 8 = refused; onStop 11 = sign-in failed) go to every added CountListener and to the callback.
 * Once connected while on, the day's activities are written to Google Fit (syncToday).
 */
public class GoogleFitManager {
    private static GoogleFitManager instance;

    private final List<CountListener> listeners = new ArrayList<>();
    private GoogleFitProxy proxy;
    private GoogleFitCallback callback;
    private boolean enabled, waiting, connecting;

    public static synchronized GoogleFitManager getInstance() {
        if (instance == null) {
            instance = new GoogleFitManager();
        }
        return instance;
    }

    /** The proxy, made with the showing activity's application context; null without one. */
    GoogleFitProxy getProxy() {
        if (proxy == null) {
            Activity activity = CurrentActivity.getInstance().getActivity();
            if (activity == null) {
                return null;
            }
            connecting = true;
            proxy = new GoogleFitProxy(activity.getApplicationContext());
            CountListener relay = new CountListener() {
                @Override
                public void onStart(int operation) {
                    connecting = false;
                    if (operation == 5 && enabled) syncToday();
                    if (callback != null) {
                        if (operation == 5) callback.onConnected();
                        else callback.onDisconnected();
                    }
                    for (CountListener l : new ArrayList<>(listeners)) l.onStart(operation);
                }

                @Override
                public void onStop(int operation) {
                    connecting = false;
                    if (callback != null) callback.onDisconnected();
                    for (CountListener l : new ArrayList<>(listeners)) l.onStop(operation);
                }
            };
            proxy.setPrimaryListener(relay);
        }
        return proxy;
    }

    public void setCallback(GoogleFitCallback callback) {
        this.callback = callback;
    }

    public void addCountListener(CountListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Turning on connects (sign-in and Fit permissions as needed); turning off stops writing. */
    public void setEnabled(boolean enable) {
        enabled = enable;
        boolean made = proxy == null;
        GoogleFitProxy p = enable ? getProxy() : proxy;
        if (p != null) {
            p.setFitEnabled(enable);
            // a proxy made just now has started the sign-in or permission request itself
            if (enable && (!made || p.hasFitPermissions())) {
                connecting = true;
                p.retryConnect();
            }
        }
    }

    public boolean isConnected() {
        GoogleFitProxy p = getProxy();
        return p != null && p.hasFitPermissions();
    }

    public boolean isReady() {
        return enabled && isConnected();
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    /** Hands the result of the sign-in (request code 1) or the Fit permission request (3) to the proxy. */
    public void onActivityResult(int requestCode, int resultCode) {
        if (proxy != null) {
            proxy.onActivityResult(requestCode, resultCode);
        }
    }

    /** Writes the day's weight (kilograms at time ms) when Google Fit is on and connected. */
    public void recordWeight(long ms, float weight) {
        GoogleFitProxy p = enabled ? getProxy() : proxy;
        if (enabled && p != null && p.hasFitPermissions()) {
            p.writeWeight(ms, weight, null);
        }
    }

    /**
     * Writes today's stored minutes with steps (history 104, with the calories 105 and the
     * distance 109 in cm of the same minute) as one Google Fit session, a record per minute.
     */
    private void syncToday() {
        DataManager dm = new DataManager(proxy.context);
        long from = CommonUtils.getDayStartTimestamp(System.currentTimeMillis() / 1000);
        long to = CommonUtils.getDayEndTimestamp(from);
        Map<Long, Long> calories = new HashMap<>(), distances = new HashMap<>();
        for (TimeRange p : dm.getEntriesForDay(105, from, to)) calories.put(p.getStart(), p.getEnd());
        for (TimeRange p : dm.getEntriesForDay(109, from, to)) distances.put(p.getStart(), p.getEnd());
        ArrayList<ActivityRecord> records = new ArrayList<>();
        for (TimeRange p : dm.getEntriesForDay(104, from, to)) {
            if (p.getEnd() <= 0) continue;
            ActivityRecord r = new ActivityRecord();
            r.setType(0);   // the store does not tell walking from running
            r.setStartTime(p.getStart() * 1000L);
            r.setEndTime(p.getStart() * 1000L + 60000L);
            r.setSteps(p.getEnd());
            Long cal = calories.get(p.getStart()), cm = distances.get(p.getStart());
            r.setCalories(cal == null ? 0f : cal);
            r.setDistance(cm == null ? 0 : cm / 100.0);
            records.add(r);
        }
        if (records.isEmpty()) return;
        RecordBatch batch = new RecordBatch();
        batch.setRecords(records);
        proxy.startSync(batch, new Callback() {
            @Override
            public void onResult() {
            }
        });
    }
}
