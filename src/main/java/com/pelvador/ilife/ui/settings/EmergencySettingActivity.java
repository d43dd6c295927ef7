package com.pelvador.ilife.ui.settings;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilife.R;

/** Hosts EmergencySettingFragment; a banner tells when the last setting did not reach the watch. */
public class EmergencySettingActivity extends FragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_setting);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.emergency_setting_container, new EmergencySettingFragment()).commit();
        }
    }

    public void setConnectionError(boolean error)
    {
        findViewById(R.id.emergency_setting_error).setVisibility(error ? View.VISIBLE : View.GONE);
    }
}
