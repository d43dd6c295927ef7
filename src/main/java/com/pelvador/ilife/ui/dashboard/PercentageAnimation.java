/*
 * Animates a DashboardPercentageTextView's whole-number percentage from the value it has when this
 * animation is built to a target, setting the truncated value each frame and requesting layout.
 */
package com.pelvador.ilife.ui.dashboard;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class PercentageAnimation extends Animation {
    private DashboardPercentageTextView percentageView;
    private int startPercentage;
    private int targetPercentage;

    public PercentageAnimation(DashboardPercentageTextView drawable, int targetPercentage) {
        this.startPercentage = drawable.getPercentage();
        this.targetPercentage = targetPercentage;
        this.percentageView = drawable;
    }

    @Override
    protected void applyTransformation(float progress, Transformation t) {
        int percentage;
        // Both directions use the same interpolation, and the int cast truncates. From 10 to 20 at
        // progress 0.55 gives 15.5, shown as 15. From 20 to 10 gives 14.5, shown as 14.
        if (targetPercentage == startPercentage) {
            percentage = targetPercentage;
        } else if (targetPercentage > startPercentage) {
            percentage = (int) (startPercentage + (targetPercentage - startPercentage) * progress);
        } else {
            percentage = (int) (startPercentage - (startPercentage - targetPercentage) * progress);
        }
        percentageView.setPercentage(percentage);
        percentageView.requestLayout();
    }
}
