package com.pelvador.ilife.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class MaDrawerLayout extends DrawerLayout {
	public MaDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean disallowIntercept;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result;
		if (ev.getPointerCount() > 1 && disallowIntercept) {
			// Multi-touch: let the drawer intercept while dispatching, then restore.
			requestDisallowInterceptTouchEvent(false);
			try {
				result = super.dispatchTouchEvent(ev);
			} catch (Exception e) {
				result = false;
			}
			requestDisallowInterceptTouchEvent(true);
		} else {
			try {
				result = super.dispatchTouchEvent(ev);
			} catch (Exception e) {
				result =false;
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		this.disallowIntercept = disallowIntercept;
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}
}
