/*
 * Collects a 16-character pin split across four four-character fields that accept only uppercase
 * letters and digits. Every text change rechecks the combined length and enables OK only at 16.
 * The show listener first disables OK and offers the keyboard for the first field. OK and Cancel
 * report to the parent fragment if it implements PinInputListener, otherwise to the activity if it
 * does; if neither does, the buttons just close the dialog.
 */
package com.pelvador.ilife.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilife.R;

public class PinInputDialogFragment extends DialogFragment {
    private static final String TAG = PinInputDialogFragment.class.getSimpleName();

    protected View dialogView;
    protected AlertDialog dialog;

    public interface PinInputListener {
        void onPinEntered(String sPin);
        void onPinCancelled();
    }

    /**
     * Returns a new listener on each call. Its accepted characters restrict typed keys, and
     * because NumberKeyListener is also an InputFilter, onCreateDialog uses the same object to
     * strip other characters from any text that reaches the field.
     */
    public static KeyListener createPinKeyListener()
    {
        return new NumberKeyListener() {

            @Override
            public int getInputType() {
                // Text class, so the soft keyboard offers letters rather than a number pad.
                return InputType.TYPE_CLASS_TEXT;
            }

            @Override
            protected char[] getAcceptedChars() {

                return "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
            }
        };
    }

    /**
     * The bundle is empty; it is set only so getArguments is non-null.
     */
    public static PinInputDialogFragment newInstance() {
        PinInputDialogFragment dialogFragment = new PinInputDialogFragment();

        Bundle args = new Bundle();
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * Resolves the listener the same way notifyConfirmed does: the parent fragment if it
     * implements the interface, else the activity, else nothing is called.
     */
    protected void notifyCancelled() {
        Object listener = getParentFragment();
        if(!(listener instanceof PinInputListener)) {
            Activity activity = getActivity();

            if(!(activity instanceof PinInputListener)) {
                return;
            }
            else {
                listener = activity;
            }
        }

        ((PinInputListener)listener).onPinCancelled();
    }

    protected void notifyConfirmed() {
        Object listener = getParentFragment();
        if(!(listener instanceof PinInputListener)) {
            Activity activity = getActivity();

            if(!(activity instanceof PinInputListener)) {
                return;
            }
            else {
                listener = activity;
            }
        }

        ((PinInputListener)listener).onPinEntered(getPin());
    }

    /**
     * Concatenates the four fields in order, which requires dialogView, so it is valid only after
     * onCreateDialog. Example: "AB12", "CD34", "EF56" and "GH78" give "AB12CD34EF56GH78".
     */
    public String getPin()
    {
        String pin = "";
        int ids[] = new int[] { R.id.pin_edit1, R.id.pin_edit2, R.id.pin_edit3,
                                R.id.pin_edit4};

        for(int i=0; i<4; i++) {
            pin = pin + ((EditText)dialogView.findViewById(ids[i])).getText().toString();
        }

        return pin;
    }

    /**
     * With each field capped at 4 characters, a length of exactly 16 means every field is full.
     * The null check covers calls made before dialog is assigned.
     */
    public void updateConfirmButton() {
        String pin = getPin();
        boolean valid = (pin.length() == 16);
        if(dialog != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(valid);
        }
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final FragmentActivity context = getActivity();

        // Initialize alert dialog
        AlertDialog d = new AlertDialog.Builder(context)
                .setTitle(R.string.title_pin_code)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Notify confirmed
                        notifyConfirmed();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Notify cancelled
                        notifyCancelled();
                    }
                })
                .create();

        dialogView = getActivity().getLayoutInflater().inflate(R.layout.layout_pin_input, null);
        int ids[] = new int[] { R.id.pin_edit1, R.id.pin_edit2, R.id.pin_edit3,
                R.id.pin_edit4};
        for(int i=0; i<4; i++) {
            EditText et = (EditText)dialogView.findViewById(ids[i]);
            KeyListener pinKeyListener = PinInputDialogFragment.createPinKeyListener();
            et.setKeyListener(pinKeyListener);
            // Asks the keyboard for capitals and no suggestions without replacing the key listener
            // set just above.
            et.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // The filters run in order. AllCaps comes first, so lowercase letters are uppercased
            // before the accepted-character filter would drop them. Then characters outside A–Z
            // and 0–9 are removed, and finally the field is capped at 4.
            et.setFilters(new InputFilter[] {new InputFilter.AllCaps(), (InputFilter) pinKeyListener, new InputFilter.LengthFilter(4)});
            et.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {}
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs after every edit in any of the four fields.
                    updateConfirmButton();
                }
            });
        }
        d.setView(dialogView);

        // Dialog buttons exist only once the dialog is shown, so OK can only be disabled here in
        // onShow.
        d.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog) {
                // Disable initially
                PinInputDialogFragment.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                // SHOW_IMPLICIT is only a request; the system may decline to show the keyboard.
                EditText firstEdit = (EditText)dialogView.findViewById(R.id.pin_edit1);
                InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(firstEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // Set target
        dialog = d;

        // Set animation style
        d.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;

        return d;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
