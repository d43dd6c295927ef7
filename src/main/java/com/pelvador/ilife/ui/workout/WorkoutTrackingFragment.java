package com.pelvador.ilife.ui.workout;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.epo.GpsFixState;
import com.pelvador.ilib.service.CalorieCalculator;
import com.pelvador.ilib.service.MeasureState;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilib.service.TrackingSession;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.MapHelper;
import com.pelvador.ilife.ui.TTSService;
import com.pelvador.ilife.ui.history.WorkoutDetailsActivity;

import app.log.Logger;

import java.util.ArrayList;

/**
 * The live workout screen. It hosts the workout pages (WorkoutPageHostFragment with the route map)
 * and, while locked, the WorkoutStatusLock slider. The workout itself is recorded by SensorService:
 * a swipe on the map or the start button starts it, pause pauses it, and stop (or a swipe back)
 * pauses and then finishes it; the service stores the workout. Location fixes from the service are
 * handed to the map page through its PAGE_ACTION_COMMAND broadcast. A training plan's workout has
 * the voice coach, which speaks through TTSService on each update of the session's live totals while it records.
 * The four cells of the workout mode (WorkoutCell) show their types' values from those totals,
 * handed to them as type/value pairs through WorkoutInfoReceiver.
 */
public class WorkoutTrackingFragment extends Fragment implements WorkoutPageHostFragment.FragmentChangeListener,
        WorkoutStatusLock.OnSwipeUnlockListener, TrackingSession.SampleListener, MeasureState.Listener,
        WorkoutInfoReceiver.WorkoutListener {
    public static final String TAG = WorkoutTrackingFragment.class.getSimpleName();
    private static final String ARG_DAY_KEY = "training_day_key";
    private static final String STATE_LOCKED = "locked";

    /** Measure modes of SensorService: none, recording, paused. */
    private static final int MODE_NONE = 0;
    private static final int MODE_RUNNING = 1;
    private static final int MODE_PAUSED = 2;

    private long dayKey = -1;
    private boolean locked;
    private boolean stopRequested;
    private boolean bound;
    private SensorService sensorService;
    private TextView statusText;
    private WorkoutVoiceCoach coach;
    private boolean ttsBound;
    private WorkoutFormatter formatter;
    private WorkoutCell cells;
    private final TextView[] cellViews = new TextView[4];
    private final WorkoutInfoReceiver infoReceiver = new WorkoutInfoReceiver(this);

    public static WorkoutTrackingFragment newInstance() {
        return new WorkoutTrackingFragment();
    }

    /** A workout for the training plan day with the given key. */
    public static WorkoutTrackingFragment newInstanceForTraining(long dayKey) {
        WorkoutTrackingFragment fragment = new WorkoutTrackingFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DAY_KEY, dayKey);
        fragment.setArguments(args);
        return fragment;
    }

    public long getDayKey() {
        return dayKey;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dayKey = getArguments().getLong(ARG_DAY_KEY, -1);
        }
        if (savedInstanceState != null) {
            locked = savedInstanceState.getBoolean(STATE_LOCKED);
        }
        if (dayKey != -1) {
            coach = new WorkoutVoiceCoach(requireContext(), dayKey, false);
        }
        // an outdoor sport's page asks once for the location its GPS and live map need (the map page only checks it)
        if (savedInstanceState == null && !TrackingSession.isActiveType(sportType())) {
            MapHelper.checkBackgroundLocationPermission(requireActivity(), true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.workout_tracking, container, false);
        statusText = (TextView) rootView.findViewById(R.id.txtWorkoutStatus);
        ((TextView) rootView.findViewById(R.id.txtWorkoutSport)).setText(WorkoutSettings.getModeLabel(sportType(), requireContext()));
        rootView.findViewById(R.id.btnWorkoutStart).setOnClickListener(v -> startWorkout());
        rootView.findViewById(R.id.btnWorkoutPause).setOnClickListener(v -> pauseWorkout());
        rootView.findViewById(R.id.btnWorkoutLock).setOnClickListener(v -> setLocked(true));
        rootView.findViewById(R.id.btnWorkoutStop).setOnClickListener(v -> stopWorkout());
        formatter = new WorkoutFormatter(requireActivity());
        cells = WorkoutCell.load(requireContext(), sportType());
        int[] cellIds = {R.id.txtWorkoutCell1, R.id.txtWorkoutCell2, R.id.txtWorkoutCell3, R.id.txtWorkoutCell4};
        for (int i = 0; i < cellViews.length; i++) {
            cellViews[i] = (TextView) rootView.findViewById(cellIds[i]);
            onInfoUpdated(cells.cells[i], formatter.getPlaceholder(cells.cells[i]));
        }

        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentById(R.id.fraWorkoutHost) == null) {
            fm.beginTransaction().replace(R.id.fraWorkoutHost, WorkoutPageHostFragment.newInstance(true)).commit();
        }
        // a plan day's workout also shows the day's plan with the live progress, sharing the map's room
        if (dayKey != -1)
            rootView.findViewById(R.id.fraWorkoutPage).setVisibility(View.VISIBLE);
        if (dayKey != -1 && fm.findFragmentById(R.id.fraWorkoutPage) == null) {
            fm.beginTransaction().replace(R.id.fraWorkoutPage, WorkoutPageFragment.newInstance(dayKey, true)).commit();
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Context ctx = requireContext();
        IntentFilter filter = new IntentFilter(WorkoutInfoReceiver.ACTION_INFO_UPDATE);
        filter.addAction(WorkoutInfoReceiver.ACTION_COLOR_MODE);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(infoReceiver, filter);
        bound = ctx.bindService(new Intent(ctx, SensorService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        if (coach != null) {
            ttsBound = ctx.bindService(new Intent(ctx, TTSService.class), ttsConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(infoReceiver);
        if (sensorService != null) {
            sensorService.removeSampleListener(this);
            sensorService.removeMeasureListener(this);
            sensorService = null;
        }
        if (bound) {
            requireContext().unbindService(serviceConnection);
            bound = false;
        }
        if (ttsBound) {
            coach.setListening(false);
            coach.clearTtsService();
            requireContext().unbindService(ttsConnection);
            ttsBound = false;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (coach != null) coach.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_LOCKED, locked);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sensorService = ((SensorService.LocalBinder) service).getService();
            sensorService.addSampleListener(WorkoutTrackingFragment.this);
            sensorService.addMeasureListener(WorkoutTrackingFragment.this);
            showMode(sensorService.getMeasureMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sensorService = null;
        }
    };

    private final ServiceConnection ttsConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            coach.setTtsService(((TTSService.LocalBinder) service).getService());
            coach.setListening(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            coach.clearTtsService();
        }
    };

    private int measureMode() {
        return sensorService != null ? sensorService.getMeasureMode() : MODE_NONE;
    }

    /** Starts recording, or resumes a paused workout. */
    void startWorkout() {
        if (sensorService == null) return;
        stopRequested = false;
        int mode = measureMode();
        int type = sportType();
        if (mode == MODE_NONE) {
            // sources: GPS (1) for an outdoor sport with the location allowed (an indoor one's resume starts none either), and the paired heart-rate sensor (2)
            boolean gps = !TrackingSession.isActiveType(type) && sensorService.startGps();
            boolean hrm = WatchSettings.getInstance(requireContext()).getDeviceInfoFor(BleUuids.HEART_RATE) != null;
            sensorService.toggleMeasure(type, (gps ? 1 : 0) | (hrm ? 2 : 0));
        } else if (mode == MODE_PAUSED) {
            // the pause stopped the GPS; an outdoor sport's resume starts it again, also where it was allowed only after Start
            if (!TrackingSession.isActiveType(type)) sensorService.startGps();
            sensorService.toggleMeasure(type, 0);
        }
    }

    /** The location allowed at MapHelper's ask (109, the page's or the GPS's at Start) while an outdoor workout is under way: its GPS starts then (startGps checks the answer). */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 109 && measureMode() != MODE_NONE && !TrackingSession.isActiveType(sportType())) {
            sensorService.startGps();
        }
    }

    /** A plan day's workout is of the sport picked for the day, a free one of the workout page's. */
    private int sportType() {
        TrainingPlan.TrainingItem entry = planEntry(requireContext());
        return entry != null ? entry.workoutType : WorkoutPreferences.load(requireContext()).type;
    }

    /** Today's training of the plan day's workout (null on a free workout). */
    private TrainingPlan.TrainingItem planEntry(Context ctx) {
        return dayKey == -1 ? null : new WorkoutReport(ctx, -1).getTodayRecord(new DataManager(ctx).getDayStats(dayKey));
    }

    void pauseWorkout() {
        if (sensorService != null && measureMode() == MODE_RUNNING) {
            sensorService.pauseMeasure(0);
        }
    }

    /** A running workout is paused first; a paused one is finished and stored by the service. */
    void stopWorkout() {
        if (sensorService == null) return;
        int mode = measureMode();
        if (mode == MODE_RUNNING) {
            stopRequested = true;
            sensorService.pauseMeasure(0);
        } else if (mode == MODE_PAUSED) {
            stopRequested = false;
            sensorService.leaveMeasure(false);
        }
    }

    /** Shows or removes the lock slider and tells the map page. */
    void setLocked(boolean lock) {
        locked = lock;
        FragmentManager fm = getChildFragmentManager();
        Fragment current = fm.findFragmentById(R.id.fraWorkoutLock);
        if (lock && current == null) {
            fm.beginTransaction().replace(R.id.fraWorkoutLock, WorkoutStatusLock.newInstance(true)).commit();
        } else if (!lock && current != null) {
            fm.beginTransaction().remove(current).commit();
        }
        Bundle extras = new Bundle();
        extras.putBoolean("lock", lock);
        sendPageCommand(extras);
    }

    public boolean isLocked() {
        return locked;
    }

    private void sendPageCommand(Bundle extras) {
        if (getContext() == null) return;
        Intent intent = new Intent(getString(R.string.applicationPackage) + "PAGE_ACTION_COMMAND");
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void showMode(int mode) {
        if (statusText == null) return;
        if (mode == MODE_RUNNING) statusText.setText(R.string.workout_status_running);
        else if (mode == MODE_PAUSED) statusText.setText(R.string.workout_status_paused);
        else statusText.setText(R.string.workout_status_ready);
    }

    // WorkoutPageHostFragment.FragmentChangeListener: the map's swipe starts and stops the workout.
    @Override
    public void onFragmentAdded(Fragment parentFrag) {
        startWorkout();
    }

    @Override
    public void onFragmentRemoved(Fragment parentFrag) {
        stopWorkout();
    }

    // WorkoutStatusLock.OnSwipeUnlockListener
    @Override
    public void onUnlock() {
        setLocked(false);
    }

    // MeasureState.Listener
    @Override
    public void onMeasureStateChanged(MeasureState state) {
        final int mode = state.getMode();
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            if (coach != null) {
                if (mode == MODE_PAUSED) coach.pause();
                else if (mode == MODE_RUNNING) coach.resume();
            }
            showMode(mode);
            if (mode == MODE_PAUSED && stopRequested) {
                stopWorkout();
            }
        });
    }

    // TrackingSession.SampleListener
    @Override
    public void onSampleData(TrackingSession session, int parameterId, Object data) {
    }

    /** Each second of recording, its elapsed seconds in the session's totals: the cells follow the time with no sensor's data too. */
    @Override
    public void onDurationChanged(TrackingSession ref, int duration) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> sendCellValues(ref.getExtras()));
    }

    @Override
    public void onGpsFixStateChanged(int port, GpsFixState state) {
    }

    /** The session's live totals: the pages show them, and while it records (state 1; not those of a pause or Stop) the coach speaks its cues. */
    @Override
    public void onParameterUpdated(TrackingSession ref, int parameterId, Object newvalue) {
        if (!(newvalue instanceof CalorieCalculator) || getActivity() == null) return;
        final CalorieCalculator stats = (CalorieCalculator) newvalue;
        final boolean recording = ref.getState() == 1;
        getActivity().runOnUiThread(() -> {
            if (coach != null && recording) {
                coach.update(stats);
            }
            Bundle extras = new Bundle();
            extras.putLong("duration", stats.totalDuration);
            extras.putInt("heart_rate", (int) stats.currentHeartRate);
            extras.putLong("distance", stats.totalDistance);
            sendPageCommand(extras);
            sendCellValues(stats);
        });
    }

    /** The values of the cells' types that the live totals give, as WorkoutInfoReceiver's type/value pairs. */
    private void sendCellValues(CalorieCalculator stats) {
        if (getContext() == null) return;
        ArrayList<Integer> types = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        for (int type : cells.cells) {
            String value = null;
            if (type == WorkoutFormatter.TYPE_STOP_WATCH) {
                value = formatter.formatHms(stats.totalDuration);
            } else if (type == WorkoutFormatter.TYPE_CAL_BURNED) {
                value = String.format(formatter.getFormat(type), (long) stats.calories);
            } else if (type == WorkoutFormatter.TYPE_CAL_HR) {
                value = String.format(formatter.getFormat(type), stats.calories);
            } else if (type == WorkoutFormatter.TYPE_IN_ZONE && stats.totalDuration > 0) {
                // the share (%) of the time in the fitness zone, zones 3 to 6 (70% of the maximum heart rate and up), as the plan page counts it
                int inZone = 0;
                for (int zone = 3; zone <= 6; zone++) inZone += stats.zoneTimes[zone];
                value = String.format(formatter.getFormat(type), Math.min(100f, inZone * 100f / stats.totalDuration));
            } else if (type == WorkoutFormatter.TYPE_STRIDES && stats.totalSteps > 0) {
                value = String.format(formatter.getFormat(type), stats.totalSteps);
            } else if (type == WorkoutFormatter.TYPE_AVG_STRIDE_LENGTH && stats.totalSteps > 0 && stats.totalDistance > 0) {
                // in inches and cm
                long cm = stats.totalDistance * 100 / stats.totalSteps;
                value = String.format(formatter.getFormat(type), Math.round(cm / 2.54), cm);
            } else if (type == WorkoutFormatter.TYPE_AVG_SPEED && stats.totalDuration > 0) {
                float kmh = stats.totalDistance * 3.6f / stats.totalDuration;
                value = String.format(formatter.getFormat(type), formatter.isMetric() ? kmh : DeviceUtils.kmToMilesFloat(kmh));
            }
            if (value != null) {
                types.add(type);
                values.add(value);
            }
        }
        Intent intent = new Intent(WorkoutInfoReceiver.ACTION_INFO_UPDATE);
        intent.putIntegerArrayListExtra("aryType", types);
        intent.putStringArrayListExtra("aryValue", values);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    // WorkoutInfoReceiver.WorkoutListener: each cell of the type shows its label and the value
    @Override
    public void onInfoUpdated(int type, String info) {
        for (int i = 0; i < cellViews.length; i++) {
            if (cells.cells[i] == type) {
                cellViews[i].setText(formatter.getLabel(type) + "\n" + info);
            }
        }
    }

    @Override
    public void onStyleChanged(int styleId) {
        WorkoutFormatter.ColorScheme scheme = formatter.getColorScheme(styleId);
        if (scheme == null) return;
        for (TextView cell : cellViews) {
            cell.setBackgroundColor(scheme.backgroundColor);
            cell.setTextColor(scheme.textColor);
        }
    }

    @Override
    public void onLocationUpdated(TrackingSession ref, Location location, boolean bestLoc) {
        Bundle extras = new Bundle();
        extras.putParcelable("update_loc", location);
        extras.putBoolean("add_loc", bestLoc);
        sendPageCommand(extras);
    }

    /** A stop's reason; 0 is the recorder's session begun at Start (the service resumes it at once), no stop. */
    @Override
    public void onTrackingStopped(TrackingSession ref, int reason) {
        Logger.d(TAG, "tracking stopped, reason " + reason);
        if (reason == 0 || getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            showMode(MODE_NONE);
            if (statusText != null) statusText.setText(R.string.workout_status_stopped);
        });
    }

    /** No GPS fix in the location watchdog's time (203): the workout records on, the map's location dot is hidden until a fix. */
    @Override
    public void onAbort(TrackingSession ref, int reason) {
        Bundle extras = new Bundle();
        extras.putBoolean("gps_disconnected", true);
        sendPageCommand(extras);
    }

    @Override
    public void onStateChanged(TrackingSession ref, int state) {
        // the stored workout's id: its report opens
        if (state <= 0 || getActivity() == null) return;
        // a plan day's workout is that day's record: its start time links the day's training to it
        TrainingPlan.TrainingItem entry = planEntry(getActivity());
        if (entry != null) {
            DataManager dm = new DataManager(getActivity());
            entry.workoutBgnTime = dm.queryKeyRecord(state).getTime();
            dm.updateDay(new ArrayList<>(java.util.Collections.singletonList(entry)));
        }
        Intent intent = new Intent(getActivity(), WorkoutDetailsActivity.class);
        intent.putExtra("workout_id", (long) state);
        getActivity().runOnUiThread(() -> startActivity(intent));
    }

    @Override
    public void onProgressUpdated(TrackingSession ref, int plan, int progress) {
    }
}
