/*
 * Edits the watch brightness schedule in a two-row dialog built from WatchSettings. The first row
 * shows the time-window level and a time range, and the second shows the other level. Tapping a
 * row opens a level picker tagged "BRIGHT_TIME" or "BRIGHT_OTHER", and its onValueSelected
 * callback updates only that row's label. The time button opens a TimeRangeDialog whose onTimeSet
 * saves the range and updates the first row. OK notifies a ScheduleCallback on the parent
 * fragment, or else on the activity.
 */
package com.pelvador.ilife.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.settings.TimeRangeDialog.TimeRangeListener;
import com.pelvador.ilife.util.DisplayUtils;

import static com.pelvador.ilife.ui.settings.SettingsFragment.showPowerHint;
import static com.pelvador.ilife.ui.settings.SettingsFragment.updateModifyState;

public class BrightnessScheduleDialog extends DialogFragment implements
        SettingNumberPickerFragment.OnValueSelectedListener, TimeRangeListener {

    private static final String logTag = BrightnessScheduleDialog.class.getSimpleName();

    private AlertDialog dialog;
    private View dialogView;
    private ListView optionList;
    private String[] timeOptions;
    /**
     * Tag of the level picker being shown, which onValueSelected maps back to a row.
     */
    private String selectedTimeKey;

    /**
     * Called when the user presses OK; the parent fragment is tried first, then the activity.
     */
    public interface ScheduleCallback {
        void onScheduleChanged();
    }

    /**
     * values holds the row summaries from the resource array, and items holds the current level
     * for each row.
     */
    private class ScheduleItemAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private String[] values;
        private String[] items;
        private WatchSettings presets;

        public ScheduleItemAdapter(Context context, String[] values) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.values = values;
            presets = WatchSettings.getInstance(this.context);
            items = createList();
        }

        /**
         * The "8" and "6" entries are always overwritten: index 0 is the time-window level and
         * index 1 the other level.
         */
        private String[] createList() {
            String list[] = { "8", "6" };
            list[0] = String.valueOf(presets.getBrightTimeLevel());
            list[1] = String.valueOf(presets.getBrightOtherLevel());
            return list;
        }

        @Override
        public int getCount() {
            return values.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row 0 uses the time layout and every other row the value layout, so a fresh row is
            // inflated on each call instead of reusing convertView.
            int layoutId = (position == 0) ?
                    R.layout.brightness_item_time : R.layout.brightness_item_value;
            convertView = inflater.inflate(layoutId, null);

            presets = WatchSettings.getInstance(context);

            TextView itemValue = (TextView) convertView.findViewById(R.id.text_item_value);
            itemValue.setText(items[position]);
            if (position == 0) {
                boolean is24Hours = DateFormat.is24HourFormat(getActivity());
                int[] times = presets.getBrightSchedule();
                final LinearLayout buttonLayout = (LinearLayout) convertView.findViewById(R.id.button_select_time);
                buttonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the settings again on click so the picker opens on the latest
                        // saved schedule. The array holds start hour, start minute, end hour and
                        // end minute, which are turned into minutes since midnight, so 22:30 to
                        // 07:00 gives 1350 and 420.
                        presets = WatchSettings.getInstance(context);
                        int[] times = presets.getBrightSchedule();
                        int startTime = times[0] * 60 + times[1];
                        int endTime = times[2] * 60 + times[3];
                        showTimePicker(startTime, endTime);
                    }
                });

                TextView summary = (TextView) convertView.findViewById(R.id.time_summary);
                summary.setText(formatTimeRange(times[0], times[1], times[2], times[3]));
            } else {
                TextView summary = (TextView) convertView.findViewById(R.id.summary);
                summary.setText(values[position]);
            }

            return convertView;
        }
    }

    private void showTimePicker(int start, int end) {
        FragmentManager fm = getChildFragmentManager();
        // The tag check keeps a second picker from stacking. setCancelable(false) means the dialog
        // cannot be dismissed with back or an outside tap, and the clock style follows the system
        // 24-hour setting.
        if (null == fm.findFragmentByTag("BRIGHTNESS_TIME_PICKER")) {
            DialogFragment dialog = TimeRangeDialog.newInstance(start, end, DateFormat.is24HourFormat(getActivity()));
            dialog.setCancelable(false);
            dialog.show(fm, "BRIGHTNESS_TIME_PICKER");
        }
    }

    /**
     * Formats each end with SettingsFragment.formatTime, passing true for both, and joins them
     * with " - ".
     */
    public static String formatTimeRange(int startHour, int startMin, int endHour, int endMin) {
        String start = SettingsFragment.formatTime(startHour, startMin, true);
        String end = SettingsFragment.formatTime(endHour, endMin, true);
        return start + " - " + end;
    }

    /**
     * Does nothing when neither the parent fragment nor the activity implements ScheduleCallback.
     */
    private void notifyParentCallback() {
        Object callback = getParentFragment();
        if (!(callback instanceof ScheduleCallback)) {
            Activity target = getActivity();
            if (target instanceof ScheduleCallback) {
                callback = target;
            } else {
                return;
            }
        }
        ((ScheduleCallback)callback).onScheduleChanged();
    }

    /**
     * SettingNumberPickerFragment.OnValueSelectedListener callback.
     *
     * @param value
     * @param tag
     */
    @Override
    public void onValueSelected(int value, String tag) {

        // Any tag other than "BRIGHT_OTHER", ignoring case, maps to row 0. getChildAt counts
        // visible rows, so this relies on the row being on screen.
        int pos = tag.equalsIgnoreCase("BRIGHT_OTHER") ? 1 : 0;
        final View view = optionList.getChildAt(pos);

        TextView label = (TextView) view.findViewById(R.id.text_item_value);
        label.setText(String.valueOf(value));
        updateModifyState(true, getActivity());

        // Levels above 7 show the power hint, so 8 triggers it and 7 does not.
        if (value > 7) {
            showPowerHint(getString(R.string.settings_title_brightness), getContext());
        }
    }

    @Override
    public void onCancelled() {
    }

    /**
     * TimeRangeDialog.TimeRangeListener callback
     *
     * @param start
     * @param end
     */
    @Override
    public void onTimeSet(int start, int end) {
        // Turns minutes since midnight back into hours and minutes, so 1350 gives 22 and 30; the
        // range is saved before the first row's summary is updated.
        int hour = start / 60;
        int min = start % 60;
        int endHour = end / 60;
        int endMin = end % 60;

        WatchSettings presets = WatchSettings.getInstance(getActivity());
        presets.setBrightSchedule(hour, min, endHour, endMin);

        boolean is24Hours = DateFormat.is24HourFormat(getActivity());

        final View view = optionList.getChildAt(0);
        TextView summary = (TextView) view.findViewById(R.id.time_summary);
        summary.setText(formatTimeRange(hour, min, endHour, endMin));
        updateModifyState(true, getActivity());
    }

    /**
     * DialogFragment lifecycle callbacks.
     *
     */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        DisplayUtils.releaseListView(dialog.getListView());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();

        // The length of this array sets the row count, while the adapter's items array holds only
        // two levels.
        timeOptions = context.getResources().getStringArray(R.array.brightness_schedule_options);
        ScheduleItemAdapter adapter = new ScheduleItemAdapter(context, timeOptions);

        // No item listener is passed here; row taps are handled by the listener set on the list
        // view below.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.settings_title_brightness)
                .setAdapter(adapter, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        notifyParentCallback();
                    }
                })
                .create();

        optionList = dialog.getListView();
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedTimeKey = "BRIGHT_TIME";
                if (position == 1) {
                    selectedTimeKey = "BRIGHT_OTHER";
                }

                FragmentManager fm = getChildFragmentManager();
                if (null == fm.findFragmentByTag(selectedTimeKey)) {
                    DialogFragment dialog = SettingNumberPickerFragment.newInstance(selectedTimeKey);
                    dialog.setCancelable(false);
                    dialog.show(fm, selectedTimeKey);
                }
            }
        });

        dialog.setView(dialogView);
        this.dialog = dialog;

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Sets a translucent window animation on the dialog's window attributes before the dialog
        // is returned.
        lp.windowAnimations = android.R.style.Animation_Translucent;
        return dialog;
    }
}
