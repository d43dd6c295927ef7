/*
 * Holds the state of the inspect screen plus the tables and helpers that turn raw activity values
 * into chart settings and display text. A page type and a view mode pick a chart type, and the
 * value kind, time scale and drawing style all follow from that chart type; the value kind and the
 * metric/US flag then choose scale factors and unit strings for labels. PointSeries averages raw
 * time points into evenly spaced, gap-marked samples using the shared sample-interval index, and
 * PeriodCache builds and caches one labelled ChartEntry per day, week or month index. Only view
 * mode, page, debug flag, zoom, display flags and sort order survive parceling, and they are
 * written and read back in one fixed order.
 */
package com.pelvador.ilife.ui.inspect;

import com.pelvador.ilife.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.TimeRange;

import app.log.Logger;
import app.util.CommonUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Per-screen inspect settings and cached chart data, parcelable so the display choices can be
 * restored; the statics (units, interval index, label tables) are shared by every instance.
 */
@SuppressLint("DefaultLocale")
public class InspectAttr extends InspectUtils implements Parcelable {

	public static final String LOG_TAG = InspectAttr.class.getName();

	/**
	 * Colours are packed ARGB ints; lineColors reuses the third bar colour so both chart styles
	 * share it.
	 */
	static final int[] barColors = new int[] { -307952, -277501, -6890995 };
	static final int[] lineColors = new int[] { -277974, -16724231, -16740120, barColors[2], -4539718 };

	static final double[] distanceSteps = new double[] { 1, 2, 4, 5, 10, 20, 40, 50, 100, 150, 200, 250, 300,
			400, 500, 1000, 2000, 3000 };
	/**
	 * Candidate axis steps in seconds, from one hour up to thirty days, built as products of 60
	 * and 24 so each entry reads as its length.
	 */
	static final double[] timeSteps = new double[] { 60 * 60, 2 * 60 * 60, 5 * 60 * 60, 10 * 60 * 60,
			20 * 60 * 60, 24 * 60 * 60, 2 * 24 * 60 * 60, 5 * 24 * 60 * 60, 10 * 24 * 60 * 60,
			20 * 24 * 60 * 60, 30 * 24 * 60 * 60 };
	/**
	 * Candidate steps in seconds from one minute to thirty minutes.
	 */
	static final double[] minuteSteps = new double[] { 60, 2 * 60, 5 * 60, 10 * 60, 20 * 60, 30 * 60 };

	/**
	 * Joins the text and unit of distanceValue with a single space, so the unit choice (km/m or
	 * mi/ft) follows the same thresholds as distanceValue.
	 */
	public static String formatDistance(final long value) {
		final TextLabel dist = distanceValue(value);
		return String.format("%s %s", dist.text, dist.unit);
	}

	InspectFragment host;

	// Source data
	InspectAttr.PeriodCache dayCache = new PeriodCache();
	/**
	 * Read by currentPeriod, which takes the period unit from this cache rather than from
	 * dayCache.
	 */
	InspectAttr.PeriodCache weekCache = new PeriodCache();
	long lastSelected = -1;

	ChartEntry selected = null;

	List<DailyRecord> records;
	DailyRecord currentRecord;
	PointSeries pointSeries;
	HistoryMode historyMode;
	long lastTime;
	long focusTime;
	PageType pageType;
	ViewMode viewMode;
	boolean debugMode;
	double zoomLevel;
	boolean showUnits;
	boolean showTotal;
	int sortOrder;

	InspectAttr() {
	}

	/**
	 * Tab pages; index() and pageForTab are inverse mappings, except that sleep and duration share
	 * tab 3 and PAGE_MAX maps to -1.
	 */
	public static enum PageType {
		PAGE_STEP, PAGE_COLORIE, PAGE_SLEEP, PAGE_DURATION, PAGE_DISTANCE, PAGE_WEIGHT, PAGE_HRATE, PAGE_MAX,

		;
		public int index() {
			switch (this) {
			case PAGE_STEP:
				return 0;
			case PAGE_COLORIE:
				return 1;
			case PAGE_DISTANCE:
				return 2;
			case PAGE_SLEEP:
			case PAGE_DURATION:
				return 3;
			case PAGE_HRATE:
				return 4;
			case PAGE_WEIGHT:
				return 5;
			default:
				break;
			}
			return -1;
		}

		public static PageType pageForTab(final InspectFragment host, final int tabIndex) {
			switch (tabIndex) {
			case 0:
				return PAGE_STEP;
			case 1:
				return PAGE_COLORIE;
			case 2:
				return PAGE_DISTANCE;
			case 3:
				// Tab 3 shows sleep in daily browsing and workout duration otherwise, so the same
				// tab yields two different pages.
				return host.getBrowseMode() == HistoryMode.DAILY_HISTORY ? PAGE_SLEEP : PAGE_DURATION;
			case 4:
				return PAGE_HRATE;
			case 5:
				return PAGE_WEIGHT;
			default:
				break;
			}
			// Any tab outside 0..5 gives null, which callers must handle before switching on the
			// result.
			return null;
		}
	}

	public static enum HistoryMode {
		WORKOUT_HISTORY, DAILY_HISTORY
	}

	/**
	 * Chart type: domain & value
	 * */
	static enum ChartType {
		STEP_VS_TIME,

		CALORIE_VS_TIME,

		SLEEP_VS_TIME,

		DISTANCE_VS_TIME,

		SLEEP_VS_TIME_DEBUG,

		HRATE_VS_TIME,

		STEP_VS_PERIOD,

		CALORIE_VS_PERIOD,

		SLEEP_VS_PERIOD,

		DISTANCE_VS_PERIOD,

		WEIGHT_VS_PERIOD,

		HRATE1_VS_PERIOD,

		HRATE2_VS_PERIOD,

		STEP_VS_SUMMARY,

		CALORIE_VS_SUMMARY,

		SLEEP_VS_SUMMARY,

