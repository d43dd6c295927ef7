package com.pelvador.ilib.net.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvador.host.CloudServer;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.storage.EventRecord;

import app.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cloud calls against the local replacement server: token renewal and errors, uploads, friends, teams and the care report sync (the watch-sync path is in SensorServiceTest). */
@RunWith(RobolectricTestRunner.class)
public class CloudApiTest {
    private static CloudServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = CloudServer.startWhenFree();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static boolean sentSince(int from, String command) {
        synchronized (server) {
            return server.commands.subList(from, server.commands.size()).contains(command);
        }
    }

    private static NetAccessToken signUp(String account) {
        ApiResponse response = UserApiRequest.oneStepLogin(account, "secret", "Ann", ByteXor.Gender.FEMALE, null).send();
        assertNull(response.getError());
        return NetAccessToken.load();
    }

    @Test
    public void signUpThenLoginStoresAndRenewsToken() throws Exception {
        NetAccessToken first = signUp("ann@example.test");
        assertNotNull(first);
        assertTrue(first.isValid());

        ApiResponse response = UserApiRequest.login("ann@example.test", "secret", null).send();
        assertNull(response.getError());
        NetAccessToken second = NetAccessToken.load();
        assertEquals(first.getUserId(), second.getUserId());
        assertEquals(response.getJson().getString("token"), second.getToken());
        assertNotEquals(first.getToken(), second.getToken());

        ApiError wrong = UserApiRequest.login("ann@example.test", "wrong", null).send().getError();
        assertEquals(ApiError.ErrorCategory.SERVER, wrong.category);
        assertEquals(3, wrong.resultCode);
    }

