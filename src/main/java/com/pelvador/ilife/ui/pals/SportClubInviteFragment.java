/*
 * Fetches the user's pending team and friend invites from the server, shows them in a list with
 * team logos, and lets the user accept or reject each one. A refresh is triggered on resume, when
 * the network comes back, or by a local broadcast; the response is parsed, sorted by
 * statusComparator and handed to updateList, which feeds the adapter. Tapping a row calls
 * showOptions, whose choice dialog answers through onSelectionItemChosen, which calls acceptInvite
 * or rejectInvite; those remove the invite locally and then refresh again. The latest network call
 * is kept in pendingRequest so onDestroyView can cancel it, and each receiver is registered and
 * unregistered in paired lifecycle callbacks.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.net.v2.RequestTask;
import com.pelvador.ilib.net.v2.TeamApiRequest;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.PushReceiver;
import com.pelvador.ilife.ui.StreetViewReceiver;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.MessageDialog;
import com.pelvador.ilife.widget.WaitDialog;

import app.log.Logger;
import app.util.CommonUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SportClubInviteFragment extends ListFragment implements ChoiceDialogFragment.SelectionCallback, StreetViewReceiver.StreetViewListener {
	private static final String TAG = SportClubInviteFragment.class.getSimpleName();

	private InviteListAdapter adapter;

	/**
	 * Registered in onCreate and released in onDestroyView. A null value means "not registered",
	 * which keeps the register and unregister helpers safe to call twice.
	 */
	private StreetViewReceiver connectivityReceiver;
	/**
	 * Registered only between onResume and onPause. It follows the same null-means-unregistered
	 * rule as connectivityReceiver.
	 */
	private PushReceiver actionReceiver;

	/**
	 * Last known network state. onStreetViewUpdate compares against it so that it reacts only to
	 * real changes between online and offline.
	 */
	private boolean connected;
	/**
	 * Mirrors the resume state so showWaitDialog never opens a dialog while the fragment is
	 * paused.
	 */
	private boolean resumed;
	private FitnessPalsSettings dataManager;

	/**
	 * Only the most recently sent request is held here, and a new send overwrites it. Each
	 * response callback sets it back to null when it finishes.
	 */
	private RequestTask pendingRequest;

	/**
	 * A parent fragment that implements this is told to reload its own list after an invite is
	 * accepted successfully.
	 */
	public static interface InviteRefreshListener {
		public void refreshList();
	}

	/**
	 * Sorts invites by type in descending order. For types 1 and 3, compare(1, 3) returns 1, so
	 * the type-3 invite comes first. Equal types return 0, so Collections.sort, which is stable,
	 * keeps the server's order within each type.
	 */
	public static final Comparator<QSportClubInviteInfo> statusComparator = new Comparator<QSportClubInviteInfo>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(QSportClubInviteInfo left, QSportClubInviteInfo right) {
			if (left.type < right.type) {
				return 1;
			} else if (left.type == right.type) {
				return 0;
			} else {
				return -1;
			}
		}
	};

	public SportClubInviteFragment() {

	}

	/**
	 * The action string is built the same way as the filter in onCreate, so the two must stay
	 * identical. A refresh happens only when the extra "pending_event_refresh" is present and
	 * true.
	 */
	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String PALS_ACTION_COMMAND = context.getString(R.string.app_name_pals) + "PALS_ACTION_COMMAND";
			if (PALS_ACTION_COMMAND.equals (action)) {
				Bundle bundle = intent.getExtras();
				if (null != bundle) {
					if (bundle.containsKey("pending_event_refresh")) {
						if (bundle.getBoolean("pending_event_refresh", false)) {
							refreshInvites();
						}
					}
				}
			}
		}
	};

	/**
	 * Keeps thumbnails index-aligned with the adapter's items. setItems allocates the array, and
	 * removeItemAt shrinks both together. Logos download one at a time: pendingUrls holds the
	 * queue and loadTask holds the single running download.
	 */
	public static class InviteListAdapter extends ArrayAdapter<QSportClubInviteInfo> {
		private final LayoutInflater inflater;
		/**
		 * The queue of logos to download, keyed by the team uid as a string, with the icon URL as
		 * the value. An entry stays until its download callback fires, which stops getView from
		 * queueing the same team twice.
		 */
		private HashMap<String, String> pendingUrls = new HashMap<String, String>();
		private PalsHelper.TeamLogoLoadTask loadTask = null;
		private int thumbnailSize;
		private Bitmap placeholder;
		private Bitmap[] thumbnails;
		private com.pelvador.ilib.FitnessPalsSettings sessionManager;

		/**
		 * Several rows can share the same team, so every row whose team uid matches the loaded id
		 * gets the rounded bitmap. Whether or not the load succeeded, the finished id is then
		 * dropped from the queue and the next queued download is started.
		 */
		private PalsHelper.TeamLogoLoadTask.TeamLogoLoadCallback imageLoadCallback = new PalsHelper.TeamLogoLoadTask.TeamLogoLoadCallback() {
			@Override
			public void onTeamLogoLoaded(long id, Bitmap bitmap) {
				if (null != bitmap) {
					for (int i=0; i<getCount(); i++) {
						if (String.valueOf(getItem(i).team.teamUid).equalsIgnoreCase(String.valueOf(id))) {
							try {
								synchronized (this) {
									// Any failure while rounding or storing the bitmap is
									// swallowed, so the queue still moves on to the next logo
									// below.
									thumbnails[i] = DeviceUtils.roundBitmapCorners(bitmap, bitmap.getWidth());
								}
							} catch (Exception ex) {
							}
						}
					}
					notifyDataSetChanged ();
				}

				synchronized (this) {
					pendingUrls.remove(String.valueOf(id));
					loadTask = null;
					// Start the next queued logo download, one at a time
					if (0 < pendingUrls.size()) {
						// Takes whichever key the HashMap yields first, starts only that one and
						// breaks. Downloads therefore do not follow insertion order.
						for (String key : pendingUrls.keySet()) {
							final String url = pendingUrls.get(key);
							// The key was made with String.valueOf(teamUid), so Long.valueOf turns
							// it back into the same id.
							loadTask = new PalsHelper.TeamLogoLoadTask (getContext(), Long.valueOf(key), null, false, imageLoadCallback);
							// On HONEYCOMB and later, the task goes to the thread pool so it is
							// not held behind other AsyncTasks on the default serial executor.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
							} else {
								loadTask.execute(url);
							}
							break;
						}
					} else {
						loadTask = null;
					}
				}
			}
		};

		public InviteListAdapter (Context con) {
			super (con, R.layout.pals_list_row);
			this.inflater = (LayoutInflater) con.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			this.sessionManager = com.pelvador.ilib.FitnessPalsSettings.load(con);
			this.sessionManager.userName = con.getString (R.string.app_name);
			this.thumbnailSize = (int) DisplayUtils.dpToPx(50.0f, con);
			this.placeholder = PalsHelper.getDefaultTeamLogo(con);
		}

		/**
		 * Copies every slot except the given index into an array one element shorter. For example,
		 * [t0, t1, t2] with index 1 becomes [t0, t2]. A null array or an index past the end leaves
		 * the array unchanged.
		 */
		private void removeThumbnailAt(int index) {
			if (null == thumbnails || index >= thumbnails.length) {
				return;
			}
			Bitmap[] newThumbnails = new Bitmap[thumbnails.length - 1];
			for (int i=0, j=0; i<thumbnails.length; i++) {
				if (i == index) {
					continue;
				}
				newThumbnails[j++] = thumbnails[i];
			}
			thumbnails = newThumbnails;
		}

		/**
		 * Removes the item and its thumbnail in the same step so the two arrays stay aligned by
		 * index.
		 */
		private void removeItemAt(int index, QSportClubInviteInfo info) {
			remove(info);
			removeThumbnailAt(index);
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}

		/**
		 * Requires thumbnails to be at least as long as the item list; setItems guarantees this. A
		 * cached logo is shown if there is one. Otherwise the placeholder is shown and the logo is
		 * queued for download.
		 */
		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			final QSportClubInviteInfo info = getItem(position);
			final String uid = String.valueOf(info.team.teamUid);
			QSportClubTeamInfo teamInfo = info.team;
			String iconUrl = teamInfo.iconUrl;
			boolean closedTeam = teamInfo.privacy == QSportClubTeamInfo.PRIVACY_CLOSED;
			View v = convertView;
			if (v == null) {
				v = this.inflater.inflate (R.layout.team_listview_item, parent, false);
			}

			final Context con = this.inflater.getContext();
			final ImageView icon = (ImageView)v.findViewById (R.id.team_listview_item_icon);
			if (null != thumbnails[position]) {
				icon.setImageBitmap(thumbnails[position]);
			} else {
				// The URL is queued only if this team is not already queued. A task is started
				// only when none is running; otherwise the download callback will pick the entry
				// up when the current task finishes.
				if (!iconUrl.isEmpty()) {
					synchronized (this) {
						if (null == pendingUrls.get(uid)) {
							pendingUrls.put(uid, iconUrl);
							if (null == loadTask) {
								loadTask = new PalsHelper.TeamLogoLoadTask (con, Long.valueOf(uid), null, false, imageLoadCallback);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iconUrl);
								} else {
									loadTask.execute(iconUrl);
								}
							}
						}
					}
				}
				icon.setImageBitmap(placeholder);
			}

			// An empty name is replaced in the model object itself, so later redraws of the same
			// item also show the "unknown" text.
			if (info.user.name.length() <= 0) {
				info.user.name = con.getString(R.string.text_unknown);
			}
			if (info.team.teamName.length() <= 0) {
				info.team.teamName = con.getString(R.string.text_unknown);
			}

			((ImageView)v.findViewById(R.id.team_listview_item_private)).setVisibility((closedTeam) ? View.VISIBLE : View.INVISIBLE);
			// All four invite types show the team name and captain. They differ only in the
			// description: the friend and invite texts insert the sender's name, while the join
			// and request texts are fixed strings.
			if (info.type == QSportClubInviteInfo.TYPE_FRIEND) {
				((TextView)v.findViewById(R.id.club_search_item_text_heading)).setText(info.team.teamName);
				((ViewGroup)v.findViewById(R.id.club_search_item_lay_captain)).setVisibility(View.VISIBLE);
				((TextView)v.findViewById(R.id.club_search_item_text_captain)).setText(info.team.getCaptainDisplayName());
				((TextView)v.findViewById(R.id.club_search_item_text_description)).setText(String.format(getContext().getString(R.string.msg_team_request_friend), info.user.name));
			} else if (info.type == QSportClubInviteInfo.TYPE_TEAM_JOIN) {
				((TextView)v.findViewById(R.id.club_search_item_text_heading)).setText(info.team.teamName);
				((ViewGroup)v.findViewById(R.id.club_search_item_lay_captain)).setVisibility(View.VISIBLE);
				((TextView)v.findViewById(R.id.club_search_item_text_captain)).setText(info.team.getCaptainDisplayName());
				((TextView)v.findViewById(R.id.club_search_item_text_description)).setText(getContext().getString(R.string.msg_team_request_join));
			} else if (info.type == QSportClubInviteInfo.TYPE_TEAM_INVITE) {
				((TextView)v.findViewById(R.id.club_search_item_text_heading)).setText(info.team.teamName);
				((ViewGroup)v.findViewById(R.id.club_search_item_lay_captain)).setVisibility(View.VISIBLE);
				((TextView)v.findViewById(R.id.club_search_item_text_captain)).setText(info.team.getCaptainDisplayName());
				((TextView)v.findViewById(R.id.club_search_item_text_description)).setText(String.format(getContext().getString(R.string.msg_team_request_invite), info.user.name));
			} else if (info.type == QSportClubInviteInfo.TYPE_TEAM_REQUEST) {
				((TextView)v.findViewById(R.id.club_search_item_text_heading)).setText(info.team.teamName);
				((ViewGroup)v.findViewById(R.id.club_search_item_lay_captain)).setVisibility(View.VISIBLE);
				((TextView)v.findViewById(R.id.club_search_item_text_captain)).setText(info.team.getCaptainDisplayName());
				((TextView)v.findViewById(R.id.club_search_item_text_description)).setText(getContext().getString(R.string.msg_team_request_invite_request));
			}

			return v;
		}

		/**
		 * Resets the list and allocates a fresh thumbnail array of the same size, so every row
		 * starts on the placeholder. When items is null, the list is emptied and the old thumbnail
		 * array is kept.
		 */
		public void setItems (List<QSportClubInviteInfo> items) {
			clear();
			if (null != items) {
				addAll(items);
				thumbnails = new Bitmap[items.size()];
			}
			Context con = getContext();
			sessionManager = com.pelvador.ilib.FitnessPalsSettings.load(con);
			sessionManager.userName = con.getString (R.string.app_name);
			notifyDataSetChanged();
		}
	}

	/**
	 * Looks up the wait dialog by its tag, so at most one exists at a time. It shows the dialog
	 * only while resumed and dismisses it with state loss allowed. Returns true only when it
	 * actually showed or dismissed something.
	 */
	private boolean showWaitDialog (boolean show) {
		DialogFragment dlg = (WaitDialog)getChildFragmentManager().findFragmentByTag("DIALOG_WAIT");
		if (null == dlg && show && this.resumed) {
			dlg = WaitDialog.newInstance ();
			dlg.show (getChildFragmentManager(), "DIALOG_WAIT");
			return true;
		} else if (null != dlg && !show) {
			dlg.dismissAllowingStateLoss();
			return true;
		}
		return false;
	}

	/**
	 * Result codes without a mapping fall back to the generic text with the code appended; for
	 * example, 42 becomes "<processing error> (42)". Being offline overrides every code. Codes 1,
	 * 3 and 19 mean an expired session. Code 6 asks for a login and passes null to
	 * NetAccessToken.save.
	 */
	private void showError (long resultCode) {
		String reason = String.format("%s (%d)", getString(R.string.msg_processing_error), resultCode);
		int resId;
		if (!CommonUtils.isNetworkConnected(getActivity())) {
			resId = R.string.err_network_not_available;
			reason = getString(resId);
		} else {
			if (resultCode == 1 || resultCode == 3 || resultCode == 19) {
				resId = R.string.err_session_expired;
				reason = getString (resId);
			} else if (resultCode == 6) {
				reason = getString(R.string.err_login_required);
				NetAccessToken.save(null);
			} else if (resultCode == 7) {
				resId = R.string.err_invalid_input_error;
				reason = getString(resId);
			} else if (resultCode == 20) {
				resId = R.string.team_response_not_owner;
				reason = getString (resId);
			} else if (resultCode == 21) {
				resId = R.string.team_response_not_participant;
				reason = getString (resId);
			}
		}

		// While resumed, a single tagged alert dialog is used and a second error is dropped if one
		// is already showing. Otherwise the message falls back to a toast.
		if (isResumed ()) {
			FragmentManager fm = getChildFragmentManager();
			MessageDialog dlg = (MessageDialog)fm.findFragmentByTag("DIALOG_MSG");
			if (null == dlg) {
				DialogFragment msgDialog = MessageDialog.newInstance (-1, R.drawable.ic_dialog_alert_holo_light, getString(R.string.action_error), reason, getString(android.R.string.ok), null);
				msgDialog.setCancelable(true);
				msgDialog.show(fm, "DIALOG_MSG");
			}
		} else {
			Toast.makeText (getContext(), reason, Toast.LENGTH_LONG).show();
		}
	}

	public static SportClubInviteFragment newInstance() {
		final SportClubInviteFragment f = new SportClubInviteFragment();
		final Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	/**
	 * Both receivers are registered through getActivity(), so the fragment must already be
	 * attached at this point. Each is released in a later lifecycle step: the local one in
	 * onDestroy and the connectivity one in onDestroyView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final String PALS_ACTION_COMMAND = getString (R.string.app_name_pals) +"PALS_ACTION_COMMAND";
		final IntentFilter localFilter = new IntentFilter();
		localFilter.addAction(PALS_ACTION_COMMAND);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commandReceiver, localFilter);
		registerConnectivityReceiver ();
		super.onCreate(savedInstanceState);
	}

	/**
	 * The list starts hidden, showing the progress state, until the first updateList call. When
	 * offline, no refresh will run from onResume, so an empty list is pushed right away to show
	 * the empty view.
	 */
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated (savedInstanceState);
		setHasOptionsMenu (false);

		adapter = new InviteListAdapter (getActivity());
		this.setListAdapter (adapter);
		this.setListShown (false);
		if (Build.VERSION.SDK_INT < 5.0) {
			getListView().setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		}
		getListView().setDividerHeight(0);
		getListView().setDivider (null);
		getListView().setItemsCanFocus(true);
		// Row clicks go through this listener to showOptions. The onListItemClick override is left
		// empty.
		getListView().setEmptyView (createEmptyView());
		getListView().setOnItemClickListener (new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showOptions(position);
			}
		});

		connected = CommonUtils.isNetworkConnected(getActivity ());
		if (!connected) {
			updateList(new ArrayList<QSportClubInviteInfo>());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach (activity);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState (outState);
	}

	/**
	 * Cancelling the in-flight request here stops its callback from touching views that no longer
	 * exist.
	 */
	@Override
	public void onDestroyView() {
		unregisterConnectivityReceiver ();
		if (null != pendingRequest) {
			pendingRequest.cancelTask(true);
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commandReceiver);
		super.onDestroy();
	}

	/**
	 * Unregisters the action receiver to pair with its registration in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		unregisterActionReceiver ();
		this.resumed = false;
	}

	/**
	 * Re-checks connectivity on every resume and refreshes when online. This covers a reconnect
	 * that onStreetViewUpdate saw while the fragment was paused.
	 */
	@Override
	public void onResume () {
		super.onResume();
		this.resumed = true;
		registerActionReceiver ();
		dataManager = FitnessPalsSettings.load(getContext ());
		this.connected = CommonUtils.isNetworkConnected(getActivity());
		if (this.connected) {
			refreshInvites();
		}
	}

	/**
	 * The view is inflated without a parent and then added to the ListView's parent, so it sits in
	 * the layout where the ListView can switch it visible when the adapter is empty.
	 */
	private View createEmptyView() {
		View emptyView = ((LayoutInflater) getActivity().getLayoutInflater()).inflate(R.layout.team_list_empty_layout, null);
		((ViewGroup)getListView().getParent()).addView(emptyView);
		return  emptyView;
	}

	/**
	 * Called through the connectivity receiver that was built with this fragment as its listener.
	 * Going online while resumed shows the spinner and reloads. Going offline shows a toast. The
	 * stored state is updated either way.
	 */
	@Override
	public void onStreetViewUpdate() {
		boolean connected = CommonUtils.isNetworkConnected (getActivity ());
		if (this.connected != connected) {
			if (connected) {
				if (isResumed ()) {
					setListShown (false);
					refreshInvites ();
				}
			} else {
				Toast.makeText (getContext(), getString(R.string.err_network_not_available), Toast.LENGTH_LONG).show();
			}
			this.connected = connected;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	/**
	 * Success (result 0) removes the invite locally and notifies an InviteRefreshListener parent.
	 * A non-zero result or a transport error shows an error. In every case the list is then
	 * reloaded if the fragment is resumed.
	 */
	private void acceptInvite (final QSportClubInviteInfo info) {
		ApiRequest req = TeamApiRequest.permitInvite(info.inviteId
				, new ApiRequest.ResponseCallback() {
					@Override
					public void onCompleted (ApiResponse res) {
						showWaitDialog(false);
						ApiError error = res.getError();
						if (null == error) {
							JSONObject data = res.getJson();
							try {
								long resultCode = data.getLong("result");
								if (0 == resultCode) {
									removeInvite (info.inviteId);
									Fragment f = getParentFragment();
									if (f instanceof InviteRefreshListener) {
										((InviteRefreshListener) f).refreshList();
									}
								} else {
									showError (resultCode);
								}
							} catch (final JSONException e) {
								e.printStackTrace();
							}
						} else {
							showError (error.resultCode);
						}
						if (isResumed()) {
							setListShown(false);
							refreshInvites();
						}
						pendingRequest = null;
					}
				});

		if (null != req) {
			showWaitDialog (true);
			pendingRequest = req.sendAsync();
		} else {
			NetAccessToken token = NetAccessToken.load();
			// A null request means it could not be built. A missing or invalid token maps to code
			// 6 (login required); otherwise code 10 falls through to the generic message in
			// showError.
			showError (null == token || !token.isValid() ? 6 : 10);
		}
	}

	/**
	 * Same flow as acceptInvite, except a successful rejection does not notify the parent
	 * fragment.
	 */
	private void rejectInvite (final QSportClubInviteInfo info) {
		ApiRequest req = TeamApiRequest.cancelInvite(info.inviteId
				, new ApiRequest.ResponseCallback() {
					@Override
					public void onCompleted (ApiResponse res) {
						showWaitDialog(false);
						ApiError error = res.getError();
						if (null == error) {
							JSONObject data = res.getJson();
							try {
								long resultCode = data.getLong("result");
								if (0 == resultCode) {
									removeInvite (info.inviteId);
								} else {
									showError (resultCode);
								}
							} catch (final JSONException e) {
								e.printStackTrace();
							}
						} else {
							showError (error.resultCode);
						}
						if (isResumed()) {
							setListShown(false);
							refreshInvites();
						}
						pendingRequest = null;
					}
				});

		if (null != req) {
			showWaitDialog (true);
			pendingRequest = req.sendAsync();
		} else {
			NetAccessToken token = NetAccessToken.load();
			showError (null == token || !token.isValid() ? 6 : 10);
		}
	}

	@Override
	public void onSelectionCancelled (int type, String data) {
	}

	/**
	 * Type 0 matches the groupId that showOptions passes, and data carries the row position as a
	 * string. For friend and join invites, option 0 accepts and option 1 rejects. For invite and
	 * request types, option 0 rejects. A position that is out of range gives a null item and a
	 * toast.
	 */
	@Override
	public void onSelectionItemChosen (int type, int selection, String data) {
		if (0 == type) { // Select action on items
			int position = Integer.valueOf(data);
			QSportClubInviteInfo info = null;
			try {
				info = adapter.getItem(position);
			} catch (Exception e) {
			}
			if (null == info) {
				Toast.makeText(getActivity(), getString(R.string.msg_processing_error), Toast.LENGTH_LONG).show();
				return;
			}
			if (info.type == QSportClubInviteInfo.TYPE_FRIEND) {
				if (0 == selection) { // Accept
					acceptInvite (info);
				} else if (1 == selection) { // Reject
					rejectInvite (info);
				}
			} else if (info.type == QSportClubInviteInfo.TYPE_TEAM_JOIN) {
				if (0 == selection) { // Accept
					acceptInvite (info);
				} else if (1 == selection) { // Reject
					rejectInvite (info);
				}
			} else if (info.type == QSportClubInviteInfo.TYPE_TEAM_INVITE) {
				if (0 == selection) { // Reject
					rejectInvite (info);
				}
			} else if (info.type == QSportClubInviteInfo.TYPE_TEAM_REQUEST) {
				if (0 == selection) {
					rejectInvite (info);
				}
			}
		}
	}

	/**
	 * Null data hides the list to show the progress state. Any list, even an empty one, is loaded
	 * and shown. The animation is used only while resumed.
	 */
	private void updateList(List<QSportClubInviteInfo> data) {
		Logger.d(TAG, "updateList ->");
		if (data == null) {
			Logger.d(TAG, "data == null");
			if (this.isResumed())
				this.setListShown(false);
			else
				this.setListShownNoAnimation(false);
			return;
		}

		adapter.setItems(data);
		if (this.isResumed())
			this.setListShown(true);
		else
			this.setListShownNoAnimation(true);
	}

	/**
	 * Picks the label and icon arrays that match the invite type; an unknown type opens nothing.
	 * The row position travels as the dialog's data string and comes back in
	 * onSelectionItemChosen. The tag check prevents a second dialog from opening on a double tap.
	 */
	private void showOptions (int position) {
		int groupId = 0;
		QSportClubInviteInfo info = adapter.getItem(position);
		int[] resId;
		String[] labels;
		TypedArray ta;

		if (info.type == QSportClubInviteInfo.TYPE_FRIEND) {
			labels = getResources().getStringArray(R.array.team_invite_request_friend_array);
			ta = getResources().obtainTypedArray(R.array.team_invite_request_friend_array_icon);
		} else if (info.type == QSportClubInviteInfo.TYPE_TEAM_JOIN) {
			labels = getResources().getStringArray(R.array.team_invite_request_join_array);
			ta = getResources().obtainTypedArray(R.array.team_invite_request_join_array_icon);
		} else if (info.type == QSportClubInviteInfo.TYPE_TEAM_INVITE) {
			labels = getResources().getStringArray(R.array.team_invite_request_invite_array);
			ta = getResources().obtainTypedArray(R.array.team_invite_request_invite_array_icon);
		} else if (info.type == QSportClubInviteInfo.TYPE_TEAM_REQUEST) {
			labels = getResources().getStringArray(R.array.team_invite_request_request_array);
			ta = getResources().obtainTypedArray(R.array.team_invite_request_request_array_icon);
		} else {
			return;
		}
		int cnt = ta.length();
		resId = new int[cnt];
		for(int i = 0; i < ta.length(); i++)
			resId[i] = ta.getResourceId(i, 0);

		FragmentManager fragmentManager = getChildFragmentManager();
		if (null == fragmentManager.findFragmentByTag("OPTION_ACTION")) {
			ChoiceDialogFragment.newInstanceWithData(groupId, null, labels, resId, false, String.valueOf(position))
					.show(fragmentManager, "OPTION_ACTION");
		}
	}

	/**
	 * Removes entries with a matching id through removeItemAt, so thumbnails stay aligned with the
	 * items. A redraw is requested only while resumed.
	 */
	private void removeInvite (long inviteId) {
		for (int i=0; i<adapter.getCount(); i++) {
			QSportClubInviteInfo info = adapter.getItem(i);
			if (info.inviteId == inviteId) {
				adapter.removeItemAt(i, info);
			}
		}
		if (this.isResumed()) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Listens for both general connectivity changes and Wi-Fi state changes.
	 */
	private void registerConnectivityReceiver () {
		if (null == this.connectivityReceiver) {
			IntentFilter filter = new IntentFilter ();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addCategory (Intent.CATEGORY_DEFAULT);

			this.connectivityReceiver = new StreetViewReceiver (this);
			getActivity().registerReceiver (this.connectivityReceiver, filter);
		}
	}

	private void unregisterConnectivityReceiver () {
		if (null != this.connectivityReceiver) {
			getActivity().unregisterReceiver (this.connectivityReceiver);
			this.connectivityReceiver = null;
		}
	}

	/**
	 * Priority 100 sets this receiver's place in ordered broadcasts. It stays registered only
	 * while the fragment is resumed.
	 */
	private void registerActionReceiver() {
		if (null == this.actionReceiver) {
			IntentFilter filter = new IntentFilter();
			filter.addAction (PushReceiver.ACTION_RECEIVER);
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			filter.setPriority (100);

			this.actionReceiver = new PushReceiver (new PushReceiver.PushListener() {
				@Override
				public void onPushMessage (FitnessPalsSettings.GcmMessage message) {}
			});

			getActivity().registerReceiver(this.actionReceiver, filter);
		}
	}

	private void unregisterActionReceiver() {
		if (null != this.actionReceiver) {
			getActivity().unregisterReceiver(this.actionReceiver);
			this.actionReceiver = null;
		}
	}

	/**
	 * Asks for invites of TYPE_TEAM_OTHER. The callback stops early if the fragment has lost its
	 * context or view. Entries that fromJson cannot parse are skipped. A server error or transport
	 * failure gives an empty list, while a JSON error leaves the list as it was.
	 */
	private void refreshInvites() {
		ApiRequest req = TeamApiRequest.getInvite(QSportClubInviteInfo.TYPE_TEAM_OTHER
				, new ApiRequest.ResponseCallback() {
					@Override
					public void onCompleted(ApiResponse res) {
						if (null == getContext() || null == getView()) {
							return;
						}
						ApiError error = res.getError();
						if (null == error) {
							JSONObject data = res.getJson();
							try {
								long resultCode = data.getLong("result");
								if (0 == resultCode) {
									JSONArray items = data.getJSONArray("data");
									if (null == items) {
										return;
									}
									ArrayList<QSportClubInviteInfo> invites = new ArrayList<QSportClubInviteInfo>();
									for (int i=0; i<items.length(); i++) {
										QSportClubInviteInfo inviteInfo = QSportClubInviteInfo.fromJson(items.getJSONObject(i));
										if (null != inviteInfo) {
											invites.add(inviteInfo);
										}
									}
									if (invites.size() > 0) {
										Collections.sort(invites, statusComparator);
									}
									updateList(invites);
								} else {
									showError (resultCode);
									updateList(new ArrayList<QSportClubInviteInfo>());
								}

							} catch (final JSONException e) {
								e.printStackTrace();
							}
						} else {
							updateList(new ArrayList<QSportClubInviteInfo>());
						}
						pendingRequest = null;
					}
				});

		if (null != req) {
			pendingRequest = req.sendAsync();
		} else {
			NetAccessToken token = NetAccessToken.load();
			// A request that could not be built is reported by token state: a missing or invalid
			// token gives the login-required text, otherwise the generic error text.
			int resId = null == token || !token.isValid() ? R.string.err_login_required : R.string.msg_processing_error;
			Toast.makeText (getContext(), getString(resId), Toast.LENGTH_LONG).show();
			updateList(new ArrayList<QSportClubInviteInfo>());
		}
	}
}
