/*
 * Lets the user pick a numeric profile, alarm or speed setting with one or two NumberPickers in a
 * dialog and stores it as a float or an int preference. The raw XML attribute "settingArray" fixes
 * dialogType at construction, and valueKind follows from it. showDialog uses dialogType to pick a
 * layout, a range and a start value. onDialogClosed reads the pickers back, turns imperial input
 * into metric, clamps it and persists it. The static lastDialogType marks which dialog type is
 * open, so onSaveInstanceState saves picker state only for that one, and a parent
 * SettingListPreferenceStep, when present, is told whether the choice was accepted.
 */
package com.pelvador.ilife.ui.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;

public class SettingSeekBarStep extends DialogPreference implements NumberPicker.OnValueChangeListener, NumberPicker.Formatter {
    /**
     * Number of entries in metricValues and imperialValues that are searched when a stored speed
     * is matched back to a picker index.
     */
    public int itemCount;
    /**
     * Start value of the primary picker, and for int-valued settings also the value that is
     * persisted.
     */
    private int intValue;
    /**
     * Bounds of the primary picker, set in showDialog; the clamp helpers use the same pair.
     */
    private int minValue;
    private int maxValue;
    /**
     * Float form of the start value; in the decimal layouts its fraction supplies the tenths
     * digit.
     */
    private Float boxedValue;
    /**
     * Stored float, kept in centimetres, kilograms or km/h; showDialog turns it into inches or
     * pounds for the imperial pickers.
     */
    private float floatValue;

    /**
     * False until a value has been chosen or read back from storage; while false, showDialog
     * starts the pickers at each range's default.
     */
    private boolean initialized;
    /**
     * 0 stores an int from one picker, 1 stores a float from two pickers (integer and tenths, or
     * feet and inches), 2 stores a float chosen by index from a value list.
     */
    public int valueKind;
    private NumberPicker primaryPicker;
    private NumberPicker secondaryPicker;
    /**
     * Case labels in this class: 1, 11 and 12 use the alarm ranges, 2 is height, 3 is weight, 4
     * uses speedRange, 21 is the speed list and 31 is step length; anything else falls to
     * defaultRange.
     */
    private int dialogType;

    /**
     * Static, so shared by every instance; holds the dialogType of the open dialog and is reset to
     * 0 when any dialog closes.
     */
    public static int lastDialogType;
    /**
     * When not null, it must be a SettingListPreferenceStep, because onDialogClosed casts it to
     * report the outcome.
     */
    private Preference parentPreference;
    // Each range is {default, max, min}.
    public static final int[] defaultRange = (new int[]{50, 100, 0});
    /**
     * Alarm ranges; types 11 and 12 narrow their bounds further from stored UI values in
     * showDialog.
     */
    public static final int[] alarmMinRange = {8, 18, 3};
    public static final int[] alarmMinuteRange = {18, 18, 3};
    public static final int[] alarmMaxRange = {3, 18, 3};
    /**
     * Height in whole centimetres; the tenths come from a second picker.
     */
    public static final int[] metricHeightRange = (new int[]{170, 241, 61});
    /**
     * Height in whole feet; inchesRange supplies the inches.
     */
    public static final int[] imperialFeetRange = (new int[]{5, 7, 2});
    public static final int[] metricWeightRange = (new int[]{60, 160, 9});
    public static final int[] imperialWeightRange = (new int[]{140, 354, 19}); // pounds

    /**
     * Second picker for a tenths digit, 0 to 9, starting at 0.
     */
    public static final int[] decimalTenthsRange = (new int[]{0, 9, 0});
    /**
     * Second picker for inches, 0 to 11, starting at 0.
     */
    public static final int[] inchesRange = (new int[]{0, 11, 0});

