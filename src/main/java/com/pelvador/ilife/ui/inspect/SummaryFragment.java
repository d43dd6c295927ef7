/*
 * Shows the summary chart for a metric over days, weeks or months, with one horizontal scroll
 * strip per period and a value label with an icon that follows a cursor. dispatchDataToChild picks
 * the strip for the parent's cycle type as currentScroll and passes the data to the chart. The
 * scroll listeners forward only that strip's changes to syncScroll, which copies the offset into
 * the chart. updateLabels sizes three spacer columns from the month, week and day indices of a
 * time. Touch down and up events on any strip are also given to the chart.
 */
package com.pelvador.ilife.ui.inspect;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.CommonUtils;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.TimeViewUtils;

import java.text.DecimalFormat;

public class SummaryFragment extends InspectBaseFragment implements ViewTreeObserver.OnGlobalLayoutListener, View.OnTouchListener {
    private static final String TAG = SummaryFragment.class.getName();

    /**
     * Created with the fragment and used only to repost the scroll-settle poll.
     */
    private Handler handler = new Handler();
    // period bars
    private HorizontalScrollView daysScroll, weeksScroll, monthsScroll;
    /**
     * Spacer views whose widths are set by updateLabels through setColumnWidth.
     */
    private View firstColumn, secondColumn, thirdColumn;
    // cursor stuff
    private View cursorView;
    private ViewGroup chartContainer;
    private ImageView iconView;
    private TextView valueText;
    // state
    private int settleScrollX;
    /**
     * Starting at -1 makes the first syncScroll push the offset to the chart even when the strip
     * is at 0.
     */
    private int lastScrollX = -1;
    /**
     * When false, onTouch consumes every event on the strips.
     */
    private boolean touchEnabled = true;
    protected HorizontalScrollView currentScroll;
    protected View rootView;
    private View hintView;
    protected SummaryChartView chart;
    /**
     * Set after the first updateLabels call and never cleared in this class.
     */
    boolean columnsPositioned;

    public static SummaryFragment newInstance() {
        SummaryFragment fragment = new SummaryFragment();
        return fragment;
    }

    /**
     * 1 / 1.5 is a double division added to index, not (index + 1) / 1.5. For example, with index
     * 3, pixelsPerStep 10, width 400 and padding 40: 3.667 gives 360 + 10 × 4.167 = 401.67, so the
     * width is 402.
     */
    private void setColumnWidth(View view, int index, double pixelsPerStep, int width, int padding) {
        double initialWidth = index + 1 / 1.5;
        double contentWidth = width - padding;
        int columnWidth = (int) Math.ceil(contentWidth + pixelsPerStep * (initialWidth + 0.5));
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = columnWidth;
        view.setLayoutParams(params);
    }

    @Override
    protected void dispatchDataToChild(InspectAttr data) {
        InspectFragment parent = getInspectFragment();
        // Without a parent fragment neither currentScroll nor the chart is updated. A cycle type
        // outside the three cases leaves currentScroll as it was.
        if (parent == null) return;
        switch (parent.getCycleType()) {
            case Days:
                currentScroll = daysScroll;
                break;
            case Months:
                currentScroll = monthsScroll;
                break;
            case Weeks:
                currentScroll = weeksScroll;
                break;
        }
        chart.setData(data);
    }

    @Override
    protected void updateHeader(InspectAttr data) {
    }

