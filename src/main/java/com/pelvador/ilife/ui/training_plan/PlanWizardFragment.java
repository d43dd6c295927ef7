/*
 * Runs a four-page plan creation wizard in a ViewPager with a Next and Back footer. Each page
 * index maps through getStepForPage to a button state code from 0 to 6, which updateButtons
 * applies and records in currentStep. Next advances one page, but from the last page it opens a
 * non-cancelable PlanGenerateFragment built from the public answer fields and the last page's day
 * states. When that fragment reports a saved plan through onPlanSaved, an event is logged and the
 * activity finishes with the plan id. The dirty flags decide whether returning to later pages
 * resets the choice page or rebuilds the preview.
 */
package com.pelvador.ilife.ui.training_plan;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.log.Logger;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.EventLoggerService;
import com.pelvador.ilib.storage.EventRecord;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.settings.SettingsFragment;

import java.util.ArrayList;

public class PlanWizardFragment extends Fragment implements PlanGenerateFragment.PlanSavedListener {

    private static final String TAG = PlanWizardFragment.class.getSimpleName();

    /* widget */
    private PlanWizardActivity activity;

    private View rootView;
    private ViewPager viewPager;
    private PlanPagerAdapter pagerAdapter;

    private Button nextButton;
    private Button backButton;

    private Context context;

    private PlanWizardAgreementFragment step1Fragment;
    private PlanWizardLevelFragment step2Fragment;
    private PlanWizardChoiceFragment step3Fragment;
    private PlanWizardPageFragment step4Fragment;


    /**
     * secondStepDirty makes arriving at the last page rebuild the preview; firstStepDirty makes
     * moving to the choice page reset it. Going back to a page clears its flag.
     */
    public boolean secondStepDirty;
    public boolean firstStepDirty;
    /**
     * Applied at the end of updateButtons. A code with no case keeps the previous visibility.
     */
    private int nextVisibility;
    private int backVisibility;

    /* state */
    public String planTitle = "Plan";
    public int goal;
    public int weeks;
    public int[] weekDays;
    public int[] values;
    private long planId;
    /**
     * Last code given to updateButtons. While it is 0 on the first page, Next scrolls the
     * agreement text instead of advancing.
     */
    private int currentStep;

    private PlanGenerateFragment dialog;

    private void finishWithPlan(long id) {
        EventRecord record = new EventRecord();
        // Logs event type 27 for the created plan.
        record.setType(27L);
        EventLoggerService.sendEventBroadcast(context, record);

        // Re-enables Next, which was made unclickable when the dialog opened.
        nextButton.setClickable(true);
        dismissDialog();
        if (activity != null)
            activity.finishWithResult(Activity.RESULT_OK, id);
    }

    @Override
    public void onPlanSaved(long id) {
        planId = id;

        finishWithPlan(id);
    }

    private void dismissDialog() {
        if (dialog != null)
            dialog.dismissDialog();

        dialog = null;
    }

    private void prepareDialog() {
        dialog.planName = planTitle;
        dialog.weekCount = goal;
        dialog.dayCount = weeks;
        dialog.startDate = values;

        // Must run after showCreateDialog has created the dialog. The last page supplies the
        // selected day states.
        dialog.startGeneration(step4Fragment.getDayStates(), context);
    }

    // show the plan creation dialog after the user clicked the "Done" button.
    private void showCreateDialog() {
        FragmentManager fm;

        // Uses the child manager so the dialog belongs to this fragment. Making it non-cancelable
        // keeps a back press or outside touch from closing it mid-generation.
        fm = getChildFragmentManager();
        dialog = new PlanGenerateFragment();
        dialog.show(fm, "DIALOG_CREATE");
        dialog.setCancelable(false);

        prepareDialog();
    }

