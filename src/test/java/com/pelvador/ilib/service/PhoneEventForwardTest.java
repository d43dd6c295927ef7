package com.pelvador.ilib.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.pelvador.ilib.ConfigKeys;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.host.JPodWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** An incoming call, an SMS and an app notification reach the connected watch through the sensor service. */
@RunWith(RobolectricTestRunner.class)
public class PhoneEventForwardTest {

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** The texts the watch got on a text command (0x8B names, 0x8C the call screen), packets joined. */
	private static List<String> texts(JPodWatch watch, int cmd) {
		List<String> texts = new ArrayList<>();
		for (byte[] c : new ArrayList<>(watch.commands)) {
			if ((c[0] & 0xFF) != cmd) {
				continue;
			}
			String part = new String(c, 4, c.length - 4, StandardCharsets.UTF_8).replace("\0", "");
			if (c[3] == 0) {
				texts.add(part);
			} else {
				texts.set(texts.size() - 1, texts.get(texts.size() - 1) + part);
			}
		}
		return texts;
	}

	@Test
	public void callSmsAndNotificationAreForwarded() {
		Application app = RuntimeEnvironment.getApplication();
		WatchSettings.getInstance(app).setMaNotificationsEnabled(true);
		JPodWatch watch = SensorServiceTest.watch(app);
		SensorService service = SensorServiceTest.startWithWatch(watch);
		// the watch shows texts while its session runs
		watch.notifyMeasure(new byte[] { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		assertTrue(SensorServiceTest.idleUntil(5000, () -> service.getSnrState() == 2));

		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "0912345678");
		assertTrue(SensorServiceTest.idleUntil(5000, () -> texts(watch, 0x8C).contains("0912345678")));

		// SMS-DELIVER from +31641600986: "How are you?"
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		sms.putExtra("pdus", new Object[] { hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07") });
		sms.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		assertTrue(SensorServiceTest.idleUntil(5000, () -> texts(watch, 0x8B).contains("+31641600986:How are you?")));

		// a mail app chosen in the notification settings posts a notification; the manifest's
		// NotificationListener, once bound, hands it on
		ConfigKeys mail = ConfigKeys.load(1, app);
		mail.packageNames.add("com.example.mail");
		ConfigKeys.save(mail, 1, app);
		NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
		listener.onBind(new Intent(NotificationListenerService.SERVICE_INTERFACE));
		Notification n = new Notification.Builder(app, "mail").setContentTitle("Alice").setContentText("Lunch at noon").build();
		listener.onNotificationPosted(new StatusBarNotification("com.example.mail", "com.example.mail", 1, null, 10001, 0, 0, n,
				Process.myUserHandle(), System.currentTimeMillis()));
		assertTrue(SensorServiceTest.idleUntil(5000, () -> texts(watch, 0x8B).contains("Alice:Lunch at noon")));
	}
}
