package com.pelvador.ilife.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Hosts NotificationSettingFragment (third-party app authorizations). */
public class ThirdPartySettingsActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return NotificationSettingFragment.newInstance();
    }
}
