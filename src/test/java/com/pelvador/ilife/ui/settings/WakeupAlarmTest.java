package com.pelvador.ilife.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.pelvador.ilib.AlarmItem;
import com.pelvador.ilib.SilentAlarmSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.dialog.WakeupAlarmEditFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** A wake-up alarm opened from the settings page gets a new time, which back stores for the watch's next sync and its row shows. */
@RunWith(RobolectricTestRunner.class)
public class WakeupAlarmTest {

	@Test
	public void alarmTimeEditedOnItsScreenIsSaved() {
		MainActivity activity = LauncherHost.start();
		SettingsFragment page = SettingsPageTest.openSettings(activity);
		// the row shows the alarm's stored time (8:00 until one is set)
		assertTrue(SettingsPageTest.rowSummary(page, "setting_wakeup_alarm_1").startsWith("08:00"));
		SettingsPageTest.tap(page, "setting_wakeup_alarm_1");
		WakeupAlarmEditFragment edit = (WakeupAlarmEditFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);

		edit.getView().findViewById(R.id.btnTime).performClick();
		SettingTimePickerDialog timeDialog = (SettingTimePickerDialog) ShadowDialog.getLatestDialog();
		timeDialog.getTimePicker().setHour(6);
		timeDialog.getTimePicker().setMinute(45);
		timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		edit.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

		AlarmItem alarm = SilentAlarmSettings.load2(activity).getAlarm(1);
		assertEquals(6 * 60 + 45, alarm.timeMinutes);
		assertTrue(alarm.enabled);
		assertTrue(activity.isSyncPending());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame) instanceof SettingsFragment);
		// and the row back on the settings page shows the new time
		assertTrue(SettingsPageTest.rowSummary(page, "setting_wakeup_alarm_1").startsWith("06:45"));
	}

	@After
	public void endLauncher() {
		LauncherHost.end();
	}
}
