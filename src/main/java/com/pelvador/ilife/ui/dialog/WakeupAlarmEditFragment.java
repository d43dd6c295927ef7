/*
 * Edits one wake-up alarm's time, repeat days and label on a working copy, then writes that copy
 * back into the stored settings at its index. The copy comes from the arguments or, after
 * recreation, from the saved state. Each dialog updates the copy through setAlarmTime,
 * onRepeatConfirmed or onConfirm, which refresh the display and set the modified flag. Leaving
 * through the action bar's home button or the Back key saves only when modified is set, then pops
 * back through MainActivity, which must be the host activity.
 */
package com.pelvador.ilife.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.log.Logger;
import com.pelvador.ilib.AlarmItem;
import com.pelvador.ilib.SilentAlarmSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.settings.SettingTimePickerDialog;

/**
 * Edits the time, repeat days and label of a single wake-up alarm.
 */
public class WakeupAlarmEditFragment extends Fragment implements RepeatPickerDialogFragment.RepeatPickerListener, InputDialogFragment.InputListener, DialogInterface.OnClickListener {

    private final static String TAG = WakeupAlarmEditFragment.class.getSimpleName();

    /**
     * These tags let the child fragment manager find a dialog that is already showing.
     */
    private static String TIME_DIALOG_TAG = "TAG_EDIT_TIME_DIALOG";
    private static String REPEAT_DIALOG_TAG = "TAG_EDIT_REPEAT_DIALOG";
    private static String LABEL_DIALOG_TAG = "TAG_EDIT_LABEL_DIALOG";

    /**
     * Position of the alarm in the stored settings that saveAlarm overwrites.
     */
    private int alarmIndex = -1;
    private boolean modified; // has modified once
    /**
     * Working copy of the alarm; edits stay here until saveAlarm persists them.
     */
    private AlarmItem alarmInfo = null;
    private View rootView;
    /**
     * Kept in a field so the show listener can reach the picker.
     */
    SettingTimePickerDialog timeDialog = null;

