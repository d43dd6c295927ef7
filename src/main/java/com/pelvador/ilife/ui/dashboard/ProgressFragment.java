/*
 * Shows a step-style progress ring drawn by a CircleProgressDrawable, plus a grouped value and a
 * percentage text. onCreateView builds the drawable and shows the last saved value. updateProgress
 * then sets new numbers, and it can only be called after onCreateView because it writes to the
 * views and the drawable. onSaveInstanceState keeps the value and percentage for recreation, and
 * onDestroyView releases the drawable built for that view.
 */
package com.pelvador.ilife.ui.dashboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.CircleProgressDrawable;

import java.text.DecimalFormat;

public class ProgressFragment extends Fragment {
    private static final String TAG = ProgressFragment.class.getSimpleName();

    /**
     * value is the last raw amount passed in; percentage is the integer text percentage, capped at
     * 999.
     */
    private long value = 0;
    private int percentage = 0;
    private View root;
    private TextView percentView;
    private TextView valueView;
    private CircleProgressDrawable progressDrawable;

    public static ProgressFragment newInstance() {
        ProgressFragment fragment = new ProgressFragment();

        // Supply params
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Example: 4500 of 6000 gives 75.0, so the text shows "75%" and the ring draws 75. 15000 of
     * 6000 gives 250, so the text shows "250%" while the ring draws 100. A zero target with a
     * positive value gives Infinity, which draws 100 and shows "999%".
     */
    public void updateProgress(long newValue, long newTarget) {
        float rawPercentage = (float) newValue / (float) newTarget * 100;
        // The drawn progress is capped at 100, the shown text at 999
        float fractionalPercentage = 100;
        // Written as a negated comparison, so a NaN ratio is passed on unchanged instead of
        // becoming 100.
        if (!(rawPercentage > 100)) {
            fractionalPercentage = rawPercentage;
        }
        value = newValue;
        // The cast truncates toward zero, so 74.9 is shown as 74.
        percentage = (int) rawPercentage;
        if (percentage > 999) {
            percentage = 999;
        }

        // Groups digits in threes with the locale's separator, e.g. 12345 becomes "12,345".
        DecimalFormat format = new DecimalFormat("#,###,###");
        valueView.setText(format.format(value));
        percentView.setText(String.format("%d%%", percentage));

        progressDrawable.setProgress(fractionalPercentage, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.view_dashboard_progress, container, false);

        // Restores only the numbers; the drawable is rebuilt fresh below.
        if (savedInstanceState != null) {
            value = savedInstanceState.getLong("m_value");
            percentage = savedInstanceState.getInt("m_percentage");
        }

        valueView = root.findViewById(R.id.txt_progress);
        percentView = root.findViewById(R.id.txt_quality_percent);

        NinePatchDrawable progressEmoji = (NinePatchDrawable) getResources().getDrawable(R.drawable.walking_34);
        Bitmap face;
        face = BitmapFactory.decodeResource(getResources(), R.drawable.walking_34_front);
        float progressBarWidth;
        // A 14 dp width converted to pixels for this screen; half of it is passed to the drawable.
        progressBarWidth = DisplayUtils.dpToPx(14, getActivity());

        progressDrawable = new CircleProgressDrawable(getActivity(), face, progressEmoji, progressBarWidth / 2);

        ImageView progressImage = root.findViewById(R.id.img_progress);
        progressImage.setImageDrawable(progressDrawable);

        // Starts the new drawable at the remembered integer percentage.
        progressDrawable.setProgress(percentage, true);

        DecimalFormat format = new DecimalFormat("#,###,###");
        valueView.setText(format.format(value));
        percentView.setText(String.format("%d%%", percentage));

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each onCreateView builds a new drawable, so the one for the destroyed view is released
        // here.
        progressDrawable.release();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreateView.
        outState.putLong("m_value", value);
        outState.putInt("m_percentage", percentage);
        super.onSaveInstanceState(outState);
    }
}
