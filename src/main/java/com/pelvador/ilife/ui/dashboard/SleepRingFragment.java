/*
 * Shows one day's sleep summary as a ring drawn by CircleProgressDrawable, with total hours and
 * minutes, a percentage and a localized deep-plus-REM duration. setSleepData copies the summary
 * into fields and calls refreshViews, which needs the views and the drawable that onCreateView
 * creates. The values survive recreation through onSaveInstanceState and are restored in
 * onCreateView. The drawable is built in onCreateView and released in onDestroyView, so each new
 * view gets a fresh one.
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

import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilife.R;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.CircleProgressDrawable;

public class SleepRingFragment extends Fragment {
    private static final String TAG = SleepRingFragment.class.getSimpleName();

    private View rootView;

    private TextView hoursText;
    private TextView minutesText;
    private TextView percentText;
    private TextView deepRemText;

    private CircleProgressDrawable progressDrawable;

    /**
     * Minute counts and the efficiency percentage currently on display.
     */
    private long totalSleepMin;
    private long deepSleepMin;
    private long remSleepMin;
    private long percentage;

    public static SleepRingFragment newInstance() {
        SleepRingFragment fragment = new SleepRingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The ring's progress is capped at 100, while the text shows the raw value, so an efficiency
     * of 120 fills the ring and reads "120%".
     */
    private void refreshViews() {
        float angle = percentage;
        angle = angle > 100 ? 100 : angle;
        progressDrawable.setProgress(angle, true);

        int hours = (int)(totalSleepMin / 60);
        int mins = (int)(totalSleepMin % 60);

        hoursText.setText(String.format("%d", hours));
        minutesText.setText(String.format("%d", mins));

        // Deep and REM minutes are added together before splitting, so 90 plus 45 gives 2 hours
        // and 15 minutes.
        hours = (int)((deepSleepMin + remSleepMin) / 60);
        mins = (int)((deepSleepMin + remSleepMin) % 60);

        // Uses the activity's string resources for the hour and minute labels, so it needs an
        // attached activity.
        String deepsleep = String.format("%d %s %d %s",
                hours, getActivity().getString(R.string.text_hour),
                mins, getActivity().getString(R.string.text_min));

        deepRemText.setText(deepsleep);

        percentText.setText(String.format("%d%%", percentage));
    }

    /**
     * A null summary resets everything to zero before the views are refreshed.
     */
    public void setSleepData(DailyRecord.Summary summary) {
        if (summary == null) {
            totalSleepMin = 0;
            deepSleepMin = 0;
            remSleepMin = 0;
            percentage = 0;
        } else {
            // The summary's *Hours fields are stored as minutes; refreshViews divides them by 60.
            totalSleepMin = summary.totalHours;
            deepSleepMin = summary.deepHours;
            remSleepMin = summary.remHours;
            percentage = summary.efficiency;
        }

        refreshViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sleepring, container, false);

        // Values are read back before the first refreshViews, with the keys onSaveInstanceState
        // uses.
        if (savedInstanceState != null) {
            totalSleepMin = savedInstanceState.getLong("m_totalSleepMin");
            deepSleepMin = savedInstanceState.getLong("m_deepSleepMin");
            remSleepMin = savedInstanceState.getLong("m_remSleepMin");
            percentage = savedInstanceState.getLong("m_percentage");
        }

        hoursText = (TextView)rootView.findViewById(R.id.txt_hrs);
        minutesText = (TextView)rootView.findViewById(R.id.txt_mins);
        percentText = (TextView)rootView.findViewById(R.id.txt_perctg);
        deepRemText = (TextView)rootView.findViewById(R.id.txt_deepsleep);

        // The cast requires bg_round_dkgrey to be a nine-patch resource.
        NinePatchDrawable circleBg = (NinePatchDrawable)getResources().getDrawable(R.drawable.bg_round_dkgrey);

        Bitmap circleDot = BitmapFactory.decodeResource(getResources(), R.drawable.ic_round_checked);
        // A 14dp stroke is converted to pixels, and half of it is passed to the drawable.
        float stroke = DisplayUtils.dpToPx(14.0F, getActivity());
        progressDrawable = new CircleProgressDrawable(getActivity(),
                circleDot,
                circleBg,
                stroke / 2);

        ImageView circle = (ImageView)rootView.findViewById(R.id.img_circle);
        circle.setImageDrawable(progressDrawable);

        refreshViews();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the drawable built in onCreateView; the next onCreateView makes a new one.
        progressDrawable.release();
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
