package com.facebook;

/*
 * Stand-in for the Facebook SDK class of this name (not served in a version that fits this build).
 * Plain stand-in: only the members the app calls; there is no Facebook service behind it, so no
 * login, graph request or share ever succeeds.
 */
import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
