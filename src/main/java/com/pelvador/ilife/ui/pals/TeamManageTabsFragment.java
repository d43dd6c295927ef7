/*
 * Hosts a two-page pager, with PalsTabFragment on page 0 and TeamSearchFragment on page 1, plus
 * two tab buttons that switch pages and restyle the tab labels. The start page is read from the
 * "mCurPage" argument in onCreate and applied in onCreateView through setCurrentPage. A
 * connectivity and Wi-Fi receiver, registered in onCreateView and removed in onDestroy, calls
 * onStreetViewUpdate, which animates the no-network indicator only while resumed and only when the
 * connection state has changed. onResume rechecks the state and sets the indicator directly, and
 * activity results are forwarded to each child fragment.
 */
package com.pelvador.ilife.ui.pals;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.StreetViewReceiver;
import com.pelvador.ilife.ui.ViewPagerEx;
import app.log.Logger;
import app.util.CommonUtils;

public class TeamManageTabsFragment extends Fragment implements StreetViewReceiver.StreetViewListener {

    private static final String TAG = TeamManageTabsFragment.class.getSimpleName();

    /**
     * Pager position: 0 is the pals page and 1 is the team page.
     */
    private int currentPage;
    private FitnessPalsSettings accountSession;
    private PalsPagerAdapter pagerAdapter;
    private ViewPagerEx viewPager;
    private StreetViewReceiver networkReceiver;
    private LayoutTransition layoutTransition;
    private ViewGroup rootGroup;
    private View rootView;
    private boolean resumed;
    /**
     * Last known connection state; onStreetViewUpdate compares against it to react only to
     * changes.
     */
    private boolean networkConnected;

    /**
     * A fixed set of two pages. FragmentPagerAdapter calls getItem only when a page fragment is
     * not already in the child manager, and the null branch is never reached because getCount is
     * 2.
     */
    public class PalsPagerAdapter extends FragmentPagerAdapter {

