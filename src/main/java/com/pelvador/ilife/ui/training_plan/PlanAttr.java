/*
 * Builds the display data for the training-plan screens. It turns a stored TrainingPlan's day
 * items into Day objects for a given day number, derives heart-rate zone segments from a day's
 * first training item, and draws them into a small cached bitmap. It also formats times and
 * distances. Most Day getters read DataManager on demand; titles, subtitles, labels and thumbnails
 * stay cached in fields until reset() clears them. One lazily created instance owns a background
 * HandlerThread that openWorkoutAsync uses before handing the workout screen to the main handler.
 * DataPool buffers timed heart-rate points and downsamples them to the screen width; DayTable
 * indexes Days by list position.
 */
package com.pelvador.ilife.ui.training_plan;

import com.pelvador.ilife.R;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import app.util.CommonUtils;
import com.pelvador.ilib.service.CalorieCalculator;
import static com.pelvador.ilib.service.CalorieCalculator.findPercentIndex;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.TimeViewUtils;
import com.pelvador.ilife.ui.inspect.InspectAttr;
import com.pelvador.ilife.ui.inspect.InspectUtils;
import com.pelvador.ilife.ui.inspect.TimeChartView;
import com.pelvador.ilife.ui.workout.WorkoutTrackingFragment;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class PlanAttr extends InspectUtils {

	/**
	 * When true, Segment start and end values use time, and distanceFactor returns 1.
	 */
	static boolean rawUnits;
	/**
	 * Thumbnail bitmap size, shared by every Day; 0 until the first renderThumbnail call computes
	 * it, after which it is never recomputed.
	 */
	static int cellWidth;
	static int cellHeight;
	/**
	 * Converted from dp once at class initialisation; renderThumbnail gives each cell a quarter of
	 * this height after subtracting the font height.
	 */
	static int chartHeight = (int) dpToPx(65);

	boolean loaded;
	boolean dirty;
	/**
	 * Created once in the singleton's constructor; openWorkoutAsync posts work to its handler.
	 */
	HandlerThread workerThread;
	Handler workerHandler;

	/**
	 * The thread must be started before getLooper is called, because HandlerThread.getLooper
	 * returns null for a thread that is not alive.
	 */
	private PlanAttr() {
		workerThread = new HandlerThread("com.pelvador.training_plan");
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());
	}

	/**
	 * Converts the stored year, month and day into the CommonUtils day number, so it can be
	 * compared with today's number and with day-item numbers.
	 */
	static int planEnd(TrainingPlan plan) {
		return CommonUtils.getDayNumberOf(plan.endYear, plan.endMonth, plan.endDay);
	}

	static int planStart(TrainingPlan plan) {
		return CommonUtils.getDayNumberOf(plan.startYear, plan.startMonth, plan.startDay);
	}

	/**
	 * The holder class is initialised on the first call, and the JVM's class initialisation makes
	 * that single construction thread-safe.
	 */
	public static PlanAttr getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * The maximum heart rate that the workout was recorded with, or the user's setting when the
	 * workout (-1 for none) holds none.
	 */
	static int dayNumberOf(long workoutId) {
		// An id of -1 skips the storage query and goes straight to the fallback.
		ExerciseSummary summary = workoutId == -1 ? null : new DataManager(appContext).queryKeyRecord(workoutId);
		if (summary != null && summary.getUserMaxHeartRate() > 0)
			return summary.getUserMaxHeartRate();
		return com.pelvador.ilife.ui.DeviceUtils.getUnitSetting(appContext);
	}

	/** The colour ratio (0..1) of the way from the first colour to the second, channel by channel. */
	static int interpolateColor(int from, int to, float ratio) {
		// Blends all four 8-bit channels, alpha included, linearly and independently. Example:
		// from 0xFF000000 to 0xFFFF0000 at 0.5 keeps alpha at 0xFF and rounds red to 128, giving
		// 0xFF800000.
		int color = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int a = (from >>> shift) & 0xFF;
			int b = (to >>> shift) & 0xFF;
			color |= (Math.round(a + (b - a) * ratio) & 0xFF) << shift;
		}
		return color;
	}

	/**
	 * Returns the same value as dayNumberOf for the day's workout; a null day or a day without a
	 * workout yields the fallback setting.
	 */
	static int dayNumber(Day day) {
		return dayNumberOf(day == null ? -1 : day.getWorkoutId());
	}

	/**
	 * Steps the plan start back by its Monday-based weekday offset, giving the day that weekCount
	 * and Day.getWeekNumber count weeks from.
	 */
	static int firstWeekStart(TrainingPlan plan) {
		int start = planStart(plan);
		return start - CommonUtils.toMondayBasedDay(CommonUtils.getDayOfWeekOffset(start));
	}

	/**
	 * Loads the plan through getDayStats with the given id and searches it for the day number.
	 */
	static Day findDay(long planId, int dayNumber) {
		return findDayAt(new DataManager(appContext).getDayStats(planId), dayNumber);
	}

	/**
	 * Assumes day items are in ascending day-number order: the scan returns null as soon as an
	 * item passes the target. The returned Day has its totals loaded from storage, and a day with
	 * no planned duration is marked REST.
	 */
	static Day findDayAt(TrainingPlan plan, int dayNumber) {
		for (TrainingPlan.DayData dayData : plan.getDayItems()) {
			int number = CommonUtils.getDayNumber(dayData);
			if (number == dayNumber) {
				Day day = new Day();
				day.setPlanDay(dayData);
				day.plan = plan;
				if (day.getTotalUnits() == 0) {
					day.type = DayType.REST;
				}
				return day;
			}
			if (number > dayNumber)
				return null;
		}
		return null;
	}

	/**
	 * Hours are not capped at 24. Example: 3725 seconds gives 01:02:05, and 90000 gives 25:00:00.
	 */
	static String formatHms(int totalSeconds) {
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds / 60) % 60;
		long seconds = totalSeconds % 60;
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * Drops the seconds, so 3725 gives 01:02.
	 */
	static String formatHm(int totalSeconds) {
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds / 60) % 60;
		return String.format("%02d:%02d", hours, minutes);
	}

	/**
	 * Counts whole and partial weeks, end day included. Example: first week start 100 and end 113
	 * give 13 / 7 + 1 = 2 weeks.
	 */
	static int weekCount(TrainingPlan plan) {
		int first = firstWeekStart(plan);
		return (planEnd(plan) - first) / 7 + 1;
	}

	/**
	 * Scale applied to stored distance when rawUnits is false; the two non-raw factors are chosen
	 * by metricEnabled.
	 */
	static double distanceFactor() {
		return rawUnits ? 1.0 : (metricEnabled ? 0.001 : 0.000621371192);
	}

	/**
	 * A plan stays unexpired on its end day and expires from the following day.
	 */
	static boolean isExpired(TrainingPlan plan) {
		return CommonUtils.getTodayDayNumber() > planEnd(plan);
	}

	/**
	 * The limits for the day's heart-rate value are reversed before returning, so zoneColor scans
	 * them in the opposite order from the one getHrZoneLimits produces.
	 */
	static List<Integer> zoneBounds(Day day) {
		List<Integer> limits = CalorieCalculator.getHrZoneLimits(dayNumber(day));
		Collections.reverse(limits);
		return limits;
	}

	/**
	 * Walks the actions of the day's first training item in order. Each segment covers a span of
	 * the running time and distance totals, so segments lie end to end. Only action types 3 and 4
	 * produce segments.
	 */
	static ZoneSegments buildSegments(Day day, boolean baseLayer) {
		ZoneSegments segments = new ZoneSegments();
		TrainingPlan.TrainingItem entry = day.getEntry();
		// With no training item, the result is empty and both totals stay 0.
		if (entry == null)
			return segments;
		List<TrainingPlan.ActionItem> actions = entry.actionItems;
		int count = actions.size();
		int dayNumber = dayNumber(day);
		int totalTime = 0;
		int totalDistance = 0;
		for (int idx = 0; idx < count; ++idx) {
			TrainingPlan.ActionItem action = actions.get(idx);
			int actionType = action.type;
			// For type 3, percent bounds become zone indexes through findPercentIndex with the
			// day's heart-rate value. With both bounds set, the upper index is reduced by one
			// unless the upper percent is 100.
			if (actionType == 3) {
				Segment segment = new Segment();
				if (action.boundType == 1) {
					if (action.boundLower != -9999L && action.boundUpper != -9999L) {
						segment.lowerBound = findPercentIndex((int) action.boundLower, dayNumber);
						segment.upperBound = findPercentIndex((int) action.boundUpper, dayNumber) - (action.boundUpper == 100L ? 0 : 1);
						segment.zone = HeartZone.HZB_NORMAL;
					} else if (action.boundLower != -9999L) {
						segment.lowerBound = findPercentIndex((int) action.boundLower, dayNumber);
						segment.zone = HeartZone.HZB_GREATER;
					} else if (action.boundUpper != -9999L) {
						segment.upperBound = findPercentIndex((int) action.boundUpper, dayNumber);
						segment.zone = HeartZone.HZB_LESS;
					}
				} else {
					segment.lowerBound = findPercentIndex(50, dayNumber);
					segment.upperBound = findPercentIndex(60, dayNumber) - 1;
					segment.zone = HeartZone.HZB_EASY;
				}
				// -9999 marks an unset condition, so the segment then keeps no time span. Example:
				// conditions of 300 and 600 give spans 0–300 and 300–900.
				if (action.conditions[0] != -9999L) {
					segment.startTime = totalTime;
					totalTime = (int) (totalTime + action.conditions[0]);
					segment.endTime = totalTime;
				}
				// Distance is accumulated the same way from conditions[2], independently of time.
				if (action.conditions[2] != -9999L) {
					segment.startDistance = totalDistance;
					totalDistance = (int) (totalDistance + action.conditions[2]);
					segment.endDistance = totalDistance;
				}
				segments.add(segment);
				continue;
			}
			// Type 4 only counts when bound type is 1. A missing lower bound sets LESS, a missing
			// upper bound sets GREATER, which overrides LESS when both are missing, and DASH
			// applies only when both are present. Here the lower index, not the upper, is reduced
			// by one.
			if (actionType == 4 && action.boundType == 1) {
				Segment segment = new Segment();
				if (action.boundLower != -9999L) {
					segment.lowerBound = findPercentIndex((int) action.boundLower, dayNumber) - 1;
				} else {
					segment.zone = HeartZone.HZB_LESS;
				}
				if (action.boundUpper != -9999L) {
					segment.upperBound = findPercentIndex((int) action.boundUpper, dayNumber);
				} else {
					segment.zone = HeartZone.HZB_GREATER;
				}
				segment.startTime = totalTime;
				totalTime = (int) (totalTime + action.conditions[0]);
				segment.endTime = totalTime;
				if (segment.zone == null) {
					segment.zone = HeartZone.HZB_DASH;
				}
				segments.add(segment);
			}
		}
		segments.totalTime = totalTime;
		segments.totalDistance = totalDistance;
		return segments;
	}

	/**
	 * Finds the first of five bounds at or below value, or at or below floor when value is -9999;
	 * the index is capped at 4. It then blends zoneColors[index-1] into zoneColors[index] by
	 * (value - bound) / (bound - floor + value - bound). Example: bounds 170, 150, 130, 110, 90,
	 * value 140 and floor 120 give index 2 and ratio 10/20, halfway between colours 1 and 2. In
	 * bar mode the colour is picked outright: index-1 unless value equals the bound.
	 */
	static int zoneColor(List<Integer> bounds, int value, int floor, boolean bar) {
		int min;
		int max = 0;
		if (value != -9999) {
			int index = 0;
			while (index < 5) {
				max = bounds.get(index);
				if (value >= max) {
					break;
				}
				++index;
			}
			min = index;
		} else {
			int index = 0;
			while (index < 5) {
				max = bounds.get(index);
				if (floor >= max) {
					break;
				}
				++index;
			}
			min = index;
		}
		min = Math.min(4, min);
		int max2 = Math.max(0, min - 1);
		int top = value - max;
		int bottom = max - floor;
		if (!bar) {
			float ratio = (float) top / (float) (top + bottom);
			return interpolateColor(zoneColors[max2], zoneColors[min], ratio);
		}
		return top != 0 ? zoneColors[max2] : zoneColors[min];
	}

	static boolean hasPlayableToday(TrainingPlan plan) {
		return isPlayable(findTodayInPlan(plan));
	}

	/**
	 * Playable means the day exists, its plan has status 1, it is a NORMAL day rather than REST or
	 * FOLDER, and no workout start time is recorded on its entry.
	 */
	static boolean isPlayable(Day day) {
		return day != null && day.isActivePlan() && day.type == DayType.NORMAL && !day.hasRecord();
	}

	/**
	 * Resets the record fields of the week step that covers this day to -1, then writes the plan's
	 * whole week list back through addTraining; nothing is written when the day has no matching
	 * step.
	 */
	private static void clearDayMark(DataManager manager, Day day) {
		ArrayList<TrainingPlan.PlanStep> steps = day.plan.getWeekItems();
		TrainingPlan.PlanStep step = day.getRecord();
		if (step != null) {
			step.recordId = -1L;
			step.recordTime = -1L;
			manager.addTraining(steps);
		}
	}

	/**
	 * Does nothing while the plan list has no listener. The worker thread only schedules the
	 * main-thread steps in startWorkoutNow.
	 */
	static void openWorkoutAsync(MainActivity activity, long dayNumber) {
		if (PlanListFragment.listener == null)
			return;
		CommonUtils.postRunnable(getInstance().workerHandler, new Runnable() {
			@Override
			public void run() {
				startWorkoutNow(activity, dayNumber);
			}
		}, 0, true);
	}

	/**
	 * Runs on the main handler. It reloads the plan by key, finds today's day, and clears its week
	 * mark only if that day is still playable.
	 */
	private static void resetPlanDay(long dayKey) {
		TimeViewUtils.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				DataManager manager = new DataManager(appContext);
				Day day = findTodayDay(manager.getDayStats(dayKey));
				if (!isPlayable(day))
					return;
				clearDayMark(manager, day);
			}
		});
	}

	/**
	 * The reset is posted to the main handler before the fragment push is scheduled on it under
	 * the "Enter Workout" tag.
	 */
	private static void startWorkoutNow(MainActivity activity, long dayKey) {
		resetPlanDay(dayKey);
		CommonUtils.postAtTimeOrReplace(TimeViewUtils.mainHandler, new Runnable() {
			@Override
			public void run() {
				showWorkoutFragment(activity, dayKey);
			}
		}, "Enter Workout", 0, true);
	}

	static void showWorkoutFragment(MainActivity activity, long dayKey) {
		activity.pushFragment(WorkoutTrackingFragment.newInstanceForTraining(dayKey));
	}

	static Day findTodayDay(TrainingPlan plan) {
		return findDayAt(plan, CommonUtils.getTodayDayNumber());
	}

	/**
	 * Matches findDayAt's scan, but sets planDay directly instead of calling setPlanDay, so no
	 * totals are loaded from storage; hasPlayableToday uses this cheaper path.
	 */
	static Day findTodayInPlan(TrainingPlan plan) {
		int today = CommonUtils.getTodayDayNumber();
		for (TrainingPlan.DayData dayData : plan.getDayItems()) {
			int number = CommonUtils.getDayNumber(dayData);
			if (number == today) {
				Day day = new Day();
				day.planDay = dayData;
				day.dayId = CommonUtils.getDayNumber(dayData);
				day.plan = plan;
				if (day.getTotalUnits() == 0) {
					day.type = DayType.REST;
				}
				return day;
			}
			if (number > today)
				return null;
		}
		return null;
	}

	/**
	 * Scales the value by 100 before formatting, so 5 is passed on as 500.
	 */
	static String formatDistance(int distance) {
		return formatDistanceText(distance * 100);
	}

	/**
	 * Multiplies by the InspectAttr distance factor, then divides by 1000 for metric or 5280
	 * otherwise. The result is rounded to hundredths and grouped by thousands. For example, with a
	 * factor of 1, metric 12340 formats as 12.34.
	 */
	static TextLabel distanceDisplay(long distance) {
		DecimalFormat fmt = new DecimalFormat("#,###,###.##");
		double factor = InspectAttr.unitFactor(null, InspectAttr.ValueKind.Distance).factor;
		String label;
		double converted;
		if (metricEnabled) {
			converted = distance * factor / 1000.0;
			label = fmt.format(CommonUtils.roundToHundredth(converted));
			String unit = loadString(R.string.distance_unit_km);
			TextLabel result = new TextLabel();
			result.text = label;
			result.unit = unit;
			return result;
		} else {
			converted = distance * factor / 5280.0;
			label = fmt.format(CommonUtils.roundToHundredth(converted));
			String unit = loadString(R.string.distance_unit_mi);
			TextLabel result = new TextLabel();
			result.text = label;
			result.unit = unit;
			return result;
		}
	}

	public static String formatDistanceText(long distance) {
		PlanAttr.TextLabel label = distanceDisplay(distance);
		return String.format("%s %s", label.text, label.unit);
	}

	/**
	 * One calendar day of a plan, or a week row of type FOLDER, as shown in the plan list. Getters
	 * read the plan and DataManager lazily and cache display strings.
	 */
	public static class Day {
		/**
		 * CommonUtils day number, set from the day item; getWeekNumber, getDayOfMonth and isToday
		 * all derive from it.
		 */
		int dayId;
		int totalSeconds;
		int totalDistance;
		private BitmapDrawable thumbnail;
		private String title;
		private String subtitle;
		DayType type = DayType.NORMAL;
		int week;
		boolean selected;
		/**
		 * Position in DayTable, assigned by put; -1 until then.
		 */
		int key = -1;
		private String label;
		TrainingPlan.DayData planDay;
		TrainingPlan plan;

		/**
		 * Linear map of value from [inMin, inMax] onto [outMin, outMax]; renderThumbnail uses it
		 * to turn segment times into x pixels.
		 */
		private Double interpolate(double value, double inMin, double inMax, double outMin, double outMax) {
			return (value - inMin) / (inMax - inMin) * (outMax - outMin) + outMin;
		}

		/**
		 * Maps trainingStyle 0 to 11 to resource names; 12 and 13 keep the timed-workout default,
		 * and any other style gives null.
		 */
		private String getTypeName(TrainingPlan.TrainingItem item) {
			int nameId = R.string.training_style_timed_workout;
			int itemType = item.trainingStyle;
			if (itemType == 0) {
				nameId = R.string.training_style_rest;
			} else if (itemType == 1) {
				nameId = R.string.training_style_1;
			} else if (itemType == 2) {
				nameId = R.string.training_style_2;
			} else if (itemType == 3) {
				nameId = R.string.training_style_calorie_burn;
			} else if (itemType == 4) {
				nameId = R.string.training_style_distance_run;
			} else if (itemType == 5) {
				nameId = R.string.training_style_5;
			} else if (itemType == 6) {
				nameId = R.string.training_style_timed_run;
			} else if (itemType == 7) {
				nameId = R.string.training_style_7;
			} else if (itemType == 8) {
				nameId = R.string.training_style_8;
			} else if (itemType == 9) {
				nameId = R.string.training_style_9;
			} else if (itemType == 10) {
				nameId = R.string.training_style_10;
			} else if (itemType == 11) {
				nameId = R.string.training_style_distance_workout;
			} else if (itemType != 12) {
				if (itemType != 13) {
					nameId = 0;
				}
			}
			return nameId != 0 ? appContext.getString(nameId) : null;
		}

		/**
		 * Adds the duration and distance of every stored summary matching an item's workout start
		 * time. Items that are null, have a zero start time or have no summary are skipped. The
		 * sums add onto the current totals rather than replacing them.
		 */
		private void loadTotals() {
			if (planDay == null)
				return;
			List<TrainingPlan.TrainingItem> items = planDay.items;
			DataManager manager = new DataManager(appContext);
			for (TrainingPlan.TrainingItem item : items) {
				if (item == null)
					continue;
				long value = item.workoutBgnTime;
				if (value == 0L)
					continue;
				ExerciseSummary summary = manager.queryTimeRecord(value);
				if (summary == null)
					continue;
				this.totalSeconds = (int) (this.totalSeconds + summary.getDuration());
				this.totalDistance = (int) (this.totalDistance + summary.getDistance());
			}
		}

		/**
		 * Sport types 0 to 9 have names; any other type yields an empty string.
		 */
		private String getNameFor(int type, Context context) {
			Resources res = null;
			String result;
			int id = 0;
			if (type == 0) {
				res = context.getResources();
				id = R.string.sport_running_walking;
			} else if (type == 1) {
				res = context.getResources();
				id = R.string.sport_indoor_running_walking;
			} else if (type == 2) {
				res = context.getResources();
				id = R.string.sport_outdoor_workout;
			} else if (type == 3) {
				res = context.getResources();
				id = R.string.sport_indoor_workout;
			} else if (type == 4) {
				res = context.getResources();
				id = R.string.sport_cycling;
			} else if (type == 5) {
				res = context.getResources();
				id = R.string.sport_hiking;
			} else if (type == 6) {
				res = context.getResources();
				id = R.string.sport_mountain_biking;
			} else if (type == 7) {
				res = context.getResources();
				id = R.string.sport_skating;
			} else if (type == 8) {
				res = context.getResources();
				id = R.string.sport_gym;
			} else if (type == 9) {
				res = context.getResources();
				id = R.string.sport_yoga;
			}
			if (id != 0 && res != null) {
				result = res.getString(id);
			} else {
				result = "";
			}
			return result;
		}

		/**
		 * Maps weekType 0 to 4 to the five phase names. It returns an empty string for a null step
		 * and null for an unknown type.
		 */
		private String getStatusName(TrainingPlan.PlanStep step) {
			if (step == null)
				return "";
			int nameId = 0;
			int status = step.weekType;
			if (status != 0) {
				if (status != 1) {
					if (status != 2) {
						if (status != 3) {
							nameId = status != 4 ? 0 : R.string.plan_week_phase_5;
						} else {
							nameId = R.string.plan_week_phase_4;
						}
					} else {
						nameId = R.string.plan_week_phase_3;
					}
				} else {
					nameId = R.string.plan_week_phase_2;
				}
			} else {
				nameId = R.string.plan_week_phase_1;
			}
			return nameId != 0 ? appContext.getString(nameId) : null;
		}

		boolean isToday() {
			return this.dayId == CommonUtils.getTodayDayNumber();
		}

		boolean isActivePlan() {
			return this.plan.getStatus() == 1;
		}

		/**
		 * A null argument is ignored, leaving the previous day data and totals in place.
		 */
		void setPlanDay(TrainingPlan.DayData dayData) {
			if (dayData == null)
				return;
			planDay = dayData;
			loadTotals();
			this.dayId = CommonUtils.getDayNumber(dayData);
		}

		/**
		 * Clears every cached display value so the next getter call recomputes it from the plan.
		 */
		void reset() {
			clearTitle();
			thumbnail = null;
			this.subtitle = null;
			this.label = null;
		}

		void clearTitle() {
			title = null;
		}

		/**
		 * A non-null root returns the cached drawable when there is one; a null root always
		 * redraws. Each segment fills the full cell height over an x range proportional to its
		 * time within the day's total time, coloured by zoneColor from its upper and lower zone
		 * index.
		 */
		Drawable renderThumbnail(View root) {
			if (root != null && thumbnail != null)
				return thumbnail;
			final ZoneSegments segments = buildSegments(this, false);
			if (cellWidth == 0) {
				// Four cells share the screen width minus 70dp.
				cellWidth = (int) (getScreenWidth() - dpToPx(70.0f)) / 4;
			}
			if (cellHeight == 0) {
				int fontH = TimeChartView.getFontHeight(appContext);
				cellHeight = (chartHeight - fontH) / 4;
			}
			Bitmap bm = Bitmap.createBitmap(cellWidth, cellHeight, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bm);
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			int count = segments.size();
			List<Integer> bounds = zoneBounds(this);
			for (int index = 0; index < count; ++index) {
				Segment segment = segments.get(index);
				paint.setStrokeWidth(2.0f);
				double startX = interpolate(segment.startTime, 0.0, (double) segments.totalTime, 0.0, (double) cellWidth);
				double endX = interpolate(segment.endTime, 0.0, (double) segments.totalTime, 0.0, (double) cellWidth);
				paint.setColor(zoneColor(bounds, segment.upperBound, segment.lowerBound, false));
				canvas.drawRect((float) startX, 0, (float) endX, cellHeight, paint);
			}
			return thumbnail = new BitmapDrawable(appContext.getResources(), bm);
		}

		int getDayOfMonth() {
			Calendar cal = Calendar.getInstance();
			cal.setTime(CommonUtils.toDate(CommonUtils.getDayTimestamp(this.dayId)));
			return cal.get(Calendar.DAY_OF_MONTH);
		}

		/**
		 * The label field is shared with getRecordLabel, so whichever of the two runs first fixes
		 * the cached text for both.
		 */
		String getLabel() {
			if (label != null)
				return label;
			List<TrainingPlan.TrainingItem> items = null;
			if (planDay != null) {
				items = planDay.items;
			}
			label = (items == null || items.size() == 0) ? appContext.getString(R.string.training_style_rest) : getTypeName(items.get(0));
			return label;
		}

		/**
		 * Sums the durations of all items, truncated to int; a missing or empty item list gives 0,
		 * which findDayAt treats as a rest day.
		 */
		int getTotalUnits() {
			List<TrainingPlan.TrainingItem> items = planDay != null ? planDay.items : null;
			if (items == null || items.size() == 0)
				return 0;
			long total = 0;
			for (TrainingPlan.TrainingItem item : items) {
				total += item.getDuration();
			}
			return (int) total;
		}

		/**
		 * FOLDER rows combine week progress with the phase label; an empty progress text returns
		 * "" without caching. Other rows show the day of the month.
		 */
		String getTitle() {
			if (title != null)
				return title;
			if (type == DayType.FOLDER) {
				String name = getRecordLabel();
				String prog = getProgressText();
				if (prog.isEmpty())
					return "";
				title = String.format("%s - %s", prog, name);
			} else {
				title = "" + getDayOfMonth();
			}
			return title;
		}

		/**
		 * Non-folder rows index weekdayNames with 0 for Sunday, because Calendar.DAY_OF_WEEK
		 * starts at 1 for Sunday.
		 */
		String getDetail() {
			if (type == DayType.FOLDER) {
				return String.format("%s - %s", formatHms(this.totalSeconds), PlanAttr.formatDistance(this.totalDistance));
			}
			return weekdayNames[getWeekDay()];
		}

		/**
		 * Shows distance when the day's segments cover any, otherwise the planned duration.
		 */
		String getSubtitle() {
			if (subtitle != null)
				return subtitle;
			int distance = buildSegments(this, false).totalDistance;
			subtitle = (distance == 0) ? TimeViewUtils.formatDuration(getTotalUnits()) : formatDistance(distance);
			return subtitle;
		}

		TrainingPlan.TrainingItem getEntry() {
			List<TrainingPlan.TrainingItem> items = null;
			if (planDay != null) {
				items = planDay.items;
			}
			return (items != null && items.size() > 0) ? items.get(0) : null;
		}

		/**
		 * Example: first week start 100 and dayId 108 give 8 / 7 + 1 = week 2.
		 */
		int getWeekNumber() {
			int start = PlanAttr.firstWeekStart(plan);
			return (this.dayId - start) / 7 + 1;
		}

		/**
		 * Returns null when the computed index lies outside the stored week list.
		 */
		TrainingPlan.PlanStep getRecord() {
			List<TrainingPlan.PlanStep> steps = plan.getWeekItems();
			int index = getRecordIndex();
			return (index >= 0 && index < steps.size()) ? steps.get(index) : null;
		}

		int getWeekDay() {
			Calendar cal = Calendar.getInstance();
			cal.setTime(CommonUtils.toDate(CommonUtils.getDayTimestamp(this.dayId)));
			return cal.get(Calendar.DAY_OF_WEEK) - 1;
		}

		/**
		 * The stored week list can be shorter than weekCount, and it is aligned to the plan's last
		 * week. Example: 6 weeks with 4 steps shift by 2, so week 3 maps to index 0, and weeks 1
		 * and 2 give negative indexes.
		 */
		int getRecordIndex() {
			List<? extends TrainingPlan.PlanStep> steps = plan.getWeekItems();
			int total = PlanAttr.weekCount(plan);
			int shift = total - steps.size();
			return getWeekNumber() - 1 - shift;
		}

		/**
		 * The "current / total" pair is inserted into the plan_week_number resource format.
		 */
		String getProgressText() {
			String fmt1 = appContext.getString(R.string.plan_week_number);
			int total = PlanAttr.weekCount(plan);
			String pair = String.format("%d / %d", getWeekNumber(), total);
			return String.format(fmt1, pair);
		}

		String getRecordLabel() {
			if (this.label != null)
				return label;
			TrainingPlan.PlanStep step = getRecord();
			if (step != null) {
				this.label = getStatusName(step);
			} else {
				this.label = appContext.getString(R.string.training_style_rest);
			}
			return this.label;
		}

		@Override
		public String toString() {
			String result = String.format("%s,key=%d,dayid=%d,status=%s\n", super.toString(), this.key, this.dayId, type);
			result += String.format("kmr, d1:dayData=%s\n", (planDay));
			if (planDay != null) {
				result += String.format("kmr, d1:day=%d\n", planDay.day);
			}
			return result;
		}

		/**
		 * Tries the stored workout's type description first. If that is empty, it falls back to
		 * the sport name for workoutType, then to the item's own workoutTypeName, then to the
		 * sport name again. With a stored workout, the sport name therefore comes before
		 * workoutTypeName.
		 */
		String getStatusText() {
			long workoutId = getWorkoutId();
			TrainingPlan.TrainingItem item = getEntry();
			if (item == null)
				return "";
			String subtype = "";
			if (workoutId != -1) {
				DataManager manager = new DataManager(appContext);
				subtype = manager.queryKeyRecord(workoutId).getTypeDescription();
				if (subtype.isEmpty()) {
					subtype = getNameFor(item.workoutType, appContext);
				}
			}
			if (subtype.isEmpty() && ((item.workoutTypeName != null && !item.workoutTypeName.isEmpty()))) {
				subtype = item.workoutTypeName;
			}
			if (subtype.isEmpty()) {
				subtype = getNameFor(item.workoutType, appContext);
			}
			return subtype;
		}

		/**
		 * Looks the stored workout key up by the entry's start time; -1 when there is no entry or
		 * the start time is 0.
		 */
		public long getWorkoutId() {
			TrainingPlan.TrainingItem item = getEntry();
			if (item == null)
				return -1L;
			if (item.workoutBgnTime == 0L)
				return -1L;
			DataManager manager = new DataManager(appContext);
			return manager.getKey(item.workoutBgnTime);
		}

		boolean isActiveToday() {
			return isActivePlan() && isToday();
		}

		/**
		 * Checks only the entry's start time and does not query storage; isMissingWorkout adds the
		 * storage check.
		 */
		public boolean hasRecord() {
			TrainingPlan.TrainingItem item = getEntry();

			if (item == null)
				return false;

			return item.workoutBgnTime != 0L;
		}

		/**
		 * 训练日记录存在，但是运动记录不存在。
		 */
		public boolean isMissingWorkout() {
			return hasRecord() && getWorkoutId() == -1;
		}
	}

	/**
	 * Bounds hold zone indexes from findPercentIndex, with -9999 meaning unset; times and
	 * distances are running totals from buildSegments.
	 */
	static class Segment {
		int endTime;
		int startDistance;
		int endDistance;
		int upperBound = -9999;
		int lowerBound = -9999;
		HeartZone zone;
		int startTime;

		/**
		 * In raw mode the span is measured in time; otherwise stored distance is scaled by
		 * distanceFactor.
		 */
		double endValue() {
			return rawUnits ? (double) this.endTime : ((double) this.endDistance * distanceFactor());
		}

		double startValue() {
			return rawUnits ? (double) this.startTime : ((double) this.startDistance * distanceFactor());
		}
	}

	/**
	 * Segments in plan order, plus the running totals at the end of the last action.
	 */
	static class ZoneSegments {
		int totalTime;
		int totalDistance;
		private List<PlanAttr.Segment> segments = new ArrayList<PlanAttr.Segment>();

		protected void add(Segment segment) {
			segments.add(segment);
		}

		protected Segment get(int idx) {
			return segments.get(idx);
		}

		protected int size() {
			return segments.size();
		}
	}

	private static class InstanceHolder {
		private static final PlanAttr instance = new PlanAttr();
	}

	enum SelectState {
		SELECT, UNSELECT, TODAY,
	}

	/**
	 * Buffers heart-rate points and keeps a downsampled copy for drawing. List access is guarded
	 * by the object's monitor. Only the raw points are parcelled, so the filtered list is empty
	 * after restore until rebuildFiltered runs.
	 */
	static class DataPool implements Parcelable {
		public static final Creator<DataPool> CREATOR = new Creator<DataPool>() {
			@Override
			public DataPool createFromParcel(Parcel in) {
				return new DataPool(in);
			}

			@Override
			public DataPool[] newArray(int size) {
				return new DataPool[size];
			}
		};
		public int stepSize;
		private List<HeartRatePoint> points = new ArrayList<HeartRatePoint>();
		private List<HeartRatePoint> filteredPoints = new ArrayList<HeartRatePoint>();

		DataPool() {
		}

		protected DataPool(Parcel in) {
			synchronized (this) {
				in.readList(points, null);
			}
		}

		// Averages the values falling into each bucket of stepSize * factor.
		private List<HeartRatePoint> averagePoints(List<HeartRatePoint> input, int factor) {
			Double value = 0.0;
			List<HeartRatePoint> result = new ArrayList<HeartRatePoint>();
			int last;
			double sum;
			int count;
			int x;
			synchronized (this) {
				if (input.isEmpty())
					return input;
				x = input.get(0).time;
				last = input.get(input.size() - 1).time;
				int step = this.stepSize * factor;
				int gap = x + step;
				sum = 0.0;
				count = 0;
				for (HeartRatePoint pt : input) {
					long ptX = pt.time;
					Double ptValue = pt.value;
					if (ptX >= gap) {
						if (count != 0) {
							value = sum / count;
						} else {
							value = null;
						}
						result.add(new HeartRatePoint(x, value));
						while (ptX >= gap) {
							x = gap;
							gap += step;
						}
						sum = 0.0;
						count = 0;
					}
					if (ptValue != null) {
						sum += ptValue;
						count++;
					}
				}
			}
			if (count != 0) {
				value = sum / count;
				result.add(new HeartRatePoint(x, value));
			}
			if (last > x) {
				result.add(new HeartRatePoint(last, value));
			}
			return result;
		}

		/**
		 * Screen width left for plotting after the value labels, measured with "000" plus two
		 * paddings, and half of a "00:00" tick label plus padding.
		 */
		private int computeWidth() {
			float pad = dpToPx(5.0f);
			Paint paint = TimeChartView.createTextPaint(appContext);
			int left = (int) ((int) (paint.measureText("000") + pad) + pad);
			String sample = "00:00";
			float tick = paint.measureText(sample) / 2.0f;
			int tickStart = (int) (tick + pad);
			int width = getScreenWidth() - tickStart - 1 - left + 1;
			return width;
		}

		// Inserts empty points wherever consecutive points are more than stepSize apart.
		private List<HeartRatePoint> fillGaps(int padStart, List<HeartRatePoint> input, int stepSize) {
			if (input.isEmpty())
				return input;
			List<HeartRatePoint> result = new ArrayList<HeartRatePoint>();
			Long prev = null;
			for (HeartRatePoint pt : input) {
				long curTime = pt.time;
				Double curValue = pt.value;
				if (prev == null) {
					prev = curTime;
				}
				long x = prev;
				while (prev + stepSize < curTime) {
					x += stepSize;
					result.add(new HeartRatePoint(x, (Double) null));
					prev = x;
				}
				result.add(new HeartRatePoint(curTime, curValue));
				prev = curTime;
			}
			return result;
		}

		protected void addPoint(HeartRatePoint pt) {
			synchronized (this) {
				points.add(pt);
			}
		}

		protected HeartRatePoint getFilteredPoint(int idx) {
			synchronized (this) {
				return filteredPoints.get(idx);
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		protected int getFilteredCount() {
			synchronized (this) {
				return filteredPoints.size();
			}
		}

		protected HeartRatePoint getPoint(int idx) {
			synchronized (this) {
				return points.get(idx);
			}
		}

		/**
		 * Example: totalTime 3600, step 1 and width 1000 give ratio ceil(3.6) = 4, so four samples
		 * average into one. The ratio is never below 1, and stepSize must be non-zero for the
		 * division. Points are copied under the lock, processed outside it, and the result is
		 * swapped in under the lock.
		 */
		void rebuildFiltered(int totalTime) {
			int itemCount = totalTime / this.stepSize;
			int width = computeWidth();
			int ratio = (int) Math.max(Math.ceil((double) itemCount / (double) width), 1.0);
			List<HeartRatePoint> snapshot;
			synchronized (this) {
				snapshot = new ArrayList<HeartRatePoint>(this.points);
			}
			List<HeartRatePoint> gapFilled = fillGaps(0, snapshot, this.stepSize);
			List<HeartRatePoint> averaged = averagePoints(gapFilled, ratio);
			int gap = ratio * this.stepSize;
			List<HeartRatePoint> filtered = fillGaps(1, averaged, gap);
			synchronized (this) {
				filteredPoints = filtered;
			}
		}

		void clearAll() {
			synchronized (this) {
				points.clear();
				filteredPoints.clear();
			}
		}

		protected int getPointCount() {
			synchronized (this) {
				return points.size();
			}
		}

		/**
		 * Assumes points are in ascending time order; removal stops at the first point at or after
		 * minTime.
		 */
		protected void removeBefore(int minTime) {
			synchronized (this) {
				for (Iterator<HeartRatePoint> it = points.iterator(); it.hasNext(); ) {
					HeartRatePoint pt = it.next();
					if (pt.time >= minTime)
						break;
					it.remove();
				}
			}
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			synchronized (this) {
				dest.writeList(points);
			}
		}
	}

	/**
	 * Maps list positions to days; add uses the current size as the next key, so keys stay
	 * consecutive from 0 unless put is called with other positions.
	 */
	static class DayTable {
		private Hashtable<Integer, Day> days = new Hashtable<Integer, Day>();

		private Day findDay(int key) {
			return days.get(key);
		}

		/**
		 * Reads keys 0 to size-1, relying on consecutive keys.
		 */
		protected void clearSelection() {
			int count = days.size();
			for (int i = 0; i < count; ++i) {
				Day day = days.get(i);
				day.selected = false;
			}
		}

		protected void add(Day obj) {
			put(days.size(), obj);
		}

		/**
		 * With start -1, every future or current non-folder day without a record is selected;
		 * otherwise only those days in the same week as the day at start.
		 */
		protected void selectFrom(int start) {
			int count = days.size();
			int week = -1;
			int today = CommonUtils.getTodayDayNumber();
			if (start != -1) {
				Day src = days.get(start);
				week = src.getWeekNumber();
			}
			clearSelection();
			for (int i = 0; i < count; ++i) {
				Day day = days.get(i);
				if (day.type != DayType.FOLDER && day.dayId >= today && !day.hasRecord()
						&& (week == -1 || day.getWeekNumber() == week)) {
					day.selected = true;
				}
			}
		}

		protected Day getDay(int pos) {
			return findDay(pos);
		}

		/**
		 * Returns null at the end of the table or when the neighbour is a week row, so stepping
		 * never crosses a week boundary.
		 */
		protected Day getNextDay(int pos) {
			Day next = days.get(pos + 1);
			return (next == null || next.type == DayType.FOLDER) ? null : next;
		}

		protected Day getPrevDay(int pos) {
			Day prev = days.get(pos - 1);
			return (prev == null || prev.type == DayType.FOLDER) ? null : prev;
		}

		protected void put(Integer pos, Day day) {
			day.key = pos;
			days.put(pos, day);
		}

		protected void clear() {
			days.clear();
		}

		protected int size() {
			return days.size();
		}
	}

	/**
	 * A null value marks a time with no reading; fillGaps and averagePoints produce such points,
	 * and they are skipped when averaging.
	 */
	static class HeartRatePoint implements Serializable {
		int time;
		Double value;

		HeartRatePoint(int x, Double y) {
			set(x, y);
		}

		/**
		 * The two sentinel readings -10000 and -1 become null values.
		 */
		HeartRatePoint(long x, long y) {
			set((int) x, (y == -10000L || y == -1) ? null : (double) y);
		}

		HeartRatePoint(long x, Double y) {
			set((int) x, y);
		}

		void set(int x, Double y) {
			this.time = x;
			this.value = y;
		}

		@Override
		public String toString() {
			return String.format("@%s,x=%d,y=%f", Integer.toHexString(hashCode()), this.time, this.value);
		}
	}

	/**
	 * FOLDER rows show week progress and totals; REST is set for days with no planned duration.
	 */
	static enum DayType {
		NORMAL, FOLDER, REST
	}

	static enum ScrollState {
		LM_IDLE, LM_SWAPING, LM_SCROLLING,
	}

	static enum HeartZone {
		HZB_DASH, HZB_NORMAL, HZB_GREATER, HZB_LESS, HZB_EASY,
	}
}
