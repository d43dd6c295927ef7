/*
 * Shows a message with a seek bar for the music stream volume and a check box, while a bound
 * TTSService speaks the message over and over until the dialog is confirmed or dismissed.
 * onCreateDialog reads the arguments, applies or replaces the starting volume, binds the speech
 * service and registers a VolumeObserver; onDestroyView undoes both of the last two. The seek bar,
 * the observer and the initial range check all write defaultVolume, which OK reports to the
 * listener together with the check box state and the uid. The listener is the activity if it
 * implements VolumeConfirmListener, otherwise a parent fragment that does.
 */
package com.pelvador.ilife.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.TTSService;

public class VolumeDialog extends DialogFragment {

    private static final String TAG = VolumeDialog.class.getSimpleName();

    private AlertDialog dialog;
    private View rootView;
    private Context context;
    private int uid;
    private boolean reminderChecked;
    private TextView messageView;
    private CheckedTextView dontRemindCheck;
    private DialogInterface dialogInterface = null;
    private VolumeConfirmListener listener = null;
    private String message;
    private VolumeObserver volumeObserver;
    private SeekBar volumeBar;
    private AudioManager audioManager;
    /**
     * Starts from the argument, then follows the seek bar and the observer, so it holds the last
     * music volume this dialog set or saw.
     */
    private int defaultVolume;
    /**
     * Set on OK and on any dismissal; the speech listeners check it before queueing the message
     * again.
     */
    private boolean dismissed = false;

    private TTSService ttsService;

    public interface VolumeConfirmListener {
        void onVolumeConfirmed(int uid, boolean checked, int volume);
    }

    public static VolumeDialog newInstance(int uid, String title, String msg, boolean reminderChecked, int defaultVolume) {
        VolumeDialog dialog = new VolumeDialog();
        Bundle b = new Bundle();

        b.putInt("uUid", uid);
        b.putString("sTitle", title);
        b.putString("sMsg", msg);
        b.putBoolean("bReminderCheck", reminderChecked);
        b.putInt("nDefVolume", defaultVolume);
        dialog.setArguments(b);

        return dialog;
    }

    /**
     * Each time it is notified, it reads the current music stream volume and passes it to the
     * callback, without checking which setting changed.
     */
    public static class VolumeObserver extends android.database.ContentObserver {
        private OnVolumeChangedListener callback;
        Context context;

        public interface OnVolumeChangedListener {
            void onVolumeChanged(int volume);
        }

        /**
         * The handler sets the thread onChange runs on; one created on the main thread lets the
         * callback update views.
         */
        public VolumeObserver(Context context, Handler uiHandler, final OnVolumeChangedListener volumeChangedListener)
        {
            super(uiHandler);
            this.context = context;
            callback = volumeChangedListener;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (callback != null)
                callback.onVolumeChanged(volume);
        }
    }

