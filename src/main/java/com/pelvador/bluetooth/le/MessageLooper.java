/*
 * Wraps an Android Handler that delivers messages to one callback, on the main looper, on the
 * constructing thread's looper, or on a new looper thread of its own. In worker mode that thread
 * assigns the handler later, so getHandler busy-waits up to 3500 ms for it. Clearing and quitting
 * go through getHandler and do nothing if it is still null; sendMessage passes whatever getHandler
 * returns to CommonUtils.
 */
package com.pelvador.bluetooth.le;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.log.Logger;
import app.util.CommonUtils;

public class MessageLooper {
    private static final String TAG = "c";
    public final LooperType threadMode;
    private final MessageCallback callback;
    /**
     * Volatile so the worker thread's assignment is seen by the thread spinning in waitForHandler.
     */
    private volatile Handler handler;

    public MessageLooper(LooperType threadMode, MessageCallback callback) {
        this.threadMode = threadMode;
        this.callback = callback;
        initHandler();
    }

    private void initHandler() {
        if (threadMode == LooperType.MAIN_THREAD) {
            handler = new Handler(Looper.getMainLooper(), callback);
        } else if (threadMode == LooperType.CONTEXT_THREAD) {
            // Uses the looper of the thread that runs the constructor, so that thread needs a
            // looper.
            handler = new Handler(Looper.myLooper(), callback);
        } else {
            // worker mode: the handler is created asynchronously on its own looper thread
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    handler = new Handler(Looper.myLooper(), callback);
                    // Blocks here, dispatching messages until quit() stops this looper.
                    Looper.loop();
                }
            }.start();
        }
    }

    private void waitForHandler(long timeout) {
        if (threadMode != LooperType.WORKER_THREAD)
            return;
        long timer = SystemClock.elapsedRealtime();
        //noinspection StatementWithEmptyBody
        while (handler == null && (SystemClock.elapsedRealtime() - timer) <= timeout) ;
    }

    public void clearMessages() {
        Handler h = getHandler();
        if (h == null)
            return;
        h.removeCallbacksAndMessages(null);
    }

    public Handler getHandler() {
        waitForHandler(3500);
        if (handler == null)
            Logger.warn(TAG, "[BleHandler] getHandler() is null");
        return handler;
    }

    public void sendMessage(int what, int arg1, int arg2, Object obj, int delay) {
        CommonUtils.sendMessageWithDelay(getHandler(), what, arg1, arg2, obj, delay);
    }

    public void quit() {
        Handler h = getHandler();
        if (h == null)
            return;
        h.removeCallbacksAndMessages(null);
        // Only the worker looper is owned here and quit; the main or caller looper keeps running.
        if (threadMode == LooperType.WORKER_THREAD)
            h.getLooper().quitSafely();
    }

    public interface MessageCallback extends Handler.Callback {}

    public enum LooperType {
        MAIN_THREAD, WORKER_THREAD, CONTEXT_THREAD;
        /**
         * Constructors do not use DEFAULT; callers may pass it to get CONTEXT_THREAD.
         */
        public static final LooperType DEFAULT = CONTEXT_THREAD;
    }
}