		DISTANCE_VS_SUMMARY,

		WEIGHT_VS_SUMMARY,

		HRATE_VS_SUMMARY,

		DURATION_VS_SUMMARY,

		INVALID_VALUE
	}

	public static enum ValueKind {
		Step, Calorie, TIME, HRateTime, Distance, Weight, HRate, None
	}

	public static enum TimeScale {
		Hour, Day, None
	}

	static enum ChartStyle {
		VBar, VBlock, VZONEBAR, POLY_LINE, HBar, H2Bar, HZONEBAR
	}

	/**
	 * Returns an AxisScale whose base is always 1 and whose factor converts a raw value into
	 * display units for distance and weight, chosen by the metric flag; every other kind, or a
	 * null kind, keeps factor 1. Example: a raw distance of 10000 becomes 100.0 in metric and
	 * about 328.08 in US units. The time scale argument does not affect the result.
	 */
	public static AxisScale unitFactor(final TimeScale timeScale, final ValueKind type) {

		double factor = 1;
		// The metric branch only runs when a kind is given; a null kind in metric mode falls to
		// the else branch.
		if (metricUnits && type != null) {
			switch (type) {
			case Distance:
				factor = 0.01;
				break;
			case Weight:
				factor = 0.001;
				break;
			default:
				break;
			}
		}
		else { // US units
			// A null kind in either unit system reaches this branch and keeps factor 1.
			if (type != null) {
				switch (type) {
				case Distance:
					factor = 0.032808399;
					break;
				case Weight:
					factor = 0.00220462262;
					break;
				default:
					break;
				}
			}
		}
		final AxisScale scale = new AxisScale();
		scale.base = 1;
		scale.factor = factor;
		return scale;

	}

	static boolean unitsReady = false;

	/**
	 * The four interval arrays and intervalLabels are indexed in parallel by intervalIndex, so all
	 * must keep the same length (eight entries) and order.
	 */
	static final int[] sampleIntervals = new int[] { 10, 30, 1 * 60, 10 * 60, 30 * 60, 60 * 60, 2 * 60 * 60,
			4 * 60 * 60 };
	/**
	 * English defaults, replaced with localized text by initLabels.
	 */
	static String[] intervalLabels = new String[] { "10 sec", "30 sec", "1 min", "10 min", "30 min",
			"1 hour", "2 hour", "4 hour" };

	/**
	 * Divisor paired with each sample interval; spacingRatio divides interval by spacing to get
	 * the seconds covered by one spacing unit.
	 */
	final static int[] intervalSpacing = new int[] { 10, 20, 20, 20, 20, 30, 40, 70 };
	final static int[] intervalWeights = new int[] { 6, 6, 5, 6, 6, 1, 1, 1 };

	static boolean sleepDebug = false;

	static boolean hasPeriod = false;

	static boolean chartReady;

	/**
	 * Returns only whole hours, zero-padded to two digits: 7200 gives "02", 5400 gives "01", and
	 * 360000 gives "100".
	 */
	static String formatHours(final long seconds) {
		final long hours = seconds / 3600;
		final long minutes = (seconds / 60) % 60;
		return String.format("%02d", hours);
	}

	static TextLabel calorieValue(final long rawValue) {

		final AxisScale scale = unitFactor(null, ValueKind.Weight);
		final double factor = scale.factor;
		final String value = String.format("%.1f", CommonUtils.roundToTenth(rawValue * factor));
		final String unit = metricUnits ? appContext.getString(R.string.inspect_unit_kg) : appContext
				.getString(R.string.inspect_unit_lb);

		final TextLabel result = new TextLabel();
		result.text = value;
		result.unit = unit;

		return result;
	}

	public static String formatCalories(final long value) {

		final TextLabel cal = calorieValue(value);
		return String.format("%s %s", cal.text, cal.unit);
	}

	/**
	 * Only the four per-time charts for sleep, calorie, step and distance get an hourly scale;
	 * every other chart type, and null, yields null.
	 */
	static TimeScale timeScaleOf(final ChartType graphType) {
		if (graphType == null) return null;
		TimeScale scale = null;
		switch (graphType) {
		case SLEEP_VS_TIME:
		case CALORIE_VS_TIME:
		case STEP_VS_TIME:
		case DISTANCE_VS_TIME:
			scale = TimeScale.Hour;
			break;
		default:
			break;
		}
		return scale;
	}

	/**
	 * Maps each chart type to the kind of value it plots; SLEEP_VS_TIME_DEBUG, HRATE_VS_TIME and
	 * INVALID_VALUE are not listed and give null, as does a null argument.
	 */
	static ValueKind valueTypeOf(final ChartType graphType) {
		if (graphType == null) return null;
		ValueKind type = null;
		switch (graphType) {
		case CALORIE_VS_SUMMARY:
		case CALORIE_VS_PERIOD:
		case CALORIE_VS_TIME:
			type = ValueKind.Calorie;
			break;
		case STEP_VS_TIME:
		case STEP_VS_PERIOD:
		case STEP_VS_SUMMARY:
			type = ValueKind.Step;
			break;
		case SLEEP_VS_SUMMARY:
		case SLEEP_VS_TIME:
		case SLEEP_VS_PERIOD:
		case DURATION_VS_SUMMARY:
			type = ValueKind.TIME;
			break;
		case DISTANCE_VS_TIME:
		case DISTANCE_VS_PERIOD:
		case DISTANCE_VS_SUMMARY:
			type = ValueKind.Distance;
			break;
		case HRATE2_VS_PERIOD:
		case HRATE_VS_SUMMARY:
			type = ValueKind.HRateTime;
			break;
		case WEIGHT_VS_SUMMARY:
		case WEIGHT_VS_PERIOD:
			type = ValueKind.Weight;
			break;
		case HRATE1_VS_PERIOD:
			type = ValueKind.HRate;
			break;
		default:
			break;
		}
		return type;
	}

