/*
 * Draws one workout metric as a chart on a Canvas: a line, bars, vertical bars or filled steps,
 * with a value axis, a time axis and, for heart rate, coloured zone bands. setData stores the
 * entries, reads the chart kind from attr, loads the heart-rate zone limits and calls
 * computeRange, which with computeStep fixes the value step and dataRange. onDraw then runs
 * prepareCanvas, clips, dispatches on plotType and always finishes with drawOverlay for the axes.
 * The scroll offset, tick index, reveal edge and animator are static, so every instance maps time
 * to pixels with the same values. computeLayout must have run from onSizeChanged before anything
 * is drawn, because every getPlot* edge reads its results.
 */
package com.pelvador.ilife.ui.chart;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelvador.ilib.storage.WorkoutEntry;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.CalorieCalculator;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.history.WorkoutDetailsActivity;
import com.pelvador.ilife.ui.inspect.CanvasPath;
import com.pelvador.ilife.ui.inspect.InspectUtils;
import com.pelvador.ilife.util.DisplayUtils;

import java.util.List;

@SuppressLint("DefaultLocale")
public class BaseCanvasView extends View {

	/**
	 * Hosting fragment that also holds the sibling canvases; while it is null, computeLayout and
	 * onDraw do nothing.
	 */
	protected ChartFragment owner;

	/**
	 * Multiplier from stored values to the units shown on the value axis: computeStep and drawAxes
	 * work in value * scaleY, and valueToY takes values divided back by it.
	 */
	private double scaleY = 1;
	/**
	 * Right edge of the clip rectangle in onDraw. The animator moves it from the plot's left edge
	 * to its right edge, so the chart is revealed from left to right.
	 */
	private static int animatedScrollX;

	/**
	 * Role of this instance. FIRST draws the left axis and drives scrolling, SECOND uses the right
	 * axis, BACKGROUND draws a filled area, and RAINBOW draws the heart-rate zone bands.
	 */
	ChartAttr.ColorRole chartMode;

	/**
	 * Six heart-rate zone limits, or null for other data types. computeRange and drawZoneBands
	 * read index 0 as the highest limit and index 5 as the lowest.
	 */
	private long[] zoneBounds;
	/**
	 * Single animator shared by all instances; setData on the FIRST instance cancels it before
	 * starting a new one.
	 */
	private static ValueAnimator animator;
	private static int scrollIndex;

	/**
	 * Horizontal scroll offset in pixels, subtracted in valueToX and added back in pixelToPoint.
	 */
	private static int scrollX;
	private static final String TAG = BaseCanvasView.class.getSimpleName();

	private long prevTime;
	private long nextTime;
	/**
	 * Number of time-tick sections the data needs, never less than 2; the runnable posted by
	 * setData sizes the scroll content from it.
	 */
	private int maxSectionCount;
	/**
	 * Pixel width of one of the eight sections that fill the plot width.
	 */
	private double gridSpacing;
	private int sectionCount;
	private ChartAttr.XType valueFormat;
	private boolean dataReady;
	private long interpolatedValue;
	private ChartAttr.ChartPoint previousPoint;
	private ChartAttr.ChartPoint mappedPoint;
	private List<WorkoutEntry> points;
	private int rightMargin;
	protected View contentView;

	private Rect plotMargin;
	private int labelTextSize;
	private int axisTextSize;
	private int viewWidth;
	private int viewHeight;
	private int chartRight;	
	private int plotWidth;
	private int plotHeight;
	private int tickLength;
	private long timeStep;
	private boolean includeZero;
	private int backgroundColor;
	private int axisColor;
	private int plotColor;
	private double unit;
	private InspectUtils.ChartRange dataRange;
	private double minValue;
	private double maxValue;

	private long minTime;

	/**
	 * Canvas of the draw in progress, set at the start of onDraw; every draw helper writes to it,
	 * so they are only valid during onDraw.
	 */
	private Canvas canvas;
	private int textBaseline;
	private int messageTextSize;
	protected ChartAttr attr;
	private ChartAttr.ChartStyle plotType = ChartAttr.ChartStyle.POLY_LINE;
	Paint labelPaint;
	private ChartAttr.ChartPoint currentPoint;

	private ChartAttr.ChartPoint prevMappedPoint;
	/**
	 * Time between two time-axis ticks in display units, taken from attr.elapsedValue.
	 * drawTimeAxis places tick i at i * pixelStep and divides it by scaleX before mapping.
	 */
	private double pixelStep;
	/**
	 * Multiplier from stored times to displayed times, the counterpart of scaleY for the time
	 * axis.
	 */
	private double scaleX = 1;
	private Paint linePaint = new Paint();
	private Path linePath = new CanvasPath();
	private Path dashedPath = new Path();
	private int textOffset;
	private final Paint axisPaint = new Paint();
	private int textHeight;
	private String rangeLabel = "not set";
	private String unitLabel = "not set";
	private ChartAttr.YType dataType;

