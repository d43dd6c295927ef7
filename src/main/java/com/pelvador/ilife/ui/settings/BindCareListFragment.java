/*
 * Lists the users bound for care and lets the user add or release one. Loading runs a
 * TokenSyncTask, then reads the user list back from CareUserList, starts one avatar task per user,
 * and rebuilds the list only after every avatar callback has come in. A connectivity receiver and
 * the bind wizard's activity result both trigger reloads. Releasing goes through a menu, then a
 * confirm MessageDialog, then an async API call that edits the stored list. The static loadTask,
 * waitingForConnection and loadedCount keep overlapping loads and avatar batches in step, and
 * showListState is the single place that ends a loading cycle.
 */
package com.pelvador.ilife.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvador.ilib.CareUserList;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.TokenSyncTask;
import com.pelvador.ilib.TokenSyncTask.TokenListener;
import com.pelvador.ilib.UserInfo;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.StreetViewReceiver;
import com.pelvador.ilife.ui.StreetViewReceiver.StreetViewListener;
import com.pelvador.ilife.ui.pals.PalsHelper;
import com.pelvador.ilife.ui.pals.PalsHelper.StickerLoadTask;
import com.pelvador.ilife.ui.pals.PalsHelper.StickerLoadTask.StickerLoadCallback;
import com.pelvador.ilife.widget.MessageDialog;
import com.pelvador.ilife.widget.MessageDialog.MessageDialogListener;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static app.util.CommonUtils.isNetworkConnected;

public class BindCareListFragment extends Fragment implements MessageDialogListener, StreetViewListener {
    private static final String TAG = BindCareListFragment.class.getSimpleName();

    /**
     * Passed into each MessageDialog so onConfirm can tell an error acknowledgement from a release
     * confirmation.
     */
    private static int errorDialogCode = 1300;
    private static int releaseDialogCode = 1301;

    /**
     * Static, so it is shared by every instance; it is non-null only while a sync is running and
     * is cleared by its own callback or by onDestroy.
     */
    private static TokenSyncTask loadTask = null;

    private WatchSettings prefs;

    private View rootView;
    private Context appContext;
    private LinearLayout noConnectionLayout;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private ProgressBar progressBar;
    private Button addButton;
    private ListView deviceList;

    private DeviceListAdapter adapter;

    /**
     * The reference is replaced wholesale with bindStore.users after a load or a release, which is
     * why refreshList pushes the current reference into the adapter.
     */
    private ArrayList<UserInfo> devices = new ArrayList<>();
    /**
     * Counts avatar callbacks in the current batch; it is reset to 0 by showListState.
     */
    private int loadedCount = 0;
    private StickerLoadCallback imageCallback = null;

    private long timestamp = 0;
    /**
     * The uid tapped in the list, read later by requestRelease; it stays -1 until an item is
     * tapped.
     */
    private long selectedDeviceId = -1;
    /**
     * Set when a load is asked for while another is already running; it stops onStreetViewUpdate
     * from queuing more loads until showListState clears it.
     */
    private boolean waitingForConnection = false;

    private CareUserList bindStore;

    private StreetViewReceiver connectivityReceiver;
    private AlertDialog releaseDialog;

    /**
     * Returns true only when the settings load and report a logged-in user; a null load gives
     * false.
     */
    public static boolean isBindCareEnabled(Context context) {
        FitnessPalsSettings preferences = FitnessPalsSettings.load(context);
        if (preferences != null) {
            return preferences.isLoggedIn();
        }
        return false;
    }

