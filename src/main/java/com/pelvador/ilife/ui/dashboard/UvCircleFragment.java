/*
 * Shows a UV index as a level label, a color, a sunscreen description and a circle whose arc
 * animates to the index's share of the 0 to 11 range. The index comes from the arguments in
 * onCreateView, defaulting to -1, and setUvIndex applies it, so it works only once the views
 * exist. Nothing is put into instance state; the index is read from the arguments again on
 * recreation.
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
import com.pelvador.ilife.ui.SunscreenUtils;

public class UvCircleFragment extends Fragment {
	private final static String TAG = UvCircleFragment.class.getSimpleName();
	
	private View rootView;
	private DashboardCircleView circleView;
	private TextView levelText;
	private TextView descriptionText;
	
	private int uvIndex = -1;
	
	public static UvCircleFragment newInstance(int uv) {
        UvCircleFragment fragment = new UvCircleFragment();
        Bundle args = new Bundle();
        args.putInt("uv_index", uv);
        fragment.setArguments(args);
        return fragment;
	}
	
	/**
	 * Label, color and description use the index as passed; the number text and angle use the
	 * clamped value.
	 */
	public void setUvIndex(int uv) {
		this.uvIndex = uv;
		
		levelText.setText(SunscreenUtils.getUvLevelLabelRes(uvIndex));
		levelText.setTextColor(SunscreenUtils.getUvColor(uvIndex));
		descriptionText.setText(SunscreenUtils.getSpfDescription(getActivity(), uvIndex));
		
		String topText = "--";
		// Out of range shows "--" in the circle, while the arc still uses the clamped index.
		if (uvIndex >= 0 && uvIndex <= 11) {
			topText = String.format("%d", uvIndex);
		}
		
		// The clamped value is stored back into the field.
		if (uvIndex < 0) {
			uvIndex = 0;
		}
		else if (uvIndex > 11) {
			uvIndex = 11;
		}
		
		circleView.setTopText(topText);
		// Example: index 5 gives 360 * 5 / 11, about 163.6, animated to 163 degrees; 11 or more
		// gives a full 360 and a negative index 0.
		float degree = (360.0f * uvIndex / 11.0f);
		if (degree > 360) degree = 360;
		
		Animation anim = new AngleAnimation(circleView, (int) degree);
		anim.setDuration(1000);
		circleView.startAnimation(anim);
		
	}
 
	@Override 
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Bundle args = getArguments();
		if (args != null) {
			uvIndex = args.getInt("uv_index", uvIndex);
		}
		
		rootView = inflater.inflate(R.layout.uv_circle, container, false);
		
		circleView = (DashboardCircleView) rootView.findViewById(R.id.circleView);
		levelText = (TextView) rootView.findViewById(R.id.levelText);
		descriptionText = (TextView) rootView.findViewById(R.id.descriptionText);
		
		setUvIndex(uvIndex);
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
}
