package com.pelvador.ilife.ui.pals;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;

import com.pelvador.ilife.R;

import java.util.ArrayList;

/**
 * The activities tab of the pals tabs: the friends' steps of the last synced leaderboard
 * (LeaderboardStore, as FriendSyncTask stored it), in leaderboard order.
 */
public class PalsActivitiesFragment extends ListFragment {

	public static PalsActivitiesFragment newInstance() {
		return new PalsActivitiesFragment();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(getString(R.string.pals_no_activities));
		LeaderboardStore store = LeaderboardStore.loadLeaderboard(getContext(), LeaderboardStore.getSavedTime(getContext(), 0), 0);
		ArrayList<String> rows = new ArrayList<>();
		for (int i = 0; i < store.size(); i++) {
			LeaderboardEntry entry = store.getEntry(i);
			rows.add(getString(R.string.pals_activity_row, entry.name, entry.steps));
		}
		setListAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
	}
}
