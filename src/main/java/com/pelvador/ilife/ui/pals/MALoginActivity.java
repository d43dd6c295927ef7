package com.pelvador.ilife.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Hosts LoginFragment (pals sign-in) as its own screen; it ends when the login is done. */
public class MALoginActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return LoginFragment.newInstance(true);
    }

    public void setupActionBar(boolean back, String title) {
        updateActionBar(back, title);
    }

    public void onCloseRequested() {
        setResult(RESULT_OK);
        finish();
    }
}
