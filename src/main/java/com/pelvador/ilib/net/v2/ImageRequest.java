package com.pelvador.ilib.net.v2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one image (http(s) or a content/file Uri) off the main thread and decodes it; the
 * callback runs on the thread that started it unless the request was cancelled.
 */
public class ImageRequest {

    public interface ImageCallback {
        default void onCompleted(ImageResult result) {
            onResult(result);
        }

        default void onResult(ImageResult result) {
        }
    }

    private final Uri uri;
    private final ImageCallback callback;
    private Task task;

    public ImageRequest(Uri uri, ImageCallback callback) {
        this.uri = uri;
        this.callback = callback;
    }

    public Uri getUri() { return uri; }

    public synchronized ImageRequest start() {
        if (task == null) {
            task = new Task();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return this;
    }

    public ImageRequest execute() {
        return start();
    }

    public synchronized void cancel() {
        if (task != null) {
            task.cancel(true);
        }
    }

    ImageResult load() {
        InputStream in = null;
        try {
            if (NetUtils.isHttpUri(uri)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                int status = connection.getResponseCode();
                if (status >= 400) {
                    return new ImageResult(this, null, ApiError.ofHttp(status, connection.getResponseMessage()));
                }
                in = connection.getInputStream();
            } else {
                in = NetSdk.getAppContext().getContentResolver().openInputStream(uri);
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return new ImageResult(this, null, ApiError.ofException(new NetworkException("Not an image: " + uri, null)));
            }
            return new ImageResult(this, bitmap, null);
        } catch (Exception e) {
            return new ImageResult(this, null, ApiError.ofException(e));
        } finally {
            NetUtils.closeQuietly(in);
        }
    }

    private class Task extends AsyncTask<Void, Void, ImageResult> {
        @Override
        protected ImageResult doInBackground(Void... voids) {
            return load();
        }

        @Override
        protected void onPostExecute(ImageResult result) {
            if (callback != null) {
                callback.onCompleted(result);
            }
        }
    }
}
