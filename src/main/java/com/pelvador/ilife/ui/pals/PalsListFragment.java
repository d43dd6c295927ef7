/*
 * Shows a list of suggested pals that have not yet been added as friends, and lets the user send
 * each one a friend request. Loader 803 builds a PalUserLoader, and its result passes through
 * filterPals into PalsAdapter. Each row's avatar comes from the static avatars array, which is
 * filled in the same order as the adapter's items. Clicking a row whose score is 1 opens a request
 * dialog. A successful result marks that row with score 3 and opens a send-message dialog. After
 * each load, the parent fragment is told the list is ready, and a notice dialog appears if the
 * stored access token is missing or expired.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.FitnessPalsSettings.GcmMessage;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class PalsListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<List<PalRecord>>,
        PalsAccountDialog.CommandResultListener,
        MessageDialog.MessageDialogListener {

    private static final String TAG = PalsListFragment.class.getSimpleName();

    public static PalsListFragment newInstance() {
        PalsListFragment fragment = new PalsListFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    private PalsAdapter adapter;
    /**
     * Parallel to the adapter's items: avatars[i] is the bitmap for adapter position i. It is
     * refilled in onLoadFinished and read by position in getView, and because it is static it is
     * shared by every instance.
     */
    private static Bitmap[] avatars;

    /**
     * Packs the sender, the recipient and the message into a GcmMessage stamped with the current
     * time in seconds. That JSON is passed to the send-message dialog, and the tag lookup keeps a
     * second copy from opening.
     */
    private void showSendMessageDialog(String sname, String did, String sdisplay, String savatarUrl, int gender, String smsg, String bookmark) {
        FragmentManager fm = getChildFragmentManager();
        Fragment prev = fm.findFragmentByTag("DIALOG_SEND_MSG");
        if (prev == null) {
            GcmMessage gcmParam = new GcmMessage(System.currentTimeMillis() / 1000, sname, did, sdisplay, savatarUrl, gender, smsg, bookmark);

            DialogFragment newFragment = PalsAccountDialog.newInstance(PalsAccountDialog.CMD_SEND_MESSAGE, gcmParam.toFullJson());
            newFragment.show(fm, "DIALOG_SEND_MSG");
        }
    }

    /**
     * Builds the re-authentication notice with a single OK button and no second button. The tag
     * check keeps repeated loads from stacking copies of it.
     */
    private void showMessageDialog() {
        FragmentManager fm = getChildFragmentManager();
        MessageDialog prev = (MessageDialog) fm.findFragmentByTag("DIALOG_MESSAGE");
        if (prev == null) {
            DialogFragment newFragment = MessageDialog.newInstance(0,
                    R.drawable.icon_adult, getString(R.string.fp_notify_reauth_title),
                    getString(R.string.fp_no_action_required),
                    getString(android.R.string.ok), null);
            newFragment.show(fm, "DIALOG_MESSAGE");
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        PalRecord record = adapter.getItem(position);
        // Only rows with score 1 open a request dialog, so once onCommandResult sets a row to 3,
        // clicking it does nothing.
        if (record.score == 1) {
            FragmentManager fm = getChildFragmentManager();
            Fragment prev = fm.findFragmentByTag("DIALOG_FITNESS_PALS_REQUEST");
            if (prev == null) {
                DialogFragment newFragment = PalsAccountDialog.newInstance(PalsAccountDialog.CMD_REQUEST_FRIEND, record.name);
                newFragment.show(fm, "DIALOG_FITNESS_PALS_REQUEST");
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<List<PalRecord>> loader, List<PalRecord> data) {
        data = filterPals(data);
        adapter.replaceItems(data);
        if (data.size() > 0) {
            // Sized to the filtered list rather than the loader's raw list, so the indexes line up
            // with adapter positions.
            avatars = new Bitmap[data.size()];

            float radius = DisplayUtils.dpToPx(50, loader.getContext());
            for (int i = 0; i < data.size(); i++) {
                PalRecord record = data.get(i);
                avatars[i] = PalsHelper.loadStickerBitmap(getActivity(), record.name, record.rank);
            }
        }

        // The list should now be shown.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
        // Called after the list is made visible, so a listening parent gets a ListView that
        // already holds the new rows.
        Fragment parent = getParentFragment();
        if (parent instanceof ListReadyListener) {
            ((ListReadyListener) parent).onListReady(getListView());
        }

        // Checked after every load, including loads triggered by reloadPals, so the notice can
        // appear again on each reload.
        NetAccessToken token = NetAccessToken.load();
        if (token == null || token.isExpired()) {
            showMessageDialog();
        }
    }

    /**
     * Clears the empty view and switches back to the progress indicator. It then restarts loader
     * 803, which drops the previous result, and onLoadFinished runs again when the new data
     * arrives.
     */
    public void reloadPals() {
        getListView().setEmptyView(null);
        // Show loading indicator.
        if (isResumed()) {
            setListShown(false);
        } else {
            setListShownNoAnimation(false);
        }

        Bundle args = new Bundle();
        getActivity().getSupportLoaderManager().restartLoader(803, args, this);
    }

    // filter out exist pals
    public List<PalRecord> filterPals(List<PalRecord> palList) {

        // Stays null when the input is null, so a null list comes back as null while an empty list
        // comes back empty.
        List<PalRecord> filterList = null;

        if (palList != null) {
            filterList = new ArrayList<PalRecord>();
            FriendCache friendCache = FriendCache.load(getActivity());
            String palName;
            for (int i = 0; i < palList.size(); i++) {
                PalRecord pal = palList.get(i);
                palName = pal.name;
                // A pal is dropped when its name is found in FriendCache, and the order of the
                // rest is kept. For example, with [a, b, c] where b is cached, the result is [a,
                // c].
                if (friendCache.findByIdString(palName) == null) {
                    filterList.add(pal);
                }
            }
        }

        return filterList;
    }

    @Override
    public void onConfirm(int which) {
        if (which == 0) {
            // The cast requires the hosting activity to be a FriendManagementActivity, which
            // receives error code 6 when the dialog confirms with which equal to 0.
            Activity activity = getActivity();
            ((FriendManagementActivity)activity).reportError(6L);
        }
    }

    @Override
    public void onCancel2(int which) {
    }

    @Override
    public void onCommandResult(int cmd, int result, Object data) {
        // Both a new request and an already-pending one count as sent. In either case, data is
        // taken to be the pal's user id as a String.
        if (cmd == PalsAccountDialog.CMD_REQUEST_FRIEND) {
            if (result == PalsAccountDialog.RESULT_SUCCESS ||
                    result == PalsAccountDialog.RESULT_ALREADY_REQUESTED) {
                String userId = (String) data;

                int count = adapter.getCount();
                PalRecord record = null;
                for (int i = 0; i < count; i++) {
                    PalRecord item = adapter.getItem(i);
                    // Matches by name, which holds the user id, and stops at the first hit.
                    // Setting score to 3 makes getView show the waiting icon after
                    // notifyDataSetChanged.
                    if (item.name.equals(userId)) {
                        item.score = 3;
                        record = item;
                        break;
                    }
                }
                adapter.notifyDataSetChanged();

                Toast.makeText(getActivity(), getString(R.string.fp_friend_request_sent), Toast.LENGTH_LONG).show();

                // If no row matched, record is null and the default punchline is used.
                String punchline = record != null
                        ? PalsHelper.getStringInLocale(getActivity(), record.description, R.string.fp_punchline_1)
                        : getString(R.string.fp_punchline_1);
                FitnessPalsSettings cf = FitnessPalsSettings.load(getActivity());
                // The signed-in user from FitnessPalsSettings is the sender and the requested pal
                // is the recipient. The bookmark string goes into the message unchanged.
                showSendMessageDialog(cf.userId, userId, cf.userName, cf.picUrl, cf.gender, punchline, "BUTTON_ACTION_OPEN_FRIEND_MGT_ACT");
            }
        }
    }

    /**
     * Implemented by a parent fragment that wants the ListView once loaded data is on screen, and
     * called from onLoadFinished.
     */
    public static interface ListReadyListener {
        void onListReady(ListView listView);
    }

    /**
     * This class holds UI data for the pals list.
     */
    static public class PalsAdapter extends ArrayAdapter<PalRecord> {
        private final LayoutInflater inflater;

        public PalsAdapter(Context context) {
            super(context, R.layout.list_item_suggestion_pal);

            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Empties the adapter before adding, so the old and new lists never mix. Passing null
         * leaves it empty, which is how onLoaderReset clears it.
         */
        public void replaceItems(List<PalRecord> data) {
            clear();

            if (data != null) {
                addAll(data);
            }
        }

        // Implement to provide methods to access individual items.
        @Override
        public int getCount() {
            return super.getCount();
        }

        // Implement to provide view for a particular item.
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            PalRecord record = getItem(position);

            // Inflate if not already inflated.
            if (view == null) {
                // A recycled row is reused as-is, so every field below must be set on each call or
                // it keeps the values from another pal.
                view = inflater.inflate(R.layout.list_item_pal_avatar,
                        parent, false);
            }

            TextView name = (TextView) view.findViewById(R.id.name);
            // avatarUrl holds the pal's name (PalUserLoader.parseUsers); name holds the uid.
            name.setText(record.avatarUrl);
            ImageView picture = (ImageView) view.findViewById(R.id.avatar);
            // The avatar bitmap is looked up by the same position as the record, and its corners
            // are rounded with a radius of 50dp converted to pixels.
            picture.setImageBitmap(DeviceUtils.roundBitmapCorners(avatars[position], DisplayUtils.dpToPx(50, getContext())));

            ImageView requestStatus = (ImageView) view.findViewById(R.id.request_status);
            // Score 3 shows the waiting icon, and every other score, including 1, shows the
            // request icon.
            switch (record.score) {
                case 1:
                    requestStatus.setImageResource(R.drawable.friend_request);
                    break;
                case 3:
                    requestStatus.setImageResource(R.drawable.friend_request_waiting);
                    break;
                default:
                    requestStatus.setImageResource(R.drawable.friend_request);
                    break;
            }
            return view;
        }

        // Implement to indicate whether an item is enabled or not.
        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(false);

        // Create an empty adapter we will use to display the loaded data.
        adapter = new PalsAdapter(getActivity());
        setListAdapter(adapter);
        // Start out with a progress indicator.
        setListShown(false);
        if (Build.VERSION.SDK_INT < 5.0) {
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        getListView().setItemsCanFocus(true);
        getListView().setSelector(R.drawable.breathe_shape);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        Bundle args = new Bundle();
        // Loader 803 is reused on purpose: it is the same id that reloadPals restarts and that
        // onDestroyView destroys. If it already exists, it is restarted rather than reconnected,
        // so the list always gets a fresh load.
        if (getActivity().getSupportLoaderManager().getLoader(803) == null) {
            getActivity().getSupportLoaderManager().initLoader(803, args, this);
        } else {
            getActivity().getSupportLoaderManager().restartLoader(803, args, this);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<List<PalRecord>> onCreateLoader(int id, Bundle args) {
        return new PalUserLoader(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Don't have menu.
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Loader 803 is destroyed before the view is torn down, and onActivityCreated creates it
        // again the next time.
        DeviceUtils.destroyLoader(getActivity(), 803);
        super.onDestroyView();
    }

    /**
     * Emptying the adapter drops its references to records from the loader that is being reset.
     */
    @Override
    public void onLoaderReset(Loader<List<PalRecord>> loader) {
        // Clear the data in the adapter.
        adapter.replaceItems(null);
    }

    public PalsListFragment() {

    }
}
