/*
 * Lets the user choose a stride length, either a value computed from the profile's gender and age
 * or a manual value from a NumberPicker, and reports the choice to a parent fragment or host
 * activity implementing StrideLengthListener. onCreateDialog reads the WatchSettings profile,
 * derives computedValue and the picker range from it, and wires two buttons, two checked views and
 * the picker to the shared value and useComputed fields. setUseComputed keeps the two checks
 * mutually exclusive, and OK passes on the current value and flag.
 */
package com.pelvador.ilife.ui.workout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilife.R;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.CalorieCalculator;

public class StrideLengthDialogFragment extends DialogFragment {

    /**
     * Logging tag
     */
    private static final String TAG = StrideLengthDialogFragment.class.getSimpleName();

    /**
     * Caps the picker maximum, which is otherwise computedValue plus d_LENGTH_DIFF.
     */
    private static final int d_MAX_LENGTH = 254;
    private static final int d_LENGTH_DIFF = 50;
    private View view;
    private AlertDialog dialog;
    private CheckedTextView computedCheck;
    private NumberPicker picker;
    private CheckedTextView manualCheck;
    /**
     * value is what OK reports: computedValue in computed mode, otherwise the last picker value.
     */
    private int computedValue;
    private int value;
    private boolean useComputed;
    private WatchSettings profile;

    public interface StrideLengthListener {
        void onConfirmed(int value, boolean isComputed);
        void onCancelled();
    }

    /**
     * Create a new instance with empty arguments
     */
    public static StrideLengthDialogFragment newInstance() {
        // No arguments are read; all state comes from WatchSettings when the dialog is built.
        StrideLengthDialogFragment f = new StrideLengthDialogFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * Notify the listener that the input value was cancelled
     */
    private void notifyCancelled() {
        StrideLengthListener listener;
        // The parent fragment takes precedence; with no listener the cancel is dropped.
        if ((getParentFragment() instanceof StrideLengthListener)) {
            listener = (StrideLengthListener) getParentFragment();
        } else {
            if ((getActivity() instanceof StrideLengthListener)) {
                listener = (StrideLengthListener) getActivity();
            } else {
                return;
            }
        }
        listener.onCancelled();
    }

    /**
     * Notify the listener that the input value was confirmed
     */
    private void notifyConfirmed() {
        StrideLengthListener listener;
        if ((getParentFragment() instanceof StrideLengthListener)) {
            listener = (StrideLengthListener) getParentFragment();
        } else {
            if ((getActivity() instanceof StrideLengthListener)) {
                listener = (StrideLengthListener) getActivity();
            } else {
                return;
            }
        }
        // Sends the fields as they stand, so whatever was selected last before OK is reported.
        listener.onConfirmed(value, useComputed);
    }

    /**
     * Compute the default stride length based on gender and age
     */
    private int computeDefaultStride() {

        // Any gender string other than "male", ignoring case, is treated as not male.
        boolean isMale = (profile.getProfileGender().equalsIgnoreCase("male"));

        // birthday must hold at least three elements, which are passed in order to calculateAge.
        int[] birthday = profile.getBirthday();
        int age = WatchSettings.calculateAge(birthday[0], birthday[1], birthday[2]);

        return CalorieCalculator.computeIndex(age, isMale);
    }

    /**
     * Select the manual option
     */
    private void selectManual() {
        // Does nothing when manual is already checked, so a repeated tap does not reset value;
        // otherwise value takes the picker's current number.
        if (!manualCheck.isChecked()) {
            setUseComputed(false);
            value = picker.getValue();
        }
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Select the computed option
     */
    private void selectComputed() {
        // Switching back sets value to computedValue; the picker keeps showing the manual number.
        if (!computedCheck.isChecked()) {
            setUseComputed(true);
            value = computedValue;
        }
    }

    /**
     * Build the dialog with the computed and manual stride options
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();

        PreferenceManager.getDefaultSharedPreferences(activity);
        profile = WatchSettings.getInstance(activity);

        // The initial mode comes from isAutoHr and the manual default from getMaxHr; value follows
        // whichever mode is active.
        useComputed = profile.isAutoHr();
        computedValue  = computeDefaultStride();
        int selectValue = profile.getMaxHr();
        value = (useComputed) ? computedValue : selectValue;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.SAMMI_V55_STRIDE_TITLE).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyConfirmed();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyCancelled();
            }
        });

        view = getActivity().getLayoutInflater().inflate(R.layout.strideheight_dialog, null);

        TextView pickerView = (TextView) view.findViewById(R.id.strideLabel);
        pickerView.setText(String.format("%d %s", computedValue, getString(R.string.SAMMI_V55_LENGTH)));

        Button computedButton = (Button) view.findViewById(R.id.autoOptButton);
        // For each option, the button and the checked view call the same handler.
        computedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectComputed();
            }
        });

        Button manualButton = (Button) view.findViewById(R.id.manualOpt);
        manualButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectManual();
            }
        });

        computedCheck = (CheckedTextView) view.findViewById(R.id.autoOptCheck);
        // Initial check states mirror useComputed, so exactly one of the two starts checked.
        computedCheck.setChecked(useComputed);
        computedCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectComputed();
            }
        });

        manualCheck = (CheckedTextView) view.findViewById(R.id.manualOptCheck);
        manualCheck.setChecked(!useComputed);
        manualCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectManual();
            }
        });

        // picker range is derived from the computed stride value
        int min = (int) ((float) computedValue * 0.9f + 0.5f);
        // Example: with computedValue 70, min is 63 (63.5 truncated) and max is 120; with 220, max
        // would be 270 and is capped to 254.
        int max = computedValue + d_LENGTH_DIFF;
        max = (max > d_MAX_LENGTH) ? d_MAX_LENGTH : max;

        picker = (NumberPicker) view.findViewById(R.id.lengthPicker);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // The picker starts at the stored manual value even in computed mode; the change listener
        // is attached afterwards, so this initial set does not switch to manual.
        picker.setValue(selectValue);

        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Any scroll switches to manual mode and takes the new number directly.
                setUseComputed(false);
                value = newVal;
            }
        });

        builder.setView(view);

        dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Set the useComputed state
     */
    private void setUseComputed(boolean computed) {
        // Updates only the checks and the flag; callers set value themselves.
        computedCheck.setChecked(computed);
        manualCheck.setChecked(!computed);
        useComputed = computed;
    }
}
