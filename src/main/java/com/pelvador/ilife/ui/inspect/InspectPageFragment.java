/*
 * Shows one page of the inspect screen for a single metric (steps, distance, calories, sleep,
 * duration, heart rate or weight), whose kind is copied from the parent InspectFragment when the
 * view is created. The parent's data reaches the page through updateHeader, which stores the
 * InspectAttr in currentAttr, resets arrows and visibilities, and, only for day cycles, fills the
 * title, main value and stats from a DailyRecord; onResume replays that call with the stored
 * attribute. Heart-rate pages are bound by bindHeartRateData, which also runs again after a
 * debug-mode reload from the RHR row. Tapping the weight row opens a WeightSettingDialog whose
 * result is saved through DataManager and, when the watch settings are legacy-only, to Google Fit.
 * The static InspectAttr.hasPeriod flag is raised while the weight or RHR dialog is opened and
 * cleared by the dialog callbacks. Stat labels that overflow their containers are shrunk step by
 * step once layout gives the containers a width.
 */
package com.pelvador.ilife.ui.inspect;

import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.util.CommonUtils;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.googlefit.GoogleFitManager;
import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LocaleUtils;
import com.pelvador.ilife.ui.TimeViewUtils;
import com.pelvador.ilife.ui.settings.DrawCircleView;
import com.pelvador.ilife.ui.settings.WeightSettingDialog;
import com.pelvador.ilife.widget.MessageDialog;

import java.text.DecimalFormat;
import java.util.Calendar;

public class InspectPageFragment extends InspectBaseFragment implements View.OnClickListener, MessageDialog.MessageDialogListener, WeightSettingDialog.WeightSettingListener {
    private static final String TAG = InspectPageFragment.class.getName();

    /**
     * Page kind this fragment renders, copied from the parent InspectFragment in onCreateView;
     * updateHeader and bindHeartRateData treat any InspectAttr whose pageType differs from it as
     * no data.
     */
    InspectAttr.PageType pageType;

    private ViewGroup weightContainer;       // weight action
    private ViewGroup rhrContainer;          // heart‑rate info row
    private ViewGroup rhrClickView;          // clickable RHR row
    /**
     * Shrunk to the stats container width by fitSecondStatLabel; on the heart-rate page it pairs
     * the fat label with the period's average max rate.
     */
    private TextView statValueTwo;
    /**
     * Calorie-page-only label and icon; updateHeader hides both on every other page type.
     */
    private TextView colorieLabel;
    private View colorieIcon;
    private TextView statLabelOne;
    private TextView statValueOne;
    /**
     * rhrArrowIcon and rhrIcon are the arrows setRhrEnabled toggles for index 0 and index 1;
     * either may be absent from the inflated layout, which is why that method null-checks them.
     */
    private ImageView rhrArrowIcon;
    private ImageView rhrIcon;
    
    public static InspectPageFragment newInstance() {
        return new InspectPageFragment();
    }

    @Override
    protected void dispatchDataToChild(InspectAttr inspectAttr) {

    }

    private ImageView mainIcon;
    private TextView titleText, mainValueText;
    private ImageView weightArrow;
    private View divider, extraDivider;
    private TextView extraText;
    private ImageView pageIcon, statIcon;
    /**
     * Container whose width limits distanceValueLabel in fitSleepLabel; it is looked up by the
     * steps-container id and may be missing from a layout, so its layout listener is only added
     * when it is found.
     */
    private ViewGroup sleepContainer;
    private ViewGroup statsContainer;
    private TextView debugText;
    /**
     * Re-read from the default shared preferences on every heart-rate bind, and consulted by
     * onClick to decide whether an RHR tap also reloads the record.
     */
    private boolean debugMode;
    // the attribute last shown by this page, kept so the view can be
    // rebound after the debug reload in onClick() and in onResume()
    private InspectAttr currentAttr;
    /**
     * On the heart-rate page these show the day's resting rate and the period's average resting
     * rate; updateHeader clears them only when the layout contains them.
     */
    private TextView stepValueLabel;
    private TextView distanceValueLabel;

    /**
     * Reduces the text size of the first stats value until it fits into the
     * width of the stats container.
     */
    private void fitFirstStatLabel() {
        // Called from the stats container's one-shot layout listener and after the sleep bind; a
        // width of 0 means no layout pass has happened yet, so nothing is measured.
        int width = statsContainer.getWidth();
        if (width == 0) {
            // container not yet measured
            return;
        }
        String text = statValueOne.getText().toString();
        Paint p = statValueOne.getPaint();
        int measured = (int)p.measureText(text);
        float size = p.getTextSize();
        // only adjust when necessary
        boolean mutated = false;
        // The first pass re-applies the current size, so shrinking starts on the second pass, one
        // unit per pass. Example: a text measuring 240 at size 30 in a 200-wide container is
        // re-measured at 30, then 29, 28 and so on until it measures 200 or less. The reduced size
        // is left on the view's Paint; nothing here restores it.
        while (measured > width) {
            p.setTextSize(size);
            measured = (int)p.measureText(text);
            mutated = true;
            // shrink one step per iteration
            size = size - 1;
        }
        // Setting the same text again makes the view lay out and draw with the paint's new size;
        // skipped when the text already fit.
        if (mutated) {
            statValueOne.setText(text);
        }
    }

