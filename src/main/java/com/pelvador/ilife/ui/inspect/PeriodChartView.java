/*
 * Draws a horizontal bar chart with one row per day over a non-day period, hosted inside the
 * ScrollView of a PeriodChartFragment. setData pulls the range, day cache and chart style from an
 * InspectAttr, picks a row to scroll to and posts scheduleScrollSync to size and scroll that
 * panel. Each onDraw resets the running maximum, runs prepareData to build dataRange from the
 * largest value, then draws axes and one of three bar styles: plain, total with average, or
 * stacked zones. Bars grow through PooledValueAnimator instances stored on each entry, with this
 * view listening for updates and ends and redrawing on each tick.
 */
package com.pelvador.ilife.ui.inspect;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import app.util.CommonUtils;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.TimeViewUtils;
import com.pelvador.ilife.util.DisplayUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * SimpleDateFormat is built with the default locale in formatRangeTitle, so the lint warning about
 * that is suppressed for the whole class.
 */
@SuppressLint("SimpleDateFormat")
public class PeriodChartView extends TimeChartView {
    private static final String CLASS_TAG = PeriodChartView.class.getName();
    /**
     * Package-private and not assigned in this class, so it must be set from outside before
     * setData, onDraw or touch handling, which all dereference it.
     */
    PeriodChartFragment inspectPanel;
    /**
     * Day cache taken from InspectAttr.dayCache in setData; while null, onDraw draws nothing and
     * the posted scroll sync does nothing.
     */
    private InspectAttr.PeriodCache series;
    /**
     * Copy of host.selectedPage; the vertical extent of both the row height and dataRange is
     * barSlots + 6 rows.
     */
    private int barSlots;
    /**
     * Pixel height of one day row, from updateLayout; each bar is half of it tall, and it is also
     * the unit that converts scroll offsets to rows.
     */
    private double barHeight2;
    private int labelX;
    /**
     * Set by onDraw so prepareData seeds endTime from the first counted entry instead of keeping
     * the previous frame's maximum.
     */
    private boolean needsMaxReset;
    /**
     * Index of the first visible row, kept as offsetY divided by barHeight2 and rounded.
     */
    private int scrollRow = 0;

    public PeriodChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Gives the pixel distance covered by one unit of the range, measured as the difference
     * between the mapped pixels of values 1 and 0.
     */
    static double spanWidth(InspectUtils.ChartRange r1, int left, int right) {
        return mapToPixel(1, r1, left, right, 0) - mapToPixel(0, r1, left, right, 0);
    }

