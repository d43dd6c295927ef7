package com.pelvador.ilib.storage;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A training plan as stored in TrainingInfo, with its days (TrainingDayData), each day's items
 * (TrainingItem), each item's actions (TrainingAction) and its weeks (TrainingWeekData).
 */
public class TrainingPlan {
    private long id = -1; // until stored: the plan list reads a new plan's -1 as its add-plan row
    private long createTime;
    private String name;
    private int goal;
    private int level;
    private int hardDay;
    private int status;
    private long endTime;
    private long duration;
    private long distance;
    private int weightDiff;
    private int totalCount;
    private int finishCount;
    public int startYear;
    public int startMonth;
    public int startDay;
    public int endYear;
    public int endMonth;
    public int endDay;
    private ArrayList<DayData> dayItems = new ArrayList<DayData>();
    private ArrayList<PlanStep> weekItems = new ArrayList<PlanStep>();

    /** One action of a training item: a type, up to eight conditions, bounds and a loop. */
    public class ActionItem {
        public int type;
        public boolean isAnd;
        public long[] conditions = new long[8];
        public int boundType;
        public long boundUpper;
        public long boundLower;
        public int loopCount;
        public int loopIndex;
        public int trainingStyle;
        public int trainingDegree;
    }

    /** One day of the plan; its items are the trainings of that day. */
    public class DayData {
        public long id;
        public long trainingId;
        public long orderId;
        public int year;
        public int month;
        public int day;
        public int weekday;
        public boolean hardDay;
        public boolean finished;
        public ArrayList<TrainingItem> items = new ArrayList<TrainingItem>();

        public long getId() {
            return id;
        }
    }

    /** One training of a day; workoutBgnTime links it to the workout that fulfilled it. */
    public class TrainingItem {
        public long id;
        public int trainingStyle;
        public long workoutBgnTime;
        public double reachRate;
        public String trainingComment;
        public int trainingDegree;
        public int workoutType;
        public String workoutTypeName;
        public ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();

        /** The training style, 0 on a rest item. */
        public int getValue() {
            return trainingStyle;
        }

        /** Seconds of the item: the sum of its actions' time targets (condition 0) that are set. */
        public long getDuration() {
            long total = 0;
            for (ActionItem action : actionItems) {
                if (action.conditions[0] != UNSET)
                    total += action.conditions[0];
            }
            return total;
        }
    }

    /** One week of the plan with its type and completed duration and distance. */
    public class PlanStep {
        public long id;
        public long trainingId;
        public int weekType;
        public long duration;
        public long distance;
        public long recordId;
        public long recordTime;
    }

    /** -9999 marks an unset condition or bound of an action. */
    public static final int UNSET = -9999;

    /** One weekday of the wizard's week pattern (index 0 = Sunday): trained, hard day, sport type. */
    public static class PlanItem {
        public boolean checked;
        public boolean picked;
        public int typeId;
        public String typeName = "";
    }

    /** What a plan asks for, shown by the wizard before it is saved; durations in seconds. */
    public static class PlanSummary {
        public int sessionCount;
        public long durationMin;
        public long durationMax;
        public long weeklyDurationMin;
        public long weeklyDurationMax;
        public PlanItem[] items;
    }

    /** Sunday-based weekdays trained by default: Monday, Wednesday and Friday, Friday the hard day. */
    private static final int[] TRAINING_WEEKDAYS = { 1, 3, 5 };
    private static final int HARD_WEEKDAY = 5;
    /** Seconds of one session: 30 minutes, 45 on the hard day. */
    private static final int SESSION_MIN = 30 * 60;
    private static final int SESSION_MAX = 45 * 60;
    /** Heart-rate band (percent of the maximum) per goal: 1 burns fat, 2 trains the heart zone. */
    private static final int[][] GOAL_PERCENTS = { { 60, 70 }, { 70, 80 } };

    /**
     * Sets the plan's basics from the wizard's goal and weeks (0 counts as one week) and returns
     * its summary with the default week pattern.
     */
    public PlanSummary build(long id, String name, int goal, int weeks) {
        setBasics(id, name, goal, level);
        int weekCount = Math.max(1, weeks);
        PlanSummary summary = new PlanSummary();
        summary.items = new PlanItem[7];
        for (int i = 0; i < 7; i++)
            summary.items[i] = new PlanItem();
        for (int weekday : TRAINING_WEEKDAYS) {
            summary.items[weekday].checked = true;
        }
        summary.items[HARD_WEEKDAY].picked = true;
        hardDay = HARD_WEEKDAY;
        int perWeek = TRAINING_WEEKDAYS.length;
        summary.sessionCount = perWeek * weekCount;
        summary.weeklyDurationMin = (long) perWeek * SESSION_MIN;
        summary.weeklyDurationMax = (long) perWeek * SESSION_MAX;
        summary.durationMin = summary.weeklyDurationMin * weekCount;
        summary.durationMax = summary.weeklyDurationMax * weekCount;
        weekItems = new ArrayList<PlanStep>();
        for (int w = 0; w < weekCount; w++) {
            PlanStep step = new PlanStep();
            step.trainingId = id;
            step.duration = -1;
            step.distance = -1;
            weekItems.add(step);
        }
        return summary;
    }

