package com.pelvador.ilife.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import app.util.CommonUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.HistoryClient;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.ActivityRecorder;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.TimeRange;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.history.HistoryFragment;
import com.pelvador.ilife.ui.inspect.InspectAttr;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Google Fit from the settings page's switch and the weight page, as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitSyncTest {
    private static final java.util.TimeZone ZONE = java.util.TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void end() {
        LauncherHost.end();
        zbn.zbc(app).zbd();
        java.util.TimeZone.setDefault(ZONE);
    }

    private List<DataPoint> read(GoogleSignInAccount account, DataType type, long day) {
        return Fitness.getHistoryClient(app, account).readData(new DataReadRequest.Builder().read(type)
                .setTimeRange(day * 1000, day * 1000 + 86_399_999L, TimeUnit.MILLISECONDS).build())
                .getResult().getDataSet(type).getDataPoints();
    }

    @Test
    public void switchOnWritesTodaysMinutesAndTheWeightPageItsWeight() {
        // the phone's time zone (in whole minutes, as real ones are) puts it at noon: the today the switch's sync writes is this one
        LauncherHost.atNoon();
        // today's synced minutes: 30 minutes of 50 steps, 4 calories and 35 m from 00:30
        long day = CommonUtils.getDayStartTimestamp(System.currentTimeMillis() / 1000);
        DataStore store = new DataStore(app);
        ArrayList<TimeRange> steps = new ArrayList<>(), calories = new ArrayList<>(), cm = new ArrayList<>();
        for (long t = day + 1800; t < day + 3600; t += 60) {
            steps.add(new TimeRange(t, 50));
            calories.add(new TimeRange(t, 4));
            cm.add(new TimeRange(t, 3500));
        }
        store.saveChartPoints(104, steps);
        store.saveChartPoints(105, calories);
        store.saveChartPoints(109, cm);
        ActivityRecorder.computeDailyRecord(store, day + 3600, 0, true, true);
        WatchSettings.getInstance(app).saveDevice(new WatchSettings.SavedDevice(BleUuids.STYLE_DEVICE_UUID_1, "00:11:22:33:44:55", "Watch"));

        MainActivity activity = LauncherHost.start();
        SettingsFragment page = SettingsPageTest.openSettings(activity);
        // the switch of the page's Google Fit row
        SettingsPageTest.rowSwitch(page, "setting_google_fit").performClick();
        // the app asks for the sign-in: an account with the Fit scopes signs in (stored as play-services-auth's sign-in screen leaves it)
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, signIn.requestCode);
        FitnessOptions options = FitnessOptions.builder()
                .addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE).build();
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", null, "runner@example.com", "Runner", null, null, null,
                System.currentTimeMillis() / 1000 + 3600, "1", new HashSet<>(options.getImpliedScopes()));
        zbn.zbc(app).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        assertTrue(LauncherHost.idleUntil(10_000, () -> HistoryClient.getSessions().size() == 1
                && read(account, DataType.TYPE_STEP_COUNT_DELTA, day).size() == 30));
        int total = 0;
        for (DataPoint p : read(account, DataType.TYPE_STEP_COUNT_DELTA, day)) total += p.getValue(Field.FIELD_STEPS).asInt();
        assertEquals(1500, total);

        // the weight page of the day, its weight row, and OK on the weight dialog
        activity.pushFragment(HistoryFragment.newInstance(0, InspectAttr.PageType.PAGE_WEIGHT, day * 1000, 0));
        LauncherHost.idleUntil(2000, () -> activity.findViewById(R.id.inspect_weight_row) != null
                && activity.findViewById(R.id.inspect_weight_row).isClickable());
        // 70.8 kg and then 69.5 kg turned on the dialog's circle (its whole and tenth digits), each with OK:
        // the day keeps the last weight only
        for (String[] kg : new String[][] { { "70", "8" }, { "69", "5" } }) {
            activity.findViewById(R.id.inspect_weight_row).performClick();
            SettingsPageTest.idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            WeightSettingDialogTest.setWeight(dialog, Integer.parseInt(kg[0]), Integer.parseInt(kg[1]));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            float entered = Float.parseFloat(kg[0] + "." + kg[1]);
            assertTrue(LauncherHost.idleUntil(10_000, () -> {
                List<DataPoint> w = read(account, DataType.TYPE_WEIGHT, day);
                return w.size() == 1 && Math.abs(w.get(0).getValue(Field.FIELD_WEIGHT).asFloat() - entered) < 0.01f;
            }));
        }
    }
}
