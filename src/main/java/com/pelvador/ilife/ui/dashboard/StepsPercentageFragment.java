/*
 * Shows a count against a target as a grouped number and an animated whole-number percentage,
 * keeping both numbers across recreation. setValues writes to the views that onCreateView looks
 * up, so it must follow it; onCreateView restores value and target from saved state and replays
 * setValues when neither is zero.
 */
package com.pelvador.ilife.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;

import java.text.DecimalFormat;

public class StepsPercentageFragment extends Fragment {
	private final static String TAG = StepsPercentageFragment.class.getSimpleName();
	
	private View rootView;
	@SuppressWarnings("unused")
	private TextView valueText;
	@SuppressWarnings("unused")
	private DashboardPercentageTextView percentView;
	
	private long value = 0;
	private long target = 0;
	
	public static StepsPercentageFragment newInstance() {
        StepsPercentageFragment fragment = new StepsPercentageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
	}
	
	/**
	 * The ratio is iv/it in float, turned into a percentage capped at 999 and truncated for the
	 * animation: 12345 of 10000 gives 1.2345, so 123, with text "12,345".
	 */
	public void setValues(long iv, long it) {
		float percent = ((float) iv / it);
		float percentTxt = 100.0f * percent;
		if (percentTxt > 999.0f) percentTxt = 999.0f;
		
		DecimalFormat formatter = new DecimalFormat("#,###,###");
		valueText.setText(formatter.format(iv));
		
		Animation anim = new PercentageAnimation(percentView, (int) percentTxt);
		anim.setDuration(1000);
		percentView.startAnimation(anim);
		
		value = iv;
		target = it;
	}
	
	@Override 
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.percentage2, container, false);
		
		if (savedInstanceState != null) {
			value = savedInstanceState.getLong("m_value");
			target = savedInstanceState.getLong("m_target");
		}
		
		valueText = (TextView) rootView.findViewById(R.id.value);
		percentView = (DashboardPercentageTextView) rootView.findViewById(R.id.percentage);
		
		// If either number is zero only the count is shown and the percentage view is left as
		// inflated.
		if (value != 0 && target != 0) {
			setValues(value, target);
		}
		else {
			DecimalFormat formatter = new DecimalFormat("#,###,###");
			valueText.setText(formatter.format(value));
		}
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    outState.putLong("m_value", value);
	    outState.putLong("m_target", target);
	    super.onSaveInstanceState(outState);
	}
}
