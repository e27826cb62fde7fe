package com.tellalio.starplayer.vlc.gui.video;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.contents.LicenseDatabase;
import app.crypto.DrmChecker;
import app.data.ContentInfo;
import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import kr.co.tellalio.libaxis.MediaPlayer;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import testsupport.Looping;

/** LicensedPlayer's start, with the licence's player limits, the video surface and the player's clock. */
final class PlayerRig {
	/** The test's folder; afterwards the player and the servers are left as a new run finds them. */
	static class Folder extends TemporaryFolder {
		@Override
		protected void after() {
			// Reset runs before the folder is deleted, so the next test finds no item still
			// playing.
			LicensedPlayer.reset();
			super.after();
		}
	}

	/** Selects the stored site with the licence's forceBaseplayer and maxSpeed (0 = no limit). */
	static void selectSite(File folder, int forceBaseplayer, float maxSpeed) throws Exception {
		LicensedPlayer.selectSite(folder, null, null);
		LicenseDatabase db = new LicenseDatabase(StarplayerApplication.getAppContext());
		db.updateFunctionLimitData(LicensedPlayer.LICENSE, LicensedPlayer.USER, forceBaseplayer, maxSpeed, 0);
		db.close();
	}

	/**
	 * A downloaded DRM file of version 1.2 whose content carries the spk id: the header, then the
	 * plain bytes XORed with DrmChecker's keystream for that header and spk id.
	 */
	static ContentInfo drmLecture(File folder, String id, long lengthMs, byte[] plain) throws Exception {
		ContentInfo content = LicensedPlayer.lecture(folder, id, lengthMs);
		// The suffix after "::" matches the spk id set on DrmChecker below.
		content.setUserId(LicensedPlayer.USER + "::spk-7");
		// 35 bytes in all: the eight bytes copied at offset 27 fill it to the end (27 + 8 = 35).
		byte[] header = new byte[35];
		System.arraycopy("AxDRM".getBytes("US-ASCII"), 0, header, 0, 5);
		header[6] = 1;
		header[8] = 2;
		System.arraycopy(new byte[] { 3, 1, 4, 1, 5, 9, 2, 6 }, 0, header, 27, 8);
		// The header is read before the spk id and key are set. The keystream depends on all
		// three, so keep this order.
		DrmChecker.isDrmHeader(header);
		DrmChecker.spkId = "spk-7";
		DrmChecker.deriveKey(DrmChecker.extractContentKey(header));
		// Cloned so the caller's array keeps the plain bytes to compare against.
		byte[] body = plain.clone();
		// Offset 0: the keystream starts at the first byte after the header.
		DrmChecker.xorWithKeystream(0, body, body.length);
		try (FileOutputStream out = new FileOutputStream(content.getFilePath())) {
			out.write(header);
			out.write(body);
		}
		return content;
	}

	/** Registers the length the metadata retriever reports for a URL. */
	static void length(String url, long lengthMs) {
		// Without this, the retriever reports no duration for the URL.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(lengthMs));
	}

	/** Plays one downloaded file of the given length from the lecture list's start, on the stand-in player. */
	static ActivityVideoPlayer playFile(File folder, long lengthMs, float maxSpeed) throws Exception {
		selectSite(folder, 0, maxSpeed);
		play(LicensedPlayer.lecture(folder, "c1", lengthMs));
		return start(true).get();
	}

	static void play(ContentInfo... contents) {
		// Arrays.asList is fixed-size, so it is copied into the ArrayList the launch takes.
		ActivityVideoPlayer.launchWithContents(StarplayerApplication.getAppContext(), new ArrayList<ContentInfo>(Arrays.asList(contents)), null);
	}

	/** Runs the activity that the last launch started; with libAxis, waits until the stand-in player plays. */
	static ActivityController<ActivityVideoPlayer> start(boolean libAxis) throws InterruptedException {
		// This takes the intent off the queue, so a second start needs a second launch.
		Intent intent = shadowOf(StarplayerApplication.getInstance()).getNextStartedActivity();
		ActivityController<ActivityVideoPlayer> controller = Robolectric.buildActivity(ActivityVideoPlayer.class, intent).create();
		// The platform hands the player's surface view a surface before the media is loaded.
		SurfaceView view = controller.get().findViewById(R.id.player_surface_vlc);
		Surface surface = new Surface(new SurfaceTexture(false));
		// Only getSurface answers. Every other holder method returns null, and one with a
		// primitive result would fail on unboxing.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(PlayerRig.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			// 320 by 470 is the size every callback sees before the activity starts.
			callback.surfaceChanged(holder, 0, 320, 470);
		}
		controller.start().postCreate(null).resume().visible();
		if (libAxis) {
			// Without libAxis, nothing waits for play.
			Looping.until(() -> player().isPlaying());
		}
		return controller;
	}

	static MediaPlayer player() {
		return LicensedPlayer.player();
	}

	/** Lets the main looper's clock run on by ms, as the stand-in player's time does. */
	static void advance(long ms) {
		// idleFor moves the looper clock on and runs every task that falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The stand-in player's rate, measured over ten seconds of play. */
	static float rate() {
		long before = player().getTime();
		advance(10000);
		// Milliseconds gained over 10 s, rounded to one decimal. For example, 15000 ms gives 15,
		// then 1.5.
		return Math.round((player().getTime() - before) / 1000f) / 10f;
	}

	static void click(ActivityVideoPlayer activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Draws the view as the screen would, so that it lays out its parts by its width. */
	static void draw(View view) {
		// createBitmap throws on a zero width or height, so the view must be laid out first.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static void idle() {
		// Runs only tasks already due; the clock does not move.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
