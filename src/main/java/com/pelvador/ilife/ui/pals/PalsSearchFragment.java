/*
 * Shows member search results in a list, with paging on an upward drag at the bottom and
 * thumbnails loaded per row. search() trims the keyword, resets the anchors and starts a
 * MemberSearchTask. Its result flows through applyResult, showList and updateList into
 * FriendAdapter.setItems, replacing the rows on a first search and appending them on a further
 * page. A drag tracked by the touch listener triggers loadMoreFooter, which adds a footer and
 * calls reload with the stored next anchor. Keyword, type, anchors, total and the rows as JSON
 * strings are saved in onSaveInstanceState and read back in onCreate and onActivityCreated.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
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

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ImageRequest;
import com.pelvador.ilib.net.v2.ImageResult;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.PushReceiver;
import com.pelvador.ilife.ui.StreetViewReceiver;
import com.pelvador.ilife.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class PalsSearchFragment extends ListFragment implements StreetViewReceiver.StreetViewListener {

  private static final String TAG = PalsSearchFragment.class.getSimpleName();

  /**
   * Type and keyword of the current search, kept so reload can request further pages with the same
   * values.
   */
  private int findType;
  private String keyword = "";
  /**
   * totalCount is the server total from the last result. nextAnchor is the anchor that result
   * returned, and 0 stops loadMoreFooter from paging. curAnchor is the anchor of the page last
   * requested.
   */
  private int totalCount;
  private int curAnchor;
  private int nextAnchor;

  /**
   * Set when the footer is added and cleared in updateList, so repeated move events during one
   * drag start only one page request.
   */
  private boolean loadingMore = false;
  private View footerView;

  /**
   * Y of the last ACTION_DOWN and of the latest MOVE or UP event, in pixels, compared by
   * shouldLoadMore.
   */
  private float touchDownY;
  private float touchY;

  private StreetViewReceiver connectivityReceiver;
  private PushReceiver eventReceiver;
  private FriendAdapter adapter;
  private MemberSearchTask searchTask;

  private boolean resumed;
  /**
   * Last known connectivity. onResume refreshes it, and onStreetViewUpdate acts only when it
   * changes.
   */
  private boolean networkConnected;

  /**
   * A finger that moved up at least 200 pixels counts as a drag. Example: down at 900 and now at
   * 650 gives 250, which is a drag. It must also happen while the last adapter position is visible
   * and no page is loading.
   */
  private boolean shouldLoadMore() {
    boolean drag = touchDownY - touchY >= 200;
    boolean bottom = getListView() != null
            && getListView().getAdapter() != null
            && getListView().getLastVisiblePosition() == getListView().getAdapter().getCount() - 1;

    if (drag && bottom && loadingMore == false) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * The view is added to the list's parent because setEmptyView only toggles visibility and does
   * not insert the view into the layout.
   */
  private View createEmptyView() {
    View empty = getActivity().getLayoutInflater().inflate(R.layout.empty_list_view, null);
    ViewGroup parent = (ViewGroup) getListView().getParent();
    parent.addView(empty);
    return empty;
  }

  /**
   * A null list is ignored here, so updateList's null branch is not reached through this path.
   */
  private void showList(List<FriendItem> list, boolean append) {
    if ( list == null ) return;

    updateList(list, append);
  }

  /**
   * Only a result with items updates the total and anchor. Anything else shows an empty list,
   * which in append mode adds no rows.
   */
  private void applyResult(MemberSearchTask.FriendListResult result, boolean append) {
    if (result != null && result.items != null) {
      totalCount = result.total;
      nextAnchor = result.nextAnchor;
      showList(result.items, append);
    } else {
      // Sending result with null item indicates "no result"
      showList(new ArrayList<FriendItem>(), append);
    }
  }

  /**
   * Example: 10 rows, total 25 and anchor 10 add the footer and request the next page. With 25 of
   * 25 rows, or an anchor of 0, nothing happens.
   */
  private void loadMoreFooter(){
    if (!CommonUtils.isNetworkConnected(getActivity())) return;

    if(adapter.getCount() < totalCount && nextAnchor != 0) {
      if(footerView == null) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        footerView = layoutInflater.inflate(R.layout.event_data_started_row, null);
      }
      // The footer is added as not selectable; updateList removes it when the page arrives.
      getListView().addFooterView(footerView, null, false);

      loadingMore = true;
      reload();
    }
  }

  /**
   * The argument keys match those read in onCreate.
   */
  public static PalsSearchFragment newInstance(int type, String keyword) {
    PalsSearchFragment fragment = new PalsSearchFragment();

    // Supply search type and keyword as arguments
    Bundle args = new Bundle();
    args.putInt("m_findType", type);
    args.putString("m_curKeyword", keyword);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The null check stops a second registration when onResume runs again. Incoming push messages
   * are received but the listener does nothing with them.
   */
  private void registerEventReceiver() {
    if (eventReceiver == null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(PushReceiver.ACTION_RECEIVER);
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      intentFilter.setPriority(100);
      eventReceiver = new PushReceiver(new PushReceiver.PushListener() {
        @Override
        public void onPushMessage(FitnessPalsSettings.GcmMessage msg) {

        }
      });
      getActivity().registerReceiver(eventReceiver, intentFilter);
    }
  }

  /**
   * This fragment is passed as the listener, so connectivity and Wi-Fi state broadcasts arrive in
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

  /**
   * curAnchor is recorded so the requested page survives in saved state.
   */
  private void reload() {
    // Continue the search from the next anchor.
    curAnchor = nextAnchor;
    startSearchAppend(findType, keyword, curAnchor);
  }

  /**
   * The click is dropped when the parent fragment does not implement OnFriendSelectedListener.
   */
  private void notifyParentFriendClicked(FriendItem friendItem) {
    Fragment parent = getParentFragment();
    if (parent != null && parent instanceof OnFriendSelectedListener) {
      OnFriendSelectedListener listener = (OnFriendSelectedListener) parent;
      listener.onFriendSelected(friendItem);
    }
  }

  /**
   * The field is nulled so the next onResume can register a fresh receiver.
   */
  private void unregisterEventReceiver() {
    if (eventReceiver != null) {
      getActivity().unregisterReceiver(eventReceiver);
      eventReceiver = null;
    }
  }

  private void unregisterConnectivityReceiver() {
    if (connectivityReceiver != null) {
      getActivity().unregisterReceiver(connectivityReceiver);
      connectivityReceiver = null;
    }
  }

  /**
   * Losing the network shows a toast. Regaining it shows none, and in both cases only the stored
   * state is updated.
   */
  @Override
  public void onStreetViewUpdate() {
    boolean connected = CommonUtils.isNetworkConnected(getActivity());
    if (networkConnected != connected) {
      if (connected) {
        isResumed();
      } else {
        Toast.makeText(getContext(), getString(R.string.sys_error_no_server_connection), Toast.LENGTH_LONG).show();
      }

      networkConnected = connected;
    }
  }

  /**
   * A null list hides the list. Otherwise the rows are set, the paging footer removed and
   * loadingMore cleared, and the list is shown with animation only when the fragment is resumed.
   */
  private void updateList(List<FriendItem> list, boolean append) {
    if (list == null) {
      if (isResumed()) {
        setListShown(false);
      } else {
        setListShownNoAnimation(false);
      }
      return;
    }


    adapter.setItems(list, append);
    getListView().removeFooterView(footerView);
    loadingMore = false;

    if (isResumed()) {
      setListShown(true);
    } else {
      setListShownNoAnimation(true);
    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int pos, long id) {
    Context context = getActivity();
    FriendItem friendItem = adapter.getItem(pos);
  }

  /**
   * Cancels any running task before starting a new one. An empty keyword clears the list without a
   * request. The task gets type, keyword and anchor as decimal strings, in that order, and its
   * callback replaces the rows.
   */
  public void startSearch(int type, String keyword, int anchor) {
    if (searchTask != null) {
      searchTask.cancel(true);
    }
    if (keyword.isEmpty()) {
      applyResult(new MemberSearchTask.FriendListResult(), false);
      return;
    }
    searchTask = new MemberSearchTask(getActivity(), new MemberSearchTask.FriendListCallback() {
      @Override
      public void onResult(int count, MemberSearchTask.FriendListResult result) {
        searchTask = null;
        applyResult(result, false);
      }
    });
    // From API 11 AsyncTask runs tasks one at a time by default, so the thread pool lets this task
    // run alongside other tasks.
    if (android.os.Build.VERSION.SDK_INT >= 11) {
      searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
          String.format("%d", type),
          keyword,
          String.format("%d", anchor));
    } else {
      searchTask.execute(String.format("%d", type),
          keyword,
          String.format("%d", anchor));
    }
  }

  /**
   * Same flow as startSearch, except the callback appends the page to the existing rows. An empty
   * keyword still replaces the list with an empty one.
   */
  public void startSearchAppend(int type, String keyword, int anchor) {
    if (searchTask != null) {
      searchTask.cancel(true);
    }
    if (keyword.isEmpty()) {
      applyResult(new MemberSearchTask.FriendListResult(), false);
      return;
    }
    searchTask = new MemberSearchTask(getActivity(), new MemberSearchTask.FriendListCallback() {
      @Override
      public void onResult(int count, MemberSearchTask.FriendListResult result) {
        searchTask = null;
        applyResult(result, true);
      }
    });
    if (android.os.Build.VERSION.SDK_INT >= 11) {
      searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
              String.format("%d", type),
              keyword,
              String.format("%d", anchor));
    } else {
      searchTask.execute(String.format("%d", type),
              keyword,
              String.format("%d", anchor));
    }
  }

  /**
   * Without a network only a toast is shown and the previous search state is kept. Otherwise the
   * list is hidden until results arrive, and the anchors restart at 0 for page one.
   */
  public void search(int type, String keyword) {
    keyword = keyword.trim();
    if (!CommonUtils.isNetworkConnected(getActivity())) {
      Toast.makeText(getContext(), getString(R.string.sys_error_no_server_connection), Toast.LENGTH_LONG).show();
    } else {
      setListShown(false);
      this.findType = type;
      this.keyword = keyword;
      curAnchor = 0;
      nextAnchor = 0;
      startSearch(type, keyword, 0);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setHasOptionsMenu(false);
    adapter = new FriendAdapter(getActivity(),
        new FriendAdapter.OnFriendClickListener() {
          @Override
          public void onFriendClick(int position, FriendItem friendItem) {
            notifyParentFriendClicked(friendItem);
          }
        });

    // Rebuilds the rows from the "mAdapter_item_i" strings written by onSaveInstanceState;
    // thumbnails are requested again by setItems.
    if (savedInstanceState != null && savedInstanceState.containsKey("mAdapter_count")) {
      int count = savedInstanceState.getInt("mAdapter_count");
      if (count > 0) {
        ArrayList<FriendItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
          FriendItem friendItem = FriendItem.fromJsonString(savedInstanceState.getString(String.format("mAdapter_item_%d", i)));
          items.add(friendItem);
        }
        adapter.setItems(items, false);
      }
    }

    setListAdapter(adapter);
    setListShown(true);

    if (android.os.Build.VERSION.SDK_INT < 5.0) {
      getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
    getListView().setDividerHeight(0);
    getListView().setDivider(null);
    getListView().setItemsCanFocus(true);
    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        FriendItem friendItem = adapter.getItem(pos);
        notifyParentFriendClicked(friendItem);
      }
    });
    getListView().setEmptyView(createEmptyView());
    // Returning false leaves normal scrolling to the list; only the y positions are recorded here.
    getListView().setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            touchDownY = event.getY();
            break;
          case MotionEvent.ACTION_UP:
            touchY = event.getY();
            if (shouldLoadMore()) {
              loadMoreFooter();
            }
            break;
          case MotionEvent.ACTION_MOVE:
            touchY = event.getY();
            if (shouldLoadMore()) {
              loadMoreFooter();
            }
            break;
        }
        return false;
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
    // Arguments are read first and saved state second, so a recreated fragment keeps its last
    // search instead of the initial arguments.
    Bundle b = getArguments();
    if (b != null) {
      findType = b.getInt("m_findType");
      keyword = b.getString("m_curKeyword");
    }

    if (savedInstanceState != null) {
      totalCount = savedInstanceState.getInt("m_curTotal");
      curAnchor = savedInstanceState.getInt("m_curAnchor");
      nextAnchor = savedInstanceState.getInt("m_nextAnchor");
      findType = savedInstanceState.getInt("m_findType");
      keyword = savedInstanceState.getString("m_curKeyword");
    }
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    // Replacing the rows with null cancels pending image requests before the view goes away.
    adapter.setItems(null, false);
    if (searchTask != null) {
      searchTask.cancel(true);
    }
    super.onDestroyView();
  }

  @Override
  public void onPause() {
    // Receivers are registered only between onResume and onPause, matching the registration in
    // onResume.
    super.onPause();
    unregisterEventReceiver();
    unregisterConnectivityReceiver();

    resumed = false;
  }

  @Override
  public void onResume() {
    super.onResume();

    resumed = true;
    // Connectivity is read on resume so that onStreetViewUpdate compares against the current
    // state.
    networkConnected = CommonUtils.isNetworkConnected(getActivity());

    registerEventReceiver();
    registerConnectivityReceiver();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("m_curKeyword", keyword);
    outState.putInt("m_findType", findType);
    outState.putInt("m_curTotal", totalCount);
    outState.putInt("m_curAnchor", curAnchor);
    outState.putInt("m_nextAnchor", nextAnchor);
    // Each row is stored as a JSON string under an indexed key, with the count stored first, for
    // onActivityCreated to restore.
    if (adapter != null) {
      outState.putInt("mAdapter_count", adapter.getCount());
      for (int i = 0; i < adapter.getCount(); i++) {
        FriendItem friendItem = adapter.getItem(i);
        outState.putString(String.format("mAdapter_item_%d", i), friendItem.toJsonString());
      }
    }
  }

  /**
   * thumbnails holds the two placeholder avatars chosen by gender. loadedThumbnails holds the
   * downloaded image at each row position, and pendingRequests holds the downloads that a
   * non-append setItems cancels.
   */
  public static class FriendAdapter extends ArrayAdapter<FriendItem> {
    private Bitmap[] thumbnails = new Bitmap[2];
    private Bitmap[] loadedThumbnails = null;
    private ArrayList<ImageRequest> pendingRequests = new ArrayList<ImageRequest>();
    private FitnessPalsSettings api;
    private int thumbSize;
    private final LayoutInflater inflater;
    private OnFriendClickListener listener;

    public interface OnFriendClickListener {
      void onFriendClick(int position, FriendItem friendItem);
    }

    /**
     * The row position comes from the tag that getView sets on the clickable view.
     */
    private View.OnClickListener thumbnailClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Integer position = (Integer) v.getTag();
        FriendItem friendItem = getItem(position);
        if (listener != null) {
          listener.onFriendClick(position, friendItem);
        }
      }
    };

    /**
     * The two placeholders are scaled once to thumbSize, the pixel size returned for 50 dip, and
     * reused for every row.
     */
    public FriendAdapter(Context context, OnFriendClickListener listener) {
      super(context, R.layout.pals_list_item);

      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      api = FitnessPalsSettings.load(context);

      // Create cached scaled thumbnails
      thumbSize = (int) DisplayUtils.dipToPixels(50.0F, context);
      thumbnails[0] =
          PalsHelper.getScaledPlaceholderAvatar(context, 0, thumbSize, thumbSize);
      thumbnails[1] =
          PalsHelper.getScaledPlaceholderAvatar(context, 1, thumbSize, thumbSize);

      this.listener = listener;
    }

    /**
     * On success the image is scaled and rounded to thumbSize, then stored at its position unless
     * the array is now shorter. notifyDataSetChanged then redraws the row. A failed download or a
     * thrown exception leaves the placeholder.
     */
    private void loadThumbnail(final int position, FriendItem friendItem) {
      Uri uri = Uri.parse(friendItem.picUrl);
      if (null == uri) {
        return;
      }
      final int size = thumbSize;
      ImageRequest req = UserApiRequest.createDownload(uri,
          new ImageRequest.ImageCallback() {
            @Override
            public void onResult(ImageResult result) {
              if (result.getError() == null) {
                Bitmap bitmap = result.getBitmap();
                if (bitmap != null) {
                  try {
                    final Bitmap scaled =
                        DeviceUtils.roundBitmapCorners(DeviceUtils.scaleBitmap(bitmap, size, size), size);
                    synchronized (this) {
                      if (position < loadedThumbnails.length) {
                        loadedThumbnails[position] = scaled;
                      }
                    }
                    notifyDataSetChanged();
                  } catch (Exception e) {
                    // Do nothing
                  }
                }
              }
            }
          });
      if (req != null) {
        pendingRequests.add(req);
        req.start();
      }
    }

    /**
     * Append mode grows the thumbnail array and loads images for the new positions only. Example:
     * 10 rows plus 10 new give an array of 20, with 0 to 9 copied and 10 to 19 requested. Replace
     * mode clears the rows, cancels pending downloads and starts over from position 0.
     */
    public void setItems(List<FriendItem> list, boolean append) {

      if (append) {
        if (list == null) {
          return;
        }
        // Earlier downloads are not cancelled when appending, so they still fill their original
        // positions.
        Bitmap[] bitmapsOld = loadedThumbnails;

        int countOld = getCount();
        int countNew = getCount() + list.size();

        synchronized (this) {
          this.loadedThumbnails = new Bitmap[countNew];
          for (int i = 0; i < countOld; i++) {
            loadedThumbnails[i] = bitmapsOld[i];
          }
        }

        for (int i = 0; i < list.size(); ++i) {
          FriendItem f = list.get(i);
          add(f);
        }
        for (int i = countOld; i < countNew; ++i) {
          FriendItem friendItem = getItem(i);
          if (!friendItem.picUrl.isEmpty()) {
            loadThumbnail(i, friendItem);
          }
        }
      } else {
        clear();
        // Cancel old picture requests
        while (pendingRequests.size() > 0) {
          ImageRequest req = pendingRequests.remove(0);
          req.cancel();
        }
        if (list != null) {
          addAll(list);
          if (list.size() > 0)
            synchronized (this) {
              loadedThumbnails = new Bitmap[list.size()];
            }
          for (int i = 0; i < list.size(); ++i) {
            FriendItem friendItem = list.get(i);
            if (!friendItem.picUrl.isEmpty()) {
              loadThumbnail(i, friendItem);
            }
          }
        }
      }
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return super.getCount();
    }

    /**
     * The downloaded image is used when present. Otherwise a placeholder is picked by gender, and
     * any gender other than 0 or 1 uses thumbnails[1]. The signed-in user's row shows the
     * own-nickname string and hides the clickable icon.
     */
    @Override
    public View getView(int position, View inputView, ViewGroup parent) {
      FriendItem friendItem = getItem(position);
      View rowView = inputView;
      if (rowView == null) {
        rowView = inflater.inflate(R.layout.pals_search_item, parent, false);
      }

      Context viewContext = inflater.getContext();

      ImageView iconView = (ImageView) rowView.findViewById(R.id.pic);
      Bitmap picBitmap = null;
      if (friendItem.picUrl.isEmpty()) {
        picBitmap = null;
      } else {
        if (loadedThumbnails == null || loadedThumbnails[position] == null) {
          picBitmap = null;
        } else {
          picBitmap = loadedThumbnails[position];
        }
      }
      if (picBitmap == null) {
        if (friendItem.gender < 0 || friendItem.gender > 1) {
          picBitmap = thumbnails[1];
        } else {
          picBitmap = thumbnails[friendItem.gender];
        }
      }
      iconView.setImageBitmap(picBitmap);


      ViewGroup clickableIcon = (ViewGroup) rowView.findViewById(R.id.clickable);

      clickableIcon.setTag(position);

      TextView dateview = (TextView) rowView.findViewById(R.id.name);
      String text;


      String userid = String.format("%d", friendItem.userId);
      if (TextUtils.equals(userid, api.userId)) {
        text = getContext().getString(R.string.sys_nickname_me);
      } else {
        text = friendItem.userName;
      }
      dateview.setText(text);

      TextView aliasView = (TextView)rowView.findViewById(R.id.alias);
      if ( !friendItem.alias.isEmpty() ) {
        aliasView.setText(friendItem.alias);
        aliasView.setVisibility(View.VISIBLE);
      } else {
        aliasView.setVisibility(View.GONE);
      }

      if (TextUtils.equals(userid, api.userId)) {
        clickableIcon.setVisibility(View.INVISIBLE);
      } else {
        clickableIcon.setVisibility(View.VISIBLE);
        clickableIcon.setOnClickListener(thumbnailClickListener);
      }

      return rowView;
    }

    /**
     * Rows for the signed-in user, or with userId -1, are disabled so they can't be chosen.
     */
    @Override
    public boolean isEnabled(int position) {
      FriendItem friendItem = getItem(position);
      String userId = String.format("%d", friendItem.userId);
      if (!userId.equalsIgnoreCase(api.userId) && friendItem.userId != -1 ) {
        return super.isEnabled(position);
      } else {
        return false;
      }
    }
  }

  /**
   * Implemented by the parent fragment to receive the friend picked from a row or its icon.
   */
  public interface OnFriendSelectedListener {
    public void onFriendSelected(FriendItem friendItem);
  }
}
