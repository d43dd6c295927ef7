/*
 * A switch preference for the watch settings screen whose behaviour is chosen by its preference
 * key. The constructor reads the saved value for that key from WatchSettings and shows it as a
 * summary. A tap on the row opens a matching non-cancelable dialog only when that setting is
 * already on, and it disables the row until onStateChanged re-enables it. onBindView attaches
 * SwitchCheckListener to the inner Switch. That listener lets the host's change listener veto the
 * toggle first, then applies per-key rules: the steps and calories goals cannot both be off, and
 * two goal reminders turned on at the same time raise a toast.
 */
package com.pelvador.ilife.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;

import java.util.UUID;

/**
 * onStateChanged overrides a callback from one of these dialog listener interfaces, so the dialogs
 * opened by showSettingDialog can hand control back to this row.
 */
@SuppressWarnings("deprecation")
public class SettingSwitchPreference extends SwitchPreference implements
		SettingReminderTimeFragment.ReminderToggleListener,
        SettingTimePickerFragment.OnReminderSwitchListener,
		UvSettingDialog.SwitchStateListener,
		SettingNumberPickerFragment.OnStepsSwitchListener,
		SettingGoalCaloriesFragment.OnCaloriesSwitchListener
{
    public int state = 0;

    SettingGoalCaloriesFragment caloriesDialog;

	SettingReminderTimeFragment timePickerA;

	SettingTimePickerFragment timePickerB;

	UvSettingDialog uvDialog;

	/**
	 * The move and step dialogs share one fragment type and are told apart only by the argument
	 * passed to newInstance.
	 */
	SettingNumberPickerFragment moveDialog;

	SettingNumberPickerFragment stepDialog;
	
    public boolean interactive = true;

    private final String logTag = SettingSwitchPreference.class.getSimpleName();
    
    /**
     * A single listener instance is reused across rebinds, so onBindView can detach it and
     * reattach the same object.
     */
    private final SwitchCheckListener checkListener = new SwitchCheckListener();

	/**
	 * Cached once in the constructor and read by SwitchCheckListener; the other methods call
	 * getKey() again instead.
	 */
	public String prefKey;
	
	private int stepsGoal;
	
	private int caloriesGoal;

	/**
	 * Both reminder arrays hold {hour, minute}. They are refreshed from WatchSettings on each
	 * toggle, and one is replaced by a fresh array read from shared preferences when the opposite
	 * reminder is switched on.
	 */
	private int[] reminderATime;

	private int[] reminderBTime;

	private int uvLevel;

	private int moveMinutes; // summary is shown only from 30 minutes on

	/**
	 * Set by onClick, then read and cleared by announceChange during the next bind.
	 */
	private boolean pendingClick;

	public boolean ttsSkipClear;

    public SettingSwitchPreference(Context context, AttributeSet attrs) {
        // Passing switchPreferenceStyle as the default style attribute lets XML-inflated rows look
        // like standard switch preferences.
        this(context, attrs, android.R.attr.switchPreferenceStyle);
    }

    public SettingSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Empty on and off labels leave the switch unlabelled; onBindView copies them onto the
        // Switch on every bind.
        setSwitchTextOff("");
        setSwitchTextOn("");
        
        WatchSettings settings = WatchSettings.getInstance(getContext());
        
        // The key must be set in XML, because every branch below calls compareToIgnoreCase on it.
        // A value of -1 from WatchSettings means the setting is unset, and the summary is then
        // left empty.
        prefKey = getKey();
		
		if(prefKey.compareToIgnoreCase("setting_goal_steps_switch") == 0){
			stepsGoal = settings.getGoalSteps();
			if(stepsGoal!=-1){
				showGoalSummary(true, stepsGoal);
			}
		}else if(prefKey.compareToIgnoreCase("setting_goal_calories_switch") == 0){
			// The stored calorie goal is 1000 times the shown figure; for example, a stored 250000
			// shows as 250.
			caloriesGoal = settings.getGoalCalories()/1000;
			if(caloriesGoal!=-1){
				showGoalSummary(false, caloriesGoal);
			}
		}else if(prefKey.compareToIgnoreCase("setting_goal_reminder_a") == 0){
			reminderATime = settings.getGoalReminderA();
			int[] time = settings.getGoalReminderA();
			// A time summary appears only when both hour and minute are set; for example, {7, 30}
			// is formatted in 12- or 24-hour style to follow the device setting.
			if(time[0] != -1 && time[1] != -1) {
				showTimeSummary(time[0], time[1]);

			}
		}else if(prefKey.compareToIgnoreCase("setting_goal_reminder_b") == 0){
			reminderBTime = settings.getGoalReminderB();
			int[] time = settings.getGoalReminderB();
			if(time[0] != -1 && time[1] != -1) {
				showTimeSummary(time[0], time[1]);
			}
		}else if(prefKey.compareToIgnoreCase("setting_weight_reminder") == 0){
			int[] time = settings.getWeightReminderTime();
			if(time[0] != -1 && time[1] != -1) {
				showTimeSummary(time[0], time[1]);
			}
		}else if(prefKey.compareToIgnoreCase("setting_uv_alert") == 0){
			uvLevel = settings.getUvLevel();
			if(uvLevel!=-1){
				showUvLevel(uvLevel);
			}
		}else if(prefKey.compareToIgnoreCase("setting_gesture_screen_on") == 0) {
			// Bands in the gesture list get the standard switch layout and a summary describing
			// the current gesture state; any other device gets a different layout and an empty
			// summary.
			if (isSupportedBand()) {
				setLayoutResource(R.layout.preference_widget_switch);
				setSummary(getGestureSummary());
			} else {
				setLayoutResource(R.layout.preference_widget_switch_gesture_screen_on);
				setSummary("");
			}
		}else if(prefKey.compareToIgnoreCase("setting_move_reminder") == 0){
			moveMinutes = settings.getMoveReminderTime();
			// Values under 30 minutes leave the summary unset.
			if(moveMinutes > 29){
				// For example, 45 is shown as "45" followed by the localized minutes string.
				setSummary(moveMinutes + " " + getContext().getString(R.string.min));
			}
		}
    }

    /**
     * There are three outcomes: the off text when gesture wake is off, the on text when the wear
     * direction is "OBVERSE", and the alternate on text otherwise. equals is called on
     * getWearDirection's result, so that value must not be null.
     */
    private String getGestureSummary() {
		String gestureSettingSummary;
		final WatchSettings settings = WatchSettings.getInstance(getContext());
		if (!settings.isGestureScreenOn()) {
            gestureSettingSummary = getContext().getResources().getString(R.string.setting_gesture_screen_on_off);
        } else if (settings.getWearDirection().equals("OBVERSE")) {
            gestureSettingSummary = getContext().getResources().getString(R.string.setting_gesture_screen_on_summary_on);
        } else {
            gestureSettingSummary = getContext().getResources().getString(R.string.setting_gesture_screen_on_summary_on_royal);
        }
		return gestureSettingSummary;
	}

	/**
	 * The result is false when no device is saved or it has no UUID, and true only when the UUID
	 * equals one of the seven gesture band UUIDs.
	 */
	private boolean isSupportedBand() {
		boolean isSupported = false;
		final WatchSettings.SavedDevice deviceInfo = WatchSettings.getInstance(getContext()).getDeviceInfo();
		if (deviceInfo != null) {
			final UUID uuid = deviceInfo.uuid;
			if (uuid != null) {
				isSupported = BleUuids.GESTURE_BAND_UUID_1.equals(uuid)
						|| BleUuids.GESTURE_BAND_UUID_3.equals(uuid)
						|| BleUuids.GESTURE_BAND_UUID_5.equals(uuid)
						|| BleUuids.GESTURE_BAND_UUID_2.equals(uuid)
						|| BleUuids.GESTURE_BAND_UUID_4.equals(uuid)
						|| BleUuids.GESTURE_BAND_UUID_6.equals(uuid)
						|| BleUuids.GESTURE_BAND_UUID_7.equals(uuid);
			}
		}
		return isSupported;
	}

	@Override
	public void onStateChanged(Boolean state) {
		String prefKey = this.getKey();
		if(prefKey.compareToIgnoreCase("setting_goal_steps_switch") == 0){
			this.setEnabled(true);
		}else if(prefKey.compareToIgnoreCase("setting_goal_calories_switch") == 0){
			this.setEnabled(true);
		}else if(prefKey.compareToIgnoreCase("setting_goal_reminder_a") == 0){
			this.setEnabled(true);
		}else if(prefKey.compareToIgnoreCase("setting_goal_reminder_b") == 0){
			this.setEnabled(true);
		}else if(prefKey.compareToIgnoreCase("setting_weight_reminder") == 0){
			this.setEnabled(true);
		}else if(prefKey.compareToIgnoreCase("setting_uv_alert") == 0){
			this.setEnabled(true);
		}else if(prefKey.compareToIgnoreCase("setting_move_reminder") == 0){
			this.setEnabled(true);
		}

	}

    /**
     * Exposes the protected callChangeListener so outside code can run the host's change listener;
     * false means the host rejected newValue.
     */
    public boolean notifyChangeListener(Object newValue) {
        return callChangeListener(newValue);
    }
    /**
     * Opens the key's dialog directly, skipping onClick's check that the setting is already on.
     */
    public void showPicker() {
		showSettingDialog();
	}

    /**
     * Sends a click event only after a tap has set pendingClick and only while accessibility is
     * enabled. The flag is cleared either way, so a later rebind without a tap announces nothing.
     */
    void announceChange(View view) {
        AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (pendingClick && am.isEnabled()) {
            int eventType = AccessibilityEvent.TYPE_VIEW_CLICKED;
            AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
            view.onInitializeAccessibilityEvent(event);
            view.dispatchPopulateAccessibilityEvent(event);
            am.sendAccessibilityEvent(event);
        }
        pendingClick = false;
    }

    public void setCheckedState(boolean stateValue) {
        setChecked(stateValue);
    }
    
    /**
     * For example, level 3 is shown as the plain summary "3".
     */
    public void showUvLevel(int value){
    	String summary = String.valueOf(value);
    	
    	setSummary(summary);

    }
    
    public void showTimeSummary(int hour, int minute){
        String time = SettingsFragment.formatTime(hour, minute, DateFormat.is24HourFormat(getContext()));
    	
    	// Writing summaryOn rather than the summary means updateSummaryView shows the time only
    	// while the switch is checked.
    	setSummaryOn(time);

    }
    
    public void showGoalSummary(boolean stepGoal, int value){
    	// For example, (true, 8000) gives "8000" followed by the localized steps unit.
    	String goal_summary = value + " " + (stepGoal ?
                getContext().getResources().getString(R.string.setting_goal_steps_unit) :
                getContext().getResources().getString(R.string.setting_goal_calories_unit));
    	
    	setSummary(goal_summary);
    }

    @Override
	protected void onBindView(View view) {
        super.onBindView(view);
        
        View checkableView = view.findViewById(R.id.switch_widget);
        if (checkableView != null && checkableView instanceof Checkable) {
            if (checkableView instanceof Switch) {
                final Switch switchView = (Switch) checkableView;
                // The listener is detached before the widget is synced to the stored state, so the
                // sync does not fire SwitchCheckListener or the host's change listener; it is
                // reattached below.
                switchView.setOnCheckedChangeListener(null);
            }

            ((Checkable) checkableView).setChecked(isChecked());

            // Announce a pending click to accessibility services
            announceChange(checkableView);

            if (checkableView instanceof Switch) {
                final Switch switchView = (Switch) checkableView;
                switchView.setTextOn(getSwitchTextOn());
                switchView.setTextOff(getSwitchTextOff());
                switchView.setOnCheckedChangeListener(checkListener);
            }
        }

        // This runs after the switch state is set, because the summary choice depends on
        // isChecked().
        updateSummaryView(view);
    }

	@Override
	protected void onClick() {

		// Set before any branch, so the next bind announces the tap even when no dialog opens.
		pendingClick = true;
		boolean enabled = false;
		
		String prefKey = this.getKey();
		WatchSettings settings = WatchSettings.getInstance(getContext());
		
		if(prefKey.compareToIgnoreCase("setting_goal_steps_switch") == 0){
			enabled = settings.isGoalStepsSwitch();
		}else if(prefKey.compareToIgnoreCase("setting_goal_calories_switch") == 0){
			enabled = settings.isGoalCaloriesSwitch();
		}else if(prefKey.compareToIgnoreCase("setting_goal_reminder_a") == 0){
			enabled = settings.isGoalReminderA();
		}else if(prefKey.compareToIgnoreCase("setting_goal_reminder_b") == 0){
			enabled = settings.isGoalReminderB();
		}else if(prefKey.compareToIgnoreCase("setting_weight_reminder") == 0){
			enabled = settings.isWeightReminder();
		}else if(prefKey.compareToIgnoreCase("setting_uv_alert") == 0){
			enabled = settings.isUvAlert();
		}else if(prefKey.compareToIgnoreCase("setting_move_reminder") == 0){
			enabled = settings.isMoveReminder();
		}
		
		if(enabled){

			showSettingDialog();
		}
	}
	
	public void showSettingDialog(){
		// Disabling the row stops it from opening a second dialog. The dialogs are non-cancelable,
		// so the row stays disabled until a dialog callback reaches onStateChanged.
		this.setEnabled(false);

		String prefKey = this.getKey();
		WatchSettings settings = WatchSettings.getInstance(getContext());
		// The hosting Context must be MainActivity, or this cast throws ClassCastException.
		MainActivity activity = (MainActivity) getContext();



		int[] time;

		if(prefKey.compareToIgnoreCase("setting_goal_steps_switch") == 0){

			// The step and move dialogs use the support fragment manager; the other dialogs use
			// the framework one.
			stepDialog = SettingNumberPickerFragment.newInstance("STEP");
			int value = settings.getGoalSteps();
			stepDialog.setCancelable(false);
			stepDialog.show(activity.getSupportFragmentManager(), "step_switch");


		}else if(prefKey.compareToIgnoreCase("setting_goal_calories_switch") == 0){

			caloriesDialog = new SettingGoalCaloriesFragment();
			int value = settings.getGoalCalories()/1000;
			caloriesDialog.setCancelable(false);
			caloriesDialog.show(activity.getFragmentManager(), "calories");

		}else if(prefKey.compareToIgnoreCase("setting_goal_reminder_a") == 0){

			timePickerA = SettingReminderTimeFragment.newInstance(false);
			time = settings.getGoalReminderA();
			// Unset parts are given defaults: an hour of -1 becomes 16 and a minute of -1 becomes
			// 0. For example, {-1, -1} becomes {16, 0} and {7, -1} becomes {7, 0}.
			for(int i=0; i<2; i++){
				if(time[i] == -1){
					if(i==0){
						time[i] = 16;
					}else{
						time[i] = 0;
					}
				}
			}
			timePickerA.setInitialTime(time);
			timePickerA.setCancelable(false);
			timePickerA.show(activity.getFragmentManager(), "timePicker");

		}else if(prefKey.compareToIgnoreCase("setting_goal_reminder_b") == 0){

			timePickerB = new SettingTimePickerFragment();
			time = settings.getGoalReminderB();
			// Same defaulting as reminder A, but the hour defaults to 20, so an unset time opens
			// at 20:00.
			for(int i=0; i<2; i++){
				if(time[i] == -1){
					if(i==0){
						time[i] = 20;
					}else{
						time[i] = 0;
					}
				}
			}
			timePickerB.setTime(time);
			timePickerB.setCancelable(false);
			timePickerB.show(activity.getFragmentManager(), "timePickerB");
	
		}else if(prefKey.compareToIgnoreCase("setting_weight_reminder") == 0){

			// Uses the same fragment as reminder A, but with true in place of false, and an unset
			// time opens at 21:00.
			SettingReminderTimeFragment timePickerWeight = SettingReminderTimeFragment.newInstance(true);
			time = settings.getWeightReminderTime();
			for(int i=0; i<2; i++){
				if(time[i] == -1){
					if(i==0){
						time[i] = 21;
					}else{
						time[i] = 0;
					}
				}
			}
			timePickerWeight.setInitialTime(time);
			timePickerWeight.setCancelable(false);
			timePickerWeight.show(activity.getFragmentManager(), "timePickerWeight");

		}else if(prefKey.compareToIgnoreCase("setting_uv_alert") == 0){

			uvDialog = new UvSettingDialog();
			int value = settings.getUvLevel();
			uvDialog.setCancelable(false);
			uvDialog.show(activity.getFragmentManager(), "uvLevel");
		
		}else if(prefKey.compareToIgnoreCase("setting_move_reminder") == 0){

			String title = "MOVE REMINDER";
			moveDialog = SettingNumberPickerFragment.newInstance(title);
			int value = settings.getMoveReminderTime();
			moveDialog.setCancelable(false);
			moveDialog.show(activity.getSupportFragmentManager(), "sitTime");
		}

	}
    
    /**
     * Checks in priority order: summaryOn when checked and non-empty, summaryOff when unchecked
     * and non-empty, then the plain summary. If all are empty the view is GONE, and visibility is
     * written only when it actually changes.
     */
    void updateSummaryView(View view) {
        boolean useDefaultSummary = true;
        
        final TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
        if (summaryView != null) {

            if((isChecked() && !TextUtils.isEmpty(getSummaryOn()))){
                CharSequence summaryOn = getSummaryOn();
                summaryView.setText(summaryOn);
                useDefaultSummary = false;

            }else if(!isChecked() && !TextUtils.isEmpty(getSummaryOff())) {
				CharSequence summaryOff = getSummaryOff();
				summaryView.setText(summaryOff);
				useDefaultSummary = false;
			}
            
            if (useDefaultSummary) {
                final CharSequence summary = getSummary();
                if (!TextUtils.isEmpty(summary)) {
                    summaryView.setText(summary);
                    useDefaultSummary = false;
                }
            }
            
            int newVisibility = View.GONE;
            if (!useDefaultSummary) {
                
                newVisibility = View.VISIBLE;
            }
            if (newVisibility != summaryView.getVisibility()) {
                summaryView.setVisibility(newVisibility);
            }
        }
      
    }
    
    /**
     * The time is saved under reminder A or B by key, but the summary is updated for any key.
     */
    public void saveReminderTime(int h, int m) {
		String prefKey = this.getKey();
		WatchSettings settings = WatchSettings.getInstance(getContext());
		
		if(prefKey.compareToIgnoreCase("setting_goal_reminder_a") == 0){
			settings.setGoalReminderATime(h, m);
		}else if(prefKey.compareToIgnoreCase("setting_goal_reminder_b") == 0){
			settings.setGoalReminderBTime(h, m);
		}
		showTimeSummary(h, m);

	}

	/**
	 * The weight reminder time is saved only for its own key, while the summary is refreshed
	 * regardless.
	 */
	public void saveWeightReminder(int h, int m){
		String prefKey = this.getKey();
		WatchSettings settings = WatchSettings.getInstance(getContext());

		if(prefKey.compareToIgnoreCase("setting_weight_reminder") == 0){
			settings.setWeightReminderTime(h, m);
		}
		showTimeSummary(h, m);
	}

    /**
     * Handles user toggles of the inner Switch in three steps: the host's change listener can veto
     * the toggle, then current reminder state is read, then per-key rules are applied.
     */
    private class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            // Host should persist the value; otherwise revert the UI state
            if (!callChangeListener(isChecked)) {
                // A rejected change flips the widget back and skips every rule below.
                view.setChecked(!isChecked);
                return;
            }
			
			SharedPreferences prefs = SettingSwitchPreference.this.getPreferenceManager().getSharedPreferences();

			// A missing reminder preference is treated as on.
			boolean reminderAIsChecked = prefs.getBoolean("setting_goal_reminder_a", true);
			boolean reminderBIsChecked = prefs.getBoolean("setting_goal_reminder_b", true);

			WatchSettings settings = WatchSettings.getInstance(getContext());
			// Reloaded on every toggle, so the comparisons below use the currently saved times.
			reminderATime = settings.getGoalReminderA();
			reminderBTime = settings.getGoalReminderB();
			
        	if(prefKey.compareToIgnoreCase("setting_google_fit") == 0){
            	// Nothing to do for the Google Fit switch
        	}else if(prefKey.compareToIgnoreCase("setting_goal_steps_switch") == 0){
            	
				// Steps and calories goals cannot both end up off: switching one off is kept only
				// while the other is still on; otherwise the setting and the switch are forced
				// back to on.
				if(!isChecked){
					if(settings.isGoalCaloriesSwitch()){
						settings.setGoalStepsSwitch(isChecked);
					}else{
						settings.setGoalStepsSwitch(true);
						// The listener is removed while the switch is forced back on, so
						// setChecked(true) does not re-enter this method. For example, turning
						// steps off while calories is already off snaps the switch back on and
						// saves steps as on.
						view.setOnCheckedChangeListener(null);
						view.setChecked(true);
						view.setOnCheckedChangeListener(this);
						SettingSwitchPreference.this.setChecked(true);
					}
				}else{
					settings.setGoalStepsSwitch(isChecked);
				}
			}else if(prefKey.compareToIgnoreCase("setting_goal_calories_switch") == 0){

				// Mirror of the steps rule: turning calories off is saved only while the steps
				// goal is still on; otherwise the setting and the switch stay on.
				if(!isChecked){
					if(settings.isGoalStepsSwitch()){
						settings.setGoalCaloriesSwitch(isChecked);
					}else{
						settings.setGoalCaloriesSwitch(true);
						view.setOnCheckedChangeListener(null);
						view.setChecked(true);
						view.setOnCheckedChangeListener(this);
						SettingSwitchPreference.this.setChecked(true);
					}
				}else{
					settings.setGoalCaloriesSwitch(isChecked);
				}

			}else if(prefKey.compareToIgnoreCase("setting_goal_reminder_a") == 0){

				// Only when reminder B is on and A is being turned on: B's time comes from the _hh
				// and _mm preference keys and is compared with A's saved time. Equal pairs, such
				// as 16:00 and 16:00, show a toast, but the toggle still goes through.
				if(reminderBIsChecked){
					if(isChecked){

						int tempReminderBHour = prefs.getInt("setting_goal_reminder_b_hh", -1);
						int tempReminderBMin = prefs.getInt("setting_goal_reminder_b_mm", -1);

						reminderBTime = new int[2];
						reminderBTime[0] = tempReminderBHour;
						reminderBTime[1] = tempReminderBMin;

						if((reminderATime[0] == reminderBTime[0]) && (reminderATime[1] == reminderBTime[1])){
							Toast.makeText(getContext(), R.string.setting_goal_toast_msg, Toast.LENGTH_SHORT).show();
						}

					}
				}

				// The preference's checked state follows the widget, so the new value is persisted
				// through the preference.
				SettingSwitchPreference.this.setChecked(isChecked);
			}else if(prefKey.compareToIgnoreCase("setting_goal_reminder_b") == 0){
				if(reminderAIsChecked){
					if(isChecked) {

						// Mirror of the reminder A check: A's time is taken from its preference
						// keys and compared with B's saved time.
						int tempReminderAHour = prefs.getInt("setting_goal_reminder_a_hh", -1);
						int tempReminderAMin = prefs.getInt("setting_goal_reminder_a_mm", -1);

						reminderATime = new int[2];
						reminderATime[0] = tempReminderAHour;
						reminderATime[1] = tempReminderAMin;

						if((reminderATime[0] == reminderBTime[0]) && (reminderATime[1] == reminderBTime[1])){
							Toast.makeText(getContext(), R.string.setting_goal_toast_msg, Toast.LENGTH_SHORT).show();
						}
					}
				}
				SettingSwitchPreference.this.setChecked(isChecked);
			}else{
				// Any other key, including the Google Fit switch, simply takes the widget's new
				// state.
				SettingSwitchPreference.this.setChecked(isChecked);
			}
        }
    }

}
