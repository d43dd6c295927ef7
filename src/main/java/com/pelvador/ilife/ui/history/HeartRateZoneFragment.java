/*
 * Shows a fixed list of fourteen heart-rate zones, one row per zone, with figures read at draw
 * time from static sample arrays in CalorieCalculator. onCreate builds fourteen zeroed entries and
 * onActivityCreated hands them to the adapter; their count sets how many rows appear. getView then
 * fills each row from its position alone. The list starts hidden behind a progress indicator and
 * is revealed once the adapter holds its entries.
 */
package com.pelvador.ilife.ui.history;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvador.ilib.service.CalorieCalculator;
import com.pelvador.ilife.R;

import java.util.ArrayList;
import java.util.List;

public class HeartRateZoneFragment extends androidx.fragment.app.ListFragment {
	private static final String TAG = HeartRateZoneFragment.class
			.getSimpleName();
	private boolean resumed;
	HeartRateZoneAdapter adapter;

	private List<HeartRateZoneEntry> entries;

	public class HeartRateZoneEntry {
		private int count;

		private int minutes;

		private long startTime;

		private long endTime;
	}

	/**
	 * The bundle is empty, but onCreate builds the entries only when getArguments() is non-null,
	 * so creating the fragment through this method is what gives the list its rows.
	 */
	public static HeartRateZoneFragment newInstance() {
		HeartRateZoneFragment f = new HeartRateZoneFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Nothing
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This fragment have options for menu
		setHasOptionsMenu(true);

		adapter = new HeartRateZoneAdapter(getActivity());

		setListAdapter(adapter);

		// Start out with a progress indicator.
		setListShown(false);

		if (Build.VERSION.SDK_INT < 5.0) {
			getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		getListView().setDivider(new ColorDrawable(Color.parseColor("#D0D0D0")));
		getListView().setDividerHeight(1);
		// Alpha 00 makes the selector fully transparent, so tapping a row shows no pressed
		// highlight.
		getListView().setSelector(new ColorDrawable(Color.parseColor("#00ffffff")));

		// entries is null only when the fragment had no arguments, and replaceItems then leaves
		// the list empty.
		adapter.replaceItems(entries);

        // The list should now be shown.
        if (isResumed()) {
            // The reveal is animated only when the fragment is already resumed; otherwise the list
            // appears at once.
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
	}

   @Override
    public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
        if (args != null) {
        	// Fourteen entries match the rows getView can label: positions 0 to 12 plus the
        	// open-ended top zone at 13.
        	entries = new ArrayList<HeartRateZoneEntry>();
        	for (int i = 0; i < 14; i++) {
        		HeartRateZoneEntry entry = new HeartRateZoneEntry();
        		entry.count = 0;
        		entry.minutes = 0;
        		entry.startTime = 0;
        		entry.endTime = 0;
        		entries.add(entry);
        	}
        }

        super.onCreate(savedInstanceState);
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}


    @Override
	public void onDestroyView() {
    	super.onDestroyView();
    }

	@Override
	public void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		resumed = true;
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public static class HeartRateZoneAdapter extends ArrayAdapter<HeartRateZoneEntry> {
        private final LayoutInflater inflater;

        public HeartRateZoneAdapter(Context context) {
        	super(context, android.R.layout.simple_list_item_2);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Clearing first makes repeated calls replace rather than append, and a null list leaves
         * the adapter empty.
         */
        public void replaceItems(List<HeartRateZoneEntry> items) {
        	clear();
        	if (items != null)
        		addAll(items);
        }

		@Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final HeartRateZoneEntry item = getItem(position);
            View view;

            // A recycled row is reused when the ListView offers one, and the custom row layout is
            // inflated only otherwise.
            if (convertView == null) {
                view = inflater.inflate(R.layout.fragment_hr_zone_list_item,
                		parent, false);
            } else {
                view = convertView;
            }

            if (position < 14) {
            	TextView txtRange = ((TextView) view.findViewById(R.id.textViewHZRName));
                // Upper bounds rise by 10 per row from 95: position 0 gives "<= 95", position 5
                // gives "<= 145" and position 12 gives "<= 215", while position 13 shows "> 215"
                // for everything above the last bound.
                txtRange.setText(position <= 12 ? String.format("<= %d", 95 + position * 10) : String.format("> %d", 215));

                TextView txtMins = ((TextView) view.findViewById(R.id.textViewHZRMins));
                // Every figure comes from CalorieCalculator's static arrays indexed by row
                // position, so each array needs at least fourteen elements.
                txtMins.setText(String.valueOf(CalorieCalculator.timeSamples[position]));

                TextView txtCount = ((TextView) view.findViewById(R.id.textViewHZRCount));
                txtCount.setText(String.valueOf(CalorieCalculator.countSamples[position]));

                TextView txtPace = ((TextView) view.findViewById(R.id.textViewHZRPace));
                txtPace.setText(String.format("%.2f", CalorieCalculator.paceSamples[position]));

                TextView txtAltitude = ((TextView) view.findViewById(R.id.textViewHZRAltitude));
                txtAltitude.setText(String.format("%.2f", CalorieCalculator.altitudeSamples[position]));
                // An exact comparison of the pace and altitude samples decides the colours: any
                // difference greys the row and turns the altitude text red. Both branches set both
                // colours, which also resets a recycled view.
                if (CalorieCalculator.paceSamples[position] != CalorieCalculator.altitudeSamples[position]) {
	                view.setBackgroundColor(Color.parseColor("#E0E0E0"));
	                txtAltitude.setTextColor(Color.parseColor("#FF0000"));
                } else {
	                view.setBackgroundColor(Color.parseColor("#FFFFFF"));
	                txtAltitude.setTextColor(Color.parseColor("#4F4F4F"));
                }
            }

            return view;
        }
    }


}