        public PalsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int pos) {
            if (pos == 0) {
                return PalsTabFragment.newInstance();
            } else if (pos == 1) {
                return TeamSearchFragment.newInstance();
            }
            return null;
        }
    }

    /**
     * page should be 0 or 1, matching the pager's page count.
     */
    public static TeamManageTabsFragment newInstance(int page) {
        TeamManageTabsFragment fragment = new TeamManageTabsFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("mCurPage", page);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The null guard stops a second onCreateView from registering twice; the receiver stays
     * registered until onDestroy, not onDestroyView.
     */
    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            networkReceiver = new StreetViewReceiver(this);
            getActivity().registerReceiver(networkReceiver, filter);
        }
    }

    /**
     * A new transition is attached each time, so the indicator's visibility change animates over
     * 500 ms.
     */
    private void setupLayoutTransition() {
        layoutTransition = new LayoutTransition();
        rootGroup.setLayoutTransition(layoutTransition);
        layoutTransition.setDuration(500L);
    }

    /**
     * GONE also removes the view from layout; an id not found in rootView is ignored.
     */
    private void setViewVisible(boolean visible, int viewId) {
        ViewGroup group = (ViewGroup) rootView.findViewById(viewId);
        if (group != null) {
            group.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            getActivity().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * Index i in TAB_IDS matches pager position i. For example, pos 1 makes team_tab bold in the
     * selected color and pals_tab plain, and a pos outside 0..1 leaves both unselected.
     */
    private void updateTabHighlight(int pos) {
        Logger.trace(TAG, "updateCurrentPage -> " + pos);
        int[] TAB_IDS = {R.id.pals_tab, R.id.team_tab};
        Resources r = getActivity().getResources();
        for (int i = 0; i < TAB_IDS.length; i++) {
            TextView btn = (TextView) rootView.findViewById(TAB_IDS[i]);
            btn.setTextColor(r.getColor(i == pos ? R.color.tabbar_seleted_text_color : R.color.tabbar_unseleted_text_color));
            btn.setTypeface(i == pos ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    /**
     * Example: offline at resume (networkConnected false), a broadcast arrives once connected, the
     * states differ, and the indicator is hidden with animation. Broadcasts that arrive while
     * paused are ignored, and onResume resyncs.
     */
    @Override
    public void onStreetViewUpdate() {
        boolean connected = CommonUtils.isNetworkConnected(getActivity());
        if (resumed && connected != networkConnected) {
            networkConnected = connected;
            setupLayoutTransition();
            setViewVisible(!networkConnected, R.id.pals_network_indicator);
        }
    }

    /**
     * Needs onCreateView to have run, since it uses viewPager and rootView. The direct highlight
     * call covers the case where the item does not change and onPageSelected therefore does not
     * fire.
     */
    public void setCurrentPage(int position) {
        currentPage = position;
        viewPager.setCurrentItem(currentPage);
        updateTabHighlight(currentPage);
    }

    /**
     * Each child gets the result; an exception from one child is swallowed so the rest still
     * receive it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.getFragments() != null) {
            for (Fragment fragment : fragmentManager.getFragments()) {
                try {
                    fragment.onActivityResult(requestCode, resultCode, data);
                } catch (Exception ignored) {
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
        accountSession = FitnessPalsSettings.load(getActivity());

        Bundle args = getArguments();
        if (args != null) {
            currentPage = args.getInt("mCurPage");
        }
    }

    /**
     * When super supplies no animation and a resource id is given, it is loaded here; with
     * nextAnim 0 this returns null.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        if (animation == null) {
            if (nextAnim != 0) {
                animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
                if (animation != null) {
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation anim) {
                        }

                        public void onAnimationEnd(Animation anim) {
                        }

                        public void onAnimationRepeat(Animation anim) {
                        }
                    });
                }
            }
        }
        return animation;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        rootView = inflater.inflate(R.layout.pals_tabs_fragment, container, false);
        // The layout is shared with the pals page (PalsTabsFragment), whose tabs, pager and buttons have no page here.
        for (int id : new int[]{R.id.achievement, R.id.group, R.id.viewPagerTabs, R.id.achievement_button, R.id.group_button}) rootView.findViewById(id).setVisibility(View.GONE);
        // Lets the root view take focus even in touch mode.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        rootGroup = (ViewGroup) rootView;
        pagerAdapter = new PalsPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPagerEx) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps both pages alive, so switching tabs does not destroy the other page's fragment
        // view.
        viewPager.setOffscreenPageLimit(2);

        Activity activity = getActivity();
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabHighlight(position);
                // hide soft keyboard
                try {
                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(
                            getActivity().getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                }
            }
        });

        final Button palsBtn = (Button) rootView.findViewById(R.id.pals_tab_button);
        palsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int POS_PALS_TAB = 0;
                // currentPage is assigned here, and setCurrentPage assigns it again to the same
                // value.
                setCurrentPage(TeamManageTabsFragment.this.currentPage = POS_PALS_TAB);
            }
        });
        final Button teamBtn = (Button) rootView.findViewById(R.id.team_tab_button);
        teamBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int POS_TEAM_TAB = 1;
                setCurrentPage(TeamManageTabsFragment.this.currentPage = POS_TEAM_TAB);
            }
        });
        // Applies the start page once the listener is set, so the tab highlight matches it from
        // the start.
        setCurrentPage(this.currentPage);

        // Takes the current state before the receiver is registered, so the first broadcast is
        // compared against a real value.
        networkConnected = CommonUtils.isNetworkConnected(activity);
        registerNetworkReceiver();
        return rootView;
    }

    /**
     * Unregistered here to match the registration in onCreateView, which runs before this.
     */
    @Override
    public void onDestroy() {
        Logger.trace(TAG, "onDestroy");
        unregisterNetworkReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.resumed = false;
    }

    /**
     * The host activity must be a QSportClubTeamManageActivity or the cast throws. The indicator
     * is set without a transition here because a change may have been missed while paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;

        Activity activity = getActivity();
        ((QSportClubTeamManageActivity) activity).configureActionBar(true,
                getString(R.string.qfit_pals_and_teams));

        networkConnected = CommonUtils.isNetworkConnected(activity);
        setViewVisible(!networkConnected, R.id.pals_network_indicator);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
