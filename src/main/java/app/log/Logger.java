/*
 * Provides static logging calls that go through a lazily created main Logger to a LoggerThread,
 * which passes each record to a logcat node and an optional file node. Each Logger checks its
 * enabled flag before doing any work. The main instance broadcasts changes to that flag through
 * LocalBroadcastManager. Other instances built with a context and an unlocked state register a
 * receiver that copies the flag. enableFileLogging works only while the thread has no nodes, and
 * release stops the thread, disables the logger and unregisters its receiver.
 */
package app.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.util.Locale;

public class Logger {
    /**
     * Action of the local broadcast that carries the main logger's enabled state in the isEnabled
     * extra.
     */
    public static final String ACTION_ENABLED = Logger.class.getName() + ".ACTION_ENABLED";
    private static final String KEY_ENABLED = "isEnabled";
    private static final String TAG = "a";
    /**
     * Registered only for non-main loggers, and copies the enabled state the main logger
     * broadcasts.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_ENABLED.equals(intent.getAction())) {
                // A broadcast without the extra keeps the current state.
                boolean enabled = intent.getBooleanExtra(KEY_ENABLED, isEnabled());
                // The null context keeps a follower from broadcasting again.
                setEnabled(enabled, null);
                logDebug(TAG, "%s setEnabled(%b) follows %s", loggerThread.getName(), enabled, getInstance().loggerThread.getName());
            }
        }
    };
    private LoggerThread loggerThread;
    private boolean enabled;

    /**
     * Used only for the main instance: there is no context, so no receiver is registered, and
     * logging starts enabled.
     */
    private Logger(String threadName) {
        this(null, threadName, true, false);
    }

    /**
     * When lockState is true, or context is null, no receiver is registered and this logger
     * ignores the main logger's broadcasts. The thread is created here but starts only on the
     * first loggable record.
     */
    public Logger(Context context, String threadName, boolean enabled, boolean lockState) {
        loggerThread = new LoggerThread(threadName);
        this.enabled = enabled;

        registerReceiver(context, !lockState);
    }

