/*
 * Replaces TextView's own text drawing with a single drawText call, since onDraw never calls
 * super. The text is centered horizontally, and its baseline comes from the bounds of a fixed
 * measuring string rather than the current text. That keeps the vertical position steady as the
 * shown characters change. Font padding is turned off at construction, and setMeasureText swaps
 * the measuring string and redraws.
 */
package com.pelvador.ilife.ui.workout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

/**
 * 이 클래스는 글자의 위아래 빈공간을 최소화 시킨 텍스트뷰 클래스이다.
 */
public class TopAlignedTextView extends TextView {

	private static final String TAG = TopAlignedTextView.class.getSimpleName();
	
	private int digitCount = 5;
	private Rect textBounds;
	private Rect measureBounds;
	/**
	 * The tallest and lowest glyphs of this string set the height used for vertical placement,
	 * whatever text is actually shown.
	 */
	private String measureText = "0123456789:.-";
	
	public TopAlignedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initRects();
		setIncludeFontPadding(false);
	}

	public TopAlignedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		initRects();
		setIncludeFontPadding(false);
	}

	private void initRects() {
		textBounds = new Rect();
		measureBounds = new Rect();
	}

	/**
	 * 화면 밀도(densityDpi)에 따른 글꼴 오프셋 비율을 돌려준다.
	 */
	private float getFontOffsetRate() {
		int densityDPI = getResources().getDisplayMetrics().densityDpi;
		switch(densityDPI) {
			case DisplayMetrics.DENSITY_LOW:
				return 0.095f;
			case DisplayMetrics.DENSITY_MEDIUM:
				return 0.095f;
			case DisplayMetrics.DENSITY_HIGH:
				return 0.095f;
			case DisplayMetrics.DENSITY_XHIGH:
				return 0.087f;
			case DisplayMetrics.DENSITY_XXHIGH:
				return 0.085f;
			case DisplayMetrics.DENSITY_XXXHIGH:
				return 0.082f;
			default:
				return 0.085f;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		String str;
		try {
			str = getText().toString();
		} catch (Exception e) {
			// If reading the text fails, the view's own string form is drawn instead, so drawing
			// still goes ahead.
			str = toString();
		}
		int canvasHeight = getHeight();
		int canvasWidth = getWidth();
		TextPaint paint = getPaint();
		textBounds = new Rect();
		paint.getTextBounds(str, 0, str.length(), textBounds);

		measureBounds = new Rect();
		paint.getTextBounds(measureText, 0, measureText.length(), measureBounds);
		
		// x is the midpoint because the paint is set to CENTER alignment before drawing.
		int x = canvasWidth / 2;
		int halfTextWidth = textBounds.width() / 2;
		
		int y;
		// 측정 문자열의 높이를 기준으로 세로 중앙에 맞춘 기준선 (뷰 높이를 넘지 않게 한다)
		y = canvasHeight / 2 + measureBounds.height() / 2 - measureBounds.bottom / 2 - 1;
		if (y > canvasHeight) {
			y = canvasHeight;
		}
		
		paint.setAntiAlias(true);
		// The paint is set up on every draw, so text color changes from setTextColor are picked
		// up.
		paint.setColor(getCurrentTextColor());
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStrokeCap(Paint.Cap.ROUND);
		canvas.drawText(str, x, y, paint);
	}
	
	/**
	 * The string must not be null, because onDraw reads its length on every draw.
	 */
	public void setMeasureText(String measureStr) {
		this.measureText = measureStr;
		invalidate();
	}
	
}
