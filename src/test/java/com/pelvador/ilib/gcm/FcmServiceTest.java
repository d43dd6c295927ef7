package com.pelvador.ilib.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages arriving at FcmService: app messages go out as the app's broadcast, @indicator ones stay in-process. */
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
    public void friendMessageBecomesAppBroadcastAndIndicatorStaysLocal() {
        Application app = RuntimeEnvironment.getApplication();
        FcmService service = Robolectric.buildService(FcmService.class).create().get();
        final List<Intent> local = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        }, new IntentFilter("ACTION_ICU_MON"));

        service.onMessageReceived(message("friend_request", "{\"uid\":1001}"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("com.pelvador.gcm.ACTION_RECV_MESSAGE", intent.getAction());
        assertEquals(app.getPackageName(), intent.getPackage());
        PushMessage push = intent.getParcelableExtra("gcm-content");
        assertEquals("friend_request", push.getTopic());
        assertEquals("{\"uid\":1001}", push.getMessage());
        assertEquals("m1", push.getId());

        int before = shadowOf(app).getBroadcastIntents().size();
        service.onMessageReceived(message("@indicator/icu/mon", "{\"k\":1}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, shadowOf(app).getBroadcastIntents().size());
        assertEquals(1, local.size());
        assertTrue(local.get(0).hasExtra("gcm-content"));
    }
}
