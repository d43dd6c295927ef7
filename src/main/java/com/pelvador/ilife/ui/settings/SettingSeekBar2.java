/*
 * Runs a settings preference that opens a number-picker dialog whose layout, range and units
 * depend on the integer "settingArray" attribute read at construction. showDialog picks the layout
 * and loads the current value. Height and weight come from WatchSettings, other kinds from the
 * persisted value or a built-in default. Under the imperial units setting the value is converted
 * to feet/inches or pounds, then split across a primary picker and, for decimal kinds, a secondary
 * one. onValueChange rewrites the banner as pickers move, and onDialogClosed recombines the
 * pickers, converts imperial input back and persists a float or int as unitMode selects. The
 * static lastDialogType, set while a dialog is open, decides whether onSaveInstanceState parcels
 * the picker positions that onRestoreInstanceState puts back.
 */
package com.pelvador.ilife.ui.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;

public class SettingSeekBar2 extends DialogPreference implements NumberPicker.OnValueChangeListener, NumberPicker.Formatter{
	// Ranges are { default, max, min }
	public final static int[] rangeDefault = { 50, 100, 0 };
	public final static int[] rangeSteps = { 8, 18, 3 };
	/**
	 * The two alarm ranges share the bounds 3..18; showDialog narrows each one by the value the
	 * other stores in shared preferences.
	 */
	public final static int[] rangeAlarmMin = { 18, 18, 3 };
	public final static int[] rangeAlarmMax = { 3, 18, 3 };
	public final static int[] rangeWeightKg = { 160, 230, 45 };
	public final static int[] rangeHeightFeet = { 5, 8, 1 };
	public final static int[] rangeHeightCm = { 70, 160, 10 };
	public final static int[] rangeWeightLb = { 140, 352, 20 };
	public final static int[] rangeTenths = { 0, 9, 0 };
	public final static int[] rangeInches = { 0, 11, 0 };
	public final static int[] rangeLevel = { 20, 120, 1 };
	public final static int[] rangeSmall = { 9, 13, 0 };
	/**
	 * Holds the value in its persisted units, except inside showDialog where imperial height
	 * becomes inches and imperial weight pounds before it is split.
	 */
	private float currentFloat;
	private int currentInt;
	private int dialogType;
	/**
	 * The integer part of this boxed copy feeds the primary picker, and its first decimal digit
	 * feeds the secondary one.
	 */
	private Float currentBoxed;
    /**
     * False until onSetInitialValue restores a stored value or a dialog is accepted; while false,
     * showDialog starts from the range defaults.
     */
    private boolean valueSet;
    
	private NumberPicker primaryPicker, secondaryPicker;
	private int minValue;	
	private int maxValue;
	
	/**
	 * Label for each alarm value, where index 0 matches the lowest alarm value 3.
	 */
	public String[] valueLabels;
	public int seekValueCount;
	public int unitMode;
	/**
	 * For dialogType 21, seekValues and ttsValues are looked up by primary-picker position, and
	 * displayNames holds the matching strings.
	 */
	public double[] seekValues;
	public double[] ttsValues;
	String[] displayNames;
	int displayCount;
	/**
	 * Static, so it is shared by every instance; it is set when a dialog opens and reset to 0 when
	 * one closes.
	 */
	static public int lastDialogType = 0;
		
	protected SettingSeekBar2() {
		super(null);
	}
	
	public SettingSeekBar2(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The dialog kind comes from the raw XML attribute "settingArray", as in SettingSeekBar;
		// unitMode follows it at once, as the stored value is read before any dialog opens.
		for(int i = 0; i < attrs.getAttributeCount(); i++) {
			if(attrs.getAttributeName(i).equalsIgnoreCase("settingArray")) {
				dialogType = attrs.getAttributeIntValue(i, 0);
			}
		}
		unitMode = (dialogType == 2 || dialogType == 3) ? 1 : (dialogType == 21 ? 2 : 0);
	}
	
	/**
	 * Allows up to maxValue + 0.9 so a top value with a decimal digit survives: with max 230,
	 * 230.9 passes but 231.0 becomes 230.
	 */
	private float clampFloat(float value) {
		if(value > maxValue+0.9) {
			value = maxValue;
		} else if(value < minValue) {
			value = minValue;
		}
		return value;
	}
	
