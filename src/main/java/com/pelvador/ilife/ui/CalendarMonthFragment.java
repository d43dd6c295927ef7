/*
 * Shows one month as a 7 by 7 grid: a row of weekday labels, then six weeks that start on the
 * Sunday on or before the 1st. Two per-day mark arrays are loaded off the UI thread.
 * setDisplayDate moves to the start of the month and computes the first grid day, then either
 * queues a reload on the fragment's own HandlerThread or just redraws. The worker fills markedDays
 * and otherMarkedDays from DataManager records and posts onLoadFinished to the UI handler, which
 * rebinds the visible cells. Day taps, arrow taps and the nested MonthPickerDialog change
 * selectedDate or displayDate and report the change through DateSelectionListener; the mark
 * arrays, displayDate, today and loadCancelled are read by both threads.
 */
package com.pelvador.ilife.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.util.CommonUtils;

import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilife.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@SuppressLint({"HandlerLeak", "DefaultLocale"})
public class CalendarMonthFragment extends Fragment implements View.OnClickListener, View.OnLayoutChangeListener {

    private static final String TAG = CalendarMonthFragment.class.getSimpleName();
    // Header labels for grid positions 0 to 6, in the same Sunday-first order that sets
    // gridStartDate.
    private static final String[] DAY_NAMES = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    // Reset in newInstance, onCreate and every refreshDayCells; loads ignore records dated after
    // it.
    private Date today;
    // The highlighted day, which may fall outside the month on screen.
    private Date selectedDate;
    // After setDisplayDate this holds the first moment of the month on screen, as set by
    // startOfMonth.
    private Date displayDate;
    // Date of the first day cell, grid position 7, which is the Sunday on or before the 1st.
    private Date gridStartDate;

    // Slot day-1 is true when that day has a record that passes hasCompCalories; it is null until
    // a load finishes, and after a load that ran while detached.
    private boolean[] markedDays;
    // Same layout, set by records for which updateFlags returns true; it drives the marker view,
    // not the text colour.
    private boolean[] otherMarkedDays;

    private TextView dateText;
    private ImageView previousButton;
    private ImageView nextButton;
    private View loadingView;
    private GridView dayGrid;
    private DayAdapter adapter;

    private int themeStyle;
    // startLoading sets it before queuing, and the worker clears it as a load starts. Setting it
    // again during a load makes that load stop early and skip its UI post.
    private boolean loadCancelled = false;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private Handler uiHandler;
    private DateSelectionListener listener;

    // Queries records from month start to month end in Unix seconds and marks each day whose
    // record passes hasCompCalories; for example, a record on the 5th sets slot 4. Returns null
    // when detached.
    private boolean[] loadMarkedDays() {
        Date monthStart = CommonUtils.startOfMonth(displayDate);
        long startSec = CommonUtils.toUnixSeconds(monthStart);
        long endSec = CommonUtils.toUnixSeconds(CommonUtils.endOfMonth(displayDate));
        // Thirty-one slots cover the longest month; the slots past the last day stay false.
        boolean[] markedDays = new boolean[31];

        Context context = getActivity();
        if (context == null) {
            return null;
        }
        DataManager dm = new DataManager(getActivity());
        List<DailyRecord> records = dm.getRecordsByTime(startSec, endSec, 1L);
        // The loop breaks at the first record dated after today, so any record after it in the
        // list is skipped as well.
        for (DailyRecord rec : records) {
            if (loadCancelled) {
                break;
            }

            if (!rec.hasCompCalories(dm)) {
                continue;
            }

            Date d = CommonUtils.toDate(rec.getDate());
            if (CommonUtils.compareDates(d, today) > 0) {
                break;
            }
            int day = TimeViewUtils.getDayOfMonth(d);
            markedDays[day - 1] = true;

        }
        return markedDays;
    }

    // Same scan as loadMarkedDays, but a day is marked when updateFlags, given the activity,
    // returns true.
    private boolean[] loadOtherMarkedDays() {
        Date monthStart = CommonUtils.startOfMonth(displayDate);
        long startSec = CommonUtils.toUnixSeconds(monthStart);
        long endSec = CommonUtils.toUnixSeconds(CommonUtils.endOfMonth(displayDate));
        boolean[] markedDays = new boolean[31];

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        DataManager dm = new DataManager(getActivity());
        List<DailyRecord> records = dm.getRecordsByTime(startSec, endSec, 1L);
        for (DailyRecord rec : records) {
            if (loadCancelled) {
                break;
            }

            if (!rec.updateFlags(activity, dm)) {
                continue;
            }

            Date d = CommonUtils.toDate(rec.getDate());
            if (CommonUtils.compareDates(d, today) > 0) {
                break;
            }
            int day = TimeViewUtils.getDayOfMonth(d);
            markedDays[day - 1] = true;

        }
        return markedDays;
    }

