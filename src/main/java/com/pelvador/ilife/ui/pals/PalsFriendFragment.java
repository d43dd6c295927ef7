package com.pelvador.ilife.ui.pals;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.pelvador.ilife.R;

import java.util.ArrayList;

/**
 * The friends of the pals account (FriendCache), by display name; a tap opens the chat with that
 * friend.
 */
public class PalsFriendFragment extends ListFragment {
	private final ArrayList<FriendItem> friends = new ArrayList<>();

	public static PalsFriendFragment newInstance() {
		return new PalsFriendFragment();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(getString(R.string.pals_no_friends));
		FriendCache cache = FriendCache.load(getContext());
		ArrayList<String> names = new ArrayList<>();
		friends.clear();
		for (int i = 0; i < cache.size(); i++) {
			FriendItem item = cache.get(i);
			if (item == null) continue;
			friends.add(item);
			names.add(item.getDisplayName());
		}
		setListAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FriendItem item = friends.get(position);
		PalsHelper.startFriendChat(getActivity(), -1, String.valueOf(item.userId), item.userName);
	}
}
