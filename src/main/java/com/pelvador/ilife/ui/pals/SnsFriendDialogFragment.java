/*
 * Shows a non-cancelable waiting dialog that logs in to a social-network account through
 * SnsManager, then fetches either the user's own profile or the friend list, chosen by the request
 * id given to newInstance. Friend ids are mapped to app accounts through
 * UserApiRequest.queryAccounts. Every outcome passes through the main handler by one of two
 * routes: postResultMessage shows an error dialog, while postResultObject hands data to the parent
 * FriendDialogCallback and dismisses the dialog. Both routes repost each second while the fragment
 * is paused. A Timer ticks each second, and when remainingSeconds reaches zero the result is
 * RESULT_SESSION_EXPIRED. Progress is saved in the instance state, so a re-created dialog does not
 * log in again.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.net.v2.ByteXor;
import com.pelvador.ilib.share.sns.SnsManager;
import com.pelvador.ilib.share.sns.SnsPerson;
import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.share.sns.SnsSession;
import com.pelvador.ilib.share.sns.SnsClient;
import com.pelvador.ilib.share.sns.SnsType;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.widget.MessageDialog;

import app.log.Logger;
import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 授权对话框，显示用户授权界面并进行第三方账号授权及读取粉友跟本人资料
 */
public class SnsFriendDialogFragment extends DialogFragment implements MessageDialog.MessageDialogListener {
    private static final String TAG = SnsFriendDialogFragment.class.getSimpleName();
    /**
     * The whole flow first gets 180 seconds. When fetching starts, fetchSnsData resets the count
     * to the 90-second friend limit.
     */
    private static int DEFAULT_TIMEOUT_SECONDS = 3 * 60;
    private static int FRIEND_TIMEOUT_SECONDS = 90;
    /**
     * Any request id other than REQ_ABOUT_ME or REQ_FRIENDS makes fetchSnsData deliver
     * RESULT_ERROR.
     */
    public static int REQ_NONE = 0;
    public static int REQ_ABOUT_ME = 1;
    public static int REQ_FRIENDS = 2;
    public static int RESULT_SUCCESS = 0; // 从第三方取回资料成功
    public static int RESULT_ERROR = 1; // 发生错误
    public static int RESULT_SESSION_EXPIRED = 2; // 倒数结束，操作过期
    public static int RESULT_SNS_ERROR = 3; // 授权错误
    public static int RESULT_NETWORK_ERROR = 4; // 网络错误
    public static int RESULT_CANCELED = 5; // 授权被取消
    /**
     * Besides login timeouts, this code is also used by postErrorMessage. showErrorDialog maps it
     * to error_sns_timeout.
     */
    public static int RESULT_TIMEOUT = 100;
    private static int MSG_RESULT_OBJECT = 1;
    private static int MSG_RESULT_DELAYED = 2;
    private static int MSG_TICK = 3;
    private SnsManager snsProvider; // 代理各个不同平台登入与取回信息
    private SnsClient snsAuthenticator; // 负责本次第三方账号授权
    private int status; // 记录目前进度抵达那个阶段(Login -> Fetch)
    private int resultCodeLater = -1;
    /**
     * Decremented only in handleMessage on a MSG_TICK. Restored from the saved state on
     * re-creation.
     */
    private int remainingSeconds;
    private Timer countdownTimer;
    private Dialog dialog;
    private View dialogView;
    private int requestCmdId; // 记录本次要处理那一个请求？呼叫时传入 onDialogResult(int,int,Object) 归还
    private boolean resumed; // 目前在前景吗？
    /**
     * Index i holds the id sent as element i to queryAccounts. queryUidsByFbIds pairs data item i
     * with friendIds[i], so it relies on the response keeping the request order.
     */
    private String[] friendIds; // 供呼叫 queryUidsByFbIds 所用

    private static int STATUS_IDLE = 0; // 无处理
    private static int STATUS_LOGGING_IN = 1; // 正在第三方登入
    private static int STATUS_FETCHING = 2; // 正在取回第三方资料

