/*
 * Turns a UV index into display values: a bucket number, a sunscreen recommendation, a colour, and
 * drawable and string resources. Most methods cap the index at 11 and group it into the bands 0–2,
 * 3–5, 6–7, 8–10 and 11. A negative index differs by method: some return an "unknown" resource or
 * colour, and others treat it as 0. getSpfDescription and getUvLevelDrawableRes also read app
 * resources through the given Context.
 */
package com.pelvador.ilife.ui;

import com.pelvador.ilife.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

public class SunscreenUtils {

    /**
     * Example: 4 is in 3–5 and gives 3; 9 and any index of 12 or more give 15; a negative index
     * becomes 0 and gives 0.
     */
    public static int getUvIndexBucket(int uvIndex) {
        // set range to [0, 11]
        if (uvIndex < 0) uvIndex = 0; //give range : [0, 12)
        if (uvIndex >= 12) uvIndex = 11;

        if (uvIndex == 0) return 0;
        if (uvIndex > 0 && uvIndex <= 2) return 1;
        if (uvIndex >= 3 && uvIndex <= 5) return 3;
        if (uvIndex >= 6 && uvIndex <= 7) return 7;
        else                              return 15;
    }

    public static String getSpfDescription(Context context, int uvIndex) {
        // The column is read from a string resource and parsed before the negative check, so that
        // resource must hold an integer 0, 1 or 2, or the lookup below goes out of bounds.
        int language_int = Integer.parseInt(context.getString(R.string.spf_language_column));

        // Negative means unknown here; the index is not treated as 0 as in getUvIndexBucket.
        if (uvIndex < 0) return context.getString(R.string.text_unknown);

        // set range to [0, 11]
        if (uvIndex >= 12) uvIndex = 11;

        String[][] SunscreenArray = {
                // SPF, UVA, PPD, PA
                {"SPF 15"  , "UVA ★☆☆☆",  "PPD 4" ,  "PA+" },
                {"SPF 15"  , "UVA ★☆☆☆",  "PPD 4" ,  "PA+" },
                {"SPF 15"  , "UVA ★☆☆☆",  "PPD 4" ,  "PA+" },
                {"SPF 20+" , "UVA ★☆☆☆",  "PPD 4" ,  "PA+" },
                {"SPF 20+" , "UVA ★★☆☆",  "PPD 6" ,  "PA++"},
                {"SPF 25+" , "UVA ★★☆☆",  "PPD 6" ,  "PA++"},
                {"SPF 30+" , "UVA ★★☆☆",  "PPD 6" ,  "PA++"},
                {"SPF 30+" , "UVA ★★☆☆",  "PPD 6" ,  "PA++"},
                {"SPF 45+" , "UVA ★★☆☆",  "PPD 6" ,  "PA++"},
                {"SPF 45+" , "UVA ★★★☆",  "PPD 8" ,  "PA+++"},
                {"SPF 45+" , "UVA ★★★☆",  "PPD 8" ,  "PA+++"},
                {"SPF 50+" , "UVA ★★★★",  "PPD 16",  "PA++++"}  //index = 11
        };

        String text = "";
        // Column 0 always gives the SPF text, and language_int + 1 chooses UVA, PPD or PA.
        // Example: uvIndex 5 with column value 2 gives "SPF 25+ / PA++".
        text = String.format("%s / %s",
                SunscreenArray[uvIndex][0],
                SunscreenArray[uvIndex][language_int+1]);

        return text;
    }

    /**
     * Negative gives grey; otherwise one colour per band, with 11 and above sharing the last.
     * parseColor returns an opaque ARGB int.
     */
    public static int getUvColor(int uvIndex) {
        String colorString = "";

        if (uvIndex < 0) {
            colorString = "#4F4F4F"; // Unknown
        } else {
            // set range to [0, 11]
            if (uvIndex >= 12) uvIndex = 11;

            if (uvIndex >= 0 && uvIndex <= 2) {
                colorString = "#289500";
            } else if (uvIndex >= 3 && uvIndex <= 5) {
                colorString = "#F7E400";
            } else if (uvIndex >= 6 && uvIndex <= 7) {
                colorString = "#F85900";
            } else if (uvIndex >= 8 && uvIndex <= 10) {
                colorString = "#D8001D";
            } else {
                colorString = "#6B49C8";
            }
        }
        return Color.parseColor(colorString);
    }

