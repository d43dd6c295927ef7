/*
 * Holds one training-plan entry as public mutable fields next to level and ordinal constants, and
 * keeps the loader passed to its constructor.
 */
package com.pelvador.ilife.ui.training_plan;

public class PlanItem {

	public int dayIndex;
	public static double DEFAULT_SCORE = 9999;
	public double distanceKm;
	public int sessionCount;

	public static int BEGINNER = 1;
	public static int INTERMEDIATE = 2;
	public static int UNKNOWN = 0;

	/**
	 * FIRST through ELEVENTH are plain ordinals 1 to 11; NONE is 0.
	 */
	public static int FIRST = 0x1;
	public static int SECOND = 0x2;
	public static int THIRD = 0x3;
	public static int FOURTH = 0x4;
	public static int FIFTH = 0x5;
	public static int SIXTH = 0x6;
	public static int SEVENTH = 0x7;
	public static int EIGHTH = 0x8;
	public static int NINTH = 0x9;
	public static int TENTH = 0xa;
	public static int ELEVENTH = 0xb;

	public static int NONE = 0;

	public String title;
	public String description;
	public String subtitle;
	private TrainingPlanLoader source;

	public PlanItem(TrainingPlanLoader source) {
		this.source = source;
	}

	@Override
	public String toString() {
		// An item rendered through toString appears as blank text.
		return "";
	}

}
