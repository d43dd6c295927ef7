/*
 * Loads workout history items through a loader, buckets them into day, week or month groups, and
 * shows them in an expandable list whose group headers sum each group's values. onActivityCreated
 * or loadCategory starts loader 600. onCreateLoader builds an ApiRequestList for the category in
 * its bundle. onLoadFinished groups the results, gives the list to the adapter, expands every
 * group and scrolls to the focus range. The fragment and its adapter share one list of groups, the
 * category and the focus range in seconds. onCreateView must run before the loader callbacks,
 * because it creates rootView, listView and the adapter. Loads and clicks are reported to a parent
 * fragment that implements Listener.
 */
package com.pelvador.ilife.ui.history;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pelvador.ilib.service.TrackingSession;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.inspect.InspectFragment;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;
import app.log.Logger;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The loader callbacks receive the whole history list at once. Grouping is redone from scratch on
 * each delivery.
 */
public class GroupedWorkoutListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<WorkoutHistoryItem>> {
    private static final String TAG = GroupedWorkoutListFragment.class.getSimpleName();
    /**
     * Created in initListView, so it is null until onCreateView has run. The click listeners and
     * the loader callbacks read it.
     */
    HistoryAdapter adapter;
    /** Expandable list view, for showing grouped workouts.
     *
     */
    private ExpandableListView listView;

    /**
     * Holds one of the HistoryDef categories. It comes from the arguments, saved state overrides
     * it, and loadCategory replaces it. The adapter's getGroupView reads this field, not the
     * adapter's own category, to pick the header format.
     */
    private int category;
    /**
     * Start of the focus range in seconds, because setFocusRange divides its millisecond input by
     * 1000. It is saved and restored with the instance state.
     */
    private long focusStart;
    /**
     * End of the focus range in seconds. scrollToFocus selects a group lying inside the range,
     * while getGroupView bolds a group that contains the range.
     */
    private long focusEnd;

    /**
     * True only between onResume and onPause. loadCategory does nothing while this is false.
     */
    private boolean resumed;
    /** The groups of workouts.
     *
     */
    private ArrayList<Group> groups;
    /** The root view of the fragment.
     *
     */
    private View rootView;

    {
        resumed = false;
    }

    /**
     * Notifies the adapter first, so group headers re-bind with the new bold state even when no
     * group matches. It then selects and expands the first group in list order whose whole range
     * lies within the focus range. With a week focus and the day category, this is the first day
     * group that falls inside that week.
     */
    private void scrollToFocus() {
        BaseExpandableListAdapter a = adapter;
        if (a != null) {
            a.notifyDataSetChanged();
        }

        if (listView == null || groups == null) {
            return;
        }
        for (int i = 0; i < groups.size(); i++) {
            final Group g = groups.get(i);
            if (g.startTime >= focusStart && g.endTime <= focusEnd) {
                // The group is selected again after expanding it, because expansion inserts child
                // rows and moves the list's layout.
                listView.setSelectedGroup(i);
                if (!listView.isGroupExpanded(i)) {
                    listView.expandGroup(i);
                    listView.setSelectedGroup(i);
                }
                // Only the first matching group is scrolled to, even if several fit the range.
                return;
            }
        }
    }

