/*
 * Shows a number-picker dialog for choosing a duration in minutes between a minimum and a maximum
 * in fixed steps, and reports it to a listener that is the parent fragment when it implements
 * MinutesPickerListener, else the activity. newInstance puts title, default, bounds and step into
 * the arguments; onCreateDialog reads them, lets saved state replace them, and maps minutes to
 * picker positions. A change listener keeps selectedMinutes in step with the picker, and
 * onSaveInstanceState writes it back under the default's key so the choice survives recreation. OK
 * converts the current position back to minutes; Cancel only notifies.
 */
package com.pelvador.ilife.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.pelvador.ilife.R;
import com.pelvador.ilife.widget.CustomNumberPicker;

public class MinutesPickerDialogFragment extends DialogFragment {
	private final static String	TAG	= MinutesPickerDialogFragment.class.getSimpleName();

	public interface MinutesPickerListener {
		void onMinutesConfirmed(int minutes);
		void onMinutesCancelled();
	}

	private View				contentView;
	private AlertDialog			dialog;
	private String				title;
	private int					selectedMinutes;
	private int					interval;
	private int					minMinutes;
	private int					maxMinutes;
	private CustomNumberPicker	picker;

	// The listener is the parent fragment if it implements it, else the activity.
	private void notifyCancelled() {
		MinutesPickerListener listener;
		if (getParentFragment() instanceof MinutesPickerListener)
			listener = (MinutesPickerListener) getParentFragment();
		else if (getActivity() instanceof MinutesPickerListener)
			listener = (MinutesPickerListener) getActivity();
		else
			return;
		listener.onMinutesCancelled();
	}

	private void notifyConfirmed(int min) {
		MinutesPickerListener listener;
		if (getParentFragment() instanceof MinutesPickerListener)
			listener = (MinutesPickerListener) getParentFragment();
		else if (getActivity() instanceof MinutesPickerListener)
			listener = (MinutesPickerListener) getActivity();
		else
			return;
		listener.onMinutesConfirmed(min);
	}

	/**
	 * Parameters are title, starting minutes, minimum, maximum and step; the step must be non-zero
	 * since onCreateDialog divides by it.
	 */
	public static MinutesPickerDialogFragment newInstance(String title, int mins, int min, int max, int step) {
		MinutesPickerDialogFragment result = new MinutesPickerDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putString("m_sTitle", title);
		arguments.putInt("m_nDefMins", mins);
		arguments.putInt("m_nMax", max);
		arguments.putInt("m_nMin", min);
		arguments.putInt("m_nInterval", step);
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
		selectedMinutes = getArguments().getInt("m_nDefMins");
		maxMinutes = getArguments().getInt("m_nMax");
		minMinutes = getArguments().getInt("m_nMin");
		interval = getArguments().getInt("m_nInterval");
		title = getArguments().getString("m_sTitle");

		if (savedInstanceState != null) {
			selectedMinutes = savedInstanceState.getInt("m_nDefMins");
			maxMinutes = savedInstanceState.getInt("m_nMax");
			minMinutes = savedInstanceState.getInt("m_nMin");
			interval = savedInstanceState.getInt("m_nInterval");
			title = savedInstanceState.getString("m_sTitle");
		}

		AlertDialog dialog = new AlertDialog.Builder(context)
		.setTitle(title)
		.setPositiveButton(
			getString(android.R.string.ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Position back to minutes: position 3 with step 5 and minimum 5 sends 3 * 5 +
					// 5 = 20.
					notifyConfirmed((picker.getValue() * interval) + minMinutes);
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

		// Picker positions are steps of the interval above the minimum.
		int maxValue = (maxMinutes - minMinutes) / interval;
		// Integer division rounds down: with min 5, max 60 and step 5 there are 12 positions (0 to
		// 11), and a default of 23 gives (23 - 5) / 5 = 3, which shows as 20 minutes.
		int currentValue = (selectedMinutes - minMinutes) / interval;

		contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_minutes_picker, null);
		picker = (CustomNumberPicker) contentView.findViewById(R.id.picker);
		picker.setMinValue(0);
		picker.setMaxValue(maxValue);
		picker.setValue(currentValue);
		// One label per position, so the array's length matches the range 0 to maxValue the picker
		// was just given.
		String values[] = new String[maxValue + 1];
		for (int i = 0; i < values.length; i++) {
			int min = (i * interval) + minMinutes;
			values[i] = AlarmTextFormatter.formatMinutes(getActivity(), min);
		}
		picker.setDisplayedValues(values);
		// Keeps the picker's inner text field from taking focus, so values are chosen by scrolling
		// only.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Updated on every change so onSaveInstanceState stores the value the user sees,
				// not the starting default.
				selectedMinutes = (picker.getValue() * interval) + minMinutes;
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
		// Keys match those read in onCreateDialog, so a recreated dialog restores bounds, title
		// and the selected minutes.
		outState.putString("m_sTitle", title);
		outState.putInt("currentMin", picker.getValue());
		outState.putInt("m_nMax", maxMinutes);
		outState.putInt("m_nMin", minMinutes);
		outState.putInt("m_nInterval", interval);
		outState.putInt("m_nDefMins", selectedMinutes);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
