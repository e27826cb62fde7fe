package com.tellalio.starplayer.mediaguard;

import static org.junit.Assert.*;

import android.content.Context;

import com.tellalio.starplayer.StarplayerApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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
	private final boolean[] abnormal = new boolean[1];

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void virtualDeviceIsReportedFromBuild() {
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
		StandInServer.start(folder.getRoot());
		MediaGuardManager guard = new MediaGuardManager();
		guard.initMediaGuard(context);
		Looping.until(() -> guard.getBlackList() != null);
		assertEquals(Arrays.asList(MediaGuardManager.SCREEN_CAPTURE_APP_LIST), Arrays.asList(guard.getBlackList()));
	}
}
