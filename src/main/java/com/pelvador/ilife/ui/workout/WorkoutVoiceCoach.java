/*
 * Turns a stored training plan into a list of coaching segments. On each workout sample passed to
 * update, it speaks instructions, progress checkpoints and heart-rate alerts through a TTS
 * service, and reports percent complete and which segment the UI should highlight. The constructor
 * loads the day's plan, and initSegments converts its action items into timed, distance or
 * repeat-block TrainingSegment entries and queues an opening summary line. update releases at most
 * one scheduled cue, then runs computeStatus, which steps the current segment through INIT,
 * START_TRAINING, START_COOLDOWN and DONE and advances segmentIndex as segments finish. Queued
 * summary cues play one at a time: setListening(true) starts the head of pendingCues, and the
 * utterance-finished callback removes it and starts the next.
 */
package com.pelvador.ilife.ui.workout;

import android.content.Context;
import android.widget.Toast;

import app.log.Logger;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.CalorieCalculator;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.TTSService;
import com.pelvador.ilife.ui.workout.WorkoutVoiceCoach.TrainingSegment.HeartRateStatus;
import com.pelvador.ilife.ui.workout.WorkoutVoiceCoach.TrainingSegment.PhaseStatus;

import java.util.ArrayList;
import java.util.Timer;

public class WorkoutVoiceCoach  {
     private static String TAG = "q";

    private final Context context;
    /**
     * Timers that cancelTimers stops and nulls; heart-rate recovery, cooldown, full progress and a
     * missing heart rate all go through it.
     */
    private Timer tickTimer;
    private Timer cueTimer;
    /**
     * Day statistics loaded from DataManager in the constructor; workoutPlan is picked out of
     * them.
     */
    private TrainingPlan workoutData = null;
    private TrainingPlan.TrainingItem workoutPlan = null;
    /**
     * Next TTS utterance id. Each spoken line takes a fresh value via utteranceSeq++. The
     * constructor starts it after the ids that initSegments gave to queued summary cues, so later
     * lines never reuse an id that the finished-utterance callback matches against pendingCues.
     */
    private int utteranceSeq = 0;

    private WorkoutReport planner;
    private TTSService ttsService;
    /**
     * Offset at which the first segment begins; initSegments sets it to 0, and begin times, the
     * planned end and progress are all measured from it.
     */
    private long startTimeMs = 0;
    /**
     * Index into segments of the segment computeStatus is working on; it only moves forward, one
     * step at a time, when a timed or distance segment finishes and another follows.
     */
    private int segmentIndex = 0;
    /**
     * Plan entry of type 2 found by findEntryOfType; startCooldown dereferences it, so it must be
     * non-null by the time any segment enters cooldown.
     */
    private TrainingPlan.ActionItem summaryEntry;
    /**
     * Chooses the alternate completion sentence spoken when the workout finishes.
     */
    private boolean altMessages = false;

    /**
     * Set by setListening; while false, the utterance-finished callback returns early and
     * pendingCues is not advanced.
     */
    private boolean registered = false;

    private boolean paused = false;
    /**
     * Unit setting from DeviceUtils. It is passed to CalorieCalculator.findPercentIndex when
     * converting plan bounds, and compared with upperLimit to decide whether the spoken upper
     * bound is reduced by one.
     */
    private int startIndex = -1;
    /**
     * Latest heart rate seen by computeStatus; readings of 0 or below are stored as -1, meaning no
     * reading.
     */
    private int currentHeartRate = -1;
    /**
     * Number of samples between repeated heart-rate reminders; the constructor replaces it with
     * the reminder interval from CoachSettings.
     */
    private int alertInterval = 60;

    /**
     * Order matters here: startIndex and useDistance must be set before initSegments, which uses
     * both to convert bounds and to build checkpoints. The segment and cue lists are field
     * initializers, so they already exist when initSegments runs. useDistance is declared later
     * without an initializer, so it keeps the value assigned here.
     */
    public WorkoutVoiceCoach(Context ctx, long dayId, boolean altMessages) {
        this.context = ctx;
        // Report helper used here only to pick today's plan item out of the day's data.
        planner = new WorkoutReport(ctx, -1);
        WatchSettings settings = WatchSettings.getInstance(ctx);
        startIndex = DeviceUtils.getUnitSetting(ctx);
        utteranceSeq = 0;
        useDistance = settings.isMetric();
        this.altMessages = altMessages;
        // load the recorded workout data and the session plan
        DataManager mgr = new DataManager(ctx);
        workoutData = mgr.getDayStats(dayId);
        workoutPlan = planner.getTodayRecord(workoutData);
        // Summary cues take ids from 0 upward; the returned value is where the ids of later spoken
        // lines continue.
        utteranceSeq = initSegments(utteranceSeq, workoutPlan);
        CoachSettings coachSettings = CoachSettings.getSettings(ctx);
        alertInterval = coachSettings.reminderInterval;
    }

    /**
     * A line of text with its TTS utterance id. pendingCues entries are spoken in order through
     * setListening and the callback; scheduledCues entries are released by pollReadyCue once the
     * workout duration reaches triggerTime.
     */
    public static class SpeechCue {
        public long triggerTime = 0;
        public String text = "";
        public int ttsId = 0;
        public long startedAt = 0;
        public long endedAt = 0;

        public SpeechCue(int ttsId, String text, long triggerTime) {
            this.ttsId = ttsId;
            this.text = text;
            this.triggerTime = triggerTime;
            // startedAt and endedAt begin at -1, meaning not recorded.
            this.startedAt = -1L;
            this.endedAt = -1L;
        }
    }

    /**
     * Formats seconds as minutes:seconds without zero padding, so 65 gives 1:5 and 600 gives 10:0;
     * TrainingSegment.toString uses it for begin time and duration.
     */
    static String formatTime(long timeInSeconds) {
        long min = timeInSeconds/60;
        long sec = timeInSeconds%60;
        return String.format("%d:%d",min,sec);
    }

