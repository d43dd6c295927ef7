/*
 * Shows the workout feedback settings screen: a summary of the distance or time goal, voice
 * guidance, a multi-choice list of alert kinds, a heart-rate-zone change toggle, reminder volume
 * and reminder interval. Each change is written straight to WorkoutPreferences or CoachSettings
 * rather than held until the screen closes. The training target button pushes WorkoutGoalFragment,
 * and onResume rebuilds the summary so a goal changed there shows on return. Volume and interval
 * dialogs report back through the VolumeDialog and ChoiceDialogFragment callbacks, both with
 * request id 0. DeviceUtils checks decide whether the reminder option group and the rhythm alert
 * group are shown.
 */
package com.pelvador.ilife.ui.workout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.log.Logger;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.TTSService;
import com.pelvador.ilife.widget.VolumeDialog;
import com.pelvador.ilib.WatchSettings;

/**
 * A Fragment class showing workout setting.
 */
public class WorkoutSettingFragment extends Fragment implements VolumeDialog.VolumeConfirmListener, ChoiceDialogFragment.SelectionCallback{
	// Log tag
	private static final String TAG = WorkoutSettingFragment.class.getSimpleName();

	/**
	 * Kept so the touch listener and the selection callback can look up views after onCreateView
	 * returns.
	 */
	private View rootView;
	/**
	 * Reassigned by buildSummary and by the alert dialog handlers, so it follows the stored
	 * settings rather than a snapshot taken at view creation.
	 */
	private WorkoutPreferences setting;
	/**
	 * Kept as a field so onResume can refresh the goal summary.
	 */
	private TextView summaryText;
	
	/**
	 * Checkbox to enable change notification
	 */
	private CheckBox enabledCheckBox;

	/**
	 * Listener that disables the other buttons while one of them is pressed.
	 */
	private View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// All six ids are cast to Button, so each must be a Button in the layout.
			final int[] mShowButtonId = { 
					R.id.voice_guidance_btn,
					R.id.training_target_btn,
					R.id.rhythm_alert_btn,
					R.id.hrzchange_btn,
					R.id.reminder_interval_btn,
					R.id.reminder_option_btn
				};
			
			// Masking drops the pointer index bits so multi-touch actions still match these cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: {
					int num = mShowButtonId.length;
					for (int i = 0; i < num; i++) {
						Button btn = (Button) rootView.findViewById(mShowButtonId[i]);
						btn.setEnabled(false);
					}
					