    public static void debug(String tag, Object msg) {
        getInstance().log(LogLevel.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String fmt, Object... args) {
        getInstance().log(LogLevel.DEBUG, tag, fmt, args);
    }

    public static void error(String tag, Object msg) {
        getInstance().log(LogLevel.ERROR, tag, msg, null);
    }

    public static void error(String tag, Object msg, Throwable tr) {
        getInstance().log(LogLevel.ERROR, tag, msg, tr);
    }

    public static void error(String tag, String fmt, Object... args) {
        getInstance().log(LogLevel.ERROR, tag, fmt, args);
    }

    /**
     * The holder class creates the main logger on the first call, and class initialization makes
     * that creation happen once.
     */
    public static Logger getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static void verbose(String tag, Object msg) {
        getInstance().log(LogLevel.VERBOSE, tag, msg, null);
    }

    public static void verbose(String tag, String fmt, Object... args) {
        getInstance().log(LogLevel.VERBOSE, tag, fmt, args);
    }

    public static void warn(String tag, Object msg) {
        getInstance().log(LogLevel.WARN, tag, msg, null);
    }

    public static void warn(String tag, String fmt, Object... args) {
        getInstance().log(LogLevel.WARN, tag, fmt, args);
    }

    /**
     * The static methods from here on are alternate names: r, trace and tracef log at VERBOSE,
     * release and infof at INFO, f at FATAL, and log, logf and logFormat at DEBUG.
     */
    public static void d(String tag, Object msg) {
        debug(tag, msg);
    }

    public static void debugf(String tag, String fmt, Object... args) {
        debug(tag, fmt, args);
    }

    public static void e(String tag, Object msg) {
        error(tag, msg);
    }

    public static void e(String tag, Object msg, Throwable tr) {
        error(tag, msg, tr);
    }

    public static void e(String tag, String fmt, Object... args) {
        error(tag, fmt, args);
    }

    public static void errorFormat(String tag, String fmt, Object... args) {
        error(tag, fmt, args);
    }

    public static void exception(String tag, Object msg, Throwable tr) {
        error(tag, msg, tr);
    }

    /**
     * The message is the throwable's toString, or "null" when tr is null.
     */
    public static void logException(String tag, Throwable tr) {
        error(tag, String.valueOf(tr), tr);
    }

    public static void f(String tag, Object msg) {
        getInstance().log(LogLevel.FATAL, tag, msg, null);
    }

    public static void info(String tag, Object msg) {
        getInstance().log(LogLevel.INFO, tag, msg, null);
    }

    public static void info(String tag, String fmt, Object... args) {
        getInstance().log(LogLevel.INFO, tag, fmt, args);
    }

    public static void infof(String tag, String fmt, Object... args) {
        info(tag, fmt, args);
    }

    public static void infoFormat(String tag, String fmt, Object... args) {
        info(tag, fmt, args);
    }

    public static void log(String tag, Object msg) {
        debug(tag, msg);
    }

    public static void log(String tag, String fmt, Object... args) {
        debug(tag, fmt, args);
    }

    public static void logf(String tag, String fmt, Object... args) {
        debug(tag, fmt, args);
    }

    public static void logFormat(String tag, String fmt, Object... args) {
        debug(tag, fmt, args);
    }

    public static void r(String tag, Object msg) {
        verbose(tag, msg);
    }

    public static void release(String tag, Object msg) {
        info(tag, msg);
    }

    public static void trace(String tag, Object msg) {
        verbose(tag, msg);
    }

    public static void tracef(String tag, String fmt, Object... args) {
        verbose(tag, fmt, args);
    }

    public static void verboseFormat(String tag, String fmt, Object... args) {
        verbose(tag, fmt, args);
    }

    public static void w(String tag, Object msg) {
        warn(tag, msg);
    }

    public static void warnf(String tag, String fmt, Object... args) {
        warn(tag, fmt, args);
    }

    /**
     * Returns at once if the thread already has nodes, so a second call is ignored. A non-positive
     * size or a null policy turns rotation off, and the file node always appends. When both
     * outputs are on, the file path goes straight to logcat at VERBOSE, without the enabled check
     * or the level filter.
     */
    public void enableFileLogging(boolean logcat, File logFile, long rotateSize, FileLogNode.RotationPolicy rotatePolicy) {
        if (loggerThread.nodeCount() != 0) {
            return;
        }
        boolean fileLogging = logFile != null;

        if (fileLogging) {
            if (rotateSize <= 0 || rotatePolicy == null) {
                rotatePolicy = FileLogNode.RotationPolicy.NONE;
                rotateSize = -1;
            }
            FileLogNode fileLogNode = new FileLogNode(logFile, true);
            fileLogNode.setRotation(rotateSize, rotatePolicy);
            loggerThread.addNode(fileLogNode);
        }

        if (logcat) {
            AndroidLogNode androidNode = new AndroidLogNode();
            loggerThread.addNode(androidNode);

            if (fileLogging) {
                String logTitle = String.format(Locale.US, "Log file=\"%s\"", logFile.getPath());
                long currentTime = System.currentTimeMillis();
                int myTid = android.os.Process.myTid();
                androidNode.println(currentTime, myTid, LogLevel.VERBOSE, TAG, logTitle, null);
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Disabled records are dropped here, before they reach the thread's level filter.
     */
    public void log(LogLevel level, String tag, Object msg, Throwable tr) {
        if (enabled) {
            loggerThread.log(level, tag, msg, tr);
        }
    }

    /**
     * Formats with Locale.US on the caller's thread, and only while enabled, so disabled calls
     * skip the formatting cost; the text goes on with no throwable.
     */
    public void log(LogLevel level, String tag, String fmt, Object... args) {
        if (enabled) {
            String message = String.format(Locale.US, fmt, args);
            loggerThread.log(level, tag, message, null);
        }
    }

    public void logDebug(String tag, String fmt, Object... args) {
        log(LogLevel.DEBUG, tag, fmt, args);
    }

    public void logError(String tag, Object msg, Throwable tr) {
        log(LogLevel.ERROR, tag, msg, tr);
    }

    /**
     * Stops the thread once its queued records are written and closes its nodes. It then
     * broadcasts the disabled state if this is the main instance and a context is given, and
     * unregisters the receiver of a non-main logger.
     */
    public void release(Context context) {
        loggerThread.quitSafely();
        setEnabled(false, context);
        registerReceiver(context, false);
    }

    // Only the main logger broadcasts its state; other loggers follow it
    public void setEnabled(boolean enabled, Context context) {
        boolean old = this.enabled;
        this.enabled = enabled;
        // A broadcast is sent only when the value actually changes.
        if (context != null && enabled != old && this == getInstance()) {
            Intent intentEnabled = new Intent(ACTION_ENABLED);
            intentEnabled.putExtra(KEY_ENABLED, enabled);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentEnabled);
        }
    }

    public void registerReceiver(Context context, boolean register) {
        // Does nothing for the main logger, which only broadcasts, or for a null context.
        if (context == null || this == getInstance()) {
            return;
        }

        if (register) {
            IntentFilter intentFilter = new IntentFilter(ACTION_ENABLED);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
        } else {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    /**
     * Turns one record into a line of text; FileLogNode uses it to build the lines it writes.
     */
    public interface LogFormatter {

        String format(long currentTime, int tid, LogLevel level, String tag, Object msg, Throwable tr);
    }

    /**
     * Receives records from LoggerThread and is closed when that thread quits.
     */
    public interface LogNode extends Closeable {

        void println(long currentTime, int tid, LogLevel level, String tag, Object msg, Throwable tr);
    }

    public enum LogLevel {
        /**
         * Priorities 2 to 7 match the android.util.Log constants VERBOSE through ASSERT, which
         * AndroidLogNode passes straight to Log.println.
         */
        OFF(0), VERBOSE(2), DEBUG(3), INFO(4), WARN(5), ERROR(6), FATAL(7);

        /**
         * Indexed by priority, so index 1 belongs to no level; e.g. WARN, with priority 5, gives
         * "W".
         */
        private static String[] LABELS = new String[]{"O", "?", "V", "D", "I", "W", "E", "F"};
        public final int priority;

        LogLevel(int priority) {
            this.priority = priority;
        }

        public String getLabel() {
            return LABELS[priority];
        }
    }

    private static class InstanceHolder {

        private static final Logger INSTANCE = new Logger("mainLogger");
    }
}
