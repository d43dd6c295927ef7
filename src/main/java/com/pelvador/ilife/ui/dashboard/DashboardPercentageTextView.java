/*
 * A TextView that keeps an integer percentage and displays it with a percent sign; drawing and
 * resizing are left to TextView.
 */
package com.pelvador.ilife.ui.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class DashboardPercentageTextView extends TextView {
	
	private final static String TAG = DashboardPercentageTextView.class.getSimpleName();
	
	private int percentage;
	
	public DashboardPercentageTextView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
	}

	public int getPercentage() {
		return percentage;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
		
	}

	public void setPercentage(int percentage) {
		
		// Stores the raw value, then shows it, so 75 appears as "75%".
		this.percentage = percentage;
		
		setText(String.format("%d%%",this.percentage));
		
	}

}
