/*
 * Presents the firmware-update question for the connected device and decides which update path the
 * wizard takes. onShow fills the version summary, then either holds the user here until the device
 * reaches the connection state the sensor service requires, or picks an upgrade type and backup
 * flag and wires navigation toward WizardStep_Dfu. The persisted fields bring the two versions in
 * and carry the chosen type, backup flag and force flag out. onCreateView must run first because
 * onShow and onHide use the views it looks up.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.profile.jpod.JPodProfile;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.setupwizard.wizardcore.PersistProperty;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;

public class WizardStep_DfuAsking extends WizardStep {
	private static final String TAG = WizardStep_DfuAsking.class.getSimpleName();

	@PersistProperty private String mOldFirmwareVer;
	@PersistProperty private String mNewFirmwareVer;
	@PersistProperty private boolean mIsForceUpdate;
	@PersistProperty private int mDfuUpgradeType;
	@PersistProperty private boolean mDfuBackupNeeded;
	@PersistProperty private int mDfuFailCount;
	@PersistProperty private boolean mDfuFwPackageDownloaded;

	private TextView summaryText;
	private TextView warningText;
	private ImageView iconView;

	@Keep
	public WizardStep_DfuAsking() {
	}

	@Override
	public void onShow() {
		final SetupWizardActivity activity = (SetupWizardActivity)getActivity();
		final SetupWizardFragment stepFragment = (SetupWizardFragment)getWizardFragment();
		final BleDevice device = activity.device;
		final boolean alreadyConnected = activity.isDeviceConnected();
		Drawable drawable;
		String currentVersion, latestVersion, versionString;

		drawable = activity.getDrawable(R.drawable.dfu, null, 2);
		iconView.setImageDrawable(drawable);

		// When the device is already connected, the "newer" string is shown as the current version
		// instead of mOldFirmwareVer.
		currentVersion = alreadyConnected ? getString(R.string.newer) : mOldFirmwareVer;
		latestVersion = mNewFirmwareVer;
		// Each version value is wrapped in underline tags and the two entries sit on separate
		// rows; Html.fromHtml turns this markup into styled text.
		versionString = String.format("%1$s <u>%2$s</u><br/>%3$s <u>%4$s</u>", getString(R.string.current_version), currentVersion, getString(R.string.latest_version), latestVersion);
		summaryText.setText(Html.fromHtml(versionString));

		// reset fail count
		mDfuFailCount = 0;
		// The downloaded flag is cleared on every showing as well, so neither value carries over
		// when this step is shown again.
		mDfuFwPackageDownloaded = false;

		// A required state of zero or less skips the check; otherwise a device whose
		// connectionState is numerically below the required state takes the warning branch.
		int ble_state = activity.sensorService.getRequiredConnectionState();
		if ((ble_state > 0) && (device.connectionState < ble_state)) {
			stepFragment.setActionViewsVisibility(View.INVISIBLE, View.VISIBLE);
			// Both steps are cleared and a bold, opaque red warning is shown; the cancel setting
			// is left unchanged in this branch.
			setPrevNextSteps(null, null);
			warningText.setVisibility(View.VISIBLE);
			warningText.setTypeface(null, Typeface.BOLD);
			warningText.setTextColor(0xffff0000);
			warningText.setText(activity.getFilteredString(R.string.force_check_bond));

		} else {
			if (device.isSpecialState()) {
				// Special-state devices get type 1 with no backup and go straight on to the update
				// step.
				mDfuUpgradeType = 1;
				mDfuBackupNeeded = false;
				setPrevNextSteps(null, WizardStep_Dfu.class);
			} else {
				if (device.hasExtraFlag()) {
					// check if old firmware version is older than 1.0.1412.11P, but latest version is at least 1.0.1412.11P
					boolean forceUpgrade = ((JPodProfile.compareVersions(mOldFirmwareVer, "1.0.1412.11P") < 0) &&
					                        (JPodProfile.compareVersions(mNewFirmwareVer, "1.0.1412.11P") >= 0));

					// force upgrade if already connected, upgrade from old fw to new special version, or forced by previous try
					boolean needToUpgrade = (alreadyConnected || forceUpgrade || mIsForceUpdate);
					mDfuUpgradeType = 0;
					mDfuBackupNeeded = true;

					stepFragment.showStatusView(2);
					// When forced, one button is wired and goes directly to WizardStep_Dfu.
					// Setting mIsForceUpdate makes needToUpgrade true on the next evaluation
					// without the other conditions.
					if (needToUpgrade) {
						mIsForceUpdate = true;
						stepFragment.setButton(2, 0, -1, null);
						stepFragment.setButton(2, 1, R.string.detail_upgrade, new OnClickListener() {
							@Override
							public void onClick(View v) {
								goToStep(WizardStep_Dfu.class);
							}
						});
					} else {
						// Otherwise the user may decline, which skips to
						// WizardStep_SetNotification, or accept, which goes through
						// startDfuUpdate.
						warningText.setVisibility(View.VISIBLE);
						warningText.setText(R.string.connection_lost_while_dfu_for_preorder_ver);
						warningText.setTypeface(null, Typeface.BOLD);

						stepFragment.setButton(2, 0, R.string.no_see_you_later, new OnClickListener() {
							@Override
							public void onClick(View v) {
								goToStep(WizardStep_SetNotification.class);
							}
						});
						stepFragment.setButton(2, 1, R.string.detail_upgrade, new OnClickListener() {
							@Override
							public void onClick(View v) {
								startDfuUpdate();
							}
						});
					}
				} else {
					// Devices without the extra flag get type 2 with backup and have the update
					// step as the next step.
					mDfuUpgradeType = 2;
					mDfuBackupNeeded = true;
					setPrevNextSteps(null, WizardStep_Dfu.class);
				}
			}

			// Cancel is enabled only for type 0 when not already connected; for example, a flagged
			// device that is not yet connected enables it, while types 1 and 2 disable it.
			activity.setCancelEnabled(!alreadyConnected && mDfuUpgradeType == 0);
		}
	}

	/**
	 * Resets the app's firmware directory before moving to the update step; the forced upgrade
	 * button goes to that step without this reset.
	 */
	private void startDfuUpdate() {
		((iLifeApp)getActivity().getApplication()).resetFirmwareDir();
		goToStep(WizardStep_Dfu.class);
	}

	@Override
	public void onHide(int status) {
		final SetupWizardFragment stepFragment = (SetupWizardFragment)getWizardFragment();
		// Undoes what onShow set on the fragment and drops the icon drawable.
		stepFragment.setActionViewsVisibility(View.INVISIBLE, View.INVISIBLE);
		stepFragment.showStatusView(0);
		iconView.setImageDrawable(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Looks up the three views that onShow and onHide use without null checks.
		View view = inflater.inflate(R.layout.activity_wizard_dfu_ask, container, false);
		summaryText = view.findViewById(R.id.text1);
		warningText = view.findViewById(R.id.text2);
		iconView = view.findViewById(R.id.icon);
		return view;
	}
}
