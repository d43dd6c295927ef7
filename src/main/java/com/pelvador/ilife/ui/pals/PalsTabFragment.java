/*
 * Hosts the team list and the sport club invite list as child fragments in two containers of one
 * tab layout. When the invite fragment reports a change through InviteRefreshListener, refreshList
 * asks the team list to reload. Activity results are passed on to every child, and the title
 * string survives recreation through the saved state under "m_title".
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.log.Logger;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ListDialogFragment;

public class PalsTabFragment extends Fragment implements SportClubInviteFragment.InviteRefreshListener {
	private static final String TAG = PalsTabFragment.class.getSimpleName();

	private FitnessPalsSettings sessionManager;
	private View rootView;

	private String title;

	public static PalsTabFragment newInstance() {
		PalsTabFragment fragment = new PalsTabFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The tag lookup stops a second dialog from opening while one is already showing.
	 */
	private void showOptionsDialog() {
		FragmentManager fragmentManager = getChildFragmentManager();
		String tag = "OPTION_MENU";
		if (fragmentManager.findFragmentByTag(tag) == null) {
			DialogFragment dialog = ListDialogFragment.newInstance(true);
			dialog.setCancelable(true);
			dialog.show(fragmentManager, tag);
		}
	}

	@Override
	public void refreshList() {
		// A missing team list child is skipped instead of being reloaded.
		TeamListFragment fragment = (TeamListFragment)getChildFragmentManager().findFragmentById(R.id.team_list_layout);
		if (fragment!=null) {
			fragment.loadTeams();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every child receives the result; each call is wrapped so that one child throwing does
		// not stop the others.
		if(getChildFragmentManager().getFragments() != null){
	        for(Fragment fragment : getChildFragmentManager().getFragments()) {
	        	try {
		            fragment.onActivityResult(requestCode, resultCode, data);
	        	} catch (Exception e) {
	        	}
	        }
	    }
	}

	public PalsTabFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			title = args.getString("m_title");
		}
		// Saved state is read after the arguments, so a restored title overrides the one passed to
		// newInstance.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("m_title");
		}
		sessionManager = FitnessPalsSettings.load(getActivity());
	}

	@Override
	public void onDestroy() {
		Logger.log(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
		// When the default gives no animation but a resource was requested, it is loaded here; the
		// listener's callbacks do nothing.
		if (anim == null && nextAnim != 0) {
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			if (anim != null) {
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation a) {

					}

					public void onAnimationRepeat(Animation a) {
					}

					public void onAnimationStart(Animation a) {
					}
				});
			}
		}
		return anim;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// menu_title opens the options dialog; any other id goes to the default handling.
		if(id == R.id.menu_title){
			showOptionsDialog();
			return true;
		}else{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// false means this fragment does not ask to add items to the options menu.
		setHasOptionsMenu(false);
		rootView = inflater.inflate(R.layout.tab_pals_list, container, false);

		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();

		FragmentManager fragmentManager = getChildFragmentManager();

		FragmentTransaction trans = fragmentManager.beginTransaction();

		// After recreation the child manager restores the children, so new ones are made only when
		// a container holds none, which keeps the restored children and their state.
		TeamListFragment fragment = (TeamListFragment) fragmentManager.findFragmentById(R.id.team_list_layout);
		if (fragment==null) {
			fragment = TeamListFragment.newInstance();
			trans.replace(R.id.team_list_layout, fragment);
		}
		SportClubInviteFragment fragment2 = (SportClubInviteFragment) fragmentManager.findFragmentById(R.id.team_invite_layout);
		if (fragment2==null) {
			fragment2 = SportClubInviteFragment.newInstance();
			trans.replace(R.id.team_invite_layout, fragment2);
		}

		// commit only schedules the transaction, so the children are not yet attached when
		// onCreateView returns.
		trans.commit();

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// This pairs with onCreate, which reads the same key back.
		outState.putString("m_title", title);
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}
}
