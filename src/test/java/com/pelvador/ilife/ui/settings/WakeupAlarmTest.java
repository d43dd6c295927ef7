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

	@Test
	public void repeatDaysTickedOnTheirRowsAreShownAndReachTheWatch() {
		com.pelvador.host.JPodWatch watch = SettingsPageTest.connectWatch();
		MainActivity activity = org.robolectric.Robolectric.setupActivity(MainActivity.class);
		SettingsFragment page = SettingsPageTest.openSettings(activity);
		SettingsPageTest.tap(page, "setting_wakeup_alarm_1");
		WakeupAlarmEditFragment edit = (WakeupAlarmEditFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
		edit.getView().findViewById(R.id.btnRepeat).performClick();
		SettingsPageTest.idle();
		android.app.AlertDialog repeat = (android.app.AlertDialog) ((androidx.fragment.app.DialogFragment)
				edit.getChildFragmentManager().findFragmentByTag("TAG_EDIT_REPEAT_DIALOG")).getDialog();
		android.widget.ListView days = repeat.getListView();
		// the rows by their day names: Sunday, Tuesday and Thursday ticked, the others not
		for (int i = 0; i < days.getAdapter().getCount(); i++) {
			android.view.View row = days.getAdapter().getView(i, null, days);
			String day = ((android.widget.TextView) row.findViewById(R.id.text)).getText().toString();
			if (((android.widget.CheckedTextView) row.findViewById(R.id.check)).isChecked()
					!= java.util.Arrays.asList("Sunday", "Tuesday", "Thursday").contains(day))
				days.performItemClick(null, i, i);
		}
		repeat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SettingsPageTest.idle();
		assertEquals("Tuesday, Thursday, Sunday", ((android.widget.TextView) edit.getView().findViewById(R.id.txtRepeat)).getText().toString());

		edit.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		watch.settingParts.clear();
		activity.invalidateOptionsMenu();
		SettingsPageTest.idle();
		shadowOf(activity).clickMenuItem(R.id.action_reset);
		assertTrue(LauncherHost.idleUntil(20000, () -> watch.settingParts.containsKey(0x71)));
		// the alarms part (0x71): alarm 1's days at bytes 10-11, the watch's bit 0 Sunday, bit 1 Monday...
		assertEquals(0x01 | 0x04 | 0x10, watch.settingParts.get(0x71)[10]);
	}

	@After
	public void endLauncher() {
		// with the sensor service a test started
		new SettingsPageTest().stopService();
	}
}