    /**
     * Draws per row a grey total bar, a purple average bar inside it, an outline and a percent
     * label. Returns true when the chart goes dirty mid-pass, and false when the row height is
     * zero or an entry is null or invalid, which makes onDraw stop.
     */
    private boolean drawH2Bars() {
        PooledValueAnimator va = null;
        float startX = padding.left;
        // Bars are half a row tall; for example barHeight2 = 30 gives 15 px, while any barHeight2
        // below 2 truncates to 0 and nothing is drawn.
        long smallHeight = (long) (barHeight2 / 2);
        if (smallHeight == 0) return false;
        linePaint.setStrokeWidth(4);

        textPaint.setTextAlign(Paint.Align.LEFT);
        // Rows run from 0 to currentIndex inclusive, the count set in setData from the range ends.
        for ( int i = 0; i <= this.series.currentIndex; ++i ){
            ChartPoint pt1;
            if (touchHandler.isChartDirty()) return true;
            InspectAttr.ChartEntry e = this.series.getItem(i);
            // One missing or invalid entry ends the whole pass, leaving later rows undrawn.
            if ( e== null || !e.isValid ) return false;
            // Zero totals leave the row empty and never get an animator.
            if( e.total == 0 ) continue;
            pt1 = makePoint(e.total, i);
            linePaint.setStyle(Paint.Style.FILL);
            float endX = (float) pt1.pixelX;
            // On the first draw of an entry, an animator from the left edge to the target x is
            // created and stored on it; this view gets every frame update and the end event.
            if ( e.listener == null ){
                va = PooledValueAnimator.ofPooled(startX, endX);
                e.listener = va;
                va.addUpdateListener(this);
                va.setTag(e);
                va.addListener(this);
                va.start();
            }
            // While the stored animator passes isValid, the bar's right edge follows the animated
            // value instead of the final x.
            if ( PooledValueAnimator.isValid(e.listener) )
                endX = (Float)e.listener.getAnimatedValue();
            linePaint.setColor(0xFF7E7E7E);
            canvas.drawRect(startX, (float) (pt1.pixelY - smallHeight), endX, (float) pt1.pixelY, linePaint);
            // average bar.
            float start2X = startX;
            pt1 = makePoint(e.average, i);
            if (pt1 == null) return false;
            // The average bar is capped at the total's current end, so during growth it never
            // outruns it; with the total animating at x = 250 and the average at x = 300, it is
            // drawn to 250.
            float end2X = Math.min((float) pt1.pixelX, endX);
            linePaint.setColor(0xFF662D91);
            canvas.drawRect(start2X, (float) (pt1.pixelY - smallHeight), end2X, (float) pt1.pixelY, linePaint);
            // bar outline
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor( 0xFF9E9E9E );
            canvas.drawRect( startX, (float) (pt1.pixelY - smallHeight), endX, (float) pt1.pixelY, linePaint);
            // The label sits 10 px right of the animated end and prints the entry's minValue
            // followed by a percent sign.
            canvas.drawText(String.format("%d%%", e.minValue), endX + 10, (float) (pt1.pixelY), textPaint);
        }
        return true;
    }

    /**
     * Draws one grey bar per row with a grey outline, animated as in drawH2Bars, and with the same
     * true/false returns.
     */
    private boolean drawHBars(){
        ChartPoint pt;
        PooledValueAnimator va = null;
        linePaint.setStrokeWidth(4);
        long value;
        float startX = padding.left;
        long smallHeight = (long) (barHeight2 / 2);
        if ( smallHeight == 0 ) return false;
        for (int i = 0; i <= this.series.currentIndex; ++i) {
            if (touchHandler.isChartDirty()) return true;
            InspectAttr.ChartEntry e = this.series.getItem(i);
            if ( e== null || !e.isValid ) return false;
            if( e.total == 0 ) continue;
            pt = makePoint(e.total, i);
            float endX = (float) pt.pixelX;
            linePaint.setStyle(Paint.Style.FILL);
            int c = 0xFF7E7E7E;
            if ( e.listener == null ){
                va = PooledValueAnimator.ofPooled(startX, endX);
                e.listener = va;
                va.addUpdateListener(this);
                va.setTag(e);
                va.addListener(this);
                va.start();
            }
            if ( PooledValueAnimator.isValid(e.listener) )
                endX = (Float)e.listener.getAnimatedValue();
            // Rows reaching series.lastStart, the value drawTimeLabels marks as the maximum for
            // step and calorie charts, turn blue; with lastStart = 10000, a total of 12000 is blue
            // and 9000 stays grey.
            if ( e.total >= series.lastStart ) c = 0xFF3E47CB;
            linePaint.setColor(c);
            canvas.drawRect(startX, (float) pt.pixelY - smallHeight, endX,
                    (float) pt.pixelY, linePaint);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(0xFF9E9E9E);
            canvas.drawRect(startX, (float) pt.pixelY - smallHeight, endX,
                    (float) pt.pixelY, linePaint);
        }
        if ( chartType == InspectAttr.ChartType.DISTANCE_VS_PERIOD ) {
            value = series.lastStart;
        }
        return true;
    }
    /**
     * Header line: the range title, followed for most chart types by series.maxIndex formatted
     * with the chart's unit title.
     */
    private void drawHeaderText(){
        String s;
        long val;

        s = formatRangeTitle(rangeFrom, rangeTo, touchHandler.getCycleType());
        switch ( this.chartType ){
        case SLEEP_VS_PERIOD:
        case WEIGHT_VS_PERIOD:
        case HRATE2_VS_PERIOD:
            break;
        default:
            // Groups thousands with the default locale's separator, so 1234567 prints as 1,234,567
            // in an English locale.
            final DecimalFormat df = new DecimalFormat("#,###,###");
            String f;
            val = series.maxIndex;
            // Calorie values are scaled down by 1000 before display, so 250000 shows as 250.
            if ( chartType == InspectAttr.ChartType.CALORIE_VS_PERIOD )
                val = val / 1000;
            else if ( chartType == InspectAttr.ChartType.HRATE2_VS_PERIOD )
                val = val / 60;
            f = String.format("%s %s", df.format(val), host.title);
            // For distance charts, formatDistance output replaces the number and title entirely.
            f = chartType == InspectAttr.ChartType.DISTANCE_VS_PERIOD ?
                    InspectAttr.formatDistance(val) : f;
            s = String.format("%s - %s", s, f);
            break;
        }
        final String[] lines = s.split("\n");
        // Multi-line text is shifted up by half the extra lines; with two lines and textHeight 40,
        // yoffset is 20 and the baselines fall at 60 and 100.
        int yoffset = (textHeight * (lines.length - 1)) / 2;
        int offset = 0;
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (String l : lines) {
            canvas.drawText(l, labelX, (float)(textHeight *( 2 + offset)) - yoffset, textPaint);
            ++offset;
        }
    }

