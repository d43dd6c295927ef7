/*
 * Shows a single-choice list in an AlertDialog, built from a title, row titles, optional icon
 * resources and a starting index that newInstance passes in the argument Bundle. onCreateDialog
 * reads those arguments, lets a saved index override the starting one, and wires the list, the
 * Cancel button and the back key to the two ChoiceCallback methods. A row tap stores its position
 * in selectedIndex, redraws the check marks, reports the position and dismisses the dialog. The
 * callback goes to the parent fragment when it implements ChoiceCallback, otherwise to the hosting
 * activity when that does, and to nobody otherwise.
 */
package com.pelvador.ilife.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilife.R;
import com.pelvador.ilife.util.DisplayUtils;

public class ChoiceDialog extends DialogFragment
{
	private static final String TAG = ChoiceDialog.class.getSimpleName();
	
	private AlertDialog dialog;
	private View customView;
	private int id;
	private String title;
	private int[] icons;
	private String[] titles;
	/**
	 * Row that carries the check mark; it starts from the "m_defIndex" argument or the saved state
	 * and is replaced by whichever row is tapped.
	 */
	private int selectedIndex = 0;
	
	/*----------------public interface start----------------*/
	public static interface ChoiceCallback
	{
		/**
		 * id is the dialogid given to newInstance, so one host can tell several of these dialogs
		 * apart.
		 */
		public abstract void onCancelled(int id);
		public abstract void onSelected(int id, int selectedIndex);
	}
	/*----------------public interface end----------------*/

	private void prepareShow()
	{
	}
	
	/**
	 * Looks in the parent fragment first and falls back to the activity only when the fragment
	 * does not implement ChoiceCallback, so at most one host gets onCancelled.
	 */
	private void notifyCancelled()
	{
		Object fragment = null;
		boolean bCallback = false;
		
		// call fragment if given
		fragment = getParentFragment();
		if (fragment instanceof ChoiceCallback)
			bCallback = true;
		else
			fragment = getActivity();
		if (fragment instanceof ChoiceCallback)
			bCallback = true;
		
		if (bCallback == true)
		{
			((ChoiceCallback)fragment).onCancelled(id);
		}
	}
	
	/**
	 * Uses the same lookup as notifyCancelled; the index passed on is selectedIndex, which the
	 * item click listener sets before calling this.
	 */
	private void notifySelected()
	{
		Object fragment = null;
		boolean bCallback = false;
		
		// call fragment if given
		fragment = getParentFragment();
		if (fragment instanceof ChoiceCallback)
			bCallback = true;
		else
			fragment = getActivity();
		if (fragment instanceof ChoiceCallback)
			bCallback = true;
		
		if (bCallback == true)
		{
			((ChoiceCallback)fragment).onSelected(id, selectedIndex);
		}
	}
	
	public ChoiceDialog()
	{
		
	}

	/**
	 * Packs everything into arguments so the framework can rebuild the fragment through the empty
	 * constructor. The "m_iconList" key is written only when icons is non-null; in that case
	 * onCreateDialog reads null and the adapter hides each row's icon. titles must not be null,
	 * since the adapter's getCount reads its length.
	 */
	public static ChoiceDialog newInstance(int dialogid, int index, String title, int[] icons, String[] titles)
	{
		final ChoiceDialog frag = new ChoiceDialog();
		final Bundle args = new Bundle();
		args.putInt("m_id", dialogid);
		args.putInt("m_defIndex", index);
		if (icons != null)
		{
			args.putIntArray("m_iconList", icons);
		}
		String[] listTtitles = titles;
		args.putStringArray("m_titleList", listTtitles);
		args.putString("m_title", title);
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
		selectedIndex = getArguments().getInt("m_defIndex");
		titles = getArguments().getStringArray("m_titleList");
		icons = getArguments().getIntArray("m_iconList");
		title = getArguments().getString("m_title");
		id = getArguments().getInt("m_id");

		// A saved "m_defIndex" is the index the user last tapped, so after a recreation it wins
		// over the starting index from the arguments.
		if (savedInstanceState != null)
		{
			selectedIndex = savedInstanceState.getInt("m_defIndex");
		}

		final ChoiceAdapter adapter = new ChoiceAdapter(activity, titles, icons);
		
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setAdapter(adapter, null)
				.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
						{
					@Override
					public void onClick(DialogInterface int1, int int2) {
						notifyCancelled();
					}
				}).create();
		
		
		if (title != null && title.length() > 0)
		{
			dialog.setTitle(title);
		}
		
		// keep track of list selector appearance
		final ListView list = dialog.getListView();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// update checked item
				selectedIndex = position;
				// selectedIndex is set before notifySelected reads it, so tapping the third row
				// reports 2; the redraw moves the check mark to that row before the dialog is
				// dismissed.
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
				// Runs when the dialog is shown: it jumps to the checked row and then scrolls so
				// that row is in view.
				prepareShow();
				list.setSelection(selectedIndex);
				list.smoothScrollToPosition(selectedIndex);
			}
		});
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface int1, int keyCode, KeyEvent int2) {
				// Only the back key reports cancellation, and only once, on key up.
				if (keyCode == KeyEvent.KEYCODE_BACK && int2.getAction() == KeyEvent.ACTION_UP)
					notifyCancelled();
				return false;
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
		// Saved under the same key as the argument, so onCreateDialog reads the tapped index back
		// after the fragment is recreated.
		outState.putInt("m_defIndex", selectedIndex);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	/* private class */
	private class ChoiceAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private String[] titles;
		private int[] icons;

		public ChoiceAdapter(Context context, String[] titles, int[] icons) {
			super();
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.titles = titles;
			this.icons = icons;
		}

		@Override
		public int getCount() {
			// The row count follows the titles array; icons, when given, is read at the same
			// positions, so it needs at least as many entries.
			return titles.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when one is given. Each row is checked only when its position equals
		 * the outer selectedIndex, so after notifyDataSetChanged only that row shows the mark.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.choice_item, null);
			}

			// populate fields
			((TextView) view.findViewById(R.id.text1))
					.setText(titles[position]);
			ImageView icon = ((ImageView) view.findViewById(R.id.icon));
			if (icons != null) {
				icon.setImageResource(icons[position]);
			} else {
				icon.setVisibility(View.GONE);
			}
			((CheckedTextView) view.findViewById(R.id.checked))
					.setChecked(position == selectedIndex);

			return view;
		}
	}
}
