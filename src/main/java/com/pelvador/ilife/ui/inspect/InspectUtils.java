package com.pelvador.ilife.ui.inspect;

import com.pelvador.ilife.R;
import android.content.Context;
import android.graphics.Color;

import com.pelvador.ilib.WatchSettings;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Shared state and helpers of the chart attributes (InspectAttr, ChartAttr, PlanAttr): the
 * application context, the unit system, month and weekday names, colours and dp conversion.
 */
public class InspectUtils {

	/** Application context; {@link #context} is the same object. Set by {@link #init(Context)}. */
	public static Context appContext;
	public static Context context;

	/** Unit system; the other flags are the same setting as their callers name it. */
	public static boolean metricUnits = true;
	public static Boolean useImperial = Boolean.FALSE;
	public static boolean isImperial;
	public static boolean metricEnabled = true;
	/** Metric distances use the fine step table; imperial ones use {@link #defaultSteps}. */
	public static boolean useFineSteps = true;

	/** Distance axis steps in feet: hundredths, tenths and whole miles. */
	public static final double[] defaultSteps = new double[] { 52.8, 105.6, 264, 528, 1056, 2640, 5280, 10560,
			26400, 52800, 105600, 264000 };
	/** Speed axis steps in km/h. */
	public static final double[] speedIntervals = new double[] { 0.5, 1, 2, 2.5, 5, 10, 20, 25, 50, 100 };

	/** Short month names, January first, and weekday names, Sunday first. */
	static String[] months;
	static String[] weekdays;
	public static String[] MONTH_NAMES;
	public static String[] monthNames;
	public static String[] weekdayNames;
	public static String[] dayNames;
	/** Non-null once the labels are loaded. */
	public static String[] labelsCache;

	/** Heart-rate zone colours 1 to 5, light to hard. */
	public static int[] zoneColors = new int[] { 0xFF9E9E9E, 0xFF2196F3, 0xFF4CAF50, 0xFFFF9800, 0xFFF44336 };
	/** Stacked segment colours, zone 1 to 4. */
	public static int[] segmentColors = new int[] { 0xFF90CAF9, 0xFF42A5F5, 0xFF1E88E5, 0xFF0D47A1 };
	/** The palette in use; null until {@link #init(Context)}. */
	public static int[] palette;

	public static class ChartRange {
		public final double start;
		public final double top;
		public final double end;
		public final double bottom;
		public final double minTime;
		public final double maxTime;
		public final double minValue;
		public final double maxValue;

		public ChartRange(final double start, final double top, final double end, final double bottom) {
			this.start = minTime = start;
			this.top = maxValue = top;
			this.end = maxTime = end;
			this.bottom = minValue = bottom;
		}

		public double getTimeSpan() {
			return end - start;
		}

		public double getValueSpan() {
			return top - bottom;
		}
	}

	/** A formatted value and its unit. */
	public static class TextLabel {
		public String text;
		public String unit;
	}

	/** Conversion of stored raw units to display units, and the chart's axis scales. */
	public static class AxisScale {
		public double base;
		public double factor;
		public double xScale = 1;
		public double yScale = 1;
	}

	public static void init(final Context ctx) {
		if (ctx == null) return;
		appContext = context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		setMetricUnits(WatchSettings.getInstance(appContext).isMetric());
		final DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.getDefault());
		final String[] m = new String[12];
		System.arraycopy(symbols.getShortMonths(), 0, m, 0, 12);
		final String[] w = new String[7];
		System.arraycopy(symbols.getShortWeekdays(), 1, w, 0, 7);
		months = MONTH_NAMES = monthNames = m;
		weekdays = weekdayNames = dayNames = w;
		palette = zoneColors;
	}

	public static void initLabels(final Context ctx) {
		init(ctx);
		labelsCache = months;
	}

	public static void setMetricUnits(final boolean metric) {
		metricUnits = metricEnabled = useFineSteps = metric;
		isImperial = !metric;
		useImperial = !metric;
	}

	public static String loadString(final int resId) {
		return appContext.getString(resId);
	}

	public static String getResString(final int resId) {
		return loadString(resId);
	}

	/** The distance unit's name: kilometres or miles. */
	public static String getUnitLabel() {
		return loadString(metricUnits ? R.string.distance_unit_km : R.string.distance_unit_mi);
	}

	/** Before init (PlanAttr's static sizes), the system's display density. */
	public static float dpToPx(final float dp) {
		return dp * (appContext != null ? appContext.getResources() : android.content.res.Resources.getSystem()).getDisplayMetrics().density;
	}

	public static float dp(final float dp) {
		return dpToPx(dp);
	}

	public static float toPixels(final float dp) {
		return dpToPx(dp);
	}

	public static float toPx(final float dp) {
		return dpToPx(dp);
	}

	public static float dpToPixels(final float dp) {
		return dpToPx(dp);
	}

	/** Pixels to dp. */
	public static float pixelScale(final int px) {
		return px / appContext.getResources().getDisplayMetrics().density;
	}

	public static int getScreenWidth() {
		return appContext.getResources().getDisplayMetrics().widthPixels;
	}

	/** The colour with its alpha scaled by the given fraction. */
	public static int withAlpha(final int color, final float alpha) {
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
				Color.blue(color));
	}

	public static int blend(final int color, final float alpha) {
		return withAlpha(color, alpha);
	}

	/** The maximum heart rate for a stored workout: its own, or the one for the wearer's age and sex. */
	public static int zoneSettingsFor(final long workoutId) {
		final com.pelvador.ilib.storage.ExerciseSummary summary = new com.pelvador.ilib.storage.DataManager(appContext)
				.queryKeyRecord(workoutId);
		if (summary == null) return 0;
		final int maxHr = summary.getMaxHeartRate();
		return maxHr > 0 ? maxHr
				: com.pelvador.ilib.service.CalorieCalculator.computeIndex(summary.getAge(), summary.getSex() == 1);
	}

	public static int getDayNumberFor(final long workoutId) {
		return zoneSettingsFor(workoutId);
	}

	/** A duration in seconds as its number: whole minutes below an hour, else hours to one decimal. */
	public static String formatTimeValue(final int seconds) {
		return seconds < 3600 ? String.valueOf(seconds / 60) : String.format(Locale.US, "%.1f", seconds / 3600.0);
	}

	/** The unit of formatTimeValue for the same duration. */
	public static String formatTimeUnit(final int seconds) {
		return loadString(seconds < 3600 ? R.string.inspect_unit_min : R.string.unit_hour);
	}
}
