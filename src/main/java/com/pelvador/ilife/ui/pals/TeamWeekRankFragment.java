/*
 * Shows a paged ranking of one team's members, fetched in the background through FriendSearchTask
 * using the team uid, a timestamp and a page anchor. The first page replaces the list, and each
 * later page is appended when the user drags upward while the last row is visible. Each loaded
 * page is scanned for the signed-in user, whose rank is passed to a parent fragment that
 * implements RankChangeListener. A connectivity receiver reloads the first page when the network
 * comes back. The nested adapter draws each row and downloads missing member icons one at a time
 * from a queue.
 */
package com.pelvador.ilife.ui.pals;

import com.pelvador.ilife.R;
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

import app.util.CommonUtils;
import app.log.Logger;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilife.ui.PushReceiver;
import com.pelvador.ilife.ui.StreetViewReceiver;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Pages are tracked through curTotal, curAnchor and nextAnchor, which are written by handleResult
 * and read by loadMore, and are saved across recreation in onSaveInstanceState.
 */
public class TeamWeekRankFragment extends ListFragment implements StreetViewReceiver.StreetViewListener {
   private static final String TAG = TeamWeekRankFragment.class.getSimpleName();
   private RankListAdapter adapter;
   private boolean networkConnected;
   /**
    * Seconds since the epoch, sent with every page request; loadFirstPage resets it and loadPage
    * reuses it, so all pages of one load carry the same value.
    */
   private long time;
   private FriendSearchTask searchTask;
   /**
    * Y position at ACTION_DOWN; touchY holds the latest MOVE or UP position, and their difference
    * drives shouldLoadMore.
    */
   private float touchStartY;
   private float touchY;
   /**
    * Total row count from the last result; loadMore stops once the adapter holds this many rows.
    */
   private int curTotal;
   private int curAnchor;
   /**
    * Anchor returned by the server for the following page; 0 means there is no further page to
    * request.
    */
   private int nextAnchor;
   private QSportClubTeamInfo teamInfo;
   private PushReceiver pushReceiver;
   private StreetViewReceiver networkReceiver;
   private FitnessPalsSettings settings;
   private View footerView;
   /**
    * Set when the footer is added and a page request starts, and cleared in updateList, so one
    * drag cannot start several requests.
    */
   private boolean loadingMore = false;

   // True when the list was dragged up by at least 200px while showing its last item and no page is loading
   private boolean shouldLoadMore() {
      // Dragging up lowers Y, so a touch that goes down at y=900 and moves to y=680 gives 220,
      // which passes the 200px threshold.
      boolean pulledUp = this.touchStartY - this.touchY >= 200.0F;
      if(pulledUp) {
         boolean atLastItem;
         // The adapter is read from the ListView, so while the footer is attached the count
         // includes the footer row.
         if(this.getListView() != null && this.getListView().getAdapter() != null && this.getListView().getLastVisiblePosition() == this.getListView().getAdapter().getCount() - 1) {
            atLastItem = true;
         } else {
            atLastItem = false;
         }

         if(atLastItem && !this.loadingMore) {
            return true;
         }
      }

      return false;
   }

   /**
    * The ListView only toggles the empty view's visibility, so the inflated view is added to the
    * list's parent here to make it part of the hierarchy.
    */
   private View createEmptyView() {
      View emptyView = this.getActivity().getLayoutInflater().inflate(R.layout.team_rank_empty, null);
      TextView messageView = (TextView)emptyView.findViewById(R.id.team_rank_empty_message);
      if(messageView != null) {
         messageView.setText(this.getString(R.string.team_rank_empty));
      }

      ((ViewGroup)this.getListView().getParent()).addView(emptyView);
      return emptyView;
   }

   private void onRankListLoaded(List<QSportClubRankInfo> list, boolean append) {
      // Results arrive asynchronously; if the fragment's view is already gone, the page is dropped
      // instead of touching a destroyed list.
      if(list == null || this.getView() == null) {
         return;
      }

      this.updateList(list, append);
   }

