/*
 * Shows a one-column NumberPicker dialog whose positions map to real values according to the
 * picker tag in its arguments, and reports the confirmed value to whichever parent fragment or
 * host activity implements NumberPickerListener. A factory stores the tag, the default, the title,
 * the unit and an optional extra value or metric flag. onCreateDialog reads them back, builds the
 * display strings and the starting position, and wires the OK, Cancel, value-change and show
 * callbacks. The position-to-value mapping appears both in updateValueText for the live preview
 * and in the OK handler for the result, so the two must change together. For d_PICKER_ALT_SELECT,
 * OK is enabled only while the value stays on the allowed side of a stored alert limit.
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
import com.pelvador.ilife.ui.DeviceUtils;

public class NumberPickerDialogFragment extends DialogFragment {

    /**
     * Logging tag
     */
    private static final String TAG = NumberPickerDialogFragment.class.getSimpleName();

    /**
     * Picker tags select the mapping: the ALT and HEART limits step by 100, SPEED by 1,
     * PRESSURE_HIGH uses a two-step decimal scale and ALT_SELECT counts from 30; the preview and
     * the OK handler show and return the raw position for any other tag.
     */
    private static final int d_PICKER_ALT_LIMIT = 17;
    private static final int d_PICKER_HEART_LIMIT = 18;
    private static final int d_PICKER_PRESSURE_HIGH = 19;
    private static final int d_PICKER_SPEED = 20;
    private static final int d_PICKER_ALT_SELECT = 21;

    private TextView valueView;
    /**
     * Read from "nDef"; it is 0 for a fragment built by newMetricInstance, because that key is
     * then absent.
     */
    private int defaultValue;
    private String title;
    private String unit;
    private int pickerTag;
    /**
     * Only read for d_PICKER_ALT_SELECT: 0 selects the check against heartRateAlertMin, any other
     * value the check against heartRateAlertMax. It is 0 unless the fragment came from
     * newInstanceWithExtra.
     */
    private int extraValue;
    private float defaultFloat;
    private boolean metric;
    /**
     * Set in onCreateDialog and read later by the callbacks; updateValueText needs both picker and
     * valueView, and updateConfirmEnabled needs dialog.
     */
    private NumberPicker picker;
    private View view;
    private AlertDialog dialog;
    /**
     * Rebuilt on every onCreateDialog; formatValueLabel reads it for each ALT_SELECT entry, so it
     * must be assigned before those labels are built.
     */
    private DeviceUtils.ThresholdTable valueSet;
    /**
     * Loaded lazily on the first confirm check and reused after that.
     */
    private WorkoutPreferences limits;

    /**
     * onValueSet receives the converted value, not the picker position; both calls carry the tag
     * so one listener can serve several pickers.
     */
    public interface NumberPickerListener {
        void onValueSet(int pickerTag, float value);
        void onCancelled(int pickerTag);
    }

    /**
     * Retain instance after device rotations
     */
    public NumberPickerDialogFragment() {
        // The instance is retained across configuration changes, but onCreateDialog still re-reads
        // every argument-backed field each time it runs.
        setRetainInstance(true);
    }

    /**
     * Check if the value is allowed and enable the confirm button accordingly
     */
    private void updateConfirmEnabled(int value) {
        if (limits == null)
            limits = WorkoutPreferences.load(getActivity());

        boolean enable = true;

        // Example: with heartRateAlertMin 100 and extraValue 0, a value of 100 disables OK and 101
        // enables it; every other tag leaves OK enabled.
        if (pickerTag == d_PICKER_ALT_SELECT) {
            if (extraValue == 0)
                enable = (value > limits.heartRateAlertMin);
            else
                enable = (value < limits.heartRateAlertMax);
        }

        // getButton returns the button only once the dialog has been shown, which is why the first
        // call comes from the show listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
    }

    /**
     * Update the temporary display value of the numberpicker dialog based on the picker tag.
     * @param pickerTag - The picker tag assigned to this picker instance via arguments
     */
    private void updateValueText(int pickerTag) {
        // Mirrors the OK handler's conversion so the preview matches what will be reported; for
        // example, position 25 with an ALT or HEART limit tag shows 2500.
        int value = picker.getValue();
        switch (pickerTag) {
            case d_PICKER_ALT_LIMIT:
            case d_PICKER_HEART_LIMIT:
                value *= 100;
                valueView.setText(String.valueOf(value));
                break;
            case d_PICKER_PRESSURE_HIGH:
                valueView.setText(String.format("%.1f", convertValue(value)));
                break;
            case d_PICKER_SPEED:
                value *= 1;
                valueView.setText(String.valueOf(value));
                break;
            // Position p maps to p - 1 + 30, so position 1 is 30 and position 191 is 220; the
            // confirm check runs before the text changes.
            case d_PICKER_ALT_SELECT:
                value -= 1;
                value *= 1;
                value += 30;
                updateConfirmEnabled(value);
                valueView.setText(String.valueOf(value));
                break;
            default:
                valueView.setText(String.valueOf(value));
                break;
        }
    }

    /**
     * Convert a picker position into its decimal value
     */
    private float convertValue(float value) {
        // Positions 1 to 10 step by 0.1, so 5 gives 0.5; from 11 the step is 0.5 starting at 1.5,
        // so 11 gives 1.5 and 12 gives 2.0, matching the strings built in onCreateDialog.
        if (value > 10) {
            return ((value - 10) * 0.5f) + 1.0f;
        } else {
            return value * 0.1f;
        }
    }

    /**
     * Signal the parent fragment or host activity implementing the listener that the dialog was cancelled.
     */
    private void notifyCancelled(int pickerTag) {
        NumberPickerListener listener;
        // The parent fragment takes precedence over the activity; if neither implements the
        // listener, the cancel is dropped silently.
        if ((getParentFragment() instanceof NumberPickerListener)) {
            listener = (NumberPickerListener) getParentFragment();
        } else {
            if ((getActivity() instanceof NumberPickerListener)) {
                listener = (NumberPickerListener) getActivity();
            } else {
                return;
            }
        }
        listener.onCancelled(pickerTag);
    }

    /**
     * Signal the parent fragment or host activity implementing the listener that a value was set.
     */
    private void notifyValueSet(int pickerTag, float finalValue) {
        NumberPickerListener listener;
        // Same lookup order as notifyCancelled; with no listener the value is discarded.
        if ((getParentFragment() instanceof NumberPickerListener)) {
            listener = (NumberPickerListener) getParentFragment();
        } else {
            if ((getActivity() instanceof NumberPickerListener)) {
                listener = (NumberPickerListener) getActivity();
            } else {
                return;
            }
        }
        listener.onValueSet(pickerTag, finalValue);
    }

    /**
     * Factory method for this fragment's arguments - float default value and metric flag
     */
    public static NumberPickerDialogFragment newMetricInstance(int pickerTag, float value, String title, String unit, boolean isMetric) {
        // Stores the default as a float under "fDef"; "nDef" and "nExtra" stay unset and read back
        // as 0.
        NumberPickerDialogFragment f = new NumberPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("nTag", pickerTag);
        args.putFloat("fDef", value);
        args.putString("sTitle", title);
        args.putString("sUnit", unit);
        args.putBoolean("bMetric", isMetric);
        f.setArguments(args);
        return f;
    }

    /**
     * Factory method for this fragment's arguments - integer default value
     */
    public static NumberPickerDialogFragment newInstance(int pickerTag, int value, String title, String units) {
        // The metric flag reads back as false and the float default as 0 for fragments made here.
        NumberPickerDialogFragment f = new NumberPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("nTag", pickerTag);
        args.putInt("nDef", value);
        args.putString("sTitle", title);
        args.putString("sUnit", units);
        f.setArguments(args);
        return f;
    }

    /**
     * Factory method for this fragment's arguments - integer default value with an extra value
     */
    public static NumberPickerDialogFragment newInstanceWithExtra(int pickerTag, int value, String title, String units, int extra) {
        // The only factory that sets "nExtra", which ALT_SELECT uses to choose between the two
        // alert-limit checks.
        NumberPickerDialogFragment f = new NumberPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("nTag", pickerTag);
        args.putInt("nDef", value);
        args.putInt("nExtra", extra);
        args.putString("sTitle", title);
        args.putString("sUnit", units);
        f.setArguments(args);
        return f;
    }

    /**
     * Format a picker value, adding a label when it matches one of the configured thresholds.
     */
    public String formatValueLabel(int value) {
        // Thresholds are tested in order and the first hit wins: index 0 and index 5 must equal
        // the value exactly, and index 5 gets the none label; every other index matches its
        // threshold plus one. Example: with thresholds 90 and 110 at indices 0 and 1, the value 90
        // is labelled with 1 and 111 with 2. An empty table yields just the number.
        String suffix = null;
        for (int i = 0, j = valueSet.thresholds.size(); i < j; i++) {
            if (i == 0) {
                if (valueSet.thresholds.get(i).intValue() == value) {
                    suffix = String.format(" - %s %d", getString(R.string.SAMMI_V55_CUSTOMALTITUDEUNIT), (i + 1));
                    break;
                }
            } else if ((i) == 5) {
                if (valueSet.thresholds.get(i).intValue() == value) {
                    suffix = String.format(" - %s", getString(R.string.SAMMI_V55_ALTITUDENONE));
                    break;
                }
            } else if ((valueSet.thresholds.get(i).intValue() + 1) == value) {
                suffix = String.format(" - %s %d", getString(R.string.SAMMI_V55_CUSTOMALTITUDEUNIT), (i + 1));
                break;
            }
        }

        if (suffix != null)
            return String.format("%d%s", value, suffix);
        else
            return String.format("%d", value);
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
     * Build the picker dialog; the confirmed value is converted and passed to the listener.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();

        // Keys that the chosen factory did not set come back as 0, 0.0 or false.
        pickerTag = getArguments().getInt("nTag");
        defaultValue = getArguments().getInt("nDef");
        defaultFloat = getArguments().getFloat("fDef");

        title = getArguments().getString("sTitle");
        unit = getArguments().getString("sUnit");
        extraValue = getArguments().getInt("nExtra");
        metric = getArguments().getBoolean("bMetric");

        valueSet = DeviceUtils.createThresholdTable(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Starts from the raw position, which is what any tag outside the
                                // switch reports.
                                float finalValue = picker.getValue();

                                switch (pickerTag) {
                                    case d_PICKER_ALT_LIMIT:
                                        finalValue = picker.getValue();
                                        finalValue *= 100;
                                        break;

                                    case d_PICKER_HEART_LIMIT:
                                        finalValue = picker.getValue();
                                        finalValue *= 100;
                                        break;

                                    case d_PICKER_PRESSURE_HIGH:
                                        finalValue = convertValue((int)picker.getValue());
                                        break;

                                    case d_PICKER_SPEED:
                                        finalValue = picker.getValue();
                                        finalValue *= 1;
                                        break;

                                    case d_PICKER_ALT_SELECT:
                                        finalValue = picker.getValue();
                                        finalValue -= 1;
                                        finalValue *= 1;
                                        finalValue += 30;
                                        break;
                                }

                                notifyValueSet(pickerTag, (float)finalValue);
                            }
                        })
                .setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notifyCancelled(pickerTag);
                            }
                        });

        view = getActivity().getLayoutInflater().inflate(R.layout.numberpicker_dialog, null);

        TextView pickerView = (TextView) view.findViewById(R.id.pickerTitle);
        pickerView.setText(unit);

        valueView = (TextView)view.findViewById(R.id.pickerValue);

        String[] values = null;
        // Fallback start position for the ALT and HEART limits; the other branches overwrite it.
        int initPicker = defaultValue / 100;
        if (pickerTag == d_PICKER_PRESSURE_HIGH) {

            // The 18 entries span 0.1 to 5.0 and the 28 metric entries span 0.1 to 10.0; the first
            // ten step by 0.1, the rest by 0.5 from 1.5.
            int size = 18;
            if (metric) {
                size = 28;
            }
            values = new String[size];
            // Maps the default back to a position: 0.5 gives 5; 2.0 gives 1 + 10 = 11, then 12; a
            // default between 1.0 and 1.5, such as 1.2, truncates 9.4 to 9 and lands on position
            // 10, shown as 1.0.
            if (defaultFloat <= 1.0f) {
                initPicker = (int)(defaultFloat * 10.0f);
            }
            else {
                initPicker = (int)( (defaultFloat - 1.5f) / 0.5f + 10.0f );
                ++initPicker;
            }

            float intervalLow = 0.1f;
            float intervalHigh = 0.5f;
            for (int i=0; i< size; ++i) {
                if (i < 10)
                    values[i] = String.format("%.1f", ((i+1) * intervalLow));
                else {
                    values[i] = String.format("%.1f", 1.5f + ((i-10)* intervalHigh));
                }
            }
            // Temporary text; the show listener replaces it with the formatted value of the
            // selected position.
            valueView.setText(String.valueOf(defaultFloat));
        }
        else if (pickerTag == d_PICKER_ALT_SELECT) {
            int value = 0;
            // The 191 entries cover 30 to 220 inclusive, with entry index = value - 30; the +1
            // converts that to the one-based picker position, so a default of 60 starts at
            // position 31.
            values = new String[191];
            initPicker = (defaultValue - 30) / 1;
            ++initPicker;
            for (int i = 30, index = 0; i <= 220; i+=1, ++index) {
                value = i;
                values[index] = formatValueLabel(value);
            }

            valueView.setText(String.valueOf(defaultValue));
        }
        else {
            // count and interval stay 0 for a tag not listed below, which leaves the value array
            // empty.
            int count = 0;
            int interval = 0;
            switch (pickerTag) {
                // ALT_LIMIT offers 100 to 100000 in steps of 100, HEART_LIMIT 100 to 10000 and
                // SPEED 1 to 30; position p shows p times interval.
                case d_PICKER_ALT_LIMIT:
                    initPicker = defaultValue / 100;
                    count = 1000;
                    interval = 100;
                    break;

                case d_PICKER_HEART_LIMIT:
                    initPicker = defaultValue / 100;
                    count = 100;
                    interval = 100;
                    break;

                case d_PICKER_SPEED:
                    initPicker = defaultValue / 1;
                    count = 30;
                    interval = 1;
                    break;
            }

            values = new String[count];
            int i=0;
            for (i=0; i < count; ++i)
                values[i] = String.valueOf((i+1)*interval);

            valueView.setText(String.valueOf(defaultValue));
        }

        picker = (NumberPicker) view.findViewById(R.id.numberPicker);
        // the shared layout's other picker (the settings goal's) stays hidden
        view.findViewById(R.id.number_picker).setVisibility(View.GONE);
        picker.setDisplayedValues(values);
        // Positions are one-based, so position p shows values[p - 1]; every conversion in this
        // class assumes this.
        picker.setMinValue(1);
        picker.setMaxValue(values.length);
        picker.setValue(initPicker);

        // Stops the picker's inner text field from taking focus, so values change only by
        // scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateValueText(pickerTag);
            }
        });

        builder.setView(view);

        // dialog must be assigned before any callback runs, because updateConfirmEnabled reads it.
        dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // The first refresh happens on show, when the OK button exists, so the ALT_SELECT
                // check also covers the starting value.
                updateValueText(pickerTag);
            }
        });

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
}
