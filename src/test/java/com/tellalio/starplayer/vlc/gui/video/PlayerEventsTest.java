package com.tellalio.starplayer.vlc.gui.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import app.contents.MissedAppEventDb;
import app.data.ActionInfo;
import app.data.ContentInfo;
import app.event.SessionController;
import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import standin.StandInServer;
import testsupport.Looping;

/** What the player tells the event and session servers while a lecture plays, its play-time limit, and the watermark. */
@RunWith(RobolectricTestRunner.class)
public class PlayerEventsTest {
	@Rule
	public PlayerRig.Folder folder = new PlayerRig.Folder();
	private final Context context = StarplayerApplication.getAppContext();

	/** The last event of that name the event server received, or null. */
	private static Map<String, String> received(String event) {
		Map<String, String> last = null;
		for (Map<String, String> sent : StandInServer.events()) {
			if (event.equals(sent.get("event"))) {
				last = sent;
			}
		}
		return last;
	}

	private ActivityController<ActivityVideoPlayer> play(ContentInfo lecture) throws Exception {
		// The launch call leaves a started intent that startedPlayer builds the activity from, so
		// these two must stay in this order.
		ActivityVideoPlayer.launchWithContents(context, new ArrayList<ContentInfo>(Arrays.asList(lecture)), null);
		return LicensedPlayer.startedPlayer();
	}

	@Test
	public void beginPlayingAndEndContentCarryThePlayedTime() throws Exception {
		// No offline message type and no session server URL.
		LicensedPlayer.selectSite(folder.getRoot(), null, null);
		ActivityVideoPlayer player = play(LicensedPlayer.lecture(folder.getRoot(), "c1", 600000)).get();
		// A local lecture file begins with play_type "download".
		assertEquals("download", received("begin_content").get("play_type"));
		assertEquals("c1", received("begin_content").get("content_id"));

		// 30 s of looper time pass while playing, then the play-control click pauses; the times
		// below are in seconds (30), and the 600000 ms length reports as 600.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		player.findViewById(R.id.player_overlay_btn_play_control).performClick();
		Looping.until(() -> received("playing_content") != null);
		Map<String, String> playing = received("playing_content");
		assertFalse(LicensedPlayer.player().isPlaying());
		assertEquals("30", playing.get("play_time"));
		assertEquals("30", playing.get("latest_playtime"));
		assertEquals("30", playing.get("current_position"));
		assertEquals("600", playing.get("content_duration"));

		// Paused time is not play time.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		player.findViewById(R.id.player_overlay_btn_close).performClick();
		Looping.until(() -> received("end_content") != null);
		assertEquals("30", received("end_content").get("play_time"));
		assertEquals("0", received("end_content").get("latest_playtime"));
	}

	@Test
	public void closingThePlayOfTheBasePlayerSendsOneEndContent() throws Exception {
		PlayerRig.selectSite(folder.getRoot(), 2, 0f);
		PlayerRig.play(LicensedPlayer.lecture(folder.getRoot(), "c1", 600000));
		ActivityVideoPlayer player = PlayerRig.start(false).get();
		VideoView video = player.findViewById(R.id.player_surface_base);
		// The test calls the VideoView's prepared listener itself, which lets playback start.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		PlayerRig.advance(3000);
		assertTrue(video.isPlaying());
		// the platform's player has played 30 seconds
		video.seekTo(30000);
		player.findViewById(R.id.player_overlay_btn_close).performClick();
		Looping.until(() -> received("end_content") != null);
		// A second end_content, if one were sent, has a second to arrive before the count is
		// checked.
		Thread.sleep(1000);
		assertEquals(1, StandInServer.events().stream().filter(sent -> "end_content".equals(sent.get("event"))).count());
	}

	@Test
	public void eventsOfAnOfflinePlayAreKeptAndSentWhenThePlayerNextStartsOnline() throws Exception {
		LicensedPlayer.selectSite(folder.getRoot(), null, null);
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored later in the test.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network the player takes the offline path.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ContentInfo lecture = LicensedPlayer.lecture(folder.getRoot(), "c1", 600000);
		ActivityController<ActivityVideoPlayer> offline = play(lecture);
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		offline.get().findViewById(R.id.player_overlay_btn_close).performClick();
		ShadowLooper.idleMainLooper();
		// Offline, nothing reached the event server; the two events sit in the missed-event store
		// instead.
		assertNull(received("begin_content"));
		MissedAppEventDb missed = new MissedAppEventDb(context);
		assertEquals(2, missed.getMissedAppEvents().size());
		// The offline player is destroyed before the next launch, so its timers do not run
		// alongside the new one.
		offline.pause().stop().destroy();

		shadowOf(connectivity).setActiveNetworkInfo(online);
		play(lecture);
		// The store returns null once it is empty, which marks that the kept events were sent.
		Looping.until(() -> missed.getMissedAppEvents() == null);
		Map<String, String> ended = received("end_content");
		assertEquals("no", ended.get("online"));
		// "no" marks the offline play, and 20 is the 20 s the offline player was idled before its
		// close.
		assertEquals("20", ended.get("play_time"));
		missed.close();
	}

