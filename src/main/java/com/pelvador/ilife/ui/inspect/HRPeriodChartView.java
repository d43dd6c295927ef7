/*
 * Draws a heart-rate chart over a week or month period, one x step per day, as either two joined
 * lines (each day's zoneStart and zoneEnd) or stacked bars of three zone values. setData pulls the
 * day cache, period, style and time range from InspectAttr and requests a redraw. onDraw then runs
 * prepareData to fit the value range and fix dataRange, draws the axes, and finally the lines or
 * bars. The points, rangeUnit and unitWidth fields are shared by these steps, and unitWidth must
 * already be set by updateLayout before bars can be drawn.
 */
package com.pelvador.ilife.ui.inspect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import app.util.CommonUtils;
import app.log.Logger;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.TimeViewUtils;

import java.util.Date;

public class HRPeriodChartView extends TimeChartView{

	private static final String TAG6 = HRPeriodChartView.class.getName();

    InspectChartFragment chartRenderer;

	/**
	 * Day cache taken from InspectAttr in setData; loops walk indices 0 through currentIndex
	 * inclusive, and null points stops drawing.
	 */
	protected InspectAttr.PeriodCache points;


    protected int chartMode;
    /**
     * Weeks selects a -1..7 day x range with weekday sub-labels; any other unit uses -5..35.
     */
    private InspectAttr.PeriodUnit rangeUnit;
    /**
     * Pixel width of one day on the x axis; drawBars takes a third of it as half a bar's width.
     */
    private double unitWidth;
    

	public HRPeriodChartView(Context context, AttributeSet attr){
        super(context, attr);
	}

    /**
     * tickPos is a day index: it is added to rangeFrom as tickPos * 86400 seconds to get that
     * day's date. A position that valueToX cannot map is logged and skipped. The day-of-month goes
     * on the first label row; Weeks mode adds the weekday name one text height below.
     */
    private void drawXLabel(long tickPos) {
        Double x1 = valueToX(tickPos, true);
        
        if(x1 == null) {
            Logger.warn(TAG6,"dev#75223,drawXAxis:x1=null,dataRange=%s,pin=%d",dataRange,tickPos);
            return;
        }
        Date pinTime = CommonUtils.toDate(rangeFrom + tickPos * 86400);
        String label = "" + CommonUtils.getDayOfMonth(pinTime);
        canvas.drawText(label, (float)(double)x1, timeLabelY, textPaint);
        if (rangeUnit == InspectAttr.PeriodUnit.Weeks) {
            String subLabel = InspectUtils.weekdayNames[CommonUtils.getDayOfWeek(pinTime) - 1];
            canvas.drawText(subLabel, (float) (double) x1, (float) (timeLabelY + textHeight), textPaint);
        }
    }
    
	/**
	 * Maps x values 1 and 0 in range r to pixels and returns the difference, or 0 if either
	 * mapping fails.
	 */
	private double getUnitWidth(InspectUtils.ChartRange r) {
        Double w1 = valueToXInRange(1.0, false, r);
        Double w0 = valueToXInRange(0.0, false, r);

        if (w1 == null || w0 == null)
            return 0;
        
        return w1 - w0;
	}

