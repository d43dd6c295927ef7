/*
 * Shows a team's ranking history as a paged list, one row per period labelled by month, and opens
 * a detail screen for a tapped row. The first page is requested in onActivityCreated and again
 * whenever the network comes back while resumed. Further pages are appended when the user drags up
 * by at least 200 pixels with the last row visible. Each page goes through a RankHistoryTask whose
 * listener feeds handleResult, which records the total and the next anchor that decide whether
 * another page exists. The team info, total and anchors survive recreation through the saved
 * state, and both receivers are registered only between onResume and onPause.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.log.Logger;
import app.util.CommonUtils;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.PushReceiver;
import com.pelvador.ilife.ui.StreetViewReceiver;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;

/**
 * History Fragment.
 */
public class TeamHistoryFragment extends ListFragment implements StreetViewReceiver.StreetViewListener {

    private static final String TAG = TeamHistoryFragment.class.getSimpleName();
    private PushReceiver teamReceiver;
    private QSportClubTeamInfo teamInfo;
    private View footerView;
    private HistoryAdapter adapter;
    /**
     * True from the moment a next page is requested until updateList applies a result; it blocks
     * further load-more triggers in the meantime.
     */
    private boolean loadingMore = false;
    private StreetViewReceiver connectivityReceiver;
    /**
     * Connectivity at the last check; onStreetViewUpdate acts only when the current state differs
     * from it.
     */
    private boolean wasConnected;
    private int totalCount;
    /**
     * Anchor of the next page, taken from the last result; while it is 0, loadMoreIfNeeded
     * requests nothing.
     */
    private int nextAnchor;
    /**
     * Anchor of the page most recently requested by loadNextPage; here it is only saved and
     * restored.
     */
    private int currentAnchor;
    /**
     * Y of the last ACTION_DOWN and of the latest move or up event, in the list view's pixels.
     */
    private float touchDownY;
    private float touchLastY;

    /**
     * The request in flight, kept so onDestroy can cancel it; each result listener clears it.
     */
    private RankHistoryTask historyTask;

    private boolean shouldLoadMore() {
        // Example: a touch down at y 900 and now at y 680 gives 220, an upward drag long enough to
        // count.
        boolean swipeUp = (touchDownY - touchLastY) >= 200.0F;
        // Compares against the adapter the ListView holds, which includes the footer row while one
        // is attached.
        boolean reachBottom = getListView() != null && getListView().getAdapter() != null
                && getListView().getLastVisiblePosition() == getListView().getAdapter().getCount() - 1;

        return swipeUp && reachBottom && !loadingMore;
    }

    private View createEmptyView() {
        View emptyView = null;

        // The empty view must sit in the list's parent layout to be drawn; setEmptyView only
        // switches its visibility.
        emptyView = getActivity().getLayoutInflater().inflate(R.layout.fragment_history_empty, null);
        TextView emptyText = (TextView) emptyView.findViewById(R.id.emptyLabel);
        if (emptyText != null) {
            emptyText.setText(getString(R.string.no_rank_history));
        }

        ((ViewGroup) getListView().getParent()).addView(emptyView);
        return emptyView;
    }

    private void applyList(List<QSportClubHistoryInfo> list, boolean append) {
        if (list == null) {
            return;
        }
        updateList(list, append);
    }

    /**
     * If items is null, an empty page is applied, which removes the footer and clears loadingMore,
     * while totalCount and nextAnchor keep their old values. Otherwise both are taken from the
     * result before its items are applied.
     */
    private void handleResult(RankHistoryTask.HistoryResult result, boolean append) {
        if (result.items == null) {
            applyList(new ArrayList<QSportClubHistoryInfo>(), append);
            return;
        }
        totalCount = result.total;
        nextAnchor = result.nextAnchor;
        applyList(result.items, append);
    }

    private void loadMoreIfNeeded() {
        if (!CommonUtils.isNetworkConnected(getActivity())) {
            return;
        }

        // Loads only while fewer rows than the reported total are shown and there is a next
        // anchor. For example, 20 rows of 45 with a nonzero anchor loads, but 45 of 45 does not.
        if (adapter.getCount() < totalCount && nextAnchor != 0) {
            if (footerView == null) {
                // Inflated once and reused; updateList removes it again after each page.
                footerView = getActivity().getLayoutInflater().inflate(R.layout.fragment_rank_footer_progress, null);
            }
            getListView().addFooterView(footerView);
            // Set before the request so further drag events are ignored until the page arrives.
            loadingMore = true;
            loadNextPage();
        }
    }

