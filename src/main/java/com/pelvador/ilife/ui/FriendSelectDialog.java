/*
 * Lets the user tick friends to share with, out of the names passed to newInstance. onCreateDialog
 * looks each name up in FriendCache, keeps those whose sharingPermission has bit 2 set, loads
 * their sticker bitmaps and lists them in an inflated layout; friendIndex maps each shown row back
 * to its position in the full name list. Row taps flip flags in the checked array, which stays as
 * long as the full list. OK passes that array to the host, while Cancel reports only the id. If no
 * friend qualifies, the dialog shows a toast and closes itself when shown.
 */
package com.pelvador.ilife.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.pals.FriendCache;
import com.pelvador.ilife.ui.pals.FriendItem;
import com.pelvador.ilife.ui.pals.PalsHelper;
import com.pelvador.ilife.util.DisplayUtils;

import java.util.ArrayList;

public class FriendSelectDialog extends DialogFragment
{
	private static final String TAG = FriendSelectDialog.class.getSimpleName();
	
	private AlertDialog dialog;
	private View customView;
	private int id;
	/**
	 * One flag per entry of fbIds, not per shown row; the adapter holds this same array, so
	 * toggles made in the list are what onSaveInstanceState writes out.
	 */
	private boolean[] checked;
	private ArrayList<String> fbIds;
	FriendAdapter adapter;
	ArrayList<FriendItem> friends;
	/**
	 * Maps a row position to an fbIds position. For example, with names A, B and C where only A
	 * and C pass the check, friendIndex is [0, 2] and the second row toggles checked[2].
	 */
	ArrayList<Integer> friendIndex;
	
	/*----------------public interface start----------------*/
	public static interface FriendSelectCallback
	{
		public abstract void onCancelled(int id);
		/**
		 * Receives the full flag array, including entries for names that were not shown, so its
		 * indices match the name list given to newInstance.
		 */
		public abstract void onConfirmed(int id, boolean[] checked);
	}
	/*----------------public interface end----------------*/

	private void notifyCancelled()
	{
		// The activity is checked only when the parent fragment does not implement
		// FriendSelectCallback, so at most one host is told.
		Object fragment = null;
		boolean include_value = false;
		
		// call fragment if given
		fragment = getParentFragment();
		if  (fragment instanceof FriendSelectCallback)
			include_value = true;
		else
			fragment = getActivity();
		if (fragment instanceof FriendSelectCallback)
			include_value = true;
		
		if (include_value == true)
			((FriendSelectCallback)fragment).onCancelled(id);
	}
	
	/**
	 * Uses the same fragment-then-activity order as notifyCancelled and reads the flags from the
	 * adapter at the moment OK is pressed.
	 */
	private void notifyConfirmed()
	{
		// call fragment if given
		Fragment fragment = getParentFragment();
		if (fragment instanceof FriendSelectCallback)
		{
			((FriendSelectCallback)fragment).onConfirmed(id, adapter.getChecked());
		}
		// call parent activity if given
		else {
			FragmentActivity activity = getActivity();
			if (activity instanceof FriendSelectCallback) {
				((FriendSelectCallback) activity).onConfirmed(id,
						adapter.getChecked());
			}
		}
	}

	public FriendSelectDialog()
	{
		
	}
	
	/**
	 * The flags are copied element by element into a fresh array before being stored, so the
	 * caller's own array is not the one put in the arguments. checked needs an entry for every
	 * name in namelist, since toggle indexes it by name position.
	 */
	public static FriendSelectDialog newInstance(int id, boolean[] checked, ArrayList<String> namelist)
	{
		final FriendSelectDialog frag = new FriendSelectDialog();
		final Bundle args = new Bundle();
		args.putInt("m_id", id);
		boolean[] clone = new boolean[checked.length];
		for (int i = 0; i < checked.length; i++) {
			clone[i] = checked[i];
		}
		args.putBooleanArray("m_defIndex", clone);
		args.putStringArrayList("m_fbIds", namelist);
		frag.setArguments(args);
		return frag;
	}
	
