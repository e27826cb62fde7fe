/*
 * Starts the player in its different modes and checks what reaches the media player. Downloaded
 * files and streams play on the libAxis player; streams and DRM files play on the Android
 * VideoView through a local HTTP server on 127.0.0.1. The forceBaseplayer value passed to
 * PlayerRig.selectSite chooses the mode, and start(false) is used where no libAxis play is
 * awaited. fetch reads back what the local server serves, with or without a Range header, so the
 * tests check the bytes as well as the URL.
 */
package com.tellalio.starplayer.vlc.gui.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.TextView;
import android.widget.VideoView;

import app.data.ContentInfo;
import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Looping;

/** Job 14: a downloaded file, a stream and a DRM file played from the player's start. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPlaybackTest {
	@Rule
	public PlayerRig.Folder folder = new PlayerRig.Folder();

	@Test
	public void downloadedFileResumesAndItsEndPlaysTheNextItem() throws Exception {
		PlayerRig.selectSite(folder.getRoot(), 0, 0f);
		ContentInfo first = LicensedPlayer.lecture(folder.getRoot(), "c1", 130000);
		// c1 is 130 s long with a saved position of 120 s, so it resumes near its end.
		first.setLastAccessTerm(120000);
		PlayerRig.play(first, LicensedPlayer.lecture(folder.getRoot(), "c2", 90000));
		PlayerRig.start(true);
		assertTrue(PlayerRig.player().getTime() >= 120000);

		// 11 s more passes c1's 130 s end, which starts c2.
		PlayerRig.advance(11000);
		Looping.until(() -> PlayerRig.player().isPlaying() && PlayerRig.player().getLength() == 90000);
		assertEquals("c2", StarplayerApplication.getCurrentContent().getId());
	}

	@Test
	public void streamPlaysOnTheStandInPlayerOrThroughThePipeOnTheBasePlayer() throws Exception {
		ContentInfo stream = LicensedPlayer.lecture(folder.getRoot(), "live", 60000);
		String url = stream.getUrl();
		// The shadow metadata retriever reports 60000 ms for the stream URL, and the assertion
		// below reads that back as the player's length.
		PlayerRig.length(url, 60000);
		PlayerRig.selectSite(folder.getRoot(), 0, 0f);
		StarplayerApplication.setCurrentContent(stream);
		ActivityVideoPlayer.launchPlayer(StarplayerApplication.getAppContext(), url, "Live", 0, 0, 0, false);
		PlayerRig.start(true);
		assertEquals(60000, PlayerRig.player().getLength());
		// Resets the player and servers so the second launch starts from the state a new run
		// finds.
		LicensedPlayer.reset();

		// force_baseplayer 1: streams go to the Android player, through the loopback pipe
		PlayerRig.selectSite(folder.getRoot(), 1, 0f);
		ActivityVideoPlayer.launchPlayer(StarplayerApplication.getAppContext(), url, "Live", 0, 0, 0, false);
		VideoView video = PlayerRig.start(false).get().findViewById(R.id.player_surface_base);
		String played = shadowOf(video).getVideoURIString();
		// The VideoView is handed a loopback URL, not the stream URL.
		assertTrue(played, played.startsWith("http://127.0.0.1:"));
		assertEquals(4096, fetch(played, null).length);
	}

	@Test
	public void drmFileIsServedDecryptedToTheBasePlayerByTheLocalWebServer() throws Exception {
		// 5000 bytes in a repeating pattern, so a wrong offset in the served range shows as a
		// mismatch.
		byte[] plain = new byte[5000];
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (byte) (i * 13 + 5);
		}
		// forceBaseplayer 2 sends this downloaded DRM file to the VideoView.
		PlayerRig.selectSite(folder.getRoot(), 2, 0f);
		PlayerRig.play(PlayerRig.drmLecture(folder.getRoot(), "d1", 60000, plain));
		ActivityVideoPlayer player = PlayerRig.start(false).get();
		VideoView video = player.findViewById(R.id.player_surface_base);
		// The URI is set after the start, so the test waits for it.
		Looping.until(() -> shadowOf(video).getVideoURIString() != null);
		String played = shadowOf(video).getVideoURIString();
		// Only the host is fixed; the port after the last colon varies.
		assertEquals("http://127.0.0.1", played.substring(0, played.lastIndexOf(':')));
		assertArrayEquals(plain, fetch(played, null));
		// bytes=1003-2000 includes both ends, so copyOfRange needs the exclusive end 2001, which
		// gives 998 bytes.
		assertArrayEquals(Arrays.copyOfRange(plain, 1003, 2001), fetch(played, "bytes=1003-2000"));

		// The shadow VideoView does not prepare by itself; calling the prepared listener lets play
		// start, and 3 s later the view is playing.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		PlayerRig.advance(3000);
		assertTrue(video.isPlaying());
	}

	@Test
	public void aStreamWithAnEmptyRangeStartPlaysAndOneWithNoLocationShowsTheTitle() throws Exception {
		ContentInfo stream = LicensedPlayer.lecture(folder.getRoot(), "live", 60000);
		String url = stream.getUrl();
		PlayerRig.length(url, 60000);
		PlayerRig.selectSite(folder.getRoot(), 0, 0f);
		// The detail ":10" has nothing before its colon, which is the empty range start the test
		// name refers to; the launch is still expected to play.
		stream.setKindAndDetail(":10");
		StarplayerApplication.setCurrentContent(stream);
		ActivityVideoPlayer.launchPlayer(StarplayerApplication.getAppContext(), url, "Live", 0, 0, 0, false);
		PlayerRig.start(true);
		LicensedPlayer.reset();

		PlayerRig.selectSite(folder.getRoot(), 0, 0f);
		// A null URL and a null title give no location, and the player then shows the app's title
		// string.
		ActivityVideoPlayer.launchPlayer(StarplayerApplication.getAppContext(), null, null, 0, 0, 0, false);
		TextView title = PlayerRig.start(false).get().findViewById(R.id.player_overlay_title);
		String shown = StarplayerApplication.getAppContext().getString(R.string.title);
		// The title is set later, so the test waits for it.
		Looping.until(() -> shown.equals(title.getText().toString()));
	}

	@Test
	public void anErrorOfTheBasePlayerShowsThePlayError() throws Exception {
		PlayerRig.selectSite(folder.getRoot(), 2, 0f);
		PlayerRig.play(LicensedPlayer.lecture(folder.getRoot(), "c1", 60000));
		ActivityVideoPlayer player = PlayerRig.start(false).get();
		VideoView video = player.findViewById(R.id.player_surface_base);
		// Calls the error listener directly with a server-died error; the player answers with its
		// server error message.
		shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertEquals(player.getString(R.string.msg_play_error_server), LicensedPlayer.dialogMessage(player));
	}

	private static byte[] fetch(String url, String range) throws Exception {
		// Opens with no proxy so the request goes straight to the loopback server.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		if (range != null) {
			connection.setRequestProperty("Range", range);
		}
		// try-with-resources closes the stream after the whole body is read.
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
