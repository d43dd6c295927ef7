/*
 * Turns a stored training record into a list of ReportLine entries for display. buildSummaryItems
 * adds a title header and one duration or distance header chosen by training style. It then adds
 * one item line per action, where a repeated group is listed once and followed by a loop line
 * naming the positions it covers; buildBriefItems stops after the headers. buildItemText picks a
 * localized template from the action type and bound settings, and formatDistance renders meters in
 * the user's unit. findRecord and getTodayRecord return the first record of a given day.
 */
package com.pelvador.ilife.ui.workout;

import android.content.Context;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.CalorieCalculator;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Builds the text lines of a workout report from a TrainingPlan training record: header lines
 * first, then one line per action or repeat group.
 */
public class WorkoutReport {
    private Context context;
    /**
     * Passed with each heart-rate bound to CalorieCalculator.findPercentIndex; it is fixed when
     * the report is constructed.
     */
    private int preferredUnit;
    /**
     * These are the values stored in ReportLine.type: headers use 0 and item lines use 1.
     */
    public static int headerType = 0;
    public static int itemType = 1;

    /**
     * Plain actions leave every count at -1. The extra loop entry added after a repeated group
     * carries the group size and the repeat count, and index is filled with a 1-based position
     * while item lines are built.
     */
    private class RecordItem {
        TrainingPlan.ActionItem item;
        int groupCount;     //-1 if none
        int repeatCount;    //-1 if none
        int index;          //-1 if none

        public RecordItem(TrainingPlan.ActionItem item) {
            this.item = item;
            this.groupCount = -1;
            this.repeatCount = -1;
            this.index = -1;
        }
    }

    public static class ReportLine {
        public int type;        //0: header, 1: item
        /**
         * Headers built here always carry -1; item lines count only among item lines, not among
         * all lines.
         */
        public int position;     //0 ~ n-1
        public String text;

        public ReportLine(int type, int position, String text) {
            this.type = type;
            this.position = position;
            this.text = text;
        }
    }

    public WorkoutReport(Context context, int preferredUnit) {
        this.context = context;
        WatchSettings settings = WatchSettings.getInstance(context);
        // A preferredUnit of -1 takes the watch's max heart rate from WatchSettings; any other
        // value is used as given.
        if (preferredUnit == -1)
            this.preferredUnit = settings.getMaxHr();
        else
            this.preferredUnit = preferredUnit;
    }

