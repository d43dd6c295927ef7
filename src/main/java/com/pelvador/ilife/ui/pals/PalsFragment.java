/*
 * Shows the user's social-network friends who are not yet linked pals, each with an avatar, and
 * lets the user send one of them a pal request. On activity creation it attaches a FriendAdapter
 * and opens a SnsShareFragment dialog. That dialog's friends result arrives in onShareResult,
 * which drops friends already in the FriendCache, builds PalRecord rows and starts an avatar load
 * for each row, either from a picture URL through StickerLoadTask or from a Facebook person
 * lookup. Loaded bitmaps go into avatarBitmaps, keyed by user id and shared with the adapter, and
 * a delayed handler message 0 redraws the list. Tapping a row opens a request dialog, and its
 * result in onCommandResult marks the row as requested and opens a send-message dialog.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.FitnessPalsSettings.GcmMessage;
import com.pelvador.ilib.share.sns.SnsManager;
import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.share.sns.SnsSession;
import com.pelvador.ilib.share.sns.SnsType;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.pals.PalsHelper.StickerLoadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.log.Logger;

public class PalsFragment extends ListFragment implements SnsShareFragment.ShareResultListener, PalsAccountDialog.CommandResultListener
{
    // Util
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0 && isResumed() && friendAdapter != null) {
                friendAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Created once in onCreate and passed to every StickerLoadTask; for each loaded bitmap it
     * stores the image, schedules a redraw and removes the finished task from avatarTasks.
     */
    private StickerLoadTask.StickerLoadCallback avatarLoadListener = null;

    /**
     * Avatar bitmaps keyed by user id as a Long; the adapter is given this same map object, so
     * entries put here appear on the next redraw. It is set to null in onDestroy so that late
     * callbacks skip it.
     */
    private HashMap<Long, Bitmap> avatarBitmaps = null;
    /**
     * Running avatar downloads keyed by user id; an entry is removed when its task reports a
     * bitmap, and any still present are cancelled in onDestroy.
     */
    private HashMap<Long, StickerLoadTask> avatarTasks = null;

    // Log
    private static final String logTag = PalsFragment.class.getSimpleName();

    // Interface of callback
    public interface ListReadyListener
    {
        /**
         * Receives this fragment's list view after the friends result has been loaded into the
         * adapter.
         */
        void onListReady(ListView list);
    }

    // Inner class declaration
    public static class FriendAdapter extends ArrayAdapter<PalRecord>
    {
        private final LayoutInflater inflater;
        /**
         * Map handed in through setAvatars; while it is null, every row falls back to a rank-based
         * default avatar.
         */
        private HashMap<Long, Bitmap> avatars = null;

        public FriendAdapter(Context context)
        {
            super(context, R.layout.item_pal);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setAvatars(HashMap<Long, Bitmap> bitmaps)
        {
            avatars = bitmaps;
        }

        /**
         * Clears first, so a null list leaves the adapter empty.
         */
        public void replaceItems(List<PalRecord> items)
        {
            clear();
            if (items != null) {
                addAll(items);
            }
        }

        @Override
        public int getCount()
        {
            return super.getCount();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            final PalRecord item = getItem(position);
            final Context context = parent.getContext();
            if (view == null) {
                // This a new view we inflate the new layout
                view = inflater.inflate(R.layout.activity_friend_mgt_list_item, parent, false);
            }

            TextView nameText = (TextView) view.findViewById(R.id.friendListItemNameText);
            nameText.setText(item.avatarUrl);

            final ImageView avtarImage = (ImageView) view.findViewById(R.id.friendListItemImage);
            Bitmap defaultBitmap = null;
            // The record's name is parsed as a Long to look up the avatar, the same key form the
            // fragment uses for user ids; Long.valueOf throws NumberFormatException for a
            // non-numeric name.
            if (avatars != null && avatars.containsKey(Long.valueOf(item.name))) {
                defaultBitmap = avatars.get(Long.valueOf(item.name));
            }
            // Without a stored avatar, rank picks the default image: 0 gives gold, 1 gives bronze
            // and any other value gives silver, and the resource is decoded again on every call.
            if (defaultBitmap == null) {
                if (item.rank == 1) {
                    defaultBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ag_default_avatar_bronze);
                } else if (item.rank == 0) {
                    defaultBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ag_default_avatar_gold);
                } else {
                    defaultBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ag_default_avatar_silver);
                }
            }

            avtarImage.setImageBitmap(DeviceUtils.roundBitmapCorners(defaultBitmap, defaultBitmap.getWidth()));

            ImageView tagImage = (ImageView) view.findViewById(R.id.friendListItemTackImage);
            // Score 3 is set in onCommandResult once a request is sent and shows a check; 1 and
            // every other value show the person icon.
            if (item.score == 1) {
                tagImage.setImageResource(R.drawable.ag_icon_person);
            } else if (item.score == 3) {
                tagImage.setImageResource(R.drawable.check);
            } else {
                tagImage.setImageResource(R.drawable.ag_icon_person);
            }

            return view;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return super.isEnabled(position);
        }
    }

    // External references
    private FriendAdapter friendAdapter;

    /**
     * Returns a cached type-2 sticker for the Facebook id immediately, after storing it under the
     * ilink id. Otherwise it asks an open Facebook session for the person's image and returns
     * null, and the bitmap arrives later in the callback. With no open session nothing is
     * requested and the row keeps its default avatar.
     */
    private Bitmap fetchFacebookAvatar(int position, String fbId, String ilinkId)
    {
        // check it is in cache or not, if in cache, return it.
        final Context appContext = getActivity();
        Bitmap stickerCache = PalsHelper.loadStickerByType(appContext, 2, fbId);
        if (stickerCache != null) {
            avatarBitmaps.put(Long.valueOf(ilinkId), stickerCache);
            friendAdapter.setAvatars(avatarBitmaps);
            return stickerCache;
        }

        // send request to check the Facebook change.
        SnsSession session = SnsManager.forType(SnsType.FACEBOOK).getClient().getSession();
        if (session != null && !session.isClosed()) {
            // On success the image is written to a temp file and decoded back down-sampled toward
            // 256x256, saved both as a provider sticker and as a sticker file for the ilink id,
            // and put in the map; the temp file is then deleted.
            session.getRequester().getPersonInfo(fbId, new SnsRequest.ResponseCallback() {
                @Override
                public void onCompleted(SnsRequest.Response response)
                {
                    if (response.error == null) {
                        Logger.log(logTag, "sendGetPersonInfoRequest onCompleted OK ->" + response);
                        if (response instanceof SnsRequest.PersonResponse) {
                            SnsRequest.PersonResponse personResp = (SnsRequest.PersonResponse) response;
                            if (personResp.person != null && personResp.person.image != null) {
                                Logger.log(logTag, "personResp.person-> " + personResp.person.toString());
                                Logger.log(logTag, "personResp.person.image size -> " + personResp.person.image.getWidth() + "," + personResp.person.image.getHeight());

                                String avatarPath = PalsHelper.getTempFile(appContext, "png");
                                DeviceUtils.saveBitmapAsJpeg(avatarPath, personResp.person.image);
                                Bitmap bitmap = DeviceUtils.decodeSampledBitmap(avatarPath, 256, 256);

                                FitnessPalsSettings.LoginProvider provider = new FitnessPalsSettings.LoginProvider(personResp.person.id,
                                        2, bitmap);
                                PalsHelper.saveStickerBitmaps(appContext, provider);

                                PalsHelper.saveStickerFile(appContext, bitmap, ilinkId, false);
                                // avatarBitmaps is null after onDestroy, so a response that
                                // arrives after that does not touch the map.
                                if (avatarBitmaps != null) {
                                    avatarBitmaps.put(Long.valueOf(ilinkId), bitmap);

                                    friendAdapter.setAvatars(avatarBitmaps);
                                }
                                // Schedules message 0 after 100 ms; no message is posted once
                                // onDestroyView has cleared the handler.
                                sendDelayedMessage(0, 0, 100);

                                // delete the temp files.
                                File file = new File(avatarPath);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }
                    } else {
                        Logger.log(logTag, "sendGetPersonInfoRequest onCompleted Error -> " + response.error.toString());
                    }
                }
            });
        }

        return null;
    }

    /**
     * Starts a StickerLoadTask for the picture URL and records it in avatarTasks under the user
     * id; the shared callback stores the result.
     */
    private void startAvatarDownload(int position, FriendItem item)
    {
        Context context = getActivity();
        Uri picUri = Uri.parse(item.picUrl);
        if (picUri == null) {
            return;
        }

        StickerLoadTask async = new StickerLoadTask(getActivity(), Long.valueOf(item.userId), null, avatarLoadListener);
        // From API 11, plain execute runs AsyncTasks one after another, so the thread-pool
        // executor lets several avatar loads run in parallel.
        if (Build.VERSION.SDK_INT >= 11) {
            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.picUrl);
        } else {
            async.execute(item.picUrl);
        }

        avatarTasks.put(Long.valueOf(item.userId), async);
    }

    public static PalsFragment newInstance()
    {
        final PalsFragment fragment = new PalsFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void sendDelayedMessage(int cmd, int arg1, long delayMills)
    {
        // Posts nothing once onDestroyView has set the handler to null.
        if (handler != null) {
            Message msg = new Message();
            msg.what = cmd;
            msg.arg1 = arg1;
            handler.sendMessageDelayed(msg, delayMills);
        }
    }

    private void showSendMessageDialog(String fromId, String toId, String name, String pictureUrl, int gender, String description, String action)
    {
        FragmentManager manager = getChildFragmentManager();
        final String tag = "DIALOG_SEND_MSG";
        Fragment f = manager.findFragmentByTag(tag);
        // The tag check keeps a second send-message dialog from opening while one is attached; the
        // message timestamp is in seconds.
        if (f == null) {
            GcmMessage message = new GcmMessage(System.currentTimeMillis() / 1000, fromId, toId, name, pictureUrl, gender, description, action);
            PalsAccountDialog dialog = PalsAccountDialog.newInstance(PalsAccountDialog.CMD_SEND_MESSAGE, message.toFullJson());
            dialog.show(manager, tag);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        PalRecord item = friendAdapter.getItem(position);
        // Only rows with score 1, those not yet requested, open the request dialog, with the
        // record's name passed as the friend id; after a request the score becomes 3 and clicks on
        // that row do nothing.
        if (item.score == 1) {
            FragmentManager manager = getChildFragmentManager();
            final String tag = "DIALOG_FITNESS_PALS_REQUEST";
            Fragment f = manager.findFragmentByTag(tag);
            if (f == null) {
                PalsAccountDialog dialog = PalsAccountDialog.newInstance(PalsAccountDialog.CMD_REQUEST_FRIEND, item.name);
                dialog.show(manager, tag);
            }
        }
    }

    @Override
    public void onShareResult(int type, int resultCode, Object data)
    {
        if (type == SnsShareFragment.TYPE_FRIENDS) {
            ArrayList<FriendItem> friends = null;
            List<PalRecord> records = new ArrayList<PalRecord>();
            // On any other result code, records stays empty, so the list is cleared and shown with
            // no rows.
            if (resultCode == SnsShareFragment.RESULT_OK) {
                // Exclude linked Friends
                friends = excludeLinkedFriends((ArrayList<FriendItem>) data);
                if (friends != null) {
                    for (int i = 0; i < friends.size(); i++) {
                        FriendItem item = friends.get(i);
                        Logger.log(logTag, "friendItem " + i + " -> " + item.toString());
                        records.add(new PalRecord(2,
                                String.valueOf(item.userId), item.userName, item.gender, 1, item.appLanguage));

                        // An empty picture URL selects the Facebook lookup by third-party id,
                        // keyed by user id; otherwise the URL itself is downloaded.
                        if (item.picUrl.isEmpty()) {
                            fetchFacebookAvatar(i, item.thirdPartyId, String.valueOf(item.userId));
                        } else {
                            startAvatarDownload(i, item);
                        }
                    }
                }
            }

            friendAdapter.replaceItems(records);
            // setListShown animates the change only when resumed; before that the no-animation
            // variant is used.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }

            // It is the parent fragment, not the activity, that is told the list is ready, and
            // only if it implements ListReadyListener.
            Fragment parent = getParentFragment();
            if (parent instanceof PalsFragment.ListReadyListener) {
                ((ListReadyListener) parent).onListReady(getListView());
            }
        }
    }

    /**
     * Keeps, in their original order, the friends whose user id is not in the stored FriendCache;
     * for example, ids 5, 7 and 9 with 7 cached give 5 and 9. A null input gives null, which
     * onShareResult treats as no rows.
     */
    public ArrayList<FriendItem> excludeLinkedFriends(ArrayList<FriendItem> fromFacebook)
    {
        if (fromFacebook == null) {
            return null;
        }

        ArrayList<FriendItem> result = new ArrayList<FriendItem>();
        FriendCache cache = FriendCache.load(getActivity());
        for (int i=0; i<fromFacebook.size(); i++) {
            FriendItem item = fromFacebook.get(i);
            FriendItem linkedFriend = cache.findById(item.userId);
            if (linkedFriend == null) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);

        friendAdapter = new FriendAdapter(getActivity());
        setListAdapter(friendAdapter);
        // Keeps the list hidden behind the progress indicator until onShareResult fills it.
        setListShown(false);

        if (Build.VERSION.SDK_INT < 5.0) {
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        getListView().setItemsCanFocus(true);
        getListView().setSelector(R.drawable.friend_mgt_listview_item_bg);

        FragmentManager fragmentManager = getChildFragmentManager();
        final String tag = "DIALOG_FB_REQUEST";
        final Fragment f = fragmentManager.findFragmentByTag(tag);
        // The tag check prevents a second friends dialog when the child manager already holds one,
        // for example one restored after recreation; its result comes back through onShareResult.
        if (f == null) {
            final SnsShareFragment dialog = SnsShareFragment.newInstance(SnsShareFragment.TYPE_FRIENDS, "");
            dialog.show(fragmentManager, tag);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        FragmentManager manager = getChildFragmentManager();
        // Forwards every activity result to each child fragment; an exception from one child is
        // swallowed, so the remaining children still receive it.
        if (manager.getFragments() != null) {
            List<Fragment> list = getChildFragmentManager().getFragments();
            for (Fragment f : list) {
                try {
                    f.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        final android.os.Bundle args = getArguments();
        if (avatarBitmaps == null) {
            avatarBitmaps = new HashMap<Long, Bitmap>();
        }

        if (avatarTasks == null) {
            avatarTasks = new HashMap<Long, StickerLoadTask>();
        }

        // The callback receives the user id the task was started with; any exception is swallowed,
        // so a failure leaves that row's default image.
        if (avatarLoadListener == null) {
            avatarLoadListener = new StickerLoadTask.StickerLoadCallback() {
                @Override
                public void onBitmapLoaded(long id, Bitmap bitmap)
                {
                    try {
                        if (avatarBitmaps != null) {
                            avatarBitmaps.put(id, bitmap);
                            if (friendAdapter != null) {
                                friendAdapter.setAvatars(avatarBitmaps);
                            }
                        }
                        sendDelayedMessage(0, 0, 100);

                        if (avatarTasks != null) {
                            avatarTasks.remove(id);
                        }
                    } catch (Exception e) {}
                }
            };
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    }

    @Override
    public void onDestroy()
    {
        // Deletes the stored photo sticker for every avatar key, then nulls the map.
        if (avatarBitmaps != null) {
            for (Long key : avatarBitmaps.keySet()) {
                PalsHelper.deletePhotoSticker(getContext(), key);
            }
            avatarBitmaps = null;
        }

        if (avatarTasks != null) {
            // Cancels, with interruption, the downloads still in the map; finished ones were
            // already removed by the callback.
            for (Long key : avatarTasks.keySet()) {
                StickerLoadTask task = avatarTasks.get(key);
                task.cancel(true);
            }
            avatarTasks = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        // Removes pending redraw messages and nulls the handler, after which sendDelayedMessage
        // posts nothing.
        if (handler != null) {
            handler.removeMessages(0, null);
            handler = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onCommandResult(int type, int resultCode, Object data)
    {
        if (type == PalsAccountDialog.CMD_REQUEST_FRIEND) {
            // For a successful or already-made request, the row whose name equals the returned id
            // gets score 3, so it shows a check and is no longer clickable. A toast confirms the
            // request, and a send-message dialog is opened from the saved user's settings to that
            // id.
            if (resultCode == PalsAccountDialog.RESULT_SUCCESS || resultCode == PalsAccountDialog.RESULT_ALREADY_REQUESTED) {
                // update the UI
                String id = (String) data;

                int count = friendAdapter.getCount();
                PalRecord item = null;
                for (int i = 0; i < count; i++) {
                    PalRecord candidate = friendAdapter.getItem(i);
                    if (candidate.name.equals(id)) {
                        candidate.score = 3;
                        item = candidate;
                        break;
                    }
                }

                friendAdapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), getString(R.string.toast_request_sent), Toast.LENGTH_LONG).show();

                // If no id matches, item is null and the default request message is used.
                String strDesc = (item != null)
                        ? PalsHelper.getStringInLocale(getActivity(), item.description, R.string.account_pals_default_request_message)
                        : getString(R.string.account_pals_default_request_message);
                FitnessPalsSettings settings = FitnessPalsSettings.load(getActivity());

                // Show dialog
                showSendMessageDialog(settings.userId, id, settings.userName, settings.picUrl,
                        settings.gender, strDesc, "BUTTON_ACTION_OPEN_FRIEND_MGT_ACT");
            }
        } else if (type == PalsAccountDialog.CMD_SEND_MESSAGE) {
            // data is taken as a file name, and that file is parsed as a full GCM message.
            if (resultCode == PalsAccountDialog.RESULT_SUCCESS) {
                String fileName = (String) data;
                GcmMessage.parseFull(getActivity(), fileName);
            }
        }
    }
}