	static boolean isLimitReached() {
		// Reports whether the shared sample interval index is locked, using the same test that
		// rebuildSeries and windowSeconds apply.
		return isIntervalLocked(intervalIndex);
	}

	static boolean isIntervalLocked(final int index) {
		return false;
	}

	/**
	 * Rounds to the nearest whole minute, halves rounding up: 89 gives 60, 90 gives 120.
	 */
	public static long roundToMinute(final long second) {
		return (Math.round(second / 60.0) * 60);
	}

	/**
	 * Seconds represented by one spacing unit at the given interval index. Example: index 2 is 60
	 * / 20 = 3.0, index 7 is 14400 / 70 ≈ 205.7.
	 */
	static double spacingRatio(final int index) {
		return (double) sampleIntervals[index] / (double) intervalSpacing[index];
	}

	/**
	 * Must run before labels or PeriodCache are used: it initialises InspectUtils with the
	 * context, localizes the interval labels, and restores the saved interval selection.
	 */
	public static void initLabels(final Context context) {
		InspectUtils.init(context);
		intervalLabels[0] = "10 " + context.getString(R.string.inspect_unit_sec);
		intervalLabels[1] = "30 " + context.getString(R.string.inspect_unit_sec);
		intervalLabels[2] = "1 " + context.getString(R.string.inspect_unit_min);
		intervalLabels[3] = "10 " + context.getString(R.string.unit_min);
		intervalLabels[4] = "30 " + context.getString(R.string.unit_min);
		intervalLabels[5] = "1 " + context.getString(R.string.unit_hour);
		intervalLabels[6] = "2 " + context.getString(R.string.unit_hour);
		intervalLabels[7] = "4 " + context.getString(R.string.unit_hour);

		// Clamps the stored selection to the last label index so a larger saved value cannot index
		// past the interval arrays.
		intervalIndex = Math.min(WatchSettings.getInstance(context).getHrateSelect(),
				intervalLabels.length - 1);
	}

	long startTime;
	long endTime;
	long periodStart;
	long periodEnd;

	/**
	 * Keeps raw points and the derived, evenly spaced series separately; writers add to
	 * sourcePoints and readers use series, each guarded by its own list's lock, and series only
	 * changes when rebuildSeries replaces it.
	 */
	static class PointSeries {

		// source points without gaps filled
		private List<TimePoint> sourcePoints = new ArrayList<InspectAttr.TimePoint>();
		// prepared points with necessary gaps filled
		private List<TimePoint> series = new ArrayList<InspectAttr.TimePoint>();

		// generate average value, include gap
		private List<TimePoint> averagePoints(final List<TimePoint> source, final int interval) {

			final List<TimePoint> result = new ArrayList<InspectAttr.TimePoint>();

			// This tests the series' own source list rather than the argument, so an empty source
			// list hands the argument straight back.
			if (isEmpty()) return source;

			Double sum = 0d;
			int count = 0;
			Double avg = 0d;

			final long startTime = source.get(0).time;
			final long endTime = source.get(source.size() - 1).time;

			long timeBound = startTime + interval;

			long groupStart = startTime;

			// Calculate groups
			for (final TimePoint p : source) {
				final long t = p.time;
				final Double value = p.value;
				if (t >= timeBound) { // new group
					// Closes the previous window; its recorded time is the window start, not the
					// time of any point in it.
					avg = count != 0 ? (sum / count) : null;
					count = 0;
					sum = 0d;
					result.add(new TimePoint(groupStart, avg));
					// the next group starts at the last bound not after t
					while (t >= timeBound) {
						groupStart = timeBound;
						timeBound += interval;
					}
				}
				if (value != null) {
					sum += value;
					count++;
				}
			}
			if (count != 0) {
				avg = sum / count;
				result.add(new TimePoint(groupStart, avg));
			}
			// add end time point
			if (result.get(result.size() - 1).time != endTime) {
				result.add(new TimePoint(endTime, avg));
			}

			return result;

		}

		/**
		 * Copies the points and inserts null-valued points every interval wherever consecutive
		 * times are more than one interval apart. Example with interval 10 and times 0 and 35:
		 * nulls are added at 10, 20 and 30 before 35. In mode 1 it also marks the first point of
		 * any run of fewer than three consecutive non-null source points as highlighted.
		 */
		private List<TimePoint> fillGaps(final int mode, final List<TimePoint> source, final int interval) {

			if (source.isEmpty()) return source;

			List<TimePoint> list = new ArrayList<InspectAttr.TimePoint>();
			Long lastTime = null;
			TimePoint lastPoint = null;
			int lastContCount = 0;
			for (final TimePoint p : source) {
				final long time = p.time;
				final Double value = p.value;
				if (lastTime == null) lastTime = time;
				long punchTime = lastTime;
				// Strict less-than means a gap of exactly one interval gets no filler point.
				while ((punchTime + interval) < time) {
					punchTime += interval;
					list.add(new TimePoint(punchTime, null));
					lastTime = punchTime;
				}
				final TimePoint point = new TimePoint(time, value);
				if (mode == 1) {
					if (value == null) {
						// runs shorter than 3 points get highlighted
						if (lastContCount < 3 && lastPoint != null) {
							lastPoint.highlight = true;
						}
						lastPoint = null;
					}
				}
				// Inserted filler points skip this bookkeeping, so only null values present in the
				// source end a run.
				if (mode == 1) {
					if (lastPoint == null) {
						if (value != null) {
							lastPoint = point;
						}
						lastContCount = 0;
					}
					lastContCount++;
				}
				list.add(point);
				lastTime = time;
			}
			// Applies the same short-run check to the run still open when the list ends.
			if (lastContCount < 3 && lastPoint != null) {
				lastPoint.highlight = true;
			}
			return list;
		}

