/*
 * Shows a number picker dialog whose range, scale, title and storage target are picked by a key
 * string passed in through newInstance. "STEP" edits the daily step goal, "MOVE REMINDER" edits a
 * reminder time in minutes, and three brightness keys edit sensitivity levels. The OK button
 * stores the scaled value in WatchSettings. It then reports the value either to the activity's
 * OnStepsResultListener, for steps and move reminder, or to an OnValueSelectedListener parent or
 * activity, for brightness. On dismissal, the steps or move reminder switch preference is asked to
 * turn off, while brightness modes leave preferences untouched.
 */
package com.pelvador.ilife.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilib.WatchSettings;

public class SettingNumberPickerFragment extends androidx.fragment.app.DialogFragment implements NumberPicker.OnValueChangeListener, NumberPicker.Formatter {
    public static final String TAG = SettingNumberPickerFragment.class.getSimpleName();
    public static int requestCode = 1302;
    public static int moveRequestCode = 1303;
    public int selected = 0;
    private final int defaultStep = 100;
    private final int defaultUnit = 15;
    /**
     * unit is the scale between a picker position and the stored value. onCreateDialog sets it
     * again for each key.
     */
    private int maxValue, minValue, value, unit = 100;
    OnStepsResultListener resultListener;
    private String key = "";
    private final int defaultValue = 0;
    private final int maxIndex = 31;
    /**
     * Unit, maximum position and minimum position for the "STEP" key, giving 1000 to 100000 steps
     * in steps of 100.
     */
    private final int[] presets = new int[]{100, 1000, 10};
    private boolean pending = false;
    private NumberPicker picker;
    private Preference preference;

    public interface OnStepsResultListener {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    public interface OnStepsSwitchListener {
        void onStateChanged(Boolean isEnable);
    }

    public interface OnValueSelectedListener {
        void onValueSelected(int value, String key);
    }

    /**
     * The parent fragment is tried first, then the activity. If neither implements
     * OnValueSelectedListener, the value is dropped without error.
     */
    private void notifyCaller(int value) {
        Object fragment = getParentFragment();
        if (!(fragment instanceof OnValueSelectedListener)) {
            fragment = getActivity();
            if (!(fragment instanceof OnValueSelectedListener))
                return;
        }

        OnValueSelectedListener listener = (OnValueSelectedListener) fragment;
        listener.onValueSelected(value, key);
    }

    /**
     * True only for the three brightness keys, compared case-insensitively. These keys hide the
     * label, tag the fifth entry and use notifyCaller in place of returnSteps.
     */
    private boolean canShowCat() {
        return (key.equalsIgnoreCase("BRIGHT_SPORT") || key.equalsIgnoreCase("BRIGHT_TIME") || key.equalsIgnoreCase("BRIGHT_OTHER"));
    }

