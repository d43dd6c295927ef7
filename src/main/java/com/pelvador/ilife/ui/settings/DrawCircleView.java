package com.pelvador.ilife.ui.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The circle of the weight dialog (dialog_profile_weight): shows {@link #weight}, which the user
 * turns by dragging around the ring (see onTouchEvent). Also the helpers
 * that split a weight into its whole and tenth parts for the two pickers and join them again.
 */
public class DrawCircleView extends View
{
    /** Weight in kilograms, as stored. */
    public float weight;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Told of each weight (kg) the user turns the ring to. */
    public interface OnWeightChangeListener
    {
        void onWeightChanged(float weight);
    }

    public OnWeightChangeListener listener;

    /** Tenths of the shown unit in one turn of the ring: a turn is ten kilograms, or ten pounds. */
    private static final int TENTHS_PER_TURN = 100;
    private static final float STEP_DEGREES = 360f / TENTHS_PER_TURN;
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastAngle;
    private float turned;

    public DrawCircleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(0xff1e88e5);
        markPaint.setStrokeWidth(4f);
        markPaint.setColor(0xffef6c00);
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
        // the weight's place on the ring: its tenths in the turn, clockwise from the top
        double a = Math.toRadians((shownTenths() % TENTHS_PER_TURN) * STEP_DEGREES);
        float x = getWidth() / 2f + r * (float) Math.sin(a), y = getHeight() / 2f - r * (float) Math.cos(a);
        canvas.drawLine(getWidth() / 2f, getHeight() / 2f, x, y, markPaint);
        canvas.drawCircle(x, y, 4f, markPaint);
    }

    /** kg in one shown unit: pounds where the settings say imperial, as the dialog shows them. */
    private float unitKg()
    {
        return SettingSeekBar.isImperial(getContext()) ? 0.45359237f : 1f;
    }

    private int shownTenths()
    {
        return Math.round(weight / unitKg() * 10f);
    }

    /**
     * Dragging around the ring turns the weight a tenth of the shown unit every 3.6 degrees,
     * clockwise up, within the settings page's weight pickers' range (SettingSeekBar.toWeightParts).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float angle = (float) Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
            turned = 0;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float delta = angle - lastAngle;
            // across the bottom, where atan2 jumps from 180 to -180 degrees
            if (delta > 180) delta -= 360;
            else if (delta < -180) delta += 360;
            turned += delta;
            int steps = (int) (turned / STEP_DEGREES);
            if (steps != 0) {
                turned -= steps * STEP_DEGREES;
                boolean imperial = SettingSeekBar.isImperial(getContext());
                int[] range = imperial ? SettingSeekBar.weightKilogramsRange : SettingSeekBar.weightPoundsRange;
                int tenths = Math.max(range[2] * 10, Math.min(range[1] * 10 - 1, shownTenths() + steps));
                weight = tenths * unitKg() / 10f;
                invalidate();
                if (listener != null) listener.onWeightChanged(weight);
            }
        }
        lastAngle = angle;
        return true;
    }

    /** The icon of a BMI's band, with the bands of DailyRecord.getBmiCategory. */
    public static int bmiIconRes(float bmi) {
        float value = (float) app.util.CommonUtils.roundToTenth(bmi);
        if (value < 19) return com.pelvador.ilife.R.drawable.bmi_under;
        if (value <= 24.9) return com.pelvador.ilife.R.drawable.bmi_normal;
        if (value <= 29.9) return com.pelvador.ilife.R.drawable.bmi_over;
        return com.pelvador.ilife.R.drawable.bmi_obese;
    }
}
