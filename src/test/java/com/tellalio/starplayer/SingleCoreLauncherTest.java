/*
 * Tests the launcher's choice between a content's SD and normal version on a device with one
 * processor, reusing LauncherTest's helpers. Each test stores an enabled site, runs the launcher's
 * accepted-licence path with a streaming action whose content has an SD URL, an SD title and an
 * option value, and answers the mobile-data question. Option 2 is expected to ask first, while
 * option 1 starts the player at once. In both cases the player must receive the SD URL and the SD
 * title.
 */
package com.tellalio.starplayer;

import static com.tellalio.starplayer.LauncherTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.tellalio.starplayer.vlc.gui.video.ActivityVideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import testsupport.Looping;

/**
 * The launcher's SD choice on a single-core device: run by the pom's own surefire execution, whose
 * JVM has -XX:ActiveProcessorCount=1 (the default execution leaves this class out).
 */
@RunWith(RobolectricTestRunner.class)
public class SingleCoreLauncherTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-one");
		StandInServer.start(folder.getRoot());
		// The site is stored enabled, so no expiry warning comes between the questions and the
		// player.
		storeSite(true);
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	private static String streamingWithSd(String option) {
		return action("streaming", "<content><id>c1</id><url>" + StandInServer.CONTENT_URL + "c1.mp4</url><title>Lecture 1</title>"
				+ "<url-sd>" + StandInServer.CONTENT_URL + "c1-sd.mp4</url-sd><title-sd>Lecture 1 SD</title-sd><option>" + option
				+ "</option><category>Course</category></content>");
	}

	/** Passes the mobile-data question; the launcher then registers the device and takes the SD choice. */
	private Intent afterTheMobileDataQuestion(String option) throws Exception {
		afterTheLicenceCheck(streamingWithSd(option));
		press(latestAlert());
		// The wait ends on whichever comes first: a started player, or the SD question dialog.
		Looping.until(() -> shadowOf(app).peekNextStartedActivity() != null || app.getString(R.string.msg_title_sd_content_play).equals(messageOf(latestAlert())));
		// When only the dialog appeared, nothing has been started and the result is null.
		return shadowOf(app).getNextStartedActivity();
	}

	private static void assertPlaysTheSdVersion(Intent player) {
		assertEquals(ActivityVideoPlayer.class.getName(), player.getComponent().getClassName());
		// The player gets the SD URL and SD title through its itemLocation and itemTitle extras.
		assertEquals(StandInServer.CONTENT_URL + "c1-sd.mp4", player.getStringExtra("itemLocation"));
		assertEquals("Lecture 1 SD", player.getStringExtra("itemTitle"));
	}

	@Test
	public void optionTwoAsksThenPlaysTheSdVersion() throws Exception {
		// Null here means the SD question was shown; pressing OK on it starts the player.
		assertNull(afterTheMobileDataQuestion("2"));
		press(latestAlert());
		assertPlaysTheSdVersion(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void optionOnePlaysTheSdVersionStraightAway() throws Exception {
		assertPlaysTheSdVersion(afterTheMobileDataQuestion("1"));
	}
}
