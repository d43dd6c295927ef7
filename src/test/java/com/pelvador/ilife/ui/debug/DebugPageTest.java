package com.pelvador.ilife.ui.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvador.host.CloudServer;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.about.AboutFragment;
import com.pelvador.ilife.ui.history.WorkoutShareActivity;
import com.pelvador.ilife.ui.pals.MALoginActivity;
import com.pelvador.ilife.ui.pals.PalsScreensTest;
import com.pelvador.ilife.ui.pals.PalsTabsFragment;
import com.pelvador.ilife.ui.sos.SOSActivity;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The debug page, listed in the drawer once 20 taps on the about page's address turned debug mode on, and its actions. */
@RunWith(RobolectricTestRunner.class)
public class DebugPageTest {

    @After
    public void end() {
        LauncherHost.end();
    }

    private static String started(MainActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /** What turns debug mode on. */
    private static void tapTheAboutPagesAddressTwentyTimes(MainActivity main) {
        LauncherHost.pick(main, MainActivity.FUN_ABOUT);
        AboutFragment about = (AboutFragment) LauncherHost.page(main);
        ListView list = about.getView().findViewById(android.R.id.list);
        int address = 0;
        while (about.getPreferenceScreen().getRootAdapter().getItem(address) != about.findPreference("about_bt_address")) {
            address++;
        }
        for (int i = 0; i < 20; i++) {
            list.performItemClick(null, address, address);
        }
    }

    @Test
    public void debugModeListsTheDebugPageWhoseActionsRun() {
        Application app = RuntimeEnvironment.getApplication();
        // A running plan whose day today is fulfilled by a workout.
        Calendar today = Calendar.getInstance();
        TrainingPlan plan = new TrainingPlan();
        plan.setStatus(1);
        plan.setFinishCount(1);
        TrainingPlan.DayData day = plan.new DayData();
        day.year = today.get(Calendar.YEAR);
        day.month = today.get(Calendar.MONTH) + 1;
        day.day = today.get(Calendar.DAY_OF_MONTH);
        TrainingPlan.TrainingItem training = plan.new TrainingItem();
        training.trainingStyle = 1;
        training.workoutBgnTime = 1_700_000_000L;
        day.items.add(training);
        plan.getDayItems().add(day);
        DataManager dm = new DataManager(app);
        dm.addQuery(plan);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("MA_AGREE_TERM_OF_USED", true).commit();

        MainActivity main = LauncherHost.start();
        ListView drawerList = main.findViewById(R.id.left_drawer);
        assertEquals(MainActivity.FUN_DEBUG, drawerList.getCount());
        tapTheAboutPagesAddressTwentyTimes(main);
        assertEquals("Debug Mode", ShadowToast.getTextOfLatestToast());
        LauncherHost.pick(main, MainActivity.FUN_DEBUG);
        assertEquals(MainActivity.FUN_DEBUG + 1, drawerList.getCount());
        assertTrue(LauncherHost.page(main) instanceof DebugFragment);
        View view = LauncherHost.page(main).getView();

        // Logged out: server data can't be deleted nor records uploaded; the login opens.
        view.findViewById(R.id.btnDeleteDataAndClose).performClick();
        assertEquals("Not login!", ShadowToast.getTextOfLatestToast());
        assertFalse(view.findViewById(R.id.uploadHistory).isEnabled());
        view.findViewById(R.id.btnNCULogin).performClick();
        assertEquals(MALoginActivity.class.getName(), started(main));

        view.findViewById(R.id.btnRestoreTerms).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("MA_AGREE_TERM_OF_USED", true));

        // The running plan's days lose their workouts: none counts as done.
        view.findViewById(R.id.PauseDays).performClick();
        assertEquals(0, new DataManager(app).getDays().get(0).getFinishCount());

        // Call and SOS (the host has no SMS service to send through).
        ((EditText) view.findViewById(R.id.etPhone)).setText("0912345678");
        view.findViewById(R.id.makeCall).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0912345678", call.getDataString());
        assertEquals("Call State: Calling ...0912345678", ((TextView) view.findViewById(R.id.CallState)).getText().toString());
        view.findViewById(R.id.btnSOS).performClick();
        assertEquals(SOSActivity.class.getName(), started(main));

        // A test event goes to the event logger's broadcast.
        view.findViewById(R.id.add_event_data).performClick();
        Intent event = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.pelvador.ilife.service.EventLoggerService.data1".equals(i.getAction())).findFirst().get();
        assertTrue(event.getStringExtra("MA_EVENT_LOGGER_DATA").contains("\"type\":99"));

        view.findViewById(R.id.btnWorkoutShare).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(WorkoutShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(-1, share.getIntExtra("workout_id", 0));
    }

    /** Signed in, the page uploads the typed record (time, type, duration, distance, steps, calories, aerobic) or, with no time, the workouts since the last upload. */
    @Test
    public void uploadWhileTheServerIsDownShowsItsFailure() throws Exception {
        CloudServer server = CloudServer.startWhenFree();
        PalsScreensTest.signUp("dee@example.test", "secret12", "Dee");
        MainActivity main = LauncherHost.start();
        PalsScreensTest.submitLogin(main, "dee@example.test", "secret12");
        assertTrue(LauncherHost.idleUntil(20_000, () -> PalsScreensTest.palsContent(main) instanceof PalsTabsFragment));
        server.stop();
        long today = app.util.CommonUtils.getDayStartTimestamp(System.currentTimeMillis() / 1000);
        DataStore store = new DataStore(RuntimeEnvironment.getApplication());
        long workoutId = store.addWorkout(today + 7200, 1);
        com.pelvador.ilib.storage.ExerciseSummary workout = store.getRecordFor(workoutId);
        workout.setDuration(1800);
        assertTrue(new DataManager(RuntimeEnvironment.getApplication()).updateEntry(workoutId, workout, 0));
        tapTheAboutPagesAddressTwentyTimes(main);
        LauncherHost.pick(main, MainActivity.FUN_DEBUG);
        View view = LauncherHost.page(main).getView();
        int[] fields = {R.id.etUploadHost, R.id.etUploadType, R.id.etUploadMfg, R.id.etUploadModel, R.id.etUploadUserID, R.id.etUploadDevice, R.id.etUploadContent};
        String[] record = {String.valueOf(today + 3600), "1", "1800", "5000", "2000", "150", "600"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) view.findViewById(fields[i])).setText(record[i]);
        }
        view.findViewById(R.id.uploadHistory).performClick();
        assertTrue(LauncherHost.idleUntil(10_000, () -> view.findViewById(R.id.uploadHistory).isEnabled()));
        assertEquals("Upload Result = -1", ShadowToast.getTextOfLatestToast());
        ((EditText) view.findViewById(R.id.etUploadHost)).setText("");
        view.findViewById(R.id.uploadHistory).performClick();
        assertTrue(LauncherHost.idleUntil(10_000, () -> view.findViewById(R.id.uploadHistory).isEnabled()));
        assertEquals("Upload Result = -1", ShadowToast.getTextOfLatestToast());
    }
}