    /**
     * Draws each row as stacked segments for zones 1 to 4, each segment ending at the pixel of the
     * running sum and starting one pixel after the previous end. Zone 0 is not drawn. With zone 1
     * = 20 and zone 2 = 30, the first segment ends at x(20) and the second runs from x(20) + 1 to
     * x(50).
     */
    private boolean drawZoneBars(){
        ChartPoint pt;
        linePaint.setStrokeWidth(2);
        long smallHeight = (long) (barHeight2 / 2);
        long value;
        long sum;
        if ( smallHeight == 0 ) return false;
            for (int i = 0; i <= series.currentIndex; ++i) {
                if (touchHandler.isChartDirty()) return true;
                float startX = padding.left;
                InspectAttr.ChartEntry c = series.getItem(i);
                if (c == null)
                    return false;
                // This style needs ZoneData entries; any other entry type ends the pass with
                // false.
                if (!(c instanceof InspectAttr.ZoneData)) return false;
                InspectAttr.ZoneData e = (InspectAttr.ZoneData) c;
                if ( !e.isValid ) return false;
                // Rows without zone values stay empty but do not stop the pass.
                if ( e.zoneValues == null ) continue;
                sum = 0;
                // stacked zones 1 to 4, each bar ends at the running sum
                value =  e.zoneValues[1];
                sum += value;
                // While every zone so far is zero, nothing is drawn for that step.
                if ( sum != 0 ) {
                    pt = makePoint(sum, i);
                    float endX = (float) pt.pixelX;
                    // Colours are taken from segmentColors in reverse order, index 3 for zone 1
                    // down to index 0 for zone 4.
                    int color = InspectUtils.segmentColors[3];
                    linePaint.setStyle(Paint.Style.FILL);
                    linePaint.setColor(color);
                    canvas.drawRect(startX, (float) pt.pixelY - smallHeight, endX,
                            (float) pt.pixelY, linePaint);
                    linePaint.setStyle(Paint.Style.STROKE);
                    linePaint.setColor(0xFF9E9E9E);
                    canvas.drawRect(startX, (float) pt.pixelY - smallHeight, endX,
                            (float) pt.pixelY, linePaint);
                    // The next segment starts one pixel past this end, leaving a visible gap
                    // between zones.
                    startX = endX + 1;
                }
                value =  e.zoneValues[2];
                sum += value;
                if ( sum != 0 ) {
                    pt = makePoint(sum, i);
                    float endX = (float) pt.pixelX;
                    int color = InspectUtils.segmentColors[2];
                    linePaint.setStyle(Paint.Style.FILL);
                    linePaint.setColor(color);
                    canvas.drawRect(startX, (float) pt.pixelY - smallHeight, endX,
                            (float) pt.pixelY, linePaint);
                    linePaint.setStyle(Paint.Style.STROKE);
                    linePaint.setColor(0xFF9E9E9E);
                    canvas.drawRect(startX, (float) pt.pixelY - smallHeight, endX,
                            (float) pt.pixelY, linePaint);
                    startX = endX + 1;
                }
                value =  e.zoneValues[3];
                sum += value;
                if ( sum != 0 ) {
                    pt = makePoint(sum, i);
                    float endX = (float) pt.pixelX;
                    int color = InspectUtils.segmentColors[1];
                    linePaint.setStyle(Paint.Style.FILL);
                    linePaint.setColor(color);
                    canvas.drawRect(startX, (float) pt.pixelY - smallHeight, endX,
                            (float) pt.pixelY, linePaint);
                    linePaint.setStyle(Paint.Style.STROKE);
                    linePaint.setColor(0xFF9E9E9E);
                    canvas.drawRect(startX, (float) pt.pixelY - smallHeight, endX,
                            (float) pt.pixelY, linePaint);
                    startX = endX + 1;
                }
                value =  e.zoneValues[4];
                sum += value;
                if ( sum != 0 ) {
                    pt = makePoint(sum, i);
                    float endX = (float) pt.pixelX;
                    int color = InspectUtils.segmentColors[0];
                    linePaint.setStyle(Paint.Style.FILL);
                    linePaint.setColor(color);
                    canvas.drawRect(startX, (float) pt.pixelY - smallHeight, endX,
                            (float) pt.pixelY, linePaint);
                    linePaint.setStyle(Paint.Style.STROKE);
                    linePaint.setColor(0xFF9E9E9E);
                    canvas.drawRect(startX, (float) pt.pixelY - smallHeight, endX,
                            (float) pt.pixelY, linePaint);
                }
            }
        return true;
    }

