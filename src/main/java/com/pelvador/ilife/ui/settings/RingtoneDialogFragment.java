/*
 * Dialog fragment that plays a ring sound the user has picked and then reports the choice to a
 * switch preference. The caller sets the preference with setPreference before showing the dialog.
 * onCreateDialog clears the stored URI. Each result with REQUEST_CODE stores the picked URI and
 * plays it at once on one shared MediaPlayer. OK fires the preference's change listener with TRUE,
 * and No restores its checked state from wasChecked. Both buttons then re-enable the preference.
 * Any dismissal stops playback.
 */
package com.pelvador.ilife.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;

import java.io.IOException;

public class RingtoneDialogFragment extends DialogFragment {

    private Uri ringtoneUri;
    /**
     * One player is reused for every pick, so each new source needs stop and reset first.
     */
    private MediaPlayer player = new  MediaPlayer();
    boolean wasChecked;
    private Preference preference;

    public static int REQUEST_CODE = 1113;

    public void setPreference(Preference preference) {
        this.preference = preference;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handle the result.
        if (requestCode == REQUEST_CODE && intent != null) {
            // Stored so the OK handler can tell that a sound was picked since the dialog was
            // created.
            ringtoneUri = intent.getData();

            try {
                player.stop();
                // reset returns the player to its idle state, which setDataSource requires.
                player.reset();
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Uses the showing dialog's context, so this path expects the dialog to be up when
                // the result arrives.
                player.setDataSource(this.getDialog().getContext(), intent.getData());

                // prepare blocks until the source is ready, and only then can start play it.
                player.prepare();
                player.start();

            } catch (IOException e) {
                // On an IOException nothing plays, but the URI stored above still counts as a
                // pick.
                e.printStackTrace();
                return;
            }
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction

        ringtoneUri = Uri.parse("");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        LayoutInflater inflater2 = LayoutInflater.from(getActivity());
        // The layout is inflated with no parent view because the builder attaches it as the dialog
        // body.
        View v = inflater2.inflate(R.layout.ringtone_selection, null);

        builder.setView(v)
                // Add action buttons
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       // The length is non-zero only when onActivityResult has stored a URI since
                       // onCreateDialog.
                       if( ringtoneUri.toString().length() > 0 ){
                           WatchSettings.getInstance(getActivity());
                       }
                       // preference, given by setPreference before the dialog shows, must be a
                       // SettingSwitchPreference, or OK and No both throw.
                       SettingSwitchPreference pref = (SettingSwitchPreference) preference;

                       // Fires the preference's change listener with TRUE without changing its
                       // checked state here.
                       pref.notifyChangeListener(Boolean.TRUE);
                       pref.setEnabled(true);
                   }
               })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        SettingSwitchPreference pref = (SettingSwitchPreference) preference;
                        // Puts the switch back to the value held in wasChecked, which undoes the
                        // toggle that opened this dialog.
                        pref.setChecked(wasChecked);
                        pref.setEnabled(true);
                    }
                });


        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Runs on every dismissal, whether from OK, No or back, so no sound keeps playing after
        // the dialog closes.
        player.stop();
        player.reset();
    }

}
