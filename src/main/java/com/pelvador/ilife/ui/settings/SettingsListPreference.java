/*
 * A preference that shows a single-choice dialog for one of several watch settings and writes the
 * choice straight into WatchSettings. Which setting it edits is decided at run time from the first
 * entry value ("male", "metric", "OBVERSE", "0", "SINGLE", "TWICE" or "VERTICAL").
 * onPrepareDialogBuilder reads the stored setting to preselect a row. Its click handler stores the
 * new setting, updates the summary, then forces a positive close so that onDialogClosed also saves
 * the matching entry value through setValue. Entries, entry values, the current value and the
 * summary pattern are kept in this class's own fields, and the getters and setters below are
 * overridden to use them.
 */
package com.pelvador.ilife.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.ilife.R;
import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.CalorieCalculator;
import com.pelvador.ilife.iLifeApp;

import java.util.UUID;

public class SettingsListPreference extends ListPreference implements DialogInterface.OnClickListener
{
	/**
	 * Row chosen in the dialog. It is set while preparing the builder and on each click, then read
	 * by onDialogClosed to pick the value to save; it starts at 0 and keeps its last value when no
	 * branch sets it.
	 */
	private int selectedIndex;

	private ItemAdapter adapter;
	private CharSequence[] entryLabels;
	private CharSequence[] entryValueArray;
	private String currentValue;
	/**
	 * Lets the first setValue persist even when the value equals the initial null.
	 */
	private boolean valueInitialized;
	/**
	 * Summary text, used as a format pattern by getSummary and replaced whenever setSummary is
	 * called.
	 */
	private String summaryText;

