package com.pelvador.ilife.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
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

        whole.setText("72");
        tenth.setText("5");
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
        AlertDialog dialog = show(activity, 68.0389f);
        assertEquals("150", ((TextView) dialog.findViewById(R.id.lbs_text)).getText().toString());
        assertEquals("0", ((TextView) dialog.findViewById(R.id.kg_text)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(150f * 0.45359237f, settings.getProfileWeight(), 0.001f);
        assertEquals("imperial", settings.getUnits());
    }
}
