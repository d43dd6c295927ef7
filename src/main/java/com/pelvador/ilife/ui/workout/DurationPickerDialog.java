/*
 * Shows a modal duration picker with an hours wheel (0 to 24) and a minutes wheel (0 to 59), plus
 * text labels that echo both. newInstance stores the starting duration in seconds and a title in
 * the arguments bundle. onCreateDialog splits the seconds into hours and minutes to set the
 * wheels. OK converts the wheels back to seconds and reports to the parent fragment or the
 * activity through DurationListener. Each wheel change runs updateDisplay to refresh the labels
 * and the OK button.
 */
package com.pelvador.ilife.ui.workout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilife.R;

public class DurationPickerDialog extends DialogFragment {
    private static final String TAG = DurationPickerDialog.class.getSimpleName();

    private static final String K_DEF = "nDef";
    private static final String K_TITLE = "sTitle";

    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private AlertDialog dialog;
    private View dialogView;
    private TextView hoursText;
    private TextView minutesText;

    // Data Members
    private int defaultSeconds;
    private String title;

    public interface DurationListener {
        void onDurationSelected(int seconds);
        void onDurationCancelled();
    }

    public DurationPickerDialog() {
        setRetainInstance(true);
    }

    /**
     * Rewrites both labels from the wheels and disables OK only when hours and minutes are both
     * zero.
     */
    private void updateDisplay() {
        hoursText.setText(String.valueOf(hourPicker.getValue()));
        minutesText.setText(String.valueOf(minutePicker.getValue()));

        // Disable positive button if both values are 0
        boolean enabledOkButton = (hourPicker.getValue()>0 || minutePicker.getValue()>0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabledOkButton);
    }

    /**
     * Looks first for a DurationListener in the parent fragment, then in the activity; if neither
     * implements it, the cancel is silently dropped.
     */
    private void notifyCancelled() {
        Object listener = getParentFragment();
        if (!(listener instanceof DurationListener)) {
            listener = getActivity();
            if (!(listener instanceof DurationListener))
                return;
        }
        ((DurationListener)listener).onDurationCancelled();
    }

    /**
     * Uses the same lookup order as notifyCancelled, so a parent fragment listener takes priority
     * over the activity.
     */
    private void notifyDurationSelected(int seconds) {
        Object listener = getParentFragment();
        if (!(listener instanceof DurationListener)) {
            listener = getActivity();
            if (!(listener instanceof DurationListener))
                return;
        }
        ((DurationListener)listener).onDurationSelected(seconds);
    }

    /**
     * Both values go into the arguments bundle, so they are still available when the framework
     * recreates the fragment.
     */
    public static DurationPickerDialog newInstance(int defSeconds, String title) {
        DurationPickerDialog frag = new DurationPickerDialog();
        Bundle args = new Bundle();
        args.putInt(K_DEF, defSeconds);
        args.putString(K_TITLE, title);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // Needs arguments from newInstance; with none, getArguments() returns null and this
        // throws.
        defaultSeconds = getArguments().getInt(K_DEF);
        title = getArguments().getString(K_TITLE);

        // On create the dialog
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Converts to whole seconds, e.g. 1 hour and 30 minutes give 3600 + 1800 =
                        // 5400; seconds are always a multiple of 60.
                        int seconds = hourPicker.getValue()*60*60 + minutePicker.getValue() * 60; 
                        notifyDurationSelected(seconds);

                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        notifyCancelled();
                    }
                })
                .create();
        
        // Inflate the picker layout
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_duration_picker, null);
        hoursText = (TextView)dialogView.findViewById(R.id.hours);
        minutesText = (TextView)dialogView.findViewById(R.id.minutes);

        // Drops any leftover seconds, e.g. 5430 gives 1 hour, then (5430 - 3600) / 60 = 30
        // minutes, and the final 30 seconds are lost.
        int hours = defaultSeconds/60/60;
        int minutes = (defaultSeconds-hours*60*60)/60;
        
        hourPicker = (NumberPicker)dialogView.findViewById(R.id.numberPickerHour);
        hourPicker.setMinValue(0);
        // With 24 hours and 59 minutes allowed, the largest result is 89940 seconds.
        hourPicker.setMaxValue(24);
        hourPicker.setValue(hours);
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDisplay();
            }
        });

        minutePicker = (NumberPicker)dialogView.findViewById(R.id.numberPickerMinute);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(minutes);
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDisplay();
            }
        });

        // Sets the labels directly rather than through updateDisplay, since the positive button is
        // not created until the dialog is shown; OK therefore starts enabled until a wheel change
        // runs updateDisplay.
        hoursText.setText(String.valueOf(hours));
        minutesText.setText(String.valueOf(minutes));

        dialog.setView(dialogView);
        this.dialog = dialog;

        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
    
    /**
     * Adds nothing to the saved state; the default and the title come back from the arguments
     * bundle in onCreateDialog.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
         super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    

}
