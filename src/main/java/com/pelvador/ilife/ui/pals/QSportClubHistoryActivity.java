package com.pelvador.ilife.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Hosts TeamHistoryFragment (a team's contest history) for the "teamInfo" extra. */
public class QSportClubHistoryActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return TeamHistoryFragment.newInstance(QSportClubTeamInfo.fromJsonString(extras.getString("teamInfo", "{}")));
    }
}
