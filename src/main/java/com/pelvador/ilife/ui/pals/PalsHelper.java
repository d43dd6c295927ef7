package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import app.log.Logger;
import app.util.CommonUtils;
import com.pelvador.ilib.CareUserList;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.FitnessPalsSettings.FitnessAnchor;
import com.pelvador.ilib.FitnessPalsSettings.GcmMessage;
import com.pelvador.ilib.FitnessPalsSettings.LoginProvider;
import com.pelvador.ilib.StatusAlertTask;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.gcm.PushMessage;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.net.v2.ByteXor.Gender;
import com.pelvador.ilib.service.EventLoggerService;
import com.pelvador.ilib.service.HealthSyncRecord;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.EventRecord;
import com.pelvador.ilib.storage.MessageRecord;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.MessageDialogActivity;
import com.pelvador.ilife.ui.PushReceiver;
import com.pelvador.ilife.ui.StatusReceiver;
import com.pelvador.ilife.util.AppUsage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PalsHelper
{
    private static String TAG = "t";

    /**
     * Downloads one team logo from the URL passed to execute. The context, view and callback are
     * held through weak references, so a pending download does not keep a closed screen alive. If
     * the view or context is gone before the work starts, nothing is fetched. key names the cache
     * folder team_logo/<key> and is passed back to the callback, so a caller running several loads
     * can tell the results apart.
     */
    public static class TeamLogoLoadTask extends AsyncTask<String, Void, Bitmap>
    {
        private static String TAG = TeamLogoLoadTask.class.getSimpleName();
        private boolean cacheEnabled = true;
        private WeakReference<Context> contextRef = null;
        private WeakReference<ImageView> imageRef = null;
        private long key;

        public static interface TeamLogoLoadCallback
        {
            public void onTeamLogoLoaded(long key, Bitmap bitmap);
        }

        private WeakReference<TeamLogoLoadCallback> callbackRef = null;

        /**
         * iv may be null, and then only the callback sees the result. The callback reference is
         * created even for a null cb; its get() then returns null, so no callback runs.
         */
        public TeamLogoLoadTask(Context context, long key, ImageView iv, boolean useCache, TeamLogoLoadCallback cb)
        {
            contextRef = new WeakReference<Context>(context);
            if (iv != null)
                imageRef = new WeakReference<ImageView>(iv);
            this.key = key;
            cacheEnabled = useCache;
            callbackRef = new WeakReference<PalsHelper.TeamLogoLoadTask.TeamLogoLoadCallback>(cb);
        }

        @Override
        protected Bitmap doInBackground(String... params)
        {
            // The task stops early only when a view was supplied and has since been collected, or
            // when the context is gone. A load started without a view still goes ahead.
            if ((imageRef != null && imageRef.get() == null) || contextRef.get() == null)
                return null;
            Context context = contextRef.get();
            String uri = params[0];
            Bitmap bitmap = null;
            try
            {
                // The stream is first copied into a private temp .png, because
                // decodeSampledBitmapWithRotation reads from a path. The temp file is deleted
                // afterwards whether or not decoding worked.
                InputStream in = new URL(uri).openStream();
                String tempFile = PalsHelper.getTempFile(context, "png");
                if (PalsHelper.copyStreamToFile(in, tempFile))
                {
                    // Decoding is capped near 256x256, so a large logo is sampled down before it
                    // is cached or shown.
                    bitmap = DeviceUtils.decodeSampledBitmapWithRotation(tempFile, 256, 256);
                    if ((bitmap != null) && cacheEnabled)
                    {
                        // keepExisting is false, so a fresh download overwrites any logo already
                        // cached for this key.
                        PalsHelper.saveTeamLogo(context, bitmap, String.valueOf(key), false);
                    }
                }
                File f = new File(tempFile);
                if (f.exists())
                    f.delete();
            }
            catch (Exception e)
            {
            }
            // Any network, file or decode failure lands in the empty catch and leaves bitmap null.
            // onPostExecute reports that to the callback as a null logo.
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // Runs on the UI thread. A null bitmap is passed on as null so the caller can fall
            // back, for example to getDefaultTeamLogo; the view is left untouched in that case.
            if (bitmap == null)
            {
                if ((callbackRef != null) && (callbackRef.get() != null))
                    callbackRef.get().onTeamLogoLoaded(key, null);
            }
            else
            {
                // The view shows a copy rounded by roundBitmapCorners with the bitmap's own width.
                // The callback receives the unrounded bitmap.
                if ((imageRef != null) && (imageRef.get() != null) && (contextRef != null) && (contextRef.get() != null))
                    imageRef.get().setImageBitmap(DeviceUtils.roundBitmapCorners(bitmap, bitmap.getWidth()));
                if ((callbackRef != null) && (callbackRef.get() != null))
                    callbackRef.get().onTeamLogoLoaded(key, bitmap);
            }
        }
    }

    /**
     * Follows the same download, decode and cache steps as TeamLogoLoadTask, but caches the result
     * as photo_sticker/<key>/sticker.jpg, the file that loadStickerBitmap and hasPhotoSticker look
     * for. Unlike the logo task, it skips the callback once the task has been cancelled.
     */
    public static class StickerLoadTask extends AsyncTask<String, Void, Bitmap>
    {
        private static String TAG = StickerLoadTask.class.getSimpleName();
        private boolean cacheEnabled = true;
        private WeakReference<Context> contextRef = null;
        private WeakReference<ImageView> imageRef = null;
        private long key;

        public static interface StickerLoadCallback
        {
            public void onBitmapLoaded(long key, Bitmap bitmap);
        }

        private WeakReference<StickerLoadCallback> callbackRef = null;

        /**
         * No callback, and caching stays on: the result reaches only iv and the sticker cache.
         */
        public StickerLoadTask(Context context, long key, ImageView iv)
        {
            contextRef = new WeakReference<Context>(context);
            if (iv != null)
                imageRef = new WeakReference<ImageView>(iv);
            this.key = key;
        }

        /**
         * A null cb leaves callbackRef null, and onPostExecute checks for that before any call.
         */
        public StickerLoadTask(Context context, long key, ImageView iv, StickerLoadCallback cb)
        {
            contextRef = new WeakReference<Context>(context);
            if (iv != null)
                imageRef = new WeakReference<ImageView>(iv);
            if (cb != null)
                callbackRef = new WeakReference<PalsHelper.StickerLoadTask.StickerLoadCallback>(cb);
            this.key = key;
        }

        /**
         * Pass useCache false for loads that should not be written to the sticker cache. This form
         * takes no callback.
         */
        public StickerLoadTask(Context context, long key, ImageView iv, boolean useCache)
        {
            contextRef = new WeakReference<Context>(context);
            cacheEnabled = useCache;
            if (iv != null)
                imageRef = new WeakReference<ImageView>(iv);
            this.key = key;
        }

        @Override
        protected Bitmap doInBackground(String... params)
        {
            // Same early exit as the logo task: a collected view or a missing context means no
            // download.
            if ((imageRef != null && imageRef.get() == null) || contextRef.get() == null)
                return null;
            Context context = contextRef.get();
            String uri = params[0];
            Bitmap bitmap = null;
            try
            {
                InputStream in = new URL(uri).openStream();
                String tempFile = PalsHelper.getTempFile(context, "png");
                if (PalsHelper.copyStreamToFile(in, tempFile))
                {
                    bitmap = DeviceUtils.decodeSampledBitmapWithRotation(tempFile, 256, 256);
                    if ((bitmap != null) && cacheEnabled)
                    {
                        // keepExisting is false, so the downloaded sticker replaces any cached one
                        // for this key.
                        PalsHelper.saveStickerFile(context, bitmap, String.valueOf(key), false);
                    }
                }
                File f = new File(tempFile);
                if (f.exists())
                    f.delete();
            }
            catch (Exception e)
            {
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // Both branches check isCancelled before calling back, so a caller that cancelled the
            // load gets no late result.
            if (bitmap == null)
            {
                if ((callbackRef != null) && (callbackRef.get() != null))
                {
                    StickerLoadCallback cb = callbackRef.get();
                    if (!isCancelled())
                        cb.onBitmapLoaded(key, null);
                }
            }
            else
            {
                if ((imageRef != null) && (imageRef.get() != null))
                    imageRef.get().setImageBitmap(DeviceUtils.roundBitmapCorners(bitmap, bitmap.getWidth()));
                if ((callbackRef != null) && (callbackRef.get() != null))
                {
                    StickerLoadCallback cb = callbackRef.get();
                    if (!isCancelled())
                        cb.onBitmapLoaded(key, bitmap);
                }
            }
        }
    }

    /**
     * Sends one message to every target uid through UserApiRequest.sendMessages; execute receives
     * the message as the full JSON form of a GcmMessage. Result codes: 9 means the JSON could not
     * be parsed, 0 means the server answered with result 0, and 10 covers every other outcome. On
     * 0 the message is marked delivered and written to the DataStore as MessageRecords.
     */
    public static class SendMessageTask extends AsyncTask<String, Void, Integer>
    {
        public static interface SendResultCallback
        {
            public void onSendResult(long result);
        }

        private WeakReference<SendResultCallback> callbackRef = null;
        private WeakReference<Context> contextRef = null;
        /**
         * Parsed in doInBackground and read in onPostExecute. It stays null when parsing fails,
         * and onPostExecute then stops right after the callback.
         */
        private GcmMessage pendingMessage = null;

        private int lastResult;

        public SendMessageTask(Context context, SendResultCallback cb)
        {
            contextRef = new WeakReference<Context>(context);
            if (cb != null)
                callbackRef = new WeakReference<PalsHelper.SendMessageTask.SendResultCallback>(cb);
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            // Without a context the message cannot be parsed, so the task returns null.
            if (contextRef.get() == null)
                return null;
            // Starts at the failure code; only a response with result 0 lowers it to 0.
            lastResult = 10;
            Context context = contextRef.get();
            String fullMessage = params[0];
            try
            {
                pendingMessage = GcmMessage.parseFull(context, fullMessage);
            }
            catch (Exception e)
            {
                // A parse failure returns 9 before any network call is made.
                lastResult = 9;
                return lastResult;
            }
            // targetUids.get(0) needs at least one target. sendTeamInvite and sendMessageToPals
            // start this task only with a non-empty list.
            Logger.log(TAG, "SendMessageTask , from -> " + pendingMessage.fromUid + " toUid -> " + pendingMessage.targetUids.get(0) + " fromName "
                    + pendingMessage.userName + " gender -> " + pendingMessage.userGender + " message -> \n " + pendingMessage.message + " \naction -> " + pendingMessage.action);
            JSONObject messageJson = pendingMessage.toPayload();
            Logger.log(TAG, "Message -> \n" + messageJson.toString());

            // The response callback writes lastResult only for a response without error whose
            // result field is 0. An error, a non-zero result or a missing field (printed as a
            // JSONException) leaves the value at 10.
            ApiRequest request = UserApiRequest.sendMessages(pendingMessage.targetUidArray(), messageJson,
                    new ApiRequest.ResponseCallback()
                    {
                        @Override
                        public void onCompleted(ApiResponse response)
                        {
                            if (response.getError() == null)
                            {
                                JSONObject json = response.getJson();
                                try
                                {
                                    long result = json.getLong("result");
                                    if (result == 0)
                                    {
                                        lastResult = (int) result;
                                    }
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            // sendMessages may return null. Nothing is sent then, and the task returns 10.
            if (request != null)
                request.send();
            // lastResult is held by each SendMessageTask on its own, so tasks running at the
            // same time on the thread pool keep separate results. The value
            // returned here is 0 only if the response callback already ran and the server's
            // "result" was 0; otherwise it stays 10.
            return lastResult;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // A missing context skips everything, including the callback. Otherwise the callback
            // receives lastResult and runs before the message is stored.
            Context context = contextRef.get();
            if (context == null)
                return;
            if ((callbackRef != null) && (callbackRef.get() != null))
                callbackRef.get().onSendResult(lastResult);
            // The message is null here only when parsing failed, so nothing is stored for code 9.
            if (pendingMessage == null)
                return;
            // Example: a send to three pals answered with result 0 marks the message delivered and
            // adds each record from toRecords(context, true) to the local store. Any other code
            // only marks the in-memory copy as failed, and nothing is saved for it.
            if (result == 0)
            {
                pendingMessage.deliverStatus = GcmMessage.statusDelivered;
                DataStore store = new DataStore(context);
                ArrayList<MessageRecord> records = pendingMessage.toRecords(context, true);
                for (int i = 0; i < records.size(); i++)
                {
                    store.addRecord(records.get(i));
                }
            }
            else
            {
                pendingMessage.deliverStatus = GcmMessage.statusFailed;
            }
        }
    }

    /**
     * Fixed table of twelve entries; -1 marks a slot with no string resource.
     */
    public static final int ICON_RES_IDS[] = { R.string.x7f0c012e, R.string.x7f0c012f, R.string.x7f0c01ae, R.string.x7f0c01ad, -1, -1, -1, -1,
        -1, -1, -1, R.string.x7f0c0592 };

    /**
     * Sorts leaderboard entries by steps, highest first: an entry with 500 steps comes before one
     * with 300. The values are compared rather than subtracted, so large long totals cannot
     * overflow the int result. Ties return 0 and keep their input order in a stable sort.
     */
    public static final Comparator<LeaderboardEntry> comparatorBySteps = new Comparator<LeaderboardEntry>()
    {
        private final Collator   collator = Collator.getInstance();

        @Override
        public int compare(LeaderboardEntry object1, LeaderboardEntry object2)
        {
            long t1 = object1.steps;
            long t2 = object2.steps;
            return t1 < t2 ? 1 : ((t1 == t2) ? 0 : -1);
        }
    };

    /**
     * Same descending order, by distance: larger distances come first and equal ones compare as 0.
     */
    public static final Comparator<LeaderboardEntry> comparatorByDistance = new Comparator<LeaderboardEntry>()
    {
        private final Collator   collator = Collator.getInstance();

        @Override
        public int compare(LeaderboardEntry object1, LeaderboardEntry object2)
        {
            long t1 = object1.distance;
            long t2 = object2.distance;
            return t1 < t2 ? 1 : ((t1 == t2) ? 0 : -1);
        }
    };

    /**
     * Same descending order, by calories.
     */
    public static final Comparator<LeaderboardEntry> comparatorByCalories = new Comparator<LeaderboardEntry>()
    {
        private final Collator   collator = Collator.getInstance();

        @Override
        public int compare(LeaderboardEntry object1, LeaderboardEntry object2)
        {
            long t1 = object1.calories;
            long t2 = object2.calories;
            return t1 < t2 ? 1 : ((t1 == t2) ? 0 : -1);
        }
    };

    /**
     * Gender 0 picks the female default picture. Any other code, including the -1 from
     * toGenderCode, picks the other picture. The result is rounded using its own width.
     */
    public static Bitmap getPlaceholderAvatar(Context context, int gender)
    {
        Bitmap avatar = BitmapFactory.decodeResource(context.getResources(), (gender == 0 ? R.drawable.fitlog_profile_default_f : R.drawable.fitlog_profile_default));
        return DeviceUtils.roundBitmapCorners(avatar, avatar.getWidth());
    }

    /**
     * Scales the default picture to width x height before rounding, so it matches the size the
     * caller asked for, as loadStickerBitmapSized needs.
     */
    public static Bitmap getScaledPlaceholderAvatar(Context context, int gender, int width, int height)
    {
        Bitmap avatar = DeviceUtils.scaleBitmap(BitmapFactory.decodeResource(context.getResources(), (gender == 0 ? R.drawable.fitlog_profile_default_f : R.drawable.fitlog_profile_default)),
                width, height);
        return DeviceUtils.roundBitmapCorners(avatar, width);
    }

    /**
     * Fallback used by loadTeamLogo when no cached logo can be decoded.
     */
    public static Bitmap getDefaultTeamLogo(Context context)
    {
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.fitlog_team_profile_default);
        return DeviceUtils.roundBitmapCorners(logo, logo.getWidth());
    }

    /**
     * Delegates with the decimal string form of key, the same form the sticker folder gets when a
     * sticker is saved.
     */
    public static Bitmap loadStickerBitmap(Context context, long key, int gender)
    {
        return loadStickerBitmap(context, String.valueOf(key), gender);
    }

    /**
     * Lookup order: first a cached sticker at photo_sticker/<key>/sticker.jpg; then the shared
     * message icon for keys -1 and -2, the sender uids that showNotification treats as server
     * messages; last the scaled placeholder for gender. Calling getPalsSubDir creates the key
     * folder even when no sticker exists.
     */
    public static Bitmap loadStickerBitmapSized(Context context, long key, int gender, int w, int h)
    {
        File dir = getPalsSubDir(context, "photo_sticker", String.valueOf(key));
        String path = dir.getPath() + "/sticker.jpg";
        File file = new File(path);
        if (file.exists())
        {
            // Sampling can still leave an image wider than w, so such an image is scaled to w x h;
            // a narrower one is kept as decoded.
            Bitmap out = DeviceUtils.decodeSampledBitmap(path, w, h);
            if (out.getWidth() > w)
            {
                out = DeviceUtils.scaleBitmap(out, w, h);
            }
            return DeviceUtils.roundBitmapCorners(out, w);
        }
        if ((key == -1) || (key == -2))
        {
            try
            {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_ad_message);
                return DeviceUtils.roundBitmapCorners(bitmap, bitmap.getWidth());
            }
            catch (Exception e)
            {
            }
        }
        return getScaledPlaceholderAvatar(context, gender, w, h);
    }

    /**
     * Unsized variant: it decodes the cached file at full size. A file that is missing or fails to
     * decode falls through to the key check. There a non-numeric key makes Long.valueOf throw, and
     * the catch leads on to the gender placeholder.
     */
    public static Bitmap loadStickerBitmap(Context context, String key, int gender)
    {
        File dir = getPalsSubDir(context, "photo_sticker", key);
        String path = dir.getPath() + "/sticker.jpg";
        File file = new File(path);
        Bitmap out = null;
        if (file.exists())
        {
            out = BitmapFactory.decodeFile(path);
        }
        if (out == null)
        {
            try
            {
                if ((Long.valueOf(key) == -1) || (Long.valueOf(key) == -2))
                {
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_ad_message);
                    return DeviceUtils.roundBitmapCorners(bitmap, bitmap.getWidth());

                }
            }
            catch (Exception e)
            {
            }
            out = getPlaceholderAvatar(context, gender);
        }
        // The cached sticker and the placeholder are both rounded here with their own width. The
        // message icon for -1 and -2 has already returned.
        return DeviceUtils.roundBitmapCorners(out, out.getWidth());
    }

    /**
     * key must be a decimal number; otherwise Long.valueOf throws NumberFormatException.
     */
    public static Bitmap loadStickerBitmapSized(Context context, String key, int gender, int w, int h)
    {
        return loadStickerBitmapSized(context, Long.valueOf(key), gender, w, h);
    }

    /**
     * Falls back to the localized anonymous label when the watch profile name is null or empty.
     */
    public static final String getNickname(Context context)
    {
        WatchSettings settings = WatchSettings.getInstance(context);
        String out = settings.getProfileName();
        return TextUtils.isEmpty(out) ? context.getString(R.string.team_anonymous) : out;
    }

    /**
     * Returns the start and end of the current calendar week from DeviceUtils.getWeekRange, both
     * shifted by offset whole weeks. For example, offset -1 moves both ends back 7 x 24 x 60 x 60
     * = 604800 seconds.
     */
    public static Date[] getWeekDates(int offset)
    {
        Calendar cal = Calendar.getInstance();
        int curWeek = cal.get(Calendar.WEEK_OF_YEAR);
        int y = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        // In late December, Calendar can report week 1 of the next year. From March on, a week
        // number of 1 can only mean such a day, so week 53 is used to pair it with the current
        // year.
        if (month > Calendar.FEBRUARY && curWeek <= 1)
            curWeek = 53;
        Date[] out = DeviceUtils.getWeekRange(curWeek, y);
        if (offset != 0)
        {
            // The cast to long comes before the multiplication, so large offsets cannot overflow
            // int. The range ends are shifted in whole seconds, which drops their millisecond
            // part.
            long offsetNum = ((long) offset * 7 * 24 * 60 * 60);
            long s = out[0].getTime() / 1000;
            s += offsetNum;
            long e = out[1].getTime() / 1000;
            e += offsetNum;
            out[0] = new Date(s * 1000);
            out[1] = new Date(e * 1000);
        }
        return out;
    }

    /**
     * Entry point for a received push. The topic picks the parser: qsports uses parseSimple, ilife
     * or icareu use parse, and any other topic is ignored. System and info messages are accepted
     * even when the user is signed out; every other type needs a login. Any exception is
     * swallowed, including a non-numeric sender in queueMessage, so a bad push is simply dropped.
     */
    public static final void handlePushMessage(Context context, PushMessage msgObj)
    {
        try
        {
            String orgMessage = msgObj.getMessage();
            String serverTopic = msgObj.getTopic();
            GcmMessage message = null;
            if (serverTopic.indexOf("qsports") != -1)
            {
                message = GcmMessage.parseSimple(context, orgMessage);
            }
            else if ((serverTopic.indexOf("ilife") != -1) || (serverTopic.indexOf("icareu") != -1))
            {
                message = GcmMessage.parse(context, orgMessage);
            }
            else
            {
                return;
            }
            if (message == null)
                return;
            FitnessPalsSettings settings = FitnessPalsSettings.load(context);
            if ((message.type != GcmMessage.typeSystem) && (message.type != GcmMessage.typeInfo))
            {
                if (!settings.isLoggedIn())
                    return;
            }
            Intent intent = null;
            // System messages only raise a notification; they are neither queued nor broadcast.
            if (message.type == GcmMessage.typeSystem)
            {
                showNotification(context, message);
            }
            else
            {
                // Routing by type: info is queued, shown and broadcast; URL is only broadcast. Any
                // other type needs permission 16. After that check, the auth-dialog action is
                // broadcast without being stored, and every other action is queued, shown and
                // broadcast.
                if (message.type == GcmMessage.typeInfo)
                {
                    queueMessage(context, message);
                    showNotification(context, message);
                    intent = new Intent();
                    intent.setAction(PushReceiver.ACTION_RECEIVER);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setPackage(context.getPackageName());
                }
                else if (message.type == GcmMessage.typeUrl)
                {
                    intent = new Intent();
                    intent.setAction(PushReceiver.ACTION_RECEIVER);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setPackage(context.getPackageName());
                }
                else
                {
                    if (!settings.hasPermission(16))
                        return;
                    if (message.action.equals("BUTTON_ACTION_OPEN_AUTH_DLG"))
                    {
                        intent = new Intent();
                        intent.setAction(PushReceiver.ACTION_RECEIVER);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setPackage(context.getPackageName());
                    }
                    else
                    {
                        // The message is stored before it is shown or broadcast; a false return
                        // stops both.
                        if (!queueMessage(context, message))
                            return;
                        showNotification(context, message);
                        intent = new Intent();
                        intent.setAction(PushReceiver.ACTION_RECEIVER);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setPackage(context.getPackageName());
                    }
                }
                // Every branch that reaches this point has set intent. The original PushMessage is
                // attached as gcm-content and the broadcast goes only to this package.
                intent.putExtra("gcm-content", msgObj);
                context.sendBroadcast(intent);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * True only when the flag saved by saveLastActiveQsportClub is set and the user is still
     * logged in. Signing out therefore turns this off without clearing the flag.
     */
    public static boolean isQsportClubActive(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean lastState = pref.getBoolean("MA_KEY_LAST_ACTIVE_QSPORT_CLUB", false);
        boolean loggedIn = FitnessPalsSettings.load(context).isLoggedIn();
        return lastState && loggedIn;
    }

    public static boolean isFitLogEnabled(Context context)
    {
        return context.getString(R.string.title_activity_fit_log).equalsIgnoreCase("My Fit Log") ? false : false;
    }

    /**
     * Checks only that the file exists. The call to getPalsSubDir creates the folder as a side
     * effect.
     */
    public static boolean hasTeamLogo(Context context, String tag)
    {
        File dir = getPalsSubDir(context, "team_logo", tag);
        String path = dir.getPath() + "/logo.jpg";
        File file = new File(path);
        if (file.exists())
        {
            return true;
        }
        return false;
    }

    public static boolean hasPhotoSticker(Context context, long key)
    {
        return hasPhotoSticker(context, String.valueOf(key));
    }

    /**
     * Checks the path that StickerLoadTask and saveStickerFile write to. As with hasTeamLogo, the
     * folder is created even when the answer is false.
     */
    public static boolean hasPhotoSticker(Context context, String key)
    {
        File dir = getPalsSubDir(context, "photo_sticker", key);
        String path = dir.getPath() + "/sticker.jpg";
        File file = new File(path);
        if (file.exists())
        {
            return true;
        }
        return false;
    }

    /**
     * commit writes synchronously, so isQsportClubActive sees the new value right away.
     */
    public static void saveLastActiveQsportClub(Context context, boolean bNew)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("MA_KEY_LAST_ACTIVE_QSPORT_CLUB", bNew).commit();
    }

    /**
     * Sends an in-package broadcast to StatusReceiver.ACTION with an int status extra; syncSteps
     * sends 0 and syncWorkout sends 1.
     */
    public static void broadcastStatus(Context context, int status)
    {
        Intent outIntent = new Intent();
        outIntent.setAction(StatusReceiver.ACTION);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        outIntent.putExtras(bundle);
        context.sendBroadcast(outIntent);
    }

    /**
     * Each pass reloads all items through findPendingMessage and passes the key of a type-302
     * record from newMsg's sender to store.isSet. The loop stops as soon as no record from that
     * sender is returned.
     */
    public static final void clearPendingMessages(Context context, GcmMessage newMsg)
    {
        DataStore store = new DataStore(context);
        while (true)
        {
            EventRecord eventRecord = findPendingMessage(context, newMsg);
            if (eventRecord != null)
            {
                store.isSet(eventRecord.getDbKey());
            }
            else
            {
                break;
            }
        }
    }

    /**
     * Children go first because File.delete cannot remove a non-empty directory. The results of
     * delete are not checked.
     */
    private static void deleteRecursively(File file)
    {
        if (file.isDirectory())
        {
            for (File child : file.listFiles())
                deleteRecursively(child);
        }
        file.delete();
    }

    public static boolean deleteTeamLogo(Context context, long key)
    {
        return deleteTeamLogo(context, String.format("%d", key));
    }

    /**
     * Returns true whenever the cached logo file existed, whatever delete reports. The key folder
     * itself is kept.
     */
    public static boolean deleteTeamLogo(Context context, String key)
    {
        File dir = getPalsSubDir(context, "team_logo", key);
        String path = dir.getPath() + "/logo.jpg";
        File file = new File(path);
        if (file.exists())
        {
            file.delete();
            return true;
        }
        return false;
    }

    /**
     * Deletes only sticker.jpg and keeps the key folder; returns false when no sticker was cached.
     */
    public static boolean deletePhotoSticker(Context context, long key)
    {
        if (!hasPhotoSticker(context, key))
            return false;
        File dir = getPalsSubDir(context, "photo_sticker", String.valueOf(key));
        String path = dir.getPath() + "/sticker.jpg";
        File file = new File(path);
        if (file.exists())
        {
            file.delete();
            return true;
        }
        return false;
    }

    /**
     * Stores an empty string under the achievement key instead of removing the key.
     */
    private static void clearAchievementCache(Context context)
    {
        saveAchievementCache(context, null);
    }

    /**
     * Caches a login provider's icon at pals/<provider type name>/<provider name>/sticker.jpg, the
     * path loadStickerByType reads. The icon is written as a JPEG, read back through
     * decodeSampledBitmapWithRotation at 256x256 and written again, so the cached file is the
     * smaller copy. If that read fails, the first full-size JPEG stays. A null icon writes
     * nothing, though the folder is still created.
     */
    public static void saveStickerBitmaps(Context context, LoginProvider p)
    {
        File dir = getStickerDir(context, LoginProvider.typeName(p.type), p.name);
        if (p.icon != null)
        {
            String stickerFile = dir.getPath() + "/sticker.jpg";
            DeviceUtils.saveBitmapAsJpeg(stickerFile, p.icon);
            Bitmap roundBitmap = DeviceUtils.decodeSampledBitmapWithRotation(stickerFile, 256, 256);
            if (roundBitmap != null)
            {
                DeviceUtils.saveBitmapAsJpeg(stickerFile, roundBitmap);
            }
        }
    }

    /**
     * A null stats object stores an empty string, which is how clearAchievementCache resets the
     * entry. commit writes synchronously.
     */
    public static void saveAchievementCache(Context context, SportUserStats stats)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("KEY_ACHIEVEMENT_CACHE", stats != null ? stats.toJson() : "").commit();
    }

    /**
     * Copies in 1 KB chunks until read returns -1. A failure during copying still closes the
     * output and returns false, leaving a partial file. A failure opening the file also returns
     * false. The input stream is not closed here; closing it is left to the caller.
     */
    public static boolean copyStreamToFile(InputStream in, String path)
    {
        try
        {
            File file = new File(path);
            OutputStream out = new FileOutputStream(file);
            boolean copied = false;
            try
            {
                byte[] buffer = new byte[1024];
                while (true)
                {
                    int read = in.read(buffer);
                    if (read == -1)
                        break;
                    out.write(buffer, 0, read);
                }
                out.flush();
                copied = true;
            }
            catch (Exception e)
            {
            }
            out.close();
            return copied;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A requestCode of -1 starts the activity without expecting a result; any other value uses
     * startActivityForResult. The message is passed as its full JSON under the key message.
     */
    public static final void startFriendMessage(Activity activity, int requestCode, GcmMessage msg)
    {
        Intent intent = new Intent(activity, FriendMessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("message", msg.toFullJson());
        intent.putExtras(bundle);
        if (requestCode != -1)
            activity.startActivityForResult(intent, requestCode);
        else
            activity.startActivity(intent);
    }

    /**
     * Opens the same FriendMessageActivity, identified by uid and name instead of a message.
     */
    public static final void startFriendChat(Activity activity, int requestCode, String uid, String name)
    {
        Intent intent = new Intent(activity, FriendMessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("name", name);
        intent.putExtras(bundle);
        if (requestCode != -1)
            activity.startActivityForResult(intent, requestCode);
        else
            activity.startActivity(intent);
    }

    /**
     * Cancels notification id 198, the one showNotification uses for ordinary senders. Server
     * messages posted under 199 stay.
     */
    public static final void cancelNotification(Context context)
    {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(198);
    }

    /**
     * Sets the action ACTION_OPEN_FROM_ACT, which differs from ACTION_OPEN_FROM_SERVER_MSG set by
     * showNotification, so the two kinds of launch carry different actions.
     */
    public static final void startMessageDialog(Activity activity, int requestCode, GcmMessage msg)
    {
        Intent intent = new Intent(activity, MessageDialogActivity.class);
        intent.setAction("ACTION_OPEN_FROM_ACT");
        Bundle bundle = new Bundle();
        bundle.putString("message", msg.toFullJson());
        intent.putExtras(bundle);
        if (requestCode != -1)
            activity.startActivityForResult(intent, requestCode);
        else
            activity.startActivity(intent);
    }

    /**
     * msgId is parsed as a long and used as the single sender passed to deleteMessagesForUsers. A
     * non-numeric value throws NumberFormatException.
     */
    public static final void removeMessagesFromUser(Context context, String uid, String msgId)
    {
        deleteMessagesForUsers(context, uid, new long[] { Long.valueOf(msgId) });
    }

    /**
     * msg may be null; the activity then starts with an empty bundle.
     */
    public static final void startFriendManagement(Activity activity, int requestCode, GcmMessage msg)
    {
        Intent intent = new Intent(activity, FriendManagementActivity.class);
        Bundle bundle = new Bundle();
        if (msg != null)
            bundle.putString("message", msg.toFullJson());
        intent.putExtras(bundle);
        if (requestCode != -1)
            activity.startActivityForResult(intent, requestCode);
        else
            activity.startActivity(intent);
    }

    /**
     * For each sender, fetches the logs stored between uid and that sender from time 0 up to the
     * current second, and removes each one by id. uid must be a decimal number, or Long.valueOf
     * throws at the first sender before anything is removed.
     */
    public static final void deleteMessagesForUsers(Context context, String uid, long[] senders)
    {
        DataStore store = new DataStore(context);
        for (int i = 0; i < senders.length; i++)
        {
            long e = System.currentTimeMillis() / 1000;
            ArrayList<MessageRecord> messages = store.getLogs(Long.valueOf(uid), senders[i], 0, e);
            if (messages != null)
            {
                for (int j = 0; j < messages.size(); j++)
                    store.removeItem(messages.get(j).getId());
            }
        }
    }

    /**
     * Scans every stored item in order and returns the first type-302 record whose stored JSON
     * parses and has the same sender uid, compared ignoring case. A record for which parseFull
     * returns null is skipped.
     */
    private static final EventRecord findPendingMessage(Context context, GcmMessage target)
    {
        DataStore store = new DataStore(context);
        ArrayList<EventRecord> allItems = store.getAllItems();
        if (allItems != null)
        {
            for (int i = 0; i < allItems.size(); i++)
            {
                EventRecord record = allItems.get(i);
                if (record.getType() == 302)
                {
                    GcmMessage old = GcmMessage.parseFull(context, record.getTextValue());
                    if (old != null && old.fromUid.equalsIgnoreCase(target.fromUid))
                        return record;
                }
            }
        }
        return null;
    }

    /**
     * Stores msg as a pending type-302 EventRecord stamped with the current second. A negative
     * sender uid, such as the server senders -1 and -2, always gets a new record with count 1 and
     * no message log. For any other sender, the earlier pending record from that uid is passed to
     * isSet and a record with a count one higher is added; for example, a third message from uid
     * 42 gives count 3. The message also goes into the log through toRecords(context, false).
     */
    private static final boolean queueMessage(Context context, GcmMessage msg)
    {
        if (msg == null)
            return false;
        DataStore store = new DataStore(context);
        if (Integer.valueOf(msg.fromUid) < 0)
        {
            EventRecord record = new EventRecord(System.currentTimeMillis() / 1000, 302, 1/*count*/);
            record.setTextValue(msg.toFullJson());
            store.addItem(record);
        }
        else
        {
            EventRecord oldRecord = findPendingMessage(context, msg);
            EventRecord newRecord = null;
            if (oldRecord == null)
            {
                newRecord = new EventRecord(System.currentTimeMillis() / 1000, 302, 1/*count*/);
            }
            else
            {
                long count = oldRecord.getLongValue();
                count++;
                store.isSet(oldRecord.getDbKey());
                newRecord = new EventRecord(System.currentTimeMillis() / 1000, 302, count);
            }
            newRecord.setTextValue(msg.toFullJson());
            store.addItem(newRecord);
            ArrayList<MessageRecord> records = msg.toRecords(context, false);
            for (int i = 0; i < records.size(); i++)
                store.addRecord(records.get(i));
        }
        return true;
    }

    /**
     * Does nothing without a network connection. When ServerCheckTask reports 0, the current
     * second is saved as the last upload time; any other result changes nothing.
     */
    public static void fetchAchievements(final Context context)
    {
        if (!CommonUtils.isNetworkConnected(context))
            return;
        AsyncTask<String, Void, Integer> task = new ServerCheckTask(context, new ServerCheckTask.CheckListener()
        {
            @Override
            public void onResult(int gcmResult)
            {
                if (gcmResult == 0)
                {
                    AppUsage.recordUploadTime(context, System.currentTimeMillis() / 1000);
                }
            }
        });
        // From API 11 on, execute runs tasks one at a time on a serial executor. Naming the thread
        // pool lets this check run alongside other tasks.
        if (Build.VERSION.SDK_INT >= 11)
        {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        else
        {
            task.execute("");
        }
    }

    /**
     * Reads what saveStickerBitmaps wrote for this provider type and key, sampled to about
     * 256x256. Unlike the other loaders, it has no fallback and returns null when the file is
     * missing.
     */
    public static Bitmap loadStickerByType(Context context, int type, String key)
    {
        File dir = getStickerDir(context, LoginProvider.typeName(type), key);
        String path = dir.getPath() + "/sticker.jpg";
        File file = new File(path);
        Bitmap out = null;
        if (file.exists())
        {
            out = DeviceUtils.decodeSampledBitmap(path, 256, 256);
        }
        return out;
    }

    /**
     * Runs StepSyncTask only when online and logged in. Whatever the result code, the leaderboard
     * is saved when the competition type is steps, and status 0 is broadcast to
     * StatusReceiver.ACTION listeners.
     */
    public static void syncSteps(final Context context)
    {
        if (!CommonUtils.isNetworkConnected(context))
            return;
        FitnessPalsSettings settings = FitnessPalsSettings.load(context);
        if (!settings.isLoggedIn()) return;
        AsyncTask<String, Void, Integer> task = new StepSyncTask(context, new StepSyncTask.SyncCallback()
        {
            @Override
            public void onSyncFinished(int resultCode)
            {
                if (getStatType(context).equals("steps"))
                    LeaderboardStore.saveAll(context);
                broadcastStatus(context, 0);
            }
        });
        if (Build.VERSION.SDK_INT >= 11)
        {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        else
        {
            task.execute("");
        }
    }

    /**
     * Builds and creates pals/<type>/<key>. Unlike getPalsSubDir, it does not check key before
     * appending it.
     */
    public static File getStickerDir(Context context, String type, String key)
    {
        File dir = getPalsDir(context);
        String path = dir.getPath() + "/" + type;
        dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();
        path = dir.getPath() + "/" + key;
        dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Same pattern as syncSteps, using UploadActivityTask: the leaderboard is saved when the
     * competition type is distance or calories, and status 1 is broadcast.
     */
    public static void syncWorkout(final Context context)
    {
        if (!CommonUtils.isNetworkConnected(context))
            return;
        FitnessPalsSettings settings = FitnessPalsSettings.load(context);
        if (!settings.isLoggedIn()) return;
        AsyncTask<String, Void, Integer> task = new UploadActivityTask(context, new UploadActivityTask.ResultCallback()
        {
            @Override
            public void onResult(int resultCode)
            {
                String tp = getStatType(context);
                if (tp.equals("distance") || tp.equals("calories"))
                    LeaderboardStore.saveAll(context);
                broadcastStatus(context, 1);
            }
        });
        if (Build.VERSION.SDK_INT >= 11)
        {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        else
        {
            task.execute("");
        }
    }

    /**
     * Loads the settings again on each call, so syncSteps and syncWorkout compare against the
     * current competition type.
     */
    public static String getStatType(Context context)
    {
        FitnessPalsSettings settings = FitnessPalsSettings.load(context);
        return settings.competitionType;
    }

    /**
     * Maps steps to daily and every other type, such as distance or calories, to workout. A null
     * type throws NullPointerException.
     */
    public static String toStatCategory(String type)
    {
        String category = "workout";
        if (type.equals("steps"))
            category = "daily";
        return category;
    }

    /**
     * Context.getDir returns the app-private pals folder and creates it if needed. The exists
     * check repeats that guard.
     */
    public static File getPalsDir(Context context)
    {
        iLifeApp _app = (iLifeApp) context.getApplicationContext();
        File dir = context.getDir("pals", Context.MODE_PRIVATE);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * The 62 ASCII letters and digits that both key listeners accept; NumberKeyListener drops any
     * other typed character.
     */
    private static final char[] ALPHANUMERIC = ("abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "0123456789").toCharArray();

    /**
     * Lets only ASCII letters and digits through and reports the field as plain text input.
     */
    public static KeyListener createAlphanumericKeyListener()
    {
        return new NumberKeyListener()
        {
            @Override
            protected char[] getAcceptedChars()
            {
                return ALPHANUMERIC;
            }

            @Override
            public int getInputType()
            {
                return InputType.TYPE_CLASS_TEXT;
            }
        };
    }

    /** Letters and digits, as createAlphanumericKeyListener takes them, typed as a password. */
    public static KeyListener getPasswordKeyListener()
    {
        return new NumberKeyListener()
        {
            @Override
            protected char[] getAcceptedChars()
            {
                return ALPHANUMERIC;
            }

            @Override
            public int getInputType()
            {
                // OR-ing the password variation onto TYPE_CLASS_TEXT keeps the text class while
                // marking the field as a password.
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
        };
    }

    /**
     * Maps a full type name to the short label at the same index in the parallel resource array,
     * so both arrays must list the same types in the same order. A null or unknown name gets the
     * fitlog_other label.
     */
    public static String translateTypeName(Context ctx, final String typeName)
    {
        String[] f = ctx.getResources().getStringArray(R.array.fitlog_type_filters);
        String[] t = ctx.getResources().getStringArray(R.array.fitlog_type_filters_short);
        for (int i = 0; i < f.length; i++)
            if (TextUtils.equals(typeName, f[i]))
                return t[i];
        return ctx.getString(R.string.fitlog_other);
    }

    /**
     * Reads one string in a chosen language without changing the locale the app uses. The code
     * picks a Locale; rCN, rTW and rTH map to Simplified Chinese, Traditional Chinese and th_TH,
     * and any unlisted code, such as en, falls back to Locale.US. A separate Resources object is
     * built from the app assets, the current display metrics and the copied Configuration, and the
     * string is read from it.
     */
    public static String getStringInLocale(Context context, String langCode, int stringResName)
    {
        Configuration refConf = context.getResources().getConfiguration();
        // The Configuration is copied, so changing its locale leaves the one in use untouched.
        Configuration curConf = new Configuration(refConf);
        Locale sLocale = curConf.locale;

        curConf.locale = langCode.equals("de") ? Locale.GERMAN
                : langCode
                        .equals("es") ? new Locale("es", "ES")
                                : langCode.equals("fr") ? Locale.FRANCE : langCode.equals("it") ? Locale.ITALY : langCode.equals("ja") ? Locale.JAPAN
                                        : langCode.equals("ko") ? Locale.KOREA
                                                : langCode.equals("nl") ? new Locale("nl", "NL")
                                                        : langCode.equals("ru") ? new Locale("ru", "RU")
                                                                : langCode.equals("rCN") ? Locale.SIMPLIFIED_CHINESE
                                                                        : langCode.equals("rTW") ? Locale.TRADITIONAL_CHINESE
                                                                                : langCode.equals("rTH") ? new Locale("th", "TH")
                                                                                        : langCode.equals("pl") ? new Locale("pl", "PL")
                                                                                                : langCode
                                                                                                        .equals("vi") ? new Locale("vi", "VI")
                                                                                                                : langCode
                                                                                                                        .equals("hr")
                                                                                                                                ? new Locale("hr",
                                                                                                                                        "HR")
                                                                                                                                : langCode.equals("sk")
                                                                                                                                        ? new Locale(
                                                                                                                                                "sk",
                                                                                                                                                "SK")
                                                                                                                                        : langCode.equals("cs")
                                                                                                                                                ? new Locale(
                                                                                                                                                        "cs",
                                                                                                                                                        "CS")
                                                                                                                                                : Locale.US;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        Resources newEnglishResources = new Resources(context.getAssets(), metrics, curConf);
        String out = newEnglishResources.getString(stringResName);

        curConf.locale = sLocale;
        new Resources(context.getAssets(), metrics, curConf);
        return out;
    }

    /**
     * FEMALE becomes 0 and MALE becomes 1, the codes that getPlaceholderAvatar and getGender use.
     * Any other value, including null, becomes -1.
     */
    public static int toGenderCode(Gender g)
    {
        return g == Gender.FEMALE ? 0 : (g == Gender.MALE ? 1 : -1);
    }

    /**
     * Returns 0 or 1 unchanged. For -1, 2 or any code missing from the table, it falls back to the
     * watch profile: a profile gender of male, in any letter case, gives 1, and anything else
     * gives 0. Example: _gender 2 matches the fourth row, whose mapped value 2 triggers the
     * profile lookup; _gender 7 matches no row and does the same.
     */
    public static int getGender(Context context, int _gender)
    {
        int[][] mapping = new int[][] {
            { -1, -1 },
            { 0, 0 },
            { 1, 1 },
            { 2, 2 },
        };
        int gender = -1;
        int i = 0;
        for (; i < mapping.length; i++)
        {
            if (_gender == mapping[i][0])
            {
                gender = i;
                break;
            }
        }
        if (gender == -1 || mapping[gender][1] == -1 || mapping[gender][1] == 2)
        {
            WatchSettings settings = WatchSettings.getInstance(context);
            settings.getProfileGender();
            gender = settings.getProfileGender().equalsIgnoreCase("male") ? 1 : 0;
        }
        else
        {
            return mapping[gender][1];
        }
        return gender;
    }

    /**
     * Reads the cached logo that TeamLogoLoadTask or saveTeamLogo wrote under team_logo/<key>. A
     * missing or undecodable file gives the default team logo instead, and the result is rounded
     * in either case.
     */
    public static Bitmap loadTeamLogo(Context context, String key)
    {
        File dir = getPalsSubDir(context, "team_logo", key);
        String path = dir.getPath() + "/logo.jpg";
        File file = new File(path);
        Bitmap out = null;
        if (file.exists())
        {
            out = BitmapFactory.decodeFile(path);
        }
        if (out == null)
            return getDefaultTeamLogo(context);
        return DeviceUtils.roundBitmapCorners(out, out.getWidth());
    }

    /**
     * Builds pals/<subName>/<childName> and creates each missing folder. A null or empty childName
     * returns the subName folder itself. Because the has, load, save and delete helpers all go
     * through here, just checking for a file leaves its key folder behind.
     */
    public static File getPalsSubDir(Context context, String subName, String childName)
    {
        File dir = getPalsDir(context);
        String path = dir.getPath() + "/" + subName;
        dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();
        if (childName != null && !childName.isEmpty())
        {
            path = dir.getPath() + "/" + childName;
            dir = new File(path);
            if (!dir.exists())
                dir.mkdirs();
            return dir;
        }
        return dir;
    }

    /**
     * Uses the temp folder of the external app directory when ext_dir is true, otherwise the
     * private temp folder. The file is named after the current millisecond, such as <millis>.png
     * for ext png. Only the folder is created; the file itself is not.
     */
    private static String getTempFilePath(Context context, String ext, boolean ext_dir)
    {
        iLifeApp _app = (iLifeApp) context.getApplicationContext();
        File tempDir = null;
        if (ext_dir)
            tempDir = new File(iLifeApp.getAppDirectory(true), "temp");
        else
            tempDir = context.getDir("temp", Context.MODE_PRIVATE);
        if (!tempDir.exists())
            tempDir.mkdirs();
        return String.format("%s/%d.%s", tempDir.getPath(), System.currentTimeMillis(), ext);
    }

    public static String getTempFile(Context context, String ext)
    {
        return getTempFilePath(context, ext, false);
    }

    public static String getTempFile(Context context, String ext, boolean ext_dir)
    {
        return getTempFilePath(context, ext, ext_dir);
    }

    /**
     * With keepExisting true, an existing logo is kept and null is returned. Otherwise the bitmap
     * is written as a JPEG and its path is returned, or null when saveBitmapAsJpeg reports a
     * failure.
     */
    public static String saveTeamLogo(Context context, Bitmap bmp, String key, boolean keepExisting)
    {
        File dir = getPalsSubDir(context, "team_logo", key);
        String path = dir.getPath() + "/logo.jpg";
        File file = new File(path);
        if (!keepExisting || !file.exists())
        {
            if (DeviceUtils.saveBitmapAsJpeg(path, bmp))
                return path;
        }
        return null;
    }

    /**
     * Same rule as saveTeamLogo, for photo_sticker/<key>/sticker.jpg.
     */
    public static String saveStickerFile(Context context, Bitmap bmp, String key, boolean keepExisting)
    {
        File dir = getPalsSubDir(context, "photo_sticker", key);
        String path = dir.getPath() + "/sticker.jpg";
        File file = new File(path);
        if (!keepExisting || !file.exists())
        {
            if (DeviceUtils.saveBitmapAsJpeg(path, bmp))
                return path;
        }
        return null;
    }

    public static String saveTeamLogo(Context context, Bitmap bmp, long key, boolean keepExisting)
    {
        return saveTeamLogo(context, bmp, String.valueOf(key), keepExisting);
    }

    public static void removeTeamLogo(Context context, long key)
    {
        deleteTeamLogo(context, key);
    }

    /**
     * Sends the localized team-invite text to each target uid as one event-type GcmMessage from
     * the logged-in user. It carries the team-manage action, which showNotification routes to
     * QSportClubTeamManageActivity. A null or empty array sends nothing. The task has no callback,
     * so on success the only local effect is the stored copy.
     */
    public static void sendTeamInvite(Context context, long[] targets)
    {
        if (targets == null)
            return;
        FitnessPalsSettings settings = FitnessPalsSettings.load(context);
        ArrayList<String> arr = new ArrayList<String>();
        for (int i = 0; i < targets.length; i++)
        {
            arr.add(String.valueOf(targets[i]));
        }
        String text = context.getString(R.string.cb_anonymous_team_push_invite);
        if (arr.size() > 0)
        {
            GcmMessage msg = new GcmMessage(System.currentTimeMillis() / 1000, settings.userId, arr,
                    settings.userName, settings.picUrl, settings.gender,
                    text, "BUTTON_ACTION_OPEN_TEAM_MANAGE_ACT");
            msg.type = GcmMessage.typeEvent;
            AsyncTask<String, Void, Integer> task = new SendMessageTask(context, null);
            if (Build.VERSION.SDK_INT >= 11)
            {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg.toFullJson());
            }
            else
            {
                task.execute(msg.toFullJson());
            }
        }
    }

    /**
     * Sends message to every friend in FriendCache, but only when the user is logged in and at
     * least one friend is cached. type sets the message type, and a preDef of -1 leaves the
     * predefined message unset.
     */
    @SuppressWarnings("deprecation")
    public static void sendMessageToPals(Context context, String message, int type, int preDef)
    {
        FitnessPalsSettings settings = FitnessPalsSettings.load(context);
        if (!settings.isLoggedIn()) return;
        ArrayList<String> arr = new ArrayList<String>();
        FriendCache cache = FriendCache.load(context);
        for (int i = 0; i < cache.size(); i++)
        {
            arr.add(String.valueOf(cache.get(i).userId));
        }
        if (arr.size() > 0)
        {
            GcmMessage msg = new GcmMessage(System.currentTimeMillis() / 1000, settings.userId, arr,
                    settings.userName, settings.picUrl, settings.gender,
                    message, "BUTTON_ACTION_OPEN_MSG_ACT");
            msg.type = type;
            if (preDef != -1)
                msg.setPreDef(preDef);
            AsyncTask<String, Void, Integer> task = new SendMessageTask(context, null);
            if (Build.VERSION.SDK_INT >= 11)
            {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg.toFullJson());
            }
            else
            {
                task.execute(msg.toFullJson());
            }
        }
    }

    /**
     * Offset of the default time zone at the current moment, daylight saving included. A zone two
     * hours ahead of UTC gives 7200; one five hours behind gives -18000.
     */
    public static long getTimezoneOffsetSeconds()
    {
        TimeZone timeZone = TimeZone.getDefault();
        long current = new Date().getTime();
        return (timeZone.getOffset(current) / 1000);
    }

    /**
     * Start and end of the current local day, 00:00:00 to 23:59:59, built by resetting the fields
     * of one Date in the default time zone.
     */
    @SuppressWarnings("deprecation")
    public static Date[] getTodayRange()
    {
        Date d = new Date(System.currentTimeMillis());
        d.setHours(0);
        d.setMinutes(0);
        d.setSeconds(0);
        long start = d.getTime();
        d.setHours(23);
        d.setMinutes(59);
        d.setSeconds(59);
        long end = d.getTime();
        return new Date[] { new Date(start), new Date(end) };
    }

    /**
     * Resets all pals state. The pals folder is deleted first. While the settings still report a
     * login, the user's stored data is removed by id, and a non-numeric id is swallowed by the
     * catch. After logout, the friend, leaderboard, team, icon and achievement caches, pending
     * messages, upload time, alerts and care list are reset, and an EventRecord of type 99 is
     * broadcast through EventLoggerService.
     */
    public static void clearAllCaches(Context context)
    {
        File palsCache = PalsHelper.getPalsDir(context);
        deleteRecursively(palsCache);
        FitnessPalsSettings settings = FitnessPalsSettings.load(context);
        if (settings.isLoggedIn())
        {
            DataStore store = new DataStore(context);
            try
            {
                store.removeOlder(Long.valueOf(settings.userId));
                store.removeById(Long.valueOf(settings.userId));
            }
            catch (Exception e)
            {
            }
        }
        FitnessPalsSettings.logout(context, true);
        FriendCache.clearAll(context);
        FitnessAnchor.resetAll(context);
        LeaderboardStore.saveAll(context);
        PalsHelper.removeExpiredMessages(context);
        TeamInfoCache.clear(context);
        IconCache.clearCache(context);
        PalsHelper.clearAchievementCache(context);
        FitnessPalsSettings.resetUploadTime(context);
        HealthSyncRecord.syncAll(new DataStore(context), 0, System.currentTimeMillis() / 1000);
        StatusAlertTask.cancelAlerts(context);
        CareUserList.clear(context);
        EventRecord eventRecord = new EventRecord();
        eventRecord.setType(99L);
        EventLoggerService.sendEventBroadcast(context, eventRecord);
    }

    /**
     * Passes every stored record of type 302 (the pending messages that queueMessage writes) or
     * type 106 to store.isSet, whatever its age.
     */
    public static void removeExpiredMessages(Context context)
    {
        DataStore store = new DataStore(context);
        ArrayList<EventRecord> allItems = store.getAllItems();
        if (allItems != null)
        {
            for (int i = 0; i < allItems.size(); i++)
            {
                EventRecord record = allItems.get(i);
                if (record.getType() == 302 || record.getType() == 106)
                {
                    store.isSet(record.getDbKey());
                }
            }
        }
    }

    /**
     * Removes the data stored for orgUid, then the message log between orgUid and the logged-in
     * user through removeMessagesFromUser, which parses settings.userId as the sender.
     */
    public static void removeUserMessages(Context context, long orgUid)
    {
        DataStore store = new DataStore(context);
        store.removeOlder(orgUid);
        store.removeById(orgUid);
        FitnessPalsSettings settings = FitnessPalsSettings.load(context);
        removeMessagesFromUser(context, String.valueOf(orgUid), settings.userId);
    }

    /**
     * Posts a notification for msg and picks its target by sender uid. Uids -1 and -2 are server
     * messages: they open MessageDialogActivity with ACTION_OPEN_FROM_SERVER_MSG under id 199, and
     * -2 shows msg.title when it is non-empty. Any other uid opens team management for the
     * team-manage action, or FriendMessageActivity otherwise, under id 198, which
     * cancelNotification clears. A new post replaces the previous notification with the same id.
     * Exceptions, including a non-numeric fromUid, are swallowed, and no notification appears.
     */
    public static void showNotification(Context context, GcmMessage msg)
    {
        try
        {
            long uid = Long.valueOf(msg.fromUid);
            Intent intent = null;
            if (uid == -1)
            {
                intent = new Intent(context, MessageDialogActivity.class);
                intent.setAction("ACTION_OPEN_FROM_SERVER_MSG");
                Bundle bundle = new Bundle();
                bundle.putString("message", msg.toFullJson());
                intent.putExtras(bundle);
                String ticker = String.format("%s : %s", msg.userName, msg.message);

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder mBuilder = new Notification.Builder(context);

                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                // The sender's sticker or fallback icon becomes the large icon. Low, medium and
                // high density screens get 96 pixels, extra-high density gets 128, and other
                // densities keep the decoded size.
                Bitmap scaledBM = loadStickerBitmap(context, msg.fromUid, msg.userGender);
                int density = context.getResources().getDisplayMetrics().densityDpi;
                if ((density == DisplayMetrics.DENSITY_LOW) || (density == DisplayMetrics.DENSITY_MEDIUM) || (density == DisplayMetrics.DENSITY_HIGH))
                {
                    scaledBM = DeviceUtils.scaleBitmap(scaledBM, 96, 96);
                }
                else if (density == DisplayMetrics.DENSITY_XHIGH)
                {
                    scaledBM = DeviceUtils.scaleBitmap(scaledBM, 128, 128);
                }
                DeviceUtils.roundBitmapCorners(scaledBM, scaledBM.getWidth());
                mBuilder
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(DeviceUtils.getSmallIconRes())
                        .setLargeIcon(scaledBM)
                        .setTicker(ticker)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle(msg.userName)
                        .setContentText(msg.message);
                if (Build.VERSION.SDK_INT >= 21)
                    mBuilder.setColor(Color.parseColor("#0163BC"));

                // This notification is built before the channel id is set. On Android O and later
                // it is replaced by a rebuild, so these sound, light and vibration default flags
                // apply only below O; from O on, the channel's light and vibration settings apply
                // instead.
                Notification notification = mBuilder.getNotification();
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                notification.defaults |= Notification.DEFAULT_VIBRATE;

                // Creating the channel on every call is allowed: a call with an existing id
                // updates the channel's name and description, here the sender name and the message
                // text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    mBuilder.setChannelId("CHANNEL_ID_PALS");
                    NotificationChannel channel = new NotificationChannel("CHANNEL_ID_PALS", msg.userName, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setDescription(msg.message);
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    mNotificationManager.createNotificationChannel(channel);
                    notification = mBuilder.build();
                    mNotificationManager.notify(199, notification);
                }
                else
                    mNotificationManager.notify(199, notification);
            }
            else if (uid == -2)
            {
                intent = new Intent(context, MessageDialogActivity.class);
                intent.setAction("ACTION_OPEN_FROM_SERVER_MSG");
                Bundle bundle = new Bundle();
                bundle.putString("message", msg.toFullJson());
                intent.putExtras(bundle);
                String ticker = String.format("%s : %s", msg.userName, msg.message);

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder mBuilder = new Notification.Builder(context);

                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                Bitmap scaledBM = loadStickerBitmap(context, msg.fromUid, msg.userGender);
                int density = context.getResources().getDisplayMetrics().densityDpi;
                if ((density == DisplayMetrics.DENSITY_LOW) || (density == DisplayMetrics.DENSITY_MEDIUM) || (density == DisplayMetrics.DENSITY_HIGH))
                {
                    scaledBM = DeviceUtils.scaleBitmap(scaledBM, 96, 96);
                }
                else if (density == DisplayMetrics.DENSITY_XHIGH)
                {
                    scaledBM = DeviceUtils.scaleBitmap(scaledBM, 128, 128);
                }
                DeviceUtils.roundBitmapCorners(scaledBM, scaledBM.getWidth());
                mBuilder
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(DeviceUtils.getSmallIconRes())
                        .setLargeIcon(scaledBM)
                        .setTicker(ticker)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle(msg.title.length() > 0 ? msg.title : msg.userName)
                        .setContentText(msg.message);
                if (Build.VERSION.SDK_INT >= 21)
                    mBuilder.setColor(Color.parseColor("#0163BC"));

                Notification notification = mBuilder.getNotification();
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                notification.defaults |= Notification.DEFAULT_VIBRATE;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    mBuilder.setChannelId("CHANNEL_ID_PALS");
                    NotificationChannel channel = new NotificationChannel("CHANNEL_ID_PALS", msg.title.length() > 0 ? msg.title : msg.userName,
                            NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setDescription(msg.message);
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    mNotificationManager.createNotificationChannel(channel);
                    notification = mBuilder.build();
                    mNotificationManager.notify(199, notification);
                }
                else
                    mNotificationManager.notify(199, notification);

            }
            else
            {
                // The team-manage action, as sent by sendTeamInvite, opens the team screen on page
                // 0 with the sender's uid. Any other action opens the chat with the full message
                // JSON.
                if (msg.action.equalsIgnoreCase("BUTTON_ACTION_OPEN_TEAM_MANAGE_ACT"))
                {
                    intent = new Intent(context, QSportClubTeamManageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("def_page", 0);
                    bundle.putString("fromUid", String.valueOf(uid));
                    intent.putExtras(bundle);
                }
                else
                {
                    intent = new Intent(context, FriendMessageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("message", msg.toFullJson());
                    intent.putExtras(bundle);
                }
                String ticker = String.format("%s : %s", msg.userName, msg.message);

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder mBuilder = new Notification.Builder(context);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                Bitmap scaledBM = loadStickerBitmap(context, msg.fromUid, msg.userGender);
                int density = context.getResources().getDisplayMetrics().densityDpi;
                if ((density == DisplayMetrics.DENSITY_LOW) || (density == DisplayMetrics.DENSITY_MEDIUM) || (density == DisplayMetrics.DENSITY_HIGH))
                {
                    scaledBM = DeviceUtils.scaleBitmap(scaledBM, 96, 96);
                }
                else if (density == DisplayMetrics.DENSITY_XHIGH)
                {
                    scaledBM = DeviceUtils.scaleBitmap(scaledBM, 128, 128);
                }
                DeviceUtils.roundBitmapCorners(scaledBM, scaledBM.getWidth());
                mBuilder
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(DeviceUtils.getSmallIconRes())
                        .setLargeIcon(scaledBM)
                        .setTicker(ticker)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle(msg.userName)
                        .setContentText(msg.message);
                if (Build.VERSION.SDK_INT >= 21)
                    mBuilder.setColor(Color.parseColor("#0163BC"));

                Notification notification = mBuilder.getNotification();
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                notification.defaults |= Notification.DEFAULT_VIBRATE;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    mBuilder.setChannelId("CHANNEL_ID_PALS");
                    NotificationChannel channel = new NotificationChannel("CHANNEL_ID_PALS", msg.userName, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setDescription(msg.message);
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    mNotificationManager.createNotificationChannel(channel);
                    notification = mBuilder.build();
                    mNotificationManager.notify(198, notification);
                }
                else
                    mNotificationManager.notify(198, notification);

            }
        }
        catch (Exception e)
        {
        }
    }

}
