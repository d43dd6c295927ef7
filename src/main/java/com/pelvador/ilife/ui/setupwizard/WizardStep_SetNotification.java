/*
 * Makes sure notification listener access is granted before the wizard moves on to the finished
 * step. When access is already on at entry, it hides the prompt, turns on notifications in the
 * device controller, requests missing permissions and advances. Otherwise it shows a message and a
 * button that opens the system notification listener settings. Coming back from that screen with
 * request code 1000 rechecks access and advances the same way.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.pelvador.ilib.service.NotificationListener;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;

public class WizardStep_SetNotification extends WizardStep {
	private static final String TAG = WizardStep_SetNotification.class.getSimpleName();

	private TextView statusText;
	private Button actionButton;

	@Keep
	public WizardStep_SetNotification() {}

	@Override
	public void onEnter(){
		SetupWizardActivity activity = (SetupWizardActivity) getActivity();
		SetupWizardFragment parentFragment = (SetupWizardFragment) getWizardFragment();

		activity.setCancelEnabled(false);
		// No back target is offered, and the forward target is always the finished step.
		setButtonTargets(null, WizardStep_Finished.class);
		parentFragment.setHiddenVisibilities(4, 0);

		if (NotificationListener.isListenerEnabled(activity)) {
			statusText.setVisibility(View.INVISIBLE);
			actionButton.setVisibility(View.INVISIBLE);
			activity.deviceController.setMaNotificationsEnabled(true);
			DeviceUtils.requestMissingPermissions(activity, 111);
			// goNext is posted to the handler instead of called directly, so the step change
			// happens after onEnter has returned.
			activity.handler.post(new Runnable() {
				@Override
				public void run() {
					goNext();
				}
			});
		} else
			statusText.setText(activity.getFilteredString(R.string.setting_requires_notification));
	}

	@Override
	public void onLeave(int fromDirection) {
		SetupWizardActivity activity = (SetupWizardActivity) getActivity();
		SetupWizardFragment parentFragment = (SetupWizardFragment) getWizardFragment();

		parentFragment.setHiddenVisibilities(4, 4);
		// The flag is set again whenever access is on, which also covers leaving through the
		// button before the automatic advance runs.
		if (NotificationListener.isListenerEnabled(activity))
			activity.deviceController.setMaNotificationsEnabled(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1000 is the request code the settings button uses in onCreateView.
		if (requestCode == 1000) {
			SetupWizardActivity activity = (SetupWizardActivity) getActivity();

			// Without access nothing happens, so the user stays on this step and can open the
			// settings again.
			if (NotificationListener.isListenerEnabled(activity)) {
				activity.deviceController.setMaNotificationsEnabled(true);
				DeviceUtils.requestMissingPermissions(activity, 111);
				activity.handler.post(new Runnable() {
					@Override
					public void run() {
						goNext();
					}
				});
			}
		}
	}
    @Override
    public View onCreateView(LayoutInflater adapter, ViewGroup container, Bundle savedInstanceState) {
        View v = adapter.inflate(R.layout.wizardstep_setnotification, container, false);

        statusText = (TextView) v.findViewById(R.id.text_message);
        actionButton = (Button) v.findViewById(R.id.button_notificationSettings);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 1000);
            }
        });
        return v;
    }
}
