/*
 * Wraps a GoogleSignInAccount as an SnsSession. It counts as logged in while it holds an account,
 * grants only permission 0, and each new request is a GoogleAboutMeRequest reading this account.
 */
package com.pelvador.ilib.share.sns.google;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.share.sns.SnsSession;

import java.util.Locale;

class GoogleSession implements SnsSession {
    GoogleSignInAccount account;

    GoogleSession(GoogleSignInAccount account) {
        this.account = account;
    }

    @Override
    public boolean hasPermission(int permission) {
        // Every permission value other than 0 is reported as not granted.
        return permission == 0;
    }

    @Override
    public boolean isLoggedIn() {
        return account != null;
    }

    @Override
    public SnsRequest newRequest() {
        return new GoogleAboutMeRequest();
    }

    @Override
    public String toString() {
        // Locale.US keeps the formatting independent of the device locale.
        return String.format(Locale.US, "{userId=%s, token=%s}",
            account.getId(), account.getIdToken());
    }
}