    // Captures now as today, then setCurrentDate selects dispDate and runs setDisplayDate before
    // any view exists, which queues a load at once. If the worker runs it before the fragment is
    // attached, both arrays come back null. A null dispDate leaves everything unset.
    public static CalendarMonthFragment newInstance(Date dispDate) {
        CalendarMonthFragment calendarFragment = new CalendarMonthFragment();
        GregorianCalendar cal = new GregorianCalendar();
        calendarFragment.today = cal.getTime();
        cal.setTime(dispDate);
        calendarFragment.setCurrentDate(dispDate);
        return calendarFragment;
    }

    // Called only after the user changes the month, by arrow or picker; setDisplayDate itself
    // doesn't notify.
    private void notifyDateChanged() {
        if (listener != null) {
            listener.onDisplayDateChanged(displayDate);
        }
    }

    // Runs on the UI thread. It is either posted by the worker or called directly by
    // setDisplayDate when the cached marks still apply.
    private void onLoadFinished() {
        setLoadingVisible(false);
        // A load can finish after the user has left the screen, when the cells can't be redrawn.
        if (adapter != null && isAdded()) {
            adapter.refreshDayCells();
        }
    }

    // Raising loadCancelled first stops any load already running on the worker; the new load
    // clears it when it starts.
    private void startLoading() {
        loadCancelled = true;
        setLoadingVisible(true);
        CommonUtils.postRunnable(workerHandler, new Runnable() {
            @Override
            public void run() {
                loadInBackground();
            }
        }, 0, true);
    }

    // Does nothing before onCreateView, while loadingView is null. INVISIBLE, unlike GONE, keeps
    // the spinner's space in the layout.
    private void setLoadingVisible(boolean v) {
        if (loadingView == null) {
            return;
        }
        loadingView.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
    }

    // Runs on the worker thread. Both fields are assigned even after a cancel, so they can briefly
    // hold partial marks until the newer queued load replaces them and posts its own result.
    private void loadInBackground() {
        loadCancelled = false;
        markedDays = loadMarkedDays();
        otherMarkedDays = loadOtherMarkedDays();
        if (loadCancelled) {
            return;
        }
        CommonUtils.postRunnable(uiHandler, new Runnable() {
            @Override
            public void run() {
                onLoadFinished();
            }
        }, 0, true);
    }

    // Reloads when forced, when either array is missing, or when the month changes; otherwise it
    // redraws from the cached marks. Returns false only for null.
    public boolean setDisplayDate(Date newDisplayDate, boolean forceReload) {
        if (newDisplayDate == null) {
            return false;
        }
        boolean reload = forceReload || markedDays == null || otherMarkedDays == null;
        newDisplayDate = CommonUtils.startOfMonth(newDisplayDate);
        if (!TimeViewUtils.isSameMonth(displayDate, newDisplayDate)) {
            reload = true;
        }
        displayDate = newDisplayDate;

        GregorianCalendar cal = new GregorianCalendar();
        // With the 1st on a Wednesday, DAY_OF_WEEK is 4, so the grid starts 3 days earlier on the
        // Sunday before; a 1st on a Sunday gives an offset of 0.
        cal.setTime(newDisplayDate);
        // DAY_OF_WEEK: 1=SUNDAY, 7=SATURDAY
        gridStartDate = CommonUtils.addDays(1 - cal.get(Calendar.DAY_OF_WEEK), newDisplayDate);

        if (dateText != null) {
            // Same yyyy-MM format that onLayoutChange measures when it shrinks the title.
            dateText.setText(DateFormat.format("yyyy-MM", displayDate));
        }
        if (reload) {
            startLoading();
        } else {
            onLoadFinished();
        }
        return true;
    }

    public void setDateSelectionListener(DateSelectionListener l) {
        listener = l;
    }

    // Selection and display move together; the month reloads only if it changed or its marks are
    // missing.
    public void setCurrentDate(Date date) {
        selectedDate = date;
        setDisplayDate(date, false);
    }

