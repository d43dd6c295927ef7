/*
 * Shows the stored user's accumulated fitness stats: name, sticker, steps, calories, distance,
 * aerobic days, scores, rank and medal counts. The screen is first filled from a JSON cache in
 * default shared preferences. onResume then starts a PalListTask, whose callback picks the entry
 * matching the stored user id, writes it to the cache and redraws. While resumed, a broadcast
 * receiver refetches on status 0 or 1. onPause cancels the task and unregisters the receiver, so
 * registration follows the resume/pause cycle. userInfo must be loaded in onCreate before
 * onCreateView reads it.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.log.Logger;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.StatusReceiver;

public class AchievementFragment extends Fragment {
    private static final String TAG = AchievementFragment.class.getSimpleName();

    /**
     * Loaded in onCreate and again on each onResume; its userId is sent with each fetch and picks
     * which returned entry is cached.
     */
    private FitnessPalsSettings userInfo;
    private StatusReceiver statusReceiver;
    /**
     * The fetch in flight; its own callback clears it, and onPause cancels it.
     */
    private PalListTask achievementTask;
    /**
     * True between onResume and onPause. A fetch that finishes outside that window still writes
     * the cache but does not redraw.
     */
    private boolean resumed;
    private View rootView;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    view.setEnabled(true);
                    break;
            }
            return false;
        }
    };

    /**
     * Returns null when the key is missing or holds an empty string; refreshViews then falls back
     * to a default SportUserStats.
     */
    private SportUserStats loadCachedAchievement() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String cache = prefs.getString("KEY_ACHIEVEMENT_CACHE", "");

        if (cache.length() > 0) {
            return SportUserStats.fromJsonString(cache);
        }

        return null;
    }

    public static AchievementFragment newInstance() {
        AchievementFragment f = new AchievementFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * The null check means repeated calls register at most one receiver. Unregistering clears the
     * field, so the next onResume registers again.
     */
    private void registerStatusReceiver() {
        if (statusReceiver == null) {
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction(StatusReceiver.ACTION);
            mFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mFilter.setPriority(100);
            statusReceiver = new StatusReceiver(new StatusReceiver.StatusListener() {

                @Override
                public void onStatus(int STATUS) {
                    // Statuses 0 and 1 start a new fetch; every other status is ignored.
                    switch (STATUS) {
                        case 0:
                        case 1:
                            fetchAchievement();
                            break;
                        default:
                            break;
                    }
                }
            });

            getActivity().registerReceiver(statusReceiver, mFilter);  // Register receiver
        }
    }

    private void saveAchievement(SportUserStats stats) {
        PalsHelper.saveAchievementCache(getContext(), stats);
    }

    private void unregisterStatusReceiver() {
        if (statusReceiver != null) {
            getActivity().unregisterReceiver(statusReceiver);  // UnRegister receiver
            statusReceiver = null;
        }
    }

    /**
     * Each call builds a new PalListTask for the stored user id and keeps it in achievementTask so
     * onPause can cancel it.
     */
    private void fetchAchievement() {
        PalListTask task = new PalListTask(getActivity(), new PalListTask.PalListCallback() {
            @Override
            public void onLoaded(long status, ArrayList<SportUserStats> pals) {
                achievementTask = null;

                if (status == 0) {
                    if (pals != null) {
                        for (int i = 0; i < pals.size(); i++) {
                            SportUserStats pal = pals.get(i);
                            // The id is compared as text. Every matching entry is cached in turn,
                            // so if the list has duplicates, the last one written stays.
                            if (TextUtils.equals(String.valueOf(pal.userId), userInfo.userId)) {
                                saveAchievement(pal);
                                if (resumed) {
                                    refreshViews();
                                }
                            }
                        }
                    }
                }
            }
        });
        this.achievementTask = task;

        // From Honeycomb on, the thread pool executor lets this task run alongside other
        // AsyncTasks instead of queueing behind them on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userInfo.userId);
        } else {
            task.execute(userInfo.userId);
        }
    }

    /**
     * Every stat is read from the cache, not from a fetch result, so the screen shows whatever was
     * last saved.
     */
    private void refreshViews() {
        {
            TextView who = (TextView) rootView.findViewById(R.id.text_who);
            who.setText(userInfo.userName);
        }

        {
            final ImageView profileImage = (ImageView) rootView.findViewById(R.id.profile_image);
            profileImage.setImageBitmap(PalsHelper.loadStickerBitmap(getActivity(), userInfo.userId, userInfo.gender));
        }

        SportUserStats userStats = loadCachedAchievement();

        // A missing cache is replaced by a freshly constructed record, so none of the reads below
        // meet null.
        if (userStats == null) {
            userStats = new SportUserStats();
        }

        DecimalFormat df0 = new DecimalFormat("#,###,###,###,###");
        DecimalFormat df2 = new DecimalFormat("#,###,###,###,###.##");

        String sDate;
        {
            TextView since = (TextView) rootView.findViewById(R.id.text_since);
            // since is multiplied by 1000 to give Date milliseconds, so it is treated as seconds.
            // Zero or negative shows the none string instead of a date.
            if (userStats.since <= 0) {
                sDate = getString(R.string.stringNone);
            } else {
                since.setVisibility(View.VISIBLE);
                Long dateTaken = userStats.since * 1000;
                Date date = new Date(dateTaken);
                SimpleDateFormat format = new SimpleDateFormat("MMM d, y");
                sDate = String.format("%s %s", getString(R.string.text_achievement), format.format(date));
            }

            since.setText(sDate);
        }

        {
            TextView steps = (TextView) rootView.findViewById(R.id.text_achievement_step_count);
            steps.setText(df0.format(userStats.steps));
        }

        {
            TextView calories = (TextView) rootView.findViewById(R.id.text_achievement_calories);
            // calories is divided by 1000 before formatting.
            calories.setText(df0.format(userStats.calories / 1000));
        }

        {
            // Kilometers or miles
            double distance = userStats.distance;
            // Divides by 1000, converts to miles when not metric, then rounds to two decimals by
            // scaling by 100, rounding and dividing back. In metric, 12346 gives 12.346, then
            // 1235, then 12.35.
            distance = distance / 1000;
            boolean isMetric = WatchSettings.getInstance(getContext()).isMetric();
            if (isMetric) {
                distance = Math.round(distance * 100);
            }
            else {
                distance = DeviceUtils.kmToMiles(distance);
                distance = Math.round(distance * 100);
            }
            distance = distance / 100;
            TextView distanceView = (TextView) rootView.findViewById(R.id.text_achievement_distance);
            distanceView.setText(df2.format(distance));
        }

        {
            TextView attainment = (TextView) rootView.findViewById(R.id.attainment_rate);
            attainment.setText(df0.format(userStats.aerobicDays));
        }

        {
            TextView qScore = (TextView) rootView.findViewById(R.id.qscore);
            qScore.setText(df0.format(userStats.qScore));
        }

        {
            TextView totalScore = (TextView) rootView.findViewById(R.id.total_score);
            String sTotalScore = "";
            if (userStats.total == -1) {
                sTotalScore = getString(R.string.stringNone);
            }
            else {
                sTotalScore = df0.format(userStats.total);
            }
            totalScore.setText(sTotalScore);
            // Any total under 10, including the -1 case above, hides both the score and its unit
            // label.
            totalScore.setVisibility(userStats.total < 10 ? View.GONE : View.VISIBLE);

            TextView totalScoreUnit = (TextView) rootView.findViewById(R.id.rank_unit0);
            totalScoreUnit.setVisibility(userStats.total < 10 ? View.GONE : View.VISIBLE);
        }

        {
            TextView yourRank = (TextView) rootView.findViewById(R.id.your_rank);

            // A ranking of -1 keeps the three dashes instead of a number.
            String sYourRank = "---";
            if (userStats.ranking != -1) {
                sYourRank = df0.format(userStats.ranking);
            }

            yourRank.setText(sYourRank);
        }

        {
            // All three counters are set to 0 first, so a medal rank with no matching achievement
            // still shows zero.
            int [] iL = { R.id.gold_medal_count, R.id.silver_medal_count, R.id.bronze_medal_count};
            for (int i = 0; i < iL.length; ++i) {
                TextView tv = (TextView)rootView.findViewById(iL[i]);
                tv.setText("0");
            }

            if (userStats.achievements != null) {
                for (int i = 0; i < userStats.achievements.size(); ++i) {
                    SportUserStats.Achievement a = userStats.achievements.get(i);
                    // Only ranks 1 to 3 map onto the array, with rank 1 going to gold at index 0.
                    // Other ranks are skipped, and a repeated rank overwrites the earlier count.
                    if (a.rank >=1 && a.rank <= 3) {
                        int id = iL[a.rank - 1];

                        TextView tv = (TextView)rootView.findViewById(id);
                        String sCount = df0.format(a.count);
                        tv.setText(sCount);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                try {
                    fragment.onActivityResult(requestCode, resultCode, intent);
                } catch (Exception e) {}
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onCreateView, which reads userName, userId and gender from this object.
        userInfo = FitnessPalsSettings.load(getActivity());
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnimation) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnimation);

        // A resource is loaded only when the default gives no animation and a nonzero id was
        // passed; the listener attached to it does nothing in any callback.
        if(animation == null && nextAnimation!= 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnimation);
            if(animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }

        return animation;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        rootView = inflater.inflate(R.layout.pal_achievement_page, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // The listener removes itself on the first layout pass and does nothing else.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });

        {
            TextView who = (TextView) rootView.findViewById(R.id.text_who);
            who.setText(userInfo.userName);
        }

        {
            final ImageView profileImage = (ImageView) rootView.findViewById(R.id.profile_image);
            profileImage.setImageBitmap(PalsHelper.loadStickerBitmap(getActivity(), userInfo.userId, userInfo.gender));
        }

        ViewGroup attainmentRateLayout = (ViewGroup) rootView.findViewById(R.id.instructions_calc_attainment_rate);
        attainmentRateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The three help areas differ only in the sec value; the language code resource
                // fills the %s.
                String template = "http://www.pals.example/help/aerobic.html?sec=aerobic&language=%s";
                String url = String.format(template, getString(R.string.language_code));
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });

        ViewGroup hpointLayout = (ViewGroup) rootView.findViewById(R.id.instructions_hpoint);
        hpointLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String template = "http://www.pals.example/help/aerobic.html?sec=hpoint&language=%s";
                String url = String.format(template, getString(R.string.language_code));
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });

        ViewGroup rankLayout = (ViewGroup) rootView.findViewById(R.id.instructions_your_rank);
        rankLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String template = "http://www.pals.example/help/aerobic.html?sec=qrank&language=%s";
                String url = String.format(template, getString(R.string.language_code));
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });

        {
            TextView text = (TextView) rootView.findViewById(R.id.label_distance);
            // The distance label carries both unit names. The Q score label below picks km or mi
            // from the watch's metric setting.
            String value = String.format("%s (%s)", getString(R.string.string_calculate), getString(R.string.string_km_mi_));
            text.setText(value);
        }

        {
            WatchSettings watchSettings = WatchSettings.getInstance(getContext());
            TextView text = (TextView) rootView.findViewById(R.id.label_q_score);
            String value = String.format("%s (%s)", getString(R.string.string_q_score_calc), getString(watchSettings.isMetric() ? R.string.string_km_ : R.string.string_mi_));
            text.setText(value);
        }

        // Fills the stats from the cache straight away, before onResume starts the network fetch.
        refreshViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy");
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // resumed is cleared before the in-flight task is cancelled with interruption allowed.
        resumed = false;
        if (achievementTask != null) {
            achievementTask.cancel(true);
        }
        unregisterStatusReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here pairs with the unregister in onPause.
        registerStatusReceiver();
        resumed = true;
        // Reloaded on each resume, so the fetch and the id comparison in its callback use the
        // currently stored user settings.
        userInfo = FitnessPalsSettings.load(getActivity());
        fetchAchievement();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
