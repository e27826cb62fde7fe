/*
 * Drives the video player's controls through its views and keys, from play, pause, seeking, skips
 * and speed steps to the screen lock, size, close and the A-B repeat. Each test opens a file with
 * PlayerRig.playFile and reads the outcome from the shared media player, polling with
 * Looping.until where the change comes later.
 */
package com.tellalio.starplayer.vlc.gui.video;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.tellalio.starplayer.R;

import kr.co.tellalio.libaxis.MediaPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Looping;

/** Jobs 15 and 16: the player's controls and the A-B repeat, driven on its views. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {
	@Rule
	public PlayerRig.Folder folder = new PlayerRig.Folder();

	@Test
	public void playPauseSeekBarKeysAndRewindForward() throws Exception {
		ActivityVideoPlayer activity = PlayerRig.playFile(folder.getRoot(), 600000, 0f);
		MediaPlayer player = PlayerRig.player();
		PlayerRig.click(activity, R.id.player_overlay_btn_play_control);
		assertFalse(player.isPlaying());
		// The second press comes after settle, so the cooldown started by the first press has run
		// out.
		settle();
		PlayerRig.click(activity, R.id.player_overlay_btn_play_control);
		assertTrue(player.isPlaying());

		RangeSeekBar seekBar = activity.findViewById(R.id.range_seekbar_player);
		// The touch positions below are computed from the bar's width, so the bar is drawn before
		// them.
		PlayerRig.draw(seekBar);
		touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2, 1);
		touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() / 2, 1);
		// A touch at half the width of a 600000 ms file should seek near 300000 ms; 30000 ms of
		// slack is allowed.
		assertEquals(300000, player.getTime(), 30000);

		long before = player.getTime();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		Looping.until(() -> player.getTime() >= before + 30000);
		settle();
		PlayerRig.click(activity, R.id.player_overlay_btn_list_backward);
		PlayerRig.click(activity, R.id.player_overlay_btn_list_backward);
		// The time had reached at least before + 30000, so the two backward presses together must
		// take it back by more than 50000 ms.
		Looping.until(() -> player.getTime() < before - 20000);
	}

	@Test
	public void speedStepsStopAtTheLicenceMaximumAndReset() throws Exception {
		ActivityVideoPlayer activity = PlayerRig.playFile(folder.getRoot(), 600000, 1.2f);
		changeSpeed(activity, R.id.player_overlay_btn_speed_rate_up);
		changeSpeed(activity, R.id.player_overlay_btn_speed_rate_up);
		// The rate is already 1.2, the value passed to playFile, so this press must change nothing
		// and there is no pause and resume for changeSpeed to wait on.
		PlayerRig.click(activity, R.id.player_overlay_btn_speed_rate_up);
		assertEquals(1.2f, PlayerRig.rate(), 0.01f);
		changeSpeed(activity, R.id.player_overlay_btn_speed_rate_down);
		assertEquals(1.1f, PlayerRig.rate(), 0.01f);
		changeSpeed(activity, R.id.player_overlay_btn_speed_rate_default);
		assertEquals(1.0f, PlayerRig.rate(), 0.01f);
	}

	@Test
	public void lockSizeAndClose() throws Exception {
		ActivityVideoPlayer activity = PlayerRig.playFile(folder.getRoot(), 600000, 0f);
		MediaPlayer player = PlayerRig.player();
		PlayerRig.click(activity, R.id.player_overlay_btn_screen_lock);
		assertNotEquals(View.VISIBLE, activity.findViewById(R.id.player_overlay_header).getVisibility());
		long before = player.getTime();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		settle();
		assertTrue(player.getTime() < before + 30000);
		View unlock = activity.findViewById(R.id.player_overlay_btn_screen_unlock);
		assertEquals(View.VISIBLE, unlock.getVisibility());
		// The touch is sent to the activity at the unlock button's centre, taken from its left and
		// top.
		float x = unlock.getLeft() + unlock.getWidth() / 2f, y = unlock.getTop() + unlock.getHeight() / 2f;
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		PlayerRig.idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.player_overlay_header).getVisibility());

		View surface = activity.findViewById(R.id.player_surface_vlc);
		assertEquals(180, surface.getLayoutParams().height);
		PlayerRig.click(activity, R.id.player_overlay_btn_size);
		assertEquals(470, surface.getLayoutParams().height);

		PlayerRig.click(activity, R.id.player_overlay_btn_close);
		assertFalse(player.isPlaying());
		Looping.until(activity::isFinishing);
	}

	@Test
	public void abRepeatReturnsToTheStartPastTheDraggedEnd() throws Exception {
		ActivityVideoPlayer activity = PlayerRig.playFile(folder.getRoot(), 600000, 0f);
		MediaPlayer player = PlayerRig.player();
		PlayerRig.advance(10000);
		PlayerRig.click(activity, R.id.player_overlay_btn_ab_loop);
		RangeSeekBar seekBar = activity.findViewById(R.id.range_seekbar_player);
		// One pixel above the bottom of the range bar's height, so the touches land inside the
		// bar.
		int y = (int) seekBar.getRangeSeekbarHeight() - 1;
		// Dragging from near the right edge to a fifth of the width pulls the loop's end back; the
		// test expects it under 100000 ms.
		touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() - 20, y);
		touch(seekBar, MotionEvent.ACTION_MOVE, seekBar.getWidth() / 5, y);
		touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() / 5, y);
		int end = seekBar.getSelectedMaxValue();
		assertTrue(end < 100000);
		// Advances to 5000 ms past the end; the repeat must then bring the time back below the end
		// and not before the start.
		PlayerRig.advance(end - player.getTime() + 5000);
		Looping.until(() -> player.getTime() < end);
		assertTrue(player.getTime() >= seekBar.getSelectedMinValue());
	}

	/**
	 * A speed change stops and restarts playback, so this waits for the stop and then for play to
	 * resume.
	 */
	private static void changeSpeed(ActivityVideoPlayer activity, int button) throws Exception {
		MediaPlayer player = PlayerRig.player();
		PlayerRig.click(activity, button);
		Looping.until(() -> !player.isPlaying());
		Looping.until(player::isPlaying);
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are both now; idling afterwards runs what the touch posted.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		PlayerRig.idle();
	}

	/** Lets the player's short cooldown timers run out. */
	private static void settle() throws InterruptedException {
		Thread.sleep(100);
		PlayerRig.idle();
	}
}
