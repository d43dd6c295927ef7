/*
 * Shows the top three entries of today's friends leaderboard as stickers with their scores,
 * inflated from the fragment_pals_ranking layout. onResume reloads the settings, registers a
 * status broadcast receiver and calls refresh. refresh draws the leaderboard stored on the device
 * right away, then starts a FriendSyncTask whose callback draws it again while the fragment is
 * resumed. A status broadcast of 0 or 1 triggers another sync. onPause unregisters the receiver,
 * cancels the latest task and clears the resumed flag.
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

public class PalsRankingFragment extends Fragment {
    private static final String TAG = PalsRankingFragment.class.getSimpleName();

    /**
     * Null whenever the receiver is not registered. Both register and unregister test it, so
     * neither call is made twice.
     */
    private StatusReceiver timeReceiver;

    private View rootView;

    /**
     * The latest sync task. Its callback resets it to null, and onPause cancels it if it is still
     * running.
     */
    private FriendSyncTask rankingTask;

    /**
     * Settings reloaded on every onResume. competitionType drives the goal icon and the score
     * format.
     */
    private FitnessPalsSettings profile;

    private WorkoutFormatter distanceFormatter;

    /**
     * Set at the end of onResume and cleared in onPause. A sync result that arrives while it is
     * false does not touch the views.
     */
    private boolean resumed;

    /**
     * Creates the fragment with an empty arguments bundle; its data comes from the stored settings
     * and leaderboard.
     */
    public static PalsRankingFragment newInstance() {
        PalsRankingFragment fragment = new PalsRankingFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Receives StatusReceiver.ACTION in the default category at priority 100. Only status 0 or 1
     * reloads the ranking.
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
     * Runs in onPause. Resetting the field allows onResume to register again later.
     */
    private void unregisterTimeReceiver() {
        if (timeReceiver != null) {
            getActivity().unregisterReceiver(timeReceiver);
            timeReceiver = null;
        }
    }

    /**
     * "steps", "distance" and "calories" each have their own large goal icon. Any other
     * competition type gets the steps icon.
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
     * Turns an entry's score into text for the current competition type. Steps use digit grouping,
     * so 12345 becomes "12,345", and -1 is displayed as 0. Distance uses WorkoutFormatter's short
     * form. Calories are divided by 1000 first, so 2500000 becomes "2,500". Unknown types yield
     * "".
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
     * Shows the locally stored data first, then asks the server for fresh data; the sync callback
     * redraws once it finishes.
     */
    public void refresh() {
        updateTopFriends();
        loadRanking();
    }

    /**
     * Draws up to three podium slots from the leaderboard saved on the device. It runs directly
     * from refresh and again from the sync callback after new data has been stored.
     */
    public void updateTopFriends() {
        FragmentActivity activity = getActivity();

        FriendCache friendsCache = FriendCache.load(activity);

        FitnessPalsSettings profile = FitnessPalsSettings.load(activity);

        final Date today[] = PalsHelper.getTodayRange();

        // The start of the day is turned into Unix seconds, the same unit loadRanking sends as
        // "start".
        LeaderboardStore leaderboard = LeaderboardStore.loadLeaderboard(activity, today[0].getTime() / 1000, 0);

        ((TextView)rootView.findViewById(R.id.pals_empty)).setVisibility(leaderboard.size() > 0 ? View.INVISIBLE : View.VISIBLE);

        ((ViewGroup)rootView.findViewById(R.id.pals_top_friends)).setVisibility(leaderboard.size() > 0 ? View.VISIBLE : View.INVISIBLE);

        // If the leaderboard is empty, only the empty message shows, and the slot views keep their
        // earlier contents.
        if (leaderboard.size() <= 0)
            return;

        // Sorts the entries by the active competition type before the top three are read.
        leaderboard.setSortKey(profile.competitionType);

        // count controls how many slots are filled. Any slot beyond it is set to GONE, so a single
        // entry hides the second and third stickers and statuses.
        int count = leaderboard.size();

        // 1st
        if (count >= 1) {
            LeaderboardEntry entry = leaderboard.getEntry(0);

            // A slot is drawn only when the uid is found in the friend cache or is the current
            // user's. Otherwise the slot shows what it showed before.
            FriendItem frienditem = friendsCache.findById(entry.uid);

            // The current user is missing from the friend cache, so a FriendItem is built from the
            // settings to show the user's own score. The comparison is on strings: userId "42"
            // matches uid 42.
            if (frienditem == null && profile.userId.equals(String.valueOf(entry.uid))) {
                if (profile.userId.equals(String.valueOf(entry.uid))) {
                    frienditem = new FriendItem();
                    frienditem.userId = Long.valueOf(profile.userId);
                    frienditem.gender = profile.gender;
                    frienditem.userName = profile.userName;
                }
            }

            if (frienditem != null) {
                // The sticker is fetched by uid, with the gender passed along.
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
            // Second place repeats the first-place lookup and writes to the second sticker and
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
            // Third place repeats the lookup for the last slot.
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
     * Starts a sync for today's range. Its callback redraws from the local store through
     * updateTopFriends rather than from the LeaderboardStore argument.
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

        // Element 0 is the start of the day and element 1 is its end.
        final Date today[] = PalsHelper.getTodayRange();

        // A new task replaces the field on every call, so onPause can cancel only the newest one.
        rankingTask = new FriendSyncTask(getActivity(), new FriendSyncTask.SyncListener() {
            @Override
            public void onResult(int result, LeaderboardStore leaderboards) {
                // Reset here so onPause knows the sync has already finished.
                rankingTask = null;

                if (resumed) {
                    updateTopFriends();
                }
            }
        });

        // Request body: factor from PalsHelper.getStatType, today's start and end in seconds, and
        // type 0.
        JSONObject obj = new JSONObject();
        try {
            obj.put("factor", PalsHelper.getStatType(getActivity()));
            obj.put("start", today[0].getTime() / 1000);
            obj.put("end", today[1].getTime() / 1000);
            obj.put("type", 0);

        } catch (JSONException e) {
            // A failed put is only printed; the request is sent with whatever keys were added.
            e.printStackTrace();
        }

        // From API 11 on, the shared thread pool lets this task run alongside other AsyncTasks
        // instead of waiting on the serial executor. Earlier versions call execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            rankingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, obj.toString());
        } else {
            rankingTask.execute(obj.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be loaded before onCreateView, which picks the goal icon from it.
        profile = FitnessPalsSettings.load(getActivity());

        distanceFormatter = new WorkoutFormatter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        rootView = inflater.inflate(R.layout.fragment_pals_ranking, container, false);

        ImageView goalIcon = (ImageView)rootView.findViewById(R.id.pals_goal);
        // The icon reflects the settings at view creation and is not changed on resume.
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

        // The receiver is removed before cancelling, so a late broadcast cannot start a new sync.
        unregisterTimeReceiver();

        if (rankingTask != null) {
            // true permits interrupting the task's worker thread.
            rankingTask.cancel(true);
        }

        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded before refresh, so sorting and formatting follow the current competition type.
        profile = FitnessPalsSettings.load(getActivity());

        registerTimeReceiver();

        refresh();

        // Set after refresh, so the flag becomes true only once the sync has started.
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