    /**
     * One step of the coached workout. limitType selects how computeStatus treats it, as set in
     * initSegments: 0 is a timed heart-rate zone, 1 a distance target, 3 a repeat block with a
     * repetition count and 2 a repeat block without one.
     */
    public static class TrainingSegment {
        public enum PhaseStatus { 
            PHASE_STATUS_INIT, PHASE_STATUS_START_TRAINING, PHASE_STATUS_START_COOLDOWN, PHASE_STATUS_DONE,
        }
        public enum HeartRateStatus {
            HR_STATUS_INIT, HR_STATUS_BELOW_LOWER_LIMIT, HR_STATUS_IN_RANGE,HR_STATUS_ABOVE_UPPER_LIMIT,
        }
        /**
         * Checkpoint spacing. TIME_STEP is in the same seconds as durationMs (300 means every five
         * minutes), DISTANCE_STEP is in metres when units are metric, and PACE_STEP is in whole
         * miles otherwise.
         */
        public static int TIME_STEP = 300;
        public static int DISTANCE_STEP = 1000;
        public static int PACE_STEP = 1;
        /**
         * Planned length, or -1 when the plan gives none (distance-only segments); spoken text
         * treats it as seconds, dividing by 60 for minutes. computeStatus overwrites it with the
         * actual elapsed time when a distance target is reached or a counted repeat block ends
         * early.
         */
        public long durationMs = 0;
        public long targetDistance = 0;
        /**
         * Heart-rate bounds from findPercentIndex, or -1 when the plan has no bound. In range
         * means lowerLimit <= rate < upperLimit, or just rate >= lowerLimit when upperLimit is -1.
         */
        public long lowerLimit = -1;
        public long upperLimit = -1;
        public long limitType = -1;
        /**
         * Start of the segment on the same clock as stats.totalDuration; it is filled in on the
         * sample that speaks the segment's instruction.
         */
        public long beginTime = -1;
        public HeartRateStatus hrStatus = HeartRateStatus.HR_STATUS_INIT;
        public PhaseStatus phaseStatus = PhaseStatus.PHASE_STATUS_INIT;
        /**
         * Repetitions still to finish in a counted repeat block; it stays -1 until the first
         * completed repetition copies repeatCount into it.
         */
        public int remainingCount = -1;
        public boolean alerted =  false;
        /**
         * Signed hysteresis counter: positive values count consecutive out-of-range samples and
         * negative values count consecutive in-range samples. Alerts fire once it reaches 3 and
         * then every alertInterval samples.
         */
        public int strikeCount = 0;
        public int repeatCount = 0;  // total attempts
        /**
         * Each row is [offset, spokenFlag]. The offset is seconds into the segment for timed
         * segments and metres or miles along for distance segments; the flag is set to 1 once that
         * remaining-amount cue has been spoken.
         */
        public int[][] checkpoints = null;
        public int overCount = 0;  // completed attempts
        /**
         * True when this segment's lower bound is above the previous plan entry's, which selects
         * the speed-up wording of the start instruction; the first segment keeps true.
         */
        public boolean speedUp = true;
        /**
         * Number shown in the UI for this segment; looped segments reuse numbers across
         * repetitions, as assigned at the end of initSegments.
         */
        public int uiDisplayIndex = 0;
        /**
         * Loop count and position of the plan entry; groupCount above 1 together with groupIdx 0
         * marks the start of a loop when numbering.
         */
        public int groupCount = -1;
        public int groupIdx = -1;
        public TrainingSegment() {
            uiDisplayIndex = 0;
            strikeCount = 0;
        }


        public void setHrStatus(HeartRateStatus status) {
            this.hrStatus = status;
        }

        public void setPhaseStatus(PhaseStatus status) {
            this.phaseStatus = status;
        }

        @Override
        public String toString() {
            // Builds a multi-line debug description, with begin time and duration passed through
            // formatTime.
            return String.format("begin: "+formatTime(beginTime)+"\nduration : "+formatTime(durationMs)+"\n"
                    +"limit_type : "+limitType)
                + String.format("\nupper_limit : " +upperLimit+"\n"+"lower_limit : " +lowerLimit	+"\nspeedUp : "+speedUp
                    +"\ngroupCount : "+groupCount+"\ngroupIdx : "+groupIdx+"\nuiDisplayIdx : " +uiDisplayIndex);
        }
    }

    /**
     * Per-sample outcome returned by update. displayIndex is 0 before the start and 0xffff during
     * cooldown or once finished; started and cooldownStarted flag the sample on which those
     * transitions happened.
     */
    public class CoachResult {
        int percent = 0;
        int displayIndex = 0;
        boolean started = false;
        boolean cooldownStarted = false;
        boolean finished = false;
    }

