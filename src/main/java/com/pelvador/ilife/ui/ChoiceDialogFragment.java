/*
 * Shows a single-choice list dialog built from a title, an array of row titles and optional icon
 * resources, and reports the outcome to whichever of the parent fragment or host activity
 * implements SelectionCallback. Callers create it through one of the static factories, which pack
 * every setting into the arguments bundle. onCreateDialog reads those settings back, lets a
 * saved-instance bundle override them, and wraps CheckableItemAdapter in an AlertDialog. Tapping a
 * row reports its index and dismisses the dialog, and the optional negative button reports a
 * cancel. onSaveInstanceState writes the same keys, so a recreated dialog restores the same
 * settings.
 */
package com.pelvador.ilife.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilife.R;
import com.pelvador.ilife.util.DisplayUtils;

public class ChoiceDialogFragment extends DialogFragment {
	private static final String	tag	= ChoiceDialogFragment.class.getSimpleName();

	/**
	 * Assigned at the end of onCreateDialog and read in onPause, so onPause depends on the dialog
	 * having been created first.
	 */
	private AlertDialog	dialog;

	/**
	 * Echoed back unchanged in both callbacks, together with userData, so one listener can tell
	 * several of these dialogs apart.
	 */
	private int		requestId;
	private String	title, userData;
	private String[] titles;
	private int[]	icons;
	/**
	 * Filled from the m_cancelButton argument; when true, onCreateDialog adds a Cancel button that
	 * reports onSelectionCancelled.
	 */
	private boolean cancelable = false;
	private boolean	hasCheckBox = false;
	/**
	 * -1 means no preselected row; both the adapter and the show listener test for -1 before using
	 * it.
	 */
	private int     defaultIndex = -1;

	private View	customView;

	/**
	 * Implemented by the parent fragment or the host activity; the parent fragment is checked
	 * first.
	 */
	public static interface SelectionCallback {
		public void onSelectionItemChosen(int requestId, int itemIndex, String userData);
		public void onSelectionCancelled(int requestId, String userdata);
	}


	/**
	 * Inner class for managing the adapter.
	 */
	private class CheckableItemAdapter extends BaseAdapter {
		private Context			context;
		private LayoutInflater	inflater;

		private String[]		titles;

		/**
		 * Reads icons, hasCheckBox and defaultIndex from the outer fragment each time a row is
		 * bound, so these fields must be set before the list first draws.
		 */
		public CheckableItemAdapter(Context context, String[] titles) {
			this.context  = context;
			inflater      = LayoutInflater.from(context);
			this.titles   = titles;
		}


		public int getCount() {
			return titles.length;
		}

		/**
		 * Rows are addressed purely by position: there is no item object, and the id is the
		 * position itself.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is, so every view it shows is set again below rather
			// than relying on the inflated defaults.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.list_simpletext_icon_checkbox, null);

			((TextView)convertView.findViewById(R.id.text_simple_text)).setText(titles[position]);

			ImageView	imageIcon = (ImageView)convertView.findViewById(R.id.icon);

			// With icons present, the array needs at least as many entries as titles, because it
			// is indexed by the same position.
			if (icons == null)
				imageIcon.setVisibility(View.GONE);
			else
				imageIcon.setImageResource(icons[position]);

			CheckedTextView	box = (CheckedTextView)convertView.findViewById(R.id.check_simple_text);

			box.setVisibility(hasCheckBox ? View.VISIBLE : View.GONE);

			// Only the row at defaultIndex is checked; for example, defaultIndex 2 checks row 2
			// and unchecks every other row. With -1 the check state is left untouched.
			if (hasCheckBox && defaultIndex != -1)
			    box.setChecked(defaultIndex == position);
			return convertView;
		}
	}


	/**
	 * Prefers the parent fragment and falls back to the activity only when the parent is not a
	 * SelectionCallback; if neither implements it, the cancel goes unreported.
	 */
	private void notifyParentOnCancel() {
		Object parent = getParentFragment();

		if (parent instanceof SelectionCallback) {
			SelectionCallback callback = (SelectionCallback)parent;

			callback.onSelectionCancelled(requestId, userData);
		} else {
			parent = getActivity();

			if (parent instanceof SelectionCallback) {
				SelectionCallback callback = (SelectionCallback)parent;

				callback.onSelectionCancelled(requestId, userData);
			}
		}
	}

	/**
	 * Same lookup order as notifyParentOnCancel, passing the tapped row index and the stored
	 * userData.
	 */
	private void notifyParentOnSelect(int index) {
		Object parent = getParentFragment();

		if (parent instanceof SelectionCallback) {
			SelectionCallback callback = (SelectionCallback)parent;

			callback.onSelectionItemChosen(requestId, index, userData);
		} else {
			parent = getActivity();

			if (parent instanceof SelectionCallback) {
				SelectionCallback callback = (SelectionCallback)parent;

				callback.onSelectionItemChosen(requestId, index, userData);
			}

		}
	}


	/**
	 * Class Constructor.
	 */
	public ChoiceDialogFragment() {
		super();
	}

	// *************************************
	// DialogFragment Extension
	// *************************************