    @SuppressLint("DefaultLocale")
    private String formatRangeTitle(long rangeStart, long rangeEnd, InspectAttr.PeriodUnit cycleType ) {
        String s = null;

        Date dt1 = CommonUtils.toDate(rangeStart);
        Date dt2 = CommonUtils.toDate(rangeEnd);
        Calendar cl = Calendar.getInstance();
        InspectAttr.PeriodUnit currentCycle = touchHandler.getCycleType();
        switch (currentCycle){
        case Months:
            s = new SimpleDateFormat("yyyy MMMM").format( dt1);
            break;
        case Weeks:
            String nd1 = DeviceUtils.formatDateShort(getContext(), dt1);
            String nd2 = DeviceUtils.formatDateShort(getContext(), dt2);
            // Both ends must fall in the current year, taken from the fresh Calendar, before the
            // year can be omitted.
            if ( TimeViewUtils.isSameYear(cl.getTime(), dt1 ) &&
                    TimeViewUtils.isSameYear(dt1, dt2 ) )
                s = String.format("%s - %s", nd1,nd2);
            else{
                cl.setTime(dt1);
                int year = cl.get(Calendar.YEAR);
                if ( TimeViewUtils.isSameYear(dt1, dt2 ) )
                    s = String.format("%d %s - %s", year,nd1,nd2);
                else
                    s = String.format("%s - %s",
                            DeviceUtils.formatDateYearFirst(getContext(), dt1),
                            DeviceUtils.formatDateYearFirst(getContext(), dt2)
                    );
            }
            break;
        }

        return s;
    }
    /**
     * Returns the data-axis distance between pixels 0 and 1, that is, data units per pixel, which
     * prepareData uses to turn a pixel minimum into data units.
     */
    private double getMinorValue(){
        ChartPoint p1 = pixelToData(0, 0);
        ChartPoint p2 = pixelToData(1, 0);
        double xStep = p2.pixelX - p1.pixelX;
        return xStep;
    }
    /**
     * Lays out the padding, the plot's right edge, the label x and the row height. The top keeps
     * five text lines for the header and the minimum label, and the bottom keeps three for the
     * maximum label. Sleep charts widen the right padding by the width of "100%" to make room for
     * a label of that size.
     */
    @Override
    protected void updateLayout() {
        if ( host == null ) return;
        width = getWidth();
        height = getHeight();
        textHeight = getFontHeight(getContext());
        padding.left = (int) DisplayUtils.dpToPx(70, getContext());
        padding.top = 5 * textHeight;
        padding.right = (int) DisplayUtils.dpToPx(15, getContext());
        if (this.chartType == InspectAttr.ChartType.SLEEP_VS_PERIOD ||this.chartType == InspectAttr.ChartType.SLEEP_VS_SUMMARY ) {
            padding.right = (int) (DisplayUtils.dpToPx(15, getContext()) + textPaint.measureText("100%"));
        }
        right = width - padding.right;
        labelX = (int) DisplayUtils.dpToPx(20, getContext());
        padding.bottom = 3 * textHeight;
        barSlots = host.selectedPage;
        int i1 = topY();
        int i2 = bottomY();
        // Uses the same barSlots + 6 row count as prepareData's dataRange, so bars line up with
        // rows of barHeight2.
        int trange = barSlots + 6;
        barHeight2 = spanWidth(new InspectUtils.ChartRange(0,0,0,trange), i1, i2);
    }