		/**
		 * Three passes: fill every missing second with nulls, average into windows of the interval
		 * length, then fill gaps again at that interval while flagging short runs. The one-second
		 * fill means a window with no data has only null points and averages to null, so empty
		 * stretches show up as null points in the final series. Example: interval index 2 gives
		 * windows of 3 seconds.
		 */
		protected void rebuildSeries() {
			int sampleIndex = intervalIndex;
			int interval;
			if (isIntervalLocked(sampleIndex)) {
				interval = 200;
			}
			else {
				// The ratio is truncated and held at a minimum of 1, so index 1 (30 / 20 = 1.5)
				// uses 1-second windows.
				interval = Math.max(1, (int) spacingRatio(sampleIndex));
			}
			series = fillGaps(1, averagePoints(fillGaps(0, sourcePoints, 1), interval), interval);
		}

		protected void addPoint(TimePoint p) {
			synchronized (sourcePoints) {
				sourcePoints.add(p);
			}
		}

		protected TimePoint getPoint(final int index) {
			synchronized (series) {
				return series.get(index);
			}
		}

		protected int pointCount() {
			synchronized (series) {
				return series.size();
			}
		}

		protected int sourceSize() {
			synchronized (sourcePoints) {
				return sourcePoints.size();
			}
		}

		protected boolean isEmpty() {
			return sourceSize() == 0;
		}
	}

	/**
	 * Computed lazily on first use by windowSeconds and then reused for every later call.
	 */
	private static Integer chartWidth;

	/**
	 * Screen width minus room for a right-hand label as wide as "000" with two margins, and half
	 * of a bottom "00:00" label plus one margin.
	 */
	static private int computeChartWidth() {
		final float backAreaToInner;
		final Paint paint;
		final int rightTextWidth;
		final int bottomTextWidth;
		backAreaToInner = dpToPx(5.0f);
		paint = TimeChartView.createTextPaint(appContext);
		rightTextWidth = (int) ((int) (paint.measureText("000") + backAreaToInner) + backAreaToInner);
		bottomTextWidth = (int) (paint.measureText("00:00") / 2.0f + backAreaToInner);
		return getScreenWidth() - bottomTextWidth - 1 - rightTextWidth + 1;
	}

	/**
	 * Rounds up to a whole minute: 61 gives 120, 120 stays 120.
	 */
	public static long ceilToMinute(final long second) {
		return (long) (Math.ceil((double) second / 60.0) * 60.0);
	}

	/**
	 * Rounds down to a whole minute: 119 gives 60.
	 */
	public static long floorToMinute(final long second) {
		return (long) (Math.floor((double) second / 60.0) * 60.0);
	}

	/**
	 * Seconds spanned by the chart at the given interval: the seconds per spacing unit times the
	 * scaled chart width. Example: index 2 (ratio 3.0) on a width of 300 gives 900 seconds; a
	 * locked index gives a full day.
	 */
	static double windowSeconds(final int intervalIndex) {
		if (isIntervalLocked(intervalIndex)) return 60 * 60 * 24;

		if (chartWidth == null) {
			chartWidth = (int) pixelScale(computeChartWidth());
		}
		final double spacing = spacingRatio(intervalIndex) * chartWidth;
		return spacing;
	}

	/**
	 * Creates and caches one ChartEntry per day, week or month index, keyed by the index that
	 * CommonUtils returns for the current period unit. setPeriod must run first, since indexOf,
	 * startOfIndex and createItem all switch on periodUnit, and it also fixes the highest index
	 * that may be served.
	 */
	static class PeriodCache {
		private Hashtable<Integer, ChartEntry> itemCache = new Hashtable<Integer, ChartEntry>();
		long lastStart = -1;

		long minIndex = 0;
		long maxIndex = 0;

		/**
		 * Captured once when the cache is created, using toUnixSeconds, and used by setPeriod to
		 * find the current index.
		 */
		protected long todayMillis = CommonUtils.toUnixSeconds(Calendar.getInstance().getTime());

		protected int currentIndex;

		private PeriodUnit periodUnit;

		private boolean initialized;

		@SuppressLint("DefaultLocale")
		private void fillLabels(final ChartEntry item) {
			if ((months == null) || (weekdays == null)) {
				throw new RuntimeException("months, weekdays need initial");
			}
			final GregorianCalendar g = new GregorianCalendar();
			g.setTime(CommonUtils.toDate(item.startMillis));
			final int monthOffset = 0;
			final int unit = g.get(Calendar.MONTH) + monthOffset;
			String subLabel = null;
			switch (periodUnit) {
			case Days:
				// DAY_OF_WEEK counts from 1, so subtracting one gives a zero-based index into
				// weekdays.
				final int day = 0 - 1 + g.get(Calendar.DAY_OF_WEEK);
				final int date = g.get(Calendar.DAY_OF_MONTH);
				item.label = date == 1 ? months[unit] + " 1" : "" + date;
				subLabel = weekdays[day];
				break;

			case Months:
				item.label = months[unit];
				if (unit == 0) {
					subLabel = "" + g.get(Calendar.YEAR);
				}
				else {
					// Non-January months return early and keep the empty sub-label set when the
					// entry was reset.
					return;
				}
				break;
			case Weeks:
				final int fromDate = g.get(Calendar.DATE);
				g.setTime(CommonUtils.toDate(item.endMillis));
				final int endDate = g.get(Calendar.DAY_OF_MONTH);
				item.label = fromDate + "-" + endDate;
				// A month-name sub-label only when the week ends later in the same month; a week
				// crossing a month boundary, such as "29-4", keeps an empty sub-label.
				if (endDate > fromDate) {
					subLabel = months[g.get(Calendar.MONTH) + monthOffset];
				}
				else {
					return;
				}
				break;
			default:
				return;
			}
			item.subLabel = subLabel;
		}

		private ChartEntry getCached(final int unitIndex) {
			final ChartEntry item = itemCache.get(unitIndex);
			return item;
		}

		protected boolean isCacheEmpty() {
			return itemCache.isEmpty();
		}

