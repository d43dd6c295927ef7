/*
 * Draws a training plan's heart-rate chart on a time or distance axis. It shows shaded bands for
 * six zone bounds, the plan's target segments and the recorded heart-rate curve. refreshLayout
 * sets the chart up in order: padding and zone bounds through updateLayout (only while noData is
 * still set), then the plan, the x extent and data range, the lowest shown value and touch
 * baseline, and finally a posted width and scroll adjustment. onDraw stores its canvas in canvas2
 * so the helper and override methods can draw on it. Scroll position, touch state, shift,
 * timeLimit and minTouchY are shared with the owning chartFragment.
 */
package com.pelvador.ilife.ui.training_plan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.inspect.CanvasPath;
import com.pelvador.ilife.ui.inspect.InspectUtils;
import com.pelvador.ilife.ui.inspect.TimeChartView;

import java.util.List;

public class PlanHeartZoneView extends TimeChartView {
    TrainingChartFragment chartFragment;
    private static final String TAG = PlanHeartZoneView.class.getName();

    /**
     * End of the x axis: seconds rounded up to whole 10-minute steps in raw-unit mode, or a scaled
     * distance otherwise. updateRange rejects zero.
     */
    private int mXEnd;
    private PlanAttr.ZoneSegments attr;
    /**
     * When true, the data range is a window of timeLimit starting at chartFragment.shift, and
     * adjustScroll does nothing.
     */
    boolean fixedRange;

    /**
     * The canvas from the latest onDraw. It is null until the first draw, so the draw helpers only
     * work from within onDraw.
     */
    protected Canvas canvas2;
    /**
     * Read at indices 0 through 5, so at least six entries are needed. Entry 0 is the range
     * minimum and entry 5 minus 40 is its maximum.
     */
    protected List<Integer> zoneBounds;
    protected boolean noData = true;
    protected int labelWidth;
    protected int hintY;
    /**
     * Heart-rate value at the bottom of the plot; it also sets the curve's clip edge and the touch
     * baseline.
     */
    protected int lowestValue;

    public PlanHeartZoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Worked example in raw-unit mode: totalSeconds 2000 and plan totalTime 1800 give 2000 + 300 =
     * 2300 s, and 2300 / 600 = 3.83 rounds up to 4, so mXEnd is 2400.
     */
    private void updateRange() {
        if (chartFragment.trainingInfoId == -1L)
            // No training info: use a default range.
            mXEnd = 1500;
        else {
            if (PlanAttr.rawUnits) {
                double time = Math.max(chartFragment.trainingInfo.totalSeconds, attr.totalTime) + 300;
                mXEnd = (int) (Math.ceil(time / 60 / 10) * 60 * 10);
            } else {
                double d = Math.max(chartFragment.trainingInfo.totalDistance, attr.totalDistance) * PlanAttr.distanceFactor();
                mXEnd = (int) Math.ceil(d);
            }
        }
        // In distance mode this happens when both distances scale to zero.
        if (mXEnd == 0)
            throw new RuntimeException("mXEnd=0");

        int minValue = zoneBounds.get(0);
        int maxValue = zoneBounds.get(5) - 40;

        int dataLimit = chartFragment.timeLimit;

        // Fixed mode shows [shift, shift + timeLimit]. Otherwise the range starts at 0 and ends at
        // the smaller of mXEnd and timeLimit.
        if (fixedRange)
            dataRange = new InspectUtils.ChartRange(chartFragment.shift, minValue, chartFragment.shift + dataLimit, maxValue);
        else
            dataRange = new InspectUtils.ChartRange(0, minValue, Math.min(mXEnd, dataLimit), maxValue);
    }

