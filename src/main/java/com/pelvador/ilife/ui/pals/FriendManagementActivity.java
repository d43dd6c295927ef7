package com.pelvador.ilife.ui.pals;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;

/**
 * Hosts PalsContainerFragment (find friends: pending requests and shake matches); the friend list
 * and shake screens it opens are pushed over it.
 */
public class FriendManagementActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return PalsContainerFragment.newInstance();
    }

    public void setTitleMode(boolean back, String title) {
        updateActionBar(back, title);
    }

    public void popBackStack() {
        popFragment();
    }

    /** A failed step of a screen: its code is shown and the screen is left. */
    public void reportError(long code) {
        Toast.makeText(this, getString(R.string.msg_processing_error) + " (" + code + ")", Toast.LENGTH_LONG).show();
        popFragment();
    }
}
