/*
 * Drives ActivityDownloadList under Robolectric against StandInServer, which serves the files each
 * test writes into a temporary folder and records the requests and events it receives. setUp
 * stores and selects one site. Each test queues lectures by handing a download action to
 * StarplayerApplication, may register the device, then opens the activity and taps the row
 * buttons. It then waits with Looping.until until ContentsDatabase rows, files on disk and the
 * server's logs reach the expected state. The order of queuing, registering and opening decides
 * what the server accepts, so tests that expect a refusal leave out registerDevice.
 */
package com.tellalio.starplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.contents.ContentsDatabase;
import app.data.ContentInfo;
import app.data.SessionInfo;
import app.event.ActionInfoParser;
import app.event.AppEventCtrl;
import app.event.AppSettings;
import app.lecture.PlaybackProgress;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import testsupport.Looping;

/**
 * The download list behind the licence: the site row is stored and selected by the test, as an
 * earlier accepted licence check would have left it, and the queue is a download action handed on
 * as the launcher hands it; the lectures are files the test writes into the stand-in content host.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityDownloadListTest {
	/**
	 * A new folder for each test; its root is both the server's file root and where lectureFile
	 * writes.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Context context;
	private ActivityController<ActivityDownloadList> controller;
	private ActivityDownloadList activity;

	@Before
	public void selectStoredSite() throws Exception {
		context = StarplayerApplication.getAppContext();
		// A fixed ANDROID_ID makes every run present the same device to the server and to the
		// stored-file encoding.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// The server is started before anything is queued or opened, because content() and the
		// site's event URL point at it.
		StandInServer.start(folder.getRoot());
		SessionInfo site = new SessionInfo();
		// The key and user here match contents(), so the database the helpers read is the one the
		// activity writes.
		site.setLicenseKey("LIC-A");
		site.setUserId("user01");
		site.setEventUrl(StandInServer.EVENT_URL);
		site.setEnable(true);
		StarplayerApplication.setAuthInfo(site);
	}

	@After
	public void stopServer() {
		// Stopping after each test lets the next one start the server on its own fresh folder.
		StandInServer.stop();
	}

	/**
	 * Each call opens a new ContentsDatabase that the caller has to close.
	 */
	private ContentsDatabase contents() {
		return new ContentsDatabase(context, "LIC-A", "user01");
	}

	/** Writes a lecture file of the given size into the content host. */
	private byte[] lectureFile(String id, int size) throws Exception {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			// The bytes depend on the index and the id's hash, so two lectures differ at each
			// position; the cast keeps only the low eight bits.
			data[i] = (byte) (i * 7 + id.hashCode());
		}
		Files.write(new File(folder.getRoot(), id + ".mp4").toPath(), data);
		return data;
	}

	private static String content(String id, String category) {
		// The lecture and its caption point to <id>.mp4 and <id>.smi on the content host; only the
		// .mp4 is written, but a request for the .smi still shows up in requestsFor.
		return "<content><id>" + id + "</id><url>" + StandInServer.CONTENT_URL + id + ".mp4</url><title>Lecture " + id + "</title>"
				+ "<category>" + category + "</category><cc>" + StandInServer.CONTENT_URL + id + ".smi</cc></content>";
	}

	/** Hands a download action on as the launcher does once the licence and begin_app are through. */
	private static void handOn(String body) {
		// The user id in the action has to match the site selected in setUp for the lectures to
		// land in its database.
		StarplayerApplication.setActionInfo(new ActionInfoParser().parseActionXml("<axis-app><action-type>download</action-type>"
				+ "<user-id>user01</user-id>" + body + "</axis-app>", "http://academy.example", null));
	}

	/** A lecture file of the given size in the content host, queued by a download action. */
	private byte[] queue(String id, String category, int size) throws Exception {
		// The file is written before the action is handed on, so the size probe the activity makes
		// finds it.
		byte[] data = lectureFile(id, size);
		handOn(content(id, category));
		return data;
	}

	/**
	 * Returns null once the row is deleted, which the refusal tests wait for.
	 */
	private ContentInfo stored(String id) {
		ContentsDatabase db = contents();
		ContentInfo info = db.getContent(id);
		db.close();
		return info;
	}

	private void registerDevice() throws Exception {
		// The list is final so the anonymous Handler can add to it; the reply code is collected
		// but never checked, so this only waits for an answer.
		final List<Integer> replies = new ArrayList<Integer>();
		new AppEventCtrl(context).registDeviceId(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				replies.add(msg.what);
			}
		}, "download", null);
		Looping.until(() -> !replies.isEmpty());
	}

	private void open() {
		// setup() runs the activity through create, start and resume in one call.
		controller = Robolectric.buildActivity(ActivityDownloadList.class).setup();
		activity = controller.get();
	}

	/**
	 * Building the row with no convertView gives a fresh view carrying the listeners the adapter
	 * sets now, so clicks on it act on the current list.
	 */
	private View row(int position) {
		ListView list = (ListView) activity.findViewById(R.id.download_list);
		return list.getAdapter().getView(position, null, list);
	}

	private static List<String> eventNames() {
		List<String> names = new ArrayList<String>();
		// Names come back in the order the server received the events.
		for (Map<String, String> event : StandInServer.events()) {
			names.add(event.get("event"));
		}
		return names;
	}

	private static List<StandInServer.Request> requestsFor(String path) {
		List<StandInServer.Request> found = new ArrayList<StandInServer.Request>();
		for (StandInServer.Request request : StandInServer.requests()) {
			if (request.path.equals(path)) {
				found.add(request);
			}
		}
		return found;
	}

	private static String lastRange(String path) {
		List<StandInServer.Request> found = requestsFor(path);
		// Gives the range header of the latest request for the path, or null when there was none.
		return found.isEmpty() ? null : found.get(found.size() - 1).headers.get("range");
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void aDownloadActionFromTheLauncherIsListedWithItsFolderThumbnailAndUnknownSizesProbed() throws Exception {
		// No total size is stored for either lecture, so the activity has to probe the host for
		// 5000 and 7000.
		lectureFile("c1", 5000);
		lectureFile("c2", 7000);
		Files.write(new File(folder.getRoot(), "physics.png").toPath(), new byte[] { 1, 2, 3 });
		handOn(content("c1", "Math") + content("c2", "Physics") + "<folders><category path=\"Physics\" thumbnail=\""
				+ StandInServer.CONTENT_URL + "physics.png\"/></folders>");
		// The cp_selected extra opens the list as it is opened after a site is chosen.
		controller = Robolectric.buildActivity(ActivityDownloadList.class,
				new Intent(context, ActivityDownloadList.class).putExtra("cp_selected", true)).setup();
		activity = controller.get();
		Looping.until(() -> stored("c1").getSizeTotal() == 5000 && stored("c2").getSizeTotal() == 7000);
		// The sizes reach the database on background work, so the main looper is idled to let the
		// rows refresh.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, ((ListView) activity.findViewById(R.id.download_list)).getAdapter().getCount());
		View second = row(1);
		assertEquals("Lecture c2", ((TextView) second.findViewById(R.id.download_list_item_text)).getText().toString());
		// The category shows on the row's second line inside brackets.
		assertEquals("[Physics]", ((TextView) second.findViewById(R.id.download_list_item_text_sub)).getText().toString());
		assertEquals(PlaybackProgress.formatSize(7000), ((TextView) second.findViewById(R.id.download_list_item_size_text_total)).getText().toString());
		assertEquals(View.VISIBLE, second.findViewById(R.id.download_list_item_btn_download).getVisibility());
		ContentsDatabase db = contents();
		File thumbnail = new File(db.getCategoryInfo("Physics").getThumbnailPath());
		db.close();
		// The category's thumbnail is fetched into the path stored in its category row; it is
		// complete at the three bytes written above.
		Looping.until(() -> thumbnail.length() == 3);
	}

	@Test
	public void downloadAsksOnMobileDataFilesTheLectureAndGoesOnAfterHome() throws Exception {
		byte[] plain = queue("c1", "Math/Algebra", 300000);
		byte[] drm = queue("c2", "Math", 200000);
		System.arraycopy("AxDRM".getBytes("US-ASCII"), 0, drm, 0, 5);
		drm[26] = 0;
		Files.write(new File(folder.getRoot(), "c2.mp4").toPath(), drm);
		// Registering before the activity opens lets the server accept both download_begin_content
		// events.
		registerDevice();
		open();
		Looping.until(() -> stored("c1").getSizeTotal() > 0 && stored("c2").getSizeTotal() > 0);

		List<AlertDialog> warnings = new ArrayList<AlertDialog>();
		// The mobile-data setting is left at its default here, so each tap raises a warning; both
		// rows are tapped before either warning is confirmed.
		for (int position = 0; position < 2; position++) {
			row(position).findViewById(R.id.download_list_item_btn_download).performClick();
			warnings.add(dialog());
		}
		for (AlertDialog warning : warnings) {
			assertEquals(context.getString(R.string.msg_warn_net_mobile_download), message(warning));
			warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// After confirming, userLeaving, pause and stop act out pressing Home, and the wait shows
		// the downloads go on in the background.
		shadowOf(Looper.getMainLooper()).idle();
		controller.userLeaving();
		controller.pause().stop();
		// Five events means register plus a begin and an end for each lecture, and the .smi
		// request shows the caption was fetched too.
		Looping.until(() -> stored("c2").getFilePath().startsWith(contents().getContentsPath())
				&& eventNames().size() == 5 && !requestsFor("/c2.smi").isEmpty());

		assertEquals(List.of("register_device_id", "download_begin_content", "download_content",
				"download_begin_content", "download_content"), eventNames());
		ContentInfo first = stored("c1");
		assertEquals("done", first.getDownloadStatus());
		// A finished file goes under the contents path, then the category path split into folders,
		// then a numeric name ending in .con, for example Math/Algebra/<digits>.con.
		assertTrue(first.getFilePath().matches(contents().getContentsPath() + "/Math/Algebra/\\d+\\.con"));
		byte[] kept = Files.readAllBytes(new File(first.getFilePath()).toPath());
		// the first 100 bytes of a plain file are kept encrypted with the device id
		assertEquals(plain.length, kept.length);
		assertArrayEquals(Arrays.copyOfRange(plain, 100, plain.length), Arrays.copyOfRange(kept, 100, kept.length));
		assertFalse(Arrays.equals(Arrays.copyOf(plain, 100), Arrays.copyOf(kept, 100)));
		assertArrayEquals(drm, Files.readAllBytes(new File(stored("c2").getFilePath()).toPath()));
		assertTrue(stored("c2").getFilePath().matches(contents().getContentsPath() + "/Math/\\d+\\.con"));
		// Finished lectures drop out of the list, so it ends empty.
		assertEquals(0, ((ListView) activity.findViewById(R.id.download_list)).getAdapter().getCount());

		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(notifications.getNotificationChannel("download"));
		// One notification sums up both finished downloads, with the count 2 before the message
		// text.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertEquals("2" + context.getString(R.string.msg_download_num),
				shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
	}

	/** A large sparse lecture, so that its download is still running when it is cancelled. */
	private long largeLecture() throws Exception {
		// queue() writes a one-byte file, and setLength then stretches it to 256L << 20 =
		// 268435456 bytes without writing the data; the long shift keeps the total out of int
		// arithmetic.
		queue("c1", "Math", 1);
		long total = 256L << 20;
		try (RandomAccessFile source = new RandomAccessFile(new File(folder.getRoot(), "c1.mp4"), "rw")) {
			source.setLength(total);
		}
		// The tests that turn this setting on tap Download and start at once, with no mobile-data
		// warning.
		AppSettings.setLimitNetMobile(context, true);
		registerDevice();
		return total;
	}

	@Test
	public void cancelKeepsThePartialSizeAndResumeContinuesFromIt() throws Exception {
		long total = largeLecture();
		open();
		Looping.until(() -> stored("c1").getSizeTotal() == total);
		// The file path is known before the download starts, and that file is where the partial
		// data grows.
		File partial = new File(stored("c1").getFilePath());

		row(0).findViewById(R.id.download_list_item_btn_download).performClick();
		Looping.until(() -> partial.length() > 0);
		row(0).findViewById(R.id.download_list_item_btn_cancel).performClick();
		// After cancel, the stored downloaded size has to equal the partial file's length, which
		// is what resume starts from.
		Looping.until(() -> stored("c1").getSizeDownload() > 0 && stored("c1").getSizeDownload() == partial.length());
		long kept = partial.length();
		assertTrue(kept < total);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.download_list_item_btn_download).getVisibility());

		row(0).findViewById(R.id.download_list_item_btn_download).performClick();
		// Resume asks for the rest by range; with kept = 1048576 the expected header is
		// "bytes=1048576-268435456", ending at the total itself.
		Looping.until(() -> ("bytes=" + kept + "-" + total).equals(lastRange("/c1.mp4")) && partial.length() > kept);
		row(0).findViewById(R.id.download_list_item_btn_cancel).performClick();
		// The second cancel stores a larger size, which shows the resumed bytes were appended to
		// the same file.
		Looping.until(() -> stored("c1").getSizeDownload() > kept && stored("c1").getSizeDownload() == partial.length());
	}

	@Test
	public void afterHomeAndBackLeavingTheScreenCancelsTheDownloadAgain() throws Exception {
		long total = largeLecture();
		open();
		// Home then back happens before any download, so the later pause is leaving the screen
		// after a return.
		controller.userLeaving();
		controller.pause().stop().restart().resume();
		Looping.until(() -> stored("c1").getSizeTotal() == total);
		File partial = new File(stored("c1").getFilePath());

		row(0).findViewById(R.id.download_list_item_btn_download).performClick();
		Looping.until(() -> partial.length() > 0);
		// Pausing alone, without Home, cancels the running download and keeps what was written.
		controller.pause();
		Looping.until(() -> stored("c1").getSizeDownload() > 0 && stored("c1").getSizeDownload() == partial.length());
		assertTrue(partial.length() < total);
	}

	@Test
	public void aRefusedEndStillStartsTheNextQueuedDownload() throws Exception {
		// a large first lecture, so that its download is still running when the site refunds it
		queue("c1", "Math", 32 << 20);
		queue("c2", "Math", 3000);
		AppSettings.setLimitNetMobile(context, true);
		registerDevice();
		open();
		Looping.until(() -> stored("c1").getSizeTotal() > 0 && stored("c2").getSizeTotal() > 0);
		File partial = new File(stored("c1").getFilePath());

		row(0).findViewById(R.id.download_list_item_btn_download).performClick();
		// The second tap queues c2 behind the running c1.
		row(1).findViewById(R.id.download_list_item_btn_download).performClick();
		Looping.until(() -> partial.length() > 0);
		// the site refunds the first lecture while it downloads, so its end request is refused
		Files.write(new File(folder.getRoot(), "refunds.txt").toPath(), "c1 refunded".getBytes("UTF-8"));
		Looping.until(() -> stored("c1") == null);
		assertEquals("refunded", message(dialog()));
		// c2 still completes after c1's end is refused and its row deleted.
		Looping.until(() -> "done".equals(stored("c2").getDownloadStatus()));
	}

	@Test
	public void refusalFromTheServerIsShownAndTheRowRemoved() throws Exception {
		queue("c1", "Math", 3000);
		AppSettings.setLimitNetMobile(context, true);
		// registerDevice is left out on purpose, so the event server refuses the download.
		open();
		Looping.until(() -> stored("c1").getSizeTotal() == 3000);

		// this device was never registered, so the event server refuses the download
		row(0).findViewById(R.id.download_list_item_btn_download).performClick();
		Looping.until(() -> stored("c1") == null);
		assertEquals("this device is not registered", message(dialog()));
		// The refused row goes from the database and from the list.
		assertEquals(0, ((ListView) activity.findViewById(R.id.download_list)).getAdapter().getCount());
	}

	@Test
	public void aDownloadRefusedForSpaceDownloadsOnALaterTapOnceThereIsSpace() throws Exception {
		queue("c1", "Math", 3000);
		AppSettings.setLimitNetMobile(context, true);
		registerDevice();
		open();
		Looping.until(() -> stored("c1").getSizeTotal() == 3000);
		// the chosen storage is one with no free space (a folder that is not there has none)
		String storage = AppSettings.getStoragePath(context);
		AppSettings.setStoragePath(context, new File(folder.getRoot(), "full").getPath());
		int probes = requestsFor("/c1.mp4").size();

		row(0).findViewById(R.id.download_list_item_btn_download).performClick();
		Looping.until(() -> dialog() != null);
		assertEquals(context.getString(R.string.msg_no_available_size), message(dialog()));
		assertEquals(probes, requestsFor("/c1.mp4").size());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.download_list_item_btn_download).getVisibility());

		// The row is still waiting once the storage is restored, so a second tap can start it.
		AppSettings.setStoragePath(context, storage);
		assertEquals("waiting", stored("c1").getDownloadStatus());
		row(0).findViewById(R.id.download_list_item_btn_download).performClick();
		Looping.until(() -> "done".equals(stored("c1").getDownloadStatus()));
		// Both taps sent download_begin_content, the refused one included, but only one
		// download_content follows.
		assertEquals(List.of("register_device_id", "download_begin_content", "download_begin_content", "download_content"), eventNames());
	}

	@Test
	public void theMobileDataWarningDownloadsTheLectureTappedThoughAFinishedOneLeftTheList() throws Exception {
		queue("c1", "Math", 3000);
		queue("c2", "Math", 3000);
		queue("c3", "Math", 3000);
		registerDevice();
		open();
		Looping.until(() -> stored("c1").getSizeTotal() > 0 && stored("c2").getSizeTotal() > 0 && stored("c3").getSizeTotal() > 0);

		row(0).findViewById(R.id.download_list_item_btn_download).performClick();
		// Confirming the first warning starts c1 straight away.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		row(1).findViewById(R.id.download_list_item_btn_download).performClick();
		AlertDialog warning = dialog();
		// the first lecture finishes while the warning for the second is open, and its row goes
		Looping.until(() -> ((ListView) activity.findViewById(R.id.download_list)).getAdapter().getCount() == 2);
		// The list has shifted, so position 1 now holds c3, yet confirming still downloads c2, the
		// lecture that was tapped.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Looping.until(() -> "done".equals(stored("c2").getDownloadStatus()));
		assertEquals("waiting", stored("c3").getDownloadStatus());
	}

	@Test
	public void editModeDeletesTheSelectedRowsButNotFinishedOnes() throws Exception {
		queue("c1", "Math", 3000);
		queue("c2", "Math", 3000);
		queue("c3", "Math", 3000);
		ContentsDatabase db = contents();
		for (String id : new String[] { "c1", "c2", "c3" }) {
			// Total sizes are stored up front so all three rows are complete without probing the
			// host.
			db.setTotalSize(id, 3000);
		}
		// c3 is marked done while still in the list, to check that select-all deletion passes over
		// finished rows.
		db.setDownloadStatus("c3", "done");
		db.close();
		open();

		activity.findViewById(R.id.download_list_btn_edit).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.download_list_edit_mode_toolbar).getVisibility());
		activity.findViewById(R.id.download_list_btn_select_all).performClick();
		assertTrue(activity.findViewById(R.id.download_list_btn_delete_selected).isEnabled());
		activity.findViewById(R.id.download_list_btn_delete_selected).performClick();

		assertNull(stored("c1"));
		assertNull(stored("c2"));
		assertEquals("done", stored("c3").getDownloadStatus());
		// One row is left, the finished c3.
		assertEquals(1, ((ListView) activity.findViewById(R.id.download_list)).getAdapter().getCount());
	}
}
