/*
 * Asks the user to authorize a third party named in a GcmMessage. The message is parsed from a
 * JSON "message" string in the launch intent or in saved state. Confirm shows a PalsAccountDialog
 * for CMD_REQUEST_AUTHORIZE with the third party id and auth code 1. Its outcome returns through
 * onCommandResult, which on success shows a granted MessageDialog under the AUTHORIZE_DLG_OK tag.
 * Confirming that message dialog, onCancel2, the cancel button or the overlay close the screen.
 * The request is saved as full JSON so it survives recreation.
 */
package com.pelvador.ilife.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelvador.ilib.FitnessPalsSettings.GcmMessage;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.pals.PalsAccountDialog;
import com.pelvador.ilife.widget.MessageDialog;

/**
 * Dialog to request third party authorization
 */
public class DialogThirdPartyAuthorize extends FragmentActivity implements PalsAccountDialog.CommandResultListener, MessageDialog.MessageDialogListener {
	private static final String TAG = DialogThirdPartyAuthorize.class.getSimpleName();

	private GcmMessage request;
	private Button confirmButton;
	private Button cancelButton;
	private boolean resumed;

	/**
	 * Request authorization 
	 * 
	 * @param thirdId - third party id
	 * @param authCode - authorization code
	 */
	private void requestAuthorization(String thirdId, int authCode) {

		// Arguments go to the dialog as strings in the order id, then authorization code.
		String[] args = { String.valueOf(thirdId), String.valueOf(authCode) };

		FragmentManager fm = getSupportFragmentManager();

		if (fm.findFragmentByTag("DIALOG_REQUEST_AUTHORIZE") == null) {
			PalsAccountDialog.newInstance(PalsAccountDialog.CMD_REQUEST_AUTHORIZE, args).show(fm, "MAThirdPartyAuthorize");
		}
	}

	private void closeDialog() {
		finish();
	}

	private void loadRequest(Intent intent) {
		Bundle extras = intent.getExtras();

		// The previous request is kept when the intent has no extras.
		if (extras != null) {
			String message = extras.getString("message");

			request = GcmMessage.parseFull(getApplicationContext(), message);
		}
	}

	@Override
	public void onConfirm(int requestCode) {
		closeDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dialog_third_party_authorize);

		// Load request from intent
		{
			Bundle extras = getIntent().getExtras();

			if (extras != null) {
				String message = extras.getString("message");

				request = GcmMessage.parseFull(getApplicationContext(), message);
			}
		}

		// Load request from saved state
		if (savedInstanceState != null) {
			// The saved JSON is parsed after the intent, so on recreation it replaces the intent's
			// request.
			String message = savedInstanceState.getString("message");

			request = GcmMessage.parseFull(getApplicationContext(), message);
		}

		{
			((ViewGroup) findViewById(R.id.problem_layout)).setVisibility(View.GONE);

			TextView message = (TextView) findViewById(R.id.problem_message);
			// The third party's name fills the first placeholder and the data-activity label fills
			// the second.
			message.setText(String.format(getString(R.string.third_party_authorize_ask), request.thirdName, getString(R.string.third_party_data_activity)));

			TextView title = (TextView) findViewById(R.id.tv_title);
			title.setText(getString(android.R.string.cancel));
		}

		confirmButton = (Button) findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestAuthorization(request.thirdId, 1);
			}
		});

		cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});

		((ViewGroup) findViewById(R.id.loading_overlay)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});

		setFinishOnTouchOutside(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		setIntent(intent);
		// Unlike the event dialogs, this also refreshes the message text, so it shows the newly
		// parsed third party.
		loadRequest(intent);
		((TextView) findViewById(R.id.problem_message)).setText(String.format(getString(R.string.third_party_authorize_ask), request.thirdName, getString(R.string.third_party_data_activity)));
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written as full JSON under "message", the same key onCreate parses on recreation.
		outState.putString("message", request.toFullJson());
	}

	@Override
	public void onCancel2(int requestCode) {
		// Close dialog
		closeDialog();
	}

	@Override
	public void onCommandResult(int command, int result, Object param) {
		// Results other than RESULT_SUCCESS are ignored and the screen stays open.
		if (command == PalsAccountDialog.CMD_REQUEST_AUTHORIZE) {
			// Show message
			if (result == PalsAccountDialog.RESULT_SUCCESS) {
				String message = String.format(getString(R.string.third_party_authorize_granted), getString(R.string.third_party_data_activity));
				FragmentManager fm = getSupportFragmentManager();
				MessageDialog dialog = (MessageDialog) fm.findFragmentByTag("AUTHORIZE_DLG_OK");

				// An AUTHORIZE_DLG_OK dialog already present is reused, so a repeated success does
				// not stack a second message.
				if (dialog == null) {
					MessageDialog.newInstance(0, R.drawable.ic_dialog_info, getString(R.string.third_party_authorized), message, getString(android.R.string.ok), null).show(fm,
							"AUTHORIZE_DLG_OK");
				}
			}
		}
	}
}
