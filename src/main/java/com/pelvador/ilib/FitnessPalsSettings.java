/*
 * Keeps the signed-in user's profile in default SharedPreferences and builds, parses and sends
 * JSON messages to other users through UserApiRequest. The settings object is written by toJson
 * and read by parseJson under one preference key; CommonUtils.encrypt and CommonUtils.decrypt wrap
 * the JSON, and plain JSON is used whenever they give nothing. The send helpers first call
 * isLoggedIn, build a GcmMessage, serialize it with toFullJson and hand that string to a
 * SendGcmTask. SendGcmTask parses it back, posts the payload, reports a status to a weakly held
 * callback and can store MessageRecords. startSync runs StatusAlertTask, then TokenSyncTask
 * followed by DataSyncTask, and tracks them in static fields that also block overlapping runs;
 * cancelTasks clears those fields.
 */
package com.pelvador.ilib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import app.util.CommonUtils;

import app.log.Logger;

import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.net.v2.ByteXor;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.storage.BlobStore;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.EventRecord;
import com.pelvador.ilib.storage.MessageRecord;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fitnesspal settings
 */
public class FitnessPalsSettings
{
    private static final String logTag = "f";

    /**
     * Written as "ver"; parseJson overwrites it only when the stored JSON has that key, so older
     * data keeps the default of 1.
     */
    public int version = 1;

    public String userId = "";                          // UID
    public int accountType = 0;                         // login provider
    public String userName = "";                        // User Name
    public String email = "";                           // user email
    public String picUrl = "";                          // profile picture url
    public String password = "";                        // password
    public String thirdPartyId = "";                    // 3rd party account id (facebook/google...)
    public int gender = 0;                              // 0: female, 1:male
    /**
     * Bit mask tested by hasPermission; the default 23 is 10111 in binary.
     */
    public int sharingPermission = 23;                  // the permission bits
    public String competitionType = "steps";            // competition type, e.g. steps
    public String nickname = "";                        // user define nickname, use "" as default
    public String whatsUp = "";                         // what's up
    public String personalUrl = "";                     // personal url
    public String region = "";                          // region of account
    public String quickAccount = "";                    // quick account id
    public String quickPwd = "";                        // quick account password

    /**
     * Any value other than 0 or 1 maps to UNKNOWN; for example, toGender(2) gives UNKNOWN.
     */
    public static ByteXor.Gender toGender(int gender)
    {
        return (gender == 0)? ByteXor.Gender.FEMALE: ((gender == 1)? ByteXor.Gender.MALE: ByteXor.Gender.UNKNOWN);
    }

    /**
     * Twelve string resource ids indexed by a message's preDef value, with -1 marking an unset
     * slot that parseFull skips. The array reference is final, but setEmojiResIds replaces its
     * contents.
     */
    public static final int[] emojiResIds = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    /**
     * Null until setLookupTable is called; startSync passes the current reference to each new
     * StatusAlertTask.
     */
    private static HashMap<Long, String[]> lookupTable = null;

    /**
     * Copies element by element into the fixed array. A null array or one whose length is not 12
     * is ignored without notice, and the previous ids stay in place.
     */
    public static void setEmojiResIds(int[] resIds) {
        if (resIds == null)
            return;

        if (resIds.length != emojiResIds.length) {
            return;
        }

        for (int i = 0; i < resIds.length; i++)
            emojiResIds[i] = resIds[i];
    }

    /**
     * Stores the caller's map reference as is; only StatusAlertTasks created after this call
     * receive it.
     */
    public static void setLookupTable(HashMap<Long, String[]> table) {
        lookupTable = table;
    }

    public static class LoginProvider {
        public String name;
        public int    type;
        public Bitmap icon;

        public LoginProvider(String name, int type, Bitmap icon) {
            this.name = name;
            this.type = type;
            this.icon = icon;
        }

        /**
         * Codes 1 to 3 have names; every other value, including 0, the default accountType, gives
         * "unknown".
         */
        public static String typeName(int type) {
            switch (type) {
            case 1: return "mobileaction";
            case 2: return "fb";
            case 3: return "google";
            }
            return "unknown";
        }
    }

    /**
     * Sends one GcmMessage, given as full JSON in strings[0], through UserApiRequest.sendMessages.
     * Status codes: 10 is the starting value, 9 means the message could not be parsed or turned
     * into a payload, 0 means the server returned result 0, and anything else is an ApiResponse
     * error code.
     */
    public static class SendGcmTask extends AsyncTask<String, Void, Integer> {

        /**
         * Both hooks are empty, so a subclass overrides only the one it needs. They are
         * package-private, so an override only takes effect from a class in this package.
         */
        public abstract static class SendCallback {
            void onDone(long errorCode) {}
            void onDoneWithPayload(Context context, long errorCode, Object payload) {}
        }

        /**
         * Weak references let the context and callback be collected while the task runs; if either
         * is gone, onPostExecute skips the work that needs it.
         */
        private WeakReference<Context> contextRef = null;
        private WeakReference<SendCallback> callbackRef = null;
        /**
         * A non-null payload routes the result to onDoneWithPayload, which receives this same
         * object back.
         */
        private Object payload = null;
        /**
         * Held per task, so each SendGcmTask keeps its own status. onPostExecute reports this
         * field, not its own return value.
         */
        private int lastStatus = 0;
        /**
         * Only the two-argument constructor leaves this true; it alone lets onPostExecute set the
         * delivery status and store records.
         */
        private boolean showResult = true;
        private JSONObject notification = null;
        /**
         * Set in doInBackground and read in onPostExecute; it stays null when parsing fails, and
         * onPostExecute then stops after the callback.
         */
        private GcmMessage message = null;

