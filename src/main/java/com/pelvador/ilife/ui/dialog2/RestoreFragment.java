/*
 * Shows a list of restorable records and lets the user tick the ones to restore. The titles and
 * record ids arrive as fragment arguments, and the ticks are kept in a parallel boolean array that
 * survives recreation through the saved state. Pressing restore needs at least one tick and a
 * network connection, then asks for confirmation and opens a ServiceWaitDialog. On onStateChanged
 * the fragment either shows a sync-in-progress message or opens a BackupProgressDialog for the
 * ticked ids, and known failure codes from onResult become an error dialog.
 */
package com.pelvador.ilife.ui.dialog2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.CommonUtils;

import app.log.Logger;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.widget.MessageDialog;

import java.util.ArrayList;

public class RestoreFragment extends Fragment implements BackupProgressDialog.ResultListener, ServiceWaitDialog.StateListener {
    private static final String TAG = RestoreFragment.class.getSimpleName();
    private ListView listView = null;
    private ArrayList<String> titleList = new ArrayList<>();
    /**
     * Holds one flag per title, at the same index as titleList and ids. onCreateView creates it
     * only when both lists have equal length.
     */
    private boolean[] checked;
    private ArrayAdapter<String> adapter;
    /**
     * Holds the record ids parallel to titleList. The ids at ticked positions are the ones
     * restored.
     */
    private String[] ids;
    private BackupProgressDialog restoreDialog;
    private View rootView;

    private void showWaitSyncDialog() {
        Logger.d(TAG, "Check sync");
        // No dialog is shown when the fragment has no activity or view, for example if OK is
        // pressed while the fragment is being removed.
        if (!isAttached()) return;

        FragmentManager manager = getChildFragmentManager();
        // The tag lookup keeps a second press of OK from stacking another wait dialog while one is
        // already showing.
        if (manager.findFragmentByTag("DIALOG_WAIT_SYNC") == null) {
            ServiceWaitDialog dialog = ServiceWaitDialog.newInstance(1);
            dialog.show(manager, "DIALOG_WAIT_SYNC");
        }
    }

    private boolean isAttached() {
        return !isRemoving() && getActivity() != null && !isDetached() && isAdded() && getView() != null;
    }

    /**
     * Titles and ids must be in matching order, since the position of a ticked title picks the id
     * sent for restore.
     */
    public static RestoreFragment newInstance(ArrayList<String> title, String[] ids){

        RestoreFragment f = new RestoreFragment();
        Bundle bdl = new Bundle();
        bdl.putStringArrayList("titleList", title);
        bdl.putStringArray("idArray", ids);
        f.setArguments(bdl);

        return f;
    }

