/*
 * Builds, on a background thread, the summary rows shown for one training plan and keeps the last
 * result so it can be handed out again. loadInBackground calls buildEntries. buildEntries reads
 * the plan by id, walks every day's items in order and looks up each started session's
 * ExerciseSummary by its begin time. It turns the totals into fixed rows, then appends up to three
 * percentage rows (trend, zone weight, improvement), skipping any that come back null. In each
 * row, dayIndex picks the layout and sessionCount the icon in PlanAdapter; distanceKm holds the
 * raw number and description the display text. onStartLoading redelivers cachedResult and forces a
 * load when there is none or the content changed; onReset cancels the load and drops the cache.
 */
package com.pelvador.ilife.ui.training_plan;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.CalorieCalculator;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;

import app.log.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrainingPlanLoader extends AsyncTaskLoader<List<PlanItem>> {
    private static String TAG = "l";

    /**
     * Built in the constructor, which also caches its isMetric() answer in metric; buildEntries
     * creates and queries its own WorkoutFormatter instead.
     */
    WorkoutFormatter settings;
    boolean metric = true;
    private long trainingPlanId;

    /**
     * Last list passed to deliverResult; onStartLoading hands it out again instead of reloading,
     * and onReset clears it.
     */
    List<PlanItem> cachedResult;

    /**
     * The id is kept for buildEntries, which runs later on the loader's worker thread and looks
     * the plan up with it.
     */
    public TrainingPlanLoader(Context context, long trainingPlanId) {
        super(context);
        this.trainingPlanId = trainingPlanId;

        settings =new WorkoutFormatter(getContext());
        metric = settings.isMetric();
    };

    /**
     * Sorts the average moving speed of each finished session of a tracked style into one of five
     * heart-rate zones. It then sums each zone's weighted percent change from its first speed to
     * its last, in plan order. Returns null when no zone got two speeds. Example: zone 3 speeds
     * 2000 then 2200 give (2200 - 2000) / 2000 * 100 = 10, times 0.35 = 3.5%.
     */
    private PlanItem buildZoneWeightRow(TrainingPlan plan) {
        DataManager dataManager = new DataManager(getContext());
        ArrayList<TrainingPlan.DayData> dayData = plan.getDayItems();

        ArrayList<Double> z1List = new ArrayList <Double> ();
        ArrayList<Double> z2List = new ArrayList <Double> ();
        ArrayList<Double> z3List = new ArrayList <Double> ();
        ArrayList<Double> z4List = new ArrayList <Double> ();
        ArrayList<Double> z5List = new ArrayList <Double> ();

        // 心率區間
        ArrayList<ArrayList<Double>> zoneList = new ArrayList <ArrayList<Double>> ();
        zoneList.add(z1List);
        zoneList.add(z2List);
        zoneList.add(z3List);
        zoneList.add(z4List);
        zoneList.add(z5List);

        // 各心率區間的公式係數
        double[] zoneWeightsList = {0.20, 0.25, 0.35, 0.15, 0.05};

        // 計算
        for (int j = 0; j < dayData.size(); j++) {
            TrainingPlan.DayData day = dayData.get(j);
            for (int i = 0; i < day.items.size(); i++) {
                TrainingPlan.TrainingItem item = day.items.get(i);
                // Items without a begin time are skipped because the record lookup is keyed by
                // that time.
                if (item.workoutBgnTime <= 0) continue;

                if (isTrackedType(item.trainingStyle)) {
                    // 記錄 Zone 數據
                    ExerciseSummary summary = dataManager.queryTimeRecord(item.workoutBgnTime);
                    if (summary != null) {
                        // Only summaries of type 0 are used, here and in both loops of
                        // buildTrendRow.
                        if (summary.getType() != 0) continue;
                        int maxHr = summary.getUserMaxHeartRate();

                        // A record with no positive max heart rate falls back to the value from
                        // DeviceUtils.getUnitSetting.
                        if(maxHr<=0){
                            maxHr = com.pelvador.ilife.ui.DeviceUtils.getUnitSetting(getContext());
                        }

                        // The limits are read at indices 0 to 5, and neighbouring zones share a
                        // limit. Zone 1 includes its lower limit; each later zone starts just
                        // above the previous zone's upper limit.
                        ArrayList<Integer> zoneHr = CalorieCalculator.getHrZoneLimits(maxHr);

                        // Sessions whose average heart rate or speed is -1, or whose speed is
                        // under 1000, add nothing.
                        if(summary.getAvgHeartRate()!=-1 && summary.getAvgMovingSpeed()!=-1 && summary.getAvgMovingSpeed()>=1000) {

                            short currtHr = (short) summary.getAvgHeartRate();
                            Double currtSpeed = (double) summary.getAvgMovingSpeed();

                            // An average heart rate outside all five bands falls through every
                            // branch and is not recorded.
                            if(currtHr >= zoneHr.get(0) && currtHr <= zoneHr.get(1)) {
                                z1List.add(currtSpeed);
                            } else if(currtHr > zoneHr.get(1) && currtHr <= zoneHr.get(2)) {
                                z2List.add(currtSpeed);
                            } else if(currtHr > zoneHr.get(2) && currtHr <= zoneHr.get(3)) {
                                z3List.add(currtSpeed);
                            } else if(currtHr > zoneHr.get(3) && currtHr <= zoneHr.get(4)) {
                                z4List.add(currtSpeed);
                            } else if(currtHr > zoneHr.get(4) && currtHr <= zoneHr.get(5)) {
                                z5List.add(currtSpeed);
                            }
                        }
                    }
                }
            }
        }

        // 判斷是否有數據
        boolean hasData = false;

        double total = 0.0;

        double currtZoneWeight = 0.0;
        ArrayList<Double> currtList;
        // 計算結果
        for(int i=0;i<zoneList.size();i++) {
            currtList = zoneList.get(i);

            // A percent change needs a first and a last value, so zones with fewer than two speeds
            // are left out of the total.
            if(currtList.size() < 2) continue;

            // 判斷是否有數據
            hasData = true;

            // Relative change from the earliest recorded speed to the latest, as a percentage;
            // order follows days, then items within a day.
            currtZoneWeight = (((currtList.get(currtList.size()-1) - currtList.get(0))/currtList.get(0)) * 100);
            currtZoneWeight *= zoneWeightsList[i];
            Logger.d(TAG, "Zone "+ i + " Weight ===> " + currtZoneWeight);

            total += currtZoneWeight;
        }

        // The row is returned whenever at least one zone contributed, even if the weighted changes
        // cancel to 0.
        if(hasData) {
            PlanItem planItem = new PlanItem(this);
            // These constants pick the row's layout and icon in PlanAdapter; BEGINNER rows get the
            // up or down arrow there.
            planItem.dayIndex = PlanItem.BEGINNER;
            planItem.sessionCount = PlanItem.NINTH;
            planItem.title = getContext().getString(R.string.training_plan_zone_weight);
            planItem.distanceKm = total;
            // distanceKm keeps full precision for the arrow, while the text is rounded to two
            // decimals, e.g. 3.5 becomes 3.50%.
            planItem.description = String.format("%.2f%%", total);
            return planItem;
        }
        return null;
    }

    /**
     * Compares the average load score of the first three scored sessions with that of the last
     * three and returns the percent change. Only positive scores from computeSessionScore count,
     * and null is returned unless both sides have three. Example: start scores 10, 11, 12 average
     * 11; end scores 12, 13, 14 average 13; trend = (13 - 11) / 11 * 100 = 18.18%.
     */
    private PlanItem buildTrendRow(TrainingPlan plan) {
        DataManager dataManager    = new DataManager(getContext());
        ArrayList<TrainingPlan.DayData> dayData = plan.getDayItems();

        ArrayList<Double> startSet = new ArrayList <Double> ();
        ArrayList<Double> endSet = new ArrayList <Double> ();

        TrainingPlan.TrainingItem startFoundItem = null;
        TrainingPlan.TrainingItem endFoundItem = null;

        // first three scored sessions from the start of the plan
        for (int j = 0; j < dayData.size(); ++j) {
            TrainingPlan.DayData day = dayData.get(j);
            for(int i = 0; i < day.items.size(); ++i) {
                TrainingPlan.TrainingItem item = day.items.get(i);
                if (item.workoutBgnTime <= 0) continue;

                if(isExtendedTrackedType(item.trainingStyle)) {
                    ExerciseSummary summary = dataManager.queryTimeRecord(item.workoutBgnTime);
                    if (summary != null) {
                        if(summary.getType() != 0) continue;
                        double sessionScore = computeSessionScore(summary);
                        if(sessionScore > 0) {
                            startSet.add(sessionScore);
                            if(startFoundItem == null) {
                                startFoundItem = item;
                            }
                        }
                    }
                }

                // This break leaves the item loop; the matching check after it stops the day loop
                // too, once three scores are held.
                if(startSet.size() >= 3) break;
            }
            if(startSet.size() >= 3) break;
        }

        // first three scored sessions from the last day backwards
        for (int j = dayData.size()-1; j >= 0; --j) {
            // Days are walked from the last one back, but items within a day are still read first
            // to last.
            TrainingPlan.DayData dayData0 = dayData.get(j);
            for(int i = 0; i < dayData0.items.size(); ++i) {
                TrainingPlan.TrainingItem item = dayData0.items.get(i);
                if (item.workoutBgnTime <= 0) continue;

                if(isExtendedTrackedType(item.trainingStyle)) {
                    ExerciseSummary summary = dataManager.queryTimeRecord(item.workoutBgnTime);
                    if (summary != null && summary.getType() == 0) {
                        double sessionScore = computeSessionScore(summary);
                        if(sessionScore > 0) {
                            endSet.add(sessionScore);
                            // Overwritten on each score, so after the loop it holds the item of
                            // the third score found walking backwards.
                            endFoundItem = item;
                        }
                    }
                }

                if(endSet.size() >= 3) break;
            }
            if(endSet.size() >= 3) break;
        }

        // compute trend value
        if(startSet.size() != 3 || endSet.size() != 3 || startFoundItem == endFoundItem) {
            // Returns null if either side lacks three scores. It also returns null when the end
            // side's last-found item is the item that opened the start side, as with only three
            // scored sessions on separate days.
            return null;
        }

        double startSetAverage = 0.0;
        for(int i = 0; i < startSet.size(); ++i) {
            startSetAverage += startSet.get(i);
        }
        // Dividing by 3 matches the exact-size check above.
        startSetAverage /= 3;

        double endSetAverage = 0.0;
        for(int i = 0; i < endSet.size(); ++i) {
            endSetAverage += endSet.get(i);
        }
        endSetAverage /= 3;

        // startSetAverage is above 0 here because only positive scores were kept.
        double trend = ((endSetAverage - startSetAverage) / startSetAverage) * 100;

        PlanItem planItem = new PlanItem(this);
        planItem.dayIndex       = PlanItem.BEGINNER;
        planItem.sessionCount   = PlanItem.TENTH;
        planItem.title          = getContext().getString(R.string.training_plan_trend);
        planItem.distanceKm     = trend;
        planItem.description    = String.format("%.2f%%", trend);
        return planItem;
    }

    /**
     * Returns a percent row built from stored weights, or null before the plan's start day. For
     * goals 2 and 3 the value is the plan distance / 1000 per start-day weight, times 100. For
     * other goals it is the percent change from the start-day weight to the weight on today or the
     * plan's end day, whichever is earlier. A missing weight is filled from the WatchSettings
     * profile weight and written back to the store.
     */
    private PlanItem buildImprovementRow(TrainingPlan plan) {
        Date         currDate = new Date(System.currentTimeMillis());

        DataManager dataManager    = new DataManager(getContext());

        // improvement value
        float startWeightFloat = 1;
        float endWeightFloat   = 1;
        double improvement = 1;

        // Plan dates are built as midnight UTC, and the store is read with that instant in
        // seconds.
        Date tpStartDate = com.pelvador.ilife.ui.DeviceUtils.buildUtcDate(plan.startYear, plan.startMonth, plan.startDay, 0, 0, 0);

        // 訓練計畫尚未開始，則返回
        if(tpStartDate.getTime() > currDate.getTime()) return null;

        //  計畫開始日的體重
        startWeightFloat = dataManager.getDayIdValue(tpStartDate.getTime()/1000);

        // 若計畫開始日無體重則取手環體重並更新至 DB
        if(startWeightFloat==-1){
            // getDayIdValue yields -1 for a day with no value. Stored weights are scaled by 1000,
            // so the fallback is saved as int(weight * 1000): 70.5 becomes 70500, which the other
            // branch divides back.
            startWeightFloat = (float) WatchSettings.getInstance(getContext()).getProfileWeight();

            dataManager.saveDayValue((int) (startWeightFloat * 1000), tpStartDate.getTime() / 1000);
            // Called only after this start-day save; the end-day fallback below does not call it.
            dataManager.clearMinDayId();
        } else {
            startWeightFloat = startWeightFloat / 1000;
        }

        // Modes 2 and 3 use the plan's total distance
        if(plan.getGoal() == 2 || plan.getGoal() == 3){
            PlanItem planItem       = new PlanItem(this);
            planItem.dayIndex       = PlanItem.BEGINNER;
            planItem.sessionCount   = PlanItem.EIGHTH;
            planItem.title          = getContext().getString(R.string.training_plan_improvement);

            if(startWeightFloat != -1) {
                // Example: a distance of 42000 gives 42 after dividing by 1000; over a weight of
                // 70 that is 0.6, stored as 60 and shown as 60.00%.
                improvement = plan.getDistance() / 1000.0 / startWeightFloat;
                planItem.distanceKm = improvement * 100;
                planItem.description = String.format("%.2f%%", planItem.distanceKm);
                return planItem;
            }
            return null;
        }

        // 計畫結束日（不晚於今天）
        Date tpEndDate = com.pelvador.ilife.ui.DeviceUtils.buildUtcDate(plan.endYear,   plan.endMonth,   plan.endDay,   0, 0, 0);

        // Once the plan is over, the lookup day is clamped to the plan's end day.
        if(currDate.getTime()/1000 > tpEndDate.getTime()/1000) currDate.setTime(tpEndDate.getTime());

        // 判斷此天是否有體重
        endWeightFloat = dataManager.getDayIdValue(currDate.getTime() / 1000);

        // 若無體重則顯示預設體重
        if (endWeightFloat == -1) {
            // Same fallback as for the start day, scaled the same way, but without a clearMinDayId
            // call afterwards.
            endWeightFloat = (float) WatchSettings.getInstance(getContext()).getProfileWeight();

            // Stores the fallback under the day that was looked up.
            dataManager.saveDayValue((int) (endWeightFloat * 1000), currDate.getTime() / 1000);
        } else {
            endWeightFloat = endWeightFloat / 1000;
        }

        // 建立row
        PlanItem planItem = new PlanItem(this);
        planItem.dayIndex = PlanItem.BEGINNER;
        planItem.sessionCount = PlanItem.EIGHTH;
        planItem.title = getContext().getString(R.string.training_plan_improvement);

        // Both weights are unscaled here; the -1 checks catch a profile fallback that itself
        // returned -1.
        if(startWeightFloat == -1 || endWeightFloat == -1) return null;

        // Example: 70 at the start and 68 at the end give (68 - 70) / 70 = -0.02857, stored as
        // -2.857 and shown as -2.86% with a down arrow.
        improvement = ((double) endWeightFloat - startWeightFloat) / startWeightFloat;

        planItem.distanceKm  = improvement * 100;
        planItem.description = String.format("%.2f%%", planItem.distanceKm);

        return planItem;
    }

    /**
     * Training styles whose sessions feed the zone-weight row.
     */
    private boolean isTrackedType(int type) {
        return type == 1 ||
                type == 2 ||
                type == 4 ||
                type == 5 ||
                type == 6 ||
                type == 7 ||
                type == 9 ||
                type == 10 ||
                type == 11;
    }

    /**
     * The same styles plus 8, used for both scans of the trend row.
     */
    private boolean isExtendedTrackedType(int type) {
        return type == 1 ||
                type == 2 ||
                type == 4 ||
                type == 5 ||
                type == 6 ||
                type == 7 ||
                type == 8 ||
                type == 9 ||
                type == 10 ||
                type == 11;
    }

    /**
     * Scores one session with computeLoad, using its average heart rate, duration = average moving
     * speed / 60, and ratio 0. Returns 0, which callers drop, when heart rate or speed is -1 or
     * speed lies outside 1000 to 36000. Example: speed 3600 gives duration 60.
     */
    private double computeSessionScore(ExerciseSummary summary) {
        int maxHr = summary.getUserMaxHeartRate();
        if (maxHr <= 0) {
            maxHr = DeviceUtils.getUnitSetting(getContext());
        }

        int currtHr = summary.getAvgHeartRate();
        double currtPace = summary.getAvgMovingSpeed();

        if (currtHr == -1 || currtPace == -1 || currtPace < 1000 || currtPace > 36000) return 0;

        double duration = currtPace / 60;
        return computeLoad(maxHr, currtHr, duration, 0);
    }

    /**
     * Converts heart rate to a percent of max (mHR), maps it through pa to sHR with linear
     * interpolation, and returns (M * duration + D * duration * ratio + EPOC) / sHR. Example: HR
     * 150, max 200 gives mHR 75, between 74 and 77, so sHR = 60 + (75 - 74) * 5 / 3 = 61.67. With
     * duration 60 and ratio 0, E = (12 + 3.5) / 0.6167 = 25.1.
     */
    private double computeLoad(int maxHR, int HR, double duration, double ratio) {
        double EPOC = 3.5;
        double D = 0.9;
        double M = 0.2;
        double E = 0;

        double mHR = 0;
        double sHR = 50;

        // 公式參數 {sHR, mHR}
        int [][] pa = new int [][] {{50, 66}, {55,70}, {60,74}, {65,77}, {70,81}, {75,85},
                {80,88}, {85,92}, {90,96}, {95,98}, {100,100} };

        mHR = ((double) HR / (double) maxHR) * 100.0;

        // Anything under 66 percent uses the table's lowest sHR, 50.
        if(mHR<66) {
            sHR = pa[0][0];
        } else {
            // stays 0 when mHR matches no range
            sHR = 0;
            int i=0;
            // The loop ends at i = 9, which keeps pa[i + 1] in range. An mHR of 100 or more
            // matches nothing and leaves sHR at 0.
            for(i=0;i<10;i++) {
                // Ex: 66 == 66
                if(mHR==pa[i][1]) {
                    // An exact match takes the sHR of the matching entry.
                    sHR = pa[i][0];
                    break;
                }
                // Ex: 66 < 68 < 70
                if((mHR>pa[i][1]) && (mHR<pa[i+1][1])){
                    int k  = pa[i+1][1] - pa[i][1];
                    double L =(pa[i+1][0]-pa[i][0]) / (double)k;
                    sHR = (pa[i][0]) + ((mHR-pa[i][1]) * L);
                    break;
                }
            }
        }
        // Turns the table's percent into a fraction, e.g. 61.67 becomes 0.6167.
        sHR = sHR / 100.0;

        E = (M*duration + D*duration*ratio + EPOC)  / sHR; //計算E

        // When sHR is 0, the positive numerator over 0 gives positive infinity, and this cutoff
        // turns it into 0 like any other value of 97.5 or more.
        if(E >= 97.5){ //去大於的極端
            E = 0.0;
        }

        return E;
    }

    /**
     * Expects getDayStats to return the plan for trainingPlanId, since its day items are read
     * without a check. Rows come out in a fixed order: mode, duration, sessions, distance,
     * calories, calSteps, steps, zone duration, then the optional trend, zone-weight and
     * improvement rows.
     */
    public List<PlanItem> buildEntries() {

        List<PlanItem> entries = new ArrayList<>();

        DataManager dataManager = new DataManager(getContext());
        WorkoutFormatter settings = new WorkoutFormatter(getContext());

        TrainingPlan plan = dataManager.getDayStats(trainingPlanId);
        ArrayList<TrainingPlan.DayData> dayData = plan.getDayItems();

        long totalItemCount = 0;
        long finishedItemCount = 0;
        long totalDuration = 0; // seconds
        long totalDistance = 0; // meters
        long totalCalories = 0; // cal
        long totalSteps = 0; // step
        long totalZoneDuration = 0;

        // plan type row
        PlanItem mode = new PlanItem(this);
        // INTERMEDIATE rows show only title and description, so DEFAULT_SCORE here is just a
        // placeholder number.
        mode.dayIndex       = PlanItem.INTERMEDIATE;
        mode.sessionCount   = PlanItem.UNKNOWN;
        mode.title          = getContext().getString(R.string.training_plan_mode);
        mode.subtitle       = "";
        mode.distanceKm     = PlanItem.DEFAULT_SCORE;

        // mode type
        int[][] plan_type = {
                {1, R.string.bang},
                {2, R.string.mittlere},
                {3, R.string.aufgeschaltet}
        };

        // Maps goals 1, 2 and 3 to their labels; any other goal leaves description unset.
        for (int i = 0; i < plan_type.length; ++i)
        {
            if (plan.getGoal() == plan_type[i][0])
            {
                mode.description = getContext().getString(plan_type[i][1]);
                break;
            }
        }

        // 訓練計畫尚未開始，顯示尚未開始
        Date currDate    = new Date(System.currentTimeMillis());
        Date   start  = com.pelvador.ilife.ui.DeviceUtils.buildUtcDate(plan.startYear, plan.startMonth, plan.startDay, 0, 0, 0);

        // Before the plan's start day, the goal label is replaced by the not-started text.
        if(currDate.getTime() < start.getTime()){
            mode.description = getContext().getString(R.string.training_plan_not_start);
        }

        entries.add(mode);

        for (int j = 0; j < dayData.size(); j++) {
            TrainingPlan.DayData dayData0 = dayData.get(j);
            if(dayData0.items == null) continue;
            for (int i = 0; i < dayData0.items.size(); i++) {
                TrainingPlan.TrainingItem item = dayData0.items.get(i);
                // Every slot with a non-zero style counts toward the planned total, finished or
                // not.
                if (item.trainingStyle != 0) {
                    totalItemCount++;
                }
                if (item.workoutBgnTime <= 0) continue;

                // Any item with a begin time counts as finished; this count does not check the
                // style.
                finishedItemCount++;

                ExerciseSummary summary = dataManager.queryTimeRecord(item.workoutBgnTime);
                // Items whose record is missing still count as finished but add nothing to the
                // totals.
                if (summary != null) {
                    totalDuration += summary.getDuration();
                    totalDistance += summary.getDistance();
                    totalSteps += summary.getSteps();
                    totalCalories += summary.getCalories();
                    long itemZoneDuration = sumSessionSplits(dataManager, summary);
                    totalZoneDuration += itemZoneDuration;
                }
            }
        }

        // Splits seconds into h:m:s; e.g. 3725 gives 1 hour with 125 left, so 2 minutes and 5
        // seconds, shown as 01:02:05.
        long dur = totalDuration;
        long hours = dur / (60 * 60);
        dur -= hours * (60 * 60);
        long minutes = dur / 60;
        long seconds = dur % 60;

        // Rows
        PlanItem duration = new PlanItem(this);
        duration.dayIndex = PlanItem.NONE;
        duration.sessionCount = PlanItem.FIRST;
        duration.title = getContext().getString(R.string.training_plan_duration);
        duration.subtitle = "";
        duration.distanceKm = totalDuration;
        duration.description = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        entries.add(duration);

        PlanItem sessions = new PlanItem(this);
        sessions.dayIndex = PlanItem.NONE;
        sessions.sessionCount = PlanItem.SECOND;
        sessions.title = getContext().getString(R.string.training_plan_sessions);
        sessions.subtitle = getContext().getString(R.string.sessions_subtitle);
        // The number holds the planned total while the text shows finished/planned, e.g. 4/12.
        sessions.distanceKm = totalItemCount;
        sessions.description = String.format("%d/%d", finishedItemCount, totalItemCount);
        entries.add(sessions);

        PlanItem distance = new PlanItem(this);
        distance.dayIndex = PlanItem.NONE;
        distance.sessionCount = PlanItem.THIRD;
        distance.title = getContext().getString(R.string.training_plan_distance);
        distance.subtitle = settings.isMetric() ? getContext().getString(R.string.km) : getContext().getString(R.string.miles);
        // The number is in km or miles to match the subtitle; the text comes from formatDistance
        // on the meter total.
        distance.distanceKm = settings.isMetric() ? (totalDistance / 1000.F) : DeviceUtils.kmToMiles(totalDistance / 1000.F);
        distance.description = settings.formatDistance(totalDistance);
        entries.add(distance);

        DecimalFormat calFormatter = new DecimalFormat("#,###,###");

        PlanItem calories = new PlanItem(this);
        calories.dayIndex = PlanItem.NONE;
        calories.sessionCount = PlanItem.FOURTH;
        calories.title = getContext().getString(R.string.training_plan_calorie);
        calories.subtitle = getContext().getString(R.string.cal);
        // The calorie total is divided by 1000; the text shows the truncated whole number with
        // grouping, e.g. 12345.6 as 12,345.
        calories.distanceKm = totalCalories / 1000.F;
        calories.description = calFormatter.format((int) calories.distanceKm);
        entries.add(calories);

        PlanItem calSteps = new PlanItem(this);
        calSteps.dayIndex = PlanItem.NONE;
        calSteps.sessionCount = PlanItem.FIFTH;
        calSteps.title = getContext().getString(R.string.step);
        calSteps.subtitle = getContext().getString(R.string.step_cal);
        // Derived from the displayed calorie value divided by 9.
        calSteps.distanceKm = (float) calories.distanceKm / 9;
        calSteps.description = calFormatter.format((int) calSteps.distanceKm);
        entries.add(calSteps);

        PlanItem steps = new PlanItem(this);
        steps.dayIndex = PlanItem.NONE;
        steps.sessionCount = PlanItem.SIXTH;
        steps.title = getContext().getString(R.string.training_plan_steps);
        steps.subtitle = getContext().getString(R.string.steps);
        steps.distanceKm = totalSteps;
        steps.description = calFormatter.format((int) steps.distanceKm);
        entries.add(steps);

        PlanItem zoneDuration = new PlanItem(this);
        zoneDuration.dayIndex = PlanItem.NONE;
        zoneDuration.sessionCount = PlanItem.SEVENTH;
        zoneDuration.title = getContext().getString(R.string.training_plan_duration_zones);
        zoneDuration.subtitle = "";

        // Zone time summed from sumSessionSplits, formatted the same way as the duration row.
        dur = totalZoneDuration;
        hours = dur / (60 * 60);
        dur -= hours * (60 * 60);
        minutes = dur / 60;
        seconds = dur % 60;

        zoneDuration.distanceKm = totalZoneDuration;
        zoneDuration.description = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        entries.add(zoneDuration);

        // trend value
        PlanItem trend = buildTrendRow(plan);
        // Each derived row is appended only when its builder returned one, so the list has 8 to 11
        // rows.
        if(trend != null) entries.add(trend);

        // zone weight
        PlanItem zoneWeightTrend = buildZoneWeightRow(plan);
        if(zoneWeightTrend != null) entries.add(zoneWeightTrend);

        // improvement value
        PlanItem improvementTrend = buildImprovementRow(plan);
        if(improvementTrend != null) entries.add(improvementTrend);

        return entries;
    }

    @Override
    public void deliverResult(List<PlanItem> data) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (data != null) {
                releaseRows(data);
            }
        }
        // The previous list is released only after the new one has been passed on, so the client
        // is never handed a released list.
        List<PlanItem> oldData = cachedResult;
        cachedResult = data;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client.
            super.deliverResult(data);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldData != null) {
            releaseRows(oldData);
        }
    }

    /**
     * Adds up the per-zone times that CalorieCalculator.loadHrZoneTimes returns for this workout,
     * from index 3 to the end. Example: times 10, 20, 30, 40, 50 give 40 + 50 = 90. If the record
     * has no positive max heart rate, one is computed from age and sex, with sex 1 counting as
     * male.
     */
    public long sumSessionSplits(DataManager dataManager, ExerciseSummary summary) {
        int age = summary.getAge();
        boolean male = summary.getSex() == 1 ? true : false;

        int maxHR = summary.getUserMaxHeartRate();

        if(maxHR<=0){
            maxHR = com.pelvador.ilib.service.CalorieCalculator.computeIndex(age,male);
        }

        // Zone limits used for the split come from maxHR, so the fallback above changes which zone
        // each stretch lands in.
        ArrayList<Integer> hrZoneTimes = CalorieCalculator.loadHrZoneTimes(dataManager, summary.getWorkoutId(), maxHR);

        // Sum the zone times from index 3 on
        long totalLeisureTime = 0;
        for (int i = 3; i < hrZoneTimes.size(); i++)
            totalLeisureTime += hrZoneTimes.get(i);
        return totalLeisureTime;
    }

    @Override
    public List<PlanItem> loadInBackground() {
        // Runs on the AsyncTaskLoader's worker thread; the result then goes through deliverResult.
        return buildEntries();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<PlanItem> data) {
        super.onCanceled(data);

        // At this point we can release the resources associated with 'data'
        // if needed.
        releaseRows(data);
    }

    /**
     * Helper function to take care of releasing resources associated with
     * an actively loaded data set.
     */
    protected void releaseRows(List<PlanItem> data) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'cachedResult'
        // if needed.
        if (cachedResult != null) {
            releaseRows(cachedResult);
            cachedResult = null;
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        if (cachedResult != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(cachedResult);
        }

        if (takeContentChanged() || cachedResult == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
}
