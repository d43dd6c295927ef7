/*
 * Shows a UV index number, its level label and an SPF description taken from SunscreenUtils.
 * onCreateView reads the index from the arguments and fills the views. setUvIndex can change the
 * index later, but it needs the view to exist.
 */
package com.pelvador.ilife.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.SunscreenUtils;

public class UvIndexFragment2 extends Fragment {

    private static final String TAG = UvIndexFragment2.class.getSimpleName();

    private View rootView;

    /**
     * -1 means no reading; it stays -1 when the arguments lack the key.
     */
    private int uvIndex = -1;
    private TextView indexText;
    private TextView levelText;
    private TextView adviceText;


    public static UvIndexFragment2 newInstance(int uvIndex) {
        UvIndexFragment2 f = new UvIndexFragment2();

        Bundle args = new Bundle();
        args.putInt("uv_index", uvIndex);
        f.setArguments(args);

        return f;
    }

    public void setUvIndex(int uv) {
        uvIndex = uv;
        // The label and advice are set for any value, including negative ones. A negative index
        // then overwrites the number and label with dashes but keeps the advice text.
        levelText.setText(SunscreenUtils.getUvLevelLabelRes(uvIndex));
        adviceText.setText(SunscreenUtils.getSpfDescription(getActivity(), uvIndex));
        if (uvIndex < 0) {
            indexText.setText("--");
            levelText.setText("--");
        } else {
            indexText.setVisibility(View.VISIBLE);
            // Formatted with the default locale, so the digits follow that locale.
            indexText.setText(String.format("%d", uvIndex));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            uvIndex = args.getInt("uv_index", uvIndex);
        }
        rootView = inflater.inflate(R.layout.uv_index_view2, container, false);
        indexText = (TextView) rootView.findViewById(R.id.uv_index);
        levelText = (TextView)rootView.findViewById(R.id.uv_level);
        adviceText = (TextView)rootView.findViewById(R.id.uv_advice);

		setUvIndex(uvIndex);

        return rootView;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}