	private int clampInt(int value) {
		if(value > maxValue) {
			value = maxValue;
		} else if(value < minValue) {
			value = minValue;
		}
		return value;
	}
	
	public void setCurrentFloat(float value) {
		currentFloat = value;
		persistFloat(value);
	}
	
	public void setCurrentInt(int value) {
		currentInt = value;
		persistInt(value);
	}
	
	/**
	 * Imperial only when the units string equals "imperial", ignoring case; any other value counts
	 * as metric.
	 */
	public static boolean isImperial(Context context) {
		WatchSettings settings = WatchSettings.getInstance(context);
		int compareStr = settings.getUnits().compareToIgnoreCase("imperial");
		return compareStr == 0;
	}
	
	/**
	 * Renders a picker value times ten, e.g. 5 as "50".
	 */
	public String format(int value) {
		return String.format("%d", value * 10);
	}
    	
	/**
	 * With no stored value, unitMode 2 writes -1 rather than the XML default, which matches no
	 * table entry, so showDialog starts at index 0.
	 */
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if(unitMode == 1) {
			if(!restoreValue)
				setCurrentFloat((Float)defaultValue);
			else
				currentFloat = getPersistedFloat(0.f);
		} else if(unitMode == 2) {
			if(!restoreValue)
				setCurrentFloat(-1.f);
			else
				currentFloat = getPersistedFloat(0.f);
		} else {
			if(!restoreValue)
				setCurrentInt((Integer)defaultValue);
			else
				currentInt = getPersistedInt(0);
		}

