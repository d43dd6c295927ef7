/*
 * Shows seven selectable plan buttons and writes the chosen level back into the enclosing
 * PlanWizardFragment. onCreateView inflates the layout, collects the buttons in order, wires their
 * listeners, fills six level descriptions and measures scroll offsets after the first layout. A
 * click maps its button to an index 0–6, and selectPlan stores it, recolours the status text,
 * marks that button selected, notifies the wizard, syncs its weeks and dirty flags, then scrolls
 * to the button. buttons, buttonSelected and buttonOffsets are parallel and share that index.
 */
package com.pelvador.ilife.ui.training_plan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;
import com.pelvador.ilife.util.DisplayUtils;
import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class PlanWizardLevelFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = PlanWizardLevelFragment.class.getSimpleName();

	private PlanWizardFragment wizard;
	private ScrollView scrollView;
	private View rootView;

	public boolean planStarted;
	/**
	 * One flag per entry of buttons, in the same order; sized in setupButtons.
	 */
	private boolean[] buttonSelected;
	/**
	 * Stays null until the first global layout has run.
	 */
	private int[] buttonOffsets;
	private List<Button> buttons = new ArrayList<>();
	/**
	 * -1 until a button is clicked, then 0 to 6 in button order.
	 */
	public int selectedIndex = -1;
	private TextView statusText;

	/**
	 * Levels 1–4 describe sessions per week plus minutes; levels 5 and 6 describe a fixed distance
	 * with sessions set to 0. Level 3 keeps the default 30 minutes because its case sets only the
	 * session count.
	 */
	private String buildPlanLabel(int index) {
		int sessionsPerWeek = 3;
		int sessionMinutes = 30;
		float totalDistanceKm = 0;

		switch (index) {
			case 1:
				sessionsPerWeek = 3;
				sessionMinutes = 30;
				break;
			case 2:
				sessionsPerWeek = 5;
				sessionMinutes = 40;
				break;
			case 3:
				sessionsPerWeek = 5;
				break;
			case 4:
				sessionsPerWeek = 10;
				sessionMinutes = 60;
				break;
			case 5: {
				totalDistanceKm = 21.1F;
				sessionsPerWeek = 0;
				break;
			}
			case 6: {
				totalDistanceKm = 42.2F;
				sessionsPerWeek = 0;
				break;
			}
		}
		// For example, index 2 passes (5, 0) here and feeds 40 minutes into desc_2, while index 5
		// passes (0, 21.1) and wraps the result as "title_3 ( label )" inside desc_4.
		String label = wizard.formatDistance(sessionsPerWeek, totalDistanceKm);

		if (index > 4) {
			if (index == 5) {
				label = String.format("%s ( %s )"
						, getString(R.string.training_plan_begin_title_3)
						, label
				);
			} else if (index == 6) {
				label = String.format("%s ( %s )"
						, getString(R.string.training_plan_begin_title_4)
						, label
				);
			}
		}


		if (index < 5) {
			return String.format(
					getString(R.string.training_plan_begin_desc_2),
					sessionMinutes,
					label
			);

		} else {
			return String.format(
					getString(R.string.training_plan_begin_desc_4),
					label
			);
		}
	}

	/**
	 * Shared by all seven buttons so that pressing one clears the visual state of the others
	 * before the click is handled.
	 */
	private View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
		@Override
		@SuppressLint("NewApi")
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			//获取原始Action（相对于View或Activity）
			int actionCode = action & MotionEvent.ACTION_MASK;
			int ids[] = new int[]{R.id.tp3_begin_button_1,
					R.id.tp3_begin_button_2,
					R.id.tp3_begin_button_3,
					R.id.tp3_begin_button_4,
					R.id.tp3_begin_button_5,
					R.id.tp3_begin_button_6,
					R.id.tp3_begin_button_7
			};
			// Only the initial press triggers the reset; every button other than the touched one
			// goes to DisplayUtils.resetView.
			if (actionCode == MotionEvent.ACTION_DOWN) {
				for (int i = 0; i < 7; i++) {
					if (rootView.findViewById(ids[i]) != v) {
						DisplayUtils.resetView(rootView.findViewById(ids[i]));
					}
				}
			}
			//返回false或true，决定事件是否传递下去（到父控件）
			return false;
		}
	};

	private void setupButtons() {
		for (Button button : buttons) {
			button.setOnClickListener(this);
			button.setOnTouchListener(buttonTouchListener);
		}

		// Sized from the list rather than a constant, so it always matches refreshButtonStates'
		// iteration.
		buttonSelected = new boolean[buttons.size()];
		for (int i = 0; i < buttons.size(); i++) {
			buttonSelected[i] = false;
		}
	}

	public static PlanWizardLevelFragment newInstance() {
		PlanWizardLevelFragment fragment = new PlanWizardLevelFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		// The first selection must still notify the wizard in advanceWizard.
		fragment.planStarted = false;
		return fragment;
	}

	private void selectPlan(int index) {
		// Set before the calls below because updateStatusText and syncWizardPlan read this field.
		selectedIndex = index;
		updateStatusText();
		for (int i = 0; i < buttonSelected.length; i++) {
			if (i == index) {
				buttonSelected[i] = true;
			} else {
				buttonSelected[i] = false;
			}
		}
		refreshButtonStates();
		advanceWizard();
		scrollToButton(index);
	}

	/**
	 * Indices 1–6 map to the same week count; index 0 and -1 map to 0.
	 */
	private void syncWizardPlan() {
		int weeks;
		switch (selectedIndex) {
			case 1:
				weeks = 1;
				break;
			case 2:
				weeks = 2;
				break;
			case 3:
				weeks = 3;
				break;
			case 4:
				weeks = 4;
				break;
			case 5:
				weeks = 5;
				break;
			case 6:
				weeks = 6;
				break;
			default:
				weeks = 0;
				break;
		}

		// A changed value marks both wizard steps dirty. An unchanged one clears only
		// firstStepDirty and leaves secondStepDirty as it was.
		if (wizard.weeks != weeks) {
			wizard.weeks = weeks;
			wizard.secondStepDirty = true;
			wizard.firstStepDirty = true;
		} else {
			wizard.firstStepDirty = false;
		}
	}

	private void scrollToButton(int index) {
		// Posting queues the scroll on the view's message queue instead of scrolling mid-click.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, buttonOffsets[index]);
			}
		});
	}

	private void updateStatusText() {
		// Index 6 gets a red warning text, 1–5 a green plan text, and 0 or -1 an orange text.
		if (selectedIndex == 6) {
			statusText.setText(R.string.tp3_endurance);
			statusText.setTextColor(Color.RED);
		} else if (selectedIndex > 0) {
			statusText.setText(R.string.tp3_running_plan);
			statusText.setTextColor(getResources().getColor(R.color.tp_green));

		} else {
			statusText.setText(R.string.tp3_weight);
			statusText.setTextColor(getResources().getColor(R.color.tp_orange));
		}
	}

	private void advanceWizard() {
		// updateButtons(4) is sent only once per fragment instance; later clicks only resync.
		if (!planStarted) {
			wizard.updateButtons(4);
			planStarted = true;
		}

		syncWizardPlan();
	}

	/**
	 * Relies on buttons and buttonSelected having equal length and the same order.
	 */
	private void refreshButtonStates() {
		int i = 0;
		for (Button button : buttons) {
			button.setSelected(buttonSelected[i]);
			i++;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onClick(View view) {
		int index;
		// Compares the clicked view by identity against each looked-up button. A view matching
		// none of them returns without touching any state.
		if (view == rootView.findViewById(R.id.tp3_begin_button_1)) {
			index = 0;
		} else if (view == rootView.findViewById(R.id.tp3_begin_button_2)) {
			index = 1;
		} else if (view == rootView.findViewById(R.id.tp3_begin_button_3)) {
			index = 2;
		} else if (view == rootView.findViewById(R.id.tp3_begin_button_4)) {
			index = 3;
		} else if (view == rootView.findViewById(R.id.tp3_begin_button_5)) {
			index = 4;
		} else if (view == rootView.findViewById(R.id.tp3_begin_button_6)) {
			index = 5;
		} else if (view == rootView.findViewById(R.id.tp3_begin_button_7)) {
			index = 6;
		} else {
			return;
		}
		selectPlan(index);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The list is a field that outlives a view, so it is emptied before each inflation;
		// otherwise a recreated view would append seven more buttons and the parallel arrays would
		// grow past seven.
		buttons.clear();
		wizard = PlanWizardFragment.find(getFragmentManager());

		rootView = inflater.inflate(R.layout.layout_training_plan_3, container, false);
		scrollView = (ScrollView) rootView.findViewById(R.id.training_plan_layout_3);
		statusText = (TextView) rootView.findViewById(R.id.tp_begin_status_text);
		Button button1 = (Button) rootView.findViewById(R.id.tp3_begin_button_1);
		Button button2 = (Button) rootView.findViewById(R.id.tp3_begin_button_2);
		Button button3 = (Button) rootView.findViewById(R.id.tp3_begin_button_3);
		Button button4 = (Button) rootView.findViewById(R.id.tp3_begin_button_4);
		Button button5 = (Button) rootView.findViewById(R.id.tp3_begin_button_5);
		Button button6 = (Button) rootView.findViewById(R.id.tp3_begin_button_6);
		Button button7 = (Button) rootView.findViewById(R.id.tp3_begin_button_7);

		buttons.add(button1);
		buttons.add(button2);
		buttons.add(button3);
		buttons.add(button4);
		buttons.add(button5);
		buttons.add(button6);
		buttons.add(button7);

		setupButtons();
		TextView level1Text = (TextView) rootView.findViewById(R.id.tp3_begin_level_1_img);
		TextView level2Text = (TextView) rootView.findViewById(R.id.tp3_begin_level_2_img);
		TextView level3Text = (TextView) rootView.findViewById(R.id.tp3_begin_level_3_img);
		TextView level4Text = (TextView) rootView.findViewById(R.id.tp3_begin_level_4_img);
		TextView level5Text = (TextView) rootView.findViewById(R.id.tp3_begin_level_5_img);
		TextView level6Text = (TextView) rootView.findViewById(R.id.tp3_begin_level_6_img);
		level1Text.setText(String.format(getString(R.string.training_plan_begin_level), 1));
		level2Text.setText(String.format(getString(R.string.training_plan_begin_level), 2));
		level3Text.setText(String.format(getString(R.string.training_plan_begin_level), 3));
		level4Text.setText(String.format(getString(R.string.training_plan_begin_level), 4));
		level5Text.setText(String.format(getString(R.string.training_plan_begin_level), 5));
		level6Text.setText(String.format(getString(R.string.training_plan_begin_level), 6));
		TextView tv1 = (TextView) rootView.findViewById(R.id.tp3_begin_text_1);
		TextView tv2 = (TextView) rootView.findViewById(R.id.tp3_begin_text_2);
		TextView tv3 = (TextView) rootView.findViewById(R.id.tp3_begin_text_3);
		TextView tv4 = (TextView) rootView.findViewById(R.id.tp3_begin_text_4);
		TextView tv5 = (TextView) rootView.findViewById(R.id.tp3_begin_text_5);
		TextView tv6 = (TextView) rootView.findViewById(R.id.tp3_begin_text_6);
		tv1.setText(buildPlanLabel(1));
		tv2.setText(buildPlanLabel(2));
		tv3.setText(buildPlanLabel(3));
		tv4.setText(buildPlanLabel(4));
		tv5.setText(buildPlanLabel(5));
		tv6.setText(buildPlanLabel(6));

		TextView beginWeightTitle = rootView.findViewById(R.id.tp_begin_weight_title);
		// A language code ending in "zh" selects 19 for this title; others get 17, in the scaled
		// units setTextSize(float) uses.
		boolean isCn = getContext().getResources().getConfiguration().locale.getLanguage().endsWith("zh");
		beginWeightTitle.setTextSize(isCn ? 19f : 17f);

		// Button positions are only known after layout, so offsets are measured once on the first
		// global layout.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// This callback is removed immediately
				rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				buttonOffsets = new int[buttons.size()];
				buttonOffsets[0] = 0;
				int height = 0;
				// Each offset adds the previous button's bottom to a running total. Bottoms of 100
				// and 220 give offsets 0, 100 and 320.
				for (int i = 1; i < buttons.size(); i++) {
					height += buttons.get(i - 1).getBottom();
					buttonOffsets[i] = height;
				}
			}
		});

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.log(TAG, "onDestroy");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

}
