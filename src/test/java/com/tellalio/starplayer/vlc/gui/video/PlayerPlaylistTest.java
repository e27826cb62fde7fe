package com.tellalio.starplayer.vlc.gui.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import app.data.ContentInfo;
import com.tellalio.starplayer.ActivityLectureList;
import com.tellalio.starplayer.StarplayerApplication;

import kr.co.tellalio.libaxis.MediaPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Looping;

/**
 * Job 14's playlist moves: the end of media plays the next item from its saved position, and the end of the
 * last item leaves for the lecture list. The media next and previous keys seek within the item (as the
 * headset keys do); they do not change items, and the player has no other previous-item move than the
 * playlist overlay (PlayerListsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerPlaylistTest {
	@Rule
	public PlayerRig.Folder folder = new PlayerRig.Folder();

	@Test
	public void endOfMediaResumesTheNextItemThePreviousKeySeeksBackAndTheLastEndLeavesForTheLectureList() throws Exception {
		// Base player 0 and max speed 0, so the licence sets no speed limit for this run.
		PlayerRig.selectSite(folder.getRoot(), 0, 0f);
		ContentInfo second = LicensedPlayer.lecture(folder.getRoot(), "c2", 40000);
		// The second item has a saved position of 20 s, which the move to it must honour.
		second.setLastAccessTerm(20000);
		PlayerRig.play(LicensedPlayer.lecture(folder.getRoot(), "c1", 60000), second);
		ActivityVideoPlayer activity = PlayerRig.start(true).get();
		MediaPlayer player = PlayerRig.player();
		// Runs the clock to 61 s, one second past the first item's 60 s length, so the end of
		// media comes whatever the current time is.
		PlayerRig.advance(61000 - player.getTime());
		Looping.until(() -> player.isPlaying() && player.getLength() == 40000);
		assertEquals("c2", StarplayerApplication.getCurrentContent().getId());
		Looping.until(() -> player.getTime() >= 19000);
		// The 1.5 s tolerance allows for the player running on while the looper is driven.
		assertEquals(20000, player.getTime(), 1500);

		// The previous key must seek back within c2. The id check below shows the item did not
		// change.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		Looping.until(() -> player.getTime() < 10000);
		assertEquals("c2", StarplayerApplication.getCurrentContent().getId());

		// 41 s is past the 40 s end of c2, the last item.
		PlayerRig.advance(41000 - player.getTime());
		Looping.until(activity::isFinishing);
		// start already took the player's launch, so the next started activity is the one the last
		// end opened.
		Intent next = shadowOf(StarplayerApplication.getInstance()).getNextStartedActivity();
		assertEquals(ActivityLectureList.class.getName(), next.getComponent().getClassName());
	}
}
