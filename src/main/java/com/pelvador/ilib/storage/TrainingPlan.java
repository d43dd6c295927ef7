package com.pelvador.ilib.storage;

import java.util.ArrayList;

/**
 * A training plan as stored in TrainingInfo, with its days (TrainingDayData), each day's items
 * (TrainingItem), each item's actions (TrainingAction) and its weeks (TrainingWeekData).
 */
public class TrainingPlan {
    private long id;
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
    }

    /** One week of the plan with its type and completed duration and distance. */
    public class PlanStep {
        public long id;
        public long trainingId;
        public int weekType;
        public long duration;
        public long distance;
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
