/*
 * A single-choice list preference in which row 1 does not pick directly: it opens a
 * SettingSeekFragment and hides the list until the fragment reports a number through onItemChosen.
 * pendingAction tells onDialogClosed what to store: -1 after the builder is prepared, 1 for a
 * number from the fragment, and another index for a plain row. selectedMode follows
 * SettingsFragment.state, where 2 means the fragment is up and the list dialog must stay hidden.
 * While a dialog exists, pendingAction and circumferenceRequested are saved across configuration
 * changes in SavedState.
 */
package com.pelvador.ilife.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.ui.MainActivity;

public class SettingListPreference extends ListPreference {
	/**
	 * Read from SettingsFragment.state each time the dialog is built; 0 is raised to 1, and 2
	 * means the seek fragment is showing.
	 */
	public int selectedMode;
	/**
	 * Number of entries replaceInEntries rewrites; with 0, none are rewritten.
	 */
	public int entryCount;
	private int pendingAction;
	/**
	 * Set to 1 when row 1 opens the seek fragment; onItemChosen copies it into pendingAction.
	 */
	private int circumferenceRequested;
	/**
	 * Number returned by the seek fragment and stored as the value when pendingAction is 1.
	 */
	private int selectedValue;

	protected SettingListPreference() {
		super(null);
	}

	public SettingListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Rewrites the first entryCount entries in place, replacing every occurrence of search; if the
	 * two strings are equal, nothing is touched. E.g. "12 mm)" with search "mm)" and substring ")"
	 * becomes "12 )".
	 */
	private CharSequence[] replaceInEntries(CharSequence[] entryList, String search,
			String substring) {
		if (search.compareTo(substring) != 0) {
			for (int i = 0; i < entryCount; i++) {
				entryList[i] = entryList[i].toString().replace(search, substring);
			}
		}

		return entryList;
	}