    /**
     * The team is passed as JSON in the arguments and parsed back in onCreate.
     */
    public static TeamHistoryFragment newInstance(QSportClubTeamInfo teamInfo) {
        TeamHistoryFragment fragment = new TeamHistoryFragment();
        Bundle args = new Bundle();
        args.putString("teamInfo", teamInfo.toJsonString());
        fragment.setArguments(args);
        return fragment;
    }

    private void registerTeamReceiver() {
        if (teamReceiver == null) {
            IntentFilter gcmFilter = new IntentFilter();
            gcmFilter.addAction(PushReceiver.ACTION_RECEIVER);
            gcmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Ordered-broadcast priority 100; the null check keeps this to one registration per
            // resume.
            gcmFilter.setPriority(100);
            teamReceiver = new PushReceiver(new PushReceiver.PushListener() {
                @Override
                public void onPushMessage(FitnessPalsSettings.GcmMessage msg) {
                }
            });
            getActivity().registerReceiver(teamReceiver, gcmFilter);
        }
    }

    private void registerConnectivityReceiver() {
        if (connectivityReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // This fragment is the listener, so each connectivity or Wi-Fi state broadcast calls
            // onStreetViewUpdate.
            connectivityReceiver = new StreetViewReceiver(this);
            getActivity().registerReceiver(connectivityReceiver, filter);
        }
    }

    private void loadNextPage() {
        // Recorded so the anchor in use is saved with the instance state.
        currentAnchor = nextAnchor;
        loadPage(nextAnchor);
    }

    private void openHistoryDetail(int position) {
        // Positions at or past the item count belong to the footer row and open nothing.
        if (position >= adapter.getCount()) {
            return;
        }
        QSportClubHistoryInfo info = adapter.getItem(position);
        Intent intent = new Intent(getActivity(), QSportClubHistoryDetailActivity.class);
        Bundle b = new Bundle();
        b.putString("teamInfo", teamInfo.toJsonString());
        b.putLong("time", info.time);
        // The detail screen receives the team, the row's time and the query mode.
        b.putInt("queryType", FriendSearchTask.MODE_NEXT);
        intent.putExtras(b);
        getActivity().startActivity(intent);
    }

    private void unregisterTeamReceiver() {
        if (teamReceiver != null) {
            getActivity().unregisterReceiver(teamReceiver);
            // Cleared so the next onResume registers a fresh receiver.
            teamReceiver = null;
        }
    }

    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            getActivity().unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    private void updateList(List<QSportClubHistoryInfo> data, boolean append) {
        Logger.d(TAG, "updateList ->");
        // Null data hides the list and shows the progress indicator instead.
        if (data == null) {
            Logger.d(TAG, "data == null");
            if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }
            return;
        }

        Context context = getActivity();
        adapter.updateItems(data, append);

        // Takes the load-more footer off after both appended and replaced pages.
        getListView().removeFooterView(footerView);

        loadingMore = false;

