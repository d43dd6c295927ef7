package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Helper class for date-time formatting and date-time conversions. */
public final class DateTimeUtils {

    /** The readonly reference to the UTC time zone. */
    public static final TimeZone utc = TimeZone.getTimeZone("UTC");

    /**
     * Formats the date and time as {@code YYYY-MM-DDThh:mm:ss} with the
     * system timezone offset.
     * 
     * @param date
     *            Date to format from which to extract the year, month and day.
     * @return String representation of the formatted date and time.
     */
    static public String formatDate(long date) {
        return formatDateTime(new Date(date), false);
    }

    /**
     * Formats the date and time as {@code YYYY-MM-DDThh:mm:ss[Z]} in UTC or
     * with the system timezone.
     * 
     * @param date
     *            Date to format from which to extract the year, month and day.
     * @param isUTC
     *            {@code true} means UTC. {@code false} means system timezone.
     * @return String representation of the formatted date and time.
     */
    static public String formatDateOptionalUtc(long date, boolean isUTC) {
        return formatDateTime(new Date(date), isUTC);
    }

    /**
     * Formats the date and time as {@code YYYY-MM-DDThh:mm:ss}. Appends a
     * {@code Z} if UTC, otherwise the timezone offset.
     * 
     * @param date
     *            Date to format from which to extract the year, month and day.
     * @param isUTC
     *            {@code true} means UTC. {@code false} means system timezone.
     * @return String representation of the formatted date and time.
     */
    static public String formatDateTime(Date date, boolean isUTC) {
        // With Z, a local-time result ends in an RFC 822 offset such as +0800, not a colon form.
        // In UTC mode a literal 'Z' is written instead, and the zone is set to match.
        String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
        if (isUTC) {
            pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        }
        // A new formatter is built on each call, because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        if (isUTC) {
            dateFormat.setTimeZone(utc);
        }
        return dateFormat.format(date);
    }

    /**
     * Shifts a time stamp from one time zone to another.
     * 
     * @param date
     *            time stamp in the <var>from</var> time zone.
     * @param    from
     *            time zone that generated the <var>date</var>
     * @param    to
     *            desired time zone.
     * @return time stamp in the <var>to</var> time zone.
     */
    static public long convertTime(long date, TimeZone from, TimeZone to) {
        // The instant itself is moved by the offset difference, so the result stands for
        // wall-clock time, not a real epoch instant.
        long offset = getOffsetDelta(date, from, to);
        return date+offset;
    }

    /**
     * Returns a string representation of the duration.
     * 
     * @param precision
     *            0 means second precision (h:m:s). Any other value means
     *            millisecond precision (h:m:s.ms).
     * @param duration
     *            Duration in milliseconds.
     * @return A string representation of the duration.
     */
    static public String formatDuration(int precision, long duration) {
        // Example: 3723500 ms gives 1 hour, 2 minutes and 3.5 seconds, printed as "1:2:3" or
        // "1:2:3.500". Fields are not zero-padded.
        int hours = (int) (duration / (3600 * 1000));
        duration -= (hours * 3600L * 1000);
        int minutes = (int) (duration / (60 * 1000));
        duration -= (minutes * 60 * 1000);
        float seconds = (float) duration / 1000;

        // Precision 0 truncates the seconds rather than rounding them.
        if (precision == 0) {
            return String.format(Locale.US, "%d:%d:%d", hours, minutes, (int)seconds);
        } else {
            return String.format(Locale.US, "%d:%d:%.3f", hours, minutes, seconds);
        }
    }

    public static int getFirstDayOfWeek() {
    	Calendar calendar = Calendar.getInstance(Locale.getDefault());
        return calendar.getFirstDayOfWeek();
    }

    /** Helper function to convert timestamp in UTC to system time */
    public static long toLocalTime(long date) {
        return convertTime(date, utc, TimeZone.getDefault());
    }

    /**
     * Formats date and time as {@code yyyy-MM-dd HH:mm:ss.SSS}.
     */
    public static String formatTimestamp(long date) {
        return formatWithPattern("yyyy-MM-dd HH:mm:ss.SSS", date);
    }

    public static String formatWithPattern(String pattern, long date) {
        // Uses the default locale, unlike formatDateTime, so digits and names may be localised.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    // get offset delta
    private static long getOffsetDelta(long date, TimeZone from, TimeZone to) {
        // Both offsets are read at the same instant, so DST is judged at the source time.
        int offset1 = from.getOffset(date);
        int offset2 = to.getOffset(date);
        if (offset1 >= 0) {
            // Both branches come down to offset2 - offset1. Example: from +3600000 to -18000000
            // gives -21600000, which is 6 hours earlier.
            return -(offset1 + (offset2 > 0 ? -offset2 : Math.abs(offset2)));
        }
        return (offset2 <= 0 ? -Math.abs(offset2) : offset2) + Math.abs(offset1);
    }
}
