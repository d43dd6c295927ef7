/*
 * Shows the user's pending friend requests and lets them accept or drop each one. Loader 802 on
 * the activity's loader manager supplies PalRecord lists, and onLoadFinished fills the adapter and
 * the static bitmap cache that the adapter's getView reads. A row click opens a
 * ChoiceDialogFragment tagged "OPTION_ACTION", and the chosen entry becomes a PalsAccountDialog
 * command. onCommandResult then edits the adapter in place instead of reloading. While the
 * fragment is resumed, a PushReceiver reloads the list on friend-management pushes and opens a
 * message dialog on message or team pushes.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.HashMap;
import java.util.List;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.PushReceiver;
import com.pelvador.ilife.util.DisplayUtils;

/**
 * A fragment representing a list of Items.
 */
public class FriendRequestListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<PalRecord>>,
		ChoiceDialogFragment.SelectionCallback,
		PalsAccountDialog.CommandResultListener {
	
	@SuppressWarnings("unused")
	private final static String tag = FriendRequestListFragment.class.getSimpleName();
	
	/**
	 * Non-null only between onResume and onPause; the null checks in the register and unregister
	 * methods keep the receiver registered at most once.
	 */
	private PushReceiver actionReceiver;
	
	/**
	 * Static, so every instance and the static PalAdapter share it. It is keyed by the record name
	 * parsed as a Long, filled in onLoadFinished, and an entry is dropped after a successful
	 * unfriend.
	 */
	private static HashMap<Long, Bitmap> bitmapCache = null;
	
	private PalAdapter adapter;

	private boolean resumed;
	
	/**
	 * At most one account dialog is shown at a time: if a fragment with this tag already exists in
	 * the child manager, the request is dropped. This fragment implements CommandResultListener,
	 * and its onCommandResult handles the outcome.
	 */
	private void showPalsDialog(int command, String name) {

		FragmentManager fm = getChildFragmentManager();
		Fragment dialog = fm.findFragmentByTag("DIALOG_FITNESS_PALS_REQUEST");
		if (dialog == null) {
			PalsAccountDialog.newInstance(command, name).show(fm, "DIALOG_FITNESS_PALS_REQUEST");
		}
	}

	/**
	 * Case-insensitive linear scan of the adapter that returns the first match. It returns null
	 * when the adapter is not created yet or no row matches, so callers must check for null.
	 */
	private PalRecord findItemByName(String name) {
		if (adapter == null) {
			return null;
		}

		for (int i = 0; i < adapter.getCount(); i++) {
			PalRecord record = adapter.getItem(i);
			if (record.name.equalsIgnoreCase(name)) {
				return record;
			}

		}

		return null;
	}
	
	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public FriendRequestListFragment() {
	}
	
	public static FriendRequestListFragment newInstance() {
		FriendRequestListFragment fragment = new FriendRequestListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Register receiver for push actions
	 */
	private void registerActionReceiver() {
		if (actionReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(PushReceiver.ACTION_RECEIVER);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// The priority only orders delivery of ordered broadcasts; for those, higher values
			// reach this receiver before lower-priority ones.
			intentFilter.setPriority(100);
			
			actionReceiver = new PushReceiver(new PushReceiver.PushListener() {
				
				@Override
				public void onPushMessage(FitnessPalsSettings.GcmMessage message) {
					
					// The option dialog holds a row position as its extra, and the reload can move
					// rows. So any open option dialog is dismissed before restarting the loader,
					// which keeps a stale index from hitting a different record.
					if (message.action.equals("BUTTON_ACTION_OPEN_FRIEND_MGT_ACT")) {
						ChoiceDialogFragment dialog = (ChoiceDialogFragment)getChildFragmentManager().findFragmentByTag("OPTION_ACTION");
						if (dialog != null) {
							dialog.dismiss();
						}
						restartLoader();
						
					} else if (message.action.equals("BUTTON_ACTION_OPEN_MSG_ACT") ||
							   message.action.equals("BUTTON_ACTION_OPEN_TEAM_MANAGE_ACT")) {
						PalsHelper.startMessageDialog(getActivity(), -1, message);
					}
				}
			});
			
			// Registered on the host activity, so it must be paired with unregisterActionReceiver
			// in onPause.
			getActivity().registerReceiver(actionReceiver, intentFilter);
		}
	}
	
	/**
	 * Drops the loader's current data and loads again with the same id, which ends in another
	 * onLoadFinished.
	 */
	private void restartLoader() {
		Bundle args = new Bundle();
		getActivity().getSupportLoaderManager().restartLoader(802, args, this);
	}
	
	/**
	 * Only rows with score 4 or 3 get an options dialog; any other score returns without showing
	 * one. The row position goes into the dialog as a string extra so that onSelectionItemChosen
	 * can find the record again.
	 */
	private void showOptionDialog(int position) {
		PalRecord record = adapter.getItem(position);
		
		String[] optionItems = null;
		TypedArray icons = null;

		if (record.score == 4) {
			optionItems = getResources().getStringArray(R.array.ma_pals_command4);
			icons = getResources().obtainTypedArray(R.array.ma_pals_command_icon4);
		} else if (record.score == 3) {
			optionItems = getResources().getStringArray(R.array.ma_pals_command3);
			icons = getResources().obtainTypedArray(R.array.ma_pals_command_icon3);
		} else {
			return;
		}
		
		// Copies the icon resource ids into a plain int array; an entry that is not a resource
		// becomes 0.
		int[] resIcons = new int[icons.length()];
		for (int i = 0; i < icons.length(); i++) {
			resIcons[i] = icons.getResourceId(i, 0);
		}
		
		FragmentManager fm = getChildFragmentManager();
		if (fm.findFragmentByTag("OPTION_ACTION") == null ) {
			ChoiceDialogFragment.newInstanceWithData(0,
										null,
										optionItems,
										resIcons,
										false,
										String.valueOf(position)).show(fm, "OPTION_ACTION");
		}
	}
	
	/**
	 * Unregister receiver for push actions
	 */
	private void unregisterActionReceiver() {
		if (actionReceiver != null) {
			getActivity().unregisterReceiver(actionReceiver);
			actionReceiver = null;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		showOptionDialog(position);
	}
	
	@Override
	public void onSelectionCancelled(int requestId, String extra) {
	}

	@Override
	public void onSelectionItemChosen(int requestId, int which, String extra) {

		switch (requestId) {
			case 0:
				// The extra is the row position string written by showOptionDialog, and request id
				// 0 marks that dialog.
				int index = Integer.valueOf(extra);
				PalRecord record = adapter.getItem(index);
				int command = -1;
				// Choice indexes map to commands by score. Score 4: 0 accepts and 1 unfriends, so
				// which=1 on a score-4 row gives CMD_UNFRIEND. Score 3: 0 unfriends. This mapping
				// must follow the order of the ma_pals_command4 and ma_pals_command3 arrays.
				if (record.score == 4) {
					if (which == 0) {
						command = PalsAccountDialog.CMD_ACCEPT_FRIEND;
					} else if (which == 1) {
						command = PalsAccountDialog.CMD_UNFRIEND;
					} else {
						return;
					}
						
				} else if (record.score == 3) {
					if (which == 0) {
						command = PalsAccountDialog.CMD_UNFRIEND;	
					} else {
						return;
					}
				} else {
					return;
				}
				
				showPalsDialog(command, record.name);
			default:
				break;
		}
	}
	
	@Override
	public void onLoadFinished(Loader<List<PalRecord>> loader, List<PalRecord> data) {

		FragmentActivity activity = getActivity();
		
		adapter.replaceItems(data);

		if (bitmapCache == null) {
			bitmapCache = new HashMap<Long, Bitmap>();
		}
		
	  	DisplayUtils.dpToPx(50.0f, loader.getContext());
		
		// Loads one sticker per record. A null bitmap is stored as well, and getView then falls
		// back to a rank icon.
		for (int i = 0; i < data.size(); i++) {
			PalRecord record = data.get(i);
			Bitmap bitmap = PalsHelper.loadStickerBitmap(activity, record.name, record.rank);
			bitmapCache.put(Long.valueOf(record.name), bitmap);
		}
		
		// The list should now be shown.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(false);
		// The adapter is created here, so the click, load and command callbacks that use it depend
		// on this method having run.
		adapter = new PalAdapter(getActivity());
		setListAdapter(adapter);

		// set the list shown or not.
		setListShown(false);

		if (Build.VERSION.SDK_INT < 5.0) {
			getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		getListView().setDividerHeight(0);
		getListView().setDivider(null);
		getListView().setItemsCanFocus(true);
		getListView().setSelector(R.drawable.ma_common_selector_bg);

		Bundle args = new Bundle();
		// The loader belongs to the activity's loader manager and can outlive this view. If one
		// with id 802 already exists, it is restarted so that this fragment gets fresh data;
		// otherwise a new one is created.
		if (getActivity().getSupportLoaderManager().getLoader(802) == null) {
			getActivity().getSupportLoaderManager().initLoader(802, args, this);
		} else {
			getActivity().getSupportLoaderManager().restartLoader(802, args, this);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		@SuppressWarnings("unused")
		Bundle args = getArguments();

		super.onCreate(savedInstanceState);
	}

	@Override
	public Loader<List<PalRecord>> onCreateLoader(int id, Bundle arg1) {
		return new FriendListLoader(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Destroys loader 802 in the activity's manager so it stops delivering results to this
		// fragment once the view is gone.
		DeviceUtils.destroyLoader(getActivity(), 802);

		super.onDestroyView();
	}

	@Override
	public void onLoaderReset(Loader<List<PalRecord>> arg0) {
		// A null list makes replaceItems just clear the rows.
		adapter.replaceItems(null);
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
		// Pushes are handled only while the fragment is resumed.
		unregisterActionReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		registerActionReceiver();
	}
	
	/**
	 * A static nested class, so it holds no reference to the fragment; row images come from the
	 * shared static bitmapCache.
	 */
	public static class PalAdapter extends ArrayAdapter<PalRecord> {
		private final LayoutInflater inflater;

		public PalAdapter(Context context) {
			super(context, R.layout.ma_pals_fragment0);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Clears first and then appends, so passing null leaves an empty list.
		 */
		public void replaceItems(List<PalRecord> data) {
			clear();
			if (data != null) {
				addAll(data);
			}
		}
		
		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final PalRecord record = getItem(position);
			View view = null;
			if (convertView == null) {
				view = inflater.inflate(R.layout.ma_pals_fragment0, parent, false);
			} else {
				view = convertView;
			}
			
			TextView alias = (TextView)view.findViewById(R.id.PalsFragment0UserAliasTextView);
			alias.setText(record.avatarUrl);
			
			TextView status = (TextView)view.findViewById(R.id.PalsFragment0StatusTextView);
			ImageView avatar = (ImageView)view.findViewById(R.id.PalsFragment0UserImageView);
			ImageView conversionImage = (ImageView)view.findViewById(R.id.PalsFragment0ConversionImageView);
			// Resets the message icon on every bind, because a recycled view may still show the
			// selector set for a score-2 row.
			conversionImage.setImageResource(R.drawable.ma_pals_btn_message);
			
			Bitmap bitmap = null;
			
			if (bitmapCache.containsKey(Long.valueOf(record.name))) {
				bitmap = bitmapCache.get(Long.valueOf(record.name));
			}

			// When no cached sticker exists, the image comes from the rank: 1 gives the outdoor
			// icon, 0 the amateur icon, and any other value the sports icon.
			if (bitmap == null) {
				if (record.rank == 1) {
					bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_fitness_level_outdoor);
				} else if (record.rank == 0) {
					bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_fitness_level_amature);
				} else {
					bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_fitness_level_sports);
				}
			}

			// Scales the image to a square 50 dp on each side, converted to pixels for the current
			// display.
			int imageSize = (int)DisplayUtils.dpToPx(50.0f, getContext());
			avatar.setImageBitmap(DeviceUtils.scaleBitmap(bitmap, imageSize, imageSize));
			
			status.setVisibility(View.VISIBLE);
			if (record.score == 4) {
				// 被邀請加好友，尚未確認
				status.setText(getContext().getString(R.string.ma_pals_friend_status3));
			} else if (record.score == 3) {
				// 確認加好友，待對方同意
				status.setText(getContext().getString(R.string.ma_pals_friend_status2));
			} else if (record.score == 2) {
				// 已加好友
				status.setText(getContext().getString(R.string.ma_pals_friend_status1));
				conversionImage.setImageResource(R.drawable.ma_pals_selector);
			}

			return view;
		}
	}

	/**
	 * Failed results change nothing. A successful accept turns a score-4 row into score 2 (friend)
	 * in place. A successful unfriend removes a score-3 or score-4 row and its cached bitmap. In
	 * both cases extra must be the record's name as a String.
	 */
	@Override
	public void onCommandResult(int command, int result, Object extra) {
		boolean needUpdateAdapter = false;
		if (command == PalsAccountDialog.CMD_ACCEPT_FRIEND) {
			
			if (result != PalsAccountDialog.RESULT_SUCCESS) {
				return;
			}
			needUpdateAdapter = true;
			
			String name = (String)extra;
			PalRecord record = findItemByName(name);
			// Only a pending invitation (score 4) becomes a friend; rows with any other score keep
			// their state.
			if (record != null && record.score == 4) {
				record.score = 2;
			}
			
		} else if (command == PalsAccountDialog.CMD_UNFRIEND) {
			
			if (result != PalsAccountDialog.RESULT_SUCCESS) {
				return;
			}
			needUpdateAdapter = true;
			
			String name = (String)extra;
			PalRecord record = findItemByName(name);
			if (record != null && (record.score == 3 || record.score == 4)) {
				// The cache key is parsed from the name in the same way as in onLoadFinished, so
				// the lookup hits the entry that was stored for this row.
				if (bitmapCache.containsKey(Long.valueOf(record.name))) {
					bitmapCache.remove(Long.valueOf(record.name));
				}
				adapter.remove(record);
			}
		}
		
		if (needUpdateAdapter) {
			adapter.notifyDataSetChanged();
		}
	}
}
