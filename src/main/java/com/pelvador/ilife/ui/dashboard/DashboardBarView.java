/*
 * Draws a horizontal bar as a full-size rectangle in the background color with a second rectangle
 * over it, filled from the left edge to the progress rate times the view width. Both colors come
 * from the view's styled attributes, with fixed defaults. onDraw uses the background rectangle
 * that onSizeChanged builds, so drawing depends on a size change having happened first.
 * setProgressRate only stores the clamped value, so the caller has to trigger the redraw.
 */
package com.pelvador.ilife.ui.dashboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelvador.ilife.R;

public class DashboardBarView extends View {
	
	private final static String TAG = DashboardBarView.class.getSimpleName();
	
	private final static int DEFAULT_BACKGROUND_COLOR = Color.parseColor("#3ABEC0");
	private final static int DEFAULT_PROGRESS_COLOR = Color.parseColor("#2CB0B0");
	
	private int progressColor;
	private int backgroundColor;
	
	private final Paint backgroundPaint, progressPaint;
	private RectF progressRect, backgroundRect;

	/**
	 * Fraction of the bar to fill, kept within 0 to 1 by setProgressRate.
	 */
	private float progressRate = 0;
	
	public float getProgressRate() {
		return progressRate;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		canvas.drawRect(backgroundRect, backgroundPaint);
		
		progressRect = new RectF(backgroundRect);
		// The background starts at x = 0, so the right edge alone sets the fill width: a 300 px
		// wide view at rate 0.25 fills 0 to 75 px.
		progressRect.right = backgroundRect.width() * progressRate;
		
		canvas.drawRect(progressRect, progressPaint);
		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
		
		backgroundRect = new RectF(0, 0, w, h);

	}
	
	public DashboardBarView(Context context, AttributeSet attrs) {
		
		super(context, attrs);

		backgroundColor = DEFAULT_BACKGROUND_COLOR;
		progressColor = DEFAULT_PROGRESS_COLOR;
		
		TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.DashboardBarView);
		
		// If reading the attributes throws, both colors go back to the defaults.
		try {
			backgroundColor = typed.getColor(0, backgroundColor);
			progressColor = typed.getColor(1, progressColor);
		} catch (Exception e) {
			backgroundColor = DEFAULT_BACKGROUND_COLOR;
			progressColor = DEFAULT_PROGRESS_COLOR;
		}
		
		typed.recycle();
		
		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(backgroundColor);
		
		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.FILL);
		progressPaint.setColor(progressColor);
		
	}
	
	public void setProgressRate(float progressRate) {
		
		// Out-of-range input is clamped: -0.3 becomes 0 and 1.4 becomes 1.
		if (progressRate < 0) {
			progressRate = 0;
		}
		
		if (progressRate > 1) {
			progressRate = 1;
		}
		
		this.progressRate = progressRate;
		
	}

}
