/*
 * Shows the plan agreement text with a checkbox and reports the checkbox state to the enclosing
 * PlanWizardFragment. onCreateView locates the wizard through PlanWizardFragment.find. Each tap
 * flips the checkbox and passes 1 for agreed, or 0 otherwise, to the wizard's updateButtons.
 */
package com.pelvador.ilife.ui.training_plan;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.log.Logger;

import com.pelvador.ilife.R;

public class PlanWizardAgreementFragment extends Fragment {

    private static final String TAG = PlanWizardAgreementFragment.class.getSimpleName();

    private PlanWizardFragment wizard;

    public ScrollView scrollView;
    public CheckedTextView agreeCheckBox;

    /**
     * Uses wizard, which is set in onCreateView, so this runs only from the checkbox listener
     * after the view exists.
     */
    private void setAgreed(boolean agreed) {
        int id = agreed ? 1 : 0;
        wizard.updateButtons(id);
    }

    public static PlanWizardAgreementFragment newInstance() {
        PlanWizardAgreementFragment fragment = new PlanWizardAgreementFragment();
        Bundle params = new Bundle();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflate.inflate(R.layout.fragment_plan_wizard_agreement, container, false);

        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        agreeCheckBox = (CheckedTextView) rootView.findViewById(R.id.agreeCheckBox);

        agreeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CheckedTextView does not toggle itself on click, so the state is flipped by hand
                // before the wizard is told.
                boolean agreed = !agreeCheckBox.isChecked();
                agreeCheckBox.setChecked(agreed);
                setAgreed(agreed);
            }
        });

        FragmentManager manager = getFragmentManager();
        // Assigned after the listener is set. A click can only arrive once the view is shown, and
        // by then the field is filled.
        wizard = (PlanWizardFragment) PlanWizardFragment.find(manager);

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