    /**
     * Reads the units setting every time it is called, so a unit change takes effect at the next
     * call; only "imperial", in any letter case, counts as imperial.
     */
    public static boolean isImperial(Context c) {
        if (WatchSettings.getInstance(c).getUnits().compareToIgnoreCase("imperial") == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Updates the field and writes the value under this preference's key.
     */
    public void setFloatValue(float value) {
        this.floatValue = value;
        persistFloat(value);
    }

    public void setIntValue(int value) {
        this.intValue = value;
        persistInt(value);
    }

    /**
     * The upper bound accepts up to maxValue + 0.9, since the tenths picker can add a fraction on
     * top of the largest integer; with maxValue 160, 160.9 is kept but 161.0 becomes exactly 160.
     */
    private float clampFloat(float value) {
        if (value > maxValue + 0.9) {
            value = maxValue;
        } else if (value < minValue) {
            value = minValue;
        }
        return value;
    }

    /**
     * Pins an int into [minValue, maxValue].
     */
    private int clampInt(int value) {
        return value > maxValue ? maxValue : (value < minValue ? minValue : value);
    }

    /**
     * Clamps a length in total inches while the bounds are in feet; with imperialFeetRange the
     * range is 2*12 = 24 to 7*12 + 11 = 95 inches.
     */
    private float clampInches(float value) {
        int maxInches = maxValue * 12 + 11;
        int minInches = minValue * 12;
        if (value > maxInches) {
            value = maxInches;
        } else if (value < minInches) {
            value = minInches;
        }
        return value;
    }

    /**
     * Used by dialog type 4.
     */
    public static final int[] speedRange = (new int[]{20, 120, 1});
    /**
     * Bounds of the picker index for type 21: it starts at index 9 and runs 0 to 13, so the value
     * and display arrays need at least 14 entries.
     */
    public static final int[] temperatureRange = {9, 13, 0};
    /**
     * Step length in centimetres with a tenths digit; the imperial form is in feet plus inches.
     */
    public static final int[] metricStepRange = (new int[]{78, 211, 30});
    public static final int[] imperialStepRange = (new int[]{2, 6, 1});

    /**
     * Passes a null context to the superclass.
     */
    protected SettingSeekBarStep() {
        super(null);
    }

    public SettingSeekBarStep(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dialog kind comes from the raw XML attribute "settingArray", as in SettingSeekBar;
        // valueKind follows it at once, as the stored value is read before any dialog opens.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equalsIgnoreCase("settingArray")) {
                dialogType = attrs.getAttributeIntValue(i, 0);
            }
        }
        // Types 2, 3 and 31 store a two-picker float, 21 stores a float picked from a list, and
        // every other type stores an int.
        valueKind = (dialogType == 2 || dialogType == 3 || dialogType == 31) ? 1 : (dialogType == 21 ? 2 : 0);
    }

    /**
     * Speed values by picker index for type 21; each must have at least maxValue + 1 entries
     * before the dialog opens, since the picker index reads them directly.
     */
    public double[] metricValues;
    public double[] imperialValues;
    /**
     * Alarm labels, read from an offset of alarmMinRange's minimum (3), so picker value 9 shows
     * labels[6].
     */
    public String[] labels;
    String[] metricDisplayValues;
    String[] imperialDisplayValues;

    /**
     * NumberPicker.Formatter text showing ten times the value, e.g. 7 as "70".
     */
    @Override
    public String format(int value) {
        return String.format("%d", value * 10);
    }

