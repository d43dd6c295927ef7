package com.pelvador.ilib.googlefit;

import android.app.Activity;

import app.util.CurrentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one entry to Google Fit, over a GoogleFitProxy made on the first call that needs it
 * from the activity showing. Connection results of the proxy (onStart 5 = permissions granted,
 * 8 = refused; onStop 11 = sign-in failed) go to every added CountListener and to the callback.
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
        GoogleFitProxy p = getProxy();
        if (p != null) {
            p.setFitEnabled(enable);
            if (enable) {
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

    /** Writes the day's weight (kilograms at time ms) when Google Fit is on and connected. */
    public void recordWeight(long ms, float weight) {
        GoogleFitProxy p = getProxy();
        if (enabled && p != null && p.hasFitPermissions()) {
            p.writeWeight(ms, weight, null);
        }
    }
}
