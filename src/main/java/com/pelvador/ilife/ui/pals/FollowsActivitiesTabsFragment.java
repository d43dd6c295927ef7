/*
 * Hosts a two-page pager of follows and activities child fragments under a pair of tab buttons,
 * and keeps the tab label styling, the pager position and currentPage in step. When its view is
 * built, it wires the pager and buttons and shows a terms-of-use dialog if the stored acceptance
 * flag is false. It also registers a connectivity receiver, which onDestroy removes. Connectivity
 * changes toggle a network message panel, but only while the fragment is resumed. Agreement and
 * account-dialog results either start token verification or save a null token and ask the parent
 * PalsPageFragment to refresh.
 */
package com.pelvador.ilife.ui.pals;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.log.Logger;
import app.util.CommonUtils;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.net.v2.NetUtils;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.StreetViewReceiver;
import com.pelvador.ilife.ui.ViewPagerEx;
import com.pelvador.ilife.widget.WebAgreementDialogFragment;

import java.util.Iterator;

public class FollowsActivitiesTabsFragment extends Fragment
		implements ChoiceDialogFragment.SelectionCallback,
		PalsFollowsFragment.PalsCountListener,
		StreetViewReceiver.StreetViewListener,
		WebAgreementDialogFragment.OnAgreementDismissListener,
		PalsAccountDialog.CommandResultListener{
	private static final String TAG = FollowsActivitiesTabsFragment.class.getSimpleName();
	private FitnessPalsSettings account;
	/**
	 * True only between onResume and onPause. onStreetViewUpdate checks it so that broadcasts
	 * arriving while paused leave the view alone; onResume re-reads connectivity anyway.
	 */
	private boolean resumed;
	private ViewPagerEx viewPager;
	private TabPagerAdapter pagerAdapter;
	/**
	 * Pager index: 0 is follows and 1 is activities. It is seeded from the "mCurPage" argument and
	 * written only by the two tab buttons, because swipes restyle the labels without updating it.
	 */
	private int currentPage;
	private ViewGroup pageContainer;
	private LayoutTransition layoutTransition;
	/**
	 * Last connectivity state applied to the network message panel. onStreetViewUpdate compares
	 * against it so that repeated broadcasts with the same state do nothing.
	 */
	private boolean networkConnected;
	private View rootView;
	/**
	 * Non-null exactly while registered, which is what makes both registerConnectivityReceiver and
	 * unregisterConnectivityReceiver safe to call twice.
	 */
	private StreetViewReceiver connectivityReceiver;

	/**
	 * Reads the same preference key that showTermOfUseDialog hands to the agreement dialog; a
	 * missing key counts as not accepted.
	 */
	private boolean isTermAccepted() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return prefs.getBoolean("MA_AGREE_TERM_OF_USED", false);
	}

	/**
	 * The page index goes into the arguments so it survives fragment recreation; onCreate reads it
	 * back.
	 */
	public static FollowsActivitiesTabsFragment newInstance(int curPage) {
		FollowsActivitiesTabsFragment fragment = new FollowsActivitiesTabsFragment();
		final Bundle args = new Bundle();
		args.putInt( "mCurPage", curPage);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onSelectionCancelled( int id, String selected) {
	}

	@Override
	public void onSelectionItemChosen( int id, int index, String value) {

		// Index 0 opens friend management with request code 301, and the result comes back through
		// onActivityResult; index 1 opens the profile screen in its host.
		if (index == 0) {
			Intent intent = new Intent( this.getActivity(), FriendManagementActivity.class);
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			startActivityForResult(intent, 301);
		}
		else if ( index == 1) {
			startActivity(new Intent(getActivity(), FitnessPalsSettingsActivity.class));
		}
	}

	/**
	 * Forwards every result to every child fragment whatever the request code, so each child
	 * decides whether the result is its own. This includes request 301 started by
	 * onSelectionItemChosen. A child that throws is skipped so the remaining children still get
	 * the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Fragment fragment;

		if( this.getChildFragmentManager().getFragments() != null) {
			for( Iterator<Fragment> it = this.getChildFragmentManager().getFragments().iterator(); it.hasNext(); ) {
				fragment = it.next();
				try {
					// Call activity result for child fragments.
					fragment.onActivityResult(requestCode, resultCode, data);
				} catch (Exception e) {
					// no-op
				}
			}
		}
	}

	/**
	 * Listens for connectivity and Wi-Fi state broadcasts on the host activity. onCreateView calls
	 * this each time the view is rebuilt, so the null guard keeps a second receiver from being
	 * registered.
	 */
	private void registerConnectivityReceiver() {
		if (this.connectivityReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.connectivityReceiver = new StreetViewReceiver(this);
			getActivity().registerReceiver(this.connectivityReceiver, filter);
		}
	}

	private void unregisterConnectivityReceiver() {
		if (this.connectivityReceiver != null) {
			getActivity().unregisterReceiver(this.connectivityReceiver);
			this.connectivityReceiver = null;
		}
	}

	/**
	 * Example: resumed with networkConnected true, a broadcast reporting no network flips the
	 * field to false, installs a fresh layout transition and then shows the message panel so the
	 * change animates.
	 */
	@Override
	public void onStreetViewUpdate() {
		boolean connected = CommonUtils.isNetworkConnected(getActivity());
		if (this.resumed && connected != this.networkConnected) {
			this.networkConnected = connected;
			setupLayoutTransition();
			setViewVisible(!this.networkConnected, R.id.ile_pals_network_message_id);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

    /**
     * With a valid token, the add-friend panel shows for a user count of 0 or 1 and hides for 2 or
     * more. A missing or expired token instead sends a local broadcast flagged Token_expired and
     * shows a toast. The context null check skips this when the fragment is detached.
     */
    @Override
	public void onPalsCountChanged(int userCount) {

		// Check login token: if expired, reset token.
		boolean tokenExpired;
		NetAccessToken token;
		token = NetAccessToken.load();
		tokenExpired = token==null || token.isExpired();

		if( !tokenExpired) {

			boolean visible;

			// Show add-friend panel only when there is at most one user.
			visible = (userCount<=1);

			ViewGroup vg = (ViewGroup) this.rootView.findViewById(R.id.ile_pals_addfriend_panel_id);
			if( vg != null) {
				vg.setVisibility(visible ? View.VISIBLE : View.GONE);
			}

			// The click listener is attached only when the panel is shown; it opens friend
			// management with -1 and null.
			if( visible) {
				vg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PalsHelper.startFriendManagement(getActivity(), -1, null);
					}
				});
			}
		}
		else {
			Context context = getActivity();
			if( context!=null) {
				String commandString = getString(R.string.app_action_prefix) + "PALS_ACTION_COMMAND";
				Intent intent = new Intent(commandString);
				intent.putExtra("Token_expired", true);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

				Toast.makeText( context, context.getString(R.string.token_expired), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Request id 0 is the dialogId used in showTermOfUseDialog. On acceptance, the verify-token
	 * dialog opens only when fit logging is enabled, and its outcome returns through
	 * onCommandResult.
	 */
	@Override
	public void onAgreementDismissed(int requestId, boolean accepted) {

		if( requestId == 0) {
			if (!accepted) {
				// Declining the terms saves a null token, which logs the user out, and then asks
				// PalsPageFragment to redraw.
				NetAccessToken token = NetAccessToken.load();
				token = null;
				NetAccessToken.save(token);

				Fragment fragment = this.getParentFragment();
				if (fragment instanceof PalsPageFragment) {
					((PalsPageFragment) fragment).refreshContent();
				}
			} else {
				if( PalsHelper.isFitLogEnabled( this.getContext())) {
					FragmentManager fm = this.getChildFragmentManager();
					if( fm.findFragmentByTag( "JOIN_QSPORTS") == null) {	// Prevent duplicated dialog.
						PalsAccountDialog dialog = PalsAccountDialog.newInstance( PalsAccountDialog.CMD_VERIFY_TOKEN);
						dialog.show( fm, "JOIN_QSPORTS");
					}
				}
			}
		}
	}

	/**
	 * currentPage keeps its default of 0 when no arguments were supplied.
	 */
	@Override
	public void onCreate(@Nullable Bundle b) {
		super.onCreate(b);

		// Load account.
		Context context = getActivity();
		this.account = FitnessPalsSettings.load( context);

		Bundle args = getArguments();
		if( args != null) {
			currentPage = args.getInt( "mCurPage");
		}
	}

	/**
	 * Loads the transition resource itself only when the superclass supplies no animation and a
	 * resource id was given. The result is null when nextAnim is 0.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
		if( anim==null && nextAnim!=0) {
			anim = AnimationUtils.loadAnimation( getActivity(), nextAnim);
			if( anim!=null) {
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart( Animation animation) {
					}

					@Override
					public void onAnimationEnd( Animation animation) {
					}

					@Override
					public void onAnimationRepeat( Animation animation) {
					}
				});
			}
		}
		return anim;
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Ids missing from the layout are ignored; the found view must be a ViewGroup because of the
	 * cast.
	 */
	private void setViewVisible( boolean visible, int viewId) {
		ViewGroup vg = (ViewGroup)rootView.findViewById( viewId);
		if( vg != null) {
			vg.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Callers install a new 500 ms transition on the root before changing visibility, so the show
	 * or hide of the message panel animates.
	 */
	private void setupLayoutTransition() {
		this.layoutTransition = new LayoutTransition();
		this.pageContainer.setLayoutTransition( this.layoutTransition);
		this.layoutTransition.setDuration( 500);
	}

	/**
	 * Array position matches pager position. For example, currentPage 1 makes the follows label
	 * gray with the default typeface and the activities label black and bold. An index outside 0
	 * to 1 leaves both gray.
	 */
	private void updateTabStyles( int currentPage) {
		Logger.log( TAG, "updateCurrentPage -> " + currentPage);
		int[] tabLabelIdArray = new int[]{ R.id.ile_pals_follows_label_id, R.id.ile_pals_activities_label_id};
		Resources resource = getActivity().getResources();
		TextView tabLabel;
		int i;
		for( i = 0; i < tabLabelIdArray.length; i++) {
			tabLabel = (TextView)this.rootView.findViewById( tabLabelIdArray[i]);
			tabLabel.setTextColor( resource.getColor( i == currentPage ?
					R.color.ile_black_color : R.color.ile_gray4_color));
			tabLabel.setTypeface( i == currentPage ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu( false);
		this.rootView = inflater.inflate( R.layout.ile_pals_tabs_fragment2_layout, container, false);

		this.rootView.setFocusableInTouchMode(true);
		this.rootView.requestFocus();

		this.pageContainer = (ViewGroup)this.rootView;

		this.pagerAdapter = new TabPagerAdapter( this.getChildFragmentManager());
		this.viewPager = (ViewPagerEx)rootView.findViewById(R.id.ile_pals_tab_pager_id);
		this.viewPager.setAdapter( this.pagerAdapter);
		// A limit of 2 covers both pages, so neither child fragment is torn down when the user
		// moves between tabs.
		this.viewPager.setOffscreenPageLimit( 2);
		getActivity();
		this.viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				FollowsActivitiesTabsFragment.this.updateTabStyles(position);
			}
		});

		Button followsTabButton = (Button)rootView.findViewById( R.id.ile_pals_follows_panel_id);
		followsTabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FollowsActivitiesTabsFragment.this.currentPage = 0;
				FollowsActivitiesTabsFragment.this.viewPager.setCurrentItem( FollowsActivitiesTabsFragment.this.currentPage);
				FollowsActivitiesTabsFragment.this.updateTabStyles( FollowsActivitiesTabsFragment.this.currentPage);
			}
		});

		Button activitiesTabButton = (Button)rootView.findViewById( R.id.ile_pals_activities_panel_id);
		activitiesTabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FollowsActivitiesTabsFragment.this.currentPage = 1;
				FollowsActivitiesTabsFragment.this.viewPager.setCurrentItem(1);
				FollowsActivitiesTabsFragment.this.updateTabStyles( FollowsActivitiesTabsFragment.this.currentPage);
			}
		});

		// Applied after the listeners are attached, so the initial page and the label styles agree
		// from the start.
		this.viewPager.setCurrentItem( this.currentPage);
		this.updateTabStyles( this.currentPage);

		if (!isTermAccepted()) {
			showTermOfUseDialog();
		}

		registerConnectivityReceiver();

		return this.rootView;
	}

	/**
	 * The asset path is built from a localized page string. Dialog id 0 and the preference key
	 * passed here are what onAgreementDismissed and isTermAccepted depend on. The tag check keeps
	 * a recreated view from stacking a second dialog.
	 */
	private void showTermOfUseDialog() {
		String page = getString( R.string.term_of_used_page);
		String asseet = String.format( "file:///android_asset/term_of_used/term_of_used_iLife_%s.html", page);
		FragmentManager fm = getChildFragmentManager();
		String tag = "DIALOG_TERM_OF_USED";
		if( fm.findFragmentByTag(tag) == null) { // Prevent duplicated dialog.
			String title = getString( R.string.ui_label_term_of_used);
			int dialogId = 0;
			DialogFragment dialog = WebAgreementDialogFragment.newInstance(dialogId, title, asseet, "MA_AGREE_TERM_OF_USED");
			dialog.setCancelable( true); // Anywhere cancelable.
			dialog.show(fm, tag);
		}
	}

	/**
	 * The receiver was registered on the activity, so it is removed here to end callbacks into
	 * this fragment.
	 */
	@Override
	public void onDestroy() {
		Logger.log( TAG, "onDestroy");
		unregisterConnectivityReceiver();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.resumed = false;
	}

	/**
	 * The host must be a MainActivity, or the cast throws ClassCastException. Connectivity is read
	 * directly because broadcasts received while paused were ignored.
	 */
	@Override
	public void onResume() {
		super.onResume();
		this.resumed = true;

		MainActivity activity = (MainActivity)getActivity();
		activity.updateActionBar(false, "");

		this.networkConnected = CommonUtils.isNetworkConnected(getActivity());
		// Show the network alert.
		setViewVisible(!this.networkConnected, R.id.ile_pals_network_message_id);
	}

	/**
	 * A successful token verification stores the device country code as the account region. A
	 * failed one clears the token the same way a declined agreement does, then refreshes the
	 * parent page.
	 */
	@Override
	public void onCommandResult( int command, int result, Object arg) {
		boolean success;

		success = result == PalsAccountDialog.RESULT_SUCCESS;
		if( command==PalsAccountDialog.CMD_VERIFY_TOKEN) {
			if( success) {
				// Update the region from the device country code.
				FitnessPalsSettings pals = FitnessPalsSettings.load( this.getContext());
				pals.region = NetUtils.getDeviceCountryCode( this.getContext());
				FitnessPalsSettings.saveSettings( this.getContext(), pals);
			}
			else {
				// Verification failed: clear the token and refresh.
				NetAccessToken token = NetAccessToken.load();
				token = null;
				NetAccessToken.save( token);

				Fragment fragment = this.getParentFragment();
				if( fragment instanceof PalsPageFragment) {
					((PalsPageFragment) fragment).refreshContent();
				}
			}
		}
	}

	/**
	 * Exactly two pages. getItem returns null for any other index, which getCount keeps the pager
	 * from requesting.
	 */
	public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
		public TabPagerAdapter(FragmentManager childFragmentManager) {
			super( childFragmentManager);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int index) {
			Fragment fragment = null;

			if( index==0) {
				fragment = PalsFollowsFragment.newInstance();
			}
			else if( index==1) {
				fragment = PalsActivitiesFragment.newInstance();
			}
			return fragment;
		}
	}
}
