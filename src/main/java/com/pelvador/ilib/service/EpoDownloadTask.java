/*
 * Runs one record download from a Q60 session and passes the kept records to a session controller.
 * start() either begins the download at once or asks the host for a role. onDownloadBegin,
 * onRecord and onDownloadEnd then share the records list and the hasError flag. The end of each
 * download may also start an EPO update. onDownloadBegin must run before onRecord, because it is
 * what creates the records list.
 */
package com.pelvador.ilib.service;

import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.log.Logger;
import app.util.ProgressTracker;
import app.util.Span;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.ResultCallback;
import com.pelvador.bluetooth.le.profile.jpod.JPodProfile;
import com.pelvador.bluetooth.le.profile.jpod.JPodRecord;
import com.pelvador.bluetooth.le.profile.jpod.LocationData;
import com.pelvador.bluetooth.le.profile.sensor.Q60DeviceProfile;
import com.pelvador.ilib.ProgressListener;
import com.pelvador.ilib.DeviceCatalog;
import com.pelvador.ilib.epo.EpoManager;
import com.pelvador.ilib.storage.EventRecord;

import java.util.ArrayList;
import java.util.List;

class EpoDownloadTask {
	private static final String TAG = "g0";

	private List<JPodRecord> records;
    private ProgressListener progressListener;
    private Q60DeviceProfile q60Session;
    LocationData jpodProfile;
    private RecordListener taskHelper;
    BleDevice device;
    private boolean hasError;
    private SensorService sensorService;
    private TrackerHost sensorHost;
    private Span syncHelper;
    private long lastSyncTime;
    private long lastEpoTime;
    /**
     * Accepts a type only when its bit in enabledMask is clear; shift binds tighter than &, so
     * type 3 with mask 0b1000 gives 8 & 8 != 0 and is rejected.
     */
    private JPodProfile.ItemFilter recordFilter = new JPodProfile.ItemFilter() {
        @Override
        public boolean accept(int type, long b) {
            return (DeviceCatalog.ProductCatalog.enabledMask & 1 << type) == 0;
        }
    };

    /**
     * Handed to the session controller; every progress report is forwarded as state 100, and
     * onResult finishes the storing phase started in onDownloadEnd.
     */
    private ResultListener callback = new ResultListener() {

        @Override
        public void onProgress(ProgressTracker syncSession) {
            sensorService.onSyncUpdate(100, syncSession);
        }

        @Override
        public void onResult(int connState, Object arg) {
            // When the records are stored or have failed, the sync point (the watch's newest page
            // header) is saved before the service is notified, the state leaves 5 and progress ends.
            q60Session.persist();
            sensorService.onSyncUpdate(connState, arg);
    		sensorService.setSnrState(-1, true);
            progressListener.releaseCpuWakeLock();
        }
    };

    EpoDownloadTask(TrackerHost host, Q60DeviceProfile q60, ProgressListener progressListener) {
        sensorHost = host;
        sensorService = host.sensorService;
        q60Session = q60;
        this.progressListener = progressListener;
        // The controller gets this.callback, so records handed to it later report back through
        // onResult.
        taskHelper = ServiceFactory.createSessionController(sensorService, this.callback);
    }

    /**
     * Checks if downloading EPO file is allowed.
     * @return true if it is.
     */
    private boolean canDownloadEpo() {
        // All three must hold: heart rate is supported, no EPO download is running, and either no
        // EPO update has succeeded yet (lastEpoTime 0) or more than 21600000 ms (six hours) have
        // passed since the last success.
        return sensorService.getSettings().isHeartRateSupported() && !EpoManager.getInstance().isDownloading() && (lastEpoTime == 0 || SystemClock.elapsedRealtime() - lastEpoTime > 21600000L);
    }
    public long getLastSyncTime() {
        // Measured on the elapsedRealtime clock, not wall time, and 0 until the first sync.
        return this.lastSyncTime;
    }

    void onDownloadBegin(int numOfRecords, int result) {
        Logger.log(TAG, "onDownloadBegin, records=" + numOfRecords + ", status=" + result);
        // Any non-zero result takes the error path, and onDownloadEnd and onRecord later read this
        // flag.
        hasError = result != 0;
        q60Session.applyState(0);
        sensorService.onSyncStateChanged(q60Session, numOfRecords, result);

        if (hasError) {
            sensorHost.sendRole(0);
            sensorService.setSnrState(-1, true);
            // Advance the sync time on these errors.
            if (result == 5 || result == 204) {
            	lastSyncTime = SystemClock.elapsedRealtime();
            }
            return;
        } else {
            // Held until the end of onDownloadEnd.
            progressListener.acquireCpuWakeLock();
            sensorService.setSnrState(4, true);
            syncHelper = q60Session.getSpan();
            // Ready to collect the retrieved records.
            if (this.records == null) {
                records = new ArrayList<JPodRecord>();
            }
            // The list is reused across downloads, so records left over from an earlier run are
            // dropped here.
            records.clear();
        }
    }

