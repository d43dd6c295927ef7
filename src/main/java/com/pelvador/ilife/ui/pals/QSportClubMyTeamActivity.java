package com.pelvador.ilife.ui.pals;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;

/** Hosts TeamEditFragment (create or edit a team) for the "editMode" and "teamID" extras, titled with the "title" extra. */
public class QSportClubMyTeamActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return TeamEditFragment.newInstance(extras.getInt("editMode", 0), extras.getString("teamID", ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getIntent().getStringExtra("title"));
    }

    public void setActionBarTitle(String title) {
        updateActionBar(true, title);
    }

    /** TeamEditFragment starts the member picker from this activity: its answer goes back to the fragment. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.generic_fragmentcontainer);
        if (requestCode == 308 && fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
    }
}
