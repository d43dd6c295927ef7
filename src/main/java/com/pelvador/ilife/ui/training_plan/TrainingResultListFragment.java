/*
 * Shows a training plan's summary rows in a list filled by TrainingPlanLoader. The plan id comes
 * from the arguments or saved state under the key trainingPlanID. onActivityCreated passes the id
 * in a bundle to loader 701, and onCreateLoader reads it from there to build the loader.
 * onLoadFinished puts the rows into PlanAdapter and replaces the progress indicator with the list.
 * PlanAdapter picks one of three row layouts from each row's dayIndex and an icon from its
 * sessionCount.
 */
package com.pelvador.ilife.ui.training_plan;

import android.content.Context;
import android.content.res.TypedArray;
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

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;

import java.util.List;

/**
 * A list fragment showing the summary rows of a training plan.
 */
public class TrainingResultListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<PlanItem>> {

    private final static String TAG = TrainingResultListFragment.class.getSimpleName();

    /**
     * Created in onActivityCreated before the loader starts, which onLoadFinished relies on.
     */
    PlanAdapter adapter;
    private boolean resumed;

    /**
     * Plan to show; saved and restored under trainingPlanID.
     */
    private long trainingPlanId;

    /**
     * getView inflates its own layouts per row type, so the simple_list_item_2 given to super is
     * not used for rows.
     */
    public static class PlanAdapter extends ArrayAdapter<PlanItem> {
        private final LayoutInflater inflater;

        public PlanAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reads the drawable id at index id of training_plan_icons; returns 0 when that entry has
         * no resource.
         */
        public int getIconResourceId(int id)
        {
            TypedArray a = getContext().getResources().obtainTypedArray(R.array.training_plan_icons);
            return a.getResourceId(id, 0);
        }

        /**
         * Clears first, so a null result from the loader leaves the list empty instead of keeping
         * old rows.
         */
        public void replaceItems(List<PlanItem> items) {
            clear();
            if (items != null)
                addAll(items);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlanItem rec = getItem(position);

            // The view's tag records the dayIndex it was inflated for, so a recycled view of
            // another row type is replaced below.
            if (convertView == null) {
                if (rec.dayIndex == PlanItem.NONE)
                    convertView = inflater.inflate(R.layout.training_plan_list_item, parent, false);
                else if (rec.dayIndex == PlanItem.BEGINNER) {
                    convertView = inflater.inflate(R.layout.training_plan_list_item2, parent, false);
                }
                else if (rec.dayIndex == PlanItem.INTERMEDIATE) {
                    convertView = inflater.inflate(R.layout.training_plan_list_item3, parent, false);
                }

                convertView.setTag(rec.dayIndex);
            } else {
                // If the convertView is not the same of row type, re-inflate the correct layout.
                if ((Integer) convertView.getTag() != rec.dayIndex) {
                    // Re-inflate the convertView
                    if (rec.dayIndex == PlanItem.NONE)
                        convertView = inflater.inflate(R.layout.training_plan_list_item, parent, false);
                    else if (rec.dayIndex == PlanItem.BEGINNER) {
                        convertView = inflater.inflate(R.layout.training_plan_list_item2, parent, false);
                    }
                    else if (rec.dayIndex == PlanItem.INTERMEDIATE) {
                        convertView = inflater.inflate(R.layout.training_plan_list_item3, parent, false);
                    }
                    convertView.setTag(rec.dayIndex);
                }
            }

            // Every layout must hold icon, title and text2 views; the icon comes from the row's
            // sessionCount.
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            icon.setImageResource(getIconResourceId(rec.sessionCount));

            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(rec.title);

            TextView description = (TextView) convertView.findViewById(R.id.text2);

            if (rec.dayIndex == PlanItem.BEGINNER) {
                ImageView indicator = (ImageView) convertView.findViewById(R.id.indicator);
                // DEFAULT_SCORE means no value: the row shows the too-little-data text and returns
                // before description is set. Otherwise the arrow follows the sign, e.g. -2.86
                // points down, and exactly 0 hides it.
                if (rec.distanceKm == PlanItem.DEFAULT_SCORE) {
                    description.setText(getContext().getString(R.string.training_plan_too_little_data));
                    indicator.setVisibility(View.INVISIBLE);
                    return convertView;
                } else if (rec.distanceKm != 0) {
                    indicator.setVisibility(View.VISIBLE);
                    indicator.setImageResource(rec.distanceKm < 0 ? R.drawable.arrow_down : R.drawable.arrow_up);
                } else {
                    indicator.setVisibility(View.INVISIBLE);
                }
            } else if (rec.dayIndex == PlanItem.NONE) {
                TextView subtitle = (TextView) convertView.findViewById(R.id.text2b);
                subtitle.setText(rec.subtitle);
                // Empty subtitles are made INVISIBLE rather than GONE, so they still take space in
                // the row.
                subtitle.setVisibility(rec.subtitle.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            } else if (rec.dayIndex == PlanItem.INTERMEDIATE) {
                // Only the description is shown
            } else {
                // Rows of any other dayIndex are returned without setting their description.
                return convertView;
            }
            description.setText(rec.description);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row reports enabled, although item clicks do nothing.
            return true;
        }

    }

