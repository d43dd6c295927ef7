/*
 * Runs the background side of a wearable link: it owns the BLE scan controller, starts a
 * TrackerHost looper thread and turns most public calls into numbered messages for that thread's
 * handler, after gating them on the sensor state snrState and the link state bleConnState. The
 * package-private on* methods take device events, update those states and fan them out to the
 * callback registries held in the fields. A main-thread Handler carries delayed work keyed by
 * token objects, so a later schedule with the same token replaces or cancels an earlier one. The
 * service also tracks who asks for PPG measurement, answers ICU monitor push messages, drives an
 * MQTT relay client and registers the push token with the server. onCreate must start the loop
 * thread before anything posts to it, and onDestroy stops scans while that thread still has a
 * handler.
 */
package com.pelvador.ilib.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.BleSupport;
import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.callback.BleEventHandler;
import com.pelvador.bluetooth.le.callback.BleEventListener;
import com.pelvador.bluetooth.le.gatt.CharacteristicListener;
import com.pelvador.bluetooth.le.callback.ServiceEventListener;
import com.pelvador.bluetooth.le.callback.GattStateListener;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.profile.BleDeviceInfo;
import com.pelvador.bluetooth.le.profile.cycling.CyclingData;
import com.pelvador.bluetooth.le.profile.heartrate.HeartRateProfile;
import com.pelvador.bluetooth.le.profile.jpod.JPodProfile;
import com.pelvador.bluetooth.le.profile.jpod.firmware.FirmwareImage;
import com.pelvador.bluetooth.le.profile.sensor.DeviceSettings;
import com.pelvador.bluetooth.le.profile.sensor.Q60DeviceProfile;
import com.pelvador.bluetooth.le.profile.sensor.Q60Frame;
import com.pelvador.bluetooth.le.profile.sensor.Q60Measure;
import com.pelvador.bluetooth.le.profile.sensor.Q6xHRMeasure;
import com.pelvador.bluetooth.le.profile.sensor.SettingsBlock;
import com.pelvador.ilib.DeviceCatalog;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.StorageUtils;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.check.DeviceCheckResult;
import com.pelvador.ilib.check.DeviceCheckTask;
import com.pelvador.ilib.gcm.FcmTokenService;
import com.pelvador.ilib.gcm.PushMessage;
import com.pelvador.ilib.epo.LocationTracker;
import com.pelvador.ilib.mqtt.MqttConnection;
import com.pelvador.ilib.mqtt.MqttMessage;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.receiver.AlarmScheduler;
import com.pelvador.ilib.receiver.PhoneEventDetecter;

