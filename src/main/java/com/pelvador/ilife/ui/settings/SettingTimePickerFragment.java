/*
 * Hosts a SettingTimePickerDialog in a DialogFragment and reports the chosen time to the host
 * activity. setTime seeds the hour and minute before onCreateDialog builds the dialog, using the
 * system's 12- or 24-hour setting. This fragment is both the dialog's OnTimeSetListener and its
 * button listener. onTimeSet packs the hour and minute into an Intent for the activity's
 * OnTimeResultListener. Each dismissal asks the reminder switch preference on the settings screen
 * to turn off.
 */
package com.pelvador.ilife.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.TimePicker;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;

public class SettingTimePickerFragment extends DialogFragment implements SettingTimePickerDialog.OnTimeSetListener, Dialog.OnClickListener {
    int hour = 0, minute = 0;
    TimePicker timePicker = null;
    public static int requestCode = 1202;
    public boolean timeSet = false;
    Preference switchPreference;

    OnTimeResultListener resultListener;
    public interface OnTimeResultListener {
        public void onResult(int requestCode, int resultCode, Intent data);
    }

    public interface OnReminderSwitchListener {
        public void onStateChanged(Boolean isEnable);
    }

    /**
     * times[0] is the hour and times[1] is the minute. This only affects the dialog if it is
     * called before onCreateDialog runs.
     */
    public void setTime(int[] times) {
        hour = times[0];
        minute = times[1];
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement OnTimeResultListener, or attaching fails with a
            // ClassCastException.
            resultListener = (OnTimeResultListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " (SettingDatePickerFragment) must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button reports a time, and the negative button falls through without
        // action.
        if (which == Dialog.BUTTON_POSITIVE) {
            timeSet = true;
            final SettingTimePickerDialog tpDialog = (SettingTimePickerDialog) dialog;
            TimePicker timePicker = tpDialog.getTimePicker();
            // Falls back to looking the picker up by id if the dialog returns none.
            if (timePicker == null)
                timePicker = tpDialog.findViewById(R.id.time_picker_view);
            onTimeSet(this.timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(getActivity());
        // This fragment is passed as the OnTimeSetListener, so notifyTimeSet in the dialog ends up
        // in onTimeSet below.
        final SettingTimePickerDialog dialog = new SettingTimePickerDialog(getActivity(), this, hour, minute, is24HourFormat);
        dialog.setTitle(R.string.set_time_title);
        dialog.getTimePicker().setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        // Both buttons route to this fragment's onClick, so the negative button only closes the
        // dialog.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok), this);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), this);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Back dismisses the dialog, and returning false lets default key handling
                // continue.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            }

        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Reset the reminder switch in the settings screen
        Preference sw = switchPreference == null ? null : switchPreference;
        // Without a stored preference, the switch is looked up on the SettingsFragment found by
        // its tag. The cast below expects a SettingSwitchPreference.
        if (sw == null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                SettingsFragment settingsFragment = (SettingsFragment) mainActivity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.tag);
                sw = settingsFragment.findPreference("setting_goal_reminder_b");
            }
        }
        if (sw != null)
            ((SettingSwitchPreference) sw).onStateChanged(Boolean.FALSE);
    }

    @Override
    public void onTimeSet(TimePicker view, int inputHour, int inputMinute) {
        // The hour is stored under "HH" and the minute under "MM", both as ints. They go out with
        // requestCode and RESULT_OK to the activity bound in onAttach.
        Intent data = new Intent(".RESULT_ACTION", Uri.parse("content://result_uri"));
        data.putExtra("HH", inputHour);
        data.putExtra("MM", inputMinute);
        resultListener.onResult(requestCode, Activity.RESULT_OK, data);
    }
}
