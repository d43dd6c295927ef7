/*
 * Runs device configuration as a state machine driven by sensor-service and network-service
 * results, with a timeout armed for each waiting state. restart sends signal -1 and waits for a
 * timestamp handle. That handle is uploaded with the version info, the returned check key is sent
 * to the device, and a zero reply then counts as success. On success the step pushes device
 * settings, waits for a signal change, and queries the server for firmware. Every result funnels
 * through onStepResult, which dispatches on the current state. setState posts or removes the
 * shared timeoutRunnable on the activity's handler, and a timeout or exception leads to the retry
 * step.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.util.CommonUtils;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.callback.BleEventAdapter;
import com.pelvador.bluetooth.le.callback.ServiceEventAdapter;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.profile.BleDeviceInfo;
import com.pelvador.bluetooth.le.profile.sensor.DeviceSettings;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.download.ApiClient;
import com.pelvador.ilib.download.NetService;
import com.pelvador.ilib.service.ActivityTracker;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.setupwizard.wizardcore.PersistProperty;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;

public class WizardStep_SetDevice extends WizardStep {
    @SuppressWarnings("unused")
    private static final String TAG = WizardStep_SetDevice.class.getSimpleName();

    /**
     * The result code used by timeoutRunnable and by failed task starts. onStepResult checks it
     * before the state, so it sends the user to the retry step whatever state is current.
     */
    private static final int RESULT_TIMEOUT = 203;
    /**
     * Timeout in milliseconds for STATE_SEND_TS and STATE_SEND_RAW; the other waiting states use
     * 30000.
     */
    private static final int TIMEOUT_AUTH = 8000;
    /**
     * The numeric values do not follow the run order, which is IDLE, SEND_TS, SEND_PROFILE,
     * SEND_RAW, TUTORIAL, FW_CHECK and then FW_DONE.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_SEND_PROFILE = 1;
    private static final int STATE_SEND_RAW = 2;
    private static final int STATE_SEND_TS = 3;
    private static final int STATE_TUTORIAL = 4;
    private static final int STATE_FW_CHECK = 5;
    private static final int STATE_FW_DONE = 6;

    private TextView statusText;
    private ImageView iconView;
    private SensorService sensorService;
    private boolean running;
    private int state;
    /**
     * Counts zero-handle retries in STATE_SEND_TS; restart resets it.
     */
    private int retryCount;
    /**
     * Set from the timestamp reply and passed to sendRecordAsync; in STATE_SEND_RAW it is
     * overwritten with the device's reply.
     */
    private long deviceHandle;
    private WatchSettings.DeviceVersionInfo deviceSettings;
    /**
     * The in-flight network request. The listener callbacks clear it, and onLeave cancels it.
     */
    private NetService currentTask;

    /**
     * The firmware fields below are written only when the firmware check reports success, except
     * mOldFirmwareVer, which is set each time a check starts.
     */
    @PersistProperty
    private boolean mHasNewFirmware;

    @PersistProperty
    private boolean mIsForceUpdate;

    @PersistProperty
    private String mOldFirmwareVer;

    @PersistProperty
    private String mNewFirmwareVer;

    @PersistProperty
    private String mNewFirmwareUrl;

    @PersistProperty
    private byte[] mNewFirmwareChecksum;

    @PersistProperty
    private int mNewFirmwareSize;

    @Keep
    public WizardStep_SetDevice() {}

    /**
     * The state is forced so the timeout is posted again even when the step is already in
     * STATE_SEND_TS, as it is on each retry.
     */
    private void beginDiscovery() {
        sensorService.sendIcuSignal(-1);
        setState(STATE_SEND_TS, true);
    }

    /**
     * A device in the special state or a connected device gets sendUpdate, which passes null where
     * sendQuery passes fwVersion. Any other device gets sendQuery with its device id. An exception
     * while starting the request is treated as a timeout.
     */
    private void startFirmwareCheck() {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        BleDevice session = activity.device;

        try {
            mOldFirmwareVer = deviceSettings.fwVersion;
            currentTask = new NetService(getActivity(), taskCallback);
            if (session.isSpecialState() || activity.isDeviceConnected()) {
                currentTask.sendUpdate(session.getAddress(),
                        deviceSettings.model, deviceSettings.hwVersion, null, deviceSettings.authCode);
            } else
                currentTask.sendQuery(deviceSettings.devId, deviceSettings.model, deviceSettings.hwVersion,
                        deviceSettings.fwVersion, deviceSettings.authCode);
            // The state moves only after the request has been sent, so when sending throws, the
            // retry step is shown instead.
            setState(STATE_FW_CHECK, false);
        } catch (Exception e) {
            onStepResult(RESULT_TIMEOUT, null);
        }
    }

    /**
     * Uploads the version info together with the timestamp handle. The CheckResult comes back
     * through onLoaded and is handled in STATE_SEND_PROFILE.
     */
    private void startTask() {
        try {
            currentTask = new NetService(getActivity(), taskCallback);
            currentTask.sendRecordAsync(deviceSettings, deviceHandle);
            setState(STATE_SEND_PROFILE, false);
        } catch (Exception e) {
            onStepResult(RESULT_TIMEOUT, null);
        }
    }

    private Handler getHandler() {
        return ((SetupWizardActivity) getActivity()).handler;
    }

    /**
     * A nonzero result code in STATE_SEND_PROFILE, STATE_SEND_TS or STATE_TUTORIAL does nothing,
     * which leaves the posted timeout to end the wait. A result of an unexpected type fails its
     * cast and leads to the retry step.
     */
    private void onStepResult(int resultCode, Object result) {
        // Snapshot of the state on entry; the branches below call methods that change state.
        final int currentState = state;

        if (resultCode == RESULT_TIMEOUT) {
            goToStep(WizardStep_SetDeviceRetry.class);
            return;
        }
        switch (currentState) {
        case STATE_SEND_PROFILE:
            try {
                if (resultCode == 0)
                    beginConnect(((ApiClient.CheckResult) result).checkKey);
            } catch (Exception e) {
                goToStep(WizardStep_SetDeviceRetry.class);
            }
            break;
        case STATE_SEND_TS:
            try {
                if (resultCode == 0) {
                    // onTimestampUpdated boxes the handle, so the result arrives as a Long.
                    long handle = (Long) result;
                    // With the post-increment, zero handles at retryCount 0, 1 and 2 each retry,
                    // so there are three retries. A fourth zero, compared at 3, goes on with
                    // handle 0 and leaves retryCount at 4.
                    if (handle == 0 && retryCount++ < 3) {
                        // The timeout is removed for the one-second pause; beginDiscovery posts it
                        // again when the retry runs.
                        getHandler().removeCallbacks(timeoutRunnable);
                        getHandler().postDelayed(retryRunnable, 1000);
                    } else {
                        deviceHandle = handle;
                        getHandler().removeCallbacks(timeoutRunnable);
                        startTask();
                    }
                }
            } catch (Exception e) {
                goToStep(WizardStep_SetDeviceRetry.class);
            }
            break;
        case STATE_SEND_RAW:
            try {
                if (resultCode != 0)
                    return;
                // The same timestamp callback serves this state too. Here a zero reply means the
                // device accepted the key, and any other value leads to WizardStep_AuthFailed.
                if ((deviceHandle = (Long) result) == 0) {
                    getHandler().removeCallbacks(timeoutRunnable);
                    showConfigDone();
                } else
                    goToStep(WizardStep_AuthFailed.class);
            } catch (Exception e) {
                goToStep(WizardStep_SetDeviceRetry.class);
            }
            break;
        case STATE_TUTORIAL:
            try {
                // In this state the result comes from onSignalChanged, which forwards results only
                // while the step is in STATE_TUTORIAL.
                if (resultCode == 0)
                    startFirmwareCheck();
            } catch (Exception e) {
                goToStep(WizardStep_SetDeviceRetry.class);
            }
            break;
        case STATE_FW_CHECK:
            try {
                if (resultCode != 0)
                    return;
                ApiClient.RomResult rv = (ApiClient.RomResult) result;
                // STATE_FW_DONE removes the pending timeout before the step changes.
                setState(STATE_FW_DONE, false);
                Class<?> kid;
                if (rv.success) {
                    kid = WizardStep_DfuAsking.class;
                    // This always stores true, since the branch runs only when rv.success holds.
                    mHasNewFirmware = rv.success;
                    mIsForceUpdate = rv.forceUpdate;
                    mNewFirmwareVer = rv.version;
                    mNewFirmwareUrl = rv.url;

                    mNewFirmwareSize = rv.length;
                    mNewFirmwareChecksum = rv.md5;
                } else
                    kid = WizardStep_SetNotification.class;
                goToStep(kid);
            } catch (Exception e) {
                goToStep(WizardStep_SetDeviceRetry.class);
            }
            break;
        }
    }

    /**
     * Does nothing when the state is unchanged unless force is true. Otherwise it posts
     * timeoutRunnable with an 8000 ms or 30000 ms delay for the waiting states, or removes it for
     * IDLE and FW_DONE.
     */
    private void setState(int newState, boolean force) {
        if (force || newState != state) {
            state = newState;
            switch (newState) {
            case STATE_SEND_TS:
            case STATE_SEND_RAW:
                CommonUtils.postRunnable(getHandler(), timeoutRunnable, TIMEOUT_AUTH, true);
                break;
            case STATE_SEND_PROFILE:
            case STATE_TUTORIAL:
            case STATE_FW_CHECK:
                CommonUtils.postRunnable(getHandler(), timeoutRunnable, 30000, true);
                break;
            case STATE_IDLE:
            case STATE_FW_DONE:
                getHandler().removeCallbacks(timeoutRunnable);
                break;
            }
        }
    }

    /**
     * Forcing STATE_IDLE removes any timeout left from an earlier run before discovery starts
     * over.
     */
    private void restart() {
        retryCount = 0;
        setState(STATE_IDLE, true);
        running = true;
        beginDiscovery();
    }

    /**
     * The toast appears only when updateDeviceSettings returns true. The state still moves to
     * STATE_TUTORIAL either way, so the step then waits up to 30 s for a signal change.
     */
    private void showConfigDone() {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        DeviceSettings info = activity.deviceController.buildWatchInfo();
        if (sensorService.updateDeviceSettings(info, true)) {
            Context context = getActivity().getApplicationContext();
            String title = getString(R.string.config_device_settings);
            // with the flag set, the step tag is shown instead of the localized text
            String message = ActivityTracker.debugMode
                    ? "Wizardstep_SetDevice-doTask_ConfigDeviceSettings"
                    : getString(R.string.device_settings_updated);
            ActivityTracker.showToast(context, title, message, true);
        }
        setState(STATE_TUTORIAL, false);
    }

    /**
     * The key is the checkKey from the CheckResult of the profile upload.
     */
    private void beginConnect(int key) {
        sensorService.sendIcuSignal(key);
        setState(STATE_SEND_RAW, false);
    }

    /*
     * WizardStep callbacks
     */

    @Override
    public void onEnter() {
        // The version info read here is used later by both startTask and startFirmwareCheck. The
        // listeners are registered before restart so the first reply is not missed.
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();

        activity.setProfileCallback(bleCallback);
        statusText.setText(activity.getFilteredString(R.string.please_wait));
        Drawable drawable = activity.getDrawable(R.drawable.app_lg_loading_msg, null, 2);
        iconView.setImageDrawable(drawable);
        deviceSettings = activity.deviceController.getVersionInfo();
        sensorService = activity.sensorService;
        sensorService.addSnrListener(sensorListener);
        restart();
    }

    @Override
    public void onLeave(int fromDirection) {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        activity.setProfileCallback(null);
        sensorService.removeSnrListener(sensorListener);
        // Both runnables are removed so a late timeout or retry cannot navigate once the step has
        // been left.
        getHandler().removeCallbacks(timeoutRunnable);
        getHandler().removeCallbacks(retryRunnable);
        iconView.setImageDrawable(null);
    }

    @Override
    public View onCreateView(LayoutInflater adapter, ViewGroup container, Bundle savedInstanceState) {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        View v = adapter.inflate(R.layout.wizardstep_setname, container, false);

        statusText = (TextView) v.findViewById(R.id.text_status);
        iconView = (ImageView) v.findViewById(R.id.icon_status);
        running = activity.deviceReady;
        return v;
    }

    @Override
    public void onDestroyView() {
        // The check is needed because sensorService is set only in onEnter, which may not have run
        // when the view is destroyed.
        if (sensorService != null)
            sensorService.removeSnrListener(sensorListener);
        super.onDestroyView();
    }

    /*
     * BleGattConnection callback
     */

    private final BleEventAdapter bleCallback = new BleEventAdapter() {
        // Both overrides are empty; the adapter is passed to the activity in onEnter and cleared
        // in onLeave.
        @Override
        public void onConnectionStateChanged(BleGattConnection connection, BleDevice session,
                int status, int newState) {
        }

        @Override
        public void onDeviceInfo(BleGattConnection connection, BleDeviceInfo info) {
        }
    };

    /**
     * Posted by setState; when it fires, the result code is RESULT_TIMEOUT.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onStepResult(RESULT_TIMEOUT, null);
        }
    };

    /**
     * Delayed retry of the timestamp request after a zero handle.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            beginDiscovery();
        }
    };

    /*
     * SensorService callback
     */

    private final ServiceEventAdapter sensorListener = new ServiceEventAdapter() {
        @Override
        public void onTimestampUpdated(BleGattConnection connection, long handle, int resultCode) {
            // This callback supplies results in both STATE_SEND_TS and STATE_SEND_RAW;
            // onStepResult tells them apart by state.
            onStepResult(resultCode, handle);
        }

        @Override
        public void onSignalChanged(BleGattConnection connection, int resultCode) {
            // Signal changes are forwarded only in STATE_TUTORIAL and ignored in every other
            // state.
            if (state == STATE_TUTORIAL)
                onStepResult(resultCode, null);
        }

        @Override
        public void onBondStateChanged(BleGattConnection connection, int newState) {
        }
    };

    /*
     * NetService callback
     */
    private final NetService.Listener taskCallback = new NetService.Listener() {
        @Override
        public void onLoaded(int resultCode, ApiClient.CheckResult result) {
            // A null result is dropped without calling onStepResult, so the pending timeout ends
            // the wait. currentTask is cleared in either case.
            if (result != null)
                onStepResult(resultCode, result);
            currentTask = null;
        }

        @Override
        public void onSaved(int resultCode, ApiClient.RomResult result) {
            if (result != null)
                onStepResult(resultCode, result);
            currentTask = null;
        }

        @Override
        public void onFailed(int resultCode, ApiClient.RomResult result) {
            // Failures go through onSaved, so a non-null RomResult reaches onStepResult with its
            // code. In STATE_FW_CHECK a nonzero code returns early and leaves the timeout to fire.
            onSaved(resultCode, result);
        }
    };
}
