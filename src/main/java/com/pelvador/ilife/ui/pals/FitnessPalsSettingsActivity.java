package com.pelvador.ilife.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Hosts PalsProfileFragment (own pals profile and settings); AccountSettingFragment is pushed over it. */
public class FitnessPalsSettingsActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return PalsProfileFragment.newInstance();
    }
}
