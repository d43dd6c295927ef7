package com.pelvador.ilife.ui.pals;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * The follows tab of the pals tabs: the friends list (as PalsFriendFragment), whose size is
 * reported to the parent fragment through PalsCountListener.
 */
public class PalsFollowsFragment extends PalsFriendFragment {

	public interface PalsCountListener {
		public void onPalsCountChanged(int userCount);
	}

	public static PalsFollowsFragment newInstance() {
		return new PalsFollowsFragment();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Fragment parent = getParentFragment();
		if (parent instanceof PalsCountListener) {
			((PalsCountListener) parent).onPalsCountChanged(getListAdapter().getCount());
		}
	}
}
