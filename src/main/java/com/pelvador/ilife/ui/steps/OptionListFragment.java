package com.pelvador.ilife.ui.steps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvador.ilib.RemoteDisplayConfig;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.UiUtils;

import java.util.UUID;

/**
 * First wizard step: choose one of three page styles; Next is enabled only once a style is chosen.
 */
public class OptionListFragment extends StepHostFragment.StepFragment {

    private OptionAdapter adapter;
    private ListView listView;
    /**
     * -1 means nothing chosen yet, which blocks canProceed.
     */
    private int selectedIndex = -1;

    static OptionListFragment newInstance() {
        OptionListFragment fragment = new OptionListFragment();
        fragment.initArgs(new Bundle(), 1);
        return fragment;
    }

    @Override
    boolean canProceed() {
        return selectedIndex >= 0;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_option_list, container, false);
    }

    private void selectOption(int index) {
        if (selectedIndex >= 0 &&
                selectedIndex != index) {
            adapter.getItem(selectedIndex).setChecked(false);
        }

        adapter.getItem(index).setChecked(true);
        selectedIndex = index;

        StepHostFragment host = getStepHost();
        // Style type is the 1-based option position, the value StepsFragment later reads.
        host.profile.setStyleType(index + 1);
        host.setNextEnabled(true);

        // Choosing an option moves straight on to the next step.
        clickNext();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        StepHostFragment host = getStepHost();
        RemoteDisplayConfig profile = host.profile;
        int selected = profile.getStyleType();

        TextView header = (TextView) view.findViewById(R.id.header);
        header.setText(R.string.popup_style);

        // Three fixed styles; option i maps to style type i + 1, with its label showing that
        // type's items per page.
        Option opsList[] = new Option[3];
        UUID uuid = host.deviceId;
        Context context = getContext();
        for (int i = 0; i < opsList.length; ++i) {
            int toggle = i + 1;
            String label = getString(R.string.popup_item,
                    RemoteDisplayConfig.getItemsPerPage(toggle));

            int iconId = UiUtils.getDeviceResourceId(context,
                    R.array.bg_styleset,
                    uuid,
                    false, i);
            // The option matching the saved style starts checked and sets selectedIndex, so Next
            // is enabled when a style exists.
            opsList[i] = new Option(iconId, label, toggle == selected);
            if (toggle == selected) {
                selectedIndex = i;
            }
        }
        adapter = new OptionAdapter(context, opsList);

        listView = (ListView) view.findViewById(R.id.option_list);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectOption(position);
            }
        });

        host.setNextEnabled(canProceed());
    }

    private static class OptionAdapter extends ArrayAdapter<Option> {
        OptionAdapter(Context context,
                      Option[] opsList) {
            super(context, R.layout.profile_item, opsList);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View v = convertView != null ?
                    convertView :
                    LayoutInflater.from(getContext()).inflate(R.layout.profile_item, parent, false);
            Option option = getItem(position);

            TextView val = (TextView) v.findViewById(R.id.item_text);
            val.setText(option.label);

            ImageView icon = (ImageView) v.findViewById(com.google.android.gms.auth.api.R.id.icon);
            icon.setImageResource(option.iconRes);

            // Binds the option to the reused row view so later setChecked calls update the row on
            // screen.
            option.checkView = (CheckedTextView) v.findViewById(R.id.profile_check);
            option.setChecked(option.checked);
            return v;
        }
    }

    /**
     * A list entry holding its checked state and, once shown, its row check view; without a view
     * setChecked only stores the state.
     */
    private static class Option {
        final int iconRes;
        final String label;
        boolean checked;
        CheckedTextView checkView;

        Option(int iconRes, String label, boolean checked) {
            this.iconRes = iconRes;
            this.label = label;
            this.checked = checked;
        }

        void setChecked(boolean checked) {
            this.checked = checked;
            if (checkView != null) {
                checkView.setChecked(checked);
            }
        }
    }
}
