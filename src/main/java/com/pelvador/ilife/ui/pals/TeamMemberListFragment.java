/*
 * Shows the members of one team in a list and lets the user act on them: remove a member, hand the
 * captain role to another member, open a member's detail screen, or send a friend request. Team
 * data arrives as a JSON string in the arguments. The rows come from a server fetch, from saved
 * instance state, or, in invite mode, start with only the current user. Menu picks return through
 * onSelectionItemChosen, confirmations through onConfirm, and server calls keep their task in
 * pendingRequest so onDestroyView can cancel them. A parent fragment that implements
 * FriendListHost is told when rows are loaded, removed or a captain is chosen.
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
import android.text.TextUtils;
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import app.log.Logger;
import app.util.CommonUtils;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.FitnessPalsSettings.GcmMessage;
import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.net.v2.RequestTask;
import com.pelvador.ilib.net.v2.TeamApiRequest;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.ui.PushReceiver;
import com.pelvador.ilife.ui.StreetViewReceiver;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.MessageDialog;
import com.pelvador.ilife.widget.WaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four interfaces are how this fragment hears back from its network receiver, its choice
 * menus, its confirmation dialogs and the friend-request dialog.
 */
public class TeamMemberListFragment extends ListFragment
  implements StreetViewReceiver.StreetViewListener, ChoiceDialogFragment.SelectionCallback, MessageDialog.MessageDialogListener, PalsAccountDialog.CommandResultListener
{
  private static final String TAG = TeamMemberListFragment.class.getSimpleName();
  /**
   * Menu kinds passed to ChoiceDialogFragment and read again in onSelectionItemChosen to decide
   * what a selection index means.
   */
  public static int KIND_REMOVE = 0;
  public static int KIND_PROFILE = 1;
  public static int KIND_MEMBER = 2;

  private MemberAdapter memberAdapter;
  /**
   * True only between onResume and onPause; menus and the wait dialog are not opened while it is
   * false.
   */
  private boolean active;
  private StreetViewReceiver networkReceiver;
  private boolean networkOnline;
  private PushReceiver friendReceiver;
  /**
   * Set when scrollToBottom is called while the fragment is not resumed; onResume clears it and
   * repeats the scroll.
   */
  private boolean pendingRefresh = false;

  private QSportClubTeamInfo teamInfo;
  /**
   * Bit flags: bit value 1 is select mode and bit value 2 is invite mode, so 3 means both and 0
   * means neither.
   */
  private int editMode;
  /**
   * The request in flight, or null once its callback has run.
   */
  private RequestTask pendingRequest;
  /**
   * Member chosen for removal or captain transfer, kept in instance state so onConfirm still has
   * it after the fragment is recreated.
   */
  private long targetUid;
  /**
   * Member a friend request was started for; onCommandResult reads its language and id once the
   * request succeeds.
   */
  private FriendItem targetFriend;

  /**
   * Bundles can't hold the team object, so it is stored as a JSON string that onCreate parses
   * back; teamInfo must not be null here.
   */
  public static TeamMemberListFragment newInstance(int mode, QSportClubTeamInfo teamInfo) {
    TeamMemberListFragment fragment = new TeamMemberListFragment();
    Bundle args = new Bundle();

    args.putInt("editMode", mode);
    args.putString("teamInfo", teamInfo.toJsonString());
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The empty view is added to the list's parent so ListView.setEmptyView can switch between it
   * and the list; the list view must already exist.
   */
  private View createEmptyView() {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View empty = inflater.inflate(R.layout.empty__qsport_team_member, null);
    ((ViewGroup)getListView().getParent()).addView(empty);
    return empty;
  }

  /**
   * The scroll is posted so it runs after the new row is laid out, and isResumed is checked again
   * because the view may be gone by then.
   */
  private void scrollToBottom() {
    if (isResumed()) {
      getListView().post(new Runnable() {
        @Override public void run() {
          if (isResumed()) {
            getListView().setSelection(memberAdapter.getCount() - 1);
            getListView().smoothScrollToPosition(memberAdapter.getCount() - 1);
          }
        }
      });
    } else {
      pendingRefresh = true;
    }
  }

  /**
   * Codes 3, 6, 20 and 21 get their own strings; any other code gets the generic text with the
   * code appended, so code 42 shows the network text followed by "(42)". Being offline overrides
   * every code.
   */
  private void showError(long result) {
    String msg = String.format("%s (%d)", getString(R.string.qsport_network_not_available), result);
    if (result == 3) {
      msg = getString(R.string.qsport_cannot_connect_to_server);
    } else if (result == 6) {
      msg = getString(R.string.qsport_login_first);
      // Code 6 also clears the stored access token before the message is shown.
      NetAccessToken.save(null);
    } else if (result == 20) {
      msg = getString(R.string.qsport_password_wrong);
    } else if (result == 21) {
      msg = getString(R.string.qsport_old_password_is_invalid);
    }
    if (!CommonUtils.isNetworkConnected(getActivity())) {
      msg = getString(R.string.qsport_network_offline);
    }

    // A dialog transaction is only committed while resumed, since one committed after state is
    // saved can throw; otherwise a toast carries the message.
    if (isResumed()) {
      FragmentManager fragmentMgr = getChildFragmentManager();
      MessageDialog dialog = (MessageDialog)fragmentMgr.findFragmentByTag("DIALOG_MSG");

      // The tag lookup keeps a second error from stacking another dialog on top of one already
      // showing.
      if (dialog == null) {
        DialogFragment msgDialog = MessageDialog.newInstance(-1,
            R.drawable.ic_warning_white_32x32,
            getString(R.string.app_name),
            msg,
            getString(android.R.string.ok),
            null);
        msgDialog.setCancelable(true);
        msgDialog.show(fragmentMgr, "DIALOG_MSG");
      }
    } else {
      Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Fetches the team detail, refreshes teamInfo from the reply and fills the list with the parsed
   * members.
   */
  private void loadTeamMembers() {
    ApiRequest request = TeamApiRequest.getTeamDetail(Long.valueOf(teamInfo.teamUid), new ApiRequest.ResponseCallback() {
      @Override public void onCompleted(ApiResponse response) {
        ApiError err = response.getError();

        if (err == null) {
          JSONObject json = response.getJson();
          try {
            // A result of 0 means success; any other code is shown through showError and the list
            // is emptied so the progress indicator goes away.
            if (json.getLong("result") == 0) {
              QSportClubTeamInfo info = QSportClubTeamInfo.fromJsonObject(json);

              // Keeping the server copy lets the captain mark and later requests use current data.
              if (info != null) {
                teamInfo = info;
                if (memberAdapter != null) {
                  memberAdapter.setTeamInfo(teamInfo);
                }
              }

              ArrayList<FriendItem> list = QSportClubTeamInfo.parseMembers(json);
              // The parsed rows are dropped when the fragment is not resumed, so the list stays as
              // it was.
              if (isResumed()) {
                if (list != null) {
                  showList(list);
                  Fragment fragment = getParentFragment();

                  if (fragment instanceof FriendListHost) {
                    ((FriendListHost)fragment).onMembersChanged();
                  }
                } else {
                  Toast.makeText(getContext(), getString(R.string.pals_sync_fail_try_again), Toast.LENGTH_LONG).show();
                  showList(new ArrayList<FriendItem>());
                }
              }
            } else {
              showError(json.getLong("result"));
              showList(new ArrayList<FriendItem>());
            }
          } catch(JSONException e) {
            e.printStackTrace();
          }
        } else {
          // A transport error only empties the list; no message is shown.
          showList(new ArrayList<FriendItem>());
        }
        // Cleared after every outcome, including a JSON parse failure, so onDestroyView has
        // nothing left to cancel.
        pendingRequest = null;
      }
    });

    if (request != null) {
      pendingRequest = request.sendAsync();
    }
  }

  /**
   * Updates the captain locally after the server accepted the transfer and tells the host which
   * row is now captain.
   */
  private void applyCaptain(long captainUid) {
    teamInfo.captainUid = String.valueOf(captainUid);
    memberAdapter.setCaptainId(captainUid);

    FriendItem item = null;

    // The item is reset to null on every miss, so the host receives null when no row has the
    // captain's id.
    for (int i = 0; i < memberAdapter.getCount(); i++) {
      item = memberAdapter.getItem(i);
      if (item.userId == captainUid) {
        break;
      } else {
        item = null;
      }
    }

    Fragment fragment = getParentFragment();

    if (fragment instanceof FriendListHost) {
      ((FriendListHost)fragment).onMemberSelected(item);
    }
  }

  /**
   * Asks the server to make captainUid the team's captain and shows a wait dialog until the answer
   * arrives.
   */
  private void transferCaptain(long teamUid, final long captainUid) {
    ApiRequest request = TeamApiRequest.transferTeam(teamUid, captainUid, new ApiRequest.ResponseCallback() {
      @Override public void onCompleted(ApiResponse response) {
        showWaitDialog(false);
        ApiError err = response.getError();

        if (err == null) {
          JSONObject json = response.getJson();
          try {
            long result = json.getLong("result");

            if (result == 0) {
              applyCaptain(captainUid);
            } else {
              showError(result);
            }
          } catch(JSONException e) {
            e.printStackTrace();
          }
        } else {
          showError(err.resultCode);
        }
        showWaitDialog(false);
        pendingRequest = null;
      }});

    if (request != null) {
      showWaitDialog(true);
      pendingRequest = request.sendAsync();
    } else {
      // No request was built, so the error code is chosen from the token: with no valid token it
      // is 6 (login-first message, token cleared), with a valid one it is 10 (generic text ending
      // in "(10)").
      long result = 6;
      NetAccessToken token = NetAccessToken.load();
      if (token != null && token.isValid()) {
        result = 10;
      }
      showError(result);
    }
  }

  /**
   * Removes only the first row with the given id, then reports the removal to the host.
   */
  private void removeLocalMember(long userId) {
    FriendItem item = null;
    for (int i = 0; i < memberAdapter.getCount(); i++) {
      item = memberAdapter.getItem(i);
      if (item.userId == userId) {
        memberAdapter.removeItem(item);
        Fragment fragment = getParentFragment();

        if (fragment instanceof FriendListHost) {
          ((FriendListHost)fragment).onMemberRemoved(userId);
        }
        break;
      }
    }
  }

  /**
   * Removes one member on the server and, on result 0, drops the matching row locally; the API
   * takes an array, so the single id is wrapped in one.
   */
  private void removeMember(long teamUid, final long userId) {
    long[] userIds = new long[1];

    userIds[0] = userId;
    ApiRequest request = TeamApiRequest.removeTeamMembers(teamUid, userIds, new ApiRequest.ResponseCallback() {
      @Override public void onCompleted(ApiResponse response) {
        showWaitDialog(false);
        ApiError err = response.getError();

        if (err == null) {
          JSONObject json = response.getJson();
          try {
            long result = json.getLong("result");

            if (result == 0) {
              removeLocalMember(userId);
            } else {
              showError(result);
            }
          } catch(JSONException e) {
            e.printStackTrace();
          }
        } else {
          showError(err.resultCode);
        }
        showWaitDialog(false);
        pendingRequest = null;
      }});

    if (request != null) {
      showWaitDialog(true);
      pendingRequest = request.sendAsync();
    } else {
      long result = 6;
      NetAccessToken token = NetAccessToken.load();
      if (token != null && token.isValid()) {
        result = 10;
      }
      showError(result);
    }
  }

  /**
   * Example: an editMode of 2 or 3 is invite mode, while 1 is not.
   */
  private boolean isInviteMode() {
    return (editMode & 2) == 2;
  }

  private boolean isSelectMode() {
    return (editMode & 1) == 1;
  }

  /**
   * A null list is ignored, so the list keeps whatever it showed before.
   */
  private void showList(List<FriendItem> list) {
    if (list == null) return;
    updateList(list);
  }

  /**
   * The arguments are read first and saved state second, so after recreation the saved values win.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    Bundle args = getArguments();

    if (args != null) {
      editMode = args.getInt("editMode");
      teamInfo = QSportClubTeamInfo.fromJsonString(args.getString("teamInfo"));
    }
    if (savedInstanceState != null) {
      editMode = savedInstanceState.getInt("editMode");
      teamInfo = QSportClubTeamInfo.fromJsonString(savedInstanceState.getString("teamInfo"));
      targetUid = savedInstanceState.getLong("m_targetUid");
      // targetFriend is only saved when it was set, so its absence means no friend request was
      // pending.
      if (savedInstanceState.containsKey("m_targetFriend")) {
        targetFriend = FriendItem.fromJsonString(savedInstanceState.getString("m_targetFriend"));
      }
    }
    super.onCreate(savedInstanceState);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Builds the adapter and list view, then fills it from saved rows, from the current user alone,
   * or from the server.
   */
  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(false);

    ArrayList<FriendItem> array = new ArrayList<FriendItem>();
    String key;

    // Rows were saved as invite_0 up to invite_(count-1); an empty string is skipped.
    if (savedInstanceState != null && savedInstanceState.containsKey("invite_list_count")) {
      String item;
      int cnt = savedInstanceState.getInt("invite_list_count");

      for (int i = 0; i < cnt; i ++) {
        key = String.format("invite_%d", i);
        item = savedInstanceState.getString(key);
        if (item.length() > 0) {
          array.add(FriendItem.fromJsonString(item));
        }
      }
    }
    boolean isSelect = isSelectMode();
    boolean isInvite = isInviteMode();

    memberAdapter = new MemberAdapter(getActivity(), editMode, teamInfo);
    setListAdapter(memberAdapter);
    // Shows the progress indicator until updateList has rows to show.
    setListShown(false);
    if (Build.VERSION.SDK_INT < 5.0){
      getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
    getListView().setDividerHeight(0);
    getListView().setDivider(null);
    getListView().setItemsCanFocus(true);
    getListView().setEmptyView(createEmptyView());
    // In invite mode a tap opens the remove menu; otherwise it opens the profile or captain menu.
    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> arg0, View arg1, int position,
          long arg3) {
        if (isInviteMode()) {
          showMemberMenu(position);
        } else {
          showEditMenu(position);
        }
      }
    });

    // Restored state never triggers a fetch. In invite mode the list starts with only the current
    // user, and the host is told straight away.
    if (savedInstanceState != null) {
      showList(array);
    } else if (isInvite) {
      FitnessPalsSettings self = FitnessPalsSettings.load(getActivity());
      FriendItem item = FriendItem.fromRecord(getActivity(), self);
      ArrayList<FriendItem> list = new ArrayList<FriendItem>();

      list.add(item);
      showList(list);
      Fragment fragment = getParentFragment();

      if (fragment instanceof FriendListHost) {
        ((FriendListHost)fragment).onMembersChanged();
      }
    } else {
      loadTeamMembers();
    }
  }

  @Override public void onListItemClick(ListView l, View v, int position, long id) {
    Activity act = getActivity();
    FriendItem item = memberAdapter.getItem(position);
  }

  /**
   * Replaces every row via setItems, which also resizes the adapter's avatar array. The list is
   * shown with animation only while resumed.
   */
  private void updateList(List<FriendItem> list) {
    Logger.d(TAG, "updateList ->");
    if (list == null) {
      Logger.d(TAG, "data == null");
      if (isResumed()) {
        setListShown(false);
      } else {
        setListShownNoAnimation(false);
      }
      return;
    }
    getActivity();

    this.memberAdapter.setItems(list, false);
    if (isResumed()) {
      setListShown(true);
    } else {
      setListShownNoAnimation(true);
    }
  }

  /**
   * Both receivers are unregistered while paused and registered again in onResume, so broadcasts
   * only arrive while the fragment is in front.
   */
  @Override public void onPause() {
    super.onPause();
    unregisterFriendReceiver();
    unregisterNetworkReceiver();
    active = false;
  }

  @Override public void onResume() {
    super.onResume();

    active = true;
    // This snapshot lets onStreetViewUpdate react only to real changes between online and
    // offline.
    networkOnline = CommonUtils.isNetworkConnected(getActivity());
    // The network receiver is registered after the snapshot above, so its first callback compares
    // against a fresh value.
    registerFriendReceiver();
    registerNetworkReceiver();
    if (pendingRefresh) {
      pendingRefresh = false;
      scrollToBottom();
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Asks the outstanding request to cancel so its callback does not work on a list whose view is
   * being destroyed.
   */
  @Override public void onDestroyView() {
    if (pendingRequest != null) {
      pendingRequest.cancelTask(true);
    }
    super.onDestroyView();
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  /**
   * The null check keeps a second call from unregistering a receiver twice, which Android rejects
   * with an exception.
   */
  private void unregisterFriendReceiver() {
    if (friendReceiver != null) {
      getActivity().unregisterReceiver(friendReceiver);
      friendReceiver = null;
    }
  }

  /**
   * Registers a push receiver at priority 100 whose listener ignores every message it gets.
   */
  private void registerFriendReceiver() {
    if (friendReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction(PushReceiver.ACTION_RECEIVER);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      filter.setPriority(100);
      friendReceiver = new PushReceiver(new PushReceiver.PushListener() {
        @Override public void onPushMessage(GcmMessage msg) {
        }});
      getActivity().registerReceiver(friendReceiver, filter);
    }
  }

  private void unregisterNetworkReceiver() {
    if (networkReceiver != null) {
      getActivity().unregisterReceiver(networkReceiver);
      networkReceiver = null;
    }
  }

  /**
   * Listens for connectivity and Wi-Fi state changes; the receiver is given this fragment as its
   * listener.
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
   * Acts only when the online state differs from the last snapshot, so repeated broadcasts with
   * the same state do nothing. Going from online to offline shows one toast, and coming back
   * online shows nothing.
   */
  @Override public void onStreetViewUpdate() {
    boolean isOnline = CommonUtils.isNetworkConnected(getActivity());

    if (networkOnline != isOnline) {
      if (isOnline) {
        isResumed();
      } else {
        Toast.makeText(getContext(), getString(R.string.qsport_network_offline), Toast.LENGTH_LONG).show();
      }
      networkOnline = isOnline;
    }
  }

  /**
   * Every row is saved under invite_i plus a count; for three rows that is invite_list_count 3 and
   * keys invite_0 to invite_2, which onActivityCreated reads back.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("editMode", editMode);
    outState.putString("teamInfo", teamInfo.toJsonString());

    if (memberAdapter != null) {
      outState.putInt("invite_list_count", memberAdapter.getCount());

      for (int i = 0; i < memberAdapter.getCount(); i ++) {
        FriendItem item = memberAdapter.getItem(i);
        String key = String.format("invite_%d", i);
        outState.putString(key, item.toString());
      }
    }
    outState.putLong("m_targetUid", targetUid);
    if (targetFriend != null) {
      outState.putString("m_targetFriend", targetFriend.toJsonString());
    }
  }

  /**
   * Row adapter that also loads member avatars. avatarBitmaps holds one slot per row, indexed by
   * position, and must stay as long as the item list; setItems and removeItem resize it together
   * with the rows. Downloads are queued in pendingAvatars and run one StickerLoadTask at a time.
   */
  public static class MemberAdapter extends ArrayAdapter<FriendItem> {
    private final LayoutInflater inflater;
    private int mode;
    private QSportClubTeamInfo teamInfo;
    private FitnessPalsSettings currentUser;
    private int avatarSize;
    /**
     * Two placeholder avatars scaled to avatarSize; getView uses index 1 while a picture is
     * missing or still loading.
     */
    private Bitmap thumbnails[] = new Bitmap[2];
    private Bitmap avatarBitmaps[];
    private IconCache avatarCache;
    /**
     * Maps user id string to picture URL. An entry means a download is queued or running, so
     * getView does not queue the same user twice.
     */
    private HashMap<String, String> pendingAvatars = new HashMap<String, String>();
    private PalsHelper.StickerLoadTask avatarTask = null;
    private PalsHelper.StickerLoadTask.StickerLoadCallback avatarCallback =
        new PalsHelper.StickerLoadTask.StickerLoadCallback() {
          // On success the URL is recorded in the icon cache for this user and the list is
          // redrawn; a null bitmap skips both steps.
          @Override public void onBitmapLoaded(long userId, Bitmap bitmap) {
            if (bitmap != null) {
              String url = pendingAvatars.get(String.valueOf(userId));
              avatarCache.putIcon(getContext(), String.valueOf(userId), url);
              notifyDataSetChanged();
            }
            // The finished entry is removed even after a failed download, so a later getView can
            // queue it again, and the next queued entry, if any, is started.
            synchronized (this) {
              pendingAvatars.remove(String.valueOf(userId));
              avatarTask = null;
              if (pendingAvatars.size() > 0) {
                Iterator<String> keys = pendingAvatars.keySet().iterator();
                String key;
                String url;

                // The next download is whichever key the HashMap iterator yields first, not the
                // oldest request.
                if (keys.hasNext()) {
                  key = keys.next();
                  url = pendingAvatars.get(key);
                  avatarTask = new PalsHelper.StickerLoadTask(getContext(), Long.valueOf(key), null,
                      avatarCallback);
                  // executeOnExecutor with the thread pool is only available from API 11, so older
                  // versions fall back to execute.
                  if (Build.VERSION.SDK_INT >= 11) {
                    avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                  } else {
                    avatarTask.execute(url);
                  }
                }
              } else {
                avatarTask = null;
              }
            }
          }};

    /**
     * avatarSize is 50 dp converted to pixels by DisplayUtils.dpToPx and is used for both
     * placeholders.
     */
    public MemberAdapter(Context context, int mode, QSportClubTeamInfo info) {
      super(context, R.layout.pals_list_row);
      this.inflater = (LayoutInflater)context.getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);
      this.currentUser = FitnessPalsSettings.load(context);
      this.avatarSize = (int)DisplayUtils.dpToPx(50, context);
      this.thumbnails[0] =
          PalsHelper.getScaledPlaceholderAvatar(context, 0, avatarSize, avatarSize);
      this.thumbnails[1] =
          PalsHelper.getScaledPlaceholderAvatar(context, 1, avatarSize, avatarSize);
      // Stays null until setItems first sizes it to the rows.
      this.avatarBitmaps = null;
      this.mode = mode;
      this.teamInfo = new QSportClubTeamInfo(info);
      this.avatarCache = IconCache.fromPreferences(context);
    }

    /**
     * Redraws so the captain mark moves to the new captain's row.
     */
    public void setCaptainId(long captainUid) {
      this.teamInfo.captainUid = String.valueOf(captainUid);
      notifyDataSetChanged();
    }

    /**
     * Shrinks the array by one and keeps the order: for length 4 and position 1, the new array of
     * length 3 holds the old slots 0, 2 and 3.
     */
    private void removeAvatarAt(int position) {
      if (avatarBitmaps == null) return;
      if (position >= avatarBitmaps.length) return;

      Bitmap old[] = avatarBitmaps;
      int writeIndex = 0;

      avatarBitmaps = new Bitmap[old.length - 1];
      for (int i = 0; i < old.length; i ++) {
        if (i != position) {
          avatarBitmaps[writeIndex ++] = old[i];
        }
      }
    }

    @Override public int getCount() {
      return super.getCount();
    }

    /**
     * Picks the avatar from three sources in order: the bitmap already held for this position, the
     * stored sticker when the icon cache says the URL has not changed, otherwise the placeholder
     * while a download is queued.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
      FriendItem item = getItem(position);

      if (convertView == null) {
        convertView = inflater.inflate(R.layout.li_member, parent, false);
      }

      Context context = inflater.getContext();

      // Profile image
      ImageView avatarImage = (ImageView)convertView.findViewById(R.id.avatarImage);
      Bitmap bitmap = null;

      if (avatarBitmaps[position] != null) {
        bitmap = avatarBitmaps[position];
      } else if (PalsHelper.hasPhotoSticker(context, String.valueOf(item.userId)) &&
          !avatarCache.isIconChanged(context, String.valueOf(item.userId), item.picUrl)) {
        avatarBitmaps[position] =
            PalsHelper.loadStickerBitmap(getContext(), item.userId, 1);
        bitmap = avatarBitmaps[position];
      } else {
        // A member with an empty picture URL keeps the placeholder and no download is queued.
        if (!item.picUrl.isEmpty()) {
          synchronized(this) {
            // A new task starts only when none is running; otherwise the callback starts this
            // entry once the current download ends.
            if (pendingAvatars.get(String.valueOf(item.userId)) == null) {
              pendingAvatars.put(String.valueOf(item.userId), item.picUrl);
              if (avatarTask == null) {
                avatarTask = new PalsHelper.StickerLoadTask(context, item.userId, null, avatarCallback);
                if (Build.VERSION.SDK_INT >= 11) {
                  avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.picUrl);
                } else {
                  avatarTask.execute(item.picUrl);
                }
              }
            }
          }
        }

        bitmap = thumbnails[1];
      }
      avatarImage.setImageBitmap(bitmap);

      // The current user is matched by comparing ids as strings, ignoring case; that row is
      // highlighted and labelled with the "you" string.
      boolean isMe = currentUser.userId.equalsIgnoreCase(String.valueOf(item.userId));

      // Name
      TextView textView = (TextView)convertView.findViewById(R.id.userName);
      String name = item.userName;
      int color = getContext().getResources().getColor(R.color.highlight_background);

      if (isMe) {
        name = getContext().getString(R.string.qsport_you);
      }
      textView.setText(name);
      // Every other row is reset to a transparent background because a recycled view may still
      // carry the highlight.
      convertView.setBackgroundColor(isMe ? color : Color.parseColor("#00000000"));

      // Alias
      TextView aliasText = (TextView)convertView.findViewById(R.id.aliasText);
      // The alias line is hidden when empty; setting visibility in both branches also resets
      // recycled views.
      if (item.alias.length() > 0) {
        aliasText.setVisibility(View.VISIBLE);
        aliasText.setText(item.alias);
      } else {
        aliasText.setVisibility(View.GONE);
      }

      // Captain mark
      ViewGroup captainContainer = (ViewGroup)convertView.findViewById(R.id.container_captain);
      // The captain mark shows on the row whose id matches teamInfo.captainUid, compared as
      // strings.
      boolean isCaptain = teamInfo.captainUid.equalsIgnoreCase(String.valueOf(item.userId));

      captainContainer.setVisibility(isCaptain ?
          View.VISIBLE : View.GONE);
      return convertView;
    }

    /**
     * Removes the first row with a matching userId and the avatar slot at the same index, so both
     * stay aligned.
     */
    public void removeItem(FriendItem item) {
      for (int i = 0; i < getCount(); i ++) {
        FriendItem departed = getItem(i);
        if (departed.userId == item.userId) {
          remove(departed);
          removeAvatarAt(i);
          break;
        }
      }
      notifyDataSetChanged();
    }

    /**
     * With add true the rows are appended and the existing avatar bitmaps kept: three rows plus
     * two new ones give an array of length 5 with slots 3 and 4 empty. With add false every row is
     * replaced and the avatar array is made new.
     */
    public void setItems(List<FriendItem> items, boolean add) {
      if (add) {
        if (items == null) return;

        Bitmap old[] = avatarBitmaps;
        int oldCount = getCount();
        int newCount = getCount() + items.size();

        synchronized(this) {
          avatarBitmaps = new Bitmap[newCount];
          for (int i = 0; i < oldCount; i ++) {
            avatarBitmaps[i] = old[i];
          }
        }
        for (int i = 0; i < items.size(); i ++) {
          add(items.get(i));
        }
      } else {
        clear();

        if (items != null) {
          addAll(items);
          // When items is null the rows are cleared but the avatar array keeps its old length.
          avatarBitmaps = new Bitmap[items.size()];
        }
        getContext();
      }
    }

    @Override public boolean isEnabled(int position) {
      return super.isEnabled(position);
    }

    /**
     * Does not redraw by itself; the following setItems call in loadTeamMembers refreshes the
     * rows.
     */
    public void setTeamInfo(QSportClubTeamInfo info) {
      this.teamInfo = new QSportClubTeamInfo(info);
    }
  }

  /**
   * kind is the id given to MessageDialog.newInstance: 0 from the remove question, 1 from the
   * transfer question. The error dialog uses -1, so its OK button does nothing here.
   */
  @Override public void onConfirm(int kind) {
    if (kind == 0) {
      removeMember(Long.valueOf(teamInfo.teamUid), targetUid);
    } else if (kind == 1) {
      transferCaptain(Long.valueOf(teamInfo.teamUid), targetUid);
    }
  }

  /**
   * Appends one row without a server call and scrolls to it. Before the adapter exists only the
   * scroll is requested, which is deferred if not resumed.
   */
  public void addFriend(FriendItem friend) {
    if (memberAdapter != null) {
      ArrayList<FriendItem> array = new ArrayList<FriendItem>();

      array.add(friend);
      memberAdapter.setItems(array, true);
    }
    scrollToBottom();
  }

  /**
   * Returns true only when it actually showed or dismissed the dialog. It shows only while active,
   * and it dismisses allowing state loss because request callbacks can arrive after state is
   * saved.
   */
  private boolean showWaitDialog(boolean show) {
    FragmentManager fragmentMgr = getChildFragmentManager();
    WaitDialog dlg = (WaitDialog) fragmentMgr.findFragmentByTag("DIALOG_WAIT");

    if (dlg == null && show && active) {
      WaitDialog.newInstance().show(getChildFragmentManager(), "DIALOG_WAIT");
      return true;
    } else if (dlg != null && !show) {
      dlg.dismissAllowingStateLoss();
      return true;
    }
    return false;
  }

  /**
   * After a friend request succeeds or was already sent, sends the friend a message in their own
   * app language with an action that opens friend management. It depends on targetFriend set by
   * showRequestDialog.
   */
  @Override public void onCommandResult(int kind, int result, Object data)  {
    if (kind == PalsAccountDialog.CMD_REQUEST_FRIEND) {
      if (result == PalsAccountDialog.RESULT_SUCCESS || result == PalsAccountDialog.RESULT_ALREADY_REQUESTED) {
        Toast.makeText(getActivity(), getString(R.string.pals_summon_sent), Toast.LENGTH_LONG).show();

        String locStr = PalsHelper.getStringInLocale(getActivity(), targetFriend.appLanguage, R.string.pals_add_msg);
        FitnessPalsSettings self = FitnessPalsSettings.load(getActivity());
        sendMessage(self.userId, String.valueOf(targetFriend.userId), self.userName, self.picUrl, self.gender,
          locStr, "BUTTON_ACTION_OPEN_FRIEND_MGT_ACT");
      }
    }
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
  }

  @Override public void onSelectionCancelled(int operation, String info) {
  }

  /**
   * Invite-mode menu: the current user's row has no menu, and other rows get a single remove
   * entry. The row travels to the callback as JSON in the dialog's data.
   */
  private void showMemberMenu(int position) {
    if (!active) return;
    FriendItem item = memberAdapter.getItem(position);
    FitnessPalsSettings self = FitnessPalsSettings.load(getActivity());
    boolean isMyself = item.userId == Long.valueOf(self.userId);

    if (isMyself) return;

    String contextMenu[] = { getString(R.string.action_remove_from_team) };
    int icons[] = { R.drawable.ic_delete_white_18x18 };
    FragmentManager fragmentMgr = getChildFragmentManager();
    ChoiceDialogFragment dialog = (ChoiceDialogFragment)fragmentMgr.findFragmentByTag(
        "CREATE_OPTION_MENU");

    if (dialog == null) {
      ChoiceDialogFragment.newInstanceWithData(KIND_REMOVE, null, contextMenu, icons,
          false, item.toJsonString()).show(fragmentMgr, "CREATE_OPTION_MENU");
    }
  }

  /**
   * The timestamp is in seconds; the tag lookup keeps a second send dialog from opening while one
   * is showing.
   */
  private void sendMessage(String senderId, String friendId, String userName, String picUrl, int gender,
      String text, String action) {
    FragmentManager fragmentMgr = getChildFragmentManager();
    PalsAccountDialog dialog = (PalsAccountDialog)fragmentMgr.findFragmentByTag("DIALOG_SEND_MSG");

    if (dialog == null) {
      GcmMessage msg = new GcmMessage(System.currentTimeMillis() / 1000, senderId, friendId, userName,
        picUrl, gender, text, action);

      PalsAccountDialog.newInstance(PalsAccountDialog.CMD_SEND_MESSAGE, msg.toFullJson())
          .show(fragmentMgr, "DIALOG_SEND_MSG");
    }
  }

  /**
   * targetFriend is set before the dialog opens so onCommandResult knows whom the request was for.
   */
  private void showRequestDialog(FriendItem item) {
    targetFriend = item;
    FragmentManager fragmentMgr = getChildFragmentManager();
    PalsAccountDialog dialog = (PalsAccountDialog)fragmentMgr.findFragmentByTag("DIALOG_FITNESS_PALS_REQUEST");
    if (dialog == null) {
      PalsAccountDialog.newInstance(PalsAccountDialog.CMD_REQUEST_FRIEND, String.valueOf(item.userId))
          .show(fragmentMgr, "DIALOG_FITNESS_PALS_REQUEST");
    }
  }

  /**
   * Everyone gets the friend options under KIND_PROFILE, but a captain gets KIND_MEMBER, with the
   * team options on other members' rows. For someone who is neither the current user nor a cached
   * friend, a send-request entry is appended at index equal to the original array length.
   * onSelectionItemChosen treats index 1 under KIND_PROFILE and index 3 under KIND_MEMBER as that
   * request.
   */
  private void showEditMenu(int position) {
    if (!active) return;
    int kind = KIND_PROFILE;
    FriendItem item = memberAdapter.getItem(position);
    String menuItems[] = getResources().getStringArray(R.array.qsport_friend_options);
    FitnessPalsSettings settings = FitnessPalsSettings.load(getContext());

    if (TextUtils.equals(teamInfo.captainUid, settings.userId)) {
      kind = KIND_MEMBER;
      if (!TextUtils.equals(String.valueOf(item.userId), settings.userId)) {
        menuItems = getResources().getStringArray(R.array.qsport_team_options);
      }
    }
    boolean isMyself = TextUtils.equals(String.valueOf(item.userId), settings.userId);

    if (!isMyself && FriendCache.load(getActivity()).findById(item.userId) == null) {
      String tempItems[] = new String[menuItems.length + 1];

      for (int i = 0; i < menuItems.length; i++) {
        tempItems[i] = menuItems[i];
      }
      tempItems[menuItems.length] = getString(R.string.pals_send_request);
      menuItems = tempItems;
    }
    FragmentManager fragmentMgr = getChildFragmentManager();
    ChoiceDialogFragment dialog = (ChoiceDialogFragment)fragmentMgr.findFragmentByTag(
        "EDIT_OPTION_MENU");

    if (dialog == null) {
      ChoiceDialogFragment.newInstanceWithData(kind, null, menuItems, null, false,
          item.toJsonString()).show(fragmentMgr, "EDIT_OPTION_MENU");
    }
  }

  /**
   * Turns a menu index into an action using the kind the menu was opened with. Removal and captain
   * transfer only ask for confirmation here; the server call waits for onConfirm.
   */
  @Override public void onSelectionItemChosen(int kind, int selection, String detail) {
    FriendItem item;

    // In invite mode removal is local only; no server request is made.
    if (kind == KIND_REMOVE) {
      if (selection == 0) {
        item = FriendItem.fromJsonString(detail);

        memberAdapter.removeItem(item);
      }
    } else if (kind == KIND_PROFILE) {
      item = FriendItem.fromJsonString(detail);
      if (selection == 0) {
        openMemberDetail(item);
      } else if (selection == 1) {
        showRequestDialog(item);
      }
    } else if (kind == KIND_MEMBER) {
      item = FriendItem.fromJsonString(detail);
      if (selection == 0) {
        openMemberDetail(item);
      } else if (selection == 1) {
        // targetUid is kept until the confirmation dialog answers through onConfirm.
        targetUid = item.userId;
        FragmentManager fm = getChildFragmentManager();
        MessageDialog dialog =
            (MessageDialog)fm.findFragmentByTag("DIALOG_ASK_REMOVE_TEAM_MEMBER");

        if (dialog == null) {
          MessageDialog.newInstance(0,
              R.drawable.ic_dialog_warning,
              getString(R.string.app_name),
              getString(R.string.qsport_confirm_delete_member),
              getString(android.R.string.ok),
              getString(android.R.string.cancel))
              .show(fm, "DIALOG_ASK_REMOVE_TEAM_MEMBER");
        }
        return;
      } else if (selection == 2) {
        targetUid = item.userId;
        FragmentManager fm = getChildFragmentManager();
        MessageDialog dialog =
            (MessageDialog)fm.findFragmentByTag("DIALOG_ASK_TRANSFER_CAPTAIN");
        String message;

        if (dialog == null) {
          // The member's name is inserted into the confirmation text through its format
          // placeholder.
          message = String.format(getString(R.string.qsport_confirm_transfer_captain), item.userName);
          MessageDialog.newInstance(1,
              R.drawable.ic_dialog_warning,
              getString(R.string.app_name),
              message,
              getString(android.R.string.ok),
              getString(android.R.string.cancel))
              .show(fm, "DIALOG_ASK_TRANSFER_CAPTAIN");
        }
        return;
      } else if (selection == 3) {
        showRequestDialog(item);
      }
    }
  }

  /**
   * Hands the member to the detail screen as JSON under the "friend" extra.
   */
  private void openMemberDetail(FriendItem item) {
    Intent intent = new Intent(getActivity(), QSportClubMemberDetailActivity.class);
    Bundle extras = new Bundle();

    extras.putString("friend", item.toJsonString());
    intent.putExtras(extras);
    getActivity().startActivity(intent);
  }

  @Override public void onCancel2(int kind) {
  }

  /**
   * Linear search by userId; returns false when the adapter is not yet created.
   */
  public boolean containsFriend(FriendItem item) {
    boolean result = false;

    if (memberAdapter != null) {
      for (int i = 0; i < memberAdapter.getCount(); i ++) {
        FriendItem child = memberAdapter.getItem(i);

        if (child.userId == item.userId) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Empties target in place, then fills it with copies of every row except the current user, so
   * the caller's list object is reused.
   */
  public void copyFriends(ArrayList<FriendItem> target) {
    FitnessPalsSettings settings = FitnessPalsSettings.load(getActivity());

    while (target.size() > 0) {
      target.remove(0);
    }
    if (memberAdapter != null) {
      for (int i = 0; i < memberAdapter.getCount(); i ++) {
        FriendItem item = new FriendItem(memberAdapter.getItem(i));

        if (item.userId != Long.valueOf(settings.userId)) {
          target.add(item);
        }
      }
    }
  }

  /**
   * Sets editMode to exactly 1, which also clears the invite bit; the adapter keeps the mode it
   * was built with.
   */
  public void setSelectMode() {
    editMode = 1;
  }

  /**
   * Callbacks the parent fragment can implement; each call is made only when getParentFragment
   * returns an instance of this interface.
   */
  public static interface FriendListHost {
    public abstract void onMembersChanged();
    public abstract void onMemberSelected(FriendItem item);
    public abstract void onMemberRemoved(long userId);
  }
}
