package com.pelvador.ilife.ui.history;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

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
