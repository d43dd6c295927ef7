package com.pelvador.ilife.ui.settings;

import static com.pelvador.ilife.ui.LauncherHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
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
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.CareClaim;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.pals.PalsScreensTest;
import com.pelvador.ilife.ui.pals.PalsTabsFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Signed in on the pals page, the wearer gets a friend's chat as a notification; the care list of the account
 * page: its wizard shows the pairing code the local server issues, a carer who enters it is told to the wearer
 * by the server's push, which moves the wizard to its done page; the carer is listed, and is unbound from the list.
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
    public void signedInOnThePalsPageAFriendsChatIsShownAndACarerBoundWithTheServersCodeIsListedAndUnbound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long wearer = PalsScreensTest.signUp("wearer@example.test", "secret12", "Ann");
        // the carer, on his phone, sends her a chat as the app does; the server pushes it to her phone
        assertNull(UserApiRequest.oneStepLogin("carer@example.test", "secret", "Bob", ByteXor.Gender.MALE, null).send().getError());
        NetAccessToken carer = NetAccessToken.load();
        FitnessPalsSettings.GcmMessage chat = new FitnessPalsSettings.GcmMessage(System.currentTimeMillis() / 1000,
                String.valueOf(carer.getUserId()), String.valueOf(wearer), "Bob", "", 1, "hi Ann", "BUTTON_ACTION_OPEN_MSG_ACT");
        assertNull(UserApiRequest.sendMessages(new long[]{wearer}, chat.toPayload(), null).send().getError());
        NetAccessToken.save(null);

        // the wearer signs in with her e-mail on the pals page; the chat's push then shows its notification
        MainActivity main = LauncherHost.start();
        PalsScreensTest.submitLogin(main, "wearer@example.test", "secret12");
        assertTrue(idleUntil(20000, () -> PalsScreensTest.palsContent(main) instanceof PalsTabsFragment));
        PalsScreensTest.deliver(server.pushesTo(wearer).get(0));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(198);
        assertEquals("Bob", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("hi Ann", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        int before = server.commands.size();

        // the drawer's account page, its sync entry: the care list, loaded from the server
        BindCareListFragment list = careList(main);

        // its add button starts the wizard, which shows the code the server issues
        list.getView().findViewById(R.id.button_add_device).performClick();
        Intent wizard = shadowOf(main).getNextStartedActivity();
        assertEquals(BindCareWizardActivity.class.getName(), wizard.getComponent().getClassName());
        BindCareWizardActivity activity = Robolectric.buildActivity(BindCareWizardActivity.class, wizard).setup().get();
        assertTrue(idleUntil(10000, () -> server.commands.subList(before, server.commands.size()).contains("init_pairing")
                && ((TextView) activity.findViewById(R.id.pairing_digit_4)).getText().length() > 0));
        // The four digit views show the code, a digit each; the carer enters it and the server accepts it.
        String code = shownCode(activity);
        assertTrue(code, code.matches("[0-9]{4}"));
        // The step-2 text above them counts down the seconds the code stays valid (180 at first).
        String step2 = ((TextView) activity.findViewById(R.id.text0)).getText().toString();
        int secondsLeft = Integer.parseInt(step2.replaceAll("[^0-9]", ""));
        assertTrue(step2, secondsLeft > 0 && secondsLeft <= 180);
        assertEquals(activity.getString(R.string.bindcare_pairing_step_2_text, secondsLeft), step2);
        assertTrue(step2, step2.contains(secondsLeft + " seconds"));
        assertNull(CareClaim.claim(carer, code));

        // the server's push to the wearer tells the result
        PalsScreensTest.deliver(server.pushesTo(wearer).get(1));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.bind_care_pager)).getCurrentItem());

        // the done page's button closes the wizard, the list reloads and shows the carer
        activity.findViewById(R.id.bind_care_next).performClick();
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

    /** The drawer's account page, its sync entry: the care list, loaded from the server. */
    private static BindCareListFragment careList(MainActivity main) {
        LauncherHost.pick(main, MainActivity.FUN_ACCOUNT);
        main.findViewById(R.id.btn_sync_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BindCareListFragment list = (BindCareListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        assertTrue(idleUntil(10000, () -> list.getView().findViewById(R.id.button_add_device).isEnabled()));
        return list;
    }

    /** The four pairing digits the wizard shows, as one text. */
    private static String shownCode(BindCareWizardActivity activity) {
        StringBuilder code = new StringBuilder();
        for (int id : new int[] { R.id.pairing_digit_1, R.id.pairing_digit_2, R.id.pairing_digit_3, R.id.pairing_digit_4 }) {
            code.append(((TextView) activity.findViewById(id)).getText());
        }
        return code.toString();
    }

    @Test
    public void theWizardRecreatedWithTheScreenTurnedShowsTheServersNewCode() throws Exception {
        PalsScreensTest.signUp("turner@example.test", "secret12", "Cy");
        MainActivity main = LauncherHost.start();
        PalsScreensTest.submitLogin(main, "turner@example.test", "secret12");
        assertTrue(idleUntil(20000, () -> PalsScreensTest.palsContent(main) instanceof PalsTabsFragment));
        BindCareListFragment list = careList(main);
        list.getView().findViewById(R.id.button_add_device).performClick();
        ActivityController<BindCareWizardActivity> wizard =
                Robolectric.buildActivity(BindCareWizardActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertTrue(idleUntil(10000, () -> shownCode(wizard.get()).matches("[0-9]{4}")));

        // the screen turns: the wizard is made anew with its pages restored, and asks the server for a new code
        int before = server.commands.size();
        wizard.recreate();
        assertTrue(idleUntil(10000, () -> server.commands.subList(before, server.commands.size()).contains("init_pairing")
                && shownCode(wizard.get()).matches("[0-9]{4}")));
    }
}
