/*
 * Shows a dialog with one text field, prefilled with a label, and reports the result to a listener
 * that is the parent fragment when it implements InputListener, else the hosting activity.
 * newInstance stores the starting text in the arguments; onCreateDialog reads it, lets saved state
 * override it, builds the dialog and keeps it in a field that the Back-key handler uses. OK passes
 * the field's current text to onConfirm, while Cancel and Back call onCancel. onSaveInstanceState
 * writes the edited text so a recreated dialog shows it again.
 */
package com.pelvador.ilife.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.pelvador.ilife.R;

public class InputDialogFragment extends DialogFragment {
	private static final String TAG = InputDialogFragment.class.getSimpleName();

	public interface InputListener {
		void onConfirm(String name);
		void onCancel();
	}

	protected String			label;
	protected EditText			input;
	protected View			    contentView;
	protected AlertDialog	    dialog;

	// The listener is the parent fragment if it implements it, else the activity.
	protected void notifyCancelled() {
		InputListener listener;
		if (getParentFragment() instanceof InputListener)
			listener = (InputListener) getParentFragment();
		else if (getActivity() instanceof InputListener)
			listener = (InputListener) getActivity();
		else
			return;
		listener.onCancel();
	}
	
	protected void notifyConfirmed() {
		InputListener listener;
		if (getParentFragment() instanceof InputListener)
			listener = (InputListener) getParentFragment();
		else if (getActivity() instanceof InputListener)
			listener = (InputListener) getActivity();
		else
			return;
		// The text is read at click time, so whatever the user typed is sent, not the starting
		// label.
		listener.onConfirm(input.getText().toString());
	}

	/**
	 * Use this instead of a constructor: the label lives in the arguments Bundle, which the
	 * framework restores when it recreates the fragment.
	 */
	public static InputDialogFragment newInstance(String label) {
		InputDialogFragment result = new InputDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putString("m_label", label);
		result.setArguments(arguments);
		return result;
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
		Context context = getActivity();
		label = getArguments().getString("m_label");
		// Saved state wins over the arguments so text edited before a rotation is not reset to the
		// starting label.
		if (savedInstanceState != null)
			label = savedInstanceState.getString("label");
		
		AlertDialog dialog = new AlertDialog.Builder(context)
		.setTitle(R.string.label)
		.setPositiveButton(
			getString(android.R.string.ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					notifyConfirmed();
				}
			}
		)
		.setNegativeButton(
			getString(android.R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
	        		notifyCancelled();
	        	}
	    	}
	    )
		.create();
	    
	    contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_input, null);
	    input = (EditText) contentView.findViewById(R.id.input);
	    input.setText(label);
	    // Puts the cursor after the last character; the label must be non-null here, since
	    // length() is called on it.
	    input.setSelection(label.length());

        dialog.setView(contentView);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				// Requested only once the dialog is showing, when the field can receive the soft
				// keyboard.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent arg2) {
				// Back reports a cancel and closes the dialog; returning false still lets the
				// default Back handling run.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
	        		notifyCancelled();
	        		InputDialogFragment.this.dialog.dismiss();
	        	}
				return false;
			}
		});

		// Kept in the field so the Back-key handler above can dismiss it.
		this.dialog = dialog;
		
		dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
		
		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored under the key onCreateDialog checks, so typing survives recreation.
		outState.putString("label", input.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
