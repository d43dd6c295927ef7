/*
 * Draws a time chart of sampled values as coloured blocks or vertical lines, with value gridlines,
 * time labels, translucent workout bands with icons, and a touch cursor whose readings go to a
 * detail panel. setData or setDebugData stores the records and chart settings from an InspectAttr
 * and invalidates the view. onDraw then runs prepareData and computeScale to build dataRange,
 * which every valueToX, valueToY and pixelToData mapping needs, before it draws axes, segments and
 * bars. buildRecordInfo leaves the interval under the cursor in hitStart, hitEnd and hitValue, and
 * selectSegment reads them from there. host must be set before setData, and updateLayout only
 * completes once the panel reports layoutReady.
 */
package com.pelvador.ilife.ui.inspect;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.TimeRange;
import com.pelvador.ilife.R;
import com.pelvador.ilife.util.DisplayUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TimeChartView extends View implements Animator.AnimatorListener,
        ValueAnimator.AnimatorUpdateListener {
    private static final String TAG = TimeChartView.class.getName();
    /**
     * Indexed by the rating that colorForValue gets from the daily record, so every rating must
     * fall inside this array.
     */
    private static final int[] levelColors = InspectAttr.barColors;

    protected InspectDetailFragment host;
    protected int width, height;
    protected int right;
    /**
     * offsetY and offsetX are subtracted in every data-to-pixel mapping and added back in
     * pixelToData, so the two directions stay inverse.
     */
    protected int offsetY;
    protected int offsetX; //chart view offset
    protected int margin;
    protected Paint linePaint = new Paint();
    protected Paint textPaint;
    protected Paint labelPaint;
    protected Rect padding = new Rect();
    protected boolean hasData;
    protected InspectFragment touchHandler;
    /**
     * Reset to null and rebuilt by prepareData on each draw; the mapping methods throw when it is
     * null, so no value may be mapped before a successful prepareData.
     */
    protected InspectUtils.ChartRange dataRange;
    protected InspectAttr.ChartType chartType = InspectAttr.ChartType.INVALID_VALUE;
    protected long rangeStart; //value axis range
    protected double rangeEnd;
    protected DetailFragment panel;
    /**
     * Value-axis gridline step chosen by computeScale; zero means no gridlines or value labels,
     * which onDraw sets when there is no data.
     */
    protected double stepSize;
    protected double scaleFactor = 1.0;
    /**
     * While true, computeScale starts the value axis at zero instead of at the rounded minimum.
     */
    protected boolean fixedOrigin = true;
    protected InspectAttr data;
    protected Canvas canvas;
    InspectAttr.TimeScale displayMode = InspectAttr.TimeScale.None;
    InspectAttr.ValueKind axisType = InspectAttr.ValueKind.None;
    protected int textHeight;
    /**
     * Height of the icon row drawn just above the plot, 20dp from updateLayout; selectionWidth
     * derives the touch hit width from it.
     */
    private int barHeight;
    protected int timeLabelY;
    protected int tickTop, tickBottom;
    /**
     * Unit text from formatCurrent, refreshed in drawValueLabels and shown in the panel title for
     * distance axes.
     */
    String distanceLabel;

    /**
     * Visible time window in seconds, set by prepareData.
     */
    protected long startTime, endTime;
    /**
     * Running extremes over the valid samples; when needsRangeReset is set, the next valid sample
     * reseeds both.
     */
    protected long maxValue, minValue;

    /**
     * Read in list order; getStart() is a timestamp in seconds and getEnd() the value, which holds
     * until the next record's timestamp, with -10000 marking no sample.
     */
    private List<TimeRange> records;
    /**
     * Null means the reveal has not played yet; once it ends it is replaced by
     * PooledValueAnimator.EMPTY so onDraw does not start it again.
     */
    PooledValueAnimator revealAnimator;
    /**
     * Workout bands; this class uses an item's duration field as its left time edge and its
     * startTime field as its right edge.
     */
    private List<InspectAttr.WorkoutItem> segments;
    /**
     * Intervals lying fully inside one of these items are drawn grey on step and distance charts.
     */
    private List<InspectAttr.WorkoutItem> highlightSegments;
    /**
     * Set by selectSegment; while non-null, clampCursor leaves the panel's cursor reading
     * unchanged.
     */
    InspectAttr.WorkoutItem selectedSegment;
    /**
     * Pixel width of a hit target; a touch counts when it is within half of this from the target.
     */
    private int selectionWidth() {
        return barHeight + 5;
    }

    /**
     * Taken from the InspectAttr in setData; drawTimeLabels uses them as anchors for the 4-hour
     * label grid.
     */
    protected long rangeFrom, rangeTo;
    /**
     * Pixel width of "00:00 "; time labels closer than this to either edge of the plot are skipped
     * so they do not overlap the start and end labels.
     */
    protected int labelWidth;
    /**
     * Set by onDraw before prepareData, so the min/max scan starts from the first valid sample and
     * not from the previous draw's values.
     */
    protected boolean needsRangeReset;

    private int revealClip; //clip top
    private DailyRecord dataSource;
    private boolean mouseEventEnabled;
    private float cursorPosition;
    protected InspectAttr.ChartStyle drawMode;

    /**
     * Gets a fill colour for one interval. For steps, distance and calories the daily record rates
     * the value over the interval, and the rating picks a level colour. For distance the value is
     * divided by 100 before rating, e.g. 12345 becomes 123. Without a daily record every interval
     * is transparent.
     */
    private int colorForValue(long time1, long time2, long value) {
        if (dataSource == null) {
            return Color.TRANSPARENT;
        }
        switch (chartType) {
            case DISTANCE_VS_TIME:
                int rating = (int) dataSource.getHeartRateRating(value / 100, 600, time1, time2);
                return levelColors[rating];
            case STEP_VS_TIME:
                rating = (int) dataSource.getStepRating(value, 600, time1, time2);
                return levelColors[rating];
            case CALORIE_VS_TIME:
                rating = (int) dataSource.getEnergyRating(value, 600, time1, time2);
                return levelColors[rating];
            case SLEEP_VS_TIME:
                // Sleep states in the legend's colours (awake 0, light 1, deep 2, REM 3 of the line
                // colors): deep 0, light 1, awake 2, wear-off 3, nap 4; any other state is drawn
                // transparent.
                switch ((int) value) {
                    case 0: return InspectAttr.lineColors[2];
                    case 1: return InspectAttr.lineColors[1];
                    case 2: return InspectAttr.lineColors[0];
                    case 3: return InspectAttr.lineColors[3];
                    case 4: return InspectAttr.lineColors[4];
                }
        }
        return Color.TRANSPARENT;
    }

    /**
     * Copies a fresh TextView's paint so chart text uses the same typeface as ordinary text, then
     * sets it to 14dp.
     */
    private static Paint createLabelPaint(Context context) {
        Paint paint = new Paint(new TextView(context).getPaint());
        paint.setTextSize((int) DisplayUtils.dpToPx(14, context));
        return paint;
    }

    /**
     * Same copy as createLabelPaint, but at 10dp; this paint draws the axis labels.
     */
    public static Paint createTextPaint(Context context) {
        Paint paint = new Paint(new TextView(context).getPaint());
        paint.setTextSize((int)InspectUtils.dpToPx(10));
        return paint;
    }

    /**
     * Full line height, from the font's top to its bottom, of the 10dp text paint; updateLayout
     * uses it to place the time labels below the plot.
     */
    public static int getFontHeight(Context context) {
        Paint paint = createTextPaint(context);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int height = fm.bottom - fm.top;
        return height;
    }

    /**
     * Same measurement as getFontHeight, but for the 14dp label paint.
     */
    public static int measureTextHeight(Context context) {
        Paint mLineText = createLabelPaint(context);
        Paint.FontMetricsInt fmi = mLineText.getFontMetricsInt();
        int fontHeight = fmi.bottom - fmi.top;
        return fontHeight;
    }

    /**
     * Keeps exact double coordinates alongside the long values truncated into TimeRange. makePoint
     * fills them with pixels, while pixelToData fills them with time and value.
     */
    public class ChartPoint extends TimeRange {
        public double pixelX, pixelY;
        public ChartPoint(double x, double y) {
            super((long) x, (long) y);
            pixelX = x;
            pixelY = y;
        }
    }

    public TimeChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Context ctx = getContext();
        if (InspectUtils.labelsCache == null) {
            InspectUtils.initLabels(ctx);
        }

        textPaint = createTextPaint(ctx);
        textHeight = getFontHeight(ctx);

        labelPaint = createLabelPaint(ctx);
    }

    /**
     * The record's timestamp becomes the x pixel and its value the y pixel via makePoint.
     */
    private ChartPoint toPoint(TimeRange tr) {
        double valueMax = tr.getStart();
        double valueMin = tr.getEnd();
        return makePoint(valueMax, valueMin);
    }

    /**
     * Maps a value linearly so that dr.bottom lands on bottomY and dr.top on topY. It throws when
     * the range is null or flat, since a flat range would divide by zero.
     */
    protected static double mapToPixel(double value, InspectUtils.ChartRange dr,
                                    int topY, int bottomY, int chartOffsetY) {
        if (dr == null) {
            throw new RuntimeException("data range null");
        }
        double maxValue = dr.top;
        double minValue = dr.bottom;
        if (maxValue == minValue) {
            throw new RuntimeException("data range error, t=b");
        }
        // E.g. bottom 0, top 3000, topY 100, bottomY 400: value 1500 gives 0.5 * (100 - 400) + 400
        // = 250 pixels, minus chartOffsetY.
        return (value - minValue) / (maxValue - minValue) * ((double) topY - bottomY) + bottomY - chartOffsetY;
    }

    /**
     * True when [from, to] lies completely inside one highlight item, taken as the span from its
     * duration field to its startTime field; partial overlaps do not count.
     */
    private boolean isHighlighted(long from, long to) {
        if (highlightSegments == null) {
            return false;
        }
        for (InspectAttr.WorkoutItem ow: highlightSegments) {
            if (ow.duration <= from && to <= ow.startTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * Step and distance intervals inside a highlighted workout get a fixed grey. All other
     * intervals get the rating colour from colorForValue.
     */
    private int pickColor(long timeStart, long timeEnd, long value) {
        switch (chartType) {
            case STEP_VS_TIME:
            case DISTANCE_VS_TIME:
                if (isHighlighted(timeStart, timeEnd)) {
                    return 0xFF7E7E7E;
                }
            // Reached by fall-through when a step or distance interval is not highlighted.
            default:
                return colorForValue(timeStart, timeEnd, value);
        }
    }

    /**
     * Tests only the midpoint of the interval, e.g. 3600..4200 tests 3900, and returns the first
     * segment whose span contains it, or null.
     */
    private InspectAttr.WorkoutItem findSegmentAt(long startTime, long endTime) {
        if (segments == null) {
            return null;
        }
        long time = (startTime + endTime) / 2;
        for (InspectAttr.WorkoutItem ow: segments) {
            if (ow.duration <= time && ow.startTime >= time) {
                return ow;
            }
        }
        return null;
    }

    /**
     * Draws one block per consecutive pair of records. Each block spans from the earlier record's
     * time to the later one's and rises to the earlier record's value. It is filled with the
     * value's colour and then outlined in black.
     */
    private void drawBlocks(Canvas c) {
        linePaint.setStrokeWidth(1);
        ChartPoint lastPoint = null;
        TimeRange lastRange = null;

        for (TimeRange range: records) {
            touchHandler.isChartDirty();
            ChartPoint pt = toPoint(range);
            // A record starts a block only when a record came before it and that earlier record
            // holds a real value. So a -10000 sample leaves a gap, and the last record only closes
            // the block before it.
            if (lastRange != null && lastRange.getEnd() != -10000L) {
                //draw
                float y = (float) lastPoint.pixelY;

                    linePaint.setStyle(Paint.Style.FILL);
                    // Sleep blocks get fixed heights on the 0..4 axis instead of their state
                    // number: deep 2, light 3, awake and wear-off 4, nap 1.
                    if (chartType == InspectAttr.ChartType.SLEEP_VS_TIME) {
                        switch((int) lastRange.getEnd()) {
                        case 0:
                            y = 2;
                            break;
                        case 1:
                            y = 3;
                            break;
                        case 2: case 3:
                          y = 4;
                            break;
                        case 4:
                            y = 1;
                            break;
                        }
                        y = (float) valueToY(y);
                    }
                    // The interval for the colour runs from the previous record's time to this
                    // one's, with the previous record's value.
                    int color = pickColor(lastRange.getStart(), range.getStart(), lastRange.getEnd());
                    linePaint.setColor(color);
                    c.drawRect((float) lastPoint.pixelX, y, (float) pt.pixelX, bottomY(), linePaint);

                    // Second pass on the same rectangle, so the black border sits on top of the
                    // fill.
                    linePaint.setStyle(Paint.Style.STROKE);
                    linePaint.setColor(Color.BLACK);
                    c.drawRect((float) lastPoint.pixelX, y, (float) pt.pixelX, bottomY(), linePaint);

                    // Nap blocks of non-zero length get a centred label at half the view height,
                    // drawn with a 14dp copy of the text paint so the shared textPaint is not
                    // changed.
                    if (chartType == InspectAttr.ChartType.SLEEP_VS_TIME && lastRange.getEnd() == 4
                            && lastRange.getStart() != range.getStart()) { //nap
                        String text = getStringRes(R.string.psn_sleep);
                        Paint tpaint = new Paint(textPaint);
                        tpaint.setTextAlign(Paint.Align.CENTER);
                        tpaint.setTextSize((int) DisplayUtils.dpToPx(14, getContext()));
                        c.drawText(text, (float) (lastPoint.pixelX + pt.pixelX) / 2f, height/2, tpaint);
                    }
            }
            lastRange = range;
            lastPoint = pt;
        }
    }

    /**
     * Draws one line per valid sample, from its value down to the plot bottom. Used for the debug
     * sleep chart, where it uses a half-transparent black.
     */
    private void drawVerticalBars(Canvas c) {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.BLACK);
        if (chartType == InspectAttr.ChartType.SLEEP_VS_TIME_DEBUG)
            linePaint.setColor(0x80000000);
        linePaint.setStrokeWidth(1);

        for (TimeRange range: records) {
            // Stops drawing as soon as the touch handler reports the chart dirty.
            if (touchHandler.isChartDirty()) {
                return;
            }
            ChartPoint pt = toPoint(range);
            if (pt != null && range.getEnd() != -10000L) {
                c.drawLine((float) pt.pixelX, (float) pt.pixelY, (float) pt.pixelX, (float) bottomY(), linePaint);
            }
        }
    }

    protected String getStringRes(int id) {
        return getContext().getString(id);
    }

    public boolean isMouseEventEnabled() {
        return mouseEventEnabled;
    }

    /**
     * Builds the panel row for the time under the cursor. It finds the first record at or after
     * that time which has a record before it, and takes the interval from the earlier record to
     * it, with the earlier record's value. The interval is also stored in hitStart, hitEnd and
     * hitValue for selectSegment. With no records or no host it returns an empty row.
     */
    InspectAttr.SummaryRow buildRecordInfo(double time) {
        InspectAttr.SummaryRow sii = new InspectAttr.SummaryRow();
        // Uses the default locale and time zone; timestamps are seconds, hence the multiplication
        // by 1000 below.
        DateFormat fmt = new SimpleDateFormat("HH:mm");
        long valueTime = 0;
        long value = -10000L; // no sample
        long valueTimeEnd = 0;
        TimeRange lastRecord = null;
        if (records == null) {
            return sii;
        }
        if (host == null) {
            return sii;
        }
        for (TimeRange record: records) {
            // E.g. records at 0, 600 and 1200 with time 700: the record at 1200 is the first at or
            // after it, so the interval is 600..1200. A time before the first record selects the
            // first interval.
            if (time <= record.getStart()) {
                if (lastRecord != null) {
                    valueTime = lastRecord.getStart();
                    valueTimeEnd = record.getStart();
                    hitStart = valueTime;
                    hitEnd = valueTimeEnd;
                    value = (int) lastRecord.getEnd();
                    hitValue = value;
                    break;
                }
            }
            lastRecord = record;
        }
        String timeStamp;
        // Sleep rows show just the cursor time; other charts show the interval, with its end
        // clamped to the chart's endTime.
        if (chartType == InspectAttr.ChartType.SLEEP_VS_TIME || chartType == InspectAttr.ChartType.SLEEP_VS_TIME_DEBUG) {
            timeStamp = fmt.format(new Date((long) time * 1000));
        } else {
            timeStamp = fmt.format(new Date(valueTime * 1000)) + "-" + fmt.format(new Date(Math.min(valueTimeEnd, endTime) * 1000));
        }
        sii.title = timeStamp;
        if (value == -10000L) {
            sii.value = "";
        } else {
            switch (chartType) {
            case SLEEP_VS_TIME_DEBUG:
                sii.value = "" + value;
                break;
            case DISTANCE_VS_TIME:
                InspectUtils.TextLabel info = InspectAttr.distanceValueWith(value, stepSize);
                sii.value = info.text;
                sii.unit = info.unit;
                break;
            case CALORIE_VS_TIME:
                // Values are shown divided by 1000, e.g. 12345 shows as "12.3".
                sii.value = String.format("%.1f", value / 1000.0);
                break;
            case STEP_VS_TIME:
                sii.value = "" + value;
                break;
            case SLEEP_VS_TIME:
                switch ((int) value) {
                case 0:
                    sii.value = getStringRes(R.string.psn_full_sleep);
                    break;
                case 1:
                    sii.value = getStringRes(R.string.psn_light_sleep);
                    break;
                case 2:
                    sii.value = getStringRes(R.string.psn_awake_sleep);
                    break;
                case 3:
                    sii.value = getStringRes(R.string.psn_wearoff_sleep);
                    break;
                }
                break;
            }

            // Zero readings show as blank with no unit; otherwise a missing unit falls back to the
            // host's title.
            if (sii.value != null && (sii.value.equals("0.0") || sii.value.equals("0"))) {
                sii.value = "";
                sii.unit = null;
            } else if (sii.unit == null) {
                sii.unit = host.title;
            }
        }
        sii.colorIndex = pickColor(valueTime, valueTimeEnd, value);
        sii.iconIndex = data.currentPageIcon();
        return sii;
    }

    /**
     * Builds the panel row for a workout. It returns null for a null item, but reads times, count,
     * calories and heart rate from selectedSegment, so that field must already be set; the item
     * only supplies the icon.
     */
    InspectAttr.SummaryRow buildSegmentInfo(InspectAttr.WorkoutItem item) {
        InspectAttr.SummaryRow sii = new InspectAttr.SummaryRow();
        DateFormat fmt = new SimpleDateFormat("HH:mm");
        if (item == null) {
            return null;
        }
        sii.title = fmt.format(new Date(selectedSegment.duration * 1000)) + "-" + fmt.format(new Date(selectedSegment.startTime * 1000));
        sii.dateLabel = String.format("%d %s", selectedSegment.endTime, getStringRes(R.string.psn_activity_data));
        // Calories are divided by 1000 and shown to one decimal place, e.g. 45600 shows as "45.6".
        sii.timeLabel = String.format("%.1f %s", selectedSegment.calories / 1000.0, getStringRes(R.string.kcal_unit));
        Long heartRate = selectedSegment.heartRate;
        if (heartRate != null) {
            sii.note = InspectAttr.formatDistance(heartRate);
        }
        sii.iconIndex = item.iconRes();
        return sii;
    }

    /**
     * Inverse of valueToX and valueToY: turns view pixels into time and value, adding the scroll
     * offsets back first. E.g. left 35, right 300, day 0..86400: x 167.5 gives 132.5 / 265 * 86400
     * = 43200. Returns null until prepareData has built a range.
     */
    public ChartPoint pixelToData(double x, double y) {
        InspectUtils.ChartRange range = dataRange;
        if (range == null) {
            return null;
        }
        double minDate = range.start;
        double topValue = range.top;
        double maxDate = range.end;
        double bottomValue = range.bottom;
        double left = leftX();
        double top = topY();
        double right = rightX();
        double bottom = bottomY();
        if (right == left) {
            throw new RuntimeException("data range error, r=l");
        }
        if (top == bottom) {
            throw new RuntimeException("data range error, t=b");
        }
        x = (x + offsetX - left) / (right - left) * (maxDate - minDate) + minDate;
        y = (y + offsetY - bottom) / (top - bottom) * (topValue - bottomValue) + bottomValue;
        return new ChartPoint(x, y);
    }


    /**
     * Recomputes the plot margins and the label and tick positions from the view size.
     */
    protected void updateLayout() {
        if (host == null) {
            return;
        }
        pendingSizeCheck = false;
        width = getWidth();
        height = getHeight();
        // Left padding is set even when the method leaves early below.
        padding.left = (int) InspectUtils.dpToPx(35);

        // The top margin depends on the panel's height, so layout waits; pendingSizeCheck makes
        // the next setData call retry.
        if (!panel.layoutReady) {
            pendingSizeCheck = true;
            return;
        }

        // The plot starts 10dp below the panel overlay.
        padding.top = panel.getPanelHeight() + (int) InspectUtils.dpToPx(10);
        padding.right = (int) InspectUtils.dpToPx(15);
        padding.bottom = (int) InspectUtils.dpToPx(22);
        right = width - padding.right;
        cursorPosition = panel.getMarkerY();

        this.textHeight = getFontHeight(getContext());
        barHeight = (int) DisplayUtils.dpToPx(20, getContext());
        labelWidth = (int) Math.ceil(textPaint.measureText("00:00 "));
        // Time label baseline sits one text height below the plot's bottom margin line; the ticks
        // start one pixel below that line.
        timeLabelY = height - padding.bottom + textHeight;
        tickTop = height - padding.bottom + 1;
        tickBottom = height - padding.bottom + textHeight * 15 / 41;
    }

    /**
     * Inclusive pixel counts: the edge pixels at both ends are part of the plot.
     */
    protected int chartHeight() {
        return bottomY() - topY() + 1;
    }

    protected int chartWidth() {
        return rightX() - leftX() + 1;
    }

    protected int bottomY() {
        return height - padding.bottom - 1;
    }

    protected int leftX() {
        return padding.left;
    }

    protected int rightX() {
        return right - 1;
    }

    protected int topY() {
        return padding.top;
    }

    /**
     * Set when updateLayout had to wait for the panel; setData then calls updateLayout again.
     */
    boolean pendingSizeCheck;

    /**
     * Interval and value under the last buildRecordInfo lookup; selectSegment resets them before
     * each lookup and reads them afterwards.
     */
    private long hitStart, hitEnd;
    private long hitValue;

    /**
     * Sets the time window and value range and builds dataRange; returns false when there is
     * nothing to draw or the touch handler reports the chart dirty.
     */
    protected boolean prepareData() {
        dataRange = null;
        if (records == null) {
            return false;
        }
        switch (chartType) {
        default:
            if (dataSource == null)
                return false;
            startTime = dataSource.getDate();
            // Non-sleep charts cover one day from the record's date, e.g. 0 to 86399 seconds.
            endTime = startTime + 86400 - 1; //chart range
            break;
        case SLEEP_VS_TIME:
            if (records.isEmpty()) {
                return false;
            }
            startTime = records.get(0).getStart();
            endTime = records.get(records.size() - 1).getStart();
            break;
        case SLEEP_VS_TIME_DEBUG:
            if (records.isEmpty()) {
                return false;
            }
            // The debug chart takes its time window from the primary chart's records, so both
            // charts line up; only this chart's own records are checked for emptiness.
            List<TimeRange> primary = panel.primaryChart.records;
            startTime = primary.get(0).getStart();
            endTime = primary.get(primary.size() - 1).getStart();
            break;
        }

        // Windows within the same minute are rejected, e.g. 3600 and 3659 both give minute 60.
        if (startTime / 60 == endTime / 60) { //1 min
            return false;
        }

        for (TimeRange record: records) {
            if (touchHandler.isChartDirty()) {
                return false;
            }
            // No-sample markers do not count towards the value range.
            if (record.getEnd() == -10000L) {
                continue;
            }
            if (needsRangeReset) {
                maxValue = record.getEnd();
                minValue = record.getEnd();
                needsRangeReset = false;
            }
            maxValue = Math.max(record.getEnd(), maxValue);
            minValue = Math.min(record.getEnd(), minValue);
        }
        // Keeps zero inside the value range even when every sample is positive.
        minValue = Math.min(0, minValue);
        scaleFactor = data.currentScale().factor;
        rangeStart = minValue;

        // Sleep states span a fixed 0..4 axis, matching the block heights in drawBlocks.
        if (chartType == InspectAttr.ChartType.SLEEP_VS_TIME) {
            maxValue = 4;
            minValue = 0;
            rangeEnd = 4;
        } else {
            computeScale();
            if (chartType == InspectAttr.ChartType.CALORIE_VS_TIME) {
                // Calorie axes step at least 1000, i.e. 1.0 in the displayed units.
                stepSize = Math.max(stepSize, 1000);
            }
            rangeStart = 0;
            // The axis always shows three steps, e.g. step 1000 and scale 1 give a top of 3000.
            rangeEnd = stepSize / scaleFactor * 3;
        }
        dataRange = new InspectUtils.ChartRange(startTime, rangeEnd, endTime, rangeStart);
        return !records.isEmpty();
    }

    /**
     * Picks the step table for the axis kind, then scales each candidate step by 1, 10, 100 and so
     * on. It keeps the first step that covers the value range in at most three intervals.
     */
    protected void computeScale() {
        double[] possibleSteps = InspectAttr.distanceSteps;
        switch(axisType) {
        case HRateTime:
            possibleSteps = InspectAttr.minuteSteps;
            break;
        case Distance:
            if (InspectUtils.useFineSteps) {
                possibleSteps = InspectAttr.distanceSteps;
            } else {
                possibleSteps = InspectUtils.defaultSteps;
            }
            break;
        case TIME:
            possibleSteps = InspectAttr.timeSteps;
            break;
        }
        // With a fixed origin the axis runs from zero to the maximum; otherwise both ends are
        // rounded outward at the current scale.
        if (fixedOrigin) {
            rangeStart = 0;
            rangeEnd = maxValue;
        } else {
            rangeStart = Math.min(rangeStart, minValue);
            rangeStart = (long)(Math.floor(rangeStart * scaleFactor) / scaleFactor);
            rangeEnd = (long)(Math.ceil(maxValue * scaleFactor) / scaleFactor);
        }
        stepSize = 1;
        int factor = 1;
        boolean done = false;
        while (!done) {
            for (double s: possibleSteps) {
                stepSize = s * factor;
                // E.g. a range of 2500 at scale 1 with a candidate step of 1000 gives ceil(2.5) =
                // 3 intervals, which is accepted.
                int intervals = (int) Math.ceil(((rangeEnd - rangeStart) * scaleFactor / stepSize));
                if (intervals <= 3) {
                    // Zero intervals means an empty range: the top is raised to at least 1 and the
                    // next draw reseeds min and max.
                    if (intervals == 0) {
                        needsRangeReset = true;
                        rangeEnd = (long) Math.ceil(Math.max(rangeEnd, 1));
                        if ((int)((rangeEnd - rangeStart) * scaleFactor / stepSize) > 3) {
                            continue;
                        }
                    }
                    done = true;
                    break;
                }
            }
            // No candidate fitted in three intervals, so the whole table is retried ten times
            // larger.
            factor *= 10;
        }
    }

    /**
     * Selects a workout from a touch. A y of -1, or a touch near the icon row, searches the icons
     * by x. Any other touch looks up the data interval under x and selects the workout containing
     * it. On success the secondary info is shown at the workout's start.
     */
    protected boolean selectSegment(float x, float y) {
        int hitWidth = selectionWidth();
        selectedSegment = null;
        // The icon row is centred half a bar height above the plot top.
        if (y != -1 && Math.abs(y - (topY() - barHeight/2)) > hitWidth/2) {
            //too far from the labels
            ChartPoint curPt = pixelToData(x, 0);
            double time = curPt.pixelX;
            //get data
            hitValue = hitEnd = hitStart = 0; //reset
            // Called for its side effect of filling hitStart, hitEnd and hitValue.
            buildRecordInfo(time);
            InspectAttr.WorkoutItem ow = findSegmentAt(hitStart, hitEnd);
            if (ow == null) {
                return false;
            }
            hitValue = Math.max(hitValue, 0);
            // Screen y grows downward, so a touch lower than the top of the interval's bar is
            // rejected.
            if (y > valueToY(hitValue)) { //bellow the line
                return false;
            }
            selectedSegment = ow;
            Double px = valueToX(ow.duration, false);
            if (px == null) {
                return false;
            }
            // A workout starting left of the visible plot is marked at the plot's left edge.
            int mark = Math.max((int) (double) px, leftX());
            panel.showSecondaryInfo(mark);
            return true;
        }

        // Scans from the last segment backwards and stops at the first icon left of the plot. It
        // returns true even when no icon was within half the hit width.
        if (segments != null) {
            int mark = 0;
            for (int i = segments.size() - 1; i >= 0; --i) {
                InspectAttr.WorkoutItem ow = segments.get(i);
                Double px = valueToX(ow.duration, false);
                if (px == null) {
                    return false;
                }
                mark = (int) (double) px;
                if (mark < leftX()) {
                    break;
                }
                if (Math.abs(x - mark) <= hitWidth/2) {
                    selectedSegment = ow;
                    break;
                }
            }
            if (selectedSegment != null) {
                panel.showSecondaryInfo(mark);
            }
            return true;
        }
        return true;
    }

    protected ChartPoint makePoint(double timeStamp, double value) {
        double px = valueToX(timeStamp, false);
        double py = valueToY(value);
        return new ChartPoint(px, py);
    }

    /**
     * Maps a time to a view x pixel in the current dataRange; with clip set, times outside the
     * range give null.
     */
    protected Double valueToX(double value, boolean clip) {
        return valueToXInRange(value, clip, dataRange);
    }

    protected Double valueToXInRange(double value, boolean clip, InspectUtils.ChartRange dr) {
        if(dr == null) {
            throw new RuntimeException("data range null");
        }
        double rangeLeft = dr.start;
        double rangeRight = dr.end;
        double visibleLeft = leftX();
        double visibleRight = rightX();
        if(rangeRight == rangeLeft) {
            throw new RuntimeException("data range error, r=l");
        }
        if (clip) {
            if(value < rangeLeft || value > rangeRight) {
                return null;
            }
        }
        // E.g. range 0..86400 with plot 35..299: time 43200 gives 0.5 * 264 + 35 = 167, minus
        // offsetX.
        double pixel = (value - rangeLeft) / (rangeRight - rangeLeft) * (visibleRight - visibleLeft) + visibleLeft;
        return pixel - offsetX;
    }


    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        revealAnimator.setLabel("before dummy");
        // Replacing the finished animator with the EMPTY sentinel keeps it non-null, so onDraw
        // will not start a new reveal, and ends the clipping.
        revealAnimator = PooledValueAnimator.EMPTY;
        invalidate();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animated value is the clip top, moving from the plot bottom up to the maximum's y,
        // so bars appear to grow upward.
        revealClip = (int) ((Float) animation.getAnimatedValue()).floatValue();
        invalidate();
    }

    /**
     * Draws nothing until the data's chart type matches this view's type and records and a touch
     * handler exist.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!InspectAttr.chartReady) {
            return;
        }
        if (data == null) {
            return;
        }
        if (data.currentGraphType() == InspectAttr.ChartType.INVALID_VALUE) {
            return;
        }
        if (chartType != data.currentGraphType()) {
            return;
        }
        if (records == null) {
            return;
        }
        if (touchHandler == null) {
            return;
        }
        this.canvas = canvas;
        hasData = true;
        // Makes prepareData seed min and max afresh instead of from the previous draw.
        needsRangeReset = true;
        if (!prepareData()) {
            hasData = false;
            segments = null;
        }
        if (hasData && (startTime / 60 == endTime / 60)) {
            return;
        }
        if (touchHandler.isChartDirty()) {
            return;
        }

        panel.setMarkerVisible(hasData);
        panel.setCursorLineVisible(hasData);
        panel.setHintVisible(!hasData);
        Double cursorX = null;
        selectedSegment = null;
        if (!hasData) {
            // Clears the list received from setData, hides the panel and sets stepSize to zero so
            // no gridlines are drawn.
            records.clear();
            data.showTotal = true;
            panel.setPanelVisible(false);
            panel.showPrimaryInfo(leftX());
            stepSize = 0;
        } else {
            // Places the cursor at the data's zoomLevel time; outside the window it falls back to
            // the left edge and the panel shows totals.
            cursorX = valueToX(data.zoomLevel, true);
            if (cursorX == null) {
                cursorX = (double) leftX();
                data.showTotal = true;
            } else if (data.showUnits) {
                // A y of -1 sends selectSegment down its icon-row path, matching a workout at the
                // cursor x.
                selectSegment((float)(double) cursorX, -1);
            }
            if (selectedSegment == null) {
                panel.showPrimaryInfo((float)(double) cursorX);
            }
        }

        drawAxes();
        // Workout bands are drawn before the clip is applied, so the reveal animation does not
        // hide them.
        if (segments != null) {
            drawSegments(canvas);
        }

        // The reveal plays once per setData(null) reset: it is created only while the animator
        // field is null.
        if (revealAnimator == null && dataRange != null) {
            double y = valueToY(maxValue);
            revealAnimator = PooledValueAnimator.ofPooled(bottomY(), (int) y);
            revealAnimator.addUpdateListener(this);
            revealAnimator.addListener(this);
            revealAnimator.setDuration(500);
            revealAnimator.start();
        }

        canvas.save();
        if (PooledValueAnimator.isValid(revealAnimator)) {
            canvas.clipRect(leftX(), revealClip, rightX(), bottomY());
        }
        // VBar draws vertical lines only on the debug sleep chart; other charts fall through to
        // blocks.
        switch (drawMode) {
        case VBar:
            if (chartType == InspectAttr.ChartType.SLEEP_VS_TIME_DEBUG) {
                drawVerticalBars(canvas);
                break;
            }
            // otherwise drawn as blocks
        case VBlock:
            drawBlocks(canvas);
            break;
        default:
            break;
        }
        canvas.restore();
        panel.dispatchUserVisible(false);
    }

    /**
     * For each workout, fills a translucent band across the full plot height, clamped to the plot,
     * with 2px black edges. A 20dp icon is centred on the workout's start above the plot.
     */
    private boolean drawSegments(Canvas canvas) {
        int radius = barHeight / 2;
        for (InspectAttr.WorkoutItem item: segments) {
            long r = item.duration;
            long l = item.startTime;
            float ux = (float)(double) valueToX(r, false);
            float uw = (float)(double) valueToX(l, false);
            float clippedLeft = Math.max(leftX(), ux);
            float clippedRight = Math.min(rightX(), uw);
            linePaint.setColor(0x7F00BBF3);
            linePaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(clippedLeft, topY(), clippedRight, bottomY(), linePaint);
            linePaint.setColor(Color.BLACK);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(2);
            canvas.drawLine(clippedLeft, topY(), clippedLeft, bottomY(), linePaint);
            canvas.drawLine(clippedRight, topY(), clippedRight, bottomY(), linePaint);
            // Icons of workouts starting left of the plot are not drawn, but their bands are.
            if (ux < leftX()) {
                continue;
            }
            // The cast requires every workout icon resource to be a bitmap drawable.
            BitmapDrawable iconRes = (BitmapDrawable) getResources().getDrawable(item.iconRes());
            Rect rc = new Rect((int) ux - radius, topY() - barHeight, (int) ux + radius, topY());
            canvas.drawBitmap(iconRes.getBitmap(), null, rc, null);
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLayout();
    }

    protected boolean drawAxes() {
        if (!drawValueLabels()) {
            return false;
        }
        if (!drawTimeLabels()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches pass through while disabled, or when there is neither data
        // nor a workout to select.
        if (!isMouseEventEnabled()) {
            return false;
        }
        if (!hasData) {
            if (segments == null || segments.size() == 0) {
                return false;
            }
        }
        float curX = event.getX();
        float curY = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A new touch replaces the totals or workout details in the panel with the cursor
            // reading.
            if (data.showTotal) {
                panel.resetValueViews();
                data.showTotal = false;
            }
            if (selectedSegment != null) {
                panel.resetValueViews();
                selectedSegment = null;
            }
            performClick();
            selectSegment(curX, curY);
            // Stops the parent scroll view from taking the gesture, so a drag moves the cursor; up
            // and cancel allow it again.
            setCursorMove(true);
            break;
        case MotionEvent.ACTION_MOVE:
            break;
        case MotionEvent.ACTION_UP:
            setCursorMove(false);
            return true;
        case MotionEvent.ACTION_CANCEL:
            setCursorMove(false);
            return true;
        default:
            return true;
        }
        // Down and move both move the cursor reading, unless a workout was just selected.
        clampCursor(curX);
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    protected void setCursorMove(boolean allow) {
        if (touchHandler == null) {
            return;
        }
        touchHandler.scrollView.requestDisallowInterceptTouchEvent(allow);
    }

    /**
     * Clamps the touch x to the plot so the cursor reading never leaves the chart.
     */
    private void clampCursor(float curX) {
        if (selectedSegment != null) {
            return;
        }
        float x = Math.min(Math.max(leftX(), curX), rightX());
        panel.showPrimaryInfo(x);
    }

    protected double valueToY(double value) {
        return mapToPixel(value, dataRange, topY(), bottomY(), offsetY);
    }

    /**
     * Draws start and end times under the plot edges, and 4-hour labels aligned to rangeFrom; it
     * skips the debug sleep chart.
     */
    protected boolean drawTimeLabels() {
        if (chartType == InspectAttr.ChartType.SLEEP_VS_TIME_DEBUG) {
            return true;
        }
        if (dataRange == null) {
            return false;
        }
        linePaint.setColor(Color.argb(255, 0, 0, 0));
        linePaint.setStrokeWidth(4);

        if (hasData) {
            DateFormat labelFormat = new SimpleDateFormat("HH:mm");
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(labelFormat.format(new Date(startTime * 1000)), leftX(), timeLabelY, textPaint);
            canvas.drawText(labelFormat.format(new Date(endTime * 1000)), right, timeLabelY, textPaint);

            Double xStart = valueToX(startTime, true);
            if (xStart != null) {
                canvas.drawLine((float)(double) xStart, tickTop, (float)(double)xStart, tickBottom, linePaint);
            }

            Double xEnd = valueToX(endTime, true);
            if (xEnd != null) {
                canvas.drawLine((float)(double) xEnd, tickTop, (float)(double)xEnd, tickBottom, linePaint);
            }

            final int PERIOD_TIME = 4 * 3600; // 4hours
            //align by 4 hour
            long labelStart = rangeFrom;
            long labelEnd = rangeTo;
            // Moves the first label back and the last forward until they cover the window; labels
            // outside the window map to null and are skipped.
            while (labelStart > startTime) {
                labelStart -= PERIOD_TIME;
            }
            while (labelEnd < endTime) {
                labelEnd += PERIOD_TIME;
            }

            for (long labelTime = labelStart; labelTime <= labelEnd; labelTime += PERIOD_TIME) {
                Double x = valueToX(labelTime, true);
                // E.g. with a window from midnight and rangeFrom at midnight, the midnight label
                // sits at the left edge and is skipped because the start label already shows it.
                if (x != null && x - leftX() < labelWidth) {
                    continue;
                }
                if (x != null && right - x < labelWidth) {
                    continue;
                }
                if (x != null) {
                    canvas.drawLine((float)(double) x, tickTop, (float)(double) x, tickBottom, linePaint);
                    canvas.drawText(labelFormat.format(new Date(labelTime * 1000)), (float)(double) x, timeLabelY, textPaint);
                }
            }
        }

        return true;
    }

    /**
     * Sleep charts have no value axis. Other charts get three gridlines at one, two and three
     * steps, with labels right-aligned 10px left of the plot.
     */
    protected boolean drawValueLabels() {
        switch (chartType) {
        case SLEEP_VS_TIME:
        case SLEEP_VS_TIME_DEBUG:
            return true;
        }
        textPaint.setTextAlign(Paint.Align.RIGHT);

        linePaint.setColor(Color.argb(255, 0, 0, 0));
        linePaint.setStrokeWidth(1);

        distanceLabel = null;
        if (stepSize != 0) {
            distanceLabel = data.formatCurrent(0, stepSize).unit;
            for (long i = (long) stepSize; i <= stepSize * 3; i = (long) (i + stepSize)) {
                // Gridlines are placed at step multiples divided by scaleFactor, matching the
                // range top that prepareData set.
                double y = valueToY(i / scaleFactor);
                String text = data.formatCurrent(i, stepSize).text;
                canvas.drawText(text, leftX() - 10, (float)y, textPaint);
                canvas.drawLine(leftX(), (float) y, rightX(), (float) y, linePaint);
            }
        }

        textPaint.setTextAlign(Paint.Align.LEFT);

        // Distance axes put the chosen unit into the panel title, e.g. distance(unit).
        if (axisType == InspectAttr.ValueKind.Distance && distanceLabel != null) {
            panel.titleLabel.setText(String.format("%s(%s)", getStringRes(R.string.distance), distanceLabel));
        }
        return true;
    }

    /**
     * Takes records, workouts and chart settings from the InspectAttr and redraws. A null argument
     * clears the records and cancels the reveal so it replays with the next data. host must be
     * non-null here.
     */
    void setData(InspectAttr cb) {
        // Retries a layout that waited for the panel.
        if (pendingSizeCheck) {
            updateLayout();
        }
        if (cb == null) {
            records = null;
            if (revealAnimator != null) {
                revealAnimator.cancel();
                revealAnimator.setLabel("time chart root");
            }
            revealAnimator = null;
            return;
        }
        rangeFrom = cb.startTime;
        rangeTo = cb.endTime;
        records = cb.cachedList;
        segments = cb.workouts;
        highlightSegments = cb.filteredWorkouts;
        setProcessMouseEvent(true);
        dataSource = cb.currentRecord;
        data = cb;
        chartType = data.currentGraphType();
        displayMode = data.currentTimeScale();
        axisType = data.currentValueType();
        drawMode = data.currentChartStyle();

        touchHandler = host.getInspectFragment();
        invalidate();
    }

    /**
     * Loads the debug time ranges with no workouts and touch disabled, and flags the data as
     * debug. It leaves the daily record and touch handler as they are.
     */
    void setDebugData(InspectAttr cb) {
        rangeFrom = cb.startTime;
        rangeTo = cb.endTime;
        records = cb.timeRanges;
        segments = null;
        highlightSegments = null;
        setProcessMouseEvent(false);
        data = cb;
        data.debugMode = true;

        chartType = data.currentGraphType();
        displayMode = data.currentTimeScale();
        axisType = data.currentValueType();
        drawMode = data.currentChartStyle();
        invalidate();
    }

    /**
     * Enables or disables touch handling in onTouchEvent; setData enables it and setDebugData
     * disables it.
     */
    public void setProcessMouseEvent(boolean b) {
        mouseEventEnabled = b;
    }
}
