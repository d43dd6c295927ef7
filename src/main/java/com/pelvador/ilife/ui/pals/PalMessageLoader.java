/*
 * Loads the messages exchanged with one pal on a background thread and merges three sources: pages
 * read from the server, items already stored locally for that pal, and paged items stored for the
 * current user. loadInBackground pages through the server using a static hasMore flag that each
 * response callback sets, then saves the advanced anchor and sends deleteFriendsMessages for the
 * fetched time range. It then prunes local items older than the new anchor, stores the new
 * messages and returns one list sorted by time. The loader overrides cache the last list in
 * deliveredResult, hand it back on start, and force a load only when nothing is cached or the
 * content changed.
 */
package com.pelvador.ilife.ui.pals;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import app.log.Logger;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.FitnessPalsSettings.FitnessAnchor;
import com.pelvador.ilib.FitnessPalsSettings.GcmMessage;
import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.MessageRecord;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Produces a list of GcmMessage sorted by time; the last list delivered is kept so a restarted
 * loader can hand it back without reloading.
 */
public class PalMessageLoader extends AsyncTaskLoader<List<FitnessPalsSettings.GcmMessage>> {
    private static final String LOG_TAG;
    /**
     * Static, so every instance shares it: loadInBackground sets it true to enter the paging loop
     * and false before each request, and only the response callback sets it true again, on result
     * 4.
     */
    private static boolean hasMore;
    /**
     * Code of the latest server outcome: 0 once a response body is accepted, then the page's
     * result field, or an error's resultCode. The anchor is saved only when this is 0 after
     * paging.
     */
    private static long lastResultCode;
    /**
     * Orders messages by ascending time, e.g. 5 against 9 gives -1, 9 against 5 gives 1 and equal
     * times give 0.
     */
    public static final Comparator<FitnessPalsSettings.GcmMessage> TIME_COMPARATOR;
    /**
     * The list last passed to deliverResult; onStartLoading hands it back and onReset drops it.
     */
    private List<FitnessPalsSettings.GcmMessage> deliveredResult;
    private long palId;

    static {
        LOG_TAG = "l0";
        TIME_COMPARATOR = new Comparator<FitnessPalsSettings.GcmMessage>() {
            private final Collator collator = Collator.getInstance();

            @Override
            public int compare(GcmMessage first, GcmMessage second) {
                if (first.time < second.time) {
                    return -1;
                } else {
                    return first.time > second.time ? 1 : 0;
                }
            }
        };
    }

    public PalMessageLoader(Context context, long palId) {
        super(context);
        this.palId = palId;
    }

    /**
     * Returns null when the object lacks a "message" string or a "time" long, and callers skip
     * null. The outer object's time replaces whatever time parseFull set.
     */
    private GcmMessage parseMessage(JSONObject jsonObject) {
        GcmMessage msg;
        try {
            msg = GcmMessage.parseFull(this.getContext(), jsonObject.getString("message"));
            msg.time = jsonObject.getLong("time");
        } catch (JSONException ex) {
            ex.printStackTrace();
            msg = null;
        }
        return msg;
    }

    @Override
    public void deliverResult(List<FitnessPalsSettings.GcmMessage> data) {
        if (this.isReset() && data != null) {
            this.releaseResult(data);
        }

        List oldData = this.deliveredResult;
        this.deliveredResult = data;
        if (this.isStarted()) {
            super.deliverResult(data);
        }

        if (oldData != null) {
            this.releaseResult(oldData);
        }

    }

