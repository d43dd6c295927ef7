/*
 * Keeps a day offset from today (0 is today, negative values are past days) that the user moves
 * with back and forward buttons, resets with a long press on forward, and can act on by tapping
 * the date text. Every change is committed to default shared preferences first. refreshDate then
 * recomputes the selected time, enables or disables the buttons, sets the label, and posts the
 * time to a Handler. The Handler passes it to a parent implementing DateChangeListener only while
 * this fragment is resumed. The starting offset comes from the arguments, then from saved instance
 * state, then from a stored preference of 0 or less, each replacing the one before when present.
 */
package com.pelvador.ilife.ui.dashboard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateShiftFragment extends Fragment {
    private static final String TAG = DateShiftFragment.class.getSimpleName();

    /**
     * The parent fragment implements this: onDateChanged receives the selected time in epoch
     * milliseconds, and onDateTextClick fires when the date text is tapped.
     */
    public interface DateChangeListener {
        void onDateChanged(long time);
        void onDateTextClick();
    }

    // Forwards the selected time to the parent fragment while resumed
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message is handled after it is posted, not at once, so one that is still queued
            // when onPause runs is dropped instead of reaching a paused parent.
            if (!resumed) {
                return;
            }
            if (msg.what == 0) {
                Fragment parent = getParentFragment();
                if (parent instanceof DateChangeListener) {
                    ((DateChangeListener) parent).onDateChanged((Long) msg.obj);
                }
            }
        }
    };
    private View root;
    /**
     * dayShift counts whole days relative to now; appStartSec is the earliest selectable time, in
     * seconds.
     */
    private long dayShift = 0, appStartSec = 0;
    private boolean resumed = false;

    public static DateShiftFragment newInstance(long inputDayShift) {
        DateShiftFragment fragment = new DateShiftFragment();

        // Supply params
        Bundle args = new Bundle();
        args.putLong("shift", inputDayShift);
        fragment.setArguments(args);

        return fragment;
    }

    private void refreshDate() {
        final TextView textView = root.findViewById(R.id.txt_date);

        // Future days are not selectable, so a positive offset is pulled back to today before
        // anything below uses it.
        if (dayShift > 0) { dayShift = 0; }

        Button forwardBtn = root.findViewById(R.id.btn_forward);
        // Forward only makes sense on a past day; at today it is disabled, which also turns
        // nextDay into a no-op.
        if (dayShift != 0)
            forwardBtn.setEnabled(true);
        else
            forwardBtn.setEnabled(false);

        // dayShift is a long, so the product is computed in long arithmetic. Example: -2 gives now
        // minus 172,800,000 ms. The current time of day is kept; it is not moved to midnight.
        long currentTime = System.currentTimeMillis() + dayShift *24*3600*1000;

        long appStartDate = appStartSec * 1000;

        // Going back is not allowed within one day of the app start date
        Button backBtn = root.findViewById(R.id.btn_back);
        if (currentTime < appStartDate
            || (currentTime - appStartDate) <= 24*3600*1000) {
            backBtn.setEnabled(false);
            // Snapping to the start bound keeps both the label and the posted time from falling
            // before it.
            currentTime = appStartDate;
        } else {
            backBtn.setEnabled(true);
        }

        Date date = new Date(currentTime);
        final SimpleDateFormat sdf = new SimpleDateFormat("E, MMM d, y");

        final Date startDate = new Date(appStartDate);

        // After the clamp above, 0 shows the today string, -1 shows the yesterday string, and
        // anything lower shows currentTime as a long formatted date.
        if (dayShift >= 0) {
            textView.setText(R.string.today_selector);
        } else {
            if (dayShift == -1) {
                String theString = getActivity().getString(R.string.yesterday_selector);
                textView.setText(theString);
            } else {
                textView.setText(DeviceUtils.formatDateLong(getActivity(), date));
            }
        }

        // The time is posted instead of handed to the listener directly, so the resumed check in
        // the handler decides whether it is delivered.
        Message message = new Message();
        message.what = 0;
        message.obj = new Long(currentTime);
        handler.sendMessage(message);
    }

    /**
     * Repeats refreshDate's time calculation and start-bound snap, but touches no views and does
     * not clamp a positive offset. The bound is 0 until onCreateView sets it.
     */
    public long getSelectedDate() {
        long currentTime = System.currentTimeMillis() + dayShift *24*3600*1000;

        long appStartDate = appStartSec * 1000;

        if (((currentTime < appStartDate)) || ((currentTime - appStartDate) <= 24*3600*1000)) {
            currentTime = appStartDate;
        }

        return currentTime;
    }

    public void nextDay() {
        Button button = root.findViewById(R.id.btn_forward);
        // A disabled forward button means the offset is already at today.
        if (!button.isEnabled()) return;

        dayShift++;
        // Caps the increment; refreshDate also pulls any positive value back to 0.
        if (dayShift > 1)
            dayShift = 0;

        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());

        // commit writes synchronously, so the new offset is stored before refreshDate posts the
        // new time.
        prefs.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", dayShift).commit();
        refreshDate();

    }

    public void previousDay() {
        Button button = root.findViewById(R.id.btn_back);
        // Back is disabled once the start bound is reached, which stops the offset from moving
        // further into the past.
        if (!button.isEnabled()) return;
        dayShift--;

        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", dayShift).commit();

        refreshDate();
    }

    /**
     * Bound to a long press on the forward button; jumps straight back to today.
     */
    public void resetDay() {
        dayShift = 0;

        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", dayShift).commit();

        refreshDate();
    }

    /**
     * Accepts any offset. A positive one is stored as given but then turned into 0 by refreshDate,
     * and a stored positive value is ignored by the next onCreateView.
     */
    public void setDayShift(long shift) {
        dayShift = shift;

        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", dayShift).commit();

        refreshDate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            // This is only the initial offset; onCreateView may replace it with saved state or a
            // stored preference.
            dayShift = args.getLong("shift");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        long now = System.currentTimeMillis();

        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Set on every view creation, then replaced by the saved value when the fragment is being
        // recreated.
        appStartSec = (long) (1325376000); // 2012的第一天的第一秒

        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_date_shift, container, false);

        if (savedInstanceState != null) {
            dayShift = savedInstanceState.getLong("m_shiftDay");
            appStartSec = savedInstanceState.getLong("m_appStart");
        }

        // The default of 1 marks that nothing is stored, since stored offsets that take effect are
        // 0 or negative. A stored offset beats both the argument and the saved instance state.
        long savedDayShift = prefs.getLong("MA_LAST_CAL_SELECT_DATE_SHIFT", 1);
        if (savedDayShift <= 0) {
            dayShift = savedDayShift;
        }

        Button backBtn = root.findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousDay();
            }
        });

        Button forwardBtn = root.findViewById(R.id.btn_forward);
        forwardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextDay();
            }
        });
        forwardBtn.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                resetDay();
                return true;
            }
        });

        TextView dateView = root.findViewById(R.id.txt_date);
        // Tapping the date text only notifies the parent; it does not change the offset here.
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment parent = getParentFragment();
                if (parent instanceof DateChangeListener) {
                    ((DateChangeListener) parent).onDateTextClick();
                }
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Cleared before super, so any message still queued is discarded from this point on.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumed must be true before refreshDate posts; otherwise the handler would drop the
        // first selected time after resuming.
        resumed = true;

        refreshDate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreateView, although a stored preference of 0 or less then replaces
        // dayShift.
        outState.putLong("m_shiftDay", dayShift);
        outState.putLong("m_appStart", appStartSec);
        super.onSaveInstanceState(outState);
    }
}
