package com.pelvador.ilife.ui.settings;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This preference is used for selecting the birthday (year, month, date)
 */
public class SetDayPreference extends DialogPreference implements SettingDatePickerFragment.ValueListener {

    private static final String TAG = SetDayPreference.class.getSimpleName();

    public static int DEFAULT_VALUE = 1131;

    SettingDatePickerFragment datePicker;

    /**
     * Construct of {@code SetDayPreference}
     *
     * @param context the context
     */
    public SetDayPreference(Context context) {
        this(context, null);
    }

    /**
     * Construct of {@code SetDayPreference}
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public SetDayPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.ringtonePreferenceStyle);
        setDialogTitle("TEST");
    }

    /**
     * Construct of {@code SetDayPreference}
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the defStyle
     */
    public SetDayPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDialogLayoutResource(R.layout.calendar_view);
    }


    /**
     * getDefaultValue
     *
     * @param ta    the {@link TypedArray}
     * @param index the index
     * @return String text
     */
    @Override
    protected Object onGetDefaultValue(TypedArray ta, int index) {
        return ta.getString(index);
    }

    /**
     * onSetInitialValue
     *
     * @param restoreValue the restoreValue
     * @param defaultValue the defaultValue
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    }

    /**
     * Calculate Age by Year + Date - Birthday
     *
     * @param year  the year
     * @param month the month
     * @param day   the day
     * @return int Age
     */
    public static int calculateAge(int year, int month, int day) {
        GregorianCalendar now = new GregorianCalendar();
        int nowYear = now.get(Calendar.YEAR);
        // Calendar months run 0 to 11; callers pass month the same way.
        int nowMonth = now.get(Calendar.MONTH);
        int nowDate = now.get(Calendar.DATE);

        GregorianCalendar dob = new GregorianCalendar();
        // java.util.GregorianCalendar's month value starts with 0 (ranges from 0 to 11)
        dob.set(year, month, day);
        int dobYear = dob.get(Calendar.YEAR);
        int dobMonth = dob.get(Calendar.MONTH);
        int dobDate = dob.get(Calendar.DATE);

        int interval = nowYear - dobYear;
        // Counts a year only once the birthday has passed this year, e.g. born 15 March 2000,
        // checked 14 March 2025, gives 24.
        if (nowMonth < dobMonth || (nowMonth == dobMonth && nowDate < dobDate)) {
            interval--;
        }

        // A future birth date gives 0 rather than a negative age.
        if (interval < 0) {
            interval = 0;
        }

        return interval;
    }

    /**
     * LoadingBirthday
     *
     * @param mode 0 to fall back to the default birth date, otherwise to today
     * @return year, month and date
     */
    private int[] loadBirthday(int mode) {
        // Returns {year, month, day} with month 0 based.
        int[] lunarResult = new int[]{0, 0, 0};

        int year = -1;
        int month = -1;
        int date = -1;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        year = prefs.getInt("setting_birthday_yy", -1);
        month = prefs.getInt("setting_birthday_mm", -1);
        date = prefs.getInt("setting_birthday_dd", -1);

        int maxYear = 2050;
        // Missing or out-of-range stored values fall back; day is checked only against 31, not
        // against the month's length.
        if (year < 0 || month < 0 || date < 0 ||
                year > maxYear || month > 11 || date > 31) {
            Calendar now = Calendar.getInstance();
            year = now.get(Calendar.YEAR);
            month = now.get(Calendar.MONTH);
            date = now.get(Calendar.DATE);

            // Mode 0 (the picker) starts at 1 January, 25 years ago; other modes use today, which
            // gives age 0.
            if (mode == 0) {
                year = defaultBirthYear();
                month = 0;
                date = 1;
            }
        }

        lunarResult[0] = year;
        lunarResult[1] = month;
        lunarResult[2] = date;

        return lunarResult;
    }

    /**
     * Overridden from Dialog's callback
     *
     * @param dialog the {@link DialogInterface}
     * @param which  the which
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
    }

    @Override
    protected void onClick() {
        // Disabled while the picker is open to block a second picker; onValueChanged turns it back
        // on.
        setEnabled(false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("BirthdayFirstClick", false);
        edit.commit();

        SettingDatePickerFragment mDatePickerDialog = new SettingDatePickerFragment();
        datePicker = mDatePickerDialog;

        mDatePickerDialog.setPreference(this);

        int[] birthday = this.loadBirthday(0);
        mDatePickerDialog.setDate(birthday);

        mDatePickerDialog.setCancelable(false);

        // Assumes the preference's context is an Activity.
        FragmentManager fm = ((Activity) getContext()).getFragmentManager();
        mDatePickerDialog.show(fm, "datePicker");
    }

    /**
     * defaultBirthYear
     *
     * @return int year
     */
    public static int defaultBirthYear() {
        GregorianCalendar bday = new GregorianCalendar();

        int year = bday.get(Calendar.YEAR);
        // Default birth year is 25 years before the current year.
        year -= 25;
        bday.set(Calendar.YEAR, year);

        year = bday.get(Calendar.YEAR);

        return year;
    }

    /**
     * Called by the date picker; re-enables this preference.
     *
     * @param value the value
     */
    @Override
    public void onValueChanged(Boolean value) {
        setEnabled(true);
    }

    /**
     * On selected func
     *
     * @param year year
     * @param month month
     * @param day day
     */
    public void onDateSet(int year, int month, int day) {
        // Birthday is always saved; age is saved only if the change listener accepts it.
        saveBirthday(year, month, day);
        int age = calculateAge(year, month, day);

        if (callChangeListener(age)) {
            saveAge(age);
        }
    }

    public int syncAge(int oldAge) {
        int[] bdData = loadBirthday(1);

        int newAge = calculateAge(bdData[0], bdData[1], bdData[2]);
        // Writes the age only when it differs, e.g. after a birthday has passed.
        if (oldAge != newAge) {
            saveAge(newAge);
        }

        return newAge;
    }

    /**
     * saveBirthday
     *
     * @param yyyy the _yyyy
     * @param mm   the _mm
     * @param dd   the _dd
     */
    private int saveBirthday(int yyyy, int mm, int dd) {
        WatchSettings watchSettings = WatchSettings.getInstance(getContext());
        int[] oldBirthday = watchSettings.getBirthday();

        SharedPreferences.Editor editor = getEditor();
        editor.putInt("setting_birthday_yy", yyyy);
        editor.putInt("setting_birthday_mm", mm);
        editor.putInt("setting_birthday_dd", dd);
        editor.commit();

        // The watch is notified only when the date really changed.
        if (oldBirthday[0] != yyyy ||
                oldBirthday[1] != mm ||
                oldBirthday[2] != dd) {
            watchSettings.notifySettingsChanged();
        }

        return 1;
    }

    /**
     * saveAge
     *
     * @param age the age
     */
    private void saveAge(int age) {
        int storedAge = age;
        // Any negative age is stored as -1.
        if (age < 0) {
            storedAge = -1;
        }

        persistInt(storedAge);
    }
}
