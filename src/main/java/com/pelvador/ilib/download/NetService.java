package com.pelvador.ilib.download;

import android.content.Context;
import android.os.AsyncTask;

import app.util.CommonUtils;
import app.util.ProgressTracker;

import app.log.Logger;

import com.pelvador.ilib.ErrorCodeException;
import com.pelvador.ilib.DeviceCatalog;
import com.pelvador.ilib.WatchSettings;

import java.io.File;
import java.net.URI;

/**
 * Runs one API request per instance, because AsyncTask allows execute only once. Progress is
 * delivered on the main thread through onProgressUpdate, and the outcome through onPostExecute to
 * the Listener.
 */
public class NetService extends AsyncTask<ApiClient.ApiRequest, NetService.Progress, NetService.Result> {

    private static final String TAG = NetService.class.getSimpleName();

    private ApiClient client;

    /**
     * Last stage seen in onProgressUpdate; -1 until one is published. It is read in onPostExecute
     * to decide whether an upload failure still needs reporting.
     */
    private int lastStage = -1;
    private Context appContext;
    private Listener listener;
    /**
     * Forwards upload progress from the worker thread via publishProgress, so the Listener is
     * always called on the main thread.
     */
    private ApiClient.ProgressListener progressCallback = new ApiClient.ProgressListener() {
        @Override
        public void onStart(URI uri, String path, ProgressTracker tracker) {
            Progress p = new Progress();
            // Stage 4 is reserved for the start event; onProgressUpdate routes it to onSent
            // instead of onStageUpdate.
            p.stage = 4;
            p.data = tracker;
            p.uri = uri;
            p.path = path;
            publishProgress(p);
        }

        @Override
        public void onStatus(URI uri, int stage, ProgressTracker tracker, int errCode) {
            Progress p = new Progress();
            p.stage = stage;
            p.data = tracker;
            p.code = errCode;
            p.uri = uri;
            publishProgress(p);
        }
    };

    public static boolean isStageEnabled() {
        boolean yes = DeviceCatalog.isStageTest();
        Logger.log(TAG, "Stage enable=" + yes);
        return yes;
    }

    /**
     * Call-backs for the result of each request
     */
    public static abstract class Listener {
        /**
         * Callback for a request of type 1
         */
        public void onLoaded(int resultCode, ApiClient.CheckResult checkRes) {
        }

        /**
         * Callback for a request of type 2
         */
        public void onSaved(int resultCode, ApiClient.RomResult romRes) {
        }

        /**
         * Callback for a request of type 3
         */
        public void onFailed(int resultCode, ApiClient.RomResult romRes) {
        }

        /**
         * Callback when stage update
         */
        public void onStageUpdate(URI uri, int stage, ProgressTracker tracker, int errCode) {
        }

        /**
         * Callback when the upload reports stage 4
         */
        public void onSent(URI uri, String path, int range) {
        }
    }

    static class Result {
        final int type;
        ApiClient.ApiResponse response;
        URI uri;
        ProgressTracker payload;

        Result(int type) {
            this.type = type;
        }
    }

    static class Progress {
        int stage;
        URI uri;
        ProgressTracker data;
        int code;
        String path;
    }

    public NetService(Context appCtx, Listener cb) {
        // Only the application context is kept, so the task does not hold on to the caller's
        // context while it runs.
        appContext = appCtx.getApplicationContext();
        listener = cb;
        ApiClient.readApiUrl(appContext);
        client = new ApiClient(isStageEnabled());
        // These fields are static and shared by every request. They are filled only once, by the
        // first instance created, and later instances reuse them.
        if (ApiClient.ActionRequest.appVer == null) {
            String[] ver = CommonUtils.getAppVersionInfo(appCtx);
            DeviceCatalog.DeviceMatcher m = DeviceCatalog.DEVICE_MATCHER;
            ApiClient.ActionRequest.oemName = m.fallbackName;
            ApiClient.ActionRequest.oemPkgId = ver[0];
            ApiClient.ActionRequest.appVer = ver[1];
            ApiClient.ActionRequest.libCode = m.version;
        }
    }

    /**
     * Send query
     *
     * @throws ErrorCodeException if parameter is invalid or the task cannot be executed
     */
    public void sendQuery(String device, String version, String platId, String deviceId, long timezone) throws ErrorCodeException {
        String imei = CommonUtils.getDeviceId(appContext);
        ApiClient.UpgradeRequest req = new ApiClient.UpgradeRequest(imei, device, version, platId, deviceId, timezone);
        if (!req.isValid())
            throw new ErrorCodeException(135);
        try {
            // AsyncTask.execute throws IllegalStateException if this instance has already run or
            // is running; that case is rethrown as code 130.
            execute(req);
        } catch (IllegalStateException ex) {
            throw new ErrorCodeException(130, ex.getMessage());
        }
    }

    /**
     * Send update request
     *
     * @throws ErrorCodeException if parameter is invalid or the task cannot be executed
     */
    public void sendUpdate(String device, String version, String platId, String deviceId, long timezone) throws ErrorCodeException {
        String imei = CommonUtils.getDeviceId(appContext);
        ApiClient.RetrieveRequest req = new ApiClient.RetrieveRequest(imei, device, version, platId, deviceId, timezone);
        if (!req.isValid())
            throw new ErrorCodeException(135);
        try {
            execute(req);
        } catch (IllegalStateException ex) {
            throw new ErrorCodeException(130, ex.getMessage());
        }
    }