    /**
     * Builds one path through each day's zoneStart and one through zoneEnd. A value of -1 breaks
     * its path, so days without data leave gaps instead of being bridged. Each path is stroked in
     * its own color, then a 2.5dp dot is filled at every point drawn. Returns true in every case.
     */
    private boolean drawLines() {

        ChartPoint lastPin = null;
        CanvasPath upper = new CanvasPath();


        for(int i = 0; i <= points.currentIndex; i++) {
            InspectAttr.ZoneData d = (InspectAttr.ZoneData)points.getItem(i);
            if (d == null)
                continue;
            if (d.zoneStart == -1) {
                upper.startNewSegment();
                lastPin = null;
                continue;
            }
            ChartPoint pin = makePoint(i, d.zoneStart);
            lastPin = pin;
            upper.lineTo((float)pin.pixelX, (float)pin.pixelY);
        }
        
        // Repeats the last point of the final segment once more.
        if (lastPin != null)
            upper.lineTo((float)lastPin.pixelX, (float)lastPin.pixelY);

        CanvasPath lower = new CanvasPath();

        for(int i = 0; i <= points.currentIndex; i++) {
            InspectAttr.ZoneData d = (InspectAttr.ZoneData)points.getItem(i);
            if (d == null)
                continue;
            if (d.zoneEnd == -1) {
                lower.startNewSegment();
                lastPin = null;
                continue;
            }

            ChartPoint pin = makePoint(i, d.zoneEnd);
            lastPin = pin;
            lower.lineTo((float)pin.pixelX, (float)pin.pixelY);
        }

        if (lastPin != null)
             lower.lineTo((float)lastPin.pixelX, (float)lastPin.pixelY);         

        // The two stroke passes come before the dot passes, because the dots need the same paint
        // switched to FILL.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4);
        linePaint.setColor(0xFFEA4CBF);
        canvas.drawPath(upper, linePaint);

        linePaint.setColor(0xFF0090E8);
        canvas.drawPath(lower, linePaint);

        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(0xFFEA4CBF);

        for(int i = 0; i <= points.currentIndex; i++) {
            InspectAttr.ZoneData d = (InspectAttr.ZoneData)points.getItem(i);
            if (d == null)
                continue;
            if (d.zoneStart == -1)
                continue;
            ChartPoint pin = makePoint(i, d.zoneStart);
            canvas.drawCircle((float)pin.pixelX, (float)pin.pixelY, InspectUtils.dpToPx(2.5f), linePaint);
        }

        linePaint.setColor(0xFF0090E8);

        for(int i = 0; i <= points.currentIndex; i++) {
            InspectAttr.ZoneData d = (InspectAttr.ZoneData)points.getItem(i);

            if (d == null)
                continue;
            if (d.zoneEnd == -1) {
                continue;
            }

            ChartPoint pin = makePoint(i, d.zoneEnd);
            canvas.drawCircle((float)pin.pixelX, (float)pin.pixelY, InspectUtils.dpToPx(2.5f), linePaint);

        }
        return true;
    }

    /**
     * Stacks zoneValues[2], [3] and [4] per day as centered bars 2 * dx wide. Returns false with
     * nothing drawn when a day is narrower than 3 pixels, and also on the first invalid entry,
     * which makes onDraw skip marking the charts visible.
     */
    private boolean drawBars() {

    	linePaint.setStrokeWidth(2.0f);
        // Example: unitWidth 30 gives dx 10, so a bar spans 20 of the day's 30 pixels.
        long dx = (long) unitWidth / 3;
        if (dx == 0)
            return false;
        

        for (int i = 0; i <= points.currentIndex; i++) {

            // Stops early once the touch handler marks the chart dirty, returning true.
            if (touchHandler.isChartDirty())
                return true;

            // Each day's stack starts again from the plot bottom.
            float baseline = bottomY();

            InspectAttr.ZoneData z = (InspectAttr.ZoneData)points.getItem(i);
            if (z == null)
                continue;
            if (!z.isValid)
                return false;
            if (z.zoneValues == null)
                continue;

            // sum is cumulative, so each segment runs from the previous segment's top (baseline)
            // up to the running total. Example: values 10 and 5 give a segment from the bottom to
            // y(10), then one from y(10) to y(15).
            float y0 = 0;
            long sum = 0;

            // Zones 2, 3 and 4 are stacked on top of each other
            linePaint.setStrokeWidth(InspectUtils.dpToPx(0.5f));
            sum += z.zoneValues[2];
            if (sum != 0) {
                ChartPoint pin = makePoint(i, sum);

                y0 = (float) pin.pixelY;
                // Zone index and color index run in opposite directions: zone 2 uses
                // zoneColors[2], zone 3 uses [1], zone 4 uses [0].
                final int col = InspectUtils.zoneColors[2];
                // Each segment is filled first and then outlined, so the outline stays visible on
                // top of the fill.
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(col);
                canvas.drawRect((float) pin.pixelX - dx, y0, (float) pin.pixelX + dx, baseline, linePaint);
                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setColor(0xFF9E9E9E);
                canvas.drawRect((float) pin.pixelX - dx, y0, (float) pin.pixelX + dx, baseline, linePaint);
                baseline = y0;
            }
            sum += z.zoneValues[3];
            if (sum != 0) {
                ChartPoint pin = makePoint(i, sum);

                y0 = (float) pin.pixelY;
                final int col = InspectUtils.zoneColors[1];
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(col);
                canvas.drawRect((float) pin.pixelX - dx, y0, (float) pin.pixelX + dx, baseline, linePaint);
                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setColor(0xFF9E9E9E);
                canvas.drawRect((float) pin.pixelX - dx, y0, (float) pin.pixelX + dx, baseline, linePaint);
                baseline = y0;
            }

            sum += z.zoneValues[4];
            if (sum != 0) {
                ChartPoint pin = makePoint(i, sum);

                y0 = (float) pin.pixelY;
                final int col = InspectUtils.zoneColors[0];
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(col);
                canvas.drawRect((float) pin.pixelX - dx, y0, (float) pin.pixelX + dx, baseline, linePaint);
                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setColor(0xFF9E9E9E);
                canvas.drawRect((float) pin.pixelX - dx, y0, (float) pin.pixelX + dx, baseline, linePaint);
                baseline = y0;
            }
        }
        
        
        
    	return true;
    }