    /**
     * Holds its own reference to the list, which refreshList swaps. getItem returns null, so click
     * handlers read devices.get(position) directly.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private List<UserInfo> devices;

        private Context ctx;
        private LayoutInflater inflater;

        public DeviceListAdapter(Context context, List<UserInfo> devices) {
            ctx = context;
            inflater = LayoutInflater.from(ctx);
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled row when one is given and inflates a new row only otherwise.
            if (view == null) {
                view = inflater.inflate(R.layout.bindcare_list_item, null);
            }

            UserInfo info = devices.get(i);

            // An empty user name falls back to the unnamed label.
            String userName = info.userName.isEmpty() ? getString(R.string.unnamed) : info.userName;
            TextView deviceName = (TextView) view.findViewById(R.id.text_name);
            deviceName.setText(userName);

            ImageView avatarImage = (ImageView) view.findViewById(R.id.icon);
            // The avatar is read from the sticker cache by uid and gender; until one exists the
            // default avatar drawable is shown.
            Bitmap bitmap = PalsHelper.loadStickerBitmap(ctx, info.uid, info.gender);
            if (bitmap == null) {
                avatarImage.setImageResource(R.drawable.pals_avatar_default);
            } else {
                avatarImage.setImageBitmap(bitmap);
            }
            return view;
        }
    }

    /**
     * Creates the shared avatar callback once. The callback ignores the bitmap it receives and
     * only counts calls, since getView rereads each avatar. When the count reaches devices.size(),
     * for example on the third call with three users, it refreshes the list on the UI thread,
     * provided the fragment still has an activity.
     */
    private void initImageCallback() {
        if (null == imageCallback) {
            imageCallback = new StickerLoadCallback() {
                @Override
                public void onBitmapLoaded(long alarmId, Bitmap bitmap) {
                    loadedCount++;
                    if (loadedCount == devices.size()) {
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshList();
                                }
                            });
                        }
                    }
                }
            };
        }
    }

    /**
     * Shows nothing unless the host is MainActivity and the fragment is attached. The default
     * message appends the code, so result 42 reads "<error text> (42)". Codes -1, 7, 1000 and 1120
     * get their own texts instead, and being offline overrides whatever was chosen. Looking up the
     * tag first keeps at most one error dialog open.
     */
    private void showErrorDialog(int result) {
        if ((!(getActivity() instanceof MainActivity)) || (getContext() == null)) {
            return;
        }
        String s = getString(R.string.general_error_with_code);
        String message = String.format("%s (%d)", s, result);

        switch (result) {
        case -1:
            message = getString(R.string.general_error_server);
            break;
        case 7:
            message = getString(R.string.bindcare_msg_max_limit);
            break;
        case 1000:
            message = getString(R.string.general_error);
            break;
        case 1120:
            message = getString(R.string.content_offline);
            break;
        }

        if (!isNetworkConnected(getContext())) {
            message = getString(R.string.content_offline);
        }
        FragmentManager fm = getChildFragmentManager();
        MessageDialog dialog = (MessageDialog)fm.findFragmentByTag("DIALOG_ERROR_MSG");
        if (dialog == null) {
            dialog = MessageDialog.newInstance(errorDialogCode, R.drawable.ic_launcher,
                    getString(R.string.bindcare_title_requesting), message, getString(android.R.string.ok), null);
            dialog.show(fm, "DIALOG_ERROR_MSG");
        }
    }

    /**
     * Starts one avatar task per user; the shared callback's count decides when the list is
     * redrawn.
     */
    private void loadAllAvatars() {
        for (int i = 0; i < devices.size(); ++i) {
            UserInfo device = devices.get(i);
            loadAvatar(device.uid, device.thumbUrl);
        }
    }

    private void loadAvatar(long uid, String thumbUrl) {
        if (getContext() == null) {
            return;
        }
        // This local variable shadows the static loadTask field, which stays untouched here.
        AsyncTask<String, Void, Bitmap> loadTask = new StickerLoadTask(getContext(), uid, null, imageCallback);
        // On API 11 and later the tasks run in parallel on the thread pool; earlier versions use
        // plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, thumbUrl);
        } else {
            loadTask.execute(thumbUrl);
        }
    }

    /**
     * Refuses to open the wizard when offline (code 1120) or when 10 or more users are already
     * bound (code 7, the max-limit message). Request code 1112 is matched in onActivityResult.
     */
    private void startBindWizard() {
        if (!isNetworkConnected(getActivity())) {
            showErrorDialog(1120);
            return;
        }
        if (devices.size() >= 10) {
            showErrorDialog(7);
            return;
        }

        Intent bindIntent = new Intent(getActivity(), BindCareWizardActivity.class);
        startActivityForResult(bindIntent, 1112);
    }

    /**
     * Linear search by uid, returning -1 when no user matches.
     */
    private int indexOfDevice(long uid) {
        for (int i = 0; i < devices.size(); ++i) {
            if (devices.get(i).uid == uid) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Online, it hides the offline banner and reloads. Offline, it shows the banner, ends the
     * loading state and empties the list, redrawing only if something was actually removed.
     */
    private void refreshConnectionState() {
        if (isNetworkConnected(getActivity())) {
            noConnectionLayout.setVisibility(View.GONE);
            loadDevices();
        } else {
            noConnectionLayout.setVisibility(View.VISIBLE);
            showListState();
            if (devices.size() > 0) {
                devices.clear();
                refreshList();
            }
        }

    }

    /**
     * Sends the release for selectedDeviceId. On result 0 the stored list is reloaded from prefs,
     * the uid is removed and saved back, and the fresh list is shown; if the uid is no longer in
     * the current list, only the list state is restored. A non-zero result is shown as that code,
     * and a transport error shows error.resultCode.
     */
    private void requestRelease() {
        ApiRequest apiRequest = UserApiRequest.releasePairing(selectedDeviceId, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                ApiError error = response.getError();
                if (response.getError() == null) {
                    JSONObject json = response.getJson();
                    try {
                        if (json.getLong("result") == 0) {
                            if (indexOfDevice(selectedDeviceId) != -1) {
                                bindStore = CareUserList.load(appContext);
                                bindStore.removeByUid(selectedDeviceId);
                                CareUserList.saveToPrefs(appContext, bindStore);

                                devices = bindStore.users;
                                refreshList();
                            } else {
                                showListState();
                            }
                        } else {
                            showErrorDialog((int) json.getLong("result"));
                        }
                    } catch (JSONException ex) {
                        // A malformed reply is only printed; no dialog or list change follows.
                        ex.printStackTrace();
                    }
                } else {
                    showErrorDialog(error.resultCode);
                }
            }
        });
        // Nothing is sent when the request factory returns null.
        if (apiRequest != null) {
            apiRequest.sendAsync();
        }
    }

    private void loadDevices() {
        // The spinner is shown before the in-flight check, so a second caller also sees loading
        // until the running task finishes.
        showLoading();
        // While a sync is running no second one starts; the running task's result fills the list,
        // and the flag holds off further reloads from connectivity changes.
        if (null != loadTask) {
            waitingForConnection = true;
            return;
        }

        loadTask = new TokenSyncTask(getContext(), new TokenListener() {
            @Override
            public void onResult(int result) {
                // Clears the static field first so a later loadDevices can start, even when this
                // fragment has since been detached.
                loadTask = null;
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                if (result != 0) {
                    showErrorDialog(result);
                    return;
                }
                bindStore = CareUserList.load(appContext);
                devices  = bindStore.users;
                // With no users no avatar callbacks would ever arrive, so the list is refreshed
                // directly.
                if (devices.size() > 0) {
                    loadAllAvatars();
                } else {
                    refreshList();
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The task is given an empty string as its only argument.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            loadTask.execute("");
        }
    }

    /**
     * Shows the spinner inside the empty-list area and disables the add button until showListState
     * runs.
     */
    private void showLoading() {
        emptyLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        addButton.setEnabled(false);

    }

    /**
     * Creates the adapter on first use. Otherwise it points the adapter at the current list
     * reference and re-attaches it, because a ListView inflated again in onCreateView starts
     * without an adapter.
     */
    private void refreshList() {
        if (adapter == null) {
            adapter = new DeviceListAdapter(getContext(), devices);
            deviceList.setAdapter(adapter);

        } else {
            adapter.devices = devices;
            if (deviceList.getAdapter() != adapter) {
                deviceList.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        }
        showListState();
    }

    /**
     * Ends a loading cycle. The empty message appears only once an adapter exists, so it stays
     * hidden before the first load completes. The waiting flag and the avatar count are reset
     * here.
     */
    private void showListState() {
        progressBar.setVisibility(View.GONE);
        addButton.setEnabled(true);
        if ((devices.size() == 0) && (adapter != null)) {
            emptyText.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
        }
        waitingForConnection = false;
        loadedCount = 0;
    }

    /**
     * Registers once for connectivity broadcasts, with this fragment as the receiver's listener;
     * the null check prevents a second registration.
     */
    private void registerConnectivityReceiver() {
        if (null == connectivityReceiver) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            connectivityReceiver = new StreetViewReceiver(this);
            getActivity().registerReceiver(connectivityReceiver, intentFilter);
        }
    }

    private void unregisterConnectivityReceiver() {
        // Clearing the field allows a later registration.
        if (connectivityReceiver != null) {
            getActivity().unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    /**
     * StreetViewReceiver.StreetViewListener callback.
     */
    @Override
    public void onStreetViewUpdate() {
        // Unlike refreshConnectionState, going offline here only shows the banner and keeps the
        // current list. Coming online reloads unless a load is already queued.
        final Activity activity = getActivity();
        boolean isConnected = isNetworkConnected(activity);
        noConnectionLayout.setVisibility(isConnected ? View.GONE : View.VISIBLE);
        if (isConnected && !waitingForConnection) {
            loadDevices();
        }
    }

    /**
     * MessageDialog.MessageDialogListener callbacks.
     *
     * @param dialogCode
     */
    @Override
    public void onConfirm(int dialogCode) {
        // The release confirmation starts the request behind the spinner; acknowledging an error
        // restores the list state.
        if (dialogCode == releaseDialogCode) {
            showLoading();
            requestRelease();
        } else if (dialogCode == errorDialogCode) {
            showListState();
        }
    }

    @Override
    public void onCancel2(int dialogCode) {
    }

    /**
     * UI utilities.
     */

    private void showConfirmDialog(String title, String msg, String tag) {
        if (getContext() == null) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        MessageDialog dialog = (MessageDialog)fm.findFragmentByTag(tag);
        if (dialog == null) {
            // Always uses releaseDialogCode, so onConfirm treats this dialog's OK as a release;
            // the tag lookup keeps it from opening twice.
            dialog = MessageDialog.newInstance(releaseDialogCode, 0, title, msg,
                    getString(android.R.string.ok), getString(android.R.string.cancel));
            dialog.show(fm, tag);
        }
    }

    /**
     * The one-item menu is built on first use and reused afterwards; its only action opens the
     * release confirmation.
     */
    private void showReleaseMenu() {
        if (getContext() == null) {
            return;
        }
        final String[] items = {getString(R.string.bindcare_action_release)};
        if (null == releaseDialog) {
            releaseDialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.action_settings)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int index) {
                            showConfirmDialog(
                                    getString(R.string.bindcare_action_release),
                                    getString(R.string.bindcare_alert_confirm_release),
                                    "DIALOG_RELEASE");
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();

            ListView listView = releaseDialog.getListView();
            if (listView != null) {
                listView.setDivider(null);
            }
        }

        if (!releaseDialog.isShowing()) {
            releaseDialog.show();
        }
    }

    /**
     * Fragment lifecycle callbacks.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        // When the superclass gives no animation, the nextAnim resource is loaded instead; the
        // attached listener does nothing.
        if (animation == null && nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (animation != null) {
                // Add the animation listener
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides the scan action while this list is shown.
        final MenuItem scanItem = menu.findItem(R.id.action_scan);
        if (scanItem != null) {
            scanItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        final Context context = getContext();
        prefs = WatchSettings.getInstance(context);
        // Saved for the async callbacks, which reload CareUserList through it.
        appContext = context;

        // Must run before any avatar load, since loadAvatar hands imageCallback to every task.
        initImageCallback();

        rootView = inflater.inflate(R.layout.fragment_bind_list, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        noConnectionLayout = (LinearLayout) rootView.findViewById(R.id.content_offline_layout);

        emptyLayout = (LinearLayout) rootView.findViewById(R.id.empty_list_layout);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        addButton = (Button) rootView.findViewById(R.id.button_add_device);
        // Stays disabled until showListState ends the first loading cycle.
        addButton.setEnabled(false);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBindWizard();
            }
        });

        emptyText = (TextView) rootView.findViewById(R.id.empty_text);

        deviceList = (ListView) rootView.findViewById(R.id.list_devices);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // check if network is available before showing dialog
                if (!isNetworkConnected(getActivity())) {
                    showErrorDialog(1120);
                    return;
                }

                // Stores the uid, not the position, so a release still targets the right user if
                // the list changes while the menu is open.
                UserInfo device = devices.get(position);
                selectedDeviceId = device.uid;
                showReleaseMenu();
            }
        });

        // Runs only after every view above has been found, because it toggles those views and may
        // start a load.
        refreshConnectionState();
        registerConnectivityReceiver();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy");

        super.onDestroy();
        // Cancels the shared static task, which also stops a load that another instance started.
        if (null != loadTask) {
            loadTask.cancel(true);
            loadTask = null;
        }

        unregisterConnectivityReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).updateActionBar(true, getString(R.string.bindcare_tab_title));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public static BindCareListFragment newInstance() {
        BindCareListFragment fragment = new BindCareListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads after the bind wizard returns, whatever result code it sent.
        if (requestCode == 1112) {
            refreshConnectionState();
        }
    }
}
