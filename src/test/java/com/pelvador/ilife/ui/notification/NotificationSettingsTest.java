package com.pelvador.ilife.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;


import com.pelvador.ilib.ConfigKeys;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Notification forwarding settings: the category list and the apps chosen for a category. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
    @org.junit.After
    public void endLauncher() {
        com.pelvador.ilife.ui.LauncherHost.end();
    }

    private NotificationAppListFragment open(MainActivity activity) throws Exception {
        // the drawer's notification page
        LauncherHost.pick(activity, MainActivity.FUN_NOTIFICATION);
        NotificationSettingsFragment page = (NotificationSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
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
        android.content.pm.PackageInfo chat = new android.content.pm.PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new android.content.pm.ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        chat.applicationInfo.sourceDir = "/data/app/com.example.chat/base.apk";
        shadowOf(activity.getPackageManager()).installPackage(chat);
        NotificationAppListFragment list = open(activity);

        // The row of all apps (9) opens the picker of the installed apps: one is ticked, OK.
        list.getListView().performItemClick(null, 9, 9);
        shadowOf(Looper.getMainLooper()).idle();
        AppPickerDialog picker = (AppPickerDialog) list.getChildFragmentManager().findFragmentByTag("SEL_APP_LIST_DIALOG");
        android.widget.ListView apps = picker.getDialog().findViewById(R.id.main_list);
        assertTrue(com.pelvador.ilife.ui.LauncherHost.idleUntil(10000, () -> apps.getAdapter() != null));
        int row = 0;
        while (!((AppEntry) apps.getAdapter().getItem(row)).getPackageName().equals("com.example.chat")) row++;
        apps.performItemClick(null, row, row);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ConfigKeys saved = ConfigKeys.load(9, activity);
        assertTrue(saved.packageNames.contains("com.example.chat"));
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