		valueSet = restoreValue;
	}
	
	/**
	 * Builds the banner from the live picker positions; the arguments are not used, so showDialog
	 * can call this with placeholder values to fill the banner once.
	 */
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Cache the dialog view
		TextView view = (TextView)getDialog().findViewById(R.id.banner_text);
		if(view == null) {
			return;
		}
		String text = "";
		
		if(dialogType == 2) // soft code is here: height
		{
			if(isImperial(getContext())) {
				Resources res = getContext().getResources();
				// Imperial height shows the primary picker as feet and the secondary as inches
				// through a resource format string.
				text = String.format(res.getString(R.string.text_seek_height_feet), primaryPicker.getValue(), secondaryPicker.getValue());
			} else {
				String unit = getContext().getResources().getString(R.string.text_seek_unit_cm);
				text = String.format("%d.%d %s", primaryPicker.getValue(), secondaryPicker.getValue(), unit);
			}
		}
		else if(dialogType == 3) // soft code is here: weight
		{
			if(isImperial(getContext())) {
				String unit = getContext().getResources().getString(R.string.text_seek_unit_pounds);
				text = String.format("%d.%d %s", primaryPicker.getValue(), secondaryPicker.getValue(), unit);
			} else {
				String unit = getContext().getResources().getString(R.string.text_seek_unit_kg);
				text = String.format("%d.%d %s", primaryPicker.getValue(), secondaryPicker.getValue(), unit);
			}
		}
		else if(dialogType == 21) {
			if(isImperial(getContext())) {
				String unit = getContext().getResources().getString(R.string.text_seek_unit_tts);
				text = String.format("%s %s", displayNames[primaryPicker.getValue()], unit);
			} else {
				String unit = getContext().getResources().getString(R.string.text_seek_unit_km);
				text = String.format("%s %s", displayNames[primaryPicker.getValue()], unit);
			}
		} else {
			return;
		}
		view.setText(text);
	}
	
	/**
	 * Recombines the pickers into one value and persists it only if callChangeListener accepts it;
	 * a cancelled dialog only clears lastDialogType.
	 */
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// Return if dialog not accepted
		if(!positiveResult)
		{
			lastDialogType = 0;
			return;
		}

		if(unitMode == 1) {
			String sKey = this.getKey();
			Float newValue = 0.0f;
			if(sKey.compareToIgnoreCase("setting_profile_height") == 0
					&& isImperial(getContext())) { // converter: feet/inch
				// Feet times 12 plus inches, then stored as centimetres: 5 ft 8 in gives 68, times
				// 2.54 is 172.72.
				float value = clampFloat(primaryPicker.getValue()) * 12 + secondaryPicker.getValue();
				if(callChangeListener(value)) {
					newValue = new Float(2.54f * value);
					setCurrentFloat(newValue);
				}
			} else if(sKey.compareToIgnoreCase("setting_profile_weight") == 0
					&& isImperial(getContext())) { // converter: lb/oz
				// Pounds plus the tenths digit, then stored as kilograms: 154 and 3 give 154.3,
				// times 0.45359236 is about 69.99.
				float value = clampFloat(primaryPicker.getValue() + secondaryPicker.getValue() / 10.0f);
				if(callChangeListener(value)) {
					newValue = new Float(0.45359236f * value);
					setCurrentFloat(newValue);
				}
			} else {
				float value = clampFloat(primaryPicker.getValue() + secondaryPicker.getValue() / 10.0f);
				// Save user-selected value
				if (callChangeListener(value))
					setCurrentFloat(value);
			}
		} else if(unitMode == 2) {
			String sKey = this.getKey();
			if(sKey.compareToIgnoreCase("setting_profile_seek_tts") == 0
					&& isImperial(getContext())) { // converter: mile/km
				// Table kinds store the table entry at the chosen position, not the position
				// itself.
				float value = (float)ttsValues[primaryPicker.getValue()];
				if(callChangeListener(value)) {
					setCurrentFloat(value);
				}
			} else {
				float value = (float)seekValues[primaryPicker.getValue()];
				// Save user-selected value
				if (callChangeListener(value))
					setCurrentFloat(value);
			}
		} else {
			int value = clampInt(primaryPicker.getValue());
			// Save user-selected value
			if (callChangeListener(value))
				setCurrentInt(value);
		}

        this.valueSet = true;
		lastDialogType = 0;
	}
	
	/**
	 * The layout must be set before super.showDialog, which inflates it; the picker views looked
	 * up below exist only afterwards.
	 */
	protected void showDialog(Bundle state) {
		if(dialogType == 2) // soft code is here
		{
			unitMode = 1;
			if(!isImperial(getContext())) {
				setDialogLayoutResource(R.layout.numberpicker_dialog_2);
			} else {
				// Choose a dialog layout
				setDialogLayoutResource(R.layout.numberpicker_dialog_2a);
			}
		} else if(dialogType == 3) {
			// Choose a dialog layout
			setDialogLayoutResource(R.layout.numberpicker_dialog_2);
			unitMode = 1;
		} else if(dialogType == 21) {
			unitMode = 2;
			// Choose a dialog layout
			setDialogLayoutResource(R.layout.numberpicker_dialog_21);
		} else {
			// Choose a dialog layout
			setDialogLayoutResource(R.layout.numberpicker_dialog);
		}

		// Render
		super.showDialog(state);

		// Cache the current min and max values from the watch
		int[] seekRange = null;
		WatchSettings settings = WatchSettings.getInstance(getContext());
		boolean valueSelector = false;
		
		// Set current value
		switch(dialogType) {
		case 1: // Step range
			if(!valueSet) {
				currentInt = rangeSteps[0];
			}
			maxValue = rangeSteps[1];
			minValue = rangeSteps[2];
			break;
		case 11:
			valueSelector = true;
			if(!valueSet) {
				currentInt = rangeAlarmMin[0];
			}
			maxValue = rangeAlarmMin[1];
			SharedPreferences sharedPrefs = getSharedPreferences();
			// Alarm minimum sits one above the stored maximum (stored 10 gives 11..18); with no
			// stored maximum it falls back to 3.
			minValue = sharedPrefs.getInt("setting_alarm_minimun_ui", -1);
			if(minValue == maxValue) {
				minValue = maxValue;
			} else if(minValue == -1)
				minValue = rangeAlarmMin[2];
			else
				minValue += 1;
			break;
		case 12:
			valueSelector = true;
			if(!valueSet) {
				currentInt = rangeAlarmMax[0];
			}
			sharedPrefs = getSharedPreferences();
			// Alarm maximum sits one below the stored minimum (stored 10 gives 3..9); with no
			// stored minimum it falls back to 18.
			maxValue = sharedPrefs.getInt("setting_alarm_maximun_ui", -1);
			if(maxValue == rangeAlarmMax[2]) {
				maxValue = rangeAlarmMax[2];
			} else if(maxValue == -1)
				maxValue = rangeAlarmMax[1];
			else
				maxValue -= 1;
			minValue = rangeAlarmMax[2];
			break;
		case 2: // soft code is here: height
			// Height arrives in centimetres from WatchSettings and, under imperial units, is
			// rescaled before the pickers are filled.
			currentFloat = settings.getProfileHeight();
			if(isImperial(getContext())) {
				// Cache dialog text view
				TextView textView = (TextView)getDialog().findViewById(R.id.text_view);
				if(textView != null) {
					textView.setText("'");
				}
				if(!valueSet) {
					currentFloat = rangeHeightFeet[0];
					currentBoxed = currentFloat;
				} else {
					// E.g. 175 cm becomes 68.9 in, then 5.74 ft, so the primary picker shows 5;
					// the secondary later gets 68.9 - 60, truncated to 8.
					currentFloat = currentFloat/2.54f;
					currentBoxed = currentFloat / 12.0f;
				}
				currentInt = currentBoxed.intValue();
				maxValue = rangeHeightFeet[1];
				minValue = rangeHeightFeet[2];
				seekRange = rangeInches;
			} else {
				// Cache dialog text view
				TextView textView = (TextView)getDialog().findViewById(R.id.text_view);
				if(textView != null) {
					String unit = getContext().getResources().getString(R.string.text_seek_decimal_point);
					textView.setText(unit);
					if(unit.compareToIgnoreCase(".") != 0)
						textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
				}
				// The metric branch keeps centimetres with a tenths picker, bounded to 45..230 for
				// the integer part.
				if(!valueSet) {
					currentFloat = rangeWeightKg[0];
				}
				currentBoxed = currentFloat;
				currentInt = currentBoxed.intValue();
				maxValue = rangeWeightKg[1];
				minValue = rangeWeightKg[2];
				seekRange = rangeTenths;
			}
			break;
		case 3: // soft code is here: weight
			setDialogLayoutResource(R.layout.numberpicker_dialog_2);
			currentFloat = settings.getProfileWeight();
			
			// Cache dialog text view
			TextView textView = (TextView)getDialog().findViewById(R.id.text_view);
			if(textView != null) {
				String unit = getContext().getResources().getString(R.string.text_seek_decimal_point);
				textView.setText(unit);
				if(unit.compareToIgnoreCase(".") != 0)
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
			}
			if(isImperial(getContext())) {
				// Kilograms become pounds here; e.g. 70 kg gives about 154.32 lb, so 154 on the
				// primary picker.
				if(!valueSet)
					currentFloat = rangeWeightLb[0];
				else
					currentFloat = currentFloat/0.45359236f;
				currentBoxed = currentFloat;
				currentInt = currentBoxed.intValue();
				maxValue = rangeWeightLb[1];
				minValue = rangeWeightLb[2];
			} else {
				if(!valueSet) {
					currentFloat = rangeHeightCm[0];
				}
				currentBoxed = currentFloat;
				currentInt = currentBoxed.intValue();
				maxValue = rangeHeightCm[1];
				minValue = rangeHeightCm[2];
			}
			
			seekRange = rangeTenths;
			break;
		case 4:
			if(!valueSet) {
				currentInt = rangeLevel[0];
			}
			maxValue = rangeLevel[1];
			minValue = rangeLevel[2];
			break;
		case 21:
			String unit = getContext().getResources().getString(R.string.text_seek_decimal_point);
			// Replaces '.' in each shown name with the locale's decimal mark string.
			for(int i = 0; i < displayCount; i++) {
				displayNames[i] = displayNames[i].replace(".", unit);
			}
			minValue = 0;
			maxValue = displayCount - 1;
			currentInt = 0;
			double[] table = (isImperial(getContext())
					&& getKey().compareToIgnoreCase("setting_profile_seek_tts") == 0) ? ttsValues : seekValues;
			// Selects the position whose table entry equals the current value after a float cast;
			// with no match the picker stays on the first entry.
			for(int i = 0; i < displayCount && i < table.length; i++) {
				if((float)table[i] == currentFloat) {
					currentInt = i;
				}
			}
			break;
		default:
			if(!valueSet) {
				currentInt = rangeDefault[0];
			}
			maxValue = rangeDefault[1];
			minValue = rangeDefault[2];
			break;
		}
		
		// Ensure that the current value is within range
		if(currentInt < minValue)
			currentInt = minValue;
		if(currentInt > maxValue)
			currentInt = maxValue;

		// Cache dialog and value picker views
		Dialog dialog = getDialog();

		primaryPicker = (NumberPicker)dialog.findViewById(R.id.number_picker);			
		// Set max and min values
		primaryPicker.setMaxValue(maxValue);
		primaryPicker.setMinValue(minValue);
		
		// Set current value from last save
		primaryPicker.setValue( currentInt );
		
		// Attach change listener
		primaryPicker.setOnValueChangedListener(this);
		
		// These kinds show labels, so blocking descendant focus keeps the inner text field from
		// being edited directly.
		if(dialogType == 11 || dialogType == 12 || dialogType == 21) {
			primaryPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		}
			
		if(valueSelector == true) {			
			// Labels are offset from the lowest alarm value 3: a range of 5..18 gives 14 labels
			// starting at valueLabels[2].
			int count = 1 + maxValue - minValue;
			String[] displayValues = new String[count];
			for(int i = 0; i < count; i++) {
				displayValues[i] = valueLabels[i + minValue - rangeSteps[2]];
			}
			primaryPicker.setDisplayedValues(displayValues);
		}
		else if(dialogType == 21) {
			if(isImperial(getContext())) {
				primaryPicker.setDisplayedValues(displayNames);
			} else {
				primaryPicker.setDisplayedValues(displayNames);
			}
		}
		
		// A secondary picker exists only for height and weight, where seekRange was set and
		// unitMode is 1.
		if(seekRange != null && unitMode == 1) {
			if(dialogType == 2  && isImperial(getContext())) {
				float subValue = 0;
				secondaryPicker = (NumberPicker)dialog.findViewById(R.id.number_picker_sub);
				secondaryPicker.setMaxValue(seekRange[1]);
				secondaryPicker.setMinValue(seekRange[2]);
				if(!valueSet)
					subValue = (float)(seekRange[0]);
				else {
					// The remaining inches after whole feet: 68.9 - 5 * 12 = 8.9, which intValue
					// truncates to 8.
					subValue = currentFloat - currentInt * 12;
				}
				secondaryPicker.setValue(Float.valueOf(subValue).intValue());
			}
			else {
				int subValue = 0;
				secondaryPicker = (NumberPicker)dialog.findViewById(R.id.number_picker_sub);
				secondaryPicker.setMaxValue(seekRange[1]);
				secondaryPicker.setMinValue(seekRange[2]);
				if(!valueSet)
					subValue = (int)(seekRange[0]);
				else {
					// The tenths digit after rounding; 69.96 gives 700 - 690 = 10, which carries
					// into the primary picker as 70 and 0 when below the maximum.
					subValue = Math.round(currentBoxed.floatValue() * 10)- (currentInt*10);
					if(subValue == 10 && currentInt < maxValue) {
						currentInt += 1;
						subValue = 0;
						primaryPicker.setValue(currentInt);
					}
				}
				secondaryPicker.setValue((int)subValue);
			}
			
			// Attach change listener
			secondaryPicker.setOnValueChangedListener(this);
			
			if(dialogType == 11 || dialogType == 12 || dialogType == 21) {
				secondaryPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			}
		}
		// Fills the banner once for the starting positions, since no change event has fired yet.
		onValueChange(secondaryPicker, 0, 0);
		// Marks this kind as the open dialog so onSaveInstanceState will parcel its pickers.
		lastDialogType = dialogType;
	}
	
	/**
	 * The XML default is read as a float for decimal and table kinds (defaulting to -1 for tables)
	 * and as an int otherwise.
	 */
	protected Object onGetDefaultValue(TypedArray a, int index) {
		if(unitMode == 1) {
			currentFloat = a.getFloat(index, 0.f);
			return currentFloat;
		} else if(unitMode == 2) {
			currentFloat = a.getFloat(index, -1.f);
			return currentFloat;
		} else {
			currentInt = a.getInteger(index, 0);
			return currentInt;			
		}
	}
	
	/**
	 * On the positive button, clearing picker focus ends any in-progress text edit before
	 * onDialogClosed reads getValue().
	 */
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);

		// Clean up when clicked positive
		if(which == DialogInterface.BUTTON1)
		{
			primaryPicker.clearFocus();
			if(unitMode == 1)
				secondaryPicker.clearFocus();
		}
	}
	
	/**
	 * Carries the open dialog's picker positions across a configuration change.
	 */
	private static class SavedState extends BaseSavedState	{
		int intValue;
		int valueType = 0;
		float floatValue;
		public SavedState(Parcel parcel) {
			super(parcel);
			// valueType is read first and selects whether a float or an int follows.
			valueType = parcel.readInt();
			if(valueType == 1)
				floatValue = parcel.readFloat();
			else
				intValue = parcel.readInt();
		}

		public SavedState(Parcelable parcelable) {
			super(parcelable);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			// The type tag goes first so the parcel constructor knows whether a float or an int
			// follows.
			dest.writeInt(valueType);
			if(valueType == 1)
				dest.writeFloat(floatValue);
			else					
				dest.writeInt(intValue);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			public SavedState createFromParcel(Parcel source)
			{
				return new SavedState(source);
			}

			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}
	
	/**
	 * Parcels picker positions only while this instance's dialog is the open one; otherwise only
	 * the superclass state is kept.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		if(lastDialogType != dialogType || getDialog() == null) {
			return superState;
		}
		final SavedState myState = new SavedState(superState);
		float currentSetting = 0;
		
		if(unitMode == 1) {
			
			if(this.getKey().compareToIgnoreCase("setting_profile_height") == 0
					&& isImperial(getContext())) { // converter: feet/inch
				// Imperial height is saved as total inches, e.g. 5 and 8 as 68; other decimal
				// kinds as integer plus tenths.
				currentSetting = primaryPicker.getValue() * 12 + secondaryPicker.getValue();
			} else {
				currentSetting = primaryPicker.getValue() + secondaryPicker.getValue() / 10.0f;
			}
			myState.floatValue = currentSetting;
			myState.valueType = 1;
		} else if(unitMode == 21) {
			currentSetting = (float)seekValues[primaryPicker.getValue()];			
			myState.floatValue = currentSetting;
			myState.valueType = 1;
		} else {
			myState.intValue = primaryPicker.getValue();
		}
		return myState;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Restoring writes straight into the pickers, so it relies on showDialog having created
		// them first.
		if (state == null || !(state.getClass().equals(SavedState.class))) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		
		if(unitMode == 1) {
			Float convert = new Float(myState.floatValue);
			int intPart = convert.intValue();
			// Splits the saved float back: 154.3 gives 154 and 1543 - 1540 = 3; imperial height 68
			// gives 5 ft and 8 in.
			int fractionPart = Float.valueOf(convert.floatValue() * 10).intValue() - intPart * 10 ;
			if(this.getKey().compareToIgnoreCase("setting_profile_height") == 0
					&& isImperial(getContext())) { // converter: feet/inch
				intPart = convert.intValue() / 12;
				fractionPart = convert.intValue() - intPart * 12;
			}
			primaryPicker.setValue(intPart);
			secondaryPicker.setValue(fractionPart);
		} else if(unitMode == 21) {
			Float convert = new Float(myState.floatValue);
			currentInt = 0;
			for(int i = 0; i < seekValueCount; i++) {
				if(seekValues[i] == convert) {
					currentInt = i;
				}
			}
			primaryPicker.setValue(currentInt);
		} else {
			primaryPicker.setValue(myState.intValue);
		}
	}
}
