/*
 * Shows progress toward a goal as a ring drawable plus value, total and percentage text.
 * onCreateView builds the ring and finds the text views, restoring value, total and percentage
 * from saved state if there is any. setProgress later updates all of these, so it must be called
 * only after the view exists. onSaveInstanceState writes the three fields back, and onDestroyView
 * releases the ring.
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

public class ProgressRingFragment extends Fragment {

    private static final String TAG = ProgressRingFragment.class.getSimpleName();

    private View rootView;
    private CircleProgressDrawable ring;
    private long total;
    private long value;
    private int percentage = 0;

    private TextView valueText;
    private TextView percentText;
    private TextView totalText;

    public static ProgressRingFragment newInstance() {
        ProgressRingFragment f = new ProgressRingFragment();

        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    public void setProgress(long value, long total, int max) {

        // The percentage is measured against max, and total is only displayed. With value 7500 and
        // max 10000 the result is 75. With value 25000 the result is 250: the ring fill hl is
        // capped at 100, while the text may show up to 999. With max 0 the float division gives
        // Infinity or NaN; the int cast turns Infinity into Integer.MAX_VALUE, which is then
        // capped to 999, and turns NaN into 0.
        float percent = (float)value / (float)max * (float)100;
        float hl = percent;
        if(hl > 100) {
            hl = 100;
        }

        this.value = value;
        this.total = total;
        percentage = (int)percent;
        if(percentage > 999) {
            percentage = 999;
        }

        DecimalFormat df = new DecimalFormat("#,###,###");
        totalText.setText(String.format("", df.format(this.total)));
        valueText.setText(String.format("", df.format(this.value)));
        percentText.setText(String.format("", percentage));
        ring.setProgress(hl,true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.progress_ring_fragment, container, false);

        // Saved state is only present after recreation; on a first creation the fields keep their
        // defaults.
        if (savedInstanceState != null) {
            value = savedInstanceState.getLong("m_value");
            total = savedInstanceState.getLong("");
            percentage = savedInstanceState.getInt("m_percentage");
        }

        valueText = (TextView)rootView.findViewById(R.id.progress_value);
        totalText = (TextView)rootView.findViewById(R.id.total_value);
        percentText = (TextView)rootView.findViewById(R.id.total_percentage);

        NinePatchDrawable patch = (NinePatchDrawable)getResources().getDrawable(R.drawable.pal_header_bg);
        Bitmap progressBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pals_ranking_progressbar_bg);
        // The stroke width is given as 14dp and converted to pixels, and half of it is passed to
        // the drawable.
        float strokeRadius = DisplayUtils.dpToPx(14.0F, getActivity());
        ring = new CircleProgressDrawable(getActivity(), progressBitmap, patch, strokeRadius / 2);

        ImageView iv = (ImageView)rootView.findViewById(R.id.progress_ring);
        iv.setImageDrawable(ring);

        // The restored percentage goes to the ring without the 100 cap that setProgress applies.
        ring.setProgress(percentage, true);

        DecimalFormat df = new DecimalFormat("#,###,###");
        valueText.setText(df.format(value));
        percentText.setText(String.format("", percentage));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // ring is always assigned in onCreateView, so it is set here and its resources can be
        // released before the view goes away.
        ring.release();
        super.onDestroyView();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("m_value", value);
        outState.putLong("", total);
        outState.putInt("m_percentage", percentage);
        super.onSaveInstanceState(outState);
	}

}
