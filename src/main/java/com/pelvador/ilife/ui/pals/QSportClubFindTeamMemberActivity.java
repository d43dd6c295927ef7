package com.pelvador.ilife.ui.pals;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Hosts TeamMemberSearchFragment (find users to invite into a team) for the "inviteMode", "team_id"
 * and "memberList" extras; the picked users go back to TeamEditFragment under "result".
 */
public class QSportClubFindTeamMemberActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        ArrayList<FriendItem> members = extras.getParcelableArrayList("memberList");
        return TeamMemberSearchFragment.newInstance(extras.getBoolean("inviteMode", false), extras.getString("team_id", ""), members);
    }

    public void setupActionBar(boolean back, String title) {
        updateActionBar(back, title);
    }

    public void setSelectedMembers(ArrayList<FriendItem> members) {
        Intent data = new Intent();
        data.putParcelableArrayListExtra("result", members);
        setResult(RESULT_OK, data);
    }
}
