/*
 * Singleton WeChat client that owns the IWXAPI instance, registered with the app id at
 * construction, and turns WeChat responses into SNS responses. Login makes no WeChat call: both
 * login methods report success at once with a new WcProvider session. A share first stores its
 * action and callback through setPendingRequest, and when WeChat answers, onResp builds the
 * response from that stored pair.
 */
package com.pelvador.ilib.share.sns.wechat;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.pelvador.ilib.share.sns.SnsException;
import com.pelvador.ilib.share.sns.SnsManager;
import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.share.sns.SnsSession;
import com.pelvador.ilib.share.sns.SnsClient;
import com.pelvador.ilib.share.sns.SnsType;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * A handler for processing Wechat response
 *
 */
class WcHandler extends SnsClient implements IWXAPIEventHandler {
    private SnsRequest.ResponseCallback callback;
    private WcShareAction pendingRequest;
    private SnsSession.SnsCallback resultListener;

    protected IWXAPI api;

    private WcHandler() {
        super(SnsManager.getSession(SnsType.WECHAT));
        api = WXAPIFactory.createWXAPI(
                SnsManager.context,
                "YOUR_WECHAT_APP_ID",
                true);

        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    private static class WcHandlerHolder {
        private static final WcHandler INSTANCE = new WcHandler();
    }

    public static SnsClient getInstance() {
        return WcHandlerHolder.INSTANCE;
    }

    @Override
    public void loginFromActivity(Activity activity, int requestCode) {
        notifyLoginResult();
    }

    @Override
    public void loginFromFragment(Fragment fragment, int requestCode) {
        notifyLoginResult();
    }

    @Override
    public void logoutFromActivity(Activity activity) {
    }

    @Override
    public void logoutFromFragment(Fragment fragment) {
    }

    @Override
    protected void registerCallback(SnsSession.SnsCallback callback) {
        this.resultListener = callback;
    }

    /**
     * notify login result as already logged in
     */
    public void notifyLoginResult() {
        // resultListener must have been set by registerCallback before any login call reaches
        // this.
        SnsSession.SnsResult result = new SnsSession.SnsResult(new WcProvider(), null);
        resultListener.onCompleted(result);
    }

    /**
     * Only one request is held: a newer share replaces the action and callback of any earlier one
     * still waiting.
     */
    void setPendingRequest(WcShareAction action, SnsRequest.ResponseCallback callback) {
        pendingRequest = action;
        this.callback = callback;
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        SnsRequest.Response response;
        // Maps WeChat result codes to an SnsException code: OK gives no error, auth denied gives
        // 2, user cancel gives 3 and any other code gives 0, each paired with the pending action.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                response = new SnsRequest.Response(pendingRequest, null);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                response = new SnsRequest.Response(pendingRequest, new SnsException(2, "Auth failed"));
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                response = new SnsRequest.Response(pendingRequest, new SnsException(3, "Cancelled"));
                break;
            default:
                response = new SnsRequest.Response(pendingRequest, new SnsException(0, "unknown"));
        }
        // The callback stored by setPendingRequest is reused; it stays set after this answer until
        // the next share replaces it.
        callback.onResponse(response);
    }
}