    @Override
    protected void updateLayout(){
        width = getWidth();
        height = getHeight();

        String text1 = getStringRes(R.string.minute);
        String text2 = getStringRes(R.string.distance_10_yards);
        float labelWidth1 = textPaint.measureText(text1);
        float labelWidth2 = textPaint.measureText(text2);

        // The left padding leaves room for the wider of the two unit strings plus 10dp, and is
        // never less than 35dp.
        padding.left = (int) Math.max(InspectUtils.dpToPx(35), Math.max(
                labelWidth1, labelWidth2) + InspectUtils.dpToPx(10));
        padding.top = (int) InspectUtils.dpToPx(10);
        padding.right = (int) InspectUtils.dpToPx(15);
        // Three text rows at the bottom hold the day labels, the weekday labels and the unit
        // label.
        padding.bottom = 3 * textHeight;

        tickTop = height - padding.bottom + 1;
        right = width - padding.right;
        timeLabelY = height - padding.bottom + textHeight;

        // Width is measured against the fixed -5..35 x range whatever rangeUnit is.
        unitWidth = getUnitWidth(new InspectUtils.ChartRange(-5, 0, 35, 0));

    }

    /**
     * Folds every cached value into minValue and maxValue, ignoring the -1 and -10000 markers.
     * Bars use each day's zone total; lines use zoneStart and also zoneEnd. It then picks a y
     * window three steps tall and stores it with the x range in dataRange. Returns false when
     * there is no cache or when any entry is not ZoneData.
     */
    @Override
    protected boolean prepareData() {
        if (points == null)
            return false;
        scaleFactor = data.currentScale().factor;

        for (Integer i: points.cachedKeys()) {
            InspectAttr.ChartEntry e = points.getItem(i);
            if (!(e instanceof InspectAttr.ZoneData))
                return false;
            InspectAttr.ZoneData zd = (InspectAttr.ZoneData)e;

            if (zd == null)
                continue;

            long v = -1;
            if (drawMode == InspectAttr.ChartStyle.VZONEBAR) {
                if (zd.zoneValues != null) {
                   v = zd.zoneTotal();
                }
            }
            else {
                v = zd.zoneStart;
            }

            if (v == -10000 || v == -1)
                continue;
            
            // needsRangeReset is set in onDraw, so the first valid value seeds both bounds on
            // every frame.
            if (needsRangeReset) {
                minValue = v;
                maxValue = v;
                needsRangeReset = false;
            }
            
            maxValue = Math.max(v, maxValue);
            minValue = Math.min(v, minValue);
        }

        if(drawMode == InspectAttr.ChartStyle.POLY_LINE) {
            for (Integer i : points.cachedKeys()) {
                InspectAttr.ChartEntry e = points.getItem(i);

                InspectAttr.ZoneData z = (InspectAttr.ZoneData) e;
                if(z == null)
                    continue;

                if (z.zoneEnd == -10000 || z.zoneEnd == -1)
                    continue;

                if (needsRangeReset) {
                    minValue = z.zoneEnd;
                    maxValue = z.zoneEnd;
                    needsRangeReset = false;
                }

                maxValue = Math.max(z.zoneEnd, maxValue);
                minValue = Math.min(z.zoneEnd, minValue);
            }
        }

        // With no usable value, the range collapses to 0..0.
        if (needsRangeReset) {
            maxValue = minValue = 0;
            needsRangeReset = false;
        }

        if (!fixedOrigin) {
            // Stretching the span by 1/0.8 keeps the data in the upper part of the window.
            // Example: min 60, max 140 gives 140 - 80/0.8 = 40, which rounding down to tens leaves
            // at 40.
            rangeStart = maxValue - (long) ((double) (maxValue - minValue) / 0.8D);
            // Backs off by one when the span is zero, so the window cannot start exactly at the
            // only value.
            if (rangeStart == minValue)
                rangeStart -= 1;

            // Integer division truncates toward zero, so a negative rangeStart is rounded up to a
            // multiple of 10.
            rangeStart = rangeStart / 10 * 10;
            computeScale();
            stepSize = Math.ceil(stepSize / 10) * 10;
        }
        else {
            computeScale();
        }
        
        
        // stepSize is in scaled units, so dividing by scaleFactor converts it back to raw values
        // before three steps are added.
        rangeEnd = (double) rangeStart
                + (stepSize / scaleFactor) * 3;

        // Done at most twice: the window moves down one step only if rangeStart stays positive and
        // at least one step of headroom remains above maxValue.
        if (
            rangeStart - (stepSize /  scaleFactor) > 0 &&
            (rangeEnd - (double) maxValue) >= (stepSize / scaleFactor)) {

            rangeStart -= (stepSize / scaleFactor);
            rangeEnd -= (stepSize / scaleFactor);
        }

        if (rangeStart - (stepSize / scaleFactor) > 0 &&
            rangeEnd - (double )maxValue >= (stepSize / scaleFactor)) {

            rangeStart -= (stepSize / scaleFactor);
            rangeEnd -= (stepSize / scaleFactor);
        }

        int min = rangeUnit == InspectAttr.PeriodUnit.Weeks ? -1 : -5;
        int max = rangeUnit == InspectAttr.PeriodUnit.Weeks ? 7 : 35;
        dataRange = new InspectUtils.ChartRange(min, rangeEnd, max, rangeStart);

		return true;
	}

