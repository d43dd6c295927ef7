/*
 * Shows one training's list of title rows and numbered item rows, loaded asynchronously for a
 * given date through TrainingDayLoader under loader id 702, with light or dark colouring and an
 * optional highlighted row. onCreate reads the arguments from newInstance, lets any saved state
 * override them, and onSaveInstanceState writes them back. onActivityCreated creates the adapter,
 * hides the list behind the progress view and starts or restarts the loader; onLoadFinished fills
 * the adapter and shows the list. The host changes colouring through setDayMode and moves the
 * highlight through scrollToDay, and the resumed flag guards list-view access in both.
 */
package com.pelvador.ilife.ui.workout;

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

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.List;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;

public class TrainingDayListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<RecordStore.TrainingItem>> {

    /**
     * Logging tag
     */
    private static final String TAG = TrainingDayListFragment.class.getSimpleName();

    /**
     * Created in onActivityCreated; setDayMode and scrollToDay check it for null because they can
     * be called before then.
     */
    TrainingDayAdapter adapter;
    private boolean dayMode;
    /**
     * Set in onResume and cleared in onPause; gates direct use of the list view.
     */
    private boolean resumed;
    private long trainingId;

    /**
     * When true, highlighting is turned off and scrollToDay returns immediately.
     */
    private boolean noFocus = false;
    /**
     * Stays -1 until read from the arguments or from saved state.
     */
    private int year = -1;
    private int month = -1;
    private int day = -1;

    /**
     * Rows are either titles or numbered items, each with its own layout; getView reuses a
     * recycled view only if its tag holds the same row type.
     */
    public static class TrainingDayAdapter extends ArrayAdapter<RecordStore.TrainingItem> {

        private final LayoutInflater inflater;
        private boolean textDark;
        private int selectedPosition = 0;
        private boolean highlightDisabled = false;

        public TrainingDayAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A null list just clears the adapter.
         */
        public void replaceAll(List<RecordStore.TrainingItem> items) {
            clear();
            if (items != null)
                addAll(items);
        }

        public void setTextDark(boolean darkText) {
            textDark = darkText;
            notifyDataSetChanged();
        }

        /**
         * The sentinel 65535 maps to getCount() - 3; since getView adds 2, the highlight lands on
         * the last row, for example row 9 of 10.
         */
        public void setSelectedPosition(int pos) {
            if (pos == 65535)
                pos = getCount() - 2 - 1;
            selectedPosition = pos;
            notifyDataSetChanged();
        }

        public void setHighlightDisabled(boolean disabled) {
            highlightDisabled = disabled;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // selectedPosition is offset by 2 list rows; -1 matches no row when highlighting is
            // disabled.
            int highlightPosition = (highlightDisabled ? -1 : selectedPosition + 2);
            RecordStore.TrainingItem ti = getItem(position);

            if (convertView == null) {
                if (ti.type == RecordStore.TYPE_TITLE) {
                    convertView = inflater.inflate(R.layout.trainingitem_title, parent, false);
                } else if (ti.type == RecordStore.TYPE_ITEM) {
                    convertView = inflater.inflate(R.layout.trainingitem_list, parent, false);
                }
                // The row type is stored as the tag so that later recycling can tell title views
                // from item views.
                convertView.setTag(new Integer(ti.type));
            } else {
                Integer type = (Integer) convertView.getTag();
                // A recycled view of the other type is not reused; a fresh one with the right
                // layout is inflated instead.
                if (type == null || type.intValue() != ti.type) {
                    if (ti.type == RecordStore.TYPE_TITLE) {
                        convertView = inflater.inflate(R.layout.trainingitem_title, parent, false);
                    } else if (ti.type == RecordStore.TYPE_ITEM) {
                        convertView = inflater.inflate(R.layout.trainingitem_list, parent, false);
                    }
                }
            }

            if (ti.type == RecordStore.TYPE_TITLE) {
                TextView textView = (TextView) convertView.findViewById(R.id.training_title);
                textView.setText(ti.text);
                textView.setTextColor(textDark ? Color.parseColor("#4F4F4F") : Color.parseColor("#FFFFFF"));
            } else if (ti.type == RecordStore.TYPE_ITEM) {
                TextView tView = (TextView) convertView.findViewById(R.id.training_item_number);
                // Item numbers are one-based and come from ti.position, not from the list
                // position.
                tView.setText(String.format("%d.", ti.position + 1));
                tView.setTextColor(textDark ? Color.parseColor("#4F4F4F") : Color.parseColor("#FFFFFF"));

                TextView textView = (TextView) convertView.findViewById(R.id.running_text);
                textView.setText(ti.text);
                textView.setTextColor(textDark ? Color.parseColor("#4F4F4F") : Color.parseColor("#FFFFFF"));
                // The highlight colour overrides the light or dark colour set just above, on both
                // the number and the text.
                if (position == highlightPosition) {                    //highlight the selected item
                    textView.setTextColor(Color.parseColor("#3F48CC"));
                    tView.setTextColor(Color.parseColor("#3F48CC"));
                }
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row, titles included, counts as enabled.
            return true;
        }
    }