					// The pressed button is enabled again so its own click can finish.
					v.setEnabled(true);
				}
				break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					int num = mShowButtonId.length;
					for (int i = 0; i < num; i++) {
						Button btn = (Button) rootView.findViewById(mShowButtonId[i]);
						btn.setEnabled(true);
					}
				}
				break;
			}
			
			// Returning false lets the normal click handling, and so the OnClickListeners, still
			// run.
			return false;
		}
	};
	
	/**
	 * Held so updateOkButton can reach the positive button; a new dialog is built on each tap of
	 * the rhythm alert button.
	 */
	private AlertDialog multiChoiceDialog;
	/**
	 * Assigned the array object from setting.dataArray itself, so checking items in the dialog
	 * also changes the in-memory setting before OK is pressed.
	 */
	private boolean[] selectedItems;

	/**
	 * Counts the checked entries; with none checked the OK button is disabled and a toast states
	 * the minimum of 1, and checking any item enables it again.
	 */
	private void updateOkButton() {
		int numCheck = 0;
		for (int i = 0; i < selectedItems.length; i++) {
			if (selectedItems[i]) {
				numCheck++;
			}
		}

		if (numCheck >= 1) {
			multiChoiceDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
		} else {
			String format = getActivity().getString(R.string.workout_setting_dialog_fmt_blank_item);
			String message = String.format(format, 1);
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			multiChoiceDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
	}

	private String buildSummary() {
		// Also replaces the setting field with the stored copy as a side effect.
		setting = WorkoutPreferences.load(getActivity());
		String summaryStr = "";

		int feType = setting.freType;
		int feTime = setting.feedbackFreTime;
		String summaryFmtStr = getActivity().getResources().getString(R.string.workout_setting_period_summary);

		boolean useMetricUnit = WatchSettings.getInstance(getActivity()).isMetric();
		String unitStr;
		// freType 0 gives a distance summary and 1 a time summary; any other value leaves the
		// summary empty.
		if (feType == 0) {
			unitStr = getActivity().getResources().getString(R.string.workout_setting_dialog_dist_unit_kilometer);
			if (!useMetricUnit) {
				unitStr = getActivity().getResources().getString(R.string.workout_setting_dialog_dist_unit_mile);
			}

			float feDistance = WorkoutPreferences.getFeedbackDistance(setting, useMetricUnit);
			summaryStr = String.format("%s %.1f %s", summaryFmtStr, feDistance, unitStr);
		} else if (feType == 1) {
			unitStr = getActivity().getResources().getString(R.string.workout_setting_dialog_time_unit);

			// Seconds are truncated to whole minutes, so a stored 300 shows as 5.
			int feMin = feTime / 60; 
			summaryStr = String.format("%s %d %s", summaryFmtStr, feMin, unitStr);
		}

		return summaryStr;
	}
	
	/**
	 * Values below 60 show as seconds and the rest as whole minutes, so 30 gives 30 seconds and 90
	 * gives 1 minute.
	 */
	private String formatDuration(int duration) {
		String str = "";
		if (duration < 60) {
			String unit = getString(R.string.coach_setting_dialog_fmt_reminder_second);
			str = String.format("%d %s", duration, unit);
		} else {
			String unit = getString(R.string.coach_setting_dialog_fmt_reminder_minute);
			str = String.format("%d %s", duration / 60, unit);
		}
		
		return str;
	}

	// Newly instance of this fragment
	public static WorkoutSettingFragment newInstance() {
		WorkoutSettingFragment fragment = new WorkoutSettingFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}
	
	private CharSequence[] getMultiChoiceItems() {		
		// The order of these labels matches the indices of setting.dataArray, which supplies their
		// checked states.
		final CharSequence[] items = new CharSequence[] {
			getActivity().getResources().getString(R.string.workout_setting_dialog_redio_voice_guidance_text),
			getActivity().getResources().getString(R.string.workout_setting_dialog_redio_feedback_text),
			getActivity().getResources().getString(R.string.workout_setting_dialog_redio_rhythm_hz_text),
			getActivity().getResources().getString(R.string.workout_setting_dialog_redio_rhythm_hrzchange_text),
			getActivity().getResources().getString(R.string.workout_setting_dialog_redio_rhythm_hrzrecovery_text),
			getActivity().getResources().getString(R.string.workout_setting_dialog_redio_immediate_feedback_text)
		};
		
		return items;
	}
	
	private void showReminderDialog() {
		CoachSettings config = CoachSettings.getSettings(getContext());

		FragmentManager fm = getChildFragmentManager();
		// The tag check keeps a second volume dialog from opening while one is already showing,
		// for example after a double tap.
		if (fm.findFragmentByTag("KEY_REMINDER_TTS_VOLUME") == null) {
			int titleId = R.string.coach_setting_dialog_title_tts_volume;
			String kTitleReminder = getActivity().getResources().getString(titleId);

			DialogFragment d = VolumeDialog.newInstance(
					0, 
					getActivity().getResources().getString(R.string.coach_setting_dialog_btn_title_reminder),
					kTitleReminder,
					config.volumeReminder, 
					config.volumeValue);
			// Not cancelable, so the dialog closes only through its own buttons; confirmed values
			// arrive in onVolumeConfirmed.
			d.setCancelable(false);
			d.show(fm, "KEY_REMINDER_TTS_VOLUME");
		}
	}
	
	private void showOptionMenu() {
		CoachSettings config = CoachSettings.getSettings(getContext());
		
		String[] items = new String[] {
				String.format("%d %s", 30, getString(R.string.coach_setting_dialog_reminder_footer_second)),
				String.format("%d %s", 1, getString(R.string.coach_setting_dialog_fmt_reminder_minute)),
				String.format("%d %s", 2, getString(R.string.coach_setting_dialog_fmt_reminder_minute)),
				String.format("%d %s", 3, getString(R.string.coach_setting_dialog_fmt_reminder_minute)),
				String.format("%d %s", 4, getString(R.string.coach_setting_dialog_fmt_reminder_minute)),
				String.format("%d %s", 5, getString(R.string.coach_setting_dialog_fmt_reminder_minute)),
			};
		
		int defaultItem;
		// Maps the stored interval to a list index, for example 180 to index 3; an unknown value
		// preselects index 1, the 60 entry.
		switch (config.reminderInterval) {
		case 30:
			defaultItem = 0;
			break;
		case 60:
			defaultItem = 1;
			break;
		case 120:
			defaultItem = 2;
			break;
		case 180:
			defaultItem = 3;
			break;
		case 240:
			defaultItem = 4;
			break;
		case 300:
			defaultItem = 5;
			break;
		default :
			defaultItem = 1;
		}

		FragmentManager fm = getChildFragmentManager();
		// Request id 0 is what onSelectionItemChosen checks; the tag keeps a second copy from
		// opening.
		if (fm.findFragmentByTag("OPTION_MENU") == null) {
			ChoiceDialogFragment.newInstanceWithCheckBox(
					0,
					getString(R.string.coach_setting_reminder_option), // title
					items,
					null, // message
					true, // single choice
					null, // button label
					true, // checkbox
					defaultItem)
					.show(fm, "OPTION_MENU");
		}
	}

	// Volume dialog callback
	@Override
	public void onVolumeConfirmed(int requestId, boolean enabled, int value) {
		// Save the settings
		CoachSettings config = CoachSettings.getSettings(getActivity());
		// The settings are reloaded just before so that only the two volume fields change.
		config.volumeReminder = enabled;
		config.volumeValue = value; 
		CoachSettings.saveSettings(getActivity(), config);
	}
	
	@Override
	public void onSelectionItemChosen(int requestId, int which, String tag) {
		if (requestId == 0) {
			int minutes = 60;
			// The reverse of the mapping in showOptionMenu, for example index 2 to 120; an index
			// outside 0 to 5 keeps 60.
			switch (which) {
				case 0:
					minutes = 30;
					break;
				case 1:
					minutes = 60;
					break;
				case 2:
					minutes = 120;
					break;
				case 3:
					minutes = 180;
					break;
				case 4:
					minutes = 240;
					break;
				case 5:
					minutes = 300;
					break;
			}
			
			CoachSettings config = CoachSettings.getSettings(getContext());
			config.reminderInterval = minutes;
			CoachSettings.saveSettings(getContext(), config);
			
			// Update view.
			TextView labelView = (TextView) rootView.findViewById(R.id.reminder_status_text);
			// Refreshes the label at once, formatted the same way as when the view is built.
			labelView.setText(formatDuration(config.reminderInterval));
		}
	}

	@Override
	public void onSelectionCancelled(int requestId, String tag) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
		if (anim == null && nextAnim != 0) {
			// Only when the framework supplies no animation is the transition resource loaded
			// here; its listener does nothing.
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			if (anim != null) {
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
			}
		}
		return anim;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item = menu.findItem(R.id.action_done);
		if (item != null) {
			// The done action is hidden on this screen.
			item.setVisible(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// Has options menu
		setHasOptionsMenu(true);
		
		setting = WorkoutPreferences.load(getActivity());
		
		rootView = inflater.inflate(R.layout.fragment_workout_setting, container, false);
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();

		// This label will be changed when returned to this menu from fragments of each item
		summaryText = (TextView) rootView.findViewById(R.id.rhythm_summary_text);
		// Filled once here and again in onResume.
		summaryText.setText(buildSummary());
		
		TextView mBtnTitle = (TextView) rootView.findViewById(R.id.voice_guidance_label);

		// Opens the TTS settings
		Button mVoiceBtn = (Button) rootView.findViewById(R.id.voice_guidance_btn);
		mVoiceBtn.setOnTouchListener(buttonTouchListener);
		mVoiceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The voice guidance button only hands off to TTSService.openTtsSettings.
				TTSService.openTtsSettings(getActivity());
			}
		});

		// This button, opens training target fragment.
		Button mBtn = (Button) rootView.findViewById(R.id.training_target_btn);
		mBtn.setOnTouchListener(buttonTouchListener);
		mBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The in-memory setting is saved before it is passed to
				// WorkoutGoalFragment.newInstance, which serialises it into the new fragment's
				// arguments.
				WorkoutPreferences.save(getActivity(), setting);
				setting.loadCopy(getActivity());				
			
				MainActivity activity = (MainActivity) getActivity();
				if (activity != null) {
					Fragment fragment = WorkoutGoalFragment.newInstance(setting);
					activity.pushFragment(fragment);
				}
			}
		});

		mBtn = (Button) rootView.findViewById(R.id.rhythm_alert_btn);
		mBtn.setOnTouchListener(buttonTouchListener);
		mBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloaded so the dialog starts from the stored checks, not from an earlier
				// cancelled edit.
				setting = WorkoutPreferences.load(getActivity());
				selectedItems = setting.dataArray;

				CharSequence[] items = getMultiChoiceItems();		
				multiChoiceDialog = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.workout_setting_dialog_rhythm_alert_title))
						.setMultiChoiceItems(
								items, 
								selectedItems,
								new DialogInterface.OnMultiChoiceClickListener() {
									public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
										// Writes into the same array the dialog was given, so its
										// checked state and the OK button check stay in step.
										selectedItems[indexSelected] = isChecked;
										updateOkButton();
									}
								})
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The array is the same object as before; the save is what makes
								// the checks persist.
								setting.dataArray = selectedItems;
								WorkoutPreferences.save(getActivity(), setting);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Because the checks were written into setting.dataArray in
								// memory, cancelling reloads from storage to drop them.
								setting = WorkoutPreferences.load(getActivity());
								selectedItems = setting.dataArray;
							}
						}).create();

				// Sets the window animation on this dialog's layout params before it is shown.
				multiChoiceDialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
				// With cancel disabled, closing goes through OK or Cancel, so one of the two
				// handlers above always runs.
				multiChoiceDialog.setCancelable(false);
				multiChoiceDialog.show();
			}
		});
		
		Button hrzChangeBtn = (Button) rootView.findViewById(R.id.hrzchange_btn);
		hrzChangeBtn.setOnTouchListener(buttonTouchListener);
		hrzChangeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggle the check box
				boolean check = !enabledCheckBox.isChecked();
				// setChecked also fires the listener attached below, which sets the same field and
				// saves; the next two lines do the same again.
				enabledCheckBox.setChecked(check);

				setting.feedbackHrzChange = check;
				WorkoutPreferences.save(getActivity(), setting);
			}
		});

		enabledCheckBox = (CheckBox) rootView.findViewById(R.id.hrzchange_check);
		// Set before the listener is attached, so showing the stored value does not trigger a
		// save.
		enabledCheckBox.setChecked(setting.feedbackHrzChange);
		
		CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setting.feedbackHrzChange = isChecked;
				WorkoutPreferences.save(getActivity(), setting);
			}
		};
		enabledCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		
		Button reminderBtn = (Button) rootView.findViewById(R.id.reminder_interval_btn);
		reminderBtn.setOnTouchListener(buttonTouchListener);
		reminderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showReminderDialog();
			}
		});
		
		// Without the new features, the reminder option row and its header are hidden and no
		// listener is attached to it.
		boolean hasNewFeatures = DeviceUtils.hasNewFeatures(getContext());
		if (hasNewFeatures) {
			Button optionBtn = (Button) rootView.findViewById(R.id.reminder_option_btn);
			optionBtn.setOnTouchListener(buttonTouchListener);
			optionBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showOptionMenu();
				}
			});
			
			// Update view.
			TextView labelView = (TextView) rootView.findViewById(R.id.reminder_status_text);
			CoachSettings config = CoachSettings.getSettings(getContext());
			// Shows the stored interval using the same formatting as onSelectionItemChosen.
			labelView.setText(formatDuration(config.reminderInterval));
		} else {
			TextView txtHeader = (TextView) rootView.findViewById(R.id.others_label);
			ViewGroup groupOthers = (ViewGroup) rootView.findViewById(R.id.others_group);
			
			txtHeader.setVisibility(View.GONE);
			groupOthers.setVisibility(View.GONE);
		}
        
		// The rhythm alert group is shown only for supported devices or device type 4
        ViewGroup groupRhythm = (ViewGroup) rootView.findViewById(R.id.rhythm_alert_wrapper);
        // Hidden by default and shown only when one of the device checks below passes.
        groupRhythm.setVisibility(View.GONE);
        
        int deviceType = DeviceUtils.getDeviceType(getContext());
        if (DeviceUtils.isDeviceTypeInRange(getContext()) || deviceType == 4) {
        	groupRhythm.setVisibility(View.VISIBLE);
        }
        
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Only logs the lifecycle step before the framework teardown.
		Logger.log(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Only logs the lifecycle step before the view teardown.
		Logger.log(TAG, "onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		// Sets the action bar title on each resume, including a return from a pushed fragment.
		String str = getActivity().getResources().getString(R.string.workout_setting_title);
		((MainActivity) getActivity()).updateActionBar(true, str);

		super.onResume();
		
		// Set text
		if (summaryText != null) {
			// Rebuilt here so a goal changed on WorkoutGoalFragment shows when returning to this
			// screen.
			summaryText.setText(buildSummary());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
