/*
 * Shows one day's body-mass index with its category, plus a fixed table of four category ranges.
 * onCreateView binds the views and writes the range labels once. Each onResume first runs
 * updateHeader on the inherited attr, which builds a DailyRecord for the attr's start and end
 * times and formats its BMI, and then calls refreshData.
 */
package com.pelvador.ilife.ui.inspect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.CommonUtils;

import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilife.R;

public class BmiFragment extends InspectBaseFragment {
    private static final String TAG = BmiFragment.class.getName();

    /**
     * Only valueText changes after creation; the four range views are filled once in onCreateView.
     */
    private TextView valueText, obeseRange, overweightRange, normalRange, underweightRange;

    @Override
    protected void dispatchDataToChild(InspectAttr data) {

    }

    @Override
    protected void updateHeader(InspectAttr data) {
        if (data == null) return;
        DataManager dataManager = new DataManager(InspectUtils.context);
        long startTime = data.startTime, endTime = data.endTime;
        // The record is always rebuilt from the time window here; data.currentRecord is not
        // consulted.
        DailyRecord today = DailyRecord.createForDay(InspectUtils.context, dataManager, startTime, endTime);
        float bmi = today.getBmi();
        int cat = today.getBmiCategory();
        // -1 means no BMI is available
        if (bmi == -1.0F) {
            valueText.setText(R.string.bmi_default);
        } else {
            int info = 0;
            // Category codes 1 to 4 run from underweight to obese. For example, a BMI of 22.0 in
            // category 2 prints as "22.0" followed by the normal label in parentheses.
            switch (cat) {
                case 1:
                    info = R.string.underweight;
                    break;
                case 2:
                    info = R.string.normal;
                    break;
                case 3:
                    info = R.string.overweight;
                    break;
                case 4:
                    info = R.string.obese;
                    break;
            }
            valueText.setText(String.format("%.1f (%s)", CommonUtils.roundToTenth(bmi), getString(info)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_inspect_bmi, container, false);
        valueText = (TextView) rootView.findViewById(R.id.textBmiValue);
        obeseRange = (TextView) rootView.findViewById(R.id.textObese);
        overweightRange = (TextView) rootView.findViewById(R.id.textOverweight);
        normalRange = (TextView) rootView.findViewById(R.id.textNormal);
        underweightRange = (TextView) rootView.findViewById(R.id.textUnderweight);

        // The range bounds are constants and are shown only as text; the category itself comes
        // from DailyRecord, not from these numbers.
        obeseRange.setText(String.format(">%.1f", 30.0));
        overweightRange.setText(String.format("%.1f - %.1f", 25.0, 29.9));
        normalRange.setText(String.format("%.1f - %.1f", 19.0, 24.9));
        underweightRange.setText(String.format("<%.1f", 19.0));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header is redrawn before refreshData on every resume, so the value shown follows the
        // current attr window.
        updateHeader(attr);
        refreshData();
    }
}
