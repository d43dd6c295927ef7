/*
 * Shows a one-to-one chat between the current user and one friend as a list of message bubbles,
 * and sends and receives messages for that conversation. The two user ids come from the fragment
 * arguments or saved state in onCreate. On each resume a push receiver is registered and loader
 * 801 is started or restarted with the friend id; its result fills the adapter once both avatar
 * bitmaps are loaded into a static array that getView reads. Incoming pushes from this friend are
 * stored and appended, while pushes from anyone else open a message dialog instead. Outgoing
 * messages are appended as queued, and a background task later marks them delivered or failed and
 * refreshes the list.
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
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.FitnessPalsSettings.GcmMessage;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.MessageRecord;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.PushReceiver;
import app.log.Logger;

public class ChatFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<GcmMessage>> {
    private static final String TAG = ChatFragment.class.getSimpleName();
    /**
     * Static, so every instance of this fragment shares it; onLoadFinished replaces it with a new
     * two-element array on each load, and getView indexes it by which side sent the row's message.
     */
    private static Bitmap[] avatarBitmaps;
    /**
     * Compared exactly in onMessageReceived and parsed as a long for the loader, so it must hold a
     * decimal number; myUid below is compared case-insensitively in getView.
     */
    private String friendUid;
    private String myUid;
    private MessageAdapter adapter;
    /**
     * Non-null only between registerMessageReceiver in onResume and unregisterMessageReceiver in
     * onPause.
     */
    private PushReceiver messageReceiver;

    /**
     * The hosting activity receives onListReady and onCountChanged, the parent fragment receives
     * onMessageClicked, and each is called only when that host implements this interface.
     */
    public interface ChatFragmentListener {
        void onMessageClicked(GcmMessage msg);

        void onListReady(ListView listView);

        void onCountChanged(int count);
    }

    /**
     * Every row layout holds both a sent and a received bubble; getView shows one and hides the
     * other depending on whether the message's sender is myUid.
     */
    public static class MessageAdapter extends ArrayAdapter<GcmMessage> {

        private final LayoutInflater inflater;
        private String friendUid;
        private String myUid;

        public MessageAdapter(Context context, String myUid, String friendUid) {
            super(context, R.layout.pals_list_row);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.myUid = myUid;
            this.friendUid = friendUid;
        }

        /**
         * The timestamp is in seconds, hence the multiplication by 1000; the result is a date
         * label and a time on two lines, e.g. a message sent today at 14:05 on a 24-hour device
         * gives the Today string, a newline, then "14:05".
         */
        private String formatTime(long timestamp) {
            Context context = getContext();

            Date time = new Date(timestamp * 1000);

            Date now = new Date(System.currentTimeMillis());
            // This is the instant exactly 24 hours before now; only its year, month and day are
            // compared below, which picks out the previous calendar day.
            long midnightTime = now.getTime() / 1000 - 24 * 60 * 60;
            Date yesterday = new Date(midnightTime * 1000);
            String timestr = "";
            // The device's 12/24-hour setting chooses the pattern, so 14:05 appears either as
            // "14:05" or as "02:05" followed by the locale's PM marker.
            if (DateFormat.is24HourFormat(context)) {
                timestr = new SimpleDateFormat("HH:mm").format(time);
            } else {
                timestr = new SimpleDateFormat("hh:mm aa").format(time);
            }

            String datestr = "";
            // Checks run in order: same calendar day gives the Today label, the previous day gives
            // the yesterday label, a different year gives the year-first date, and anything else
            // in the current year gives the short date; the Date getters use the default time
            // zone.
            if (now.getDate() == time.getDate() && now.getYear() == time.getYear() && now.getMonth() == time.getMonth())
                datestr = context.getString(R.string.Today);
            else if (yesterday.getYear() == time.getYear()
                    && yesterday.getMonth() == time.getMonth()
                    && yesterday.getDate() == time.getDate())
                datestr = context.getString(R.string.yesterday);
            else if (now.getYear() != time.getYear()) datestr = DeviceUtils.formatDateYearFirst(getContext(), time);
            else {
                datestr = DeviceUtils.formatDateShort(getContext(), time);
            }

            return String.format("%s\n%s", datestr, timestr);
        }

        /**
         * A null list leaves the adapter empty, which is how onLoaderReset clears the chat.
         */
        public void replaceItems(List<GcmMessage> data) {
            clear();
            if (data != null) addAll(data);
        }


        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final GcmMessage item = getItem(position);

            View view = null;
            if (convertView == null) {
                view = inflater.inflate(R.layout.row_message, parent, false);
            } else {
                view = convertView;
            }

            ViewGroup ll_received = (ViewGroup) view.findViewById(R.id.ll_received);
            ViewGroup ll_sent = (ViewGroup) view.findViewById(R.id.ll_sent);

            int fromContact = 0;
            final ViewGroup active;
            final ImageView senderImage;

            // fromUid must be non-null here; any sender other than myUid, including the friend, is
            // drawn as a received message.
            if (item.fromUid.equalsIgnoreCase(myUid)) {
                // Display as "send" message.
                fromContact = 0;
                // Rows are recycled through convertView, so both bubbles' visibility is set on
                // every call; otherwise a reused row could show the bubble left over from its
                // previous message.
                ll_sent.setVisibility(View.VISIBLE);
                ll_received.setVisibility(View.GONE);
                active = ll_sent;
            } else {
                // Display as "receive" message
                fromContact = 1;
                ll_received.setVisibility(View.VISIBLE);
                ll_sent.setVisibility(View.GONE);
                active = ll_received;
            }

            // Setting the avatar
            if (fromContact == 0) {
                // The sent and received bubbles use different view ids for the avatar, text and
                // time, so each lookup below branches on the same side flag.
                senderImage = (ImageView) active.findViewById(R.id.img_sender_sent);
            } else {
                senderImage = (ImageView) active.findViewById(R.id.img_sender);
            }

            // Index 0 holds the friend's avatar, index 1 the user's own
            senderImage.setImageBitmap(avatarBitmaps[1 - fromContact]);

            // Message content
            if (fromContact == 0) {
                ((TextView) active.findViewById(R.id.msg_text_sent)).setText(item.message);
            } else {
                ((TextView) active.findViewById(R.id.msg_text)).setText(item.message);
            }

            // Time stamp
            String time = "";
            TextView timeText = null;

            // Sent messages show their delivery state instead of a time while it is pending or
            // failed: queued shows the sending text, failed shows the failure text, and any other
            // status shows the formatted time; received messages always show the time.
            if (fromContact == 0) {
                timeText = (TextView) active.findViewById(R.id.msg_time_sent);
                if (item.deliverStatus == GcmMessage.statusQueued) {
                    time = getContext().getString(R.string.time_sending);
                } else if (item.deliverStatus != GcmMessage.statusFailed) {
                    time = formatTime(item.time);
                } else {
                    time = getContext().getString(R.string.msg_time_fail);
                }

            } else {
                timeText = (TextView) active.findViewById(R.id.msg_time);
                time = formatTime(item.time);
            }
            timeText.setText(time);

            return view;
        }


        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Paired with the empty onCreateOptionsMenu below so this fragment adds no menu items.
        setHasOptionsMenu(false);

        // onCreate has already set both uids from arguments or saved state, since it runs before
        // this callback.
        adapter = new MessageAdapter(getActivity(), myUid, friendUid);
        setListAdapter(adapter);

        // The list stays hidden behind the progress indicator until onLoadFinished shows it.
        setListShown(false);

        if (Build.VERSION.SDK_INT < 5.0) {
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        // Dividers and the selector are removed because rows draw their own bubbles, so a tap
        // gives no row highlight.
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        getListView().setItemsCanFocus(false);
        getListView().setSelector(android.R.color.transparent);

    }

    /**
     * The loader lives in the activity's loader manager, so this fixed id is used both to start it
     * in initMessageLoader and to destroy it in onDestroyView, and must not clash with other
     * loaders of that activity.
     */
    private int getLoaderId() {
        return 801;
    }


    /**
     * The argument keys match those read in onCreate and written in onSaveInstanceState.
     */
    public static ChatFragment newInstance(String uid, String uidFriend) {
        final ChatFragment f = new ChatFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putString("m_uidFriend", uidFriend);
        args.putString("m_uid", uid);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            friendUid = args.getString("m_uidFriend");
            myUid = args.getString("m_uid");
        }

        // Read after the arguments so restored state overrides them; both use the same keys.
        if (savedInstanceState != null) {
            friendUid = savedInstanceState.getString("m_uidFriend");
            myUid = savedInstanceState.getString("m_uid");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("m_uidFriend", friendUid);
        outState.putString("m_uid", myUid);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Because the loader belongs to the activity rather than this fragment, it is destroyed
        // explicitly with the view; initMessageLoader creates it again on the next resume.
        DeviceUtils.destroyLoader(getActivity(), getLoaderId());
    }


    // Need to load the messages
    @Override
    public Loader<List<GcmMessage>> onCreateLoader(int arg0, Bundle arg1) {
        // arg1 is the bundle built in initMessageLoader, whose targetId is the friend uid parsed
        // as a long.
        long friendId = arg1.getLong("targetId");
        return new PalMessageLoader(getActivity(), friendId);
    }

    @Override
    public void onLoadFinished(Loader<List<GcmMessage>> loader, List<GcmMessage> data) {
        FitnessPalsSettings settings = FitnessPalsSettings.load(getActivity());
        FriendCache cache = FriendCache.load(getActivity());
        // A sender the cache doesn't hold yet (a friend request's sender, a friend accepted since the
        // last friend sync) has no known gender (-1): the default placeholder.
        FriendItem frient = cache.findByIdString(friendUid);

        // Preload the bitmaps
        avatarBitmaps = new Bitmap[2];
        // A friend missing from the cache is loaded with gender -1.
        avatarBitmaps[0] = PalsHelper.loadStickerBitmap(getActivity(), friendUid, frient == null ? -1 : frient.gender);
        avatarBitmaps[1] = PalsHelper.loadStickerBitmap(getActivity(), myUid, settings.gender);

        // Set new items in the data set.
        adapter.replaceItems(data);

        // The list should now be shown.
        if (isResumed()) {
            // Animated when the fragment is resumed; otherwise shown without animation.
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

        // Scroll down
        scrollToBottom();

        getListView().requestFocus();

        // Send this view back to the main act
        Activity act = getActivity();
        // The activity gets the ListView only after the data is in place and the scroll has been
        // requested.
        if (act instanceof ChatFragmentListener) {
            ((ChatFragmentListener) act).onListReady(getListView());
        }

    }

    @Override
    public void onLoaderReset(Loader<List<GcmMessage>> loader) {
        // Reset data set
        adapter.replaceItems(null);
    }

    // Override this to prevent the menu from showing.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Return this message to the activity to handle/display
        Fragment parent = getParentFragment();
        // Clicks go to the parent fragment, unlike the list and count callbacks, which go to the
        // activity.
        if (parent instanceof ChatFragmentListener) {
            ((ChatFragmentListener) parent).onMessageClicked(adapter.getItem(position));
        }
    }

    /**
     * Only a push whose fromUid equals friendUid exactly, case included, belongs to this chat; it
     * is written to the database before being appended to the adapter.
     */
    public void onMessageReceived(GcmMessage pushmsg) {
        if (pushmsg.fromUid.equals(friendUid)) {
            PalsHelper.deleteMessagesForUsers(getActivity(), pushmsg.fromUid, pushmsg.targetUidArray());

            // Save the record in the main database.
            DataStore store = new DataStore(getActivity());

            // Save the record in the database.
            ArrayList<com.pelvador.ilib.storage.MessageRecord> records = pushmsg.toRecords(getActivity(), true);
            for (int i = 0; i < records.size(); i++) {
                store.addRecord(records.get(i));
            }

            // This is from the targeted friend, so add this message, refresh the list and scroll.
            adapter.add(pushmsg);
            adapter.notifyDataSetChanged();
            scrollToBottom();

            // Send the message count back to the main activity
            FragmentActivity act = getActivity();
            // The count reported includes the message just appended.
            if (act instanceof ChatFragmentListener) {
                ((ChatFragmentListener) act).onCountChanged(adapter.getCount());
            }

        } else {
            // A push from any other user is not added to this list; it is handed to a message
            // dialog instead.
            PalsHelper.startMessageDialog(getActivity(), -1, pushmsg);
        }

    }


    /**
     * The null check keeps a second resume from registering a second receiver; priority 100 only
     * affects ordering among receivers of an ordered broadcast, and RECEIVER_NOT_EXPORTED keeps
     * other apps from sending to it.
     */
    private void registerMessageReceiver() {
        if (messageReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PushReceiver.ACTION_RECEIVER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);
            messageReceiver = new PushReceiver(new PushReceiver.PushListener() {

                @Override
                public void onPushMessage(GcmMessage message) {
                    onMessageReceived(message);
                }

            });

            getActivity().registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Clearing the field lets the next onResume register again.
     */
    private void unregisterMessageReceiver() {
        if (messageReceiver != null) {
            getActivity().unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }

    }

    /**
     * Sends a message, given as its full json string, to the server in the background
     * and updates the message's delivery status when done.
     */
    public static class SendMessageTask extends AsyncTask<String, Void, Integer> {
        /**
         * Weak references keep a pending send from holding the activity, adapter or message alive;
         * each one is checked before use.
         */
        private WeakReference<Context> contextRef;
        private WeakReference<MessageAdapter> adapterRef;
        private WeakReference<Activity> activityRef;
        private WeakReference<GcmMessage> messageRef;

        public SendMessageTask(Context context, Activity activity, MessageAdapter adapter, GcmMessage message) {

            this.contextRef = new WeakReference<Context>(context);
            this.activityRef = new WeakReference<Activity>(activity);
            this.messageRef = new WeakReference<GcmMessage>(message);
            this.adapterRef = new WeakReference<MessageAdapter>(adapter);
        }

        @Override
        protected Integer doInBackground(String... json_string) {
            // Try to load this json string
            if (contextRef.get() == null) {
                return null;
            }

            // Starts pessimistic at 3 so any path that never reaches a successful response (error,
            // missing result, JSON failure) reports failure. The value is local to this task, so
            // two sends running at once cannot overwrite each other's outcome.
            final int[] sendResult = {3};

            // Parse the message.
            GcmMessage gcmmsg = GcmMessage.parseFull(contextRef.get(), json_string[0]);

            // The message must have at least one target uid, since the log reads the first one.
            Logger.log(TAG, "SendMessageTask , from -> " + gcmmsg.fromUid + " toUid -> " + gcmmsg.targetUids.get(0) + " fromName " + gcmmsg.userName + " gender -> " + gcmmsg.userGender + " message -> \n " + gcmmsg.message + " \naction -> " + gcmmsg.action);

            // Create the payload.
            JSONObject payload = gcmmsg.toPayload();
            Logger.log(TAG, "Message -> \n" + payload.toString());

            // When no request is built (req is null), nothing is sent and the task returns 3,
            // which onPostExecute treats as failure.
            ApiRequest req = UserApiRequest.sendMessages(gcmmsg.targetUidArray(), payload,
                    new ApiRequest.ResponseCallback() {

                        @Override
                        public void onCompleted(ApiResponse response) {
                            if (response.getError() != null) {
                                // An error has occured, so leave the result as 3
                            } else {
                                JSONObject json = response.getJson();
                                try {
                                    // Only a result of 0 overwrites the pessimistic 3; e.g. a
                                    // response with result 2 still ends as 3.
                                    long result = json.getLong("result");
                                    if (result == 0) {
                                        // Everything went fine, and the message was sent
                                        sendResult[0] = (int) result;
                                    }

                                } catch (JSONException e) {
                                    // Something went wrong with the json
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

            // The value returned below is whatever the callback has written by the time send()
            // returns.
            if (req != null) req.send();

            // Return the result code
            return sendResult[0];
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread, so it may change the message and notify the adapter directly.
            Context context = contextRef.get();
            if (context == null) return;
            GcmMessage gcm = messageRef.get();
            if (gcm == null) return;
            MessageAdapter adapter = adapterRef.get();

            // Code 0 marks the message delivered and stores its records locally; any other code
            // marks it failed and stores nothing.
            switch (result) {
                case 0:
                /* everything went fine, the message was sent */
                    gcm.deliverStatus = GcmMessage.statusDelivered;

                    // Save this message in the local database.
                    DataStore store = new DataStore(context);

                    // Save the record in the database.
                    ArrayList<com.pelvador.ilib.storage.MessageRecord> records = gcm.toRecords(context, true);
                    for (int i = 0; i < records.size(); i++) {
                        store.addRecord(records.get(i));
                    }
                    break;
                default:
                    gcm.deliverStatus = GcmMessage.statusFailed;
                    break;
            }

            // Update the listview.
            if (adapter != null) {
                // The count is reported before the adapter is notified.
                Activity act = activityRef.get();
                if (act != null && act instanceof ChatFragmentListener) {
                    ((ChatFragmentListener) act).onCountChanged(adapter.getCount());
                }
                // Redraws the rows so getView replaces the sending label with the time or the
                // failure text.
                adapter.notifyDataSetChanged();
            }

        }

    }

    public void sendMessage(GcmMessage gcmmsg) {
        // The same object is added to the adapter below and later updated by the task through
        // messageRef, so its row shows the sending label until onPostExecute changes the status;
        // the task itself sends the JSON copy.
        gcmmsg.deliverStatus = GcmMessage.statusQueued;
        AsyncTask<String, Void, Integer> sendmsgtask = new SendMessageTask(getActivity(), getActivity(), adapter, gcmmsg);

        // Check to see if we're on a honeycomb or onward device
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The thread pool lets several sends run at once; each keeps its own result code.
            sendmsgtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gcmmsg.toFullJson());
        } else {
            sendmsgtask.execute(gcmmsg.toFullJson());
        }

        // When called on the UI thread, this add finishes before the task's onPostExecute can run
        // there, so the status update always finds the row present.
        adapter.add(gcmmsg);
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    /**
     * The scroll is posted so it runs after the list has taken in new items, and isResumed is
     * checked again inside because the fragment may pause before the runnable runs; with 12
     * messages it jumps to position 11 and then smooth-scrolls there.
     */
    private void scrollToBottom() {
        // When returning from another app, it's the resume cycle. When switching
        // to another   app, it's the pause cycle.
        if (isResumed()) {
            getListView().post(new Runnable() {
                @Override
                public void run() {
                    if (isResumed()) {
                        // Only scroll when we're resumed and avoid a possible crash.
                        getListView().setSelection(adapter.getCount() - 1);
                        getListView().smoothScrollToPosition(adapter.getCount() - 1);
                    }
                }
            });
        }

    }

    /**
     * friendUid must parse as a long, or Long.valueOf throws; an existing loader is restarted
     * rather than reused so each resume re-reads the stored messages.
     */
    private void initMessageLoader() {
        // Need to prepare for query before loading.
        Bundle b = new Bundle();
        b.putLong("targetId", Long.valueOf(friendUid));

        // Check for a loader
        Loader<List<GcmMessage>> loader = getActivity().getSupportLoaderManager().getLoader(getLoaderId());
        if (loader == null) {
            // Start the loader.
            getActivity().getSupportLoaderManager().initLoader(getLoaderId(), b, this);
        } else {
            // Reload, in case the database has been updated.
            getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), b, this);
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // While paused no receiver is registered, so pushes arriving then are not handled here;
        // the loader re-reads stored messages on resume.
        unregisterMessageReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered before the loader starts, so pushes arriving during the load
        // are handled by onMessageReceived.
        registerMessageReceiver();
        initMessageLoader();
    }


}
