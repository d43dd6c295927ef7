/*
 * Shows one day's sleep summary as total hours and minutes, combined deep and REM hours and
 * minutes, and a percentage on a DashboardCircleView. setSleepData copies the summary into fields
 * and calls refreshViews, which writes those fields into the views. The fields are saved in
 * onSaveInstanceState and read back in onCreateView before the first refresh. setSleepData writes
 * to the views, so it has to be called after onCreateView.
 */
package com.pelvador.ilife.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilife.R;

public class SleepCircleFragment extends Fragment {
    private static final String TAG = SleepCircleFragment.class.getSimpleName();

    private View rootView;

    private TextView hoursText;
    private TextView minutesText;
    private TextView deepRemHoursText;
    private TextView deepRemMinutesText;
    private DashboardCircleView circleView;

    /**
     * Durations in minutes, and the percentage passed to the circle view.
     */
    private long totalSleepMin;
    private long deepSleepMin;
    private long remSleepMin;
    private long percentage;

    public static SleepCircleFragment newInstance() {
        SleepCircleFragment fragment = new SleepCircleFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Splits minutes into hours and remainder, so a total of 455 gives 7 and 35, and 90 deep plus
     * 45 REM gives 2 and 15.
     */
    private void refreshViews() {
        float angle = percentage * 360 / 100;

        angle = angle > 360 ? 360 : angle;
        angle = percentage > 100 ? 100 : percentage;

        int hours = (int)(totalSleepMin / 60);
        int mins = (int)(totalSleepMin % 60);

        hoursText.setText(String.format("%d", hours));
        minutesText.setText(String.format("%d", mins));

        hours = (int)((deepSleepMin + remSleepMin) / 60);
        mins = (int)((deepSleepMin + remSleepMin) % 60);

        deepRemHoursText.setText(String.format("%d", hours));
        deepRemMinutesText.setText(String.format("%d", mins));

        // The percentage is passed through unclamped, and invalidate forces the circle to redraw.
        circleView.setPercentage((int)this.percentage);

        circleView.invalidate();
    }

    /**
     * A null summary zeros every value, so the screen shows 0 hours, 0 minutes and an empty
     * circle.
     */
    public void setSleepData(DailyRecord.Summary summary) {
        if (summary == null) {
            totalSleepMin = 0;
            deepSleepMin = 0;
            remSleepMin = 0;
            percentage = 0;
        } else {
            // The summary's totalHours, deepHours and remHours are stored as minutes; refreshViews
            // divides them by 60.
            totalSleepMin = summary.totalHours;
            deepSleepMin = summary.deepHours;
            remSleepMin = summary.remHours;
            percentage = summary.efficiency;
        }

        refreshViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sleepcircle, container, false);

        circleView = (DashboardCircleView)rootView.findViewById(R.id.circle_view);

        // Restores the values before the first refreshViews, using the same keys that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            totalSleepMin = savedInstanceState.getLong("m_totalSleepMin");
            deepSleepMin = savedInstanceState.getLong("m_deepSleepMin");
            remSleepMin = savedInstanceState.getLong("m_remSleepMin");
            percentage = savedInstanceState.getLong("m_percentage");
        }

        hoursText = (TextView)rootView.findViewById(R.id.txt_hrs);
        minutesText = (TextView)rootView.findViewById(R.id.txt_mins);

        deepRemHoursText = (TextView)rootView.findViewById(R.id.txt_deep_sleep_hrs);
        deepRemMinutesText = (TextView)rootView.findViewById(R.id.txt_deep_sleep_mins);

        refreshViews();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreateView.
        outState.putLong("m_totalSleepMin", totalSleepMin);
        outState.putLong("m_deepSleepMin", deepSleepMin);
        outState.putLong("m_remSleepMin", remSleepMin);
        outState.putLong("m_percentage", percentage);

        super.onSaveInstanceState(outState);
    }
}