        /**
         * Form used by sendCommand: no payload, so the callback gets onDone and a successful send
         * is stored as records.
         */
        public SendGcmTask(Context context, SendCallback callback) {
            contextRef = new WeakReference<Context>(context);
            showResult = true;
            payload = null;
            if (callback != null)
                callbackRef = new WeakReference<SendCallback>(callback);
        }

        /**
         * Form used by sendSosAlert: the payload goes back through onDoneWithPayload and no
         * records are stored.
         */
        public SendGcmTask(Context context, SendCallback callback, Object payload) {
            contextRef = new WeakReference<Context>(context);
            this.payload = payload;
            showResult = false;
            if (callback != null)
                callbackRef = new WeakReference<SendCallback>(callback);
        }

        /**
         * Same as the payload form, but a non-null notification makes doInBackground build the
         * payload with toPayloadWithNotification.
         */
        public SendGcmTask(Context context, SendCallback callback, Object payload, JSONObject notification) {
            contextRef = new WeakReference<Context>(context);
            this.payload = payload;
            showResult = false;
            this.notification = notification;
            if (callback != null)
                callbackRef = new WeakReference<SendCallback>(callback);
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // Starting value. It stays 10 if the context is gone, if UserApiRequest returns no
            // request, or if the server replies without an error but with a nonzero result.
            lastStatus = 10;

            if (contextRef.get() == null)
                return lastStatus;

            Context context = contextRef.get();

            final String json = strings[0];

            try {
                // Re-parses the JSON produced by toFullJson; parseFull returns null when a
                // required key is missing, and any thrown exception is mapped to 9 here as well.
                message = GcmMessage.parseFull(context, json);
            }
            catch (Exception e) {
                lastStatus = 9;
                return lastStatus;
            }

            if (message == null) {
                lastStatus = 9;
                return lastStatus;
            }

            try {
                // Wrapped in try because targetUids.get(0) throws on an empty target list; such a
                // failure is only logged and sending goes on.
                Logger.log(logTag,
                        "SendGCMMessageTask " +
                        ", from -> " + message.fromUid +
                        " toUid -> " + message.targetUids.get(0) +
                        " fromName " + message.userName +
                        " gender -> " + message.userGender +
                        " message -> \n " + message.message +
                        " \naction -> " + message.action
                        );
            }
            catch (Exception ex) {
                Logger.log(logTag, ex.toString());
            }

            JSONObject object;
            // Both builders return null on a JSONException, and that null maps to status 9 below.
            if (notification != null) {
                object = message.toPayloadWithNotification(notification);
            }
            else {
                object = message.toPayload();
            }

            if (object == null) {
                lastStatus = 9;
                return lastStatus;
            }

            // The response callback is the only code that writes a server outcome: result 0 sets
            // lastStatus to 0, an error copies its resultCode, and a nonzero result leaves the
            // earlier value.
            ApiRequest request = UserApiRequest.sendMessages(message.targetUidArray(), object, new ApiRequest.ResponseCallback() {
                @Override
                public void onCompleted(ApiResponse response) {
                    if (response.getError() == null) {
                        JSONObject response_j = response.getJson();
                        try {
                            long result = response_j.getLong("result");
                            if (result == 0)
                                lastStatus = (int)result;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        lastStatus = response.getError().resultCode;
                    }
                }
            });
            if (request != null)
                request.send();

            // Returns lastStatus as it stands once send() has returned; onPostExecute receives
            // this value as integer.
            return lastStatus;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            if (contextRef.get() == null)
                return;
            Context context = contextRef.get();

            if (callbackRef != null) {
                if (callbackRef.get() != null) {
                    SendCallback callback = callbackRef.get();

                    // The payload decides which callback method runs. Both get this task's
                    // lastStatus, not the integer returned by doInBackground.
                    if (payload != null) {
                        callback.onDoneWithPayload(context, lastStatus, payload);
                    }
                    else callback.onDone(lastStatus);
                }
            }

            // Null when parsing failed, so no delivery status or records can be produced.
            if (message == null)
                return;

            if (showResult) {
                // This branch uses the value returned by doInBackground: 0 marks the message
                // delivered and stores its records as read, and any other value marks it failed.
                if (integer == 0) {
                    message.deliverStatus = GcmMessage.statusDelivered;

                    DataStore store = new DataStore(context);
                    // When the current user is the sender, toRecords gives one record per target
                    // uid.
                    ArrayList<MessageRecord> records = message.toRecords(context, true);
                    for (int i = 0; i < records.size(); i++)
                        store.addRecord(records.get(i));
                }
                else message.deliverStatus = GcmMessage.statusFailed;
            }
        }
    };

