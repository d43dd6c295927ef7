/*
 * Wraps the app's default SharedPreferences in typed getters and setters for the user profile,
 * reminders, display, brightness, heart-rate and paired-device state, plus static helpers for time
 * and age. Instances come only from getInstance or getInstanceWithMigration, and each call builds
 * a new wrapper over the same preferences, so state is shared through storage alone; the migrating
 * factory also restores or clears the stored sensor device. Devices are kept as slash-joined
 * strings under SENSOR_DEVICE and SENSOR_DEVICE_HRM, and several defaults (watch status, LED
 * seconds, HR type, message layout) depend on the stored device UUID and firmware version.
 * buildWatchInfo gathers these values through the apply* methods into one DeviceSettings object,
 * and adds a display-item image for compatible devices. The gender, units and goal setters call
 * notifySettingsChanged, which hands this object to DataManager.exportRecords, when the value read
 * before the write differs from the argument.
 */
package com.pelvador.ilib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import app.util.CommonUtils;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.profile.jpod.JPodProfile;
import com.pelvador.bluetooth.le.profile.sensor.DeviceSettings;
import com.pelvador.bluetooth.le.profile.sensor.SettingsBlock;
import com.pelvador.ilife.R;
import com.pelvador.ilib.service.CalorieCalculator;
import com.pelvador.ilib.storage.DataManager;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class WatchSettings
{
	/**
	 * Only index 0 is read in this class: 170 is getProfileHeight's fallback when no height is
	 * stored.
	 */
	public static final int[] DEFAULT_HEIGHTS = {170, 242, 61};
	public static final int[] DEFAULT_HEIGHTS_FT = {5, 8, 2};
	/**
	 * Index 0 (60) is getProfileWeight's fallback, and so also what getWeightIfSet(false) returns
	 * when no weight has been stored.
	 */
	public static final int[] DEFAULT_WEIGHTS = {60, 161, 9};
	public static final int[] DEFAULT_WEIGHTS_LB = {140, 356, 40};
	public static final int[] DEFAULT_DECIMALS = {0, 9, 0};
	public static final int[] DEFAULT_INCHES = {0, 11, 0};
	public static final int[] DEFAULT_UV_LEVELS = {8, 11, 3};

	/**
	 * appContext holds the application context, so keeping it here does not keep an Activity
	 * alive; preferences is the default preferences file that every getter and setter below reads
	 * and writes.
	 */
	private Context appContext;
	private SharedPreferences preferences;

	/**
	 * Private, so instances come only from the static factories, and both of them reject a null
	 * context before this runs.
	 */
	private WatchSettings(Context context)
	{
		appContext = context.getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * A non-static inner class, so a packet is created through a WatchSettings instance;
	 * getAuthPacket fills all three fields.
	 */
	public class AuthPacket
	{
		public long type;
		public long code;
		public byte[] payload;
	}

	/**
	 * One paired device as written by saveDevice and parsed back by getDeviceInfoFor: type UUID,
	 * address and display name.
	 */
	public static class SavedDevice
	{
		public UUID uuid;
		public String address;
		public String name;

		/**
		 * UUID.fromString throws IllegalArgumentException for a malformed string; getDeviceInfoFor
		 * passes the stored first field straight into this constructor.
		 */
		public SavedDevice(String typeString, String addr, String name)
		{
			this(UUID.fromString(typeString), addr, name);
		}

		public SavedDevice(UUID type, String addr, String name)
		{
			uuid = type;
			address = addr;
			// A null name becomes an empty string, so right after construction name is never null
			// when toString or saveDevice read it.
			this.name = name != null ? name : "";
		}

		public boolean isSupported()
		{
			return BleUuids.isSupported(uuid);
		}

		/**
		 * saveDevice ignores devices that fail this check; an empty name still counts as complete.
		 */
		public boolean isComplete()
		{
			return uuid != null && !TextUtils.isEmpty(address);
		}

		@Override
		public String toString()
		{
			return String.format("{addr=%s, name=%s, type=%s}", address, name, uuid);
		}
	}

	/**
	 * Firmware and hardware identity of the registered watch. It is Serializable so getVersionInfo
	 * can read it from the JpodVerInfo.dat object file, which it then re-saves as the JSON string
	 * under SENSOR_QBVERINFO and deletes.
	 */
	public static class DeviceVersionInfo implements Serializable
	{
		public String devId;
		public String model;
		public String serial;
		public String fwVersion;
		public String hwVersion;
		/**
		 * -1 means no code has been received; isAuthorized treats any value of 0 or more as
		 * authorized.
		 */
		public long authCode;

		/**
		 * Package-private; getVersionInfo rebuilds the stored JSON through this constructor.
		 */
		DeviceVersionInfo(String jsonStr)
		{
			parseJson(jsonStr);
		}

		public DeviceVersionInfo()
		{
			// -1 is the same "no code" marker that clear() and parseJson's default use.
			authCode = -1;
		}

		private void parseJson(String jsonStr)
		{
			try
			{
				// optString yields an empty string for a missing key, so a successful parse always
				// leaves devId non-null; getVersionInfo relies on a null devId to recognise a
				// failed parse. A missing "auth" key gives -1.
				JSONObject obj = new JSONObject(jsonStr);
				devId = obj.optString("devId");
				model = obj.optString("model");
				serial = obj.optString("serial");
				fwVersion = obj.optString("fwVer");
				hwVersion = obj.optString("hwVer");
				authCode = obj.optLong("auth", -1);
			}
			catch (Exception e)
			{
				// Any parse failure, such as text that is not a JSON object, resets every field,
				// and the resulting null devId makes getVersionInfo return null.
				clear();
			}
		}

		/**
		 * The key names here must match those read in parseJson (fwVer, hwVer, auth); renaming one
		 * side alone loses that field on the next read.
		 */
		private String toJson()
		{
			try
			{
				JSONObject obj = new JSONObject();
				obj.put("devId", devId);
				obj.put("model", model);
				obj.put("serial", serial);
				obj.put("fwVer", fwVersion);
				obj.put("hwVer", hwVersion);
				obj.put("auth", authCode);
				return obj.toString();
			}
			catch (Exception e)
			{
				// Parsing this empty object later gives empty strings for every field and -1 for
				// authCode.
				return "{}";
			}
		}

		public void clear()
		{
			devId = model = serial = null;
			hwVersion = fwVersion = null;
			authCode = -1;
		}
	}

	/**
	 * Returns null for a null context rather than throwing. Unlike getInstanceWithMigration, it
	 * never touches the stored device keys.
	 */
	public static WatchSettings getInstance(Context context)
	{
		WatchSettings settings = null;
		if (context != null)
		{
			settings = new WatchSettings(context);
		}
		return settings;
	}

	/**
	 * Same null handling as getInstance, but migrateSettings runs before the instance is returned
	 * and may rewrite or clear SENSOR_DEVICE.
	 */
	public static WatchSettings getInstanceWithMigration(Context context)
	{
		if (context == null)
			return null;
		WatchSettings settings = new WatchSettings(context);
		settings.migrateSettings();
		return settings;
	}

	/**
	 * The order matters. A LEGACY_BAND device is cleared first; then any SENSOR_DEVICE_TMP backup
	 * left by backupSensorDevice is put back, which can bring a device back; only then is the
	 * result checked against the DFU-incomplete list using the address plus "-SWZ", and a match
	 * clears the device again.
	 */
	private void migrateSettings()
	{
		SavedDevice devInfo = getDeviceInfo();
		if (devInfo != null && BleUuids.LEGACY_BAND.equals(devInfo.uuid))
			resetSensorDevice();
		restoreSensorDevice();
		SavedDevice restored = getDeviceInfo();
		if (restored != null && hasDfuIncomplete(restored.address + "-SWZ"))
			resetSensorDevice();
	}

	/**
	 * @return seconds since midnight, or -1 if hour or minute is negative
	 */
	public static int toSeconds(int hours, int minutes)
	{
		return hours > -1 && minutes > -1 ? (hours * 60 + minutes) * 60 : -1;
	}

	/**
	 * Subtracts 25 from the current year on the device clock; getBirthday and getProfileAge use it
	 * as the fallback birth year.
	 */
	public static int getDefaultBirthYear()
	{
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 25);
		calendar.get(Calendar.YEAR);
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * month is 0-based, as with Calendar.MONTH, which matches the 0-based month getBirthday
	 * stores. The age is the difference in years, less one if this year's birthday has not yet
	 * come. Example: born month 5 day 10, today month 5 day 9 thirty years later gives 30 - 1 =
	 * 29. calendar.set normalises an out-of-range day or month before the comparison, and a
	 * negative result for a future date is clamped to 0.
	 */
	public static int calculateAge(int year, int month, int day)
	{
		GregorianCalendar calendar = new GregorianCalendar();
		int curYear = calendar.get(Calendar.YEAR);
		int curMonth = calendar.get(Calendar.MONTH);
		int curDay = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.set(year, month, day);
		int age = curYear - calendar.get(Calendar.YEAR);
		if (curMonth < calendar.get(Calendar.MONTH)
				|| curMonth == calendar.get(Calendar.MONTH) && curDay < calendar.get(Calendar.DAY_OF_MONTH))
		{
			age--;
		}
		return age < 0 ? 0 : age;
	}

	/**
	 * Returns seconds, not milliseconds. If the package lookup throws, the current time in seconds
	 * is used instead.
	 */
	public long getInstallTime()
	{
		long installTime = 0;
		PackageManager pkgManager = appContext.getPackageManager();
		try
		{
			PackageInfo info = pkgManager.getPackageInfo(appContext.getPackageName(), 0);
			installTime = info.firstInstallTime / 1000;
		}
		catch (Exception e)
		{
			installTime = System.currentTimeMillis() / 1000;
		}

		return installTime;
	}

	/**
	 * Stores the argument as given under setting_google_fit, which isLegacyOnly reads back.
	 */
	public void disableGoogleFit(boolean enabled)
	{
		preferences.edit().putBoolean("setting_google_fit", enabled).commit();
	}

	private boolean isStatusSupported(int stat)
	{
		return false;
	}

	/**
	 * Records the weight through DataManager.saveDayValue as an int of val * 1000, stamped with
	 * the current time in Unix seconds; e.g., 72.5 becomes 72500.
	 */
	private void syncWeightToHealth(float val)
	{
		Calendar c = Calendar.getInstance();
		long unix = CommonUtils.toUnixSeconds(c.getTime());
		DataManager dataManager = new DataManager(appContext);
		int m_weight = (int) (val * 1000.0f);
		dataManager.saveDayValue(m_weight, unix);
	}

	/**
	 * Three steps in order: persist the float, reset the Google Fit weight-update flag, then log
	 * the value for today through syncWeightToHealth.
	 */
	public final void setProfileWeight(float val)
	{
		preferences.edit().putFloat("setting_profile_weight", val).commit();
		clearGoogleFitWeight(true);

		syncWeightToHealth(val);
	}

	public final void clearGoogleFitWeight(boolean disabledFlag)
	{
		preferences.edit().putBoolean("setting_google_fit_update_weight", false).commit();
	}

	public final float getProfileWeight()
	{
		return preferences.getFloat("setting_profile_weight", DEFAULT_WEIGHTS[0]);
	}

	/**
	 * With isSet false this returns the stored weight or the 60 default. With isSet true it
	 * returns -1 when no weight was ever stored, so callers can tell "unset" apart from the
	 * default.
	 */
	public final float getWeightIfSet(boolean isSet)
	{
		if (!isSet || preferences.contains("setting_profile_weight"))
			return getProfileWeight();
		return -1.0f;
	}

	public final void setProfileHeight(float val)
	{
		preferences.edit().putFloat("setting_profile_height", val).commit();
	}

	public final float getProfileHeight()
	{
		return preferences.getFloat("setting_profile_height", DEFAULT_HEIGHTS[0]);
	}

	/**
	 * Same pattern as getWeightIfSet: -1 only when isSet is true and no height key exists.
	 */
	public final float getHeightIfSet(boolean isSet)
	{
		if (!isSet || preferences.contains("setting_profile_height"))
			return getProfileHeight();
		return -1.0f;
	}

	public final void setProfileName(String val)
	{
		preferences.edit().putString("setting_profile_name", val).commit();
	}

	public final String getProfileName()
	{
		return preferences.getString("setting_profile_name", "");
	}

	/**
	 * The "not stored" case returns null here instead of -1.
	 */
	public final String getProfileNameIfSet(boolean isSet)
	{
		if (!isSet || preferences.contains("setting_profile_name"))
			return getProfileName();
		return null;
	}

	public final void setProfileInit(boolean val)
	{
		preferences.edit().putBoolean("setting_profile_init", val).commit();
	}

	public final boolean isProfileInit()
	{
		return preferences.getBoolean("setting_profile_init", false);
	}

	/**
	 * The old value is read before the write so the change test compares old with new. equals is
	 * case-sensitive, so replacing "male" with "Male" also triggers an export through
	 * notifySettingsChanged.
	 */
	public final void setProfileGender(String val)
	{
		String orig_val = getProfileGender();
		preferences.edit().putString("setting_profile_gender", val).commit();
		if (!orig_val.equals(val))
			notifySettingsChanged();
	}

	public final String getProfileGender()
	{
		return preferences.getString("setting_profile_gender", "male");
	}

	/**
	 * null only when isSet is true and no gender key exists; otherwise the stored value or "male".
	 */
	public final String getGenderIfSet(boolean isSet)
	{
		if (!isSet || preferences.contains("setting_profile_gender"))
			return getProfileGender();
		return null;
	}

	/**
	 * The fallback age comes from getDefaultBirthYear with month index 1 and day 1, so it is 25
	 * once today is on or after that month and day, and 24 before it.
	 */
	public final int getProfileAge()
	{
		int year = getDefaultBirthYear();
		return preferences.getInt("setting_profile_age", calculateAge(year, 1, 1));
	}

	/**
	 * The hour and the minute go through two separate commits, so a reader between them can see
	 * the new hour paired with the old minute.
	 */
	public final void setSleepStartTime(int hour, int minute)
	{
		preferences.edit().putInt("setting_auto_sleep_mode_start_hh", hour).commit();
		preferences.edit().putInt("setting_auto_sleep_mode_start_mm", minute).commit();
	}

	/**
	 * Returns {hour, minute}, 22:00 when nothing is stored; applyAutoSleep converts the pair with
	 * toSeconds.
	 */
	public final int[] getAutoSleepStart()
	{
		int[] data = {22, 0};
		data[0] = preferences.getInt("setting_auto_sleep_mode_start_hh", 22);
		data[1] = preferences.getInt("setting_auto_sleep_mode_start_mm", 0);
		return data;
	}

	public final void setSleepEndTime(int hour, int minute)
	{
		preferences.edit().putInt("setting_auto_sleep_mode_end_hh", hour).commit();
		preferences.edit().putInt("setting_auto_sleep_mode_end_mm", minute).commit();
	}

	/**
	 * Returns {hour, minute}, 07:00 when nothing is stored. With the default 22:00 start the range
	 * crosses midnight; no ordering of start and end is enforced here.
	 */
	public final int[] getAutoSleepEnd()
	{
		int[] data = {7, 0};
		data[0] = preferences.getInt("setting_auto_sleep_mode_end_hh", 7);
		data[1] = preferences.getInt("setting_auto_sleep_mode_end_mm", 0);
		return data;
	}

	public final void setAutoSleepMode(boolean val)
	{
		preferences.edit().putBoolean("setting_auto_sleep_mode", val).commit();
	}

	public final boolean isAutoSleepEnabled()
	{
		return preferences.getBoolean("setting_auto_sleep_mode", true);
	}

	public final void setMoveReminder(boolean val)
	{
		preferences.edit().putBoolean("setting_move_reminder", val).commit();
	}

	public final int getMoveReminderTime()
	{
		return preferences.getInt("setting_move_reminder_time", 30);
	}

	public final void setMoveReminderTime(int val)
	{
		preferences.edit().putInt("setting_move_reminder_time", val).commit();
	}

	public final void setWeightReminder(boolean bool)
	{
		preferences.edit().putBoolean("setting_weight_reminder", bool).commit();
	}

	public final void setWeightReminderTime(int hour, int minute)
	{
		preferences.edit().putInt("setting_weight_reminder_hh", hour).commit();
		preferences.edit().putInt("setting_weight_reminder_mm", minute).commit();
	}

	public final void setGoalReminderA(boolean b)
	{
		preferences.edit().putBoolean("setting_goal_reminder_a", b).commit();
	}

	public final boolean isMoveReminder()
	{
		return preferences.getBoolean("setting_move_reminder", true);
	}

	public final boolean isWeightReminder()
	{
		return preferences.getBoolean("setting_weight_reminder", true);
	}

	public final boolean isGoalReminderA()
	{
		return preferences.getBoolean("setting_goal_reminder_a", true);
	}

	public final boolean isGoalReminderB()
	{
		return preferences.getBoolean("setting_goal_reminder_b", true);
	}

	public final void setGoalReminderB(boolean b)
	{
		preferences.edit().putBoolean("setting_goal_reminder_b", b).commit();
	}

	/**
	 * 
	 * @return int[0] hour, [1] minute
	 */
	public final int[] getWeightReminderTime()
	{
		int[] data = {16, 0};
		data[0] = preferences.getInt("setting_weight_reminder_hh", 21);
		data[1] = preferences.getInt("setting_weight_reminder_mm", 0);
		return data;
	}

	public final void setGoalReminderATime(int hour, int minute)
	{
		preferences.edit().putInt("setting_goal_reminder_a_hh", hour).commit();
		preferences.edit().putInt("setting_goal_reminder_a_mm", minute).commit();
	}

	/**
	 * Returns the stored pair or 16:00; applyGoalReminders reads it only while reminder A is
	 * enabled.
	 */
	public final int[] getGoalReminderA()
	{
		int[] data = {16, 0};
		data[0] = preferences.getInt("setting_goal_reminder_a_hh", 16);
		data[1] = preferences.getInt("setting_goal_reminder_a_mm", 0);
		return data;
	}

	public final void setGoalReminderBTime(int hour, int minute)
	{
		preferences.edit().putInt("setting_goal_reminder_b_hh", hour).commit();
		preferences.edit().putInt("setting_goal_reminder_b_mm", minute).commit();
	}

	/**
	 * Returns the stored pair or 20:00; applyGoalReminders reads it only while reminder B is
	 * enabled.
	 */
	public final int[] getGoalReminderB()
	{
		int[] data = {20, 0};
		data[0] = preferences.getInt("setting_goal_reminder_b_hh", 20);
		data[1] = preferences.getInt("setting_goal_reminder_b_mm", 0);
		return data;
	}

	public final void setStyle(String val)
	{
		preferences.edit().putString("setting_style", val).commit();
	}

	public final String getStyle()
	{
		return preferences.getString("setting_style", "1");
	}

	/**
	 * Integer.valueOf throws NumberFormatException when a non-numeric style string is stored; the
	 * default "1" gives 1.
	 */
	public final int getStyleId()
	{
		return Integer.valueOf(getStyle());
	}

	public final boolean isModeDisplay()
	{
		return preferences.getBoolean("setting_mode_display", true);
	}

	public final boolean isPlanGuideOnce()
	{
		return preferences.getBoolean("plan_guide_once", true);
	}

	public final void setPlanGuideOnce(boolean b)
	{
		preferences.edit().putBoolean("plan_guide_once", b).commit();
	}

	public final void setModeDisplay(boolean val)
	{
		preferences.edit().putBoolean("setting_mode_display", val).commit();
	}

	/**
	 * Resolution order: a device in the VERTICAL_WATCH family always gets VERTICAL, whatever is
	 * stored. Otherwise a stored value wins. With nothing stored, zh, ja and ko locales default to
	 * VERTICAL and every other language to HORIZONTAL. applyOrientation turns the result into
	 * setFlag800.
	 */
	public final String getMessageDisplay()
	{
		String lang = appContext.getResources().getConfiguration().locale.getLanguage();

		if (isWearableDevice())
			return "VERTICAL";
		else if (!lang.equals("zh") && !lang.equals("ja") && !lang.equals("ko"))
			return preferences.getString("setting_message_display", "HORIZONTAL");
		else
			return preferences.getString("setting_message_display", "VERTICAL");
	}

	public final void setMessageDisplay(String val)
	{
		preferences.edit().putString("setting_message_display", val).commit();
	}

	public final boolean isGestureScreenOn()
	{
		return preferences.getBoolean("setting_gesture_screen_on", true);
	}

	public final void setGestureScreenOn(boolean val)
	{
		preferences.edit().putBoolean("setting_gesture_screen_on", val).commit();
	}

	public final int getMessageShakeTimes()
	{
		return preferences.getInt("setting_message_shake_times", 2);
	}

	public final void setMessageShakeTimes(int val)
	{
		preferences.edit().putInt("setting_message_shake_times", val).commit();
	}

	public final void setWakeScreen(String val)
	{
		preferences.edit().putString("setting_wake_screen", val).commit();
	}

	public final String getWakeScreen()
	{
		return preferences.getString("setting_wake_screen", "SINGLE");
	}

	public final void setMessageShake(String val)
	{
		preferences.edit().putString("setting_message_shake", val).commit();
	}

	/**
	 * Maps the small statuses 0, 1 and 2 to 0, 16 and 20. Any other value, including negatives and
	 * the defaults 16 and 120 from getWatchStatus, passes through unchanged. Example: stored 2
	 * gives 20.
	 */
	public final int getMappedWatchStatus()
	{
		int stat = getWatchStatus();

		if (stat >= 0 && stat < 3)
		{
			if (stat == 0)
				stat = 0;
			else if (stat == 2)
				stat = 20;
			else if (stat == 1)
				stat = 16;
		}
		return stat;
	}

	/**
	 * Runs first in buildWatchInfo and does nothing unless both version info and a stored device
	 * exist. For JPOD firmware comparing above 3.3.1804.09P and for the MINI, HR and VERTICAL
	 * watch types, a status of 1 or 2 is removed; for every other type a status of 0x20 (32) or
	 * more is removed. Once the key is gone, getWatchStatus falls back to its per-device default.
	 */
	private void clearWatchStatus()
	{
		int stat = getWatchStatus();
		DeviceVersionInfo info = getVersionInfo();
		SavedDevice devInfo = getDeviceInfo();
		if (info == null || devInfo == null)
			return;

		String fw = info.fwVersion;
		UUID type = devInfo.uuid;

		boolean shouldRemove;

		if (BleUuids.JPOD_WATCH.equals(type) && JPodProfile.compareVersions(fw, "3.3.1804.09P") > 0
				|| BleUuids.MINI_WATCH.equals(type) || BleUuids.HR_WATCH.equals(type)
				|| BleUuids.VERTICAL_WATCH.equals(type) || BleUuids.VERTICAL_WATCH_2.equals(type)
				|| BleUuids.VERTICAL_WATCH_3.equals(type) || BleUuids.VERTICAL_WATCH_4.equals(type))
		{
			shouldRemove = stat > 0 && stat < 3 || isStatusSupported(stat);
		}
		else
		{
			shouldRemove = stat >= 0x20 || stat >= 0x80;
		}

		if (shouldRemove)
		{
			preferences.edit().remove("workout_hr_watch_status").commit();
		}
	}

	public final void setWatchStatus(int val)
	{
		preferences.edit().putInt("workout_hr_watch_status", val).commit();
	}

	/**
	 * Without both version info and a device, the default is 1. The MINI, HR and VERTICAL types,
	 * and any other type whose firmware compares above 3.3.1804.09P, get 120. Any remaining type
	 * gets 16 when the version ends in "M" or compares above 1.0.1609.06P, and 1 otherwise. A
	 * stored workout_hr_watch_status overrides all of this.
	 */
	public final int getWatchStatus()
	{
		DeviceVersionInfo info = getVersionInfo();
		SavedDevice devInfo = getDeviceInfo();
		int defStatus = 1;
		if (info != null && devInfo != null)
		{
			String fw = info.fwVersion;
			// An empty fwVersion makes charAt throw StringIndexOutOfBoundsException.
			// saveVersionInfo only stores info whose fwVersion is non-empty.
			String lastChar = Character.toString(fw.charAt(fw.length() - 1));
			UUID type = devInfo.uuid;
			if (!BleUuids.MINI_WATCH.equals(type) && !BleUuids.HR_WATCH.equals(type)
					&& !BleUuids.VERTICAL_WATCH.equals(type) && !BleUuids.VERTICAL_WATCH_2.equals(type)
					&& !BleUuids.VERTICAL_WATCH_3.equals(type) && !BleUuids.VERTICAL_WATCH_4.equals(type)
					&& JPodProfile.compareVersions(fw, "3.3.1804.09P") <= 0)
			{
				if (lastChar.equals("M") || JPodProfile.compareVersions(fw, "1.0.1609.06P") > 0)
					defStatus = 16;
			}
			else
			{
				defStatus = 120;
			}
		}
		return preferences.getInt("workout_hr_watch_status", defStatus);
	}

	public final void setBandVersion(String val)
	{
		preferences.edit().putString("about_band_version", val).commit();
	}

	public final void setBandSn(String val)
	{
		preferences.edit().putString("about_band_sn", val).commit();
	}

	/**
	 * Uses the same old-versus-new check as setProfileGender. isMetric and applyUnitsMetric
	 * compare case-insensitively with "metric", so any other string counts as non-metric.
	 */
	public final void setUnits(String val)
	{
		String units = getUnits();
		preferences.edit().putString("setting_units", val).commit();
		if (!units.equals(val))
			notifySettingsChanged();
	}

	public final String getUnits()
	{
		return preferences.getString("setting_units", "metric");
	}

	public boolean isMetric()
	{
		return getUnits().compareToIgnoreCase("metric") == 0;
	}

	/**
	 * The export runs only when the new step goal differs from the one stored before.
	 */
	public final void setGoalSteps(int val)
	{
		int steps = getGoalSteps();
		preferences.edit().putInt("setting_goal_steps", val).commit();
		if (steps != val)
			notifySettingsChanged();
	}

	public final int getGoalSteps()
	{
		return preferences.getInt("setting_goal_steps", 10000);
	}

	public final void setGoalStepsSwitch(boolean val)
	{
		preferences.edit().putBoolean("setting_goal_steps_switch", val).commit();
	}

	public final boolean isGoalStepsSwitch()
	{
		return preferences.getBoolean("setting_goal_steps_switch", true);
	}

	/**
	 * The value is stored divided by 1000 and getGoalCalories multiplies it back, so only whole
	 * thousands survive: 2500500 stores 2500 and reads back as 2500000. The change test compares
	 * the scaled-back old value with the raw argument.
	 */
	public final void setGoalCalories(int val)
	{
		int cal = getGoalCalories();
		preferences.edit().putInt("setting_goal_calories", val / 1000).commit();
		if (cal != val)
			notifySettingsChanged();
	}

	public final int getGoalCalories()
	{
		// With nothing stored this returns 2500 * 1000 = 2500000.
		return preferences.getInt("setting_goal_calories", 2500) * 1000;
	}

	public final void setGoalCaloriesSwitch(boolean val)
	{
		preferences.edit().putBoolean("setting_goal_calories_switch", val).commit();
	}

	public final boolean isGoalCaloriesSwitch()
	{
		return preferences.getBoolean("setting_goal_calories_switch", true);
	}

	/**
	 * Creates a new DataManager on each call and hands it this settings object to export from.
	 */
	public void notifySettingsChanged()
	{
		new DataManager(appContext).exportRecords(this);
	}

	public final void setClockFace(boolean val)
	{
		preferences.edit().putBoolean("setting_clock_face", val).commit();
	}

	public final boolean isClockFace()
	{
		return preferences.getBoolean("setting_clock_face", true);
	}

	public final void setWearDirection(String val)
	{
		preferences.edit().putString("setting_wear_direction", val).commit();
	}

	public final String getWearDirection()
	{
		return preferences.getString("setting_wear_direction", "OBVERSE");
	}

	public final void setConnectionLostAlert(boolean val)
	{
		preferences.edit().putBoolean("setting_connection_lost_alert", val).commit();
	}

	public final boolean isConnectionLostAlert()
	{
		return preferences.getBoolean("setting_connection_lost_alert", true);
	}

	public final void setConnectionLostTts(boolean val)
	{
		preferences.edit().putBoolean("setting_connection_lost_tts", val).commit();
	}

	public final boolean isConnectionLostTts()
	{
		return preferences.getBoolean("setting_connection_lost_tts", false);
	}

	public final void setUvAlert(boolean val)
	{
		preferences.edit().putBoolean("setting_uv_alert", val).commit();
	}

	public final boolean isUvAlert()
	{
		return preferences.getBoolean("setting_uv_alert", true);
	}

	public final void setUvLevel(int val)
	{
		preferences.edit().putInt("setting_uv_level", val).commit();
	}

	public final int getUvLevel()
	{
		return preferences.getInt("setting_uv_level", 8);
	}

	public final void setLedSeconds(int val)
	{
		preferences.edit().putInt("setting_device_led_sec", val).commit();
	}

	/**
	 * A stored 20, which is also the value read when nothing is stored, is treated as "not
	 * chosen". With a device present it is replaced by a per-type value: 10 for DEFAULT_BAND, 5
	 * for LED_BAND and the watch types, 8 otherwise. That value is written back, so later calls
	 * read it directly. Without a device, 20 is returned unchanged, and an explicitly stored 20 is
	 * treated the same way.
	 */
	public final int resolveLedSeconds()
	{
		int ledSec = preferences.getInt("setting_device_led_sec", 20);
		SavedDevice device = getDeviceInfo();
		if (ledSec == 20 && device != null)
		{
			if (BleUuids.DEFAULT_BAND.equals(device.uuid))
				ledSec = 10;
			else if (BleUuids.LED_BAND.equals(device.uuid) || BleUuids.JPOD_WATCH.equals(device.uuid)
					|| BleUuids.MINI_WATCH.equals(device.uuid) || BleUuids.HR_WATCH.equals(device.uuid)
					|| BleUuids.VERTICAL_WATCH.equals(device.uuid) || BleUuids.VERTICAL_WATCH_2.equals(device.uuid)
					|| BleUuids.VERTICAL_WATCH_3.equals(device.uuid) || BleUuids.VERTICAL_WATCH_4.equals(device.uuid))
				ledSec = 5;
			else
				ledSec = 8;
			setLedSeconds(ledSec);
		}
		// After setLedSeconds the key exists, so this read returns the value just written.
		return preferences.getInt("setting_device_led_sec", ledSec);
	}

	public final void setBrightSchedule(int startHour, int startMinute, int endHour, int endMinute)
	{
		preferences.edit().putInt("setting_bright_start_hh", startHour).commit();
		preferences.edit().putInt("setting_bright_start_mm", startMinute).commit();
		preferences.edit().putInt("setting_bright_end_hh", endHour).commit();
		preferences.edit().putInt("setting_bright_end_mm", endMinute).commit();
	}

	/**
	 * Returns {startHour, startMinute, endHour, endMinute}. With nothing stored it is 08:00 to
	 * 18:00, because the getInt fallbacks replace all four initial entries.
	 */
	public final int[] getBrightSchedule()
	{
		int[] data = {10, 0, 18, 0};
		data[0] = preferences.getInt("setting_bright_start_hh", 8);
		data[1] = preferences.getInt("setting_bright_start_mm", 0);
		data[2] = preferences.getInt("setting_bright_end_hh", 18);
		data[3] = preferences.getInt("setting_bright_end_mm", 0);
		return data;
	}

	public final void setBrightSport(int val)
	{
		preferences.edit().putInt("setting_bright_sport_level", val).commit();
	}

	public final int getBrightSport()
	{
		int level = preferences.getInt("setting_bright_sport_level", 5);
		return level;
	}

	public final void setBrightTime(int val)
	{
		preferences.edit().putInt("setting_bright_time_level", val).commit();
	}

	public final int getBrightTimeLevel()
	{
		return preferences.getInt("setting_bright_time_level", 5);
	}

	public final void setBrightOther(int val)
	{
		preferences.edit().putInt("setting_bright_other_level", val).commit();
	}

	public final int getBrightOtherLevel()
	{
		return preferences.getInt("setting_bright_other_level", 5);
	}

	public final void setPrivacyGpsTime(long val)
	{
		preferences.edit().putLong("setting_privacy_gps_time", val).commit();
	}

	public final long getPrivacyGpsTime()
	{
		return preferences.getLong("setting_privacy_gps_time", -1);
	}

	public final void setPrivacyDiaryTime(long val)
	{
		preferences.edit().putLong("setting_privacy_diary_time", val).commit();
	}

	public final long getPrivacyDiaryTime()
	{
		return preferences.getLong("setting_privacy_diary_time", 0);
	}

	public final void setWorkoutHrType(int val)
	{
		preferences.edit().putInt("workout_hr_type", val).commit();
	}

	/**
	 * The default depends on the device type: 18 for the INTERNAL_HR_BAND family, 19 for the
	 * AUTO_HR_BAND models and every watch type, and 17 for any other type or when no device is
	 * stored. A stored workout_hr_type overrides it.
	 */
	public final int getWorkoutHrType()
	{
		SavedDevice device = getDeviceInfo();
		int defHrType;

		if (device != null)
		{
			UUID type = device.uuid;
			if (BleUuids.INTERNAL_HR_BAND.equals(type) || BleUuids.INTERNAL_HR_BAND_2.equals(type)
					|| BleUuids.INTERNAL_HR_BAND_3.equals(type) || BleUuids.INTERNAL_HR_BAND_4.equals(type))
			{
				defHrType = 18;
			}
			else if (BleUuids.AUTO_HR_BAND.equals(type) || BleUuids.AUTO_HR_BAND_2.equals(type)
					|| BleUuids.JPOD_WATCH.equals(type) || BleUuids.MINI_WATCH.equals(type)
					|| BleUuids.HR_WATCH.equals(type) || BleUuids.VERTICAL_WATCH.equals(type)
					|| BleUuids.VERTICAL_WATCH_2.equals(type) || BleUuids.VERTICAL_WATCH_3.equals(type)
					|| BleUuids.VERTICAL_WATCH_4.equals(type))
			{
				defHrType = 19;
			}
			else
			{
				defHrType = 17;
			}
		}
		else
		{
			defHrType = 17;
		}
		return preferences.getInt("workout_hr_type", defHrType);
	}

	public final void setWorkoutAutoHr(boolean val)
	{
		preferences.edit().putBoolean("workout_auto_hr", val).commit();
	}

	public final void setWorkoutMaxHr(int val)
	{
		preferences.edit().putInt("workout_max_hr", val).commit();
	}

	public final int getMaxHr()
	{
		/* Force auto HR back on if the stored value is below 90% of the
		 * computed maximum or more than 50 above it
		 * */
		int[] birthday = getBirthday();
		int yob = birthday[0];
		int moob = birthday[1];
		int dom = birthday[2];
		boolean isMale = getProfileGender().equalsIgnoreCase("male");
		int age = calculateAge(yob, moob, dom);
		// The computed maximum comes from CalorieCalculator.computeIndex for this age and gender,
		// and it is also the fallback when workout_max_hr is not stored.
		int defMaxHr = CalorieCalculator.computeIndex(age, isMale);
		int storedMaxHr = preferences.getInt("workout_max_hr", defMaxHr);
		// With auto HR on, the computed value is returned. Otherwise the stored value is accepted
		// only between round(0.9 * computed) and computed + 50. Example: computed 190 allows 171
		// to 240; a stored 160 falls outside, so auto HR is written back on and 190 is returned.
		// Callers should expect this write as a side effect.
		if (!isAutoHr())
		{
			if (storedMaxHr < (int) (defMaxHr * 0.9f + 0.5f) || storedMaxHr > defMaxHr + 50)
			{
				setWorkoutAutoHr(true);
			}
			else
			{
				defMaxHr = storedMaxHr;
			}
		}
		return defMaxHr;
	}

	public final boolean isAutoHr()
	{
		return preferences.getBoolean("workout_auto_hr", true);
	}

	public final void setWorkoutTypeCustom(String val)
	{
		preferences.edit().putString("workout_type_custom", val).commit();
	}

	public final String getWorkoutTypeCustom()
	{
		return preferences.getString("workout_type_custom", "");
	}

	public void setHrateSelect(int val)
	{
		preferences.edit().putInt("hrate_select", val).commit();
	}

	public final int getHrateSelect()
	{
		return preferences.getInt("hrate_select", 5);
	}

	/**
	 * 
	 * @return BleDevice on success, null on failure
	 */
	public SavedDevice getDeviceInfo()
	{
		return getDeviceInfoFor(null);
	}

	/**
	 * A null type or any sensor type reads SENSOR_DEVICE, HRM reads SENSOR_DEVICE_HRM, and every
	 * other type finds nothing and returns null. The stored text has the form uuid/address[/name].
	 * Fewer than two fields, or an empty first or second field, calls resetSensorDevice and
	 * returns null, whichever key was read.
	 */
	public SavedDevice getDeviceInfoFor(UUID devType)
	{

		String devStr = null;

		if (devType == null || BleUuids.isSensorDevice(devType))
		{
			devStr = preferences.getString("SENSOR_DEVICE", null);
		}
		else if (devType.equals(BleUuids.HRM))
		{
			devStr = preferences.getString("SENSOR_DEVICE_HRM", null);
		}

		SavedDevice devInfo = null;
		if (devStr != null)
		{
			String[] parts = TextUtils.split(devStr, "/");
			if (parts.length < 2 || parts[0].length() == 0 || parts[1].length() == 0)
			{
				resetSensorDevice();
			}
			else if (parts.length == 2)
			{
				// With only two parts the name becomes "", because SavedDevice maps a null name to
				// "".
				devInfo = new SavedDevice(parts[0], parts[1], null);
			}
			else
			{
				// Only parts[2] becomes the name, so a name containing '/' is cut at its first
				// slash.
				devInfo = new SavedDevice(parts[0], parts[1], parts[2]);
			}
		}
		return devInfo;
	}

	/**
	 * Checks only that the raw string is non-empty, without parsing and validating it as
	 * getDeviceInfo does.
	 */
	public boolean hasSensorDevice()
	{
		return !TextUtils.isEmpty(preferences.getString("SENSOR_DEVICE", null));
	}

	// Reset sensor device to "none"
	public void resetSensorDevice()
	{
		removeDevice(BleUuids.DEFAULT_BAND);
	}

	// Remove the stored device together with its "connect directly" state
	// If uuid == null: Remove everything
	public void removeDevice(UUID uuid)
	{
		SharedPreferences.Editor edit;

		if (uuid == null)
		{
			edit = preferences.edit().remove("SENSOR_DEVICE").remove("SENSOR_DEVICE_HRM");
		}
		else if (BleUuids.isSensorDevice(uuid))
		{
			edit = preferences.edit().remove("SENSOR_DEVICE");
		}
		else if (uuid.equals(BleUuids.HRM))
		{
			// The HRM branch applies and returns early, so the direct-connect flag, token hash and
			// version info of the main device stay stored. A UUID that is neither a sensor nor HRM
			// changes nothing.
			edit = preferences.edit().remove("SENSOR_DEVICE_HRM");
			edit.apply();
			return;
		}
		else
		{
			return;
		}

		// Removing the main device also drops BLE_DIRECTCONNECT, K_TOKEN_HASH, the version JSON
		// and the version object file, so afterwards getVersionInfo returns null and isAuthorized
		// returns true.
		edit.remove("BLE_DIRECTCONNECT").remove("K_TOKEN_HASH").remove("SENSOR_QBVERINFO").apply();
		appContext.deleteFile("JpodVerInfo.dat");
	}

	/**
	 * Incomplete devices, meaning no UUID or an empty address, and types that are neither sensor
	 * nor HRM are ignored without any signal. The written string matches getDeviceInfoFor's split;
	 * with an empty name it ends in '/', and TextUtils.split keeps that trailing empty field, so
	 * the name reads back as "".
	 */
	public void saveDevice(SavedDevice dev)
	{

		if (!dev.isComplete())
			return;

		String prefKey = null;
		if (BleUuids.isSensorDevice(dev.uuid))
			prefKey = "SENSOR_DEVICE";
		else if (dev.uuid.equals(BleUuids.HRM))
			prefKey = "SENSOR_DEVICE_HRM";

		if (prefKey != null)
		{
			String devStr = TextUtils.join("/", new String[] {dev.uuid.toString(), dev.address,
					dev.name,});
			preferences.edit().putString(prefKey, devStr).commit();
		}
	}

	// Keeps a copy of the current sensor device for restoreSensorDevice()
	public void backupSensorDevice()
	{
		String devStr = preferences.getString("SENSOR_DEVICE", null);
		// A missing device is saved as an empty string, so restoreSensorDevice can tell "backup of
		// no device" (it removes SENSOR_DEVICE) apart from "no backup" (the key is absent and
		// nothing happens).
		String backup = devStr == null ? "" : devStr;
		preferences.edit().putString("SENSOR_DEVICE_TMP", backup).commit();
	}

	/**
	 * After this the next getInstanceWithMigration keeps the current device instead of reverting
	 * to the saved copy.
	 */
	public void clearSensorDeviceBackup()
	{
		preferences.edit().remove("SENSOR_DEVICE_TMP").commit();
	}

	/**
	 * Called only from migrateSettings. The backup key is removed in the same commit, so each
	 * backup is restored at most once.
	 */
	private void restoreSensorDevice()
	{
		String backup = preferences.getString("SENSOR_DEVICE_TMP", null);
		if (backup != null)
		{
			SharedPreferences.Editor edit = backup.length() == 0
					? preferences.edit().remove("SENSOR_DEVICE")
					: preferences.edit().putString("SENSOR_DEVICE", backup);
			edit.remove("SENSOR_DEVICE_TMP").commit();
		}
	}

	/**
	 * STEP_COUNT0 doubles as a presence marker: when it is missing or holds -1, null is returned.
	 * Otherwise all 14 keys STEP_COUNT0 to STEP_COUNT13 are read, with missing ones as 0.
	 */
	public final long[] getStepCounts()
	{
		if (preferences.getLong(String.format("STEP_COUNT%d", 0), -1) == -1)
			return null;
		long[] data = new long[14];
		for (int idx = 0; idx < data.length; ++idx)
		{
			data[idx] = preferences.getLong(String.format("STEP_COUNT%d", idx), 0);
		}
		return data;
	}

	/**
	 * One commit per element. An array longer than 14 writes keys that getStepCounts never reads.
	 */
	public final void saveStepCounts(long[] counts)
	{
		for (int idx = 0; idx < counts.length; ++idx)
		{
			preferences.edit().putLong(String.format("STEP_COUNT%d", idx), counts[idx]).commit();
		}
	}

	/**
	 * Converts hourly values stored as long into int values first
	 * 
	 * @return int[14] with the stored hourly records, or the calculated table if none are stored
	 */
	public final int[] getHourlyTable()
	{
		try
		{
			// The keys are the bare strings "0" to "13". getInt throws ClassCastException when key
			// "0" was written as a long, and the catch detects that case and rewrites the entries
			// as ints.
			preferences.getInt(String.valueOf(0), -1);
		}
		catch (Exception e)
		{
			long val = preferences.getLong(String.valueOf(0), -1);
			preferences.edit().putInt(String.valueOf(0), (int) val).commit();
			// When key "0" reads -1, only that key is rewritten, and the -1 check below then
			// treats the table as absent.
			if (val != -1)
			{
				for (int idx = 1; idx < 14; ++idx)
				{
					String key1 = String.valueOf(idx);
					long hourVal = preferences.getLong(key1, 0);
					preferences.edit().putInt(String.valueOf(idx), (int) hourVal).commit();
				}
			}
		}
		// -1 in key "0" means no stored table, so CalorieCalculator.loadStrideTable(this, true)
		// supplies the computed one.
		if (preferences.getInt(String.valueOf(0), -1) == -1)
			return CalorieCalculator.loadStrideTable(this, true).table;
		else
		{
			int[] data = new int[14];
			for (int idx = 0; idx < data.length; ++idx)
			{
				data[idx] = preferences.getInt(String.valueOf(idx), 0);
			}
			return data;
		}
	}

	public final void saveHourlyTable(int[] values)
	{
		for (int idx = 0; idx < values.length; ++idx)
		{
			preferences.edit().putInt(String.valueOf(idx), values[idx]).commit();
		}
	}

	/**
	 * Values are stored as raw double bits (see saveTempTable) and read back through
	 * getDoubleSetting; a TEMP_TABLE0 of -1.0 means no table. A missing later entry falls back to
	 * its own index, e.g., a missing TEMP_TABLE5 reads as 5.0.
	 */
	public final double[] getTempTable()
	{
		if (getDoubleSetting(String.format("TEMP_TABLE%d", 0), -1) == -1)
			return null;
		double[] data = new double[14];
		for (int idx = 0; idx < data.length; ++idx)
		{
			String key;
			key = String.format("TEMP_TABLE%d", idx);
			data[idx] = getDoubleSetting(key, idx);
		}
		return data;
	}

	public final void saveTempTable(double[] values)
	{
		for (int idx = 0; idx < values.length; ++idx)
		{
			preferences.edit().putLong(String.format("TEMP_TABLE%d", idx), Double.doubleToLongBits(values[idx]))
					.commit();
		}
	}

	/**
	 * Works only for keys written with Double.doubleToLongBits. A long stored the ordinary way
	 * would be taken as bit patterns, not converted by numeric value.
	 */
	public final double getDoubleSetting(String key, double defValue)
	{
		return Double.longBitsToDouble(preferences.getLong(key, Double.doubleToLongBits(defValue)));
	}

	public final void setStridePercent(long val)
	{
		preferences.edit().putLong("STRIDE_TABLE_PERCENT", val).commit();
	}

	/**
	 * Returns {year, 0-based month, day}, by default January 1 of getDefaultBirthYear().
	 */
	public final int[] getBirthday()
	{
		int defYob = getDefaultBirthYear();
		int[] data = {defYob, 0, 1};
		data[0] = preferences.getInt("setting_birthday_yy", defYob);
		data[1] = preferences.getInt("setting_birthday_mm", 0); //month is 0-based (0 for Jan)
		data[2] = preferences.getInt("setting_birthday_dd", 1);
		return data;
	}

	/**
	 * Only the year key is checked; null comes back only when isSet is true and no year is stored.
	 */
	public final int[] getBirthdayIfSet(boolean isSet)
	{
		if (isSet && !preferences.contains("setting_birthday_yy"))
			return null;
		return getBirthday();
	}

	public String getTokenHash()
	{
		return preferences.getString("K_TOKEN_HASH", "");
	}

	/**
	 * An empty or null hash removes the key. apply() writes to disk in the background while
	 * commit(), used by most setters here, blocks; in-memory reads see the change at once either
	 * way.
	 */
	public void setTokenHash(String tokenHash)
	{
		if (TextUtils.isEmpty(tokenHash))
			preferences.edit().remove("K_TOKEN_HASH").apply();
		else
			preferences.edit().putString("K_TOKEN_HASH", tokenHash).apply();
	}

	public void setAutoResetBt(boolean enabled)
	{
		preferences.edit().putBoolean("KEY_AUTORESET_BT", enabled).apply();
	}

	public boolean isAutoResetBt()
	{
		return preferences.getBoolean("KEY_AUTORESET_BT", true);
	}

	public void setAutoStartApp(boolean enabled)
	{
		preferences.edit().putBoolean("setting_auto_start_app", enabled).commit();
	}

	public boolean isAutoStartApp()
	{
		return preferences.getBoolean("setting_auto_start_app", true);
	}

	/**
	 * Reads EmergencySettings.enabled rather than any adapter state; buildWatchInfo passes the
	 * result to setFlag4000, and needsHrUpdate needs it to be true.
	 */
	public final boolean isBluetoothReady()
	{
		return EmergencySettings.load(appContext).enabled;
	}

	/**
	 * Two sources in order. The first is the SENSOR_QBVERINFO JSON, which gives null when parsing
	 * left devId null. The second is the JpodVerInfo.dat object file, which on success is passed
	 * to saveVersionInfo and then deleted, so it is read at most once. The file is deleted even
	 * when saveVersionInfo declines the object for an empty devId or fwVersion. A missing file or
	 * any read error returns null, and the stream is closed in every case.
	 */
	public DeviceVersionInfo getVersionInfo()
	{
		String verInfoJSON = preferences.getString("SENSOR_QBVERINFO", null);
		ObjectInputStream objInFile = null;
		if (verInfoJSON != null)
		{
			DeviceVersionInfo info = new DeviceVersionInfo(verInfoJSON);
			return info.devId != null ? info : null;
		}
		try
		{
			FileInputStream inFile;
			inFile = appContext.openFileInput("JpodVerInfo.dat");
			objInFile = new ObjectInputStream(inFile);
			DeviceVersionInfo info = (DeviceVersionInfo) objInFile.readObject();
			saveVersionInfo(info);
			appContext.deleteFile("JpodVerInfo.dat");
			return info;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			CommonUtils.closeQuietly(objInFile);
		}
	}

	/**
	 * A stored DFU_LANG wins; otherwise the localized dfu_lang string resource is used, and "en"
	 * if that resource is missing.
	 */
	public String getDfuLanguage()
	{
		String lang = preferences.getString("DFU_LANG", null);

		if (lang == null)
		{
			lang = "en";
			try
			{
				lang = appContext.getResources().getString(R.string.dfu_lang);
			}
			catch (Resources.NotFoundException e)
			{
			}
		}
		return lang;
	}

	public void setDfuLang(String lang)
	{
		if (TextUtils.isEmpty(lang))
			preferences.edit().remove("DFU_LANG").commit();
		else
			preferences.edit().putString("DFU_LANG", lang).commit();
	}

	/**
	 * Info with an empty devId or fwVersion is not stored, so the JSON that getWatchStatus later
	 * reads always has a non-empty firmware string.
	 */
	public void saveVersionInfo(DeviceVersionInfo verInfo)
	{
		if (verInfo != null && !TextUtils.isEmpty(verInfo.devId)
				&& !TextUtils.isEmpty(verInfo.fwVersion))
		{
			String verInfoJSON = verInfo.toJson();
			preferences.edit().putString("SENSOR_QBVERINFO", verInfoJSON).apply();
		}
	}

	/**
	 * DFU_INCOMPLETE holds a comma-joined list, so an entry containing ',' would come back split.
	 * Each call returns a new mutable list, empty when the key is absent.
	 */
	private List<String> getDfuIncompleteList()
	{
		ArrayList<String> list = new ArrayList<>();
		String stored = preferences.getString("DFU_INCOMPLETE", null);
		if (stored != null)
		{
			String[] parts = TextUtils.split(stored, ",");
			for (String part : parts)
			{
				list.add(part);
			}
		}
		return list;
	}

	/**
	 * A null or empty list removes the key instead of storing an empty string.
	 */
	private void saveDfuIncompleteList(List<String> list)
	{
		SharedPreferences.Editor edit;
		if (list != null && list.size() != 0)
		{
			String joined = TextUtils.join(",", list.toArray());
			edit = preferences.edit().putString("DFU_INCOMPLETE", joined);
		}
		else
		{
			edit = preferences.edit().remove("DFU_INCOMPLETE");
		}
		edit.commit();
	}

	/**
	 * De-duplicates by exact match; when the name is already listed, storage is not written.
	 */
	public void addDfuIncomplete(String name)
	{
		if (TextUtils.isEmpty(name))
			return;
		List<String> list = getDfuIncompleteList();
		boolean found = false;
		for (String entry : list)
		{
			if (name.equals(entry))
			{
				found = true;
				break;
			}
		}
		if (!found)
		{
			list.add(name);
			saveDfuIncompleteList(list);
		}
	}

	/**
	 * Matches by prefix, not equality, and removes only the first matching entry. Example: prefix
	 * "AA:BB" with entries "AA:BB-SWZ" then "AA:BB" removes only "AA:BB-SWZ".
	 */
	public void removeDfuIncomplete(String prefix)
	{
		if (TextUtils.isEmpty(prefix))
			return;
		List<String> list = getDfuIncompleteList();
		String match = null;
		for (String entry : list)
		{
			if (entry.startsWith(prefix))
			{
				match = entry;
				break;
			}
		}
		if (match != null)
		{
			list.remove(match);
			saveDfuIncompleteList(list);
		}
	}

	/**
	 * Prefix match. migrateSettings passes address + "-SWZ", and isDfuIncomplete passes the bare
	 * address, which also matches longer entries such as "address-SWZ".
	 */
	public boolean hasDfuIncomplete(String prefix)
	{
		for (String entry : getDfuIncompleteList())
		{
			if (entry.startsWith(prefix))
				return true;
		}
		return false;
	}

	public boolean isDfuIncomplete()
	{
		SavedDevice devInfo = getDeviceInfo();
		return devInfo != null ? hasDfuIncomplete(devInfo.address) : false;
	}

	public boolean needsHrUpdate()
	{
		if (!isBluetoothReady())
			return false;

		SavedDevice devInfo = getDeviceInfo();

		// With no device stored there is nothing to update, so false is returned.
		if (devInfo == null)
			return false;
		// JPOD and MINI watches need firmware comparing at or above 3.3.1812.01P and 1.0.1812.01P
		// respectively; missing version info is compared as "". The HR and VERTICAL types always
		// return true, and every other type returns false.
		if (BleUuids.JPOD_WATCH.equals(devInfo.uuid)
				|| BleUuids.MINI_WATCH.equals(devInfo.uuid))
		{
			DeviceVersionInfo verInfo = getVersionInfo();
			String verStr = verInfo != null ? verInfo.fwVersion : "";
			if (BleUuids.JPOD_WATCH.equals(devInfo.uuid))
				return JPodProfile.compareVersions(verStr, "3.3.1812.01P") >= 0;
			else
				return JPodProfile.compareVersions(verStr, "1.0.1812.01P") >= 0;
		}
		else if (BleUuids.HR_WATCH.equals(devInfo.uuid) || BleUuids.VERTICAL_WATCH.equals(devInfo.uuid)
				|| BleUuids.VERTICAL_WATCH_2.equals(devInfo.uuid) || BleUuids.VERTICAL_WATCH_3.equals(devInfo.uuid)
				|| BleUuids.VERTICAL_WATCH_4.equals(devInfo.uuid))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Each call builds a new packet with type 0, the fixed code, and the bytes that DeviceIdentity
	 * returns for the application context.
	 */
	public AuthPacket getAuthPacket()
	{
		byte[] bytes = DeviceIdentity.get(appContext).getBytes();
		AuthPacket packet = new AuthPacket();
		packet.type = 0;
		packet.code = 3847;
		packet.payload = bytes;
		return packet;
	}

	/**
	 * Uses the same stored device as getDeviceInfo, since a null type selects SENSOR_DEVICE;
	 * BleUuids.isCompatible decides.
	 */
	public boolean isCompatibleDevice()
	{
		SavedDevice devInfo = getDeviceInfoFor(null);
		return devInfo != null && BleUuids.isCompatible(devInfo.uuid);
	}

	public boolean isAgpsDataUpdate()
	{
		return preferences.getBoolean("AGPS_DATA_UPDATE", true);
	}

	/**
	 * AGPS_DATA_UPDATE defaults to true, so a compatible device alone is enough until that flag is
	 * set to false.
	 */
	public boolean needsAgpsUpdate()
	{
		return isCompatibleDevice() && isAgpsDataUpdate();
	}

	/**
	 * True for the JPOD, MINI and HR watches and the four VERTICAL watch UUIDs. The private
	 * isWearableDevice covers only the VERTICAL family.
	 */
	public boolean isWearableProfile()
	{
		SavedDevice devInfo = getDeviceInfo();
		return devInfo != null
				&& devInfo.uuid != null
				&& (BleUuids.JPOD_WATCH.equals(devInfo.uuid) || BleUuids.MINI_WATCH.equals(devInfo.uuid)
						|| BleUuids.HR_WATCH.equals(devInfo.uuid) || BleUuids.VERTICAL_WATCH.equals(devInfo.uuid)
						|| BleUuids.VERTICAL_WATCH_2.equals(devInfo.uuid) || BleUuids.VERTICAL_WATCH_3.equals(devInfo.uuid)
						|| BleUuids.VERTICAL_WATCH_4.equals(devInfo.uuid));
	}

	/**
	 * Stored as an int, so any value of 1 or more counts as enabled; setMaNotificationsEnabled
	 * writes only 1 or 0.
	 */
	public boolean isNotificationsEnabled()
	{
		return preferences.getInt("MA_KEY_NOTIFICATIONS_ENABLE_SETTING", 0) >= 1;
	}

	public void setMaNotificationsEnabled(boolean flag)
	{
		preferences.edit().putInt("MA_KEY_NOTIFICATIONS_ENABLE_SETTING", flag ? 1 : 0).apply();
	}

	/**
	 * Reads the same default preferences file as the preferences field, fetched again through
	 * PreferenceManager.
	 */
	public boolean isRemoteDisplayEnabled()
	{
		return PreferenceManager.getDefaultSharedPreferences(appContext).getInt(
				"MA_KEY_REMOTE_DISPLAY_ENABLE_SETTING", 0) >= 1;
	}

	public void setProductSn(String sn)
	{
		if (TextUtils.isEmpty(sn))
			preferences.edit().remove("KEY_PRODUCT_SN").apply();
		else
			preferences.edit().putString("KEY_PRODUCT_SN", sn).apply();
	}

	public String getProductSn()
	{
		return preferences.getString("KEY_PRODUCT_SN", "");
	}

	public String getString(String key, String defValue)
	{
		return preferences.getString(key, defValue);
	}

	/**
	 * An empty or null value deletes the key, so getString then returns the caller's default.
	 */
	public void putString(String key, String value)
	{
		if (TextUtils.isEmpty(value))
			preferences.edit().remove(key).apply();
		else
			preferences.edit().putString(key, value).apply();
	}

	public final void setSyncPending(boolean pending)
	{
		preferences.edit().putBoolean("MA_SYNC_PENDING", pending).commit();
	}

	public int getLastExitMark(int defValue)
	{
		return preferences.getInt("APP_LASTEXIT_MARK", defValue);
	}

	/**
	 * A negative mark removes the key, so getLastExitMark falls back to the caller's defValue.
	 */
	public void setLastExitMark(int mark)
	{
		if (mark < 0)
			preferences.edit().remove("APP_LASTEXIT_MARK").commit();
		else
			preferences.edit().putInt("APP_LASTEXIT_MARK", mark).commit();
	}

	// Stores -1, 0 or 1 depending on the sign of the value
	public void setDirectConnect(int mode)
	{
		if (mode < 0)
			mode = -1;
		else if (mode > 0)
			mode = 1;
		// Example: 5 stores 1 and -3 stores -1. removeDevice clears this key together with the
		// main device.
		preferences.edit().putInt("BLE_DIRECTCONNECT", mode).apply();
	}

	/**
	 * SharedPreferences holds listeners only weakly, so the caller must keep a strong reference
	 * until it unregisters.
	 */
	public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
	{
		preferences.registerOnSharedPreferenceChangeListener(listener);
	}

	public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
	{
		preferences.unregisterOnSharedPreferenceChangeListener(listener);
	}

	public int getReservedValue()
	{
		return -1;
	}

	public final boolean isReservedFlag()
	{
		return false;
	}

	/**
	 * True only when CommonUtils.calcBmr gives a positive BMR and CalorieCalculator.createDefault
	 * builds a model from max HR, gender, weight, height and age. The getMaxHr call may switch
	 * auto HR back on.
	 */
	public boolean canCalculateCalories()
	{
		boolean isMale = getProfileGender().equalsIgnoreCase("male");
		int[] birthday = getBirthday();
		int age = calculateAge(birthday[0], birthday[1], birthday[2]);
		float weight = getProfileWeight();
		float height = getProfileHeight();
		boolean validBmr = !(CommonUtils.calcBmr(isMale, weight, height, age) <= 0.0);
		return CalorieCalculator.createDefault(getMaxHr(), isMale, weight, height, age) != null ? validBmr : false;
	}

	public long getCareUploadTime()
	{
		return preferences.getLong("care_upload_time", -1);
	}

	public void setCareUploadTime(long time)
	{
		preferences.edit().putLong("care_upload_time", time).commit();
	}

	public ConfigKeys getReminder(int index)
	{
		return ConfigKeys.load(index, appContext);
	}

	/**
	 * Loads the CareUserList from storage on each call; this is the same test as isCareUser.
	 */
	public boolean hasNotification(long userID)
	{
		CareUserList userList = CareUserList.load(appContext);
		boolean hasReminder = userList.findByUid(userID) != null;

		return hasReminder;
	}

	/**
	 * Loaded FitnessPals settings that are logged out return false at once. A null settings object
	 * does not stop the check, and then any care user in the list makes the result true.
	 */
	public boolean hasPendingSync()
	{
		FitnessPalsSettings settings = FitnessPalsSettings.load(appContext);
		if (settings != null && !settings.isLoggedIn())
		{
			return false;
		}
		return CareUserList.load(appContext).size() > 0;
	}

	/**
	 * Sets bit idx for each RemoteDisplayConfig item whose state is 1 or more; e.g., items 0 and 3
	 * on give 0b1001 = 9. buildWatchInfo sends the mask through setRsItemsMask.
	 */
	public long getEnabledDays()
	{
		long enabledDays = 0;

		RemoteDisplayConfig config = RemoteDisplayConfig.load(appContext);
		for (int idx = 0; idx < config.getItemCount(); ++idx)
		{
			if (config.items.get(idx).state >= 1)
			{
				long val = (long) Math.pow(2, idx);
				enabledDays |= val;
			}
		}
		return enabledDays;
	}

	/**
	 * Loads the 11 ConfigKeys slots and sets bit config.type for each slot whose flag has bit 0
	 * set; e.g., enabled slots with types 2 and 5 give 0b100100 = 36.
	 */
	public int getEnabledBits()
	{
		int enabledBits = 0;
		for (int idx = 0; idx < 11; ++idx)
		{
			ConfigKeys config = ConfigKeys.load(idx, appContext);
			if ((config.flag & 1) == 1)
			{
				enabledBits |= (int) Math.pow(2, config.type);
			}
		}
		return enabledBits;
	}

	/**
	 * readConfigKey is a single-bit mask, compared with 1 << config.type for each of the 11 slots.
	 * The first match's settingValue is returned, or 0 if none matches; e.g., 8 selects the slot
	 * whose type is 3.
	 */
	public int getMappedValue(int readConfigKey)
	{
		int value = 0;
		for (int idx = 0; idx < 11; ++idx)
		{
			ConfigKeys config = ConfigKeys.load(idx, appContext);
			if (readConfigKey == 1 << config.type)
			{
				value = config.settingValue;
				break;
			}
		}
		return value;
	}

	/**
	 * Reads the setting_google_fit key that disableGoogleFit writes, default false.
	 */
	public boolean isLegacyOnly()
	{
		return preferences.getBoolean("setting_google_fit", false);
	}

	/**
	 * Covers only the four VERTICAL_WATCH UUIDs; getMessageDisplay uses it to force VERTICAL.
	 */
	private boolean isWearableDevice()
	{
		SavedDevice devInfo = getDeviceInfo();
		if (devInfo != null)
		{
			UUID devType = devInfo.uuid;
			if (BleUuids.VERTICAL_WATCH.equals(devType) || BleUuids.VERTICAL_WATCH_2.equals(devType)
					|| BleUuids.VERTICAL_WATCH_3.equals(devType) || BleUuids.VERTICAL_WATCH_4.equals(devType))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads SilentAlarmSettings afresh on each call; buildWatchInfo has it apply itself to the
	 * settings being built.
	 */
	public SilentAlarmSettings getSensorManager()
	{
		SilentAlarmSettings blackboard = SilentAlarmSettings.load2(appContext);
		return blackboard;
	}

	public DeviceSettings buildWatchInfo()
	{
		// clearWatchStatus runs first so that the status applyWorkoutType reads reflects any key
		// it removed. The order of the apply steps also matters below: the display image reads
		// flag2, which applyUnitsMetric sets.
		clearWatchStatus();
		DeviceSettings info = new DeviceSettings();
		info = applyPersonalProfile(info);
		info = applyGoalReminders(info);
		info = applyAutoSleep(info);
		info = applyUnitsMetric(info);
		info = applyWearDirection(info);
		info = applyGesture(info);
		info = applyModeDisplay(info);
		info = applyConnectionLost(info);
		info = applyWorkoutType(info);
		info = applyWakeScreen(info);
		info = applyBright(info);
		info = applyHeartRateZones(info);
		info = applyShakeTimes(info);
		info = applyOrientation(info);
		info = applyClockFace(info);

		SilentAlarmSettings mgr = getSensorManager();
		mgr.applyTo(info);

		info.setRsItemsMask(getEnabledDays());
		info.setRsSlideDuration(getDeviceCount());

		//UV Alert
		int uvLevel = isUvAlert() ? getUvLevel() : -1;
		info.setUvAlert(uvLevel);

		int dispFlag = 0;
		// Follows the phone's 12/24-hour setting: 1 when it uses 24-hour time.
		dispFlag = DateFormat.is24HourFormat(appContext) ? 1 : 0;
		info.setFlag80(dispFlag);

		//backlight off delay
		int offDelay = resolveLedSeconds();
		info.setBacklightOffDelay(offDelay);

		boolean btReady = isBluetoothReady();
		info.setFlag4000(btReady);

		// Only compatible devices get a display image; for other devices imageSet is left as
		// DeviceSettings created it.
		if (isCompatibleDevice())
		{
			RemoteDisplayConfig rdOrder = RemoteDisplayConfig.load(appContext);

			SettingsBlock qbImage = new SettingsBlock();

			// True when flag2 is 0, which is the metric case from applyUnitsMetric; it selects the
			// first value of each unitIndex pair below.
			boolean shortDays = info.getFlag2() == 0;
			int maxItems = rdOrder.getItemCount();
			int writeIdx = 0;

			// readIdx walks every configured item while writeIdx counts only items with STATE_ON
			// set, so disabled items leave no gaps in the image. Each item code picks a layout,
			// typeIndex and unitIndex for the slot, and every written slot's value is set to
			// 0xFFFF.
			for (int readIdx = 0; readIdx < maxItems; ++readIdx)
			{

				DisplayItem item = rdOrder.getItem(readIdx);
				if ((item.state & DisplayItem.STATE_ON) != DisplayItem.STATE_ON)
					continue;
				// the image holds at most 8 items
				if (writeIdx >= 8)
					break;

				switch (item.code)
				{
					case 0:
						qbImage.items[writeIdx].format.layout = 0x21;
						break;
					case 1:
						qbImage.items[writeIdx].format.layout = 2;
						qbImage.items[writeIdx].format.typeIndex = 1;
						break;
					case 2:
						qbImage.items[writeIdx].format.layout = 3;
						qbImage.items[writeIdx].format.typeIndex = 2;
						qbImage.items[writeIdx].format.unitIndex = 4;
						break;
					case 3:
						qbImage.items[writeIdx].format.layout = 6;
						qbImage.items[writeIdx].format.typeIndex = 3;
						qbImage.items[writeIdx].format.unitIndex = shortDays ? 5 : 6;
						break;
					case 4:
						qbImage.items[writeIdx].format.layout = 6;
						qbImage.items[writeIdx].format.typeIndex = 4;
						qbImage.items[writeIdx].format.unitIndex = shortDays ? 7 : 8;
						break;
					case 5:
						qbImage.items[writeIdx].format.layout = 6;
						qbImage.items[writeIdx].format.typeIndex = 5;
						qbImage.items[writeIdx].format.unitIndex = shortDays ? 7 : 8;
						break;
					case 6:
						qbImage.items[writeIdx].format.layout = 6;
						qbImage.items[writeIdx].format.typeIndex = 6;
						qbImage.items[writeIdx].format.unitIndex = shortDays ? 7 : 8;
						break;
					case 7:
						qbImage.items[writeIdx].format.layout = 3;
						qbImage.items[writeIdx].format.typeIndex = 7;
						qbImage.items[writeIdx].format.unitIndex = 9;
						break;
					case 8:
						qbImage.items[writeIdx].format.layout = 7;
						qbImage.items[writeIdx].format.typeIndex = 8;
						qbImage.items[writeIdx].format.unitIndex = 1;
						break;
					case 9:
						qbImage.items[writeIdx].format.layout = 5;
						qbImage.items[writeIdx].format.typeIndex = 9;
						qbImage.items[writeIdx].format.unitIndex = shortDays ? 13 : 15;
						break;
					case 10:
						qbImage.items[writeIdx].format.layout = 5;
						qbImage.items[writeIdx].format.typeIndex = 10;
						qbImage.items[writeIdx].format.unitIndex = shortDays ? 13 : 15;
						break;
					case 11:
						qbImage.items[writeIdx].format.layout = 1;
						qbImage.items[writeIdx].format.typeIndex = 11;
						qbImage.items[writeIdx].format.unitIndex = shortDays ? 16 : 17;
						break;
					case 12:
						qbImage.items[writeIdx].format.layout = 1;
						qbImage.items[writeIdx].format.typeIndex = 12;
						qbImage.items[writeIdx].format.unitIndex = shortDays ? 16 : 17;
						break;
					case 13:
						qbImage.items[writeIdx].format.layout = 3;
						qbImage.items[writeIdx].format.typeIndex = 13;
						qbImage.items[writeIdx].format.unitIndex = 1;
						break;
					case 14:
						qbImage.items[writeIdx].format.layout = 3;
						qbImage.items[writeIdx].format.typeIndex = 16;
						qbImage.items[writeIdx].format.unitIndex = 1;
						break;
					case 15:
						qbImage.items[writeIdx].format.layout = 6;
						qbImage.items[writeIdx].format.typeIndex = 17;
						qbImage.items[writeIdx].format.unitIndex = shortDays ? 5 : 6;
						break;
					case 16:
						qbImage.items[writeIdx].format.layout = 1;
						qbImage.items[writeIdx].format.typeIndex = 18;
						qbImage.items[writeIdx].format.unitIndex = shortDays ? 16 : 17;
						break;
					case 17:
						qbImage.items[writeIdx].format.layout = 6;
						qbImage.items[writeIdx].format.typeIndex = 19;
						qbImage.items[writeIdx].format.unitIndex = shortDays ? 7 : 8;
						break;
					case 18:
						qbImage.items[writeIdx].format.layout = 5;
						qbImage.items[writeIdx].format.typeIndex = 20;
						qbImage.items[writeIdx].format.unitIndex = shortDays ? 13 : 15;
						break;
					case 19:
						qbImage.items[writeIdx].format.layout = 5;
						qbImage.items[writeIdx].format.typeIndex = 21;
						qbImage.items[writeIdx].format.unitIndex = shortDays ? 13 : 15;
						break;
					case 20:
						qbImage.items[writeIdx].format.layout = 5;
						qbImage.items[writeIdx].format.typeIndex = 22;
						qbImage.items[writeIdx].format.unitIndex = shortDays ? 13 : 15;
						break;
					case 21:
						qbImage.items[writeIdx].format.layout = 1;
						qbImage.items[writeIdx].format.typeIndex = 23;
						qbImage.items[writeIdx].format.unitIndex = shortDays ? 16 : 17;
						break;
					case 22:
						qbImage.items[writeIdx].format.layout = 3;
						qbImage.items[writeIdx].format.typeIndex = 14;
						qbImage.items[writeIdx].format.unitIndex = 23;
						break;
					case 23:
						qbImage.items[writeIdx].format.layout = 3;
						qbImage.items[writeIdx].format.typeIndex = 15;
						qbImage.items[writeIdx].format.unitIndex = 23;
						break;
					case 24:
						qbImage.items[writeIdx].format.layout = 3;
						qbImage.items[writeIdx].format.typeIndex = 24;
						qbImage.items[writeIdx].format.unitIndex = 23;
						break;
					// Code 25, and any code not listed, leaves the slot's format as SettingsBlock
					// created it but still uses up a slot.
					case 25:
						break;
					case 26:
						qbImage.items[writeIdx].format.layout = 2;
						qbImage.items[writeIdx].format.typeIndex = 27;
						break;
				}
				qbImage.items[writeIdx].value = 0xFFFF;
				++writeIdx;
			}
			info.imageSet = qbImage;
			// The page capacities come from the same RemoteDisplayConfig load that supplied the
			// items.
			qbImage.setValues(rdOrder.getPageCapacities());
		}
		return info;
	}

	/**
	 * Returns RemoteDisplayConfig's repeat interval, which buildWatchInfo sends as the slide
	 * duration.
	 */
	public int getDeviceCount()
	{
		return RemoteDisplayConfig.load(appContext).getRepeatInterval();
	}

	public DeviceSettings applyClockFace(DeviceSettings info)
	{
		info.setFlag2000(isClockFace());
		return info;
	}

	public DeviceSettings applyOrientation(DeviceSettings info)
	{
		info.setFlag800(getMessageDisplay().compareToIgnoreCase("HORIZONTAL") == 0);
		return info;
	}

	/**
	 * Maps the shake-times setting to a display duration: 2 gives 51, 3 gives 819, and any other
	 * value gives 13107.
	 */
	public DeviceSettings applyShakeTimes(DeviceSettings info)
	{
		info.setDisplayDuration(getMessageShakeTimes() == 2 ? 51 : getMessageShakeTimes() == 3 ? 819 : 13107);
		return info;
	}

	/**
	 * Passes the raw getWatchStatus result, not getMappedWatchStatus, together with getMaxHr,
	 * which can switch auto HR back on.
	 */
	public DeviceSettings applyWorkoutType(DeviceSettings info)
	{
		info.setHrmEnableMode(getWatchStatus(), getMaxHr());
		return info;
	}

	/**
	 * "SINGLE" in any letter case gives 0; every other string gives 1.
	 */
	public DeviceSettings applyWakeScreen(DeviceSettings info)
	{
		int wakeScreen = getWakeScreen().compareToIgnoreCase("SINGLE") == 0 ? 0 : 1;
		info.setFlag400(wakeScreen);
		return info;
	}

	/**
	 * Times go in as seconds since midnight and levels are scaled by 10, with the time level third
	 * and the other level fourth. When the start is later than the end (e.g., 22:00 to 06:00), the
	 * bounds are swapped and the two levels exchanged, so update always receives start <= end.
	 * Example: time level 5, other level 3, 08:00 to 18:00 gives update(28800, 64800, 50, 30).
	 */
	public DeviceSettings applyBright(DeviceSettings info)
	{
		int[] schedule = getBrightSeconds();
		int schedStart = schedule[0];
		int schedEnd = schedule[1];
		int schedLowBright = getBrightTimeLevel() * 10;
		int schedHighBright = getBrightOtherLevel() * 10;
		if (schedStart > schedEnd)
		{
			schedStart = schedule[1];
			schedEnd = schedule[0];
			schedLowBright = getBrightOtherLevel() * 10;
			schedHighBright = getBrightTimeLevel() * 10;
		}
		info.getBrightness().update(schedStart, schedEnd, schedLowBright, schedHighBright);
		return info;
	}

	/**
	 * Example: the default 08:00 to 18:00 gives {28800, 64800}.
	 */
	public int[] getBrightSeconds()
	{
		int[] schedMinutes = getBrightSchedule();
		return new int[] {(schedMinutes[0] * 60 + schedMinutes[1]) * 60,
				(schedMinutes[2] * 60 + schedMinutes[3]) * 60};
	}

	/**
	 * Sends getHourlyTable's 14 values as the stride lengths; reading the table can convert
	 * long-valued entries to ints as a side effect.
	 */
	public DeviceSettings applyHeartRateZones(DeviceSettings info)
	{
		info.setStrideLengths(getHourlyTable());
		return info;
	}

	public DeviceSettings applyConnectionLost(DeviceSettings info)
	{
		info.setFlag10(isConnectionLostAlert());
		return info;
	}

	public DeviceSettings applyModeDisplay(DeviceSettings info)
	{
		info.setFlag200(isModeDisplay());
		return info;
	}

	public DeviceSettings applyGesture(DeviceSettings info)
	{
		info.setFlag4(isGestureScreenOn() ? 1 : 0);
		return info;
	}

	public DeviceSettings applyWearDirection(DeviceSettings info)
	{
		info.setFlag8(getWearDirection().compareToIgnoreCase("OBVERSE") == 0);
		return info;
	}

	public DeviceSettings applyAutoSleep(DeviceSettings info)
	{
		int[] start = getAutoSleepStart();
		int[] end = getAutoSleepEnd();
		// Only when auto sleep is enabled are the times converted; otherwise -1, -1 is sent.
		// toSeconds also gives -1 for a negative minute.
		if (start[0] != -1 && start[0] != -1 && end[0] != -1 && end[0] != -1 && isAutoSleepEnabled())
			info.setAutoSleepRange(toSeconds(start[0], start[1]), toSeconds(end[0], end[1]));
		else
			info.setAutoSleepRange(-1, -1);
		return info;
	}

	public DeviceSettings applyGoalReminders(DeviceSettings info)
	{
		DeviceSettings.DailyGoals goals = info.getDailyGoals();
		// The calorie goal goes out in the scaled-up form, the stored value times 1000.
		goals.setGols(getGoalSteps(), getGoalCalories());
		boolean reminderA = isGoalReminderA();
		boolean reminderB = isGoalReminderB();
		// Enabled reminder times fill the first slot first: with only B enabled, B's time goes in
		// the first slot and the second is -1.
		if (reminderA && reminderB)
		{
			int[] timeA = getGoalReminderA();
			int[] timeB = getGoalReminderB();
			goals.setReminders(toSeconds(timeA[0], timeA[1]), toSeconds(timeB[0], timeB[1]));
		}
		else if (reminderA)
		{
			int[] timeA = getGoalReminderA();
			goals.setReminders(toSeconds(timeA[0], timeA[1]), -1);
		}
		else if (reminderB)
		{
			int[] timeB = getGoalReminderB();
			goals.setReminders(toSeconds(timeB[0], timeB[1]), -1);
		}
		else
		{
			goals.setReminders(-1, -1);
		}
		return info;
	}

	public DeviceSettings applyPersonalProfile(DeviceSettings info)
	{
		DeviceSettings.UserInfo userInfo = info.getUserInfo();

		boolean isMale = getProfileGender().equalsIgnoreCase("male");
		int[] birthday = getBirthday();
		int age = calculateAge(birthday[0], birthday[1], birthday[2]);
		float weight = getProfileWeight();
		float height = getProfileHeight();

		// The trailing -1.0f is passed to update as a fixed value, not read from preferences.
		userInfo.update(isMale, age, weight, height, -1.0f);

		SavedDevice devInfo = getDeviceInfo();
		DeviceVersionInfo verInfo = getVersionInfo();
		// The firmware version becomes defaultName, or "" when no version info is stored.
		info.defaultName = verInfo != null ? verInfo.fwVersion : "";

		if (devInfo != null && devInfo.isSupported())
		{
			CalorieCalculator.CalorieModel calorieModel = CalorieCalculator.createDefault(getMaxHr(), isMale,
					weight, height, age);

			// When createDefault cannot build a model from the profile, a gender-only model from
			// createCalorieModel is used instead.
			if (calorieModel == null)
			{
				calorieModel = CalorieCalculator.createCalorieModel(isMale);
			}
			int thresholdCount = calorieModel.thresholds.length;
			int[] thresholds = new int[thresholdCount];
			int rateCount = calorieModel.baseRates.length;
			int[] baseRates = new int[rateCount];
			int[] slopes = new int[calorieModel.slopes.length];
			for (int idx = 0; idx < thresholdCount; ++idx)
			{
				thresholds[idx] = calorieModel.thresholds[idx];
			}
			// slopes is filled with rateCount as its bound, so the model needs at least as many
			// slopes as base rates or this loop throws.
			for (int idx = 0; idx < rateCount; ++idx)
			{
				baseRates[idx] = calorieModel.baseRates[idx];
				slopes[idx] = calorieModel.slopes[idx];
			}
			info.getHrmCalsTable().setValues(thresholds, baseRates, slopes);
		}
		return info;
	}

	public DeviceSettings applyUnitsMetric(DeviceSettings info)
	{
		// Sets flag2 to 0 for metric and 1 otherwise; buildWatchInfo reads it back to choose unit
		// indexes.
		info.setFlag2(getUnits().compareToIgnoreCase("metric") == 0 ? 0 : 1);
		return info;
	}

	// --- members the services call (SensorService, TrackerHost, EpoDownloadTask, UhOhMonitor) ---

	/** The service's run state, -1 when the system restarted it. */
	public void setServiceState(int state)
	{
		preferences.edit().putInt("service_state", state).apply();
	}

	/**
	 * Start of the carer monitoring permission, or -1 when not permitted: the health-diary sharing
	 * time that the account settings' privacy switch sets (nothing else grants it).
	 */
	public long getIcuPermitTime()
	{
		return getPrivacyDiaryTime();
	}

	public boolean isCareUser(long userId)
	{
		return CareUserList.load(appContext).findByUid(userId) != null;
	}

	/** Drops the settings the service shared (StorageUtils.instance); the next start makes new ones. */
	public static void release(Context context)
	{
		// The class lock orders this reset against any other code that synchronizes on
		// WatchSettings.class.
		synchronized (WatchSettings.class)
		{
			StorageUtils.instance = null;
		}
	}

	/** True once the watch has reported its authorization code. */
	public boolean isAuthorized()
	{
		// Before any watch is registered nothing is refused, so the setup wizard can scan and
		// connect the first one; a registered watch must have answered its date sync: its auth
		// code, or 0 once it holds the server's key (-1: no answer yet).
		DeviceVersionInfo info = getVersionInfo();
		return info == null || info.authCode >= 0;
	}

	public void setUnnamedFlag(int flag)
	{
		preferences.edit().putInt("unnamed_flag", flag).apply();
	}

	public int getUnnamedFlag()
	{
		return preferences.getInt("unnamed_flag", 0);
	}

	public boolean isAutoSyncEnabled()
	{
		return preferences.getBoolean("setting_auto_sync", true);
	}

	public boolean isEpoEnabled()
	{
		return preferences.getBoolean("setting_epo", true);
	}

	public boolean isReconnectSuppressed()
	{
		return preferences.getBoolean("reconnect_suppressed", false);
	}

	/** True when the registered watch is a heart-rate model. */
	public boolean isHeartRateSupported()
	{
		// Decided from the stored device name through BleUuids.isQ6xModel, not from the UUID; a
		// device saved without a name is checked as "".
		SavedDevice device = getDeviceInfo();
		return device != null && BleUuids.isQ6xModel(device.name);
	}

	/** The watchdog mark the app leaves while running. */
	public int getAppWatchdogTime(int defValue)
	{
		return preferences.getInt("app_watchdog_time", defValue);
	}

	public void setAppWatchdogTime(int time)
	{
		preferences.edit().putInt("app_watchdog_time", time).apply();
	}
}