    // -9999 marks a value that is not set
    private String buildItemText(int workoutMode, int categoryType, RecordItem record, boolean upwardPercentage) {
        // Returns the text for one item line, or an empty string when no case matches; a loop
        // entry is checked first, then action types 1, 3, 4 and 2.
        TrainingPlan.ActionItem item = record.item;
        String itemValue = "";
        if (record.repeatCount != -1) {
            // The loop entry sits right after its group, so with index k and groupCount g the
            // group spans positions k-g to k-1. For example, a 2-action group repeated 3 times
            // whose loop entry is at 5 shows positions 3 to 4, repeated 3 times.
            int fromIndex = record.index - record.groupCount;
            int toIndex = record.index - 1;
            itemValue = String.format(context.getString(R.string.workout_report_item_loop_coach), fromIndex, toIndex, record.repeatCount);
        } else if (item.type == 1) {
            // Type 1 gets the fixed heart-rate text when boundType is 0, or when boundType is 1
            // and at least one bound is set; any other combination leaves the text empty.
            if ((item.boundType == 0) ||
                    ((item.boundType == 1) &&
                            ((item.boundLower != -9999 && item.boundUpper != -9999) ||
                                    (item.boundLower != -9999 || item.boundUpper != -9999)))) {
                itemValue = context.getString(R.string.workout_report_item_hr_coach);
            }
        } else if (item.type == 3) {
            // Only actions with isAnd false are described. A set conditions[2] (meters) takes
            // priority over conditions[0] (seconds).
            if (item.isAnd == false) {
                if (item.conditions[2] != -9999) {

                    String distance = formatDistance(context, item.conditions[2]);
                    // With boundType 1 the distance text needs both bounds, and the text stays
                    // empty if either is -9999; any other boundType uses the plain distance
                    // template.
                    if (item.boundType == 1) {
                        if (item.boundLower != -9999 &&
                                item.boundUpper != -9999) {
                            int fromPercent = CalorieCalculator.findPercentIndex((int)item.boundLower, preferredUnit);
                            int toPercent = CalorieCalculator.findPercentIndex((int)item.boundUpper, preferredUnit);
                            // toPercent drops by one unless the upper bound is exactly 100, so
                            // findPercentIndex results of 6 and 8 are shown as 6 to 7.
                            if (item.boundUpper != 100)
                                toPercent--;
                            itemValue = String.format(context.getString(R.string.workout_report_item_distancehr_coach), fromPercent, toPercent, distance);
                        }
                    } else {
                        itemValue = String.format(context.getString(R.string.workout_report_item_distance_coach), distance);
                    }
                } else if (item.conditions[0] != -9999) {

                    // boundType 0 shows whole minutes only, so 150 s reads as 2 minutes; boundType
                    // values other than 0 and 1 leave the text empty.
                    if (item.boundType == 0) {
                        long minutes = item.conditions[0] / 60;
                        itemValue = String.format(context.getString(R.string.workout_report_item_time_ft), minutes);
                    } else if (item.boundType == 1) {
                        if (item.boundLower != -9999 &&
                                item.boundUpper != -9999) {
                            // The time is split three ways. An hour or more shows hours and
                            // minutes and drops seconds, so 3725 s gives 1 h 2 min; a non-whole
                            // minute shows minutes and seconds, so 90 s gives 1 min 30 s; anything
                            // else shows whole minutes. upwardPercentage picks the up or down
                            // wording of each template.
                            if (item.conditions[0] >= 3600) {
                                long hours = item.conditions[0] / 3600;
                                long minutes = item.conditions[0] % 3600 / 60;
                                int fromPercent = CalorieCalculator.findPercentIndex((int)item.boundLower, preferredUnit);
                                int toPercent = CalorieCalculator.findPercentIndex((int)item.boundUpper, preferredUnit);
                                if (item.boundUpper != 100)
                                    toPercent--;
                                itemValue = String.format(context.getString(upwardPercentage ? R.string.workout_report_item_hrhm_up_coach : R.string.workout_report_item_hrhm_down_coach),
                                        fromPercent, toPercent, hours, minutes);
                            } else if (item.conditions[0] % 60 != 0) {
                                long minutes = item.conditions[0] / 60;
                                long seconds = item.conditions[0] % 60;
                                int fromPercent = CalorieCalculator.findPercentIndex((int)item.boundLower, preferredUnit);
                                int toPercent = CalorieCalculator.findPercentIndex((int)item.boundUpper, preferredUnit);
                                if (item.boundUpper != 100)
                                    toPercent--;
                                itemValue = String.format(context.getString(upwardPercentage ? R.string.workout_report_item_hrmsc_up_coach : R.string.workout_report_item_hrmsc_down_coach),
                                        fromPercent, toPercent, minutes, seconds);
                            } else {
                                long minutes = item.conditions[0] / 60;
                                int fromPercent = CalorieCalculator.findPercentIndex((int)item.boundLower, preferredUnit);
                                int toPercent = CalorieCalculator.findPercentIndex((int)item.boundUpper, preferredUnit);
                                if (item.boundUpper != 100)
                                    toPercent--;
                                itemValue = String.format(context.getString(upwardPercentage ? R.string.workout_report_item_hrm_up_coach : R.string.workout_report_item_hrm_down_coach),
                                        fromPercent, toPercent, minutes);
                            }
                        } else if (item.boundLower != -9999) {
                            // With only the lower bound set, the template takes that single
                            // percentage, and seconds appear only when the time is not a whole
                            // number of minutes.
                            if (item.conditions[0] % 60 != 0) {
                                long minutes = item.conditions[0] / 60;
                                long seconds = item.conditions[0] % 60;
                                int percent = CalorieCalculator.findPercentIndex((int)item.boundLower, preferredUnit);
                                itemValue = String.format(context.getString(R.string.workout_report_item_hrup_ms_coach), percent, minutes, seconds);
                            } else {
                                long minutes = item.conditions[0] / 60;
                                int percent = CalorieCalculator.findPercentIndex((int)item.boundLower, preferredUnit);
                                itemValue = String.format(context.getString(R.string.workout_report_item_hrup_m_coach), percent, minutes);
                            }
                        } else if (item.boundUpper != -9999) {
                            // With only the upper bound set, seconds are always dropped, so 150 s
                            // shows 2 minutes.
                            long minutes = item.conditions[0] / 60;
                            int fromPercent = CalorieCalculator.findPercentIndex((int)item.boundUpper, preferredUnit);
                            itemValue = String.format(context.getString(R.string.workout_report_item_hrdown_m_coach), fromPercent, minutes);
                        }
                    }
                }
            }
        } else if (item.type == 4) {
            if (item.isAnd == false) {
                // Type 4 uses conditions[1] when it is neither -9999 nor 9999, and then only with
                // boundType 1; otherwise it uses conditions[0] as seconds shown in whole minutes.
                // Both cases build the range from boundUpper first and boundLower minus one
                // second, the reverse of the type 3 order.
                if (item.conditions[1] != -9999 &&
                        item.conditions[1] != 9999) {
                    if (item.boundType == 1) {
                        int fromPercent = CalorieCalculator.findPercentIndex((int)item.boundUpper, preferredUnit);
                        int toPercent = CalorieCalculator.findPercentIndex((int)item.boundLower, preferredUnit) - 1;
                        itemValue = String.format(context.getString(R.string.workout_report_item_kcalhr_coach), fromPercent, toPercent, item.conditions[1]);
                    }
                } else {
                    if (item.conditions[0] != -9999) {
                        int fromPercent = CalorieCalculator.findPercentIndex((int)item.boundUpper, preferredUnit);
                        int toPercent = CalorieCalculator.findPercentIndex((int)item.boundLower, preferredUnit) - 1;
                        long minutes = item.conditions[0] / 60;
                        itemValue = String.format(context.getString(R.string.workout_report_item_kcalm_coach), fromPercent, toPercent, minutes);
                    }
                }
            }
        } else if (item.type == 2) {
            // Type 2 gets the fixed lap text for boundType 0 or 1 and empty text otherwise.
            if ((item.boundType == 0) || (item.boundType == 1)) {
                itemValue = context.getString(R.string.workout_report_item_lap_coach);
            }
        }

        return itemValue;
    }

