/*
 * Hosts the inspect panel and computes its summary and chart data on a worker HandlerThread owned
 * by each instance. refreshSummary and refreshChart build a new InspectAttr request from the page
 * type, cycle type and inspect time. They stamp it with the current time in both its lastSelected
 * and the focusTime of summaryAttr or chartAttr, then post it to the worker. The worker task runs
 * only while currentInstance is this fragment, and it drops its result if a newer request set the
 * dirty flag. On the UI thread a result is discarded when focusTime passed its stamp; otherwise it
 * is copied into summaryAttr or chartAttr and pushed to the child panel.
 */
package com.pelvador.ilife.ui.inspect;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import app.util.CommonUtils;
import com.pelvador.ilib.service.ActivityTracker;
import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilife.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;

/**
 * Fragment hosting the inspect panel; computes summary and chart data on a worker thread
 * and hands the results to the panel.
 */
public class InspectFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener, View.OnLayoutChangeListener, SensorRecorder.RecorderProvider
{
    /**
     * The Constant TAG.
     */
    private static final String TAG = InspectFragment.class.getName();

    /**
     * The Constant KEY_INSPECT_TIME.
     */
    private static final String KEY_INSPECT_TIME = "mInspectTime";

    /**
     * The Constant KEY_CYCLE_TYPE.
     */
    private static final String KEY_CYCLE_TYPE = "mCycleType";

    /**
     * The Constant KEY_BROWSE_MODE.
     */
    private static final String KEY_BROWSE_MODE = "mBrowseMode";

    /**
     * Bundle keys under which onSaveInstanceState stores the two InspectAttr objects as
     * Parcelables and onCreate reads them back.
     */
    private static final String KEY_SUMMARY_ATTR = "mSummaryAttr";
    private static final String KEY_CHART_ATTR = "mChartAttr";

    /**
     * Holds currentInstance object
     */
    protected static WeakReference<InspectFragment> currentInstance;

    /**
     * holds inspection period type
     */
    InspectAttr.PeriodUnit cycleType = InspectAttr.PeriodUnit.Days;

    /**
     * Page shown. It is copied into every summary and chart request, and updateChartView skips
     * chart results whose page type no longer matches it.
     */
    protected InspectAttr.PageType pageType = InspectAttr.PageType.PAGE_STEP;

    /**
     * Lazily created recorder.
     *
     * @see SensorRecorder
     */
    private SensorRecorder dataHelper;

    // worker thread for data computation
    private HandlerThread workerThread = new HandlerThread("com.pelvador.inspect");

    /**
     * Bound in the constructor to workerThread's looper. refreshSummary, refreshChart and
     * scheduleCacheLoad post their work here, so that work runs one task at a time on that single
     * thread.
     */
    private Handler workerHandler;

    /**
     * Copied into each request's historyMode; set by create and restored in onCreate.
     */
    private InspectAttr.HistoryMode browseMode;

    /**
     * Records summary timestamp in Unix format
     */
    private long inspectTime;

    /**
     * true if summary data has any update pending
     */
    private boolean summaryDirty;

    /**
     * true if chart data has any update pending
     */
    private boolean chartDirty = true;

    /**
     * Scroll view from the layout; onLayoutChange and changeCycleType move it to the offset held
     * in chartAttr.sortOrder.
     */
    ScrollView scrollView;

    /**
     * UI-thread copies of the latest accepted results. Their focusTime holds the stamp of the
     * newest request, which stale worker results are checked against, and onCreate replaces both
     * with the parcelled copies.
     */
    protected InspectAttr summaryAttr = new InspectAttr();
    protected InspectAttr chartAttr = new InspectAttr();

    /**
     * handler of the UI thread
     */
    private Handler mainHandler = new Handler();

