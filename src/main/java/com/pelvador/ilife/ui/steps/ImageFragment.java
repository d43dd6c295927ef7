package com.pelvador.ilife.ui.steps;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.pelvador.ilib.DisplayItem;
import com.pelvador.ilib.RemoteDisplayConfig;

import java.util.Collections;

/**
 * The reorder view of the remote display items: a tap on an item moves it one place up. The
 * parent (ProfileListener) is told when the configuration is loaded and each time it changes.
 */
public class ImageFragment extends ListFragment
{
    public interface ProfileListener
    {
        void onProfileUpdated(RemoteDisplayConfig p);
        void onProfileLoaded(RemoteDisplayConfig p);
    }

    private RemoteDisplayConfig config;

    public static ImageFragment newInstance(String config)
    {
        return newInstance(config, true);
    }

    public static ImageFragment newInstance(String config, boolean editable)
    {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putString("config", config);
        args.putBoolean("editable", editable);
        fragment.setArguments(args);
        return fragment;
    }

    /** The configuration in its current order; null before the view was made. */
    public RemoteDisplayConfig getDisplaySetting()
    {
        return config;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        String json = savedInstanceState != null ? savedInstanceState.getString("config") : null;
        config = RemoteDisplayConfig.parse(getContext(), json != null ? json : getArguments().getString("config"));
        bind();
        ProfileListener listener = listener();
        if (listener != null) {
            listener.onProfileLoaded(config);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (config != null) {
            outState.putString("config", config.toString());
        }
    }

    private void bind()
    {
        String[] labels = new String[config.getItemCount()];
        for (int i = 0; i < labels.length; i++) {
            DisplayItem item = config.getItem(i);
            labels[i] = item.code + (item.state >= DisplayItem.STATE_ON ? "" : " (off)");
        }
        setListAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, labels));
    }

    private ProfileListener listener()
    {
        Fragment parent = getParentFragment();
        return parent instanceof ProfileListener ? (ProfileListener) parent : null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        if (position == 0 || !getArguments().getBoolean("editable", true)) {
            return;
        }
        Collections.swap(config.items, position, position - 1);
        bind();
        ProfileListener listener = listener();
        if (listener != null) {
            listener.onProfileUpdated(config);
        }
    }
}