    public static String formatDistance(Context context, long distance /* Unit: Meter */) {
        // Expects meters. Exactly 42195 and 21098 use the full and half marathon strings with an
        // empty unit, so those results end in a space.
        double distance1 = ((double)distance) / 1000;

        String distanceUnit = "";

        boolean isMetric = WatchSettings.getInstance(context).isMetric();

        String distanceValue;
        if (distance == 42195) {
            distanceValue = context.getString(R.string.workout_review_unit_full_marathon);
        } else if (distance == 21098) {
            distanceValue = context.getString(R.string.workout_review_unit_half_marathon);
        } else {
            // Rounds to two decimals before formatting, and the pattern adds thousands grouping
            // and drops trailing zeros. For example, 5234 m gives 5.234, rounded to 5.23, and 5500
            // m gives "5.5". Miles go through DeviceUtils.kmToMiles before the same rounding.
            DecimalFormat df = new DecimalFormat("###,###.##");
            if (isMetric) {
                distanceUnit = context.getString(R.string.workout_review_unit_kilometer);
                distanceValue = df.format(((double)Math.round(distance1 * 100)) / 100);
            } else {
                distanceUnit = context.getString(R.string.workout_review_unit_mile);
                distanceValue = df.format(((double)Math.round(DeviceUtils.kmToMiles(distance1) * 100)) / 100);
            }
        }
        return String.format("%s %s", distanceValue, distanceUnit);
    }

