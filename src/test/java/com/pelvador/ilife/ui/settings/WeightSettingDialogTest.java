package com.pelvador.ilife.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The profile weight dialog: the weight shown in the unit set, and the weight stored in kg. */
@RunWith(RobolectricTestRunner.class)
public class WeightSettingDialogTest {
    @org.junit.After
    public void endLauncher() {
        com.pelvador.ilife.ui.LauncherHost.end();
    }

    private AlertDialog show(MainActivity activity, float kg) {
        WeightSettingDialog dialog = WeightSettingDialog.newInstance(kg, true);
        dialog.show(activity.getSupportFragmentManager(), "weight");
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    /** Drags a finger around the dialog's circle from its top, by the given degrees (clockwise up). */
    public static void turn(AlertDialog dialog, float degrees) {
        View circle = dialog.findViewById(R.id.weightView);
        float cx = circle.getWidth() / 2f, cy = circle.getHeight() / 2f, r = Math.min(cx, cy) - 4f;
        long t = SystemClock.uptimeMillis();
        int n = (int) Math.ceil(Math.abs(degrees) / 10f);
        for (int i = 0; i <= n + 1; i++) {
            double a = Math.toRadians(degrees * Math.min(i, n) / n);
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : i > n ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE, cx + r * (float) Math.sin(a), cy - r * (float) Math.cos(a), 0);
            circle.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the circle until the labels read whole.tenth, a tenth every 3.6 degrees. */
    public static void setWeight(AlertDialog dialog, int whole, int tenth) {
        int shown = Integer.parseInt(((TextView) dialog.findViewById(R.id.lbs_text)).getText().toString()) * 10
                + Integer.parseInt(((TextView) dialog.findViewById(R.id.kg_text)).getText().toString());
        int tenths = whole * 10 + tenth - shown;
        turn(dialog, (tenths + Math.signum(tenths) / 2) * 3.6f);
    }

    @Test
    public void metricWeightIsStoredAndMarkedForSync() {
        MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
        WatchSettings settings = WatchSettings.getInstance(activity);
        settings.setUnits("metric");
        AlertDialog dialog = show(activity, 70f);
        TextView whole = dialog.findViewById(R.id.lbs_text);
        TextView tenth = dialog.findViewById(R.id.kg_text);
        assertEquals("70", whole.getText().toString());
        assertEquals("0", tenth.getText().toString());
        // the whole and the tenth read as one figure, on one line
        assertEquals(whole.getTop(), tenth.getTop());

        // a quarter turn clockwise: 25 tenths up
        turn(dialog, 91.8f);
        assertEquals("72", whole.getText().toString());
        assertEquals("5", tenth.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(72.5f, settings.getProfileWeight(), 0.001f);
        assertTrue(activity.isSyncPending());
    }

    @Test
    public void imperialWeightIsShownInPoundsAndStoredInKg() {
        MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
        WatchSettings settings = WatchSettings.getInstance(activity);
        settings.setUnits("imperial");
        AlertDialog dialog = show(activity, 90.7185f);
        assertEquals("200", ((TextView) dialog.findViewById(R.id.lbs_text)).getText().toString());
        assertEquals("0", ((TextView) dialog.findViewById(R.id.kg_text)).getText().toString());

        // 62 tenths of a pound down, counterclockwise past the bottom of the circle
        turn(dialog, -225f);
        assertEquals("193", ((TextView) dialog.findViewById(R.id.lbs_text)).getText().toString());
        assertEquals("8", ((TextView) dialog.findViewById(R.id.kg_text)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(193.8f * 0.45359237f, settings.getProfileWeight(), 0.001f);
        assertEquals("imperial", settings.getUnits());
    }
}
