package com.pelvador.ilife.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Hosts PalsManageFragment (remove friends). */
public class RemoveFriendActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return PalsManageFragment.newInstance();
    }

    public void configureActionBar(boolean back, String title) {
        updateActionBar(back, title);
    }
}
