package com.pelvador.ilib.epo;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class to convert from GPS to UTC time and vice versa
 */
public final class GpsTimeUtils {

    /**
     * Defines a DateTime structure.
     */
    public static class DateTime {
        public int year; // [0,)
        public int month; // [1,12]
        public int day; // [1,31]

        public int hour; // [0,24)
        public int minute; // [0,60)
        public int second; // [0,60)
        public int millis; // [0,1000)

        public DateTime() {
        }

        /**
         * Constructs a DateTime instance out of a UTC Unix time in milliseconds.
         *
         * @param unixTimeInMillis The UNix time in UTC in milliseconds.
         */
        public DateTime(long unixTimeInMillis) {
            // Zero or negative input means "now", so the Unix epoch itself cannot be represented.
            if(unixTimeInMillis <= 0L) {
                unixTimeInMillis = System.currentTimeMillis();
            }

            Calendar calendar = Calendar.getInstance(utcZone);
            calendar.setTimeInMillis(unixTimeInMillis);

            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);

            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
            second = calendar.get(Calendar.SECOND);
            millis = calendar.get(Calendar.MILLISECOND);
        }

        public static DateTime fromUnixSeconds(long unixSeconds) {
            return new DateTime(unixSeconds * 1000);
        }

        /**
         * Converts this object to a UTC Unix time in milliseconds.
         * @return Time in milliseconds.
         */
        public long toMillis() {
            // Fields not set here come from the current time, but all date and time fields are
            // set, so the result depends only on this object.
            try {
                Calendar calendar = Calendar.getInstance(utcZone);

                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, second);
                calendar.set(Calendar.MILLISECOND, millis);

                return calendar.getTimeInMillis();
            } catch(Exception e) {
                return -1L;
            }
        }
    }

    /**
     * from is a Unix time and duration is in seconds, so getEnd is in the same units as from.
     */
    public static class TimeSpan {
        public long from;
        public long duration;

        public TimeSpan() {
        }

        /**
         * 开始-结束时间
         *
         * @param from     起始时间, UNIX时间
         * @param duration 持续时间，单位：秒
         */
        public TimeSpan(long from, long duration) {
            this.from = from;
            this.duration = duration;
        }

        public long getEnd() {
            return from + duration;
        }

        /**
         * Half-open comparison: spans that only touch, such as [0,10) and [10,20), do not overlap.
         */
        public boolean overlaps(TimeSpan span) {
            return getEnd() > span.from && from < span.getEnd();
        }

        public void copyFrom(TimeSpan span) {
            from = span.from;
            duration = span.duration;
        }

        @Override
        public String toString() {
            return "{from=" + from + ", duration=" + duration + "}";
        }
    }

    public interface TimeSpanPredicate {
        boolean test(TimeSpan span);
    }

    public interface TimeConverter {
        long convert(long value);
    }

    /**
     * Days before each month in a non-leap year; leap handling adds one from March on.
     */
    private static final int[] cumulativeDays = {
            0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334
    };

    private static final TimeZone utcZone = TimeZone.getTimeZone("UTC");

    /**
     * Converts a GPS time to a UTC Unix timestamp.
     *
     * @param secondsInGpsTime A GPS time in seconds since GPS Epoch.
     * @return A UTC Unix time in seconds
     */
    public static long gpsToUnixSeconds(long secondsInGpsTime) {
        // Splits into whole weeks and remaining seconds; the +5 below counts days from 1 January
        // 1980 to the Sunday epoch start.
        int fullGpsWeeks = (int) (secondsInGpsTime / (7 * 86400));
        int totalSecondsInGpsWeek = (int) (secondsInGpsTime % (7 * 86400));
        int[] cumulative = cumulativeDays.clone();
        int fullDays = totalSecondsInGpsWeek / 86400;
        int daysInGps = (fullGpsWeeks * 7) + fullDays + 5; // +5 to take
                                                           // account of GPS
                                                           // epoch reference
                                                           // date
        int secondsInLastDay = totalSecondsInGpsWeek - (86400 * fullDays);

        int year = 0;

        // Years are offset from 1980, so year % 4 == 0 marks leap years and the % 100 == 20 test
        // matches 2100, 2200 with % 400 == 20 matching 2400.
        while(daysInGps >= 365) {
            if(year % 100 == 20) {
                if(year % 400 == 20) {
                    if(daysInGps >= 366) {
                        // Leap year.
                        daysInGps -= 366;
                    } else {
                        break;
                    }
                } else {
                    daysInGps -= 365;
                }
            } else if(year % 4 == 0) {
                if(daysInGps >= 366) {
                    // Leap year.
                    daysInGps -= 366;
                } else {
                    break;
                }
            } else {
                daysInGps -= 365;
            }
            ++year;
        }

        int month;

        // Flags whether this is a leap year or not for date/day adjustments
        boolean isLeapYear;

        if(year % 100 == 20) {
            isLeapYear = year % 400 == 20;
        } else {
            isLeapYear = year % 4 == 0;
        }

        if(isLeapYear) {
            for(int i = 2; i < cumulative.length; ++i) {
                cumulative[i]++;
            }
        }

        // month ends one past the zero-based month index, hence month - 1 below; day 0 of a year
        // gives month 1 and day 1.
        for(month = 0; month < cumulative.length; month++) {
            if(daysInGps < cumulative[month]) {
                break;
            }
        }
        int day = 1;
        if(month > 0) {
            day = daysInGps - cumulative[month - 1] + 1; // +1 Start day from 1,
                                                         // not 0.
        }
        int hours = secondsInLastDay / 3600;
        int minutes = (secondsInLastDay % 3600) / 60;
        int seconds = secondsInLastDay - ((secondsInLastDay / 60) * 60);

        int gpsYear = year + 1980; //(GPS Epoch is in 1980)
        Calendar calendar = Calendar.getInstance(utcZone);
        // The result uses calendar days only and adds no leap-second correction between GPS and
        // UTC.
        calendar.set(gpsYear, month - 1, day, hours, minutes, seconds);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis() / 1000;
    }

    private static int daysSinceGpsEpoch(int year, int month, int day) {
        // Years are offset to the GPS epoch of 1980.
        int actualYear = year - 1980;
        int daysSinceActualEpoch = 0;
        int[] cumulative = cumulativeDays;

        // One extra day for every leap year up to and including this one.
        for(int i = 0; i <= actualYear; ++i) {
            if(i % 100 == 20) {
                if(i % 400 == 20) {
                    daysSinceActualEpoch += 1;
                }
            } else if(i % 4 == 0) {
                daysSinceActualEpoch += 1;
            }
        }

        // Check if adapted cumulative days offset is needed for calculation.
        boolean isLeapYear = false;
        if(actualYear % 100 == 20) {
            if(actualYear % 400 == 20) {
                if(month <= 2) {
                    isLeapYear = true;
                }
            }
        } else if(actualYear % 4 == 0) {
            if(month <= 2) {
                isLeapYear = true;
            }
        }

        if(isLeapYear) {
            daysSinceActualEpoch -= 1;
        }

        // 365 days per elapsed year plus the days in this year in a normal year.
        daysSinceActualEpoch += actualYear * 365 + cumulative[month - 1] + day;
        // Subtracts 6 because the GPS epoch starts on 6 January 1980; for that date the count is 1
        // + 5 + 0 + 6 - 6 = 0 days... with the leap adjustment giving exactly 0.
        int daysSinceGpsEpoch = daysSinceActualEpoch - 6;
        return daysSinceGpsEpoch;
    }

    /**
     * Converts a UTC Unix time into a GPS timestamp.
     *
     * @param unixEpoch A UTC Unix timestamp in seconds.
     * @return The time expressed as a GPS timestamp in seconds since GPS
     *         Epoch.
     */
    public static long unixToGpsSeconds(long unixEpoch) {
        DateTime unixDate = DateTime.fromUnixSeconds(unixEpoch);
        long secondsSinceGpsEpoch = daysSinceGpsEpoch(
                unixDate.year, unixDate.month, unixDate.day) * 86400; // seconds
                                                                      // in a
                                                                      // day
        return (secondsSinceGpsEpoch + (unixDate.hour * 3600) + (unixDate.minute * 60) + unixDate.second);
    }

    /**
     * Gets the current time in seconds.
     *
     * @param asGpsTime Whether to return the date as GPS Time or as UNIX Time.
     * @return The current time in seconds in UTC.
     */
    public static long currentTime(boolean asGpsTime) {
        long unixTimeSecondsNow = System.currentTimeMillis() / 1000;
        return asGpsTime ? unixToGpsSeconds(unixTimeSecondsNow) : unixTimeSecondsNow;
    }

    /**
     * Formats as month/day/year in UTC, for example 01/06/1980 00:00:00; years print in full.
     */
    public static String formatDateTime(long utcSeconds) {
        DateTime dt = DateTime.fromUnixSeconds(utcSeconds);
        return String.format(Locale.US, "%02d/%02d/%02d %02d:%02d:%02d",
                dt.month, dt.day, dt.year,
                dt.hour, dt.minute, dt.second);
    }

    public static String formatDateTimeUtc(long utcSeconds) {
        return formatDateTime(utcSeconds) + " UTC";
    }
}