    @Override
    protected void onDraw(Canvas c){

        super.onDraw(c);
        canvas = c;
        // Forces prepareData to recompute min and max from scratch for this frame.
        needsRangeReset = true;

        if(!prepareData()){
            return;
        }

        drawAxes();

        switch (drawMode) {

            case POLY_LINE:
                if (!drawLines()) 
                    return;
                break;

            case VZONEBAR:
                if (!drawBars()) return;
                break;

            default:
                break;
        }
        // Reached only when the chosen draw routine succeeded; an early return leaves visibility
        // unchanged.
        chartRenderer.setChartsVisible(true);

        host.dispatchUserVisible(false);
    }

    @Override
    void setData(InspectAttr src){
        
		// A null source clears only points, so later draws stop at prepareData while the previous
		// data stays referenced.
		if (src == null) {
			points = null;
			return;
		}
		
		data = src;
        chartType = data.currentGraphType();
		points = data.dayCache;
        rangeUnit = data.currentPeriod();

        if (points == null)
            return;

        drawMode = data.currentChartStyle();
	
		rangeFrom = data.startTime;
		rangeTo = data.endTime;
		// Index of the last day, which every drawing loop includes.
		points.currentIndex = TimeViewUtils.compareTimes(rangeTo, rangeFrom);

		fixedOrigin = data.hasUnit();
		axisType = data.currentValueType();
		
		// chartMode 2 forces stacked bars with a fixed origin and an HRateTime value axis,
		// whatever the stored style.
		if (chartMode == 2) {
			drawMode = InspectAttr.ChartStyle.VZONEBAR;
			fixedOrigin = true;
			axisType = InspectAttr.ValueKind.HRateTime;
		}

		touchHandler = host.getInspectFragment();
        invalidate();
	}

