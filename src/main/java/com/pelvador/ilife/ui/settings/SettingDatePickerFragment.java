/*
 * Dialog fragment for picking a birth date. The host activity must implement ResultListener, which
 * is checked on attach. The dialog starts at the year, month and day fields, and the latest date
 * it allows is one year before today. Only the OK button sets dateSelected and sends the picked
 * date to the activity as intent extras, with REQUEST_CODE and RESULT_OK. Every dismissal tells
 * the age preference false: either the preference that was set, or one found through the settings
 * fragment in MainActivity.
 */
package com.pelvador.ilife.ui.settings;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.DatePicker;

import androidx.fragment.app.FragmentManager;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SettingDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, DialogInterface.OnClickListener {
    /**
     * The starting date is January 1 of SetDayPreference's default year, since months count from 0
     * here as in Calendar.
     */
    int year = SetDayPreference.defaultBirthYear();
    int month = 0;
    int day = 1;
    /**
     * Once set by OK it stays true for the life of this fragment.
     */
    public boolean dateSelected = false;
    public static int REQUEST_CODE = 1141;
    ResultListener resultListener;
    SetDayPreference preference;

    /**
     * Expects at least three entries: year, zero-based month and day. It must be called before
     * onCreateDialog, which reads the fields.
     */
    public void setDate(int[] date)
    {
        year = date[0];
        month = date[1];
        day = date[2];
    }

    public void setPreference(SetDayPreference preference)
    {
        this.preference = preference;
    }

    public interface ResultListener {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    public interface ValueListener {
        void onValueChanged(Boolean flag);
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as the listener for date results
            resultListener = (ResultListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " (SettingDatePickerFragment) must implement OnArticleSelectedListener");
        }
    }

    public void onClick(DialogInterface dialog, int which) {
        // Only OK does something here. Cancel sends no result, and the dismissal is handled in
        // onDismiss.
        if( which == DialogInterface.BUTTON_POSITIVE ) {
            dateSelected = true;
            // The cast holds because onCreateDialog always builds a SettingDatePickerDialog with
            // this fragment as its button listener.
            DatePicker dp = ((SettingDatePickerDialog)dialog).getDatePicker();
            // Sends the date currently on the picker and leaves the year, month and day fields
            // unchanged.
            onDateSet(dp, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        SettingDatePickerDialog dialog = new SettingDatePickerDialog(getActivity(), this, year, month, day);
        dialog.setTitleText(getResources().getString(R.string.enter_birth));
        // Stops the picker's child views from taking focus.
        dialog.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        // Replacing both buttons with this fragment as listener routes OK through onClick, which
        // sets dateSelected before onDateSet runs.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok), this);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), this);

        Calendar calendar = Calendar.getInstance();
        // These locals shadow the fields and hold today's date.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // If today is day D of month M in year Y, the latest date allowed is day D of month M in
        // year Y-1. On February 29, the lenient GregorianCalendar rolls the non-leap year's date
        // to March 1.
        dialog.getDatePicker().setMaxDate(new GregorianCalendar(year-1, month, day).getTimeInMillis());

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode ==
                        android.view.KeyEvent.KEYCODE_BACK) {
                    // Back closes the dialog here, and returning false leaves the key event
                    // unconsumed.
                    dialog.dismiss();
                    return false;
                }
                else
                    return false;
            }
        });


        return dialog;
    }

    public void onDateSet(DatePicker dp, int year, int month, int day) {
        // Calls that do not come through OK are ignored, so no result is sent before OK has been
        // pressed.
        if( dateSelected ) {
            // sent back date parameters to the setting activity
            Intent intent = new Intent(".RESULT_ACTION", Uri.parse("content://result_uri"));
            // The month is zero-based, as the DatePicker returns it.
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            resultListener.onResult(REQUEST_CODE, Activity.RESULT_OK, intent);
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // A preference given with setPreference takes priority over the lookup below.
        if( preference != null) {
            preference.onValueChanged(false);
        } else {

            // The lookup assumes the host is MainActivity. With no activity, manager, fragment or
            // preference it just returns without notifying anything.
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null)
                return;
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (fragmentManager == null)
                return;

            SettingsFragment fragment = (SettingsFragment) fragmentManager.findFragmentByTag(SettingsFragment.tag);
            if (fragment == null)
                return;

            // The age preference is found by its key and cast to SetDayPreference.
            Preference pref = fragment.findPreference("setting_profile_age");
            if( pref != null )
                ((SetDayPreference)pref).onValueChanged(false);
        }
    }

}
