package com.pelvador.ilib.share.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelvador.host.StravaServer;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** Sharing and login through SnsManager, as the share and account screens call it. */
@RunWith(RobolectricTestRunner.class)
public class SnsShareTest {
    private Application app;
    private StravaServer strava;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        strava = new StravaServer();
    }

    @After
    public void tearDown() {
        strava.stop();
    }

    private final SnsRequest.ResponseCallback collect = new SnsRequest.ResponseCallback() {
        @Override
        public void onCompleted(SnsRequest.Response response) {
            results.add(response);
        }
    };

    private final SnsSession.SnsCallback collectLogin = new SnsSession.SnsCallback() {
        @Override
        public void onResult(SnsSession.SnsResult result) {
            results.add(result);
        }
    };

    private Object awaitResult() throws InterruptedException {
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no result", !results.isEmpty());
        return results.get(0);
    }

    private void saveStravaToken(String accessToken, long expiresAt) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sns.strava.KEY_SAVED_TOKEN",
                "{\"accToken\":{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"r1\",\"expires_at\":" + expiresAt
                        + ",\"scopes\":[\"read\",\"activity:write\"]},\"athlete\":{\"id\":" + strava.athleteId + "}}").commit();
    }

    private ActivityContent workout() {
        long t0 = 1_700_000_000_000L;
        List<ActivityContent.TrackPoint> points = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ActivityContent.TrackPoint p = new ActivityContent.TrackPoint(t0 + i * 60_000L, 52.37f + i * 0.001f, 4.89f);
            p.distance = i * 150f;
            points.add(p);
        }
        return new ActivityContent.SnsShareContentBuilder().setType(ActivityContent.ActivityType.BIKES)
                .setTitle("Morning ride").setStartTime(t0).setEndTime(t0 + 120_000L).setDataPoints(points).build();
    }

    @Test
    public void stravaUploadsTheWorkoutTrackAsGpx() throws Exception {
        saveStravaToken(strava.newAccessToken(3600), System.currentTimeMillis() / 1000 + 3600);
        SnsSession session = SnsManager.getProvider(SnsType.STRAVA).getClient().getSession();
        assertTrue(session.hasPermission(1));
        session.newRequest().publish((Activity) null, workout(), collect);

        SnsRequest.PublishResponse response = (SnsRequest.PublishResponse) awaitResult();
        assertNull(response.error);
        assertEquals(1, strava.uploads.size());
        StravaServer.Upload upload = strava.uploads.get(0);
        assertEquals(Long.toString(upload.id), response.postId);
        assertEquals("Morning ride", upload.fields.get("name"));
        assertEquals("Ride", upload.fields.get("activity_type"));
        assertEquals("gpx.gz", upload.fields.get("data_type"));
        String gpx = new String(readAll(new GZIPInputStream(new ByteArrayInputStream(upload.file))), "UTF-8");
        assertEquals(3, gpx.split("<trkpt ").length - 1);
        assertTrue(gpx.contains("lat=\"52.3"));
    }

    @Test
    public void stravaRejectsAnExpiredTokenAsLoginError() throws Exception {
        saveStravaToken(strava.newAccessToken(-60), System.currentTimeMillis() / 1000 - 60);
        SnsSession session = SnsManager.getProvider(SnsType.STRAVA).getClient().getSession();
        session.newRequest().publish((Activity) null, workout(), collect);

        SnsRequest.Response response = (SnsRequest.Response) awaitResult();
        assertEquals(2, response.error.errorCode);
        assertEquals(0, strava.uploads.size());
    }

    @Test
    public void stravaAboutMeTellsTheAthletesGender() throws Exception {
        saveStravaToken(strava.newAccessToken(3600), System.currentTimeMillis() / 1000 + 3600);
        SnsManager.getProvider(SnsType.STRAVA).getClient().getSession().newRequest().sendGetAboutMeRequest(collect);

        SnsPerson athlete = ((SnsRequest.PersonResponse) awaitResult()).person;
        assertEquals("runner", athlete.name);
        assertEquals(SnsPerson.GENDER_FEMALE, athlete.gender);
        assertTrue(athlete.gender != SnsPerson.GENDER_MALE);
    }

    @Test
    public void weChatShareSendsTheFirstPhotoToTheTimeline() throws Exception {
        SnsClient client = SnsManager.getProvider(SnsType.WECHAT).getClient();
        List<BaseReq> sent = new ArrayList<>();
        Field apiField = client.getClass().getDeclaredField("api");
        apiField.setAccessible(true);
        apiField.set(client, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) sent.add((BaseReq) args[0]);
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
        client.setLoginCallback(collectLogin);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        client.loginFromActivity(activity, 0);
        SnsSession session = ((SnsSession.SnsResult) awaitResult()).session;

        java.io.File png = new java.io.File(app.getCacheDir(), "ride.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShareStoryContent content = new ShareStoryContent.Builder()
                .addPhoto(new SnsPhoto.Builder().setImageUrl(android.net.Uri.fromFile(png)).build())
                .setMessage("52 km today").build();
        session.newRequest().publish(activity, content, collect);

        assertEquals(1, sent.size());
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(req.message.mediaObject instanceof WXImageObject);
        assertTrue(req.transaction.startsWith("img"));

        // The answer from WeChat reaches the share's callback: a cancel is error 3.
        com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_USER_CANCEL;
        ((com.tencent.mm.opensdk.openapi.IWXAPIEventHandler) client).onResp(resp);
        assertEquals(3, ((SnsRequest.Response) results.get(1)).error.errorCode);
    }

    @Test
    public void facebookLoginComesBackCancelledFromTheStandIn() throws Exception {
        SnsClient client = SnsManager.getProvider(SnsType.FACEBOOK).getClient();
        client.setCallback(collectLogin);
        client.login(Robolectric.buildActivity(Activity.class).create().get(), 0);

        SnsSession.SnsResult result = (SnsSession.SnsResult) awaitResult();
        assertEquals(3, result.error.errorCode);
        assertNull(result.session);
    }

    @Test
    public void googleLoginWithoutAnAccountReportsAnErrorAndNoSession() throws Exception {
        SnsClient client = SnsManager.getProvider(SnsType.GOOGLE).getClient();
        client.setCallback(collectLogin);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        client.loginFromActivity(activity, 0);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());

        client.onActivityResult(32500, Activity.RESULT_CANCELED, new android.content.Intent());
        SnsSession.SnsResult result = (SnsSession.SnsResult) awaitResult();
        assertNotNull(result.error);
        assertNull(result.session);
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
