/*
 * Holds one heart rate sample: its time, its rate, and the workout it belongs to, which only
 * same-package code and subclasses can read or set. A new entry has a rate of -1 until one is set.
 */
package com.pelvador.ilib.storage;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HeartRateEntry implements Serializable {
	private long workoutId;
	private long time;
	private int heartRate;
	
	public HeartRateEntry() {
		setHeartRate(-1);
	}
	
	/**
	 * Sorts the given list in place by ascending time. Equal times compare as 0, and
	 * Collections.sort is stable, so such entries keep their relative order.
	 */
	public static void sortByTime(List<HeartRateEntry> list) {
		Collections.sort(list, new Comparator<HeartRateEntry>() {

			@Override
			public int compare(HeartRateEntry lhs, HeartRateEntry rhs) {
				final long diff = lhs.time - rhs.time;
				if (diff < 0) return -1;
				else if (diff == 0) return 0;
				else return 1;
			}
		});
	}
	
	public int getHeartRate() {
		return heartRate;
	}
	
	public long getTime() {
		return time;
	}
	
	protected long getWorkoutId() {
		return workoutId;
	}

	public void setHeartRate(int heartRate) {
		this.heartRate = heartRate;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	protected void setWorkoutId(long workout) {
		workoutId = workout;
	}
}
