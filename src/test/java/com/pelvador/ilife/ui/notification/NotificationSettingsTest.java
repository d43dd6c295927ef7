package com.pelvador.ilife.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;


import com.pelvador.ilib.ConfigKeys;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Notification forwarding settings: the category list and the apps chosen for a category. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
    @org.junit.After
    public void endLauncher() {
        com.pelvador.ilife.ui.LauncherHost.end();
    }

    private NotificationAppListFragment open(MainActivity activity) throws Exception {
        NotificationSettingsFragment page = NotificationSettingsFragment.newInstance();
        activity.pushFragment(page);
        NotificationAppListFragment list = null;
        // The categories come from a loader on a background thread.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list = (NotificationAppListFragment) page.getChildFragmentManager()
                    .findFragmentById(R.id.fragment_notifications_setting_app_list);
            if (list != null && list.getListAdapter() != null && list.getListAdapter().getCount() == 11) {
                return list;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("category list not loaded");
    }

    @Test
    public void appsChosenForACategoryPersist() throws Exception {
        MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
        NotificationAppListFragment list = open(activity);

        // The picker of the mail row (1) is confirmed with the apps it was opened with.
        AppPickerDialog picker = AppPickerDialog.newInstance(1, AppPickerDialog.TYPE_MAIL,
                new ArrayList<>(Arrays.asList("com.example.mail")), false);
        picker.show(list.getChildFragmentManager(), "SEL_APP_LIST_DIALOG");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ConfigKeys saved = ConfigKeys.load(1, activity);
        assertEquals(Arrays.asList("com.example.mail"), saved.packageNames);
        assertEquals(1, saved.flag & 1);
    }

    @Test
    public void emptyChoiceSwitchesTheCategoryOff() throws Exception {
        MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
        NotificationAppListFragment list = open(activity);
        list.onSelectionConfirmed(3, new ArrayList<String>());
        ConfigKeys saved = ConfigKeys.load(3, activity);
        assertTrue(saved.packageNames.isEmpty());
        assertEquals(0, saved.flag & 1);
    }
}
