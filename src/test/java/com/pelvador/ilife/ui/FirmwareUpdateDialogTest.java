package com.pelvador.ilife.ui;

import static com.pelvador.ilib.service.SensorServiceTest.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvador.host.CloudServer;
import com.pelvador.host.JPodWatch;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilib.service.SensorServiceTest;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.about.AboutFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The about page's firmware check asks the local cloud server for a newer firmware of the watch,
 * downloads its package and flashes it; the watch comes back with the new version.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateDialogTest {
	private CloudServer server;

	@Before
	public void start() throws Exception {
		server = CloudServer.startWhenFree();
	}

	@After
	public void stop() {
		server.stop();
		LauncherHost.end();
	}

	@Test
	public void aboutPageFindsNewerFirmwareAndFlashesIt() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// the newer firmware for the watch's model: a system image whose header starts with its version
		byte[] image = new byte[6000];
		for (int i = 16; i < image.length; i++) image[i] = (byte) (i * 7);
		System.arraycopy("1.0.1405.01C".getBytes(StandardCharsets.US_ASCII), 0, image, 0, 12);
		server.publishFirmware("Smartwatch S", "1.0.1405.01C", image, new byte[]{1, 2, 3});

		// the watch (1.0.1404.28C) is connected and streams; its last sync is recent (an older
		// one reports the device as not ready)
		JPodWatch watch = SensorServiceTest.watch(ctx);
		SensorService service = SensorServiceTest.startWithWatch(watch);
		watch.notifyMeasure(new byte[]{(byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		assertTrue(idleUntil(5000, () -> service.getSnrState() == 2));
		android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putLong("MA_LAST_SYNC_OK_TIME", System.currentTimeMillis() / 1000L).commit();

		MainActivity activity = LauncherHost.main();
		LauncherHost.pick(activity, MainActivity.FUN_ABOUT);
		AboutFragment page = (AboutFragment) LauncherHost.page(activity);
		ListView list = page.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == page.findPreference("about_check_firmware")) {
				list.performItemClick(null, i, i);
			}
		}
		idleUntil(200, () -> false);
		FirmwareUpdateDialog dialog = (FirmwareUpdateDialog) page.getChildFragmentManager().findFragmentByTag("DIALOG_UPDATE_FW");
		TextView message = dialog.getDialog().findViewById(R.id.fw_resp_message);
		String confirm = ctx.getString(R.string.firmware_update_confirm, "1.0.1405.01C");
		assertTrue(idleUntil(10000, () -> confirm.equals(message.getText().toString())));

		// begin: the package is downloaded and unpacked (its image and the app's language folder),
		// the image is flashed and the watch restarts into it
		AlertDialog alert = (AlertDialog) dialog.getDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String done = ctx.getString(R.string.firmware_update_ok, "1.0.1405.01C");
		assertTrue(message.getText().toString(), idleUntil(120000, () -> done.equals(message.getText().toString())));
		assertEquals(1, watch.restarts);
		assertArrayEquals(image, Arrays.copyOf(watch.flash, image.length));

		// OK: the about page shows the version the watch reports now
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(200, () -> false);
		assertEquals("1.0.1405.01C", page.findPreference("about_band_version").getSummary().toString());
	}
}
