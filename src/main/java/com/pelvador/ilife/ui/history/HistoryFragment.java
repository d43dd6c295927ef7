package com.pelvador.ilife.ui.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.inspect.InspectAttr;
import com.pelvador.ilife.ui.inspect.InspectFragment;

import java.util.Date;
import java.util.List;

/**
 * The history screen: the day/week/month charts (InspectFragment) and, in workout mode, the
 * workout list grouped by day, week or month (GroupedWorkoutListFragment). A tapped workout opens
 * WorkoutDetailsActivity.
 */
public class HistoryFragment extends Fragment implements GroupedWorkoutListFragment.Listener {
    private static final String ARG_CATEGORY = "categoryId";
    private static final String ARG_PAGE = "pageId";
    private static final String ARG_DATE = "date";
    private static final String ARG_MODE = "attrId";
    private static final String ARG_FOCUS_BEGIN = "focusBegin";
    private static final String ARG_FOCUS_END = "focusEnd";

    /** The shown day in milliseconds, the chart page and the grouping (HistoryDef). */
    long date;
    InspectAttr.PageType page;
    int categoryId;
    /** 1 shows the workout history with its list, 0 the daily history. */
    private int mode;
    private long focusBegin;
    private long focusEnd;

    public static HistoryFragment newInstance(int categoryId, InspectAttr.PageType page, long date, int mode) {
        return newInstance(categoryId, page.ordinal(), date, mode, 0, 0);
    }

    public static HistoryFragment newInstance(int categoryId, int pageId, long date, int mode, long focusBegin,
            long focusEnd) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CATEGORY, categoryId);
        args.putInt(ARG_PAGE, pageId);
        args.putLong(ARG_DATE, date);
        args.putInt(ARG_MODE, mode);
        args.putLong(ARG_FOCUS_BEGIN, focusBegin);
        args.putLong(ARG_FOCUS_END, focusEnd);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        categoryId = args.getInt(ARG_CATEGORY);
        page = InspectAttr.PageType.values()[args.getInt(ARG_PAGE)];
        date = args.getLong(ARG_DATE);
        mode = args.getInt(ARG_MODE);
        focusBegin = args.getLong(ARG_FOCUS_BEGIN);
        focusEnd = args.getLong(ARG_FOCUS_END);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_host, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        boolean workouts = mode == 1;
        if (fm.findFragmentById(R.id.inspacta_gmap_fragment) == null) {
            InspectFragment inspect = InspectFragment.create(getActivity(),
                    workouts ? InspectAttr.HistoryMode.WORKOUT_HISTORY : InspectAttr.HistoryMode.DAILY_HISTORY);
            androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction()
                    .replace(R.id.inspacta_gmap_fragment, inspect);
            if (workouts) transaction.replace(R.id.history_list_container, GroupedWorkoutListFragment.newInstance(categoryId));
            transaction.commitNow();
            inspect.setPageType(page);
            inspect.setInspectDate(new Date(date));
        }
        view.findViewById(R.id.history_list_container).setVisibility(workouts ? View.VISIBLE : View.GONE);
        // Day/week/month: the charts' period and the workout list's grouping (HistoryDef follows PeriodUnit's order)
        ((android.widget.RadioGroup) view.findViewById(R.id.history_period)).setOnCheckedChangeListener((group, checkedId) -> {
            InspectAttr.PeriodUnit unit = checkedId == R.id.history_period_weeks ? InspectAttr.PeriodUnit.Weeks
                    : checkedId == R.id.history_period_months ? InspectAttr.PeriodUnit.Months : InspectAttr.PeriodUnit.Days;
            ((InspectFragment) getChildFragmentManager().findFragmentById(R.id.inspacta_gmap_fragment)).changeCycleType(unit);
            Fragment list = getChildFragmentManager().findFragmentById(R.id.history_list_container);
            if (list instanceof GroupedWorkoutListFragment) ((GroupedWorkoutListFragment) list).loadCategory(unit.ordinal());
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // on the main screen: the page's title and the up arrow, as its other pushed pages show them
        if (getActivity() instanceof com.pelvador.ilife.ui.MainActivity)
            ((com.pelvador.ilife.ui.MainActivity) getActivity()).updateActionBar(true, getString(R.string.history_title));
    }

    @Override
    public void onWorkoutsLoaded(List<WorkoutHistoryItem> workouts) {
    }

    @Override
    public void onWorkoutClicked(WorkoutHistoryItem workout) {
        Intent intent = new Intent(getActivity(), WorkoutDetailsActivity.class);
        intent.putExtra("workout_id", workout.getAltitudeGain());
        startActivity(intent);
    }

    @Override
    public void onWorkoutLongClicked(WorkoutHistoryItem workout) {
    }
}
