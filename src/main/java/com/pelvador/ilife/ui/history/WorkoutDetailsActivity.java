/*
 * Shows one recorded workout as a swipeable pager with a summary page, a chart page and, when the
 * workout matches a training-plan day, a third training page. onCreate reads the workout id from
 * the launching intent or saved state, looks up the workout's start time through DataManager, and
 * scans the training plans for a day whose first item began at that time. That match sets
 * trainingId, which decides the page count, the offscreen limit and whether the training tab is
 * shown. Tab buttons and swipes keep the tab icons in step, and the share menu opens one of two
 * share screens. A push receiver lives from onResume to onPause, and back and home both leave
 * through finishWithResult.
 */
package com.pelvador.ilife.ui.history;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.pelvador.ilife.R;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.FitnessPalsSettings.GcmMessage;
import com.pelvador.ilib.share.sns.SnsType;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.PushReceiver;
import com.pelvador.ilife.ui.ViewPagerEx;
import com.pelvador.ilife.ui.pals.PalsHelper;
import com.pelvador.ilife.ui.pals.SnsShareFragment;
import com.pelvador.ilife.ui.training_plan.TrainingDayFragment;
import com.pelvador.ilife.util.DisplayUtils;

import app.log.Logger;
import app.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SelectionCallback so picks in a ChoiceDialogFragment arrive in onSelectionItemChosen,
 * and ShareResultListener so the outcome of an SnsShareFragment arrives in onShareResult.
 */
public class WorkoutDetailsActivity extends FragmentActivity implements ChoiceDialogFragment.SelectionCallback, SnsShareFragment.ShareResultListener
{
	private static final String TAG = WorkoutDetailsActivity.class.getSimpleName();
	/**
	 * edit and showNoNet are written to the saved state but are not read back in onCreate; reload
	 * decides whether finishWithResult hands a result to the caller.
	 */
	private boolean edit = false;
	private boolean reload;
	private boolean showNoNet;
	private PushReceiver shareReceiver;
	private long workoutId;
	private long workoutDate;
	/**
	 * -1 means no training-plan day matched this workout; otherwise it holds the matched plan's
	 * id.
	 */
	private long trainingId = -1;
	private TrainingPlan currentTraining = null;
	/**
	 * Taken from the application's getDeviceManager in onCreate.
	 */
	private WatchSettings dataManager;
	private View customTitleView;
	public ViewPagerEx viewPager;
	DetailsPagerAdapter pagerAdapter;

	private void finishWithResult()
	{
		if (this.reload) {
			Intent data = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("reload", true);
			bundle.putLong("workout_id", this.workoutId);
			data.putExtras(bundle);
			// The result is set only when reload is true, so otherwise the caller sees a cancelled
			// result.
			setResult(RESULT_OK, data);
		}
		finish();
	}

	/**
	 * Keeps its own copy of trainingId, set in the constructor, so later changes to the activity
	 * field do not change the page count.
	 */
	public class DetailsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
		private long trainingId = -1;
		private int categoryId;

		public DetailsPagerAdapter(FragmentManager fm, long trainingId, int catId) {
			super(fm);
			this.trainingId = trainingId;
			this.categoryId = catId;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;

			// Position 0 is the summary and position 1 is the chart; position 2 is the training
			// day, which getCount only exposes when a plan matched; any other position yields
			// null.
			if (position == 0)
				fragment=WorkoutSummaryFragment.newInstance(workoutId);
			else if (position == 1)
				fragment= WorkoutChartFragment.newInstance(workoutId);
			else if (position == 2)
				fragment= TrainingDayFragment.newInstance(trainingId, categoryId);
			return fragment;
		}

