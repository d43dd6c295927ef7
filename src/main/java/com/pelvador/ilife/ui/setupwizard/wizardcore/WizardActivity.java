package com.pelvador.ilife.ui.setupwizard.wizardcore;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the activities that host a wizard. The wizard itself is a (platform) fragment of the
 * activity's layout that extends WizardHost; its steps are child fragments.
 */
public class WizardActivity extends FragmentActivity {

    @Override
    public void onBackPressed() {
        WizardHost host = findHost();
        if (host == null || !host.goBack()) {
            super.onBackPressed();
        }
    }

    private WizardHost findHost() {
        for (android.app.Fragment f : getFragmentManager().getFragments()) {
            if (f instanceof WizardHost) {
                return (WizardHost) f;
            }
        }
        return null;
    }
}
