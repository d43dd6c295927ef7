/*
 * Shows one workout as a list of typed rows that HistoryLoader builds under loader id 601 on the
 * activity's loader manager, and lets the user edit the workout's description, weather and day
 * comment. HistoryAdapter turns each row into a layout chosen by its type. A tap on an action,
 * link or menu row opens the description, weather or comment dialog in the child fragment manager.
 * The dialog callbacks write the change through DataManager, then call reloadWorkout, which
 * restarts the loader so the list is rebuilt. workoutId is the shared state: onCreate sets it,
 * onSaveInstanceState keeps it and reloadWorkout changes it. onActivityCreated must create the
 * adapter before any loader callback uses it.
 */
package com.pelvador.ilife.ui.history;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pelvador.ilib.service.TrackingSession;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.InputDialog;
import com.pelvador.ilife.ui.WeatherTypeDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the loader callback for its own list and as the receiver of text input and weather
 * choices, so every edit comes back through onInputConfirmed or onSelected.
 */
public class WorkoutHistoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<HistoryEntry>>, InputDialog.InputDialogHost, WeatherTypeDialog.WeatherTypeCallback {

    private static final String TAG = WorkoutHistoryFragment.class.getSimpleName();
    /**
     * One key serves three bundles: the fragment arguments, the saved instance state and the
     * loader arguments that onCreateLoader reads.
     */
    private static final String ARG_WORKOUT_ID = "m_workoutId";
    /**
     * Stays 0 when neither the arguments nor the saved state hold the key, because Bundle.getLong
     * defaults to 0.
     */
    private long workoutId;
    /**
     * Created in onActivityCreated; onLoadFinished and onLoaderReset depend on it already
     * existing.
     */
    HistoryAdapter adapter;

    /**
     * The comment is stored on the day stats record found by the workout's time, not on the
     * workout entry. With no day record the method returns and no dialog opens.
     */
    private void showCommentDialog() {
        DataManager dm = new DataManager(getActivity());
        TrainingPlan.TrainingItem dayStats = dm.getDayStatsRecord(dm.queryKeyRecord(workoutId).getTime());
        if (dayStats == null)
            return;
        String comment = dayStats.trainingComment == null ? "" : dayStats.trainingComment;
        // An empty comment is shown as the hint text. onInputConfirmed treats that same hint,
        // confirmed unchanged, as no edit.
        if (comment.isEmpty())
            comment = getString(R.string.cstr_comment_empty_hint);
        FragmentManager fm = getChildFragmentManager();
        // Checking the tag first stops a quick second tap from stacking another dialog while one
        // is already showing.
        if (fm.findFragmentByTag("EDIT_COMMENT") == null) {
            // Request code 1 sends the confirmed text to the comment branch of onInputConfirmed.
            // The other numbers are passed to InputDialog as given.
            DialogFragment dialog = InputDialog.newInstance(1, 131073,
                    getString(R.string.CSTR_EDIT), comment, 512, 0, getString(android.R.string.ok), true);
            dialog.show(fm, "EDIT_COMMENT");
            dialog.setCancelable(true);
        }
    }

