package com.pelvador.ilife.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Hosts TeamHistoryPagerFragment (per-period podium) for the "teamInfo", "time" and "queryType" extras. */
public class QSportClubHistoryDetailActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return TeamHistoryPagerFragment.newInstance(0, QSportClubTeamInfo.fromJsonString(extras.getString("teamInfo", "{}")),
                extras.getLong("time", 0), extras.getInt("queryType", FriendSearchTask.MODE_NEXT));
    }

    public void setTitleBar(boolean back, String title) {
        updateActionBar(back, title);
    }
}
