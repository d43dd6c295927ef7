/*
 * Detail screen for one stored training plan, looked up by its id: it shows the plan's name and
 * status, and lets the user rename it, pick a new level, switch its status, reset it or open its
 * results. onResume reloads the plan from DataManager each time and sets which sections are
 * visible, so later handlers work on that freshly loaded object. Each action opens a dialog whose
 * callback writes the change to the database. The status and reset dialogs then pop the back stack
 * twice. The two AlertDialogs share the dialogShowing flag, so only one of them can be open at a
 * time.
 */
package com.pelvador.ilife.ui.training_plan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.CommonUtils;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.ui.InputDialog;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.TimeViewUtils;
import com.pelvador.ilife.ui.inspect.InspectUtils;
import com.pelvador.ilife.widget.WaitDialog;

import java.util.List;

/**
 * 訓練課表詳細頁：改名、變更階段、切換狀態、重置
 */
public class TrainingPlanDetailFragment extends Fragment implements View.OnClickListener, InputDialog.InputDialogHost, ChoiceDialogFragment.SelectionCallback {
    private static final String classTag = TrainingPlanDetailFragment.class.getName();

    private Button changeLevelButton, toggleStatusButton;
    private Button resultButton, resetButton, editNameButton;

    private TextView statusView, nameView;

    /**
     * Set by newInstance, saved in onSaveInstanceState and restored in onCreateView under the key
     * "mTrainingInfoID", so the id survives when the fragment is recreated.
     */
    private long trainingInfoId;
    /**
     * Null until the first onResume, so the click and dialog handlers depend on onResume having
     * run.
     */
    private TrainingPlan trainingPlan;
    private FrameLayout levelLayout, resultLayout;

    public static TrainingPlanDetailFragment newInstance(long id) {
        TrainingPlanDetailFragment f = new TrainingPlanDetailFragment();
        f.trainingInfoId = id;
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Restores the id that onSaveInstanceState stored, since the value set by newInstance is
        // only a field and not a fragment argument.
        if (savedInstanceState != null) {
            trainingInfoId = savedInstanceState.getLong("mTrainingInfoID");
        }
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_training_plan2, container, false);
        editNameButton = (Button) v.findViewById(R.id.editName);
        changeLevelButton = (Button) v.findViewById(R.id.levelButton);
        toggleStatusButton = (Button) v.findViewById(R.id.statusButton);
        resultButton = (Button) v.findViewById(R.id.resultButton);
        statusView = (TextView) v.findViewById(R.id.status);
        nameView = (TextView) v.findViewById(R.id.plan_name);
        resetButton = (Button) v.findViewById(R.id.resetButton);
        levelLayout = (FrameLayout) v.findViewById(R.id.Layout1);
        resultLayout = (FrameLayout) v.findViewById(R.id.Layout4);