    /**
     * Puts every profile field, password and quick account values included, into one JSON object.
     * The encrypted string is returned when CommonUtils.encrypt gives a non-empty result,
     * otherwise the plain JSON text; an exception yields "".
     */
    private String toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("ver", version);
            obj.put("uid", userId);
            obj.put("accType", accountType);
            obj.put("name", userName);
            obj.put("email", email);
            obj.put("userPicUrl", picUrl);
            obj.put("password", password);
            obj.put("thirdPartyId", thirdPartyId);
            obj.put("gender", gender);
            obj.put("sharingPermission", sharingPermission);
            obj.put("competitionType", competitionType);
            obj.put("nickname", nickname);
            obj.put("whatsup", whatsUp);
            obj.put("personalUrl", personalUrl);
            obj.put("region", region);
            obj.put("quickAccount", quickAccount);
            obj.put("quickPwd", quickPwd);
            String obj_str = CommonUtils.encrypt(obj.toString());
            if (obj_str != null && obj_str.length() > 0)
                return obj_str;
            else return obj.toString();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Reads in three stages. A failure among the required keys returns false, and fields assigned
     * before the failing key keep their new values. The two later stages fail silently.
     */
    private boolean parseJson(String json) {

            JSONObject obj;
            try {
                // Mirrors toJson: a non-empty decrypt result is parsed, otherwise the stored text
                // is parsed as plain JSON.
                String obj_str = CommonUtils.decrypt(json);
                if (obj_str != null && obj_str.length() > 0) {
                    obj = new JSONObject(obj_str);
                }
                else {
                    obj = new JSONObject(json);
                }

                if (obj.has("ver"))
                    version = obj.getInt("ver");

                // Required keys; a missing one ends parsing here, so later fields keep their
                // defaults.
                userId = obj.getString("uid");
                accountType = obj.getInt("accType");
                userName = obj.getString("name");
                email = obj.getString("email");
                picUrl = obj.getString("userPicUrl");
                password = obj.getString("password");
                thirdPartyId = obj.getString("thirdPartyId");
                gender = obj.getInt("gender");
                sharingPermission = obj.getInt("sharingPermission");
                competitionType = obj.getString("competitionType");
            }
            catch (Exception e) {
                return false;
            }

            try {
                // One try covers all four keys, so when an earlier key is missing the later ones
                // are not read and keep their defaults, even if present.
                nickname = obj.getString("nickname");
                whatsUp = obj.getString("whatsup");
                personalUrl = obj.getString("personalUrl");
                region = obj.getString("region");
            }
            catch (Exception e) {
            }

            try {
                // When quickAccount is missing, quickPwd is skipped as well.
                quickAccount = obj.getString("quickAccount");
                quickPwd = obj.getString("quickPwd");
            }
            catch (Exception e) {
            }

        return true;
    }

    /**
     * An absent or empty preference leaves the defaults in place, and the boolean from parseJson
     * is ignored.
     */
    private void loadSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString("MA_KEY_FITNESS_PALS_SETTING", "");
        if (json.length() > 0)
            parseJson(json);
    }

    /**
     * Never returns null; with nothing stored, or with unreadable stored data, the caller gets a
     * settings object with default or partly filled fields.
     */
    public static FitnessPalsSettings load(Context context) {
        FitnessPalsSettings settings = new FitnessPalsSettings();
        settings.loadSettings(context);
        return settings;
    }