	/**
	 * Copies the entries, entry values and summary that ListPreference read from the XML
	 * attributes into this class's fields, which all later lookups use.
	 */
	public SettingsListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		entryLabels = super.getEntries();
		entryValueArray = super.getEntryValues();
		summaryText = (String) super.getSummary();
	}

	private int currentIndex()
	{
		return findIndexOfValue(currentValue);
	}

	/**
	 * True only when a device is saved and its UUID equals one of the two fixed wear UUIDs; a
	 * missing device or UUID gives false. Only the saved device info is checked here.
	 */
	private boolean isLeDeviceConnected()
	{
		iLifeApp app = (iLifeApp) getContext().getApplicationContext();
		WatchSettings.SavedDevice bleDeviceInfo = app.getWatchSettings().getDeviceInfo();
		if (bleDeviceInfo == null)
			return false;
		UUID deviceUuid = bleDeviceInfo.uuid;
		if (deviceUuid == null)
			return false;
		return BleUuids.FIXED_WEAR_UUID.equals(deviceUuid) || BleUuids.FIXED_WEAR_ALT_UUID.equals(deviceUuid);
	}

	private void applyGenderChange(String newGender)
	{
		WatchSettings settings = WatchSettings.getInstance(getContext());
		String oldGender = settings.getProfileGender();
		// The stride table is reloaded only when the gender really changes, and the new gender is
		// stored first so the reloaded table follows it.
		if (!oldGender.equals(newGender))
		{
			settings.setProfileGender(newGender);
			CalorieCalculator.loadStrideTable(settings, true);
		}
	}

	/**
	 * Scans from the last entry back to the first and returns the first match, so with duplicate
	 * values the highest index wins. A null value, a null array or no match gives -1.
	 */
	public int findIndexOfValue(String value)
	{
		if (value != null && entryValueArray != null)
		{
			int i = entryValueArray.length - 1;
			while (i >= 0)
			{
				if (entryValueArray[i].equals(value))
				{
					return i;
				}
				--i;
			}
		}
		return -1;
	}

	public CharSequence[] getEntries()
	{
		return entryLabels;
	}

	/**
	 * Label at the index of the current value, or null when the value is not among the entry
	 * values.
	 */
	public CharSequence getEntry()
	{
		int index = this.currentIndex();
		return index >= 0 && this.entryLabels != null ? this.entryLabels[index] : null;
	}

	public CharSequence[] getEntryValues()
	{
		return entryValueArray;
	}

	/**
	 * Uses the stored summary as a format pattern with the current entry as its argument, e.g.
	 * "Units: %s" with entry "Metric" gives "Units: Metric". Without either one it falls back to
	 * the ListPreference summary.
	 */
	public CharSequence getSummary()
	{
		CharSequence entry = this.getEntry();
		if (this.summaryText == null || entry == null)
		{
			return super.getSummary();
		}
		return String.format(this.summaryText, entry);
	}

	public String getValue()
	{
		return currentValue;
	}

	/**
	 * A positive close saves the value at selectedIndex, but only if the change listener accepts
	 * it; a cancel leaves the value unchanged.
	 */
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		if (positiveResult && selectedIndex >= 0 && entryValueArray != null)
		{
			String value = entryValueArray[selectedIndex].toString();
			if (this.callChangeListener(value))
			{
				this.setValue(value);
			}
		}
	}

	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getString(index);
	}

	/**
	 * Preselects a row from the stored watch setting and installs a click handler that saves the
	 * choice immediately. Throws if either array is missing.
	 */
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);
		if (entryLabels == null || entryValueArray == null)
		{
			throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
		}
		final WatchSettings settings = WatchSettings.getInstance(getContext());

		// Only a stored gender of "male" or "female" picks a row; any other value keeps the
		// previous selectedIndex.
		if (this.entryValueArray[0].equals("male"))
		{
			String gender = settings.getProfileGender();
			if (gender.equals("male"))
			{
				selectedIndex = 0;
			} else if (gender.equals("female"))
			{
				selectedIndex = 1;
			}
		} else if (this.entryValueArray[0].equals("metric"))
		{
			String units = settings.getUnits();
			if (units.equals("metric"))
			{
				selectedIndex = 0;
			} else
			{
				selectedIndex = 1;
			}
		} else if (this.entryValueArray[0].equals("OBVERSE"))
		{
			String wearDirection = settings.getWearDirection();
			if (wearDirection.equals("OBVERSE"))
			{
				selectedIndex = 0;
			} else
			{
				selectedIndex = 1;
			}
		}  else if (this.entryValueArray[0].equals("0"))
		{
			// style 0 is listed as the last entry
			int userStyle = Integer.valueOf(settings.getStyle());
			// The stored style number maps to rows as 1→0, 2→1, 3→2 and 0→3, e.g. style 0
			// preselects row 3.
			if (userStyle == 0)
			{
				selectedIndex = 3;
			} else
			{
				selectedIndex = userStyle - 1;
			}
		} else if (this.entryValueArray[0].equals("SINGLE"))
		{
			String wakeScreen = settings.getWakeScreen();
			if (wakeScreen.equals("SINGLE"))
			{
				selectedIndex = 0;
			} else
			{
				selectedIndex = 1;
			}
		} else if (this.entryValueArray[0].equals("TWICE"))
		{
			// The shake count maps to a row by subtracting two: 2→0 (TWICE), 3→1, 4→2.
			selectedIndex = settings.getMessageShakeTimes() - 2;
		} else if (this.entryValueArray[0].equals("VERTICAL"))
		{
			String messageDirection = settings.getMessageDisplay();
			if (messageDirection.equals("VERTICAL"))
			{
				selectedIndex = 0;
			} else
			{
				selectedIndex = 1;
			}
		}

		// For these devices this method adds no items and no cancel button to the wear direction
		// dialog.
		if (isLeDeviceConnected() && this.entryValueArray[0].equals("OBVERSE"))
		{
			// these devices get no wear direction choices
		}
		else
		{
			if (this.entryValueArray[0].equals("0"))
			{
				// Each row label becomes the prefix resource followed by its 1-based position,
				// e.g. the third row is the prefix plus "3".
				String names = getContext().getResources().getString(R.string.setting_style_name_prefix);
				String[] stylenum = getContext().getResources().getStringArray(R.array.setting_style_values);
				for (int i = 0; i <stylenum.length; i++)
				{
					stylenum[i] = names + String.valueOf(i + 1);
				}

				// The icons are listed as style 1, 2, 3 then 0, matching the row order used for
				// preselection.
				adapter = new ItemAdapter(getContext(), stylenum, new int[]{R.drawable.ic_watch_style_1, R.drawable.ic_watch_style_2, R.drawable.ic_watch_style_3, R.drawable.ic_watch_style_0});
				builder.setAdapter(adapter, null);
			}

			// Each click writes the setting at once, closes the dialog as if OK were pressed and,
			// except for the style list, flags the settings as modified.
			builder.setSingleChoiceItems(this.entryLabels, selectedIndex, new AlertDialog.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					selectedIndex = which;

					if (entryValueArray[0].equals("0"))
					{
						setSummary(entryLabels[which]);
						// Row 3 becomes style 0 and rows 0–2 become styles 1–3, e.g. row 1 stores
						// style "2". selectedIndex then holds that style number, which
						// onDialogClosed uses as the index into the entry values.
						if (which == 3)
							which = 0;
						else
							which = which + 1;
						selectedIndex = which;
						settings.setStyle(String.valueOf(selectedIndex));
					}

					// Rows 0 and 1 pick the first and second value of whichever list this is; row
					// 2 is handled only for the shake list.
					if (which == 0)
					{
						if (entryValueArray[0].equals("male"))
						{
							// applyGenderChange stores the gender and reloads the stride table
							// only when it differs from the stored one.
							applyGenderChange("male");
							settings.setProfileGender("male");
						} else if (entryValueArray[0].equals("metric"))
						{
							settings.setUnits("metric");
						} else if (entryValueArray[0].equals("OBVERSE"))
						{
							settings.setWearDirection("OBVERSE");
							setSummary(getContext().getResources().getString(R.string.setting_wear_left_wrist));
						} else if (entryValueArray[0].equals("SINGLE"))
						{
							settings.setWakeScreen("SINGLE");
							setSummary(getContext().getResources().getString(R.string.setting_wake_single_tap));
						} else if (entryValueArray[0].equals("TWICE"))
						{
							settings.setMessageShake("TWICE");
							setSummary(entryLabels[which]);
						} else if (entryValueArray[0].equals("VERTICAL"))
						{
							settings.setMessageDisplay("VERTICAL");
							setSummary(getContext().getString(R.string.setting_message_vertical));
						}
					} else if (which == 1)
					{
						if (entryValueArray[0].equals("male"))
						{
							applyGenderChange("female");
							settings.setProfileGender("female");
						} else if (entryValueArray[0].equals("metric"))
						{
							settings.setUnits("imperial");
						} else if (entryValueArray[0].equals("OBVERSE"))
						{
							settings.setWearDirection("REVERSE");
							setSummary(getContext().getResources().getString(R.string.setting_wear_right_wrist));
						} else if (entryValueArray[0].equals("SINGLE"))
						{
							settings.setWakeScreen("DOUBLE");
							setSummary(getContext().getResources().getString(R.string.setting_wake_double_tap));
						} else if (entryValueArray[0].equals("TWICE"))
						{
							settings.setMessageShake("THRICE");
							setSummary(entryLabels[which]);
						} else if (entryValueArray[0].equals("VERTICAL"))
						{
							settings.setMessageDisplay("HORIZONTAL");
							setSummary(getContext().getString(R.string.setting_message_horizontal));
						}
					} else if (which == 2)
					{
						if (entryValueArray[0].equals("TWICE"))
						{
							settings.setMessageShake("FOUR");
							setSummary(entryLabels[which]);
							String message = getContext().getString(R.string.setting_shake_four_battery_hint);
							// Choosing four shakes also shows a battery hint message.
							SettingsFragment.showPowerHint(message, getContext());
						}
					}

					// Passing BUTTON_POSITIVE to the preference's own onClick before dismissing
					// makes the close count as a positive result, so onDialogClosed saves the
					// entry value at selectedIndex.
					SettingsListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					dialog.dismiss();
					if (!entryValueArray[0].equals("0"))
					{
						SettingsFragment.updateModifyState(true, getContext());
					}

				}
			});

			// The positive button is cleared because a row click alone closes and saves; Cancel is
			// the only button left.
			builder.setPositiveButton(null, null);
			builder.setNegativeButton(android.R.string.cancel, null);
		}
	}

	/**
	 * Only an exact SavedState instance carries a value to restore; anything else goes to the
	 * superclass unchanged.
	 */
	protected void onRestoreInstanceState(Parcelable state)
	{
		if (state == null || !state.getClass().equals(SavedState.class))
		{
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		this.setValue(myState.savedValue);
	}

	/**
	 * A persistent preference gets its value back from storage, so the value goes into the saved
	 * state only when the preference is not persistent.
	 */
	protected Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		if (this.isPersistent())
		{
			return superState;
		}
		SavedState myState = new SavedState(superState);
		myState.savedValue = this.getValue();
		return myState;
	}

	/**
	 * When restoring, the persisted string is read with the current value as the fallback;
	 * otherwise the XML default from onGetDefaultValue is used.
	 */
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		this.setValue(restoreValue ? this.getPersistedString(currentValue) : (String) defaultValue);
	}

	public void setEntries(int entriesResId)
	{
		this.setEntries(this.getContext().getResources().getTextArray(entriesResId));
	}

	public void setEntries(CharSequence[] entries)
	{
		this.entryLabels = entries;
	}

	public void setEntryValues(int entryValuesResId)
	{
		this.setEntryValues(this.getContext().getResources().getTextArray(entryValuesResId));
	}

	public void setEntryValues(CharSequence[] entryValues)
	{
		this.entryValueArray = entryValues;
	}

	/**
	 * Also replaces the stored summary pattern, so a later getSummary formats the new text. Null
	 * clears the pattern, which sends getSummary back to the superclass summary.
	 */
	public void setSummary(CharSequence summary)
	{
		super.setSummary(summary);
		if (summary == null && this.summaryText != null)
		{
			this.summaryText = null;
		} else if (summary != null && !summary.equals(this.summaryText))
		{
			this.summaryText = summary.toString();
		}
	}

	/**
	 * Persists on a real change or on the first call, but notifies of a change only when the value
	 * differs. The comparison uses TextUtils.equals, so null matches null.
	 */
	public void setValue(String value)
	{
		boolean changed = !TextUtils.equals(this.currentValue, value);
		if (changed || !valueInitialized)
		{
			this.currentValue = value;
			valueInitialized = true;
			this.persistString(value);
			if (changed)
			{
				this.notifyChanged();
			}
		}
	}

	/**
	 * The index must lie within the entry values; with no entry values nothing is set.
	 */
	public void setValueIndex(int index)
	{
		if (entryValueArray != null)
		{
			this.setValue(entryValueArray[index].toString());
		}
	}

	/**
	 * Carries the value across instance-state saving for non-persistent preferences.
	 */
	private static class SavedState extends Preference.BaseSavedState
	{
		String savedValue;

		public SavedState(Parcelable superState)
		{
			super(superState);
		}

		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeString(this.savedValue);
		}
	}

	/**
	 * Supplies the style rows with a label, an icon and a check mark, and checks the row of the
	 * stored style when it is built.
	 */
	private class ItemAdapter extends BaseAdapter
	{
		private String[] items;
		private int[] icons;
		private LayoutInflater inflater;
		private Context applicationContext;
		/**
		 * Sized for the four style rows, so items may have at most four entries.
		 */
		private boolean[] checked = new boolean[]{false, false, false, false};

		@Override
		public int getCount()
		{
			return items.length;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				// Reuses a recycled row view when the list supplies one and inflates the item
				// layout otherwise.
				view = inflater.inflate(R.layout.settings_list_preference_item, null);
			}
			TextView text = (TextView) view.findViewById(R.id.settings_list_item_text);
			text.setText(items[position]);
			ImageView image = (ImageView) view.findViewById(R.id.icon);
			image.setImageResource(icons[position]);
			CheckedTextView checkedText = (CheckedTextView) view.findViewById(R.id.settings_list_item_check);
			checkedText.setChecked(checked[position]);
			return view;
		}

		public ItemAdapter(Context context, String[] items, int[] icons)
		{
			this.applicationContext = context;
			this.inflater = LayoutInflater.from(context);
			this.items = items;
			this.icons = icons;

			// Same style-to-row mapping as the dialog: style 0 goes to row 3, and style n goes to
			// row n-1.
			int userStyle = Integer.valueOf(WatchSettings.getInstance(SettingsListPreference.this.getContext()).getStyle());
			if (userStyle == 0)
				userStyle = 3;
			else
				userStyle = userStyle - 1;
			setSelectedPosition(userStyle);
		}

		private void setSelectedPosition(int position)
		{
			for (int i = 0; i < items.length; i++)
			{
				if (i == position)
					checked[i] = true;
				else
					checked[i] = false;
			}
		}
	}
}
