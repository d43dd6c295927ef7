/*
 * Shows a team's ranking list page by page and reloads it when the network returns. onCreate
 * restores the team and timestamp, and onActivityCreated installs the adapter, empty view and
 * touch listener, then calls loadRankings for the first page at anchor 0. Each FriendSearchTask
 * result goes through applyRankResult, which records totalCount and nextAnchor and reports the
 * signed-in user's rank to the parent. dispatchRanks and updateList then hand the rows to
 * RankAdapter. An upward pull at the bottom of the list calls loadMoreIfNeeded, which shows a
 * footer, sets loadingMore and requests the next anchor in append mode until updateList clears
 * both.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.PushReceiver;
import com.pelvador.ilife.ui.StreetViewReceiver;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;
import app.util.CommonUtils;
import app.log.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TeamRankFragment extends ListFragment implements StreetViewReceiver.StreetViewListener {

    private FitnessPalsSettings sessionHelper;
    private QSportClubTeamInfo teamInfo;
    private RankAdapter adapter;
    private FriendSearchTask loadTask;
    private PushReceiver receiver;
    private StreetViewReceiver connectivityReceiver;
    /**
     * Last known connectivity, refreshed in onResume. onStreetViewUpdate acts only when the new
     * state differs from it.
     */
    private boolean isConnected;
    /**
     * Row total reported by the server. Paging stops once the adapter holds this many rows.
     */
    private int totalCount;
    private int currentAnchor;
    /**
     * Anchor of the next page as returned by the server; 0 means there is no further page.
     */
    private int nextAnchor;
    /**
     * Sent as the second parameter of every request. It comes from newInstance and is kept across
     * recreation.
     */
    private long timeStamp;


    /**
     * Progress row shown under the list while another page loads; it is inflated once and reused.
     */
    private View footerView;

    /**
     * Y of the last touch-down and of the latest move or release, compared in shouldLoadMore.
     */
    private float touchDownY;
    private float touchY;

    /**
     * Set when a page request starts and cleared in updateList, which blocks a second request for
     * the same page while the finger keeps moving.
     */
    private boolean loadingMore = false;

    /**
     * A load is wanted only when the finger has moved at least 200 pixels upward since touch-down,
     * the last row is on screen and no page is loading. Example: touching down at y=900 and moving
     * to y=650 gives 250, so the pull counts once the list is at its end.
     */
    private boolean shouldLoadMore(){
        boolean pullUp = touchDownY-touchY>=200;
        boolean atBottom = getListView()!=null &&
                getListView().getAdapter()!=null &&
                getListView().getLastVisiblePosition() == getListView().getAdapter().getCount() - 1;

        if(pullUp && atBottom && !loadingMore){
            return pullUp && atBottom && !loadingMore;
        }else{
            return false;
        }
    }

    /**
     * The empty view is added to the list's parent because a ListView only shows an empty view
     * that is part of the layout. It carries the no-squad text.
     */
    private View createEmptyView() {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View emptyView = inflater.inflate(R.layout.empty_list_view, null);

        TextView emptyText = (TextView) emptyView.findViewById(R.id.text);
        if (emptyText != null) {
            emptyText.setText(getString(R.string.text_no_squad));
        }

        ((ViewGroup) getListView().getParent()).addView(emptyView);
        return emptyView;
    }

    /**
     * Drops results that arrive after the view is gone, so updateList never touches a destroyed
     * list.
     */
    private void dispatchRanks(List<QSportClubRankInfo> items, boolean append){
        if(items==null || getView()==null){
            return;
        }
        updateList(items, append);
    }

    /**
     * Scans the page for the signed-in user and, on the first match, passes their rank to the
     * parent fragment if it implements OnRankChangeListener. With a null result or null item list,
     * the counters stay as they were and an empty list is dispatched. In append mode that adds
     * nothing but still removes the footer.
     */
    private void applyRankResult(FriendSearchTask.SearchResult result, boolean append) {
        List<QSportClubRankInfo> items = new ArrayList<>();
        if(result!=null && result.items!=null){
            for(int i=0;i<result.items.size();i++){
                QSportClubRankInfo item = result.items.get(i);
                if(item.uid.equals(sessionHelper.userId)){
                    Fragment parent =getParentFragment();
                    if(parent instanceof TeamRankFragment.OnRankChangeListener){
                        TeamRankFragment.OnRankChangeListener listener =  (TeamRankFragment.OnRankChangeListener)parent;
                        listener.onMonthRankChanged(item.rank);
                    }
                    break;
                }
            }
            totalCount = result.total;
            nextAnchor = result.nextAnchor;
            items = result.items;
        }

        dispatchRanks(items, append);
    }



    /**
     * Needs a connection, fewer rows than totalCount and a non-zero nextAnchor. Example: a total
     * of 45 with 20 rows shown and nextAnchor 20 loads the next page, while 45 rows shown loads
     * nothing. The footer is added before the request and removed again in updateList.
     */
    private void loadMoreIfNeeded(){
        if(!CommonUtils.isNetworkConnected(getActivity())){
            return;
        }
        if(adapter.getCount()<totalCount && nextAnchor!=0){
            if(footerView==null){
                LayoutInflater inflater = getActivity().getLayoutInflater();
                footerView = inflater.inflate(
                        R.layout.board_load_more, null);
            }
            getListView().addFooterView(footerView, null, false);
            loadingMore = true;
            loadNextPage();
        }
    }


    /**
     * The team travels as JSON text in the arguments and is parsed back in onCreate; time becomes
     * the request timestamp.
     */
    public static TeamRankFragment newInstance(QSportClubTeamInfo team, long time) {
        TeamRankFragment fragment = new TeamRankFragment();
        Bundle args = new Bundle();
        args.putString("teamInfo", team.toJsonString());
        args.putLong("time" , time);
        fragment.setArguments(args);
        return fragment;
    }



    /**
     * Registered in onResume and removed in onPause, and the null check stops a second
     * registration. Its listener ignores every push message.
     */
    private void registerNetworkReceiver() {

        if (receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PushReceiver.ACTION_RECEIVER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);
            receiver = new PushReceiver(new PushReceiver.PushListener() {
                @Override
                public void onPushMessage(FitnessPalsSettings.GcmMessage gcmMessage) {
                }
            });
            getActivity().registerReceiver(receiver, filter);
        }

    }

    /**
     * Registered once in onCreate and removed in onDestroyView. Connectivity and Wi-Fi state
     * broadcasts arrive in onStreetViewUpdate.
     */
    private void registerConnectivityReceiver() {
        if (connectivityReceiver == null) {
            // register for network intent broadcasts
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            connectivityReceiver = new StreetViewReceiver(this);
            getActivity().registerReceiver(connectivityReceiver, filter);
        }
    }



    /**
     * Keeps the requested anchor in currentAnchor so that it is saved with the instance state.
     */
    private void loadNextPage(){
        currentAnchor = nextAnchor;
        loadRanksFromAnchor(currentAnchor);
    }

    /**
     * Converts the clicked rank row to a friend item and opens the member detail screen, passing
     * the item as JSON under the friend key.
     */
    private void openMemberDetail(int position)
    {
        final QSportClubRankInfo item  = adapter.getItem(position);
        final FriendItem user  = FriendItem.fromRankInfo(item);

        Intent mainIntent = new Intent(getActivity(), QSportClubMemberDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("friend", user.toJsonString());
        mainIntent.putExtras(bundle);
        getActivity().startActivity(mainIntent);
    }

    /**
     * Clearing the field after unregistering makes repeated calls harmless.
     */
    private void unregisterNetworkReceiver(){
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void unregisterConnectivityReceiver(){
        if (connectivityReceiver != null) {
            getActivity().unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

    }

    /**
     * A null list hides the rows and shows the progress state. Otherwise the adapter takes the
     * rows, the footer is removed and loadingMore is cleared so another page may be requested. The
     * show or hide is animated only while the fragment is resumed.
     */
    private void updateList(List<QSportClubRankInfo> data, boolean append) {
        Logger.d(TAG, "updateList ->");
        if (data==null) {
            Logger.d(TAG, "data == null");
            if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }
            return;
        }

        Activity parent = getActivity();

        adapter.updateItems(data, append);
        getListView().removeFooterView(footerView);
        loadingMore = false;
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Activity parent = getActivity();
        final QSportClubRankInfo item = adapter.getItem(position);
    }

    @Override
    public void onStreetViewUpdate() {

        boolean connected = CommonUtils.isNetworkConnected(getActivity());
        if (isConnected != connected) {
            if (connected) {
                if (isResumed()) {
                    loadRankings();
                }
            } else {
                Toast toast = Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_LONG);
                toast.show();
            }
            isConnected = connected;
        }
    }

    private static final String TAG = TeamRankFragment.class.getSimpleName();

    /**
     * Requests the first page at anchor 0 and replaces the list. The parameters are team uid,
     * timestamp, mode and anchor, all as strings. A null result resets totalCount and nextAnchor
     * to 0, which stops paging, and shows an empty list.
     */
    public void loadRankings() {
        loadTask = new FriendSearchTask(getActivity(), new FriendSearchTask.SearchResultCallback() {
            @Override
            public void onSearchResult(int mode, FriendSearchTask.SearchResult result) {
                loadTask = null;
                if (result != null) {

                    applyRankResult(result, false);
                } else {
                    totalCount =0;
                    nextAnchor =0;
                    dispatchRanks(new ArrayList<QSportClubRankInfo>(), false);
                }
            }
        });
        // From API 11 on, the task runs on the thread pool so it does not queue behind other
        // AsyncTasks; older releases fall back to execute.
        if (Build.VERSION.SDK_INT >= 11) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
                    String.valueOf(teamInfo.teamUid),
                    String.valueOf(timeStamp),
                    String.valueOf(FriendSearchTask.MODE_NEXT), String.valueOf(0)
            });
        } else {
            loadTask.execute(new String[]{String.valueOf(teamInfo.teamUid),
                    String.valueOf(timeStamp),
                    String.valueOf(FriendSearchTask.MODE_NEXT), String.valueOf(0)});
        }

    }

    /**
     * Appends the page that starts at anchor. A null result appends nothing, which drops the footer
     * and clears loadingMore so the same page can be requested again.
     */
    public void loadRanksFromAnchor(final int anchor) {
        loadTask = new FriendSearchTask(getActivity(), new FriendSearchTask.SearchResultCallback() {
            @Override
            public void onSearchResult(int mode, FriendSearchTask.SearchResult result) {
                // Clearing loadTask first means onDestroy only cancels a request that is still in
                // flight.
                loadTask = null;
                if (result != null) {
                    applyRankResult(result, true);
                } else {
                    dispatchRanks(new ArrayList<QSportClubRankInfo>(), true);
                }
            }
        });
        if (Build.VERSION.SDK_INT >= 11) {
            // Uses the same parameter order as loadRankings, with the requested anchor as the last
            // value.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
                    String.valueOf(teamInfo.teamUid),
                    String.valueOf(timeStamp),
                    String.valueOf(FriendSearchTask.MODE_NEXT), String.valueOf(anchor)
            });
        } else {
            loadTask.execute(new String[]{String.valueOf(teamInfo.teamUid),
                    String.valueOf(timeStamp),
                    String.valueOf(FriendSearchTask.MODE_NEXT), String.valueOf(anchor)});
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);

        adapter = new RankAdapter(getActivity());
        setListAdapter(adapter);
        setListShown(false);

        if(Build.VERSION.SDK_INT < 5.0){
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        getListView().setItemsCanFocus(true);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMemberDetail(position);
            }
        });

        // Always returns false so the list still scrolls and handles clicks. Both move and release
        // re-check the pull and may start a page load.
        getListView().setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownY = event.getY();
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        touchY = event.getY();
                        if(!shouldLoadMore()){
                            return false;
                        }
                        loadMoreIfNeeded();
                        break;
                    case MotionEvent.ACTION_UP:
                        touchY = event.getY();
                        if(!shouldLoadMore()){
                            return false;
                        }
                        loadMoreIfNeeded();
                        break;
                }
                return false;
            }
        });



        // The empty view is set before loading so that an empty first page shows the no-squad
        // text.
        getListView().setEmptyView(createEmptyView());
        loadRankings();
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
        // Arguments give the initial team and timestamp. Saved state, when present, overrides them
        // and restores the paging counters. Both are read before super.onCreate.
        Bundle args = getArguments();
        if (args != null) {
            teamInfo = QSportClubTeamInfo.fromJsonString(args.getString("teamInfo"));
            timeStamp = args.getLong("time");
        }
        if (savedInstanceState != null){
            teamInfo = QSportClubTeamInfo.fromJsonString(savedInstanceState.getString("teamInfo"));
            totalCount = savedInstanceState.getInt("m_curTotal");
            currentAnchor = savedInstanceState.getInt("m_curAnchor");
            nextAnchor = savedInstanceState.getInt("m_nextAnchor");
            timeStamp = savedInstanceState.getLong("time");
        }
        sessionHelper = FitnessPalsSettings.load(getContext());
        registerConnectivityReceiver();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }


    @Override
    public void onDestroy() {
        // Cancels the last started request if it has not yet reported back.
        if (loadTask != null)
            loadTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Drops queued avatar downloads together with the view.
        unregisterConnectivityReceiver();
        if (adapter != null) {
            adapter.clearCache();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterNetworkReceiver();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The snapshot is taken here so that onStreetViewUpdate reacts only to changes after
        // resuming.
        isConnected = CommonUtils.isNetworkConnected(getActivity());

        registerNetworkReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("teamInfo", teamInfo.toJsonString());
        outState.putInt("m_curTotal", totalCount);
        outState.putInt("m_curAnchor", currentAnchor);
        outState.putInt("m_nextAnchor", nextAnchor);
        outState.putLong("time", timeStamp);
    }

    /**
     * Binds rank rows to team_friend_item views and loads their avatars. bitmaps holds one decoded
     * avatar slot per row position and must be resized whenever rows change. pendingUrls maps a
     * uid string to its thumbnail URL while the avatar waits for download, and imageTask is the
     * single download in progress.
     */
    public static class RankAdapter extends ArrayAdapter<QSportClubRankInfo> {
        private final LayoutInflater inflater;
        private FitnessPalsSettings sessionHelper;
        private Bitmap placeholder;
        private DecimalFormat scoreFormat, countFormat;
        private WorkoutFormatter unitFormatter;
        private IconCache imageCache;
         public RankAdapter(Context context) {
            super(context, R.layout.board_item);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            sessionHelper = FitnessPalsSettings.load(context);
            placeholder = PalsHelper.getPlaceholderAvatar(context, 1);
            // Scores keep one decimal with grouping, so 12345.67 becomes 12,345.7. Counts are
            // whole numbers, so 12345 becomes 12,345.
            scoreFormat = new DecimalFormat("###,###,###,###.#");
            countFormat = new DecimalFormat("###,###,###,###");
            unitFormatter = new WorkoutFormatter(context);
            imageCache = IconCache.fromPreferences(context);
        }


         private Bitmap[] bitmaps;
         private HashMap<String,String> pendingUrls = new HashMap<String,String>();

         private PalsHelper.StickerLoadTask imageTask = null;

         public void clearCache(){
             pendingUrls.clear();
         }
          /**
           * On success, the URL is recorded against the uid in the icon cache and the rows are
           * redrawn; the bitmap itself is not kept, so getView looks it up again. Either way, the
           * uid leaves the queue and the next pending entry starts, in HashMap order, so only one
           * download runs at a time. A failed uid can be queued again by a later getView.
           */
          private PalsHelper.StickerLoadTask.StickerLoadCallback imageCallback = new PalsHelper.StickerLoadTask.StickerLoadCallback() {
             @Override
             public void onBitmapLoaded(long uid, Bitmap bitmap) {
                 if(bitmap!=null){
                     String url = pendingUrls.get(String.valueOf(uid));
                     imageCache.putIcon(getContext(), String.valueOf(uid), url);
                     notifyDataSetChanged();
                 }

                 synchronized (this) {
                     pendingUrls.remove(String.valueOf(uid));
                     imageTask = null;

                     if(pendingUrls.size()>0){
                         Set<String> keys =  pendingUrls.keySet();
                         Iterator<String> it = keys.iterator();
                         while(it.hasNext()){
                             String key = it.next();
                             String url = pendingUrls.get(key);
                             imageTask = new PalsHelper.StickerLoadTask(getContext(), Long.valueOf(key), null, imageCallback);
                             if (Build.VERSION.SDK_INT >= 11) {
                                 imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
                             } else {
                                 imageTask.execute(new String[]{url});
                             }
                             break;
                         }

                     }else{
                         imageTask = null;
                     }


                 }

             }
         };
        /**
         * Appending grows bitmaps before adding rows, so every new position already has a slot,
         * and the old slots are copied across. Example: 20 rows plus 20 new rows gives a 40-slot
         * array with the first 20 kept. Replacing clears the rows and starts a fresh, empty array
         * sized to the data.
         */
        public void updateItems(List<QSportClubRankInfo> data, boolean append){
                if(append){
                    if(data==null){
                        return;
                    }
                    Bitmap[] tmp = bitmaps;

                    int count = getCount();
                    int newCount = getCount()+data.size();
                    synchronized (this) {
                        bitmaps = new Bitmap[newCount];
                        for(int i = 0; i < count; i++){
                            bitmaps[i]=tmp[i];
                        }
                    }

                    for(int i = 0; i < data.size() ; i++){
                        add(data.get(i));
                    }


                }else{
                    clear();
                    if(data!=null){
                        addAll(data);
                        bitmaps = new Bitmap[data.size()];
                    }
                    Context ctx = getContext();
                }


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
            final QSportClubRankInfo item = getItem(position);
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.team_friend_item, parent, false);
            } else {
                view = convertView;
            }

            final Context ctx = inflater.getContext();
            // The signed-in user's row gets the highlight colour and the self label; other rows
            // stay transparent and show their display name.
            boolean me = sessionHelper.userId.equalsIgnoreCase(item.uid);
            int colorMe = getContext().getResources().getColor(R.color.illife_color_bg);
            view.setBackgroundColor(me ? colorMe : Color.parseColor("#00000000"));

            final ImageView imageView = (ImageView) view.findViewById(R.id.thumbnail);
            // Avatar order: first a bitmap already decoded for this position, then a stored
            // sticker whose cached URL still matches thumbUrl, decoded once and kept. Otherwise
            // the placeholder shows and a non-empty URL is queued, starting a download only when
            // none is running.
            if (bitmaps[position] != null) {
              imageView.setImageBitmap(bitmaps[position]);
            } else if(PalsHelper.hasPhotoSticker(ctx,item.uid) && !imageCache.isIconChanged(ctx, item.uid, item.thumbUrl))
            {
                bitmaps[position] = PalsHelper.loadStickerBitmap(getContext(), item.uid, 1);
                imageView.setImageBitmap(bitmaps[position]);
            }else{
                imageView.setImageBitmap(placeholder);
                if(!item.thumbUrl.isEmpty()){
                    synchronized (this) {
                        if (pendingUrls.get(item.uid) == null) {
                            pendingUrls.put(item.uid, item.thumbUrl);

                            if (imageTask == null) {
                                imageTask = new PalsHelper.StickerLoadTask(ctx, Long.valueOf(item.uid), null, imageCallback);
                                if (Build.VERSION.SDK_INT >= 11) {
                                    imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{item.thumbUrl});
                                } else {
                                    imageTask.execute(new String[]{item.thumbUrl});
                                }
                            }

                        }

                    }

                }
            }


            TextView nameText = (TextView) view.findViewById(R.id.nameView);
            String userName = me ? ctx.getString(R.string.squad_self_alias) : item.getDisplayName();
            nameText.setText(userName);
            TextView scoreText = (TextView) view.findViewById(R.id.scoreView);
            scoreText.setText(scoreFormat.format(item.qpoints));

            TextView stepText = (TextView) view.findViewById(R.id.stepView);
            stepText.setText(countFormat.format(item.steps));
            TextView distanceText = (TextView) view.findViewById(R.id.distanceView);
            // Distance gets one decimal and the km or mi label that matches the formatter's unit
            // system.
            distanceText.setText(String.format("%s %s", unitFormatter.formatDistanceOneDecimal(item.distance),
                    ctx.getString(unitFormatter.isMetric() ? R.string.unit_km : R.string.unit_mi)));
            TextView activeText = (TextView) view.findViewById(R.id.activeView);
            activeText.setText(unitFormatter.formatHms(item.aerobic));
            ImageView rankImage = (ImageView) view.findViewById(R.id.rankView);
            // Ranks below 4 show a medal image, and higher ranks show the number.
            rankImage.setVisibility(item.rank < 4 ? View.VISIBLE : View.GONE);
            TextView rankValueText = (TextView) view.findViewById(R.id.rankValueView);
            rankValueText.setVisibility(item.rank < 4 ? View.GONE : View.VISIBLE);
           if (item.rank <4)

           {
            // Index 0 is unused so that a rank indexes its medal directly; for example, rank 2
            // picks the second-place icon.
            final int resIds[] = {
                0,
                R.drawable.ic_rank_1st,
                R.drawable.ic_rank_2nd,
                R.drawable.ic_rank_3rd
            };
                // Rank 0 means no rank and shows two dashes instead of an image.
                if(item.rank==0 ){
                    rankImage.setVisibility(View.GONE);
                    rankValueText.setVisibility(View.VISIBLE);
                    rankValueText.setText("--");
                }else if(item.rank>0){
                    rankImage.setImageResource(resIds[item.rank]);
                }


           } else {
               if(item.rank>0){
                   rankValueText.setText(String.valueOf(item.rank));
               }else{
                   rankImage.setVisibility(View.GONE);
                   rankValueText.setVisibility(View.VISIBLE);
                   rankValueText.setText("--");
               }

           }
            return view;
        }
    }

    /**
     * Implemented by the parent fragment to receive the signed-in user's rank from any loaded page
     * that contains them.
     */
    public interface OnRankChangeListener {
        void onMonthRankChanged(int rank);
    }
}
