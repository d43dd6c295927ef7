/*
 * Runs two backup flows from one screen. The first is an account-style backup and restore through
 * the BackupManager singleton: a button opens a confirm dialog or calls initialize with a request
 * code, the status comes back through onTransferResult, a wait dialog is shown, and the backup
 * list, once it arrives, is sorted into parallel title and name arrays that are handed to
 * RestoreFragment. The second is a device-to-device transfer through the ConnectionManager
 * singleton. The transmitting side packs and sends backup files. The receiving side confirms a
 * password, connects, and imports each received zip. A busy flag and a one-second debounce gate
 * the buttons, and gotoRestoreList with doLater defers navigation while instance state is saved.
 */
package com.pelvador.ilife.ui.dialog2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.CommonUtils;

import app.log.Logger;

import com.pelvador.ilib.backup.BackupCallback;
import com.pelvador.ilib.backup.BackupManager;
import com.pelvador.ilib.backup.DriveItem;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.StreetViewReceiver;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.widget.MessageDialog;
import com.pelvador.ilife.widget.WaitDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Every manager and dialog callback below arrives on this one instance; callbacks that touch views
 * wrap the work in runOnUiThread, while a few set views directly.
 */
public class TransferFragment extends Fragment implements
        BackupProgressDialog.ResultListener, ServiceWaitDialog.StateListener, WaitDialog.TimeoutListener, View.OnClickListener,
        StreetViewReceiver.StreetViewListener, ConnectionManager.Listener, BackupManager.ProgressListener {

    private static final String TAG = TransferFragment.class.getSimpleName();
    /**
     * Request codes passed to transferManager.initialize and matched again in onActivityResult,
     * onTransferResult and the error branch of requestBackupList.
     */
    private static final int REQUEST_CODE_RESTORE = 2276;
    private static final int REQUEST_CODE_ALL = 2277;

    private TextView titleText;
    private View rootView;
    private Button connectButton;
    private Button pairButton;
    private Button cancelButton;

    /**
     * Gates four things: listener registration in onCreate, pausing ConnectionManager for the life
     * of the view, unpausing it in onDestroyView, and whether the device-transfer widgets are
     * visible at all.
     */
    private boolean isPrimary = false;
    /**
     * Set when a restore is confirmed and cleared by the error, cancel and result callbacks; while
     * it is true, onClick rejects every button with a toast.
     */
    private boolean busy = false;

    private boolean ready = true;
    /**
     * True from requestBackupList until it is consumed or cleared; onBackupList builds the restore
     * list only while it is set, and a pairing tap does nothing while it is set.
     */
    private boolean listRequested = false;

    /**
     * One-shot latch for onPeerFound, so only the first peer announcement after startReceive or
     * startTransmit opens a password prompt.
     */
    private boolean allowReceive = true;

    private Button txButton;
    private Button rxButton;

    private TextView remoteAddressText;
    private TextView localAddressText;
    private TextView addressText;
    private TextView statusText;
    private TextView passwordText;

    private BackupManager transferManager;

    /**
     * These feed the "(n/total)" text in onUpdate, where the current file is doneCount + 1; with
     * totalCount 3 and doneCount 1 it reads "(2/3)".
     */
    private int totalCount;
    private int doneCount;

    private WaitDialog listDialog;
    private ServiceWaitDialog waitDialog;
    private AlertDialog confirmDialog;

    private ArrayList<DriveItem> itemList;
    private BackupProgressDialog backupDialog;

    /**
     * These tags let the child FragmentManager find dialogs that survived a recreation, so a
     * repeated show reuses them instead of stacking a second copy.
     */
    private static final String DIALOG_BACKUP = "DIALOG_BACKUP";
    private static final String DIALOG_WAIT_SYNC = "DIALOG_WAIT_SYNC";
    private static final String DIALOG_SYNC = "DIALOG_SYNC";
    private StreetViewReceiver receiver;

    /**
     * Placeholder text for addressText until onClientAddress or onTextReceived replaces it.
     */
    private final String defaultAddress = "---.---.---.---";

    /**
     * Parallel arrays filled by prepareRestoreList, so index i of each describes the same backup
     * item; both are saved with instance state and cleared once RestoreFragment receives them.
     */
    private ArrayList<String> titleList = null;
    private String[] driveIdArray = null;
    /**
     * gotoRestoreList is false between onSaveInstanceState and the next onResume; a list that
     * becomes ready in that window sets doLater, and onResume then performs the navigation.
     */
    private boolean doLater = false;
    private boolean gotoRestoreList = true;
    /**
     * Time of the last click that was accepted, on the elapsedRealtime clock, used for the
     * one-second debounce in onClick.
     */
    private long lastClickTime;

    /**
     * The field is nulled even when it was already null, so a later call does nothing.
     */
    private void dismissWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        waitDialog = null;
    }

    /**
     * Does nothing when no list dialog is held; otherwise it dismisses the dialog and drops the
     * reference.
     */
    private void dismissListDialog() {
        if (listDialog != null) {
            listDialog.dismissDialog();
            getChildFragmentManager().beginTransaction().remove(listDialog);
            listDialog = null;
        }
    }

    /**
     * The int is passed straight to ServiceWaitDialog.newInstance: restore uses 0, the all-files
     * request uses 1 and sync uses 2. If a dialog with the tag already exists, for example after a
     * recreation, it is adopted into waitDialog instead of a new one being shown.
     */
    private void showWaitDialog(int message) {
        FragmentManager fm = getChildFragmentManager();
        Fragment prev = fm.findFragmentByTag(DIALOG_WAIT_SYNC);
        if (prev == null) {
            waitDialog = ServiceWaitDialog.newInstance(message);
            waitDialog.show(fm, DIALOG_WAIT_SYNC);
        } else {
            waitDialog = (ServiceWaitDialog) prev;
        }
    }

    /**
     * The lists are cleared only after a push, so if there is no activity they are kept for a
     * later attempt; clearing them stops a second push from reusing stale data.
     */
    private void showRestoreList() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.pushFragment(RestoreFragment.newInstance(titleList, driveIdArray));
            titleList = null;
            driveIdArray = null;
        }
    }

    /**
     * Posted to the UI thread. Yes stops the ConnectionManager session; No leaves the transfer
     * running.
     */
    private void showSocketTimeoutDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dlg = new AlertDialog.Builder(getActivity()).
                        setTitle("Socket Timeout").
                        setMessage("Failed to read data, do you want to Stop ?").
                        setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stops the connection only; unlike the cancel button, this does
                                // not call transferManager.cancel.
                                ConnectionManager.getInstance().stop();
                            }
                        }).
                        setNegativeButton("No", null).
                        create();

                dlg.setCanceledOnTouchOutside(false);
                dlg.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
                dlg.show();
            }
        });
    }

    /**
     * An OK restore marks the screen busy and shows wait message 0. An OK result for any other
     * code shows message 1 without setting busy. A non-OK result shows a toast only when the
     * device is offline; otherwise it is silent.
     */
    private void onTransferResult(int requestCode, int result) {
        if (result == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_RESTORE) {
                busy = true;
                showWaitDialog(0);
            } else {
                showWaitDialog(1);
            }
        } else {
            if (!CommonUtils.isNetworkConnected(getActivity())) {
                Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called for status 1 from onStatus: it shows a red status line, then tears down both the
     * backup work and the connection.
     */
    private void stopAfterNetworkError() {

        setStatusText("Please check network!", Color.RED);
        transferManager.cancel();
        ConnectionManager.getInstance().stop();
    }

    /**
     * Posted to the UI thread so it works from any callback thread; a null text clears the status
     * view, which is what onUpdate case 0 relies on.
     */
    private void setStatusText(final String text, final int color) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(text);
                statusText.setTextColor(color);
            }
        });
    }

    /**
     * Stops both managers, since a transfer may involve backup packing as well as the socket
     * session.
     */
    private void onCancelClicked() {
        Logger.log(TAG, "onCancelBtnClicked");
        transferManager.cancel();
        ConnectionManager.getInstance().stop();
    }

    private void showMessageDialog(int resId) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(resId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Only the OK button starts the restore request; its status is routed to onTransferResult. The
     * dialog cannot be dismissed by touching outside it.
     */
    private void showStartConfirmDialog() {
        confirmDialog = new AlertDialog.Builder(getActivity()).
                setTitle(R.string.app_name).
                setMessage(R.string.backup_want_to_import).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        transferManager.initialize(REQUEST_CODE_RESTORE, new BackupManager.StatusListener() {
                            @Override
                            public void onStatus(int requestCode, int resultCode) {
                                onTransferResult(requestCode, resultCode);
                            }
                        });
                    }
                }).setNegativeButton(android.R.string.cancel, null).
                create();

        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        confirmDialog.show();
    }

    private void showSyncWaitDialog() {
        showWaitDialog(2);
    }

    /**
     * Also closes the list dialog, so an error never leaves a spinner behind it.
     */
    private void showErrorDialog(String message) {
        new AlertDialog.Builder(getActivity()).
                setTitle(R.string.error).
                setMessage(message).
                setPositiveButton(android.R.string.ok, null).
                show();

        dismissListDialog();
    }

    /**
     * Starts the all-files request; its outcome comes back through onTransferResult with
     * REQUEST_CODE_ALL.
     */
    private void requestBackupFiles() {
        transferManager.initialize(REQUEST_CODE_ALL, new BackupManager.StatusListener() {
            @Override
            public void onStatus(int requestCode, int resultCode) {
                onTransferResult(requestCode, resultCode);
            }
        });
    }

    /**
     * The flag is set before the request so the callback, whenever it arrives, knows the list is
     * still wanted; onActivityResult for REQUEST_CODE_ALL clears it.
     */
    private void requestBackupList() {
        listRequested = true;
        BackupManager.getInstance().listBackups(new BackupCallback() {
            @Override
            public void onBackupList(ArrayList<DriveItem> list) {
                // The list is stored even when the flag is clear, but navigation happens only
                // while it is set.
                itemList = list;
                if (listRequested == true) {
                    prepareRestoreList();
                }
            }

            @Override
            public void onBackupError(int code) {
                // Every error path clears busy first. The offline check comes before the code
                // checks, so an offline device always gets the combined network message.
                busy = false;
                if (!CommonUtils.isNetworkConnected(getActivity())) {
                    String message = getString(R.string.error_backup) + "\n" + getString(R.string.no_network);
                    showErrorDialog(message);
                    return;
                }
                // 1008: not enough storage space
                if (code == 1008) {
                    listRequested = false;
                    showErrorDialog(getActivity().getResources().getString(R.string.sdcard_not_enough_space2));
                } else if (code == REQUEST_CODE_RESTORE) {
                    transferManager.initialize(REQUEST_CODE_RESTORE, new BackupManager.StatusListener() {
                        @Override
                        public void onStatus(int requestCode, int resultCode) {
                            onTransferResult(requestCode, resultCode);
                        }
                    });
                } else if (code == REQUEST_CODE_ALL) {
                    transferManager.initialize(REQUEST_CODE_ALL, new BackupManager.StatusListener() {
                        @Override
                        public void onStatus(int requestCode, int resultCode) {
                            onTransferResult(requestCode, resultCode);
                        }
                    });
                } else {
                    showErrorDialog(getActivity().getResources().getString(R.string.error_backup));
                }
            }

            @Override
            public void onBackupCancelled() {
                // Only busy is reset here; listRequested keeps its value.
                busy = false;
            }
        });
    }

    /**
     * Titles are the item ids sorted in descending order, and driveIdArray[i] is the name of the
     * first item whose id equals titleList[i]. For ids b, a, c with names nb, na, nc this gives
     * titles [c, b, a] and names [nc, nb, na]. A null or empty list leaves both arrays null, and
     * navigation still goes ahead.
     */
    private void prepareRestoreList() {
        titleList = null;
        driveIdArray = null;
        if (itemList != null && itemList.size() > 0) {
            for (int i = 0; i < itemList.size(); i++) {
            }
            titleList = new ArrayList<String>();
            driveIdArray = new String[itemList.size()];
            for (int i = 0; i < itemList.size(); i++) {
                titleList.add(i, itemList.get(i).getId());
            }
            // This is descending String order, so ids are compared character by character rather
            // than numerically.
            Collections.sort(titleList, Collections.<String>reverseOrder());
            // This is a linear search for each title, n*n comparisons in all; with duplicate ids,
            // every copy takes the name of the first match.
            for (int i = 0; i < itemList.size(); i++) {
                for (int j = 0; j < itemList.size(); j++) {
                    if (titleList.get(i).equals(itemList.get(j).getId())) {
                        driveIdArray[i] = itemList.get(j).getName();
                        break;
                    }
                }
            }
        }
        // Navigation is deferred while state is saved, because pushing a fragment then could fail;
        // onResume picks up doLater.
        if (gotoRestoreList) {
            showRestoreList();
        } else {
            doLater = true;
        }
    }

    /**
     * The arguments Bundle is empty; all state comes from the managers and from saved instance
     * state.
     */
    public static TransferFragment newInstance() {
        TransferFragment fragment = new TransferFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the two backup request codes are handled; any other result is ignored without reaching
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_RESTORE:
            case REQUEST_CODE_ALL:
                // A result for the all-files request cancels the pending list navigation, so
                // onBackupList stores the list but does not push RestoreFragment.
                if (requestCode == REQUEST_CODE_ALL && listRequested == true) {
                    listRequested = false;
                }
                super.onActivityResult(requestCode, resultCode, data);
                BackupManager.getInstance().handleActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the deferred-navigation flags and the parallel arrays written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            doLater = savedInstanceState.getBoolean("doLater");
            gotoRestoreList = savedInstanceState.getBoolean("gotoRestoreList");
            driveIdArray = savedInstanceState.getStringArray("driveIdArray");
            titleList = savedInstanceState.getStringArrayList("titleList");
        }

        // The singleton is re-attached to the current activity on every creation, since the
        // previous activity may have been destroyed.
        transferManager = BackupManager.getInstance();
        transferManager.attach(getActivity());

        ConnectionManager.setContext(getActivity());

        // Registration happens only for a primary screen, but onDestroy removes the listener
        // either way.
        if (isPrimary) {
            ConnectionManager.getInstance().addListener(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Hides the list-swap action from the shared menu while this screen is shown.
        MenuItem search = menu.findItem(R.id.action_swap_list);
        if (search != null) {
            search.setVisible(false);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);

        // Falls back to loading nextAnim itself when super gives no animation; the listener
        // attached to it has empty callbacks.
        if (animation == null && nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
            }
        }

        return animation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Reset on each view creation, so a list callback still pending from before this view will
        // not navigate.
        listRequested = false;

        rootView = inflater.inflate(R.layout.fragment_transfer2, container, false);

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        titleText = (TextView) rootView.findViewById(R.id.accountText);
        // The description string passes through DeviceUtils.replaceDeviceNames before it is shown.
        titleText.setText(DeviceUtils.replaceDeviceNames(getActivity(), getString(R.string.backup_backup_to_device_desc)));

        connectButton = (Button) rootView.findViewById(R.id.id_pairing);
        connectButton.setOnClickListener(this);

        pairButton = (Button) rootView.findViewById(R.id.id_restore);
        pairButton.setOnClickListener(this);

        Button syncButton = (Button) rootView.findViewById(R.id.id_sync);
        syncButton.setOnClickListener(this);

        txButton = (Button) rootView.findViewById(R.id.id_transmit);
        rxButton = (Button) rootView.findViewById(R.id.id_receive);
        cancelButton = (Button) rootView.findViewById(R.id.id_cancel);

        localAddressText = (TextView) rootView.findViewById(R.id.local_address);
        remoteAddressText = (TextView) rootView.findViewById(R.id.remote_address);
        addressText = (TextView) rootView.findViewById(R.id.txt_address);
        statusText = (TextView) rootView.findViewById(R.id.ui_txt_status);
        passwordText = (TextView) rootView.findViewById(R.id.txt_password);

        txButton.setOnClickListener(this);
        rxButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        localAddressText.setTextColor(Color.BLUE);
        remoteAddressText.setTextColor(Color.BLUE);
        addressText.setTextColor(Color.BLUE);
        statusText.setTextColor(Color.BLUE);

        // Initial Wi-Fi values; onStreetViewUpdate refreshes them when connectivity broadcasts
        // arrive.
        localAddressText.setText(ConnectionManager.getInstance().getSsid());
        remoteAddressText.setText(ConnectionManager.getInstance().getIpAddressString());
        addressText.setText(defaultAddress);

        // A primary screen pauses ConnectionManager while its view exists, and onDestroyView
        // unpauses it; a non-primary screen hides every transfer control, value and label.
        if (isPrimary) {
            ConnectionManager.getInstance().setPaused(true);
        } else {
            txButton.setVisibility(View.GONE);
            rxButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);

            localAddressText.setVisibility(View.GONE);
            remoteAddressText.setVisibility(View.GONE);
            addressText.setVisibility(View.GONE);

            statusText.setVisibility(View.GONE);
            passwordText.setVisibility(View.GONE);
            rootView.findViewById(R.id.lbl_remote).setVisibility(View.GONE);
            rootView.findViewById(R.id.lbl_local).setVisibility(View.GONE);
            rootView.findViewById(R.id.lbl_address).setVisibility(View.GONE);
            rootView.findViewById(R.id.lbl_status).setVisibility(View.GONE);
            rootView.findViewById(R.id.lbl_password).setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * Aborts backup work and drops the network receiver before releasing the manager, since late
     * callbacks would use transferManager. A backup goes on through a configuration change, as
     * its progress dialog is kept.
     */
    @Override
    public void onDestroy() {
        if (!getActivity().isChangingConfigurations()) {
            BackupManager.getInstance().abort();
        }
        // Unregistered here rather than in onPause, so the receiver stays active while the
        // fragment is paused.
        unregisterNetworkReceiver();

        transferManager.setProgressListener(null);
        ConnectionManager.getInstance().removeListener(this);
        transferManager = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // Handlers are cleared before the dialogs are dismissed, so no late progress message
        // reaches a dialog that is closing.
        stopNetworking();

        dismissListDialog();
        // The progress dialog is dismissed and dropped along with the view; onResult checks for
        // null because it may arrive later.
        if (backupDialog != null) {
            backupDialog.dismissAlert();
        }
        backupDialog = null;

        if (isPrimary) {
            ConnectionManager.getInstance().setPaused(false);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Assumes the host is a MainActivity; the cast fails on any other activity.
        MainActivity parentActivity = (MainActivity) getActivity();
        parentActivity.updateActionBar(false, "");

        super.onResume();

        // Performs a navigation deferred by prepareRestoreList, then re-enables immediate
        // navigation. The receiver is registered only if it is not already held, so repeated
        // resumes do not register it twice.
        if (doLater) {
            showRestoreList();
            doLater = false;
        }
        gotoRestoreList = true;
        registerNetworkReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set false before it is written, so a restored instance also defers navigation until its
        // own onResume.
        gotoRestoreList = false;
        outState.putBoolean("doLater", doLater);
        outState.putBoolean("gotoRestoreList", gotoRestoreList);
        outState.putStringArray("driveIdArray", driveIdArray);
        outState.putStringArrayList("titleList", titleList);
    }

    /**
     * Always dismisses the progress dialog first. Messages are shown only for -1 and 1008. busy is
     * cleared for 0 and -1 to -6, and -6 also restarts the restore request; any other value leaves
     * busy unchanged.
     */
    @Override
    public void onResult(int result) {
        if (backupDialog != null) {
            backupDialog.dismissAlert();
        }
        backupDialog = null;

        if (result == -1) {
            showMessageDialog(R.string.error_backup);
        } else if (result == 1008) {
            showMessageDialog(R.string.sdcard_not_enough_space2);
        }

        if (result == 0 || result == -3 || result == -1 ||
                result == -4 || result == -2 || result == -5) {
            busy = false;
        }

        if (result == -6) {
            busy = false;
            transferManager.initialize(REQUEST_CODE_RESTORE, new BackupManager.StatusListener() {
                @Override
                public void onStatus(int requestCode, int resultCode) {
                    onTransferResult(requestCode, resultCode);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // A second click within 1000 ms is ignored, even when it lands on a different button; the
        // timestamp moves only when a click passes.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        // This check comes after the debounce, so a rejected tap while busy still restarts the
        // one-second window.
        if (busy) {
            Toast.makeText(getActivity(), R.string.download_please_wait, Toast.LENGTH_SHORT).show();
            return;
        }

        // Buttons are matched by comparing view identity against findViewById results.
        if (v == rootView.findViewById(R.id.id_pairing)) {
            // When offline this shows a toast; while a list request is pending it does nothing;
            // otherwise it opens the restore confirm dialog.
            if (!CommonUtils.isNetworkConnected(getActivity())) {
                Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
            } else if (listRequested)
                ;
            else {
                showStartConfirmDialog();
            }
            pairButton.setClickable(true);
        } else if (v == rootView.findViewById(R.id.id_restore)) {
            if (CommonUtils.isNetworkConnected(getActivity())) {
                requestBackupFiles();
            } else
                Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
        } else if (v == rootView.findViewById(R.id.id_sync)) {
            if (CommonUtils.isNetworkConnected(getActivity())) {
                showSyncWaitDialog();
            } else
                Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
        } else if (v == rootView.findViewById(R.id.id_transmit)) {
            startTransmit();
        } else if (v == rootView.findViewById(R.id.id_receive)) {
            startReceive();
        } else if (v == rootView.findViewById(R.id.id_cancel)) {
            onCancelClicked();
        }
    }

    /**
     * Resets the counters and text, starts ConnectionManager in receive mode, then installs a
     * progress handler. The no-argument Handler binds to the calling thread's looper, here the UI
     * thread, and a msg.what of 4700 is shown as an import percentage taken from arg1.
     */
    private void startReceive() {
        Logger.log(TAG, "onRxBtnClicked");
        allowReceive = true;

        totalCount = 0;
        doneCount = 0;

        // need to set here to clear string value
        statusText.setText(null);
        passwordText.setText(null);

        // 1: receive mode
        ConnectionManager.getInstance().start(1);

        transferManager.setProgressHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 4700) {
                    String msgString = "Importing ... " + msg.arg1 + " %";
                    setStatusText(msgString, Color.BLUE);
                }
            }
        });
    }

    /**
     * Same reset as receive, but starts transmit mode and installs no progress handler; packing
     * progress arrives through onProgress instead.
     */
    private void startTransmit() {
        Logger.log(TAG, "onTxBtnClicked");
        allowReceive = true;

        totalCount = 0;
        doneCount = 0;

        // need to set here to clear string value
        statusText.setText(null);
        passwordText.setText(null);

        // 0: transmit mode
        ConnectionManager.getInstance().start(0);
    }

    /**
     * Listens for connectivity and Wi-Fi state broadcasts; the receiver calls back into
     * onStreetViewUpdate.
     */
    private void registerNetworkReceiver() {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new StreetViewReceiver(this);
            getActivity().registerReceiver(receiver, filter);
        }
    }

    /**
     * Null-guarded, so it is harmless when the receiver was never registered or was already
     * removed.
     */
    private void unregisterNetworkReceiver() {
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void stopNetworking() {
        // The UI handler is the backup progress dialog's, which is kept across a configuration
        // change and goes on showing the backup.
        if (!getActivity().isChangingConfigurations()) {
            BackupManager.getInstance().clearUiHandler();
        }
        // Unlike the UI handler, the progress handler installed by startReceive is cleared on
        // every view teardown.
        BackupManager.getInstance().clearProgressHandler();
    }

    @Override
    public void onStateChanged(boolean failed, int type) {
        if (failed) {
            String message = getActivity().getString(R.string.error_sync) + "\n";
            String title = getActivity().getString(R.string.error);
            if (type == 0) {
                title = getActivity().getString(R.string.app_name);
            } else if (type == 2) {
                title = getActivity().getString(R.string.connection_time_out);
            }

            FragmentManager fm = getChildFragmentManager();
            MessageDialog dialog = (MessageDialog) fm.findFragmentByTag(DIALOG_SYNC);
            if (dialog == null) {
                dialog = MessageDialog.newInstance(2, 0, title,
                        message, getString(android.R.string.ok), null);
                dialog.show(fm, DIALOG_SYNC);
            }

            dismissListDialog();
            busy = false;
        } else if (type == 0) {
            FragmentManager fm = getChildFragmentManager();
            backupDialog = BackupProgressDialog.newInstance(1);
            backupDialog.setCancelable(false);
            backupDialog.show(fm, DIALOG_BACKUP);
        } else if (type == 1) {
            requestBackupList();
        } else if (type == 2) {
            dismissListDialog();
            dismissWaitDialog();

            MainActivity parentActivity = (MainActivity) getActivity();
            if (parentActivity != null) {
                parentActivity.pushFragment(PhoneTransferFragment.newInstance());
            }
        }
    }

    @Override
    public void onUpdate(int what, int percent, int bytesDone) {

        String msgText;

        switch (what) {
            case 0:
                setStatusText(null, Color.BLUE);
                break;
            case 1:
                msgText = "Searching Device";
                setStatusText(msgText, Color.BLUE);
                break;
            case 2:
                msgText = "Connected";
                setStatusText(msgText, Color.BLUE);
                break;
            case 3:
                msgText = "Packing ... " + percent + " %";
                setStatusText(msgText, Color.BLUE);
                break;
            case 4:
                msgText = "Sending ... (" + (doneCount + 1) + "/" + totalCount + ")\n\t" + percent + " % (" + bytesDone + ")";
                setStatusText(msgText, Color.BLUE);
                break;
            case 5:
                msgText = "Receiving ... (" + (doneCount + 1) + "/" + totalCount + ")\n\t" + percent + " % (" + bytesDone + ")";
                setStatusText(msgText, Color.BLUE);
                break;
            case 6:
                msgText = "Completed !";
                setStatusText(msgText, Color.BLUE);
                break;
            case 7:
                msgText = "Failed !";
                setStatusText(msgText, Color.RED);
                break;
            case 8:
                msgText = "Cancelled !";
                setStatusText(msgText, Color.RED);
                break;
            default:
                msgText = "!!!";
                setStatusText(msgText, Color.RED);
                break;
        }
    }

    @Override
    public void onStreetViewUpdate() {
        boolean connected = CommonUtils.isNetworkConnected(getActivity());
        // Reloads the Wi-Fi details first, so the getters below return current values.
        ConnectionManager.getInstance().loadWifiInfo();
        localAddressText.setText(ConnectionManager.getInstance().getSsid());
        remoteAddressText.setText(ConnectionManager.getInstance().getIpAddressString());
    }

    @Override
    public void onClientAddress(final String address) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addressText.setText(address);
            }
        });

        transferManager.setProgressListener(this);
        ArrayList<File> fileList = transferManager.collectBackupFiles();
        if (fileList == null) {
            ConnectionManager.getInstance().sendStatus(1);
        } else {
            totalCount = fileList.size();
            doneCount = 0;

            ConnectionManager.getInstance().sendNumber(totalCount);
            ConnectionManager.getInstance().sendFiles(fileList);
            ConnectionManager.getInstance().sendStatus(0);

            // The collected files are deleted after sendFiles returns; the result of each delete
            // is ignored.
            for (File file : fileList) {
                file.delete();
            }
        }
    }

    @Override
    public void onPeerFound(final String address, int port) {

        Logger.log(TAG, "onUDPGotTargetAddress");

        if (!allowReceive) {
            return;
        }
        allowReceive = false;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText text = new EditText(getActivity());
                AlertDialog dlg = new AlertDialog.Builder(getActivity()).
                        setTitle("Receive Data").
                        setMessage("Please type the password to receive the data").
                        setView(text).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String key = text.getText().toString();
                                if (ConnectionManager.getInstance().checkSession(key)) {
                                    Logger.log(TAG, "key matched");
                                    ConnectionManager.getInstance().connectTo(address);
                                } else {
                                    Logger.log(TAG, "key unmatch");

                                    AlertDialog keyDlg = new AlertDialog.Builder(getActivity()).
                                            setTitle("Wrong Password").
                                            setMessage("Please type correct password shown on transmitter device").
                                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).
                                            setNegativeButton(android.R.string.cancel, null).
                                            create();

                                    keyDlg.setCanceledOnTouchOutside(false);
                                    keyDlg.show();
                                }
                            }
                        }).
                        setNegativeButton(android.R.string.cancel, null).
                        create();

                dlg.setCanceledOnTouchOutside(false);
                dlg.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
                dlg.show();
            }
        });
    }

    @Override
    public void onSessionReady(String password) {
        passwordText.setText(password);
        passwordText.setTextColor(Color.RED);
    }

    @Override
    public void onStatus(int status) {

        if (status == 1) // connection error
        {
            stopAfterNetworkError();
        } else if (status == 2) {
            showSocketTimeoutDialog();
        }
    }

    @Override
    public void onTextReceived(final String text) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addressText.setText(text);
            }
        });
    }

    @Override
    public void onData(byte[] bytes) {
        doneCount++;

        transferManager.importFile(BackupManager.writeTempZip(bytes));
    }

    @Override
    public void onCount(int count) {
        totalCount = count;
    }

    @Override
    public void onFileDone() {
        doneCount++;
    }

    @Override
    public void onProgress(int percent) {
        String msg = "Packing ... " + percent + "%";
        setStatusText(msg, Color.BLUE);

        ConnectionManager.getInstance().sendRequest(percent);

        if (percent == 100) {
            transferManager.setProgressListener(null);
        }
    }

    @Override
    public void onTimeout() {
        if (!CommonUtils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.backup_no_network, Toast.LENGTH_SHORT).show();
        }
    }
}
