/*
 * Lets the user choose whether workout feedback is triggered by distance or by time, and set the
 * amount for each through a number picker dialog. onCreateView loads the stored
 * WorkoutPreferences, marks one of two options from freType and fills both labels. Tapping a check
 * or picker button goes through selectOption, which writes freType, saves it and refreshes the
 * check marks. Picker results return through onValueSet with request id 19 for distance or 20 for
 * time; the value is converted to meters or seconds, saved, and then the activity's handleBack(-1)
 * is called. The fields setting, metric and unitLabel are shared between view creation, the picker
 * setup and that callback.
 */
package com.pelvador.ilife.ui.workout;

import android.app.Activity;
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
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;

public class WorkoutGoalFragment extends Fragment implements NumberPickerDialogFragment.NumberPickerListener {
	private static final String TAG = WorkoutGoalFragment.class.getSimpleName();
	private View rootView;

	// Distance goal
	private CheckedTextView distanceCheck;
	private TextView distanceText;
	/**
	 * Index 0 is distance and index 1 is time; it is built from freType in onCreateView and
	 * rewritten by selectOption, and it is the source that syncCheckStates copies to the two check
	 * views.
	 */
	private boolean[] selectedOptions; 
	
	// Time goal
	private CheckedTextView timeCheck;
	private TextView timeText;

	/**
	 * Reloaded from storage in onCreateView, showPickerDialog and onValueSet, so the copy parsed
	 * from the arguments in onCreate is replaced once the view is built.
	 */
	private WorkoutPreferences setting;

	// A string used for View.setText().
	private String unitLabel = "";	
	
	/**
	 * Read from WatchSettings in onCreateView; it picks kilometer or mile labels and which
	 * distance conversion onValueSet applies.
	 */
	private boolean metric;
	
	/**
	 * Listener that disables the other buttons while one of them is pressed.
	 */
	private View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The first two ids are CheckedTextViews and the last two are Buttons; the i < 2 test
			// in both loops depends on this order for the casts.
			final int[] mShowButtonId = { 
					R.id.goal_dist_check, 
					R.id.goal_time_check,
					R.id.goal_dist_picker,
					R.id.goal_time_picker
				};
			
			// Masking drops the pointer index bits, so multi-touch down and up actions still match
			// these cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: {
					int num = mShowButtonId.length;
					for (int i = 0; i < num; i++) {
						if (i < 2) {
							CheckedTextView btn = (CheckedTextView) rootView.findViewById(mShowButtonId[i]);
							btn.setEnabled(false);
						} else {
							Button btn = (Button) rootView.findViewById(mShowButtonId[i]);
							btn.setEnabled(false);
						}
					}
					
