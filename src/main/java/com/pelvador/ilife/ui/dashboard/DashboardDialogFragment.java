/*
 * Shows a dialog that lists stored event records, one card per record, with a layout and text
 * chosen by the record's type code. onResume sets the resumed flag and restarts loader 400. When
 * onLoadFinished arrives while still resumed, it maps the records through buildItems into UvAdvice
 * items, wraps them in a new DashboardAdapter and installs that on the ListView inside the body
 * inflated by onCreateDialog. Each row's close button passes the record key to DataManager.isSet
 * and drops the row, and the dialog closes once no rows remain. Dismissal is reported to a parent
 * fragment that implements DashboardCallback.
 */
package com.pelvador.ilife.ui.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.EventRecord;
import com.pelvador.ilib.net.v2.NetUtils;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.SunscreenUtils;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.pals.CompetitionResultActivity;
import com.pelvador.ilife.ui.pals.FriendCache;
import com.pelvador.ilife.ui.pals.FriendItem;
import com.pelvador.ilife.ui.pals.LeaderboardEntry;
import com.pelvador.ilife.ui.pals.PalsHelper;
import com.pelvador.ilife.ui.pals.QSportClubTeamManageActivity;
import com.pelvador.ilife.ui.settings.WeightSettingDialog;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;

import app.log.Logger;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the loader callbacks for the record list and WeightSettingDialog's listener. Create
 * it through newInstance so the argument bundle carries the user data string that onCreateDialog
 * reads.
 */
public class DashboardDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks<List<EventRecord>>, WeightSettingDialog.WeightSettingListener
{
    /**
     * Tag passed to Logger in onDismiss.
     */
    private static final String TAG = DashboardDialogFragment.class.getSimpleName();
    /**
     * Root of the dialog body inflated in onCreateDialog. onLoadFinished looks up the progress bar
     * and the list inside it, so it must exist before the first load finishes.
     */
    private View contentView;
    /**
     * The AlertDialog built in onCreateDialog. The close-button listener dismisses it when the
     * last row is removed.
     */
    private AlertDialog dialog;
    /**
     * List built from the latest load. The same list object is handed to the adapter, so removals
     * made through the adapter shrink this list too.
     */
    private ArrayList<UvAdvice> items;
    /**
     * Replaced on every finished load. The row and item click listeners always use whichever
     * adapter is current.
     */
    private DashboardAdapter adapter;
    /**
     * Raw string from the arguments under m_userData, kept across recreation through
     * onSaveInstanceState.
     */
    private String userData;
    /**
     * True between onResume and onPause. onLoadFinished drops results that arrive while it is
     * false, and onResume reloads, so a paused fragment catches up when it comes back.
     */
    private boolean resumed;

    /**
     * Tells the parent fragment, if it implements DashboardCallback, that the dialog went away. A
     * hosting activity is not notified.
     */
    private void notifyParentDismissed()
    {
        Fragment parent = getParentFragment();
        if (parent instanceof DashboardCallback)
            ((DashboardCallback) parent).onDismissed();
    }

    /**
     * Runs only from the negative button, and only when the parent fragment implements
     * DashboardCallback. It walks every stored entry from DataManager.getAllEntries, not just the
     * loaded list, calls isSet with each key, then shows the done toast. The list is not refreshed
     * here, because pressing the button already closes the dialog.
     */
    private void clearAllNotifications()
    {
        DataManager mgr = new DataManager(getActivity());

        long now = System.currentTimeMillis() / 1000l;

        ArrayList<EventRecord> items = mgr.getAllEntries();
        for (int i = 0; i < items.size(); i++)
            mgr.isSet(items.get(i).getDbKey());
        showToast(getString(R.string.text_done));
    }

    /**
     * Stores userData under m_userData, the same key that onCreateDialog reads back and
     * onSaveInstanceState writes, so a recreated fragment keeps the value.
     */
    public static DashboardDialogFragment newInstance(String userData)
    {
        DashboardDialogFragment fragment = new DashboardDialogFragment();

        Bundle args = new Bundle();
        args.putString("m_userData", userData);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Turns loaded records into UvAdvice items in input order, pairing each with the level from
     * the table below. Records whose type code is absent from the table are dropped, so the result
     * can be shorter than the input. For example, types 202, 999 and 105 yield two items, with
     * levels 5 and 2. An empty input gives an empty list, which leaves the dialog with no rows.
     */
    private ArrayList<UvAdvice> buildItems(List<EventRecord> in)
    {
        // record type -> advice level
        final int t2l[][] =
        {
            {101, 8},
            {201, 4},
            {202, 5},
            {102, 3},
            {204, 6},
            {103, 1},
            {203, 7},
            {104, 6},
            {205, 0},
            {105, 2},
            {206, 10},
            {301, 11},
            {302, 12},
            {106, 13},
            {107, 14},
            {108, 15},
            {109, 16},
        };

        // Used only by the test_mode branch.
        DataManager mgr = new DataManager(getActivity());

        // This flag stays off, so the blobs of incoming records are kept as they are read.
        boolean test_mode = false;

        ArrayList<UvAdvice> items = new ArrayList<UvAdvice>();

        for (int i = 0; i < in.size(); i++)
        {
            EventRecord rec = in.get(i);
            // When the flag is set, the blob is deleted before the type lookup, so records with an
            // unmapped type lose their blob too.
            if (test_mode) mgr.deleteDay(rec.getDbKey());
            // Linear scan, and the break keeps the first match. Types 104 and 204 both map to
            // level 6, so levels are not unique per type.
            for (int j = 0; j < t2l.length; j++)
                if (rec.getType() == t2l[j][0])
                {
                    items.add(new UvAdvice(t2l[j][1], rec));
                    break;
                }
        }

        return items;
    }

    /**
     * Loader 400 lives in the activity's support LoaderManager, not the fragment's. onDestroyView
     * destroys it by the same id, so the id must change in both places together.
     */
    private void initLoader()
    {
        // Start the loader, or restart it when it already exists
        final int LOADER_ID = 400;
        // state string for Loader
        Bundle bundle;
        // onCreateLoader in this class does not read this bundle, so its value does not change
        // what is loaded.
        bundle = new Bundle();
        bundle.putString("data", "undefine");

        // restartLoader drops an existing loader's data and loads again, which is what gives each
        // onResume fresh records. initLoader alone would hand back the result the existing loader
        // already holds.
        if (this.getActivity().getSupportLoaderManager().getLoader(LOADER_ID) == null)
            this.getActivity().getSupportLoaderManager().initLoader(LOADER_ID, bundle, this);
        else
            this.getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, bundle, this);
    }

