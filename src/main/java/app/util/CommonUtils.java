package app.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared static helpers: day numbers and unix-second time stamps, handler posting, XML text,
 * network state, streams, reflection and the user's resting energy estimate.
 *
 * Time stamps are unix seconds unless a name says otherwise. A day number (day index) counts local
 * calendar days since 1970-01-01; months given as numbers are 1-based.
 */
public final class CommonUtils {

    private static final long SECONDS_PER_DAY = 86400L;
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** Prefix of a {@link #lookupContactName} result that names a missing permission instead of a contact. */
    public static final String missingPermissionMessage = "missing permission: ";

    private CommonUtils() {
    }

    // ---------------------------------------------------------------- dates and day numbers

    public static Date toDate(long unixSeconds) {
        return new Date(unixSeconds * 1000L);
    }

    public static long toUnixSeconds(Date date) {
        return date.getTime() / 1000L;
    }

    /** Local day number of a unix-seconds time stamp. */
    public static int getDayIndex(long unixSeconds) {
        long offset = TimeZone.getDefault().getOffset(unixSeconds * 1000L) / 1000L;
        return (int) Math.floorDiv(unixSeconds + offset, SECONDS_PER_DAY);
    }

    /** Unix seconds of local midnight that starts the given day number. */
    public static long getDayTimestamp(int dayIndex) {
        Calendar utc = new GregorianCalendar(UTC);
        utc.setTimeInMillis(dayIndex * SECONDS_PER_DAY * 1000L);
        return getTimestamp(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH) + 1, utc.get(Calendar.DAY_OF_MONTH));
    }

    /** Unix seconds of local midnight of the date; month is 1-based. */
    public static long getTimestamp(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
        return cal.getTimeInMillis() / 1000L;
    }

    public static int getTodayDayNumber() {
        return getDayIndex(System.currentTimeMillis() / 1000L);
    }

    /** Day number of a date; month is 1-based. */
    public static int getDayNumberOf(int year, int month, int day) {
        return getDayIndex(getTimestamp(year, month, day));
    }

    /** Day of the week of a day number, 0 for Sunday to 6 for Saturday. */
    public static int getDayOfWeekOffset(int dayNumber) {
        // Day 0, 1970-01-01, was a Thursday.
        return Math.floorMod(dayNumber + 4, 7);
    }

    /** Turns a Sunday-based day of the week (0 = Sunday) into a Monday-based one (0 = Monday). */
    public static int toMondayBasedDay(int sundayBasedDay) {
        return (sundayBasedDay + 6) % 7;
    }

    /** Month (1-12) of a day number. */
    public static int getMonthOfOffset(int dayNumber) {
        Calendar utc = new GregorianCalendar(UTC);
        utc.setTimeInMillis(dayNumber * SECONDS_PER_DAY * 1000L);
        return utc.get(Calendar.MONTH) + 1;
    }

    public static long getDayStartTimestamp(long unixSeconds) {
        return getDayTimestamp(getDayIndex(unixSeconds));
    }

    /** Last second of the local day that holds the time stamp. */
    public static long getDayEndTimestamp(long unixSeconds) {
        return getDayTimestamp(getDayIndex(unixSeconds) + 1) - 1;
    }

    public static long addDaysTimestamp(int days, long unixSeconds) {
        return toUnixSeconds(addDays(days, toDate(unixSeconds)));
    }

    public static Date addDays(int days, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /** Months since January 1970 of the time stamp's local date. */
    public static int getMonthIndex(long unixSeconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(toDate(unixSeconds));
        return (cal.get(Calendar.YEAR) - 1970) * 12 + cal.get(Calendar.MONTH);
    }

    public static long getMonthStartTimestamp(int monthIndex) {
        return getTimestamp(1970 + Math.floorDiv(monthIndex, 12), Math.floorMod(monthIndex, 12) + 1, 1);
    }

    /** Weeks since the first week of 1970, weeks starting on the locale's first day of the week. */
    public static int getWeekIndex(long unixSeconds) {
        return Math.floorDiv(getDayIndex(unixSeconds) - firstWeekStartDay(), 7);
    }

    public static long getWeekStartTimestamp(int weekIndex) {
        return getDayTimestamp(weekIndex * 7 + firstWeekStartDay());
    }

    // Day number of the first day in 1970 that starts a week.
    private static int firstWeekStartDay() {
        int firstDay = Calendar.getInstance().getFirstDayOfWeek();
        return Math.floorMod(firstDay - 1 - 4, 7);
    }

    public static Date startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        clearTime(cal);
        return cal.getTime();
    }

