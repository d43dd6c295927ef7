/*
 * Hosts the SOS screen and hands the trigger source and hardware SOS flags from the launching
 * intent to its SOSActivityFragment. The two fields are filled from the intent extras and passed
 * on whenever the fragment attaches. A later intent re-reads them and restarts the fragment's SOS
 * flow. Permission results and resume are forwarded to the same fragment, which is looked up by
 * its container id each time.
 */
package com.pelvador.ilife.ui.sos;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.pelvador.ilife.R;

public class SOSActivity extends Activity{
    private static final String LOG_TAG = SOSActivity.class.getSimpleName();

    private boolean mTriggeredByDevice = false;
    /**
     * Keeps this default when the intent carries no extras, and the extras lookups fall back to
     * the same value when the key is absent.
     */
    private int hwSosFlags = 4;

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (SOSActivityFragment.class.isInstance(fragment)) {
            SOSActivityFragment f_sos = (SOSActivityFragment) fragment;
            f_sos.setSosMessageFlow(mTriggeredByDevice, hwSosFlags);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate because fragments restored from savedInstanceState
        // are attached inside that call, and onAttachFragment must already see these values.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mTriggeredByDevice = extras.getBoolean("trigger_by_device", false);
            hwSosFlags = extras.getInt("EXTRA_HWSOS_FLAGS", 4);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos_activity);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        // An intent without extras leaves the running flow and both fields untouched.
        if (extras == null) {
            return;
        }

        mTriggeredByDevice = extras.getBoolean("trigger_by_device", false);
        hwSosFlags = extras.getInt("EXTRA_HWSOS_FLAGS", 4);

        FragmentManager fm = getFragmentManager();
        SOSActivityFragment f_sos = (SOSActivityFragment) fm.findFragmentById(R.id.fragment_activity_fragment);
        if (f_sos == null) {
            return;
        }

        // The new values are set before startSos so the restarted flow uses them rather than those
        // from the first intent.
        f_sos.setSosMessageFlow(mTriggeredByDevice, hwSosFlags);
        f_sos.startSos();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Runtime permission results only exist from Android M onward, so older versions forward
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FragmentManager fm = getFragmentManager();
            SOSActivityFragment f_sos = (SOSActivityFragment) fm.findFragmentById(R.id.fragment_activity_fragment);
            if (f_sos == null) {
                return;
            }

            f_sos.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FragmentManager fm = getFragmentManager();
        SOSActivityFragment f_sos = (SOSActivityFragment) fm.findFragmentById(R.id.fragment_activity_fragment);
        if (f_sos == null) {
            return;
        }

        f_sos.onResume();
    }
}
