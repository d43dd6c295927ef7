/*
 * Shows one user's activity history as an expandable list of day groups, each listing that day's
 * exercise records under a header with the day's totals. newInstance packs the category, user id
 * and time range into arguments, and onCreate reads them back, with saved state taking precedence.
 * onCreateView builds the list with an empty adapter, and onActivityCreated then starts a
 * PalsHistoryLoadTask whose callback hands the loaded FriendListHolder to showGroups. showGroups
 * rebuilds the groups, gives them to HistoryAdapter, expands them all and informs a parent
 * fragment that implements OnDataLoadedListener. The adapter reads the fragment's own category
 * field to choose the group title format, so that field must be set before any header is drawn.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.log.Logger;
import com.pelvador.ilib.service.TrackingSession;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.history.ActivityIconProvider;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HistoryListFragment extends Fragment{
    private static final String TAG = HistoryListFragment.class.getSimpleName();

    /**
     * Created in initViews, so it stays null until onCreateView has run; showGroups calls it
     * directly.
     */
    HistoryAdapter adapter;
    private View rootView;
    private ExpandableListView listView;
    /**
     * After a successful setGroups this is the same list instance the adapter holds, so clearing
     * it in showGroups also empties what the adapter shows until the new list is handed over.
     */
    private ArrayList<HistoryGroup> groups;

    /**
     * Pending loader; its callback sets it back to null, so onDestroyView cancels it only while a
     * load is still running.
     */
    private PalsHistoryLoadTask loadTask;
    private boolean resumed = false;

    /**
     * Selects the group title format, 0 days, 1 weeks, 2 months; showGroups builds groups only for
     * 0, so other values leave the list empty.
     */
    private int category;
    /**
     * Parsed with Long.valueOf before loading, so it must hold a decimal number; a null or
     * non-numeric value throws NumberFormatException in onActivityCreated.
     */
    private String uid;
    private long startTime;
    private long endTime;

    private void initViews()
    {
        listView = (ExpandableListView) rootView.findViewById(R.id.profile_list);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setSelector(android.R.color.transparent);

        // Toggles expansion itself and returns true so the list view's default toggle doesn't run
        // as well; expanding animates, collapsing does not.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                Logger.log(TAG, "onGroupClick group =" + groupPosition + " id = " + id);

                if (listView.isGroupExpanded(groupPosition))
                    listView.collapseGroup(groupPosition);
                else
                    listView.expandGroup(groupPosition, true);

                return true;
            }
        });

        // No built-in arrow; getGroupView sets its own expand icon on each header.
        listView.setGroupIndicator(null);

        adapter = new HistoryAdapter(getActivity());
        // Starting empty (setGroups turns null into an empty list) lets the list render before the
        // load finishes.
        adapter.setGroups(null, 0);

        listView.setAdapter(adapter);
    }

    /**
     * Stores the arguments under the same keys that onCreate reads and onSaveInstanceState writes.
     */
    public static HistoryListFragment newInstance(int category, long start, long end, String uid)
    {
        HistoryListFragment fragment = new HistoryListFragment();

        // Assign bundle info
        Bundle args = new Bundle();
        args.putString("m_uid", uid);
        args.putLong("m_start", start);
        args.putLong("m_end", end);
        args.putInt("m_categoryId", category);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Groups are HistoryGroup headers and children are the ExerciseSummary records inside them;
     * group and child ids are simply their positions.
     */
    private class HistoryAdapter extends BaseExpandableListAdapter {
        private final LayoutInflater inflater;
        private ArrayList<HistoryGroup> groups = null;
        private int category = -1;

        private WorkoutFormatter unitFormatter;
        private ActivityIconProvider iconProvider;

        public HistoryAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            unitFormatter = new WorkoutFormatter(context);
            iconProvider = new ActivityIconProvider(context);
        }

        /**
         * Turns a time in seconds into today, yesterday or a date, using the short date within the
         * current year and the year-first form otherwise. Yesterday is now minus 86,400 seconds,
         * compared by day, month and year, so at 09:00 on one day any time on the previous
         * calendar day gives the yesterday label.
         */
        private String formatDayLabel(long dayStart) {

            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
            Date curDate = new Date(System.currentTimeMillis());
            Date akdDate = new Date(dayStart * 1000);
            Date yesDate = new Date((curDate.getTime() / 1000 - 24 * 3600) * 1000);
            String dateStr;
            if (curDate.getDate() == akdDate.getDate() &&
                    curDate.getYear() == akdDate.getYear() &&
                    curDate.getMonth() == akdDate.getMonth()) {
                dateStr = getString(R.string.common_today);
            }
            else if (yesDate.getYear() == akdDate.getYear() && yesDate.getMonth() == akdDate.getMonth() && yesDate.getDate() == akdDate.getDate()) {
                dateStr = getString(R.string.common_yesterday);
            }
            else
                dateStr = curDate.getYear() == akdDate.getYear() ? DeviceUtils.formatDateShort(getActivity(), akdDate) : DeviceUtils.formatDateYearFirst(getActivity(), akdDate);
            return String.format("%s", dateStr);
        }

        /**
         * Same today, yesterday or date choice as formatDayLabel, followed by the clock time in
         * the device's 24-hour style (HH:mm) or 12-hour style with an AM/PM marker.
         */
        private String formatDayTimeLabel(long dayStart) {
            Date curDate = new Date(System.currentTimeMillis());
            Date akdDate = new Date(dayStart * 1000);
            Date yesDate = new Date((curDate.getTime() / 1000 - 24*3600) * 1000);
            String dateStr;
            if (curDate.getDate() == akdDate.getDate() &&
                    curDate.getYear() == akdDate.getYear() &&
                    curDate.getMonth() == akdDate.getMonth()) {
                dateStr = getString(R.string.common_today);
            }
            else if (yesDate.getYear() == akdDate.getYear() && yesDate.getMonth() == akdDate.getMonth() && yesDate.getDate() == akdDate.getDate()) {
                dateStr = getString(R.string.common_yesterday);
            }
            else
                dateStr =  curDate.getYear()== akdDate.getYear() ? DeviceUtils.formatDateShort(getActivity(), akdDate) : DeviceUtils.formatDateYearFirst(getActivity(), akdDate);
            String timeStr = (DateFormat.is24HourFormat(getActivity()) ? new SimpleDateFormat("HH:mm") : new SimpleDateFormat("hh:mm aa")).format(akdDate);
            return String.format("%s - %s", dateStr, timeStr);
        }

        /**
         * Null or empty input becomes a fresh list, so groups is never null afterwards and the
         * size checks in the other methods cannot hit null; the caller still has to call
         * notifyDataSetChanged.
         */
        public void setGroups(ArrayList<HistoryGroup> groups, int category){
            if (groups == null || groups.size() == 0)
                groups = new ArrayList<HistoryGroup>();

            this.groups = groups;
            this.category = category;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (groups.size() <= 0)
                return null;
            return groups.get(groupPosition).records.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ExerciseSummary child = (ExerciseSummary) getChild(groupPosition, childPosition);

            // Reuses a recycled row when one is given; every view below is set on each call, so no
            // value from an earlier record survives.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.history_child_continue, parent, false);
            }

            TextView type = (TextView) convertView.findViewById(R.id.child_waring_type);
            type.setText(String.format("%s", formatDayTimeLabel(child.getTime())));

            ImageView img_type = (ImageView) convertView.findViewById(R.id.img_child_type);
            img_type.setImageResource(iconProvider.getIconRes(child.getType()));

            ImageView img_step = (ImageView) convertView.findViewById(R.id.img_child_steps);
            img_step.setImageResource(R.mipmap.ic_steps);

            TextView txt_step = (TextView) convertView.findViewById(R.id.text_child_step);
            long steps = child.getSteps();
            // -1 marks missing steps and shows "---"; otherwise commas group thousands, e.g. 12345
            // becomes 12,345.
            txt_step.setText(steps == -1 ? "---" : new DecimalFormat("#,###,###").format(child.getSteps()));

            ImageView img_dist = (ImageView) convertView.findViewById(R.id.img_child_dist);
            img_dist.setImageResource(R.mipmap.ic_distance);

            TextView txt_dist = (TextView) convertView.findViewById(R.id.text_child_dist);
            txt_dist.setText(unitFormatter.formatDistanceWithLabel((long)child.getDistance()));

            ImageView img_cal = (ImageView) convertView.findViewById(R.id.img_child_cal);
            img_cal.setImageResource(R.mipmap.ic_calorie);

            TextView txt_cal = (TextView) convertView.findViewById(R.id.text_child_cal);
            // Calories are divided by 1000 with integer division, so 2500 shows as "2 kcal" and
            // the remainder is dropped.
            txt_cal.setText(String.format("%d %s", child.getCalories() / 1000, getString(R.string.common_kcal)));

            ImageView imgTG = (ImageView) convertView.findViewById(R.id.img_child_tg);
            imgTG.setVisibility(View.GONE);

            ImageView iMap = (ImageView) convertView.findViewById(R.id.img_child_map);
            // The flag is queried with a fixed argument, so the map icon is shown or hidden for
            // every row alike, regardless of the record.
            if (TrackingSession.isLocationFlag(0)) {
                iMap.setVisibility(View.VISIBLE);
                iMap.setImageResource(R.drawable.map);
            } else {
                iMap.setVisibility(View.GONE);
            }

            ImageView imgFall = (ImageView) convertView.findViewById(R.id.img_child_fall);
            imgFall.setVisibility(View.GONE);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Called only for positions below getGroupCount, so groupPosition is in range.
            return groups.get(groupPosition).records.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (groups.size() <= 0)
                return null;
            return groups.get(groupPosition).records;
        }

        @Override
        public int getGroupCount() {
            if (groups.size() <= 0)
                return 0;

            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            if(convertView == null){
                convertView = inflater.inflate(R.layout.history_group_profile, parent, false);
            }

            if (groups == null || groups.size() <= 0)
                return convertView;

            ImageView img_expend = (ImageView) convertView.findViewById(R.id.img_expand);
            // Icon follows the expanded state passed in by the list view.
            img_expend.setImageResource(isExpanded ? R.mipmap.ic_expand_on : R.mipmap.ic_alert_off);

            HistoryGroup history = groups.get(groupPosition);

            // Steps come from the day totals copied in showGroups, while calories and distance are
            // summed from the child records; records of 1500 and 2700 calories give 4200, shown as
            // 4 kcal.
            long total_step = history.steps;
            long total_cal = 0;
            long total_dist = 0;

            for (int i = 0; i < history.records.size(); i++)
            {
                ExerciseSummary child = history.records.get(i);

                total_cal += child.getCalories();
                total_dist += child.getDistance();
            }

            DecimalFormat formatter = new DecimalFormat("#,###,###");
            String steps = String.format("%s%s", formatter.format(total_step), getString(R.string.statistics_steps));
            String dist = unitFormatter.formatDistanceShort(total_dist);
            String cal = String.format("%s%s", formatter.format(total_cal / 1000), getString(R.string.common_kcal));

            TextView totalDaily = (TextView) convertView.findViewById(R.id.txt_total_daily);
            totalDaily.setTypeface(Typeface.DEFAULT);
            // the distance type's unit label goes after the short distance value
            totalDaily.setText(String.format("%s %s%s %s", steps, dist, unitFormatter.getUnit(WorkoutFormatter.TYPE_LAP_COUNT), cal));

            // category 0: days, 1: weeks, 2: months
            if (HistoryListFragment.this.category == 0)
            {
                // Day groups are titled with formatDayLabel applied to the group's midnight start.
                Logger.log(TAG, "m_categoryId -> HistoryDef.HISTORY_CATEGORY_DAYS");
                TextView history_date = (TextView) convertView.findViewById(R.id.txt_pal_name);
                String dateSummary = formatDayLabel(history.startTime);
                history_date.setText(dateSummary);
                history_date.setTypeface(Typeface.DEFAULT);
            }
            else if (HistoryListFragment.this.category == 1)
            {

                Logger.log(TAG, "m_categoryId -> HistoryDef.HISTORY_CATEGORY_WEEKS");
                // Week title is "MMM d - MMM d" of start and end, prefixed by the start's year
                // when that isn't the current year; Date.getYear counts from 1900, hence the +1900
                // before comparing with Calendar.YEAR.
                Date startd = new Date(history.startTime * 1000);
                Date endd = new Date(history.endTime * 1000);

                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);

                TextView weeklyAccm = (TextView) convertView.findViewById(R.id.txt_pal_name);
                weeklyAccm.setTypeface(Typeface.DEFAULT);
                SimpleDateFormat sdf_temp = new SimpleDateFormat("MMM d");
                String txt_week = (year == startd.getYear() + 1900) ? String.format("%s - %s", sdf_temp.format(startd), sdf_temp.format(endd)) : String.format("%d %s - %s", (startd.getYear() + 1900), sdf_temp.format(startd), sdf_temp.format(endd));
                weeklyAccm.setText(txt_week);
            }
            else if (HistoryListFragment.this.category == 2)
            {
                Logger.log(TAG, "m_categoryId -> HistoryDef.HISTORY_CATEGORY_MONTHS");
                // Month title is the abbreviated month of the start, with its year in front when
                // that differs from the current year; the end time is not shown.
                Date startd = new Date(history.startTime * 1000);
                Date endd = new Date(history.endTime * 1000);

                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);

                TextView history_date = (TextView) convertView.findViewById(R.id.txt_pal_name);
                history_date.setTypeface(Typeface.DEFAULT);

                SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM");
                String txt_month = (year == startd.getYear() + 1900) ? String.format("%s", sdfMonth.format(startd)) : String.format("%d %s", (startd.getYear() + 1900), sdfMonth.format(startd));
                history_date.setText(txt_month);
            }
            else
            {
                return null;
            }


            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * One header row: its start and end in seconds, the records falling between them, and totals
     * copied from the matching ActivityTotals entry. Only toString reads calories and distance;
     * the header sums those from the records instead.
     */
    private class HistoryGroup {
        ArrayList<ExerciseSummary> records;
        long startTime;
        long endTime;
        long steps;
        long calories;
        long distance;
        int category;
        public HistoryGroup(int category, long start, long end) {
            this.category = category;
            startTime = start;
            endTime = end;
            records = new ArrayList<ExerciseSummary>();
        }

        @Override
        public String toString() {
            // For logging; start and end are converted from seconds to milliseconds before
            // formatting.
            return String.format("%d, %s, %s, count %d, total steps -> %d, total cal -> %d, total dist -> %d", category, DeviceUtils.formatDateTime(new Date(startTime * 1000)), DeviceUtils.formatDateTime(new Date(endTime * 1000)), records.size(), steps, calories, distance);
        }
    }

    /**
     * Tolerates a layout that has no progress bar.
     */
    private void setLoading(boolean isOn)
    {
        ProgressBar pBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        if (pBar != null)
            pBar.setVisibility(isOn ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs from the load task's callback; data may be null, in which case no groups are built and
     * the empty view shows.
     */
    private void showGroups(FriendListHolder data)
    {
        if (groups != null)
            groups.clear();

        groups = new ArrayList<HistoryGroup>();

        // category 0 groups the records by day
        if (data != null && category == 0)
        {
            // One day group per entry, so two entries on the same day produce two groups with the
            // same records.
            for (int i = 0; i < data.entries.size(); i++)
            {
                ActivityTotals curEntry = data.entries.get(i);

                // Truncates the entry's start to local midnight and extends it to 23:59:59 of that
                // day, both converted back to seconds; an entry at 15:20 gives the window 00:00:00
                // to 23:59:59. Milliseconds are not cleared but vanish in the division by 1000.
                Date eventTime = new Date(curEntry.utcTimeStart * 1000);
                eventTime.setHours(0);
                eventTime.setMinutes(0);
                eventTime.setSeconds(0);

                long dayStart = eventTime.getTime() /1000;

                eventTime.setHours(23);
                eventTime.setMinutes(59);
                eventTime.setSeconds(59);

                long dayEnd = eventTime.getTime() /1000;

                HistoryGroup dayGroup = new HistoryGroup(0, dayStart, dayEnd);

                // add records for this day
                for (int j = 0; j < data.friends.size(); j++)
                {
                    ExerciseSummary record = data.friends.get(j);

                    // Both bounds are inclusive, so a record at exactly 23:59:59 still belongs to
                    // the day.
                    if (record.getTime() >= dayStart && record.getTime() <= dayEnd)
                    {
                        dayGroup.records.add(record);
                    }
                }

                groups.add(dayGroup);
            }
        }

        // Groups exist only when data was non-null, so data.entries is never read here with null
        // data.
        for (int i = 0; i < groups.size(); i++)
        {
            HistoryGroup curGroup = groups.get(i);

            // find the total steps, cal and dist
            for (int j = 0; j < data.entries.size(); j++)
            {
                ActivityTotals entryData = data.entries.get(j);

                // Totals are copied only from an entry whose start equals the computed midnight
                // exactly; if none matches, the group keeps steps, calories and distance at 0.
                if (curGroup.startTime == entryData.utcTimeStart)
                {
                    curGroup.steps = entryData.totalSteps;
                    curGroup.calories = entryData.totalCalories;
                    curGroup.distance = entryData.totalDistance;
                    break;
                }
            }
        }


        // The new list is handed over and the list notified before expanding, so the list already
        // knows the new group count when expandGroup is called.
        adapter.setGroups(groups, category);

        adapter.notifyDataSetChanged();

        for (int i = 0; i < groups.size(); i++)
        {
            // Every day starts expanded, without animation.
            listView.expandGroup(i, false);
        }

        setLoading(false);
        listView.setVisibility(View.VISIBLE);
        // Set only after a result arrives, so the empty message doesn't appear while loading.
        listView.setEmptyView(rootView.findViewById(R.id.txtEmptyList));

        Fragment parent = getParentFragment();

        // The parent receives the raw loaded data, null included.
        if (parent instanceof OnDataLoadedListener)
            ((OnDataLoadedListener)parent).onDataLoaded(data);
    }

    /**
     * Runs after onCreateView, so rootView and adapter exist before loading starts; the callback
     * clears loadTask before building groups.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setLoading(true);

        loadTask = new PalsHistoryLoadTask(getActivity(), Long.valueOf(uid), startTime, endTime, new PalsHistoryLoadTask.OnHistoryLoadedListener() {
            @Override
            public void onHistoryLoaded(int resultCode, FriendListHolder data) {
                loadTask = null;
                showGroups(data);
            }
        });

        // From API 11 plain execute runs tasks one at a time, so the thread pool lets this load
        // run alongside other tasks.
        if (Build.VERSION.SDK_INT >= 11) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            loadTask.execute("");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Arguments are read first, then saved state overwrites them with the values from
     * onSaveInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle state = getArguments();

        if(state != null){
            category = state.getInt("m_categoryId");
            uid = state.getString("m_uid");
            startTime = state.getLong("m_start");
            endTime = state.getLong("m_end");
        }

        if(savedInstanceState != null){
            category = savedInstanceState.getInt("m_categoryId");
            uid = savedInstanceState.getString("m_uid");
            startTime = savedInstanceState.getLong("m_start");
            endTime = savedInstanceState.getLong("m_end");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout_* attributes on the root element are not applied.
        rootView = inflater.inflate(R.layout.history_activity_walkers, null);
        initViews();
        return rootView;
    }

    /**
     * Implemented by a parent fragment that wants the loaded data; showGroups looks for it with
     * instanceof.
     */
    public interface OnDataLoadedListener {
        void onDataLoaded(FriendListHolder data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        // Cancels a load still running when the views go away; a finished load has already set
        // loadTask to null.
        if (loadTask != null)
            loadTask.cancel(true);

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        resumed = true;
        super.onResume();
    }

    /**
     * Writes the same four keys onCreate reads, so a recreated fragment loads the same user and
     * range.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("m_categoryId", category);
        outState.putString("m_uid", uid);
        outState.putLong("m_start", startTime);
        outState.putLong("m_end", endTime);
    }
}