    /**
     * Runs once per sample. It reads time and heart rate from stats, then acts on the current
     * segment's phase: INIT speaks the instruction and fixes beginTime, START_TRAINING handles
     * segment end, checkpoints and heart-rate alerts, and START_COOLDOWN announces completion.
     * Finally it computes percent progress from the limit type.
     */
    private CoachResult computeStatus(CalorieCalculator stats) {
        Logger.d(TAG,"_checkOnlineCoach ---------------------------------------------> ");
        CoachResult result = new CoachResult();
        // totalDuration serves as the current time for every comparison below, in the same units
        // as durationMs and beginTime.
        long currentTimeMs = stats.totalDuration;
        long currentHeartRate = stats.currentHeartRate;
        // A non-positive reading is treated as no reading; -1 then fails every heart-rate branch,
        // because each one tests for -1 first.
        if (currentHeartRate<=0) currentHeartRate=-1;
        this.currentHeartRate = (int) currentHeartRate;

        // Planned end of the whole workout: startTimeMs plus the sum of all known segment
        // durations. It is computed before this call changes any duration, so an adjustment made
        // further down (other than the distance case just below) only takes effect on the next
        // sample.
        long totalElapsed = totalElapsed();
        long overallSegmentEndMs = startTimeMs+totalElapsed + 0;
        // segmentIndex is never advanced past the last segment, so this lookup stays in range; an
        // empty segment list makes get throw IndexOutOfBoundsException.
        TrainingSegment currentSegment = segments.get(segmentIndex);

        // A distance segment ends on distance, not time. Once the target is reached, its duration
        // becomes the time spent so far, so the elapsed-time check below ends it on this same
        // sample. For example, a segment begun at 600 that reaches the target at 2100 gets
        // durationMs 1500.
        if (currentSegment.limitType==1 && currentSegment.phaseStatus==PhaseStatus.PHASE_STATUS_START_TRAINING && stats.totalDistance>=currentSegment.targetDistance) {
            currentSegment.durationMs = stats.totalDuration-currentSegment.beginTime;
            // The workout end is then taken as startTimeMs plus this segment's duration alone.
            overallSegmentEndMs = startTimeMs+currentSegment.durationMs + 0;
        }
        // Before the start time, the UI is given 0 rather than a segment number.
        result.displayIndex = (currentTimeMs>=startTimeMs) ? currentSegment.uiDisplayIndex: 0;

        if (currentSegment.phaseStatus==TrainingSegment.PhaseStatus.PHASE_STATUS_INIT) {
            // startTimeMs is 0 as set by initSegments, so this holds for any non-negative
            // duration.
            if (currentTimeMs>=startTimeMs) {
                String status = "";
                long limitType = currentSegment.limitType;
                TrainingSegment segment = currentSegment;

                // Timed segment with at most one bound: it speaks the lower bound with the
                // duration, or the upper bound with whole minutes. A duration of 90 uses the
                // min_sec form with 1 and 30; a duration of 600 uses the min form with 10.
                if (limitType == 0 && (currentSegment.lowerLimit == -1 || currentSegment.upperLimit == -1)) {
                    if (currentSegment.lowerLimit != -1) {
                        long duration = segment.durationMs;
                        if (duration%60 != 0)
                            status = String.format(context.getString(R.string.type0_lower_none_duration_min_sec), segment.lowerLimit, duration/60, duration%60);
                        else
                            status = String.format(context.getString(R.string.type0_lower_none_duration_min), segment.lowerLimit, segment.durationMs/60);
                    } else if (currentSegment.upperLimit!=-1)
                        status = String.format(context.getString(R.string.type0_none_upper_duration_min), segment.upperLimit, segment.durationMs/60);

                    if (ttsService!=null)
                        ttsService.speakQueued(status, 1.0F, utteranceSeq++, false);
                }
                else if (limitType == 0) {
                    long duration = segment.durationMs;
                    // Both bounds known: the wording follows the duration and speedUp. 5400 gives
                    // 1 hour 30 minutes (leftover seconds are dropped), 1200 gives 20 minutes, and
                    // 150 gives 2 minutes 30 seconds. The spoken upper bound is upperLimit minus 1
                    // unless it equals startIndex.
                    if (duration>=60*60) {
                        long hour = duration/(60*60);
                        long min = (duration%(60*60))/60;
                        int resId = R.string.type0_over_lower_other_duration_hour_min;
                        if (currentSegment.speedUp) {
                            resId = R.string.speed_type0_over_lower_other_duration_hour_min;
                        }
                        status = String.format(context.getString(resId), segment.lowerLimit, segment.upperLimit-(segment.upperLimit==startIndex?0:1), hour, min);
                    } else if (duration%60==0) {
                        int resId = R.string.type0_over_lower_other_duration_min;
                        if (currentSegment.speedUp) {
                            resId = R.string.speed_type0_over_lower_other_duration_min;
                        }
                        status = String.format(context.getString(resId), segment.lowerLimit, segment.upperLimit-(segment.upperLimit==startIndex?0:1), segment.durationMs/60);
                    } else {
                        long min = duration/60;
                        long sec = (duration)%60;

                        int resId = R.string.type0_over_lower_other_duration_min_sec;
                        if (currentSegment.speedUp) {
                            resId = R.string.speed_type0_over_lower_other_duration_min_sec;
                        }
                        status = String.format(context.getString(resId), segment.lowerLimit, segment.upperLimit-(segment.upperLimit==startIndex?0:1), min, sec);
                    }

                    if (ttsService!=null)
                        ttsService.speakQueued(status, 1.0F, utteranceSeq++, false);
                } else if (limitType == 1) {
                    TrainingSegment segment1 = currentSegment;

                    String dist = WorkoutReport.formatDistance(context, segment1.targetDistance);
                    status = String.format(context.getString(R.string.pace_template), segment1.lowerLimit, segment1.upperLimit-(segment1.upperLimit==startIndex?0:1), dist);

                    if (ttsService!=null)
                        ttsService.speakQueued(status, 1.0F, utteranceSeq++, false);
                } else if (limitType == 3 || limitType == 2) {
                    // Repeat blocks announce only the upper bound.
                    status = String.format(context.getString(R.string.pace_reps_template), segment.upperLimit);
                    if (ttsService!=null)
                        ttsService.speakQueued(status, 1.0F, utteranceSeq++, false);
                }
                // The start is marked even when no TTS service is attached, so the instruction is
                // never retried on a later sample.
                currentSegment.setPhaseStatus(PhaseStatus.PHASE_STATUS_START_TRAINING);
                result.started = true;
                // calculate begin time from list
                long beginTime = 0;
                for (int idx=0; idx<segmentIndex; idx++) {
                    TrainingSegment si = segments.get(idx);
                    if (si!=null && si.durationMs!=-1)
                        beginTime += si.durationMs;
                }
                currentSegment.beginTime = startTimeMs+beginTime;
            }
        }
        else if (currentSegment.phaseStatus==PhaseStatus.PHASE_STATUS_START_TRAINING) {
            // endTime only has meaning when durationMs is not -1; the window check below treats -1
            // as open-ended.
            long endTime = currentSegment.beginTime + currentSegment.durationMs;
            long timeElapsed = currentTimeMs - currentSegment.beginTime;
            if (currentSegment.limitType == 0 || currentSegment.limitType == 1) {
                // Timed and distance segments end once their duration has elapsed. The finished
                // segment is set back to INIT and the index moves on; the next segment, whose own
                // phase is still INIT, is announced on the following sample. The last segment
                // enters cooldown instead.
                if (currentSegment.durationMs != -1 && timeElapsed >= currentSegment.durationMs) {
                    if (segmentIndex+1<segments.size()) {
                        segmentIndex++;
                        currentSegment.setPhaseStatus(PhaseStatus.PHASE_STATUS_INIT);
                    } else {
                        startCooldown(currentSegment);
                        result.cooldownStarted = true;
                    }
                } else if (currentTimeMs >= currentSegment.beginTime && (currentSegment.durationMs == -1 || currentTimeMs < endTime)) {
                    if (currentSegment.limitType == 0) {
                        // At most one checkpoint is spoken per sample: the first unspoken one
                        // whose time has come, after which the loop stops. With durationMs 1200,
                        // the checkpoints at 300, 600 and 900 speak 15, 10 and 5 minutes
                        // remaining; the last one uses the end wording instead of the connector.
                        if (currentSegment.checkpoints!=null) {
                            for (int i=0; i<currentSegment.checkpoints.length; i++) {
                                if (currentSegment.checkpoints[i][1]<1)
                                {
                                    long checkpoint = currentSegment.checkpoints[i][0];
                                    long remainingDuration = currentSegment.durationMs-checkpoint;
                                    if (stats.totalDuration >= checkpoint + currentSegment.beginTime) {
                                        String cue = String.format(context.getString(R.string.get_remaining_template_min), remainingDuration / 60, i<currentSegment.checkpoints.length-1?getConnector():context.getString(R.string.text_end));
                                        if (ttsService!=null)
                                            ttsService.speakQueued(cue, 1.0F, utteranceSeq++, false);
                                        currentSegment.checkpoints[i][1]=1;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else if (currentSegment.limitType == 1) {
                        if (currentSegment.checkpoints!=null) {
                            for (int i=0; i<currentSegment.checkpoints.length; i++) {
                                if (currentSegment.checkpoints[i][1]<1)
                                {
                                    // Metric: checkpoints are in metres, and the remaining
                                    // distance is spoken in kilometres to one decimal, so a 5000
                                    // target at checkpoint 1000 speaks 4.0.
                                    if (useDistance) {
                                        long checkpoint = currentSegment.checkpoints[i][0];
                                        long remainingDuration = currentSegment.targetDistance - checkpoint;
                                        if (stats.totalDistance >= checkpoint) {
                                            String formatedDuration = String.format("%.1f",remainingDuration/1000.0);
                                            String strTotalDurations = context.getString(R.string.text_kilometer);
                                            String cue = "";
                                            cue = String.format(context.getString(R.string.get_remaining_template_dist), formatedDuration, strTotalDurations, i<currentSegment.checkpoints.length-1?getConnector():context.getString(R.string.text_end));
                                            if (ttsService!=null)
                                                ttsService.speakQueued(cue, 1.0F, utteranceSeq++, false);
                                            currentSegment.checkpoints[i][1]=1;
                                            break;
                                        }
                                    } else {
                                        // Imperial: the target and the covered distance are both
                                        // divided by 1000, passed through kmToMiles and compared
                                        // with whole-mile checkpoints; the remaining amount is
                                        // spoken to one decimal.
                                        long checkpoint = currentSegment.checkpoints[i][0];
                                        double remainingDuration = DeviceUtils.kmToMiles(((double)currentSegment.targetDistance)/1000.0)-checkpoint;
                                        if (DeviceUtils.kmToMiles(((double)stats.totalDistance)/1000.0) >= checkpoint) {
                                            String formatedDuration = String.format("%.1f",remainingDuration);
                                            String strTotalDurations = context.getString(R.string.text_mile);
                                            String cue = "";
                                            cue = String.format(context.getString(R.string.get_remaining_template_dist), formatedDuration, strTotalDurations, i<currentSegment.checkpoints.length-1?getConnector():context.getString(R.string.text_end));
                                            if (ttsService!=null)
                                                ttsService.speakQueued(cue, 1.0F, utteranceSeq++, false);
                                            currentSegment.checkpoints[i][1]=1;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Below the lower bound, strikeCount climbs, and an alert is spoken once it
                    // reaches 3. The status only switches to BELOW when coming from IN_RANGE.
                    // Reminders repeat whenever strikeCount-3 is a multiple of alertInterval, e.g.
                    // at 3, 63 and 123 with an interval of 60.
                    if (currentHeartRate!=-1 && currentHeartRate<currentSegment.lowerLimit && currentSegment.lowerLimit!=-1) {
                        if (currentSegment.strikeCount>=3) {
                            if (currentSegment.hrStatus==HeartRateStatus.HR_STATUS_IN_RANGE) {
                                int resId = R.string.type1_below_lower_template;
                                String cue = String.format(context.getString(resId), currentHeartRate);
                                if (ttsService!=null)
                                    ttsService.speakQueued(cue, 1.0F, utteranceSeq++, false);
                                Toast.makeText(context, cue, Toast.LENGTH_LONG).show();
                                currentSegment.setHrStatus(HeartRateStatus.HR_STATUS_BELOW_LOWER_LIMIT);
                                currentSegment.alerted = true;
                            }
                            else if ((currentSegment.strikeCount-3)%alertInterval==0) {
                                int resId = R.string.type1_below_lower_template;
                                String cue = String.format(context.getString(resId), currentHeartRate);
                                Toast.makeText(context, cue, Toast.LENGTH_LONG).show();
                                if (ttsService!=null)
                                    ttsService.speakQueued(cue, 1.0F, utteranceSeq++, false);
                            }
                            applyAlarm(true);
                            currentSegment.strikeCount++;
                        }
                        else {
                            // Coming from an in-range run (negative count), counting restarts at
                            // 0, so the count reaches 3 only on the third low sample and the alert
                            // comes on the fourth.
                            if (currentSegment.strikeCount<0) {
                                currentSegment.strikeCount = 0;
                            }
                            currentSegment.strikeCount++;
                        }
                    }
                    else  if (currentHeartRate!=-1 && (currentHeartRate>=currentSegment.lowerLimit && currentHeartRate<currentSegment.upperLimit || currentHeartRate>=currentSegment.lowerLimit && currentSegment.upperLimit==-1))  {
                        if (currentSegment.strikeCount<=0) {
                            // The in-range message is spoken only on a change of state, and the
                            // status then becomes IN_RANGE.
                            boolean speak = currentSegment.hrStatus==HeartRateStatus.HR_STATUS_INIT || currentSegment.hrStatus==HeartRateStatus.HR_STATUS_BELOW_LOWER_LIMIT || currentSegment.hrStatus==HeartRateStatus.HR_STATUS_ABOVE_UPPER_LIMIT;
                            if (speak) {
                                int resId = R.string.hr_in_range_template;
                                String cue = String.format(context.getString(resId), currentHeartRate);
                                Toast.makeText(context, cue, Toast.LENGTH_LONG).show();
                                if (ttsService!=null)
                                    ttsService.speakQueued(cue, 1.0F, utteranceSeq++, false);
                                currentSegment.setHrStatus(HeartRateStatus.HR_STATUS_IN_RANGE);
                            }
                            cancelTimers();
                            // Periodic reminder while staying in range: |strikeCount-3| must be a
                            // multiple of alertInterval, which with an interval of 60 first
                            // happens at strikeCount -57.
                            if (Math.abs(currentSegment.strikeCount-3)%alertInterval==0)
                            {
                                String cue = String.format(context.getString(R.string.hr_in_range_template), currentHeartRate);
                                Toast.makeText(context, cue, Toast.LENGTH_LONG).show();
                                if (ttsService!=null)
                                    ttsService.speakQueued(cue, 1.0F, utteranceSeq++, false);
                            }
                            currentSegment.strikeCount--;
                        }
                        else if (currentSegment.strikeCount>3) {
                            currentSegment.strikeCount=3;
                            currentSegment.strikeCount--;
                        }
                        else
                            currentSegment.strikeCount--;
                    }
                    else if (currentHeartRate!=-1 && currentHeartRate>=currentSegment.upperLimit) {
                        if (currentSegment.strikeCount>=3) {
                            if (currentSegment.hrStatus==HeartRateStatus.HR_STATUS_IN_RANGE) {
                                int resId = R.string.type1_over_upper_template;
                                String cue = String.format(context.getString(resId), currentHeartRate);
                                if (ttsService!=null)
                                    ttsService.speakQueued(cue, 1.0F, utteranceSeq++, false);
                                Toast.makeText(context, cue, Toast.LENGTH_LONG).show();
                                currentSegment.setHrStatus(HeartRateStatus.HR_STATUS_ABOVE_UPPER_LIMIT);
                                currentSegment.alerted = true;
                            }
                            else if ((currentSegment.strikeCount-3)%alertInterval==0)
                            {
                                int resId = R.string.type1_over_upper_template;
                                String cue = String.format(context.getString(resId), currentHeartRate);
                                Toast.makeText(context, cue, Toast.LENGTH_LONG).show();
                                if (ttsService!=null)
                                    ttsService.speakQueued(cue, 1.0F, utteranceSeq++, false);
                            }
                            applyAlarm(false);
                            currentSegment.strikeCount++;
                        }
                        else {
                            if (currentSegment.strikeCount<0) {
                                currentSegment.strikeCount = 0;
                            }
                            currentSegment.strikeCount++;
                        }
                    }
                }
            } else if (currentSegment.limitType == 3 || currentSegment.limitType == 2) {
                // Block time is up: the cooldown tag is spoken and the segment enters cooldown
                // directly.
                if (timeElapsed >= currentSegment.durationMs) {
                    int preInfo = summaryEntry.trainingDegree;
                    String cue = context.getString(R.string.phase_tag_cooldown);
                    if (ttsService!=null)
                        ttsService.speakQueued(cue, 1.0F, utteranceSeq++, true);
                    currentSegment.setPhaseStatus(PhaseStatus.PHASE_STATUS_START_COOLDOWN);
                    result.cooldownStarted = true;
                } else if (currentTimeMs >= currentSegment.beginTime && currentTimeMs < endTime) {
                    HeartRateStatus hrStatus = currentSegment.hrStatus;
                    if (currentHeartRate!=-1 && currentHeartRate<currentSegment.lowerLimit) {
                        if (hrStatus==HeartRateStatus.HR_STATUS_ABOVE_UPPER_LIMIT) {
                            // For a counted block, remainingCount starts at repeatCount on the
                            // first completed repetition and drops by one each time. With
                            // repeatCount 3, the first two drops announce repetitions 1 and 2, and
                            // the third drop enters cooldown instead.
                            if (currentSegment.limitType == 3) {
                                if (currentSegment.repeatCount>0) {
                                    if (currentSegment.remainingCount==-1) {
                                        currentSegment.remainingCount = currentSegment.repeatCount;
                                    }
                                    currentSegment.remainingCount--;
                                }
                            }
                            // Shortening durationMs here makes the next sample's planned end equal
                            // to the current time, so completion is announced on that sample.
                            if (currentSegment.limitType == 3&&currentSegment.remainingCount <= 0) {
                                startCooldown(currentSegment);
                                result.cooldownStarted = true;
                                // The block's duration is set to the time since the block began.
                                currentSegment.durationMs = stats.totalDuration-currentSegment.beginTime;
                            } else {
                                // Otherwise a repetition is counted and announced with the current
                                // rate, and strikeCount restarts (0, then 1 after the increment
                                // below).
                                currentSegment.overCount++;
                                String cue = String.format(context.getString(R.string.type2_template), currentHeartRate, currentSegment.overCount);
                                if (ttsService!=null)
                                    ttsService.speakQueued(cue, 1.0F, utteranceSeq++, false);
                                currentSegment.setHrStatus(HeartRateStatus.HR_STATUS_BELOW_LOWER_LIMIT);
                                cancelTimers();
                                applyAlarm(true);
                                currentSegment.strikeCount = 0;
                            }
                        }
                        else if (hrStatus==HeartRateStatus.HR_STATUS_INIT) {
                            cancelTimers();
                            applyAlarm(true);
                            currentSegment.setHrStatus(HeartRateStatus.HR_STATUS_BELOW_LOWER_LIMIT);
                        }
                        else if (hrStatus==HeartRateStatus.HR_STATUS_BELOW_LOWER_LIMIT) {
                            int repeats = currentSegment.strikeCount-3;
                            if (repeats>0 && repeats%alertInterval==0) {
                                String cue = String.format(context.getString(R.string.type1_below_lower_template), currentHeartRate);
                                Toast.makeText(context, cue, Toast.LENGTH_LONG).show();
                                if (ttsService!=null)
                                    ttsService.speakQueued(cue, 1.0F, utteranceSeq++, false);
                            }
                        }
                        // Every low sample counts as a strike, and a negative count is reset to 0
                        // first.
                        if (currentSegment.strikeCount<0) {
                            currentSegment.strikeCount = 0;
                        }
                        currentSegment.strikeCount++;
                    }
                    else if (currentHeartRate!=-1 && currentHeartRate>=currentSegment.upperLimit) {
                        // Reaching the upper bound from INIT or BELOW speaks the over-upper
                        // message and marks ABOVE, which arms the repetition count for the next
                        // drop below the lower bound.
                        if (hrStatus==HeartRateStatus.HR_STATUS_INIT||hrStatus==HeartRateStatus.HR_STATUS_BELOW_LOWER_LIMIT) {
                            String cue = String.format(context.getString(R.string.type1_over_upper_template), currentHeartRate);
                            if (ttsService!=null)
                                ttsService.speakQueued(cue, 1.0F, utteranceSeq++, false);
                            currentSegment.setHrStatus(HeartRateStatus.HR_STATUS_ABOVE_UPPER_LIMIT);
                            cancelTimers();
                            applyAlarm(false);
                            currentSegment.strikeCount = 0;
                        }
                        else if (hrStatus==HeartRateStatus.HR_STATUS_ABOVE_UPPER_LIMIT) {
                            int repeats = currentSegment.strikeCount-3;
                            if (repeats>0 && repeats%alertInterval==0) {
                                String cue = String.format(context.getString(R.string.type1_over_upper_template), currentHeartRate);
                                Toast.makeText(context, cue, Toast.LENGTH_LONG).show();
                                if (ttsService!=null)
                                    ttsService.speakQueued(cue, 1.0F, utteranceSeq++, false);
                            }
                        }
                        if (currentSegment.strikeCount<0) {
                            currentSegment.strikeCount = 0;
                        }
                        currentSegment.strikeCount++;
                    }
                    else if (hrStatus==HeartRateStatus.HR_STATUS_ABOVE_UPPER_LIMIT) {
                        if (currentHeartRate!=-1 && currentHeartRate>currentSegment.lowerLimit) {
                            int repeats = currentSegment.strikeCount-3;
                            if (repeats>0 && repeats%alertInterval==0) {
                                String cue = String.format(context.getString(R.string.type1_over_upper_template), currentHeartRate);
                                Toast.makeText(context, cue, Toast.LENGTH_LONG).show();
                                if (ttsService!=null)
                                    ttsService.speakQueued(cue, 1.0F, utteranceSeq++, false);
                            }
                            if (currentSegment.strikeCount<0) {
                                currentSegment.strikeCount = 0;
                            }
                            currentSegment.strikeCount++;
                        }
                    }
                    else if (hrStatus==HeartRateStatus.HR_STATUS_BELOW_LOWER_LIMIT && currentHeartRate!=-1 && currentHeartRate<currentSegment.upperLimit) {
                        int repeats = currentSegment.strikeCount-3;
                        if (repeats>0 && repeats%alertInterval==0) {
                            String cue = String.format(context.getString(R.string.type1_below_lower_template), currentHeartRate);
                            Toast.makeText(context, cue, Toast.LENGTH_LONG).show();
                            if (ttsService!=null)
                                ttsService.speakQueued(cue, 1.0F, utteranceSeq++, false);
                        }
                        if (currentSegment.strikeCount<0) {
                            currentSegment.strikeCount = 0;
                        }
                        currentSegment.strikeCount++;
                    }
                }
            }
        }

        // This is not an else-if, so a segment that entered cooldown earlier in this call is
        // handled on the same sample. Cooldown ends with the completion message once the current
        // time reaches the planned workout end; the segment then becomes DONE, so the message is
        // spoken only once.
        if (currentSegment.phaseStatus==PhaseStatus.PHASE_STATUS_START_COOLDOWN) {
            cancelTimers();
            result.displayIndex = 0xffff;
            String cue;
            if (currentSegment.limitType == 0 || currentSegment.limitType == 3 || currentSegment.limitType == 2) {
                if (currentTimeMs >= overallSegmentEndMs) {
                    cue = context.getString(altMessages?R.string.text_exercise_completed_alt_1:R.string.text_exercise_completed);
                    if (ttsService!=null)
                        ttsService.speakQueued(cue, 1.0F, utteranceSeq++, true);
                    currentSegment.setPhaseStatus(PhaseStatus.PHASE_STATUS_DONE);
                }
            } else if (currentSegment.limitType == 1) {
                if (stats.totalDuration >= overallSegmentEndMs) {
                    cue = context.getString(altMessages?R.string.text_exercise_completed_alt_1:R.string.text_exercise_completed);
                    if (ttsService!=null)
                        ttsService.speakQueued(cue, 1.0F, utteranceSeq++, true);
                    currentSegment.setPhaseStatus(PhaseStatus.PHASE_STATUS_DONE);
                }
            }
        }
        // Progress depends on the current segment's limit type only.
        int progress = 0;

        // Time-based progress over the whole plan is elapsed time over planned total, truncated,
        // so a total of 1800 with 450 elapsed gives 25. It stays 0 before the start and becomes
        // 100 past the end.
        if (currentSegment.limitType == 0 || currentSegment.limitType == 2) {
            totalElapsed = overallSegmentEndMs - startTimeMs - 0;
            int timeElapsed = (int) (currentTimeMs-startTimeMs);
            if (timeElapsed>0&&timeElapsed<=totalElapsed) {
                progress = (int)(((double)timeElapsed/totalElapsed)*100);
            } else if (timeElapsed>totalElapsed)
                progress = 100;
            if (currentTimeMs>=overallSegmentEndMs || currentSegment.phaseStatus==PhaseStatus.PHASE_STATUS_DONE) {
                result.finished = true;
            }
        }	else if (currentSegment.limitType == 3) {
            // Counted blocks report attempts over repeatCount + 2; with repeatCount 3 and two
            // repetitions done after the start, (1+2)/5 gives 60. Reaching 100 marks the result
            // finished.
            if (currentSegment.repeatCount>0) {
                int completedAttempts = currentTimeMs>=startTimeMs?(1+currentSegment.overCount):currentSegment.overCount;
                progress = (int)(((double)(completedAttempts)/(double)(currentSegment.repeatCount+2))*100);
                if (progress>=100)
                {
                    result.finished = true;
                }
            }
            if (currentSegment.phaseStatus==PhaseStatus.PHASE_STATUS_DONE) {
                result.finished = true;
            }
        }	else if (currentSegment.limitType == 1) {
            // Distance progress is covered distance over the target, so 2500 of 5000 gives 50;
            // DONE forces 100.
            if (currentSegment.phaseStatus!=PhaseStatus.PHASE_STATUS_DONE) {
                progress = (int) (((double)stats.totalDistance / (double)currentSegment.targetDistance) * 100);
            } else {
                progress = 100;
                result.finished = true;
            }
        } else if (currentTimeMs>=overallSegmentEndMs) {
            progress = 100;
            result.finished = true;
        }
        Logger.d(TAG,"End --------------------------------------------- ");
        // Timers are also stopped once progress is complete or while there is no heart-rate
        // reading.
        if (progress>=100||this.currentHeartRate<=0)
            cancelTimers();
        // A finished workout reports displayIndex 0xffff, overriding the segment number.
        if (result.finished)
            result.displayIndex = 0xffff;
        result.percent = progress;
        return result;
    }

    /**
     * Word that joins a checkpoint cue to what follows; the last checkpoint uses text_end instead.
     */
    private String getConnector() {
        return context.getString(R.string.text_connector);
    }

    /**
     * Only moves the segment to START_COOLDOWN; computeStatus speaks the completion message later,
     * once the planned end passes. It reads summaryEntry.trainingDegree, so summaryEntry must be
     * non-null.
     */
    private void startCooldown(TrainingSegment currentSegment) {
        final TrainingPlan.ActionItem action = summaryEntry;
        int preInfo = action.trainingDegree;
        String cue = context.getString(R.string.phase_tag_cooldown);
        currentSegment.setPhaseStatus(PhaseStatus.PHASE_STATUS_START_COOLDOWN);

    }

    private void addSegment(TrainingSegment item) {
        segments.add(item);
    }

    /**
     * Adds a cue with trigger time 0 to pendingCues; these are spoken in order through
     * setListening and the utterance callback rather than by time.
     */
    private void queueCue(int idx, String text) {
        pendingCues.add(new SpeechCue(idx, text, 0));
    }

    /**
     * Returns the first action item of the given type. If none matches, it returns the last item
     * examined, i.e. the list's final entry, and null only when the list is empty.
     */
    private TrainingPlan.ActionItem findEntryOfType(TrainingPlan.TrainingItem st, int type) {
        TrainingPlan.ActionItem result = null;
        for (int i = 0; i < st.actionItems.size(); i++) {
            result = st.actionItems.get(i);
            if (result.type == type)
                return result;
        }
        return result;
    }

    /**
     * Removes and returns the first scheduled cue, in list order, whose triggerTime is at or
     * before now, or null otherwise; update therefore speaks at most one such cue per sample.
     */
    private SpeechCue pollReadyCue(long now) {
        for (int i = 0; i < scheduledCues.size(); i++) {
            if (now >= scheduledCues.get(i).triggerTime)
                return scheduledCues.remove(i);
        }
        return null;
    }

    /**
     * pendingCues is spoken head first, and its head is removed only when the TTS reports that the
     * head's id has finished.
     */
    private ArrayList<SpeechCue> pendingCues = new ArrayList<>();
    private ArrayList<SpeechCue> scheduledCues = new ArrayList<>();
    /**
     * Built once by initSegments in plan order; computeStatus walks it with segmentIndex.
     */
    private ArrayList<TrainingSegment> segments = new ArrayList<>();

    /**
     * Sum of all segment durations, skipping -1; computeStatus adds startTimeMs to it to get the
     * planned end.
     */
    private long totalElapsed() {
        long totalElapsed = 0;
        for (int tc=0;tc<segments.size();tc++) {
            TrainingSegment pi = segments.get(tc);
            if (pi.durationMs!=-1) {
                totalElapsed += pi.durationMs;
            }
        }
        return totalElapsed;
    }

    /**
     * Builds segments from the plan's action items, choosing the layout by trainingStyle, then
     * numbers them for the UI. It takes the first free utterance id and returns the next free one
     * after queuing the opening summary line.
     */
    private int initSegments(int cueSeq, TrainingPlan.TrainingItem st) {
        WorkoutReport planner = new WorkoutReport(context, -1);
        ArrayList<WorkoutReport.ReportLine> summaryItems = planner.buildSummaryItems(st);
        // queue the first summary line of the matching type for speaking
        for (int i=0; i<summaryItems.size(); i++) {
            WorkoutReport.ReportLine item = summaryItems.get(i);
            if (item.type== WorkoutReport.itemType) {
                String msg = item.text;
                queueCue(cueSeq, msg);
                cueSeq++;
                break;
            }
        }

        findEntryOfType(st, 1);

        // Used by startCooldown; see findEntryOfType for the fallback when no type-2 entry exists.
        summaryEntry = findEntryOfType(st, 2);

        TrainingPlan.ActionItem lastPaceEntry = null;
        startTimeMs = 0;
        // In these styles, only type-3 entries become segments. An entry with conditions[2] set is
        // a distance segment; otherwise one with conditions[0] set is timed. A value of -9999 is
        // treated as not set: the field keeps -1 or the entry is skipped.
        if (st.trainingStyle==11||st.trainingStyle==4) // distance- or time-limited segments
        {
            TrainingSegment trainingTrack;
            boolean instruct = true;

            for (int tc=0; tc<st.actionItems.size(); tc++) {
                TrainingPlan.ActionItem locEntry = st.actionItems.get(tc);
                if (locEntry.type==3) {
                    if (locEntry.conditions[2]!=-9999) {
                        trainingTrack = new TrainingSegment();
                        trainingTrack.limitType = 1;
                        // A distance segment may also carry a duration; without one it stays -1
                        // and ends on distance, as handled in computeStatus.
                        trainingTrack.durationMs = locEntry.conditions[0]!=-9999 ? locEntry.conditions[0] : -1;
                        trainingTrack.targetDistance = locEntry.conditions[2];

                        trainingTrack.groupCount = locEntry.loopCount;
                        trainingTrack.groupIdx = locEntry.loopIndex;

                        if (locEntry.boundLower!=-9999)
                            trainingTrack.lowerLimit = CalorieCalculator.findPercentIndex((int) locEntry.boundLower, startIndex);
                        if (locEntry.boundUpper!=-9999)
                            trainingTrack.upperLimit = CalorieCalculator.findPercentIndex((int) locEntry.boundUpper, startIndex);

                        // Checkpoints are only built when the plan has at most three action items.
                        if (st.actionItems.size()<=3) {
                            int count = 0;
                            if (useDistance) {
                                // One checkpoint per full DISTANCE_STEP before the target: 5000
                                // gives 4 checkpoints from 1000 to 4000, 5500 gives 5 from 1000 to
                                // 5000, and 1000 or less gives none. The target must be positive,
                                // since 0 gives a count of -1 and new int[-1][2] throws
                                // NegativeArraySizeException.
                                count = (int) (trainingTrack.targetDistance / TrainingSegment.DISTANCE_STEP) - 1;
                                count += (trainingTrack.targetDistance % TrainingSegment.DISTANCE_STEP == 0 ? 0 : 1);
                                trainingTrack.checkpoints = new int[count][2];
                                for (int i = 0; i < count; i++) {
                                    trainingTrack.checkpoints[i][0] = (i + 1) * TrainingSegment.DISTANCE_STEP;
                                    trainingTrack.checkpoints[i][1] = 0;
                                }
                            } else {
                                // Same rule in whole miles: the count is the whole miles minus
                                // one, plus one if there is a fraction, so 3.1 miles gives
                                // checkpoints at 1, 2 and 3.
                                double d = DeviceUtils.kmToMiles((double)trainingTrack.targetDistance/1000);
                                count = (int) (d / TrainingSegment.PACE_STEP) - 1;
                                count += (d % TrainingSegment.PACE_STEP == 0.0 ? 0 : 1);
                                trainingTrack.checkpoints = new int[count][2];
                                for (int i = 0; i < count; i++) {
                                    trainingTrack.checkpoints[i][0] = (i + 1) * TrainingSegment.PACE_STEP;
                                    trainingTrack.checkpoints[i][1] = 0;
                                }
                            }
                        }

                        addSegment(trainingTrack);
                    }
                    else if (locEntry.conditions[0]!=-9999) {
                        trainingTrack = new TrainingSegment();
                        // speedUp is true when this entry's lower bound is above that of the
                        // previous type-3 entry; the first segment stays true.
                        if (lastPaceEntry!=null)
                            instruct = locEntry.boundLower>lastPaceEntry.boundLower;

                        trainingTrack.limitType = 0;
                        trainingTrack.durationMs = locEntry.conditions[0];
                        trainingTrack.speedUp = instruct;
                        trainingTrack.groupCount = locEntry.loopCount;
                        trainingTrack.groupIdx = locEntry.loopIndex;
                        if (locEntry.boundLower!=-9999)
                            trainingTrack.lowerLimit = CalorieCalculator.findPercentIndex((int) locEntry.boundLower, startIndex);
                        if (locEntry.boundUpper!=-9999)
                            trainingTrack.upperLimit = CalorieCalculator.findPercentIndex((int) locEntry.boundUpper, startIndex);

                        if (st.actionItems.size()<=3) {
                            // One checkpoint per full TIME_STEP before the end: 1200 gives 300,
                            // 600 and 900; 1500 gives 300 to 1200; 300 or less gives none.
                            int count = (int) (trainingTrack.durationMs / TrainingSegment.TIME_STEP) - 1;
                            count += (trainingTrack.durationMs % TrainingSegment.TIME_STEP == 0 ? 0 : 1);
                            trainingTrack.checkpoints = new int[count][2];
                            for (int i = 0; i < count; i++) {
                                trainingTrack.checkpoints[i][0] = (i + 1) * TrainingSegment.TIME_STEP;
                                trainingTrack.checkpoints[i][1] = 0;
                            }
                        }

                        addSegment(trainingTrack);
                    }
                    // In this style, only type-3 entries become the base for the next speedUp
                    // comparison.
                    lastPaceEntry = locEntry;
                }
            }
        }
        else if (st.trainingStyle==6||st.trainingStyle==12) { // time-limited segments without checkpoints
            TrainingSegment trainingTrack;
            boolean instruct = true;

            for (int tc=0; tc<st.actionItems.size(); tc++) {
                TrainingPlan.ActionItem locEntry = st.actionItems.get(tc);
                if (locEntry.type==3) {
                    trainingTrack = new TrainingSegment();
                    if (lastPaceEntry!=null)
                        instruct = locEntry.boundLower>lastPaceEntry.boundLower;

                    trainingTrack.limitType = 0;
                    trainingTrack.durationMs = locEntry.conditions[0];
                    trainingTrack.speedUp = instruct;
                    trainingTrack.groupCount = locEntry.loopCount;
                    trainingTrack.groupIdx = locEntry.loopIndex;
                    if (locEntry.boundLower!=-9999)
                        trainingTrack.lowerLimit = CalorieCalculator.findPercentIndex((int) locEntry.boundLower, startIndex);
                    if (locEntry.boundUpper!=-9999)
                        trainingTrack.upperLimit = CalorieCalculator.findPercentIndex((int) locEntry.boundUpper, startIndex);

                    addSegment(trainingTrack);
                }
                // Here lastPaceEntry is updated for every entry, so the speedUp comparison may be
                // made against an entry that is not type 3.
                lastPaceEntry = locEntry;
            }
        }
        else {  // time-limited segments and repeat blocks
            boolean instruct = true;
            int adjustedRepeatCount = 0;
            for (int tc=0; tc<st.actionItems.size(); tc++) {
                TrainingSegment trainingTrack;
                TrainingPlan.ActionItem locEntry = st.actionItems.get(tc);
                if (locEntry.type==3) {
                    trainingTrack = new TrainingSegment();
                    if (lastPaceEntry!=null)
                        instruct = (locEntry.boundLower>lastPaceEntry.boundLower);

                    trainingTrack.limitType = 0;
                    trainingTrack.speedUp = instruct;
                    trainingTrack.groupCount = locEntry.loopCount;
                    trainingTrack.groupIdx = locEntry.loopIndex;
                    trainingTrack.durationMs = locEntry.conditions[0];
                    if (locEntry.boundLower!=-9999)
                        trainingTrack.lowerLimit = CalorieCalculator.findPercentIndex((int) locEntry.boundLower, startIndex);
                    if (locEntry.boundUpper!=-9999)
                        trainingTrack.upperLimit = CalorieCalculator.findPercentIndex((int) locEntry.boundUpper, startIndex);


                    if (st.actionItems.size()<=3) {
                        int count = (int) (trainingTrack.durationMs / TrainingSegment.TIME_STEP) - 1;
                        count += (trainingTrack.durationMs % TrainingSegment.TIME_STEP == 0 ? 0 : 1);
                        trainingTrack.checkpoints = new int[count][2];
                        for (int i = 0; i < count; i++) {
                            trainingTrack.checkpoints[i][0] = (i + 1) * TrainingSegment.TIME_STEP;
                            trainingTrack.checkpoints[i][1] = 0;
                        }
                    }

                    addSegment(trainingTrack);
                } else if (locEntry.type==4) { // loop count
                    trainingTrack = new TrainingSegment();
                    trainingTrack.durationMs = locEntry.conditions[0];
                    trainingTrack.groupCount = locEntry.loopCount;
                    trainingTrack.groupIdx = locEntry.loopIndex;

                    if (locEntry.boundLower!=-9999)
                        trainingTrack.lowerLimit = CalorieCalculator.findPercentIndex((int) locEntry.boundLower, startIndex);
                    if (locEntry.boundUpper!=-9999)
                        trainingTrack.upperLimit = CalorieCalculator.findPercentIndex((int) locEntry.boundUpper, startIndex);

                    // conditions[1] is the repetition count. A positive count makes a counted
                    // block (3); otherwise the block is uncounted (2) and ends only on time.
                    adjustedRepeatCount = (int) locEntry.conditions[1];
                    trainingTrack.repeatCount = adjustedRepeatCount;
                    trainingTrack.limitType = trainingTrack.repeatCount>0?3:2;
                    addSegment(trainingTrack);
                }
                lastPaceEntry = locEntry;
            }
        }

        // UI numbering. Plain segments get consecutive numbers. A loop start (groupCount above 1,
        // groupIdx 0) plus the following segments with groupIdx 0 form a width, and the next width
        // × groupCount segments reuse the same run of numbers for each repetition. With counter 1,
        // width 2 and groupCount 3, the six segments get 1,2,1,2,1,2 and counter becomes 4.
        int counter = 1;
        for (int i = 0; i < segments.size(); i++) {
            TrainingSegment seg = segments.get(i);
            if (seg.groupCount > 1 && seg.groupIdx==0) {
                int segWidth = 1;
                for (int j = i + 1; j < segments.size(); j++) {
                    TrainingSegment ns = segments.get(j);
                    if (ns.groupIdx == 0) {
                        segWidth++;
                    } else
                        break;
                }
                int totalDuration = segWidth * seg.groupCount;
                int[] widthArray = new int[totalDuration];
                int it = 0;
                for (int it0 = 0; it0 < seg.groupCount; it0++) {
                    for (int it1 = 0; it1 < segWidth; it1++) {
                        widthArray[it] = counter + it1;
                        it++;
                    }
                }
                it = 0;
                // If fewer segments remain than the expanded loop needs, numbering stops at the
                // end of the list, and the jump in i then ends the outer loop.
                for (int j=i; j<segments.size(); j++) {
                    segments.get(j).uiDisplayIndex = widthArray[it];
                    it++;
                    if (it>=totalDuration) {
                        break;
                    }
                }
                counter += 1 + segWidth;
                i+=totalDuration-1; // next iteration will go back i++
            } else {
                seg.uiDisplayIndex = counter;
                counter++;
            }
        }
        return cueSeq;
    }

    /**
     * Metric preference from WatchSettings, set in the constructor; it chooses between metre and
     * mile checkpoints.
     */
    private boolean useDistance;

    private void applyAlarm(boolean alarm) {
    }

    /**
     * Cancels and nulls both timers, so repeated calls do nothing further.
     */
    private void cancelTimers() {
        if (cueTimer!=null) {
            cueTimer.cancel();
            cueTimer = null;
        }
        if (tickTimer!=null) {
            tickTimer.cancel();
            tickTimer = null;
        }
    }

    /**
     * Speaks a pending cue at once with its own id, which the utterance callback later matches; it
     * does nothing without a TTS service.
     */
    private void speakCue(SpeechCue cue) {
        if (ttsService==null) return;
        ttsService.speakText(cue.text, 1.0F, cue.ttsId);
    }

    /**
     * Entry point for each workout sample: releases at most one scheduled cue due at
     * event.totalDuration, then updates the coaching state and returns the result.
     */
    public CoachResult update(CalorieCalculator event) {
        SpeechCue cue = pollReadyCue(event.totalDuration);
        if (cue!=null) {
            if (ttsService!=null) {
                ttsService.speakText(cue.text, 1.0F, cue.ttsId);
            }
        }
        return computeStatus(event);
    }
    private TTSService.SpeechListener ttsCallback = new TTSService.SpeechListener() {
        @Override
        public void onReady(boolean ready) {
        }

        @Override
        public void onUtteranceFinished(String text, boolean completed) {
            int id = Integer.valueOf(text);
            if (!registered) return;
            if (pendingCues.size()>0) {
                if (pendingCues.get(0).ttsId==id)
                {
                    pendingCues.remove(0);
                    if (pendingCues.size()>0)
                        speakCue(pendingCues.get(0));
                }
            } else {
                ttsService.toggleListener(ttsCallback);
            }
        }
    };

    /**
     * Until a service is set, every speak call in this class is skipped, though phase and
     * heart-rate state still change.
     */
    public void setTtsService(TTSService svc) {
        ttsService = svc;
    }

    public void clearTtsService() {
        ttsService = null;
    }

    public TrainingPlan getWorkoutData() { return workoutData; }

    public TrainingPlan.TrainingItem getWorkoutPlan() { return workoutPlan; }

    public void pause() {
        paused = true;
    }

    /**
     * true registers the callback and starts the first pending cue. false stops speech if cues
     * remain and calls toggleListener with the callback. Cues are not removed on stop, so
     * listening again speaks the current head from its start.
     */
    public void setListening(boolean listening) {
        if (listening) {
            registered = true;
            if (ttsService!=null) {
                ttsService.addListener(ttsCallback);
            }
            if (pendingCues.size()>0)
                speakCue(pendingCues.get(0));
        }
        else {
            registered = false;
            if (ttsService!=null) {
                if (pendingCues.size()>0)
                    ttsService.stopSpeaking();
            }
            if (ttsService!=null) {
                ttsService.toggleListener(ttsCallback);
            }
        }
    }

    public void resume() {
        paused = false;
    }

    /**
     * Cancels both timers; segment and cue state are kept.
     */
    public void stop() {
        cancelTimers();
    }
}
