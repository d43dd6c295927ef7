/*
 * Turns a night of motion samples, button events and timed records into a list of sleep segments
 * labelled awake, light, deep or REM, plus an efficiency percentage. analyzeSleep drives the whole
 * path: it drops dense step bursts, rejects data that looks unworn, trims the lists to where wear
 * begins and ends, narrows them to the bounds from detectSleepBounds, then uses findGaps to find
 * quiet intervals, labels them by sliding windows, fills light sleep between them, splits light
 * sleep where button events show an awakening, and tidies the segments. updateDetectWindows must
 * run before detectSleepBounds, because it writes the static window lengths that detectSleepBounds
 * reads, and those values persist between calls. Times are seconds, and analyzeSleep edits the
 * caller's lists and sample objects in place.
 */
package com.pelvador.ilib.service;

import app.log.Logger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * All members are static; the detection window lengths are static fields, so every call to
 * analyzeSleep shares and overwrites them.
 */
public class SleepDetector {

    private static final String TAG = "m0";

    /**
     * One timed event in the input stream; the same type serves for motion samples and button
     * events, told apart by type.
     */
    public static class MotionSample {
        /**
         * time is in seconds (formatTime multiplies by 1000), and duration is both added to time
         * to get the sample's end (findGaps, detectSleepBounds) and summed as an activity weight
         * by the window checks.
         */
        public long time = -1;
        public long duration = 0;
        /**
         * These type codes are static but not final ints, while the type field is a long, so
         * comparisons rely on int-to-long widening.
         */
        public static int TYPE_UNKNOWN = 0;
        public static int TYPE_STEP = 1;
        public static int TYPE_SHORT_PRESS_BUTTON = 2;
        public static int TYPE_LONG_PRESS_BUTTON = 3;
        public long type = TYPE_UNKNOWN;
        public boolean valid = true;    // 判斷此筆運動事件是否在stoppable以後
        /**
         * A default sample has time -1, zero weight, unknown type and is marked valid.
         */
        public MotionSample() {
            time = -1;
            duration = 0;
            type = TYPE_UNKNOWN;    // 判斷運動事件的類型
            valid = true;
        }

        public MotionSample(long t, long d, long type, boolean valid) {
            time = t;
            duration = d;
            this.type = type;
            this.valid = valid;
        }
    }

    /**
     * A labelled span from start to end in seconds; the segment list in SleepResult is built from
     * these and is made contiguous only at the end of analyzeSleep.
     */
    public static class SleepSegment {
        public long start, end;
        public int state; // -1 No sleep / 0 Awaken / 1 Light / 2 Deep / 3 REM / 4 No wear
        public SleepSegment(long s, long e, int state) {
            this.start = s;
            this.end = e;
            this.state = state;
        }
        /**
         * Maps the numeric state to a label for logging; any code outside -1..4 yields UNKNOWN.
         */
        public static String stateName(int state) {
            switch(state) {
                case -1:
                    return "NO_SLEEP";
                case 0:
                    return "AWAKEN";
                case 1:
                    return "LIGHT";
                case 2:
                    return "DEEP";
                case 3:
                    return "REM";
                case 4:
                    return "NO_WEAR";
                default:
                    return "UNKNOWN";
            }
        }
        /**
         * Sorts in place by ascending start; Collections.sort is stable, so segments with equal
         * starts keep their current relative order.
         */
        public static void sortBySegmentStart(List<SleepSegment> list) {
            Collections.sort(list, new Comparator<SleepSegment>() {
                @Override
                public int compare(SleepSegment lhs, SleepSegment rhs) {
                    // The long difference is widened to double and only its sign is used, so the
                    // comparator returns -1, 0 or 1.
                    double tmp = lhs.start - rhs.start;
                    if (tmp < 0)
                        return -1;
                    else if (tmp == 0)
                        return 0;
                    return 1;
                }
            });
        }
        /**
         * Used by the final cleanup in analyzeSleep to drop segments whose length is zero or
         * negative.
         */
        long getDuration() {
            return end - start;
        }
    }

    /**
     * Holds the output: segments in time order after analyzeSleep finishes, startTime set to the
     * first sleep candidate (-1 if never set), and efficiency as a percentage.
     */
    public static class SleepResult {
        public ArrayList<SleepSegment> segments;
        public long startTime;
        public double efficiency;

        public SleepResult() {
            this.segments = new ArrayList<SleepSegment>();
            this.startTime = -1;
            this.efficiency = 0f;
        }
    }

    // 運動樣本時間範圍
    public static class TimeRange {
        /**
         * Inclusive bounds in seconds; the default constructor marks both as -1 for unset.
         */
        public long start, end;
        public TimeRange() {
            start = -1;
            end = -1;
        }

        public TimeRange(long s, long e) {
            start = s;
            end = e;
        }
    };

    // 睡眠起始點距資料開頭的最小偏移 (秒)
    static int minWearOffsetSec = 60;

    /**
     * The start window is 480 s wide at most, and the summed weight of samples inside it must
     * reach 160 for detectSleepBounds to keep pushing the start later.
     */
    static int maxDetectStartWindowSec = 8*60;
    static int startWindowWeight = 8*20;

    /**
     * The end window is 300 s wide at most and needs a summed weight of 100 to keep pulling the
     * end earlier.
     */
    static int maxDetectEndWindowSec = 5*60;
    static int endWindowWeight = 1*100;

    // 睡眠時間下限，若總長不超過這個值，使用開始結束時間即可，否則將啟動自動偵測的功能
    static int minSleepDurationSec = 2*60*60;

    /**
     * 偵測睡眠開始的時間窗長度，依資料長度動態賦值。
     */
    private static int mAutoDetectStartTimeWindow  = maxDetectStartWindowSec;

    /**
     * 偵測睡眠結束的時間窗長度，依資料長度動態賦值。
     */
    private static int mAutoDetectEndTimeWindow  = maxDetectEndWindowSec;

    // 依照傳入樣本長度，自動調整win0 / win1 長度。
    public static void updateDetectWindows(ArrayList<MotionSample> samples) {
        // 若樣本不足最低限度，直接離開
        if (samples == null || samples.size() < 2)
            return;
        // 取得資料總時間跨度
        MotionSample lastSample = samples.get(samples.size() - 1);
        // With fewer than two samples the method returned above, leaving window lengths from any
        // earlier call unchanged.
        MotionSample tStart = samples.get(0);
        // The span runs from the first sample's time to the last sample's end. The window becomes
        // one minute per whole hour of data, at least 60 s and capped: for a 3 h span diffHr is 3,
        // below both caps (8 and 5), so both windows are 180 s; for 6 h the start window is 360 s
        // and the end window hits its 300 s cap; anything under 2 h gives 60 s.
        int diff = (int)(lastSample.time + lastSample.duration - tStart.time);
        final int ONE_HR = 60*60;
        // 取得資料總長的小時數
        int diffHr = diff / ONE_HR;
        // 用來設定win0的上限
        final int MAX_WIN0_HR = maxDetectStartWindowSec / 60;
        // 用來設定win1的上限
        final int MAX_WIN1_HR = maxDetectEndWindowSec / 60;
        // 設定win0長度，若資料總長不超過1小時，則使用60為win0長度，若小於win0上限，則使用小時數*60，否則使用上限值
        mAutoDetectStartTimeWindow = diffHr <= 1 ? 60 : (diffHr < MAX_WIN0_HR ? diffHr * 60 : maxDetectStartWindowSec);
        // 設定win1長度，若資料總長不超過1小時，則使用60為win1長度，若小於win1上限，則使用小時數*60，否則使用上限值
        mAutoDetectEndTimeWindow   = diffHr <= 1 ? 60 : (diffHr < MAX_WIN1_HR ? diffHr * 60 : maxDetectEndWindowSec);
        // 紀錄log，用於工程測試
        Logger.logf(TAG, "mAutoDetectStartTimeWindow -> %d (H:%d)", mAutoDetectStartTimeWindow, diffHr);
        // Logging only; the results live in the static fields.
        Logger.logf(TAG, "mAutoDetectEndTimeWindow -> %d (H:%d)", mAutoDetectEndTimeWindow, diffHr);
    }

    /**
     * 收集起始時間落在指定區間內的所有樣本範圍
     * @param list 要搜尋的所有資料
     * @param start 區間開始時間
     * @param end 區間結束時間
     * @return 每個起始時間落在區間內的樣本範圍
     */
    public static ArrayList<TimeRange> collectRangesInWindow(ArrayList<MotionSample> list, long start, long end) {
        // Each sample whose start time lies in [start, end] inclusive gives one range, even if its
        // end runs past the window; callers use only the count of ranges.
        ArrayList<TimeRange> ranges = new ArrayList<TimeRange>();

        if (list != null && list.size() > 0) {

            for(int i = 0; i < list.size(); ++i) { // O(n)

                MotionSample cur = list.get(i);

                long curEnd = cur.time + cur.duration;

                // 截取 start ~ end 的範圍內運動區間
                if (cur.time >= start && cur.time <= end) {
                    // The range keeps the sample's full end, not clipped to the window.
                    ranges.add(new TimeRange(cur.time, curEnd));
                }
            }
        }

        return ranges;
    }

