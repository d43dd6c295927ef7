/*
 * Turns horizontal flings into next and previous callbacks. Both the gesture listener and the
 * SwipeListener field are static, so each new detector replaces the listener for every existing
 * instance, and all of them report to the one passed most recently.
 */
package com.pelvador.ilife.ui.dashboard;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureDetector extends GestureDetector {

  // Debugging
  private static final String TAG = SwipeGestureDetector.class.getSimpleName();

  private static SwipeListener listener;

  public SwipeGestureDetector(Context context, SwipeListener swipeListener) {
    super(context, gestureListener);
    listener = swipeListener;
  }

  public interface SwipeListener {
    public void onSwipeNext();

    public void onSwipePrevious();
  }

  /**
   * Distances are in the events' pixel coordinates and velocities in pixels per second.
   */
  private static SimpleOnGestureListener gestureListener = new SimpleOnGestureListener() {
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    @Override
    public boolean onDown(MotionEvent e) {
      // Returning true for the down event keeps the detector tracking the gesture so onFling can
      // fire.
      return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      try {
        // More than 250 px of vertical drift rejects the fling as not horizontal.
        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
          return false;

        // right to left swipe
        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
            && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
          
          // Example: start x 500, end x 300 is a 200 px leftward move over the 120 px minimum;
          // with velocityX -900 it counts as next, and the reverse move as previous.
          if (listener != null)
            listener.onSwipeNext();

        } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
            && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
          listener.onSwipePrevious();
        }
      } catch (Exception e) {
      }
      // Any exception from the checks or the listener is swallowed, and the superclass result is
      // returned whether or not a swipe fired.
      return super.onFling(e1, e2, velocityX, velocityY);
    }
  };

  
}
