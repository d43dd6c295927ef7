package com.pelvador.ilib.net.v2;

import android.os.Handler;

import app.util.ProgressTracker;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Passes the body through and reports progress: to the current request's reporter and to the
 * batch's progress listeners, against the length counted beforehand.
 */
class BarAnimator extends FilterOutputStream {

    private final RequestBatch batch;
    private final Map<ApiRequest, ProgressReporter> reporters;
    private final ProgressTracker progress;
    private ProgressReporter current;

    BarAnimator(OutputStream out, RequestBatch batch, Map<ApiRequest, ProgressReporter> reporters, long length) {
        super(out);
        this.batch = batch;
        this.reporters = reporters;
        this.progress = new ProgressTracker(0L, length);
        if (batch.size() > 0) {
            setRequest(batch.get(0));
        }
    }

    void setRequest(ApiRequest request) {
        current = reporters.get(request);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        advance(1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        advance(len);
    }

    private void advance(int count) {
        if (current != null) {
            current.update(count);
        }
        progress.advance(count);
        final ProgressTracker snapshot = new ProgressTracker(progress);
        for (final RequestBatch.BatchCompleteListener listener : batch.getCallbacks()) {
            if (listener instanceof RequestBatch.BatchProgressListener) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        ((RequestBatch.BatchProgressListener) listener).onBatchProgress(batch, snapshot);
                    }
                };
                Handler handler = batch.getHandler();
                if (handler == null) {
                    task.run();
                } else {
                    handler.post(task);
                }
            }
        }
    }
}
