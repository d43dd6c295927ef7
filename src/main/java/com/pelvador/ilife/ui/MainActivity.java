package com.pelvador.ilife.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.CurrentActivity;

import com.pelvador.ilife.R;

import java.util.Calendar;

/**
 * The launcher screen: a navigation drawer of top-level functions over one content frame
 * (R.id.fragment_frame). A function page fills the frame; deeper screens are pushed over it on
 * the back stack. Pages set the framework action bar through updateActionBar.
 */
public class MainActivity extends FragmentActivity implements FirmwareUpdateDialog.UpdateListener, BleConnectDialog.DialogHost,
		com.pelvador.ilife.ui.settings.SettingDatePickerFragment.ResultListener,
		com.pelvador.ilife.ui.settings.SettingSeekFragment.SettingSeekResultListener,
		com.pelvador.ilife.ui.settings.SettingReminderTimeFragment.ReminderResultListener,
		com.pelvador.ilife.ui.settings.SettingTimePickerFragment.OnTimeResultListener,
		com.pelvador.ilife.ui.settings.SettingSleepStartFragment.SleepStartResultListener,
		com.pelvador.ilife.ui.settings.SettingSleepEndFragment.SleepEndResultListener,
		com.pelvador.ilife.ui.settings.SettingNumberPickerFragment.OnStepsResultListener,
		com.pelvador.ilife.ui.settings.SettingGoalCaloriesFragment.OnCaloriesResultListener,
		com.pelvador.ilife.ui.settings.UvSettingDialog.ResultListener {
	public static final int FUN_DASHBOARD = 0;
	public static final int FUN_WORKOUT = 1;
	public static final int FUN_PALS = 2;
	public static final int FUN_SETTINGS = 3;
	public static final int FUN_NOTIFICATION = 4;
	public static final int FUN_ABOUT = 5;
	public static final int FUN_TRANSFER = 6;
	public static final int FUN_ACCOUNT = 7;
	/** Listed in the drawer once the about page has turned debug mode on (about_debug_mode). */
	public static final int FUN_DEBUG = 8;

	private static final String KEY_FUNCTION = "m_function";

	/** Function tapped in the drawer, selected once the drawer has closed; -1 when none. */
	int prePosition = -1;
	DrawerLayout drawerLayout;
	private ListView drawerList;
	private DrawerToggle drawerToggle;
	private int currentFunction = FUN_DASHBOARD;

	private boolean syncPending;
	private boolean refreshNeeded;
	private boolean menuEnabled = true;
	/** The shown page's title, given back to the action bar when the drawer closes. */
	private String pageTitle;
	/** The hints (1 the scan, 2 the GPS) whose location this screen has asked for, each asked once. */
	private int locationAsked;

	/**
	 * The sensor service's word that its scan (EXTRA_HINT 1) or GPS (2) has no location: asked for
	 * while this screen shows, once a hint, so a refusal is not asked again at each scan.
	 */
	private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int hint = intent.getIntExtra("EXTRA_HINT", 0);
			if ((locationAsked & hint) == 0) {
				locationAsked |= hint;
				MapHelper.checkBackgroundLocationPermission(MainActivity.this, true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CurrentActivity.getInstance().setActivity(this);
		setContentView(R.layout.activity_main);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		listFunctions();
		drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The page changes once the drawer has closed (DrawerToggleListener.onDrawerClosed),
				// unless the shown page keeps itself to ask about unsynced changes first.
				if (canLeavePage(position)) {
					prePosition = position;
				}
				drawerLayout.closeDrawers();
			}
		});

		drawerToggle = new DrawerToggleListener(this, this, drawerLayout, R.drawable.ic_drawer,
				R.string.drawer_open, R.string.drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		drawerToggle.syncState();

		if (savedInstanceState == null) {
			selectFunction(FUN_DASHBOARD);
		} else {
			currentFunction = savedInstanceState.getInt(KEY_FUNCTION, FUN_DASHBOARD);
			drawerList.setItemChecked(currentFunction, true);
		}
		// The watch service runs while the app does; it is started as UhOhEventReceiver restarts it.
		if (!com.pelvador.ilib.service.SensorService.isRunning(this)) {
			startService(new Intent(this, com.pelvador.ilib.service.SensorService.class)
					.setAction("com.pelvador.ilib.service.ACTION_AUTO_START")
					.putExtra("FRGND_NOTIFICATION_CLASS", MainActivity.class.getName())
					.putExtra("FRGND_NOTIFICATION_TITLE", getString(R.string.str_sensor_service_started))
					.putExtra("FRGND_NOTIFICATION_MESSAGE", getString(R.string.str_sensor_service_started2))
					.putExtra("FRGND_NOTIFICATION_IMAGEID", DeviceUtils.getSmallIconRes()));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(permissionReceiver, new IntentFilter("ACTION_CHECK_PERMISSIONS"));
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionReceiver);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_FUNCTION, currentFunction);
	}

	/**
	 * The page of each top-level function
	 * (FUN_DASHBOARD: the dashboard, FUN_WORKOUT: the workout settings, FUN_PALS: the pals tabs,
	 * FUN_SETTINGS, FUN_NOTIFICATION, FUN_ABOUT: the settings pages,
	 * FUN_TRANSFER: backup, restore and the phone-to-phone transfer, FUN_ACCOUNT: the account page,
	 * FUN_DEBUG: the debug page);
	 * any other function shows a page naming it.
	 */
	protected Fragment createFunctionPage(int function) {
		switch (function) {
		case FUN_PALS:
			return com.pelvador.ilife.ui.pals.PalsPageFragment.newInstance();
		case FUN_DASHBOARD:
			return com.pelvador.ilife.ui.dashboard.DashboardFragment2.newInstance();
		case FUN_TRANSFER:
			return com.pelvador.ilife.ui.dialog2.TransferFragment.newInstance();
		case FUN_SETTINGS:
			return com.pelvador.ilife.ui.settings.SettingsFragment.newInstance();
		case FUN_NOTIFICATION:
			return com.pelvador.ilife.ui.notification.NotificationSettingsFragment.newInstance();
		case FUN_ABOUT:
			return com.pelvador.ilife.ui.about.AboutFragment.newInstance();
		case FUN_WORKOUT:
			return com.pelvador.ilife.ui.workout.WorkoutSettings.newInstance();
		case FUN_ACCOUNT:
			return com.pelvador.ilife.ui.account.AccountSettingsFragment.newInstance();
		case FUN_DEBUG:
			return com.pelvador.ilife.ui.debug.DebugFragment.newInstance();
		default:
			return FunctionPage.newInstance(function);
		}
	}

	/** Fills the drawer with the functions, the debug page only in debug mode; kept when unchanged. */
	void listFunctions() {
		String[] names = getResources().getStringArray(R.array.main_functions);
		int count = android.preference.PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("about_debug_mode", false) ? names.length : FUN_DEBUG;
		if (drawerList.getAdapter() == null || drawerList.getAdapter().getCount() != count) {
			drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1,
					java.util.Arrays.copyOf(names, count)));
			drawerList.setItemChecked(currentFunction, true);
		}
	}

	/**
	 * Whether the shown page lets the drawer switch to the function at position: the settings
	 * pages keep themselves while changes wait to be synced, and ask first.
	 */
	boolean canLeavePage(int position) {
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
		if (shown instanceof com.pelvador.ilife.ui.settings.BaseSettingsFragment) {
			return ((com.pelvador.ilife.ui.settings.BaseSettingsFragment) shown).onBackPressedWhileModifying(position);
		}
		if (shown instanceof BaseDateFragment) {
			return ((BaseDateFragment) shown).canSwitchTo(position);
		}
		return true;
	}

	/** Shows the page of a top-level function, dropping any pushed screens. */
	public void selectFunction(int function) {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		currentFunction = function;
		Fragment page = createFunctionPage(function);
		// Tagged with the page's class name, under which its dialogs find it (SettingsFragment.tag).
		fm.beginTransaction().replace(R.id.fragment_frame, page, page.getClass().getSimpleName()).commit();
		drawerList.setItemChecked(function, true);
		updateActionBar(false, "");
	}

	public void navigateTo(int function) {
		selectFunction(function);
	}

	public void switchFunction(int function) {
		selectFunction(function);
	}

	public void showWorkoutSettings() {
		selectFunction(FUN_WORKOUT);
	}

	/** Shows a screen over the current page; back returns to the page. */
	public boolean pushFragment(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		if (fragment == null || fm.isStateSaved()) {
			return false;
		}
		fm.beginTransaction().replace(R.id.fragment_frame, fragment).addToBackStack(null).commit();
		return true;
	}

	public void showFragment(Fragment fragment) {
		pushFragment(fragment);
	}

	public void popBackStack() {
		getSupportFragmentManager().popBackStack();
	}

	/**
	 * Back handled by the activity itself: closes an open drawer, else pops a pushed screen.
	 * Returns false when the current page is the function page and the drawer is closed.
	 */
	public boolean handleBackPressed() {
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawers();
			return true;
		}
		FragmentManager fm = getSupportFragmentManager();
		Fragment shown = fm.findFragmentById(R.id.fragment_frame);
		if (shown instanceof BaseDateFragment && ((BaseDateFragment) shown).hasPendingChanges()) {
			return true;
		}
		if (fm.getBackStackEntryCount() == 0 && !canLeavePage(FUN_DASHBOARD)) {
			return true;
		}
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
			return true;
		}
		return false;
	}

	/** A pushed screen is done: goes to the given function, or back when it is -1. */
	public void handleBack(int function) {
		if (function >= 0) {
			selectFunction(function);
		} else {
			popBackStack();
		}
	}

	@Override
	public void onBackPressed() {
		if (!handleBackPressed()) {
			super.onBackPressed();
		}
	}

	/**
	 * Sets the action bar for the page shown: back shows the up arrow (and locks the drawer),
	 * else the drawer indicator. An empty title shows the current function's name.
	 */
	public void updateActionBar(boolean back, String title) {
		drawerToggle.setDrawerIndicatorEnabled(!back);
		drawerLayout.setDrawerLockMode(back ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (title == null || title.length() == 0) {
				String[] names = getResources().getStringArray(R.array.main_functions);
				title = currentFunction >= 0 && currentFunction < names.length ? names[currentFunction] : getString(R.string.app_name);
			}
			actionBar.setTitle(title);
			pageTitle = title;
		}
	}

	public void setupActionBar(boolean back, String title) {
		updateActionBar(back, title);
	}

	public void setTitleBar(boolean back, String title) {
		updateActionBar(back, title);
	}

	public void updateToolbar(boolean back, String title) {
		updateActionBar(back, title);
	}

	/** As updateActionBar; menuEnabled shows or hides the activity's menu items. */
	public void setActionBarState(boolean back, String title, boolean menuEnabled) {
		this.menuEnabled = menuEnabled;
		updateActionBar(back, title);
		invalidateOptionsMenu();
	}

	/** The activity's menu: the settings page's sync action (R.id.action_reset), shown by that page. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hides all items while disabled or under the open drawer; the pages decide the rest.
		for (int i = 0; i < menu.size(); i++) {
			if (!menuEnabled || drawerLayout.isDrawerOpen(Gravity.START)) {
				menu.getItem(i).setVisible(false);
			}
		}
		// The drawer blanks the title; once it is closed the page's title shows again.
		if (!drawerLayout.isDrawerOpen(Gravity.START) && getActionBar() != null && pageTitle != null) {
			getActionBar().setTitle(pageTitle);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			// The shown page may handle up itself (e.g. saving its edit); otherwise up is back.
			Fragment page = getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
			if (page == null || !page.onOptionsItemSelected(item)) {
				onBackPressed();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Settings changed on a page and not yet written to the watch. */
	public void setSyncPending(boolean pending) {
		syncPending = pending;
	}

	public boolean isSyncPending() {
		return syncPending;
	}

	/** The shown data is stale; the menu's refresh reads it on its next rebuild. */
	public void setRefreshNeeded(boolean needed) {
		refreshNeeded = needed;
	}

	/** The settings page's name for the same flag: settings changed and not yet written to the watch. */
	public void setModified(boolean modified) {
		setSyncPending(modified);
	}

	public boolean isModified() {
		return isSyncPending();
	}

	/**
	 * Whether the current time of day lies in [start, end). A window whose end is not after its
	 * start runs across midnight.
	 */
	public static boolean isWithinTimeWindow(int startHour, int startMinute, int endHour, int endMinute) {
		Calendar now = Calendar.getInstance();
		return isWithinTimeWindow(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE),
				startHour * 60 + startMinute, endHour * 60 + endMinute);
	}

	static boolean isWithinTimeWindow(int minute, int start, int end) {
		if (start < end) {
			return minute >= start && minute < end;
		}
		return minute >= start || minute < end;
	}

	/**
	 * The drawer's action bar toggle: the home button opens and closes the drawer while the drawer
	 * indicator shows, and the home button's description follows the drawer's state.
	 */
	public class DrawerToggle implements DrawerLayout.DrawerListener {
		private final Activity activity;
		private final DrawerLayout drawer;
		private final int drawerImageRes;
		private final int openDescRes;
		private final int closeDescRes;
		private boolean indicatorEnabled = true;

		public DrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
				int openDrawerContentDescRes, int closeDrawerContentDescRes) {
			this.activity = activity;
			this.drawer = drawerLayout;
			this.drawerImageRes = drawerImageRes;
			this.openDescRes = openDrawerContentDescRes;
			this.closeDescRes = closeDrawerContentDescRes;
		}

		/** Shows the drawer indicator, or the plain up arrow (with the default description) when it is disabled. */
		public void syncState() {
			ActionBar actionBar = activity.getActionBar();
			if (actionBar != null) {
				actionBar.setHomeAsUpIndicator(indicatorEnabled ? drawerImageRes : 0);
				actionBar.setHomeActionContentDescription(!indicatorEnabled ? 0 : drawer.isDrawerOpen(Gravity.START) ? closeDescRes : openDescRes);
			}
		}

		public void setDrawerIndicatorEnabled(boolean enabled) {
			indicatorEnabled = enabled;
			syncState();
		}

		public boolean isDrawerIndicatorEnabled() {
			return indicatorEnabled;
		}

		public boolean onOptionsItemSelected(MenuItem item) {
			if (item == null || item.getItemId() != android.R.id.home || !indicatorEnabled) {
				return false;
			}
			if (drawer.isDrawerVisible(Gravity.START)) {
				drawer.closeDrawer(Gravity.START);
			} else {
				drawer.openDrawer(Gravity.START);
			}
			return true;
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			syncState();
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			syncState();
		}

		@Override
		public void onDrawerStateChanged(int newState) {
		}
	}

	/** The page of a function whose screen has not joined yet: it names the function. */
	public static class FunctionPage extends Fragment {
		private static final String ARG_FUNCTION = "function";

		public static FunctionPage newInstance(int function) {
			FunctionPage page = new FunctionPage();
			Bundle args = new Bundle();
			args.putInt(ARG_FUNCTION, function);
			page.setArguments(args);
			return page;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.main_function_page, container, false);
			String[] names = getResources().getStringArray(R.array.main_functions);
			((TextView) view.findViewById(R.id.function_text)).setText(
					getString(R.string.main_function_page, names[getArguments().getInt(ARG_FUNCTION)]));
			return view;
		}

		@Override
		public void onResume() {
			super.onResume();
			((MainActivity) getActivity()).updateActionBar(false, "");
		}
	}
	// NumberedListDialog reports to the activity when no parent fragment listens: the pages that
	// open it listen themselves, so the activity has nothing left to confirm or cancel.
	public void onConfirmed() {
	}

	public void onCancelled() {
	}

	// --- settings ---
	/** The watch's data was reset from the settings page: nothing is left to sync and the shown data is stale. */
	public void onDeviceReset() {
		setModified(false);
		setRefreshNeeded(true);
	}

	/**
	 * The settings pickers report to their host activity: the result also goes to the shown page as
	 * an activity result.
	 */
	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		Fragment page = getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
		// The time pickers' hour and minute go to their preference on the settings page, as
		// SettingsActivity hands them on.
		int hh = data == null ? -1 : data.getIntExtra("HH", -1), mm = data == null ? -1 : data.getIntExtra("MM", -1);
		if (page instanceof com.pelvador.ilife.ui.settings.SettingsFragment && hh != -1 && mm != -1) {
			com.pelvador.ilife.ui.settings.SettingsFragment settings = (com.pelvador.ilife.ui.settings.SettingsFragment) page;
			if (requestCode == com.pelvador.ilife.ui.settings.SettingSleepStartFragment.requestCodeSleepStart)
				((com.pelvador.ilife.ui.settings.SetTimePreference) settings.findPreferenceByKey("setting_auto_sleep_mode_start")).saveTime(hh, mm);
			else if (requestCode == com.pelvador.ilife.ui.settings.SettingSleepEndFragment.requestCodeSleepEnd)
				((com.pelvador.ilife.ui.settings.SetTimePreference) settings.findPreferenceByKey("setting_auto_sleep_mode_end")).saveTime(hh, mm);
			else if (requestCode == com.pelvador.ilife.ui.settings.SettingReminderTimeFragment.requestCodeHour)
				((com.pelvador.ilife.ui.settings.SettingSwitchPreference) settings.findPreferenceByKey("setting_goal_reminder_a")).saveReminderTime(hh, mm);
			else if (requestCode == com.pelvador.ilife.ui.settings.SettingTimePickerFragment.requestCode)
				((com.pelvador.ilife.ui.settings.SettingSwitchPreference) settings.findPreferenceByKey("setting_goal_reminder_b")).saveReminderTime(hh, mm);
			else if (requestCode == com.pelvador.ilife.ui.settings.SettingReminderTimeFragment.requestCodeWeight)
				((com.pelvador.ilife.ui.settings.SettingSwitchPreference) settings.findPreferenceByKey("setting_weight_reminder")).saveWeightReminder(hh, mm);
		}
		// The birthday picker's date goes to its preference the same way.
		if (page instanceof com.pelvador.ilife.ui.settings.SettingsFragment && data != null
				&& requestCode == com.pelvador.ilife.ui.settings.SettingDatePickerFragment.REQUEST_CODE)
			((com.pelvador.ilife.ui.settings.SetDayPreference) ((com.pelvador.ilife.ui.settings.SettingsFragment) page).findPreferenceByKey("setting_profile_age"))
					.onDateSet(data.getIntExtra("year", -1), data.getIntExtra("month", -1), data.getIntExtra("day", -1));
		// The move reminder's picker gives its minutes to its row.
		if (page instanceof com.pelvador.ilife.ui.settings.SettingsFragment && data != null
				&& requestCode == com.pelvador.ilife.ui.settings.SettingNumberPickerFragment.moveRequestCode)
			((com.pelvador.ilife.ui.settings.SettingsFragment) page).findPreferenceByKey("setting_move_reminder")
					.setSummary(data.getIntExtra("move_time", -1) + " " + getString(R.string.min));
		// The steps goal's picker gives its goal to its two rows, and the page's listener marks it for the sync.
		if (page instanceof com.pelvador.ilife.ui.settings.SettingsFragment && data != null
				&& requestCode == com.pelvador.ilife.ui.settings.SettingNumberPickerFragment.requestCode) {
			com.pelvador.ilife.ui.settings.SettingsFragment settings = (com.pelvador.ilife.ui.settings.SettingsFragment) page;
			((com.pelvador.ilife.ui.settings.SettingSwitchPreference) settings.findPreferenceByKey("setting_goal_steps_switch")).showGoalSummary(true, data.getIntExtra("goal_steps", -1));
			settings.summaryChangeListener.onPreferenceChange(settings.findPreferenceByKey("setting_goal_steps"), data.getIntExtra("goal_steps", -1));
		}
		// The calories goal's picker does the same for its two rows.
		if (page instanceof com.pelvador.ilife.ui.settings.SettingsFragment && data != null
				&& requestCode == com.pelvador.ilife.ui.settings.SettingGoalCaloriesFragment.requestCode) {
			com.pelvador.ilife.ui.settings.SettingsFragment settings = (com.pelvador.ilife.ui.settings.SettingsFragment) page;
			((com.pelvador.ilife.ui.settings.SettingSwitchPreference) settings.findPreferenceByKey("setting_goal_calories_switch")).showGoalSummary(false, data.getIntExtra("goal_calories", -1));
			settings.summaryChangeListener.onPreferenceChange(settings.findPreferenceByKey("setting_goal_calories"), data.getIntExtra("goal_calories", -1));
		}
		// The UV alert's picker gives its level to its row, and the page is marked for the sync as the goals' listener does.
		if (page instanceof com.pelvador.ilife.ui.settings.SettingsFragment && data != null
				&& requestCode == com.pelvador.ilife.ui.settings.UvSettingDialog.requestCode) {
			((com.pelvador.ilife.ui.settings.SettingSwitchPreference) ((com.pelvador.ilife.ui.settings.SettingsFragment) page)
					.findPreferenceByKey("setting_uv_alert")).showUvLevel(data.getIntExtra("UV", -1));
			com.pelvador.ilife.ui.settings.SettingsFragment.updateModifyState(true, this);
		}
		if (page != null) {
			page.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Results of screens started on this activity (the Google sign-in, the setup wizard, Bluetooth
	 * enabling) go on to the shown page, as the other hosts hand them to their fragments.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment page = getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
		if (page != null) {
			page.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** The answers to the permission requests its pages make through it go on to them, as the other hosts do. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/** The reset was confirmed: back to the dashboard. */
	public void finishReset() {
		selectFunction(FUN_DASHBOARD);
	}

	// --- dashboard ---
	/** The dashboard's sync button: asks the sensor service to sync with the watch; true when the request went out. */
	public boolean handleSyncToggle() {
		Intent intent = new Intent("com.pelvador.ilib.service.ACTION_SYNC_SENSOR");
		intent.setClass(this, com.pelvador.ilib.service.SensorService.class);
		return startService(intent) != null;
	}

	/** The watch settings a BleConnectDialog opened without a host page writes. */
	public com.pelvador.bluetooth.le.profile.sensor.DeviceSettings getProfile() {
		return ((com.pelvador.ilife.iLifeApp) getApplication()).getDeviceManager().buildWatchInfo();
	}

	/** A BleConnectDialog's result when no host page listens: handed to the shown page if it is a host. */
	public void onResultCode(int code) {
		Fragment page = getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
		if (page instanceof BleConnectDialog.DialogHost) {
			((BleConnectDialog.DialogHost) page).onResultCode(code);
		}
	}

	// --- firmware update ---
	// The dialog reports to the activity only when no parent fragment listens; nothing is left to do.
	@Override
	public void onUpdateResult(int resultCode) {
	}
}
