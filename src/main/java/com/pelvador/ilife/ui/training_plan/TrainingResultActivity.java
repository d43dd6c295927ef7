/*
 * Hosts the training-progress screen for one plan id, taken from the intent extras or from saved
 * state. On first creation it places a TrainingResultListFragment in the generic container. It
 * reads the plan's name and start and end dates through DataManager into header views. While
 * resumed it listens for push messages and shows each one in a message dialog. Home first lets
 * fragments handle the item, then pops the fragment back stack, and closes the screen when nothing
 * is left to pop.
 */
package com.pelvador.ilife.ui.training_plan;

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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelvador.ilib.FitnessPalsSettings.GcmMessage;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.PushReceiver;
import com.pelvador.ilife.ui.pals.PalsHelper;
import app.log.Logger;

import java.util.List;

public class TrainingResultActivity extends FragmentActivity
{
	private static final String TAG = TrainingResultActivity.class.getSimpleName();
	private long 	trainingPlanId;
	private View 	customTitleView;

	private PushReceiver resultReceiver;

	private void closeScreen()
	{
		finish();
	}

	/**
	 * The null check keeps a second onResume from registering a second receiver; onPause
	 * unregisters it and clears the field.
	 */
	private void registerResultReceiver()
	{
		if (resultReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(PushReceiver.ACTION_RECEIVER);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.setPriority(100);
			resultReceiver = new PushReceiver(new PushReceiver.PushListener() {
				@Override
				public void onPushMessage(GcmMessage gcmMessage) {
					PalsHelper.startMessageDialog(TrainingResultActivity.this, -1, gcmMessage);
				}
			});

			registerReceiver(resultReceiver, filter);
		}
	}

	private void unregisterResultReceiver()
	{
		if (null != resultReceiver) {
			unregisterReceiver(resultReceiver);
			resultReceiver = null;
		}
	}

	/**
	 * Returns false when the stack is empty, so callers can fall back to closing the screen.
	 */
	public boolean popFragmentBackStack()
	{
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
			invalidateOptionsMenu();
			return true;
		}
		return false;
	}

	/**
	 * home=true hides the standard title, logo and up arrow; a non-empty title still turns custom
	 * view display back on.
	 */
	public void configureActionBar(boolean home, String title)
	{
		ActionBar actionBar = getActionBar();

		actionBar.setDisplayShowCustomEnabled(!home);
		actionBar.setDisplayShowTitleEnabled(!home);
		actionBar.setDisplayUseLogoEnabled(!home);
		actionBar.setDisplayHomeAsUpEnabled(!home);
		actionBar.setIcon(home ? R.drawable.uidevice_tile_alt_right_selector : R.drawable.app_logo_action_bar);

		if (title != null && title.length() > 0) {
			customTitleView = getLayoutInflater().inflate(R.layout.actionbar_custom_title, null);

			TextView tv = (TextView) customTitleView;
			tv.setText(title);
			actionBar.setCustomView(customTitleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));

			ActionBar.LayoutParams lp = (ActionBar.LayoutParams) customTitleView.getLayoutParams();
			// The horizontal bits are cleared and replaced while the vertical bits stay. For
			// example, LEFT|CENTER_VERTICAL becomes CENTER_HORIZONTAL|CENTER_VERTICAL.
			lp.gravity = (lp.gravity & (-1 ^ Gravity.HORIZONTAL_GRAVITY_MASK)) | Gravity.CENTER_HORIZONTAL;
			actionBar.setCustomView(customTitleView, lp);

			actionBar.setDisplayShowCustomEnabled(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Each top-level fragment receives the result. An exception from one is caught, so the
		// rest still get it.
		List<Fragment> fl = getSupportFragmentManager().getFragments();
		if (fl != null)
			for (Fragment f : fl) {
				try {
					f.onActivityResult(requestCode, resultCode, data);
				} catch (Exception e) {
				}
			}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.log(TAG, "onCreate savedInstanceState = " + savedInstanceState);

		setContentView(R.layout.generic_fragment_container);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		Logger.log(TAG, "extrasBundle = " + extras);

		if (extras != null)
			trainingPlanId = extras.getLong("trainingPlanID");

		// A saved id overrides the extras, so a recreated activity keeps the plan it showed.
		if(savedInstanceState!=null)
			trainingPlanId = savedInstanceState.getLong("trainingPlanID");

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment frag = fragmentManager.findFragmentById(R.id.generic_fragmentcontainer);
		// The list fragment is created only on first launch; after recreation the fragment manager
		// restores it.
		if (frag == null) {
			frag = TrainingResultListFragment.newInstance(trainingPlanId);
			fragmentManager.beginTransaction().replace(R.id.generic_fragmentcontainer, frag).commit();
		}

		configureActionBar(true, getString(R.string.training_progress));

		DataManager dm  = new DataManager(this);
		// The stats are loaded and read on the UI thread before the header views are filled.
		TrainingPlan day = dm.getDayStats(trainingPlanId);
		day.load();

		TextView tv = (TextView)findViewById(R.id.plan_title);
		tv.setText(day.getName());

		tv = (TextView)findViewById(R.id.date_interval);
		// The date range view may not be in the layout, so it is filled only when found.
		if(tv!=null){
			String text = String.format("%d/%d/%d - %d/%d/%d", day.startYear, day.startMonth, day.startDay, day.endYear, day.endMonth, day.endDay);
			tv.setText(text);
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
		switch (keyCode) {
		// Back finishes the activity at once and skips the fragment back stack.
		case KeyEvent.KEYCODE_BACK:
			closeScreen();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			FragmentManager fm = getSupportFragmentManager();
			boolean handled = false;

			// Fragments are asked only when the back stack has entries; otherwise the fallback
			// pops nothing and the screen closes.
			if (fm.getBackStackEntryCount() > 0) {
				List<Fragment> fl = fm.getFragments();

				if (fl != null)
					for (int i = 0; i < fl.size(); i++) {
						Fragment f = fl.get(i);
						try {
							if (f.onOptionsItemSelected(item)) {
								handled = true;
								break;
							}
						} catch (Exception e) {
						}
					}
			}
			if (!handled) {
				if (!popFragmentBackStack())
					closeScreen();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterResultReceiver();
	}

	@Override
	protected void onResume() {
		// The receiver is active only between onResume and onPause, so push dialogs appear only on
		// a visible screen.
		registerResultReceiver();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putLong("trainingPlanID", trainingPlanId);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop()
	{
		Logger.log(TAG, "onStop");
		super.onStop();
	}

}
