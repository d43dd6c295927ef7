package com.pelvador.ilib.service;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.HeartRateEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Calorie and heart-rate-zone model: the maximum heart rate from age and sex, the zone limits
 * and the time spent in each zone, the heart-rate calorie table sent to the watch, and the
 * stride table. An instance holds the running extras of one tracking session.
 */
public class CalorieCalculator {

	/** Zone limits as percent of the maximum heart rate: 7 zones are split by these 6 limits. */
	private static final int[] ZONE_PERCENTS = { 50, 60, 70, 80, 90, 100 };
	/** A gap between two heart-rate samples longer than this (seconds) counts as no data. */
	static final long MAX_SAMPLE_GAP = 60;

	/** The calorie table of the watch: 5 heart-rate thresholds split 6 linear segments. */
	public static class CalorieModel {
		public final int[] thresholds = new int[5];
		/** Calories per minute (cal, not kcal) at each segment's lower end. */
		public final int[] baseRates = new int[6];
		/** Calories per minute added per beat above the segment's lower end. */
		public final int[] slopes = new int[6];
	}

	/** Stride lengths in cm for 14 pace steps, slowest first. */
	public static class StrideTable {
		public final int[] table = new int[14];
	}

	/** Calories burnt so far in the session (kcal). */
	public float calories;
	/** Time in each heart-rate zone so far (seconds). */
	public final int[] zoneTimes = new int[7];
	/** Live totals of the session: elapsed time (s), last heart rate (bpm), distance (m), steps of the watch's measures. */
	public long totalDuration;
	public long currentHeartRate;
	public long totalDistance;
	public long totalSteps;

	/** Per heart-rate row (up to 95, 105 ... 215 bpm, above 215) sample tables the HR-zone list shows. */
	public static final int[] timeSamples = new int[14];
	public static final int[] countSamples = new int[14];
	public static final double[] paceSamples = new double[14];
	public static final double[] altitudeSamples = new double[14];

	/** The maximum heart rate for an age: 220 - age for men, 226 - age for women. */
	public static int computeIndex(int age, boolean isMale) {
		if (age <= 0) {
			age = 25;
		}
		return (isMale ? 220 : 226) - age;
	}

	/** The 6 limits (bpm) that split 7 heart-rate zones, lowest first. */
	public static ArrayList<Integer> getHrZoneLimits(int maxHr) {
		ArrayList<Integer> limits = new ArrayList<>();
		for (int percent : ZONE_PERCENTS) {
			limits.add((maxHr * percent + 50) / 100);
		}
		return limits;
	}

	/** The heart rate (bpm) at a percent of the maximum heart rate, rounded as the zone limits are. */
	public static int findPercentIndex(int percent, int maxHr) {
		return (maxHr * percent + 50) / 100;
	}

	/** The zone (0 to 6) of a heart rate. */
	static int findZone(List<Integer> limits, int heartRate) {
		int zone = 0;
		while (zone < limits.size() && heartRate >= limits.get(zone)) {
			zone++;
		}
		return zone;
	}

	/**
	 * Seconds spent in each of the 7 zones during a workout: each heart-rate sample counts until
	 * the next one, and gaps longer than a minute count as no data.
	 */
	public static ArrayList<Integer> loadHrZoneTimes(DataManager dm, long workoutId, int maxHr) {
		int[] times = new int[7];
		List<HeartRateEntry> samples = dm.getHeartRateRecords(workoutId);
		if (samples != null && maxHr > 0) {
			HeartRateEntry.sortByTime(samples);
			List<Integer> limits = getHrZoneLimits(maxHr);
			for (int i = 0; i + 1 < samples.size(); i++) {
				HeartRateEntry sample = samples.get(i);
				long gap = samples.get(i + 1).getTime() - sample.getTime();
				if (sample.getHeartRate() > 0 && gap > 0 && gap <= MAX_SAMPLE_GAP) {
					times[findZone(limits, sample.getHeartRate())] += (int) gap;
				}
			}
		}
		ArrayList<Integer> result = new ArrayList<>();
		for (int t : times) {
			result.add(t);
		}
		return result;
	}

	/** Energy in calories per minute at a heart rate (Keytel et al.), never below zero. */
	static double caloriesPerMinute(int heartRate, boolean isMale, float weight, int age) {
		double kj = isMale ? -55.0969 + 0.6309 * heartRate + 0.1988 * weight + 0.2017 * age
				: -20.4022 + 0.4472 * heartRate - 0.1263 * weight + 0.074 * age;
		return Math.max(0, kj / 4.184 * 1000);
	}

	/**
	 * The calorie table for a user, or null when the profile can't give one (no maximum heart
	 * rate, weight, height or age).
	 */
	public static CalorieModel createDefault(int maxHr, boolean isMale, float weight, float height, int age) {
		if (maxHr <= 0 || weight <= 0 || height <= 0 || age <= 0) {
			return null;
		}
		CalorieModel model = new CalorieModel();
		List<Integer> limits = getHrZoneLimits(maxHr);
		int lower = 0;
		for (int i = 0; i < 6; i++) {
			int upper = i < 5 ? limits.get(i) : maxHr;
			if (i < 5) {
				model.thresholds[i] = upper;
			}
			double base = caloriesPerMinute(lower, isMale, weight, age);
			double top = caloriesPerMinute(upper, isMale, weight, age);
			model.baseRates[i] = (int) Math.round(base);
			model.slopes[i] = upper > lower ? (int) Math.round((top - base) / (upper - lower)) : 0;
			lower = upper;
		}
		return model;
	}

	/** The calorie table for an average adult of the given sex. */
	public static CalorieModel createCalorieModel(boolean isMale) {
		int age = 30;
		return createDefault(computeIndex(age, isMale), isMale, isMale ? 70 : 60, isMale ? 175 : 162, age);
	}

	/**
	 * The stride table from the profile's height and sex: the base stride (0.415 of the height
	 * for men, 0.413 for women) from 80% at the slowest pace to 145% at the fastest.
	 *
	 * @param save true to store the table in the settings
	 */
	public static StrideTable loadStrideTable(WatchSettings settings, boolean save) {
		StrideTable stride = new StrideTable();
		float height = settings.getProfileHeight();
		if (height <= 0) {
			height = 170;
		}
		boolean isMale = "male".equalsIgnoreCase(settings.getProfileGender());
		double base = height * (isMale ? 0.415 : 0.413);
		for (int i = 0; i < stride.table.length; i++) {
			stride.table[i] = (int) Math.round(base * (80 + 5 * i) / 100);
		}
		if (save) {
			settings.saveHourlyTable(stride.table);
		}
		return stride;
	}
}
