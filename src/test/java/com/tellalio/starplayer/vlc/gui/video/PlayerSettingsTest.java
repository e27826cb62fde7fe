/*
 * Drives the video player activity end to end through PlayerRig. It writes a caption file into the
 * rule's folder, starts playback, steps time forward with PlayerRig.advance and reads the subtitle
 * TextView. It then uses the settings dialog's tabs to shift, resize, recolour and hide captions,
 * and to change rotation lock, seek unit and decoding mode. openSettings is the shared way into
 * the dialog: it reuses the dialog fragment while it is shown, so one test can visit several tabs.
 * press and touch feed views synthetic MotionEvents. Looping.until runs the main looper until a
 * condition holds, or fails with an AssertionError after ten seconds.
 */
package com.tellalio.starplayer.vlc.gui.video;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.data.ContentInfo;
import app.event.AppSettings;
import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;
import com.tellalio.starplayer.vlc.gui.video.colorpicker.ColorPickerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.co.tellalio.libaxis.MediaPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Looping;

/** Jobs 19 and 20: captions on a stream, and the settings dialog's four tabs changing the player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSettingsTest {
	@Rule
	public PlayerRig.Folder folder = new PlayerRig.Folder();

	@Test
	public void smiCaptionsShowInTimeAndFollowSyncSizeColourAndTheHideSwitch() throws Exception {
		// The SAMI file has two cues, Hello from 0 ms and World from 10000 ms, so the caption text
		// alone shows which side of 10 s the player is on.
		Files.write(new File(folder.getRoot(), "live.smi").toPath(), ("<SAMI><BODY><SYNC Start=0><P>Hello</P>"
				+ "<SYNC Start=10000><P>World</P></BODY></SAMI>").getBytes(StandardCharsets.UTF_8));
		PlayerRig.selectSite(folder.getRoot(), 0, 0f);
		ContentInfo stream = LicensedPlayer.lecture(folder.getRoot(), "live", 600000);
		// The caption URL is the stream URL with .mp4 swapped for .smi; String.replace leaves a
		// URL without .mp4 unchanged, and the caption would then point at the video itself.
		stream.setCcUrl(stream.getUrl().replace(".mp4", ".smi"));
		PlayerRig.length(stream.getUrl(), 600000);
		StarplayerApplication.setCurrentContent(stream);
		ActivityVideoPlayer.launchPlayer(StarplayerApplication.getAppContext(), stream.getUrl(), "Live", 0, 0, 0, false);
		ActivityVideoPlayer activity = PlayerRig.start(true).get();
		TextView caption = activity.findViewById(R.id.player_text_subtitle);
		// Each loop asks PlayerRig to advance 250 ms and checks for the first cue; if Hello never
		// shows, Looping.until fails after ten seconds of real time.
		Looping.until(() -> { PlayerRig.advance(250); return "Hello".equals(caption.getText().toString()); });
		// Advances by the gap to 10500 ms: at a player time of 250 this is 10250 ms, landing half
		// a second past the World cue at 10000.
		PlayerRig.advance(10500 - PlayerRig.player().getTime());
		assertEquals("World", caption.getText().toString());
		PlayerRig.click(activity, R.id.player_overlay_btn_play_control);

		// Tab 2 is the one holding the caption sync, size and colour controls used below.
		Dialog settings = openSettings(activity, 2);
		View syncPlus = settings.findViewById(R.id.fragment_setting_btn_subtitle_sync_plus);
		press(syncPlus, MotionEvent.ACTION_DOWN);
		// Sync-plus is held for 400 + 120 * 8 = 1360 ms between its down and up events; Hello
		// showing afterwards means the shift carried the World cue beyond the current time.
		PlayerRig.advance(400 + 120 * 8);
		press(syncPlus, MotionEvent.ACTION_UP);
		assertEquals("Hello", caption.getText().toString());
		press(settings.findViewById(R.id.fragment_setting_btn_subtitle_size_plus), MotionEvent.ACTION_DOWN);
		press(settings.findViewById(R.id.fragment_setting_btn_subtitle_size_plus), MotionEvent.ACTION_UP);
		// Compares in density-independent units: getTextSize gives pixels, so at density 2 a
		// stored size of 20 reads as 40 px and divides back to 20; the 0.01 tolerance absorbs
		// float rounding.
		assertEquals(AppSettings.getSubtitleSize(activity), caption.getTextSize() / activity.getResources().getDisplayMetrics().density, 0.01f);
		// The size change must not alter which cue is shown.
		assertEquals("Hello", caption.getText().toString());

		settings.findViewById(R.id.fragment_setting_btn_subtitle_color_square).performClick();
		PlayerRig.idle();
		// The colour square opens the picker as a new dialog, fetched as the latest one
		// Robolectric has shown once the looper has run.
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ColorPickerView colours = findPicker(picker.getWindow().getDecorView());
		// The expected hue of 120 degrees is a third of the 360-degree circle, the same fraction
		// of the width as this first touch's x.
		touch(colours, colours.getWidth() / 3f, colours.getHeight() * 0.1f);
		touch(colours, colours.getWidth() - 1f, colours.getHeight() * 0.3f);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlayerRig.idle();
		float[] hsv = new float[3];
		// colorToHSV recovers the hue from the caption's text colour, checked to within 2 degrees.
		Color.colorToHSV(caption.getCurrentTextColor(), hsv);
		assertEquals(120f, hsv[0], 2f);
		assertEquals("Hello", caption.getText().toString());

		// Tab 0 holds the switch that turns captions off; the still-open dialog is reused.
		settings = openSettings(activity, 0);
		settings.findViewById(R.id.fragment_setting_switch_enable_subtitle).performClick();
		PlayerRig.click(activity, R.id.player_overlay_btn_play_control);
		PlayerRig.advance(1000);
		// assertNotEquals accepts both INVISIBLE and GONE as hidden.
		assertNotEquals(View.VISIBLE, caption.getVisibility());
	}

	@Test
	public void srtCaptionOfADownloadedFileIsShownInTime() throws Exception {
		// Two SubRip cues: First line from 0 to 9 s and Second line from 10 to 20 s, with a
		// one-second gap between them.
		Files.write(new File(folder.getRoot(), "c1.srt").toPath(), "1\n00:00:00,000 --> 00:00:09,000\nFirst line\n\n2\n00:00:10,000 --> 00:00:20,000\nSecond line\n"
				.getBytes(StandardCharsets.UTF_8));
		PlayerRig.selectSite(folder.getRoot(), 0, 0f);
		ContentInfo lecture = LicensedPlayer.lecture(folder.getRoot(), "c1", 600000);
		lecture.setCcUrl(lecture.getUrl().replace(".mp4", ".srt"));
		// The download list fetches the caption with the file, as the download play type.
		boolean[] fetched = { false };
		StarplayerApplication.downloadCCResourcesWithHandler(lecture.getCcUrl(), lecture.getFilePath(), LicensedPlayer.USER, LicensedPlayer.LICENSE,
				"c1", "download", new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						// Any message sets the flag, so the wait below ends on whatever the
						// download reports; the caption checks that follow are what show the file
						// arrived.
						fetched[0] = true;
					}
				});
		Looping.until(() -> fetched[0]);
		PlayerRig.play(lecture);
		TextView caption = PlayerRig.start(true).get().findViewById(R.id.player_text_subtitle);
		Looping.until(() -> { PlayerRig.advance(250); return "First line".equals(caption.getText().toString()); });
		// Same arithmetic as the SAMI test: the player is moved to 10.5 s, inside the second cue.
		PlayerRig.advance(10500 - PlayerRig.player().getTime());
		assertEquals("Second line", caption.getText().toString());
	}

	@Test
	public void generalVideoAndInfoTabsChangeThePlayer() throws Exception {
		ActivityVideoPlayer activity = PlayerRig.playFile(folder.getRoot(), 600000, 0f);
		MediaPlayer player = PlayerRig.player();
		Dialog settings = openSettings(activity, 0);
		settings.findViewById(R.id.fragment_setting_switch_screen_rotate_lock).performClick();
		PlayerRig.idle();
		// With the lock on, the activity must request a fixed orientation instead of UNSPECIFIED.
		assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		Spinner seekUnit = settings.findViewById(R.id.fragment_setting_item_play_seek_unit);
		// Seek unit index 2: a right key-up must then move the time at least 10 s and less than 30
		// s past where it was, which pins the unit between those bounds.
		seekUnit.setSelection(2);
		PlayerRig.idle();
		long before = player.getTime();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		Looping.until(() -> player.getTime() >= before + 10000);
		assertTrue(player.getTime() < before + 30000);

		settings = openSettings(activity, 1);
		settings.findViewById(R.id.fragment_setting_item_play_use_sw_mode_select).performClick();
		PlayerRig.idle();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The position is read before confirming, so the check below shows playback resumes within
		// a second of it after the decoding change.
		long position = player.getTime();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlayerRig.idle();
		Looping.until(player::isPlaying);
		assertEquals(0, AppSettings.getHardwareAcceleration(activity));
		assertEquals(position, player.getTime(), 1000);
		settings.findViewById(R.id.fragment_setting_item_play_use_rgb16_select).performClick();
		PlayerRig.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlayerRig.idle();
		Looping.until(player::isPlaying);
		assertTrue(AppSettings.getUseRgb16(activity));

		settings = openSettings(activity, 3);
		TextView video = settings.findViewById(R.id.fragment_setting_info_textview_video);
		// The message argument prints the info text when the size is missing from it.
		assertTrue(video.getText().toString(), video.getText().toString().contains("640 x 360"));
	}

	/** Opens the settings dialog from its button and picks the tab by its title. */
	static Dialog openSettings(ActivityVideoPlayer activity, int tab) {
		// The setting button is clicked only while no fragment tagged FragmentSettingDialog
		// exists, so a second call just switches tabs in the open dialog.
		if (activity.getSupportFragmentManager().findFragmentByTag("FragmentSettingDialog") == null) {
			PlayerRig.click(activity, R.id.player_overlay_btn_setting);
		}
		PlaybackController dialog = (PlaybackController) activity.getSupportFragmentManager().findFragmentByTag("FragmentSettingDialog");
		// The strip's first child holds one view per tab, so tab is a zero-based index; an index
		// past the tab count makes getChildAt return null and performClick throw.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) dialog.getView().findViewById(R.id.sliding_tabs)).getChildAt(0);
		tabs.getChildAt(tab).performClick();
		// The 100 ms advance lets the tab switch posted by the click run before the dialog is
		// returned.
		PlayerRig.advance(100);
		return dialog.getDialog();
	}

	/**
	 * Depth-first search from the picker's decor view; gives the first ColorPickerView met, or
	 * null if there is none, in which case the touches would throw.
	 */
	private static ColorPickerView findPicker(View view) {
		if (view instanceof ColorPickerView) {
			return (ColorPickerView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ColorPickerView found = findPicker(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void press(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, and the point (1, 1) lies inside the view; the
		// idle afterwards runs handlers the touch posted.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
		PlayerRig.idle();
	}

	/**
	 * Sends down and up at one point with no idle between them, so the picker sees a tap at (x,
	 * y).
	 */
	private static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}
}
