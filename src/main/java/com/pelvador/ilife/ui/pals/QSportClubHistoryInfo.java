package com.pelvador.ilife.ui.pals;

import java.util.ArrayList;

/** One period of a team's contest history: its time, the podium and this user's rank. */
public class QSportClubHistoryInfo {
    public long time;
    public int myRanking = 0;
    public ArrayList<QSportClubRankInfo> rankList = new ArrayList<>();
}
