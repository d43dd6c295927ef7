/*
 * ViewPager whose swipe paging can be switched off, and which drops multi-touch events once a
 * child has disallowed interception.
 */
package com.pelvador.ilife.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerEx extends ViewPager {
	private final static String TAG = ViewPagerEx.class.getSimpleName();
	private boolean disallowIntercept;
	private boolean pagingEnabled = true;
	
	public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Holds the pointer count: with two or more fingers and interception disallowed, the event
		// is not dispatched.
		int action = ev.getPointerCount();
        if(action > 1 && disallowIntercept ){
            return false;
        }
        boolean b = false;
        try{
        	// Exceptions from the base dispatch are swallowed and reported as unhandled.
        	b = super.dispatchTouchEvent(ev);
		}catch(Exception e){
		}
        return b;
	}
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With paging off, touches are neither intercepted nor consumed, so children still get
        // them.
        return pagingEnabled ? super.onInterceptTouchEvent(event) : false;
    }
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled ? super.onTouchEvent(event) : false;
    }
	
	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		this.disallowIntercept = disallowIntercept;
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}
	
	public void setPagingEnabled(boolean enabled){
		pagingEnabled = enabled;
	}
}
