package com.pelvador.ilib.storage;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import com.pelvador.ilib.FitnessPalsSettings;
import org.json.JSONObject;

/**
 * The Class ExerciseSummary is used to store summary information about one
 * workout.
 */
public class ExerciseSummary implements Serializable
{

    /**
     * An empty constructor.
     */
    public ExerciseSummary()
    {

    }

    /**
     * Tag string for log output.
     */
    private static final String TAG = ExerciseSummary.class.getSimpleName();

    private String location;
    private long recordId;
    /**
     * Defaults of 0 here are kept only until fillFromJson runs, because every opt call there
     * writes its own fallback value over them.
     */
    private long workoutId = 0;
    private int type = 0;
    private long time = 0;
    private long duration = 0;
    private long calories = 0;
    private long runCalories = 0;
    private double distance = 0;
    private double originalDistance = 0;
    private long maxSpeed = 0;
    private long avgSpeed = 0;
    private long avgMovingSpeed = 0;
    private long maxAltitude = 0;
    private long minPace = 0;
    private long avgPace = 0;
    private short maxHeartRate = 0;
    private short avgHeartRate = 0;
    private int unit = 0;
    private int sex = 0;
    private int age = 0;
    private float height = 0;
    private float weight = 0;
    private long mode = 0;
    private long movingTime = 0;
    private double movingDistance = 0;
    private float strideLength = 0;
    private long steps = 0;
    private long avgCadence = 0;
    private long maxCadence = 0;
    private long cadenceCount = 0;
    private long activeTime = 0;
    private double activeDistance = 0;
    private long headingDegrees = 0;
    private long riseHeight = 0;
    private long dropHeight = 0;
    private long completedFlag = 0;
    private long shareFlag = 0;
    private String shareComment = null;
    private String typeDescription = null;
    private long timeZoneOffset = 0;
    private String locale = null;
    private int weather = 0;
    private long minAltitude = 0;
    private short userMaxHeartRate = 0;
    private double deviceDistance = 0;
    private long distanceAccuracy = 0;
    /**
     * A null value means no zones are set; getZones then builds seven -1 entries on first read.
     */
    private ArrayList<Integer> zones = null;
    /**
     * The VO2 fields start at -1 when the object is built, but fillFromJson replaces them with NaN
     * and 0 when the keys are absent.
     */
    private float vo2Value = -1;
    private long vo2Begin = -1;
    private long vo2End = -1;

