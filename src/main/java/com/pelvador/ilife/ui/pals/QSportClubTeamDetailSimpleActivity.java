package com.pelvador.ilife.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Hosts TeamInfoFragment for a searched team (the "teamInfo" extra). */
public class QSportClubTeamDetailSimpleActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return TeamInfoFragment.newInstance(0, QSportClubTeamInfo.fromJsonString(extras.getString("teamInfo", "{}")));
    }
}
