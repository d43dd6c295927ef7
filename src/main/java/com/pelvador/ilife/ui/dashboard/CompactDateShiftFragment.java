/*
 * Lets the user step a selected day back from today one day at a time and reports the chosen
 * moment to its parent fragment. shiftDay is a day offset kept at zero or below; nextDay,
 * previousDay, resetToToday and setShift change it, save it to the default shared preferences,
 * then call updateDisplay. updateDisplay turns the offset into a timestamp no earlier than
 * appStart, sets the buttons and label, and posts the timestamp through the handler. The handler
 * passes it on to a parent implementing CompactDateShiftListener only while the fragment is
 * resumed, and onResume makes the first update.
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

public class CompactDateShiftFragment extends Fragment {
	private final static String TAG = CompactDateShiftFragment.class.getSimpleName();
	
	private boolean resumed = false;
	private View rootView;
	
	/**
	 * Implemented by the parent fragment, not the activity; when the parent lacks it both events
	 * are silently skipped.
	 */
	public interface CompactDateShiftListener {
		public void onDateTextClicked();
		public void onDateChanged(long timestamp);
	}
	
	public static CompactDateShiftFragment newInstance(long shiftDay) {
        CompactDateShiftFragment fragment = new CompactDateShiftFragment();
        Bundle args = new Bundle();
        args.putLong("shift", shiftDay);
        fragment.setArguments(args);
        return fragment;
	}
	
	/**
	 * Delivery is queued on the handler's looper, so onDateChanged runs after updateDisplay
	 * returns, and a message handled after onPause is dropped.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (!resumed) return;
             
             if (msg.what == 0) {
            	 // let parent fragment know the newly selected date
            	 Fragment parentFragment = getParentFragment();
            	 if (parentFragment instanceof CompactDateShiftListener)
            	 {
            		 CompactDateShiftListener listener = (CompactDateShiftListener) parentFragment;
            		 listener.onDateChanged((Long) msg.obj);
            	 }
             }
         }
     };
	
	private long shiftDay = 0;
	private long appStart = 0;
	
	/**
	 * Rules kept here: a positive offset becomes 0, Next is enabled only for a past day, and the
	 * timestamp is either more than one day (86,400,000 ms) after appStartMs or clamped to it,
	 * with Prev disabled in that case. Example: shiftDay -2 gives now minus 172,800,000 ms.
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
		// An offset of 0 shows the today string, -1 shows yesterday, and older offsets a long date
		// built from the clamped timestamp.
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
	 * Applies the same clamp as updateDisplay without touching any view, and uses shiftDay exactly
	 * as stored.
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
	 * Returns at once while Next is disabled, which is whenever the offset is 0; from -1 it lands
	 * on today.
	 */
	public void nextDay()
	{
		if (!((Button) rootView.findViewById(R.id.buttonNext)).isEnabled()) {
			return;
		}
		
		shiftDay ++;
		// An offset that reaches 2 or more resets to 0; updateDisplay also forces a remaining 1 to
		// 0.
		if (shiftDay > 1)
		{
			shiftDay = 0;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// commit writes synchronously, so a later onCreateView reads this offset back.
		prefs.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDay).commit();
		
		updateDisplay();
	}
	
	/**
	 * Returns at once while Prev is disabled, that is once the selection is within a day of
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
	 * Any value is saved as given; a positive one is turned into 0 only inside updateDisplay,
	 * after it has been written.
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
		 // appStart is in seconds and is multiplied by 1000 wherever it meets millisecond times.
		 appStart = 1325376000;
		 
		 rootView = inflater.inflate(R.layout.compact_date_shift, container, false);
		 
		 if (savedInstanceState != null)
		 {
			 shiftDay = savedInstanceState.getLong("m_shiftDay");
		 	 appStart = savedInstanceState.getLong("m_appStart");
		 }
		 
		 
		 
		 // The default of 1 marks a missing preference: only a stored value of 0 or below replaces
		 // the offset, and it wins over both the argument and the saved state.
		 long lastShift = prefs.getLong("MA_LAST_CAL_SELECT_DATE_SHIFT", 1);
		 if (lastShift <= 0) shiftDay = lastShift;
		 
		 // The variable first holds the Prev button and is reused below for Next.
		 Button bnext = (Button) rootView.findViewById(R.id.buttonPrev);
		 bnext.setOnClickListener(new View.OnClickListener() {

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
		 
		 // A long press on Next jumps straight back to today.
		 bnext.setOnLongClickListener(new View.OnLongClickListener(){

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
           	 	if (parentFragment instanceof CompactDateShiftListener)
           	 	{
           		 CompactDateShiftListener listener = (CompactDateShiftListener) parentFragment;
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
        // resumed is set so that the message posted by updateDisplay reaches the parent; this call
        // also shows any offset restored in onCreateView.
        super.onResume();
        
        resumed = true;
        
        updateDisplay();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Restored in onCreateView before the stored preference is checked, so a saved preference
	    // of 0 or below still takes precedence.
	    outState.putLong("m_shiftDay", shiftDay);
	    outState.putLong("m_appStart", appStart);
	    super.onSaveInstanceState(outState);
	}
}
