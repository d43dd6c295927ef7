/*
 * Lists the splits of one workout, loaded in the background by WorkoutSplitsLoader, and marks the
 * best value in each configured column. The workout id goes from newInstance's arguments into
 * onCreate, where saved state overrides it, and from there into the loader's bundle in
 * onActivityCreated or restartLoader. When loading ends, onLoadFinished scans each column after
 * the first by the type code ReportConfig gives it, flags the winning item with setHighlight and
 * passes the list to the adapter. The loader sits in the activity's LoaderManager under one static
 * id, and this fragment starts, restarts and destroys it.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.chart.ChartAttr.ChartPoint;
import com.pelvador.ilife.ui.workout.UnitConverter;

import java.util.ArrayList;
import java.util.List;

public class WorkoutSplitsFragment extends androidx.fragment.app.ListFragment implements
		androidx.loader.app.LoaderManager.LoaderCallbacks<List<HistoryItem>> {
	private static final String TAG = WorkoutSplitsFragment.class
			.getSimpleName();
	private long workoutId;
	/**
	 * Set in onResume and cleared in onPause; restartLoader does nothing while it is false.
	 */
	private boolean resumed;
	/**
	 * This single id serves every instance of this fragment, because the loader is registered on
	 * the activity's LoaderManager rather than the fragment's own.
	 */
	private static int workoutLoaderId = 603;
	WorkoutHistoryAdapter adapter;

	public static WorkoutSplitsFragment newInstance(long workoutId) {
		WorkoutSplitsFragment f = new WorkoutSplitsFragment();
		Bundle args = new Bundle();
		args.putLong("m_workoutId",
				workoutId);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Nothing
	}

	@Override
	public void onLoadFinished(androidx.loader.content.Loader<List<HistoryItem>> loader,
			List<HistoryItem> data) {
		androidx.fragment.app.FragmentActivity activity = getActivity();
		UnitConverter uc = new UnitConverter(activity);
		boolean metric = uc.isMetric();

		for (int i = 0; i < data.size(); i++) {
			data.get(i).getRowData();
		}

		// Collects chart points for column 2 only: x is the row's first number, and y is the
		// parsed value, or -1 where parsing fails.
		List<ChartPoint> dataPoints2 = new ArrayList<ChartPoint>();
        ReportConfig config = ReportConfig.load(getActivity());
        // Scanning starts at column 1, so column 0, which the adapter shows as the date and time,
        // is never scanned. values[i][0] is the column's type code, and columns whose type matches
        // no branch below are skipped.
        for (int i = 1; i < config.values.length; i++) {
        	if (config.values[i][0] == 3) {
        		// The largest calorie value wins. Starting at 0 with a strict > means only a
        		// positive value can win, and on a tie the earliest row keeps it. For example,
        		// once the unit suffix is stripped, "312,5" becomes "312.5" and beats 250.
        		float maxVal = 0;
            	int maxPos = -1;
        		for (int j = 0; j < data.size(); j++) {
	            	HistoryItem item = data.get(j);
	            	String value = item.getRowData().values.get(i).replace(metric ? String.format(" %s",
	                		getString(R.string.calories_metric)) : String.format(" %s", getString(R.string.calories_imperial)), "");
	                value = value.replace(",", ".");
	                // The value stays 0 when Float.valueOf throws, so an unparsable value can
	                // never be highlighted.
	                Float energy = 0.0f;
	                try {
	                	energy = Float.valueOf(value);
	                	if (i == 2)
	                		dataPoints2.add(new ChartPoint(item.getRowData().numbers.get(0), Double.valueOf(energy)));
	                } catch (Exception e) {
	                	if (i == 2)
	                		dataPoints2.add(new ChartPoint(item.getRowData().numbers.get(0), Double.valueOf(-1)));
					}

	                if (energy > maxVal) {
	                	maxVal = energy;
	                	maxPos = j;
	                }
        		}

        		if (maxPos != -1)
        			data.get(maxPos).setHighlight(i);

            } else if (config.values[i][0] == 5) {
            	// "mm:ss" values; the smallest positive time is highlighted
            	int maxPos = -1;
            	// Starting at Integer.MAX_VALUE with a strict < picks the smallest time, and on a
            	// tie the earliest row. For example, "04:35" gives 4*60+35 = 275 seconds.
            	int maxVal = Integer.MAX_VALUE;
            	for (int j = 0; j < data.size(); j++) {
	            	HistoryItem item = data.get(j);
	            	String value = item.getRowData().values.get(i);

	                String tokens[] = value.split(":");
	                // A value with no colon throws at tokens[1] and is caught below. time then
	                // stays -1, and the time > 0 test excludes it, just as it excludes zero.
	                Integer time = -1;
	                try {
	                	Integer mm = Integer.valueOf(tokens[0]);
	                	Integer ss = Integer.valueOf(tokens[1]);
	                	time = mm * 60 + ss;
	                	if (i == 2)
	                		dataPoints2.add(new ChartPoint(item.getRowData().numbers.get(0), Double.valueOf(time)));
	                } catch (Exception e) {
	                	if (i == 2)
	                		dataPoints2.add(new ChartPoint(item.getRowData().numbers.get(0), Double.valueOf(-1)));
					}

	                if (time < maxVal && time > 0) {
	                	maxVal = time;
	                	maxPos = j;
	                }
            	}

            	if (maxPos != -1)
    				data.get(maxPos).setHighlight(i);

            } else if (config.values[i][0] == 6) {
            	float maxVal = 0;
            	int maxPos = -1;;
            	for (int j = 0; j < data.size(); j++) {
	            	HistoryItem item = data.get(j);
	            	String value = item.getRowData().values.get(i).replace(metric ? String.format(" %s",
	                		getString(R.string.minutes_metric)) : String.format(" %s", getString(R.string.minutes_imperial)), "");
	                value = value.replace(",", ".");
	                Float minutes = 0.0f;
	                try {
	                	// The value is parsed as a whole number after the comma swap, so a decimal
	                	// such as "12.5" throws, leaves minutes at 0 and is never highlighted.
	                	minutes = (float) Integer.valueOf(value).intValue();
	                	if (i == 2)
	                		dataPoints2.add(new ChartPoint(item.getRowData().numbers.get(0), Double.valueOf(minutes)));
	                } catch (Exception e) {
	                	if (i == 2)
	                		dataPoints2.add(new ChartPoint(item.getRowData().numbers.get(0), Double.valueOf(-1)));
					}

	                if (minutes > maxVal) {
	                	maxVal = minutes;
	                	maxPos = j;
	                }
            	}

            	if (maxPos != -1)
    				data.get(maxPos).setHighlight(i);
            } else if (config.values[i][0] == 11) {
            	// Type 11 columns only add chart points for column 2; no row is highlighted for
            	// them.
            	for (int j = 0; j < data.size(); j++) {
	            	HistoryItem item = data.get(j);
	            	String value = item.getRowData().values.get(i);
	            	try {
		            	Float pace = (float) Integer.valueOf(value).intValue();
		            	if (i == 2)
		            		dataPoints2.add(new ChartPoint(item.getRowData().numbers.get(0), Double.valueOf(pace)));
	                } catch (Exception e) {
	                	if (i == 2)
	                		dataPoints2.add(new ChartPoint(item.getRowData().numbers.get(0), Double.valueOf(-1)));
					}
            	}
            }
        }

        adapter.replaceItems(data);

        // The list should now be shown.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
	}

	@Override
	public void onLoaderReset(
			androidx.loader.content.Loader<List<HistoryItem>> loader) {
		// replaceItems treats null as an empty list, so the adapter drops the old rows once the
		// loader resets.
		adapter.replaceItems(null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This fragment have options for menu
		setHasOptionsMenu(true);

		adapter = new WorkoutHistoryAdapter(getActivity());

		setListAdapter(adapter);

		// Start out with a progress indicator.
		setListShown(false);

		if (Build.VERSION.SDK_INT < 5.0) {
			getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		Bundle args = new Bundle();
		args.putLong("m_workoutId", workoutId);

		// initLoader on an existing id reuses that loader and ignores the new bundle, so an
		// existing loader is restarted instead, which makes it load the current workoutId.
		androidx.loader.content.Loader<List<HistoryItem>> loader = getActivity().getSupportLoaderManager().getLoader(workoutLoaderId);
		if (loader == null) {
			getActivity().getSupportLoaderManager().initLoader(workoutLoaderId, args, WorkoutSplitsFragment.this);
		} else {
			getActivity().getSupportLoaderManager().restartLoader(workoutLoaderId, args, WorkoutSplitsFragment.this);
		}

		getListView().setDivider(new ColorDrawable(Color.parseColor("#D0D0D0")));
		getListView().setDividerHeight(1);
		getListView().setSelector(new ColorDrawable(Color.parseColor("#00ffffff")));
	}

	/**
	 * The call is ignored unless the fragment is resumed, which leaves workoutId unchanged.
	 * Otherwise the list returns to the progress indicator, and the new id is stored so that
	 * onSaveInstanceState keeps it.
	 */
	public void restartLoader(long workoutId) {
		if (!resumed) {
			return;
		}
		setListShown(false);
		this.workoutId = workoutId;

		Bundle args = new Bundle();
		args.putLong("m_workoutId", this.workoutId);
		getActivity().getSupportLoaderManager().restartLoader(workoutLoaderId, args, WorkoutSplitsFragment.this);
	}

   @Override
    public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
        if (args != null) {
            workoutId = args.getLong("m_workoutId");
        }

        // Saved state is read after the arguments, so an id changed by restartLoader wins over the
        // one given to newInstance when the fragment is recreated.
        if (savedInstanceState != null) {
        	workoutId = savedInstanceState.getLong("m_workoutId");
        }

        super.onCreate(savedInstanceState);
    }

	@Override
	public androidx.loader.content.Loader<List<HistoryItem>> onCreateLoader(int id, Bundle args) {
        // args is never null here, because every initLoader and restartLoader call in this class
        // passes a bundle holding the id.
        long workoutId = args.getLong("m_workoutId");
        return new WorkoutSplitsLoader(getActivity(), workoutId);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}


    @Override
	public void onDestroyView() {
    	super.onDestroyView();
        // The loader belongs to the activity's LoaderManager and would outlive this view, so its
        // id is handed to DeviceUtils.destroyLoader here.
        DeviceUtils.destroyLoader(getActivity(), workoutLoaderId);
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
		outState.putLong("m_workoutId", workoutId);
		super.onSaveInstanceState(outState);
	}

	public static class WorkoutHistoryAdapter extends ArrayAdapter<HistoryItem> {
        private final LayoutInflater inflater;

        public WorkoutHistoryAdapter(Context context) {
        	super(context, android.R.layout.simple_list_item_2);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void replaceItems(List<HistoryItem> items) {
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
            final HistoryItem item = getItem(position);
            RowData rowData = item.getRowData();
            View view;

            if (convertView == null) {
                view = inflater.inflate(R.layout.fragment_history_list_item2,
                		parent, false);
            } else {
                view = convertView;
            }

            TextView txtDateTime = ((TextView) view.findViewById(R.id.textViewDateTime));
            // Row values 0 to 3 go to fixed text views in order, and the icon beside each of
            // values 1 to 3 shows only when hasIcon reports that column.
            txtDateTime.setText(rowData.values.get(0));

            TextView txtDuration = ((TextView) view.findViewById(R.id.textViewDuration));
            txtDuration.setText(rowData.values.get(1));

            ImageView highlightImageView = (ImageView) view.findViewById(R.id.imageViewHighlight1);
            highlightImageView.setVisibility(item.hasIcon(1) ? View.VISIBLE : View.GONE);

            TextView txtCalOrHR = ((TextView) view.findViewById(R.id.textViewCalOrHR));
            txtCalOrHR.setText(rowData.values.get(2));

            highlightImageView = (ImageView) view.findViewById(R.id.imageViewHighlight2);
            highlightImageView.setVisibility(item.hasIcon(2) ? View.VISIBLE : View.GONE);

            TextView txtDistance = ((TextView) view.findViewById(R.id.textViewDistance));
            txtDistance.setText(rowData.values.get(3));

            highlightImageView = (ImageView) view.findViewById(R.id.imageViewHighlight3);
            highlightImageView.setVisibility(item.hasIcon(3) ? View.VISIBLE : View.GONE);

            // each figure's word, by its column's type
            int[] labelIds = {R.id.textViewLabel1, R.id.textViewLabel2, R.id.textViewLabel3};
            // ReportConfig and the word array are loaded again on every getView call. Each
            // labelled column from 1 to 3 takes the word at the index of its type code, so every
            // type code in use must be a valid index into split_column_words.
            ReportConfig config = ReportConfig.load(getContext());
            String[] words = getContext().getResources().getStringArray(R.array.split_column_words);
            for (int i = 0; i < labelIds.length; i++)
                ((TextView) view.findViewById(labelIds[i])).setText(words[config.values[i + 1][0]]);

            return view;
        }
    }

}
