/*
 * Shows one night's sleep as total hours and minutes, combined deep plus REM hours and minutes,
 * and a quality percentage. setSleepData copies a DailyRecord.Summary into four long fields, or
 * zeros when the summary is null, and updateViews formats those fields into the text views. The
 * fields are saved and restored across recreation, and onCreateView redraws from them, so the
 * views must exist before setSleepData is called.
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

public class SleepBarFragment extends Fragment {
    private static final String TAG = SleepBarFragment.class.getSimpleName();

    private long percentage = 0;
    /**
     * Durations in minutes, as updateViews treats them, split with / 60 and % 60.
     */
    private long totalSleepMin = 0, deepSleepMin = 0, remSleepMin = 0;
    private View root;
    private TextView totalHoursView;
    private TextView totalMinutesView;
    private DashboardBarView barView;
    private TextView deepRemHoursView;
    private TextView deepRemMinutesView;
    private TextView percentView;

    public static SleepBarFragment newInstance() {
        SleepBarFragment fragment = new SleepBarFragment();

        // Supply params
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Formats the fields into the text views; it needs the views found in onCreateView.
     */
    private void updateViews() {
        boolean overFlow = false;
        if (percentage > 100) {
            overFlow = true;
        }
        // Example: 437 minutes shows 7 hours and 17 minutes.
        long h = totalSleepMin / 60;
        long m = totalSleepMin % 60;
        totalHoursView.setText(String.format("%d", (int) h));
        totalMinutesView.setText(String.format("%d", (int) m));
        // Deep and REM are summed before splitting: 95 + 60 = 155 minutes shows 2 and 35.
        long hh = (deepSleepMin + remSleepMin) / 60;
        long mm = (deepSleepMin + remSleepMin) % 60;
        deepRemHoursView.setText(String.format("%d", (int) hh));
        deepRemMinutesView.setText(String.format("%d", (int) mm));

        // Shows the efficiency as stored, e.g. 86 gives "86%", with no cap.
        percentView.setText(String.format("%d%%", (int) (percentage)));
    }

    /**
     * A null summary resets every field to 0, so the views show 0, 0, 0, 0 and "0%".
     */
    public void setSleepData(@Nullable DailyRecord.Summary summary) {
        if (summary == null) {
            totalSleepMin = 0;
            deepSleepMin = 0;
            remSleepMin = 0;
            percentage = 0;
        } else {
            // The summary's totalHours, deepHours and remHours go straight into the minute fields,
            // and efficiency goes into percentage.
            totalSleepMin = summary.totalHours;
            deepSleepMin = summary.deepHours;
            remSleepMin = summary.remHours;
            percentage = summary.efficiency;
        }
        updateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.view_sleep_bar, container, false);

        barView = root.findViewById(R.id.bar_view);

        // Restored before updateViews so the recreated view shows the last data instead of zeros.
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

        percentView = root.findViewById(R.id.txt_quality_percent);

        // Shows either the restored values or the field defaults of 0.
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