    /**
     * 資料總長不超過 minSleepDurationSec 時，直接使用資料的開始與結束時間；
     * 否則在開始時間窗內仍有足夠動作時持續向後推移開始點，
     * 在結束時間窗內仍有足夠動作時持續向前推移結束點。
     *
     * @param samles
     * @return long[2], {StartTime, EndTime}, [0] < [1]；無資料時傳回 null
     */
    public static long[] detectSleepBounds(ArrayList<MotionSample> samles) {

        // The array is allocated before the empty check, but an empty or null list returns null
        // rather than this array.
        long[] time = new long[2];
        if (samles == null || samles.size() < 1)
            return null;

        MotionSample s_start = samles.get(0);
        MotionSample s_end   = samles.get(samles.size() - 1);

        // Span from the first sample's start to the last sample's end, in seconds.
        long duration = s_end.time + s_end.duration - s_start.time;

        // Only spans strictly longer than two hours (7200 s) are searched; a span of exactly 7200
        // s takes the short path and keeps the data's own bounds.
        if (duration > minSleepDurationSec) {

            // The start window begins at the first sample and has the length set by
            // updateDetectWindows.
            long detect_start = s_start.time;
            long detect_end   = detect_start + mAutoDetectStartTimeWindow;

            // 開始時間窗內仍有足夠動作時，向後推移
            while (hasSustainedSteps(samles, detect_start, detect_end, startWindowWeight)) {
                // The window moves one second per step and each test rescans the whole list, so
                // long active stretches cost many passes. The loop ends at the latest when the
                // window passes the last sample's time, because hasSustainedSteps fails once the
                // window is not covered by data.
                detect_start++;
                detect_end++;
            }

            // The end window is anchored at the last sample's start time, not at its end, and
            // slides back one second per step until its weight drops below 100 or it reaches
            // before the first sample.
            long end_detect_end   = s_end.time;
            long end_detect_start = end_detect_end - mAutoDetectEndTimeWindow;

            // 結束時間窗內仍有足夠動作時，向前推移
            while (hasSustainedSteps(samles, end_detect_start, end_detect_end, endWindowWeight)) {
                end_detect_start--;
                end_detect_end--;
            }

            Logger.log(TAG, "Detect Start = " + detect_start + "->" + formatTime(detect_start));
            Logger.log(TAG, "Detect End = " + end_detect_end + "->" + formatTime(end_detect_end));

            time[0] = detect_start;
            time[1] = end_detect_end;

            // If the pushed start reached or passed the pulled end, detection is abandoned and the
            // full data span is used instead.
            if (time[0] >= time[1]) {
                Logger.log(TAG, "Error: time[0] ->" + time[0] + " >= time[1] -> " + time[1]);
                time[0] = s_start.time;
                time[1] = s_end.time + s_end.duration;
            }
        } else {
            Logger.log(TAG, "Sleep Duration too short -> " + duration);
            time[0] = s_start.time;
            time[1] = s_end.time + s_end.duration;
        }

        return time;
    }
    // 找到符合起始區段，並回傳起始點的時間戳記
    static private long findCandidateStart(ArrayList<TimeRange> ranges,
                                           ArrayList<MotionSample> events,
                                           long start2, long end2,
                                           long minWindow, long extendStep_sec, long extendStep_weight) {

        // Returns the start of the first range, in list order, that lies wholly inside [start2,
        // end2], lasts at least minWindow seconds, and has fewer than extendStep_weight events
        // starting within extendStep_sec of its start; -1 if none does. With the defaults a gap
        // must be 600 s or longer with fewer than 3 events in its first 900 s.
        long entrance_sleep = -1;

        // 逐一檢查各休眠區間
        if (ranges != null && ranges.size() > 0) {

            // The first range that passes all checks wins, so the ranges should be in time order
            // for this to mean the earliest candidate.
            for(int i = 0; i < ranges.size(); ++i) {
                TimeRange range = ranges.get(i);

                // 只檢查落在指定時間區段內的休眠區間
                if (range.start < start2 || range.end > end2)
                    continue;

                long span = range.end - range.start;

                // 忽略 Candidate 長度小於條件的區間
                if (span < minWindow)
                    continue;

                // 以區間開始時間為起始點
                long start_window = range.start;
                // 用特定秒數為待檢查視窗
                long end_window   = start_window + extendStep_sec;
                // 若視窗內的事件超過設定的門檻，本區段可忽略
                ArrayList<TimeRange> result_events = SleepDetector.collectRangesInWindow(events, start_window, end_window);

                // Events are counted from the range start, so events after the gap ends but inside
                // the window also count against it.
                if (result_events.size() >= extendStep_weight) {
                    continue;
                }

                entrance_sleep = range.start;
                break;
            }
        }

        return entrance_sleep;
    }

