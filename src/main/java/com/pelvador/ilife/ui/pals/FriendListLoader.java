package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilife.ui.DeviceUtils;

import app.log.Logger;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 载入已发出要求与等待回应的粉友清单
 */
public class FriendListLoader extends AsyncTaskLoader<List<PalRecord>> {
    /**
     * Log tag for this loader.
     */
    private static final String TAG = "n0";
    // We hold a reference to the Loader's data here.
    List<PalRecord> friends;

    /**
     * Performs the Sorting of the list of friends
     */
    public static final Comparator<PalRecord> FRIEND_ORDER = new Comparator<PalRecord>() {
        private final Collator collator = Collator.getInstance();
        @Override
        public int compare(PalRecord object1, PalRecord object2) {
            // Compares list types (score) as strings in reverse, so higher types come first: 4,
            // waiting replies, sorts before 3, sent requests. String order only matches number
            // order for single-digit types.
            return collator.compare(String.valueOf(object2.score), String.valueOf(object1.score));
        }
    };

    public FriendListLoader(Context context) {
        super(context);
    }

    /**
     * 预载Icon图档，从远端下载到本地系统磁盘
     * @param _id 粉友 UID
     * @param _url 头像网址
     */
    private void cacheIcon(String _id, String _url) {
        Context context = getContext();
        try {
            // Blocking download; this runs on the loader's background thread.
            InputStream input = new URL(_url).openStream();
            String tempPath = PalsHelper.getTempFile(context, "png");
            if (PalsHelper.copyStreamToFile(input, tempPath)) {
                // Scaled down to about 256x256 before it is saved as the sticker for this uid.
                Bitmap b = DeviceUtils.decodeSampledBitmapWithRotation(tempPath, 256, 256);
                if (b != null) {
                    PalsHelper.saveStickerFile(context, b, _id, true);
                }
            }
            // The temp file is removed even when copying or decoding fails.
            File temp = new File(tempPath);
            if (temp.exists()) {
                temp.delete();
            }
        }
        catch (Exception e) {
            Logger.error(TAG, "Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void parseFriends(List<PalRecord> _temp, JSONArray _ary, int _rank) {
        for (int i = 0; i < _ary.length(); i++) {
            JSONObject item = null;
            try {
                item = _ary.getJSONObject(i);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            if (item != null) {
                PalRecord friend = new PalRecord();
                try {
                    friend.note = item.getString("user_icon_url");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    friend.avatarUrl = item.getString("user_name");
                    friend.rank = item.getInt("user_gender");
                    friend.name = String.valueOf(item.getInt("uid"));
                    friend.score = _rank; // 3(自己发出要求) / 4(等待回应)
                    friend.id = 1;
                    _temp.add(friend);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // 预先下载粉友的头像到磁盘
        for (int j = 0; j < _temp.size(); j++) {
            PalRecord fr = _temp.get(j);
            if (TextUtils.isEmpty(fr.note) == false) {
                cacheIcon(fr.name, fr.note);
            }
        }
    }

    /**
     * @brief This is where the bulk of our work is done.  This function
     * is called in a background thread and should generate a
     * new set of data to be published by the loader.
     */
    @Override
    public List<PalRecord> loadInBackground() {
        final List<PalRecord> temp = new ArrayList<PalRecord>();

        // Results go into temp from the callback; this depends on send() running the callback
        // before it returns.
        ApiRequest newLogoutRequest = UserApiRequest.getPendingList(new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                if (response.getError() == null) {
                    JSONObject res = response.getJson();
                    long result = 0;
                    try {
                        result = res.getLong("result");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (result == 0) {
                        JSONArray ary = null;
                        try {
                            ary = res.getJSONArray("requested"); // 自己发出的要求
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (ary != null) {
                            parseFriends(temp, ary, 3);
                        }
                        ary = null;
                        try {
                            ary = res.getJSONArray("unconfirm"); // 等待对方回应
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (ary != null) {
                            parseFriends(temp, ary, 4);
                        }
                    }
                }
            }
        });
        if (newLogoutRequest != null) {
            // A synchronous send; if the request is null, an empty list is returned.
            newLogoutRequest.send();
        }

        if (temp.size() > 0) {
            Collections.sort(temp, FRIEND_ORDER);
        }
        return temp;
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(List<PalRecord> _data) {
        // A result that arrives after reset is released but then still stored below.
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (_data != null) {
                releaseResult(_data);
            }
        }
        List<PalRecord> oldApps = friends;
        friends = _data;
        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(_data);
        }
        // At this point we can release the resources associated with
        // 'oldApps' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldApps != null) {
            releaseResult(oldApps);
        }
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override public void onCanceled(List<PalRecord> _apps) {
        super.onCanceled(_apps);
        // At this point we can release the resources associated with 'apps' if needed.
        releaseResult(_apps);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();
        // At this point we can release the resources associated with 'apps' if needed.
        if (friends != null) {
            releaseResult(friends);
            friends = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated with an actively loaded data set.
     */
    protected void releaseResult(List<PalRecord> apps) {
        // For a simple List<> there is nothing to do.  For something like a Cursor,
        // we would close it here.
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        if (friends != null) {
            // If we currently have a result available, deliver it immediately.
            deliverResult(friends);
        }
        // Loads when there is no data yet or the content has changed since the last load.
        if (takeContentChanged() || friends == null) {
            // If the data has changed since the last time it was loaded or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
}
