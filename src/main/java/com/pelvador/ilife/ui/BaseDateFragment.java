/*
 * Base fragment for date screens whose hooks report no pending changes and allow a switch to any
 * tab; subclasses override them to change either answer.
 */
package com.pelvador.ilife.ui;

import androidx.fragment.app.Fragment;

public class BaseDateFragment extends Fragment {

    @SuppressWarnings("unused")
    private static final String TAG = BaseDateFragment.class.getSimpleName();

    public boolean hasPendingChanges() {
        return false;
    }

    public boolean canSwitchTo(int tabIndex) {
        return true;
    }
}
