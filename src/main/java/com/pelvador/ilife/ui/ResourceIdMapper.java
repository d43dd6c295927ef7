/*
 * Maps a status ordinal to a label string resource and an icon drawable resource. The two switch
 * tables cover the same values 1 to 20, and each falls back to an "unknown" resource for any other
 * value. Callers can therefore take the text and the icon for one status from the same ordinal.
 */
package com.pelvador.ilife.ui;

import com.pelvador.ilife.R;

public class ResourceIdMapper {
    /**
     * Ordinal n in 1 to 20 maps to status_label_n, for example 7 gives R.string.status_label_7.
     */
    public static int getLabelStringRes(int minStatusOrdinal) {
        switch(minStatusOrdinal) {
            case 1: return R.string.status_label_1;
            case 2: return R.string.status_label_2;
            case 3: return R.string.status_label_3;
            case 4: return R.string.status_label_4;
            case 5: return R.string.status_label_5;
            case 6: return R.string.status_label_6;
            case 7: return R.string.status_label_7;
            case 8: return R.string.status_label_8;
            case 9: return R.string.status_label_9;
            case 10: return R.string.status_label_10;
            case 11: return R.string.status_label_11;
            case 12: return R.string.status_label_12;
            case 13: return R.string.status_label_13;
            case 14: return R.string.status_label_14;
            case 15: return R.string.status_label_15;
            case 16: return R.string.status_label_16;
            case 17: return R.string.status_label_17;
            case 18: return R.string.status_label_18;
            case 19: return R.string.status_label_19;
            case 20: return R.string.status_label_20;
            // Covers 0, negative values and anything above 20.
            default: return R.string.text_unknown;
        }
    }
    /**
     * Same range as getLabelStringRes; values outside 1 to 20 give ic_status_unknown.
     */
    public static int getLabelDrawableRes(int minStatusOrdinal) {
        switch(minStatusOrdinal) {
            case 1: return R.drawable.ic_status_1;
            case 2: return R.drawable.ic_status_2;
            case 3: return R.drawable.ic_status_3;
            case 4: return R.drawable.ic_status_4;
            case 5: return R.drawable.ic_status_5;
            case 6: return R.drawable.ic_status_6;
            case 7: return R.drawable.ic_status_7;
            case 8: return R.drawable.ic_status_8;
            case 9: return R.drawable.ic_status_9;
            case 10: return R.drawable.ic_status_10;
            case 11: return R.drawable.ic_status_11;
            case 12: return R.drawable.ic_status_12;
            case 13: return R.drawable.ic_status_13;
            case 14: return R.drawable.ic_status_14;
            case 15: return R.drawable.ic_status_15;
            case 16: return R.drawable.ic_status_16;
            case 17: return R.drawable.ic_status_17;
            case 18: return R.drawable.ic_status_18;
            case 19: return R.drawable.ic_status_19;
            case 20: return R.drawable.ic_status_20;
            default: return R.drawable.ic_status_unknown;
        }
    }
}
