/*
 * Shows a checklist of days in a dialog and builds a repeat bit mask from the ticked entries,
 * reporting it to a listener that is the parent fragment when it implements RepeatPickerListener,
 * else the activity. The list position picks the bit from dayMasks; taps toggle that bit in
 * repeatMask, and RepeatAdapter redraws each row's tick from the same field. The OK button is
 * disabled whenever the mask equals AlarmItem.REPEAT_NONE. The mask comes from the arguments, is
 * replaced by saved state if present, and is saved again on recreation.
 */
package com.pelvador.ilife.ui.dialog;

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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelvador.ilib.AlarmItem;
import com.pelvador.ilife.R;

public class RepeatPickerDialogFragment extends DialogFragment {
	private final static String	TAG	= RepeatPickerDialogFragment.class.getSimpleName();

	public interface RepeatPickerListener {
		void onRepeatConfirmed(int repeat);
		void onRepeatCancelled();
	}

	/**
	 * Indexed by list position: row 0 maps to FLAG_BIT_1, row 1 to FLAG_BIT_2, and so on; the rows
	 * of R.array.repeat_options must not outnumber these seven entries, or getView and the click
	 * handler index past the end.
	 */
	private static int[]	dayMasks = new int[] {
		AlarmItem.FLAG_BIT_1,
		AlarmItem.FLAG_BIT_2,
		AlarmItem.FLAG_BIT_4,
		AlarmItem.FLAG_BIT_8,
		AlarmItem.FLAG_BIT_16,
		AlarmItem.FLAG_BIT_32,
		AlarmItem.FLAG_BIT_64
	};

	private View				contentView;
	private AlertDialog			dialog;
	private int					repeatMask;
	private String[]			dayNames;

	/**
	 * Needs the shown dialog, since AlertDialog's buttons exist only after it is shown; that is
	 * why the first call comes from the show listener.
	 */
	private void updateOkButton() {
	    boolean enabled = repeatMask != AlarmItem.REPEAT_NONE;
	    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
	}
	
	// The listener is the parent fragment if it implements it, else the activity.
	private void notifyCancelled() {
		RepeatPickerListener listener;
		if (getParentFragment() instanceof RepeatPickerListener)
			listener = (RepeatPickerListener) getParentFragment();
		else if (getActivity() instanceof RepeatPickerListener)
			listener = (RepeatPickerListener) getActivity();
		else
			return;
		listener.onRepeatCancelled();
	}

	private void notifyConfirmed() {
		RepeatPickerListener listener;
		if (getParentFragment() instanceof RepeatPickerListener)
			listener = (RepeatPickerListener) getParentFragment();
		else if (getActivity() instanceof RepeatPickerListener)
			listener = (RepeatPickerListener) getActivity();
		else
			return;
		listener.onRepeatConfirmed(repeatMask);
	}

	public static RepeatPickerDialogFragment newInstance(int defRepeat) {
		RepeatPickerDialogFragment result = new RepeatPickerDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("m_nDefRepeat", defRepeat);
		result.setArguments(arguments);
		return result;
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
		Context context = getActivity();
		repeatMask = getArguments().getInt("m_nDefRepeat");
		dayNames = context.getResources().getStringArray(R.array.repeat_options);

		if (savedInstanceState != null) {
			// Saved state replaces the starting mask so ticks made before recreation stay.
			repeatMask = savedInstanceState.getInt("m_nDefRepeat");
		}

		final RepeatAdapter adapter = new RepeatAdapter(context, dayNames); 

		AlertDialog dialog = new AlertDialog.Builder(context)
		.setTitle(R.string.repeat)
		.setAdapter(adapter, null)
		.setPositiveButton(
		    getString(android.R.string.ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					notifyConfirmed();
				}
			}
		)
		.setNegativeButton(
			getString(android.R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					notifyCancelled();
				}
			}
		)
		.create();
		
		dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			    // Toggle the bit of the tapped day.
			    if ((repeatMask & dayMasks[position]) == dayMasks[position])
			         repeatMask &= ~dayMasks[position];
			    else repeatMask |= dayMasks[position];
			    // With FLAG_BIT_1 set, tapping row 0 clears it and tapping row 1 adds FLAG_BIT_2;
			    // redrawing the rows then shows the new ticks.
			    adapter.notifyDataSetChanged();
			    // Re-evaluated after each tap so the OK button follows the current mask.
			    updateOkButton();
			}
		});
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
			    updateOkButton();
			}
		});

		dialog.setView(contentView);
		this.dialog = dialog;

		dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Same key as the argument, which onCreateDialog looks up in saved state.
		outState.putInt("m_nDefRepeat", repeatMask);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * As an inner class it reads the fragment's repeatMask directly, so notifyDataSetChanged is
	 * enough to refresh the ticks.
	 */
	private class RepeatAdapter extends BaseAdapter {
		private Context			context;
		private LayoutInflater	inflater;
		private String[]			dayNames;

		public RepeatAdapter(Context context, String[] daynames) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.dayNames = daynames;
		}

		public int getCount() {
			return dayNames.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View contentView, ViewGroup parent) {
			// Rows are reused when given; text and tick are set every time so a reused row shows
			// the right day.
			if (contentView == null)
				contentView = inflater.inflate(R.layout.popup_select_checkbox, null);
			TextView textView = (TextView) contentView.findViewById(R.id.text);
			textView.setText(dayNames[position]);
			CheckedTextView check = (CheckedTextView) contentView.findViewById(R.id.check);
			check.setChecked((repeatMask & dayMasks[position]) == dayMasks[position]);
			return contentView;
		}
	}
}