   /**
    * Registered in onResume and removed in onPause; the null check stops a second registration of
    * the same receiver.
    */
   private void registerPushReceiver() {
      if(this.pushReceiver == null) {
         IntentFilter filter = new IntentFilter();
         filter.addAction(PushReceiver.ACTION_RECEIVER);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         filter.setPriority(100);
         this.pushReceiver = new PushReceiver(new PushReceiver.PushListener() {
            @Override
            public void onPushMessage(FitnessPalsSettings.GcmMessage message) {
            }
         });
         this.getActivity().registerReceiver(this.pushReceiver, filter);
      }

   }

   /**
    * The receiver calls onStreetViewUpdate on connectivity or Wi-Fi state broadcasts. It is
    * registered in onCreate and removed in onDestroyView, and the null check prevents double
    * registration.
    */
   private void registerNetworkReceiver() {
      if(this.networkReceiver == null) {
         IntentFilter filter = new IntentFilter();
         filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
         filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.networkReceiver = new StreetViewReceiver(this);
         this.getActivity().registerReceiver(this.networkReceiver, filter);
      }

   }

   private void loadNextPage() {
      // curAnchor records the page currently being requested and is saved with the instance state.
      this.curAnchor = this.nextAnchor;
      this.loadPage(this.curAnchor);
   }

   private void unregisterPushReceiver() {
      if(this.pushReceiver != null) {
         this.getActivity().unregisterReceiver(this.pushReceiver);
         this.pushReceiver = null;
      }

   }

   private void unregisterNetworkReceiver() {
      if(this.networkReceiver != null) {
         this.getActivity().unregisterReceiver(this.networkReceiver);
         this.networkReceiver = null;
      }

   }

   private void openMemberDetail(int position) {
      // The click position goes straight to the adapter; this works because the list has no header
      // views, and the footer is added only after the last row.
      FriendItem friend = FriendItem.fromRankInfo(this.adapter.getItem(position));
      Intent intent = new Intent(this.getActivity(), QSportClubMemberDetailActivity.class);
      Bundle extras = new Bundle();
      extras.putString("friend", friend.toJsonString());
      intent.putExtras(extras);
      this.getActivity().startActivity(intent);
   }

   /**
    * Team info travels as JSON in the arguments so it survives fragment recreation, where onCreate
    * reads it back.
    */
   public static TeamWeekRankFragment newInstance(QSportClubTeamInfo teamInfo, long time) {
      TeamWeekRankFragment fragment = new TeamWeekRankFragment();
      Bundle arguments = new Bundle();
      arguments.putString("teamInfo", teamInfo.toJsonString());
      arguments.putLong("time", time);
      fragment.setArguments(arguments);
      return fragment;
   }

   /**
    * onRankListLoaded never passes null, so the hide branch is reached only through a direct call.
    * Animation is used only while the fragment is resumed.
    */
   private void updateList(List<QSportClubRankInfo> list, boolean append) {
      Logger.d(TAG, "updateList ->");
      if(list == null) {
         Logger.d(TAG, "data == null");
         if(this.isResumed()) {
            this.setListShown(false);
         } else {
            this.setListShownNoAnimation(false);
         }

      } else {
         this.getActivity();
         this.adapter.updateItems(list, append);
         // Removing the load-more footer here, together with clearing loadingMore, lets the next
         // upward drag request another page.
         this.getListView().removeFooterView(this.footerView);
         this.loadingMore = false;
         if(this.isResumed()) {
            this.setListShown(true);
         } else {
            this.setListShownNoAnimation(true);
         }

      }
   }

   /**
    * The list stays hidden, showing ListFragment's progress state, until updateList receives the
    * first page started at the end of this method.
    */
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      this.setHasOptionsMenu(false);
      this.adapter = new RankListAdapter(this.getActivity());
      this.setListAdapter(this.adapter);
      this.setListShown(false);

