/*
 * Shows a dialog with a number picker for the daily calorie goal, from 100 to 10000 kcal in steps
 * of 100. onAttach binds the host activity as the result listener. onCreateDialog reads the stored
 * goal from WatchSettings and sets up the picker. The OK button writes the new goal back and
 * passes it to that listener. Scrolling the picker updates the kcal label through onValueChange,
 * and each dismissal asks the calorie switch preference on the settings screen to turn off.
 */
package com.pelvador.ilife.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilib.WatchSettings;

public class SettingGoalCaloriesFragment extends DialogFragment implements NumberPicker.OnValueChangeListener, NumberPicker.Formatter {
    /**
     * Index 1 is read as the picker maximum and index 2 as the minimum. Each picker position is
     * worth 100 kcal, so positions 1 to 100 cover 100 to 10000 kcal.
     */
    public static final int[] range = new int[]{1, 100, 1};
    public static int requestCode = 1301;
    public int selectedValue = 0;
    OnCaloriesResultListener resultListener;
    private final int defaultValue = 0;
    private final String tag = SettingGoalCaloriesFragment.class.getSimpleName();
    /**
     * Set by the OK button just before returnResult, which clears it again, so a result is sent
     * once per OK press.
     */
    private boolean pending = false;
    private int maxValue, minValue, value;
    private NumberPicker picker;
    private Preference goalPreference;

    public interface OnCaloriesResultListener {
        public void onResult(int requestCode, int resultCode, Intent data);
    }

    public interface OnCaloriesSwitchListener {
        public void onStateChanged(Boolean isEnable);
    }

    /**
     * Packs the chosen kcal value into an Intent under "goal_calories" and passes it with
     * requestCode and RESULT_OK to the activity bound in onAttach.
     */
    private void returnResult(int calories) {
        if (pending) {
            pending = false;
            Intent data = new Intent(".RESULT_ACTION", Uri.parse("content://result_uri"));
            data.putExtra("goal_calories", calories);
            resultListener.onResult(requestCode, Activity.RESULT_OK, data);
        }
    }

    /**
     * Turns a picker position into label text, for example position 5 gives "500" followed by the
     * kcal string.
     */
    private String formatLabel(int value) {
        return value * 100 + " " + getActivity().getResources().getString(R.string.kcal);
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

        // The host activity must implement OnCaloriesResultListener. Otherwise attaching fails
        // with a ClassCastException whose message is the activity's toString().
        try {
            resultListener = (OnCaloriesResultListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dlg_number_picker, null);

        picker = layout.findViewById(R.id.number_picker_view);

        TextView label = layout.findViewById(R.id.steps_view);

        // Stored goal is scaled by 1000; the picker works in steps of 100
        value = WatchSettings.getInstance(getActivity()).getGoalCalories() / 1000;
        // Example: a stored 500000 becomes 500 after the first division and position 5 after this
        // one.
        value /= 100;

        maxValue = range[1];
        minValue = range[2];

        // Clamping keeps the start position inside the picker bounds. A stored 0 ends up at
        // position 1, which is 100 kcal.
        if(value < minValue)
            value = minValue;

        if(value > maxValue)
            value = maxValue;

        picker.setMaxValue(maxValue);
        picker.setMinValue(minValue);
        picker.setValue(value);
        picker.setOnValueChangedListener(this);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // value is only changed by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        label.setText(formatLabel(picker.getValue()));

        // One displayed label per position, 100 in all. The picker needs at least maxValue -
        // minValue + 1 entries.
        String[] nums = new String[maxValue - minValue + 1];

        for(int i=minValue; i<=maxValue; i++)
        {
            // Index i-1 lines up with position i because minValue is 1. For example, position 37
            // shows "3700".
            nums[i-1] = String.valueOf(i*100);
        }
        picker.setDisplayedValues(nums);
        formatLabel(picker.getValue());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.set_goal_calories_title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        WatchSettings watchSettings = WatchSettings.getInstance(getActivity());
                        // The position is scaled back to kcal, and that is scaled by 1000 again
                        // for storage. Position 5 gives 500 kcal, stored as 500000.
                        int tick = picker.getValue() * 100;
                        if (watchSettings != null)
                            watchSettings.setGoalCalories(tick * 1000);

                        pending = true;

                        returnResult(tick);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        // Back dismisses the dialog, and returning false still lets the default
                        // key handling run.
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

        // The goalPreference field is used if set. Otherwise the switch is looked up on the
        // SettingsFragment found by its tag, and the cast to SettingSwitchPreference expects that
        // type.
        Preference preference = goalPreference;
        if (preference == null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                SettingsFragment settingsFragment = (SettingsFragment) mainActivity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.tag);
                preference = settingsFragment.findPreference("setting_goal_calories_switch");
            }
        }
        if (preference != null)
            ((SettingSwitchPreference) preference).onStateChanged(Boolean.FALSE);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // The label is found through the dialog each time. The new text is taken from the
        // fragment's own picker, so the label follows every scroll step.
        View view = getDialog().findViewById(R.id.steps_view);
        if (view == null)
            return;
        TextView label = (TextView) view;
        label.setText(formatLabel(this.picker.getValue()));
    }
}
