/*
 * Shows a value against a maximum as two formatted numbers and a ring view that gets both a capped
 * percentage and an animated sweep angle. setValues does the work once onCreateView has found the
 * views. The three numbers survive recreation through the bundle keys written in
 * onSaveInstanceState, though only the main value text is redrawn from them.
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

public class CircleFragment extends Fragment {

	private static final String TAG = CircleFragment.class.getSimpleName();
	
	private View rootView;
	private DashboardCircleView circleView;
	private TextView valueText;
	private TextView valueNoBmrText;
	private int percentage;
	private long value;
    private long valueNoBmr;
	
	public static CircleFragment newInstance() {
		CircleFragment fragment = new CircleFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

    public void setValues(long data1, long data2, int max) {
        float percentage = (float)data1 / max * 100;
        if (percentage > 100) {} else if (percentage != 100) {}
        float maxDegree = 360;
        // The angle comes from the uncapped percentage and is held to one full turn. For example,
        // 1500 of 2000 gives 75 percent and 270 degrees, while 3000 of 2000 gives 150 percent and
        // 540 degrees, cut to 360.
        float angle = 360 * percentage / 100;
        if (angle > maxDegree)
            angle = maxDegree;

        this.value = data1;
        this.valueNoBmr = data2;
        this.percentage = (int)percentage;
        // The percentage passed to the view is capped separately at 999, so it can exceed 100
        // while the angle stops at 360. With max 0 the division gives infinity, which ends as 999,
        // or NaN for data1 0, which ends as 0.
        if (this.percentage > 999)
            this.percentage = 999;
        DecimalFormat df = new DecimalFormat("#,###,###");
        this.valueNoBmrText.setText(String.format("%s", df.format(this.valueNoBmr)));
        this.valueText.setText(String.format("%s", df.format(this.value)));

        this.circleView.setPercentage(this.percentage);

        // The int cast drops the fraction of a degree, so 123.75 becomes 123.
        Animation animation = new AngleAnimation(circleView,  (int)angle);
        animation.setDuration(1000);
        circleView.startAnimation(animation);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_dashboard_circle, container, false);

		if (savedInstanceState != null) {
			value = savedInstanceState.getLong("m_value");
            valueNoBmr = savedInstanceState.getLong("m_valueNoBMR");
			percentage = savedInstanceState.getInt("m_percentage");
		}
		
		circleView = (DashboardCircleView)rootView.findViewById(R.id.dashboardview1);
		valueText = (TextView)rootView.findViewById(R.id.tv_value);
        valueNoBmrText = (TextView)rootView.findViewById(R.id.tv_value_no_bmr);

		DecimalFormat df = new DecimalFormat("#,###,###");
		valueText.setText(df.format(value));

		return rootView;
	}	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		outState.putLong("m_value", value);
        outState.putLong("m_valueNoBMR", valueNoBmr);
		outState.putInt("m_percentage", percentage);
		super.onSaveInstanceState(outState);
	}
	

}
