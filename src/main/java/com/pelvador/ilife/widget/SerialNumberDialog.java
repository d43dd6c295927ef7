/*
 * Lets the user view and edit the product serial number held by the app's device manager, next to
 * an image of the current device and two device-specific instruction texts. The field is prefilled
 * from the device manager, or from saved state after recreation. Tapping the field opens a child
 * InputDialog, and its confirmed text comes back through onInputConfirmed and replaces the field.
 * OK stores the field text in the device manager and Cancel only sets the cancelled flag; on every
 * dismissal the listener receives the serial the device manager now holds, together with that
 * flag.
 */
package com.pelvador.ilife.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.InputDialog;

public class SerialNumberDialog extends DialogFragment implements InputDialog.InputDialogHost {
    private static final String TAG = SerialNumberDialog.class.getSimpleName();

    private AlertDialog dialog;
    private View rootView;
    private Context context;
    private DialogInterface dialogInterface = null;
    private OnSerialDismissListener listener = null;
    /**
     * Set only by the Cancel button, so a dismissal by OK or by the back key reports false.
     */
    private boolean cancelled = false;

    private EditText serialInput;

    public interface OnSerialDismissListener {
        void onSerialDismissed(String serial, boolean cancel);
    }

    private boolean isValidSerial(String serial) {
        return true;
    }

    /**
     * true reads the stored serial from the device manager and false reads the edit field; both
     * results are trimmed of surrounding whitespace.
     */
    private String getSerial(boolean fromDeviceInfo) {
        String serial = fromDeviceInfo ? ((iLifeApp) getActivity().getApplication()).getDeviceManager().getProductSn() : serialInput.getText().toString();

        return serial.trim();
    }

    public static SerialNumberDialog newInstance(String serial) {
        SerialNumberDialog dialog = new SerialNumberDialog();
        Bundle b = new Bundle();
        dialog.setArguments(b);

        return dialog;
    }

    /**
     * The editor is a child fragment, so its result reaches this dialog as InputDialogHost rather
     * than the activity; request id 1 must match the case handled in onInputConfirmed.
     */
    private void openSerialEditor() {
        DialogFragment editor = InputDialog.newPatternInstance(1,
            InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT,
            getString(R.string.reminder_title_serial),
            serialInput.getText().toString(),
            13,
            -1,
            "",
            false);

        editor.show(getChildFragmentManager(), "EDIT_SERILA_NO");
        editor.setCancelable(true);
    }

    @Override
    public void onInputConfirmed(int id, String value) {
        switch (id) {
            case 1:
                String serial = new StringBuffer(value).toString();

                serialInput.setText(serial);

                // When the check fails, OK is disabled, the field is cleared and an error message
                // is shown; the tag lookup keeps a second copy from stacking on top. When the
                // check passes, OK is enabled again.
                if (!isValidSerial(serial)) {
                    dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
                    FragmentManager fragMan = getChildFragmentManager();
                    MessageDialog mdlg = (MessageDialog) fragMan.findFragmentByTag("DIALOG_MSG");

                    if (mdlg == null) {
                        // A null cancel text leaves the error dialog with only an OK button, and
                        // its callbacks would report id -1.
                        mdlg = MessageDialog.newInstance(-1,
                            R.drawable.ic_dialog_error,
                            getString(R.string.app_name),
                            getString(R.string.reminder_err_serial),
                            getString(android.R.string.ok),
                            null);

                        mdlg.setCancelable(true);
                        mdlg.show(fragMan, "DIALOG_MSG");
                    }

                    serialInput.setText("");
                }
                else {
                    dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
                }

                break;
        }
    }

    @Override
    public void onInputCancelled(int id) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // The activity cast throws ClassCastException when the activity does not implement the
        // interface, which moves on to the parent fragment; a null parent fragment casts without
        // error and leaves listener null.
        try {
            listener = (SerialNumberDialog.OnSerialDismissListener) activity;
        }
        catch(Exception e1) { // fail for activity, try parent fragment
            try {
                listener = (SerialNumberDialog.OnSerialDismissListener) getParentFragment();
            }
            catch (Exception e2) {
                listener = null;
                e2.printStackTrace();
            }
        }
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = getActivity();
        String dialogText = getArguments().getString("sTitle");

        AlertDialog.Builder dlg = new AlertDialog.Builder(context)
            .setTitle(dialogText)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                // Stored untrimmed; onDismiss, which follows the click, reads the value back from
                // the device manager, so the listener sees the new serial.
                String serial = serialInput.getText().toString();

                ((iLifeApp)getActivity().getApplication()).getDeviceManager().setProductSn(serial);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                cancelled = true;
            }
        });

        dialog = dlg.create();
        rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_serial, null);
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlideAlert;
        dialog.setView(rootView);

        FragmentActivity activity = getActivity();
        TextView instruc1Text = (TextView) rootView.findViewById(R.id.reminderInstruc1);
        instruc1Text.setText(DeviceUtils.getStringForDevice(activity, R.string.reminder_instruc_serial1));

        TextView instruc2Text = (TextView) rootView.findViewById(R.id.reminderInstruc2);
        instruc2Text.setText(DeviceUtils.getStringForDevice(activity, R.string.reminder_instruc_serial2));

        serialInput = (EditText) rootView.findViewById(R.id.serialNo);

        // On first creation the field starts with the device manager's serial; after recreation it
        // uses the text under "KEY_SAVED_TEXT", or an empty string when that key is absent.
        String serial = savedInstanceState != null ? savedInstanceState.getString("KEY_SAVED_TEXT", "") : getSerial(true);

        serialInput.setText(serial);
        // The visible-password variation with no suggestions keeps the keyboard from predicting or
        // autocorrecting the serial, and the filters cap it at 13 characters and upper-case every
        // letter.
        serialInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        InputFilter[] filters = new InputFilter[] {new InputFilter.LengthFilter(13), new InputFilter.AllCaps()};

        serialInput.setFilters(filters);

        serialInput.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               openSerialEditor();
           }
        });

        WatchSettings settings = WatchSettings.getInstance(activity);
        Drawable drawable = DeviceUtils.getDeviceDrawable(activity, R.drawable.watch, settings.getDeviceInfo().uuid, true, 1);
        ((ImageView) rootView.findViewById(R.id.deviceImg)).setImageDrawable(drawable);
        // Captured for the show listener because the OK button exists only once the dialog is
        // shown.
        final String initialText = serial;

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                SerialNumberDialog.this.dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(isValidSerial(initialText));
            }
        });

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every dismissal, including the back key; the serial is re-read from the device
        // manager, so after Cancel it is the unchanged stored value.
        if (listener != null) {
            String setSerial = ((iLifeApp)getActivity().getApplication()).getDeviceManager().getProductSn();

            listener.onSerialDismissed(setSerial, cancelled);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
