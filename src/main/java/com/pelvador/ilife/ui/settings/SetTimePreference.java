/*
 * Shows and stores four watch times (goal reminders A and B, auto-sleep start and end), choosing
 * which one by comparing the preference key while ignoring case. The constructor reads the stored
 * hour and minute from WatchSettings and puts them in the summary unless either is -1. A tap opens
 * a time-picker fragment, but only for the two sleep keys. saveTime writes a time back to the
 * field chosen by the key and refreshes the summary. The static pickerPending flag is shared by
 * all instances: when it is set, onToggled on the start preference can open the end preference's
 * picker.
 */
package com.pelvador.ilife.ui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;

public class SetTimePreference extends DialogPreference implements
		SettingSleepStartFragment.SleepStartToggleListener,
		SettingSleepEndFragment.SleepEndToggleListener {
	private static final String TAG = SetTimePreference.class.getSimpleName();
	public static int REQUEST_CODE = 1131;

	/**
	 * Static, so one flag is shared by every instance; onToggled clears it on first use, so at
	 * most one toggle after it is set can chain to the end picker.
	 */
	public static boolean pickerPending = false;
	
	public SetTimePreference(Context context, AttributeSet attrs) {
		// Defaults to the ringtone preference style attribute; the next constructor sets the
		// dialog layout.
		this(context, attrs, android.R.attr.ringtonePreferenceStyle);
	}

	public SetTimePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDialogLayoutResource(R.layout.dialog_preference_ringtone);

		// -1 marks an unset hour or minute in WatchSettings; every branch, and an unknown key,
		// returns before updateSummary, leaving the summary as declared.
		int beginH = -1, beginM = -1;

		String key = getKey();
		// Compared ignoring case, so "Setting_Goal_Reminder_A" also takes this branch.
		if (key.compareToIgnoreCase("setting_goal_reminder_a") == 0) {
			int[] alarmTime = WatchSettings.getInstance(getContext()).getGoalReminderA();
			if (alarmTime[0] == -1 || alarmTime[1] == -1)
				return;
			beginH = alarmTime[0];
			beginM = alarmTime[1];
		} else if (key.compareToIgnoreCase("setting_goal_reminder_b") == 0) {
			int[] alarmTime = WatchSettings.getInstance(getContext()).getGoalReminderB();
			if (alarmTime[0] == -1 || alarmTime[1] == -1)
				return;
			beginH = alarmTime[0];
			beginM = alarmTime[1];
		} else if (key.compareToIgnoreCase("setting_auto_sleep_mode_start") == 0) {
			int[] sleepStartTime = WatchSettings.getInstance(getContext()).getAutoSleepStart();
			if (sleepStartTime[0] == -1 || sleepStartTime[1] == -1)
				return;
			beginH = sleepStartTime[0];
			beginM = sleepStartTime[1];
		} else if (key.compareToIgnoreCase("setting_auto_sleep_mode_end") == 0) {
			int[] sleepEndTime = WatchSettings.getInstance(getContext()).getAutoSleepEnd();
			if (sleepEndTime[0] == -1 || sleepEndTime[1] == -1)
				return;
			beginH = sleepEndTime[0];
			beginM = sleepEndTime[1];
		}
		else
			return;

		// Reached only with both parts set; the time is formatted with the device's 12- or 24-hour
		// setting.
		updateSummary(beginH, beginM);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default is kept as the raw attribute string and handed to onSetInitialValue.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		String uriString = (String) defaultValue;

		// Nothing happens when a persisted value is being restored; only a non-empty default
		// string is parsed as a Uri.
		if (restoreValue)
			return;

		if (!TextUtils.isEmpty(uriString)) {
			handleUri(Uri.parse(uriString));
		}
	}

	private void handleUri(Uri uri) {
	}

	@Override
	protected void onClick() {
		// Replaces the base click handling, so a tap goes straight to the picker instead of the
		// layout dialog set in the constructor.
		showTimePicker();
	}

	@Override
	public void onToggled(Boolean end) {
		// Re-enables the preference that showTimePicker disabled while its picker was up.
		setEnabled(true);

		if (pickerPending) {
			pickerPending = false;

			String key = getKey();
			if (key.compareToIgnoreCase("setting_auto_sleep_mode_start") == 0)
			{
				WatchSettings watchSettings = WatchSettings.getInstance(getContext());
				// Chains only for the start key with auto-sleep on, and only when the stored end
				// hour or minute is -1.
				if (watchSettings.isAutoSleepEnabled()) {
					int[] sleepEndTime = watchSettings.getAutoSleepEnd();

					// no end time set yet: ask for it right away
					if (sleepEndTime[0] == -1
							|| sleepEndTime[1] == -1) {
						// Found by key in the same preference manager; the cast expects that
						// preference to be a SetTimePreference too.
						Preference endPicker = getPreferenceManager().findPreference(
								"setting_auto_sleep_mode_end");
						if (endPicker != null)
							((SetTimePreference) endPicker).openEndPicker();
					}
				}
			}
		}
	}

	public void openEndPicker() {
		showTimePicker();
	}

	public void updateSummary(int beginH, int beginM) {
		setSummary(SettingsFragment.formatTime(beginH, beginM, DateFormat.is24HourFormat(getContext())));
	}

	/**
	 * Disabled while a picker is up so another tap can't open a second one; onToggled re-enables
	 * it. Only the two sleep keys open a picker; other keys are left enabled.
	 */
	public void showTimePicker() {
		String key = getKey();
		WatchSettings watchSettings;
		if (key.compareToIgnoreCase("setting_auto_sleep_mode_start") == 0) {
			setEnabled(false);
			watchSettings = WatchSettings.getInstance(getContext());
			int[] sleepStartTime = watchSettings.getAutoSleepStart();
			// Unset parts open the picker at 0, e.g. a stored {-1, 30} is passed as {0, 30}.
			for (int i = 0; i < 2; i++) {
				if (sleepStartTime[i] == -1)
					sleepStartTime[i] = 0;
			}

			SettingSleepStartFragment picker = new SettingSleepStartFragment();
			picker.setInitialTime(sleepStartTime);
			// Not cancelable, so the back key and outside taps do not close the picker.
			picker.setCancelable(false);
			// The context must be a MainActivity; the start and end pickers use different fragment
			// tags.
			picker.show(((MainActivity) getContext()).getFragmentManager(), "timePicker");
		} else if (key.compareToIgnoreCase("setting_auto_sleep_mode_end") == 0) {
			setEnabled(false);
			watchSettings = WatchSettings.getInstance(getContext());
			int[] sleepEndTime = watchSettings.getAutoSleepEnd();
			for (int i = 0; i < 2; i++) {
				if (sleepEndTime[i] == -1)
					sleepEndTime[i] = 0;
			}

			SettingSleepEndFragment picker = new SettingSleepEndFragment();
			picker.setInitialTime(sleepEndTime);
			picker.setCancelable(false);
			picker.show(((MainActivity) getContext()).getFragmentManager(), "timePicker2");

		}
	}

	/**
	 * Stores to the WatchSettings field picked by the key; an unknown key stores nothing but still
	 * updates the summary.
	 */
	public void saveTime(int beginH, int beginM) {
		int hours = beginH;
		int minutes = beginM;

		String key = getKey();
		WatchSettings watchSettings = WatchSettings.getInstance(getContext());

		if (key.compareToIgnoreCase("setting_goal_reminder_a") == 0) {
			watchSettings.setGoalReminderATime(hours, minutes);
		} else if (key.compareToIgnoreCase("setting_goal_reminder_b") == 0) {
			watchSettings.setGoalReminderBTime(hours, minutes);
		} else if (key.compareToIgnoreCase("setting_auto_sleep_mode_start") == 0) {
			watchSettings.setSleepStartTime(hours, minutes);
		} else if (key.compareToIgnoreCase("setting_auto_sleep_mode_end") == 0) {
			watchSettings.setSleepEndTime(hours, minutes);
		}

		updateSummary(hours, minutes);
	}
}
