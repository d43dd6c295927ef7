package com.pelvador.ilife.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Hosts FriendAchievementFragment (a club member's profile) for the "friend" extra; the intent carries no stats, so they start empty until the page loads them. */
public class QSportClubMemberDetailActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        FriendItem friend = FriendItem.fromJsonString(extras.getString("friend", "{}"));
        SportUserStats stats = new SportUserStats();
        stats.userName = friend.userName;   // the page names the member it is opened for
        return FriendAchievementFragment.newInstance(friend, stats, null);
    }
}
