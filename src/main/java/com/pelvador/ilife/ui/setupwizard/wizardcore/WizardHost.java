package com.pelvador.ilife.ui.setupwizard.wizardcore;

import android.app.Fragment;
import android.app.FragmentTransaction;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The fragment that runs a WizardFlow: it shows one step at a time in the container that
 * getStepContainerId() names, moves on the back and next buttons, and carries the steps'
 * {@link PersistProperty} fields from step to step by name. Past the last step onStepHidden is
 * called.
 */
public abstract class WizardHost extends Fragment {
    private WizardFlow flow;
    private WizardStep currentStep;
    private final Map<Class<?>, WizardStep> steps = new HashMap<>();
    private final Map<String, Object> persisted = new HashMap<>();

    public abstract WizardFlow createStepFlow();

    /** The id of the view group that holds the steps. */
    protected abstract int getStepContainerId();

    /** Called when the current step or its targets change. */
    public abstract void updateButtons();

    /** Called when the user goes on past the last step of the flow. */
    public void onStepHidden() {
    }

    public WizardStep getCurrentStep() {
        return currentStep;
    }

    public WizardFlow getFlow() {
        return flow;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (flow == null) {
            flow = createStepFlow();
            showStep(flow.getSteps().get(0).stepClass, WizardStep.LEAVE_NEXT);
        }
    }

    public boolean hasNext() {
        int index = currentStep == null ? -1 : flow.indexOf(currentStep.getClass());
        return currentStep != null && (currentStep.nextStep != null
                || index >= 0 && index < flow.getSteps().size() - 1);
    }

    /** The next target of the current step, else the step after it in the flow; past the end the wizard is done. */
    public void goNext() {
        if (currentStep == null) {
            return;
        }
        Class<?> next = currentStep.nextStep;
        if (next == null) {
            int index = flow.indexOf(currentStep.getClass());
            if (index >= 0 && index < flow.getSteps().size() - 1) {
                next = flow.getSteps().get(index + 1).stepClass;
            }
        }
        if (next != null) {
            showStep(next, WizardStep.LEAVE_NEXT);
        } else {
            onStepHidden();
        }
    }

    /** Goes to the current step's previous target; false when it has none. */
    public boolean goBack() {
        if (currentStep == null || currentStep.prevStep == null) {
            return false;
        }
        showStep(currentStep.prevStep, WizardStep.LEAVE_BACK);
        return true;
    }

    void showStep(Class<?> stepClass, int direction) {
        WizardStep old = currentStep;
        if (old != null) {
            old.leave(direction);
            savePersisted(old);
        }
        WizardStep step = steps.get(stepClass);
        boolean added = step != null;
        if (step == null) {
            try {
                step = (WizardStep) stepClass.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("cannot create wizard step " + stepClass.getName(), e);
            }
            steps.put(stepClass, step);
        }
        int index = flow.indexOf(stepClass);
        if (index >= 0) {
            WizardFlow.StepEntry entry = flow.getSteps().get(index);
            step.prevStep = entry.prevStep;
            step.nextStep = entry.nextStep;
        } else {
            step.prevStep = null;
            step.nextStep = null;
        }
        loadPersisted(step);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (old != null && old != step) {
            ft.hide(old);
        }
        if (added) {
            ft.show(step);
        } else {
            ft.add(getStepContainerId(), step, stepClass.getName());
        }
        ft.commitNow();

        currentStep = step;
        updateButtons();
        step.enter();
    }

    private void savePersisted(WizardStep step) {
        for (Field field : step.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(PersistProperty.class)) {
                try {
                    field.setAccessible(true);
                    persisted.put(field.getName(), field.get(step));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private void loadPersisted(WizardStep step) {
        for (Field field : step.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(PersistProperty.class) && persisted.containsKey(field.getName())) {
                Object value = persisted.get(field.getName());
                try {
                    field.setAccessible(true);
                    if (value != null || !field.getType().isPrimitive()) {
                        field.set(step, value);
                    }
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    // a field of the same name but another type keeps its own value
                }
            }
        }
    }
}