    /**
     * Lays the plan's days out from the start date (month 1-based) over its weeks: each weekday
     * checked in days gets one timed session in the goal's heart-rate band, longer on the picked
     * (hard) day; orderId numbers the days from firstOrder.
     */
    public void applySchedule(int year, int month, int day, PlanItem[] days, int firstOrder) {
        int weekCount = Math.max(1, weekItems.size());
        int[] band = GOAL_PERCENTS[goal == 2 ? 1 : 0];
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
        startYear = year;
        startMonth = month;
        startDay = day;
        dayItems = new ArrayList<DayData>();
        int order = firstOrder;
        for (int i = 0; i < weekCount * 7; i++) {
            if (i > 0)
                cal.add(Calendar.DAY_OF_MONTH, 1);
            int weekday = cal.get(Calendar.DAY_OF_WEEK) - 1;
            PlanItem pattern = days[weekday];
            if (!pattern.checked)
                continue;
            DayData data = new DayData();
            data.trainingId = id;
            data.orderId = order++;
            data.year = cal.get(Calendar.YEAR);
            data.month = cal.get(Calendar.MONTH) + 1;
            data.day = cal.get(Calendar.DAY_OF_MONTH);
            data.weekday = weekday;
            data.hardDay = pattern.picked;
            TrainingItem item = new TrainingItem();
            item.trainingStyle = 4;
            item.workoutType = pattern.typeId;
            item.workoutTypeName = pattern.typeName;
            item.trainingDegree = level;
            ActionItem action = new ActionItem();
            action.type = 3;
            java.util.Arrays.fill(action.conditions, UNSET);
            action.conditions[0] = pattern.picked ? SESSION_MAX : SESSION_MIN;
            action.boundType = 1;
            action.boundLower = band[0];
            action.boundUpper = band[1];
            item.actionItems.add(action);
            data.items.add(item);
            dayItems.add(data);
        }
        endYear = cal.get(Calendar.YEAR);
        endMonth = cal.get(Calendar.MONTH) + 1;
        endDay = cal.get(Calendar.DAY_OF_MONTH);
        totalCount = dayItems.size();
        createTime = System.currentTimeMillis() / 1000L;
    }

    /** Recounts the plan's training days and the finished ones from its day items. */
    public void load() {
        int total = 0, finished = 0;
        for (DayData day : dayItems) {
            if (day.items.isEmpty())
                continue;
            total++;
            if (day.finished)
                finished++;
        }
        totalCount = total;
        finishCount = finished;
    }

    public void setBasics(long id, String name, int goal, int level) {
        this.id = id;
        this.name = name;
        this.goal = goal;
        this.level = level;
    }

    public long getId() { return id; }
    public long getTrainingId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getGoal() { return goal; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public long getCreateTime() { return createTime; }
    public void setCreateTime(long createTime) { this.createTime = createTime; }
    public int getHardDay() { return hardDay; }
    public void setHardDay(int hardDay) { this.hardDay = hardDay; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public long getEndTime() { return endTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public long getDistance() { return distance; }
    public void setDistance(long distance) { this.distance = distance; }
    public int getWeightDiff() { return weightDiff; }
    public void setWeightDiff(int weightDiff) { this.weightDiff = weightDiff; }
    public int getTotalCount() { return totalCount; }
    public void setTotalCount(int totalCount) { this.totalCount = totalCount; }
    public int getFinishCount() { return finishCount; }
    public void setFinishCount(int finishCount) { this.finishCount = finishCount; }
    public int getBeginYear() { return startYear; }
    public void setBeginYear(int year) { this.startYear = year; }
    public int getBeginMonth() { return startMonth; }
    public void setBeginMonth(int month) { this.startMonth = month; }
    public int getBeginDay() { return startDay; }
    public void setBeginDay(int day) { this.startDay = day; }
    public int getEndYear() { return endYear; }
    public void setEndYear(int year) { this.endYear = year; }
    public int getEndMonth() { return endMonth; }
    public void setEndMonth(int month) { this.endMonth = month; }
    public int getEndDay() { return endDay; }
    public void setEndDay(int day) { this.endDay = day; }
    public ArrayList<DayData> getDayItems() { return dayItems; }
    public void setDayItems(ArrayList<DayData> dayItems) { this.dayItems = dayItems; }
    public ArrayList<PlanStep> getWeekItems() { return weekItems; }
    public void setWeekItems(ArrayList<PlanStep> weekItems) { this.weekItems = weekItems; }
}
