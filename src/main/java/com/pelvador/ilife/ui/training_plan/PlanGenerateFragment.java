/*
 * Creates and saves a training plan on a background thread, then tells the parent fragment the new
 * plan id. The caller sets planName, weekCount, dayCount and startDate, which needs at least three
 * elements, then calls startGeneration. That call stores the context and items and starts a thread
 * running generatePlan.
 */
package com.pelvador.ilife.ui.training_plan;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilife.widget.WaitDialog;

public class PlanGenerateFragment extends WaitDialog
{
	private static final String TAG11 = PlanGenerateFragment.class.getSimpleName();
	private Context context;
	private long planId;
	public String planName = "Plan";

	public int weekCount;
	public int dayCount;
	public int[] startDate;
	private TrainingPlan.PlanItem[] trainingItems;

	public interface PlanSavedListener {
		void onPlanSaved(long planId);
	}

	private Runnable generateTask = new Runnable() {
		@Override
		public void run() {
			generatePlan();
		}
	};

	/**
	 * Hands the notification to the UI thread when an activity is attached; once detached, it runs
	 * on the worker thread instead.
	 */
	private void postResultToUi()
	{
		FragmentActivity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyParentPlanSaved();
				}
			});
		} else {
			notifyParentPlanSaved();
		}
	}

	private void generatePlan()
	{
		DataManager dm  = new DataManager(context);
		TrainingPlan day = new TrainingPlan();

		// addQuery creates the record first, so its id can be passed to build.
		planId    = dm.addQuery(day);
		TrainingPlan.PlanItem[] generatedItems = day.build(planId, planName, weekCount, dayCount).items;
		day.applySchedule(startDate[0], startDate[1], startDate[2], trainingItems, 0);
		day.setStatus(1);
		// Status 1 is set before replaceDay stores the finished plan under the same id.
		dm.replaceDay(planId, day);

		postResultToUi();
	}

	private void notifyParentPlanSaved()
	{
		Fragment parent = getParentFragment();

		if (parent != null && parent instanceof PlanSavedListener) {

			PlanSavedListener psl = (PlanSavedListener) parent;
			psl.onPlanSaved(planId);
		}
	}

	public void startGeneration(TrainingPlan.PlanItem[] trainingItems, Context context)
	{
		this.context = context;
		this.trainingItems = trainingItems;
		new Thread(generateTask).start();
	}
}