    /**
     * Clearing focus on the positive button makes a picker commit text typed into its field before
     * onDialogClosed reads getValue.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            primaryPicker.clearFocus();
            // Only two-picker settings have a secondary picker wired up.
            if (valueKind == 1)
                secondaryPicker.clearFocus();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Result sent to the parent: 1 when accepted, 0 when cancelled.
        int result = 1;

        if (positiveResult) {
            Float fvObj;
            int ivObj;
            if (valueKind == 1) {
                // Imperial height and step length: feet and inches become total inches, are
                // clamped, then turned into centimetres, e.g. 5 ft 8 in gives 68 inches and 172.72
                // cm.
                if ((getKey().compareToIgnoreCase("setting_profile_height") == 0 || getKey().compareToIgnoreCase("setting_profile_step") == 0) && isImperial(getContext())) {
                    float v = clampInches(primaryPicker.getValue() * 12 + secondaryPicker.getValue());

                    fvObj = new Float(v * 2.54F);
                    if (callChangeListener(fvObj)) {
                        setFloatValue(fvObj);
                    }
                } else if ((getKey().compareToIgnoreCase("setting_profile_weight") == 0) && isImperial(getContext())) {
                    float v = clampFloat(primaryPicker.getValue() + (float) secondaryPicker.getValue() / 10.0f);

                    if (callChangeListener(v)) {
                        fvObj = new Float(v * 0.45359236F);
                        setFloatValue(fvObj);
                    }
                } else {
                    // Metric case: integer plus tenths, e.g. 170 and 4 gives 170.4.
                    float v = clampFloat(primaryPicker.getValue() + (float) secondaryPicker.getValue() / 10.0f);

                    fvObj = new Float(v);
                    if (callChangeListener(fvObj)) {
                        setFloatValue(fvObj);
                    }
                }
            } else if (valueKind == 2) {
                // The mph value at the chosen index is divided by 0.6213712 to store km/h, e.g. 10
                // mph becomes about 16.09.
                if (getKey().compareToIgnoreCase("setting_profile_seek_tts") == 0 && isImperial(getContext())) {
                    float v = clampFloat((float) imperialValues[primaryPicker.getValue()]);

                    fvObj = new Float(v / 0.6213712F);
                    if (callChangeListener(fvObj)) {
                        setFloatValue(fvObj);
                    }
                } else {
                    float v = clampFloat((float) metricValues[primaryPicker.getValue()]);
                    fvObj = new Float(v);
                    if (callChangeListener(fvObj)) {
                        setFloatValue(fvObj);
                    }
                }
            } else {
                // Int settings store the clamped primary picker value.
                ivObj = new Integer(clampInt(primaryPicker.getValue()));
                if (callChangeListener(ivObj)) {
                    setIntValue(ivObj);
                }
            }
            // Later dialogs start from the stored value instead of range defaults.
            initialized = true;
        } else {
            result = 0;
        }

        if (parentPreference != null) {
            ((SettingListPreferenceStep) parentPreference).finishChoice(result);
        }

        // Cleared so that a later onSaveInstanceState does not treat this dialog as still open.
        lastDialogType = 0;
    }

    /**
     * Reads the XML default: 0.0 for two-picker floats, -1.0 for list floats, 0 for ints, and
     * keeps it in the matching field.
     */
    protected Object onGetDefaultValue(TypedArray a, int index) {
        if (valueKind == 1) {
            floatValue = a.getFloat(index, 0.0F);
            return floatValue;
        } else if (valueKind == 2) {
            floatValue = a.getFloat(index, -1.0F);
            return floatValue;
        } else {
            intValue = a.getInteger(index, 0);
            return intValue;
        }
    }

    protected void onRestoreInstanceState(Parcelable state) {
        // Only this class's own SavedState carries picker values; any other state goes straight to
        // the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());

        // Needs the pickers from showDialog, since it writes into them directly.
        if (valueKind == 1) {
            Float fv = new Float(myState.floatValue);
            int i;

            if ((getKey().compareToIgnoreCase("setting_profile_height") == 0 || getKey().compareToIgnoreCase("setting_profile_step") == 0) && isImperial(getContext())) {
                // Total inches are split into feet and inches, so 68 gives 5 and 8.
                primaryPicker.setValue(fv.intValue() / 12);
                secondaryPicker.setValue(fv.intValue() % 12);
            } else {
                // Splits a decimal into integer part and tenths digit, e.g. 170.5 gives 170 and
                // 1705 - 1700 = 5.
                i = fv.intValue();
                i = Float.valueOf(fv.floatValue() * 10.0f).intValue() - i * 10;
                primaryPicker.setValue(fv.intValue());
                secondaryPicker.setValue(i);
            }
        } else if (valueKind == 21) {
            Float fv = new Float(myState.floatValue);
            int i;

            intValue = 0;
            // Exact float match against metricValues; the last matching index wins, and index 0 is
            // used when none matches.
            for (i = 0; i < itemCount; i++) {
                if (metricValues[i] == fv.floatValue()) {
                    intValue = i;
                }
            }
            primaryPicker.setValue(intValue);
        } else {
            primaryPicker.setValue(myState.intValue);
        }
    }

    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // State is saved only if a dialog exists and this preference's type is the one recorded as
        // open.
        final boolean dialogOpen = getDialog() != null && dialogType == lastDialogType;

