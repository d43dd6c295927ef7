/*
 * A single-choice list preference where row 0 closes with no change and row 1 only records itself
 * in pendingChoice, leaving the dialog open until finishChoice receives a number. selectedMode
 * drives onDialogClosed: 0 changes nothing, 1 stores savedIndex as the value, and any other index
 * stores that entry value. While a dialog exists, selectedMode, pendingChoice and savedFlag are
 * kept across configuration changes in SavedState. After a restore, the re-created dialog is
 * hidden when row 1 was pending.
 */
package com.pelvador.ilife.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.Preference;

import com.pelvador.ilib.WatchSettings;

public class SettingListPreferenceStep extends ListPreference {
	private int selectedMode;
	private int pendingChoice;
	private int savedIndex;
	private int savedFlag;

	protected SettingListPreferenceStep() {
		super(null);
	}

	/**
	 * A positive number sets selectedMode 1 and savedIndex, e.g. 8000 leads to "8000" being
	 * stored. Zero or less leaves selectedMode as it is and closes with no change. With no dialog,
	 * onDialogClosed still runs with a negative result.
	 */
	public void finishChoice(int number) {
		Dialog pickerDialog = getDialog();
		Boolean makeChoice = false;
		if (pickerDialog != null) {
			if (number > 0) {
				this.selectedMode = 1;
				this.savedIndex = number;
				WatchSettings.getInstance(getContext());
				makeChoice = true;
			}
			pickerDialog.dismiss();
		}
		onDialogClosed(makeChoice);
	}

	public void onStepReset() {
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// Mode 0, set by tapping row 0, leaves the value as it is.
		if (selectedMode == 0) {
			WatchSettings.getInstance(getContext());
		} else {
			CharSequence[] stockValues;
			String fixedChoice;

			if (selectedMode == 1) {
				if (!positiveResult)
					return;
				// E.g. savedIndex 8000 becomes "8000", still subject to the change listener's
				// veto.
				fixedChoice = Integer.valueOf(savedIndex).toString();

				if (!callChangeListener(fixedChoice))
					return;
			} else {
				// Any other mode indexes the entry values; a negative mode or missing entry values
				// store nothing, e.g. mode 2 stores getEntryValues()[2].
				stockValues = getEntryValues();
				if (!positiveResult)
					return;
				if ((this.selectedMode < 0) || (stockValues == null)) {
					return;
				}

				// The dialog option is selected
				fixedChoice = stockValues[this.selectedMode].toString();
				if (!callChangeListener(fixedChoice)) {
					return;
				}
				WatchSettings.getInstance(getContext());
				Integer.parseInt(fixedChoice);
			}

			// Reached only on a positive result that the change listener accepted.
			setValue(fixedChoice);
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		WatchSettings.getInstance(getContext());

		// The checked row follows selectedMode, and -1 is shown as row 1.
		int checkedIndex = this.selectedMode;
		if (checkedIndex == -1)
			checkedIndex = 1;

		builder.setSingleChoiceItems(getEntries(), checkedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getEntryValues()[which].toString();
				WatchSettings.getInstance(getContext());

				// Row 1 records pendingChoice and leaves the dialog open; row 0 sets mode 0 and
				// closes as a negative click. Other rows are only marked checked by the list
				// itself.
				if (which == 1) {
					pendingChoice = which;
				} else if (which == 0) {
					selectedMode = which;
					SettingListPreferenceStep.this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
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
				&& stateSaved.getClass().equals(SettingListPreferenceStep.SavedState.class)) {
			SettingListPreferenceStep.SavedState myState = (SettingListPreferenceStep.SavedState) stateSaved;

			selectedMode = myState.savedMode;
			pendingChoice = myState.savedPending;
			savedFlag = myState.savedIndex;

			super.onRestoreInstanceState(myState.getSuperState());
			if (myState.isDialogShowing) {
				Dialog singleChoiceDialog = getDialog();
				if (singleChoiceDialog != null) {
					// Hides the re-created dialog, after onStepReset, when row 1 was pending and
					// savedFlag is not -1.
					if ((pendingChoice == 1)
							&& (savedFlag != -1)) {
						onStepReset();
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
		Parcelable parentState = super.onSaveInstanceState();
		final Dialog singleChoiceDialog = getDialog();
		// Extra state is saved only while a dialog exists; otherwise the three fields are not
		// kept.
		if (singleChoiceDialog == null) {
			return parentState;
		}

		SettingListPreferenceStep.SavedState sad = new SettingListPreferenceStep.SavedState(parentState);
		sad.isDialogShowing = singleChoiceDialog.isShowing();
		sad.dialogState = singleChoiceDialog.onSaveInstanceState();
		sad.savedMode = selectedMode;
		sad.savedPending = pendingChoice;
		sad.savedIndex = savedFlag;
		return sad;
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
	}

	/**
	 * writeToParcel must write in the order the Parcel constructor reads: the flag as 0 or 1, the
	 * dialog bundle, then the three ints.
	 */
	private static class SavedState extends Preference.BaseSavedState {
		boolean isDialogShowing;
		Bundle dialogState;
		int savedMode;
		int savedPending;
		int savedIndex;

		public SavedState(Parcel source) {
			super(source);
			isDialogShowing = source.readInt() == 1;
			dialogState = source.readBundle();
			savedMode = source.readInt();
			savedPending = source.readInt();
			savedIndex = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(isDialogShowing ? 1 : 0);
			dest.writeBundle(dialogState);
			dest.writeInt(savedMode);
			dest.writeInt(savedPending);
			dest.writeInt(savedIndex);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<SettingListPreferenceStep.SavedState> CREATOR = new Parcelable.Creator<SettingListPreferenceStep.SavedState>() {
			@Override
			public SettingListPreferenceStep.SavedState createFromParcel(Parcel in) {
				return new SettingListPreferenceStep.SavedState(in);
			}

			@Override
			public SettingListPreferenceStep.SavedState[] newArray(int size) {
				return new SettingListPreferenceStep.SavedState[size];
			}
		};
	}

}