		/**
		 * Sets the entry's start and end to the boundaries of the day, week or month that contains
		 * the target time, as returned by CommonUtils, then assigns the unit index and fills the
		 * labels.
		 */
		private ChartEntry createItem(final long targetMillis) {
			final ChartEntry item = new ChartEntry();
			final int unitIndex;
			Date st, end;
			final long startTime, endTime;
			final Date target = CommonUtils.toDate(targetMillis);
			switch (periodUnit) {
			case Days:
				st = CommonUtils.startOfDay(target);
				item.startMillis = startTime = CommonUtils.toUnixSeconds(st);

				end = CommonUtils.endOfDay(target);
				item.endMillis = endTime = CommonUtils.toUnixSeconds(end);
				break;
			case Months:
				st = CommonUtils.startOfMonth(target);
				item.startMillis = startTime = CommonUtils.toUnixSeconds(st);

				end = CommonUtils.endOfMonth(target);
				item.endMillis = endTime = CommonUtils.toUnixSeconds(end);
				break;
			case Weeks:
				st = CommonUtils.startOfWeek(target);
				item.startMillis = startTime = CommonUtils.toUnixSeconds(st);

				end = CommonUtils.endOfWeek(target);
				item.endMillis = endTime = CommonUtils.toUnixSeconds(end);
				break;
			default:
				startTime = endTime = targetMillis;
			}
			unitIndex = indexOf(targetMillis);
			item.setIndex(unitIndex);

			fillLabels(item);

			return item;
		}

		/**
		 * Returns -1 when no period is set, which getItem treats as "no entry".
		 */
		private long startOfIndex(final int unitIndex) {
			if (periodUnit == null) return -1;
			long startTime = 0;
			switch (periodUnit) {
			case Days:
				startTime = CommonUtils.getDayTimestamp(unitIndex);
				break;
			case Months:
				startTime = CommonUtils.getMonthStartTimestamp(unitIndex);
				break;
			case Weeks:
				startTime = CommonUtils.getWeekStartTimestamp(unitIndex);

				break;
			default:
				break;
			}
			return startTime;
		}

		private int indexOf(final long targetMillis) {

			if (periodUnit == null) Logger.log(LOG_TAG, "DEBUG");
			int aUnitIndex = 0;
			switch (periodUnit) {
			case Days:
				aUnitIndex = CommonUtils.getDayIndex(targetMillis);
				break;
			case Months:
				aUnitIndex = CommonUtils.getMonthIndex(targetMillis);

				break;
			case Weeks:
				aUnitIndex = CommonUtils.getWeekIndex(targetMillis);
				break;
			default:
				break;
			}
			return aUnitIndex;

		}

		/**
		 * Cache the item
		 */
		protected ChartEntry getItem(final int unitIndex) {
			if (unitIndex < 0) return null;
			if (unitIndex > currentIndex) return null;

			ChartEntry item = getCached(unitIndex);
			if (item != null) return item;
			final long startMillis = startOfIndex(unitIndex);
			if (startMillis == -1) return null;
			item = createItem(startMillis);
			putItem(unitIndex, item);
			return item;
		}

		/**
		 * Converts a time to its unit index first, so any time within the same day, week or month
		 * returns the same cached entry.
		 */
		protected ChartEntry getItemAt(final long targetMillis) {
			return getItem(indexOf(targetMillis));
		}

		protected void putItem(final Integer key, final ChartEntry value) {
			// Hashtable rejects null keys and values, so callers must pass a real index and entry.
			itemCache.put(key, value);
		}

		/**
		 * Pushes the same label to the listener of every cached entry; entries without a listener
		 * are skipped.
		 */
		void updateLabels(final String label) {
			for (final ChartEntry point : itemCache.values()) {
				point.notifyListener(label);
			}
		}

		/**
		 * Changing the unit also moves currentIndex, but entries already cached under the old
		 * unit's indexes stay in the cache.
		 */
		protected void setPeriod(final PeriodUnit period) {
			this.periodUnit = period;
			this.currentIndex = indexOf(todayMillis);
		}

		public boolean isInitialized() {
			return initialized;
		}

		public void markInitialized() {
			this.initialized = true;
		}

		protected Set<Integer> cachedKeys() {
			// Hashtable's key set is a live view, so later puts and removals show through it.
			return itemCache.keySet();
		}
	}

	static class TimePoint {

		long time;
		Double value;
		boolean highlight;

		void set(final long time, final Double value) {
			this.time = time;
			this.value = value;
		}

		TimePoint(final long time, final Double value) {
			set(time, value);
		}

		/**
		 * Stores the int as a Double so both constructors leave value as a boxed number.
		 */
		TimePoint(final long time, final int value) {
			set(time, (double) value);
		}
	}

	static class WorkoutItem {

		long startTime;

		long endTime;
		long duration;

		Long heartRate;

		long calories;

		WorkoutType type;

		public WorkoutItem() {
		}

		/**
		 * Returns 0 for any workout type without its own icon.
		 */
		int iconRes() {
			int res = 0;
			switch (type) {
			case OUTDOOR_RUNNING_WALKING:
				res = R.drawable.ic_workout_outdoor_running_walking;
				break;
			case OUTDOOR_OTHERS:
				res = R.drawable.ic_workout_outdoor_others;
				break;
			case INDOOR_RUNNING_WALKING:
				res = R.drawable.ic_workout_indoor_running_walking;
				break;
			case INDOOR_OTHERS:
				res = R.drawable.ic_workout_indoor_others;
				break;
			case INDOOR_GYM:
				res = R.drawable.ic_workout_indoor_gym;
				break;
			case INDOOR_YOGA:
				res = R.drawable.ic_workout_indoor_yoga;
				break;
			case OUTDOOR_CYCLING:
				res = R.drawable.ic_workout_outdoor_cycling;
				break;
			case OUTDOOR_HIKING:
				res = R.drawable.ic_workout_outdoor_hiking;
				break;
			case OUTDOOR_MOUNTAIN_BIKING:
				res = R.drawable.ic_workout_outdoor_mountain_biking;
				break;
			case OUTDOOR_SKATING:
				res = R.drawable.ic_workout_outdoor_skating;
				break;
			default:
				break;
			}
			return res;

		}
	}

