/*
 * Offers the weather types named in the weather_item array, with icons from weather_item_icon, as
 * a single-choice list, and reports the chosen type number to the host. Types start at 1 and map
 * to list rows as type minus 1. onCreateDialog derives selectedIndex from the type argument or the
 * saved index; a row tap converts the row back to a type through typeForIndex, notifies and
 * dismisses. Notifications go to the parent fragment and also to the activity whenever each
 * implements WeatherTypeCallback, so both may be called for one event.
 */
package com.pelvador.ilife.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilife.R;
import com.pelvador.ilife.util.DisplayUtils;

public class WeatherTypeDialog extends DialogFragment
{
	private static final String TAG = WeatherTypeDialog.class.getSimpleName();
	
	private AlertDialog dialog;
	private String title;
	/**
	 * Type number, starting at 1, that onSelected reports; its row is the type minus 1.
	 */
	private int	weatherType = 0;
	/**
	 * Row that shows the check mark; after a tap it equals weatherType minus 1.
	 */
	private int selectedIndex = 0;
	private String[] typeNames;
	private int[] typeIcons;
	
	public static interface WeatherTypeCallback
	{
		public abstract void onCancelled();
		public abstract void onSelected(int type);
	}
	
	private void notifyCancelled()
	{
		// call fragment if given
		Fragment fragment = getParentFragment();
		if (fragment instanceof WeatherTypeCallback)
		{
			((WeatherTypeCallback)fragment).onCancelled();
		}
		// call parent activity if given
		FragmentActivity activity = getActivity();
		if (activity instanceof WeatherTypeCallback)
		{
			((WeatherTypeCallback)activity).onCancelled();
		}
	}
	
	private void notifySelected()
	{
		// call fragment if given
		Fragment fragment = getParentFragment();
		if (fragment instanceof WeatherTypeCallback)
		{
			((WeatherTypeCallback)fragment).onSelected(weatherType);
		}
		// call parent activity if given
		FragmentActivity activity = getActivity();
		if (activity instanceof WeatherTypeCallback)
		{
			((WeatherTypeCallback)activity).onSelected(weatherType);
		}
	}
	
	/**
	 * Rows 0 to 19 give types 1 to 20, so row 4 gives type 5; any other row gives 0, so an entry
	 * past the twentieth in the arrays would report type 0.
	 */
	private int typeForIndex(int index)
	{
		switch (index)
		{
			case 0: return 1;
			case 1: return 2;
			case 2: return 3;
			case 3: return 4;
			case 4: return 5;
			case 5: return 6;
			case 6: return 7;
			case 7: return 8;
			case 8: return 9;
			case 9: return 10;
			case 10: return 11;
			case 11: return 12;
			case 12: return 13;
			case 13: return 14;
			case 14: return 15;
			case 15: return 16;
			case 16: return 17;
			case 17: return 18;
			case 18: return 19;
			case 19: return 20;
		}
		return 0;
	}
	
	public WeatherTypeDialog()
	{
		
	}
	
	/**
	 * type is the 1-based weather type to pre-check; a type of 0 leaves selectedIndex at -1, so no
	 * row starts checked.
	 */
	public static WeatherTypeDialog newInstance(String title, int type)
	{
		final WeatherTypeDialog frag = new WeatherTypeDialog();
		final Bundle args = new Bundle();
		args.putString("title", title);
		args.putInt("weatherType", type);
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
		weatherType = getArguments().getInt("weatherType");
		title = getArguments().getString("title");
		
		// onSaveInstanceState writes the selected index under "m_defIndex", so the type is
		// restored from it as index + 1.
		if (savedInstanceState != null)
		{
			// The default of weatherType - 1 makes a missing key keep the argument's type: type 5
			// gives a default of 4, which turns back into 5.
			weatherType = savedInstanceState.getInt("m_defIndex", weatherType - 1) + 1;
		}
		
		// set data for adapter
		selectedIndex = weatherType-1; // index are 0 based, weather type start from 1
		// Names and icons come from two parallel resource arrays, and row i uses entry i of each,
		// so both arrays need the same length and order.
		typeNames = getResources().getStringArray(R.array.weather_item);
		TypedArray icons = getResources().obtainTypedArray(R.array.weather_item_icon);
		typeIcons = new int[icons.length()];
		// Each icon entry is read as a resource id, giving 0 for an entry that is not a resource.
		for (int i = 0; i < icons.length(); i++)
		{
			typeIcons[i] = icons.getResourceId(i, 0);
		}
		final WeatherTypeAdapter adapter = new WeatherTypeAdapter(activity, typeNames, typeIcons);
		
		// create dialog
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(title)
			.setAdapter(adapter, null)
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					notifyCancelled();
				}
			})
			.create();
		
		
		// keep track of list selector appearance
		final ListView list = dialog.getListView();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// update checked item
				weatherType = typeForIndex(position);
				selectedIndex = position;
				adapter.notifyDataSetChanged();
				
				notifySelected();
				dismiss();
			}
		});
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				// Positions the list at the checked row when the dialog appears.
				list.setSelection(selectedIndex);
			}
		});
		// This fires for every key event, so onCancelled is reported only for the up of the back
		// key. Returning false leaves normal handling, such as back dismissing the dialog, in place.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int key, KeyEvent event)
			{
				if (key == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
				{
					notifyCancelled();
				}
				return false;
			}
		});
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
		// Hands the AlertDialog's own list to DisplayUtils.releaseListView on each pause.
		ListView list = dialog.getListView();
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
		// The title and type are not saved because they come back from the arguments; only the
		// tapped row is saved.
		outState.putInt("m_defIndex", selectedIndex);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	/* private class */
	
	private class WeatherTypeAdapter extends BaseAdapter
	{
		private Context context;
		private LayoutInflater inflater;
		private String[] names;
		private int[] icons;
		
		public WeatherTypeAdapter(Context context, String[] names, int[] icons)
		{
			super();
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.names = names;
			this.icons = icons;
		}

		@Override
		public int getCount()
		{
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
		 * Reads the outer selectedIndex, so after notifyDataSetChanged only the row at that index
		 * is checked; the icon is hidden only when no icon array is set.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				view = inflater.inflate(R.layout.choice_item, null);
			}
			
			// populate fields
			((TextView)view.findViewById(R.id.text1)).setText(names[position]);
			ImageView icon = ((ImageView)view.findViewById(R.id.icon));
			if (icons != null)
			{
				icon.setImageResource(icons[position]);
			}
			else
			{
				icon.setVisibility(View.GONE);
			}
			((CheckedTextView)view.findViewById(R.id.checked)).setChecked(position == selectedIndex);
			
			return view;
		}
	}
}
