/*
 * Shows a count against a target as a grouped number, a percentage label and an animated bar, and
 * keeps both numbers across recreation. setValues drives all three views, so it depends on the
 * views that onCreateView looks up; onSaveInstanceState stores value and target, and onCreateView
 * reads them back and replays setValues when both are non-zero.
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

public class BarValueFragment extends Fragment {
	private final static String TAG = BarValueFragment.class.getSimpleName();
	
	private View rootView;
	private TextView valueText;
	private TextView percentText;
	@SuppressWarnings("unused")
	DashboardBarView barView;
	
	private long value = 0;
	private long target = 0;
	
	public static BarValueFragment newInstance() {
        BarValueFragment fragment = new BarValueFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
	}
	
	/**
	 * The bar gets the raw ratio while the label gets it times 100, capped at 999 and truncated:
	 * 7500 of 10000 gives ratio 0.75, label "75%" and text "7,500". Call only after onCreateView,
	 * since the text and bar views are assigned there.
	 */
	public void setValues(long iv, long it) {
		float percent = ((float) iv / it);
		float percentTxt = 100.0f * percent;
		if (percentTxt > 999.0f) percentTxt = 999.0f;
		
		Animation anim = new ProgressBarAnimation(barView, percent);
		anim.setDuration(1000);
		barView.startAnimation(anim);
		
		DecimalFormat formatter = new DecimalFormat("#,###,###");
		valueText.setText(formatter.format(iv));
		
		percentText.setText(String.format("%d%%", (int) percentTxt));
		value = iv;
		target = it;
	}
	
	@Override 
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.bar_value, container, false);
		
		if (savedInstanceState != null) {
			value = savedInstanceState.getLong("m_value");
			target = savedInstanceState.getLong("m_target");
		}
		
		valueText = (TextView) rootView.findViewById(R.id.value);
		percentText = (TextView) rootView.findViewById(R.id.percentage);
		barView = (DashboardBarView) rootView.findViewById(R.id.barProgressBar);
		
		// A zero value or target shows just the formatted number, with no bar animation and no
		// percentage text.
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
