/*
 * Shows the top three entries of today's friends leaderboard as stickers with each person's score,
 * and keeps them current while the fragment is resumed. onResume reloads the settings, registers a
 * status broadcast receiver and calls refresh. refresh first draws the leaderboard already stored
 * on the device, then starts a FriendSyncTask for today's time range. When that task reports back,
 * the stored leaderboard is drawn again if the fragment is still resumed. A status broadcast of 0
 * or 1 starts another sync. onPause unregisters the receiver, cancels the latest task and clears
 * the resumed flag.
 */
package com.pelvador.ilife.ui.dashboard;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.StatusReceiver;
import com.pelvador.ilife.ui.pals.FriendCache;
import com.pelvador.ilife.ui.pals.FriendItem;
import com.pelvador.ilife.ui.pals.FriendSyncTask;
import com.pelvador.ilife.ui.pals.LeaderboardEntry;
import com.pelvador.ilife.ui.pals.LeaderboardStore;
import com.pelvador.ilife.ui.pals.PalsHelper;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PalsRankingAltFragment extends Fragment {
    private static final String TAG = PalsRankingAltFragment.class.getSimpleName();

    /**
     * Non-null only while registered. registerTimeReceiver and unregisterTimeReceiver check it, so
     * the receiver is not registered twice or unregistered when it is absent.
     */
    private StatusReceiver timeReceiver;

    private View rootView;

    /**
     * The most recently started sync task. Its own callback sets it back to null, and onPause
     * cancels it if it is still set.
     */
    private FriendSyncTask rankingTask;

    /**
     * Settings loaded in onCreate and reloaded in each onResume. Its competitionType picks the
     * goal icon and the way scores are formatted.
     */
    private FitnessPalsSettings profile;

    private WorkoutFormatter distanceFormatter;

    /**
     * True from the end of onResume until onPause. The sync callback redraws only while it is set,
     * so a result that arrives after pausing leaves the views alone.
     */
    private boolean resumed;

    /**
     * The arguments bundle is left empty; everything shown comes from the stored settings and
     * leaderboard.
     */
    public static PalsRankingAltFragment newInstance() {
        PalsRankingAltFragment fragment = new PalsRankingAltFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Listens for StatusReceiver.ACTION in the default category at priority 100. A status of 0 or
     * 1 reloads the ranking; any other status is ignored.
     */
    private void registerTimeReceiver() {
        if (timeReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(StatusReceiver.ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);
            timeReceiver = new StatusReceiver(new StatusReceiver.StatusListener() {
                @Override
                public void onStatus(int st) {
                    if (st == 0 || st == 1) {
                        loadRanking();
                    }
                }
            });
            getActivity().registerReceiver(timeReceiver, filter);
        }
    }

    /**
     * Called from onPause. Clearing the field lets the next onResume register a new receiver.
     */
    private void unregisterTimeReceiver() {
        if (timeReceiver != null) {
            getActivity().unregisterReceiver(timeReceiver);
            timeReceiver = null;
        }
    }

    /**
     * Maps competitionType "steps", "distance" or "calories" to its large goal icon; any other
     * value falls back to the steps icon.
     */
    public int getGoalIconRes() {
        if (profile.competitionType.equals("steps")) {
            return R.drawable.ic_goal_totalsteps_big;
        } else if (profile.competitionType.equals("distance")) {
            return R.drawable.ic_goal_distance_big;
        } else if (profile.competitionType.equals("calories")) {
            return R.drawable.ic_goal_calories_big;
        }

        return R.drawable.ic_goal_totalsteps_big;
    }

    /**
     * Formats an entry's score for the current competition type. Steps are grouped with no
     * decimals, so 12345 becomes "12,345", and a steps value of -1 is shown as 0. Distance uses
     * the short form of WorkoutFormatter. Calories are divided by 1000 before grouping, so 2500000
     * shows as "2,500". An unknown type gives an empty string.
     */
    public String formatValue(LeaderboardEntry entry) {
        if (profile.competitionType.equals("steps")) {
            DecimalFormat formatter = new DecimalFormat("#,###,###");

            return formatter.format(entry.steps != -1 ? entry.steps : 0);
        } else if (profile.competitionType.equals("distance")) {
            return distanceFormatter.formatDistanceShort(entry.distance);
        } else if (profile.competitionType.equals("calories")) {
            DecimalFormat formatter = new DecimalFormat("#,###,###");

            return formatter.format(entry.calories / 1000);
        }

        return "";
    }

    /**
     * Draws the stored data at once and then starts a sync whose callback draws again. This order
     * puts something on screen before the network answers.
     */
    public void refresh() {
        updateTopFriends();
        loadRanking();
    }

    /**
     * Fills the podium from the leaderboard kept in local storage, not from the network.
     * loadRanking's sync calls back here once the store has been refreshed.
     */
    public void updateTopFriends() {
        FragmentActivity activity = getActivity();

        FriendCache friendsCache = FriendCache.load(activity);

        FitnessPalsSettings profile = FitnessPalsSettings.load(activity);

        final Date today[] = PalsHelper.getTodayRange();

        // The start of today is converted from milliseconds to Unix seconds, the same unit
        // loadRanking sends as "start".
        LeaderboardStore leaderboard = LeaderboardStore.loadLeaderboard(activity, today[0].getTime() / 1000, 0);

        ((TextView)rootView.findViewById(R.id.pals_empty)).setVisibility(leaderboard.size() > 0 ? View.INVISIBLE : View.VISIBLE);

        ((ViewGroup)rootView.findViewById(R.id.pals_top_friends)).setVisibility(leaderboard.size() > 0 ? View.VISIBLE : View.INVISIBLE);

        // With no entries, the empty message is visible and the podium group is hidden, and the
        // slot views keep whatever they held before.
        if (leaderboard.size() <= 0)
            return;

        // Orders the entries by the competition type before the first three are read.
        leaderboard.setSortKey(profile.competitionType);

        // count decides which slots are filled. Slots past it are hidden with GONE, so with two
        // entries the third sticker and status disappear.
        int count = leaderboard.size();

        // 1st
        if (count >= 1) {
            LeaderboardEntry entry = leaderboard.getEntry(0);

            // An entry is drawn only if its uid is in the friend cache or belongs to the current
            // user. For anyone else the slot keeps its previous sticker and text.
            FriendItem frienditem = friendsCache.findById(entry.uid);

            // The current user is not in the friend cache, so a FriendItem is built from the
            // settings to show the user's own sticker and score. The match compares strings: a
            // userId of "42" matches uid 42.
            if (frienditem == null && profile.userId.equals(String.valueOf(entry.uid))) {
                if (profile.userId.equals(String.valueOf(entry.uid))) {
                    frienditem = new FriendItem();
                    frienditem.userId = Long.valueOf(profile.userId);
                    frienditem.gender = profile.gender;
                    frienditem.userName = profile.userName;
                }
            }

            if (frienditem != null) {
                // The sticker is looked up by the entry's uid, with the friend's gender passed
                // along.
                Bitmap sticker = PalsHelper.loadStickerBitmap(activity, entry.uid, frienditem.gender);

                ImageView userSticker = (ImageView)rootView.findViewById(R.id.pals_sticker1);
                userSticker.setImageBitmap(sticker);
                userSticker.setVisibility(View.VISIBLE);

                TextView userStatus = (TextView)rootView.findViewById(R.id.pals_status1);
                userStatus.setVisibility(View.VISIBLE);
                userStatus.setText(formatValue(entry));
            }
        } else {
            ((ImageView)rootView.findViewById(R.id.pals_sticker1)).setVisibility(View.GONE);
            ((TextView)rootView.findViewById(R.id.pals_status1)).setVisibility(View.GONE);
        }

        // 2nd
        if (count >= 2) {
            // Second place uses the same lookup as first place and fills the second sticker and
            // status.
            LeaderboardEntry entry = leaderboard.getEntry(1);

            FriendItem frienditem = friendsCache.findById(entry.uid);

            if (frienditem == null && profile.userId.equals(String.valueOf(entry.uid))) {
                frienditem = new FriendItem();
                frienditem.userId = Long.valueOf(profile.userId);
                frienditem.gender = profile.gender;
                frienditem.userName = profile.userName;
            }

            if (frienditem != null) {
                Bitmap sticker = PalsHelper.loadStickerBitmap(activity, entry.uid, frienditem.gender);

                ImageView userSticker = (ImageView)rootView.findViewById(R.id.pals_sticker2);
                userSticker.setImageBitmap(sticker);
                userSticker.setVisibility(View.VISIBLE);

                TextView userStatus = (TextView)rootView.findViewById(R.id.pals_status2);
                userStatus.setVisibility(View.VISIBLE);
                userStatus.setText(formatValue(entry));
            }
        } else {
            ((ImageView)rootView.findViewById(R.id.pals_sticker2)).setVisibility(View.GONE);
            ((TextView)rootView.findViewById(R.id.pals_status2)).setVisibility(View.GONE);
        }

        // 3rd
        if (count >= 3) {
            // Third place follows the same steps and fills the last slot.
            LeaderboardEntry entry = leaderboard.getEntry(2);

            FriendItem frienditem = friendsCache.findById(entry.uid);

            if (frienditem == null && profile.userId.equals(String.valueOf(entry.uid))) {
                frienditem = new FriendItem();
                frienditem.userId = Long.valueOf(profile.userId);
                frienditem.gender = profile.gender;
                frienditem.userName = profile.userName;
            }

            if (frienditem != null) {
                Bitmap sticker = PalsHelper.loadStickerBitmap(activity, entry.uid, frienditem.gender);

                ImageView userSticker = (ImageView)rootView.findViewById(R.id.pals_sticker3);
                userSticker.setImageBitmap(sticker);
                userSticker.setVisibility(View.VISIBLE);

                TextView userStatus = (TextView)rootView.findViewById(R.id.pals_status3);
                userStatus.setVisibility(View.VISIBLE);
                userStatus.setText(formatValue(entry));
            }
        } else {
            ((ImageView)rootView.findViewById(R.id.pals_sticker3)).setVisibility(View.GONE);
            ((TextView)rootView.findViewById(R.id.pals_status3)).setVisibility(View.GONE);
        }
    }

    /**
     * Starts a FriendSyncTask for today. The callback redraws from the local store through
     * updateTopFriends and does not use the LeaderboardStore handed to it.
     */
    public void loadRanking() {
        List<ImageView> stickers = new ArrayList();
        stickers.add((ImageView)rootView.findViewById(R.id.pals_sticker1));
        stickers.add((ImageView)rootView.findViewById(R.id.pals_sticker2));
        stickers.add((ImageView)rootView.findViewById(R.id.pals_sticker3));
        List<TextView> statuses = new ArrayList();
        statuses.add((TextView)rootView.findViewById(R.id.pals_status1));
        statuses.add((TextView)rootView.findViewById(R.id.pals_status2));
        statuses.add((TextView)rootView.findViewById(R.id.pals_status3));

        // Index 0 is the start of today's range and index 1 is its end.
        final Date today[] = PalsHelper.getTodayRange();

        // Each call replaces rankingTask, so onPause can cancel only the task started most
        // recently.
        rankingTask = new FriendSyncTask(getActivity(), new FriendSyncTask.SyncListener() {
            @Override
            public void onResult(int result, LeaderboardStore leaderboards) {
                // Clearing the field marks the sync as finished, so onPause has nothing left to
                // cancel.
                rankingTask = null;

                if (resumed) {
                    updateTopFriends();
                }
            }
        });

        // Request body: factor from PalsHelper.getStatType, today's start and end in Unix seconds,
        // and type 0.
        JSONObject obj = new JSONObject();
        try {
            obj.put("factor", PalsHelper.getStatType(getActivity()));
            obj.put("start", today[0].getTime() / 1000);
            obj.put("end", today[1].getTime() / 1000);
            obj.put("type", 0);

        } catch (JSONException e) {
            // If a put fails, the stack trace is printed and the request is still sent with the
            // keys set so far.
            e.printStackTrace();
        }

        // From API 11 on, the task runs on the shared thread pool so it does not queue behind
        // other AsyncTasks on the serial default executor. Older versions fall back to execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            rankingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, obj.toString());
        } else {
            rankingTask.execute(obj.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded here because onCreateView needs competitionType to choose the goal icon.
        profile = FitnessPalsSettings.load(getActivity());

        distanceFormatter = new WorkoutFormatter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        rootView = inflater.inflate(R.layout.fragment_pals_ranking_alt, container, false);

        ImageView goalIcon = (ImageView)rootView.findViewById(R.id.pals_goal);
        // The icon is chosen once per view creation, from the settings held at that moment.
        goalIcon.setImageResource(getGoalIconRes());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The receiver is removed first, so no status broadcast can start a new sync after
        // pausing.
        unregisterTimeReceiver();

        if (rankingTask != null) {
            // Passing true allows the running task's thread to be interrupted.
            rankingTask.cancel(true);
        }

        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The settings are reloaded before refresh, so a changed competition type is used for
        // sorting and formatting.
        profile = FitnessPalsSettings.load(getActivity());

        registerTimeReceiver();

        refresh();

        // The flag is set only after refresh has started the sync.
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
