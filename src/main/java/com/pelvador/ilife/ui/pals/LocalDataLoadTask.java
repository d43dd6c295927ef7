package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/** Reads the cached team list (TeamInfoCache) off the main thread and hands it to the callback. */
public class LocalDataLoadTask extends AsyncTask<String, Void, TeamInfoCache> {

    public interface LocalDataCallback {
        void onResult(TeamInfoCache data);
    }

    private final WeakReference<Context> contextRef;
    private final LocalDataCallback callback;

    public LocalDataLoadTask(Context context, LocalDataCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
    }

    @Override
    protected TeamInfoCache doInBackground(String... args) {
        Context context = contextRef.get();
        return context == null ? new TeamInfoCache() : TeamInfoCache.load(context);
    }

    @Override
    protected void onPostExecute(TeamInfoCache data) {
        if (callback != null && !isCancelled()) callback.onResult(data);
    }
}
