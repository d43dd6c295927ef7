/*
 * Draws a scrollable heart-rate chart for one record's period, with colored bands for the
 * heart-rate zones, a baseline with time ticks below it, and the sample curve on top. setData
 * stores the period and series. Once the view has a width, it derives the value range from the
 * zone limits, places the baseline and posts adjustScroll, which sizes the chart panel and
 * restores the scroll position. onDraw then runs drawAxes and drawHeartRateCurve against that
 * shared state. chartPanel.selectedIndex serves as the baseline's pixel y, and secondWidth, set
 * while drawing time labels, widens the right edge for both ticks and scrolling.
 */
package com.pelvador.ilife.ui.inspect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;

import app.util.CommonUtils;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.CalorieCalculator;
import com.pelvador.ilife.ui.training_plan.PlanHeartZoneView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class HRateChartView extends PlanHeartZoneView {
  private static final String TAG8 = HRateChartView.class.getName();

  HRateInspectFragment chartPanel;
  InspectTabFragment scrollState;
  int secondWidth;

  private long startTime3;
  protected long endTime2;

  private InspectAttr.PointSeries chartData;

  public HRateChartView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Takes the max heart rate from the record, or from the watch settings when the record's value
   * is zero or negative or the record is from today. After reversing the zone limits, index 0 is
   * the highest and index 5 the lowest, so the value axis runs from the top limit down to 40 below
   * the lowest; at least six limits are assumed.
   */
  private void updateRange() {
    boolean today = CommonUtils.isSameDay(CommonUtils.toDate(data.currentRecord.getDate()), Calendar.getInstance().getTime());

    int maxHr = data.currentRecord.getUserMaxHeartRate();
    if (maxHr <= 0 || today) {
      WatchSettings conf = WatchSettings.getInstance(InspectUtils.appContext);
      if (conf != null) {
        maxHr = conf.getMaxHr();
      }
    }
    zoneBounds = CalorieCalculator.getHrZoneLimits(maxHr);
    Collections.reverse(zoneBounds);

    int upper = zoneBounds.get(0);
    int lower = zoneBounds.get(5) - 40;

    long x1 = startTime3;
    // Once the limit is reached the whole period is shown; otherwise the x range is one window
    // wide from the period start, e.g. a window of 3600 gives start to start+3600.
    double x2 = InspectAttr.isLimitReached() ? endTime2 : startTime3 + InspectAttr.windowSeconds(InspectAttr.intervalIndex);
    dataRange = new InspectUtils.ChartRange(x1, upper, x2, lower);
  }

  private void adjustScroll() {
    // Runs on a later pass of the UI message queue rather than inside setData.
    post(new Runnable() {
      @Override
      public void run() {
        offsetX = 0;
        // Total content width in pixels: the x of the period end plus right padding and one pixel,
        // passed to the panel so the scroll view can reach the end.
        int rightSide = (int) Math.ceil(valueToX(endTime2, false) + padding.right + 1);
        chartPanel.setChartWidth(rightSide);
        {
          // A pending lastTime from the data is consumed once: it becomes the scroll target in
          // mode 0 and is reset to -1, so later calls keep the panel's own scroll state.
          if (data.lastTime != -1) {
            scrollState.threshold = data.lastTime;
            scrollState.maxCount = 0;
            data.lastTime = -1;
          }
        }
        int offset;
        // Mode 0 puts the target time at the left plot edge, mode 1 centers it, mode 2 treats
        // threshold as a raw pixel offset, and any other mode scrolls to the start.
        switch (scrollState.maxCount) {
          case 0:
            offset = (int) (valueToX(scrollState.threshold, false) - leftX());
            break;
          case 1:
            offset = (int) (valueToX(scrollState.threshold, false) - ((leftX() + rightX()) / 2));
            break;
          case 2:
            offset = (int) scrollState.threshold;
            break;
          default:
            offset = 0;
            break;
        }
        // Keeps the offset between the start and the content end, e.g. rightSide 2000 and width
        // 800 cap it at 1200.
        offset = Math.min(Math.max(0, offset), rightSide - width);

        chartPanel.scrollView.setScrollX(offset);
        final int clamped = offset;
        offsetX = offset;

        // The same clamped offset is applied again on the next queue pass, after the width change
        // made above.
        post(new Runnable() {
          @Override
          public void run() {
            chartPanel.scrollView.setScrollX(clamped);
            offsetX = clamped;
          }
        });

        invalidate();
        chartPanel.pendingScroll = 0;
      }
    });
  }

  /**
   * Ticks left of the plot or more than secondWidth past its right edge are skipped; unlabeled
   * minor ticks get a 5dp line and labeled ones 10dp, drawn down from the baseline.
   */
  private void drawTimeTick(long tickTime) {
    int y = chartPanel.selectedIndex;

    int x = (int) valueToX(tickTime, false).doubleValue();
    if (x < leftX()) return;
    if (x > rightX()+secondWidth) return;

    String label = formatTick(tickTime);

    canvas2.drawText(label, x, timeLabelY, textPaint);
    canvas2.drawLine(x, y, x, y+InspectUtils.dp(label.isEmpty() ? 5 : 10), linePaint);
  }

  /**
   * Returns an empty string for minor ticks; times are epoch seconds formatted in the default time
   * zone.
   */
  private String formatTick(long tickTime) {
    int interval = InspectAttr.sampleIntervals[InspectAttr.intervalIndex];
    String label;
    // The period end is moved one second later, so an end at 23:59:59 formats as midnight and is
    // then shown as 24.
    if (tickTime == endTime2)
      tickTime++;
    DateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.US);
    if (InspectAttr.isLimitReached())
      fmt = new SimpleDateFormat("HH", Locale.US);
    else {
      int x = (int) (tickTime - startTime3);
      // Only every weight-th interval from the start gets a label: with interval 300 and weight 3,
      // offsets 0 and 900 are labeled while 300 and 600 are not.
      if ((x / interval) % InspectAttr.intervalWeights[InspectAttr.intervalIndex] != 0) return "";
      // Whole-hour intervals drop minutes and whole-minute intervals drop seconds.
      if (interval % 3600 == 0)
        fmt = new SimpleDateFormat("HH", Locale.US);
      else if (interval % 60 == 0)
        fmt = new SimpleDateFormat("HH:mm", Locale.US);
    }
    label = fmt.format(new Date(tickTime * 1000));
    // Midnight anywhere but the period start is written as 24, so the end of a day does not read
    // as its beginning.
    if (tickTime != startTime3) {
      if (label.equals("00"))
        label = "24";
      if (label.equals("00:00"))
        label = "24:00";
      if (label.equals("00:00:00"))
        label = "24:00:00";
    }
    return label;
  }

  @Override
  protected void updateLayout() {
    width = getWidth();
    height = getHeight();
    textHeight = TimeChartView.getFontHeight(getContext());
    float gap1 = InspectUtils.dp(5);
    labelWidth = (int) (textPaint.measureText("000")+gap1);
    padding.left = (int) (gap1+labelWidth);

    // Without a panel or width the view stays in noData mode with the remaining padding unchanged;
    // setData retries later.
    if (chartPanel == null || width == 0) {
      noData = true;
      return;
    }

    float gap2 = InspectUtils.dp(14);
    padding.top = (int) gap2;
    // Half a full time label, so a label centered on the last tick stays inside the view.
    padding.right = (int)(gap1+textPaint.measureText("00:00:00")/2);
    padding.bottom = (int) (gap2*3);
    right = width - padding.right;
    noData = false;
  }

  @Override
  public float clampScroll(float x) {
    if (!noData) {
      // With layout ready the position is held between the left plot edge and secondWidth past the
      // right edge; otherwise only the left bound applies.
      return Math.min(Math.max(leftX(), x), rightX()+secondWidth);
    } else {
      return Math.max(leftX(), x);
    }
  }

  @Override
  protected void drawHeartRateCurve() {

    int n;
    int low=0, high=chartData.pointCount()-1;

    linePaint.setColor(0xffea4cbf);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setPathEffect(new CornerPathEffect(10));
    linePaint.setStrokeWidth(3);

    CanvasPath tmp_path = new CanvasPath(canvas2, linePaint);
    // Data time 160 pixels left of the visible plot; the margin keeps segments that cross the edge
    // drawn.
    TimeChartView.ChartPoint point = pixelToData(leftX()-160, 0);
    double firstValue = point.pixelX;

    // Find first point
    while (high-low>1) {
      // Narrows low and high until they are adjacent: points after firstValue move high, the rest
      // move low, so drawing starts near the margin; with zero or one point the loop is skipped
      // and drawing starts at 0.
      n = (high+low)/2;
      InspectAttr.TimePoint p = chartData.getPoint(n);
      if (p.time > firstValue)
        high = n;
      else low = n;
    }
    canvas2.save();
    // Clipped to the plot area so the overdrawn margins stay hidden.
    canvas2.clipRect(leftX(), 0, rightX(), height);
    try {
      linePaint.setStyle(Paint.Style.FILL);

      for (n = low; n<chartData.pointCount(); n++) {
        InspectAttr.TimePoint p = chartData.getPoint(n);
        // Missing or negative values end the current path segment, leaving a gap instead of
        // joining across it.
        if (p.value == null || p.value < 0) {
          tmp_path.startNewSegment();
          continue;
        }
        TimeChartView.ChartPoint point2 = makePoint(p.time, p.value);
        double xv = point2.pixelX;
        // Points before the margin are skipped, and the first point past the right margin ends the
        // loop because times ascend.
        if (xv<leftX()-160) continue;
        if (xv>right+160) break;
        tmp_path.lineTo((float) xv, (float) point2.pixelY);
        // Highlighted samples get a 5-pixel dot in the fill style set above.
        if (p.highlight) {
          canvas2.drawCircle((float) (xv), (float) point2.pixelY, 5, linePaint);
        }
      }
      tmp_path.flushToCanvas();
    } finally {
      canvas2.restore();
    }
  }

  @Override
  protected void drawZoneLabels() {
    linePaint.setStyle(Paint.Style.FILL);

    // Limits are in descending order; each of the five bands between limit i and i+1 is filled
    // with its zone color at half alpha, and inner limits 1 to 4 are labeled one higher, matching
    // the band bottoms except at the lowest limit.
    for (int i = 0;i<=5;i++) {
      int x = zoneBounds.get(i) + ((i==0||i==5)?0:1);
      float v = (float) valueToY(zoneBounds.get(i));
      float v2 = i<5?(float) valueToY(zoneBounds.get(i+1)+(i+1!=5?1:0)):0;
      if (i < 5) {
        linePaint.setColor(InspectUtils.withAlpha(InspectUtils.zoneColors[i], 0.5f));
        canvas2.drawRect(leftX(), v, rightX(), v2, linePaint);
      }
      textPaint.setTextAlign(Paint.Align.RIGHT);

      String label = x+"";
      if (hasData) {
        canvas2.drawText(label, labelWidth, v, textPaint);
      }
    }
    if (hasData) {
      // The baseline's value is labeled just above the baseline.
      canvas2.drawText(lowestValue+"", labelWidth, chartPanel.selectedIndex-InspectUtils.dp(5), textPaint);
    }
  }

  protected double getCenterTime() {
    TimeChartView.ChartPoint p = pixelToData((leftX()+rightX())/2, 0);
    // Zero when no point is returned.
    return p!=null ? p.pixelX : 0;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Nothing is drawn until setData and updateRange have supplied the series, zones and range.
    if (zoneBounds==null || dataRange == null || chartData==null) return;

    this.canvas2 = canvas;

    // Set before drawing, since the time and zone labels check it.
    hasData = (chartData.sourceSize() != 0);
    drawAxes();
    chartPanel.updateStatusText(!hasData);
    drawHeartRateCurve();
    chartPanel.dispatchUserVisible(false);
  }

  @Override
  void setData(final InspectAttr attributes) {
    // A null argument clears the series, which makes onDraw draw nothing.
    if (attributes==null) {
      chartData = null;
      return;
    }

    scrollState = chartPanel.host;
    chartData = attributes.pointSeries;
    startTime3 = attributes.periodStart;
    endTime2 = attributes.periodEnd;
    data = attributes;
    chartPanel.setTimeOption(InspectAttr.intervalIndex);
    // An empty period stops here, before the range and scroll are computed.
    if (startTime3 == endTime2) return;

    // If layout is not ready, the call is reposted and repeats until the view has a width.
    if (noData) updateLayout();
    if (noData) {
      post(new Runnable() {
        @Override
        public void run() {
          setData(attributes);
        }
      });
    } else {
      updateRange();

      // Baseline value is the value 25dp above the bottom, but not below the axis minimum of the
      // lowest limit minus 40; its pixel y goes into selectedIndex, and the time labels sit 18dp
      // below it.
      lowestValue = (int) Math.max(pixelToData(0, height-InspectUtils.dp(25)).pixelY, zoneBounds.get(5)-40);
      chartPanel.selectedIndex = (int) valueToY(lowestValue);
      timeLabelY = (int) (chartPanel.selectedIndex+InspectUtils.dp(18));

      adjustScroll();
    }
  }

  @Override
  protected boolean drawTimeLabels() {
    // Returns true without drawing when the series has no source samples.
    if (!hasData) return true;

    int y = chartPanel.selectedIndex;

    linePaint.setColor(0xffdedede);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeWidth(4);
    canvas2.drawLine(20, y, width-20, y, linePaint);

    textPaint.setTextAlign(Paint.Align.CENTER);
    // Ticks every 8 hours when the limit is reached, else one per sample interval.
    int xInterval = InspectAttr.isLimitReached() ? 3600*8 :
        (InspectAttr.sampleIntervals[InspectAttr.intervalIndex]);

    long p;
    long time = (long) pixelToData(leftX()-160, 0).pixelX;
    // First tick aligned to the step from the period start: start 0, left time 1000 and step 300
    // give 900; a left time before the start gives the start.
    long first = (startTime3 + ((time - startTime3) / xInterval) * xInterval);
    long last = endTime2;

    // No extra right margin when the limit is reached; otherwise a dp width derived from the
    // interval's spacing ratio.
    secondWidth = InspectAttr.isLimitReached() ? 0 : (int) InspectUtils.dp((float) (1.0/InspectAttr.spacingRatio(InspectAttr.intervalIndex)));
    for (p = first; p<=last; p+=xInterval)
      drawTimeTick(p);
    // The period end always gets a tick, even off the step grid.
    drawTimeTick(last);

    return true;
  }

  @Override
  protected boolean drawValueLabels() {
    drawZoneLabels();

    return true;
  }
}
