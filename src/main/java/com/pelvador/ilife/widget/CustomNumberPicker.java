/*
 * A NumberPicker that restyles its text field as children are added: each of the three addView
 * overloads calls the base first, then gives any EditText child 20sp grey text.
 */
package com.pelvador.ilife.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class CustomNumberPicker extends NumberPicker {

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Changes only EditText children; every other view is left as it was.
     */
    public void styleEditText(View view)
    {
        if (view instanceof EditText) {
            EditText text = (EditText) view;
            text.setTextSize(20f);
            text.setTextColor(Color.parseColor("#5F5F5F"));
        }
    }

    @Override
    public void addView(View child)
    {
        super.addView(child);
        styleEditText(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        super.addView(child, index, params);
        styleEditText(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params)
    {
        super.addView(child, params);
        styleEditText(child);
    }
}
