package com.tellalio.starplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import app.contents.LicenseDatabase;
import app.data.SessionInfo;
import app.event.StringCipher;
import com.tellalio.starplayer.vlc.gui.video.ActivityVideoPlayer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;
import testsupport.Looping;

/**
 * The launcher (plain launch and external call) and the site list, against the stand-in server,
 * whose licence server always refuses. Behind the licence a test stores the site row itself and
 * runs the launcher's code that follows an accepted check.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * The licence is both the stored site's key and the key that action() encrypts the data with.
	 */
	static final String LICENSE = "TEST-LICENSE-0001";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A fixed device id, which SettingTest changes to act as a second device.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-one");
		StandInServer.start(folder.getRoot());
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	private void grantPermissions() throws Exception {
		// Grants every permission the manifest requests, so the launcher has nothing left to ask
		// for.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	private static Intent externalCall(String query) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("starplayer://launch?" + query));
	}

	static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String messageOf(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Idling the main looper runs whatever the click handler posted before the test checks the
	 * next state.
	 */
	static void press(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A site row stored as an earlier accepted licence check would have stored it. */
	static void storeSite(boolean enabled) {
		SessionInfo site = new SessionInfo();
		site.setLicenseKey(LICENSE);
		site.setUserId("user01");
		site.setServiceName("Stand-in academy");
		site.setEventUrl(StandInServer.EVENT_URL);
		site.setEnable(enabled);
		LicenseDatabase db = new LicenseDatabase(RuntimeEnvironment.getApplication());
		db.addLicenseAuthInfo(site);
		db.close();
	}

	@Test
	public void plainLaunchAsksForThePermissionsThenOpensTheSiteList() throws Exception {
		ActivityLoadManager launcher = Robolectric.buildActivity(ActivityLoadManager.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// The permission popup appears only after the looper has run for a while, so the clock is
		// advanced one second first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_btn_check).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
		assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());

		grantPermissions();
		// The new int[] is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
		// requested permission is reported as granted.
		launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = nextStarted();
		assertEquals(ActivitySiteList.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		// a new install has no site
		ActivitySiteList sites = Robolectric.buildActivity(ActivitySiteList.class, next).setup().get();
		// The site list is opened from the intent the launcher started.
		assertEquals(0, ((ListView) sites.findViewById(R.id.site_list)).getCount());
	}

	@Test
	public void externalCallRefusedByTheLicenceServerShowsTheRefusalThenTheSiteList() throws Exception {
		grantPermissions();
		ActivityLoadManager launcher = Robolectric.buildActivity(ActivityLoadManager.class,
				externalCall("license=" + LICENSE + "&user_id=user01&url=" + Uri.encode(StandInServer.CONTENT_URL + "contents-info/a.xml"))).setup().get();
		// The licence check is a network round trip, so the test polls until its alert appears.
		Looping.until(() -> latestAlert() != null);
		assertEquals(app.getString(R.string.msg_err_license), messageOf(latestAlert()));
		// The refused check was the first request, and it carried the licence as license_code.
		assertEquals(LICENSE, StandInServer.requests().get(0).params.get("license_code"));

		press(latestAlert());
		assertEquals(ActivitySiteList.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(launcher.isFinishing());
		// nothing past the check was asked for
		assertEquals(1, StandInServer.requests().size());
	}

	@Test
	public void externalCallWithoutLicenceGivesItsError() throws Exception {
		grantPermissions();
		// With no licence parameter the error is already showing after setup, with no polling and
		// no request.
		Robolectric.buildActivity(ActivityLoadManager.class, externalCall("user_id=user01")).setup();
		assertEquals(app.getString(R.string.msg_err_license_ext), messageOf(latestAlert()));
		press(latestAlert());
		assertEquals(ActivitySiteList.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(StandInServer.requests().isEmpty());
	}

	@Test
	public void offlineDataCallForALicenceNeverStoredGivesTheLicenceError() throws Exception {
		grantPermissions();
		// A null active network makes the launcher take its offline path.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(ActivityLoadManager.class, externalCall("license=" + LICENSE + "&user_id=user01&" + action("lecture", ""))).setup();
		Looping.until(() -> latestAlert() != null);
		assertEquals(app.getString(R.string.msg_err_license), messageOf(latestAlert()));
		press(latestAlert());
		assertEquals(ActivitySiteList.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(StandInServer.requests().isEmpty());
	}

	/**
	 * Runs the launcher's code that follows an accepted licence check (AuthLicenseHandler, result
	 * 0) for an external call; the launcher is not started, so its own check does not run.
	 */
	static void afterTheLicenceCheck(String query) throws Exception {
		ActivityLoadManager launcher = Robolectric.buildActivity(ActivityLoadManager.class,
				externalCall("license=" + LICENSE + "&user_id=user01&" + query)).get();
		// The method is private, so reflection is used; it receives the licence key that an
		// accepted check would pass.
		Method accepted = ActivityLoadManager.class.getDeclaredMethod("handleExternalCallData", String.class);
		accepted.setAccessible(true);
		accepted.invoke(launcher, LICENSE);
		ShadowLooper.idleMainLooper();
	}

	static String action(String type, String contents) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><axis-app><action-type>" + type
				+ "</action-type><user-id>user01</user-id>" + contents + "</axis-app>";
		// The action XML is encrypted with the licence as key and then URL-encoded into the data
		// parameter.
		return "data=" + Uri.encode(StringCipher.encrypt(xml, LICENSE));
	}

	private static final String LECTURE = "<content><id>c1</id><url>" + StandInServer.CONTENT_URL
			+ "c1.mp4</url><title>Lecture 1</title><category>Course</category></content>";

	@Test
	public void streamingBehindTheLicenceRegistersTheDeviceAndOpensThePlayer() throws Exception {
		// The stored row is disabled here, and this test expects the expiry warning that follows
		// the mobile-data question.
		storeSite(false);
		afterTheLicenceCheck(action("streaming", LECTURE));
		// on mobile data the launcher asks first
		assertEquals(app.getString(R.string.msg_warn_net_mobile_play), messageOf(latestAlert()));
		press(latestAlert());

		// the licence has expired: a warning, and OK still plays
		Looping.until(() -> app.getString(R.string.warn_title_expire_cp_license).equals(shadowOf(latestAlert()).getTitle().toString()));
		press(latestAlert());
		Intent player = nextStarted();
		assertEquals(ActivityVideoPlayer.class.getName(), player.getComponent().getClassName());

		// Events are recorded in order: begin_app first, then the device registration tagged with
		// the action's play type.
		List<Map<String, String>> events = StandInServer.events();
		assertEquals("begin_app", events.get(0).get("event"));
		assertEquals("register_device_id", events.get(1).get("event"));
		assertEquals("streaming", events.get(1).get("play_type"));
		// The registration is written back to the stored site row, not just held in memory.
		assertTrue(StarplayerApplication.fetchAuthInfo(LICENSE, "user01").isRegistered());
		assertEquals("c1", StarplayerApplication.getActionInfo().getContents().get(0).getId());
	}

	@Test
	public void downloadAndLectureBehindTheLicenceOpenTheirLists() throws Exception {
		storeSite(true);
		afterTheLicenceCheck(action("download", LECTURE));
		// The download list starts later, so the test peeks (without consuming) until an activity
		// is queued and then takes it.
		Looping.until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent downloads = nextStarted();
		assertEquals(ActivityDownloadList.class.getName(), downloads.getComponent().getClassName());
		assertTrue(downloads.getBooleanExtra("cp_selected", false));
		assertEquals("Lecture 1", StarplayerApplication.getActionInfo().getContents().get(0).getTitle());
		// the download list reads the action's contents from the site's database
		assertEquals("waiting", StarplayerApplication.getContentById("c1").getDownloadStatus());

		// A second call in the same test reuses the site stored above.
		afterTheLicenceCheck(action("lecture", ""));
		assertEquals(ActivityLectureList.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(LICENSE, StarplayerApplication.getAuthInfo().getLicenseKey());
	}

	@Test
	public void newerVersionAsksToUpdate() throws Exception {
		storeSite(true);
		afterTheLicenceCheck("version=99.0.0&" + action("lecture", ""));
		assertTrue(messageOf(latestAlert()).contains("99.0.0"));
		press(latestAlert());
		// OK on the update question opens the market page for this package.
		assertEquals(Uri.parse("market://details?id=com.tellalio.starplayer"), nextStarted().getData());

		// a version of two parts has revision 0
		afterTheLicenceCheck("version=1.1&" + action("lecture", ""));
		assertTrue(messageOf(latestAlert()).contains("1.1"));
	}

	@Test
	public void siteListOpensTheChosenSite() throws Exception {
		grantPermissions();
		storeSite(true);
		ActivitySiteList sites = Robolectric.buildActivity(ActivitySiteList.class).setup().get();
		ListView list = (ListView) sites.findViewById(R.id.site_list);
		assertEquals(1, list.getCount());
		// Clicking the row's own view stands in for tapping the first site.
		list.getAdapter().getView(0, null, list).performClick();
		ShadowLooper.idleMainLooper();

		Intent lectures = nextStarted();
		assertEquals(ActivityLectureList.class.getName(), lectures.getComponent().getClassName());
		assertTrue(lectures.getBooleanExtra("cp_selected", false));
		assertEquals("Stand-in academy", StarplayerApplication.getAuthInfo().getServiceName());
		assertTrue(sites.isFinishing());
	}
}
