/*
 * Shows a step count with a DashboardCircleView whose arc grows through an AngleAnimation toward
 * the share of a target reached. updateCircle computes the percentage and sweep angle, starts a
 * one-second animation, shows the grouped value, and stores value and target. Those two fields are
 * saved and restored, and onCreateView replays updateCircle from them when both are non-zero.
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

public class StepsCircleFragment extends Fragment {
    private static final String TAG = StepsCircleFragment.class.getSimpleName();

    /**
     * The last value and target passed to updateCircle; both 0 until it is first called.
     */
    private long value = 0, target = 0;
    private View root;
    private TextView valueView;

    DashboardCircleView circleView;

    public static StepsCircleFragment newInstance() {
        StepsCircleFragment fragment = new StepsCircleFragment();

        // Supply params
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Example: 7500 of 10000 gives 75 percent and a 270-degree arc. 25000 of 10000 gives 250
     * percent and would be 900 degrees, which is capped to a full 360.
     */
    public void updateCircle(long value, long target) {
        float percentage = ((float)value / (float)target * 100);
        // The angle is computed before the 999 cap below, so the cap on percentage does not affect
        // the arc.
        float angle = (percentage * 360) / 100;

        if (percentage > 999) {
            percentage = 999;
        }
        if (angle > 360) {
            angle = 360;
        }

        circleView.setPercentage((int) percentage);
        // Each call starts a new 1000 ms animation toward the computed angle.
        Animation animation = new AngleAnimation(circleView, (int) angle);
        animation.setDuration(1000);
        circleView.startAnimation(animation);

        DecimalFormat format = new DecimalFormat("#,###,###");
        valueView.setText(format.format(value));

        // Stored after the views are updated, so onSaveInstanceState saves the last values shown.
        this.value = value;
        this.target = target;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.view_dashboard_circle, container, false);

        if (savedInstanceState != null) {
            value = savedInstanceState.getLong("m_value");
            target = savedInstanceState.getLong("m_target");
        }

        valueView = root.findViewById(R.id.txt_progress);

        circleView = root.findViewById(R.id.metric_circle);

        // updateCircle is skipped while either value is 0, which also avoids dividing by a zero
        // target; in that case only the value text is set.
        if ((value != 0) && (target != 0)) {
            updateCircle(value, target);
        } else {
            DecimalFormat format = new DecimalFormat("#,###,###");
            valueView.setText(format.format(value));
        }

        return root;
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