    @Override
    protected void dispatchUserVisible(boolean visible) {
        hintView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    void showActiveScroll() {
        monthsScroll.setVisibility(View.GONE);
        weeksScroll.setVisibility(View.GONE);
        daysScroll.setVisibility(View.GONE);
        // Needs currentScroll to be set by dispatchDataToChild first.
        currentScroll.setVisibility(View.VISIBLE);
    }

    protected void startScrollSettle() {
        // The one-element array lets the runnable repost itself. For example, if x reads 120 at
        // the start and 180 at both 100 ms and 200 ms, the chart syncs at the 200 ms poll.
        final Runnable[] runnable = new Runnable[1];
        runnable[0] = new Runnable() {
            @Override
            public void run() {
                int newScrollX = currentScroll.getScrollX();
                if (settleScrollX == newScrollX) {
                    chart.syncScroll();
                } else {
                    settleScrollX = newScrollX;
                    handler.postDelayed(runnable[0], 100);
                }
            }
        };
        // poll every 100 ms until the scroll position stops changing
        settleScrollX = currentScroll.getScrollX();
        handler.postDelayed(runnable[0], 100);
    }

    protected void invalidateChart() {
        chart.invalidate();
    }

    public void syncScroll() {
        if (attr == null) return;
        // The chart is moved, and any running reveal animation is ended, only when the offset
        // differs from the last call. lastScrollX is updated every time.
        int scrollX = currentScroll.getScrollX();
        if (lastScrollX != scrollX) {
            chart.setScrollX(scrollX);
            if (PooledValueAnimator.isValid(chart.revealAnimator)) {
                chart.revealAnimator.end();
            }
        }
        lastScrollX = scrollX;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = !enabled;
    }

    /**
     * Each period column is sized from its own index of cycleTime, and rightSpace is subtracted as
     * padding.
     */
    void updateLabels(long cycleTime, double pixelsPerStep, int totalWidth, int rightSpace) {
        setColumnWidth(firstColumn, CommonUtils.getMonthIndex(cycleTime), pixelsPerStep, totalWidth, rightSpace);
        setColumnWidth(secondColumn, CommonUtils.getWeekIndex(cycleTime), pixelsPerStep, totalWidth, rightSpace);
        setColumnWidth(thirdColumn, CommonUtils.getDayIndex(cycleTime), pixelsPerStep, totalWidth, rightSpace);
        columnsPositioned = true;
    }

    public void updateCursorLabel() {
        TimeChartView dailyChart = chart;
        InspectAttr.ChartEntry selected = dailyChart.data.selected;
        // Returns without change when nothing is selected or the selection has no index.
        if (selected == null || selected.getIndex() == null) return;
        int seg = selected.getIndex();
        InspectFragment parent = getInspectFragment();
        // Grouping pattern with no decimals: for example, 12345 prints as 12,345.
        DecimalFormat df = new DecimalFormat("#,###,###");
        String valueStr = null;
        switch (parent.pageType) {
            case PAGE_STEP:
                String stepsStr = getString(R.string.steps);
                valueStr = String.format("%s %s", df.format(selected.total), stepsStr);
                break;
            case PAGE_COLORIE:
                String calorieStr = getString(R.string.kcal);
                // The total is divided by 1000 before formatting: for example, 254000 prints as
                // 254.
                valueStr = String.format("%s %s", df.format(selected.total / 1000), calorieStr);
                break;
            case PAGE_DISTANCE:
                valueStr = InspectAttr.formatDistance(selected.total);
                break;
            case PAGE_DURATION:
            case PAGE_SLEEP:
                // The total is divided by 60 before formatting: for example, 5400 becomes 90.
                valueStr = TimeViewUtils.formatMinutesSeconds(selected.total / 60);
                break;
            case PAGE_WEIGHT:
                // the day's weight is kept in grams: shown in the unit set, as the page's header shows it
                valueStr = InspectAttr.formatCalories(selected.total);
                break;
            default:
                // Unlisted page types show the raw total as a string.
                valueStr = "" + selected.total;
                break;
        }
        valueText.setText(valueStr);
        iconView.setImageResource(dailyChart.data.currentPageIcon());
        // The cursor view is centered on the chart x of the selected entry's index.
        double cursorOffset = dailyChart.valueToX(seg, false);
        TimeViewUtils.centerViewAt(dailyChart, (float) cursorOffset, cursorView);
        onCursorChanged(true, "call by setCursorPos");
    }

    void onCursorChanged(boolean animate, String msg) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_inspect_summary, container, false);
        daysScroll = (HorizontalScrollView) rootView.findViewById(R.id.horizontalScrollDays);
        weeksScroll = (HorizontalScrollView) rootView.findViewById(R.id.horizontalScrollWeeks);
        monthsScroll = (HorizontalScrollView) rootView.findViewById(R.id.horizontalScrollMonths);

        // Each listener forwards only while its strip is the current one, so scrolling a hidden
        // strip does not move the chart.
        daysListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (currentScroll == daysScroll) syncScroll();
            }
        };
        daysScroll.getViewTreeObserver().addOnScrollChangedListener(daysListener);
        weeksListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (currentScroll == weeksScroll) syncScroll();
            }
        };
        weeksScroll.getViewTreeObserver().addOnScrollChangedListener(weeksListener);
        monthsListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (currentScroll == monthsScroll) syncScroll();
            }
        };
        monthsScroll.getViewTreeObserver().addOnScrollChangedListener(monthsListener);

        // All three strips share this fragment's onTouch.
        daysScroll.setOnTouchListener(this);
        weeksScroll.setOnTouchListener(this);
        monthsScroll.setOnTouchListener(this);
        chart = (SummaryChartView) rootView.findViewById(R.id.summaryChart);
        chart.owner = this;

        thirdColumn = rootView.findViewById(R.id.fakeColumnDay);
        secondColumn = rootView.findViewById(R.id.fakeColumnWeek);
        firstColumn = rootView.findViewById(R.id.fakeColumnMonth);
        chart.host = getChartHost();
        hintView = rootView.findViewById(R.id.viewLine);

        chartContainer = (ViewGroup) rootView.findViewById(R.id.viewContainerCursor);
        iconView = (ImageView) rootView.findViewById(R.id.accessoryIcon);
        valueText = (TextView) rootView.findViewById(R.id.trackerValue);
        cursorView = rootView.findViewById(R.id.viewCursor);

        // Removed from the same observer in onDestroyView.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        daysScroll.getViewTreeObserver().removeOnScrollChangedListener(daysListener);
        weeksScroll.getViewTreeObserver().removeOnScrollChangedListener(weeksListener);
        monthsScroll.getViewTreeObserver().removeOnScrollChangedListener(monthsListener);
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        if (!isResumed()) return;
        float chartCursorX = cursorView.getX();
        // Realigns the label container on the cursor view's x on each resumed layout pass.
        TimeViewUtils.alignToPoint(chart, chartCursorX, 100, chartContainer);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the event, so the strip does not scroll either.
        if (!touchEnabled) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only down and up events reach the chart below; every other action returns false
                // straight away and stays with the strip.
                v.performClick();
                // fall through
            case MotionEvent.ACTION_UP:
                break;
            default:
                return false;
        }

        chart.onTouchEvent(event);
        // Returns false so the strip still handles the event after the chart has seen it.
        return false;
    }

    /**
     * Kept as fields so that onDestroyView removes the same instances that onCreateView added.
     */
    private ViewTreeObserver.OnScrollChangedListener daysListener;
    private ViewTreeObserver.OnScrollChangedListener weeksListener;
    private ViewTreeObserver.OnScrollChangedListener monthsListener;
}
