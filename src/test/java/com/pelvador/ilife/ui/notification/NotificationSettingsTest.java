package com.pelvador.ilife.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    private static android.content.pm.PackageInfo newPackage(String name) {
        android.content.pm.PackageInfo app = new android.content.pm.PackageInfo();
        app.packageName = name;
        app.applicationInfo = new android.content.pm.ApplicationInfo();
        app.applicationInfo.packageName = name;
        app.applicationInfo.sourceDir = "/data/app/" + name + "/base.apk";
        return app;
    }

    @Test
    public void appsChosenForACategoryPersist() throws Exception {
        MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
        shadowOf(activity.getPackageManager()).installPackage(newPackage("com.example.chat"));
        NotificationAppListFragment list = open(activity);

        // The row of all apps (9) opens the picker of the installed apps: one is ticked, OK.
        list.getListView().performItemClick(null, 9, 9);
        shadowOf(Looper.getMainLooper()).idle();
        AppPickerDialog picker = (AppPickerDialog) list.getChildFragmentManager().findFragmentByTag("SEL_APP_LIST_DIALOG");
        android.widget.ListView apps = picker.getDialog().findViewById(R.id.main_list);
        assertTrue(com.pelvador.ilife.ui.LauncherHost.idleUntil(10000, () -> apps.getAdapter() != null));
        // its system apps filter shows, in words
        android.widget.TextView filter = picker.getDialog().findViewById(R.id.filterApp);
        assertTrue(filter.isShown() && filter.getText().toString().equals("Show system apps"));
        int row = 0;
        while (!((AppEntry) apps.getAdapter().getItem(row)).getPackageName().equals("com.example.chat")) row++;
        apps.performItemClick(null, row, row);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ConfigKeys saved = ConfigKeys.load(9, activity);
        assertTrue(saved.packageNames.contains("com.example.chat"));
        assertEquals(1, saved.flag & 1);
    }

    /** A finger's tap at a view's centre, given to its window. */
    private static void touch(android.view.View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void emailsNameOpensItsPickerWhereChosenAppsAreTicked() throws Exception {
        MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
        // a mail app
        android.content.pm.ResolveInfo mail = new android.content.pm.ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(
                android.content.Intent.ACTION_SENDTO, android.net.Uri.fromParts("mailto", "info@domain.com", null)), mail);
        shadowOf(activity.getPackageManager()).installPackage(newPackage("com.example.mail"));
        NotificationAppListFragment list = open(activity);

        android.widget.TextView email = list.getListView().getChildAt(1).findViewById(R.id.txt_cell_text);
        assertEquals("Email", email.getText().toString());
        // the calendar category's row (its picker lists calendar apps) says so
        assertEquals("Calendar", ((android.widget.TextView) list.getListView().getChildAt(3).findViewById(R.id.txt_cell_text)).getText().toString());
        // notifications on first (while off, a pane over the list takes its touches); OK to the listener settings it asks for
        activity.findViewById(R.id.fragment_notifications_enable).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        // the switch and its button (named for what it does) take touches again when the pane's hiding, animated by the
        // page's transition (which Robolectric does not run: its windows are not visible), ends
        assertEquals("Notifications on/off", ((android.widget.Button) activity.findViewById(R.id.fragment_notifications_settings)).getText().toString());
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.fragment_notification_settings_setting_pane).getParent()).getLayoutTransition() != null);
        // the calls' and SMS' permissions it asks for, refused for good (no rationale to show): it asks to allow them in the settings
        LauncherHost.answerPermissions(activity, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getChildFragmentManager().findFragmentByTag("ASK_PERMISSION") instanceof NotificationAppListFragment.PermissionSettingsDialog);
        ((AlertDialog) ((androidx.fragment.app.DialogFragment) list.getParentFragment().getChildFragmentManager()
                .findFragmentByTag("DIALOG_ASK_ACS_SETTING")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        touch(email);
        AppPickerDialog picker = (AppPickerDialog) list.getChildFragmentManager().findFragmentByTag("SEL_APP_LIST_DIALOG");
        android.widget.ListView apps = picker.getDialog().findViewById(R.id.main_list);
        assertTrue(com.pelvador.ilife.ui.LauncherHost.idleUntil(10000, () -> apps.getAdapter() != null));
        // no system apps filter on the mail picker; the mail app's row, tapped, is ticked
        assertFalse(picker.getDialog().findViewById(R.id.filterApp).isShown());
        apps.performItemClick(null, 0, 0);
        android.widget.CheckedTextView tick = apps.getAdapter().getView(0, null, apps).findViewById(R.id.itemBox);
        assertTrue(tick.isChecked() && tick.getCheckMarkDrawable() != null);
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
