/*
 * A date picker dialog whose title stays fixed. setTitleText stores the text, the setTitle
 * override always applies that stored text, and onDateChanged applies it again after the
 * superclass has handled the change.
 */
package com.pelvador.ilife.ui.settings;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

public class SettingDatePickerDialog extends DatePickerDialog {

    private CharSequence title;

    public SettingDatePickerDialog(Context context,
             OnDateSetListener callBack, int year, int monthOfYear,
             int dayOfMonth) {
        // Passes theme 0 to the themed constructor.
        this(context, 0, callBack, year, monthOfYear, dayOfMonth);
    }

    public SettingDatePickerDialog(Context context, int theme,
             OnDateSetListener callBack, int year, int monthOfYear,
             int dayOfMonth) {
        super(context, theme, callBack, year, monthOfYear, dayOfMonth);
    }

    public void setTitleText(CharSequence text)
    {
        title = text;
        this.setTitle(title);
    }

    public void onDateChanged(DatePicker view, int year, int month, int day) {
        super.onDateChanged(view, year, month, day);
        // Applies the stored title again after the superclass has handled the date change.
        this.setTitle(title);
    }

    // Always shows the fixed title, ignoring the passed one
    public void setTitle(CharSequence title)
    {
        super.setTitle(this.title);
    }


}
