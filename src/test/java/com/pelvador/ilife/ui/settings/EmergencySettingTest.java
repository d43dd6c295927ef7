package com.pelvador.ilife.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelvador.ilib.EmergencySettings;
import com.pelvador.ilife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The emergency settings: the SOS text and the contacts are saved, up to six contacts. */
@RunWith(RobolectricTestRunner.class)
public class EmergencySettingTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EmergencySettingActivity start(boolean watch) {
        // a paired watch, or none; the sensor service is not running (LauncherHost), so the screen's bind waits
        if (watch) com.pelvador.ilib.WatchSettings.getInstance(RuntimeEnvironment.getApplication()).saveDevice(
                new com.pelvador.ilib.WatchSettings.SavedDevice(com.pelvador.bluetooth.le.BleUuids.PROFILE_SMARTWATCH_S,
                        "00:18:8C:54:10:00", "Smartwatch S"));
        return open(com.pelvador.ilife.ui.LauncherHost.start());
    }

    /** The emergency screen from the drawer's account page, its emergency entry. */
    static EmergencySettingActivity open(com.pelvador.ilife.ui.MainActivity main) {
        com.pelvador.ilife.ui.LauncherHost.pick(main, com.pelvador.ilife.ui.MainActivity.FUN_ACCOUNT);
        main.findViewById(R.id.btn_emergency_settings).performClick();
        android.content.Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EmergencySettingActivity.class.getName(), next.getComponent().getClassName());
        EmergencySettingActivity activity = Robolectric.buildActivity(EmergencySettingActivity.class, next).setup().get();
        idle();
        return activity;
    }

    @org.junit.After
    public void end() {
        // with the sensor service a test started
        new SettingsPageTest().stopService();
    }

    static Fragment page(EmergencySettingActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.emergency_setting_container);
    }

    /** Add, manually, a contact through the add button's dialogs. */
    static void addContact(EmergencySettingActivity activity, String name, String number) {
        activity.findViewById(R.id.add_contact_btn).performClick();
        idle();
        DialogFragment options = (DialogFragment) page(activity).getChildFragmentManager().findFragmentByTag("DIALOG_OPTION_ADD");
        ListView list = ((AlertDialog) options.getDialog()).getListView();
        list.performItemClick(null, 1, 1);
        idle();
        DialogFragment edit = (DialogFragment) page(activity).getChildFragmentManager().findFragmentByTag("DIALOG_EDIT_CONTACT");
        AlertDialog dialog = (AlertDialog) edit.getDialog();
        // the dialog's title and its fields' hints
        assertEquals("Emergency contact", shadowOf(dialog).getTitle().toString());
        assertEquals("Name", ((EditText) dialog.findViewById(R.id.nameEdit)).getHint().toString());
        assertEquals("Phone number", ((EditText) dialog.findViewById(R.id.phoneEdit)).getHint().toString());
        ((EditText) dialog.findViewById(R.id.nameEdit)).setText(name);
        ((EditText) dialog.findViewById(R.id.phoneEdit)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void sosTextAndContactsAreSavedUpToSix() {
        EmergencySettingActivity activity = start(true);

        activity.findViewById(R.id.text_sos_message).performClick();
        idle();
        AlertDialog message = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(message).getView()).setText("Fell at home");
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("#SOS# Fell at home", EmergencySettings.load(activity).message);

        for (int i = 1; i <= 6; i++) {
            addContact(activity, "Carer " + i, "555000" + i);
        }
        EmergencySettings saved = EmergencySettings.load(activity);
        assertEquals(6, saved.getContactCount());
        assertEquals("5550001", saved.contacts.get(0).phoneNumber);

        // a seventh is refused: no add dialog opens and the list stays at six
        activity.findViewById(R.id.add_contact_btn).performClick();
        idle();
        assertNull(page(activity).getChildFragmentManager().findFragmentByTag("DIALOG_OPTION_ADD"));
        assertEquals(6, EmergencySettings.load(activity).getContactCount());
    }

    @Test
    public void contactAddedWithNoWatchPairedIsSaved() {
        EmergencySettingActivity activity = start(false);
        addContact(activity, "Carer", "5550001");
        assertEquals("5550001", EmergencySettings.load(activity).contacts.get(0).phoneNumber);
        // one from the phone's contacts: once the user allows them when asked, the contact picker opens
        activity.findViewById(R.id.add_contact_btn).performClick();
        idle();
        ((AlertDialog) ((DialogFragment) page(activity).getChildFragmentManager().findFragmentByTag("DIALOG_OPTION_ADD")).getDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        com.pelvador.ilife.ui.LauncherHost.answerPermissions(activity, true);
        assertEquals(android.content.Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void sosTurnedOnOffAndOnReachesTheWatchAsItsSosFlag() {
        com.pelvador.host.JPodWatch watch = SettingsPageTest.connectWatch();
        EmergencySettingActivity activity = open(Robolectric.setupActivity(com.pelvador.ilife.ui.MainActivity.class));
        // the first contact turns SOS on, then its switch off and on: the flags the watch gets each time (part 0x70, bytes 0-1)
        int[] flags = new int[3];
        for (int i = 0; i < 3; i++) {
            watch.settingParts.clear();
            if (i == 0)
                addContact(activity, "Carer", "5550001");
            else
                activity.findViewById(R.id.check_sos_on_off).performClick();
            assertTrue(com.pelvador.ilife.ui.LauncherHost.idleUntil(20000, () -> watch.settingParts.containsKey(0x70)));
            flags[i] = (watch.settingParts.get(0x70)[0] & 0xFF) | (watch.settingParts.get(0x70)[1] & 0xFF) << 8;
        }
        // the SOS bit (0x4000) alone follows the switch
        assertEquals(0x4000, flags[0] & 0x4000);
        assertEquals(flags[0] & ~0x4000, flags[1]);
        assertEquals(flags[0], flags[2]);
        // the SMS and phone permissions asked for as SOS went on, refused: SOS goes off
        com.pelvador.ilife.ui.LauncherHost.answerPermissions(activity, false);
        assertFalse(((android.widget.CheckBox) activity.findViewById(R.id.check_sos_on_off)).isChecked());
    }
}
