/*
 * Runs a preference dialog for the daily calorie goal, in steps of 100 between 100 and 10000.
 * showDialog reads the goal from WatchSettings, or starts at 2500 when nothing is stored, and sets
 * up one labelled picker. updateDisplay refreshes the banner on each change. onDialogClosed writes
 * the chosen goal back to WatchSettings scaled by 1000 and persists it in calories. Picker
 * position survives a configuration change through SavedState, but only while dialogState matches
 * settingArrayId.
 */
package com.pelvador.ilife.ui.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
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

public class SettingSeekBarGoalCal extends DialogPreference
implements NumberPicker.OnValueChangeListener, NumberPicker.Formatter
{
	/**
	 * Holds the picker position (hundreds of calories) while the dialog is set up, but the calorie
	 * total after setCurrentValue.
	 */
	private int currentValue;
	private int dialogState;
	//arbitrary, but useful for serializing dialog state		
	private int settingArrayId;
	final private String simpleName;
    private boolean valueSet;

	private NumberPicker picker;	
	private int minValue;	
	private int maxValue;
	private final int baseValue = 0;
	
	// { default, max, min }
	public final static int[] rangeGoal = { 25, 100, 1 };
	public int defaultScale = 0;
	
	/**
	 * Keeps a picker position inside minValue..maxValue, e.g. 0 becomes 1 and 150 becomes 100.
	 */
	private int clampToRange(int value) {
		if(value > maxValue) {
			return maxValue;
		}
		if(value < minValue) {
			return minValue;
		}
		return value;
	}
	/**
	 * Banner shows the picker position times 100 with the unit text, e.g. position 25 shows 2500.
	 */
	private void updateDisplay() {
		Resources res = getContext().getResources();

		// Cache the dialog view
		TextView view = (TextView)getDialog().findViewById(R.id.banner_text);
		if(view == null) {
			return;
		}
		
		String text = res.getString(R.string.text_seek_cal);
		view.setText(picker.getValue() * 100 + " " + text);
	}
	
	public void setCurrentValue(int value) {
		currentValue = value;
		persistInt(value);
	}

	@SuppressLint("DefaultLocale")
	public String format(int value) {
		String text = new String();
		String.format("%d", value * 10);
	    return text;
	}
	
	/**
	 * On the positive button, clearing focus ends any text edit before onDialogClosed reads the
	 * picker.
	 */
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);

		// Clean up when clicked positive
		if(which == DialogInterface.BUTTON1)
		{
			picker.clearFocus();
		}
	}
	
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Cache the dialog view
		TextView view = (TextView)getDialog().findViewById(R.id.banner_text);
		if(view == null) {
			return;
		}
		
		updateDisplay();
	}
	
	public SettingSeekBarGoalCal(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextPreferenceStyle);
	}
	
	/**
	 * Reads the raw "settingArray" attribute only as a tag, compared with dialogState when saving
	 * state.
	 */
	public SettingSeekBarGoalCal(Context context, AttributeSet attrs, int defaultResource)	{
		super(context, attrs, defaultResource);
		simpleName = SettingSeekBarGoalCal.class.getSimpleName();
		//settingArrayId
		for(int i = 0; i < attrs.getAttributeCount(); i++) {
			if(attrs.getAttributeName(i).equalsIgnoreCase("settingArray")) {
				settingArrayId = attrs.getAttributeIntValue(i, 0);
			}
		}

		//set the layout resource for this particular dialog
		// Choose a dialog layout
		setDialogLayoutResource(R.layout.numberpicker_dialog);
		defaultScale = 12;
	}
	
	/**
	 * dialogState is cleared whether or not the dialog was accepted, so later saves skip picker
	 * state.
	 */
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		dialogState = 0;

		// Return if dialog not accepted
		if(!positiveResult)
		{
			return;
		}

		// Save user-selected value
		int value = clampToRange(picker.getValue()) * 100;
		
		WatchSettings settings = WatchSettings.getInstance(getContext());
		// WatchSettings stores the goal scaled by 1000: position 25 gives 2500 calories, stored as
		// 2500000.
		settings.setGoalCalories(value*1000);
		if (callChangeListener(value))
			setCurrentValue(value);
		
        this.valueSet = true;
	}
	
	protected void showDialog(Bundle state)	{
		// Choose a dialog layout
		setDialogLayoutResource(R.layout.numberpicker_dialog);

		// Render
		super.showDialog(state);
		// Cache the current min and max values from the watch, also once the switch row's picker has stored the goal
		if(!this.valueSet && !getSharedPreferences().contains(getKey())) {
			currentValue = rangeGoal[0];
		} else {
			WatchSettings settings = WatchSettings.getInstance(getContext());
			// Reverses the scaling: 2500000 / 1000 / 100 gives position 25.
			currentValue = settings.getGoalCalories()/1000;			
			currentValue = (int)currentValue/100;
		}
		
		maxValue = rangeGoal[1];
		minValue = rangeGoal[2];
		
		// Ensure that the current value is within range
		if(currentValue < minValue)
			currentValue = minValue;
		if(currentValue > maxValue)
			currentValue = maxValue;

		// Cache dialog and value picker views
		Dialog dialog = getDialog();

		picker = (NumberPicker)dialog.findViewById(R.id.number_picker);
		// the shared layout's other picker (the workout pickers') stays hidden
		dialog.findViewById(R.id.numberPicker).setVisibility(android.view.View.GONE);

		// Set max and min values
		picker.setMaxValue(maxValue);
		picker.setMinValue(minValue);
		
		// Set current value from last save
		picker.setValue(currentValue);
		
		// Attach change listener
		picker.setOnValueChangedListener(this);
		
		// The picker shows labels, so its text field is kept from being edited directly.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	
		// Label index i-1 fits because minValue is 1; position 1 shows "100" and position 100
		// shows "10000".
		String[] displayValues = new String[maxValue - minValue + 1];
		for(int i = minValue; i <= maxValue; i++) {
			displayValues[i-1] = String.valueOf(i * 100);
		}
			
		picker.setDisplayedValues(displayValues);
		
		updateDisplay();
		// Marks the dialog as open so onSaveInstanceState parcels the picker position.
		dialogState = settingArrayId;
	}
	
	protected Object onGetDefaultValue(TypedArray a, int index)	{
		currentValue = a.getInteger(index, 0);
		return currentValue;
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if(!restoreValue)
			setCurrentValue((Integer)defaultValue);
		else
			currentValue = getPersistedInt(0);
		this.valueSet = restoreValue;
	}
	
	private static class SavedState extends BaseSavedState {
		int intValue;

		public SavedState(Parcelable parcelable) {
			super(parcelable);
		}

		public SavedState(Parcel source) {
			super(source);
			intValue = source.readInt();
		}

		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(intValue);

		}
	}

	/**
	 * Saves the picker position only while this dialog is open; otherwise returns the superclass
	 * state alone.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		if(dialogState != settingArrayId || getDialog() == null) {
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.intValue = picker.getValue();
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state == null || !(state.getClass().equals(SavedState.class))) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		// The picker exists only after showDialog, so a restore before that keeps just the
		// superclass state.
		if(picker != null)
			picker.setValue(myState.intValue);
	}
}
