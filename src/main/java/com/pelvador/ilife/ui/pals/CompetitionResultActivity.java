package com.pelvador.ilife.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Hosts LeaderboardFragment (weekly top three) for the "lastWeeks" extra. */
public class CompetitionResultActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return LeaderboardFragment.newInstance(extras.getInt("lastWeeks", 0));
    }
}