    @Override
    protected boolean drawTimeLabels() {

        
        // Labels every day in Weeks mode and every fifth day otherwise, six labels in all (0..5 or
        // 0..25), plus one at the last day.
        int skip = rangeUnit == InspectAttr.PeriodUnit.Weeks ? 1 : 5;
        
        Date monthDate = CommonUtils.toDate(rangeFrom);
        int monthOfYear = CommonUtils.getMonthOfYear(monthDate);
        
        String monthSymbol = InspectUtils.monthNames[monthOfYear - 1];

        textPaint.setTextAlign(Paint.Align.RIGHT);
        // The month of rangeFrom is right-aligned just left of the plot on the day-label row.
        canvas.drawText(monthSymbol, leftX() - InspectUtils.dpToPx(5), timeLabelY, textPaint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        for (long i = 0; i < 6 * skip; i+= skip) {
            drawXLabel(i);
        }

        drawXLabel(points.currentIndex);

        
        
        
        // Draws the x axis across the full width at tickTop.
        linePaint.setStrokeWidth(4);
        canvas.drawLine(0, tickTop, rightX(), tickTop,
        		linePaint);


    	return true;
    }

    @Override
    protected boolean drawValueLabels() {

        linePaint.setColor(0xFFDDDDDD);
        linePaint.setStrokeWidth(2);
		
		// Draws the y axis from the top of the plot down to the x axis.
		canvas.drawLine(leftX(), topY(), leftX(), tickTop,
				linePaint);

        // A copy of linePaint, so dashing the grid lines leaves the shared paint unchanged.
        Paint tickPaint = new Paint(linePaint);
        tickPaint.setColor(0xFFBBBBBB);
        tickPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 10));

        if (stepSize != 0) {
            // Three labels at rangeStart plus one, two and three steps in scaled units. Example:
            // rangeStart 40, scaleFactor 1 and stepSize 20 give 60, 80 and 100.
            long minVal0 = Math.round(((double) rangeStart) * scaleFactor + stepSize);
            long maxVal = Math.round(((double) rangeStart) * scaleFactor + stepSize * 3);

            long val0;
            double valF;
            float yH;

            textPaint.setTextAlign(Paint.Align.RIGHT);
            for (val0 = minVal0; val0 <= maxVal; val0 += stepSize) {
                valF = val0;
                yH = (float) valueToY(valF / scaleFactor);

                InspectUtils.TextLabel symbol = data.formatValueWith(val0,
                        stepSize, axisType);

                canvas.drawText(symbol.text, leftX()
                        - InspectUtils.dpToPx(5), yH, textPaint);
                // Keeps the unit of the last label drawn, which then appears above the time
                // labels.
                distanceLabel = symbol.unit;

                // Dashed grid lines are drawn only when chartMode is 1.
                if (chartMode == 1)
                    canvas.drawLine(leftX(), yH, rightX(), yH, tickPaint);
            }
        }

        canvas.drawText(distanceLabel, leftX()
                - InspectUtils.dpToPx(5), timeLabelY
                - textHeight - InspectUtils.dpToPx(5), textPaint);
    	
    	return true;
    }
}
