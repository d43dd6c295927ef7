/*
 * Shows a value against a maximum as a formatted number, a second formatted number, a capped
 * percentage text and an animated bar. The host creates it with newInstance. Once the view exists
 * it calls setValues, which stores the numbers, writes the texts and starts a one-second bar
 * animation. onSaveInstanceState writes the three numbers under fixed keys and onCreateView reads
 * them back, but only the main value text is redrawn from them.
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

public class BarFragment extends Fragment {
	private static final String TAG = BarFragment.class.getSimpleName();

	private View rootView;
	private DashboardBarView barView;
	private TextView valueText;
	private int percentage;
    private TextView percentText;
    private TextView valueNoBmrText;
    private long value;
    private long valueNoBmr;
	
	public static BarFragment newInstance() {
		BarFragment fragment = new BarFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Must run after onCreateView, since the text and bar views are looked up there. Example:
	 * data1 1500 with max 2000 gives ratio 0.75 and the text "75%". Data1 25000 gives ratio 12.5
	 * and percentage 1250, which shows as "999%" while the bar still gets 12.5. With max 0 the
	 * float division gives infinity, which is clamped to 999. If data1 is also 0 it gives NaN,
	 * which the int cast turns into 0.
	 */
	public void setValues(long data1, long data2, int max) {
		float ratio = (float)data1 / max;
        float percentage = ratio * 100;
        if (percentage > 100) {
        } else if (percentage == 100) {
        }
		this.value = data1;
        this.valueNoBmr = data2;
        this.percentage = (int)percentage;
        if (this.percentage > 999)
            this.percentage = 999;
		// The pattern puts the default locale's grouping separator every three digits, so 1234567
		// appears as 1,234,567 in English.
		DecimalFormat df = new DecimalFormat("#,###,###");
        this.valueNoBmrText.setText(String.format("%s", df.format(this.valueNoBmr)));
        this.valueText.setText(String.format("%s", df.format(this.value)));
        this.percentText.setText(String.format("%d%%", this.percentage));
        // The bar animation takes the plain ratio, not the percentage
        Animation animation = new ProgressBarAnimation(barView, ratio);
        animation.setDuration(1000);
        barView.startAnimation(animation);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_dashboard_bar, container, false);

		if (savedInstanceState != null) {
			value = savedInstanceState.getLong("m_value");
            valueNoBmr = savedInstanceState.getLong("m_valueNoBMR");
			percentage = savedInstanceState.getInt("m_percentage");
		}

		barView = (DashboardBarView)rootView.findViewById(R.id.bar_view);
		valueText = (TextView)rootView.findViewById(R.id.tv_value);
        valueNoBmrText = (TextView)rootView.findViewById(R.id.tv_value_no_bmr);
        percentText = (TextView)rootView.findViewById(R.id.tv_percentage);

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
