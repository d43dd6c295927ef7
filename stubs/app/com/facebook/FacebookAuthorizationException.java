package com.facebook;

/*
 * Stand-in for the Facebook SDK class of this name (not served in a version that fits this build).
 * Plain stand-in: only the members the app calls; there is no Facebook service behind it, so no
 * login, graph request or share ever succeeds.
 */
public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
