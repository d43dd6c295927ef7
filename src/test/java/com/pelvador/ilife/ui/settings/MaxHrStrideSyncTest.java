package com.pelvador.ilife.ui.settings;

import static com.pelvador.ilife.ui.settings.SettingsPageTest.idle;
import static com.pelvador.ilife.ui.LauncherHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckedTextView;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.host.JPodWatch;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.workout.WorkoutMaxHRFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A watch that takes the maximum heart rate (Smartwatch VHR on newer firmware): the stride table
 * follows the height set on the settings page, the max HR is set on the workout page's max-HR
 * screen, and each sync carries them to the watch.
 */
@RunWith(RobolectricTestRunner.class)
public class MaxHrStrideSyncTest {

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    @Test
    public void maxHeartRateAndStrideLengthReachTheWatch() {
        JPodWatch watch = SettingsPageTest.connectWatch("00:18:8C:55:10:00", "Smartwatch VHR",
                BleUuids.SMARTWATCH_VHR, "2.0.1710.01P");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WatchSettings ws = WatchSettings.getInstance(activity);

        // the height on the settings page, then its sync action
        SettingsFragment page = SettingsPageTest.openSettings(activity);
        SettingsPageTest.setHeight(page, 190, 0);
        watch.settingParts.clear();
        activity.invalidateOptionsMenu();
        idle();
        shadowOf(activity).clickMenuItem(R.id.action_reset);
        assertTrue(idleUntil(20000, () -> watch.settingParts.containsKey(0x7B) && !activity.isModified()));
        boolean male = ws.getProfileGender().equalsIgnoreCase("male");
        // the profile part: stride (cm) at bytes 6-7; the stride table part: one byte per pace step
        assertEquals((int) (190 * (male ? 0.415 : 0.413)), u16(watch.settingParts.get(0x70), 6));
        assertEquals(Math.round(190 * (male ? 0.415 : 0.413) * 0.8), watch.settingParts.get(0x7B)[0] & 0xFF);
        assertEquals(Math.round(190 * (male ? 0.415 : 0.413) * 1.45), watch.settingParts.get(0x7B)[13] & 0xFF);

        // the workout page's max-HR screen: its dialog, a manual value, OK
        activity.showWorkoutSettings();
        idle();
        activity.findViewById(R.id.btn_max_heart_rate).performClick();
        idle();
        Fragment maxHr = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        assertTrue(maxHr instanceof WorkoutMaxHRFragment);
        maxHr.getView().findViewById(R.id.button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) maxHr.getChildFragmentManager().findFragmentByTag("DIALOG_MAX_HR")).getDialog();
        NumberPicker picker = dialog.findViewById(R.id.lengthPicker);
        int chosen = picker.getValue() + 12;
        picker.setValue(chosen);
        // Automatic is on, its mark drawn; a touch on Manual moves the mark there
        CheckedTextView auto = dialog.findViewById(R.id.autoOptCheck), manual = dialog.findViewById(R.id.manualOptCheck);
        assertTrue(auto.isChecked() && !manual.isChecked() && auto.getCheckMarkDrawable() != null);
        manual.performClick();
        assertTrue(manual.isChecked() && !auto.isChecked() && manual.getCheckMarkDrawable() != null);
        watch.settingParts.clear();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the watch-settings part: the HR mode at bytes 4-5 carries the max HR in its high byte
        assertTrue(idleUntil(20000, () -> watch.settingParts.containsKey(0x77)));
        assertEquals(chosen, watch.settingParts.get(0x77)[5] & 0xFF);
        assertEquals(chosen, ws.getMaxHr());
    }
}