    /**
     * Fills the object with values from the JSON string.
     *
     * @param p    the summary to fill
     * @param json the json
     * @return true, if successful
     */
    public static boolean fillFromJson(ExerciseSummary p, String json)
    {

        // Only the JSONObject constructor can throw here, since the opt getters return fallbacks
        // instead of throwing. So false means the text was null or not a valid JSON object, and p
        // is then left untouched.
        try
        {
            JSONObject object = new JSONObject(json);
            try
            {
                // The result is ignored, and a missing "OS" key is swallowed so it cannot abort
                // parsing.
                String os = object.getString("OS");
            }
            catch (Exception ex)
            {
            }

            // A missing or mistyped key never fails the parse. optLong and optInt give 0,
            // optString gives "", and optDouble gives NaN.
            String usr = object.optString("usr");
            int ver = object.optInt("ver");
            long wkid = object.optLong("wkid");
            p.setType(object.optInt("typ"));
            p.setTime(object.optLong("tm"));
            p.setDuration(object.optLong("dur"));
            p.setCalories(object.optLong("cal"));
            p.setRunCalories(object.optLong("runcal"));
            // With no "dis" key the distance becomes NaN, not 0. A later toJson call on this
            // object then returns an empty string.
            p.setDistance(object.optDouble("dis"));
            p.setOriginalDistance(object.optDouble("orgdis"));
            p.setMaxSpeed(object.optLong("maxspd"));
            p.setAvgSpeed(object.optLong("avgspd"));
            p.setAvgMovingSpeed(object.optLong("avgmospd"));
            p.setMaxAltitude(object.optLong("maxalt"));
            p.setMinPace(object.optLong("minpa"));
            p.setAvgPace(object.optLong("avgpa"));
            // The casts to short keep only the low 16 bits. For example, 70000 becomes 4464.
            p.setMaxHeartRate((short) object.optInt("maxhr"));
            p.setAvgHeartRate((short) object.optInt("avghr"));
            p.setUnit(object.optInt("unit"));
            p.setSex(object.optInt("sex"));
            p.setAge(object.optInt("age"));
            // A missing "ht" or "wt" key becomes Float.NaN after the cast.
            p.setHeight((float) object.optDouble("ht"));
            p.setWeight((float) object.optDouble("wt"));
            p.setMovingTime(object.optLong("motm"));
            p.setMovingDistance(object.optDouble("modis"));
            p.setActiveTime(object.optLong("acttm"));
            p.setActiveDistance(object.optDouble("actdis"));
            p.setHeadingDegrees(object.optLong("hddeg"));
            p.setStrideLength((float) object.optDouble("stplen"));
            p.setSteps(object.optLong("stp"));
            p.setAvgCadence(object.optLong("avgcad"));
            p.setMaxCadence(object.optLong("maxcad"));
            p.setCadenceCount(object.optLong("cadcnt"));
            p.setRiseHeight(object.optLong("risht"));
            p.setDropHeight(object.optLong("drpht"));
            // An absent "loc" key is stored as "", not null. The same holds for "shcmt", "typdes"
            // and "local".
            p.setLocation(object.optString("loc"));
            p.setMode(object.optLong("mode"));
            p.setCompletedFlag(object.optLong("cmpflg"));
            p.setShareFlag(object.optLong("shflg"));
            p.setShareComment(object.optString("shcmt"));
            p.setTypeDescription(object.optString("typdes"));
            p.setTimeZoneOffset(object.optLong("tmzooff"));
            p.setLocale(object.optString("local"));
            p.setWeather(object.optInt("wethr"));
            p.setMinAltitude(object.optLong("minalt"));
            p.setUserMaxHeartRate((short) object.optInt("usrmaxhr"));
            p.setDeviceDistance(object.optDouble("devdis"));
            p.setDistanceAccuracy(object.optLong("disacc"));

            // A fresh list is always set, so the seven -1 default from getZones never applies to
            // parsed data. With no "zocnt" key the count is 0 and the list stays empty.
            ArrayList<Integer> zones = new ArrayList<Integer>();
            int cnt = object.optInt("zocnt");
            for(int i = 0; i < cnt; i++)
            {
                // Zone i is read from the key "zo" plus i, for example "zo0" to "zo6" when the
                // count is 7. A missing key inside the count gives 0.
                zones.add(object.optInt(String.format("zo%d", i)));
            }

            p.setZones(zones);
            // A missing "vo2val" gives NaN, and missing "vo2bgn" or "vo2end" give 0, not the -1
            // field defaults.
            p.setVo2Value((float) object.optDouble("vo2val"));
            p.setVo2Begin(object.optLong("vo2bgn"));
            p.setVo2End(object.optLong("vo2end"));
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Merges the summary into a JSON string.
     *
     * @param context the context, or null
     * @param p       the summary to convert
     * @return the string, or an empty string on failure
     */
    public static String toJson(Context context, ExerciseSummary p)
    {

        // Stays empty if any put below throws. Callers must treat "" as failure.
        String s = new String("");
        FitnessPalsSettings settings;
        // A null context is allowed. The user id then falls back to "-1".
        if (context != null)
        {
            settings = FitnessPalsSettings.load(context);
        }
        else
        {
            settings = null;
        }
        try
        {
            // Key names must stay identical to those read in fillFromJson, or values will not
            // survive a round trip.
            JSONObject object = new JSONObject();
            object.put("OS", "Android");
            object.put("usr", null != settings ? settings.userId : "-1");
            object.put("ver", (1));
            object.put("wkid", p.getWorkoutId());
            object.put("typ", p.getType());
            object.put("tm", p.getTime());
            object.put("dur", p.getDuration());
            object.put("cal", p.getCalories());
            object.put("runcal", p.getRunCalories());
            // JSONObject.put rejects NaN and infinite numbers by throwing. Any such double or
            // float field makes the whole method return "".
            object.put("dis", p.getDistance());
            object.put("orgdis", p.getOriginalDistance());
            object.put("maxspd", p.getMaxSpeed());
            object.put("avgspd", p.getAvgSpeed());
            object.put("avgmospd", p.getAvgMovingSpeed());
            object.put("maxalt", p.getMaxAltitude());
            object.put("minpa", p.getMinPace());
            object.put("avgpa", p.getAvgPace());
            object.put("maxhr", p.getMaxHeartRate());
            object.put("avghr", p.getAvgHeartRate());
            object.put("unit", p.getUnit());
            object.put("sex", p.getSex());
            object.put("age", p.getAge());
            object.put("ht", p.getHeight());
            object.put("wt", p.getWeight());
            object.put("motm", p.getMovingTime());
            object.put("modis", p.getMovingDistance());
            object.put("acttm", p.getActiveTime());
            object.put("actdis", p.getActiveDistance());
            object.put("hddeg", p.getHeadingDegrees());
            object.put("stplen", p.getStrideLength());
            object.put("stp", p.getSteps());
            object.put("avgcad", p.getAvgCadence());
            object.put("maxcad", p.getMaxCadence());
            object.put("cadcnt", p.getCadenceCount());
            object.put("risht", p.getRiseHeight());
            object.put("drpht", p.getDropHeight());
            // The string getters never return null, so these keys are always written, at least as
            // "".
            object.put("loc", p.getLocation());
            object.put("mode", p.getMode());
            object.put("cmpflg", p.getCompletedFlag());
            object.put("shflg", p.getShareFlag());
            object.put("shcmt", p.getShareComment());
            object.put("typdes", p.getTypeDescription());
            object.put("tmzooff", p.getTimeZoneOffset());
            object.put("local", p.getLocale());
            object.put("wethr", p.getWeather());
            object.put("minalt", p.getMinAltitude());
            object.put("usrmaxhr", p.getUserMaxHeartRate());
            object.put("devdis", p.getDeviceDistance());
            object.put("disacc", p.getDistanceAccuracy());

            // getZones never returns null. If no zones were set, seven -1 values are written and
            // "zocnt" is 7.
            ArrayList<Integer> zones = p.getZones();
            int cnt = zones.size();
            object.put("zocnt", cnt);
            for(int i = 0; i < cnt; i++)
            {
                // Keys are written as "zo0" to "zo(count-1)", matching the loop in fillFromJson.
                object.put(String.format("zo%d", i), zones.get(i).intValue());
            }

            object.put("vo2val", p.getVo2Value());
            object.put("vo2bgn", p.getVo2Begin());
            object.put("vo2end", p.getVo2End());

            s = object.toString();
        }
        catch (Exception e1)
        {
        }

        return s;
    }

    /**
     * Gets the moving distance.
     *
     * @return the moving distance
     */
    public double getMovingDistance()
    {
        return movingDistance;
    }

    /**
     * Sets the moving time.
     *
     * @param time the new moving time
     */
    public void setMovingTime(long time)
    {
        movingTime = time;
    }

    /**
     * Gets the moving time.
     *
     * @return the moving time
     */
    public long getMovingTime()
    {
        return movingTime;
    }

    /**
     * Sets the heading degrees.
     *
     * @param value the new heading degrees
     */
    public void setHeadingDegrees(long value)
    {
        headingDegrees = value;
    }

    /**
     * Gets the heading degrees.
     *
     * @return the heading degrees
     */
    public long getHeadingDegrees()
    {
        return headingDegrees;
    }

    /**
     * Sets the original distance.
     *
     * @param distance the new original distance
     */
    public void setOriginalDistance(double distance)
    {
        originalDistance = distance;
    }

    /**
     * Gets the original distance.
     *
     * @return the original distance
     */
    public double getOriginalDistance()
    {
        return originalDistance;
    }

    /**
     * Sets the run calories.
     *
     * @param calories the new run calories
     */
    public void setRunCalories(long calories)
    {
        runCalories = calories;
    }

    public long getRunCalories()
    {
        return runCalories;
    }

    /**
     * Sets the sex.
     *
     * @param sex the new sex
     */
    public void setSex(int sex)
    {
        this.sex = sex;
    }

    /**
     * Gets the sex.
     *
     * @return the sex
     */
    public int getSex()
    {
        return sex;
    }

    /**
     * Sets the share comment.
     *
     * @param shareComment the share comment
     */
    public void setShareComment(String shareComment)
    {
        this.shareComment = shareComment;
    }

    /**
     * Gets the share comment.
     *
     * @return the share comment
     */
    public String getShareComment()
    {
        // Null is reported as "" so that callers and toJson never see null.
        return shareComment == null ? "" : shareComment;
    }

    /**
     * Sets the share flag.
     *
     * @param shareFlag the share flag
     */
    public void setShareFlag(long shareFlag)
    {
        this.shareFlag = shareFlag;
    }

    /**
     * Gets the share flag.
     *
     * @return the share flag
     */
    public long getShareFlag()
    {
        return shareFlag;
    }

    /**
     * Sets the average cadence.
     *
     * @param cadence the average cadence
     */
    public void setAvgCadence(long cadence)
    {
        avgCadence = cadence;
    }

    /**
     * Gets the average cadence.
     *
     * @return the average cadence
     */
    public long getAvgCadence()
    {
        return avgCadence;
    }

    /**
     * Sets the cadence count.
     *
     * @param count the cadence count
     */
    public void setCadenceCount(long count)
    {
        cadenceCount = count;
    }

    /**
     * Gets the cadence count.
     *
     * @return the cadence count
     */
    public long getCadenceCount()
    {
        return cadenceCount;
    }

    /**
     * Sets the maximum cadence.
     *
     * @param cadence the maximum cadence
     */
    public void setMaxCadence(long cadence)
    {
        maxCadence = cadence;
    }

    /**
     * Gets the maximum cadence.
     *
     * @return the maximum cadence
     */
    public long getMaxCadence()
    {
        return maxCadence;
    }

    /**
     * Sets the stride length.
     *
     * @param length the stride length
     */
    public void setStrideLength(float length)
    {
        strideLength = length;
    }

    /**
     * Gets the stride length.
     *
     * @return the stride length
     */
    public float getStrideLength()
    {
        return strideLength;
    }

    /**
     * Sets the step count.
     *
     * @param stepCount the step count
     */
    public void setSteps(long stepCount)
    {
        steps = stepCount;
    }

    /**
     * Gets the step count.
     *
     * @return the step count
     */
    public long getSteps()
    {
        return steps;
    }

    /**
     * Sets the time when workout started.
     *
     * @param time the new time
     */
    public void setTime(long time)
    {
        this.time = time;
    }

    /**
     * Gets the time when workout started.
     *
     * @return the time
     */
    public long getTime()
    {
        return time;
    }

    /**
     * Sets the time zone offset.
     *
     * @param offset the time zone offset
     */
    public void setTimeZoneOffset(long offset)
    {
        this.timeZoneOffset = offset;
    }

    /**
     * Gets the time zone offset.
     *
     * @return the time zone offset
     */
    public long getTimeZoneOffset()
    {
        return this.timeZoneOffset;
    }

    /**
     * Sets the type.
     *
     * @param type the new type
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Gets the type.
     *
     * @return type the type
     */
    public int getType()
    {
        return type;
    }

    /**
     * Sets the type description.
     *
     * @param desc the type description
     */
    public void setTypeDescription(String desc)
    {
        typeDescription = desc;
    }

    /**
     * Gets the type description.
     *
     * @return the type description
     */
    public String getTypeDescription()
    {
        return typeDescription == null ? "" : typeDescription;
    }

    /**
     * Sets the unit of measure for distance.
     *
     * @param unit the new unit
     */
    public void setUnit(int unit)
    {
        this.unit = unit;
    }

    /**
     * Gets the unit of measure for distance.
     *
     * @return the unit
     */
    public int getUnit()
    {
        return unit;
    }

    /**
     * Sets the user maximum heart rate.
     *
     * @param max the user maximum heart rate
     */
    public void setUserMaxHeartRate(short max)
    {
        // The argument is already a short, so the cast changes nothing.
        userMaxHeartRate = max;
    }

    /**
     * Gets the user maximum heart rate.
     *
     * @return the user maximum heart rate
     */
    public short getUserMaxHeartRate()
    {
        return userMaxHeartRate;
    }

    /**
     * Sets the time when VO2 measurement in session begins.
     *
     * @param begin the time when VO2 measurement in session begins
     */
    public void setVo2Begin(long begin)
    {
        vo2Begin = begin;
    }

    /**
     * Gets the time when VO2 measurement in session begins.
     *
     * @return the time when VO2 measurement in session begins
     */
    public long getVo2Begin()
    {
        return vo2Begin;
    }

    /**
     * Sets the time when VO2 measurement in session ends.
     *
     * @param end the time when VO2 measurement in session ends
     */
    public void setVo2End(long end)
    {
        vo2End = end;
    }

    /**
     * Gets the time when VO2 measurement in session ends.
     *
     * @return the time when VO2 measurement in session ends
     */
    public long getVo2End()
    {
        return vo2End;
    }

    /**
     * Sets the VO2 measurement.
     *
     * @param value the VO2 measurement
     */
    public void setVo2Value(float value)
    {
        vo2Value = value;
    }

    /**
     * Gets the VO2 measurement.
     *
     * @return the VO2 measurement
     */
    public float getVo2Value()
    {
        return vo2Value;
    }

    /**
     * Sets the weather.
     *
     * @param weather the weather
     */
    public void setWeather(int weather)
    {
        this.weather = weather;
    }

    /**
     * Gets the weather.
     *
     * @return the weather
     */
    public int getWeather()
    {
        return weather;
    }

    /**
     * Sets the user weight.
     *
     * @param weight the user weight
     */
    public void setWeight(float weight)
    {
        this.weight = weight;
    }

    /**
     * Gets the user weight.
     *
     * @return the user weight
     */
    public float getWeight()
    {
        return weight;
    }

    /**
     * Sets the workout ID.
     *
     * @param workoutId the workout ID
     */
    protected void setWorkoutId(long workoutId)
    {
        // Only subclasses and classes in this package can set the workout ID. fillFromJson does
        // not set it.
        this.workoutId = workoutId;
    }

    /**
     * Gets the workout ID.
     *
     * @return the workout identifier
     */
    public long getWorkoutId()
    {
        return workoutId;
    }

    /**
     * Sets the active distance.
     *
     * @param distance the new active distance
     */
    public void setActiveDistance(double distance)
    {
        this.activeDistance = distance;
    }

    /**
     * Gets the active distance.
     *
     * @return the active distance
     */
    public double getActiveDistance()
    {
        return activeDistance;
    }

    /**
     * Sets the active time.
     *
     * @param time the new active time
     */
    public void setActiveTime(long time)
    {
        this.activeTime = time;
    }

    /**
     * Gets the active time.
     *
     * @return the active time
     */
    public long getActiveTime()
    {
        return activeTime;
    }

    /**
     * Sets the user age.
     *
     * @param age the new age
     */
    public void setAge(int age)
    {
        this.age = age;
    }

    /**
     * Gets the user age.
     *
     * @return the age
     */
    public int getAge()
    {
        return age;
    }

    /**
     * Sets the average heart rate.
     *
     * @param avgHeartRate the new average heart rate
     */
    public void setAvgHeartRate(short avgHeartRate)
    {
        this.avgHeartRate = avgHeartRate;
    }

    /**
     * Gets the average heart rate.
     *
     * @return the average heart rate
     */
    public short getAvgHeartRate()
    {
        return avgHeartRate;
    }

    /**
     * Sets the average moving speed.
     *
     * @param speed the new average moving speed
     */
    public void setAvgMovingSpeed(long speed)
    {
        this.avgMovingSpeed = speed;
    }

    /**
     * Gets the average moving speed.
     *
     * @return the average moving speed
     */
    public long getAvgMovingSpeed()
    {
        return avgMovingSpeed;
    }

    /**
     * Sets the average pace.
     *
     * @param pace the new average pace
     */
    public void setAvgPace(long pace)
    {
        this.avgPace = pace;
    }

    /**
     * Gets the average pace.
     *
     * @return the average pace
     */
    public long getAvgPace()
    {
        return avgPace;
    }

    /**
     * Sets the average speed.
     *
     * @param speed the average speed
     */
    public void setAvgSpeed(long speed)
    {
        this.avgSpeed = speed;
    }

    /**
     * Gets the average speed.
     *
     * @return the average speed
     */
    public long getAvgSpeed()
    {
        return this.avgSpeed;
    }

    /**
     * Sets the total calories burned during the workout.
     *
     * @param calories the total calories burned
     */
    public void setCalories(long calories)
    {
        this.calories = calories;
    }

    /**
     * Gets the total calories burned during the workout.
     *
     * @return the calories
     */
    public long getCalories()
    {
        return this.calories;
    }

    /**
     * Sets the completed flag.
     *
     * @param flag the new completed flag
     */
    public void setCompletedFlag(long flag)
    {
        this.completedFlag = flag;
    }

    /**
     * Gets the completed flag.
     *
     * @return the completed flag
     */
    public long getCompletedFlag()
    {
        return completedFlag;
    }

    /**
     * Sets the total drop height.
     *
     * @param drop the total drop height
     */
    public void setDropHeight(long drop)
    {
        this.dropHeight = drop;
    }

    /**
     * Gets the total drop height.
     *
     * @return the total drop
     */
    public long getDropHeight()
    {
        return this.dropHeight;
    }

    /**
     * Sets the total rise height.
     *
     * @param rise the total rise height
     */
    public void setRiseHeight(long rise)
    {
        this.riseHeight = rise;
    }

    /**
     * Gets the total rise height.
     *
     * @return the total rise
     */
    public long getRiseHeight()
    {
        return this.riseHeight;
    }

    /**
     * Sets the total distance reported by the device.
     *
     * @param distance the total distance reported by the device
     */
    public void setDeviceDistance(double distance)
    {
        this.deviceDistance = distance;
    }

    /**
     * Gets the total distance reported by the device.
     *
     * @return the total distance reported by the device
     */
    public double getDeviceDistance()
    {
        return this.deviceDistance;
    }

    /**
     * Sets the total distance of the workout.
     *
     * @param distance the total distance covered in the workout
     */
    public void setDistance(double distance)
    {
        this.distance = distance;
    }

    /**
     * Gets the total distance of the workout.
     *
     * @return the distance
     */
    public double getDistance()
    {
        return distance;
    }

    /**
     * Sets the distance accuracy.
     *
     * @param accuracyPercent the distance accuracy
     */
    public void setDistanceAccuracy(long accuracyPercent)
    {
        this.distanceAccuracy = accuracyPercent;
    }

    /**
     * Gets the distance accuracy.
     *
     * @return the distance accuracy
     */
    public long getDistanceAccuracy()
    {
        return distanceAccuracy;
    }

    /**
     * Sets the duration.
     *
     * @param duration the new duration
     */
    public void setDuration(long duration)
    {
        this.duration = duration;
    }

    /**
     * Gets the duration.
     *
     * @return the duration
     */
    public long getDuration()
    {
        return this.duration;
    }

    /**
     * Sets the heart rate zones.
     *
     * @param zones the new zones
     */
    public void setZones(ArrayList<Integer> zones)
    {
        this.zones = zones;
    }

    /**
     * Gets the heart rate zones; if none are set, seven zones of -1 are created.
     *
     * @return the zones
     */
    public ArrayList<Integer> getZones()
    {
        // Built lazily and stored, so later calls return the same list. Changes made through the
        // returned list change this object.
        if (zones == null)
        {
            zones = new ArrayList<Integer>();
            // The default is seven zones, each -1.
            for (int i = 0; i < 7; i++)
            {
                zones.add(-1);
            }
        }

        return zones;
    }

    /**
     * Sets the user height.
     *
     * @param height the user height
     */
    public void setHeight(float height)
    {
        this.height = height;
    }

    /**
     * Gets the user height.
     *
     * @return the height
     */
    public float getHeight()
    {
        return this.height;
    }

    /**
     * Sets the record id.
     *
     * @param recordId the new record id
     */
    protected void setRecordId(long recordId)
    {
        this.recordId = recordId;
    }

    /**
     * Gets the record id.
     *
     * @return the record id
     */
    protected long getRecordId()
    {
        return recordId;
    }

    /**
     * Sets the locale.
     *
     * @param locale the locale
     */
    public void setLocale(String locale)
    {
        this.locale = locale;
    }

    /**
     * Gets the locale.
     *
     * @return the locale
     */
    public String getLocale()
    {
        return this.locale == null ? "" : this.locale;
    }

    /**
     * Sets the location.
     *
     * @param location the location
     */
    public void setLocation(String location)
    {
        this.location = location;
    }

    /**
     * Gets the location.
     *
     * @return the location
     */
    public String getLocation()
    {
        return this.location == null ? "" : this.location;
    }

    /**
     * Sets the max altitude.
     *
     * @param maxAltitude the max altitude
     */
    public void setMaxAltitude(long maxAltitude)
    {
        this.maxAltitude = maxAltitude;
    }

    /**
     * Gets the max altitude.
     *
     * @return the max altitude
     */
    public long getMaxAltitude()
    {
        return this.maxAltitude;
    }

    /**
     * Sets the max heart rate.
     *
     * @param maxHeartRate the max heart rate
     */
    public void setMaxHeartRate(short maxHeartRate)
    {
        this.maxHeartRate = maxHeartRate;
    }

    /**
     * Gets the max heart rate.
     *
     * @return the max heart rate
     */
    public short getMaxHeartRate()
    {
        return this.maxHeartRate;
    }

    /**
     * Sets the max speed.
     *
     * @param maxSpeed the max speed
     */
    public void setMaxSpeed(long maxSpeed)
    {
        this.maxSpeed = maxSpeed;
    }

    /**
     * Gets the max speed.
     *
     * @return the max speed
     */
    public long getMaxSpeed()
    {
        return this.maxSpeed;
    }

    /**
     * Sets the min altitude.
     *
     * @param minAltitude the min altitude
     */
    public void setMinAltitude(long minAltitude)
    {
        this.minAltitude = minAltitude;
    }

    /**
     * Gets the min altitude.
     *
     * @return the min altitude
     */
    public long getMinAltitude()
    {
        return this.minAltitude;
    }

    /**
     * Sets the min pace.
     *
     * @param minPace the min pace
     */
    public void setMinPace(long minPace)
    {
        this.minPace = minPace;
    }

    /**
     * Gets the min pace.
     *
     * @return the min pace
     */
    public long getMinPace()
    {
        return this.minPace;
    }

    /**
     * Sets the mode flags.
     *
     * @param mode the new mode flags
     */
    public void setMode(long mode)
    {
        this.mode = mode;
    }

    /**
     * Gets the mode flags.
     *
     * @return the mode flags
     */
    public long getMode()
    {
        return this.mode;
    }

    /**
     * Sets the moving distance.
     *
     * @param motionDistance the new moving distance
     */
    public void setMovingDistance(double motionDistance)
    {
        this.movingDistance = motionDistance;
    }

    /**
     * Only the start time, calories and duration are shown.
     */
    @Override
    public String toString()
    {
        return "Time: " + this.time + " Calories: " + this.calories + " Duration: " + this.duration;
    }
}
