/*
 * Lists teams found by a keyword search, loads further pages as the user drags past the last row,
 * and lets the user apply to join a team. Searches run in TeamListLoadTask; each result passes
 * through handleSearchResult and updateTeamList into TeamAdapter, which also fetches missing team
 * logos one at a time in the background. The paging state (keyword, currentAnchor, nextAnchor,
 * totalCount) is shared by the search, load-more and reconnect paths and is saved across
 * recreation. Joining starts from a row's left panel, goes through a confirm dialog, then either
 * sends a join request or, for alternate-type teams, first asks for a serial number and a PIN.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import app.util.CommonUtils;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.net.v2.NetUtils;
import com.pelvador.ilib.net.v2.RequestTask;
import com.pelvador.ilib.net.v2.TeamApiRequest;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.PushReceiver;
import com.pelvador.ilife.ui.StreetViewReceiver;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.MessageDialog;
import com.pelvador.ilife.widget.PinInputDialogFragment;
import com.pelvador.ilife.widget.SerialNumberDialog;
import com.pelvador.ilife.widget.WaitDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives connectivity change callbacks, dialog confirm/cancel results, PIN entry results and
 * serial number dialog dismissal, all of which feed the search and join flows below.
 */
public class ClubSearchFragment extends ListFragment implements
        StreetViewReceiver.StreetViewListener,
        MessageDialog.MessageDialogListener,
        PinInputDialogFragment.PinInputListener,
        SerialNumberDialog.OnSerialDismissListener {

    private static final String TAG = ClubSearchFragment.class.getSimpleName();

    /**
     * Bundle keys used by newInstance, onCreate and onSaveInstanceState; each key string is stored
     * and read back unchanged, so renaming one breaks restoring a saved state.
     */
    private static final String m_longClickPos = "m_longClickPosition";
    private static final String m_curKeyword = "m_curKeyword";
    private static final String m_curTotal = "m_curTotal";
    private static final String m_curAnchor = "m_curAnchor";
    private static final String m_nextAnchor = "m_nextAnchor";
    private static final String m_targetTeamInfo = "m_targetTeamInfo";
    /**
     * Child fragment manager tags; looking a tag up before showing its dialog keeps at most one
     * dialog per tag on screen.
     */
    private static final String DIALOG_MSG = "DIALOG_MSG";
    private static final String DIALOG_WAIT = "DIALOG_WAIT";
    private static final String DIALOG_ERROR_MSG = "DIALOG_ERROR_MSG";
    private static final String DIALOG_ASK_JOIN = "DIALOG_ASK_JOIN";
    private static final String DIALOG_INPUT_SN = "DIALOG_INPUT_SN";
    private static final String INPUT_COUPON_CODE = "INPUT_COUPON_CODE";

    /**
     * Result code checked in onActivityResult; an OK result marks the list for reload on the next
     * resume.
     */
    private static final int REQUEST_EDIT_TEAM_INFO = 309;

    /**
     * Wildcard keyword used until the arguments or a saved state provide one; search replaces it.
     */
    private String keyword = "*";
    /**
     * Set by tryLoadMore and cleared by updateTeamList, so only one load-more request is in flight
     * at a time.
     */
    private boolean loadingMore = false;
    /**
     * currentAnchor is the anchor of the page last requested; nextAnchor is the anchor the server
     * returned for the following page, and 0 means there is no next page.
     */
    private int currentAnchor;
    private int nextAnchor;
    private int totalCount;
    private TeamAdapter adapter;
    private TeamListLoadTask searchTask;
    /**
     * Touch Y positions from ACTION_DOWN and the latest move or up event, compared in
     * shouldLoadMore.
     */
    private float downY, lastY;
    private View footerView;

    /**
     * True between onResume and onPause; showWaitDialog only shows the wait dialog while this is
     * set.
     */
    private boolean isActive;

    // device network status
    private boolean wasOnline;
    /**
     * Registered in onCreate for connectivity and Wi-Fi state broadcasts, which call
     * onStreetViewUpdate.
     */
    private StreetViewReceiver networkReceiver;
    private PushReceiver actionReceiver;

    /**
     * Starts true so the first onResume runs a search; set again when a reconnect or an edit
     * result happens while the fragment is not resumed.
     */
    private boolean needsRefresh = true;

    private FitnessPalsSettings session;
    private int longClickPosition;
    /**
     * Team whose join panel was tapped last; onConfirm, onPinEntered and onSaveInstanceState all
     * read it.
     */
    private QSportClubTeamInfo selectedTeam;
    /**
     * Holds the running join request so onDestroyView can cancel it; each response callback resets
     * it to null.
     */
    private RequestTask pendingRequest;

    /**
     * True only when the finger has moved up by at least 200 pixels since touch down, the last
     * adapter row is visible and no page is loading. Example: down at 900, move to 650 gives 250,
     * which passes if the last row is on screen.
     */
    private boolean shouldLoadMore() {
        boolean hasEnoughScroll = (downY - lastY) >= 200;
        // The adapter's count includes the footer row while one is attached, so the check compares
        // against the last position the ListView itself reports.
        boolean lastVisible = getListView() != null && getListView().getAdapter() != null && getListView().getLastVisiblePosition() == getListView().getAdapter().getCount() - 1;
        return hasEnoughScroll && lastVisible && !loadingMore;
    }

    /**
     * Adds the empty view to the ListView's parent so it is actually laid out; setEmptyView alone
     * only toggles visibility.
     */
    private View createEmptyView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.listitem_empty, null);
        ViewGroup viewGroup = (ViewGroup) getListView().getParent();
        viewGroup.addView(view);
        return view;
    }

    /**
     * Joins a team using the device serial as auth key plus the entered code, showing a wait
     * dialog while the request runs. The result field of the response JSON decides the outcome: 0
     * shows a toast, any other value goes to showErrorMessage.
     */
    private void registerTeamWithCode(long teamUid, String authKey, String teamCode) {
        ApiRequest request = TeamApiRequest.joinOfficialTeam(teamUid, authKey, teamCode, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                showWaitDialog(false);
                ApiError error = response.getError();
                if (error == null) {
                    JSONObject obj = response.getJson();

                    try {
                        long resultCode = obj.getLong("result");
                        if (resultCode == 0) {
                            Toast.makeText(getContext(), getString(R.string.fp_club_joined_hint), Toast.LENGTH_LONG).show();
                        } else {
                            showErrorMessage((int) resultCode);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Transport or API errors carry their own result code, which is mapped by the
                    // same showErrorMessage table.
                    showErrorMessage(error.resultCode);
                }
                pendingRequest = null;
            }
        });

        // A null request means none could be built; with a valid stored token the user sees code
        // 10 as the generic service message, otherwise code 6, which showErrorMessage treats as a
        // broken token.
        if (request != null) {
            showWaitDialog(true);
            pendingRequest = request.sendAsync();
        } else {
            NetAccessToken nat = NetAccessToken.load();
            int errorResult = nat != null && nat.isValid() ? 10 : 6;
            showErrorMessage(errorResult);
        }
    }

    /**
     * Applies to join an ordinary team; the flow matches registerTeamWithCode except for the
     * success path.
     */
    private void sendJoinRequest(long teamUid) {
        ApiRequest request = TeamApiRequest.joinTeam(teamUid, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                showWaitDialog(false);
                ApiError error = response.getError();
                if (error == null) {
                    JSONObject obj = response.getJson();

                    try {
                        long resultCode = obj.getLong("result");
                        if (resultCode == 0) {
                            Toast.makeText(getContext(), getString(R.string.fp_pals_applied),  Toast.LENGTH_LONG).show();
                            // On success a local broadcast is sent on an action built from the
                            // configured app id plus a fixed suffix, with pending_event_refresh
                            // set, so receivers in the app can refresh pending events.
                            String actionName = getString(R.string.cfg_gcm_app_id) + "PALS_ACTION_COMMAND";
                            Intent i = new Intent(actionName);
                            i.putExtra("pending_event_refresh", true);
                            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                        } else {
                            showErrorMessage((int) resultCode);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showErrorMessage(error.resultCode);
                }
                pendingRequest = null;
            }
        });

        if (request != null) {
            showWaitDialog(true);
            pendingRequest = request.sendAsync();
        } else {
            NetAccessToken nat = NetAccessToken.load();
            int errorResult = nat != null && nat.isValid() ? 10 : 6;
            showErrorMessage(errorResult);
        }
    }

    /**
     * Null lists are dropped here, so updateTeamList's null branch is not reached through this
     * path.
     */
    private void handleTeamList(List<QSportClubTeamInfo> teams, boolean append) {
        if (teams == null) {
            return;
        }
        updateTeamList(teams, append);
    }

    /**
     * A missing result or team list still passes an empty list, so a replace search clears the
     * adapter and a load-more clears loadingMore and removes the footer. Paging counters are
     * updated only when teams are present.
     */
    private void handleSearchResult(TeamListLoadTask.TeamListResult result, boolean append) {
        if (result == null || result.teams == null) {
            handleTeamList(new ArrayList<QSportClubTeamInfo>(), append);
        } else {
            totalCount = result.total;
            nextAnchor = result.nextAnchor;
            handleTeamList(result.teams, append);
        }
    }

    /**
     * Loads the next page only when online, when fewer rows are shown than totalCount and when the
     * server gave a non-zero next anchor. Example: totalCount 45, 20 rows shown, nextAnchor 20
     * loads the page at anchor 20; with 45 rows shown it stops.
     */
    private void tryLoadMore() {
        if (!CommonUtils.isNetworkConnected(getActivity())) {
            return;
        }
        if (adapter.getCount() >= totalCount || nextAnchor == 0) {
            return;
        }

        // get team entity list
        if (footerView == null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            footerView = inflater.inflate(R.layout.fp_list_footer_progress, null);
        }
        // The progress footer stays attached until updateTeamList removes it when the page
        // arrives.
        getListView().addFooterView(footerView);
        loadingMore = true;
        loadNextPage();
    }

    /**
     * The keyword goes into the arguments bundle so onCreate can read it back after the system
     * recreates the fragment.
     */
    public static ClubSearchFragment newInstance(String keyword) {
        ClubSearchFragment f = new ClubSearchFragment();
        Bundle b = new Bundle();
        b.putString(m_curKeyword, keyword);
        f.setArguments(b);
        return f;
    }

    /**
     * Registers once per resume (the null check prevents a second registration); onPause
     * unregisters it. The listener given here ignores every push message.
     */
    private void registerActionReceiver() {
        if (actionReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PushReceiver.ACTION_RECEIVER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Priority 100 places this receiver ahead of default-priority receivers for ordered
            // broadcasts of this action.
            filter.setPriority(100);
            actionReceiver = new PushReceiver(new PushReceiver.PushListener() {
                @Override
                public void onPushMessage(FitnessPalsSettings.GcmMessage gcmMessage) {
                }
            });
            getActivity().registerReceiver(actionReceiver, filter);
        }
    }

    /**
     * Guarded by the null check so repeated calls register only one receiver;
     * unregisterNetworkReceiver clears the field again.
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
     * Recording the requested anchor lets onStreetViewUpdate repeat the same page after a
     * reconnect.
     */
    private void loadNextPage() {
        // search team of given progress and appending it
        currentAnchor = nextAnchor;
        appendTeams(keyword, nextAnchor);
    }

    /**
     * Builds the generic service message with the code appended, e.g. code 10 gives the
     * unavailable text followed by (10); known codes replace it with a specific message.
     */
    private void showErrorMessage(int errorCode) {
        String message = String.format("%s (%d)", getString(R.string.fp_service_unavailable), errorCode);
        switch (errorCode) {
            case 2:
                message = getString(R.string.team_already_member);
                break;
            case 3:
                message = getString(R.string.team_full);
                break;
            case 5:
                message = getString(R.string.team_closed);
                break;
            case 6:
                // Token broken
                NetAccessToken.save(null);
                message = getString(R.string.fp_authentication_failed);
                break;
            case 7:
                message = getString(R.string.team_match_full);
                break;
            case 18:
                message = getString(R.string.team_request_refused);
                break;
            case 20:
                message = getString(R.string.complete_profile_first);
                break;
            case 21:
                message = getString(R.string.facebook_profile_unverified);
                break;
        }

        // Being offline overrides every code-specific message.
        if (!CommonUtils.isNetworkConnected(getActivity())) {
            message = getString(R.string.fp_network_unreachable);
        }

        // A dialog needs a resumed fragment; otherwise a toast is used. An error dialog already
        // showing under DIALOG_MSG suppresses a second one.
        if (isResumed()) {
            FragmentManager fm = getChildFragmentManager();
            MessageDialog dialog = (MessageDialog) fm.findFragmentByTag(DIALOG_MSG);
            if (dialog == null) {
                DialogFragment f = MessageDialog.newInstance(
                        -1,
                        R.drawable.ic_dialog_error,
                        getString(R.string.fp_error),
                        message,
                        getString(android.R.string.ok),
                        null);
                f.setCancelable(true);
                f.show(fm, DIALOG_MSG);
            }
        } else {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Prefers the locally cached copy of the team (looked up by teamUid) over the search row,
     * falling back to the row when the cache has none, and passes it to the detail screen as a
     * JSON string under the teamInfo key.
     */
    private void openTeamDetail(int pos) {
        QSportClubTeamInfo listTeam = adapter.getItem(pos);
        TeamInfoCache cache = TeamInfoCache.load(getContext());
        QSportClubTeamInfo teamInfo = cache.findTeam(listTeam.teamUid);
        if (teamInfo == null) {
            teamInfo = listTeam;
        }
        Intent intent = new Intent(getActivity(), QSportClubTeamDetailSimpleActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("teamInfo", teamInfo.toJsonString());
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    /**
     * Returns true only when it actually shows or dismisses the dialog. Showing requires isActive;
     * dismissing uses dismissAllowingStateLoss so it also works after the state has been saved.
     */
    private boolean showWaitDialog(boolean show) {
        DialogFragment dialog;
        FragmentManager fm = getChildFragmentManager();
        dialog  = (WaitDialog)fm.findFragmentByTag(DIALOG_WAIT);

        if (dialog == null && show && isActive) {
            WaitDialog.newInstance().show(fm, DIALOG_WAIT);
            return true;
        }

        if (dialog != null && !show) {
            dialog.dismissAllowingStateLoss();
            return true;
        }

        return false;
    }

    /**
     * Unregisters and clears the field so registerActionReceiver can register again on the next
     * resume.
     */
    private void unregisterActionReceiver() {
        if (actionReceiver != null) {
            getActivity().unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            getActivity().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * A null list hides the list in favour of the ListFragment's progress view; a real list
     * updates the adapter, removes the load-more footer and clears loadingMore before showing the
     * list.
     */
    private void updateTeamList(List<QSportClubTeamInfo> teams, boolean append) {
        if (teams == null) {
            if (isResumed())
                setListShown(false);
            else
                setListShownNoAnimation(false);
            return;
        }
        adapter.updateTeams(teams, append);
        getListView().removeFooterView(footerView);
        loadingMore = false;

       // Animated only when resumed; before that the list is switched without animation.
       if (isResumed())
            setListShown(true);
        else
            setListShownNoAnimation(true);
    }

    @Override
    public void onListItemClick(ListView li, View v, int position, long id) {
        session = FitnessPalsSettings.load(getActivity());
        Activity activity = getActivity();
        QSportClubTeamInfo teamInfo = adapter.getItem(position);
    }

    @Override
    public void onStreetViewUpdate() {
        final boolean status = CommonUtils.isNetworkConnected(getActivity());
        if (wasOnline != status) {
            if (status) {
                if (isResumed()) {
                    if (adapter != null && adapter.getCount() <= 0) {
                        setListShown(false);
                        searchTeams(keyword, currentAnchor);
                    }
                } else {
                    needsRefresh = true;
                }
            } else {
                Toast.makeText(getContext(), getString(R.string.fp_network_unreachable), Toast.LENGTH_LONG).show();
            }
            wasOnline = status;
        }
    }

    @Override
    public void onConfirm(int requestId) {
        // Request id 0 is the join confirmation shown from the row click listener; other ids are
        // ignored.
        if (requestId == 0) {
            // Alternate-type teams need the device serial as auth key: without a stored serial the
            // serial dialog opens first, otherwise the PIN dialog opens directly, and onPinEntered
            // then sends the request.
            if (selectedTeam.type == QSportClubTeamInfo.TYPE_ALTERNATE) {
                iLifeApp app = (iLifeApp) getActivity().getApplication();
                String authKey = app.getDeviceManager().getProductSn();
                if (authKey == null || authKey.length() <= 0) {
                    // The do-while(false) lets break skip showing a dialog whose tag is already
                    // present.
                    do {
                        FragmentManager fm = getChildFragmentManager();
                        if (fm.findFragmentByTag(DIALOG_INPUT_SN) != null) {
                            break;
                        }
                        DialogFragment f = SerialNumberDialog.newInstance(getString(R.string.fp_serial_number));
                        f.show(fm, DIALOG_INPUT_SN);
                        f.setCancelable(true);
                    } while (false);
                } else {
                    do {
                        FragmentManager fm = getChildFragmentManager();
                        if (fm.findFragmentByTag(INPUT_COUPON_CODE) != null) {
                            break;
                        }
                        DialogFragment f = PinInputDialogFragment.newInstance();
                        f.show(fm, INPUT_COUPON_CODE);
                        f.setCancelable(true);
                    } while (false);
                }
            } else {
                // Any other team type is applied to directly with its uid converted to a number.
                sendJoinRequest(Long.valueOf(selectedTeam.teamUid));
            }
        }
    }

    /**
     * Starts a replacing search from the given anchor; any running list task is cancelled first,
     * so only the latest search or page load delivers a result. Results arriving after the
     * fragment has lost its activity or list are dropped.
     */
    public void searchTeams(String keyword, int progress) {
        // cancel current task
        if (searchTask != null) {
            searchTask.cancel(true);
        }

        // initialize task
        searchTask = new TeamListLoadTask(getActivity(), new TeamListLoadTask.TeamListCallback() {
            @Override
            public void onResult(int errorCode, TeamListLoadTask.TeamListResult result) {
                searchTask = null;
                if (getActivity() == null || getListView() == null) {
                    return;
                }

                handleSearchResult(result, false);
            }
        });

        // An empty region in the settings falls back to the device's country code.
        final String region;
        if (session.region.isEmpty()) {
            region = NetUtils.getDeviceCountryCode(getContext());
        } else {
            region = session.region;
        }

        // execute task
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyword, region, String.format("%d", progress));
        } else {
            searchTask.execute(keyword, region, String.format("%d", progress));
        }
    }

    /**
     * Same as searchTeams but appends the results; it is reached through loadNextPage when the
     * user drags past the end of the list.
     */
    public void appendTeams(String keyword, int progress) {
        // cancel current task
        if (searchTask != null) {
            searchTask.cancel(true);
        }

        // initialize task
        searchTask = new TeamListLoadTask(getActivity(), new TeamListLoadTask.TeamListCallback() {
            @Override
            public void onResult(int errorCode, TeamListLoadTask.TeamListResult result) {
                searchTask = null;
                handleSearchResult(result, true);
            }
        });

        final String region;
        if (session.region.isEmpty()) {
            region = NetUtils.getDeviceCountryCode(getContext());
        } else {
            region = session.region;
        }

        // execute task
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyword, region, String.format("%d", progress));
        } else {
            searchTask.execute(keyword, region, String.format("%d", progress));
        }
    }

    /**
     * Reads the serial from the device manager again and sends it with the PIN for the selected
     * team.
     */
    @Override
    public void onPinEntered(String pin) {
        iLifeApp app = (iLifeApp) getActivity().getApplication();
        String authKey = app.getDeviceManager().getProductSn();
        registerTeamWithCode(Long.valueOf(selectedTeam.teamUid), authKey, pin);
    }

    @Override
    public void onPinCancelled() {

    }

    /**
     * Starts a fresh search: offline only shows a toast and leaves the list and keyword as they
     * are; otherwise the progress view is shown, both anchors reset to 0 and the first page is
     * requested.
     */
    public void search(String keyword) {
        if (!CommonUtils.isNetworkConnected(getActivity())) {
            Toast.makeText(getContext(), getString(R.string.fp_network_unreachable), Toast.LENGTH_LONG).show();
            return;
        }

        setListShown(false);
        this.keyword = keyword;
        currentAnchor = 0;
        nextAnchor = 0;
        searchTeams(keyword, 0);
    }

    @Override
    public void onSerialDismissed(String serialNumber, boolean isCancel) {
        if (!isCancel) {
            do {
                FragmentManager fm = getChildFragmentManager();
                if (fm.findFragmentByTag(INPUT_COUPON_CODE) != null) {
                    break;
                }
                DialogFragment f = PinInputDialogFragment.newInstance();
                f.show(fm, INPUT_COUPON_CODE);
                f.setCancelable(true);
            } while (false);

        }
    }

    @Override
    public void onCancel2(int requestId) {

    }

    /**
     * Adapter for team rows; thumbnails is a bitmap array kept parallel to the adapter items, and
     * logos not yet on disk are queued in pendingImageUrls and fetched by a single
     * TeamLogoLoadTask at a time.
     */
    public static class TeamAdapter extends ArrayAdapter<QSportClubTeamInfo> {

        private final LayoutInflater inflater;
        private int thumbSize;
        private DecimalFormat countFormat;
        private Bitmap placeholder;
        private Bitmap thumbnails[];

        /**
         * Maps team uid to logo URL for logos waiting to be fetched; a uid present here is not
         * queued a second time.
         */
        private HashMap<String, String> pendingImageUrls = new HashMap<String,String>();
        private PalsHelper.TeamLogoLoadTask imageTask = null;

        private View.OnClickListener itemClickListener = null;

        FitnessPalsSettings session;

        public TeamAdapter(Context context, View.OnClickListener clickListener) {
            super(context, R.layout.autogen_fp_club_listitem);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 50 dp converted to pixels for the current screen density.
            thumbSize = (int) DisplayUtils.dpToPx(50.0F, context);
            placeholder = PalsHelper.getDefaultTeamLogo(context);
            countFormat = new DecimalFormat("###,###,###,###");
            // Loaded so getView can compare the signed-in user id with each team's captain.
            session = FitnessPalsSettings.load(context);
            itemClickListener = clickListener;
        }

        /**
         * Empties the logo queue so the load callback starts no further task after the one already
         * running.
         */
        public void clearPendingImages() {
            if (pendingImageUrls.size() > 0) {
                pendingImageUrls.clear();
            }
        }

        /**
         * Merge appends the new teams and grows thumbnails while keeping cached bitmaps; e.g. 20
         * rows plus 10 new gives an array of 30 with the first 20 copied. Replace clears the rows
         * and sizes a fresh array to the new list.
         */
        public void updateTeams(List<QSportClubTeamInfo> teams, boolean merge) {
            if (merge) {
                if (teams == null) {
                    return;
                }

                // The old array and count are read before add() changes getCount().
                Bitmap[] old = thumbnails;
                int oldCount = getCount();
                int total = getCount() + teams.size();
                synchronized (this) {
                    thumbnails = new Bitmap[total];
                    for (int i = 0; i < oldCount; i++) {
                        thumbnails[i] = old[i];
                    }
                }
                for (int i = 0; i < teams.size(); i++) {
                    add(teams.get(i));
                }
            } else {
                clear();
                if (teams != null) {
                    addAll(teams);
                    thumbnails = new Bitmap[teams.size()];
                }
                Context context = getContext();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView itemIcon;
            TextView teamName, memberCount, captainName;
            Bitmap image;

            final QSportClubTeamInfo team = getItem(position);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.club_search_list_item, parent, false);
            }

            // cache the list item
            final Context context = inflater.getContext();
            // Rows of teams captained by the signed-in user get a highlight colour and no join
            // panel.
            final boolean isOwner = session.userId.equalsIgnoreCase(team.captainUid);

            convertView.setBackgroundColor(isOwner ? getContext().getResources().getColor(R.color.fp_friend_color) : Color.parseColor("#00000000") );

            final ViewGroup leftPanel = (ViewGroup) convertView.findViewById(R.id.ll_left_container);
            if(isOwner) {
                leftPanel.setVisibility(View.INVISIBLE);
                leftPanel.setOnClickListener(null);
            } else {
                // Closed teams show a disabled join icon without a click listener; other teams
                // store the row position as the panel tag, which the fragment's click listener
                // reads to find the team.
                if (team.privacy == QSportClubTeamInfo.PRIVACY_CLOSED) {
                    leftPanel.setVisibility(View.VISIBLE);
                    leftPanel.setOnClickListener(null);

                    ImageView imgView = (ImageView)convertView.findViewById(R.id.iv_pals_join_button);
                    imgView.setImageResource(R.drawable.ic_pals_join_button_off);
                } else {
                    leftPanel.setVisibility(View.VISIBLE);
                    leftPanel.setTag(position);
                    leftPanel.setOnClickListener(itemClickListener);

                    ImageView imgView = (ImageView)convertView.findViewById(R.id.iv_pals_join_button);
                    imgView.setImageResource(R.drawable.ic_pals_join_button_on);
                }
            }

            // load thumbnail
            image = null;
            itemIcon = (ImageView) convertView.findViewById(R.id.iv_pals_icon);
            // The logo comes from the in-memory array first, then from the stored logo file
            // (cached into the array), and otherwise the placeholder is shown while a download is
            // queued.
            if (thumbnails[position] != null) {
                image = thumbnails[position];
            } else if (PalsHelper.hasTeamLogo(context, team.teamUid)) {
                synchronized (this) {
                    thumbnails[position] = PalsHelper.loadTeamLogo(getContext(), team.teamUid);
                }
                image = thumbnails[position];
            } else {
                image = placeholder;
                String imageUrl = team.iconUrl;
                if (!imageUrl.isEmpty()) {
                    synchronized (this) {
                        // Queues the URL only if this team is not already pending, and starts a
                        // task only when none is running; the load callback starts the next one.
                        if (pendingImageUrls.get(team.teamUid) == null) {
                            pendingImageUrls.put(team.teamUid, team.iconUrl);

                            // run load task if no one exists
                            if (imageTask == null) {
                                imageTask = new PalsHelper.TeamLogoLoadTask(context, Long.valueOf(team.teamUid), null, false, imageLoadCallback);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
                                } else {
                                    imageTask.execute(imageUrl);
                                }
                            }
                        }
                    }
                }
            }
            itemIcon.setImageBitmap(image);

            teamName = (TextView) convertView.findViewById(R.id.tv_pals_team);
            teamName.setText(team.teamName);

            memberCount = (TextView) convertView.findViewById(R.id.tv_pals_member_count);
            // The count shown is one more than memberCount, e.g. 4 displays as 5.
            memberCount.setText(String.format(context.getString(R.string.fp_team_num_members), team.memberCount + 1));

            captainName = (TextView) convertView.findViewById(R.id.tv_pals_activity);

            captainName.setText(isOwner ? context.getString(R.string.myteam_captains_name) : team.getCaptainDisplayName());

            // All five stars are reset to off before the rating is applied, since a recycled view
            // still holds the previous team's stars.
            int[] starIds = {R.id.iv_star_rating1, R.id.iv_star_rating2, R.id.iv_star_rating3, R.id.iv_star_rating4, R.id.iv_star_rating5};
            for (int i=0; i<5; i++) {
                final ImageView imgStar = (ImageView)convertView.findViewById(starIds[i]);
                imgStar.setVisibility(View.VISIBLE);
                imgStar.setImageResource(R.drawable.ic_small_star_off);
            }

            // Example: rating 3.7 gives full 3, stars 1 to 3 on, and fraction 0.7 turns the fourth
            // star fully on; rating 2.3 turns the third star half on. A whole rating such as 5.0
            // has fraction 0 and touches no sixth star.
            final int full = (int)team.rating;
            for (int i=0; i<full; i++) {
                final ImageView imgStar = (ImageView)convertView.findViewById(starIds[i]);
                imgStar.setVisibility(View.VISIBLE);
                imgStar.setImageResource(R.drawable.ic_small_star_on);
            }

            final double fraction = team.rating - (double)full;
            if (fraction > 0) {
                final ImageView imgStar = (ImageView)convertView.findViewById(starIds[full]);
                imgStar.setVisibility(View.VISIBLE);
                imgStar.setImageResource(fraction > 0.5 ? R.drawable.ic_small_star_on : R.drawable.ic_small_star_half_on);
            }

            final ImageView imgAuth = (ImageView)convertView.findViewById(R.id.iv_pals_auth);
            // The auth icon is shown whenever a captain uid is present.
            imgAuth.setVisibility(team.captainUid.isEmpty() ? View.GONE : View.VISIBLE);

            final ImageView imgPrivate = (ImageView)convertView.findViewById(R.id.iv_pals_join_type);
            imgPrivate.setVisibility(team.privacy == QSportClubTeamInfo.PRIVACY_OPEN ? View.GONE : View.VISIBLE);
            convertView.findViewById(R.id.tv_pals_join).setVisibility(team.privacy == QSportClubTeamInfo.PRIVACY_CLOSED ? View.GONE : View.VISIBLE);   // a closed club's panel joins nothing

            return convertView;
        }

        @Override
        public boolean isEnabled(int pos) {
            return super.isEnabled(pos);
        }

        /**
         * Stores a finished logo at the index of the first row with the same uid (compared as
         * text), rounded with the bitmap width as corner size, then redraws the list. It then
         * removes that uid from the queue and starts a task for the next queued entry, if any, so
         * downloads stay one at a time.
         */
        private PalsHelper.TeamLogoLoadTask.TeamLogoLoadCallback imageLoadCallback = new PalsHelper.TeamLogoLoadTask.TeamLogoLoadCallback() {
            @Override
            public void onTeamLogoLoaded(long teamUid, Bitmap bitmap) {

                // add it to cached place and it is for ListView
                if (bitmap != null) {
                    int count = getCount();
                    for (int j = 0; j < count; j++) {
                        QSportClubTeamInfo course = getItem(j);
                        if (course.teamUid.equalsIgnoreCase(String.valueOf(teamUid))) {
                            try {
                                synchronized (this) {
                                    thumbnails[j] = DeviceUtils.roundBitmapCorners(bitmap, bitmap.getWidth());
                                }
                            } catch (Exception e) {

                            }
                            notifyDataSetChanged();
                            break;
                        }
                    }
                }
                synchronized (this) {
                    // remove completed task
                    pendingImageUrls.remove(String.valueOf(teamUid));

                    // if there's next task to do
                    imageTask = null;
                    if (pendingImageUrls.size() > 0) {
                        Iterator<String> iterator = pendingImageUrls.keySet().iterator();
                        if (iterator.hasNext()) {
                            String key = iterator.next();
                            String url = pendingImageUrls.get(key);
                            // Picks whichever key the map's iterator returns first; HashMap gives
                            // no order, so logos may not load in row order.
                            imageTask = new PalsHelper.TeamLogoLoadTask(getContext(), Long.valueOf(key), null, false, imageLoadCallback);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                            } else {
                                imageTask.execute(url);
                            }
                        }
                    } else {
                        imageTask = null;
                    }
                }
            }
        };
    }

    /**
     * Builds the adapter and its join click handler, configures the list and its touch-driven
     * paging, then shows an empty list if the device was not known to be online.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // attach menu operations to activity
        setHasOptionsMenu(false);

        adapter = new TeamAdapter(getActivity(), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is the row position set in getView for non-closed, non-owned teams.
                Integer position = (Integer)v.getTag();
                selectedTeam = adapter.getItem(position);
                if (selectedTeam.privacy == QSportClubTeamInfo.PRIVACY_CLOSED) {
                    FragmentManager fm = getChildFragmentManager();
                    MessageDialog dialog = (MessageDialog)fm.findFragmentByTag(DIALOG_ERROR_MSG);
                    if (dialog == null) {
                        DialogFragment f = MessageDialog.newInstance(
                                -1,
                                R.drawable.ic_dialog_error,
                                getString(R.string.fp_error),
                                getString(R.string.team_closed),
                                getString(android.R.string.ok),
                                null);
                        f.setCancelable(true);
                        f.show(fm, DIALOG_ERROR_MSG);
                    }
                    return;
                }
                // Is the user already in this team?

                ArrayList<QSportClubTeamInfo> list = TeamInfoCache.load(getContext()).getTeams();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).teamUid.equalsIgnoreCase(selectedTeam.teamUid)) {
                        FragmentManager fm = getChildFragmentManager();
                        MessageDialog dialog = (MessageDialog)fm.findFragmentByTag(DIALOG_ERROR_MSG);
                        if (dialog == null) {
                            DialogFragment f = MessageDialog.newInstance(
                                    -1,
                                    R.drawable.ic_dialog_error,
                                    getString(R.string.fp_error),
                                    getString(R.string.team_already_member),
                                    getString(android.R.string.ok),
                                    null);
                            f.setCancelable(true);
                            f.show(fm, DIALOG_ERROR_MSG);
                        }
                        return;
                    }
                }
                String globalConfirmMsg = String.format(getString(R.string.fp_pals_apply), selectedTeam.teamName);

                FragmentManager fm = getChildFragmentManager();
                MessageDialog dialog = (MessageDialog)fm.findFragmentByTag(DIALOG_ASK_JOIN);
                if (dialog == null) {
                    // Request id 0 routes the OK button to onConfirm's join branch.
                    DialogFragment f = MessageDialog.newInstance(
                            0,
                            R.drawable.ic_dialog_warning,
                            getString(R.string.fp_error),
                            globalConfirmMsg,
                            getString(android.R.string.ok),
                            getString(android.R.string.cancel));
                    f.setCancelable(true);
                    f.show(fm, DIALOG_ASK_JOIN);
                }
            }
        });
        setListAdapter(adapter);
        // The progress view shows until the first result reaches updateTeamList.
        setListShown(false);

        if (Build.VERSION.SDK_INT < 5.0) {
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        getListView().setItemsCanFocus(true);
        // Returning true consumes the long press, so no item click follows it; only the position
        // is recorded.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                longClickPosition = i;
                return true;
            }
        });
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions at or past the adapter count belong to the load-more footer and are
                // ignored.
                if (i < adapter.getCount()) openTeamDetail(i);
            }
        });
        getListView().setEmptyView(createEmptyView());
        getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Returning false leaves the event to the ListView, so normal scrolling continues
                // while drag distance is tracked for paging.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = motionEvent.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        lastY = motionEvent.getY();
                        if (shouldLoadMore()) {
                            tryLoadMore();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        lastY = motionEvent.getY();
                        if (shouldLoadMore()) {
                            tryLoadMore();
                        }
                        break;
                }
                return false;
            }
        });

        // On a first creation wasOnline is still false here, so an empty list is shown until
        // onResume's search hides it again.
        if (!wasOnline) {
            handleTeamList(new ArrayList<QSportClubTeamInfo>(), false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result from the team edit screen marks the list for reload on the next resume.
        switch (requestCode) {
            case REQUEST_EDIT_TEAM_INFO:
                if (resultCode == Activity.RESULT_OK) {
                    needsRefresh = true;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The argument keyword is read first so a saved state, when present, overrides it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            keyword = bundle.getString(m_curKeyword);
        }
        session = FitnessPalsSettings.load(getActivity());
        if (savedInstanceState != null) {
            longClickPosition = savedInstanceState.getInt(m_longClickPos);
            keyword = savedInstanceState.getString(m_curKeyword);
            totalCount = savedInstanceState.getInt(m_curTotal);
            currentAnchor = savedInstanceState.getInt(m_curAnchor);
            nextAnchor = savedInstanceState.getInt(m_nextAnchor);
            if (savedInstanceState.containsKey(m_targetTeamInfo)) {
                // Restoring the selected team lets the serial, PIN and confirm callbacks continue
                // after the fragment is recreated mid-flow.
                selectedTeam = QSportClubTeamInfo.fromJsonString(savedInstanceState.getString(m_targetTeamInfo));
            }
        }
        // The network receiver is registered here, before super.onCreate, and removed in
        // onDestroyView.
        registerNetworkReceiver();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cancels background work tied to this view and empties the logo queue so no further
        // results or downloads follow.
        if (searchTask != null) {
            searchTask.cancel(true);
        }

        if (pendingRequest != null) {
            pendingRequest.cancelTask(true);
        }

        if (adapter != null) {
            adapter.clearPendingImages();
        }

        unregisterNetworkReceiver();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Stops showing the wait dialog from now on and drops the action receiver until the next
        // resume.
        super.onPause();

        unregisterActionReceiver();
        isActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;

        // set initial state
        wasOnline = CommonUtils.isNetworkConnected(getActivity());

        registerActionReceiver();
        // avoid repeating load
        if (wasOnline && needsRefresh) {
            search(keyword);
        }
        // Cleared even when offline; a later reconnect with an empty list is then handled by
        // onStreetViewUpdate.
        needsRefresh = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(m_longClickPos, longClickPosition);
        outState.putString(m_curKeyword, keyword);
        outState.putInt(m_curTotal, totalCount);
        outState.putInt(m_curAnchor, currentAnchor);
        outState.putInt(m_nextAnchor, nextAnchor);
        if (selectedTeam != null) {
            outState.putString(m_targetTeamInfo, selectedTeam.toJsonString());
        }
    }
}
