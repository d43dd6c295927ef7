/*
 * Static helpers that turn the saved watch's UUID into a numeric type code, into an index into
 * per-device resource arrays of names and drawables, and into capability and firmware checks. The
 * predicates in the middle of the class all read getDeviceType, so its codes are the contract they
 * share. The class also holds heart-rate zone bounds, date ranges and formatting, unit
 * conversions, runtime permission requests, the ongoing notification, Base64 helpers, and bitmap
 * decoding, scaling, rotation and rounding. Device lookups read the current settings on every call
 * instead of caching them, so results follow the saved device as soon as it changes. The only
 * value cached after its first use is the typeface.
 */
package com.pelvador.ilife.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MenuItem;

import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.profile.jpod.JPodProfile;
import com.pelvador.bluetooth.le.profile.sensor.Q60DeviceProfile;
import com.pelvador.ilib.ConfigKeys;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.WatchSettings.SavedDevice;
import com.pelvador.ilib.WatchSettings.DeviceVersionInfo;
import com.pelvador.ilib.service.CalorieCalculator;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.util.DisplayUtils;

import app.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class DeviceUtils
{
	/**
	 * Log tag that saveBitmapAsJpeg passes to Logger.error.
	 */
	private static String TAG = "v";
	/**
	 * Filled by the first call to getAppTypeface and then shared by all later callers for the life
	 * of the process.
	 */
	private static Typeface cachedTypeface = null;

	/**
	 * Destroys the loader only when the manager has one under this id, so calling this for an id
	 * that was never started does nothing.
	 */
	public static void destroyLoader(FragmentActivity activity, int loaderId)
	{
        LoaderManager loaderManager = activity.getSupportLoaderManager();
		Loader<Cursor> loader = loaderManager.getLoader(loaderId);
		if (loader != null)
			loaderManager.destroyLoader(loaderId);
	}
	
	/**
	 * Returns {lower, upper} for a zone level. Level 0 or below runs from 0 to the first limit,
	 * levels 1 to 5 take adjacent limits, and higher levels run from limit 5 to a ceiling taken
	 * from max HR. The zone limit list must hold at least six entries.
	 */
	public static int[] getThresholdBounds(int level, Context context)
	{
		int[] bounds = new int[2];
		// A new table is built on each call, so the bounds always reflect the max HR stored at
		// that moment.
		ThresholdTable table = createThresholdTable(context);
		
		if(level <= 0)
		{
			bounds[0] = 0;
			bounds[1] = table.thresholds.get(0);
		}
		
		else if((level >= 1) && (level <= 5))
		{
			// Example: level 2 gives {thresholds[1], thresholds[2]}.
			bounds[0] = table.thresholds.get(level-1);
			bounds[1] = table.thresholds.get(level);
		}
		
		else
		{
			bounds[0] = table.thresholds.get(5);

			// The ceiling is max HR times 1.5, truncated and capped at 270. Max HR 160 gives 240,
			// while max HR 190 gives 285, which is capped to 270.
			int upperLevel = (int)(((double)table.maxHr) * 1.5);
			if(upperLevel> 270)
				upperLevel = 270;
			
			bounds[1] = upperLevel;
		}

		return bounds;
		
	} // getThresholdBounds
	
	
	/**
	 * Reads settings through the ThresholdTable constructor, so the context must reach a
	 * WatchSettings instance.
	 */
	public static ThresholdTable createThresholdTable(Context context)
	{
		return new ThresholdTable(context);
	} // createThresholdTable
	
	/**
	 * Snapshot of the user's max heart rate and the zone limits derived from it, both fixed when
	 * the table is constructed.
	 */
	static public class ThresholdTable
	{
		/**
		 * Ascending zone limits from CalorieCalculator.getHrZoneLimits; getThresholdBounds reads
		 * indexes 0 to 5.
		 */
		public ArrayList<Integer> thresholds;
		/**
		 * The max heart rate the limits were computed from; getThresholdBounds also uses it for
		 * the top zone's ceiling.
		 */
		public int maxHr;
		
		public ThresholdTable(Context context)
		{
			WatchSettings settings = WatchSettings.getInstance(context);
			this.maxHr = settings.getMaxHr();
			this.thresholds = CalorieCalculator.getHrZoneLimits(this.maxHr);
		}
		
		
	} // ThresholdTable
	
	public static boolean isFirmwareCompatible(Context mContext)
	{
		WatchSettings settings = WatchSettings.getInstance(mContext);
		SavedDevice deviceInfo = settings.getDeviceInfo();
		DeviceVersionInfo versionInfo = settings.getVersionInfo();
		String fwVersion = "";
		if((versionInfo != null) && (versionInfo.fwVersion != null))
			fwVersion = versionInfo.fwVersion;
		
		// With no watch stored (null deviceInfo) the firmware is not compatible; a missing
		// firmware version is passed on as an empty string.
		return deviceInfo != null && Q60DeviceProfile.isSupportedDevice(deviceInfo.uuid, fwVersion);
		
	} // isFirmwareCompatible
	
	/**
	 * Maps the saved device's UUID to a type code. Every capability and firmware predicate below
	 * tests these codes, so changing a mapping here changes all of them. With no saved device, or
	 * a UUID that isn't listed, the result is 0, the same code DEVICE_UUID_0 gets.
	 */
	public static int getDeviceType(Context context)
	{
		WatchSettings settings = WatchSettings.getInstance(context);
		SavedDevice deviceInfo = settings.getDeviceInfo();
		
		if(deviceInfo != null)
		{
			// Order doesn't matter because each UUID appears once. Note that DEVICE_UUID_5 and
			// DEVICE_UUID_6 share code 6.
			if(BleUuids.DEVICE_UUID_0.equals(deviceInfo.uuid))
				return 0;
			
			else if(BleUuids.DEVICE_UUID_1.equals(deviceInfo.uuid))
				return 1;

			else if(BleUuids.DEVICE_UUID_7.equals(deviceInfo.uuid))
				return 2;

			else if(BleUuids.DEVICE_UUID_2.equals(deviceInfo.uuid))
				return 4;
			
			else if(BleUuids.DEVICE_UUID_8.equals(deviceInfo.uuid))
				return 3;	
			
			else if(BleUuids.DEVICE_UUID_4.equals(deviceInfo.uuid))
				return 5;
			
			else if(BleUuids.DEVICE_UUID_5.equals(deviceInfo.uuid))
				return 6;
			
			else if(BleUuids.DEVICE_UUID_11.equals(deviceInfo.uuid))
				return 7;
			
			else if(BleUuids.DEVICE_UUID_6.equals(deviceInfo.uuid))
				return 6;
			
			else if(BleUuids.DEVICE_UUID_12.equals(deviceInfo.uuid))
				return 9;
			
			else if(BleUuids.DEVICE_UUID_9.equals(deviceInfo.uuid))
				return 11;
			
			else if(BleUuids.DEVICE_UUID_3.equals(deviceInfo.uuid))
				return 10;
			
			else if(BleUuids.DEVICE_UUID_13.equals(deviceInfo.uuid))
				return 12;
			
			else if(BleUuids.DEVICE_UUID_14.equals(deviceInfo.uuid))
				return 13;
			
			else if(BleUuids.DEVICE_UUID_15.equals(deviceInfo.uuid))
				return 14;
			
			else if(BleUuids.DEVICE_UUID_16.equals(deviceInfo.uuid))
				return 15;
			
			else if(BleUuids.DEVICE_UUID_17.equals(deviceInfo.uuid))
				return 16;
			
			else if(BleUuids.DEVICE_UUID_18.equals(deviceInfo.uuid))
				return 17;
			
			else if(BleUuids.DEVICE_UUID_19.equals(deviceInfo.uuid))
				return 18;


			
		} // if(deviceInfo!=null)
		
		return 0;
		
	} // getDeviceType
	
	
	/**
	 * @param arrayResId An array of Drawable's to get.
	 */
	public static Drawable getDeviceDrawable(Context context, int arrayResId, UUID deviceUuid, boolean alt, int inSampleSize)
	{
		// An index of -1 makes getDrawableForDevice take the drawable directly from the outer
		// array instead of from a nested array.
		return getDrawableForDevice(context, arrayResId, deviceUuid, -1, alt, inSampleSize);
	}

	/**
	 * Resolves a drawable id for the device and decodes it at reduced size. With index -1 the
	 * outer array entry is the drawable. Otherwise that entry must itself be an array resource,
	 * and index selects an item within it. Returns null when either lookup yields -1.
	 */
	public static Drawable getDrawableForDevice(Context context, int arrayResId, UUID deviceUuid, int index, boolean alt, int inSampleSize)
	{
		int drawableResId;
		if(index == -1)
		{
			drawableResId = getDeviceResourceIdFromArray(context, arrayResId, deviceUuid, alt);
		}
		else
		{
			drawableResId = getDeviceResourceIdAt(context, arrayResId, deviceUuid, alt, index);
		}
		// -1 is the "not found" value used throughout the resource-id lookups below.
		if (drawableResId != -1)
		{
			Drawable drawable = loadScaledDrawable(context, drawableResId, inSampleSize);
			return drawable;
		}
		else
			return null;
	}
	
	/**
	 * Decodes the resource as a bitmap and wraps it in a BitmapDrawable bound to the context's
	 * resources, so the drawable gets the resources' density.
	 */
	public static Drawable loadScaledDrawable(Context context, int drawableResId, int inSampleSize)
	{
		Resources res = context.getResources();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// BitmapFactory shrinks each dimension by this factor. For example, 2 decodes a 400x200
		// image as 200x100, and values of 1 or less decode at full size.
		options.inSampleSize = inSampleSize;
		options.inPurgeable = true;
		Bitmap bitmap = BitmapFactory.decodeResource(res, drawableResId, options);
		Drawable drawable = new BitmapDrawable(res, bitmap);
		
		return drawable;
	}
	
	/**
	 * Loads the string and swaps in the current device's name (see replaceDeviceNames).
	 */
	public static String getStringForDevice(Context context, int resId)
	{
		return replaceDeviceNames(context, context.getString(resId));	
		
	}
	/**
	 * Picks the position in a per-device resource array. A null UUID falls back to the currently
	 * saved device. In the short list (alt false), related UUIDs share one slot. In the alt list,
	 * DEVICE_UUID_n maps to n for n from 1 to 19. Anything unmatched, including DEVICE_UUID_0 and
	 * no device at all, gives 0, the array's first entry.
	 */
	public static int getDeviceIndex(Context context, UUID deviceUuid, boolean alt)
	{
		int index = 0;
		
		// Callers pass null to mean "the device currently saved". If none is saved, the UUID stays
		// null and the index becomes 0.
		if(deviceUuid == null)
			deviceUuid = getCurrentDeviceUuid(context);

		// Example: DEVICE_UUID_8 gives 2 in the short list but 8 in the alt list, so arrays read
		// with alt must hold an entry for every UUID up to 19.
		if(alt == false)
		{
			if(BleUuids.DEVICE_UUID_1.equals(deviceUuid) ||
					BleUuids.DEVICE_UUID_7.equals(deviceUuid))
			{	
				index = 1;
			}
			else if(BleUuids.DEVICE_UUID_2.equals(deviceUuid) ||
					BleUuids.DEVICE_UUID_8.equals(deviceUuid))
			{
				index = 2;
			}
			else if(BleUuids.DEVICE_UUID_3.equals(deviceUuid) ||
					BleUuids.DEVICE_UUID_9.equals(deviceUuid))
			{
				index = 3;
			}
			else if(BleUuids.DEVICE_UUID_4.equals(deviceUuid) ||
					BleUuids.DEVICE_UUID_10.equals(deviceUuid))
			{
				index = 4;
			}
			else if(BleUuids.DEVICE_UUID_5.equals(deviceUuid) ||
					BleUuids.DEVICE_UUID_11.equals(deviceUuid))
			{
				index = 5;
			}
			else if(BleUuids.DEVICE_UUID_6.equals(deviceUuid) ||
					BleUuids.DEVICE_UUID_12.equals(deviceUuid) ||
					BleUuids.DEVICE_UUID_13.equals(deviceUuid))
			{
				index = 6;
			}
			else if(BleUuids.DEVICE_UUID_14.equals(deviceUuid))
			{
				index = 7;
			}
			else if(BleUuids.DEVICE_UUID_15.equals(deviceUuid))
			{
				index = 8;
			}
			else if(BleUuids.DEVICE_UUID_16.equals(deviceUuid) || BleUuids.DEVICE_UUID_17.equals(deviceUuid))
			{
				index = 9;
			}
			else if(BleUuids.DEVICE_UUID_18.equals(deviceUuid) || BleUuids.DEVICE_UUID_19.equals(deviceUuid))
			{
				index = 10;
			}
		}
		else
		{
			// One slot per UUID, so these arrays need at least 20 entries to cover DEVICE_UUID_19.
			if(BleUuids.DEVICE_UUID_1.equals(deviceUuid))
			{	
				index = 1;
			}
			else if(BleUuids.DEVICE_UUID_2.equals(deviceUuid))
			{
				index = 2;
			}
			else if(BleUuids.DEVICE_UUID_3.equals(deviceUuid))
			{
				index = 3;
			}
			else if(BleUuids.DEVICE_UUID_4.equals(deviceUuid))
			{
				index = 4;
			}
			else if(BleUuids.DEVICE_UUID_5.equals(deviceUuid))
			{
				index = 5;
			}
			else if(BleUuids.DEVICE_UUID_6.equals(deviceUuid))
			{
				index = 6;
			}
			else if(BleUuids.DEVICE_UUID_7.equals(deviceUuid))
			{
				index = 7;
			}
			else if(BleUuids.DEVICE_UUID_8.equals(deviceUuid))
			{
				index = 8;
			}
			else if(BleUuids.DEVICE_UUID_9.equals(deviceUuid))
			{
				index = 9;
			}
			else if(BleUuids.DEVICE_UUID_10.equals(deviceUuid))
			{
				index = 10;
			}
			else if(BleUuids.DEVICE_UUID_11.equals(deviceUuid))
			{
				index = 11;
			}
			else if(BleUuids.DEVICE_UUID_12.equals(deviceUuid))
			{
				index = 12;
			}
			else if(BleUuids.DEVICE_UUID_13.equals(deviceUuid))
			{
				index = 13;
			}
			else if(BleUuids.DEVICE_UUID_14.equals(deviceUuid))
			{
				index = 14;
			}
			else if(BleUuids.DEVICE_UUID_15.equals(deviceUuid))
			{
				index = 15;
			}
			else if(BleUuids.DEVICE_UUID_16.equals(deviceUuid))
			{
				index = 16;
			}
			else if(BleUuids.DEVICE_UUID_17.equals(deviceUuid))
			{
				index = 17;
			}
			else if(BleUuids.DEVICE_UUID_18.equals(deviceUuid))
			{
				index = 18;
			}
			else if(BleUuids.DEVICE_UUID_19.equals(deviceUuid))
			{
				index = 19;
			}
		}
		
		return index;
	}
	
	/**
	 * Returns the string at the device's index in a string array resource, or null if the array
	 * resource can't be found.
	 */
	public static String getDeviceStringFromArray(Context context, int arrayResId, UUID deviceUuid, boolean altList)
	{
		int index = getDeviceIndex(context, deviceUuid, altList);
				
		String deviceString;
		
		TypedArray array = null;
		
		try
		{
			array = context.getResources().obtainTypedArray(arrayResId);
			// TypedArray.getString returns null when the index is past the end of the array, so
			// short arrays also yield null.
			deviceString = array.getString(index);
		}
		
		catch (Resources.NotFoundException e)
		{
			deviceString = null;
		}
		
		finally
		{
			if(array != null)
				array.recycle();
		}
		return deviceString;
	}
	
	/**
	 * Non-alt shorthand for getDeviceResourceIdFromArray.
	 */
	public static int getDeviceResourceId(Context context, int arrayResId, UUID deviceUuid)
	{
		return getDeviceResourceIdFromArray(context, arrayResId, deviceUuid, false);

	}
	
	/**
	 * Two-level lookup. First the device's entry in the outer array is found. When inArrayIndex
	 * isn't -1, that entry is treated as a nested array resource and the id at inArrayIndex is
	 * returned. Any failure, such as the outer lookup having returned -1, gives -1.
	 */
	public static int getDeviceResourceIdAt(Context context, int arrayResId, UUID deviceUuid, boolean altList, int inArrayIndex)
	{
		int arrayItemId = getDeviceResourceIdFromArray(context, arrayResId, deviceUuid, altList);

		// With -1 the nested step is skipped and the outer entry is returned as is.
		if (inArrayIndex != -1)
		{
			int returnId = -1;
			TypedArray arrayItem = null;		
			try
			{
				// If arrayItemId isn't an array resource, this throws, the catch below swallows
				// the exception, and returnId stays -1.
				arrayItem = context.getResources().obtainTypedArray(arrayItemId);
				returnId = arrayItem.getResourceId(inArrayIndex, -1);
			}
			
			catch(Exception e)
			{
				// returnId stays -1
			}
			
			finally
			{	
				if (arrayItem != null)
					arrayItem.recycle();
			}
			return returnId;
		}
		return arrayItemId;
	}
	
	/**
	 * Returns the resource id stored at the device's index in the array, or -1 if the array is
	 * missing or the entry holds no resource.
	 */
	public static int getDeviceResourceIdFromArray(Context context, int arrayResId, UUID deviceUuid, boolean altList)
	{
		int index = getDeviceIndex(context, deviceUuid, altList);
		int deviceResourceId;
		TypedArray array = null;
		
		try
		{
			array = context.getResources().obtainTypedArray(arrayResId);
			// The -1 default covers an index past the end of the array as well as an entry that
			// isn't a resource reference.
			deviceResourceId = array.getResourceId(index, -1);
		}
		catch(Exception e)
		{
			deviceResourceId = -1;
		}
		
		finally
		{
			if(array != null)
				array.recycle();
		}
		
		return deviceResourceId;
	}
	
	/**
	 * Reads the saved device from the application's device manager, not from WatchSettings. The
	 * context's application must be an iLifeApp, or the cast throws. Returns null when no device
	 * is saved.
	 */
	static UUID getCurrentDeviceUuid(Context context)
	{
		UUID deviceUuid = null;
		iLifeApp iContext = (iLifeApp)context.getApplicationContext();
		SavedDevice deviceInfo = iContext.getDeviceManager().getDeviceInfo();
		if(deviceInfo != null)
		{
			deviceUuid = deviceInfo.uuid;
		}
		
		return deviceUuid;
	}
	
	/**
	 * Stretches to exactly the requested size without filtering, so a non-matching aspect ratio
	 * distorts the image.
	 */
	public static Bitmap scaleBitmap(Bitmap srcBmp, int dstWidth, int dstHeight)
	{
		return Bitmap.createScaledBitmap(srcBmp, dstWidth, dstHeight, false);
	}
	
	/**
	 * Scales each axis on its own to hit the exact target. For example, a 200x100 source sized to
	 * 96x96 uses factors 0.48 and 0.96, which distorts the image.
	 */
	public static Drawable scaleDrawableResource(Context context, int bmpResId, int dstWidth, int dstHeight)
	{
		Bitmap srcBmp = BitmapFactory.decodeResource(context.getResources(), bmpResId);
        int width = srcBmp.getWidth();
        int height = srcBmp.getHeight();
        float scaleWidth = ((float) dstWidth) / width;
        float scaleHeight = ((float) dstHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap dstBmp = Bitmap.createBitmap(srcBmp, 0, 0, width, height, matrix, true);
        
        // The drawable is built without a Resources object, so it uses the default density rather
        // than the screen's.
        Drawable drawable = new BitmapDrawable(dstBmp);
        
        return drawable;

	}
	
	/**
	 * Rewrites text written for the default device so that it names the current one. Every
	 * occurrence of DEVICE_UUID_0's name becomes the current device's name.
	 */
	public static String replaceDeviceNames(Context context, String str)
	{
		UUID deviceUuid = getCurrentDeviceUuid(context);
		// No replacement is made when no device is saved or the saved device is the default one,
		// because the text already fits.
		if(deviceUuid != null && !BleUuids.DEVICE_UUID_0.equals(deviceUuid))
		{
			// replace
			String orig = getStringForUuid(context, BleUuids.DEVICE_UUID_0);
			String dest = getStringForUuid(context, deviceUuid);
			// String.replace substitutes every occurrence, not just the first.
			str = str.replace(orig, dest);
			
		}
		return str;
	}

	/**
	 * Looks up the display name in the alt list, so each UUID has its own slot. Which array is
	 * read depends on the package name suffix. Returns an empty string rather than null when the
	 * lookup fails.
	 */
	public static String getStringForUuid(Context context, UUID deviceUuid)
	{
		String name;
		// Package names ending in "action.ilife" read R.array.device_name; any other package reads
		// R.array.device_product.
		if(context.getPackageName().endsWith("action.ilife") == true)
			name = getDeviceStringFromArray(context, R.array.device_name, deviceUuid, true);
		else
			name = getDeviceStringFromArray(context, R.array.device_product, deviceUuid, true);

		if(name == null)
			name = "";
		
		return name;
	}
	
	/**
	 * Returns an empty string when no device is saved.
	 */
	public static String getCurrentDeviceName(Context context)
	{	
		UUID deviceUuid = getCurrentDeviceUuid(context);

		String current_device = "";
		if(deviceUuid != null)
		{
			current_device = getStringForUuid(context, deviceUuid);
		}
		
		return current_device;	
	}
	
	/**
	 * Builds a timestamp string and parses it back. Month and day aren't zero-padded, but
	 * SimpleDateFormat's lenient parsing still accepts single digits. The quoted 'Z' is matched as
	 * a literal, so the fields are read in the default time zone. Returns null if parsing fails.
	 */
	public static Date buildUtcDate(int year, int month, int day, int hour, int minute, int second)
	{
		Date parsedDate = null;
		String dateStr = String.format("%04d-%d-%dT%02d:%02d:%02dZ", year, month, day, hour, minute, second);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

		try 
		{
			parsedDate = df.parse(dateStr);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return parsedDate;
		
	} // buildUtcDate
	
	/**
	 * Returns {first instant of the month, last whole second of the month} in the default time
	 * zone. month is Calendar-based, so 0 is January.
	 */
	public static Date[] getMonthRange(int year, int month)
	{
		Calendar cal = Calendar.getInstance();
		// clear() wipes the current time-of-day and day fields, so the start lands on midnight of
		// day 1 rather than on the current moment.
		cal.clear();
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.YEAR, year);
		
		Date[] range = new Date[2];
		range[0] = cal.getTime();
		
		cal.add(Calendar.MONTH, 1);
		
		Date nextMonth = cal.getTime();
		long nextMonthUnixTime = nextMonth.getTime() / 1000;
		// The end is the start of the next month minus one second, i.e. 23:59:59 on the month's
		// last day.
		range[1] = new Date((nextMonthUnixTime-1)*1000);
		
		return range;
		
	} // getMonthRange
	
	/**
	 * Returns {start of the given week, 7 days later minus one second}. Where the week starts
	 * follows the default locale's first day of week and its week numbering.
	 */
	public static Date[] getWeekRange(int weekOfYear, int year)
	{
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(Calendar.WEEK_OF_YEAR, weekOfYear);
		cal.set(Calendar.YEAR, year);
		
		Date[] range = new Date[2];
		range[0] = cal.getTime();
		
		cal.add(Calendar.DATE, 7);
		
		Date nextWeek = cal.getTime();
		long nextWeekUnixTime = nextWeek.getTime() / 1000;
		// Same one-second-before rule as getMonthRange, so consecutive week ranges don't overlap.
		range[1] = new Date((nextWeekUnixTime-1)*1000);
		
		return range;
		
	} // getWeekRange
	
	public static String formatDateTime(Date date)
	{
		String strDate = "";
		// formatting is switched off: the condition is never true
		if((date != null) & false)
		{
			strDate = String.format("%02d/%02d/%02d-%02d:%02d:%02d", 
										date.getYear()+1900, date.getMonth() + 1, date.getDate(),
										date.getHours(), date.getMinutes(), date.getSeconds());
		}
		
		return strDate;
		
	} // formatDateTime
	
	/**
	 * Long date with weekday. For the language codes "rtw" and "rcn" the order is year, month
	 * abbreviation, day plus R.string.daysuffix, then weekday. Every other language uses the
	 * pattern "E, MMM d, y". date must be non-null.
	 */
	public static String formatDateLong(Context context, Date date)
	{
		String strDate = "";
		
		String strLang = context.getString(R.string.iLib_language);
		
		// iLib_language is a string resource, so the branch follows the app's resource locale, not
		// the value passed in.
		if(strLang.equalsIgnoreCase("rtw")||strLang.equalsIgnoreCase("rcn"))
		{
			String strDay = new SimpleDateFormat("E").format(date);
			
			// %tb prints the locale's abbreviated month name from the Date argument, and the year
			// comes from the deprecated getYear plus 1900.
			strDate = String.format("%d, %tb%d%s, %s",
					date.getYear()+1900,
					date,
					date.getDate(),
					context.getString(R.string.daysuffix),
					strDay);
		}
		else
		{
			// Uses the default locale for weekday and month names.
			strDate = new SimpleDateFormat("E, MMM d, y")
					.format(date);
		}
		
		return strDate;
	}
	/**
	 * Short month-and-day form. The "rtw" and "rcn" languages attach the day suffix with no space;
	 * others print the month abbreviation, a space and the day.
	 */
	public static String formatDateShort(Context context, Date date)
	{
		String strDate = "";
		
		String strLang = context.getString(R.string.iLib_language);
		
		if(strLang.equalsIgnoreCase("rtw")||strLang.equalsIgnoreCase("rcn"))
		{
			strDate = String.format("%tb%d%s",
					date,
					date.getDate(),
					context.getString(R.string.daysuffix));
		}
		else
		{
			strDate = String.format("%tb %d",
					date,
					date.getDate());
		}
		return strDate;
	}
	
	/**
	 * Year, month abbreviation and day. As in the other formatters, the "rtw" and "rcn" languages
	 * append R.string.daysuffix.
	 */
	public static String formatDateYearFirst(Context context, Date date)
	{
		String strDate = "";
		
		String strLang = context.getString(R.string.iLib_language);
		
		if(strLang.equalsIgnoreCase("rtw")||strLang.equalsIgnoreCase("rcn"))
		{
			strDate = String.format("%d %tb%d%s",
					date.getYear()+1900,
					date,
					date.getDate(),
					context.getString(R.string.daysuffix));
		}
		else
		{
			strDate = String.format("%d %tb %d",
					date.getYear()+1900,
					date,
					date.getDate());
		}
		return strDate;
	}
	
	/**
	 * True for type codes 3, 4, 10, 11 and 13 to 18 from getDeviceType.
	 */
	public static boolean hasFeatureB(Context context)
	{
		int type = getDeviceType(context);
		return ((type==4) || (type==3) || (type==10) || (type==11) || (type==13) || (type==14) || (type==15) || (type ==16) || (type ==17) || (type ==18));
	}
	/**
	 * True for type codes 15 to 18. The result is a boxed Boolean, always non-null here.
	 */
	public static Boolean hasCapabilityA(Context context)
	{
		int type = getDeviceType(context);
		return ((type==15) || (type ==16) || (type ==17) || (type ==18));
	}
	/**
	 * True for type codes 11 and 13 to 18. Each comparison re-reads settings through
	 * getDeviceType.
	 */
	public static boolean hasNewFeatures(Context context)
	{
		return ((11 == getDeviceType(context)) || (13 == getDeviceType(context)) || (14 == getDeviceType(context)) || (15 == getDeviceType(context)) || (16 == getDeviceType(context))|| (17 == getDeviceType(context))|| (18 == getDeviceType(context)));
	}
	/**
	 * True for type codes 2, 3, 7, 9, 11 to 18 except 14? No: true for 2, 3, 7, 9, 11, 12, 13, 14,
	 * 15, 16, 17 and 18.
	 */
	public static boolean hasCapabilityB(Context context)
	{
		int type = getDeviceType(context);
		return ((type==14) || (type==7) || (type==9) || (type==12) || (type == 2) || (type ==3) || (type ==11) || (type==13) || (type ==15) || (type ==16) || (type ==17) || (type ==18));
	}
	/**
	 * True for type codes 15 to 18, the same set as hasCapabilityA.
	 */
	public static boolean isDeviceTypeInRange(Context context)
	{
		int type = getDeviceType(context);
		return ((type==15) || (type ==17) || (type ==16) || (type ==18));
	}
	/**
	 * Type 11 and type 13 are supported only when the stored firmware version compares strictly
	 * greater than the fixed version string for that type. Types 14 to 18 are always supported,
	 * and every other type never is. A missing version info record gives false.
	 */
	public static boolean isFirmwareSupported(Context context)
	{
		if(11 == getDeviceType(context))
		{
			WatchSettings settings = WatchSettings.getInstance(context);
			DeviceVersionInfo versionInfo = settings.getVersionInfo();
			if(versionInfo != null)
			{
				// compareVersions must return a positive value, so a firmware version equal to the
				// reference string doesn't count.
				if(JPodProfile.compareVersions(versionInfo.fwVersion, "3.3.1812.01P") > 0)
					return true;		
			}
		}
		else if(13 == getDeviceType(context))
		{
			WatchSettings settings = WatchSettings.getInstance(context);
			DeviceVersionInfo versionInfo = settings.getVersionInfo();
			if(versionInfo != null)
			{
				if(JPodProfile.compareVersions(versionInfo.fwVersion, "1.0.1812.01P") > 0)
					return true;		
			}
		}
		else if((14 == getDeviceType(context)) || (15 == getDeviceType(context)) || (16 == getDeviceType(context))|| (17 == getDeviceType(context))|| (18 == getDeviceType(context)))
		{
			return true;
		}
		return false;
	}
	
	
	/**
	 * Types 10 and 11 return true only when the stored firmware compares greater than the fixed
	 * version string. Types 13 to 18 always return true. All other types, and a missing version
	 * record, give false.
	 */
	public static boolean needsFirmwareUpdate(Context context)
	{
		if((11 == getDeviceType(context)) || (10 == getDeviceType(context)))
		{
			WatchSettings settings = WatchSettings.getInstance(context);
			DeviceVersionInfo versionInfo = settings.getVersionInfo();
			if(versionInfo != null)
			{
				if(JPodProfile.compareVersions(versionInfo.fwVersion, "2.0.1708.23P") > 0)
					return true;
			}
		}
		else if((13 == getDeviceType(context))||(14 == getDeviceType(context))||(15 == getDeviceType(context))||(16 == getDeviceType(context)) || (17 == getDeviceType(context)) || (18 == getDeviceType(context)))
		{
			return true;
		}
		else
		{
			return false;
		}
		return false;
	}
	
	public static float cmToInches(float cm)
	{
		return cm*0.393701f;
	}
	
	/**
	 * Both arguments are in seconds, not milliseconds, and are scaled by 1000 here. The comparison
	 * uses calendar day, month and year in the default time zone, so two times ten seconds apart
	 * across local midnight give false.
	 */
	public static boolean isSameDay(long time1, long time2)
	{
		Date date1 = new Date(time1*1000);
		Date date2 = new Date(time2*1000);
		
		return (date1.getDate() == date2.getDate()) && (date1.getMonth() == date2.getMonth()) && (date1.getYear() == date2.getYear());
	}
	
	public static double milesToKm(double miles)
	{
		return miles*1.609344;
	}
	
	/**
	 * Truncates toward zero: 3 miles is 4.828 km, which returns 4.
	 */
	public static long milesToKmLong(long miles)
	{
		return (long)(milesToKm((double) miles));
	}
	
	public static double kmToMiles(double km)
	{
		return km*0.621371;
	}
	
	public static float kmToMilesFloat(float km)
	{
		return km*0.621371f;
	}
	
	/**
	 * Truncates toward zero: 10 m is 32.8 ft, which returns 32.
	 */
	public static long metersToFeet(long meters)
	{
		return (long)(meters*3.28084);
	}

	public static float metersToFeet(float meters)
	{
		return (float)(meters*3.28084);
	}
	
	public static float kgToPounds(float kg)
	{
		return kg*2.2046225f;
	}
	
	/**
	 * Only the exact levels 0, 25, 50 and 75 map to indexes 0 to 3. Any other value, such as 30 or
	 * 100, falls through to index 4.
	 */
	public static int batteryLevelToIndex(int batteryLevel)
	{
		int index = 0;
		
		if(batteryLevel == 0)
			index = 0;
		
		else if(batteryLevel == 25)
			index = 1;
		
		else if(batteryLevel == 50)
			index = 2;
		
		else if(batteryLevel == 75)
			index = 3;
		
		else
			index = 4;
		
		return index;
	}
	
	/**
	 * Type codes 0, 1, 2, 5, 6, 7 and 9. A missing or unknown device also counts, since
	 * getDeviceType returns 0 for both.
	 */
	public static boolean isLegacyDevice(Context context)
	{
		int deviceType = getDeviceType(context);
		return (deviceType == 0) || (deviceType == 1) || (deviceType == 2) || (deviceType == 5) || (deviceType == 6) || (deviceType == 7) || (deviceType == 9);
	}
	
	/**
	 * Checks notification slots 0 to 10 in order for the first config whose type equals the
	 * requested one, and returns whether its flag is 1. Returns false when no slot has that type.
	 */
	public static boolean isNotificationEnabled(Context context, int type)
	{
		boolean enabled = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String key_prefix = "MA_KEY_NOTIFICATIONS_LIST_SETTING";

		int[] enabled_notifications = ConfigKeys.getDefaultFlags();
		// The bound of 11 must match the number of saved slots and the length of the array from
		// ConfigKeys.getDefaultFlags.
		for(int i = 0 ; i < 11 ; ++i)
		{
			// A stored string is parsed into a full config. An empty string means the user never
			// saved that slot, so defaults are used.
			String preference_string = prefs.getString(key_prefix+i, "");
			ConfigKeys config;
			if(preference_string.length() > 0)
			{
				config = new ConfigKeys(preference_string);
			}
			else
			{	
				// Default config for slot i, enabled when its default flag is 1 or more. Here the
				// slot number is also the config type.
				config = new ConfigKeys(i, (enabled_notifications[i] >= 1) ? 1 : 0);
				// The default for type 9 also lists this app's own package. This copy is only used
				// for the check and isn't saved.
				if(config.type == 9)
				{//add myown package
					config.packageNames.add(context.getPackageName());
				}
			}
			
			// Stops at the first match, so if two slots carry the same type, the later one is
			// never consulted.
			if(config.type == type)
			{
				if(config.flag == 1)
					enabled = true;
				break;
			}
		}
		
		return enabled;
	}
	
	/**
	 * Returns false for a null context or when the package manager reports the name unknown, and
	 * true when package info comes back.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) 
	{
		if(context == null)
			return false;
		
	    boolean found = true;
	    try 
	    {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_SIGNATURES);
	        if (packageInfo == null) 
	        {

	            found = false;

	        }
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	        found = false;
	    }
	    return found;
	}
	
	/**
	 * On API 23 and above, collects the phone, call-log and contacts permissions when notification
	 * type 0 is enabled, and RECEIVE_SMS when type 2 is. Only those not yet granted are requested,
	 * in a single request. Returns true if a request was issued; the outcome then arrives later
	 * through the activity's onRequestPermissionsResult with requestCode.
	 */
	public static boolean requestMissingPermissions(Activity activity, int requestCode)
	{
		if(activity == null)
			return false;
		
		boolean requestNeeded = false;
		ArrayList<String> permissions = new ArrayList<String>();
		
		// Before API 23 permissions are granted at install time, so nothing is requested and the
		// method returns false.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(isNotificationEnabled(activity, 0) == true)
			{
				// READ_CALL_LOG is requested only on API 28 and above.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				{
					if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED)
					{
						permissions.add(Manifest.permission.READ_CALL_LOG);
					}
				}
				if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
				{
					permissions.add(Manifest.permission.READ_PHONE_STATE);
				}
				if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
				{
					permissions.add(Manifest.permission.READ_CONTACTS);
				}
				if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
				{
					permissions.add(Manifest.permission.CALL_PHONE);
				}
			}
			
			if(isNotificationEnabled(activity, 2) == true)
			{
				if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
				{
					permissions.add(Manifest.permission.RECEIVE_SMS);
				}
			}
				
			if(permissions.size() > 0)
			{
				requestNeeded = true;
				String[] array = new String[permissions.size()];
				for(int i = 0 ; i < permissions.size() ; ++i)
				{
					array[i] = permissions.get(i);
				}
				// Activity.requestPermissions exists from API 23, so this call has to stay inside
				// the version check.
				activity.requestPermissions(array, requestCode);
			}
			
		}
		return requestNeeded;
	}
	
	/**
	 * Requests one permission only if it isn't yet granted. Returns false for a null activity, a
	 * null or empty name, an API level below 23, or a permission already held.
	 */
	public static boolean requestPermissionIfNeeded(String permission, Activity activity, int requestCode)
	{
		if(activity == null)
			return false;
		
		boolean requestNeeded = false;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(permission != null && permission.length() > 0)
			{
				if (PermissionChecker.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
				{
					requestNeeded = true;
					activity.requestPermissions(new String[]{permission}, requestCode);
				}
			}
		}
		return requestNeeded;
	}
	
	/**
	 * Unlike requestPermissionIfNeeded, this doesn't check which permissions are already granted;
	 * any non-empty array is requested as a whole on API 23 and above.
	 */
	public static boolean requestPermissions(String[] permissions, Activity activity, int requestCode)
	{
		if(activity == null)
			return false;
		
		boolean requestNeeded = false;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(permissions != null && permissions.length > 0)
			{
				requestNeeded = true;
				activity.requestPermissions(permissions, requestCode);
			}
		}
		return requestNeeded;
	}
	
	/**
	 * Replaces any existing file at the path with a JPEG at quality 100. Returns false and logs
	 * when any step throws.
	 */
	public static boolean saveBitmapAsJpeg(String pszFileNamePath, Bitmap bitmap)
	{
		try
		{
			File file = new File(pszFileNamePath);
			// The existing file is deleted first so the new output never mixes with old content.
			if(file.exists())
				file.delete();
				
			FileOutputStream os = new FileOutputStream(pszFileNamePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
			
			os.flush();
			os.close();
			
			return true;			
		}
		catch (Exception e) 
		{
			Logger.error(TAG, "Exception -> saveBmpToJpgFile");
		}
		return false;
	}
	
	/**
	 * Decodes Base64 text and reads the bytes as UTF-8. Input that isn't valid Base64 is returned
	 * unchanged, so callers can pass plain or encoded text. Returns null only if UTF-8 is
	 * unsupported.
	 */
	public static String decodeBase64(String base64)
	{
		String result = null;
		byte[] bytes = null;
		try
		{
			bytes = Base64.decode(base64, Base64.DEFAULT);
		}
		catch(Exception e)
		{
			// Any decode exception returns the caller's original string, not null.
			return base64;
		}
		
		try
		{
		    result = new String(bytes, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Encodes the UTF-8 bytes with Base64.DEFAULT, which wraps output lines at 76 characters and
	 * ends with a newline, so the result may contain line breaks.
	 */
	public static String encodeBase64(String str)
	{
		byte[] bytes = null;
		try
		{
			bytes = str.getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		String enocde = Base64.encodeToString(bytes, Base64.DEFAULT);
		
		return enocde;
	}
	
	/**
	 * API 21 and above gets the lollipop variant of the large icon; older platforms get the kitkat
	 * one. getSmallIconRes follows the same rule.
	 */
	public static int getLargeIconRes()
	{
		boolean newPlatform = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		int largeIconResrouce = (newPlatform == true) ? R.drawable.ble_large_noti_lollipop : R.drawable.ble_large_noti_kitkat;
			
		return largeIconResrouce;
	}
	
	public static int getSmallIconRes()
	{
		boolean newPlatform = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		int smallIconResource = (newPlatform == true) ? R.drawable.small_noti_lollipop : R.drawable.small_noti_kitkat;
			
		return smallIconResource;
	}
	
	/**
	 * Posts an ongoing notification under the fixed id 2607, so each call replaces the previous
	 * one instead of adding another. Tapping it opens MainActivity as a launcher entry.
	 */
	public static void showNotification(Context context, String message)
	{
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		// The builder is filled in before the version split because both branches post from it.
		Notification.Builder builder = new Notification.Builder(context);
		builder.setContentTitle(context.getString(R.string.app_name))
			.setSmallIcon(getSmallIconRes())
			.setOngoing(true)
			.setWhen(0)
			.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE));
		
		// The accent color is applied only on API 21 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			builder.setColor(Color.parseColor("#0163BC"));
		
		builder.setContentText(message);
		
		// This object, with FLAG_FOREGROUND_SERVICE added, is what gets posted below API 26.
		Notification notification = builder.getNotification();
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 a notification needs a channel. The channel is created or updated on every
		// call, at low importance and without sound, and its description is set to the message.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			builder.setChannelId("CHANNEL_ID_SYSTEM");
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel;
			mChannel = new NotificationChannel("CHANNEL_ID_SYSTEM", context.getString(R.string.permission_run_in_background), importance);
			mChannel.setDescription(message);
			mChannel.setVibrationPattern(new long[]{ 0 });
			mChannel.enableVibration(true);
			mChannel.setSound(null, null);
			notificationManager.createNotificationChannel(mChannel);
			// builder.build() is called after setChannelId, so on this path the posted
			// notification carries the channel but not the foreground flag set on the earlier
			// object.
			notificationManager.notify(2607, builder.build());
		}
		else
		{
			notificationManager.notify(2607, notification);
		}
	}

	/**
	 * Returns a new ARGB_8888 bitmap of the same size. The source shows only inside a rounded
	 * rectangle of the given radius, with a semi-transparent 5-pixel outline drawn on top.
	 */
	public static Bitmap roundBitmapCorners(Bitmap bmp, float radius)
	{
		int w = bmp.getWidth();
		int h = bmp.getHeight();

		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, w, h);
		RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Starts from a fully transparent canvas so that the area outside the corners stays clear.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFF424242);
		canvas.drawRoundRect(rectF, radius, radius, paint);

		// SRC_IN keeps the source pixels only where the rounded rectangle was painted; without
		// this step the corners would show the full image.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmp, rect, rect, paint);

		// The outline is drawn after the xfermode is set on the same paint, so it uses SRC_IN too.
		paint.setColor(0x7F202020);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5f);
		canvas.drawRoundRect(rectF, radius, radius, paint);

		return output;
	}

	/**
	 * Vibrates once for the given number of milliseconds using the older single-argument API,
	 * which is why the deprecation warning is suppressed. The system must provide a vibrator
	 * service, or the call fails on null.
	 */
	@SuppressWarnings("deprecation")
	public static void vibrate2(Context context, long timeMillis)
	{
		// 获取系统震动服务
		Vibrator vibrator = (Vibrator)
				context.getSystemService(Context.VIBRATOR_SERVICE);

		vibrator.vibrate(timeMillis);
	}

	/**
	 * Loads the font asset on the first call only. Later calls return the cached instance whatever
	 * context they pass.
	 */
	public static Typeface getAppTypeface(Context context)
	{
		if (cachedTypeface == null)
			cachedTypeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/AlteHaasGroteskRegular.ttf");
		return cachedTypeface;
	}


	/**
	 * Sets the menu icon to the drawable resource scaled to a square of 96 dp converted to pixels.
	 * Does nothing when menuItem is null.
	 */
	public static void setMenuIcon(Context context, MenuItem menuItem, int iResId)
	{
		float dpi = 96;
		float dpiWatchSDK = DisplayUtils.dpToPx(dpi, context);
		if (menuItem != null)
			menuItem.setIcon(scaleDrawableResource(context, iResId,
					(int) dpiWatchSDK,
					(int) dpiWatchSDK));
	}

	/**
	 * Returns one explicit intent for each activity able to handle the intent, excluding this
	 * app's own package. An empty list means no other app matched.
	 */
	public static ArrayList<Intent> queryOtherActivities(Context context, Intent intent)
	{
		PackageManager pm = context.getPackageManager();
		// No flags, so the query is not narrowed to activities with the default category.
		int flags = 0;
		List<ResolveInfo> array = pm.queryIntentActivities(intent, flags);
		ArrayList<Intent> arrayList = new ArrayList<Intent>();

		// Select the ones that are not iLife
		for (Iterator<ResolveInfo> iterator = array.iterator();
				iterator.hasNext(); )
		{
			ResolveInfo resolveInfo = iterator.next();
			String packageName = resolveInfo.activityInfo.packageName;
			// Entries from the package "com.pelvador.ilife" are skipped; each remaining match
			// gets its own explicit copy of the intent.
			if (packageName.equals("com.pelvador.ilife"))
				continue;

			Intent copyIntent = new Intent(intent);
			ComponentName cn = new ComponentName(packageName, resolveInfo.activityInfo.name);
			copyIntent.setComponent(cn);
			arrayList.add(copyIntent);
		}
		return arrayList;
	}

	/**
	 * Returns the style id held in WatchSettings.
	 */
	public static int getDeviceSetting(Context context)
	{
		WatchSettings settings = WatchSettings.getInstance(context);
		return settings.getStyleId();
	}

	/**
	 * Returns WatchSettings.getMaxHr().
	 */
	public static int getUnitSetting(Context context)
	{
		WatchSettings settings = WatchSettings.getInstance(context);
		return settings.getMaxHr();
	}

	/**
	 * Decodes a downsampled bitmap, rotates it by its EXIF orientation, and scales it to exactly
	 * reqWidth x reqHeight without keeping the aspect ratio. If the EXIF data can't be read, the
	 * image is only scaled.
	 */
	public static Bitmap decodeSampledBitmapWithRotation(String imagePath, int reqWidth, int reqHeight)
	{
		ExifInterface exif = null;
		try
		{
			exif = new ExifInterface(imagePath);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Decoding happens whether or not EXIF could be read.
		Bitmap bitmap = decodeSampledBitmap(imagePath, reqWidth, reqHeight);

		if(exif != null)
		{
			// Only the 90, 180 and 270 orientation tags produce a rotation; mirrored tags map to 0
			// degrees.
			int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int rotationInDegrees = exifOrientationToDegrees(rotation);

			Matrix matrix = new Matrix();
			if (rotation != 0f){matrix.preRotate(rotationInDegrees);}
			Bitmap adjustedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			// The rotated bitmap is stretched to the requested size, so for a 90 or 270 degree
			// photo the caller chooses which dimension is the width after rotation.
			return Bitmap.createScaledBitmap(adjustedBitmap, reqWidth, reqHeight, true);
		}
		else
		{
			return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
		}
	}

	/**
	 * Two-pass decode. The first pass reads only the image dimensions, the sample factor is
	 * computed from them, and the second pass decodes the reduced bitmap. Returns null if the file
	 * can't be decoded.
	 */
	public static Bitmap decodeSampledBitmap(String imagePath, int reqWidth, int reqHeight)
	{
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, no pixels are allocated; only outWidth and outHeight are
		// filled in.
		BitmapFactory.decodeFile(imagePath, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(imagePath, options);
	}

	/**
	 * Divides the raw height by the second argument and the raw width by the third, and keeps the
	 * smaller ratio. Example: a 3000-high, 4000-wide image with 500 and 1000 gives min(6, 4) = 4.
	 * Both arguments must be non-zero. An image smaller than the request gives 0, which
	 * BitmapFactory treats as 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqHeight, int reqWidth)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		inSampleSize = Math.min(height / reqHeight, width / reqWidth);

		return inSampleSize;
	}
	/**
	 * Converts an EXIF orientation tag to clockwise degrees. Normal, undefined and mirrored tags
	 * all give 0.
	 */
	public static int exifOrientationToDegrees(int exifOrientation)
	{
		if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
		{ return 90;}
		else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
		{ return 180;}
		else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
		{ return 270;}
		return 0;
	}

}
