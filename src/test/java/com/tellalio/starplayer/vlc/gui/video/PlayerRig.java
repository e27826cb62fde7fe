package com.tellalio.starplayer.vlc.gui.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.contents.LicenseDatabase;
import app.data.ContentInfo;
import app.data.SessionInfo;
import app.event.AppEventCtrl;
import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import standin.StandInServer;
import testsupport.Looping;

/** Starts the player as the lecture list does, behind a licence row the test stores and selects. */
final class PlayerRig {
	static final String LICENSE = "LIC-P";
	static final String USER = "user01";

	/** Stores and selects the site (maxSpeed 0 = no limit from the licence) and starts the stand-in server on folder. */
	static void selectSite(File folder, float maxSpeed) throws Exception {
		Settings.Secure.putString(StarplayerApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID, "device-one");
		StandInServer.start(folder);
		SessionInfo site = new SessionInfo();
		site.setLicenseKey(LICENSE);
		site.setUserId(USER);
		site.setServiceName("Academy");
		site.setEventUrl(StandInServer.EVENT_URL);
		site.setEnable(true);
		LicenseDatabase db = new LicenseDatabase(StarplayerApplication.getAppContext());
		db.addLicenseAuthInfo(site);
		db.updateFunctionLimitData(LICENSE, USER, 0, maxSpeed, 0);
		db.close();
		StarplayerApplication.setAuthInfo(StarplayerApplication.getSites().get(0));
		final boolean[] registered = { false };
		new AppEventCtrl(StarplayerApplication.getAppContext()).registDeviceId(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				registered[0] = true;
			}
		}, "lecture", null);
		Looping.until(() -> registered[0]);
	}

	/** A media file of the given length (ms), as the metadata retriever will report it; drm gives it the DRM header. */
	static File media(File folder, String name, long lengthMs, boolean drm) throws IOException {
		File file = new File(folder, name);
		byte[] bytes = new byte[4096];
		if (drm) {
			System.arraycopy("AxDRM".getBytes("US-ASCII"), 0, bytes, 0, 5);
		}
		Files.write(file.toPath(), bytes);
		length(file.getPath(), lengthMs);
		return file;
	}

	/** Registers the length the metadata retriever reports for a path or URL. */
	static void length(String source, long lengthMs) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(lengthMs));
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
	}

	/** Stores and selects the site with forceBaseplayer and maxSpeed (0 = no limit from the licence). */
	static void selectSite(File folder, int forceBaseplayer, float maxSpeed) throws Exception {
		selectSite(folder, maxSpeed);
		LicenseDatabase db = new LicenseDatabase(StarplayerApplication.getAppContext());
		db.updateFunctionLimitData(LICENSE, USER, forceBaseplayer, maxSpeed, 0);
		db.close();
	}

	/** Plays one downloaded file of the given length from the lecture list's start, on the stand-in player. */
	static ActivityVideoPlayer playFile(File folder, long lengthMs, float maxSpeed) throws Exception {
		selectSite(folder, maxSpeed);
		ContentInfo content = content("c1", media(folder, "lesson1.mp4", lengthMs, false));
		ActivityVideoPlayer.launchWithContents(StarplayerApplication.getAppContext(), new ArrayList<ContentInfo>(Arrays.asList(content)), null);
		return start(true).get();
	}

	static ContentInfo content(String id, File file) {
		ContentInfo content = new ContentInfo();
		content.setId2(id);
		content.setTitle2(id);
		content.setCategory2("Course");
		content.setUserId2(USER);
		content.setFilePath(file.getPath());
		content.setUrl2(StandInServer.CONTENT_URL + file.getName());
		return content;
	}

	/** Runs the activity that the last launch started; with libAxis, waits until the stand-in player plays. */
	static ActivityController<ActivityVideoPlayer> start(boolean libAxis) throws InterruptedException {
		Application app = (Application) StarplayerApplication.getAppContext();
		Intent intent = shadowOf(app).getNextStartedActivity();
		ActivityController<ActivityVideoPlayer> controller = Robolectric.buildActivity(ActivityVideoPlayer.class, intent).create();
		// The platform hands the player's surface view a surface before the media is loaded.
		SurfaceView view = controller.get().findViewById(R.id.player_surface_vlc);
		Surface surface = new Surface(new SurfaceTexture(false));
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(PlayerRig.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceChanged(holder, 0, 320, 470);
		}
		controller.start().postCreate(null).resume().visible();
		if (libAxis) {
			Looping.until(() -> player().isPlaying());
		}
		return controller;
	}

	/** Lets the main looper's clock run on by ms, as the stand-in player's time does. */
	static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The stand-in player's rate, measured over ten seconds of play. */
	static float rate() {
		long before = player().getTime();
		advance(10000);
		return Math.round((player().getTime() - before) / 1000f) / 10f;
	}

	static void click(ActivityVideoPlayer activity, int id) throws InterruptedException {
		activity.findViewById(id).performClick();
		idle();
	}

	static kr.co.tellalio.libaxis.MediaPlayer player() {
		return app.device2.LibAxisHolder.getMediaPlayer();
	}

	/** Draws the view as the screen would, so that it lays out its parts by its width. */
	static void draw(View view) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
