package com.tellalio.starplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * Base of the tab screens (lectures, downloads, settings). Every touch goes through a
 * SwipeGestureDetector, whose swipes reach onSwipe; the open* methods are the tabs of the bottom
 * menu bar, and a tab replaces the screen that opens it.
 */
public class ActivityCustomGesture extends Activity implements SwipeGestureDetector.OnSwipeListener {
	/**
	 * Null until onCreate runs.
	 */
	private SwipeGestureDetector swipeDetector = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made after super.onCreate; it must exist before the first touch reaches
		// dispatchTouchEvent.
		swipeDetector = new SwipeGestureDetector(this, this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector sees every event first, even ones a child view consumes; the event still
		// reaches the views.
		swipeDetector.handleTouch(event);
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Directions as SwipeGestureDetector gives them: 1 up, 2 down, 3 left, 4 right. Each screen
	 * picks the tab a swipe opens.
	 */
	@Override
	public void onSwipe(int direction, float diffX, float diffY, float velocityX, float velocityY) {
	}

	public void openSiteList() {
		openTab(ActivitySiteList.class);
	}

	public void openLectureList() {
		openTab(ActivityLectureList.class);
	}

	public void openDownloadList() {
		openTab(ActivityDownloadList.class);
	}

	public void openSetting() {
		openTab(ActivitySetting.class);
	}

	/**
	 * Help opens on top, so back returns to this tab.
	 */
	public void openHelp() {
		startActivity(new Intent(this, ActivityHelp.class));
	}

	private void openTab(Class<?> screen) {
		Intent intent = new Intent(this, screen);
		// CLEAR_TOP drops any screens above an existing instance of the tab, and finish() closes
		// this one, so back does not return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
