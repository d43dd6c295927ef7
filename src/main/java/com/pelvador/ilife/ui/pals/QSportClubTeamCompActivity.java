package com.pelvador.ilife.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Hosts TeamInfoFragment (team header and week/month ranking) for the "teamInfo" extra. */
public class QSportClubTeamCompActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return TeamInfoFragment.newInstance(0, QSportClubTeamInfo.fromJsonString(extras.getString("teamInfo", "{}")));
    }
}
