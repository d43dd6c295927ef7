package com.pelvador.ilife.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Hosts TeamEditFragment (create or edit a team) for the "editMode" and "teamID" extras. */
public class QSportClubMyTeamActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return TeamEditFragment.newInstance(extras.getInt("editMode", 0), extras.getString("teamID", ""));
    }

    public void setActionBarTitle(String title) {
        updateActionBar(true, title);
    }
}
