/*
 * Preference screen for a watch profile: it loads the general settings layout, seeds defaults on
 * first profile setup, and keeps each preference's summary in step with what is stored. One static
 * change listener is shared by every listed preference. It formats summaries by preference type
 * (list entry labels, ringtone titles, height, weight and step length in metric or imperial, alarm
 * limits stored at ten times the UI value) and writes or clears companion shared-preference keys
 * when switches change. applyInitialValue reads each stored value with the type the listener
 * expects and passes it through that listener, so start-up and user edits share one code path.
 * Picker and dialog results come back through onActivityResult, which picks the owning preference
 * by request code.
 */
package com.pelvador.ilife.ui.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;

import java.util.GregorianCalendar;
import java.util.List;

/**
 * The ResultListener callback onResult forwards into onActivityResult, so picker fragments report
 * their results through the same request-code dispatch as activity results.
 */
public class SettingsActivity extends PreferenceActivity implements SettingDatePickerFragment.ResultListener, SettingSeekFragment.SettingSeekResultListener, SettingReminderTimeFragment.ReminderResultListener,
		SettingTimePickerFragment.OnTimeResultListener, SettingSleepStartFragment.SleepStartResultListener, SettingSleepEndFragment.SleepEndResultListener {
	private static final String TAG = SettingsActivity.class.getSimpleName();

	/**
	 * Pattern given to android DateFormat.format when the birthday summary is built. It is public
	 * and static, so a change affects every instance.
	 */
	public static String dateFormat = "yyyy/MM/dd";
	public static String timeFormat = "HH:mm";
	public static String timeFormat12h = "hh:mm aa";
	/**
	 * Set to false while onCreate builds and populates the screen, and back to true once that is
	 * done.
	 */
	private static boolean loading = true;

	/**
	 * When a result for SettingListFragment.loaderId arrives with data, it is forwarded to this
	 * dialog. Whatever is stored here at that moment must be a RingtoneDialogFragment, or the cast
	 * there throws ClassCastException.
	 */
	private static DialogFragment activeDialog = null;
	private Activity activity;
	/**
	 * onCreate resets this to 0, turning the power-song switch off adds one, and onResume clamps
	 * it to at most 1.
	 */
	public static int changeCount = 0;
	/**
	 * Several of these constants share a value (modeZero, modeNull and modeTwo are all 0), so they
	 * cannot be told apart by value alone.
	 */
	public final int modeZero = 0;
	public final int modeOne = 1;
	public final int modeFour = 2;
	private final int modeNull = 0;
	public final int modeTwo = 0;
	public final int modeThree = 1;
	/**
	 * Restored from the "mState" key in onCreate and written back to it in onPause, so it survives
	 * the activity being recreated.
	 */
	public int stateSaved = 0;

	/**
	 * A preference value change listener that updates the preference's summary to reflect its new value.
	 */
	public static Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener()
	{
		// valueKind: 1 = height, 32 = step length, anything else = weight
		private String formatSummary(Preference preference, Object value, int valueKind, boolean imperial)
		{
			// Builds summary text for a numeric profile value. Imperial heights and step lengths
			// are split into whole feet and inches, with any fraction truncated. Metric values and
			// weights are printed with one decimal place followed by a localized unit label. For
			// example, 70 inches gives 5 feet 10 inches and goes through the
			// imperial_height_summary format, while 72 inches gives 6 feet and 0 inches and prints
			// only the feet label.
			String feetLabel, inchLabel, pairLabel, unitLabel;
			String summary;
			if (valueKind == 1)
			{
				if (imperial)
				{
					int feet, inches;
					// The value is parsed from its text form, so it must be numeric. Any other
					// text throws NumberFormatException.
					Float floatValue = new Float(value.toString()); // in inches
					// Both divisions truncate through intValue. With 70.9 inches, feet is 5 and
					// inches is (70.9 - 60) = 10.9, which truncates to 10.
					feet = Float.valueOf(floatValue / 12.0F).intValue();
					inches = Float.valueOf(floatValue - feet * 12).intValue();
					feetLabel = preference.getContext().getString(R.string.unit_imperialfeet);
					inchLabel = preference.getContext().getString(R.string.unit_imperialinches);
					pairLabel = preference.getContext().getString(R.string.imperial_height_summary);
					if (inches == 0)
						summary = String.format("%d %s", feet, feetLabel);
					else if (feet == 0)
						summary = String.format("%d %s", inches, inchLabel);
					else
						summary = String.format(pairLabel, feet, inches);
				}
				else
				{
					unitLabel = preference.getContext().getString(R.string.unit_metriccm);
					// String.format uses the default locale, so the decimal separator may be a
					// comma. For example, 170 comes out as "170.0" followed by the cm label.
					summary = String.format("%.1f %s", new Float(value.toString()), unitLabel);
				}
			}
			else if (valueKind == 32)
			{
				if (imperial)
				{
					int feet, inches;
					// Step length is stored in centimetres and converted here. For example, 76.2
					// cm / 2.54 gives 30 inches, which is 2 feet 6 inches.
					Float floatValue = new Float(value.toString()); // in cm
					floatValue = new Float(floatValue / 2.54F); // to inches
					feet = Float.valueOf(floatValue / 12.0F).intValue();
					inches = Float.valueOf(floatValue - feet * 12).intValue();
					// A step length shorter than the number of feet held in imperialStepRange[2]
					// is shown as exactly that many feet with no inches.
					if (feet < SettingSeekBarStep.imperialStepRange[2])
					{
						feet = SettingSeekBarStep.imperialStepRange[2];
						inches = 0;
					}
					feetLabel = preference.getContext().getString(R.string.unit_imperialfeet);
					inchLabel = preference.getContext().getString(R.string.unit_imperialinches);
					pairLabel = preference.getContext().getString(R.string.imperial_height_summary);
					if (inches == 0)
						summary = String.format("%d %s", feet, feetLabel);
					else if (feet == 0)
						summary = String.format("%d %s", inches, inchLabel);
					else
						summary = String.format(pairLabel, feet, inches);
				}
				else
				{
					unitLabel = preference.getContext().getString(R.string.unit_metriccm);
					summary = String.format("%s %s", String.format("%.1f", new Float(value.toString())), unitLabel);
				}
			}
			else
			{
				Context c = preference.getContext();
				if (imperial)
				{
					unitLabel = c.getString(R.string.unit_englishpounds);
					summary = String.format("%s %s", String.format("%.1f", new Float(value.toString())), unitLabel);
				}
				else
				{
					unitLabel = c.getString(R.string.unit_kilogram);
					// values above the upper limit are shown as the limit plus 0.9
					Float floatValue = new Float(value.toString());
					// The limit is read from the top entry of weightPoundsRange. If that entry
					// held 200, an input of 230 would be shown as "200.9".
					Float limit = Integer.valueOf(SettingSeekBar.weightPoundsRange[1]).floatValue();
					if (floatValue > limit)
						floatValue = limit + 0.9F;
					summary = String.format("%s %s", String.format("%.1f", floatValue), unitLabel);
				}
			}
			return summary;
		}

		// The framework calls this before it persists a user change, and applyInitialValue calls
		// it directly with stored values. Every path returns true, so no change is ever vetoed.
		// Dispatch goes to the first instanceof test that matches, so a subclass test must come
		// before the test for its superclass. SettingListPreferenceStep is a ListPreference, which
		// is why it is tested first.
		@Override
		public boolean onPreferenceChange(Preference preference, Object value)
		{
			boolean bValue, bImperial;
			int iValue;
			// value must not be null. applyInitialValue always passes the typed defaults -1,
			// -1.0F, false or "" when nothing is stored.
			String stringValue = value.toString(), key;
			Preference p2;

			if (preference instanceof SettingListPreferenceStep)
			{
				// For list preferences, look up the correct display value in the preference's 'entries' list.
				ListPreference listPreference = (SettingListPreferenceStep) preference;
				// findIndexOfValue returns -1 for a value that is not in the entry values, and the
				// summary is then cleared to null.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

				// A change of units refreshes the height and weight summaries.
				key = preference.getKey();
				if ((key.compareToIgnoreCase("setting_unit_weight") == 0) || (key.compareToIgnoreCase("setting_units") == 0))
				{
					WatchSettings watchSettings = WatchSettings.getInstance(preference.getContext());

					// Does the new value differ from the unit type stored in the watch settings?
					bValue = (stringValue.compareToIgnoreCase(watchSettings.getUnits()) != 0);
					// What is the current shared preferences value?
					bImperial = SettingSeekBar.isImperial(preference.getContext());
					// The imperial display is chosen when exactly one of the two flags is true. If
					// the new value differs from the WatchSettings units while shared preferences
					// say metric, stored values are converted to imperial. If both flags are true,
					// the stored metric values are shown unchanged.
					if (bValue != bImperial)
					{ // show the stored metric values converted to imperial
						Float f = watchSettings.getProfileHeight(); // cm
						// A stored value of -1.0 means the profile field was never set, so its
						// summary is left alone.
						if (f.floatValue() != -1.0) // convert to inches
						{
							Preference pref = preference.getPreferenceManager().findPreference("setting_profile_height");
							// Height is converted from centimetres to inches first. For example,
							// 180 cm becomes 70.87 inches, which formatSummary shows as 5 feet 10
							// inches.
							pref.setSummary(formatSummary(pref, new Float(f.floatValue() / 2.54F), 1, true));
						}
						f = watchSettings.getProfileWeight(); // kg
						if (f.floatValue() != -1.0) // convert to pounds
						{
							p2 = preference.getPreferenceManager().findPreference("setting_profile_weight");
							// Weight is converted from kilograms to pounds. For example, 70 kg /
							// 0.45359236 gives about 154.3, shown as "154.3" followed by the
							// pounds label.
							p2.setSummary(formatSummary(p2, new Float(f.floatValue() / 0.45359236F), 0, true));
						}
					}
					else
					{ // show the stored metric values as they are
						Float f = watchSettings.getProfileHeight(); // cm
						if (f.floatValue() > -1.0)
						{
							p2 = preference.getPreferenceManager().findPreference("setting_profile_height");
							p2.setSummary(formatSummary(p2, f, 1, false));
						}
						f = watchSettings.getProfileWeight(); // kg
						if (f.floatValue() > -1.0)
						{
							Preference pref = preference.getPreferenceManager().findPreference("setting_profile_weight");
							pref.setSummary(formatSummary(pref, f, 0, false));
						}
					}
				}
				else if (key.compareToIgnoreCase("setting_profile_circumference_sz") == 0)
				{
					WatchSettings.getInstance(preference.getContext());
				}
				return true;
			}
			else if (preference instanceof ListPreference)
			{
				// For list preferences, look up the correct display value in the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

				// A change of units refreshes the height and weight summaries.
				key = preference.getKey();
				// This is the same unit refresh as in the SettingListPreferenceStep branch.
				// Summaries are rewritten only for height and weight preferences that have a
				// stored value.
				if ((key.compareToIgnoreCase("setting_unit_weight") == 0) || (key.compareToIgnoreCase("setting_units") == 0))
				{
					WatchSettings watchSettings = WatchSettings.getInstance(preference.getContext());

					// Does the new value differ from the unit type stored in the watch settings?
					bValue = (stringValue.compareToIgnoreCase(watchSettings.getUnits()) != 0);
					// What is the current shared preferences value?
					bImperial = SettingSeekBar.isImperial(preference.getContext());
					if (bValue != bImperial)
					{ // show the stored metric values converted to imperial
						Float f = watchSettings.getProfileHeight(); // cm
						if (f.floatValue() != -1.0) // convert to inches
						{
							Preference pref = preference.getPreferenceManager().findPreference("setting_profile_height");
							pref.setSummary(formatSummary(pref, new Float(f.floatValue() / 2.54F), 1, true));
						}
						f = watchSettings.getProfileWeight(); // kg
						if (f.floatValue() != -1.0) // convert to pounds
						{
							p2 = preference.getPreferenceManager().findPreference("setting_profile_weight");
							p2.setSummary(formatSummary(p2, new Float(f.floatValue() / 0.45359236F), 0, true));
						}
					}
					else
					{ // show the stored metric values as they are
						Float f = watchSettings.getProfileHeight(); // cm
						if (f.floatValue() > -1.0)
						{
							p2 = preference.getPreferenceManager().findPreference("setting_profile_height");
							p2.setSummary(formatSummary(p2, f, 1, false));
						}
						f = watchSettings.getProfileWeight(); // kg
						if (f.floatValue() > -1.0)
						{
							Preference pref = preference.getPreferenceManager().findPreference("setting_profile_weight");
							pref.setSummary(formatSummary(pref, f, 0, false));
						}
					}
				}
				else if ((preference instanceof SettingListPreference) && (key.compareToIgnoreCase("setting_profile_circumference_sz") == 0))
				{
					WatchSettings.getInstance(preference.getContext());
				}

				return true;
			}
			else if (preference instanceof RingtonePreference)
			{
				// Empty values correspond to 'silent' (no ringtone).
				if (!TextUtils.isEmpty(stringValue))
				{
					Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
					if (ringtone == null)
					{
						// Clear the summary if there was a lookup error.
						preference.setSummary(null);
					}
					else
					{
						// Set the summary to reflect the new ringtone display name.
						String name = ringtone.getTitle(preference.getContext());
						preference.setSummary(name);
					}
				}
				// An empty value means "silent". No summary is set in that case, so the previous
				// summary stays.
				return true;
			}
			else if (preference instanceof SettingSeekBar)
			{
				SettingSeekBar sbar = (SettingSeekBar) preference;
				key = preference.getKey();
				// The negated test !(x >= 0) also returns early for NaN. It catches the -1.0F
				// default that applyInitialValue reads when nothing is stored, so an unset height
				// or weight keeps its summary.
				if (sbar.displayMode == 1) // a height or weight selector
				{
					if (!(new Float(value.toString()).floatValue() >= 0))
						return true;
					// Keys other than height and weight fall through with stringValue still
					// holding the raw number text.
					if (key.compareToIgnoreCase("setting_profile_height") == 0)
						stringValue = formatSummary(preference, value, 1, SettingSeekBar.isImperial(preference.getContext()));
					else if (key.compareToIgnoreCase("setting_profile_weight") == 0)
						stringValue = formatSummary(preference, value, 0, SettingSeekBar.isImperial(preference.getContext()));
					preference.setSummary(stringValue);
					return true;
				}
				if (key.compareToIgnoreCase("setting_profile_seek_tts") == 0)
				{
					if (new Float(value.toString()).floatValue() >= 0)
					{
						bValue = SettingSeekBar.isImperial(preference.getContext());
						WatchSettings.getInstance(preference.getContext());
					}
					return true;
				}
				else if (key.compareToIgnoreCase("setting_profile_age") == 0)
				{
					// The value must be an Integer here, or the cast throws. applyInitialValue
					// reads ints for this kind of seek bar, which keeps start-up calls consistent
					// with this cast.
					if (((Integer) value).intValue() < 0)
						return true; // age is invalid
				}
				else if (key.compareToIgnoreCase("setting_alarm_maximun_ui") == 0)
				{
					// the stored value is ten times the UI value
					iValue = ((Integer) value).intValue() * 10;
					if (iValue >= 0)
						preference.setSummary(String.format("%s %s", Integer.toString(iValue), "")); // no unit label
					else
						iValue = -1;
					// Writing through the editor does not call any change listener. Only a UI
					// change to the _ui key reaches this code, and this branch mirrors that change
					// into the stored key.
					SharedPreferences.Editor editor = preference.getEditor();
					editor.putInt("setting_alarm_maximun", iValue);
					editor.commit();
					return true;
				}
				else
				{
					iValue = ((Integer) value).intValue();
					if (key.compareToIgnoreCase("setting_alarm_minimun_ui") == 0)
					{
						// the stored value is ten times the UI value
						iValue = iValue * 10;
						if (iValue >= 0)
							preference.setSummary(String.format("%s %s", Integer.toString(iValue), "")); // no unit label
						else
							iValue = -1;
						SharedPreferences.Editor editor = preference.getEditor();
						editor.putInt("setting_alarm_minimun", iValue);
						editor.commit();
						return true;
					}
					// Negative values leave the summary as it was. Any other key shows the plain
					// number.
					if (iValue < 0)
						return true;
				}
				preference.setSummary(stringValue);
				return true;
			}
			else if (preference instanceof SettingSeekBarGoalStep) // steps
			{
				SettingSeekBarGoalStep sbar = (SettingSeekBarGoalStep) preference;
				key = preference.getKey();
				// This branch acts only when extra is 11. Otherwise the change is accepted with no
				// summary update, and applyInitialValue also skips these bars.
				if (sbar.extra != 11)
					return true;
				iValue = ((Integer) value).intValue();
				if (iValue < 0)
					return true;
				if (key.compareToIgnoreCase("setting_goal_steps") == 0)
				{
					String unit = preference.getContext().getString(R.string.unit_step_help);
					// For example, 8000 becomes "8000" followed by the steps label. Keys other
					// than setting_goal_steps show only the number.
					stringValue = String.format("%d %s", iValue, unit);
				}
				preference.setSummary(stringValue);
				return true;
			}
			else if (preference instanceof SettingSeekBarGoalCal) // calories
			{
				SettingSeekBarGoalCal sbar = (SettingSeekBarGoalCal) preference;
				key = preference.getKey();
				// This branch acts only when defaultScale is 12. The calorie summary is built the
				// same way as the step goal summary, using the unit_cal label.
				if (sbar.defaultScale != 12)
					return true;
				iValue = ((Integer) value).intValue();
				if (iValue < 0)
					return true;
				if (key.compareToIgnoreCase("setting_goal_calories") == 0)
				{
					String unit = preference.getContext().getString(R.string.unit_cal);
					stringValue = String.format("%d %s", iValue, unit);
				}
				preference.setSummary(stringValue);
				return true;
			}
			else if (preference instanceof SettingSeekBar2)
			{
				SettingSeekBar2 sbar = (SettingSeekBar2) preference;
				key = preference.getKey();
				// This mirrors the SettingSeekBar branch, with three differences: every key ends
				// at a single return, a valid age sets its summary directly, and the minimum-alarm
				// summary is set to an empty string rather than the scaled number.
				if (sbar.unitMode == 1) // a height or weight selector
				{
					if (!(new Float(value.toString()).floatValue() >= 0))
						return true;
					if (key.compareToIgnoreCase("setting_profile_height") == 0)
						stringValue = formatSummary(preference, value, 1, SettingSeekBar.isImperial(preference.getContext()));
					else if (key.compareToIgnoreCase("setting_profile_weight") == 0)
						stringValue = formatSummary(preference, value, 0, SettingSeekBar.isImperial(preference.getContext()));
					preference.setSummary(stringValue);
					return true;
				}
				if (key.compareToIgnoreCase("setting_profile_seek_tts") == 0)
				{
					if (new Float(value.toString()).floatValue() >= 0)
					{
						bValue = SettingSeekBar.isImperial(preference.getContext());
						WatchSettings.getInstance(preference.getContext());
					}
				}
				else if (key.compareToIgnoreCase("setting_profile_age") == 0)
				{
					if (((Integer) value).intValue() >= 0)
						preference.setSummary(stringValue);
					// else age is invalid
				}
				else if (key.compareToIgnoreCase("setting_alarm_maximun_ui") == 0)
				{
					// the stored value is ten times the UI value
					iValue = ((Integer) value).intValue() * 10;
					if (iValue >= 0)
						preference.setSummary(String.format("%s %s", Integer.toString(iValue), "")); // no unit label
					else
						iValue = -1;
					SharedPreferences.Editor editor = preference.getEditor();
					editor.putInt("setting_alarm_maximun", iValue);
					editor.commit();
				}
				else
				{
					iValue = ((Integer) value).intValue();
					if (key.compareToIgnoreCase("setting_alarm_minimun_ui") == 0)
					{
						// the stored value is ten times the UI value
						iValue = iValue * 10;
						if (iValue >= 0)
							preference.setSummary(new String());
						else
							iValue = -1;
						SharedPreferences.Editor editor = preference.getEditor();
						editor.putInt("setting_alarm_minimun", iValue);
						editor.commit();
					}
					else if (iValue >= 0)
						preference.setSummary(stringValue);
				}
				return true;
			}
			else if (preference instanceof SettingSeekBarStep)
			{
				SettingSeekBarStep sbar = (SettingSeekBarStep) preference;
				key = preference.getKey();
				if (sbar.valueKind == 1)
				{
					if (!(new Float(value.toString()).floatValue() >= 0))
						return true;
					if (key.compareToIgnoreCase("setting_profile_height") == 0)
						stringValue = formatSummary(preference, value, 1, SettingSeekBar.isImperial(preference.getContext()));
					else if (key.compareToIgnoreCase("setting_profile_weight") == 0)
						stringValue = formatSummary(preference, value, 0, SettingSeekBar.isImperial(preference.getContext()));
					else if (key.compareToIgnoreCase("setting_profile_step") == 0)
						stringValue = formatSummary(preference, value, 32, SettingSeekBar.isImperial(preference.getContext()));
				}
				else if (key.compareToIgnoreCase("setting_profile_seek_tts") == 0)
				{
					if (!(new Float(value.toString()).floatValue() >= 0))
						return true;
					bValue = SettingSeekBar.isImperial(preference.getContext());
					WatchSettings.getInstance(preference.getContext());
				}
				else if (key.compareToIgnoreCase("setting_profile_age") == 0)
				{
					if (((Integer) value).intValue() < 0)
						return true; // age is invalid
				}
				else if (key.compareToIgnoreCase("setting_alarm_maximun_ui") == 0)
				{
					// the stored value is ten times the UI value
					iValue = ((Integer) value).intValue() * 10;
					if (iValue >= 0)
						preference.setSummary(String.format("%s %s", Integer.toString(iValue), "")); // no unit label
					else
						iValue = -1;
					SharedPreferences.Editor editor = preference.getEditor();
					editor.putInt("setting_alarm_maximun", iValue);
					editor.commit();
					return true;
				}
				else
				{
					iValue = ((Integer) value).intValue();
					if (key.compareToIgnoreCase("setting_alarm_minimun_ui") == 0)
					{
						// the stored value is ten times the UI value
						iValue = iValue * 10;
						if (iValue >= 0)
							preference.setSummary(String.format("%s %s", Integer.toString(iValue), "")); // no unit label
						else
							iValue = -1;
						SharedPreferences.Editor editor = preference.getEditor();
						editor.putInt("setting_alarm_minimun", iValue);
						editor.commit();
						return true;
					}
					if (iValue < 0)
						return true;
				}
				preference.setSummary(stringValue);
				return true;
			}
			else if (preference instanceof SetDayPreference)
			{
				key = preference.getKey();
				if (key.compareToIgnoreCase("setting_profile_age") == 0)
				{
					iValue = ((Integer) value).intValue();
					// syncAge is called on a new SetDayPreference built from the same context, not
					// on the preference being changed. The summary is refreshed only when syncAge
					// returns a positive number.
					SetDayPreference sbar = new SetDayPreference(preference.getContext());
					if (sbar.syncAge(iValue) > 0)
					{
						int birthday[] = WatchSettings.getInstance(preference.getContext()).getBirthday();
						// GregorianCalendar counts months from 0, so the birthday array must hold
						// a zero-based month. For example, {1990, 0, 1} formats as "1990/01/01".
						key = (DateFormat.format(dateFormat, new GregorianCalendar(birthday[0], birthday[1], birthday[2]))).toString();
						preference.setSummary(key);
					}
				}
				return true;
			}
			else if (preference instanceof SettingSwitchPreference)
			{
				bValue = ((Boolean) value).booleanValue();
				key = preference.getKey();
				// Turning a switch off clears the companion value it controls: a music or
				// power-song URI, the profile icon, or an alarm limit, which is reset to the unset
				// value -1. Each write is committed immediately.
				if (!bValue) // user turned a switch off
				{
					SharedPreferences.Editor editor;
					if (key.compareToIgnoreCase("setting_music_switch") == 0)
					{
						editor = preference.getEditor();
						editor.putString("setting_music_uri", "");
						editor.commit();
					}
					else if (key.compareToIgnoreCase("setting_powerSong_switch") == 0)
					{
						editor = preference.getEditor();
						editor.putString("setting_powersong_uri", "");
						editor.commit();
						((SettingSwitchPreference) preference).setSummary("");
						changeCount++;
					}
					else if (key.compareToIgnoreCase("setting_icon_switch") == 0)
					{
						editor = preference.getEditor();
						editor.putString("setting_profile_icon", "");
						editor.commit();
					}
					else if (key.compareToIgnoreCase("setting_alarm_maximun_switch") == 0)
					{
						editor = preference.getEditor();
						editor.putInt("setting_alarm_maximun", -1);
						editor.commit();
					}
					else if (key.compareToIgnoreCase("setting_alarm_minimun_switch") == 0)
					{
						editor = preference.getEditor();
						editor.putInt("setting_alarm_minimun", -1);
						editor.commit();
					}
					else if (key.compareToIgnoreCase("setting_tts_switch") == 0)
					{
						SettingSwitchPreference switchPref = (SettingSwitchPreference) preference;
						// ttsSkipClear works once. When it is set, the text-to-speech summary is
						// kept this time and the flag is reset, so the next off clears it.
						if (!switchPref.ttsSkipClear)
							preference.getPreferenceManager().findPreference("setting_profile_seek_tts").setSummary("");
						else
							switchPref.ttsSkipClear = false;
					}
					else if (key.compareToIgnoreCase("setting_profile_auto_step") == 0)
					{
						WatchSettings.getInstance(preference.getContext());
					}
					else if (key.compareToIgnoreCase("setting_profile_auto_circumference") == 0)
					{
						WatchSettings.getInstance(preference.getContext());
					}
					// The off-summary is blanked for every key except these five switches, which
					// keep their existing summaryOff.
					if ((key.compareToIgnoreCase("setting_tts_switch") != 0) && (key.compareToIgnoreCase("setting_profile_auto_step") != 0)
							&& (key.compareToIgnoreCase("setting_profile_auto_circumference") != 0)
							&& (key.compareToIgnoreCase("setting_alarm_maximun_switch") != 0)
							&& (key.compareToIgnoreCase("setting_alarm_minimun_switch") != 0))
					{
						((SettingSwitchPreference) preference).setSummaryOff("");
					}
					return true;
				}

				// user turned a switch on
				if ((key.compareToIgnoreCase("setting_alarm_maximun_switch") == 0) || (key.compareToIgnoreCase("setting_alarm_minimun_switch") == 0))
					return true;
				if ((key.compareToIgnoreCase("setting_powerSong_switch") == 0) || (key.compareToIgnoreCase("setting_tts_switch") == 0)
						|| (key.compareToIgnoreCase("setting_profile_auto_step") == 0)
						|| (key.compareToIgnoreCase("setting_profile_auto_circumference") == 0))
				{
					WatchSettings.getInstance(preference.getContext());
				}
				else if (key.compareToIgnoreCase("setting_goal_reminder_a") == 0)
				{
					WatchSettings w = WatchSettings.getInstance(preference.getContext());
					// Nothing happens when WatchSettings already has the reminder enabled, or when
					// both its hour and minute are set. Only a reminder with an hour or minute of
					// -1, as initDefaults leaves it, opens the picker. onActivityResult saves a
					// reminder-A time only for SettingReminderTimeFragment.requestCodeHour
					// results.
					if (w.isGoalReminderA())
						return true;
					int arr[] = w.getGoalReminderA();
					if ((arr[0] != -1) && (arr[1] != -1))
						return true;
					// no reminder time set yet: ask for one
					((SettingSwitchPreference) preference).showPicker();
				}
				else if (key.compareToIgnoreCase("setting_goal_reminder_b") == 0)
				{
					WatchSettings w = WatchSettings.getInstance(preference.getContext());
					// This is the same rule as reminder A. Its time comes back under
					// SettingTimePickerFragment.requestCode.
					if (w.isGoalReminderB())
						return true;
					int arr[] = w.getGoalReminderB();
					if ((arr[0] != -1) && (arr[1] != -1))
						return true;
					// no reminder time set yet: ask for one
					((SettingSwitchPreference) preference).showPicker();
				}
				return true;
			}
			else if (preference instanceof SwitchPreference)
			{
				boolean flag = ((Boolean) value).booleanValue();
				key = preference.getKey();
				// Only turning auto sleep on can open a picker. The picker opens only when
				// WatchSettings reports auto sleep disabled and at least one of the start or end
				// times still has a -1 hour or minute.
				if (flag && (key.compareToIgnoreCase("setting_auto_sleep_mode") == 0)) // user turned auto sleep on
				{
					final WatchSettings w = WatchSettings.getInstance(preference.getContext());
					if (!w.isAutoSleepEnabled())
					{ // if disabled and user turned on, check if time is set
						int arr[] = w.getAutoSleepStart();
						int arr2[] = w.getAutoSleepEnd();
						Preference timePref;
						// If both times are set, nothing is opened. If only the start is set, the
						// end-time preference is used. If the start is missing, the start-time
						// preference is used and SetTimePreference.pickerPending is set. Either
						// way openEndPicker is called on the chosen preference. A preference that
						// is missing from the screen ends the handling silently.
						if ((arr[0] != -1) && (arr[1] != -1))
						{
							if ((arr2[0] != -1) && (arr2[1] != -1))
								return true;
							// sleep start is set: open the picker for sleep end time selection
							timePref = preference.getPreferenceManager().findPreference("setting_auto_sleep_mode_end");
							if (timePref == null)
								return true;
						}
						else
						{
							// sleep start is not set: open the picker for sleep start time selection
							timePref = preference.getPreferenceManager().findPreference("setting_auto_sleep_mode_start");
							if (timePref == null)
								return true;
							SetTimePreference.pickerPending = true;
						}
						((SetTimePreference) timePref).openEndPicker();
					}
				}
				return true;
			}
			else if (preference instanceof CheckBoxPreference)
			{
				bValue = ((Boolean) value).booleanValue();
				key = preference.getKey();
				SharedPreferences.Editor editor;
				// In this branch, turning a box off restores a value and turning it on clears one,
				// the reverse of the switch branch above. Off copies the alarm UI value times ten
				// into the stored key; a UI value of -1 stays -1. Off also restores the power-song
				// URI from its _ui copy.
				if (bValue == false)
				{
					if (key.compareToIgnoreCase("setting_alarm_maximun_switch") == 0)
					{
						// read alarm maximun from UI; the stored value is ten times the UI value
						iValue = preference.getSharedPreferences().getInt("setting_alarm_maximun_ui", -1);
						if (iValue > -1)
						{
							iValue = iValue * 10;
						}
						editor = preference.getEditor();
						editor.putInt("setting_alarm_maximun", iValue);
					}
					else if (key.compareToIgnoreCase("setting_alarm_minimun_switch") == 0)
					{
						// read alarm minimun from UI; the stored value is ten times the UI value
						iValue = preference.getSharedPreferences().getInt("setting_alarm_minimun_ui", -1);
						if (iValue > -1)
						{
							iValue = iValue * 10;
						}
						editor = preference.getEditor();
						editor.putInt("setting_alarm_minimun", iValue);
					}
					else if (key.compareToIgnoreCase("setting_powerSong_switch") == 0)
					{
						String tempUri = preference.getSharedPreferences().getString("setting_powersong_uri_ui", "");

						editor = preference.getEditor();
						// An empty _ui URI is written as null. SharedPreferences treats a null
						// string as removing the key.
						editor.putString("setting_powersong_uri", (tempUri.length() > 0) ? tempUri : null);
					}
					else
						return true;
				}
				else
				{
					if (key.compareToIgnoreCase("setting_music_switch") == 0)
					{
						editor = preference.getEditor();
						editor.putString("setting_music_uri", "");
					}
					else if (key.compareToIgnoreCase("setting_powerSong_switch") == 0)
					{
						editor = preference.getEditor();
						editor.putString("setting_powersong_uri", "");
					}
					else if (key.compareToIgnoreCase("setting_icon_switch") == 0)
					{
						editor = preference.getEditor();
						editor.putString("setting_profile_icon", "");
					}
					else if (key.compareToIgnoreCase("setting_alarm_maximun_switch") == 0)
					{
						((SettingSwitchPreference) preference).setSummaryOn("");
						return true;
					}
					else if (key.compareToIgnoreCase("setting_alarm_minimun_switch") == 0)
					{
						editor = preference.getEditor();
						editor.putInt("setting_alarm_minimun", -1);
					}
					else
						return true;
				}
				// Every path that reaches this line has assigned editor, and the other paths
				// returned earlier, so there is a single commit.
				editor.commit();
				return true;
			}

			// Set the summary to reflect the new value.
			preference.setSummary(stringValue);
			return true;
		}
	};

	/**
	 * The listener is attached before the stored value is read. Each value is read with the type
	 * and default that the matching listener branch casts to: ints default to -1, floats to -1.0F,
	 * booleans to false and strings to "". The value is then passed straight to the listener.
	 * Step-goal and calorie bars outside their active mode return before the listener runs, but
	 * they keep the attached listener.
	 */
	public static void applyInitialValue(Preference preference)
	{
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(changeListener);

		// initialize the summary from shared preferences
		Object storedValue;
		if (preference instanceof SettingSeekBar)
		{
			if (((SettingSeekBar) preference).displayMode != 1)
			{
				storedValue = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getInt(preference.getKey(), -1);
			}
			else
			{
				storedValue = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getFloat(preference.getKey(), -1.0F);
			}
		}
		else if (preference instanceof SettingSeekBar2)
		{
			if (((SettingSeekBar2) preference).unitMode != 1)
			{
				storedValue = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getInt(preference.getKey(), -1);
			}
			else
			{
				storedValue = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getFloat(preference.getKey(), -1.0F);
			}
		}
		else if (preference instanceof SettingSeekBarStep)
		{
			switch (((SettingSeekBarStep) preference).valueKind)
			{
				// valueKind 1 and 2 are stored as floats. Every other kind is stored as an int.
				case 1:
				case 2:
					storedValue = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getFloat(preference.getKey(), -1.0F);
					break;
				default:
					storedValue = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getInt(preference.getKey(), -1);
			}
		}
		else if (preference instanceof SettingSeekBarGoalStep)
		{
			if (((SettingSeekBarGoalStep) preference).extra == 11)
			{
				storedValue = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getInt(preference.getKey(), -1);
			}
			else
				return;
		}
		else if (preference instanceof SettingSeekBarGoalCal)
		{
			if (((SettingSeekBarGoalCal) preference).defaultScale == 12)
			{
				storedValue = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getInt(preference.getKey(), -1);
			}
			else
				return;
		}
		else if (preference instanceof SetDayPreference)
		{
			storedValue = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getInt(preference.getKey(), -1);
		}
		else if ((preference instanceof SwitchPreference) || (preference instanceof CheckBoxPreference))
		{
			// Because booleans go through the same listener, a stored false runs the switch-off
			// branch at start-up. For example, it blanks the summaryOff of an unset reminder
			// switch.
			storedValue = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean(preference.getKey(), false);
		}
		else
		{
			storedValue = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "");
		}
		// This is a direct call, not callChangeListener, so the return value is ignored and the
		// preference's own value is not rewritten. Side effects inside the listener, such as
		// editor commits, still happen.
		changeListener.onPreferenceChange(preference, storedValue);
	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data)
	{
		// super.onActivityResult runs first, then dispatch by request code, exactly as for a real
		// activity result.
		onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Check each shared preference and assign it a sane default value if not already set.
	 */
	protected void initDefaults()
	{
		// This runs once, from onCreate, the first time the profile is set up. Each missing value
		// gets a default, and each put is committed on its own. Goal steps, goal calories and wear
		// direction feed the current WatchSettings value back through its setter.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String s = sp.getString("setting_profile_gender", "");
		if (s.isEmpty())
			sp.edit().putString("setting_profile_gender", "male").commit();
		Float f = sp.getFloat("setting_profile_height", -1.0F);
		// -1.0F marks a height or weight that was never stored. The first entry of the matching
		// range array is used as the starting value.
		if (f.floatValue() == -1.0F)
			sp.edit().putFloat("setting_profile_height", SettingSeekBar.metricHeightRange[0]).commit();
		f = sp.getFloat("setting_profile_weight", -1.0F);
		if (f.floatValue() == -1.0F)
			sp.edit().putFloat("setting_profile_weight", SettingSeekBar.weightPoundsRange[0]).commit();
		int n = sp.getInt("setting_profile_age", -1);
		if (n == -1)
		{
			// The default birthday is January 1 of SetDayPreference.defaultBirthYear(), with the
			// month counted from 0. The age is derived from that birthday, and the year, month and
			// day are each stored separately.
			int year = SetDayPreference.defaultBirthYear();
			final int mm = 0, dd = 1;
			sp.edit().putInt("setting_profile_age", SetDayPreference.calculateAge(year, mm, dd)).commit();
			sp.edit().putInt("setting_birthday_yy", year).commit();
			sp.edit().putInt("setting_birthday_mm", mm).commit();
			sp.edit().putInt("setting_birthday_dd", dd).commit();
		}
		if (sp.getString("setting_units", "").isEmpty())
			sp.edit().putString("setting_units", "metric").commit();
		WatchSettings watchSettings = WatchSettings.getInstance(this);
		n = sp.getInt("setting_goal_steps", -1);
		if (n == -1)
			watchSettings.setGoalSteps(watchSettings.getGoalSteps());
		n = sp.getInt("setting_goal_calories", -1);
		if (n == -1)
			watchSettings.setGoalCalories(watchSettings.getGoalCalories());
		boolean b = sp.getBoolean("setting_goal_reminder_a", false);
		// getBoolean defaults to false, so a missing key and a stored false both lead to the
		// setter being called with false.
		if (!b)
			watchSettings.setGoalReminderA(b);
		int n2 = sp.getInt("setting_goal_reminder_a_hh", -1);
		// The time is set to (-1, -1) whenever the hour or the minute is missing. The switch
		// branch of the listener reads -1 as "no time yet" and opens a picker.
		if (n2 == -1)
			watchSettings.setGoalReminderATime(n2, n2);
		n2 = sp.getInt("setting_goal_reminder_a_mm", -1);
		if (n2 == -1)
			watchSettings.setGoalReminderATime(n2, n2);
		b = sp.getBoolean("setting_goal_reminder_b", false);
		if (!b)
			watchSettings.setGoalReminderB(b);
		n2 = sp.getInt("setting_goal_reminder_b_hh", -1);
		if (n2 == -1)
			watchSettings.setGoalReminderBTime(n2, n2);
		n2 = sp.getInt("setting_goal_reminder_b_mm", -1);
		if (n2 == -1)
			watchSettings.setGoalReminderBTime(n2, n2);
		b = sp.getBoolean("setting_gesture_screen_on", false);
		if (!b)
			watchSettings.setGestureScreenOn(b);
		s = sp.getString("setting_wear_direction", "");
		if (s.isEmpty())
			watchSettings.setWearDirection(watchSettings.getWearDirection());
		// Auto sleep mode and the connection-lost alert default to true, and their values are
		// always pushed to WatchSettings, whether or not they were already stored.
		b = sp.getBoolean("setting_auto_sleep_mode", true);
		watchSettings.setAutoSleepMode(b);
		n2 = sp.getInt("setting_auto_sleep_mode_start_hh", -1);
		// Unset sleep start and end times become (-1, -1). Turning auto sleep on later treats that
		// as missing and opens the matching time picker.
		if (n2 == -1)
			watchSettings.setSleepStartTime(n2, n2);
		n2 = sp.getInt("setting_auto_sleep_mode_start_mm", -1);
		if (n2 == -1)
			watchSettings.setSleepStartTime(n2, n2);
		n2 = sp.getInt("setting_auto_sleep_mode_end_hh", -1);
		if (n2 == -1)
			watchSettings.setSleepEndTime(n2, n2);
		n2 = sp.getInt("setting_auto_sleep_mode_end_mm", -1);
		if (n2 == -1)
			watchSettings.setSleepEndTime(n2, n2);
		b = sp.getBoolean("setting_connection_lost_alert", true);
		watchSettings.setConnectionLostAlert(b);
	}

	/**
	 * Passes results of the pickers and dialogs on to the preferences they belong to.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		SettingSwitchPreference switchPref;
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes are static fields of other classes. If two of them share a value, the
		// first matching branch in this chain handles the result.
		if (requestCode == SettingListFragment.loaderId)
		{
			if (data != null)
			{
				if (SettingsActivity.activeDialog != null)
					((RingtoneDialogFragment) SettingsActivity.activeDialog).onActivityResult(requestCode, resultCode, data);
			}
		}
		else if (requestCode == NumberPickerDialogFragment.requestDate)
		{
			if (data == null)
				return;
			Preference p;
			// The switch is chosen by comparing requestDate itself with requestTime and
			// requestNumber. If it equals neither, the result is dropped.
			if (NumberPickerDialogFragment.requestDate == NumberPickerDialogFragment.requestTime)
				p = findPreference("setting_alarm_maximun_switch");
			else if (NumberPickerDialogFragment.requestDate == NumberPickerDialogFragment.requestNumber)
				p = findPreference("setting_alarm_minimun_switch");
			else
				return;
			if (null == p)
				return;
			switchPref = (SettingSwitchPreference) p;
			// The matching alarm switch is reported as turned on through its notifyChangeListener.
			switchPref.notifyChangeListener(Boolean.TRUE);
		}
		else if (requestCode == SettingSeekDefaults.resultRequestCode)
		{
			if (data == null)
				return;
			Preference p;
			// Same selection as above, based on the value of resultRequestCode compared with
			// requestCodeSecond and requestCodeThird.
			if (SettingSeekDefaults.resultRequestCode == SettingSeekDefaults.requestCodeSecond)
				p = findPreference("setting_alarm_maximun_switch");
			else if (SettingSeekDefaults.resultRequestCode == SettingSeekDefaults.requestCodeThird)
				p = findPreference("setting_alarm_minimun_switch");
			else
				return;
			if (null == p)
				return;
			switchPref = (SettingSwitchPreference) p;
			switchPref.notifyChangeListener(Boolean.TRUE);
		}
		else if (requestCode == SettingDatePickerFragment.REQUEST_CODE)
		{
			if (data != null)
			{
				Preference prf = findPreference("setting_profile_age");
				if (prf != null)
				{
					// Missing extras come through as -1, and onDateSet gets them unchecked.
					final int year = data.getIntExtra("year", -1);
					final int month = data.getIntExtra("month", -1);
					final int day = data.getIntExtra("day", -1);
					((SetDayPreference) prf).onDateSet(year, month, day);
				}
			}
		}
		else if (requestCode == SettingReminderTimeFragment.requestCodeHour)
		{
			if (data == null)
				return;
			Preference p;
			p = findPreference("setting_goal_reminder_a");
			if (null == p)
				return;
			switchPref = (SettingSwitchPreference) p;
			// Both extras must be present. A -1 hour or minute drops the result, so a cancelled
			// pick leaves the stored reminder time unchanged.
			final int HH = data.getIntExtra("HH", -1);
			final int MM = data.getIntExtra("MM", -1);
			if ((HH == -1) || (MM == -1))
				return;
			switchPref.saveReminderTime(HH, MM);

		}
		else if (requestCode == SettingTimePickerFragment.requestCode)
		{

			if (data == null)
				return;
			Preference p;
			p = findPreference("setting_goal_reminder_b");
			if (null == p)
				return;
			switchPref = (SettingSwitchPreference) p;
			final int HH = data.getIntExtra("HH", -1);
			final int MM = data.getIntExtra("MM", -1);
			if ((HH == -1) || (MM == -1))
				return;
			switchPref.saveReminderTime(HH, MM);
		}
		else if (requestCode == SettingSleepStartFragment.requestCodeSleepStart)
		{
			if (data == null)
				return;
			Preference p;
			p = findPreference("setting_auto_sleep_mode_start");
			if (null == p)
				return;
			SetTimePreference timePref = (SetTimePreference) p;
			// A sleep start time is saved only when both the hour and minute extras are present.
			final int HH = data.getIntExtra("HH", -1);
			final int MM = data.getIntExtra("MM", -1);
			if ((HH == -1) || (MM == -1))
				return;
			timePref.saveTime(HH, MM);
		}
		else if (requestCode == SettingSleepEndFragment.requestCodeSleepEnd)
		{
			if (data == null)
				return;
			Preference p;
			p = findPreference("setting_auto_sleep_mode_end");
			if (null == p)
				return;
			SetTimePreference timePref = (SetTimePreference) p;
			// A sleep end time is handled the same way and saved to the end-time preference.
			final int HH = data.getIntExtra("HH", -1);
			final int MM = data.getIntExtra("MM", -1);
			if ((HH == -1) || (MM == -1))
				return;
			timePref.saveTime(HH, MM);
		}
	}

	/**
	 * The header list is left empty, so PreferenceActivity shows the flat screen that onCreate
	 * loads with addPreferencesFromResource.
	 */
	@Override
	@TargetApi(11)
	public void onBuildHeaders(List<Header> target)
	{
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		changeCount = 0;
		// Reads the last value that onPause wrote under "mState". The current field value, 0 on a
		// new instance, is the default.
		stateSaved = getPreferenceManager().getSharedPreferences().getInt("mState", stateSaved);

		activity = this;

		// Seed the defaults once, the first time the profile is set up.
		WatchSettings watchSettings = WatchSettings.getInstance(this);
		// isProfileInit guards the seeding. The flag is set before initDefaults runs, so the
		// defaults are written at most once, even if seeding stops partway.
		boolean createFlag = !watchSettings.isProfileInit();
		if (createFlag)
		{
			watchSettings.setProfileInit(true);
			initDefaults();
		}
		loading = false;
		// The layout must be loaded before the findPreference calls below, and after initDefaults,
		// so that each summary reads seeded values. A key missing from the layout would pass null
		// into applyInitialValue.
		addPreferencesFromResource(R.xml.pref_general);

		// add listeners and populate from the shared preferences DB
		applyInitialValue(findPreference("setting_profile_name"));
		applyInitialValue(findPreference("setting_profile_gender"));
		applyInitialValue(findPreference("setting_profile_height"));
		applyInitialValue(findPreference("setting_profile_weight"));
		applyInitialValue(findPreference("setting_profile_age"));
		applyInitialValue(findPreference("setting_goal_steps"));
		applyInitialValue(findPreference("setting_goal_calories"));
		applyInitialValue(findPreference("setting_goal_reminder_a"));
		applyInitialValue(findPreference("setting_goal_reminder_b"));
		applyInitialValue(findPreference("setting_wear_direction"));
		applyInitialValue(findPreference("setting_units"));
		applyInitialValue(findPreference("setting_auto_sleep_mode"));
		applyInitialValue(findPreference("setting_auto_sleep_mode_start"));
		applyInitialValue(findPreference("setting_auto_sleep_mode_end"));

		loading = true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		SharedPreferences p = getPreferenceManager().getSharedPreferences();
		SharedPreferences.Editor editor = p.edit();
		// commit writes synchronously, so stateSaved is stored before the activity can be
		// destroyed.
		editor.putInt("mState", stateSaved);
		editor.commit();
	}

	@Override
	protected void onResume()
	{
		// changeCount is capped at 1 on every resume, so several power-song changes count as one.
		if (changeCount > 1)
		{
			changeCount = 1;
		}
		SettingSwitchPreference p = (SettingSwitchPreference) findPreference("setting_powerSong_switch");
		if (p != null)
		{
			WatchSettings.getInstance(p.getContext());
			// The power-song switch is reset to unchecked on every resume, before super.onResume.
			p.setCheckedState(false);
		}
		super.onResume();
	}
}