    /**
     * Request code 0 in the dialog below sends the result to the description branch of
     * onInputConfirmed.
     */
    private void showDescriptionDialog() {
        DataManager dm = new DataManager(getActivity());
        ExerciseSummary workoutEntry = dm.queryKeyRecord(workoutId);
        String modeDesc = workoutEntry.getTypeDescription();
        // With no custom description, the name ActivityIconProvider gives for the workout type is
        // prefilled. onInputConfirmed compares the input with the stored empty description, so
        // confirming this name unchanged saves it as the description.
        if (modeDesc.isEmpty()) {
            ActivityIconProvider sportTypeHelper = new ActivityIconProvider(getActivity());
            modeDesc = sportTypeHelper.getName(workoutEntry.getType());
        }
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("EDIT_DESCRIPTION") == null) {
            DialogFragment dialog = InputDialog.newInstance(0, 1,
                    getString(R.string.CSTR_EDIT), modeDesc, 64, 0, getString(android.R.string.ok), true);
            dialog.show(fm, "EDIT_DESCRIPTION");
            dialog.setCancelable(true);
        }
    }

    /**
     * The dialog opens preset to the workout's current weather, and the choice comes back through
     * onSelected.
     */
    private void showWeatherDialog() {
        DataManager dm = new DataManager(getContext());
        ExerciseSummary workoutEntry = dm.queryKeyRecord(workoutId);
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("DIALOG_WEATHER") == null) {
            DialogFragment dialog = WeatherTypeDialog.newInstance(
                    getString(R.string.remind_header_weather), workoutEntry.getWeather());
            dialog.show(fm, "DIALOG_WEATHER");
            dialog.setCancelable(true);
        }
    }

    /**
     * The id goes into the arguments so it survives re-creation; onCreate reads it back.
     */
    public static WorkoutHistoryFragment newInstance(long workoutId) {
        WorkoutHistoryFragment f = new WorkoutHistoryFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_WORKOUT_ID, workoutId);
        f.setArguments(args);
        return f;
    }

    /**
     * Reads the entry fresh, sets only the weather, writes it back, then reloads so the weather
     * row shows the new value.
     */
    @Override
    public void onSelected(int weatherType) {
        DataManager dm = new DataManager(getContext());
        ExerciseSummary workoutEntry = dm.queryKeyRecord(workoutId);
        workoutEntry.setWeather(weatherType);
        // The third argument is a different value from the one the description update passes to
        // updateEntry.
        dm.updateEntry(workoutId, workoutEntry, 9007199254740992L);

        reloadWorkout(workoutId);
    }

    /**
     * Taps are handled by the listener that HistoryAdapter sets on action, link and menu views, so
     * nothing happens here.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public void onLoadFinished(Loader<List<HistoryEntry>> loader, List<HistoryEntry> rows) {
        // A null list from the loader just leaves the adapter empty, because replaceItems skips
        // addAll on null.
        adapter.replaceItems(rows);

        // The list should now be shown.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    /**
     * Hides the list behind the spinner, stores the new id so later dialogs and saved state use
     * it, and restarts loader 601 with a bundle holding that id. onCreateLoader reads the id from
     * that bundle, not from the field.
     */
    public void reloadWorkout(long wid) {
        setListShown(false);
        workoutId = wid;
        Bundle b = new Bundle();
        b.putLong(ARG_WORKOUT_ID, workoutId);
        getActivity().getSupportLoaderManager().restartLoader(601, b, WorkoutHistoryFragment.this);
    }

    /**
     * Inflates a fresh layout on every getView call and ignores convertView, so a recycled view of
     * one row type is never reused for another.
     */
    public static class HistoryAdapter extends ArrayAdapter<HistoryEntry> {

        private View.OnClickListener clickListener;
        private final LayoutInflater inflater;
        public HistoryAdapter(Context context, View.OnClickListener clickListener) {
            // The layout given to super is not used for any row, because getView inflates its own
            // layout for each type.
            super(context, android.R.layout.simple_list_item_2);
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.clickListener = clickListener;
        }

        /**
         * Populate new items in the list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryRow row = getItem(position).getRow();
            View view;
            // Action, link and menu rows share one layout. The view tag keeps the row type so the
            // single click listener in onActivityCreated can pick the right dialog.
            if (row.type == HistoryRow.TYPE_ACTION || row.type == HistoryRow.TYPE_LINK || row.type == HistoryRow.TYPE_MENU) {
                view = inflater.inflate(R.layout.rec_data_action, parent, false);
                view.setTag(row.type);
                if (clickListener != null) {
                    view.setOnClickListener(clickListener);
                }
            } else if (row.type == HistoryRow.TYPE_INFO) {
                view = inflater.inflate(R.layout.rec_data_info, parent, false);
            } else if (row.type == HistoryRow.TYPE_HEADER) {
                view = inflater.inflate(R.layout.rec_data_header, parent, false);
            } else if (row.type == HistoryRow.TYPE_DETAIL) {
                view = inflater.inflate(R.layout.rec_data_detail, parent, false);
            } else {
                view = null;
            }

            // Every layout chosen above is expected to hold the leaderboardindex image, since the
            // icon is set for each row type.
            ImageView imageView = (ImageView)view.findViewById(R.id.leaderboardindex);
            imageView.setImageResource(row.iconRes);
            if (row.type == HistoryRow.TYPE_ACTION) {
                TextView nameView = (TextView)view.findViewById(R.id.leaderboardname);
                nameView.setText(row.title);
                ImageView statusView = (ImageView)view.findViewById(R.id.imgStatus);
                // Only mode 2 rows show an icon, chosen by the first matching alert flag
                if (row.mode == 2L) {
                    // The order of the checks sets the priority. For example, alertFlags 0x81
                    // matches 0x1 first and shows that icon, and 0xC00 shows the 0x800 icon
                    // because 0x800 is tested before 0x400.
                    if ((row.alertFlags & 0x1L) == 0x1L) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_workout_mark_0x1_indoor);
                    } else if ((row.alertFlags & 0x80L) == 0x80L) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_workout_mark_0x80_indoor);
                    } else if ((row.alertFlags & 0x100L) == 0x100L) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_workout_mark_0x100_indoor);
                    } else if ((row.alertFlags & 0x200L) == 0x200L) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_workout_mark_0x200_indoor);
                    } else if ((row.alertFlags & 0x800L) == 0x800L) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_workout_mark_0x800);
                    } else if ((row.alertFlags & 0x400L) == 0x400L) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_workout_mark_0x400_indoor);
                    } else if ((row.alertFlags & 0x1000L) == 0x1000L) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_workout_mark_0x1000_indoor);
                    } else if ((row.alertFlags & 0x10L) == 0x10L) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_workout_mark_0x10_indoor);
                    } else if ((row.alertFlags & 0x20L) == 0x20L) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_workout_mark_0x20_indoor);
                    } else if ((row.alertFlags & 0x40L) == 0x40L) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_workout_mark_0x40_indoor);
                    } else {
                        statusView.setVisibility(View.GONE);
                    }
                } else {
                    statusView.setVisibility(View.GONE);
                }
            } else if (row.type == HistoryRow.TYPE_LINK || row.type == HistoryRow.TYPE_MENU) {
                TextView nameView = (TextView)view.findViewById(R.id.leaderboardname);
                nameView.setText(row.title);
                ImageView statusView = (ImageView)view.findViewById(R.id.imgStatus);
                statusView.setVisibility(View.GONE);
            } else if (row.type == HistoryRow.TYPE_INFO) {
                TextView nameView = (TextView)view.findViewById(R.id.leaderboardname);
                nameView.setText(row.title);
                nameView = (TextView)view.findViewById(R.id.leaderboardSubtitle);
                nameView.setText(row.subtitle);
                nameView = (TextView)view.findViewById(R.id.leaderboardvalue);
                nameView.setText(row.value);
            } else if (row.type == HistoryRow.TYPE_DETAIL) {
                TextView nameView = (TextView)view.findViewById(R.id.leaderboardname);
                nameView.setText(row.title);
                // Like the action chain, the checks run in a fixed order, so warningFlags 0x30
                // shows the 0x10 icon.
                ImageView statusView = (ImageView)view.findViewById(R.id.imgDataStatus);
                // Status icon of the first matching warning flag
                if ((row.warningFlags & 0x1L) == 0x1L) {
                    statusView.setImageResource(R.drawable.ic_workout_mark_0x1);
                } else if ((row.warningFlags & 0x10L) == 0x10L) {
                    statusView.setImageResource(R.drawable.ic_workout_mark_0x10);
                } else if ((row.warningFlags & 0x20L) == 0x20L) {
                    statusView.setImageResource(R.drawable.ic_workout_mark_0x20);
                } else if ((row.warningFlags & 0x40L) == 0x40L) {
                    statusView.setImageResource(R.drawable.ic_workout_mark_0x40);
                } else if ((row.warningFlags & 0x80L) == 0x80L) {
                    statusView.setImageResource(R.drawable.ic_workout_mark_0x80);
                } else if ((row.warningFlags & 0x100L) == 0x100L) {
                    statusView.setImageResource(R.drawable.ic_workout_mark_0x100);
                } else if ((row.warningFlags & 0x200L) == 0x200L) {
                    statusView.setImageResource(R.drawable.ic_workout_mark_0x200);
                } else if ((row.warningFlags & 0x800L) == 0x800L) {
                    statusView.setImageResource(R.drawable.ic_workout_mark_0x800);
                } else if ((row.warningFlags & 0x400L) == 0x400L) {
                    statusView.setImageResource(R.drawable.ic_workout_mark_0x400);
                } else if ((row.warningFlags & 0x1000L) == 0x1000L) {
                    statusView.setImageResource(R.drawable.ic_workout_mark_0x1000);
                } else {
                    // The image is hidden only when no listed flag is set. Otherwise it keeps the
                    // visibility it has in the freshly inflated layout.
                    statusView.setVisibility(View.GONE);
                }

                ImageView alertView = (ImageView) view.findViewById(R.id.imgDataAlert);
                // The location alert is chosen apart from the status icon, so one row can show
                // both.
                if (TrackingSession.isLocationFlag(row.warningFlags)) {
                    alertView.setVisibility(View.VISIBLE);
                    alertView.setImageResource(R.drawable.ic_alert_location);
                } else {
                    alertView.setVisibility(View.GONE);
                }

                ImageView trackerView = (ImageView) view.findViewById(R.id.imgDataTracker);
                // Bit 0x4 is not in the status chain and only drives the tracker image. For
                // example, warningFlags 0x5 shows the 0x1 status icon together with the tracker
                // icon.
                if ((row.warningFlags & 0x4L) == 0x4L) {
                    trackerView.setVisibility(View.VISIBLE);
                    trackerView.setImageResource(R.drawable.ic_rec_data_2_message);
                } else {
                    trackerView.setVisibility(View.GONE);
                }
             } else {
                // Header rows put their title in the leaderboardtime view rather than
                // leaderboardname.
                TextView timeView = (TextView)view.findViewById(R.id.leaderboardtime);
                timeView.setText(row.title);
            }

            return view;
        }

        /**
         * Replace the items shown in the list.
         */
        public void replaceItems(List<HistoryEntry> items) {
            // ArrayAdapter notifies the list after clear and addAll by default, so the ListView
            // redraws without a separate notify call.
            clear();
            if (items != null) {
                addAll(items);
            }
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        // Even the disabled rows are enabled.
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

    }

    /**
     * Order matters here. The adapter is built and attached before the loader starts, and the list
     * is hidden so the spinner shows until onLoadFinished.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // At the activity level, use a custom menu handler
        setHasOptionsMenu(true);

        // Create an empty adapter we will use to display the loaded data.
        adapter = new HistoryAdapter(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag was set in getView to the row type, and the comparisons unbox it to int.
                final Integer type = (Integer)view.getTag();
                if (type == HistoryRow.TYPE_ACTION) {
                    showDescriptionDialog();
                } else if (type == HistoryRow.TYPE_LINK) {
                    showWeatherDialog();
                } else if (type == HistoryRow.TYPE_MENU) {
                    showCommentDialog();
                }
            }
        });
        setListAdapter(adapter);

        // Show a progress spinner until the data is loaded.
        setListShown(false);

        if (Build.VERSION.SDK_INT < 5.0) {
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        Bundle b = new Bundle();
        b.putLong(ARG_WORKOUT_ID, workoutId);
        // If loader 601 still exists on the activity, it is restarted so it reloads with the
        // current workoutId. initLoader would reuse the old loader and its old arguments.
        if (getActivity().getSupportLoaderManager().getLoader(601) == null) {
            getActivity().getSupportLoaderManager().initLoader(601, b, this);
        } else {
            getActivity().getSupportLoaderManager().restartLoader(601, b, this);
        }

        // The list gets a one-pixel grey divider. The selector's alpha is 00, so tapped rows show
        // no highlight.
        getListView().setDivider(new ColorDrawable(Color.parseColor("#D0D0D0")));
        getListView().setDividerHeight(1);

        ColorDrawable selectBg = new ColorDrawable(Color.parseColor("#00ffffff"));
        getListView().setSelector(selectBg);

    }

    /**
     * Saved state is read after the arguments, so it wins. A workout switched through
     * reloadWorkout therefore survives re-creation instead of falling back to the id the fragment
     * was created with.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        if (args != null) {
            workoutId = args.getLong(ARG_WORKOUT_ID);
        }
        if (savedInstanceState != null) {
            workoutId = savedInstanceState.getLong(ARG_WORKOUT_ID);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<List<HistoryEntry>> onCreateLoader(int id, Bundle args) {
        // The id comes from the bundle passed to initLoader or restartLoader, which carries the
        // workoutId current at that moment.
        final long wid = args.getLong(ARG_WORKOUT_ID);
        return new HistoryLoader(getActivity(), wid);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Loader 601 lives on the activity's loader manager, not the fragment's, so it is handed to
     * DeviceUtils.destroyLoader when the list view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DeviceUtils.destroyLoader(getActivity(), 601);
    }

    @Override
    public void onLoaderReset(Loader<List<HistoryEntry>> loader) {
        // Clear the data in the adapter.
        adapter.replaceItems(null);
    }

    /**
     * onCreate restores this value so the same workout is shown after re-creation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(ARG_WORKOUT_ID, workoutId);

        super.onSaveInstanceState(outState);
    }

    /**
     * Dispatches on the request code set when the dialog opened: 0 for the description, 1 for the
     * comment. Other codes, and input equal to the stored value, return early with no write and no
     * reload.
     */
    @Override
    public void onInputConfirmed(int requestCode, String input) {
        if (requestCode == 0) {
            DataManager dm = new DataManager(getActivity());
            ExerciseSummary workoutEntry = dm.queryKeyRecord(workoutId);
            String oldOne = workoutEntry.getTypeDescription();
            if (input.equals(oldOne))
                return;
            long fields = 1125899906842624L;
            workoutEntry.setTypeDescription(input);
            dm.updateEntry(workoutId, workoutEntry, fields);
        } else if (requestCode == 1) {
            DataManager dm = new DataManager(getActivity());
            // This repeats the day record lookup from showCommentDialog, by the workout's time, so
            // the comment is read from the same record the dialog showed.
            TrainingPlan.TrainingItem dayStatsRecord = dm.getDayStatsRecord(dm.queryKeyRecord(workoutId).getTime());
            String comment = dayStatsRecord.trainingComment;
            if (comment == null) {
                comment = "";
            }
            if (TextUtils.equals(input, comment))
                return;
            // The dialog prefilled the hint when the comment was empty. Confirming that hint
            // unchanged therefore counts as no edit, and the hint text is never saved as a
            // comment.
            if (comment.isEmpty() && TextUtils.equals(input, getString(R.string.cstr_comment_empty_hint)))
                return;
            dayStatsRecord.trainingComment = input;
            // updateDay takes a list, so the single changed record is wrapped in a one-element
            // list.
            ArrayList<TrainingPlan.TrainingItem> list = new ArrayList<TrainingPlan.TrainingItem>();
            list.add(dayStatsRecord);
            dm.updateDay(list);
        } else {
            return;
        }
        // Both update branches reach this line, so the list is rebuilt from storage and shows the
        // saved value.
        reloadWorkout(workoutId);
    }

    @Override
    public void onInputCancelled(int requestCode) {

    }

    @Override
    public void onCancelled() {
        // Nothing to do.
    }
}
