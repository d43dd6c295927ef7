/*
 * A settings screen that turns heart-rate monitoring on and off, pairs a heart-rate sensor found
 * by a Bluetooth LE scan, shows live readings and edits the alert thresholds. onCreate binds
 * SensorService. Its connection callback creates the BleScanner and registers profileListener. It
 * then either starts a pairing scan or asks the service to scan for the saved sensor. Scanner
 * events and timer ticks arrive on other threads and go through sendMessage to a Handler, whose
 * callback updates the views; the active flag gates those messages. Preferences live in
 * WorkoutPreferences, and most handlers reload them before changing a field.
 */
package com.pelvador.ilife.ui.workout;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.log.Logger;
import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.BleScanner;
import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.ByteUtils;
import com.pelvador.bluetooth.le.callback.BleEventAdapter;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.profile.heartrate.HeartRateData;
import com.pelvador.bluetooth.le.profile.heartrate.HeartRateProfile;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.MapHelper;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.MessageDialog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class WorkoutHeartRateFragment extends Fragment implements NumberPickerDialogFragment.NumberPickerListener {

    private static final String TAG = WorkoutHeartRateFragment.class.getSimpleName();

    /**
     * Codes read by messageHandler. CONNECTING is queued by startScan, REFRESH by the scan timer,
     * CONNECTED by the scanner's first match (carrying the device address) and FAILED by a scan
     * that could not start or has stopped.
     */
    private final static int MSG_CONNECTING = 0;
    private final static int MSG_REFRESH = 1;
    private final static int MSG_CONNECTED = 2;
    private final static int MSG_FAILED = 3;

    /**
     * Created when the service connects, or in onViewCreated while still bound. It is null before
     * that and after the service disconnects, and startScan does nothing without it.
     */
    private BleScanner bleManager;

    /**
     * Set by the first matching device in a pairing scan, so only that device is saved. startScan
     * resets it, and MSG_FAILED shows the timeout only while it is false. It is kept across
     * instance state.
     */
    private boolean paired = false;

    /**
     * Gates sendMessage. startScan and an enabling updateConnection set it; disabling through
     * updateConnection clears it, which drops later scanner and timer messages.
     */
    private boolean active;
    /**
     * True from startScan until a failure, a reading, the end of updateConnection or onResume.
     * While true, the connect button and updateConnection will not start a second pairing scan.
     */
    private boolean connecting;

    private View rootView;
    private TextView statusText;
    private LocationRippleView rippleView;

    private Button enableButton;
    private Button connectButton;

    private Button autoButton;
    private CheckBox autoCheckBox;
    private CheckBox enableCheckBox;
    private Button maxHrButton, minHrButton;
    private TextView maxHrText, minHrText;

    private ProgressBar progressBar;
    /**
     * Tells onValueSet which threshold the picker result belongs to. Both pickers share one dialog
     * tag, so the flag is the only way to tell them apart, and it is saved across instance state.
     */
    private boolean modifyingMaxHr = false;
    /**
     * In-memory copy of the preferences. Most handlers reload it first, but the two checkbox
     * handlers and onValueSet write the copy they already hold.
     */
    private WorkoutPreferences settings;

    /**
     * Set by the global layout listener; until then updateRipple skips, because the ripple view
     * has no size to centre on.
     */
    private boolean layoutReady;

    /**
     * Built in the constructor on the constructing thread's looper, so messages sent from the
     * scanner and Timer threads are handled there.
     */
    private Handler handler;

    private TextView heartRateText;
    private ImageView heartIcon;

    /**
     * With scanTimerTask, sends MSG_REFRESH every 3.5 s during a pairing scan. stopScanTimer nulls
     * both so the next start builds fresh ones, because a cancelled Timer or TimerTask cannot be
     * scheduled again.
     */
    private Timer scanTimer = null;
    /** The scan that waits for the answer to the page's location ask. */
    private Runnable scanOnAnswer;
    private TimerTask scanTimerTask = null;

    /**
     * Set by onServiceConnected and cleared on disconnect. The profile callbacks return early
     * while it is null.
     */
    private SensorService sensorService;

    /**
     * True between onResume and onPause; the Bluetooth problem dialog after a failed pairing is
     * shown only in that window.
     */
    private boolean resumed;

    private void showBluetoothProblemDialog() {
        final FragmentManager fm = getChildFragmentManager();
        // Looked up by tag first, so repeated failures leave one dialog rather than a stack of
        // them.
        MessageDialog dialog = (MessageDialog) fm.findFragmentByTag("DIALOG_BT_PROBLEM");
        if (dialog == null) {
            dialog = MessageDialog.newInstance(0, 0, getString(R.string.text_no_bluetooth),
                    getString(R.string.ok), getString(android.R.string.ok), null);
            dialog.show(fm, "DIALOG_BT_PROBLEM");
        }
    }

    /**
     * Starts a pairing scan. If Bluetooth is off it instead asks to enable it under request 100,
     * and onActivityResult calls back in here once it is on. connecting is set before the checks,
     * so the connect button cannot start a second run meanwhile.
     */
    private void startScan() {
        connecting = true;
        if (sensorService != null && bleManager != null) {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 100);
            } else {
                // a scan started without the location finds nothing: the user is asked, the scan starts 2 s after the answer
                boolean asking = !ByteUtils.hasLocationPermission(getActivity());
                if (asking)
                    MapHelper.checkBackgroundLocationPermission(getActivity(), true);
                // Stops the service's own scans, so only the pairing scan runs.
                sensorService.stopAllScans();
                paired = false;
                active = true;
                connectButton.setEnabled(false);

                // Scans for 20000 ms, accepting any device that advertises the heart-rate service
                // UUID; an empty UUID list never matches. A start that returns false is reported
                // as MSG_FAILED.
                Runnable scan = new Runnable() {
                    @Override
                    public void run() {
                        if (!bleManager.startScan(20000, null, new BleScanner.ScanFilter() {
                            @Override
                            public boolean matches(String name, String address, List<UUID> serviceUuids) {
                                for (UUID uuid : serviceUuids) {
                                    if (uuid.equals(BleUuids.HEART_RATE_SERVICE)) {
                                        return true;
                                    }
                                }
                                return false;
                            }
                        }))
                            sendMessage(MSG_FAILED, null);
                    }
                };
                // Without permission the scan is only stored, not posted;
                // onRequestPermissionsResult posts it.
                if (asking)
                    scanOnAnswer = scan;
                else
                    handler.postDelayed(scan, 2000L);

                // Uses sendMessageDelayed, which has no active check, with zero delay, so the
                // connecting state is drawn on the handler's next pass.
                sendMessageDelayed(MSG_CONNECTING, null, 0);

                updateRipple();
                // The timer's ticks keep redrawing the ripple and watching the adapter until
                // MSG_FAILED stops them.
                startScanTimer();
                enableCheckBox.setChecked(true);
                updateControls(true);
            }
        }
    }

    /**
     * The first tick comes after 3500 ms, then one every 3500 ms.
     */
    private void startScanTimer() {
        if (scanTimer == null)
            scanTimer = new Timer();

        if (scanTimerTask == null) {
            scanTimerTask = new TimerTask() {
                @Override
                public void run() {
                    sendMessage(MSG_REFRESH, null);
                }
            };
        }

        if (scanTimer != null && scanTimerTask != null)
            scanTimer.schedule(scanTimerTask, 3500, 3500);
    }

    /**
     * Both are cancelled and nulled; calling this with nothing running does nothing.
     */
    private void stopScanTimer() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        if (scanTimerTask != null) {
            scanTimerTask.cancel();
            scanTimerTask = null;
        }
    }

    /**
     * Pairing-scan events. Only the first match is saved as the heart-rate device, with its
     * address and name. Every stop sends MSG_FAILED, even after a pair, where the handler then
     * skips the timeout texts because paired is true.
     */
    private final BleScanner.ScanListener bleCallback = new BleScanner.ScanListener() {
        @Override
        public void onScanStarted() {
        }

        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, List<UUID> serviceUuids) {
            if (!paired) {
                paired = true;
                WatchSettings.getInstance(getActivity()).saveDevice(new WatchSettings.SavedDevice(BleUuids.HEART_RATE_DEVICE, device.getAddress(), device.getName()));
                sendMessage(MSG_CONNECTED, device.getAddress());
            }
        }

        @Override
        public void onScanStopped() {
            sendMessage(MSG_FAILED, null);
        }

        @Override
        public void onStateChanged(int oldState, int newState) {

        }
    };

    private void unbindSensorService() {
        getActivity().unbindService(serviceConnection);
    }

    /**
     * Once bound, the fragment enters UI configuration mode, listens to the service's BLE events
     * and creates its own scanner. With heart rate on and no saved sensor it goes through
     * updateConnection(true). With a saved sensor it asks the service to scan for it.
     * saveHrEnabled then writes the same flag back and syncs the checkbox.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sensorService = ((SensorService.LocalBinder) service).getService();
            sensorService.setUiConfigMode(true);
            WatchSettings.SavedDevice device = WatchSettings.getInstance(getActivity()).getDeviceInfoFor(BleUuids.HEART_RATE_DEVICE);

            sensorService.addBleListener(profileListener);
            bleManager = new BleScanner(getActivity());
            bleManager.setListener(bleCallback);
            settings = WorkoutPreferences.load(getActivity());
            boolean enabled = settings.heartRate;
            if (enabled) {
                if (device == null) {
                    updateConnection(true);
                } else {
                    // The waiting text is shown only with Bluetooth on; otherwise the reading area
                    // is blank.
                    sensorService.startScanFor(BleUuids.HEART_RATE_SCAN, 1500);
                    if (BluetoothAdapter.getDefaultAdapter().isEnabled())
                        heartRateText.setText(getString(R.string.waiting_heart_rate));
                    else
                        heartRateText.setText("");
                    heartIcon.setVisibility(View.GONE);
                }
            } else {
                heartRateText.setText("");
                heartIcon.setVisibility(View.GONE);
            }
            saveHrEnabled(enabled);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the service and shuts down the scanner tied to this binding.
            sensorService = null;

            bleManager.shutdown();
            bleManager = null;
        }
    };

    /**
     * Service-side connection events; only HeartRateProfile connections touch the UI. It takes no
     * part in pairing, which bleCallback handles.
     */
    private BleEventAdapter profileListener = new BleEventAdapter() {
        @Override
        public void onConnectionStateChanged(BleGattConnection connection, BleDevice device, int oldState, int newState) {
            if (sensorService == null) {
                return;
            }

            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {

                heartRateText.setText("");
                heartIcon.setVisibility(View.GONE);

            } else {
                if (connection instanceof HeartRateProfile) {
                    // State 0 shows the no-sensor text and state 1 the waiting text. Other states
                    // leave the display as it is.
                    switch (newState) {
                        case 0:
                            heartRateText.setText(getString(R.string.no_sensor));
                            heartIcon.setVisibility(View.GONE);
                            break;
                        case 1:
                            heartRateText.setText(getString(R.string.waiting_heart_rate));
                            heartIcon.setVisibility(View.GONE);
                            break;
                    }
                }
            }
        }

        @Override
        public void onCharacteristicValue(BleGattConnection connection, UUID characteristicUuid, Object value) {
            if (sensorService == null) {
                return;
            }

            // The value is cast to HeartRateData, and the icon comes from the device's current
            // connectionState, not from the reading.
            if (connection instanceof HeartRateProfile) {
                showHeartRate((HeartRateData) value);

                int state = connection.getDevice().connectionState;
                showHeartIcon(state);
            }
        }

        // Unlike the other two callbacks, this one does not check sensorService.
        @Override
        public void onStatus(BleGattConnection connection, int newStatus) {
            if (connection instanceof HeartRateProfile) {
                showHeartIcon(newStatus);
            }
        }
    };

    /**
     * Picks the icon from the status number and makes it visible.
     */
    private void showHeartIcon(int newStatus) {

        heartIcon.setVisibility(View.VISIBLE);
        heartIcon.setImageResource(iconForHeartRate(newStatus));
    }

    /**
     * With flags 0 (no BIND_AUTO_CREATE), the connection completes only while SensorService is
     * running through other means.
     */
    private void bindSensorService() {
        Intent intent = new Intent(getActivity(), SensorService.class);
        getActivity().bindService(intent, serviceConnection, 0);
    }

    /**
     * Runs on the handler's thread. It returns false each time, so Handler.handleMessage still
     * runs after it.
     */
    private Handler.Callback messageHandler = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_CONNECTING) {
                progressBar.setVisibility(View.VISIBLE);
                statusText.setText(getString(R.string.button_connecting));
                heartRateText.setText("");
                heartIcon.setVisibility(View.GONE);
            } else if (msg.what == MSG_REFRESH) {

                updateRipple();

                // When Bluetooth goes off during pairing, the scan is stopped on the next tick
                // instead of running out its 20 s.
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    bleManager.stopScan();
                }
            } else if (msg.what == MSG_CONNECTED) {
                progressBar.setVisibility(View.INVISIBLE);
                // obj is the device address from onDeviceFound; it fills the paired toast.
                String name = (String) msg.obj;
                statusText.setText(String.format("HRM-10"));
                bleManager.stopScan();
                connectButton.setEnabled(true);

                Toast.makeText(getActivity(), String.format(getString(R.string.paired_fmt), name), Toast.LENGTH_LONG).show();
                saveHrEnabled(true);
                // Without a service, it stops here after the toast, and the sensor scan is not
                // requested.
                if (sensorService == null)
                    return false;
                sensorService.startScanFor(BleUuids.HEART_RATE_SCAN, 1500);
                heartRateText.setText(getString(R.string.waiting_heart_rate));
                heartIcon.setVisibility(View.GONE);
            } else if (msg.what == MSG_FAILED) {
                progressBar.setVisibility(View.INVISIBLE);
                // The timeout texts, toast and dialog appear only when nothing was paired.
                // Re-enabling the button, stopping the timer and clearing connecting happen in
                // every case.
                if (!paired) {
                    statusText.setText(getString(R.string.button_connect_timeout));
                    Toast.makeText(getActivity(), getString(R.string.button_connect_timeout), Toast.LENGTH_LONG).show();
                    heartRateText.setText("");
                    heartIcon.setVisibility(View.GONE);
                    if (resumed)
                        showBluetoothProblemDialog();
                }
                connectButton.setEnabled(true);
                stopScanTimer();
                connecting = false;
            }
            return false;
        }
    };

    /**
     * Disabling needs a bound service; without one it returns with nothing changed. Enabling
     * starts a pairing scan when the service is missing or the settings are not ready. Otherwise
     * it asks to turn on Bluetooth, or has the service scan for the saved sensor.
     */
    private void updateConnection(boolean enabled) {
        if (!enabled && sensorService != null) {
            active = false;
            stopScanTimer();
            sensorService.stopScan(BleUuids.HEART_RATE_DEVICE);
            // Removes any delayed scan runnable and queued messages, so a scan posted by startScan
            // cannot start after heart rate is turned off.
            handler.removeCallbacksAndMessages(null);
            progressBar.setVisibility(View.INVISIBLE);
            heartRateText.setText("");
            statusText.setText(getString(R.string.button_connect_timeout));
        } else {
            if (!enabled) {
                return;
            }
            connectButton.setEnabled(true);
            active = true;
            settings = WorkoutPreferences.load(getActivity());
            if (sensorService == null || !settings.isHeartRateReady(getActivity())) {
                // A pairing already in progress is left alone rather than restarted.
                if (!connecting)
                    startScan();
                return;
            }
            // Bluetooth being off only leads to the enable request when getSnrState() is not 3.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled() && sensorService.getSnrState() != 3) {
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 100);
                return;
            }
            sensorService.startScanFor(BleUuids.HEART_RATE_SCAN, 1500);
            heartRateText.setText(getString(R.string.waiting_heart_rate));
            statusText.setText(String.format("HRM-10"));
        }
        // Reached by the disable path and the service-scan path, but not by the early returns.
        heartIcon.setVisibility(View.GONE);
        connecting = false;
    }

    /**
     * The threshold texts' colour and the two buttons always change together.
     */
    private void setButtonsEnabled(boolean enabled) {
        maxHrText.setTextColor(enabled ? getResources().getColor(R.color.heart_rate_alert_enabled) : getResources().getColor(R.color.black));
        minHrText.setTextColor(enabled ? getResources().getColor(R.color.heart_rate_alert_enabled) : getResources().getColor(R.color.black));
        maxHrButton.setEnabled(enabled);
        minHrButton.setEnabled(enabled);
    }

    /**
     * Reads the icon resource ids, then picks by range: up to 5 takes the first, 6 to 10 the
     * second, and anything above 10 the last. For example, 7 gives index 1 and 42 the last entry;
     * negative values fall in the first range.
     */
    private int iconForHeartRate(int newStatus) {

        TypedArray resourceArray = getResources().obtainTypedArray(R.array.workout_heart_rate_icons);
        int[] iconArray = new int[resourceArray.length()];
        for (int i = 0; i < resourceArray.length(); i++) {
            iconArray[i] = resourceArray.getResourceId(i, 0);
        }

        if (newStatus <= 5) {
            return iconArray[0];
        }

        if (newStatus > 5 && newStatus <= 10) {
            return iconArray[1];
        } else if (newStatus > 10 && newStatus <= 100) {
            int index = newStatus / 10;
            return iconArray[iconArray.length - 1];
        }

        return iconArray[iconArray.length - 1];
    }

    /**
     * Gives the fragment an empty arguments bundle.
     */
    public static WorkoutHeartRateFragment newInstance() {
        final WorkoutHeartRateFragment fragment = new WorkoutHeartRateFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public WorkoutHeartRateFragment() {
        super();
        // Creating the handler here means it exists before any lifecycle callback or listener can
        // send to it.
        handler = new Handler(messageHandler);
    }

    /**
     * Opens the threshold picker for the maximum with request id 21, the current value, a title
     * and the bpm unit. The picker cannot be cancelled by back or outside touch. The flag routes
     * the result in onValueSet.
     */
    private View.OnClickListener maxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final FragmentManager fm = getChildFragmentManager();
            final DialogFragment dialog = NumberPickerDialogFragment.newInstanceWithExtra(
                    21,
                    settings.heartRateAlertMax,
                    getString(R.string.heart_rate_alert_max),
                    getString(R.string.bpm),
                    0);

            dialog.setCancelable(false);
            dialog.show(fm, "DIALOG_HR");
            modifyingMaxHr = true;
        }
    };

    /**
     * Same picker and tag as the maximum, but starting from the minimum, with 1 as the last
     * argument; it clears the flag so the result goes to the minimum.
     */
    private View.OnClickListener minClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final FragmentManager fm = getChildFragmentManager();
            final DialogFragment dialog = NumberPickerDialogFragment.newInstanceWithExtra(
                    21,
                    settings.heartRateAlertMin,
                    getString(R.string.heart_rate_alert_min),
                    getString(R.string.bpm),
                    1
            );

            dialog.setCancelable(false);
            dialog.show(fm, "DIALOG_HR");
            modifyingMaxHr = false;
        }
    };

    /**
     * A null reading leaves the text unchanged, but any reading, even null, clears connecting.
     */
    private void showHeartRate(HeartRateData data) {

        if (data != null) {
            String display = String.format("%d %s", data.getHeartRate(), getString(R.string.bpm));
            heartRateText.setText(display);
        }

        connecting = false;
    }

    /**
     * Called from the scanner and Timer threads. Messages are dropped while active is false, which
     * is how a disabled pairing stops reaching the UI.
     */
    private void sendMessage(int what, Object data) {
        if (handler != null && active) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = data;
            handler.sendMessageDelayed(msg, 0);
        }
    }

    /**
     * Unlike sendMessage, this queues even while inactive.
     */
    private void sendMessageDelayed(int what, Object data, long delay) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = data;
            handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Centres the ripple at fixed fractions of the view's size: a 400×300 view gives (180, 203),
     * after truncating 180.49 and 203.43.
     */
    private void updateRipple() {

        if (!layoutReady) {
            return;
        }

        int centerX = (int) (rippleView.getWidth() * 0.451219512195122f);
        int centerY = (int) (rippleView.getHeight() * 0.678111587982833f);

        rippleView.setColors(Color.parseColor("#FF27CF59"), 1f, Color.parseColor("#FF000080"));
        rippleView.setMinRadius(2);
        rippleView.startRipple(centerX, centerY, 200);
    }

    /**
     * Off disables the threshold controls and the connect button. On reloads settings and enables
     * the thresholds only if alerts are on; it leaves the connect button's enabled state alone.
     * Clickability of connect, the auto button and the auto checkbox follows b in both cases.
     */
    private void updateControls(boolean b) {
        if (!b) {
            setButtonsEnabled(false);
            connectButton.setEnabled(false);
        } else {
            settings = WorkoutPreferences.load(getActivity());
            setButtonsEnabled(settings.heartRateAlert);
        }
        connectButton.setClickable(b);
        autoButton.setEnabled(b);
        autoCheckBox.setClickable(b);
    }

    /**
     * Reloads before writing, so any unsaved change in the in-memory copy is replaced by the
     * stored values, apart from the heart-rate flag.
     */
    private void saveHrEnabled(boolean b) {
        settings = WorkoutPreferences.load(getActivity());
        settings.heartRate = b;
        WorkoutPreferences.save(getActivity(), settings);
        enableCheckBox.setChecked(b);
    }

    /**
     * On press, resets the other three config rows through DisplayUtils so only the touched one
     * looks active. It returns false so the click still arrives, and refreshes the threshold
     * buttons on every touch event.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int[] idArray = new int[]{
                    R.id.configEnableHrButton,
                    R.id.configAutoHrButton,
                    R.id.configMaxHrBtn,
                    R.id.configMinHrBtn
            };

            int action = event.getAction();
            if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {

                for (int id : idArray) {
                    View view = rootView.findViewById(id);
                    if (view != v && view != null) {
                        DisplayUtils.resetView(view);
                    }
                }
            }

            setButtonsEnabled(settings.heartRateAlert);

            return false;
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Restores the two flags under the keys written in onSaveInstanceState. The service is bound
     * here and unbound in onDestroy, so the binding outlives view recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            paired = savedInstanceState.getBoolean("mPaired");
            modifyingMaxHr = savedInstanceState.getBoolean("m_modifyMaxHR");
        }

        bindSensorService();
    }

    /**
     * When the superclass gives no animation, it loads nextAnim itself; the listener does nothing.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation a = super.onCreateAnimation(transit, enter, nextAnim);
        if (a == null) {
            if (nextAnim != 0) {
                a = AnimationUtils.loadAnimation(getActivity(), nextAnim);
                if (a != null)
                    a.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });
            }
        }
        return a;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        Logger.log(TAG, "onCreateOptionsMenu");

        super.onCreateOptionsMenu(menu, inflater);

        // Hides the activity's save item while this screen is shown.
        MenuItem item = menu.findItem(R.id.save);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.workout_heart_rate_layout, container, false);
        // The root takes focus so it can receive key events; its key listener returns false, so
        // every key passes on.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        heartRateText = (TextView) rootView.findViewById(R.id.heart_rate_text);
        heartIcon = (ImageView) rootView.findViewById(R.id.heart_rate_image);

        settings = WorkoutPreferences.load(getActivity());

        Logger.log(TAG, "m_wkoSetting -> \n" + settings.toString());

        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
        FragmentManager fm = getChildFragmentManager();
        fm.beginTransaction().commit();

        connectButton = (Button) rootView.findViewById(R.id.connectBtn);
        connectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!connecting)
                    startScan();
            }
        });

        // The connect button starts disabled while heart rate is off.
        if (!settings.heartRate) {
            connectButton.setEnabled(false);
        }

        enableButton = (Button) rootView.findViewById(R.id.configEnableHrButton);
        enableButton.setOnTouchListener(touchListener);
        // Toggles the stored flag, then syncs the checkbox, controls and connection through the
        // same path as the checkbox.
        enableButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                settings = WorkoutPreferences.load(getActivity());
                boolean b = !settings.heartRate;
                settings.heartRate = !settings.heartRate;
                enableCheckBox.setChecked(settings.heartRate);
                WorkoutPreferences.save(getActivity(), settings);
                saveHrEnabled(b);
                updateControls(b);
                updateConnection(b);
            }
        });

        enableCheckBox = (CheckBox) rootView.findViewById(R.id.configEnableHrCheckBox);
        enableCheckBox.setChecked(settings.heartRate);
        // The checkbox has already toggled when the click arrives, so isChecked is the new value.
        enableCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox) view;
                boolean b = cb.isChecked();
                settings.heartRate = cb.isChecked();
                WorkoutPreferences.save(getActivity(), settings);
                saveHrEnabled(b);
                updateControls(b);
                updateConnection(b);
            }
        });

        autoButton = (Button) rootView.findViewById(R.id.configAutoHrButton);
        autoButton.setOnTouchListener(touchListener);
        // Toggles alerts in the stored settings and keeps the checkbox and threshold buttons in
        // step.
        autoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                settings = WorkoutPreferences.load(getActivity());
                settings.heartRateAlert = !settings.heartRateAlert;
                autoCheckBox.setChecked(settings.heartRateAlert);
                WorkoutPreferences.save(getActivity(), settings);
                setButtonsEnabled(settings.heartRateAlert);
            }
        });

        maxHrButton = (Button) rootView.findViewById(R.id.configMaxHrBtn);
        maxHrButton.setOnTouchListener(touchListener);
        maxHrButton.setOnClickListener(maxClickListener);

        minHrButton = (Button) rootView.findViewById(R.id.configMinHrBtn);
        minHrButton.setOnTouchListener(touchListener);
        minHrButton.setOnClickListener(minClickListener);

        autoCheckBox = (CheckBox) rootView.findViewById(R.id.configAutoHrCheckBox);
        autoCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                settings.heartRateAlert = ((CheckBox) view).isChecked();
                WorkoutPreferences.save(getActivity(), settings);
                setButtonsEnabled(settings.heartRateAlert);
            }
        });
        autoCheckBox.setChecked(settings.heartRateAlert);

        rippleView = (LocationRippleView) rootView.findViewById(R.id.ripple);

        statusText = (TextView) rootView.findViewById(R.id.heart_rate_status);

        // A saved heart-rate device shows the fixed sensor label; otherwise the timeout text.
        if (WatchSettings.getInstance(getActivity()).getDeviceInfoFor(BleUuids.HEART_RATE_DEVICE) != null) {
            statusText.setText(String.format("HRM-10"));
        } else {
            statusText.setText(getString(R.string.button_connect_timeout));
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.heart_rate_progress);
        progressBar.setVisibility(View.GONE);

        // Builds the table that the getThresholdBounds calls below read.
        DeviceUtils.createThresholdTable(getActivity());

        maxHrText = (TextView) rootView.findViewById(R.id.configMaxHrText);
        minHrText = (TextView) rootView.findViewById(R.id.configMinHrText);

        // -1 means the thresholds were never set. The max takes bounds(5)[1], and the min takes
        // bounds(1)[0] minus 10% of that, rounded. With 180 and 100 that gives 100 - 18 + 0.5 =
        // 82.5, truncated to 82. The defaults are saved at once.
        if (settings.heartRateAlertMax == -1) {
            int[] bounds = DeviceUtils.getThresholdBounds(5, getActivity());
            int defaultMin = (int) (DeviceUtils.getThresholdBounds(1, getActivity())[0] - 0.1f * bounds[1] + 0.5f);
            settings.heartRateAlertMax = bounds[1];
            settings.heartRateAlertMin = defaultMin;
            WorkoutPreferences.save(getActivity(), settings);
        }
        maxHrText.setText(String.format("%s %s", String.valueOf(settings.heartRateAlertMax), getString(R.string.bpm)));
        minHrText.setText(String.format("%s %s", String.valueOf(settings.heartRateAlertMin), getString(R.string.bpm)));

        // Init UX according to current values
        updateControls(settings.heartRate);

        // Stays registered, setting layoutReady on every layout pass.
        rippleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                layoutReady = true;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops the service's heart-rate scan, detaches the listener and calls startScan(0) before
        // unbinding. The unbind happens even if the service never connected.
        Logger.log(TAG, "onDestroy");
        if (sensorService != null) {
            sensorService.stopScan(BleUuids.HEART_RATE_SCAN);
            sensorService.removeBleListener(profileListener);
            sensorService.startScan(0);
        }
        unbindSensorService();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // Shuts down the scanner, leaves UI configuration mode, and drops queued messages, pending
        // scan runnables and the refresh timer, so nothing touches the views after they are gone.
        // onViewCreated restores the scanner if the service is still bound.
        Logger.log(TAG, "onDestroyView");

        if (bleManager != null)
            bleManager.shutdown();

        if (sensorService != null) {
            sensorService.setUiConfigMode(false);
        }

        handler.removeCallbacksAndMessages(null);

        stopScanTimer();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    /**
     * Clearing connecting here lets the connect button start a scan again after the screen
     * returns.
     */
    @Override
    public void onResume() {
        ((MainActivity) getActivity()).updateActionBar(true, getString(R.string.workout_heart_rate));

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            heartRateText.setText("");
            heartIcon.setVisibility(View.GONE);
        }

        resumed = true;

        connecting = false;

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match the ones read in onCreate.
        outState.putBoolean("mPaired", paired);
        outState.putBoolean("m_modifyMaxHR", modifyingMaxHr);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A view recreated while still bound gets the scanner and UI configuration mode back.
        if (sensorService != null) {
            sensorService.setUiConfigMode(true);
            bleManager = new BleScanner(getActivity());
            bleManager.setListener(bleCallback);
        }
    }

    /*** NumberPickerDialogFragment callback ***/

    @Override
    public void onValueSet(int reqId, float val) {
        // reqId is ignored; the flag picks the field, and the float is truncated, so 72.9 stores
        // 72. The label and saved preference are updated together.
        if (modifyingMaxHr) {
            settings.heartRateAlertMax = (int) val;
            maxHrText.setText(String.format("%s %s", String.valueOf(settings.heartRateAlertMax), getString(R.string.bpm)));
        } else {
            settings.heartRateAlertMin = (int) val;
            minHrText.setText(String.format("%s %s", String.valueOf(settings.heartRateAlertMin), getString(R.string.bpm)));
        }
        WorkoutPreferences.save(getActivity(), settings);
    }

    @Override
    public void onCancelled(int reqId) {

    }

    /** The answer to the page's location ask (109) while it connects starts its scan; refused, the scan finds nothing and times out. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // scanOnAnswer is cleared on every answer, and posted only if a pairing is still in
        // progress, so an old scan cannot run later.
        if (requestCode != 109)
            return;
        if (connecting && scanOnAnswer != null)
            handler.postDelayed(scanOnAnswer, 2000L);
        scanOnAnswer = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 102 is ignored. Request 100 is the Bluetooth enable prompt from startScan or
        // updateConnection, and the pairing scan restarts only if the adapter is now on.
        if (requestCode == 102) {
            return;
        } else if (requestCode == 100) {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled())
                startScan();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
