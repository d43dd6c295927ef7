/*
 * Fetches the signed-in user's teams from the server page by page and brings the cached team list
 * and team logos in line with them. In doInBackground, the paging loop relies on each send having
 * let the callback set hasMore, nextAnchor and lastResult before the loop checks them. After a
 * clean run, cached and remote icon URLs are compared, outdated logos are deleted and changed
 * icons downloaded. The list is then reordered with the user's captained teams first, saved to
 * TeamInfoCache and passed with lastResult to the listener.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import app.util.CommonUtils;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.net.v2.TeamApiRequest;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamListTask extends AsyncTask<String, Void, ArrayList<QSportClubTeamInfo>> {

    private static String TAG = TeamListTask.class.getSimpleName();
    /**
     * Static, so shared by all instances; each run resets them after the login check.
     */
    private static boolean hasMore;
    private static int lastResult;
    private static int nextAnchor;
    private WeakReference<Context> contextRef;
    private TeamListCallback listener;

    public TeamListTask(Context context, TeamListCallback listener) {
        this.contextRef = new WeakReference<Context>(context);
        this.listener = listener;
    }

    /**
     * Downloads the icon to a temporary PNG, decodes it sampled to 256 by 256 with rotation
     * applied, and saves it as the team's logo. The temporary file is deleted whether or not
     * decoding worked, and any exception skips this icon only.
     */
    private void saveTeamIcon(final String iconUrl, final String teamId) {
        Context context = this.contextRef.get();
        if (context == null) {
            return;
        }
        try {
            URL url = new URL(iconUrl);
            InputStream is = url.openStream();
            String tempPath = PalsHelper.getTempFile(context, "png");
            boolean succeed = PalsHelper.copyStreamToFile(is, tempPath);
            if (succeed) {
                Bitmap bitmap = DeviceUtils.decodeSampledBitmapWithRotation(tempPath, 256, 256);
                if (bitmap != null) {
                    PalsHelper.saveTeamLogo(context, bitmap, teamId, false);
                }
            }
            File tempFile = new File(tempPath);
            if (tempFile.exists()) {
                tempFile.delete();
            }
        } catch (Exception e) {
            // Ignore.
        }
    }

    @Override
    protected ArrayList<QSportClubTeamInfo> doInBackground(String... strings) {

        final ArrayList<QSportClubTeamInfo> remoteList = new ArrayList<>();
        final Context context = this.contextRef.get();
        if (context == null) {
            return null;
        }
        FitnessPalsSettings settings = FitnessPalsSettings.load(context);
        // Without a login nothing is fetched and the listener gets null.
        if (!settings.isLoggedIn()) {
            return null;
        }
        if (isCancelled()) {
            return null;
        }
        hasMore = true;
        lastResult = 0;
        nextAnchor = 0;
        while (hasMore) {
            // Each pass requests from the anchor the previous page returned, starting at 0.
            ApiRequest request = TeamApiRequest.getMyTeamList(nextAnchor, 99999, new ApiRequest.ResponseCallback() {
                @Override
                public void onCompleted(ApiResponse response) {
                    if (isCancelled()) {
                        return;
                    }
                    ApiError error = response.getError();
                    // Error code 4 is read like a normal page. Any other error records the code,
                    // shows a toast when the Context is an Activity, and ends paging.
                    if (error != null && error.resultCode != 4) {
                        lastResult = error.resultCode;
                        if (!isCancelled()) {
                            if (context != null) {
                                final Context self = context;
                                if (self instanceof Activity) {
                                    Activity activity = (Activity) self;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((Activity) self).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Codes 6, 20 and 21 get their own messages; other
                                                    // codes get the generic network text with the code
                                                    // in brackets, for example 13. Having no connection
                                                    // overrides all of them.
                                                    String text = String.format("%s (%d)", self.getString(R.string.error_failure_network), lastResult);
                                                    if (lastResult == 6) {
                                                        text = self.getString(R.string.error_token_fail);
                                                    } else {
                                                        if (lastResult == 20) {
                                                            text = self.getString(R.string.error_unknown_token);
                                                        } else {
                                                            if (lastResult == 21) {
                                                                text = self.getString(R.string.error_not_logged_in);
                                                            }
                                                        }
                                                    }
                                                    if (!CommonUtils.isNetworkConnected(self)) {
                                                        text = self.getString(R.string.toast_network_unavailable);
                                                    }
                                                    Toast.makeText(self, text, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }
                        if (lastResult == 6) {
                            // Code 6 also clears the stored access token.
                            NetAccessToken.save(null);
                        }
                        return;
                    }
                    JSONObject root = response.getJson();
                    try {
                        long result = root.getLong("result");
                        nextAnchor = root.getInt("next_anchor");
                        // The page is skipped only when the result is neither 0 nor 4 and there is
                        // no next anchor. Example: result 0 with next_anchor 0 reads the page and
                        // stops, while result 4 or any nonzero anchor reads it and asks for
                        // another.
                        if (!(result != 0 && result != 4 && nextAnchor == 0)) {
                            JSONArray data = root.getJSONArray("data");
                            for (int i = 0; i < data.length(); ++i) {
                                if (isCancelled()) {
                                    return;
                                }
                                JSONObject obj = data.getJSONObject(i);
                                QSportClubTeamInfo clubInfo = QSportClubTeamInfo.fromJsonObject(obj);
                                if (clubInfo != null) {
                                    remoteList.add(clubInfo);
                                }
                            }
                            hasMore = result == 4 || nextAnchor != 0;
                            lastResult = (int) result;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Cleared before each send; the loop continues only if the callback sets it again.
            hasMore = false;
            if (request != null) {
                request.send();
            }
            if (isCancelled()) {
                return null;
            }
        }
        // Any nonzero final result returns null before the cache or logos are touched.
        if (lastResult != 0) {
            return null;
        }
        TeamInfoCache prefCache = TeamInfoCache.load(context);
        for (int i = 0; i < prefCache.size(); i++) {
            QSportClubTeamInfo t = prefCache.getTeam(i);
            // Teams whose logo file is gone have their cached URL cleared, so the URL check below
            // compares against the cleared value.
            if (!PalsHelper.hasTeamLogo(context, t.teamUid)) {
                t.iconUrl = "";
            }
        }
        ArrayList<QSportClubTeamInfo> changedList = new ArrayList<>();
        if (remoteList.size() > 0) {
            for (int i = 0; i < remoteList.size(); ++i) {
                QSportClubTeamInfo t = remoteList.get(i);
                QSportClubTeamInfo t_in_cache = prefCache.findTeam(t.teamUid);
                // New teams, and teams whose icon URL changed (ignoring case), lose their old logo
                // and are queued for download.
                if (t_in_cache == null || !t_in_cache.iconUrl.equalsIgnoreCase(t.iconUrl)) {
                    PalsHelper.deleteTeamLogo(context, t.teamUid);
                    changedList.add(t);
                }
            }
        }
        for (int j = 0; j < remoteList.size(); j++) {
            QSportClubTeamInfo t = remoteList.get(j);
            if (prefCache.findTeam(t.teamUid) == null) {
                PalsHelper.deleteTeamLogo(context, Long.valueOf(t.teamUid));
            }
        }

        // Downloads run one at a time, with a cancel check after each.
        for (int i = 0; i < changedList.size(); ++i) {
            QSportClubTeamInfo t = changedList.get(i);
            saveTeamIcon(t.iconUrl, t.teamUid);
            if (isCancelled()) {
                return null;
            }
        }
        ArrayList<QSportClubTeamInfo> finalList = new ArrayList<>();
        int cur = 0;
        for (int i = 0; i < remoteList.size(); i++) {
            QSportClubTeamInfo t = remoteList.get(i);
            // Captained teams go to the front in server order, and the rest follow. Example: A, B
            // (captain), C, D (captain) becomes B, D, A, C.
            if (settings.userId.equalsIgnoreCase(t.captainUid)) {
                finalList.add(cur, t);
                cur++;
            } else {
                finalList.add(finalList.size(), t);
            }
        }
        // The reordered list replaces the cached team list.
        TeamInfoCache.save(context, new TeamInfoCache(finalList));
        return finalList;
    }

    @Override
    protected void onPostExecute(ArrayList<QSportClubTeamInfo> result) {
        Context context = this.contextRef.get();
        // The listener is called in both branches with lastResult; a null list means the run
        // failed, the Context was gone or the user was not logged in.
        if (context == null || result == null) {
            if (this.listener != null) {
                this.listener.onResult(lastResult, result);
            }
            return;
        }
        if (this.listener != null) {
            this.listener.onResult(lastResult, result);
        }
    }

    public interface TeamListCallback {
        void onResult(int lastResult, ArrayList<QSportClubTeamInfo> result);
    }
}
