package com.pelvador.ilife.ui.pals;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ChoiceDialogFragment;

/**
 * The pals page of the main screen: the sign-in (LoginFragment) while no pals account is signed in,
 * the pals tabs (PalsTabsFragment) once one is. Its children call refreshContent after a login,
 * a logout or a declined agreement. While the tabs show, the action bar's options item offers
 * their choice: friend management or the profile (PalsTabsFragment.onSelectionItemChosen).
 */
public class PalsPageFragment extends Fragment {
	private static final String TAG_CONTENT = "PALS_CONTENT";

	public static PalsPageFragment newInstance() {
		return new PalsPageFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.generic_fragment_container, container, false);
	}

	/** Also on the way back from the profile, whose logout runs in its own host and can't call refreshContent. */
	@Override
	public void onResume() {
		super.onResume();
		refreshContent();
	}

	/** Activity results go on to its children (the login's sign-in dialogs expect theirs). */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (Fragment fragment : getChildFragmentManager().getFragments()) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** Shows the child that fits the sign-in state, unless it is already shown. */
	public void refreshContent() {
		if (!isAdded()) return;
		boolean loggedIn = FitnessPalsSettings.load(getContext()).isLoggedIn();
		setHasOptionsMenu(loggedIn);
		Fragment current = getChildFragmentManager().findFragmentByTag(TAG_CONTENT);
		if (current != null && (current instanceof PalsTabsFragment) == loggedIn) return;
		Fragment content = loggedIn ? PalsTabsFragment.newInstance(0) : LoginFragment.newInstance(false);
		getChildFragmentManager().beginTransaction()
				.replace(R.id.generic_fragmentcontainer, content, TAG_CONTENT).commitAllowingStateLoss();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fitness_pals, menu);
	}

	/** The options item shows the tabs' choice in their own fragment manager, so the tabs get the answer. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fragment tabs = getChildFragmentManager().findFragmentByTag(TAG_CONTENT);
		if (item.getItemId() != R.id.action_friends || !(tabs instanceof PalsTabsFragment)) return super.onOptionsItemSelected(item);
		String[] choices = {getString(R.string.friend_management_action_title), getString(R.string.title_fragment_profile)};
		ChoiceDialogFragment.newInstance(0, null, choices, null, true).show(tabs.getChildFragmentManager(), "PALS_OPTIONS");
		return true;
	}
}
