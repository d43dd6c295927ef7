/*
 * Hosts the care-binding wizard: the layout it inflates contains the wizard fragment, which does
 * the pairing work. The activity adds a custom action bar, passes the wizard's result back to its
 * caller, and keeps key code 4 from reaching the default handling. The fragment ends the flow by
 * calling finishWithResult.
 */
package com.pelvador.ilife.ui.settings;

import com.pelvador.ilife.R;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

public class BindCareWizardActivity extends FragmentActivity {
    private static final String TAG = BindCareWizardActivity.class.getSimpleName();
    private BindCareWizardFragment wizardFragment;

    /**
     * Swaps the title and home icon for a custom view with its cancel button hidden, so cancelling
     * goes through the fragment's own Cancel button.
     */
    private void initActionBar() {
        ActionBar aActionbar = this.getActionBar();
        View customView = this.getLayoutInflater().inflate(R.layout.actionbar_bind_care_wizard, null);
        ((Button) customView.findViewById(R.id.bind_care_actionbar_cancel)).setVisibility(8);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(-1, -2);
        // centre horizontally
        layoutParams.gravity = layoutParams.gravity & -8 | 1;
        aActionbar.setCustomView(customView, layoutParams);
        aActionbar.setDisplayShowCustomEnabled(true);
        aActionbar.setDisplayShowTitleEnabled(false);
        aActionbar.setDisplayShowHomeEnabled(false);
        aActionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0163BC")));
    }

    /**
     * The empty Intent is attached as result data; the fragment passes -1 when the wizard
     * completes and 0 when the user cancels.
     */
    public void finishWithResult(int resultCode) {
        this.setResult(resultCode, new Intent());
        this.finish();
    }

    public BindCareWizardFragment findFragment() {
        return (BindCareWizardFragment) this.getSupportFragmentManager().findFragmentById(R.id.bind_care_wizard_fragment);
    }

    /**
     * setContentView must run first because it creates the fragment that findFragment looks up by
     * id.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_bind_care_wizard);
        this.initActionBar();
        this.invalidateOptionsMenu();
        this.wizardFragment = this.findFragment();
    }

    /**
     * Returning true lets the options menu be shown even though nothing is added to it here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Key code 4 is consumed and ignored, so it neither finishes the activity nor reaches super;
     * every other key takes the default path.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == 4 ? true : super.onKeyDown(keyCode, event);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
