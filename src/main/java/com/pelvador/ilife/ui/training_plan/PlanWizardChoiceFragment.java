/*
 * Lets the user pick one of two plan goals shown as selectable buttons and writes the choice into
 * the enclosing PlanWizardFragment. A tap maps the button to index 0 or 1, and selectOption
 * records it and redraws the buttons. The first selection tells the wizard to update its buttons
 * with 2. syncWizardState then sets the wizard goal to 1 or 2 and marks the second step dirty when
 * the goal changes. selectedStates runs parallel to optionButtons, and both are set up in
 * onCreateView before any click can arrive.
 */
package com.pelvador.ilife.ui.training_plan;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.log.Logger;

import com.pelvador.ilife.R;
import com.pelvador.ilife.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class PlanWizardChoiceFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = PlanWizardChoiceFragment.class.getSimpleName();

    private PlanWizardFragment wizard;
    /**
     * Ensures that updateButtons(2) reaches the wizard only on the first selection.
     */
    public boolean stepSent;
    /**
     * Holds -1 until an option is chosen; resetSelection does not clear it.
     */
    private int selectedIndex = -1;
    private boolean[] selectedStates;
    private List<Button> optionButtons = new ArrayList<>();
    private View rootView;
    private View mainContent;
    private FrameLayout overlayFrame;
    private TextView hintText;
    private Button firstButton;
    private Button secondButton;

    private void setupButtons() {
        optionButtons.clear();
        optionButtons.add(firstButton);
        optionButtons.add(secondButton);

        for (Button button : optionButtons) {
            button.setOnClickListener(this);
            button.setOnTouchListener(touchListener);
        }

        // One flag per button, in the order of optionButtons, all starting unselected.
        selectedStates = new boolean[optionButtons.size()];
        for (int i = 0; i < optionButtons.size(); ++i) {
            selectedStates[i] = false;
        }
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @SuppressLint("NewApi")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int[] optionIds = {R.id.goalOptionEndurance, R.id.goalOptionFatLoss};
            // Masking with 0xFF extracts the action code, so the reset happens only on the initial
            // press.
            boolean down = (event.getAction() & 0xFF) == MotionEvent.ACTION_DOWN;

            if (!down) return false;

            // Reset every option other than the touched one.
            for (int i = 0; i < optionIds.length; ++i) {
                if (rootView.findViewById(optionIds[i]) != v) {
                    DisplayUtils.resetView(rootView.findViewById(optionIds[i]));
                }
            }

            // Returning false lets the normal press and click handling still run.
            return false;
        }
    };

    public static PlanWizardChoiceFragment newInstance() {
        PlanWizardChoiceFragment fragment = new PlanWizardChoiceFragment();
        Bundle params = new Bundle();
        fragment.setArguments(params);
        fragment.stepSent = false;

        return fragment;
    }

    private void selectOption(int index) {
        // The hint is shown only for the second option.
        hintText.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        selectedIndex = index;

        for (int i = 0; i < selectedStates.length; ++i) {
            if (i == index) {
                selectedStates[i] = true;
            } else {
                selectedStates[i] = false;
            }
        }
        refreshSelection();
    }

    private void syncWizardState() {
        // Index 1 maps to goal 2, and anything else to goal 1. The step is marked dirty only when
        // the goal actually changes, so re-selecting the same option leaves the wizard's second
        // step alone.
        int goal = (selectedIndex == 1 ? 2 : 1);
        if (wizard.goal == goal) return;

        wizard.goal = goal;
        wizard.secondStepDirty = true;
    }

    private void refreshSelection() {
        int i = 0;
        for (Button button : optionButtons) {
            button.setSelected(selectedStates[i]);
            i++;
        }

        if (!stepSent) {
            wizard.updateButtons(2);
            stepSent = true;
        }

        syncWizardState();
    }

    /**
     * Passing true hides both the content and the overlay; passing false shows both.
     */
    public void setContentHidden(boolean visible) {
        mainContent.setVisibility(visible ? View.GONE : View.VISIBLE);
        overlayFrame.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Clears both buttons and the hint but leaves selectedIndex, stepSent and the wizard goal
     * unchanged.
     */
    public void resetSelection() {
        selectedStates[0] = selectedStates[1] = false;
        int i = 0;

        for (Button button : optionButtons) {
            button.setSelected(selectedStates[i]);
            i++;
        }

        hintText.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int index;
        // Buttons are matched by identity with the views in rootView; any other view is ignored.
        if (v == rootView.findViewById(R.id.goalOptionEndurance)) {
            index = 0;
        } else if (v == rootView.findViewById(R.id.goalOptionFatLoss)) {
            index = 1;
        } else {
            return;
        }

        selectOption(index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The wizard must be found before any selection, because refreshSelection and
        // syncWizardState write to it.
        wizard = PlanWizardFragment.find(getFragmentManager());

        rootView = inflater.inflate(R.layout.fragment_plan_wizard_choice, container, false);
        hintText = (TextView) rootView.findViewById(R.id.goalHintText);
        mainContent = rootView.findViewById(R.id.contentView);
        overlayFrame = (FrameLayout) rootView.findViewById(R.id.overlay);
        firstButton = (Button) rootView.findViewById(R.id.goalOptionEndurance);
        secondButton = (Button) rootView.findViewById(R.id.goalOptionFatLoss);
        setupButtons();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
    }
}
