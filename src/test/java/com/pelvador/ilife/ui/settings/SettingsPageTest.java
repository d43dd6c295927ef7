package com.pelvador.ilife.ui.settings;

import static com.pelvador.ilife.ui.LauncherHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.host.JPodWatch;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The settings page of the app's drawer: a profile value changed there is stored and waits for a sync. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
public class SettingsPageTest {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and picks the settings page in the drawer. */
    public static SettingsFragment openSettings(MainActivity activity) {
        activity.getWindow().getDecorView();
        LauncherHost.pick(activity, MainActivity.FUN_SETTINGS);
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    /** Taps a preference's row in the page's list as a finger does: the list scrolled to it, a touch on its middle. */
    public static void tap(SettingsFragment page, String key) {
        Preference pref = page.findPreference(key);
        ListView list = page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                android.view.View row = list.getChildAt(i - list.getFirstVisiblePosition());
                assertTrue(key + " row shows", row.getHeight() > 0);
                long t = android.os.SystemClock.uptimeMillis();
                for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP})
                    list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0));
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
                return;
            }
        }
        throw new AssertionError(key + " not listed");
    }

    /** A preference's row as the page's list shows it. */
    static android.view.View row(SettingsFragment page, String key) {
        ListView list = page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == page.findPreference(key))
                return list.getAdapter().getView(i, null, list);
        throw new AssertionError(key + " not listed");
    }

    /** The switch on a preference's row in the page's list. */
    static android.widget.Switch rowSwitch(SettingsFragment page, String key) {
        return row(page, key).findViewById(R.id.switch_widget);
    }

    /** The summary line on a preference's row in the page's list. */
    static String rowSummary(SettingsFragment page, String key) {
        return ((android.widget.TextView) row(page, key).findViewById(android.R.id.summary)).getText().toString();
    }

    /** The number pickers shown in a view's tree. */
    static int pickersShown(android.view.View view) {
        int n = view instanceof NumberPicker && view.isShown() ? 1 : 0;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++)
            n += pickersShown(((android.view.ViewGroup) view).getChildAt(i));
        return n;
    }

    /** A text shown whole on the dialog. */
    static boolean shown(android.app.Dialog dialog, String text) {
        java.util.ArrayList<android.view.View> views = new java.util.ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(views, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        return !views.isEmpty() && LauncherHost.shownWhole(views.get(0));
    }

    /** Sets the height on the page's height dialog. */
    static void setHeight(SettingsFragment page, int cm, int tenth) {
        setProfileValue(page, "setting_profile_height", cm, tenth);
    }

    /** Sets a whole and a tenth on the dialog of a profile row (height, weight). */
    static void setProfileValue(SettingsFragment page, String key, int whole, int tenth) {
        tap(page, key);
        AlertDialog dialog = (AlertDialog) ((SettingSeekBar) page.findPreference(key)).getDialog();
        // its unit picker whole on the screen, beside the value's pickers
        assertTrue(LauncherHost.shownWhole(dialog.findViewById(R.id.unit_numpicker)));
        ((NumberPicker) dialog.findViewById(R.id.upper_numpicker)).setValue(whole);
        ((NumberPicker) dialog.findViewById(R.id.lower_numpicker)).setValue(tenth);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a time row and answers its picker (the dialog fragment of that tag) with the time, OK. */
    static void pickTime(SettingsFragment page, String key, String tag, int hour, int minute) {
        tap(page, key);
        SettingTimePickerDialog timeDialog = (SettingTimePickerDialog) ((android.app.DialogFragment) page.getActivity().getFragmentManager().findFragmentByTag(tag)).getDialog();
        timeDialog.getTimePicker().setHour(hour);
        timeDialog.getTimePicker().setMinute(minute);
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void heightChangedOnTheSettingsPageIsStored() {
        MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
        WatchSettings settings = WatchSettings.getInstance(activity);
        settings.setUnits("metric");
        SettingsFragment page = openSettings(activity);
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_reset).isVisible());
        // a fresh install's goals, weight reminder and gesture are on, as their rows show; UV alert is listed once
        assertTrue(rowSwitch(page, "setting_goal_steps_switch").isChecked() && rowSwitch(page, "setting_goal_calories_switch").isChecked());
        assertTrue(rowSwitch(page, "setting_weight_reminder").isChecked() && ((SettingSwitchPreference) page.findPreference("setting_gesture_screen_on")).isChecked());
        // the move reminder's row reads its minutes
        assertEquals("30 min", rowSummary(page, "setting_move_reminder"));
        // and right after its dialog (60 minutes, OK) the new interval
        tap(page, "setting_move_reminder");
        AlertDialog move = (AlertDialog) ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sitTime")).getDialog();
        ((NumberPicker) move.findViewById(R.id.number_picker_view)).setValue(4);
        move.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("60 min", rowSummary(page, "setting_move_reminder"));
        assertEquals(60, settings.getMoveReminderTime());
        // the calories goal's picker on its switch row (3000, OK): both calorie rows read it at once, it is stored and waits for a sync
        tap(page, "setting_goal_calories_switch");
        AlertDialog cal = (AlertDialog) ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("calories")).getDialog();
        ((NumberPicker) cal.findViewById(R.id.number_picker_view)).setValue(30);
        cal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("3000 kcal", rowSummary(page, "setting_goal_calories_switch"));
        assertEquals("3000 kcal", rowSummary(page, "setting_goal_calories"));
        assertEquals(3000000, settings.getGoalCalories());
        // the Calories row's own dialog then opens at that goal
        tap(page, "setting_goal_calories");
        AlertDialog calRow = (AlertDialog) ((SettingSeekBarGoalCal) page.findPreference("setting_goal_calories")).getDialog();
        assertEquals(30, ((NumberPicker) calRow.findViewById(R.id.number_picker)).getValue());
        calRow.dismiss();
        idle();
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_reset).isVisible());
        // the steps goal's picker on its switch row (8500, OK): both goal rows read it at once, and it is stored
        tap(page, "setting_goal_steps_switch");
        AlertDialog goal = (AlertDialog) ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("step_switch")).getDialog();
        ((NumberPicker) goal.findViewById(R.id.number_picker_view)).setValue(85);
        goal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("8500 steps", rowSummary(page, "setting_goal_steps_switch"));
        assertEquals("8500 steps", rowSummary(page, "setting_goal_steps"));
        assertEquals(8500, settings.getGoalSteps());
        // and the Steps row's own dialog opens at it
        tap(page, "setting_goal_steps");
        AlertDialog stepRow = (AlertDialog) ((SettingSeekBarGoalStep) page.findPreference("setting_goal_steps")).getDialog();
        assertEquals(85, ((NumberPicker) stepRow.findViewById(R.id.picker)).getValue());
        stepRow.dismiss();
        idle();
        ListView list = page.getView().findViewById(android.R.id.list);
        int uv = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == page.findPreference("setting_uv_alert")) uv++;
        assertEquals(1, uv);
        // the style list: Style 2, which its row then reads
        tap(page, "setting_style");
        ((AlertDialog) ((SettingsListPreference) page.findPreference("setting_style")).getDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("Style 2", rowSummary(page, "setting_style"));

        setHeight(page, 182, 5);

        assertEquals(182.5f, settings.getProfileHeight(), 0.001f);
        // the height row shows the new value with its unit
        assertEquals("182.5 cm", rowSummary(page, "setting_profile_height"));
        // the page now has changes to sync: its sync action shows
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_reset).isVisible());
    }

    @Test
    public void uvAlertLevelChangedOnItsRowIsShownAndSyncedToTheWatch() {
        // a watch with the UV row
        JPodWatch watch = connectWatch("00:18:8C:55:10:00", "Smartwatch VHR", BleUuids.SMARTWATCH_VHR, "2.0.1710.01P");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SettingsFragment page = openSettings(activity);
        // the UV alert's picker (the one UvSettingDialog looks up): 8 changed to 5, OK
        tap(page, "setting_uv_alert");
        AlertDialog uv = (AlertDialog) ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("uvLevel")).getDialog();
        assertEquals(8, ((NumberPicker) uv.findViewById(R.id.uv_level_picker)).getValue());
        ((NumberPicker) uv.findViewById(R.id.uv_level_picker)).setValue(5);
        uv.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(5, WatchSettings.getInstance(activity).getUvLevel());
        assertEquals("5", rowSummary(page, "setting_uv_alert"));
        // the page offers its sync, which sends the level to the watch: the goals part (0x72), ten times the level at bytes 12-13
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_reset).isVisible());
        watch.settingParts.clear();
        shadowOf(activity).clickMenuItem(R.id.action_reset);
        assertTrue(idleUntil(20000, () -> watch.settingParts.containsKey(0x72) && !activity.isModified()));
        byte[] goals = watch.settingParts.get(0x72);
        assertEquals(50, (goals[12] & 0xFF) | (goals[13] & 0xFF) << 8);
    }

    @Test
    public void sleepWindowUnitsAndBrightnessChosenOnTheSettingsPageAreStored() throws Exception {
        long day = com.pelvador.ilife.ui.history.HistoryScreensTest.storeDay();
        MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
        WatchSettings settings = WatchSettings.getInstance(activity);
        settings.setUnits("metric");
        settings.setGoalReminderB(true);
        // a watch with the brightness schedule
        settings.saveDevice(new WatchSettings.SavedDevice(BleUuids.MESSAGE_WATCH_1, "00:18:8C:54:10:01", "Watch"));
        SettingsFragment page = openSettings(activity);

        // the brightness schedule: the level of the other times set to 6 on its picker, OK
        tap(page, "setting_brightness");
        androidx.fragment.app.DialogFragment brightness = (androidx.fragment.app.DialogFragment)
                page.getChildFragmentManager().findFragmentByTag("BRIGHTNESS");
        // its time range: the start and end rows, the end's minutes shown whole and set by a finger's drag up by a row
        LauncherHost.tap(((AlertDialog) brightness.getDialog()).getListView().getChildAt(0).findViewById(R.id.button_select_time));
        AlertDialog range = (AlertDialog) ((androidx.fragment.app.DialogFragment)
                brightness.getChildFragmentManager().findFragmentByTag("BRIGHTNESS_TIME_PICKER")).getDialog();
        android.view.View endMinutes = range.findViewById(R.id.end_minute_picker);
        assertTrue(LauncherHost.shownWhole(endMinutes) && shown(range, "Start") && shown(range, "End"));
        int[] at = new int[2];
        endMinutes.getLocationInWindow(at);
        float x = at[0] + endMinutes.getWidth() / 2f, y = at[1] + endMinutes.getHeight() * 5 / 6f;
        float[] ys = {y, y - 20, y - 20 - endMinutes.getHeight() / 3f, y - 20 - endMinutes.getHeight() / 3f};
        for (int i = 0; i < 4; i++)
            range.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, i * 500L, i == 0
                    ? android.view.MotionEvent.ACTION_DOWN : i == 3 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE, x, ys[i], 0));
        idle();
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(30, settings.getBrightSchedule()[3]);
        ((AlertDialog) brightness.getDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        AlertDialog level = (AlertDialog) ((androidx.fragment.app.DialogFragment)
                brightness.getChildFragmentManager().findFragmentByTag("BRIGHT_OTHER")).getDialog();
        ((NumberPicker) level.findViewById(R.id.number_picker_view)).setValue(6);
        level.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((AlertDialog) brightness.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(6, settings.getBrightOtherLevel());

        // the sleep start picker: 23:30, OK
        pickTime(page, "setting_auto_sleep_mode_start", "timePicker", 23, 30);
        assertEquals(23, settings.getAutoSleepStart()[0]);
        assertEquals(30, settings.getAutoSleepStart()[1]);
        // and its end: 06:15
        pickTime(page, "setting_auto_sleep_mode_end", "timePicker2", 6, 15);
        assertEquals(6, settings.getAutoSleepEnd()[0]);
        assertEquals(15, settings.getAutoSleepEnd()[1]);
        // the weight reminder's picker: 07:45, OK
        pickTime(page, "setting_weight_reminder", "timePickerWeight", 7, 45);
        assertEquals(7, settings.getWeightReminderTime()[0]);
        assertEquals(45, settings.getWeightReminderTime()[1]);
        // goal reminder 2 switched off on its row
        rowSwitch(page, "setting_goal_reminder_b").performClick();
        assertFalse(settings.isGoalReminderB());

        // the units list: Imperial
        tap(page, "setting_units");
        AlertDialog units = (AlertDialog) ((SettingsListPreference) page.findPreference("setting_units")).getDialog();
        units.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("imperial", settings.getUnits());
        assertFalse(settings.isMetric());
        // the height dialog now shows feet and inches, formatted into unit_height_format
        tap(page, "setting_profile_height");
        AlertDialog height = (AlertDialog) ((SettingSeekBar) page.findPreference("setting_profile_height")).getDialog();
        int feet = ((NumberPicker) height.findViewById(R.id.upper_numpicker)).getValue();
        int inches = ((NumberPicker) height.findViewById(R.id.lower_numpicker)).getValue();
        assertEquals(5, feet);
        assertEquals(feet + " ft " + inches + " in", ((android.widget.TextView) height.findViewById(R.id.progress_val)).getText().toString());
        assertTrue(LauncherHost.shownWhole(height.findViewById(R.id.unit_numpicker)));
        height.dismiss();
        // the gesture row's tap asks about the gesture
        tap(page, "setting_gesture_screen_on");
        assertTrue(page.getChildFragmentManager().findFragmentByTag("GestureQ70") != null);
        // the day's pages from the dashboard's steps tile: the distance in miles, the weight in pounds
        LauncherHost.pick(activity, MainActivity.FUN_DASHBOARD);
        ((AlertDialog) ((androidx.fragment.app.DialogFragment) page.getChildFragmentManager().findFragmentByTag("DIALOG_ASK_SYNC_SETTING"))
                .getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        com.pelvador.ilife.ui.history.HistoryScreensTest.openFromTile(activity, day, R.id.menu_item1);
        assertEquals("7.46 mi", com.pelvador.ilife.ui.history.HistoryScreensTest.shown(activity, R.id.container_3));
        assertEquals("132.3 lb", com.pelvador.ilife.ui.history.HistoryScreensTest.shown(activity, R.id.container_6));
    }

    private static org.robolectric.android.controller.ServiceController<SensorService> running;

    /**
     * Ends the launcher a test started, stops the sensor service a test started, with its threads,
     * and drops the settings the service keeps for the process (StorageUtils.instance): the next test is a new application.
     */
    @org.junit.After
    public void stopService() {
        com.pelvador.ilife.ui.LauncherHost.end();
        if (running != null) {
            running.destroy();
            running = null;
        }
        com.pelvador.ilib.StorageUtils.instance = null;
    }

    /** The watch stand-in, paired and connected by the sensor service, which the app's dialogs bind. */
    static JPodWatch connectWatch() {
        return connectWatch("00:18:8C:54:10:00", "Smartwatch S", BleUuids.PROFILE_SMARTWATCH_S, "1.0.1404.28C");
    }

    static JPodWatch connectWatch(String address, String name, java.util.UUID model, String firmware) {
        com.pelvador.ilib.StorageUtils.instance = null;
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        JPodWatch watch = new JPodWatch(ctx, address, name, 80, "Maker", "SN1", "HW1", "FW1", firmware);
        WatchSettings ws = WatchSettings.getInstance(ctx);
        ws.setUnits("metric");
        WatchSettings.DeviceVersionInfo info = new WatchSettings.DeviceVersionInfo();
        info.devId = address;
        info.authCode = 1;
        info.fwVersion = firmware;
        ws.saveVersionInfo(info);
        ws.saveDevice(new WatchSettings.SavedDevice(model, address, name));

        // the sensor service runs and holds the watch's session
        Intent start = new Intent(ctx, SensorService.class).setAction("com.pelvador.ilib.service.ACTION_AUTO_START");
        running = Robolectric.buildService(SensorService.class, start).create().startCommand(0, 1);
        SensorService service = running.get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(ctx, SensorService.class), service.onBind(start));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(idleUntil(10000, () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty()));
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(watch.device, -60, new byte[]{2, 1, 6, 3, 3, (byte) 0xFF, 0x2A});
        assertTrue(idleUntil(20000, () -> watch.gatt != null && ws.getVersionInfo().authCode > 1));
        byte[] measure = new byte[19];
        measure[0] = (byte) 0x80;
        watch.notifyMeasure(measure);
        assertTrue(idleUntil(5000, () -> service.getSnrState() == 2));

        return watch;
    }

    @Test
    public void syncActionsSendTheChangedProfileAndDisplayPagesToTheWatch() {
        JPodWatch watch = connectWatch();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SettingsFragment page = openSettings(activity);
        setHeight(page, 176, 0);
        setProfileValue(page, "setting_profile_weight", 72, 5);
        // the birthday's date picker: 20 May 1990, OK
        tap(page, "setting_profile_age");
        SettingDatePickerDialog date = (SettingDatePickerDialog) ((android.app.DialogFragment)
                activity.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        date.getDatePicker().updateDate(1990, 4, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // the steps goal: 8500
        tap(page, "setting_goal_steps");
        AlertDialog goal = (AlertDialog) ((SettingSeekBarGoalStep) page.findPreference("setting_goal_steps")).getDialog();
        ((NumberPicker) goal.findViewById(R.id.picker)).setValue(85);
        goal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // the calories goal: 2400 kcal
        tap(page, "setting_goal_calories");
        AlertDialog calories = (AlertDialog) ((SettingSeekBarGoalCal) page.findPreference("setting_goal_calories")).getDialog();
        // its one picker
        assertEquals(1, pickersShown(calories.getWindow().getDecorView()));
        ((NumberPicker) calories.findViewById(R.id.number_picker)).setValue(24);
        calories.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // the goals' switch rows read them too
        assertEquals("8500 steps, 2400 kcal", rowSummary(page, "setting_goal_steps_switch") + ", " + rowSummary(page, "setting_goal_calories_switch"));
        WatchSettings ws = WatchSettings.getInstance(activity);
        assertEquals(2400000, ws.getGoalCalories());
        assertEquals(72.5f, ws.getProfileWeight(), 0.001f);
        assertEquals(1990, ws.getBirthday()[0]);
        assertEquals(8500, ws.getGoalSteps());
        watch.settingParts.clear();
        activity.invalidateOptionsMenu();
        idle();
        shadowOf(activity).clickMenuItem(R.id.action_reset);

        assertTrue(idleUntil(20000, () -> watch.settingParts.containsKey(0x72) && !activity.isModified()
                && !shadowOf(activity).getOptionsMenu().findItem(R.id.action_reset).isVisible()));
        // the profile part (0x70): weight in 10 g at bytes 2-3, height in mm at 4-5, age at 8-9;
        // the goals part (0x72): the steps goal in tens at bytes 4-5, the calories goal in kcal at 6-7
        byte[] profile = watch.settingParts.get(0x70);
        assertEquals(7250, (profile[2] & 0xFF) | (profile[3] & 0xFF) << 8);
        assertEquals(1760, (profile[4] & 0xFF) | (profile[5] & 0xFF) << 8);
        assertEquals(SetDayPreference.calculateAge(1990, 4, 20), profile[8]);
        byte[] goals = watch.settingParts.get(0x72);
        assertEquals(850, (goals[4] & 0xFF) | (goals[5] & 0xFF) << 8);
        assertEquals(2400, (goals[6] & 0xFF) | (goals[7] & 0xFF) << 8);

        // the remote display pages (opened from the workout settings): the first page switched,
        // back asks to sync, and OK sends the pages' mask in the same profile part
        // (one watch link per test process: a second SensorService in the same process finds no watch)
        activity.showWorkoutSettings();
        idle();
        activity.findViewById(R.id.btn_remote_display).performClick();
        idle();
        com.pelvador.ilife.ui.steps.RemoteDisplayFragment pages = (com.pelvador.ilife.ui.steps.RemoteDisplayFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        androidx.fragment.app.ListFragment items = null;
        for (androidx.fragment.app.Fragment f : pages.getChildFragmentManager().getFragments())
            if (f instanceof androidx.fragment.app.ListFragment) items = (androidx.fragment.app.ListFragment) f;
        int before = com.pelvador.ilib.RemoteDisplayConfig.load(activity).getItem(0).state;
        items.getListView().performItemClick(null, 0, 0);
        idle();
        watch.settingParts.clear();
        assertTrue(activity.handleBackPressed());
        idle();
        androidx.fragment.app.DialogFragment ask = (androidx.fragment.app.DialogFragment)
                pages.getChildFragmentManager().findFragmentByTag("DIALOG_ASK_SYNC_SETTING");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(20000, () -> watch.settingParts.containsKey(0x70)));
        profile = watch.settingParts.get(0x70);
        // bit 0 of the mask: byte 12 on nRF chips (32 bits), else byte 14 (low half)
        assertEquals(before >= 1 ? 0 : 1, (profile[12] | profile[14]) & 1);
    }

    @Test
    public void drawerAsksBeforeLeavingUnsyncedChangesAndKeepsThemMarked() {
        MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
        SettingsFragment page = openSettings(activity);
        setHeight(page, 170, 0);

        // the dashboard is picked: the page stays and asks whether to sync first
        LauncherHost.pick(activity, MainActivity.FUN_DASHBOARD);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame) instanceof SettingsFragment);
        com.pelvador.ilife.widget.MessageDialog ask = (com.pelvador.ilife.widget.MessageDialog)
                page.getChildFragmentManager().findFragmentByTag("DIALOG_ASK_SYNC_SETTING");

        // leaving without a sync goes where the user asked and keeps the changes marked
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame) instanceof com.pelvador.ilife.ui.dashboard.DashboardFragment2);
        assertTrue(activity.isModified());
        openSettings(activity);
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_reset).isVisible());
    }
}
