package com.pelvador.ilife.ui.training_plan;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilife.R;

/**
 * Hosts the training plan wizard (PlanWizardFragment). When the wizard has saved a plan it ends
 * with RESULT_OK and the new plan's id under EXTRA_PLAN_ID.
 */
public class PlanWizardActivity extends FragmentActivity {
    public static final String EXTRA_PLAN_ID = "plan_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_wizard);
        if (PlanWizardFragment.find(getSupportFragmentManager()) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.pager_frame, new PlanWizardFragment()).commit();
        }
    }

    public void finishWithResult(int resultCode, long planId) {
        Intent data = new Intent();
        data.putExtra(EXTRA_PLAN_ID, planId);
        setResult(resultCode, data);
        finish();
    }
}
