/*
 * Displays sleep totals for a day: total time and deep plus REM time as hours and minutes, and a
 * quality percentage in a DashboardPercentageTextView. Callers push a DailyRecord.Summary through
 * setSleepData, which stores four long fields and refreshes the text. The fields are saved and
 * restored across recreation, and onCreateView redraws from them, so setSleepData is only usable
 * once the view exists.
 */
package com.pelvador.ilife.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilife.R;

public class SleepPercentageFragment extends Fragment {
    private static final String TAG = SleepPercentageFragment.class.getSimpleName();

    private long percentage = 0;
    /**
     * Minute counts; updateViews divides them by 60 for hours and takes the remainder for minutes.
     */
    private long totalSleepMin = 0, deepSleepMin = 0, remSleepMin = 0;
    private View root;
    private TextView totalHoursView;
    private TextView totalMinutesView;
    private DashboardPercentageTextView percentageView;
    private TextView deepRemHoursView;
    private TextView deepRemMinutesView;

    public static SleepPercentageFragment newInstance() {
        SleepPercentageFragment fragment = new SleepPercentageFragment();

        // Supply params
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Turns the fields into text; all views must already be found in onCreateView.
     */
    private void updateViews() {
        boolean overFlow = false;
        if (percentage > 100) {
            overFlow = true;
        }
        // Example: 482 minutes gives 8 hours and 2 minutes.
        long h = totalSleepMin / 60;
        long m = totalSleepMin % 60;
        totalHoursView.setText(String.format("%d", (int) h));
        totalMinutesView.setText(String.format("%d", (int) m));
        // The deep and REM minutes are added before splitting, e.g. 70 + 50 = 120 minutes gives 2
        // and 0.
        long hh = (deepSleepMin + remSleepMin) / 60;
        long mm = (deepSleepMin + remSleepMin) % 60;
        deepRemHoursView.setText(String.format("%d", (int) hh));
        deepRemMinutesView.setText(String.format("%d", (int) mm));

        // Shows the efficiency value unchanged with a percent sign, e.g. 91 becomes "91%".
        percentageView.setText(String.format("%d%%", (int) (percentage)));
    }

    /**
     * null clears every field to 0 so the text shows zeros instead of a previous day's data.
     */
    public void setSleepData(@Nullable DailyRecord.Summary summary) {
        if (summary == null) {
            totalSleepMin = 0;
            deepSleepMin = 0;
            remSleepMin = 0;
            percentage = 0;
        } else {
            // totalHours, deepHours and remHours from the summary are stored as the minute fields;
            // efficiency becomes the percentage.
            totalSleepMin = summary.totalHours;
            deepSleepMin = summary.deepHours;
            remSleepMin = summary.remHours;
            percentage = summary.efficiency;
        }
        updateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.view_sleep_percent, container, false);

        // Values come back before updateViews runs, so the recreated view matches the old one.
        if (savedInstanceState != null) {
            totalSleepMin = savedInstanceState.getLong("m_totalSleepMin");
            deepSleepMin = savedInstanceState.getLong("m_deepSleepMin");
            remSleepMin = savedInstanceState.getLong("m_remSleepMin");
            percentage = savedInstanceState.getLong("m_percentage");
        }

        totalHoursView = root.findViewById(R.id.txt_sleep_hours);
        totalMinutesView = root.findViewById(R.id.txt_sleep_mins);

        deepRemHoursView = root.findViewById(R.id.txt_deep_hours);
        deepRemMinutesView = root.findViewById(R.id.txt_deep_mins);

        percentageView = root.findViewById(R.id.txt_quality_percent);

        // Fills the text from the restored values, or from the zero defaults.
        updateViews();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreateView.
        outState.putLong("m_totalSleepMin", totalSleepMin);
        outState.putLong("m_deepSleepMin", deepSleepMin);
        outState.putLong("m_remSleepMin", remSleepMin);
        outState.putLong("m_percentage", percentage);
        super.onSaveInstanceState(outState);
    }
}
