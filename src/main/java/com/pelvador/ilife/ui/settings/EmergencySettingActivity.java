package com.pelvador.ilife.ui.settings;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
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

    /** The answers to the permission requests its fragment makes through it (contacts, SMS and phone) go on to it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void setConnectionError(boolean error)
    {
        findViewById(R.id.emergency_setting_error).setVisibility(error ? View.VISIBLE : View.GONE);
    }
}