import app.log.Logger;
import app.util.CallbackRegistry;
import app.util.CommonUtils;
import app.util.ProgressTracker;
import com.pelvador.ilib.storage.EventRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorService extends Service {

	/**
	 * Set from outside; while the service of this class is running, uhOhPolicy rejects issues and
	 * refuses recovery.
	 */
	public static Class<?> sServiceClass;

	private static final String TAG = SensorService.class.getSimpleName();

	private final IBinder mBinder = new LocalBinder();
	private final Object mSyncLock  = new Object();	// Token for BLE scan scheduling
	/**
	 * Token for the delayed retries of startPpgMeasure; pausePpgMeasure and stopScan remove them
	 * so a pending retry cannot restart PPG.
	 */
	private final Object mPpgLock   = new Object();
	private final Object mIcuLock   = new Object();	// Token for ICU device check scheduling
	/**
	 * Stays null when BleSupport reports no BLE stack, so every use outside canSendCommand checks
	 * for null first.
	 */
	private BleScanController mBleManager;
	
	/**
	 * Every device command is a message to this thread's handler; its q60Profile, deviceInfo and
	 * syncPolicy are read directly from this class.
	 */
	private TrackerHost mLoopThread;
	private PhoneEventDetecter mPhoneEventDetecter;
	/**
	 * Set by an incoming-call phone event and cleared by the next category 1 event, so the
	 * "INCALL" keep-alive is released only once per call.
	 */
	boolean inCall;

	/**
	 * Changed only by setSnrState: 0 idle, 1 linked, 2 measuring, 9 role switch (the auto-state
	 * mapping); 3 to 5 count as busy and 8 or 9 as OTA.
	 */
	private int snrState = 0;
	/**
	 * Follows the gatt status of the watch profile; 2 counts as connected in canSendCommand, 4 is
	 * set while a scan runs and 0 after a scan stops or Bluetooth turns off.
	 */
	int bleConnState = 0;

	/**
	 * While true, scans from the uh-oh policy are skipped, the ICU check reports busy and
	 * ACTION_SYNC_SENSOR does not start PPG.
	 */
	boolean uiConfigMode;
	/**
	 * Set when scheduleBleScan tears down an active link to reconnect; cleared when a scan starts
	 * or Bluetooth turns off.
	 */
	boolean reconnecting;
	/**
	 * Written only by handleExternalNonServiceCommand from the RSC_HR_INCVAL extra; being static,
	 * it needs no running service.
	 */
	static int sTestHeartRateTrims = 0;
	
	private AlarmScheduler mLocalReceiver;
	private UhOhMonitor mUhOhManager;
	private MqttMonitorClient mIotMqClient;
	private DeviceCheckTask mIcuTask;
	
	/**
	 * Counts ICU messages with flag bit 2; shown with the time of the last one in updateDebugInfo.
	 */
	private int icuMonCount;
	private long lastIcuMonTime;
	/**
	 * elapsedRealtime of the last CyclingData; the ICU handler only takes a check keep-alive when
	 * this is over 5 s old.
	 */
	long lastHeartRateTime;
	/**
	 * True after a Q60Frame, taken from each Q6xHRMeasure and cleared on disconnect; ICU
	 * monitoring only starts PPG while it is set.
	 */
	private boolean hrSensing;
	/**
	 * Last SOS flags from a Q60Measure; reset to 0 on disconnect so the next non-zero value counts
	 * as a change.
	 */
	private int hwSosFlags;
	
	int syncAutoFlag;
	/**
	 * Shown in debug info; a manual PPG start in startPpgMeasure clears it.
	 */
	boolean syncAuto;
	/**
	 * syncStartTime is set when a sync enters state 0 and syncEndTime when it finishes;
	 * updateDebugInfo shows the span only once end is not before start.
	 */
	private long syncStartTime;
	private long syncEndTime;

	/**
	 * The 24-hour flag last sent in device settings; -1 until the first send, so the first
	 * updateDeviceTime always resends the settings.
	 */
	int timeFormat24h = -1;
	/**
	 * Counts drops from state 1 to 0 and resets once state reaches 2 or more; at 5 or more the
	 * next watch connection change sets refreshPending.
	 */
	private int failCount = 0;
	
	/**
	 * Built lazily on the first phone event that is not a media, screen-lock or category 90 event.
	 */
	private PhoneEventNotifier mPhoneEventHandler;
	/**
	 * Names of parties wanting PPG; ICU users are "ICUMON" plus their user key, or bare "ICUMON"
	 * for the generic one. Guarded by synchronizing on the set.
	 */
	private final Set<String> mPpgAskers = new HashSet<>();

	/**
	 * A no-argument Handler binds to the looper of the thread that builds the service, so these
	 * delayed runnables run on that thread, not on mLoopThread.
	 */
	Handler mHandler = new Handler();
	/**
	 * These registries are cleared in onDestroy so no listener outlives the service.
	 */
	BleEventHandler mBleCallbacks = new BleEventHandler();
	SnrStateCallbacks mSnrCallbacks = new SnrStateCallbacks();
	SyncCallbacks mSyncCallbacks = new SyncCallbacks();
	CharacteristicCallbacks mHrCallbacks = new CharacteristicCallbacks();
	final MeasureCallbacks mMeasureCallbacks = new MeasureCallbacks();
	final ServiceMessageHandler mSosCallbacks = new ServiceMessageHandler();
	final SampleCallbacks mMqCallbacks = new SampleCallbacks();

	/**
	 * Hands the service object itself to binding clients, so binding works only inside this
	 * process.
	 */
	public class LocalBinder extends Binder {
		public SensorService getService() {
			return SensorService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		// Detects the BLE stack; loading DeviceCatalog also installs its matcher as BleDevice.resolver.
		BleSupport.init(this);
		
		// The loop thread must be running before the next line, because waitForHandler is used to
		// post message 907 to it.
		mLoopThread = new TrackerHost(0, this);
		mLoopThread.start();
		// The EPO manager, which each record sync's end reads, checks its cache as the loop starts.
		CommonUtils.sendEmptyMessageSafe(mLoopThread.waitForHandler(), 907);

		// Built even without BLE because onDestroy stops it unconditionally; only started when BLE
		// exists.
		mPhoneEventDetecter = new PhoneEventDetecter(this, mPhoneEventListener);
		
		// Without BLE the scan controller, alarm scheduler and uh-oh monitor stay null, and the
		// methods that use them check for that.
		if(BleSupport.isAvailable()) {
			mBleManager = new BleScanController(this, mHandler, bleScanCallback);
			mPhoneEventDetecter.start();
			
			// Both alarm types are registered, but alarmListener acts only on SYNC_DATA; its
			// request id becomes the loop-thread message code.
			mLocalReceiver = new AlarmScheduler(this, new String[] {
					"SYNC_DATA",
					"UHOH_CHECK"
			});
			mLocalReceiver.start(alarmListener);
			mUhOhManager = new UhOhMonitor(this, mLocalReceiver, mHandler, uhOhPolicy);
			mUhOhManager.start();
		}
		
		// These actions arrive through LocalBroadcastManager, so only senders inside this process
		// reach actionReceiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_GRANTED_PERMISSIONS");
		filter.addAction("com.pelvador.net.ACTION_LOGIN_NEWTOKEN");
		filter.addAction("com.pelvador.net.ACTION_LOGOUT");
		filter.addAction("com.pelvador.ilife.ACTION_BACKGROUND");
		filter.addAction("com.pelvador.ilife.ACTION_SETUPWIZARD_DONE");
		filter.addAction("ACTION_TOKEN_REFRESH");
		filter.addAction("ACTION_TOKEN_REFRESH_GUESS");
		filter.addAction("ACTION_ICU_MON");
		LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);
		
		// If a pending token key was saved, this broadcasts ACTION_TOKEN_REFRESH_GUESS, which
		// actionReceiver turns into a token registration.
		checkPendingToken();

		final WatchSettings settings = getSettings();
		getSettings().registerListener(prefListener);
		// Later changes to the move-reminder preference go through prefListener; this covers the
		// value already stored at start.
		if(settings.isMoveReminder()) {
			updateMoveReminder(1000);
		}
	}

	@Override
	public void onDestroy() {
		// Teardown runs roughly opposite to onCreate; mIotMqClient is released but its field is
		// not cleared.
		if(mBleManager != null) {
			mBleManager.reset();
			mBleManager = null;
		}
		if(mLocalReceiver != null) {
			mLocalReceiver.cancelAll();
			mLocalReceiver.stop();
			mLocalReceiver = null;
		}
		if(mUhOhManager != null) {
			mUhOhManager.stop();
			mUhOhManager = null;
		}
		if(mIotMqClient != null) {
			mIotMqClient.release();
		}
		mPhoneEventDetecter.stop();
		mHandler.removeCallbacksAndMessages(null);
		
		// stopAllScans posts message 101, so it runs before stopLooperSafely while the loop thread
		// still has a handler.
		stopAllScans();
		stopForeground(true);
		mLoopThread.stopLooperSafely();
		
		mBleCallbacks.clear();
		mSnrCallbacks.clear();
		mSyncCallbacks.clear();
		mHrCallbacks.clear();
		mMeasureCallbacks.clear();
		mSosCallbacks.clear();
		mMqCallbacks.clear();
		
		mPhoneEventHandler = null;
		mPpgAskers.clear();
		DeviceCatalog.clearOverride();

		getSettings().unregisterListener(prefListener);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
		WatchSettings.release(getApplicationContext());
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = (intent != null) ? intent.getAction() : null;
		
		// A null intent is how the system redelivers a START_STICKY service after killing it, so
		// the service resumes: it resets the service state, starts a pending-free uh-oh check and
		// scans after 1 s.
		if(intent == null) {
			getSettings().setServiceState(-1);
			if(mUhOhManager != null && !mUhOhManager.isCheckPending() ) {
				mUhOhManager.startCheck(0);
			}
			startScan(1000);
			
		} else if("com.pelvador.ilib.service.ACTION_AUTO_START".equals(action) ||
					"com.pelvador.ilib.service.ACTION_EXTERNAL".equals(action)
					) {
			final boolean extCommand = hasExternalCommand(intent);
			getSettings().setServiceState(-1);
			
			// The notification extras come together; without a class name and title no foreground
			// notification is posted, and a class that fails to load is ignored.
			final String fgnClass = intent.getStringExtra("FRGND_NOTIFICATION_CLASS");
			final String fgnTitle = intent.getStringExtra("FRGND_NOTIFICATION_TITLE");
			final String fgnMessage = intent.getStringExtra("FRGND_NOTIFICATION_MESSAGE");
			final int fgnImageResId = intent.getIntExtra("FRGND_NOTIFICATION_IMAGEID", -1);
			if(fgnClass != null && fgnTitle != null) {
				try {
					startForegroundNotification(Class.forName(fgnClass), fgnTitle, fgnMessage, fgnImageResId);
				} catch(Exception e) {
				}
			}
			
			// With an external command the scan waits 1 s and is skipped while connected; a plain
			// auto start waits 6 s before scanning.
			if(extCommand) {
				if(bleConnState != 2) {
					// Give 1 second delay for waiting app frame initialized.
					startScan(1000);
				}
				handleExternalCommand(intent);
				
			} else {
				startScan(6000);
			}
		} else if("com.pelvador.ilib.service.ACTION_SYNC_SENSOR".equals(action)) {
			// A sync request only starts PPG while measuring (state 2) and outside UI config mode;
			// otherwise the intent is dropped.
			if(!uiConfigMode && snrState == 2) {
				requestPpgMeasure();
			}
		}
		return START_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Leaves measuring at once when the app's task is swiped away, unless measure mode is 0 or
		// 3.
		final int measMode = getMeasureMode();
		if(measMode != 3 && measMode != 0) {
			leaveMeasure(true);
		}
		super.onTaskRemoved(rootIntent);
	}
	
	private void checkPendingToken() {
		// The key is cleared by tokenRefreshTask after a successful registration, so the broadcast
		// repeats on each start until one succeeds.
		if(getSettings().getString("K_NEWVER_REGGCMTOKEN", null) != null) {
			final Intent intent = new Intent("ACTION_TOKEN_REFRESH_GUESS");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}
	
	public static boolean isRunning(Context context) {
		return (findRunningService(context) != null);
	}
	
	/**
	 * Matches by class name only across the list ActivityManager returns; null when no entry
	 * matches.
	 */
	public static ActivityManager.RunningServiceInfo findRunningService(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
		final String cn = SensorService.class.getName();
		for (ActivityManager.RunningServiceInfo rsi : list) {
			if (cn.equals(rsi.service.getClassName())) {
				return rsi;
			}
		}
		return null;
	}

	/**
	 * Static so it can act on an intent without a running service; only adjustRscMessure does
	 * anything here.
	 */
	public static void handleExternalNonServiceCommand(Intent intent) {
		final String cmd = intent.getStringExtra("KCMD_TYPE");
		
		Logger.info(TAG, "handleExternalNonServiceCommand, cmd=" + cmd);
		
		if("adjustRscMessure".equalsIgnoreCase(cmd)) {
			final int hrTrimValue = intent.getIntExtra("RSC_HR_INCVAL", 0);
			Logger.debug(TAG, "[TEST] sTestHeartRateTrims = " + (sTestHeartRateTrims = hrTrimValue));
		}
	}
	
	/**
	 * Commands match KCMD_TYPE case-insensitively; an unknown command is only logged.
	 */
	private void handleExternalCommand(Intent intent) {
		final String cmd = intent.getStringExtra("KCMD_TYPE");
		
		Logger.info(TAG, "handleExternalCommand, cmd=" + cmd);
		
		if("debugOn".equalsIgnoreCase(cmd)) {
			Logger.getInstance().setEnabled(true, this);
			Logger.debug(TAG, "[ExtCmd] Debug ON");
			
		} else if("debugOff".equalsIgnoreCase(cmd)) {
			Logger.debug(TAG, "[ExtCmd] Debug OFF");
			Logger.getInstance().setEnabled(false, this);
			
		} else if("resetDlCache".equalsIgnoreCase(cmd)) {
			CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 313, 0, 0, null, 0);
			
		} else if("showText".equalsIgnoreCase(cmd)) {
			// Defaults are icon 15, lifetime 0 and updatable true; with no text nothing is shown.
			final String text = intent.getStringExtra("KCMD_TEXT");
			final int icon = intent.getIntExtra("KCMD_ICON", 15);
			final int lifetime = intent.getIntExtra("KCMD_LIFETIME", 0);
			final boolean updatable = intent.getBooleanExtra("KCMD_UPDATABLE", true);
			if(text != null) {
				showNotification(text, icon, lifetime, updatable);
			}
		} else if("adjustRscMessure".equalsIgnoreCase(cmd)) {
			// Handled by handleExternalNonServiceCommand()
		} else if("iotTest".equalsIgnoreCase(cmd)) {
			final boolean keepCon = intent.getBooleanExtra("KEPPCON", true);
			// DURATION is in seconds, so the default 1800 becomes 1,800,000 ms.
			final long durationMs = intent.getIntExtra("DURATION", 1800) * 1000;

			// Keeping the connection registers the generic "ICUMON" asker and connects MQTT under
			// that tag; otherwise every ICU asker is dropped through the "ICUMON*" wildcard and
			// every ICU tag disconnects.
			if(keepCon) {
				setPpgAsker(true, -1L);
				connectIotMqWithDuration(-1L, durationMs);
			} else {
				if(hasPpgAsker(-1L)) {
					setPpgAsker(false, -1L);
				}
				disconnectIotMq(-1L);
			}
		}
	}

	/**
	 * True for any non-empty KCMD_TYPE, which onStartCommand uses to pick the 1 s scan and command
	 * path.
	 */
	public static boolean hasExternalCommand(Intent intent) {
		final String cmd = intent.getStringExtra("KCMD_TYPE");
		return (cmd != null && cmd.length() != 0);
	}

	public boolean pauseMeasure() {
		return pauseMeasure(0);
	}
	
	/**
	 * Only valid in measure mode 1; the flags ride in arg1 of message 512.
	 */
	public boolean pauseMeasure(int flags) {
		final Handler handler = mLoopThread.waitForHandler();
		if(handler == null) {
			return false;
		}
		if(getMeasureMode() != 1) {
			return false;
		}
		return CommonUtils.sendMessageWithDelay(handler, 512, flags, 0, null, 0);
	}

	/**
	 * Requires measuring (state 2); the mode is arg1 of message 306.
	 */
	public boolean setDeviceMode(int mode) {
		if(snrState != 2) {
			return false;
		}
		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 306, mode, 0, null, 0);
	}

	public boolean updateDeviceSettings(DeviceSettings settings) {
		return sendSettingsInternal(settings, false, false);
	}
	
	public boolean updateDeviceSettings(DeviceSettings settings, boolean checkNuance) {
		return sendSettingsInternal(settings, checkNuance, false);
	}
	
	/**
	 * force skips the state check so updateDeviceTime can resend settings at any state. The
	 * 24-hour flag is recorded before sending so a later updateDeviceTime can compare against it;
	 * checkNuance becomes arg1 as 1 or 0.
	 */
	private boolean sendSettingsInternal(DeviceSettings settings, boolean checkNuance, boolean force) {
		if(!force && snrState != 2) {
			return false;
		}
		timeFormat24h = settings.getFlag80();
		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 300, (checkNuance) ? 1 : 0, 0, settings, 0);
	}

	public boolean updatePpgAsker(boolean permit, String askerName) {
		// Accepted when the watch is connected with BLE usable, or when already measuring.
		if((!canSendCommand(true) && snrState != 2)) {
			return false;
		}
		
		synchronized (mPpgAskers) {
			if(permit) {
				mPpgAskers.add(askerName);
				
				// Keep-alive "ICUMON" is taken when this add leaves exactly one ICU asker; e.g.
				// adding "ICUMON12" to an empty set acquires, then adding "ICUMON34" does not.
				if(countIcuAskers() == 1) {
					acquireKeepAlive("ICUMON");
				}
			} else {
				// A trailing '*' removes every asker with the given prefix
				if(askerName.charAt(askerName.length() - 1) == '*') {
					final String matchName = askerName.substring(0, askerName.length() - 1);
					final Iterator<String> its = mPpgAskers.iterator();
					while(its.hasNext()) {
						if(its.next().startsWith(matchName)) {
							its.remove();
						}
					}
				} else {
					mPpgAskers.remove(askerName);
				}
				
				// The keep-alive is released as soon as no ICU asker remains, even when other
				// askers keep the set non-empty.
				if(countIcuAskers() == 0) {
					releaseKeepAlive("ICUMON");
				}
				// A disable request is refused while any asker remains, so PPG stays on until the
				// last one leaves and no 315 message is sent.
				if(mPpgAskers.size() != 0) {
					Logger.warn(TAG, "Disable PPG, but rejected! Other used");
					return false;
				}
			}
		}
		// The MQTT client learns the new permit before message 315 carries it to the loop thread
		// as arg1 1 or 0.
		if(mIotMqClient != null) {
			mIotMqClient.setPpgEnabled(permit);
		}
		updateDebugInfo();
		
		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 315, (permit) ? 1 : 0, 0, null, 0);
	}
	
	public boolean endCallScreen() {
		// Uses message 305 like showCallScreen, with arg1 0 and no memo.
		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 305, 0, 0, null, 0);
	}
	
	/**
	 * Requires state 2; now is passed in arg1 of message 201, and icuCheckListener passes the
	 * check's result code here.
	 */
	public boolean sendSosEvent(int now) {
		if(snrState != 2) {
			return false;
		}
		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 201, now, 0, null, 0);
	}

	/**
	 * Requires a connected watch; diff goes in arg1 of message 316, e.g. 256 when the hardware SOS
	 * flags become 0x04.
	 */
	public boolean updateSosFlags(int diff) {
		if(!canSendCommand(true)) {
			return false;
		}
		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 316, diff, 0, null, 0);
	}

	public boolean setControlMode(final boolean bpTracked, final int uaMode, final int testLevel, final int minElevation, final String bpMemo) {
		if(!canSendCommand(true) && snrState != 2) {
			return false;
		}
		
		// The memo and three values travel in the payload; minElevation goes separately in the
		// message's arg1.
		CallbackRegistry.MessagePayload payload = new CallbackRegistry.MessagePayload(bpMemo, null);
		payload.arg1 = (bpTracked) ? 1 : 0;
		payload.arg2 = uaMode;
		payload.arg3 = testLevel;

		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 304, minElevation, 0, payload, 0);
	}

	public boolean requestPpgMeasure() {
		if(snrState != 2) {
			return false;
		}
		return startPpgMeasure(0);
	}
	
	/**
	 * icuOnly limits the check to "ICUMON" askers; otherwise any asker counts.
	 */
	boolean hasPpgAskers(boolean icuOnly) {
		if(icuOnly) {
			return hasPpgAsker(-1L);
		} else {
			synchronized (mPpgAskers) {
				return mPpgAskers.size() != 0;
			}
		}
	}

	private boolean hasPpgAsker(long userKey) {
		synchronized (mPpgAskers) {
			// A non-negative key checks for exactly "ICUMON" plus the key; a negative key matches
			// any ICU asker.
			if(userKey >= 0L) {
				return mPpgAskers.contains(icuAskerName(userKey));
			} else {
				return findIcuAsker() != null;
			}
		}
	}

	private int countIcuAskers() {
		synchronized (mPpgAskers) {
			int c = 0;
			for(String ak : mPpgAskers) {
				if(ak.startsWith("ICUMON")) {
					++c;
				}
			}
			return c;
		}
	}

	private String findIcuAsker() {
		synchronized (mPpgAskers) {
			// Returns the first ICU name in HashSet iteration order, which is unspecified when
			// several exist.
			for(String ak : mPpgAskers) {
				if(ak.startsWith("ICUMON")) {
					return ak;
				}
			}
			return null;
		}
	}
	
	private String icuAskerName(long userKey) {
		// e.g. key 42 gives "ICUMON42" and -1 gives the bare "ICUMON".
		return (userKey >= 0L) ? "ICUMON" + userKey : "ICUMON";
	}

	private boolean scheduleBleScan(final UUID uuid, int delay, final boolean conn) {
		if(mBleManager == null) {
			return false;
		}
		// A scan for a UUID other than the watch service gets that UUID as its own token, so a
		// strap scan and a watch scan replace only their own pending runs.
		Object token = (uuid != null && !Q60DeviceProfile.SERVICE_UUID.equals(uuid)) ? uuid : mSyncLock;
		// Any earlier pending scan with the same token is dropped, so only the newest schedule
		// survives.
		mHandler.removeCallbacksAndMessages(token);

		if(mBleManager.isScanning() && delay <= 0) {
			// Need to finish ongoing scan first.
			delay = 1500;
		}
		
		// A deferred scan reposts itself with delay 0 and reports true now, even if the later run
		// is refused.
		if(delay > 0) {
			CommonUtils.postAtTimeOrReplace(mHandler, new Runnable() {
				@Override
				public void run() {
					scheduleBleScan(uuid, 0, conn);
				}
			}, token, delay, true);
			return true;
		}
		
		// Checked only on the immediate run, so a deferred scan re-tests BLE, authorization and
		// the package flag when it fires.
		if(!canSendCommand(false)) {
			return false;
		}
		if(!DeviceCatalog.checkPackageFlag(this, 1)) {
			return false;
		}

		if(conn) {
			// Settings are loaded for a heart-rate strap when the UUID is the heart-rate service
			// and for the watch otherwise, including a null UUID.
			final boolean hr = HeartRateProfile.SERVICE_UUID.equals(uuid);
			mBleManager.loadSettings(hr);
			
			// If the watch's connection already exists, the service reconnects instead of scanning. When a
			// link or scan is active, it is stopped and the reconnect waits 1 s. A strap's scan connects it.
			if(!hr && mBleManager.isConnected(null)) {
				int disconDelay = 0;
				// A link or scan in progress is stopped and the reconnect delayed 1 s; with state
				// 0 it reconnects at once.
				if(bleConnState != 0) {
					disconDelay = 1000;
					reconnecting = true;
					stopScan(null);
				}
				mBleManager.reconnect(disconDelay);
				return true;
			}
		}
		// Message 100 carries the UUID to the loop thread, null meaning the watch.
		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 100, 0, 0, uuid, 0);
	}

	synchronized void setSnrState(int state, boolean ignoreOldState) {
		// Synchronized so the compare-and-set of snrState and the failCount update cannot
		// interleave between threads.
		final int oldState = snrState;
		
		if(state == -1) {
			// Auto state
			final TrackerHost sms = mLoopThread;
			if(sms.measuring) {
				state = 2;
			} else if(sms.roleSwitch) {
				state = 9;
			} else if(bleConnState == 2) {
				state = 1;
			} else {
				state = 0;
			}
		}
		
		// Both checks look at the current state: a busy or OTA state is kept unless
		// ignoreOldState; e.g. in state 4, setSnrState(0, false) changes nothing.
		if(isBusyState() && !ignoreOldState) {
			return;
		}
		if(isOtaState() && !ignoreOldState) {
			return;
		}

		boolean changed = (oldState != state);
		// Listeners, the uh-oh monitor and MQTT hear only real changes; setting the same state
		// again is silent.
		if(changed) {
			snrState = state;
			mSnrCallbacks.notifySnrState(mLoopThread.q60Profile, state);

			// Only a drop from linked (1) to idle (0) counts as a failure; reaching 2 or more
			// clears the count.
			if(state == 0 && oldState == 1) {
				failCount++;
			} else if(state >= 2) {
				failCount = 0;
			}
			if(mUhOhManager != null) {
				mUhOhManager.setMode(state);
			}
			if(mIotMqClient != null) {
				BleDevice dev = null;
				BleGattConnection device = (mLoopThread != null) ? mLoopThread.q60Profile : null;
				if (device != null) {
					dev = device.getDevice();
				}
				mIotMqClient.updateDeviceState(dev, snrState, bleConnState, uiConfigMode);
			}
		}
	}

	public int getSnrState() {
		return snrState;
	}

	public int getBleConnState() {
		return bleConnState;
	}

	public boolean isOtaState() {
		return snrState == 8 || snrState == 9;
	}

	public boolean isBusyState() {
		return snrState == 3 || snrState == 4 || snrState == 5;
	}

	public boolean sendFirmware(FirmwareImage firmware) {
		// Firmware is accepted only while linked or measuring, with a non-empty image and a
		// connected watch.
		if(snrState != 2 && snrState != 1) {
			return false;
		}
		if(firmware.isEmpty()) {
			return false;
		}
		if(!canSendCommand(true)) {
			return false;
		}

		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 230, 0, 0, firmware, 0);
	}

	public boolean startPpgTest(boolean isPeriodic) {
		if(snrState != 2) {
			return false;
		}
		if(!canSendCommand(true)) {
			return false;
		}
		// arg1 of message 231 is 1 for a periodic test.
		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 231, (isPeriodic) ? 1 : 0, 0, null, 0);
	}

	public boolean pausePpgMeasure() {
		if(!canSendCommand(true)) {
			return false;
		}
		// Pending delayed starts are removed first so a queued retry cannot start PPG again after
		// this pause.
		mHandler.removeCallbacksAndMessages(mPpgLock);
		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 212, 0, 0, null, 0);
	}

	public boolean startGps() {
		// Without the "gps" permission it asks the UI, through a local broadcast with hint 2, to
		// request it and does not start.
		if(!LocationTracker.hasPermission(this, "gps")) {
			Intent intent = new Intent("ACTION_CHECK_PERMISSIONS");
			intent.putExtra("EXTRA_HINT", 2);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			
			return false;
		}
		
		Handler handler = mLoopThread.waitForHandler();
		if(handler == null) {
			return false;
		}
		return CommonUtils.sendEmptyMessageSafe(handler, 500);
	}

	public boolean stopGps() {
		Handler handler = mLoopThread.waitForHandler();
		if(handler == null) {
			return false;
		}
		return CommonUtils.sendEmptyMessageSafe(handler, 501);
	}

	public boolean updateDeviceTime() {
		if(!canSendCommand(true)) {
			return false;
		}
		int h24 = DateFormat.is24HourFormat(this) ? 1 : 0;
		// If the phone's 24-hour setting differs from the last flag sent, the watch settings are
		// rebuilt and force-sent 500 ms later, after the time message below.
		if(timeFormat24h != h24) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					final WatchSettings metas = getSettings();
					sendSettingsInternal(metas.buildWatchInfo(), false, true);
				}
			}, 500L);
		}
		
		// Message 310 with arg1 0, the same message sendIcuSignal(-1) sends.
		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 310, 0, 0, null, 0);
	}

	private void onScreenStateChanged(boolean connected) {
		// Called with the screen-on flag; an ICU check is planned 1 s later only while measuring
		// on a watch with an auth code.
		if(connected && snrState == 2 && mLoopThread.deviceInfo.authCode > 0L) {
			scheduleIcuCheck(1000);
		}
	}

	/**
	 * A positive delay only (re)posts the planner under mIcuLock; the immediate run clears pending
	 * plans and acts on readiness.
	 */
	void scheduleIcuCheck(int delay) {
		final Runnable planner = new Runnable() {
			@Override
			public void run() {
				scheduleIcuCheck(0);
			}
		};
		if(delay > 0) {
			CommonUtils.postAtTimeOrReplace(mHandler, planner, mIcuLock, delay, true);
			return;
		}
		
		mHandler.removeCallbacksAndMessages(mIcuLock);
		final int readiness = getIcuReadiness();
		if(readiness == 0) {
			// Not ready yet ...
			return;
		}
		if(readiness == 1) {
			// Busy, check again later
			CommonUtils.postAtTimeOrReplace(mHandler, planner, mIcuLock, 3000, true);
			return;
		}
		
		// A running check is cancelled so only one DeviceCheckTask exists; icuCheckListener clears
		// the field when one finishes.
		if(mIcuTask != null) {
			mIcuTask.cancel(true);
			mIcuTask = null;
		}
		
		// An exception while starting the task is dropped and no retry is planned.
		try {
			mIcuTask = new DeviceCheckTask(this, icuCheckListener);
			final WatchSettings.DeviceVersionInfo dv = mLoopThread.deviceInfo;
			mIcuTask.start(dv, dv.authCode);
		} catch(Exception e) {
		}
	}
	
	// return: 0:NotReady, 1:Busy, 2:Ready
	private int getIcuReadiness() {
		// Ready needs an auth code above 0, a connected watch, a known firmware version, network
		// and no UI config mode; without the first two it is not ready at all.
		WatchSettings.DeviceVersionInfo dv = mLoopThread.deviceInfo;
		if(dv.authCode > 0L && bleConnState == 2) {
			if(!TextUtils.isEmpty(dv.fwVersion) && CommonUtils.isNetworkConnected(this) && !uiConfigMode) {
				return 2;
			}
			return 1;
		}
		return 0;
	}

	public boolean showCallScreen(String memo) {
		if(!canSendCommand(false)) {
			return false;
		}
		// arg1 is 1 when the memo is empty so the watch can show the screen without a caller
		// label.
		final int empty = TextUtils.isEmpty(memo) ? 1 : 0;
		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 305, empty, 0, memo, 0);
	}

	public boolean releaseKeepAlive(Object tag) {
		return releaseKeepAlive(tag, false);
	}

	public boolean releaseKeepAlive(Object tag, boolean fromSync) {
		// Both go through message 311 with the tag as object: arg1 1 acquires, -1 releases,
		// Integer.MIN_VALUE releases on behalf of a sync. Callers pair them by tag, e.g. "INCALL"
		// or "ICUMON".
		final int param = (fromSync) ? Integer.MIN_VALUE : -1;
		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 311, param, 0, tag, 0);
	}

	public boolean acquireKeepAlive(Object tag) {
		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 311, 1, 0, tag, 0);
	}

	public boolean showNotification(String msg, int icon, int lifetime, boolean updatable) {
		if(!canSendCommand(false)) {
			return false;
		}
		// lifetime goes in arg1 and updatable in arg2 of the payload; the icon is arg1 of message
		// 303.
		final CallbackRegistry.MessagePayload holder = new CallbackRegistry.MessagePayload(msg, null);
		holder.arg1 = lifetime;
		holder.arg2 = (updatable) ? 1 : 0;
		
		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 303, icon, 0, holder, 0);
	}

	void scheduleAlarm(String alarmType, int requestId, long delay) {
		// Does nothing without BLE, since the scheduler exists only then.
		if(mLocalReceiver != null) {
			mLocalReceiver.schedule(alarmType, false, requestId, delay);
		}
	}

	public boolean leaveMeasure(boolean immed) {
		Handler handler = mLoopThread.waitForHandler();
		if(handler == null) {
			return false;
		}
		// Nothing to leave in mode 0; otherwise a running scan is stopped before message 513
		// carries immed as 1 or 0.
		if(getMeasureMode() == 0) {
			return false;
		}
		
		if(mBleManager != null && mBleManager.isScanning()) {
			mBleManager.stopScan();	// Must stop scanning to leave.
		}
		
		return CommonUtils.sendMessageWithDelay(handler, 513, (immed) ? 1 : 0, 0, null, 0);
	}

	public boolean toggleMeasure(int type, int flags) {
		Handler handler = mLoopThread.waitForHandler();
		if(handler == null) {
			return false;
		}
		int mode = getMeasureMode();
		int cmd;
		// From mode 0 message 510 starts a measure, from mode 2 message 511 is sent, and every
		// other mode is refused; type and flags ride as arg1 and arg2.
		if(mode != 0) {
			if(mode != 2) {
				return false;
			}
			cmd = 511;
		} else {
			cmd = 510;
		}
		return CommonUtils.sendMessageWithDelay(handler, cmd, type, flags, null, 0);
	}
	
	public MqttConnection.ConnectionState getMqState() {
		// Reads the field once into a local so a concurrent change cannot split the null check
		// from the call.
		MqttMonitorClient client = mIotMqClient;
		return (client != null) ? client.getState() : MqttConnection.ConnectionState.DISCONNECTED;
	}

	public String getDebugInfo() {
		StringBuffer buffer = new StringBuffer();
		MqttConnection.ConnectionState mqState = getMqState();
		MqttMonitorClient client = mIotMqClient;
		int count = 0;
		boolean autoConnected = client != null && client.isAutoConnected();
		buffer.append("\nDevStage: ");
		buffer.append(DeviceCatalog.getOverride());
		buffer.append("\nRelay: ");
		buffer.append(mqState);
		if(autoConnected) {
			buffer.append(", (AUTO)");
		}
		buffer.append("\nNetwork: ");
		buffer.append(CommonUtils.isNetworkConnected(this));
		buffer.append("\nSNR State: ");
		buffer.append(snrState);
		buffer.append("\nHR Sensing: ");
		buffer.append(hrSensing);
		buffer.append("\nICU Askers: [");
		synchronized (mPpgAskers) {
			for(String ak : mPpgAskers) {
				// substring(6) strips the "ICUMON" prefix, so "ICUMON42" lists as 42 and the bare
				// name as an empty entry.
				if(ak.startsWith("ICUMON")) {
					if(++count != 1) {
						buffer.append(',');
					}
					buffer.append(ak.substring(6));
				}
			}
		}
		return buffer.append(']').toString();
	}

	public boolean updateSecureKeys() {
		if(!canSendCommand(true)) {
			return false;
		}
		int cmd; Object meta;
		
		// Firmware at or after "1.0.1610.13P" takes a SettingsBlock with formatOptions 1 through
		// message 312; older firmware gets the control-mode message 304 with fixed payload values.
		if(JPodProfile.compareVersions(getSettings().getVersionInfo().fwVersion, "1.0.1610.13P") >= 0) {
			final SettingsBlock item = new SettingsBlock();
			item.formatOptions = 0x01;
			meta = item;
			cmd = 312;
		} else {
			CallbackRegistry.MessagePayload holder = new CallbackRegistry.MessagePayload(null, null);
			holder.arg1 = 1;
			holder.arg2 = 2304;
			holder.arg3 = 0;
			meta = holder;
			cmd = 304;
		}
		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), cmd, 0, 0, meta, 0);
	}
	
	public boolean sendSecureKey(SettingsBlock extra) {
		if(!canSendCommand(true) && snrState != 2) {
			return false;
		}
		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 312, 0, 0, extra, 0);
	}

	public int getDeviceMeasureMode() {
		// -1 when the loop thread or its watch profile is absent, unlike getMeasureMode, which
		// falls back to 0.
		TrackerHost sms = mLoopThread;
		if(sms != null) {
			JPodProfile profile = sms.q60Profile;
			if(profile != null) {
				return profile.getMeasureMode();
			}
		}
		return -1;
	}

	public MeasureState getMeasureState() {
		TrackerHost sms = mLoopThread;
		if(sms != null) {
			MeasureController controller = sms.syncPolicy;
			if(controller != null) {
				return controller.getMeasureState();
			}
		}
		return null;
	}

	public int getMeasureMode() {
		MeasureState state = getMeasureState();
		return (state != null) ? state.getMode() : 0;
	}
	
	private boolean canSendCommand(boolean train) {
		// BLE must be checked first, since mBleManager is null when there is none; train
		// additionally needs a connected watch.
		if(!isBleUsable()) {
			return false;
		}
		if(!mBleManager.isEnabled()) {
			return false;
		}
		if(mLoopThread.waitForHandler() == null) {
			return false;
		}
		return !train || bleConnState == 2;
	}
	
	// Return true if BLE is available and an account is authorized
	public boolean isBleUsable() {
		if(!BleSupport.isAvailable()) {
			return false;
		}
		if(!getSettings().isAuthorized()) {
			return false;
		}
		return true;
	}
	
	public boolean startScanFor(UUID uuid, int delay) {
		return scheduleBleScan(uuid, delay, true);
	}

	public boolean startScan(int delay) {
		return scheduleBleScan(null, delay, true);
	}
	
	public boolean stopAllScans() {
		return stopScan(null);
	}
	
	public boolean stopScan(UUID uuid) {
		// The controller's scan always stops; the UUID only selects which pending schedules are
		// cancelled, and null cancels all of them.
		if(mBleManager != null) {
			mBleManager.stopScan();
		}
		if(uuid == null || BleUuids.SERVICE_WEARABLE.equals(uuid)) {
			mHandler.removeCallbacksAndMessages(mSyncLock);
			mHandler.removeCallbacksAndMessages(mPpgLock);
			mHandler.removeCallbacksAndMessages(mIcuLock);
		}
		if(uuid == null || BleUuids.SERVICE_HRM.equals(uuid)) {
			mHandler.removeCallbacksAndMessages(BleUuids.SERVICE_HRM);
		}
		if(uuid == null || BleUuids.RUNNING_SPEED_SERVICE.equals(uuid)) {
			mHandler.removeCallbacksAndMessages(BleUuids.RUNNING_SPEED_SERVICE);
		}
		// getHandler tolerates a missing loop thread, so this also works during onDestroy.
		return CommonUtils.sendMessageWithDelay(getHandler(), 101, 0, 0, uuid, 0);
	}

	private Handler getHandler() {
		final LooperThread thread = mLoopThread;
		return (thread != null) ? thread.waitForHandler() : null;
	}

	public void setUiConfigMode(boolean uiConfigMode) {
		this.uiConfigMode = uiConfigMode;
		// Entering config mode stops a running scan; leaving it does not restart one here.
		if(uiConfigMode) {
			if(mBleManager != null && mBleManager.isEnabled()) {
				mBleManager.stopScan();
			}
		}
		if(mIotMqClient != null) {
			BleDevice dev = null;
			BleGattConnection device = (mLoopThread != null) ? mLoopThread.q60Profile : null;
			if (device != null) {
				dev = device.getDevice();
			}
			mIotMqClient.updateDeviceState(dev, snrState, bleConnState, this.uiConfigMode);
		}
		// arg1 of message 210 is 1 when leaving config mode and 0 when entering it.
		CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 210, !uiConfigMode ? 1 : 0, 0, null, 0);
		updateDebugInfo();
	}

	public void idle() {
	}

	void onSyncUpdate(int ev, Object extra) {
		mSyncCallbacks.notifyUpdate(ev, extra);
		
		// Each update also starts the FitnessPals sync 1 s later; each call posts its own
		// runnable.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				FitnessPalsSettings.startSync(getApplicationContext());
			}
		}, 1000L);
	}

	void onSyncEvent(int ev, EventRecord e) {
		mSyncCallbacks.notifyEvent(ev, e);
	}

	void onSyncData(BleGattConnection device, Object data, int type) {
		mSyncCallbacks.notifySyncData(device, data, type);
	}

	void onSyncStateChanged(BleGattConnection device, int type, int state) {
		mSyncCallbacks.notifySyncState(device, type, state);
		// Sync state 0 marks a start and clears the end so debug info shows no span until
		// onSyncFinished.
		if(state == 0) {
			syncStartTime = System.currentTimeMillis();
			syncEndTime = 0L;
		}
	}

	void onSyncFinished(BleGattConnection device, int type) {
		mSyncCallbacks.notifySyncFinished(device, type);
		syncEndTime = System.currentTimeMillis();
	}

	void onDeviceInfo(BleGattConnection device, BleDeviceInfo info) {
		mBleCallbacks.onDeviceInfo(device, info);
		updateDebugInfo();
	}

	public void addMeasureListener(MeasureState.Listener listener) {
		mMeasureCallbacks.register(listener);
	}

	public void removeMeasureListener(MeasureState.Listener listener) {
		mMeasureCallbacks.unregister(listener);
	}
	
	public void removeSnrListener(ServiceEventListener listener) {
		mSnrCallbacks.unregister(listener);
	}
	
	public void addSnrListener(ServiceEventListener listener) {
		mSnrCallbacks.register(listener);
	}
	
	public void addHrListener(CharacteristicListener listener) {
		mHrCallbacks.register(listener);
	}

	void cancelAlarm(String tag) {
		if(mLocalReceiver != null) {
			mLocalReceiver.cancel(tag);
		}
	}

	public void removeHrListener(CharacteristicListener listener) {
		mHrCallbacks.unregister(listener);
	}

	/** Firmware transfer and command results (TrackerHost's transfer listener). */
	public void addHrListener(ProfileCallback listener) {
		// Goes to the same registry as addServiceListener and addSosListener's wrappers.
		mSosCallbacks.register(listener);
	}

	public void removeHrListener(ProfileCallback listener) {
		mSosCallbacks.unregister(listener);
	}

	/**
	 * Firmware transfer results for a GattStateListener (the firmware update dialog): the start
	 * result as onDeviceState, the end of the transfer as onServicesDiscovered, each step as
	 * onDescriptorWrite(step, status) and the progress as onResult.
	 */
	public void addSosListener(final GattStateListener listener) {
		ProfileCallback bridge = new ProfileCallback() {
			@Override
			public void onCharacteristicChanged(BleGattConnection connection, Object characteristic, int status) {
				listener.onDeviceState(connection, status);
			}

			@Override
			public void onCharacteristicWrite(BleGattConnection connection, int status) {
				listener.onServicesDiscovered(connection);
			}

			@Override
			public void onRemoteRssiRead(BleGattConnection connection, int step, int status) {
				listener.onDescriptorWrite(connection, step, status);
			}

			@Override
			public void onResult(int event, ProgressTracker tracker) {
				listener.onResult(event, tracker);
			}

			@Override
			public void onDataReceived(int serviceId, Object profile) {
			}
		};
		// The wrapper is kept per listener so removeSosListener can find and unregister it.
		synchronized (mSosBridges) {
			mSosBridges.put(listener, bridge);
		}
		mSosCallbacks.register(bridge);
	}

	public void removeSosListener(GattStateListener listener) {
		ProfileCallback bridge;
		synchronized (mSosBridges) {
			bridge = mSosBridges.remove(listener);
		}
		if (bridge != null) {
			mSosCallbacks.unregister(bridge);
		}
	}

	/**
	 * Guarded by synchronizing on the map; one wrapper per GattStateListener.
	 */
	private final java.util.Map<GattStateListener, ProfileCallback> mSosBridges = new java.util.HashMap<>();

	public void addServiceListener(ProfileCallback listener) {
		mSosCallbacks.register(listener);
	}

	public void removeServiceListener(ProfileCallback listener) {
		mSosCallbacks.unregister(listener);
	}

	/** Tracking session changes (GpsTracker). */
	public void addSampleListener(TrackingSession.SampleListener listener) {
		mMqCallbacks.register(listener);
	}

	public void removeSampleListener(TrackingSession.SampleListener listener) {
		mMqCallbacks.unregister(listener);
	}

	public void addBleListener(BleEventListener listener) {
		mBleCallbacks.registerWithLooper(listener, null);
	}

	public void removeBleListener(BleEventListener listener) {
		mBleCallbacks.unregister(listener);
	}
	
	public void addSyncListener(SyncListener listener) {
		mSyncCallbacks.register(listener, null);
	}

	public void removeSyncListener(SyncListener listener) {
		mSyncCallbacks.unregister(listener);
	}

	void onConnectionStateChanged(BleGattConnection device, BleDevice dev, int connectionState, int gatt_status) {
		// For gatt status 2 with connection state 0 the controller records the device address as
		// connected.
		if(gatt_status == 2 && connectionState == 0) {
			mBleManager.onDeviceConnected(dev.getAddress());
		}
		if(device instanceof Q60DeviceProfile) {
			final Q60DeviceProfile profile = (Q60DeviceProfile) device;
			// Only the watch profile drives bleConnState; a disconnect (0) also clears HR sensing
			// and the SOS flags so the next reading counts as new.
			bleConnState = gatt_status;
			if(gatt_status == 0) {
				hrSensing = false;
				hwSosFlags = 0;
			}

			final String deviceName = profile.getDevice().getDisplayName();
			final int fwBuild = profile.getFirmwareBuild();
			
			// After five or more linked-to-idle drops the profile is marked for refresh on each
			// connection change.
			if(failCount >= 5) {
				device.refreshPending = true;
			}
			if(mUhOhManager != null) {
				mUhOhManager.recordStat(deviceName, fwBuild, gatt_status, connectionState);
			}
			if(mIotMqClient != null) {
				mIotMqClient.updateDeviceState(dev, snrState, gatt_status, uiConfigMode);
			}
		}
		
		mBleCallbacks.onConnectionStateChanged(device, dev, connectionState, gatt_status);
	}

	void onBleReady(BleGattConnection device, int connectionState) {
		if(mIotMqClient != null && device instanceof Q60DeviceProfile) {
			mIotMqClient.updateDeviceState(device.getDevice(), snrState, device.getState(), uiConfigMode);
		}
		mBleCallbacks.onStatus(device, connectionState);
	}

	void onDataReceived(BleGattConnection device, UUID source, Object e, boolean device_properties) {
		// Only CyclingData refreshes lastHeartRateTime, which the ICU handler compares against 5
		// s.
		if(e instanceof CyclingData) {
			lastHeartRateTime = SystemClock.elapsedRealtime();
		}
		
		if(e instanceof Q60Frame) {
			hrSensing = true;
		} else if (e instanceof Q60Measure) {
			final int lastHwSosFlags = hwSosFlags;
			hwSosFlags = ((Q60Measure) e).getSosFlags();
			// A change to a non-zero value is broadcast inside this package; e.g. 0 to 4 sends
			// flags 256 and broadcasts. A value of 4 repeated is not broadcast but resends 256 on
			// each measure through the else branch.
			if(hwSosFlags != lastHwSosFlags && hwSosFlags != 0) {
				if(hwSosFlags == 0x04) {
					updateSosFlags(256);
				}
				
				// Broadcast an SOS event for the flag change
				Intent intent = new Intent("com.pelvador.ilife.SOS_EVENT");
				intent.putExtra("EXTRA_HWSOS_FLAGS", hwSosFlags);
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
				
			} else if((lastHwSosFlags == 0 || hwSosFlags != 0) && hwSosFlags == 0x04) {
				updateSosFlags(256);
			}
			if(e instanceof Q6xHRMeasure) {
				hrSensing = ((Q6xHRMeasure) e).isHeartRateOn();
			}
		}
		
		// Device properties while ICU askers exist re-assert PPG 2 s later, replacing an earlier
		// pending run, if still measuring and an asker remains.
		if(device_properties && mIotMqClient != null && hasPpgAskers(true)) {
			CommonUtils.postAtTimeOrReplace(mHandler, new Runnable() {
				@Override
				public void run() {
					if(snrState == 2 && hasPpgAskers(true)) {
						final String pickOne = findIcuAsker();
						if(pickOne != null) {
							updatePpgAsker(true, pickOne);
						}
					}
				}
			}, MqttMonitorClient.RESUME_TOKEN, 2000, true);
		}
		
		// MQTT only sees data from the watch profile; every listener still gets the value below.
		if(mIotMqClient != null && device instanceof Q60DeviceProfile) {
			mIotMqClient.onDeviceData(device.getDevice(), e);
		}
		
		mBleCallbacks.onCharacteristicValue(device, source, e);
		mHrCallbacks.notifyValue(device, source, e);
	}

	private void setPpgAsker(boolean permit, long userKey) {
		String askerName = icuAskerName(userKey);
		// Disabling with a negative key uses the "ICUMON*" wildcard to drop every ICU asker; e.g.
		// (true, 42) adds "ICUMON42", (false, -1) removes all.
		updatePpgAsker(permit, (!permit && userKey < 0L) ? "ICUMON*" : askerName);
	}
	
	private boolean startPpgMeasure(final int delay) {
		// A positive delay only reposts under mPpgLock; pausePpgMeasure and stopScan cancel such
		// retries.
		if(delay > 0) {
			CommonUtils.postAtTimeOrReplace(mHandler, new Runnable() {
				@Override
				public void run() {
					startPpgMeasure(0);
				}
			}, mPpgLock, delay, true);
			return true;
		}
		
		if(!canSendCommand(true)) {
			return false;
		}
		
		// Connected but not measuring retries every 30 s until state 2 is reached or the retry is
		// cancelled.
		if(snrState != 2) {
			return startPpgMeasure(30000);
		}
		syncAuto = false;
		mHandler.removeCallbacksAndMessages(mPpgLock);
		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 211, 0, 0, null, 0);
	}

	private void connectIotMqWithDuration(long userKey, long duration) {
		connectIotMqServer(icuAskerName(userKey), duration);
	}

	private void connectIotMqServer(String client, long duration) {
		Logger.infof(TAG, "[MQTT] connectIotMqServer, conn=true, refTag=%s, duration=%d", client, duration);
		
		// The client is built once and then reused; later calls only update its state and
		// connection.
		if(mIotMqClient == null) {
			final WatchSettings.SavedDevice device = getSettings().getDeviceInfo();
			mIotMqClient = new MqttMonitorClient(this, new MqttMonitorClient.ConnectionListener() {
				@Override
				public void onStateChanged(MqttConnection.ConnectionState state, Throwable ex) {
					updateDebugInfo();
				}

				@Override
				public boolean onPreConnectCheck(MqttMessage message) {
					// Messages of type 2 may connect only while the ICU permit time is
					// non-negative.
					return message.getType() != 2 || getSettings().getIcuPermitTime() >= 0L;
				}

				@Override
				public void onConnectionTimeout(int hint) {
					Logger.infof(TAG, "[MQTT] onMqConnectionTimeout, hint=%d", hint);
					// Timeout hint 1 drops every ICU asker, which also releases the "ICUMON"
					// keep-alive.
					if(hint == 1) {
						Logger.info(TAG, "[MQTT] Clear all PPG user and stop PPG mode!");
						setPpgAsker(false, -1L);
					}
					updateDebugInfo();
				}
			});
			mIotMqClient.bindDevice(device, true);
		}
		
		// Dereferences q60Profile directly, so the loop thread's watch profile must exist when
		// this runs.
		final BleDevice dev = mLoopThread.q60Profile.getDevice();
		if (dev != null) {
			mIotMqClient.updateDeviceState(dev, snrState, dev.connectionState, uiConfigMode);
		}
		mIotMqClient.setConnection(true, client, duration);
		updateDebugInfo();
	}

	private void disconnectIotMq(long userKey) {
		// A negative key disconnects every ICU tag through the "ICUMON*" wildcard.
		disconnectIotMqServer(userKey >= 0L ? icuAskerName(userKey) : "ICUMON*");
	}

	private void disconnectIotMqServer(String client) {
		Logger.infof(TAG, "[MQTT] connectIotMqServer, conn=false, refTag=%s", client);
		if(mIotMqClient != null) {
			mIotMqClient.setConnection(false, client, 0L);
			updateDebugInfo();
		}
	}

	private void handleIcuMonitorMessage(String content) {
		PacketHeader touchEvent = PacketHeader.parse(null, content);
		int icuAckRes = 0;
		// An unparsable message is logged and gets no acknowledgement.
		if(touchEvent == null) {
			Logger.warnf(TAG, "[ICU] handleICareMonitorMessage, BAD message! appMsg=\"%s\"", content);
			return;
		}
		boolean permitted = getSettings().getIcuPermitTime() >= 0L;
		boolean forUserOrOrw = getSettings().isCareUser(touchEvent.sender);
		if((touchEvent.flags & 2) != 0) {
			icuMonCount++;
			lastIcuMonTime = System.currentTimeMillis();
		}
		updateDebugInfo();

		Logger.infof(TAG, "[ICU] handleICareMonitorMessage, permit=%b, snrState=%d, monTouch=%s", permitted, snrState, touchEvent);

		// A sender who is not a care user is answered with 51 and changes nothing.
		if(!forUserOrOrw) {
			Logger.warn(TAG, "[ICU] Ignore message from non-care user!");
			sendIcuAck(touchEvent, 51);
			return;
		}
		
		long userKey = touchEvent.sender;
		
		// Flags 0 stop monitoring for that user and acknowledge with 0.
		if(touchEvent.flags == 0) {
			disconnectIotMq(userKey);
			if(hasPpgAsker(userKey)) {
				setPpgAsker(false, userKey);
			}
		} else {
			// With no ICU permission the user's monitoring stops and 52 is returned.
			if(!permitted) {
				disconnectIotMq(userKey);
				if(hasPpgAsker(userKey)) {
					setPpgAsker(false, userKey);
				}
				sendIcuAck(touchEvent, 52);
				return;
			}
			int trackSeconds = touchEvent.duration;
			// A positive duration is seconds, e.g. 120 gives 120000 ms; 0 or less falls back to
			// 600000 ms, ten minutes.
			final long autoTrackInterval = (trackSeconds > 0) ? (trackSeconds * 1000) : 600000L;
			NetAccessToken at = NetAccessToken.load();
			boolean accessOk = (at != null && at.isValid());
			boolean icuGivePerm = (touchEvent.flags & 2) != 0;
			// PPG starts only while measuring with HR sensing, a valid access token and measure
			// mode 0.
			boolean wantStartPpg = snrState == 2 && hrSensing && accessOk && getMeasureMode() == 0;
			Logger.infof(TAG, "[ICU]: Monitor, ppgMode=%b, ppgAllow=%b (snrState=%d, hr=%b, wo=%d)", icuGivePerm, wantStartPpg, snrState, hrSensing, getMeasureMode());

			if(icuGivePerm) {
				if(!wantStartPpg) {
					// The refusal code follows this order: 53 without a valid token, 50 when idle,
					// 54 when measuring without HR, 15 for any other case.
					if(!accessOk) {
						icuAckRes = 53;
					} else if(snrState == 0) {
						icuAckRes = 50;
					} else if(snrState == 2 && !hrSensing) {
						// If no cycling data came for over 5 s, a keep-alive "ICUMON-CHK" is held
						// for 30 s; it is released only when acquiring was accepted.
						if (SystemClock.elapsedRealtime() - lastHeartRateTime > 5000L && acquireKeepAlive("ICUMON-CHK")) {
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									releaseKeepAlive("ICUMON-CHK");
								}
							}, 30000L);
						}
						
						icuAckRes = 54;
					} else {
						icuAckRes = 15;
					}
				}

				if(wantStartPpg) {
					connectIotMqWithDuration(userKey, autoTrackInterval);
					setPpgAsker(true, userKey);
				}
			} else {
				// Non-zero flags without bit 2 stop monitoring for that user and acknowledge with
				// 0.
				disconnectIotMq(userKey);
				if(hasPpgAsker(userKey)) {
					setPpgAsker(false, userKey);
				}
			}
		}
		
		sendIcuAck(touchEvent, icuAckRes);
	}

	private void sendIcuAck(PacketHeader touchEvent, int resultState) {
		// The JSON is null when no access token exists and is passed on as is; the response is not
		// checked.
		ApiRequest call = UserApiRequest.sendIcuAck(touchEvent.sender, buildIcuAckJson(touchEvent, resultState), new ApiRequest.ResponseCallback() {
			@Override
			public void onCompleted(ApiResponse response) {
			}
		});
		if(call != null) {
			call.sendAsync();
		}
	}
	
	private JSONObject buildIcuAckJson(PacketHeader icuMonitorMessage, int statusCode) {
		final NetAccessToken token = NetAccessToken.load();
		if(token == null) {
			return null;
		}
		// Gives {"data":{"topic":"@indicator/icu/mon_ack"}}, then the acknowledgement is added
		// under "message" as a JSON string, not a nested object.
		final String outerTemplate = "{\"data\": {\"topic\": \"%s\"}}";
		final String rawTopic = String.format(Locale.US, outerTemplate, "@indicator/icu/mon_ack");
		
		try {
			// The reply carries this user's id with the request's sequence, monitor bits and flags
			// plus the status code.
			PacketHeader message = PacketHeader.create(token.getUserId(), icuMonitorMessage.sequence, icuMonitorMessage.monBits, icuMonitorMessage.flags, statusCode);
			JSONObject json = new JSONObject(rawTopic);
			
			final JSONObject jsonBody = message.toJson(null, null);
			json.getJSONObject("data").put("message", jsonBody.toString());
			return json;
		} catch(JSONException e) {
			Logger.error(TAG, "Bad JSON format!", e);
			return null;
		}
	}

	void updateDebugInfo() {
		final StringBuffer infoText = new StringBuffer();
		
		infoText.append("UiCfgMode=").append(uiConfigMode).append("\n");
		infoText.append("SyncAuto=").append(syncAuto).append(", ").append(syncAutoFlag).append("\n");

		final SimpleDateFormat f = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());

		if(syncStartTime != 0L) {
			Date startTime = new Date(syncStartTime);
			infoText.append("SyncTime=").append(f.format(startTime));
			if(syncEndTime >= syncStartTime) {
				// Rounds to the nearest second with a minimum of 1: start 10,000 ms and end 12,600
				// ms give (2600+500)/1000 = 3 s; equal times give 0, raised to 1.
				int span = (int) ((syncEndTime - syncStartTime + 500L) / 1000L);
				span = Math.max(span, 1);
				infoText.append(", ").append(span).append('s');
			}
			infoText.append("\n");
		} else {
			infoText.append("SyncTime=n/a\n");
		}
		
		infoText.append("ICU.PPG=").append(countIcuAskers()).append(", ").append(icuMonCount);
		if(icuMonCount != 0) {
			Date lastTime = new Date(lastIcuMonTime);
			infoText.append(", ").append(f.format(lastTime));
		}
		infoText.append("\n");
		
		infoText.append("ICU.MQS=").append(mIotMqClient != null ? (Object) mIotMqClient.getState() : "n/a").append("\n");
		
		// The assembled text is handed to DeviceCatalog rather than returned.
		DeviceCatalog.appendOverride(infoText.toString(), false);
	}

	WatchSettings getSettings() {
		// Uses the shared settings instance once it exists, otherwise asks StorageUtils to build
		// it.
		return StorageUtils.instance != null ? StorageUtils.instance : StorageUtils.getInstance(this);
	}

	private void updateMoveReminder(int delay) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Settings are read when the runnable fires, so the latest enabled flag and
				// interval go as arg1 and arg2 of message 514.
				final WatchSettings settings = getSettings();
				final int enabled = settings.isMoveReminder() ? 1 : 0;
				final int interval = settings.getMoveReminderTime();
				CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 514, enabled, interval, null, 0);
			}
		}, delay);
	}

	// Bit 1: inside the user's quiet time, bit 2: between 21:00 and 07:00
	int getQuietFlags(int filters) {
		// Times are seconds since midnight; e.g. 23:30 is 84600. A window wrapping midnight, 22:00
		// (79200) to 06:00 (21600), matches 84600 because to is below from; the end is exclusive,
		// and equal ends give an empty window.
		WatchSettings settings = getSettings();
		Calendar now = Calendar.getInstance();
		int currentTimeSeconds = (now.get(Calendar.HOUR_OF_DAY) * 3600) + (now.get(Calendar.MINUTE) * 60)
				+ now.get(Calendar.SECOND);
		
		int reasonFlags = 0;
		if((filters & 1) != 0 && settings.isAutoSleepEnabled()) {
			int[] startTime = settings.getAutoSleepStart();
			int[] endTime = settings.getAutoSleepEnd();
			int from = WatchSettings.toSeconds(startTime[0], startTime[1]);
			int to = WatchSettings.toSeconds(endTime[0], endTime[1]);
			if (from >= 0 && to >= 0) {
				final boolean asc = (to >= from);
				final boolean inRange;
				if (asc) {
					inRange = (currentTimeSeconds >= from && currentTimeSeconds < to);
				} else {
					inRange = (currentTimeSeconds >= from || currentTimeSeconds < to);
				}
				if (inRange) {
					reasonFlags = 1;
				}
			}
		}
		// 75600 is 21:00 and 25200 is 07:00, so the night flag covers 21:00 up to but not
		// including 07:00.
		if((filters & 2) != 0 && (currentTimeSeconds >= 75600 || currentTimeSeconds < 25200)) {
			reasonFlags |= 2;
		}
		return reasonFlags;
	}

	private long buildCapabilityFlags(WatchSettings.SavedDevice regedName, WatchSettings.DeviceVersionInfo dv) {
		long val;
		// Bit 0 marks a known device UUID; a supported device with version info sets bits 0 and 1,
		// e.g. an unknown UUID on a supported device still gives 3.
		if(BleUuids.isKnown(regedName.uuid)) {
			val = 1L;
		} else {
			val = 0L;
		}
		return (dv != null && Q60DeviceProfile.isSupportedDevice(regedName.uuid, dv.fwVersion)) ? val | 3L : val;
	}

	public int getBleState() {
		// 0 when BLE is absent.
		return (mBleManager != null) ? mBleManager.getState() : 0;
	}

	public void startForegroundNotification(Class<?> requestCode, String title, String message, int icon) {
		// The fixed id 2607 is also used by buildForegroundNotification's postNow path, so that
		// notification replaces this one.
		startForeground(2607, buildForegroundNotification(requestCode, title, message, icon, false));
		if(mUhOhManager != null && !mUhOhManager.isCheckPending()) {
			mUhOhManager.startCheck(0);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.O)
	private String createNotificationChannel() {
		final ApplicationInfo info = this.getApplicationInfo();
		final String appName;
		
		// The name comes from the label resource, else the non-localized label, else "iLife".
		if(info.labelRes == 0) {
			appName = (info.nonLocalizedLabel != null) ? info.nonLocalizedLabel.toString() : "iLife";
		} else {
			appName = getString(info.labelRes);
		}
        
		// The id joins package and class names, so each service class gets one channel.
		String channelId = getPackageName() + ":" + getClass().getName();
		String channelName = appName + " Service";
	    
		NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		chan.setSound(null, null);
	    
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(chan);
		return channelId;
	}
	
	private Notification buildForegroundNotification(Class<?> requestCode, String title, String message, int icon, boolean postNow) {
		// Tapping the notification launches the given activity class as a launcher intent.
		final Intent intent = new Intent(this, requestCode);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		Notification.Builder builder;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(this, createNotificationChannel());
		} else {
			builder = new Notification.Builder(this);
		}
		
		// Ongoing with no timestamp; the text line is added only when a message is given.
		builder.setContentTitle(title)
				.setSmallIcon(icon)
				.setOngoing(true)
				.setWhen(0L)
				.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
		if(message != null) {
			builder.setContentText(message);
		}
		
		Notification notification = builder.getNotification();
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		
		if(postNow) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(2607, notification);
		}
		return notification;
	}

	private final UhOhMonitor.Policy uhOhPolicy = new UhOhMonitor.Policy() {
		@Override
		public boolean accept(UhOhEvent item) {
			// Issues are judged in order: service-not-running, kill and permission issues are
			// accepted; a stopped connector schedules a scan and is rejected.
			final UhOhEvent.Issue issue = item.issue;
			if(issue == UhOhEvent.Issue.APP_SERVICE_NOT_RUNNING) {
				return true;
			}
			if(issue == UhOhEvent.Issue.APP_SENSOR_CONNECTOR_STOP) {
				if(!uiConfigMode) {
					scheduleBleScan(null, 1000, true);
				}
				return false;
			}
			
			if(issue == UhOhEvent.Issue.APP_KILLED_BY_SYSTEM || issue == UhOhEvent.Issue.APP_PERMISSION_LACKS) {
				return true;
			}
			
			// A failed connect with auto-connect schedules a scan but still goes through the
			// remaining checks.
			if(issue == UhOhEvent.Issue.BLE_CONNECT_FAILED && mBleManager.isAutoConnect()) {
				if(!uiConfigMode) {
					scheduleBleScan(null, 1000, true);
				}
			}
			
			if(sServiceClass != null && CommonUtils.isServiceRunning(SensorService.this, sServiceClass)) {
				return false;
			}
			
			// OTA states and a running sServiceClass reject; otherwise an issue is accepted only
			// outside quiet time and the 21:00 to 07:00 night.
			if(snrState == 8 || snrState == 9) {
				return false;
			}

			return getQuietFlags(3) == 0;
		}

		@Override
		boolean canRecover(boolean forced) {
			// forced skips the setting, quiet-time and service checks, but recovery still depends
			// on the controller suspending.
			boolean systemAssist = getSettings().isAutoResetBt();
			boolean notQuiet = systemAssist && getQuietFlags(1) == 0;
			boolean serviceNotRunning = !(sServiceClass != null && CommonUtils.isServiceRunning(SensorService.this, sServiceClass));
			
			return (forced || systemAssist && notQuiet && serviceNotRunning) && mBleManager.suspend(forced);
		}
	};
	
	private final AlarmScheduler.AlarmListener alarmListener = new AlarmScheduler.AlarmListener() {
		@Override
		public void onAlarm(Context cxt, String alarmType, int requestId) {
			if("SYNC_DATA".equals(alarmType)) {
				// The CPU wake lock is taken before the message is queued so the device stays
				// awake until the loop thread handles the sync.
				mLoopThread.idleTimer.acquireCpuWakeLock();
				CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), requestId, 1, 0, null, 0);
			}
		}
	};
	
	private final BleScanController.DefaultCallback bleScanCallback = new BleScanController.DefaultCallback() {
		@Override
		public void onStateChanged(int btState, int previousState) {
			CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 900, btState, previousState, null, 0);

			// Bluetooth off forces state 0 over a busy or OTA state, except state 5, which keeps
			// its state since ignoreOldState is then false.
			if(btState == BluetoothAdapter.STATE_OFF) {
				bleConnState = 0;
				reconnecting = false;
				setSnrState(0, snrState != 5);
			} else if (btState == BluetoothAdapter.STATE_ON && mBleManager != null && !mBleManager.isConnected(null)) {
				scheduleBleScan(null, 1000, false);
			}

			if(mUhOhManager != null) {
				mUhOhManager.onBluetoothStateChanged(btState, previousState);
			}
		}

		@Override
		public void onScanStopped() {
			// A scan leaves the state of a watch whose link is up as it is.
			if(mLoopThread.q60Profile.getState() != 2) {
				bleConnState = 0;
				mBleCallbacks.onConnectionStateChanged(mLoopThread.q60Profile, mLoopThread.q60Profile.getDevice(), 0, bleConnState);
			}
			// Restarts scanning 700 ms after each stop unless the controller reports state 3.
			if(SensorService.this.getBleState() != 3) {
				scheduleBleScan(null, 700, false);
			}
		}

		@Override
		public void onScanStarted() {
			reconnecting = false;
			if(mLoopThread.q60Profile.getState() != 2) {
				// Listeners see bleConnState 4 during a scan unless the watch link is already up.
				bleConnState = 4;
				mBleCallbacks.onConnectionStateChanged(mLoopThread.q60Profile, mLoopThread.q60Profile.getDevice(), 0, bleConnState);
			}
		}

		@Override
		public void onPairingRequest(BluetoothDevice device, int variant) {
			// The pairing variant goes in arg1 and the Bluetooth device as the object of message
			// 314.
			CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 314, variant, 0, device, 0);
		}
		
		@Override
		public void onPendingCancelled() {
			// Rescans at once unless the controller reports state 3.
			if(SensorService.this.getBleState() != 3) {
				scheduleBleScan(null, 0, false);
			}
		}
	};

	private final PhoneEventDetecter.EventListener mPhoneEventListener = new PhoneEventDetecter.EventListener() {
		@Override
		public void onEvent(PhoneEventDetecter.Event e) {
			final int MEDIA_SESSION_UPDATED = 20;
			final int SCREEN_LOCK_CHANGED = 21;
			
			if(e.category == MEDIA_SESSION_UPDATED) {
				// Media events 1 and 2 resend the device time, which also resends settings when
				// the 24-hour format changed.
				if(e.event == 1 || e.event == 2) {
					updateDeviceTime();
				}
				
			} else if(e.category == SCREEN_LOCK_CHANGED) {
				final boolean screenOn = (e.event == 1);
				onScreenStateChanged(screenOn);
				
			} else if(e.category == 90) {
				// Category 90 event 2 resets the service state and marks StorageUtils initialized.
				if(e.event == 2) {
					getSettings().setServiceState(-1);
					StorageUtils.initialized = true;
				}
				
			} else {
				if(mPhoneEventHandler == null) {
					mPhoneEventHandler = new PhoneEventNotifier(getSettings());
				}

				// Any non-zero category 1 event ends a call in progress: the keep-alive is
				// released and the call screen closed before the event is evaluated.
				if(e.category == 1 && e.event != 0) {
					if(inCall) {
						releaseKeepAlive("INCALL");
						endCallScreen();
					}
					inCall = false;
				}
				
				final PhoneEventNotifier.NotifyItem item = mPhoneEventHandler.evaluate(SensorService.this, e);
				if(item == null) {
					return;
				}
				// Only an event the notifier evaluated reports a lacking permission to the uh-oh
				// monitor.
				if(e.lackPerm != null && mUhOhManager != null) {
					final UhOhEvent uhohEvent = new UhOhEvent(UhOhEvent.Issue.APP_PERMISSION_LACKS, UhOhEvent.Remedy.SET_ENABLED);
					Collections.addAll(uhohEvent.lackPerms, e.lackPerm);
					mUhOhManager.dispatch(uhohEvent, 0);
				}
				
				final int phoneCategory = item.eventId;
				final String title = item.text;

				// An incoming call shows the caller's name, or the number when there is none,
				// after pausing PPG and taking the "INCALL" keep-alive.
				if(e.category == 1 && e.event == 0) {
					String uiLabel = (TextUtils.isEmpty(e.senderName)) ? e.senderNumber : e.senderName;
					
					inCall = true;
					
					pausePpgMeasure();
					acquireKeepAlive("INCALL");
					showCallScreen(uiLabel);
					return;
				}
				if(TextUtils.isEmpty(title)) {
					return;
				}
				if(!mPhoneEventHandler.shouldNotify(SensorService.this, item)) {
					return;
				}

				// The event id is used as icon only when bit 0 of rootEvent is set, otherwise icon
				// 0.
				int icon = ((item.rootEvent & 1) == 0) ? 0 : phoneCategory;
				showNotification(title, icon, 0, true);
			}
		}
	};

	private final DeviceCheckTask.Listener icuCheckListener = new DeviceCheckTask.Listener() {
		@Override
		public void onFinished(int code, DeviceCheckResult.Item result) {
			// A result is sent as an SOS event, which requires state 2; a null result retries the
			// check in 3 s.
			if(result != null) {
				sendSosEvent(result.resultCode);
			} else {
				scheduleIcuCheck(3000);
			}
			mIcuTask = null;
		}
	};
	
	private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Only the move-reminder key is acted on; it sends the new value at once.
			if(key.equals("setting_move_reminder")) {
				updateMoveReminder(0);
			}
		}
	};

	private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if("ACTION_GRANTED_PERMISSIONS".equals(action)) {
				final ArrayList<String> permissions = intent.getStringArrayListExtra("EXTRA_PERMISSIONS");
				if(permissions != null) {
					// Granting phone-state or call-log permission restarts the detector so it
					// listens with the new permissions.
					if(permissions.contains("android.permission.READ_PHONE_STATE") ||
							permissions.contains("android.permission.READ_CALL_LOG")) {
						mPhoneEventDetecter.stop();
						mPhoneEventDetecter.start();
					}
				}
			} else if("ACTION_TOKEN_REFRESH".equals(action)) {
				// Only a RESULT of 0 registers the token; the default -2 skips it.
				final int result = intent.getIntExtra("RESULT", -2);
				intent.getBooleanExtra("REFRESH", false);
				if(result != 0) {
					return;
				}
				tokenRefreshTask.run();
			} else if("ACTION_TOKEN_REFRESH_GUESS".equals(action)) {
				// Clearing the stored hash stops tokenRefreshTask from skipping because the hash
				// already matches.
				getSettings().setTokenHash(null);
				tokenRefreshTask.run();
				
			} else if("com.pelvador.net.ACTION_LOGIN_NEWTOKEN".equals(action)) {
				getSettings().setTokenHash(null);	// Always re-trigger!
				tokenRefreshTask.run();
				if(mIotMqClient != null) {
					final BleDevice dev = (mLoopThread != null && mLoopThread.q60Profile != null) ? mLoopThread.q60Profile.getDevice() : null;
					mIotMqClient.updateDeviceState(dev, snrState, bleConnState, uiConfigMode);
				}
				
			} else if("com.pelvador.net.ACTION_LOGOUT".equals(action)) {
				// Logout disconnects every ICU tag and drops all ICU askers.
				disconnectIotMq(-1L);
				if(hasPpgAsker(-1L)) {
					setPpgAsker(false, -1L);
				}
			} else if("com.pelvador.ilife.ACTION_BACKGROUND".equals(action)) {
				intent.getBooleanExtra("BACKGROUND", false);
			} else if("com.pelvador.ilife.ACTION_SETUPWIZARD_DONE".equals(action)) {
				getSettings().setTokenHash(null);
				tokenRefreshTask.run();
				// A non-zero RESULT resends message 907 and rebinds the MQTT client to the newly
				// saved device.
				final boolean pairRequired = intent.getIntExtra("RESULT", 0) != 0;
				if(pairRequired) {
					CommonUtils.sendEmptyMessageSafe(mLoopThread.waitForHandler(), 907);
					if(mIotMqClient != null) {
						WatchSettings.SavedDevice name = getSettings().getDeviceInfo();
						mIotMqClient.rebindDevice(name, true);
					}
				}
			} else if("ACTION_ICU_MON".equals(action)) {
				// The push payload arrives as a PushMessage under "gcm-content".
				String content = ((PushMessage) intent.getParcelableExtra("gcm-content")).getMessage();
				handleIcuMonitorMessage(content);
			}
		}
	};
	
	private final Runnable tokenRefreshTask = new Runnable() {
		@Override
		public void run() {
			final WatchSettings settings = getSettings();
			final WatchSettings.SavedDevice regedName = settings.getDeviceInfo();
			final WatchSettings.DeviceVersionInfo dv = settings.getVersionInfo();
			
			final String regedToken = FcmTokenService.getToken();
			final String registry = FcmTokenService.getTokenHash();
			// Nothing is registered without a saved device or a token, or when the stored hash
			// already equals the current one.
			if(regedName == null || TextUtils.isEmpty(regedToken)) {
				return;
			}
			if(settings.getTokenHash().equals(registry)) {
				return;
			}
			
			final NetAccessToken token = NetAccessToken.load();
			if(token != null) {
				token.getUserId();
			}
			// Pending retries of this task are dropped so only one registration runs.
			mHandler.removeCallbacks(this);
			
			ApiRequest.ResponseCallback listener = new ApiRequest.ResponseCallback() {
				@Override
				public void onCompleted(ApiResponse resp) {
					// Success stores the hash and clears the pending key, then sends capabilities
					// 1 s later if logged in; failure retries in 60 s.
					if(resp.getError() == null) {
						getSettings().setTokenHash(registry);	// Update reged token only if success
						getSettings().putString("K_NEWVER_REGGCMTOKEN", null);
						
						if(NetAccessToken.load() != null) {
							CommonUtils.postRunnable(mHandler, capabilityTask, 1000, true);
						}
					} else {
						mHandler.postDelayed(tokenRefreshTask, 60000);	// Retry in 1 minute
					}
				}
			};

			// The serial is sent only when the stored version info belongs to the registered
			// device's address.
			ApiRequest call = UserApiRequest.registerPushToken(regedToken, DeviceCatalog.Product.toCode(regedName.uuid), (dv != null && dv.devId.equals(regedName.address)) ? dv.serial : null, listener);
			if(call != null) {
				call.sendAsync();
			}
		}
	};
	
	private final Runnable capabilityTask = new Runnable() {
		@Override
		public void run() {
			Logger.info(TAG, "sendCapabilityToServer");
			
			WatchSettings instance = getSettings();
			final WatchSettings.SavedDevice devName = instance.getDeviceInfo();
			WatchSettings.DeviceVersionInfo dv = instance.getVersionInfo();
			
			// Capabilities go with the product code, address and firmware version when known.
			ApiRequest call = UserApiRequest.sendCapability(buildCapabilityFlags(devName, dv), DeviceCatalog.Product.toCode(devName.uuid), devName.address, (dv != null) ? dv.fwVersion : null, new ApiRequest.ResponseCallback() {
				@Override
				public void onCompleted(ApiResponse resp) {
					// An error clears the token hash so the next token trigger registers and
					// reports again.
					if(resp.hasError()) {
						getSettings().setTokenHash(null);
					}
				}
			});
			if(call != null) {
				call.sendAsync();
			}
		}
	};

	// --- setup wizard ---
	/**
	 * The setup wizard's handshake with the watch, a date sync answered through onTimestampUpdated
	 * with the watch's auth code: -1 asks for the code; any other value hands the watch the key
	 * the server's check answered, and the watch answers 0 once it holds it.
	 */
	public boolean sendIcuSignal(int key) {
		// -1 is sent as arg1 0, so it matches updateDeviceTime's message 310, and key 0 is
		// indistinguishable from -1.
		return CommonUtils.sendMessageWithDelay(mLoopThread.waitForHandler(), 310, key == -1 ? 0 : key, 0, null, 0);
	}

	/** The battery level the connected watch needs for a firmware update; 0 when none is connected. */
	public int getRequiredConnectionState() {
		TrackerHost host = mLoopThread;
		// Returns the watch profile's getDelay value, or 0 without a loop thread or profile.
		return (host != null && host.q60Profile != null) ? host.q60Profile.getDelay() : 0;
	}

	/** Reconnects the watch after a firmware restart: a scan unless it is connected already. */
	public boolean restartPpgIfNeeded() {
		// True at once while measuring; otherwise the result of scheduling an immediate scan.
		return snrState == 2 || startScan(0);
	}
}
