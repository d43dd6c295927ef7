package com.pelvador.ilife.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * For receiving status changes.
 */
public class StatusReceiver2 extends BroadcastReceiver {
    public static final String TAG = StatusReceiver2.class.getSimpleName();

    // Status changed receiver action.
    public static final String ACTION_RECEIVER = StatusReceiver2.class.getName() + ".ACTION_RECEIVER";

    /**
     * For receiving status changes.
     */
    public interface StatusListener {void onStatusChanged(int status);}
    private StatusListener listener;

    /**
     * Constructor of StatusReceiver2.
     * @param listener A listener of StatusReceiver2.
     */
    public StatusReceiver2(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only ACTION_RECEIVER broadcasts are forwarded; "status" reads 0 when the extra is
        // absent.
        if(intent.getAction().equals(ACTION_RECEIVER)) {
            Bundle bundle = intent.getExtras();
            int status = bundle.getInt("status");

            if(listener!=null) listener.onStatusChanged(status);
        }
    }
}
