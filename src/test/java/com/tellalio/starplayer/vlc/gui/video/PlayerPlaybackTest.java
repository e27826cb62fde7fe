package com.tellalio.starplayer.vlc.gui.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.VideoView;

import app.data.ContentInfo;
import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testsupport.Looping;

/** Job 14: a downloaded file, a stream and a DRM file played from the player's start. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPlaybackTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void downloadedFileResumesAndItsEndPlaysTheNextItem() throws Exception {
		PlayerRig.selectSite(folder.getRoot(), 0f);
		ContentInfo first = PlayerRig.content("c1", PlayerRig.media(folder.getRoot(), "lesson1.mp4", 130000, false));
		first.setLastAccessTerm(120000);
		ContentInfo second = PlayerRig.content("c2", PlayerRig.media(folder.getRoot(), "lesson2.mp4", 90000, false));
		ActivityVideoPlayer.launchWithContents(StarplayerApplication.getAppContext(), new ArrayList<ContentInfo>(Arrays.asList(first, second)), null);
		PlayerRig.start(true);
		assertTrue(PlayerRig.player().getTime() >= 120000);

		PlayerRig.advance(11000);
		Looping.until(() -> PlayerRig.player().isPlaying() && PlayerRig.player().getLength() == 90000);
		assertEquals("c2", StarplayerApplication.getCurrentContent().getId2());
	}

	@Test
	public void streamPlaysOnTheStandInPlayerOrThroughThePipeOnTheBasePlayer() throws Exception {
		File stream = PlayerRig.media(folder.getRoot(), "live.mp4", 60000, false);
		String url = StandInServer.CONTENT_URL + "live.mp4";
		PlayerRig.length(url, 60000);
		PlayerRig.selectSite(folder.getRoot(), 0f);
		StarplayerApplication.setCurrentContent(PlayerRig.content("s1", stream));
		ActivityVideoPlayer.launchPlayer(StarplayerApplication.getAppContext(), url, "Live", 0, 0, 0, false);
		PlayerRig.start(true);
		assertEquals(60000, PlayerRig.player().getLength());
		PlayerRig.player().stop();

		// force_baseplayer 1: streams go to the Android player, through the loopback pipe
		PlayerRig.selectSite(folder.getRoot(), 1, 0f);
		ActivityVideoPlayer.launchPlayer(StarplayerApplication.getAppContext(), url, "Live", 0, 0, 0, false);
		VideoView video = PlayerRig.start(false).get().findViewById(R.id.player_surface_base);
		String played = shadowOf(video).getVideoURIString();
		assertTrue(played, played.startsWith("http://127.0.0.1:"));
		assertEquals(4096, fetch(played).length);
	}

	@Test
	public void drmFileIsServedToTheBasePlayerByTheLocalWebServer() throws Exception {
		PlayerRig.selectSite(folder.getRoot(), 2, 0f);
		ContentInfo content = PlayerRig.content("d1", PlayerRig.media(folder.getRoot(), "drm.mp4", 60000, true));
		ActivityVideoPlayer.launchWithContents(StarplayerApplication.getAppContext(), new ArrayList<ContentInfo>(Arrays.asList(content)), null);
		ActivityVideoPlayer player = PlayerRig.start(false).get();
		VideoView video = player.findViewById(R.id.player_surface_base);
		Looping.until(() -> shadowOf(video).getVideoURIString() != null);
		String played = shadowOf(video).getVideoURIString();
		assertEquals("http://127.0.0.1", played.substring(0, played.lastIndexOf(':')));
		byte[] served = fetch(played);
		assertEquals("AxDRM", new String(served, 0, 5, "US-ASCII"));

		shadowOf(video).getOnPreparedListener().onPrepared(null);
		PlayerRig.advance(3000);
		assertTrue(video.isPlaying());
	}

	private static byte[] fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
