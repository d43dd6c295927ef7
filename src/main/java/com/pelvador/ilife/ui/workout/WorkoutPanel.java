package com.pelvador.ilife.ui.workout;

/**
 * The live-workout map's name for the map touch layer: MapTouchWrapper reports to this listener
 * as well (drag, multi-touch, fling, end of touch).
 */
public final class WorkoutPanel {

    private WorkoutPanel() {
    }

    public interface WorkoutPanelListener {
        void onDragStarted();

        void onMultiTouchStarted();

        void onTouchEnded(boolean cameraMoved);

        void onFlingStarted();
    }
}
