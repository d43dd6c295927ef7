package com.pelvador.ilife.ui.pals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.pelvador.host.CloudServer;
import com.pelvador.ilib.net.v2.TeamApiRequest;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Clubs and teams of the pals screens against the local cloud server. */
@RunWith(RobolectricTestRunner.class)
public class PalsCloudTest {
    private static CloudServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = CloudServer.startWhenFree();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void openClubIsFoundJoinedAndCachedWithItsCaptain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long captain = PalsScreensTest.signIn("captain@example.test", "Cap");
        TeamApiRequest.RuleItem rule = new TeamApiRequest.RuleItem();
        rule.amount = 10000;
        rule.qpoint = 1;
        rule.base = -1;
        long teamId = TeamApiRequest.createTeam(true, 32400, "KR", "Runners", "we run", new TeamApiRequest.RuleItem[]{rule}, null, null)
                .send().getJson().getLong("teamid");

        PalsScreensTest.signIn("joiner@example.test", "Joe");
        TeamListLoadTask.TeamListResult found = new TeamListLoadTask(context, null).doInBackground("runn", "KR", "0");
        assertNotNull(found);
        assertEquals(1, found.teams.size());
        QSportClubTeamInfo club = found.teams.get(0);
        assertEquals(String.valueOf(teamId), club.teamUid);
        assertEquals(QSportClubTeamInfo.PRIVACY_OPEN, club.privacy);
        assertEquals(10000, club.rules.get(0).criteria);
        assertEquals(0, new TeamListLoadTask(context, null).doInBackground("nobody", "KR", "0").teams.size());

        assertNull(TeamApiRequest.joinTeam(Long.valueOf(club.teamUid), null).send().getError());
        ArrayList<QSportClubTeamInfo> mine = new TeamListTask(context, null).doInBackground();
        assertEquals(1, mine.size());
        assertEquals(String.valueOf(captain), mine.get(0).captainUid);
        assertEquals(1, mine.get(0).memberCount);
        assertEquals("Runners", TeamInfoCache.findTeamById(context, club.teamUid).teamName);
    }
}