    /**
     * Connection callbacks arrive after bindService returns, so ttsService stays null until
     * onServiceConnected runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ttsService = ((TTSService.LocalBinder) service).getService();
            // While the speech engine is still starting, the first utterance waits for onReady;
            // otherwise it is spoken at once. Both branches add a listener that queues the message
            // again after it finishes.
            if (ttsService != null && !ttsService.isInitialized()) {
                ttsService.addListener(new TTSService.SpeechListener() {

                    @Override
                    public void onReady(boolean success) {
                        if (success)
                            ttsService.speakQueued(message, 1.0f, 0, false);
                    }

                    @Override
                    public void onUtteranceFinished(String id, boolean failed) {
                        // Re-queues the message when the utterance whose id parses to 0 completes,
                        // the dialog is still open and speech did not fail, so the message repeats
                        // until OK or dismissal.
                        if (Long.valueOf(id) == 0
                                && !dismissed
                                && !failed)
                            ttsService.speakQueued(message, 1.0f, 0, false);
                    }
                });
            }
            else {
                ttsService.speakQueued(message, 1.0f, 0, false);
                ttsService.addListener(new TTSService.SpeechListener() {

                    @Override
                    public void onReady(boolean success) {
                        if (success)
                            ttsService.speakQueued(message, 1.0f, 0, false);
                    }

                    @Override
                    public void onUtteranceFinished(String id, boolean failed) {
                        if (Long.valueOf(id) == 0
                                && !dismissed
                                && !failed)
                            ttsService.speakQueued(message, 1.0f, 0, false);
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the field cleared, unbindTtsService skips the unbind call.
            ttsService = null;
        }
    };

    private void bindTtsService() {
        Intent i = new Intent(getActivity(), TTSService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        getActivity().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindTtsService() {
        if (ttsService != null) {
            getActivity().unbindService(serviceConnection);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            listener = (VolumeDialog.VolumeConfirmListener) activity;
        }
        catch(Exception e) { // fail for activity, try parent fragment
            try {
                // The parent fragment is assigned only when it implements the interface, so a
                // different parent leaves listener null instead of throwing.
                if (getParentFragment() instanceof VolumeConfirmListener)
                    listener = (VolumeDialog.VolumeConfirmListener) getParentFragment();
            }
            catch (Exception e2) {
                listener = null;
                e2.printStackTrace();
            }
        }
        super.onAttach(activity);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = getActivity();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        uid = getArguments().getInt("uUid");
        message = getArguments().getString("sMsg");
        defaultVolume = getArguments().getInt("nDefVolume");
        String dialogText = getArguments().getString("sTitle");
        reminderChecked = getArguments().getBoolean("bReminderCheck");
        AlertDialog.Builder dlg = new AlertDialog.Builder(context)
                .setTitle(dialogText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        // Setting the flag before stopSpeaking keeps the utterance-finished
                        // callback from queueing the message again.
                        dismissed = true;
                        if (ttsService != null) ttsService.stopSpeaking();
                        if (listener != null) {
                            listener.onVolumeConfirmed(uid, dontRemindCheck.isChecked(), defaultVolume);
                        }
                    }
                });

        dialog = dlg.create();
        rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_volume, null);
        messageView = (TextView) rootView.findViewById(R.id.reminder_message);
        messageView.setText(message);
        dontRemindCheck = (CheckedTextView) rootView.findViewById(R.id.dontRemindCheck);
        dontRemindCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = dontRemindCheck.isChecked();
                dontRemindCheck.setChecked(!checked);
            }
        });

        volumeBar = (SeekBar) rootView.findViewById(R.id.changeVolumeBar);
        // Hardware volume keys then change the music stream while this activity is in front, and
        // the observer carries that change to the seek bar.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // An out-of-range default is replaced by the current volume without touching the stream;
        // for example, with a maximum of 15, -1 keeps a current 7, while 10 sets the stream to 10.
        if (defaultVolume < 0 || defaultVolume > streamMaxVolume) {
            defaultVolume = streamVolume;
        }
        else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, defaultVolume, 0);
        }

        volumeBar.setMax(streamMaxVolume);
        volumeBar.setProgress(defaultVolume);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for programmatic setProgress calls alike; flag 0 shows
                // no system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                defaultVolume = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        dialog.getWindow().getAttributes().windowAnimations = R.style.SlideAlert;
        dialog.setView(rootView);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Applied on show so the box starts with the state passed in the arguments.
                dontRemindCheck.setChecked(reminderChecked);
            }
        });

        // Speaking starts when the dialog is built, not when it appears.
        bindTtsService();

        // Keep the seek bar in sync with volume changes made elsewhere (e.g. hardware keys)
        volumeObserver = new VolumeObserver(getActivity(), new Handler(), new VolumeObserver.OnVolumeChangedListener() {
            @Override
            public void onVolumeChanged(int selectedVolume) {
                if (volumeBar != null) {
                    volumeBar.setProgress(selectedVolume);
                    defaultVolume = selectedVolume;
                }
            }
        });

        // notifyForDescendants true delivers changes for any system-setting URI, not only one
        // entry.
        getActivity().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        if (ttsService != null) {
            unbindTtsService();
        }
        ttsService = null;
        // Pairs with the registration in onCreateDialog; without it the observer would keep
        // updating a seek bar whose view is gone.
        getActivity().getContentResolver().unregisterContentObserver(volumeObserver);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Covers dismissals that bypass OK, such as cancelling, so the speech listeners stop
        // re-queueing.
        dismissed = true;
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
