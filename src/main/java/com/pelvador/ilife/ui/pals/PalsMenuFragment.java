/*
 * Shows a fixed two-row menu built from a static table of label, icon and type, and fills the rows
 * once the activity exists. A tap looks up the row in the adapter and passes its type to the
 * parent fragment through OnPalSelectedListener. The adapter inflates a cell for each row, reusing
 * recycled views, and sets the icon and label.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.pelvador.ilife.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu list (meet pals, friends); selecting a row reports the row's type to the parent fragment, and
 * nothing happens when the parent does not implement OnPalSelectedListener.
 */
public class PalsMenuFragment extends ListFragment {
    private final static String TAG = PalsMenuFragment.class.getSimpleName();
    /**
     * Each row is {string resource, drawable resource, item type}, read by index in
     * onActivityCreated.
     */
    private static int menuItems[][] = {
            {R.string.fitness_pals_venue,R.drawable.pals_room, PalsItem.TYPE_REQUEST},
            {R.string.friend_management_action_title,R.drawable.qs_3icon_friends_normal, PalsItem.TYPE_FRIEND},
    };

    private PalsItemAdapter adapter;

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Fragment parentFragment = getParentFragment();
        // The adapter is only set in onActivityCreated, so taps depend on that method having run.
        if (parentFragment instanceof OnPalSelectedListener) {
            PalsItem item = adapter.getItem(position);
            ((OnPalSelectedListener)parentFragment).onPalSelected(item.type);
        }
    }

    public static class PalsItemAdapter extends ArrayAdapter<PalsItem> {

        private final LayoutInflater inflater;

        public PalsItemAdapter(Context context) {
            super(context, R.layout.cell_pals_item);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Clearing first means repeated calls replace the rows instead of appending to them; a
         * null list leaves the adapter empty.
         */
        public void setItems(List<PalsItem> items) {
            clear();
            if (items != null) {
                addAll(items);
            }
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PalsItem item = getItem(position);

            View view = convertView;
            // A recycled convertView is reused as it is and only its icon and label are reset, so
            // every row has to set both.
            if (view == null) {
                view = inflater.inflate(R.layout.cell_pals_item, parent, false);
            }

            ImageView icon = (ImageView)view.findViewById(R.id.icon);
            // item.count is passed here as a drawable resource id.
            icon.setImageResource(item.count);

            TextView text = (TextView)view.findViewById(R.id.label);
            text.setText(item.label);

            return view;
        }
    }

    public static PalsMenuFragment newInstance() {
        PalsMenuFragment fragment = new PalsMenuFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // false keeps this fragment out of the options menu, so its empty onCreateOptionsMenu is
        // not expected to be called.
        setHasOptionsMenu(false);

        setListAdapter(adapter = new PalsItemAdapter(getActivity()));
        if (Build.VERSION.SDK_INT < 5) {
            getListView().setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        }
        // A zero height together with a null divider leaves no line or gap between rows.
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        getListView().setItemsCanFocus(true);
        getListView().setSelector(R.drawable.layout_overlay_sel);

        List<PalsItem> items = new ArrayList<PalsItem>();
        for (int i=0;i<menuItems.length;i++) {
            // getString resolves the label text from the resource id when the list is built.
            items.add(new PalsItem(getString(menuItems[i][0]),menuItems[i][1],menuItems[i][2]));
        }

        adapter.setItems(items);
    }

    public PalsMenuFragment() {
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onCreate(Bundle savedInstanceState) {
        getArguments();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * The parent fragment implements this, not the activity; type is the third column of the row's
     * menuItems entry.
     */
    public interface OnPalSelectedListener {
        public void onPalSelected(int type);
    }
}