    /**
     * Starts the worker thread in the constructor so workerHandler has a looper; every instance
     * owns its own thread, and onDestroy quits it.
     */
    public InspectFragment()
    {
        workerThread.start();
        // start must come first: getLooper waits until the started thread has created its looper,
        // so the handler is usable as soon as the constructor returns.
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Owner callbacks. onPageTypeChanged comes from setPageType or from a deferred replay in
     * setListener. onPeriodChanged comes from changeCycleType with the period bounds in Unix
     * seconds and the inspect time.
     */
    public interface InspectListener
    {
        void onPageTypeChanged(InspectAttr.PageType pageType);
        void onPeriodChanged(long periodStart, long periodEnd, long inspectTime);
    }

    protected InspectListener listener;

    /**
     * Set when setPageType runs before any listener exists, so setListener reports the current
     * page type once and then clears the flag.
     */
    private boolean pendingModeNotify;

    private void setCycleType(InspectAttr.PeriodUnit cycleType)
    {
        this.cycleType = cycleType;
    }

    /**
     * Touches the panel's selector icons only when the child panel exists and is resumed;
     * otherwise the change is not shown until onResume calls this again.
     */
    private void notifyPageTypeChanged(InspectAttr.PageType mode)
    {
        InspectTabsFragment panel = getChartFragment();

        if (panel == null || !panel.isResumed())
            return;

        panel.updateSelectorIcons(mode);
    }

    /**
     * Looks up the child panel in the container. Returns null while this fragment is not resumed
     * or before a panel has been committed; callers cast the result to the panel type they need.
     */
    private InspectTabsFragment getChartFragment()
    {
        if (!isResumed())
            return null;

        return (InspectTabsFragment) getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Factory for new instances: loads the labels, sets the browse mode and makes the new fragment
     * currentInstance. Worker tasks queued by an earlier instance then find they are no longer
     * current and do nothing.
     */
    public static InspectFragment create(Context context, InspectAttr.HistoryMode browseMode)
    {
        InspectAttr.initLabels(context);

        InspectFragment fragment = new InspectFragment();
        fragment.setBrowseMode(browseMode);

        currentInstance = new WeakReference<>(fragment);

        DataManager.clearMinDayId();

        return fragment;
    }

    /**
     * Ensures that the cached summary points are computed.
     */
    private void preloadCharts()
    {
        // Runs on the worker thread from scheduleCacheLoad. It holds the summary attributes and
        // their week cache as they are now, so a later refreshSummary that swaps in a new cache
        // does not redirect this loop.
        final InspectAttr attr = summaryAttr;
        InspectAttr.PeriodCache list = attr.weekCache;
        DataManager data_manager = new DataManager(InspectUtils.context);

        try
        {
            // If iterating the keys throws ConcurrentModificationException because the cache
            // changed, the catch ends the loop and the redraw below still runs.
            for (Integer position : list.cachedKeys())
            {
                // Stops as soon as the cache is marked initialized, as refreshSummary does to a
                // cache it replaces; returning here also skips the redraw.
                if (list.isInitialized())
                {
                    return;
                }

                InspectAttr.ChartEntry point = list.getItem(position);
                InspectDetailFragment.ensureComputed(data_manager, attr, point);
            }
        }
        catch (ConcurrentModificationException e)
        {
        }

        // Back on the UI thread, redraws the panel's chart once the entries are computed.
        CommonUtils.postNamedRunnable(mainHandler, new Runnable()
        {
            @Override
            public void run()
            {
                refreshView();
            }
        }, "Update Cache", 0, true);
    }

    /**
     * Stores passed summary data into panel.
     *
     * @param attr the summary data
     * @see InspectAttr
     */
    private void updateSummary(final InspectAttr attr)
    {
        // Cleared before computing, so a refreshSummary issued on the UI thread while calcSummary
        // runs sets it again; the check below then drops this result instead of posting it.
        summaryDirty = false;

        calcSummary(attr);
        if (isSummaryDirty())
        {
            return;
        }

        CommonUtils.postNamedRunnable(mainHandler, new Runnable()
        {
            @Override
            public void run()
            {
                // the UI task may run after a newer request was issued; skip stale results
                if (summaryAttr.focusTime > attr.lastSelected)
                {
                    return;
                }

                // Only these fields are copied, because the request shares its weekCache with
                // summaryAttr and the computed entries are already in place.
                summaryAttr.pageType = attr.pageType;
                summaryAttr.selected = attr.selected;
                summaryAttr.lastSelected = attr.lastSelected;

                updateSummaryView();
            }
        }, "Update Summary", 0, true);
    }

    /**
     * Computes the chart data and copies it into the chart cache on the UI thread.
     *
     * @param chartData param
     */
    private void updateChart(final InspectAttr chartData)
    {
        // Same pattern as updateSummary: a refreshChart issued during computeChartData sets
        // chartDirty again, and the result is dropped before it reaches the UI thread.
        chartDirty = false;
        computeChartData(chartData);

        if (isChartDirty())
        {
            return;
        }

        CommonUtils.postNamedRunnable(mainHandler, new Runnable()
        {
            @Override
            public void run()
            {
                InspectAttr cache = chartAttr;

                // the UI task may run after a newer request was issued; skip stale results
                if (cache.focusTime > chartData.lastSelected)
                {
                    return;
                }

                // Copies every computed field into chartAttr. Example: a request stamped 1000 is
                // accepted while chartAttr.focusTime is still 1000, but a refreshChart or
                // touchChartTime at 1500 makes the check above drop it.
                cache.viewMode = chartData.viewMode;
                cache.pageType = chartData.pageType;
                cache.cachedList = chartData.cachedList;
                cache.timeRanges = chartData.timeRanges;
                cache.workouts = chartData.workouts;
                cache.filteredWorkouts = chartData.filteredWorkouts;
                cache.currentRecord = chartData.currentRecord;
                cache.records = chartData.records;
                cache.pointSeries = chartData.pointSeries;
                cache.periodStart = chartData.periodStart;
                cache.periodEnd = chartData.periodEnd;
                cache.dayCache = chartData.dayCache;
                // Each accepted result starts at zoom level 0 instead of keeping the previous
                // chart's zoom.
                cache.zoomLevel = 0;
                cache.lastTime = chartData.lastTime;
                cache.lastSelected = chartData.lastSelected;

                updateChartView();
            }
        }, TAG + "UpdateUI", 100, true);
    }

    /**
     * Computes chart data from a record stored in database.
     * Note this function runs in the worker thread.
     */
    void computeChartData(final InspectAttr attr)
    {
        // Runs on the worker thread. For daily views it first picks the record to show, then posts
        // a header update, then builds the chart data for the period unit and page type, replacing
        // attr.dayCache.
        long periodStart = attr.startTime, periodLastTime = attr.endTime;

        DataManager data_manager = new DataManager(InspectUtils.context);
        final InspectAttr.PeriodUnit cycleType = attr.currentPeriod();

        if (cycleType == InspectAttr.PeriodUnit.Days)
        {
            InspectAttr.sleepDebug = false;

            // Looks up the daily record for the period's end. When one exists, the period is reset
            // to run from its date to the end of its recorded duration.
            DailyRecord last = data_manager.getDailyRecord(periodLastTime, 1);

            if (last != null)
            {
                periodStart = last.getDate();
                periodLastTime = last.getRecordTime() + last.getDuration();
            }
            else
            {
                Calendar cal = Calendar.getInstance();
                // There is no record for the period, so this looks up the record for the current
                // time. If that record's resolved date lies before the period start, the period is
                // later than the newest data. With no record at all latest_date is 0, which is
                // below any positive start.
                DailyRecord latest = data_manager.getDailyRecord(cal.getTimeInMillis() / 1000, 1);
                long latest_date = latest != null ? latest.getResolvedDate() : 0;

                if (latest_date < periodStart)
                {
                    if (ActivityTracker.isReady())
                        InspectAttr.sleepDebug = true;
                }
            }

            // A record without computed calories is not used as the current record; a fallback
            // record is built below instead.
            if (last != null && !last.hasCompCalories(data_manager))
                last = null;

            InspectAttr.PeriodCache list = attr.weekCache;
            // When the week cache's current index is 0, the method returns here, before the header
            // post and before any chart data is built; updateChart still posts the request as it
            // stands.
            if (list.currentIndex == 0)
                return;

            // Finds the summary entry for the period start and computes it if needed; with no
            // entry, the found record is dropped.
            InspectAttr.ChartEntry point = list.getItemAt(periodStart);
            if (point != null)
            {
                InspectDetailFragment.ensureComputed(data_manager, attr, point);

                // Remove today's chart if no records are found
                if (point.total == 0)
                {
                    // An empty entry drops the found record, except on the heart-rate page or on
                    // the sleep page when the entry's maxValue is nonzero.
                    if ((attr.pageType != InspectAttr.PageType.PAGE_SLEEP || point.maxValue == 0) && attr.pageType != InspectAttr.PageType.PAGE_HRATE)
                    {
                        last = null;
                    }
                }
            }
            else
            {
                last = null;
            }

            if (attr.pageType == InspectAttr.PageType.PAGE_HRATE)
            {
                List<DailyRecord> list_latest = new ArrayList<>();

                // Collects 30 records, with i running from -29 to 0, one per day ending on the
                // period's last day, oldest first. Days for which getDailyRecord returns null add
                // null entries.
                for (int i = -29; i <= 0; i++)
                {
                    long day_time = CommonUtils.addDaysTimestamp(i, periodLastTime);
                    DailyRecord rec = data_manager.getDailyRecord(day_time, 1);
                    list_latest.add(rec);
                }
                attr.records = list_latest;
            }

            // Uses the kept record, or else one built by DailyRecord.createForDay for the period;
            // the default chart branch below reads its date.
            attr.currentRecord = last != null ? last : DailyRecord.createForDay(InspectUtils.context, data_manager, periodStart, periodLastTime);
        }

        // The header is posted before the chart data is computed, so it can update while the chart
        // is still being built; the same staleness check as updateChart applies.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final InspectFragment candidate = InspectFragment.this;

                // avoid a stale UI response when a newer refresh was requested
                if (candidate.chartAttr.focusTime > attr.lastSelected)
                {
                    return;
                }

                final InspectDetailFragment panel = (InspectDetailFragment) candidate.getChartFragment();
                if (panel == null)
                    return;

                panel.updateHeader(attr);
            }
        });