    /**
     * Needs rootView to have been inflated, so it is only safe from onCreateView onward.
     */
    private void initListView() {
        listView = (ExpandableListView) rootView.findViewById(R.id.list_history);
        ExpandableListView list = listView;

        list.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Hands the tapped workout to a parent Listener. It returns true, so the click counts as
        // handled even when no listener exists.
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Logger.log(TAG, "onChildClick group = " + groupPosition + " childPosition = " + childPosition);
                Fragment pf = getParentFragment();
                if (pf instanceof Listener) {
                    WorkoutHistoryItem workout = (WorkoutHistoryItem) adapter.getChild(groupPosition, childPosition);
                    ((Listener) pf).onWorkoutClicked(workout);
                }
                return true;
            }
        });
        // The id passed here is the adapter's combined id. Because getGroupId and getChildId
        // return positions, decoding it as a packed position gives back the group and child
        // positions.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean consumed = false;
                int itemType = ExpandableListView.getPackedPositionType(id);
                if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    int childPosition = ExpandableListView.getPackedPositionChild(id);
                    WorkoutHistoryItem workout = (WorkoutHistoryItem) adapter.getChild(groupPosition, childPosition);
                    Logger.log(TAG, "long click workout id = " + workout.getAltitudeGain());
                    Fragment pf = getParentFragment();
                    if (pf instanceof Listener) {
                        ((Listener)pf).onWorkoutLongClicked(workout);
                    }
                    // Only child rows consume the long click. Long clicks on group rows return
                    // false and fall through to default handling.
                    consumed = true;
                }
                return consumed;
            }
        });
        // Toggles the group by hand so that expansion is animated. Returning true stops the list's
        // own toggle, which would otherwise undo this one.
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                Logger.log(TAG, "onGroupClick group =" + groupPosition + " id = " + id);
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroup(groupPosition);
                } else {
                    listView.expandGroup(groupPosition, true);
                }
                return true;
            }
        });
        // While a finger is down or moving on the list, it turns on the loading indicator of the
        // InspectFragment held by the parent's child fragment manager, and turns it off on
        // ACTION_UP. Returning false lets the list still scroll.
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Fragment host = getParentFragment();
                InspectFragment gmap = (InspectFragment) host.getChildFragmentManager().findFragmentById(R.id.inspacta_gmap_fragment);

                if (gmap == null) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        gmap.setLoadingVisible(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        gmap.setLoadingVisible(false);
                        break;
                }
                return false;
            }
        });
        // The built-in indicator is removed because getGroupView draws its own plus or minus
        // image.
        list.setGroupIndicator(null);

        adapter = new HistoryAdapter(getActivity());
        // Starts the adapter with an empty list, so the count and child methods never see null
        // groups before the first load.
        adapter.setGroups(null, 0);
        list.setAdapter(adapter);
    }

    /**
     * The category is stored under "m_categoryId", the same key onCreate reads and
     * onSaveInstanceState writes.
     */
    public static GroupedWorkoutListFragment newInstance(int categoryId) {
        GroupedWorkoutListFragment fragment = new GroupedWorkoutListFragment();
        Bundle args = new Bundle();
        args.putInt("m_categoryId", categoryId);
        fragment.setArguments(args);

        return fragment;
    }

    private void showProgress(boolean show) {
        // The lookup may find nothing. In that case the progress state is simply not shown.
        ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress_loading);
        if (progress != null) {
            progress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }


    @Override
    public void onLoadFinished(Loader<List<WorkoutHistoryItem>> loader, List<WorkoutHistoryItem> data) {
        ArrayList<WorkoutHistoryItem> allWorkouts = new ArrayList<WorkoutHistoryItem>();

        // The copy is needed because the week and month branches remove items as they are grouped.
        // onWorkoutsLoaded is sent a separate copy of the loaded data, so it gets every workout.
        for (int i = 0; i < data.size(); i++) {
            allWorkouts.add(data.get(i));
        }

        // The old list is the one the adapter holds, so clearing it also empties the adapter until
        // setGroups below installs the new list.
        if (groups != null) {
            groups.clear();
        }
        groups = new ArrayList<Group>();

        // With no data, groups stays empty, and the list falls back to its empty view.
        if (allWorkouts.size() > 0) {

            // Group data.
            Group g = null;
            long startTime = 0;
            long endTime = 0;
            Date d = null;
            WorkoutHistoryItem w = null;

            // Walks the items in the order the loader delivered them. A group is opened for the
            // local day of the first unplaced item. An item outside that day closes the group, and
            // i-- makes the loop look at the same item again so it opens the next group. Only
            // neighbouring items are merged. For example, Mon 10:00, Mon 08:00, Sun 20:00 give a
            // Mon group of two and a Sun group of one.
            if (category == HistoryDef.HISTORY_CATEGORY_DAYS) {
                // Group data per day.
                for (int i = 0; i < allWorkouts.size(); i++) {
                    w = allWorkouts.get(i);
                    if (d == null) {
                        // Timestamps are in seconds, so they are scaled to milliseconds for Date.
                        // The local clock is set to 00:00:00 and then to 23:59:59, and each result
                        // is scaled back to seconds. A workout at 14:30:15 thus gets bounds of
                        // 00:00:00 and 23:59:59 on that same day, both inclusive.
                        d = new Date(w.getTimestamp() * 1000);
                        d.setHours(0);d.setMinutes(0);d.setSeconds(0);
                        startTime = d.getTime() / 1000;
                        d.setHours(23);d.setMinutes(59);d.setSeconds(59);
                        endTime = d.getTime() / 1000;

                        g = new Group(HistoryDef.HISTORY_CATEGORY_DAYS, startTime, endTime);
                    }
                    if (w.getTimestamp() >= startTime && w.getTimestamp() <= endTime) {
                        g.workouts.add(w);
                    } else {
                        groups.add(g);
                        g = null;
                        d = null;
                        i--;
                    }
                }
                // The last group is still open when the loop ends, so it is added here.
                if (g != null) {
                    groups.add(g);
                }


            } else if (category == HistoryDef.HISTORY_CATEGORY_WEEKS) {
                Logger.log(TAG, "HistoryDef.HISTORY_CATEGORY_WEEKS");
                // Group data per week.
                Date d1;
                int year;
                Calendar now = Calendar.getInstance();
                int curWeek = now.get(Calendar.WEEK_OF_YEAR);
                int curYear = now.get(Calendar.YEAR);
                int curMonth = now.get(Calendar.MONTH);

                // In late December, WEEK_OF_YEAR can already report week 1 of the next year. A
                // 0-based month above 1, meaning March or later, tells this case apart from
                // January, and week 53 of the current year is asked for instead.
                if (curMonth > 1 && curWeek <= 1) {
                    curWeek = 53;
                }
                // Get current week start/end time.
                Date[] dd = DeviceUtils.getWeekRange(curWeek, curYear);
                // The week range is converted from milliseconds to seconds to match the item
                // timestamps.
                startTime = dd[0].getTime() / 1000;
                endTime = dd[1].getTime() / 1000;

                while (allWorkouts.size() > 0) {
                    g = null;
                    for (int i = 0; i < allWorkouts.size(); i++) {
                        w = allWorkouts.get(i);
                        // Items newer than the current window are passed over. The first item
                        // older than the window start ends the scan, so items after it wait for a
                        // later pass.
                        if (w.getTimestamp() >= startTime && w.getTimestamp() <= endTime) {
                            if (g == null) {
                                g = new Group(HistoryDef.HISTORY_CATEGORY_WEEKS, startTime, endTime);
                            }
                            g.workouts.add(w);
                            allWorkouts.remove(i);
                            Logger.log(TAG, String.format("remain data size -> %d", allWorkouts.size()));
                            // Removing an item shifts the later indices down. Setting i to -1
                            // makes the loop's increment restart the scan at 0.
                            i = -1;
                        } else if (w.getTimestamp() < startTime){
                            // Prev date.
                            break;
                        }
                    }
                    if (g != null) {
                        groups.add(g);
                    }
                    if (allWorkouts.size() <= 0) {
                        // No more workouts
                        Logger.log(TAG, "No data...");
                        break;
                    }

                    // Moves both bounds back by 7 × 86400 = 604800 seconds, which is one week.
                    startTime -= 7 * 86400;
                    endTime -= 7 * 86400;
                    d1 = new Date(startTime*1000);
                    year = d1.getYear() + 1900;
                    // Uses the window start's local year. For example, a start in late December
                    // 2012 gives 112 + 1900 = 2012, which ends the loop.
                    if (year <= 2012) {
                        Logger.log(TAG, "<= 2012...");
                        break;
                    }
                }

            } else if (category == HistoryDef.HISTORY_CATEGORY_MONTHS) {
                // Counts months down from the current one. Calendar.MONTH is 0-based and is passed
                // straight to DeviceUtils.getMonthRange. In March of a year the order is March,
                // February and January, then December of the year before. Each month uses the same
                // scan, remove and restart scheme as the weeks.
                Date[] dd;
                Calendar now = Calendar.getInstance();
                int curYear = now.get(Calendar.YEAR);
                int curMonth = now.get(Calendar.MONTH);//0 to 11
                Logger.log(TAG, String.format("curMonth -> " + curMonth));
                boolean finished = false;
                while (allWorkouts.size() > 0 && !finished) {
                    for (int y = curYear; y >= 2012; y--) {
                        for (int m = y == curYear ? curMonth : 11; m >= 0; m--) {
                            dd = DeviceUtils.getMonthRange(y, m);
                            Logger.log(TAG, String.format("getMonthStartEnd -> year %d month %d = %s to %s", y, m, dd[0].toLocaleString(), dd[1].toLocaleString()));
                            g = null;
                            for (int i = 0; i < allWorkouts.size(); i++) {
                                w = allWorkouts.get(i);
                                // The month bounds are inclusive at both ends and are compared in
                                // seconds, like the day and week bounds.
                                if (w.getTimestamp() >= dd[0].getTime() / 1000 && w.getTimestamp() <= dd[1].getTime() / 1000) {
                                    if (g == null) {
                                        g = new Group(HistoryDef.HISTORY_CATEGORY_MONTHS, dd[0].getTime() / 1000, dd[1].getTime() / 1000);
                                    }
                                    g.workouts.add(w);
                                    allWorkouts.remove(i);
                                    Logger.log(TAG, String.format("remain data size -> %d", allWorkouts.size()));
                                    i = -1;
                                } else if (w.getTimestamp() < dd[0].getTime() / 1000) {
                                    // Prev date.
                                    break;
                                }
                            }
                            if (g != null) {
                                groups.add(g);
                            }
                            if (allWorkouts.size() <= 0) {
                                // No more workouts.
                                Logger.log(TAG, "No data...");
                                break;
                            }
                            // Setting finished stops all three loops after the first month whose
                            // range starts in 2012 or earlier.
                            if (dd[0].getYear() + 1900 <= 2012) {
                                Logger.log(TAG, "<= 2012...");
                                finished = true;
                                break;
                            }
                        }
                        // These checks let the emptied list break out of the year loop and then
                        // the while loop, after the month loop breaks at its own check.
                        if (allWorkouts.size() <= 0) {
                            // No more workouts
                            Logger.log(TAG, "No data...");
                            break;
                        }
                    }
                    if (allWorkouts.size() <= 0) {
                        // No more workouts
                        Logger.log(TAG, "No data...");
                        break;
                    }
                }
            }

        }

        Fragment pf = getParentFragment();
        if (pf instanceof Listener) {
            ((Listener) pf).onWorkoutsLoaded(new ArrayList<WorkoutHistoryItem>(data));
        }

        // Set data and refresh UI.
        adapter.setGroups(groups, category);
        adapter.notifyDataSetChanged();

        // Show all groups.
        for (int i = 0; i < groups.size(); i++) {
            // Every group is expanded without animation, so all workouts are visible at once after
            // each load.
            listView.expandGroup(i, false);
        }
        showProgress(false);
        listView.setVisibility(View.VISIBLE);
        // The empty view is attached only after a load has finished, so the empty message does not
        // appear while the first load is still running.
        listView.setEmptyView(rootView.findViewById(R.id.empty_list_msg));
        scrollToFocus();
    }

    /**
     * Calls made while the fragment is not resumed are dropped, and the category stays unchanged.
     * Otherwise it initialises loader 600 if it does not exist yet. If it exists and is not
     * loading, it restarts the loader, so onCreateLoader builds a new request for the new
     * category.
     */
    public void loadCategory(int categoryId) {
        if (!resumed) {
            return;
        }
        category = categoryId;
        showProgress(true);
        Bundle params = new Bundle();
        params.putInt("category", category);
        // Start/restart apiLoader to load data.
        Loader<List<WorkoutHistoryItem>> apiLoader = getActivity().getSupportLoaderManager().getLoader(600);
        if (apiLoader == null) {
            getActivity().getSupportLoaderManager().initLoader(600, params, this);
        } else {
            // The cast holds because onCreateLoader is the only code shown that creates loader
            // 600, and it always returns an ApiRequestList.
            if (((ApiRequestList) apiLoader).isLoading()) {
                // Do nothing if still loading.
                return;
            }
            getActivity().getSupportLoaderManager().restartLoader(600, params, this);
        }
    }

    /** Remove workout item of the given iLib id.
     *
     * @param workoutId the iLib id.
     */
    public void removeWorkout(long workoutId) {
        // Removes the first workout whose getAltitudeGain equals workoutId, and drops its group if
        // that group is left empty. The list is then redrawn.
        adapter.removeWorkout(workoutId);
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Takes milliseconds and stores seconds, truncating. For example, 5999 ms becomes 5 s. If the
     * range is unchanged after conversion, no re-scroll or redraw happens.
     */
    public void setFocusRange(long start, long end) {
        start /= 1000;
        end /= 1000;
        if (focusStart == start && focusEnd == end) {
            return;
        }
        focusStart = start;
        focusEnd = end;
        scrollToFocus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so rootView is available for the progress bar here.
        showProgress(true);

        Bundle params = new Bundle();
        params.putInt("category", category);
        // Start/restart apiLoader to load data.
        boolean restart = getActivity().getSupportLoaderManager().getLoader(600) != null;
        if (restart) {
            getActivity().getSupportLoaderManager().restartLoader(600, params, this);
        } else {
            getActivity().getSupportLoaderManager().initLoader(600, params, this);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments give the initial category. Saved state, if present, overrides it and also
        // restores the focus range.
        Bundle args = getArguments();
        if (args != null) {
            category = args.getInt("m_categoryId");
        }
        if (savedInstanceState != null) {
            category = savedInstanceState.getInt("m_categoryId");
            focusStart = savedInstanceState.getLong("m_focusStart");
            focusEnd = savedInstanceState.getLong("m_focusEnd");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<List<WorkoutHistoryItem>> onCreateLoader(int id, Bundle params) {
        // The category comes from the bundle passed to init or restart, not from the field. Each
        // loader instance therefore keeps the category it was created with.
        final int category = params.getInt("category");
        return new ApiRequestList(getActivity(), category);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public View onCreateView(LayoutInflater infl, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from a container are not applied.
        rootView = infl.inflate(R.layout.fragment_history_slim, null);

        // List all workouts.
        initListView();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Tears down loader 600 before the view goes away. This pairs with the init or restart in
        // onActivityCreated.
        DeviceUtils.destroyLoader(getActivity(), 600);
        super.onDestroyView();
    }

    @Override
    public void onLoaderReset(Loader<List<WorkoutHistoryItem>> loader) {
        // Empties the adapter's data. The fragment's groups field keeps its last list until the
        // next load replaces it.
        adapter.setGroups(null, -1);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones onCreate reads back.
        outState.putInt("m_categoryId", category);
        outState.putLong("m_focusStart", focusStart);
        outState.putLong("m_focusEnd", focusEnd);
    }

    /**
     *
     * Group for grouped sessions.
     * Group may be sessions of a day/week/month.
     *
     */
    private class Group {
        /** One of following:
         *  HISTORY_CATEGORY_DAYS / HISTORY_CATEGORY_WEEKS / HISTORY_CATEGORY_MONTHS
         */
        int type;
        /** The start time in seconds. */
        long startTime;
        /** The end time in seconds. */
        long endTime;
        /** Workouts of this group. */
        ArrayList<WorkoutHistoryItem> workouts;
        /**
         * Times are in seconds, and both bounds are inclusive in every grouping branch and in
         * scrollToFocus. The workout list always starts empty.
         */
        public Group(int type, long startTime, long endTime) {
            super();

            this.type = type;
            this.startTime = startTime;
            this.endTime = endTime;
            workouts = new ArrayList<WorkoutHistoryItem>();
        }

        @Override
        public String toString() {
            // Used only for logging, with the type, both bounds and the workout count.
            return String.format("%d, %d, %d, count %d", type, startTime, endTime, workouts.size());
        }
    }

    //
    // Adapter of groups and workouts.
    //
    public class HistoryAdapter extends BaseExpandableListAdapter {
        /** The groups of workouts.
         *
         */
        private ArrayList<Group> groups = null;
        /** The selected workout id. */
        private long selectedId = -1;
        /** The inflater to convert xml view to Views. */
        private final LayoutInflater inflater;
        /**
         * Formats distance, pace, duration and units for both child rows and group headers.
         */
        private WorkoutFormatter workoutFormatter;
        /**
         * Gives the activity icon for a child row from getAverageSpeed cast to int.
         */
        private ActivityIconProvider historyFormatter;
        /** Current category.
         *
         */
        private int category = -1;

		/** Create history adapter.
		 *
		 * @param context the Context
		 */
		public HistoryAdapter(final Context context) {
			super();
			// Cache the LayoutInflate to avoid asking for a new one each time.
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            workoutFormatter = new WorkoutFormatter(context);
            historyFormatter = new ActivityIconProvider(context);
        }

		/** Format a day title. Such as "Today" and "Yesterday".
		 *
		 * @param lDate the timestamp of the date
		 * @return the formatted title
		 */
		private String formatDayTitle(long lDate) 
		{
			String str;
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
			Date today = new Date(System.currentTimeMillis());			
			Date d = new Date(lDate * 1000);
			Date yesterday = new Date(((today.getTime()/1000 - 86400))*1000); 

	        if((today.getDate() == d.getDate()) && (today.getYear() == d.getYear()) && (today.getMonth() == d.getMonth()))
	        {//today
				str = getString(R.string.time_today);
	        }
	        else if((yesterday.getYear() == d.getYear()) && (yesterday.getMonth() == d.getMonth()) && (yesterday.getDate() == d.getDate()))
	        {//yesterday
				str = getString(R.string.time_yesterday);
	        }
	        else if(today.getYear() != d.getYear()) {//in different year
	        	str = DeviceUtils.formatDateYearFirst(getActivity(), d);				
	        }
	        else 
	        {//this year but not today or yesterday
				str = DeviceUtils.formatDateShort(getActivity(), d);
	        }
			return String.format("%s", str);
		}
		
    	/** Format a day and time string.
    	 *
    	 * @param lDate The timestamp.
    	 * @return the formatted string
    	 */
		private String formatDayRange(long lDate) 
		{
			String str;
			SimpleDateFormat sdf = 
					DateFormat.is24HourFormat(GroupedWorkoutListFragment.this.getActivity())
					? new SimpleDateFormat("HH:mm") : new SimpleDateFormat("hh:mm aa");
			Date today = new Date(System.currentTimeMillis());			
			Date d = new Date(lDate * 1000);
			Date yesterday = new Date(((today.getTime()/1000 - 86400))*1000); 

	        if((today.getDate() == d.getDate()) && (today.getYear() == d.getYear()) && (today.getMonth() == d.getMonth()))
	        {//today
				str = getString(R.string.time_today);
	        }
	        else if((yesterday.getYear() == d.getYear()) && (yesterday.getMonth() == d.getMonth()) && (yesterday.getDate() == d.getDate()))
	        {//yesterday
				str = getString(R.string.time_yesterday);
	        }
	        else if(today.getYear() != d.getYear()) {//in different year
	        	str = DeviceUtils.formatDateYearFirst(getActivity(), d);				
	        }
	        else 
	        {//this year but not today or yesterday
				str = DeviceUtils.formatDateShort(getActivity(), d);
	        }
			return String.format("%s - %s", str, sdf.format(d));
		}

		/** Remove workout from the adapter.
		*
		* @param workoutId The workout id
		*/
		public void removeWorkout(long workoutId) {
            if (groups == null) {
                return;
            }
            for (int i = 0; i < groups.size(); i++) {
                Group g = groups.get(i);
                for (int j = 0; j < g.workouts.size(); j++) {
                    if (g.workouts.get(j).getAltitudeGain() == workoutId) {
                        g.workouts.remove(j);
                        // If group size <= 0, remove the group from adapter.
                        if (g.workouts.size() <= 0) {
                            groups.remove(i);
                        }
                        return;
                    }
                }
            }
        }

        /**
         * Null or empty input is replaced with a new empty list, so the other adapter methods
         * never have to handle null groups.
         */
        public void setGroups(ArrayList<Group> groups, int category) {
            if (groups != null && groups.size() > 0) {
                this.groups = groups;
            } else {
                this.groups = new ArrayList<Group>();
            }
            this.category = category;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // With no groups it returns null. Callers that cast and use the result, such as
            // getChildView and the click listeners, expect a non-empty list.
            if (groups.size() <= 0) {
                return null;
            }
            return groups.get(groupPosition).workouts.get(childPosition);
        }

        /**
         * Child ids are just positions within the group. The long-click decoding depends on this.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // Row views are reused. Every field is set on each bind, and each icon is shown or
            // hidden on each bind, so no value is left over from an earlier workout.
            WorkoutHistoryItem c = (WorkoutHistoryItem) getChild(groupPosition, childPosition);

            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.list_item_workout_history2,
                        parent, false);
            }

            TextView txtTime = (TextView) convertView.findViewById(R.id.text_list_workout_time);
            txtTime.setText(String.format("%s", formatDayRange(c.getTimestamp())));
            ImageView imgSport = (ImageView) convertView.findViewById(R.id.image_activity);
            // The icon resource depends only on getAverageSpeed truncated to an int.
            imgSport.setImageResource(historyFormatter.getIconRes((int) c.getAverageSpeed()));
            TextView txtLabel = (TextView) convertView.findViewById(R.id.text_workout_name);
            txtLabel.setText(c.getTitle());
            TextView txtTotalDistance = (TextView) convertView.findViewById(R.id.text_distance);
            txtTotalDistance.setText(workoutFormatter.formatDistanceWithLabel(c.getDistance()));
            TextView txtAvgSpeed = (TextView) convertView.findViewById(R.id.text_avg_speed_pace);
            // The pace label is built from getStartTime.
            txtAvgSpeed.setText(workoutFormatter.formatPaceLabel(c.getStartTime()));
            TextView txtTotalTime = (TextView) convertView.findViewById(R.id.text_duration);
            txtTotalTime.setText(c.getDurationText());

            boolean isIndoor = false;

            // Only a getCalories value of exactly 2 picks the indoor icon variants.
            isIndoor = c.getCalories() == 2;
            long flag = c.getMarkedDuration();
            ImageView mark = (ImageView) convertView.findViewById(R.id.image_mark);
            //
            // Markers: the first matching flag bit picks the outdoor or indoor icon.
            //
            if ((flag & 0x1) == 0x1) {
                mark.setVisibility(View.VISIBLE);
                int res = R.drawable.ic_workout_mark_0x1;
                if (isIndoor) {
                    res = R.drawable.ic_workout_mark_0x1_indoor;
                }
                mark.setImageResource(res);
            } else if ((flag & 0x10) == 0x10) {
                mark.setVisibility(View.VISIBLE);
                int res = R.drawable.ic_workout_mark_0x10;
                if (isIndoor) {
                    res = R.drawable.ic_workout_mark_0x10_indoor;
                }
                mark.setImageResource(res);
            } else if ((flag & 0x20) == 0x20) {
                mark.setVisibility(View.VISIBLE);
                int res = R.drawable.ic_workout_mark_0x20;
                if (isIndoor) {
                    res = R.drawable.ic_workout_mark_0x20_indoor;
                }
                mark.setImageResource(res);
            } else if ((flag & 0x40) == 0x40) {
                mark.setVisibility(View.VISIBLE);
                int res = R.drawable.ic_workout_mark_0x40;
                if (isIndoor) {
                    res = R.drawable.ic_workout_mark_0x40_indoor;
                }
                mark.setImageResource(res);
            } else if ((flag & 0x80) == 0x80) {
                mark.setVisibility(View.VISIBLE);
                int res = R.drawable.ic_workout_mark_0x80;
                if (isIndoor) {
                    res = R.drawable.ic_workout_mark_0x80_indoor;
                }
                mark.setImageResource(res);
            } else if ((flag & 0x100) == 0x100) {
                mark.setVisibility(View.VISIBLE);
                int res = R.drawable.ic_workout_mark_0x100;
                if (isIndoor) {
                    res = R.drawable.ic_workout_mark_0x100_indoor;
                }
                mark.setImageResource(res);
            } else if ((flag & 0x200) == 0x200) {
                mark.setVisibility(View.VISIBLE);
                int res = R.drawable.ic_workout_mark_0x200;
                if (isIndoor) {
                    res = R.drawable.ic_workout_mark_0x200_indoor;
                }
                mark.setImageResource(res);
            } else if ((flag & 0x800) == 0x800) {
                mark.setVisibility(View.VISIBLE);
                int res = R.drawable.ic_workout_mark_0x800;
                if (isIndoor) {
                    res = R.drawable.ic_workout_mark_0x800_indoor;
                }
                mark.setImageResource(res);
            } else if ((flag & 0x400) == 0x400) {
                mark.setVisibility(View.VISIBLE);
                int res = R.drawable.ic_workout_mark_0x400;
                if (isIndoor) {
                    res = R.drawable.ic_workout_mark_0x400_indoor;
                }
                mark.setImageResource(res);
            } else if ((flag & 0x1000) == 0x1000) {
                mark.setVisibility(View.VISIBLE);
                int res = R.drawable.ic_workout_mark_0x1000;
                if (isIndoor) {
                    res = R.drawable.ic_workout_mark_0x1000_indoor;
                }
                mark.setImageResource(res);
            } else {
                mark.setVisibility(View.GONE);
            }

            // GPS lock.
            ImageView img = (ImageView) convertView.findViewById(R.id.image_gps_lock);
            // TrackingSession.isLocationFlag decides from the same flag word whether the GPS icon
            // shows.
            if (TrackingSession.isLocationFlag(flag)) {
                // Show gps lock mark if gps enabled and locked.
                img.setVisibility(View.VISIBLE);
                img.setImageResource(R.drawable.ic_list_gps_lock);
            } else {
                img.setVisibility(View.GONE);
            }

            // Device connection.
            img = (ImageView) convertView.findViewById(R.id.image_sensors);
            // Bit 4 is checked apart from the marker chain above, so the sensor icon can show
            // together with a marker.
            if ((flag & 4) == 4) {
                // Show device mark.
                img.setVisibility(View.VISIBLE);
                img.setImageResource(R.drawable.ic_list_hrm);
            } else {
                img.setVisibility(View.GONE);
            }

            // Check for expanded.
            boolean expand = c.isExpanded();
            // Expand icon.
            ImageView imgE = (ImageView) convertView.findViewById(R.id.image_expanded);
            if (imgE != null) {
                imgE.setImageResource(R.drawable.btn_expand_n);
                imgE.setVisibility(expand ? View.VISIBLE : View.GONE);
            }

            return convertView;
        }

        /**
         * Returns 0 rather than indexing into an empty list.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            if (groups.size() <= 0) {
                return 0;
            }
            return groups.get(groupPosition).workouts.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Returns the group's workout list, not the Group object.
            if (groups.size() <= 0) {
                return null;
            }
            return groups.get(groupPosition).workouts;
        }

        @Override
        public int getGroupCount() {
            // The empty check returns the same value as size() would, so the count is simply the
            // number of groups.
            if (groups.size() <= 0) {
                return 0;
            }
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * The header text is bold when the group's range contains the whole focus range, which is
         * the reverse of the test in scrollToFocus. For example, a day group from 00:00 to
         * 23:59:59 with a focus of 10:00 to 11:00 is bold. A focus covering a whole week selects a
         * day group but does not bold it.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.group_history, parent, false);
            }
            //
            if (groups == null || groups.size() <= 0) {
                return convertView;
            }
            //
            ImageView imgExpand = (ImageView) convertView.findViewById(R.id.image_expand);
            imgExpand.setImageResource(isExpanded ? R.drawable.minus : R.drawable.plus);
            Group g = groups.get(groupPosition);
            boolean bold = g.startTime <= focusStart && g.endTime >= focusEnd;
            // Calculate sum of distance, duration and count.
            long duration = 0;
            long tmpCount = 0;
            long count = 0;
            // Sums are taken over all workouts in the group on every bind. The third sum, the
            // calories (1/1000 kcal), is shown in kcal with truncation, e.g. a sum of 12345678 is
            // shown as "12,345" followed by the kcal unit.
            for (int i = 0; i < g.workouts.size(); i++) {
                WorkoutHistoryItem w = g.workouts.get(i);
                duration += w.getDuration();
                tmpCount += w.getDistance();
                count += w.getEndTime();
            }
            // The summed duration is narrowed to int before formatting.
            String durationStr = workoutFormatter.formatHoursMinutes((int) duration);
            String distance = workoutFormatter.formatDistanceShort(tmpCount);
            String countStr = String.format("%s%s",
                    new DecimalFormat("#,###,###").format(count/1000),
                    getString(R.string.unit_calories));

            TextView txtTitle = (TextView) convertView.findViewById(R.id.text_summary);
            txtTitle.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // The summary joins the duration, the distance followed by the TYPE_LAP_COUNT unit,
            // and the calorie text.
            txtTitle.setText(String.format("%s %s%s %s", durationStr, distance, workoutFormatter.getUnit(WorkoutFormatter.TYPE_LAP_COUNT), countStr));
            // Reads the fragment's category. The adapter's own category field plays no part here.
            if (GroupedWorkoutListFragment.this.category == HistoryDef.HISTORY_CATEGORY_DAYS) {
                // Show day or day range.
                Logger.log(TAG, "m_categoryId -> HistoryDef.HISTORY_CATEGORY_DAYS");
                TextView txtTime = (TextView) convertView.findViewById(R.id.text_day);
                txtTime.setText(formatDayTitle(g.startTime));
                txtTime.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            } else if (GroupedWorkoutListFragment.this.category == HistoryDef.HISTORY_CATEGORY_WEEKS) {
                Logger.log(TAG, "m_categoryId -> HistoryDef.HISTORY_CATEGORY_WEEKS");
                // Show day or day range.
                Date start = new Date(g.startTime * 1000);
                Date end = new Date(g.endTime * 1000);
                Calendar now = Calendar.getInstance();
                int curYear = now.get(Calendar.YEAR);
                TextView txtTime = (TextView) convertView.findViewById(R.id.text_day);
                txtTime.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                // The year is prefixed only when the week starts in a year other than the current
                // one, for example "2023 Dec 25 - Dec 31" when shown in a later year.
                if (curYear == start.getYear() + 1900) {
                    // Group week string: %s - %s
                    txtTime.setText(String.format("%s - %s", DeviceUtils.formatDateShort(getContext(), start), DeviceUtils.formatDateShort(getContext(), end)));
                } else {
                    // Group week string: %d %s - %s
                    txtTime.setText(String.format("%d %s - %s", start.getYear()+ 1900, DeviceUtils.formatDateShort(getContext(), start), DeviceUtils.formatDateShort(getContext(), end)));
                }
            } else if (GroupedWorkoutListFragment.this.category == HistoryDef.HISTORY_CATEGORY_MONTHS) {
                Logger.log(TAG, "m_categoryId -> HistoryDef.HISTORY_CATEGORY_MONTHS");
                // Show day or day range.
                Date start = new Date(g.startTime * 1000);
                Date end = new Date(g.endTime * 1000);
                Calendar now = Calendar.getInstance();
                int curYear = now.get(Calendar.YEAR);
                TextView txtTime = (TextView) convertView.findViewById(R.id.text_day);
                txtTime.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                // "MMM" gives the abbreviated month name in the default locale.
                SimpleDateFormat fmt = new SimpleDateFormat("MMM");
                if (curYear == start.getYear() + 1900) {
                    // Group month string: %s
                    txtTime.setText(String.format("%s", fmt.format(start)));
                } else {
                    // Group month string: %d %s
                    txtTime.setText(String.format("%d %s", start.getYear() + 1900, fmt.format(start)));
                }
            } else {
                // Returns null when the fragment's category is none of the three HistoryDef
                // categories.
                return null;
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // The ids given by getGroupId and getChildId are positions, and this method declares
            // them stable.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /** Listener of workouts ready and user clicks.
     *
     */
    public interface Listener {
        /** Called to notofy that workouts were loaded.
         *
         * @param wokouts the workouts
         */
        void onWorkoutsLoaded(List<WorkoutHistoryItem> wokouts);
        /** Called to notify that a workout was clicked.
         *
         * @param workout the workout
         */
        void onWorkoutClicked(WorkoutHistoryItem workout);
        /** Called to notify that a workout was long clicked.
         *
         * @param workout the workout
         */
        void onWorkoutLongClicked(WorkoutHistoryItem workout);
    }
}
