/*
 * Runs a team friend search through TeamApiRequest.searchFriends in the background and hands the
 * parsed page to a SearchResultCallback. doInBackground reads four string parameters and builds
 * the request with a response callback. That callback either shows an error toast or fills a
 * SearchResult from the JSON. doInBackground then sends the request, and onPostExecute passes the
 * result and the last result code to the caller's callback. The result code, paging anchor, total
 * and repeat flag live in static fields, so all instances of the task share them.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendSearchTask extends AsyncTask<String, Void, FriendSearchTask.SearchResult> {
  private static String TAG = FriendSearchTask.class.getSimpleName();

  /**
   * One page of results: items holds the rows that parsed, total is the server's "total", and
   * nextAnchor is the server's "next_anchor", which stays 0 when the response has none.
   */
  public static class SearchResult {
    public ArrayList<QSportClubRankInfo> items = new ArrayList<>();
    public int total;
    public int nextAnchor = 0;
  }

  public static int MODE_FIRST = 0x1;
  public static int MODE_NEXT = 0x2;

  /**
   * Static, so shared by every task. Set true at the start of a request and cleared before send;
   * after a successful response it holds the repeat flag computed in the callback.
   */
  private static boolean requesting;
  /**
   * Static code reported to the callback: the error code on failure, the JSON "result" on a parsed
   * page, and otherwise the 0 set at the start of the request.
   */
  private static int lastResultCode;

  /**
   * Static copies of next_anchor and total. Only nextAnchorValue is reset per request, so a
   * response without "total" leaves totalValue from an earlier search.
   */
  private static int nextAnchorValue;
  private static int totalValue;

  /**
   * A weak reference lets the Activity be collected while the request runs; a cleared reference
   * makes doInBackground return null.
   */
  private WeakReference<Context> contextRef;
  private SearchResultCallback callback;

  public interface SearchResultCallback {
    void onSearchResult(int resultCode, SearchResult result);
  }

  public FriendSearchTask(Context context, SearchResultCallback callback) {
    this.contextRef = new WeakReference<>(context);
    this.callback = callback;
  }

  /**
   * The parameters are, in order: own user id, team id, start anchor and mode, each as a decimal
   * string. A string that doesn't parse throws NumberFormatException.
   */
  @Override
  protected SearchResult doInBackground(String... params) {
    long self_id = Long.valueOf(params[0]);
    long team_id = Integer.valueOf(params[1]);
    int start = Integer.valueOf(params[2]);
    int mode = Integer.valueOf(params[3]);
    SearchResult result = new SearchResult();
    final Context context = contextRef.get();
    // A null return reaches onPostExecute as a null result, with lastResultCode left unchanged.
    if (context == null) {
      return null;
    }
    FitnessPalsSettings settings = FitnessPalsSettings.load(context);
    if (!settings.isLoggedIn()) {
      return null;
    }

    ApiRequest req = null;

    if( isCancelled() ) {
      return null;
    }
    requesting = true;
    lastResultCode = 0;
    // Resets the anchor. If the response has no next_anchor, 0 is
    // returned as the anchor.
    nextAnchorValue = 0;
    // The response callback fills the local result, so the request must be built before send() and
    // the result read after it.
    req = TeamApiRequest.searchFriends(self_id, team_id, start, mode, 10,new ApiRequest.ResponseCallback() {
      @Override
      public void onCompleted(ApiResponse response) {
        ApiError error = response.getError();
        // Result code 4 is handled as a regular response below
        if (error != null && error.resultCode != 4) {
          // The error code is stored before the toast is posted, because the toast text reads the
          // static field.
          lastResultCode = error.resultCode;

          if (!isCancelled() && context != null && context instanceof Activity) {
            ((Activity) context).runOnUiThread( new Runnable() {
              @Override
              public void run() {
                ((Activity)context).runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    // Example: code 13 gives the generic connection-failure text followed by
                    // "(13)". Codes 6, 20 and 21 replace it with a fixed message, and having no
                    // network replaces any of them.
                    String theText = String.format("%s (%d)", context.getString(R.string.sys_error_server_connection_failure), lastResultCode);
                    switch(lastResultCode){
                      case 6:
                        theText = context.getString(R.string.sys_error_web_api_exec);
                        break;
                      case 20:
                        theText = context.getString(R.string.error_web_api_exec);
                        break;
                      case 21:
                        theText = context.getString(R.string.sys_error_web_api_deny);
                        break;
                    }
                    if( !CommonUtils.isNetworkConnected(context) ) {
                      theText = context.getString(R.string.sys_error_no_server_connection);
                    }
                    Toast.makeText(context, theText, Toast.LENGTH_LONG).show();
                  }
                });
              }
            });
          }

          // Code 6 also clears the saved access token.
          if (lastResultCode == 6) {
            NetAccessToken.save(null);
          }
          return;
        }
        JSONObject json = response.getJson();
        try {
          long ret = json.getLong("result");
          if (json.has("next_anchor")) {
            nextAnchorValue = json.getInt("next_anchor");
            result.nextAnchor = nextAnchorValue;
          }
          if( json.has("total") ) {
            totalValue = json.getInt("total");
            result.total = totalValue;
          }
          // Rows are parsed only for result 0 or 4, or when an anchor came back. Example: result 7
          // with no next_anchor adds no items and leaves lastResultCode at 0.
          if (ret == 0 || ret == 4 || nextAnchorValue != 0) {
            JSONArray arr = json.getJSONArray("data");
            boolean repeat = false;
            for (int i = 0; i < arr.length(); ++i) {
              if( isCancelled() ) {
                return;
              }
              JSONObject friendobj = arr.getJSONObject(i);
              QSportClubRankInfo freindInfo = QSportClubRankInfo.fromJson(friendobj);
              // A row that fromJson can't turn into an object is skipped rather than added as
              // null.
              if( freindInfo != null ) {
                result.items.add(freindInfo);
              }
            }
            // repeat is true when the server returned 4 or a non-zero anchor, meaning more pages
            // can be requested.
            repeat = (ret == 4) || nextAnchorValue != 0;

            requesting = repeat;
            lastResultCode = (int) ret;
          }
        } catch (JSONException e2) {
          e2.printStackTrace();
        }
      }});
    requesting = false;
    if (req != null) {
      req.send();
    }
    if( isCancelled() ) {
      return null;
    }
    // The page fields are overwritten with the static values, which may come from an earlier
    // request when this response lacked them.
    result.nextAnchor = nextAnchorValue;
    result.total = totalValue;
    return result;
  }

  /**
   * Both branches hand the same code and result to the callback. The result is null when the
   * context was gone or the user was not logged in.
   */
  @Override
  protected void onPostExecute(SearchResult result) {
    Context context = contextRef.get();
    if (context != null && result != null && result.items != null) {
      if (callback != null) {
        callback.onSearchResult(lastResultCode, result);
      }
    } else {
      if (callback != null) {
        callback.onSearchResult(lastResultCode, result);
      }
    }
  }
}
