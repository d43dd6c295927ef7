/*
 * Builds one text line per record: date and time, the bracketed level label, the tag, the thread
 * id in parentheses, the message, and then the throwable with its stack trace. One StringBuffer
 * and one SimpleDateFormat are reused across calls.
 */
package app.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimestampFormatter implements Logger.LogFormatter {

    private SimpleDateFormat dateFormat;
    private StringBuffer sb = new StringBuffer(256);

    @Override
    public String format(long currentTime, int tid, Logger.LogLevel level, String tag, Object msg, Throwable tr) {
        sb.setLength(0);
        // A time of 0 is taken as the current time.
        if (currentTime == 0) {
            currentTime = System.currentTimeMillis();
        }
        TimeZone tz = TimeZone.getDefault();
        // Recreate the format when the default time zone offset has changed
        if (dateFormat == null || dateFormat.getTimeZone().getRawOffset() != tz.getRawOffset()) {
            dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS ", Locale.getDefault());
        }
        sb.append(dateFormat.format(new Date(currentTime)));
        if (level != null) {
            sb.append('[').append(level.getLabel()).append("] ");
        }
        if (tag != null) {
            sb.append(tag);
        }
        // e.g. a DEBUG record tagged Net from thread 123 with message hi ends in "[D]
        // Net(123):hi".
        sb.append('(').append(tid).append("):");
        if (msg != null) {
            sb.append(msg);
        }
        if (tr != null) {
            sb.append('|').append(tr).append('|').append('\n').append(Log.getStackTraceString(tr));
        }
        return sb.toString();
    }
}