    private void showTimeDialog() {

        // Splits minutes after midnight: 450 gives hour 7 and minute 30.
        int hour = alarmInfo.timeMinutes / 60;
        int minute = alarmInfo.timeMinutes % 60;
        boolean is24hour = DateFormat.is24HourFormat(getActivity());

        timeDialog = new SettingTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                setAlarmTime(60 * hourOfDay + minute);
            }
        }, hour, minute, is24hour);

        timeDialog.setTitle(R.string.title_pick_time);

        // Both buttons report to this fragment's onClick, which reads the picker only for the
        // positive button.
        timeDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), this);
        timeDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), this);

        timeDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog dialog = (AlertDialog) dialogInterface;
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(android.R.string.ok);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(android.R.string.cancel);
                // Stops the picker's child views from taking focus while the dialog is shown.
                timeDialog.getTimePicker().setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
            }
        });


        // Touches outside the dialog do not dismiss it.
        timeDialog.setCanceledOnTouchOutside(false);

        timeDialog.show();

    }

    private void showLabelDialog() {

        FragmentManager fm = getChildFragmentManager();

        // Skips showing when a dialog with this tag already exists, so repeated taps don't stack
        // dialogs.
        if (fm.findFragmentByTag(LABEL_DIALOG_TAG) == null) {
            DialogFragment dialogFragment = InputDialogFragment.newInstance(alarmInfo.label);
            dialogFragment.show(fm, LABEL_DIALOG_TAG);
            // The label dialog cannot be dismissed with Back or by touching outside.
            dialogFragment.setCancelable(false);
        }
    }

    private void showRepeatDialog() {

        FragmentManager fm = getChildFragmentManager();

        if (fm.findFragmentByTag(REPEAT_DIALOG_TAG) == null) {
            DialogFragment dialogFragment = RepeatPickerDialogFragment.newInstance(alarmInfo.repeatFlags);
            dialogFragment.show(fm, REPEAT_DIALOG_TAG);
        }
    }

    /**
     * Casts the host activity, so this fragment works only inside MainActivity.
     */
    private void returnToMain() {
        ((MainActivity) getActivity()).popBackStack();
    }

    public static WakeupAlarmEditFragment newInstance(int alarmIndex, AlarmItem alarm) {

        WakeupAlarmEditFragment fragment = new WakeupAlarmEditFragment();

        Bundle args = new Bundle();

        args.putInt("m_nAlarmIdx", alarmIndex);
        // The alarm is passed as JSON and parsed back into a separate object in onCreate.
        args.putString("setting", alarm.toJson());

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Bundle args = getArguments();

        if (args != null) {
            alarmIndex = args.getInt("m_nAlarmIdx");
            alarmInfo = AlarmItem.parse(args.getString("setting"));
        }

        // Saved state is read after the arguments, so edits made before recreation replace the
        // original copy from the arguments.
        if (savedInstanceState != null) {
            alarmInfo = AlarmItem.parse(savedInstanceState.getString("m_wakeupAlarmInfo"));
            alarmIndex = savedInstanceState.getInt("m_nAlarmIdx");
            modified = savedInstanceState.getBoolean("mIsModify");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_wakeup_alarm_edit, container, false);

        // The root view must hold focus for its key listener to receive the Back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Consumes Back only when there are edits to save; returning false otherwise
                // leaves Back to its default handling.
                if (modified && keyCode == KeyEvent.KEYCODE_BACK) {
                    saveAndExit();
                    return true;
                }

                return false;
            }
        });

        Button btnTime = (Button) rootView.findViewById(R.id.btnTime);
        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDialog();
            }
        });

        Button btnRepeat = (Button) rootView.findViewById(R.id.btnRepeat);
        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepeatDialog();
            }
        });

        Button btnLabel = (Button) rootView.findViewById(R.id.btnLabel);
        btnLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLabelDialog();
            }
        });

        //update UI
        showAlarmInfo(alarmInfo);

        return rootView;
    }

    private void saveAndExit() {

        // save and leave after a short delay, swallowing further key events meanwhile
        new Handler().postDelayed(new Runnable() {
            public void run() {
                saveAlarm();
                returnToMain();
            }
        }, 200);

        // Swaps in a listener that consumes every key, so more Back presses during the 200 ms
        // delay cannot start a second save or pop.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                return true;
            }
        });

    }

    private void saveAlarm() {
        // Reloads the stored settings and replaces only the alarm at alarmIndex with the working
        // copy.
        SilentAlarmSettings alarms = SilentAlarmSettings.load2(getActivity());
        alarms.getAlarm(alarmIndex).copyFrom(alarmInfo);
        SilentAlarmSettings.save(getContext(), alarms);

        // Saving happens only when modified is already set, so this stays true and the host is
        // always marked as needing a sync.
        modified = true;
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setSyncPending(modified);
        }
        // Rebuilds the options menu after the save.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Reads views from rootView, so it works only after onCreateView has inflated it.
     */
    private void showAlarmInfo(AlarmItem alarm) {

        TextView txtTime = (TextView) rootView.findViewById(R.id.txtTime);
        TextView txtRepeat = (TextView) rootView.findViewById(R.id.txtRepeat);
        TextView txtLabel = (TextView) rootView.findViewById(R.id.txtLabel);

        txtTime.setText(alarm.formatTime(getActivity()));
        txtRepeat.setText(AlarmTextFormatter.getRepeatText(alarm, getActivity()));
        txtLabel.setText(alarm.getLabel());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putInt("m_nAlarmIdx", alarmIndex);
        // These keys match the ones read in onCreate.
        outState.putString("m_wakeupAlarmInfo", alarmInfo.toJson());
        outState.putBoolean("mIsModify", modified);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        Logger.log(TAG, "onCreateOptionsMenu");

        MenuItem menuItem = null;

        // Hide the search menu item
        menuItem = menu.findItem(R.id.action_smartband_search);

        // The search item is hidden only if the menu already contains it.
        if (menuItem != null) {
            menuItem.setVisible(false);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // An unmodified alarm is not written; the fragment just returns.
            if (modified) {
                saveAlarm();
            }

            returnToMain();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        MainActivity mainActivity = (MainActivity) getActivity();
        // Also requires a MainActivity host.
        mainActivity.updateActionBar(true, "");
        super.onResume();
    }

    @Override
    public void onConfirm(String label) {

        alarmInfo.label = label;
        // Any edit, including a label change, re-enables the alarm.
        alarmInfo.enabled = true;
        showAlarmInfo(alarmInfo);

        modified = true;

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Cancelling leaves the working copy and the modified flag unchanged.
     */
    @Override
    public void onRepeatCancelled() {

    }

    @Override
    public void onRepeatConfirmed(int repeatFlags) {

        alarmInfo.repeatFlags = repeatFlags;
        alarmInfo.enabled = true;
        showAlarmInfo(alarmInfo);

        modified = true;

        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button applies the time; the negative button just lets the dialog
        // close.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SettingTimePickerDialog timeDialog = (SettingTimePickerDialog) dialog;
            TimePicker tp = timeDialog.getTimePicker();
            // Falls back to looking up the picker by id when getTimePicker returns null.
            if (tp == null) {
                tp = (TimePicker) timeDialog.findViewById(R.id.tpTimePicker);
            }

            // Converts the picked time to minutes after midnight: 7:30 gives 450.
            setAlarmTime(60 * tp.getCurrentHour() + tp.getCurrentMinute());
        }
    }

    /**
     * Updates only the working copy; nothing is stored until saveAlarm runs.
     */
    public void setAlarmTime(int scheduledTimeMinutes) {
        alarmInfo.timeMinutes = scheduledTimeMinutes;
        alarmInfo.enabled = true;
        showAlarmInfo(alarmInfo);

        modified = true;

        getActivity().invalidateOptionsMenu();
    }

}
