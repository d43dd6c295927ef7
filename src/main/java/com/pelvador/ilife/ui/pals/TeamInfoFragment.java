/*
 * Shows one team's header (logo, name, member count, captain, week and month rank) above a
 * two-page pager that holds the week and month ranking fragments. The team arrives as JSON in the
 * arguments or in saved state. onCreateView fills the header from it and, when online,
 * fetchTeamInfo replaces it with server data while keeping the ranks already known. Through the
 * listener interfaces of TeamRankFragment and TeamWeekRankFragment, onRankChanged and
 * onMonthRankChanged update teamInfo, write it to TeamInfoCache and redraw the rank while resumed.
 * A network receiver registered in onCreateView and removed in onDestroy toggles an offline bar
 * when connectivity changes while the fragment is resumed.
 */
package com.pelvador.ilife.ui.pals;

import com.pelvador.ilife.R;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.log.Logger;
import app.util.CommonUtils;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.net.v2.RequestTask;
import com.pelvador.ilib.net.v2.TeamApiRequest;
import com.pelvador.ilife.ui.StreetViewReceiver;
import com.pelvador.ilife.ui.ViewPagerEx;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own connectivity listener and as the rank listener for both ranking pages.
 */
public class TeamInfoFragment extends Fragment implements StreetViewReceiver.StreetViewListener,
        TeamRankFragment.OnRankChangeListener, TeamWeekRankFragment.RankChangeListener {
    private static final String TAG = TeamInfoFragment.class.getSimpleName();

    /**
     * Inflated in onCreateView. Every view lookup and the keyboard's window token go through it,
     * so methods that touch views need it created first.
     */
    private View rootView;  //fragment view

    /**
     * 0 for the week page and 1 for the month page. It is read from the arguments, overridden by
     * saved state and written back in onSaveInstanceState under the same "mCurPage" key.
     */
    private int currentPage;

    private TeamPagerAdapter pagerAdapter; //viewPager Adapter

    private ViewPagerEx viewPager;  //ViewPager

    private FitnessPalsSettings settings;
    /**
     * Icon URL whose logo is already shown; refreshTeamViews starts a download only when the
     * team's iconUrl is non-empty and differs from it.
     */
    private String lastAvatarUrl;

    //pending request for loading team info
    private RequestTask pendingRequest;

    /**
     * Current team data. fetchTeamInfo replaces it and the rank callbacks change it, and each of
     * them also writes it to TeamInfoCache.
     */
    private QSportClubTeamInfo teamInfo;

    //animation
    private LayoutTransition layoutTransition;
    /**
     * The root view itself; it receives the layout transition that animates the offline bar.
     */
    private ViewGroup contentLayout;

    private StreetViewReceiver networkReceiver;
    /**
     * Last connectivity state seen; onStreetViewUpdate compares against it so the bar changes only
     * when the state really switches.
     */
    private boolean connected;
    /**
     * Set in onResume and cleared in onPause; connectivity updates are ignored while it is false.
     */
    private boolean resumed;


    //fetch team info from server
    private void fetchTeamInfo() {
        // Without a network only a toast is shown, and no request is built.
        if (!CommonUtils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), this.getString(R.string.no_network_street_names), Toast.LENGTH_LONG).show();
            return;
        }

        // On result 0 the parsed team replaces teamInfo, but the old week and month rankings are
        // copied onto it so the values reported by the ranking pages survive the refresh.
        ApiRequest request = TeamApiRequest.getTeamDetail(Long.valueOf(this.teamInfo.teamUid), new ApiRequest.ResponseCallback() {
            public void onCompleted(ApiResponse response) {
                ApiError err = response.getError();
                if (err == null) {
                    JSONObject responseData = response.getJson();

                    try {
                        if (responseData.getLong("result") == 0) {
                            QSportClubTeamInfo teamInfo = QSportClubTeamInfo.fromJsonObject(responseData);
                            if (teamInfo != null) {
                                int week_ranking = TeamInfoFragment.this.teamInfo.weekRanking;
                                int month_ranking = TeamInfoFragment.this.teamInfo.monthRanking;
                                TeamInfoFragment.this.teamInfo = teamInfo;
                                TeamInfoFragment.this.teamInfo.weekRanking = week_ranking;
                                TeamInfoFragment.this.teamInfo.monthRanking = month_ranking;
                                TeamInfoCache.updateTeam(getActivity(), TeamInfoFragment.this.teamInfo);
                                // Views are redrawn only while resumed, and without the rank
                                // fields since those were kept unchanged; otherwise onResume
                                // redraws everything.
                                if (TeamInfoFragment.this.isResumed()) {
                                    TeamInfoFragment.this.refreshTeamViews(false);
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                // Cleared on every response, error or not.
                TeamInfoFragment.this.pendingRequest = null;
            }
        });
        if (request != null) {
            this.pendingRequest = request.sendAsync();
        } else {
            NetAccessToken token = NetAccessToken.load();
            int errorMsgId = R.string.sign_in_expired;
            if (token != null && token.isValid()) {
                errorMsgId = R.string.pairing_failed;
            }

            Toast.makeText(this.getContext(), this.getString(errorMsgId), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The team travels as its JSON string, and "mCurPage" is the same key that onCreate and
     * onSaveInstanceState use.
     */
    public static TeamInfoFragment newInstance(int currentPage, QSportClubTeamInfo QSportClubTeamInfo) {
        TeamInfoFragment fragment = new TeamInfoFragment();
        Bundle bundle = new Bundle();

        bundle.putInt("mCurPage", currentPage);

        bundle.putString("teamInfo", QSportClubTeamInfo.toJsonString());
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Registers at most once until unregistered, on the host activity, for connectivity and Wi-Fi
     * state broadcasts; the receiver calls back onStreetViewUpdate, and onDestroy unregisters it.
     */
    private void registerNetworkReceiver() {
        if (this.networkReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.networkReceiver = new StreetViewReceiver(this);
            getActivity().registerReceiver(this.networkReceiver, intentFilter);
        }
    }

    /**
     * A new 500 ms transition is set before each offline-bar change so that showing or hiding the
     * bar animates.
     */
    private void setupLayoutTransition() {
        this.layoutTransition = new LayoutTransition();
        this.contentLayout.setLayoutTransition(this.layoutTransition);
        this.layoutTransition.setDuration(500L);
    }

    /**
     * Shows the group with this id (0, View.VISIBLE) or removes it (8, View.GONE); a missing view
     * is ignored.
     */
    private void setViewVisibility(boolean visible, int id) {
        ViewGroup viewGroup = rootView.findViewById(id);
        if (viewGroup != null) {
            viewGroup.setVisibility(visible ? 0 : 8);
        }
    }

    /**
     * Does nothing when no receiver is registered; clearing the field lets registerNetworkReceiver
     * register again.
     */
    private void unregisterNetworkReceiver() {
        if (this.networkReceiver != null) {
            getActivity().unregisterReceiver(this.networkReceiver);
            this.networkReceiver = null;
        }
    }
    
    /**
     * Gives the tab for page 0 or 1 the highlight color and bold text and gives the other tab the
     * unselected color, e.g. page 1 highlights the month tab; any other page leaves both tabs
     * unselected.
     */
    private void updateTabSelection(int page) {

        Logger.debug(TAG, "updateCurrentPage -> " + page);
        int[] textViewId = new int[]{R.id.team_info_week_tab, R.id.team_info_month_tab};
        Resources res = getActivity().getResources();

        for (int idx = 0; idx < 2; ++idx) {
            TextView textview = (TextView) rootView.findViewById(textViewId[idx]);
            int textColorId = res.getColor(idx == page ? R.color.text_highlight : R.color.tab_text_unselected);
            textview.setTextColor(textColorId);
            textview.setTypeface(idx == page ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        }

    }

    /**
     * Redraws the header from teamInfo. Rank fields change only when showRankings is true, and the
     * logo is fetched only when its URL changed.
     */
    private void refreshTeamViews(boolean showRankings) {

        int month_ranking = 0;
        int week_ranking = 0;

        ImageView avatarImageView = (ImageView) rootView.findViewById(R.id.team_info_logo);
        if (this.teamInfo.iconUrl.length() > 0 && !this.teamInfo.iconUrl.equals(this.lastAvatarUrl)) {
            this.lastAvatarUrl = this.teamInfo.iconUrl;

            AsyncTask<String, Void, Bitmap> task = new PalsHelper.TeamLogoLoadTask(this.getContext(), Long.valueOf(this.teamInfo.teamUid), avatarImageView, true, null);
            // From API 11, AsyncTask.execute runs tasks one at a time, so the thread pool lets the
            // logo load alongside other tasks; older versions use execute.
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.teamInfo.iconUrl);
            } else {
                task.execute(this.teamInfo.iconUrl);
            }
        }

        String teamName = this.teamInfo.teamName.length() > 0 ? this.teamInfo.teamName : "";

        ((TextView)this.rootView.findViewById(R.id.team_info_name)).setText(teamName);
        ((TextView)rootView.findViewById(R.id.team_info_member_count)).setText(String.format(this.getString(R.string.team_member_count), this.teamInfo.memberCount + 1));
        ((TextView)rootView.findViewById(R.id.team_info_captain)).setText(this.teamInfo.getCaptainDisplayName());
        // A rank of 0 or less shows "--", e.g. 0 gives "--" and 3 gives "3".
        if (showRankings) {
            TextView textView = (TextView)this.rootView.findViewById(R.id.team_info_month_rank);
            month_ranking = this.teamInfo.monthRanking;
            if (month_ranking <= 0) {
                textView.setText("--");
            } else {
                textView.setText(String.format("%d", month_ranking));
            }

            TextView weekTextView = (TextView)this.rootView.findViewById(R.id.team_info_week_rank);
            week_ranking = this.teamInfo.weekRanking;
            if (week_ranking <= 0) {
                weekTextView.setText("--");
            } else {
                weekTextView.setText(String.format("%d", week_ranking));
            }
        }

    }

    @Override
    public void onStreetViewUpdate() {
        boolean networkConnected = CommonUtils.isNetworkConnected(this.getActivity());
        if(this.resumed && networkConnected != this.connected) {
            this.connected = networkConnected;
            this.setupLayoutTransition();
            this.setViewVisibility(!this.connected, R.id.team_info_offline_bar);
        }
    }

    @Override
    public void onRankChanged(int week_ranking) {

        // The new week rank goes into teamInfo and the cache even while paused; the view update is
        // skipped then because onResume redraws the ranks from teamInfo.
        this.teamInfo.weekRanking = week_ranking;
        TeamInfoCache.updateTeam(this.getActivity(), this.teamInfo);

        if (this.isResumed()) {
            TextView textView = this.rootView.findViewById(R.id.team_info_week_rank);
            if (week_ranking <= 0) {
                textView.setText("--");
            } else {
                textView.setText(String.format("%d", week_ranking));
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Forwards the result to every child fragment, so the ranking pages see results meant for
        // them; an exception in one child does not stop the others.
        FragmentManager fragmentManager = this.getChildFragmentManager();
        if (fragmentManager.getFragments() != null) {
            for (Object item : fragmentManager.getFragments()) {
                Fragment fragment = (Fragment) item;
                try {
                    fragment.onActivityResult(requestCode, resultCode, data);
                } catch (Exception ex) {
                    // a failing child fragment is ignored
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

        this.settings = FitnessPalsSettings.load(this.getActivity());

        // Arguments are read first and saved state second, so after recreation the saved page and
        // team take precedence over the originals.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.currentPage = bundle.getInt("mCurPage");
            this.teamInfo = QSportClubTeamInfo.fromJsonString(bundle.getString("teamInfo"));
        }

        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("mCurPage");
            teamInfo = QSportClubTeamInfo.fromJsonString(savedInstanceState.getString("teamInfo"));
        }

    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnimResource) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnimResource);
        // When the superclass gives no animation, the resource is loaded directly; the attached
        // listener does nothing.
        if (animation == null && nextAnimResource != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnimResource);
            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }

        return animation;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Inflates the team menu and hides the connect action.
        menuInflater.inflate(R.menu.menu_team_info, menu);
        MenuItem connectBtn = menu.findItem(R.id.action_team_connect);

        if (connectBtn != null) {
            connectBtn.setVisible(false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final int[] iconId = {R.id.team_info_week_button, R.id.team_info_month_button};

        // Builds the pager and tabs, fills the header from teamInfo, then registers the network
        // receiver and fetches fresh data when online; onCreate must already have set teamInfo.
        this.setHasOptionsMenu(true);
        //fragment view
        this.rootView = inflater.inflate(R.layout.fragment_team_info, container, false);
        this.rootView.setFocusableInTouchMode(true);
        this.rootView.requestFocus();
        this.contentLayout = (ViewGroup) this.rootView;

        //set view pager
        this.pagerAdapter = new TeamPagerAdapter(this.getChildFragmentManager(), this.teamInfo);
        this.viewPager = this.rootView.findViewById(R.id.team_info_pager);
        this.viewPager.setAdapter(this.pagerAdapter);
        // A limit of 2 keeps both pages alive while either one is shown.
        this.viewPager.setOffscreenPageLimit(2);

        this.getActivity();
        this.viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                TeamInfoFragment.this.updateTabSelection(position);

                InputMethodManager inputMethodManager = (InputMethodManager) TeamInfoFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard on page change (nothing may hold focus in touch mode: the page's window is used).
                inputMethodManager.hideSoftInputFromWindow(TeamInfoFragment.this.rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        // The tab buttons select page 0 (week) and page 1 (month) directly; when the page actually
        // changes, setCurrentItem also fires onPageSelected, which repeats the tab update and
        // hides the keyboard.
        final Button tabButton1 = this.rootView.findViewById(iconId[0]);
        tabButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TeamInfoFragment.this.currentPage = 0;
                TeamInfoFragment.this.viewPager.setCurrentItem(TeamInfoFragment.this.currentPage);
                TeamInfoFragment.this.updateTabSelection(TeamInfoFragment.this.currentPage);
            }
        });

        final Button tabButton2 = this.rootView.findViewById(iconId[1]);
        tabButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TeamInfoFragment.this.currentPage = 1;
                TeamInfoFragment.this.viewPager.setCurrentItem(TeamInfoFragment.this.currentPage);
                TeamInfoFragment.this.updateTabSelection(TeamInfoFragment.this.currentPage);

            }
        });

        // Shows the page taken from the arguments or saved state before the header is filled.
        this.viewPager.setCurrentItem(this.currentPage);
        this.updateTabSelection(this.currentPage);


        int week_ranking = 0;
        int month_ranking = 0;
        ((ImageView)rootView.findViewById(R.id.team_info_logo)).setImageBitmap(PalsHelper.loadTeamLogo(this.getContext(), this.teamInfo.teamUid));
        ((TextView)rootView.findViewById(R.id.team_info_name)).setText(this.teamInfo.teamName);
        ((TextView)rootView.findViewById(R.id.team_info_member_count)).setText(String.format(this.getString(R.string.team_member_count), this.teamInfo.memberCount + 1));
        ((TextView)rootView.findViewById(R.id.team_info_captain)).setText(this.teamInfo.getCaptainDisplayName());


        // Both ranks follow the same "--" rule as refreshTeamViews.
        TextView monthRankingTextView = (TextView)rootView.findViewById(R.id.team_info_month_rank);
        month_ranking = this.teamInfo.monthRanking;
        if (month_ranking <= 0) {
            monthRankingTextView.setText("--");
        } else {
            monthRankingTextView.setText(String.format("%d",month_ranking));
        }
        TextView weekRankingTextView = (TextView)rootView.findViewById(R.id.team_info_week_rank);

        week_ranking = this.teamInfo.weekRanking;
        if (week_ranking <= 0) {
            weekRankingTextView.setText("--");
        } else {
            weekRankingTextView.setText(String.format("%d",week_ranking));
        }

        this.registerNetworkReceiver();
        this.connected = CommonUtils.isNetworkConnected(getActivity());
        // Set to the current icon URL so the first refreshTeamViews does not download the logo
        // again after loadTeamLogo set it above.
        this.lastAvatarUrl = this.teamInfo.iconUrl;
        if (this.connected) {
            this.fetchTeamInfo();
        }

        return this.rootView;
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        // The receiver was registered on the activity, so it is removed here, and a team request
        // still pending is cancelled.
        this.unregisterNetworkReceiver();
        if (this.pendingRequest != null) {
            this.pendingRequest.cancelTask(true);
        }

        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_team_history) {
            // The history screen receives the team as the same JSON string under "teamInfo".
            Intent intent = new Intent(this.getActivity(), QSportClubHistoryActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("teamInfo",this.teamInfo.toJsonString());
            intent.putExtras(bundle);
            this.getActivity().startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.resumed = false;
    }

    @Override
    public void onResume() {

        // The host activity must be a QSportClubTeamCompActivity, because the action bar is
        // updated through that cast.
        super.onResume();
        this.resumed = true;

        ((QSportClubTeamCompActivity)this.getActivity()).updateActionBar(true,"");

        // Connectivity is read again on every resume because broadcasts that arrived while paused
        // were ignored; the bar is set here without a new transition.
        this.connected = CommonUtils.isNetworkConnected(this.getActivity());
        this.setViewVisibility(!this.connected, R.id.team_info_offline_bar);

        // A full redraw including ranks, which picks up any rank or team change made while paused.
        this.refreshTeamViews(true);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys that onCreate reads back.
        outState.putInt("mCurPage", currentPage);
        outState.putString("teamInfo",this.teamInfo.toJsonString());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onMonthRankChanged(int monthRanking) {
        // Mirrors onRankChanged for the month rank: it updates teamInfo and the cache, and redraws
        // the view only while resumed.
        this.teamInfo.monthRanking = monthRanking;
        TeamInfoCache.updateTeam(this.getActivity(), this.teamInfo);
        if (this.isResumed()) {
            TextView textView = (TextView)this.rootView.findViewById(R.id.team_info_month_rank);
            if (monthRanking > 0) {
                textView.setText(String.format("%d", monthRanking));
            } else {
                textView.setText("--");
            }
        }

    }


    /**
     * Two fixed pages; FragmentPagerAdapter creates each one once per position and hands it the
     * team copy and the current time.
     */
    public class TeamPagerAdapter extends FragmentPagerAdapter {

        private QSportClubTeamInfo teamInfo;

        public TeamPagerAdapter(FragmentManager fragmentManager, QSportClubTeamInfo teamInfo) {
            super(fragmentManager);
            // A copy made by a JSON round trip, so later changes the fragment makes to its own
            // teamInfo do not reach the pages.
            this.teamInfo = QSportClubTeamInfo.fromJsonString(teamInfo.toJsonString());
        }

        @Override
        public int getCount() {
            return 2;

        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            switch (position) {
                case 0: {
                    // The time is passed in seconds, e.g. 12,345,000 ms becomes 12,345.
                    fragment = TeamWeekRankFragment.newInstance(this.teamInfo, System.currentTimeMillis() / 1000L);
                    break;
                }
                case 1: {
                    fragment = TeamRankFragment.newInstance(this.teamInfo, System.currentTimeMillis() / 1000L);
                    break;
                }
            }

            // Positions other than 0 and 1 return null, and getCount never asks for them.
            return fragment;

        }

    }
}