    /**
     * Posted so it runs after the current layout pass. It sets the panel height to currentIndex
     * rows plus the space outside the chart area plus 10 dp, then scrolls to the saved row; with
     * currentIndex 30 and barHeight2 20, the rows take 600 px, and sRow 5 scrolls to 100.
     */
    protected void scheduleScrollSync(){
        // The row is captured now, so changes to scrollRow before the runnable runs do not move
        // the target.
        final int sRow = scrollRow;
        post(new Runnable(){
            @Override
            public void run() {
                // setData(null) may have cleared the series before this runs.
                if ( series == null )
                    return;
                double scrollTop;
                scrollTop = ( series.currentIndex * barHeight2);
                double offy = height - chartHeight();
                offy += DisplayUtils.dpToPx(10, getContext());
                int newHeight = (int) Math.ceil(scrollTop + offy);
                inspectPanel.setChartHeight(newHeight);
                scrollTop = sRow * barHeight2;
                scrollTop = Math.round(scrollTop);
                int oY = (int) scrollTop;
                inspectPanel.scrollView.setScrollY(oY);
                offsetY = oY;
                // ScrollView clamps scrolling to its current content height, so the scroll is
                // applied again on a later pass, once the new height may have taken effect.
                post( new Runnable() {
                    @Override
                    public void run() {
                        inspectPanel.scrollView.setScrollY(offsetY);
                        offsetY = oY;
                    }
                });
            }
        });
    }
    /**
     * Snaps offsetY to the nearest whole row, records it as scrollRow, applies it through this
     * view's setScrollY and pushes offsetY to the panel's ScrollView. For example, offsetY 47 with
     * barHeight2 20 gives 2.35, which rounds to row 2 and a scroll of 40 px.
     */
    protected void syncScroll() {
        double offset, rowValue;
        int scrollRowX;

        if ( host == null )
            return;
        offset = offsetY / barHeight2;
        scrollRowX = (int) Math.round(offset);
        scrollRow = scrollRowX;
        rowValue = scrollRowX * barHeight2;
        scrollRowX = (int) Math.round(rowValue);
        setScrollY(scrollRowX);
        ScrollView sv = inspectPanel.scrollView;
        if ( sv == null ) return;
        sv.setScrollY(offsetY);
        this.invalidate();
    }

