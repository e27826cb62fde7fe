/*
 * Exercises the SQLite stores kept on the device under Robolectric: LicenseDatabase,
 * MissedAppEventDb, ContentsDatabase, ContentsUsageDb and PushEventDb. Each test opens a store
 * with the app context, writes rows through its public methods and reads them back. The checks
 * cover rules such as which reply replaces a licence row, how a content batch is grouped by
 * category, that cursors get closed, and that files from older schema versions are upgraded. The
 * site helper builds licence rows, and the download helper wraps a body in a download action.
 */
package app.contents;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.StrictMode;
import android.os.strictmode.Violation;
import android.provider.Settings;

import app.crypto.Md5Hash;
import app.data.ActionInfo;
import app.data.ContentInfo;
import app.data.PushInfo;
import app.data.SessionInfo;
import app.event.ActionInfoParser;
import com.tellalio.starplayer.StarplayerApplication;
import com.tellalio.starplayer.vlc.gui.video.FavoriteList;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licence rows, the downloaded contents, the usage log and the push notices kept on the device. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabasesTest {
	private Context context;

	@Before
	public void setUp() {
		context = StarplayerApplication.getAppContext();
		// Gives the secure settings a fixed device id, so every run reads the same value.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
	}

	/**
	 * Builds an enabled licence row named "Site " plus the key; updated is the date string the
	 * tests vary to make a reply older or newer than the stored row, and it may be null.
	 */
	private static SessionInfo site(String licenseKey, String userId, String updated, boolean pmp) {
		SessionInfo site = new SessionInfo();
		site.setLicenseKey(licenseKey);
		site.setUserId(userId);
		site.setServiceName("Site " + licenseKey);
		site.setEventUrl("http://event.example/ev");
		site.setUpdatedDate(updated);
		site.setEnable(true);
		site.setPmp(pmp);
		return site;
	}

	@Test
	public void licencesAreStoredListedAndUpdated() {
		LicenseDatabase db = new LicenseDatabase(context);
		// An empty store lists null rather than an empty list.
		assertNull(db.getLicenseList());
		db.addLicenseAuthInfoAndGetSavedAuthInfo(site("LIC-A", "user01", "20240101000000", true));
		// A null updated date is still stored.
		db.addLicenseAuthInfoAndGetSavedAuthInfo(site("LIC-B", "user01", null, false));
		assertEquals(2, db.getLicenseList().size());

		SessionInfo stored = db.getLicenseAuthInfo("LIC-A", "user01");
		assertEquals("http://event.example/ev", stored.getEventUrl());
		assertTrue(stored.isPmp());
		assertTrue(stored.isEnable());
		// A newly added row reads back as unregistered.
		assertFalse(stored.isRegistered());

		// an older reply leaves the row alone; a newer one replaces it and keeps the registration
		stored.setRegistered(true);
		assertTrue(db.updateLicenseAuthInfo(stored));
		SessionInfo older = site("LIC-A", "user01", "20230101000000", true);
		older.setServiceName("Old name");
		// This reply's updated string is older than the stored one, so the stored row is returned
		// and its name is kept.
		assertEquals("Site LIC-A", db.addLicenseAuthInfoAndGetSavedAuthInfo(older).getServiceName());
		SessionInfo newer = site("LIC-A", "user01", "20250101000000", true);
		newer.setServiceName("New name");
		db.addLicenseAuthInfoAndGetSavedAuthInfo(newer);
		assertEquals("New name", db.getLicenseAuthInfo("LIC-A", "user01").getServiceName());
		// The newer reply replaced the name but kept the registered flag set above.
		assertTrue(db.getLicenseAuthInfo("LIC-A", "user01").isRegistered());

		assertTrue(db.updateFunctionLimitData("LIC-A", "user01", 2, 1.5f, 3));
		// The second call overwrites force-baseplayer and max speed rate, but its -1 leaves the
		// stored hidden speed rate of 3 in place, as the assertions below show.
		assertTrue(db.updateFunctionLimitData("LIC-A", "user01", 1, 2f, -1));
		Map<String, Object> limits = db.getFunctionLimitData("LIC-A", "user01");
		assertEquals(1, limits.get(LicenseSql.COLUMN_NAME_FORCE_BASEPLAYER));
		assertEquals(2f, (Float) limits.get(LicenseSql.COLUMN_NAME_MAX_SPEEDRATE), 0f);
		assertEquals(3, db.getHiddenSpeedrate("LIC-A", "user01"));
		// Updating a licence that has no row returns false.
		assertFalse(db.updateFunctionLimitData("LIC-X", "user01", 1, 1f, 1));
		db.close();
	}

	@Test
	public void aNewerSessionKeepsTheStoredImagePaths() {
		LicenseDatabase db = new LicenseDatabase(context);
		db.addLicenseAuthInfoAndGetSavedAuthInfo(site("LIC-A", "user01", "20240101000000", true));
		// A newer reply for the same key and user replaces the row; it sets no image paths, yet
		// the stored paths match the static path helpers.
		SessionInfo saved = db.addLicenseAuthInfoAndGetSavedAuthInfo(site("LIC-A", "user01", "20250101000000", true));
		SessionInfo stored = db.getLicenseAuthInfo("LIC-A", "user01");
		assertEquals(LicenseDatabase.getServiceIconPath("LIC-A", "user01"), stored.getServiceIconPath());
		assertEquals(LicenseDatabase.getLauncherImagePath("LIC-A", "user01"), stored.getLauncherImagePath());
		assertEquals(stored.getLauncherImagePath(), saved.getLauncherImagePath());
		db.close();
	}

	@Test
	public void missedEventsAreStoredAfterAnUpgradeFromVersion8() {
		// Writes a version-8 app_event.db by hand in the cp folder, using the current table
		// without the three columns the replace strips out, so the store has to open an older
		// file.
		new File(StarplayerApplication.getStarPlayerDir() + "/cp").mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(StarplayerApplication.getStarPlayerDir() + "/cp/app_event.db", null);
		old.execSQL(MissedAppEventSql.createMissedAppEventTableSql()
				.replace(", play_ratio VARCHAR(32) DEFAULT NULL, latest_ratio_playtime VARCHAR(32) DEFAULT NULL, loopback_playtime VARCHAR(32) DEFAULT NULL", ""));
		old.setVersion(8);
		old.close();
		MissedAppEventDb db = new MissedAppEventDb(context);
		assertTrue(db.addMissedAppEvent("http://event.example/ev", "begin_content", "LIC-A", "user01", null, "device", null,
				null, null, null, "c1", null, "download", null, null, null, null, null, null, null, null, "20240101000000", null, null, "5", "7"));
		String[] params = (String[]) db.getMissedAppEvents().get(0).get("params");
		// The last argument comes back as the last param, so the whole row was stored in the
		// upgraded table.
		assertEquals("7", params[params.length - 1]);
		db.close();
	}

	@Test
	public void contentBatchIsSavedAndListedByCategory() {
		// One download action with two contents in two subcategories of Math, plus a folder entry
		// that gives Algebra a thumbnail URL.
		ActionInfo action = new ActionInfoParser().parseActionXml("<axis-app><action-type>download</action-type>"
				+ "<user-id>user01</user-id>"
				+ "<content><id>c1</id><url>http://cdn.example/a.mp4</url><title>Lesson 1</title><category>Math/Algebra</category>"
				+ "<indexes-playback><index><index-time>5</index-time><index-title>Intro</index-title></index></indexes-playback></content>"
				+ "<content><id>c2</id><url>http://cdn.example/b.mp4</url><title>Lesson 2</title><category>Math/Geometry</category></content>"
				+ "<folders><category path=\"Math/Algebra\" thumbnail=\"http://cdn.example/t.png\"/></folders></axis-app>",
				"http://academy.example", null);
		ContentsDatabase db = new ContentsDatabase(context, "LIC-A", "user01");
		List<Map<String, String>> thumbnails = db.saveBatch(action);
		// saveBatch returns one map per folder thumbnail, here only the one for Algebra.
		assertEquals(1, thumbnails.size());
		assertEquals("Math/Algebra", thumbnails.get(0).get("category_path"));
		assertNotNull(db.getCategoryInfoMap().get("Math/Algebra").getThumbnailPath());

		// Both new contents start in the downloading list.
		assertEquals(2, db.getDownloadingList().size());
		// Contents not yet done are left out of the category listing, so Math has none yet.
		assertNull(db.getContentsByCategory("Math"));
		assertTrue(db.setDownloadStatus("c1", "done"));
		assertTrue(db.setDownloadStatus("c2", "done"));
		// Once c2 is done, setting it to paused returns false.
		assertFalse(db.setDownloadStatus("c2", "paused"));
		// The parent category Math lists both subcategories' contents, while Math/Algebra below
		// lists only its own.
		assertEquals(2, db.getContentsByCategory("Math").size());
		List<ContentInfo> algebra = db.getListInSameCategory("Math/Algebra");
		assertEquals(1, algebra.size());
		assertEquals("http://cdn.example/a.mp4", algebra.get(0).getUrl());
		// Playback indexes parsed from the XML come back with the content.
		assertEquals("Intro", algebra.get(0).getIndexList().get(0).getName());

		assertTrue(db.setContentUrl("c2", "http://cdn2.example/b.mp4"));
		assertEquals("http://cdn2.example/b.mp4", db.getContent("c2").getUrl());
		assertTrue(db.deleteContent("c1"));
		assertNull(db.getContent("c1"));
		db.close();
	}

	/**
	 * Wraps a body in a download action for user01, parsed the same way as the full XML above.
	 */
	private static ActionInfo download(String body) {
		return new ActionInfoParser().parseActionXml("<axis-app><action-type>download</action-type><user-id>user01</user-id>"
				+ body + "</axis-app>", "http://academy.example", null);
	}

	@Test
	public void contentWithoutPathAndFolderWithNewThumbnailAreSaved() throws Exception {
		ContentsDatabase db = new ContentsDatabase(context, "LIC-A", "user01");
		db.saveBatch(download("<content><id>n1</id><url>http://cdn.example/?v=1</url><title>Lesson</title><category>Math</category></content>"));
		// A URL with no file name still gets a stored path, ending in .con.
		assertTrue(db.getContent("n1").getFilePath().endsWith(".con"));

		// a folder's new thumbnail replaces the file stored for it
		File thumbnail = new File(db.saveBatch(download("<folders><category path=\"Math\" thumbnail=\"http://cdn.example/t1.png\"/></folders>"))
				.get(0).get("thumbnail_path"));
		// Creating a file at the returned path lets the next save show what happens to it.
		thumbnail.getParentFile().mkdirs();
		assertTrue(thumbnail.createNewFile());
		Map<String, String> refetch = db.saveBatch(download("<folders><category path=\"Math\" thumbnail=\"http://cdn.example/t2.png\"/></folders>")).get(0);
		assertEquals(thumbnail.getPath(), refetch.get("thumbnail_path"));
		// A changed thumbnail URL keeps the same path but deletes the old file.
		assertFalse(thumbnail.exists());
		db.close();
	}

	@Test
	public void contentCursorsAreClosed() {
		List<Violation> leaks = new CopyOnWriteArrayList<>();
		StrictMode.VmPolicy policy = StrictMode.getVmPolicy();
		// Reports SQLite objects that are finalized without being closed; the listener keeps only
		// those for contents.db, and Runnable::run delivers each report at once.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyListener(Runnable::run, leak -> {
			if (leak.getMessage().contains("/contents.db")) leaks.add(leak);
		}).build());
		try {
			ContentsDatabase db = new ContentsDatabase(context, "LIC-A", "user01");
			ActionInfo action = download("<content><id>c1</id><url>http://cdn.example/a.mp4</url><title>Lesson 1</title><category>Math</category>"
					+ "<indexes-playback><index><index-time>5</index-time><index-title>Intro</index-title></index>"
					+ "<index><index-time>9</index-time><index-title>Outro</index-title></index></indexes-playback></content>");
			db.saveBatch(action);
			// Saving the same action twice must leave two indexes, not four, and must close every
			// cursor it opens.
			db.saveBatch(action);
			assertEquals(2, db.getContent("c1").getIndexList().size());
			db.close();
			// Several gc and finalization rounds, so an unclosed cursor is finalized and reported
			// before the check.
			for (int i = 0; i < 3; i++) {
				System.gc();
				System.runFinalization();
			}
			assertEquals("[]", leaks.toString());
		} finally {
			// Restores the previous policy for the tests that follow.
			StrictMode.setVmPolicy(policy);
		}
	}

	@Test
	public void olderContentDatabasesAreUpgradedToTheSchemaOfANewOne() {
		// The reference schema, taken from a freshly created store.
		Map<String, String> fresh = contentsColumns(new ContentsDatabase(context, "LIC-NEW", "user01"));
		for (int version = 1; version <= 4; version++) {
			// Writes a contents.db of the given version under a folder named by the hex MD5 of
			// LIC-OLD followed by the version number.
			File file = new File(StarplayerApplication.getStarPlayerDir() + "/contents/"
					+ Md5Hash.toHex(Md5Hash.md5("LIC-OLD" + version)) + "/contents.db");
			file.getParentFile().mkdirs();
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
			old.execSQL("CREATE TABLE contents_list (id VARCHAR(32) PRIMARY KEY, userId VARCHAR(32) NOT NULL, url VARCHAR(256) NOT NULL, "
					+ "title VARCHAR(100) NOT NULL, category VARCHAR(100) NOT NULL, path VARCHAR(256) NOT NULL, limit_date DATETIME DEFAULT NULL, "
					+ "total_time UNSIGNED BIG INT DEFAULT 0, dl_status VARCHAR(16) NOT NULL, size_total UNSIGNED BIG INT NOT NULL DEFAULT 0, "
					+ "size_download UNSIGNED BIG INT NOT NULL DEFAULT 0);");
			// each version has what the upgrade adds to the one before it
			if (version >= 2) old.execSQL(ContentsListSql.createCategoryInfoTable());
			if (version >= 3) old.execSQL(ContentsListSql.alterAddReferer());
			if (version >= 4) old.execSQL(ContentsListSql.alterAddLimitTerm());
			old.setVersion(version);
			old.close();

			ContentsDatabase db = new ContentsDatabase(context, "LIC-OLD", "" + version);
			// The old files hold no rows, so nothing is downloading.
			assertNull(db.getDownloadingList());
			// The upgraded contents_list must match the fresh one column by column: type, NOT NULL
			// flag and default.
			assertEquals("version " + version, fresh, contentsColumns(db));
		}
	}

	/** Each contents_list column's type, NOT NULL and default, read from the closed database's file. */
	private static Map<String, String> contentsColumns(ContentsDatabase db) {
		// Closes the store first, then reads the same file on its own read-only connection.
		db.close();
		SQLiteDatabase file = SQLiteDatabase.openDatabase(new File(db.getContentsPath()).getParent() + "/contents.db", null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = file.rawQuery("PRAGMA table_info(contents_list)", null);
		Map<String, String> columns = new HashMap<>();
		while (cursor.moveToNext()) {
			columns.put(cursor.getString(1), cursor.getString(2) + " " + cursor.getInt(3) + " " + cursor.getString(4));
		}
		cursor.close();
		file.close();
		return columns;
	}

	@Test
	public void recentPlayAndFavourites() {
		ContentsUsageDb db = new ContentsUsageDb(context, "user01", "LIC-A");
		// saveRecentPlay returns the row id; saving again for the same user, content and type
		// updates that row, so the id repeats and the position becomes 2000.
		int fid = db.saveRecentPlay("user01", "c1", "download", 1000L, 5000L);
		assertEquals(fid, db.saveRecentPlay("user01", "c1", "download", 2000L, 9000L));
		assertEquals(Long.valueOf(2000L), db.findRecentEntry("user01", "c1", "download").get("last_play_position"));
		db.saveRecentPlay("user01", "c2", "streaming", 1L, 1L);
		assertEquals(1, db.getRecentList("user01", 10).size());

		db.addFavorite("c1", db.newFavoriteThumbnailPath(), 30000L);
		db.addFavorite("c1", db.newFavoriteThumbnailPath(), 10000L);
		FavoriteList favorites = db.getFavorites("c1");
		assertEquals(2, favorites.size());
		// Favourites come back ordered by position, so the entry added later at 10000 ms is first.
		assertEquals(10000L, favorites.getEntry(0).position);

		// Removing the content drops both its favourites and its recent entry.
		db.removeContent("c1", "user01", "download");
		assertNull(db.getFavorites("c1"));
		assertNull(db.findRecentEntry("user01", "c1", "download"));
		db.closeDatabase();
	}

	@Test
	public void pushNoticeIsKeptUntilRemoved() {
		PushEventDb db = new PushEventDb(context);
		PushInfo notice = new PushInfo();
		notice.setLicenseKey("LIC-A");
		notice.setPushId("7");
		notice.setMessage("Welcome");
		notice.setType("notice");
		notice.setPushAccessDate("20240131235959");
		assertTrue(db.addPushInfo(notice));

		PushInfo stored = db.getPushInfo("LIC-A", "7");
		assertEquals("Welcome", stored.getMessage());
		// The access date string reads back unchanged.
		assertEquals("20240131235959", stored.getPushAccessDateString());
		// The skip flag is stored and read back as a string.
		assertTrue(db.updatePushFlag("LIC-A", "7", "1"));
		assertEquals("1", db.getPushInfo("LIC-A", "7").getSkipFlag());
		assertTrue(db.removePush("LIC-A", "7"));
		assertNull(db.getPushInfo("LIC-A", "7"));
		db.close();
	}
}