    /**
     * Create a new instance for the given training and date
     */
    public static TrainingDayListFragment newInstance(long id, int year, int month, int day, boolean dayMode, boolean noFocus) {
        // onCreate and onSaveInstanceState use these same keys.
        TrainingDayListFragment frag = new TrainingDayListFragment();
        Bundle args = new Bundle();
        args.putLong("m_trainingInfoId", id);
        args.putBoolean("m_dayMode", dayMode);
        args.putBoolean("m_noFocus", noFocus);
        args.putInt("m_year", year);
        args.putInt("m_month", month);
        args.putInt("m_day", day);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        adapter = new TrainingDayAdapter(getActivity());
        this.setListAdapter(adapter);
        // Shows the progress state until onLoadFinished calls setListShown.
        this.setListShown(false);

        if (Build.VERSION.SDK_INT < 5.0)
            this.getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Both colours have zero alpha, so the divider and the pressed selector are invisible; the
        // divider still takes 1 pixel.
        this.getListView().setDivider(new ColorDrawable(Color.parseColor("#00D0D0D0")));
        this.getListView().setDividerHeight(1);
        this.getListView().setSelector(new ColorDrawable(Color.parseColor("#00ffffff")));

        Bundle mBundle;
        mBundle = new Bundle();
        mBundle.putLong("trainingID", trainingId);
        mBundle.putInt("m_year", year);
        mBundle.putInt("m_month", month);
        mBundle.putInt("m_day", day);
        // The loader belongs to the activity's loader manager, so one may already exist under 702;
        // restartLoader makes it use the new bundle instead of the previous training and date.
        if (getActivity().getSupportLoaderManager().getLoader(702) == null)
            getActivity().getSupportLoaderManager().initLoader(702, mBundle, this);
        else
            getActivity().getSupportLoaderManager().restartLoader(702, mBundle, this);

        setListShown(false);

        // dayMode selects a white background; otherwise it is black.
        getListView().setBackground(dayMode ? new ColorDrawable(Color.parseColor("#FFFFFF")) : new ColorDrawable(Color.parseColor("#000000")));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            trainingId = (long) args.getLong("m_trainingInfoId");
            dayMode = (boolean) args.getBoolean("m_dayMode");
            noFocus = (boolean) args.getBoolean("m_noFocus");
            year = (int) args.getInt("m_year");
            month = (int) args.getInt("m_month");
            day = (int) args.getInt("m_day");
        }

        // Saved values take precedence over the arguments; both are read before super.onCreate.
        if(savedInstanceState != null) {
            trainingId = savedInstanceState.getLong("m_trainingInfoId");
            dayMode = savedInstanceState.getBoolean("m_dayMode");
            noFocus = savedInstanceState.getBoolean("m_noFocus");
            year = savedInstanceState.getInt("m_year");
            month = savedInstanceState.getInt("m_month");
            day = savedInstanceState.getInt("m_day");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public void onLoaderReset(Loader<List<RecordStore.TrainingItem>> arg0) {
    }

    @Override
    public Loader<List<RecordStore.TrainingItem>> onCreateLoader(int i, Bundle bundle) {
        // These keys belong to the loader bundle built in onActivityCreated, not to the fragment
        // arguments.
        long id = bundle.getLong("trainingID");
        int year = bundle.getInt("m_year");
        int month = bundle.getInt("m_month");
        int day = bundle.getInt("m_day");
        return new TrainingDayLoader(getActivity(), id, year, month, day);
    }

    @Override
    public void onLoadFinished(Loader<List<RecordStore.TrainingItem>> loader, List<RecordStore.TrainingItem> data) {

        // Results that arrive after the view is gone are dropped.
        if (data == null || getView() == null)
            return;

        adapter.replaceAll(data);
        // The colouring and highlight flags are reapplied after every load.
        adapter.setTextDark(dayMode);
        adapter.setHighlightDisabled(noFocus);

        // Animates only when the fragment is resumed; otherwise the list appears without
        // animation.
        if (this.isResumed()) {
            this.setListShown(true);
        } else {
            this.setListShownNoAnimation(true);
        }
    }

    @Override
    public void onDestroyView() {
        // Loader 702 is held by the activity's loader manager rather than this fragment's, so it
        // is destroyed here before the view goes away.
        DeviceUtils.destroyLoader(getActivity(), 702);
        super.onDestroyView();
    }

    /**
     * true gives a white background and dark text; the background changes only while resumed, when
     * the list view exists, and the text colour changes whenever the adapter exists.
     */
    public void setDayMode(boolean dark) {
        dayMode = dark;
        if (resumed) {
            this.getListView().setBackground(dayMode ? new ColorDrawable(Color.parseColor("#FFFFFF")) : new ColorDrawable(Color.parseColor("#000000")));
        }
        if (adapter != null)
            adapter.setTextDark(dark);
    }

    /**
     * position is an item index and its list row is position + 2, so 3 scrolls to row 5; the
     * sentinel 65535 scrolls to getCount() - 3. The highlight is updated even while paused.
     */
    public void scrollToDay(int position) {

        if (noFocus)
            return;

        if (resumed) {
            int pos = position + 2;
            if (position == 65535) {
                pos = adapter.getCount() - 2 - 1;
            }
            this.getListView().smoothScrollToPositionFromTop(pos, 0);
        }

        if (adapter != null) {
            adapter.setSelectedPosition(position);
        }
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
        // Uses the same keys as the arguments, so onCreate can restore from either source.
        outState.putLong("m_trainingInfoId", trainingId);
        outState.putBoolean("m_dayMode", dayMode);
        outState.putBoolean("m_noFocus", noFocus);
        outState.putInt("m_year", year);
        outState.putInt("m_month", month);
        outState.putInt("m_day", day);
        super.onSaveInstanceState(outState);
    }
}
