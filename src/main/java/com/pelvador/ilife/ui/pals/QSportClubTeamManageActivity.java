package com.pelvador.ilife.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Hosts TeamManageTabsFragment (club invites, my clubs, search) on the "def_page" extra. */
public class QSportClubTeamManageActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return TeamManageTabsFragment.newInstance(extras.getInt("def_page", 0));
    }

    public void configureActionBar(boolean back, String title) {
        updateActionBar(back, title);
    }
}
