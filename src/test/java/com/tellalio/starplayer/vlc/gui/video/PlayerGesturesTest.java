package com.tellalio.starplayer.vlc.gui.video;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import app.data.ContentInfo;
import com.tellalio.starplayer.StarplayerApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import testsupport.Looping;

/** Drags on the playing video: up and down on the left half for brightness, on the right for volume, sideways to seek. */
@RunWith(RobolectricTestRunner.class)
public class PlayerGesturesTest {
	@Rule
	public PlayerRig.Folder folder = new PlayerRig.Folder();

	/** One finger from the first point through the others, in five moves per leg. */
	static void drag(ActivityVideoPlayer player, float... xy) {
		// Every event shares one down time, and each step comes 20 ms after the last, so the
		// gesture sees a steady speed.
		long down = SystemClock.uptimeMillis();
		long time = down;
		player.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		// xy holds x, y pairs, and leg indexes the end pair of each segment. n points give n - 1
		// legs.
		for (int leg = 2; leg < xy.length; leg += 2) {
			for (int i = 1; i <= 5; i++) {
				time += 20;
				// Move i of 5 lies i/5 of the way along the leg, so the last move lands exactly on
				// the leg's end.
				float x = xy[leg - 2] + (xy[leg] - xy[leg - 2]) * i / 5, y = xy[leg - 1] + (xy[leg + 1] - xy[leg - 1]) * i / 5;
				player.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, x, y, 0));
			}
		}
		player.dispatchTouchEvent(MotionEvent.obtain(down, time + 20, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
		// Idling runs whatever the gesture posted before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void leftDragsSetBrightnessRightDragsVolumeAndSidewaysDragsSeek() throws Exception {
		Context context = StarplayerApplication.getAppContext();
		LicensedPlayer.selectSite(folder.getRoot(), null, null);
		ContentInfo lecture = LicensedPlayer.lecture(folder.getRoot(), "c1", 600000);
		ActivityVideoPlayer.launchWithContents(context, new ArrayList<ContentInfo>(Arrays.asList(lecture)), null);
		ActivityVideoPlayer player = LicensedPlayer.startedPlayer().get();
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 153);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		Point screen = new Point();
		player.getWindowManager().getDefaultDisplay().getSize(screen);
		// The brightness change for a 60-pixel drag, if two thirds of the screen height is worth
		// 1.0. On an 800-pixel height: 60 / 533 ≈ 0.11.
		float step = 60 / (screen.y / 1.5f);
		float left = screen.x / 4f, right = screen.x * 3 / 4f, y = screen.y * 0.7f;

		// The first drag starts from the system brightness (153 of 255), the second from where the first left it.
		drag(player, left, y, left, y - 60);
		assertEquals(0.6f + step, player.getWindow().getAttributes().screenBrightness, 0.01f);
		drag(player, left, y, left, y - 60);
		assertEquals(0.6f + 2 * step, player.getWindow().getAttributes().screenBrightness, 0.01f);

		// A volume drag stays one even when it drifts sideways at the end.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		long position = LicensedPlayer.player().getTime();
		drag(player, right, y, right, y - 120, left, y - 120);
		// The 120-pixel upward leg is two steps, scaled by 15 and truncated, added to the starting
		// volume of 5.
		assertEquals(5 + (int) (2 * step * 15), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0.6f + 2 * step, player.getWindow().getAttributes().screenBrightness, 0.01f);
		assertTrue(LicensedPlayer.player().isPlaying());
		assertEquals(position, LicensedPlayer.player().getTime(), 500);

		// Sideways: 100 ms of media per pixel, played on from there.
		drag(player, left, y, left + 150, y);
		Looping.until(() -> LicensedPlayer.player().isPlaying());
		// 150 pixels at 100 ms each gives 15000 ms ahead.
		assertEquals(position + 15000, LicensedPlayer.player().getTime(), 1000);
	}
}
