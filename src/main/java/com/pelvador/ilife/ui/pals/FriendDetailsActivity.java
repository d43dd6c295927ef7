package com.pelvador.ilife.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Hosts FriendStatsFragment (a friend's stats and history) for the "friend" extra (FriendItem JSON). */
public class FriendDetailsActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return FriendStatsFragment.newInstance(FriendItem.fromJsonString(extras.getString("friend", "{}")), extras.getString("title", ""),
                extras.getLong("start", 0), extras.getLong("end", System.currentTimeMillis() / 1000));
    }
}
