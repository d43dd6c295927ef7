package com.pelvador.ilife.ui.pals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.host.CloudServer;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ByteXor;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.net.v2.QSportsAccessToken;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.widget.MessageDialog;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pals jobs from the app's start (MainActivity's pals page) and the hosts it opens, against the local cloud server. */
@RunWith(RobolectricTestRunner.class)
public class PalsScreensTest {
    private static CloudServer server;
    private static final java.util.TimeZone ZONE = java.util.TimeZone.getDefault();

    @BeforeClass
    public static void startServer() throws Exception {
        server = CloudServer.startWhenFree();
    }

    /**
     * The server lives for the whole class: each test awaits only the commands that it sends itself. The token store
     * keeps the first test's app (NetSdk.init runs once a process), so each test also starts signed out.
     */
    @Before
    public void forgetEarlierCommands() {
        synchronized (server) {
            server.commands.clear();
        }
        NetAccessToken.save(null);
        QSportsAccessToken.save(null);
    }

    @org.junit.After
    public void endApp() {
        com.pelvador.ilife.ui.LauncherHost.end();
        java.util.TimeZone.setDefault(ZONE);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));   // results are re-posted each second
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** An account on the server that nobody on this phone is signed in to. */
    public static long signUp(String account, String password, String name) {
        assertNull(UserApiRequest.oneStepLogin(account, password, name, ByteXor.Gender.FEMALE, null).send().getError());
        long uid = NetAccessToken.load().getUserId();
        NetAccessToken.save(null);
        return uid;
    }

    /** A push the server sent to this phone, as Firebase hands it to the messaging service. */
    public static void deliver(org.json.JSONObject push) throws Exception {
        org.json.JSONObject data = push.getJSONObject("payload").getJSONObject("data");
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putString("topic", data.getString("topic"));
        bundle.putString("message", data.getString("message"));
        Robolectric.buildService(com.pelvador.ilib.gcm.FcmService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(bundle));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Fragment palsContent(MainActivity main) {
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        return page.getChildFragmentManager().findFragmentById(R.id.generic_fragmentcontainer);
    }

    /** Taps the row labelled label in the choice dialog that host shows under tag. */
    static void tapChoice(Fragment host, String tag, String label) {
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView rows = ((android.app.AlertDialog) ((androidx.fragment.app.DialogFragment) host
                .getChildFragmentManager().findFragmentByTag(tag)).getDialog()).getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            android.view.View row = rows.getAdapter().getView(i, null, rows);
            if (label.equals(((android.widget.TextView) row.findViewById(R.id.text_simple_text)).getText().toString())) {
                rows.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    /** Taps the pals tabs' options item in the action bar, then the choice labelled label. */
    static void choosePalsOption(MainActivity main, String label) {
        shadowOf(Looper.getMainLooper()).idle();
        android.view.MenuItem options = shadowOf(main).getOptionsMenu().findItem(R.id.action_friends);
        assertTrue(options.isVisible());
        assertTrue(main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, options));
        tapChoice(palsContent(main), "PALS_OPTIONS", label);
    }

    /** Opens the pals page and types the e-mail and password into its login form, then confirms. */
    public static LoginFragment submitLogin(MainActivity main, String email, String password) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("MA_AGREE_TERM_OF_USED", true).commit();
        main.selectFunction(MainActivity.FUN_PALS);
        shadowOf(Looper.getMainLooper()).idle();
        LoginFragment login = (LoginFragment) palsContent(main);
        login.onInputConfirmed(0, email);
        login.getView().findViewById(R.id.text_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.DialogFragment typing = (androidx.fragment.app.DialogFragment) login.getChildFragmentManager().findFragmentByTag("SINGLE_TAG");
        assertTrue(((android.widget.EditText) typing.getDialog().findViewById(R.id.inputDialogEditText)).getTransformationMethod()
                instanceof android.text.method.PasswordTransformationMethod);   // the password is masked as it is typed
        typing.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        login.onInputConfirmed(1, password);
        login.getView().findViewById(R.id.btn_confirm).performClick();
        return login;
    }

    @Test
    public void emailLoginOpensThePalsTabsAndLogoutFromTheProfileEndsTheSession() throws Exception {
        long uid = signUp("ann@example.test", "secret12", "Ann");
        org.robolectric.android.controller.ActivityController<MainActivity> launcher =
                com.pelvador.ilife.ui.LauncherHost.setup(Robolectric.buildActivity(MainActivity.class));
        MainActivity main = com.pelvador.ilife.ui.LauncherHost.started(launcher);
        submitLogin(main, "ann@example.test", "secret12");
        await(() -> palsContent(main) instanceof PalsTabsFragment);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(String.valueOf(uid), FitnessPalsSettings.load(context).userId);
        assertEquals(uid, NetAccessToken.load().getUserId());

        // The pals page's options item (action bar) offers friends and the profile. Friends: the Meet pals row opens
        // the shake search, which says how to search.
        choosePalsOption(main, "Friends");
        FragmentActivity manage = Robolectric.buildActivity(FriendManagementActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((PalsMenuFragment) shown(manage).getChildFragmentManager().findFragmentById(R.id.Container_LEFT)).getListView().performItemClick(null, 0, 0);   // Meet pals
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.TextView hint = (android.widget.TextView) ((android.view.ViewGroup) shown(manage).getView().findViewById(R.id.no_friend_container)).getChildAt(0);
        assertTrue(hint.isShown() && hint.getText().toString().equals(main.getString(R.string.pals_shake_hint)));
        // She taps Profile and logs out there; back on the pals page, its sign-in shows.
        choosePalsOption(main, "Profile");
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(FitnessPalsSettingsActivity.class.getName(), profile.getComponent().getClassName());
        launcher.pause().stop();
        FragmentActivity host = Robolectric.buildActivity(FitnessPalsSettingsActivity.class, profile).setup().get();
        assertTrue(host.findViewById(R.id.btnChangePassword).getHeight() > 0);   // the page scrolls to its last entries
        host.findViewById(R.id.btnLogout).performClick();
        await(host::isFinishing);
        assertNull(NetAccessToken.load());
        assertTrue(server.commands.contains("logout"));
        launcher.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(palsContent(main) instanceof LoginFragment);
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStoresNoToken() throws Exception {
        signUp("bob@example.test", "secret12", "Bob");
        MainActivity main = com.pelvador.ilife.ui.LauncherHost.start();
        LoginFragment login = submitLogin(main, "bob@example.test", "wrong-pw");
        await(() -> {
            Fragment dialog = login.getChildFragmentManager().findFragmentByTag("SINGLE_TAG");
            return dialog != null && dialog.getChildFragmentManager().findFragmentByTag("DIALOG_ERROR") != null;
        });
        MessageDialog error = (MessageDialog) login.getChildFragmentManager().findFragmentByTag("SINGLE_TAG")
                .getChildFragmentManager().findFragmentByTag("DIALOG_ERROR");
        assertEquals(main.getString(R.string.error_password), error.getArguments().getString("message"));
        assertNull(NetAccessToken.load());
        assertTrue(palsContent(main) instanceof LoginFragment);
    }

    /** Signs up and keeps the session as the login screen does, so a screen opens signed in. */
    static long signIn(String account, String name) {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(UserApiRequest.oneStepLogin(account, "secret12", name, ByteXor.Gender.FEMALE, null).send().getError());
        assertNull(UserApiRequest.createQSports("KR", null).send().getError());
        FitnessPalsSettings settings = FitnessPalsSettings.load(context);
        settings.userId = String.valueOf(NetAccessToken.load().getUserId());
        settings.userName = name;
        settings.region = "KR";
        FitnessPalsSettings.saveSettings(context, settings);
        return NetAccessToken.load().getUserId();
    }

    @Test
    public void loginUploadsStoredStepsAndWorkoutsAndTheAchievementPageAndLeaderboardsShowTheServersNumbers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long uid = signUp("steps@example.test", "secret12", "Stepper");
        long today = app.util.CommonUtils.getDayStartTimestamp(System.currentTimeMillis() / 1000);
        com.pelvador.ilib.storage.DataStore store = new com.pelvador.ilib.storage.DataStore(context);
        store.saveChartPoints(104, new java.util.ArrayList<>(java.util.List.of(new com.pelvador.ilib.storage.TimeRange(today + 3600, 12345))));
        long workoutId = store.addWorkout(today + 7200, 1);
        com.pelvador.ilib.storage.ExerciseSummary workout = store.getRecordFor(workoutId);
        workout.setDuration(1800);
        workout.setDistance(5000);
        assertTrue(new com.pelvador.ilib.storage.DataManager(context).updateEntry(workoutId, workout, 0));

        // The pals page's e-mail login uploads the stored steps and workouts.
        MainActivity main = com.pelvador.ilife.ui.LauncherHost.start();
        submitLogin(main, "steps@example.test", "secret12");
        await(() -> server.commands.contains("upload_daily_summary") && server.commands.contains("upload_workout"));
        org.json.JSONArray workouts = UserApiRequest.getWorkoutList(uid, 0, 20, null).send().getJson().getJSONArray("data");
        assertEquals(1, workouts.length());
        assertEquals(5000, workouts.getJSONObject(0).getInt("distance"));
        await(() -> palsContent(main) instanceof PalsTabsFragment && palsContent(main).getView() != null
                && "12,345".equals(((android.widget.TextView) palsContent(main).getView()
                        .findViewById(R.id.text_achievement_step_count)).getText().toString()));

        // The dashboard's rank card syncs this week's friend ranking, stores the returned leaderboard and shows it.
        main.selectFunction(MainActivity.FUN_DASHBOARD);
        await(() -> main.findViewById(R.id.ranking1) != null
                && "12,345".equals(((android.widget.TextView) main.findViewById(R.id.ranking1)).getText().toString()));
        LeaderboardStore stored = LeaderboardStore.loadLeaderboard(context, LeaderboardStore.getSavedTime(context, 0), 0);
        assertEquals(uid, stored.getEntry(0).uid);
        assertEquals(12345, stored.getEntry(0).steps);

        // The competition result page shows the same top entry. Built directly: the dashboard's competition card that
        // opens it (event 106) is written after a watch sync in a new week (SensorServiceTest).
        FragmentActivity board = Robolectric.buildActivity(CompetitionResultActivity.class).setup().get();
        await(() -> ((android.widget.TextView) board.findViewById(R.id.rank_1_name)).getText().length() > 0);
        assertEquals("12,345", ((android.widget.TextView) board.findViewById(R.id.rank_1_name)).getText().toString());
    }

    private static Fragment shown(FragmentActivity host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.generic_fragmentcontainer);
    }

    /** The list of the given type on the club screens' tabs (their pages hold the lists), or null before it is made. */
    private static <T> T tabList(FragmentActivity clubs, Class<T> type) {
        return type.cast(shown(clubs).getChildFragmentManager().getFragments().stream()
                .flatMap(f -> f.getChildFragmentManager().getFragments().stream()).filter(type::isInstance).findFirst().orElse(null));
    }

    /** Makes the given account (its cloud and team server tokens) the one signed in on this phone. */
    private static void switchTo(NetAccessToken[] tokens, long uid, String name) {
        Context context = RuntimeEnvironment.getApplication();
        NetAccessToken.save(tokens[0]);
        NetAccessToken.save(tokens[1]);
        FitnessPalsSettings settings = FitnessPalsSettings.load(context);
        settings.userId = String.valueOf(uid);
        settings.userName = name;
        FitnessPalsSettings.saveSettings(context, settings);
        FriendCache.save(context, new FriendCache());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)   // rows drawn at their real size
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void friendRequestFromAMemberPageIsAcceptedItsHelloReadInChatAndTheFriendRemoved() throws Exception {
        long ann = signIn("ann.f@example.test", "Ann");
        NetAccessToken[] annToken = {NetAccessToken.load(), QSportsAccessToken.loadQSportsToken()};
        com.pelvador.ilib.net.v2.TeamApiRequest.RuleItem rule = new com.pelvador.ilib.net.v2.TeamApiRequest.RuleItem();
        rule.amount = 8000;
        rule.qpoint = 1;
        rule.base = -1;
        long club = com.pelvador.ilib.net.v2.TeamApiRequest.createTeam(true, 0, "KR", "Walkers", "we walk",
                new com.pelvador.ilib.net.v2.TeamApiRequest.RuleItem[]{rule}, null, null).send().getJson().getLong("teamid");
        long bob = signIn("bob.f@example.test", "Bob");
        assertNull(com.pelvador.ilib.net.v2.TeamApiRequest.joinTeam(club, null).send().getError());

        // Bob opens Ann's open club on the pals page's team tab; its week ranking lists both, and Ann's row opens her
        // member page, where he asks to be friends; the page then sends its hello.
        MainActivity bobMain = com.pelvador.ilife.ui.LauncherHost.start();
        FragmentActivity comp = openClubWithTwoRanked(bobMain);
        android.widget.TextView week = comp.findViewById(R.id.team_info_week_tab), month = comp.findViewById(R.id.team_info_month_tab);   // its Week and Month tabs' words stand apart
        assertTrue(month.getLeft() + month.getTotalPaddingLeft() - week.getRight() + week.getTotalPaddingRight() >= 8 * comp.getResources().getDisplayMetrics().density);
        int annRow = ((QSportClubRankInfo) ranking(comp).getListAdapter().getItem(0)).uid.equals(String.valueOf(ann)) ? 0 : 1;
        assertEquals("Ann", ((QSportClubRankInfo) ranking(comp).getListAdapter().getItem(annRow)).userName);
        android.view.View own = ranking(comp).getListAdapter().getView(1 - annRow, null, ranking(comp).getListView());   // Bob's row: a light tint under its text
        assertTrue(android.graphics.Color.luminance(((android.graphics.drawable.ColorDrawable) own.getBackground()).getColor()) > 0.5);
        android.view.View annView = ranking(comp).getListView().getChildAt(annRow);   // a list row's height, each figure beside its word, her medal shown
        assertTrue(annView.getHeight() <= 120 * comp.getResources().getDisplayMetrics().density && annView.findViewById(R.id.team_rank_medal).isShown());
        for (int id : new int[]{R.id.team_rank_score, R.id.team_rank_points, R.id.team_rank_duration}) assertTrue(wordBefore(annView.findViewById(id)).matches("[A-Z][a-z ]+"));
        ranking(comp).getListView().performItemClick(null, annRow, 0);
        FragmentActivity member = Robolectric.buildActivity(QSportClubMemberDetailActivity.class, shadowOf(comp).getNextStartedActivity()).setup().get();
        assertEquals("Ann", ((android.widget.TextView) member.findViewById(R.id.txt_name)).getText().toString());
        for (int id : new int[]{R.id.txt_alias, R.id.txt_intro, R.id.txt_blog}) assertTrue(wordBefore(member.findViewById(id)).matches("[A-Z][a-z ]+"));   // her unset entries
        assertEquals("Calories (kcal)", ((android.widget.TextView) member.findViewById(R.id.txt_measurement_title_1)).getText().toString());
        assertEquals("Distance (km)", ((android.widget.TextView) member.findViewById(R.id.txt_measurement_title_2)).getText().toString());
        ((FriendAchievementFragment) shown(member)).onSelectionItemChosen(0, 0, null);
        await(() -> server.commands.contains("send_messages"));

        // Ann's phone gets the server's push of Bob's request as his notification; she accepts it from her
        // pending list (the pals page's friends entry).
        switchTo(annToken, ann, "Ann");
        deliver(server.pushesTo(ann).get(0));
        android.app.Notification request = shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(198);
        assertEquals("Bob", String.valueOf(request.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)));
        // Her tap on it opens the chat page with Bob, not yet her friend, which reads his hello off the server; she goes back.
        org.robolectric.android.controller.ActivityController<FriendMessageActivity> requestChat =
                Robolectric.buildActivity(FriendMessageActivity.class, shadowOf(request.contentIntent).getSavedIntent()).setup();
        await(() -> ((ChatFragment) shown(requestChat.get())).getListAdapter() != null
                && ((ChatFragment) shown(requestChat.get())).getListAdapter().getCount() == 1);
        android.view.View hello = ((ChatFragment) shown(requestChat.get())).getListView().getChildAt(0);   // its time stands apart
        assertTrue(hello.findViewById(R.id.msg_time).getLeft() > hello.findViewById(R.id.msg_text).getRight());
        assertEquals("Bob", requestChat.get().getTitle().toString());   // the chat names its pal
        requestChat.pause().stop().destroy();
        MainActivity main = com.pelvador.ilife.ui.LauncherHost.start();
        main.selectFunction(MainActivity.FUN_PALS);
        await(() -> palsContent(main) instanceof PalsTabsFragment);
        choosePalsOption(main, "Friends");
        FragmentActivity manage = Robolectric.buildActivity(FriendManagementActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await(() -> shown(manage).getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FriendRequestListFragment
                && ((FriendRequestListFragment) f).getListAdapter() != null && ((FriendRequestListFragment) f).getListAdapter().getCount() == 1));
        FriendRequestListFragment pending = (FriendRequestListFragment) shown(manage).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FriendRequestListFragment).findFirst().get();
        // Her tap on Bob's row offers its options; she picks the one labelled Accept.
        pending.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        tapChoice(pending, "OPTION_ACTION", "Accept");
        await(() -> server.commands.contains("accept_friend"));
        assertEquals(1, new FriendListTask(RuntimeEnvironment.getApplication(), null).doInBackground().size());

        // The dashboard's friend sync (at the next start) caches Bob as Ann's friend; her friend list opens
        // the chat with him, where his hello (read before, and kept on the phone alone) still stands.
        com.pelvador.ilife.ui.LauncherHost.start();
        await(() -> FriendCache.load(RuntimeEnvironment.getApplication()).findByIdString(String.valueOf(bob)) != null);
        ((PalsMenuFragment) shown(manage).getChildFragmentManager().findFragmentById(R.id.Container_LEFT)).getListView().performItemClick(null, 1, 1);   // Friends
        shadowOf(Looper.getMainLooper()).idle();
        PalsFriendFragment friends = (PalsFriendFragment) shown(manage);
        friends.onListItemClick(friends.getListView(), null, 0, 0);
        org.robolectric.android.controller.ActivityController<FriendMessageActivity> chatPage =
                Robolectric.buildActivity(FriendMessageActivity.class, shadowOf(manage).getNextStartedActivity()).setup();
        FragmentActivity chat = chatPage.get();
        assertEquals("Bob", chat.getTitle().toString());
        await(() -> ((ChatFragment) shown(chat)).getListAdapter() != null && ((ChatFragment) shown(chat)).getListAdapter().getCount() == 1);
        assertEquals(String.valueOf(bob), ((FitnessPalsSettings.GcmMessage) ((ChatFragment) shown(chat)).getListAdapter().getItem(0)).fromUid);
        // While her chat page is open, Bob's phone sends another message, whose push the page adds (and stores). Back on
        // the page later, it reads the server's list again: each message is one row, from Bob, the new one at the time it was sent.
        assertNull(UserApiRequest.login("bob.f@example.test", "secret12", null).send().getError());
        FitnessPalsSettings.GcmMessage question = new FitnessPalsSettings.GcmMessage(System.currentTimeMillis() / 1000,
                String.valueOf(bob), String.valueOf(ann), "Bob", "", 1, "how are you?", "BUTTON_ACTION_OPEN_MSG_ACT");
        assertNull(UserApiRequest.sendMessages(new long[]{ann}, question.toPayload(), null).send().getError());
        NetAccessToken.save(annToken[0]);
        NetAccessToken.save(annToken[1]);
        deliver(server.pushesTo(ann).get(server.pushesTo(ann).size() - 1));
        assertEquals(2, ((ChatFragment) shown(chat)).getListAdapter().getCount());
        Object pushed = ((ChatFragment) shown(chat)).getListAdapter().getItem(1);
        chatPage.pause().resume();
        await(() -> ((ChatFragment) shown(chat)).getListAdapter().getCount() == 2 && ((ChatFragment) shown(chat)).getListAdapter().getItem(1) != pushed);
        FitnessPalsSettings.GcmMessage row = (FitnessPalsSettings.GcmMessage) ((ChatFragment) shown(chat)).getListAdapter().getItem(1);
        assertEquals(String.valueOf(bob), row.fromUid);
        assertEquals("how are you?", row.message);
        assertEquals(question.time, row.time);

        // And removes Bob from her friends (her profile's remove-friend entry).
        choosePalsOption(main, "Profile");
        FragmentActivity profile = Robolectric.buildActivity(FitnessPalsSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        profile.findViewById(R.id.btnRemoveFriend).performClick();
        FragmentActivity remove = Robolectric.buildActivity(RemoveFriendActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        java.util.function.Supplier<RemoveFriendListFragment> list = () -> (RemoveFriendListFragment) shown(remove).getChildFragmentManager()
                .findFragmentById(R.id.friendlist_fragment_container);
        await(() -> list.get() != null && list.get().getListAdapter() != null && list.get().getListAdapter().getCount() == 1);
        list.get().onListItemClick(list.get().getListView(), null, 0, 0);
        list.get().onConfirm((int) bob);
        await(() -> server.commands.contains("unfriend"));
        assertEquals(0, new FriendListTask(RuntimeEnvironment.getApplication(), null).doInBackground().size());
    }

    /** The team tab (TeamCompetitionListFragment) of the pals page of a newly started app. */
    /** The club of the pals page's team tab (its only row) opened, once its week ranking lists two members. */
    private static FragmentActivity openClubWithTwoRanked(MainActivity main) throws InterruptedException {
        TeamCompetitionListFragment tab = palsTeamTab(main);
        await(() -> tab.getListAdapter() != null && tab.getListAdapter().getCount() == 1);
        tab.getListView().performItemClick(null, 0, 0);
        FragmentActivity comp = Robolectric.buildActivity(QSportClubTeamCompActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await(() -> ranking(comp) != null && ranking(comp).getListAdapter() != null && ranking(comp).getListAdapter().getCount() == 2);
        return comp;
    }

    private static TeamWeekRankFragment ranking(FragmentActivity comp) {
        return (TeamWeekRankFragment) shown(comp).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TeamWeekRankFragment).findFirst().orElse(null);
    }

    /** The word that stands before view in its row. */
    private static String wordBefore(android.view.View view) {
        android.view.ViewGroup row = (android.view.ViewGroup) view.getParent();
        return ((android.widget.TextView) row.getChildAt(row.indexOfChild(view) - 1)).getText().toString();
    }

    private static TeamCompetitionListFragment palsTeamTab(MainActivity main) throws InterruptedException {
        main.selectFunction(MainActivity.FUN_PALS);
        java.util.function.Supplier<TeamCompetitionListFragment> tab = () -> palsContent(main) == null ? null : (TeamCompetitionListFragment) palsContent(main)
                .getChildFragmentManager().getFragments().stream().filter(f -> f instanceof TeamCompetitionListFragment).findFirst().orElse(null);
        await(() -> tab.get() != null && tab.get().getView() != null);
        return tab.get();
    }

    /** With no team yet, the pals page's team tab opens the club screens on their search page. */
    private static FragmentActivity clubScreensFromThePalsPage() throws InterruptedException {
        MainActivity main = com.pelvador.ilife.ui.LauncherHost.start();
        TeamCompetitionListFragment tab = palsTeamTab(main);
        await(() -> tab.getListView().getEmptyView() != null);
        tab.getListView().getEmptyView().performClick();
        return Robolectric.buildActivity(QSportClubTeamManageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The club screens' create page (Add team on their search page), opened from the pals page. */
    private static FragmentActivity clubCreatePage() throws InterruptedException {
        FragmentActivity clubs = clubScreensFromThePalsPage();
        shown(clubs).getChildFragmentManager().getFragments().stream().filter(f -> f instanceof TeamSearchFragment)
                .findFirst().get().getView().findViewById(R.id.btnAddTeam).performClick();
        FragmentActivity edit = Robolectric.buildActivity(QSportClubMyTeamActivity.class, shadowOf(clubs).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return edit;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)   // rows drawn at their real size
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void teamCreatedWithAnInviteIsJoinedAndShowsItsWeekRankingAndHistory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long joe = signIn("joe.t@example.test", "Joe");
        NetAccessToken[] joeToken = {NetAccessToken.load(), QSportsAccessToken.loadQSportsToken()};
        long cap = signIn("cap.t@example.test", "Cap");

        // The captain creates a closed team from the club screens' "add team" (editMode 3) and picks Joe to invite.
        FragmentActivity edit = clubCreatePage();
        assertEquals(context.getString(R.string.pals_team_add), edit.getActionBar().getTitle().toString());   // the page's title, as its caller names it
        assertTrue(wordBefore(edit.findViewById(R.id.team_type)).matches("[A-Z][a-z ]+") && wordBefore(edit.findViewById(R.id.team_captain)).matches("[A-Z][a-z ]+"));
        ((TeamEditFragment) shown(edit)).onInputConfirmed(0, "Runners");
        edit.findViewById(R.id.team_type).performClick();
        tapChoice(shown(edit), "OPTION_MENU", "Closed");
        QSportClubTeamInfo rules = new QSportClubTeamInfo();   // as the rule dialog hands them back
        rules.rules.add(new QSportClubTeamInfo.TeamRule(QSportClubTeamInfo.TeamRule.RULE_TYPE_ONE, 10000, 0, 1));
        ((TeamEditFragment) shown(edit)).onTeamInfoSaved(rules);
        FriendItem joeItem = new FriendItem();
        joeItem.userId = joe;
        joeItem.userName = "Joe";
        ((TeamEditFragment) shown(edit)).onAddFriendClicked();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("result", new java.util.ArrayList<>(java.util.List.of(joeItem))));
        edit.findViewById(R.id.team_create).performClick();
        await(() -> server.commands.contains("add_team_members"));
        String teamId = new TeamListTask(context, null).doInBackground().stream()
                .filter(t -> "Runners".equals(t.teamName)).findFirst().get().teamUid;
        QSportClubTeamInfo team = TeamInfoCache.findTeamById(context, teamId);   // kept by the edit screen
        assertEquals("Runners", team.teamName);

        // Joe accepts the invite on his club screen.
        switchTo(joeToken, joe, "Joe");
        FragmentActivity clubs = clubScreensFromThePalsPage();
        com.pelvador.ilife.ui.LauncherHost.tap(clubs.findViewById(R.id.pals_tab));   // one set of tabs: the words, whose buttons over them show none
        assertEquals(0, ((androidx.viewpager.widget.ViewPager) clubs.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("", ((android.widget.Button) clubs.findViewById(R.id.pals_tab_button)).getText().toString());
        java.util.function.Supplier<SportClubInviteFragment> invites = () -> tabList(clubs, SportClubInviteFragment.class);
        await(() -> invites.get() != null && invites.get().getListAdapter() != null && invites.get().getListAdapter().getCount() == 1);
        android.view.View invitation = invites.get().getListAdapter().getView(0, null, invites.get().getListView());   // the club, its inviting captain, its lock
        assertEquals("Runners", ((android.widget.TextView) invitation.findViewById(R.id.club_search_item_text_heading)).getText().toString());
        assertEquals("Cap", ((android.widget.TextView) invitation.findViewById(R.id.club_search_item_text_captain)).getText().toString());
        assertEquals("Captain", wordBefore(invitation.findViewById(R.id.club_search_item_text_captain)));
        android.widget.ImageView closed = invitation.findViewById(R.id.team_listview_item_private);
        assertTrue(closed.getVisibility() == android.view.View.VISIBLE && closed.getDrawable() != null);
        TeamListFragment mine = tabList(clubs, TeamListFragment.class);
        await(() -> mine.getListView().getEmptyView() != null);   // no club of his yet: his clubs' half says so
        assertEquals(context.getString(R.string.clubs_empty), ((android.widget.TextView) ((android.view.ViewGroup) mine.getListView().getEmptyView()).getChildAt(0)).getText().toString());
        invites.get().onSelectionItemChosen(0, 0, "0");
        await(() -> server.commands.contains("permit_invite"));
        assertEquals(1, new TeamListTask(context, null).doInBackground().size());
        await(() -> invites.get().getListAdapter().getCount() == 0 && invites.get().getListView().getEmptyView().isShown());   // and the invitations' half, once answered
        assertEquals(context.getString(R.string.club_invites_empty), ((android.widget.TextView) invites.get().getListView().getEmptyView().findViewById(R.id.club_search_item_text_heading)).getText().toString());
        await(() -> mine.getListAdapter() != null && mine.getListAdapter().getCount() == 1 && mine.getListView().getChildCount() == 1);
        android.view.View myClub = mine.getListView().getChildAt(0);   // his clubs on the Pals tab: a list row, the captain beside his word, the lock drawn
        assertTrue(myClub.getHeight() <= 120 * context.getResources().getDisplayMetrics().density);
        assertEquals("People: 2", ((android.widget.TextView) myClub.findViewById(R.id.buds_decription)).getText().toString());
        assertTrue(wordBefore(myClub.findViewById(R.id.buds_connect)).matches("[A-Z][a-z ]+"));
        android.widget.ImageView lock = myClub.findViewById(R.id.locked);
        assertTrue(lock.isShown() && lock.getDrawable() != null && lock.getHeight() <= 24 * context.getResources().getDisplayMetrics().density);
        mine.getListView().performItemClick(myClub, 0, 0);   // a member's page of the club: no create button
        FragmentActivity memberPage = Robolectric.buildActivity(QSportClubMyTeamActivity.class, shadowOf(clubs).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(memberPage.findViewById(R.id.team_name).isShown() && !memberPage.findViewById(R.id.team_create).isShown());

        // The team on the pals page's team tab opens its week ranking page, which asks for its ranking;
        // once Joe's steps are uploaded, its history (menu) lists this week's contest.
        MainActivity main = com.pelvador.ilife.ui.LauncherHost.start();
        TeamCompetitionListFragment tab = palsTeamTab(main);
        await(() -> tab.getListAdapter() != null && tab.getListAdapter().getCount() == 1 && tab.getListView().getChildCount() == 1);
        android.view.View row = tab.getListView().getChildAt(0);   // a list row's height, its captain and ranks each beside its word
        assertTrue(row.getHeight() <= 120 * context.getResources().getDisplayMetrics().density);
        for (int id : new int[]{R.id.text_captain, R.id.text_week_ranking, R.id.text_month_ranking}) assertTrue(wordBefore(row.findViewById(id)).matches("[A-Z][a-z ]+"));
        assertEquals("Cap", ((android.widget.TextView) row.findViewById(R.id.text_captain)).getText().toString());   // its creator
        tab.getListView().performItemClick(null, 0, 0);
        FragmentActivity comp = Robolectric.buildActivity(QSportClubTeamCompActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await(() -> server.commands.contains("search_friends"));
        long today = app.util.CommonUtils.getDayStartTimestamp(System.currentTimeMillis() / 1000);
        new com.pelvador.ilib.storage.DataStore(context).saveChartPoints(104,
                new java.util.ArrayList<>(java.util.List.of(new com.pelvador.ilib.storage.TimeRange(today + 3600, 4321))));
        PalsHelper.syncSteps(context);
        await(() -> server.commands.contains("upload_daily_summary"));
        android.view.MenuItem historyItem = shadowOf(comp).getOptionsMenu().findItem(R.id.action_team_history);
        assertTrue(comp.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, historyItem));
        FragmentActivity history = Robolectric.buildActivity(QSportClubHistoryActivity.class, shadowOf(comp).getNextStartedActivity()).setup().get();
        java.util.function.Supplier<android.widget.ListAdapter> weeks = () -> ((TeamHistoryFragment) shown(history)).getListAdapter();
        await(() -> weeks.get() != null && weeks.get().getCount() > 0);
        assertEquals(context.getString(R.string.pals_menu_history), history.getActionBar().getTitle().toString());
        assertEquals("My rank", wordBefore(weeks.get().getView(0, null, null).findViewById(R.id.rank)));
        boolean joeWon = false;   // the week of today's upload has Joe on top with its steps
        for (int w = 0; w < weeks.get().getCount(); w++) {
            QSportClubHistoryInfo week = (QSportClubHistoryInfo) weeks.get().getItem(w);
            joeWon |= !week.rankList.isEmpty() && week.rankList.get(0).uid.equals(String.valueOf(joe)) && week.rankList.get(0).steps == 4321;
        }
        assertTrue(joeWon);
    }

    /** Types the number into the member finder, searches, picks the one user found and confirms the invitation. */
    private static void inviteFromFinder(FragmentActivity finder, long uid) throws InterruptedException {
        ((android.widget.EditText) finder.findViewById(R.id.edtTxt_number)).setText(String.valueOf(uid));
        finder.findViewById(R.id.btn_search).performClick();
        Fragment search = shown(finder);
        android.widget.ListView found = ((PalsSearchFragment) search.getChildFragmentManager().findFragmentById(R.id.containerExpList)).getListView();
        await(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ((MessageDialog) search.getChildFragmentManager().findFragmentByTag("DIALOG_INVITE")).getDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The captain's club page opens the member finder in invite mode; a number found there is invited on confirming,
     * also when the finder is left before the server answers.
     */
    @Test
    public void memberFoundByNumberOnTheClubsFinderIsInvitedAlsoWhenTheFinderIsLeftBeforeTheAnswer() throws Exception {
        long joe = signIn("joe.f@example.test", "Joe");
        long ann = signIn("ann.f@example.test", "Ann");
        signIn("cap.f@example.test", "Cap");
        com.pelvador.ilib.net.v2.TeamApiRequest.createTeam(true, 0, "JP", "Walkers", "",
                new com.pelvador.ilib.net.v2.TeamApiRequest.RuleItem[]{new com.pelvador.ilib.net.v2.TeamApiRequest.RuleItem()}, null, null).send();
        FragmentActivity clubs = Robolectric.buildActivity(QSportClubTeamManageActivity.class).setup().get();
        java.util.function.Supplier<TeamListFragment> mine = () -> tabList(clubs, TeamListFragment.class);
        await(() -> mine.get() != null && mine.get().getListAdapter() != null && mine.get().getListAdapter().getCount() == 1);
        mine.get().getListView().performItemClick(null, 0, 0);
        FragmentActivity page = Robolectric.buildActivity(QSportClubMyTeamActivity.class, shadowOf(clubs).getNextStartedActivity()).setup().get();
        ((TeamEditFragment) shown(page)).onAddFriendClicked();
        Intent finding = shadowOf(page).getNextStartedActivity();
        FragmentActivity finder = Robolectric.buildActivity(QSportClubFindTeamMemberActivity.class, finding).setup().get();
        inviteFromFinder(finder, joe);
        await(() -> server.commands.contains("add_team_members"));
        assertEquals(page.getString(R.string.msg_invite_sent), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(shown(finder).getChildFragmentManager().findFragmentByTag("DIALOG_WAIT"));   // its wait dialog closes with the answer

        // Ann is invited from the finder opened again, which is left before the server answers.
        org.robolectric.android.controller.ActivityController<QSportClubFindTeamMemberActivity> again =
                Robolectric.buildActivity(QSportClubFindTeamMemberActivity.class, finding).setup();
        inviteFromFinder(again.get(), ann);
        synchronized (server) {   // the server answers once the finder is gone
            shadowOf(Looper.getMainLooper()).idle();
            again.pause().stop().destroy();
        }
        await(() -> server.commands.stream().filter("add_team_members"::equals).count() == 2);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)   // lists laid out at their real size
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void invitationUnderSevenOwnClubsIsReachedFromItsNotificationAndAccepted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long ivy = signIn("ivy.i@example.test", "Ivy");   // Ivy has seven clubs of her own
        NetAccessToken[] ivyToken = {NetAccessToken.load(), QSportsAccessToken.loadQSportsToken()};
        for (int i = 1; i <= 7; i++) com.pelvador.ilib.net.v2.TeamApiRequest.createTeam(true, 0, "JP", "Own " + i, "",
                new com.pelvador.ilib.net.v2.TeamApiRequest.RuleItem[]{new com.pelvador.ilib.net.v2.TeamApiRequest.RuleItem()}, null, null).send();
        signIn("cap.i@example.test", "Cap");   // a captain's phone invites her to his club
        long club = com.pelvador.ilib.net.v2.TeamApiRequest.createTeam(true, 0, "JP", "Hikers", "",
                new com.pelvador.ilib.net.v2.TeamApiRequest.RuleItem[]{new com.pelvador.ilib.net.v2.TeamApiRequest.RuleItem()}, null, null).send().getJson().getLong("teamid");
        assertNull(com.pelvador.ilib.net.v2.TeamApiRequest.addTeamMembers(club, new long[]{ivy}, null).send().getError());
        PalsHelper.sendTeamInvite(context, new long[]{ivy});
        await(() -> server.commands.contains("send_messages"));

        // Her invitation's notification opens the club screens' Pals tab: her clubs, and under them the invitation, which she accepts.
        switchTo(ivyToken, ivy, "Ivy");
        deliver(server.pushesTo(ivy).get(server.pushesTo(ivy).size() - 1));
        FragmentActivity clubs = Robolectric.buildActivity(QSportClubTeamManageActivity.class, shadowOf(shadowOf((android.app.NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(198).contentIntent).getSavedIntent()).setup().get();
        TeamListFragment mine = tabList(clubs, TeamListFragment.class);
        SportClubInviteFragment invites = tabList(clubs, SportClubInviteFragment.class);
        await(() -> mine.getListAdapter() != null && mine.getListAdapter().getCount() == 7 && invites.getListAdapter().getCount() == 1);
        android.view.View invitation = invites.getListView().getChildAt(0);
        assertTrue(invitation != null && com.pelvador.ilife.ui.LauncherHost.shownWhole(invitation));
        com.pelvador.ilife.ui.LauncherHost.tap(invitation);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));   // the list takes the tap once its row's press has shown
        tapChoice(invites, "OPTION_ACTION", "Accept");
        await(() -> server.commands.contains("permit_invite"));
        assertEquals(8, new TeamListTask(context, null).doInBackground().size());
    }

    @Test
    public void clubRanksTheWeekAndMonthOfTheUploadedDaysByItsRuleAndIsListedOnTheSearchPagesFirstLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the phone's time zone (in whole minutes, as real ones are) puts it at noon: today, its week and month stay throughout
        com.pelvador.ilife.ui.LauncherHost.atNoon();
        signIn("cap.w@example.test", "Cap");
        com.pelvador.ilib.net.v2.TeamApiRequest.RuleItem rule = new com.pelvador.ilib.net.v2.TeamApiRequest.RuleItem();
        rule.amount = 5000;   // Steps: 2 points for every 5,000 steps, up to 20,000 steps
        rule.qpoint = 2;
        rule.base = 20000;
        com.pelvador.ilib.net.v2.TeamApiRequest.createTeam(true, (int) PalsHelper.getTimezoneOffsetSeconds(), "KR", "Pacers", "",
                new com.pelvador.ilib.net.v2.TeamApiRequest.RuleItem[]{rule}, null, null).send();
        // Kim's phone syncs her watch's days: 6,000 steps today, 30,000 on the day before the app's week.
        long start = System.currentTimeMillis();
        long kim = signIn("kim.w@example.test", "Kim");
        long today = app.util.CommonUtils.getDayStartTimestamp(start / 1000), before = app.util.CommonUtils.startOfWeek(new java.util.Date()).getTime() / 1000 - 86400;
        new com.pelvador.ilib.storage.DataStore(context).saveChartPoints(104, new java.util.ArrayList<>(java.util.List.of(
                new com.pelvador.ilib.storage.TimeRange(before + 3600, 30000), new com.pelvador.ilib.storage.TimeRange(today + 3600, 6000))));
        PalsHelper.syncSteps(context);
        await(() -> server.commands.contains("upload_daily_summary"));
        // Her club screens' search page lists the club of her region at once; she joins it.
        FragmentActivity clubs = clubScreensFromThePalsPage();
        ClubSearchFragment search = (ClubSearchFragment) shown(clubs).getChildFragmentManager().getFragments().stream()
                .map(f -> f.getChildFragmentManager().findFragmentById(R.id.splitter_left)).filter(f -> f instanceof ClubSearchFragment).findFirst().get();
        java.util.function.Supplier<QSportClubTeamInfo> pacers = () -> search.getListAdapter() == null ? null : java.util.stream.IntStream.range(0, search.getListAdapter().getCount())
                .mapToObj(i -> (QSportClubTeamInfo) search.getListAdapter().getItem(i)).filter(t -> "Pacers".equals(t.teamName)).findFirst().orElse(null);
        await(() -> pacers.get() != null);
        assertNull(com.pelvador.ilib.net.v2.TeamApiRequest.joinTeam(Long.parseLong(pacers.get().teamUid), null).send().getError());

        // The club's Week ranks her first by today's steps and their points; Month adds the earlier day, where it is this month.
        FragmentActivity comp = openClubWithTwoRanked(com.pelvador.ilife.ui.LauncherHost.start());
        android.view.View row = ranking(comp).getListAdapter().getView(0, null, ranking(comp).getListView());
        assertEquals("2", ((android.widget.TextView) row.findViewById(R.id.team_rank_score)).getText().toString());   // score
        assertEquals("6,000", ((android.widget.TextView) row.findViewById(R.id.team_rank_points)).getText().toString());   // points: steps
        boolean inMonth = new java.util.Date(before * 1000).getMonth() == new java.util.Date().getMonth();
        comp.findViewById(R.id.team_info_month_button).performClick();
        java.util.function.Supplier<TeamRankFragment> month = () -> (TeamRankFragment) shown(comp).getChildFragmentManager()
                .getFragments().stream().filter(f -> f instanceof TeamRankFragment).findFirst().orElse(null);
        await(() -> month.get() != null && month.get().getListAdapter() != null && month.get().getListAdapter().getCount() == 2);
        QSportClubRankInfo monthRow = (QSportClubRankInfo) month.get().getListAdapter().getItem(0);
        assertEquals(String.valueOf(kim), monthRow.uid);
        assertEquals(inMonth ? 36000 : 6000, monthRow.steps);
        assertEquals(inMonth ? 8 : 2, monthRow.qpoints);   // counted up to 20,000 steps

        // Her row opens her member page: since her account's start today, synced at her upload.
        ranking(comp).getListView().performItemClick(null, 0, 0);
        FragmentActivity member = Robolectric.buildActivity(QSportClubMemberDetailActivity.class, shadowOf(comp).getNextStartedActivity()).setup().get();
        java.util.function.IntFunction<String> text = id -> ((android.widget.TextView) member.findViewById(id)).getText().toString();
        await(() -> text.apply(R.id.txt_latest_sync).contains(":"));
        assertEquals(member.getString(R.string.since) + " - " + new java.text.SimpleDateFormat("MMM d, y").format(new java.util.Date()), text.apply(R.id.txt_since));
        long synced = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(text.apply(R.id.txt_latest_sync)).getTime();
        assertTrue(synced >= start - 1000 && synced <= System.currentTimeMillis());
    }

    @Test
    public void clubOfAUsPhoneRanksTheWeekFromItsSundayAndItsRowOnTheClubsTabShowsTheUsersRanks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        com.pelvador.ilife.ui.LauncherHost.atNoon();   // this week and month stay throughout
        signIn("cap.us@example.test", "Cap");
        com.pelvador.ilib.net.v2.TeamApiRequest.RuleItem rule = new com.pelvador.ilib.net.v2.TeamApiRequest.RuleItem();
        rule.amount = 5000;   // Steps: 2 points for every 5,000 steps
        rule.qpoint = 2;
        rule.base = -1;
        String region = java.util.Locale.getDefault().getISO3Country();   // as an en_US phone sends it: "USA"
        long club = com.pelvador.ilib.net.v2.TeamApiRequest.createTeam(true, (int) PalsHelper.getTimezoneOffsetSeconds(), region, "Sundays", "",
                new com.pelvador.ilib.net.v2.TeamApiRequest.RuleItem[]{rule}, null, null).send().getJson().getLong("teamid");
        // Sue joins; her phone syncs 5,000 steps on this week's Sunday and 7,000 on the Saturday before it.
        signIn("sue.us@example.test", "Sue");
        assertNull(com.pelvador.ilib.net.v2.TeamApiRequest.joinTeam(club, null).send().getError());
        java.util.Date sundayDate = app.util.CommonUtils.startOfWeek(new java.util.Date());
        assertEquals(java.util.Calendar.SUNDAY, sundayDate.getDay() + 1);
        long sunday = sundayDate.getTime() / 1000;
        new com.pelvador.ilib.storage.DataStore(context).saveChartPoints(104, new java.util.ArrayList<>(java.util.List.of(
                new com.pelvador.ilib.storage.TimeRange(sunday - 86400 + 3600, 7000), new com.pelvador.ilib.storage.TimeRange(sunday + 3600, 5000))));
        PalsHelper.syncSteps(context);
        await(() -> server.commands.contains("upload_daily_summary"));

        // Her Clubs tab's row: first in the week (Cap has no steps), in the month too where the Sunday is in it.
        MainActivity main = com.pelvador.ilife.ui.LauncherHost.start();
        TeamCompetitionListFragment tab = palsTeamTab(main);
        await(() -> tab.getListAdapter() != null && tab.getListAdapter().getCount() == 1);
        android.view.View row = tab.getListAdapter().getView(0, null, tab.getListView());
        assertEquals("1", ((android.widget.TextView) row.findViewById(R.id.text_week_ranking)).getText().toString());
        assertEquals(sundayDate.getMonth() == new java.util.Date().getMonth() ? "1" : "2",
                ((android.widget.TextView) row.findViewById(R.id.text_month_ranking)).getText().toString());
        // The club's Week ranks her by her Sunday alone.
        FragmentActivity comp = openClubWithTwoRanked(main);
        android.view.View week = ranking(comp).getListAdapter().getView(0, null, ranking(comp).getListView());
        assertEquals("2", ((android.widget.TextView) week.findViewById(R.id.team_rank_score)).getText().toString());   // score
        assertEquals("5,000", ((android.widget.TextView) week.findViewById(R.id.team_rank_points)).getText().toString());   // points: steps
    }

    /** The alert dialog that host's child dialog shows under tag. */
    private static android.app.AlertDialog dialogOf(Fragment host, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (android.app.AlertDialog) ((androidx.fragment.app.DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)   // rows drawn at their real size
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void clubCreatedWithARuleOnItsPageShowsWeekAndMonthAndIsFoundAndJoinedBySearch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        signIn("cap.r@example.test", "Cap");
        // The captain's create page (Add team): he names the club in its name field, ticks Steps in the rules dialog,
        // types its amount and points, and creates it.
        FragmentActivity edit = clubCreatePage();
        android.widget.TextView name = edit.findViewById(R.id.team_name);
        assertTrue(name.getWidth() > 0 && name.getHint().length() > 0);
        name.performClick();
        android.app.AlertDialog input = dialogOf(shown(edit), "EDIT_TEAM_NAME");
        ((android.widget.EditText) input.findViewById(R.id.inputDialogEditText)).setText("Striders");
        input.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        edit.findViewById(R.id.ile_teaminfo_rule_panel_id).performClick();
        android.app.AlertDialog rules = dialogOf(shown(edit), "EDIT_TEAM_RULE");
        rules.findViewById(R.id.team_build_type_one_check).performClick();
        ((android.widget.EditText) rules.findViewById(R.id.team_one_edit_1)).setText("10000");
        ((android.widget.EditText) rules.findViewById(R.id.team_one_edit_2)).setText("1");
        android.widget.EditText upTo = rules.findViewById(R.id.team_three_edit_3);   // the last field scrolls into reach and says what it sets
        assertTrue(upTo.getHeight() > 0 && upTo.getHint().length() > 0);
        rules.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((android.widget.TextView) edit.findViewById(R.id.ile_teaminfo_rule_id)).getText().toString().startsWith("Steps: 1 points for every 10,000 steps"));
        edit.findViewById(R.id.team_create).performClick();
        await(() -> server.commands.contains("create_team"));

        // His club on the pals page's team tab opens its page; its Month and Week tabs turn its pager.
        MainActivity main = com.pelvador.ilife.ui.LauncherHost.start();
        TeamCompetitionListFragment tab = palsTeamTab(main);
        await(() -> tab.getListAdapter() != null && tab.getListAdapter().getCount() == 1);
        tab.getListView().performItemClick(null, 0, 0);
        FragmentActivity comp = Robolectric.buildActivity(QSportClubTeamCompActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        androidx.viewpager.widget.ViewPager ranks = comp.findViewById(R.id.team_info_pager);
        comp.findViewById(R.id.team_info_month_button).performClick();
        assertEquals(1, ranks.getCurrentItem());
        java.util.function.Supplier<TeamRankFragment> month = () -> (TeamRankFragment) shown(comp).getChildFragmentManager()
                .getFragments().stream().filter(f -> f instanceof TeamRankFragment).findFirst().orElse(null);
        await(() -> month.get() != null && month.get().getListAdapter() != null && month.get().getListAdapter().getCount() == 1);
        android.view.View own = month.get().getListAdapter().getView(0, null, month.get().getListView());   // his row: a light tint under its text
        assertTrue(android.graphics.Color.luminance(((android.graphics.drawable.ColorDrawable) own.getBackground()).getColor()) > 0.5);
        assertEquals("Aerobic time", wordBefore(own.findViewById(R.id.activeView)));   // the time this row shows
        assertEquals("Members: 1", ((android.widget.TextView) comp.findViewById(R.id.team_info_member_count)).getText().toString());   // the captain alone
        comp.findViewById(R.id.team_info_week_button).performClick();
        assertEquals(0, ranks.getCurrentItem());
        assertEquals("", ((android.widget.Button) comp.findViewById(R.id.team_info_week_button)).getText().toString());   // the words are the tabs' alone
        android.view.ViewGroup weekRank = (android.view.ViewGroup) comp.findViewById(R.id.team_info_week_rank).getParent();
        assertEquals(context.getString(R.string.team_week_rank), ((android.widget.TextView) weekRank.getChildAt(0)).getText().toString());

        // Joe's club screens: he types part of its name on the search page and joins it from its row.
        signIn("joe.r@example.test", "Joe");
        FragmentActivity clubs = clubScreensFromThePalsPage();
        assertTrue(!clubs.findViewById(R.id.achievement).isShown() && !clubs.findViewById(R.id.group_button).isShown());   // the pals page's tabs
        android.widget.EditText query = clubs.findViewById(R.id.edtSearchTeam);
        query.setText("strid");
        clubs.findViewById(R.id.btnSearchTeam).performClick();
        ClubSearchFragment search = (ClubSearchFragment) shown(clubs).getChildFragmentManager().getFragments().stream()
                .map(f -> f.getChildFragmentManager().findFragmentById(R.id.splitter_left)).filter(f -> f instanceof ClubSearchFragment).findFirst().get();
        await(() -> search.getListAdapter() != null && search.getListAdapter().getCount() == 1 && search.getListView().getChildCount() == 1);
        assertTrue(clubs.findViewById(R.id.btnSearchTeam).getHeight() > 40 && clubs.findViewById(R.id.btnClearTeam).getHeight() > 40);
        com.pelvador.ilife.ui.LauncherHost.tap(clubs.findViewById(R.id.team_tab_button));   // the search page; its row's join panel is tapped
        assertTrue(query.getWidth() > 300 * context.getResources().getDisplayMetrics().density && query.getHint().length() > 0);
        android.view.View found = search.getListView().getChildAt(0);   // a list row's height, its captain and rating each beside its word
        assertTrue(found.getHeight() <= 120 * context.getResources().getDisplayMetrics().density);
        android.view.View pager = clubs.findViewById(R.id.pager), screen = clubs.findViewById(R.id.generic_fragmentcontainer);   // the list reaches the page's foot
        int[] pagerAt = new int[2], screenAt = new int[2];
        pager.getLocationInWindow(pagerAt);
        screen.getLocationInWindow(screenAt);
        assertTrue(pagerAt[1] + pager.getHeight() >= screenAt[1] + screen.getHeight() - 16 * context.getResources().getDisplayMetrics().density);
        for (int id : new int[]{R.id.tv_pals_activity, R.id.iv_star_rating1}) assertTrue(wordBefore(found.findViewById(id)).matches("[A-Z][a-z ]+"));
        assertEquals("Cap", ((android.widget.TextView) found.findViewById(R.id.tv_pals_activity)).getText().toString());
        com.pelvador.ilife.ui.LauncherHost.tap(found.findViewById(R.id.ll_left_container));
        dialogOf(search, "DIALOG_ASK_JOIN").getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> server.commands.contains("join_team"));
        assertEquals("Striders", new TeamListTask(context, null).doInBackground().get(0).teamName);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void descriptionTypedAfterSwipingBackFromTheFriendsPageIsKept() throws Exception {
        signIn("cap.d@example.test", "Cap");
        FragmentActivity edit = clubCreatePage();
        // The captain opens the friends page with its button, swipes back to the info page and types the description there.
        androidx.viewpager.widget.ViewPager pages = edit.findViewById(R.id.view_pager);
        edit.findViewById(R.id.goto_friends_page).performClick();
        int[] at = new int[2];
        pages.getLocationInWindow(at);
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + i * 20L, i == 0 ? android.view.MotionEvent.ACTION_DOWN
                    : i == 10 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE, at[0] + 20 + i * 30, at[1] + pages.getHeight() / 2f, 0);
            edit.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(0, pages.getCurrentItem());
        edit.findViewById(R.id.ile_teaminfo_description_panel_id).performClick();
        android.app.AlertDialog input = dialogOf(shown(edit), "EDIT_TEAM_DESCRIPTION");
        ((android.widget.EditText) input.findViewById(R.id.inputDialogEditText)).setText("we run at dawn");
        input.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("we run at dawn", ((android.widget.TextView) edit.findViewById(R.id.ile_teaminfo_description_id)).getText().toString());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "de-rDE-w360dp-h640dp")
    public void distanceRuleTypedOnACommaDecimalPhoneShowsAgainWhenTheRulesAreReopened() throws Exception {
        signIn("cap.k@example.test", "Cap");
        FragmentActivity edit = clubCreatePage();
        // The captain ticks Distance in the rules dialog, types 5.5 (km) and 1 point, and confirms; then opens the rules again.
        edit.findViewById(R.id.ile_teaminfo_rule_panel_id).performClick();
        android.app.AlertDialog rules = dialogOf(shown(edit), "EDIT_TEAM_RULE");
        rules.findViewById(R.id.team_build_type_two_check).performClick();
        ((android.widget.EditText) rules.findViewById(R.id.team_two_edit_1)).setText("5.5");
        ((android.widget.EditText) rules.findViewById(R.id.team_two_edit_2)).setText("1");
        rules.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.ile_teaminfo_rule_panel_id).performClick();
        rules = dialogOf(shown(edit), "EDIT_TEAM_RULE");
        assertEquals("5.5", ((android.widget.EditText) rules.findViewById(R.id.team_two_edit_1)).getText().toString());
    }

    @Test
    public void notificationToggleOfTheThirdPartyPageIsSavedAndShownWhenReopened() throws Exception {
        // Its tick turns forwarding on (asking for notification access) and hides the pane over the list, whose
        // transition gives the touches back (Robolectric does not run it: its windows are not visible).
        FragmentActivity page = Robolectric.buildActivity(ThirdPartySettingsActivity.class).setup().get();
        page.findViewById(R.id.notify).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((android.widget.CheckBox) page.findViewById(R.id.notify)).isChecked());
        assertEquals(android.view.View.GONE, page.findViewById(R.id.content_layout).getVisibility());
        assertNotNull(((android.view.ViewGroup) page.findViewById(R.id.content_layout).getParent()).getLayoutTransition());
        // Opened again, it shows the setting on; its button turns it off.
        page = Robolectric.buildActivity(ThirdPartySettingsActivity.class).setup().get();
        assertTrue(((android.widget.CheckBox) page.findViewById(R.id.notify)).isChecked());
        page.findViewById(R.id.notify_button).performClick();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(page).getInt("MA_KEY_NOTIFICATIONS_ENABLE_SETTING", 1));
        assertEquals(android.view.View.VISIBLE, page.findViewById(R.id.content_layout).getVisibility());
    }

    /** The drawer's account page opens the account screen of the signed-in account. */
    private static org.robolectric.android.controller.ActivityController<MAAccountSettingActivity> accountScreen() {
        MainActivity main = com.pelvador.ilife.ui.LauncherHost.start();
        main.selectFunction(MainActivity.FUN_ACCOUNT);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_account_settings).performClick();
        return Robolectric.buildActivity(MAAccountSettingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void accountNameAndPhotoEditedOnTheAccountScreenReachTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        signIn("ed@example.test", "Ed");
        FragmentActivity host = accountScreen().get();
        AccountSettingFragment account = (AccountSettingFragment) shown(host);

        account.onInputConfirmed(0, "Eddie");
        await(() -> "Eddie".equals(FitnessPalsSettings.load(context).userName));

        // Photo: the camera, once the user allows it, takes the shot that goes to the crop step, whose output is uploaded as the icon.
        account.onSelectionItemChosen(0, 0, null);
        com.pelvador.ilife.ui.LauncherHost.answerPermissions(host, true);
        Intent camera = shadowOf(host).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(host).getNextStartedActivity();
        // The crop app writes the shared temp file (the host can't write through the provider's descriptor).
        java.io.File cropped = new java.io.File(context.getDir("temp", Context.MODE_PRIVATE),
                ((android.net.Uri) crop.getParcelableExtra("output")).getLastPathSegment());
        try (java.io.OutputStream out = new java.io.FileOutputStream(cropped)) {
            android.graphics.Bitmap.createBitmap(300, 300, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(host).receiveResult(crop, Activity.RESULT_OK, null);
        await(() -> FitnessPalsSettings.load(context).picUrl.startsWith("http://127.0.0.1"));

        org.json.JSONObject profile = UserApiRequest.login("ed@example.test", "secret12", null).send().getJson();
        assertEquals("Eddie", profile.getString("user_name"));
        assertEquals(FitnessPalsSettings.load(context).picUrl, profile.getString("user_icon_url"));

        // The diary and GPS sharing rows each show their words beside their box, and a tap on the words toggles the box.
        String[] words = {"(?i).*diary.*", "(?i).*GPS.*"};
        int[][] rows = {{R.id.button_switch_on_off_1, R.id.checkbox_switch_on_off_1}, {R.id.button_switch_on_off_2, R.id.checkbox_switch_on_off_2}};
        for (int i = 0; i < rows.length; i++) {
            android.widget.Button row = host.findViewById(rows[i][0]);
            android.widget.CheckBox box = host.findViewById(rows[i][1]);
            assertTrue(com.pelvador.ilife.ui.LauncherHost.shownWhole(row) && com.pelvador.ilife.ui.LauncherHost.shownWhole(box));
            assertTrue(row.getHeight() > 24 * context.getResources().getDisplayMetrics().density && row.getText().toString().matches(words[i]));
            int[] rowAt = new int[2], boxAt = new int[2];
            row.getLocationInWindow(rowAt);
            box.getLocationInWindow(boxAt);
            assertTrue(Math.abs(rowAt[1] + row.getHeight() / 2 - boxAt[1] - box.getHeight() / 2) < row.getHeight() / 2);
            boolean was = box.isChecked();
            com.pelvador.ilife.ui.LauncherHost.tap(row);
            assertEquals(!was, box.isChecked());
        }
        // GPS sharing is now on: the app runs the location service that shares the phone's place (its alarm reads the setting)
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(started -> com.pelvador.ilife.ui.LocService.class.getName().equals(started.getComponent().getClassName())));
    }

    @Test
    public void accountDeletedAsThePhoneTurnsIsDeletedOnceAndItsScreenCloses() throws Exception {
        signIn("del@example.test", "Del");
        org.robolectric.android.controller.ActivityController<MAAccountSettingActivity> page = accountScreen();
        page.get().findViewById(R.id.button_password).performClick();
        dialogOf(shown(page.get()), "DIALOG_MSG").getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        while (shown(page.get()).getChildFragmentManager().findFragmentByTag("DIALOG_FITNESS_PALS_REQUEST") == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        page.recreate();   // the phone turns while the wait dialog shows and the deletion is under way
        await(() -> page.get().isFinishing());
        assertEquals(1, server.commands.stream().filter("delete_account"::equals).count());
        assertNull(NetAccessToken.load());
    }

    @Test
    public void photoPickedFromTheGalleryGoesToTheCropStep() throws Exception {
        // FileProvider keeps the roots it read first, in the data folder of an earlier test of this JVM.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        signIn("gil@example.test", "Gil");
        FragmentActivity host = accountScreen().get();
        AccountSettingFragment account = (AccountSettingFragment) shown(host);

        // The photo picker's URI has no file path behind it: the picked URI itself goes to the crop step.
        account.onSelectionItemChosen(0, 1, null);
        com.pelvador.ilife.ui.LauncherHost.answerPermissions(host, true);
        Intent pick = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        android.net.Uri picked = android.net.Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000");
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(host).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
    }

    @Test
    public void facebookSignInFromThePalsPageComesBackCancelledAndAsksForTheTermsAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("MA_AGREE_TERM_OF_USED", true).commit();
        MainActivity main = com.pelvador.ilife.ui.LauncherHost.start();
        main.selectFunction(MainActivity.FUN_PALS);
        shadowOf(Looper.getMainLooper()).idle();
        LoginFragment login = (LoginFragment) palsContent(main);
        login.getView().findViewById(R.id.btn_fb).performClick();
        // The Facebook stand-in has no service: its login is cancelled, which LoginFragment takes as a declined sign-in.
        await(() -> !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("MA_AGREE_TERM_OF_USED", true));
        assertNull(NetAccessToken.load());
        assertTrue(palsContent(main) instanceof LoginFragment);
    }

    @Test
    public void googleSignInFromThePalsPageComesBackCancelledThenWithAnAccountThatSignsIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("MA_AGREE_TERM_OF_USED", true).commit();
        MainActivity main = com.pelvador.ilife.ui.LauncherHost.start();
        main.selectFunction(MainActivity.FUN_PALS);
        shadowOf(Looper.getMainLooper()).idle();
        LoginFragment login = (LoginFragment) palsContent(main);

        // The sign-in screen is started on MainActivity; its answer comes back there.
        login.getView().findViewById(R.id.btn_google).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus",
                new com.google.android.gms.common.api.Status(com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        await(() -> !prefs.getBoolean("MA_AGREE_TERM_OF_USED", true));
        assertNull(NetAccessToken.load());

        prefs.edit().putBoolean("MA_AGREE_TERM_OF_USED", true).commit();
        login.getView().findViewById(R.id.btn_google).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        signIn = shadowOf(main).getNextStartedActivityForResult();
        // The account as the sign-in screen hands it back (built by the library's own factory, as its storage reads one).
        com.google.android.gms.auth.api.signin.GoogleSignInAccount account = com.google.android.gms.auth.api.signin.GoogleSignInAccount.zaa(
                "g-1001", null, "gina@example.test", "Gina", null, null, null, System.currentTimeMillis() / 1000 + 3600, "g-1001", new java.util.HashSet<>());
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        await(() -> palsContent(main) instanceof PalsTabsFragment);
        assertEquals(3, FitnessPalsSettings.load(context).accountType);
        assertEquals("g-1001", FitnessPalsSettings.load(context).thirdPartyId);
        assertNotNull(NetAccessToken.load());
        assertTrue(com.pelvador.ilib.share.sns.SnsManager.getProvider(com.pelvador.ilib.share.sns.SnsType.GOOGLE).getClient().getSession().isLoggedIn());

        // She logs out on her profile (which signs her out of Google too); a second Google user signs in to an account of his own.
        long gina = NetAccessToken.load().getUserId();
        choosePalsOption(main, "Profile");
        FragmentActivity profile = Robolectric.buildActivity(FitnessPalsSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        profile.findViewById(R.id.btnLogout).performClick();
        await(profile::isFinishing);
        prefs.edit().putBoolean("MA_AGREE_TERM_OF_USED", true).commit();
        MainActivity other = com.pelvador.ilife.ui.LauncherHost.start();
        other.selectFunction(MainActivity.FUN_PALS);
        shadowOf(Looper.getMainLooper()).idle();
        palsContent(other).getView().findViewById(R.id.btn_google).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        signIn = shadowOf(other).getNextStartedActivityForResult();
        account = com.google.android.gms.auth.api.signin.GoogleSignInAccount.zaa(
                "g-1002", null, "gus@example.test", "Gus", null, null, null, System.currentTimeMillis() / 1000 + 3600, "g-1002", new java.util.HashSet<>());
        shadowOf(other).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        await(() -> palsContent(other) instanceof PalsTabsFragment);
        assertEquals("g-1002", FitnessPalsSettings.load(context).thirdPartyId);
        assertTrue(NetAccessToken.load().getUserId() != gina);
    }

    @Test
    public void memberPageFromAClubsRankingLoadsTheMembersStatsEachWithItsWord() throws Exception {
        signIn("ann.m@example.test", "Ann");   // Ann's phone: her club and a day of her steps
        long club = com.pelvador.ilib.net.v2.TeamApiRequest.createTeam(true, 0, "KR", "Striders", "we stride", new com.pelvador.ilib.net.v2.TeamApiRequest.RuleItem[]{
                new com.pelvador.ilib.net.v2.TeamApiRequest.RuleItem()}, null, null).send().getJson().getLong("teamid");
        long today = app.util.CommonUtils.getDayStartTimestamp(System.currentTimeMillis() / 1000);
        assertNull(UserApiRequest.uploadDailySummary(new org.json.JSONArray().put(new org.json.JSONObject().put("begin", today)
                .put("end", today + 3600).put("steps", 4321).put("distance", 3000).put("calories", 150000)), null).send().getError());
        signUp("mia.m@example.test", "secret12", "Mia");
        MainActivity first = com.pelvador.ilife.ui.LauncherHost.start();
        submitLogin(first, "mia.m@example.test", "secret12");
        await(() -> palsContent(first) instanceof PalsTabsFragment);
        assertNull(com.pelvador.ilib.net.v2.TeamApiRequest.joinTeam(club, null).send().getError());

        // Mia opens the club on her pals page's team tab; Ann's row of its ranking opens Ann's member page.
        MainActivity main = com.pelvador.ilife.ui.LauncherHost.start();
        FragmentActivity comp = openClubWithTwoRanked(main);
        ranking(comp).getListView().performItemClick(null, 0, 0);   // Ann, with the steps
        FragmentActivity member = Robolectric.buildActivity(QSportClubMemberDetailActivity.class, shadowOf(comp).getNextStartedActivity()).setup().get();
        java.util.function.IntFunction<String> text = id -> ((android.widget.TextView) member.findViewById(id)).getText().toString();
        await(() -> "4,321".equals(text.apply(R.id.txt_lifetime_points)));
        assertEquals("Ann", text.apply(R.id.txt_name));
        assertEquals("150", text.apply(R.id.txt_lifetime_kcal));
        assertEquals("1", text.apply(R.id.txt_rank));   // first among her friends
        // Each figure stands on a row that begins with its word.
        for (int id : new int[]{R.id.txt_latest_sync, R.id.txt_lifetime_points, R.id.txt_lifetime_kcal, R.id.txt_lifetime_km,
                R.id.txt_lifetime_aerobic, R.id.txt_q_score, R.id.txt_rank, R.id.txt_1st, R.id.txt_2nd, R.id.txt_3rd}) {
            android.widget.TextView word = (android.widget.TextView) ((android.view.ViewGroup) member.findViewById(id).getParent()).getChildAt(0);
            assertTrue(word.getId() != id && word.getText().length() > 1 && word.isShown());
        }
        assertEquals(main.getString(R.string.achievement_label_steps), ((android.widget.TextView) ((android.view.ViewGroup)
                member.findViewById(R.id.txt_lifetime_points).getParent()).getChildAt(0)).getText().toString());
    }

    @Test
    public void passwordChangedOnTheProfileIsTypedMaskedAndSignsIn() throws Exception {
        signUp("pat.p@example.test", "secret12", "Pat");
        MainActivity main = com.pelvador.ilife.ui.LauncherHost.start();
        submitLogin(main, "pat.p@example.test", "secret12");
        await(() -> palsContent(main) instanceof PalsTabsFragment);
        choosePalsOption(main, "Profile");
        FragmentActivity host = Robolectric.buildActivity(FitnessPalsSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        host.findViewById(R.id.btnChangePassword).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ((androidx.fragment.app.DialogFragment) shown(host)
                .getChildFragmentManager().findFragmentByTag("EDIT_PWD")).getDialog();
        for (int id : new int[]{R.id.edit_new_password, R.id.edit_confirm_password}) {
            android.widget.EditText entry = dialog.findViewById(id);
            entry.setText("newpass34");
            assertTrue(entry.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
            assertTrue(entry.getHint().length() > 0 && entry.getHeight() >= 48 * main.getResources().getDisplayMetrics().density);
        }
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> server.commands.contains("update_profile"));
        assertNull(UserApiRequest.login("pat.p@example.test", "newpass34", null).send().getError());
    }

    @Test
    public void meetPalsFindsThePhoneShakingAtTheSameTime() throws Exception {
        signUp("sue.s@example.test", "secret12", "Sue");
        assertNull(UserApiRequest.login("sue.s@example.test", "secret12", null).send().getError());
        com.pelvador.ilib.net.v2.ApiRequest sueShakes = UserApiRequest.startShake(10, 15, null);   // Sue's phone, sent below
        signUp("max.s@example.test", "secret12", "Max");
        MainActivity main = com.pelvador.ilife.ui.LauncherHost.start();
        submitLogin(main, "max.s@example.test", "secret12");
        await(() -> palsContent(main) instanceof PalsTabsFragment);
        choosePalsOption(main, "Friends");
        FragmentActivity manage = Robolectric.buildActivity(FriendManagementActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((PalsMenuFragment) shown(manage).getChildFragmentManager().findFragmentById(R.id.Container_LEFT)).getListView().performItemClick(null, 0, 0);   // Meet pals
        shadowOf(Looper.getMainLooper()).idle();
        shown(manage).getView().performClick();   // a tap searches as a shake does
        await(() -> server.commands.contains("start_shake"));
        assertNull(sueShakes.send().getError());
        Thread.sleep(10_000);   // the app ends its shake 10 s after it started it
        java.util.function.Supplier<PalsListFragment> met = () -> (PalsListFragment) shown(manage).getChildFragmentManager().findFragmentById(R.id.pals_list_layout);
        await(() -> server.commands.contains("end_shake") && met.get().getListAdapter().getCount() == 1);
        assertEquals("Sue", ((android.widget.TextView) met.get().getListAdapter().getView(0, null, met.get().getListView())
                .findViewById(R.id.name)).getText().toString());
    }
}
