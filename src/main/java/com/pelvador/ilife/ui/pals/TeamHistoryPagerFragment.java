/*
 * Hosts a single-page ViewPager that shows a TeamRankFragment for one team and one history time,
 * and sets the host activity's title to that time's month and year. The team, time, query type and
 * starting page arrive as arguments from newInstance, are restored from saved state when present,
 * and are written back in onSaveInstanceState under the same keys, with the team carried as a JSON
 * string. onCreateView builds the pager and its adapter from these values, so onCreate must have
 * run first. Most other lifecycle callbacks only call through to the superclass or log.
 */
package com.pelvador.ilife.ui.pals;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilife.ui.StreetViewReceiver;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ViewPagerEx;

import app.log.Logger;
import app.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TeamHistoryPagerFragment extends Fragment
        implements StreetViewReceiver.StreetViewListener
{
    private static final String TAG = TeamHistoryPagerFragment.class.getSimpleName();

    /**
     * Same view as rootView, used as the target of the layout transition.
     */
    private ViewGroup container;
    private LayoutTransition layoutTransition;
    private View rootView;

    private int queryType;
    private int currentPage;
    private QSportClubTeamInfo teamInfo;
    /**
     * History time in seconds since the epoch; converted to milliseconds for the title and passed
     * to TeamRankFragment.
     */
    private long time;

    private ViewPagerEx viewPager;
    private HistoryPagerAdapter pagerAdapter;
    private FitnessPalsSettings appState;

    /**
     * True between onResume and onPause.
     */
    private boolean resumed;
    /**
     * Holds the network-connected state taken in onStreetViewUpdate.
     */
    private boolean tablet;

    public static TeamHistoryPagerFragment newInstance(int page,
                                                       QSportClubTeamInfo teamInfo,
                                                       long time,
                                                       int queryType)
    {
        TeamHistoryPagerFragment fragment = new TeamHistoryPagerFragment();
        Bundle args = new Bundle();
        args.putInt("mCurPage", page);
        // teamInfo is stored as its JSON text, so a null teamInfo throws here.
        args.putString("teamInfo", teamInfo.toJsonString());
        args.putLong("time", time);
        args.putInt("queryType", queryType);
        fragment.setArguments(args);
        return fragment;
    }

    public TeamHistoryPagerFragment() {
    }

    private void setupLayoutTransition() {
        layoutTransition = new LayoutTransition();
        container.setLayoutTransition(layoutTransition);
        layoutTransition.setDuration(500);
    }

    /**
     * Only logs the page; currentPage is not changed, so saved state keeps the page from the
     * arguments or earlier saved state.
     */
    private void updateCurrentPage(int page) {
        Logger.r(TAG, "updateCurrentPage -> " + page);
    }

    @Override
    public void onStreetViewUpdate() {
        // Needs the view to exist, since container is assigned in onCreateView; layout changes are
        // then animated over 500 ms.
        setupLayoutTransition();
        tablet = CommonUtils.isNetworkConnected(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result on to every child fragment; an exception from one child is ignored so
        // the rest still receive it.
        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment f : getChildFragmentManager().getFragments()) {
                try {
                    f.onActivityResult(requestCode, resultCode, data);
                }
                catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState = FitnessPalsSettings.load(getActivity());

        Bundle args = getArguments();
        if (args != null) {
            currentPage = args.getInt("mCurPage");
            teamInfo = QSportClubTeamInfo.fromJsonString(args.getString("teamInfo"));
            time = args.getLong("time");
            queryType = args.getInt("queryType");
        }
        // Saved state, when present, overrides the arguments read above, restoring the values
        // after recreation.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("mCurPage");
            teamInfo = QSportClubTeamInfo.fromJsonString(savedInstanceState.getString("teamInfo"));
            time = savedInstanceState.getLong("time");
            queryType = savedInstanceState.getInt("queryType");
        }
    }
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // When the superclass supplies no animation but a resource id is given, loads that
        // resource; its listener does nothing.
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim != null) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }
        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(false);

        rootView = inflater.inflate(R.layout.fragment_team_history_pager, parent, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        container = (ViewGroup) rootView;

        // Uses the child FragmentManager so the page fragment belongs to this fragment; teamInfo
        // must already be set by onCreate.
        pagerAdapter = new HistoryPagerAdapter(getChildFragmentManager(), teamInfo);
        viewPager = (ViewPagerEx) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                updateCurrentPage(i);
            }
        });
        // Selects the stored page; with a one-page adapter only position 0 exists.
        viewPager.setCurrentItem(currentPage);
        updateCurrentPage(currentPage);
        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.r(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }



    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // MMM yyyy gives the abbreviated month and four-digit year in the default locale and time
        // zone.
        SimpleDateFormat fmt = new SimpleDateFormat("MMM yyyy");

        // time is in seconds; multiplying by 1000 gives the milliseconds Date expects.
        Date d = new Date(time * 1000L);
        String s = fmt.format(d);

        // Requires the host to be QSportClubHistoryDetailActivity; any other host throws
        // ClassCastException.
        QSportClubHistoryDetailActivity activity = (QSportClubHistoryDetailActivity) getActivity();
        activity.setTitleBar(true, s);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys onCreate reads, so arguments and saved state share one format.
        outState.putInt("mCurPage", currentPage);
        outState.putString("teamInfo", teamInfo.toJsonString());
        outState.putLong("time", time);
        outState.putInt("queryType", queryType);
    }
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
    }

    /**
     * Fixed single-page adapter: getCount() returns the page count and getItem() the fragment for a position,
     * so only position 0 produces a fragment.
     */
    public class HistoryPagerAdapter extends FragmentPagerAdapter
    {
        private QSportClubTeamInfo teamInfo;
        public HistoryPagerAdapter(FragmentManager fm,
                                   QSportClubTeamInfo teamInfo)
        {
            super(fm);
            // Copies teamInfo through a JSON round trip so the adapter keeps its own instance.
            this.teamInfo = QSportClubTeamInfo.fromJsonString(teamInfo.toJsonString());
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            // Reads time from the enclosing fragment when the page is created; any other position
            // yields null.
            return position == 0 ? TeamRankFragment.newInstance(teamInfo, time) : null;
        }
    }
}