    public void updateButtons(int next) {
        // Codes: 0 initial, with Back hidden and tinted Next text; 1 first page ready, with Next
        // enabled and blue; 2 and 4 enable Next with Back; 3 and 5 show Back with Next disabled; 6
        // shows Done. Code 0 does not change clickability.
        switch (next) {
        case 0:
        case 1:
            nextButton.setBackgroundResource(R.drawable.plan_wizard_next_bkg);
            nextButton.setText(SettingsFragment
                    .colorText(getString(R.string.ui_next_button), getResources().getColor(R.color.coach_blue)));
            backVisibility = View.INVISIBLE;
            nextVisibility = View.VISIBLE;
            if (next == 1) {
                nextButton.setClickable(true);
                nextButton.setText(R.string.ui_next_button);
                nextButton.setBackgroundResource(R.drawable.button_blue_background);
            }
            break;

        case 2:
        case 4:
            nextButton.setClickable(true);
            nextButton.setText(R.string.ui_next_button);
            backVisibility = View.VISIBLE;
            nextVisibility = View.VISIBLE;
            break;

        case 3:
        case 5:
            nextButton.setClickable(false);
            nextButton.setText(SettingsFragment
                    .colorText(getString(R.string.ui_next_button), getResources().getColor(R.color.coach_blue)));
            backVisibility = View.VISIBLE;
            nextVisibility = View.VISIBLE;
            break;

        case 6:
            nextButton.setText(getString(R.string.ui_done_button));
            backVisibility = View.VISIBLE;
            nextVisibility = View.VISIBLE;
            break;
        }

        nextButton.setVisibility(nextVisibility);
        backButton.setVisibility(backVisibility);

        currentStep = next;
    }

    private void savePlan() {
        // Plan title.
        planTitle = buildTitle();
        TrainingPlan dummyPlan = new TrainingPlan();
        // Builds a preview summary from a throwaway TrainingPlan with id 0 and shows it on the
        // last page.
        TrainingPlan.PlanSummary zoneAttr = dummyPlan.build(0L, planTitle, goal, weeks);

        step4Fragment.showPlan(zoneAttr);
        step4Fragment.planNameView.setText(planTitle);
    }

    public void goToStep(int step) {
        viewPager.setCurrentItem(step);
        updateButtons(getStepForPage(step));

        // Page 3 is the last page. It is rebuilt only when the second step changed, otherwise only
        // its hint is refreshed.
        if (step == 3) {
            if (secondStepDirty)
                savePlan();
            else
                step4Fragment.updateHintVisibility();
        }
    }

    private int getStepForPage(int page) {
        switch (page) {
        case 0:
            return 1;

        case 1:
            // Level page gives 4 when a plan has started, else 5. Choice page gives 2 when a step
            // was sent, else 3.
            return step2Fragment.planStarted ? 4 : 5;

        case 2:
            return step3Fragment.stepSent ? 2 : 3;

        case 3:
            return 6;

        default:
            return 0;
        }
    }

    private int getStepOffset(int delta) {
        return viewPager.getCurrentItem() + delta;
    }