    public static Date endOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startOfDay(date));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }

    public static Date startOfWeek(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        clearTime(cal);
        int back = Math.floorMod(cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek(), 7);
        cal.add(Calendar.DAY_OF_MONTH, -back);
        return cal.getTime();
    }

    public static Date endOfWeek(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startOfWeek(date));
        cal.add(Calendar.DAY_OF_MONTH, 7);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }

    public static Date startOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        clearTime(cal);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    public static Date endOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startOfMonth(date));
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }

    private static void clearTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private static int field(Date date, int field) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(field);
    }

    public static int getYear(Date date) {
        return field(date, Calendar.YEAR);
    }

    /** Month of the year, 1-12. */
    public static int getMonthOfYear(Date date) {
        return field(date, Calendar.MONTH) + 1;
    }

    public static int getDayOfMonth(Date date) {
        return field(date, Calendar.DAY_OF_MONTH);
    }

    /** Day of the week as Calendar numbers it: 1 for Sunday to 7 for Saturday. */
    public static int getDayOfWeek(Date date) {
        return field(date, Calendar.DAY_OF_WEEK);
    }

    /** Compares the local calendar days of two dates: negative, 0 or positive. */
    public static int compareDates(Date d1, Date d2) {
        return Integer.compare(getDayIndex(toUnixSeconds(d1)), getDayIndex(toUnixSeconds(d2)));
    }

    public static boolean isSameDay(Date d1, Date d2) {
        return d1 != null && d2 != null && compareDates(d1, d2) == 0;
    }

    public static boolean isSameDay(long unixSeconds1, long unixSeconds2) {
        return getDayIndex(unixSeconds1) == getDayIndex(unixSeconds2);
    }

    public static boolean isDifferentDay(long unixSeconds1, long unixSeconds2) {
        return !isSameDay(unixSeconds1, unixSeconds2);
    }

    public static String formatDate(long unixSeconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(toDate(unixSeconds));
    }

    public static String formatDateRange(long fromSeconds, long toSeconds) {
        return formatDate(fromSeconds) + " - " + formatDate(toSeconds);
    }

    // ---------------------------------------------------------------- numbers

    public static double roundToTenth(double value) {
        return Math.round(value * 10.0) / 10.0;
    }

    public static double roundToHundredth(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    // ---------------------------------------------------------------- energy

    /** Basal metabolic rate in kcal a day (Mifflin-St Jeor), weight in kg, height in cm. */
    public static double calcBmr(boolean isMale, float weight, float height, int age) {
        return 10.0 * weight + 6.25 * height - 5.0 * age + (isMale ? 5.0 : -161.0);
    }

    /** Resting energy in 1/1000 kcal a second, the unit of the records' calories. */
    public static double computeEnergyEstimate(boolean isMale, float weight, float height, int age) {
        return calcBmr(isMale, weight, height, age) * 1000 / SECONDS_PER_DAY;
    }

    /** Resting energy in 1/1000 kcal a second for the user's profile in the app's settings. */
    public static double getUserEnergyEstimate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isMale = prefs.getString("setting_profile_gender", "male").equalsIgnoreCase("male");
        float weight = prefs.getFloat("setting_profile_weight", 60);
        float height = prefs.getFloat("setting_profile_height", 170);
        Calendar now = Calendar.getInstance();
        int year = prefs.getInt("setting_birthday_yy", now.get(Calendar.YEAR) - 25);
        int month = prefs.getInt("setting_birthday_mm", 0);
        int day = prefs.getInt("setting_birthday_dd", 1);
        int age = now.get(Calendar.YEAR) - year;
        if (now.get(Calendar.MONTH) < month
                || now.get(Calendar.MONTH) == month && now.get(Calendar.DAY_OF_MONTH) < day) {
            age--;
        }
        return computeEnergyEstimate(isMale, weight, height, Math.max(age, 0));
    }

    public static float getCalorieRatePerSecond(Context context) {
        return (float) getUserEnergyEstimate(context);
    }

    public static double restingCaloriesPerSecond(Context context) {
        return getUserEnergyEstimate(context);
    }

    // ---------------------------------------------------------------- handlers

    public static boolean sendMessageWithDelay(Handler handler, int what, int arg1, int arg2, Object obj, long delayMs) {
        if (handler == null) return false;
        return handler.sendMessageDelayed(handler.obtainMessage(what, arg1, arg2, obj), delayMs);
    }

    /** Drops the pending messages with the same code, then sends the new one. */
    public static boolean replaceMessage(Handler handler, int what, int arg1, int arg2, Object obj, long delayMs) {
        if (handler == null) return false;
        handler.removeMessages(what);
        return sendMessageWithDelay(handler, what, arg1, arg2, obj, delayMs);
    }

    public static boolean sendEmptyMessageSafe(Handler handler, int what) {
        return handler != null && handler.sendEmptyMessage(what);
    }

    /** Posts the runnable after delayMs; with replace, a pending post of the same runnable is dropped first. */
    public static boolean postRunnable(Handler handler, Runnable r, long delayMs, boolean replace) {
        if (handler == null) return false;
        if (replace) handler.removeCallbacks(r);
        return handler.postDelayed(r, delayMs);
    }

    /** Posts the runnable after delayMs under a token that removeCallbacksAndMessages(token) cancels. */
    public static boolean postAtTime(Handler handler, Runnable r, Object token, long delayMs) {
        if (handler == null) return false;
        return handler.postAtTime(r, token, SystemClock.uptimeMillis() + delayMs);
    }

    /** As postAtTime; with replace, whatever is pending under the same token is dropped first. */
    public static boolean postAtTimeOrReplace(Handler handler, Runnable r, Object token, long delayMs, boolean replace) {
        if (handler == null) return false;
        if (replace && token != null) handler.removeCallbacksAndMessages(token);
        return postAtTime(handler, r, token, delayMs);
    }

    public static boolean postAtTimeReplace(Handler handler, Runnable r, Object token, long delayMs, boolean replace) {
        return postAtTimeOrReplace(handler, r, token, delayMs, replace);
    }

    public static boolean postNamedRunnable(Handler handler, Runnable r, String name, long delayMs, boolean replace) {
        return postAtTimeOrReplace(handler, r, name, delayMs, replace);
    }

    public static boolean postNamedRunnable(Handler handler, Runnable r) {
        return postRunnable(handler, r, 0, false);
    }

    // ---------------------------------------------------------------- XML, streams, files

    /** Text of the first child element with the tag name, or null if there is none. */
    public static String getElementText(Element parent, String tagName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tagName.equals(n.getNodeName())) {
                return n.getTextContent();
            }
        }
        return null;
    }

    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException | RuntimeException e) {
            // ignored
        }
    }

    /** Copies length bytes (all, if length is negative) from in to out; returns the count copied. */
    public static long copyStream(OutputStream out, InputStream in, int length) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        while (length < 0 || total < length) {
            int want = length < 0 ? buf.length : (int) Math.min(buf.length, length - total);
            int n = in.read(buf, 0, want);
            if (n < 0) break;
            out.write(buf, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    /**
     * Creates a new empty file named name in dir; if that name is taken, "name(1).ext", "name(2).ext"...
     * Returns null if no file can be created.
     */
    public static File createUniqueFile(String dir, String name) {
        File parent = dir != null ? new File(dir) : null;
        if (parent != null && !parent.exists()) parent.mkdirs();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 0; i < 1000; i++) {
            File f = new File(parent, i == 0 ? name : base + "(" + i + ")" + ext);
            try {
                if (f.createNewFile()) return f;
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- reflection

    /** A public or declared method of cls, made accessible, or null if the class has none. */
    public static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        if (cls == null) return null;
        try {
            return cls.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException | SecurityException e) {
            try {
                Method m = cls.getDeclaredMethod(name, parameterTypes);
                m.setAccessible(true);
                return m;
            } catch (Exception e2) {
                return null;
            }
        }
    }

    // ---------------------------------------------------------------- system

    public static boolean isNetworkConnected(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) return false;
        for (ActivityManager.RunningServiceInfo info : services) {
            if (serviceClass.getName().equals(info.service.getClassName())) return true;
        }
        return false;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** { package name, version name, version code } of the app. */
    public static String[] getAppVersionInfo(Context context) {
        String pkg = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
            return new String[] { pkg, info.versionName, String.valueOf(info.versionCode) };
        } catch (PackageManager.NameNotFoundException e) {
            return new String[] { pkg, "", "0" };
        }
    }

    /**
     * Display name of the contact with the phone number, null if none; without READ_CONTACTS, the
     * missingPermissionMessage followed by the permission's name.
     */
    public static String lookupContactName(Context context, String number) {
        if (number == null || number.isEmpty()) return null;
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return missingPermissionMessage + Manifest.permission.READ_CONTACTS;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri,
                    new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (RuntimeException e) {
            // no contacts provider
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /** Ends the ongoing phone call; false if the system refuses. */
    public static boolean endCall(Context context) {
        if (Build.VERSION.SDK_INT < 28) return false;
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        try {
            return tm != null && tm.endCall();
        } catch (SecurityException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- settings encoding

    /** Reversible encoding of the app's own settings text (Base64 of its UTF-8 bytes). */
    public static String encrypt(String plain) {
        if (plain == null) return null;
        return Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Reverse of {@link #encrypt}; null when the text is not in that form. */
    public static String decrypt(String encoded) {
        if (encoded == null) return null;
        try {
            return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // --- training plans ---

    /** Day number of a training-plan day. */
    public static int getDayNumber(com.pelvador.ilib.storage.TrainingPlan.DayData day) {
        return getDayNumberOf(day.year, day.month, day.day);
    }

    /** Moves a training-plan day to a day number: its date and weekday (0 = Sunday). */
    public static void fillDateFields(com.pelvador.ilib.storage.TrainingPlan.DayData day, int dayNumber) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getDayTimestamp(dayNumber) * 1000L);
        day.year = cal.get(Calendar.YEAR);
        day.month = cal.get(Calendar.MONTH) + 1;
        day.day = cal.get(Calendar.DAY_OF_MONTH);
        day.weekday = cal.get(Calendar.DAY_OF_WEEK) - 1;
    }
}