    /**
     * The key travels in the arguments under "KEY" so it survives recreation. onCreateDialog reads
     * it from there, so instances need these arguments.
     */
    public static SettingNumberPickerFragment newInstance(String key) {
        Log.v(TAG, "newInstance" + " key = " + key);
        SettingNumberPickerFragment fragment = new SettingNumberPickerFragment();

        Bundle args = new Bundle();
        args.putString("KEY", key);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing unless the OK button has just set pending. Move reminder results use
     * moveRequestCode with the extra "move_time", and all other keys use requestCode with
     * "goal_steps".
     */
    private void returnSteps(int steps) {
        if (!pending)
            return;

        pending = false;

        int rc = requestCode;
        String extra = "goal_steps";
        if (key.equalsIgnoreCase("MOVE REMINDER")) {
            rc = moveRequestCode;
            extra = "move_time";
        }

        Intent data = new Intent(".RESULT_ACTION", Uri.parse("content://result_uri"));
        data.putExtra(extra, steps);
        resultListener.onResult(rc, Activity.RESULT_OK, data);
    }

    /**
     * The number comes from the picker's current position times unit, not from the argument.
     * Position 80 with unit 100 gives "8000" plus the steps string, and move reminder uses the
     * short minute string in place of the steps string.
     */
    public String formatLabel(int value) {
        Resources resources = getActivity().getResources();
        String txt = resources.getString(R.string.steps);
        if (key.equalsIgnoreCase("MOVE REMINDER"))
            txt = resources.getString(R.string.minute_short);

        return unit * picker.getValue() + " " + txt;
    }

    public String format(int value) {
        String tmpStr = new String();
        String strFormat = "%d";
        tmpStr = String.format(strFormat, value*10);
        return tmpStr;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnStepsResultListener, or attaching fails with a
            // ClassCastException.
            resultListener = (OnStepsResultListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dlg_number_picker, null);

        picker = layout.findViewById(R.id.number_picker_view);
        TextView label = layout.findViewById(R.id.steps_view);

        WatchSettings watchSettings = WatchSettings.getInstance(getActivity());

        Bundle args = getArguments();
        key = args.getString("KEY");

        // These defaults, unit 1 and positions 1 to 10, apply to the brightness keys. They also
        // apply to any other key, whose value keeps what the field held, 0 on a new instance, and
        // so clamps to 1.
        unit = 1;
        maxValue = 10;
        minValue = 1;

        String title = getActivity().getResources().getString(R.string.set_steps_title);
        if (key.equalsIgnoreCase("STEP")) {
            unit = presets[0];
            value = watchSettings.getGoalSteps();
            maxValue = presets[1];
            minValue = presets[2];
        } else if (key.equalsIgnoreCase("MOVE REMINDER")) {
            title = getActivity().getResources().getString(R.string.set_daily_reminder_title);
            unit = defaultUnit;
            value = watchSettings.getMoveReminderTime();
            // Move reminder uses positions 2 to 8 with unit 15, which is 30 to 120 minutes.
            maxValue = 8;
            minValue = 2;
        } else if (key.equalsIgnoreCase("BRIGHT_SPORT")) {
            title = getActivity().getResources().getString(R.string.set_sensitivity);
            value = watchSettings.getBrightSport();
        } else if (key.equalsIgnoreCase("BRIGHT_TIME")) {
            title = getActivity().getResources().getString(R.string.set_sensitivity_alert);
            value = watchSettings.getBrightTimeLevel();
        } else if (key.equalsIgnoreCase("BRIGHT_OTHER")) {
            title = getActivity().getResources().getString(R.string.set_sensitivity_alert);
            value = watchSettings.getBrightOtherLevel();
        }

        // Converts the stored value to a position. For example, 8000 steps with unit 100 gives 80,
        // and 45 minutes with unit 15 gives 3; a remainder is dropped.
        value /= unit;

        // Clamping keeps the start position inside the range. For example, 500 steps gives 5,
        // which is raised to 10.
        if (value < minValue)
            value = minValue;

        if (value > maxValue)
            value = maxValue;

        picker.setMaxValue(maxValue);
        picker.setMinValue(minValue);
        picker.setValue(value);
        picker.setOnValueChangedListener(this);
        // Blocking descendant focus keeps the inner text field from taking focus, so values are
        // only chosen by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        label.setText(formatLabel(picker.getValue() * unit));

        if (canShowCat()) {
            label.setVisibility(View.INVISIBLE);
        } else {
            label.setVisibility(View.VISIBLE);
        }

        String[] nums = new String[maxValue - minValue + 1];
        // Entry i-1 shows the value of position i + minValue - 1. For "STEP" there are 991
        // entries, from 1000 to 100000, and for move reminder there are 7, from 30 to 120.
        for (int i = 1; i <= maxValue - minValue + 1; i++) {
            // The fifth brightness level is labelled with an extra description
            if (canShowCat() && i == 5) {
                nums[i-1] = String.format("%d (%s)", (i + minValue - 1) * unit,
                        getActivity().getResources().getString(R.string.field));
            } else {
                nums[i-1] = String.valueOf((i + minValue - 1) * unit);
            }
        }
        picker.setDisplayedValues(nums);
        formatLabel(picker.getValue() * unit);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        WatchSettings watchSettingss = WatchSettings.getInstance(getActivity());
                        // The position is scaled back to the stored unit before it is saved. For
                        // example, position 3 in move reminder mode becomes 45 minutes.
                        int tick = picker.getValue() * unit;

                        if (watchSettingss != null) {
                            if (key.equalsIgnoreCase("STEP"))
                                watchSettingss.setGoalSteps(tick);
                            else if (key.equalsIgnoreCase("MOVE REMINDER"))
                                watchSettingss.setMoveReminderTime(tick);
                            else if (key.equalsIgnoreCase("BRIGHT_SPORT"))
                                watchSettingss.setBrightSport(tick);
                            else if (key.equalsIgnoreCase("BRIGHT_TIME"))
                                watchSettingss.setBrightTime(tick);
                            else if (key.equalsIgnoreCase("BRIGHT_OTHER"))
                                watchSettingss.setBrightOther(tick);
                        }

                        // pending must be set before returnSteps, which sends nothing without it.
                        pending = true;
                        if (canShowCat()) {
                            notifyCaller(tick);
                        } else {
                            returnSteps(tick);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        // Back dismisses the dialog, and returning false lets default handling
                        // continue.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            arg0.dismiss();
                        }
                        return false;
                    }

                });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Brightness modes have no switch preference to reset.
        if (canShowCat()) {
            return;
        }

        Preference pref = null;
        if (preference != null)
            pref = preference;

        if (pref == null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                SettingsFragment settingsFragment = (SettingsFragment) mainActivity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.tag);
                // The steps goal switch is the default, and the move reminder key replaces it. The
                // cast below expects a SettingSwitchPreference.
                pref = settingsFragment.findPreference("setting_goal_steps_switch");

                if (key.equalsIgnoreCase("MOVE REMINDER"))
                    pref = settingsFragment.findPreference("setting_move_reminder");
            }
        }

        if (pref != null)
            ((SettingSwitchPreference) pref).onStateChanged(Boolean.FALSE);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Recomputes the label from the fragment's picker on every scroll step. The label is found
        // through the dialog, and nothing happens if it is not there.
        View view = getDialog().findViewById(R.id.steps_view);
        if (view == null)
            return;
        TextView label = (TextView) view;
        label.setText(formatLabel(this.picker.getValue() * unit));
    }
}
