/*
 * Picks a day at or before today by a day offset and tells the parent fragment which moment is
 * selected. shiftDay holds that offset, never above zero once displayed; the step methods change
 * it, persist it in the default shared preferences and call updateDisplay. updateDisplay derives a
 * timestamp bounded below by appStart, enables or disables the Prev and Next controls, picks the
 * label, and posts the timestamp to the handler. The handler calls onDateChanged on a parent
 * implementing DateShiftListener, but only while resumed. Besides the buttons, the surrounding
 * viewsPrev and viewsNext containers trigger the same steps.
 */
package com.pelvador.ilife.ui.dashboard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateShiftFragment2 extends Fragment {
	private final static String TAG = DateShiftFragment2.class.getSimpleName();
	
	private boolean resumed = false;
	private View rootView;
	
	/**
	 * Looked up on the parent fragment only; if the parent does not implement it, date clicks and
	 * changes go nowhere.
	 */
	public interface DateShiftListener {
		public void onDateTextClicked();
		public void onDateChanged(long timestamp);
	}
	
	public static DateShiftFragment2 newInstance(long shiftDay) {
		DateShiftFragment2 fragment = new DateShiftFragment2();
        Bundle args = new Bundle();
        args.putLong("shift", shiftDay);
        fragment.setArguments(args);
        return fragment;
	}
	
	/**
	 * Messages are handled later on the handler's looper, so the parent hears of a change after
	 * updateDisplay has returned, and not at all if the fragment was paused in between.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (!resumed) return;
             
             if (msg.what == 0) {
            	 // let parent fragment know the newly selected date
            	 Fragment parentFragment = getParentFragment();
            	 if (parentFragment instanceof DateShiftListener)
            	 {
            		 DateShiftListener listener = (DateShiftListener) parentFragment;
            		 listener.onDateChanged((Long) msg.obj);
            	 }
             }
         }
     };
	
	private long shiftDay = 0;
	private long appStart = 0;
	
	/**
	 * Clamps a positive offset to 0, enables Next only when looking at a past day, and keeps the
	 * timestamp either more than 86,400,000 ms past appStartMs or equal to it, disabling Prev in
	 * the latter case. Example: shiftDay -3 yields now minus 259,200,000 ms.
	 */
	private void updateDisplay()
	{
		TextView showDate = (TextView) rootView.findViewById(R.id.show_date);
		
		if (shiftDay > 0) shiftDay = 0;
		
		Button bnext = (Button) rootView.findViewById(R.id.buttonNext);
		bnext.setEnabled(shiftDay != 0);
		
		long timestamp = System.currentTimeMillis() + (shiftDay * 24 * 3600 * 1000);
		long appStartMs = appStart*1000;
		
		Button bprev = (Button) rootView.findViewById(R.id.buttonPrev);
		
		if (timestamp >= appStartMs)
		{
			if (timestamp - appStartMs > 24*3600*1000)
			{
				bprev.setEnabled(true);
			}
			else
			{
				bprev.setEnabled(false);
				timestamp = appStartMs;
			}
		}
		else
		{
			bprev.setEnabled(false);
			timestamp = appStartMs;
		}
	
		Date selDate = new Date(timestamp);
		SimpleDateFormat dateHeader = new SimpleDateFormat("E, MMM d, y");
		Date ref = new Date(appStartMs);
		// Offset 0 shows the today string, -1 yesterday, anything earlier a long date from the
		// clamped timestamp.
		if (shiftDay >= 0) {
			showDate.setText(R.string.cal_date_select_today);
		}
		else if (shiftDay == -1) {
			showDate.setText(getActivity().getString(R.string.yesterday));
		}
		else {
			
			showDate.setText(DeviceUtils.formatDateLong(getActivity(), selDate));
		}
		
		Message msg = new Message();
        msg.what=0;
        msg.obj = new Long(timestamp);
        handler.sendMessage(msg);
	}
	
	/**
	 * Returns the timestamp updateDisplay would report, clamped the same way, without changing
	 * views or the stored offset.
	 */
	public long getSelectedTime() {
		long timestamp = System.currentTimeMillis() + (shiftDay * 24 * 3600 * 1000);
		long appStartMs = appStart*1000;
		if (timestamp >= appStartMs)
		{
			if (timestamp - appStartMs > 24*3600*1000) {
				return timestamp;
			}
		}
		return appStartMs;
	}
	
	/**
	 * Ignored while Next is disabled, i.e. at offset 0; one step from -1 returns to today.
	 */
	public void nextDay()
	{
		if (!((Button) rootView.findViewById(R.id.buttonNext)).isEnabled()) {
			return;
		}
		
		shiftDay ++;
		// Reaching 2 or more resets to 0, and updateDisplay forces a 1 to 0 as well.
		if (shiftDay > 1)
		{
			shiftDay = 0;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Written synchronously with commit, so the next onCreateView picks the offset up.
		prefs.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDay).commit();
		
		updateDisplay();
	}
	
	/**
	 * Ignored while Prev is disabled, which happens once the selected day is within one day of
	 * appStart.
	 */
	public void previousDay()
	{
		if (!((Button) rootView.findViewById(R.id.buttonPrev)).isEnabled()) {
			return;
		}
		
		shiftDay--;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDay).commit();
		
		updateDisplay();
	}
	
	public void resetToToday()
	{
		shiftDay = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDay).commit();
		
		updateDisplay();
	}
	
	/**
	 * Saves whatever value is passed; a positive one is only reset to 0 during the display update
	 * that follows.
	 */
	public void setShift(long paramShift)
	{
		shiftDay = paramShift;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDay).commit();
		
		updateDisplay();
	}
	
	@Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        Bundle args = getArguments();
        if (args != null)
        {
        	shiftDay = args.getLong("shift");
        }
	}
	
	 @Override 
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  
		 long now = System.currentTimeMillis();
		 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		 // appStart is a value in seconds, scaled by 1000 before any comparison with millisecond
		 // timestamps.
		 appStart = 1325376000;
		 
		 rootView = inflater.inflate(R.layout.date_shift2, container, false);
		 
		 if (savedInstanceState != null)
		 {
			 // Saved state replaces the argument value, but the preference check below can replace
			 // it again.
			 shiftDay = savedInstanceState.getLong("m_shiftDay");
		 	 appStart = savedInstanceState.getLong("m_appStart");
		 }
		 
		 
		 
		 // 1 is the marker for no stored value, since only 0 or below is taken; a stored offset
		 // beats both the argument and saved state.
		 long lastShift = prefs.getLong("MA_LAST_CAL_SELECT_DATE_SHIFT", 1);
		 if (lastShift <= 0) shiftDay = lastShift;
		 
		 // The variable starts out as the Prev button and is reused for Next further down.
		 Button bnext = (Button) rootView.findViewById(R.id.buttonPrev);
		 bnext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				previousDay();
			}
			 
		 });
		 
		 // The container around Prev steps back too, giving a larger touch area.
		 ViewGroup viewsPrev = (ViewGroup) rootView.findViewById(R.id.viewsPrev);
		 viewsPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				previousDay();
			}
			 
		 });
		 
		 bnext = (Button) rootView.findViewById(R.id.buttonNext);
		 bnext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nextDay();
			}
			 
		 });
		 
		 // Long-pressing Next returns to today.
		 bnext.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				resetToToday();
				return true;
			}
			 
		 });
		 
		 // The Next container repeats the button's click and long-press handling.
		 ViewGroup viewsNext = (ViewGroup) rootView.findViewById(R.id.viewsNext);
		 viewsNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nextDay();
			}
			 
		 });
		 
		 viewsNext.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				resetToToday();
				return true;
			}
			 
		 });
		 
		 TextView showDate = (TextView) rootView.findViewById(R.id.show_date);
		 showDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// let parent fragment know the date text is clicked
           	 	Fragment parentFragment = getParentFragment();
           	 	if (parentFragment instanceof DateShiftListener)
           	 	{
           		 DateShiftListener listener = (DateShiftListener) parentFragment;
           		 listener.onDateTextClicked();
           	 	}
			}
			 
		 });
		 
		 
		 return rootView;
	}

	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	}
	
	@Override
	public void onPause() {
		resumed = false;
		super.onPause();
	}
	
	@Override
    public void onResume() {
        // Setting resumed before the refresh lets the posted date reach the parent; the refresh
        // also shows the offset chosen in onCreateView.
        super.onResume();
        
        resumed = true;
        
        updateDisplay();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Read back in onCreateView ahead of the preference check, which can still override the
	    // offset.
	    outState.putLong("m_shiftDay", shiftDay);
	    outState.putLong("m_appStart", appStart);
	    super.onSaveInstanceState(outState);
	}
}
