package com.tellalio.starplayer;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.data.ProgressMarker;
import app.data.ProgressRange;
import app.data.SessionInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testsupport.Looping;

/** The player's captions: fetched from the content host into the cache, read, and the cue for a time. */
@RunWith(RobolectricTestRunner.class)
public class CaptionTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Each message is copied with Message.obtain because the looper recycles the original once
	 * handleMessage returns.
	 */
	private final List<Message> messages = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(Message.obtain(msg));
		}
	};

	@Before
	public void setUp() throws Exception {
		StandInServer.start(folder.getRoot());
		// The licence key and user id match the ones the tests pass to the download and read
		// calls.
		SessionInfo site = new SessionInfo();
		site.setLicenseKey("LIC-1");
		site.setUserId("user1");
		StarplayerApplication.setAuthInfo(site);
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	private void fetch(String name, String text) throws Exception {
		// The file goes into the folder the server was started on, so CONTENT_URL + name serves
		// this text.
		Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
		// Earlier messages are cleared so the wait below ends only on this download's reply.
		messages.clear();
		StarplayerApplication.downloadCCResourcesWithHandler(StandInServer.CONTENT_URL + name, null, "user1", "LIC-1", "c1", "streaming", handler);
		Looping.until(() -> !messages.isEmpty());
		assertEquals(1, messages.get(0).what);
	}

	@Test
	public void smiCuesAreReadAndFoundByTime() throws Exception {
		// Before any fetch the read gives null, not an empty list.
		assertNull(StarplayerApplication.getSmiInfo("user1", "user1", "c1", "streaming"));
		fetch("lecture.smi", "<SAMI><BODY>\n<SYNC Start=1000><P Class=KRCC>안녕하세요<br>world\n"
				+ "<SYNC Start=3000><P Class=KRCC>&nbsp;\n<SYNC Start=5000><P Class=KRCC>Second\n</BODY></SAMI>\n");
		ArrayList<ProgressMarker> cues = StarplayerApplication.getSmiInfo("user1", "user1", "c1", "streaming");
		// All three SYNC blocks count, including the one whose text is only &nbsp;.
		assertEquals(3, cues.size());
		assertEquals("안녕하세요<br>world", cues.get(0).getLabel());
		// The cues start at 1000, 3000 and 5000: 500 comes before the first cue (-1), 1500 falls
		// in cue 0, 3000 hits cue 1 exactly so a start is inclusive, and 60000 stays on the last
		// cue.
		assertEquals(-1, StarplayerApplication.getSmiSyncIndex(500, cues));
		assertEquals(0, StarplayerApplication.getSmiSyncIndex(1500, cues));
		assertEquals(1, StarplayerApplication.getSmiSyncIndex(3000, cues));
		assertEquals(2, StarplayerApplication.getSmiSyncIndex(60000, cues));
	}

	@Test
	public void srtCuesAreReadAndFoundByTime() throws Exception {
		fetch("lecture.srt", "1\r\n00:00:01,000 --> 00:00:02,500\r\nFirst line\r\nsecond line\r\n\r\n"
				+ "2\r\n00:00:04,000 --> 00:00:05,000\r\nNext\r\n");
		ArrayList<ProgressRange> cues = StarplayerApplication.getSrtInfo("user1", "user1", "c1", "streaming");
		assertEquals(2, cues.size());
		// Lines split by CRLF inside one cue are joined with <br>.
		assertEquals("First line<br>second line", cues.get(0).getLabel());
		// The ranges are 1000–2500 and 4000–5000: 1200 is in the first, 3000 is in the gap (-1),
		// 4000 is an inclusive start, and 5000 is an exclusive end (-1).
		assertEquals(0, StarplayerApplication.getSrtSyncIndex(1200, cues));
		assertEquals(-1, StarplayerApplication.getSrtSyncIndex(3000, cues));
		assertEquals(1, StarplayerApplication.getSrtSyncIndex(4000, cues));
		assertEquals(-1, StarplayerApplication.getSrtSyncIndex(5000, cues));
	}
}