      if(Build.VERSION.SDK_INT < 5.0) {
         this.getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
      }

      this.getListView().setDividerHeight(0);
      this.getListView().setDivider(null);
      this.getListView().setItemsCanFocus(true);
      // Row taps open the member detail screen from the adapter item at that position.
      this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TeamWeekRankFragment.this.openMemberDetail(position);
         }
      });
      // The listener only watches the gesture and always returns false, so the ListView still
      // scrolls and handles clicks normally.
      this.getListView().setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View view, MotionEvent event) {
            switch(event.getAction()) {
            // Down only records the start point.
            case MotionEvent.ACTION_DOWN:
               TeamWeekRankFragment.this.touchStartY = event.getY();
               break;
            case MotionEvent.ACTION_UP:
               TeamWeekRankFragment.this.touchY = event.getY();
               if(!TeamWeekRankFragment.this.shouldLoadMore()) {
                  return false;
               }

               TeamWeekRankFragment.this.loadMore();
               break;
            // A long drag sends many MOVE events; after the first one triggers loadMore,
            // loadingMore makes shouldLoadMore return false for the rest.
            case MotionEvent.ACTION_MOVE:
               TeamWeekRankFragment.this.touchY = event.getY();
               if(!TeamWeekRankFragment.this.shouldLoadMore()) {
                  return false;
               }

               TeamWeekRankFragment.this.loadMore();
            }

            return false;
         }
      });
      // The empty view appears whenever the adapter has no rows, for example when the first page
      // comes back empty.
      this.getListView().setEmptyView(this.createEmptyView());
      this.loadFirstPage();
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
      // Arguments are read first, and saved state then overrides team info, anchors, total and
      // time, so a recreated fragment resumes its paging position.
      Bundle arguments = this.getArguments();
      if(arguments != null) {
         this.teamInfo = QSportClubTeamInfo.fromJsonString(arguments.getString("teamInfo"));
         this.time = arguments.getLong("time");
      }

      if(savedInstanceState != null) {
         this.teamInfo = QSportClubTeamInfo.fromJsonString(savedInstanceState.getString("teamInfo"));
         this.curTotal = savedInstanceState.getInt("m_curTotal");
         this.curAnchor = savedInstanceState.getInt("m_curAnchor");
         this.nextAnchor = savedInstanceState.getInt("m_nextAnchor");
         this.time = savedInstanceState.getLong("time");
      }

      this.settings = FitnessPalsSettings.load(this.getContext());
      this.registerNetworkReceiver();
      super.onCreate(savedInstanceState);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
   }

   @Override
   public void onDestroy() {
      // Only the most recent task is tracked, because each load overwrites searchTask, and each
      // callback clears the field when it runs.
      AsyncTask task = this.searchTask;
      if(task != null) {
         task.cancel(true);
      }

      super.onDestroy();
   }

   @Override
   public void onDestroyView() {
      this.unregisterNetworkReceiver();
      super.onDestroyView();
   }

   @Override
   public void onListItemClick(ListView listView, View view, int position, long id) {
      this.getActivity();
      QSportClubRankInfo item = this.adapter.getItem(position);
   }

   /**
    * The push receiver is live only between onResume and onPause.
    */
   @Override
   public void onPause() {
      super.onPause();
      this.unregisterPushReceiver();
   }

   @Override
   public void onResume() {
      super.onResume();
      // Recording the state here means onStreetViewUpdate reacts only to a change since the
      // fragment resumed.
      this.networkConnected = CommonUtils.isNetworkConnected(this.getActivity());
      this.registerPushReceiver();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // These keys mirror those read in onCreate; teamInfo must be non-null at this point.
      outState.putString("teamInfo", this.teamInfo.toJsonString());
      outState.putInt("m_curTotal", this.curTotal);
      outState.putInt("m_curAnchor", this.curAnchor);
      outState.putInt("m_nextAnchor", this.nextAnchor);
      outState.putLong("time", this.time);
   }

   @Override
   public void onStreetViewUpdate() {
      boolean connected = CommonUtils.isNetworkConnected(this.getActivity());
      // Only a transition counts. A stored false followed by a connected broadcast while resumed
      // reloads the first page, a true-to-false change shows a toast, and repeated broadcasts with
      // an unchanged state do nothing.
      if(this.networkConnected != connected) {
         if(connected) {
            if(this.isResumed()) {
               this.loadFirstPage();
            }
         } else {
            Toast.makeText(this.getContext(), this.getString(R.string.no_network_street_names), Toast.LENGTH_LONG).show();
         }

         this.networkConnected = connected;
      }

   }

   public void loadFirstPage() {
      // Milliseconds are divided by 1000, so 1700000000123 ms becomes 1700000000 seconds.
      this.time = System.currentTimeMillis() / 1000L;
      FriendSearchTask task = new FriendSearchTask(this.getActivity(), new FriendSearchTask.SearchResultCallback() {
         @Override
         public void onSearchResult(int code, FriendSearchTask.SearchResult result) {
            TeamWeekRankFragment.this.searchTask = null;
            if(result != null) {
               TeamWeekRankFragment.this.handleResult(result, false);
            } else {
               // On a null result the total and next anchor are zeroed so loadMore stops. The
               // empty list still goes through updateList, so the progress state ends and the
               // empty view can appear.
               TeamWeekRankFragment.this.curTotal = 0;
               TeamWeekRankFragment.this.nextAnchor = 0;
               TeamWeekRankFragment.this.onRankListLoaded(new ArrayList<QSportClubRankInfo>(), false);
            }
         }
      });
      this.searchTask = task;
      // On API 11 and later the task runs on the thread-pool executor. The parameters are, in
      // order, team uid, time, mode and anchor, all as strings.
      if(Build.VERSION.SDK_INT >= 11) {
         task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(this.teamInfo.teamUid), String.valueOf(this.time), String.valueOf(FriendSearchTask.MODE_FIRST), String.valueOf(0));
      } else {
         task.execute(String.valueOf(this.teamInfo.teamUid), String.valueOf(this.time), String.valueOf(FriendSearchTask.MODE_FIRST), String.valueOf(0));
      }

   }

   /**
    * Uses the stored time and the given anchor, and appends the result.
    */
   public void loadPage(int anchor) {
      FriendSearchTask task = new FriendSearchTask(this.getActivity(), new FriendSearchTask.SearchResultCallback() {
         @Override
         public void onSearchResult(int code, FriendSearchTask.SearchResult result) {
            TeamWeekRankFragment.this.searchTask = null;
            if(result != null) {
               TeamWeekRankFragment.this.handleResult(result, true);
            } else {
               // A null result keeps curTotal and nextAnchor unchanged. The empty append only
               // clears the footer and loadingMore, so the next qualifying drag requests the same
               // anchor again.
               TeamWeekRankFragment.this.onRankListLoaded(new ArrayList<QSportClubRankInfo>(), true);
            }

         }
      });
      this.searchTask = task;
      if(Build.VERSION.SDK_INT >= 11) {
         task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(this.teamInfo.teamUid), String.valueOf(this.time), String.valueOf(FriendSearchTask.MODE_FIRST), String.valueOf(anchor));
      } else {
         task.execute(String.valueOf(this.teamInfo.teamUid), String.valueOf(this.time), String.valueOf(FriendSearchTask.MODE_FIRST), String.valueOf(anchor));
      }

   }

   /**
    * Scans the page for the signed-in user's uid and reports the first match's rank. With uids [a,
    * me, c], the scan stops at index 1 and reports me's rank, while pages without the user report
    * nothing.
    */
   private void handleResult(FriendSearchTask.SearchResult result, boolean append) {
      ArrayList<QSportClubRankInfo> list;
      if(result != null && result.items != null) {
         int index = 0;
         while(index < result.items.size()) {
            QSportClubRankInfo info = result.items.get(index);
            if(info.uid.equals(this.settings.userId)) {
               Fragment parentFragment = this.getParentFragment();
               // The rank is reported only when the parent fragment implements RankChangeListener;
               // otherwise it is silently skipped.
               if(parentFragment instanceof TeamWeekRankFragment.RankChangeListener) {
                  ((TeamWeekRankFragment.RankChangeListener)parentFragment).onRankChanged(info.rank);
               }
               break;
            }

            ++index;
         }

         // When items are null, total and anchor stay as they were and an empty page is passed on.
         this.curTotal = result.total;
         this.nextAnchor = result.nextAnchor;
         list = result.items;
      } else {
         list = new ArrayList<QSportClubRankInfo>();
      }

      this.onRankListLoaded(list, append);
   }

   private void loadMore() {
      // Three guards must pass: network connected, fewer rows than the total (40 of 40 stops), and
      // a nonzero next anchor.
      if(!CommonUtils.isNetworkConnected(this.getActivity())) {
         return;
      }

      if(this.adapter.getCount() >= this.curTotal) {
         return;
      }

      if(this.nextAnchor == 0) {
         return;
      }

      // The footer is inflated once and reused; it is added as a non-selectable row.
      if(this.footerView == null) {
         this.footerView = this.getActivity().getLayoutInflater().inflate(R.layout.team_rank_list_footer, null);
      }

      this.getListView().addFooterView(this.footerView, null, false);
      // If the page request returns a null result, updateList still runs with an empty page, so
      // loadingMore is cleared and the footer removed.
      this.loadingMore = true;
      this.loadNextPage();
   }

   /**
    * Implemented by the parent fragment to receive the signed-in user's rank each time a page
    * containing that user loads.
    */
   public interface RankChangeListener {
      void onRankChanged(int rank);
   }

   /**
    * Keeps a bitmaps array parallel to its items, so a row's icon is decoded once and reused on
    * later redraws.
    */
   public static class RankListAdapter extends ArrayAdapter<QSportClubRankInfo> {
      /**
       * Indexed like the adapter's items; updateItems keeps its length at least the item count
       * before rows are added.
       */
      private Bitmap[] bitmaps;
      private final LayoutInflater inflater;
      private FitnessPalsSettings settings;
      private Bitmap placeholder;
      private DecimalFormat decimalFormat;
      private DecimalFormat integerFormat;
      private WorkoutFormatter formatter;
      // member uid -> icon url of icons still waiting to be downloaded
      private HashMap<String, String> pendingIcons = new HashMap<String, String>();
      /**
       * Remembers which icon URL each stored sticker came from, so getView can tell when a
       * member's icon has changed.
       */
      private IconCache iconCache;
      /**
       * At most one download runs at a time; null means idle, and the callback chains to the next
       * queued icon.
       */
      private PalsHelper.StickerLoadTask loadTask = null;
      /**
       * On success, the callback records the URL and refreshes the rows. It then drops the uid
       * from the queue and starts whichever queued uid the map's iterator returns first, so the
       * queue order is not insertion order.
       */
      private PalsHelper.StickerLoadTask.StickerLoadCallback loadCallback = new PalsHelper.StickerLoadTask.StickerLoadCallback() {
         @Override
         public void onBitmapLoaded(long uid, Bitmap bitmap) {
            if(bitmap != null) {
               String iconUrl = RankListAdapter.this.pendingIcons.get(String.valueOf(uid));
               // Only the URL is recorded here; the refresh lets getView's sticker check run again
               // for rows whose bitmap entry is still null.
               RankListAdapter.this.iconCache.putIcon(RankListAdapter.this.getContext(), String.valueOf(uid), iconUrl);
               RankListAdapter.this.notifyDataSetChanged();
            }

            synchronized(this) {
               RankListAdapter.this.pendingIcons.remove(String.valueOf(uid));
               RankListAdapter.this.loadTask = null;
               if(RankListAdapter.this.pendingIcons.size() > 0) {
                  Iterator<String> iterator = RankListAdapter.this.pendingIcons.keySet().iterator();

                  if(iterator.hasNext()) {
                     String nextUid = iterator.next();
                     String nextUrl = RankListAdapter.this.pendingIcons.get(nextUid);
                     // Queue keys are uid strings and are parsed back to a long for the task.
                     RankListAdapter.this.loadTask = new PalsHelper.StickerLoadTask(RankListAdapter.this.getContext(), Long.valueOf(nextUid).longValue(), null, RankListAdapter.this.loadCallback);
                     if(Build.VERSION.SDK_INT >= 11) {
                        RankListAdapter.this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nextUrl);
                     } else {
                        RankListAdapter.this.loadTask.execute(nextUrl);
                     }
                  }
               } else {
                  RankListAdapter.this.loadTask = null;
               }
            }

         }
      };

      public RankListAdapter(Context context) {
         super(context, R.layout.pals_list_row);
         this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         this.settings = FitnessPalsSettings.load(context);
         this.placeholder = PalsHelper.getPlaceholderAvatar(context, 1);
         // Grouped, with up to one fractional digit: 12345.67 formats as "12,345.7", and
         // integerFormat shows 12345 as "12,345".
         this.decimalFormat = new DecimalFormat("###,###,###,###.#");
         this.integerFormat = new DecimalFormat("###,###,###,###");
         this.formatter = new WorkoutFormatter(context);
         this.iconCache = IconCache.fromPreferences(context);
      }

      /**
       * Appending grows the bitmaps array and keeps the existing entries, while replacing clears
       * the items and allocates a fresh array. A null list changes nothing when appending; when
       * replacing it empties the items and leaves the old array in place.
       */
      public void updateItems(List<QSportClubRankInfo> list, boolean append) {
         if(append) {
            if(list == null) {
               return;
            }

            Bitmap[] oldBitmaps = this.bitmaps;
            int oldCount = this.getCount();
            // With 20 rows loaded and a 10-row page, the new array holds 30 slots and the first 20
            // are copied.
            int newCount = this.getCount() + list.size();
            synchronized(this) {
               // The array is enlarged before add() runs, because add notifies the list, and any
               // redraw must find a slot for each new position.
               this.bitmaps = new Bitmap[newCount];

               for(int index = 0; index < oldCount; ++index) {
                  this.bitmaps[index] = oldBitmaps[index];
               }
            }

            for(int index = 0; index < list.size(); ++index) {
               this.add(list.get(index));
            }
         } else {
            this.clear();
            if(list != null) {
               this.addAll(list);
               this.bitmaps = new Bitmap[list.size()];
            }

            this.getContext();
         }

      }

      @Override
      public int getCount() {
         return super.getCount();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         QSportClubRankInfo item = this.getItem(position);
         View view = convertView;
         if(convertView == null) {
            view = this.inflater.inflate(R.layout.team_rank_list_item, parent, false);
         }

         Context context = this.inflater.getContext();
         // The row is highlighted when its uid matches the signed-in user, ignoring case.
         boolean isSelf = this.settings.userId.equalsIgnoreCase(item.uid);
         if(isSelf) {
            view.setBackgroundColor(this.getContext().getResources().getColor(R.color.rank_row_self_background));
         } else {
            // A fully transparent background resets recycled rows that last showed the user's
            // highlight.
            view.setBackgroundColor(Color.parseColor("#00000000"));
         }

         ImageView iconView = (ImageView)view.findViewById(R.id.team_rank_member_icon);
         Bitmap icon;
         // Icons are chosen in this order: a bitmap already cached for this position, then a
         // stored sticker whose URL is unchanged (decoded once and cached), then the placeholder
         // while a download is queued.
         if(this.bitmaps[position] != null) {
            icon = this.bitmaps[position];
         } else if(PalsHelper.hasPhotoSticker(context, item.uid) && !this.iconCache.isIconChanged(context, item.uid, item.iconUrl)) {
            this.bitmaps[position] = PalsHelper.loadStickerBitmap(this.getContext(), item.uid, 1);
            icon = this.bitmaps[position];
         } else {
            // Members with an empty icon URL keep the placeholder and are never queued.
            if(!item.iconUrl.isEmpty()) {
               synchronized(this) {
                  // A uid already queued is not added again. A task starts only when none is
                  // running; otherwise the callback chain reaches this uid later.
                  if(this.pendingIcons.get(item.uid) == null) {
                     this.pendingIcons.put(item.uid, item.iconUrl);
                     if(this.loadTask == null) {
                        PalsHelper.StickerLoadTask task = new PalsHelper.StickerLoadTask(context, Long.valueOf(item.uid).longValue(), null, this.loadCallback);
                        this.loadTask = task;
                        if(Build.VERSION.SDK_INT >= 11) {
                           task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.iconUrl);
                        } else {
                           task.execute(item.iconUrl);
                        }
                     }
                  }
               }
            }

            icon = this.placeholder;
         }

         iconView.setImageBitmap(icon);
         ((TextView)view.findViewById(R.id.team_rank_member_name)).setText(isSelf?context.getString(R.string.rank_self_name):item.getDisplayName());
         ((TextView)view.findViewById(R.id.team_rank_score)).setText(this.decimalFormat.format(item.score));
         ((TextView)view.findViewById(R.id.team_rank_points)).setText(this.integerFormat.format(item.points));
         ((TextView)view.findViewById(R.id.team_rank_distance)).setText(String.format("%s %s", this.formatter.formatDistanceOneDecimal(item.distance), context.getString(this.formatter.isMetric()?R.string.distance_unit_km:R.string.distance_unit_mi)));
         ((TextView)view.findViewById(R.id.team_rank_duration)).setText(this.formatter.formatHms(item.duration));
         ImageView medalView = (ImageView)view.findViewById(R.id.team_rank_medal);
         int visibility;
         // Ranks below 4 show a medal and hide the number, while higher ranks show the number and
         // hide the medal; the switch below refines these cases.
         if(item.rank < 4) {
            visibility = View.VISIBLE;
         } else {
            visibility = View.GONE;
         }

         medalView.setVisibility(visibility);
         TextView rankView = (TextView)view.findViewById(R.id.team_rank_number);
         if(item.rank < 4) {
            visibility = View.GONE;
         } else {
            visibility = View.VISIBLE;
         }

         rankView.setVisibility(visibility);
         int rank = item.rank;
         String rankText;
         if(rank < 4) {
            // Rank 0 means unranked and shows "--" instead of a medal. Ranks 1 to 3 set the medal
            // image and return early, leaving the hidden number view untouched. Rank 7 falls to
            // the else branch and shows "7".
            switch(rank) {
            case 0:
               medalView.setVisibility(View.GONE);
               rankView.setVisibility(View.VISIBLE);
               rankText = "--";
               break;
            case 1:
               medalView.setImageResource(R.drawable.ic_team_medal_1st);
               return view;
            case 2:
               medalView.setImageResource(R.drawable.ic_team_medal_2nd);
               return view;
            case 3:
               medalView.setImageResource(R.drawable.ic_team_medal_3rd);
               return view;
            default:
               return view;
            }
         } else {
            if(rank > 0) {
               rankText = String.valueOf(rank);
            } else {
               medalView.setVisibility(View.GONE);
               rankView.setVisibility(View.VISIBLE);
               rankText = "--";
            }
         }

         rankView.setText(rankText);
         return view;
      }

      @Override
      public boolean isEnabled(int position) {
         return super.isEnabled(position);
      }
   }
}
