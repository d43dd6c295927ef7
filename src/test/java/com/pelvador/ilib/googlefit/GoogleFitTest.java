package com.pelvador.ilib.googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import app.util.CurrentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.HistoryClient;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Google Fit through GoogleFitManager, as the settings and weight screens call it. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitTest {
    private static final long DAY = 1_700_006_400_000L;   // a local day, 08:00 + offset
    private Application app;
    private GoogleSignInAccount account;
    private final List<Integer> connectResults = new ArrayList<>();

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        FitnessOptions options = FitnessOptions.builder()
                .addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE).build();
        // A signed-in account holding the Fit scopes, as the sign-in flow of play-services-auth makes it.
        account = GoogleSignInAccount.zaa("1", null, "runner@example.com", "Runner", null, null, null,
                System.currentTimeMillis() / 1000 + 3600, "1", new java.util.HashSet<>(options.getImpliedScopes()));
        // What the sign-in activity of play-services-auth stores after a successful sign-in.
        zbn.zbc(app).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        CurrentActivity.getInstance().setActivity(Robolectric.buildActivity(Activity.class).create().get());

        GoogleFitManager fit = GoogleFitManager.getInstance();
        fit.addCountListener(new CountListener() {
            @Override
            public void onStart(int operation) {
                connectResults.add(operation);
            }

            @Override
            public void onStop(int operation) {
                connectResults.add(-operation);
            }
        });
        fit.setEnabled(true);
    }

    @After
    public void signOut() {
        zbn.zbc(app).zbd();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private DataSet read(DataType type) {
        DataReadResponse response = Fitness.getHistoryClient(app, account).readData(new DataReadRequest.Builder()
                .read(type).setTimeRange(DAY - 43_200_000L, DAY + 43_200_000L, TimeUnit.MILLISECONDS).build()).getResult();
        return response.getDataSet(type);
    }

    private static ActivityRecord record(long start, int type, long steps) {
        ActivityRecord r = new ActivityRecord();
        r.setStartTime(start);
        r.setEndTime(start + 600_000L);
        r.setType(type);
        r.setSteps(steps);
        r.setDistance(steps * 0.7);
        r.setCalories(steps * 40f);
        r.setHeartRates(new ArrayList<>());
        return r;
    }

    @Test
    public void syncWritesTheDaysActivitiesAndAWeightThatReadBack() throws Exception {
        assertEquals(List.of(5), connectResults);
        assertTrue(GoogleFitManager.getInstance().isConnected());

        RecordBatch batch = new RecordBatch();
        batch.setLabel("Walk and run");
        batch.setRecords(new ArrayList<>(List.of(record(DAY, 2, 900), record(DAY + 600_000L, 1, 1500))));
        GoogleFitManager.getInstance().getProxy().startSync(batch, () -> { });
        await(() -> HistoryClient.getSessions().size() == 1);
        assertEquals("Walk and run", HistoryClient.getSessions().get(0).getDescription());
        List<DataPoint> steps = read(DataType.TYPE_STEP_COUNT_DELTA).getDataPoints();
        assertEquals(2, steps.size());
        assertEquals(2400, steps.get(0).getValue(Field.FIELD_STEPS).asInt() + steps.get(1).getValue(Field.FIELD_STEPS).asInt());

        // A second weight on the same day replaces the first.
        GoogleFitManager.getInstance().recordWeight(DAY, 70.5f);
        await(() -> read(DataType.TYPE_WEIGHT).getDataPoints().size() == 1);
        GoogleFitManager.getInstance().recordWeight(DAY + 3_600_000L, 69.8f);
        await(() -> {
            List<DataPoint> w = read(DataType.TYPE_WEIGHT).getDataPoints();
            return w.size() == 1 && w.get(0).getValue(Field.FIELD_WEIGHT).asFloat() == 69.8f;
        });
    }
}
