/*
 * Serves a file with a DRM header and a blank file through StandInServer, then checks that
 * DrmChecker flags only the first, copies its key and version into static fields, and fetches only
 * the header bytes.
 */
package app.crypto;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The DRM header check of a content host's file, reached through the proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class DrmCheckerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void drmHeaderIsReadFromTheRangeTheServerSends() throws Exception {
		// Header layout used here: the marker at offset 0, the major version at byte 6, the minor
		// version at byte 8, and an 8-byte key at offsets 27 to 34.
		byte[] drm = new byte[4096];
		System.arraycopy("AxDRM".getBytes("US-ASCII"), 0, drm, 0, 5);
		drm[6] = 1;
		drm[8] = 2;
		byte[] key = { 11, 22, 33, 44, 55, 66, 77, 88 };
		System.arraycopy(key, 0, drm, 27, 8);
		Files.write(new File(folder.getRoot(), "drm.mp4").toPath(), drm);
		Files.write(new File(folder.getRoot(), "plain.mp4").toPath(), new byte[4096]);
		StandInServer.start(folder.getRoot());

		assertTrue(DrmChecker.isDrmContent(StandInServer.CONTENT_URL + "drm.mp4", null));
		// These static fields are read before the plain file is checked, so they still hold the
		// DRM file's values.
		assertArrayEquals(key, DrmChecker.contentKey);
		assertEquals(1, DrmChecker.versionMajor);
		assertEquals(2, DrmChecker.versionMinor);
		assertFalse(DrmChecker.isDrmContent(StandInServer.CONTENT_URL + "plain.mp4", null));

		StandInServer.Request request = StandInServer.requests().get(0);
		assertEquals("contents.example", request.host);
		// Bytes 0 to 35 inclusive are 36 bytes, which covers the key ending at offset 34.
		assertEquals("bytes=0-35", request.headers.get("range"));
	}

	@Test
	public void aMissingLocalFileIsNotDrmAndStaysMissing() {
		File missing = new File(folder.getRoot(), "missing.mp4");
		assertFalse(DrmChecker.isLocalDrmContent(missing.getPath()));
		assertFalse(missing.exists());
	}
}