    private ArrayList<TrainingPlan.ActionItem> collectRepeatedRecords(ArrayList<TrainingPlan.ActionItem> actionList, int startIndex) {
        // Collects the consecutive actions from startIndex that have loopCount above 1 and
        // loopIndex 0, stopping at the first action that does not. The result is empty if the
        // start action itself does not qualify.
        ArrayList<TrainingPlan.ActionItem> items = new ArrayList<TrainingPlan.ActionItem>();

        for (int i = startIndex; i < actionList.size(); i++) {
            TrainingPlan.ActionItem item = actionList.get(i);
            if ((item.loopCount > 1) && (item.loopIndex == 0)) {
                items.add(item);
            } else
                break;
        }

        return items;
    }

    public TrainingPlan.TrainingItem getTodayRecord(TrainingPlan sensorRecorder) {
        // Date counts years from 1900 and months from 0, hence the adjustments before matching the
        // stored day; the result is null when today has no record.
        Date date = new Date(System.currentTimeMillis());
        return findRecord(sensorRecorder, date.getYear() + 1900, date.getMonth() + 1, date.getDate());
    }

    public ArrayList<ReportLine> buildSummaryItems(TrainingPlan.TrainingItem trainItem) {
        // trainingStyle indexes the mode title array directly, so it must lie within that array's
        // bounds.
        ArrayList<ReportLine> lines = new ArrayList<ReportLine>();
        String[] training = context.getResources().getStringArray(R.array.workout_mode_title_array);

        String headerText = String.format(context.getString(R.string.workout_report_header_template), training[trainItem.trainingStyle]);
        lines.add(new ReportLine(headerType, -1, headerText));

        // Style 0 reports only the title.
        if (trainItem.trainingStyle == 0) {
            return lines;
        }

        boolean hasDuration = false;
        // Style 3 uses the first type 4 action. A set conditions[1] fills the duration template;
        // when it is -9999, the total duration is shown instead. Either way the search stops at
        // that action.
        if (trainItem.trainingStyle == 3) {
            for (int i = 0; i < trainItem.actionItems.size(); i++) {
                TrainingPlan.ActionItem item = (TrainingPlan.ActionItem) trainItem.actionItems.get(i);
                if (item.type == 4) {
                    if (item.conditions[1] != -9999) {
                        hasDuration = true;
                        String reportLine = String.format(context.getString(R.string.workout_report_duration_ft), item.conditions[1]);
                        lines.add(new ReportLine(headerType, -1, reportLine));
                        break;
                    } else {
                        //show total time
                        hasDuration = true;
                        String reportLine;
                        if (trainItem.getDuration() >= 3600) {
                            long hours = trainItem.getDuration() / 3600;
                            long minutes = trainItem.getDuration() % 3600 / 60;
                            reportLine = String.format(context.getString(R.string.workout_report_duration_hour_minute), hours, minutes);
                        } else if (trainItem.getDuration() % 60 != 0) {
                            long seconds = trainItem.getDuration() % 60;
                            long minutes = trainItem.getDuration() / 60;
                            reportLine = String.format(context.getString(R.string.workout_report_duration_minute_second), minutes, seconds);
                        } else {
                            long minutes = trainItem.getDuration() / 60;
                            reportLine = String.format(context.getString(R.string.workout_report_duration_minute), minutes);
                        }
                        lines.add(new ReportLine(headerType, -1, reportLine));
                        break;
                    }
                }
            }
        }
        else if ((trainItem.trainingStyle == 11) ||
                (trainItem.trainingStyle == 4)) {
            // Styles 11 and 4 show the distance of the first type 3 action that has one; if none
            // has, the total duration fallback below is used.
            for (int i = 0; i < trainItem.actionItems.size(); i++) {
                TrainingPlan.ActionItem item = (TrainingPlan.ActionItem) trainItem.actionItems.get(i);
                if (item.type == 3) {
                    if (item.conditions[2] != -9999) {
                        hasDuration = true;
                        String distance = formatDistance(context, item.conditions[2]);
                        String reportLine = String.format(context.getString(R.string.workout_report_duration_distance), distance);
                        lines.add(new ReportLine(headerType, -1, reportLine));
                        break;
                    }
                }
            }
        }

        // This fallback runs when no style-specific header was added, including style 3 without
        // any type 4 action. It uses the same time split as the item text: 3725 s shows 1 h 2 min,
        // 90 s shows 1 min 30 s and 120 s shows 2 min.
        if (hasDuration == false) {
            String reportLine;
            if (trainItem.getDuration() >= 3600) {
                long hours = trainItem.getDuration() / 3600;
                long minutes = trainItem.getDuration() % 3600 / 60;
                reportLine = String.format(context.getString(R.string.workout_report_duration_hour_minute), hours, minutes);
            }
            else if (trainItem.getDuration() % 60 != 0) {
                long seconds = trainItem.getDuration() % 60;
                long minutes = trainItem.getDuration() / 60;
                reportLine = String.format(context.getString(R.string.workout_report_duration_minute_second), minutes, seconds);
            }
            else {
                long minutes = trainItem.getDuration() / 60;
                reportLine = String.format(context.getString(R.string.workout_report_duration_minute), minutes);
            }
            lines.add(new ReportLine(headerType, -1, reportLine));
        }

        // Flattens the stored actions. A repeat is stored as its group repeated loopCount times in
        // a row, so only the first pass is kept, followed by one loop entry for the whole group.
        ArrayList<RecordItem> recordItems = new ArrayList<RecordItem>();
        ArrayList<ArrayList<TrainingPlan.ActionItem>> repeatList = new ArrayList<ArrayList<TrainingPlan.ActionItem>>();
        for (int i = 0; i < trainItem.actionItems.size(); i++) {
            TrainingPlan.ActionItem item = (TrainingPlan.ActionItem) trainItem.actionItems.get(i);
            if ((item.loopCount > 1) && (item.loopIndex == 0)) {
                ArrayList<TrainingPlan.ActionItem> loopRecords = collectRepeatedRecords(trainItem.actionItems, i);
                if (loopRecords.size() > 0) {
                    repeatList.add(loopRecords);

                    // skip plus the for loop's own increment moves i past all group-size times
                    // loopCount stored entries. For example, 2 actions repeated 3 times span 6
                    // entries, so i jumps 6 ahead to the action after the repeat.
                    int skip = loopRecords.size() * item.loopCount - 1;

                    i += skip;
                    for (int j = 0; j < loopRecords.size(); j++) {
                        recordItems.add(new RecordItem(loopRecords.get(j)));
                    }
                    // The loop entry reuses the group's first action; its repeatCount, no longer
                    // -1, makes buildItemText print the loop text instead of the action text.
                    RecordItem recordItem = new RecordItem(item);
                    recordItem.groupCount = loopRecords.size();
                    recordItem.repeatCount = item.loopCount;
                    recordItems.add(recordItem);
                }
            } else {
                recordItems.add(new RecordItem(item));
            }
        }

        // performChanged starts true, so the first item uses the upward wording. After that it is
        // true when this item's lower bound is at least the previous entry's, and loop entries
        // count as previous entries too.
        TrainingPlan.ActionItem lastCal = null;
        int ix = 0;
        boolean performChanged = true;
        while (ix < recordItems.size()) {
            RecordItem record = recordItems.get(ix);
            // index is 1-based and is set before buildItemText runs, so a loop entry can compute
            // its range; the line's position is the 0-based ix - 1.
            record.index = ++ix;
            TrainingPlan.ActionItem item = record.item;

            if (lastCal != null) {
                if (item.boundLower >= lastCal.boundLower)
                    performChanged = true;
                else
                    performChanged = false;
            }

            String text = buildItemText(trainItem.trainingStyle, trainItem.trainingStyle, record, performChanged);

            lines.add(new ReportLine(itemType, ix - 1, text));

            lastCal  = item;
        }

        return lines;
    }

