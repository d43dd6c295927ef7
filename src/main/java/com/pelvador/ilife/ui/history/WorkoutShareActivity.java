package com.pelvador.ilife.ui.history;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilife.R;

/**
 * Hosts WorkoutShareFragment for the workout given in the "workout_id" extra.
 */
public class WorkoutShareActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout_share);
        if (getSupportFragmentManager().findFragmentById(R.id.share_container) == null) {
            Bundle extras = getIntent().getExtras();
            long workoutId = extras != null ? extras.getLong("workout_id", extras.getInt("workout_id", -1)) : -1;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.share_container, WorkoutShareFragment.newInstance(workoutId)).commit();
        }
    }

    /** The answers to the permission requests its fragment makes through it (the photo's camera and gallery) go on to it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** Shows the title, with the up arrow when {@code back} is set. */
    public void setupActionBar(boolean back, String title) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(back);
        actionBar.setHomeButtonEnabled(back);
        actionBar.setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
