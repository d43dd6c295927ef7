/*
 * Shows a value against a maximum as two formatted numbers and a percentage view animated to the
 * capped percentage. The host calls setValues after onCreateView has found the views. The three
 * numbers are saved under fixed bundle keys and read back on recreation, where only the main value
 * text is redrawn.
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

public class PercentageFragment extends Fragment {
    private static final String TAG = PercentageFragment.class.getSimpleName();

    private View rootView;
    private DashboardPercentageTextView percentageView;
    private TextView valueText;
    private TextView valueNoBmrText;
    private int percentage;
    private long value;
    private long valueNoBmr;

    public static PercentageFragment newInstance() {
        PercentageFragment fragment = new PercentageFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The percentage is truncated to int and capped at 999 before it reaches the animation. For
     * example, 1500 of 2000 gives 75, and 25000 of 2000 gives 1250, which is held at 999. With max
     * 0 the float division yields infinity, which ends as 999, or NaN when data1 is 0, which the
     * cast turns into 0.
     */
    public void setValues(long data1, long data2, int max) {
        float percentage = (float)data1 / max * 100;
        if (percentage > 100) {
        } else if (percentage == 100) {
        }
        this.value = data1;
        this.valueNoBmr = data2;
        this.percentage = (int)percentage;
        if (this.percentage > 999)
            this.percentage = 999;
        // The pattern uses the default locale's grouping separator every three digits, so 1234567
        // appears as 1,234,567 in English.
        DecimalFormat df = new DecimalFormat("#,###,###");
        this.valueNoBmrText.setText(String.format("%s", df.format(this.valueNoBmr)));
        this.valueText.setText(String.format("%s", df.format(this.value)));
        // Unlike the bar fragment, the animation here gets the clamped integer percentage, not the
        // raw ratio.
        Animation animation = new PercentageAnimation(percentageView, this.percentage);
        animation.setDuration(1000);
        percentageView.startAnimation(animation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dashboard_percentage, container, false);

        if (savedInstanceState != null) {
            value = savedInstanceState.getLong("m_value");
            valueNoBmr = savedInstanceState.getLong("m_valueNoBMR");
            percentage = savedInstanceState.getInt("m_percentage");
        }

        valueText = (TextView)rootView.findViewById(R.id.tv_value);
        valueNoBmrText = (TextView)rootView.findViewById(R.id.tv_value_no_bmr);
        percentageView = (DashboardPercentageTextView)rootView.findViewById(R.id.tv_percentage);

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