    // Called when the download is over, with or without an error.
    void onDownloadEnd() {
        Logger.log(TAG, "onDownloadEnd, hasError=" + hasError);
        List<JPodRecord> downloadedTasks = new ArrayList<JPodRecord>();
        List<JPodRecord> validRecords = new ArrayList<JPodRecord>();

        // The counters only feed the log line below.
        int normalTaskCount = 0,
                enhancedTaskCount = 0,
                hrTaskCount = 0,
                loggingTaskCount = 0;

        // On error validRecords stays empty, so worthRecords is 0 and nothing is handed on.
        if (!this.hasError) {
            // Getting all tasks.
            q60Session.processRecords(records, downloadedTasks);
            // Select the records we want to store.
            for (JPodRecord task : records) {
                // Invalid records are skipped and never counted.
                if (!task.isInvalid()) {
                    boolean isSelected;
                    switch (task.getType()) {
                        case 4:
                            normalTaskCount++;
                            isSelected = true;
                            break;
                        case 7:
                            enhancedTaskCount++;
                            isSelected = true;
                            break;
                        case 8:
                        case 9:
                        case 11:
                            hrTaskCount++;
                            isSelected = true;
                            break;
                        case 12:
                            loggingTaskCount++;
                            isSelected = true;
                            break;
                        default:
                            isSelected = false;
                            break;
                    }
                    if (isSelected) {
                        validRecords.add(task);
                    }
                }
            }
        }

        int worthRecords = validRecords.size();

        Logger.logf(TAG, "Analysis records=(A:%d,E:%d,H:%d,L:%d)/%d",
				normalTaskCount, enhancedTaskCount,
                hrTaskCount, loggingTaskCount, worthRecords);

        if (!this.hasError) {
			sensorService.setSnrState(5, true);
		}
				// Runs even after an error; the host role is released with sendRole(0) on both
				// branches, either here at once or in the EPO callback.
				if (canDownloadEpo()) {
                    final long start = SystemClock.elapsedRealtime();
                    q60Session.updateEpo(false, new ResultCallback() {
                        @Override
                        public void onResult(byte[] data, Object extra, int status) {
                            long end = SystemClock.elapsedRealtime();
                            // Example: 2500 ms elapsed logs as spent=2.500s.
                            Logger.e(TAG, "[EPO UPD] Result status=%d, spent=%.3fs", status, (end - start) / 1000f);
                            if (status == 0) {
                                // Only on success, advance the EPO time.
                                lastEpoTime = end;
                            }
                        	sensorHost.sendRole(0);
                        }
                    });
				} else {
                	sensorHost.sendRole(0);
				}
        // Reported on the error path too, with a count of 0.
        sensorService.onSyncFinished(q60Session, worthRecords);

        if (!this.hasError) {
            this.lastSyncTime = SystemClock.elapsedRealtime();
            // With nothing worth storing, the sync point is saved at once.
            if (worthRecords == 0) {
                q60Session.persist();
            }

            // A second acquire for the storing phase; callback.onResult releases a lock once the
            // controller finishes.
            progressListener.acquireCpuWakeLock();
            taskHelper.onRecords(validRecords, device);
            // Seconds since the epoch; the broadcast event and the stored preference use the same
            // value.
            long syncedAt = System.currentTimeMillis() / 1000;
            EventLoggerService.sendEventBroadcast(sensorService, new EventRecord(syncedAt, 11, worthRecords));
            PreferenceManager.getDefaultSharedPreferences(sensorService).edit().putLong("MA_LAST_SYNC_OK_TIME", syncedAt).apply();
        }
        if (records != null) {
            records.clear();
            // Nulled here and recreated by the next onDownloadBegin.
            records = null;
        }
        progressListener.releaseCpuWakeLock();
    }

    // Called for each retrieved record, or with a non-zero status on error.
    void onRecord(JPodRecord record, int status) {
        // The |= makes an error sticky for the rest of the download: later records with status 0
        // are not added, and the list is emptied again.
        this.hasError |= status != 0;
        if (this.hasError) {
            records.clear();            
        } else {
            records.add(record);
        }
        // Forwarded whatever the status, so the service sees failed records too.
        sensorService.onSyncData(q60Session, record, status);
    }

    public void onDataReceived(int dataType, ProgressTracker syncSession) {
        // dataType is ignored; every call reports state 1.
        sensorService.onSyncUpdate(1, syncSession);
    }

    /**
     * Returns 0 when the session is already active (index 1) and the download starts here. Returns
     * -1 when the role request fails; it first calls onDownloadBegin with 301 so the error path
     * runs. Returns 1 while waiting for the role.
     */
    public int start() {
        q60Session.setFilter(recordFilter);
        int startStatus = q60Session.getActiveIndex();
        if (startStatus == 1) {
            sensorService.setSnrState(3, false);
            q60Session.startDownload(new ProgressTracker());
            return 0;
        }
        if (!sensorHost.sendRole(1)) {
            onDownloadBegin(0, 301);
            return -1;
        }
        return 1;
    }

    public void stop() {
        // Resets the session state to 0 and the sensor state to -1, as the error path of
        // onDownloadBegin does.
        q60Session.abortDownload();
        q60Session.applyState(0);
    	sensorService.setSnrState(-1, true);
    }
}
