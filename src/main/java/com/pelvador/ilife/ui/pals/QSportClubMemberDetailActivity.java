package com.pelvador.ilife.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Hosts FriendAchievementFragment (a club member's profile) for the "friend" extra; the intent carries no stats, so they start empty. */
public class QSportClubMemberDetailActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return FriendAchievementFragment.newInstance(FriendItem.fromJsonString(extras.getString("friend", "{}")), new SportUserStats(), null);
    }
}
