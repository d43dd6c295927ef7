/*
 * Draws a circular gauge made of a shaded grey ring, a filled inner disc split by a white line
 * into upper and lower halves, optional icons or text in each half, and a progress arc over the
 * ring whose sweep comes from setAngle. All geometry is computed once in the constructor from
 * fixed dp sizes, not from the view's measured size. A center icon replaces the content of both
 * halves. Otherwise the upper half shows topText or else topIcon, and the lower half shows
 * centerText, else bottomIcon, else the percentage text. The setters only store values, so callers
 * must trigger the redraw.
 */
package com.pelvador.ilife.ui.dashboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.pelvador.ilife.R;
import com.pelvador.ilife.util.DisplayUtils;

public class DashboardCircleView extends View {
	
	@SuppressWarnings("unused")
	private static final String TAG = DashboardCircleView.class.getSimpleName();
	
	private static final int DEFAULT_RING_COLOR = Color.parseColor("#FF69CD37");
	private static final int DEFAULT_ARC_COLOR = Color.parseColor("#FF5BC7F8");
	
	private String topText = null;
	private String centerText = null;
	private String percentageText = "0%";
	
	private Drawable topIcon;
	private Drawable bottomIcon;
	private Drawable centerIcon;
	
	/**
	 * Shades for the ring layers, used from the outermost, widest stroke inward.
	 */
	private int[] gradientColors;
	/**
	 * Stroke width of the widest ring layer; each further layer is 1 px narrower.
	 */
	private int ringWidth;
	/**
	 * Sweep of the progress arc in degrees, drawn clockwise from the top of the ring.
	 */
	private float angle;
	
	private final Paint arcPaint;
	private final RectF ringRect, innerRect, topIconRect, bottomIconRect, centerIconRect, centerTextRect, topTextRect;
	/**
	 * Copy of centerTextRect, used only for its width when sizing centerText.
	 */
	private final RectF measureRect;

