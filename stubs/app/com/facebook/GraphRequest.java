package com.facebook;

/*
 * Stand-in for the Facebook SDK class of this name (not served in a version that fits this build).
 * Plain stand-in: only the members the app calls; there is no Facebook service behind it, so no
 * login, graph request or share ever succeeds.
 */
import android.os.Bundle;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final Callback callback;

    public GraphRequest(AccessToken token, String graphPath, Bundle parameters, HttpMethod method) {
        this.callback = null;
    }

    private GraphRequest(Callback callback) {
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken token, String graphPath, Callback callback) {
        return new GraphRequest(callback);
    }

    /** No Facebook service: every request ends with a service error. */
    public GraphResponse executeAndWait() {
        GraphResponse response = new GraphResponse(null,
                new FacebookRequestError(new FacebookServiceException("No Facebook service")));
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }
}
