/*
 * Shows the third-party apps from FriendRequestLoader as a list. Each row has a name and a
 * checkbox that reflects bit 0 of the app's flag. The activity's loader manager runs the load
 * under id 807: onLoadFinished fills FriendListAdapter and reveals the list, while reload() hides
 * it and restarts the same loader. Tapping a checkbox opens a PalsAccountDialog for that app, and
 * a CMD_REQUEST_AUTHORIZE result from the dialog triggers a reload.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.log.Logger;
import com.pelvador.ilib.ThirdPartyApp;
import com.pelvador.ilife.R;

import java.util.ArrayList;

public class FriendListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ArrayList<ThirdPartyApp>>, PalsAccountDialog.CommandResultListener {

    private static final String TAG = FriendListFragment.class.getSimpleName();

    FriendListAdapter adapter;

    /**
     * Create a new instance of FriendListFragment
     */
    public static FriendListFragment newInstance() {
        FriendListFragment f = new FriendListFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // No options menu is requested, which matches the empty onCreateOptionsMenu.
        setHasOptionsMenu(false);
        View.OnClickListener requestAuthorizeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tag is the row position that getView stored; it indexes the list that
                // ThirdPartyApp.loadList returns here.
                Integer pos = (Integer) v.getTag();
                ThirdPartyApp app = ThirdPartyApp.loadList(getContext()).get(pos);
                // A flag with bit 0 set is sent as command 0 and any other flag as command 1. The checkbox uses
                // only bit 0 of the flag.
                int cmd = ((app.flag & 1) == 1) ? 0 : 1;
                showAuthorizeDialog(app.partyId, cmd);
            }
        };

        // The loader callbacks write into this adapter, so it must be set before initLoader below,
        // which may deliver existing data at once.
        adapter = new FriendListAdapter(getActivity(), requestAuthorizeListener);
        setListAdapter(adapter);
        // The list stays hidden behind the progress indicator until the first load finishes.
        setListShown(false);

        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        // Lets the checkbox inside a row take focus and clicks; a click on the row itself does
        // nothing.
        getListView().setItemsCanFocus(true);
        getListView().setSelector(R.drawable.list_selector_highlight);

        // Prepare the loader. Either re-connect with an existing one,
        // or start a new one.
        Bundle args = new Bundle();
        // Id 807 is shared with reload(). initLoader reuses a loader already registered under that
        // id, or else calls onCreateLoader.
        getActivity().getSupportLoaderManager().initLoader(807, args, this);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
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
    public Loader<ArrayList<ThirdPartyApp>> onCreateLoader(int i, Bundle bundle) {
        return new FriendRequestLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<ThirdPartyApp>> loader, ArrayList<ThirdPartyApp> thirdPartyApps) {
        Logger.log(TAG, "onLoadFinished ");

        adapter.replaceItems(thirdPartyApps);


        // The reveal is animated only when the fragment is resumed; a load delivered earlier shows
        // the list at once.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

    }

    @Override
    public void onLoaderReset(Loader<ArrayList<ThirdPartyApp>> loader) {
        // replaceItems(null) only clears, so the list is left empty once the loader's data is
        // gone.
        adapter.replaceItems(null);
    }

    public void reload() {
        Logger.log(TAG, "reload ");
        // restartLoader drops the loader under 807 and builds a new one through onCreateLoader,
        // which ignores the null bundle.
        setListShown(false);
        getActivity().getSupportLoaderManager().restartLoader(807, null, this);
    }

    private void showAuthorizeDialog(String partyId, int flag) {

        String[] values = {String.valueOf(partyId), String.valueOf(flag)};
        FragmentManager fm = getChildFragmentManager();
        // Checking the tag first keeps repeated taps from stacking a second dialog while one is
        // still showing.
        if (fm.findFragmentByTag("DIALOG_REQUEST_AUTHORIZE") == null) {
            PalsAccountDialog.newInstance(PalsAccountDialog.CMD_REQUEST_AUTHORIZE, values).show(fm, "DIALOG_REQUEST_AUTHORIZE");
        }
    }

    @Override
    public void onCommandResult(int cmd, int resultCode, Object result) {

        // Every result code for this command triggers a reload, so the checkboxes are rebound from
        // freshly loaded flags.
        if (cmd == PalsAccountDialog.CMD_REQUEST_AUTHORIZE) {
            reload();
        }
    }

    public static class FriendListAdapter extends ArrayAdapter<ThirdPartyApp> {

        private final LayoutInflater inflater;
        private View.OnClickListener clickListener = null;

        public FriendListAdapter(Context context, View.OnClickListener listener) {
            super(context, R.layout.pals_friend_list_item);
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            clickListener = listener;
        }

        public void replaceItems(ArrayList<ThirdPartyApp> items) {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ThirdPartyApp item = getItem(position);
            View view = convertView;
            // Rows are recycled, so every view below is set on each call; otherwise a reused row
            // could keep another item's name or check state.
            if (view == null) {
                view = inflater.inflate(R.layout.pals_friend_list_item, parent, false);
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.pals_profile_pic);
            imageView.setVisibility(View.GONE);
            TextView textView = (TextView) view.findViewById(R.id.pals_friend_name);
            textView.setText(item.name);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.pals_friend_checkbox);
            // Example: flag 3 (binary 11) checks the box, while flag 2 (binary 10) leaves it
            // unchecked.
            boolean isAuthorizeSet = (item.flag & 1) == 1;
            checkBox.setChecked(isAuthorizeSet);
            checkBox.setTag(position);
            // A CheckBox toggles itself before its click listener runs, so it shows the new state
            // until a reload rebinds it.
            checkBox.setOnClickListener(clickListener);

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }
    }

}
