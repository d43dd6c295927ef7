/*
 * Shows a single-choice list of activity types. Row 0 is the fixed add-activity-type entry; the
 * remaining rows are custom items from CustomItemStore, outdoor or indoor according to the
 * isOutdoor argument. Tapping row 0 asks the listener to add a new type. Tapping another row saves
 * it as the selected item and reports its label, and OK does the same for the row currently marked
 * selected. Custom rows show a remove control that deletes the item from the store and rebuilds
 * labels and itemStates together. The listener is the parent fragment if it implements
 * ItemActionListener, otherwise the activity.
 */
package com.pelvador.ilife.ui.workout;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.log.Logger;

import com.pelvador.ilife.R;

public class WorkoutTypeDialog extends DialogFragment {
	private static final String LOG_TAG = WorkoutTypeDialog.class.getSimpleName();

	/**
	 * Implemented by the parent fragment or, failing that, by the activity.
	 */
	public interface ItemActionListener {
		void onItemSelected(String strActivity);

		void onAddNewRequested();
	}

	private boolean isOutdoor;
	private boolean isWorkout;

	private View contentView;
	private ItemAdapter adapter;
	private String[] labels;             // all items in type list

	private String[] baseLabels;        // base defined items in type list

	/**
	 * Kept the same length as labels and rebuilt together with it; the adapter reads it by row
	 * position.
	 */
	private int[] itemStates; // 0, undefined. 1, selected, 2, in "User" group

	/**
	 * Joins the base labels and the store's custom items for the current side. With one base label
	 * and three outdoor items the array has four entries, and custom item i lands at row 1 + i.
	 */
	private String[] buildLabels() {

		String[] baseItems = buildBaseLabels();
		int totalItem = baseItems.length + 0;

		CustomItemStore customItemStore = CustomItemStore.getInstance(getActivity());

		int customItemCount;
		if (isOutdoor)
			customItemCount = customItemStore.getOutdoorCount();
		else
			customItemCount = customItemStore.getIndoorCount();

		// A count of zero or less adds nothing, and the copy loop below then runs zero times.
		if (customItemCount > 0)
			totalItem += customItemCount;

		String[] labelList = new String[totalItem];
		for (int i = 0; i < baseItems.length; i++)
			labelList[i] = baseItems[i];
		for (int i = 0; i < customItemCount; i++) {
			String item;
			if (isOutdoor) {
				item = customItemStore.getOutdoorItem(i);
			} else {
				item = customItemStore.getIndoorItem(i);
			}
			labelList[baseItems.length + i] = item;
		}
		return labelList;

	}

	/**
	 * Rebuilds the labels to size the array, then marks each row: 1 for the stored selection,
	 * otherwise 0 for base rows and 2 for custom rows. baseLabels must be set before this runs.
	 */
	private int[] buildItemStates() {
		String[] labelList = buildLabels();
		int[] result = new int[labelList.length];

		int baseIdx = baseLabels.length;
		int selectedWorkout = CustomItemStore.getSelectedOutdoorIndex(getActivity(), isWorkout);
		int selectedActivity = CustomItemStore.getSelectedIndoorIndex(getActivity(), isWorkout);

		for (int i = 0; i < labelList.length; i++) {
			// && binds before ||, so each side pairs its flag with its own index. The stored index
			// is compared with i - 1: with one base label, a stored outdoor index of 0 marks row
			// 1, the first custom item. A selection match comes first, so a selected custom row
			// shows the radio but no remove control.
			if (isOutdoor && selectedWorkout == i - 1 || !isOutdoor && selectedActivity == i - 1) {
				result[i] = 1;
			} else if (i < baseIdx) {
				result[i] = 0;
			} else {
				result[i] = 2;
			}
		}
		return result;
	}

	private String[] buildBaseLabels() {
		return new String[]{getActivity().getResources().getString(R.string.add_activity_type)};
	}


	/**
	 * Binds labels to rows by position; getItem returns null, so callers work from the position
	 * and labels directly.
	 */
	private class ItemAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private String[] items;

