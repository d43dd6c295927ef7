/*
 * A plain bean for one workout: a time span, steps, calories, distance and heart rate samples,
 * read and written through paired getters and setters, with toString printing every field on its
 * own tab-indented line, including those without accessors.
 */
package com.pelvador.ilib.service;

import com.pelvador.ilib.googlefit.ActivityRecord;

import java.util.ArrayList;

public class WorkoutRecord{
	private long 					target;
	private long 					from;
	private long 					to;
	private int 					type;
	private long 					steps;
	private long 					calories;
	private double 					distance;
	/**
	 * Null until setHeartRates is called.
	 */
	private ArrayList<ActivityRecord.HeartRateSample> 		heartRates;	
	private long                    status;

	public WorkoutRecord() {}
	
	public long getCalories() {
		return calories;
	}
	
	public double getDistance() {
		return distance;
	}
	
	/**
	 * Returns the stored list itself, so changes made through it show in this record.
	 */
	public ArrayList<ActivityRecord.HeartRateSample>  getHeartRates() {
		return heartRates;
	}
	
	public long getSteps() {
		return steps;
	}
	
	public long getFrom() {
		return from;
	}
	
	public long getTo() {
		return to;
	}
	
	public void setCalories(long calories) {
		this.calories = calories;
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}
	
	/**
	 * Keeps the caller's list, not a copy.
	 */
	public void setHeartRates(ArrayList<ActivityRecord.HeartRateSample>  heartRates) {
		this.heartRates = heartRates;
	}
	
	public void setSteps(long steps) {
		this.steps = steps;
	}
	
	public void setFrom(long from) {
		this.from = from;
	}
	
	public void setTo(long to) {
		this.to = to;
	}
	
	@Override
	public String toString() {
		// heartRates is never set by the constructor, so a null list is printed as a count of 0;
		// only the sample count is printed.
		String s = "\n\tTarget:" + target + "\n\tFrom:" + from + "\n\tTo:" + to + "\n\tType:" + type + "\n\tSteps: " 
			+ steps + "\n\tCalories: " + calories + "\n\tDistance: " + distance
			+ "\n\tHearRate: " + (heartRates == null ? 0 : heartRates.size())
			+ "\n\tDescription: " + description + "\n\tStatus: " + status;

		return s;
	}
	
	private String description;
	
}
