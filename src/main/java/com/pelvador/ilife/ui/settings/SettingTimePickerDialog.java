/*
 * Extends the platform TimePickerDialog with its own inflated layout, and that layout's TimePicker
 * is the one the dialog reads and writes. The chosen time is delivered by notifyTimeSet to the
 * stored callback. This happens both from the DialogInterface onClick path and from the positive
 * button's own click handler installed in show(). Hour, minute and the 24-hour flag are saved and
 * restored from the custom picker under the keys "hour", "minute" and "is24hour".
 */
package com.pelvador.ilife.ui.settings;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.pelvador.ilife.R;

public class SettingTimePickerDialog extends TimePickerDialog implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {
    private final static String TAG = SettingTimePickerDialog.class.getSimpleName();
    private final TimePickerDialog.OnTimeSetListener callback;
    private final TimePicker timePicker;
    int hour, minute;
    boolean is24Hour;

    public SettingTimePickerDialog(Context context, int themeResId, TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        // Below Lollipop the listener is not handed to the base dialog; it is called from notifyTimeSet()
        super(context, themeResId, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? null : callBack, hourOfDay, minute, is24HourView);

        callback = callBack;
        hour = hourOfDay;
        this.minute = minute;
        is24Hour = is24HourView;

        // Passing 0 clears the dialog icon.
        setIcon(0);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.time_picker_dialog, null);
        // Replaces the base dialog's content with the inflated layout, so every read and write
        // below goes to this layout's picker.
        setView(view);

        timePicker = view.findViewById(R.id.time_picker_view);

        timePicker.setIs24HourView(is24Hour);

        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(this.minute);
        timePicker.setOnTimeChangedListener(this);
    }

    public SettingTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        this(context, 0, callBack, hourOfDay, minute, is24HourView);
    }

    private void notifyTimeSet() {
        if (callback != null) {
            // Clearing focus commits a value still being typed into the picker fields before the
            // hour and minute are read.
            timePicker.clearFocus();
            callback.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        }
    }

    public TimePicker getTimePicker() {
        return timePicker;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int result) {
        notifyTimeSet();
        // The callback is notified before the base class handles the click.
        super.onClick(dialogInterface, result);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // These keys match the ones written in onSaveInstanceState. They restore the custom
        // picker, including its 12- or 24-hour mode.
        final int hour = savedInstanceState.getInt("hour");
        final int minute = savedInstanceState.getInt("minute");

        timePicker.setIs24HourView(savedInstanceState.getBoolean("is24hour"));

        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    @Override
    public Bundle onSaveInstanceState() {
        final Bundle state = super.onSaveInstanceState();
        state.putInt("hour", timePicker.getCurrentHour());
        state.putInt("minute", timePicker.getCurrentMinute());
        state.putBoolean("is24hour", timePicker.is24HourView());
        return state;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int i, int i1) {

    }

    @Override
    public void show() {
        super.show();
        // Buttons exist only after the dialog is shown, so the replacement listener is installed
        // after super.show(). From then on, a tap on the positive button runs notifyTimeSet and
        // dismiss in place of the DialogInterface listener set on that button.
        Button posBtn = getButton(DialogInterface.BUTTON_POSITIVE);
        posBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyTimeSet();
                dismiss();
            }
        });
    }

    @Override
    public void updateTime(int hourOfDay, int minute) {
        // Updates only the custom picker from the inflated layout.
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minute);
    }
}
