package com.pelvador.ilife.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;

/** Hosts TeamHistoryFragment (a team's contest history) for the "teamInfo" extra, titled History. */
public class QSportClubHistoryActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return TeamHistoryFragment.newInstance(QSportClubTeamInfo.fromJsonString(extras.getString("teamInfo", "{}")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateActionBar(true, getString(R.string.pals_menu_history));
    }
}
