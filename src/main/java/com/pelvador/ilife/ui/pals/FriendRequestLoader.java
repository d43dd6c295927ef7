package com.pelvador.ilife.ui.pals;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pelvador.ilib.ThirdPartyApp;
import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;

/**
 * Loads the third-party authorisations from the server, caches them on disk, and returns them. The
 * response is parsed into a list of ThirdPartyApp entries despite the class name.
 */
public class FriendRequestLoader extends AsyncTaskLoader<ArrayList<ThirdPartyApp>> {
    ArrayList<ThirdPartyApp> results;
    /**
     * The value is shared by all instances and never reset, so it keeps the code of the most
     * recent failure. Code 3 means the payload was malformed.
     */
    private static long lastErrorCode = 0;

    public FriendRequestLoader(Context ctx) {
        super(ctx);
    }

    @Override
    public void deliverResult(ArrayList<ThirdPartyApp> results) {
        // Execution continues even after a reset, so the result is still stored. Delivery to the
        // listener is skipped because the loader is not started.
        if (isReset()) {
            // The loader has been reset, so the result is not needed.
            if (results != null) {
                releaseResults(results);
            }
        }
        ArrayList<ThirdPartyApp> oldResults = this.results;
        this.results = results;

        if (isStarted()) {
            super.deliverResult(results);
        }

        if (oldResults != null) {
            releaseResults(oldResults);
        }
    }

    @Override
    public ArrayList<ThirdPartyApp> loadInBackground() {
        ArrayList<ThirdPartyApp> arrayList = new ArrayList<ThirdPartyApp>();
        final boolean[] loaded = {false};

        // request.send() is synchronous, so the callback fills arrayList before saveList runs.
        ApiRequest request = UserApiRequest.queryAuthorize(new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                ApiError error = response.getError();

                if (error == null) {
                    JSONObject json = response.getJson();
                    try {
                        long result = json.getLong("result");
                        if (result == 0) {
                            JSONObject authorizeJson = json.getJSONObject("authorize");
                            if (authorizeJson == null) {
                                lastErrorCode = 3;
                                return;
                            }

                            // The value is discarded. This call only fails the parse when "count"
                            // is missing.
                            authorizeJson.getInt("count");
                            JSONArray dataJson = authorizeJson.getJSONArray("data");
                            if (dataJson == null) {
                                lastErrorCode = 3;
                                return;
                            }

                            for (int i=0; i<dataJson.length(); i++) {
                                JSONObject dataObject = dataJson.getJSONObject(i);
                                ThirdPartyApp app = new ThirdPartyApp();
                                app.name = dataObject.getString("3rd_name");
                                app.partyId = String.valueOf(dataObject.getLong("3rd_id"));
                                // Any status other than 1 is stored as flag 0.
                                app.flag = dataObject.getInt("status") == 1 ? 1 : 0;
                                arrayList.add(app);
                            }
                            loaded[0] = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    lastErrorCode = error.resultCode;
                }
            }
        });

        if (request != null) {
            request.send();
        }
        // Only a complete load is saved, so a failed one keeps the cached list; the rows of a
        // partial one are not shown either, as a row's checkbox reads the cached list by position.
        if (loaded[0]) {
            ThirdPartyApp.saveList(arrayList, getContext());
        } else {
            arrayList.clear();
        }

        return arrayList;
    }

    @Override
    public void onCanceled(ArrayList<ThirdPartyApp> tracks) {
        super.onCanceled(tracks);
        releaseResults(tracks);
    }

    protected void releaseResults(ArrayList<ThirdPartyApp> results) {
        // Nothing to release for a plain list.
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped.
        onStopLoading();

        // At this point we can release the resources associated with 'results' if needed.
        if (results != null) {
            releaseResults(results);
            results = null;
        }
    }

    @Override
    protected void onStartLoading() {
        if (results != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(results);
        }
        // A cached result is delivered right away, and a reload is still started whenever content
        // has changed.
        if (takeContentChanged() || results == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
}
