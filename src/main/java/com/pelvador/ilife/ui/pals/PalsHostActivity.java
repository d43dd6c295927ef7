package com.pelvador.ilife.ui.pals;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilife.R;

/**
 * Base of the pals activities: each hosts the one fragment that starts it, made from the intent's
 * extras, in a plain container; fragments pushed later go on the back stack.
 */
public abstract class PalsHostActivity extends FragmentActivity {

    /** The first fragment, from the intent's extras (never null; an empty bundle when none). */
    protected abstract Fragment createFragment(Bundle extras);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_fragment_container);
        if (getSupportFragmentManager().findFragmentById(R.id.generic_fragmentcontainer) == null) {
            Bundle extras = getIntent().getExtras();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.generic_fragmentcontainer, createFragment(extras != null ? extras : new Bundle())).commit();
        }
    }

    /** Results of screens started on this activity (the sign-ins) go on to its fragments, which hand them to their dialogs. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The answers to the permission requests its fragments make through it (the photo's camera and gallery) go on to them too. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** Shows the title, with the up arrow when {@code back} is set. */
    public void updateActionBar(boolean back, String title) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(back);
        actionBar.setHomeButtonEnabled(back);
        actionBar.setTitle(title);
    }

    public void replaceFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.generic_fragmentcontainer, fragment).addToBackStack(null).commit();
    }

    /** Goes back one fragment; the activity ends when its first fragment is left. */
    public void popFragment() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) getSupportFragmentManager().popBackStack();
        else finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            popFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
