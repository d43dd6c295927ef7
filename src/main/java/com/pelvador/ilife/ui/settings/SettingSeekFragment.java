/*
 * Shows a dialog with one or two NumberPickers for a profile or goal value; which value is chosen
 * by an int mode set through setMode before the dialog is created. onCreateDialog picks a layout,
 * works out the start, minimum and maximum values from the static range arrays, and converts a
 * stored weight or height from WatchSettings into pounds or feet and inches when imperial units
 * are set. On OK it folds the picker values into selectedValue and reports it to the host
 * activity's SettingSeekResultListener. onValueChange keeps a label in step with the pickers.
 * onDismiss passes either selectedValue or 0 to a SettingListPreference, depending on whether OK
 * left a pending result.
 */
package com.pelvador.ilife.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;

public class SettingSeekFragment extends DialogFragment
            implements NumberPicker.OnValueChangeListener, NumberPicker.Formatter{

    public interface SettingSeekResultListener{
        public void onResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Most modes read these arrays as start value, maximum and minimum, in that order; goal mode
     * ignores index 0.
     */
    public static final int[] defaultRange = {50, 100, 0};

    public static final int[] type1Range = {8, 18, 3};
    public static final int[] type11Range = {18, 18, 3};
    public static final int[] type12Range = {3, 18, 3};
    public static final int[] cmHeightRange = {160, 230, 45};
    public static final int[] feetRange = {5, 8, 1};
    public static final int[] kgWeightRange = {70, 160, 10};
    public static final int[] lbWeightRange = {140, 352, 20};
    public static final int[] inchRange = {0, 9, 0};
    public static final int[] tenthRange = {0, 11, 0};
    public static final int[] waistRange = {20, 120, 1};
    /**
     * Used only in mode 32: the minimum is 935 and the maximum 2300, while the start value is set
     * to 0 in code rather than read from here.
     */
    public static final int[] goalRange = {2105, 2300, 935};

    /**
     * A static that is set to the current mode when a dialog is built and reset to 0 on OK, so all
     * instances share it.
     */
    public static int activeMode = 0;

    public static int resultRequestCode = 1121;
    public static int requestCodeSecond = 1126;
    public static int requestCodeThird = 1127;
    /**
     * Same value as resultRequestCode, 1121.
     */
    public static int requestCodeFourth = 1121;

    /**
     * Kept so that onValueChange can find the label view after onCreateDialog returns.
     */
    View dialogView = null;
    
    Activity contextActivity;

    private Activity attachedActivity;
    private Uri resultUri;
    SettingSeekResultListener resultListener;

    /**
     * Set to 1 by OK when resultAction is neither 0 nor 1, and to 0 by Cancel; onDismiss uses it
     * to choose between selectedValue and 0.
     */
    private int pendingResult = 0;

    private final int minPosition = 0;
    private final int maxPosition = 100;
    private final int defaultPosition = 0;
    /**
     * The default is goal mode (32) when setMode is never called.
     */
    private int mode = 32;   // modeThirtyTwo
    private int selectedValue;
    private int primaryValue;
    private Float pickerFloatValue;
    private float pickerValue;
    private int minValue;
    private int maxValue;
    /**
     * Set to 1 in modes 2 and 3 only; every access to secondaryPicker outside the value labels is
     * guarded by it.
     */
    public int secondPickerEnabled = 0;
    /**
     * Stays false until the first OK on this instance; while it is false, modes 1, 2, 3, 4 and the
     * default start from the range defaults instead of the stored profile values.
     */
    private boolean valueChanged;

    private NumberPicker primaryPicker;
    private NumberPicker secondaryPicker;
    private Preference preference;

    private final int modeOne = 1;
    private final int modeTwo = 2;
    private final int modeThree = 3;
    private final int modeFour = 4;
    private final int modeEleven = 11;
    private final int modeTwelve = 12;
    private final int modeTwentyOne = 21;
    private final int modeThirtyOne = 31;
    private final int modeThirtyTwo = 32;

    /**
     * Sixteen labels for modes 11 and 12; picker value v shows the label at index v minus 3, so 3
     * shows "30" and 18 shows "180".
     */
    String displayLabels[] = {"30","40","50","60","70","80","90","100","110","120","130","140","150","160","170","180"};

    private int resultAction = 2; // 0 and 1 report the value to the listener, other values keep it for the preference

    /**
     * A case-insensitive match on "imperial"; any other units string counts as metric.
     */
    public static boolean isImperialUnits(Context context) {
        return (WatchSettings.getInstance(context).getUnits().compareToIgnoreCase("imperial") == 0);
    }

    /**
     * Shows ten times the raw value, so 7 is displayed as "70".
     */
    @Override
    public String format(int value) {
        String result = String.format("%d", (value * 10));
        return result;
    }

    public void setHostActivity(Activity activity) {
        this.attachedActivity = activity;
    }

    public void setMode(int modep) {
        this.mode = modep;
    }

    public void setPreference(Preference pref) {
        this.preference = pref;
    }

    public void setResultAction (int nextAction){
        this.resultAction = nextAction;
    }

    /**
     * Only results that carry resultRequestCode are kept, and only the Uri from non-null data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == resultRequestCode) {
            if (data != null)
                resultUri = data.getData();
        }
    }

    /**
     * Host activities that do not implement SettingSeekResultListener fail here with a
     * ClassCastException, before any dialog is built.
     */
    @Override
    public void onAttach(Activity activity) {
        // This makes sure that the host activity has implemented the
        // callback interface. If not, it throws an exception.
        super.onAttach(activity);
        try {
            this.resultListener = (SettingSeekResultListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " (SettingSeekFragment) must implement OnArticleSelectedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Mode 3 keeps this layout, mode 2 swaps it for the two-picker layout when units are
        // imperial, and every other mode uses the single-picker layout.
        int viewID =  R.layout.dialog_seek_settings_twodot5picker;

        if (mode == modeTwo)    {   // TwoPickers  mode
            secondPickerEnabled = 1;
            if (isImperialUnits(getActivity()))
                viewID =  R.layout.dialog_seek_settings_twopicker;
            else
                viewID =  R.layout.dialog_seek_settings_twodot5picker;

        }
        else if (mode == modeThree)   // TwoPickers  mode
            secondPickerEnabled = 1;
        else
            viewID =  R.layout.dialog_seek_settings;

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // This replaces the activity's inflater; the inflater from LayoutInflater.from is the one
        // used below.
        inflater = LayoutInflater.from(getActivity());
        // Inflate the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(viewID, null);
        dialogView = view;

        // calculate the number display range for each preference type
        int[] secondRange = null;
        WatchSettings settings = WatchSettings.getInstance(getActivity());

        // Setup Picker Options
        if (mode == modeThirtyTwo) {
            // Goal mode: minimum 935, maximum 2300, start value 0.
            primaryValue = 0;
            minValue = goalRange[2];
            maxValue = goalRange[1];
        }
        else if (mode == modeOne) {
            // Mode 1: start 8, maximum 18, minimum 3; after an OK, primaryValue keeps what the
            // last build set, because OK writes to selectedValue.
            if (!valueChanged) primaryValue = type1Range[0];
            maxValue = type1Range[1];
            minValue = type1Range[2];
        }
        else if (mode == modeFour) {    // modeWaist
            if (!valueChanged) primaryValue = waistRange[0];
            maxValue = waistRange[1];
            minValue = waistRange[2];
        }
        else if (mode == modeThree) {   // Weight mode
            // The stored weight is taken as kilograms. Imperial example: 70 kg / 0.45359236 gives
            // 154.32 lb, so the primary picker starts at 154 within 20 to 352; metric uses 10 to
            // 160. In both cases the second picker is a 0 to 9 tenth digit.
            pickerValue = settings.getProfileWeight();
            //unconverted weight is kg, converted is lb
            if (isImperialUnits(getActivity())) {
                if (!valueChanged) pickerValue = lbWeightRange[0];
                else pickerValue = pickerValue / 0.45359236f; // kg=>lb

                pickerFloatValue = pickerValue;
                primaryValue = pickerFloatValue.intValue();

                minValue = lbWeightRange[2];
                maxValue = lbWeightRange[1];
                secondRange = inchRange;
            }
            else {
                if (!valueChanged)
                    pickerValue = kgWeightRange[0];

                pickerFloatValue = pickerValue;

                primaryValue = pickerFloatValue.intValue();
                minValue = kgWeightRange[2];
                maxValue = kgWeightRange[1];
                secondRange = inchRange;
            }
        }
        else if (mode == modeTwo) { //height mode
            // The stored height is in centimetres. Imperial example: 180 cm / 2.54 gives 70.87
            // inches, / 12 gives 5.91 feet, so the primary picker starts at 5 feet within 1 to 8,
            // and the second picker holds 0 to 11 inches.
            pickerValue = settings.getProfileHeight();
            //in cm unit
            if (isImperialUnits(getActivity())) {
                //unconverted height is cm, converted is inch, 1 inch is 2.54 cm

                TextView primaryTag = (TextView) view.findViewById(R.id.primaryTag);
                // The tag after the primary picker reads as feet here and as a decimal point in
                // the metric branch.
                if (primaryTag != null)
                    primaryTag.setText("\'");

                if (!valueChanged) {
                    // in ft unit
                    pickerValue = feetRange[0];
                    pickerFloatValue = pickerValue;
                }
                else {
                    pickerValue = pickerValue / 2.54f; //cm->inch
                    pickerFloatValue = pickerValue / 12; // inch =>ft;
                }
                primaryValue = pickerFloatValue.intValue();

                maxValue = feetRange[1];
                minValue = feetRange[2];
                secondRange = tenthRange;
            }
            else {
                // Metric height ranges from 45 to 230 cm, with a 0 to 9 tenth digit in the second
                // picker.
                TextView primaryTag = (TextView) view.findViewById(R.id.primaryTag);
                if (primaryTag != null)
                    primaryTag.setText(".");

                if (!valueChanged)
                    //in cm unit
                    pickerValue = cmHeightRange[0];

                pickerFloatValue = pickerValue;
                primaryValue = pickerFloatValue.intValue();
                maxValue = cmHeightRange[1];
                minValue = cmHeightRange[2];
                secondRange = inchRange;
            }
        }
        else if (mode == modeEleven) {
            // Mode 11 has start 18, maximum 18 and minimum 3, since maxValue is not 0.
            primaryValue = type11Range[0];
            maxValue = type11Range[1];
            minValue = (maxValue != 0) ? type11Range[2] : type11Range[1];
        }
        else if (mode == modeTwelve) {//age
            primaryValue = type12Range[0];
            // type12Range[2] is 3, not 0, so the maximum is 18; the minimum is 3 and the start is
            // 3.
            maxValue = (type12Range[2] == 0) ? type12Range[2] : type12Range[1];
            minValue = type12Range[2];
        }
        else {  // Default mode
            // The default branch, which also covers mode 21, uses start 50, maximum 100 and
            // minimum 0.
            if (!valueChanged) primaryValue = defaultRange[0];

            maxValue = defaultRange[1];
            minValue = defaultRange[2];
        }

        this.primaryPicker = (NumberPicker) view.findViewById(R.id.primaryPicker);
        primaryPicker.setMaxValue(maxValue);
        primaryPicker.setMinValue(minValue);
        // The range is set before the value so the start value is judged against the new limits.
        primaryPicker.setValue(primaryValue);
        primaryPicker.setOnValueChangedListener(this);
        if (mode == modeEleven || mode == modeTwelve || mode == modeTwentyOne)
            primaryPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        if(mode==modeThirtyTwo)//set certain case not wrap wheel selector
            primaryPicker.setWrapSelectorWheel(false);
        if (mode == modeEleven || mode == modeTwelve) {
            // For range 3 to 18 this builds 16 entries, and NumberPicker then shows these labels
            // in place of the numbers.
            String[] set1 = new String[maxValue - minValue + 1];
            for (int i = 0; i < maxValue - minValue + 1; i++) {
                set1[i] = displayLabels[minValue - type1Range[2] + i];
            } // show the label text instead of the raw picker value
            primaryPicker.setDisplayedValues(set1);
        }

        // Only weight and height give a secondRange, and only those modes enable the second
        // picker.
        if (secondRange != null) {
            if (secondPickerEnabled == 1) {
                int location = 0;
                if (mode == modeTwo && isImperialUnits(getActivity())){
                    this.secondaryPicker = (NumberPicker) view.findViewById(R.id.secondaryPicker);
                    secondaryPicker.setMaxValue(secondRange[1]);
                    secondaryPicker.setMinValue(secondRange[2]);
                    if (valueChanged) {
                        // The inches left over after whole feet: 70.87 minus 5 × 12 truncates to
                        // 10.
                        location = Float.valueOf(pickerValue - primaryValue * 12).intValue();
                    }else{
                        location = secondRange[0];
                    }
                }
                else {
                    this.secondaryPicker = (NumberPicker) view.findViewById(R.id.secondaryPicker);
                    secondaryPicker.setMaxValue(secondRange[1]);
                    secondaryPicker.setMinValue(secondRange[2]);
                    if (valueChanged) {
                        // The first decimal digit: 175.5 cm gives round(1755) minus 1750, which is
                        // 5; 154.32 lb gives 1543 minus 1540, which is 3.
                        location = (int) (Math.round(pickerFloatValue * 10) - primaryValue * 10);
                    }
                    else
                        location = secondRange[0];
                }
                secondaryPicker.setValue(location);
                secondaryPicker.setOnValueChangedListener(this);
                if (mode == modeEleven || mode == modeTwelve || mode == modeTwentyOne)
                    secondaryPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            }
        }
        // Fills the label once so it shows the start values before the user moves anything.
        onValueChange(primaryPicker, 0, 0);

        activeMode = mode;

        // The activity is captured so the OK listener can check units without calling getActivity
        // again.
        final Activity con = getActivity();
        contextActivity = con;
        builder.setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Clearing focus before reading lets a value still being typed into a
                        // picker's text field be taken.
                        primaryPicker.clearFocus();

                        if (secondPickerEnabled == 1)
                            secondaryPicker.clearFocus();

                        // In modes 10 and above, goal mode stores the raw value, the others
                        // store ten times it, matching format().
                        if (mode>=10){
                            if(mode==modeThirtyTwo){//goal is default all of this
                                 selectedValue = primaryPicker.getValue();
                            }else{
                                // Example: in mode 12, value 5 shows as "50" and is stored as 50,
                                // so the stored number matches the label.
                                selectedValue = primaryPicker.getValue() * 10;
                            }
                        }
                        else {
                            // These branches are empty and have no effect on the result.
                            if (mode == 0 && isImperialUnits(con)) {
                            } else if (mode == modeOne) {
                                if (isImperialUnits(con)) {
                                } else {
                                }
                            }
                            // Modes below 10 store the sum of the picker values in selectedValue.
                            int result = primaryPicker.getValue();
                            // Example: 154 lb and digit 3 give 157.
                            if (secondPickerEnabled == 1)
                                result += secondaryPicker.getValue();
                            selectedValue = result;
                        }

                        valueChanged = true;
                        activeMode = 0;

                        WatchSettings settings = WatchSettings.getInstance(getActivity());
                        // With resultAction 0 or 1 the listener is called here with the value; any
                        // other value leaves pendingResult set for onDismiss.
                        switch (resultAction)   {
                            case 0:   // report the value to the listener
                                Intent votedIntent = new Intent(".RESULT_ACTION", Uri.parse("content://result_uri"));
                                votedIntent.putExtra(".result", id);
                                votedIntent.putExtra("mSaveValue", selectedValue);
                                resultListener.onResult(resultRequestCode, Activity.RESULT_OK, votedIntent);
                                break;
                            case 1:   // report the value to the listener
                                Intent vIntent = new Intent(".RESULT_ACTION", Uri.parse("content://result_uri"));
                                vIntent.putExtra(".result", id);
                                vIntent.putExtra("mSaveValue", selectedValue);
                                resultListener.onResult(resultRequestCode, Activity.RESULT_OK, vIntent);
                                break;
                            default:  // keep the value for the preference on dismiss
                                pendingResult = 1;
                                break;
                        }

                        // This report runs for every resultAction, so with 0 or 1 the listener
                        // gets two identical calls.
                        Intent Intent = new Intent(".RESULT_ACTION", Uri.parse("content://result_uri"));
                        Intent.putExtra(".result", id);
                        Intent.putExtra("mSaveValue", selectedValue);
                        resultListener.onResult(resultRequestCode, Activity.RESULT_OK, Intent);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel button clicked
                        pendingResult = 0;
                    }
                })
                ;

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Without an assigned preference, the fallback looks up the circumference key through the
        // dialog's owner activity, cast to PreferenceActivity.
        if (preference == null)
            preference = ((PreferenceActivity) ((AlertDialog) dialog).getOwnerActivity()).getPreferenceManager()
                    .findPreference("setting_profile_circumference_sz");
        if (preference != null) {
            SettingListPreference seekPref = (SettingListPreference) preference;
            // The preference gets selectedValue only if OK set pendingResult; after Cancel, or
            // when resultAction was 0 or 1, it gets 0.
            seekPref.onItemChosen((pendingResult > 0) ? selectedValue : pendingResult);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs after onCreateDialog, so primaryPicker is already assigned here.
        primaryPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        if (secondPickerEnabled == 1)
            secondaryPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    @Override
    public void onValueChange(NumberPicker np, int oldIndex, final int newIndex) {
        // Have textBox display pickerFragment's current value

        TextView dataDate = (TextView) dialogView.findViewById(R.id.displaySeekSettings);
        // Layouts without the label view skip all label updates.
        if (dataDate == null)
            return;
        // Height shows feet and inches through a format string when units are imperial, and
        // centimetres with one decimal otherwise.
        if (mode == modeTwo) {
            if (isImperialUnits(getActivity())) {
                String labelA = String.format(getActivity().getResources().getString(R.string.speed_unit_imperial), primaryPicker.getValue(), secondaryPicker.getValue());
                dataDate.setText(labelA);
            }
            else {
                String unit = getActivity().getResources().getString(R.string.length_unit_metric);
                String labelB = String.format("%d.%d %s", primaryPicker.getValue(), secondaryPicker.getValue(), unit);
                dataDate.setText(labelB);
            }
        }
        else if (mode == 3) {
            if (isImperialUnits(getActivity())) {
                String unit = getActivity().getResources().getString(R.string.speed_unit_imperial_short);
                String labelB = String.format("%d.%d %s", primaryPicker.getValue(), secondaryPicker.getValue(), unit);
                dataDate.setText(labelB);
            }
            else {
                String unit = getActivity().getResources().getString(R.string.weight_unit_metric);
                String labelB = String.format("%d.%d %s", primaryPicker.getValue(), secondaryPicker.getValue(), unit);
                dataDate.setText(labelB);
            }
        }
        // When resultAction is 0, 1 or 2, this label replaces the height or weight label; for
        // other values the code returns and the mode label stays.
        String label = null;
        if(resultAction==0){
            getActivity().getResources();
            // Example: picker value 7 shows "70 " here, with a trailing space left by the empty
            // string.
            label = String.format("%d %s", (primaryPicker.getValue() * 10), new String());
        }else if(resultAction==1){
            getActivity().getResources();
            label = String.format("%d %s", (primaryPicker.getValue() * 10), new String());
        }else if(resultAction==2){
            getActivity().getResources();
            // With the default resultAction of 2 the raw value is shown, so 50 shows "50 ".
            label = String.format("%d %s", (primaryPicker.getValue() * 1), new String());
        }
        else {
            return;
        }
        dataDate.setText(label);
    }
}
