package com.pelvador.ilife.ui.workout;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The touch layer laid over a route map: it watches the gestures on their way to the map and
 * reports them to the workout screen (WorkoutPanel.WorkoutPanelListener) and to the history route
 * screen (MapTouchWrapper.WorkoutPanelListener), so they can hide their overlays while the user moves
 * the map and redraw when the touch ends.
 */
public class MapTouchWrapper extends FrameLayout {

    public interface WorkoutPanelListener {
        void onTouchDown();

        void onTouchMove();

        void onTouchUp(boolean refresh);

        void onZoom();
    }

    private WorkoutPanelListener touchListener;
    private WorkoutPanel.WorkoutPanelListener panelListener;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX, downY;
    private boolean dragging;

    public MapTouchWrapper(Context context) {
        super(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
    }

    public void setTouchListener(WorkoutPanelListener listener) {
        touchListener = listener;
    }

    public void setPanelListener(WorkoutPanel.WorkoutPanelListener listener) {
        panelListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                if (touchListener != null) touchListener.onTouchDown();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                dragging = true;
                if (panelListener != null) panelListener.onMultiTouchStarted();
                if (touchListener != null) touchListener.onZoom();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop) {
                    dragging = true;
                    if (panelListener != null) panelListener.onDragStarted();
                }
                if (dragging && touchListener != null) touchListener.onTouchMove();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float v = (float) Math.hypot(velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
                if (dragging && v > minFlingVelocity && panelListener != null) panelListener.onFlingStarted();
                if (panelListener != null) panelListener.onTouchEnded(dragging);
                if (touchListener != null) touchListener.onTouchUp(dragging);
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
