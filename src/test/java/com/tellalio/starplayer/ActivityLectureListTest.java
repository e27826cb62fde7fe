/*
 * Drives ActivityLectureList under Robolectric, with StandInServer serving files from a temporary
 * folder. setUp stores and selects the site through LauncherTest.storeSite and makes three
 * finished lectures with lecture(): c10 and c2 in Math and c3 in Science. start() idles the main
 * looper so the list is built before tests read titles, rows, dialogs, started intents or the
 * server's events. Entering with the cp_selected extra makes the activity contact the event
 * server, so tests first put control files (push.xml, refunds.txt, reset.txt, limit-function.xml)
 * into the folder for the server to read.
 */
package com.tellalio.starplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.contents.ContentsDatabase;
import app.contents.ContentsUsageDb;
import app.contents.LicenseDatabase;
import app.contents.PushEventDb;
import app.data.PushInfo;
import app.event.ActionInfoParser;
import app.lecture.LectureItem;
import com.tellalio.starplayer.vlc.gui.video.ActivityVideoPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import testsupport.Looping;

/**
 * The lecture list from its start, behind the licence: the test stores the site row (as an earlier
 * accepted licence check would have) and selects it, and makes the downloaded lectures itself,
 * files under the site's contents folder and rows through ContentsDatabase.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLectureListTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The same licence as LauncherTest, so the row storeSite writes is the one these databases
	 * open.
	 */
	private static final String LICENSE = LauncherTest.LICENSE;
	private Context context;
	/**
	 * Every lecture of the site lives under this one path, and each lecture() call sets it.
	 */
	private String contentsPath;

	@Before
	public void selectStoredSiteWithLectures() throws Exception {
		context = StarplayerApplication.getAppContext();
		// The device starts as "device-one"; the registration test later switches to "device-two"
		// to act as a second device.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-one");
		StandInServer.start(folder.getRoot());
		LauncherTest.storeSite(true);
		StarplayerApplication.setAuthInfo(StarplayerApplication.getSites().get(0));

		// Titles sort in number order, so "Lecture 2" is listed before "Lecture 10" although plain
		// string order puts "Lecture 10" first.
		lecture("c10", "Lecture 10", "Math", "2.con", null);
		lecture("c2", "Lecture 2", "Math", "1.con", null);
		lecture("c3", "Waves", "Science", "3.mp3", null);
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	/** A downloaded lecture: its row, done, and its file under the category's folder. */
	private File lecture(String id, String title, String category, String fileName, String limitDate) throws Exception {
		ContentsDatabase db = new ContentsDatabase(context, LICENSE, "user01");
		// The limit-date element is added only when a date is given.
		db.saveBatch(new ActionInfoParser().parseActionXml("<axis-app><action-type>download</action-type><user-id>user01</user-id>"
				+ "<content><id>" + id + "</id><url>" + StandInServer.CONTENT_URL + id + ".mp4</url><title>" + title + "</title>"
				+ "<category>" + category + "</category>" + (limitDate == null ? "" : "<limit-date>" + limitDate + "</limit-date>")
				+ "</content></axis-app>", "http://academy.example", null));
		File file = new File(db.getContentsPath() + "/" + category + "/" + fileName);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		// The path and done status are set directly, so the row looks downloaded without any
		// download.
		db.setContentPath(id, file.getPath());
		db.setDownloadStatus(id, "done");
		contentsPath = db.getContentsPath();
		db.close();
		return file;
	}

	private ActivityLectureList start(Intent intent) {
		ActivityController<ActivityLectureList> controller = Robolectric.buildActivity(ActivityLectureList.class,
				intent == null ? new Intent(context, ActivityLectureList.class) : intent);
		ActivityLectureList activity = controller.setup().get();
		// Idling runs the work the activity posted while starting, so the list is filled when
		// start returns.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static List<String> titles(ActivityLectureList activity) {
		ListView list = (ListView) activity.findViewById(R.id.lecture_list);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is a LectureItem, and folders are listed the same way with their
			// name as title.
			titles.add(((LectureItem) list.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	/** The row as the list shows it, with the listeners the adapter gives it. */
	private static View row(ActivityLectureList activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.lecture_list);
		return list.getAdapter().getView(position, null, list);
	}

	private static void tap(ActivityLectureList activity, int position) {
		row(activity, position).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(ActivityLectureList activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void foldersOpenAndGoBackUp() {
		ContentsDatabase contents = new ContentsDatabase(context, LICENSE, "user01");
		// 120000 ms and 2500000 bytes give the "02:00" and "2.5MB" in the row text.
		contents.setTotalTime("c2", 120000L);
		contents.setTotalSize("c2", 2500000L);
		contents.close();
		ContentsUsageDb usage = new ContentsUsageDb(context, "user01", LICENSE);
		// The row text uses the second value, 60000 of 120000 = 50% (01:00), while the progress
		// bar uses the first, 30000 / 120000 = 25.
		usage.saveRecentPlay("user01", "c2", "download", 30000L, 60000L);
		usage.closeDatabase();
		ActivityLectureList activity = start(null);
		assertEquals(List.of("Math", "Science"), titles(activity));
		assertEquals("Lectures", text(activity, R.id.lecture_list_title));
		View math = row(activity, 0);
		assertEquals("0 folders, 2 files", ((TextView) math.findViewById(R.id.lecture_list_item_text_sub_1)).getText().toString());

		tap(activity, 0);
		assertEquals("Math", text(activity, R.id.lecture_list_title));
		assertEquals(List.of("Lecture 2", "Lecture 10"), titles(activity));
		View lecture2 = row(activity, 0);
		assertEquals("Played 01:00 of 02:00 (50%), 2.5MB", ((TextView) lecture2.findViewById(R.id.lecture_list_item_text_sub_1)).getText().toString());
		assertEquals(25, ((ProgressBar) lecture2.findViewById(R.id.lecture_list_item_last_position_progress)).getProgress());

		activity.findViewById(R.id.lecture_list_btn_back).performClick();
		assertEquals(List.of("Math", "Science"), titles(activity));
		activity.onBackPressed();
		// Back at the top folder leaves the list and starts ActivitySiteList.
		assertEquals(ActivitySiteList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** A device with a second storage (an SD card) mounted at sdCard beside the primary one. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ShadowTwoStorages extends ShadowContextImpl {
		static File sdCard;

		@Implementation
		@Override
		protected File[] getExternalFilesDirs(String type) {
			// The primary storage stays first and the card is second.
			return new File[] { super.getExternalFilesDirs(type)[0], sdCard };
		}
	}

	@Test
	@Config(shadows = ShadowTwoStorages.class)
	public void withTwoStoragesTheTitleNamesTheChosenOneAndListsItsLectures() throws Exception {
		ShadowTwoStorages.sdCard = folder.newFolder("sdcard");
		// The card is chosen before lecture() runs, so c5 is filed under the card, and only its
		// folder is listed.
		app.event.AppSettings.setStoragePath(context, ShadowTwoStorages.sdCard.getAbsolutePath());
		lecture("c5", "On the card", "Card", "5.con", null);
		ActivityLectureList activity = start(null);
		assertEquals(List.of("Card"), titles(activity));
		assertEquals("Lectures", text(activity, R.id.lecture_list_title));
		assertEquals(" |SD card|", text(activity, R.id.lecture_list_title_storage));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lecture_list_title_storage).getVisibility());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aLecturePlaysWithTheOnesAfterItAndTheListReturnsToItsFolder() throws Exception {
		// The device is marked registered locally, without contacting the server.
		StarplayerApplication.setDeviceRegistered(true);
		ActivityLectureList activity = start(null);
		tap(activity, 0);
		// The first tap opens Math and the second plays its first lecture, Lecture 2.
		tap(activity, 0);

		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityVideoPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(contentsPath + "/Math/1.con")).toString(), player.getStringExtra("itemLocation"));
		assertEquals("[Math] Lecture 2", player.getStringExtra("itemTitle"));
		// The play list is a static field read by reflection; it holds 2 items, Lecture 2 and
		// Lecture 10 after it.
		java.lang.reflect.Field playList = ActivityVideoPlayer.class.getDeclaredField("playList");
		playList.setAccessible(true);
		assertEquals(2, ((List<app.data.ContentInfo>) playList.get(null)).size());
		assertTrue(activity.isFinishing());

		// the player hands the path stack back when it opens the list again
		ActivityLectureList back = start(null);
		assertEquals("Math", text(back, R.id.lecture_list_title));
		assertEquals(List.of("Lecture 2", "Lecture 10"), titles(back));
	}

	@Test
	public void aLectureWhoseLimitDateHasPassedIsNotPlayed() throws Exception {
		// The History folder sorts first, so the two taps open it and try to play this expired
		// lecture.
		lecture("c4", "Old lecture", "History", "4.con", "20200101000000");
		StarplayerApplication.setDeviceRegistered(true);
		ActivityLectureList activity = start(null);
		tap(activity, 0);
		tap(activity, 0);

		assertNull(shadowOf(activity).getNextStartedActivity());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Viewing period", shadowOf(alert).getTitle().toString());
		// The stored yyyyMMddHHmmss date is shown as "2020-01-01 00:00:00".
		assertTrue(shadowOf(alert).getMessage().toString().contains("2020-01-01 00:00:00"));
	}

	private ActivityLectureList enterFromSiteList() {
		return start(new Intent(context, ActivityLectureList.class).putExtra("cp_selected", true));
	}

	private static long sent(String event) {
		return StandInServer.events().stream().filter(e -> event.equals(e.get("event"))).count();
	}

	/** Entering from the site list registers the device at the event server. */
	private ActivityLectureList enterRegistered() throws Exception {
		ActivityLectureList activity = enterFromSiteList();
		// Registration happens in the background after entering, so this waits until the selected
		// site reports it.
		Looping.until(() -> StarplayerApplication.getAuthInfo().isRegistered());
		return activity;
	}

	/** The alert with this title, once it shows. */
	private static AlertDialog alert(String title) throws Exception {
		// String.valueOf turns a missing title into "null", so a dialog without a title never
		// matches.
		Looping.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void checkedLecturesAreDeletedAfterTheServerAnswers() throws Exception {
		File lecture2 = new File(contentsPath + "/Math/1.con");
		ActivityLectureList activity = enterRegistered();
		// Opens Math, whose first row is Lecture 2.
		tap(activity, 0);
		View delete = activity.findViewById(R.id.lecture_list_btn_delete);
		activity.findViewById(R.id.lecture_list_btn_edit).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lecture_list_btn_done).getVisibility());
		assertEquals(View.VISIBLE, ((CheckBox) row(activity, 0).findViewById(R.id.lecture_list_item_checkbox)).getVisibility());
		activity.findViewById(R.id.lecture_list_btn_select_all).performClick();
		assertTrue(delete.isEnabled());
		// A second tap on Select all unchecks everything and disables Delete again.
		activity.findViewById(R.id.lecture_list_btn_select_all).performClick();
		assertFalse(delete.isEnabled());

		// In edit mode a row tap checks the row instead of playing it.
		tap(activity, 0);
		assertTrue(delete.isEnabled());
		delete.performClick();
		// Deleting ends edit mode at once, while the file goes only once the server answers, hence
		// the wait.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lecture_list_btn_edit).getVisibility());
		Looping.until(() -> !lecture2.exists());
		assertNull(StarplayerApplication.getContentById("c2"));
		assertNotNull(StarplayerApplication.getContentById("c10"));
		assertEquals(List.of("Lecture 10"), titles(activity));
		Map<String, String> sent = StandInServer.events().get(StandInServer.events().size() - 1);
		assertEquals("delete_content", sent.get("event"));
		assertEquals("c2", sent.get("content_id"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void enteringASiteRegistersTheDeviceOrShowsTheRefusal() throws Exception {
		// The server hands this limit data to the app, and its max-speedrate of 2.0 ends up in
		// LicenseDatabase as 2f.
		Files.write(new File(folder.getRoot(), "limit-function.xml").toPath(),
				"<force-baseplayer>0</force-baseplayer><max-speedrate>2.0</max-speedrate><hidden-speedrate>0</hidden-speedrate>".getBytes());
		File logo = new File(folder.getRoot(), "logo.png");
		// The path is relative to the working directory the tests run in, and the logo is given to
		// the site as its launcher image.
		Files.copy(new File("src/main/res/drawable/site_default_icon.png").toPath(), logo.toPath());
		StarplayerApplication.getAuthInfo().setLauncherImagePath(logo.getPath());
		ActivityLectureList activity = enterFromSiteList();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.site_loading).getVisibility());
		Looping.until(() -> StarplayerApplication.fetchAuthInfo(LICENSE, "user01").isRegistered());
		assertEquals(1, sent("begin_app"));
		assertEquals(2f, (Float) new LicenseDatabase(context).getFunctionLimitData(LICENSE, "user01")
				.get(app.contents.LicenseSql.COLUMN_NAME_MAX_SPEEDRATE), 0f);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(View.GONE, activity.findViewById(R.id.site_loading).getVisibility());

		// another device takes the user's one place at the server
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-two");
		// Entering again with a new ANDROID_ID presents a second device for the same user.
		enterFromSiteList();
		AlertDialog alert = alert("Device registration");
		assertEquals("another device is registered for this user", shadowOf(alert).getMessage().toString());
		assertFalse(StarplayerApplication.getAuthInfo().isRegistered());
	}

	@Test
	public void aDeviceTheSiteResetLosesItsLectures() throws Exception {
		// The file names this device's hashed id, so the server answers this entry with the reset.
		Files.write(new File(folder.getRoot(), "reset.txt").toPath(),
				util.TimeFormat.getHashedAndroidId().getBytes());
		StarplayerApplication.setDeviceRegistered(true);
		ActivityLectureList activity = enterFromSiteList();
		alert("Device unregistered");
		assertFalse(StarplayerApplication.getAuthInfo().isRegistered());
		// The site's lectures, their files and their category folders are all gone.
		assertNull(StarplayerApplication.getAllContents());
		assertFalse(new File(contentsPath + "/Math/1.con").exists());
		// the wiped site's folders go too
		assertEquals(List.of(), titles(activity));
		assertFalse(new File(contentsPath + "/Math").exists());
	}

	/** The latest push popup shown, or null. */
	private static Dialog popup() {
		Dialog latest = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The last shown dialog that has a popupText view wins, so earlier popups are passed
			// over.
			latest = dialog.findViewById(R.id.popupText) != null ? dialog : latest;
		}
		return latest;
	}

	@Test
	public void aPushNoticeIsShownUntilSkippedAndAgainAfterItsPeriod() throws Exception {
		Files.write(new File(folder.getRoot(), "push.xml").toPath(),
				"<message>New lectures are up</message><push_id>7</push_id><type>notice</type>".getBytes());
		enterFromSiteList();
		Looping.until(() -> popup() != null && popup().isShowing());
		Dialog dialog = popup();
		assertEquals("New lectures are up", ((TextView) dialog.findViewById(R.id.popupText)).getText().toString());
		((CheckBox) dialog.findViewById(R.id.skip)).setChecked(true);
		// Pressing OK with skip checked stores the push with skip flag "1".
		dialog.findViewById(R.id.ok).performClick();
		assertFalse(dialog.isShowing());
		PushEventDb db = new PushEventDb(context);
		PushInfo kept = db.getPushInfo(LICENSE, "7");
		assertEquals("1", kept.getSkipFlag());

		enterFromSiteList();
		// Two register_device_id events show the second entry's requests went through; the latest
		// popup is still the old dialog, so no new one appeared.
		Looping.until(() -> sent("register_device_id") == 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(dialog, popup());

		// 31 days later the kept notice is dropped, and the next entry shows it again
		db.removePush(LICENSE, "7");
		// The kept push is put back with an access date 31 days old.
		kept.setPushAccessDate(daysAgo(31));
		db.addPushInfo(kept);
		enterFromSiteList();
		// This entry only removes the expired row, and the following entry shows the notice as a
		// new dialog.
		Looping.until(() -> db.getPushInfo(LICENSE, "7") == null);
		enterFromSiteList();
		Looping.until(() -> popup() != dialog && popup().isShowing());
		db.close();
	}

	private static String daysAgo(int days) {
		return new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.getDefault())
				.format(new java.util.Date(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000));
	}

	@Test
	public void aPushLinkOpensThePushedPageAndASkippedOneReturnsAfterItsPeriod() throws Exception {
		Files.write(new File(folder.getRoot(), "push.xml").toPath(),
				"<message>See the timetable</message><push_id>8</push_id><type>link</type><url>http://academy.example/t</url>".getBytes());
		PushEventDb db = new PushEventDb(context);
		PushInfo skipped = new PushInfo();
		skipped.setLicenseKey(LICENSE);
		skipped.setPushId("8");
		skipped.setType("link");
		skipped.setSkipFlag("1");
		// A skipped link aged 31 days is in place before the first entry.
		skipped.setPushAccessDate(daysAgo(31));
		db.addPushInfo(skipped);
		enterFromSiteList();
		// The first entry drops the aged row and shows no popup; only the second entry shows the
		// link.
		Looping.until(() -> db.getPushInfo(LICENSE, "8") == null);
		assertNull(popup());

		ActivityLectureList activity = enterFromSiteList();
		Looping.until(() -> popup() != null && popup().isShowing());
		popup().findViewById(R.id.ok).performClick();

		Intent pushed = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityPushEvent.class.getName(), pushed.getComponent().getClassName());
		assertEquals("http://academy.example/t", pushed.getStringExtra("PUSH_URL"));
		ActivityPushEvent page = Robolectric.buildActivity(ActivityPushEvent.class, pushed).setup().get();
		assertEquals("http://academy.example/t", shadowOf((WebView) page.findViewById(R.id.push_event_web)).getLastLoadedUrl());
		// Pressing OK without skip leaves the push stored with skip flag "0".
		assertEquals("0", db.getPushInfo(LICENSE, "8").getSkipFlag());
		db.close();
	}

	@Test
	public void aLectureTheSiteRefundedStopsInThePlayerAndTheListDeletesIt() throws Exception {
		// The line gives the lecture id, then the text of the refund alert.
		Files.write(new File(folder.getRoot(), "refunds.txt").toPath(), "c2 This lecture was refunded.".getBytes());
		ActivityLectureList activity = enterRegistered();
		tap(activity, 0);
		// Opens Math and plays Lecture 2, the refunded lecture.
		tap(activity, 0);
		ActivityController<ActivityVideoPlayer> player = Robolectric.buildActivity(ActivityVideoPlayer.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		// The player stops on its own and starts the lecture list again with the refund in its
		// intent.
		Looping.until(() -> player.get().isFinishing());
		Intent refund = shadowOf(player.get()).getNextStartedActivity();
		player.pause().stop().destroy();
		assertEquals(ActivityLectureList.class.getName(), refund.getComponent().getClassName());

		start(refund);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This lecture was refunded.", shadowOf(alert).getMessage().toString());
		// Only after OK is pressed does the list delete the lecture, remove its file and send
		// delete_content.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Looping.until(() -> StarplayerApplication.getContentById("c2") == null);
		assertFalse(new File(contentsPath + "/Math/1.con").exists());
		assertEquals("delete_content", StandInServer.events().get(StandInServer.events().size() - 1).get("event"));
	}
}
