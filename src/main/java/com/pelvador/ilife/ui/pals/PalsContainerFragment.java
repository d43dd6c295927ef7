/*
 * Hosts the friend screen as two panes: PalsMenuFragment goes in the left container and
 * FriendRequestListFragment in the right one. It passes activity results on to its child
 * fragments, hides the global setting menu item, and hands menu selections to its host activity as
 * replacement fragments. onResume and onPalSelected cast getActivity() to
 * FriendManagementActivity, so it must be hosted by that activity.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.log.Logger;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.widget.MessageDialog;

public class PalsContainerFragment extends Fragment implements MessageDialog.MessageDialogListener,
															   PalsMenuFragment.OnPalSelectedListener,
															   ChoiceDialogFragment.SelectionCallback,
															   SnsShareFragment.ShareResultListener {
	
	private final static String TAG = PalsContainerFragment.class.getSimpleName();
	
	/**
	 * Both fields are loaded from the activity context in onCreate.
	 */
	private FriendCache friendCache;
	private FitnessPalsSettings settings;
	private View rootView;
	
	/**
	 * Re-enables the touched view on a first-finger down. Masking with ACTION_MASK strips the
	 * pointer-index bits, so other fingers' down events do not match. Returning false lets normal
	 * touch handling go on.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				v.setEnabled(true);
			}

			return false;
		}
	};

	public static PalsContainerFragment newInstance() {
		PalsContainerFragment fragment = new PalsContainerFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the result to each child fragment. Exceptions are caught per child, including
		// those from a null entry, so one failure does not keep the rest from getting the result.
		if (getChildFragmentManager().getFragments() != null) {
			for (Fragment fragment : getChildFragmentManager().getFragments()) {
				try {
					fragment.onActivityResult(requestCode, resultCode, data);
				} catch (Exception e) {
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = FitnessPalsSettings.load(getActivity());
		friendCache = FriendCache.load(getActivity());
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation result = super.onCreateAnimation(transit, enter, nextAnim);

		// When the superclass gives no animation but a resource id is set, the animation is loaded
		// from that id. The listener attached to it has empty callbacks.
		if (result == null && nextAnim != 0) {
			result = AnimationUtils.loadAnimation(getActivity(), nextAnim);

			if (result != null) {
				Animation.AnimationListener animationListener = new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				};

				result.setAnimationListener(animationListener);
			}
		}
		return result;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		MenuItem item = menu.findItem(R.id.ma_global_setting);
		if (item != null) {
			item.setVisible(false);
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needed so that onCreateOptionsMenu is called and can hide the setting item.
		setHasOptionsMenu(true);
		boolean isCommit = false;
        rootView = inflater.inflate(R.layout.ma_pals_container_fragment, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
		
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		// After recreation the child manager restores its fragments, so each container is checked
		// first. New fragments are added only for empty containers, and the transaction is
		// committed only when something was added.
		PalsMenuFragment listFragment = (PalsMenuFragment)fm.findFragmentById(R.id.Container_LEFT);
		if (listFragment == null) {
			listFragment = PalsMenuFragment.newInstance();
			ft.replace(R.id.Container_LEFT, listFragment);
			isCommit = true;
		}
		
		FriendRequestListFragment contentFragment = (FriendRequestListFragment)fm.findFragmentById(R.id.Container_RIGHT);
		if (contentFragment == null) {
			contentFragment = FriendRequestListFragment.newInstance();
			ft.replace(R.id.Container_RIGHT, contentFragment);
			isCommit = true;
		}
		
		if (isCommit) {
			ft.commit();
		}
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		Logger.log(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCancel2(int requestId) {
	}
	
	@Override
	public void onConfirm(int requestId) {
	}
	
	@Override
	public void onPalSelected(int identity) {
		
		FriendManagementActivity activity;
		Fragment fragment;
		// TYPE_FRIEND opens PalsFriendFragment and TYPE_REQUEST opens ShakeStepFragment. Other
		// identities are ignored, and so is the call when the fragment is detached and
		// getActivity() returns null.
		if (identity == PalsItem.TYPE_FRIEND) {
			activity = (FriendManagementActivity)getActivity();
			if (activity == null) {
				return;
			}
			fragment = PalsFriendFragment.newInstance();
		} else if (identity == PalsItem.TYPE_REQUEST) {
			activity = (FriendManagementActivity)getActivity();
			if (activity == null) {
				return;
			}
			fragment = ShakeStepFragment.newInstance();
		} else {
			return;
		}
		
		activity.replaceFragment(fragment);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		
		// Sets the title before super.onResume; this assumes the fragment is attached to a
		// FriendManagementActivity.
		FriendManagementActivity activity = (FriendManagementActivity)getActivity();
		activity.setTitleMode(true, getString(R.string.ma_menu_friend));
		super.onResume();
	}
	
	@Override
	public void onSelectionCancelled(int requestId, String extra) {
	}
	
	@Override
	public void onSelectionItemChosen(int requestId, int which, String extra) {
	}
	
	@Override
	public void onShareResult(int requestCode, int result, Object extra) {

	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
