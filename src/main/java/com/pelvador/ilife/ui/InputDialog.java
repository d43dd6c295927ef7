/*
 * Shows an AlertDialog with one text field and checks the text on every change to enable or
 * disable the OK button. It reports the confirmed text or a cancel, tagged with the caller's
 * userId, to the parent fragment or else the activity if either implements InputDialogHost.
 * Settings come from the factory arguments and are overridden on recreation by the saved-state
 * bundle, which also keeps the text typed so far. The field takes focus and the soft keyboard 100
 * ms after the dialog shows, and the first validation runs then. The password, email, regex and
 * plain length rules are chosen from the input type bits and the arguments.
 */
package com.pelvador.ilife.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.pals.PalsHelper;

public class InputDialog extends DialogFragment {
	private static final String TAG = InputDialog.class.getSimpleName();
	
	/**
	 * Receives the outcome; userId lets one host tell several dialogs apart.
	 */
	public interface InputDialogHost {
		void onInputConfirmed(int userId, String data);
		void onInputCancelled(int userId);
	}

	private EditText editText;
	private View contentView;
	private String data, title;
	private int inputType;
	private int maxLength, minLength;
	private int userId;
	private String okTitle;
	/**
	 * Overwritten from the arguments in onCreateDialog.
	 */
	private boolean selectAllOnShow = true;	// select all text when the dialog is shown
	/**
	 * Records that showKeyboard ran, so hideKeyboard only hides a keyboard this dialog opened.
	 */
	private boolean keyboardVisible = false;
	/**
	 * Empty means no regex check; it is read only from the arguments because the saved state does
	 * not store it.
	 */
	private String pattern = ""; // regex for validating input
	/**
	 * Kept so validateInput can reach the positive button; it stays null until onCreateDialog
	 * finishes.
	 */
	private AlertDialog dialog;

	/**
	 * If neither the parent fragment nor the activity implements InputDialogHost, the cancel is
	 * dropped without notice.
	 */
	private void notifyCancel() {		
		Object obj = getParentFragment();
		if (!(obj instanceof InputDialogHost)) {
			obj = getActivity();
			if (!(obj instanceof InputDialogHost)) {
				return;
			}
		}
		((InputDialogHost) obj).onInputCancelled(userId);
	}
	
	private void notifyConfirm() {
		String val = editText.getText().toString();
		// For example, type 0x81 (text with the password variation) keeps bit 0x80, so the value
		// is returned untrimmed, while plain text 0x01 has its surrounding spaces trimmed.
		if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != InputType.TYPE_TEXT_VARIATION_PASSWORD) {
			val = editText.getText().toString().trim();
		}
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before the host callback so it does not stay up after the dialog
		// closes.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		keyboardVisible = false;
		
