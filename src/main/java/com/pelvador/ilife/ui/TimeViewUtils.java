/*
 * Formatting and layout helpers for time-based views. The duration formatters split a count into
 * hours, minutes and seconds, then print it as clock digits, localized units or prime symbols. The
 * date helpers compare calendar fields in the device's default time zone. The align and center
 * methods set a child view's X so it stays inside a parent's width, and setDashedBackgroundRange
 * draws a dashed vertical line as a view's background. formatMinutesSeconds reads strings from the
 * context stored by initContext, so that must run first.
 */
package com.pelvador.ilife.ui;

import com.pelvador.ilife.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class TimeViewUtils {

    /**
     * Holds the application context, not the passed one, so a static field does not keep an
     * Activity alive.
     */
    private static Context appContext;

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void initContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Its callers (sleep and duration values) pass minutes: 75 gives "1 h 15 min" and 45 gives
     * "45 min" with the localized units; hours are omitted when zero.
     */
    public static String formatMinutesSeconds(long seconds) {
        // Splits the value by 60: the quotient goes with the hour unit and the remainder with the
        // minute unit. Locale.US keeps ASCII digits.
        long mins = seconds / 60;
        long secs = (seconds % 60);

        // 2131494193: hour unit, 2131494194: minute unit
        if (mins == 0) {
            return String.format(Locale.US,"%d %s", secs, appContext.getString(R.string.duration_unit_min));
        } else {
            return String.format(Locale.US,"%d %s %d %s",
                    mins, appContext.getString(R.string.duration_unit_h),
                    secs, appContext.getString(R.string.duration_unit_min));
        }
    }

    public static String formatDuration(int seconds) {
        // Clock style: 3725 gives "1:02:05", and 125 gives "02:05" because the hour field appears
        // only when hours > 0. The default locale formats the digits.
        long hours = seconds / 3600;
        long mins = (seconds / 60) % 60;
        long secs = (seconds % 60);

        String time = "";
        if (hours > 0) {
            time = String.format("%d:%02d:%02d",hours, mins, secs);
        } else {
            time = String.format("%02d:%02d",mins, secs);
        }
        return time;
    }

    /**
     * Zero parts are left out and units follow the digits with no space. Example: 3605 gives "1" +
     * hour unit + " 5" + second unit.
     */
    public static String formatDurationLocalized(Context context, long seconds) {
        long hours = seconds / 3600;
        long mins = (seconds % 3600) / 60;
        long secs = (seconds % 60);

        // Hour, minute and second unit strings.
        String result = "";
        if (hours != 0) {
            result = hours + context.getString(R.string.unit_hour);
        }
        if (mins != 0) {
            result += (!result.isEmpty()) ? " ": "";
            result += mins + context.getString(R.string.unit_min);
        }
        // Seconds are still written when nothing else was, so 0 gives "0" with the second unit
        // rather than an empty string.
        if (secs != 0 || result.isEmpty()) {
            result += (!result.isEmpty()) ? " ": "";
            result += secs + context.getString(R.string.unit_s);
        }
        return result;
    }

    /**
     * Uses h, prime and double prime: 65 gives "1′ 5″", and 3600 gives "1h 0′ 0″" because once
     * hours appear, minutes and seconds are always shown.
     */
    public static String formatDurationSymbols(long seconds) {
        long hours = seconds / 3600;
        long mins = (seconds % 3600) / 60;
        long secs = (seconds % 60);

        String result = "";
        boolean hasHour = false;
        if (hours != 0) {
            result = hours + "h";
            hasHour = true;
        }
        if (hasHour || mins != 0) {
            result += (!result.isEmpty()) ? " ": "";
            result += mins + "\u2032";
        }
        // The result.isEmpty() test makes 0 give "0″".
        if (hasHour || mins != 0 || secs != 0 || result.isEmpty()) {
            result += (!result.isEmpty()) ? " ": "";
            result += secs + "\u2033";
        }
        return result;
    }

    public static List pendingViews = new ArrayList();
    /**
     * Returns the difference of the two CommonUtils.getDayIndex values: 0 when they are equal, and
     * the sign shows which time has the larger index.
     */
    public static int compareTimes(long time1, long time2) {
        return CommonUtils.getDayIndex(time1) - CommonUtils.getDayIndex(time2);
    }

    /**
     * Uses the default time zone, so the same Date can give different days on devices in different
     * zones; the value is 1-based.
     */
    public static int getDayOfMonth(Date jDate) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(jDate);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Null on either side returns false; years are taken in the default time zone.
     */
    public static boolean isSameYear(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        GregorianCalendar cal1 = new GregorianCalendar();
        GregorianCalendar cal2 = new GregorianCalendar();
        cal1.setTime(date1);
        cal2.setTime(date2);

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    /**
     * Both year and month must match, so the same month in different years returns false.
     */
    public static boolean isSameMonth(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        GregorianCalendar cal1 = new GregorianCalendar();
        GregorianCalendar cal2 = new GregorianCalendar();
        cal1.setTime(date1);
        cal2.setTime(date2);

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
    }

    /**
     * Shortcut for alignToPoint with no gap kept around the point.
     */
    public static void alignToPointDefault(View hourLine, float pointXInParent, View parentView) {
        alignToPoint(hourLine, pointXInParent, 0, parentView);
    }

    /**
     * hourLine is both the scroll reference and the bounds for the move, and the view passed as
     * parentView is the one whose X is set.
     */
    public static void alignToPoint(View hourLine, float pointXInParent, int labelWidth, View parentView) {
        alignToPointWithOffset(hourLine, hourLine, pointXInParent, labelWidth, parentView);
    }

    /**
     * Moves topLevelChild along the horizontal axis within moveTargetView: its left edge goes to the
     * right of pointXInParent while it still fits in the visible width of horizontalScrollView,
     * otherwise its right edge goes to the left of pointXInParent.
     * @param labelWidth width kept free around pointXInParent
     */
    public static void alignToPointWithOffset(View horizontalScrollView,
                                              View moveTargetView,
                                              float pointXInParent,
                                              int labelWidth,
                                              View topLevelChild) {
        final int hourLabelWidth = topLevelChild.getWidth();
        final int parentWidth = horizontalScrollView.getWidth();

        // Position of the point inside the visible area, found by removing the current horizontal
        // scroll.
        final float l = pointXInParent - horizontalScrollView.getScrollX();

        // Example: visible width 1000, child 200, labelWidth 40, no scroll. Point 700 < 760 puts
        // the left edge at 720, and point 800 puts the right edge at 780, so X is 580. Both are
        // then clamped by the helpers below.
        if (l < parentWidth - hourLabelWidth - labelWidth) {
            alignToLeftEdge(moveTargetView, pointXInParent + labelWidth / 2, topLevelChild);
        } else {
            alignToRightEdge(moveTargetView, pointXInParent - labelWidth / 2,  topLevelChild);
        }
    }


    /**
     * Puts the child's left edge at pointXInParent, clamped into [0, parentWidth - childWidth].
     */
    public static void alignToLeftEdge(View parentView, float pointXInParent, View childView) {
        final int hourLabelWidth = childView.getWidth();
        final int parentWidth = parentView.getWidth();

        final int l = (int) pointXInParent;
        final int r = hourLabelWidth;

        int hourLineLeft = Math.max(0, l);
        // min runs after max, so a child wider than the parent gets a negative X and its right
        // edges line up.
        hourLineLeft = Math.min(hourLineLeft, parentWidth - r);
        childView.setX(hourLineLeft);
    }

    public static void alignToRightEdge(View parentView, float pointXInParent, View childView) {
        final int hourLabelWidth = childView.getWidth();
        final int parentWidth = parentView.getWidth();

        // Right edge at the point: a 200-wide child at point 780 starts at 580, then the same
        // clamping as alignToLeftEdge applies.
        final int l = (int) (pointXInParent - hourLabelWidth);
        final int r = hourLabelWidth;

        int hourLineLeft = Math.max(0, l);
        hourLineLeft = Math.min(hourLineLeft, parentWidth - r);
        childView.setX(hourLineLeft);
    }

    public static void centerViewAt(View parentView, float pointXInParent, View childView) {
        final int hourLabelWidth = childView.getWidth();
        final int parentWidth = parentView.getWidth();

        // Example: child 100 at point 30 gives l = -20, clamped to 0 so the child is not cut off
        // on the left.
        final int l = (int) (pointXInParent - hourLabelWidth/2);
        final int r = hourLabelWidth;

        int hourLineLeft = Math.max(0, l);
        hourLineLeft = Math.min(hourLineLeft, parentWidth - r);
        childView.setX(hourLineLeft);
    }

    public static void setDashedBackground(Context context, View view) {
        setDashedBackgroundRange(context, view, 0, view.getHeight());
    }

    public static void setDashedBackgroundRange(Context context, View view, int startPos, int endPos) {
        // Create a dashed line as the background of the hourListView.
        final int viewHeight = view.getHeight();
        // Before layout the height is 0, and createBitmap rejects a zero height, so nothing is
        // drawn until the view has been measured.
        if (viewHeight == 0) return;

        // A one-pixel-wide column as tall as the view; BitmapDrawable fills the view's bounds by
        // default, so it is stretched across the view's width.
        Bitmap b = Bitmap.createBitmap(1, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4);
        p.setPathEffect(new DashPathEffect(new float[]{5,5},0));

        float realStartPos = startPos;
        // Dashes of 5 px on and 5 px off from startPos to endPos; with a stroke width of 4 centred
        // on x = 0, only half of the stroke falls inside the bitmap.
        c.drawLine(0, realStartPos, 0, endPos, p);
        // Replaces any background the view already had.
        view.setBackground(new BitmapDrawable(context.getResources(), b));
    }
}
