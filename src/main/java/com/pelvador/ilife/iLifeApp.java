package com.pelvador.ilife;

import android.app.Application;

import com.pelvador.ilib.WatchSettings;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.pelvador.ilib.gcm.AppOptions;
import com.pelvador.ilib.gcm.FcmService;
import com.pelvador.ilib.net.v2.NetSdk;
import com.pelvador.ilib.service.EventLoggerService;
import com.pelvador.ilib.share.sns.SnsManager;

import java.io.File;

/**
 * The application object. Screens reach it through a cast of getApplication() or
 * getApplicationContext(); it keeps the app-wide directories (firmware packages, app files).
 */
public class iLifeApp extends Application {
	private static final String FIRMWARE_DIR = "firmware";

	private static iLifeApp instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		NetSdk.init(this);
		SnsManager.init(this);
		com.pelvador.ilife.ui.TimeViewUtils.initContext(this);
		if (FirebaseApp.getApps(this).isEmpty()) FcmService.initFirebase(this, new AppOptions.Builder()
				.setApplicationId(getString(R.string.firebase_application_id))
				.setApiKey(getString(R.string.firebase_api_key))
				.setProjectId(getString(R.string.firebase_project_id))
				.setGcmSenderId(getString(R.string.firebase_sender_id))
				.build());
		startService(new Intent(this, EventLoggerService.class));
		// The remote display relays other apps' dashboard broadcasts to the watch while its setting is on.
		startService(new Intent(this, com.pelvador.ilife.ui.RemoteDisplayService.class));
		// The location service answers the carers' location requests and keeps the phone's place while GPS sharing is on.
		startService(new Intent(this, com.pelvador.ilife.ui.LocService.class));
	}

	/**
	 * Directory for the app's own files: the external files directory when external is true and
	 * storage is mounted, else the internal files directory.
	 */
	public static File getAppDirectory(boolean external) {
		File dir = null;
		if (external) {
			dir = instance.getExternalFilesDir(null);
		}
		if (dir == null) {
			dir = instance.getFilesDir();
		}
		return dir;
	}

	/**
	 * Directory of one firmware version: the downloaded package (fw.zip) and its unpacked images,
	 * with one sub directory per watch language. It is made when create is true.
	 */
	public File getFirmwareDir(String version, boolean create) {
		File dir = new File(new File(getAppDirectory(false), FIRMWARE_DIR), version);
		if (create && !dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Deletes every downloaded firmware package and image, so the next update fetches a fresh one.
	 */
	public void resetFirmwareDir() {
		deleteTree(new File(getAppDirectory(false), FIRMWARE_DIR));
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}
	/** The watch's settings and device record (one WatchSettings for the app). */
	public WatchSettings getDeviceManager() {
		return WatchSettings.getInstance(this);
	}

	public WatchSettings getWatchSettings() {
		return getDeviceManager();
	}

	public WatchSettings getSettings() {
		return getDeviceManager();
	}

	// --- firmware update ---
	/**
	 * Clears the old firmware packages before a new one is downloaded; an already unpacked package
	 * is kept by not calling this.
	 */
	public void prepareForUpgrade() {
		resetFirmwareDir();
	}

	/**
	 * The firmware image unpacked under the version's folder: its files, and those of the lang
	 * sub folder when a language is given; with langOnly only the lang sub folder's files.
	 *
	 * @return the image, or null when the folder is missing or holds no image file
	 */
	public com.pelvador.bluetooth.le.profile.jpod.firmware.FirmwareImage loadFirmware(String version, String lang, boolean langOnly) {
		File dir = getFirmwareDir(version, false);
		if (!dir.isDirectory()) {
			return null;
		}
		com.pelvador.bluetooth.le.profile.jpod.firmware.FirmwareImage image =
				new com.pelvador.bluetooth.le.profile.jpod.firmware.FirmwareImage(version, lang);
		boolean added = false;
		if (!langOnly) {
			added |= addFirmwareFiles(image, dir);
		}
		if (lang != null && lang.length() > 0) {
			added |= addFirmwareFiles(image, new File(dir, lang));
		}
		return added ? image : null;
	}

	private static boolean addFirmwareFiles(com.pelvador.bluetooth.le.profile.jpod.firmware.FirmwareImage image, File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return false;
		}
		java.util.Arrays.sort(files);
		boolean added = false;
		for (File file : files) {
			if (file.isFile() && image.addFile(file)) {
				added = true;
			}
		}
		return added;
	}
}
