/*
 * Shows the user's training plans in an expandable list whose groups carry the running, paused and
 * archived headers, and lets the user open, start or create a plan. onResume calls loadPlans,
 * which clears the lists and posts work to PlanAttr's worker handler. There refreshPlanStates
 * reloads the plans from DataManager and marks expired current plans, and then finishLoading runs
 * on the main handler to partition the plans and refresh the adapter. The groups are rebuilt from
 * the three status lists on every getGroupCount call. A bound SensorService supplies the sync
 * state that can block starting a plan.
 */
package com.pelvador.ilife.ui.training_plan;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.TimeViewUtils;
import com.pelvador.ilife.ui.inspect.InspectAttr;
import com.pelvador.ilife.ui.inspect.InspectUtils;
import com.pelvador.ilife.widget.CircleProgressDrawable;
import com.pelvador.ilife.widget.MessageDialog;

import app.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlanListFragment extends Fragment implements View.OnClickListener, ExpandableListView.OnChildClickListener {

    private final static String TAG = PlanListFragment.class.getName();
    /**
     * Set in onResume to the resumed instance. Worker runnables compare against it, so only the
     * most recently resumed fragment applies its load.
     */
    private static WeakReference<PlanListFragment> currentInstance;

    private List<TrainingPlan> planItems = new ArrayList<>();
    /**
     * Holds the non-empty lists among currentPlans, inactivePlans and archivedPlans, in that
     * order. The adapter reads groups from here, and getGroupId tells them apart by identity.
     */
    private List<List> groupedItems = new ArrayList<>();
    /**
     * Holds at most one status-1 plan. When only other plans exist, it holds a single empty
     * TrainingPlan so that the current group still appears.
     */
    private List<TrainingPlan> currentPlans = new ArrayList<>();
    private List<TrainingPlan> inactivePlans = new ArrayList<>();
    private List<TrainingPlan> archivedPlans = new ArrayList<>();

    private PlanListAdapter adapter;
    private ExpandableListView expandableList;
    private ImageView addPlanButton;
    private ViewGroup emptyView;
    private View loadingView;
    /**
     * True from loadPlans until onPlansLoaded begins.
     */
    private boolean updating;

    /**
     * Set by the first start-button tap and cleared only in onResume, so later taps do nothing
     * until the fragment resumes again.
     */
    boolean busy;

    /**
     * Null until the bound service connects and again after it disconnects. showSyncErrorIfBusy
     * treats null as state 0.
     */
    protected SensorService sensorService;

    static PlanChangeListener listener;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SensorService.LocalBinder binder = (SensorService.LocalBinder) service;
            sensorService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sensorService = null;
        }
    };

    /**
     * Opens the wizard at most once at a time. PlanAttr's dirty flag is set here and cleared in
     * onActivityResult when request 105 returns, so repeated taps while the wizard is open are
     * ignored.
     */
    private void openPlanWizard() {
        PlanAttr attr = PlanAttr.getInstance();
        if (attr.dirty) return;

        attr.dirty = true;
        Intent intent = new Intent(getActivity(), PlanWizardActivity.class);
        startActivityForResult(intent, 105);
        WatchSettings.getInstance(getContext()).setPlanGuideOnce(true);
    }

    /**
     * Binds with flags 0, so this bind does not create the service; sensorService is filled only
     * once a running SensorService connects. unbindSensorService in onDestroyView pairs with this
     * call.
     */
    private void bindSensorService() {
        Intent intent = new Intent(getActivity(), SensorService.class);
        getActivity().bindService(intent, serviceConnection, 0);
    }

    /**
     * Runs on the worker handler. It replaces planItems with the stored plans and swaps each
     * status-1 plan for the version returned by getDayStats. If that plan has expired per
     * PlanAttr.isExpired, it is written back with status 2. The expiry check uses the status read
     * before the swap.
     */
    private void refreshPlanStates() {
        DataManager manager = new DataManager(getContext());

        planItems = manager.getDays();
        int n = planItems.size();

        for (int i = 0; i < n; ++i) {
            TrainingPlan item = planItems.get(i);
            int type = item.getStatus();

            if (type == 1) {
                item = manager.getDayStats(item.getId());
                planItems.set(i, item);
            }

            if (type == 1 && PlanAttr.isExpired(item)) {
                item.setStatus(2);
                manager.replaceDay(item.getId(), item);
            }
        }
    }

    /**
     * Replaces the content layout with the plan's detail fragment and adds it to the back stack,
     * so Back returns to this list.
     */
    private void showPlanDetail(long id) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        TrainingPlanFragment fragment = TrainingPlanFragment.newInstance(id);
        transaction.setCustomAnimations(R.anim.slide_in_right, 0);
        transaction.replace(R.id.contentLayout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Called after every partition. Together with onGroupCollapsed, this keeps all groups open.
     */
    private void expandAllGroups() {
        int groupCount = adapter.getGroupCount();

        for (int i = 0; i < groupCount; ++i) {
            expandableList.expandGroup(i);
        }
    }

    private boolean isUpdating() {
        return updating;
    }

    /**
     * Empty lists are skipped, so group positions shift; for example, with no inactive plans,
     * position 1 is the archived list. This is why group ids come from list identity rather than
     * position.
     */
    private void rebuildGroups() {
        groupedItems.clear();
        if (currentPlans.size() != 0) groupedItems.add(currentPlans);
        if (inactivePlans.size() != 0) groupedItems.add(inactivePlans);
        if (archivedPlans.size() != 0) groupedItems.add(archivedPlans);
    }

    public static PlanListFragment newInstance(Context context) {
        InspectUtils.initLabels(context);

        return new PlanListFragment();
    }

    /**
     * Sorts planItems by status: 1 into currentPlans, 2 into inactivePlans and 3 into
     * archivedPlans. Only the first status-1 plan is kept; any further status-1 plan and any plan
     * with another status is deleted from storage through DataManager. Afterwards the adapter is
     * refreshed, the empty view shows only when all three lists are empty, and all groups are
     * expanded.
     */
    private void partitionPlans() {
        currentPlans.clear();
        inactivePlans.clear();
        archivedPlans.clear();

        for (TrainingPlan plan : planItems) {
            int type = plan.getStatus();
            if (type == 1) {
                if (currentPlans.size() == 0) {
                    currentPlans.add(plan);
                } else {
                    new DataManager(getContext()).deleteTraining(plan.getId());
                }
            } else if (type == 2) {
                inactivePlans.add(plan);
            } else if (type == 3) {
                archivedPlans.add(plan);
            } else {
                new DataManager(getContext()).deleteTraining(plan.getId());
            }
        }

        boolean isAlone = currentPlans.size() == 0 &&
                inactivePlans.size() == 0 &&
                archivedPlans.size() == 0;

        // An empty entry keeps the current group present when only older plans exist.
        if (!isAlone && currentPlans.size() == 0) {
            currentPlans.add(new TrainingPlan());
        }

        adapter.notifyDataSetChanged();
        emptyView.setVisibility(isAlone ? View.VISIBLE : View.GONE);
        expandAllGroups();
    }

    /**
     * Clears the lists, shows the loading view and reloads the plans on the worker handler.
     */
    private void loadPlans() {
        currentPlans.clear();
        inactivePlans.clear();
        archivedPlans.clear();

        adapter.notifyDataSetChanged();
        // Marks a load in progress before the worker runnable is queued.
        updating = true;
        setLoadingVisible(true);

        // The runnable checks currentInstance, so a load queued by a fragment that a newer resumed
        // instance has replaced is dropped.
        CommonUtils.postRunnable(PlanAttr.getInstance().workerHandler, new Runnable() {
            @Override
            public void run() {
                if (currentInstance != null && currentInstance.get() == PlanListFragment.this) {
                    onPlansLoaded();
                }
            }
        }, 0, true);
    }

    public static void setListener(PlanChangeListener newListener) {
        listener = newListener;
    }

    private void setLoadingVisible(boolean visible) {
        loadingView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void unbindSensorService() {
        Activity activity = getActivity();
        activity.unbindService(serviceConnection);
    }

    /**
     * Runs on the worker handler, where the storage reads and writes of refreshPlanStates happen.
     * The view work in finishLoading is posted to the main handler under the key "Update root"
     * with no delay.
     */
    private void onPlansLoaded() {
        updating = false;
        refreshPlanStates();

        if (isUpdating()) return;
        CommonUtils.postAtTimeOrReplace(TimeViewUtils.mainHandler, new Runnable() {
            @Override
            public void run() {
                finishLoading();
            }
        }, "Update root", 0, true);
    }

    /**
     * Runs on the main handler. It hides the loading view and partitions the freshly read plans
     * into the list.
     */
    private void finishLoading() {
        setLoadingVisible(false);
        partitionPlans();
    }

    /**
     * Returns true and shows a write-failed dialog when the sensor service reports state 3 or 5.
     * The dialog is looked up by tag first, so a repeated tap does not stack a second copy. With
     * no connected service the state is 0, and the method returns false.
     */
    boolean showSyncErrorIfBusy() {
        int syncState = sensorService != null ? sensorService.getSnrState() : 0;

        if (syncState == 3 || syncState == 5) {
            FragmentManager manager = getFragmentManager();
            MessageDialog dialog = (MessageDialog) manager.findFragmentByTag("DIALOG_WRITE_ERROR_IN_SYNC");
            if (dialog == null) {
                dialog = MessageDialog.newInstance(
                        2,
                        R.drawable.ic_plan_sync,
                        getString(R.string.plan_title),
                        getString(R.string.msg_sync_write_failed),
                        getString(android.R.string.ok),
                        null);
                dialog.show(manager, "DIALOG_WRITE_ERROR_IN_SYNC");
            }

            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The wizard is back: the plan list may open it again.
        if (requestCode == 105)
            PlanAttr.getInstance().dirty = false;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // A child whose id is -1 opens the plan wizard instead of a detail page.
        final TrainingPlan plan = adapter.getChild(groupPosition, childPosition);
        long planId = plan.getId();
        if (planId == -1) {
            openPlanWizard();
            return true;
        }

        showPlanDetail(planId);
        return true;
    }

    @Override
    public void onClick(View v) {
        // The start and detail listeners are attached only to rows of the current group, which
        // holds one plan, so the tapped button belongs to currentPlans.get(0).
        final TrainingPlan plan = currentPlans.get(0);

        int id = v.getId();
        if (id == R.id.planStart) {
            // Starting is refused while the sensor service is in a sync state that blocks writes.
            if (showSyncErrorIfBusy())
                return;

            TimeViewUtils.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    long id = plan.getId();
                    if (busy) {
                        return;
                    }

                    busy = true;

                    // When today has nothing playable, the list is redrawn instead, so
                    // getChildView sets the start button again from the plan's state.
                    if (!PlanAttr.hasPlayableToday(plan)) {
                        PlanListAdapter listAdapter = adapter;
                        listAdapter.notifyDataSetChanged();
                        return;
                    }

                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivity) {
                        // The workout opens only when the host is MainActivity.
                        PlanAttr.openWorkoutAsync((MainActivity) activity, id);
                    }
                }
            });
        } else if (id == R.id.planDetail) {
            TimeViewUtils.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    long id = plan.getId();
                    showPlanDetail(id);

                    long today = CommonUtils.getTodayDayNumber();
                    // The toast shows when today is before the plan start.
                    if (today < PlanAttr.planStart(plan)) {
                        Toast.makeText(getActivity(), R.string.plan_detail_not_started_toast, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the settings action while the plan list is shown. The null check covers menus that
        // lack that item.
        MenuItem item = menu.findItem(R.id.action_settings);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_plan_list, container, false);

        expandableList = v.findViewById(R.id.expandableList);
        expandableList.setOnChildClickListener(this);
        adapter = new PlanListAdapter();
        expandableList.setAdapter(adapter);
        // Group indicators are removed. Groups cannot stay collapsed anyway, since
        // onGroupCollapsed re-expands them.
        expandableList.setGroupIndicator(null);

        emptyView = (LinearLayout) v.findViewById(R.id.empty);

        addPlanButton = v.findViewById(R.id.addPlan);
        addPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlanWizard();
            }
        });

        loadingView = v.findViewById(R.id.loading);
        // The service is bound together with the view and unbound in onDestroyView.
        bindSensorService();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbindSensorService();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the start-button guard each time the fragment returns to the foreground.
        busy = false;

        // The cast requires the host activity to be MainActivity.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.updateActionBar(true, getString(R.string.plan_title));

        // Registering this instance before loadPlans lets the queued runnable recognise it as
        // current.
        currentInstance = new WeakReference<>(this);
        loadPlans();
    }

    public interface PlanChangeListener {

    }

    /**
     * Adapter over groupedItems. Children are TrainingPlan rows, and group ids 0, 1 and 2 mark the
     * current, inactive and archived lists.
     */
    private class PlanListAdapter extends BaseExpandableListAdapter {

        @Override
        public TrainingPlan getChild(int groupPosition, int childPosition) {
            List<TrainingPlan> group = getGroup(groupPosition);
            return group.get(childPosition);
        }

        @Override
        public List<TrainingPlan> getGroup(int groupPosition) {
            return groupedItems.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            TrainingPlan item = getChild(groupPosition, childPosition);
            return item.getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Binds one plan row. A plan with id -1 shows only the planItem view. Other plans show an
         * icon, name, duration and distance, and calorie result. The current plan also shows
         * progress and start controls, while plans in other groups show a date range.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v = convertView;
            if (convertView == null) {
                Context context = getContext();
                v = LayoutInflater.from(context).inflate(R.layout.layout_plan_list_item, parent, false);
            }

            TrainingPlan item = getChild(groupPosition, childPosition);
            long itemId = item.getId();
            if (itemId == -1) {
                v.findViewById(R.id.planItem).setVisibility(View.VISIBLE);
                v.findViewById(R.id.planContent).setVisibility(View.GONE);
                return v;
            }

            Context context = getContext();
            DataManager manager = new DataManager(context);
            long value = 0;

            v.findViewById(R.id.planItem).setVisibility(View.GONE);
            v.findViewById(R.id.planContent).setVisibility(View.VISIBLE);

            ImageView iconImage = v.findViewById(R.id.planIcon);

            // Goals 1 and 2 choose an icon; any other goal leaves resId at 0.
            int kind = item.getGoal();
            int resId = 0;
            switch (kind) {
                case 1:
                    resId = R.drawable.ic_plan_static;
                    break;
                case 2:
                    resId = R.drawable.ic_plan_dynamic;
                    break;
            }

            iconImage.setImageResource(resId);

            TextView planName = v.findViewById(R.id.planName);
            planName.setText(item.getName());

            TextView planMetrics = v.findViewById(R.id.planMetrics);

            ArrayList<TrainingPlan.DayData> days = item.getDayItems();
            long duration;
            long distance;

            // With day items, the totals come from DataManager.buildTotals over them; without day
            // items, the plan's stored duration and distance are used.
            if (days != null) {
                DataManager.DayTotals totals = manager.buildTotals(days);
                duration = totals.sumA;
                distance = totals.sumB;
            } else {
                duration = item.getDuration();
                distance = item.getDistance();
            }

            value = duration;
            String durationValue = TimeViewUtils.formatDuration((int) value);

            value = distance;
            // When the labels cache is empty, the labels are initialised first so distance
            // formatting has them.
            if (InspectUtils.labelsCache == null) {
                InspectUtils.initLabels(getContext());
            }
            String distanceValue = PlanAttr.formatDistance((int) value);

            String text = String.format("%s - %s", durationValue, distanceValue);
            planMetrics.setText(text);

            // The sign picks the gain or burn icon, and only the absolute value is shown. For
            // example, -250 shows the burn icon with 250 formatted as calories; zero also counts
            // as burn.
            value = days == null ? item.getWeightDiff() : manager.computeDayDiff(item);
            boolean isPositive = value > 0;

            ImageView resultIcon = v.findViewById(R.id.planResultIcon);
            resId = isPositive ? R.drawable.ic_calories_result_gain : R.drawable.ic_calories_result_burn;
            resultIcon.setImageResource(resId);

            TextView resultValueText = v.findViewById(R.id.planResultValue);
            long caloriesDifference = Math.abs(value);
            String s = InspectAttr.formatCalories(caloriesDifference);
            resultValueText.setText(s);

            TextView dateRange = v.findViewById(R.id.planDateRange);
            LinearLayout contentRoot = v.findViewById(R.id.planProgressLayout);
            ImageView playButton = v.findViewById(R.id.planStart);
            ImageView detailButton = v.findViewById(R.id.planDetail);
            // Start is disabled by default and is enabled below only when today has something to
            // play.
            playButton.setEnabled(false);

            // Group id 0 is the current plan and shows progress and the start button. Other groups
            // show the date range and return early, so their rows get no click listeners.
            if (getGroupId(groupPosition) == 0) {
                playButton.setVisibility(View.VISIBLE);
                contentRoot.setVisibility(View.VISIBLE);
                dateRange.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.INVISIBLE);
                dateRange.setVisibility(View.VISIBLE);
                contentRoot.setVisibility(View.GONE);

                // Locale.US keeps the digits Western. The range reads year/month/day -
                // year/month/day, with month and day zero-padded to two digits.
                text = String.format(Locale.US, "%d/%02d/%02d - %d/%02d/%02d",
                        item.startYear, item.startMonth, item.startDay,
                        item.endYear, item.endMonth, item.endDay);
                dateRange.setText(text);
                return v;
            }

            Resources resources = getResources();
            NinePatchDrawable progressBackground = (NinePatchDrawable) resources.getDrawable(R.drawable.bg_plan_stroke);
            ImageView progressImage = v.findViewById(R.id.planProgress);
            Bitmap iconBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_plan_dumbbell);
            float progressSize = InspectUtils.dpToPixels(14.0F);
            // max is at least 1, so the percentage below never divides by zero. With day items it
            // counts the non-empty days; otherwise it uses the plan's total count.
            int max = Math.max(1, days == null ? item.getTotalCount() : manager.countNonEmptyDays(days));
            int count = days == null ? item.getFinishCount() : manager.countRecordedDays(days);

            CircleProgressDrawable progressDrawable = new CircleProgressDrawable(context, iconBitmap, progressBackground, progressSize / 2.0F);
            // Integer percentage: 3 of 8 days gives 300 / 8 = 37.
            progressDrawable.setProgress(count * 100 / max, false);
            progressImage.setImageDrawable(progressDrawable);

            text = String.format("%d/%d", count, max);
            TextView progressText = v.findViewById(R.id.planProgressText);
            progressText.setText(text);

            // When today is playable, the start button gets this fragment as its listener.
            // Otherwise the detail button is wired only when today is not in the plan or has no
            // record yet.
            if (PlanAttr.hasPlayableToday(item)) {
                playButton.setEnabled(true);
                playButton.setOnClickListener(PlanListFragment.this);
            } else {
                PlanAttr.Day day = PlanAttr.findTodayInPlan(item);

                if (day == null || !day.hasRecord()) {
                    detailButton.setOnClickListener(PlanListFragment.this);
                }
            }

            return v;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return getGroup(groupPosition).size();
        }

        /**
         * Regroups from the three lists on every call, so the group list follows those lists
         * without a separate update step.
         */
        @Override
        public int getGroupCount() {
            rebuildGroups();
            return groupedItems.size();
        }

        /**
         * Compares by identity, not content, so each position maps to its source list. A list that
         * is not one of the three gives -1.
         */
        @Override
        public long getGroupId(int groupPosition) {
            List<TrainingPlan> group = getGroup(groupPosition);
            return (group == currentPlans ? 0 :
                    group == inactivePlans ? 1 :
                            group == archivedPlans ? 2 : -1);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_plan_list_group_header, parent, false);
            }

            TextView groupHeaderText = (TextView) convertView.findViewById(R.id.groupHeaderTitle);

            // Ids 0, 1 and 2 pick the running, paused and archived header text; any other id falls
            // to 0.
            int id = (int) getGroupId(groupPosition);

            switch (id) {
                case 0:
                    id = R.string.plan_header_running;
                    break;
                case 1:
                    id = R.string.plan_header_paused;
                    break;
                case 2:
                    id = R.string.plan_header_archived;
                    break;
                default:
                    id = 0;
                    break;
            }

            groupHeaderText.setText(id);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Always false; the empty state is shown through emptyView in partitionPlans instead.
         */
        @Override
        public boolean isEmpty() {
            return false;
        }

        /**
         * Re-expands any group right after it collapses, so groups stay open.
         */
        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
            expandableList.expandGroup(groupPosition);
        }
    }
}