    private void adjustScroll() {
        if (!fixedRange) {
            // Posted so it runs later on the UI thread rather than inside the current layout call.
            post(new Runnable() {
                @Override
                public void run() {
                    int scrollX = offsetX;
                    // offsetX is zeroed while measuring so valueToX gives the chart's full
                    // unscrolled width. It is then restored so the visible scroll is kept.
                    offsetX = 0;
                    double chartWidth = valueToX(mXEnd, false) + padding.right;

                    offsetX = scrollX;
                    chartFragment.setChartWidth((int) Math.ceil(chartWidth + 1));

                    invalidate();

                    // Cleared before the nested post reads it, so the cursor gets 0 unless
                    // something sets a new scale between the two posts.
                    chartFragment.pendingScale = 0;

                    // chartEnabled works as a one-shot flag: only the first pass after it is set
                    // moves the cursor to the x of value 0, then it is cleared.
                    if (!chartFragment.chartEnabled)
                        return;

                    chartFragment.chartEnabled = false;
                    final double zeroX = valueToX(0, false);
                    // A second post defers the cursor move until after the width change and redraw
                    // request above.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            chartFragment.updateCursor((float) zeroX, chartFragment.pendingScale);
                            chartFragment.lastTouchX = (int) zeroX;
                        }
                    });
                }
            });
        }
    }

    private void drawHeartZones() {
        // Counted first so the HZ range label is drawn only when exactly one normal segment
        // exists.
        int normalCount = 0;

        int count = attr.size();
        for (int i = 0; i < count; i++)
            if (attr.get(i).zone == PlanAttr.HeartZone.HZB_NORMAL)
                normalCount++;

        canvas2.save();
        // Clipped to the plot so segments reaching past the visible range stay inside the axes.
        canvas2.clipRect(leftX(), 0, rightX(), bottomY());

        for (int i = 0; i < count; i++) {
            PlanAttr.Segment seg = attr.get(i);

            // A copy, so the colour, width and dash settings do not leak into the shared
            // linePaint.
            Paint pincel = new Paint(linePaint);
            pincel.setStrokeWidth(2);

            // begin is the top-left corner (start, upperBound) and end is the bottom-right corner
            // (end, lowerBound).
            ChartPoint begin = makePoint(seg.startValue(), seg.upperBound);
            ChartPoint end = makePoint(seg.endValue(), seg.lowerBound);

            switch (seg.zone) {
            case HZB_GREATER:
            case HZB_LESS:
            case HZB_DASH:
                pincel.setColor(Color.BLACK);
                // Greater, less and dash segments are drawn as outlines dashed 5 px on, 3 px off.
                float[] intervals = {5, 3};
                pincel.setPathEffect(new DashPathEffect(intervals, 0));

                pincel.setStyle(Paint.Style.STROKE);

                //Draw upper_bound
                if (seg.upperBound != -9999) {
                    // A bound equal to -9999 skips its line.
                    canvas2.drawLine((float) begin.pixelX, (float) begin.pixelY, (float) end.pixelX, (float) begin.pixelY, pincel);
                }
                //Draw lower_bound
                if (seg.lowerBound != -9999) {
                    canvas2.drawLine((float) begin.pixelX, (float) end.pixelY, (float) end.pixelX, (float) end.pixelY, pincel);
                }

                //Draw icon
                if (seg.zone != PlanAttr.HeartZone.HZB_DASH) {
                    int iconSize = (int) InspectUtils.dp(14);
                    int iconId = (seg.zone == PlanAttr.HeartZone.HZB_GREATER) ? R.drawable.plan_zone_up : R.drawable.plan_zone_low;
                    // The icon is 10dp wide and 14dp tall. For GREATER its bottom edge sits on the
                    // lower line; for LESS its top edge sits on the upper line.
                    int iconY = (int) ((seg.zone == PlanAttr.HeartZone.HZB_GREATER) ? end.pixelY - iconSize : begin.pixelY);
                    Rect rect = new Rect((int) begin.pixelX, iconY,
                            (int) (begin.pixelX + InspectUtils.dp(10)),
                            iconY + iconSize);

                    Bitmap icon = ((BitmapDrawable) getResources().getDrawable(iconId)).getBitmap();
                    canvas2.drawBitmap(icon, null, rect, null);
                }

                // Draw labels if there is only one zone.
                if (count == 1) {
                    String label = getStringRes(R.string.ui_plan_max) + " " + seg.upperBound;
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    canvas2.drawText(label, Math.max(leftX(), (float) begin.pixelX), (float) begin.pixelY - InspectUtils.dp(5), textPaint);

                    label = getStringRes(R.string.ui_plan_min) + " " + seg.lowerBound;
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas2.drawText(label, Math.min((float) end.pixelX, rightX()), (float) end.pixelY + textHeight, textPaint);
                }
                break;

            case HZB_NORMAL:
                // Fill colour is chosen from where the segment's bounds fall within zoneBounds.
                pincel.setColor(PlanAttr.zoneColor(zoneBounds, seg.upperBound, seg.lowerBound, false));
                pincel.setStyle(Paint.Style.FILL);
                canvas2.drawRect((float) begin.pixelX, (float) begin.pixelY, (float) end.pixelX, (float) end.pixelY, pincel);

                if (normalCount == 1) {
                    String label = String.format("%s %d - %d",
                            getStringRes(R.string.ui_plan_hz), seg.lowerBound, seg.upperBound);
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    canvas2.drawText(label, Math.max(leftX(), (float) begin.pixelX), (float) begin.pixelY - 10, textPaint);
                }
                break;

            case HZB_EASY:
                // Easy segments always use the fifth zone colour.
                pincel.setColor(InspectUtils.zoneColors[4]);
                pincel.setStyle(Paint.Style.FILL);
                canvas2.drawRect((float) begin.pixelX, (float) begin.pixelY, (float) end.pixelX, (float) end.pixelY, pincel);
                break;

            default:
                break;
            }
        }

        canvas2.restore();
    }

    @Override
    protected void updateLayout() {
        width = getWidth();
        height = getHeight();

        textHeight = getFontHeight(getContext());

        // No data means there is no fragment, or a training id is set but its info has not loaded.
        // The early return leaves padding and zoneBounds as they were, and onDraw checks for that.
        noData = (chartFragment == null || (chartFragment.trainingInfo == null && chartFragment.trainingInfoId != -1L));
        if (noData)
            return;

        if (InspectUtils.palette == null)
            InspectUtils.init(getContext());

        float space = InspectUtils.dp(14);
        float margin = InspectUtils.dp(5);
        float defTextHeight = space * 3;

        // Room for a three-digit value label plus a margin.
        labelWidth = (int) (margin + textPaint.measureText("000"));
        hintY = (int) (2 * space - margin);

        padding.top = (int) defTextHeight;
        padding.left = (int) (margin + labelWidth);
        // Half the width of a sample axis label, so a centred last label fits at the right edge.
        padding.right = (int) (margin + textPaint.measureText(PlanAttr.rawUnits ? "00:00" : PlanAttr.formatDistance(88000)) / 2);

        // The extra bottom padding tracks the view height, so the plot stays 272dp - 42dp - 42dp =
        // 188dp tall whatever the height.
        int tmp = (int) (height - InspectUtils.dp(272));
        padding.bottom = (int) (defTextHeight + tmp);

        right = width - padding.right;

        zoneBounds = PlanAttr.zoneBounds(chartFragment.trainingInfo);
    }

    public int getScrollOffset() {
        return offsetX;
    }

    public float clampScroll(float scrollX) {
        // With data, the value is clamped to [leftX, rightX]. When clamping changes it, the
        // clamped x and current offsetX are stored in the fragment.
        float scroll = !noData ? Math.min(Math.max(leftX(), scrollX), rightX()) : scrollX;
        if (scroll != scrollX) {
            chartFragment.lastTouchX = scroll;
            chartFragment.lastScrollX = offsetX;
        }

        return scroll;
    }

    protected void drawHeartRateCurve() {
        CanvasPath path;
        double offsetY;
        PlanAttr.DataPool source = chartFragment.dataPool;

        // Locks the pool so the filtered count and the points are read together.
        synchronized (source) {
            int count = source.getFilteredCount();

            path = new CanvasPath();
            offsetY = valueToY(lowestValue);

            for (int index = 0; index < count; index++) {
                PlanAttr.HeartRatePoint point = source.getFilteredPoint(index);
                // A missing point or value breaks the curve, so gaps are not bridged by a straight
                // line.
                if (point == null || point.value == null) {
                    path.startNewSegment();
                    continue;
                }

                // Point time is scaled by the same distanceFactor that updateRange applies to
                // distances.
                double factor = point.time * PlanAttr.distanceFactor();
                ChartPoint spot = makePoint(factor, point.value);
                path.lineTo((float) spot.pixelX, (float) spot.pixelY);
            }
        }

        canvas2.save();
        // Prevent the path from drawing outside the area.
        canvas2.clipRect(leftX(), 0, rightX(), (int) offsetY);

        linePaint.setColor(0xFFEA4CBF);
        linePaint.setStrokeWidth(4);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setPathEffect(new CornerPathEffect(10));
        canvas2.drawPath(path, linePaint);
        // Reset because linePaint is shared with the zone bands and time ticks drawn elsewhere.
        linePaint.setPathEffect(null);

        canvas2.restore();
    }

    protected void drawZoneLabels() {
        linePaint.setStyle(Paint.Style.FILL);

        for (int index = 0; index <= 5; index++) {
            int value = zoneBounds.get(index);
            int limit = value;
            // Inner bounds are labelled one higher, e.g. a bound of 120 shows 121, the first value
            // of the next zone. The outer bounds show their raw value.
            if (index != 0 && index != 5)
                limit++;

            float pixelY = (float) valueToY(value);

            // last value not show
            if (index < 5) {
                int nextValue = zoneBounds.get(index + 1);
                // The next band's edge uses the same +1 rule, so bands meet at the labelled
                // values. Bound 5 gets a label but no band.
                if ((index + 1) < 5)
                    nextValue++;

                double nextY = valueToY(nextValue);

                // set color
                linePaint.setColor(InspectUtils.blend(InspectUtils.zoneColors[index], 0.5f));

                canvas2.drawRect(leftX(), pixelY, rightX(), (float) nextY, linePaint);
            }

            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas2.drawText(limit + "", labelWidth, pixelY, textPaint);
        }

        // The floor value is printed 5dp above the touch baseline.
        canvas2.drawText(lowestValue + "", labelWidth, chartFragment.minTouchY - InspectUtils.dp(5), textPaint);
    }

    void refreshLayout() {
        // updateLayout runs here only until data is first available. Later layout passes are left
        // to the base class.
        if (noData)
            updateLayout();

        attr = chartFragment.plan;

        updateRange();
        // The value 25dp above the view bottom, but never below zoneBounds[5] - 40.
        lowestValue = (int) Math.max(pixelToData(0, height - InspectUtils.dp(25)).pixelY, zoneBounds.get(5) - 40);
        chartFragment.minTouchY = (int) valueToY(lowestValue);

        timeLabelY = (int) (chartFragment.minTouchY + InspectUtils.dp(18));

        adjustScroll();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing until the fragment, plan (when an id is set), zone bounds and range are
        // all ready.
        if (chartFragment == null || (attr == null && chartFragment.trainingInfoId != -1L)
                || zoneBounds == null || dataRange == null)
            return;

        canvas2 = canvas;
        textPaint.setColor(chartFragment.dayMode ? Color.BLACK : Color.WHITE);
        drawAxes();

        textPaint.setColor(chartFragment.dayMode ? Color.BLACK : 0xFF4F4F4F);
        // Plan segments are drawn only when a training info id is set; the curve is always drawn.
        if (chartFragment.trainingInfoId != -1L)
            drawHeartZones();
        drawHeartRateCurve();

        chartFragment.setProgressVisible(false);
    }

    @Override
    public void setScrollX(int scrollX) {
        // Only stores the offset and does not call super, so the view does not scroll; the next
        // draw uses the new offsetX.
        offsetX = scrollX;
        invalidate();
    }

    @Override
    protected boolean drawTimeLabels() {
        // timeEnd starts from the larger of timeLimit and mXEnd, moved by shift. In fixed mode it
        // is replaced by shift plus 25 minutes, or plus 3 units.
        int timeEnd = Math.max(chartFragment.timeLimit, mXEnd);
        timeEnd += chartFragment.shift;

        int textY = chartFragment.minTouchY;

        if (fixedRange) {
            timeEnd = chartFragment.shift + (PlanAttr.rawUnits ? 25 * 60 : 3);

        }

        linePaint.setColor(0xFFDEDEDE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4);
        canvas2.drawLine(20,
                textY,
                width - 20,
                textY,
                linePaint);

        textPaint.setTextAlign(Paint.Align.CENTER);

        // One tick every 300 s in raw-unit mode, otherwise every 1 scaled unit. Ticks left of the
        // plot are skipped, and the loop stops at the first tick past rightX.
        int step = PlanAttr.rawUnits ? 5 * 60 : 1;
        double factor_shift = PlanAttr.distanceFactor();
        for (int time = chartFragment.shift; time <= timeEnd; time += step) {
            int x = (int) valueToX(time, false).doubleValue();

            if (x < leftX())
                continue;
            else if (x > rightX())
                break;

            // Distance labels divide by the factor to turn the scaled axis value back into the
            // value formatDistance takes.
            String text = PlanAttr.rawUnits ? PlanAttr.formatHm(time) : PlanAttr.formatDistance((int) (time / factor_shift));
            canvas2.drawText(text, x, timeLabelY, textPaint);
            canvas2.drawLine(x, textY, x, textY + InspectUtils.dp(10), linePaint);
        }

        return true;
    }

    @Override
    protected boolean drawValueLabels() {
        drawZoneLabels();

        labelPaint.setColor(chartFragment.dayMode ? Color.BLACK : Color.WHITE);

        // The no-data hint is shown only in scrolling mode, when there is no training info or it
        // has no record.
        if (!fixedRange && (chartFragment.trainingInfo == null || !chartFragment.trainingInfo.hasRecord()))
            canvas2.drawText(getStringRes(R.string.ui_chart_no_data), leftX(), hintY, labelPaint);

        return true;
    }
}