		public ItemAdapter(Context context, String[] items) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}

		public void setItems(String[] items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			// Views are recycled, so each branch below resets what it touches instead of relying
			// on the freshly inflated state.
			if (view == null) {
				view = inflater.inflate(R.layout.item_list_item, null);
			}
			ViewGroup grpRemove = (ViewGroup) view.findViewById(R.id.grpRemove);
			// Rows in any state other than 2 hide grpRemove, so a recycled view does not keep
			// the visibility set for its earlier row.
			if (itemStates[pos] == 2) {
				grpRemove.setVisibility(View.VISIBLE);
				// The row position is kept in the tag, so the click deletes the row this view
				// shows at bind time.
				grpRemove.setTag(Integer.valueOf(pos));
				grpRemove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Integer index = (Integer) view.getTag();
						onDeleteItem(index);
					}
				});
			} else {
				grpRemove.setVisibility(View.GONE);
			}
			ImageView imvRadio = (ImageView) view.findViewById(R.id.imvRadio);
			if (itemStates[pos] == 1) {
				imvRadio.setImageResource(R.drawable.radio_on);
			} else {
				imvRadio.setImageResource(R.drawable.radio_off);
			}
			TextView text = (TextView) view.findViewById(R.id.textView);
			text.setText(items[pos]);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			// icons is only ever set to null, in onCreateDialog, so every row hides its icon.
			if (icons == null) {
				icon.setVisibility(View.GONE);
			} else {
				icon.setImageResource(icons[pos]);
			}

			return view;
		}
	}

	private AlertDialog dialog;


	private int[] icons;

	public static WorkoutTypeDialog newInstance(boolean isOutdoor, boolean isWorkout) {
		Logger.d(LOG_TAG, "newInstance isOutdoor = " + isOutdoor);
		WorkoutTypeDialog fragment = new WorkoutTypeDialog();
		Bundle args = new Bundle();
		args.putBoolean("isOutdoor", isOutdoor);
		args.putBoolean("isWorkout", isWorkout);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Tries the parent fragment first and falls back to the activity; nothing happens if neither
	 * implements the listener.
	 */
	private void onAddNewType() {
		Logger.d(LOG_TAG, "Add New Type");
		Fragment parentFrag = getParentFragment();
		if (parentFrag instanceof ItemActionListener) {
			((ItemActionListener) parentFrag).onAddNewRequested();
		} else {
			FragmentActivity parent = getActivity();
			if (parent instanceof ItemActionListener)
				((ItemActionListener) parent).onAddNewRequested();
		}

	}

	/**
	 * For a custom row, the store index is the row minus the base count: row 3 with one base label
	 * selects custom item 2. Base rows skip the store and only report their label.
	 */
	private void onEditDone(int index) {
		Logger.d(LOG_TAG, "editDone() idx = " + index);

		if (index >= baseLabels.length) {
			if (isOutdoor)
				CustomItemStore.selectOutdoorItem(getActivity(), index - baseLabels.length);
			else
				CustomItemStore.selectIndoorItem(getActivity(), index - baseLabels.length);
		}

		String strActivity = labels[index];

		Fragment parentFrag = getParentFragment();
		if (parentFrag instanceof ItemActionListener)
			((ItemActionListener) parentFrag).onItemSelected(strActivity);
		else if (getActivity() instanceof ItemActionListener)
			((ItemActionListener) getActivity()).onItemSelected(strActivity);
	}

	/**
	 * Returns the first row in state 1, or -1 when none is marked, in which case OK reports
	 * nothing.
	 */
	private int findSelectedIndex() {
		for (int i = 0; i < itemStates.length; i++) {
			if (itemStates[i] == 1)
				return i;
		}
		return -1;
	}

	/**
	 * Converts the row to a store index (row 2 gives custom item 1) and removes it. It then
	 * rebuilds labels and states together, so the adapter's items and itemStates keep the same
	 * length.
	 */
	private void onDeleteItem(int index) {
		int customIndex = index - baseLabels.length;
		if (isOutdoor) {
			CustomItemStore.removeOutdoorItem(getActivity(), customIndex);
		} else {
			CustomItemStore.removeIndoorItem(getActivity(), customIndex);
		}

		labels = buildLabels();
		itemStates = buildItemStates();
		adapter.setItems(labels);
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
		FragmentActivity context = getActivity();

		// Requires the arguments bundle that newInstance sets.
		isOutdoor = getArguments().getBoolean("isOutdoor");
		isWorkout = getArguments().getBoolean("isWorkout");

		labels = buildLabels();
		// baseLabels must be set before buildItemStates, which reads its length; buildLabels
		// builds its own base list and does not need it.
		baseLabels = buildBaseLabels();
		itemStates = buildItemStates();
		icons = null;

		if (savedInstanceState != null) {
			// Restore saved state.
			isOutdoor = savedInstanceState.getBoolean("isOutdoor");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.title_type).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				int selectedIndex = findSelectedIndex();
				if (selectedIndex != -1)
					onEditDone(selectedIndex);
			}
		});
		dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dlg) {
			}
		});

		contentView = getActivity().getLayoutInflater().inflate(R.layout.item_list_dialog, null);
		adapter = new ItemAdapter(context, labels);

		ListView list = (ListView) contentView.findViewById(R.id.lstItems);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

				// clear selection
				adapter.notifyDataSetChanged();

				// Row 0 is the add entry; any other row counts as a pick and is saved at once,
				// without waiting for OK. Either way the dialog closes.
				if (pos == 0) {
					// open add new, its id is 0
					onAddNewType();
				} else {
					onEditDone(pos);
				}
				dismiss();
			}

		});
		list.setSelector(R.drawable.menu_item_bk_color_selector);

		dialog.setView(contentView);

		this.dialog = dialog;
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface di) {
		super.onDismiss(di);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only isOutdoor is saved; the lists are rebuilt from CustomItemStore each time the dialog
		// is created.
		outState.putBoolean("isOutdoor", isOutdoor);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