	@Test
	public void playStopsWithItsMessageWhenThePlayTimeLimitIsUsedUp() throws Exception {
		LicensedPlayer.selectSite(folder.getRoot(), null, null);
		ContentInfo lecture = LicensedPlayer.lecture(folder.getRoot(), "c1", 600000);
		// One minute allowed, 59 seconds played before; the limit counts wall-clock time.
		lecture.setLimitTerm2(1);
		lecture.setStartTime(59000);
		ActivityVideoPlayer player = play(lecture).get();
		long start = System.currentTimeMillis();
		// Real time must pass since the limit uses wall-clock time: each round idles the looper
		// 250 ms and sleeps 50 ms, for up to 10 s.
		while (LicensedPlayer.player().isPlaying() && System.currentTimeMillis() - start < 10000) {
			ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		// 60 s allowed minus 59 s already played leaves about 1000 ms, so the stop must take at
		// least 900 ms of real time.
		assertTrue(System.currentTimeMillis() - start >= 900);
		assertFalse(LicensedPlayer.player().isPlaying());
		assertEquals(context.getString(R.string.warn_limit_term), LicensedPlayer.dialogMessage(player));
		Looping.until(() -> received("end_content") != null);
	}

	/** The session server's requests of one method, oldest first. */
	private static List<Map<String, String>> session(String method) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (StandInServer.Request request : StandInServer.requests()) {
			// Only requests to the session host whose method parameter matches, in the order the
			// server recorded them.
			if (request.host.equals("session.example") && method.equals(request.params.get("method"))) {
				found.add(request.params);
			}
		}
		return found;
	}

	/** Plays a lecture of a site with a session server, once the player's session is open. */
	private ActivityVideoPlayer playInSession() throws Exception {
		LicensedPlayer.selectSite(folder.getRoot(), null, StandInServer.SESSION_URL);
		ContentInfo lecture = LicensedPlayer.lecture(folder.getRoot(), "c1", 600000);
		lecture.setUserId(LicensedPlayer.USER);
		ActivityVideoPlayer player = play(lecture).get();
		// The player's session counts as open once the server has seen exactly one open request.
		Looping.until(() -> session("open").size() == 1);
		return player;
	}

	@Test
	public void aSiteWithASessionServerConnectsForThePlayAndDisconnectsAtClose() throws Exception {
		ActivityVideoPlayer player = playInSession();
		assertEquals(LicensedPlayer.USER, session("connect").get(0).get("user-id"));
		assertEquals("session-1", session("open").get(0).get("session-id"));

		player.findViewById(R.id.player_overlay_btn_close).performClick();
		Looping.until(() -> session("disconnect").size() == 1);
		assertEquals("session-1", session("disconnect").get(0).get("session-id"));
	}

	@Test
	public void theKeepAliveEndsThePlayWhenTheUserSignedInElsewhere() throws Exception {
		ActivityVideoPlayer player = playInSession();
		// Another device of the same user connects; the player's keep-alive, a minute after its connect, learns of it.
		new SessionController(context, new Handler(Looper.getMainLooper())).connect(StandInServer.SESSION_URL, LicensedPlayer.USER, "other-device", "", "");
		// Up to 75 s of real time, enough for the keep-alive a minute after connect; the loop ends
		// early once playback stops.
		long end = System.currentTimeMillis() + 75000;
		while (LicensedPlayer.player().isPlaying() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		assertEquals("session-1", session("keepalive").get(0).get("session-id"));
		assertFalse(LicensedPlayer.player().isPlaying());
		assertEquals(context.getString(R.string.msg_program_exit_login_duplicate), LicensedPlayer.dialogMessage(player));
	}

	@Test
	public void aStreamShowsItsActionsWatermarkWhereTheActionAlignsIt() throws Exception {
		ContentInfo stream = LicensedPlayer.lecture(folder.getRoot(), "live", 60000);
		String url = stream.getUrl();
		// The stream is played by its URL, so its length and video size are registered under the
		// URL as well as the file.
		PlayerRig.length(url, 60000);
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
		LicensedPlayer.selectSite(folder.getRoot(), null, null);
		// The launcher keeps a streaming action and its watermark before it opens the player.
		ActionInfo action = new ActionInfo();
		action.setActionType("streaming");
		action.setWatermarkText("user01 2024-05-01");
		action.setWatermarkTextColor("#80FFFFFF");
		action.setWatermarkTextSize("5%");
		action.setWatermarkHorzAlign("WatermarkAlign.RIGHT");
		action.setWatermarkVertAlign("WatermarkAlign.BOTTOM");
		action.getContents().add(stream);
		StarplayerApplication.setActionInfo(action);
		StarplayerApplication.setWatermarkData(action, LicensedPlayer.LICENSE);
		StarplayerApplication.setCurrentContent(stream);
		ActivityVideoPlayer.launchPlayer(context, url, "Live", 0, 0, 0, false);
		TextView watermark = PlayerRig.start(true).get().findViewById(R.id.player_text_watermark);
		Looping.until(() -> watermark.getVisibility() == View.VISIBLE);
		assertEquals("user01 2024-05-01", watermark.getText().toString());
		// The horizontal and vertical align strings map to RIGHT | BOTTOM gravity.
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, watermark.getGravity());
		// The "#80FFFFFF" colour string becomes the ARGB int 0x80FFFFFF.
		assertEquals(0x80FFFFFF, watermark.getCurrentTextColor());
	}
}
