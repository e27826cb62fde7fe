/*
 * Feeds touch events to a GestureDetector, reports flings of enough distance and speed to an
 * OnSwipeListener as a direction code, and rewrites the action of the event passed to handleTouch
 * according to touchMode. In mode 2, events the detector consumes become ACTION_CANCEL, and a
 * confirmed single tap is sent back to the activity marked with action -13, which handleTouch
 * turns into ACTION_UP. The caller's event is changed in place, so whatever the caller does with
 * it afterwards sees the new action.
 */
package com.tellalio.starplayer;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureDetector  extends GestureDetector.SimpleOnGestureListener {
    public interface OnSwipeListener {
        void onSwipe(int direction, float diffX, float diffY, float velocityX, float velocityY);
    }

    private Activity activity;
    private GestureDetector gestureDetector = null;
    /**
     * Distances are in pixels and velocities in pixels per second, as GestureDetector reports
     * them; touchMode stays 2 unless changed here.
     */
    private int minDistance = 100, minVelocity = 100, touchMode = 2 /*1 = cancel touch event 2 = post touch event*/;
    private boolean enabled = true, tapPending = false;

    private OnSwipeListener swipeListener = null;

    public SwipeGestureDetector(Activity context, OnSwipeListener swipeListener) {
        this.activity = context;
        this.gestureDetector = new GestureDetector(context, this);
        this.swipeListener = swipeListener;
    }

    public void handleTouch(MotionEvent event) {
        if (!enabled)
            return;
        // The detector sees the event before its action is rewritten below.
        boolean gesture = this.gestureDetector.onTouchEvent(event);
        switch (touchMode) {
            case 2:
                // -13 marks the tap re-dispatched from onSingleTapConfirmed
                if (event.getAction() == -13) {
                    event.setAction(MotionEvent.ACTION_UP);
                }
                else
                if (!gesture) {
                    // After onSingleTapUp flags a tap, the next event the detector does not
                    // consume is rewritten to ACTION_DOWN and the flag is cleared.
                    if (tapPending) {
                        event.setAction(MotionEvent.ACTION_DOWN);
                        tapPending = false;
                    }
                }
                else {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;

            // Mode 1 cancels every event passed in.
            case 1:
                event.setAction(MotionEvent.ACTION_CANCEL);
                break;
        }
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        boolean  result     = false;
        float    diffX      = event2.getX() - event1.getX();
        float    diffY      = event2.getY() - event1.getY();
        // A tie between |diffX| and |diffY| fits neither branch, so no swipe is reported.
        boolean  horizontal = Math.abs(diffX) > Math.abs(diffY);


        // Codes: 4 for right, 3 for left, 2 for down, 1 for up. For example, diffX -150, diffY 40
        // and velocityX -800 give 3.
        if (horizontal && Math.abs(diffX) > this.minDistance && Math.abs(velocityX) > minVelocity) {
            this.swipeListener.onSwipe(
                (diffX > 0) ? 4 : 3,
                diffX,
                diffY,
                velocityX,
                velocityY
            );
            result = true;
        }
        else
            if (Math.abs(diffY) > Math.abs(diffX) && Math.abs(diffY) > minDistance && Math.abs(velocityY) > minVelocity) {
                this.swipeListener.onSwipe(
                    (diffY > 0) ? 2 : 1,
                    diffX,
                    diffY,
                    velocityX,
                    velocityY
                );
                result = true;
            }



        return result;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (touchMode == 2) {
            // The -13 marker lets handleTouch recognise this re-dispatched tap instead of passing
            // it through the detector's result.
            event.setAction(-13);
            this.activity.dispatchTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        this.tapPending = true;
        return false;
    }
}
