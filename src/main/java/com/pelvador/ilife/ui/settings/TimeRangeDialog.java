/*
 * Lets the user pick a start and an end time of day with four NumberPickers and reports them, as
 * minutes since midnight, to a TimeRangeListener. onCreateDialog splits each default time into an
 * hour and a minute step. setupPicker sets each picker's range, value and labels and registers
 * this class for value changes. Every change runs onValueChange, which disables OK while start and
 * end are equal. OK converts the pickers back to minutes and calls notifyTimeSet, and Cancel calls
 * notifyCancelled; both look for the listener on the parent fragment first, then on the activity.
 */
package com.pelvador.ilife.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.pelvador.ilife.R;

public class TimeRangeDialog extends DialogFragment implements NumberPicker.OnValueChangeListener {
	private static final String TAG = BrightnessScheduleDialog.class.getSimpleName();

	/**
	 * onTimeSet gets both times as minutes since midnight, from 0 to 1410 with the 30-minute step.
	 */
	public interface TimeRangeListener {
		void onTimeSet(int startTime, int endTime);
		void onCancelled();
	}

	private AlertDialog dialog;
	private View dialogView;
	private int defaultStartTime;
	private int defaultEndTime;

	/**
	 * Minute pickers hold an index, not minutes: with a step of 30 the index runs from 0 to 1 and
	 * stands for 0 or 30.
	 */
	private int minuteInterval = 30;

	private NumberPicker startHourPicker;
	private NumberPicker startMinutePicker;
	private NumberPicker endHourPicker;
	private NumberPicker endMinutePicker;

	private boolean is24Hour;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	private void notifyCancelled() {
		Object listener = getParentFragment();
		if ( !(listener instanceof TimeRangeListener) ) {
			listener = getActivity();
			if ( !(listener instanceof TimeRangeListener) )
				return;
		}

		((TimeRangeListener) listener).onCancelled();
	}

	private void notifyTimeSet(int startTime, int endTime) {
		Object listener = getParentFragment();
		if ( !(listener instanceof TimeRangeListener) ) {
			listener = getActivity();
			if ( !(listener instanceof TimeRangeListener) )
				return;
		}
		((TimeRangeListener) listener).onTimeSet(startTime, endTime);
	}

	/**
	 * Compares the hour values and the minute indexes scaled by the same step, so the minutes are
	 * equal exactly when the indexes are equal.
	 */
	private boolean isSameTime() {
		return startHourPicker.getValue() == endHourPicker.getValue() &&
				startMinutePicker.getValue() * minuteInterval  == endMinutePicker.getValue() * minuteInterval;
	}

	/**
	 * Times are minutes since midnight; the argument keys must match those read in onCreateDialog.
	 */
	public static TimeRangeDialog newInstance(int startTime, int endTime, boolean is24Hour) {
		TimeRangeDialog f = new TimeRangeDialog();
		Bundle args = new Bundle();
		args.putInt("m_sDefTime", startTime);
		args.putInt("m_eDefTime", endTime);
		args.putBoolean("m_is24hour", is24Hour);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Context context = getActivity();

		defaultStartTime = getArguments().getInt("m_sDefTime");
		defaultEndTime = getArguments().getInt("m_eDefTime");
		is24Hour = getArguments().getBoolean("m_is24hour");

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.select_brightness_schedule)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Example: start hour 22 and minute index 1 give 22*60 + 1*30 = 1350.
						int startTimeMinutes = startHourPicker.getValue()*60 + startMinutePicker.getValue()*minuteInterval;
						int endTimeMinutes = endHourPicker.getValue()*60 + endMinutePicker.getValue()*minuteInterval;
						notifyTimeSet(startTimeMinutes, endTimeMinutes);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						notifyCancelled();
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
						// Back dismisses the dialog directly; unlike Cancel, it does not call
						// notifyCancelled.
						if (keyCode == KeyEvent.KEYCODE_BACK) { // 攔截Back鍵
							dialogInterface.dismiss();
						}
						return false;
					}
				})
				.create();

		LayoutInflater inflater = getActivity().getLayoutInflater();
		dialogView = inflater.inflate(R.layout.dialog_time_range, null);

		startHourPicker = dialogView.findViewById(R.id.start_hour_picker);
		startMinutePicker = dialogView.findViewById(R.id.start_minute_picker);
		endHourPicker = dialogView.findViewById(R.id.end_hour_picker);
		endMinutePicker = dialogView.findViewById(R.id.end_minute_picker);

		String display[];
		int pickerMin;
		int pickerMax;
		// Minutes are floored to the step: 455 gives hour 7 and index 35/30 = 1, shown as 7 and
		// 30.
		int hour = defaultStartTime/60;
		int minute = (defaultStartTime%60)/minuteInterval;
		display = setupPicker(23, 0, hour, 1, startHourPicker);
		startHourPicker.setDisplayedValues(display);
		// 60 / 30 - 1 = 1, so each minute picker has two positions.
		pickerMax = 60 / minuteInterval - 1;
		pickerMin = 0;
		display = setupPicker(pickerMax, pickerMin, minute, minuteInterval, startMinutePicker);
		startMinutePicker.setDisplayedValues(display);

		hour = defaultEndTime/60;
		minute = (defaultEndTime%60)/minuteInterval;
		display = setupPicker(23, 0, hour, 1, endHourPicker);
		endHourPicker.setDisplayedValues(display);
		display = setupPicker(pickerMax, pickerMin, minute, minuteInterval, endMinutePicker);
		endMinutePicker.setDisplayedValues(display);

		dialog.setView(dialogView);
		this.dialog = dialog;

		dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
		return dialog;
	}

	/**
	 * Each label is its value times multi, for every value from min to max. So max 1, min 0 and
	 * multi 30 give "0" and "30", while 23, 0 and 1 give "0" to "23". Blocking descendant focus
	 * keeps the picker's text field from taking typed input, so values change only by scrolling.
	 */
	private String[] setupPicker(int max, int min, int defValue, int multi, NumberPicker picker) {
		picker.setMaxValue(max);
		picker.setMinValue(min);
		picker.setValue(defValue);
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		picker.setOnValueChangedListener(this);
		int len = max-min+1;
		String[] display = new String[len];

		for (int k = 1; k <= len; k++) {
			int value = min - 1 + k;
			display[k-1] = String.valueOf(value * multi);
		}
		return display;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Runs for all four pickers, since setupPicker registers this class on each one; dialog is
	 * already stored because changes come from the shown dialog.
	 */
	@Override
	public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {

		if (isSameTime()) {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		} else {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		}
	}

}
