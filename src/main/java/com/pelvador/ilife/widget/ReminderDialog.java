/*
 * Shows a titled message with a "don't remind" check box and an OK button, unless a boolean
 * preference under the caller's key is already true; in that case the dialog dismisses itself as
 * soon as it appears. Pressing OK writes the check box state under that key to the default shared
 * preferences, then notifies the listener with the uid from the arguments, then dismisses. The
 * listener is the activity if it implements ReminderListener, otherwise the parent fragment.
 */
package com.pelvador.ilife.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelvador.ilife.R;

public class ReminderDialog extends DialogFragment {
    private static final String TAG = ReminderDialog.class.getSimpleName();

    private AlertDialog dialog;
    private View rootView;
    private Context context;
    private int uid;
    private TextView messageView;
    private CheckedTextView dontRemindCheck;
    private DialogInterface dialogInterface = null;
    private ReminderListener listener = null;

    public interface ReminderListener {
        void onConfirmed(int uid);
    }

    /**
     * dontRemindKey names the shared-preference boolean that the OK button writes and the show
     * listener reads, so the same key must be passed every time this reminder is shown.
     */
    public static ReminderDialog newInstance(int uid, String title, String msg, String dontRemindKey) {
        ReminderDialog dialog = new ReminderDialog();
        Bundle b = new Bundle();

        b.putInt("uUid", uid);
        b.putString("sTitle", title);
        b.putString("sMsg", msg);
        b.putString("sDontRemindKey", dontRemindKey);
        dialog.setArguments(b);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * A ClassCastException from the activity cast moves on to the parent fragment; if that cast
     * also fails, listener stays null and OK only saves the preference.
     */
    @Override
    public void onAttach(Activity activity) {
        try {
            listener = (ReminderListener) activity;
        }
        catch(Exception e) { // fail for activity, try parent fragment
            try {
                listener = (ReminderListener) getParentFragment();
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
        uid = getArguments().getInt("uUid");
        String text = getArguments().getString("sMsg");
        String dialogText = getArguments().getString("sTitle");
        final String dontRemindKey = getArguments().getString("sDontRemindKey");
        AlertDialog.Builder dlg = new AlertDialog.Builder(context)
            .setTitle(dialogText)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                // commit() writes synchronously, so the flag is stored before the listener runs;
                // an unchecked box writes false, which brings the reminder back next time.
                pref.edit().putBoolean(dontRemindKey, dontRemindCheck.isChecked()).commit();
                if (listener != null) {
                    listener.onConfirmed(uid);
                }
                dismiss();
            }
        });

        dialog = dlg.create();
        // Inflated with no parent because setView below attaches it to the dialog.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_reminder, null);
        messageView = (TextView) rootView.findViewById(R.id.reminder_message);
        messageView.setText(text);
        dontRemindCheck = (CheckedTextView) rootView.findViewById(R.id.dontRemindCheck);
        // CheckedTextView does not toggle itself when tapped, so this handler flips its state.
        dontRemindCheck.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
                boolean checked = dontRemindCheck.isChecked();
                dontRemindCheck.setChecked(!checked);
           }
        });
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlideAlert;
        dialog.setView(rootView);
        // Skip the reminder right away when the user asked not to see it again
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                // A key that was never written reads as false, so the reminder shows the first
                // time.
                if (pref.getBoolean(dontRemindKey, false)) {
                    ReminderDialog.this.dialog.dismiss();
                }
            }
        });
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
