/*
 * Shows a dialog that asks for a new password twice and passes the accepted value to a listener.
 * onCreateDialog builds an OK/Cancel AlertDialog around two input fields. Each field takes at most
 * 16 characters through an alphanumeric key listener. Text saved in onSaveInstanceState is
 * restored when the dialog is recreated. validateInputs runs when the dialog is shown and after
 * every edit. It enables OK only when both entries are at least 6 characters long and equal. The
 * button handlers report the entered password or the cancellation to a PasswordDialogListener,
 * looked up first on the parent fragment and then on the host activity.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.pelvador.ilife.R;

public class PasswordDialogFragment extends DialogFragment {
    private static final String TAG = PasswordDialogFragment.class.getSimpleName();

    private View contentView;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private AlertDialog dialog;

    /**
     * The parent fragment takes priority over the activity. If neither implements
     * PasswordDialogListener, the cancellation is dropped without any notice.
     */
    private void notifyCancelled() {
        Object fragment = getParentFragment();

        if (!(fragment instanceof PasswordDialogListener)) {
            fragment = getActivity();
        }

        if (fragment instanceof PasswordDialogListener) {
            ((PasswordDialogListener)fragment).onPasswordDialogCancelled();
        }
    }

    private void notifyPasswordEntered() {
        Object fragment = getParentFragment();

        if (!(fragment instanceof PasswordDialogListener)) {
            fragment = getActivity();
        }

        // The text is read when OK is clicked. OK is enabled only after validateInputs has found
        // both fields equal, so this value matches the confirmation.
        if (fragment instanceof PasswordDialogListener) {
            String newPassword = newPasswordInput.getText().toString();
            ((PasswordDialogListener)fragment).onPasswordEntered(newPassword);
        }
    }

    public static PasswordDialogFragment newInstance(){
        PasswordDialogFragment ret = new PasswordDialogFragment();

        // An empty arguments bundle; the dialog takes no parameters.
        ret.setArguments(new Bundle());

        return ret;
    }

    /**
     * It needs dialog and both inputs, so it can only run after onCreateDialog, and the positive
     * button must already exist. It always disables OK first and re-enables it only on a full
     * match, so any edit that breaks the match greys OK out again.
     */
    public void validateInputs() {
        String newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        // Short entries turn red. For example "abc12" (5 characters) is red, while "abc123" gets
        // the normal edit colour.
        newPasswordInput.setTextColor(newPassword.length() >= 6 ? getActivity().getResources().getColor(R.color.text_edit) : Color.parseColor("#F00000"));
        confirmPasswordInput.setTextColor(confirmPassword.length() >= 6 ? getActivity().getResources().getColor(R.color.text_edit) : Color.parseColor("#F00000"));

        // The mismatch toast appears only when both entries have the same length of at least 6 and
        // differ. "abc123" against "abc124" shows it, but "abc123" against "abc12" stays silent,
        // so the user is not warned while still typing the confirmation.
        if (newPassword.length() == confirmPassword.length() && newPassword.length() >= 6) {
            if (!newPassword.equals(confirmPassword)) {
                // passwords do not match
                Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.msg_passwords_not_match), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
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
        Dialog ret;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog is created from the builder first and gets its content view afterwards
        // through setView.
        dialog = builder.setTitle(R.string.title_enter_new_password)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyPasswordEntered();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyCancelled();
                    }
                })
                .create();
        // Inflated without a parent because the dialog supplies the window the view ends up in.
        contentView = getActivity().getLayoutInflater().inflate(R.layout.vw_alert_dialog_input_passwords, null);

        // One shared length filter caps both fields at 16 characters. Typing past that is ignored,
        // not flagged.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(16);

        newPasswordInput = (EditText)contentView.findViewById(R.id.edit_new_password);
        confirmPasswordInput = (EditText)contentView.findViewById(R.id.edit_confirm_password);

        newPasswordInput.setFilters(filters);
        confirmPasswordInput.setFilters(filters);
        newPasswordInput.setKeyListener(PalsHelper.createAlphanumericKeyListener());
        confirmPasswordInput.setKeyListener(PalsHelper.createAlphanumericKeyListener());

        // The keys "pwd1" and "pwd2" must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            newPasswordInput.setText(savedInstanceState.getString("pwd1"));
            confirmPasswordInput.setText(savedInstanceState.getString("pwd2"));
        }

        dialog.setView(contentView);
        // The dialog buttons exist once the dialog is shown, so the first validation runs here.
        // With empty fields it leaves OK disabled. It also asks for the soft keyboard on the first
        // field.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(newPasswordInput, InputMethodManager.HIDE_IMPLICIT_ONLY);
                validateInputs();
            }
        });
        // The watchers are attached after the saved text is restored above, so that setText does
        // not trigger validateInputs before the buttons exist.
        newPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateInputs();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        confirmPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateInputs();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ret = dialog;

        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        return ret;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both entries are saved as plain strings under the same keys that onCreateDialog reads
        // back.
        outState.putString("pwd1", newPasswordInput.getText().toString());
        outState.putString("pwd2", confirmPasswordInput.getText().toString());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Implemented by the parent fragment or the host activity; the notify methods check them in
     * that order.
     */
    public interface PasswordDialogListener {
        void onPasswordEntered(String password);
        void onPasswordDialogCancelled();
    }
}
