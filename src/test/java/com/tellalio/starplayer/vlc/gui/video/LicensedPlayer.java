package com.tellalio.starplayer.vlc.gui.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import app.contents.LicenseDatabase;
import app.data.ContentInfo;
import app.data.SessionInfo;
import app.device2.LibAxisHolder;
import app.event.AppEventCtrl;
import com.tellalio.starplayer.StarplayerApplication;

import java.io.File;
import java.nio.file.Files;

import kr.co.tellalio.libaxis.MediaPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import standin.StandInServer;
import testsupport.Looping;

/**
 * Starts the player as its callers do, behind the licence: the site row is stored by the test's
 * own call (as an accepted licence check would have stored it) and selected, and the device is
 * registered with the stand-in event server, which refuses content events otherwise.
 */
final class LicensedPlayer {
	static final String LICENSE = "LIC-P";
	static final String USER = "user01";
	/**
	 * The last player built here, kept so that reset can destroy it.
	 */
	private static ActivityController<ActivityVideoPlayer> started = null;

	/**
	 * Stores and selects the site row and registers this device, then returns the selected row. A
	 * null messageType leaves the stored default.
	 */
	static SessionInfo selectSite(File served, String messageType, String scmsUrl) throws Exception {
		Context context = StarplayerApplication.getAppContext();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-one");
		StandInServer.start(served);
		SessionInfo site = new SessionInfo();
		site.setLicenseKey(LICENSE);
		site.setUserId(USER);
		site.setServiceName("Academy");
		site.setEventUrl(StandInServer.EVENT_URL);
		site.setScmsUrl(scmsUrl);
		site.setEnable(true);
		LicenseDatabase db = new LicenseDatabase(context);
		db.addLicenseAuthInfo(site);
		if (messageType != null) {
			// as the launcher marks an offline licence
			db.updateFunctionMessageType(LICENSE, USER, messageType);
		}
		db.close();
		// Read back from the database so that the selected row carries what was stored, including
		// the message type.
		StarplayerApplication.setAuthInfo(StarplayerApplication.fetchAuthInfo(LICENSE, USER));
		final boolean[] registered = {false};
		new AppEventCtrl(context).registDeviceId(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				registered[0] = true;
			}
		}, "lecture", null);
		Looping.until(() -> registered[0]);
		return StarplayerApplication.getAuthInfo();
	}

	/** A downloaded lecture file of the given length, as the download list leaves it. */
	static ContentInfo lecture(File folder, String id, long lengthMs) throws Exception {
		File file = new File(folder, id + ".mp4");
		Files.write(file.toPath(), new byte[4096]);
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(lengthMs));
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
		ContentInfo content = new ContentInfo();
		content.setId(id);
		content.setFilePath(file.getPath());
		content.setCategory("Math");
		content.setTitle("Lesson " + id);
		content.setUrl(StandInServer.CONTENT_URL + file.getName());
		return content;
	}

	/** Builds the activity from the intent the launch call started, and runs it until it settles. */
	static ActivityController<ActivityVideoPlayer> startedPlayer() throws Exception {
		Intent intent = shadowOf(StarplayerApplication.getInstance()).getNextStartedActivity();
		ActivityController<ActivityVideoPlayer> controller = Robolectric.buildActivity(ActivityVideoPlayer.class, intent).setup();
		started = controller;
		// Settles when the player plays or when this activity has shown a dialog.
		Looping.until(() -> player().isPlaying() || dialog(controller.get()) != null);
		return controller;
	}

	static MediaPlayer player() {
		return LibAxisHolder.getMediaPlayer();
	}

	/** The dialog shown last if the activity showed it (one of an earlier test may still be there), or null. */
	static AlertDialog dialog(Activity activity) {
		Dialog shown = ShadowDialog.getLatestDialog();
		// Comparing the base context keeps a dialog left over from an earlier test's activity from
		// counting.
		return shown instanceof AlertDialog && ((ContextWrapper) shown.getContext()).getBaseContext() == activity ? (AlertDialog) shown : null;
	}

	static String dialogMessage(Activity activity) {
		AlertDialog dialog = dialog(activity);
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The player and the servers outlive a test's activity: this leaves them as a new run finds them. */
	static void reset() {
		// Destroying the last player started here ends its timers, which would fire in later tests.
		if (started != null && !started.get().isDestroyed()) {
			// This runs before the player is released.
			started.pause().stop().destroy();
		}
		started = null;
		player().release();
		StandInServer.stop();
	}
}
