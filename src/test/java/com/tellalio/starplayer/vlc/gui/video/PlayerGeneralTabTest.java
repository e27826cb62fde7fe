/*
 * Drives the player's settings dialog on its first tab through PlayerRig and checks what each
 * toggle does to the running activity. Each test selects the stored site first, because the
 * licence limits it writes decide which player the activity uses. It then launches, opens the
 * dialog, clicks, and drains the main looper before asserting. The Folder rule resets
 * LicensedPlayer after each test, so nothing set here carries over to the next test.
 */
package com.tellalio.starplayer.vlc.gui.video;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.media.AudioManager;
import android.widget.Spinner;

import app.data.ContentInfo;
import app.event.AppSettings;
import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;

import kr.co.tellalio.libaxis.MediaPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Looping;

/** Job 20: the General tab's play-continue, gesture and mobile-data toggles, clicked in the player's settings dialog. */
@RunWith(RobolectricTestRunner.class)
public class PlayerGeneralTabTest {
	@Rule
	public PlayerRig.Folder folder = new PlayerRig.Folder();

	@Test
	public void withPlayContinueAndGesturesOffDragsChangeNothingAndTheNextItemStartsFromItsBeginning() throws Exception {
		// forceBaseplayer 0 and maxSpeed 0 keep play on the libAxis player with no speed limit,
		// which start(true) below waits for.
		PlayerRig.selectSite(folder.getRoot(), 0, 0f);
		// c2 has a saved position of 60 s in a 90 s file; with play-continue off, the last
		// assertion expects it to start under 5 s instead.
		ContentInfo second = LicensedPlayer.lecture(folder.getRoot(), "c2", 90000);
		second.setLastAccessTerm(60000);
		PlayerRig.play(LicensedPlayer.lecture(folder.getRoot(), "c1", 30000), second);
		ActivityVideoPlayer activity = PlayerRig.start(true).get();
		MediaPlayer player = PlayerRig.player();
		// Opens the dialog on tab 0; each performClick below flips one switch, and the rest of the
		// test relies on both switches ending up off.
		Dialog settings = PlayerSettingsTest.openSettings(activity, 0);
		settings.findViewById(R.id.fragment_setting_switch_play_continue).performClick();
		settings.findViewById(R.id.fragment_setting_switch_use_gesture).performClick();
		settings.dismiss();
		// Drains the main looper so work posted by the clicks and the dismissal runs before the
		// drags.
		PlayerRig.idle();

		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// A fixed volume of 5 gives the volume drag a known start, so an unchanged 5 shows the
		// gesture was ignored.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		float brightness = activity.getWindow().getAttributes().screenBrightness;
		long position = player.getTime();
		Point screen = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(screen);
		// Left and right quarters at 70% of the height are where PlayerGesturesTest starts its
		// brightness and volume drags; there a 150 px sideways drag seeks about 15 s, far outside
		// the 1000 ms allowed below.
		float left = screen.x / 4f, right = screen.x * 3 / 4f, y = screen.y * 0.7f;
		PlayerGesturesTest.drag(activity, left, y, left, y - 120);
		PlayerGesturesTest.drag(activity, right, y, right, y - 120);
		PlayerGesturesTest.drag(activity, left, y, left + 150, y);
		assertEquals(brightness, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(player.isPlaying());
		assertEquals(position, player.getTime(), 1000);

		// Moves the clock to 31 s, 1 s past c1's 30 s length, so the end of media is reached
		// whatever position the drags left.
		PlayerRig.advance(31000 - player.getTime());
		// The next item is recognised by the player playing with c2's 90000 ms length.
		Looping.until(() -> player.isPlaying() && player.getLength() == 90000);
		assertEquals("c2", StarplayerApplication.getCurrentContent().getId());
		// Below 5 s rather than near 60 s shows the saved position was not used; the current time
		// is the failure message.
		assertTrue(String.valueOf(player.getTime()), player.getTime() < 5000);
	}

	@Test
	public void aStoredSeekUnitThatIsNotListedOpensTheTabOnTheFirstUnit() throws Exception {
		// 15 is stored as a seek unit that the spinner does not list, so the tab is expected to
		// fall back to position 0.
		AppSettings.setSeekUnit(StarplayerApplication.getAppContext(), 15);
		// playFile plays a 600 s file with no speed limit, and the dialog opens on tab 0.
		Dialog settings = PlayerSettingsTest.openSettings(PlayerRig.playFile(folder.getRoot(), 600000, 0f), 0);
		assertEquals(0, ((Spinner) settings.findViewById(R.id.fragment_setting_item_play_seek_unit)).getSelectedItemPosition());
	}

	@Test
	public void mobileDataTurnedOffWhileStreamingOnMobileWarnsAndCanCloseThePlayer() throws Exception {
		PlayerRig.selectSite(folder.getRoot(), 0, 0f);
		ContentInfo stream = LicensedPlayer.lecture(folder.getRoot(), "live", 600000);
		// Registers 600000 ms for the stream URL with the shadow metadata retriever, as
		// PlayerPlaybackTest does for its streams.
		PlayerRig.length(stream.getUrl(), 600000);
		StarplayerApplication.setCurrentContent(stream);
		// The current content is set before the launch, which passes only the URL, a title and
		// zeros.
		ActivityVideoPlayer.launchPlayer(StarplayerApplication.getAppContext(), stream.getUrl(), "Live", 0, 0, 0, false);
		ActivityVideoPlayer activity = PlayerRig.start(true).get();
		Dialog settings = PlayerSettingsTest.openSettings(activity, 0);
		// The first click turns the mobile-data limit on, and no dialog appears.
		settings.findViewById(R.id.fragment_setting_item_play_limit_net_mobile).performClick();
		PlayerRig.idle();
		assertTrue(AppSettings.getLimitNetMobile(activity));
		assertNull(LicensedPlayer.dialog(activity));

		// The second click turns the limit off while streaming, which raises the warning; its
		// negative button closes the player, as isFinishing confirms.
		settings.findViewById(R.id.fragment_setting_item_play_limit_net_mobile).performClick();
		PlayerRig.idle();
		assertFalse(AppSettings.getLimitNetMobile(activity));
		AlertDialog warning = LicensedPlayer.dialog(activity);
		assertEquals(activity.getString(R.string.msg_warn_net_mobile_play), LicensedPlayer.dialogMessage(activity));
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		PlayerRig.idle();
		assertTrue(activity.isFinishing());
	}
}
