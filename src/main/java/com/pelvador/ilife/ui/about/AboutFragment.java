/*
 * Builds the About settings screen from a preference XML. It fills the device serial, firmware
 * version and device address summaries from WatchSettings through one shared change listener, and
 * shows the app version from the package manager. Clicks open a serial-number dialog or a
 * firmware-update dialog as child fragments, and those dialogs report back through
 * onSerialDismissed and onUpdateResult, which re-read WatchSettings and refresh the affected
 * summaries. Repeated taps on the firmware and address rows advance one shared counter that, at
 * twenty taps, writes an engineering or debug flag to default shared preferences. Which rows stay
 * depends on whether the app name matches a fixed name.
 */
package com.pelvador.ilife.ui.about;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvador.ilib.DeviceCatalog;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.FirmwareUpdateDialog;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.settings.BaseSettingsFragment;
import com.pelvador.ilife.ui.settings.SettingSwitchPreference;
import com.pelvador.ilife.widget.SerialNumberDialog;

import app.log.Logger;

public class AboutFragment extends BaseSettingsFragment
implements FirmwareUpdateDialog.UpdateListener, SerialNumberDialog.OnSerialDismissListener
{
	private static final String TAG = AboutFragment.class.getSimpleName();
	
	/**
	 * Static, so it is shared by every instance; onCreate sets it to 0 and onResume caps it at 1.
	 */
	private static int launchCount = 0;
	private Preference snPreference;
	private SharedPreferences preferences;
	/**
	 * Read from the preference manager's store under "mState" in onCreate and written back under
	 * the same key in onPause.
	 */
	private int savedState = 0;
	/**
	 * Counts taps on the firmware-version row and the device-address row together, so twenty taps
	 * split across the two rows still reach the threshold; it starts at 0 for each new fragment
	 * instance.
	 */
	private int engineeringTapCount = 0;
	private int spareCounter = 0;

	public AboutFragment() {
	}

    /**
     * Fills a summary from WatchSettings by matching the preference key; the passed value is never
     * read, which is why refreshPreferenceSummary can hand it any stored string. Every branch
     * returns true, so a real change is always accepted.
     */
    public static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object o) {
			final WatchSettings wes = WatchSettings.getInstance(preference.getContext());
			final WatchSettings.DeviceVersionInfo deviceInfo = wes.getVersionInfo();
			// The product serial falls back to a string resource only on null; an empty serial is
			// shown as is, unlike in getSerialNumberOrDefault. This branch does not return, but no
			// later key can match.
			if( 0 == preference.getKey().compareTo("about_product_sn") ){
				final String sn = wes.getProductSn();
				preference.setSummary(null == sn ? preference.getContext().getString(R.string.sn_default_summary) : sn);
			}
			if( 0 == preference.getKey().compareTo("about_band_sn") && null != deviceInfo ){
				if (null != deviceInfo.serial) {
					final String label = DeviceUtils.getStringForDevice(preference.getContext(), R.string.ms_serialNum);
					final String serial = deviceInfo.serial;
					// The combined length picks the styling: 40 or more shrinks both title and
					// summary, under 30 shows the serial plain, and 30 to 39 shrinks only the
					// summary. For example, a 15-character label and a 20-character serial give
					// 35, so just the summary is shrunk.
					final int totalSize = deviceInfo.serial.length() + label.length();
					if (totalSize >= 40) {
						preference.setTitle(makeSmallSpannable(label));
					} else if (totalSize < 30){
						preference.setSummary(serial);
						return true;
					}
					preference.setSummary(makeSmallSpannable(serial));
				}
				return true;
			}
			// When the version info or its field is null, the summary is left as it was rather
			// than cleared.
			if( 0 == preference.getKey().compareTo("about_band_version") && null != deviceInfo ) {
				String fwVersion = deviceInfo.fwVersion;
				if( null != fwVersion ){
					preference.setSummary(fwVersion);
				}
				return true;
			}
			if( 0 == preference.getKey().compareTo("about_bt_address") && null != deviceInfo ) {
				String devId = deviceInfo.devId;
				if( null != devId ){
					preference.setSummary(devId);
				}
				return true;
			}
			return true;
		}
	};

	/**
	 * Reads the stored string for the preference key, with "" as the default, and runs the shared
	 * listener, so summaries can be filled without a real change event.
	 */
	public static void refreshPreferenceSummary(Preference preference) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
		final String currValue = sharedPreferences.getString(preference.getKey(), "");
		AboutFragment.preferenceChangeListener.onPreferenceChange(preference, currValue);
	}
	            
	private void showSnInputDialog() {
		FragmentManager manager = getChildFragmentManager();
		// The tag lookup keeps repeated taps from stacking a second serial dialog.
		if (manager.findFragmentByTag("DIALOG_INPUT_SN") == null) {
			DialogFragment dialog = SerialNumberDialog.newInstance(getString(R.string.ms_productSn));
			dialog.setCancelable(true);
			dialog.show(manager, "DIALOG_INPUT_SN");
		}
	}

	/**
	 * Null and empty serials both map to the default summary string.
	 */
	private String getSerialNumberOrDefault() {
		WatchSettings wes = WatchSettings.getInstance(getActivity());
		String serialNumber = wes.getProductSn();
		if (serialNumber == null || serialNumber.isEmpty()) {
			serialNumber = getString(R.string.sn_default_summary);
		}
		return serialNumber;
	}

	/**
	 * An exact, case-insensitive match of the app_name resource against a fixed name decides the
	 * layout chosen at the end of onCreate.
	 */
	private boolean isIGotULife() {
		String appName = getString(R.string.app_name);
		if (appName.equalsIgnoreCase("i-gotU Life")) {
			return true;
		} else {
			return false;
		}
	}

	public static Fragment newInstance() {
		Fragment f = new AboutFragment();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	/**
	 * For other app names the serial row is removed, the version row gets the dashboard_version
	 * layout, and the empty category is dropped from the screen.
	 */
	private void applyNonBrandLayout() {
				PreferenceCategory prefCat = (PreferenceCategory) findPreference("pref_key_aboiut_cat");
				Preference prefSerialNum = findPreference("about_product_sn");
				Preference prefVersion = findPreference("about_version");

				PreferenceCategory emptyCat = (PreferenceCategory) findPreference("about_cat_empty");
				prefCat.removePreference(prefSerialNum);

				prefVersion.setLayoutResource(R.layout.dashboard_version);
				PreferenceScreen preferenceScreen = getPreferenceScreen();
				preferenceScreen.removePreference(emptyCat);
	}

	private void removeProductSnPreference() {
		final Preference productSnPref = findPreference("about_product_sn");
		PreferenceCategory prefCat = (PreferenceCategory) findPreference("pref_key_aboiut_cat");
		prefCat.removePreference(productSnPref);
	}

	/**
	 * Scales the whole text to 90 percent of normal size, with the span covering index 0 to the
	 * full length.
	 */
	public static Spannable makeSmallSpannable(String text) {
		Spannable spannable = new SpannableString(text);
		spannable.setSpan(new RelativeSizeSpan(0.9f), 0, spannable.length(), 0);
		return spannable;
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resets the shared static counter whenever any instance is created.
		launchCount = 0;

		final PreferenceManager host = getPreferenceManager();
		SharedPreferences settings = host.getSharedPreferences();
		savedState = settings.getInt("mState", savedState);

		// The preferences must be inflated before the findPreference calls below, which otherwise
		// return null.
		addPreferencesFromResource(R.xml.settings_about);
		// These four keys all route through the shared listener; the serial summary set here is
		// later replaced with getSerialNumberOrDefault.
		refreshPreferenceSummary(findPreference("about_product_sn"));
		refreshPreferenceSummary(findPreference("about_band_sn"));
		refreshPreferenceSummary(findPreference("about_band_version"));
		refreshPreferenceSummary(findPreference("about_bt_address"));


		PreferenceCategory aboutCategory = (PreferenceCategory) findPreference("pref_key_aboiut_cat");
		if (null != aboutCategory) {
			// The category title shows the current device name instead of the title from the XML.
			aboutCategory.setTitle(DeviceUtils.getCurrentDeviceName(this.getActivity()));
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		snPreference = findPreference("about_product_sn");
		if (null != snPreference) {
			snPreference.setSummary(getSerialNumberOrDefault());
			snPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showSnInputDialog();
					return true;
				}
			});
		}
		Preference firmwarePreference = findPreference("about_band_version");
		if (firmwarePreference != null) {
			firmwarePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// On exactly the twentieth shared tap the engineering flag is committed and a
					// toast is shown; later taps do nothing here. Returning false leaves the click
					// unconsumed.
					++engineeringTapCount;
					if (20 == engineeringTapCount) {
						preferences.edit().putBoolean("about_engineering_mode", true).commit();
						Toast.makeText(getActivity(), "Engineering mode", Toast.LENGTH_SHORT).show();
					}
					return false;
				}
			});
		}
		Preference checkFirmwarePreference = findPreference("about_check_firmware");
		if (null != checkFirmwarePreference) {
			checkFirmwarePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showFirmwareUpdateDialog();
					return true;
				}
			});
		}
		// The version summary is empty when the package lookup fails.
		findPreference("about_version").setSummary(getAppVersionName());
		Preference addressPreference = findPreference("about_bt_address");
		// Made enabled and selectable so the address row can receive taps for the counter.
		addressPreference.setEnabled(true);
		addressPreference.setSelectable(true);
		addressPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				++engineeringTapCount;
				// The twentieth shared tap sets the debug flag, and from the twenty-second tap on,
				// each tap shows the DeviceCatalog override text in a long toast. The twenty-first
				// tap shows nothing.
				if (20 == engineeringTapCount) {
					preferences.edit().putBoolean("about_debug_mode", true).commit();
					Toast toast = Toast.makeText(getActivity(), "Debug Mode", Toast.LENGTH_SHORT);
					toast.show();
					return false;
				} else if (engineeringTapCount > 21) {
					String info = DeviceCatalog.getOverride();
					Toast toast = Toast.makeText(getActivity(), info, Toast.LENGTH_LONG);
					toast.show();
				}
				return false;
			}
		});
		setHasOptionsMenu(true);

		// Only one of the two layout adjustments runs, and both remove the product serial row.
		if (isIGotULife()) {
			removeProductSnPreference();
		} else {
			applyNonBrandLayout();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The share item is hidden only when the host menu contains one.
		final MenuItem itemShare = menu.findItem(R.id.menu_workout_share);
		if (null != itemShare) {
			itemShare.setVisible(false);
		}
	}

    public void onDestroy(){
		super.onDestroy();
        // Clears the engineering flag when the fragment is destroyed, so it holds only while this
        // screen lives; the debug flag is not touched here.
        preferences.edit().putBoolean("about_engineering_mode", false).commit();
    }

    @Override
    public void onPause(){
    	super.onPause();
    	
		final PreferenceManager host = getPreferenceManager();
    	SharedPreferences.Editor editor = host.getSharedPreferences().edit();
    	editor.putInt("mState", savedState);
		editor.commit();
    }
    
	@Override
	public void onResume() {
		// Caps the static counter at 1; values of 0 or 1 are kept.
		if (launchCount > 1) {
			launchCount = 1;
		}

		// turn off power song
		SettingSwitchPreference swp = (SettingSwitchPreference) findPreference("setting_powerSong_switch");
		if (null != swp) {
			swp.setCheckedState(false);
		}

		((MainActivity) getActivity()).updateActionBar(false, "");
		super.onResume();
	}

	/**
	 * Returns the installed package's versionName, or "" if the package cannot be found.
	 */
	public String getAppVersionName() {
		PackageManager packageManager = getActivity().getPackageManager();
		String packageName = getActivity().getPackageName();
		String versionName;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "";
    	}
		return versionName;
	}

	@Override
	public void onUpdateResult(int resultCode) {
		// Only result codes -2 and 0 record a check time and refresh; any other code changes
		// nothing.
		if (resultCode == -2 || resultCode == 0) {

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Stored in whole seconds, so 1,700,000,123,456 ms becomes 1,700,000,123.
			editor.putLong("MA_LAST_FW_UPDATE_CHECK_TIME", System.currentTimeMillis()/1000).commit();
			refreshFirmwareVersion();

		}
	}

	private void refreshFirmwareVersion() {
		iLifeApp app = (iLifeApp) getActivity().getApplication();
		WatchSettings ws = app.getWatchSettings();
		WatchSettings.SavedDevice deviceInfo = ws.getDeviceInfo();
		// Without a saved device nothing is refreshed; the version info then comes from the
		// WatchSettings singleton rather than the app's instance.
		if (null == deviceInfo) {
			return;
		}

		ws = WatchSettings.getInstance(getActivity());
		WatchSettings.DeviceVersionInfo devVerInfo = ws.getVersionInfo();
		// getVersionInfo may return null even when device info exists, so it is checked
		// before use.
		if (null == devVerInfo) {
			return;
		}
		String fwVersion = devVerInfo.fwVersion;
		Logger.d(TAG, "Firmware Version after update = " + fwVersion);
		Preference verPreference = findPreference("about_band_version");
		verPreference.setSummary(devVerInfo.fwVersion);

	}

	public void showFirmwareUpdateDialog() {
		final FragmentManager fm = getChildFragmentManager();
		FirmwareUpdateDialog dialogFragment = (FirmwareUpdateDialog) fm.findFragmentByTag("DIALOG_UPDATE_FW");

		// An existing update dialog found by tag is left in place, so repeated taps show only one.
		if (dialogFragment == null) {
			DialogFragment dialog = FirmwareUpdateDialog.newInstance(false);
			dialog.show(fm, "DIALOG_UPDATE_FW");

		}
	}

	@Override
	public void onSerialDismissed(String text, boolean isCancelled) {
		// A cancelled dialog leaves the summary unchanged.
		if (isCancelled) {
			return;
		}
		// The summary is re-read from WatchSettings, so the text argument itself is not used.
		findPreference("about_product_sn").setSummary(getSerialNumberOrDefault());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
