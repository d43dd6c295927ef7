/*
 * Shows the map route of one workout in a WorkoutRouteFragment placed in R.id.route, under a fixed
 * centered title. The fragment is added only when MapHelper.checkPlayServices succeeds and none is
 * already attached. A toast warns when no network is connected. A push receiver registered in
 * onResume and removed in onPause shows incoming messages as dialogs. Back and home both finish
 * without setting a result.
 */
package com.pelvador.ilife.ui.history;

import android.app.ActionBar;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.FitnessPalsSettings.GcmMessage;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MapHelper;
import com.pelvador.ilife.ui.PushReceiver;
import com.pelvador.ilife.ui.pals.PalsHelper;

import app.log.Logger;
import app.util.CommonUtils;

public class WorkoutRouteActivity extends FragmentActivity
{
	private static final String TAG = WorkoutRouteActivity.class.getSimpleName();

	/**
	 * These three flags are saved in onSaveInstanceState but are not read back in onCreate.
	 */
	private boolean edit = false;
	private boolean reload;
	private boolean showNoNet;
	private PushReceiver shareReceiver;
	/**
	 * Taken from WatchSettings.getInstance with the application context.
	 */
	private WatchSettings dataManager;
	private long workoutId;
	private View actionBarView;
	private WorkoutRouteFragment routeFragment;

	private void finishActivity() {
		finish();
	}

	/**
	 * The null check keeps repeated onResume calls from registering a second receiver; priority
	 * 100 sets this receiver's place in ordered delivery.
	 */
	private void registerShareReceiver() {
		if (this.shareReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(PushReceiver.ACTION_RECEIVER);
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			intentFilter.setPriority(100);
			this.shareReceiver = new PushReceiver(new PushReceiver.PushListener() {
				@Override
				public void onPushMessage(GcmMessage message) {
					PalsHelper.startMessageDialog(WorkoutRouteActivity.this, -1, message);
				}
			});
			registerReceiver(this.shareReceiver, intentFilter);
		}
	}

	/**
	 * Clearing the field lets registerShareReceiver create a fresh receiver on the next onResume.
	 */
	private void unregisterShareReceiver() {
		if (this.shareReceiver != null) {
			unregisterReceiver(this.shareReceiver);
			this.shareReceiver = null;
		}
	}

	public void setActionBarMode(boolean isEdit, String title) {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(!isEdit);
		actionBar.setDisplayShowTitleEnabled(!isEdit);
		actionBar.setDisplayUseLogoEnabled(!isEdit);
		actionBar.setDisplayHomeAsUpEnabled(!isEdit);
		actionBar.setIcon(isEdit ? R.drawable.ic_action_bar_edit_mode : R.drawable.ic_action_bar_view_mode);

		if (title != null && title.length() > 0) {
			actionBarView = getLayoutInflater().inflate(R.layout.actionbar_centered_title, null);
			((TextView)actionBarView).setText(title);
			actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
			ActionBar.LayoutParams layoutParams = (ActionBar.LayoutParams) actionBarView.getLayoutParams();
			// ANDing with -8 (~7) clears the horizontal gravity bits and keeps the vertical ones;
			// CENTER_HORIZONTAL is then ORed in.
			layoutParams.gravity = ((layoutParams.gravity & -8) | Gravity.CENTER_HORIZONTAL);
			actionBar.setCustomView(actionBarView, layoutParams);
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Logger.log(TAG, "onCreate savedInstanceState = "+savedInstanceState); 

		setContentView(R.layout.activity_workout_route);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			this.workoutId = bundle.getLong("workout_id");
		}			
		// Saved state overrides the intent's workout id when the activity is recreated.
		if (savedInstanceState != null) {
			this.workoutId = savedInstanceState.getLong("workout_id");
		}

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// A true isEdit turns off the home-as-up flag set just above and replaces the title with a
		// centered custom view.
		setActionBarMode(true, getString(R.string.route_title));

		this.dataManager = WatchSettings.getInstance(getApplicationContext());

		// Without a passing Play services check, no route fragment is added and the container
		// stays empty.
		if (MapHelper.checkPlayServices(this)) {
			FragmentManager manager = getSupportFragmentManager();
			// Reuses a fragment restored by the fragment manager, so recreation does not add a
			// duplicate.
			this.routeFragment = (WorkoutRouteFragment)manager.findFragmentById(R.id.route);
			if (this.routeFragment == null) {
				this.routeFragment = WorkoutRouteFragment.newInstance(this.workoutId);
				manager.beginTransaction().replace(R.id.route, this.routeFragment).commit();
			}
		}

		if (!CommonUtils.isNetworkConnected(this)) {
			// The warning only informs; the fragment is still created offline.
			Toast toast = Toast.makeText(getApplication(), getString(R.string.no_network_street_names), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret=true;
		// Back finishes this screen without setting any result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivity();
		} else 
			ret=super.onKeyDown(keyCode, event);
		return ret;
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret=true;
		int itemId=item.getItemId();
		
		switch(itemId) {
		case android.R.id.home:
			// Home behaves like back: it calls finish without setting a result.
			finishActivity();
	        break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterShareReceiver();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		registerShareReceiver();
	}

	/**
	 * Of these keys, onCreate reads back only "workout_id".
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putLong("workout_id", this.workoutId);
		outState.putBoolean("m_bEdit", this.edit);
		outState.putBoolean("m_bReload", this.reload);
		outState.putBoolean("m_bShowNoNet", this.showNoNet);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop()
	{
		Logger.log(TAG, "onStop");
		super.onStop();
	}
}