    @Override
    public void onClick(View v) {
        // Calendar.add rolls the year, so one month after December is January of the next year. A
        // title tap leaves diff at 0, so it only notifies the listener and returns.
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(displayDate);
        int diff = 0;
        if (v == previousButton) {
            diff = -1;
        } else if (v == nextButton) {
            diff = +1;
        } else if (v == dateText) {
            if (listener != null) {
                listener.onTitleClicked();
            }
        }
        if (diff == 0) {
            return;
        }
        gc.add(Calendar.MONTH, diff);
        setDisplayDate(gc.getTime(), false);
        notifyDateChanged();
    }

    public CalendarMonthFragment() {
        // Each instance starts its own worker thread, which is used to queue the mark loading off
        // the UI thread. onDestroy quits it.
        workerThread = new HandlerThread("com.pelvador.calendar");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // The no-argument Handler binds to the looper of the constructing thread, so
        // onLoadFinished runs on that thread.
        uiHandler = new Handler();
    }

    // Restores the saved dates and reapplies them through setDisplayDate. A picker dialog that was
    // recreated has a null parent field, so it is found by its tag and reattached to this
    // instance.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // restore saved instance state
            displayDate = (Date) savedInstanceState.getSerializable("mDispDate");
            selectedDate = (Date) savedInstanceState.getSerializable("mCurDate");
            setDisplayDate(displayDate, false);
        }
        Calendar cal = Calendar.getInstance();
        // Reset after restoration, so a restored fragment compares against the current time.
        today = cal.getTime();
        MonthPickerDialog picker = (MonthPickerDialog) getActivity().getSupportFragmentManager().findFragmentByTag(
                "MonthPicker");
        if (picker != null) {
            picker.attachTo(CalendarMonthFragment.this);
        }
    }

    // Backs the 49 grid cells: positions 0 to 6 are weekday labels and 7 to 48 are the 42 days
    // from gridStartDate. refreshDayCells rebinds cells in place rather than calling
    // notifyDataSetChanged.
    private class DayAdapter extends BaseAdapter implements View.OnClickListener {
        private final String TAG = DayAdapter.class.getName();
        /**
         * Sizes are fitted once, from the first cell laid out, and reused for every cell.
         */
        private boolean textSizeFitted = false;

        private int weekdayTextSize;
        private int dayTextSize;

        class DayViewHolder {
            Button dayText;
            View markerView;
            View cellBackground;
        }

        /**
         * Shrinks one pixel at a time from the reference button's size until "00" fits the cell's
         * height and width, then continues from that size until "Mon " fits, so the weekday size
         * never exceeds the day size. For example, starting at 40px in a 30px-high row, the first
         * loop stops at the first size whose font height is at most 30.
         */
        private void fitTextSizes(int height, int width, Button reference) {
            int h, w;
            int textSize = (int) reference.getTextSize();
            Paint textPaint = new Paint();
            Paint.FontMetricsInt metrics;

            do {
                textPaint.setTextSize(textSize);
                metrics = textPaint.getFontMetricsInt();
                h = metrics.bottom - metrics.top;
                w = (int) textPaint.measureText("00");
                dayTextSize = textSize;
                textSize--;
            } while (h > height || w > width);
            textSize++;
            do {
                textPaint.setTextSize(textSize);
                metrics = textPaint.getFontMetricsInt();
                h = metrics.bottom - metrics.top;
                w = (int) textPaint.measureText("Mon ");
                weekdayTextSize = textSize;
                textSize--;
            } while (h > height || w > width);
        }

        /**
         * False for null, before marks load, or outside the month on screen; otherwise it reads
         * slot day-1, so the 12th reads slot 11.
         */
        private boolean isMarked(Date date) {
            if (date == null) {
                return false;
            }
            if (markedDays == null) {
                return false;
            }
            if (!TimeViewUtils.isSameMonth(date, displayDate)) {
                return false;
            }
            int day = TimeViewUtils.getDayOfMonth(date);
            return markedDays[day - 1];
        }

        /**
         * Same checks as isMarked, reading otherMarkedDays instead.
         */
        private boolean isOtherMarked(Date date) {
            if (date == null) {
                return false;
            }
            if (otherMarkedDays == null) {
                return false;
            }
            if (!TimeViewUtils.isSameMonth(date, displayDate)) {
                return false;
            }
            int day = TimeViewUtils.getDayOfMonth(date);
            return otherMarkedDays[day - 1];
        }

        /**
         * Rebinds only the day cells attached to the grid and skips header children 0 to 6. The
         * child index is passed as the cell position, which holds while the first visible position
         * is 0.
         */
        private void refreshDayCells() {
            Calendar cal = Calendar.getInstance();
            // Refreshed here so a screen left open past midnight moves its today highlight.
            today = cal.getTime();
            for (int i = 7; i < 49; i++) {
                View v = dayGrid.getChildAt(i);
                if (v == null) {
                    continue;
                }
                DayViewHolder holder = (DayViewHolder) v.getTag();
                bindCell(i, holder);
            }
        }

        /**
         * Picks text and colour by position: header labels with Sunday in red, marked days in the
         * month highlighted, and days outside the month grey. Days outside the month get no date
         * tag, so they can't be tapped. Position 10 shows gridStartDate plus 3 days.
         */
        private void bindCell(int i, DayViewHolder holder) {
            Button dayText = holder.dayText;
            View cellBackground = holder.cellBackground;
            String text;
            Date date = null;
            int color = getResources().getColor(R.color.list_item_primary_color);
            if (themeStyle == 3) {
                color = Color.parseColor("#FFFFFF");
            }
            int backgroundSetting = View.GONE;
            dayText.setTextSize(16);
            if (i < 7) {
                text = DAY_NAMES[i];
                backgroundSetting = View.VISIBLE;
                if (i == 0) {
                    color = Color.RED;
                }
                dayText.setTextSize(13);
            } else {
                // Position 7 is the first Sunday cell, so position i shows the day i-7 days after
                // it.
                Date iterDate = CommonUtils.addDays((i - 7), gridStartDate);
                text = "" + CommonUtils.getDayOfMonth(iterDate);
                if (TimeViewUtils.isSameMonth(iterDate, displayDate)) {
                    if (isMarked(iterDate)) {
                        if (themeStyle == 3) {
                            color = Color.parseColor("#3FCD79");
                        } else {
                            color = getResources().getColor(R.color.calendar_highlighted_day);
                        }
                    }
                    date = iterDate;
                } else {
                    if (themeStyle == 3) {
                        color = Color.parseColor("#7FC0C0C0");
                    } else {
                        color = Color.LTGRAY;
                    }
                }
            }
            dayText.setText(text);
            dayText.setTextColor(color);
            // The tag carries the date to styleCell, bindMarker and the click handler; null means
            // a header cell or a day outside the month.
            dayText.setTag(date);
            if (date != null) {
                dayText.setOnClickListener(this);
            } else {
                dayText.setClickable(false);
            }
            cellBackground.setVisibility(backgroundSetting);
            styleCell(dayText);
            bindMarker(holder);
        }

        /**
         * Background priority is selected, then today, then marked, then plain. Today is bold
         * whether or not it is selected, and the typeface is reset first because cells are reused.
         * For theme values 0 to 3, a selected cell uses calendar_grid_selected and today and
         * marked cells use calendar_grid; the _default, _today and _marked drawables apply only to
         * other theme values.
         */
        private void styleCell(View tv) {
            if (tv == null) {
                return;
            }
            Date dt = (Date) tv.getTag();
            int flag = Typeface.NORMAL;
            int backResId = R.drawable.calendar_grid;
            boolean needTypeface = (tv instanceof Button);
            if (needTypeface) {
                // Reset to normal style
                Typeface tf = Typeface.defaultFromStyle(flag);
                ((Button) tv).setTypeface(tf);
            }

            if (CommonUtils.isSameDay(dt, selectedDate)) {
                backResId = R.drawable.calendar_grid_selected_default;
                if (themeStyle == 0 || themeStyle == 1 || themeStyle == 2) {
                    backResId = R.drawable.calendar_grid_selected;
                } else if (themeStyle == 3) {
                    backResId = R.drawable.calendar_grid_selected;
                }
                if (CommonUtils.isSameDay(dt, today) && needTypeface) {
                    flag = Typeface.BOLD;
                    Typeface tf = Typeface.defaultFromStyle(flag);
                    ((Button) tv).setTypeface(tf);
                }
            } else if (CommonUtils.isSameDay(dt, today)) {
                backResId = R.drawable.calendar_grid_today;
                if (themeStyle == 0 || themeStyle == 1 || themeStyle == 2) {
                    backResId = R.drawable.calendar_grid;
                } else if (themeStyle == 3) {
                    backResId = R.drawable.calendar_grid;
                }
                if (needTypeface) {
                    flag = Typeface.BOLD;
                    Typeface tf = Typeface.defaultFromStyle(flag);
                    ((Button) tv).setTypeface(tf);
                }
            } else if (isMarked(dt)) {
                backResId = R.drawable.calendar_grid_marked;
                if (themeStyle == 0 || themeStyle == 1 || themeStyle == 2) {
                    backResId = R.drawable.calendar_grid;
                } else if (themeStyle == 3) {
                    backResId = R.drawable.calendar_grid;
                }
            } else {
                backResId = R.drawable.calendar_grid_background;
            }
            tv.setBackgroundResource(backResId);
        }

        /**
         * Shows the second set of marks; INVISIBLE keeps the cell's layout steady whether or not
         * the marker is shown.
         */
        private void bindMarker(DayViewHolder holder) {
            View dayText = holder.dayText;
            View marker = holder.markerView;
            if (dayText == null) {
                return;
            }
            Date dt = (Date) dayText.getTag();
            marker.setVisibility(isOtherMarked(dt) ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public int getCount() {
            // One header row plus six weeks. Six rows fit any month, since a 31-day month that
            // starts on a Saturday spans six weeks.
            return 7 * 7;
        }

        @Override
        public String getItem(int position) {
            // Cells are built from their position alone, so there is no item object.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Chooses the cell layout by device setting, sets each row to a seventh of the grid
         * height, fits the text sizes once, then binds the cell. A 700px grid gives 100px rows.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            DayViewHolder holder;
            if (view == null) {
                int resId = (DeviceUtils.getDeviceSetting(getActivity()) == 0) ? R.layout.ui_calendar_day_4inch
                        : R.layout.ui_calendar_day;
                view = LayoutInflater.from(getActivity()).inflate(resId, parent, false);
                holder = new DayViewHolder();
                holder.dayText = (Button) view.findViewById(R.id.textday);
                holder.cellBackground = view.findViewById(R.id.bg);
                holder.markerView = view.findViewById(R.id.marker);
                view.setTag(holder);
            } else {
                holder = (DayViewHolder) view.getTag();
            }

            int h = parent.getHeight();
            int w = parent.getWidth();
            int rowHeight = h / 7;
            int colWidth = w / 7;
            // Before the grid is measured its height is 0, and the cell is returned unsized and
            // unbound.
            if (rowHeight == 0) {
                return view;
            }

            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = rowHeight;

            Button dayText = holder.dayText;
            if (!textSizeFitted) {
                fitTextSizes(rowHeight, colWidth, dayText);
                textSizeFitted = true;
            }
            dayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (position < 7) ? weekdayTextSize
                    : dayTextSize);

            bindCell(position, holder);
            return view;
        }

        /**
         * Only cells bound with a date get this listener; the others are made unclickable, so the
         * tag is a Date in the month on screen.
         */
        @Override
        public void onClick(View v) {
            // select the clicked day, refresh the cells and notify the listener
            Object tag = v.getTag();
            Date sel = (Date) tag;
            selectedDate = sel;
            refreshDayCells();
            if (listener != null) {
                listener.onDateSelected(sel);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The device setting chooses the layout and also becomes themeStyle for the cell colours;
        // a value outside 0 to 3 keeps ui_calendar_month.
        themeStyle = DeviceUtils.getDeviceSetting(getActivity());
        int resId = R.layout.ui_calendar_month;
        switch (themeStyle) {
            case 0:
                resId = R.layout.ui_calendar_month_4inch;
                break;
            case 1:
                resId = R.layout.ui_calendar_month;
                break;
            case 2:
                resId = R.layout.ui_calendar_month;
                break;
            case 3:
                resId = R.layout.ui_calendar_month_choco;
                break;
        }

        View rootView = inflater.inflate(resId, container, false);

        previousButton = (ImageView) rootView.findViewById(R.id.datePreviousArrow);
        previousButton.setOnClickListener(this);

        dateText = (TextView) rootView.findViewById(R.id.monthText);
        dateText.setText(DateFormat.format("yyyy-MM", displayDate));
        dateText.setOnClickListener(this);
        // Lets onLayoutChange shrink the title text to fit once it has a width.
        dateText.addOnLayoutChangeListener(this);

        nextButton = (ImageView) rootView.findViewById(R.id.dateNextArrow);
        nextButton.setOnClickListener(this);
        dayGrid = (GridView) rootView.findViewById(R.id.grid_weekday);
        adapter = new DayAdapter();
        dayGrid.setAdapter(adapter);
        loadingView = rootView.findViewById(R.id.loadingProgressBar);
        return rootView;
    }

    // Removes itself first, so it runs only once per view. It lowers the pixel size one step at a
    // time, setting each size it tries, until the yyyy-MM title measured with a default Paint fits
    // the view's width. For example, text that measures 230px in a 200px view keeps shrinking
    // until it measures at most 200px.
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                               int oldTop, int oldRight, int oldBottom) {
        Paint p = new Paint();
        int toWidth = right - left;
        int curTextSize = (int) dateText.getTextSize();
        dateText.removeOnLayoutChangeListener(this);
        while (true) {
            p.setTextSize(curTextSize);
            int textWidth = (int) p.measureText(DateFormat.format("yyyy-MM", displayDate)
                    .toString());
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, curTextSize);
            if (textWidth <= toWidth) {
                break;
            }
            curTextSize--;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A load already queued still runs, so its result still reaches onLoadFinished.
        workerThread.quitSafely();
    }

    // These keys must match the ones onCreate reads.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mDispDate", displayDate);
        outState.putSerializable("mCurDate", selectedDate);
    }

    // onDisplayDateChanged fires after an arrow or picker changes the month, onDateSelected after
    // a day tap, and onTitleClicked after a tap on the title.
    public interface DateSelectionListener {
        void onDisplayDateChanged(Date newDisplayDate);

        void onDateSelected(Date selectedDate);

        void onTitleClicked();
    }

    // Year and month picker. The picker values hold months from 1 to 12, which are converted to
    // Calendar's 0-based months. It needs attachTo before it is first shown, as it opens on the
    // parent's month; a recreated picker opens on the values it saved.
    public static class MonthPickerDialog extends DialogFragment implements
            DialogInterface.OnClickListener {

        /**
         * Null after the dialog is recreated, until the parent's onCreate calls attachTo.
         */
        private CalendarMonthFragment parentFragment;
        private NumberPicker monthPicker;
        private NumberPicker yearPicker;

        void attachTo(CalendarMonthFragment fragment) {
            parentFragment = fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Left at now when restoring, because the saved picker values are used instead.
            GregorianCalendar gc = new GregorianCalendar();
            if (savedInstanceState == null) {
                gc.setTime(parentFragment.displayDate);
            }
            yearPicker = new NumberPicker(getActivity());
            // NumberPicker.setValue clamps to this range, so a display year outside 1970 to 2100
            // opens at the nearer end.
            yearPicker.setMinValue(1970);
            yearPicker.setMaxValue(2100);
            yearPicker.setValue(savedInstanceState != null ? savedInstanceState.getInt("dispYear")
                    : gc.get(Calendar.YEAR));
            monthPicker = new NumberPicker(getActivity());
            monthPicker.setMinValue(1);
            monthPicker.setMaxValue(12);
            // Adding 1 turns Calendar's 0-based month into the picker's 1 to 12.
            monthPicker.setValue(savedInstanceState != null ? savedInstanceState.getInt("dispMonth")
                    : gc.get(Calendar.MONTH) + 1);
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setGravity(Gravity.CENTER);
            layout.addView(yearPicker);
            layout.addView(monthPicker);
            return new AlertDialog.Builder(getActivity())
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // clearFocus commits any number typed into a picker's text field before getValue reads
            // it.
            yearPicker.clearFocus();
            monthPicker.clearFocus();
            GregorianCalendar gc = new GregorianCalendar();
            // The day goes to the 1st first, as a 31st would roll a shorter month into the next.
            gc.set(Calendar.DAY_OF_MONTH, 1);
            gc.set(Calendar.YEAR, yearPicker.getValue());
            // Picker month 2 sets MONTH to 1, which is February.
            gc.set(Calendar.MONTH, monthPicker.getValue() - 1);
            // setDisplayDate reloads only when the chosen month differs from the one on screen,
            // then the listener is told of the change.
            parentFragment.setDisplayDate(gc.getTime(), false);
            parentFragment.notifyDateChanged();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // These keys must match the ones onCreateDialog reads.
            outState.putInt("dispYear", yearPicker.getValue());
            outState.putInt("dispMonth", monthPicker.getValue());
        }

    }

}