					// The pressed view is enabled again so it can complete its own click while its
					// siblings stay disabled.
					v.setEnabled(true);
				}
				break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					int num = mShowButtonId.length;
					for (int i = 0; i < num; i++) {
						if (i < 2) {
							CheckedTextView btn = (CheckedTextView) rootView.findViewById(mShowButtonId[i]);
							btn.setEnabled(true);
						} else {
							Button btn = (Button) rootView.findViewById(mShowButtonId[i]);
							btn.setEnabled(true);
						}
					}
				}
				break;
			}
			
			// Returning false leaves the event unconsumed, so the views' normal click handling and
			// their OnClickListeners still run.
			return false;
		}
	};
	
	public static WorkoutGoalFragment newInstance(WorkoutPreferences workoutSettings) {
		WorkoutGoalFragment fragment = new WorkoutGoalFragment();
		
		Bundle args = new Bundle();
        // The settings travel as a string; onCreate parses it back with
        // WorkoutPreferences.fromJson under the same key.
        args.putString("setting", workoutSettings.toString());
		fragment.setArguments(args);

    	return fragment;
    }
	
	private void notifyActivity() {
		// getActivity returns null once the fragment is detached, for example when a dialog
		// callback arrives late, hence the check.
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			activity.handleBack(-1);
		}
	}	
	
	private void selectOption(int index) {
		CheckedTextView mCheckOption = distanceCheck;

		// Index 0 selects the distance goal and 1 the time goal; any other index leaves freType
		// unchanged and clears every entry of selectedOptions.
		if (index == 0) {
			setting.freType = 0;
		} else if (index == 1) {
			setting.freType = 1;
			mCheckOption = timeCheck;
		}

		mCheckOption.setChecked(true);
		// The chosen type is saved at once, before any picker opens, so the summary screen sees it
		// even if no value is set.
		WorkoutPreferences.save(getActivity(), setting);
		for (int i = 0; i < selectedOptions.length; i++) {
			if (i == index) {
				selectedOptions[i] = true;
			} else {
				selectedOptions[i] = false;
			}
		}
		
		// Reapplies the array to both views, which unchecks the option that was not chosen.
		syncCheckStates();
	}
    
    private void showPickerDialog(int target, String strTitle, String fragmentId) {
    	// Reloads so the picker starts from the stored value rather than a stale in-memory copy.
    	setting = WorkoutPreferences.load(getActivity());

    	FragmentManager fm = getChildFragmentManager();
    	
    	DialogFragment d = null;
    	
    	if (target == 0) {
    		// unitLabel is kept in a field because onValueSet formats the returned value with it.
    		unitLabel = getActivity().getResources().getString(R.string.workout_setting_dialog_dist_unit_kilometer);
    		if (!metric) {
    			unitLabel = getActivity().getResources().getString(R.string.workout_setting_dialog_dist_unit_mile);	
    		}
    		
    		float distance = WorkoutPreferences.getFeedbackDistance(setting, metric);
    		// Request id 19 is what onValueSet checks to treat the result as a distance.
    		d = NumberPickerDialogFragment.newMetricInstance(19, distance, strTitle, unitLabel, metric);
        } else if (target == 1) {
        	unitLabel = getActivity().getResources().getString(R.string.workout_setting_dialog_time_unit);
        	// feedbackFreTime is held in seconds and the integer division truncates, so 150
        	// seconds opens the picker at 2 minutes.
        	int feMin = setting.feedbackFreTime / 60; 
        	d = NumberPickerDialogFragment.newInstance(20, feMin, strTitle, unitLabel);
        }

    	if (d != null) {
    		// Not cancelable, so back or an outside touch does not dismiss it and the result comes
    		// only through the listener callbacks.
    		d.setCancelable(false);
    		d.show(fm, fragmentId);
    	}
    }
    
    private void syncCheckStates() {
    	distanceCheck.setChecked(selectedOptions[0]);
    	timeCheck.setChecked(selectedOptions[1]);
    }

	@Override
	public void onCancelled(int requestId) {
	}

	@Override
	public void onValueSet(int requestId, float value) {		
		setting = WorkoutPreferences.load(getActivity());

		// In metric mode a value of 2.5 km becomes 2500 meters; the int cast drops any fraction of
		// a meter.
		if (requestId == 19) { // Distance
            if(distanceText != null) {
            	String strDisplay = String.format("%.1f %s", value, unitLabel);
            	distanceText.setText(strDisplay);
            }
            
            int resultDistance = (int) (value * 1000);
            if (!metric) {
            	// Outside metric mode the value goes through DistanceFragment.kmToMeters instead
            	// of the factor of 1000.
            	resultDistance = DistanceFragment.kmToMeters(value);
            }
            	
        	setting.feedbackFreDistance = resultDistance;
		} else if (requestId == 20) { // Time
            if (timeText != null) {
            	String strDisplay = String.format("%d %s", (int) value, unitLabel);
            	timeText.setText(strDisplay);
            }
            
        	// The cast applies to value before the multiply, so 12.7 becomes 12 and then 720
        	// seconds.
        	setting.feedbackFreTime = (int) value * 60;	
		}
		
		WorkoutPreferences.save(getActivity(), setting);
		
		// Called after the save so the stored settings are already current when the activity
		// navigates back.
		notifyActivity();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Parses the settings passed by newInstance; onCreateView later replaces this with the
		// stored copy.
		if (getArguments() != null) {
			String workoutSettingString = getArguments().getString("setting");
			setting = WorkoutPreferences.fromJson(workoutSettingString);
		}
		
		super.onCreate(savedInstanceState);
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
			// The done action is hidden while this screen is shown.
			item.setVisible(false);
		}		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Has options menu
		setHasOptionsMenu(true);
		
		metric = WatchSettings.getInstance(getActivity()).isMetric();
		setting = WorkoutPreferences.load(getActivity());
        
		selectedOptions = new boolean[2];
		for (int i = 0; i < selectedOptions.length; i++) {
			// A freType outside 0 or 1 leaves both options unchecked.
			if (i == setting.freType) {
				selectedOptions[i] = true;
			} else {
				selectedOptions[i] = false;
			}
        }
        
		rootView = inflater.inflate(R.layout.fragment_workout_goal, container, false);
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		
		// Distance
		this.unitLabel = getActivity().getResources().getString(R.string.workout_setting_dialog_dist_unit_kilometer);
		if (!metric) {
			this.unitLabel = getActivity().getResources().getString(R.string.workout_setting_dialog_dist_unit_mile);
		}

		// Show workout setting
        distanceText = (TextView) rootView.findViewById(R.id.goal_dist_label);
        float distance = WorkoutPreferences.getFeedbackDistance(setting, metric);
        String strDisplay = String.format("%.1f %s", distance, unitLabel);
        distanceText.setText(strDisplay);
        
        // Time
        timeText = (TextView) rootView.findViewById(R.id.goal_time_label);
        int feMin = setting.feedbackFreTime / 60; 
        String timeUnit = getActivity().getResources().getString(R.string.workout_setting_dialog_time_unit);
        strDisplay = String.format("%d %s", feMin, timeUnit);
        timeText.setText(strDisplay);
		
		distanceCheck = (CheckedTextView) rootView.findViewById(R.id.goal_dist_check);
		distanceCheck.setOnTouchListener(buttonTouchListener);
		distanceCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectOption(0);
				notifyActivity();
			}
		});

		timeCheck = (CheckedTextView) rootView.findViewById(R.id.goal_time_check);
		timeCheck.setOnTouchListener(buttonTouchListener);
		timeCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectOption(1);
				notifyActivity();
			}
		});
		
		// Applies the initial selection after both check views have been looked up.
		syncCheckStates();

		Button mPickerBtn = (Button) rootView.findViewById(R.id.goal_dist_picker); 
		mPickerBtn.setOnTouchListener(buttonTouchListener);
		mPickerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opening a picker also selects that goal type, so setting a distance always
				// switches the goal to distance.
				selectOption(0);
				String strTitle = getActivity().getResources().getString(R.string.distance_picker_title);
				showPickerDialog(0, strTitle, "DIALOG_DISTANCE_BASE");
			}
		});
		
		// The same local is reused for the time picker; each listener was already attached to its
		// own button.
		mPickerBtn = (Button) rootView.findViewById(R.id.goal_time_picker);
		mPickerBtn.setOnTouchListener(buttonTouchListener);
		mPickerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectOption(1);
				String strTitle = getActivity().getResources().getString(R.string.time_picker_title);
				showPickerDialog(1, strTitle, "DIALOG_TIME_BASE");
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
        super.onDestroy();
	}

	@Override
	public void onResume() {
		String str = getActivity().getResources().getString(R.string.workout_setting_goals);
		((MainActivity) getActivity()).updateActionBar(true, str);
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle args) {
		super.onSaveInstanceState(args);
		// Written under the same key and in the same string form that newInstance uses.
		args.putString("setting", setting.toString());
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
