package com.pelvador.ilife.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.pelvador.ilib.gcm.FcmService;
import com.pelvador.ilife.R;
import com.pelvador.ilib.service.UhOhEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Broadcasts the running app receives open their dialogs; server and news pushes open the message dialog. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogsTest {

	@Test
	public void uhOhEventOpensTheMatchingProblemDialog() {
		Application app = RuntimeEnvironment.getApplication();
		LauncherHost.start();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearNextStartedActivities();
		// The Bluetooth dialog binds the speech service; Robolectric hands it the real service's binder.
		TTSService tts = Robolectric.buildService(TTSService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TTSService.class), tts.onBind(null));

		UhOhEvent.Issue[] issues = { UhOhEvent.Issue.BLE_SCAN_FAILED, UhOhEvent.Issue.APP_KILLED_BY_SYSTEM, UhOhEvent.Issue.NLS_SERVICE_INCONSISTENT };
		Class<?>[] dialogs = { DialogBTProblem.class, DialogAppProblem.class, DialogNotifyProblem.class };
		for (int k = 0; k < issues.length; k++) {
			Intent event = new Intent("com.pelvador.uhoh.ACTION_UHOHEVENT").setPackage(app.getPackageName())
					.putExtra("uhoh-content", new UhOhEvent(issues[k], null));
			app.sendBroadcast(event);
			shadowOf(Looper.getMainLooper()).idle();

			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(dialogs[k].getName(), started.getComponent().getClassName());
			Activity dialog = Robolectric.buildActivity(dialogs[k].asSubclass(Activity.class), started).setup().get();
			assertFalse(dialog.isFinishing());
		}
	}

	@Test
	public void serverPushMessageOpensMessageDialog() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LauncherHost.start();
		shadowOf(Looper.getMainLooper()).idle();

		Bundle data = new Bundle();
		data.putString("topic", "ilife");
		data.putString("message", "{\"time\":1700000000,\"from_uid\":-1,\"target_uids\":[],\"message\":\"Server news\","
				+ "\"user_name\":\"Server\",\"user_gender\":0,\"type\":100}");
		Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage(data));
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = shadowOf(shadowOf(nm).getNotification(199).contentIntent).getSavedIntent();
		assertEquals(MessageDialogActivity.class.getName(), open.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(MessageDialogActivity.class, open).setup().get();
		assertEquals("Server news", ((TextView) dialog.findViewById(R.id.body)).getText().toString());

		// a news push (the team server's topic): its dialog shows its title over its text
		data.putString("topic", "/topics/qsports");
		data.putString("message", "{\"title\":\"Winter league\",\"text\":\"Sign-ups close on Friday\"}");
		Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage(data));
		shadowOf(Looper.getMainLooper()).idle();
		open = shadowOf(shadowOf(nm).getNotification(199).contentIntent).getSavedIntent();
		dialog = Robolectric.buildActivity(MessageDialogActivity.class, open).setup().get();
		assertEquals("Winter league", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		assertEquals("Sign-ups close on Friday", ((TextView) dialog.findViewById(R.id.body)).getText().toString());
	}

	@After
	public void endLauncher() {
		LauncherHost.end();
	}
}
