/*
 * Hosts one HistoryFragment in the R.id.fg container, built from the date, page, category,
 * attribute and focus-range extras of the launching intent. On leaving, it sends the fragment's
 * current date, page ordinal and category back to the caller as RESULT_OK. The home button first
 * offers "up" to the fragments while the back stack has entries, then pops the stack, and finishes
 * only when nothing could be popped.
 */
package com.pelvador.ilife.ui.history;

import android.app.ActionBar;
import android.content.Intent;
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

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.inspect.InspectAttr;

import app.log.Logger;

import java.util.List;

public class WorkoutHistoryActivity extends FragmentActivity
{
	private static final String TAG = WorkoutHistoryActivity.class.getSimpleName();
	private long date;
	private long focusBegin;
	private long focusEnd;
	private View actionBarView;
	private InspectAttr.PageType attrPage;
	private int categoryId;
	private int attrId;

	/**
	 * The result is RESULT_OK every time; when the fragment in R.id.fg is not a HistoryFragment,
	 * the extras bundle stays empty.
	 */
	private void finishWithResult()
	{
		Intent data = new Intent();
		Bundle bundle = new Bundle();

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fg);
		if (fragment instanceof HistoryFragment) {
			HistoryFragment frag = (HistoryFragment)fragment;
			bundle.putLong("date", frag.date);
			// The page travels as its ordinal, matching how onCreate decodes "pageId" through
			// PageType.values().
			bundle.putInt("pageId", frag.page.ordinal());
			bundle.putInt("categoryId", frag.categoryId);
		}
		data.putExtras(bundle);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Returns true only when an entry was popped; the options menu is then rebuilt for the newly
	 * exposed fragment.
	 */
	public boolean popBackStack() {
		boolean ret = false;
		FragmentManager manager = getSupportFragmentManager();
		if (manager.getBackStackEntryCount() > 0) {
			ret = true;
			manager.popBackStack();
			invalidateOptionsMenu();
		}
		return ret;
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
			// ANDing with -8 (~7) clears the horizontal gravity bits before CENTER_HORIZONTAL is
			// added, so vertical bits survive.
			layoutParams.gravity = ((layoutParams.gravity & -8) | Gravity.CENTER_HORIZONTAL);
			actionBar.setCustomView(actionBarView, layoutParams);
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Forwards each result to every attached fragment and ignores an exception from any one of
		// them.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				try {
					fragment.onActivityResult(requestCode, resultCode, data);
				} catch (Exception e) {
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.log(TAG, "onCreate savedInstanceState = " + savedInstanceState);

		setContentView(R.layout.activity_fragment_container);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			this.date = bundle.getLong("date");
			// A missing "pageId" reads as 0 and selects the first PageType; a value past the last
			// constant throws.
			this.attrPage = InspectAttr.PageType.values()[bundle.getInt("pageId")];
			this.categoryId = bundle.getInt("categoryId");
			this.attrId = bundle.getInt("attrId");
			this.focusBegin = bundle.getLong("focusBegin");
			this.focusEnd = bundle.getLong("focusEnd");
		}

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		FragmentManager manager = getSupportFragmentManager();
		// A fragment is created only when none is attached, so after recreation the restored
		// fragment is kept instead of being replaced.
		if (manager.findFragmentById(R.id.fg) == null) {
			HistoryFragment fragment = HistoryFragment.newInstance(this.categoryId, 3, this.date, attrId, this.focusBegin, this.focusEnd);
			manager.beginTransaction().replace(R.id.fg, fragment).commit();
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
		// Back always finishes with a result here, skipping the back stack that the home button
		// pops.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult();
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
		
		// Home walks three steps. Example: with one back-stack entry and no fragment handling
		// "up", the entry is popped and the activity stays. With no entries, the activity finishes
		// with a result. The item is reported as handled in every case.
		switch(itemId) {
		case android.R.id.home:
			ret = false;
			FragmentManager manager = getSupportFragmentManager();
			if (manager.getBackStackEntryCount() > 0) {
				// let a stacked fragment handle "up" first
				List<Fragment> fragments = manager.getFragments();
				if (fragments != null) {
					for (int i = 0; i < fragments.size(); i++) {
						Fragment fragment = fragments.get(i);
						try {
							if (fragment.onOptionsItemSelected(item)) {
								ret = true;
								break;
							}
						} catch (Exception e) {
						}
					}
				}
			}
			if (!ret && !popBackStack()) {
				finishWithResult();
			}
			ret = true;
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
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop()
	{
		Logger.log(TAG, "onStop");
		super.onStop();
	}
}
