/*
 * Lists sports-club teams in a ListFragment. On each resume it shows a progress state, loads
 * cached teams in the background, shows them if there are any, and then always fetches the team
 * list again, which is displayed only while the fragment is still resumed. A connectivity receiver
 * lives from onCreate to onDestroyView and triggers a reload when the network comes back; a push
 * receiver lives from onResume to onPause. Tapping a row opens the team screen, with edit rights
 * when the current user is the captain. The nested adapter keeps one logo per row and downloads
 * missing logos one at a time from a queue.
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
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util.CommonUtils;
import app.log.Logger;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.PushReceiver;
import com.pelvador.ilife.ui.StreetViewReceiver;
import com.pelvador.ilife.util.DisplayUtils;

public class TeamListFragment extends ListFragment implements StreetViewReceiver.StreetViewListener {
    private final static String TAG = TeamListFragment.class.getSimpleName();

    /**
     * Only read from and written to the saved instance state under "m_longClickPosition".
     */
    private int longClickPosition;

    private TeamListAdapter adapter;
    private StreetViewReceiver connectivityReceiver;
    private PushReceiver updateReceiver;
    /**
     * visible is true between onResume and onPause and gates list updates from the network fetch.
     * connected is the last known network state, used to detect changes.
     */
    private boolean visible, connected;

    private TeamListTask teamsTask;

    private View emptyView;

    /**
     * Inflated once and added to the list view's parent; later calls reuse it until
     * removeEmptyView detaches it.
     */
    private View ensureEmptyView() {
        if (emptyView == null) {
            emptyView = getActivity().getLayoutInflater().inflate(R.layout.pal_empty_list, null);
            ((ViewGroup) getListView().getParent()).addView(emptyView);
        }
        return emptyView;
    }

    private void showTeams(List<QSportClubTeamInfo> data) {
        updateList(data);
    }

    /**
     * Results that arrive while the fragment is paused are dropped; the next onResume reloads
     * anyway.
     */
    private void updateListIfVisible(ArrayList<QSportClubTeamInfo> data) {
        if (!visible) {
            return;
        }
        showTeams(data);
    }

    public static TeamListFragment newInstance() {
        TeamListFragment f = new TeamListFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * The null check makes repeated calls register only once. Incoming push messages are received
     * but the listener does nothing with them.
     */
    private void registerUpdateReceiver() {
        if (updateReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PushReceiver.ACTION_RECEIVER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);

            updateReceiver = new PushReceiver(new PushReceiver.PushListener() {

                @Override
                public void onPushMessage(FitnessPalsSettings.GcmMessage msg) {
                }

            });

            getActivity().registerReceiver(updateReceiver, filter);
        }
    }

    /**
     * Passes this fragment as the StreetViewListener, so connectivity and Wi-Fi broadcasts reach
     * onStreetViewUpdate.
     */
    private void registerConnectivityReceiver() {
        if (connectivityReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            connectivityReceiver = new StreetViewReceiver(this);

            getActivity().registerReceiver(connectivityReceiver, filter);
        }
    }

    private void removeEmptyView() {
        if (emptyView != null) {
            ((ViewGroup) getListView().getParent()).removeView(emptyView);
            emptyView = null;
        }
    }

    /**
     * The position indexes the adapter directly, so it must be a valid row of the current data.
     */
    private void openTeam(int position) {
        Intent searchIntent = null;

        QSportClubTeamInfo info = (QSportClubTeamInfo) adapter.getItem(position);
        searchIntent = new Intent(getActivity(), QSportClubMyTeamActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("teamID", info.teamUid);
        FitnessPalsSettings settings = FitnessPalsSettings.load(getContext());
        // Only the captain gets the management title; everyone else gets an empty title.
        bundle.putString("title", TextUtils.equals(settings.userId, info.captainUid) ? getString(R.string.pals_lbl_team_management) : "");
        // 1 = edit mode for the captain, 0 = view only
        bundle.putInt("editMode", TextUtils.equals(settings.userId, info.captainUid) ? 1 : 0);
        searchIntent.putExtras(bundle);
        getActivity().startActivity(searchIntent);
    }

    private void unregisterUpdateReceiver() {
        if (updateReceiver != null) {
            getActivity().unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
    }

    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            getActivity().unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    private LocalDataLoadTask myTeamTask;

    /**
     * The callback clears the task field and does nothing if the fragment has lost its activity.
     * Cached teams are shown only when the list is non-empty, so an empty cache leaves the
     * progress state up. loadTeams then runs in every case, so the network fetch always starts
     * after the local load.
     */
    private void loadMyTeam() {
        Activity context = getActivity();
        LocalDataLoadTask.LocalDataCallback callback = new LocalDataLoadTask.LocalDataCallback() {
            public void onResult(TeamInfoCache data) {
                myTeamTask = null;
                if (getActivity() != null && getListView() != null) {
                    if (data != null && data.getTeams() != null && data.getTeams().size() > 0) {
                        updateList(data.getTeams());
                    }
                    loadTeams();
                }
            }
        };

        myTeamTask = new LocalDataLoadTask(context, callback);
        // From API 11 the task runs on the shared thread pool so it can run alongside the other
        // AsyncTasks here; older versions use plain execute.
        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB)
            myTeamTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        else
            myTeamTask.execute("");
    }

    /**
     * A null list means no data yet: the list is hidden so the progress state shows. A non-null
     * list is shown, animated only when the fragment is resumed.
     */
    private void updateList(List<QSportClubTeamInfo> data) {
        boolean refreshFinished;

        Logger.debug(TAG, "updateList ->");
        if (data == null) {
            Logger.debug(TAG, "data == null");
            refreshFinished = isResumed();
            if (refreshFinished) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }
            return;
        }

        refreshFinished = isResumed();

        // An empty list attaches the empty-state view; a non-empty one detaches it, so it never
        // overlaps rows.
        if (data.size() <= 0) {
            getListView().setEmptyView(ensureEmptyView());
        } else {
            removeEmptyView();
            getListView().setEmptyView(null);
        }

        adapter.setTeams(data);

        if (refreshFinished) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Binds QSportClubTeamInfo rows. logos is indexed by row position and is rebuilt with the
     * list, and defaultLogo is the placeholder while a logo is missing.
     */
    public static class TeamListAdapter extends ArrayAdapter<QSportClubTeamInfo> {
        private final LayoutInflater inflater;
        private Bitmap defaultLogo;
        private Bitmap[] logos;
        private int logoSize;
        private DecimalFormat numberFormat;
        private String myTeamId;

        public TeamListAdapter(Context context) {
            super(context, R.layout.row_team_simple);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            logoSize = (int) DisplayUtils.dpToPixels(50, context);
            defaultLogo = PalsHelper.getDefaultTeamLogo(context);
            numberFormat = new DecimalFormat("###,###,###,###");
            FitnessPalsSettings settings = FitnessPalsSettings.load(context);
            // Holds the current user id, which getView compares with each team's captain to
            // highlight the user's own teams.
            myTeamId = settings.userId;
        }

        /**
         * Download queue mapping team uid to icon URL. An entry stays until its download callback
         * runs, which also stops getView from queueing the same team twice.
         */
        private HashMap<String, String> pendingUrls = new HashMap<String, String>();

        public void clearPendingLogos() {
            pendingUrls.clear();
        }

        /**
         * Replaces the items and allocates a fresh logos array of matching size, so cached bitmaps
         * never stay at shifted positions. A null list only clears the rows.
         */
        public void setTeams(List<QSportClubTeamInfo> teams) {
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

        private PalsHelper.TeamLogoLoadTask logoTask = null;

        /**
         * Runs after each logo download finishes.
         */
        private PalsHelper.TeamLogoLoadTask.TeamLogoLoadCallback logoCallback = new PalsHelper.TeamLogoLoadTask.TeamLogoLoadCallback() {

            @Override
            public void onTeamLogoLoaded(long teamId, Bitmap bmp) {
                // Finds the row whose teamUid equals the numeric id as a string, stores the
                // rounded bitmap at that position and redraws. Conversion errors are swallowed, so
                // that row keeps its placeholder.
                if (bmp != null) {
                    for (int i = 0; i < getCount(); i++) {
                        QSportClubTeamInfo item = getItem(i);
                        if (item.teamUid.equalsIgnoreCase(String.valueOf(teamId))) {
                            try {
                                synchronized (this) {
                                    logos[i] = DeviceUtils.roundBitmapCorners(bmp, bmp.getWidth());
                                }
                            } catch (Exception e) {
                            }
                            notifyDataSetChanged();
                            break;
                        }
                    }
                }

                // start downloading the next queued logo, one at a time
                synchronized (this) {
                    pendingUrls.remove(String.valueOf(teamId));
                    logoTask = null;
                    if (pendingUrls.size() > 0) {
                        for (String key : pendingUrls.keySet()) {
                            String url = pendingUrls.get(key);
                            logoTask = new PalsHelper.TeamLogoLoadTask(getContext(), Long.valueOf(key), null, false, logoCallback);
                            if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB)
                                logoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                            else
                                logoTask.execute(url);
                            break;
                        }
                    } else {
                        logoTask = null;
                    }
                }
            }

        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Bitmap logo;
            QSportClubTeamInfo item = getItem(position);
            if (convertView == null)
                convertView = inflater.inflate(R.layout.row_team, parent, false);
            boolean isMyTeam = item.captainUid.equalsIgnoreCase(myTeamId);
            // Teams captained by the current user get the action-bar color; others get a fully
            // transparent background.
            convertView.setBackgroundColor(isMyTeam ? getContext().getResources().getColor(R.color.pal_action_bar) : Color.parseColor("#00000000"));


            Context context = inflater.getContext();

            ImageView logoView = ((ImageView) convertView.findViewById(R.id.buds_avator));
            if (logos[position] != null) {
                logo = logos[position];
            } else if (PalsHelper.hasTeamLogo(context, item.teamUid)) {
                logos[position] = PalsHelper.loadTeamLogo(getContext(), item.teamUid);
                logo = logos[position];
            } else {
                // Teams without an icon URL are never queued and keep the default logo.
                if (!item.iconUrl.isEmpty()) {
                    synchronized (this) {
                        if (pendingUrls.get(item.teamUid) == null) {
                            pendingUrls.put(item.teamUid, item.iconUrl);
                            // A download starts here only when none is running; otherwise the
                            // queued URL is started later by logoCallback.
                            if (logoTask == null) {
                                logoTask = new PalsHelper.TeamLogoLoadTask(context, Long.valueOf(item.teamUid), logoView, true, logoCallback);
                                if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB)
                                    logoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.iconUrl);
                                else
                                    logoTask.execute(item.iconUrl);
                            }
                        }
                    }

                }
                logo = defaultLogo;
            }
            logoView.setImageBitmap(logo);
            ((TextView) convertView.findViewById(R.id.buds_name)).setText(item.teamName);
            ((TextView) convertView.findViewById(R.id.buds_decription)).setText(String.format(context.getString(R.string.pals_plan_team_num_persons), item.memberCount + 1));
            ((TextView) convertView.findViewById(R.id.buds_connect)).setText(item.getCaptainDisplayName());
            // All five stars are reset to empty first, because a recycled row may still show the
            // previous team's rating.
            int[] stars = new int[]{R.id.star_1, R.id.star_2, R.id.star_3, R.id.star_4, R.id.star_5};
            for (int i = 0; i < 5; i++) {
                ImageView star = ((ImageView) convertView.findViewById(stars[i]));
                star.setVisibility(View.VISIBLE);
                star.setImageResource(R.drawable.nav_star);
            }
            // The rating is truncated for full stars, and the leftover fraction picks the next
            // star. With 3.7, stars 1 to 3 are full and star 4 is full since 0.7 > 0.5; with 3.3,
            // star 4 is half. The indexing stays inside the five stars only for ratings up to 5.
            int starCount = (int) item.rating;

            int i = 0;
            for (; i < starCount; i++) {
                ImageView star = ((ImageView) convertView.findViewById(stars[i]));
                star.setVisibility(View.VISIBLE);
                star.setImageResource(R.drawable.nav_star_full);
            }

            if (item.rating - starCount > 0) {
                ImageView star = ((ImageView) convertView.findViewById(stars[i]));
                star.setVisibility(View.VISIBLE);
                star.setImageResource(item.rating - starCount > 0.5 ? R.drawable.nav_star_full : R.drawable.nav_star_half);
            }

            ImageView locked = (ImageView) convertView.findViewById(R.id.locked);
            // The lock icon shows for any privacy value other than PRIVACY_OPEN.
            locked.setVisibility(item.privacy == QSportClubTeamInfo.PRIVACY_OPEN ? View.GONE : View.VISIBLE);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }

    }

    /**
     * A null result becomes an empty list, so the empty view replaces the progress state. errCode
     * is not consulted.
     */
    public void loadTeams() {
        TeamListTask.TeamListCallback callback = new TeamListTask.TeamListCallback() {
            public void onResult(int errCode, ArrayList<QSportClubTeamInfo> data) {
                teamsTask = null;
                if (getActivity() != null && getListView() != null) {
                    if (data == null) {
                        data = new ArrayList<QSportClubTeamInfo>();
                    }
                    updateListIfVisible(data);
                }

            }
        };

        teamsTask = new TeamListTask(getActivity(), callback);
        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB)
            teamsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        else
            teamsTask.execute("");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);

        // The list starts hidden, which shows the progress state until updateList supplies data.
        adapter = new TeamListAdapter(getActivity());
        setListAdapter(adapter);
        setListShown(false);

        if (VERSION.SDK_INT < 5.0)
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        getListView().setItemsCanFocus(true);
        getListView().setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Row taps go to openTeam; onListItemClick is not used for this.
                openTeam(position);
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
        // Restores the saved position before the base class handles the rest of creation.
        if (savedInstanceState != null) {
            longClickPosition = savedInstanceState.getInt("m_longClickPosition");
        }

        // Registered here and unregistered in onDestroyView, so network changes are tracked even
        // while the fragment is paused.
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
        // Cancels both loads and empties the logo queue so no pending download is restarted for a
        // view that is gone.
        if (teamsTask != null) {
            teamsTask.cancel(true);
        }
        if (myTeamTask != null) {
            myTeamTask.cancel(true);
        }
        if (adapter != null)
            adapter.clearPendingLogos();
        unregisterConnectivityReceiver();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // After this, visible is false, so late results are dropped; the network task is also
        // cancelled and cleared.
        unregisterUpdateReceiver();
        visible = false;
        if (teamsTask != null) {
            teamsTask.cancel(true);
            teamsTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        // Refreshes the connection baseline so onStreetViewUpdate compares against the state at
        // resume time, not a stale one.
        connected = CommonUtils.isNetworkConnected(getActivity());
        registerUpdateReceiver();
        setListShown(false);
        loadMyTeam();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("m_longClickPosition", longClickPosition);
    }

    @Override
    public void onStreetViewUpdate() {
        boolean isUp = CommonUtils.isNetworkConnected(getActivity());
        if (connected != isUp) {
            if (isUp) {
                if (visible)
                    loadTeams();
            } else {
                Toast.makeText(getContext(), getString(R.string.buds_toast_network_problem), Toast.LENGTH_LONG).show();
            }
            connected = isUp;
        }
    }

}
