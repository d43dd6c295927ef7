/*
 * Abstract base for number-picker dialogs that holds shared three-value range arrays, a unit flag
 * and request codes. It declares the NumberPicker value-change and formatter interfaces but
 * implements neither, so a concrete subclass must supply onValueChange and format.
 */
package com.pelvador.ilife.ui.settings;

import android.app.DialogFragment;
import android.widget.NumberPicker;

public abstract class SettingSeekDefaults extends DialogFragment implements NumberPicker.OnValueChangeListener, NumberPicker.Formatter{

    public static final int[] defaultRange = {50, 100, 0};

    public static final int[] typeRangeA = {8, 18, 3};
    public static final int[] typeRangeB = {18, 18, 3};
    public static final int[] typeRangeC = {3, 18, 3};
    public static final int[] cmHeightRange = {160, 230, 45};
    public static final int[] feetRange = {5, 8, 1};
    public static final int[] kgWeightRange = {70, 160, 10};
    public static final int[] lbWeightRange = {140, 352, 20};
    public static final int[] tenthRange = {0, 9, 0};
    public static final int[] inchRange = {0, 11, 0};
    public static final int[] waistRange = {20, 120, 1};
    /**
     * A mutable static, so one setting is shared by every subclass instance.
     */
    public static boolean useMetric = false;

    public static int resultRequestCode = 1121;
    public static int requestCodeSecond = 1126;
    public static int requestCodeThird = 1127;
}