	public BaseCanvasView(Context context, AttributeSet attrs)
    {
		super(context, attrs);
		axisPaint.setAntiAlias(true);
		axisPaint
				.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
	}
	/**
	 * Labels a bar chart with 0 to 5, one label at each of the first six boundaries of seven equal
	 * slots, then draws the baseline. For example, plotWidth 701 gives slots of 100 px, so the
	 * labels sit 100, 200 … 600 px right of the plot's left edge.
	 */
	private void drawXAxisLabels() {
		int labelWidth = (plotWidth - 1) / 7;
		int x = getPlotLeft();
		axisPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < 6; i++) {
			x += labelWidth;
			canvas.drawText(Integer.toString(i), x, viewHeight - textBaseline,
					axisPaint);
		}
		canvas.drawLine(chartRight, getPlotBottom(), getPlotLeft(),
				getPlotBottom(), linePaint);
	}
	private void initColors() {
		axisColor = Color.argb(0xff, 0x4f, 0x4f, 0x4f);
		backgroundColor = Color.argb(0xff, 0xff, 0xff, 0xff);
		plotColor = attr.getDataColor();
	}
	/**
	 * Derives every pixel measure from the view size: text height from the 10 dp axis font,
	 * margins of 35 dp left and 15 dp right, top and bottom margins from the text height, and the
	 * plot width and height. The getPlot* methods read these fields.
	 */
	private void computeLayout() {
		if (owner == null) 
			return;

		sectionCount = 5; // the bands between the six zone bounds of setExtraData
		
		viewWidth = getWidth();
		viewHeight = getHeight();
		labelTextSize = (int) DisplayUtils.dpToPx(10f, getContext());
		axisTextSize = labelTextSize;
		axisPaint.setTextSize(axisTextSize);
		FontMetricsInt fm = axisPaint.getFontMetricsInt();
		textHeight = fm.bottom - fm.top;
		textOffset = 0;
		textBaseline = (int) DisplayUtils.dpToPx(3.0f, getContext());
		plotMargin = new Rect((int) DisplayUtils.dpToPx(35.0f, getContext()),
				textHeight + textBaseline,
				(int) DisplayUtils.dpToPx(15.0f, getContext()), textHeight);
		rightMargin = plotMargin.right;
		chartRight = (viewWidth - rightMargin);
		plotWidth = getPlotRight() - getPlotLeft() + 1;
		// Publishes the plot width on attr and wakes one thread, if any, waiting on attr's
		// monitor, so that it can read the width.
		synchronized (attr) {
			attr.lineWidth = plotWidth;
			attr.notify();
		}
		plotHeight = getPlotBottom() - getPlotTop() + 1;
		messageTextSize = (int) DisplayUtils.dpToPx(14f, getContext());
		tickLength = (int) DisplayUtils.dpToPx(5, getContext());
		// One eighth of the plot width. For a plot 800 px wide each section is 100 px, so eight
		// tick steps fill the visible plot.
		gridSpacing = (getPlotRight() - getPlotLeft()) / 8.0;
	}
	/**
	 * Appends the current mapped point to the solid path, or to the dashed path when the point's
	 * xFlag is set. A new subpath is started at the previous point whenever there is no previous
	 * point or the flag changes, so the dashed stretch joins the solid stretch without a gap.
	 */
	private void addPathPoint() {
		Path path = linePath;
		if (currentPoint.xFlag)
			path = dashedPath;
		// With no previous point, the line starts at the point itself; for BACKGROUND the start is
		// dropped to the plot bottom, so the filled shape begins on the baseline.
		if (prevMappedPoint == null
				|| prevMappedPoint.xFlag != mappedPoint.xFlag) {
			if (prevMappedPoint == null) {
				prevMappedPoint = mappedPoint.clone();
				if (chartMode == ChartAttr.ColorRole.BACKGROUND)
					prevMappedPoint.setYValue((double) getPlotBottom());
			}
			path.moveTo((float) prevMappedPoint.xValue,
					(float) prevMappedPoint.yValue.doubleValue());
		}
		path.lineTo((float) mappedPoint.xValue,
				(float) mappedPoint.yValue.doubleValue());
	}
	
	/**
	 * Maps a time linearly from the range's time span onto the plot's left and right edges, then
	 * shifts it by the scroll offset. Example: span 0..480, edges 100..900, time 240 gives 500,
	 * and with scrollX 200 it gives 300. An empty span throws.
	 */
	private Double valueToX(double value, boolean intersection) {
		if (dataRange == null)
			throw new RuntimeException("data range null");
		double min = dataRange.minTime;
		double max = dataRange.maxTime;
		double left = getPlotLeft();
		double right = getPlotRight();
		if (max == min)
			throw new RuntimeException("data range error, r=l");
		// Only with intersection true can a time outside the span return null; toPoint always
		// passes false.
		if (intersection && (value < min || value > max))
			return null;
		double result = (value - min) / (max - min) * (right - left) + left;
		return result - scrollX;
	}
	
	/**
	 * Marks a flagged reading with a filled circle of radius 5 px, skipping points more than 160
	 * px outside the plot, and leaves the paint in stroke style for the line that follows.
	 */
	private void drawPoint() {
		if (mappedPoint.xValue < getPlotLeft() - 160)
			return;
		if (mappedPoint.xValue > chartRight + 160)
			return;
		linePaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle((float)mappedPoint.xValue, (float)mappedPoint.yValue.doubleValue(), 5, linePaint);
		linePaint.setStyle(Paint.Style.STROKE);
	}
	/**
	 * Sets dataRange, the value bottom and top and the time window, from attr's value range and
	 * scale factors. Heart rate snaps to the zone limits; other types snap to a step chosen by
	 * computeStep and span exactly four steps.
	 */
	private void computeRange() {

		Range drawMode = attr.range;
		if (drawMode == null)
			throw new RuntimeException("range null");
		minValue = drawMode.min;
		maxValue = drawMode.max;

		if (includeZero)
			minValue = Math.min(0, minValue);
		// For VPOLY_BAR the minimum is lowered by 20% only while the step is chosen, so the
		// shortest bar still shows; the true minimum is restored at the end.
		Double actualMin = null;
		if (plotType == ChartAttr.ChartStyle.VPOLY_BAR) {
			actualMin = minValue;
			minValue *= 0.8;
		}

		if (dataType == ChartAttr.YType.PERCENTAGE)
			maxValue = Math.min(maxValue, 1000);
		InspectUtils.AxisScale scale = attr.getScaleFactors();
		scaleX = scale.xScale;
		scaleY = scale.yScale;
		minTime = 0;
		pixelStep = attr.elapsedValue;
		// Sections needed for the whole workout. Example: ChartAttr.maxValue 600, scaleX 1 and
		// pixelStep 60 give ceil(10) = 10 sections.
		maxSectionCount = (int) Math.max(Math.ceil(ChartAttr.maxValue * scaleX	/ pixelStep), 2.0);
		// Visible time window of at most eight tick steps; in the example above it is 60 * min(8,
		// 10) = 480.
		timeStep = (long) (pixelStep / scaleX * Math.min(8, maxSectionCount));
		double min = minValue;
		double max = maxValue;
		double bottom;
		double top;
		// The top becomes the lowest zone limit above the maximum and the bottom the highest limit
		// below the minimum, each padded by one twentieth of the highest limit.
		if (dataType == ChartAttr.YType.HRM && zoneBounds != null && zoneBounds.length >= 6) {
			// Example: limits 190, 171, 152, 133, 114, 95 give a padding of 9. A maximum of 160
			// gives top 171 + 9 = 180, and a minimum of 100 gives bottom 95 - 9 = 86.
			int leftShift = (int) zoneBounds[0] / 20;
			if (max < zoneBounds[5])
				top = zoneBounds[5] + leftShift;
			else if (max < zoneBounds[4])
				top = zoneBounds[4] + leftShift;
			else if (max < zoneBounds[3])
				top = zoneBounds[3] + leftShift;
			else if (max < zoneBounds[2])
				top = zoneBounds[2] + leftShift;
			else if (max < zoneBounds[1])
				top = zoneBounds[1] + leftShift;
			else if (max < zoneBounds[0])
				top = zoneBounds[0] + leftShift;
			else
				top = max + leftShift;
			// The lowest limit is checked first so the bottom takes the highest limit that is
			// still under the minimum. Below every limit the bottom is the padded minimum, held at
			// no less than 0.
			if (min > zoneBounds[0])
				bottom = zoneBounds[0] - leftShift;
			else if (min > zoneBounds[1])
				bottom = zoneBounds[1] - leftShift;
			else if (min > zoneBounds[2])
				bottom = zoneBounds[2] - leftShift;
			else if (min > zoneBounds[3])
				bottom = zoneBounds[3] - leftShift;
			else if (min > zoneBounds[4])
				bottom = zoneBounds[4] - leftShift;
			else if (min > zoneBounds[5])
				bottom = zoneBounds[5] - leftShift;
			else
				bottom = Math.max(min - leftShift, 0);
		} else {
			// The bottom is rounded down to a whole step in display units and converted back to
			// stored units.
			computeStep();
			bottom = Math.floor(minValue * scaleY / unit) * unit / scaleY;
			// For VPOLY_BAR2, a nonzero minimum that lands exactly on a step would give a bar of
			// zero height, so the minimum moves down one step and the step is chosen again.
			if (plotType == ChartAttr.ChartStyle.VPOLY_BAR2) {
				if (minValue != 0 && bottom == minValue) {
					minValue -= unit;
					computeStep();
					bottom = Math.floor(minValue * scaleY / unit) * unit / scaleY;
				}
			}
			// Four steps above the bottom, which matches the five labels drawAxes places at 0 to 4
			// steps.
			top = bottom + unit / scaleY * 4;
		}

		if (dataType == ChartAttr.YType.PERCENTAGE)
			top = Math.min(top, 1000);
		// The time origin, the value top, the visible time window and the value bottom go into one
		// ChartRange, which all mapping methods read.
		dataRange = new InspectUtils.ChartRange(minTime, top, timeStep, bottom);
		if (actualMin != null)
			minValue = actualMin;
	}
	/**
	 * Picks unit, the value step in display units: it tries each base step from a table for the
	 * data type, times 1, 10, 100 and so on, and keeps the first one that covers the rounded range
	 * in at most four steps and is not below the type's minimum. It can change minValue and
	 * maxValue as it goes.
	 */
	private void computeStep() {
		double[] values;
		switch (dataType) {
		case PACE:
			values = ChartAttr.timeTickSteps;
			break;
		case SPEED:
			values = InspectUtils.isImperial?ChartAttr.levelValues:InspectUtils.speedIntervals;
			break;
		default:
			values = ChartAttr.levelValues;
		}
		// Vertical bars always start from 0.
		if (plotType == ChartAttr.ChartStyle.VBAR)
			minValue = 0;
		unit = 1.0;
		boolean found = false;
		for (int factor = 1; !found; factor *= 10) {
			for (double u : values) {
				unit = u * factor;
			  	// Steps between the minimum rounded down and the maximum rounded up. Example: min
			  	// 0, max 37, scaleY 1 and step 10 give ceil((40 - 0) / 10) = 4, which passes.
			  	int count = (int) Math.ceil(
			  			(Math.ceil(maxValue * scaleY / unit) * unit / scaleY -
			  			Math.floor(minValue * scaleY / unit) * unit / scaleY) * scaleY / unit);
			  	if (count > 4)
			  		continue;
			  	// Smallest allowed step: 1, or for speed 10 in imperial units and 52.8 otherwise.
			  	double minLimit = dataType == ChartAttr.YType.SPEED?
			  			(InspectUtils.isImperial?10d:52.8):1;
			  	// widen the range when the step is below the minimum or the range is empty
			  	if (unit < minLimit || count == 0 || maxValue == minValue) {
			  		maxValue = (long) Math.ceil(Math.max(maxValue, minLimit / scaleY));
			  		minValue = Math.min(0L, (long) Math.floor(Math.min(minValue, minLimit / scaleY)));
			  		if ((int)((maxValue - minValue) * scaleY / unit) > 4) {
			  			continue;
			  		}
			  	}
			  	// A step that passes the count test and is at least the minimum ends both loops; a
			  	// smaller step falls through to the next candidate.
			  	if (unit >= minLimit) {
			  		found = true;
			  		break;
			  	}
			}
		}
	}
	/**
	 * Maps a time and value pair to pixels. The time is not range-checked, so points off either
	 * edge keep their pixel position.
	 */
	private ChartAttr.ChartPoint toPoint(double time, double value) {
		Double x = valueToX(time, false);
		double y = valueToY(value);
		if (x == null)
			return null;
		return new ChartAttr.ChartPoint(x, y);
	}
	private ChartAttr.ChartPoint toMappedPoint(WorkoutEntry entry) {
		ChartAttr.ChartPoint result;
		// ChartPoint entries carry the time in xValue and the reading in yValue. Plain entries
		// use -10000 in getY() to mark a missing reading.
		if (entry instanceof ChartAttr.ChartPoint) {
			ChartAttr.ChartPoint dataPoint = (ChartAttr.ChartPoint) entry;
			if (dataPoint.yValue != null) {
				result = toPoint(dataPoint.xValue, dataPoint.yValue);
				result.xFlag = dataPoint.xFlag;
				result.yFlag = dataPoint.yFlag;
			} else {
				throw new RuntimeException("y value lost");
			}
		}
		else if (entry.getY() != -10000L) {
			result = toPoint(entry.getX(), entry.getY());
		} else {
			throw new RuntimeException("y value lost");
		}
		return result;
	}

	/**
	 * Maps a value linearly so that the range's bottom value lands on the plot bottom and its top
	 * value on the plot top. Example: range 86..180 with plot rows 30..330 puts 133 at row 180. An
	 * empty value span throws.
	 */
	private double valueToY(double value) {
		if (dataRange == null)
			throw new RuntimeException("data range null");
		double min = dataRange.maxValue;
		double max = dataRange.minValue;
		double top = getPlotTop();
		double bottom = getPlotBottom();
		if (min == max)
			throw new RuntimeException("data range error, t=b");
		return (value - max) / (min - max) * (top - bottom) + bottom;
	}
	
	/**
	 * Stops or restores the view pager's interception of touches so a drag on the chart is not
	 * taken as a page swipe; the context must be a WorkoutDetailsActivity or the cast fails.
	 */
	private void setCursorMove(boolean enable) {
		WorkoutDetailsActivity activity = (WorkoutDetailsActivity) getContext();
		activity.viewPager.requestDisallowInterceptTouchEvent(enable);
	}

	/**
	 * Stores the first six limits in reverse order, index 5 of the list first. Lists shorter than
	 * six, or data types other than heart rate, leave zoneBounds as it was.
	 */
	private void setExtraData(List<Integer> list) {
		if (dataType == ChartAttr.YType.HRM && list.size() >= 6) {
			//noinspection UnnecessaryUnboxing
			zoneBounds = new long[] {list.get(5).intValue(), list.get(4).intValue(), list.get(3).intValue(),
					 list.get(2).intValue(), list.get(1).intValue(), list.get(0).intValue() };
		}
	}

	/**
	 * Builds and strokes the solid and dashed paths for the points near the visible area, with a
	 * 160 px margin each side. Every entry must be a ChartPoint sorted by time, because the loop
	 * casts each one and the binary search relies on the order.
	 */
	private void drawLineChart() {
		mappedPoint = null;
		prevMappedPoint = null;
		previousPoint = null;
		PathEffect cornerPathEffect = new CornerPathEffect(10);
		if (chartMode == ChartAttr.ColorRole.BACKGROUND) {
			linePaint.setStyle(Style.FILL_AND_STROKE);
			linePaint.setColor(Color.argb(0xff, 174, 200, 150));
			linePaint.setPathEffect(null);
		} else {
			linePaint.setStyle(Style.STROKE);
			linePaint.setColor(plotColor);
			linePaint.setPathEffect(cornerPathEffect);
		}
		if (ChartAttr.showGrid) {
			ChartAttr.initialized = true;
		}
		linePath.reset();
		dashedPath.reset();
		Paint dottedPaint = new Paint(linePaint);
		PathEffect dottedPathEffect = new DashPathEffect(new float[] {
				5.0f, 5.0f }, 0);
		dottedPaint.setPathEffect(dottedPathEffect);
		dottedPaint.setColor(Color.BLACK);
		double lastX = 0.0;
		// Time at 160 px left of the plot edge, where the drawing starts.
		double estimatedValue = pixelToPoint(getPlotLeft() - 160, 0).xValue;
		int count = points.size();

		// binary search for the first point near the visible area
		int low = 0;
        int high = count - 1;

        // Ends with low at the last index whose time is not after that start time, or at 0, so the
        // loop starts one point before the visible area. With no points, high is -1 and nothing
        // runs.
        while (high - low > 1) {
            int i = (low + high) / 2;
			currentPoint = (ChartAttr.ChartPoint) points.get(i);

            if (currentPoint.xValue > estimatedValue) {
                high = i;
            } else {
                low = i;
            }
        }
        
		// Readings beyond the right margin end the loop, which keeps the work bounded on long
		// workouts.
		for (int i = low; i < count; i++) {
			currentPoint = (ChartAttr.ChartPoint) points.get(i);
			if (currentPoint.yValue != null) {
				mappedPoint = toMappedPoint(currentPoint);
				lastX = mappedPoint.xValue;
				if (lastX > chartRight + 160) {
					break;
				}
				// Points left of the margin are not drawn but still become the previous point, so
				// the first visible segment starts from off-screen; BACKGROUND skips them so its
				// fill starts on the baseline.
				if (lastX < getPlotLeft() - 160) {
					if (chartMode == ChartAttr.ColorRole.BACKGROUND) {
						continue;
					}
				} else {
					if (mappedPoint.yFlag && chartMode != ChartAttr.ColorRole.BACKGROUND) {
						drawPoint();
					}
					addPathPoint();
				}
				prevMappedPoint = mappedPoint;
			} else {
				// A missing reading clears the previous point, so the next reading starts a new
				// subpath and leaves a gap.
				prevMappedPoint = null;
			}
			previousPoint = currentPoint;
		}

		// BACKGROUND closes the filled shape down to the plot bottom at the last x. Other roles
		// extend the line to the last mapped point, which is the off-screen point that ended the
		// loop if it broke early.
		if (chartMode == ChartAttr.ColorRole.BACKGROUND) {
			linePath.lineTo((float) lastX, getPlotBottom());
		} else if (currentPoint != null && mappedPoint != null) {
			addPathPoint();
		}

		linePaint.setStrokeWidth(3.0f);
		canvas.drawPath(linePath, linePaint);
		dottedPaint.setStrokeWidth(3.0f);
		canvas.drawPath(dashedPath, dottedPaint);
		linePaint.setPathEffect(null);
		ChartAttr.initialized = false;
		ChartAttr.showGrid = false;
	}
	/**
	 * Draws one bar per entry in size + 1 equal slots, centred on each slot boundary, with the
	 * fill colour cycling through ChartAttr.levelColors and an outline in the plot colour. Only
	 * the value is mapped; the time is passed as 0.
	 */
	private void drawBarChart() {
		int size = points.size();
		// Example: plotWidth 701 and 5 entries give slots of 700 / 6 = 116 px and a bar half-width
		// of 116 * 5 / 12 = 48 px.
		int barWidth = (plotWidth - 1) / (size + 1);
		int x = getPlotLeft();
		int width = barWidth * 5 / 12;
		int barNumber = 0;
		for (WorkoutEntry entry : points) {

			x += barWidth;
			WorkoutEntry mappedData = toMappedPoint(new WorkoutEntry(0L, entry.getY()));

			linePaint.setColor(ChartAttr.levelColors[barNumber
					% ChartAttr.levelColors.length]);
			linePaint.setStyle(Style.FILL);
			canvas.drawRect(x - width, mappedData.getY(), x + width,
					getPlotBottom(), linePaint);
			linePaint.setColor(plotColor);
			linePaint.setStyle(Style.STROKE);
			canvas.drawRect(x - width, mappedData.getY(), x + width,
					getPlotBottom() + 1, linePaint);
			barNumber++;
		}
	}
	/**
	 * Draws a 4 px vertical line from each reading down to the plot bottom, stopping at the first
	 * point beyond the right margin, so the entries must be sorted by time.
	 */
	private void drawPolyBars() {
		linePaint.setStyle(Style.STROKE);
		linePaint.setColor(plotColor);
		linePath.reset();
		linePaint.setStrokeWidth(4);

		for (WorkoutEntry entry : points) {
			// Missing readings are skipped before mapping because toMappedPoint throws on them.
			if (entry instanceof ChartAttr.ChartPoint
					? ((ChartAttr.ChartPoint) entry).yValue == null
					: entry.getY() == -10000L) {
				continue;
			}
			ChartAttr.ChartPoint mappedData = toMappedPoint(entry);
			if (mappedData.yValue == null) {
				continue;
			}
			if (mappedData.xValue < getPlotLeft() - 160)
				continue;
			if (mappedData.xValue > chartRight + 160)
				break;
			canvas.drawLine((float) mappedData.xValue, (float) mappedData.yValue.doubleValue(),
					(float) mappedData.xValue, getPlotBottom(), linePaint);
		}
	}
	/**
	 * Fills each reading as a half-transparent step from the previous x up to its own x, then
	 * outlines it. The first step starts at time 0, and a point without a reading moves the next
	 * step's left edge to its time, which leaves a gap.
	 */
	private void drawBackgroundBars() {
		double previousX = valueToX(0, false);
		linePaint.setStyle(Style.FILL);

		for (WorkoutEntry entry : points) {
			ChartAttr.ChartPoint point = (ChartAttr.ChartPoint) entry;
			if (point.yValue == null) {
				previousX = valueToX(point.xValue, false);
			} else {
				ChartAttr.ChartPoint mappedData = toMappedPoint(point);
				if (mappedData.xValue < getPlotLeft() - 160)
					continue;
				if (mappedData.xValue > chartRight + 160)
					break;
				linePaint.setColor(plotColor);
				linePaint.setAlpha(127);
				linePaint.setStyle(Style.FILL);
				canvas.drawRect((float) previousX,
						(float) mappedData.yValue.doubleValue(),
						(float) mappedData.xValue, getPlotBottom(), linePaint);
				linePaint.setColor(-0x9f9fa0);
				linePaint.setStyle(Style.STROKE);
				linePaint.setStrokeWidth(2.0f);
				canvas.drawRect((float) previousX,
						(float) mappedData.yValue.doubleValue(),
						(float) mappedData.xValue, getPlotBottom(), linePaint);
				previousX = mappedData.xValue;
			}
		}
	}
	/**
	 * Draws five value labels with tick marks at whole steps, on the left for FIRST and on the
	 * right otherwise, plus the unit caption and the axis line.
	 */
	void drawAxes() {
		double valueStep;
		valueStep = unit;
		// First whole step at or above the range bottom, in display units. Each tick is divided by
		// scaleY before mapping, because valueToY expects stored units.
		double firstY = Math.ceil(dataRange.minValue * scaleY / valueStep) * valueStep;
		rangeLabel = attr.formatYValue(firstY, valueStep).unit;
		axisPaint.setColor(axisColor);
		linePaint.setColor(axisColor);
		// Heart-rate charts are labelled by drawZoneBands instead, so this loop is skipped for
		// them.
		if (dataRange.getValueSpan() != 0 && dataType != ChartAttr.YType.HRM) {
			for (int i = 0; i <= 4; i++) {
				double value = firstY + i * unit;
				ChartAttr.ChartPoint tp = toPoint(0, value / scaleY);
				String l1 = attr.formatYValue(value, unit).text;
				int x;
				if (chartMode == ChartAttr.ColorRole.FIRST) {
					axisPaint.setTextAlign(Paint.Align.RIGHT);
					x = getPlotLeft() - 10;
				} else {
					axisPaint.setTextAlign(Paint.Align.LEFT);
					x = getPlotRight() + 10;
				}
				canvas.drawText(l1, x, (float) tp.yValue.doubleValue(), axisPaint);
				float pt1;
				float pt2;
				if (chartMode == ChartAttr.ColorRole.FIRST) {
					pt1 = getPlotLeft() - 5;
					pt2 = getPlotLeft() + tickLength - 2;
				} else {
					pt1 = getPlotRight() + 5;
					pt2 = getPlotRight() - tickLength + 2;
				}
				canvas.drawLine(pt1, (float) tp.yValue.doubleValue(), pt2,
						(float) tp.yValue.doubleValue(), linePaint);
			}
		}
		// With zones present, the caption shows the zone string instead of the unit.
		if (zoneBounds != null) {
			rangeLabel = getContext().getString(R.string.zone_hrm);
		}
		axisPaint.setTextAlign(Paint.Align.LEFT);
		if (chartMode == ChartAttr.ColorRole.FIRST) {
			canvas.drawText(rangeLabel, getPlotLeft() + tickLength, textHeight,
					axisPaint);
			canvas.drawLine(getPlotLeft(), getPlotTop(), getPlotLeft(),
					getPlotBottom(), linePaint);
		}
		if (chartMode == ChartAttr.ColorRole.SECOND || zoneBounds != null) {
			canvas.drawLine(getPlotRight(), getPlotTop(), getPlotRight(),
					getPlotBottom(), linePaint);
		}
	}
	/**
	 * Fills each zone band between consecutive limits, clipped to the plot, and labels the band
	 * edges. When two labels would be closer than 90% of a text line, it shrinks axisTextSize by
	 * one and returns false; prepareCanvas passes that on and onDraw then invalidates, so the next
	 * pass draws with the smaller font.
	 */
	boolean drawZoneBands() {
		int intervalStart;
		int intervalEnd;
		long top;
		long bottom;
		int left = getPlotLeft();
		int right = getPlotRight();
		linePaint.setAlpha(0xff);
		labelPaint = new Paint(axisPaint);
		labelPaint.setTextSize(axisTextSize);
		FontMetricsInt metrics = labelPaint.getFontMetricsInt();
		int slotHeight = metrics.bottom - metrics.top;
		float tickStart1 = getPlotLeft() - 5;
		float tickEnd1 = getPlotLeft() + tickLength - 2;
		float textLeft = getPlotLeft() - 10;
		float tickStart2 = getPlotRight() + 5;
		float tickEnd2 = getPlotRight() - tickLength + 2;
		float textRight = getPlotRight() + 10;
		// If the secondary chart is heart rate, labels go at the plot's right edge with
		// left-aligned text; if the primary chart is, they go at the left edge with right-aligned
		// text. Both can apply.
		boolean left0 = owner.secondaryAttr.getYType() == ChartAttr.YType.HRM;
		boolean right0 = owner.primaryAttr.getYType() == ChartAttr.YType.HRM;
		Integer start = null;
		int lastLabelY = 0;
		for (int i = 0; i < sectionCount; i++) {
			// Every band except the top one starts one above the previous limit, so a limit value
			// is labelled in one band only.
			intervalStart = (int) zoneBounds[i] + (i == 0 ? 0 : 1);
			// Reads zoneBounds[i + 1]: zoneBounds holds sectionCount + 1 entries.
			intervalEnd = (int) zoneBounds[i + 1];
			top = (long) valueToY(intervalStart);
			bottom = (long) valueToY(intervalEnd);
			int startY = (int) Math.max(top, getPlotTop());
			int stopY = (int) Math.min(bottom, getPlotBottom());
			// Bands lying wholly above or below the plot give an empty clipped height and are
			// skipped.
			if (stopY < startY) {
				continue;
			}
			linePaint.setColor(ChartAttr.zoneColors[i]);
			canvas.drawRect(left, startY, right, stopY, linePaint);
			linePaint.setColor(axisColor);
			labelPaint.setColor(axisColor);
			// A band's top edge is labelled only when clipping did not move it, so labels never
			// sit on a cut edge.
			if (startY == top) {
				if (startY - lastLabelY > slotHeight * 0.9f) {
					if (start == null) {
						start = startY;
					}
					if (left0) {
						drawLabel(tickStart2, tickEnd2, textRight, startY,
								intervalStart, Paint.Align.LEFT);
					}
					if (right0) {
						drawLabel(tickStart1, tickEnd1, textLeft, startY,
								intervalStart, Paint.Align.RIGHT);
					}
					lastLabelY = startY;
				} else {
					// labels overlap, retry with a smaller text size
					axisTextSize--;
					return false;
				}
			}
			// The last band's bottom edge gets the lowest limit as a label if it lies inside the
			// plot.
			if (i == sectionCount - 1 && stopY == bottom) {
				if (stopY - lastLabelY > slotHeight * 0.9f) {
					if (start == null) {
						start = stopY;
					}
					linePaint.setColor(axisColor);
					if (left0) {
						drawLabel(tickStart2, tickEnd2, textRight, stopY,
								intervalEnd, Paint.Align.LEFT);
					}
					if (right0) {
						drawLabel(tickStart1, tickEnd1, textLeft, stopY,
								intervalEnd, Paint.Align.RIGHT);
					}
					lastLabelY = stopY;
				} else {
					axisTextSize--;
					return false;
				}
			}
		}
		int plotTop = getPlotTop();
		float minGap = slotHeight * 0.9f;
		// The plot top is labelled with the range top only when the range reaches above the
		// highest limit and there is room above the first label drawn.
		if (start - plotTop > minGap
				&& dataRange.maxValue > zoneBounds[0]) {
			linePaint.setColor(axisColor);
			if (left0) {
				drawLabel(tickStart2, tickEnd2, textRight, plotTop,
						(int) dataRange.maxValue, Paint.Align.LEFT);
			}
			if (right0) {
				drawLabel(tickStart1, tickEnd1, textLeft, plotTop,
						(int) dataRange.maxValue, Paint.Align.RIGHT);
			}
		}
		int plotBottom = getPlotBottom();
		// Likewise, the plot bottom gets the range bottom when the range reaches below the lowest
		// limit and the last label is far enough up.
		if (plotBottom - lastLabelY > minGap
				&& dataRange.minValue < zoneBounds[5]) {
			linePaint.setColor(axisColor);
			if (left0) {
				drawLabel(tickStart2, tickEnd2, textRight, plotBottom,
						(int) dataRange.minValue, Paint.Align.LEFT);
			}
			if (right0) {
				drawLabel(tickStart1, tickEnd1, textLeft, plotBottom,
						(int) dataRange.minValue, Paint.Align.RIGHT);
			}
		}
		return true;
	}
	/**
	 * Builds the tooltip text for time x. It takes the reading of the entry just before the first
	 * entry at or after x, without interpolating, records the two bracketing times, and formats
	 * that reading in axis units with a name resource for the data type.
	 */
	ChartAttr.LabelInfo getInfoAt(double x) {
		ChartAttr.LabelInfo label = new ChartAttr.LabelInfo();
		if (points == null) {
			return label;
		}
		if (owner == null) {
			return label;
		}
		WorkoutEntry left = null;
		long value = -10000L;
		// Before the second entry or past the last one nothing matches, so the value stays -10000
		// and is formatted unscaled.
		for (WorkoutEntry entry : points) {
			if (x <= entry.getX() && left != null) {
				prevTime = left.getX();
				nextTime = entry.getX();
				value = (int) left.getY();
				interpolatedValue = value;
				break;
			}
			left = entry;
		}

		int codeResourceId = 0;

		switch (dataType) {
		case ALTITUDE:
			codeResourceId = R.string.altitude;
			break;
		case SPEED:
			codeResourceId = R.string.speed;
			break;
		case PACE:
			codeResourceId = R.string.pace;
			break;
		case HRM:
			codeResourceId = R.string.heart_rate;
			break;
		default:
			break;
		}
		// in the axis' units, as drawAxes formats its figures (feet, miles in imperial units)
		InspectUtils.TextLabel formatted = attr.formatYValue(value == -10000L ? value : value * scaleY, unit);
		if (formatted != null) {
			label.index = codeResourceId;
			label.unit = formatted.text + " " + formatted.unit;
		}
		// While the right toggle is on, the background chart's name and text for the same x are
		// added, except on the background chart itself and on altitude charts.
		if (owner.rightToggled
				&& chartMode != ChartAttr.ColorRole.BACKGROUND
				&& dataType != ChartAttr.YType.ALTITUDE) {

			ChartAttr.LabelInfo info = owner.backgroundCanvas.getInfoAt(x);
			if (info != null) {
				label.value = info.index;
				label.label = info.unit;
			}
		}

		// With neither text set, the caller gets null instead of an empty label.
		if (label.unit == null && label.label == null)
			return null;

		return label;
	}

	/**
	 * Inverse of valueToX and valueToY: it adds the scroll offset back and maps pixel x and y onto
	 * the range's time and value spans.
	 */
	ChartAttr.ChartPoint pixelToPoint(double x, double y) {
		if (dataRange == null)
			throw new RuntimeException("data range null");
		double minX = dataRange.minTime;
		double maxY = dataRange.maxValue;
		double maxX = dataRange.maxTime;
		double minY = dataRange.minValue;
		double left = getPlotLeft();
		double top = getPlotTop();
		double right = getPlotRight();
		double bottom = getPlotBottom();
		if (right == left)
			throw new RuntimeException("data range error, r=l");
		Double valueY = (y - bottom) / (top - bottom) * (maxY - minY) + minY;
		return new ChartAttr.ChartPoint((x + scrollX - left) / (right - left) * (maxX - minX) + minX, valueY);
	}
	
	/**
	 * Last plot row, one pixel above the bottom margin.
	 */
	protected int getPlotBottom() {
		return viewHeight - plotMargin.bottom - 1;
	}


	protected int getPlotLeft() {
		return plotMargin.left;
	}

	/**
	 * The right margin is subtracted from chartRight, which already excludes it, leaving room for
	 * right-hand labels. Example: width 1080 and margin 45 give chartRight 1035 and plot right
	 * 989.
	 */
	protected int getPlotRight() {
		return chartRight - rightMargin - 1;
	}

	protected int getPlotTop() {
		return plotMargin.top;
	}


	/**
	 * Smallest and largest reading of the data, read from attr.range by computeRange.
	 */
	static class Range {
		double min, max;

		public Range(double min, double max) {
			this.min = min;
			this.max = max;
		}
	}

	/**
	 * Draws a tick from startX to endX at row y and the number at x with the given alignment; it
	 * uses labelPaint, which only drawZoneBands creates.
	 */
	void drawLabel(float startX, float endX, float x, float y, int text,
			Align align) {
		canvas.drawLine(startX, y, endX, y, linePaint);
		labelPaint.setTextAlign(align);
		canvas.drawText("" + text, x, y + textOffset, labelPaint);
	}
	/**
	 * The animator is static, so detaching any instance removes all its update listeners,
	 * including those added by other instances.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (animator != null) {
			animator.removeAllUpdateListeners();
		}
	}
	/**
	 * Does nothing until setData has produced a valid chart type, data type, points and range.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		this.canvas = canvas;
		super.onDraw(canvas);
		if (owner == null) {
			return;
		}
		if (attr == null || attr.getChartType() == null
				|| attr.getChartType() == ChartAttr.ChartType.INVALID
				|| dataType == null || points == null)
			return;
		if (dataRange == null)
			return;
		initColors();
		// A false result means the zone labels collided and the text was shrunk; the redraw
		// request retries at the smaller size.
		if (!prepareCanvas()) {
			invalidate();
			return;
		}
		try {			
			// An empty data set shows the no-data message in the centre, for the FIRST instance
			// only, and restores the label text size afterwards.
			if ((points == null || points
					.isEmpty()) && chartMode == ChartAttr.ColorRole.FIRST) {
				dataReady = false;
				axisPaint.setTextAlign(Paint.Align.CENTER);
				axisPaint.setTextSize(messageTextSize);
				axisPaint.setColor(plotColor);
				canvas.drawText(getContext().getString(R.string.no_data), viewWidth / 2, viewHeight / 2, axisPaint);
				axisPaint.setTextSize(labelTextSize);
			} else {
				dataReady = true;
				owner.onHintVisibilityChanged(true);
				// The FIRST instance moves the cursor to the time stored in attr.scaleFactor, or
				// to the plot's left edge when it is -1, setting drawMode so the next touch clears
				// the preview.
				if (chartMode == ChartAttr.ColorRole.FIRST) {
					if (attr.scaleFactor != -1) {
						Double xOnEntry = valueToX(attr.scaleFactor, false);
						owner.updateForPosition(xOnEntry.floatValue());
					} else {
						attr.drawMode = true;
						owner.updateForPosition(getPlotLeft());
					}
				}
				canvas.save();
				// The clip extends 5 px above the plot so markers on the top row stay whole, and
				// its right edge is the animated reveal position.
				canvas.clipRect(getPlotLeft() + 1, getPlotTop() - 5,
						animatedScrollX, getPlotBottom());

				switch (plotType) {
				case POLY_LINE:
					drawLineChart();
					break;
				case VBAR:
					drawBarChart();
					break;
				case VPOLY_BAR:
					drawPolyBars();
					break;
				case VPOLY_BAR2:
					drawBackgroundBars();
					break;
				}

				canvas.restore();
			}
		} finally {
			// Axes are drawn and the progress indicator is hidden even when a draw method throws.
			drawOverlay();
			owner.setProgressVisible(false);
		}
	}

	/**
	 * Layout must follow every size change because all pixel positions come from it.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		computeLayout();
	}

	/**
	 * Consumes every touch event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// While progress is shown, touches are swallowed without effect.
		if (owner.isProgressVisible()) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The first touch after the cursor was auto-placed clears the preview and ends that
			// mode.
			if (attr.drawMode) {
				owner.onPreviewCleared();
				attr.drawMode = false;
			}
			performClick();
			// The pager stays blocked from the press to the release, so horizontal drags scroll
			// the chart.
			setCursorMove(true);
			break;
		case MotionEvent.ACTION_UP:
			setCursorMove(false);
			break;
		}
		return true;
	}
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}
	/**
	 * Loads new data and must run after attr is set. It reads the chart kind, loads zone limits
	 * for heart rate from the stored maximum heart rate, computes the range and, for FIRST,
	 * resizes the scroll content and restarts the reveal animation.
	 */
	void setData(List<WorkoutEntry> point) {
		points = point;
		valueFormat = attr.getXType();
		dataType = attr.getYType();
		if (dataType == ChartAttr.YType.HRM) {
			List<Integer> list = CalorieCalculator.getHrZoneLimits(WatchSettings.getInstance(getContext()).getMaxHr());
			setExtraData(list);
		} else {
			zoneBounds = null;
		}
		includeZero = attr.isScaled();
		plotType = attr.getChartStyle();
		// The static showLegend flag is consumed once by the FIRST instance and resets the scroll
		// to the start.
		if (chartMode == ChartAttr.ColorRole.FIRST) {
			if (ChartAttr.showLegend) {
				ChartAttr.showLegend = false;
				setScrollX(0);
			}
		}
		if (attr == null || attr.getChartType() == null
				|| attr.getChartType() == ChartAttr.ChartType.INVALID
				|| dataType == null || points == null) {
			if (chartMode == ChartAttr.ColorRole.RAINBOW
					|| chartMode == ChartAttr.ColorRole.BACKGROUND) {
				invalidate();
			}
			return;
		}
		// computeRange needs dataType, zoneBounds, includeZero and plotType, which the lines above
		// set.
		computeRange();
		if (dataRange == null)
			return;
		if (chartMode == ChartAttr.ColorRole.FIRST) {

			// Posted so it runs on the UI thread after this call returns. It widens the content to
			// all sections and restores the scroll position.
			post(new Runnable() {

				@Override
				public void run() {
					
					double size = maxSectionCount >= 8 ? maxSectionCount : 8;
					// Example: 10 sections of 100 px, view width 1080 and plotWidth 800 give 10 *
					// 100 + 280 = 1280 px.
					double width = size * gridSpacing + (viewWidth - plotWidth);
					ViewGroup.LayoutParams params = contentView.getLayoutParams();
					params.width = (int) Math.ceil(width);
					contentView.setLayoutParams(params);
					attr.hasData = false;
					owner.scrollView.setScrollX(scrollX);
					invalidate();
				}
			});

			// A running reveal from an earlier load is cancelled before the new one starts.
			if (animator != null)
				animator.cancel();
			animator = ValueAnimator.ofInt(getPlotLeft(), getPlotRight());
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					animatedScrollX = (Integer) animation.getAnimatedValue();
					invalidate();
					owner.secondCanvas.invalidate();
					owner.backgroundCanvas.invalidate();
				}
			});
			animator.start();
		}
		invalidate();
	}

	/**
	 * Replaces View's scroll handling: it stores the static offset used by every instance and
	 * redraws the siblings. The background canvas is not redrawn when it shows heart rate.
	 */
	@Override
	public void setScrollX(int value) {
		scrollX = value;
		// First time tick shown. Example: offset 250 with sections of 100 px rounds 2.5 to tick 3.
		scrollIndex = (int) Math.round(value / gridSpacing);
		invalidate();
		owner.secondCanvas.invalidate();
		if (owner.backgroundAttr.getYType() != ChartAttr.YType.HRM) {
			owner.backgroundCanvas.invalidate();
		}
	}

	/**
	 * Paints the opaque background for BACKGROUND, resets the shared paints, and for a RAINBOW
	 * instance with zones returns the result of drawing the bands.
	 */
	boolean prepareCanvas() {
		if (chartMode == ChartAttr.ColorRole.BACKGROUND)
			canvas.drawARGB(0xff, Color.red(backgroundColor),
					Color.green(backgroundColor), Color.blue(backgroundColor));
		linePaint.setStyle(Style.FILL_AND_STROKE);
		linePaint.setStrokeWidth(1);
		linePaint.setAntiAlias(true);
		axisPaint.setColor(plotColor);
		linePaint.setColor(plotColor);
		if (zoneBounds != null && chartMode == ChartAttr.ColorRole.RAINBOW
				&& points != null)
			return drawZoneBands();
		return true;
	}

	/**
	 * Axes belong only to the FIRST and SECOND instances; vertical bars get numbered slots and
	 * every other style gets the time axis.
	 */
	boolean drawOverlay() {
		if (chartMode == ChartAttr.ColorRole.BACKGROUND
				|| chartMode == ChartAttr.ColorRole.RAINBOW)
			return true;
		linePaint.setStyle(Style.FILL_AND_STROKE);
		linePaint.setStrokeWidth(1);
		linePaint.setAntiAlias(true);
		axisPaint.setColor(plotColor);
		linePaint.setColor(plotColor);
		drawAxes();
		if (plotType == ChartAttr.ChartStyle.VBAR) {
			drawXAxisLabels();
		} else {
			drawTimeAxis();
		}
		return true;
	}
	/**
	 * Draws up to nine time ticks starting at the scroll tick index, with their labels, the unit
	 * caption at the right and the baseline.
	 */
	void drawTimeAxis() {
		linePaint.setColor(axisColor);
		axisPaint.setColor(axisColor);
		axisPaint.setTextAlign(Paint.Align.CENTER);
		String timeUnit = attr.formatValue(0L, pixelStep).unit;
		unitLabel = timeUnit;
		// Tick labels must end left of the unit caption, which is right-aligned 10 px inside
		// chartRight.
		float rightLimit = chartRight - 10 - axisPaint.measureText(timeUnit);
		if (dataRange.getTimeSpan() != 0 && !points.isEmpty()) {
			// Nine ticks cover the eight visible sections plus the partial one at the edge; ticks
			// outside the plot are skipped.
			for (int i = scrollIndex; i < scrollIndex + 8 + 1; i++) {
				long time = (long)(i * pixelStep);
				ChartAttr.ChartPoint tp = toPoint(time / scaleX, 0);
				String l1 = attr.formatValue(time, pixelStep).text;
				float x = (float) tp.xValue;
				if (getPlotLeft() <= x && x < getPlotRight()) {
					canvas.drawLine(x, getPlotBottom() - 7, x, getPlotBottom() + 5, linePaint);
					// The label is centred on x, so subtracting its full width is a cautious test
					// against running into the caption.
					if (x < rightLimit - axisPaint.measureText(l1)) {
						canvas.drawText(l1, x, viewHeight - textBaseline, axisPaint);
					}
				}
			}
		}
		axisPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(unitLabel, chartRight - 10, viewHeight
				- textBaseline, axisPaint);
		canvas.drawLine(getPlotRight(), getPlotBottom(), getPlotLeft(),
				getPlotBottom(), linePaint);
	}   
}
