package com.pelvador.ilib.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.pelvador.ilib.ConfigKeys;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.receiver.PhoneEventDetecter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** An incoming call, an SMS and an app notification become the items that are sent to the watch. */
@RunWith(RobolectricTestRunner.class)
public class PhoneEventForwardTest {

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	@Test
	public void callSmsAndNotificationAreForwarded() {
		Application app = RuntimeEnvironment.getApplication();
		WatchSettings settings = WatchSettings.getInstance(app);
		settings.setMaNotificationsEnabled(true);
		final PhoneEventNotifier notifier = new PhoneEventNotifier(settings);
		final List<PhoneEventNotifier.NotifyItem> items = new ArrayList<>();
		PhoneEventDetecter detecter = new PhoneEventDetecter(app, new PhoneEventDetecter.EventListener() {
			@Override
			public void onEvent(PhoneEventDetecter.Event e) {
				PhoneEventNotifier.NotifyItem item = notifier.evaluate(RuntimeEnvironment.getApplication(), e);
				if (item != null) {
					items.add(item);
				}
			}
		});
		detecter.start();

		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "0912345678");
		shadowOf(Looper.getMainLooper()).idle();

		// SMS-DELIVER from +31641600986: "How are you?"
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		sms.putExtra("pdus", new Object[] { hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07") });
		sms.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		shadowOf(Looper.getMainLooper()).idle();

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
		shadowOf(Looper.getMainLooper()).idle();
		detecter.stop();

		assertEquals(3, items.size());
		assertEquals(1, items.get(0).eventId);
		assertEquals("0912345678", items.get(0).text);
		assertEquals(2, items.get(1).eventId);
		assertEquals("+31641600986:How are you?", items.get(1).text);
		assertEquals(13, items.get(2).eventId);
		assertEquals("Alice:Lunch at noon", items.get(2).text);
	}
}
