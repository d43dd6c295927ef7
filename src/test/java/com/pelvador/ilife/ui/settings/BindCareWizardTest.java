package com.pelvador.ilife.ui.settings;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.pelvador.host.CloudServer;
import com.pelvador.ilib.net.v2.ByteXor;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.ApiRequest2;
import com.pelvador.ilib.net.v2.CareClaim;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilife.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bind-care wizard asks the local server for a pairing code and shows it. */
@RunWith(RobolectricTestRunner.class)
public class BindCareWizardTest {
    private static CloudServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CloudServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void wizardShowsThePairingCodeTheServerIssues() throws Exception {
        assertNull(ApiRequest2.oneStepLogin("carer@example.test", "secret", "Bob", ByteXor.Gender.MALE, null).send().getError());
        NetAccessToken carer = NetAccessToken.load();
        assertNull(ApiRequest2.oneStepLogin("wearer@example.test", "secret", "Ann", ByteXor.Gender.FEMALE, null).send().getError());
        FitnessPalsSettings pals = FitnessPalsSettings.load(RuntimeEnvironment.getApplication());
        pals.userId = String.valueOf(NetAccessToken.load().getUserId());
        FitnessPalsSettings.saveSettings(RuntimeEnvironment.getApplication(), pals);
        int before = server.commands.size();

        BindCareWizardActivity activity = Robolectric.buildActivity(BindCareWizardActivity.class).setup().get();
        TextView last = null;
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            last = activity.findViewById(R.id.pairing_digit_4);
            if (server.commands.subList(before, server.commands.size()).contains("init_pairing")
                    && last != null && last.getText().length() > 0) {
                break;
            }
            Thread.sleep(25);
        }
        assertTrue(server.commands.subList(before, server.commands.size()).contains("init_pairing"));
        // The four digit views show the code; the carer enters it and the server accepts it.
        int code = 0;
        int[] ids = { R.id.pairing_digit_1, R.id.pairing_digit_2, R.id.pairing_digit_3, R.id.pairing_digit_4 };
        for (int id : ids) {
            code = code * 10 + Integer.parseInt(((TextView) activity.findViewById(id)).getText().toString());
        }
        assertNull(CareClaim.claim(carer, String.format("%06d", code)));
    }
}