    @Override
    protected boolean prepareData() {
        boolean needsRedraw = false;

        if (series == null) return false;
        for (Integer i : series.cachedKeys()) {
            InspectAttr.ChartEntry e;
            e = series.getItem(i);
            if (touchHandler.isChartDirty()) return false;
            if (e == null) continue;
            // Entries whose total is -10000 are left out of the maximum.
            if (e.total == -10000) continue;
            // the first counted entry restarts the maximum
            if ( needsMaxReset ) {
                 endTime = e.total;
                 needsMaxReset = false;
            }
            if ( this.drawMode == InspectAttr.ChartStyle.HZONEBAR ){
                long[] sum = null;
                if( !(e instanceof InspectAttr.ZoneData ) ) return false;
                InspectAttr.ZoneData zd = (InspectAttr.ZoneData) e;
                sum = zd.zoneValues;
                if ( zd.zoneValues == null ) continue;
                // Zone 0 is excluded, matching drawZoneBars, which stacks only zones 1 to 4.
                endTime = Math.max(sum[1] + sum[2] + sum[3] + sum[4], endTime);
            }
            else
                endTime = Math.max(e.total, endTime);
        }
        // The maximum is kept at least at series.lastStart so its marker stays on the axis, and at
        // least 1; with all totals 0 and lastStart 0, endTime becomes 1.
        endTime = Math.max(Math.max(endTime, this.series.lastStart), 1);
        dataRange = new InspectUtils.ChartRange(0, 0, endTime, barSlots + 6);
        // widen non-empty zones below the minimum visible width, then recompute
        if ( drawMode == InspectAttr.ChartStyle.HZONEBAR ) {
            long val;
            double xStep = getMinorValue();
            // Data units per pixel times InspectUtils.toPixels(2), rounded up, gives the smallest
            // zone value kept; for example, 0.5 units per pixel and a factor of 4 give minVal 2.
            xStep *= InspectUtils.toPixels(2);
            int minVal = (int) Math.ceil(xStep);
            for (Integer i : series.cachedKeys()) {
                InspectAttr.ZoneData e;
                // The cast relies on the first pass, which already returned false for any
                // non-ZoneData entry in zone mode.
                e = (InspectAttr.ZoneData) series.getItem(i);
                if (e == null) continue;
                if (e.total == -10000) continue;
                if ( e.zoneValues == null ) continue;
                // Unlike the maximum, this pass also widens zone 0.
                for( int zone = 0; zone != 5; ++zone ){
                    if ( e.zoneValues[zone] == 0 ) continue;
                    if ( e.zoneValues[zone] < minVal ){
                        val = minVal;
                        e.zoneValues[zone] = val;
                        needsRedraw = true;
                    }
                }
            }
        }
        if ( needsRedraw ){
            // needsMaxReset is already false here, so the recursive pass starts from the current
            // endTime and can only raise it.
            return prepareData();
        }
        return true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if ( animation instanceof PooledValueAnimator ){
            PooledValueAnimator val = (PooledValueAnimator) animation;
            Object tag = val.getTag();
            if ( !(tag instanceof InspectAttr.ChartEntry) ) return;
            InspectAttr.ChartEntry entry = (InspectAttr.ChartEntry) tag;
            entry.listener.setLabel("before dummy");
            entry.listener = PooledValueAnimator.EMPTY;
            invalidate();
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        if ( host == null ) return;
        if ( touchHandler == null ) return;
        if ( touchHandler.getCycleType() == InspectAttr.PeriodUnit.Days ) return;
        if ( chartType == InspectAttr.ChartType.INVALID_VALUE )
            return;
        if( series == null ) return;
        // Must be set before prepareData so the maximum is rebuilt from this frame's data.
        needsMaxReset = true;
        if (!prepareData()) return;
        this.canvas = canvas;
        if (!drawAxes()) return;
        if ( touchHandler.isChartDirty() )
            return;
        // Set clip region top / bottom
        canvas.save();
        // The clip reaches half a row above topY plus 10 px, so the bar of the first row, which
        // sits above its row position, is not cut off.
        double top =  topY();
        top -= barHeight2/2;
        canvas.clipRect(0, (float) (top-10), this.width, bottomY()+10);
        // Draw bars
        switch (drawMode) {
        case HBar:
            if ( !drawHBars() )
                return;
            break;
        case H2Bar:
            if ( !drawH2Bars() )
                return;
            break;
        case HZONEBAR:
            if ( !drawZoneBars() )
                return;
            break;
        }
        canvas.restore();
        // Reached only after the bar pass returns true.
        inspectPanel.dispatchUserVisible(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        InspectAttr.PeriodUnit pu = touchHandler.getCycleType();
        if (pu != InspectAttr.PeriodUnit.Months) return false;
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            performClick();
            setCursorMove(true);
            break;
        case MotionEvent.ACTION_UP:
            setCursorMove(false);
            inspectPanel.waitForScrollIdle();
            break;
        }
        return true;
    }
    @Override
    public boolean performClick() {
        return super.performClick();
    };
    @Override
    void setData(InspectAttr attr) {
        this.syncScroll();
        if (attr == null) {
            this.series = null;
            return;
        }
        rangeFrom = attr.startTime;
        rangeTo = attr.endTime;
        this.data = attr;
        touchHandler = host.getInspectFragment();
        this.series = data.dayCache;
        // With no day cache, the chart type, styles and scroll are left unchanged.
        if ( this.series == null ) return;
        // Data arrived.
        InspectAttr.ChartType nextType = this.data.currentGraphType();
        if ( this.chartType != nextType ) {
            this.chartType = nextType;
            updateLayout();
        }
        this.displayMode = data.currentTimeScale();
        this.axisType = data.currentValueType();
        this.drawMode = data.currentChartStyle();
        barSlots = host.selectedPage;
        GregorianCalendar cl = new GregorianCalendar();
        int offset = barSlots + 7;
        cl.setTime(CommonUtils.toDate(rangeFrom));
        // The last row index comes from comparing the two range ends and drives every per-row
        // loop.
        this.series.currentIndex = TimeViewUtils.compareTimes(rangeTo , rangeFrom);
        if ( touchHandler.getCycleType() == InspectAttr.PeriodUnit.Months &&
        		( rangeFrom <= this.series.todayMillis && this.series.todayMillis < rangeTo ) ) {
            long mill = this.series.todayMillis;
            cl.setTime(CommonUtils.toDate(mill));
            int date = cl.get(Calendar.DATE);
            scrollRow = Math.max(0, date - offset);
        }
        else
            scrollRow = 0;
        scheduleScrollSync();
    }
    @Override
    public void setScrollY(int value){
        // scrollRow is the offset rounded to whole bar heights.
        offsetY = value;
        double v = value;
        v = v  / barHeight2;
        scrollRow  = (int) Math.round(v);
        invalidate();
    }
    @Override
    protected boolean drawTimeLabels(){
        InspectUtils.ChartRange ch = this.dataRange;

        final DecimalFormat df = new DecimalFormat("#,###,###");
        if ( ch == null ) return false;
        Double pt ;
        pt = valueToX(series.minIndex, true);
        if( this.chartType == InspectAttr.ChartType.HRATE2_VS_PERIOD )
            pt = valueToX(endTime, true);
        String s;
        long val, val2;
        try {
            val = series.minIndex;
            val2 = series.lastStart;
            if (this.chartType == InspectAttr.ChartType.CALORIE_VS_PERIOD) {
                val = val / 1000;
                val2 = val2 / 1000;
            }
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(4);
            linePaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
            if( pt != null ) {
                this.canvas.drawLine((float) pt.doubleValue(), (float) (textHeight * 2.5),
                        (float) pt.doubleValue(), height - padding.bottom + textHeight * 2, linePaint);
                boolean left = pt < width / 2;
                textPaint.setTextAlign(left ? Paint.Align.LEFT : Paint.Align.RIGHT);
                if (this.chartType == InspectAttr.ChartType.HRATE2_VS_PERIOD)
                    this.canvas.drawText(getStringRes(R.string.chart_zone_label) + " 2+", ((float) pt.doubleValue() + (left ? 10 : -10)), textHeight * 3, textPaint);
                else
                    this.canvas.drawText(getStringRes(R.string.minimum), ((float) pt.doubleValue() + (left ? 10 : -10)), textHeight * 3, textPaint);
                switch (this.chartType) {
                    case SLEEP_VS_PERIOD:
                        // For example, 89 seconds gives (89 + 30) / 60 = 1 minute, and 90 gives 2.
                        val = (val + 30) / 60; //  includes round to closest minute.
                        s = TimeViewUtils.formatMinutesSeconds(val);
                        break;
                    case DISTANCE_VS_PERIOD:
                        s = InspectAttr.formatDistance(val);
                        break;
                    case WEIGHT_VS_PERIOD:
                        s = InspectAttr.formatCalories(val);
                        break;
                    case HRATE2_VS_PERIOD:
                        val = (val + 30) / 60; //  includes round to closest minute.
                        s = TimeViewUtils.formatMinutesSeconds(val);
                        break;
                    default:
                        s = String.format("%s %s", df.format(val), host.title);
                }
                this.canvas.drawText(s, (float) pt.doubleValue() + (left ? 10 : -10), textHeight * 4, textPaint);
            }
            switch (this.chartType) {
                case CALORIE_VS_PERIOD:
                case STEP_VS_PERIOD: {
                    pt = valueToX(series.lastStart, true);
                    // This early return still clears the dash effect in finally, but skips the
                    // header.
                    if ( pt == null ) return false;
                    this.canvas.drawLine((float) pt.doubleValue(), (float) (textHeight * 2.5),
                            (float) pt.doubleValue(), height - padding.bottom + textHeight * 2, linePaint);
                    boolean left = pt < width / 2;
                    textPaint.setTextAlign(left ? Paint.Align.LEFT : Paint.Align.RIGHT);
                    this.canvas.drawText(getStringRes( R.string.maximum ), ((float) pt.doubleValue() + (left ? 10 : -10)), height - padding.bottom + textHeight, textPaint);
                    this.canvas.drawText(String.format("%s %s", df.format(val2), host.title),
                            ((float) pt.doubleValue() + (left ? 10 : -10)), height - padding.bottom + textHeight * 2, textPaint);
                    break;
                }
            }
        }
        finally {
            // The dash effect is cleared on every exit, so later lines drawn with linePaint are
            // solid.
            linePaint.setPathEffect(null);
        }
        drawHeaderText();
        return true;
    }

    @Override
    protected  boolean drawValueLabels() {
        textPaint.setTextAlign(Paint.Align.RIGHT);
        double yCoord;
        int dayIndex;
        Date d = Calendar.getInstance().getTime();
        this.canvas.save();
        double top =  topY();
        top -= barHeight2/2;
        canvas.clipRect(0, (float) (top-10), rightX(), bottomY()+10);
        // Day labels, later days greyed out
        try {
            for (int i = 0; i <= series.currentIndex; ++i) {
                yCoord = valueToY(i);
                GregorianCalendar cl = new GregorianCalendar();
                // Row timestamps are day offsets from rangeFrom, compared with the current time in
                // Unix seconds.
                long val = CommonUtils.addDaysTimestamp(i, rangeFrom);
                Date td = CommonUtils.toDate(val);
                cl.setTime(td);
                // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one gives indexes 0 to 6
                // into dayNames.
                dayIndex = cl.get(Calendar.DAY_OF_WEEK) - 1;
                int day = cl.get(Calendar.DAY_OF_MONTH);
                String dateFmt = InspectUtils.dayNames[dayIndex] + " " + day;
                // Each label uses a copy of textPaint, so the grey colour never sticks to the
                // shared paint.
                Paint textPaint2 = new Paint(textPaint);
                if ( CommonUtils.isSameDay(d, td ) ) {
                    dateFmt = getStringRes( R.string.today);
                }
                if ( val > CommonUtils.toUnixSeconds(d) ){
                    textPaint2.setColor(0xFFB0B0B0);
                }
                canvas.drawText(dateFmt, padding.left - 10, (float) yCoord, textPaint2);
            }
        }
        finally {
            // Restoring in finally keeps the save balanced even if drawing throws.
            this.canvas.restore();
        }
        return true;
    }

}