	/**
	 * Result path from the seek fragment: a positive number is recorded as a positive click with
	 * pendingAction 1, and zero or less as a negative click. dismiss then makes the base class
	 * call onDialogClosed with that button. Does nothing if there is no dialog.
	 */
	public void onItemChosen(int number) {
		Dialog choiceDialog = getDialog();
		if (choiceDialog == null)
			return;
		int choiceCode = DialogInterface.BUTTON_NEGATIVE;
		if (number > 0) {
			choiceCode = DialogInterface.BUTTON_POSITIVE;
			WatchSettings.getInstance(getContext());
			this.pendingAction = this.circumferenceRequested;
			// E.g. number 250 leads onDialogClosed to store "250".
			this.selectedValue = number;
		}
		onClick(choiceDialog, choiceCode);
		choiceDialog.dismiss();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// if positiveResult is false, DO NOT modify anything
		super.onDialogClosed(positiveResult);

		CharSequence[] stockValues;
		String newSelection;

		// 0 (row 0) changes nothing, 1 stores the seek number, and any other value indexes the
		// entry values; -1 from onPrepareDialogBuilder falls to default and returns there.
		switch (pendingAction) {
		case 0:
			return;
		case 1:
			if (!positiveResult)
				return;

			// E.g. selectedValue 250 becomes "250"; the change listener can still veto it.
			newSelection = Integer.valueOf(selectedValue).toString();
			if (!callChangeListener(newSelection))
				return;
			break;
		default:
			stockValues = getEntryValues();
			if (!positiveResult)
				return;
			if ((this.pendingAction < 0) || (stockValues == null)) {
				return;
			}

			// The dialog option is selected
			newSelection = stockValues[this.pendingAction].toString();
			if (!callChangeListener(newSelection))
				return;
			WatchSettings.getInstance(getContext());
			Integer.parseInt(newSelection);
		}

		// Reached only on a positive result that the change listener accepted.
		setValue(newSelection);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Expects a MainActivity context; SettingsFragment is looked up by tag in the support
		// fragment manager.
		SettingsFragment settingsFragment = (SettingsFragment) ((MainActivity) getContext())
				.getSupportFragmentManager().findFragmentByTag(SettingsFragment.tag);
		if (settingsFragment != null) {
			selectedMode = settingsFragment.state;

			// State 0 is raised to 1 both here and in the fragment. State 2 hides the list dialog,
			// either this one or, if this has none, the one of the preference keyed
			// setting_profile_circumference_sz.
			if (selectedMode == 0) {
				selectedMode = 1;
				settingsFragment.state = 1;
			} else if (selectedMode == 2) {
				Dialog customDialog = getDialog();
				if (customDialog == null) {
					Preference pref = settingsFragment.getPreferenceScreen()
							.findPreference("setting_profile_circumference_sz");
					SettingListPreference settingSeekPreference = (SettingListPreference) pref;
					customDialog = settingSeekPreference.getDialog();
				}
				if (customDialog != null)
					customDialog.hide();
			}
		} else {
			if (selectedMode == 0) {
				selectedMode = 1;
			} else if (selectedMode == 2) {
				Dialog customDialog = getDialog();
				customDialog.hide();
			}
		}

		WatchSettings.getInstance(getContext());
		// Reset so that closing without choosing a row ends in the default case and stores
		// nothing.
		this.pendingAction = -1;

		// Shows the rewritten entries with row 0 checked.
		builder.setSingleChoiceItems(replaceInEntries(getEntries(), "mm)", (new String()) + ")"), 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getEntryValues()[which].toString();
						WatchSettings.getInstance(getContext());

						// Row 1 keeps the list open but hidden. It opens the seek fragment aimed
						// back at this preference and sets state 2 here and in SettingsFragment,
						// so a rebuild keeps the list hidden.
						if (which == 1) {
							circumferenceRequested = which;

							MainActivity context = (MainActivity) getContext();
							// Create DialogFragment and show it.
							SettingSeekFragment fragment = new SettingSeekFragment();
							fragment.setHostActivity(context);
							fragment.setMode(32);
							fragment.setPreference(SettingListPreference.this);
							SettingSeekFragment.resultRequestCode = SettingSeekFragment.requestCodeFourth;
							fragment.setResultAction(2);
							fragment.show(context.getFragmentManager(),
									"settingCircumferenceFragment");

							SettingListPreference.this.getDialog().hide(); // 需要利用seekfragment回傳值後，才可dismiss
							SettingListPreference.this.selectedMode = 2;
							SettingsFragment settingsFragment = (SettingsFragment) context
									.getSupportFragmentManager()
									.findFragmentByTag(SettingsFragment.tag);
							settingsFragment.state = 2;

						} else {
							// Other rows close at once: row 0 as a negative click that changes
							// nothing, and higher rows as a positive click that stores that row's
							// entry value.
							pendingAction = which;
							if (which == 0) {
								SettingListPreference.this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
							} else {
								SettingListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
							}
							dialog.dismiss();
						}
					}
				});
	}

	@Override
	protected void onRestoreInstanceState(Parcelable stateSaved) {
		// Only an exact SavedState of this class is unpacked; any other state goes to the
		// superclass as is.
		if (stateSaved != null
				&& stateSaved.getClass().equals(SettingListPreference.SavedState.class)) {
			SettingListPreference.SavedState savedState = (SettingListPreference.SavedState) stateSaved;

			pendingAction = savedState.savedAction;
			circumferenceRequested = savedState.savedCircumference;

			super.onRestoreInstanceState(savedState.getSuperState());
			if (savedState.isDialogShowing) {
				Dialog singleChoiceDialog = getDialog();
				if (singleChoiceDialog != null) {
					// If the seek fragment was pending when the state was saved, the re-created
					// list dialog is hidden again so only the fragment shows.
					if ((circumferenceRequested == 1)
							&& (pendingAction == 1)) {
						singleChoiceDialog.hide();
					}
				}
			}
		} else {
			super.onRestoreInstanceState(stateSaved);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Extra state is saved only while a dialog exists; otherwise pendingAction and
		// circumferenceRequested are not kept.
		Parcelable parentState = super.onSaveInstanceState();
		final Dialog singleChoiceDialog = getDialog();
		if (singleChoiceDialog == null) {
			return parentState;
		}

		SettingListPreference.SavedState sad = new SettingListPreference.SavedState(parentState);
		sad.isDialogShowing = singleChoiceDialog.isShowing();
		sad.dialogState = singleChoiceDialog.onSaveInstanceState();
		sad.savedAction = pendingAction;
		sad.savedCircumference = circumferenceRequested;
		return sad;
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
	}

	/**
	 * writeToParcel must write in the order the Parcel constructor reads: the flag as 0 or 1, the
	 * dialog bundle, then the two ints.
	 */
	private static class SavedState extends Preference.BaseSavedState {
		boolean isDialogShowing;
		Bundle dialogState;
		int savedAction;
		int savedCircumference;

		public SavedState(Parcel source) {
			super(source);
			isDialogShowing = source.readInt() == 1;
			dialogState = source.readBundle();
			savedAction = source.readInt();
			savedCircumference = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(isDialogShowing ? 1 : 0);
			dest.writeBundle(dialogState);
			dest.writeInt(savedAction);
			dest.writeInt(savedCircumference);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Lets the platform rebuild this state from a Parcel.
		 */
		public static final Parcelable.Creator<SettingListPreference.SavedState> CREATOR = new Parcelable.Creator<SettingListPreference.SavedState>() {
			@Override
			public SettingListPreference.SavedState createFromParcel(Parcel in) {
				return new SettingListPreference.SavedState(in);
			}

			@Override
			public SettingListPreference.SavedState[] newArray(int size) {
				return new SettingListPreference.SavedState[size];
			}
		};
	}

}