		@Override
		public int getCount() {
			// For example, trainingId 42 gives 3 pages, and -1 gives 2 pages (summary and chart
			// only).
			return (trainingId != -1) ? 3 : 2;
		}
	}

	/**
	 * Refills both lists from parallel resource arrays; the share adapter reads label and icon at
	 * the same position and takes its row count from the labels.
	 */
	private void loadTabItems(List<String> texts, List<Drawable> icons) {
		texts.clear();
		icons.clear();
		Resources res = getResources();
		texts.addAll(Arrays.asList(res.getStringArray(R.array.share_option_names)));
		TypedArray ta = res.obtainTypedArray(R.array.share_option_icons);
		for (int i = 0; i < ta.length(); i++) {
			Drawable icon = ta.getDrawable(i);
			icons.add(icon);
		}
		// Releases the TypedArray after its drawables have been read; it must not be used after
		// this.
		ta.recycle();
	}

	/**
	 * The null check stops a second registration when onResume runs again before onPause has
	 * cleared the field.
	 */
	private void registerShareReceiver() {
		if (this.shareReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(PushReceiver.ACTION_RECEIVER);
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			// Priority 100 sets where this receiver runs in ordered delivery of the push
			// broadcast.
			intentFilter.setPriority(100);
			this.shareReceiver = new PushReceiver(new PushReceiver.PushListener() {
				@Override
				public void onPushMessage(GcmMessage message) {
					PalsHelper.startMessageDialog(WorkoutDetailsActivity.this, -1, message);
				}
			});
			registerReceiver(this.shareReceiver, intentFilter);
		}
	}

	/**
	 * Builds a share dialog whose rows come from loadTabItems, and forwards the tapped row index
	 * to clickListener.
	 */
	private void showShareMenu(android.content.DialogInterface.OnClickListener clickListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.share_dialog_title).setCancelable(true).setAdapter(new BaseAdapter(){
			List<String> labels = new ArrayList<String>();
			List<Drawable> icons= new ArrayList<Drawable>();
			{
				// The instance initializer fills the lists once, when the adapter is built for
				// each dialog.
				loadTabItems(labels, icons);
			}

			@Override
			public int getCount() { return labels.size(); }

			@Override
			public Object getItem(int position) { return null; }

			@Override
			public long getItemId(int position) { return position; }

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Inflates only when no recycled row is offered; reused rows are rebound below.
				if (convertView == null) {
					convertView = LayoutInflater.from(WorkoutDetailsActivity.this).inflate(R.layout.workout_share_list_item, null);
				}
				((TextView) convertView.findViewById(R.id.title)).setText(labels.get(position));

				ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
				ViewGroup.LayoutParams lParams = icon.getLayoutParams();
				// Forces each row icon to a 30 dp square, converted to pixels and truncated to
				// int.
				lParams.width=lParams.height= (int)DisplayUtils.dpToPx(30, WorkoutDetailsActivity.this);
				icon.setLayoutParams(lParams);
				icon.setImageDrawable(icons.get(position));
				// The divider is hidden in every share row.
				convertView.findViewById(R.id.itemDivider).setVisibility(View.GONE);
				return convertView; 
			}
		}, clickListener).create();
		builder.show();
	}

	private void unregisterShareReceiver() {
		if (this.shareReceiver != null) {
			unregisterReceiver(this.shareReceiver);
			this.shareReceiver = null;
		}
	}

	/**
	 * Each row of the table holds the icon view, the selected image and the unselected image, in
	 * that order. Only the row whose index equals position gets its selected image. For example,
	 * position 1 lights the graph icon and dims the stats and training icons.
	 */
	private void updateTabIcons(int position) {
		Logger.log(TAG, "updateCurrentItem -> " + position);

		// per tab: icon view, selected image, unselected image
		final int[][] tabs = {
				{R.id.stats_tab_icon, R.drawable.ic_tab_workout_stats_selected, R.drawable.ic_tab_workout_stats},
				{R.id.graph_tab_icon, R.drawable.ic_tab_workout_graph_selected, R.drawable.ic_tab_workout_graph},
				{R.id.training_attainment_tab_icon, R.drawable.ic_tab_workout_training_selected, R.drawable.ic_tab_workout_training}
		};

		int idx = 0;
		for (int[] tab: tabs) {
			((ImageView)findViewById(tab[0])).setImageResource((idx++ == position) ? tab[1] : tab[2]);
		}
	}

	@Override
	public void onSelectionCancelled(int requestCode, String extra) {
	}

	@Override
	public void onSelectionItemChosen(int requestCode, int index, String extra) {
		// Only the first choice of request 0 starts a share: the workout id is wrapped as the JSON
		// object {"workout_id": id} and handed to the share fragment.
		if (requestCode == 0 && index == 0) {
	        JSONObject jObj = new JSONObject();
	        try {
	            jObj.put("workout_id", this.workoutId);
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
			SnsShareFragment fragment;
	        FragmentManager fm = getSupportFragmentManager();
	        // Looking up the tag first keeps a second tap from stacking a second share dialog.
	        if (fm.findFragmentByTag("DIALOG_FB_REQUEST") == null) {
	        	fragment = SnsShareFragment.newInstance(SnsShareFragment.TYPE_WORKOUT_LOAD, jObj.toString());
	        	fragment.show(fm, "DIALOG_FB_REQUEST");
	        }
		}
	}

	@Override
	public void onShareResult(int requestCode, int result, Object extra) {
		// A cancelled share stays silent; RESULT_OK shows the done toast, and any other result
		// shows the failed toast.
		if (requestCode == SnsShareFragment.TYPE_WORKOUT_LOAD && result != SnsShareFragment.RESULT_CANCELLED) {
			Toast.makeText(getApplicationContext(), getString((result == SnsShareFragment.RESULT_OK) ? R.string.share_done : R.string.share_failed), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A true isEdit turns off the title, logo and home-as-up, which overrides earlier action bar
	 * setup. A non-empty date then puts a centered title view in the custom slot.
	 */
	public void setActionBarMode(boolean isEdit, String date) {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(!isEdit);
		actionBar.setDisplayShowTitleEnabled(!isEdit);
		actionBar.setDisplayUseLogoEnabled(!isEdit);
		actionBar.setDisplayHomeAsUpEnabled(!isEdit);
		actionBar.setIcon(isEdit ? R.drawable.ic_action_bar_edit_mode : R.drawable.ic_action_bar_view_mode);

		if (date != null && date.length() > 0) {
			customTitleView = getLayoutInflater().inflate(R.layout.actionbar_centered_title, null);
			((TextView)customTitleView).setText(date);
			// The view is attached once so that getLayoutParams returns ActionBar.LayoutParams,
			// then set again with the changed gravity.
			actionBar.setCustomView(customTitleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
			ActionBar.LayoutParams layoutParams = (ActionBar.LayoutParams) customTitleView.getLayoutParams();
			// -8 is ~7, so the AND clears the horizontal gravity bits and keeps the rest. For
			// example, 0x13 (LEFT | CENTER_VERTICAL) becomes 0x10, then 0x11 once
			// CENTER_HORIZONTAL is ORed in.
			layoutParams.gravity = ((layoutParams.gravity & -8) | Gravity.CENTER_HORIZONTAL);
			actionBar.setCustomView(customTitleView, layoutParams);
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Hands the result to every attached fragment; an exception from one fragment is swallowed
		// so that the rest still receive it.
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

		setContentView(R.layout.activity_workout_details);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			this.workoutId = bundle.getLong("workout_id");
		}
		// Saved state is read after the intent, so on recreation its workout id and training id
		// take precedence.
		if (savedInstanceState != null) {
			this.workoutId = savedInstanceState.getLong("workout_id");
			this.trainingId = savedInstanceState.getLong("m_trainingID");
		}

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		DataManager dm = new DataManager(this);
		// Later multiplied by 1000 to build a Date, so this value is in seconds.
		this.workoutDate = dm.queryKeyRecord(this.workoutId).getTime();
		int categoryId = -1;
		// Training plans are scanned only when a day-stats record exists for the workout's start
		// time.
		if (dm.getDayStatsRecord(workoutDate) != null) {
			// find the training plan day that recorded this workout
			ArrayList<TrainingPlan> alTrainings = dm.getDays();
			for (int i = 0; i < alTrainings.size(); i++) {
				this.currentTraining = dm.getDayStats(alTrainings.get(i).getId());
				ArrayList<TrainingPlan.DayData> arrDayData = this.currentTraining.getDayItems();
				for (int j = 0; j < arrDayData.size(); j++) {
					TrainingPlan.DayData day = arrDayData.get(j);
					// A plan day matches when the begin time of its first item equals the
					// workout's start time.
					if (day.items.get(0).workoutBgnTime == workoutDate) {
						this.trainingId = this.currentTraining.getId();
						categoryId = CommonUtils.getDayNumberOf(day.year, day.month, day.day);
						break;
					}
				}
				// Stops the outer scan once the inner loop has found a match.
				if (this.trainingId != -1) {
					break;
				}
			}
		}

		// Converts seconds to milliseconds; for example, 1,000 s becomes 1,000,000 ms.
		Date date = new Date(this.workoutDate * 1000);
		// Joins the date and the time with " - ", using "14:05" style when the device uses 24-hour
		// time and "02:05 PM" style otherwise.
		String customTitle = String.format("%s - %s",
				DeviceUtils.formatDateYearFirst(this, date),
				(DateFormat.is24HourFormat(this) ? new SimpleDateFormat("HH:mm") : new SimpleDateFormat("hh:mm aa")).format(date));
		setActionBarMode(true, customTitle);
		this.pagerAdapter = new DetailsPagerAdapter(getSupportFragmentManager(), this.trainingId, categoryId);
		viewPager = (ViewPagerEx)findViewById(R.id.container);
		viewPager.setAdapter(this.pagerAdapter);
		// The limit covers every page, so the chart and training pages are kept alive while not
		// shown.
		viewPager.setOffscreenPageLimit(this.trainingId == -1 ? 2 : 3);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Swipes and tab taps both land here, so the icons follow the visible page;
				// invalidateOptionsMenu makes the menu rebuild.
				updateTabIcons(position);
				invalidateOptionsMenu();
			}
		});

		this.dataManager = ((iLifeApp)getApplication()).getDeviceManager();

		((Button)findViewById(R.id.stats)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0);
			}
		});
		((Button)findViewById(R.id.graph)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
			}
		});

		// Only a matched plan wires the training tab; otherwise the training tab and
		// stats_container are hidden.
		if (this.trainingId != -1) {
			((Button)findViewById(R.id.training_attainment)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(2);
				}
			});
		} else {
			findViewById(R.id.training_attainment_tab).setVisibility(View.GONE);
			((ViewGroup)findViewById(R.id.stats_container)).setVisibility(View.GONE);
		}
		viewPager.setCurrentItem(0);
		// Sets the icons directly, because selecting item 0 when it is already current may not
		// fire onPageSelected.
		updateTabIcons(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.menu_workout_details, menu);
		MenuItem miShare=menu.findItem(R.id.action_share);
		// The share icon comes from DeviceUtils.setMenuIcon rather than from the menu resource
		// alone.
		DeviceUtils.setMenuIcon(this, miShare, R.drawable.ic_menu_share);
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
		// Back is routed through finishWithResult so the reload result is delivered.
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
		
		// The share dialog's row index picks the target activity. A negative index is ignored. Row
		// 0 opens DirectShareActivity with share type STRAVA and no animation, and any other row
		// opens WorkoutShareActivity; both receive workout_id.
		switch(itemId) {
		case R.id.action_share:
			showShareMenu(new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which < 0)
						return;
					Intent intent=new Intent();
					if (which == 0) {
						intent.setClass(WorkoutDetailsActivity.this, DirectShareActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						intent.putExtra("share_type", SnsType.STRAVA);
					} else
						intent.setClass(WorkoutDetailsActivity.this, WorkoutShareActivity.class);
					intent.putExtra("workout_id", workoutId);
					startActivity(intent);
				}
			});
			break;
		case android.R.id.home:
			finishWithResult();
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
		// Paired with registration in onResume, so pushes reach this screen only while it is in
		// the foreground.
		unregisterShareReceiver();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		registerShareReceiver();
	}

	/**
	 * onCreate reads back only "workout_id" and "m_trainingID" from this bundle. The flag
	 * "show_delete_dialog" is written when a fragment tagged "delete_workout" is attached.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putLong("workout_id", workoutId);
		outState.putBoolean("m_bEdit", edit);
		outState.putBoolean("m_bReload", reload);
		outState.putBoolean("m_bShowNoNet", showNoNet);
		outState.putLong("m_trainingID", this.trainingId);

		if (getSupportFragmentManager().findFragmentByTag("delete_workout") != null)
			outState.putBoolean("show_delete_dialog", true);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop()
	{
		Logger.log(TAG, "onStop");
		super.onStop();
	}
}
