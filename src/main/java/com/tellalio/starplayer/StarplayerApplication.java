package com.tellalio.starplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.co.tellalio.libaxis.util.AxisUtil;

/**
 * The application: a static service locator for the screens, the databases and the player. It
 * holds the selected site (its licence session), the external call's action, the content being
 * played and the last screen's intent.
 */
public class StarplayerApplication extends Application {
	private static StarplayerApplication instance = null;
	private static SessionInfo authInfo = null;
	private static ActionInfo actionInfo = null;
	private static ContentInfo currentContent = null;
	private static Intent lastIntent = null;
	private static boolean enabled = false;
	private static MediaGuardManager mediaGuard = null;

	@Override
	public void onCreate() {
		super.onCreate();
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
		if (info != null && info.getLicenseKey() != null && info.getUserId() != null) {
			LicenseDatabase db = new LicenseDatabase(instance);
			SessionInfo saved = db.addLicenseAuthInfoAndGetSavedAuthInfo(info);
			db.close();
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
		return sites != null ? sites : new ArrayList<SessionInfo>();
	}

	/**
	 * Records in the selected site's row whether the event server has this device registered.
	 */
	public static void registerDeviceId(boolean registered) {
		if (authInfo == null) {
			return;
		}
		authInfo.setRegistered(registered);
		LicenseDatabase db = new LicenseDatabase(instance);
		db.updateLicenseAuthInfo(authInfo);
		db.close();
	}

	/**
	 * Removes a site's downloaded contents from the device: files, rows, usage, captions and
	 * watermarks. Every caller passes false for withEvents: the server has already dropped the
	 * device, so no delete events go out.
	 */
	public static void deleteContents(SessionInfo session, boolean withEvents) {
		if (session == null) {
			return;
		}
		ContentsDatabase db = new ContentsDatabase(instance, session.getLicenseKey(), session.getUserId());
		List<ContentInfo> contents = db.getContentList(false);
		ContentsUsageDb usageDb = new ContentsUsageDb(instance, session.getUserId(), session.getLicenseKey());
		if (contents != null) {
			for (ContentInfo content : contents) {
				db.deleteContent(content.getId2());
				usageDb.removeContent(content.getId2(), session.getUserId(), "download");
				deleteCCFile(session.getLicenseKey(), content.getRUserId2(), content.getId2(), "download");
				clearWatermarkData(null, session.getLicenseKey(), content.getId2());
			}
		}
		usageDb.closeDatabase();
		db.close();
	}

	public static void setActionInfo(ActionInfo action) {
		actionInfo = action;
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
	public static void setEnabled(boolean isEnabled) {
		enabled = isEnabled;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean isNetworkConnected() {
		NetworkInfo info = ((ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = ((ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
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
		dir.mkdirs();
		try {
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
		return false;
	}

	/**
	 * Free bytes on the storage chosen in the settings.
	 */
	public static long getAvailableStorage() {
		return new File(AppSettings.getStoragePath(instance)).getUsableSpace();
	}

	/**
	 * Now as yyyyMMddHHmmss, the form PushInfo and ContentsDatabase parse back.
	 */
	public static String getCurrentTimestamp() {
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
			if (Build.MODEL.startsWith(row[0])) {
				AppSettings.setHardwareAcceleration(instance, row[1].equals("SW") ? 0 : 2);
				break;
			}
		}
		AppSettings.setInitHwAccelMode(instance, true);
	}

	/**
	 * Answers true when the app runs in the BlueStacks emulator.
	 */
	public static void checkBlueStacks(Activity activity, DeviceCheckCallback callback) {
		boolean blueStacks = new File("/data/bluestacks.prop").exists();
		for (String value : new String[] { Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.PRODUCT }) {
			if (value != null && value.toLowerCase(Locale.ROOT).contains("bluestacks")) {
				blueStacks = true;
			}
		}
		callback.onResult(blueStacks);
	}

	/**
	 * Answers true on an emulator or virtual machine, as Build describes the device.
	 */
	public static void checkDeviceSupport(Activity activity, DeviceCheckCallback callback) {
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
		String[] bypass = mediaGuard().getRootingListBypass();
		if (bypass != null) {
			for (String model : bypass) {
				if (model.equalsIgnoreCase(Build.MODEL)) {
					return false;
				}
			}
		}
		for (String path : new String[] { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk" }) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	private static ContentsDatabase contentsDb() {
		return new ContentsDatabase(instance, authInfo.getLicenseKey(), authInfo.getUserId());
	}

	private static ContentsUsageDb usageDb() {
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
	public static List<ContentInfo> getContentsByLicense(String category) {
		ContentsDatabase db = contentsDb();
		List<ContentInfo> contents = db.getListInSameCategory(category);
		db.close();
		return contents;
	}

	public static Map<String, CategoryInfo> getContentsMap() {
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
			Map<String, Long> usage = getUsageLogMap(content.getRUserId2(), content.getId2(), "download");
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
		List<Map<String, Object>> logs = db.getRecentList(authInfo.getUserId(), max);
		db.closeDatabase();
		return logs;
	}

	/**
	 * Reloads the content's index list from the database when it holds one.
	 */
	public static void saveContent(ContentInfo content) {
		ContentsDatabase db = contentsDb();
		db.loadPlaybackIndex(content, content.getId2());
		db.close();
	}

	/**
	 * Sends again the events queued while offline (as online=no); each one the server answers is
	 * taken off the queue.
	 */
	public static void sendMissedAppEvents() {
		if (!isNetworkConnected()) {
			return;
		}
		MissedAppEventDb db = new MissedAppEventDb(instance);
		final List<Map<String, Object>> events = db.getMissedAppEvents();
		db.close();
		if (events == null) {
			return;
		}
		String[] urls = new String[events.size()];
		List<String[]> params = new ArrayList<String[]>();
		for (int i = 0; i < events.size(); i++) {
			urls[i] = (String) events.get(i).get("event_url");
			params.add((String[]) events.get(i).get("params"));
		}
		StringRequestTask task = new StringRequestTask(instance, urls, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				@SuppressWarnings("unchecked")
				List<StringRequestTask.StringResult> results = (List<StringRequestTask.StringResult>) msg.obj;
				MissedAppEventDb db = new MissedAppEventDb(instance);
				for (int i = 0; i < results.size(); i++) {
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
		SharedPreferences.Editor editor = instance.getSharedPreferences("watermark", 0).edit();
		List<String> urls = new ArrayList<String>();
		List<String> paths = new ArrayList<String>();
		for (ContentInfo content : action.getContents()) {
			String key = watermarkKey(licenseKey, content.getId2());
			editor.putString(key + "_text", action.getWatermarkText());
			editor.putString(key + "_textcolor", action.getWatermarkTextColor());
			editor.putString(key + "_textsize", action.getWatermarkTextSize());
			editor.putString(key + "_horzalign", action.getWatermarkHorzAlign());
			editor.putString(key + "_vertalign", action.getWatermarkVertAlign());
			if (action.getWatermarkImage() != null && action.getWatermarkImage().length() > 0) {
				File image = watermarkImage(licenseKey, content.getId2());
				image.getParentFile().mkdirs();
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
		instance.getSharedPreferences("watermark", 0).edit().remove(key + "_text").remove(key + "_textcolor")
				.remove(key + "_textsize").remove(key + "_horzalign").remove(key + "_vertalign").apply();
		watermarkImage(licenseKey, contentId).delete();
	}

	/**
	 * "srt" for an SRT caption URL, otherwise "smi".
	 */
	public static String getCCFileExtension(String ccTag) {
		return ccTag != null && ccTag.toLowerCase(Locale.ROOT).contains(".srt") ? "srt" : "smi";
	}

	/**
	 * Where a content's caption is kept: by licence, user, content and play type, so that it is
	 * found again once the content's row is gone.
	 */
	private static File ccFile(String licenseKey, String userId, String contentId, String playType, String extension) {
		return new File(getStarPlayerDir() + "/cc/" + Md5Hash.toHex(Md5Hash.md5(licenseKey + userId + contentId + playType)) + "." + extension);
	}

	/**
	 * Fetches a content's caption (SMI or SRT) into the caption cache; path, the media file, is
	 * not needed for that.
	 */
	public static void downloadCCResources(String ccUrl, String path, String userId, String licenseKey, String contentId, String playType) {
		File target = ccFile(licenseKey, userId, contentId, playType, getCCFileExtension(ccUrl));
		target.getParentFile().mkdirs();
		new BinRequestTask(instance, new String[] { ccUrl }, new String[] { target.getPath() }, null, null).execute();
	}

	public static void deleteCCFile(String licenseKey, String userId, String contentId, String playType) {
		ccFile(licenseKey, userId, contentId, playType, "smi").delete();
		ccFile(licenseKey, userId, contentId, playType, "srt").delete();
	}
}
