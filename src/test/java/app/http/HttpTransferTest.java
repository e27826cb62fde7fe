/*
 * Runs StringRequestTask and VodDownloadTask against StandInServer, and against a NanoHTTPD host
 * that ignores Range, collecting every message the tasks post to a main-looper handler. The tests
 * cover a 404 beside a success, resuming a partial file, and the secured DRM request headers. They
 * also cover a host that restarts from byte 0 and a secured download whose total size is unknown.
 */
package app.http;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tellalio.starplayer.StarplayerApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.iki.elonen.NanoHTTPD;

import standin.StandInServer;
import testsupport.Looping;

/** String requests and media downloads from the stand-in content host, through the proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class HttpTransferTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final List<Message> messages = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A copy is kept because the dispatched message may be recycled once handleMessage
			// returns.
			messages.add(Message.obtain(msg));
		}
	};

	@Before
	public void startServer() throws Exception {
		StandInServer.start(folder.getRoot());
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	/**
	 * Writes 300000 bytes in which each byte is the low 8 bits of i*31, and with drm set puts the
	 * AxDRM marker at offset 0 and a zero at byte 26. It returns the bytes for comparison.
	 */
	private byte[] media(String name, boolean drm) throws Exception {
		byte[] data = new byte[300000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31);
		}
		if (drm) {
			System.arraycopy("AxDRM".getBytes("US-ASCII"), 0, data, 0, 5);
			data[26] = 0;
		}
		Files.write(new File(folder.getRoot(), name).toPath(), data);
		return data;
	}

	private Message finished() throws InterruptedException {
		// Waits until the latest message has what 1, the value a completed download gives here, or
		// 4, the value the failed secured download gives.
		Looping.until(() -> !messages.isEmpty() && messages.get(messages.size() - 1).what == 1
				|| !messages.isEmpty() && messages.get(messages.size() - 1).what == 4);
		return messages.get(messages.size() - 1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void failingHostGivesAFailureResult() throws Exception {
		Files.write(new File(folder.getRoot(), "hello.txt").toPath(), "hello".getBytes("UTF-8"));
		// One task gets two URLs, and the results come back in the same order in one message.
		new StringRequestTask(StarplayerApplication.getAppContext(),
				new String[] { StandInServer.CONTENT_URL + "missing.txt", StandInServer.CONTENT_URL + "hello.txt" }, handler, null).execute();
		Looping.until(() -> !messages.isEmpty());
		List<StringRequestTask.StringResult> results = (List<StringRequestTask.StringResult>) messages.get(0).obj;
		assertEquals("RESULT_FAIL_PROTOCOL", results.get(0).resultCode);
		// The status code arrives as a String, and no body is kept for the failed request.
		assertEquals("404", results.get(0).statusCode);
		assertNull(results.get(0).resultData);
		// assertSame passes only if the task uses the identical interned literal, not merely an
		// equal String.
		assertSame("RESULT_SUCCESS", results.get(1).resultCode);
		assertEquals("hello", results.get(1).resultData);
	}

	@Test
	public void plainDownloadResumesWithRange() throws Exception {
		byte[] source = media("plain.mp4", false);
		File target = new File(folder.getRoot(), "plain.con");
		// Leaves the first 1000 bytes on disk so the task has something to resume from.
		Files.write(target.toPath(), Arrays.copyOf(source, 1000));
		new VodDownloadTask(StandInServer.CONTENT_URL + "plain.mp4", target.getPath(), handler).execute();
		assertEquals(1, finished().what);
		assertFalse(VodDownloadTask.drmProtected);
		assertArrayEquals(source, Files.readAllBytes(target.toPath()));
		List<StandInServer.Request> requests = StandInServer.requests();
		// The last request asks for everything from byte 1000, the size of the partial file.
		assertEquals("bytes=1000-", requests.get(requests.size() - 1).headers.get("range"));
	}

	@Test
	public void securedDrmDownloadSendsTheStreamingHeaders() throws Exception {
		byte[] source = media("drm.mp4", true);
		File target = new File(folder.getRoot(), "drm.con");
		VodDownloadTask task = new VodDownloadTask(StandInServer.CONTENT_URL + "drm.mp4", target.getPath(), handler);
		task.setSecured(true);
		task.setEncryptKey("k3y");
		task.execute();
		assertEquals(1, finished().what);
		assertTrue(VodDownloadTask.drmProtected);
		assertArrayEquals(source, Files.readAllBytes(target.toPath()));
		StandInServer.Request last = StandInServer.requests().get(StandInServer.requests().size() - 1);
		// The whole file is requested from byte 0, and the checksum header equals
		// VodDownloadTask.checksum of that exact Range value.
		assertEquals("bytes=0-300000", last.headers.get("range"));
		assertEquals(VodDownloadTask.checksum("bytes=0-300000"), last.headers.get("x-streaming-checksum"));
	}

	/** A host that ignores Range: whole.mp4 comes whole with 200, any other file as its first 1024 bytes of an unknown total. */
	private NanoHTTPD rangeBlindHost(final byte[] body) throws Exception {
		NanoHTTPD host = new NanoHTTPD("127.0.0.1", 0) {
			@Override
			public Response serve(IHTTPSession session) {
				if (session.getUri().endsWith("/whole.mp4")) {
					return newFixedLengthResponse(Response.Status.OK, "video/mp4", new ByteArrayInputStream(body), body.length);
				}
				Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "video/mp4", new ByteArrayInputStream(body, 0, 1024), 1024);
				// The asterisk leaves the total size unknown.
				response.addHeader("Content-Range", "bytes 0-1023/*");
				return response;
			}
		};
		// The host runs on daemon threads, so one left running cannot keep the test JVM alive.
		host.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		return host;
	}

	@Test
	public void resumeStartsOverWhenTheHostSendsTheWholeFile() throws Exception {
		byte[] source = media("plain.mp4", false);
		NanoHTTPD host = rangeBlindHost(source);
		File target = new File(folder.getRoot(), "whole.con");
		Files.write(target.toPath(), Arrays.copyOf(source, 1000));
		new VodDownloadTask("http://127.0.0.1:" + host.getListeningPort() + "/whole.mp4", target.getPath(), handler).execute();
		assertEquals(1, finished().what);
		host.stop();
		// Had the 1000 stale bytes been kept, the file would be 301000 bytes long instead of
		// matching the 300000-byte source.
		assertArrayEquals(source, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void securedDownloadOfAnUnknownTotalFails() throws Exception {
		NanoHTTPD host = rangeBlindHost(media("plain.mp4", false));
		VodDownloadTask task = new VodDownloadTask("http://127.0.0.1:" + host.getListeningPort() + "/open.mp4",
				new File(folder.getRoot(), "open.con").getPath(), handler);
		task.setSecured(true);
		task.execute();
		// The secured task ends with what 4 when the Content-Range total is "*", and its first
		// message carries 0L.
		assertEquals(4, finished().what);
		host.stop();
		assertEquals(0L, messages.get(0).obj);
	}
}
