/*
 * Turns touch events on a view into four-direction swipe callbacks. Each event goes to a
 * GestureDetector, whose inner listener decides on a fling which abstract swipe method to call.
 * Subclasses supply those four methods.
 */
package it.fenmero.fenmero.helpers;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

//Per definire gli swipe sugli elementi
public abstract class OnSwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;
    public OnSwipeTouchListener(Context context) {
        // The inner listener is a non-static class, so it can call the outer abstract swipe
        // methods.
        gestureDetector = new GestureDetector(context, new GestureListener());
    }
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result tells the view whether the event was consumed.
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Minimum travel in pixels along the dominant axis for a fling to count as a swipe.
         */
        private static final int SWIPE_THRESHOLD = 100;
        /**
         * Minimum fling speed, in pixels per second, along that same axis.
         */
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // The down event must be claimed, or the detector never gets the rest of the gesture
            // and onFling is not called.
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean resultSwipe = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger displacement picks the axis. For example, diffX=150 and diffY=-40 is
                // horizontal. A tie falls to the vertical branch.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        resultSwipe = true;
                    }
                }
                else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    // Screen Y grows downward, so a positive diffY is a swipe toward the bottom.
                    if (diffY > 0) {
                        onSwipeBottom();
                    } else {
                        onSwipeTop();
                    }
                    resultSwipe = true;
                }
            }
            catch (Exception exception) {
                // An exception from the math or from a subclass callback is only printed, and the
                // fling is reported as not handled.
                exception.printStackTrace();
            }
            return resultSwipe;
        }

    }

    public abstract void onSwipeRight();

    public abstract void onSwipeLeft();

    public abstract void onSwipeTop();

    public abstract void onSwipeBottom();
}
