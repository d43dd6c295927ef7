/*
 * Edits a contact's name and phone number in an alert dialog and hands the result to a
 * ContactEditListener. onCreateDialog loads the id, name and number from the arguments, or from
 * the saved state when one exists. It fills two edit boxes and attaches watchers that call
 * updateOkButton on every keystroke, so OK is enabled only while both fields hold acceptable
 * input. Pressing OK runs notifyConfirmed, which reads the boxes, hides the keyboard and reports
 * to the parent fragment, or failing that to the activity. onSaveInstanceState writes the typed
 * text back under the same keys that onCreateDialog reads.
 */
package com.pelvador.ilife.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.pelvador.ilife.R;

import java.util.Locale;

public class ContactEditDialog extends DialogFragment {
	private static final String TAG = ContactEditDialog.class.getSimpleName();

	/**
	 * Implemented by the parent fragment or the host activity; notifyConfirmed checks the parent
	 * fragment first.
	 */
	public interface ContactEditListener {
		void onContactSaved(int id, String name, String phoneNumber);
	}

	/**
	 * Set at the end of onCreateDialog; until then updateOkButton leaves the OK button alone.
	 */
	private AlertDialog dialog;
	private View dialogView;

	private com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil;
	private String countryCode;

	private EditText nameEdit;
	private EditText phoneEdit;

	private int contactId;
	private String name;
	private String phoneNumber;

	/**
	 * Only onTextChanged matters: each edit of the name rechecks whether OK may be enabled.
	 */
	private TextWatcher nameWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			updateOkButton();
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}
	};

	/**
	 * Same role as nameWatcher, for the phone box.
	 */
	private TextWatcher phoneWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			updateOkButton();
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	private void onCancelled() {
	}

	/**
	 * Reads the boxes' current text rather than the fields loaded from the arguments, so the
	 * listener gets what the user typed. If neither the parent fragment nor the activity
	 * implements ContactEditListener, the result is dropped without notice.
	 */
	private void notifyConfirmed() {
		String name = nameEdit.getText().toString();
		String phoneNumber = phoneEdit.getText().toString();

		// hide soft input panel
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

		Object listener = getParentFragment();
		if ( !(listener instanceof ContactEditListener) ) {
			listener = getActivity();
			if ( !(listener instanceof ContactEditListener) )
				return;
		}

		((ContactEditListener) listener).onContactSaved(contactId, name, phoneNumber);
	}

	/**
	 * The keys used here must match those read in onCreateDialog and written in
	 * onSaveInstanceState. phoneNumber must not be null, since onCreateDialog calls replace on it.
	 */
	public static ContactEditDialog newInstance(int id, String name, String phoneNumber) {
		ContactEditDialog f = new ContactEditDialog();
		Bundle args = new Bundle();
		args.putInt("m_id", id);
		args.putString("m_sName", name);
		args.putString("m_sPhoneNumber", phoneNumber);
		f.setArguments(args);
		return f;
	}

	/**
	 * Limits key input to the listed characters, so any other key is ignored, while the phone
	 * input type asks the soft keyboard for a dial pad.
	 */
	private static KeyListener createPhoneKeyListener() {
		return new NumberKeyListener() {
			@Override
			protected char[] getAcceptedChars() {
				return "+.*#;N,(/) 0123456789".toCharArray();
			}

			@Override
			public int getInputType() {
				return InputType.TYPE_CLASS_PHONE;
			}
		};
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Context context = getContext();

		countryCode = Locale.getDefault().getCountry();
		phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();

		// Arguments supply the first values, and spaces are stripped from the number, so "555
		// 0100" shows as "5550100". A saved state then overrides all three values, and its number
		// is used exactly as saved.
		contactId = getArguments().getInt("m_id");
		name = getArguments().getString("m_sName");
		phoneNumber = getArguments().getString("m_sPhoneNumber");
		phoneNumber = phoneNumber.replace(" ", "");
		if( savedInstanceState != null ){
			contactId = savedInstanceState.getInt("m_id");
			name = savedInstanceState.getString("m_sName");
			phoneNumber = savedInstanceState.getString("m_sPhoneNumber");
		}

		// Build dialog
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.emergency_setting_contact_title)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						notifyConfirmed();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						onCancelled();
					}
				})
				.create();

		LayoutInflater inflater = getActivity().getLayoutInflater();
		dialogView = inflater.inflate(R.layout.dialog_contact_edit, null);

		// Setup name edit box
		nameEdit = dialogView.findViewById(R.id.nameEdit);
		// The text is set before the watcher is attached, so this fill does not trigger
		// updateOkButton; the cursor is placed after the last character.
		nameEdit.setText(name);
		nameEdit.setSelection(name.length());
		nameEdit.addTextChangedListener(nameWatcher);

		// Setup phone edit box
		phoneEdit = dialogView.findViewById(R.id.phoneEdit);
		phoneEdit.setText(phoneNumber);
		phoneEdit.addTextChangedListener(phoneWatcher);
		phoneEdit.setKeyListener(createPhoneKeyListener());

		// Assign view to the dialog
		dialog.setView(dialogView);

		// add listener to show soft input panel initially
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The buttons exist once the dialog is shown, so the initial OK state is computed
				// here, and the keyboard is requested for the name box.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);

				imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
				updateOkButton();
			}
		});

		// Back calls onCancelled and dismisses the stored dialog itself; returning false still
		// lets the default key handling run.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				if (keyCode == KeyEvent.KEYCODE_BACK) { // 攔截Back鍵
					onCancelled();
					ContactEditDialog.this.dialog.dismiss();
				}
				return false;
			}
		});

		this.dialog = dialog;
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        // With outside touches ignored, only OK, Cancel or Back close the dialog.
        dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Saves the boxes' current text so that a recreated dialog shows the user's edits rather
		// than the original arguments.
		bundle.putInt("m_id", contactId);
		bundle.putString("m_sName", nameEdit.getText().toString());
		bundle.putString("m_sPhoneNumber", phoneEdit.getText().toString());
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		super.onDismiss(dialogInterface);
	}

	/**
	 * OK is enabled only if the name is not blank after trimming and the whole number matches
	 * Patterns.PHONE; for example, a name of "   " disables it. The null check covers calls made
	 * before onCreateDialog has stored the dialog.
	 */
	private void updateOkButton() {
		String name = nameEdit.getText().toString();
		String phoneNumber = phoneEdit.getText().toString();

		boolean enabled = !name.trim().equals("") && !phoneNumber.trim().equals("") && Patterns.PHONE.matcher(phoneNumber).matches();

		if ( dialog != null ) {
			Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			okButton.setEnabled(enabled);
		}
	}
}
