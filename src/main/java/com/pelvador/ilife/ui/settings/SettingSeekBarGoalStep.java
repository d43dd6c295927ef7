/*
 * Presents one numeric setting in a dialog with a NumberPicker, chosen by the preference key: the
 * daily step goal, LED seconds or message shake count. showDialog reads the current value from
 * WatchSettings, clamps it into the key's range and fills the picker with labels, and each scroll
 * refreshes a text label through updateSummary. When the dialog closes with OK, the picked value
 * is clamped again, written back to WatchSettings and persisted as this preference's int. The
 * picker, the range fields and the restored flag are shared state that showDialog must set before
 * the other dialog methods use them.
 */
package com.pelvador.ilife.ui.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;

public class SettingSeekBarGoalStep extends DialogPreference implements
		NumberPicker.OnValueChangeListener, NumberPicker.Formatter {
	/**
	 * Goal steps are picked in hundreds: picker value 80 stands for 8000 steps.
	 */
	private final int unitScale = 100;

	private NumberPicker picker;
	private final int baseValue=0;
	public int extra = 0;
	private final int limit = 31;

	// Default, maximum and minimum picker value (goal steps in hundreds)
	private final int[] goalLevels = new int[]{100, 1000, 10};
	// Minimum, maximum and default LED seconds
	private final int[] ledLevels = new int[]{5, 15, 5};
	// Minimum, maximum and default shake times
	private final int[] shakeLevels = new int[]{2, 4, 2};
	private final String tag = SettingSeekBarGoalStep.class.getSimpleName();

	private int currentValue;
	private int maxValue;
	private int minValue;
	private String key;
	/**
	 * True once a value has been persisted or accepted with OK; while false, the goal-steps dialog
	 * opens at goalLevels[0] instead of reading WatchSettings.
	 */
	private boolean restored;

	/**
	 * Carries the picker position across instance-state saves; the int is written after the parent
	 * state and read back in the same order by the Parcel constructor.
	 */
	private static class SavedState extends BaseSavedState {
		int pickerValue;

		public SavedState(Parcelable parent) {
			super(parent);
		}

		public SavedState(Parcel source) {
			super(source);
			this.pickerValue = source.readInt();
		}

		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(this.pickerValue);
		}
	}

	public SettingSeekBarGoalStep(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextPreferenceStyle);
	}

	public SettingSeekBarGoalStep(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The key is read once here and later compared case-insensitively to choose which setting
		// this dialog edits.
		key = this.getKey();
		setDialogLayoutResource(R.layout.setting_goal_dialog);

	}

	@Override
	@SuppressLint("DefaultLocale")
	public String format(int value) {

		String age = new String();
		// the formatted text is not used; an empty label is returned
		String.format("%d", value * 10);
		return age;
	}

	/**
	 * Uses the bounds set by showDialog, so it is meaningful only after the dialog has been shown;
	 * e.g. 1200 with bounds 10..1000 becomes 1000.
	 */
	private int clampToRange(int val)
	{
		if (val > maxValue) val = maxValue;
		else if (val < minValue) val = minValue;
		return val;
	}

	private void updateSummary()
	{
		Resources tPrefsRes = getContext().getResources();
		// Needs the dialog to be showing, since getDialog is dereferenced directly; a layout
		// without the label makes the method return early.
		TextView txtCurrent = (TextView) getDialog().findViewById(R.id.txtCurrrent);

		if (txtCurrent==null) return;

			String tmpString = tPrefsRes.getString(R.string.setting_goal_leftbound);
			String stepString = new String();
			if(key.compareToIgnoreCase("setting_goal_steps") == 0)
			{
				// Picker value 80 is shown as 8000 followed by the step unit string.
				stepString = picker.getValue()*unitScale + " "+tmpString;
			}
			else if (key.compareToIgnoreCase("setting_device_led_sec") == 0)
			{
				tmpString = tPrefsRes.getString(R.string.setting_device_led_unit);
				stepString = picker.getValue() + " " + tmpString;
			}
			else if (key.compareToIgnoreCase("setting_message_shake_times") == 0)
			{
				stepString = String.format(tPrefsRes.getString(R.string.setting_message_shake_time), picker.getValue());
			}

			// A key matching none of the three branches leaves the label empty.
			txtCurrent.setText(stepString);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		super.onClick(dialog, which);
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Clears focus from the picker before onDialogClosed reads getValue.
			picker.clearFocus();
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// if not positive (OK), exit
		if (!positiveResult) {
			return;
		}

		int newValue = picker.getValue();
		newValue = clampToRange(newValue);

		WatchSettings prefs = WatchSettings.getInstance(getContext());
		if(key.compareToIgnoreCase("setting_goal_steps") == 0)
		{
			// Converts hundreds back to steps, so WatchSettings and the persisted int both hold
			// 8000 for picker value 80; the other settings are stored as picked.
			newValue *= unitScale;
			prefs.setGoalSteps(newValue);
		}
		else if (key.compareToIgnoreCase("setting_device_led_sec") == 0)
		{
			prefs.setLedSeconds(newValue);
		}
		else if (key.compareToIgnoreCase("setting_message_shake_times") == 0)
		{
			prefs.setMessageShakeTimes(newValue);
		}

		// WatchSettings has already been written above, while the preference int and currentValue
		// change only when the listener accepts the value.
		if (callChangeListener(newValue)) {
			persistValue(newValue);
		}
		restored = true;
	}

	public void persistValue(int newValue) {
		currentValue = newValue;
		persistInt(newValue);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Reads the declared default as an integer, falling back to 0 when none is given.
		int dV = (Integer) a.getInteger(index, (int) 0);
		currentValue = dV;
		return currentValue;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only state built by onSaveInstanceState is unpacked; anything else goes to the
		// superclass unchanged.
		if ( state == null || !state.getClass().equals(SavedState.class) ) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());

		// If the dialog has not been shown, the picker is null and the saved position is dropped.
		if (picker != null) {
			picker.setValue(savedState.pickerValue);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable absSavedState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(absSavedState);

		if (picker != null) {
			savedState.pickerValue = picker.getValue();
		}
		return savedState;
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// With a persisted value it is read back (0 if missing); otherwise the declared default is
		// stored right away and restored stays false.
		if (restore) {
			currentValue = getPersistedInt(0);
		} else {
			currentValue = (Integer) defaultValue;
			persistInt(currentValue);
		}
		restored = restore;
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		TextView txtCurrent = (TextView) getDialog().findViewById(R.id.txtCurrrent);

		if (txtCurrent==null) return;

		updateSummary();
	}

	@Override
	protected void showDialog(Bundle state)
	{
		setDialogLayoutResource(R.layout.setting_goal_dialog);
	    // super.showDialog creates the dialog, which must exist before its views are looked up
	    // below.
	    super.showDialog(state);

	    WatchSettings prefs = WatchSettings.getInstance(getContext());
	    if(key.compareToIgnoreCase("setting_goal_steps") == 0)
		{
	    	if (restored)
			{
	    		currentValue = prefs.getGoalSteps();
	    		// Integer division turns stored steps into picker units, e.g. 8000 becomes 80, and
	    		// 8050 also becomes 80.
	    		currentValue /= unitScale;
			}
			else
			{
				currentValue = goalLevels[0];
			}
			maxValue = goalLevels[1]; // Maximum goal step
			minValue = goalLevels[2]; // Minimum goal step
		}
		else if (key.compareToIgnoreCase("setting_device_led_sec") == 0)
		{
			currentValue = prefs.resolveLedSeconds();
			maxValue = ledLevels[1]; // Maximum LED seconds
			minValue = ledLevels[0]; // Minimum
		}
		else if (key.compareToIgnoreCase("setting_message_shake_times") == 0)
		{
			currentValue = prefs.getMessageShakeTimes();
			maxValue = shakeLevels[1]; // Maximum shake times
			minValue = shakeLevels[0]; // Minimum
		}

		// Out-of-range values are pulled to the nearest bound so the picker opens on a valid
		// entry.
		if (currentValue < minValue) currentValue = minValue;
		if (currentValue > maxValue) currentValue = maxValue;

		picker = (NumberPicker) getDialog().findViewById(R.id.picker);
		// Bounds are set before setValue so the value lands inside the new range.
		picker.setMaxValue(maxValue);
		picker.setMinValue(minValue);
		picker.setValue(currentValue);
		picker.setOnValueChangedListener(this);
		// eliminate keypad on dialog
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		// One label per value from min to max; for goal steps 10..1000 that is 991 labels, from
		// 1000 up to 100000.
		int arrayLength = maxValue - minValue + 1;
		String[] displayedValues = new String[arrayLength];
		if(key.compareToIgnoreCase("setting_goal_steps") == 0)
		{
			for (int i = 1; i <= arrayLength; i++) {
				displayedValues[i - 1] = String.valueOf((minValue + i - 1)*unitScale);
			}
			picker.setDisplayedValues(displayedValues);
		}
		else if (key.compareToIgnoreCase("setting_device_led_sec") == 0)
		{
			for (int i = 1; i <= arrayLength; i++) {
				displayedValues[i - 1] = String.valueOf(minValue + i - 1);
			}
			picker.setDisplayedValues(displayedValues);
		}
		else if (key.compareToIgnoreCase("setting_message_shake_times") == 0)
		{
			for (int i = 0; i < arrayLength; i++) {
				// Labels start at 2, the shake minimum, giving 2, 3 and 4.
				displayedValues[i] = String.valueOf(i + 2);
			}
			picker.setDisplayedValues(displayedValues);
		}

		// Fills the label for the opening value, since onValueChange fires only on later changes.
		updateSummary();
	}
}