        editNameButton.setOnClickListener(this);
        changeLevelButton.setOnClickListener(this);
        toggleStatusButton.setOnClickListener(this);
        resultButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        return v;
    }


    /// 變更階段彈出窗
    private void showChangeLevelDialog() {
        String[] levels = {getString(R.string.plan_level_phase1),
                getString(R.string.plan_level_phase2),
                getString(R.string.plan_level_phase3),
                getString(R.string.plan_level_phase4),
                getString(R.string.plan_level_phase5),};
        FragmentManager fm = getChildFragmentManager();
        // The tag check stops a second level dialog from stacking when the button is tapped again
        // before the first one closes.
        if (fm.findFragmentByTag("PLAN_CHANGE_LEVEL") == null) {
            // The selected row is the stored level plus 2, and onSelectionItemChosen subtracts 2
            // again. For example, level 1 opens with row 3 checked, and picking row 3 stores level
            // 1.
            int init = 2;
            init += trainingPlan.getLevel();
            ChoiceDialogFragment.newInstanceWithCheckBox(0, getString(R.string.date_level_hint), levels, null, true, "", true, init)
                    .show(fm, "PLAN_CHANGE_LEVEL");
        }
    }

    private void showToggleStatusDialog() {
        // Blocks a second status or reset dialog. The flag is only cleared in button handlers,
        // which is why both dialogs are built non-cancelable.
        if (dialogShowing) return;
        else dialogShowing = true;
        final int oldStatus = trainingPlan.getStatus();
        int titleId = isCompletedStatus(oldStatus) ? R.string.plan_status_done : R.string.plan_status_pending;
        int messageId = isCompletedStatus(oldStatus) ? R.string.plan_turn_pending_msg : R.string.plan_turn_complete_msg;
        new AlertDialog.Builder(getActivity())
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both branches below save status 3. If the old status was 2 or 3, the
                        // record with this id is deleted and not rewritten.
                        trainingPlan.setStatus(3);
                        FragmentManager fm = getFragmentManager();
                        DataManager db = new DataManager(getContext());
                        if (isCompletedStatus(oldStatus)) {
                            db.deleteTraining(trainingInfoId);
                        } else {
                            db.replaceDay(trainingInfoId, trainingPlan);
                        }
                        // Two pops leave both this screen and the entry below it on the back
                        // stack.
                        fm.popBackStack();
                        fm.popBackStack();
                        dialogShowing = false;
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogShowing = false;
                    }
                })
                .setCancelable(false)
                .show();
    }

    boolean dialogShowing;

    private void showResetDialog() {
        int titleId = R.string.plan_reset_dialog_title;
        int messageId = R.string.plan_reset_dialog_msg;
        boolean disable = false;
        // The check runs before any database read, so a repeated tap returns at once.
        if (dialogShowing) return;
        else dialogShowing = true;
        DataManager db = new DataManager(getContext());
        List<TrainingPlan> list = db.getDays();
        // 已有進行中的課表時不可重置
        for (TrainingPlan p : list) {
            if (p.getStatus() == 1) {
                disable = true;
                messageId = R.string.plan_reset_dialog_msg2;
                break;
            }
        }
        // Copied into an effectively final local so the anonymous listener can read it.
        boolean finalDisable = disable;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!finalDisable) {
                            trainingPlan.setStatus(1);
                            FragmentManager fm = getFragmentManager();
                            DataManager db = new DataManager(getContext());
                            // Unlike the status dialog, this writes under the id stored in the
                            // plan object, not trainingInfoId.
                            db.replaceDay(trainingPlan.getId(), trainingPlan);
                            fm.popBackStack();
                            fm.popBackStack();
                        }
                        dialogShowing = false;
                    }
                });
        // With no cancel button, a blocked reset shows only OK. That still clears dialogShowing
        // because the dialog can't be dismissed any other way.
        if (!disable) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogShowing = false;
                }
            });
        }
        builder.setCancelable(false)
                .show();
    }

    /**
     * Status 2 or 3 counts as completed. Any other value, such as 1, shows the pending label and
     * the opposite dialog texts.
     */
    boolean isCompletedStatus(int status) {
        return (status == 3 || status == 2);
    }

    @Override
    public void onSelectionItemChosen(int requestCode, int which, String argument) {
        // Reverses the +2 offset used when the level dialog was opened.
        trainingPlan.setLevel(which - 2);
        FragmentManager fm = getChildFragmentManager();
        // Reuses a wait dialog already on screen under this tag, so repeated picks don't stack
        // spinners.
        WaitDialog dialog = (WaitDialog) fm.findFragmentByTag("DIALOG_WAIT");
        if (dialog == null) {
            dialog = WaitDialog.newInstance();
            dialog.show(fm, "DIALOG_WAIT");
        }
        final WaitDialog finalDialog = dialog;
        // The database update runs on the worker handler. Dismissing the wait dialog is posted
        // back to the main handler because it is a UI call.
        CommonUtils.postAtTimeOrReplace(PlanAttr.getInstance().workerHandler, new Runnable() {
            @Override
            public void run() {
                DataManager db = new DataManager(getContext());
                db.updateDay(trainingInfoId, trainingPlan);
                CommonUtils.postAtTimeOrReplace(TimeViewUtils.mainHandler, new Runnable() {
                    @Override
                    public void run() {
                        // dismissAllowingStateLoss still dismisses if the fragment's state was
                        // saved while the update was running.
                        finalDialog.dismissAllowingStateLoss();
                    }
                }, "CHANGE_LEVEL", 0, true);
            }
        }, "CHANGE_LEVEL", 0, true);
    }

    @Override
    public void onSelectionCancelled(int requestCode, String argument) {

    }

    /// 點擊改名字按鍵呼叫InputDialog
    private String editNameDialogTag = "TAG_EDIT_NAME_DIALOG";

    @Override
    public void onClick(View view) {
        if (view == editNameButton) {
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag(editNameDialogTag) == null) {
                // The current plan name becomes the dialog's initial text, with a 64-character
                // limit and a plain text input type.
                String year = trainingPlan.getName();
                DialogFragment dialog = InputDialog.newInstance(0, 1,
                        this.getActivity().getResources().getString(R.string.create_plan_title_hint), year,
                        64, InputType.TYPE_CLASS_TEXT,
                        this.getActivity().getResources().getString(android.R.string.ok), true);
                dialog.show(fm, editNameDialogTag);
                // Making it non-cancelable means the user must use the dialog's own buttons to
                // close it.
                dialog.setCancelable(false);
            }
        } else if (view == toggleStatusButton) {
            showToggleStatusDialog();
        } else if (view == resultButton) {
            Intent intent = new Intent(getContext(), TrainingResultActivity.class);
            // The results screen gets the plan's stored id under the extra key "trainingPlanID".
            intent.putExtra("trainingPlanID", trainingPlan.getId());
            startActivity(intent);
        } else if (view == resetButton) {
            showResetDialog();
        } else if (view == changeLevelButton) {
            showChangeLevelDialog();
        }
    }


    /// 按下編輯名稱確認後回呼此函數
    @Override
    public void onInputConfirmed(int requestCode, String text) {
        DataManager db = new DataManager(getContext());
        // The trimmed text is shown in the name view and set on the in-memory plan before the
        // database call.
        text = text.trim();
        nameView.setText(text);
        trainingPlan.setName(text);
        db.findRecordByTimeAndType(trainingInfoId, text);
        // Calling onResume reloads the plan from the database and redraws the name and status
        // views, replacing the in-memory object changed above.
        onResume();
    }

    @Override
    public void onInputCancelled(int requestCode) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("mTrainingInfoID", trainingInfoId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the done item when the host's menu has one. The null check covers menus without
        // it.
        MenuItem item = menu.findItem(R.id.menu_done);
        if (item != null)
            item.setVisible(false);
    }

    @Override
    public void onResume() {
        // Reloads on every resume, so changes written by dialogs or other screens appear here.
        DataManager db = new DataManager(InspectUtils.appContext);
        trainingPlan = db.getDayStats(trainingInfoId);
        int status = trainingPlan.getStatus();
        statusView.setText(isCompletedStatus(status) ? R.string.plan_status_done : R.string.plan_status_pending);
        // The level section is shown only for status 1.
        levelLayout.setVisibility(status == 1 ? View.VISIBLE : View.GONE);
        // The results section is shown only for status 3 when PlanAttr.isExpired is false.
        resultLayout.setVisibility(status == 3 && !PlanAttr.isExpired(trainingPlan) ? View.VISIBLE :
                View.GONE);
        String name = trainingPlan.getName();
        nameView.setText(name);
        // Show the title in the action bar.
        MainActivity activity = (MainActivity) getActivity();
        activity.updateActionBar(true, getString(R.string.title_training_plan));
        super.onResume();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The action bar's up arrow pops one back-stack entry. Any other item returns false so
            // other handlers can process it.
            case android.R.id.home:
                FragmentManager fm = getFragmentManager();
                fm.popBackStack();
                return true;
            default: {
                return false;
            }
        }
    }
}