    private void showErrorDialog(int messageId) {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.restore)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void showRestoreConfirm() {
        Logger.d(TAG, "showRestoreMessage()");

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.restore)
                .setMessage(R.string.alert_msg_1)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.f(TAG, "clickOK!");
                        showWaitSyncDialog();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        alertDialog.setCanceledOnTouchOutside(false);
        // Replaces the dialog window's enter and exit animation with the platform translucent one.
        alertDialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        alertDialog.show();
    }

    private void showRestoreProgress() {
        Logger.d(TAG, "showRestoreProgress()");

        ArrayList<String> records = new ArrayList<>();
        // Collects ids in list order. For example, checked {true,false,true} with ids {a,b,c}
        // restores [a, c].
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                records.add(ids[i]);
            }
        }

        FragmentManager manager = getChildFragmentManager();
        restoreDialog = BackupProgressDialog.newRestoreInstance(2, records);
        // The dialog is not cancelable, so it stays until onResult or onDestroyView dismisses it.
        restoreDialog.setCancelable(false);
        restoreDialog.show(manager, "DIALOG_RESTORE");
    }

    @Override
    public void onStateChanged(boolean share, int type) {
        Logger.d(TAG, "Syncing = " + share);
        // A true share means a sync is running, so the restore is refused with a message. False
        // starts the restore.
        if (share) {
            String msg = getActivity().getString(R.string.alert_msg_2) + "\n";
            FragmentManager manager = getChildFragmentManager();
            MessageDialog dialog = (MessageDialog) manager.findFragmentByTag("DIALOG_SYNC");
            // The tag lookup keeps the sync message to one at a time.
            if (dialog == null) {
                dialog = MessageDialog.newInstance(2,
                            0,
                            getString(R.string.restore),
                            msg,
                            getString(android.R.string.ok),
                            null);
                dialog.show(manager, "DIALOG_SYNC");
            }
        } else {
            // Start restore progress dialog
            showRestoreProgress();
        }
    }

    @Override
    public void onResult(int resultCode) {
        // The progress dialog is dismissed whatever the result. Only -4 and 1008 produce an error
        // dialog, with the unknown-error and busy messages; every other code returns without one.
        if (restoreDialog != null) {
            restoreDialog.dismissAlert();
        }
        restoreDialog = null;
        int msgId = -1;
        if (resultCode == -4) {
            Logger.d(TAG, "Restore Failed!");
            msgId = R.string.dcu_unknown_error;
        } else if (resultCode == 1008) {
            Logger.d(TAG, "Service Busy!");
            msgId = R.string.dcu_busy;
        } else {
            return;
        }
        showErrorDialog(msgId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation ret = super.onCreateAnimation(transit, enter, nextAnim);
        // When the superclass supplies no animation, the transition resource nextAnim is loaded
        // here. A zero nextAnim means none is wanted, so null is returned.
        if (ret == null) {
            if (nextAnim != 0) {
                ret = AnimationUtils.loadAnimation(getActivity(), nextAnim);
                if (ret != null) {
                    ret.setAnimationListener(new Animation.AnimationListener() {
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
        }
        return ret;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Hides the menu_add item when the menu has one, so it does not show on this page.
        MenuItem item = menu.findItem(R.id.menu_add);
        if(item != null){
            item.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are re-read on each view creation, so titleList and ids come from the values
        // given to newInstance.
        Bundle args = getArguments();
        if (args != null) {
            titleList = args.getStringArrayList("titleList");
            ids = args.getStringArray("idArray");
        }

        if (titleList != null) {
            if (titleList.size() == ids.length) {
                // checked is taken from saved state only when this instance has none, so a view
                // recreated within the same instance keeps its ticks. A saved array of the wrong
                // length is replaced by a fresh all-false one.
                if (checked == null && savedInstanceState != null) {
                    checked = savedInstanceState.getBooleanArray("checked");
                }
                if (checked == null || checked.length != titleList.size()) {
                    checked = new boolean[titleList.size()];
                }
            }
        }

        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.restore_page, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.phone_list);
        final Button buttonRestore = (Button) rootView.findViewById(R.id.restore_button);
        buttonRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "onClickRestore");
                boolean isSelect = false;
                for (boolean check : checked) {
                    if (check) {
                        isSelect = true;
                        break;
                    }
                }

                if (!isSelect) {
                    Logger.d(TAG, "No select item!");
                    String msg = String.format(getActivity().getString(R.string.no_item_select_msg), 1);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

                    return;
                }

                // Network check
                if (!CommonUtils.isNetworkConnected(getActivity())) {
                    Logger.d(TAG, "No network!");
                    Toast.makeText(getActivity(), R.string.message_no_network, Toast.LENGTH_SHORT).show();

                    return;
                }

                showRestoreConfirm();
            }
        });

        listView = (ListView) rootView.findViewById(R.id.listView);

        // With no titles, the list is swapped for an empty-list message and the button is greyed
        // out and made unclickable.
        if (titleList == null) {
            linearLayout.removeView(listView);
            TextView tv = new TextView(getActivity());
            tv.setText(R.string.list_empty_msg);

            tv.setTextSize(20);
            linearLayout.addView(tv);

            int color = getActivity().getResources().getColor(R.color.grey);
            // This call comes after setOnClickListener, which would otherwise make the button
            // clickable again.
            buttonRestore.setClickable(false);
            buttonRestore.setBackgroundColor(color);
        } else {
            // The multiple-choice row layout contains a CheckedTextView, which the item click
            // handler casts to read the tick.
            adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, titleList);
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int index, long rowid) {
                    if (checked.length > 0) {
                        // The ListView has already toggled the row when this runs, so isChecked()
                        // is the new state copied into checked.
                        checked[index] = ((CheckedTextView)view).isChecked();
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        // Sets the action bar title to the restore label. The host activity must be a MainActivity
        // or the cast fails.
        String title = getActivity().getResources().getString(R.string.restore);
        ((MainActivity) getActivity()).updateActionBar(true, title);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the ticks lets onCreateView bring them back when the fragment is recreated.
        if (checked != null) {
            outState.putBooleanArray("checked", checked);
        }
    }

    @Override
    public void onDestroyView() {
        Logger.r(TAG, "onDestroyView");
        super.onDestroyView();

        // Dismisses the progress dialog along with the view and drops the reference.
        if (restoreDialog != null) {
            restoreDialog.dismissAlert();
        }
        restoreDialog = null;
    }

    @Override
    public void onDestroy() {
        Logger.r(TAG, "onDestroy");
        super.onDestroy();
    }
}
