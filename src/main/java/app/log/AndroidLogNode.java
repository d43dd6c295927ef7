/*
 * Writes log records to the Android system log, and skips any level whose priority is zero or
 * below, such as OFF.
 */
package app.log;

import android.util.Log;

class AndroidLogNode implements Logger.LogNode {

    AndroidLogNode() {
    }

    @Override
    public void close() {
    }

    @Override
    public void println(long currentTime, int tid, Logger.LogLevel level, String tag, Object msg, Throwable tr) {
        int priority = level.priority;
        if (priority <= 0) {
            return;
        }

        String message = msg.toString();
        if (tr != null) {
            // ERROR (6) and FATAL (7) records hand the throwable to Log.e, which prints them at
            // error priority; lower levels append the stack trace text to the message.
            switch (priority) {
                case 6:
                case 7:
                    Log.e(tag, message, tr);
                    return;
                default:
                    message += "\n" + Log.getStackTraceString(tr);
                    break;
            }
        }

        Log.println(priority, tag, message);
    }
}
