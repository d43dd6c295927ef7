package com.pelvador.ilife.ui.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The circle of the weight dialog (dialog_profile_weight): shows {@link #weight}. Also the helpers
 * that split a weight into its whole and tenth parts for the two pickers and join them again.
 */
public class DrawCircleView extends View
{
    /** Weight in kilograms, as stored. */
    public float weight;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawCircleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(0xff1e88e5);
    }

    /** Joins the whole part and the tenth digit: (72, 5) gives 72.5. */
    public static float combineWeight(int whole, int tenth)
    {
        return whole + tenth / 10f;
    }

    /** Splits a kilogram weight, in pounds when imperial, into its whole part and its tenth digit. */
    public static int[] splitWeight(float weightKg, boolean isImperial)
    {
        float value = isImperial ? weightKg / 0.45359237f : weightKg;
        int tenths = Math.round(value * 10f);
        return new int[] { tenths / 10, tenths % 10 };
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float r = Math.min(getWidth(), getHeight()) / 2f - 4f;
        if (r > 0) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
        }
    }

    // --- p10 ---
    /** The icon of a BMI's band, with the bands of DailyRecord.getBmiCategory. */
    public static int bmiIconRes(float bmi) {
        float value = (float) app.util.CommonUtils.roundToTenth(bmi);
        if (value < 19) return com.pelvador.ilife.R.drawable.p10_bmi_under;
        if (value <= 24.9) return com.pelvador.ilife.R.drawable.p10_bmi_normal;
        if (value <= 29.9) return com.pelvador.ilife.R.drawable.p10_bmi_over;
        return com.pelvador.ilife.R.drawable.p10_bmi_obese;
    }
}
