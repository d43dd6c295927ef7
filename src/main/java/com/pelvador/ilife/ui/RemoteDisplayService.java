/*
 * Mirrors dashboard values onto a sensor device while remote display is enabled. Dashboard JSON
 * arrives by broadcast through SensorDataReceiver. handleData parses it, and its begin, end and
 * update commands switch streaming on or off or send one item's text through the SensorService
 * bound in onCreate. The device reports the value it wants in BLE measurements, which
 * sensorListener stores in activeValue and pendingValue, and only the dashboard item mapped to
 * that value is sent. An idle timer ends streaming after about six seconds without updates, and
 * lastTexts stops unchanged text from being resent.
 */
package com.pelvador.ilife.ui;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.callback.BleEventAdapter;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.profile.sensor.Q60Measure;
import com.pelvador.bluetooth.le.profile.sensor.Q6xHRMeasure;
import com.pelvador.ilib.WatchSettings.SavedDevice;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilife.iLifeApp;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class RemoteDisplayService extends Service
{
	/**
	 * When remote display has been turned off, it asks for a PPG measurement once per active value
	 * and stops the timer; otherwise it forwards the MA_REMOTE_DATA extra to handleData.
	 */
	public class SensorDataReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equals("com.pelvador.ilife.ui.RemoteDisplayService.data"))
			{				
				if (!isEnabled())
				{
					if (sensorService != null && activeValue != -1)
					{
						sensorService.requestPpgMeasure();
						activeValue = -1;
						stopIdleTimer();
					}				
				} else {					
					String mainValue = intent.getStringExtra("MA_REMOTE_DATA");
					handleData(mainValue);
				}
			}
		}
	}
	
	private static final String TAG = RemoteDisplayService.class.getSimpleName();
	
	private SensorService sensorService;
	
	/**
	 * Value the device last requested (low 7 bits of a measurement), or -1 when none is active.
	 */
	private int activeValue = -1;
	/**
	 * Read by setStreaming(true) to pick the first mode; -1 makes it fall back to pickInitialCode.
	 */
	private int pendingValue = -1;
	/**
	 * Set when the device requests a different value and cleared after the next send, forcing that
	 * send even if the text matches lastTexts.
	 */
	private boolean changed = false;
	/**
	 * Seconds counted by the timer since the last reset; going above 5 ends streaming.
	 */
	private int idleTicks = 0;
	private boolean streaming = false;
	private Timer timer;
	private SavedDevice profile;
	/**
	 * Indexed by position in DashboardData.DASHBOARD_TYPES; findCode returns the entry, so for
	 * example index 9 yields 8.
	 */
	private int[] codeMap = new int[] {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 8, 9, 10, 11, 12, 13
	};
	
	/**
	 * Rows are indexed by the code from findCode, and columns by unit system, 0 for metric and 1
	 * otherwise; resolveValue reads it when no special case applies.
	 */
	private int[][] valueTable = new int[][] {
		{ 1, 1 },
		{ 1, 1 },
		{ 4, 4 },
		{ 5, 6 },
		{ 7, 8 },
		{ 7, 8 },
		{ 7, 8 },
		{ 1, 1 },
		{ 1, 1 },
		{ 13, 15 },
		{ 13, 15 },
		{ 16, 17 },
		{ 16, 17 },
		{ 1, 1 },
		{ 18, 18 },
		{ 18, 18 },
		{ 19, 19 },
		{ 19, 19 }
	};
	
	/**
	 * Last text sent for each value; it is kept non-null so the equals check in handleData works.
	 */
	private String[] lastTexts = new String[27];	
	
	/**
	 * Stores the service and attaches sensorListener once connected; until then handleData and the
	 * receiver skip work that needs sensorService.
	 */
	private ServiceConnection sensorConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			sensorService = ((SensorService.LocalBinder)service).getService();
			sensorService.addBleListener(sensorListener);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			sensorService = null;
		}	
	};
	
	private BleEventAdapter sensorListener = new BleEventAdapter() 
	{		
		@Override
		public void onCharacteristicValue(BleGattConnection gc, UUID uuid, Object hrValueObj) 
		{
			// Measurements are ignored until the data receiver is registered.
			if (dataReceiver == null)
				return;
			
			if (hrValueObj instanceof Q60Measure || hrValueObj instanceof Q6xHRMeasure)
			{
				int value = ((Q60Measure)hrValueObj).getValue();
				
				// The high bits carry the type and the low 7 bits the value; for example 0x905
				// gives type 9 and part 5, the layout toCode builds.
				int type = value >> 8;
				int part = value & 0x7F;
				
				synchronized (this)			
				{
				if (type == DataCode.MEASUREMENT_REMOTE)
				{				
					// Once set, changed stays true until handleData sends, even if a later report
					// returns to the old value.
					if (!changed)
						changed = (activeValue != part);
					
					activeValue = part;
					pendingValue = activeValue;
					
					// A report does not reset a running idle count; only a zero count starts or
					// restarts the timer.
					if (idleTicks <= 0)
						startIdleTimer();
				} else {
					activeValue = -1;
				}
				}
			}
		}

		@Override
		public void onConnectionStateChanged(BleGattConnection gc, BleDevice device, int status, int newState)
		{
			// State 0 clears the requested value, leaves UI config mode if a value was active, and
			// stops the timer.
			if (newState == 0)
			{
				if (activeValue != -1)
				{
					sensorService.setUiConfigMode(false);
					
					activeValue = -1;
					pendingValue = -1;
				}				
				stopIdleTimer();
			}
		}
	};
	
	private SensorDataReceiver dataReceiver = null;
	
	/**
	 * Resets the count and creates the timer only if none exists; the first tick comes after one
	 * second, then one per second, and the sixth tick without a reset calls setStreaming(false).
	 */
	private void startIdleTimer()
	{
		idleTicks = 0;
		
		if (timer != null)
			return;
		
		timer = new Timer();
		TimerTask task = new TimerTask() {			
			@Override
			public void run() {
				idleTicks++;
				if (idleTicks > 5)
				{
					idleTicks = 0;					
					setStreaming(false);
				}
			}
		};
		
		timer.schedule(task, 1000, 1000);
	}
	
	/**
	 * Starting sends the initial control mode, turns on PPG asking once per session and caches the
	 * device profile used for text tweaks; it needs sensorService bound. Stopping clears the
	 * values, stops the timer, releases PPG asking and blanks lastTexts so the next session
	 * resends everything. In both cases UI config mode follows the flag.
	 */
	private void setStreaming(boolean start)
	{
		if (start)
		{
			int dashMode = (pendingValue == -1) ? pickInitialCode() : toCode(pendingValue);
			sensorService.setControlMode(true, dashMode, 1, 0, "");

			startIdleTimer();			
			if (!streaming)
				sensorService.updatePpgAsker(true, TAG);
			streaming = true;			
			profile = ((iLifeApp)getApplication()).getDeviceManager().getDeviceInfo();
		} else {					
			if (sensorService != null)
				sensorService.requestPpgMeasure();
			
			activeValue = -1;
			pendingValue = -1;			
			stopIdleTimer();
			if (streaming && sensorService != null)
				sensorService.updatePpgAsker(false, TAG);
			streaming = false;
			
			for (int i = 0 ; i < 27 ; i++)
				lastTexts[i] = "";
		}
		if (sensorService != null)
			sensorService.setUiConfigMode(start);
	}
	
	private void unregisterDataReceiver()
	{
		if (dataReceiver != null) 
		{		
			unregisterReceiver(dataReceiver);
			dataReceiver = null;
		}
	}
	
	private void unbindSensorService()
	{
		unbindService(sensorConnection);
	}
	
	/**
	 * Returns the codeMap entry for the name's index in DASHBOARD_TYPES, or -1 for an unknown
	 * name.
	 */
	private int findCode(String dashboard)
	{
		int index = -1;
		for (int i = 0 ; i < DashboardData.DASHBOARD_TYPES.length ; i++)
		{
			if (dashboard.equals(DashboardData.DASHBOARD_TYPES[i]))
			{
				index = i;
				break;
			}
		}
		if (index == -1)
			return -1;
		return codeMap[index];
	}
	
	private void bindSensorService() 
	{		
		Intent intent = new Intent(getApplicationContext(), SensorService.class);
			
		// With flags 0 the bind does not create SensorService; the connection arrives only while
		// that service is running.
		bindService(intent, sensorConnection, 0);
	}
	
	private void stopIdleTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		idleTicks = 0;
	}
	
	/**
	 * Picks the lowest set bit among the low 27 bits of getEnabledDays; for example 0b100 gives i
	 * = 2 and code 0x902. With none set it returns toCode(0).
	 */
	private int pickInitialCode()
	{
		iLifeApp app = (iLifeApp)getApplication();
		long options = app.getDeviceManager().getEnabledDays();
		for (int i = 0 ; i < 27 ; i++)
		{
			long code = (long)Math.pow(2, i);
			if ((options & code) == code)
				return toCode(i);
		}
		return toCode(0);
	}
	
	/**
	 * Code 0 returns 2 or 3 when the text contains AM or PM, and code 8 returns 20 or 21 for a max
	 * or min limit; everything else reads valueTable, so code 3 gives 5 in metric and 6 otherwise.
	 */
	private int resolveValue(int code, DashboardData.DashboardItem item, boolean isMetric)
	{
		int remoteData = isMetric ? 0 : 1;
		if (code == 0)
		{
			if (item.value.indexOf("AM") != -1 || item.value.indexOf("am") != -1)
				return 2;
			else if (item.value.indexOf("PM") != -1 || item.value.indexOf("pm") != -1)
				return 3;	
		} else if (code == 8)
		{
			if (item.limitMax)
				return 20;
			else if (item.limitMin)
				return 21;
		}
			
		return valueTable[code][remoteData];
	}
	
	private int toCode(int value)
	{
		// Sets the 0x900 type bits; for example 5 becomes 0x905.
		return (0x900 | value);
	}
	
	private boolean isEnabled()
	{
		iLifeApp app = (iLifeApp)getApplication();
		
		return app.getDeviceManager().isRemoteDisplayEnabled();
	}
	
	private void handleData(final String data)
	{
		// Does nothing until the sensor service is bound, or while its state is not 2.
		if (sensorService == null)
			return;
		
		// only in connected state
		if (sensorService.getSnrState() != 2)
			return;
		
		DashboardData dash = new DashboardData();
		
		if (dash.parse(data))
		{
			// sync cmd (new dash board) for query device state
			if (dash.cmd.equals("begin"))
			{
				setStreaming(true);
			} else if (dash.cmd.equals("end"))
			{
				setStreaming(false);
			} else if (dash.cmd.equals("update"))
			{
				// An update that arrives with no requested value starts streaming instead of
				// sending text.
				if (activeValue == -1)
				{
					setStreaming(true);
				} else {
					idleTicks = 0;
					int which = 0;
					synchronized (this)
					{
						which = activeValue;
					}
					
					boolean isMetric = dash.metric;
					int nitems = dash.getItemCount();
					if (nitems > 0)
					{
						boolean anyLimit = false;
						boolean anyTime = false;
						// The first pass collects flags that force a resend: a limit or
						// disconnected status on the code-8 item, and the presence of a code-2
						// item.
						for (int i = 0 ; i < nitems ; i++)
						{
							DashboardData.DashboardItem item = dash.getItem(i);
							int type = findCode(item.name);
							if (type == 8)
							{
								anyLimit = (item.limitMax || item.limitMin || (item.status.contentEquals("disconnected")));
							} else if (type == 2)
							{
								anyTime = true;
							}								
						}
						for (int i = 0 ; i < nitems ; i++)
						{
							DashboardData.DashboardItem item = dash.getItem(i);
							int type = findCode(item.name);
							if (type == -1)
								continue;
							
							// Only the item mapped to the requested value is sent, at most one per
							// update.
							if (type != which)
								continue;
							
							// Skips identical text unless the request changed or a limit or time
							// item is present.
							if (lastTexts[which].equals(item.value) && !changed && !anyLimit && !anyTime)
								continue;
							
							int remoteData = resolveValue(which, item, isMetric);
							// QUICK_LED_WATCH and PROFILE_WRISTBAND_X drop spaces from code-8
							// text, and QUICK_LED_WATCH turns code-0 text such as "10:30 PM" into
							// " 10:30".
							if (profile != null)
							{
								if (BleUuids.QUICK_LED_WATCH.equals(profile.uuid))
								{
									if (type == 8)
									{
										item.value = item.value.replace(" ", "");
									} else if (type == 0)
									{
										item.value = " " + item.value.replace(" PM", "").replace(" AM", "");
									}
								} else if (BleUuids.PROFILE_WRISTBAND_X.equals(profile.uuid)){
									if (type == 8)
									{
										item.value = item.value.replace(" ", "");
									}
								}
							}
							if (sensorService != null)
							{
								// The fourth argument is 1 when any limit flag is set.
								sensorService.setControlMode(false, toCode(which), remoteData, anyLimit ? 1 : 0, item.value);								
								
								synchronized (this)
								{
									lastTexts[which] = item.value;
								}								
								changed = false;
							}
							break;
						}				    	
					}
				}
			}
		}
	}
	
	private void registerDataReceiver()
	{
    	if (dataReceiver == null)
    	{
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pelvador.ilife.ui.RemoteDisplayService.data");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);
            dataReceiver = new SensorDataReceiver();            
            registerReceiver(dataReceiver, filter);
    	}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate()
	{
    	for (int i = 0 ; i < 27 ; i++)
    		lastTexts[i] = new String();
    	
		bindSensorService();
		
		registerDataReceiver();
		
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// The receiver goes first so no new data reaches handleData; streaming is stopped while
		// sensorService is still bound, and only then is the listener removed and the service
		// unbound.
		unregisterDataReceiver();
		
		if (sensorService != null)
		{
			if (streaming)
				setStreaming(false);
			if (activeValue != -1)
			{
				sensorService.requestPpgMeasure();
				activeValue = -1;
			}
			sensorService.removeBleListener(sensorListener);
			unbindSensorService();	
		}	
		
		stopIdleTimer();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{				
		return super.onStartCommand(intent, flags, startId);
	}
}
