/*
 * Fetches a team's contest history page by page through TeamApiRequest and returns the parsed
 * rounds, each with its ranking, to a listener. doInBackground parses five string parameters and
 * checks the login, then loops sending requests; the response callback parses each page into the
 * one HistoryResult and decides through hasMore whether another request follows. Paging state,
 * total and the last status code live in static fields, so every instance of the task shares them.
 * Errors show a toast on the Activity's UI thread, and status 6 also clears the saved access
 * token.
 */
package com.pelvador.ilife.ui.pals;

import com.pelvador.ilife.R;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.net.v2.TeamApiRequest;

import app.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankHistoryTask extends AsyncTask<String, Void, RankHistoryTask.HistoryResult> {
    private static String TAG = RankHistoryTask.class.getSimpleName();
    private WeakReference<Context> contextRef;
    private ResultListener          listener;
    private FitnessPalsSettings     session;

    /**
     * Set true by a page that reports status 4 or a nonzero next_anchor; cleared before each send.
     */
    private static boolean hasMore;
    /**
     * Anchor sent with the next request; starts at the caller's anchor and becomes 0 when a page
     * has no next_anchor.
     */
    private static int nextAnchor = 0;
    /**
     * Last result or error code seen, passed to the listener; reset to 0 at the start of each run.
     */
    private static int lastStatus = 0;

    public  static int pageSize;

    /**
     * Accumulates rounds from every page fetched in one run; total and nextAnchor hold the values
     * from the latest page that carried them.
     */
    public static class HistoryResult
    {
        public int total;
        public ArrayList<QSportClubHistoryInfo> items;
        public int nextAnchor;

        public HistoryResult() {
            items = new ArrayList<QSportClubHistoryInfo>();
            nextAnchor = 0;
        }
    }

    public interface ResultListener
    {
        // the last_status indicating the error category.
        public void onResult(int last_status, HistoryResult result);
    }

    /**
     * Last total reported by a page, shared across tasks.
     */
    private static int total;

    static
    {
        pageSize = 2;
    }

    public RankHistoryTask(Context context, ResultListener listener) {
        this.contextRef = new WeakReference<Context>(context);
        this.listener = listener;
        // Settings are read once at construction; their userId marks the user's own rank in each
        // round.
        this.session = FitnessPalsSettings.load(context);
    }

    @Override
    protected HistoryResult doInBackground(String... params) {
        // Params must come in the order uid, teamId, queryType, anchor, start; missing entries
        // throw ArrayIndexOutOfBoundsException and non-numeric ones NumberFormatException.
        long uid = Long.valueOf(params[0]);
        // Parsed as an int and widened to long, so a teamId beyond int range throws.
        long teamId = Integer.valueOf(params[1]);
        int queryType = Integer.valueOf(params[2]);
        int anchor  = Integer.valueOf(params[3]);
        int start = Integer.valueOf(params[4]);
        HistoryResult result = new HistoryResult();

        // Checks login validity.
        final Context activityContext = contextRef.get();
        if (activityContext == null)
            return null;
        else {
            FitnessPalsSettings settings = FitnessPalsSettings.load(activityContext);
            if (!settings.isLoggedIn()) {
                return null;
            }
        }
        // Cancellation before the first request returns null without sending anything.
        if (isCancelled()) {
            return null;
        }

        // If more than one page,
        // Repeats requesting pages by the anchor.
        hasMore = true;
        lastStatus = 0;
        nextAnchor = anchor;

        while (hasMore) {
            ApiRequest request;

            request = TeamApiRequest.getContestHistory(uid,
                    teamId,
                    queryType,
                    start,
                    nextAnchor,
                    10,
                    new ApiRequest.ResponseCallback() {
                        @Override
                        public void onCompleted(final ApiResponse response) {
                            ApiError error = response.getError();
                            // Result code 4 is not handled as an error; any other error code ends
                            // this page without parsing and leaves hasMore false, so the loop
                            // stops.
                            if (error != null && error.resultCode != 4) {
                                lastStatus = error.resultCode;
                                if (!isCancelled()) {
                                    if (activityContext != null && activityContext instanceof Activity) {
                                        ((Activity) activityContext).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((Activity) activityContext).runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        // Default text is the pairing_failed string with the
                                                        // code in parentheses, for example code 9 gives that
                                                        // string followed by (9).
                                                        String errMessage = String.format("%s (%d)", activityContext.getString(R.string.pairing_failed), lastStatus);
                                                        // Picks a specific message for known error codes.
                                                        switch (lastStatus) {
                                                            case 6:
                                                                errMessage = activityContext.getString(R.string.sign_in_expired);
                                                                break;
                                                            case 20:
                                                                errMessage = activityContext.getString(R.string.complete_profile_first);
                                                                break;
                                                            case 21:
                                                                errMessage = activityContext.getString(R.string.facebook_profile_unverified);
                                                                break;
                                                        }
                                                        // No network connection overrides any code-specific
                                                        // message.
                                                        if (!CommonUtils.isNetworkConnected(activityContext)) {
                                                            errMessage = activityContext.getString(R.string.no_network_street_names);
                                                        }
                                                        Toast.makeText(activityContext, errMessage, Toast.LENGTH_LONG).show();

                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                                if (lastStatus == 6)
                                {
                                    // Code 6 clears the stored access token even when the task was
                                    // cancelled or the context is not an Activity.
                                    NetAccessToken.save(null);
                                }

                                return;
                            }
                            JSONObject json = response.getJson();
                            try
                            {
                                // Gets result value.
                                long v = json.getLong("result");
                                // A missing next_anchor sets the anchor to 0, which ends paging
                                // unless the result is 4.
                                if(json.has("next_anchor")) {
                                    nextAnchor = json.getInt("next_anchor");
                                    result.nextAnchor = nextAnchor;
                                } else {
                                    nextAnchor = 0;
                                    result.nextAnchor = 0;
                                }
                                if(json.has("total")) {
                                    total = json.getInt("total");
                                    result.total = total;
                                }
                                // Any other result code with no further anchor stops here, so no
                                // rounds, hasMore or lastStatus are taken from this page.
                                if (v != 0 && v != 4 && nextAnchor == 0) {
                                    return;
                                }

                                JSONArray array = json.getJSONArray("data");
                                for (int i = 0 ; i < array.length() ; i++) {
                                    // Cancellation mid-page stops parsing and leaves hasMore
                                    // false; rounds already added stay in the result.
                                    if (isCancelled()) {
                                        return;
                                    }

                                    JSONObject data = array.getJSONObject(i);

                                    QSportClubHistoryInfo info = new QSportClubHistoryInfo();
                                    // Server time shifted by the local timezone offset from
                                    // PalsHelper.
                                    info.time = data.getLong("time") - PalsHelper.getTimezoneOffsetSeconds();
                                    JSONArray rankArray = data.getJSONArray("ranking");

                                    if(rankArray == null)
                                        continue;

                                    int rankingCount = rankArray.length();

                                    // Adds to result.
                                    for (int j = 0; j < rankingCount; j++) {
                                        QSportClubRankInfo rank = QSportClubRankInfo.fromJson(rankArray.getJSONObject(j));
                                        if(rank != null)
                                            info.rankList.add(rank);
                                    }
                                    // Sorts with rankComparator before looking up the user's rank
                                    // and before the top-three pass.
                                    Collections.sort(info.rankList, rankComparator);
                                    for(int j = 0; j < info.rankList.size(); j++) {
                                        QSportClubRankInfo tmp = info.rankList.get(j);
                                        // myRanking takes the rank of the first entry whose uid
                                        // equals the session user id ignoring case; it keeps its
                                        // default when the user is absent.
                                        if(tmp.uid.equalsIgnoreCase(session.userId)) {
                                            info.myRanking = tmp.rank;
                                            break;
                                        }
                                    }
                                    ArrayList<QSportClubRankInfo> sortedRankList = new ArrayList<QSportClubRankInfo>();
                                    // Rebuilds the list with only ranks 1 to 3, rank 1 first:
                                    // inserting each match at the front for k = 3 down to 1 turns
                                    // ranks [1, 2a, 2b, 3, 5] into [1, 2b, 2a, 3], dropping rank 5
                                    // and reversing entries that share a rank.
                                    for(int k = 3; k >= 1; k--) {
                                        for(int j = 0; j < info.rankList.size(); j++) {
                                            QSportClubRankInfo tmp = info.rankList.get(j);
                                            if(tmp.rank == k) {
                                                sortedRankList.add(0, tmp);
                                            }
                                        }
                                    }
                                    info.rankList = sortedRankList;

                                    result.items.add(info);
                                }

                                // Indicates whether parsing more pages.
                                hasMore = (v == 4 || nextAnchor != 0);
                                // Stores the page's result code so the listener sees it, for
                                // example 4 when more pages follow.
                                lastStatus = (int)v;
                            } catch (JSONException e)
                            {
                                // A malformed page is only logged; hasMore stays false, so no
                                // further page is requested.
                                e.printStackTrace();
                            }
                        }
                    });
            // Cleared before sending; the loop repeats only if the response callback sets it back
            // to true before the condition is checked again.
            hasMore = false;
            if (request != null) {
                request.send();
            }

            // A cancel during a request returns null, discarding any rounds already gathered.
            if (isCancelled())
                return null;
        }

        return result;
    }

    @Override
    protected void onPostExecute(HistoryResult eventInfo) {
        final Context activityContext = contextRef.get();
        // Both branches notify the listener with lastStatus; the result is null when the context
        // was gone or the user was not logged in.
        if (activityContext == null || eventInfo == null || eventInfo.items == null) {
            if(listener != null)
                listener.onResult(lastStatus, eventInfo);
            return;
        }
        if(listener != null)
            listener.onResult(lastStatus, eventInfo);

    }
    /**
     * Orders entries by comparing the decimal text of their ranks with a Collator for the default
     * locale.
     */
    public static final Comparator<QSportClubRankInfo> rankComparator = new Comparator<QSportClubRankInfo>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(QSportClubRankInfo arg0, QSportClubRankInfo arg1) {
            return collator.compare(String.valueOf(arg0.rank), String.valueOf(arg1.rank));
        }
    };
}
