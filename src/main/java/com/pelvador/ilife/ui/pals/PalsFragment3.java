package com.pelvador.ilife.ui.pals;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilife.R;

/**
 * The pals page of the main screen: the sign-in (LoginFragment) while no pals account is signed in,
 * the pals tabs (PalsTabsFragment) once one is. Its children call refreshContent after a login,
 * a logout or a declined agreement.
 */
public class PalsFragment3 extends Fragment {
	private static final String TAG_CONTENT = "PALS_CONTENT";

	public static PalsFragment3 newInstance() {
		return new PalsFragment3();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.generic_fragment_container, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState == null) refreshContent();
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
		Fragment current = getChildFragmentManager().findFragmentByTag(TAG_CONTENT);
		if (current != null && (current instanceof PalsTabsFragment) == loggedIn) return;
		Fragment content = loggedIn ? PalsTabsFragment.newInstance(0) : LoginFragment.newInstance(false);
		getChildFragmentManager().beginTransaction()
				.replace(R.id.generic_fragmentcontainer, content, TAG_CONTENT).commitAllowingStateLoss();
	}
}
