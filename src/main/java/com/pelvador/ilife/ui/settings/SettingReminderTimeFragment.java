/*
 * Shows a time picker for a daily reminder, for glucose or for body weight depending on a boolean
 * argument, and hands the chosen hour and minute to the host activity. newInstance stores the flag
 * in the arguments bundle. setInitialTime must run before onCreateDialog, which reads the start
 * time once when it builds the SettingTimePickerDialog. Pressing OK goes through onClick into
 * onTimeSet, which packs the time into an Intent and calls the activity's ReminderResultListener
 * with a request code picked by the flag. On each dismissal, onDismiss looks up the matching
 * switch preference and, if it finds one, calls onStateChanged(false).
 */
package com.pelvador.ilife.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.widget.TimePicker;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;

public class SettingReminderTimeFragment extends DialogFragment
                                       implements TimePickerDialog.OnTimeSetListener,
                                                  DialogInterface.OnClickListener{

    private static final String logTag = SettingReminderTimeFragment.class.getSimpleName();

    /**
     * Start time for the picker; it is read only in onCreateDialog, so a later change does not
     * reach a dialog that is already built.
     */
    int initialHour = 0;
    int initialMinute = 0;
    TimePicker timePicker = null;
    /**
     * Set to true when OK is pressed and not reset anywhere in this class.
     */
    public boolean clickedOk = false;
    /**
     * Filled from the arguments in onCreateDialog; it picks the title, the request code in
     * onTimeSet and the preference key in onDismiss.
     */
    private boolean isWeight = false;

    /**
     * The host tells the two reminder kinds apart by these codes: 1201 for glucose and 1203 for
     * weight.
     */
    public static int requestCodeHour = 1201;
    public static int requestCodeWeight = 1203;

    ReminderResultListener resultListener;
    Preference preference;

    public interface ReminderResultListener{
        public void onResult(int requestCode, int resultCode, Intent data);
    }

    public interface ReminderToggleListener {
        public void onStateChanged(Boolean setting);
    }

    /**
     * The flag goes into the arguments bundle so onCreateDialog can read it back; a fragment built
     * with the plain constructor has no arguments and fails there.
     */
    public static SettingReminderTimeFragment newInstance(boolean isW) {
        SettingReminderTimeFragment settingHourF = new SettingReminderTimeFragment();
        Bundle args = new Bundle();
        args.putBoolean("isWeight", isW);
        settingHourF.setArguments(args);

        return settingHourF;
    }

    /**
     * Index 0 is the hour and index 1 the minute; an array with fewer than two elements throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setInitialTime(int[] initialTime){
        initialHour = initialTime[0];
        initialMinute = initialTime[1];
    }

    @Override
    public void onAttach(Activity activity) {
        // This makes sure that the container activity has implemented the callback
        // interface. If not, it throws an exception
        super.onAttach(activity);
        try {
            this.resultListener = (ReminderResultListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " (SettingDatePickerFragment) must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // BUTTON1 is the positive button; Cancel (BUTTON2) reports nothing here, so only onDismiss
        // runs after it.
        if (which == DialogInterface.BUTTON1){
            clickedOk = true;
            SettingTimePickerDialog dlg = (SettingTimePickerDialog) dialog;
            TimePicker tp = dlg.getTimePicker();
            if (tp == null) {
                tp = (TimePicker) dlg.findViewById(R.id.st_advance_picker_container);
            }
            // onTimeSet ignores its view argument, so only the hour and minute read from tp
            // matter.
            onTimeSet(timePicker, tp.getCurrentHour(), tp.getCurrentMinute());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isWeight = getArguments().getBoolean("isWeight");

        boolean is24HourFormat = DateFormat.is24HourFormat(getActivity());
        final SettingTimePickerDialog dialog = new SettingTimePickerDialog(getActivity(), this, initialHour, initialMinute, is24HourFormat);

        dialog.setTitle(!isWeight? R.string.set_glucose_reminder_msg: R.string.set_bw_reminder_msg);
        dialog.getTimePicker().setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

        dialog.setButton(DialogInterface.BUTTON1, getActivity().getString(android.R.string.ok), this);
        dialog.setButton(DialogInterface.BUTTON2, getActivity().getString(android.R.string.cancel), this);

        // Back dismisses the dialog directly; returning false still passes the key on to default
        // handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                        dialog.dismiss();
                return false;
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // With no preference assigned, the code falls back to the SettingsFragment in MainActivity
        // and uses the key for the current reminder kind.
        Preference preference = this.preference;
        if (preference == null)
            preference = null;
        if (preference == null) {
            MainActivity activity = (MainActivity) getActivity();

            if (activity != null) {
                // settingsFragment is used without a null check, so a missing SettingsFragment throws here.
                SettingsFragment settingsFragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.tag);
                preference = settingsFragment.findPreferenceByKey(isWeight? "setting_weight_reminder": "setting_goal_reminder_a");
            }
        }
        if (preference != null) {
            SettingSwitchPreference switchPref = (SettingSwitchPreference) preference;
            // This runs after OK as well as after Cancel or Back, so a found switch is told false
            // on every dismissal.
            switchPref.onStateChanged(false);
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Intent votedIntent = new Intent(".RESULT_ACTION", Uri.parse("content://result_uri"));
        votedIntent.putExtra("HH", hourOfDay);
        votedIntent.putExtra("MM", minute);
        resultListener.onResult(isWeight?requestCodeWeight:requestCodeHour, Activity.RESULT_OK, votedIntent);
    }
}
