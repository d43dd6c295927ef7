package com.pelvador.ilife.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;

/** The dashboard's middle card when the shown day has no exercise record. */
public class NoRecordFragment extends Fragment {

	public static NoRecordFragment newInstance() {
		return new NoRecordFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_no_record, container, false);
	}
}
