/*
 * Relays workout broadcasts to one WorkoutListener. An info update carries parallel lists of type
 * ids and display strings, delivered pair by pair through onInfoUpdated. A color-mode broadcast
 * carries a style id for onStyleChanged.
 */
package com.pelvador.ilife.ui.workout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class WorkoutInfoReceiver extends BroadcastReceiver {

    public static final String TAG = WorkoutInfoReceiver.class.getSimpleName();

    public interface WorkoutListener {
        void onInfoUpdated(int type, String info);
        void onStyleChanged(int styleId);
    }

    /**
     * Action strings are the simple class name plus a suffix, so senders must use these constants
     * exactly.
     */
    public static final String ACTION_INFO_UPDATE = TAG + ".InfoUpdate";
    public static final String ACTION_COLOR_MODE = TAG + ".ColorMode";

    private WorkoutListener listener;

    public WorkoutInfoReceiver(WorkoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // getAction must not return null here, because equals is called on its result.
        if (action.equals(ACTION_INFO_UPDATE)) {

            ArrayList<Integer> aryType = intent.getIntegerArrayListExtra("aryType");
            ArrayList<String> aryValue = intent.getStringArrayListExtra("aryValue");
            if (aryType == null) {
                return;
            }

            // aryValue must hold at least as many entries as aryType, because values are matched
            // to types by position.
            for (int i = 0; i < aryType.size(); ++i) {
                if (listener != null) {
                    listener.onInfoUpdated(aryType.get(i), aryValue.get(i));
                }
            }
        } else if (action.equals(ACTION_COLOR_MODE)) {
            // A missing styleId reads as 0. Unlike the update branch, this path needs a non-null
            // listener.
            int style = intent.getIntExtra("styleId", 0);
            listener.onStyleChanged(style);
        }
    }

}
