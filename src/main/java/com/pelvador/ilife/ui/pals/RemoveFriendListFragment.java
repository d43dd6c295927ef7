/*
 * Shows the signed-in user's friends as a list and lets a tap remove one of them. onResume
 * registers a push receiver and starts a FriendListTask on a background executor, and its callback
 * fills the adapter through updateList only while the fragment is resumed; onPause clears that
 * flag, cancels the task and unregisters the receiver. A tap opens a confirm MessageDialog,
 * confirming opens a PalsAccountDialog that runs the unfriend command, and onCommandResult then
 * drops that friend from the adapter, FriendCache and today's stored leaderboard. pendingDeleteUid
 * carries the chosen uid from the first dialog to the second and survives instance-state
 * recreation.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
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

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.PushReceiver;
import com.pelvador.ilife.widget.MessageDialog;
import com.pelvador.ilife.util.DisplayUtils;
import app.log.Logger;
import app.util.CommonUtils;

public class RemoveFriendListFragment extends ListFragment implements
        PalsAccountDialog.CommandResultListener,
        MessageDialog.MessageDialogListener {

    private static final String TAG = RemoveFriendListFragment.class.getSimpleName();

    /**
     * Created in onActivityCreated; findFriendById returns null until then.
     */
    private FriendListAdapter adapter;
    /**
     * Only the most recently started task is kept, and onPause cancels that one.
     */
    private FriendListTask loadTask;
    /**
     * Set in onResume and cleared in onPause; the load callback drops its result when false, so a
     * load that finishes after a pause leaves the list alone.
     */
    private boolean resumed;
    /**
     * Written to the saved state and read back in onCreate, so onConfirm still has the uid if the
     * fragment is recreated while the confirm dialog is open.
     */
    private long pendingDeleteUid;
    /**
     * Non-null exactly while registered, which lets register and unregister both be called more
     * than once without double work.
     */
    private PushReceiver receiver;

    /**
     * Adds a new empty view to the list's parent on each call, so updateList removes the previous
     * one first; the text switches to the no-network message only when offline at call time.
     */
    private View createEmptyView() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.list_empty_view, null);
        TextView emptyText = (TextView) v.findViewById(R.id.empty_view);
        if (emptyText != null && !CommonUtils.isNetworkConnected(getActivity())) {
            emptyText.setText(String.format("%s\n%s",
                    getString(R.string.msg_alert_no_network_connection),
                    getString(R.string.msg_no_network_access_permission)));
        }
        ((ViewGroup) getListView().getParent()).addView(v);
        return v;
    }

    /**
     * Linear scan of the adapter rows comparing numeric ids; userId must parse as a long or
     * Long.valueOf throws. For example "42" returns the row whose userId is 42, and an id not in
     * the list returns null.
     */
    private FriendItem findFriendById(String userId) {
        if (adapter == null) {
            return null;
        }
        long uid = Long.valueOf(userId);
        for (int i = 0; i < adapter.getCount(); i++) {
            FriendItem item = adapter.getItem(i);
            if (item.userId == uid) {
                return item;
            }
        }
        return null;
    }

    /**
     * An empty Bundle is attached so getArguments never returns null.
     */
    public static RemoveFriendListFragment newInstance() {
        RemoveFriendListFragment fragment = new RemoveFriendListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Listens for PushReceiver.ACTION_RECEIVER broadcasts while resumed and hands each push
     * message to PalsHelper.startMessageDialog.
     */
    private void registerNetworkReceiver() {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PushReceiver.ACTION_RECEIVER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // For ordered broadcasts a higher priority is delivered earlier, so this receiver runs
            // ahead of default-priority ones.
            filter.setPriority(100);
            receiver = new PushReceiver(new PushReceiver.PushListener() {
                @Override
                public void onPushMessage(FitnessPalsSettings.GcmMessage message) {
                    PalsHelper.startMessageDialog(getActivity(), -1, message);
                }
            });

            getActivity().registerReceiver(receiver, filter);
        }
    }

    /**
     * The tag lookup keeps a second tap from stacking another confirm dialog while one is showing;
     * the uid is kept in pendingDeleteUid so onConfirm can read it back at full width.
     */
    private void showDeleteDialog(long uid) {
        FragmentManager fm = getChildFragmentManager();
        MessageDialog dialog = (MessageDialog) fm.findFragmentByTag("DIALOG_DELETE");
        if (dialog == null) {
            pendingDeleteUid = uid;
            dialog = MessageDialog.newInstance((int) uid, R.drawable.action_dialog_remove_32,
                    getString(R.string.delete_team),
                    getString(R.string.delete_team_message),
                    getString(android.R.string.ok),
                    getString(android.R.string.cancel));

            dialog.show(fm, "DIALOG_DELETE");
        }
    }

    /**
     * The tag check keeps one unfriend dialog at a time; the uid goes in as a string and comes
     * back as the data of onCommandResult.
     */
    private void showRemoveFriendDialog(long uid) {
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("DIALOG_REMOVE_FRIEND") == null) {
            PalsAccountDialog dialog = PalsAccountDialog.newInstance(PalsAccountDialog.CMD_UNFRIEND,
                    String.valueOf(uid));
            dialog.show(fm, "DIALOG_REMOVE_FRIEND");
        }
    }

    private void unregisterNetworkReceiver() {
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Each call builds a new task and replaces loadTask; results reach updateList only if the
     * fragment is still resumed when they arrive.
     */
    private void startLoading() {
        FragmentActivity activity = getActivity();
        FriendListTask task = new FriendListTask(activity, new FriendListTask.FriendListCallback() {
            @Override
            public void onFriendsLoaded(List<FriendItem> friends) {
                if (resumed) {
                    updateList(friends);
                }
            }
        });
        this.loadTask = task;
        // From API 11 the default execute runs tasks one at a time on a shared serial queue, so
        // the thread pool lets this load run without waiting behind other tasks.
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            task.execute("");
        }
    }

    /**
     * Null input becomes an empty list, so the adapter is cleared and the empty view still shows.
     */
    private void updateList(List<FriendItem> friends) {
        Activity activity = getActivity();
        FitnessPalsSettings settings = FitnessPalsSettings.load(activity);
        Logger.d(TAG, "updateList ->");
        // exclude self
        if (friends != null) {
            // Only the first entry matching the user's own id is removed, and the loop exits right
            // away, so removing by index never skips or overruns. For example, with the own id 7
            // at index 2 of [3, 5, 7, 9], the list becomes [3, 5, 9].
            for (int i = 0; i < friends.size(); i++) {
                if (friends.get(i).userId == Long.valueOf(settings.userId).longValue()) {
                    friends.remove(i);
                    break;
                }
            }
        } else {
            friends = new ArrayList<>();
        }
        getActivity();
        adapter.setItems(friends);
        // While resumed the list fades in; otherwise it appears without animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
        // setEmptyView only swaps the reference, so without this removal each reload would leave
        // another empty view attached to the parent.
        View oldEmpty = getListView().getEmptyView();
        if (oldEmpty != null && oldEmpty.getParent() != null) {
            ((ViewGroup) oldEmpty.getParent()).removeView(oldEmpty);
        }
        getListView().setEmptyView(createEmptyView());
    }

    /**
     * Cancelling does nothing; pendingDeleteUid keeps its value until the next showDeleteDialog
     * overwrites it.
     */
    @Override
    public void onCancel2(int requestCode) {
    }

    /**
     * Acts only on a successful unfriend with a non-empty uid. The adapter is refreshed even when
     * the friend is no longer in it, and the leaderboard is written back only when removeByUid
     * reports that it removed something.
     */
    @Override
    public void onCommandResult(int cmd, int result, Object data) {
        if (cmd == PalsAccountDialog.CMD_UNFRIEND && result == PalsAccountDialog.RESULT_SUCCESS) {
            String uid = (String) data;
            if (uid != null && uid.length() > 0) {
                FriendItem friend = findFriendById(uid);
                if (friend != null) {
                    adapter.remove(friend);
                }
                adapter.notifyDataSetChanged();
                FriendCache.deleteFriend(getActivity(), Long.valueOf(uid));

                Date[] time = PalsHelper.getTodayRange();
                // Converts milliseconds to seconds for the leaderboard key; for example 86,400,000
                // ms becomes 86,400.
                long start = time[0].getTime() / 1000L;
                Activity activity = getActivity();
                // The same trailing 0 is passed to saveToPrefs, so the load and the save use
                // matching arguments.
                LeaderboardStore store = LeaderboardStore.loadLeaderboard(activity, start, 0);
                if (store.removeByUid(uid)) {
                    LeaderboardStore.saveToPrefs(getActivity(), store, 0);
                }
            }
        }
    }

    @Override
    public void onConfirm(int requestCode) {
        // The uid is the one showDeleteDialog stored when it opened the dialog.
        showRemoveFriendDialog(pendingDeleteUid);
    }

    @Override
    public void onListItemClick(ListView list, View view, int pos, long id) {
        FriendItem item = adapter.getItem(pos);
        showDeleteDialog(item.userId);
    }

    /**
     * The list starts hidden behind the progress indicator until updateList calls
     * setListShown(true).
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);
        adapter = new FriendListAdapter(getActivity());
        setListAdapter(adapter);
        setListShown(false);

        if (Build.VERSION.SDK_INT < 5.0) {
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        // Lets focusable child views inside the rows take focus.
        getListView().setItemsCanFocus(true);
        getListView().setSelector(R.drawable.rounded_btn_normal);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Restores the uid that a confirm dialog may still be waiting on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getArguments();
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            pendingDeleteUid = savedInstanceState.getLong("pending_delete_uid");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("pending_delete_uid", pendingDeleteUid);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The resumed flag also covers any result that is still delivered after the cancel.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.resumed = false;

        AsyncTask task = loadTask;
        if (task != null) {
            task.cancel(true);
        }
        unregisterNetworkReceiver();
    }

    /**
     * Reloads on every resume, so the list reflects removals made elsewhere when the user comes
     * back.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;
        registerNetworkReceiver();
        startLoading();
    }

    /**
     * Rows come from friend_list_item, inflated in getView; the layout passed to super is not used
     * for drawing. avatarSize is 50 dp converted to pixels.
     */
    public static class FriendListAdapter extends ArrayAdapter<FriendItem> {

        private final LayoutInflater inflater;
        private int avatarSize;

        public FriendListAdapter(Context context) {
            super(context, R.layout.empty_text_item_layout);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            avatarSize = (int) DisplayUtils.dpToPx(50, context);
        }

        /**
         * Replaces the whole contents; null leaves the adapter empty.
         */
        public void setItems(List<FriendItem> items) {
            clear();
            if (items != null) {
                addAll(items);
            }
            notifyDataSetChanged();
        }

        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Context context = getContext();
            FriendItem item = getItem(position);

            if (view == null) {
                view = inflater.inflate(R.layout.friend_list_item, parent, false);
            }
            TextView nameText = (TextView) view.findViewById(R.id.account_id);
            nameText.setText(item.userName);

            TextView labelText = (TextView) view.findViewById(R.id.status_text);
            ImageView stickerView = (ImageView) view.findViewById(R.id.sticker_image);
            ImageView actionView = (ImageView) view.findViewById(R.id.view_more_icon);

            actionView.setImageResource(R.drawable.ic_action_more);

            Bitmap bitmap = PalsHelper.loadStickerBitmapSized(context,
                    item.userId, item.gender, avatarSize, avatarSize);
            stickerView.setImageBitmap(bitmap);
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }
    }
}
