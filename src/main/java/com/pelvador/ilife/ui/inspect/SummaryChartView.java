package com.pelvador.ilife.ui.inspect;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import app.log.Logger;
import app.util.CommonUtils;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.inspect.InspectAttr.ChartEntry;
import com.pelvador.ilife.ui.inspect.InspectAttr.ChartType;
import com.pelvador.ilife.ui.inspect.InspectAttr.HistoryMode;
import com.pelvador.ilife.ui.inspect.InspectAttr.PageType;
import com.pelvador.ilife.ui.inspect.InspectAttr.PeriodCache;
import com.pelvador.ilife.ui.inspect.InspectAttr.PeriodUnit;
import com.pelvador.ilife.ui.inspect.InspectAttr.ValueKind;

/**
 * Chart of per-period summary values, drawn as vertical bars or as a poly-line.
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class SummaryChartView extends TimeChartView {
    private final static String TAG9 = SummaryChartView.class.getName();

    SummaryFragment owner;
    // Right edge of chart area unveiled from left:
    private int revealWidth;
    // Cache of chart items for the periods:
    private PeriodCache entries;
    // Set during finger press:
    private boolean pressed;
    // Set when the cache has to be loaded again after drawing:
    private boolean needsRefresh;
    // Pixel width of one period column:
    private double columnWidth;
    // The entry under the last touch:
    private ChartEntry touchedEntry;
    /**
     * The index in the period cache at the leftmost position.
     */
    protected int firstIndex;
    // index from which to enable animation
    private int anchorIndex;
    // Set once the chart has been touched:
    private boolean touchActive;
    // Period unit of the current data:
    private PeriodUnit cycleType;

    // Set when setData() has to be repeated once the layout is ready:
    private boolean dataPending;

    /**
     * Constructs the view from the resource file.
     *
     * @param context Owning context.
     * @param attrs   Attributes to use.
     */
    public SummaryChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Finds the width of column for a given chart range.
     *
     * @param range New chart range to compute the width for.
     * @return Column width.
     */
    private double measureSpan(InspectUtils.ChartRange range) {
        final Double right = valueToXInRange(1, false, range);
        final Double left = valueToXInRange(0, false, range);
        if (right != null && left != null)
            return right - left;
        return 0;
    }

    /**
     * Discards the currently active touched chart entry.
     */
    private void clearTouched() {
        touchedEntry = null;
    }

    /**
     * the internal draw method of poly-line report
     * @param canvas The canvas to draw the lines and points on.
     *
     * @return true: success; false: failed.
     */
    private boolean drawPolyLine(Canvas canvas) {
        ChartPoint pt = null;
        ChartEntry entry;

        canvas.save();
        canvas.clipRect(leftX(), 0, rightX(), height);
        try {
            final Path pathLinePoints = new CanvasPath();

            for (int i = firstIndex + 0; i < firstIndex + 8; i++) {
                entry = entries.getItem(i);

                // -10000 marks a period without a value; such entries are left out of the line and
                // its points.
                if (entry == null || entry.total == -10000L) continue;

                // The value is rounded to one decimal in display units and converted back, so the
                // point sits where its label says; e.g. total 1234 with factor 0.01 gives 12.3 and
                // then 1230.
                pt = makePoint(i, CommonUtils.roundToTenth(entry.total * scaleFactor) / scaleFactor);
                // Points above the chart top are clamped to it, so large values draw at the top
                // edge instead of outside the area.
                pt.pixelY = Math.max(pt.pixelY, topY());
                pathLinePoints.lineTo((float) pt.pixelX, (float) pt.pixelY);
            }

            // CanvasPath turns the first lineTo into a move to the first point;
            // the last point is repeated once after the loop.
            if (pt != null) {
                // Extend the line to the last point:
                pathLinePoints.lineTo((float) pt.pixelX, (float) pt.pixelY);
            }

            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(4f);
            linePaint.setColor(Color.RED);

            canvas.drawPath(pathLinePoints, linePaint);

            // draw points
            for (int i = 0 + firstIndex; i < firstIndex + 8; i++) {
                entry = entries.getItem(i);
                if (entry == null || entry.total == -10000L) continue;
                final ChartPoint point = makePoint(i, CommonUtils.roundToTenth(entry.total * scaleFactor) / scaleFactor);
                // Points whose period starts inside the selected range [rangeFrom, rangeTo) are
                // filled red, the others white; the second circle adds the red outline.
                final int fillColor = rangeFrom <= entry.startMillis && entry.startMillis < rangeTo ? Color.RED : Color.WHITE;

                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(fillColor);

                point.pixelY = Math.max(point.pixelY, topY());
                canvas.drawCircle((float)point.pixelX, (float) point.pixelY, 10, linePaint);

                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setColor(Color.RED);
                canvas.drawCircle((float)point.pixelX, (float) point.pixelY, 10, linePaint);
            }
        } finally {
            canvas.restore();
        }

        return true;
    }

    /**
     * the internal draw method of vertical-bar report
     * @param canvas The canvas to draw the bars on.
     *
     * @return true: success; false: failed.
     */
    private boolean drawVBars(Canvas canvas) {
        ChartPoint bar;                    // Bar rectangle or highlighted portion
        ChartEntry entry;                  // Cache item for current time period
        // The divisor is 3, not 2, so a bar spans two thirds of a column and leaves a gap of one
        // third; e.g. a 90 px column gives a 30 px half width and a 60 px bar.
        final long halfColumnWidth = (long) (columnWidth / 3.0);  // Half the width of a bar rectangle
        // Optimization: if bars are not visible then don't bother.
        if (halfColumnWidth == 0) return false;
        long value;

        canvas.save();
        canvas.clipRect(leftX(), 0, revealWidth, height);
        // While the reveal animation runs, bars up to the revealed index get animated; otherwise -1.
        boolean animation = PooledValueAnimator.isValid(revealAnimator);
        // The revealed pixel edge is turned into a period index, so bars up to that index start
        // their own rise as the reveal passes them.
        int reveal = animation ? (int) Math.round(pixelToData(revealWidth, 0).pixelX) : -1;

        try {
            int localIndex;

            // While pressed, one extra period is drawn on each side:
            int itemCount = pressed ? 9 : 8;
            // While pressed the loop runs from firstIndex - 1 to firstIndex + 8, one extra column
            // on each side, to match drawTimeLabels.
            int spareItem = pressed ? -1 : 0;

            for (localIndex = spareItem + firstIndex; localIndex < firstIndex + itemCount; localIndex++) {
                entry = entries.getItem(localIndex);
                if (entry == null) continue;

                final HistoryMode mode = touchHandler.getBrowseMode();

                // Daily history shows the total, otherwise the maximum value:
                value = mode == HistoryMode.DAILY_HISTORY ? entry.total : entry.maxValue;

                final long maximum = entry.maxValue;
                bar = makePoint(localIndex, value);
                final double animatedY = valueToY(maximum);

                // NOTE: we need an initial setup for range start, so we will do it here.
                if(anchorIndex == -1)
                    anchorIndex = firstIndex;

                // Setup animation for vertical bar if this is a new entry for the current period:
                if (entry.listener == null) {
                    if (localIndex <= reveal || (revealAnimator == PooledValueAnimator.EMPTY &&
                            anchorIndex <= localIndex && localIndex < anchorIndex + 8)) {
                        // The animation goes from the bottom up to the higher of the value bar and
                        // the maximum bar, since smaller pixel Y is higher on screen.
                        final double minimum = Math.min(bar.pixelY, animatedY);

                        PooledValueAnimator animator = PooledValueAnimator.ofPooled(bottomY(), (float) minimum);

                        animator.label = "summary cache";
                        entry.listener = animator;

                        animator.addUpdateListener(this);
                        animator.setTag(entry);
                        animator.addListener(this);
                        animator.setDuration(500);
                        animator.start();
                    }
                }

                // Color of the maximum-value bar:
                final int barColor = data.pageType == PageType.PAGE_SLEEP ? InspectAttr.lineColors[4] : 0xFF1D7CC8;
                final int fillColor = rangeFrom <= entry.startMillis && entry.startMillis < rangeTo ? 0xFF40BEF4 : 0xFF9CDEFA;

                linePaint.setStyle(Paint.Style.FILL);

                final boolean running = PooledValueAnimator.isValid(entry.listener);

                // Skip bars with zero value.
                if (value != 0) {
                    // Animation between saved value above Y axis and current Y value:
                    if (running)
                        bar.pixelY = Math.max(bar.pixelY, (float) entry.listener.getAnimatedValue());

                    bar.pixelY = Math.max(bar.pixelY, topY());
                    linePaint.setColor(fillColor);

                    // Bars reach 5 pixels below the bottom edge:
                    canvas.drawRect(
                            (float) (bar.pixelX - halfColumnWidth), (float) bar.pixelY,
                            (float) (bar.pixelX + halfColumnWidth), (float) bottomY() + 5,
                            linePaint
                    );
                }

                if (touchHandler.getBrowseMode() == HistoryMode.DAILY_HISTORY) {
                    // Only daily history draws the maximum bar, painted over the value bar in a
                    // darker color.
                    if (maximum != 0) {
                        // Ensure top bar Y coordinate still doesn't go over chart top:
                        final double animation_y = running ? Math.max(animatedY, (float) entry.listener.getAnimatedValue()) : animatedY;

                        bar.pixelY = Math.max(animation_y, topY());
                        linePaint.setColor(barColor);

                        // Bars reach 5 pixels below the bottom edge:
                        canvas.drawRect(
                                (float) (bar.pixelX - halfColumnWidth), (float) bar.pixelY,
                                (float) (bar.pixelX + halfColumnWidth), (float) bottomY() + 5,
                                linePaint
                        );
                    }
                }
            }
        } finally {
            canvas.restore();
        }

        return true;
    }

    /**
     * Recomputes the layout metrics and the column width.
     */
    @Override
    protected void updateLayout() {
        if (host == null)
            return;

        width = getWidth();
        height = getHeight();
        padding.top = (int) InspectUtils.dpToPx(10) + textHeight * 2;

        String str1 = getStringRes(R.string.inspect_title_by_steps);
        String str2 = getStringRes(R.string.inspect_title_by_calories);
        int max = (int) Math.max(InspectUtils.dpToPx(40), Math.max(textPaint.measureText(str1), textPaint.measureText(str2)) + InspectUtils.dpToPx(10));
        padding.left = max;
        padding.right = 0;
        final View chartView = host.getChartView();
        if (null != chartView)
            padding.bottom = (int)(height - chartView.getY() - chartView.getHeight());

        right = width - padding.right;
        // The range -2/3 to 7.5 holds the eight visible columns with margins, and the span of one
        // data unit there is the pixel width of a column.
        columnWidth = measureSpan(new InspectUtils.ChartRange(-2 / 3.0, 0, 7.5, 0));

        // Update the owner's labels once the cache is available:
        post(new Runnable() {
            @Override
            public void run() {
                // The cache is set in setData(), which may come later; the runnable re-posts
                // itself until entries exist.
                if (entries == null) {
                    post(this);
                    return;
                }

                owner.updateLabels(entries.todayMillis, columnWidth, width, chartWidth());
                if (dataPending) {
                    // Repeat the setData() call that was skipped before the layout was ready
                    refreshData();
                }
            }
        });
    }

    protected ChartEntry findEntryAt(final float x, final float y) {
        final ChartPoint point = pixelToData(x, 0);
        final ChartEntry result;

        if (point == null)
            return null;

        if (entries.isCacheEmpty())
            return null;

        // Bound the index to the loaded cache:
        final double bounded = Math.min(Math.max(point.pixelX, firstIndex), entries.currentIndex);
        result = entries.getItem((int) Math.round(bounded));

        // Touching the already selected entry does nothing:
        if (data.selected == result)
            return null;

        return result;
    }

    void refreshData() {
        dataPending = false;
        setData(data);
    }

    boolean selectEntry(ChartEntry newSelection) {
        data.selected = newSelection;
        host.clearChart();

        if (touchHandler == null)
            return false;
        // The inspect time and range only change when the selection falls into another period of
        // cycleType; otherwise only the selection is stored.
        if (touchHandler.isPeriodChanged(newSelection.startMillis, newSelection.endMillis, cycleType))
        {
            touchHandler.setInspectTime(newSelection.startMillis);
            rangeFrom = touchHandler.getPeriodStartFor(cycleType);
            rangeTo = touchHandler.getPeriodEndFor(cycleType);
            touchHandler.refreshChart();

            if (cycleType == PeriodUnit.Months)
                InspectAttr.unitsReady = true;

            final InspectFragment.InspectListener listener = touchHandler.listener;

            if (listener != null)
                listener.onPeriodChanged(newSelection.startMillis, newSelection.endMillis, touchHandler.getInspectTime());
        }

        return true;
    }

    /**
     * Syncs time positioning between this chart and header scroll control.
     */
    protected void syncScroll() {
        if (host == null) return;

        // firstIndex snaps to the nearest whole column, and the scroll is reset to that column
        // edge; e.g. offset 130 with 60 px columns gives index 2 and scroll 120.
        firstIndex = (int) Math.round(offsetX / columnWidth);
        setScrollX((int) Math.round(firstIndex * columnWidth));
        final HorizontalScrollView currentScroll = owner.currentScroll;
        if (currentScroll != null)
            currentScroll.setScrollX(offsetX);
        invalidate();
    }

    @Override
    protected boolean prepareData() {
        int localIndex;
        ChartEntry entry;     // Cache item for current time period
        long value;

        if (entries == null)
            return false;

        scaleFactor = data.currentScale().factor;
        needsRefresh = false;
        DataManager dman = new DataManager(InspectUtils.appContext);
        // Find the value range of the visible periods:
        for (localIndex = firstIndex + 0; localIndex < firstIndex + 8; localIndex++) {
            entry = entries.getItem(localIndex);
            if (entry != null) {
                // Entries not yet computed are computed here, before their values feed the range.
                if (!entry.isValid) InspectDetailFragment.ensureComputed(dman, data, entry);

                final long value_total = entry.total;
                final long maximum = entry.maxValue;

                value = Math.max(value_total, maximum);
                // Both total and maximum equal -10000 only for a period without data; it is kept
                // out of the range.
                if (value == -10000L)
                    continue;
                if (axisType == ValueKind.Weight) {
                    value = (long)(CommonUtils.roundToTenth(value * scaleFactor) / scaleFactor);
                }

                // needsRangeReset is set by setData(); the first valid value then starts the range
                // instead of values from earlier data.
                if (needsRangeReset) {
                    minValue = maxValue = value;
                    needsRangeReset = false;
                }

                maxValue = Math.max(value, maxValue);
                minValue = Math.min(value, minValue);
            }
        }

        // Without any valid value in view the range stays zero.
        if (needsRangeReset)
            minValue = maxValue = 0;
        needsRangeReset = false;

        // If in automatic scaling mode, position data so chart maximum intersects roughly 80% of
        // column height:
        if (!fixedOrigin)
            rangeStart = maxValue - (long) ((maxValue - minValue)/0.8);

        computeScale();

        switch (chartType) {    // minimum step sizes
            case CALORIE_VS_SUMMARY:
                stepSize = Math.max(stepSize, 1000);
                break;
            case DISTANCE_VS_SUMMARY:
                stepSize = Math.max(stepSize, InspectUtils.metricUnits ? 100 : 528);
                break;
        }

        // The chart spans three steps; shift the range down by one step while it stays
        // positive and above the maximum value (at most twice).
        rangeEnd = rangeStart + stepSize / scaleFactor * 3;
        // Repeated twice, each step moves the range down while the start stays above zero and the
        // end stays one step or more above the maximum.
        if (rangeStart - stepSize / scaleFactor > 0 && rangeEnd - maxValue >= stepSize / scaleFactor) {
            rangeStart = (long)(rangeStart - stepSize / scaleFactor);
            rangeEnd = (long)(rangeEnd - stepSize / scaleFactor);
        }

        if (rangeStart - stepSize / scaleFactor > 0 && rangeEnd - maxValue >= stepSize / scaleFactor) {
            rangeStart = (long)(rangeStart - stepSize / scaleFactor);
            rangeEnd = (long)(rangeEnd - stepSize / scaleFactor);
        }

        dataRange = new InspectUtils.ChartRange(-2 / 3.0, rangeEnd, 7.5, rangeStart);
        return true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (animation instanceof PooledValueAnimator) {
            final Object tag = ((PooledValueAnimator) animation).getTag();
            // The reveal animator is tagged with this view, bar animators with their entry.
            if (tag == this) {
                revealAnimator.setLabel("before dummy");
                revealAnimator = PooledValueAnimator.EMPTY;
            } else if (tag instanceof ChartEntry){
                // Detach the animator from the entry:
                ChartEntry entry = (ChartEntry) tag;
                entry.listener.setLabel("before dummy");
                entry.listener = PooledValueAnimator.EMPTY;
                invalidate();
            }
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        if (valueAnimator instanceof PooledValueAnimator) {
            final Object tag = ((PooledValueAnimator) valueAnimator).getTag();
            if (tag == this) {
                revealWidth = (int) ((Float) valueAnimator.getAnimatedValue()).floatValue();
            } else if (touchActive) {    // only after the chart has been touched
                // Detach the animator from the entry:
                ChartEntry entry = (ChartEntry) tag;
                entry.listener.setLabel("before dummy");
                entry.listener = PooledValueAnimator.EMPTY;
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (host == null) return;
        if (entries == null) return;
        if (data.viewMode == null) return;

        if (chartType != data.currentGraphType()) return;
        if (chartType == ChartType.INVALID_VALUE) return;
        if (touchHandler == null) return;
        if (!prepareData()) return;

        // The selection is applied again on each draw, so range and period follow the selected
        // entry.
        if (data.selected != null)
            selectEntry(data.selected);

        // Cache the canvas for the label drawing methods:
        this.canvas = canvas;
        final boolean axes = drawAxes();

        if (!axes)
            return;

        final PageType type = data.pageType;
        final boolean simple = touchHandler.getBrowseMode() == HistoryMode.WORKOUT_HISTORY && type != PageType.PAGE_WEIGHT;
        final PageType hrType = simple ? PageType.PAGE_HRATE : null;

        switch (drawMode) {
            case VBar:
                final boolean tbars = drawVBars(canvas);

                if (!tbars)
                    return;  // failure
                break;
            case POLY_LINE: {
                final boolean tpline = drawPolyLine(canvas);

                if (!tpline)
                    return;
                break;
            }
            default:
                break;
        }

        // needsRefresh is cleared in prepareData() and is not set again in this class, so the else
        // branch is the one taken here.
        if (needsRefresh) {
            host.setChartVisible(true);
            touchHandler.scheduleCacheLoad();
        } else {
            // The first complete draw after setData() hides the chart and asks for a chart refresh
            // once.
            if (!InspectAttr.chartReady) {
                host.setChartVisible(false);
                InspectAttr.chartReady = true;

                post(new Runnable() {
                    @Override
                    public void run() {
                        touchHandler.refreshChart();
                    }
                });
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                performClick();
                pressed = true;
                // The entry under the finger is kept until release; scrolling clears it through
                // setScrollX().
                touchedEntry = findEntryAt(event.getX(), event.getY());
                touchActive = true;
                break;

            case MotionEvent.ACTION_UP:
                pressed = false;
                if (touchedEntry != null) {

                    selectEntry(touchedEntry);

                }
                host.getInspectFragment().refreshView();
                break;
        }

        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    void setData(InspectAttr data) {
        // Cleared before any early return, so onDraw() treats the new data as not yet loaded.
        InspectAttr.chartReady = false;

        if(data.pageType == null) {
            return;
        }

        rangeFrom = data.startTime;
        rangeTo = data.endTime;

        this.data = data;
        entries = data.weekCache;

        // Until the layout is ready, repeat this call later:
        if (columnWidth == 0 || !owner.columnsPositioned) {
            dataPending = true;
            invalidate();
            return;
        }

        cycleType = data.currentPeriod();

        if (cycleType == null)
            return;

        final ChartEntry selection = data.selected;
        if (selection == null)
            return;

        // Scroll current selection into view:
        if (entries.currentIndex + 1 - 8 < selection.getIndex())
            firstIndex = entries.currentIndex + 1 - 8;
        if (firstIndex > selection.getIndex() || selection.getIndex() >= firstIndex + 8)
            firstIndex = selection.getIndex();

        owner.currentScroll.setScrollX((int) Math.round(firstIndex * columnWidth));
        setScrollX((int) Math.round(firstIndex * columnWidth));
        needsRangeReset = true;

        chartType = data.currentGraphType();
        displayMode = data.currentTimeScale();
        axisType = data.currentValueType();
        fixedOrigin = data.hasUnit();
        drawMode = data.currentChartStyle();

        touchHandler = host.getInspectFragment();

        final PageType type = data.pageType;

        // Workout history of weight or heart rate stops here:
        if (touchHandler.getBrowseMode() == HistoryMode.WORKOUT_HISTORY && (type == PageType.PAGE_WEIGHT || type == PageType.PAGE_HRATE))
            return;

        owner.showActiveScroll();

        post(new Runnable() {
            @Override
            public void run() {
                owner.currentScroll.setScrollX(offsetX);
            }
        });

        anchorIndex = -1;
        touchActive = false;

        // A running reveal is cancelled so two reveal animators never both drive revealWidth.
        if (revealAnimator != null)
            revealAnimator.cancel();

        revealAnimator = PooledValueAnimator.ofPooled(leftX(), rightX());
        revealAnimator.label = "summary root";
        revealAnimator.setTag(this);
        revealAnimator.addUpdateListener(this);
        revealAnimator.addListener(this);
        revealAnimator.setDuration(500);
        revealAnimator.start();
    }

    @Override
    public void setScrollX(int value) {
        offsetX = value;
        // A column width of zero gives a division by zero here; setData() waits for a width first.
        firstIndex = (int) Math.round(value / columnWidth);
        clearTouched();
        invalidate();
    }

    @Override
    protected boolean drawTimeLabels() {
        ChartEntry entry, previous; // Time series positions

        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.save();
        canvas.clipRect(leftX(), 0, rightX(), height);

        try {
            int localIndex;
            boolean rangePassed = false;
            final int hintItems = pressed ? 1 : 0;

            for (localIndex = -hintItems + firstIndex; localIndex < firstIndex + 8 + hintItems; localIndex++) {
                final Double position = valueToX(localIndex, false);
                entry = entries.getItem(localIndex);
                previous = entries.getItem(localIndex - 1);

                if (entry == null) continue;
                final Paint styled = new Paint(textPaint);
                if (rangeFrom <= entry.startMillis && entry.startMillis < rangeTo) {
                    styled.setFakeBoldText(true);
                    if (rangePassed) Logger.log(TAG9, "dbg#74710,drawXAxis:cycleType=%s,day=%s,%s,%s,qTime=%s",
                            cycleType, CommonUtils.formatDate(rangeFrom), CommonUtils.formatDate(entry.startMillis), CommonUtils.formatDate(rangeTo), data.lastSelected);
                    rangePassed = true;
                }

                canvas.drawText(entry.label, position.floatValue(), (float) textHeight, styled);

                // Draw the sub-label where it differs from the previous period:
                if (previous == null || previous.subLabel == entry.subLabel)
                    continue;

                canvas.drawText(entry.subLabel, position.floatValue(), (float) textHeight * 2, styled);
            }
        } finally {
            canvas.restore();
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        return true;
    }

    @Override
    protected boolean drawValueLabels() {
        // No data now. Therefore, we don't draw the Y-axis label.
        if (entries.getItem(firstIndex) == null) return false;

        textPaint.setTextAlign(Paint.Align.RIGHT);

        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(1f);

        // Draw three value labels on the Y axis:
        if (stepSize != 0) {
            // Labels sit at one, two and three steps above the range start, in display units.
            long yValue = Math.round(rangeStart * scaleFactor + stepSize);
            for (; yValue <= Math.round(rangeStart * scaleFactor + stepSize * 3); yValue += stepSize) {
                double yAxis = valueToY((double) yValue / scaleFactor);
                InspectUtils.TextLabel label = data.formatCurrent(yValue, stepSize);
                String yLabel = label.text;
                distanceLabel = label.unit;
                canvas.drawText(yLabel, leftX() - 10, (float) yAxis, textPaint);
            }

            if (distanceLabel != null) {
                canvas.drawText(distanceLabel, leftX() - 10, (float) bottomY() - 10, textPaint);
            }

            GregorianCalendar calendar = new GregorianCalendar();
            String topLabel = null;

            calendar.setTime(CommonUtils.toDate(entries.getItem(firstIndex).startMillis));

            String year = "" + calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so it indexes MONTH_NAMES directly.
            int item = (calendar.get(Calendar.MONTH) - 0);
            String month = InspectUtils.MONTH_NAMES[item];

            switch (cycleType) {
                case Days:
                    topLabel = month;
                    break;
                case Months:
                case Weeks:
                    topLabel = year;
                    break;
            }

            if (topLabel != null)
                canvas.drawText(topLabel, leftX() - 10, (float) textHeight * 1, textPaint);
        }

        textPaint.setTextAlign(Paint.Align.LEFT);
        Paint dashedPaint = new Paint(linePaint);
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        canvas.drawLine(leftX(),topY(), leftX(),bottomY(), dashedPaint);

        return true;
    }
}