        // The change is animated only when the fragment is resumed.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Taps go through the item click listener set in onActivityCreated, which opens the detail
        // screen.
        getActivity();
    }

    @Override
    public void onStreetViewUpdate() {
        boolean connected = CommonUtils.isNetworkConnected(getActivity());
        // Example: the device is offline at resume, then a broadcast arrives while online, which
        // reloads page one; going offline shows a toast instead. Repeated broadcasts with the same
        // state do nothing.
        if (wasConnected != connected) {
            if (connected == true) {
                if (isResumed()) {
                    // Reloads from the first page, replacing the current rows.
                    loadHistory();
                }
            } else {
                Toast.makeText(getContext(), getString(R.string.toast_network_unavailable), Toast.LENGTH_LONG).show();
            }
            wasConnected = connected;
        }
    }

    public void loadHistory() {
        // Requests the first page at anchor 0 and replaces the list with it.
        RankHistoryTask task = new RankHistoryTask(getActivity(), new RankHistoryTask.ResultListener() {
            @Override
            public void onResult(int resultCode, RankHistoryTask.HistoryResult result) {
                // A failed load zeroes totalCount and nextAnchor, so no more pages are requested,
                // and it empties the list.
                if (result == null) {
                    historyTask = null;
                    totalCount = 0;
                    nextAnchor = 0;
                    applyList(new ArrayList<QSportClubHistoryInfo>(), false);
                    return;
                }
                historyTask = null;

                handleResult(result, false);
            }
        });

        historyTask = task;
        // From API 11 the task runs on the thread pool, so it does not wait behind other
        // AsyncTasks on the serial executor.
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    String.valueOf(teamInfo.teamUid),
                    String.valueOf(0),
                    String.valueOf(RankHistoryTask.pageSize),
                    String.valueOf(0),
                    String.valueOf(3));
        } else {
            task.execute(String.valueOf(teamInfo.teamUid),
                    String.valueOf(0),
                    String.valueOf(RankHistoryTask.pageSize),
                    String.valueOf(0),
                    String.valueOf(3));
        }
    }

    /**
     * Appends the page that starts at the anchor. A null result clears historyTask and applies an
     * empty page, which takes the footer off and clears loadingMore.
     */
    public void loadPage(int anchor) {
        RankHistoryTask task = new RankHistoryTask(getActivity(), new RankHistoryTask.ResultListener() {
            @Override
            public void onResult(int resultCode, RankHistoryTask.HistoryResult result) {
                if (result == null) {
                    historyTask = null;
                    applyList(new ArrayList<QSportClubHistoryInfo>(), true);
                    return;
                }
                historyTask = null;

                // On success the total and next anchor are refreshed and the items appended after
                // the current rows.
                handleResult(result, true);
            }
        });

        historyTask = task;
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    String.valueOf(teamInfo.teamUid),
                    String.valueOf(0),
                    String.valueOf(RankHistoryTask.pageSize),
                    String.valueOf(anchor),
                    String.valueOf(3));
        } else {
            task.execute(String.valueOf(teamInfo.teamUid),
                    String.valueOf(0),
                    String.valueOf(RankHistoryTask.pageSize),
                    String.valueOf(anchor),
                    String.valueOf(3));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);

        adapter = new HistoryAdapter(getActivity());
        setListAdapter(adapter);
        // The list stays hidden behind a progress indicator until the first result arrives.
        setListShown(false);

        if (Build.VERSION.SDK_INT < 5.0) {
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        getListView().setItemsCanFocus(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openHistoryDetail(position);
            }
        });
        getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN records the start of a drag; move and up events update the latest Y
                // and may trigger a load.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchDownY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        touchLastY = event.getY();
                        if (shouldLoadMore()) {
                            loadMoreIfNeeded();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        touchLastY = event.getY();
                        if (shouldLoadMore()) {
                            loadMoreIfNeeded();
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets the list keep handling the touch and scroll normally.
                return false;
            }
        });
        // Set before loadHistory so that an empty first page shows the no-history message.
        getListView().setEmptyView(createEmptyView());
        loadHistory();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments supply the team; saved state, when present, overrides it and restores the
        // paging counters. Both are read before super.onCreate.
        Bundle b = getArguments();
        if (b != null) {
            teamInfo = QSportClubTeamInfo.fromJsonString(b.getString("teamInfo"));
        }
        if (savedInstanceState != null) {
            teamInfo = QSportClubTeamInfo.fromJsonString(savedInstanceState.getString("teamInfo"));
            totalCount = savedInstanceState.getInt("m_curTotal");
            currentAnchor = savedInstanceState.getInt("m_curAnchor");
            nextAnchor = savedInstanceState.getInt("m_nextAnchor");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onDestroy() {
        if (historyTask != null) {
            // Cancels the pending page request when the fragment is destroyed.
            historyTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Receivers live only while resumed; onResume registers them again.
        unregisterTeamReceiver();
        unregisterConnectivityReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the baseline, so a broadcast reporting the same state after resume does not trigger
        // a reload.
        wasConnected = CommonUtils.isNetworkConnected(getActivity());
        registerTeamReceiver();
        registerConnectivityReceiver();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putString("teamInfo", teamInfo.toJsonString());
        outState.putInt("m_curTotal", totalCount);
        outState.putInt("m_curAnchor", currentAnchor);
        outState.putInt("m_nextAnchor", nextAnchor);
    }

    /**
     * Each row shows the period's month, the user's rank and up to three top names, and the
     * current user's entry carries the "me" label.
     */
    public static class HistoryAdapter extends ArrayAdapter<QSportClubHistoryInfo> {
        private final LayoutInflater inflater;
        /**
         * Kept at the same length as the item list; it is resized on each append and on each
         * non-null replace.
         */
        private Bitmap[] bitmaps;
        private FitnessPalsSettings imageCache;
        private Bitmap placeholder;
        private DecimalFormat pointsFormat;
        private DecimalFormat countFormat;
        private WorkoutFormatter unitHelper;
        private SimpleDateFormat monthFormat;

        public HistoryAdapter(Context context) {
            super(context, R.layout.fragment_history_list_item);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageCache = FitnessPalsSettings.load(context);
            placeholder = PalsHelper.getPlaceholderAvatar(context, 1);
            pointsFormat = new DecimalFormat("###,###,###,###.#");
            countFormat = new DecimalFormat("###,###,###,###");
            unitHelper = new WorkoutFormatter(context);
            monthFormat = new SimpleDateFormat("MMM yyyy");
            imageCache = FitnessPalsSettings.load(getContext());
        }

        /**
         * An append with null items does nothing; a replace with null clears the rows and leaves
         * bitmaps as it was.
         */
        public void updateItems(List<QSportClubHistoryInfo> items, boolean append) {
            if (append) {
                if (items == null) {
                    return;
                }
                Bitmap[] tmp = bitmaps;
                int prevCount = getCount();
                synchronized (this) {
                    // Example: 20 rows plus a page of 20 gives an array of 40, with the first 20
                    // slots copied over.
                    bitmaps = new Bitmap[prevCount + items.size()];
                    //noinspection ManualArrayCopy
                    for (int i = 0; i < prevCount; ++i) {
                        bitmaps[i] = tmp[i];
                    }
                }
                for (int i = 0; i < items.size(); ++i) {
                    add(items.get(i));
                }
            } else {
                clear();
                if (items != null) {
                    this.addAll(items);
                    bitmaps = new Bitmap[items.size()];
                }
                Context context = getContext();
            }
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            QSportClubHistoryInfo sampleSummary = getItem(position);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_match_history_item, parent, false);
            }

            Context context = inflater.getContext();
            long time = sampleSummary.time;
            // time holds seconds, so it is scaled to milliseconds for Date; for example, 60
            // becomes 60000.
            Date date = new Date(time * 1000);
            TextView dateView = (TextView) convertView.findViewById(R.id.month);
            dateView.setText(monthFormat.format(date));

            TextView rankView = (TextView) convertView.findViewById(R.id.rank);
            // A ranking of 0 or below shows a dash pair instead of a number.
            rankView.setText(sampleSummary.myRanking <= 0 ? String.format("--", sampleSummary.myRanking) : String.format("%d", sampleSummary.myRanking));

            String nameFirst = null;
            String nameSecond = null;
            String nameThird = null;
            // Only the first entry for each of ranks 1 to 3 fills its label, and later entries
            // with the same rank are skipped. Labels that get no entry are hidden below, so text
            // left in a recycled row is never shown.
            for (int i = 0; i < sampleSummary.rankList.size(); ++i) {
                QSportClubRankInfo rank = sampleSummary.rankList.get(i);
                if (rank.rank == 1 && nameFirst == null) {
                    TextView name = (TextView) convertView.findViewById(R.id.rank_1_name);
                    // Shows the "me" label when the user's own ranking is 1 or when the entry's
                    // uid equals the signed-in user id.
                    nameFirst = ((sampleSummary.myRanking == 1) || rank.uid.equals(imageCache.userId)) ? getContext().getString(R.string.rank_me) : rank.getDisplayName();
                    name.setText(nameFirst);
                }
                if (rank.rank == 2 && nameSecond == null) {
                    nameSecond = ((sampleSummary.myRanking == 2) || rank.uid.equals(imageCache.userId)) ? getContext().getString(R.string.rank_me) : rank.getDisplayName();
                    TextView name = (TextView) convertView.findViewById(R.id.rank_2_name);
                    name.setText(nameSecond);
                }
                if (rank.rank == 3 && nameThird == null) {
                    nameThird = ((sampleSummary.myRanking == 3) || rank.uid.equals(imageCache.userId)) ? getContext().getString(R.string.rank_me) : rank.getDisplayName();
                    TextView name = (TextView) convertView.findViewById(R.id.rank_3_name);
                    name.setText(nameThird);
                }
            }
            ((TextView) convertView.findViewById(R.id.rank_1_name)).setVisibility(nameFirst != null ? View.VISIBLE : View.GONE);
            ((TextView) convertView.findViewById(R.id.rank_2_name)).setVisibility(nameSecond != null ? View.VISIBLE : View.GONE);
            ((TextView) convertView.findViewById(R.id.rank_3_name)).setVisibility(nameThird != null ? View.VISIBLE : View.GONE);
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }
    }

}