	/* Override of Fragment */
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity act)
	{
		super.onAttach(act);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// determine default selection 
		final FragmentActivity activity = getActivity();
		checked = getArguments().getBooleanArray("m_defIndex");
		fbIds = getArguments().getStringArrayList("m_fbIds");
		id = getArguments().getInt("m_id");
		
		// onSaveInstanceState writes back the same three values, so ticks made before the fragment
		// was recreated replace the starting flags.
		if (savedInstanceState != null)
		{
			checked = savedInstanceState.getBooleanArray("m_defIndex");
			fbIds = savedInstanceState.getStringArrayList("m_fbIds");
			id = savedInstanceState.getInt("m_id");
		}
		
		// keep only friends whose sharing permission has flag 2 set
		friends = new ArrayList<FriendItem>();
		friendIndex = new ArrayList<Integer>();
		FriendCache cache = FriendCache.load(getActivity());
		for (int i = 0; i < fbIds.size(); i++)
		{
			FriendItem friend = cache.findByName(fbIds.get(i));
			// Names missing from the cache are dropped in the same way as names without the
			// permission bit.
			if (friend != null && ((friend.sharingPermission & 2) == 2))
			{
				friends.add(friend);
				friendIndex.add(i);
			}
		}
		
		// collect data for adapter
		String[] names = new String[friends.size()];
		Bitmap[] stickers = new Bitmap[friends.size()];
		// checked stays indexed by position in fbIds; friendIndex maps each shown row to that
		// position, so skipped friends do not shift the flags.
		for (int i = 0; i < friends.size(); i++)
		{
			FriendItem friend = friends.get(i);
			names[i] = friend.userName;
			stickers[i] = PalsHelper.loadStickerBitmap(getActivity(), friend.userId, friend.gender);
		}
		
		// create dialog
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.share_with_title)
			.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					notifyConfirmed();
				}
			})
			.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					notifyCancelled();
				}
			})
			.create();
		// With no qualifying friend the dialog still opens, then shows the toast and dismisses
		// itself right away; no callback is sent in that case.
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				if (friends.size() <= 0)
				{
					Toast.makeText(getActivity(), getActivity().getString(R.string.plese_became_pal), Toast.LENGTH_LONG).show();
					FriendSelectDialog.this.dialog.dismiss();
				}
			}
		});
		
		// define view
		LayoutInflater inflater = getActivity().getLayoutInflater();
		customView = inflater.inflate(R.layout.friend_choice, null);
		// adapter must be assigned before any tap or OK press, since the item listener, toggle and
		// notifyConfirmed all read this field.
		adapter = new FriendAdapter(activity, checked, names, stickers);
		ListView list = (ListView)customView.findViewById(R.id.list);
		list.setAdapter(adapter);
		if (Build.VERSION.SDK_INT < 5.0)
		{
			list.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		list.setSelector(R.drawable.bg_list_selector);
		list.setDivider(null);
		list.setDividerHeight(0);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Taps only flip the flag; the dialog stays open until OK or Cancel.
				adapter.toggle(position);
			}
		});
		dialog.setView(customView);
		this.dialog = dialog;
		dialog.getWindow().getAttributes().windowAnimations= android.R.style.Animation_Translucent;
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The list is found again through customView, which onCreateDialog inflated, and then
		// handed to DisplayUtils.releaseListView.
		ListView list = (ListView)customView.findViewById(R.id.list);
		DisplayUtils.releaseListView(list);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putBooleanArray("m_defIndex", checked);
		outState.putStringArrayList("m_fbIds", fbIds);
		outState.putInt("m_id", id);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	/* private class */
	
	private class FriendAdapter extends BaseAdapter
	{
		private Context context;
		private LayoutInflater inflater;
		private boolean[] checked;
		private String[] names;
		private Bitmap[] bitmaps;
		
		public FriendAdapter(Context context, boolean[] checked, String[] names, Bitmap[] stickers)
		{
			super();
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.checked = checked;
			this.names = names;
			this.bitmaps = stickers;
		}
		
		public boolean[] getChecked()
		{
			return checked;
		}
		
		/**
		 * Converts the row position through friendIndex before flipping the flag, then refreshes
		 * through the outer adapter field, which holds this same adapter.
		 */
		public void toggle(int position)
		{
			int index = friendIndex.get(position);
			checked[index] = !checked[index];
			adapter.notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			if (names == null)
				return 0;
			return names.length;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Names and bitmaps are read by row position, while the check state is looked up through
		 * friendIndex in the full-length flag array.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				view = inflater.inflate(R.layout.friend_choice_item, null, false);
			}
			
			// define content
			((ImageView)view.findViewById(R.id.sticker)).setImageBitmap(bitmaps[position]);
			((TextView)view.findViewById(R.id.name)).setText(names[position]);
			((CheckedTextView)view.findViewById(R.id.friend_checked)).setChecked(checked[friendIndex.get(position)]);
			
			return view;
		}
	}
}