    /**
     * Short toast on the host activity. getActivity must be non-null when this is called.
     */
    private void showToast(String s)
    {
        Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called with a weight in pounds, but the values are not used here. When the host is
     * MainActivity it flags a refresh and rebuilds the options menu. Without an activity it does
     * nothing.
     */
    @Override
    public void onWeightSet(float lbs, boolean show_progress)
    {
        FragmentActivity activity = this.getActivity();
        if (activity == null) return;
        if (activity instanceof MainActivity)
        {
            MainActivity main_activity = (MainActivity) activity;
            main_activity.setRefreshNeeded(true);
            main_activity.invalidateOptionsMenu();
        }
        return;
    }

    /**
     * Row adapter over the UvAdvice list. It loads the pals settings and a WorkoutFormatter once,
     * at construction, so a change to the competition type or units only shows in the next
     * adapter. onLoadFinished creates a new adapter on every load.
     */
    private class DashboardAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater inflater;
        private List<UvAdvice> items;
        /**
         * Its competitionType chooses both the unit label for type 106 rows and the value shown
         * for each leaderboard entry.
         */
        com.pelvador.ilib.FitnessPalsSettings userStore;
        WorkoutFormatter workoutHelper;

        public DashboardAdapter(Context c, List<UvAdvice> in)
        {
            context = c;
            inflater = LayoutInflater.from(c);
            items = in;
            userStore = com.pelvador.ilib.FitnessPalsSettings.load(c);
            workoutHelper = new WorkoutFormatter(c);
        }

        /**
         * Builds the body text for a record from its type code, its time in epoch seconds, its
         * JSON text value and its long value. The text is parsed up front and is null when empty
         * or not JSON. The branches that read it sit inside try blocks whose catch returns an
         * empty string or a fallback, so bad JSON gives blank or default text. Types with no
         * branch return an empty string.
         */
        private String buildSubtitle(long tmStamp, long type, String textvalue, long longvalue)
        {
            JSONObject obj = null;

            if (textvalue != null && textvalue.length() > 0)
                obj = parseJson(textvalue);

            if (type == 101)
                return getString(R.string.event_msg_goals_not_reached);

            if (type == 201)
                return getString(R.string.event_msg_calorie_goal_reached);

            if (type == 202)
                return getString(R.string.event_msg_step_goal_reached);

            if (type == 204)
                return DeviceUtils.replaceDeviceNames(getActivity(), getString(R.string.event_msg_no_sleep_recorded));

            if (type == 103)
                return getString(R.string.event_msg_not_synced);

            if (type == 203)
            {
                String header = String.format("%s",
                        DeviceUtils.getStringForDevice(getActivity(), R.string.event_msg_battery_low));
                // Reads an epoch-seconds time from the default shared preferences, where -1 means
                // none is stored.
                long noFull = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong(
                        "MA_KEY_BATTERY_FULL_TIME", -1);
                // The extra paragraph appears only when three things hold: a stored time exists,
                // the record is no older than it, and that time lies within the last four days
                // (86400 * 4 = 345600 seconds). A stored time five days ago fails the last test
                // and gives the two-paragraph text.
                if (noFull != -1 && tmStamp >= noFull && (System.currentTimeMillis() / 1000) - noFull <= 86400 * 4)
                {
                    return String.format("%s\n\n%s\n\n%s", header,
                            DeviceUtils.getStringForDevice(getActivity(), R.string.event_msg_battery_charge_fully),
                            DeviceUtils.getStringForDevice(getActivity(), R.string.event_msg_battery_charged_recently));
                }
                else
                    return String.format("%s\n\n%s", header,
                            DeviceUtils.getStringForDevice(getActivity(), R.string.event_msg_battery_charge_fully));
            }

            if (type == 104)
            {
                try
                {
                    long mins = obj.getLong("before_sleep_sec");
                    // Converts seconds to whole minutes, rounding half up, and never shows less
                    // than one minute. 89 s gives (89 + 30) / 60 = 1, 150 s gives 3, and 20 s
                    // gives 0, which is raised to 1.
                    mins = (mins + 30) / 60;
                    if (mins <= 0) mins = 1;
                    return String.format(getString(R.string.event_msg_bedtime_in_minutes), mins);
                }
                catch (Exception ex)
                {
                    return "";
                }
            }

            if (type == 205)
                return UvAdvice.getSummary(getActivity());

            if (type == 105)
            {
                try
                {
                    // Reads an index from the JSON and lets UvAdvice.tipForIndex pick the text. A
                    // missing key or null JSON gives an empty string.
                    long index = obj.getLong("index");
                    return UvAdvice.tipForIndex(getActivity(), index);
                }
                catch (Exception ex)
                {
                    return "";
                }
            }

            if (type == 206)
            {
                try
                {
                    long lvl = obj.getLong("current");
                    // Values of 11 or more share the label for 11. Lower values pass to the label
                    // lookup unchanged.
                    if (lvl >= 11) lvl = 11;
                    // Using String resource
                    lvl = (int) lvl;
                    return getString(SunscreenUtils.getUvLevelLabelRes((int) lvl));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return "";
            }

            if (type == 301)
            {
                // The profile name from the application's device manager fills the format, and
                // DeviceUtils then swaps device names in the finished text.
                WatchSettings ws = ((iLifeApp) getActivity()
                                .getApplication()).getDeviceManager();
                String task = String.format(getString(R.string.event_msg_good_morning_sync),
                                ws.getProfileName());
                return DeviceUtils.replaceDeviceNames(getActivity(), task);
            }

            if (type == 302)
            {
                // parseFull gets the raw text, not the pre-parsed JSON. A null result skips this
                // branch and falls through to the empty-string return at the end.
                com.pelvador.ilib.FitnessPalsSettings.GcmMessage msg =
                        com.pelvador.ilib.FitnessPalsSettings.GcmMessage.parseFull(getActivity(), textvalue);
                if (msg != null)
                {
                    // A long value of 0 or 1 shows the message itself. A negative sender uid gives
                    // the title, or the user name when the title is empty, above the message.
                    // Other senders give the form "name : message". Higher values go into the
                    // cheers format below.
                    if (longvalue <= 1)
                        if (Integer.valueOf(msg.fromUid) < 0)
                            return String.format("%s\n\n%s", msg.title.length() > 0 ? msg.title : msg.userName, msg.message);
                        else
                            return String.format("%s : %s", msg.userName, msg.message);

                    // If String.format rejects the value-first order, the arguments are retried
                    // with the name first. That lets a cheers resource with either placeholder
                    // order still format. If both attempts throw, the text is empty.
                    try
                    {
                        return String.format(getActivity().getString(R.string.event_msg_cheers_from),
                                longvalue, msg.userName);
                    }
                    catch (Exception ex)
                    {
                        try
                        {
                            return String.format(getActivity().getString(R.string.event_msg_cheers_from),
                                    msg.userName, longvalue);
                        }
                        catch (Exception ex2)
                        {
                            return "";
                        }
                    }
                }
            }

            if (type == 107)
            {
                try
                {
                    long begin_time = obj.getLong("begin_time");
                    long stagnation = obj.getLong("sedentariness_time");
                    long reset_check = obj.getLong("reset_check");
                    long cur_time = obj.getLong("cur_time");
                    return String.format("%s:%s", getString(R.string.event_title_reminder), getString(R.string.event_msg_time_to_move));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Same text as the try path, so the reminder reads the same whether or not the
                // JSON holds the expected keys.
                return String.format("%s:%s", getString(R.string.event_title_reminder), getString(R.string.event_msg_time_to_move));
            }

            if (type == 108)
            {
                return String.format("%s: %s", getString(R.string.event_title_weight_reminder), getString(R.string.event_msg_record_weight));
            }

            if (type == 109)
            {
                try
                {
                    // Shows the string stored in the record's JSON. A missing key or unparsed text
                    // falls back to team_rank_empty.
                    return obj.getString("training_info_str");
                }
                catch (Exception ex)
                {
                    return getString(R.string.team_rank_empty);
                }
            }

            // Reached by types with no branch, and by type 302 when parseFull returns null.
            return "";
        }

        /**
         * Inflates a fresh view for one item and picks a layout by type: 101, 106 and 102 have
         * their own layouts, 302 uses the message layout, and every other type uses the generic
         * event layout. Every path wires the close button, tagging it with the record's database
         * key for itemClickListener. The 106 path also adds a results button, and 302 adds an
         * action button. Parse failures are swallowed, so fields not yet filled keep the layout's
         * default contents.
         */
        private View createItemView(UvAdvice item)
        {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View v = null;

            long type = item.record.getType();

            JSONObject obj = null;

            if (type == 101)
            {
                v = inflater.inflate(R.layout.dashboard_event_goal_reminder, null);
                TextView tvStepsPercent = (TextView) v.findViewById(R.id.textView2);
                TextView tvCaloriePercent = (TextView) v.findViewById(R.id.textView3);
                TextView tvString = (TextView) v.findViewById(R.id.textView4);
                TextView tvTime = (TextView) v.findViewById(R.id.textView5);

                try
                {
                    String textvalue = item.record.getTextValue();
                    if (textvalue != null && textvalue.length() > 0)
                        obj = parseJson(textvalue);

                    long caloryGoal = obj.getLong("goal_calorie");
                    long caloryCur = obj.getLong("cur_calorie");
                    // Percent of goal, truncated: 1500 of 2000 gives 75. A goal of 0 makes the
                    // double division infinite or NaN, which the int cast turns into
                    // Integer.MAX_VALUE or 0. A missing key or null JSON throws and leaves both
                    // percent fields at their layout text.
                    int calory = (int) (((double) caloryCur / (double) caloryGoal) * 100);

                    tvCaloriePercent.setText(String.format("%d%%", calory));

                    long stepGoal = obj.getLong("goal_steps");
                    long stepCur = obj.getLong("cur_steps");
                    int step = (int) (((double) stepCur / (double) stepGoal) * 100);

                    tvStepsPercent.setText(String.format("%d%%", step));
                }
                catch (Exception ex)
                {
                }

                // The subtitle is built from the record even when the percent parse failed.
                String result = buildSubtitle(item.record.getTime(), item.record.getType(),
                        item.record.getTextValue(), item.record.getLongValue());
                tvString.setText(result);

                String agoStr = formatTimeAgo(item.record.getTime());
                tvTime.setText(agoStr);

				View closeBtn = v.findViewById(R.id.close_big);
                // Boxed to a Long here, and itemClickListener unboxes it with a (Long) cast, so
                // the tag type must stay Long.
                closeBtn.setTag(item.record.getDbKey());
                closeBtn.setOnClickListener(itemClickListener);
            }
            else if (type == 106)
            {
                // Parsed early so the null check before the top-3 section can return the view with
                // only the header, unit and buttons set.
                obj = parseJson(item.record.getTextValue());

                v = inflater.inflate(R.layout.dashboard_event_pals_weekly_report, null);
                View closeBtn = v.findViewById(R.id.close_big);
                closeBtn.setTag(item.record.getDbKey());
                closeBtn.setOnClickListener(itemClickListener);

                ImageView iconCtgy = (ImageView) v.findViewById(R.id.iconCtgy);
                // The icon follows PalsHelper.getStatType, while the unit text below follows
                // userStore.competitionType. Both compare against the same three names, and any
                // other value leaves the layout's icon and an empty unit.
                String ctgy = PalsHelper.getStatType(getActivity());
                if (ctgy.equals("steps"))
                    iconCtgy.setImageResource(R.drawable.ic_tab_steps_selected);
                else if (ctgy.equals("distance"))
                    iconCtgy.setImageResource(R.drawable.ic_tab_distance_selected);
                else if (ctgy.equals("calories"))
                    iconCtgy.setImageResource(R.drawable.ic_tab_calories_selected);

                TextView tvDesc = (TextView) v.findViewById(R.id.tvDesc);
                // measurement unit
                String msg = "";
                if (userStore.competitionType.equals("steps"))
                    msg = getActivity().getString(R.string.steps_unit);
                else if (userStore.competitionType.equals("distance"))
                {
                    if (workoutHelper.isMetric())
                        msg = getActivity().getString(R.string.distance_unit_km);
                    else
                        msg = getActivity().getString(R.string.distance_unit_mi);
                }
                else if (userStore.competitionType.equals("calories"))
                    msg = getActivity().getString(R.string.calories_unit);
                tvDesc.setText(msg);

                // Captured raw text lets the click handler parse the record again when the button
                // is tapped.
                final String refStr = item.record.getTextValue();

                Button btn = (Button) v.findViewById(R.id.btn);
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Stays 0 when the JSON fails or the begin time falls in neither of the
                        // last two weeks. CompetitionResultActivity receives it as the lastWeeks
                        // extra.
                        int type = 0;
                        try {
                            JSONObject obj = parseJson(refStr);
                            long beginTime = obj.getLong("begin_time");
                            long endTime = obj.getLong("end_time");

                            // find which of the last two weeks the competition belongs to
                            for (int i = 1; i < 3; i++) {
                                int week = 0 - i;
                                Date[] outDate = PalsHelper.getWeekDates(week);

                                // outDate[0] and outDate[1] serve as the week's bounds in
                                // milliseconds, divided down to seconds to match beginTime, and
                                // both ends are inclusive. Week -1 is tried first, so a begin time
                                // in it yields -1, and one in the week before yields -2.
                                if (beginTime >= (outDate[0].getTime() / 1000) && beginTime <= (outDate[1].getTime() / 1000)) {
                                    type = week;
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            ;
                        }

                        Intent i = new Intent(getActivity(), CompetitionResultActivity.class);
                        Bundle extras = new Bundle();
                        extras.putInt("lastWeeks", type);
                        i.putExtras(extras);
                        getActivity().startActivity(i);
                    }
                });

                // top 3
                if (obj == null || obj.length() <= 0)
                    return v;

                try
                {
                    JSONObject data = parseJson(item.record.getTextValue());
                    long beginTime = data.getLong("begin_time");
                    long endTime = data.getLong("end_time");

                    JSONArray topList = data.getJSONArray("data");

                    TextView tvDate = (TextView) v.findViewById(R.id.tvDate);
                    Date sTm = new Date(beginTime * 1000);
                    Date eTm = new Date(endTime * 1000);
                    // Date's deprecated getters give the year offset from 1900 and a zero-based
                    // month, hence the +1900 and +1. Both ends read as year/month/day in the
                    // device's default time zone.
                    String text = String.format("%d/%d/%d - %d/%d/%d", sTm.getYear() + 1900, sTm.getMonth() + 1, sTm.getDate(), eTm.getYear() + 1900, eTm.getMonth() + 1, eTm.getDate());

                    tvDate.setText(text);

                    ImageView icon = (ImageView) v.findViewById(R.id.icon);
                    // buildItems gives type 106 level 13, so this icon is the same for every
                    // weekly pals card.
                    icon.setImageResource(UvAdvice.iconForLevel(item.level));

                    TextView title = (TextView) v.findViewById(R.id.titleSteps);
                    title.setText(getTitle(type, data));

                    TextView dateStr = (TextView) v.findViewById(R.id.textView5);
                    dateStr.setText(formatTimeAgo(item.record.getTime()));

                    // Entries that LeaderboardEntry.fromJson rejects are skipped, so ranks follow
                    // position among the entries that parsed.
                    ArrayList<LeaderboardEntry> topUserList = new ArrayList<LeaderboardEntry>();
                    for (int i = 0; i < topList.length(); i++)
                    {
                        String obj_str = topList.getString(i);
                        LeaderboardEntry entry = LeaderboardEntry.fromJson(obj_str);
                        if (entry != null)
                            topUserList.add(entry);
                    }

                    FriendCache cache = FriendCache.load(getActivity());
                    com.pelvador.ilib.FitnessPalsSettings uStore =
                            com.pelvador.ilib.FitnessPalsSettings.load(getActivity());

                    DecimalFormat df = new DecimalFormat("#,###,###");

                    // Ranks one to three come from the first three parsed entries. A rank with no
                    // entry has its avatar and label set INVISIBLE, which keeps their space in the
                    // layout.
                    if (topUserList.size() >= 1)
                    {
                        LeaderboardEntry topUser = topUserList.get(0);
                        FriendItem friend = cache.findById(topUser.uid);
                        if (friend == null)
                        {
                            // the current user is not in the friend cache
                            if (uStore.userId.equals(String.valueOf(topUser.uid)))
                                friend = FriendItem.fromSettings(getActivity(), uStore);
                        }
                        Bitmap circleAvatar = PalsHelper.loadStickerBitmap(getActivity(), friend.userId, friend.gender);
                        // The placeholder replaces the loaded bitmap whenever the user has no
                        // photo sticker.
                        if (!PalsHelper.hasPhotoSticker(getActivity(), friend.userId))
                            circleAvatar = PalsHelper.getPlaceholderAvatar(getActivity(), friend.gender);

                        ImageView rank1 = (ImageView) v.findViewById(R.id.topAvatar1);
                        rank1.setVisibility(View.VISIBLE);
                        rank1.setImageBitmap(circleAvatar);

                        TextView label1 = (TextView) v.findViewById(R.id.label1);
                        label1.setVisibility(View.VISIBLE);

                        String steps = getValueText(topUser);
                        label1.setText(steps);
                    }
                    else
                    {
                        ImageView rank1 = (ImageView) v.findViewById(R.id.topAvatar1);
                        rank1.setVisibility(View.INVISIBLE);
                        TextView label1 = (TextView) v.findViewById(R.id.label1);
                        label1.setVisibility(View.INVISIBLE);
                    }

                    if (topUserList.size() >= 2)
                    {
                        LeaderboardEntry topUser = topUserList.get(1);
                        FriendItem friend = cache.findById(topUser.uid);
                        if (friend == null)
                        {
                            // the current user is not in the friend cache
                            if (uStore.userId.equals(String.valueOf(topUser.uid)))
                                friend = FriendItem.fromSettings(getActivity(), uStore);
                        }
                        Bitmap circleAvatar = PalsHelper.loadStickerBitmap(getActivity(), friend.userId, friend.gender);
                        if (!PalsHelper.hasPhotoSticker(getActivity(), friend.userId))
                            circleAvatar = PalsHelper.getPlaceholderAvatar(getActivity(), friend.gender);

                        ImageView rank1 = (ImageView) v.findViewById(R.id.topAvatar2);
                        rank1.setVisibility(View.VISIBLE);
                        rank1.setImageBitmap(circleAvatar);

                        TextView label1 = (TextView) v.findViewById(R.id.label2);
                        label1.setVisibility(View.VISIBLE);

                        String steps = getValueText(topUser);
                        label1.setText(steps);
                    }
                    else
                    {
                        ImageView rank1 = (ImageView) v.findViewById(R.id.topAvatar2);
                        rank1.setVisibility(View.INVISIBLE);
                        TextView label1 = (TextView) v.findViewById(R.id.label2);
                        label1.setVisibility(View.INVISIBLE);
                    }

                    if (topUserList.size() >= 3)
                    {
                        LeaderboardEntry topUser = topUserList.get(2);
                        FriendItem friend = cache.findById(topUser.uid);
                        if (friend == null)
                        {
                            // the current user is not in the friend cache
                            if (uStore.userId.equals(String.valueOf(topUser.uid)))
                                friend = FriendItem.fromSettings(getActivity(), uStore);
                        }
                        Bitmap circleAvatar = PalsHelper.loadStickerBitmap(getActivity(), friend.userId, friend.gender);

                        // This rank also falls back to the placeholder when the loaded bitmap is
                        // null.
                        if (circleAvatar == null || !PalsHelper.hasPhotoSticker(getActivity(), friend.userId))
                            circleAvatar = PalsHelper.getPlaceholderAvatar(getActivity(), friend.gender);

                        ImageView rank1 = (ImageView) v.findViewById(R.id.topAvatar3);
                        rank1.setVisibility(View.VISIBLE);
                        rank1.setImageBitmap(circleAvatar);

                        TextView label1 = (TextView) v.findViewById(R.id.label3);
                        label1.setVisibility(View.VISIBLE);

                        String steps = getValueText(topUser);
                        label1.setText(steps);
                    }
                    else
                    {
                        ImageView rank1 = (ImageView) v.findViewById(R.id.topAvatar3);
                        rank1.setVisibility(View.INVISIBLE);
                        TextView label1 = (TextView) v.findViewById(R.id.label3);
                        label1.setVisibility(View.INVISIBLE);
                    }
                    ViewGroup avatarImages = (ViewGroup) v.findViewById(R.id.avatarImages);
                    // The avatar row becomes visible only when all three ranks were handled
                    // without an exception reaching the catch below.
                    avatarImages.setVisibility(View.VISIBLE);
                }
                catch (Exception ex)
                {
                    ;
                }
            }
            else if (type == 102)
            {
                v = inflater.inflate(R.layout.dashboard_event_weekly_summary, null);
                View closeBtn = v.findViewById(R.id.close_big);
                closeBtn.setTag(item.record.getDbKey());
                closeBtn.setOnClickListener(itemClickListener);

                // weekly summary; changes against the previous week are clamped to +-999%
                try
                {
                    obj = parseJson(item.record.getTextValue());
                    ((TextView) v.findViewById(R.id.titleSteps)).setText(getTitle(type, obj));

                    long calTotal = obj.getLong("cal_total");
                    // Previous-week totals are optional. A missing key leaves 0, which hides that
                    // metric's arrow and percentage.
                    long prevCalTotal = 0;
                    try
                    {
                        prevCalTotal = obj.getLong("prev_cal_total");
                    }
                    catch (Exception ex)
                    {
                    }
                    boolean hasCalDiff = false;
                    double calDiff = 0;
                    if (prevCalTotal > 0)
                    {
                        // Percent change against the previous week. 1,200,000 against 1,000,000
                        // gives 20, shown as 20% with the up arrow. 20,000 against 1,000 gives
                        // 1900, which the clamp cuts to 999.
                        calDiff = (double) (calTotal - prevCalTotal) / (double) prevCalTotal * 100;
                        if (calDiff > 999) calDiff = 999;
                        if (calDiff < -999) calDiff = -999;
                        hasCalDiff = true;
                    }

                    // Calorie figures are divided by 1000 before display, so 1,234,567 shows as
                    // 1,234 with the #,###,### grouping.
                    long calKcal = calTotal / 1000;
                    long calAverage = obj.getLong("cal_average") / 1000;
                    long calBest = obj.getLong("cal_best") / 1000;
                    long stepTotal = obj.getLong("step_total");
                    long prevStepTotal = 0;
                    try
                    {
                        prevStepTotal = obj.getLong("prev_step_total");
                    }
                    catch (Exception ex)
                    {
                    }
                    boolean hasStepDiff = false;
                    double stepDiff = 0;
                    if (prevStepTotal > 0)
                    {
                        stepDiff = (double) (stepTotal - prevStepTotal) / (double) prevStepTotal * 100;
                        if (stepDiff > 999) stepDiff = 999;
                        if (stepDiff < -999) stepDiff = -999;
                        hasStepDiff = true;
                    }

                    long stepAverage = obj.getLong("step_average");
                    long stepBest = obj.getLong("step_best");
                    // Sleep averages arrive in seconds and are cut to whole minutes. 27,000
                    // seconds gives 450 minutes, shown below as 7 hours and 30 minutes.
                    long sleepMins = obj.getLong("sleep_average") / 60;
                    long deepMins = obj.getLong("deeprem_average") / 60;
                    long liteMins = obj.getLong("lite_average") / 60;
                    long beginTime = obj.getLong("begin_time");
                    long endTime = obj.getLong("end_time");

                    // Distance is optional as a whole, and without dist_total the distance group
                    // is hidden. Average and best share one try, so a missing average also leaves
                    // best at 0.
                    boolean hasDist = false;
                    long distTotal = 0;
                    try
                    {
                        distTotal = obj.getLong("dist_total");
                        hasDist = true;
                    }
                    catch (Exception ex)
                    {
                    }
                    long prevDistTotal = 0;
                    try
                    {
                        prevDistTotal = obj.getLong("prev_dist_total");
                    }
                    catch (Exception ex)
                    {
                    }
                    boolean hasDistDiff = false;
                    double distDiff = 0;
                    if (prevDistTotal > 0)
                    {
                        distDiff = (double) (distTotal - prevDistTotal) / (double) prevDistTotal * 100;
                        if (distDiff > 999) distDiff = 999;
                        if (distDiff < -999) distDiff = -999;
                        hasDistDiff = true;
                    }

                    long distAverage = 0;
                    long distBest = 0;
                    try
                    {
                        distAverage = obj.getLong("dist_average");
                        distBest = obj.getLong("dist_best");
                    }
                    catch (Exception ex)
                    {
                    }

                    TextView tvDate = (TextView) v.findViewById(R.id.tvDate);
                    Date sTm = new Date(beginTime * 1000);
                    Date eTm = new Date(endTime * 1000);
                    tvDate.setText(String.format("%d/%d/%d - %d/%d/%d", sTm.getYear() + 1900, sTm.getMonth() + 1, sTm.getDate(), eTm.getYear() + 1900, eTm.getMonth() + 1, eTm.getDate()));

                    DecimalFormat df = new DecimalFormat("#,###,###");
                    ((TextView) v.findViewById(R.id.weekly_steps_total)).setText(df.format(stepTotal));
                    ((TextView) v.findViewById(R.id.weekly_steps_average)).setText(df.format(stepAverage));
                    ((TextView) v.findViewById(R.id.weekly_steps_best)).setText(df.format(stepBest));

                    ImageView stepArrow = (ImageView) v.findViewById(R.id.weekly_steps_arrow);
                    stepArrow.setVisibility(hasStepDiff ? View.VISIBLE : View.GONE);
                    if (hasStepDiff)
                        stepArrow.setImageResource(stepDiff >= 0 ? R.drawable.ic_trend_up : R.drawable.ic_trend_down);
                    TextView tvStepDiff = (TextView) v.findViewById(R.id.weekly_steps_diff);
                    tvStepDiff.setVisibility(hasStepDiff ? View.VISIBLE : View.GONE);
                    if (hasStepDiff)
                        tvStepDiff.setText(String.format("%d%%", Math.abs((long) stepDiff)));

                    ((TextView) v.findViewById(R.id.weekly_calories_total)).setText(df.format(calKcal));
                    ((TextView) v.findViewById(R.id.weekly_calories_average)).setText(df.format(calAverage));
                    ((TextView) v.findViewById(R.id.weekly_calories_best)).setText(df.format(calBest));

                    ImageView calArrow = (ImageView) v.findViewById(R.id.weekly_calories_arrow);
                    calArrow.setVisibility(hasCalDiff ? View.VISIBLE : View.GONE);
                    if (hasCalDiff)
                        calArrow.setImageResource(calDiff >= 0 ? R.drawable.ic_trend_up : R.drawable.ic_trend_down);
                    TextView tvCalDiff = (TextView) v.findViewById(R.id.weekly_calories_diff);
                    tvCalDiff.setVisibility(hasCalDiff ? View.VISIBLE : View.GONE);
                    if (hasCalDiff)
                        tvCalDiff.setText(String.format("%d%%", Math.abs((long) calDiff)));

                    // hours and minutes
                    ((TextView) v.findViewById(R.id.weekly_sleep_hours)).setText(String.format("%d", sleepMins / 60));
                    ((TextView) v.findViewById(R.id.weekly_sleep_minutes)).setText(String.format("%d", sleepMins % 60));
                    ((TextView) v.findViewById(R.id.weekly_deep_sleep_hours)).setText(String.format("%d", deepMins / 60));
                    ((TextView) v.findViewById(R.id.weekly_deep_sleep_minutes)).setText(String.format("%d", deepMins % 60));
                    ((TextView) v.findViewById(R.id.weekly_light_sleep_hours)).setText(String.format("%d", liteMins / 60));
                    ((TextView) v.findViewById(R.id.weekly_light_sleep_minutes)).setText(String.format("%d", liteMins % 60));

                    ViewGroup distGroup = (ViewGroup) v.findViewById(R.id.weekly_distance_group);
                    if (!hasDist)
                        distGroup.setVisibility(View.GONE);
                    else
                    {
                        distGroup.setVisibility(View.VISIBLE);
                        TextView tvDistTotal = (TextView) v.findViewById(R.id.weekly_distance_total);
                        TextView tvDistUnit = (TextView) v.findViewById(R.id.weekly_distance_unit);
                        TextView tvDistAverage = (TextView) v.findViewById(R.id.weekly_distance_average);
                        TextView tvDistBest = (TextView) v.findViewById(R.id.weekly_distance_best);

                        ImageView distArrow = (ImageView) v.findViewById(R.id.weekly_distance_arrow);
                        distArrow.setVisibility(hasDistDiff ? View.VISIBLE : View.GONE);
                        if (hasDistDiff)
                            distArrow.setImageResource(distDiff >= 0 ? R.drawable.ic_trend_up : R.drawable.ic_trend_down);
                        TextView tvDistDiff = (TextView) v.findViewById(R.id.weekly_distance_diff);
                        tvDistDiff.setVisibility(hasDistDiff ? View.VISIBLE : View.GONE);
                        if (hasDistDiff)
                            tvDistDiff.setText(String.format("%d%%", Math.abs((long) distDiff)));

                        // WorkoutFormatter formats the distances and also decides between the km
                        // and mi unit labels.
                        WorkoutFormatter formatter = new WorkoutFormatter(getActivity());
                        tvDistTotal.setText(formatter.formatDistance(distTotal));
                        tvDistUnit.setText(formatter.isMetric() ? getString(R.string.distance_unit_km) : getString(R.string.distance_unit_mi));
                        tvDistAverage.setText(formatter.formatDistance(distAverage));
                        tvDistBest.setText(formatter.formatDistance(distBest));
                    }
                }
                catch (Exception ex)
                {
                }
            }
            else
            {
                if (type == 302)
                {
                    // Raw text kept final so the button handler can parse it again with
                    // GcmMessage.parseFull on each tap.
                    final String textValue = item.record.getTextValue();
                    v = inflater.inflate(R.layout.dashboard_event_pals_message, null);

                    Button btn = (Button) v.findViewById(R.id.btn);
                    btn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            com.pelvador.ilib.FitnessPalsSettings.GcmMessage message =
                                    com.pelvador.ilib.FitnessPalsSettings.GcmMessage.parseFull(getActivity(),
                                            textValue);

                            if (message != null)
                            {
                                // Actions are compared case-insensitively. An unknown action
                                // returns without clearing pending messages, and so does OPEN_URL
                                // with an empty url.
                                if (message.action.equalsIgnoreCase("BUTTON_ACTION_OPEN_MSG_ACT"))
                                    PalsHelper.startMessageDialog(getActivity(), -1, message);
                                else if (message.action.equalsIgnoreCase("BUTTON_ACTION_OPEN_FRIEND_MGT_ACT"))
                                {
                                    // A sender missing from the friend cache is sent to friend
                                    // management, and a known sender to the message dialog.
                                    FriendItem friend = FriendCache.load(getActivity()).findByIdString(message.fromUid);
                                    // new
                                    if (friend == null)
                                        PalsHelper.startFriendManagement(getActivity(), -1, message);
                                    else
                                        PalsHelper.startMessageDialog(getActivity(), -1, message);
                                }
                                else if (message.action.equalsIgnoreCase("BUTTON_ACTION_OPEN_TEAM_MANAGE_ACT"))
                                {
                                    Intent i = new Intent(getActivity(), QSportClubTeamManageActivity.class);
                                    final Bundle extras = new Bundle();
                                    // Opens the team screen on page 0 and passes along the sender
                                    // uid.
                                    extras.putInt("def_page", 0);
                                    extras.putString("fromUid", message.fromUid);
                                    i.putExtras(extras);
                                    startActivity(i);
                                }
                                else if (message.action.equalsIgnoreCase("BUTTON_ACTION_OPEN_URL") && !TextUtils.isEmpty(message.url))
                                {
                                    try
                                    {
                                        Uri uri = Uri.parse(message.url);
                                        // Only URIs that NetUtils.isHttpUri accepts are opened in
                                        // a viewer. Either way this branch returns before
                                        // clearPendingMessages, and so does a parse error.
                                        if (uri != null && NetUtils.isHttpUri(uri))
                                        {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                        return;
                                    }
                                    catch (Exception ex)
                                    {
                                        return;
                                    }
                                }
                                else
                                    return;

                                // Reached only after the message dialog, friend management or the
                                // team screen was started.
                                PalsHelper.clearPendingMessages(getActivity(), message);
                            }
                        }
                    });

                    TextView title = (TextView) v.findViewById(R.id.titleSteps);
                    TextView tvString = (TextView) v.findViewById(R.id.textView4);

                    // obj stays null for empty text, and getTitle does not read it for type 302.
                    if (textValue != null && textValue.length() > 0)
                        obj = parseJson(textValue);

                    String stepsTitle = getTitle(type, obj);

                    title.setText(stepsTitle);

                    String result = buildSubtitle(item.record.getTime(), item.record.getType(),
                            item.record.getTextValue(), item.record.getLongValue());
                    tvString.setText(result);

                    TextView tvTime = (TextView) v.findViewById(R.id.textView5);
                    String agoStr = formatTimeAgo(item.record.getTime());
                    tvTime.setText(agoStr);

                    title.setTextColor(getResources().getColor(R.color.text_highlight));
                    tvString.setTextColor(getResources().getColor(R.color.text_highlight));

                    ImageView iconView = (ImageView) v.findViewById(R.id.icon);

                    // buildItems gives type 302 level 12, and that level picks this icon.
                    iconView.setImageResource(UvAdvice.iconForLevel(item.level));
                }
                // other
                else
                {
                    String textvalue = item.record.getTextValue();

                    if (textvalue != null && textvalue.length() > 0)
                        obj = parseJson(textvalue);

                    v = inflater.inflate(R.layout.dashboard_event_item, null);
                    TextView title = (TextView) v.findViewById(R.id.titleSteps);
                    TextView tvString = (TextView) v.findViewById(R.id.textView4);

                    String stepsTitle = getTitle(type, obj);

                    title.setText(stepsTitle);

                    String result = buildSubtitle(item.record.getTime(), item.record.getType(),
                            item.record.getTextValue(), item.record.getLongValue());
                    tvString.setText(result);

                    TextView tvTime = (TextView) v.findViewById(R.id.textView5);
                    String agoStr = formatTimeAgo(item.record.getTime());
                    tvTime.setText(agoStr);

                    title.setTextColor(getResources().getColor(R.color.text_highlight));
                    tvString.setTextColor(getResources().getColor(R.color.text_highlight));

                    ImageView iconView = (ImageView) v.findViewById(R.id.icon);
                    // one icon per level of the "current" value
                    if (item.level == 10)
                    {
                        try
                        {
                            int steps[] =
                                {
                                    R.drawable.ic_uv_alert_0,
                                    R.drawable.ic_uv_alert_1,
                                    R.drawable.ic_uv_alert_2,
                                    R.drawable.ic_uv_alert_3,
                                    R.drawable.ic_uv_alert_4,
                                    R.drawable.ic_uv_alert_5,
                                    R.drawable.ic_uv_alert_6,
                                    R.drawable.ic_uv_alert_7,
                                    R.drawable.ic_uv_alert_8,
                                    R.drawable.ic_uv_alert_9,
                                    R.drawable.ic_uv_alert_10,
                                    R.drawable.ic_uv_alert_11
                                };
                            // Reads the UV value from the record JSON. A value from 0 to 11 picks
                            // the matching alert icon, so 7 gives ic_uv_alert_7. Values outside
                            // that range, or missing JSON, keep the layout's icon.
                            int lvl = (int) obj.getLong("current");

                            if (lvl >= 0 && lvl < 12)
                            {
                                iconView.setImageResource(steps[lvl]);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                        iconView.setImageResource(UvAdvice.iconForLevel(item.level));
                }

                // Shared by the 302 branch and the generic branch, which both inflate layouts that
                // contain a close_big view.
                View closeBtn = v.findViewById(R.id.close_big);
                closeBtn.setTag(item.record.getDbKey());
                closeBtn.setOnClickListener(itemClickListener);
            }
            return v;
        }

        /**
         * Close-button handler shared by all rows. It reads the record key from the view tag and
         * calls DataManager.isSet with it. On false it only shows the event_delete toast. On true
         * it removes the row and dismisses the dialog when none remain, which notifies the parent
         * through onDismiss.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel all callbacks of click
                v.setOnClickListener(null);
				
				// The tag set in createItemView is the boxed key, and unboxing needs a non-null
				// Long.
				long tmID = (Long) v.getTag();

				DataManager mgr = new DataManager(getActivity());
				boolean result = mgr.isSet(tmID);

				// On a false result the button keeps no listener, so that row cannot be closed
				// again until the list is rebuilt.
				if (!result)
				{
					Toast.makeText(getActivity(),
							getString(R.string.event_delete),
							Toast.LENGTH_LONG).show();
				}
				else
				{
					// adapter is the fragment's current adapter, which may be newer than the one
					// that built this row. Removal goes by key, so it still finds the matching
					// item if present.
					adapter.removeItemById(tmID);

					if (adapter.getCount() <= 0)
						dialog.dismiss();
				}
            }
        };

        /**
         * Returns null on any parse failure, including null or non-object text, so callers either
         * check for null or read inside a try.
         */
        private JSONObject parseJson(String text)
        {
            try
            {
                JSONObject json = new JSONObject(text);
                return json;
            }
            catch (Exception ex)
            {
            }

            return null;
        }

        /**
         * Gives the relative age of an epoch-seconds time. Future times give an empty string and
         * under 60 seconds gives just now. After that come whole minutes, hours and days,
         * truncated, and from 30 days on a "MMM d, y" date. For example, a difference of 7,250
         * seconds gives 2 hours, and 90 seconds gives 1 minute.
         */
        private String formatTimeAgo(long tmStamp)
        {
            long now = System.currentTimeMillis() / 1000;

            if (now < tmStamp)
                return "";

            long diff = now - tmStamp;

            if (diff >= 86400 * 30)
            {
                Date temp = new Date(tmStamp * 1000);
                // Month name and day follow the default locale and time zone.
                SimpleDateFormat format = new SimpleDateFormat("MMM d, y");
                return format.format(temp);
            }
            else if (diff >= 86400)
            {
                int days = (int) (diff / 86400);
                return String.format(getString(R.string.time_ago_days), days);
            }
            else if (diff >= 3600)
            {
                int hours = (int) (diff / 3600);
                return String.format(getString(R.string.time_ago_hours), hours);
            }
            else if (diff >= 60)
            {
                int mins = (int) (diff / 60);
                return String.format(getString(R.string.time_ago_minutes), mins);
            }

            return getString(R.string.time_ago_just_now);
        }

        /**
         * Maps a type code to its title resource by linear search and returns an empty string for
         * unknown types. Type 206 formats its title with the UV value from the JSON, capped at 11,
         * and a matching label. Null or missing JSON makes that title empty.
         */
        private String getTitle(long type, JSONObject obj)
        {
            // record type -> title string
            final int t2l[][] =
                    {
                            {101, R.string.event_title_goal_reminder},
                            {201, R.string.event_title_goal_reached},
                            {202, R.string.event_title_goal_reached},
                            {102, R.string.event_title_weekly_report},
                            {204, R.string.event_title_no_sleep_data},
                            {103, R.string.event_title_not_synced},
                            {203, R.string.event_title_battery},
                            {104, R.string.event_title_sleep},
                            {205, R.string.event_title_last_night_sleep},
                            {105, R.string.event_title_sun_tip},
                            {206, R.string.event_title_uv_index},
                            {301, R.string.event_title_no_sleep_data},
                            {302, R.string.event_title_pals_message},
                            {106, R.string.event_title_pals_weekly_report},
                            {107, R.string.event_title_reminder},
                            {108, R.string.event_title_weight_reminder},
                            {109, R.string.event_title_training_reminder}
                    };

            for (int i = 0; i < t2l.length; i++)
                if (type == t2l[i][0])
                {
                    if (type == 206)
                    {
                        try
                        {
                            long lvl = obj.getLong("current");
                            if (lvl >= 11) lvl = 11;
                            // Using String resource
                            lvl = (int) lvl;
                            // The format gets the capped number and the label text, so a value of
                            // 14 reads as 11 with the label for 11.
                            return String.format(getString(t2l[i][1]), lvl, getActivity()
                                    .getString(SunscreenUtils.getUvLevelLabelRes((int) lvl)));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        return "";
                    }
                    return getString(t2l[i][1]);
                }

            return "";
        }

        /**
         * Formats one leaderboard value by the stored competition type. Steps show -1 as 0,
         * distance goes through formatDistanceShort, and calories are divided by 1000 with
         * grouping, so 2,500,000 gives 2,500. Any other type gives an empty string.
         */
        public String getValueText(LeaderboardEntry entry)
        {
            String msg = "";
            if (userStore.competitionType.equals("steps"))
            {
                DecimalFormat df = new DecimalFormat("#,###,###");

                long steps = (entry.steps == -1) ? 0 : entry.steps;
                msg = df.format(steps);
            }
            else if (userStore.competitionType.equals("distance"))
            {
                msg = workoutHelper.formatDistanceShort(entry.distance);
            }
            else if (userStore.competitionType.equals("calories"))
            {
                DecimalFormat df = new DecimalFormat("#,###,###");
                long nCal = entry.calories / 1000;
                msg = df.format(nCal);
            }
            return msg;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int location)
        {
            return items.get(location);
        }

        @Override
        public long getItemId(int arg0)
        {
            // Positions double as ids, so ids shift when a row is removed.
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final UvAdvice item = (UvAdvice) getItem(position);
            return createItemView(item);
        }

        /**
         * Removes only the first item whose record key matches, and always notifies, even when
         * nothing matched. This list is the fragment's items list, so that list shrinks too.
         */
        public void removeItemById(long id)
        {
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).record.getDbKey() == id)
                {
                    items.remove(i);
                    break;
                }
            notifyDataSetChanged();
        }
    }

    @Override
    public void onCancelled()
    {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        boolean caller_is_adt_fragment = getParentFragment() instanceof DashboardCallback;
    }

    /**
     * Builds the AlertDialog around an inflated body holding the progress bar and the list, and
     * onLoadFinished adds the rows later. The user data string comes from the arguments, and saved
     * state overrides it when present.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final FragmentActivity activity = getActivity();

        Bundle args = getArguments();
        if (args != null)
            userData = args.getString("m_userData");

        // Saved state wins over the arguments, matching what onSaveInstanceState wrote under the
        // same key.
        if (savedInstanceState != null)
            userData = savedInstanceState.getString("m_userData");

        contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_dashboard_events, null);

        dialog = new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_dialog_info)
                .setTitle(R.string.events_dialog_title)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int sumthin) {
                    }
                })
                .setNegativeButton(getString(R.string.events_clear_all), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int sumthin) {
                        // Clearing is skipped when the parent fragment does not implement
                        // DashboardCallback, but the dialog still closes.
                        if (getParentFragment() instanceof DashboardCallback)
                            clearAllNotifications();
                    }
                })
                .create();

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout()
            {
                // Removes itself on the first layout pass, so this body runs at most once.
                contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        dialog.setView(contentView);

        // Sets the window's animation style by editing its attributes in place before the dialog
        // is shown.
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;

        return dialog;
    }

    @Override
    public Loader<List<EventRecord>> onCreateLoader(int id, Bundle args)
    {
        // Ignores id and args, and each call creates a TrainingListLoader for the activity.
        return new TrainingListLoader(getActivity());
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Destroys loader 400 in the activity's manager, the same id initLoader uses, so a later
        // view starts with a fresh loader.
        DeviceUtils.destroyLoader(getActivity(), 400);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        Logger.log(TAG, "onDismiss");
        // The parent is told before the framework's own dismiss handling runs.
        notifyParentDismissed();
        super.onDismiss(dialog);
    }

    @Override
    public void onLoaderReset(Loader<List<EventRecord>> arg0)
    {
    }

    @Override
    public void onLoadFinished(Loader<List<EventRecord>> arg0, List<EventRecord> data)
    {
        // Results arriving while paused are dropped. onResume restarts the loader, so they are
        // fetched again.
        if (!resumed)
            return;

        items = buildItems(data);

        // A new adapter per load rebinds every row, and the items list passed here becomes the one
        // its removals change.
        adapter = new DashboardAdapter(getActivity(), items);

        ProgressBar progress = (ProgressBar) contentView.findViewById(R.id.progressView);
        // The spinner is hidden only here, so it stays visible until the first load arrives while
        // resumed.
        progress.setVisibility(View.GONE);

        ListView listView = (ListView) contentView.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        if (Build.VERSION.SDK_INT < 5.0)
            listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);

        // Set the drawable used for the ListView focus hilight
        listView.setSelector(R.drawable.list_selector_highlight);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id)
            {
                Object obj = adapter.getItem(position);
                if (obj instanceof UvAdvice)
                {
                    UvAdvice item = (UvAdvice) obj;
                    // Only type 108 rows react to a tap, opening WeightSettingDialog with the
                    // profile weight from WatchSettings. The tag lookup in the child fragment
                    // manager stops a second copy from opening on repeated taps.
                    if (item.record.getType() == 108)
                    {
						WatchSettings dev_info_store = WatchSettings.getInstance(getContext());
						float eKg = dev_info_store.getProfileWeight();
                        FragmentManager fm = getChildFragmentManager();
                        if (fm.findFragmentByTag("RECORD_TODAY_WEIGHT") == null)
                            WeightSettingDialog.newInstance(eKg, true).show(fm, "RECORD_TODAY_WEIGHT");
                    }
                }
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Cleared after super, so loads that finish from now on are ignored.
        resumed = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set before reloading so the load this call starts is accepted by onLoadFinished.
        resumed = true;
        reloadItems();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Written under the key that onCreateDialog reads back on recreation.
        outState.putString("m_userData", userData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Public entry point for a fresh load. Results still appear only while the fragment is
     * resumed.
     */
    public void reloadItems()
    {
        initLoader();
    }

    /**
     * Implemented by a parent fragment to hear when the dialog is dismissed. The negative button
     * also needs it before clearing entries.
     */
    public interface DashboardCallback
    {
        void onDismissed();
    }
}
