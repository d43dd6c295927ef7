/*
 * Profile step that offers the forward move to device setup only once all five profile fields hold
 * values. The nested SettingsFragment is found by tag among this step's child fragments. It fills
 * summaries from stored values, records each filled field as a bit in filledFlags, and after every
 * change pushes the all-filled result to this step, whose proceed method sets the forward target.
 * proceed acts only while this step is the current one. The shown code only sets bits in
 * filledFlags, so a field that has been filled stays counted.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;
import com.pelvador.ilife.ui.settings.SetDayPreference;
import com.pelvador.ilife.ui.settings.SettingDatePickerFragment;
import com.pelvador.ilife.ui.settings.SettingSeekBar;

import java.util.GregorianCalendar;

public class WizardStep_UserInfo extends WizardStep {
    /**
     * Written only by SettingsFragment.notifyOwner, as filledFlags == 31.
     */
    private boolean allFieldsFilled;
    private SettingsFragment settingsFragment;

    @Keep
    public WizardStep_UserInfo() {}

    @Override
    public void onEnter() {
        SetupWizardFragment parentFragment = (SetupWizardFragment) getWizardFragment();

        parentFragment.setHiddenVisibilities(4, 0);
        proceed();
    }

    @Override
    public void onLeave(int fromDirection) {
        SetupWizardFragment parentFragment = (SetupWizardFragment) getWizardFragment();

        parentFragment.setHiddenVisibilities(4, 4);
    }

    /**
     * The forward target is WizardStep_SetDevice when every field is filled, and null otherwise;
     * the back target is always null.
     */
    void proceed() {
        Class<WizardStep_SetDevice> nextStep;

        // The class comparison keeps a late preference change from rewriting the buttons of
        // another step.
        if (getCurrentStep().getClass() == WizardStep_UserInfo.class) {
            nextStep = allFieldsFilled ? WizardStep_SetDevice.class : null;
            setButtonTargets(null, nextStep);
        }
    }

    @Override
    public View onCreateView(LayoutInflater adapter, ViewGroup container, Bundle savedInstanceState) {
        return adapter.inflate(R.layout.wizardstep_userinfo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The preference fragment comes from this step's layout, so it is a child of this step
        // and is looked up by tag there; a missing fragment throws here.
        FragmentManager fman = getChildFragmentManager();
        settingsFragment = (SettingsFragment) fman.findFragmentByTag("UserSettings");
        // notifyOwner does nothing until this link is set, so fill state worked out before this
        // point reaches the step only with the next change.
        settingsFragment.owner = this;
    }

    /**
     * Preference screen for the five profile fields. It keeps their summaries up to date and
     * reports to the owning step whether every field is filled.
     */
    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, SettingDatePickerFragment.ResultListener {
        @SuppressWarnings("unused")
        private static final String TAG = SettingsFragment.class.getSimpleName();

        private boolean imperialUnits;
        private WizardStep_UserInfo owner;
        /**
         * Bit mask of filled fields: 1 name, 2 birthday, 4 gender, 8 height, 16 weight. For
         * example name, gender and height give 1|4|8 = 13, which is not 31, so the step stays
         * blocked.
         */
        private int filledFlags;
        private Preference namePreference;
        private SetDayPreference birthdayPreference;
        private ListPreference genderPreference;
        private Preference heightPreference;
        private Preference weightPreference;

        /**
         * Recomputes the owner's flag from the full mask and calls proceed, so the buttons follow
         * the latest state.
         */
        private void notifyOwner() {
            if (owner != null) {
                owner.allFieldsFilled = filledFlags == 31;
                owner.proceed();
            }
        }

        /**
         * Binds each preference to this listener and fills summaries from stored values. An empty
         * name or gender, a null birthday, or a height or weight of -1.0f counts as unset and
         * leaves that bit clear.
         */
        private void initPreferences() {
            SetupWizardActivity activity = (SetupWizardActivity) getActivity();
            WatchSettings appData = activity.deviceController;

            namePreference = findPreference("setting_profile_name");
            namePreference.setOnPreferenceChangeListener(this);
            birthdayPreference = (SetDayPreference) findPreference("setting_profile_age");
            birthdayPreference.setOnPreferenceChangeListener(this);
            genderPreference = (ListPreference) findPreference("setting_profile_gender");
            genderPreference.setOnPreferenceChangeListener(this);
            heightPreference = findPreference("setting_profile_height");
            heightPreference.setOnPreferenceChangeListener(this);
            weightPreference = findPreference("setting_profile_weight");
            weightPreference.setOnPreferenceChangeListener(this);
            String name = appData.getProfileNameIfSet(true);
            if (!TextUtils.isEmpty(name)) {
                namePreference.setSummary(name);
                filledFlags |= 1;
            }
            int[] myBirthday = appData.getBirthdayIfSet(true);
            if (myBirthday != null) {
                // GregorianCalendar takes the second argument as a zero-based month.
                GregorianCalendar gc = new GregorianCalendar(myBirthday[0], myBirthday[1], myBirthday[2]);
                birthdayPreference.setSummary(DateFormat.format(com.pelvador.ilife.ui.settings.SettingsFragment.dateFormat, gc).toString());
                filledFlags |= 2;
            }

            String gender = appData.getGenderIfSet(true);
            if (!TextUtils.isEmpty(gender)) {
                int gender_index = genderPreference.findIndexOfValue(gender);
                genderPreference.setSummary(genderPreference.getEntries()[gender_index]);
                filledFlags |= 4;
            }

            float height = appData.getHeightIfSet(true);
            if (height != -1.0f) {
                heightPreference.setSummary(com.pelvador.ilife.ui.settings.SettingsFragment.formatProfileSummary(heightPreference, height, 1, imperialUnits, true));
                filledFlags |= 8;
            }

            float weight = appData.getWeightIfSet(true);
            if (weight != -1.0f) {
                weightPreference.setSummary(com.pelvador.ilife.ui.settings.SettingsFragment.formatProfileSummary(weightPreference, weight, 0, imperialUnits, true));
                filledFlags |= 16;
            }
            // Reports the initial fill state, which takes effect only when the owner is already
            // linked.
            notifyOwner();
        }

        @Override
        public void onResult(final int requester, final int resultCode, final Intent data) {
            if (requester == SettingDatePickerFragment.REQUEST_CODE) {
                int year = data.getIntExtra("year", -1);
                int month = data.getIntExtra("month", -1);
                int day = data.getIntExtra("day", -1);
                birthdayPreference.onDateSet(year, month, day);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Read once here and read again on each height or weight change, so the summaries
            // follow the current unit setting.
            imperialUnits = SettingSeekBar.isImperial(getActivity());
            addPreferencesFromResource(R.xml.pref_userinfo);
            initPreferences();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            SetupWizardActivity activity = (SetupWizardActivity) getActivity();
            WatchSettings appData = activity.deviceController;

            if (preference == namePreference) {
                filledFlags |= 1;
                preference.setSummary((String) newValue);
            } else if (preference == birthdayPreference) {
                int[] myBirthday = appData.getBirthday();
                GregorianCalendar gc = new GregorianCalendar(myBirthday[0], myBirthday[1], myBirthday[2]);
                preference.setSummary(DateFormat.format(com.pelvador.ilife.ui.settings.SettingsFragment.dateFormat, gc).toString());
                filledFlags |= 2;
            } else if (preference == genderPreference) {
                int gender_index = genderPreference.findIndexOfValue((String) newValue);
                preference.setSummary(genderPreference.getEntries()[gender_index]);
                filledFlags |= 4;
            } else if (preference == heightPreference) {
                // The unit setting is refreshed inside the call. A weight summary that is already
                // shown is then redrawn from the stored weight, so both fields use the same unit
                // system.
                preference.setSummary(com.pelvador.ilife.ui.settings.SettingsFragment.formatProfileSummary(preference, newValue, 1, imperialUnits = SettingSeekBar.isImperial(getActivity()), false));
                filledFlags |= 8;
                if (!weightPreference.getSummary().equals(""))
                    weightPreference.setSummary(com.pelvador.ilife.ui.settings.SettingsFragment.formatProfileSummary(preference, appData.getProfileWeight(), 0, imperialUnits, true));
            } else if (preference == weightPreference) {
                // This mirrors the height branch: after a weight change, a height summary that is
                // already shown is redrawn from the stored height.
                preference.setSummary(com.pelvador.ilife.ui.settings.SettingsFragment.formatProfileSummary(preference, newValue, 0, imperialUnits = SettingSeekBar.isImperial(getActivity()), false));
                filledFlags |= 16;
                if (!heightPreference.getSummary().equals(""))
                    heightPreference.setSummary(com.pelvador.ilife.ui.settings.SettingsFragment.formatProfileSummary(preference, appData.getProfileHeight(), 1, imperialUnits, true));
            }
            // Runs after every accepted change, so the forward target comes up as soon as the last
            // of the five bits is set.
            notifyOwner();
            return true;
        }
    }
}
