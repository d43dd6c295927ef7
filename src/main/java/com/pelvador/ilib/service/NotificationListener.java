/*
 * Receives every posted notification, pulls its extras by reflection, filters by package, moves
 * title, text and ticker values into fixed slots per source app, and sends the result as a
 * broadcast limited to this app's own package. Static helpers check whether the app may post
 * notifications, whether the listener is enabled in secure settings and whether the service is
 * running, and can rebind it by toggling the component. requestAccess runs a self-test: it stores
 * a callback, asks textSender to post a marker text, and waits up to ten seconds for
 * onNotificationPosted to see that text come back. The mail, calendar and extra package sets are
 * static and shared; they are seeded at class load and replaced from WatchSettings preferences on
 * the first bind of each instance.
 */
package com.pelvador.ilib.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.annotation.RequiresApi;

import app.log.Logger;
import com.pelvador.ilib.ConfigKeys;
import com.pelvador.ilib.WatchSettings;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationListener extends NotificationListenerService {
    private static final String TAG = NotificationListener.class.getSimpleName();
    /**
     * Set on the first onBind of this instance, so the preference listener is registered only once
     * per instance.
     */
    private boolean connected;
    /**
     * Must be set by the caller before requestAccess; while it is null, the self-test reports 2
     * without posting anything.
     */
    public static TextCallback textSender;
    /**
     * Shared by requestAccess, the timeout runnable and onNotificationPosted; whichever of the
     * latter two reports first clears it, so each stored callback gets at most one late result.
     */
    private static ResultCallback pendingResult;
    /**
     * Marker plus a trailing space; onNotificationPosted compares the ticker text of this app's
     * notifications against it.
     */
    private static String pendingText;
    /**
     * Created lazily by the first requestAccess call, and bound to that thread's Looper because it
     * uses the no-argument constructor.
     */
    private static Handler handler;
    /**
     * Reflected handle to Notification's extras field, looked up once and reused for every
     * notification.
     */
    private static Field extrasField;
    private static Object lock = new Object ();
    public static String selfMarker;
    /**
     * Counts consecutive rebinds made without any notification arriving; onNotificationPosted
     * resets it to 0.
     */
    private static int rebindCount = 0;
    /**
     * Joined text lines of the latest multi-line notification, one entry per package, replaced on
     * each new one.
     */
    private Map<String, String> lastSummaries = new HashMap<String, String> ();

    public interface ResultCallback {
        void onResult (int errcode);
    }

    public interface TextCallback {
        void onText (String text);
    }

    /**
     * Packages in this set pass isPackageAllowed even when they also appear in systemPackages.
     */
    private static Set<String> allowedPackages = new HashSet<String> ();
    private static Set<String> systemPackages = new HashSet<String> ();
    private static Set<String> mailPackages = new HashSet<String> ();
    private static Set<String> calendarPackages = new HashSet<String> ();
    private static Set<String> extraPackages = new HashSet<String> ();
    /**
     * Start as copies of the built-in lists; loadResolverPackages only adds to them, and
     * refreshList never touches them.
     */
    private static Set<String> mailResolvers = new HashSet<String> ();
    private static Set<String> calendarResolvers = new HashSet<String> ();
    /**
     * Maps a package to the code sent as NOTIF_SOURCEAPP; two keys share one code.
     */
    private static Map<String, Integer> sourceAppCodes = new HashMap<String, Integer> ();
    private Bundle currentExtras = null;

    static {
        final String MAIL_APPS[] = {
                "com.google.android.gm",
                "com.android.email",
                "com.htc.android.mail",
        };
        final String CALENDAR_APPS[] = {
                "com.android.calendar",
                "com.android.worldclock",
                "com.google.android.calendar",
                "com.google.android.worldclock",
                "com.htc.calendar",
                "com.htc.android.worldclock",
                "am.sunrise.android.calendar",
        };
        final String SYSTEM_APPS[] = {
                "android",
                "com.android.phone",
                "com.android.settings",
                "com.android.systemui",
                "com.android.providers.media",
                "com.zdworks.android.toolbox",
                "com.pelvador.ilife",
                "com.pelvador.isports",
        };
        // Each built-in package goes into both the configurable set, which refreshList later
        // replaces, and the resolver set, which keeps it.
        for (String each : MAIL_APPS) {
            mailPackages.add (each);
            mailResolvers.add (each);
        }

        for (String each : CALENDAR_APPS) {
            calendarPackages.add (each);
            calendarResolvers.add (each);
        }

        for (String each : SYSTEM_APPS) {
            systemPackages.add (each);
        }

        sourceAppCodes.put ("com.google.android.talk", 0x03e8);     // hangouts
        sourceAppCodes.put ("jp.naver.line.android", 0x03eb);       // line
        sourceAppCodes.put ("com.facebook.katana", 0x03e9);         // facebook
        sourceAppCodes.put ("com.facebook.orca", 0x03e9);           // messenger
        sourceAppCodes.put ("com.twitter.android", 0x03ea);         // twitter
        sourceAppCodes.put ("com.whatsapp", 0x03ec);                // whatsapp
        sourceAppCodes.put ("com.tencent.mm", 0x03ed);              // wechat
        sourceAppCodes.put ("com.skype.raider", 0x03ee);            // skype

        // Extra packages join allowedPackages only when refreshList(9) runs.
        allowedPackages.addAll (mailPackages);
        allowedPackages.addAll (calendarPackages);
        allowedPackages.addAll (sourceAppCodes.keySet ());
    }

    public NotificationListener () {
    }

    public static boolean isRunning (Context context) {
        return isServiceRunning (context);
    }

    /**
     * Matches by full class name among running services; on recent platform versions
     * getRunningServices lists only the caller's own services, which is enough for this check.
     */
    public static boolean isServiceRunning (Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService (Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices (Integer.MAX_VALUE)) {
            String className = service.service.getClassName ();
            if (NotificationListener.class.getName ().equals (className)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isListenerEnabled (Context context) {
        // Treats a null setting as disabled; otherwise it is a plain substring search for the
        // package name in the raw setting string.
        String enabledNotificationListeners = Settings.Secure.getString (context.getContentResolver (), "enabled_notification_listeners");
        String packageName = context.getPackageName ();
        if (enabledNotificationListeners == null) {
            return false;
        }

        if (!enabledNotificationListeners.contains (packageName)) {
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean canPostNotifications (Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return areNotificationsEnabled (context);
        }

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        final Context applicationContext = context.getApplicationContext();
        String pkg = applicationContext.getPackageName();
        int uid = applicationInfo.uid;
        boolean disable = false;
        try {
            Object appOpsService = context.getSystemService(Context.APP_OPS_SERVICE);
            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
            // OP_POST_NOTIFICATION is static, so the argument passed to get is ignored.
            int value = (Integer) opPostNotificationValue.get(Integer.class);
            disable = ((Integer)checkOpNoThrowMethod.invoke(appOpsService, value, uid, pkg) != AppOpsManager.MODE_ALLOWED);
        } catch (NoClassDefFoundError e) {
            e.printStackTrace ();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return !disable;
    }

    @RequiresApi(Build.VERSION_CODES.N)
    public static boolean areNotificationsEnabled(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.areNotificationsEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reports through callback: -1 when the app's notifications are blocked, 0 when the listener
     * is not enabled, 4 after a first rebind, and 2 after a second consecutive rebind or when
     * textSender is null. It reports 1 when the marker comes back and 3 when the timeout fires
     * with rebindCount reaching 2. Example: two calls while the service is not running raise
     * rebindCount 0→1 and report 4, then 1→2 and report 2.
     */
    public static void requestAccess (final Context context, final ResultCallback callback) {
        // Created even when callback is null, so the Handler exists before any early return.
        if (handler == null) {
            handler = new Handler ();
        }

        if (callback == null) {
            return;
        }

        synchronized (lock) {
            // Stored before the checks below, so the early-return paths also leave it set until a
            // matching notification or a later call replaces it.
            pendingResult = callback;
        }

        // notifications are blocked for this app.
        if (!canPostNotifications (context)) {
            callback.onResult (-1);
            return;
        }

        // listener is disabled.
        if (!isListenerEnabled (context)) {
            callback.onResult (0);
            return;
        }

        // service not running
        if (!isServiceRunning (context)) {
            rebindService (context);
            if (++ rebindCount >= 2)
                callback.onResult (2);
            else
                callback.onResult (4);
            return;
        }

        if (textSender == null) {
            callback.onResult (2);
            return;
        }

        // post a marker text and wait for it to come back through the listener.
        pendingText = selfMarker + " ";
        // Timeout after 10000 ms: if no result has been reported yet, it rebinds and reports 3 or
        // 4. onNotificationPosted removes all handler callbacks when any notification arrives,
        // which cancels this timeout.
        synchronized (handler) {
            handler.postDelayed (new Runnable () {
                @Override
                public void run () {
                    if (pendingResult != null) {
                        synchronized (lock) {
                            rebindService (context);
                            ++ rebindCount;

                            if (rebindCount >= 2) {
                                pendingResult.onResult (3);
                            }
                            else {
                                pendingResult.onResult (4);
                            }
                            pendingResult = null;
                        }
                    }
                }
            }, 10000);
        }

        // The sender is expected to post a notification whose ticker text equals pendingText,
        // which closes the loop in onNotificationPosted.
        textSender.onText (pendingText);
    }

    @Override
    public IBinder onBind (Intent intent) {
        IBinder ret = super.onBind (intent);

        loadResolverPackages ();

        if (connected) {
            return ret;
        }

        registerPrefListener ();
        connected = true;

        return ret;
    }

    public static void openAppDetails (Context context) {
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + context.getPackageName())));
    }

    public static void openListenerSettings (Activity activity, int reqNum) {
        activity.startActivityForResult (new Intent ("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), reqNum);
    }

    /**
     * Starts the service if it is not running, asks for a rebind on N and later, then on every
     * version disables and re-enables the component with DONT_KILL_APP. Returns false if any step
     * throws, after logging.
     */
    public static boolean rebindService (Context context) {
        Logger.log (TAG, "tryRebindService");

        if (!isServiceRunning (context)) {
            Logger.log (TAG, "restart service.");
            Intent intent = new Intent (context, NotificationListener.class);
            context.startService (intent);
        }

        PackageManager pm = context.getPackageManager ();
        int version = Build.VERSION.SDK_INT;

        try {
            if (version >= Build.VERSION_CODES.N) {
                NotificationListenerService.requestRebind (new ComponentName (context, NotificationListener.class));

                pm.setComponentEnabledSetting (new ComponentName (context, NotificationListener.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting (new ComponentName (context, NotificationListener.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
            else {
                pm.setComponentEnabledSetting (new ComponentName (context, NotificationListener.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting (new ComponentName (context, NotificationListener.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
        } catch (Exception e) {
            Logger.getInstance().logError(TAG, "failed to rebind service", e);
            return false;
        }

        return true;
    }

    /**
     * Returns early with the package's own code when its category bit in the enabled mask is set.
     * Otherwise it remembers the first matching code, and a source-app package overrides that with
     * 103. Example with mask 8 for a package in both the mail and calendar sets: mail's bit 2 is
     * clear, so ret becomes 100, then calendar's bit is set and 102 is returned. With mask 0 the
     * same package yields 100.
     */
    private int resolveCategory (String pkgName) {
        long categoryMask = WatchSettings.getInstance (getApplicationContext()).getEnabledBits();
        int ret = 0;        // defaults to notification only, no pop-up.

        if (mailPackages.contains (pkgName)) {
            if ((categoryMask & 2L) != 0) {
                return 100;
            }
            else {
                ret = 100;
            }
        }

        if (calendarPackages.contains (pkgName)) {
            if ((categoryMask & 8L) != 0) {
                return 102;
            }
            else {
                if (ret == 0) {
                    ret = 102;
                }
            }
        }

        if (extraPackages.contains (pkgName)) {
            if ((categoryMask & 0x200L) != 0) {
                return 104;
            }
            else {
                if (ret == 0) {
                    ret = 104;
                }
            }
        }

        if (sourceAppCodes.containsKey (pkgName)) {
            ret = 103;     // always display SNS messages.
        }

        // Reached only when no earlier branch returned; refreshList(9) always puts this package
        // into extraPackages, so with bit 0x200 set it returns 104 from that branch instead.
        if (getPackageName ().equalsIgnoreCase (pkgName)) {
            return 104;     // notification for self.
        }

        return ret;
    }

    /**
     * Relies on currentExtras having been set by onNotificationPosted before the call.
     */
    private String getExtraString (String key) {
        CharSequence tmp;
        String retval = null;

        tmp = currentExtras.getCharSequence (key);
        if (tmp != null) {
            retval = tmp.toString ();
        }

        return retval;
    }

    /**
     * Returns group 1 of the first match of regex against the notification's toString text, or
     * null. A capture of exactly "N " counts as absent. When retval is null, the second matcher
     * throws, and the catch still returns null.
     */
    private String extractField (String notificationString, String regex) {
        String retval = null;
        try {
            Pattern p = Pattern.compile (regex);
            Matcher m = p.matcher (notificationString);
            if (!m.find ()) {
                return retval;
            }
            retval = m.group (1);
            if (retval.equals ("N ")) {
                retval = null;
            }

            // a captured string whose part before "originalPackageName=" is "N " is discarded.
            String regex2 = "(.*)originalPackageName=";        // a captured string that does not contain the above string is still valid.
            // Greedy (.*) means the part tested is the text before the last occurrence of
            // originalPackageName=.
            p = Pattern.compile (regex2);
            m = p.matcher (retval);
            if (m.find ()) {
                if (m.group (1).equals ("N ")) {
                    retval = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace ();
        }

        return retval;
    }

    @Override
    public void onNotificationPosted (StatusBarNotification sbn) {
        String retval = null;
        long postTime = 0L;
        Notification notification = sbn.getNotification ();
        String not_str = notification.toString ();
        String pkgName = null;

        currentExtras = null;
        try {
            // If reflection fails, the notification is dropped without cancelling the self-test
            // timeout.
            if (extrasField == null) {
                extrasField = Notification.class.getDeclaredField ("extras");
            }
            currentExtras = (Bundle) extrasField.get (notification);
        } catch (Exception ignored) {
            return;
        }

        // Missing boolean and int keys read as false and 0, so ordinary notifications pass the
        // progress check below.
        boolean indeterminate = currentExtras.getBoolean ("android.progressIndeterminate");     // ProgressBar is shown if this is true.
        boolean showChronometer = currentExtras.getBoolean ("android.showChronometer");         // Chronometer is counting up or down. Use andoid.when combined with the current time.
        boolean showWhen = currentExtras.getBoolean ("android.showWhen");                       // Chronometer UI is shown if this is true.
        String title = getExtraString ("android.title");
        String bigTitle = getExtraString ("android.title.big");
        String text = getExtraString ("android.text");
        String subText = getExtraString ("android.subText");
        String infoText = getExtraString ("android.infoText");
        String sumText = getExtraString ("android.summaryText");
        CharSequence tickerText = sbn.getNotification ().tickerText;
        String ticText = tickerText != null ? tickerText.toString () : null;
        String people = getExtraString ("android.people");
        int progress = currentExtras.getInt ("android.progress");
        int progressMax = currentExtras.getInt ("android.progressMax");             // ProgressBar indicates the current level if this is nonzero.

        pkgName = sbn.getPackageName ();

        boolean allowed = isPackageAllowed (pkgName);

        // Progress notifications, with a nonzero maximum or an indeterminate bar, are never
        // broadcast.
        if (progressMax != 0 || indeterminate) {
            allowed = false;
        }

        if (title == null) {
            retval = extractField (not_str, "contentTitle=(.*)contentText");
            title = retval;
        }

        // Text falls back in order: the last entry of textLines, then summaryText, then
        // contentText parsed from toString. Example: textLines ["a","b"] gives text "b" and stores
        // "a\nb\n" for the package.
        if (text == null) {
            // case for multiple line notification.
            CharSequence[] textLines = currentExtras.getCharSequenceArray ("android.textLines");
            if (textLines != null) {
                String sText = "";
                String lastSummary = lastSummaries.get (pkgName);

                for (CharSequence line : textLines) {
                    sText = sText + line + "\n";
                }

                lastSummaries.put (pkgName, sText);     // replace existing
                if (textLines.length > 0) {
                    text = textLines [textLines.length - 1].toString ();
                }
            }

            Logger.log (TAG, "summaryText=" + sumText);
            if (text == null || text.equals ("")) {
                text = sumText;
            }

            if (text == null || text.equals ("")) {
                retval = extractField (not_str, "contentText=(.*)tickerText");
                text = retval;
            }
        }

        // rearrange sender / title / subtitle / message per source app.
        String msg = text;
        String category = null;

        // For these two packages only the ticker text is forwarded; sender and title are blanked.
        if (pkgName.equals ("jp.naver.line.android")) {
            msg = null;
            title = null;
        }
        else if (pkgName.equals ("com.twitter.android")) {
            msg = null;
            title = null;
        }
        else if (calendarResolvers.contains (pkgName)) {
            category = ticText;
            ticText = msg;
            msg = title;
            title = null;
        }
        else if (pkgName.equals ("com.google.android.gm")) {
            String tmpMsg = null;
            String tmpTitle = null;

            // in this case, tickerText is useless.
            if (text != null) {
                int idx = text.indexOf ("\n");
                if (idx != -1) {
                    tmpTitle = text.substring (0, idx);
                    tmpMsg = text.substring (idx + 1).trim ();

                    if (tmpMsg.length () <= 0) {
                        tmpMsg = null;
                    }

                    msg = tmpTitle;
                }
            }

            ticText = tmpMsg;
        }
        else if (mailResolvers.contains (pkgName)) {
            ticText = null;
        }
        else {
            ticText = msg;
            msg = null;
        }

        // Any notification, from any app, resets the rebind count and cancels every pending
        // handler callback, including the self-test timeout.
        if (handler != null) {
            synchronized (handler) {
                rebindCount = 0;
                handler.removeCallbacksAndMessages (null);
            }
        }

        // Compared against a fixed package name, not getPackageName. The bare marker is
        // suppressed, and the marker with its trailing space settles the self-test with result 1.
        if (pkgName.equals ("com.pelvador.ilife")) {
            if (ticText != null && ticText.equals (selfMarker)) {
                allowed = false;
            }

            if (ticText != null && ticText.equals (pendingText)) {
                if (pendingResult != null) {
                    synchronized (lock) {
                        rebindCount = 0;
                        pendingResult.onResult (1);
                        pendingResult = null;
                    }
                }
                allowed = false;
            }
        }

        // Uses the notification's when field, which an app may set to any time, not the time it
        // was posted.
        postTime = notification.when;
        if (allowed) {
            broadcastNotification (pkgName, postTime, title, msg, category, ticText);
        }
    }

    @Override
    public void onNotificationRemoved (StatusBarNotification arg0) {
    }

    /**
     * Order matters: a configured or built-in allowed package wins, a listed system package is
     * blocked, and anything else is allowed. Example: "android" is blocked unless a preference
     * list adds it.
     */
    private boolean isPackageAllowed (String pkgName) {
        if (allowedPackages.contains (pkgName)) {
            return true;
        }

        if (systemPackages.contains (pkgName)) {
            return false;
        }

        return true;
    }

    @Override
    public void onListenerConnected () {
    }

    @Override
    public void onListenerDisconnected () {
    }

    /**
     * Registers first and then loads the three lists once, so the current values apply at once and
     * later changes arrive through prefListener.
     */
    private void registerPrefListener () {
        WatchSettings.getInstance (getApplicationContext ()).registerListener (prefListener);
        refreshList (1);
        refreshList (3);
        refreshList (9);
    }

    /**
     * Only the keys for setting ids 1, 3 and 9 trigger a reload; any other key is ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener () {
        @Override
        public void onSharedPreferenceChanged (SharedPreferences prefs, String key) {
            int settingId;
            if (key.equals (ConfigKeys.getPreferenceKey (1))) {
                settingId = 1;
            }
            else if (key.equals (ConfigKeys.getPreferenceKey (3))) {
                settingId = 3;
            }
            else if (key.equals (ConfigKeys.getPreferenceKey (9))) {
                settingId = 9;
            }
            else {
                return;
            }
            refreshList (settingId);
        }
    };

    private void refreshList (int settingId) {
        // The loaded list is modified in place when setting 9 lacks this app's package.
        List<String> list = ConfigKeys.load (settingId, this).packageNames;
        Set<String> target = null;

        // refresh configured list
        switch (settingId) {
            // Setting 9 always includes this app's own package, so its notifications map to the
            // extra category.
            case 9:
                final String MY_PACKAGE_NAME = getPackageName ();
                if (!list.contains (MY_PACKAGE_NAME)) {
                    list.add (MY_PACKAGE_NAME);
                }
                target = extraPackages;
                break;
            case 1:
                target = mailPackages;
                break;
            case 3:
                target = calendarPackages;
                break;
            default:
                break;
        }

        if (target == null) {
            return;
        }

        replaceSet (target, list);
    }

    /**
     * Old members leave allowedPackages before the set is cleared, then the new members are added
     * to both, so allowedPackages follows the edit.
     */
    private void replaceSet (Set<String> current, List<String> list) {
        allowedPackages.removeAll (current);
        current.clear ();
        current.addAll (list);
        allowedPackages.addAll (current);
    }

    /**
     * Parameter names do not match what the caller passes: category receives the title, msg the
     * rearranged message, from the category and subText the ticker text; each goes to the extra
     * shown below it.
     */
    private void broadcastNotification (String pkgName, long postTime, String category, String msg, String from, String subText) {
        int appCode = 0;
        int type = resolveCategory (pkgName);
        // The source-app code is filled only for types 103 and 104; all others send 0.
        if (type == 103 || type == 104) {
            Integer value = sourceAppCodes.get (pkgName);
            if (value != null) {
                appCode = value.intValue ();
            }
        }

        Intent intent = new Intent ("com.pelvador.ilife.listener.ACTION_NOTIFICATION");
        // Restricting the intent to this package keeps the broadcast from reaching other apps'
        // receivers.
        intent.setPackage (getPackageName ());

        intent.putExtra ("NOTIF_CATEGORY", type);
        intent.putExtra ("NOTIF_SOURCEAPP", appCode);
        intent.putExtra ("NOTIF_PACKAGE", pkgName);
        intent.putExtra ("NOTIF_TIME", postTime);
        // Monotonic time since boot, independent of the notification's own when value.
        intent.putExtra ("NOTIF_TIMESTAMP", SystemClock.elapsedRealtime ());

        intent.putExtra ("NOTIF_SENDER", category);
        intent.putExtra ("NOTIF_TITLE", msg);
        intent.putExtra ("NOTIF_SUBTITLE", from);
        intent.putExtra ("NOTIF_MESSAGE", subText);

        Logger.logFormat (TAG, "dev, onNotificationPosted:pkgName=%s,sender=%s,title=%s,subTitle=%s,message=%s", pkgName, category, msg, from, subText);
        sendBroadcast (intent);
    }

    /**
     * Adds every package with an activity for a mailto send intent, or for editing a calendar
     * event item, to the resolver sets; nothing is ever removed from them.
     */
    private void loadResolverPackages () {
        Application context = getApplication ();
        PackageManager pm = context.getPackageManager ();
        String pkgName;

        List<ResolveInfo> list;

        list = pm.queryIntentActivities (new Intent (Intent.ACTION_SENDTO, Uri.fromParts ("mailto", "info@domain.com", null)), 0);
        for (ResolveInfo res : list) {
            pkgName = res.activityInfo.packageName;
            mailResolvers.add (pkgName);
        }

        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo res : list) {
            pkgName = res.activityInfo.packageName;
            calendarResolvers.add (pkgName);
        }
    }
}
