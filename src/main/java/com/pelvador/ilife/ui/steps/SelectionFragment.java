package com.pelvador.ilife.ui.steps;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.pelvador.ilib.DisplayItem;
import com.pelvador.ilib.RemoteDisplayConfig;

/**
 * The remote display items as a checked list: a click toggles an item, a long press is handed on.
 * The parent fragment (RemoteDisplayFragment, StepsFragment) is told through ItemListener.
 */
public class SelectionFragment extends ListFragment
{
    /**
     * Item events of the list. Hosts implement the ones they use: a click is a toggle and a tap is
     * a check unless a host takes them itself.
     */
    public interface ItemListener
    {
        default void onItemClicked(int index) { onItemToggled(index); }
        default void onItemTapped(int index) { onItemChecked(index); }
        default void onItemLongPressed(int index) { }
        default void onItemChecked(int index) { }
        default void onItemToggled(int index) { }
        default void onSettingChanged(int settings) { }
    }

    private RemoteDisplayConfig config;

    public static SelectionFragment newInstance(String config)
    {
        SelectionFragment fragment = new SelectionFragment();
        Bundle args = new Bundle();
        args.putString("config", config);
        fragment.setArguments(args);
        return fragment;
    }

    /** Shows another configuration (e.g. after the reorder view). */
    public void updateSetting(String json)
    {
        getArguments().putString("config", json);
        if (getContext() != null) {
            bind();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        bind();
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
            {
                ItemListener listener = listener();
                if (listener != null) {
                    listener.onItemLongPressed(position);
                }
                return true;
            }
        });
    }

    private void bind()
    {
        config = RemoteDisplayConfig.parse(getContext(), getArguments().getString("config"));
        String[] labels = new String[config.getItemCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(config.getItem(i).code);
        }
        setListAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < labels.length; i++) {
            getListView().setItemChecked(i, config.getItem(i).state >= DisplayItem.STATE_ON);
        }
    }

    private ItemListener listener()
    {
        Fragment parent = getParentFragment();
        return parent instanceof ItemListener ? (ItemListener) parent : null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        ItemListener listener = listener();
        if (listener != null) {
            listener.onItemClicked(position);
        }
    }
}
