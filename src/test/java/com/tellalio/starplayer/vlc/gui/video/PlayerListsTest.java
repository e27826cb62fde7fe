/*
 * Exercises the in-player bookmark overlay, the index list and the lecture playlist. Results are
 * read both from the views and from the usage and contents databases. Bookmarks for c1 are read
 * back from ContentsUsageDb after each step, so a change must reach storage as well as the list
 * view. The playlist test builds its two lectures in ContentsDatabase from an action XML, so the
 * index entry and the lectures the player lists come from what it reads back from there.
 */
package com.tellalio.starplayer.vlc.gui.video;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.contents.ContentsDatabase;
import app.contents.ContentsUsageDb;
import app.data.ContentInfo;
import app.event.ActionInfoParser;
import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;

import kr.co.tellalio.libaxis.MediaPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Looping;

/** Jobs 17 and 18: bookmarks in the favorite overlay, the index list and the playlist overlay. */
@RunWith(RobolectricTestRunner.class)
public class PlayerListsTest {
	@Rule
	public PlayerRig.Folder folder = new PlayerRig.Folder();

	@Test
	public void bookmarkIsAddedJumpedToAndDeletedInEditMode() throws Exception {
		// A 600 s file from position 0; advancing 60 s sets where the bookmark is taken.
		ActivityVideoPlayer activity = PlayerRig.playFile(folder.getRoot(), 600000, 0f);
		MediaPlayer player = PlayerRig.player();
		PlayerRig.advance(60000);
		PlayerRig.click(activity, R.id.player_overlay_btn_favorite);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.player_overlay_favorite).getVisibility());
		PlayerRig.click(activity, R.id.favorite_overlay_btn_add);
		ViewGroup items = activity.findViewById(R.id.favorite_overlay_list);
		// The list fills after the add, so the test waits for one row.
		Looping.until(() -> items.getChildCount() == 1);
		// Reads the stored entry, allowing 1 s around the 60 s at which it was added.
		assertEquals(60000, bookmarks().getEntry(0).position, 1000);

		PlayerRig.advance(60000);
		// After moving on to about 120 s, clicking the row seeks back to its 60 s.
		items.getChildAt(0).findViewById(R.id.favorite_item_btn).performClick();
		PlayerRig.idle();
		assertEquals(60000, player.getTime(), 1000);

		// Edit mode gives each row a select button; selecting the only row and deleting empties
		// both the list and storage.
		PlayerRig.click(activity, R.id.favorite_overlay_btn_edit);
		items.getChildAt(0).findViewById(R.id.favorite_item_btn_select).performClick();
		PlayerRig.click(activity, R.id.favorite_overlay_btn_edit_delete);
		assertEquals(0, items.getChildCount());
		// With no bookmark left, getFavorites returns null rather than an empty list.
		assertNull(bookmarks());
	}

	@Test
	public void indexEntryIsJumpedToAndThePlaylistSwitchesTheLecture() throws Exception {
		PlayerRig.selectSite(folder.getRoot(), 0, 0f);
		ContentsDatabase db = new ContentsDatabase(StarplayerApplication.getAppContext(), LicensedPlayer.LICENSE, LicensedPlayer.USER);
		// The index time is in seconds: 300 here is the 300000 ms that the click on the index row
		// seeks to.
		db.saveBatch(new ActionInfoParser().parseActionXml("<axis-app><action-type>download</action-type><user-id>user01</user-id>"
				+ "<content><id>c1</id><url>http://contents.example/c1.mp4</url><title>One</title><category>Math</category>"
				+ "<indexes-playback><index><index-time>300</index-time><index-title>Middle</index-title></index></indexes-playback></content>"
				+ "<content><id>c2</id><url>http://contents.example/c2.mp4</url><title>Two</title><category>Math</category></content></axis-app>",
				"http://academy.example", null));
		ContentsUsageDb usage = new ContentsUsageDb(StarplayerApplication.getAppContext(), LicensedPlayer.USER, LicensedPlayer.LICENSE);
		// Each lecture gets a real file path, a done download status and a recent-play record; c1
		// gets a 600 s file and c2 a 90 s one, so the switch shows in the reported length.
		for (String id : new String[] { "c2", "c1" }) {
			db.setContentPath(id, LicensedPlayer.lecture(folder.getRoot(), id, id.equals("c1") ? 600000 : 90000).getFilePath());
			db.setDownloadStatus(id, "done");
			usage.saveRecentPlay(LicensedPlayer.USER, id, "download", 0, 0);
		}
		usage.closeDatabase();
		// c1 is read back from the database so it carries the index entry parsed above.
		ContentInfo first = db.getContent("c1");
		db.close();
		PlayerRig.play(first);
		ActivityVideoPlayer activity = PlayerRig.start(true).get();
		MediaPlayer player = PlayerRig.player();

		PlayerRig.click(activity, R.id.player_overlay_btn_index_list);
		ListView index = activity.findViewById(R.id.player_overlay_indexlist).findViewById(R.id.player_overlay_playlist_view);
		// A short advance lets the list lay out its rows before getChildAt is called.
		PlayerRig.advance(100);
		index.getChildAt(0).performClick();
		PlayerRig.idle();
		assertEquals(300000, player.getTime(), 1000);

		PlayerRig.click(activity, R.id.player_overlay_btn_contents_list);
		ListView lectures = activity.findViewById(R.id.player_overlay_playlist).findViewById(R.id.player_overlay_playlist_view);
		PlayerRig.advance(100);
		assertEquals(2, lectures.getCount());
		// This test does not fix the playlist order, so c2's row is found by its id.
		int second = "c2".equals(((ContentInfo) lectures.getItemAtPosition(0)).getId()) ? 0 : 1;
		lectures.getChildAt(second).performClick();
		// The switch is seen when the player plays with c2's 90000 ms length.
		Looping.until(() -> player.isPlaying() && player.getLength() == 90000);
		assertEquals("c2", StarplayerApplication.getCurrentContent().getId());
	}

	/**
	 * Opens its own usage database to read c1's bookmarks and closes it before returning.
	 */
	private static FavoriteList bookmarks() {
		ContentsUsageDb db = new ContentsUsageDb(StarplayerApplication.getAppContext(), LicensedPlayer.USER, LicensedPlayer.LICENSE);
		FavoriteList list = db.getFavorites("c1");
		db.closeDatabase();
		return list;
	}
}
