/*
 * Shows one day of heart rate readings as a horizontally scrolling chart, with a draggable cursor
 * and a bubble that reports the reading under it. The static loadInspectData builds the attr's
 * point series from entries cached on the tab fragment, reloading them only when the day changes.
 * dispatchDataToChild then hands the result to the chart view. A long press turns on touch
 * intercept, so later down and move events drive moveCursorTo. moveCursorTo clamps the position,
 * converts it to a time and passes it to showBubbleAt, which finds the surrounding points and
 * repositions the bubble through onGlobalLayout.
 */
package com.pelvador.ilife.ui.inspect;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.CommonUtils;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.HeartRateEntry;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.ui.TimeViewUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class HRateInspectFragment extends InspectBaseFragment implements View.OnTouchListener, View.OnClickListener, ChoiceDialogFragment.SelectionCallback, View.OnLayoutChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
  private static final String TAG = HRateInspectFragment.class.getName();

  private HRateChartView chartView;
  HorizontalScrollView scrollView;
  private ViewTreeObserver.OnScrollChangedListener scrollListener;
  private TextView statusText;
  private Button timeButton;
  private ProgressBar progressBar;
  private MaBubble bubble;
  private View cursorView;
  private View chartContainer;
  private View rootView;

  private View bubbleAnchor;

  /**
   * Chart x of the cursor as last placed by showBubbleAt; the scroll listener shifts the cursor
   * relative to it.
   */
  protected float chartOffset;
  protected InspectTabFragment host;
  /**
   * While negative, any scroll hides the cursor; a value of zero or more keeps it visible during
   * scrolling.
   */
  protected int pendingScroll = -1;
  int selectedOption;
  /** Top of the chart's lowest zone in pixels, kept by the chart view. */
  int selectedIndex;

  /**
   * Finger x relative to the visible part of the scroll view, because the scroll offset is
   * subtracted in onTouch.
   */
  private float touchDownX;
  /**
   * True only between a long press and the next ACTION_UP; down and move events move the cursor
   * only while it is set.
   */
  private boolean touchIntercepting;

  // Day start of the cached heart rate entries
  private static long lastDayStart;

  private void showCursor() {
    moveCursorTo(touchDownX);
    setCursorVisible(chartView.hasData);
  }

  private void hideCursor() {
    setCursorVisible(false);
    setTouchIntercept(false);
  }

  @Override
  protected void updateHeader(InspectAttr attr) {
  }

  static void loadInspectData(DataManager dataMan, InspectAttr attr) {
    DailyRecord rec = attr.currentRecord;
    InspectAttr.PointSeries pointSeries = new InspectAttr.PointSeries();
    boolean recal = false;
    long timeStart = rec.getDate();
    // Times are in seconds, so the day spans 86400 values; for example, timeStart 0 gives timeEnd
    // 86399.
    long timeEnd = timeStart + 60 * 60 * 24 - 1;

    InspectTabFragment host = InspectTabFragment.instance.get();
    // Without a tab fragment, attr is left untouched.
    if (host == null) return;

    List<HeartRateEntry> entries = host.entries;

    // Reloads when nothing is cached or the cache belongs to another day; only a reload allows
    // firstTime to be set below.
    if (entries == null || lastDayStart != timeStart) { //need reload
      recal = true;
      // A record id of 0 means no stored record, so the cache is cleared and the series stays
      // empty.
      if (rec.getRecordId() != 0) {
        entries = dataMan.getSegmentsByTime(timeStart, timeEnd);
        host.entries = entries;
      } else {
        entries = null;
        host.entries = null;
      }
      //update lastdate
      lastDayStart = timeStart;
    }

    long firstTime = -1;
    if (entries != null && entries.size() != 0) {
      long lastTime = 0;

      boolean first = true;
      for (HeartRateEntry entry : entries) {
        int value = entry.getHeartRate();
        lastTime = entry.getTime();

        if (first) { //fill time between startTime to first entry time
          // Adds a null-valued point at day start when the first reading comes later, so the
          // series still begins at the start of the day.
          if (timeStart < lastTime)
            pointSeries.addPoint(new InspectAttr.TimePoint(lastDayStart, null));
          first = false;
        }
        pointSeries.addPoint(new InspectAttr.TimePoint(lastTime, value));

        // Records the time of the first positive reading, but only on a reload; otherwise
        // attr.lastTime becomes -1.
        if (recal && value > 0) {
          firstTime = lastTime;
          recal = false;
        }
      }


      if (first) {//the list has no data at all
        pointSeries.addPoint(new InspectAttr.TimePoint(timeStart, null));
      }

      // A trailing null point extends the series to the end of the day.
      if (lastTime < timeEnd) {
        pointSeries.addPoint(new InspectAttr.TimePoint(timeEnd, null));
      }
    }

     /*
      * Loading done
      */
    pointSeries.rebuildSeries();
    attr.pointSeries = pointSeries;
    attr.periodStart = timeStart;
    attr.periodEnd = timeEnd;
    attr.lastTime = firstTime;
  }

  private MaBubble.BubbleContent buildBubble(double value) {

    // Returns null when the fragment is detached, there is no series, or the time lies outside
    // every pair of adjacent points.
    if (!isAdded()) return null;

    InspectAttr.PointSeries pointSeries = attr.pointSeries;
    if (pointSeries == null) return null;

    MaBubble.BubbleContent content = null;
    // Clamped to the chart's endTime2, then truncated to whole seconds.
    value = Math.min(value, chartView.endTime2);

    SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.US);
    long time = (long) value;

    int size = pointSeries.pointCount();
    int lowBound = 0;
    int highBound = size - 1;


    InspectAttr.TimePoint leftPnt, rightPnt = null;
    // Binary search on sorted point times: on exit, lowBound is the last probed index whose time
    // is at or before the target, leaving at most one step between the bounds.
    while ((highBound - lowBound) > 1) {
      int mid = (lowBound + highBound) / 2;
      rightPnt = pointSeries.getPoint(mid);
      if (rightPnt.time > time) {
        highBound = mid;
      } else {
        lowBound = mid;
      }
    }

    leftPnt = null;
    boolean found = false;
    int i = lowBound;
    // Scans forward from lowBound for the first adjacent pair with left.time <= time <=
    // right.time.
    while (i < size) {
      rightPnt = pointSeries.getPoint(i);
      if (leftPnt != null && leftPnt.time <= time && time <= rightPnt.time) {
        found = true;
        break;
      }
      leftPnt = rightPnt;
      ++i;
    }

    if (found) {

      content = new MaBubble.BubbleContent();
      String unit = getString(R.string.heart_rate_unit);

      // Points one second apart show a single time. For points 100 and 101 with time 101, the
      // right point is used. A wider gap such as 100 to 160 with time 130 shows the range and
      // labels the left value as an average.
      if (rightPnt.time - leftPnt.time == 1) {
        if (rightPnt.time == time)
          leftPnt = rightPnt;
        content.texts[0] = fmt.format(CommonUtils.toDate(leftPnt.time));
        if (leftPnt.value != null) {
          int acc = (int) leftPnt.value.doubleValue();
          content.texts[1] = String.format(Locale.getDefault(), "%d %s", acc, unit);
        }
      } else {
        content.texts[0] = fmt.format(CommonUtils.toDate(leftPnt.time)) + " - " + fmt.format(CommonUtils.toDate(rightPnt.time));
        if (leftPnt.value != null) {
          int acc = (int) leftPnt.value.doubleValue();
          content.texts[1] = String.format(Locale.getDefault(), "%s %d %s", getString(R.string.text_average), acc, unit);
        }
      }
    }
    return content;
  }

  private void moveCursorTo(float x) {
    // Converts the clamped pixel to chart data and passes the point's pixelX to showBubbleAt as
    // the time value, or 0 when there is no point.
    x = chartView.clampScroll(x);
    TimeChartView.ChartPoint chartP = chartView.pixelToData(x, 0.0);

    showBubbleAt(x, chartP != null ? chartP.pixelX : 0.0);
  }

  private void setCursorVisible(boolean state) {
    // GONE removes the cursor from layout, and the bubble panel follows the same state.
    cursorView.setVisibility(state ? View.VISIBLE : View.GONE);
    bubble.setPanelVisible(state);
  }

  @Override
  protected void dispatchDataToChild(InspectAttr attr) {
    chartView.setData(attr);
  }

  @Override
  protected void dispatchUserVisible(boolean loading) {
    // The progress bar appears only while loading.
    progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onSelectionItemChosen(int id, int which, String tag) {

    // Remember the center time, then redraw the chart
    host.threshold = chartView.getCenterTime();
    host.maxCount = 1;
    setTimeOption(which);
    InspectFragment inspFragment =getInspectFragment();
    if (inspFragment != null)
    inspFragment.refreshChart();
  }

  @Override
  public void onSelectionCancelled(int id, String tag) {
  }

  void setTimeOption(int which) {
    // Sets the shared interval index and also saves it in the watch settings, where it stays after
    // this view is gone.
    InspectAttr.intervalIndex = which;
    timeButton.setText(InspectAttr.intervalLabels[which]);

    WatchSettings wset = WatchSettings.getInstance(InspectUtils.appContext);
    wset.setHrateSelect(which);
  }

  void setTouchIntercept(boolean state) {
    touchIntercepting = state;
    // Keeps the scroll view from taking the drag as a scroll, so move events reach this listener.
    scrollView.requestDisallowInterceptTouchEvent(state);
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    // Multi-touch events leave the last single-finger position unchanged.
    if (event.getPointerCount() == 1)
      touchDownX = event.getX() - scrollView.getScrollX();
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
        if (touchIntercepting) showCursor();
        break;
      case MotionEvent.ACTION_UP:
        hideCursor();
        // Returns false in every case, so the container's long-click handling still receives the
        // events.
        return false;
    }
    return false;
  }

  void showBubbleAt(float x, double value) {
    float clamped = chartView.clampScroll(x);

    // When clamping moved x, the time is recomputed from the clamped pixel so the bubble matches
    // where the cursor is drawn.
    if (x != clamped) {
      TimeChartView.ChartPoint chartP = chartView.pixelToData(clamped, 0.0);
      value = chartP != null ? chartP.pixelX : 0.0;
      x = clamped;
    }

    // Offsets by half of toPx(1) before centering the cursor view at x.
    TimeViewUtils.centerViewAt(chartView, x - InspectUtils.toPx(1.0f) / 2.0f, cursorView);

    chartOffset = x;
    MaBubble.BubbleContent content = buildBubble(value);
    // A null result leaves the earlier bubble content in place, although the cursor has already
    // moved.
    if (content == null) return;
    bubble.setBubble(content);
    // Called directly so the bubble follows the cursor without waiting for a layout pass.
    onGlobalLayout();
  }

  public void setChartWidth(int width) {

    // Ignored until onCreateView has found the container.
    if (chartContainer == null) return;
    ViewGroup.LayoutParams p = chartContainer.getLayoutParams();
    p.width = width;
    chartContainer.setLayoutParams(p);
  }


  protected void updateStatusText(boolean now) {
    statusText.setText(InspectAttr.sleepDebug ? R.string.inspection_tap_debug : R.string.ref_my);
    // INVISIBLE rather than GONE keeps the text's space in the layout.
    statusText.setVisibility(now ? View.VISIBLE : View.INVISIBLE);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    host = (InspectTabFragment) getParentFragment();
    chartOffset = 0.0f;
    rootView = inflater.inflate(R.layout.inspect_heartrate, container, false);
    chartView = (HRateChartView) rootView.findViewById(R.id.chartHeartRate);
    chartView.chartPanel = this;
    chartView.host = getChartHost();
    chartContainer = rootView.findViewById(R.id.layout_hrate);
    chartContainer.setOnTouchListener(this);
    // A long press shows the cursor at the last touch position and turns on intercept, so
    // following moves drag it.
    chartContainer.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        showCursor();
        setTouchIntercept(true);
        return false;
      }
    });
    // Keep the chart and the cursor in step with horizontal scrolling
    scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scroll_main_hrate);
    ViewTreeObserver observer = scrollView.getViewTreeObserver();
    scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
      @Override
      public void onScrollChanged() {
        int offset = scrollView.getScrollX();
        // Read before setScrollX, so it is the difference between the new scroll position and the
        // chart's recorded offset; the cursor is shifted back by that amount.
        float x = offset - chartView.getScrollOffset();

        chartView.setScrollX(offset);

        HRateInspectFragment.this.moveCursorTo(chartOffset - x);

        if (pendingScroll < 0) {
          setCursorVisible(false);
        }
      }
    };

    observer.addOnScrollChangedListener(scrollListener);

    statusText = (TextView) rootView.findViewById(R.id.sync_state);
    timeButton = (Button) rootView.findViewById(R.id.hrate_time_option);
    timeButton.setOnClickListener(this);
    timeButton.setTextColor(Color.WHITE);
    progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

    bubble = (MaBubble) rootView.findViewById(R.id.bubble);
    cursorView = rootView.findViewById(R.id.cursor);
    cursorView.addOnLayoutChangeListener(this);
    bubbleAnchor = rootView.findViewById(R.id.chart_mini_map);
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Removes the listeners that onCreateView registered on the root and scroll view observers.
    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    if (scrollView != null)
      scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
  }

  /**
   * Positions the bubble and the anchor view at the cursor.
   */
  @Override
  public void onGlobalLayout() {

    // Skipped unless the fragment is resumed, since layout passes also run at other times.
    if (!isResumed()) return;
    float cursorX = cursorView.getX();
    TimeViewUtils.alignToPoint(chartView, cursorX, 50, bubble);

    TimeViewUtils.centerViewAt(chartContainer, cursorX, bubbleAnchor);
  }

  /**
   * Reapplies the dashed background when the cursor's layout changes.
   */
  @Override
  public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    TimeViewUtils.setDashedBackground(getActivity(), cursorView);
  }

  @Override
  public void onClick(View view) {
    if (view == timeButton) {

      FragmentManager mgr = getChildFragmentManager();
      // The tag check keeps repeated taps from opening a second dialog.
      Fragment fragment = mgr.findFragmentByTag("TIME_OPTION_MENU");
      if (fragment == null) {
        ChoiceDialogFragment.newInstanceWithCheckBox(0, getString(R.string.inspection_select_time_option), InspectAttr.intervalLabels,
                null, true, "", true, InspectAttr.intervalIndex).show(mgr, "TIME_OPTION_MENU");
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Hides the cursor and releases intercept before the chart's scroll offset is saved on the
    // host.
    hideCursor();
    //Keep the scroll position when pausing
    host.threshold = chartView.getScrollOffset();
    host.maxCount = 2;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Does nothing when the focus time is later than the last selection, or when this page or its
    // period is not the one being inspected.
    if(attr.focusTime>attr.lastSelected)return;
    InspectFragment inspFragment =getInspectFragment();
    if (inspFragment != null)
    if (attr.pageType != InspectAttr.PageType.PAGE_HRATE
            || inspFragment.cycleType != attr.currentPeriod()) return;

    dispatchDataToChild(attr);

    // Posted so the cursor is reset to the left edge after onResume returns and the chart holds
    // the new data.
    TimeViewUtils.mainHandler.post(new Runnable() {
      @Override
      public void run() {
        moveCursorTo(0);
      }
    });

  }

}