	static enum WorkoutType {
		OUTDOOR_RUNNING_WALKING, INDOOR_RUNNING_WALKING, OUTDOOR_OTHERS, INDOOR_OTHERS, OUTDOOR_CYCLING, OUTDOOR_HIKING, OUTDOOR_MOUNTAIN_BIKING, OUTDOOR_SKATING, INDOOR_GYM, INDOOR_YOGA
	}

	List<TimeRange> timeRanges;
	List<TimeRange> cachedList;

	/**
	 * zone data
	 * */
	static class ZoneData extends ChartEntry {

		ZoneData() {
		}

		/**
		 * Copies the base fields and shares the same listener object with the source entry, so
		 * label updates sent through either reach the same animator.
		 */
		ZoneData(final ChartEntry src) {
			label = src.label;
			subLabel = src.subLabel;
			startMillis = src.startMillis;
			endMillis = src.endMillis;
			total = src.total;
			maxValue = src.maxValue;
			minValue = src.minValue;
			isValid = src.isValid;
			setIndex(src.index);
			listener = src.listener;
		}

		long zoneValues[];
		int zoneStart = -1;
		int zoneEnd = -1;

		/**
		 * True only when the zone array exists and the zones at positions 2 to 4 sum to a non-zero
		 * value.
		 */
		boolean hasZone() {
			boolean hasZone = zoneValues != null;
			if (!hasZone) return false;

			hasZone = zoneTotal() != 0;

			return hasZone;
		}

		long zoneTotal() {
			// Requires an array of at least five elements; positions 0 and 1 are not counted.
			return zoneValues[2] + zoneValues[3] + zoneValues[4];
		}

		@Override
		public String toString() {
			if (!hasZone()) return "null data";
			return String.format("mZone:%s", zoneValues);
		}

	}

	static class ChartEntry {
		String label;
		String subLabel;
		long total; // total value
		long average;
		long maxValue;
		long minValue;
		long startMillis;
		long endMillis;

		PooledValueAnimator listener;

		void notifyListener(final String label) {
			if (listener != null) {
				listener.setLabel(label);
			}
		}

		private Integer index;

		boolean isValid;

		/**
		 * @return the index
		 */
		Integer getIndex() {
			return index;
		}

		/**
		 * @param index
		 *            the index to set
		 */
		void setIndex(final Integer index) {
			this.index = index;
		}

		/**
		 * Tells the current listener "init" before detaching it, then returns the entry to empty
		 * labels, zero values, invalid state and no index.
		 */
		void reset() {
			subLabel = label = "";
			total = minValue = maxValue = average = startMillis = endMillis = 0;
			notifyListener("init");
			listener = null;
			isValid = false;
			setIndex(null);
		}

		/**
		 * Starts every new entry from the reset state, so labels begin as empty strings rather
		 * than null.
		 */
		ChartEntry() {
			reset();
		}

	}

	static class SummaryRow {

		String title;
		String value;
		String unit;
		String dateLabel;
		String timeLabel;

		int iconIndex;

		int colorIndex;
		String note;
	}

	/**
	 * Parcelable hook: rebuilds an instance through the parcel constructor, which must read fields
	 * in the order writeToParcel writes them.
	 */
	public static final Parcelable.Creator<InspectAttr> CREATOR = new Parcelable.Creator<InspectAttr>() {
		@Override
		public InspectAttr createFromParcel(final Parcel in) {
			return new InspectAttr(in);
		}

		@Override
		public InspectAttr[] newArray(final int size) {
			return new InspectAttr[size];
		}
	};

	/**
	 * Shared by all instances and by PointSeries, so changing it affects every chart's sampling.
	 */
	static int intervalIndex;

	boolean hasData;

	List<WorkoutItem> workouts;
	List<WorkoutItem> filteredWorkouts;