    /**
     * Similar helper for the second stats value. Shrinks until the text fits
     * statsContainer.
     */
    private void fitSecondStatLabel() {
        // Same shrink loop as fitFirstStatLabel, applied to statValueTwo; it also runs at the end
        // of bindHeartRateData so the heart-rate stat text fits after each bind.
        int width = statsContainer.getWidth();
        if (width == 0) return;
        String text = statValueTwo.getText().toString();
        Paint p = statValueTwo.getPaint();
        int measured = (int)p.measureText(text);
        float size = p.getTextSize();
        boolean mutated = false;
        while (measured > width) {
            p.setTextSize(size);
            measured = (int)p.measureText(text);
            mutated = true;
            size = size - 1;
        }
        if (mutated) {
            statValueTwo.setText(text);
        }
    }

    /**
     * Shrinks the text size of distanceValueLabel until it fits inside the
     * sleepContainer; mirrors fitFirstStatLabel logic.
     */
    private void fitSleepLabel() {
        // Measures distanceValueLabel against sleepContainer's width and returns early before
        // layout; bindHeartRateData calls it right after setting that label.
        int width = sleepContainer.getWidth();
        if (width == 0) return;
        String text = distanceValueLabel.getText().toString();
        Paint p = distanceValueLabel.getPaint();
        int measured = (int)p.measureText(text);
        float size = p.getTextSize();
        boolean mutated = false;
        while (measured > width) {
            p.setTextSize(size);
            measured = (int)p.measureText(text);
            mutated = true;
            size = size - 1;
        }
        if (mutated) {
            distanceValueLabel.setText(text);
        }
    }

