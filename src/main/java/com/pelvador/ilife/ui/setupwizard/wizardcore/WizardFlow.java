package com.pelvador.ilife.ui.setupwizard.wizardcore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The steps of a wizard in their order. Each step may name a previous and a next step that the back
 * and next buttons lead to until the step changes them.
 */
public class WizardFlow {

    public static class StepEntry {
        public final Class<?> stepClass;
        public final Class<?> prevStep;
        public final Class<?> nextStep;

        StepEntry(Class<?> stepClass, Class<?> prevStep,
                Class<?> nextStep) {
            this.stepClass = stepClass;
            this.prevStep = prevStep;
            this.nextStep = nextStep;
        }
    }

    private final List<StepEntry> steps;

    private WizardFlow(List<StepEntry> steps) {
        this.steps = Collections.unmodifiableList(steps);
    }

    public List<StepEntry> getSteps() {
        return steps;
    }

    public int indexOf(Class<?> stepClass) {
        for (int i = 0; i < steps.size(); i++) {
            if (steps.get(i).stepClass == stepClass) {
                return i;
            }
        }
        return -1;
    }

    public static class WizardFlowBuilder {
        private final List<StepEntry> steps = new ArrayList<>();

        public WizardFlowBuilder addStep(Class<?> stepClass,
                Class<?> prevStep, Class<?> nextStep) {
            steps.add(new StepEntry(stepClass, prevStep, nextStep));
            return this;
        }

        public WizardFlow build() {
            if (steps.isEmpty()) {
                throw new IllegalStateException("a wizard flow needs at least one step");
            }
            return new WizardFlow(new ArrayList<>(steps));
        }
    }
}
