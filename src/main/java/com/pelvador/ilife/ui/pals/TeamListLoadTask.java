package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.net.v2.TeamApiRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches the clubs by name and region (search_team), one page from an anchor. Its arguments are
 * {keyword, region, anchor}; the callback gets the result code and the page (null on failure).
 */
public class TeamListLoadTask extends AsyncTask<String, Void, TeamListLoadTask.TeamListResult> {
    private static final int PAGE_SIZE = 20;

    public interface TeamListCallback {
        void onResult(int errorCode, TeamListResult result);
    }

    public static class TeamListResult {
        public ArrayList<QSportClubTeamInfo> teams = new ArrayList<>();
        public int total;
        public int nextAnchor;
    }

    private final WeakReference<Context> contextRef;
    private final TeamListCallback callback;
    private int errorCode;

    public TeamListLoadTask(Context context, TeamListCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
    }

    @Override
    protected TeamListResult doInBackground(String... args) {
        if (contextRef.get() == null) return null;
        final TeamListResult result = new TeamListResult();
        ApiRequest request = TeamApiRequest.searchTeam(args[0], args[1], Long.parseLong(args[2]), PAGE_SIZE, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                ApiError error = response.getError();
                // result 4 only says that more pages follow
                if (error != null && error.resultCode != 4) {
                    errorCode = error.resultCode;
                    return;
                }
                JSONObject json = response.getJson();
                result.nextAnchor = json.optInt("next_anchor");
                JSONArray data = json.optJSONArray("data");
                for (int i = 0; data != null && i < data.length(); i++) {
                    QSportClubTeamInfo team = QSportClubTeamInfo.fromJsonObject(data.optJSONObject(i));
                    if (team != null) result.teams.add(team);
                }
                result.total = json.optInt("total", result.teams.size());
            }
        });
        if (request == null) {
            errorCode = -1;
            return null;
        }
        request.send();
        return errorCode == 0 ? result : null;
    }

    @Override
    protected void onPostExecute(TeamListResult result) {
        if (callback != null) callback.onResult(errorCode, result);
    }
}
