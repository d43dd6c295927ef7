/*
 * Shows the user's teams in a list, first from a local cache and then refreshed from the server.
 * onResume samples connectivity, registers a push receiver and starts LocalDataLoadTask. Its
 * callback shows the cached teams, then either starts TeamListTask when the network is up or
 * reveals the list. A connectivity receiver, registered in onCreate, drives onStreetViewUpdate,
 * which reloads on reconnect while resumed and warns with a toast on disconnect. refreshList feeds
 * the adapter, switches between the empty view and the list, and broadcasts a local team-refresh
 * command. TeamListAdapter draws each row and fetches missing logos one at a time from a queue of
 * pending URLs.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvador.ilib.FitnessPalsSettings.GcmMessage;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.MessageRecord;
import com.pelvador.ilife.R;
import com.pelvador.ilife.util.DisplayUtils;

import app.log.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TeamCompetitionListFragment extends ListFragment implements PalsAccountDialog.CommandResultListener, com.pelvador.ilife.ui.StreetViewReceiver.StreetViewListener {
    private static final String TAG = TeamCompetitionListFragment.class.getSimpleName();

    /**
     * References to the running tasks, kept so that onPause and onDestroyView can cancel them.
     * Each callback resets its own field to null.
     */
    private LocalDataLoadTask cachedLoadTask;
    private TeamListTask teamLoadTask;

    /**
     * Created lazily and attached to the list's parent view. Null means it is not currently
     * attached.
     */
    private View emptyView = null;

    private TeamListAdapter adapter;

    /**
     * resumed is true only between onResume and onPause. Server results and reconnect reloads are
     * applied only while it is set. networkAvailable holds the last connectivity state seen, so
     * changes can be detected.
     */
    private boolean resumed;
    private boolean networkAvailable;

    private com.pelvador.ilife.ui.StreetViewReceiver connectivityReceiver;
    private com.pelvador.ilife.ui.PushReceiver commandReceiver;

    /**
     * Inflates the placeholder only once per attachment and adds it beside the list, so
     * ListView.setEmptyView can toggle it. Tapping it opens the team management screen on page 1.
     */
    private View createEmptyView() {
        if (emptyView == null) {
            emptyView = getActivity().getLayoutInflater().inflate(R.layout.empty_content_team_list2, null);
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), QSportClubTeamManageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("def_page", 1);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                }
            });
            ((ViewGroup)getListView().getParent()).addView(emptyView);
        }
        return emptyView;
    }

    private void updateTeams(List<QSportClubTeamInfo> teams) {
        // A null list is ignored, so a missing result leaves the current rows on screen.
        if (teams == null) return;
        refreshList(teams, true);
    }

    private void updateTeamsIfResumed(ArrayList<QSportClubTeamInfo> teams) {
        if (!resumed) return;
        updateTeams(teams);
    }

    public static TeamCompetitionListFragment newInstance() {
        TeamCompetitionListFragment ret = new TeamCompetitionListFragment();
        ret.setArguments(new Bundle());
        return ret;
    }

    /**
     * The null check makes repeated calls harmless. The listener ignores every push message. It is
     * registered in onResume and removed in onPause.
     */
    private void registerCommandReceiver() {
        if (commandReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(com.pelvador.ilife.ui.PushReceiver.ACTION_RECEIVER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);
            commandReceiver = new com.pelvador.ilife.ui.PushReceiver(new com.pelvador.ilife.ui.PushReceiver.PushListener() {
                @Override
                public void onPushMessage(GcmMessage msg) {
                    // push messages are not handled here
                }
            });
            getActivity().registerReceiver(commandReceiver, filter);
        }
    }

    /**
     * Listens for both network connectivity and Wi-Fi state changes, with this fragment passed as
     * the receiver's listener.
     */
    private void registerConnectivityReceiver() {
        if (connectivityReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            connectivityReceiver = new com.pelvador.ilife.ui.StreetViewReceiver(this);
            getActivity().registerReceiver(connectivityReceiver, filter);
        }
    }

    /**
     * Detaches the placeholder and forgets it, so the next createEmptyView inflates a fresh one.
     */
    private void removeEmptyView() {
        if (emptyView != null) {
            ((ViewGroup)getListView().getParent()).removeView(emptyView);
            emptyView = null;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * The selected team is passed to the detail screen as a JSON string under "teamInfo".
     */
    private void openTeamDetail(int position) {
        QSportClubTeamInfo item = adapter.getItem(position);

        Intent intent = new Intent(getActivity(), QSportClubTeamCompActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("teamInfo", item.toJsonString());
        intent.putExtras(bundle);

        getActivity().startActivity(intent);
    }

    private void unregisterCommandReceiver() {
        if (commandReceiver != null) {
            getActivity().unregisterReceiver(commandReceiver);
            commandReceiver = null;
        }
    }

    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            getActivity().unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    /**
     * Loads the cache in the background. The first refreshList reveals the list only if the cache
     * holds at least one team. With a null cache it changes nothing, and with an empty cache it
     * sets the empty view but keeps the progress state. When offline, a second refreshList with
     * showMessage true reveals the cached list. A null cache instead keeps the progress indicator
     * showing.
     */
    private void loadCachedTeams() {
        FragmentActivity context = getActivity();

        LocalDataLoadTask task = new LocalDataLoadTask(context, new LocalDataLoadTask.LocalDataCallback() {
            @Override
            public void onResult(TeamInfoCache cached) {
                cachedLoadTask = null;
                // A null cache is treated as no data, so the list gets null teams.
                boolean hasData = cached != null && cached.size() > 0;
                List<QSportClubTeamInfo> cachedTeams = cached != null ? cached.getTeams() : null;
                refreshList(cachedTeams, hasData);

                if (networkAvailable) {
                    loadTeamsFromServer();
                } else {
                    refreshList(cachedTeams, true);
                }
            }
        });

        cachedLoadTask = task;
        // From Honeycomb on, execute() runs tasks one after another, so the thread pool is used to
        // let this task run alongside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            task.execute("");
        }
    }

    /**
     * With null teams it only hides the list, and only when showMessage is set. Otherwise it swaps
     * the adapter contents, picks the empty view for an empty list, and reveals the list when
     * asked. Reveals animate only while resumed. Every non-null refresh, empty ones included, ends
     * with the local broadcast.
     */
    private void refreshList(List<QSportClubTeamInfo> teams, boolean showMessage) {
        Logger.d(TAG, "updateList ->");

        if(teams == null){
            Logger.d(TAG, "data == null");
            if (showMessage) {
                if (isResumed())
                    setListShown(false);
                else
                    setListShownNoAnimation(false);
            }
            return;
        }

        if (teams.size() <= 0) {
            getListView().setEmptyView(createEmptyView());
        } else {
            removeEmptyView();
            getListView().setEmptyView(null);
        }

        adapter.setTeams(teams);

        if (showMessage) {
            if (isResumed())
                setListShown(true);
            else
                setListShownNoAnimation(true);
        }
        // broadcast command to refresh teams
        String action = getString(R.string.GCM_ACTION_PREFIX) + "PALS_ACTION_COMMAND";
        // The action is the configured prefix followed by "PALS_ACTION_COMMAND". Receivers pick
        // out this case by the "team_refresh" extra.
        Intent intent = new Intent(action);
        intent.putExtra("team_refresh", true);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Acts only on a change of state. For example, a switch from false to true while resumed
     * reloads from the server, and a switch from true to false shows the unavailable toast. The
     * new state is stored in every case.
     */
    @Override
    public void onStreetViewUpdate() {
        boolean isConnected = app.util.CommonUtils.isNetworkConnected(getActivity());

        if (networkAvailable != isConnected) {
            if (isConnected) {
                if (resumed)
                    loadTeamsFromServer();
            } else {
                Toast.makeText(getContext(), getString(R.string.msg_network_unavailable2), Toast.LENGTH_LONG).show();
            }
        }

        networkAvailable = isConnected;
    }

    /**
     * Results that arrive after the activity is gone or the fragment has paused are dropped.
     * Status 0 with a list updates the rows. Status 0 with a null list changes nothing. Any other
     * status just reveals whatever the list already holds.
     */
    public void loadTeamsFromServer() {
        TeamListTask task = new TeamListTask(getActivity(), new TeamListTask.TeamListCallback() {
            @Override
            public void onResult(int status, ArrayList<QSportClubTeamInfo> teams) {
                teamLoadTask = null;
                if (getActivity() == null || getListView() == null || !isResumed()) return;

                if (status == 0) {
                    if (teams != null) {
                        // The placeholder is set as the empty view before the update, so a
                        // successful but empty result shows it at once.
                        getListView().setEmptyView(createEmptyView());

                        updateTeamsIfResumed(teams);
                    }
                } else {
                    if (isResumed())
                        setListShown(true);
                    else
                        setListShownNoAnimation(true);
                }
            }
        });

        teamLoadTask = task;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            task.execute("");
        }
    }

    /**
     * The adapter is created here, and the list starts hidden behind the progress indicator until
     * refreshList reveals it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(false);

        adapter = new TeamListAdapter(getActivity());
        setListAdapter(adapter);

        setListShown(false);

        if (Build.VERSION.SDK_INT < 5.0) {
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        getListView().setItemsCanFocus(true);
        // Row taps are handled through this listener, which opens the team's detail screen.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openTeamDetail(position);
            }
        });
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
        getArguments();

        // The connectivity receiver lives from creation until onDestroyView, unlike the command
        // receiver, which follows resume and pause.
        registerConnectivityReceiver();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Both background tasks are cancelled so their callbacks do not touch a destroyed view.
        // Clearing the logo queue means the logo callback finds nothing left to start once the
        // current download ends.
        if (teamLoadTask != null) {
            teamLoadTask.cancel(true);
        }

        if (cachedLoadTask != null) {
            cachedLoadTask.cancel(true);
        }

        if (adapter != null) {
            adapter.clearPendingLogos();
        }

        unregisterConnectivityReceiver();

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterCommandReceiver();

        resumed = false;

        // Only the server task is cancelled here. A running cache load still completes, and its
        // refreshList runs.
        if (teamLoadTask != null) {
            teamLoadTask.cancel(true);
            teamLoadTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // Connectivity is sampled before loadCachedTeams starts, because the cache callback uses
        // it to decide whether to fetch from the server. Every resume reloads the cache.
        networkAvailable = app.util.CommonUtils.isNetworkConnected(getActivity());

        registerCommandReceiver();
        loadCachedTeams();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //-------------------------------------------------------------------
    // CommandResultListener implementation
    //-------------------------------------------------------------------

    @Override
    public void onCommandResult(int requestCode, int result, Object extra) {
        // Only a successful send-message command is handled. extra is cast to a String, parsed
        // into records, and each one is stored. The success toast is shown even when parsing
        // returns null.
        if (requestCode == PalsAccountDialog.CMD_SEND_MESSAGE && result == PalsAccountDialog.RESULT_SUCCESS) {
            String message = (String) extra;
            GcmMessage gcmMsg = GcmMessage.parseFull(getActivity(), message);
            if (gcmMsg != null) {
                DataStore ds = new DataStore(getActivity());
                ArrayList<MessageRecord> records = gcmMsg.toRecords(getActivity(), true);
                for (int i = 0; i < records.size(); i++) {
                    ds.addRecord(records.get(i));
                }
            }
            Toast.makeText(getActivity(), getActivity().getString(R.string.msg_pals_account_updated), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renders team rows and manages logos in memory, in local storage and through a
     * single-download queue.
     */
    public static class TeamListAdapter extends ArrayAdapter<QSportClubTeamInfo> {

        private final LayoutInflater inflater;
        private Bitmap defaultLogo;
        /**
         * Indexed like the adapter's items and reallocated by setTeams only for a non-null list,
         * which drops the loaded bitmaps on each refresh.
         */
        private Bitmap[] logos;
        private DecimalFormat numberFormat;

        /**
         * At most one logo download runs at a time; the rest wait in pendingLogoUrls.
         */
        private PalsHelper.TeamLogoLoadTask logoTask = null;

        private com.pelvador.ilib.FitnessPalsSettings currentAccount;

        /**
         * On a loaded logo it finds the row whose teamUid equals the id as a decimal string, for
         * example id 42 matches "42". It rounds the logo's corners, stores the result and redraws.
         * If rounding throws, the default logo stays. It then removes that id from the queue and
         * starts the next entry. HashMap order makes the next team unspecified. Later downloads
         * get no target view and pass false.
         */
        private PalsHelper.TeamLogoLoadTask.TeamLogoLoadCallback logoCallback = new PalsHelper.TeamLogoLoadTask.TeamLogoLoadCallback() {
            @Override
            public void onTeamLogoLoaded(long teamId, Bitmap logo) {
                if (logo != null) {
                    for (int i = 0; i < getCount(); i ++) {
                        QSportClubTeamInfo item = getItem(i);
                        if (item.teamUid.equalsIgnoreCase(String.valueOf(teamId))
                        ) {
                            try {
                                synchronized (this) {
                                    logos[i] =
                                            com.pelvador.ilife.ui.DeviceUtils.roundBitmapCorners(logo, logo.getWidth());
                                }
                            } catch (Exception e) {
                                // keep the default logo
                            }

                            notifyDataSetChanged();
                            break;
                        }
                    }
                }

                // start loading the next pending logo, if any
                synchronized (this) {
                    pendingLogoUrls.remove(String.valueOf(teamId));
                    logoTask = null;
                    if (pendingLogoUrls.size() > 0) {
                        Set<String> keys = pendingLogoUrls.keySet();
                        Iterator<String> iterator = keys.iterator();
                        if (iterator.hasNext()) {
                            String key = iterator.next();
                            String iconUrl = pendingLogoUrls.get(key);
                            logoTask = new PalsHelper.TeamLogoLoadTask(getContext(), Long.valueOf(key), null, false, logoCallback);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                logoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iconUrl);
                            } else {
                                logoTask.execute(iconUrl);
                            }
                        }
                    } else {
                        logoTask = null;
                    }
                }
            }
        };

        private int logoSize;

        /**
         * Maps teamUid to its icon URL. getView adds an entry only when none exists, so each team
         * is queued at most once.
         */
        private HashMap<String, String> pendingLogoUrls = new HashMap<>();

        public TeamListAdapter(Context context) {
            super(context, R.layout.vw_qsc_team_item);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Converts 50 dp to pixels for the current screen; for example at a density of 2 it
            // gives 100 px.
            logoSize = (int) DisplayUtils.dpToPx(50, context);
            defaultLogo = PalsHelper.getDefaultTeamLogo(context);

            // The pattern groups digits by thousands, for example 1234567 becomes "1,234,567" with
            // the default locale's separator.
            numberFormat = new DecimalFormat("###,###,###,###");

            currentAccount = com.pelvador.ilib.FitnessPalsSettings.load(getContext());
        }

        public void clearPendingLogos() {
            pendingLogoUrls.clear();
        }

        public void setTeams(List<QSportClubTeamInfo> teams) {
            // The list is always cleared first. A null list leaves the adapter empty.
            clear();

            if (teams != null) {
                addAll(teams);

                logos = new Bitmap[teams.size()];
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vw;
            QSportClubTeamInfo item = getItem(position);

            if (convertView == null) {
                // Rows use their own layout, not the one passed to the constructor.
                vw = inflater.inflate(R.layout.vw_qsc_team_item2, parent, false);
            } else {
                vw = convertView;
            }

            // Rows captained by the signed-in user get the owned tint. All other rows get a fully
            // transparent background, so a recycled owner row does not keep its tint.
            boolean isOwner = item.captainUid.equalsIgnoreCase(currentAccount.userId);
            int tintColor = getContext().getResources().getColor(R.color.bg_team_item_owned);
            vw.setBackgroundColor(isOwner ? tintColor : Color.parseColor("#00000000"));

            Context context = inflater.getContext();

            // draw logo
            ImageView logoView = vw.findViewById(R.id.image_logo);
            Bitmap logo;
            // The logo is looked up in memory first, then in local storage, and otherwise its
            // download is queued while the default logo shows. An empty icon URL means the row
            // keeps the default logo.
            if (logos[position] != null) {
                logo = logos[position];
            } else if (PalsHelper.hasTeamLogo(context, item.teamUid)) {
                synchronized (this) {
                    logos[position] = PalsHelper.loadTeamLogo(getContext(), item.teamUid);
                }
                logo = logos[position];
            } else {
                if (!item.iconUrl.isEmpty()) {
                    synchronized (this) {
                        if (pendingLogoUrls.get(item.teamUid) == null) {
                            pendingLogoUrls.put(item.teamUid, item.iconUrl);
                            // Only the first queued team starts a download here, with the row's
                            // view attached. The others start from logoCallback as each download
                            // finishes.
                            if (logoTask == null) {
                                logoTask = new PalsHelper.TeamLogoLoadTask(context, Long.valueOf(item.teamUid), logoView, true, logoCallback);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    logoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.iconUrl);
                                } else {
                                    logoTask.execute(item.iconUrl);
                                }
                            }
                        }
                    }
                }
                logo = defaultLogo;
            }
            logoView.setImageBitmap(logo);

            // draw name
            TextView nameView = vw.findViewById(R.id.text_name);
            nameView.setText(item.teamName);

            // draw member count
            TextView memberView = vw.findViewById(R.id.text_member_count);
            // The displayed count is memberCount plus one; for example a memberCount of 4 shows 5.
            memberView.setText(String.format(context.getString(R.string.team_member_count2), item.memberCount + 1));

            // draw captain
            TextView descView = vw.findViewById(R.id.text_captain);
            descView.setText(item.getCaptainDisplayName());

            TextView weekView = vw.findViewById(R.id.text_week_ranking);
            // A ranking of 0 or less shows "--". Other values are grouped, for example 12000
            // becomes "12,000".
            weekView.setText(item.weekRanking <= 0 ? "--" : numberFormat.format(item.weekRanking));

            TextView monthView = vw.findViewById(R.id.text_month_ranking);
            monthView.setText(item.monthRanking <= 0 ? "--" : numberFormat.format(item.monthRanking));

            // draw lock icon
            ImageView lockView = vw.findViewById(R.id.image_lock);
            // The lock is hidden only for PRIVACY_OPEN teams. Every other privacy value shows it.
            lockView.setVisibility(item.privacy == QSportClubTeamInfo.PRIVACY_OPEN ? View.GONE : View.VISIBLE);

            return vw;
        }

    }
}
