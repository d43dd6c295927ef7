package com.pelvador.ilife.ui.inspect;

import com.pelvador.ilife.R;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;


/**
 * The live heart-rate tab of InspectTabFragment: shows the heart rate that the host's
 * SensorRecorder receives from the watch while the tab is shown.
 */
public class HeartRateLiveFragment extends Fragment {
    private TextView valueText;
    private SensorRecorder recorder;

    private final SensorRecorder.IListener listener = new SensorRecorder.IListener() {
        @Override
        public void onSamplesReceived(int hr, int type, SensorRecorder.Sample[] sample) {
            showHeartRate(hr);
        }

        @Override
        public void onStateChanged(int state) {
            if (recorder != null) showHeartRate(recorder.getHeartRate());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        valueText = new TextView(getActivity());
        valueText.setGravity(Gravity.CENTER);
        valueText.setTextSize(40);
        return valueText;
    }

    private void showHeartRate(final int hr) {
        if (valueText == null) return;
        valueText.post(new Runnable() {
            @Override
            public void run() {
                valueText.setText(String.format("%s %s", hr > 0 ? String.valueOf(hr) : "--", getString(R.string.inspect_unit_bpm)));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Fragment host = getParentFragment();
        while (host != null && !(host instanceof SensorRecorder.RecorderProvider)) host = host.getParentFragment();
        if (host != null) {
            recorder = ((SensorRecorder.RecorderProvider) host).getRecorder();
            recorder.setListener(listener);
            recorder.setRecording(true);
            showHeartRate(recorder.getHeartRate());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (recorder != null) {
            recorder.setRecording(false);
            recorder.setListener(null);
            recorder = null;
        }
    }
}
