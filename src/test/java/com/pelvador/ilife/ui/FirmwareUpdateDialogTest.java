package com.pelvador.ilife.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.pelvador.host.CloudServer;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.download.ApiClient;
import com.pelvador.ilib.download.NetService;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilife.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The firmware update dialog asks the local cloud server for a newer version of the watch's firmware. */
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
	public void dialogFindsNewerFirmwareAndAsksToBegin() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		WatchSettings ws = WatchSettings.getInstance(ctx);
		WatchSettings.DeviceVersionInfo info = new WatchSettings.DeviceVersionInfo();
		info.devId = "AA:BB:CC:00:11:22";
		info.model = "Q60";
		info.hwVersion = "1";
		info.fwVersion = "1.0.3";
		info.authCode = 0x5a5a;
		ws.saveVersionInfo(info);
		ws.saveDevice(new WatchSettings.BleDevice2(com.pelvador.bluetooth.le.BleUuids.PROFILE_SMARTWATCH_S, info.devId, "Smartwatch S"));
		server.publishFirmware("Q60", "1.0.4", new byte[]{9, 8, 7});
		android.provider.Settings.Secure.putString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "imei-1");
		// the last sync is recent: an older one reports the device as not ready
		android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putLong("MA_LAST_SYNC_OK_TIME", System.currentTimeMillis() / 1000L).commit();

		// the watch is connected (sensor state 2), as the tracker host reports it
		SensorService service = Robolectric.buildService(SensorService.class).create().get();
		java.lang.reflect.Field state = SensorService.class.getDeclaredField("snrState");
		state.setAccessible(true);
		state.setInt(service, 2);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(ctx, SensorService.class), service.onBind(null));

		// the watch was registered with the cloud at setup, as the wizard sends its record
		final boolean[] checked = {false};
		new NetService(ctx, new NetService.Listener() {
			@Override
			public void onLoaded(int resultCode, ApiClient.CheckResult result) {
				checked[0] = true;
			}
		}).sendRecordAsync(info, info.authCode);
		for (int i = 0; i < 100 && !checked[0]; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}

		MainActivity activity = com.pelvador.ilife.ui.LauncherHost.started(Robolectric.buildActivity(MainActivity.class).setup());
		FirmwareUpdateDialog dialog = FirmwareUpdateDialog.newInstance(false);
		dialog.show(activity.getSupportFragmentManager(), "DIALOG_UPDATE_FW");
		TextView message = null;
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			message = dialog.getDialog().findViewById(R.id.fw_resp_message);
			if (message != null && message.getText().toString().contains("1.0.4")) {
				break;
			}
		}
		assertEquals(ctx.getString(R.string.firmware_update_confirm, "1.0.4"), message.getText().toString());
	}
}