	private Paint createPaint(int color, int ringWidth) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ringWidth);
		paint.setColor(color);
		return paint;
	}

	/**
	 * Scales the text size linearly so the measured text width matches width: text measured 140 px
	 * wide at 70 px, with width 100, gets 70 * 100 / 140 = 50 px.
	 */
	private static void fitTextSize(Paint paint, float width, String text) {

		float originalTextSize = 70;
		paint.setTextSize(originalTextSize);

		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);

		float fitTextSize = originalTextSize * width / rect.width();

		paint.setTextSize(fitTextSize);

	}

	public DashboardCircleView(Context context, AttributeSet attrs) {
		
		super(context, attrs);

		TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.DashboardCircleView);

		// Each attribute is read in its own try, so a failed read leaves only that field null.
		try {
			topIcon = typed.getDrawable(3);
		} catch (Exception e) {
		}

		try {
			centerIcon = typed.getDrawable(2);
		} catch (Exception e) {
		}

		try {
			bottomIcon = typed.getDrawable(0);
		} catch (Exception e) {
		}

		try {
			// When the attribute is absent, getText returns null, toString throws, and centerText
			// stays null.
			centerText = typed.getText(1).toString();
		} catch (Exception e) {
		}

		int strokeWidth = (int) DisplayUtils.dpToPx(10, context);

		ringWidth = (int) DisplayUtils.dpToPx(12, context);
		
		/////////////////////////////////// Arc Paint ///////////////////////////////////
		arcPaint = new Paint();
		arcPaint.setAntiAlias(true);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(strokeWidth);
		
		
		/////////////////////////////////// Background Ring ///////////////////////////////////
		gradientColors = new int[]{
				Color.parseColor("#C0C0C0"),
				Color.parseColor("#D0D0D0"),
				Color.parseColor("#DDDDDD"),
				Color.parseColor("#E0E0E0"),
				Color.parseColor("#EAEAEA"),
				Color.parseColor("#ECECEC"),
				Color.parseColor("#ECECEC"),
				Color.parseColor("#EFEFEF"),
				Color.parseColor("#EFEFEF"),
				Color.parseColor("#F3F3F3"),
				Color.parseColor("#F0F0F0"),
				Color.parseColor("#F6F6F6"),
				Color.parseColor("#F8F8F8"),
				Color.parseColor("#F8F8F8")
			};

		arcPaint.setColor(DEFAULT_ARC_COLOR);
		
		// The ring's box is a 140 dp square inset by the arc stroke width on each side.
		float ringSize = DisplayUtils.dpToPx(140, context) - strokeWidth;
		
		ringRect = new RectF(strokeWidth, strokeWidth, ringSize, ringSize);
		
		innerRect = new RectF(ringRect);
		
		float innerSize = DisplayUtils.dpToPx(16, context);
		
		innerRect.inset(innerSize, innerSize);
		
		topIconRect = new RectF(innerRect);
		// Shrinks the box by a quarter of the inner width plus 8 dp on each side, leaving half the
		// width minus 16 dp, then moves it up by a quarter of the inner height into the upper
		// half.
		innerSize = topIconRect.width() / 4 + DisplayUtils.dpToPx(8, context);
		topIconRect.inset(innerSize, innerSize);
		topIconRect.offset(0, 0-innerRect.height()/4);
		
		bottomIconRect = new RectF(innerRect);
		innerSize = bottomIconRect.width() / 4 + DisplayUtils.dpToPx(8, context);
		bottomIconRect.inset(innerSize, innerSize);
		// Same size as the top icon box, but moved down a quarter of the inner height instead.
		bottomIconRect.offset(0, innerRect.height()/4);
		
		float iconPadding = DisplayUtils.dpToPx(20, context);

		centerIconRect = new RectF (innerRect);
		centerIconRect.inset(iconPadding, iconPadding);


		centerTextRect = new RectF(innerRect);
		// The text box takes the lower half of the inner circle, inset 16 dp sideways and 3 dp
		// vertically, with 5 dp more trimmed from the bottom; topTextRect below mirrors this in
		// the upper half.
		centerTextRect.top = innerRect.centerY();

		float offset = DisplayUtils.dpToPx( 16, context);
		centerTextRect.inset(offset, DisplayUtils.dpToPx( 3, context));
		centerTextRect.bottom = centerTextRect.bottom - DisplayUtils.dpToPx(5, context);


		measureRect = new RectF(centerTextRect);

		topTextRect = new RectF(innerRect);
		topTextRect.bottom = innerRect.centerY();
		topTextRect.inset(offset, DisplayUtils.dpToPx(3, context));
		topTextRect.top  = topTextRect.top + DisplayUtils.dpToPx(5, context);

		angle = 0;
		
		typed.recycle();
	}
	
	
	public float getAngle() {
		return angle;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);

		// Stacks concentric arcs of shrinking width, each with a radial gradient from white toward
		// its shade, to build the ring's shading.
		for (int i=0; i<gradientColors.length; i++) {
			
			Paint paint = createPaint(Color.parseColor("#FFFFFF"), ringWidth - i);
			Shader shader = new RadialGradient(ringRect.centerX(), ringRect.centerY(), 360,
					Color.WHITE, gradientColors[i], Shader.TileMode.CLAMP);
			
			paint.setShader(shader);
			
			// Start angle 270 is the top of the circle; a sweep of 360 draws the full ring.
			canvas.drawArc(ringRect, 270, 360, false, paint);
			
		}
		
		Paint paint = createPaint(Color.parseColor("#FFFFFF"), 12-gradientColors.length);
		
		canvas.drawArc(ringRect, 270, 360, false, paint);

		Paint centerBackgroundPaint = createPaint(DEFAULT_RING_COLOR, 12);
		
		centerBackgroundPaint.setStyle(Paint.Style.FILL);
		
		canvas.drawCircle(innerRect.centerX(), innerRect.centerY(), innerRect.width() / 2, centerBackgroundPaint);

		// A center icon fills the inner circle inset by 20 dp and suppresses both halves' content
		// and the dividing line.
		if (centerIcon != null) {
			centerIcon.setBounds((int)centerIconRect.left, (int)centerIconRect.top, (int)centerIconRect.right,
					(int) centerIconRect.bottom);
			centerIcon.draw(canvas);
		} else {

			if (topText != null) {
				Paint textPaint = createPaint(Color.WHITE, 10);
				textPaint.setStyle(Paint.Style.FILL);
				// Sized for the template "999%" rather than for topText, so the text size does not
				// change with the number of digits.
				fitTextSize(textPaint, topTextRect.width(), "999%");

				Rect textRc = new Rect();
				textPaint.getTextBounds(topText, 0, topText.length(), textRc);

				// Offsetting by the exact center of the text bounds centers the glyphs in the box
				// both horizontally and vertically.
				float x = topTextRect.centerX() - textRc.exactCenterX();
				float y = topTextRect.centerY() - textRc.exactCenterY();
				canvas.drawText(topText, x, y, textPaint);
			} else {
				if (topIcon != null) {
					topIcon.setBounds((int)topIconRect.left, (int)topIconRect.top, (int)topIconRect.right,
							(int) topIconRect.bottom);
					topIcon.draw(canvas);
				}
			}
		}
		
		if (centerIcon == null) {
			Paint middleLinePaint = createPaint(Color.WHITE, 3);
			float margin = DisplayUtils.dpToPx(10, getContext());
			float startX = innerRect.left+margin;
			float endX = innerRect.right-margin;
			canvas.drawLine(startX, innerRect.centerY(), endX, innerRect.centerY(), middleLinePaint);

			if (centerText != null) {
				Paint textPaint = createPaint(Color.WHITE, 10);
				textPaint.setStyle(Paint.Style.FILL);
				fitTextSize(textPaint, measureRect.width(), centerText);

				Rect textRc = new Rect();
				textPaint.getTextBounds(centerText, 0, centerText.length(), textRc);

				float x = centerTextRect.centerX() - textRc.exactCenterX();
				float y = centerTextRect.centerY() - textRc.exactCenterY();
				canvas.drawText(centerText, x, y, textPaint);
			} else {


				if (bottomIcon != null) {

					bottomIcon.setBounds((int) bottomIconRect.left, (int) bottomIconRect.top,
							(int) bottomIconRect.right,
							(int) bottomIconRect.bottom);
					bottomIcon.draw(canvas);
				} else {

					Paint textPaint = createPaint(Color.WHITE, 10);
					textPaint.setStyle(Paint.Style.FILL);
					float x = centerTextRect.width();
					// Uses the same "999%" template as the top text, so values like "5%" and
					// "100%" appear at one size.
					fitTextSize(textPaint, centerTextRect.width(), "999%");

					Rect textRc = new Rect();
					textPaint.getTextBounds(percentageText, 0, percentageText.length(), textRc);

					x = centerTextRect.centerX() - textRc.exactCenterX();
					float y = centerTextRect.centerY() - textRc.exactCenterY();
					canvas.drawText(percentageText, x, y, textPaint);
				}
			}
		}

		// Drawn last so the progress arc lies over the ring; a sweep of 180 covers the right half
		// from top to bottom.
		canvas.drawArc(ringRect, 270, angle, false, arcPaint);

	}



	/**
	 * Stores the sweep only; no redraw is requested here.
	 */
	public void setAngle(float angle) {
		this.angle = angle;
	}

	public void setButtomIcon(int resourceId) {
		try {
			// A failed lookup is swallowed and leaves the previous icon in place.
			bottomIcon = getContext().getResources().getDrawable(resourceId);
		} catch (Exception e) {
		}
	}


	public void setPercentage(int percentage) {
		// 42 becomes "42%"; it is shown only when there is no center icon, center text or bottom
		// icon.
		percentageText = String.format("%d%%", percentage);
	}
	
	public void setTopText(String text) {
		topText = text;
	}
}
