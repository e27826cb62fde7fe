/*
 * Drives AppEventCtrl against StandInServer with one stored and selected licence site, collecting
 * each reply the controller posts to a main-looper handler. One test sends begin_app and registers
 * the device, then registers again from a different Android id. The other cuts the network and
 * checks that a content event lands in MissedAppEventDb instead of the server. It then restores
 * the network and resends the queue.
 */
package app.event;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import app.contents.LicenseDatabase;
import app.contents.MissedAppEventDb;
import app.data.SessionInfo;
import com.tellalio.starplayer.StarplayerApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testsupport.Looping;

/**
 * App events against the stand-in event server, behind the licence: the site row is stored by the
 * test, as an earlier accepted licence check would have stored it, and then selected.
 */
@RunWith(RobolectricTestRunner.class)
public class AppEventCtrlTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Context context;
	private final List<Message> replies = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A copy is kept because the dispatched message may be recycled once handleMessage
			// returns.
			replies.add(Message.obtain(msg));
		}
	};

	@Before
	public void selectStoredSite() throws Exception {
		context = StarplayerApplication.getAppContext();
		// The Android id is set first, and the first test changes it later to get a different
		// registration result.
		setAndroidId("device-one");
		StandInServer.start(folder.getRoot());
		SessionInfo site = new SessionInfo();
		site.setLicenseKey("LIC-A");
		site.setUserId("user01");
		site.setServiceName("Academy");
		site.setEventUrl(StandInServer.EVENT_URL);
		site.setEnable(true);
		LicenseDatabase db = new LicenseDatabase(context);
		db.addLicenseAuthInfo(site);
		db.close();
		// Makes the first stored site current, so events carry its licence key and go to its event
		// URL.
		StarplayerApplication.setAuthInfo(StarplayerApplication.getSites().get(0));
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	private void setAndroidId(String id) {
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, id);
	}

	@SuppressWarnings("unchecked")
	private int nextCode() throws InterruptedException {
		// Waits for a reply, expects what 0 on it, and returns the error code of the first parsed
		// event in its payload.
		Looping.until(() -> !replies.isEmpty());
		Message reply = replies.remove(0);
		assertEquals(0, reply.what);
		return ((List<AppEventParser.AppEvent>) reply.obj).get(0).getErrorCode();
	}

	@Test
	public void beginAppAndDeviceRegistrationReachTheEventServer() throws Exception {
		assertTrue(new AppEventCtrl(context).beginApp(handler, null));
		assertEquals(0, nextCode());
		Map<String, String> sent = StandInServer.events().get(0);
		assertEquals("begin_app", sent.get("event"));
		assertEquals("LIC-A", sent.get("license"));
		assertEquals("yes", sent.get("online"));

		new AppEventCtrl(context).registDeviceId(handler, "lecture", null);
		assertEquals(0, nextCode());
		StarplayerApplication.setDeviceRegistered(true);
		assertTrue(StarplayerApplication.fetchAuthInfo("LIC-A", "user01").isRegistered());

		setAndroidId("device-two");
		new AppEventCtrl(context).registDeviceId(handler, "lecture", null);
		// The same registration from a new Android id now returns error code 1.
		assertEquals(1, nextCode());
	}

	@Test
	public void contentEventQueuedOfflineIsSentLater() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network makes the controller treat the device as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		new AppEventCtrl(context).beginContent("c1", "http://contents.example/a.mp4", "download", handler, null, "p=1",
				StarplayerApplication.getCurrentTimestamp());
		new AppEventCtrl(context).beginApp(handler, null);
		// Both calls reply, but only the first reply's what is checked: -1 for the offline content
		// event.
		Looping.until(() -> replies.size() == 2);
		assertEquals(-1, replies.get(0).what);
		MissedAppEventDb queue = new MissedAppEventDb(context);
		// Only one event is queued although both calls ran offline, and the server has received
		// none.
		assertEquals(1, queue.getMissedAppEvents().size());
		assertTrue(StandInServer.events().isEmpty());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		StarplayerApplication.sendMissedAppEvents();
		// getMissedAppEvents returns null, not an empty list, once the queue is drained.
		Looping.until(() -> queue.getMissedAppEvents() == null);
		Map<String, String> resent = StandInServer.events().get(0);
		assertEquals("begin_content", resent.get("event"));
		// The resent event keeps the offline flag it was recorded with, even though the network is
		// back.
		assertEquals("no", resent.get("online"));
		assertEquals("c1", resent.get("content_id"));
		queue.close();
	}
}