    // separate helper so binding logic can be reused after the debug reload
    private void bindHeartRateData(boolean loadTodayTemp) {
        // Everything is read from currentAttr, so callers set that field first: updateHeader
        // stores it before calling with true, and the debug reload in onClick swaps in a fresh
        // copy before calling with false.
        DailyRecord daily = (currentAttr != null) ? currentAttr.currentRecord : null;
        // No data when nothing has been bound yet or the attribute belongs to another page; the
        // value texts below then show -- placeholders while the icons and title are still set.
        boolean noData = currentAttr == null || (pageType != currentAttr.pageType);

        pageIcon.setImageResource(R.drawable.tab_hrate_vitals);
        statIcon.setImageResource(R.drawable.devices_heartrate);
        titleText.setText(String.format("%s (%s 3+)", getString(R.string.inspect_hartrate_title),
                getString(R.string.inspect_stimates_hearts)));

        // Day values for the rows below are the current record's resting and user max heart rates,
        // 0 when there is no record so the formatting falls back to --.
        long summaryRateMin = daily != null ? daily.getRestingHr() : 0;
        long summaryRateMax = daily != null ? daily.getUserMaxHeartRate() : 0;
        String restingLabel = getString(R.string.inspect_resting);
        String fatCombustionLabel = getString(R.string.inspect_fat_op);

        // Read on each bind so a change of the preference shows the next time the page is bound;
        // with it on and a record present, the record's resting-rate description is appended to
        // the section title.
        debugMode = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("about_debug_mode", false);
        String debugStr = "";
        if (debugMode && daily != null) {
            debugStr = daily.describeRestingHr();
        }
        String rhrTitle = getString(R.string.inspect_sleep_grade_title);
        debugText.setText(!debugStr.isEmpty() ? rhrTitle + " " + debugStr : rhrTitle);

        // Zones are recomputed only on the updateHeader path; the debug reload passes false and
        // reads whatever zone times the reloaded record carries.
        if (loadTodayTemp && daily != null) {
            daily.computeZones(InspectUtils.appContext);
        }

        // Zone 6 to zone 3 times are each clamped at 0 before summing, so a negative value adds
        // nothing; for example 600, -1, 300 and 120 total 1020, which formatDuration renders as
        // the main value.
        int peakHeart = daily != null ? daily.getZone6Time() : 0;
        if (peakHeart < 0) {
            peakHeart = 0;
        }
        int afterPeakHeart = daily != null ? daily.getZone5Time() : 0;
        if (afterPeakHeart < 0) {
            afterPeakHeart = 0;
        }
        int fatCombustionHeart = daily != null ? daily.getZone4Time() : 0;
        if (fatCombustionHeart < 0) {
            fatCombustionHeart = 0;
        }
        int warmupHeart = daily != null ? daily.getZone3Time() : 0;
        if (warmupHeart < 0) {
            warmupHeart = 0;
        }

        int totalHeartbeatTime = peakHeart + afterPeakHeart
                + fatCombustionHeart + warmupHeart;

        if (noData) {
            mainValueText.setText("--");
        } else {
            mainValueText.setText(TimeViewUtils.formatDuration(totalHeartbeatTime));
        }

        // Period averages over currentAttr.records skip null days and any day whose value is not
        // above 0, so days without readings do not pull the average down; resting and max rates
        // keep separate counts.
        double totalRestingHeart = 0;
        int restingCount = 0;
        double totalDeepHeart = 0;
        int deepCount = 0;
        InspectAttr periodAttr = currentAttr;
        if (periodAttr != null && periodAttr.records != null) {
            for (DailyRecord hrDaily : periodAttr.records) {
                if (hrDaily == null) continue;
                
                double hrLow = hrDaily.getRestingHrValue();
                if (hrLow > 0) {
                    totalRestingHeart += hrLow;
                    restingCount++;
                }
                
                double hrHigh = hrDaily.getUserMaxHeartRate();
                if (hrHigh > 0) {
                    totalDeepHeart += hrHigh;
                    deepCount++;
                }
            }
        }

        // Day resting rate as a whole number, or -- when it is 0 or negative.
        String valuelminHr = (summaryRateMin > 0)
                ? String.format("%d", summaryRateMin)
                : "--";

        // The average is rounded half up by adding 0.5 before the int cast: resting values 60 and
        // 61 total 121, average 60.5, shown as 61. With no counted day the text is --.
        String dailyAvgRestHeart = (restingCount > 0)
                ? String.format("%d", (int) (totalRestingHeart / (double) restingCount + 0.5))
                : "--";

        // First row: the day's resting rate follows the resting label, and the period's average
        // resting rate follows the fat label.
        if (noData) {
            stepValueLabel.setText(String.format("%s:--",
                    restingLabel));
            distanceValueLabel.setText(String.format("%s:--",
                    fatCombustionLabel));
        } else {
            stepValueLabel.setText(String.format("%s:%s",
                    restingLabel, valuelminHr));
            distanceValueLabel.setText(String.format("%s:%s",
                    fatCombustionLabel, dailyAvgRestHeart));
        }

        // distanceValueLabel is refit now that its text changed; before layout the width is 0 and
        // the helper leaves the work to the sleep container's layout listener.
        fitSleepLabel();

        // Max-rate texts follow the same rules as the resting ones: the record's value or --, and
        // the period average of positive days rounded half up.
        String valueRateMax = (summaryRateMax > 0)
                ? String.format("%d", summaryRateMax)
                : "--";

        String periodAvgDeepHeart = (deepCount > 0)
                ? String.format("%d", (int) (totalDeepHeart / (double) deepCount + 0.5))
                : "--";


        // Second row: statValueOne pairs the resting label with the day's max rate, and
        // statValueTwo pairs the fat label with the period's average max rate.
        statLabelOne.setText(getString(R.string.inspect_sleep_rating));
        if (noData) {
            statValueOne.setText(String.format("%s:--", restingLabel));
            statValueTwo.setText(String.format("%s:--", fatCombustionLabel));
        } else {
            statValueOne.setText(String.format("%s:%s", restingLabel, valueRateMax));
            statValueTwo.setText(String.format("%s:%s", fatCombustionLabel, periodAvgDeepHeart));
        }
        
        // Only statValueTwo is refit here; statValueOne is refit by the stats container's layout
        // listener.
        fitSecondStatLabel();

        // enable the heart-stats row
        setRhrEnabled(1, true);
    }

     /**
      * Arrow and clickability change together, so the weight row reacts to taps only while its
      * arrow shows; updateHeader hides it on every bind and the weight page with a stored weight
      * shows it again.
      */
     private void setWeightArrowVisible(boolean visible) {
         weightArrow.setVisibility(visible ? View.VISIBLE : View.GONE);
         weightContainer.setClickable(visible);
     }

    /**
     * Shows or hides the arrow of one of the two rows and makes the row
     * clickable accordingly.
     *
     * @param index 0 for the RHR info row, 1 for the heart‑stats row
     * @param active true to show the arrow and make the row clickable
     */
    private void setRhrEnabled(int index, boolean active) {
        // Any index other than 0 selects the heart-stats row. Missing views are skipped, since the
        // inflated layout may lack these ids.
        ImageView arrowView = (index == 0) ? rhrArrowIcon : rhrIcon;
        ViewGroup container = (index == 0) ? rhrContainer : rhrClickView;
        if (arrowView != null) {
            arrowView.setVisibility(active ? View.VISIBLE : View.GONE);
        }

        if (container != null) {
            container.setClickable(active);
        }
    }

