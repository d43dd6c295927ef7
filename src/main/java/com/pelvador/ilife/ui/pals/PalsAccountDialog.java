/*
 * Shows a modal progress dialog while it runs one account, friend or messaging command against the
 * server, chosen by the command id in its arguments, with the string parameters in dataArray.
 * Command methods build a request whose callback posts a result or an error to the handler. The
 * handler hands a result to the parent fragment or activity through CommandResultListener and
 * dismisses the dialog. It waits while the dialog is paused or follow-up steps remain in
 * resultQueue. The login commands queue these follow-ups, which processNextResult runs one at a
 * time. A one-second timer turns 120 idle ticks into a timeout error.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.FitnessPalsSettings.GcmMessage;
import com.pelvador.ilib.ThirdPartyApp;
import com.pelvador.ilib.TokenSyncTask;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.net.v2.NetUtils;
import com.pelvador.ilib.net.v2.ByteXor.Gender;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.widget.MessageDialog;

import app.log.Logger;
import app.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PalsAccountDialog extends DialogFragment implements MessageDialog.MessageDialogListener {
    /**
     * Paging flag for loadMessages. It is static, so every instance of this dialog shares it with
     * any other message load in progress.
     */
    private static boolean hasMorePages;
    /**
     * Last page code seen by loadMessages, shared statically like hasMorePages.
     */
    private static long lastResult;
    private static final String TAG = PalsAccountDialog.class.getSimpleName();
    /**
     * Counted down once per MSG_TICK, so 120 gives two minutes of idle time before RESULT_TIMEOUT
     * is raised.
     */
    private static int DEFAULT_TIMEOUT_SECONDS = 120;

    public static int RESULT_NONE = 0;
    /**
     * Command ids are stored as cmdId. dispatchCommand picks the method to run from them, and
     * deliverResult and showErrorDialog read them again, so the listener gets back the same id it
     * asked for. RESULT_NONE has the same value as RESULT_SUCCESS.
     */
    public static int CMD_LOGIN = 1;
    public static int CMD_LOGOUT = 2;
    public static int CMD_DELETE_ACCOUNT = 3;
    public static int CMD_FORGOT_PASSWORD = 4;
    public static int CMD_ONE_STEP_LOGIN = 5;
    public static int CMD_THIRD_PARTY_BIND = 6;
    public static int CMD_UPDATE_PROFILE = 7;
    public static int CMD_UPDATE_PICTURE = 8;
    public static int CMD_QUICK_LOGIN = 9;
    public static int CMD_QUICK_ACCOUNT_LINK = 10;

    public static int CMD_REQUEST_FRIEND = 20;
    public static int CMD_ACCEPT_FRIEND = 21;
    public static int CMD_UNFRIEND = 22;
    public static int CMD_QUERY_FRIEND_UID = 23;

    public static int CMD_SEND_MESSAGE = 30;
    public static int CMD_LOAD_MESSAGES = 31;
    public static int CMD_REQUEST_AUTHORIZE = 32;
    public static int CMD_VERIFY_TOKEN = 33;

    /**
     * Zero matches the server's "result" value for success. The negative codes are raised on the
     * device, so they cannot clash with the positive codes the server sends, which are passed on
     * unchanged.
     */
    public static int RESULT_SUCCESS = 0;
    public static int RESULT_UNKNOWN = -1;
    public static int RESULT_NO_NETWORK = -2;
    public static int RESULT_TIMEOUT = -3;
    public static int RESULT_INVALID_INPUT = -4;
    public static int RESULT_ALREADY_REQUESTED = -5;
    public static int RESULT_FORGOT_FAILED = -6;

    public static int RESULT_EXCEPTION = -100;

    /**
     * What values handler messages carry in "what". Ticks come from the countdown timer; errors
     * and results come from command callbacks and worker threads.
     */
    private static int MSG_RESULT_LATER = 1;
    private static int MSG_ERROR = 2;
    private static int MSG_TICK = 3;

    /**
     * Kinds of ResultItem in resultQueue. processNextResult decides from the kind what request or
     * task to start and how to read ResultItem.value.
     */
    public static int ACTION_UPDATE_PROFILE = 0;
    public static int ACTION_UPDATE_PICTURE = 1;
    public static int ACTION_SEARCH_FRIENDS = 2;
    public static int ACTION_CHECK_BIND = 3;

    private FitnessPalsSettings settings;

    private View contentView;

    private int resultLater = -1;
    /**
     * The FriendItem that a login command also posts as its result. uploadPictureIgnoreResult
     * writes the new icon URL into this same object, so the listener sees the URL if the upload
     * finishes before delivery.
     */
    private Object pendingResult = null;

    private Dialog dialog;
    /**
     * Seconds left before timeout. MSG_TICK lowers it only while resultQueue is empty.
     */
    private int timeoutSeconds;
    private Timer countdownTimer;
    private int cmdId;
    /**
     * True between onResume and onPause. While it is false, results and errors are posted again
     * rather than delivered, so nothing touches the UI while the fragment is paused.
     */
    private boolean resumed;
    /**
     * Command parameters by position. For example, CMD_THIRD_PARTY_BIND expects an id, a Base64
     * password, an alias and a gender code, and CMD_REQUEST_AUTHORIZE expects an id and a numeric
     * permission.
     */
    private String[] dataArray;
    /**
     * Follow-up steps queued by a login. The head item is the one running, and its completion
     * removes it and starts the next. While the queue is non-empty the command's result is held
     * back and the timeout is paused.
     */
    private ArrayList<ResultItem> resultQueue;
    private ApiRequest currentRequest;
    /**
     * Set on the first onCreateDialog. Because the instance is retained, a dialog rebuilt later
     * shows the spinner without running the command again.
     */
    private boolean started;

    /**
     * One queued follow-up step. value holds a FriendItem for profile, friend-search and bind
     * steps, or a Bitmap for a picture upload. state starts at 10 and is set by the upload
     * callbacks to 0 on success or to the server's error code.
     */
    public static class ResultItem {
        public int type;
        public Object value;
        public int state;

        public ResultItem(int type, Object value) {
            this.type = type;
            this.value = value;
            this.state = 10;
        }
    }

    /**
     * Holds the listener strongly because FriendListTask keeps only a WeakReference to it. Without
     * this field the anonymous listener could be collected before onPostExecute and the queue
     * would never advance.
     */
    private FriendListTask.FriendListListener friendListListener = null;

    private TokenSyncTask.TokenListener bindListener = null;

    /**
     * Loads the full friend list through FriendPageTask, then loads a sticker for each friend that
     * has a picture URL. It reports errorCode 0 on success, or 10 when the page task returned
     * null. errorCode is static and shared by all instances.
     */
    public static class FriendListTask extends AsyncTask<String, Void, List<FriendItem>> {
        public interface FriendListListener {
            public void onFriendsLoaded(List<FriendItem> friends, long lastResult);
        }

        private static long errorCode = 0;
        private WeakReference<Context> contextRef;
        private WeakReference<FriendListListener> listenerRef = null;

        public FriendListTask(Context context, FriendListListener listener) {
            contextRef = new WeakReference<Context>(context);
            if (listener != null) {
                listenerRef = new WeakReference<FriendListListener>(listener);
            }
        }

        @Override
        protected List<FriendItem> doInBackground(String... strings) {
            List<FriendItem> result = null;
            if (contextRef.get() == null) {
                return null;
            }
            Context context = contextRef.get();
            String myUuid = strings[0];
            errorCode = 0;
            // The page task is started from this worker thread, and get() blocks here until it has
            // loaded every page.
            AsyncTask<String, Void, List<FriendItem>> task = new FriendPageTask(context);
            try {
                result = task.execute(String.valueOf(myUuid)).get();
                if (result == null) {
                    // onBindResult treats any non-zero value as a failure. showErrorDialog has no
                    // entry for 10, so the user sees error_unknown.
                    errorCode = 10;
                    return null;
                }
                for (int i = 0; i < result.size(); i++) {
                    FriendItem friendItem = result.get(i);
                    // Each sticker load is awaited in turn, so onFriendsLoaded fires only after
                    // every picture has been fetched. An exception in any step is swallowed and
                    // whatever list was read so far is returned.
                    if (!TextUtils.isEmpty(friendItem.picUrl)) {
                        new PalsHelper.StickerLoadTask(context, friendItem.userId, null).execute(friendItem.picUrl).get();
                    }
                }
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<FriendItem> friendItems) {
            // The listener may have been garbage-collected, in which case the list is dropped
            // silently.
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onFriendsLoaded(friendItems, errorCode);
            }
        }
    }

    /**
     * Asks the server, through createQSports, for the code of the given region and returns the
     * "result" value from the response, or the error's code. verifyPassword blocks on this task.
     * The code is kept in a static field, and 0 is returned if no request could be built.
     */
    public static class BindCheckTask extends AsyncTask<String, Void, Integer> {
        private static long resultCode;
        private WeakReference<Context> contextRef;

        public BindCheckTask(Context context) {
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        protected Integer doInBackground(String... strings) {
            if (contextRef.get() == null) {
                return null;
            }
            resultCode = 0;
            Context context = contextRef.get();
            String myUuid = strings[0];
            String region = strings[1];
            // Region fallback order: use the argument, then the region saved in settings, then the
            // device's country code.
            if (region.isEmpty()) {
                FitnessPalsSettings settings = FitnessPalsSettings.load(contextRef.get());
                if (settings.region.isEmpty()) {
                    region = NetUtils.getDeviceCountryCode(context);
                } else {
                    region = settings.region;
                }
            }
            ApiRequest request = UserApiRequest.createQSports(region, new ApiRequest.ResponseCallback() {
                @Override
                public void onCompleted(ApiResponse response) {
                    ApiError error = response.getError();
                    if (error == null) {
                        JSONObject json = response.getJson();
                        try {
                            resultCode = json.getLong("result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        resultCode = error.resultCode;
                    }
                }
            });
            if (request != null) {
                // The value returned below is whatever the callback stored by the time send()
                // returns, so this relies on send() finishing the callback before it returns.
                request.send();
            }
            // The server sends a long; it is narrowed to int for the Integer result.
            return (int) resultCode;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {

        }
    }

    /**
     * Collects the whole friend list, 20 entries per request. A result of 4 means the page has
     * data and more pages follow, and 0 marks the last page. For example, 45 friends take three
     * requests at offsets 0, 20 and 40. lastResult is static and read by queryFriendUid after
     * get().
     */
    public static class FriendPageTask extends AsyncTask<String, Void, List<FriendItem>> {
        private static long lastResult;
        private WeakReference<Context> contextRef;
        private static boolean hasMorePages;

        public FriendPageTask(Context context) {
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        protected List<FriendItem> doInBackground(String... strings) {
            if (contextRef.get() == null) {
                return null;
            }
            Context context = contextRef.get();
            String uuid = strings[0];
            final List<FriendItem> friendItems = new ArrayList<>();
            ApiRequest request = null;
            hasMorePages = true;
            lastResult = 0;
            int offset = 0;
            int limit = 20;

            while (hasMorePages) {
                request = UserApiRequest.getFriends(offset, limit, new ApiRequest.ResponseCallback() {
                    @Override
                    public void onCompleted(ApiResponse response) {
                        ApiError error = response.getError();
                        // An error whose code is 4 is still parsed as a page. Any other error code
                        // is stored and ends paging, because hasMorePages stays false.
                        if (error != null && error.resultCode != 4) {
                            lastResult = error.resultCode;
                            return;
                        }
                        JSONObject json = response.getJson();
                        try {
                            long result = json.getLong("result");
                            if (result == 0 || result == 4) {
                                JSONArray jsonArray = json.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jobj = jsonArray.getJSONObject(i);
                                    FriendItem friendItem = FriendItem.fromServerJson(jobj);
                                    if (friendItem != null) {
                                        friendItems.add(friendItem);
                                    }
                                }
                                hasMorePages = (result == 4);
                                lastResult = result;

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Reset before each send, so a failed or unparsable page ends the loop. The loop
                // goes on only if the callback set the flag back to true before send() returned.
                hasMorePages = false;
                if (request != null) {
                    request.send();
                }
                if (hasMorePages) {
                    offset += limit;
                }
            }

            // Any non-zero final code returns null, and callers then read lastResult for the
            // reason.
            if (lastResult != 0) {
                return null;
            }
            return friendItems;
        }

        @Override
        protected void onPostExecute(List<FriendItem> friendItems) {
        }
    }

    /**
     * Created with no Looper argument, so it is bound to the thread that constructs this dialog.
     * Network callbacks, timer ticks and worker threads all report through it, so the fragment's
     * state is changed on that one thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TICK) {
                // Ticks while follow-up steps are queued do not count, so a slow friend load or
                // bind check after login cannot end in a timeout.
                if (getResultCount() <= 0) {
                    timeoutSeconds--;
                    if (timeoutSeconds <= 0) {
                        cancelCountdown();
                        sendError(RESULT_TIMEOUT, "", 0);
                    }
                }
            } else if (msg.what == MSG_ERROR) {
                // While paused, the error is posted again every 1000 ms until the fragment
                // resumes, then shown. Each new post also passes through sendError, which cancels
                // the countdown.
                if (!resumed) {
                    sendError(msg.arg1, (String) msg.obj, 1000);
                } else {
                    showErrorDialog(msg.arg1, (String) msg.obj);
                }
            } else if (msg.what == MSG_RESULT_LATER) {
                // A result is delayed in one-second steps until the fragment is resumed and the
                // queue is empty. For example, a login success posted with two steps still queued
                // is posted again each second until both steps are removed. It is then delivered
                // and the dialog is dismissed.
                if (!resumed || getResultCount() > 0) {
                    sendResult(msg.arg1, msg.obj, 1000);
                } else {
                    deliverResult(msg.arg1, msg.obj);
                }
            }
        }
    };

    /**
     * The dialog cannot be cancelled, so only a delivered result dismisses it while the command
     * runs.
     */
    public static PalsAccountDialog newInstance(int resultCmd) {
        PalsAccountDialog dialog = new PalsAccountDialog();
        Bundle args = new Bundle();
        args.putInt("m_reqCmdId", resultCmd);
        dialog.setArguments(args);

        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * A non-empty message becomes a one-element dataArray. A null or empty message leaves
     * dataArray unset, so a command that reads dataArray[0] would fail.
     */
    public static PalsAccountDialog newInstance(int resultCmd, String message) {
        PalsAccountDialog dialog = new PalsAccountDialog();
        Bundle args = new Bundle();
        args.putInt("m_reqCmdId", resultCmd);
        if (!TextUtils.isEmpty(message)) {
            args.putStringArray("m_dataArray", new String[]{message});
        }

        dialog.setArguments(args);

        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * An empty or null array is not stored, so dataArray stays null for commands that take no
     * parameters.
     */
    public static PalsAccountDialog newInstance(int resultCmd, String[] dataArray) {
        PalsAccountDialog dialog = new PalsAccountDialog();
        Bundle args = new Bundle();
        args.putInt("m_reqCmdId", resultCmd);
        if (dataArray != null && dataArray.length > 0) {
            args.putStringArray("m_dataArray", dataArray);
        }

        dialog.setArguments(args);

        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = this.getActivity();
        // Kept across a configuration change, so the command it runs goes on reporting to this
        // instance and its rebuilt dialog.
        setRetainInstance(true);

        settings = FitnessPalsSettings.load(context);
        String message = context.getString(R.string.process_pleasewait);

        Bundle bundle = getArguments();
        if (bundle != null) {
            message = bundle.getString("message");
            cmdId = bundle.getInt("m_reqCmdId");
            dataArray = bundle.getStringArray("m_dataArray");
        }

        // State saved by onSaveInstanceState takes priority over the arguments when the dialog is
        // rebuilt.
        if (savedInstanceState != null) {
            timeoutSeconds = savedInstanceState.getInt("mTimeoutSeconds");
            resultLater = savedInstanceState.getInt("mResultLater");
            cmdId = savedInstanceState.getInt("m_reqCmdId");
            dataArray = savedInstanceState.getStringArray("m_dataArray");
        }

        contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_processing, null);
        dialog = new Dialog(getActivity(), R.style.DialogLightTheme);
        dialog.setTitle(null);
        dialog.setContentView(contentView);

        ImageView spinner = (ImageView) contentView.findViewById(R.id.processing_spinner);
        // The spinner's background in the layout must be an AnimationDrawable, or this cast
        // throws.
        AnimationDrawable frameAnimation = (AnimationDrawable) spinner.getBackground();
        frameAnimation.start();

        // Each time the dialog is built, the idle budget goes back to the full 120 seconds,
        // including after a rebuild from saved state.
        timeoutSeconds = DEFAULT_TIMEOUT_SECONDS;

        showMessage(message);

        // Without a network connection no command runs and no countdown starts. The no-network
        // error is shown once the dialog is resumed. A dialog rebuilt after a configuration change
        // follows the command already running, or the error already posted.
        if (started) {
            return dialog;
        }
        started = true;
        if (!CommonUtils.isNetworkConnected(getActivity())) {
            sendError(RESULT_NO_NETWORK, "", 0);
        } else {
            // Countdown timer.
            startCountdown();
            dispatchCommand();
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the tick timer and drops every queued message, so no result or error reaches a
        // fragment that has been destroyed.
        cancelCountdown();
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("mTimeoutSeconds", timeoutSeconds);
        outState.putInt("mResultLater", resultLater);
        outState.putInt("m_reqCmdId", cmdId);
        outState.putStringArray("m_dataArray", dataArray);
    }

    /**
     * Logs in with the saved email and the Base64-decoded saved password. On result 0 it builds a
     * FriendItem from the response and queues a friend search and a bind check, then posts the
     * item as the result, which waits until both steps succeed.
     */
    private void login() {
        Logger.log(TAG, "MALogin ->  ");
        ApiRequest request = UserApiRequest.login(settings.email, DeviceUtils.decodeBase64(settings.password), new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                ApiError error = response.getError();
                if (error == null) {
                    JSONObject json = response.getJson();

                    try {
                        long result = json.getLong("result");
                        if (result == 0) {
                            // Each optional field is read in its own try block, so a missing name,
                            // settings block or icon leaves only that field unset instead of
                            // failing the login.
                            FriendItem friendItem = new FriendItem();
                            friendItem.userId = json.getLong("uid");
                            try {
                                friendItem.userName = json.getString("user_name");
                            } catch (JSONException jex) {
                                jex.printStackTrace();
                            }
                            try {
                                JSONObject settings = json.getJSONObject("settings");
                                if (settings != null) {
                                    friendItem.sharingPermission = settings.getInt("sharing_permission");
                                }
                            } catch (JSONException jex) {
                                jex.printStackTrace();
                            }

                            try {
                                friendItem.picUrl = json.getString("user_icon_url");
                                try {
                                    // The sticker download is awaited on the callback's thread
                                    // before the login finishes.
                                    new PalsHelper.StickerLoadTask(getActivity(), friendItem.userId, null).execute(friendItem.picUrl).get();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                }
                            } catch (JSONException jex) {
                                jex.printStackTrace();
                            }

                            try {
                                if (json.has("alias")) {
                                    friendItem.alias = json.getString("alias");
                                }
                                if (json.has("intro")) {
                                    friendItem.intro = json.getString("intro");
                                }
                                if (json.has("region")) {
                                    friendItem.region = json.getString("region");
                                }
                                if (json.has("blog_url")) {
                                    friendItem.personalUrl = json.getString("blog_url");
                                }
                            } catch (Exception ignored) {
                            }

                            try {
                                String type;
                                if (json.has("app_account")) {
                                    JSONObject appAccount = json.getJSONObject("app_account");
                                    if (appAccount != null) {
                                        type = appAccount.getString("app_type");
                                        // Account types from app_type: "fb" sets 2 and "google"
                                        // sets 3, compared without regard to case. Other values
                                        // leave the type unchanged.
                                        if (type.equalsIgnoreCase("fb")) {
                                            friendItem.accountType = 2;
                                        } else if (type.equalsIgnoreCase("google")) {
                                            friendItem.accountType = 3;
                                        }
                                        friendItem.thirdPartyId = appAccount.getString("user_id");
                                    }
                                }
                                ResultItem resultItem = null;

                                resultItem = new ResultItem(ACTION_SEARCH_FRIENDS, friendItem);
                                addResult(resultItem);

                                resultItem = new ResultItem(ACTION_CHECK_BIND, friendItem);
                                addResult(resultItem);

                                // The queue is filled and its head started before the success is
                                // posted. When the handler sees the message the count is non-zero,
                                // so delivery waits for the follow-ups.
                                processNextResult();
                                pendingResult = friendItem;
                                sendResult(RESULT_SUCCESS, friendItem, 0);
                            } catch (JSONException jex) {
                                jex.printStackTrace();
                                sendException(jex.toString());
                            }
                        } else {
                            sendError(result, "", 0);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendException(e.toString());
                    }
                } else {
                    sendError(error.resultCode, error.toString(), 0);
                }
            }
        });

        currentRequest = request;
        if (request != null) {
            request.sendAsync();
        } else {
            // No request could be built. A valid saved token gives error 10, shown as
            // error_unknown; otherwise error 6 is shown as error_field_invalid.
            NetAccessToken token = NetAccessToken.load();
            if (token != null && token.isValid()) {
                sendError(10, "", 0);
            } else {
                sendError(6, "", 0);
            }

        }
    }

    /**
     * A server-side result other than 0 goes to the error dialog. A transport error is instead
     * delivered as the result RESULT_FORGOT_FAILED with the email, so the caller handles it
     * without a dialog.
     */
    private void forgotPassword(String email) {
        Logger.log(TAG, "MAForgotPwd -> " + email);
        ApiRequest request = UserApiRequest.resetPassword(email, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                ApiError error = response.getError();
                if (error == null) {
                    JSONObject json = response.getJson();

                    try {
                        long result = json.getLong("result");
                        if (result == 0) {
                            sendResult(RESULT_SUCCESS, email, 0);
                        } else {
                            sendError(result, "", 0);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendException(e.toString());
                    }
                } else {
                    sendResult(RESULT_FORGOT_FAILED, email, 0);
                }
            }
        });
        currentRequest = request;
        if (request != null) {
            request.sendAsync();
        } else {
            NetAccessToken token = NetAccessToken.load();
            if (token != null && token.isValid()) {
                sendError(10, "", 0);
            } else {
                sendError(6, "", 0);
            }
        }
    }

    /**
     * Local caches are cleared and success is posted whatever the server answered, provided the
     * activity still exists. When no request can be built and there is no valid token, logout also
     * succeeds locally.
     */
    private void logout() {
        Logger.log(TAG, "MALogout -> ");
        ApiRequest request = UserApiRequest.logout(new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                ApiError error = response.getError();
                if (error == null) {
                    response.getJson();
                }
                try {
                    if (getActivity() != null) {
                        PalsHelper.clearAllCaches(getActivity());
                        sendResult(RESULT_SUCCESS, null, 0);

                    }
                } catch (Exception ex) {
                }
            }
        });
        currentRequest = request;
        if (request != null) {
            request.sendAsync();
        } else {
            NetAccessToken token = NetAccessToken.load();
            if (token != null && token.isValid()) {
                sendError(10, "", 0);
            } else {
                try {
                    if (getActivity() != null) {
                        PalsHelper.clearAllCaches(getActivity());
                        sendResult(RESULT_SUCCESS, null, 0);

                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Logs in with the two credentials in dataArray, the saved nickname and the watch profile's
     * gender. Any gender other than "male", in any case, is sent as FEMALE. On success it may
     * verify the account, stores the returned user id as the email, and queues friend search,
     * profile update, an optional picture upload and a bind check.
     */
    private void oneStepLogin() {
        Logger.log(TAG, "MAOneStepLogin ->  ");
        final WatchSettings watch = WatchSettings.getInstance(getActivity());
        String nickname = PalsHelper.getNickname(getActivity());
        Gender gender = watch.getProfileGender().equalsIgnoreCase("male") ? Gender.MALE : Gender.FEMALE;

        ApiRequest request = UserApiRequest.oneStepLogin(dataArray[0], dataArray[1], nickname, gender, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                ApiError error = response.getError();
                if (error == null) {
                    JSONObject json = response.getJson();
                    FitnessPalsSettings s = FitnessPalsSettings.load(getActivity());

                    try {
                        long result = json.getLong("result");
                        if (result == 0) {
                            FriendItem friendItem = new FriendItem();
                            friendItem.userId = json.getLong("uid");

                            try {
                                if (json.has("region")) {
                                    friendItem.region = json.getString("region");
                                } else {
                                    friendItem.region = NetUtils.getDeviceCountryCode(getContext());
                                }
                            } catch (Exception ex) {
                            }

                            // When fit logging is enabled, verifyPassword blocks this callback
                            // until BindCheckTask returns. A non-zero code clears the saved token
                            // and ends the login with that error.
                            if (PalsHelper.isFitLogEnabled(getActivity())) {
                                if (result == 0) {
                                    long resultCode = verifyPassword(String.valueOf(friendItem.userId), friendItem.region);
                                    if (resultCode != RESULT_SUCCESS) {
                                        NetAccessToken.save(null);
                                        sendError(resultCode, "", 0);
                                        return;
                                    }
                                }

                            }

                            ResultItem resultItem = null;
                            resultItem = new ResultItem(ACTION_SEARCH_FRIENDS, friendItem);
                            addResult(resultItem);

                            friendItem.userName = s.userName;
                            if (TextUtils.isEmpty(friendItem.userName)) {
                                friendItem.userName = getActivity().getString(R.string.default_nickname);
                            }
                            friendItem.gender = s.gender;

                            // normalFriend is the profile sent back to the server. Once the
                            // response carries a user name or settings, its name becomes "" and
                            // its permission -1, while friendItem takes the server's values.
                            FriendItem normalFriend = new FriendItem();
                            normalFriend.userId = json.getLong("uid");
                            normalFriend.userName = friendItem.userName;
                            normalFriend.gender = friendItem.gender;
                            normalFriend.sharingPermission = friendItem.sharingPermission;

                            // The saved email is cleared first, and replaced only when the
                            // response holds a non-empty user_id.
                            s.email = "";
                            FitnessPalsSettings.saveSettings(getActivity(), s);

                            try {
                                String thirdPartyId = json.getString("user_id");
                                if (!thirdPartyId.isEmpty()) {
                                    s.email = thirdPartyId;
                                    FitnessPalsSettings.saveSettings(getActivity(), s);
                                }
                            } catch (JSONException jex) {
                            }

                            try {
                                friendItem.userName = json.getString("user_name");
                                normalFriend.userName = "";
                            } catch (JSONException jex) {
                            }

                            try {
                                JSONObject userSettings = json.getJSONObject("settings");
                                if (userSettings != null) {
                                    friendItem.sharingPermission = userSettings.getInt("sharing_permission");
                                    normalFriend.sharingPermission = -1;
                                }
                            } catch (JSONException jex) {
                            }

                            try {
                                friendItem.picUrl = json.getString("user_icon_url");
                                try {
                                    new PalsHelper.StickerLoadTask(getActivity(), friendItem.userId, null).execute(friendItem.picUrl).get();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                }
                            } catch (JSONException jex) {
                                jex.printStackTrace();
                            }

                            try {
                                if (json.has("alias")) {
                                    friendItem.alias = json.getString("alias");
                                }
                                if (json.has("intro")) {
                                    friendItem.intro = json.getString("intro");
                                }
                                if (json.has("region")) {
                                    friendItem.region = json.getString("region");
                                }
                                if (json.has("blog_url")) {
                                    friendItem.personalUrl = json.getString("blog_url");
                                }
                            } catch (Exception ignored) {
                            }

                            resultItem = new ResultItem(ACTION_UPDATE_PROFILE, normalFriend);
                            addResult(resultItem);

                            // With no icon URL from the server, a sticker is loaded for the saved
                            // third-party account and saved under the new user id. It is then
                            // queued for upload ahead of the bind check.
                            if (friendItem.picUrl == null || friendItem.picUrl.isEmpty()) {
                                Bitmap bitmap = PalsHelper.loadStickerByType(getActivity(), s.accountType, s.thirdPartyId);
                                if (bitmap != null) {
                                    PalsHelper.saveStickerFile(getActivity(), bitmap, String.valueOf(friendItem.userId), false);
                                    resultItem = new ResultItem(ACTION_UPDATE_PICTURE, bitmap);
                                    addResult(resultItem);
                                }
                            }

                            resultItem = new ResultItem(ACTION_CHECK_BIND, friendItem);
                            addResult(resultItem);

                            processNextResult();
                            pendingResult = friendItem;
                            sendResult(RESULT_SUCCESS, friendItem, 0);
                        } else {
                            sendError(result, "", 0);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendException(e.toString());
                    }
                } else {
                    sendError(error.resultCode, error.toString(), 0);
                }
            }
        });

        currentRequest = request;
        if (request != null) {
            request.sendAsync();
        } else {
            NetAccessToken token = NetAccessToken.load();
            if (token != null && token.isValid()) {
                sendError(10, "", 0);
            } else {
                sendError(6, "", 0);
            }
        }
        Logger.log(TAG, "MAOneStepLogin End ->  ");
    }

    /**
     * Waits while BindCheckTask runs, so dispatchCommand calls it on its own thread. A failure
     * clears the saved access token.
     */
    private void verifyLoginToken() {
        long resultCode = verifyPassword(settings.userId, "");
        if (resultCode != RESULT_SUCCESS) {
            NetAccessToken.save(null);
            sendError(resultCode, "", 0);
        } else {
            sendResult(RESULT_SUCCESS, null, 0);
        }
    }

    /**
     * Creates or resumes an account from the watch profile name, its gender and the device's
     * country code. The rest follows oneStepLogin. Quick-account credentials in value1 and value2
     * are kept as account type 4, and a profile update is queued only when the response has no
     * settings.
     */
    private void quickLogin() {
        Logger.log(TAG, "MAQuickLogin ->  ");
        final WatchSettings watch = WatchSettings.getInstance(getActivity());
        Gender gender = watch.getProfileGender().equalsIgnoreCase("male") ? Gender.MALE : Gender.FEMALE;
        String region = NetUtils.getDeviceCountryCode(getContext());

        ApiRequest request = UserApiRequest.quickLogin(watch.getProfileName(), gender, "", "", "", region, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                ApiError error = response.getError();
                if (error == null) {
                    JSONObject json = response.getJson();
                    FitnessPalsSettings s = FitnessPalsSettings.load(getActivity());

                    try {
                        long result = json.getLong("result");
                        if (result == 0) {
                            FriendItem friendItem = new FriendItem();
                            friendItem.userId = json.getLong("uid");

                            try {
                                if (json.has("region")) {
                                    friendItem.region = json.getString("region");
                                } else {
                                    friendItem.region = NetUtils.getDeviceCountryCode(getContext());
                                }
                            } catch (Exception ex) {
                            }

                            if (PalsHelper.isFitLogEnabled(getActivity())) {
                                if (result == 0) {
                                    long resultCode = verifyPassword(String.valueOf(friendItem.userId), friendItem.region);
                                    if (resultCode != RESULT_SUCCESS) {
                                        NetAccessToken.save(null);
                                        sendError(resultCode, "", 0);
                                        return;
                                    }
                                }
                            }

                            ResultItem resultItem = null;
                            resultItem = new ResultItem(ACTION_SEARCH_FRIENDS, friendItem);
                            addResult(resultItem);

                            try {
                                // The watch profile name is used when the response has no
                                // user_name, and the default nickname when both are empty.
                                friendItem.userName = json.has("user_name") ? json.getString("user_name") : watch.getProfileName();
                            } catch (JSONException jex) {
                                jex.printStackTrace();
                            }
                            if (TextUtils.isEmpty(friendItem.userName)) {
                                friendItem.userName = getActivity().getString(R.string.default_nickname);
                            }
                            friendItem.gender = s.gender;

                            FriendItem normalFriend = new FriendItem();
                            normalFriend.userId = json.getLong("uid");
                            normalFriend.userName = "";
                            normalFriend.gender = -1;
                            normalFriend.sharingPermission = friendItem.sharingPermission;

                            // The profile is only pushed to the server when it has no settings yet
                            boolean needProfileUpdate;
                            try {
                                JSONObject userSettings = json.getJSONObject("settings");
                                if (userSettings != null) {
                                    friendItem.sharingPermission = userSettings.getInt("sharing_permission");
                                    normalFriend.sharingPermission = -1;
                                    needProfileUpdate = false;
                                } else {
                                    needProfileUpdate = true;
                                }
                            } catch (JSONException jex) {
                                needProfileUpdate = true;
                            }

                            try {
                                friendItem.picUrl = json.getString("user_icon_url");
                                try {
                                    new PalsHelper.StickerLoadTask(getActivity(), friendItem.userId, null).execute(friendItem.picUrl).get();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                }
                            } catch (JSONException jex) {
                                jex.printStackTrace();
                            }

                            try {
                                if (json.has("alias")) {
                                    friendItem.alias = json.getString("alias");
                                }
                                if (json.has("intro")) {
                                    friendItem.intro = json.getString("intro");
                                }
                                if (json.has("region")) {
                                    friendItem.region = json.getString("region");
                                }
                                if (json.has("blog_url")) {
                                    friendItem.personalUrl = json.getString("blog_url");
                                }
                            } catch (Exception ignored) {
                            }

                            // A malformed app_account block throws to the outer catch, which posts
                            // an exception error even though the friend search is already queued.
                            String type;
                            if (json.has("app_account")) {
                                JSONObject appAccount = json.getJSONObject("app_account");
                                if (appAccount != null) {
                                    type = appAccount.getString("app_type");
                                    if (type.equalsIgnoreCase("fb")) {
                                        friendItem.accountType = 2;
                                    } else if (type.equalsIgnoreCase("google")) {
                                        friendItem.accountType = 3;
                                    }
                                    friendItem.thirdPartyId = appAccount.getString("user_id");
                                }
                            } else if (json.has("value1") && json.has("value2")) {
                                friendItem.quickAccount = json.getString("value1");
                                friendItem.quickPwd = json.getString("value2");
                                friendItem.accountType = 4;
                            }

                            if (needProfileUpdate) {
                                resultItem = new ResultItem(ACTION_UPDATE_PROFILE, normalFriend);
                                addResult(resultItem);
                            }

                            resultItem = new ResultItem(ACTION_CHECK_BIND, friendItem);
                            addResult(resultItem);

                            processNextResult();
                            pendingResult = friendItem;
                            sendResult(RESULT_SUCCESS, friendItem, 0);
                        } else {
                            sendError(result, "", 0);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendException(e.toString());
                    }
                } else {
                    sendError(error.resultCode, error.toString(), 0);
                }
            }
        });

        currentRequest = request;
        if (request != null) {
            request.sendAsync();
        } else {
            NetAccessToken token = NetAccessToken.load();
            if (token != null && token.isValid()) {
                sendError(10, "", 0);
            } else {
                sendError(6, "", 0);
            }

        }
    }

    /**
     * Binds a third-party id using the Base64-decoded password, an alias and a gender code. On
     * success the original dataArray is returned as the result. The log masks the password.
     */
    private void thirdPartyBind() {
        Logger.log(TAG, "MA3rdBind , userId ->" + dataArray[0] + "\npasswd -> ***" + "\nname -> " + dataArray[2] + "\ngender -> " + Gender.fromCode(dataArray[3]));
        String id = dataArray[0];
        String rawPassword = DeviceUtils.decodeBase64(dataArray[1]);
        String alias = dataArray[2];
        Gender gender = Gender.fromCode(dataArray[3]);
        ApiRequest request = UserApiRequest.bindAccount(id, rawPassword, alias, gender, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                if (response.getError() == null) {
                    JSONObject json = response.getJson();

                    try {
                        long result = json.getLong("result");

                        if (result == 0) {
                            sendResult(RESULT_SUCCESS, dataArray, 0);
                        } else {
                            sendError(result, "", 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendException(e.toString());
                    }
                } else {
                    ApiError error = response.getError();
                    sendError(error.resultCode, error.toString(), 0);
                }
            }
        });

        currentRequest = request;
        if (request != null) {
            request.sendAsync();
        } else {
            NetAccessToken token = NetAccessToken.load();
            if (token != null && token.isValid()) {
                sendError(10, "", 0);
            } else {
                sendError(6, "", 0);
            }
        }
    }

    /**
     * Links an app account, with the app type in dataArray[0] and the user id in dataArray[1]. On
     * success dataArray is returned.
     */
    private void quickLinkAccount() {
        Logger.log(TAG, "MA3rdLinkQuickAcc , appType ->" + dataArray[0] + "\nuserId -> " + dataArray[1]);
        ApiRequest request = UserApiRequest.bindAppAccount(dataArray[0], dataArray[1], new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                if (response.getError() == null) {
                    JSONObject json = response.getJson();

                    try {
                        long result = json.getLong("result");

                        if (result == 0) {

                            sendResult(RESULT_SUCCESS, dataArray, 0);
                        } else {
                            sendError(result, "", 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendException(e.toString());
                    }
                } else {
                    ApiError error = response.getError();
                    sendError(error.resultCode, error.toString(), 0);
                }
            }
        });

        currentRequest = request;
        if (request != null) {
            request.sendAsync();
        } else {
            NetAccessToken token = NetAccessToken.load();
            if (token != null && token.isValid()) {
                sendError(10, "", 0);
            } else {
                sendError(6, "", 0);
            }
        }
    }

    private void updateProfile() {
        final int timezoneOffset = (int) PalsHelper.getTimezoneOffsetSeconds();
        // Expects eight entries: name, gender code, Base64 password, a numeric value, and four
        // strings, plus the local timezone offset in seconds. A non-numeric fourth entry throws
        // NumberFormatException here.
        ApiRequest request = UserApiRequest.updateUserProfileDetailed(dataArray[0], Gender.fromCode(dataArray[1]), DeviceUtils.decodeBase64(dataArray[2]), Integer.valueOf(dataArray[3]),
                dataArray[4], dataArray[5], dataArray[6], dataArray[7], timezoneOffset, new ApiRequest.ResponseCallback() {
                    @Override
                    public void onCompleted(ApiResponse response) {
                        if (response.getError() == null) {
                            JSONObject json = response.getJson();

                            try {
                                long result = json.getLong("result");
                                if (result == 0) {

                                    sendResult(RESULT_SUCCESS, dataArray, 0);
                                } else {
                                    sendError(result, "", 0);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                sendException(e.toString());
                            }
                        } else {
                            ApiError error = response.getError();
                            sendError(error.resultCode, error.toString(), 0);
                        }
                    }
                });

        currentRequest = request;
        if (request != null) {
            request.sendAsync();
        } else {
            NetAccessToken token = NetAccessToken.load();
            if (token != null && token.isValid()) {
                sendError(10, "", 0);
            } else {
                sendError(6, "", 0);
            }
        }
    }

    private void deleteAccount() {
        Logger.log(TAG, "MADeleteAccount -> ");
        ApiRequest request = UserApiRequest.deleteAccount(new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                if (response.getError() == null) {
                    JSONObject json = response.getJson();

                    try {
                        long result = json.getLong("result");

                        // Caches are cleared only once the server confirms the deletion. The
                        // result payload is the Integer 0.
                        if (result == 0) {
                            PalsHelper.clearAllCaches(getActivity());
                            sendResult(RESULT_SUCCESS, 0, 0);
                        } else {
                            sendError(result, "", 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendException(e.toString());
                    }
                } else {
                    ApiError error = response.getError();
                    sendError(error.resultCode, error.toString(), 0);
                }
            }
        });

        currentRequest = request;
        if (request != null) {
            request.sendAsync();
        } else {
            NetAccessToken token = NetAccessToken.load();
            if (token != null && token.isValid()) {
                sendError(10, "", 0);
            } else {
                sendError(6, "", 0);
            }
        }
    }

    /**
     * The target must be numeric, or Long.valueOf throws before any request is made. Code 2,
     * whether as the result or as an error, is delivered as RESULT_ALREADY_REQUESTED instead of an
     * error.
     */
    private void requestBeFriend(String targetUuid) {
        Logger.log(TAG, "MAReqBeFriend , uid target -> " + targetUuid);
        ApiRequest request = UserApiRequest.requestFriend(Long.valueOf(targetUuid), new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                if (response.getError() == null) {
                    JSONObject json = response.getJson();

                    try {
                        long result = json.getLong("result");

                        if (result == 0) {

                            sendResult(RESULT_SUCCESS, dataArray[0], 0);
                        } else if (result == 2) {
                            sendResult(RESULT_ALREADY_REQUESTED, dataArray[0], 0);
                        } else {
                            sendError(result, "", 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendException(e.toString());
                    }
                } else {
                    ApiError error = response.getError();
                    if (error.resultCode == 2) {
                        sendResult(RESULT_ALREADY_REQUESTED, dataArray[0], 0);
                    } else {
                        sendError(error.resultCode, error.toString(), 0);
                    }
                }
            }
        });

        currentRequest = request;
        if (request != null) {
            request.sendAsync();
        } else {
            NetAccessToken token = NetAccessToken.load();
            if (token != null && token.isValid()) {
                sendError(10, "", 0);
            } else {
                sendError(6, "", 0);
            }
        }
    }

    private void requestAuthorize(String whiteId, int permission) {
        Logger.log(TAG, "MARequestAuthorize , id -> " + whiteId + ", permission -> " + permission);
        String[] whiteArray = new String[]{whiteId};
        // Permission 1 puts the id in the first list and 0 puts it in the second. Any other value
        // sends both as null.
        ApiRequest request = UserApiRequest.authorize((permission == 1) ? whiteArray : null, (permission == 0) ? whiteArray : null, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                if (response.getError() == null) {
                    JSONObject json = response.getJson();

                    try {
                        long result = json.getLong("result");

                        if (result == 0) {

                            // On success a single ThirdPartyApp entry with flag 1 and an empty
                            // name is saved.
                            ThirdPartyApp app = new ThirdPartyApp();
                            app.flag = 1;
                            app.name = "";
                            ArrayList<ThirdPartyApp> list = new ArrayList<>();
                            list.add(app);
                            ThirdPartyApp.saveList(list, getActivity());
                            sendResult(RESULT_SUCCESS, dataArray[0], 0);
                        } else {
                            sendError(result, "", 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendException(e.toString());
                    }
                } else {
                    ApiError error = response.getError();
                    sendError(error.resultCode, error.toString(), 0);
                }
            }
        });

        currentRequest = request;
        if (request != null) {
            request.sendAsync();
        } else {
            NetAccessToken token = NetAccessToken.load();
            if (token != null && token.isValid()) {
                sendError(10, "", 0);
            } else {
                sendError(6, "", 0);
            }
        }
    }

    private void acceptFriend(String targetUuid) {
        Logger.log(TAG, "MAFriendAccept , uid target -> " + targetUuid);
        ApiRequest request = UserApiRequest.acceptFriend(Long.valueOf(targetUuid), new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                if (response.getError() == null) {
                    JSONObject json = response.getJson();

                    try {
                        long result = json.getLong("result");

                        if (result == 0) {

                            sendResult(RESULT_SUCCESS, dataArray[0], 0);
                        } else {
                            sendError(result, "", 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendException(e.toString());
                    }
                } else {
                    ApiError error = response.getError();
                    // Error code 3 is reported as success, as it is in unfriend.
                    if (error.resultCode == 3) {
                        sendResult(RESULT_SUCCESS, dataArray[0], 0);
                    } else {
                        sendError(error.resultCode, error.toString(), 0);
                    }
                }
            }
        });

        currentRequest = request;
        if (request != null) {
            request.sendAsync();
        } else {
            NetAccessToken token = NetAccessToken.load();
            if (token != null && token.isValid()) {
                sendError(10, "", 0);
            } else {
                sendError(6, "", 0);
            }
        }
    }

    private void unfriend(String targetUuid) {
        Logger.log(TAG, "MAFriendUnFriend , uid target -> " + targetUuid);
        ApiRequest request = UserApiRequest.unfriend(Long.valueOf(targetUuid), new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                if (response.getError() == null) {
                    JSONObject json = response.getJson();

                    try {
                        long result = json.getLong("result");

                        if (result == 0) {
                            sendResult(RESULT_SUCCESS, dataArray[0], 0);
                        } else {
                            sendError(result, "", 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendException(e.toString());
                    }
                } else {
                    ApiError error = response.getError();
                    if (error.resultCode == 3) {
                        sendResult(RESULT_SUCCESS, dataArray[0], 0);
                    } else {
                        sendError(error.resultCode, error.toString(), 0);
                    }
                }
            }
        });

        currentRequest = request;
        if (request != null) {
            request.sendAsync();
        } else {
            NetAccessToken token = NetAccessToken.load();
            if (token != null && token.isValid()) {
                sendError(10, "", 0);
            } else {
                sendError(6, "", 0);
            }
        }
    }

    /**
     * Runs on its own thread (see dispatchCommand) and waits there until every friend page has
     * loaded, then posts the list as the result, or the last page's code as the error.
     */
    private void queryFriendUid(String targetUuid) {
        Logger.log(TAG, "MAFriendUnFriend , query uid target -> " + targetUuid);
        String errorText = "";
        AsyncTask<String, Void, List<FriendItem>> task = new FriendPageTask(getActivity());
        try {
            List<FriendItem> friends = null;
            // From API 11 the page task runs on the thread pool, so it does not wait behind tasks
            // queued on the default serial executor.
            if (Build.VERSION.SDK_INT >= 11) {
                friends = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetUuid).get();
            } else {
                friends = task.execute(targetUuid).get();
            }
            if (friends == null) {
                // After a null list, the error code is the static lastResult left by
                // FriendPageTask.
                sendError(FriendPageTask.lastResult, "", 0);
            } else {
                sendResult(RESULT_SUCCESS, friends, 0);
            }
            return;
        } catch (InterruptedException e) {
            e.printStackTrace();
            errorText = e.toString();
        } catch (ExecutionException e) {
            e.printStackTrace();
            errorText = e.toString();
        }
        sendException(errorText);
    }

    private void sendGgmMessage(GcmMessage message) {
        // The log reads the first target, so targetUids must hold at least one entry.
        Logger.log(TAG, "MASendGGMMessage , from -> " + message.fromUid + ", toUid -> " + message.targetUids.get(0) + ", fromName " + message.userName + ", gender -> " +
                message.userGender + ", message -> \n " + message.message + "\naction -> " + message.action);

        JSONObject payload = message.toPayload();
        Logger.log(TAG, "Message -> \n" + payload.toString());
        ApiRequest request = UserApiRequest.sendMessages(message.targetUidArray(), payload, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                if (response.getError() == null) {
                    JSONObject json = response.getJson();

                    try {
                        long result = json.getLong("result");

                        if (result == 0) {

                            // The payload delivered on success is the raw message string that was
                            // passed in, not the parsed object.
                            sendResult(RESULT_SUCCESS, dataArray[0], 0);
                        } else {
                            sendError(result, "", 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendException(e.toString());
                    }
                } else {
                    ApiError error = response.getError();
                    sendError(error.resultCode, error.toString(), 0);
                }
            }
        });

        currentRequest = request;
        if (request != null) {
            request.sendAsync();
        } else {
            NetAccessToken token = NetAccessToken.load();
            if (token != null && token.isValid()) {
                sendError(10, "", 0);
            } else {
                sendError(6, "", 0);
            }
        }
    }

    private void updateProfilePictureFromFile(String photoFile) {
        Logger.log(TAG, "MAUpdateUserPic , pic file -> " + photoFile);
        Bitmap sticker = BitmapFactory.decodeFile(photoFile);
        // A file that cannot be decoded is delivered as the result RESULT_EXCEPTION with the path,
        // so no error dialog is shown and no request is made.
        if (sticker != null) {

        } else {
            Logger.log(TAG, "decode file failed -> " + photoFile);
            sendResult(RESULT_EXCEPTION, photoFile, 0);
            return;
        }
        ApiRequest request = UserApiRequest.updateUserIcon(sticker, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                if (response.getError() == null) {
                    JSONObject json = response.getJson();

                    try {
                        long result = json.getLong("result");

                        if (result == 0) {
                            // Success delivers a one-element array holding the new icon URL.
                            String[] params = new String[1];
                            params[0] = json.getString("user_icon_url");
                            sendResult(RESULT_SUCCESS, params, 0);
                        } else {
                            sendError(result, "", 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendException(e.toString());
                    }
                } else {
                    ApiError error = response.getError();
                    sendError(error.resultCode, error.toString(), 0);
                }
            }
        });

        currentRequest = request;
        if (request != null) {
            request.sendAsync();
        } else {
            NetAccessToken token = NetAccessToken.load();
            if (token != null && token.isValid()) {
                sendError(10, "", 0);
            } else {
                sendError(6, "", 0);
            }
        }
    }

    /**
     * Reads messages for targetId 20 at a time, tags each one with the current user as a target,
     * and after each page calls loadMessagePage for the range read. The input JSON is then
     * delivered as the result. A missing targetId, startTime or endTime gives the result
     * RESULT_EXCEPTION.
     */
    private void loadMessages(final JSONObject resultJson) {
        long uuidTarget = -1;
        long startTime = -1;
        long endTime = -1;
        try {
            uuidTarget = resultJson.getLong("targetId");
            startTime = resultJson.getLong("startTime");
            endTime = resultJson.getLong("endTime");
        } catch (JSONException e) {
            e.printStackTrace();
            uuidTarget = -1;
            endTime = -1;
        }
        if (uuidTarget == -1) {
            sendResult(RESULT_EXCEPTION, null, 0);
            return;
        }

        ArrayList<String> uuidList = new ArrayList<>();
        List<GcmMessage> messageList = new ArrayList<>();
        final FitnessPalsSettings settings = FitnessPalsSettings.load(getActivity());
        DataStore ds = new DataStore(getActivity());

        int offset = 0;
        int count = 20;

        ApiRequest request = null;

        hasMorePages = true;
        lastResult = 0;

        while (hasMorePages) {
            // Copies that the anonymous callback can capture, since the loop's variables are not
            // effectively final.
            final long tempTargetId = uuidTarget;
            final long tempStartTime = startTime;
            final long tempEndTime = endTime;

            request = UserApiRequest.readFriendsMessages(uuidTarget, 0, offset, count, new ApiRequest.ResponseCallback() {
                @Override
                public void onCompleted(ApiResponse response) {
                    ApiError error = response.getError();
                    if (error != null && error.resultCode != 4) {
                        lastResult = error.resultCode;
                        sendError(error.resultCode, error.toString(), 0);
                        return;
                    }
                    JSONObject json = response.getJson();
                    lastResult = 0;

                    try {
                        long result = json.getLong("result");
                        if (result == 0 || result == 4) {
                            JSONArray jsonArray = json.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jobj = jsonArray.getJSONObject(i);
                                GcmMessage newMessage = parseMessage(jobj);
                                if (newMessage != null) {
                                    newMessage.addTarget(settings.userId);
                                    messageList.add(newMessage);
                                }
                            }
                            hasMorePages = (result == 4);
                            lastResult = (int) result;
                            // The range sent on runs from 0 up to one past the newest parsed
                            // message time. For example, a last message at time 5000 gives the
                            // range 0 to 5001; with no messages the original start and end are
                            // used.
                            if (messageList.size() > 0) {
                                GcmMessage last = messageList.get(messageList.size() - 1);
                                loadMessagePage(resultJson, tempTargetId, 0, last.time + 1);
                            } else {
                                loadMessagePage(resultJson, tempTargetId, tempStartTime, tempEndTime);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendError(RESULT_EXCEPTION, e.toString(), 0);
                    }

                }
            });
            // Set before sendAsync, so the loop continues only if the callback has already set the
            // flag to true when the check below runs.
            hasMorePages = false;
            if (request != null) {
                request.sendAsync();
            }

            if (hasMorePages) {
                offset += count;
            }
        }

    }

    /**
     * Sends deleteFriendsMessages for the target and time range. On success the original request
     * JSON is delivered as the command's result, and a server error is shown through the dialog.
     */
    private void loadMessagePage(final JSONObject resultJson, long uuidTarget, long startTime, long endTime) {
        if (uuidTarget == -1) {
            sendResult(RESULT_EXCEPTION, null, 0);
            return;
        }
        ApiRequest request = UserApiRequest.deleteFriendsMessages(uuidTarget, startTime, endTime, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                ApiError error = response.getError();
                if (error == null) {
                    sendResult(RESULT_SUCCESS, resultJson, 0);
                } else {
                    sendError(error.resultCode, error.toString(), 0);
                }
            }
        });

        if (request != null) {
            request.sendAsync();
        } else {
            NetAccessToken token = NetAccessToken.load();
            if (token != null && token.isValid()) {
                sendError(10, "", 0);
            } else {
                sendError(6, "", 0);
            }
        }
    }

    /**
     * Both buttons of the error dialog end the command. The action they pass back is delivered as
     * the result code through the usual delayed path.
     */
    @Override
    public void onConfirm(int action) {
        sendResult(action, null, 0);
    }

    @Override
    public void onCancel2(int action) {
        sendResult(action, null, 0);
    }

    public void showMessage(String message) {
        // A null or empty message keeps whatever tip text the layout already shows.
        if (message != null && message.length() > 0) {
            contentView.findViewById(R.id.tv_processtip).setVisibility(View.VISIBLE);
            TextView tv = (TextView) contentView.findViewById(R.id.tv_processtip);
            tv.setText(message);
            tv.invalidate();
        }
    }

    private void startCountdown() {
        this.countdownTimer = new Timer();
        TimerTask tickTimerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = MSG_TICK;
                handler.sendMessage(message);
            }
        };
        // The first tick fires at once and then one every 1000 ms. The timer thread only posts
        // messages, and the handler's thread changes the count.
        this.countdownTimer.schedule(tickTimerTask, 0, 1000);
    }

    private void cancelCountdown() {
        if (countdownTimer != null) {
            // A cancelled Timer cannot be scheduled again, so it is dropped and startCountdown
            // makes a new one.
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    private void dispatchCommand() {
        // Network state is checked again because dispatch may come later than the check in
        // onCreateDialog.
        if (!CommonUtils.isNetworkConnected(getActivity())) {
            sendError(RESULT_NO_NETWORK, "", 0);
            return;
        }
        if (this.cmdId == CMD_LOGIN) {
            login();
        } else if (this.cmdId == CMD_ONE_STEP_LOGIN) {
            oneStepLogin();
        } else if (this.cmdId == CMD_THIRD_PARTY_BIND) {
            thirdPartyBind();
        } else if (this.cmdId == CMD_QUICK_ACCOUNT_LINK) {
            quickLinkAccount();
        } else if (this.cmdId == CMD_LOGOUT) {
            logout();
        } else if (this.cmdId == CMD_QUICK_LOGIN) {
            quickLogin();
        } else if (this.cmdId == CMD_UPDATE_PROFILE) {
            updateProfile();
        } else if (this.cmdId == CMD_UPDATE_PICTURE) {
            updateProfilePictureFromFile(dataArray[0]);
        } else if (this.cmdId == CMD_FORGOT_PASSWORD) {
            forgotPassword(dataArray[0]);
        } else if (this.cmdId == CMD_DELETE_ACCOUNT) {
            deleteAccount();
        } else if (this.cmdId == CMD_REQUEST_FRIEND) {
            requestBeFriend(dataArray[0]);
        } else if (this.cmdId == CMD_ACCEPT_FRIEND) {
            acceptFriend(dataArray[0]);
        } else if (this.cmdId == CMD_UNFRIEND) {
            unfriend(dataArray[0]);
        } else if (this.cmdId == CMD_QUERY_FRIEND_UID) {
            // Runs on its own thread because queryFriendUid blocks in get(), which cannot be done
            // on the handler's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    queryFriendUid(dataArray[0]);
                }
            }).start();
        } else if (this.cmdId == CMD_SEND_MESSAGE) {
            GcmMessage message = GcmMessage.parseFull(getActivity(), dataArray[0]);
            sendGgmMessage(message);
        } else if (this.cmdId == CMD_LOAD_MESSAGES) {
            JSONObject json = null;
            try {
                // Invalid JSON leaves json null for loadMessages.
                json = new JSONObject(dataArray[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            loadMessages(json);
        } else if (this.cmdId == CMD_REQUEST_AUTHORIZE) {
            requestAuthorize(dataArray[0], Integer.valueOf(dataArray[1]));
        } else if (this.cmdId == CMD_VERIFY_TOKEN) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    verifyLoginToken();
                }
            }).start();
        } else {
            // An id that matches no command is delivered as the result RESULT_UNKNOWN with no
            // payload.
            sendResult(RESULT_UNKNOWN, null, 0);
        }
    }

    /**
     * Stops the countdown so the timeout cannot fire while an error is waiting. The long code is
     * narrowed to int for arg1.
     */
    private void sendError(long errorCode, String errorMessage, long delayed) {
        cancelCountdown();
        if (handler != null) {
            Message message = new Message();
            message.what = MSG_ERROR;
            message.arg1 = (int) errorCode;
            message.obj = errorMessage;
            handler.sendMessageDelayed(message, delayed);
        }
    }

    /**
     * Unlike sendError, this leaves the countdown running. The timer stops when the dialog is
     * destroyed.
     */
    private void sendResult(int resultCode, Object message, long delayed) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSG_RESULT_LATER;
            msg.arg1 = resultCode;
            msg.obj = message;
            handler.sendMessageDelayed(msg, delayed);
        }
    }

    /**
     * The parent fragment is tried first, then the activity. If neither implements
     * CommandResultListener, the result is dropped but the dialog is still dismissed.
     */
    private void deliverResult(int resultCode, Object message) {
        Fragment fragment = getParentFragment();
        if (fragment instanceof CommandResultListener) {
            ((CommandResultListener) fragment).onCommandResult(cmdId, resultCode, message);
        } else {
            Activity activity = getActivity();
            if (activity != null && activity instanceof CommandResultListener) {
                ((CommandResultListener) activity).onCommandResult(cmdId, resultCode, message);
            }
        }
        this.dialog.dismiss();
    }

    private void sendException(String errorMessage) {
        sendError(RESULT_EXCEPTION, errorMessage, 0);
    }

    private void showErrorDialog(long errorCode, String errorMessage) {
        // Maps error codes to message strings. The first matching row wins, and codes not in the
        // table show error_unknown.
        int[][] errorCodeTable = new int[][]{
                {5, R.string.error_payload_none},
                {21, R.string.error_payload_none},
                {1, R.string.error_register_already},
                {2, R.string.error_user_not_exists},
                {3, R.string.error_password_incorrect},
                {13, R.string.error_too_many_request},
                {6, R.string.error_field_invalid},
                {1000, R.string.error_server_error},
                {RESULT_NO_NETWORK, R.string.error_network},
                {RESULT_TIMEOUT, R.string.error_network},
                {RESULT_EXCEPTION, R.string.pals_internal_error}
        };

        int result = R.string.error_unknown;
        for (int i = 0; i < errorCodeTable.length; i++) {
            if (errorCodeTable[i][0] == errorCode) {
                result = errorCodeTable[i][1];
                break;
            }
        }

        // Some codes depend on the command. For example, code 3 from CMD_LOGIN shows
        // error_password instead of error_password_incorrect, and code 7 from a friend request or
        // accept shows error_payload_notify.
        if (errorCode == 7) {
            if (cmdId == CMD_REQUEST_FRIEND || cmdId == CMD_ACCEPT_FRIEND) {
                result = R.string.error_payload_notify;
            }
        } else if (errorCode == 9) {
            if (cmdId == CMD_LOGIN || cmdId == CMD_THIRD_PARTY_BIND) {
                result = R.string.error_account_of_this_app_exist;
            }
        } else if (errorCode == 15) {
            if (cmdId == CMD_THIRD_PARTY_BIND) {
                result = R.string.error_account_of_this_app_exist;
            }
        } else if (errorCode == 3) {
            if (cmdId == CMD_LOGIN) {
                result = R.string.error_password;
            }
        }
        final String message = getString(result);

        FragmentManager fm = getChildFragmentManager();
        // An error dialog already showing under the same tag is reused, so repeated errors do not
        // stack dialogs. The progress dialog stays open until a button in it is pressed.
        MessageDialog dialog = (MessageDialog) fm.findFragmentByTag("DIALOG_ERROR");
        if (dialog == null) {
            dialog = MessageDialog.newInstance((int) errorCode, R.drawable.icon_dialog_alert,
                    getString(R.string.message_title_info),
                    message,
                    getString(android.R.string.ok), null);
            dialog.show(fm, "DIALOG_ERROR");
        }
    }

    /**
     * result2 depends on the command. It may be a FriendItem, the email, the dataArray, a list of
     * friends, a one-element URL array, the request JSON, the Integer 0 or null.
     */
    public static interface CommandResultListener {
        public void onCommandResult(int cmdId, int result, Object result2);
    }

    private int getResultCount() {
        if (resultQueue != null && resultQueue.size() > 0) {
            return resultQueue.size();
        }
        return 0;
    }


    private ApiRequest uploadPictureIgnoreResult(Bitmap bitmap) {
        Logger.log(TAG, "getUpdateUserPicIgnoreResult -> ");
        if (bitmap != null) {
            ApiRequest request = UserApiRequest.updateUserIcon(bitmap, new ApiRequest.ResponseCallback() {
                @Override
                public void onCompleted(ApiResponse response) {
                    // Assumes this upload is the head of the queue. The item is finished here
                    // whether the upload worked or not, so a failed upload does not stop the
                    // remaining steps.
                    ResultItem currentResult = resultQueue.get(0);
                    if (response.getError() == null) {
                        Logger.log(TAG, "updateUserPicIgnoreResult onCompleted OK");

                        JSONObject json = response.getJson();

                        try {
                            long result = json.getLong("result");

                            if (result == 0) {
                                String avatarUrl = json.getString("user_icon_url");
                                if (pendingResult != null && pendingResult instanceof FriendItem) {
                                    FriendItem dbFriend = (FriendItem) pendingResult;
                                    dbFriend.picUrl = avatarUrl;
                                }
                            }
                        } catch (Exception e) {

                        }
                        currentResult.state = 0;
                    } else {
                        Logger.log(TAG, "updateUserPicIgnoreResult onCompleted Error -> " + response.getError().toString());
                        currentResult.state = response.getError().resultCode;
                    }
                    removeFirstResult();
                    processNextResult();
                }
            });

            return request;
        } else {
            return null;
        }
    }

    /**
     * Null items are ignored. The list is created on first use.
     */
    private void addResult(ResultItem resultItem) {
        if (resultQueue == null) {
            resultQueue = new ArrayList<>();
        }
        if (resultItem != null) {
            resultQueue.add(resultItem);
        }
    }

    /**
     * Sends the profile with no password, and records the outcome only in the head item's state.
     * Errors are logged and the queue moves on.
     */
    private ApiRequest updateProfileIgnoreResult(String userName, Gender gender, String rawPassword, int sharingPermission) {
        Logger.log(TAG, "getUpdateUserProfileIgnoreResult -> " + userName + " gender ->" + gender + " password ->***" + " sharingPermission -> " + sharingPermission);
        return UserApiRequest.updateUserProfile(userName, gender, rawPassword, sharingPermission, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                ResultItem currentResult = resultQueue.get(0);
                if (response.getError() == null) {
                    Logger.log(TAG, "updateUserProfileIgnoreResult onCompleted OK ->");

                    response.getJson();
                    currentResult.state = 0;
                } else {
                    Logger.log(TAG, "updateUserProfileIgnoreResult Error -> " + response.getError().toString());
                    currentResult.state = response.getError().resultCode;
                }
                removeFirstResult();
                processNextResult();
            }
        });
    }

    /**
     * Starts only the head item. Its completion callback or listener removes it and calls this
     * again, so the steps run strictly in order. Returns false when there is nothing left to run.
     */
    private boolean processNextResult() {
        if (resultQueue != null && resultQueue.size() > 0) {
            ResultItem currentResult = resultQueue.get(0);
            if (currentResult.type == ACTION_UPDATE_PROFILE) {
                ApiRequest request = null;
                FriendItem friendItem = (FriendItem) currentResult.value;
                request = updateProfileIgnoreResult(friendItem.userName, FitnessPalsSettings.toGender(friendItem.gender), null, friendItem.sharingPermission);
                if (request == null) {
                    return true;
                }
                request.sendAsync();
            } else if (currentResult.type == ACTION_UPDATE_PICTURE) {
                ApiRequest request = null;
                Bitmap bitmap = (Bitmap) currentResult.value;
                request = uploadPictureIgnoreResult(bitmap);
                if (request == null) {
                    return true;
                }
                request.sendAsync();
            } else if (currentResult.type == ACTION_SEARCH_FRIENDS) {
                friendListListener = new FriendListTask.FriendListListener() {
                    @Override
                    public void onFriendsLoaded(List<FriendItem> friends, long lastResult) {
                        // The friend-load code is handled like a bind result, so a failed friend
                        // load aborts the rest of the queue.
                        onBindResult((int) lastResult);
                    }
                };
                FriendItem friendItem = (FriendItem) currentResult.value;
                AsyncTask<String, Void, List<FriendItem>> task = new FriendListTask(getActivity(), friendListListener);
                if (Build.VERSION.SDK_INT >= 11) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(friendItem.userId));
                } else {
                    task.execute(String.valueOf(friendItem.userId));
                }
            } else if (currentResult.type == ACTION_CHECK_BIND) {
                bindListener = new TokenSyncTask.TokenListener() {
                    @Override
                    public void onResult(int resultCode) {
                        onBindResult(resultCode);
                    }
                };
                FriendItem friendItem = (FriendItem) currentResult.value;
                AsyncTask<String, Void, Integer> task = new TokenSyncTask(getContext(), bindListener);
                if (Build.VERSION.SDK_INT >= 11) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(friendItem.userId));
                } else {
                    task.execute(String.valueOf(friendItem.userId));
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Zero removes the head and starts the next step. Any other code empties the queue and removes
     * the waiting success message, so the login result is never delivered, and the error dialog is
     * shown instead.
     */
    private void onBindResult(int resultCode) {
        if (resultCode != RESULT_SUCCESS) {
            clearResults();
            if (handler != null) {
                handler.removeMessages(MSG_RESULT_LATER);
            }
            showErrorDialog(resultCode, "");
        } else {
            removeFirstResult();
            processNextResult();
        }
    }

    private void clearResults() {
        if (resultQueue != null) {
            while (resultQueue.size() > 0) {
                resultQueue.remove(0);
            }
        }
    }

    /**
     * Callers use this only while the finished step is still at the head. On an empty list it
     * would throw.
     */
    private void removeFirstResult() {
        if (resultQueue != null) {
            resultQueue.remove(0);
        }
    }

    /**
     * Blocks the calling thread until BindCheckTask returns its code. An interruption or execution
     * failure returns 10, which callers treat as a failure.
     */
    private int verifyPassword(String uid, String region) {
        AsyncTask<String, Void, Integer> task = new BindCheckTask(getActivity());
        try {
            Integer integerResult = null;
            if (Build.VERSION.SDK_INT >= 11) {
                integerResult = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(uid), region).get();
            } else {
                integerResult = task.execute(String.valueOf(uid), region).get();
            }
            return integerResult;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return 10;
    }

    /**
     * Returns null when "message" is missing. If "time" is missing, the parsed message comes back
     * with its time left unset.
     */
    private GcmMessage parseMessage(JSONObject jObj) {
        GcmMessage result = null;
        try {

            String payload = jObj.getString("message");

            result = GcmMessage.parseFull(getActivity(), payload);

            long time = jObj.getLong("time");

            result.time = time;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

}