    public void goPrevious() {
        int page = getStepOffset(-1);
        // Nothing happens on the first page.
        if (page < 0)
            return;

        // Clear the dirty flag of the page being returned to.
        if (page == 1)
            firstStepDirty = false;
        else if (page == 2)
            secondStepDirty = false;

        viewPager.setCurrentItem(page);
        updateButtons(getStepForPage(page));

        if (pagerAdapter.getCount() == 3) {
            pagerAdapter.fragments.add(2, step2Fragment);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public static PlanWizardFragment find(FragmentManager fm) {
        // Returns null when no fragment is in the pager frame.
        return (PlanWizardFragment) fm.findFragmentById(R.id.pager_frame);
    }

    private String buildTitle() {
        String sWeeks;

        // Example: weeks 4 with goal 1 gives the n-week text for 4, then " - ", then the fc goal
        // text. weeks 0 uses the one-week text.
        sWeeks = weeks == 0 ? getString(R.string.ui_plan_1week_plan) :
                String.format(getString(R.string.ui_plan_nweek_plan), weeks);
        return String.format("%s - %s", sWeeks, getString((goal == 1) ? R.string.ui_goals_fc : R.string.ui_goals_hz));
    }

    public String formatDistance(int userValue, float value) {
        boolean metric = WatchSettings.getInstance(getActivity()).isMetric();
        String unit = getString(metric ? R.string.ui_general_km : R.string.ui_general_mile);

        // A zero value falls back to userValue, printed as a whole number in metric. Imperial
        // converts to miles with one decimal, e.g. 10 gives 6.2 followed by the mile unit.
        if (value == 0)
            return metric ? String.format("%d %s", userValue, unit)
                    : String.format("%.1f %s", userValue * 0.621371192f, unit);

        float dist = metric ? value : value * 0.621371192f;

        return String.format("%.1f %s", dist, unit);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private void updateStep3() {
        // The choice page's content is hidden when weeks is 6.
        step3Fragment.setContentHidden(weeks == 6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Answers are reset each time the view is created, so a recreated view starts the wizard
        // over.
        goal = 0;
        values = new int[3];
        weekDays = new int[7];
        for (int i = 0; i < weekDays.length; i++)
            weekDays[i] = 0;
        context = getContext();
        activity = (PlanWizardActivity) getActivity();

        rootView = inflater.inflate(R.layout.fragment_plan_wizard, container, false);

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.footer_layout);
        layout.setBackgroundColor(getResources().getColor(R.color.coach_gray));

        nextButton = (Button) rootView.findViewById(R.id.viewpager_next_button);
        // Starts unclickable; a page enables it through updateButtons or setNextEnabled.
        nextButton.setClickable(false);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int nextValue = getStepOffset(1);
                // Moving onto the choice page refreshes its visibility, and clears its selection
                // if the first step changed.
                if (nextValue == 2) {
                    updateStep3();
                    if (firstStepDirty) {
                        step3Fragment.stepSent = false;
                        step3Fragment.resetSelection();
                    }
                }

                if (getStepOffset(0) == 0 && currentStep == 0)
                    scrollToBottom();
                else if (nextValue == 4) {
                    nextButton.setClickable(false);
                    showCreateDialog();
                } else
                    goToStep(nextValue);
            }
        });

        backButton = (Button) rootView.findViewById(R.id.viewpager_back_button);
        backButton.setText(R.string.ui_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPrevious();
            }
        });

        step1Fragment = PlanWizardAgreementFragment.newInstance();
        step3Fragment = PlanWizardChoiceFragment.newInstance();
        step2Fragment = PlanWizardLevelFragment.newInstance();
        step4Fragment = PlanWizardPageFragment.newInstance();

        pagerAdapter = new PlanPagerAdapter(getFragmentManager(), step1Fragment, step2Fragment, step3Fragment, step4Fragment);

        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);

        viewPager.setAdapter(pagerAdapter);
        // Starts in state 0 with Back hidden.
        updateButtons(0);

        return rootView;
    }

    private void scrollToBottom() {
        if (step1Fragment != null && step1Fragment.scrollView != null)
            step1Fragment.scrollView.post(new Runnable() {
                @Override
                public void run() {
                    step1Fragment.scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
    }

    public void setNextEnabled(boolean enabled) {
        // Only acts on the last page. A disabled Done is shown with tinted text.
        if (getStepOffset(0) != 3)
            return;

        nextButton.setClickable(enabled);
        if (!enabled)
            nextButton.setText(SettingsFragment
                    .colorText(getString(R.string.ui_done_button), getResources().getColor(R.color.coach_blue)));
        else
            nextButton.setText(getString(R.string.ui_done_button));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
    }


    private class PlanPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        /**
         * A mutable list, so pages can be inserted at run time.
         */
        private ArrayList<Fragment> fragments = new ArrayList<>();

        public PlanPagerAdapter(FragmentManager fm, PlanWizardAgreementFragment f1, PlanWizardLevelFragment f2,
                                PlanWizardChoiceFragment f3, PlanWizardPageFragment f4) {
            super(fm);

            fragments.add(f1);
            fragments.add(f2);
            fragments.add(f3);
            fragments.add(f4);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged recreate every page, which picks
            // up inserted fragments.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