    public static int getUvLevelDrawableRes(Context context, int uvIndex) {

        if (uvIndex < 0) return R.drawable.uv_level_unknown;
        // set range to [0, 11]
        if (uvIndex >= 12) uvIndex = 11;

        // Reads the whole resource array; since the index is capped at 11, the array needs at
        // least 12 entries. An entry without a resource becomes 0.
        TypedArray taWeatherDrawable = context.getResources().obtainTypedArray(R.array.uv_level_drawables);
        int idCol = taWeatherDrawable.length();
        int[] values = new int[idCol];
        for (int col = 0; col < idCol; col++)
        {
            values[col] = taWeatherDrawable.getResourceId(col, 0);
        }
        // The ids are copied into values first because a TypedArray must not be read after
        // recycle().
        taWeatherDrawable.recycle();

        // Example: uvIndex 15 is capped to 11 and returns the twelfth drawable in the array.
        return values[uvIndex];
    }

    /**
     * Unlike getUvLevelLabelRes, a negative index is treated as 0 and gives the low-protection
     * text, not unknown.
     */
    public static int getUvLevelBadgeRes(int uvIndex) {
        // set range to [0, 11]
        if (uvIndex < 0) uvIndex = 0; //give range : [0, 12)
        if (uvIndex >= 12) uvIndex = 11;

        if (uvIndex >= 0 && uvIndex <= 2)       return R.string.uv_protection_low;
        else if (uvIndex >= 3 && uvIndex <= 5)  return R.string.uv_protection_moderate;
        else if (uvIndex >= 6 && uvIndex <= 7)  return R.string.uv_protection_high;
        else if (uvIndex >= 8 && uvIndex <= 10) return R.string.uv_protection_very_high;
        else                                    return R.string.uv_protection_extreme;
    }

    /**
     * Same bands as getUvLevelBadgeRes, but a negative index returns text_unknown.
     */
    public static int getUvLevelLabelRes(int uvIndex) {
        if (uvIndex < 0) return R.string.text_unknown;
        // set range to [0, 11]
        if (uvIndex >= 12) uvIndex = 11;

        if (uvIndex >= 0 && uvIndex <= 2)       return R.string.uv_level_low;
        else if (uvIndex >= 3 && uvIndex <= 5)  return R.string.uv_level_moderate;
        else if (uvIndex >= 6 && uvIndex <= 7)  return R.string.uv_level_high;
        else if (uvIndex >= 8 && uvIndex <= 10) return R.string.uv_level_very_high;
        else                                    return R.string.uv_level_extreme;
    }

    /**
     * Returns a string resource id (the precaution texts), not a drawable, despite the method
     * name; a negative index gives the low text.
     */
    public static int getUvLevelBackgroundRes(int uvIndex) {
        // set range to [0, 11]
        if (uvIndex < 0) uvIndex = 0; //give range : [0, 12)
        if (uvIndex >= 12) uvIndex = 11;

        if (uvIndex >= 0 && uvIndex <= 2)       return R.string.uv_precaution_low;
        else if (uvIndex >= 3 && uvIndex <= 5)  return R.string.uv_precaution_moderate;
        else if (uvIndex >= 6 && uvIndex <= 7)  return R.string.uv_precaution_high;
        else if (uvIndex >= 8 && uvIndex <= 10) return R.string.uv_precaution_very_high;
        else                                    return R.string.uv_precaution_extreme;
    }

    /**
     * Band 1–2 gives "60" plus the localized minute unit, down to "10" for 11 and above. Index 0
     * and negative values show "--" instead of a number.
     */
    public static String getUvIntervalText(Context context, int uvIndex) {
        // set range to [0, 11]
        if (uvIndex < 0) uvIndex = 0; //give range : [0, 12)
        if (uvIndex >= 12) uvIndex = 11;

        if (uvIndex == 0)                 return String.format("-- %s", context.getString(R.string.unit_min));
        else if (uvIndex > 0 &&
                uvIndex <= 2)             return String.format("60 %s", context.getString(R.string.unit_min));
        else if (uvIndex >= 3 &&
                uvIndex <= 5)             return String.format("45 %s", context.getString(R.string.unit_min));
        else if (uvIndex >= 6 &&
                uvIndex <= 7)             return String.format("30 %s", context.getString(R.string.unit_min));
        else if (uvIndex >= 8 &&
                uvIndex <= 10)            return String.format("15 %s", context.getString(R.string.unit_min));
        else                              return String.format("10 %s", context.getString(R.string.unit_min));
    }
}
