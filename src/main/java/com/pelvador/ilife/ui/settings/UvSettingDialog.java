/*
 * A dialog fragment that lets the user pick a UV alert level from 3 to 11 with a number picker
 * whose label follows the value. Pressing OK stores the level in WatchSettings and passes it to
 * the host activity through ResultListener. The level travels in an Intent under "UV", together
 * with requestCode and RESULT_OK. The host must implement that interface, or attaching fails.
 * Every dismissal, OK included, sends Boolean.FALSE to the UV alert switch preference.
 */
package com.pelvador.ilife.ui.settings;

import com.pelvador.ilife.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.SunscreenUtils;

public class UvSettingDialog extends DialogFragment
    implements NumberPicker.OnValueChangeListener
{
	public interface SwitchStateListener
	{
		void onStateChanged(Boolean newState);
	}
	/**
	 * Host activity, set in onAttach; it must be set before OK is pressed.
	 */
	ResultListener resultListener;
	public interface ResultListener
	{
		void onResult(int requestCode, int resultCode, Intent data);
	}
	public static int requestCode = 1204;
	private Preference alertPreference;

	private NumberPicker picker = null;
	/**
	 * Set by the OK handler so that onPickerValueConfirmed sends one result per press and then
	 * clears it.
	 */
	private boolean pendingResult = false;

	public void onPickerValueConfirmed(NumberPicker picker, int val) {
		if (pendingResult) {
			pendingResult = false;

			Intent intent = new Intent(".RESULT_ACTION", Uri.parse("content://result_uri"));
			intent.putExtra("UV", val);

			resultListener.onResult(requestCode, Activity.RESULT_OK, intent);

		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			resultListener = (ResultListener) activity;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString());
		}
	}

	@Override
	public android.app.Dialog onCreateDialog(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LayoutInflater inflater;
		View dialogView;
		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = inflater.inflate(R.layout.dialog_uv_setting, null);
		picker = (NumberPicker) dialogView.findViewById(R.id.uv_level_picker);
		TextView levelText = (TextView) dialogView.findViewById(R.id.uv_level_text);

		int uvLevel = WatchSettings.getInstance(getActivity()).getUvLevel();
		// -1 means no level is saved, in which case the picker starts at 8.
		if (uvLevel == -1)
			uvLevel = 8;

		picker.setMinValue(3);
		picker.setMaxValue(11);
		picker.setValue(uvLevel);
		picker.setOnValueChangedListener(this);
		// Blocking descendant focus keeps the picker's text field from taking keyboard focus, so
		// the value is changed by scrolling.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		levelText.setText(SunscreenUtils.getUvLevelLabelRes(picker.getValue()));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
			.setTitle(R.string.uv_alert_level_title)
			.setView(dialogView)
			.setPositiveButton(
				android.R.string.ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						WatchSettings settings = WatchSettings.getInstance(getActivity());
						if(settings!= null)
						{
							settings.setUvLevel(picker.getValue());
						}
						pendingResult = true;
						onPickerValueConfirmed(picker, picker.getValue());
					}
				})
			.setNegativeButton(
				android.R.string.cancel,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

					}
				})
			.setOnKeyListener(
				new Dialog.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
					{
						// Back dismisses the dialog directly but returns false, so the key event
						// is not consumed.
						if (keyCode == KeyEvent.KEYCODE_BACK)
						{
							arg0.dismiss();
						}
						return false;
					} 
				});

		return builder.create();
	}

	@Override

	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// Uses the held preference when there is one; otherwise looks it up in the settings
		// fragment found by its tag.
		Preference alertPref = alertPreference;
		if (alertPref == null)
		{
			MainActivity activity = (MainActivity) getActivity();
			if (activity != null)
			{
				SettingsFragment fm = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
				alertPref = fm.findPreference("setting_uv_alert");
			}
		}
		if( alertPref != null)
		{
			((SettingSwitchPreference)alertPref).onStateChanged(Boolean.FALSE);
		}

	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal)
	{
		// The label is looked up in the shown dialog and updated from the picker's current value.
		TextView levelText = (TextView) getDialog().findViewById(R.id.uv_level_text);
		if (levelText != null)
		{
			levelText.setText(SunscreenUtils.getUvLevelLabelRes(this.picker.getValue()));
		}
	}
}
