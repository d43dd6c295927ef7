package com.pelvador.ilib.net.v2;

import android.os.Handler;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A dry-run sink for a request body: counts the bytes in all and per request, and makes one
 * ProgressReporter per request sized to its part of the body.
 */
class InspectConfig extends OutputStream {

    private final Handler handler;
    private final Map<ApiRequest, ProgressReporter> reporters = new HashMap<>();
    private ApiRequest current;
    private long length;

    InspectConfig(Handler handler) {
        this.handler = handler;
    }

    void setRequest(ApiRequest request) {
        current = request;
        if (request != null && !reporters.containsKey(request)) {
            reporters.put(request, new ProgressReporter(request, handler));
        }
    }

    private void add(long count) {
        length += count;
        if (current != null) {
            reporters.get(current).addProgress(count);
        }
    }

    @Override
    public void write(int b) {
        add(1);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        add(len);
    }

    long getLength() {
        return length;
    }

    Map<ApiRequest, ProgressReporter> getReporters() {
        return reporters;
    }
}