    @Override
    public void onWeightSet(float weight, boolean isPound) {
        // Returns without saving when the parent fragment is gone; the day saved to is the start
        // of the parent's current period.
        InspectFragment fragment = getInspectFragment();
        if (fragment == null) return;
        long today;
        today = fragment.getPeriodStart();
        // The unit chosen in the dialog becomes the app-wide metric setting, and the value is
        // stored in grams: 150 lb is 150 × 0.45359236 = 68.0389 kg, rounded to 68039 g, while a
        // kilogram entry of 70 gives 70000 g.
        InspectUtils.setMetricUnits(!isPound);
        float nKG = weight * (isPound ? 0.45359236f : 1);
        int g = Math.round(nKG * 1000f);

        DataManager dm = new DataManager(InspectUtils.appContext);
        dm.saveDayValue(g, today);
        // When the watch settings report legacy-only, the weight is also sent to Google Fit in
        // kilograms, with the period start multiplied by 1000 as the sample time.
        if (WatchSettings.getInstance(InspectUtils.appContext).isLegacyOnly()) {
            long startTime = today * 1000L;
            GoogleFitManager.getInstance().recordWeight(startTime, g / 1000f);
        }
        
        // refresh the summary view
        fragment.refreshSummary();
        // Clears the flag onClick raised when the weight dialog was opened.
        InspectAttr.hasPeriod = false;
    }

