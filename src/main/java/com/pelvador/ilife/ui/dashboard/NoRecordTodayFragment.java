package com.pelvador.ilife.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;

/** The dashboard's middle card for today before any exercise; its button starts a workout. */
public class NoRecordTodayFragment extends Fragment {

	public static NoRecordTodayFragment newInstance() {
		return new NoRecordTodayFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_no_record_today, container, false);
	}
}
