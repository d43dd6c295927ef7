/*
 * Shows a UV index as a level icon, label, color and sunscreen description, plus four advice icons
 * that are lit or grayed according to a bitmask from SunscreenUtils. onCreateView takes the index
 * from the arguments, defaulting to -1, and applies it through setUvIndex, which ignores calls
 * made before the views exist. Nothing is saved in instance state; the arguments supply the index
 * again after recreation.
 */
package com.pelvador.ilife.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.SunscreenUtils;

public class UvIconFragment extends Fragment {
	private final static String TAG = UvIconFragment.class.getSimpleName();
	
	private View rootView;
	private ImageView iconView;
	private TextView levelText;
	private TextView descriptionText;
	
	private int uvIndex = -1;
	
	public static UvIconFragment newInstance(int uv) {
        UvIconFragment fragment = new UvIconFragment();
        Bundle args = new Bundle();
        args.putInt("uv_index", uv);
        fragment.setArguments(args);
        return fragment;
	}
	
	public void setUvIndex(int uv) {
		// Before onCreateView this returns without even storing the index.
		if (iconView == null) return;
		this.uvIndex = uv;
		
		iconView.setImageResource(SunscreenUtils.getUvLevelDrawableRes(getActivity(), uvIndex));
		levelText.setText(SunscreenUtils.getUvLevelLabelRes(uvIndex));
		levelText.setTextColor(SunscreenUtils.getUvColor(uvIndex));
		descriptionText.setText(SunscreenUtils.getSpfDescription(getActivity(), uvIndex));
		
		// buckets is read as a set of bits matching the masks in the table below.
		int buckets = SunscreenUtils.getUvIndexBucket(uvIndex);
		// Each row holds a view id, a single-bit mask, the drawable used when lit and the gray one
		// used otherwise.
		int[][] attrs = {
				{R.id.iv0to3, 1, R.drawable.she_icon_umbrella, R.drawable.she_icon_umbrella_gray},
				{R.id.ivbl3to11, 2, R.drawable.she_icon_blocking_with_shadow, R.drawable.she_icon_blocking_gray},
				{R.id.iv7to11, 4, R.drawable.she_icon_swimming, R.drawable.she_icon_swimming_gray},
				{R.id.iv8to11, 8, R.drawable.she_icon_hat, R.drawable.she_icon_hat_gray}
		};
		
		for (int i = 0; i < attrs.length; i++) {
			ImageView image = (ImageView) rootView.findViewById(attrs[i][0]);
			// A row lights when its bit is set: buckets 3 lights the rows with masks 1 and 2 and
			// grays those with 4 and 8.
			boolean active = (attrs[i][1] & buckets) == attrs[i][1];
    		image.setImageResource(active? attrs[i][2] : attrs[i][3]);
		}
	}
 
	@Override 
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Bundle args = getArguments();
		if (args != null) {
			uvIndex = args.getInt("uv_index", uvIndex);
		}
		
		rootView = inflater.inflate(R.layout.uv_index_icon, container, false);
		
		iconView = (ImageView) rootView.findViewById(R.id.iconView);
		levelText = (TextView) rootView.findViewById(R.id.levelText);
		descriptionText = (TextView) rootView.findViewById(R.id.descriptionText);
		
		// The initial index comes from the arguments, else the field default of -1.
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