    @Override
    protected void updateHeader(InspectAttr inspectAttr) {
        // The attribute is stored first, even when it is null or belongs to another page, so
        // onResume and the heart-rate bind see the latest one.
        InspectFragment fragment = getInspectFragment();
        currentAttr = inspectAttr;
        boolean noData = inspectAttr == null || (pageType != inspectAttr.pageType);
        // With no usable attribute every text and icon is blanked and all arrows are hidden; for
        // day cycles the method still continues, and the branches below then write -- placeholders
        // over the blanks.
        if (noData) {
            mainIcon.setImageResource(0);
            pageIcon.setImageResource(0);
            if (statIcon != null) statIcon.setImageResource(0);
            titleText.setText("");
            mainValueText.setText("");
            colorieLabel.setText("");
            statLabelOne.setText("");
            statValueOne.setText("");
            statValueTwo.setText("");
            extraText.setText("");
            if (debugText != null) debugText.setText("");
            if (stepValueLabel != null) stepValueLabel.setText("");
            if (distanceValueLabel != null) distanceValueLabel.setText("");
            setWeightArrowVisible(false);
            setRhrEnabled(0, false);
            setRhrEnabled(1, false);
        }
        // Only day cycles get their header filled; for any other period unit the page stays as
        // reset above.
        if (fragment.getCycleType() != InspectAttr.PeriodUnit.Days) return;

        WatchSettings route = WatchSettings.getInstance(InspectUtils.appContext);
        DailyRecord daily = inspectAttr != null ? inspectAttr.currentRecord : null;
        long startTime = (inspectAttr != null) ? inspectAttr.startTime : 0;
        long endTime = (inspectAttr != null) ? inspectAttr.endTime : 0;
        DataManager dataManager = new DataManager(InspectUtils.appContext);
        DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
        // With no record in the attribute, one is built for the attribute's start and end times (0
        // and 0 when the attribute is null), so the page code below reads from a built record
        // rather than none.
        if (daily == null) {
            daily = DailyRecord.createForDay(InspectUtils.appContext, dataManager, startTime, endTime);
        }
        // Calorie pages show the calorie label, its icon, the second stat and the divider;
        // heart-rate pages show the second stat and divider without the calorie parts; every other
        // page hides all four.
        if (pageType == InspectAttr.PageType.PAGE_COLORIE) {
            colorieLabel.setVisibility(View.VISIBLE);
            colorieIcon.setVisibility(View.VISIBLE);
            statValueTwo.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else if (pageType == InspectAttr.PageType.PAGE_HRATE) {
            colorieLabel.setVisibility(View.GONE);
            colorieIcon.setVisibility(View.GONE);
            statValueTwo.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            colorieLabel.setVisibility(View.GONE);
            colorieIcon.setVisibility(View.GONE);
            statValueTwo.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        // Arrows and row clickability are reset on each bind; only the weight branch with a stored
        // weight and the heart-rate bind turn them back on.
        setWeightArrowVisible(false);
        setRhrEnabled(0, false);
        setRhrEnabled(1, false);
        
        switch (pageType) {
            case PAGE_STEP:
                String stepTitle;
                String step_stringBuilder;
                pageIcon.setImageResource(R.drawable.tab_walk);
                long step_gridStepGoal = route.getGoalSteps();
                long step_drStepCount = 0;
                // Without data the goal still shows, and the zero percentage the format renders as
                // 0% is replaced by --.
                if (noData) {
                    stepTitle = getString(R.string.today_steps, 0, decimalFormat.format(step_gridStepGoal));
                    stepTitle = stepTitle.replace("0%", "--");
                    step_drStepCount = 0;
                } else {
                    step_drStepCount = daily.getCompSteps(dataManager);
                    // The percentage is integer-divided and capped at 999: 7500 steps of a 10000
                    // goal give 75, while 120000 steps would give 1200 and show 999.
                    stepTitle = getString(R.string.today_steps, Math.min((long) 100 * step_drStepCount / step_gridStepGoal, 999), decimalFormat.format(step_gridStepGoal));
                }
                titleText.setText(stepTitle);

                step_stringBuilder = getString(R.string.unit_steps);
                if (noData) {
                    step_stringBuilder = String.format("-- %s", step_stringBuilder);
                } else {
                    step_stringBuilder = String.format("%s %s", decimalFormat.format(step_drStepCount), step_stringBuilder);
                }
                mainValueText.setText(step_stringBuilder);

                statLabelOne.setText(R.string.inspect_activity_level);
                
                int rl_awakeMinutes = 0;
                // Activity levels 1 to 5 pick a description and any other level shows null_str;
                // the level is read even without data, though the shown text is then --.
                switch ((int) daily.getActivityLevel()) {
                    case 1:
                        rl_awakeMinutes = R.string.inspect_activity_level_desc1;
                        break;
                    case 2:
                        rl_awakeMinutes = R.string.inspect_activity_level_desc2;
                        break;
                    case 3:
                        rl_awakeMinutes = R.string.inspect_activity_level_desc3;
                        break;
                    case 4:
                        rl_awakeMinutes = R.string.inspect_activity_level_desc4;
                        break;
                    case 5:
                        rl_awakeMinutes = R.string.inspect_activity_level_desc5;
                        break;
                    default:
                        rl_awakeMinutes = R.string.null_str;
                        break;
                }
                if (noData) {
                    statValueOne.setText("--");
                } else {
                    statValueOne.setText(rl_awakeMinutes);
                }
                break;
            case PAGE_DISTANCE:
                String distanceTitle;
                pageIcon.setImageResource(R.drawable.tab_walk);
                // Distance is scaled by 100 and truncated before formatting, so 3.456 becomes 345.
                long mileage = (long) (daily.getCompDistance(dataManager) * 100.0);
                // This page has no title; setting a null text clears whatever an earlier bind left
                // there.
                distanceTitle = null;
                titleText.setText(distanceTitle);

                String distanceText = null;
                if (noData) {
                    // The placeholder is a formatted zero with its 0 digits swapped for --.
                    distanceText = InspectAttr.formatDistance(0L).replace("0", "--");
                } else {
                    distanceText = InspectAttr.formatDistance(mileage);
                }
                mainValueText.setText(distanceText);

                statLabelOne.setText(R.string.inspect_activity_level);

                int distanceLevelDesc = 0;
                switch ((int) daily.getActivityLevel()) {
                    case 1:
                        distanceLevelDesc = R.string.inspect_activity_level_desc1;
                        break;
                    case 2:
                        distanceLevelDesc = R.string.inspect_activity_level_desc2;
                        break;
                    case 3:
                        distanceLevelDesc = R.string.inspect_activity_level_desc3;
                        break;
                    case 4:
                        distanceLevelDesc = R.string.inspect_activity_level_desc4;
                        break;
                    case 5:
                        distanceLevelDesc = R.string.inspect_activity_level_desc5;
                        break;
                    default:
                        distanceLevelDesc = R.string.null_str;
                        break;
                }
                
                if (noData) {
                    statValueOne.setText("--");
                } else {
                    statValueOne.setText(distanceLevelDesc);
                }
                break;
            case PAGE_COLORIE:
                String caloriesText;
                String unit0;
                pageIcon.setImageResource(R.drawable.tab_colorie);
                // Goal and record calories are both divided by 1000 for display, so a goal of
                // 2500000 shows as 2,500; the percentage uses the divided values with the same 999
                // cap as steps.
                long cal_gridCalorieGoal = route.getGoalCalories() / 1000;
                long cal_rawCalories = daily.getCompCalories(dataManager);
                long cal_drCalories = cal_rawCalories / 1000;
                if (noData) {
                    caloriesText = getString(R.string.today_calorie, 0, decimalFormat.format(cal_gridCalorieGoal));
                    caloriesText = caloriesText.replace("0%", "--");
                } else {
                    caloriesText = getString(R.string.today_calorie, Math.min((long) 100 * cal_drCalories / cal_gridCalorieGoal, 999), decimalFormat.format(cal_gridCalorieGoal));
                }
                titleText.setText(caloriesText);
                
                String unit1 = getString(R.string.unit_calories);
                if (noData) {
                    caloriesText = String.format("-- %s", unit1);
                } else {
                    caloriesText = String.format("%s %s", decimalFormat.format(cal_drCalories), unit1);
                }
                mainValueText.setText(caloriesText);

                statLabelOne.setText(R.string.fitness_heart_time);
                
                unit0 = getString(R.string.today_days_short);
                if (noData) {
                    caloriesText = String.format("-- %s", unit0);
                } else {
                    // the workouts' zone times, computed as the heart-rate tab computes them
                    daily.computeZones(InspectUtils.appContext);
                    caloriesText = String.format("%d %s", daily.getHeartTime(), unit0);
                }
                statValueOne.setText(caloriesText);

                // The fat-burn figure compares the raw, undivided calories with the record's base
                // rate over the elapsed seconds worked out below.
                String fatLabel = getString(R.string.activity_fat_combustion);
                double caloriesBurn = daily.getCalorieRate();
                long caloriesGrade = 0;
                // On the current day, only the seconds elapsed since the record's day start count.
                // Past days use a full 86400 seconds.
                if (CommonUtils.isSameDay(CommonUtils.toDate(endTime), Calendar.getInstance().getTime())) {
                    caloriesGrade = System.currentTimeMillis() / 1000 - daily.getDate();
                } else {
                    caloriesGrade = 24 * 60 * 60;
                }
                // Calories above the base rate (1/1000 kcal a second) over that time, never below 0.
                // For example, with a rate of 1.0 per second over 86400 s and 90000 raw, the result is 3600.
                caloriesGrade = Math.max(0, cal_rawCalories - (long)(caloriesBurn * caloriesGrade));
                // Both views show the same fat-burn figure divided by 1000; colorieLabel groups
                // digits with the decimal format while statValueTwo prints it plain, so 1234567
                // shows as 1,234 and 1234.
                if (noData) {
                    colorieLabel.setText(String.format("%s -- %s", fatLabel, unit1));
                    statValueTwo.setText(String.format("%s -- %s", fatLabel, unit1));
                } else {
                    colorieLabel.setText(String.format("%s %s %s", fatLabel, decimalFormat.format(caloriesGrade / 1000), unit1));
                    statValueTwo.setText(String.format("%s %d %s", fatLabel, (caloriesGrade / 1000), unit1));
                }
                break;
            case PAGE_SLEEP:
                pageIcon.setImageResource(R.drawable.tab_sleep);
                // The sleep total comes from the record's summary; without data a formatted zero
                // with its 0 digits swapped for -- is shown instead.
                DailyRecord.Summary summary = daily.toSummary();
                titleText.setText(R.string.sleep);
                String sleepText;
                if (noData) {
                    sleepText = TimeViewUtils.formatMinutesSeconds(0L).replace("0", "--");
                } else
                    sleepText = TimeViewUtils.formatMinutesSeconds(summary.totalHours);
                mainValueText.setText(sleepText);
                
                statLabelOne.setText(R.string.activity_sleep_efficiency);
                
                int sl_minutes = 0;
                // Sleep quality 1 to 5 maps to an efficiency description and any other value to
                // null_str; the text is then shrunk to fit the stats container.
                switch ((int) daily.getSleepQuality()) {
                    case 1:
                        sl_minutes = R.string.activity_sleep_efficiency_desc1;
                        break;
                    case 2:
                        sl_minutes = R.string.activity_sleep_efficiency_desc2;
                        break;
                    case 3:
                        sl_minutes = R.string.activity_sleep_efficiency_desc3;
                        break;
                    case 4:
                        sl_minutes = R.string.activity_sleep_efficiency_desc4;
                        break;
                    case 5:
                        sl_minutes = R.string.activity_sleep_efficiency_desc5;
                        break;
                    default:
                        sl_minutes = R.string.null_str;
                        break;
                }
                
                if (noData) {
                    statValueOne.setText("--");
                } else {
                    statValueOne.setText(sl_minutes);
                }
                fitFirstStatLabel();
                break;
            // Duration pages get only the resets above and the main icon below.
            case PAGE_DURATION:
                break;
            case PAGE_HRATE:
                // heart rate screen is populated using a separate helper so the
                // view can be refreshed after the debug reload
                currentAttr = inspectAttr;
                bindHeartRateData(true);
                break;
            case PAGE_WEIGHT:
                titleText.setText(R.string.inspect_weight_control);
                statLabelOne.setText(R.string.weight);

                // The weight page always rebuilds the record from the attribute's times, ignoring
                // any record the attribute carried.
                daily = DailyRecord.createForDay(InspectUtils.appContext, dataManager, startTime, endTime);
                float w_weight = daily.getWeight();
                // A weight of -1 means none is stored: null_str is shown and the arrow stays
                // hidden, so the row cannot be tapped.
                if (w_weight == -1) {
                    mainValueText.setText(R.string.null_str);
                    statValueOne.setText(R.string.null_str);
                    pageIcon.setImageResource(R.drawable.tab_weight);
                } else {
                    String value;
                    if (noData) {
                        pageIcon.setImageResource(R.drawable.tab_weight);
                        value = InspectAttr.formatCalories(0L).replace("0", "--");
                    } else {
                        float w_bmi = daily.getBmi();
                        pageIcon.setImageResource(DrawCircleView.bmiIconRes(w_bmi));
                        // Scaled by 1000 before formatting, so a weight of 68.5 is passed as
                        // 68500.
                        w_weight *= 1000;
                        value = InspectAttr.formatCalories((int) (w_weight));
                    }
                    mainValueText.setText(value);
                    // show the weight arrow and make the row clickable
                    setWeightArrowVisible(true);
                    // BMI categories 1 to 4 pick a description; any other category leaves bmiRes
                    // at 0.
                    int bmiType = daily.getBmiCategory();
                    int bmiRes = 0;
                    switch (bmiType) {
                        case 1:
                            bmiRes = R.string.weight_bmi_desc1;
                            break;
                        case 2:
                            bmiRes = R.string.weight_bmi_desc2;
                            break;
                        case 3:
                            bmiRes = R.string.weight_bmi_desc3;
                            break;
                        case 4:
                            bmiRes = R.string.weight_bmi_desc4;
                            break;
                    }
                    if (noData) {
                        statValueOne.setText("--");
                    } else {
                        statValueOne.setText(bmiRes);
                    }
                }
                break;
        }
        // The main icon is set last, for every page type that gets past the day-cycle check.
        mainIcon.setImageResource(InspectAttr.pageIconRes(pageType));
    }

    @Override
    public void onConfirm(int requestId) {
        // Each dialog callback clears the shared flag that onClick raised before showing a dialog.
        InspectAttr.hasPeriod = false;
    }
     
    @Override
    public void onCancelled() {
        // Same reset as onConfirm, for a cancelled dialog.
        InspectAttr.hasPeriod = false;
    }

    @Override
    public void onClick(View v) {
        // Weight row: raises the shared flag, loads the parent's current day and opens the weight
        // dialog with that day's stored weight and whether the period is the current one.
        if (v == weightContainer) {
             InspectFragment fragment1 = getInspectFragment();
             if (fragment1 == null) return;
             InspectAttr.hasPeriod = true;

             DataManager dataManager = new DataManager(InspectUtils.appContext);

             // The period start is cast to int before the record is built; the end time stays a
             // long.
             int today = (int) fragment1.getPeriodStart();
             long endTime = fragment1.getPeriodEnd();
             DailyRecord daily1 = DailyRecord.createForDay(InspectUtils.appContext, dataManager, today, endTime);
             float weight = daily1.getWeight();

             // today's weight is also the profile's
             WeightSettingDialog.newInstance(weight, fragment1.isCurrentPeriod()).show(getChildFragmentManager(), "WEIGHT_UI");
        } else if (v == rhrClickView) {
            // RHR row: ignored until some attribute has been bound.
            if (currentAttr == null) return;
            InspectAttr.hasPeriod = true;
            // show the RHR description dialog
            String lang = getString(R.string.http_lanauage);
            // The help-page address carries the app's language resource; Chinese locales use an
            // alternative message text, and the address is formatted into whichever text is
            // chosen.
            String link = String.format("http://help.example/app/rhr.html?language=%s", lang);
            int resid = LocaleUtils.isChineseLocale(getContext()) ? R.string.dlg_rhr_desc_alt : R.string.dlg_rhr_desc;
            String messag = String.format(getString(resid), link);

            FragmentManager fm = getChildFragmentManager();
            MessageDialog dlg = (MessageDialog) fm
                    .findFragmentByTag("DIALOG_RHR_DESCRIPTION");
            // The dialog is looked up by tag first, so repeated taps do not stack a second copy.
            if (dlg == null) {
                String title = getString(R.string.inspect_sleep_grade_title);
                String ok = getString(android.R.string.ok);
                MessageDialog.newInstance(-1,
                        R.drawable.devices_heartrate, title, messag, ok, null)
                        .show(fm, "DIALOG_RHR_DESCRIPTION");
            }
            // Debug mode also reloads the bound record by its id and rebinds without recomputing
            // zones.
            if (debugMode && currentAttr.currentRecord != null) {
                // in debug mode, reload the record and rebind the heart-rate view
                DataManager dm = new DataManager(InspectUtils.appContext);
                DailyRecord dr = dm.getRecordByTime(currentAttr.currentRecord.getRecordId(), false);
                if (dr != null) {
                    // The copy carries the reloaded record, the period's records and this page's
                    // type, so bindHeartRateData treats it as data for this page; the time fields
                    // are not copied.
                    final InspectAttr copy = new InspectAttr();
                    copy.currentRecord = dr;
                    // keep other fields
                    copy.records = currentAttr.records;
                    copy.pageType = pageType;
                    // post change update to UI thread
                    TimeViewUtils.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            currentAttr = copy;
                            bindHeartRateData(false);
                        }
                    });
                }
            }

        }
    }

    @Override
    public void onCancel2(int requestId) {
        InspectAttr.hasPeriod = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        InspectFragment fragmen1t = getInspectFragment();
        // The page kind must be known before inflating because it picks the layout, so the parent
        // InspectFragment must be available here.
        pageType = fragmen1t.pageType;
        int layoutId = 0;
        switch (pageType) {
            case PAGE_HRATE:
                // heart‑rate uses its own specialized layout
                layoutId = R.layout.layout_inspect_hrate;
                break;
            case PAGE_DISTANCE:
            case PAGE_STEP:
            case PAGE_SLEEP:
            case PAGE_DURATION:
            case PAGE_COLORIE:
            case PAGE_WEIGHT:
                layoutId = R.layout.layout_inspect;
                break;
        }
        // Heart-rate pages inflate their own layout and every other kind the shared one; several
        // views looked up below may be missing from one of them, which is why they are
        // null-checked later.
        View layout = inflater.inflate(layoutId, container, false);

        weightContainer = (ViewGroup) layout.findViewById(R.id.inspect_weight_row);
        rhrContainer = (ViewGroup) layout.findViewById(R.id.inspect_rhr_row);
        // clickable RHR row
        rhrClickView = (ViewGroup) layout.findViewById(R.id.inspect_rhr_main);

        // The weight row always gets this fragment as its click listener; the RHR row only when
        // the layout contains it.
        weightContainer.setOnClickListener(this);
        if (rhrClickView != null) {
            rhrClickView.setOnClickListener(this);
        } 

        mainIcon = (ImageView) layout.findViewById(R.id.inspect_main_icon);
        titleText = (TextView) layout.findViewById(R.id.inspect_title_text);
        mainValueText = (TextView) layout.findViewById(R.id.inspect_main_value);
        weightArrow = (ImageView) layout.findViewById(R.id.inspect_weight_arrow);
        colorieLabel = (TextView) layout.findViewById(R.id.inspect_colorie_text);
        colorieIcon = (View) layout.findViewById(R.id.colorie_icon);
        pageIcon = (ImageView) layout.findViewById(R.id.inspect_small_icon);
        statsContainer = (ViewGroup) layout.findViewById(R.id.inspect_stats_container);
        // One-shot listener: it removes itself on the first layout change and then fits both stat
        // values, since before layout the container width is 0 and the fit helpers return early.
        statsContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                statsContainer.removeOnLayoutChangeListener(this);
                fitFirstStatLabel();
                fitSecondStatLabel();
            }
        });
        statLabelOne = (TextView) layout.findViewById(R.id.inspect_stat_1_label);
        statValueOne = (TextView) layout.findViewById(R.id.inspect_stat_1_value);
        statValueTwo = (TextView) layout.findViewById(R.id.inspect_stat_2_value);


        divider = (View) layout.findViewById(R.id.divider);
        extraText = (TextView) layout.findViewById(R.id.inspect_extra_text);
        extraDivider = (View) layout.findViewById(R.id.extra_divider);
        rhrArrowIcon = (ImageView) layout.findViewById(R.id.inspect_rhr_icon);
        statIcon = (ImageView) layout.findViewById(R.id.inspect_stat_icon);

        // When present, this container gets a one-shot listener like the stats container, fitting
        // distanceValueLabel once its width is known.
        sleepContainer = (ViewGroup) layout.findViewById(R.id.inspect_steps_container);
        if (sleepContainer != null) {
            sleepContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    sleepContainer.removeOnLayoutChangeListener(this);
                    fitSleepLabel();
                }
            });
        }
        debugText = (TextView) layout.findViewById(R.id.inspect_debug);
        stepValueLabel = (TextView) layout.findViewById(R.id.inspect_sleep_label);
        distanceValueLabel = (TextView) layout.findViewById(R.id.inspect_sleep_value);
        // rhrIcon is the arrow setRhrEnabled toggles for index 1.
        rhrIcon = (ImageView) layout.findViewById(R.id.inspect_rhr_toggle);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the last attribute so the page is rebuilt from currentAttr on every resume;
        // if nothing was bound yet, it takes the no-data path.
        updateHeader(currentAttr);
    }
}
