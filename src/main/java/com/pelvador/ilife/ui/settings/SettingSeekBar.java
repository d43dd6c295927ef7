/*
 * A preference that edits height, weight or a small integer setting through a dialog of
 * NumberPickers, chosen by the settingArray attribute read in the constructor. showDialog reads
 * the current value from WatchSettings or the persisted int, splits it into two parts with
 * toHeightParts or toWeightParts, and loads the pickers. onValueChange redraws the summary and,
 * when the unit picker moves, converts the shown value and reconfigures both pickers. On a
 * positive close onDialogClosed recombines the parts, converts imperial input to centimetres or
 * kilograms, persists it and writes through DataManager. Units change live in the shared
 * WatchSettings, so a cancelled dialog restores the snapshot taken at show.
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
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.util.CommonUtils;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.CalorieCalculator;
import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.SunscreenUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SettingSeekBar extends DialogPreference implements NumberPicker.OnValueChangeListener, NumberPicker.Formatter{
	/**
	 * Each range array is read the same way: index 0 is the value shown when the dialog opens with
	 * nothing restored, index 2 is the lowest whole value, and index 1 sets the top, used minus
	 * one for the first picker and as-is for the second (imperialInchesRange gives 0 to 11,
	 * inchesRange 0 to 9).
	 */
	public static final int metricHeightRange[] =  {170,242,61};
	public static final int imperialFeetRange[] = {5,8,2};
	public static final int weightPoundsRange[] =  {60,161,9};
	public static final int weightKilogramsRange[] =  {132,355,20};
	public static final int inchesRange[] = {0,9,0};
	public static final int imperialInchesRange[] = {6,11,0};
	public static final int ageRange[] = {8,11,3};
	
	/**
	 * Shared by every instance: showDialog stores its settingMode here and onDialogClosed resets
	 * it to 0, so onSaveInstanceState saves picker state only for the preference whose dialog is
	 * open.
	 */
	public static int lastSettingType = 0;
	public static final String TAG = SettingSeekBar.class.getSimpleName();
	
	private final int initialMode = 0;
	/**
	 * 1 selects the two-picker layout with a unit picker and float values, 0 a single picker with
	 * an int value; 2 takes the text-view path in onDialogClosed, onRestoreInstanceState and
	 * onSaveInstanceState.
	 */
	public int displayMode = 0;
	
	/**
	 * Static, so shared by all instances; set by isImperial and showDialog, and read by
	 * onDialogClosed and onValueChange, which depend on one of those having run.
	 */
	private static WatchSettings profileStore;
	
	/**
	 * Values of the settingArray attribute that the constructor and later switches compare with
	 * settingMode.
	 */
	private final int typeHeight = 2;
	private final int typeWeight = 3;
	private final int typeAge = 5;
	public int defaultValue = 14;
	
	private TextView subtitleView;
	/**
	 * Value last loaded or persisted; showDialog also uses pendingIntValue as the first picker's
	 * starting position.
	 */
	private int pendingIntValue; 
	private float pendingFloatValue;
	/**
	 * Bounds of the first picker, set in showDialog and again on a unit switch in onValueChange;
	 * the three clamp methods read them.
	 */
	private int minLimit;
	private int maxLimit;
	/**
	 * Units as they were when the dialog opened; a cancelled dialog writes them back, undoing
	 * switches made on the unit picker.
	 */
	private String unitSystem = "";
	private int settingMode;
	/**
	 * Until a value is restored or confirmed, the first call to toHeightParts or toWeightParts
	 * returns the range defaults and clears firstValueCall.
	 */
	private boolean restored;
	private boolean firstValueCall = true;
	
	private NumberPicker primaryPicker;
	private NumberPicker secondaryPicker;
	private NumberPicker unitPicker;
	private TextView feetView;
	private TextView inchesView;
	private TextView unitView;
	private TextView titleView;
	
	public SettingSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextPreferenceStyle);
	}
	
	public SettingSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	
		// The attribute is found by name, ignoring case; if it is absent settingMode stays 0 and
		// the default single-picker layout is used.
		for(int i= 0; i < attrs.getAttributeCount();i++){
			String name = attrs.getAttributeName(i);
			if(name.equalsIgnoreCase("settingArray")){
				settingMode = attrs.getAttributeIntValue(i,0);
			}
		}
		
		// Height and weight get the two-picker layout and float mode; the age type and any other
		// value keep a single picker and int mode.
		switch (settingMode) {
		case typeHeight:	//height
		case typeWeight:	//weight
			displayMode = 1;
			setDialogLayoutResource(R.layout.setting_seekbar_two_hpicker);
			break;
		case typeAge:
			displayMode = 0;
			setDialogLayoutResource(R.layout.setting_seekbar);
			break;
		default:
			setDialogLayoutResource(R.layout.setting_seekbar);
		}
		firstValueCall = true;
	}
	
	private float clampWeight(float value) {
		// The upper test allows up to nine tenths above maxLimit, so with maxLimit 240 a value of
		// 240.5 passes while 241.0 becomes 240; below minLimit the value is raised to minLimit
		// with no fraction.
		if(value > (double)maxLimit + 0.9)
			value = (float)maxLimit;
		else if (value < (float)minLimit)
			value = (float)minLimit;
		return value;
	}
	
	/**
	 * Keeps an integer within minLimit and maxLimit inclusive.
	 */
	private int clampInt(int value) {
		if(value > maxLimit)
			value = maxLimit;
		else if(value < minLimit)
			value = minLimit;
		return value;
	}
	
	/**
	 * Works in total inches while minLimit and maxLimit are in feet: with minLimit 2 and maxLimit
	 * 7 the accepted range is 24 to 95 inches, the top being 7 ft 11 in.
	 */
	private float clampHeight(float value) {
		int maxHeight;
		int minHeight;
		maxHeight = (maxLimit * 12) + 11;
		minHeight = minLimit * 12;
		if(value > (float)maxHeight)
			value = (float)maxHeight;
		else if (value < (float)minHeight)
			value = (float)minHeight;
		return value;
	}
	
	/**
	 * Reads the pickers directly, so it must run after showDialog has assigned them. Imperial
	 * height goes through the unit_height_format string with feet and inches; every other case
	 * joins whole and tenth with the dot_sign string and a unit, so 70, 5 and kg give 70,
	 * dot_sign, 5, a space and kg.
	 */
	private String buildSummary(boolean isWeight, boolean isImperial){
		String summary = new String();
		String unit = new String();			
		Resources res = getContext().getResources();
		
		if (isWeight) {
			unit = isImperial?res.getString(R.string.lb):res.getString(R.string.kg);
		} else {
			if (isImperial) {
				return String.format(res.getString(R.string.unit_height_format),
					primaryPicker.getValue(),secondaryPicker.getValue());
			}
			unit = res.getString(R.string.cm);
		}
		summary = primaryPicker.getValue() + res.getString(R.string.dot_sign)
				+ secondaryPicker.getValue() + " " + unit;
		return summary;
	}
	
	// splits a height in cm into feet and inches, or into whole and tenth centimetres
	private int[] toHeightParts(float cm, boolean isImperial) {
		int retVal[] = new int[2];
		int feet, inches;
		int maxVaule;
		int minValue;
		int maxInchValue;
		int minInchValue;
		
		// The whole part is held between index 2 and index 1 minus one of its range; when it is
		// clamped, the second part is forced to the matching end of the second range.
		if(isImperial){
			maxVaule = imperialFeetRange[1]-1;
			minValue = imperialFeetRange[2];
			maxInchValue = imperialInchesRange[1];
			minInchValue = imperialInchesRange[2];
		}
		else{
			maxVaule = metricHeightRange[1]-1;
			minValue = metricHeightRange[2];
			maxInchValue = inchesRange[1];
			minInchValue = inchesRange[2];
		}

		// Converts only when a value was restored or this is not the first call; otherwise the
		// input is ignored and the index 0 defaults are returned once. Imperial: 175 cm is 68.9
		// inches, giving 5 ft and a truncated 8 in. Metric: 170.46 cm gives 170 and round(1704.6)
		// - 1700 = 5.
		if(restored || !firstValueCall) {
			if (isImperial) {
				float totalInches = cm / 2.54f;
				feet = Float.valueOf(totalInches / 12).intValue();
				inches = Float.valueOf(totalInches - (feet * 12)).intValue();
			} else {
				feet = Float.valueOf(cm).intValue();
				inches = Float.valueOf((Math.round((cm)*10)) - (feet * 10)).intValue();
			}
		}
		else {
			feet = Float.valueOf(isImperial? SettingSeekBar.imperialFeetRange[0]: SettingSeekBar.metricHeightRange[0]).intValue();
			inches = isImperial ? imperialInchesRange[0] : inchesRange[0];
			firstValueCall = false;
		}
		
		// Clamping at the top also sets the second part to its maximum, so an imperial value above
		// 7 ft becomes 7 ft 11 in, and one below 2 ft becomes 2 ft 0 in.
		if (feet > maxVaule) {
			feet = maxVaule;
			inches = maxInchValue;
		} else if (feet < minValue) {
			feet = minValue;
			inches = minInchValue;
		}
		
		retVal[0] = feet;
		retVal[1] = inches;
		return retVal;
	}
	// splits a weight in kg into whole and tenth parts, converted to pounds when imperial
	private int[] toWeightParts(float kg, boolean isImperial) {
		int retVal[] = new int[2];
		int pounds, ounces;
		int maxVaule;
		int minValue;
		int maxOunceValue;
		int minOunceValue;
		// Hundredths above 96 round the kilograms up to the next whole number, so 70.98 becomes
		// 71.0 before splitting.
		int decimal = (int) (kg * 100) % 100;
		if (decimal > 96)
			kg =  (int) kg + 1;
		// In imperial mode the whole part is bounded by weightKilogramsRange, otherwise by
		// weightPoundsRange, each with index 2 as floor and index 1 minus one as top; the tenth
		// uses inchesRange in both.
		if(isImperial){
			maxVaule = weightKilogramsRange[1]-1;
			minValue = weightKilogramsRange[2];
			maxOunceValue = inchesRange[1];
			minOunceValue = inchesRange[2];
		}
		else{
			maxVaule = weightPoundsRange[1]-1;
			minValue = weightPoundsRange[2];
			maxOunceValue = inchesRange[1];
			minOunceValue = inchesRange[2];
		}

		if(restored || !firstValueCall) {
			// Imperial converts kilograms to pounds first: 70 kg is 154.32 lb, giving 154 and
			// round(1543.2) - 1540 = 3. Metric splits directly: 70.5 gives 70 and 5.
			if (isImperial) {
				float totalPounds = kg / 0.45359236f;
				pounds = Float.valueOf(totalPounds).intValue();
				ounces = Float.valueOf((Math.round((totalPounds)*10)) - (pounds * 10)).intValue();
			} else {
				pounds = Float.valueOf(kg).intValue();
				ounces = Float.valueOf((Math.round((kg)*10)) - (pounds * 10)).intValue();
			}
		}
		else {
			// defaults for the first call when no value was restored
			pounds = Float.valueOf(isImperial? SettingSeekBar.weightKilogramsRange[0]: SettingSeekBar.weightPoundsRange[0]).intValue();
			// The imperial default tenth is a fixed 3 rather than a range entry.
			ounces = isImperial ? 3 : inchesRange[0];
			firstValueCall = false;
		}
		
		if (pounds > maxVaule) {
			pounds = maxVaule;
			ounces = maxOunceValue;
		} else if (pounds < minValue) {
			pounds = minValue;
			ounces = minOunceValue;
		}
		
		retVal[0] = pounds;
		retVal[1] = ounces;
		return retVal;
	}
	
	/**
	 * Also refreshes the static profileStore as a side effect; the comparison ignores case, and
	 * any other unit string counts as metric.
	 */
	public static boolean isImperial(Context context) {
		profileStore = WatchSettings.getInstance(context);
		boolean isImperial = profileStore.getUnits().compareToIgnoreCase("imperial") == 0?true:false;
		return isImperial;
	}
	
	private void saveHeightRecord(float height){	
		// Builds today's local start and end from the current time with Date setters; the leftover
		// milliseconds vanish when both bounds are divided by 1000 into seconds.
		Date currentDate = new Date(System.currentTimeMillis());
		currentDate.setHours(0);
		currentDate.setMinutes(0);
		currentDate.setSeconds(0);
		long todayStart = currentDate.getTime();
		currentDate.setHours(23);
		currentDate.setMinutes(59);
		currentDate.setSeconds(59);
		long todayEnd = currentDate.getTime();
		DataManager dataManager = new DataManager(getContext());
		ArrayList<DailyRecord> recordLst = dataManager.getRecordsByTime(
				todayStart / 1000, todayEnd / 1000, 1);
		// Only the first record returned for today gets the new height; if today has no record
		// nothing is stored.
		if (recordLst.size() > 0) {
			DailyRecord lastRecord = recordLst.get(0);
			lastRecord.setHeight(height);
			dataManager.saveRecord(lastRecord);
		}
	}
	
	// Set min, max, value and listener for a number picker
	private void configurePicker(NumberPicker picker, 
			int maxValue, int minValue, int value) {
		// The value is set after the new range so NumberPicker clamps it into that range; this
		// preference is registered as the listener so onValueChange keeps receiving changes.
		picker.setMaxValue(maxValue);
		picker.setMinValue(minValue);
		picker.setValue(value);
		picker.setOnValueChangedListener(this);
	}
	
	public static void saveWeightRecord(Context context, float weight) {
		// Stores the weight as an integer count of thousandths, so 70.5 becomes 70500, against the
		// current time converted by CommonUtils.toUnixSeconds.
		Calendar now = Calendar.getInstance();
		long todayStart = CommonUtils.toUnixSeconds(now.getTime());
		DataManager dataManager = new DataManager(context);
		dataManager.saveDayValue((int) (weight * 1000), todayStart);
		
	}

	@Override
	@SuppressLint("DefaultLocale")
	public String format(int value) {
		String sValue = new String();
		
		String.format("%d", value * 10);
		
		return sValue;
	}
	
	/**
	 * Caches the value for later reads and persists it through the Preference's storage.
	 */
	public void setFloatValue(float value) {
		pendingFloatValue = value;
		persistFloat(value);
	}
	
	public void setIntValue(int value) {
		pendingIntValue = value;
		persistInt(value);		
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Focus is cleared after a positive press, before the dialog goes away and onDialogClosed
		// reads the values; mode 2 reads text views instead, and only mode 1 uses the second
		// picker.
		super.onClick(dialog, which);
		
		if(which == DialogInterface.BUTTON_POSITIVE && displayMode != 2) {
			primaryPicker.clearFocus();
			if(displayMode == 1) {
				secondaryPicker.clearFocus(); 
			}
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			float prevHeight;
			float height;
			// Text-view mode: the unit label decides between pounds, converted to kilograms before
			// persisting, and kilograms stored as entered; the change listener sees the entered
			// value before conversion.
			if( displayMode == 2) {
				float updatedHeight;
				String unit = (String) unitView.getText();
				height = DrawCircleView.combineWeight(Integer.valueOf((String) feetView.getText()), 
						Integer.valueOf((String) inchesView.getText()));
				if (unit.equals(getContext().getResources().getString(R.string.unit_lb))) {					
					profileStore.setUnits("imperial");
					if(callChangeListener(height)) {
						updatedHeight = height*0.45359236f;
						setFloatValue(updatedHeight);
						SettingSeekBar.saveWeightRecord(getContext(), updatedHeight);				
					}
				} else {
					profileStore.setUnits("metric");
					if(callChangeListener(height)) {	
						setFloatValue(height);
						SettingSeekBar.saveWeightRecord(getContext(), height);				
					}
				}
			} else if(displayMode == 1) {
				// Index 0 maps to metric and 1 to imperial, matching the labels showDialog set;
				// this runs before the isImperial checks below so they see the chosen unit.
				if (unitPicker != null) {
					if (unitPicker.getValue() == 0) {
						profileStore.setUnits("metric");
					} else {
						profileStore.setUnits("imperial");
					}
				}
				String key = getKey();
				// Imperial height is rebuilt as total inches, clamped, offered to the listener in
				// inches and stored in centimetres: 5 ft 9 in is 69 in, stored as 175.26 cm. The
				// stride table reloads only for a change of 10 cm or more; the day's record and
				// notification follow only a real change.
				if (key.compareToIgnoreCase("setting_profile_height") == 0 && isImperial(getContext())) {
					float tempHeight = primaryPicker.getValue() * 12 + secondaryPicker.getValue();
					tempHeight = clampHeight(tempHeight);
					if(callChangeListener(tempHeight)) {
						prevHeight = profileStore.getProfileHeight();
						height = tempHeight*2.54f;
						setFloatValue(height);
						profileStore.setProfileHeight(height);
						if (Math.abs(prevHeight -height) >= 10) {
							CalorieCalculator.loadStrideTable(profileStore, true);
						}
						if (prevHeight != height) {
							saveHeightRecord(height);
							profileStore.notifySettingsChanged();
						}
					}
				} else if (key.compareToIgnoreCase("setting_profile_weight") == 0 && isImperial(getContext())) {
					float tempWeight = primaryPicker.getValue() + ((float)secondaryPicker.getValue())/10;
					tempWeight = clampWeight(tempWeight);
					if(callChangeListener(tempWeight)) {
						float updatedWeight = tempWeight*0.45359236f;
						setFloatValue(updatedWeight);
						saveWeightRecord(getContext(),updatedWeight );
						profileStore.notifySettingsChanged();
					}
				} else {
					float result = primaryPicker.getValue() + ((float)secondaryPicker.getValue())/10;
					result = clampWeight(result);
					if(callChangeListener(result)) {
						prevHeight = profileStore.getProfileHeight();
						setFloatValue(result);
						if (settingMode == typeHeight) {
							if (prevHeight != result) {
								saveHeightRecord(result);
								profileStore.notifySettingsChanged();
							}
							if (Math.abs(prevHeight -result) >= 10) {
								CalorieCalculator.loadStrideTable(profileStore, true);
							}
						} else if (settingMode == typeWeight){
							Context context = getContext();
							saveWeightRecord(context,result );
							profileStore.notifySettingsChanged();
						}
					}
				}
			} else {
				// Single-picker mode persists the clamped integer; nothing goes to WatchSettings
				// or DataManager.
				int result = primaryPicker.getValue();
				result = clampInt(result);
				if(callChangeListener(result)) {
					setIntValue(result);
				}
			}
			// From now on toHeightParts and toWeightParts convert real values instead of returning
			// the range defaults.
			restored = true;
		} else {
			// On cancel the units snapshot from showDialog is written back, undoing any unit
			// picker switch; while the snapshot is still empty nothing is written.
			if (!unitSystem.equals("")) {
				profileStore.setUnits(unitSystem);
			}
		}
		// Marks that no dialog of this type is open, so onSaveInstanceState stops saving picker
		// state.
		lastSettingType = 0;
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Returns a Float for the picker modes and an Integer otherwise; the result is what
		// onSetInitialValue receives as its default.
		if(displayMode == 1 || displayMode == 2) {
			pendingFloatValue = a.getFloat(index, 0);
			return pendingFloatValue;
		} else {
			pendingIntValue = a.getInteger(index, 0);
			return pendingIntValue;
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if ((state == null) || (!state.getClass().equals(SavedState.class))) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }
	
		SavedState myState = (SavedState) state;
		// Restoring the super state first lets DialogPreference reopen its dialog through
		// showDialog, which creates the pickers before the values below are put into them.
		super.onRestoreInstanceState(myState.getSuperState());
		
		float value = myState.floatValue;
        // The float is split into whole and tenth: 70.5 gives 70 and 705 - 700 = 5.
        int primaryVal = Float.valueOf(value).intValue();
        int secondaryVal = Float.valueOf(value * 10).intValue() - (primaryVal * 10);
        
        if(displayMode == 1) {
        	// For imperial height the whole part is total inches, so 69 becomes 5 ft and 9 in.
        	if(getKey().compareToIgnoreCase("setting_profile_height") == 0 && isImperial(getContext())) {
        		// Imperial height was saved as total inches.
        		secondaryVal = primaryVal % 12;
        		primaryVal = primaryVal / 12;
        	}
        	primaryPicker.setValue(primaryVal);
        	secondaryPicker.setValue(secondaryVal);
        } else if (displayMode == 2) {
        	feetView.setText(String.valueOf(primaryVal));
        	inchesView.setText(String.valueOf(secondaryVal));
        } else {
        	primaryPicker.setValue(myState.intValue);
        }
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// State is saved only while this preference's dialog is the open one, as recorded in the
		// shared lastSettingType; otherwise only the parent's state is returned.
		boolean isChangedPref = lastSettingType == settingMode && getDialog() != null;
	    if (!isChangedPref) {
	        // Doesn't need to be saved.
	        return superState;
	    }
	    SavedState myState = new SavedState(superState);
	    String key = getKey(); 
	    		
	    // The float mirrors onDialogClosed: total inches for imperial height, whole plus tenths
	    // otherwise. mode tells SavedState which field to write; in single-picker mode it stays 0
	    // and the int is written.
	    if(displayMode == 1) {
	    	float value = 0;
	    	if(key.compareToIgnoreCase("setting_profile_height") == 0 && isImperial(getContext())) {
	    		value = primaryPicker.getValue() * 12 + secondaryPicker.getValue();
	    	} else {
	    		value = primaryPicker.getValue() + ((float)secondaryPicker.getValue())/10;
	    	}
	        myState.floatValue = value;
	        myState.mode = 1;
	    } else if(displayMode == 2) {
			float value = DrawCircleView.combineWeight(Integer.valueOf((String) feetView.getText()), 
							Integer.valueOf((String) inchesView.getText()));
			myState.floatValue = value;
	        myState.mode = 2;			
		} else {
			int value = primaryPicker.getValue();
		    myState.intValue = value;
		}
	    
	    return myState;
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);
		if(displayMode == 1 || displayMode == 2) {
			// With a persisted value it is read back; otherwise the default is persisted at once
			// so later reads find it.
			if (restoreValue) {
				pendingFloatValue = getPersistedFloat(0);
			} else {
				// onGetDefaultValue can run before displayMode is set and return an Integer, so
				// any Number is accepted here; the integer branch expects an Integer.
				pendingFloatValue = ((Number) defaultValue).floatValue();
				persistFloat(pendingFloatValue);
			}
		} else {
			if (restoreValue) {
				pendingIntValue = getPersistedInt(0);
			} else {
				pendingIntValue = (Integer) defaultValue;
				persistInt(pendingIntValue);
			}
		}
		// Decides whether the first toHeightParts or toWeightParts call converts or returns the
		// range defaults.
		restored = restoreValue;
	}
	
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Needs the dialog to be showing; without the progress_val view the method does nothing.
		Dialog dialog = getDialog();
		TextView textView = (TextView) dialog.findViewById(R.id.progress_val);
		
		if( textView != null) {
	        String sValue;
	        // Of the pickers whose range this class sets, only the unit picker has a maximum of 1,
	        // so this branch means the unit changed: the shown value is converted and both pickers
	        // get new ranges and values.
	        if(picker.getMaxValue() == 1) { // change unit
	        	int updatedHeight[] = new int[2];
	        	int maxPicker[] = new int[3];
	        	
	        	String unitName = "";
	        	// The title is reset to dot_sign with the subtitle hidden, then replaced by ft and
	        	// inches when height switches to imperial.
	        	if(titleView != null && subtitleView != null) {
	        		Resources res = getContext().getResources();
	        		unitName = res.getString(R.string.dot_sign);
	        		titleView.setText(unitName);
	                subtitleView.setVisibility(View.INVISIBLE);
	                subtitleView.setText("");
	        	}
	        	// To imperial, the pickers are read as centimetres and tenths; to metric, as feet
	        	// and inches converted with 2.54, so 5 ft 9 in becomes 175.26 cm, shown as 175 and
	        	// 3. maxLimit here holds the picker maximum itself, while showDialog stores index
	        	// 1 and subtracts one on setup.
	        	if(settingMode == typeHeight) {
	        		float value = primaryPicker.getValue() + ((float)secondaryPicker.getValue())/10;
		        	if(newVal == 1) { //Imperial
	        			if(titleView != null && subtitleView != null) {
	        				Resources res = getContext().getResources();
	        				unitName = res.getString(R.string.ft);
	        				titleView.setText(unitName);
		        			unitName = res.getString(R.string.inches);
			                subtitleView.setText(unitName);
			                subtitleView.setVisibility(View.VISIBLE);
	        			}
	        			updatedHeight = toHeightParts(value, true);
	        			maxLimit = imperialFeetRange[1]-1;
	        			minLimit = imperialFeetRange[2];
	        			maxPicker[1] = imperialInchesRange[1];
	        			maxPicker[2] = imperialInchesRange[2];
	        			profileStore.setUnits("imperial");
	        		} else { // metric
	        			updatedHeight = toHeightParts(
	        					(primaryPicker.getValue() * 12
	        							+ secondaryPicker.getValue()) * 2.54f, false);
	        			maxLimit = metricHeightRange[1]-1;
	        			minLimit = metricHeightRange[2];
	        			maxPicker[1] = inchesRange[1];	
	        			maxPicker[2] = inchesRange[2];	        			
	        			profileStore.setUnits("metric");
	        		}
	        			        		
	        	} else if(settingMode == typeWeight) { // case weight
	        		// To imperial, the pickers are read as kilograms and toWeightParts converts
	        		// them; to metric, as pounds multiplied by 0.45359236 first, so 154.3 lb is
	        		// 69.989 kg, which the hundredths rule rounds to 70 and 0.
	        		float value = primaryPicker.getValue() + ((float)secondaryPicker.getValue())/10;
	        		if(newVal == 1) { //Imperial
	        			updatedHeight = toWeightParts(value, true);
	        			maxLimit = weightKilogramsRange[1]-1;
	        			minLimit = weightKilogramsRange[2];
	        			maxPicker[1] = inchesRange[1];
	        			maxPicker[2] = inchesRange[2];
	        			profileStore.setUnits("imperial");	        			
	        		} else { // metric
	        			updatedHeight = toWeightParts(value * 0.45359236f, false);
	        			maxLimit = weightPoundsRange[1]-1;
	        			minLimit = weightPoundsRange[2];
	        			maxPicker[1] = inchesRange[1];
	        			maxPicker[2] = inchesRange[2];
	        			profileStore.setUnits("metric");	        			
	        		}	        		
	        	}
	        	
	        	// The second picker's bounds come from maxPicker slots 1 and 2, mirroring the
	        	// range arrays; slot 0 is unused. Units were already written above, so the
	        	// isImperial calls below format the summary in the new unit.
	        	configurePicker(primaryPicker, maxLimit, minLimit, updatedHeight[0]);
	        	configurePicker(secondaryPicker, maxPicker[1], maxPicker[2], updatedHeight[1]);	        	
	        }
	        
	        // The summary in progress_val is rebuilt on every change; the age type shows the label
	        // resource SunscreenUtils.getUvLevelLabelRes returns for the first picker's value.
	        switch (settingMode) {
	        case typeHeight:	//height
	        	sValue = isImperial(getContext())? buildSummary(false, true) : buildSummary(false,false);
	        	textView.setText(sValue);
	            break;
	        case typeWeight:	//weight
	        	sValue = isImperial(getContext())? buildSummary(true, true) : buildSummary(true,false);
	        	textView.setText(sValue);
	            break;
	        case typeAge:
	        	textView.setText(SunscreenUtils.getUvLevelLabelRes(primaryPicker.getValue()));
	            break;
	        } 
		}
	}
	
	@Override
	protected void showDialog(Bundle state) {
		// The superclass creates the dialog first, so the lookups below find its views; the layout
		// resource set afterwards applies to later openings.
		super.showDialog(state);
		int layout = R.layout.setting_seekbar;
		switch (settingMode) {
		case typeHeight:
		case typeWeight:
			displayMode = 1;
			layout = R.layout.setting_seekbar_two_hpicker;
			break;
		}
		
		setDialogLayoutResource(layout);
		
		profileStore = WatchSettings.getInstance(getContext());
		unitSystem = profileStore.getUnits();
		
        int imperialParts[] = new int[2];
        int metricParts[] = new int[2];
        
        int maxSecondary[] = null;
        boolean imperial; 
        
        titleView = (TextView) getDialog().findViewById(R.id.title); 
        subtitleView = (TextView) getDialog().findViewById(R.id.subtitle); 
        
        switch (settingMode) {
			case typeHeight:
				// Height comes from WatchSettings in centimetres, not the persisted preference,
				// and is split for the active unit; maxLimit stores index 1 of the range, and the
				// picker setup below subtracts one.
				pendingFloatValue = profileStore.getProfileHeight();
				imperial = isImperial(getContext());
				if(imperial) {
					if(titleView != null) {
						CharSequence unitName = getContext().getResources().getString(R.string.ft);
						titleView.setText(unitName);
					}
					if(subtitleView != null) {
						CharSequence unitName = getContext().getResources().getString(R.string.inches);						
						subtitleView.setVisibility(View.VISIBLE);
						subtitleView.setText(unitName);
					}
					imperialParts = toHeightParts(pendingFloatValue, true);
					pendingIntValue = imperialParts[0];
					maxLimit = imperialFeetRange[1];
					minLimit = imperialFeetRange[2];
					maxSecondary = imperialInchesRange;
				} else {
					if(titleView != null) {
						String unitName = getContext().getResources().getString(R.string.dot_sign);
						titleView.setText(unitName);
						subtitleView.setVisibility(View.INVISIBLE);
						subtitleView.setText("");
						if(unitName.compareToIgnoreCase(".") != 0)
							titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
			        }
					metricParts = toHeightParts(pendingFloatValue, false);
					pendingIntValue = metricParts[0];
					maxLimit = metricHeightRange[1];
					minLimit = metricHeightRange[2];
					maxSecondary = inchesRange;
				}
			break;
			case typeWeight:
				// Weight comes from WatchSettings in kilograms; both units use inchesRange for the
				// tenth picker.
				pendingFloatValue = profileStore.getProfileWeight();
				if(titleView != null) {
					String unitName = getContext().getResources().getString(R.string.dot_sign);
					
					titleView.setText(unitName);
					subtitleView.setVisibility(View.INVISIBLE);
					subtitleView.setText("");
					if(unitName.compareToIgnoreCase(".") != 0)
						titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
				}
				if(isImperial(getContext())) {
					imperialParts = toWeightParts(pendingFloatValue, true);
					pendingIntValue = imperialParts[0];
					maxLimit = weightKilogramsRange[1];
					minLimit = weightKilogramsRange[2];
				} else {
					metricParts = toWeightParts(pendingFloatValue, false);
					pendingIntValue = metricParts[0];
					maxLimit = weightPoundsRange[1];
					minLimit = weightPoundsRange[2];
				}				
				maxSecondary = inchesRange;
			break;
			case typeAge:
				// Once a value was restored, pendingIntValue keeps what onSetInitialValue read
				// instead of ageRange[0].
				if(!restored)
					pendingIntValue = ageRange[0];
				maxLimit = ageRange[1];
				minLimit = ageRange[2];
				break;
		}
        if(pendingIntValue<minLimit) pendingIntValue = minLimit;
        if(pendingIntValue>maxLimit) pendingIntValue = maxLimit;

        Dialog dialog = getDialog();
        primaryPicker = (NumberPicker) dialog.findViewById(R.id.upper_numpicker);
        // With metricHeightRange, for example, the first picker spans 61 to 241.
        primaryPicker.setMaxValue(maxLimit-1);
        primaryPicker.setMinValue(minLimit);
        primaryPicker.setValue(pendingIntValue);
        primaryPicker.setOnValueChangedListener(this);
        primaryPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        
        secondaryPicker = (NumberPicker) dialog.findViewById(R.id.lower_numpicker);
        if (maxSecondary != null) {
        	secondaryPicker.setMaxValue(maxSecondary[1]);
        	secondaryPicker.setMinValue(maxSecondary[2]);
        }
        secondaryPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        
        String title1 = getContext().getString(R.string.unit_cm);
        String title2 = getContext().getString(R.string.unit_ft);
        if(settingMode == typeWeight) {
	        title1 = getContext().getString(R.string.unit_kg);
	        title2 = getContext().getString(R.string.unit_lb);
	    }
        
        // Index 0 is the metric label and index 1 the imperial one; onDialogClosed relies on this
        // order.
        String distances[] = {
        	title1,
        	title2
        };

        unitPicker = (NumberPicker) dialog.findViewById(R.id.unit_numpicker);
        unitPicker.setDisplayedValues(distances);
        unitPicker.setMaxValue(1);
        unitPicker.setMinValue(0);
        unitPicker.setOnValueChangedListener(this);     
        unitPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // selectedUnit starts at 1 (imperial) and only metric drops it to 0; every mode-1 case
        // sets the second picker's value and listener here.
        int selectedUnit = 1;
    	int inches;
        if(displayMode == 1) { // Picker view
        	if(settingMode == typeHeight && isImperial(getContext())){
        		inches = imperialParts[1];	
        	} else if(isImperial(getContext())) { //Imperial
        		unitPicker.setValue(1);
        		inches = imperialParts[1];
        	} else { // metric
        		selectedUnit = 0;
        		inches = metricParts[1];
        	}
            secondaryPicker.setValue(inches);
            secondaryPicker.setOnValueChangedListener(this);
            unitPicker.setValue(selectedUnit);
        }
		// A direct call with the second picker fills progress_val for the opening value; in the
		// height and weight layouts its maximum is 9 or 11, so no unit conversion runs.
		onValueChange(secondaryPicker,0,0);
		// Marks this dialog as open for onSaveInstanceState.
		lastSettingType = settingMode;
	}

	/**
	 * Parcelable state for recreation: mode picks which value is written, and the Parcel
	 * constructor reads back in the same order as writeToParcel.
	 */
	static private class SavedState extends Preference.BaseSavedState {
	    float floatValue;
	    int intValue;
	    int mode = 0; // 1: picker, 2: text views
	
	    public SavedState(Parcelable superState) {
	        super(superState);
	    }
	
	    public SavedState(Parcel source) {
	        super(source);
	        mode = source.readInt();
	        if (mode == 1 || mode == 2) {
	        	floatValue = source.readFloat();
	        } else {
	        	intValue = source.readInt();
	        }
	    }
	
	    /**
	     * Required by Parcelable to rebuild SavedState from a Parcel.
	     */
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
	        dest.writeInt(mode);
	        // After the mode, exactly one field is written, chosen by mode: the float for picker
	        // and text-view modes, otherwise the int.
	        if (mode == 1 || mode == 2) {
	        	dest.writeFloat(floatValue);
	        } else {
	        	dest.writeInt(intValue);
	        }
	    }
	    
	}
}
