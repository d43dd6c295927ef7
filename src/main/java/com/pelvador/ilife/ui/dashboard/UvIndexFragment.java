/*
 * Shows a UV index as a number, a level label, advice text and an animated bar. newInstance puts
 * the index into the arguments. onCreateView reads it back, inflates the layout, binds the views
 * and calls setUvIndex. setUvIndex fills the texts and animates the bar toward the index's share
 * of 11.
 */
package com.pelvador.ilife.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.SunscreenUtils;

public class UvIndexFragment extends Fragment {
	
	private static final String TAG = UvIndexFragment.class.getSimpleName();
	
	private View rootView;
	private TextView uvValueText, uvLevelText, uvAdviceText;
	/**
	 * -1 means no index is known; it is displayed as "--".
	 */
	private int uvIndex = -1;
	private DashboardBarView uvBar;
	
	public UvIndexFragment() {
	
	}
	
	public static UvIndexFragment newInstance(int uvIndex ) {
		
		UvIndexFragment fragment = new UvIndexFragment();
				
		Bundle args = new Bundle();
		args.putInt("uv_index", uvIndex);
		
		fragment.setArguments(args);
		
		return fragment;
	}

	/**
	 * Uses the views bound in onCreateView, so it must not be called before the view exists.
	 */
	public void setUvIndex(int uvIndex) {
		
		this.uvIndex = uvIndex;
		
		uvLevelText.setText(SunscreenUtils.getUvLevelLabelRes(uvIndex));
		
		uvAdviceText.setText(SunscreenUtils.getSpfDescription(getActivity(), this.uvIndex));

		if (this.uvIndex < 0) {
			uvValueText.setText("--");
		} else {
			uvValueText.setVisibility(View.VISIBLE);
			uvValueText.setText(String.format("%d", this.uvIndex));
		}

		
		// Index 11 fills the bar and 5 gives 5 / 11 ≈ 0.45; values above 11 or below 0 are clamped
		// to 1 or 0 by the bar.
		float divideMax = (this.uvIndex) / 11f;
		
		ProgressBarAnimation anim = new ProgressBarAnimation(uvBar, divideMax);
		// Runs for one second, starting from whatever rate the bar shows at that moment.
		anim.setDuration(1000);
		
		uvBar.startAnimation(anim);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Bundle args = getArguments();
		if (args != null) {
			// Keeps -1 if the argument is missing.
			uvIndex = args.getInt("uv_index", uvIndex);
		}
		
		rootView = inflater.inflate(R.layout.fragment_uv, container, false);
		
		uvBar = (DashboardBarView) rootView.findViewById(R.id.uvBar);
		uvValueText = (TextView) rootView.findViewById(R.id.uvValueText);
		uvLevelText = (TextView) rootView.findViewById(R.id.uvLevelText);
		uvAdviceText = (TextView) rootView.findViewById(R.id.uvAdviceText);
		
		setUvIndex(uvIndex);
		
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
	}
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
		
	}

	
}
