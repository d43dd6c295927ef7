/*
 * Plots heart rate against a training plan's zone segments, for either a recorded workout on a
 * given day or a live session, under a five-bar summary of time spent in each zone. onResume
 * records the fragment as the active instance and schedules refreshData on a worker handler, which
 * runs loadData there and then posts updateViews to the main handler. Touches and horizontal
 * scrolling go through updateForX and updateCursor, which turn a pixel into a chart value, build a
 * label with buildLabel and move the detail panel. In live mode addLivePoint feeds samples and
 * slides the visible window, and touches are consumed without effect. The static
 * PlanAttr.rawUnits, set in loadData, chooses seconds or distance as the x axis for the whole
 * chart.
 */
package com.pelvador.ilife.ui.training_plan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.log.Logger;
import app.util.CommonUtils;

import com.pelvador.ilib.service.CalorieCalculator;
import com.pelvador.ilib.storage.ActivityStats;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.WorkoutEntry;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.TimeViewUtils;
import com.pelvador.ilife.ui.inspect.InspectUtils;
import com.pelvador.ilife.ui.inspect.TimeChartView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TrainingChartFragment extends Fragment implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnLayoutChangeListener {
   private static final String TAG = TrainingChartFragment.class.getName();
   /**
    * Picks the color scheme in updateViews: true gives a white content background with black zone
    * texts, false gives a black background with white texts.
    */
   boolean dayMode;
   /**
    * Heart-rate samples for the chart; after stepSize is set, rebuildFiltered derives the set that
    * is shown, up to a given limit.
    */
   PlanAttr.DataPool dataPool;
   boolean chartEnabled;
   private View rootView;
   private View contentView;
   private PlanHeartZoneView heartZoneView;
   View scrollView;
   private View scaleView;
   private ProgressBar progressBar;
   private ViewGroup detailPanel;
   private TextView valueText;
   private TextView labelText;
   private View chartFrame;
   private View emptyView;
   private LinearLayout summaryLayout;
   private ViewTreeObserver.OnScrollChangedListener scrollListener;
   private int liveFinishTime;
   /**
    * Five summary buckets built from seven zone times: zones 0 and 1 are summed, 2, 3 and 4 each
    * get their own bucket, and 5 and 6 are summed.
    */
   private long[] zoneDurations;
   /**
    * For each of the five buckets, index 0 holds the formatted value and index 1 its unit.
    */
   private TextView[][] valueTexts;
   private View[] barViews;
   private View backgroundView;
   private int dayId;
   boolean touching;
   /**
    * A gesture that starts with a y below this is passed on to other views; once touching is true
    * it no longer applies.
    */
   int minTouchY;
   /**
    * Visible span in chart units: 1500 on the time axis, otherwise 3 in live mode and 5 when
    * showing a recorded day.
    */
   int timeLimit;
   PlanAttr.ZoneSegments plan;
   PlanAttr.Day trainingInfo;
   /**
    * Left edge of the live window in chart units; it moves forward by 600 on the time axis or by 2
    * on the distance axis each time the window slides.
    */
   int shift;
   long trainingInfoId;
   int lastScrollX;
   float lastTouchX;
   private long workoutId;
   private boolean liveMode;
   /**
    * Sum of all seven zone times, used as the denominator for the bar heights.
    */
   private long totalCount;
   private boolean hasPoint;
   /**
    * Set by scheduleRefresh and cleared when refreshData starts.
    */
   private boolean pending;
   /**
    * A negative value means no scale is pending; in that case the scroll listener hides the chart
    * frame and the empty view.
    */
   double pendingScale;
   /**
    * Weak reference to the fragment that resumed most recently; a scheduled refresh runs only if
    * it still points at the fragment that scheduled it.
    */
   private static WeakReference<TrainingChartFragment> activeInstance;

   public TrainingChartFragment() {
      this.dayMode = true;
      this.shift = 0;
      this.dataPool = new PlanAttr.DataPool();
      this.chartEnabled = true;
      this.pendingScale = -1.0D;
      // -1 means the live session has not yet passed the plan's total distance.
      this.liveFinishTime = -1;
      this.zoneDurations = new long[5];
      this.valueTexts = new TextView[5][2];
      this.barViews = new View[5];
   }

   /**
    * Builds a fragment for one day of a stored plan; the data is loaded on the first resume.
    */
   public static TrainingChartFragment newForDay(long trainingInfoId, int dayId) {
      TrainingChartFragment fragment = new TrainingChartFragment();
      fragment.trainingInfoId = trainingInfoId;
      fragment.dayId = dayId;
      return fragment;
   }

   /**
    * Builds a live fragment for today's day number; the session id is used as the plan id that
    * loadData looks up.
    */
   public static TrainingChartFragment newLive(long sessionId, boolean dayMode) {
      TrainingChartFragment fragment = new TrainingChartFragment();
      fragment.trainingInfoId = sessionId;
      fragment.dayId = CommonUtils.getTodayDayNumber();
      fragment.liveMode = true;
      fragment.dayMode = dayMode;
      return fragment;
   }

   /**
    * Runs on the worker thread. It loads the day and its segments, picks the axis and span, and
    * for a recorded day loads the zone times and samples and filters them.
    */
   private void loadData() {
      if (this.trainingInfoId != -1L) {
         this.trainingInfo = PlanAttr.findDay(this.trainingInfoId, this.dayId);
      }

      if (this.trainingInfo != null) {
         this.plan = PlanAttr.buildSegments(this.trainingInfo, true);
      }

      int bookedTotalDurationSecs;
      // Clamps segment end times to the live finish time, which is restored from saved state, so a
      // recreated fragment draws the same cut-off plan.
      if (this.liveMode && this.liveFinishTime != -1 && this.plan != null) {
         int i = 0;

         for(bookedTotalDurationSecs = this.plan.size(); i < bookedTotalDurationSecs; ++i) {
            PlanAttr.Segment segI = this.plan.get(i);
            segI.endTime = Math.min(segI.endTime, this.liveFinishTime);
         }
      }

      if (this.plan != null) {
         // A plan with no total distance is plotted by time; live mode always uses time.
         PlanAttr.rawUnits = this.plan.totalDistance == 0;
      }

      if (this.liveMode) {
         PlanAttr.rawUnits = true;
      }

      if (this.liveMode) {
         this.timeLimit = PlanAttr.rawUnits ? 1500 : 3;
      } else {
         this.timeLimit = PlanAttr.rawUnits ? 1500 : 5;
      }

      if (!this.liveMode) {
         // This path expects findDay to have returned a day; its workout id of -1 means nothing
         // was recorded.
         long workoutId = this.trainingInfo.getWorkoutId();
         if (workoutId != -1L) {
            DataManager dataManager = new DataManager(this.getContext());
            // The record type code passed here follows the axis, one value for time and another
            // for distance.
            List<WorkoutEntry> hrSamples = dataManager.getRecordsByDate(workoutId, PlanAttr.rawUnits ? 1103 : 1203);
            List zoneTimes = CalorieCalculator.loadHrZoneTimes(dataManager, workoutId, PlanAttr.dayNumberOf(workoutId));
            // Example: zone times [10,20,30,40,50,60,70] give buckets [30,30,40,50,130], and the
            // loop below gives a totalCount of 280.
            if (zoneTimes != null && zoneTimes.size() == 7) {
               this.zoneDurations[0] = ((Integer)zoneTimes.get(0)).intValue() + ((Integer)zoneTimes.get(1)).intValue();
               this.zoneDurations[1] = ((Integer)zoneTimes.get(2)).intValue();
               this.zoneDurations[2] = ((Integer)zoneTimes.get(3)).intValue();
               this.zoneDurations[3] = ((Integer)zoneTimes.get(4)).intValue();
               this.zoneDurations[4] = ((Integer)zoneTimes.get(5)).intValue() + ((Integer)zoneTimes.get(6)).intValue();
            }

            // Reset before summing, so totalCount stays 0 when no valid seven-entry list is
            // returned.
            this.totalCount = 0L;
            if (zoneTimes != null && zoneTimes.size() == 7) {
               for (int i = 0; i < 7; ++i) {
                  this.totalCount += (long)((Integer)zoneTimes.get(i)).intValue();
               }
            }

            // Clears the old points first so that a repeated refresh does not add the samples
            // twice.
            this.dataPool.clearAll();
            Iterator iter = hrSamples.iterator();

            while(iter.hasNext()) {
               WorkoutEntry entry = (WorkoutEntry)iter.next();
               PlanAttr.HeartRatePoint p = new PlanAttr.HeartRatePoint(entry.getX(), entry.getY());
               this.dataPool.addPoint(p);
            }

            ActivityStats record = dataManager.getDayRecord(workoutId);
            double newTimeLimit;
            // On the time axis the longer of the booked and planned times is rounded up to whole
            // 10-minute blocks: max(1830, 1700) = 1830 s, 1830/600 = 3.05, ceil gives 4, so 2400
            // s.
            if (PlanAttr.rawUnits) {
               bookedTotalDurationSecs = this.trainingInfo.totalSeconds;
               newTimeLimit = (double)Math.max(bookedTotalDurationSecs, this.plan.totalTime);
               newTimeLimit = Math.ceil(newTimeLimit / 60.0D / 10.0D) * 60.0D * 10.0D;
            } else {
               bookedTotalDurationSecs = this.trainingInfo.totalDistance;
               newTimeLimit = (double)Math.max(bookedTotalDurationSecs, this.plan.totalDistance);
               // On the distance axis the longer distance is scaled into chart units and rounded
               // up.
               newTimeLimit = Math.ceil(newTimeLimit * PlanAttr.distanceFactor());
            }

            // The limit is capped by the visible span: 2400 against a timeLimit of 1500 gives
            // 1500.
            int newLimit = Math.min((int)newTimeLimit, this.timeLimit);
            // a workout with no stats row (one the watch synced) has no samples and no heart rates (as WorkoutSplitsLoader allows): nothing to filter
            if (record != null) {
               // The filter step is the record's sampling interval in the units of the current
               // axis.
               this.dataPool.stepSize = PlanAttr.rawUnits ? (int)record.getIntervalTime() : (int)record.getIntervalDist();
               this.dataPool.rebuildFiltered(newLimit);
            }
         }
      }
   }

   /**
    * Returns the texts for the cursor at xLabel in chart units, or null when no day or plan is
    * loaded or the fragment is detached. Without a recorded workout it looks for the plan segment
    * that contains xLabel; with one it looks for a nearby sample. It also shows or hides the
    * detail panel.
    */
   private LabelText buildLabel(double xLabel) {
      if (this.trainingInfo != null && this.plan != null) {
         int npoints = this.dataPool.getPointCount();
         PlanAttr.Segment hitSegment = null;
         boolean inRange = false;
         PlanAttr.HeartRatePoint hitPoint = null;
         boolean hasSession = this.trainingInfo.getWorkoutId() != -1L;
         double f = PlanAttr.distanceFactor();
         int index;
         if (!hasSession) {
            index = 0;

            for(int count = this.plan.size(); index < count; ++index) {
               PlanAttr.Segment segI = this.plan.get(index);
               if (segI.startValue() <= xLabel && xLabel <= segI.endValue()) {
                  hitSegment = segI;
                  inRange = true;
                  break;
               }
            }

            if (inRange) {
               hitPoint = null;
            }
         } else {
            // First sample at or after the cursor, used only when it lies within one step
            if (xLabel >= 0.0D) {
               for(index = 0; index < npoints; ++index) {
                  PlanAttr.HeartRatePoint pi = this.dataPool.getPoint(index);
                  double lox = (double)pi.time;
                  if (xLabel <= lox * f) {
                     // Reuses lox as the gap in sample units. With a factor of 1, a cursor at 95,
                     // a sample at 100 and a stepSize of 10, the gap is 5, which is within one
                     // step, so it is a hit.
                     lox = (double)pi.time - xLabel / f;
                     if (lox <= (double)this.dataPool.stepSize) {
                        hitPoint = pi;
                        inRange = true;
                     }
                     break;
                  }
               }
            }

            if (!inRange) {
               hitSegment = null;
               hitPoint = null;
            }
         }

         LabelText label = new LabelText();
         if (!this.isAdded()) {
            return null;
         } else {
            String hrLabel = this.getString(R.string.training_chart_heart_rate);
            // Shows both the chart frame and the empty view each time a label is built.
            this.setEmptyVisible(true);
            String text;
            if (hitPoint != null && hitPoint.value != null) {
               // On the time axis the cursor position is formatted as a duration; otherwise it is
               // divided by the factor and formatted as a distance.
               text = PlanAttr.rawUnits ? TimeViewUtils.formatDuration((int)xLabel) : PlanAttr.formatDistance((int)(xLabel / f));
               label.primaryText = text;
               label.secondaryText = String.format("%s %d", hrLabel, (int)hitPoint.value.doubleValue());
               this.hasPoint = true;
               // Without an active touch the label is returned but the panel's visibility is left
               // unchanged.
               if (!this.touching) {
                  return label;
               }
            } else {
               // When neither a sample nor a segment was hit, the panel is hidden and the returned
               // label has no texts.
               if (hitSegment == null) {
                  this.hasPoint = false;
                  this.setDetailVisible(false);
                  return label;
               }

               if (PlanAttr.rawUnits) {
                  int duration = hitSegment.endTime - hitSegment.startTime;
                  text = TimeViewUtils.formatDurationLocalized(this.getContext(), duration);
               } else {
                  text = PlanAttr.formatDistance(hitSegment.endDistance - hitSegment.startDistance);
               }

               label.primaryText = text;
               // An easy segment shows no heart-rate range. A bound of -9999 marks that side as
               // open, so a lower bound of -9999 and an upper bound of 120 gives "<label> 120 ↓".
               if (hitSegment.zone == PlanAttr.HeartZone.HZB_EASY) {
                  text = "";
               } else if (hitSegment.lowerBound == -9999) {
                  text = String.format("%s %d ↓", hrLabel, hitSegment.upperBound);
               } else if (hitSegment.upperBound == -9999) {
                  text = String.format("%s %d ↑", hrLabel, hitSegment.lowerBound);
               } else {
                  text = String.format("%s %d - %d", hrLabel, hitSegment.lowerBound, hitSegment.upperBound);
               }

               label.secondaryText = text;
               this.hasPoint = true;
               if (!this.touching) {
                  return label;
               }
            }

            this.setDetailVisible(true);
            return label;
         }
      } else {
         return null;
      }
   }

   /**
    * GONE removes the panel from layout entirely instead of only hiding it.
    */
   private void setDetailVisible(boolean visible) {
      this.detailPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
   }

   /**
    * The chart frame and the empty view are always shown or hidden together.
    */
   private void setEmptyVisible(boolean visible) {
      this.chartFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
      this.emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
   }

   /**
    * Runs on the worker thread; pending is cleared before loading so that a newer scheduleRefresh
    * can be detected afterwards.
    */
   private void refreshData() {
      this.pending = false;
      this.loadData();
      // If another refresh was scheduled during loadData, this run posts nothing and leaves the
      // update to the newer refresh; otherwise updateViews is posted to the main handler under the
      // tag "Update".
      if (!this.isPending()) {
         CommonUtils.postAtTimeOrReplace(TimeViewUtils.mainHandler, new Runnable() {
            public void run() {
               TrainingChartFragment.this.updateViews();
            }
         }, "Update", 0, true);
      }
   }

   /**
    * Must run on the main thread after onCreateView. When not in live mode it needs trainingInfo
    * loaded, and it reads the root width for the summary layout.
    */
   private void updateViews() {
      // -1 and -16777216 are opaque white and opaque black as ARGB ints.
      this.contentView.setBackgroundColor(this.dayMode ? -1 : -16777216);
      this.backgroundView.setBackgroundColor(this.dayMode ? 0 : -1);
      // A recorded day with no record hides the zone summary; live mode always shows it.
      if (!this.liveMode && !this.trainingInfo.hasRecord()) {
         this.summaryLayout.setVisibility(View.GONE);
      } else {
         this.summaryLayout.setVisibility(View.VISIBLE);
      }

      for(int i = 0; i < 5; ++i) {
         this.valueTexts[i][0].setTextColor(this.dayMode ? -16777216 : -1);
         this.valueTexts[i][1].setTextColor(this.dayMode ? -16777216 : -1);
      }

      this.heartZoneView.refreshLayout();
      // The summary takes the root width minus 80dp on each side.
      int width = (int)InspectUtils.dpToPx(80.0F);
      int mPlot = this.rootView.getWidth();
      ViewGroup.LayoutParams lpS = this.summaryLayout.getLayoutParams();
      lpS.width = mPlot - width * 2;
      this.summaryLayout.setLayoutParams(lpS);
      int maxHeight = (int)InspectUtils.dpToPx(25.0F);

      for(int i = 0; i < 5; ++i) {
         int time = (int)this.zoneDurations[i];
         this.valueTexts[i][0].setText(InspectUtils.formatTimeValue(time));
         this.valueTexts[i][1].setText(InspectUtils.formatTimeUnit(time));
         ViewGroup.LayoutParams lp = this.barViews[i].getLayoutParams();
         // The bar height is the bucket's share of totalCount times 25dp. For example 130/280 of
         // 75 px gives 34.8, cast down to 34; any time above 1 gets at least 1 px so that it stays
         // visible.
         double height = (double)time;
         height = height / (double)this.totalCount;
         height *= (double)maxHeight;
         int heightI = (int)height;
         if (time > 1) {
            heightI = Math.max(1, heightI);
         }

         lp.height = heightI;
         this.barViews[i].setLayoutParams(lp);
      }
   }

   /**
    * Appends one live sample, slides the window if needed, re-filters, detects when the plan's
    * distance is passed and refreshes the zone summary.
    */
   public void addLivePoint(long sessionId, int session_time, int heartrate, long distance, ArrayList<Integer> hr_zones) {
      // The x value is the session time on the time axis, or the distance otherwise.
      int x = PlanAttr.rawUnits ? session_time : (int)distance;
      PlanAttr.HeartRatePoint p = new PlanAttr.HeartRatePoint(x, heartrate);
      this.dataPool.addPoint(p);
      this.workoutId = sessionId;
      // Slide the visible window forward once the newest point nears its end
      if ((double)x * PlanAttr.distanceFactor() - (double)this.shift > (double)this.timeLimit * 0.9D) {
         // Drops samples before the old shift, converted to sample units, and then advances it.
         // With a factor of 1, a timeLimit of 1500 and a shift of 0, a sample at 1360 exceeds
         // 1350, so the shift becomes 600.
         this.dataPool.removeBefore((int)Math.floor((double)this.shift / PlanAttr.distanceFactor()));
         this.shift += PlanAttr.rawUnits ? 600 : 2;
      }

      // Live samples are filtered with a step of 1, up to the span converted back to sample units.
      this.dataPool.stepSize = 1;
      this.dataPool.rebuildFiltered((int)((double)this.timeLimit / PlanAttr.distanceFactor()));
      // The finish time is set only once, on the first sample whose distance exceeds the plan
      // total. After that, segment end times are cut at that session time.
      if (this.liveMode && this.liveFinishTime == -1 && this.plan != null && this.plan.totalDistance != 0 && distance > (long)this.plan.totalDistance) {
         this.liveFinishTime = session_time;
         int i = 0;

         for(int count = this.plan.size(); i < count; ++i) {
            PlanAttr.Segment segI = this.plan.get(i);
            segI.endTime = Math.min(segI.endTime, session_time);
         }
      }

      if (hr_zones != null && hr_zones.size() == 7) {
         this.zoneDurations[0] = ((Integer)hr_zones.get(0)).intValue() + ((Integer)hr_zones.get(1)).intValue();
         this.zoneDurations[1] = ((Integer)hr_zones.get(2)).intValue();
         this.zoneDurations[2] = ((Integer)hr_zones.get(3)).intValue();
         this.zoneDurations[3] = ((Integer)hr_zones.get(4)).intValue();
         this.zoneDurations[4] = ((Integer)hr_zones.get(5)).intValue() + ((Integer)hr_zones.get(6)).intValue();
      }

      if (hr_zones != null && hr_zones.size() == 7) {
         this.totalCount = 0L;
         for (int i = 0; i < 7; ++i) {
            this.totalCount += (long)((Integer)hr_zones.get(i)).intValue();
         }
      }

      // Skips the view update while a requested plan has not loaded yet, because updateViews needs
      // trainingInfo.
      if ((this.trainingInfo == null || this.plan == null) && this.trainingInfoId != -1L) {
         ;
      } else {
         this.updateViews();
      }

   }

   public boolean isPending() {
      return this.pending;
   }

   /**
    * Clamps the pixel to the scroll range, maps it to data and takes the resulting point's pixelX
    * as the cursor value, or 0 when no point comes back.
    */
   void updateForX(float px) {
      px = this.heartZoneView.clampScroll(px);
      TimeChartView.ChartPoint center = this.heartZoneView.pixelToData(px, 0.0D);
      double cursorValue = center != null ? center.pixelX : 0.0D;
      this.updateCursor(px, cursorValue);
   }

   /**
    * Clamps again for calls that come straight from elsewhere; if the pixel moved, the value is
    * recomputed. It then updates the texts, centers the chart frame at the pixel and re-aligns the
    * panel through onGlobalLayout.
    */
   void updateCursor(float px, double cursorValue) {
      float clampedPx = this.heartZoneView.clampScroll(px);
      if (px != clampedPx) {
         TimeChartView.ChartPoint center = this.heartZoneView.pixelToData(clampedPx, 0.0D);
         px = clampedPx;
         cursorValue = center != null ? center.pixelX : 0.0D;
      }

      LabelText label = this.buildLabel(cursorValue);
      if (label != null) {
         this.valueText.setText(label.primaryText);
         this.labelText.setText(label.secondaryText);
         TimeViewUtils.centerViewAt(this.heartZoneView, px, this.chartFrame);
         this.onGlobalLayout();
      }
   }

   /**
    * Posts refreshData to the PlanAttr worker handler. onResume assigns activeInstance before
    * calling this, and the runnable dereferences it, so a fragment that is no longer the most
    * recently resumed skips the refresh.
    */
   void scheduleRefresh() {
      this.pending = true;
      CommonUtils.postRunnable(PlanAttr.getInstance().workerHandler, new Runnable() {
         public void run() {
            TrainingChartFragment local = (TrainingChartFragment)activeInstance.get();
            if (local == TrainingChartFragment.this) {
               TrainingChartFragment.this.refreshData();
            }
         }
      }, 0, true);
   }

   /**
    * Does nothing before the view is created.
    */
   public void setChartWidth(int widthPx) {
      if (this.scaleView != null) {
         ViewGroup.LayoutParams lp = this.scaleView.getLayoutParams();
         lp.width = widthPx;
         this.scaleView.setLayoutParams(lp);
      }
   }

   void setProgressVisible(boolean visible) {
      // INVISIBLE keeps the bar's layout space so the views around it do not shift.
      this.progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
   }

   /**
    * Updates the views immediately, so it needs the views created and, when not in live mode, the
    * day loaded.
    */
   public void setDayMode(boolean dayMode) {
      this.dayMode = dayMode;
      this.updateViews();
   }

   @Nullable
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      // Restores the saved fields before inflating. In live mode the samples are reloaded with the
      // type code that loadData uses for the time axis, since live mode always plots by time.
      super.onCreateView(inflater, container, savedInstanceState);
      if (savedInstanceState != null) {
         this.liveMode = savedInstanceState.getBoolean("mLiveMode");
         this.workoutId = savedInstanceState.getLong("mWorkoutID");
         if (this.liveMode) {
            DataManager dataManager = new DataManager(InspectUtils.appContext);
            DataManager.resetService();
            List<WorkoutEntry> hrSamples = dataManager.getRecordsByDate(this.workoutId, 1103);

            WorkoutEntry entry;
            // Each entry is added in the loop's update clause, after the body has fetched it.
            for(Iterator iter = hrSamples.iterator(); iter.hasNext(); this.dataPool.addPoint(new PlanAttr.HeartRatePoint(entry.getX(), entry.getY()))) {
               entry = (WorkoutEntry)iter.next();
            }
         }

         this.trainingInfoId = savedInstanceState.getLong("mTrainingInfoID");
         this.dayId = savedInstanceState.getInt("mDayID");
         this.dayMode = savedInstanceState.getBoolean("mDayMode");
         this.shift = savedInstanceState.getInt("mShift");
         this.liveFinishTime = savedInstanceState.getInt("mLiveFinishTime", -1);
      }

      this.lastScrollX = 0;
      this.lastTouchX = 0.0F;
      this.rootView = inflater.inflate(R.layout.fragment_training_chart, container, false);
      this.contentView = this.rootView.findViewById(R.id.mainLayout);
      this.heartZoneView = (PlanHeartZoneView)this.rootView.findViewById(R.id.heartZoneView);
      // Layer type 1 is the software layer.
      this.heartZoneView.setLayerType(1, null);
      this.heartZoneView.chartFragment = this;
      // Live charts keep a fixed range.
      this.heartZoneView.fixedRange = this.liveMode;
      this.scaleView = this.rootView.findViewById(R.id.scaleView);
      this.scrollView = this.rootView.findViewById(R.id.scrollViewHor);
      this.scrollView.setOnTouchListener(this);
      // The listener is kept in a field so that onDestroyView can remove the same instance.
      this.scrollView.getViewTreeObserver().addOnScrollChangedListener(this.scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
         public void onScrollChanged() {
            int scrollX = TrainingChartFragment.this.scrollView.getScrollX();
            TrainingChartFragment.this.heartZoneView.setScrollX(scrollX);
            if (!TrainingChartFragment.this.liveMode) {
               // Moves the cursor against the scroll since the last touch: with lastTouchX 200,
               // lastScrollX 50 and scrollX 80, dx is 30 and the cursor goes to 170.
               int dx = scrollX - TrainingChartFragment.this.lastScrollX;
               TrainingChartFragment.this.updateForX(TrainingChartFragment.this.lastTouchX - (float)dx);
               if (TrainingChartFragment.this.pendingScale < 0.0D) {
                  TrainingChartFragment.this.setEmptyVisible(false);
               }
            }

         }
      });
      this.progressBar = (ProgressBar)this.rootView.findViewById(R.id.progressBar);
      this.detailPanel = (LinearLayout)this.rootView.findViewById(R.id.layout);
      this.valueText = (TextView)this.rootView.findViewById(R.id.value);
      this.labelText = (TextView)this.rootView.findViewById(R.id.label);
      this.chartFrame = this.rootView.findViewById(R.id.main);
      this.emptyView = this.rootView.findViewById(R.id.feedbackTxt);
      // Removed again in onDestroyView.
      this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
      this.summaryLayout = (LinearLayout)this.rootView.findViewById(R.id.summaryLayout);
      this.barViews[0] = this.rootView.findViewById(R.id.barView1);
      this.barViews[1] = this.rootView.findViewById(R.id.barView2);
      this.barViews[2] = this.rootView.findViewById(R.id.barView3);
      this.barViews[3] = this.rootView.findViewById(R.id.barView4);
      this.barViews[4] = this.rootView.findViewById(R.id.barView5);
      this.valueTexts[0][0] = (TextView)this.rootView.findViewById(R.id.textView1);
      this.valueTexts[0][1] = (TextView)this.rootView.findViewById(R.id.textView2);
      this.valueTexts[1][0] = (TextView)this.rootView.findViewById(R.id.textView3);
      this.valueTexts[1][1] = (TextView)this.rootView.findViewById(R.id.textView4);
      this.valueTexts[2][0] = (TextView)this.rootView.findViewById(R.id.textView5);
      this.valueTexts[2][1] = (TextView)this.rootView.findViewById(R.id.textView6);
      this.valueTexts[3][0] = (TextView)this.rootView.findViewById(R.id.textView7);
      this.valueTexts[3][1] = (TextView)this.rootView.findViewById(R.id.textView8);
      this.valueTexts[4][0] = (TextView)this.rootView.findViewById(R.id.textView9);
      this.valueTexts[4][1] = (TextView)this.rootView.findViewById(R.id.textView10);
      this.backgroundView = this.rootView.findViewById(R.id.mainFrame);
      if (this.liveMode) {
         ViewGroup.LayoutParams lpS = this.contentView.getLayoutParams();
         // -1 is MATCH_PARENT, so the live chart fills its parent with the chart frame and empty
         // view hidden.
         lpS.height = -1;
         this.contentView.setLayoutParams(lpS);
         this.setEmptyVisible(false);
      }

      return this.rootView;
   }

   public void onDestroyView() {
      super.onDestroyView();
      this.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      if (this.scrollView != null) {
         this.scrollView.getViewTreeObserver().removeOnScrollChangedListener(this.scrollListener);
      }

   }

   /**
    * Only while resumed, it aligns the detail panel to the chart frame's x with an offset of 50
    * and centers the empty view over the scale view at that x.
    */
   public void onGlobalLayout() {
      if (this.isResumed()) {
         float enterX = this.chartFrame.getX();
         TimeViewUtils.alignToPoint(this.heartZoneView, enterX, 50, this.detailPanel);
         TimeViewUtils.centerViewAt(this.scaleView, enterX, this.emptyView);
      }
   }

   /**
    * A one-shot listener: while resumed it removes itself after the first change and reapplies the
    * dashed background if the view is the chart frame.
    */
   public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int odlRight, int oldBottom) {
      if (this.isResumed()) {
         v.removeOnLayoutChangeListener(this);
         if (v == this.chartFrame) {
            TimeViewUtils.setDashedBackground(this.getActivity(), this.chartFrame);
         }

      }
   }

   /**
    * Initializes InspectUtils on first use, sets the dashed background and a one-shot layout
    * listener, then becomes the active instance before scheduling a refresh.
    */
   public void onResume() {
      super.onResume();
      if (InspectUtils.appContext == null) {
         InspectUtils.init(this.getContext());
      }

      TimeViewUtils.setDashedBackground(this.getActivity(), this.chartFrame);
      this.chartFrame.addOnLayoutChangeListener(this);
      activeInstance = new WeakReference<>(this);
      this.scheduleRefresh();
   }

   /**
    * Saves what onCreateView reads back, so a recreated fragment can reload the same day or live
    * session.
    */
   public void onSaveInstanceState(Bundle state) {
      super.onSaveInstanceState(state);
      Logger.debug(TAG, "onSaveInstanceState -> ");
      state.putLong("mWorkoutID", this.workoutId);
      state.putLong("mTrainingInfoID", this.trainingInfoId);
      state.putInt("mDayID", this.dayId);
      state.putBoolean("mLiveMode", this.liveMode);
      state.putBoolean("mDayMode", this.dayMode);
      state.putInt("mShift", this.shift);
      // liveFinishTime is saved here and read back in onCreateView.
      state.putInt("mLiveFinishTime", this.liveFinishTime);
      Logger.debug(TAG, "onSaveInstanceState <- ");
   }

   /**
    * In live mode every touch is consumed with no effect. Otherwise action 0 (down) falls through
    * into 2 (move) to show the cursor, and 1 (up) hides the panel.
    */
   public boolean onTouch(View v, MotionEvent event) {
      if (this.liveMode) {
         return true;
      } else {
         float px = event.getX();
         float py = event.getY();
         if (!this.touching && py < this.minTouchY) {
            return false;
         } else {
            int action = event.getAction();
            switch(action) {
            case 0:
               // Keeps the parent from taking over the gesture, so a horizontal drag stays with
               // the chart until the finger is lifted.
               this.rootView.getParent().requestDisallowInterceptTouchEvent(true);
            case 2:
               this.touching = true;
               this.updateForX(px);
               this.lastTouchX = px;
               // Stores the scroll offset at this touch so the scroll listener measures dx from
               // it.
               this.lastScrollX = this.heartZoneView.getScrollOffset();
               break;
            case 1:
               this.rootView.getParent().requestDisallowInterceptTouchEvent(false);
               this.touching = false;
               this.setDetailVisible(false);
            }

            return true;
         }
      }
   }

   /**
    * Holds the two label lines: the x position or segment length, and the heart-rate value or
    * range.
    */
   private static class LabelText {
      String primaryText;
      String secondaryText;
   }
}
