package com.tellalio.starplayer.mediaguard;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import com.tellalio.starplayer.StarplayerApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import standin.StandInServer;
import testsupport.Looping;

/** The checks on the device: the virtual-device test and the capture-app blacklist. */
@RunWith(RobolectricTestRunner.class)
public class DeviceGuardTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Context context = StarplayerApplication.getAppContext();
	/**
	 * Holds the last value the check passed to its callback, so the lambdas can write it.
	 */
	private final boolean[] abnormal = new boolean[1];

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void virtualDeviceIsReportedFromBuild() {
		// Under Robolectric's default Build values the check is expected to report a normal
		// device.
		StarplayerApplication.checkDeviceSupport(null, isAbnormal -> abnormal[0] = isAbnormal);
		assertFalse(abnormal[0]);
		ShadowBuild.setHardware("ranchu");
		StarplayerApplication.checkDeviceSupport(null, isAbnormal -> abnormal[0] = isAbnormal);
		assertTrue(abnormal[0]);
	}

	@Test
	public void blacklistIsLoadedFromTheServerOrItsLastCopy() throws Exception {
		Files.write(new File(folder.getRoot(), "blist.json").toPath(), ("{\"blist\":[{\"app_name\":\"Screen Grabber\","
				+ "\"application_id\":\"com.example.grab\"}],\"rooting_bypass\":[{\"model\":\"Tab 9\"}]}").getBytes("UTF-8"));
		StandInServer.start(folder.getRoot());
		MediaGuardManager guard = new MediaGuardManager();
		guard.initMediaGuard(context);
		// Loading finishes after initMediaGuard returns, so the test waits until the rooting list
		// is set.
		Looping.until(() -> guard.getRootingListBypass() != null);
		assertArrayEquals(new String[] { "Screen Grabber" }, guard.getBlackList());
		assertArrayEquals(new String[] { "com.example.grab" }, guard.getApplicationIdList());
		assertArrayEquals(new String[] { "Tab 9" }, guard.getRootingListBypass());

		// the server fails later: the copy kept from the last download is read
		new File(folder.getRoot(), "blist.json").delete();
		MediaGuardManager offline = new MediaGuardManager();
		offline.initMediaGuard(context);
		Looping.until(() -> offline.getBlackList() != null);
		assertArrayEquals(new String[] { "Screen Grabber" }, offline.getBlackList());
	}

	@Test
	public void builtInListWhenTheServerHasNone() throws Exception {
		// The folder is empty, so the server has no blist.json to give.
		StandInServer.start(folder.getRoot());
		MediaGuardManager guard = new MediaGuardManager();
		guard.initMediaGuard(context);
		Looping.until(() -> guard.getBlackList() != null);
		assertEquals(Arrays.asList(MediaGuardManager.SCREEN_CAPTURE_APP_LIST), Arrays.asList(guard.getBlackList()));
	}

	@Test
	public void oneDownloaderFetchesTwoFilesStartedTogether() throws Exception {
		Files.write(new File(folder.getRoot(), "a.txt").toPath(), "first".getBytes("UTF-8"));
		Files.write(new File(folder.getRoot(), "b.txt").toPath(), "second".getBytes("UTF-8"));
		StandInServer.start(folder.getRoot());
		// Synchronized because the download callbacks add to it while the waiting test reads its
		// size.
		List<String> ended = Collections.synchronizedList(new ArrayList<String>());
		SimpleDownloader downloader = new SimpleDownloader();
		for (String name : new String[] { "a", "b" }) {
			// Both downloads are started on the same downloader before either can finish.
			downloader.download(Uri.parse(name), StandInServer.CONTENT_URL + name + ".txt", new File(folder.getRoot(), name + ".saved").getPath(),
					new SimpleDownloader.Callback() {
						public void onDownloadEnd(boolean result, Uri mediaUri, String filePath) {
							ended.add(mediaUri + " " + new File(filePath).getName());
						}

						public void onDownloadError() {
						}
					});
		}
		Looping.until(() -> ended.size() == 2);
		// containsAll, since the two downloads may end in either order; each entry pairs the media
		// Uri with the saved file's name.
		assertTrue(ended.containsAll(Arrays.asList("a a.saved", "b b.saved")));
		assertEquals("first", new String(Files.readAllBytes(new File(folder.getRoot(), "a.saved").toPath()), "UTF-8"));
	}
}
