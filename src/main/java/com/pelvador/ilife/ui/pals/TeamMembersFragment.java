/*
 * Displays a team's members through a child list fragment placed in a fixed container, and reacts
 * to the child's member events. The team info travels as a JSON string in both the arguments and
 * the saved state. editMode is a bit set that controls the add-friend panel. The public methods
 * find the child by container id and do nothing while it is absent. A successful send-message
 * command result is stored as message records and confirmed with a toast.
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
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.log.Logger;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.MessageRecord;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.ui.ListDialogFragment;
import com.pelvador.ilife.widget.MessageDialog;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Team detail screen that hosts a TeamMemberListFragment child and forwards member events to a parent
 * fragment implementing TeamInfoListener; several dialog and list callbacks are accepted but do
 * nothing here.
 */
public class TeamMembersFragment extends Fragment
		implements TeamMemberListFragment.FriendListHost, MessageDialog.MessageDialogListener,
		PalsAccountDialog.CommandResultListener, ChoiceDialogFragment.SelectionCallback, ListDialogFragment.Callback {
	private static final String TAG = TeamMembersFragment.class.getSimpleName();
	/**
	 * Rebuilt from JSON in onCreate and written back in onSaveInstanceState, which calls
	 * toJsonString on it and so requires it to be non-null.
	 */
	private QSportClubTeamInfo teamInfo;
	private View rootView;
	/**
	 * Bit 1 allows adding friends and bit 2 allows adding admins. For example, 3 or 2 shows the
	 * add-friend panel and 0 hides it. enterEditMode sets it to exactly 1, which clears bit 2.
	 */
	private int editMode;

	/**
	 * teamInfo must be non-null because it is serialized here.
	 */
	public static TeamMembersFragment newInstance(QSportClubTeamInfo teamInfo, int editMode) {
		TeamMembersFragment fragment = new TeamMembersFragment();
		final Bundle args = new Bundle();
		args.putString( "teamInfo", teamInfo.toJsonString());
		args.putInt( "editMode", editMode);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Re-attaches the click listener and recomputes visibility on each call. Because
	 * onMembersChanged calls this, a panel hidden by onMemberSelected reappears whenever the child
	 * reports a membership change.
	 */
	private void updateEditButton() {
		boolean canAddAdmin;
		boolean canAddFriend;
		canAddFriend = (editMode & 1) == 1;
		canAddAdmin = (editMode & 2) == 2;
		ViewGroup vg = (ViewGroup) this.rootView.findViewById(R.id.ile_teaminfo_add_friend_panel_id);
		vg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment parent = TeamMembersFragment.this.getParentFragment();
				if( parent instanceof TeamInfoListener) {
					((TeamInfoListener)parent).onAddFriendClicked();
				}
			}
		});
		vg.setVisibility(canAddAdmin || canAddFriend ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reached through the action_options menu item; the tag check prevents a second copy of the
	 * list dialog.
	 */
	private void showOptionMenu() {
		FragmentManager fm = getChildFragmentManager();
		if (fm.findFragmentByTag("OPTION_MENU") == null) {	// Prevent duplicated dialog.
			DialogFragment dialog = ListDialogFragment.newInstance(true);
			dialog.setCancelable(true);
			dialog.show(fm, "OPTION_MENU");
		}
	}

	/**
	 * Does nothing until the child fragment committed in onCreateView has actually been added.
	 */
	public void addFriendToList(FriendItem fi) {
		TeamMemberListFragment fragment = (TeamMemberListFragment)getChildFragmentManager().findFragmentById(R.id.ile_teaminfo_show_friend_list_id);
		if( fragment != null) {
			fragment.addFriend(fi);
		}
	}

	/**
	 * Switches the child list into select mode and forces add-friend permission only, then
	 * refreshes the panel to match.
	 */
	public void enterEditMode() {

		TeamMemberListFragment fragment;

		editMode = 1;
		fragment = (TeamMemberListFragment)getChildFragmentManager().findFragmentById(R.id.ile_teaminfo_show_friend_list_id);
		if( fragment != null) {
			fragment.setSelectMode();
		}
		updateEditButton();
	}

	/**
	 * Returns false both when the member is absent and when the child list is not attached yet.
	 */
	public boolean containsFriend( FriendItem item) {
		TeamMemberListFragment fragment = (TeamMemberListFragment)getChildFragmentManager().findFragmentById(R.id.ile_teaminfo_show_friend_list_id);
		if( fragment != null) {
			return fragment.containsFriend(item);
		}
		return false;
	}

	/**
	 * Hands the list to the child's copyFriends; nothing happens while the child is absent.
	 */
	public void updateFriendList( ArrayList<FriendItem> friends) {
		TeamMemberListFragment fragment = (TeamMemberListFragment)getChildFragmentManager().findFragmentById(R.id.ile_teaminfo_show_friend_list_id);
		if( fragment != null) {
			fragment.copyFriends(friends);
		}
	}

	@Override
	public void onSelectionCancelled( int id, String selected) {
	}

	@Override
	public void onSelectionItemChosen( int id, int index, String value) {
	}

	@Override
	public void onConfirm( int id) {
	}

	@Override
	public void onCancel2( int id) {
	}

	@Override
	public void onMembersChanged() {
		updateEditButton();
	}

	@Override
	public void onListCancelled() {
	}

	@Override
	public void onListAction() {
	}

	/**
	 * The parent is notified first. The panel is then hidden unless the selected member is the
	 * signed-in user, compared as text without case. For example, a stored id "42" and
	 * friend.userId 42 keep the panel.
	 */
	@Override
	public void onMemberSelected(FriendItem friend) {
		Fragment fragment = this.getParentFragment();
		if( fragment instanceof TeamInfoListener) {
			((TeamInfoListener)fragment).onFriendSelected(friend);
		}

		String userId = FitnessPalsSettings.load(getActivity()).userId;
		if( !userId.equalsIgnoreCase(String.valueOf(friend.userId))){
			ViewGroup vg = (ViewGroup) this.rootView.findViewById(R.id.ile_teaminfo_add_friend_panel_id);
			vg.setVisibility( View.GONE);
		}
	}

	/**
	 * Passes only the removed member's id up to the parent listener.
	 */
	@Override
	public void onMemberRemoved(long id) {
		Fragment fragment = this.getParentFragment();
		if( fragment instanceof TeamInfoListener) {
			((TeamInfoListener)fragment).onFriendRemoved(id);
		}
	}

	@Override
	public void onListItemSelected( String listTag, int i) {
	}

	/**
	 * Forwards each result to every child, and one child throwing does not stop the rest.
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

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Arguments are read first and saved state second, so values saved by onSaveInstanceState,
	 * such as an editMode changed by enterEditMode, win after recreation.
	 */
	@Override
	public void onCreate(@Nullable Bundle b) {
		super.onCreate(b);

		String jsonStr;
		Bundle args = getArguments();
		if( args != null) {
			jsonStr = args.getString( "teamInfo");
			teamInfo = QSportClubTeamInfo.fromJsonString(jsonStr);

			editMode = args.getInt( "editMode");
		}
		if (b != null) {
			jsonStr = b.getString( "teamInfo");
			teamInfo = QSportClubTeamInfo.fromJsonString(jsonStr);
			editMode = b.getInt( "editMode");
		}
	}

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

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(false);

		this.rootView = inflater.inflate( R.layout.ile_teaminfo_fragment3_layout, container, false);
		
		this.rootView.setFocusableInTouchMode(true);
		this.rootView.requestFocus();

		// After recreation the child fragment manager already restores the list child, so a new
		// one is created only when absent, which avoids duplicate list fragments. The commit runs
		// asynchronously, so lookups may still return null right after it.
		FragmentManager fm = getChildFragmentManager();
		TeamMemberListFragment listFragment = (TeamMemberListFragment)fm.findFragmentById(R.id.ile_teaminfo_show_friend_list_id);
		if( listFragment == null) {
			listFragment = TeamMemberListFragment.newInstance( editMode, this.teamInfo);
			// Create a new Fragment to be placed in the activity layout
			fm.beginTransaction().replace( R.id.ile_teaminfo_show_friend_list_id, listFragment).commit();
		}

		updateEditButton();

		return this.rootView;
	}

	@Override
	public void onDestroy() {
		Logger.log( TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int i = menuItem.getItemId();
		if ( i == R.id.action_options ) {
			showOptionMenu();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Stores both fields under the same keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState( Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		outBundle.putInt( "editMode", editMode);
		outBundle.putString( "teamInfo", teamInfo.toJsonString());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Only successful send-message results are handled, and obj must be the raw message string.
	 * Each parsed record is added to the data store, and the success toast is shown even when
	 * parsing yields no message.
	 */
	@Override
	public void onCommandResult(int command, int code, Object obj) {
		if (command == PalsAccountDialog.CMD_SEND_MESSAGE) {
			if (code == PalsAccountDialog.RESULT_SUCCESS) {
				String str = (String) obj;
				FitnessPalsSettings.GcmMessage message = FitnessPalsSettings.GcmMessage.parseFull(getActivity(), str);
				if (message != null) {
					DataStore dataStore = new DataStore(getActivity());
					ArrayList<MessageRecord> messageArrayList = message.toRecords(getActivity(), true);
					for (int i = 0; i < messageArrayList.size(); i++) {
						dataStore.addRecord(messageArrayList.get(i));
					}
				}
				Toast.makeText(getActivity(), getActivity().getString(R.string.message_send_success_message), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Implemented by the parent fragment to receive member selection, removal and add-friend
	 * clicks; a parent that does not implement it receives none of them.
	 */
	public interface TeamInfoListener {
		public void onFriendSelected( FriendItem friend);
		public void onFriendRemoved( long userId);
		public void onAddFriendClicked();
	}

}