    public TrainingResultListFragment() {
    }

    @SuppressWarnings("unused")
    public static TrainingResultListFragment newInstance(long id) {
        TrainingResultListFragment fragment = new TrainingResultListFragment();
        Bundle args = new Bundle();
        args.putLong("trainingPlanID", id);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            trainingPlanId = bundle.getLong("trainingPlanID");
        }

        // Saved state is read after the arguments, so it takes precedence.
        if (savedInstanceState != null) {
            // Restore value from saved state
            trainingPlanId = savedInstanceState.getLong("trainingPlanID");

        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onLoadFinished(Loader<List<PlanItem>> loader, List<PlanItem> data) {
        // data may be null; replaceItems then just clears the list.
        adapter.replaceItems(data);

        // The list should now be shown.
        if (isResumed()) {
            // Animates the list in only when the fragment is resumed; otherwise it appears at
            // once.
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<PlanItem>> loader) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it in our CursorAdapter.
    }

    @Override
    public Loader<List<PlanItem>> onCreateLoader(int id, Bundle args) {
        // The id comes from the bundle built in onActivityCreated.
        long objectId = args.getLong("trainingPlanID");

        Loader<List<PlanItem>> loader = new TrainingPlanLoader(getActivity(), objectId);
        return loader;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);

        // Start out with a progress indicator.
        adapter = new PlanAdapter(getActivity());

        // Assign adapter to ListView
        setListAdapter(adapter);

        // Keeps the progress indicator up until onLoadFinished.
        setListShown(false);
        if (Build.VERSION.SDK_INT < 5.0) {
            getListView().setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        }

        getListView().setDivider(new ColorDrawable(Color.parseColor("#D0D0D0")));
        getListView().setDividerHeight(1);
        getListView().setSelector(new ColorDrawable(Color.parseColor("#00ffffff")));

        setListShown(false);
        if (Build.VERSION.SDK_INT < 5.0) {
            getListView().setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        }

        Bundle bundle = new Bundle();
        bundle.putLong("trainingPlanID", trainingPlanId);

        // Loader 701 lives in the activity's manager. initLoader creates it the first time; if it
        // already exists, restartLoader replaces it so the load uses the current plan id.
        if (getActivity().getSupportLoaderManager().getLoader(701) == null)
            getActivity().getSupportLoaderManager().initLoader(701, bundle, this);
        else
            getActivity().getSupportLoaderManager().restartLoader(701, bundle, this);

        getListView().setDivider(new ColorDrawable(Color.parseColor("#D0D0D0")));
        getListView().setDividerHeight(1);

        //If the transparency is set to 0,masked stl_pressed state,so the colors can be erased
        getListView().setSelector(new ColorDrawable(Color.parseColor("#00ffffff")));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the id so onCreate can restore it when the fragment is recreated.
        outState.putLong("trainingPlanID", trainingPlanId);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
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
    public void onDestroyView() {
        // Passes the same loader id 701 that onActivityCreated used.
        com.pelvador.ilife.ui.DeviceUtils.destroyLoader(getActivity(), 701);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

}
