/*
 * Shows advice after a failed scan or connection, chosen by mBleResultCode. Code 2 (connection
 * timed out) gets an HTML help text. Any other code gets a bulleted checklist built from spans; it
 * includes a tappable location-settings link when location is off and a reset bullet when the
 * activity's deviceReady is true. The retry button calls moveBack, which returns to the back step
 * set in onEnterStep: the Scan step when deviceReady, otherwise CheckStatus.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.pelvador.bluetooth.le.ByteUtils;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.setupwizard.wizardcore.PersistProperty;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;

public class WizardStep_ScanProblem extends WizardStep
{
	@SuppressWarnings("unused")
	private static final String TAG = WizardStep_ScanProblem.class.getSimpleName();

	private TextView titleView;
	private TextView messageView;
	
	/** 1: no device found, 2: connection timed out */
	@PersistProperty
	private int mBleResultCode;

	/** MUST-HAVE constructor for reflection creation */
	@Keep
	public WizardStep_ScanProblem() {
	}

	/**
	 * Adds a half-height blank line, used as spacing between bullets.
	 */
	private void appendLine(SpannableStringBuilder b) {
		int l = b.length();
		b.append("\n");
		b.setSpan(new RelativeSizeSpan(0.5f), l, b.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	}
	
	/**
	 * Each bullet records the start offset l, then appends its text plus a spacer line, and
	 * applies a BulletSpan from l to the new end. For example, with l = 40 and a 30-character
	 * line, the span covers 40 to 72, including both newlines.
	 */
	private CharSequence buildProblemText(boolean reset) {
		SpannableStringBuilder b = new SpannableStringBuilder();

		b.append(getString(R.string.failed_desc_message)).append("\n");
		appendLine(b);

		if (!ByteUtils.isLocationEnabled(getActivity())) {
			int l = b.length();
			b.append(getString(R.string.location_service_off_desc)).append("\n");
			appendLine(b);
			b.setSpan(new BulletSpan(10), l, b.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			String key = getString(R.string.location_service);
			// Searches only from the start of this bullet. The link and LinkMovementMethod are
			// added only if the bullet text contains the "location service" string, because taps
			// on a ClickableSpan need that movement method.
			int index = b.toString().indexOf(key, l);
			if (index >= 0) {
				b.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				}, index, index + key.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

				messageView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}

		int l = b.length();
		b.append(getString(R.string.pair_hound3_check_hound_is_on)).append("\n");
		appendLine(b);
		b.setSpan(new BulletSpan(10), l, b.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		l = b.length();
		b.append(getString(R.string.pair_hound3_move_closer)).append("\n");
		appendLine(b);
		b.setSpan(new BulletSpan(10), l, b.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		l = b.length();
		b.append(getString(R.string.pair_hound3_reset_bluetooth)).append("\n");
		appendLine(b);
		b.setSpan(new BulletSpan(10), l, b.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		// The reset bullet comes last and has no trailing newline.
		if (reset) {
			l = b.length();
			b.append(getString(R.string.pair_hound3_reset_hound));
			b.setSpan(new BulletSpan(10), l, b.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		return b;
	}

	/**
	 * Displays scan problem suggestions.
	 */
	@Override
	public void onEnterStep() {
		SetupWizardActivity wizard = (SetupWizardActivity) getActivity();
		boolean reset = wizard.deviceReady;
		
		setBackStep(wizard.deviceReady ? WizardStep_Scan.class : WizardStep_CheckStatus.class, null);
		
		// Code 2 uses filtered strings joined as HTML paragraphs; every other value, including 0,
		// shows the "not found" checklist.
		if (mBleResultCode == 2) {	// connection timed out
			titleView.setText(wizard.getFilteredString(R.string.help));
			messageView.setText(Html.fromHtml(String.format(
					"<p><b>%1$s</b></p><p>%2$s</p><p>%3$s</p><p>%4$s</p>",
					wizard.getFilteredString(R.string.no_moto_title),
					wizard.getFilteredString(R.string.no_moto_msg1),
					wizard.getFilteredString(R.string.no_moto_msg2),
					wizard.getFilteredString(R.string.no_moto_msg3))));
		} else {
			// no device was found
			titleView.setText(getString(R.string.pair_hound3_app_is_not_finding_hound_title));
			messageView.setText(buildProblemText(reset));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_fragment_scan_problem, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		titleView = view.findViewById(R.id.title);
		messageView = view.findViewById(R.id.message);
		
		// Retry goes back rather than to a fixed step, so the destination depends on the back step
		// chosen in onEnterStep.
		Button btnRetry = (Button) view.findViewById(R.id.scan_button);
		btnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveBack();
			}
		});
	}
}
