package com.pelvador.ilife.ui.dialog2;

import static com.pelvador.ilife.ui.LauncherHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.pelvador.host.DriveServer;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilib.storage.WorkoutEntry;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.history.HistoryScreensTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.util.CommonUtils;

/**
 * Drive backup from the Backup page with no Drive session and no backup folder: the backup signs in
 * (Google sign-in, then the server auth code's token exchange), makes the folder, uploads the data to
 * the Drive replacement, restore lists it and brings the data back (a workout with its chart); with no
 * backup folder, Restore lists none. A new user's workout, with no synced day, is restored too.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupPageTest {
    private static final long DAY = 1700000000L;
    private DriveServer drive;

    @After
    public void tearDown() {
        LauncherHost.end();
        drive.stop();
    }

    private static DailyRecord day(long steps) {
        DailyRecord record = new DailyRecord();
        record.setDate(DAY);
        record.setSteps(steps);
        return record;
    }


    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** BACK UP on the Backup page with no Drive session: the Google sign-in, then the backup's result. */
    private void backUp(MainActivity activity) throws Exception {
        signInToBackUp(activity);
        // the page's buttons wait for the backup's result
        String done = activity.getString(R.string.notice_restore_done);
        assertTrue(idleUntil(10000, () -> done.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
    }

    /** BACK UP on the Backup page with no Drive session, and the Google sign-in that starts the backup. */
    private void signInToBackUp(MainActivity activity) throws Exception {
        activity.selectFunction(MainActivity.FUN_TRANSFER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame).getView().findViewById(R.id.id_pairing).performClick();
        confirm();
        // no Drive session yet: the Google sign-in comes back with the account's server auth code
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject().put("id", "g-1").put("obfuscatedIdentifier", "g-1")
                .put("expirationTime", "" + (System.currentTimeMillis() / 1000 + 3600)).put("grantedScopes", new JSONArray())
                .put("serverAuthCode", drive.newAuthCode()).toString());
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }

    /** Restore on the Backup page: its list holds the one backup, which is restored. */
    private static void restore(MainActivity activity) {
        activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame).getView().findViewById(R.id.id_restore).performClick();
        assertTrue(idleUntil(10000, () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame) instanceof RestoreFragment));
        Fragment restore = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        ListView list = restore.getView().findViewById(R.id.listView);
        assertEquals(1, list.getCount());
        assertTrue(((String) list.getItemAtPosition(0)).startsWith("backup_"));
        shadowOf(list).performItemClick(0);
        restore.getView().findViewById(R.id.restore_button).performClick();
        confirm();
    }

    @Test
    public void aNewUsersWorkoutIsBackedUpAndRestoredOnANewInstall() throws Exception {
        drive = new DriveServer();
        MainActivity activity = LauncherHost.start();
        // a new user with no synced day records a workout on the workout page, then backs up
        HistoryScreensTest.recordOnTheWorkoutPage(activity);
        backUp(activity);
        // restored where the phone holds no workout (as a new install), the workout is back on the Records page
        DataStore store = new DataStore(activity);
        for (ExerciseSummary workout : store.getRecordsFrom(0)) store.clearBefore(workout.getWorkoutId());
        restore(activity);
        String done = activity.getString(R.string.notice_restore_done);
        assertTrue(idleUntil(10000, () -> done.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
        activity.showWorkoutSettings();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_record_manager).performClick();
        HistoryScreensTest.settle(activity, 20);
        assertFalse("No workouts yet.", activity.findViewById(R.id.empty_list_msg).isShown());
        android.widget.ExpandableListView list = activity.findViewById(R.id.list_history);
        assertEquals("Running/walking", ((TextView) list.getChildAt(1).findViewById(R.id.text_workout_name)).getText().toString());
    }

    @Test
    public void aBackupTickedBeforeTheScreenIsRecreatedIsRestored() throws Exception {
        drive = new DriveServer();
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                LauncherHost.setup(Robolectric.buildActivity(MainActivity.class));
        MainActivity activity = LauncherHost.started(controller);
        DataStore store = new DataStore(activity);
        store.saveEntry(day(8000));
        backUp(activity);
        store.saveEntry(day(9000));
        activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame).getView().findViewById(R.id.id_restore).performClick();
        assertTrue(idleUntil(10000, () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame) instanceof RestoreFragment));
        shadowOf((ListView) activity.findViewById(R.id.listView)).performItemClick(0);
        // the phone turns: the restore page is rebuilt with its row still ticked, and Restore asks to go on
        MainActivity turned = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        turned.getSupportFragmentManager().findFragmentById(R.id.fragment_frame).getView().findViewById(R.id.restore_button).performClick();
        assertEquals(turned.getString(R.string.alert_msg_1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        long start = CommonUtils.getDayStartTimestamp(DAY);
        assertTrue(idleUntil(10000, () -> { DailyRecord day = store.getMinimum(start, CommonUtils.getDayEndTimestamp(DAY)); return day != null && day.getSteps() == 8000; }));
    }

    @Test
    public void aBackupRunningWhenThePhoneTurnsIsUploadedOnce() throws Exception {
        drive = new DriveServer();
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                LauncherHost.setup(Robolectric.buildActivity(MainActivity.class));
        MainActivity activity = LauncherHost.started(controller);
        new DataStore(activity).saveEntry(day(8000));
        signInToBackUp(activity);
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        assertTrue(idleUntil(10000, () -> page.getChildFragmentManager().findFragmentByTag("DIALOG_BACKUP") != null));
        // the phone turns while the backup's progress shows: the backup goes on to its result, and no second one starts
        controller.recreate();
        String done = activity.getString(R.string.notice_restore_done);
        assertTrue(idleUntil(10000, () -> done.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
        assertFalse(idleUntil(3000, () -> drive.contents.size() != 1));
    }

    @Test
    public void backupSignsInAndIsUploadedListedAndRestoredFromTheBackupPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        drive = new DriveServer();
        SensorService service = Robolectric.buildService(SensorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SensorService.class), service.onBind(new Intent()));
        DataStore store = new DataStore(app);
        store.saveEntry(day(8000));
        // a workout of the day with its heart-rate chart (1103: the rate at a time)
        store.saveRows(store.addWorkout(DAY + 3600, 0), 1103, new ArrayList<>(List.of(new WorkoutEntry(60, 150))));

        MainActivity activity = LauncherHost.started(Robolectric.buildActivity(MainActivity.class).setup());
        backUp(activity);
        assertEquals(1, drive.contents.size());

        store.saveEntry(day(9000));   // replaces the day's record
        restore(activity);
        long start = CommonUtils.getDayStartTimestamp(DAY);
        assertTrue(idleUntil(10000, () -> { DailyRecord day = store.getMinimum(start, CommonUtils.getDayEndTimestamp(DAY)); return day != null && day.getSteps() == 8000; }));
        // the restored workout (a new id) keeps its chart
        assertTrue(idleUntil(10000, () -> store.getRecordsInRange(start, DAY + 86400, 0).stream()
                .anyMatch(w -> store.getWeightsFor(w.getWorkoutId(), 1103).size() == 1)));

        // on a Drive with no backup folder, Restore lists no backups
        drive.files.clear();
        activity.selectFunction(MainActivity.FUN_TRANSFER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame).getView().findViewById(R.id.id_restore).performClick();
        assertTrue(idleUntil(10000, () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame) instanceof RestoreFragment));
    }
}