	/**
	 * Reads the same seven values in the same order as writeToParcel; the booleans come back as
	 * serialized Boolean objects and are unboxed here. Lists, caches and times are not restored
	 * and stay at their defaults.
	 */
	protected InspectAttr(final Parcel in) {
		this.viewMode = (ViewMode) in.readSerializable();
		this.pageType = (PageType) in.readSerializable();
		this.debugMode = (Boolean) in.readSerializable();
		this.zoomLevel = in.readDouble();
		this.showUnits = (Boolean) in.readSerializable();
		this.showTotal = (Boolean) in.readSerializable();
		this.sortOrder = in.readInt();
		this.cachedList = null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * graph type for page, view mode
	 */
	ChartType schemeFor(final ViewMode viewMode, final PageType pageType) {
		ChartType type = ChartType.INVALID_VALUE;
		switch (viewMode) {
		case TIME:
			switch (pageType) {
			case PAGE_COLORIE:
				type = ChartType.CALORIE_VS_TIME;
				break;
			case PAGE_STEP:
				type = ChartType.STEP_VS_TIME;

				break;
			case PAGE_DISTANCE:
				type = ChartType.DISTANCE_VS_TIME;
				break;
			case PAGE_SLEEP:
				type = debugMode ? ChartType.SLEEP_VS_TIME_DEBUG : ChartType.SLEEP_VS_TIME;
				break;
			case PAGE_HRATE:
				type = ChartType.HRATE_VS_TIME;
				break;
			default:
				break;
			}
			break;
		case PERIOD:
			switch (pageType) {
			case PAGE_COLORIE:
				type = ChartType.CALORIE_VS_PERIOD;
				break;
			case PAGE_STEP:
				type = ChartType.STEP_VS_PERIOD;
				break;
			case PAGE_DISTANCE:
				type = ChartType.DISTANCE_VS_PERIOD;
				break;
			case PAGE_SLEEP:
				type = ChartType.SLEEP_VS_PERIOD;
				break;
			case PAGE_WEIGHT:
				type = ChartType.WEIGHT_VS_PERIOD;
				break;
			case PAGE_HRATE:
				type = ChartType.HRATE1_VS_PERIOD;
				break;
			default:
				break;
			}
			break;
		case SUMMARY:
			switch (pageType) {
			case PAGE_COLORIE:
				type = ChartType.CALORIE_VS_SUMMARY;
				break;
			case PAGE_HRATE:
				type = ChartType.HRATE_VS_SUMMARY;
				break;
			case PAGE_WEIGHT:
				type = ChartType.WEIGHT_VS_SUMMARY;
				break;
			case PAGE_STEP:
				type = ChartType.STEP_VS_SUMMARY;
				break;
			case PAGE_SLEEP:
				type = ChartType.SLEEP_VS_SUMMARY;
				break;
			case PAGE_DURATION:
				type = ChartType.DURATION_VS_SUMMARY;
				break;
			case PAGE_DISTANCE:
				type = ChartType.DISTANCE_VS_SUMMARY;
				break;
			default:
				break;
			}
			break;
		default:
			break;

		}
		return type;
	}

	int currentPageTitle() {
		return pageIconCode(pageType);
	}

	/**
	 * Gives a fixed numeric code for step, calorie, distance and sleep pages, and 0 for every
	 * other page.
	 */
	static int pageIconCode(final PageType pageType) {
		int type = 0;
		if (pageType == null) {
			Logger.log(LOG_TAG, "DEBUG");
		}
		switch (pageType) {
		case PAGE_STEP:
			type = 104;
			break;
		case PAGE_COLORIE:
			type = 105;
			break;
		case PAGE_DISTANCE:
			type = 109;
			break;
		case PAGE_SLEEP:
			type = 107;
			break;
		default:
			break;
		}
		return type;

	}

	/**
	 * graph type for current page, view mode
	 */
	ChartType currentGraphType() {
		return schemeFor(viewMode, pageType);
	}

	/**
	 * Unit scale for the chart shown now, derived through currentValueType from the current view
	 * mode and page.
	 */
	AxisScale currentScale() {
		return unitFactor(currentTimeScale(), currentValueType());
	}

	TimeScale currentTimeScale() {
		ChartType graphType = currentGraphType();
		return timeScaleOf(graphType);
	}

	ChartStyle currentChartStyle() {
		ChartType graphType = currentGraphType();
		return chartStyleOf(graphType);
	}
	ValueKind currentValueType() {
		ChartType graphType = currentGraphType();
		return valueTypeOf(graphType);
	}

	int currentPageIcon() {
		return pageIconRes(pageType);
	}

	static int pageIconRes(final PageType page) {
		int res = 0;
		switch (page) {
		case PAGE_STEP:
			res = R.drawable.ic_tab_steps_selected;
			break;
		case PAGE_COLORIE:
			res = R.drawable.ic_tab_calories_selected;

			break;
		case PAGE_DISTANCE:
			res = R.drawable.ic_tab_distance_selected;
			break;
		case PAGE_WEIGHT:
			res = R.drawable.ic_tab_weight_selected;
			break;
		case PAGE_DURATION:
			res = R.drawable.ic_tab_duration_selected;
			break;
		case PAGE_HRATE:
			res = R.drawable.ic_heart_rate;
			break;
		case PAGE_SLEEP:
			res = R.drawable.ic_tab_sleep_selected;
			break;
		default:
			break;

		}
		return res;
	}

	/**
	 * Maps a chart type to how it is drawn; HRATE2_VS_PERIOD and INVALID_VALUE are not listed and
	 * give null.
	 */
	static ChartStyle chartStyleOf(final ChartType type) {
		if (type == null) return null;
		ChartStyle style = null;
		switch (type) {

		case CALORIE_VS_PERIOD:
		case STEP_VS_PERIOD:
		case DISTANCE_VS_PERIOD:
		case WEIGHT_VS_PERIOD:
			style = ChartStyle.HBar;
			break;

		case STEP_VS_TIME:
		case STEP_VS_SUMMARY:

		case SLEEP_VS_SUMMARY:
		case SLEEP_VS_TIME_DEBUG:

		case DURATION_VS_SUMMARY:

		case CALORIE_VS_TIME:
		case CALORIE_VS_SUMMARY:

		case DISTANCE_VS_SUMMARY:
		case HRATE_VS_SUMMARY:

		case DISTANCE_VS_TIME:
			style = ChartStyle.VBar;
			break;

		case HRATE_VS_TIME:
		case WEIGHT_VS_SUMMARY:
		case HRATE1_VS_PERIOD:
			style = ChartStyle.POLY_LINE;
			break;
		case SLEEP_VS_TIME:
			style = ChartStyle.VBlock;
			break;
		case SLEEP_VS_PERIOD:
			style = ChartStyle.H2Bar;
			break;
		default:
			break;
		}
		return style;
	}

	public static enum PeriodUnit {
		Days, Weeks, Months
	}

	static enum ViewMode {
		TIME, PERIOD, SUMMARY
	}

	// //////////////////////////////
	// Formatting functions //
	// //////////////////////////////

	/**
	 * Formats a distance value with a unit chosen by its size
	 *
	 * @param total
	 *            Total distance
	 */
	static TextLabel distanceValue(final long total) {
		return distanceValueWith(total, null);
	}

	/**
	 * Format distance value according to range
	 *
	 * @param _total
	 *            raw distance
	 * @param max
	 *            range limit, may be null
	 */
	static TextLabel distanceValueWith(final long _total, final Double max) {

		final String uuText;
		final String unit;
		final double factor;

		final DecimalFormat df = new DecimalFormat("#,###,###.##");
		factor = unitFactor(null, ValueKind.Distance).factor;

		final double total = _total * factor;

		if (metricUnits) {

			if (total == 0 || ((max == null || max >= 10) && total >= 10)) {
				final double value = total / 1000;
				uuText = df.format(CommonUtils.roundToHundredth(value));
				unit = InspectUtils.loadString(R.string.distance_unit_km);
			}
			else {
				uuText = df.format(CommonUtils.roundToHundredth(total));
				unit = InspectUtils.loadString(R.string.inspect_unit_m);
			}
		}
		else {
			if (total == 0 || ((max == null || max >= 52.8) && total >= 52.8)) {
				uuText = df.format(CommonUtils.roundToHundredth(total / 5280));
				unit = InspectUtils.loadString(R.string.distance_unit_mi);
			}
			else {
				uuText = df.format(CommonUtils.roundToHundredth(total));
				unit = InspectUtils.loadString(R.string.inspect_unit_ft);
			}

		}

		final TextLabel result = new TextLabel();
		result.text = uuText;
		result.unit = unit;

		return result;
	}

	PeriodUnit currentPeriod() {
		// The period unit is read from the week cache.
		if (weekCache != null) return weekCache.periodUnit;
		return null;
	}

	TextLabel formatCurrent(final long raw, final double max) {
		return formatValueWith(raw, max, currentValueType());
	}

	/**
	 * Formats a raw value of the given kind; max selects the precision.
	 *
	 * @param max
	 *            - check level
	 * @param raw
	 *            - current value
	 */
	TextLabel formatValueWith(final long raw, final double max, final ValueKind type) {

		String uuText = null;
		String unit = null;

		switch (type) {
		case Weight:
			if (metricUnits) {
				unit = appContext.getString(R.string.inspect_unit_kg);
				uuText = String.valueOf(raw);
			}
			else {
				unit = appContext.getString(R.string.inspect_unit_lb);
				uuText = String.valueOf(raw);
			}
			break;
		case HRate:
			unit = appContext.getString(R.string.inspect_unit_bpm);
			uuText = String.valueOf(raw);
			break;
		case Calorie:
			uuText = String.format(Locale.US, "%d", (raw / 1000));
			unit = appContext.getString(R.string.inspect_unit_kcal);
			break;
		case TIME:
			uuText = formatHours(raw);
			unit = appContext.getString(R.string.unit_hour);
			if ((raw % 3600) != 0) {
			}
			break;
		case HRateTime:
			unit = appContext.getString(R.string.inspect_unit_min);
			uuText = "" + (raw / 60);
			if ((raw % 60) != 0) {
			}
			break;
		case Distance:
			if (metricUnits) { // Metric label
				// The axis maxima 1500 and 2500 (and 150 and 250 below) are kept out of the
				// coarser branch, so those scales get one more decimal place. Example: max 2000
				// and raw 1200 give "1" km, while max 1500 and raw 1200 give "1.2" km.
				if ((max >= 1000) && (max != 1500) && (max != 2500)) {
					uuText = String.format("%.0f", raw * 0.001);
					unit = InspectUtils.loadString(R.string.distance_unit_km);
				}
				else if ((max >= 100) && (max != 150) && (max != 250)) {
					uuText = String.format("%.1f", raw * 0.001);
					unit = InspectUtils.loadString(R.string.distance_unit_km);
				}
				else if ((max >= 10)) {
					uuText = String.format("%.2f", raw * 0.001);
					unit = InspectUtils.loadString(R.string.distance_unit_km);
				}
				else {
					uuText = Long.toString(raw);
					unit = InspectUtils.loadString(R.string.inspect_unit_m);
				}
			}
			else {
				// At 5280 or more, integer division drops the fraction, so raw 7000 shows "1" mi.
				if (max >= 5280) {
					uuText = String.format("%d", raw / 5280);
					unit = InspectUtils.loadString(R.string.distance_unit_mi);
				}
				else if (max >= 528) {
					uuText = String.format("%.1f", raw / 5280.0);
					unit = InspectUtils.loadString(R.string.distance_unit_mi);
				}
				else if ((max >= 52.8)) {
					uuText = String.format("%.2f", raw / 5280.0);
					unit = InspectUtils.loadString(R.string.distance_unit_mi);
				}
				else {
					uuText = Long.toString(raw);
					unit = InspectUtils.loadString(R.string.inspect_unit_ft);
				}
			}
			break;
		case Step:
			unit = appContext.getString(R.string.steps_unit);
			// falls through: steps and other kinds share the count format
		default:
			// Below a max of 1000 the exact count is shown; at or above it, the count is truncated
			// to thousands, so raw 12345 with max 20000 gives "12K". Kinds other than steps reach
			// here with a null unit.
			if (max < 1000) {
				uuText = "" + raw;
			}
			else {
				uuText = String.format(Locale.US, "%dK", (raw / 1000));
				if ((raw % 1000) != 0) {
				}
			}
			break;
		}
		final TextLabel result = new TextLabel();
		result.text = uuText;
		result.unit = unit;

		return result;
	}

	boolean hasUnit() {
		return hasUnitFor(currentValueType());
	}

	/**
	 * Heart rate and weight report no unit; every other kind reports one.
	 */
	boolean hasUnitFor(final ValueKind valueKind) {
		final boolean hasUnit;
		switch (valueKind) {
		case HRate:
		case Weight:
			hasUnit = false;
			break;
		default:
			hasUnit = true;
			break;
		}
		return hasUnit;
	}

	/**
	 * Writes the seven persisted values in the exact order the parcel constructor reads them; the
	 * booleans are autoboxed and written as Serializable.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags2) {
		dest.writeSerializable(viewMode);
		dest.writeSerializable(pageType);
		dest.writeSerializable(debugMode);
		dest.writeDouble(zoomLevel);
		dest.writeSerializable(showUnits);
		dest.writeSerializable(showTotal);
		dest.writeInt(sortOrder);
	}
}