        // The previous day cache is kept so its labels can be updated once the request holds the
        // new one.
        final InspectAttr.PeriodCache listOld = attr.dayCache;
        final InspectAttr.PeriodCache listPeriod;

        switch (cycleType)
        {
            case Days:
                switch (attr.pageType)
                {
                    case PAGE_WEIGHT:
                        break;
                    case PAGE_HRATE:
                    {
                        HRateInspectFragment.loadInspectData(data_manager, attr);
                        break;
                    }
                    default:
                        attr.periodStart = attr.currentRecord.getDate();
                        // The chart covers one 24-hour day from the record's date: a date of D
                        // seconds gives D to D + 86399, with the end inclusive.
                        attr.periodEnd = attr.periodStart + 86400L - 1;
                        InspectDetailFragment.prepareChartData(data_manager, attr);
                        break;
                }
                // Daily views keep no day cache; other units get the one built from the summary.
                listPeriod = null;
                break;
            default:
                listPeriod = InspectDetailFragment.buildSummary(data_manager, attr);
                break;
        }

        attr.dayCache = listPeriod;

        if (listOld != null)
        {
            listOld.updateLabels("switch period pool");
        }
    }

    /**
     * Calculates summary of steps and calories etc. in the specified period.
     * calcSummary runs in the worker thread.
     *
     * @param attr [in] InspectData structure
     *             on steps, calories, etc.
     */
    void calcSummary(final InspectAttr attr)
    {
        // Hides the panel's message on the UI thread, then selects the detail on this worker
        // thread; the two can run in either order.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                InspectDetailFragment header = (InspectDetailFragment) getChartFragment();
                if (header == null)
                    return;

                header.showMessage(false, "call by post from calcSummary");
            }
        });

        // Loads the labels from the activity when InspectUtils.context is unset.
        if (InspectUtils.context == null)
            InspectAttr.initLabels(getActivity());

        InspectDetailFragment.selectDetail(attr);
    }

    /**
     * Stamping focusTime with the current time makes every chart request issued before now stale,
     * since its lastSelected is older.
     */
    void touchChartTime()
    {
        chartAttr.focusTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Update summary time.
     */
    void touchSummaryTime()
    {
        // Same for summary requests; changeCycleType uses it so a summary still computing for the
        // old unit is dropped on the UI thread.
        summaryAttr.focusTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Gets the data helper.
     *
     * @return the data helper
     */
    @Override
    public SensorRecorder getRecorder()
    {
        // Created and started on the first call with the hosting activity; onDestroy resets it and
        // clears the field, so the next call makes a new one.
        if (this.dataHelper == null)
        {
            this.dataHelper = new SensorRecorder(getActivity());
            this.dataHelper.start();
        }

        return this.dataHelper;
    }

    /**
     * Returns the type of browsing history.
     *
     * @return mode
     */
    InspectAttr.HistoryMode getBrowseMode()
    {
        return browseMode;
    }

    /**
     * Returns the inspection period.
     *
     * @return cycle type
     */
    InspectAttr.PeriodUnit getCycleType()
    {
        return cycleType;
    }

    /**
     * Returns the summary date as Unix timestamp value.
     */
    long getInspectTime()
    {
        return inspectTime;
    }

    /**
     * Calculates Unix start time of a period based on mCycleType setting.
     */
    long getPeriodStart()
    {
        InspectAttr.PeriodUnit cycle = getCycleType();
        return getPeriodStartFor(cycle);
    }

    /**
     * Calculates Unix start time of a period based on input CycleType setting.
     */
    long getPeriodStartFor(InspectAttr.PeriodUnit period)
    {
        // Converts inspectTime from Unix seconds to a Date, moves it to the start of its day, week
        // or month, and converts back to seconds; any other period unit yields 0.
        long inspect_time = getInspectTime();
        Date date = CommonUtils.toDate(inspect_time);
        Date start_time;

        switch (period)
        {
            case Days:
                start_time = CommonUtils.startOfDay(date);
                break;
            case Weeks:
                start_time = CommonUtils.startOfWeek(date);
                break;
            case Months:
                start_time = CommonUtils.startOfMonth(date);
                break;
            default:
                return 0;
        }

        return CommonUtils.toUnixSeconds(start_time);
    }

    /**
     * Calculates Unix end time of a period based on mCycleType setting.
     */
    long getPeriodEnd()
    {
        InspectAttr.PeriodUnit cycle = getCycleType();
        return getPeriodEndFor(cycle);
    }

    /**
     * Calculates Unix end time of a period based on input CycleType setting.
     */
    long getPeriodEndFor(InspectAttr.PeriodUnit period)
    {
        // Counterpart of getPeriodStartFor using the end of the day, week or month; any other unit
        // yields 0.
        long inspect_time = getInspectTime();
        Date date = CommonUtils.toDate(inspect_time);
        Date end_time;

        switch (period)
        {
            case Days:
                end_time = CommonUtils.endOfDay(date);
                break;
            case Weeks:
                end_time = CommonUtils.endOfWeek(date);
                break;
            case Months:
                end_time = CommonUtils.endOfMonth(date);
                break;
            default:
                return 0;
        }

        return CommonUtils.toUnixSeconds(end_time);
    }

    void refreshView()
    {
        final InspectDetailFragment panel = (InspectDetailFragment) getChartFragment();
        if (panel == null)
            return;

        panel.refreshChart();
    }

    /**
     * Returns {@code true} if the start of the current period is today.
     */
    protected boolean isCurrentPeriod()
    {
        boolean sameday = CommonUtils.isSameDay(CommonUtils.toDate(this.getPeriodStart()), Calendar.getInstance().getTime());
        return sameday;
    }

    protected boolean isPeriodChanged(long newStart, long newEnd, InspectAttr.PeriodUnit cycle)
    {
        String.format("dev bug#70960, setPeriod:%s", CommonUtils.formatDateRange(newStart, newEnd));

        // Compares the proposed bounds with the bounds the current inspectTime gives for the unit;
        // a change at either end counts as a new period.
        long oldStart = getPeriodStartFor(cycle);
        long oldLast = getPeriodEndFor(cycle);

        return oldStart != newStart || oldLast != newEnd;
    }

    boolean isChartDirty()
    {
        return chartDirty;
    }

    boolean isSummaryDirty()
    {
        return summaryDirty;
    }

    public void setLoadingVisible(boolean showProgress)
    {
        // Passes the flag to the summary chart's touch setting; nothing happens when the panel or
        // its summary chart is absent.
        final InspectDetailFragment panel = (InspectDetailFragment) getChartFragment();
        if (panel == null)
            return;

        final SummaryFragment chart = panel.getChartFragment();
        if (chart == null)
            return;

        chart.setTouchEnabled(showProgress);
    }

    void setBrowseMode(InspectAttr.HistoryMode browseMode)
    {
        this.browseMode = browseMode;
    }

    /**
     * Sets the chart dirty.
     */
    public void refreshChart()
    {
        // Before the new request is built, passes null data and a null header to the panel and
        // calls dispatchUserVisible(true), which in PeriodChartFragment shows the loading overlay.
        InspectDetailFragment panel = (InspectDetailFragment) getChartFragment();

        if (panel != null)
        {
            panel.dispatchDataToChild(null);
            panel.updateHeader(null);
            panel.dispatchUserVisible(true);
        }

        // Set before posting, so an updateChart already running on the worker drops its older
        // result.
        chartDirty = true;

        final InspectAttr attr = new InspectAttr();

        // Daily charts use the TIME view and other units use PERIOD; updateChartView checks the
        // result against this same rule.
        attr.viewMode = cycleType == InspectAttr.PeriodUnit.Days ? InspectAttr.ViewMode.TIME :  InspectAttr.ViewMode.PERIOD;
        attr.pageType = pageType;
        attr.startTime = chartAttr.startTime = getPeriodStart();
        attr.endTime = chartAttr.endTime = getPeriodEnd();
        attr.historyMode = chartAttr.historyMode = getBrowseMode();
        // The request and chartAttr share the summary's week cache, from which computeChartData
        // reads the entry for the period.
        attr.weekCache = chartAttr.weekCache = summaryAttr.weekCache;
        chartAttr.host = this;
        attr.host = this;
        // Hands over the current day cache so computeChartData can update its labels after
        // replacing it.
        attr.dayCache = chartAttr.dayCache;
        // The request time is stored both in the request and in chartAttr.focusTime; a later
        // refresh or touchChartTime raises totalValue above this request's lastSelected, so older
        // results are dropped on the UI thread.
        attr.lastSelected = chartAttr.focusTime = Calendar.getInstance().getTimeInMillis();

        chartAttr.hasData = false;

        CommonUtils.postNamedRunnable(workerHandler, new Runnable()
        {
            @Override
            public void run()
            {
                // Runs only while this fragment is still the one most recently made by create or restored;
                // results for replaced instances are discarded on the worker thread.
                if (currentInstance != null && currentInstance.get() == InspectFragment.this)
                {
                    updateChart(attr);
                }
            }
        }, "setChartDirty", 100, true);
    }

    /**
     * Changes inspection period type.
     *
     */
    public void changeCycleType(InspectAttr.PeriodUnit cycleType)
    {
        // Changes the period unit: adjusts the panel, restores the saved scroll, stamps the
        // summary time so a summary still computing for the old unit is dropped, and reports the
        // new bounds. It does not post a new summary or chart request itself.
        setCycleType(cycleType);

        InspectTabsFragment panel = getChartFragment();

        if (panel != null && panel.isResumed())
        {
            if (cycleType == InspectAttr.PeriodUnit.Days)
            {
                panel.updateBottomFragment();
            }

            // The new period's page opens at the saved scroll, as onLayoutChange opens the first one, so its
            // summary is drawn and loads the charts; a smooth scroll also ends the page's fling, which would
            // carry it back down.
            scrollView.smoothScrollTo(0, chartAttr.sortOrder);
            panel.onPeriodChanged(cycleType);
        }

        touchSummaryTime();

        // The reported bounds reflect the new unit because setCycleType ran first.
        if (listener != null)
            listener.onPeriodChanged(getPeriodStart(), getPeriodEnd(), getInspectTime());
    }

    /**
     * Sets the inspected date and refreshes the summary.
     *
     * @param data the date of inspection
     */
    public boolean setInspectDate(Date data)
    {
        // Stores the date as Unix seconds and requests a new summary; returns true in every case.
        setInspectTime(CommonUtils.toUnixSeconds(data));

        refreshSummary();
        return true;
    }

    /**
     * Sets the summary Unix time.
     *
     * @param inspectTime param
     */
    void setInspectTime(long inspectTime)
    {
        this.inspectTime = inspectTime;
    }

    public void setListener(InspectListener listener)
    {
        this.listener = listener;

        if (pendingModeNotify)
            listener.onPageTypeChanged(pageType);

        pendingModeNotify = false;
    }

    public void setPageTypeByIndex(int index)
    {
        InspectAttr.PageType mode = InspectAttr.PageType.pageForTab(this, index);
        setPageType(mode);
    }

    public void setPageType(InspectAttr.PageType pageType)
    {
        // Without a listener, the change is remembered for setListener. The panel then updates its
        // icons and, when resumed, reloads its detail fragment, refreshing the bottom part first
        // for daily views.
        this.pageType = pageType;

        if (listener != null)
            listener.onPageTypeChanged(pageType);
        else
            pendingModeNotify = true;

        notifyPageTypeChanged(pageType);

        InspectTabsFragment panel = getChartFragment();

        if (panel != null && panel.isResumed())
        {
            if (cycleType == InspectAttr.PeriodUnit.Days)
            {
                panel.updateBottomFragment();
            }

            panel.loadDetailFragment();
        }
    }

    /**
     * Refreshes summary values.
     *
     * @see InspectAttr
     */
    public void refreshSummary()
    {
        // Set first, so an updateSummary running on the worker drops its result.
        summaryDirty = true;

        InspectDetailFragment header = (InspectDetailFragment) getChartFragment();

        final InspectAttr.PeriodCache listOld = summaryAttr.weekCache;
        if (listOld != null)
        {
            // Marking the replaced cache initialized stops a preloadCharts loop that is still
            // walking it.
            listOld.markInitialized();
        }
        // A fresh cache for the current unit is shared by summaryAttr and the new request, and the
        // worker fills it.
        summaryAttr.weekCache = new InspectAttr.PeriodCache();
        summaryAttr.weekCache.setPeriod(getCycleType());
        if (listOld != null)
            listOld.updateLabels("switch summary pool");

        if (header != null)
        {
            header.setChartVisible(true);
        }

        final InspectAttr attr = new InspectAttr();

        attr.viewMode = summaryAttr.viewMode = InspectAttr.ViewMode.SUMMARY;
        attr.pageType = pageType;

        attr.weekCache = summaryAttr.weekCache;
        attr.startTime = summaryAttr.startTime = getPeriodStart();
        summaryAttr.host = this;
        attr.host = this;

        attr.endTime = summaryAttr.endTime = getPeriodEnd();
        attr.historyMode = summaryAttr.historyMode = getBrowseMode();
        // Same staleness stamp as the chart path: summaryAttr.focusTime greater than
        // attr.lastSelected marks this summary request as superseded.
        attr.lastSelected = summaryAttr.focusTime = Calendar.getInstance().getTimeInMillis();

        CommonUtils.postNamedRunnable(workerHandler, new Runnable()
        {
            @Override
            public void run()
            {
                // Skipped when another fragment has become currentInstance since posting; the
                // request is then never computed.
                if (currentInstance != null && currentInstance.get() == InspectFragment.this)
                {
                    updateSummary(attr);
                }
            }
        }, "setSummaryDirty", 0, true);
    }

    /**
     * Restores the saved state and refreshes the summary.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            // The restored attributes replace the field defaults before the period fields are read
            // back.
            summaryAttr = savedInstanceState.getParcelable(KEY_SUMMARY_ATTR);
            chartAttr = savedInstanceState.getParcelable(KEY_CHART_ATTR);

            // Restore object state(s)
            setInspectTime(savedInstanceState.getLong(KEY_INSPECT_TIME));
            setCycleType((InspectAttr.PeriodUnit) savedInstanceState.getSerializable(KEY_CYCLE_TYPE));
            setBrowseMode((InspectAttr.HistoryMode) savedInstanceState.getSerializable(KEY_BROWSE_MODE));

            // The restored fragment becomes current; otherwise the worker would skip the summary
            // request posted next.
            currentInstance = new WeakReference<>(this);

            refreshSummary();
        }
    }

    private ViewGroup rootView;
    private boolean panelAdded;

    /**
     * Creates and returns view from xml layout file.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = (ViewGroup) inflater.inflate(R.layout.inspect_fragment, container, false);

        if (this.getChartFragment() == null)
        {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        scrollView = (ScrollView) rootView.findViewById(R.id.inspect_scroll_view);
        // Re-applies the saved scroll offset on each layout of the scroll view until it sticks.
        scrollView.addOnLayoutChangeListener(this);

        return rootView;
    }

    /**
     * Clean up when fragment is destroyed.
     */
    @Override
    public void onDestroy()
    {
        // Resets and drops the recorder, then quits the worker looper; tasks still queued there
        // are discarded.
        if (this.dataHelper != null)
        {
            this.dataHelper.reset();
            this.dataHelper = null;
        }

        workerThread.quit();

        super.onDestroy();
    }

    @Override
    public void onGlobalLayout()
    {
        // Postpone adding the panel until after the layout pass
        mainHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The global layout callback fires on every layout pass, so several delayed tasks
                // may be queued; panelAdded lets only the first one that runs while resumed add
                // the panel. A task that finds the fragment not resumed leaves the listener
                // registered, so a later pass tries again.
                if (!isResumed())
                    return;

                if (panelAdded)
                    return;

                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, InspectTabsFragment.createInstance())
                        .commit();
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(InspectFragment.this);
                panelAdded = true;
            }
        }, 200);
    }



    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        if (!isResumed())
            return;

        if (v == scrollView)
        {
            // Keeps setting the scroll to chartAttr.sortOrder on every layout until a layout finds
            // it already there, then unregisters. For example, with sortOrder 240 a layout at 0
            // sets 240, and the next layout that finds 240 removes the listener.
            if (scrollView.getScrollY() != chartAttr.sortOrder)
                scrollView.setScrollY(chartAttr.sortOrder);
            else
                v.removeOnLayoutChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        notifyPageTypeChanged(pageType);

        final InspectTabsFragment panel = getChartFragment();
        // A panel whose containerHeight is still 0 has its chart height set for the current period
        // unit.
        if (panel != null && panel.containerHeight == 0)
        {
            panel.updateChartHeight(getCycleType());
        }
    }

    /**
     * Stores the fields that may change at runtime before the fragment is destroyed.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putParcelable(KEY_SUMMARY_ATTR, summaryAttr);
        savedInstanceState.putParcelable(KEY_CHART_ATTR, chartAttr);
        savedInstanceState.putLong(KEY_INSPECT_TIME, getInspectTime());
        savedInstanceState.putSerializable(KEY_CYCLE_TYPE, getCycleType());
        savedInstanceState.putSerializable(KEY_BROWSE_MODE, getBrowseMode());
    }

    void updateSummaryView()
    {
        final InspectDetailFragment panel = (InspectDetailFragment) getChartFragment();
        if (panel == null)
            return;

        // Sends summaryAttr as a whole, since updateSummary has already copied the accepted fields
        // into it.
        panel.updateChart(summaryAttr);
    }

    void updateChartView()
    {
        final InspectDetailFragment panel = (InspectDetailFragment) getChartFragment();
        final InspectAttr cache = chartAttr;

        if (panel == null)
            return;

        InspectAttr.ViewMode mode = cycleType == InspectAttr.PeriodUnit.Days ? InspectAttr.ViewMode.TIME :  InspectAttr.ViewMode.PERIOD;

        // Drops data computed for another page or unit, for example a weekly PERIOD result that
        // arrives after a switch to Days, which expects TIME.
        if (cache.pageType != pageType || cache.viewMode != mode)
        {
            return;
        }

        panel.refreshDay();
        panel.dispatchDataToChild(cache);
    }

    protected void scheduleCacheLoad()
    {

        // Posts preloadCharts to the worker; the task does nothing once another fragment has
        // become currentInstance.
        if (chartAttr == null) {
            return;
        }

        final Runnable run = new Runnable()
        {

            @Override
            public void run()
            {
                final InspectFragment candidate = InspectFragment.this;

                if (currentInstance == null || currentInstance.get() != candidate)
                {
                    return;
                }

                candidate.preloadCharts();
            }
        };

        CommonUtils.postRunnable(workerHandler, run, 0, true);
    }
}