    /**
     * Send record
     *
     * @throws ErrorCodeException if parameter is invalid or the task cannot be executed
     */
    public void sendRecord(String device, String version, String platId, String deviceId, long timezone) throws ErrorCodeException {
        String imei = CommonUtils.getDeviceId(appContext);
        ApiClient.ActionRequest req = new ApiClient.ActionRequest(imei, device, version, platId, deviceId, timezone);
        if (!req.isValid())
            throw new ErrorCodeException(135);
        try {
            execute(req);
        } catch (IllegalStateException ex) {
            throw new ErrorCodeException(130, ex.getMessage());
        }
    }

    /**
     * Send record for the given device info, see {@link #sendRecord}
     *
     * @throws ErrorCodeException if parameter is invalid or the task cannot be executed
     */
    public void sendRecordAsync(WatchSettings.DeviceVersionInfo dev, long curTime) throws ErrorCodeException {
        sendRecord(dev.devId, dev.model, dev.hwVersion, dev.fwVersion, curTime);
    }

    /**
     * Send update request for the given device info, see {@link #sendUpdate}
     *
     * @throws ErrorCodeException if parameter is invalid or the task cannot be executed
     */
    public void sendRequest(WatchSettings.DeviceVersionInfo dev, long curTime) throws ErrorCodeException {
        sendUpdate(dev.devId, dev.model, dev.hwVersion, dev.fwVersion, curTime);
    }

    /**
     * Upload file
     *
     * @throws ErrorCodeException if parameter is invalid or the task cannot be executed
     */
    public void uploadFile(String device, File fileUri, byte[] content) throws ErrorCodeException {
        ApiClient.FileRequest req = new ApiClient.FileRequest(device, fileUri, content, progressCallback);
        // A file request that reports itself as not downloadable is rejected with code 135 before
        // anything is sent.
        if (!req.isDownloadable())
            throw new ErrorCodeException(135);
        try {
            execute(req);
        } catch (IllegalStateException ex) {
            throw new ErrorCodeException(130, ex.getMessage());
        }
    }

    /**
     * Sends at most 6 times: retry goes 0..5, and the post-increment check stops after the sixth
     * pass. Every attempt except a final idle one is followed by a 2-second sleep, so this can
     * block for about 12 seconds. The last response is returned even if it is still non-200 or
     * still asks to wait.
     */
    private ApiClient.ApiResponse sendWithRetry(ApiClient.ApiRequest req) throws InterruptedException {
        ApiClient.ApiResponse res;
        int retry = 0;
        do {
            // keep sending request when busy
            res = client.execute("", req);
            if (res.httpCode != 200) {
                Thread.sleep(2000);
                // continue jumps to the while condition, so non-200 replies also use up a retry.
                continue;
            }

            ApiClient.BaseResult ret = res.result;
            // A missing result, an action other than 2, or a zero or negative interval ends the
            // loop.
            boolean isIdle = (ret == null || ret.action != 2 || ret.interval <= 0);
            if (isIdle)
                break;

            // retry while the result asks to wait (action 2 with a positive interval)
            Thread.sleep(2000);
        } while (retry++ < 5);
        return res;
    }

    @Override
    protected Result doInBackground(ApiClient.ApiRequest... params) {
        // Only the first request is handled; the send* methods always pass exactly one.
        ApiClient.ApiRequest req = params[0];
        Result res = new Result(req.type);

        // Type 100 is the FileRequest built in uploadFile. Its uri and tracker are copied so
        // onPostExecute can report against them.
        if (req.type == 100) {
            ApiClient.FileRequest freq = (ApiClient.FileRequest) req;
            res.uri = freq.uri;
            res.payload = freq.progress;
        }
        try {
            res.response = sendWithRetry(req);
        } catch (Exception ex) {
            Logger.log(TAG, "NetSvc request error: " + ex);
        }
        return res;
    }

    @Override
    protected void onPostExecute(Result result) {
        // invoke call-back
        ApiClient.ApiResponse resp = result.response;
        // No response means the request failed before one was received; -1 reports that failure.
        int code = resp != null ? resp.resultCode : -1;
        ApiClient.BaseResult body = resp != null ? resp.result : null;
        Logger.log(TAG, "NetSvc result=" + code + ", httpStatus=" + (resp != null ? resp.httpCode : -1));
        if (listener == null)
            return;
        // Each request type goes to its own callback; unlisted types produce no callback.
        switch (result.type) {
            case 3:
                listener.onFailed(code, (ApiClient.RomResult) body);
                break;
            case 2:
                listener.onSaved(code, (ApiClient.RomResult) body);
                break;
            case 1:
                listener.onLoaded(code, (ApiClient.CheckResult) body);
                break;
            case 100:
                // Once any stage was published, the stage callbacks already told the listener what
                // happened. This reports the final code only when nothing was published, with
                // stage -1.
                if (code != 0 && lastStage == -1) // report the failure when no stage was published
                    listener.onStageUpdate(result.uri, lastStage, result.payload, code);
                break;
        }
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        Progress progress = values[0];
        int status = progress.stage;
        // Recorded before the null-listener check, so onPostExecute sees the real last stage even
        // without a listener.
        lastStage = status;
        if (listener == null)
            return;
        if (status == 4) {
            // The tracker's range is narrowed to int for onSent; values above Integer.MAX_VALUE
            // wrap.
            listener.onSent(progress.uri, progress.path, (int) progress.data.getRange());
            return;
        }
        listener.onStageUpdate(progress.uri, status, progress.data, progress.code);
    }
}
