/*
 * Edits the profile name stored in WatchSettings in a text dialog. When the dialog view is bound,
 * the field is filled with the stored name, the cursor is put at its end, and a text watcher keeps
 * the OK button enabled only while the text has a non-whitespace character. callChangeListener
 * records the stored name before the new value is applied. When the dialog is dismissed with
 * non-empty text, WatchSettings is told of a change only if the text differs from that recorded
 * name.
 */
package com.pelvador.ilife.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;

public class SettingEditTextPreference extends EditTextPreference {
	private EditText editText;
	/**
	 * Stays empty until callChangeListener first runs, so a dismissal before then compares the
	 * text against the empty string.
	 */
	private String originalText = "";
	private TextChangeListener textWatcher;

	public SettingEditTextPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextPreferenceStyle);
	}

	public SettingEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected boolean isValidText(String value) {
		// Whitespace-only text is invalid: "  " trims to "" and is rejected, while " a " is
		// accepted.
		return !value.trim().equals("");
	}

	protected void updateOkButton() {
		// editText is set only in onBindDialogView, so calls before binding do nothing; the button
		// is changed only when the dialog is an AlertDialog.
		if (editText != null) {
			String text = editText.getText().toString();
			boolean enableOk = isValidText(text);
			Dialog dialog = getDialog();
			if (dialog instanceof AlertDialog) {
				AlertDialog alertDialog = (AlertDialog) dialog;
				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enableOk);
			}
		}

	}

	/**
	 * Only afterTextChanged acts, re-checking the OK button after every edit.
	 */
	private class TextChangeListener implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateOkButton();
		}

	}

	@Override
	protected boolean callChangeListener(Object newValue) {
		// Reads the stored name before the superclass applies the new value, so onDismiss can tell
		// whether it changed.
		originalText = WatchSettings.getInstance(getContext()).getProfileName();
		return super.callChangeListener(newValue);
	}

	// 透過此方法修改dialog, EditText style
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		textWatcher = new TextChangeListener();

		editText = getEditText();

		View parent = (View) editText.getParent();
		if (parent != null) {
			parent.setPaddingRelative(24, 16, 24, 16);
		}

		editText.setBackgroundResource(R.drawable.edittext);
		WatchSettings watchSettings = WatchSettings.getInstance(getContext());
		editText.setText(watchSettings.getProfileName());
		// Places the cursor after the last character of the stored name.
		editText.setSelection(watchSettings.getProfileName().length());

		// remove before add so that only one textWatcher is in editText
		editText.removeTextChangedListener(textWatcher);
		editText.addTextChangedListener(textWatcher);

		updateOkButton();
	}

	// 此方法檢查是否輸入正確
	@Override
	public void onDismiss(DialogInterface dialog) {
		String text = editText.getText().toString();

		// Empty text skips super.onDismiss, so neither the base dismiss handling nor the change
		// notice runs.
		if (!text.equals("")) {
			super.onDismiss(dialog);

			WatchSettings watchSettings = WatchSettings.getInstance(getContext());
			if (!originalText.equals(text))
				watchSettings.notifySettingsChanged();
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		// super.showDialog creates and shows the dialog, so its positive button exists now and can
		// be set from the text before any edit.
		Dialog dialog = getDialog();
		if (dialog instanceof AlertDialog) {
			AlertDialog alertDialog = (AlertDialog) dialog;

			String text = editText.getText().toString();

			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isValidText(text));
		}
	}
}
