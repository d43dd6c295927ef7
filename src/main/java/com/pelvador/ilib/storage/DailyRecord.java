/*
 * Holds one day's activity, sleep, heart-rate and body figures for a user and moves them between
 * memory, JSON text and the DataManager store. createForDay seeds a record for a time span from
 * the watch profile and stored weight and height, fromJson and toJson map most fields to short
 * JSON keys, and copyFrom moves values from one record to another. Several values are filled
 * lazily: the comp getters and computeZones query DataManager for the record's day and then save
 * the record back, and updateFlags derives goal bits from those counts. Many fields use -1 as "not
 * set", which getters and serializers test before falling back or recomputing.
 */
package com.pelvador.ilib.storage;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.util.CommonUtils;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.CalorieCalculator;

/**
 * Plain mutable holder. Fields start at 0 unless given another initial value below, and the -1
 * values are what the lazy getters, getResolvedDate and the resting-HR and deep-sleep fallbacks
 * test for.
 */
public class DailyRecord {
	private long recordId;
	private long date;
	private long recordTime;
	private long duration;
	private long calories;
	private long steps;
	private long deepSleepTime;
	private long liteSleepTime;
	private long remSleepTime;
	private long insomniaTime;
	private long totalSleepTime;
	private long sleepQuality;
	private long activityLevel;
	private long moveTime;
	private double moveDistance;
	private long activeTime;
	private double activeDistance;
	private long maxSpeed;
	private long avgSpeed;
	private long avgMoveSpeed;
	private long minPace;
	private long avgPace;
	private long minutesAwake;
	private double distance;
	private float stepLength;
	private long jumps;
	private long avgCadence;
	private long maxCadence;
	private long jumpAvgHeight;
	private long stepCadenceCount;
	private long heartDegree;
	private long fatBurn;
	
	private int sex;
	private int age;
	private float height;
	private float weight;
	
	/**
	 * Goal bits written by updateFlags: 1 for steps, 2 for calories. updateFlags evaluates the
	 * goals only while this holds 0xff0000; any other value, including the initial 0, is read as
	 * already decided.
	 */
	private long compFlags = 0;
	/**
	 * A negative value means not yet counted; getCompSteps, getCompCalories and getCompDistance
	 * fill these from DataManager on the first call that passes a non-null manager.
	 */
	private long compSteps = -1;		// Cached values of compare steps/calories
	private long compCalories = -1;		// Cached values of compare steps/calories
	private double compDistance = -1;	// Cached values of compare distance
	private long compareFlags = 0xff0000;

	private long dataTypeId = -1;
	private long timeZoneOffset = -100000;
	private String country;

	private short userMaxHeartRate = -1;
	/**
	 * A year of -1 makes getResolvedDate fall back to the date timestamp; createForDay sets all
	 * three date parts to -1.
	 */
	private int year = -1;
	private int month = -1;
	private int day = -1;
	/**
	 * Integer resting heart rate used only while restingHrValue is -1; set through
	 * setRestingHrFallback or copyFrom, never from JSON.
	 */
	private int restingHrFallback = -1;
	private long restingHrStart = -1;
	private long restingHrEnd = -1;
	private int restingHrType = -1;
	
	/**
	 * Per-zone heart-rate time summed over the day's workouts by computeZones; -1 marks a zone as
	 * not computed, and a single -1 triggers a full recomputation of all seven.
	 */
	private int zone0Time = -1;
	private int zone1Time = -1;
	private int zone2Time = -1;
	private int zone3Time = -1;
	private int zone4Time = -1;
	private int zone5Time = -1;
	private int zone6Time = -1;
	
	/**
	 * deepSleepHours is the integer fallback for deepSleepHoursValue, mirroring the resting-HR
	 * pair: the getters prefer the float unless it is -1.
	 */
	private int deepSleepHours = -1;
	private float restingHrValue = -1;
	private float deepSleepHoursValue = -1;
	