    @Test
    public void expiredTokenOfATrialAccountIsRenewedOnceAndServerErrorReachesCaller() throws Exception {
        // a trial account (the pals page's Register): renewed with the quick account and password its answer carries
        JSONObject trial = UserApiRequest.quickLogin("Bob", ByteXor.Gender.MALE, "", "", "", "KR", null).send().getJson();
        assertTrue(trial.has("value1") && trial.has("value2"));
        NetAccessToken token = NetAccessToken.load();
        server.expireToken(token.getToken());
        int before = server.commands.size();

        final ApiResponse[] seen = new ApiResponse[1];
        UserApiRequest.getFriends(0, 20, r -> seen[0] = r).sendAsync();
        for (int i = 0; i < 200 && seen[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNull(seen[0].getError());
        assertEquals(Arrays.asList("get_friends", "login", "get_friends"), server.commands.subList(before, server.commands.size()));
        assertNotEquals(token.getToken(), NetAccessToken.load().getToken());

        ApiError error = UserApiRequest.acceptFriend(424242L, null).send().getError();
        assertEquals(ApiError.ErrorCategory.SERVER, error.category);
        assertEquals(5, error.resultCode);
    }

    @Test
    public void uploadedFileTimeIsReadBack() throws Exception {
        signUp("data@example.test");
        final List<Float> progress = new ArrayList<>();
        ApiResponse upload = ApiRequests.uploadFile(11, 1700000000L, "note", new byte[4000], new ApiRequest.ProgressListener() {
            @Override
            public void onProgress(ProgressTracker tracker) {
                progress.add(tracker.getPercent());
            }

            @Override
            public void onCompleted(ApiResponse response) {
            }
        }).send();
        assertNull(upload.getError());
        assertTrue(progress.size() > 1);
        assertEquals(progress.get(progress.size() - 1), (Float) 100f);
        ApiRequests.uploadFile(11, 1700000600L, "", new byte[]{4}, null).send();

        JSONArray markers = ApiRequests.getFileLatestTime(0L, 128, null).send().getJson().getJSONArray("data");
        JSONObject marker = markers.getJSONObject(0);
        assertEquals(11, marker.getInt("type"));
        assertEquals(1700000600L, marker.getLong("time_anchor"));
    }

    @Test
    public void callsNeedingAUserAreNotBuiltWithoutToken() {
        NetAccessToken.save(null);
        assertNull(UserApiRequest.getFriends(0, 20, null));
        assertNull(ApiRequests.getPairedList(0L, 20, null));
    }

    @Test
    public void teamCreatedOnTeamServerIsListedAndJoined() throws Exception {
        NetAccessToken owner = signUp("lead@example.test");
        assertNull(UserApiRequest.createQSports("KR", null).send().getError());
        assertNotNull(QSportsAccessToken.loadQSportsToken());
        TeamApiRequest.RuleItem rule = new TeamApiRequest.RuleItem();
        rule.amount = 10000;
        long teamId = TeamApiRequest.createTeam(true, 32400, "KR", "Walkers", "we walk", new TeamApiRequest.RuleItem[]{rule}, null, null)
                .send().getJson().getLong("teamid");

        signUp("member@example.test");
        UserApiRequest.createQSports("KR", null).send();
        assertEquals(0, TeamApiRequest.getMyTeamList(0, 20, null).send().getJson().getJSONArray("data").length());
        assertNull(TeamApiRequest.joinTeam(teamId, null).send().getError());
        JSONObject detail = TeamApiRequest.getTeamDetail(teamId, null).send().getJson();
        assertEquals("Walkers", detail.getJSONObject("team_info").getString("name"));
        assertEquals(owner.getUserId(), detail.getJSONObject("team_info").getLong("leader"));
        assertEquals(2, detail.getJSONArray("data").length());
    }

    @Test
    public void acceptedFriendRequestListsBothWaysAndCarriesMessages() throws Exception {
        long asker = signUp("asker@example.test").getUserId();
        long friend = signUp("friend@example.test").getUserId();
        NetAccessToken friendToken = NetAccessToken.load();
        signUp("asker@example.test");
        assertNull(UserApiRequest.requestFriend(friend, null).send().getError());
        assertNull(UserApiRequest.sendMessages(new long[]{friend}, new JSONObject().put("text", "hi"), null).send().getError());

        NetAccessToken.save(friendToken);
        JSONObject pending = UserApiRequest.getPendingList(null).send().getJson();
        assertEquals(asker, pending.getJSONArray("unconfirm").getJSONObject(0).getLong("uid"));
        assertNull(UserApiRequest.acceptFriend(asker, null).send().getError());
        assertEquals(asker, UserApiRequest.getFriends(0, 20, null).send().getJson().getJSONArray("data").getJSONObject(0).getLong("uid"));
        JSONObject message = UserApiRequest.readFriendsMessages(asker, 0L, 0, 20, null).send().getJson().getJSONArray("data").getJSONObject(0);
        assertEquals("hi", message.getJSONObject("message").getString("text"));
    }

    @Test
    public void careReportEventIsSentToThePairedCarerBySync() throws Exception {
        NetAccessToken carer = signUp("watcher@example.test");
        NetAccessToken wearer = signUp("walker@example.test");
        android.content.Context app = RuntimeEnvironment.getApplication();
        FitnessPalsSettings settings = FitnessPalsSettings.load(app);
        settings.userId = String.valueOf(wearer.getUserId());
        FitnessPalsSettings.saveSettings(app, settings);

        // the care report EventLoggerService broadcasts; the manifest's UserEventListenReceiver keeps it for the carer
        long now = System.currentTimeMillis() / 1000;
        EventRecord event = new EventRecord(now, 110, new JSONObject().put("usr_uid", carer.getUserId()).put("value", 42).put("result", 1).toString());
        app.sendBroadcast(new android.content.Intent("com.pelvador.ilife.USER_EVENT").setPackage(app.getPackageName())
                .putExtra("MA_USER_EVENT_DATA", event.toJson()));
        shadowOf(Looper.getMainLooper()).idle();

        int before = server.commands.size();
        FitnessPalsSettings.startSync(app);   // as SensorService runs it after a watch sync
        for (int i = 0; i < 400 && !sentSince(before, "send_messages"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        NetAccessToken.save(carer);
        JSONArray inbox = UserApiRequest.readFriendsMessages(wearer.getUserId(), 0L, 0, 20, null).send().getJson().getJSONArray("data");
        assertEquals(1, inbox.length());
        assertTrue(inbox.getJSONObject(0).toString(), inbox.getJSONObject(0).toString().contains("status_alert"));
    }
}
