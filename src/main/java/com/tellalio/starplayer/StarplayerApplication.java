package com.tellalio.starplayer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.contents.ContentsDatabase;
import app.contents.ContentsUsageDb;
import app.contents.LicenseDatabase;
import app.contents.MissedAppEventDb;
import app.crypto.Md5Hash;
import app.data.ActionInfo;
import app.data.CategoryInfo;
import app.data.ContentInfo;
import app.data.ProgressMarker;
import app.data.ProgressRange;
import app.data.SessionInfo;
import app.device.DialogHelper;
import app.device.LogHelper;
import app.device.RemoteConstants;
import app.event.AppEventParser;
import app.event.AppSettings;
import app.http.BinRequestTask;
import app.http.StringRequestTask;

import callback.DeviceCheckCallback;

import com.tellalio.starplayer.mediaguard.MediaGuardManager;
import com.tellalio.starplayer.vlc.gui.video.FavoriteList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.tellalio.libaxis.util.AxisUtil;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * The application: a static service locator for the screens, the databases and the player. It
 * holds the selected site (its licence session), the external call's action, the content being
 * played and the last screen's intent.
 */
public class StarplayerApplication extends Application {
	/**
	 * Every static helper reads instance, so none of them works before onCreate has run.
	 */
	private static StarplayerApplication instance = null;
	private static SessionInfo authInfo = null;
	private static ActionInfo actionInfo = null;
	private static ContentInfo currentContent = null;
	private static Intent lastIntent = null;
	private static boolean externalCallActive = false;
	private static MediaGuardManager mediaGuard = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Until this line, getInstance and getAppContext return null.
		instance = this;
	}

	public static StarplayerApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance;
	}

	/**
	 * The selected site, or null when none is selected.
	 */
	public static SessionInfo getAuthInfo() {
		return authInfo;
	}

	/**
	 * Selects a site. A session with a licence key and a user is saved in license_list (a new
	 * site is added, a newer reply or another pmp flag updates its row), and the stored row, which
	 * keeps the device registration, becomes the selected one.
	 */
	public static void setAuthInfo(SessionInfo info) {
		// A session without a licence key or user is selected as given, without being saved.
		if (info != null && info.getLicenseKey() != null && info.getUserId() != null) {
			LicenseDatabase db = new LicenseDatabase(instance);
			SessionInfo saved = db.addLicenseAuthInfoAndGetSavedAuthInfo(info);
			db.close();
			// When saving gives nothing back, the passed session is selected instead.
			if (saved != null) {
				info = saved;
			}
		}
		authInfo = info;
	}

	/**
	 * The stored site of this licence key and user, or null.
	 */
	public static SessionInfo fetchAuthInfo(String licenseKey, String userId) {
		LicenseDatabase db = new LicenseDatabase(instance);
		SessionInfo info = db.getLicenseAuthInfo(licenseKey, userId);
		db.close();
		return info;
	}

	/**
	 * Every stored site; empty when there is none.
	 */
	public static List<SessionInfo> getSites() {
		LicenseDatabase db = new LicenseDatabase(instance);
		List<SessionInfo> sites = db.getLicenseList();
		db.close();
		// Never null, so callers can iterate without a check.
		return sites != null ? sites : new ArrayList<SessionInfo>();
	}

	/**
	 * Records in the selected site's row whether the event server has this device registered.
	 */
	public static void setDeviceRegistered(boolean registered) {
		// With no site selected, nothing is stored.
		if (authInfo == null) {
			return;
		}
		authInfo.setRegistered(registered);
		LicenseDatabase db = new LicenseDatabase(instance);
		db.updateLicenseAuthInfo(authInfo);
		db.close();
	}

	/**
	 * Removes a site's downloaded contents from the device: files, rows, usage, captions,
	 * watermarks and the folders left empty. Every caller passes false for withEvents: the server
	 * has already dropped the device, so no delete events go out.
	 */
	public static void deleteContents(SessionInfo session, boolean withEvents) {
		if (session == null) {
			return;
		}
		// Opened for the given session, not the selected site, so another site's contents can be
		// removed.
		ContentsDatabase db = new ContentsDatabase(instance, session.getLicenseKey(), session.getUserId());
		List<ContentInfo> contents = db.getContentList(false);
		// Argument order differs from ContentsDatabase: user first, then licence key.
		ContentsUsageDb usageDb = new ContentsUsageDb(instance, session.getUserId(), session.getLicenseKey());
		if (contents != null) {
			for (ContentInfo content : contents) {
				db.deleteContent(content.getId());
				usageDb.removeContent(content.getId(), session.getUserId(), "download");
				// The caption path is keyed by the content's RUserId, not the session's user.
				deleteCCFile(session.getLicenseKey(), content.getRUserId(), content.getId(), "download");
				// Passing null for the action is fine; clearWatermarkData never reads it.
				clearWatermarkData(null, session.getLicenseKey(), content.getId());
			}
		}
		usageDb.closeDatabase();
		// Only folders left empty go; the contents database stays open until its path has been
		// read.
		ActivityLectureList.deleteEmptyDirectoryRecursive(new File(db.getContentsPath()), true);
		db.close();
	}

	/**
	 * Keeps the external call's action. A download action's contents and categories are stored
	 * under the selected site for the download list, and the category thumbnails fetched.
	 */
	public static void setActionInfo(ActionInfo action) {
		actionInfo = action;
		// contentsDb needs a selected site; without one, the action is kept but nothing is stored.
		if (action != null && authInfo != null && "download".equalsIgnoreCase(action.getActionType())) {
			ContentsDatabase db = contentsDb();
			List<Map<String, String>> thumbnails = db.saveBatch(action);
			db.close();
			if (thumbnails != null) {
				// urls[i] and paths[i] pair up by index.
				String[] urls = new String[thumbnails.size()];
				String[] paths = new String[thumbnails.size()];
				for (int i = 0; i < urls.length; i++) {
					urls[i] = thumbnails.get(i).get("thumbnail_url");
					paths[i] = thumbnails.get(i).get("thumbnail_path");
					// The folders are made before the download starts.
					new File(paths[i]).getParentFile().mkdirs();
				}
				new BinRequestTask(instance, urls, paths, null, null).execute();
			}
		}
	}

	public static ActionInfo getActionInfo() {
		return actionInfo;
	}

	public static void setCurrentContent(ContentInfo content) {
		currentContent = content;
	}

	public static ContentInfo getCurrentContent() {
		return currentContent;
	}

	/**
	 * The intent of the screen last resumed, for starting it again.
	 */
	public static void setIntent(Intent intent) {
		lastIntent = intent;
	}

	public static Intent getIntent() {
		return lastIntent;
	}

	/**
	 * True while the app runs for an external call.
	 */
	public static void setExternalCallActive(boolean active) {
		externalCallActive = active;
	}

	public static boolean isExternalCallActive() {
		return externalCallActive;
	}

	public static boolean isNetworkConnected() {
		// No active network gives null, and so false.
		NetworkInfo info = ((ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = ((ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Only Wi-Fi counts; mobile data or Ethernet gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Whole days from a to b, both yyyyMMddHHmmss; 0 when either is missing or unreadable.
	 */
	public static long diffDaysOfDate(String a, String b) {
		if (a == null || b == null) {
			return 0;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		try {
			// Whole days, rounded toward zero: 47 hours apart gives 1, and b earlier than a gives
			// a negative count.
			return (format.parse(b).getTime() - format.parse(a).getTime()) / (24L * 60 * 60 * 1000);
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * Data root (databases and downloaded lectures) on the storage chosen in the settings, with no
	 * trailing "/".
	 */
	public static String getStarPlayerDir() {
		// Follows the storage setting, so changing it moves the root.
		return AppSettings.getStoragePath(instance) + "/StarPlayer";
	}

	/**
	 * The StarPlayer folder on the device's shared storage, whatever storage the settings name.
	 */
	public static String getExternalStarPlayerDir() {
		return AxisUtil.getInternalStorage().getAbsolutePath() + "/StarPlayer";
	}

	/**
	 * Keeps media scanners out of the data root.
	 */
	public static void createNoMediaFile() {
		File dir = new File(getStarPlayerDir());
		// A failed mkdirs shows up as the IOException below.
		dir.mkdirs();
		try {
			// An existing .nomedia file is left as it is.
			new File(dir, ".nomedia").createNewFile();
		} catch (IOException e) {
			LogHelper.logExceptionSkipped(Boolean.TRUE, "StarplayerApplication", e);
		}
	}

	/**
	 * True when the data root can be written. Otherwise it tells the user, and OK closes the
	 * screen.
	 */
	public static boolean checkExternalMemory(final Activity activity) {
		File dir = new File(getStarPlayerDir());
		// mkdirs runs only when the folder is missing; write access is checked either way.
		if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
			return true;
		}
		DialogHelper.showAlertWithResources(activity, true, R.string.msg_title_err_storage, R.string.msg_err_storage,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}, false, null);
		// Returns at once; the screen closes only when OK is pressed.
		return false;
	}

	/**
	 * Free bytes on the storage chosen in the settings.
	 */
	public static long getAvailableStorage() {
		// 0 when the storage path names no existing file system.
		return new File(AppSettings.getStoragePath(instance)).getUsableSpace();
	}

	/**
	 * Now as yyyyMMddHHmmss, the form PushInfo and ContentsDatabase parse back.
	 */
	public static String getCurrentTimestamp() {
		// Same pattern that diffDaysOfDate parses.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
	}

	public static int getCpuCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * First-run decoder choice: models listed in RemoteConstants.hardwareModelTable (matched by
	 * prefix, first row wins) get software (SW) or hardware (HW1) decoding; others keep auto.
	 */
	public static void setHWAccelerationMode() {
		for (String[] row : RemoteConstants.hardwareModelTable) {
			// Each row is a model prefix and a mode; the first match wins. "SW" stores 0, any
			// other mode string stores 2.
			if (Build.MODEL.startsWith(row[0])) {
				AppSettings.setHardwareAcceleration(instance, row[1].equals("SW") ? 0 : 2);
				break;
			}
		}
		// Set even when no row matched.
		AppSettings.setInitHwAccelMode(instance, true);
	}

	/**
	 * Answers true when the app runs in the BlueStacks emulator.
	 */
	public static void checkBlueStacks(Activity activity, DeviceCheckCallback callback) {
		boolean blueStacks = new File("/data/bluestacks.prop").exists();
		for (String value : new String[] { Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.PRODUCT }) {
			// Locale.ROOT keeps case folding independent of the device language.
			if (value != null && value.toLowerCase(Locale.ROOT).contains("bluestacks")) {
				blueStacks = true;
			}
		}
		// The callback is answered at once, on the caller's thread.
		callback.onResult(blueStacks);
	}

	/**
	 * Answers true on an emulator or virtual machine, as Build describes the device.
	 */
	public static void checkDeviceSupport(Activity activity, DeviceCheckCallback callback) {
		// Any single match marks the device as virtual.
		boolean virtual = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion")
				|| Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu") || Build.HARDWARE.contains("vbox86")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
		callback.onResult(virtual);
	}

	/**
	 * The blacklist holder; the first use starts fetching the blacklist.
	 */
	private static synchronized MediaGuardManager mediaGuard() {
		if (mediaGuard == null) {
			mediaGuard = new MediaGuardManager();
			mediaGuard.initMediaGuard(instance);
		}
		return mediaGuard;
	}

	/**
	 * True when a su binary is on the device, unless the blacklist lets this model through.
	 */
	public static boolean isRooting() {
		// The bypass matches the whole model name, ignoring case.
		String[] bypass = mediaGuard().getRootingListBypass();
		if (bypass != null) {
			for (String model : bypass) {
				if (model.equalsIgnoreCase(Build.MODEL)) {
					return false;
				}
			}
		}
		// Only these fixed paths are checked.
		for (String path : new String[] { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk" }) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Both helpers need a selected site; with authInfo null they throw NullPointerException.
	 */
	private static ContentsDatabase contentsDb() {
		return new ContentsDatabase(instance, authInfo.getLicenseKey(), authInfo.getUserId());
	}

	private static ContentsUsageDb usageDb() {
		// Argument order differs from ContentsDatabase: user first, then licence key.
		return new ContentsUsageDb(instance, authInfo.getUserId(), authInfo.getLicenseKey());
	}

	public static ContentInfo getContentById(String contentId) {
		ContentsDatabase db = contentsDb();
		ContentInfo content = db.getContent(contentId);
		db.close();
		return content;
	}

	public static List<ContentInfo> getAllContents() {
		ContentsDatabase db = contentsDb();
		List<ContentInfo> contents = db.getContentList(false);
		db.close();
		return contents;
	}

	/**
	 * Downloaded contents of this folder and the folders below it.
	 */
	public static List<ContentInfo> getContentsByPath(String path) {
		ContentsDatabase db = contentsDb();
		List<ContentInfo> contents = db.getContentsByCategory(path);
		db.close();
		return contents;
	}

	/**
	 * Downloaded contents of exactly this folder.
	 */
	public static List<ContentInfo> getContentsInSameCategory(String category) {
		ContentsDatabase db = contentsDb();
		List<ContentInfo> contents = db.getListInSameCategory(category);
		db.close();
		return contents;
	}

	public static Map<String, CategoryInfo> getCategoryInfoMap() {
		ContentsDatabase db = contentsDb();
		Map<String, CategoryInfo> categories = db.getCategoryInfoMap();
		db.close();
		return categories;
	}

	/**
	 * The downloaded content whose file name is fileName, with its last play position (as
	 * lastAccessTerm) and total play time (as startTime) from the usage log.
	 */
	public static ContentInfo getContentWithPlayPosition(String category, String fileName) {
		ContentsDatabase db = contentsDb();
		ContentInfo content = db.getContentByPath(category, fileName);
		db.close();
		if (content != null) {
			// The usage log is read under the content's RUserId.
			Map<String, Long> usage = getUsageLogMap(content.getRUserId(), content.getId(), "download");
			if (usage != null) {
				content.setLastAccessTerm(usage.get("last_play_position"));
				content.setStartTime(usage.get("total_play_time"));
			}
		}
		return content;
	}

	/**
	 * fid, last_play_position and total_play_time of the content's recent play, or null.
	 */
	public static Map<String, Long> getUsageLogMap(String userId, String contentId, String playType) {
		// Unlike the other lookups, this one checks for a selected site first.
		if (authInfo == null) {
			return null;
		}
		ContentsUsageDb db = usageDb();
		Map<String, Long> usage = db.findRecentEntry(userId, contentId, playType);
		db.closeDatabase();
		return usage;
	}

	/**
	 * The site user's latest downloaded plays, newest first (key contentId and the play values).
	 */
	public static List<Map<String, Object>> getRecentUsageLogs(int max) {
		ContentsUsageDb db = usageDb();
		// Needs a selected site.
		List<Map<String, Object>> logs = db.getRecentList(authInfo.getUserId(), max);
		db.closeDatabase();
		return logs;
	}

	/**
	 * Reloads the content's index list from the database when it holds one.
	 */
	public static void loadPlaybackIndex(ContentInfo content) {
		ContentsDatabase db = contentsDb();
		db.loadPlaybackIndex(content, content.getId());
		db.close();
	}

	/**
	 * Sends again the events queued while offline (as online=no); each one the server answers is
	 * taken off the queue.
	 */
	public static void sendMissedAppEvents() {
		// When offline, nothing is sent and the queue is kept.
		if (!isNetworkConnected()) {
			return;
		}
		MissedAppEventDb db = new MissedAppEventDb(instance);
		final List<Map<String, Object>> events = db.getMissedAppEvents();
		db.close();
		if (events == null) {
			return;
		}
		// urls, params and events share an index; results are matched back to their events by it.
		String[] urls = new String[events.size()];
		List<String[]> params = new ArrayList<String[]>();
		for (int i = 0; i < events.size(); i++) {
			urls[i] = (String) events.get(i).get("event_url");
			params.add((String[]) events.get(i).get("params"));
		}
		// The handler uses the main looper, so results are handled on the main thread whatever
		// thread calls this.
		StringRequestTask task = new StringRequestTask(instance, urls, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				@SuppressWarnings("unchecked")
				List<StringRequestTask.StringResult> results = (List<StringRequestTask.StringResult>) msg.obj;
				MissedAppEventDb db = new MissedAppEventDb(instance);
				for (int i = 0; i < results.size(); i++) {
					// An event stays queued unless the request succeeded and its reply parses; the
					// rest are tried again on the next call.
					if ("RESULT_SUCCESS".equals(results.get(i).resultCode)
							&& new AppEventParser().parse(results.get(i).resultData) != null) {
						db.removeMissedAppEvent((Integer) events.get(i).get("idx"));
					}
				}
				db.close();
			}
		}, null);
		task.setParams(params, true);
		task.execute();
	}

	private static String watermarkKey(String licenseKey, String contentId) {
		return Md5Hash.toHex(Md5Hash.md5(licenseKey + contentId));
	}

	private static File watermarkImage(String licenseKey, String contentId) {
		return new File(getStarPlayerDir() + "/watermark/" + watermarkKey(licenseKey, contentId) + ".png");
	}

	/**
	 * Keeps the action's watermark for each of its contents (preferences "watermark", keys
	 * md5hex(licenseKey + contentId) + "_text" and so on) and fetches the watermark image next to
	 * the data root.
	 */
	public static void setWatermarkData(ActionInfo action, String licenseKey) {
		// One editor covers every content and is applied once, asynchronously.
		SharedPreferences.Editor editor = instance.getSharedPreferences("watermark", Context.MODE_PRIVATE).edit();
		List<String> urls = new ArrayList<String>();
		List<String> paths = new ArrayList<String>();
		for (ContentInfo content : action.getContents()) {
			String key = watermarkKey(licenseKey, content.getId());
			editor.putString(key + "_text", action.getWatermarkText());
			editor.putString(key + "_textcolor", action.getWatermarkTextColor());
			editor.putString(key + "_textsize", action.getWatermarkTextSize());
			editor.putString(key + "_horzalign", action.getWatermarkHorzAlign());
			editor.putString(key + "_vertalign", action.getWatermarkVertAlign());
			// With no image URL, only the text settings are kept and nothing is downloaded.
			if (action.getWatermarkImage() != null && action.getWatermarkImage().length() > 0) {
				File image = watermarkImage(licenseKey, content.getId());
				image.getParentFile().mkdirs();
				// The same image URL is queued once per content, each copy going to its own file.
				urls.add(action.getWatermarkImage());
				paths.add(image.getPath());
			}
		}
		editor.apply();
		if (!urls.isEmpty()) {
			new BinRequestTask(instance, urls.toArray(new String[0]), paths.toArray(new String[0]), null, null).execute();
		}
	}

	public static void clearWatermarkData(ActionInfo action, String licenseKey, String contentId) {
		String key = watermarkKey(licenseKey, contentId);
		// Removes exactly the keys that setWatermarkData writes.
		instance.getSharedPreferences("watermark", Context.MODE_PRIVATE).edit().remove(key + "_text").remove(key + "_textcolor")
				.remove(key + "_textsize").remove(key + "_horzalign").remove(key + "_vertalign").apply();
		// A missing image file is not an error.
		watermarkImage(licenseKey, contentId).delete();
	}

	/**
	 * "srt" for an SRT caption URL, otherwise "smi".
	 */
	public static String getCCFileExtension(String ccTag) {
		// Anything without ".srt", null included, counts as SMI; "a.SRT?x=1" gives "srt".
		return ccTag != null && ccTag.toLowerCase(Locale.ROOT).contains(".srt") ? "srt" : "smi";
	}

	/**
	 * Where a content's caption is kept: by licence, user, content and play type, so that it is
	 * found again once the content's row is gone.
	 */
	private static File ccFile(String licenseKey, String userId, String contentId, String playType, String extension) {
		// The extension keeps the SMI and SRT files of one content apart.
		return new File(getStarPlayerDir() + "/cc/" + Md5Hash.toHex(Md5Hash.md5(licenseKey + userId + contentId + playType)) + "." + extension);
	}

	/**
	 * Fetches a content's caption (SMI or SRT) into the caption cache; path, the media file, is
	 * not needed for that.
	 */
	public static void downloadCCResources(String ccUrl, String path, String userId, String licenseKey, String contentId, String playType) {
		// The extension comes from the URL and decides which reader, getSmiInfo or getSrtInfo,
		// finds the file.
		File target = ccFile(licenseKey, userId, contentId, playType, getCCFileExtension(ccUrl));
		target.getParentFile().mkdirs();
		new BinRequestTask(instance, new String[] { ccUrl }, new String[] { target.getPath() }, null, null).execute();
	}

	public static void deleteCCFile(String licenseKey, String userId, String contentId, String playType) {
		// Both are deleted, since which one was downloaded is not recorded.
		ccFile(licenseKey, userId, contentId, playType, "smi").delete();
		ccFile(licenseKey, userId, contentId, playType, "srt").delete();
	}

	private static Activity playerActivity = null;
	private static boolean bluetoothConnected = false;

	/**
	 * The running player, which finishActivity closes before another one starts.
	 */
	public static void setActivity(Activity activity) {
		// A later call replaces the reference without finishing the earlier activity.
		playerActivity = activity;
	}

	public static void finishActivity() {
		// A player already finishing is not finished again; the reference is cleared either way.
		if (playerActivity != null && !playerActivity.isFinishing()) {
			playerActivity.finish();
		}
		playerActivity = null;
	}

	/**
	 * Whether a Bluetooth (A2DP) device is connected, as the player last saw it.
	 */
	public static void setBluetoothConnected(boolean connected) {
		bluetoothConnected = connected;
	}

	/**
	 * An external (presentation) display is attached, unless the blacklist lets this model through.
	 */
	public static boolean isHdmiConnected() {
		// The bypass matches the whole model name, ignoring case.
		String[] bypass = mediaGuard().getHdmiListBypass();
		if (bypass != null) {
			for (String model : bypass) {
				if (model.equalsIgnoreCase(Build.MODEL)) {
					return false;
				}
			}
		}
		DisplayManager displays = (DisplayManager) instance.getSystemService(Context.DISPLAY_SERVICE);
		// Any presentation display counts, wireless and virtual ones included.
		return displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length > 0;
	}

	private static boolean labelHasKeyword(String label, String[] keywords) {
		if (label == null || keywords == null) {
			return false;
		}
		String lower = label.toLowerCase(Locale.ROOT);
		for (String keyword : keywords) {
			// A case-insensitive substring match; null and empty keywords are skipped, since ""
			// would match every label.
			if (keyword != null && keyword.length() > 0 && lower.contains(keyword.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The name of an installed screen-capture app (by the blacklist's application ids, the
	 * always-blocked names, and Game Launcher for the sites that list it), or null.
	 */
	public static String getInstalledCaptureAppName(Context context) {
		MediaGuardManager guard = mediaGuard();
		List<String> ids = new ArrayList<String>();
		if (guard.getApplicationIdList() != null) {
			// Copied into a list so the Game Launcher ids can be added.
			ids.addAll(Arrays.asList(guard.getApplicationIdList()));
		}
		if (guard.isLicenseToGameLauncher()) {
			ids.addAll(Arrays.asList(MediaGuardManager.SCREEN_CAPTURE_LICENCE_INSTALL_LIST));
		}
		PackageManager pm = context.getPackageManager();
		for (ApplicationInfo app : pm.getInstalledApplications(0)) {
			String label = String.valueOf(pm.getApplicationLabel(app));
			// The first match in the package manager's order is the answer.
			if (ids.contains(app.packageName) || labelHasKeyword(label, MediaGuardManager.SCREEN_CAPTURE_INSTALLED_APP_LIST)) {
				return label;
			}
		}
		return null;
	}

	/**
	 * The name of a running capture or remote-support app, or "" when none runs. The names come
	 * from the blacklist (less its bypass list), or the built-in keywords when it has none.
	 */
	public static String getRunningCaptureAppName(Context context) {
		MediaGuardManager guard = mediaGuard();
		// The built-in keywords are used only when the blacklist has no list of its own.
		String[] blackList = guard.getBlackList() != null ? guard.getBlackList() : RemoteConstants.screenRecorderKeywords;
		String[] supportList = guard.getCsAppList() != null ? guard.getCsAppList() : RemoteConstants.mobileSupportKeywords;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// getRunningAppProcesses can return null.
		if (processes == null) {
			return "";
		}
		PackageManager pm = context.getPackageManager();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.processName.equals(context.getPackageName())) {
				continue;
			}
			String label = process.processName;
			try {
				// A name such as "pkg:service" finds no package and keeps its process name.
				label = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(process.processName, 0)));
			} catch (PackageManager.NameNotFoundException e) {
				// a process without a package keeps its process name
			}
			// The bypass is checked before both lists, so a bypassed label is never reported.
			if (labelHasKeyword(label, guard.getBlackListBypass())) {
				continue;
			}
			if (labelHasKeyword(label, blackList) || labelHasKeyword(label, supportList)) {
				return label;
			}
		}
		return "";
	}

	/**
	 * The play position and total play time of the current content, kept as its recent play.
	 */
	public static void addContentsUsageLog(String playType, long positionMs, long totalMs) {
		// Nothing is saved without a selected site and a current content.
		if (authInfo == null || currentContent == null) {
			return;
		}
		ContentsUsageDb db = usageDb();
		db.saveRecentPlay(currentContent.getRUserId(), currentContent.getId(), playType, positionMs, totalMs);
		db.closeDatabase();
	}

	/**
	 * The bookmarks of the current content, or null when it has none.
	 */
	public static FavoriteList getFavorites() {
		ContentsUsageDb db = usageDb();
		// Needs a selected site and a current content; either one null throws.
		FavoriteList favorites = db.getFavorites(currentContent.getId());
		db.closeDatabase();
		return favorites;
	}

	/**
	 * A new bookmark's thumbnail path.
	 */
	public static String newFavoriteThumbnailPath() {
		ContentsUsageDb db = usageDb();
		String path = db.newFavoriteThumbnailPath();
		db.closeDatabase();
		return path;
	}

	/**
	 * Adds a bookmark of the current content at position, with its thumbnail; returns its id.
	 */
	public static int addFavorite(long position, String thumbnailPath) {
		ContentsUsageDb db = usageDb();
		int id = db.addFavorite(currentContent.getId(), thumbnailPath, position);
		db.closeDatabase();
		return id;
	}

	/**
	 * Deletes the bookmark with this id and its thumbnail.
	 */
	public static void deleteFavorite(Integer favoriteId) {
		ContentsUsageDb db = usageDb();
		db.deleteFavorite(favoriteId);
		db.closeDatabase();
	}

	/**
	 * The stored watermark of the content, for the given action, or null when none is kept.
	 */
	public static ActionInfo getWatermarkAction(ActionInfo action, String licenseKey, String contentId) {
		SharedPreferences prefs = instance.getSharedPreferences("watermark", Context.MODE_PRIVATE);
		String key = watermarkKey(licenseKey, contentId);
		File image = watermarkImage(licenseKey, contentId);
		// A watermark counts as kept when either its text or its image is present.
		if (!prefs.contains(key + "_text") && !image.exists()) {
			return null;
		}
		ActionInfo watermark = new ActionInfo();
		// action must not be null.
		watermark.setActionType(action.getActionType());
		watermark.setUserId(action.getUserId());
		watermark.setWatermarkText(prefs.getString(key + "_text", null));
		watermark.setWatermarkTextColor(prefs.getString(key + "_textcolor", null));
		watermark.setWatermarkTextSize(prefs.getString(key + "_textsize", null));
		watermark.setWatermarkHorzAlign(prefs.getString(key + "_horzalign", null));
		watermark.setWatermarkVertAlign(prefs.getString(key + "_vertalign", null));
		if (image.exists()) {
			watermark.setWatermarkImage(image.getPath());
		}
		return watermark;
	}

	/**
	 * Only the licence key and content id pick the path; the other arguments are not used.
	 */
	public static String getWatermarkImageSavePath(String userId, String licenseKey, String actionType, String contentId) {
		return watermarkImage(licenseKey, contentId).getPath();
	}

	/**
	 * Like downloadCCResources; the handler gets message 1 when the caption is there.
	 */
	public static void downloadCCResourcesWithHandler(String ccTag, String filePath, String userId, String licenseKey, String contentId, String playType, Handler handler) {
		File target = ccFile(licenseKey, userId, contentId, playType, getCCFileExtension(ccTag));
		target.getParentFile().mkdirs();
		new BinRequestTask(instance, new String[] { ccTag }, new String[] { target.getPath() }, handler, null).execute();
	}

	/**
	 * A caption file's text, in the charset its bytes show (UTF-8 when nothing is detected).
	 */
	private static String readCaption(File file) {
		if (!file.exists()) {
			return null;
		}
		try {
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				// Stops early at end of stream; read then counts only the bytes actually filled.
				if (n < 0) {
					break;
				}
				read += n;
			}
			in.close();
			UniversalDetector detector = new UniversalDetector(null);
			detector.handleData(data, 0, read);
			detector.dataEnd();
			// Null when detection is unsure, which falls back to UTF-8.
			String charset = detector.getDetectedCharset();
			String text = new String(data, 0, read, charset != null ? Charset.forName(charset) : StandardCharsets.UTF_8);
			// The byte-order mark is dropped so it does not show up in the first cue.
			return text.startsWith("\uFEFF") ? text.substring(1) : text;
		} catch (IOException e) {
			LogHelper.logExceptionSkipped(Boolean.TRUE, "StarplayerApplication", e);
			return null;
		}
	}

	/**
	 * The cues of the content's SMI caption: each SYNC's start in ms and its text (HTML), or null
	 * when there is no caption.
	 */
	public static ArrayList<ProgressMarker> getSmiInfo(String userId, String ownerId, String contentId, String playType) {
		// The licence key comes from the selected site, so one must be set.
		String text = readCaption(ccFile(authInfo.getLicenseKey(), userId, contentId, playType, "smi"));
		if (text == null) {
			return null;
		}
		ArrayList<ProgressMarker> cues = new ArrayList<ProgressMarker>();
		// Quotes around the start value are optional and case is ignored; <SYNC Start=1000><P>Hi
		// gives 1000 and "Hi".
		Matcher sync = Pattern.compile("<sync\\s+start\\s*=\\s*\"?(\\d+)\"?[^>]*>", Pattern.CASE_INSENSITIVE).matcher(text);
		List<long[]> syncs = new ArrayList<long[]>();
		while (sync.find()) {
			syncs.add(new long[] { Long.parseLong(sync.group(1)), sync.start(), sync.end() });
		}
		for (int i = 0; i < syncs.size(); i++) {
			// A cue's text runs to the next SYNC tag, and the last one to the end of the file.
			int to = i + 1 < syncs.size() ? (int) syncs.get(i + 1)[1] : text.length();
			// Only p, body and sami tags are stripped, which also removes the closing tags after
			// the last cue; tags such as br stay.
			String body = text.substring((int) syncs.get(i)[2], to).replaceAll("(?is)</?(p|body|sami)(\\s[^>]*)?>", "").trim();
			cues.add(new ProgressMarker(syncs.get(i)[0], body));
		}
		// A file with no SYNC tag gives null, as a missing file does.
		return cues.isEmpty() ? null : cues;
	}

	/**
	 * The cues of the content's SRT caption: start and end in ms and the text lines joined by
	 * <br>, or null when there is no caption.
	 */
	public static ArrayList<ProgressRange> getSrtInfo(String userId, String ownerId, String contentId, String playType) {
		String text = readCaption(ccFile(authInfo.getLicenseKey(), userId, contentId, playType, "srt"));
		if (text == null) {
			return null;
		}
		ArrayList<ProgressRange> cues = new ArrayList<ProgressRange>();
		Pattern times = Pattern.compile("(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");
		// Dropping CR lets CRLF files split; blocks are separated by blank or whitespace-only
		// lines.
		for (String block : text.replace("\r", "").split("\n\\s*\n")) {
			String[] lines = block.trim().split("\n");
			for (int i = 0; i < lines.length; i++) {
				Matcher m = times.matcher(lines[i]);
				// The first timing line of a block starts the cue; the lines before it, such as
				// the cue number, are ignored.
				if (m.find()) {
					StringBuilder body = new StringBuilder();
					for (int j = i + 1; j < lines.length; j++) {
						body.append(j > i + 1 ? "<br>" : "").append(lines[j]);
					}
					cues.add(new ProgressRange(srtTime(m, 1), srtTime(m, 5), body.toString()));
					// Each block gives at most one cue.
					break;
				}
			}
		}
		return cues.isEmpty() ? null : cues;
	}

	private static long srtTime(Matcher m, int group) {
		// 01:02:03,456 gives 3723456. The fraction is read as milliseconds as written, so ",5"
		// gives 5, not 500.
		return ((Long.parseLong(m.group(group)) * 60 + Long.parseLong(m.group(group + 1))) * 60
				+ Long.parseLong(m.group(group + 2))) * 1000 + Long.parseLong(m.group(group + 3));
	}

	/**
	 * The cue showing at time ms: the last one that starts at or before it; -1 before the first.
	 */
	public static int getSmiSyncIndex(long time, ArrayList<ProgressMarker> cues) {
		int index = -1;
		if (cues != null) {
			// Stops at the first later start, so the cues must be in start order: starts 0, 1000
			// and 5000 at time 3000 give 1.
			for (int i = 0; i < cues.size() && cues.get(i).getOffset() <= time; i++) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * The cue whose start..end holds time ms, or -1 when none does.
	 */
	public static int getSrtSyncIndex(long time, ArrayList<ProgressRange> cues) {
		if (cues != null) {
			for (int i = 0; i < cues.size(); i++) {
				// The end is exclusive, and where cues overlap the first one listed wins.
				if (cues.get(i).getStart() <= time && time < cues.get(i).getEnd()) {
					return i;
				}
			}
		}
		return -1;
	}
}