	/**
	 * Fills an existing record from JSON text and returns false only when the text cannot be
	 * parsed; parsing comes before any setter, so the record is then untouched. Keys are read with
	 * opt getters, so a missing key yields 0, NaN for doubles or an empty string, which means
	 * sentinel fields such as year, the zone times or restingHrValue become 0 or NaN rather than
	 * -1. restingHrFallback and deepSleepHours are not set here.
	 */
	public static boolean fromJson(DailyRecord record, String json) {
		try {
			JSONObject event = new JSONObject(json);
			
			try {
				String OS = event.getString("OS");
			} catch (Exception e) {
				/* A missing OS entry is ignored. */
			}
			
			String user = event.optString("usr");
			int ver = event.optInt("ver");
			
			event.optLong("id");
			record.setDate(event.optLong("dt"));
			record.setRecordTime(event.optLong("rectm"));
			record.setDuration(event.optLong("dur"));
			record.setCalories(event.optLong("cal"));
			record.setSteps(event.optLong("stp"));
			record.setDeepSleepTime(event.optLong("deeptm"));
			record.setLiteSleepTime(event.optLong("litetm"));
			record.setRemSleepTime(event.optLong("remtm"));
			record.setInsomniaTime(event.optLong("insotm"));
			record.setTotalSleepTime(event.optLong("totaltm"));
			record.setSleepQuality(event.optLong("slpqlty"));
			record.setActivityLevel(event.optLong("actlvl"));
			
			record.setSex(event.optInt("sex"));
			record.setAge(event.optInt("age"));
			record.setHeight((float)event.optDouble("ht"));
			record.setWeight((float)event.optDouble("wt"));
			
			record.setDistance(event.optDouble("dis"));
			record.setMoveTime(event.optLong("motm"));
			record.setMoveDistance(event.optDouble("modis"));
			record.setActiveTime(event.optLong("acttm"));
			record.setActiveDistance(event.optDouble("actdis"));
			record.setMaxSpeed(event.optLong("maxspd"));
			record.setAvgSpeed(event.optLong("avgspd"));
			record.setAvgMoveSpeed(event.optLong("avgmospd"));
			record.setMinPace(event.optLong("minpa"));
			record.setAvgPace(event.optLong("avgpa"));
			
			record.setStepLength((float)event.optDouble("stplen"));
			record.setJumps(event.optLong("jmp"));
			record.setAvgCadence(event.optLong("stpavgcad"));
			record.setMaxCadence(event.optLong("stpmaxcad"));
			record.setJumpAvgHeight(event.optLong("jmpavght"));
			record.setStepCadenceCount(event.optLong("stpcadcnt"));
			record.setHeartDegree(event.optLong("hddeg"));
			record.setFatBurn(event.optLong("fatburn"));
			record.setCompareFlags(event.optLong("cmpflg"));
			record.setCompSteps(event.optLong("comstp"));
			record.setCompCalories(event.optLong("comcal"));
			record.setCompDistance(event.optDouble("comdis"));
			record.setCompFlags(event.optLong("comflg"));
			record.setDataTypeId(event.optLong("dtid"));
			record.setTimeZoneOffset(event.optLong("tmzo"));
			String country = event.optString("cnty");
			record.setCountry(country);
			
			// The int is narrowed to short, so only values within the short range come through
			// unchanged.
			short userMaxHeartRate = (short)event.optInt("usrmaxhr");
			record.setUserMaxHeartRate(userMaxHeartRate);
			
			record.setYear(event.optInt("yyyy"));
			record.setMonth(event.optInt("mm"));
			record.setDay(event.optInt("dd"));
			record.setRestingHrValue((float)event.optDouble("rhrval"));
			record.setRestingHrStart(event.optLong("rhrbgn"));
			record.setRestingHrEnd(event.optLong("rhrend"));
			record.setRestingHrType(event.optInt("rhrtyp"));

			record.setZone0Time(event.optInt("zo0tm"));
			record.setZone1Time(event.optInt("zo1tm"));
			record.setZone2Time(event.optInt("zo2tm"));
			record.setZone3Time(event.optInt("zo3tm"));
			record.setZone4Time(event.optInt("zo4tm"));
			record.setZone5Time(event.optInt("zo5tm"));
			record.setZone6Time(event.optInt("zo6tm"));
			
			record.setDeepSleepHoursValue((float)event.optDouble("slpdpminhr"));
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Serializes the record to a JSON string, or returns an empty string if any put throws;
	 * JSONObject rejects NaN and infinite doubles, so a record read from JSON with a missing ht,
	 * wt or other double key serializes to an empty string. A non-null context loads the user id
	 * and a DataManager, which lets the comp getters count and save the record as a side effect;
	 * with null, usr is "-1" and comp values are written as stored.
	 */
	public static String toJson(Context context, DailyRecord rec) {
		FitnessPalsSettings fpSettings = null;
		DataManager dm = null;
		
		if (context != null) {
			fpSettings = FitnessPalsSettings.load(context);
			dm = new DataManager(context);
		}
		
		JSONObject jo = new JSONObject();
		String value = "";
		
		try {
			jo.put("OS", "Android");
			jo.put("usr", fpSettings != null ? fpSettings.userId : "-1");
			jo.put("ver", 1);
			jo.put("id", rec.getRecordId());
			jo.put("dt", rec.getDate());
			jo.put("rectm", rec.getRecordTime());
			jo.put("dur", rec.getDuration());
			// Raw calorie value, not rounded to thousands.
			jo.put("cal", rec.getCalories(false));
			jo.put("stp", rec.getSteps());
			jo.put("deeptm", rec.getDeepSleepTime());
			jo.put("litetm", rec.getLiteSleepTime());
			jo.put("remtm", rec.getRemSleepTime());
			jo.put("insotm", rec.getInsomniaTime());
			jo.put("totaltm", rec.getTotalSleepTime());
			jo.put("slpqlty", rec.getSleepQuality());
			jo.put("actlvl", rec.getActivityLevel());
			
			jo.put("sex", rec.getSex());
			jo.put("age", rec.getAge());
			jo.put("ht", rec.getHeight());
			jo.put("wt", rec.getWeight());
			
			jo.put("dis", rec.getDistance());
			jo.put("motm", rec.getMoveTime());
			jo.put("modis", rec.getMoveDistance());
			jo.put("acttm", rec.getActiveTime());
			jo.put("actdis", rec.getActiveDistance());
			jo.put("maxspd", rec.getMaxSpeed());
			jo.put("avgspd", rec.getAvgSpeed());
			jo.put("avgmospd", rec.getAvgMoveSpeed());
			jo.put("minpa", rec.getMinPace());
			jo.put("avgpa", rec.getAvgPace());

			jo.put("stplen", rec.getStepLength());
			jo.put("jmp", rec.getJumps());
			jo.put("stpavgcad", rec.getAvgCadence());
			jo.put("stpmaxcad", rec.getMaxCadence());
			jo.put("jmpavght", rec.getJumpAvgHeight());
			jo.put("stpcadcnt", rec.getStepCadenceCount());
			jo.put("hddeg", rec.getHeartDegree());
			jo.put("fatburn", rec.getFatBurn());
			jo.put("cmpflg", rec.getCompareFlags());
			jo.put("comstp", rec.getCompSteps(dm));
			jo.put("comcal", rec.getCompCalories(dm));
			jo.put("comdis", rec.getCompDistance(dm));
			jo.put("comflg", rec.getCompFlags());
			jo.put("dtid", rec.getDataTypeId());
			jo.put("tmzo", rec.getTimeZoneOffset());
			jo.put("cnty", rec.getCountry());
			jo.put("usrmaxhr", (int)rec.getUserMaxHeartRate());
			
			jo.put("yyyy", rec.getYear());
			jo.put("mm", rec.getMonth());
			jo.put("dd", rec.getDay());
			
			// rhrval carries the float value or, when it is -1, the integer fallback, so fromJson
			// later restores the fallback as restingHrValue; slpdpminhr below follows the same
			// rule for deep sleep.
			double restingHr = rec.getRestingHrValue();
			if (restingHr == -1) restingHr = rec.getRestingHr();
			jo.put("rhrval", restingHr);
			jo.put("rhrbgn", rec.getRestingHrStart());
			jo.put("rhrend", rec.getRestingHrEnd());
			jo.put("rhrtyp", rec.getRestingHrType());
			
			jo.put("zo0tm", rec.getZone0Time());
			jo.put("zo1tm", rec.getZone1Time());
			jo.put("zo2tm", rec.getZone2Time());
			jo.put("zo3tm", rec.getZone3Time());
			jo.put("zo4tm", rec.getZone4Time());
			jo.put("zo5tm", rec.getZone5Time());
			jo.put("zo6tm", rec.getZone6Time());
			
			double deepSleepHours = rec.getDeepSleepHoursValue();
			if (deepSleepHours == -1) deepSleepHours = rec.getDeepSleepHours();
			jo.put("slpdpminhr", deepSleepHours);
			
			value = jo.toString();
		} catch (Exception e) {
		}
		
		return value;
	}
	
	
	/**
	 * Builds a fresh, unsaved record spanning fromTimestamp to toTimestamp with profile data
	 * filled in. A fromTimestamp of 0 means today, from its start to its end timestamp. Weight
	 * comes from the day's stored value, else for today only the profile weight; height comes from
	 * the profile for today or from the record dm.getDailyRecord(toTimestamp, 1) returns for a
	 * past day, else stays -1.
	 */
	public static DailyRecord createForDay(Context context, DataManager dm, long fromTimestamp, long toTimestamp) {
		DailyRecord result = new DailyRecord();
		WatchSettings settings = WatchSettings.getInstance(context);

		if (fromTimestamp == 0) {
			long currentTimestamp = CommonUtils.toUnixSeconds(Calendar.getInstance().getTime());
			fromTimestamp = CommonUtils.getDayStartTimestamp(currentTimestamp);
			toTimestamp = CommonUtils.getDayEndTimestamp(fromTimestamp);
		}

		long duration = toTimestamp - fromTimestamp;
		result.setDate(fromTimestamp);
		// -1 date parts make getResolvedDate use the date field, which holds the span start.
		result.setYear(-1);
		result.setMonth(-1);
		result.setDay(-1);
		result.setRecordTime(fromTimestamp);
		result.setDuration(duration);
		// Sex is 1 only for the exact string "male"; every other value, including other casing,
		// becomes 0.
		result.setSex(settings.getProfileGender().equals("male") ? 1 : 0);
		result.setAge(settings.getProfileAge());
		
		float weight = -1;
		float height = -1;
		
		if (dm == null) {
			dm = new DataManager(context);
		}
		// The stored value is divided by 1000, so 72500 becomes 72.5; -1 means no entry and leaves
		// weight at -1.
		int weightValue = dm.getDayIdValue(fromTimestamp);
		if (weightValue != -1) {
			weight = (float)weightValue / 1000.0f;
		}
		
		// Profile height and weight apply only when the span starts on the current day; a past day
		// takes height from a stored record and never uses the profile weight.
		if (CommonUtils.isSameDay(CommonUtils.toDate(fromTimestamp), Calendar.getInstance().getTime())) {
			height = settings.getProfileHeight();
			
			if (weight == -1) {
				weight = settings.getProfileWeight();
			}
		} else {
			DailyRecord prevRec = dm.getDailyRecord(toTimestamp, 1);
			if (prevRec != null) {
				height = prevRec.getHeight();
			}
		}

		result.setWeight(weight);
		result.setHeight(height);
		return result;
	}

	
	public DailyRecord() {

	}


	public int getDay() {
		return day;
	}

	public void setActiveTime(long activeTime) {
		this.activeTime = activeTime;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public long getRecordId() {
		return recordId;
	}

	public void setActivityLevel(long activityLevel) {
		this.activityLevel = activityLevel;
	}

	public void setYear(int year) {
		this.year = year;
	}

	/**
	 * Returns a timestamp for the record's day: the date field when year is -1, otherwise one
	 * built from year, month and day, which are not checked, so all three must be set together.
	 */
	public long getResolvedDate() {
		if (getYear() == -1) {
			return getDate();
		} else {
			return CommonUtils.getTimestamp(getYear(), getMonth(), getDay());
		}
	}
	
	public void setAge(int age) {
		this.age = age;
	}


	public void setZone0Time(int zone0Time) {
		this.zone0Time = zone0Time;
	}


	public double getDistance() {
		return distance;
	}

	public void setAvgMoveSpeed(long avgMoveSpeed) {
		this.avgMoveSpeed = avgMoveSpeed;
	}

	public void setZone1Time(int zone1Time) {
		this.zone1Time = zone1Time;
	}


	public long getDuration() {
		return duration;
	}

	public void setAvgPace(long avgPace) {
		this.avgPace = avgPace;
	}


	public void setZone2Time(int zone2Time) {
		this.zone2Time = zone2Time;
	}

	public long getFatBurn() {
		return fatBurn;
	}


	public void setAvgSpeed(long avgSpeed) {
		this.avgSpeed = avgSpeed;
	}


	public void setZone3Time(int zone3Time) {
		this.zone3Time = zone3Time;
	}


	public long getHeartDegree() {
		return heartDegree;
	}

	/** The time in the fitness zone (zones 3 to 6) of the day's workouts, as computeZones gives it, in minutes. */
	public long getHeartTime() {
		// Unset zones hold -1 and are clamped to 0: zone3 1800, zone4 600, zone5 0 and zone6 -1
		// sum to 2400, giving 40.
		return (Math.max(0, zone3Time) + Math.max(0, zone4Time) + Math.max(0, zone5Time) + Math.max(0, zone6Time)) / 60;
	}


	public void setCalories(long calories) {
		this.calories = calories;
	}


	public void setZone4Time(int zone4Time) {
		this.zone4Time = zone4Time;
	}


	public float getHeight() {
		return height;
	}


	public void setCompCalories(long compCalories) {
		this.compCalories = compCalories;
	}

	public void setZone5Time(int zone5Time) {
		this.zone5Time = zone5Time;
	}

	public long getMinutesAwake() {
		return minutesAwake;
	}


	public void setCompDistance(double compDistance) {
		this.compDistance = compDistance;
	}


	public void setZone6Time(int zone6Time) {
		this.zone6Time = zone6Time;
	}

	public long getJumpAvgHeight() {
		return jumpAvgHeight;
	}


	public void setCompFlags(long compFlags) {
		this.compFlags = compFlags;
	}


	/**
	 * Resets all seven zones to -1 and saves at once, so computeZones reading them afterwards
	 * recomputes every zone.
	 */
	public void clearZones(Context context) {
		DataManager dm = new DataManager(context);

		setZone0Time(-1);
		setZone1Time(-1);
		setZone2Time(-1);
		setZone3Time(-1);
		setZone4Time(-1);
		setZone5Time(-1);
		setZone6Time(-1);

		dm.saveRecord(this);
	}
	

	public long getJumps() {
		return jumps;
	}


	public void setCompSteps(long compSteps) {
		this.compSteps = compSteps;
	}


	public long getMaxSpeed() {
		return maxSpeed;
	}

	public void setCompareFlags(long compareFlags) {
		this.compareFlags = compareFlags;
	}

	public long getMinPace() {
		return minPace;
	}

	public void setCountry(String country) {
		this.country = country;
	}


	public int getMonth() {
		return month;
	}


	public void setDate(long date) {
		this.date = date;
	}


	public double getMoveDistance() {
		return moveDistance;
	}

	public void setDataTypeId(long dataTypeId) {
		this.dataTypeId = dataTypeId;
	}


	public long getMoveTime() {
		return moveTime;
	}


	public void setDay(int day) {
		this.day = day;
	}


	public long getRestingHrStart() {
		return restingHrStart;
	}


	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	/**
	 * Builds a short text as (deep sleep hours)[resting HR type],start-end, e.g.
	 * (7)[2],01:00:00-05:30:00; the hours come from getDeepSleepHours and the times use
	 * SimpleDateFormat's default time zone.
	 */
	public String describeRestingHr() {
		int deepSleepHours = getDeepSleepHours();
		int restingHrType = getRestingHrType();
		long restingHrStart = getRestingHrStart();
		long restingHrEnd = getRestingHrEnd();

		DateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
		String info = String.format("(%d)[%d],%s-%s",
				deepSleepHours, restingHrType, format.format(CommonUtils.toDate(restingHrStart)), format.format(CommonUtils.toDate(restingHrEnd)));
		
		return info;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}


	public long getRestingHrEnd() {
		return restingHrEnd;
	}


	public void setDuration(long duration) {
		this.duration = duration;
	}


	public int getRestingHrType() {
		return restingHrType;
	}


	public void setFatBurn(long fatBurn) {
		this.fatBurn = fatBurn;
	}


	/**
	 * Rounds the float half up for positive values, e.g. 58.6 gives 59 and 58.4 gives 58; a value
	 * of -1 means unset and returns the integer fallback, itself -1 if never set.
	 */
	public int getRestingHr() {
		if (restingHrValue != -1) {
			return (int)(restingHrValue + 0.5);
		}
		return restingHrFallback;
	}

	public void setHeartDegree(long heartDegree) {
		this.heartDegree = heartDegree;
	}
	
	/**
	 * Unlike getRestingHr, returns the unrounded value, or the fallback widened to float.
	 */
	public float getRestingHrValue() {
		if (restingHrValue != -1) {
			return restingHrValue;
		}
		return restingHrFallback;
	}
	
	public void setHeight(float height) {
		this.height = height;
	}


	public long getRecordTime() {
		return recordTime;
	}


	public void setMinutesAwake(long minutesAwake) {
		this.minutesAwake = minutesAwake;
	}


	public int getSex() {
		return sex;
	}


	public void setJumpAvgHeight(long jumpAvgHeight) {
		this.jumpAvgHeight = jumpAvgHeight;
	}

	/**
	 * Same scheme as getRestingHr: 6.5 rounds to 7, and -1 falls back to the integer
	 * deepSleepHours.
	 */
	public int getDeepSleepHours() {
		if (deepSleepHoursValue != -1) {
			return (int)(deepSleepHoursValue + 0.5);
		}
		return deepSleepHours;
	}
	

	public void setJumps(long jumps) {
		this.jumps = jumps;
	}
	
	public float getDeepSleepHoursValue() {
		if (deepSleepHoursValue != -1) {
			return deepSleepHoursValue;
		}
		return deepSleepHours;
	}


	public void setMaxSpeed(long maxSpeed) {
		this.maxSpeed = maxSpeed;
	}


	/**
	 * Returns 2 for non-positive input or below the target, 1 for at least the target but below
	 * twice it, 0 for twice or more. The target is 2 * estimate * 60 * duration / 60; an estimate
	 * of 1.2 and duration 30 give 72, so 100 rates 1 and 150 rates 0. Any nonzero sex counts as
	 * male here.
	 */
	public long getEnergyRating(long energyLevel, long duration, long distance, long balance) {
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		Calendar record_point = Calendar.getInstance();
		Calendar already_sleep_time = Calendar.getInstance(); 

		long result = 0;
		boolean male = getSex() != 0;
		double coach_exercise_energy = 0.0;
		float Weight, Height;
		int age;

		if (energyLevel <= 0) {
			result = 2;
		} else {
			Weight = getWeight();
			Height = getHeight();
			age = getAge(); 

			coach_exercise_energy = 2.0 * CommonUtils.computeEnergyEstimate(male, Weight, Height, age) * 60.0;
			coach_exercise_energy = coach_exercise_energy * ((double) duration / (double) 60);

			if ((double)energyLevel < 1.0 * coach_exercise_energy) {
				result = 2;
			} else if ((double)energyLevel < 2.0 * coach_exercise_energy) {
				result = 1;
			} else {
				result = 0;
			}
		}

		return result;
	}

	public long getDeepSleepTime() {
		return deepSleepTime;
	}


	public void setMinPace(long minPace) {
		this.minPace = minPace;
	}


	/**
	 * Same 2/1/0 scheme with bounds of 60 and 90 per minute of duration, each scaled by step
	 * length / 100: duration 600 and step length 70 give 420 and 630, so 500 rates 1. A value
	 * equal to either bound rates 1.
	 */
	public long getHeartRateRating(long heartRate, long duration, long distance, long balance) {
		@SuppressWarnings("unused")
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		Calendar record_point = Calendar.getInstance();
		Calendar already_sleep_time = Calendar.getInstance(); 

		long result = 0;
		double minute_step = (double)duration / 60.0;
		double coach_heart_rate_lower_bound = 60.0 * minute_step * (double)getStepLength() / 100.0;
		double coach_heart_rate_upper_bound = 90.0 * minute_step * (double)getStepLength() / 100.0;

		if (heartRate <= 0) {
			result = 2;
		} else {
			if ((double)heartRate < coach_heart_rate_lower_bound) {
				result = 2;
			} else if ((double)heartRate <= coach_heart_rate_upper_bound) {
				result = 1;
			} else {
				result = 0;
			}
		}

		return result;
	}

	/**
	 * Divides each sleep time by 60 with truncation, except the total, which rounds to the nearest
	 * unit via +30. Example: deep 95, lite 200, rem 50, total 379 give 1, 3, 0 and 6, awake 6 - 4
	 * = 2, efficiency (1 + 0) / 6 * 100 truncated to 16. A zero total yields efficiency 0 instead
	 * of dividing by zero.
	 */
	public Summary toSummary() {
		Summary result = new Summary();
		
		result.deepHours = deepSleepTime / 60;
		result.liteHours = liteSleepTime / 60;
		result.remHours = remSleepTime / 60;
		result.totalHours = (totalSleepTime + 30) / 60;
		result.awakeHours = result.totalHours - (result.liteHours + result.deepHours + result.remHours);
		if (result.totalHours == 0) {
			result.efficiency = 0;
		} else {
			result.efficiency = (long)((double)(result.deepHours + result.remHours) / (double)result.totalHours * (double)100);
		}
		
		return result;
	}
	

	/**
	 * Non-static inner class, so each instance belongs to a DailyRecord; toSummary creates and
	 * fills it, and awakeHours is whatever the rounded total leaves after the three truncated
	 * stages.
	 */
	public class Summary {
		public long deepHours;
		public long liteHours;
		public long remHours;
		public long awakeHours;
		public long totalHours;
		public long efficiency;
	}
	

	public void setMonth(int month) {
		this.month = month;
	}


	/**
	 * Rates steps against 60 to 90 per minute of duration: duration 1800 gives bounds 1800 and
	 * 2700, so 2000 steps rate 1, 1500 rate 2 and 3000 rate 0; non-positive steps rate 2.
	 */
	public long getStepRating(long step, long duration, long distance, long balance) {
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		Calendar record_point = Calendar.getInstance();
		Calendar already_sleep_time = Calendar.getInstance(); 

		long result = 0;
				
		double minute_step = (double)duration / 60.0;

		double coach_step_lower_bound = 60.0 * minute_step;
		double coach_step_upper_bound = 90.0 * minute_step;

		if (step <= 0) {
			result = 2;
		} else {
			if ((double)step < coach_step_lower_bound) {
				result = 2;
			} else if ((double)step <= coach_step_upper_bound) {
				result = 1;
			} else {
				result = 0;
			}
		}

		return result;
	}

	public long getInsomniaTime() {
		return insomniaTime;
	}

	public void setMoveDistance(double moveDistance) {
		this.moveDistance = moveDistance;
	}


	/**
	 * Fills the seven zone times for the record's day by summing per-workout heart-rate zone
	 * times, then saves the record. Stored values are kept unless a zone is -1; for the current
	 * day clearZones runs first, so today's totals are always recomputed and the record is saved
	 * by both steps. The day runs from its start timestamp through SECONDS_PER_DAY - 1 seconds
	 * later, inclusive.
	 */
	public void computeZones(Context context) {
		long recordDate = getResolvedDate();
		long dayStart, dayEnd;
		
		// Clearing must come before the reads below; otherwise today's earlier totals would be
		// reused.
		if (CommonUtils.isSameDay(CommonUtils.toDate(recordDate), Calendar.getInstance().getTime())) {
			clearZones(context);
		}

		int savedZone0Time = getZone0Time();
		int savedZone1Time = getZone1Time();
		int savedZone2Time = getZone0Time();
		int savedZone3Time = getZone3Time();
		int savedZone4Time = getZone4Time();
		int savedZone5Time = getZone5Time();
		int savedZone6Time = getZone6Time();
		
		if (savedZone0Time == -1 || savedZone1Time == -1 ||
			savedZone2Time == -1 || savedZone3Time == -1 ||
			savedZone4Time == -1 || savedZone5Time == -1 ||
			savedZone6Time == -1) {
			dayStart = CommonUtils.getDayStartTimestamp(recordDate);
			dayEnd = dayStart + SECONDS_PER_DAY - 1;
			
			DataManager dm = new DataManager(context);

			int[] totalZones = new int[7];

			for (ExerciseSummary exs : dm.getEntries(dayStart, dayEnd)) {
				long workoutId = exs.getWorkoutId();
				int maxExerciseHr = exs.getUserMaxHeartRate();
				
				// A non-positive per-workout maximum heart rate is replaced by
				// CalorieCalculator.computeIndex from the workout's age and whether its sex is 1.
				if (maxExerciseHr <= 0) {
					maxExerciseHr = CalorieCalculator.computeIndex(exs.getAge(), exs.getSex() == 1);
				}

				// The returned list must hold at least seven entries, one per zone, or the loop
				// below throws.
				List<Integer> zoneTime = CalorieCalculator.loadHrZoneTimes(dm, workoutId, maxExerciseHr);
				
				for (int i = 0; i < 7; i++) {
					totalZones[i] += zoneTime.get(i);
				}
			}

			setZone0Time(totalZones[0]);
			setZone1Time(totalZones[1]);
			setZone2Time(totalZones[2]);
			setZone3Time(totalZones[3]);
			setZone4Time(totalZones[4]);
			setZone5Time(totalZones[5]);
			setZone6Time(totalZones[6]);
			dm.saveRecord(this);
		}
	}


	public long getLiteSleepTime() {
		return liteSleepTime;
	}


	public void setMoveTime(long moveTime) {
		this.moveTime = moveTime;
	}


	public long getSleepQuality() {
		return sleepQuality;
	}


	public void setRestingHrStart(long restingHrStart) {
		this.restingHrStart = restingHrStart;
	}
	
	/**
	 * Copies all fields except recordId, date and minutesAwake. Comp getters get null, so no query
	 * or save happens. restingHrFallback receives other's rounded effective rate and
	 * restingHrValue its getter result, so an unset value in other arrives as the fallback rather
	 * than -1; the deep-sleep pair copies the same way.
	 */
	public void copyFrom(DailyRecord other) {
		recordTime = other.getRecordTime();
		duration = other.getDuration();
		calories = other.getCalories(false);
		steps = other.getSteps();
		deepSleepTime = other.getDeepSleepTime();
		liteSleepTime = other.getLiteSleepTime();
		remSleepTime = other.getRemSleepTime();
		insomniaTime = other.getInsomniaTime();
		totalSleepTime = other.getTotalSleepTime();
		sleepQuality = other.getSleepQuality();
		activityLevel = other.getActivityLevel();
		sex = other.getSex();
		age = other.getAge();
		height = other.getHeight();
		weight = other.getWeight();
		distance = other.getDistance();
		moveTime = other.getMoveTime();
		moveDistance = other.getMoveDistance();
		activeTime = other.getActiveTime();
		activeDistance = other.getActiveDistance();
		maxSpeed = other.getMaxSpeed();
		avgSpeed = other.getAvgSpeed();
		avgMoveSpeed = other.getAvgMoveSpeed();
		minPace = other.getMinPace();
		avgPace = other.getAvgPace();
		
		stepLength = other.getStepLength();
		jumps = other.getJumps();
		avgCadence = other.getAvgCadence();
		maxCadence = other.getMaxCadence();
		jumpAvgHeight = other.getJumpAvgHeight();
		stepCadenceCount = other.getStepCadenceCount();
		heartDegree = other.getHeartDegree();
		fatBurn = other.getFatBurn();
		compareFlags = other.getCompareFlags();
		compSteps = other.getCompSteps(null);
		compCalories = other.getCompCalories(null);
		compDistance = other.getCompDistance(null);
		compFlags = other.getCompFlags();
		
		dataTypeId = other.getDataTypeId();
		timeZoneOffset = other.getTimeZoneOffset();
		country = other.getCountry();
		userMaxHeartRate = other.getUserMaxHeartRate();
		year = other.getYear();
		month = other.getMonth();
		day = other.getDay();
		restingHrFallback = other.getRestingHr();
		restingHrStart = other.getRestingHrStart();
		restingHrEnd = other.getRestingHrEnd();
		restingHrType = other.getRestingHrType();
		
		zone0Time = other.getZone0Time();
		zone1Time = other.getZone1Time();
		zone2Time = other.getZone2Time();
		zone3Time = other.getZone3Time();
		zone4Time = other.getZone4Time();
		zone5Time = other.getZone5Time();
		zone6Time = other.getZone6Time();
		
		deepSleepHours = other.getDeepSleepHours();
		deepSleepHoursValue = other.getDeepSleepHoursValue();
		restingHrValue = other.getRestingHrValue();
	}

	public long getRemSleepTime() {
		return remSleepTime;
	}


	public void setRestingHrEnd(long restingHrEnd) {
		this.restingHrEnd = restingHrEnd;
	}


	public long getTotalSleepTime() {
		return totalSleepTime;
	}


	public void setRestingHrType(int restingHrType) {
		this.restingHrType = restingHrType;
	}


	public double getActiveDistance() {
		return activeDistance;
	}


	public long getAvgCadence() {
		return avgCadence;
	}


	public void setRestingHrFallback(int restingHr) {
		this.restingHrFallback = restingHr;
	}


	public long getActiveTime() {
		return activeTime;
	}


	public long getStepCadenceCount() {
		return stepCadenceCount;
	}


	public void setRestingHrValue(float restingHrValue) {
		this.restingHrValue = restingHrValue;
	}


	public long getActivityLevel() {
		return activityLevel;
	}


	public float getStepLength() {
		return stepLength;
	}


	public void setRecordTime(long recordTime) {
		this.recordTime = recordTime;
	}


	public int getAge() {
		return age;
	}


	public long getMaxCadence() {
		return maxCadence;
	}


	public void setSex(int sex) {
		this.sex = sex;
	}


	public long getAvgMoveSpeed() {
		return avgMoveSpeed;
	}


	public long getSteps() {
		return steps;
	}


	public void setDeepSleepHours(int deepSleepHours) {
		this.deepSleepHours = deepSleepHours;
	}


	public long getAvgPace() {
		return avgPace;
	}


	public long getTimeZoneOffset() {
		return timeZoneOffset;
	}


	public void setDeepSleepHoursValue(float deepSleepHoursValue) {
		this.deepSleepHoursValue = deepSleepHoursValue;
	}


	public long getAvgSpeed() {
		return avgSpeed;
	}


	public short getUserMaxHeartRate() {
		return userMaxHeartRate;
	}


	public void setDeepSleepTime(long time) {
		deepSleepTime = time;
	}


	/**
	 * Divides height by 100 before squaring: 70 and 175 give 70 / 1.75² ≈ 22.86. -1 in either
	 * input returns -1.
	 */
	public float getBmi() {
		float weight = getWeight();
		float height = getHeight();
		float heightSquare = (float) (height / 100.0);
		
		if (weight == -1 || height == -1) {
			return -1;
		}
		
		return weight / (heightSquare * heightSquare);
	}


	public void setInsomniaTime(long time) {
		insomniaTime = time;
	}


	/**
	 * Rounds the BMI with CommonUtils.roundToTenth, then buckets it: below 19 is 1, up to 24.9 is
	 * 2, up to 29.9 is 3, otherwise 4. A BMI near 22.9 gives 2, and the -1 returned for missing
	 * data falls in category 1.
	 */
	public int getBmiCategory() {
		float bmi = (float) CommonUtils.roundToTenth(getBmi());
		int bmi_level = 1;
				
		if (bmi < 19) 
		{
			bmi_level = 1;
		}
		else if (bmi <= 24.9)
		{
			bmi_level = 2;
		}
		else if (bmi <= 29.9)
		{
			bmi_level = 3;
		}
		else
		{
			bmi_level = 4;
		}
		
		return bmi_level;
	}


	public float getWeight() {
		return weight;
	}


	public int getYear() {
		return year;
	}


	public void setLiteSleepTime(long liteSleepTime) {
		this.liteSleepTime = liteSleepTime;
	}


	public double getCalorieRate() {
		// no weight or height entry (-1, a past day without a record): no resting energy
		if (getWeight() <= 0 || getHeight() <= 0)
			return 0;
		// Sex 1 counts as male here, matching the encoding createForDay writes.
		return CommonUtils.computeEnergyEstimate(getSex() == 1, getWeight(), getHeight(), getAge());
	}


	public int getZone0Time() {
		return zone0Time;
	}


	public void setSleepQuality(long sleepQuality) {
		this.sleepQuality = sleepQuality;
	}


	/**
	 * Adds half a thousand before truncating: 12499 gives 12000, 12500 gives 13000.
	 */
	public long getCalories(boolean roundToThousands) {
		long result = calories;
		
		if (roundToThousands) {
			result = (long)((double)result / (double)1000 + 0.5) * 1000;
		}
		
		return result;
	}


	public int getZone1Time() {
		return zone1Time;
	}


	public void setRemSleepTime(long remSleepTime) {
		this.remSleepTime = remSleepTime;
	}

	/**
	 * Counts the day's entries via DataManager.getWorkoutCount between the day's start and end
	 * timestamps, stores the count and saves the record; later calls return the stored value. With
	 * dm null or a stored value of 0 or more nothing is queried, so an uncomputed value returns
	 * -1.
	 */
	public long getCompCalories(DataManager dm) {
		if (dm != null && compCalories < 0) {
			compCalories = dm.getWorkoutCount(CommonUtils.getDayStartTimestamp(getDate()), CommonUtils.getDayEndTimestamp(getDate()), 105);
			dm.saveRecord(this);
		}
		
		return compCalories;
	}


	public int getZone2Time() {
		return zone2Time;
	}


	public void setTotalSleepTime(long totalSleepTime) {
		this.totalSleepTime = totalSleepTime;
	}


	/**
	 * Same lazy scheme; the count is divided by 100, so 1234 becomes 12.34.
	 */
	public double getCompDistance(DataManager dm) {
		if (dm != null && compDistance < 0) {
			compDistance = (double)dm.getWorkoutCount(CommonUtils.getDayStartTimestamp(getDate()), CommonUtils.getDayEndTimestamp(getDate()), 109);
			compDistance = compDistance / (double)100;
			dm.saveRecord(this);
		}
		
		return compDistance;
	}


	public int getZone3Time() {
		return zone3Time;
	}


	public void setAvgCadence(long stepAvgCadence) {
		avgCadence = stepAvgCadence;
	}


	public long getCompFlags() {
		return compFlags;
	}


	public int getZone4Time() {
		return zone4Time;
	}


	public void setStepCadenceCount(long stepCadCount) {
		stepCadenceCount = stepCadCount;
	}


	/**
	 * Same lazy scheme as getCompCalories with a different type code.
	 */
	public long getCompSteps(DataManager dm) {
		if (dm != null && compSteps < 0) {
			compSteps = dm.getWorkoutCount(CommonUtils.getDayStartTimestamp(getDate()), CommonUtils.getDayEndTimestamp(getDate()), 104);
			dm.saveRecord(this);
		}
		
		return compSteps;
	}


	public int getZone5Time() {
		return zone5Time;
	}


	public void setStepLength(float stepLength) {
		this.stepLength = stepLength;
	}


	public long getCompareFlags() {
		return compareFlags;
	}


	public int getZone6Time() {
		return zone6Time;
	}


	public void setMaxCadence(long stepMaxCadence) {
		maxCadence = stepMaxCadence;
	}


	/**
	 * Never returns null, so callers and toJson get an empty string for a missing country.
	 */
	public String getCountry() {
		if (country == null) return "";
		return country;
	}


	/**
	 * Update daily goals achievement flags.
	 * @param context Context application context.
	 * @param dm DataManager data manager.
	 * @return True if the step or calorie goal is met, otherwise false.
	 */
	public boolean updateFlags(Context context, DataManager dm) {
		// Only the 0xff0000 marker triggers evaluation. If neither goal is met nothing changes or
		// is saved, so later calls evaluate again; once a goal is met the bits are saved and later
		// calls only read them. Example: 8000 steps against a goal of 6000 with calories under
		// goal set compFlags to 1 and return true. dm must be non-null here, as saveRecord is
		// called on it.
		if (compFlags == 0xff0000) {
			long calories = getCompCalories(dm);
			long steps = getCompSteps(dm);
			WatchSettings preferences = WatchSettings.getInstance(context);
			long cd = preferences.getGoalCalories();
			long sd = preferences.getGoalSteps();
			
			if (calories >= cd || steps >= sd) {
				compFlags = 0;
				if (steps >= sd) {
					compFlags |= 1;
				}
				if (calories >= cd) {
					compFlags |= 2;
				}
				
				dm.saveRecord(this);
				
				return true;
			} else {
				return false;
			}
		}
		
		// Reached once flags are decided: true if either goal bit is set, so the initial 0 returns
		// false.
		return (compFlags & 1) != 0 ||
			   (compFlags & 2) != 0;
	}


	public void setSteps(long steps) {
		this.steps = steps;
	}


	public long getDate() {
		return date;
	}


	public void setTimeZoneOffset(long timezoneOffset) {
		this.timeZoneOffset = timezoneOffset;
	}


	public long getDataTypeId() {
		return dataTypeId;
	}


	public void setActiveDistance(double activeDistance) {
		this.activeDistance = activeDistance;
	}


	public void setUserMaxHeartRate(short i) {
		this.userMaxHeartRate = i;
	}


	/**
	 * May trigger the lazy count and a save; with dm null and the value never computed, -1 is
	 * nonzero and this returns true.
	 */
	public boolean hasCompCalories(DataManager dm) {
		return getCompCalories(dm) != 0;
	}


	@Override
	public String toString() {
		return "ID:" + recordId + 
				"Date:" + date + 
				"Calories:" + calories + 
				"DeepSleep:" + deepSleepTime + 
				"LiteSleep" + liteSleepTime + 
				"Steps: " + steps + 
				"Level: " + activityLevel;
	}
	
	/**
	 * Used by computeZones to place the day's end at its last second.
	 */
	static final int SECONDS_PER_DAY = 86400;
}