	public static ChoiceDialogFragment newInstance(int requestID, String title, String[] titles, int[] icons, boolean withCancelButton) {
		// Stores an empty userData and a default index of -1; m_bHasCheckBox is not stored, so
		// onCreateDialog reads false for it.
		ChoiceDialogFragment	fragment = new ChoiceDialogFragment();

		Bundle	args = new Bundle();
		args.putString("m_title", title);
		args.putInt("m_id", requestID);
		args.putStringArray("m_titleList", titles);
		args.putIntArray("m_iconList", icons);
		args.putBoolean("m_cancelButton", withCancelButton);
		args.putString("m_userData", "");
		args.putInt("m_defSelIdx", -1);

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Same as newInstance, but keeps the caller's userdata so it is passed back in the callbacks.
	 */
	public static ChoiceDialogFragment newInstanceWithData(int requestID, String title, String[] titles, int[] icons, boolean withCancelButton, String userdata) {
		ChoiceDialogFragment    fragment = new ChoiceDialogFragment();

		Bundle	args = new Bundle();
		args.putString("m_title", title);
		args.putInt("m_id", requestID);
		args.putStringArray("m_titleList", titles);
		args.putIntArray("m_iconList", icons);
		args.putBoolean("m_cancelButton", withCancelButton);
		args.putString("m_userData", userdata);
		args.putInt("m_defSelIdx", -1);

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * The only factory that stores a check-box flag and a real default index.
	 */
	public static ChoiceDialogFragment newInstanceWithCheckBox(int requestID,
	                                                           String title,
	                                                           String[] titles,
	                                                           int[] icons,
	                                                           boolean withCancelButton,
	                                                           String userdata,
	                                                           boolean bCheckBox,
	                                                           int defaultSelIdx) {
		ChoiceDialogFragment	fragment = new ChoiceDialogFragment();

		Bundle	args = new Bundle();
		args.putString("m_title", title);
		args.putInt("m_id", requestID);
		args.putStringArray("m_titleList", titles);
		args.putIntArray("m_iconList", icons);
		args.putBoolean("m_cancelButton", withCancelButton);
		args.putBoolean("m_bHasCheckBox", bCheckBox);
		args.putString("m_userData", userdata);
		args.putInt("m_defSelIdx", defaultSelIdx);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final FragmentActivity	        activity = getActivity();

		// The arguments supply the starting values; the saved-state branch below replaces all of
		// them after a recreation.
		title   = getArguments().getString("m_title");
		titles  = getArguments().getStringArray("m_titleList");
		icons   = getArguments().getIntArray("m_iconList");
		requestId = getArguments().getInt("m_id");
		userData = getArguments().getString("m_userData");
		cancelable = getArguments().getBoolean("m_cancelButton");
		hasCheckBox = getArguments().getBoolean("m_bHasCheckBox");
		defaultIndex = getArguments().getInt("m_defSelIdx");

		if (savedInstanceState != null) {
			title = savedInstanceState.getString("m_title");
			titles = savedInstanceState.getStringArray("m_titleList");
			icons = savedInstanceState.getIntArray("m_iconList");
			requestId = savedInstanceState.getInt("m_id");
			cancelable = savedInstanceState.getBoolean("m_cancelButton");
			hasCheckBox = savedInstanceState.getBoolean("m_bHasCheckBox");
			userData = savedInstanceState.getString("m_userData");
			defaultIndex = savedInstanceState.getInt("m_defSelIdx");
		}

		final CheckableItemAdapter  adapter = new CheckableItemAdapter(activity, titles);

		// No click listener is given to the builder. Clicks are handled by the OnItemClickListener
		// set on the list view after create(), which returns the list.
		AlertDialog				alertDialog = new AlertDialog.Builder(activity)
																													.setAdapter(adapter, null)
																													.create();

		if (title != null)
			alertDialog.setTitle(title);

		if (cancelable)
			alertDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					notifyParentOnCancel();
				}
			});

		// getListView returns the list because an adapter was set on the builder.
		final ListView list = alertDialog.getListView();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Redraws the rows, then notifies the listener, then dismisses, so the listener
				// runs while the fragment is still attached.
				adapter.notifyDataSetChanged();

				notifyParentOnSelect(position);

				dismiss();
			}
		});

		list.setSelector(R.drawable.list_item_selector);

		// Scrolling has to wait until the dialog is shown. For example, with defaultIndex 7 the
		// list scrolls so that row 7 is in view.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				//Pre set the defualt selected item.
                if (defaultIndex != -1)
                    list.setSelection(defaultIndex);
			}
		});

		alertDialog.setView(customView);

		dialog = alertDialog;

		return alertDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onPause() {
		super.onPause();

        // Uses the dialog stored by onCreateDialog to reach its list view.
        DisplayUtils.resetListView(dialog.getListView());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Each value goes under the same key used in the arguments, so the saved-state branch in
		// onCreateDialog reads it back.
		savedInstanceState.putString("m_title", title);
		savedInstanceState.putStringArray("m_titleList", titles);
		savedInstanceState.putIntArray("m_iconList", icons);
		savedInstanceState.putInt("m_id", requestId);
		savedInstanceState.putBoolean("m_cancelButton", cancelable);
		savedInstanceState.putBoolean("m_bHasCheckBox", hasCheckBox);
		savedInstanceState.putString("m_userData", userData);
		savedInstanceState.putInt("m_defSelIdx", defaultIndex);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}

// end of file
