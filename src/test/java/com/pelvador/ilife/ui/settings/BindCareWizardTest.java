package com.pelvador.ilife.ui.settings;

import static com.pelvador.ilife.ui.LauncherHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;

import com.pelvador.host.CloudServer;
import com.pelvador.ilib.CareUserList;
import com.pelvador.ilib.net.v2.ByteXor;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.gcm.FcmService;
import com.pelvador.ilib.net.v2.ApiRequest2;
import com.pelvador.ilib.net.v2.CareClaim;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The care list of the account page: its wizard shows the pairing code the local server issues,
 * a carer who enters it is told to the wearer by the server's push, which moves the wizard to its done
 * page; the carer is listed, and is unbound from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class BindCareWizardTest {
    private static CloudServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = CloudServer.startWhenFree();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void end() {
        LauncherHost.end();
    }

    @Test
    public void carerBoundWithTheServersCodeIsListedAndUnbound() throws Exception {
        assertNull(ApiRequest2.oneStepLogin("carer@example.test", "secret", "Bob", ByteXor.Gender.MALE, null).send().getError());
        NetAccessToken carer = NetAccessToken.load();
        assertNull(ApiRequest2.oneStepLogin("wearer@example.test", "secret", "Ann", ByteXor.Gender.FEMALE, null).send().getError());
        FitnessPalsSettings pals = FitnessPalsSettings.load(RuntimeEnvironment.getApplication());
        pals.userId = String.valueOf(NetAccessToken.load().getUserId());
        FitnessPalsSettings.saveSettings(RuntimeEnvironment.getApplication(), pals);
        int before = server.commands.size();

        // the drawer's account page, its sync entry: the care list, loaded from the server
        MainActivity main = LauncherHost.start();
        LauncherHost.pick(main, MainActivity.FUN_ACCOUNT);
        main.findViewById(R.id.btn_sync_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BindCareListFragment list = (BindCareListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        assertTrue(idleUntil(10000, () -> list.getView().findViewById(R.id.button_add_device).isEnabled()));

        // its add button starts the wizard, which shows the code the server issues
        list.getView().findViewById(R.id.button_add_device).performClick();
        Intent wizard = shadowOf(main).getNextStartedActivity();
        assertEquals(BindCareWizardActivity.class.getName(), wizard.getComponent().getClassName());
        BindCareWizardActivity activity = Robolectric.buildActivity(BindCareWizardActivity.class, wizard).setup().get();
        assertTrue(idleUntil(10000, () -> server.commands.subList(before, server.commands.size()).contains("init_pairing")
                && ((TextView) activity.findViewById(R.id.pairing_digit_4)).getText().length() > 0));
        // The four digit views show the code; the carer enters it and the server accepts it.
        int code = 0;
        int[] ids = { R.id.pairing_digit_1, R.id.pairing_digit_2, R.id.pairing_digit_3, R.id.pairing_digit_4 };
        for (int id : ids) {
            code = code * 10 + Integer.parseInt(((TextView) activity.findViewById(id)).getText().toString());
        }
        assertNull(CareClaim.claim(carer, String.format("%06d", code)));

        // the server's push to the wearer tells the result; Firebase hands it to the messaging service
        JSONObject data = server.pushesTo(Long.parseLong(pals.userId)).get(0).getJSONObject("payload").getJSONObject("data");
        Bundle push = new Bundle();
        push.putString("topic", data.getString("topic"));
        push.putString("message", data.getString("message"));
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage(push));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.x7f0804a3)).getCurrentItem());

        // the done page's button closes the wizard, the list reloads and shows the carer
        activity.findViewById(R.id.x7f080130).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        shadowOf(main).receiveResult(wizard, Activity.RESULT_OK, new Intent());
        ListView carers = list.getView().findViewById(R.id.list_devices);
        assertTrue(idleUntil(10000, () -> carers.getAdapter() != null && carers.getAdapter().getCount() == 1));
        View row = carers.getAdapter().getView(0, null, carers);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.text_name)).getText().toString());

        // the carer's row: release, confirmed
        carers.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) list.getChildFragmentManager().findFragmentByTag("DIALOG_RELEASE");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(10000, () -> carers.getAdapter().getCount() == 0));
        assertTrue(server.commands.contains("release_pairing"));
        assertTrue(CareUserList.load(main).users.isEmpty());
    }
}
