/*
 * Animates a DashboardCircleView's angle linearly from the angle it has when this animation is
 * built to a target angle, writing each frame's value into the view and asking for a new layout.
 */
package com.pelvador.ilife.ui.dashboard;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AngleAnimation extends Animation {

    private DashboardCircleView circleView;
    private float startAngle;
    private float targetAngle;


    public AngleAnimation(DashboardCircleView dashboardCircleView, int targetAngle) {
        this.startAngle = dashboardCircleView.getAngle();
        this.targetAngle = targetAngle;
        this.circleView = dashboardCircleView;
    }

    @Override
    protected void applyTransformation(float progress, Transformation transformation) {
        // progress runs from 0 to 1, so start 30 and target 90 at progress 0.5 gives 60.
        float angle = startAngle + (targetAngle - startAngle) * progress;
        circleView.setAngle(angle);
        circleView.requestLayout();
    }
}
