/*
 * Abstract base for number-picker dialogs, which act as both the picker's value-change listener
 * and its formatter, with shared static three-element ranges, a unit flag and request codes.
 */
package com.pelvador.ilife.ui.settings;

import android.app.DialogFragment;
import android.widget.NumberPicker;

public abstract class NumberPickerDialogFragment extends DialogFragment implements
        NumberPicker.OnValueChangeListener, NumberPicker.Formatter {
    /**
     * Each range holds three ints; these arrays are public and mutable, so any caller can change
     * an entry for every user.
     */
    public static final int[] percentRange = {50,100,0};
    public static final int[] ageRange = {8,18,3};
    public static final int[] minAgeRange = {18,18,3};
    public static final int[] maxAgeRange = {3,18,3};
    public static final int[] heightRange = {160,230,45};
    public static final int[] footRange = {5,8,1};
    public static final int[] weightRange = {70,160,10};
    public static final int[] strideRange = {140,352,20};
    public static final int[] hourRange = {0,9,0};
    public static final int[] monthRange = {0,11,0};
    public static final int[] lengthRange = {20,120,1};

    /**
     * Static and non-final, so one unit setting is shared by every instance.
     */
    public static boolean metricUnits = false;

    public static int requestDate = 1121;
    public static int requestTime = 1126;
    public static int requestNumber = 1127;
}
