package com.pelvador.ilib.googlefit;

/**
 * Told when Google Fit access is connected (sign-in and Fit permissions held) or disconnected.
 */
public interface GoogleFitCallback {
    void onConnected();

    void onDisconnected();
}