		Object obj = getParentFragment();
		if (!(obj instanceof InputDialogHost)) {
			obj = getActivity();
			if (!(obj instanceof InputDialogHost)) {
				return;
			}
		}
		((InputDialogHost) obj).onInputConfirmed(userId, val);
	}
	
	/**
	 * The factories put every value in the arguments bundle so it survives recreation; an empty OK
	 * title later falls back to the system OK string, and only newPatternInstance sets a regex.
	 */
	public static InputDialog newInstance(int id, int type,
			String title, String data, int maxLength, int minLength, String positiveButtonName,
			boolean selectAllOnShow) {
		InputDialog frag = new InputDialog();
		Bundle args = new Bundle();
		args.putInt("m_userId", id);
		args.putInt("m_type", type);
		args.putInt("m_maxLen", maxLength);
		args.putInt("m_minLen", minLength);
		args.putString("m_title", title);
		args.putString("m_data", data);
		args.putString("m_okTitle", positiveButtonName);
		args.putString("m_pattern", "");
		args.putBoolean("m_bSelectAll", selectAllOnShow);
		frag.setArguments(args);
		return frag;
	}
	
	public static InputDialog newInstanceEmptyOkTitle(int id, int type,
			String title, String data, int maxLength, int minLength, 
			boolean selectAllOnShow) {
		InputDialog frag = new InputDialog();
		Bundle args = new Bundle();
		args.putInt("m_userId", id);
		args.putInt("m_type", type);
		args.putInt("m_maxLen", maxLength);
		args.putInt("m_minLen", minLength);
		args.putString("m_title", title);
		args.putString("m_data", data);
		args.putString("m_okTitle", "");
		args.putString("m_pattern", "");
		args.putBoolean("m_bSelectAll", selectAllOnShow);
		frag.setArguments(args);
		return frag;
	}
	
	public static InputDialog newPatternInstance(int id, int type, String title,
			String data, int maxLength, int minLength, String pattern, boolean selectAllOnShow) {
		InputDialog frag = new InputDialog();
		Bundle args = new Bundle();
		args.putInt("m_userId", id);
		args.putInt("m_type", type);
		args.putInt("m_maxLen", maxLength);
		args.putInt("m_minLen", minLength);
		args.putString("m_title", title);
		args.putString("m_data", data);
		args.putString("m_pattern", pattern);
		args.putString("m_okTitle", "");
		args.putBoolean("m_bSelectAll", selectAllOnShow);
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Runs from the delayed onShow callback; validating here sets the OK button for prefilled
	 * text, which the watcher never sees because setText runs before the watcher is added.
	 */
	private void showKeyboard() {
		if (getActivity() == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

		/* check text field for any data entered */
		String editTextString = editText.getText().toString();
		validateInput(editText.getText().toString());
		// Select-all only applies when there is text to select.
		if (selectAllOnShow && editTextString.length() > 0) {
			editText.setSelection(0, editText.length());
		}
		keyboardVisible = true;
	}
	
	public void hideKeyboard() {	
		if (keyboardVisible) {
			if (getActivity() == null) {
				return;
			}
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides using the window token of the view that currently has focus, not the edit
			// field.
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			keyboardVisible = false;
		}
	}
	
	public boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
	
	/**
	 * commitAllowingStateLoss lets the dialog be added after the host has saved its state, though
	 * the addition is lost if that state is later restored.
	 */
	public void showDialog(FragmentManager manager, String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * With the email variation, OK is enabled only for a valid trimmed address. Otherwise, once
	 * the dialog exists and minLength is not negative, a password must reach minLength untrimmed,
	 * and other text, trimmed, must match the pattern or, without one, reach minLength.
	 */
	public void validateInput(String editTextString) {
		// TYPE_MASK_VARIATION isolates the variation bits, so type 0x21 (text plus email) compares
		// equal to 0x20.
		if ((inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
			editTextString = editTextString.trim();
			if (dialog != null) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
						isValidEmail(editTextString));
			}
		} else if (dialog != null && minLength >= 0) {
			if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
				// Text shorter than minLength turns red and disables OK; reaching it restores the
				// grey color.
				if (editTextString.length() < minLength) {
					editText.setTextColor(Color.parseColor("#F00000"));
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				} else {
					editText.setTextColor(getActivity().getResources().getColor(R.color.smbHintGrayColor));
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			} else {
				editTextString = editTextString.trim();
				// Empty input with minLength 0 skips the regex, so an optional field goes to the
				// length check, where 0 >= 0 enables OK.
				if (pattern.length() > 0 && !(minLength == 0 && editTextString.length() == 0)) {
					try {
						// A malformed pattern throws here and falls back to the length check.
						boolean valid = editTextString.matches(pattern);
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(valid);
					} catch (Exception e) {
						// invalid pattern: fall back to the length check
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
								editTextString.length() >= minLength);
					}
				} else {
					// For example, minLength 3 and " ab " trims to "ab" of length 2, which
					// disables OK.
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
							editTextString.length() >= minLength);
				}
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		// Arguments are read first; saved state, if present, then replaces every value except the
		// pattern. "m_bKeyboard" is never put into the arguments, so it reads false unless saved
		// state supplies it.
		inputType = getArguments().getInt("m_type");
		data = getArguments().getString("m_data");
		title = getArguments().getString("m_title");
		maxLength = getArguments().getInt("m_maxLen");
		minLength = getArguments().getInt("m_minLen");
		userId = getArguments().getInt("m_userId");
		okTitle = getArguments().getString("m_okTitle");
		pattern = getArguments().getString("m_pattern");
		selectAllOnShow = getArguments().getBoolean("m_bSelectAll");
		keyboardVisible = getArguments().getBoolean("m_bKeyboard");
		if (savedInstanceState != null) {
			userId = savedInstanceState.getInt("m_userId");
			title = savedInstanceState.getString("m_title");
			data = savedInstanceState.getString("m_data");
			inputType = savedInstanceState.getInt("m_type");
			maxLength = savedInstanceState.getInt("m_maxLen");
			minLength = savedInstanceState.getInt("m_minLen");
			okTitle = savedInstanceState.getString("m_okTitle");
			selectAllOnShow = savedInstanceState.getBoolean("m_bSelectAll");
			keyboardVisible = savedInstanceState.getBoolean("m_bKeyboard");
		}

		// A null or empty OK title uses the system OK string.
		String okTitleStr = TextUtils.isEmpty(okTitle) ?
				getString(android.R.string.ok) : okTitle; 
		// This local shadows the field, which is assigned only at the end once the view and
		// listeners are in place.
		AlertDialog dialog = new AlertDialog.Builder(activity)
		.setTitle(title)
		.setPositiveButton(okTitleStr,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						notifyConfirm();
					}
				})
		.setNegativeButton(getString(android.R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						notifyCancel();
					}
				})
		.create();

		contentView = getActivity()
				.getLayoutInflater().inflate(R.layout.input_dialog_layout, null);
		// Id 19 uses the multi-line layout; with minLength 4 (the transfer's code) the code's ask and no name hint.
		if (userId == 19) {
			contentView = getActivity()
					.getLayoutInflater().inflate(R.layout.input_mutiline_dialog_layout, null);
			if (minLength == 4) {
				((TextView) contentView.findViewById(R.id.charCounterText))
					.setText(R.string.str_7columnstring);
				((TextView) contentView.findViewById(R.id.inputDialogEditText)).setHint(null);
			}
		}
		editText = (EditText) contentView.findViewById(R.id.inputDialogEditText);
		editText.setText(data);

		int varInputType = inputType;
		if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
			// The password variation bit is removed from the input type: the key listener gives it
			// back, and the text is masked below.
			varInputType = inputType & ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}
		editText.setInputType(varInputType);
		if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
			editText.setKeyListener(PalsHelper.getPasswordKeyListener());
			editText.setTransformationMethod(android.text.method.PasswordTransformationMethod.getInstance());
		}		
		// Replaces any filters from the layout with one length cap, so typing or pasting stops at
		// maxLength characters; a maxLength of 0 blocks all input.
		InputFilter[] fa = new InputFilter[1];
		fa[0] = new InputFilter.LengthFilter(maxLength);
		editText.setFilters(fa);
		// Validation runs on every change; the setText above ran before this watcher was added, so
		// it did not trigger it.
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				validateInput(s.toString());
			}
		});
		dialog.setView(contentView);
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The 100 ms delay lets the window finish showing before focus and the keyboard
				// are requested.
				int char_delay = 100;
				editText.postDelayed(new Runnable() {
					@Override
					public void run() {
						editText.requestFocus();
						showKeyboard();
					}
				}, char_delay);
			}
		});

		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				// Back notifies the host of a cancel and then dismisses; returning false leaves
				// the key to default handling as well.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					notifyCancel();
					InputDialog.this.dialog.dismiss();
				}
				return false;
			}
		});
		
		this.dialog = dialog;
		// Uses the translucent system animation for the dialog window.
		dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
		return dialog;
	}
	
	/**
	 * Like onAttach, onActivityCreated, onDismiss, onPause, onResume and onStop, this only defers
	 * to the superclass.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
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
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("m_userId", userId);
		outState.putString("m_title", title);
		// Saves the live text rather than the original data, so recreation shows what was typed;
		// the pattern comes back from the arguments instead.
		outState.putString("m_data", editText.getText().toString());
		outState.putInt("m_type", inputType);
		outState.putInt("m_maxLen", maxLength);
		outState.putInt("m_minLen", minLength);
		outState.putString("m_okTitle", okTitle);
		outState.putBoolean("m_bSelectAll", selectAllOnShow);
		outState.putBoolean("m_bKeyboard", keyboardVisible);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
