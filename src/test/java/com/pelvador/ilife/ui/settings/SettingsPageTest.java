package com.pelvador.ilife.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings page of the app's drawer: a profile value changed there is stored and waits for a sync. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and picks the settings page in the drawer. */
    static SettingsFragment openSettings(MainActivity activity) {
        activity.getWindow().getDecorView();
        ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        idle();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, MainActivity.FUN_SETTINGS, MainActivity.FUN_SETTINGS);
        ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START, false);
        idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    /** Taps a preference in the page's list. */
    static void tap(SettingsFragment page, String key) {
        Preference pref = page.findPreference(key);
        ListView list = page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(key + " not listed");
    }

    @Test
    public void heightChangedOnTheSettingsPageIsStored() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WatchSettings settings = WatchSettings.getInstance(activity);
        settings.setUnits("metric");
        SettingsFragment page = openSettings(activity);
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_reset).isVisible());

        tap(page, "setting_profile_height");
        AlertDialog dialog = (AlertDialog) ((SettingSeekBar) page.findPreference("setting_profile_height")).getDialog();
        ((NumberPicker) dialog.findViewById(R.id.upper_numpicker)).setValue(182);
        ((NumberPicker) dialog.findViewById(R.id.lower_numpicker)).setValue(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(182.5f, settings.getProfileHeight(), 0.001f);
        // the page now has changes to sync: its sync action shows
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_reset).isVisible());
    }
}