    /**
     * @brief 当第三方资料取回并转换时会使用此接口送回至呼叫端
     */
    public interface FriendDialogCallback {
        /**
         * @brief 供呼叫端实作当对话框操作结束所用的回呼函数
         * @param _reqCmdId 请求命令代号
         * @param _result 结果
         * @param _rawData 取回的原始资料
         */
        void onDialogResult(int _reqCmdId, int _result, Object _rawData);
    }

    /**
     * @brief 处理倒数计时、错误讯息与结果资料的讯息
     */
    private Handler handler = new Handler() {
        // The handler is bound to the looper of the thread that constructs the fragment. Timer
        // ticks and network callbacks all funnel through it.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TICK) {
                remainingSeconds--;
                if (remainingSeconds <= 0) {
                    // postResultMessage cancels the timer, so no further ticks are scheduled after
                    // expiry.
                    postResultMessage(RESULT_SESSION_EXPIRED, "", 0);
                }
            }
            else if (msg.what == MSG_RESULT_DELAYED) {
                // Results are never delivered while paused; the same message is reposted every
                // second until onResume sets resumed, so nothing is lost while the dialog is in
                // the background. Once the dialog is destroyed and detached it is dropped.
                if (resumed == false) { // 不在前景时（目前使用者看不到UI），拖延一秒之后重新再发一次！
                    if (isAdded()) postResultMessage(msg.arg1, (String)msg.obj, 1000);
                }
                else { // 在前景时显示错误对话框
                    showErrorDialog(msg.arg1, (String)msg.obj);
                }
            }
            else if (msg.what == MSG_RESULT_OBJECT) {
                if (resumed == false) { // 不在前景时（目前使用者看不到UI），拖延一秒之后重新再发一次！
                    // Same rule as the error path: while paused, the data is reposted every
                    // second, and it is dropped once the fragment is no longer added.
                    if (isAdded()) postResultObject(msg.arg1, msg.obj, 1000);
                }
                else { // 在前景时送回结果
                    // This call dismisses the dialog, so a delivered result always ends the flow.
                    deliverResultToParent(msg.arg1, msg.obj);
                }
            }
        }
    };

    /**
     * @brief 取消正在计时的倒数计时器
     */
    private void cancelCountdown() {
        // Safe to call more than once. After the first call the field is null and the check skips
        // the cancel.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * @brief 第三方登入授权流程，已登入时直接取回资料
     */
    private void loginAndFetch() {
        snsProvider = SnsManager.getInstance(SnsType.GOOGLE);
        snsAuthenticator = snsProvider.getAuthenticator();

        // A live, unexpired session skips login and goes straight to fetching.
        SnsSession s = snsAuthenticator.getSession();
        // 当目前已登入且 Token 尚未过期时
        if (s != null && s.isExpired() == false) {
            fetchSnsData(s);
        }
        else {
            snsAuthenticator.setCallback(new SnsSession.SnsCallback() {
                @Override
                public void onCompleted(SnsSession.SnsResult invokeResult) {
                    if (invokeResult.error == null) { // 授权成功
                        // The provider and authenticator are fetched again after login, and the
                        // session is taken from the fresh authenticator.
                        snsProvider = SnsManager.getInstance(SnsType.GOOGLE);
                        snsAuthenticator = snsProvider.getAuthenticator();
                        fetchSnsData(snsAuthenticator.getSession());
                    }
                    else {
                        // Error code 0 goes to RESULT_TIMEOUT and shows the timeout text. Code 3
                        // is sent through the object route, so the parent receives RESULT_CANCELED
                        // with no error dialog. Any other code shows the generic SNS error.
                        if (invokeResult.error.errorCode == 0) {
                            postResultMessage(RESULT_TIMEOUT, "", 0);
                        }
                        else if (invokeResult.error.errorCode == 3) { // 没有错误单纯取消而已
                            postResultObject(RESULT_CANCELED, null, 0);
                        }
                        else {
                            postResultMessage(RESULT_SNS_ERROR, invokeResult.error.toString(), 0);
                        }
                    }
                }
            });
            // The login result arrives through onActivityResult, which passes it to the
            // authenticator, and that in turn fires the callback above. Setting LOGGING_IN stops a
            // re-created dialog from starting a second login.
            snsAuthenticator.login(getActivity(), 0);
            status = STATUS_LOGGING_IN;
        }
    }

    /**
     * @brief 建立对话框实例
     * @param _reqCmdId 要求命令代号
     */
    public static SnsFriendDialogFragment newInstance(int _reqCmdId) {
        SnsFriendDialogFragment f = new SnsFriendDialogFragment();
        // Supply input arguments as an arguments Bundle.
        Bundle args = new Bundle();
        args.putInt("m_reqCmdId", _reqCmdId);
        f.setArguments(args);
        // Back presses and outside touches cannot dismiss the dialog. It closes only through
        // deliverResultToParent.
        f.setCancelable(false);
        return f;
    }

    /**
     * @brief 强制接下来的流程全部结束[结束倒数] + 预约显示错误讯息
     * @param _resultCode 错误结果代号
     * @param _desc 错误讯息
     */
    private void postResultMessage(long _resultCode, String _desc, long _delayMs) {
        // Every result, error or not, first stops the countdown, so a late tick cannot replace it
        // with RESULT_SESSION_EXPIRED.
        cancelCountdown();
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSG_RESULT_DELAYED;
            // Server result codes are long and are narrowed to int here, which matters only for
            // values outside the int range.
            msg.arg1 = (int)_resultCode;
            msg.obj = _desc;
            handler.sendMessageDelayed(msg, _delayMs);
        }
    }

    /**
     * @brief 预约送回结果资料
     * @param _resultCode 结果代号
     * @param _dataObj 结果资料对象
     */
    private void postResultObject(int _resultCode, Object _dataObj, long _delayMs) {
        // Uses the same handler as error messages but with MSG_RESULT_OBJECT. That makes
        // handleMessage send the data to the parent instead of showing a dialog.
        cancelCountdown();
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSG_RESULT_OBJECT;
            msg.arg1 = _resultCode;
            msg.obj = _dataObj;
            handler.sendMessageDelayed(msg, _delayMs);
        }
    }

    /**
     * @brief 由第三方账号 ID 取得粉友 UID & User Name
     * @param _fbIds 第三方账号 ID JSONArray
     */
    private void queryUidsByFbIds(JSONArray _fbIds) {
        ApiRequest newLogoutRequest = UserApiRequest.queryAccounts(_fbIds, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse invokeResult) {
                if (invokeResult.getError() == null) {
                    JSONObject res = invokeResult.getJson();
                    // A response without a "result" field keeps 0 and is treated as success.
                    long result = 0;
                    try {
                        result = res.getLong("result");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (result != 0) {
                        // A nonzero server code is used directly as the result code. For example,
                        // a server result of 7 matches nothing in the showErrorDialog table and
                        // shows msg_invalid_data.
                        postResultMessage(result, "", 0);
                        return;
                    }
                    JSONArray dataArray = null;
                    try {
                        dataArray = res.getJSONArray("data");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        // A missing "data" array becomes RESULT_TIMEOUT through postErrorMessage.
                        postErrorMessage(e.toString());
                        return;
                    }
                    ArrayList<FriendItem> friends = new ArrayList<>();
                    if (dataArray != null && dataArray.length() > 0) {
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject item = null;
                            try {
                                item = dataArray.getJSONObject(i);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // An item without its own "result" counts as 0. Items with any other
                            // value are left out of the list.
                            long itemResult = 0;
                            try {
                                itemResult = item.getLong("result");
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // 只收下查询成功的粉友
                            if (itemResult == 0) {
                                FriendItem friend = new FriendItem();
                                try {
                                    // The icon URL is optional. A missing uid, name or gender
                                    // drops only that one friend.
                                    friend.iconUrl = item.getString("user_icon_url");
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    friend.userId = item.getLong("uid");
                                    friend.userName = item.getString("user_name");
                                    friend.thirdPartyId = friendIds[i];
                                    friend.accountType = 2;
                                    // The server's numeric gender is turned into a string code,
                                    // then through ByteXor.Gender into the value stored on the
                                    // item.
                                    friend.gender = PalsHelper.toGenderCode(ByteXor.Gender.fromCode(String.valueOf(item.getInt("user_gender"))));
                                    friends.add(friend);
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Reports success even when no friend matched, and the list is then empty.
                    postResultObject(RESULT_SUCCESS, friends, 0);
                }
                else {
                    ApiError error = invokeResult.getError();
                    // A transport or API error passes its own resultCode and text to the error
                    // dialog.
                    postResultMessage(error.resultCode, error.toString(), 0);
                }
            }
        });
        if (newLogoutRequest != null) {
            newLogoutRequest.sendAsync();
        }
        else {
            // The description travels with RESULT_TIMEOUT, but the dialog text depends only on the
            // code.
            postErrorMessage("newLogoutRequest = null");
        }
    }

    private void postErrorMessage(String _desc) {
        // Every failure reported this way uses RESULT_TIMEOUT, so the user sees the timeout
        // message.
        postResultMessage(RESULT_TIMEOUT, _desc, 0);
    }

    /**
     * @brief 依请求命令取回本人资料或粉友资料
     * @param _sess 已授权的第三方 Session
     */
    private void fetchSnsData(SnsSession _sess) {
        // The count restarts when fetching begins. For example, if login used 100 of the 180
        // seconds, fetching still gets a fresh 90 rather than 80.
        remainingSeconds = FRIEND_TIMEOUT_SECONDS;
        if (requestCmdId == REQ_ABOUT_ME) { // 取回 Google 本人资料
            _sess.getRequest().sendGetAboutMeRequest(new SnsRequest.ResponseCallback() {
                @Override
                public void onCompleted(SnsRequest.Response invokeResult) {
                    if (invokeResult.error == null) {
                        Logger.debug(TAG, "sendGetAboutMeRequest onCompleted OK ->" + invokeResult);
                        // Only a PersonResponse with a non-null person produces a result.
                        // Otherwise nothing is posted and the dialog waits until the countdown
                        // expires.
                        if (invokeResult instanceof SnsRequest.PersonResponse) {
                            SnsRequest.PersonResponse res = (SnsRequest.PersonResponse) invokeResult;
                            if (res.person != null) {
                                Logger.debug(TAG, "User Name -> " + res.person.name);
                                Logger.debug(TAG, "User Gender -> " + res.person.gender);
                                // The whole response object is delivered, not just the person.
                                postResultObject(RESULT_SUCCESS, res, 0);
                            }
                        }
                    }
                    else {
                        Logger.debug(TAG, "sendGetAboutMeRequest onCompleted Error -> " + invokeResult.error.toString());
                        postResultMessage(RESULT_NETWORK_ERROR, invokeResult.error.toString(), 0);
                    }
                }
            });
        }
        else if (requestCmdId == REQ_FRIENDS) { // 取回 Google 粉友
            _sess.getRequest().sendGetMyFriendsRequest(0, new SnsRequest.ResponseCallback() {
                @Override
                public void onCompleted(SnsRequest.Response result) {
                    if (result.error == null) {
                        ArrayList<FriendItem> friends = new ArrayList<>();
                        // The cast assumes the friends request always answers with a
                        // FriendsResponse.
                        SnsRequest.FriendsResponse res = (SnsRequest.FriendsResponse)result;
                        if (res.friends != null && res.friends.size() > 0) {
                            friendIds = new String[res.friends.size()];
                            JSONArray appUserIds = new JSONArray();
                            for (int i = 0; i < res.friends.size(); i++) {
                                SnsPerson p = res.friends.get(i);
                                Logger.debug(TAG, "person " + i + " -> " + p.toString());
                                JSONObject appIdItem = new JSONObject();
                                try {
                                    appIdItem.put("app_type", "fb");
                                    appIdItem.put("user_id", p.id);
                                    friendIds[i] = p.id;
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The item is appended even if a put failed, which keeps
                                // appUserIds aligned index by index with friendIds.
                                appUserIds.put(appIdItem);
                            }
                            queryUidsByFbIds(appUserIds);
                        }
                        else { // 粉友数量为0时
                            // With no friends, an empty success list is returned without calling
                            // the server.
                            postResultObject(RESULT_SUCCESS, friends, 0);
                        }
                    }
                    else {
                        Logger.debug(TAG, "sendGetMyFriendsRequest onCompleted Error -> " + result.error.toString());
                        postResultMessage(RESULT_NETWORK_ERROR, result.error.toString(), 0);
                    }
                }
            });
        }
        else { // 不支援的请求
            Logger.debug(TAG, "Not implement ?");
            // The unsupported case uses the object route, so the parent receives RESULT_ERROR with
            // null data and no error dialog.
            postResultObject(RESULT_ERROR, null, 0);
        }
        status = STATUS_FETCHING;
    }

    /**
     * @brief 显示错误讯息对话框
     */
    private void showErrorDialog(long _resultCode, String _desc) {
        // Maps result codes to message strings, first match wins. RESULT_ERROR, RESULT_SNS_ERROR
        // and RESULT_NETWORK_ERROR share one text, and any unlisted code falls back to
        // msg_invalid_data.
        int temp[][] = {
                {RESULT_TIMEOUT, R.string.error_sns_timeout},
                {RESULT_SESSION_EXPIRED, R.string.friendinfo_dialog_unexpected},
                {RESULT_ERROR, R.string.dialog_unexpected},
                {RESULT_SNS_ERROR, R.string.dialog_unexpected},
                {RESULT_NETWORK_ERROR, R.string.dialog_unexpected}
        };
        int dialogDesc = R.string.msg_invalid_data; // 预设，若在上面无法对应到
        for (int i = 0; i < temp.length; i++) {
            if (temp[i][0] == _resultCode) {
                dialogDesc = temp[i][1];
                break;
            }
        }
        String msg = getString(dialogDesc);
        FragmentManager fm = getChildFragmentManager();
        // A dialog already shown under this tag is kept, and the newer result then shows nothing.
        MessageDialog messageDialog = (MessageDialog)fm.findFragmentByTag("DIALOG_MESSAGE");
        if (messageDialog == null) {
            // The result code becomes the dialog id. onConfirm and onCancel2 send it back as the
            // final result.
            messageDialog = MessageDialog.newInstance((int)_resultCode, R.drawable.icon_info, getString(R.string.homecare_alarm_title_failed), msg, getString(android.R.string.ok), null);
            messageDialog.show(fm, "DIALOG_MESSAGE");
        }
    }

    /**
     * 将取得的资料送回父 Fragment / Activity，并关闭对话框
     */
    private void deliverResultToParent(int _result, Object _rawData) {
        // A parent fragment that implements the callback wins over the activity.
        Fragment parentFragment = getParentFragment();
        // 通知父Fragment如何处理后续事宜
        if (parentFragment instanceof SnsFriendDialogFragment.FriendDialogCallback) {
            ((SnsFriendDialogFragment.FriendDialogCallback)parentFragment).onDialogResult(requestCmdId, _result, _rawData);
        }
        else {
            // The cast throws ClassCastException unless the host is a MainActivity.
            MainActivity parentActivity = (MainActivity)getActivity();
            if (parentActivity != null && parentActivity instanceof SnsFriendDialogFragment.FriendDialogCallback) {
                ((SnsFriendDialogFragment.FriendDialogCallback)parentActivity).onDialogResult(requestCmdId, _result, _rawData);
            }
        }
        dialog.dismiss();
    }

    /**
     * @brief 确认键点选作为扩充
     * @param _dialogId 对话框代号
     */
    @Override
    public void onConfirm(int _dialogId) {
        // After the user closes the error dialog, the parent receives the original result code
        // with null data, and this dialog then dismisses.
        postResultObject(_dialogId, null, 0);
    }

    /**
     * @brief 取消键点选作为扩充
     * @param _dialogId 对话框代号
     */
    @Override
    public void onCancel2(int _dialogId) {
        postResultObject(_dialogId, null, 0);
    }

    public void setDialogMessage(String message) {
        // A null or empty message leaves the message view in its layout default.
        if(message!=null && message.length()>0){
            dialogView.findViewById(R.id.dialog_message).setVisibility(View.VISIBLE);
            final TextView dialogTimeRemain = (TextView) dialogView.findViewById(R.id.dialog_message);
            dialogTimeRemain.setText(message);
            dialogTimeRemain.invalidate();
        }
    }

    /**
     * @brief 将登入结果转交给第三方授权者
     * @param _requestCode 请求代号
     * @param _resultCode 结果代号
     * @param _data 回送资料
     */
    @Override
    public void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
        super.onActivityResult(_requestCode, _resultCode, _data);
        // The authenticator is looked up again because the fields can be null after re-creation.
        // The result then completes the login started in loginAndFetch.
        snsProvider = SnsManager.getInstance(SnsType.GOOGLE);
        snsAuthenticator = snsProvider.getAuthenticator();
        snsAuthenticator.onActivityResult(_requestCode, _resultCode, _data);
    }

    /**
     * 建立等待对话框并开始授权流程
     * @param _state 暂存检索资料
     */
    @Override
    public Dialog onCreateDialog(Bundle _state) {
        String message = getActivity().getString(R.string.homecare_login);
        // 取得传入的参数
        Bundle args = getArguments();
        if (args != null) {
            // A "message" argument overrides the default wait text when the caller supplies one.
            message = args.getString("message", message);
            requestCmdId = args.getInt("m_reqCmdId");
        }

        // When dialog is re-created by the fragment manager, get the saved data
        if (_state != null) {
            // These keys match those written in onSaveInstanceState, and the restored status
            // decides below whether login runs again.
            remainingSeconds = _state.getInt("m_timeoutSeconds");
            resultCodeLater = _state.getInt("m_resultCodeLater");
            requestCmdId = _state.getInt("m_reqCmdId");
            status = _state.getInt("m_status");
            friendIds = _state.getStringArray("m_queryUidByFbIdAry");
        }
        else {
            remainingSeconds = DEFAULT_TIMEOUT_SECONDS;
        }

        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_wait, null);

        this.dialog = new Dialog(getActivity(), R.style.Theme_Transparent);
        this.dialog.setTitle(null);
        this.dialog.setContentView(this.dialogView);

        final ImageView spinner = (ImageView) dialogView.findViewById(R.id.spinner);
        // The spinner's background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable spinnerAnimation = (AnimationDrawable) spinner.getBackground();
        spinnerAnimation.start();
        // UI update
        setDialogMessage(message);

        // 当无法联结上网络时
        if (CommonUtils.isNetworkConnected(getActivity()) == false) {
            // With no network, the error is posted at once, and neither countdown nor login
            // starts.
            postResultMessage(RESULT_NETWORK_ERROR, "", 0);
        }
        else {
            // The countdown starts on every creation, re-creation included, and continues from the
            // restored remainingSeconds.
            startCountdown();
            // 若第一次呼叫[尚未授权]才会实际进行第三方登入
            if (status == STATUS_IDLE) {
                loginAndFetch();
            }
        }

        return this.dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 防止当下进行中的 callback 被执行导致异常啊
        if (snsAuthenticator != null) {
            // Clearing the callback, the timer and every pending handler message stops reposts and
            // deliveries after the fragment is gone.
            snsAuthenticator.setCallback(null);
        }
        cancelCountdown();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While false, handleMessage postpones both results and errors.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Save current state of the dialog.
     */
    @Override
    public void onSaveInstanceState(Bundle _outState) {
        super.onSaveInstanceState(_outState);
        // Written so onCreateDialog can restore progress. friendIds can be null when no friend
        // list has been fetched.
        _outState.putInt("m_timeoutSeconds", remainingSeconds);
        _outState.putInt("m_resultCodeLater", resultCodeLater);
        _outState.putInt("m_reqCmdId", requestCmdId);
        _outState.putInt("m_status", status);
        _outState.putStringArray("m_queryUidByFbIdAry", friendIds);
    }

    /**
     * @brief 启动倒数计时机制
     */
    private void startCountdown() {
        countdownTimer = new Timer();
        // The TimerTask runs on the Timer's own thread and only posts MSG_TICK. The decrement
        // itself runs in handleMessage.
        final TimerTask countdownTask = new TimerTask() { // 每秒送出一次倒数讯息
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = MSG_TICK;
                handler.sendMessage(msg);
            }
        };
        // The first tick fires immediately and then one every 1000 ms. For example, starting at
        // 180 gives 179 right away and expiry after about 179 more seconds.
        countdownTimer.schedule(countdownTask, 0, 1000);
    }
}
