/*
 * Animates a DashboardBarView's fill from the rate the bar has when this animation is built to a
 * target rate, setting the interpolated rate on every frame.
 */
package com.pelvador.ilife.ui.dashboard;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ProgressBarAnimation extends Animation {

    private DashboardBarView bar;
    private float endProgress, startProgress;

    public ProgressBarAnimation(DashboardBarView progressBar, float progressEnd) {

        // The start value is the bar's rate at construction time, not at animation start.
        startProgress = progressBar.getProgressRate();
        endProgress = progressEnd;
        bar = progressBar;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        float value = 0f;

        if (endProgress == startProgress) {
            value = endProgress;
        } else if (endProgress > startProgress) {
            // Linear in interpolatedTime: from 0.2 to 0.6 at time 0.5 gives 0.4; the descending
            // branch is the same interpolation mirrored.
            value = startProgress + (endProgress - startProgress) * interpolatedTime;
        } else {
            value = startProgress - (startProgress - endProgress) * interpolatedTime;
        }

        // setProgressRate clamps, so targets outside 0 to 1 stop at the limits.
        bar.setProgressRate(value);

        bar.requestLayout();
    }

}
