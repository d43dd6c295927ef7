package com.pelvador.ilife.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * For receiving street view update commands.
 */
public class StreetViewReceiver extends BroadcastReceiver {
    public static final String TAG = StreetViewReceiver.class.getSimpleName();

    // Street view update receiver action.
    public static final String ACTION_UPDATE = StreetViewReceiver.class.getName() + ".UpdateStreetView";

    /**
     * For receiving street view update commands.
     */
    public interface StreetViewListener {void onStreetViewUpdate();}
    private StreetViewListener listener;

    /**
     * Constructor of StreetViewReceiver.
     * @param listener A listener of StreetViewReceiver.
     */
    public StreetViewReceiver(StreetViewListener listener) { this.listener = listener; }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any broadcast this receiver is registered for triggers the update; the action is not
        // checked.
        if(listener!=null) listener.onStreetViewUpdate();
    }
}
