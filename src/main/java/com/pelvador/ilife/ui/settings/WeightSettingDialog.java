/*
 * Lets the user set a body weight on a DrawCircleView dial, showing it as two integer labels plus
 * a unit label, and can save it to WatchSettings. onCreateDialog seeds the dial and the labels
 * from the weight argument and picks the unit from SettingSeekBar.isImperial. The dial's listener
 * rewrites the labels as it turns. OK rebuilds the weight from the labels, saves it through
 * saveWeight and reports it with notifyWeightChanged, while Cancel, Back and an outside touch
 * report onCancelled. Listeners are looked up on the parent fragment first, then on the activity.
 */
package com.pelvador.ilife.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;

public class WeightSettingDialog extends DialogFragment {
	private static final String TAG = WeightSettingDialog.class.getSimpleName();

	public interface WeightSettingListener {
		void onWeightSet(float weight, boolean isImperial);
		void onCancelled();
	}

	private AlertDialog dialog;
	private View dialogView;
	private TextView lbsText;
	private TextView unitText;
	private TextView kgText;
	private DrawCircleView weightView;

	/**
	 * The starting weight from the arguments; the value reported on OK comes from the labels
	 * instead.
	 */
	private float weight;
	/**
	 * When false, saveWeight still updates the unit setting but leaves the stored profile weight
	 * alone.
	 */
	private boolean saveSetting;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// a touch outside the dial closes it as its Cancel does
		notifyCancelled();
	}

	private void notifyCancelled() {
		Object listener = getParentFragment();
		if ( !(listener instanceof WeightSettingListener) ) {
			listener = getActivity();
			if ( !(listener instanceof WeightSettingListener) )
				return;
		}

		((WeightSettingListener) listener).onCancelled();
	}

	private void notifyWeightChanged(float changedWeight, boolean isImperial) {
		Object listener = getParentFragment();
		if ( !(listener instanceof WeightSettingListener) ) {
			listener = getActivity();
			if ( !(listener instanceof WeightSettingListener) )
				return;
		}

		((WeightSettingListener) listener).onWeightSet(changedWeight, isImperial);
	}

	/**
	 * The unit label decides: text equal to the metric string means metric, and any other text
	 * counts as imperial.
	 */
	private boolean isImperialUnit() {
		String getString = getActivity().getString(R.string.units_metric);
		String nowString = (String) unitText.getText();
		if (nowString.equals(getString))
			return false;
		else
			return true;
	}

	public static WeightSettingDialog newInstance(float weight, boolean saveSetting) {
		WeightSettingDialog f = new WeightSettingDialog();
		Bundle args = new Bundle();
		args.putFloat("weight_db", weight);
		args.putBoolean("save_setting", saveSetting);
		f.setArguments(args);
		return f;
	}

	/**
	 * weight is a local copy, so converting it here leaves the caller's value unchanged, and the
	 * listener still receives the unconverted number. Imperial input is multiplied by 0.45359237,
	 * so 150 becomes about 68.04. Each setting that actually changes marks a sync as pending on
	 * MainActivity, so the host must be a MainActivity.
	 */
	private void saveWeight(float weight, boolean isImperial) {
		String units;
		WatchSettings settings = WatchSettings.getInstance(getContext());
		if (isImperial) {
			units = "imperial";
			weight = weight * 0.45359237f;
		}
		else {
			units = "metric";
		}

		if ( !settings.getUnits().equals(units) ) {
			settings.setUnits(units);
			((MainActivity)getActivity()).setSyncPending(true);
		}

		if ( saveSetting && settings.getProfileWeight() != weight ) {
			settings.setProfileWeight(weight);
			((MainActivity)getActivity()).setSyncPending(true);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Context context = getActivity();
		int units;

		weight = getArguments().getFloat("weight_db");
		saveSetting = getArguments().getBoolean("save_setting");

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.settings_profile_weight)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The labels hold the dial's latest split values; they are parsed back to
						// integers and recombined, so the result follows the dial rather than the
						// weight field.
						String lbsString = (String) lbsText.getText();
						String kgString = (String) kgText.getText();
						int lbs = Integer.valueOf(lbsString);
						int kg = Integer.valueOf(kgString);
						float weight = DrawCircleView.combineWeight(lbs, kg);
						boolean isImperial = isImperialUnit();
						saveWeight(weight, isImperial);
						notifyWeightChanged(weight, isImperial);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						notifyCancelled();
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
						// Back reports a cancel and dismisses; returning false still lets the
						// default key handling run.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							notifyCancelled();
							dialogInterface.dismiss();
						}
						return false;
					}
				})
				.create();

		LayoutInflater inflater = getActivity().getLayoutInflater();
		dialogView = inflater.inflate(R.layout.dialog_profile_weight, null);

		lbsText = dialogView.findViewById(R.id.lbs_text);
		kgText = dialogView.findViewById(R.id.kg_text);
		unitText = dialogView.findViewById(R.id.unit_text);

		weightView = dialogView.findViewById(R.id.weightView);
		weightView.weight = weight;
		// the labels follow the weight the user turns the circle to
		weightView.listener = new DrawCircleView.OnWeightChangeListener() {
			@Override
			public void onWeightChanged(float changedWeight) {
				int[] parts = DrawCircleView.splitWeight(changedWeight, isImperialUnit());
				lbsText.setText(String.valueOf(parts[0]));
				kgText.setText(String.valueOf(parts[1]));
			}
		};
		// The same unit check picks both how the starting weight is split and which unit label is
		// shown, and isImperialUnit later reads that label, so the labels and the saved unit
		// agree.
		boolean isImperial = SettingSeekBar.isImperial(context);
		int[] splittedWeight = DrawCircleView.splitWeight(weight, isImperial);
		lbsText.setText(String.valueOf(splittedWeight[0]));
		kgText.setText(String.valueOf(splittedWeight[1]));

		if (SettingSeekBar.isImperial(context)){
			units = R.string.units_imperial;
			unitText.setText(units);
		}
		else {
			units = R.string.units_metric;
			unitText.setText(units);
		}

		dialog.setView(dialogView);
		this.dialog = dialog;

		dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
