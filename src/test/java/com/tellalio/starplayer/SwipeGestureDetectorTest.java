/*
 * Checks that a fling is reported to the listener by its longer axis of movement, and that a short
 * move is not reported at all.
 */
package com.tellalio.starplayer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeGestureDetectorTest {

	@Test
	public void flingGivesTheDirectionOfTheLongerAxis() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array lets the lambda store the last direction it was given.
		final int[] direction = {0};
		SwipeGestureDetector detector = new SwipeGestureDetector(activity,
				(dir, dx, dy, vx, vy) -> direction[0] = dir);
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 300, 0);
		// From the press at (400, 300) the release moves 300 pixels left and 20 down, so the
		// horizontal axis wins and the listener gets 3.
		assertEquals(true, detector.onFling(down, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 320, 0), -2000, 0));
		assertEquals(3, direction[0]);
		detector.onFling(down, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 420, 700, 0), 0, 2000);
		assertEquals(2, direction[0]);
		direction[0] = 0;
		// A move of only 50 pixels to the right returns false and leaves the listener uncalled, so
		// the value reset to 0 stays.
		assertEquals(false, detector.onFling(down, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 450, 300, 0), 2000, 0));
		assertEquals(0, direction[0]);
	}
}
