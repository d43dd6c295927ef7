package com.pelvador.ilib.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.pelvador.ilib.FitnessPalsSettings;

import java.util.ArrayList;
import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages arriving at FcmService: a team invite becomes the app's notification, @indicator ones stay in-process (a friend's chat: BindCareWizardTest). */
@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {

    private static RemoteMessage message(String topic, String body) {
        Bundle bundle = new Bundle();
        bundle.putString("topic", topic);
        bundle.putString("message", body);
        bundle.putString("google.message_id", "m1");
        return new RemoteMessage(bundle);
    }

    @Test
    public void teamInviteBecomesANotificationAndIndicatorStaysLocal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // logged in to the pals as user 1002 (token as the cloud hands it out)
        com.pelvador.ilife.ui.account.AccountPageTest.storeAccount(app, 1002L);

        FcmService service = Robolectric.buildService(FcmService.class).create().get();
        final List<Intent> local = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        }, new IntentFilter("ACTION_ICU_MON"));

        // a team invite, as PalsHelper.sendTeamInvite builds it on the captain's phone: its notification opens team management
        FitnessPalsSettings.GcmMessage invite = new FitnessPalsSettings.GcmMessage(System.currentTimeMillis() / 1000, "1003", "1002",
                "Cap", null, 1, "Join my team", "BUTTON_ACTION_OPEN_TEAM_MANAGE_ACT");
        invite.type = FitnessPalsSettings.GcmMessage.typeEvent;
        service.onMessageReceived(message("/topics/ilife", invite.toFullJson()));
        shadowOf(Looper.getMainLooper()).idle();
        Notification team = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(198);
        assertEquals("Join my team", String.valueOf(team.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent open = shadowOf(team.contentIntent).getSavedIntent();
        assertEquals("com.pelvador.ilife.ui.pals.QSportClubTeamManageActivity", open.getComponent().getClassName());
        assertEquals("1003", open.getStringExtra("fromUid"));

        int before = shadowOf(app).getBroadcastIntents().size();
        service.onMessageReceived(message("@indicator/icu/mon", "{\"k\":1}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, shadowOf(app).getBroadcastIntents().size());
        assertEquals(1, local.size());
        assertTrue(local.get(0).hasExtra("gcm-content"));
    }
}