    public ArrayList<ReportLine> buildBriefItems(TrainingPlan.TrainingItem trainItem) {
        // Builds the same headers as buildSummaryItems, but the title uses a label-and-colon
        // format and no item lines follow.
        ArrayList<ReportLine> lines = new ArrayList<ReportLine>();
        String[] training = context.getResources().getStringArray(R.array.workout_mode_title_array);

        String headerText = String.format("%s : %s",
                context.getString(R.string.workout_disconnected_trainingTypeLabel2),
                training[trainItem.trainingStyle]);
        lines.add(new ReportLine(headerType, -1, headerText));

        if (trainItem.trainingStyle == 0) {
            return lines;
        }

        boolean hasDuration = false;
        if (trainItem.trainingStyle == 3) {
            for (int i = 0; i < trainItem.actionItems.size(); i++) {
                TrainingPlan.ActionItem item = (TrainingPlan.ActionItem) trainItem.actionItems.get(i);
                if (item.type == 4) {
                    if (item.conditions[1] != -9999) {
                        hasDuration = true;
                        String reportLine = String.format(context.getString(R.string.workout_report_duration_ft), item.conditions[1]);
                        lines.add(new ReportLine(headerType, -1, reportLine));
                        break;
                    } else {
                        //show total time
                        hasDuration = true;
                        String reportLine;
                        if (trainItem.getDuration() >= 3600) {
                            long hours = trainItem.getDuration() / 3600;
                            long minutes = trainItem.getDuration() % 3600 / 60;
                            reportLine = String.format(context.getString(R.string.workout_report_duration_hour_minute), hours, minutes);
                        } else if (trainItem.getDuration() % 60 != 0) {
                            long seconds = trainItem.getDuration() % 60;
                            long minutes = trainItem.getDuration() / 60;
                            reportLine = String.format(context.getString(R.string.workout_report_duration_minute_second), minutes, seconds);
                        } else {
                            long minutes = trainItem.getDuration() / 60;
                            reportLine = String.format(context.getString(R.string.workout_report_duration_minute), minutes);
                        }
                        lines.add(new ReportLine(headerType, -1, reportLine));
                        break;
                    }
                }
            }
        }
        else if ((trainItem.trainingStyle == 11) ||
                (trainItem.trainingStyle == 4)) {
            for (int i = 0; i < trainItem.actionItems.size(); i++) {
                TrainingPlan.ActionItem item = (TrainingPlan.ActionItem) trainItem.actionItems.get(i);
                if (item.type == 3) {
                    if (item.conditions[2] != -9999) {
                        hasDuration = true;
                        String distance = formatDistance(context, item.conditions[2]);
                        String reportLine = String.format(context.getString(R.string.workout_report_duration_distance), distance);
                        lines.add(new ReportLine(headerType, -1, reportLine));
                        break;
                    }
                }
            }
        }

        if (hasDuration == false) {
            String reportLine;
            if (trainItem.getDuration() >= 3600) {
                long hours = trainItem.getDuration() / 3600;
                long minutes = trainItem.getDuration() % 3600 / 60;
                reportLine = String.format(context.getString(R.string.workout_report_duration_hour_minute), hours, minutes);
            }
            else if (trainItem.getDuration() % 60 != 0) {
                long seconds = trainItem.getDuration() % 60;
                long minutes = trainItem.getDuration() / 60;
                reportLine = String.format(context.getString(R.string.workout_report_duration_minute_second), minutes, seconds);
            }
            else {
                long minutes = trainItem.getDuration() / 60;
                reportLine = String.format(context.getString(R.string.workout_report_duration_minute), minutes);
            }
            lines.add(new ReportLine(headerType, -1, reportLine));
        }

        return lines;
    }

    public TrainingPlan.TrainingItem findRecord(TrainingPlan r, int year, int month, int day) {
        // Scans the days in order and returns the first training item of the first matching day
        // that has any. A matching day with no items is passed over, so a later entry for the same
        // date can still match; the result is null when nothing matches.
        ArrayList<TrainingPlan.DayData> list = r.getDayItems();
        for (int i = 0; i < list.size(); i++) {
            TrainingPlan.DayData dayData = list.get(i);

            if ((dayData.year == year) && (dayData.month == month) && (dayData.day == day)) {
                if (dayData.items.size() > 0)
                    return dayData.items.get(0);
            }
        }

        return null;
    }
}