    @Override
    public List<FitnessPalsSettings.GcmMessage> loadInBackground() {
        ArrayList<FitnessPalsSettings.GcmMessage> rv = new ArrayList<>();
        List<GcmMessage> gcmMessageList = new ArrayList<>();
        FitnessPalsSettings settings = FitnessPalsSettings.load(this.getContext());
        DataStore dstore = new DataStore(this.getContext());
        // Index of this pal's stored anchor: palId cut to int plus 100, e.g. pal 7 uses index 107.
        int anchor_id = (int) this.palId + 100;
        hasMore = true;
        int page_id = 0;
        final FitnessAnchor anchor = FitnessAnchor.forIndex(getContext(), anchor_id);
        // The anchor value before any page is read; together with the value after paging it bounds
        // the local items deleted below.
        long start_anchor = anchor.anchor;

        // get messages from server
        while (PalMessageLoader.hasMore) {
            // Asks for up to 20 messages from the current anchor at offset page_id; the callback
            // appends parsed messages to gcmMessageList and moves anchor.anchor forward.
            ApiRequest request = UserApiRequest.readFriendsMessages(palId, anchor.anchor, page_id, 20, new ApiRequest.ResponseCallback() {

                @Override
                public void onCompleted(ApiResponse apiResponse) {

                    final ApiError err = apiResponse.getError();
                    if (err != null) {

                        // An error whose resultCode is 4 is not treated as a failure: its body is
                        // parsed like a normal page.
                        if (err.resultCode != 4) {
                            PalMessageLoader.lastResultCode = err.resultCode;
                            return;
                        }
                    }

                    JSONObject jsonOb = apiResponse.getJson();
                    PalMessageLoader.lastResultCode = 0L;

                    try {

                        long result = jsonOb.getLong("result");
                        // Result 0 ends paging and 4 asks for another page; any other result
                        // leaves the messages, the anchor and hasMore as they were.
                        if (result == 0 || result == 4) {
                            JSONArray data = jsonOb.getJSONArray("data");
                            // The anchor takes the server's value on every accepted page, so the
                            // next request and the save below use it.
                            anchor.anchor = jsonOb.getLong("anchor");
                            boolean has_more = false;

                            for (int index = 0; index < data.length(); ++index) {
                                JSONObject json = data.getJSONObject(index);
                                GcmMessage message = parseMessage(json);
                                if (message != null) {
                                    message.addTarget(settings.userId);
                                    gcmMessageList.add(message);
                                }
                            }

                            if (result == 4) {
                                has_more = true;
                            }

                            PalMessageLoader.hasMore = has_more;
                            PalMessageLoader.lastResultCode = (int) result;
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }


                }
            });

            // Cleared before sending, so the loop stops unless the callback has set it back to
            // true for result 4 by the time of the check below.
            PalMessageLoader.hasMore = false;

            if(request != null) {
                request.send();
            }

            // page_id is an offset that grows by the page size: 0, 20, 40 and so on.
            if (PalMessageLoader.hasMore) {
                page_id += 20;
            }

        }   // end of while



        // The new anchor is kept only when paging ended without an error code.
        if (lastResultCode == 0L) {
            FitnessAnchor.save(getContext(), anchor);
        }

        // Runs only when something was fetched. The upper bound is the time of the last message in
        // arrival order plus one, e.g. 1000 becomes 1001. An error here only updates
        // lastResultCode, after the anchor has already been saved.
        if (gcmMessageList.size() > 0) {
            GcmMessage last = gcmMessageList.get(gcmMessageList.size() - 1);
            ApiRequest request = UserApiRequest.deleteFriendsMessages(this.palId, 0L, last.time + 1L, new ApiRequest.ResponseCallback() {
                public void onCompleted(ApiResponse response) {
                    ApiError err = response.getError();
                    if (err != null) {
                        lastResultCode = err.resultCode;
                    }

                }
            });
            if (request != null) {
                request.send();
            }
        }

        PalsHelper.removeMessagesFromUser(this.getContext(), String.valueOf(this.palId), settings.userId);

        // get messages from local database
        ArrayList itemsList = dstore.getItemsFor(palId);
        if (itemsList != null) {

            // delete old messages
            if (anchor.anchor > 0L) {

                for (int i = 0; i < itemsList.size(); ++i) {

                    MessageRecord msg = (MessageRecord) itemsList.get(i);
                    // Removes local items whose time falls strictly between the old and new anchors.
                    // The index steps back after each removal so the item that shifts into this
                    // slot is still checked.
                    if (msg.getDate() > start_anchor && msg.getDate() < anchor.anchor) {
                        Logger.debug(LOG_TAG, "delete this message...time -> " + msg.getDate());
                        dstore.removeItem(msg.getId());
                        itemsList.remove(i);
                        --i;
                    }
                }
            }

            for (int i = 0; i < itemsList.size(); i++) {
                rv.add(GcmMessage.fromRecord((MessageRecord) itemsList.get(i)));
            }

        }

        // get paging message from database
        ArrayList pageItems = dstore.getPageItemsInRange(settings.userId, this.palId);
        if (pageItems != null) {

            for (int i = 0; i < pageItems.size(); ++i) {
                rv.add(GcmMessage.fromRecord((MessageRecord) pageItems.get(i)));
            }

        }

        if (gcmMessageList.size() > 0) {

            for (int i = 0; i < gcmMessageList.size(); ++i) {
                GcmMessage msg = (GcmMessage) gcmMessageList.get(i);
                boolean not_in_itemlist = true;

                // Skipped when itemsList is null. A fetched message that matches a stored item on
                // time, sender and text is skipped so it does not appear twice.
                for (int j = 0; itemsList != null && j < itemsList.size(); ++j) {
                    MessageRecord item = (MessageRecord) itemsList.get(j);
                    if (item.getDate() == msg.time && msg.fromUid.equals(String.valueOf(item.getSenderId())) && msg.message.equals(item.getMessage())) {
                        not_in_itemlist = false;
                        break;
                    }
                }

                if (not_in_itemlist) {
                    // Only the first record produced is stored, while the message itself still
                    // goes into the result.
                    ArrayList<MessageRecord> messages = msg.toRecords(this.getContext(), true);
                    if (messages.size() > 0) {
                        dstore.addRecord((MessageRecord) messages.get(0));
                    }

                    rv.add(msg);
                }
            }
        }

        // Collections.sort is stable, so messages with equal times keep the order in which they
        // were added: local items, then paged items, then newly fetched ones.
        Collections.sort(rv, TIME_COMPARATOR);
        return rv;
    }

    @Override
    public void onCanceled(List<GcmMessage> list) {
        super.onCanceled(list);
        this.releaseResult(list);
    }

    /**
     * Empty here, so each release call in this class has no effect unless a subclass overrides it.
     */
    protected void releaseResult(List<GcmMessage> list) {
    }

    @Override
    protected void onReset() {
        // Stops any running load and drops the cached list, so the next start loads again.
        super.onReset();
        this.onStopLoading();
        if (this.deliveredResult != null) {
            this.releaseResult(this.deliveredResult);
            this.deliveredResult = null;
        }

    }

    @Override
    protected void onStartLoading() {
        // Hands back the cached list at once, then loads in the background when the content
        // changed or nothing is cached yet.
        if (this.deliveredResult != null) {
            this.deliverResult(this.deliveredResult);
        }

        if (this.takeContentChanged() || this.deliveredResult == null) {
            this.forceLoad();
        }

    }

    @Override
    protected void onStopLoading() {
        this.cancelLoad();
    }
}