    // 根據累計步數檢查是否滿足最低步數條件
    static private boolean hasEnoughStepsInRange(ArrayList<MotionSample> samples, long start, long end, long neededSteps) {

        // Sums the duration weight of every sample whose time lies in [start, end] inclusive and
        // returns true as soon as the sum reaches neededSteps; an empty or null list, or no
        // samples in range, gives false.
        if (samples != null && samples.size() > 0) {
            MotionSample cur;
            long totalValue = 0;
            for(int i = 0; i < samples.size(); ++i) {
                cur = samples.get(i);

                if (cur.time < start || cur.time > end) {
                    continue;
                } else {
                    // Sample order does not matter here because every sample is examined; the
                    // early return only saves work.
                    totalValue += cur.duration;
                    if (totalValue >= neededSteps)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the samples inside [start, end] carry at least neededWeight in total and the
     * window lies within the data: the first sample must not start after the window start and the
     * last sample must not start before the window end.
     */
    static private boolean hasSustainedSteps(ArrayList<MotionSample> list, long start, long end, long neededWeight) {

        // The scan assumes samples are in ascending time order: reaching any sample after the
        // window ends the search with false.
        if (list != null && list.size() > 0) {
            long sum = 0;
            MotionSample cur;
            for(int i = 0; i < list.size(); ++i) { // O(n)

                cur = list.get(i);

                // 視窗必須完全落在資料範圍內，否則不成立
                if (cur.time > end) {
                    // Any sample past the window end means no later sample can add weight, so the
                    // window failed.
                    return false;
                }

                // The last-sample check comes first, so a single-sample list is tested only
                // against the window end, never against the window start.
                if (i >= list.size() - 1) {
                    if (cur.time < end) {
                        return false;
                    }
                } else if (i == 0) {
                    // A window starting before the first sample is not covered by data, which
                    // stops detectSleepBounds from sliding its end window earlier than the data.
                    if (start < cur.time) {
                        return false;
                    }
                }

                // Example: window 1000–1480 with samples of weight 100 at 1100 and 70 at 1200
                // reaches 170 at the second sample, which meets the start threshold of 160.
                if (cur.time >= start && cur.time <= end) {
                    sum += cur.duration;
                    if (sum >= neededWeight) {
                        return true;
                    }
                } else {
                    continue;
                }
            }
        }
        return false;
    }

    // 找出無任何資訊的區間。
    static public ArrayList<TimeRange> findGaps(ArrayList<MotionSample> list, long timeScope_sec) {
        // Returns each quiet interval between consecutive samples, measured from the end of the
        // earlier sample (time plus duration) to the start of the next; samples are taken in list
        // order, so they should be sorted by time.
        ArrayList<TimeRange> gaps = new ArrayList<TimeRange>();
        // 檢查每一筆資料之間的時間差
        // 若發現差異達到 timeScope_sec，則加入到結果
        if (list != null && list.size() > 0) {
            MotionSample cur, last;

            long gap_start;
            long gap_end;

            for (int i = 1; i < list.size(); ++i) {

                last = list.get(i - 1);
                cur  = list.get(i);

                // Overlapping samples give a negative gap and are never reported.
                gap_start = last.time + last.duration;
                gap_end   = cur.time;

                // The test is inclusive: with timeScope_sec 600, samples ending at 1000 and
                // starting at 1600 yield the range 1000–1600.
                if (gap_end - gap_start >= timeScope_sec) {
                    gaps.add(new TimeRange(gap_start, gap_end));
                }
            }
        }
        return gaps;
    }

    /**
     * Tuning values for one analysis; analyzeSleep builds a fresh instance with these defaults on
     * each call.
     */
    public static class SleepConfig {
        // 啟動判斷的最少步數
        public long minSteps = 5;

        // 允許最大無資料時間跨度
        public long maxGapSec = 420*60;
        /**
         * Minimum quiet length for a gap to count in the first findGaps pass and in the candidate
         * search.
         */
        public long minGapSec = 10*60;

        // 找尋睡眠開始時，要求至少有此時間的IDLE時間，做為候選
        public long minWindowSec = 10*60;
        // 接著用此秒數為視窗，檢查候選區間起始至窗尾內的事件
        public long windowSec = 15*60;
        // 視窗內事件數達到此值時，放棄該候選
        public long maxMovesPerWindow = 3;
        // 深眠 / REM 判斷的時間窗長度
        public long minSegmentLenSec = 20*60;
        // 時間窗內的步數權重門檻
        public long activityWeight = 5;

        // 淺睡區間內判斷醒來的時間窗長度
        public long extendStepSec       = 4*60;
        // 視窗內事件數達到此值時，判定為醒來
        public long awakenMinEvents     = 8;


        /////////////////////////////// process s2
        public long insertBeforeCriteriaSec     = 20*60;
        /**
         * Widths used in step [6]: the light segment inserted after an awake one, and the widths
         * taken from deep or REM neighbours.
         */
        public long insertBeforeMinSec          = 10*60;
        public long insertBetweenMinSec         = 5*60;
        public long insertBetweenDeepMinSec     = 10*60;
        public long insertBetweenRemMinSec      = 10*60;

        /**
         * Prints fixed labels that do not match the field names, one value per line, ending with a
         * blank line; minSteps and maxGapSec are not printed.
         */
        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("NON_VIBRATE_DURATION = ").append(minGapSec).append("\n");
            b.append("FALL_ASLEEP_DECIDE_MIN_TIME = ").append(minWindowSec).append("\n");
            b.append("FALL_ASLEEP_EXTEND_MIN_TIME = ").append(windowSec).append("\n");
            b.append("FALL_ASLEEP_EXTEND_STEP_WEIGHT = ").append(maxMovesPerWindow).append("\n");
            b.append("DEEP_TIME_WINDOW = ").append(minSegmentLenSec).append("\n");
            b.append("DEEP_TIME_MIN_CRITERIA_SEC = ").append(activityWeight).append("\n");
            b.append("AWAKEN_CRITERIA_MIN_TIME = ").append(extendStepSec).append("\n");
            b.append("AWAKEN_CRITERIA_MIN_STEP_EVENT = ").append(awakenMinEvents).append("\n");
            b.append("S2_INSERT_BEFORE_CRITERIA_TIME = ").append(insertBeforeCriteriaSec).append("\n");
            b.append("S2_INSERT_BEFORE_MIN_TIME = ").append(insertBeforeMinSec).append("\n");
            b.append("S2_INSERT_BETWEEN_MIN_TIME = ").append(insertBetweenMinSec).append("\n");
            b.append("S2_INSERT_BETWEEN_DEEP_MIN_TIME = ").append(insertBetweenDeepMinSec).append("\n");
            b.append("S2_INSERT_BETWEEN_REM_MIN_TIME = ").append(insertBetweenRemMinSec);

            return b.append("\n\n").toString();
        }
    }

    // 檢查區間內的事件數是否達到門檻，或區間內含按鈕事件。
    static private boolean hasQualifyingEvent(ArrayList<MotionSample> events, long start, long end, long numLimit) {

        // Counts events starting in [start, end] inclusive; true once the count reaches numLimit,
        // or as soon as any in-range event is a short or long button press, so one press is enough
        // regardless of numLimit.
        if (events != null && events.size() > 0) {
            long matched = 0;
            for(int i = 0; i < events.size(); ++i) {
                MotionSample cur = events.get(i);
                if (cur.time >= start && cur.time <= end) {
                    matched++;
                    if (matched >= numLimit) {
                        return true;

                    // 區間內只要有按鈕事件，直接回傳有效
                    } else if (cur.type == SleepDetector.MotionSample.TYPE_SHORT_PRESS_BUTTON || cur.type == SleepDetector.MotionSample.TYPE_LONG_PRESS_BUTTON) {
                        // The press test runs only while the count is below the limit, which is
                        // harmless because reaching the limit already returned true.
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Has an empty body; analyzeSleep calls it after each awakening split.
     */
    public static void notifyResult(SleepResult result) {
    }

    /**
     * Converts seconds to milliseconds and formats in the JVM's default time zone; a new formatter
     * is built per call.
     */
    static public String formatTime(long time) {
        Date t = new Date(time * 1000);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return f.format(t);
    }

    /**
     * 複製 valid 為 false 的樣本。
     * @return
     */
    static public ArrayList<MotionSample> copyValidSamples(ArrayList<MotionSample> origin) {

        // Keeps only samples whose valid flag is false, as new MotionSample objects, so changes to
        // the copies do not touch the originals.
        ArrayList<MotionSample> copy = new ArrayList<MotionSample>();

        if (origin != null && origin.size() > 0) {
            for(int i = 0; i < origin.size(); ++i) {

                MotionSample cur = origin.get(i);

                // Samples marked valid are skipped here.
                if (cur.valid)
                    continue;

                MotionSample tmp = new MotionSample(cur.time, cur.duration, cur.type, cur.valid);
                copy.add(tmp);
            }
        }
        return copy;
    }

    /**
     * Main entry point. samples must not be null, and lists are expected in ascending time order.
     * When wear trimming applies, samples, buttons and records are cleared and refilled in place,
     * and some sample times are shifted, so the caller sees those changes.
     */
    public static SleepResult analyzeSleep(ArrayList<MotionSample> samples,
                                           ArrayList<MotionSample> buttons,
                                           ArrayList<TrackRecord> records) {

        // These are the caller's own list objects, not copies, until they are replaced by filtered
        // lists after bound detection.
        ArrayList<MotionSample> sampleList = samples;
        ArrayList<MotionSample> eventList = buttons;
        ArrayList<TrackRecord> hrmList;

        // Fewer than half a kept sample per hour of data is treated as the device not being worn.
        final double MIN_MOVEMENT_PER_HR = 0.5;

        // With two or fewer samples the burst filter and wear checks are skipped, and the records
        // are replaced by an empty list so they cannot reach the 30-record threshold.
        if (samples.size() > 2) {
            // ALARM：濾除疑似鬧鐘造成的密集步數事件
            ArrayList<MotionSample> tmpAry = new ArrayList<MotionSample>();
            int size = samples.size();
            int i = 0;
            // Builds tmpAry from the samples minus any run of step events that looks like a burst;
            // the original list is not changed by this loop.
            while(i < size) {
                MotionSample st = samples.get(i);
                if(st.type == MotionSample.TYPE_STEP) {
                    Date m = new Date(st.time * 1000);
                    Logger.logf(TAG, "SLP_ALARM:     check ... (%d) - %d/%d/%d %d:%d:%d ... TYPE_STEP (%d)", i, m.getYear()+1900, m.getMonth()+1, m.getDate(), m.getHours(), m.getMinutes(), m.getSeconds(), 1);

                    // A run starts at this step sample and is tracked by its first and last time
                    // and its length.
                    long firstTime = st.time;
                    long lastTime = st.time;
                    int count = 1;

                    int j = i + 1;
                    while(j < size) {
                        st = samples.get(j);

                        // The run continues while each next sample is also a step within 4 s of
                        // the previous one; the first non-step sample or larger gap ends it.
                        if(st.type == MotionSample.TYPE_STEP && st.time - lastTime <= 4) {
                            count++;

                            m = new Date(st.time * 1000);
                            Logger.logf(TAG, "SLP_ALARM:     check ... (%d) - %d/%d/%d %d:%d:%d ... TYPE_STEP (%d)", j, m.getYear()+1900, m.getMonth()+1, m.getDate(), m.getHours(), m.getMinutes(), m.getSeconds(), count);

                            j += 1;
                            lastTime = st.time;
                        } else {
                            m = new Date(st.time * 1000);

                            String TYPE_STR = "UNKNOW_TYPE";
                            if(st.type == MotionSample.TYPE_UNKNOWN) TYPE_STR = "TYPE_MOVEMENT";
                            else if(st.type == MotionSample.TYPE_STEP) TYPE_STR = "TYPE_STEP";
                            else if(st.type == MotionSample.TYPE_SHORT_PRESS_BUTTON) TYPE_STR = "TYPE_SHORT_PRESS_BUTTON";
                            else if(st.type == MotionSample.TYPE_LONG_PRESS_BUTTON) TYPE_STR = "TYPE_LONG_PRESS_BUTTON";

                            Logger.logf(TAG, "SLP_ALARM:     check ... (%d) - %d/%d/%d %d:%d:%d ... %s ==> BREAK;", j, m.getYear()+1900, m.getMonth()+1, m.getDate(), m.getHours(), m.getMinutes(), m.getSeconds(), TYPE_STR);

                            break;
                        }
                    }

                    long distance = lastTime - firstTime;
                    // A run is dropped when it has at least 6 steps, spans no more than count + 5
                    // s, and has 0.5 to 1.6 steps per second. Example: 10 steps over 8 s gives 8 ≤
                    // 15 and 1.25 per second, so the run is dropped. Six steps in the same second
                    // give distance 0 and an infinite rate, so they are kept.
                    if(count >= 6 && distance <= count + 5) {
                        double f = count / (double)distance;

                        if (0.5 <= f && f <= 1.6) {
                            Logger.logf(TAG, "SLP_ALARM:     maybe is ALARM (count:%d, duration:%d sec.)(freq:%f) --> DROP: [%d] ~ [%d]", count, distance, f, i, (j-1));

                            // Resumes at index j, the first sample after the run, so every member
                            // of a dropped run is left out of tmpAry.
                            i = j - 1;
                            i++;
                            continue;
                        } else {
                            Logger.logf(TAG, "SLP_ALARM:     not ALARM (count:%d, duration:%d sec.)(freq:%f) --> SKIP", count, distance, f);
                        }
                    } else {
                        Logger.logf(TAG, "SLP_ALARM:     not ALARM (count:%d, duration:%d sec.) --> SKIP", count, distance);
                    }
                }

                // st may have been advanced by the inner loop, so the current sample is read
                // again; only sample i is kept and i advances by one, so the remaining members of
                // a kept run are each checked as a new run start.
                st = samples.get(i);
                Date m = new Date(st.time * 1000);

                String TYPE_STR = "UNKNOW_TYPE";
                if(st.type == MotionSample.TYPE_UNKNOWN) TYPE_STR = "TYPE_MOVEMENT";
                else if(st.type == MotionSample.TYPE_STEP) TYPE_STR = "TYPE_STEP";
                else if(st.type == MotionSample.TYPE_SHORT_PRESS_BUTTON) TYPE_STR = "TYPE_SHORT_PRESS_BUTTON";
                else if(st.type == MotionSample.TYPE_LONG_PRESS_BUTTON) TYPE_STR = "TYPE_LONG_PRESS_BUTTON";

                Logger.logf(TAG, "SLP_ALARM:     (%d) - %d/%d/%d %d:%d:%d ... %s", i, m.getYear()+1900, m.getMonth()+1, m.getDate(), m.getHours(), m.getMinutes(), m.getSeconds(), TYPE_STR);

                tmpAry.add(st);

                i++;
            }

            // Fewer than two samples left after filtering means no wear.
            int size1 = tmpAry.size();
            if(size1 < 2) {
                SleepResult result = new SleepResult();
                result.segments.add(new SleepSegment(-1, -1, 4/* no wear */));
                return result;
            }

            // firstItem and lastItem are the same objects as in the caller's sample list, so
            // moving their times below also changes the caller's samples.
            MotionSample firstItem = tmpAry.get(0);
            final int t_movmnt_amount_last_idx = size1 - 1;
            MotionSample lastItem = tmpAry.get(t_movmnt_amount_last_idx);

            // Example: 3 kept samples spread over 8 h give 0.375 per hour, below 0.5, so the
            // result is no wear. A zero span skips this test.
            double distance_hr = (lastItem.time - firstItem.time) / 3600.0;
            if(distance_hr > 0) {
                double f = (double)size1 / distance_hr;
                if(f < MIN_MOVEMENT_PER_HR) {
                    Logger.logf(TAG, "movement's frequency:%f < MIN_MOVEMENT_PER_HR:%f ==> NO_WEAR", f, MIN_MOVEMENT_PER_HR);
                    SleepResult result = new SleepResult();
                    result.segments.add(new SleepSegment(-1, -1, 4/* no wear */));
                    return result;
                }
            }

            // 當前連續動作區間的起始位置
            int t_segment_bgn_idx = -1;
            // 區間內累計的動作權重
            long t_segment_multiplier = 0;
            // 下一個區間的起始位置，用雙指標演算法
            int t_segment_next_bgn_idx = 1;
            // 當前區間的結束時間
            long t_segment_end_time = 0;
            // 判定有配戴所需的最少動作權重
            final long t_segment_multiplier_integer_threshold = 5;

            // Searches for the first 10-minute window whose summed weight reaches 5, which is
            // taken as the moment wear begins. A window opens at a sample and collects samples
            // starting before its end; when a sample falls outside, the window is judged and, if
            // too light, the search jumps to the first sample at least 60 s after the window's
            // opening sample. Index 0 is never summed because the loop starts at 1.
            for(int idx = 1; idx < size1; ++idx) {

                MotionSample sample = tmpAry.get(idx);

                if(t_segment_bgn_idx == -1) {

                    // 下一個區間至少從 1 分鐘後開始
                    long t_next_time = sample.time + 60;
                    // The next-window index only moves forward across windows, so each sample is
                    // passed over once by this inner scan; if no sample is 60 s later it ends at
                    // size1.
                    while(t_segment_next_bgn_idx < size1) {
                        MotionSample t_next_first_sample = tmpAry.get(t_segment_next_bgn_idx);
                        if(t_next_first_sample.time < t_next_time) {
                            t_segment_next_bgn_idx++;
                            continue;
                        }

                        Date m = new Date(t_next_first_sample.time * 1000);
                        Logger.logf(TAG, "+++ %d/%d/%d %d:%d:%d ... (nextIdx:%d)(bgnIdx:%d)(actionWeightVal=%d)", m.getYear()+1900, m.getMonth()+1, m.getDate(), m.getHours(), m.getMinutes(), m.getSeconds(), t_segment_next_bgn_idx, t_segment_bgn_idx, t_segment_multiplier);
                        break;
                    }

                    // 區間長度為 10 分鐘
                    t_segment_end_time = sample.time + 600;
                    // Remembers where this window began; after the loop it marks the detected
                    // start of wear, or the last window tried if none qualified.
                    t_segment_bgn_idx = idx;
                }

                // The last sample is never added, which forces the final window to be judged when
                // the loop reaches it.
                if(sample.time < t_segment_end_time && idx != t_movmnt_amount_last_idx) {
                    t_segment_multiplier += sample.duration;

                    String evntStr = "TYPE_SHORT_PRESS_BUTTON";
                    if(sample.type == MotionSample.TYPE_UNKNOWN) evntStr = "TYPE_MOVEMENT";
                    else if(sample.type == MotionSample.TYPE_STEP) evntStr = "TYPE_STEP";
                    else if(sample.type == MotionSample.TYPE_LONG_PRESS_BUTTON) evntStr = "TYPE_LONG_PRESS_BUTTON";

                    Date m = new Date(sample.time * 1000);
                    Logger.logf(TAG, "   (%d) %s --> %d/%d/%d %d:%d:%d ... (+ %d, actionWeightVal = %d)", idx, evntStr, m.getYear()+1900, m.getMonth()+1, m.getDate(), m.getHours(), m.getMinutes(), m.getSeconds(), sample.duration, t_segment_multiplier);

                } else {

                    // The sample that closed the window is not counted. Example: samples at
                    // 22:00:00, 22:03:00 and 22:07:00 with weights 2, 2 and 1, followed by one at
                    // 22:12:00, reach 5, so wear starts at 22:00:00.
                    if(t_segment_multiplier >= t_segment_multiplier_integer_threshold) {
                        MotionSample t_first_sample = tmpAry.get(t_segment_bgn_idx);

                        Date m = new Date(t_first_sample.time * 1000);
                        Logger.logf(TAG, "==> find WEAR QBand --> %d/%d/%d %d:%d:%d ... (i:%d)(bgnIdx:%d)(actionWeightVal:%d > %d)", m.getYear()+1900, m.getMonth()+1, m.getDate(), m.getHours(), m.getMinutes(), m.getSeconds(), idx, t_segment_bgn_idx, t_segment_multiplier, t_segment_multiplier_integer_threshold);
                        break;
                    }
                    // Stops when no further window can be formed.
                    if(idx == t_movmnt_amount_last_idx || t_segment_next_bgn_idx >= t_movmnt_amount_last_idx) {

                        Logger.logf(TAG, "==> finial (total count:%d) --> (i:%d)(nextIdx:%d)(actionWeightVal=%d)", size1, idx, t_segment_next_bgn_idx, t_segment_multiplier);
                        break;
                    }
                    // The loop's ++idx then lands exactly on the next window's first sample.
                    idx = t_segment_next_bgn_idx - 1;

                    // 重算區間
                    t_segment_bgn_idx = -1;
                    // Resets the window so the next iteration opens a new one.
                    t_segment_multiplier = 0;
                }
            }

            // 進出時間與實際動作時間的容許差異 (5 分鐘)
            final long noWearTreStp = 300;

            // 確認使用者進入狀況
            MotionSample mtninfo_bgn = tmpAry.get(t_segment_bgn_idx); // 使用者實際開始有動作的區間
            // The original start is kept so it can be restored if trimming leaves too short a
            // span.
            long originEnterTime = firstItem.time;
            boolean setLatestStartTime = false;
            // When wear begins more than 300 s after the first kept sample, the start is moved to
            // the wear window's first sample.
            if(mtninfo_bgn.time - originEnterTime > noWearTreStp) {
                firstItem.time = mtninfo_bgn.time;

                Date m = new Date(firstItem.time * 1000);
                Logger.logf(TAG, "change >>> ENTER_SLEEP_TIME to %d/%d/%d %d:%d:%d", m.getYear()+1900, m.getMonth()+1, m.getDate(), m.getHours(), m.getMinutes(), m.getSeconds());
                setLatestStartTime = true;
            }

            // The second-to-last kept sample; if the last sample lies more than 300 s after it,
            // the last sample is treated as outside wear. Example: previous sample 06:00, last
            // 06:30, a gap of 1800 s, so the end moves to 06:00.
            MotionSample mtninfo_seg_pre = tmpAry.get(size1 - 2); // 最後一個動作的前一個動作
            boolean setLatestEndTime = false;
            if(lastItem.time - mtninfo_seg_pre.time > noWearTreStp) {
                lastItem.time = mtninfo_seg_pre.time;

                Date m = new Date(lastItem.time * 1000);
                Logger.logf(TAG, "change <<< LEAVE_SLEEP_TIME to %d/%d/%d %d:%d:%d", m.getYear()+1900, m.getMonth()+1, m.getDate(), m.getHours(), m.getMinutes(), m.getSeconds());
                setLatestEndTime = true;
            }

            hrmList = records;
            if(setLatestStartTime || setLatestEndTime) {
                // If trimming left 300 s or less, only the start is restored; an end that was
                // pulled back stays pulled back.
                if(lastItem.time - firstItem.time <= noWearTreStp) {
                    Logger.logf(TAG, "### Sleep Duration too short (< %d sec.) --> no found WEAR time ###", noWearTreStp);

                    firstItem.time = originEnterTime;

                    Date m = new Date(firstItem.time * 1000);
                    Logger.logf(TAG, "    --> modify >>> ENTER_SLEEP_TIME to %d/%d/%d %d:%d:%d", m.getYear()+1900, m.getMonth()+1, m.getDate(), m.getHours(), m.getMinutes(), m.getSeconds());
                }

                // The trimmed bounds, inclusive, applied to samples, button events and records
                // alike.
                long minTime = firstItem.time;
                long maxTime = lastItem.time;

                // Copy, clear, refill: the filtered content is written back into the very lists
                // the caller passed in.
                ArrayList<MotionSample> t_origin_movntInfos = new ArrayList<MotionSample>();
                t_origin_movntInfos.addAll(sampleList);
                sampleList.clear();
                int t_originSize = t_origin_movntInfos.size();
                for(int t_idx = 0; t_idx < t_originSize - 1; ++t_idx) {
                    MotionSample sample = t_origin_movntInfos.get(t_idx);
                    if(sample.time >= minTime && sample.time <= maxTime) {
                        sampleList.add(sample);
                    }
                }

                ArrayList<MotionSample> t_origin_evntInfos = new ArrayList<MotionSample>();
                t_origin_evntInfos.addAll(eventList);
                eventList.clear();
                t_originSize = t_origin_evntInfos.size();
                for(int t_idx = 0; t_idx < t_originSize - 1; ++t_idx) {
                    MotionSample sample = t_origin_evntInfos.get(t_idx);
                    if(sample.time >= minTime && sample.time <= maxTime) {
                        eventList.add(sample);
                    }
                }

                // Records are filtered by their time the same way as samples.
                ArrayList<TrackRecord> t_origin_hrmInfos = new ArrayList<TrackRecord>();
                t_origin_hrmInfos.addAll(hrmList);
                hrmList.clear();
                t_originSize = t_origin_hrmInfos.size();
                for(int t_idx = 0; t_idx < t_originSize - 1; ++t_idx) {
                    TrackRecord sample = t_origin_hrmInfos.get(t_idx);
                    if(sample.time >= minTime && sample.time <= maxTime) {
                        hrmList.add(sample);
                    }
                }
            }

            int movmntSize = sampleList.size();

            // When the start was trimmed, the first remaining sample is moved 300 s earlier,
            // giving a five-minute margin before the first worn activity; the object is changed in
            // place.
            MotionSample bgnSample = sampleList.get(0);
            if(setLatestStartTime) {
                bgnSample.time -= noWearTreStp;
            }

            Date m = new Date(bgnSample.time * 1000);
            Logger.logf(TAG, "[BGN_SLEEP] >>> ENTER_SLEEP_TIME to %d/%d/%d %d:%d:%d", m.getYear()+1900, m.getMonth()+1, m.getDate(), m.getHours(), m.getMinutes(), m.getSeconds());

            // Likewise the last remaining sample is moved 300 s later when the end was trimmed.
            MotionSample endSample = sampleList.get(movmntSize - 1);
            if(setLatestEndTime) {
                endSample.time += noWearTreStp;
            }
            m = new Date((endSample.time) * 1000);
            Logger.logf(TAG, "[END_SLEEP] <<< LEAVE_SLEEP_TIME to %d/%d/%d %d:%d:%d", m.getYear()+1900, m.getMonth()+1, m.getDate(), m.getHours(), m.getMinutes(), m.getSeconds());
        } else {
            // Records are dropped entirely here so they cannot mark the data as worn.
            hrmList = new ArrayList<TrackRecord>();
            Logger.log(TAG, "no motion event --> ignore HRM info ==> !!! SLEEP_STATE.NO_WEAR !!!");
        }

        /**
         * 該天是否有HRM資料佔有最低門檻的30筆
         */
        boolean isHrmArriveMin = false;

        // Counts records whose time lies between the first and last sample times inclusive; 30 of
        // them set the flag and stop the count.
        long t_arrive_counter = 0;
        long t_arrive_least_min = 30;
        // An empty sample list throws inside this block; the exception is swallowed and the flag
        // stays false.
        try {
            long t_datasetMinTime = sampleList.get(0).time;
            long t_datasetMaxTime = sampleList.get(sampleList.size() - 1).time;
            for(int i = 0; i < hrmList.size(); ++i) {
                long t_time = hrmList.get(i).time;

                if(t_time >= t_datasetMinTime && t_time <= t_datasetMaxTime) {

                    t_arrive_counter++;

                    if(t_arrive_counter >= t_arrive_least_min) {
                        isHrmArriveMin = true;
                        break;
                    }
                }
            }

        } catch(Exception e) {}

        // Must run before detectSleepBounds, which reads the window lengths this sets.
        updateDetectWindows(sampleList);

        // Null only when sampleList is empty.
        long[] iTmStmps = detectSleepBounds(sampleList);

        if(iTmStmps == null) {
            return new SleepResult();
        }

        // 開始時間往前取到前一筆樣本
        long lastTime = sampleList.get(0).time;
        // Moves the start back to the time of the sample just before the first sample at or after
        // the detected start. Example: samples at 100, 200 and 300 with a start of 250 give 200.
        // If the first sample already qualifies, the start becomes that sample's time; if none
        // does, it is unchanged.
        for(int m = 0; m < sampleList.size(); ++m) {
            long cur = sampleList.get(m).time;

            if(cur >= iTmStmps[0]) {
                iTmStmps[0] = lastTime;
                break;
            }
            lastTime = cur;
        }

        // From here on the analysis uses new lists holding only samples and events inside the
        // bounds, inclusive; the caller's lists are no longer touched.
        ArrayList<MotionSample> samples2 = new ArrayList<SleepDetector.MotionSample>();
        ArrayList<MotionSample> events2 = new ArrayList<SleepDetector.MotionSample>();

        for(int i = 0; i < sampleList.size(); ++i) {
            MotionSample sample = sampleList.get(i);
            if(sample.time >= iTmStmps[0] && sample.time <= iTmStmps[1])
                samples2.add(sample);
        }

        for(int i = 0; i < eventList.size(); ++i) {
            MotionSample event = eventList.get(i);
            if(event.time >= iTmStmps[0] && event.time <= iTmStmps[1])
                events2.add(event);
        }

        sampleList = samples2;
        eventList = events2;

        // 檢查 Condition
        SleepConfig c = new SleepConfig();

        // Sums the weight of unknown-type samples only, which the logs call movement; steps and
        // presses do not count.
        long counter = 0;
        for(int i = 0; i < sampleList.size(); ++i) {
            MotionSample cur = sampleList.get(i);
            if(MotionSample.TYPE_UNKNOWN == cur.type) {
                counter += cur.duration;
            }
        }

        // Below 5 movement weight, and without 30 records, the night is reported as no wear.
        if(counter < c.minSteps && !isHrmArriveMin) {
            SleepResult skip = new SleepResult();
            skip.segments.add(new SleepSegment(-1, -1, 4/* no wear */));
            return skip;
        }

        // Any two consecutive samples 7 h (25200 s) or more apart, without enough records, also
        // mean no wear.
        long t = 0;
        for(int i = 1; i < sampleList.size(); ++i) {
            MotionSample pre = sampleList.get(i - 1);
            if (t == 0)
                t = pre.time;
            // 若兩筆紀錄的時間差過大，且沒有足夠的HRM資料，則設定為 No wear
            if (sampleList.get(i).time - pre.time >= c.maxGapSec && !isHrmArriveMin) {
                SleepResult skip = new SleepResult();
                skip.segments.add(new SleepSegment(-1, -1, 4/* no wear */));
                return skip;
            }
        }

        // Normal path begins: result collects segments, which are sorted and cleaned at the end.
        SleepResult result = new SleepResult();

        // [1] 找到所有足夠長度的休眠區間
        ArrayList<TimeRange> ranges = SleepDetector.findGaps(sampleList, c.minGapSec);
        // No quiet gap of 10 minutes or more anywhere means one awake segment covering all the
        // data.
        if (ranges.size() <= 0) {
            MotionSample s0 = sampleList.get(0);
            MotionSample sn = sampleList.get(sampleList.size() - 1);
            result.segments.add(new SleepSegment(s0.time, sn.time + sn.duration, 0));
            return result;
        }

        for(int k = 0; k < ranges.size(); ++k) {
            TimeRange range = ranges.get(k);
        }

        // The whole data span, from the first sample's start to the last sample's end, bounds the
        // candidate search.
        long sleep_time_bgn = sampleList.get(0).time;
        long lastest_sample = sampleList.get(sampleList.size() - 1).time + sampleList.get(sampleList.size() - 1).duration;

        // [T1] 找到起始判斷點
        long firstCandidateStartTime =
                findCandidateStart(ranges, eventList, sleep_time_bgn, lastest_sample, c.minWindowSec, c.windowSec, c.maxMovesPerWindow);

        // Without a candidate the first gap's start is used. A candidate less than 60 s after the
        // first sample is pushed to 60 s after it; example: first sample 23:00:00, candidate
        // 23:00:30, giving 23:01:00.
        if(firstCandidateStartTime == -1) {
            firstCandidateStartTime = ranges.get(0).start;

        } else if(firstCandidateStartTime - sampleList.get(0).time < minWearOffsetSec ) {
            firstCandidateStartTime = sampleList.get(0).time + minWearOffsetSec;
        }

        // startTime keeps this value even if step [2] later finds an earlier start.
        result.startTime = firstCandidateStartTime;

        // [T1]: 第一個 SLEEP SEGMENT (清醒)
        SleepSegment firstSegment = new SleepSegment(sampleList.get(0).time, firstCandidateStartTime, 0);
        // The night opens with an awake segment up to the sleep start; step [2] may shorten it.
        result.segments.add(firstSegment);

        // The copy holds only samples flagged as not valid; gaps between them feed steps [2] and
        // [3].
        ArrayList<MotionSample> sampleList_copy = copyValidSamples(sampleList);
        copyValidSamples(eventList);

        // [2] 用複製的樣本再找一次起始點，若更早則採用
        ArrayList<TimeRange> validRanges = SleepDetector.findGaps(sampleList_copy, c.minGapSec);
        long newStartTime;
        // A candidate from the copied samples is accepted only if it is positive and earlier than
        // the first candidate; then the opening awake segment ends there instead.
        if (validRanges != null && validRanges.size() > 0
                && (newStartTime = findCandidateStart(validRanges, eventList, sleep_time_bgn, lastest_sample, c.minWindowSec, c.windowSec, c.maxMovesPerWindow)) != -1
                && newStartTime > 0 && newStartTime < firstCandidateStartTime) {
            firstSegment.end = newStartTime;
        } else {
            newStartTime = firstCandidateStartTime;
        }

        // [3] 以平均休眠區間長度為門檻，重新切割休眠區間
        boolean useAllSamples;
        // If the copied samples give gaps they are used for step [3]; otherwise all samples are
        // used, and if even those give no gap the whole span becomes one awake segment.
        if(validRanges != null && validRanges.size() > 0) {
            useAllSamples = false;
        } else {
            validRanges = SleepDetector.findGaps(sampleList, c.minGapSec);
            if(validRanges == null || validRanges.size() <= 0) {
                MotionSample s0 = sampleList.get(0);
                MotionSample sn = sampleList.get(sampleList.size() - 1);
                result.segments.add(new SleepSegment(s0.time, sn.time + sn.duration, 0));
                return result;
            }
            useAllSamples = true;
        }

        // Average gap length becomes the threshold for sleep ranges. Example: gaps of 900, 1500
        // and 3600 s sum to 6000; over 3 gaps that is 2000 s, so only gaps of 2000 s or more
        // count. Integer division rounds down.
        long allGapTime = 0;
        for(int k = 0; k < validRanges.size(); ++k) {

            TimeRange range = validRanges.get(k);

            allGapTime += (range.end - range.start);
        }

        // count is at least one here, because an empty list returned above.
        int count = validRanges.size();
        long minNonActiveInternal = allGapTime / count;

        validRanges.clear();
        // Sleep ranges come from the same list that produced the average, so they are the
        // longer-than-average gaps.
        ArrayList<TimeRange> sleepRanges = SleepDetector.findGaps(useAllSamples ? sampleList : sampleList_copy, minNonActiveInternal);

        if(sleepRanges != null && sleepRanges.size() > 0) {
            for(int k = 0; k < sleepRanges.size(); ++k) {
                TimeRange range = sleepRanges.get(k);
            }

            if(sleepRanges.size() > 0) {
                // If the sleep start falls inside the first sleep range, the range is trimmed to
                // start there; if it falls before, a light segment fills the time until the range;
                // if it falls after the range's end, nothing changes.
                TimeRange first = sleepRanges.get(0);
                long firstStart = first.start;
                if(newStartTime > firstStart && newStartTime <= first.end) {
                    first.start = newStartTime;
                } else if(newStartTime < firstStart) {
                    /// 在 range 之前插入一段淺睡區間
                    SleepSegment sleepSeg = new SleepSegment(newStartTime, firstStart, 1);
                    result.segments.add(sleepSeg);
                }
            }

            // [4] 在每個休眠區間內判定深眠(2) / REM(3)
            int rangeIdx = 0;
            // Each sleep range is labelled as deep (2) or REM (3) pieces, and the time between
            // ranges becomes light sleep (1).
            while(rangeIdx < sleepRanges.size()) {
                TimeRange range = sleepRanges.get(rangeIdx);

                // The sliding window moves 60 s per step.
                int W = 60;
                long end2 = range.end;
                long start2 = range.start;
                long span = end2 - start2;
                // For ranges of at least 20 minutes a 1200 s window slides across the range; a
                // window whose sample weight reaches 5 is REM, otherwise deep. A change of label
                // closes the running segment at the current window start. Example: a 3600 s range
                // is tested at window starts 0, 60, ... 2400 s into it, which is 41 windows.
                if(span >= c.minSegmentLenSec) {
                    long st = start2 + c.minSegmentLenSec;

                    int state = -1;
                    long typ_bgn = -1;
                    long rangeEnd;
                    do {
                        // 時間窗內步數達到門檻為 REM，否則為深眠
                        boolean bVal = hasEnoughStepsInRange(sampleList, start2, st, c.activityWeight);
                        if(bVal) {
                            if(state == -1) {
                                typ_bgn = start2;
                                state = 3;
                            } else if(state != 3 && state == 2) {
                                result.segments.add(new SleepSegment(typ_bgn, start2, 2));
                                typ_bgn = start2;
                                state = 3;
                            }
                        } else if(state != -1) {
                            // Only a switch from REM to deep closes a segment; the first quiet
                            // window starts deep without closing anything.
                            if(state != 2 && state == 3) {
                                result.segments.add(new SleepSegment(typ_bgn, start2, 3));
                                typ_bgn = start2;
                                state = 2;
                            }
                        } else {
                            typ_bgn = start2;
                            state = 2;
                        }

                        start2 += W;
                        st += W;
                        rangeEnd = range.end;

                    } while(st <= rangeEnd);

                    // The running label is closed at the range end, so the last piece covers
                    // whatever the final windows did not.
                    if(typ_bgn < rangeEnd) {
                        if(state == 2) {
                            result.segments.add(new SleepSegment(typ_bgn, rangeEnd, 2));
                        } else if(state == 3) {
                            result.segments.add(new SleepSegment(typ_bgn, rangeEnd, 3));
                        }
                    }
                } else {
                    // 區間不足一個時間窗，則依長度比例換算步數門檻
                    double scaleRatio = c.activityWeight / (double)c.minSegmentLenSec;
                    // Short ranges scale the threshold by length: 5 per 1200 s. Example: 900 s
                    // gives 3.75, truncated to 3; 100 s gives 0.42, raised to the minimum of 1.
                    double testNumber = scaleRatio * span;
                    boolean bVal = hasEnoughStepsInRange(sampleList, start2, end2, testNumber < 1.0 ? 1L : (long)testNumber);
                    SleepSegment tmp;
                    if(bVal) {
                        tmp = new SleepSegment(range.start, range.end, 3);
                    } else {
                        tmp = new SleepSegment(range.start, range.end, 2);
                    }
                    result.segments.add(tmp);
                }

                // After each range, a light segment fills from the last added segment's end to the
                // next range's start when there is a gap.
                rangeIdx++;
                if(rangeIdx <= sleepRanges.size() - 1) {
                    SleepSegment l = result.segments.get(result.segments.size() - 1);
                    TimeRange n = sleepRanges.get(rangeIdx);

                    if(l.end < n.start) {
                        /// 兩個 range 之間插入一段淺睡區間
                        SleepSegment sleepSeg = new SleepSegment(l.end, n.start, 1);
                        result.segments.add(sleepSeg);
                    }
                }
            }

            // A trailing light segment runs from the last segment's end to the end of the last
            // sample.
            SleepSegment s0 = result.segments.get(result.segments.size() - 1);
            MotionSample sn = sampleList.get(sampleList.size() - 1);
            if(s0.end < sn.time + sn.duration) {
                /// 最後一個 range 之後插入一段淺睡區間
                SleepSegment sleepSeg = new SleepSegment(s0.end, sn.duration + sn.time, 1);
                result.segments.add(sleepSeg);
            }

            // [5] 在淺睡區間內，尋找可能醒來的地方。
            for(int i = 0; i < result.segments.size(); ++i) {
                // Only light segments are searched for awakenings; after any split the scan
                // restarts from the first segment.
                SleepSegment s = result.segments.get(i);

                if(s.state == 1) {

                    long start2 = s.start;

                    // Light segments of at least 240 s are checked with a 240 s window sliding by
                    // 60 s; a window with 8 or more button events, or any press, marks an
                    // awakening.
                    if (s.end - start2 >= c.extendStepSec) {
                        long st = start2 + c.extendStepSec;

                        do {
                            // 若 start2 ~ st 區間內有 awakenMinEvents 以上事件
                            if(hasQualifyingEvent(eventList, start2, st, c.awakenMinEvents)) {
                                // 從 ranges 中判斷是否有符合的candidate出現
                                long candidate = findCandidateStart(ranges, eventList, start2, s.end, c.minWindowSec, c.windowSec, c.maxMovesPerWindow);

                                // 將目前淺睡區間的結尾，修正為醒來區間的開頭
                                long oldEnd = s.end;
                                // The light segment now ends where the awakening window starts;
                                // the awake and remaining light pieces are inserted right after
                                // it.
                                s.end = start2;

                                // a candidate at start2 would leave the awakening empty and be found again
                                if(candidate == -1 || candidate == start2) {
                                    // With no later candidate, the awakening lasts exactly the
                                    // window; otherwise it lasts until the next sleep candidate.
                                    SleepSegment awaken = new SleepSegment(start2, st, 0);
                                    result.segments.add(i + 1, awaken);
                                    SleepSegment light = new SleepSegment(st, oldEnd, 1);
                                    result.segments.add(i + 2, light);
                                } else {
                                    SleepSegment awaken = new SleepSegment(start2, candidate, 0);
                                    result.segments.add(i + 1, awaken);
                                    SleepSegment light = new SleepSegment(candidate, oldEnd, 1);
                                    result.segments.add(i + 2, light);
                                }

                                notifyResult(result);
                                // Setting i to -1 makes the loop restart at 0, because inserting
                                // segments shifted the indices.
                                i = -1;
                                break;
                            } else {
                                start2 += 60;
                                st += 60;
                            }
                        } while(st <= s.end);

                    } else {

                        // Light segments shorter than 240 s are checked minute by minute with a
                        // limit of 60 events, so in practice a button press inside the minute is
                        // what marks an awakening.
                        long st = start2 + 60;
                        do {
                            // A segment shorter than 60 s is never split.
                            if(st > s.end) {
                                break;
                            }
                            // 短淺睡區間內，以 1 分鐘為視窗檢查事件
                            if(hasQualifyingEvent(eventList, start2, st, 60)) {

                                long candidate = findCandidateStart(ranges, eventList, start2, s.end, c.minWindowSec, c.windowSec, c.maxMovesPerWindow);

                                long oldEnd = s.end;
                                s.end = start2;

                                // Same split as the long-segment case, with the one-minute window
                                // as the default awakening length.
                                if(candidate == -1 || candidate == start2) {
                                    SleepSegment awaken = new SleepSegment(start2, st, 0);
                                    result.segments.add(i + 1, awaken);
                                    SleepSegment light = new SleepSegment(st, oldEnd, 1);
                                    result.segments.add(i + 2, light);
                                } else {
                                    SleepSegment awaken = new SleepSegment(start2, candidate, 0);
                                    result.segments.add(i + 1, awaken);
                                    SleepSegment light = new SleepSegment(candidate, oldEnd, 1);
                                    result.segments.add(i + 2, light);
                                }

                                notifyResult(result);
                                i = -1;
                                break;

                            } else {
                                start2 += 60;
                                st += 60;
                            }
                        } while(st <= s.end);
                    }
                }
            }


            // [6]. 在相鄰狀態之間插入淺睡區間
            if(c.insertBeforeCriteriaSec > 0) {

                // For each sleep range, adjusts boundaries between a segment inside the range and
                // the segment before it.
                for(int range_idx = 0; range_idx < sleepRanges.size(); ++range_idx) {

                    TimeRange range = sleepRanges.get(range_idx);
                    // Tracks the last segment found inside the range, used for the five-minute
                    // light padding after the loop.
                    int lastSegIdx = 0;
                    for(int idx2 = 0; idx2 < result.segments.size(); ++idx2) {
                        SleepSegment second = result.segments.get(idx2);
                        // Only segments lying wholly inside the range and not first in the list
                        // are adjusted.
                        if(second.start >= range.start && second.end <= range.end && idx2 != 0) {

                            SleepSegment first = result.segments.get(idx2 - 1);
                            long firstEnd = first.end;
                            long firstLen = firstEnd - first.start;
                            // After an awake segment, or a light segment of 20 minutes or less, a
                            // following segment of at least 10 minutes gets a light margin.
                            // Example: awake ends 01:00 before deep 01:00–01:30, giving light
                            // 01:00–01:10 and deep 01:10–01:30.
                            if( (first.state == 1 && firstLen <= c.insertBeforeCriteriaSec) ||
                                    first.state == 0) {

                                long secondStart = second.start;
                                if(second.end - secondStart >= c.insertBeforeMinSec) {

                                    if(first.state == 0) {
                                        SleepSegment mi = new SleepSegment(firstEnd, firstEnd + c.insertBeforeMinSec, 1);
                                        result.segments.add(idx2, mi);

                                        second.start += c.insertBeforeMinSec;

                                    } else if(second.state == 1) {
                                        // Between two light segments the shared boundary moves 10
                                        // minutes later instead of inserting anything.
                                        first.end = firstEnd + c.insertBeforeMinSec;
                                        second.start = secondStart + c.insertBeforeMinSec;
                                    }
                                }


                            } else if( (first.state == 2 && second.state == 3) ||
                                    (first.state == 3 && second.state == 2) ) {

                                // At a deep/REM boundary the lengths of both sides decide which
                                // side gives up time for a light gap; a side not of that state
                                // keeps -1 and so never counts as long enough.
                                long deepDuration;
                                long remDuration;
                                if(first.state == 2) {
                                    deepDuration = firstLen;
                                    remDuration = -1;
                                } else if(first.state == 3) {
                                    remDuration = firstLen;
                                    deepDuration = -1;
                                } else {
                                    deepDuration = -1;
                                    remDuration = -1;
                                }

                                if(second.state == 2) {
                                    deepDuration = second.end - second.start;
                                } else if(second.state == 3) {
                                    remDuration = second.end - second.start;
                                }

                                // When both sides reach 10 minutes, each gives half of 300 s (150
                                // s). Example: deep ends at 02:00, so deep ends at 01:57:30, light
                                // runs to 02:02:30 and REM starts then.
                                if(deepDuration >= c.insertBetweenDeepMinSec &&
                                        remDuration >= c.insertBetweenRemMinSec) {

                                    // 兩邊都夠長，各讓出一半
                                    long middleWidth = c.insertBetweenMinSec / 2;
                                    first.end = firstEnd - middleWidth;
                                    second.start = middleWidth + second.start;
                                    SleepSegment mi = new SleepSegment(first.end, second.start, 1);
                                    result.segments.add(idx2, mi);

                                } else if((first.state == 2 && deepDuration >= c.insertBetweenDeepMinSec) ||
                                        (first.state == 3 && remDuration >= c.insertBetweenRemMinSec)) {

                                    // 由前一個區間讓出
                                    first.end = firstEnd - c.insertBetweenMinSec;
                                    SleepSegment light = new SleepSegment(first.end, second.start, 1);
                                    result.segments.add(idx2, light);

                                } else if((second.state == 2 && deepDuration >= c.insertBetweenDeepMinSec) ||
                                        (second.state == 3 && remDuration >= c.insertBetweenRemMinSec)) {

                                    // 由後一個區間讓出
                                    second.start += c.insertBetweenMinSec;
                                    SleepSegment light = new SleepSegment(firstEnd, second.start, 1);
                                    result.segments.add(idx2, light);
                                }
                            }

                            // Records the index of the last in-range segment examined for this
                            // range.
                            lastSegIdx = idx2;
                        }
                    }

                    // 深眠或REM之後的淺睡總長小於 5 分鐘時，從前一個狀態補足到5分鐘。
                    if(lastSegIdx <= result.segments.size() - 2) {
                        // If the segment after it is light, follows deep or REM and lasts 300 s or
                        // less, the boundary moves back so the light part lasts 300 s, provided
                        // the earlier segment is long enough. Example: light of 180 s needs 120 s
                        // from the preceding segment.
                        SleepSegment first  = result.segments.get(lastSegIdx);
                        SleepSegment second = result.segments.get(lastSegIdx + 1);

                        int firstType = first.state;

                        if((firstType == 2 || firstType == 3) && second.state == 1) {

                            long oldDur = second.end - second.start;
                            long firstEnd = first.end;
                            long durFirst = firstEnd - first.start;
                            long targetDur = 5*60;

                            if(oldDur <= targetDur) {
                                long shift = targetDur - oldDur;
                                if(durFirst >= shift) {
                                    second.start = first.end = firstEnd - shift;
                                }
                            }
                        }
                    }
                }
            }

            // 最後一段淺睡夠短且前一段為清醒時，併入清醒
            if(result.segments.size() >= 2) {
                // A final light segment of 10 minutes or less after an awake one is merged into
                // the awake segment.
                SleepSegment finial = result.segments.get(result.segments.size() - 1);
                SleepSegment lastLeve1 = result.segments.get(result.segments.size() - 2);
                if(finial.state == 1 && lastLeve1.state == 0) {
                    long finialEnd = finial.end;
                    if(finialEnd - finial.start <= 10 * 60) {
                        lastLeve1.end = finialEnd;

                        result.segments.remove(result.segments.size() - 1);
                    }
                }
            }

            // 移除長度等於0的區段
            int listSize = result.segments.size();
            // Removes zero-length segments; each removal restarts the scan from index 0.
            for(int i = 0; i < listSize; ++i) {
                SleepSegment segment = result.segments.get(i);
                if(segment.end == segment.start) {
                    result.segments.remove(i);
                    listSize -= 1;
                    i = -1;
                }
            }

            // 相鄰且狀態相同的區段進行合併
            listSize = result.segments.size();
            // Merges touching neighbours with the same state, the later one taking the earlier's
            // start; each merge restarts the scan at index 1.
            for(int i = 1; i < listSize; ++i) {
                SleepSegment preS  = result.segments.get(i - 1);
                SleepSegment nextS = result.segments.get(i);
                if(preS.end == nextS.start && preS.state == nextS.state) {
                    nextS.start = preS.start;
                    result.segments.remove(i - 1);
                    listSize -= 1;
                    i = 0;
                }
            }

            // Deep and REM time together count as restful time for efficiency.
            long deepTotalSecond = 0;
            for(int i = 0; i < result.segments.size(); ++i) {
                SleepSegment s = result.segments.get(i);
                if(s.state == 2 ||
                        s.state == 3) {
                    deepTotalSecond += s.end - s.start;
                }
            }

            // The span is taken between the first and last segments as the list stands before
            // sorting.
            long fullTime = result.segments.get(result.segments.size() - 1).end - result.segments.get(0).start;

            // Example: 5 h of deep plus REM over an 8 h span gives 62.5. A zero span makes the
            // division produce NaN or infinity rather than throw, since it is done in double.
            result.efficiency = ((deepTotalSecond / (double)fullTime) * 100);

            // After sorting, each segment's end is set to the next one's start, which removes
            // overlaps and holes; the last segment keeps its own end.
            int segmentSize = result.segments.size();
            if(segmentSize > 1) {
                // 先依開始時間排序
                SleepSegment.sortBySegmentStart(result.segments);

                // 將前一個結束時間設定為下一個的開始時間
                SleepSegment curSegment = result.segments.get(0);
                for(int i = 1; i < segmentSize; ++i) {
                    SleepSegment nextSeg = result.segments.get(i);
                    curSegment.end = nextSeg.start;
                    curSegment = nextSeg;
                }
            }

            // 捨棄長度為0的區段，並與狀態相同的下一個區段合併
            ArrayList<SleepSegment> clean_segments = new ArrayList<SleepSegment>();
            // Segments with no positive length are dropped; a kept segment whose next neighbour
            // has the same state takes that neighbour's end.
            for(int i = 0; i < segmentSize; ++i) {
                SleepSegment segment = result.segments.get(i);
                long duration = segment.getDuration();
                if(duration > 0) {

                    // 嘗試合併後一個內容
                    if(i + 1 < segmentSize) {
                        SleepSegment nxtSegment = result.segments.get(i + 1);
                        if(segment.state == nxtSegment.state) {
                            segment.end = nxtSegment.end;
                        }
                    }

                    clean_segments.add(segment);
                }
            }

            // When cleanup changed the count, both lists are logged for comparison.
            if(segmentSize != clean_segments.size()) {
                Logger.log(TAG, "[SLP_ALEX]: --- MERGE ---");
                for(int i = 0; i < segmentSize; ++i) {
                    SleepSegment segment = result.segments.get(i);

                    Date m1 = new Date(segment.start * 1000);
                    Date m2 = new Date(segment.end * 1000);

                    String state = SleepSegment.stateName(segment.state);

                    Logger.logf(TAG, "[SLP_ALEX]: %d/%d/%d %d:%d:%d ~ %d/%d/%d %d:%d:%d - ( %d(sec), %s)", m1.getYear()+1900, m1.getMonth()+1, m1.getDate(), m1.getHours(), m1.getMinutes(), m1.getSeconds(), m2.getYear()+1900, m2.getMonth()+1, m2.getDate(), m2.getHours(), m2.getMinutes(), m2.getSeconds(), segment.getDuration(), state);

                }
                Logger.log(TAG, "[SLP_ALEX]: ---");
                int cleanSize = clean_segments.size();
                for(int i = 0; i < cleanSize; ++i) {
                    SleepSegment segment = clean_segments.get(i);

                    Date m1 = new Date(segment.start * 1000);
                    Date m2 = new Date(segment.end * 1000);

                    String state = SleepSegment.stateName(segment.state);

                    Logger.logf(TAG, "[SLP_ALEX]: %d/%d/%d %d:%d:%d ~ %d/%d/%d %d:%d:%d - ( %d(sec), %s)", m1.getYear()+1900, m1.getMonth()+1, m1.getDate(), m1.getHours(), m1.getMinutes(), m1.getSeconds(), m2.getYear()+1900, m2.getMonth()+1, m2.getDate(), m2.getHours(), m2.getMinutes(), m2.getSeconds(), segment.getDuration(), state);
                }
                Logger.log(TAG, "[SLP_ALEX]: --- END FIX: BUG#77494 ---");
            }
            // The cleaned list replaces the segments before returning.
            result.segments = clean_segments;
            return result;
        }

        // Reached only when no sleep ranges were found; the whole span becomes one awake segment.
        MotionSample s0 = sampleList.get(0);
        MotionSample sn = sampleList.get(sampleList.size() - 1);
        result.segments.add(new SleepSegment(s0.time, sn.time + sn.duration, 0));
        return result;
    }
}