    /**
     * commit() writes synchronously before returning; its boolean result is ignored.
     */
    public static void saveSettings(Context context, FitnessPalsSettings settings) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("MA_KEY_FITNESS_PALS_SETTING", settings.toJson()).commit();
    }

    /**
     * One long value stored per index under its own preference key, as JSON of the form {"anchor":
     * value}.
     */
    public static class FitnessAnchor {
        public int index;
        public long anchor;

        private void loadAnchor(Context context, int index) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Key is the prefix, an underscore and the index; index 2 gives "MA_FP_ANCHOR_2".
            String json = prefs.getString(String.format("%s_%d", "MA_FP_ANCHOR", index), "");
            if (json.length() > 0)
                parseAnchor(json);
        }

        /**
         * On unreadable JSON or a missing key it returns false and anchor keeps its earlier value.
         */
        private boolean parseAnchor(String json) {
            JSONObject obj;
            try {
                obj = new JSONObject(json);
                anchor = obj.getLong("anchor");
            }
            catch (Exception e) {
                return false;
            }

            return true;
        }

        public FitnessAnchor(int index, long anchor) {
            this.index = index;
            this.anchor = anchor;
        }

        /**
         * Starts at 0 and then loads any stored value, so an index never saved reads as 0.
         */
        public static FitnessAnchor forIndex(Context context, int index) {
            FitnessAnchor anchor = new FitnessAnchor(index, 0L);
            anchor.loadAnchor(context, index);
            return anchor;
        }

        /**
         * Only indexes 0 to 3 are reset; each is loaded, zeroed and written back.
         */
        public static void resetAll(Context context) {
            for (int i = 0; i < 4; i++) {
                FitnessAnchor anchor = forIndex(context, i);
                anchor.anchor = 0;
                save(context, anchor);
            }
        }

        public static void reset(Context context, int index) {
            FitnessAnchor anchor = forIndex(context, index);
            if (anchor != null) {
                anchor.anchor = 0;
                save(context, anchor);
            }
        }

        /**
         * The key is built from anchor.index, so this overwrites the value for that index.
         */
        public static void save(Context context, FitnessAnchor anchor) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String key = String.format("%s_%d", "MA_FP_ANCHOR", anchor.index);
            prefs.edit().putString(key, anchor.toJson()).commit();
        }

        private String toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("anchor", anchor);
                return obj.toString();
            }
            catch (Exception e) {
                return "";
            }
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    /**
     * Writes a fresh default settings object over the stored one, which clears uid, name, password
     * and the other fields.
     */
    public static void logout(Context context, boolean trySso) {
        FitnessPalsSettings settings = load(context);
        FitnessPalsSettings saved;
        saved = new FitnessPalsSettings();

        // keep accountType/email
        if (trySso && settings.accountType == 1) {
            saved.accountType = 1;
            saved.email = settings.email;
        }

        // keep region
        saved.region = settings.region;

        saveSettings(context, saved);
    }

    /**
     * A null or empty nickname falls back to userName.
     */
    public String getDisplayName() {
        if (nickname != null && nickname.length() > 0)
            return nickname;
        else
            return userName;
    }

    /**
     * Every requested bit must be set. With the default 23, hasPermission(5) gives 23 & 5 = 5,
     * which is true, and hasPermission(8) gives 23 & 8 = 0, which is false.
     */
    public boolean hasPermission(int permissionBits) {
        return (sharingPermission & permissionBits) == permissionBits;
    }

    /**
     * Requires both a non-empty userId and a loaded NetAccessToken that is not expired; a missing
     * token counts as logged out.
     */
    public boolean isLoggedIn() {
        boolean isUidValid = !TextUtils.isEmpty(userId);
        NetAccessToken token = NetAccessToken.load();
        if (token == null || token.isExpired())
            return false;
        else
            return isUidValid;
    }

    @Override
    public String toString() {
        return toJson();
    }

    /**
     * Shared across calls; a non-null field means that task is running. The tasks' listeners and
     * cancelTasks set them back to null.
     */
    static private TokenSyncTask locationTask = null;
    static private DataSyncTask syncTask = null;
    static private StatusAlertTask anchorTask = null;

    /**
     * Cancels each running task with interruption and clears its field, so the next startSync can
     * start new tasks.
     */
    public static void cancelTasks() {
        if (anchorTask != null) {
            anchorTask.cancel(true);
            anchorTask = null;
        }

        if (locationTask != null) {
            locationTask.cancel(true);
            locationTask = null;
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
    }

    /**
     * Returns 0 when nothing has been stored.
     */
    public static long getUploadTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("KEY_ICARE_UPLOAD_TIME", 0L);
    }

    public static void resetUploadTime(Context context) {
        setUploadTime(context, 0L);
    }

    /**
     * apply() writes asynchronously, unlike the commit() used for the settings.
     */
    public static void setUploadTime(Context context, long time) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("KEY_ICARE_UPLOAD_TIME", time).apply();
    }

    /**
     * Expects the payload to be a Long upload time, since the cast throws for any other type. Only
     * error code 0 deletes, using the same value as both ends of the range with category 11.
     */
    private static SendGcmTask.SendCallback defaultCallback = new SendGcmTask.SendCallback() {
        @Override
        void onDoneWithPayload(Context context, long errorCode, Object payload) {
            super.onDoneWithPayload(context, errorCode, payload);
            DataManager dm = new DataManager(context);
            long uploadTime = (Long)payload;
            if (errorCode == 0)
                dm.deleteRange(uploadTime, uploadTime, 11L);
        }
    };

    public static void sendCommand(Context context, long targetUid, String cmdId, long result, String json, SendGcmTask.SendCallback callback) {
        // The JSON string goes in as a string value, so the receiver gets it as escaped text and
        // not as a nested object. Put failures are ignored and leave a partial command.
        JSONObject cmd = new JSONObject();
        try {
            cmd.put("cmd", cmdId);
            cmd.put("result", result);
            cmd.put("data", json);
        } catch (Exception e) {

        }

        FitnessPalsSettings settings = FitnessPalsSettings.load(context);
        // When not logged in, nothing is sent and the callback is never called.
        if (settings.isLoggedIn()) {
            // Time is in seconds since the epoch; the command JSON becomes the message body.
            GcmMessage msg = new GcmMessage(System.currentTimeMillis() / 1000,
                    settings.userId, String.valueOf(targetUid),
                    settings.userName, settings.picUrl,
                    settings.gender,
                    cmd.toString(), "ILIFE_CMD");
            msg.type = GcmMessage.typeAction;

            SendGcmTask task = new SendGcmTask(context, callback);
            // From HONEYCOMB on, the thread pool lets several sends run in parallel; earlier
            // versions use plain execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg.toFullJson());
            else task.execute(msg.toFullJson());
        }
    }

    /**
     * Like sendCommand, but returns the started task, or null when not logged in, and passes
     * payload and notification through to SendGcmTask.
     */
    public static SendGcmTask sendCommandTask(Context context, long targetUid, String cmdId, String parameter, Object payload, JSONObject notification, SendGcmTask.SendCallback callback) {
        JSONObject cmd = new JSONObject();
        try {
            cmd.put("cmd", cmdId);
            cmd.put("parameter", parameter);
        } catch (Exception e) {

        }

        FitnessPalsSettings settings = FitnessPalsSettings.load(context);
        if (settings.isLoggedIn()) {
            GcmMessage msg = new GcmMessage(System.currentTimeMillis() / 1000,
                    settings.userId, String.valueOf(targetUid),
                    settings.userName, settings.picUrl,
                    settings.gender,
                    cmd.toString(), "ILIFE_CMD");
            msg.type = GcmMessage.typeAction;

            SendGcmTask task = new SendGcmTask(context, callback, payload, notification);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg.toFullJson());
            else task.execute(msg.toFullJson());
            return task;
        }
        return null;
    }

    /**
     * Returns null without sending when the context is null or the user is not logged in;
     * otherwise it always sends, with or without a location.
     */
    public static SendGcmTask sendSosAlert(Context context, long targetUid, String sosMsg, Location curLocation, String link, Object payload, SendGcmTask.SendCallback callback) {
        if (context == null)
            return null;

        FitnessPalsSettings settings = FitnessPalsSettings.load(context);
        if (!settings.isLoggedIn())
            return null;

        UserLocation location = null;
        // With no current location, the newest UserLocation among the category 8 summaries of the
        // last two hours is used.
        if (curLocation == null) {
            DataManager dm = new DataManager(context);

            // retrieve 120 minutes summaries
            long endTime = System.currentTimeMillis() / 1000;
            // 120 * 60 = 7200 seconds; an endTime of 1000000 gives a window from 992800 to
            // 1000000.
            long startTime = endTime - 120 * 60;
            ArrayList<BlobStore.BlobRecord> summaries =
                    dm.getSummaries(startTime, endTime, 8L);
            for (int i = 0; i < summaries.size(); i++) {
                BlobStore.BlobRecord bRecord = summaries.get(i);
                UserLocation tempLocation = new UserLocation();
                // Blobs that fail fromBytes are skipped; a later time replaces the current pick,
                // so the result is the newest readable location, or null when none is found.
                if (tempLocation.fromBytes(bRecord.data)) {
                    if (location == null || tempLocation.time > location.time)
                        location = tempLocation;
                }
            }
        } else {
            location = new UserLocation(curLocation, System.currentTimeMillis() / 1000);
        }

        EventRecord record = new EventRecord();
        record.setType(1000L);
        record.setLongValue(targetUid);
        record.setTime(System.currentTimeMillis() / 1000);
        JSONObject data = new JSONObject();
        try {
            JSONObject sosMessage = new JSONObject();
            sosMessage.put("sos_msg", sosMsg);
            // Location fields and the link are added only when a location was found; without one,
            // only sos_msg is sent.
            if (location != null) {
                sosMessage.put("loc_time", location.time);
                sosMessage.put("lat", location.latitude);
                sosMessage.put("lng", location.longitude);
                // An accuracy of -1 leaves the key out.
                if (location.accuracy != -1)
                    sosMessage.put("accuracy", location.accuracy);
                if (link != null && link.length() > 0) {
                    sosMessage.put("link", link);
                }
            }
            record.setTextValue(sosMessage.toString());
            data.put("cmd", "sos");
            // The parameter is the event record's own JSON, with the SOS details as its text
            // value. An exception while building leaves data with whatever was put before it, and
            // the message is still sent.
            data.put("parameter", record.toJson());
        } catch (Exception e) {

        }

        GcmMessage msg = new GcmMessage(System.currentTimeMillis() / 1000,
                settings.userId, String.valueOf(targetUid),
                settings.userName, settings.picUrl,
                settings.gender,
                data.toString(), "ILIFE_CMD");
        msg.type = GcmMessage.typeAction;

        // Three-argument form: showResult is false, so no message records are stored for an SOS.
        SendGcmTask task = new SendGcmTask(context, callback, payload);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg.toFullJson());
        else task.execute(msg.toFullJson());

        return task;

    }

    /**
     * Starts nothing when offline, when not logged in, or when the privacy diary time is negative.
     */
    public static void startSync(Context context) {
        if (!CommonUtils.isNetworkConnected(context))
            return;

        FitnessPalsSettings settings = load(context);
        if (!settings.isLoggedIn())
            return;

        WatchSettings watchSettings = WatchSettings.getInstance(context);
        if (watchSettings.getPrivacyDiaryTime() < 0)
            return;

        // Runs apart from the token and data chain; its listener clears the field so a later call
        // can start it again.
        if (anchorTask == null) {
            anchorTask = new StatusAlertTask(context, lookupTable, new StatusAlertTask.StatusListener() {
                @Override
                public void onResult(int error) {
                    anchorTask = null;
                }
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                anchorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            else anchorTask.execute("");
        }

        // check locationTask/syncTask
        if (locationTask != null)
            return;

        // Either field being set means the token-then-data chain is already running.
        if (syncTask != null)
            return;

        // start
        locationTask = new TokenSyncTask(context, new TokenSyncTask.TokenListener() {
            @Override
            public void onResult(int error) {
                locationTask = null;
                // The data sync starts once the token task reports, whatever its error code.
                syncTask = new DataSyncTask(context, new DataSyncTask.DataListener() {
                    @Override
                    public void onResult(int error) {
                        syncTask = null;
                    }
                });
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                else syncTask.execute("");
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            locationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        else locationTask.execute("");

    }

    /**
     * Message model shared by sending, receiving and storage; toJson and toFullJson write the same
     * core keys, and parseFull reads them back.
     */
    public static class GcmMessage {
        public int formatVersion;
        public long time;
        public String fromUid;
        public ArrayList<String> targetUids;
        public String message;
        public String userName;
        public String userIconUrl;
        public int userGender;
        public String action;
        public String thirdId;
        public String thirdName;
        /**
         * One of the status constants below, defaulting to statusInit; SendGcmTask sets delivered
         * or failed.
         */
        public int deliverStatus;
        /**
         * Starts as statusUnset (0). A type equal to typeDefault forces the six-hour TTL in the
         * payload builders.
         */
        public int type;
        /**
         * -1 means no predefined message; indexes point into emojiResIds and, for 0 and 1, into
         * preDefEmojis.
         */
        public int preDef;
        public long ttl;
        /**
         * 86400 * 7 = 604800 seconds.
         */
        static private long defaultTtl = 86400 * 7;
        /**
         * 21600 seconds, used instead of ttl for typeDefault messages.
         */
        static private long sixHourTtl = 21600;
        public String url;
        public String title;
        public String highlight;

        static private int defaultVersion = 0;
        /**
         * statusInit and statusUnset are both 0; the constructors use statusUnset as the starting
         * type value.
         */
        static public int statusInit = 0;
        static public int statusQueued = 1;
        static public int statusFailed = 2;
        static public int statusDelivered = 3;
        static public int statusUnset = 0;
        static public int typeDefault = 1;
        static public int typeUrl = 2;
        static public int typeAction = 3;
        static public int typeSystem = 100;
        static public int typeInfo = 101; // for link message
        static public int typeEvent = 102;
        static private String formatVerKey = "formatVer";
        static private String deliverStatusKey = "deliverStatus";
        static private String typeKey = "type";
        static private String preDefKey = "preDef";
        static private String urlKey = "url";
        static private String ttlKey = "time_to_live";
        static private String actionKey = "action";
        static private String thirdIdKey = "3rd_id";
        static private String thirdNameKey = "3rd_name";

        private static String[] emojiCodes = {
                "8J+TnQ==",
                "8J+RjQ==",
                "8J+Rjg=="
        };
        /**
         * Base64 text decoded with decodeBase64; index i pairs with preDef value i.
         */
        private static String[] preDefEmojis = {
                "8J+RjQ==",
                "8J+Rjg=="
        };

        /**
         * Returns the input unchanged when Base64 decoding throws, and null when UTF-8 conversion
         * fails.
         */
        public static String decodeBase64(String base64String) {
            String divResult = null;
            try {
                byte[] data = Base64.decode(base64String, Base64.DEFAULT);
                try {
                    divResult = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // Handle error
                divResult = base64String;
            }

            return divResult;
        }

        public void addTarget(String target) {
            targetUids.add(target);
        }

        /**
         * The data part carries toJson, not toFullJson, so ttl, third-party fields, highlight and
         * title are not in the delivered message text.
         */
        public JSONObject toPayload() {
            String message = toJson();
            JSONObject object = new JSONObject();

            try {
                JSONObject data = new JSONObject();
                data.put("topic", "/topics/ilife");
                data.put("message", message);
                object.put("data", data);

                JSONObject options = new JSONObject();
                // typeDefault messages always get 21600 seconds; every other type uses the ttl
                // field, 604800 unless set.
                options.put(ttlKey, (typeDefault == type)? sixHourTtl: ttl);
                object.put("gcm_options", options);

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return object;
        }

        /**
         * Same as toPayload, with the notification object added when it is non-null.
         */
        public JSONObject toPayloadWithNotification(JSONObject notification) {
            String message = toJson();
            JSONObject object = new JSONObject();

            try {
                JSONObject data = new JSONObject();
                data.put("topic", "/topics/ilife");
                data.put("message", message);
                object.put("data", data);

                if (notification != null)
                    object.put("notification", notification);

                JSONObject options = new JSONObject();
                options.put(ttlKey, (typeDefault == type)? sixHourTtl: ttl);
                object.put("gcm_options", options);

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return object;
        }

        /**
         * Gender defaults to 1 and preDef to -1; the empty target list is filled later through
         * addTarget or by the parsers.
         */
        public GcmMessage() {
            formatVersion = defaultVersion;
            time = 0;
            fromUid = "";
            targetUids = new ArrayList<String>();
            message = "";
            userName = "";
            userIconUrl = "";
            url = "";
            userGender = 1;
            action = "";
            deliverStatus = statusInit;
            type = statusUnset;
            preDef = -1;
            title = "";
            highlight = "";
            ttl = defaultTtl;
        }

        /**
         * Single-recipient form used by the send helpers; the target list is created here with one
         * entry.
         */
        public GcmMessage(long time, String fromUid, String targetUid, String userName, String userIconUrl, int userGender, String message, String action) {
            formatVersion = defaultVersion;
            this.time = time;
            this.fromUid = fromUid;
            this.targetUids = new ArrayList<String>();
            this.targetUids.add(targetUid);
            this.message = message;
            this.action = action;
            this.userName = userName;
            this.userIconUrl = userIconUrl;
            this.userGender = userGender;
            deliverStatus = statusInit;
            type = statusUnset;
            preDef = -1;
            url = "";
            title = "";
            highlight = "";
            ttl = defaultTtl;
        }

        /**
         * Keeps the caller's list reference, so addTarget and the caller's own changes affect the
         * same list.
         */
        public GcmMessage(long time, String fromUid, ArrayList<String> targetUids, String userName, String userIconUrl, int userGender, String message, String action) {
            formatVersion = defaultVersion;
            this.time = time;
            this.fromUid = fromUid;
            this.targetUids = targetUids;
            this.message = message;
            this.action = action;
            this.userName = userName;
            this.userIconUrl = userIconUrl;
            this.userGender = userGender;
            deliverStatus = statusInit;
            type = statusUnset;
            preDef = -1;
            url = "";
            title = "";
            highlight = "";
            ttl = defaultTtl;
        }

        public static GcmMessage parse(Context context, String message) {
            return parseFull(context, message);
        }

        public static GcmMessage parseSimple(Context context, String message) {
            return parseLinkMessage(context, message);
        }

        /**
         * Copies only sender, receiver, text and date; other fields keep the constructor defaults.
         */
        public static GcmMessage fromRecord(MessageRecord record) {
            GcmMessage msg = new GcmMessage();
            msg.fromUid = String.valueOf(record.getSenderId());
            msg.targetUids.add(String.valueOf(record.getReceiverId()));
            msg.message = record.getMessage();
            msg.time = record.getDate();
            return msg;
        }

        /**
         * Returns null when any of time, from_uid, target_uids, message, user_name or user_gender
         * is missing or mistyped; every other key is optional and read in its own try.
         */
        public static GcmMessage parseFull(Context context, String message) {
            // parse
            GcmMessage msg = new GcmMessage();
            JSONObject obj;

            try {
                obj = new JSONObject(message);
                try {
                    msg.formatVersion = obj.getInt(formatVerKey);
                } catch (JSONException e) {
                    // not available
                }
                msg.time = obj.getLong("time");
                // from_uid is read as a number and kept as a string; a numeric string also works,
                // since org.json's getLong converts such strings.
                msg.fromUid = String.valueOf(obj.getLong("from_uid"));

                JSONArray array = obj.getJSONArray("target_uids");
                for (int i = 0; i < array.length(); i++) {
                    long target = array.getLong(i);
                    msg.targetUids.add(String.valueOf(target));
                }

                msg.message = obj.getString("message");
                msg.userName = obj.getString("user_name");
                if (obj.has("fromUserIconURL"))
                    msg.userIconUrl = obj.getString("fromUserIconURL");
                msg.userGender = obj.getInt("user_gender");

                // add button
                try {
                    // The third-party keys are read only for the auth dialog action; if one is
                    // missing, action stays set and the rest is skipped.
                    msg.action = obj.getString(actionKey);
                    if (msg.action.equals("BUTTON_ACTION_OPEN_AUTH_DLG")) {
                        msg.thirdId = obj.getString(thirdIdKey);
                        msg.thirdName = obj.getString(thirdNameKey);
                    }
                } catch (JSONException e) {
                }

                try {
                    msg.type = obj.getInt(typeKey);
                } catch (JSONException e) {
                }

                // default ttl .. 7 day
                try {
                    msg.ttl = obj.getLong(ttlKey);
                } catch (JSONException e) {
                }

                try {
                    msg.deliverStatus = obj.getInt(deliverStatusKey);
                } catch (JSONException e) {
                }

                // When the slot in emojiResIds is set, the text is replaced from resources. Index
                // 0 or 1 gives the decoded emoji, a space and the resource string; indexes 2 to 11
                // give the resource string alone.
                try {
                    msg.preDef = obj.getInt(preDefKey);
                    if (msg.preDef >= 0 && msg.preDef < emojiResIds.length && emojiResIds[msg.preDef] != -1) {
                        if (msg.preDef < 0 || msg.preDef >= preDefEmojis.length)
                            msg.message = context.getString(emojiResIds[msg.preDef]);
                        else
                            msg.message = GcmMessage.decodeBase64(preDefEmojis[msg.preDef]) + " " + context.getString(emojiResIds[msg.preDef]);
                    }
                } catch (JSONException e) {

                }

                try {
                    msg.url = obj.getString(urlKey);
                } catch (JSONException e) {
                }

                if (obj.has("highlight"))
                    msg.highlight = obj.getString("highlight");

                if (obj.has("title"))
                    msg.title = obj.getString("title");

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return msg;
        }

        /**
         * Builds a fixed info message for the local user: sender "-2", target "-1", type typeInfo.
         * Any JSON error returns null.
         */
        public static GcmMessage parseLinkMessage(Context context, String message) {
            GcmMessage msg = new GcmMessage();

            try {
                JSONObject obj = new JSONObject(message);
                msg.type = GcmMessage.typeInfo;
                msg.userName = "Trail Companion";
                msg.fromUid = "-2";

                if (obj.has("title"))
                    msg.title = obj.getString("title");

                if (obj.has("text"))
                    msg.message = obj.getString("text");

                if (obj.has("highlight"))
                    msg.highlight = obj.getString("highlight");

                // When both spellings exist, "highLight" is read last and wins.
                if (obj.has("highLight"))
                    msg.highlight = obj.getString("highLight");

                // A link also sets the open-URL action so the message shows a button.
                if (obj.has("link")) {
                    msg.url = obj.getString("link");
                    msg.action = "BUTTON_ACTION_OPEN_URL";
                }

                msg.targetUids.add("-1");

                return msg;
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Sent messages become one record per target; received ones become a single record
         * addressed to the current user. Ids must be numeric strings, or Long.valueOf throws
         * NumberFormatException.
         */
        public ArrayList<MessageRecord> toRecords(Context context, boolean markAsRead) {
            FitnessPalsSettings settings = load(context);

            ArrayList<MessageRecord> messages = new ArrayList<MessageRecord>();
            // Compared as strings, so the sender and the stored userId must use the same text
            // form.
            if (settings.userId.equalsIgnoreCase(fromUid)) {
                for (int i = 0; i < targetUids.size(); i++) {
                    MessageRecord message = new MessageRecord();
                    message.setDate(time);
                    message.setSenderId(Long.valueOf(fromUid));
                    message.setReceiverId(Long.valueOf(targetUids.get(i)));
                    message.setMessage(this.message);
                    message.setRead(markAsRead);

                    messages.add(message);
                }
            } else {
                MessageRecord message = new MessageRecord();
                message.setDate(time);
                message.setSenderId(Long.valueOf(fromUid));
                message.setReceiverId(Long.valueOf(settings.userId));
                message.setMessage(this.message);
                message.setRead(markAsRead);
                messages.add(message);
            }

            return messages;
        }

        /**
         * Throws NumberFormatException if any target is not a numeric string.
         */
        public long[] targetUidArray() {
            long[] uids = new long[targetUids.size()];
            for (int i = 0; i < targetUids.size(); i++)
                uids[i] = Long.valueOf(targetUids.get(i));

            return uids;
        }

        /**
         * Strips the predefined emoji that parseFull puts in front. For preDef 0 and a message of
         * that emoji followed by " Hi", the result is " Hi", keeping the space.
         */
        public String getDisplayMessage(Context context) {
            try {
                String sEmoji;
                if (preDef >= 0 && preDef < preDefEmojis.length) {
                    sEmoji = GcmMessage.decodeBase64(preDefEmojis[preDef]);
                    Logger.log(logTag, "sEmoji -> " + sEmoji + " len -> " + sEmoji.length());
                    // A message shorter than the emoji makes substring throw; the catch then
                    // returns the full message.
                    String first = message.substring(0, sEmoji.length());
                    Logger.log(logTag, "first -> " + first + " len -> " + first.length());
                    if (first.equals(sEmoji)) {
                        String result = message.substring(sEmoji.length());
                        Logger.log(logTag, "result -> " + result);
                        return result;
                    }
                }
            } catch (Exception e) {

            }

            return message;
        }

        public void setPreDef(int index) {
            preDef = index;
        }

        /**
         * Compact form for the payload's data field: it leaves out ttl, thirdId, thirdName,
         * highlight and title.
         */
        public String toJson() {

            JSONObject obj = new JSONObject();

            try {
                obj.put(formatVerKey, formatVersion);
                obj.put("time", time);
                obj.put("from_uid", fromUid);

                JSONArray array = new JSONArray();
                for (int i = 0; i < targetUids.size(); i++)
                    array.put(Long.valueOf(targetUids.get(i)).longValue());
                obj.put("target_uids", array);
                obj.put("message", message);
                obj.put("user_name", userName);
                obj.put("fromUserIconURL", userIconUrl);
                obj.put("user_gender", userGender);
                // An empty action leaves the key out, and parseFull then keeps its default "".
                if (!TextUtils.isEmpty(action))
                    obj.put("action", action);
                obj.put(typeKey, type);
                obj.put(deliverStatusKey, deliverStatus);
                obj.put(preDefKey, preDef);
                obj.put(urlKey, url);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj.toString();
        }

        /**
         * Complete form that parseFull reads back; SendGcmTask receives its input in this form.
         */
        public String toFullJson() {
            JSONObject obj = new JSONObject();

            try {
                obj.put(formatVerKey, formatVersion);
                obj.put("time", time);
                obj.put("from_uid", fromUid);

                JSONArray array = new JSONArray();
                for (int i = 0; i < targetUids.size(); i++)
                    array.put(Long.valueOf(targetUids.get(i)).longValue());
                obj.put("target_uids", array);
                obj.put("message", message);
                obj.put("user_name", userName);
                obj.put("fromUserIconURL", userIconUrl);
                obj.put("user_gender", userGender);
                if (!TextUtils.isEmpty(action))
                    obj.put("action", action);
                obj.put(typeKey, type);

                obj.put(ttlKey, ttl);
                obj.put(deliverStatusKey, deliverStatus);
                obj.put(preDefKey, preDef);
                obj.put(urlKey, url);
                // org.json drops a key whose value is put as null, so unset third-party ids are
                // left out.
                obj.put(thirdIdKey, thirdId);
                obj.put(thirdNameKey, thirdName);
                obj.put("highlight", highlight);
                obj.put("title", title);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj.toString();
        }

        @Override
        public String toString() {
            return toFullJson();
        }
    }
}
