/*
 * Checks the conditions under which the player refuses or interrupts playback on the libAxis
 * player started through LicensedPlayer. Conditions are set through Robolectric shadows (installed
 * packages, displays, connectivity, call state) or through the app's event database. The tests
 * then read the dialog message and the player state. The refusal cases share assertStoppedWith,
 * which also clicks the dialog's positive button and expects the activity to finish. Headset and
 * media keys arrive as broadcasts, and running the main looper's clock on between down and up
 * models how long a key is held.
 */
package com.tellalio.starplayer.vlc.gui.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;

import app.contents.MissedAppEventDb;
import app.data.ContentInfo;
import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;
import testsupport.Looping;

/** What stops or pauses a play: capture apps, an external display, an expired offline licence, a call; and the headset keys. */
@RunWith(RobolectricTestRunner.class)
public class PlayerGuardsTest {
	@Rule
	public PlayerRig.Folder folder = new PlayerRig.Folder();
	/**
	 * The application context, used for strings, system services and the package manager shadow.
	 */
	private final Context context = StarplayerApplication.getAppContext();

	/**
	 * Launches one 600 s lecture and returns the activity once LicensedPlayer reports it started;
	 * callers select the site first.
	 */
	private ActivityVideoPlayer play() throws Exception {
		PlayerRig.play(LicensedPlayer.lecture(folder.getRoot(), "c1", 600000));
		return LicensedPlayer.startedPlayer().get();
	}

	/** The shown dialog has the message, the player does not play, and the dialog's button closes the player. */
	private static void assertStoppedWith(ActivityVideoPlayer player, String message) {
		assertFalse(LicensedPlayer.player().isPlaying());
		assertEquals(message, LicensedPlayer.dialogMessage(player));
		LicensedPlayer.dialog(player).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the click, so the finish can be seen.
		ShadowLooper.idleMainLooper();
		assertTrue(player.isFinishing());
	}

	@Test
	public void anInstalledCaptureAppOrAnExternalDisplayKeepsThePlayerFromPlaying() throws Exception {
		LicensedPlayer.selectSite(folder.getRoot(), null, null);
		PackageInfo capture = new PackageInfo();
		capture.packageName = "com.rsupport.mvagent";
		capture.applicationInfo = new ApplicationInfo();
		capture.applicationInfo.packageName = capture.packageName;
		capture.applicationInfo.nonLocalizedLabel = "Mobizen";
		// The error message quotes this package's label, so the expected string is built with the
		// same label.
		shadowOf(context.getPackageManager()).installPackage(capture);
		assertStoppedWith(play(), context.getString(R.string.msg_err_app_abnormal, "Mobizen"));
		// The package is removed before the second case so that only the external display can stop
		// the next play.
		shadowOf(context.getPackageManager()).deletePackage(capture.packageName);

		// The external display added to the shadow display manager is the second condition; the
		// same play() launches again.
		ShadowDisplayManager.addDisplay("w640dp-h360dp", Display.TYPE_EXTERNAL);
		assertStoppedWith(play(), context.getString(R.string.msg_err_device_output));
	}

	@Test
	public void anOfflineLicenceLeftOfflineMoreThanTwoWeeksStopsPlayback() throws Exception {
		LicensedPlayer.selectSite(folder.getRoot(), "1", null);
		SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		// 21 days of 86400000 ms each puts the recorded play past two weeks.
		String threeWeeksAgo = stamp.format(new Date(System.currentTimeMillis() - 21 * 86400000L));
		// An earlier offline play of this lecture, as the event queue kept it.
		MissedAppEventDb missed = new MissedAppEventDb(context);
		// The stored event names c1 with the download kind and carries the three-week-old stamp in
		// the format of the formatter above.
		missed.addMissedAppEvent(StandInServer.EVENT_URL, "begin_content", LicensedPlayer.LICENSE, LicensedPlayer.USER, null, "device", null,
				null, null, null, "c1", null, "download", null, null, null, null, null, null, null, null, threeWeeksAgo, null, null, null, null);
		missed.close();
		ContentInfo lecture = LicensedPlayer.lecture(folder.getRoot(), "c1", 600000);
		// The licence date lies 30 days ahead, so the licence itself has not run out; 30 *
		// 86400000L must be a long, since 2592000000 overflows an int.
		lecture.setLimitDate2(stamp.format(new Date(System.currentTimeMillis() + 30 * 86400000L)), "yyyyMMddHHmmss");
		// With no active network, the play counts as offline.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PlayerRig.play(lecture);
		ActivityVideoPlayer player = LicensedPlayer.startedPlayer().get();
		// The dialog can appear after the start, so the test waits for it.
		Looping.until(() -> LicensedPlayer.dialog(player) != null);
		assertStoppedWith(player, context.getString(R.string.msg_warn_limit_offline));
	}

	@Test
	public void aRingingPhonePausesPlayback() throws Exception {
		LicensedPlayer.selectSite(folder.getRoot(), null, null);
		play();
		// The telephony shadow reports a ringing call, and idling lets the player react to it.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		ShadowLooper.idleMainLooper();
		assertFalse(LicensedPlayer.player().isPlaying());
		// The position stays above zero, so the play was paused, not reset.
		assertTrue(LicensedPlayer.player().getTime() > 0);
	}

	/**
	 * Sends a down and an up media-button broadcast with heldMs of looper time between them, then
	 * runs one more second so the key's handling completes.
	 */
	private void press(int keyCode, long heldMs) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
		ShadowLooper.idleMainLooper(heldMs, TimeUnit.MILLISECONDS);
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void headsetKeysPlayAndPauseAndSeekForwardAndBack() throws Exception {
		LicensedPlayer.selectSite(folder.getRoot(), null, null);
		play();
		// A minute of play leaves room to seek back by more than 20 s later.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		// A short press pauses, and a second short press resumes.
		press(KeyEvent.KEYCODE_HEADSETHOOK, 100);
		assertFalse(LicensedPlayer.player().isPlaying());
		press(KeyEvent.KEYCODE_HEADSETHOOK, 100);
		assertTrue(LicensedPlayer.player().isPlaying());

		long position = LicensedPlayer.player().getTime();
		// The next key moves the position more than 20 s ahead; Looping waits for the seek to
		// land.
		press(KeyEvent.KEYCODE_MEDIA_NEXT, 100);
		Looping.until(() -> LicensedPlayer.player().getTime() > position + 20000);
		// Held for a second or more: back.
		long ahead = LicensedPlayer.player().getTime();
		// 1200 ms is past that threshold, so the position drops by more than 20 s and play goes on
		// instead of pausing.
		press(KeyEvent.KEYCODE_HEADSETHOOK, 1200);
		Looping.until(() -> LicensedPlayer.player().getTime() < ahead - 20000);
		assertTrue(LicensedPlayer.player().isPlaying());
	}
}
