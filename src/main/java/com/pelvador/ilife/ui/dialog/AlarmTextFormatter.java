/*
 * Builds alarm display strings from localized string resources: a duration in hours and minutes,
 * and a summary of the days an alarm repeats.
 */
package com.pelvador.ilife.ui.dialog;

import android.content.Context;

import com.pelvador.ilib.AlarmItem;
import com.pelvador.ilife.R;

public class AlarmTextFormatter {

    public static String formatMinutes(Context context, int minutes) {
        // 135 gives 2 hours and 15 minutes with the resource words, and 120 gives only the hours
        // part. Anything below 60, including negative values, stays in minutes.
        if (minutes >= 60) {

            int mod = minutes % 60;

            if (mod == 0) {
                return String.format("%d %s",
                        minutes / 60,
                        context.getString(R.string.hours));
            } else {
                return String.format("%d %s %d %s",
                        minutes / 60,
                        context.getString(R.string.hours),
                        mod,
                        context.getString(R.string.minutes));
            }

        } else {
            return String.format("%d %s", minutes, context.getString(R.string.minutes));
        }
    }

    public static String getRepeatText(AlarmItem alarm, Context context) {

        String repeatsText = "";

        // Only exact mask matches get a single summary word; a mask that holds one of these sets
        // plus other days falls through to the day list.
        if (alarm.repeatFlags == AlarmItem.ALL_DAYS_MASK) {
            return context.getString(R.string.every_day);
        } else if (alarm.repeatFlags == AlarmItem.WEEKDAY_MASK) {
            return context.getString(R.string.weekdays);
        } else if (alarm.repeatFlags == AlarmItem.WEEKEND_MASK) {
            return context.getString(R.string.weekend);
        } else {

            // Pairs each repeat bit with its day-name resource, Monday through Sunday in order.
            int checks[][] = {
                    {AlarmItem.FLAG_BIT_1, R.string.monday},
                    {AlarmItem.FLAG_BIT_2, R.string.tuesday},
                    {AlarmItem.FLAG_BIT_4, R.string.wednesday},
                    {AlarmItem.FLAG_BIT_8, R.string.thursday},
                    {AlarmItem.FLAG_BIT_16, R.string.friday},
                    {AlarmItem.FLAG_BIT_32, R.string.saturday},
                    {AlarmItem.FLAG_BIT_64, R.string.sunday},

            };

            for (int i = 0; i < 7; i++) {
                if ((alarm.repeatFlags & checks[i][0]) == checks[i][0]) {
                    repeatsText += (context.getString(checks[i][1]) + ", ");
                }
            }

            // With Monday and Wednesday set, the loop builds "Monday, Wednesday, "; trim drops the
            // trailing space and substring drops the trailing comma. With no days set, the result
            // stays empty.
            repeatsText = repeatsText.trim();

            if (repeatsText.length() > 0) {
                repeatsText = repeatsText.substring(0, repeatsText.length() - 1);
            }

        }

        return repeatsText;
    }
}
