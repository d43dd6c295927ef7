package com.pelvador.ilife.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.pals.MAAccountSettingActivity;
import com.pelvador.ilife.ui.pals.MALoginActivity;
import com.pelvador.ilife.ui.settings.BindCareListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer's account page: its entries go through login until an account is stored, then to the account's screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountPageTest {

    @After
    public void end() {
        LauncherHost.end();
    }

    /** Stores a signed-in account (user id and an unexpired access token) as a login leaves it. */
    public static void storeAccount(Context context, long userId) {
        Parcel parcel = Parcel.obtain();
        parcel.writeLong(userId);
        parcel.writeString("token");
        parcel.writeLong(System.currentTimeMillis());
        parcel.writeString("{\"account\":\"ann@example.test\"}");
        parcel.setDataPosition(0);
        NetAccessToken.save(NetAccessToken.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        FitnessPalsSettings settings = FitnessPalsSettings.load(context);
        settings.userId = String.valueOf(userId);
        FitnessPalsSettings.saveSettings(context, settings);
    }

    @Test
    public void accountPageLogsInFirstThenOpensTheStoredAccount() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("MA_SYNC_PENDING", true).commit();
        MainActivity main = LauncherHost.start();
        LauncherHost.pick(main, MainActivity.FUN_ACCOUNT);

        assertTrue(LauncherHost.page(main) instanceof AccountSettingsFragment);
        assertEquals("Account", main.getActionBar().getTitle().toString());
        View view = LauncherHost.page(main).getView();
        for (int id : new int[] { R.id.btn_emergency_settings, R.id.btn_sync_settings, R.id.btn_account_settings }) {
            assertTrue(view.findViewById(id).isShown());
            assertTrue(((Button) view.findViewById(id)).getText().length() > 0);
        }
        assertTrue(main.isSyncPending());

        // No account yet: the account entry asks for a login, and goes on once it stored one.
        view.findViewById(R.id.btn_account_settings).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(MALoginActivity.class.getName(), login.getComponent().getClassName());
        storeAccount(context, 7L);
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        Intent account = shadowOf(main).getNextStartedActivity();
        assertEquals(MAAccountSettingActivity.class.getName(), account.getComponent().getClassName());
        assertEquals(1, account.getIntExtra("flag", 0));
        assertEquals("Account", account.getStringExtra("title"));

        // With the account stored, sync shows the bound watches' list at once.
        view.findViewById(R.id.btn_sync_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LauncherHost.page(main) instanceof BindCareListFragment);
    }
}