        if (dialogOpen == false) {
            // The abstract class can handle the persistence.
            return superState;
        }
        final SavedState myState = new SavedState(superState);
        if (valueKind == 1) {
            String value = null;
            value = getKey();
            if ((value.compareToIgnoreCase("setting_profile_height") == 0 || value.compareToIgnoreCase("setting_profile_step") == 0) && isImperial(getContext())) {
                // Imperial height or step length is saved as total inches, e.g. 5 ft 8 in as 68.
                myState.floatValue = primaryPicker.getValue() * 12 + secondaryPicker.getValue();
            } else {
                myState.floatValue = primaryPicker.getValue() + (float) secondaryPicker.getValue() / 10.0f;
            }
        } else if (valueKind == 21) {
            // Stores the list value at the picker index, not the index.
            float v = (float) metricValues[primaryPicker.getValue()];

            myState.floatValue = v;
        } else {
            // Any valueKind other than 1 or 21 saves the picker value as an int and leaves the
            // saved kind at 0, so the parcel writes an int.
            myState.intValue = primaryPicker.getValue();
            return myState;
        }
        // Marks the state so the parcel writes floatValue.
        myState.valueKind = 1;
        return myState;
    }

    /**
     * When restoreDefault is true the stored value is read (0 if absent); otherwise the XML
     * default is written and kept.
     */
    protected void onSetInitialValue(boolean restoreDefault, Object defaultValue) {
        if (valueKind == 1) {
            if (!restoreDefault) {
                persistFloat(floatValue = (Float) defaultValue);
            } else {
                floatValue = getPersistedFloat(0.0f);
            }
        } else if (valueKind == 2) {
            if (!restoreDefault) {
                persistFloat(floatValue = (Float) defaultValue);
            } else {
                floatValue = getPersistedFloat(0.0f);
            }
        } else {
            if (restoreDefault) {
                intValue = getPersistedInt(0);
            } else {
                persistInt(intValue = (Integer) defaultValue);
            }
        }

        // Only a value read from storage counts as initialized; a newly written default still lets
        // showDialog start the pickers at range defaults.
        initialized = restoreDefault;
    }

    /**
     * Refreshes the currentValue text from both pickers for types 2, 3 and 31; other types return
     * without changing any text, and a layout without that view is left as is.
     */
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        Dialog dialog = getDialog();
        Context c = getContext();
        TextView tv = (TextView) dialog.findViewById(R.id.currentValue);

        if (tv != null) {
            String value;

            switch (dialogType) {
                case 2:   // height
                case 31:  // step length
                    // Feet and inches go through the feet_inches format string; the metric form is
                    // the integer, the comma string, the tenths digit and the cms string.
                    if (isImperial(c)) {
                        Resources r = getContext().getResources();
                        String imperialSpace = r.getString(R.string.feet_inches);
                        value = String.format(imperialSpace, primaryPicker.getValue(), secondaryPicker.getValue());
                    } else {
                        Resources r = getContext().getResources();
                        String metricComma = r.getString(R.string.comma);
                        String metricSpace = r.getString(R.string.cms);
                        value = String.format("%d%s%d %s", primaryPicker.getValue(), metricComma, secondaryPicker.getValue(), metricSpace);
                    }

                    break;
                case 3:   // weight
                    if (isImperial(c)) {
                        Resources r = getContext().getResources();
                        String imperialDecimal = r.getString(R.string.lbs);
                        // Weight is shown as integer, a literal dot, tenths digit and the unit
                        // string for pounds or kilograms.
                        value = String.format("%d.%d %s", primaryPicker.getValue(), secondaryPicker.getValue(), imperialDecimal);
                    } else {
                        Resources r = getContext().getResources();
                        String metricDecimal = r.getString(R.string.kg);
                        value = String.format("%d.%d %s", primaryPicker.getValue(), secondaryPicker.getValue(), metricDecimal);
                    }
                    break;
                default:
                    return;
            }
            tv.setText(value);
        }
    }

    /**
     * Runs in two phases: the layout must be chosen before super.showDialog inflates it, and the
     * range, start value and pickers are set only afterwards, once getDialog returns the built
     * dialog.
     */
    protected void showDialog(Bundle state) {
        int i;
        int clamp = 0;
        int[] secondaryRange;
        // Chooses whether the primary picker shows raw numbers, alarm labels or the unit-specific
        // value strings.
        int displayMode; // 0: plain values, 1: labels, 2: unit display values
        String chooseUnit;

        switch (dialogType) {
            case 2:   // height
            case 31:  // step length
                // valueKind is set again here to match the layout being chosen.
                valueKind = 1;
                if (!isImperial(getContext())) {
                    setDialogLayoutResource(R.layout.setting_profile_alter_seekbar_step);
                } else {
                    setDialogLayoutResource(R.layout.setting_profile_alter_seekbar_step_inches_unit);
                }
                break;
            case 3:   // weight
                valueKind = 1;
                setDialogLayoutResource(R.layout.setting_profile_alter_seekbar_step);
                break;
            case 21:  // seek TTS
                valueKind = 2;
                setDialogLayoutResource(R.layout.setting_profile_weekstep);
                break;

            default:
                setDialogLayoutResource(R.layout.setting_profile_settings_list_listtype);
                break;
        }

        super.showDialog(state);
        WatchSettings sh = WatchSettings.getInstance(getContext());
        switch (dialogType) {
            case 1:
                if (!initialized) {
                    intValue = alarmMinRange[0];
                }
                maxValue = alarmMinRange[1];
                minValue = alarmMinRange[2];
                secondaryRange = null;
                displayMode = 0;
                break;
            case 11:
                if (!initialized) {
                    intValue = alarmMinuteRange[0];
                }
                maxValue = alarmMinuteRange[1];
                // The lower bound sits one above the value stored under
                // "setting_alarm_minimun_ui", e.g. stored 8 gives a minimum of 9; a stored 18 pins
                // it at 18, and no stored value leaves it at 3.
                int minimum = getSharedPreferences().getInt("setting_alarm_minimun_ui", -1);

                if (minimum == alarmMinuteRange[1]) {
                    minValue = alarmMinuteRange[1];
                } else if (minimum != -1) {
                    minValue = minimum + 1;
                } else {
                    minValue = alarmMinuteRange[2];
                }
                secondaryRange = null;
                displayMode = 1;
                break;
            case 12:
                if (!initialized) {
                    intValue = alarmMaxRange[0];
                }
                // Mirrors type 11: the upper bound is one below "setting_alarm_maximun_ui", e.g.
                // stored 10 gives 9; a stored 3 pins it at 3, and no stored value leaves 18.
                int maximum = getSharedPreferences().getInt("setting_alarm_maximun_ui", -1);
                maxValue = (maximum == alarmMaxRange[2]) ? alarmMaxRange[2] : (maximum != -1 ? maximum - 1 : alarmMaxRange[1]);
                minValue = alarmMaxRange[2];
                secondaryRange = null;
                displayMode = 1;
                break;
            case 2:   // height
                // The start value comes from the watch profile rather than this preference's own
                // storage.
                floatValue = sh.getProfileHeight();
                if (!isImperial(getContext())) {
                    TextView txViewDecimalMetric = (TextView) getDialog().findViewById(R.id.textViewUnit2);
                    if (txViewDecimalMetric != null) {
                        // The tenths separator is the localized comma string, enlarged to 32sp
                        // when it is anything but ".".
                        chooseUnit = getContext().getResources().getString(R.string.comma);
                        txViewDecimalMetric.setText(chooseUnit);
                        if (chooseUnit.compareToIgnoreCase(".") != 0)
                            txViewDecimalMetric.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                    }
                    if (!initialized) {
                        floatValue = metricHeightRange[0];
                    }
                    boxedValue = new Float(floatValue);
                    intValue = boxedValue.intValue();
                    maxValue = metricHeightRange[1];
                    minValue = metricHeightRange[2];
                    secondaryRange = decimalTenthsRange;
                } else {
                    TextView txViewInch = (TextView) getDialog().findViewById(R.id.textViewUnit2);
                    if (txViewInch != null)
                        txViewInch.setText(getContext().getResources().getString(R.string.imperial_height));
                    TextView txViewInchUnit = (TextView) getDialog().findViewById(R.id.textViewUnit3);
                    if (txViewInchUnit != null)
                        txViewInchUnit.setText(getContext().getResources().getString(R.string.inches));

                    float feet;
                    if (!initialized) {
                        // With no stored value, the picker starts at 5 feet and the inches picker
                        // at its default of 0.
                        feet = imperialFeetRange[0];
                        floatValue = feet;
                    } else {
                        // Centimetres become inches, and feet are the truncated inches / 12, e.g.
                        // 68 inches gives 5 feet; the inches picker later takes 68 - 5*12 = 8.
                        floatValue = floatValue / 2.54F; // change to inches
                        feet = floatValue / 12;
                    }
                    boxedValue = new Float(feet);
                    intValue = boxedValue.intValue();
                    maxValue = imperialFeetRange[1];
                    minValue = imperialFeetRange[2];
                    secondaryRange = inchesRange;
                }
                displayMode = 0;
                break;
            case 3:   // weight
                setDialogLayoutResource(R.layout.setting_profile_alter_seekbar_step);
                floatValue = sh.getProfileWeight();

                TextView tv4 = (TextView) getDialog().findViewById(R.id.textViewUnit2);
                if (tv4 != null) {
                    chooseUnit = getContext().getResources().getString(R.string.comma);
                    tv4.setText(chooseUnit);
                    if (chooseUnit.compareToIgnoreCase(".") != 0)
                        tv4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                }

                if (isImperial(getContext())) {
                    if (!initialized) {
                        floatValue = imperialWeightRange[0];
                    } else {
                        // Stored kilograms become pounds, so the integer picker and the tenths
                        // digit start in pounds.
                        floatValue = floatValue / 0.45359236F;
                    }
                    boxedValue = new Float(floatValue);
                    intValue = boxedValue.intValue();
                    maxValue = imperialWeightRange[1];
                    minValue = imperialWeightRange[2];
                } else {
                    if (!initialized) {
                        floatValue = metricWeightRange[0];

                    }
                    boxedValue = new Float(floatValue);
                    intValue = boxedValue.intValue();
                    maxValue = metricWeightRange[1];
                    minValue = metricWeightRange[2];
                }
                secondaryRange = decimalTenthsRange;
                displayMode = 0;
                break;

            case 4:
                if (!initialized) {
                    intValue = speedRange[0];
                }
                maxValue = speedRange[1];
                minValue = speedRange[2];
                secondaryRange = null;
                displayMode = 0;
                break;
            case 21:  // seek TTS
                // The stored value is read with the current field as fallback.
                floatValue = getPersistedFloat(floatValue);
                if (isImperial(getContext())) {
                    TextView tv = (TextView) getDialog().findViewById(R.id.textViewUnit2);
                    if (tv != null) {
                        tv.setText(getContext().getResources().getString(R.string.miles_per_hour));
                    }

                    intValue = 0;
                    if (!initialized) {
                        intValue = temperatureRange[0];
                    } else {
                        for (i = 0; i < itemCount; i++) {
                            // Matches the stored km/h, turned into mph, against each imperial
                            // value by their two-decimal strings; the last match wins, and 0 is
                            // kept when nothing matches.
                            if (String.format("%.2f", imperialValues[i]).compareToIgnoreCase(String.format("%.2f", floatValue * 0.6213712F)) == 0) {
                                intValue = i;
                            }
                        }
                    }
                    maxValue = temperatureRange[1];
                    minValue = temperatureRange[2];
                } else {
                    TextView tv = (TextView) getDialog().findViewById(R.id.textViewUnit2);
                    if (tv != null) {
                        tv.setText(getContext().getResources().getString(R.string.km_h));
                    }

                    // Starts at index 9 and, when initialized, looks for the stored km/h among the
                    // metric values by one-decimal strings.
                    intValue = temperatureRange[0];
                    if (initialized) {
                        for (i = 0; i < itemCount; i++) {
                            if (String.format("%.1f", metricValues[i]).compareToIgnoreCase(String.format("%.1f", floatValue)) == 0) {
                                intValue = i;
                            }
                        }
                    }
                    maxValue = temperatureRange[1];
                    minValue = temperatureRange[2];
                }
                secondaryRange = null;
                displayMode = 2;
                break;
            case 31:  // step length
                // Same flow as height, but the start value comes from this preference's stored
                // float.
                floatValue = getPersistedFloat(floatValue);
                if (!isImperial(getContext())) {
                    TextView tv = (TextView) getDialog().findViewById(R.id.textViewUnit2);
                    if (tv != null) {
                        chooseUnit = getContext().getResources().getString(R.string.comma);
                        tv.setText(chooseUnit);
                        if (chooseUnit.compareToIgnoreCase(".") != 0)
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                    }

                    if (!initialized) {
                        floatValue = metricStepRange[0];
                    }

                    boxedValue = new Float(floatValue);
                    intValue = boxedValue.intValue();
                    maxValue = metricStepRange[1];
                    minValue = metricStepRange[2];
                    secondaryRange = decimalTenthsRange;
                } else {
                    TextView tv = (TextView) getDialog().findViewById(R.id.textViewUnit2);
                    if (tv != null) {
                        tv.setText(getContext().getResources().getString(R.string.imperial_height));
                    }

                    TextView tvInchUnit = (TextView) getDialog().findViewById(R.id.textViewUnit3);
                    if (tvInchUnit != null) {
                        String inch = getContext().getResources().getString(R.string.inches);
                        tvInchUnit.setText(inch);
                    }

                    float feet;
                    if (!initialized) {
                        feet = imperialStepRange[0];
                        floatValue = feet;
                    } else {
                        floatValue = floatValue / 2.54F; // change to inches
                        feet = floatValue / 12;
                    }

                    boxedValue = new Float(feet);
                    intValue = boxedValue.intValue();
                    maxValue = imperialStepRange[1];
                    minValue = imperialStepRange[2];
                    secondaryRange = inchesRange;
                }
                displayMode = 0;
                break;

            default:
                if (!initialized) {
                    intValue = defaultRange[0];
                }

                maxValue = defaultRange[1];
                minValue = defaultRange[2];
                secondaryRange = null;
                displayMode = 0;
                break;
        }
        // Clamps the start value and records the side, so the second picker can go to its own end,
        // e.g. 8 feet becomes 7 ft 11 in.
        if (intValue < minValue) {
            intValue = minValue;
            clamp = 1;
        }
        if (intValue > maxValue) {
            intValue = maxValue;
            clamp = 2;
        }
        Dialog dialog = getDialog();
        // Every layout used here must contain integerNumberPicker; type 21 and the decimal layouts
        // also need decimalNumberPicker for two-picker kinds.
        primaryPicker = (NumberPicker) dialog.findViewById(R.id.integerNumberPicker);
        primaryPicker.setMaxValue(maxValue);
        primaryPicker.setMinValue(minValue);
        primaryPicker.setValue(intValue);
        primaryPicker.setOnValueChangedListener(this);

        // Blocking descendant focus keeps the picker's text field from taking focus, so these
        // types are changed only by scrolling.
        if (dialogType == 11 || dialogType == 12 || dialogType == 21 || dialogType == 31) {
            primaryPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        }
        // show labels instead of the raw values
        if (displayMode == 1) {
            NumberPicker hourPicker = primaryPicker;
            // One label for each value in [minValue, maxValue]; NumberPicker rejects a
            // displayed-values array shorter than that span.
            int len = maxValue - minValue + 1;
            String[] displayedValues = new String[len];
            for (i = 0; i < len; i++) {
                displayedValues[i] = labels[minValue - alarmMinRange[2] + i];
            }
            hourPicker.setDisplayedValues(displayedValues);
        } else if (displayMode == 2) {
            // These string arrays replace the numbers for type 21 and must cover the 14 indices of
            // temperatureRange.
            if (isImperial(getContext())) {
                primaryPicker.setDisplayedValues(imperialDisplayValues);
            } else {
                primaryPicker.setDisplayedValues(metricDisplayValues);
            }
        }
        // The second picker exists only for two-picker floats that have a secondary range.
        if (secondaryRange != null &&
                (valueKind == 1)) {
            int secondValue;
            if ((dialogType == 2 || dialogType == 31) && isImperial(getContext())) {
                    /* inches */
                secondaryPicker = (NumberPicker) dialog.findViewById(R.id.decimalNumberPicker);
                secondaryPicker.setMaxValue(secondaryRange[1]);
                secondaryPicker.setMinValue(secondaryRange[2]);

                if (!initialized) {
                    secondValue = secondaryRange[0];
                } else {
                    // Inches left after whole feet, e.g. 68 - 5*12 = 8, truncated to an int.
                    float f = (floatValue - intValue * 12);
                    Float ii = new Float(f);
                    secondValue = ii.intValue();
                }

                if (clamp == 1) {
                    secondValue = 0;
                } else if (clamp == 2) {
                    secondValue = 11;
                }
                secondaryPicker.setValue(secondValue);
            } else {
                    /* decimal digit */
                secondaryPicker = (NumberPicker) dialog.findViewById(R.id.decimalNumberPicker);
                secondaryPicker.setMaxValue(secondaryRange[1]);
                secondaryPicker.setMinValue(secondaryRange[2]);

                if (!initialized) {
                    secondValue = secondaryRange[0];
                } else {
                    // Tenths digit from the start value, e.g. 63.7 gives round(637.0) - 630 = 7;
                    // rounding guards against results such as 636.99.
                    float f = boxedValue.floatValue();

                    f *= 10.0f;
                    secondValue = Math.round(f);
                    secondValue -= this.intValue * 10;
                }

                if (clamp == 1) {
                    secondValue = 0;
                } else if (clamp == 2) {
                    secondValue = 9;
                }
                secondaryPicker.setValue(secondValue);
            }
            secondaryPicker.setOnValueChangedListener(this);
            if (dialogType == 11 || dialogType == 12 || dialogType == 21 || dialogType == 31) {
                secondaryPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            }
        }

        // Fills the current-value text once when the dialog opens; types without a second picker
        // return from onValueChange before any picker is read.
        onValueChange(secondaryPicker, 0, 0);
        // Records which type is open, so onSaveInstanceState saves picker state only for this
        // dialog.
        lastDialogType = this.dialogType;
    }

    /**
     * Stores the picker state of this preference across instance state saves.
     */
    private static class SavedState extends BaseSavedState {
        /**
         * Only one of the two values is written, chosen by valueKind: 1 writes floatValue,
         * anything else writes intValue.
         */
        float floatValue;
        int intValue;
        int valueKind = 0;

        /**
         * Reads fields in the same order writeToParcel writes them: the kind first, then its one
         * value.
         */
        public SavedState(Parcel source) {
            super(source);
            valueKind = source.readInt();
            if (valueKind == 1) {
                // Restore the instance state
                floatValue = source.readFloat();
            } else {
                // Restore the instance state
                intValue = source.readInt();
            }
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(valueKind);
            if (valueKind == 1) {
                // Save the instance state
                dest.writeFloat(floatValue);
            } else {
                // Save the instance state
                dest.writeInt(intValue);
            }
        }

        /**
         * Parcelable requires this static creator to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }


}
