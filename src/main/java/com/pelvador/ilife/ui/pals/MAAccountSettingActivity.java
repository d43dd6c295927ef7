package com.pelvador.ilife.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Hosts AccountSettingFragment (edit the pals account) for the "flag" and "title" extras. */
public class MAAccountSettingActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return AccountSettingFragment.newInstance(extras.getInt("flag", 0), extras.getString("title"));
    }

    public void setActionBarTitle(boolean back, String title) {
        updateActionBar(back, title);
    }
}
