/*
 * Builds usage events (app start, content begin, progress and end, downloads, deletions, device
 * registration) from device and account fields and posts them to the event URL in the auth info.
 * Each event method packs a flat key/value String array, wraps it in a list with a parallel array
 * of URLs, and passes both to sendEvent, which starts a StringRequestTask on the thread pool. The
 * task reports to a handler from genEventResultHandler, which parses each response, hands failures
 * to saveMissedEvent, and forwards the parsed list to the caller's handler as what 0, or sends -1
 * on any other status. When the network is down the event goes straight to saveMissedEvent and the
 * caller gets -1. saveMissedEvent writes to a local database only for the three content playback
 * events.
 */
package app.event;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.tellalio.starplayer.StarplayerApplication;

import app.contents.MissedAppEventDb;
import app.crypto.Md5Hash;
import app.device.LogHelper;
import app.http.StringRequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance keeps one task reference in sendTask, and each send replaces it, so cancelSend can
 * reach only the latest task.
 */
public class AppEventCtrl {
	/**
	 * Event names that saveMissedEvent keeps. They are compared case-insensitively with the event
	 * value, and other events are not stored, whether they failed or were sent offline.
	 */
	private static final String[] contentEvents = { "begin_content", "playing_content",
			"end_content" };

	private Context context = null;
	/**
	 * Used by logEvent to report a failed delivery together with its params, status code and
	 * result code.
	 */
	private SessionController sender;
	private String license = null;
	private String userId = null;
	/**
	 * Set in the constructor to the MD5 hex of ANDROID_ID, so requests carry the hash and not the
	 * raw id.
	 */
	private String deviceId = null;
	private String deviceModel = null;
	private String osVersion = null;
	private String appVersion = null;
	/**
	 * Either rooting or normal, fixed when the controller is built.
	 */
	private String state = null;
	/**
	 * Task most recently started by sendEvent. It stays null until the first send, which is why
	 * cancelSend checks for null.
	 */
	private StringRequestTask sendTask = null;

	/**
	 * License keys that isBlockedLicense matches against. logEvent reports a failure only when the
	 * current key is one of these.
	 */
	private final String[] blockedLicenses = {
			"193C88AC-2B4B-4FD4-8392-B8C010950D89",
			"A48F04A1-9AEF-46AA-9F1D-6F4AEE25F3FC",
			"11C9793E-6CE5-4E1F-9AAD-F34D9823C6CB" };

	/**
	 * Carries the per-request data a result handler needs. eventUrls[i] and paramLists.get(i)
	 * describe the i-th request, so both must stay index-aligned with the responses the task
	 * returns.
	 */
	private static class HandlerWithRedirect extends Handler {
		/**
		 * The caller's handler, which may be null. When it is null, results are still logged and
		 * saved but nothing is forwarded.
		 */
		protected Handler redirect = null;
		protected String[] eventUrls = null;
		/**
		 * One param array per request, in the same order as eventUrls.
		 */
		protected List<String[]> paramLists = null;

		/**
		 * The no-argument Handler constructor binds to the looper of the calling thread, so result
		 * messages are handled on that thread.
		 */
		public HandlerWithRedirect(Handler redirect, String[] eventUrls,
				List<String[]> paramLists) {
			super();
			LogHelper.logErrorSkipped(true, "AppEventCtrl",
					"HandlerWithRedirect()");

			this.redirect = redirect;
			this.eventUrls = eventUrls;
			this.paramLists = paramLists;
		}

	}

	/**
	 * Returns a handler that keeps the URLs and params of one send, so each response can be
	 * matched to its request by index. The same two objects passed to sendEvent must be passed
	 * here.
	 */
	private HandlerWithRedirect genEventResultHandler(Handler redirect,
			final String[] eventUrls, final List<String[]> paramLists) {

		return new HandlerWithRedirect(redirect, eventUrls, paramLists) {

			@Override
			public void handleMessage(Message msg) {

				// what 1 means the task finished and obj holds one StringResult per request. Any
				// other what is treated as a failure of the whole batch.
				switch (msg.what) {
				case 1:

					LogHelper
							.logErrorSkipped(true, "AppEventCtrl",
									"genEventResultHandler >> handleMessage() >>> AsyncHttpRequestStringTask.STATUS_DONE");
					@SuppressWarnings("unchecked")
					List<StringRequestTask.StringResult> responses = (List<StringRequestTask.StringResult>) msg.obj;
					List<AppEventParser.AppEvent> results = new ArrayList<AppEventParser.AppEvent>();

					// Indexes eventUrls and paramLists with the response index, so the task must
					// return no more responses than there were requests.
					for (int i = 0; i < responses.size(); ++i) {
						boolean isSuccess = false;
						// resultData is used only when resultCode matches RESULT_SUCCESS. Any
						// other code leaves response null, and that null is handled as a failure
						// below.
						String response = responses.get(i).resultCode == "RESULT_SUCCESS" ? responses
								.get(i).resultData : null;

						LogHelper
								.logErrorSkipped(true, "AppEventCtrl",
										"Response: " + response);

						AppEventParser.AppEvent ev = null;

						if (response != null) {
							AppEventParser parser = new AppEventParser();
							ev = parser.parse(response);

							// Any parsed event counts as delivered, even with a nonzero error
							// code. Such events are reported through logEvent but not saved for
							// resending.
							if (ev != null) {
								isSuccess = true;
								
								if(ev.getErrorCode() != 0){
									logEvent(eventUrls[i], paramLists.get(i), "Error Code not 0", 
											responses.get(i).statusCode, "" + ev.getErrorCode()  );
								}
							}
						}

						// A null response and a parse failure are handled the same way: reported,
						// then offered to saveMissedEvent, which stores the event only if it is a
						// content event.
						if (!isSuccess) {
							logEvent(eventUrls[i], paramLists.get(i),
									"Response Null Or Parse Error",
									responses.get(i).statusCode,
									responses.get(i).resultCode);
							AppEventCtrl.saveMissedEvent(context, eventUrls[i],
									paramLists.get(i));
						}

						// Null is added for each failed request, so results stays index-aligned
						// with the requests. For example, three requests where the second fails
						// give [ev, null, ev].
						results.add(ev);

					}

					// The caller receives what 0 with the results list, not the task's own what 1.
					if (redirect != null)
						redirect.sendMessage(Message.obtain(redirect, 0,
								results));

					break;
				default:
					LogHelper
							.logErrorSkipped(true, "AppEventCtrl",
									"genEventResultHandler >> handleMessage() >>> default");

					// The caller gets an empty what -1, the same signal the event methods send
					// when offline.
					if (redirect != null)
						redirect.sendEmptyMessage(-1);
				}

				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Reads license, user id, hashed device id, model, OS version, app version and root state
	 * once. The event methods reuse these values, while the event URL is read again on every call.
	 */
	@SuppressWarnings("unchecked")
	public AppEventCtrl(Context context) {
		this.context = context;

		LogHelper.logErrorSkipped(true, "AppEventCtrl", "AppEventCtrl");

		license = StarplayerApplication.getAuthInfo().getLicenseKey();
		userId = StarplayerApplication.getAuthInfo().getUserId();
		// Uses the same hashing as the fallback in saveMissedEvent, so stored and sent device ids
		// match for one device.
		deviceId = Md5Hash.toHex(Md5Hash.md5(Settings.Secure.getString(
				context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID)));
		deviceModel = android.os.Build.MODEL;
		osVersion = "Android " + android.os.Build.VERSION.RELEASE;

		try {
			// GET_META_DATA is passed, but only versionName is read from the result.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			appVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Construction continues with "unknown" as the version, so events still carry an
			// app_version field.
			appVersion = "unknown";

			LogHelper.logExceptionSkipped(true, "AppEventCtrl", e);
		}
		state = StarplayerApplication.isRooting() ? "rooting" : "normal";
		// The callback reads the method entry from a what 1 map reply and does nothing else with
		// it.
		sender = new SessionController(context, new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					Map<String,String> response = (Map<String, String>) msg.obj;
					String method = response.get("method");
				}
				
			}
    		
    	});
	}

	/**
	 * Serializes the params to JSON and reports them with the error text and codes through sender.
	 * Nothing happens unless isBlockedLicense returns true.
	 */
	private void logEvent(String eventUrl, String[] paramList,
			String errorLog, String statusCode, String resultCode) {

		if (isBlockedLicense()) {
			JSONObject jo = null;
			String s = "";
			try {
				jo = toJson(paramList);
				s = jo.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			sender.reportMissProgress(eventUrl, errorLog, s, statusCode, resultCode);
		}

	}

	/**
	 * Pairs each even-index key with the following odd-index value. {"a","1","b","2"} gives
	 * {"a":"1","b":"2"}. A trailing key with no value is dropped, and a pair whose value is null
	 * is skipped because the next key overwrites the pending one.
	 */
	public static JSONObject toJson(String... params) throws JSONException {
		JSONObject result = new JSONObject();
		String key = null;
		String value = null;

		for (int i = 0; i < params.length; ++i) {
			if ((i + 1) % 2 == 0) {
				value = params[i];
			} else {
				key = params[i];
			}

			if (key != null && value != null) {
				result.put(key, value);
				key = value = null;
			}
		}
		return result;
	}

	/**
	 * Returns null, not an empty map, for null or odd-length input. With duplicate keys the last
	 * value wins. {"event","end_content","date","x"} maps event to end_content and date to x.
	 */
	private static Map<String, String> toParamMap(String[] params) {
		Map<String, String> ret = null;
		Map<String, String> map = null;

		try {
			if (params != null && params.length % 2 == 0) {
				map = new HashMap<String, String>();

				for (int i = 0; i < params.length; i += 2) {
					map.put(params[i], params[i + 1]);
				}

				ret = map;
			}
		} catch (Exception e) {

			LogHelper.logExceptionSkipped(true, "AppEventCtrl", e);
		}

		return ret;
	}

	/**
	 * Reads the license from the auth info on every call instead of using the license field. The
	 * match is exact and case-sensitive.
	 */
	private boolean isBlockedLicense() {
		for (String s : blockedLicenses) {
			if (StarplayerApplication.getAuthInfo().getLicenseKey().equals(s))
				return true;
		}

		return false;
	}
	
	/**
	 * Cancels only the task from the latest sendEvent. Earlier tasks whose references were
	 * replaced keep running.
	 */
	public void cancelSend()
	{
		if( sendTask != null && sendTask.isCancelled() == false)
			sendTask.cancelTask();
	}

	/**
	 * eventUrl is stored as given. Values missing
	 * from params fall back to "unknown", the current device id and model, and "none" for
	 * user_param. Other missing fields are stored as null.
	 */
	public static void saveMissedEvent(Context mContext,String eventUrl, String[] params) {
		// Called both for offline sends and from the result handler after a failed response. It is
		// static, so it uses the Context passed in and not an instance field.
		LogHelper.logErrorSkipped(true, "AppEventCtrl", "saveMissedAppEvent("
				+ eventUrl + ")");

		// The map is rebuilt on each of the three passes. The names differ even ignoring case, so
		// at most one pass matches and an event is stored at most once.
		if (contentEvents != null) {
			for (int i = 0; i < contentEvents.length; ++i) {
				if (params != null && params.length > 0) {
					Map<String, String> map = toParamMap(params);

					// Precondition: any even-length params array must contain an event key,
					// because its value is compared directly.
					if (map != null
							&& map.get("event")
									.equalsIgnoreCase(contentEvents[i])) {
						LogHelper.logErrorSkipped(true, "AppEventCtrl",
								"saveMissedAppEvent parmas: " + map.toString());
						MissedAppEventDb db = new MissedAppEventDb(mContext);

						String event = map.get("event");
						String lic = map.get("license");
						// Only user_id, device_id, device_model and user_param have fallbacks.
						// Every other field is passed through, including null when absent.
						String userId = map.get("user_id") != null ? map
								.get("user_id") : "unknown";
						// The fallback hashes ANDROID_ID again, just as the constructor does, so
						// it yields the same value as the deviceId field.
						String deviceId = map.get("device_id") != null ? map
								.get("device_id") : Md5Hash
								.toHex(Md5Hash.md5(Settings.Secure.getString(
										mContext.getContentResolver(),
										android.provider.Settings.Secure.ANDROID_ID)));
						String deviceModel = map.get("device_model") != null ? map
								.get("device_model") : android.os.Build.MODEL;
						String userParam = map.get("user_param") != null ? map
								.get("user_param") : "none";
						String osVersion = map.get("os_version");
						String appVersion = map.get("app_version");
						String state = map.get("state");
						String contentId = map.get("content_id");
						String contentUrl = map.get("content_url");
						String playType = map.get("play_type");
						String playTime = map.get("play_time");
						String playTime2 = map.get("play_time2");

						String latestPlaytime = map.get("latest_playtime");
						String latestPlaytime2 = map.get("latest_playtime2");
						String sumLatestPlaytime = map.get("sum_latest_playtime");
						String sumLatestPlaytime2 = map.get("sum_latest_playtime2");
						String currentPos = map.get("current_position");
						String duration = map.get("content_duration");
						String date = map.get("date");
						String begincontentDate = map.get("begin_content_date");

						String playRatio = map.get("play_ratio");
						String latestRatioPlaytime = map.get("latest_ratio_playtime");
						String loopbackPlaytime = map.get("loopback_playtime");

						// The argument order follows addMissedAppEvent's parameters. The playTime2
						// group comes after sumLatestPlaytime, not next to playTime.
						db.addMissedAppEvent(eventUrl, event, lic, userId,
								userParam, deviceId, deviceModel, osVersion,
								appVersion, state, contentId, contentUrl,
								playType, playTime, latestPlaytime, sumLatestPlaytime,
								playTime2, latestPlaytime2, sumLatestPlaytime2,
								currentPos, duration, date, begincontentDate,
								playRatio, latestRatioPlaytime,	loopbackPlaytime);

						// A database is opened for each stored event and closed right after the
						// insert.
						db.close();
					}
				}
			}
		}
	}

	/**
	 * Returns true when a send task was started and false when offline. The outcome of the request
	 * arrives later through handler.
	 */
	public boolean beginApp(Handler handler, String networkTaskMsg) {
		LogHelper.logErrorSkipped(true, "AppEventCtrl", "beginApp");
		String[] params = { "event", "begin_app", "license", license,
				"user_id", userId, "device_id", deviceId, "device_model",
				deviceModel, "os_version", osVersion, "app_version",
				appVersion, "state", state, "date",
				StarplayerApplication.getCurrentTimestamp(), "online", "yes" };
		List<String[]> paramList = new ArrayList<String[]>();
		paramList.add(params);
		// One request goes to the event URL. The same value is also passed to saveMissedEvent as
		// its eventUrl argument.
		String[] eventUrls = { StarplayerApplication.getAuthInfo().getEventUrl() };
		// Connectivity is checked once, before sending. A network that drops afterwards shows up
		// as a failed response in the result handler.
		boolean isConnected = StarplayerApplication.isNetworkConnected();
		boolean isSendingEvent = false;

		if (!isConnected) {
			// begin_app is not in contentEvents, so saveMissedEvent does not store it, but the
			// caller still receives -1.
			saveMissedEvent(context, eventUrls[0],params);

			if (handler != null)
				handler.sendEmptyMessage(-1);
		} else {
			isSendingEvent = sendEvent(context, eventUrls, paramList,
					genEventResultHandler(handler, eventUrls, paramList),
					networkTaskMsg);
		}

		return isSendingEvent;
	}

	/**
	 * currentDate is sent as the date field instead of the current timestamp that other events
	 * use.
	 */
	public boolean beginContent(String contentId, String contentUrl,
			String playType, Handler handler, String networkTaskMsg,
			String userParam, String currentDate) {
		LogHelper.logErrorSkipped(true, "AppEventCtrl", "beginContent");
		// The content URL is encrypted with the license key before it leaves the device. Stored
		// missed events also hold this encrypted form.
		String encryptedUrl = StringCipher.encrypt(contentUrl, license);

		String[] params = { "event", "begin_content", "license", license,
				"user_id", userId, "device_id", deviceId, "device_model",
				deviceModel, "os_version", osVersion, "app_version",
				appVersion, "content_id", contentId, "content_url",
				encryptedUrl, "play_type", playType, "state", state, "date",
				currentDate, "user_param", userParam, "online", "yes" };

		boolean isConnected = StarplayerApplication.isNetworkConnected();
		List<String[]> paramList = new ArrayList<String[]>();
		paramList.add(params);
		String[] eventUrls = { StarplayerApplication.getAuthInfo().getEventUrl() };
		boolean isSendingEvent = false;

		if (!isConnected) {
			// begin_content is a content event, so it is stored for resending when offline.
			saveMissedEvent(context, eventUrls[0],params);

			if (handler != null)
				handler.sendEmptyMessage(-1);
		} else {
			isSendingEvent = sendEvent(context, eventUrls, paramList,
					genEventResultHandler(handler, eventUrls, paramList),
					networkTaskMsg);
		}

		return isSendingEvent;
	}

	/**
	 * contentIds, contentUrls and userParams must be index-aligned. A length mismatch between the
	 * first two returns false without sending, and a userParams shorter than contentIds throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public boolean deleteContentsList(String[] contentIds,
			String[] contentUrls, Handler handler, String networkTaskMsg,
			String[] userParams) {
		boolean res = false;

		LogHelper.logErrorSkipped(true, "AppEventCtrl", "deleteContentsList");

		if (contentIds.length != contentUrls.length)
			return false;

		String eventUrl = StarplayerApplication.getAuthInfo().getEventUrl();
		// One URL per content id keeps eventUrls the same length as paramList, which the result
		// handler relies on when it indexes both.
		List<String> eventUrlList = new ArrayList<String>();
		List<String[]> paramList = new ArrayList<String[]>();

		for (int i = 0; i < contentIds.length; ++i) {
			eventUrlList.add(eventUrl);
			String encryptedUrl = StringCipher.encrypt(contentUrls[i], license);

			String[] params = { "event", "delete_content", "license", license,
					"user_id", userId, "device_id", deviceId, "device_model",
					deviceModel, "os_version", osVersion, "app_version",
					appVersion, "content_id", contentIds[i], "content_url",
					encryptedUrl, "date",
					StarplayerApplication.getCurrentTimestamp(), "user_param",
					userParams[i], "online", "yes" };

			paramList.add(params);
		}

		String[] eventUrls = eventUrlList.toArray(new String[eventUrlList.size()]);
		boolean isConnected = StarplayerApplication.isNetworkConnected();

		if (!isConnected) {

			// The handler receives one -1 per content id, so three ids give three messages.
			// delete_content is not in contentEvents, so nothing is stored.
			for (String[] params : paramList) {
				saveMissedEvent(context, eventUrls[0],params);

				if (handler != null)
					handler.sendEmptyMessage(-1);
			}

		} else {
			// A single task carries all N requests, and the caller later gets one what 0 message
			// with N results.
			res = sendEvent(context, eventUrls, paramList,
					genEventResultHandler(handler, eventUrls, paramList),
					networkTaskMsg);
		}


		return res;
	}

	public boolean downloadBeginContent(String contentId, String contentUrl,
			Handler handler, String networkTaskMsg, String userParam) {

		LogHelper.logErrorSkipped(true, "AppEventCtrl", "downloadBeginContent");
		// Same encryption as beginContent. The event has no play_type or state field.
		String encryptedUrl = StringCipher.encrypt(contentUrl, license);

		String[] params = { "event", "download_begin_content", "license",
				license, "user_id", userId, "device_id", deviceId,
				"device_model", deviceModel, "os_version", osVersion,
				"app_version", appVersion, "content_id", contentId,
				"content_url", encryptedUrl, "date",
				StarplayerApplication.getCurrentTimestamp(), "user_param",
				userParam, "online", "yes" };

		boolean isConnected = StarplayerApplication.isNetworkConnected();
		List<String[]> paramList = new ArrayList<String[]>();
		paramList.add(params);
		String[] eventUrls = { StarplayerApplication.getAuthInfo().getEventUrl() };
		boolean isSendingEvent = false;

		if (!isConnected) {
			// download_begin_content is not a content event, so offline it is only signaled, not
			// stored.
			saveMissedEvent(context, eventUrls[0],params);

			if (handler != null)
				handler.sendEmptyMessage(-1);
		} else {
			isSendingEvent = sendEvent(context, eventUrls, paramList,
					genEventResultHandler(handler, eventUrls, paramList),
					networkTaskMsg);
		}

		return isSendingEvent;
	}

	public boolean downloadEndContent(String contentId, String contentUrl,
			Handler handler, String networkTaskMsg, String userParam) {
		LogHelper.logErrorSkipped(true, "AppEventCtrl", "downloadEndContent");
		String encryptedUrl = StringCipher.encrypt(contentUrl, license);

		// The event name sent is download_content.
		String[] params = { "event", "download_content", "license", license,
				"user_id", userId, "device_id", deviceId, "device_model",
				deviceModel, "os_version", osVersion, "app_version",
				appVersion, "content_id", contentId, "content_url",
				encryptedUrl, "date",
				StarplayerApplication.getCurrentTimestamp(), "user_param",
				userParam, "online", "yes" };

		boolean isConnected = StarplayerApplication.isNetworkConnected();
		List<String[]> paramList = new ArrayList<String[]>();
		paramList.add(params);
		String[] eventUrls = { StarplayerApplication.getAuthInfo().getEventUrl() };
		boolean isSendingEvent = false;

		if (!isConnected) {
			saveMissedEvent(context, eventUrls[0],params);

			if (handler != null)
				handler.sendEmptyMessage(-1);
		} else {
			isSendingEvent = sendEvent(context, eventUrls, paramList,
					genEventResultHandler(handler, eventUrls, paramList),
					networkTaskMsg);
		}

		return isSendingEvent;
	}

	/**
	 * Times are in milliseconds. play_time_2, play_time_3 and currentPosition are clamped to [0,
	 * duration]. latestPlaytime is clamped to [0, 180000], which is 180 s. The loopback and
	 * latestPlaytime3 values are floored at 0.
	 */
	public boolean endContent(String contentID, String contentURL,
			String playType, long play_time, long play_time_2,
			long latestPlaytime, long sumLatestPlaytime, long play_time_3,
			long latestPlaytime2, long sumLatestPlaytime2,
			long currentPosition, long duration, Handler handler,
			String networkTaskMessage, String userParam,
			String beginContentDate, 
			long latestRatioPlaytime,
			long loopbackPlaytime,
			long loopbackLatestPlaytime,
			long latestPlaytime3)
			{
		// Clamps the raw milliseconds first, then rounds them to seconds, so a stored or sent
		// value never exceeds the rounded duration plus one.
		LogHelper.logErrorSkipped(true, "AppEventCtrl", "endContent");

		// For example, duration 60000 with play_time_2 75000 becomes 60000. A negative value
		// becomes 0.
		if (duration < play_time_2) {
			play_time_2 = duration;
		} else if (play_time_2 < 0) {
			play_time_2 = 0;
		}
		
		if (duration < play_time_3) {
			play_time_3 = duration;
		} else if (play_time_3 < 0) {
			play_time_3 = 0;
		}
		

		if (duration < currentPosition) {
			currentPosition = duration;
		} else if (currentPosition < 0) {
			currentPosition = 0;
		}
		
		// For example, 200000 ms becomes 180000 and then 180 s. This cap does not depend on
		// duration.
		if (latestPlaytime > 1000*180) {
			latestPlaytime = 1000*180;
		} else if (latestPlaytime < 0) {
			latestPlaytime = 0;
		}
		
		if (latestPlaytime2 < 0) {
			latestPlaytime2 = 0;
		}
		
		if (loopbackPlaytime < 0) {
			loopbackPlaytime = 0;
		}
		
		if (loopbackLatestPlaytime < 0) {
			loopbackLatestPlaytime = 0;
		}
		
		if (latestPlaytime3 < 0) {
			latestPlaytime3 = 0;
		}

		// millisecond values are rounded to whole seconds
		long currentPositionSec = currentPosition / 1000;
		// Halves round down: remainder 500 stays, 501 rounds up. So 12500 ms gives 12 s and 12501
		// ms gives 13 s.
		if (500 < (currentPosition % 1000))
			currentPositionSec += 1;

		long playTimeSec = play_time_2 / 1000;
		if (500 < (play_time_2 % 1000))
			playTimeSec += 1;

		long latestPlaytimeSec = latestPlaytime / 1000;
			if (500 < (latestPlaytime % 1000))
				latestPlaytimeSec += 1;
			
		
		long sumLatestPlaytimeSec = sumLatestPlaytime / 1000;
		if (500 < (sumLatestPlaytime % 1000))
			sumLatestPlaytimeSec += 1;
		
		// Computed the same way as the other seconds values, but not placed into params.
		long latestPlaytimeSec3 = latestPlaytime3 / 1000;
		if (500 < (latestPlaytime3 % 1000))
			latestPlaytimeSec3 += 1;

		long latestRatioPlaytimeSec = latestRatioPlaytime / 1000;
		if (500 < (latestRatioPlaytime % 1000))
			latestRatioPlaytimeSec += 1;
		
		long loopbackPlaytimeSec = loopbackPlaytime / 1000;
		if (500 < (loopbackPlaytime % 1000))
			loopbackPlaytimeSec += 1;
		
		long loopbackLatestPlaytimeSec = loopbackLatestPlaytime / 1000;
		if (500 < (loopbackLatestPlaytime % 1000))
			loopbackLatestPlaytimeSec += 1;

		// Duration is truncated rather than rounded: 59999 ms gives 59 s.
		long durationSec = duration / 1000;

		String encryptedUrl = StringCipher.encrypt(contentURL, license);

		// The play_time key carries play_time_2 rounded to seconds. play_time2, latest_playtime2
		// and sum_latest_playtime2 carry their values in milliseconds without conversion, and the
		// play_time argument itself is not sent.
		String[] params = { "event", "end_content", "license", license,
				"user_id", userId, "device_id", deviceId, "device_model",
				deviceModel, "os_version", osVersion, "app_version",
				appVersion, "content_id", contentID, "content_url",
				encryptedUrl, "play_type", playType, "play_time",
				Long.valueOf(playTimeSec).toString(), 
				"play_time2", Long.valueOf(play_time_3).toString(), 
				"latest_playtime",Long.valueOf(latestPlaytimeSec).toString(), 
				"latest_playtime2", Long.valueOf(latestPlaytime2).toString(),
				"sum_latest_playtime", Long.valueOf(sumLatestPlaytimeSec).toString(),
				"sum_latest_playtime2", Long.valueOf(sumLatestPlaytime2).toString(),
				"current_position", Long.valueOf(currentPositionSec).toString(),
				"content_duration", Long.valueOf(durationSec).toString(), "date",
				StarplayerApplication.getCurrentTimestamp(),
				"begin_content_date", beginContentDate, "user_param", userParam,
				"online", "yes",
				"latest_ratio_playtime", Long.valueOf(latestRatioPlaytimeSec).toString(),
				"loopback_playtime", Long.valueOf(loopbackPlaytimeSec).toString(),
				"loopback_latest_playtime", Long.valueOf(loopbackLatestPlaytimeSec).toString(),
				};

		boolean isConnected = StarplayerApplication.isNetworkConnected();
		List<String[]> paramList = new ArrayList<String[]>();
		paramList.add(params);
		String[] eventUrls = { StarplayerApplication.getAuthInfo().getEventUrl() };
		boolean isSendingEvent = false;

		if (!isConnected) {
			// end_content is a content event, so offline it is stored with the already clamped and
			// rounded values from params.
			saveMissedEvent(context, eventUrls[0],params);

			if (handler != null)
				handler.sendEmptyMessage(-1);
		} else {
			isSendingEvent = sendEvent(context, eventUrls, paramList,
					genEventResultHandler(handler, eventUrls, paramList),
					networkTaskMessage);
		}

		return isSendingEvent;
	}

	public boolean playingContent(String contentId, String contentUrl,
			String playType, long play_time, long play_time_2, long latestPlaytime,
			long play_time_3, long latestPlaytime2,
			long currentPosition, long duration, Handler handler,
			String networkTaskMsg, String userParam,
			float playRatio,
			long loopbackPlaytime,
			long loopbackLatestPlaytime,
			long latestRatioPlaytime,
			String beginContentDate
			) {
		// Clamps and rounds exactly like endContent, but it has no sum_latest_playtime inputs and
		// adds playRatio.
		LogHelper.logErrorSkipped(true, "AppEventCtrl", "playingContent");

		if (duration < play_time_2) {
			play_time_2 = duration;
		} else if (play_time_2 < 0) {
			play_time_2 = 0;
		}
		
		if (duration < play_time_3) {
			play_time_3 = duration;
		} else if (play_time_3 < 0) {
			play_time_3 = 0;
		}
	
		if (duration < currentPosition) {
			currentPosition = duration;
		} else if (currentPosition < 0) {
			currentPosition = 0;
		}
		
		// The same 180-second cap as endContent: 181000 becomes 180000, which is sent as 180.
		if (latestPlaytime > 1000*180) {
			latestPlaytime = 1000*180;
		} else if (latestPlaytime < 0) {
			latestPlaytime = 0;
		}
		
		if ( loopbackPlaytime < 0)
			loopbackPlaytime = 0;
		
		if (latestPlaytime2 < 0) {
			latestPlaytime2 = 0;
		}
		
		if (loopbackLatestPlaytime < 0) {
			loopbackLatestPlaytime = 0;
		}

		// millisecond values are rounded to whole seconds
		long currentPositionSec = currentPosition / 1000;
		if (500 < (currentPosition % 1000))
			currentPositionSec += 1;

		long playTimeSec = play_time_2 / 1000;
		if (500 < (play_time_2 % 1000))
			playTimeSec += 1;

		long latestPlaytimeSec = latestPlaytime / 1000;
		if (500 < (latestPlaytime % 1000))
			latestPlaytimeSec += 1;
		
		long latestRatioPlaytimeSec = latestRatioPlaytime / 1000;
		if (500 < (latestRatioPlaytime % 1000))
			latestRatioPlaytimeSec += 1;
		
		long loopbackPlaytimeSec = loopbackPlaytime / 1000;
		if (500 < (loopbackPlaytime % 1000))
			loopbackPlaytimeSec += 1;
		
		long loopbackLatestPlaytimeSec = loopbackLatestPlaytime / 1000;
		if (500 < (loopbackLatestPlaytime % 1000))
			loopbackLatestPlaytimeSec += 1;

		long durationSec = duration / 1000;

		String encryptedUrl = StringCipher.encrypt(contentUrl, license);
		
		// play_ratio uses Float.toString, so 0.5f is sent as "0.5". play_time2 and
		// latest_playtime2 stay in milliseconds.
		String[] params = { "event", "playing_content", "license", license,
				"user_id", userId, "device_id", deviceId, "device_model",
				deviceModel, "os_version", osVersion, "app_version",
				appVersion, "content_id", contentId, "content_url",
				encryptedUrl, "play_type", playType, "play_time",
				Long.valueOf(playTimeSec).toString(), 
				"play_time2", Long.valueOf(play_time_3).toString(), 
				"latest_playtime", Long.valueOf(latestPlaytimeSec).toString(),
				"latest_playtime2", Long.valueOf(latestPlaytime2).toString(),
				"current_position", Long.valueOf(currentPositionSec).toString(),
				"content_duration", Long.valueOf(durationSec).toString(), 
				"date",
				StarplayerApplication.getCurrentTimestamp(), 
				"user_param", userParam, "online", "yes",
				"play_ratio", 				Float.valueOf(playRatio).toString(),
				"loopback_playtime", 		Long.valueOf(loopbackPlaytimeSec).toString(),
				"loopback_latest_playtime", Long.valueOf(loopbackLatestPlaytimeSec).toString(),
				"latest_ratio_playtime", 	Long.valueOf(latestRatioPlaytimeSec).toString(),
				"begin_content_date", 		beginContentDate
		};

		boolean isConnected = StarplayerApplication.isNetworkConnected();
		List<String[]> paramList = new ArrayList<String[]>();
		paramList.add(params);
		String[] eventUrls = { StarplayerApplication.getAuthInfo().getEventUrl() };
		boolean isSendingEvent = false;

		if (!isConnected) {
			// playing_content is stored when offline, including play_ratio and begin_content_date.
			saveMissedEvent(context, eventUrls[0],params);

			if (handler != null)
				handler.sendEmptyMessage(-1);
		} else {
			isSendingEvent = sendEvent(context, eventUrls, paramList,
					genEventResultHandler(handler, eventUrls, paramList),
					networkTaskMsg);
		}

		return isSendingEvent;
	}
	
	public boolean playingRatioStatus(String contentID, String contentURL,
			String playType, long play_time, long play_time_2, long latestPlaytime2,
			long currentPosition, long duration, Handler handler,
			String networkTaskMessage, String userParam,
			float playRatio) {
		
		// Only currentPosition is rounded to seconds. play_time_2 and latestPlaytime2 are clamped
		// but sent in milliseconds.
		LogHelper.logErrorSkipped(true, "AppEventCtrl", "playingRatioStatus");
				
		// Clamped to [0, duration]. With duration 30000, play_time_2 -5 becomes 0.
		if (duration < play_time_2) {
			play_time_2 = duration;
		} else if (play_time_2 < 0) {
			play_time_2 = 0;
		}

		if (duration < currentPosition) {
			currentPosition = duration;
		} else if (currentPosition < 0) {
			currentPosition = 0;
		}
		
		if (latestPlaytime2 < 0) {
			latestPlaytime2 = 0;
		}

		long currentPositionSec = currentPosition / 1000;
		if (500 < (currentPosition % 1000))
			currentPositionSec += 1;

		long durationSec = duration / 1000;

		String encryptedUrl = StringCipher.encrypt(contentURL, license);

		// The play_time2 key carries play_time_2 here, whereas endContent and playingContent put
		// play_time_3 under that key.
		String[] params = { "event", "playing_ratio_status", "license", license,
				"user_id", userId, "device_id", deviceId, "device_model",
				deviceModel, "os_version", osVersion, "app_version",
				appVersion, "content_id", contentID, "content_url",
				encryptedUrl, "play_type", playType, "play_time2",
				Long.valueOf(play_time_2).toString(),
				"latest_playtime2", Long.valueOf(latestPlaytime2).toString(),
				"current_position", Long.valueOf(currentPositionSec).toString(),
				"content_duration", Long.valueOf(durationSec).toString(), "date",
				StarplayerApplication.getCurrentTimestamp(), "user_param", userParam,
				"online", "yes",
				"play_ratio", Float.valueOf(playRatio).toString()
		};

		boolean isConnected = StarplayerApplication.isNetworkConnected();
		List<String[]> paramList = new ArrayList<String[]>();
		paramList.add(params);
		String[] eventUrls = { StarplayerApplication.getAuthInfo().getEventUrl() };
		boolean isSendingEvent = false;

		if (!isConnected) {
			// playing_ratio_status is not in contentEvents, so an offline report is not kept.
			saveMissedEvent(context, eventUrls[0],params);

			if (handler != null)
				handler.sendEmptyMessage(-1);
		} else {
			isSendingEvent = sendEvent(context, eventUrls, paramList,
					genEventResultHandler(handler, eventUrls, paramList),
					networkTaskMessage);
		}

		return isSendingEvent;
		
	}

	public boolean registDeviceId(Handler handler, String playType,
			String networkTaskMsg) {
		// playType is sent with the registration. No content fields are included.
		LogHelper.logErrorSkipped(true, "AppEventCtrl", "registDeviceId");

		String[] params = { "event", "register_device_id", "license", license,
				"user_id", userId, "device_id", deviceId, "device_model",
				deviceModel, "os_version", osVersion, "app_version",
				appVersion, "play_type", playType, "date",
				StarplayerApplication.getCurrentTimestamp(), "online", "yes" };
		boolean isConnected = StarplayerApplication.isNetworkConnected();
		List<String[]> paramList = new ArrayList<String[]>();
		paramList.add(params);
		String[] eventUrls = { StarplayerApplication.getAuthInfo().getEventUrl() };
		boolean isSendingEvent = false;

		if (!isConnected) {

			// register_device_id is not a content event, so it is not stored, and the caller still
			// receives -1.
			saveMissedEvent(context, eventUrls[0],params);

			if (handler != null)
				handler.sendEmptyMessage(-1);
		} else {
			isSendingEvent = sendEvent(context, eventUrls, paramList,
					genEventResultHandler(handler, eventUrls, paramList),
					networkTaskMsg);
		}

		return isSendingEvent;
	}

	/**
	 * Replaces sendTask with a new task for all URLs and returns true once it is queued. The
	 * return value does not reflect delivery, which arrives through handler.
	 */
	public boolean sendEvent(Context context, String[] eventUrls,
			List<String[]> params, HandlerWithRedirect handler,
			String networkTaskMsg) {
		LogHelper.logErrorSkipped(true, "AppEventCtrl", "sendEvent");
		sendTask = new StringRequestTask(context, eventUrls, handler,
				networkTaskMsg);
		// Each String[] in params is one request body, matched by index to eventUrls.
		sendTask.setParams(params, true);
		// THREAD_POOL_EXECUTOR lets sends run alongside other AsyncTasks instead of waiting on the
		// default serial executor.
		sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return true;
	}

	public boolean unregistDeviceId(Handler handler, String networkTaskMsg) {
		// Carries the same device fields as registration, without play_type.
		LogHelper.logErrorSkipped(true, "AppEventCtrl", "unregistDeviceId");
		String[] params = { "event", "unregister_device_id", "license",
				license, "user_id", userId, "device_id", deviceId,
				"device_model", deviceModel, "os_version", osVersion,
				"app_version", appVersion, "date",
				StarplayerApplication.getCurrentTimestamp(), "online", "yes" };

		boolean isConnected = StarplayerApplication.isNetworkConnected();
		List<String[]> paramList = new ArrayList<String[]>();
		paramList.add(params);
		String[] eventUrls = { StarplayerApplication.getAuthInfo().getEventUrl() };
		boolean isSendingEvent = false;
		if (!isConnected) {
			// unregister_device_id is not stored when offline. Only the -1 signal is sent.
			saveMissedEvent(context, eventUrls[0],params);

			if (handler != null)
				handler.sendEmptyMessage(-1);
			
		} else {
			isSendingEvent = sendEvent(context, eventUrls, paramList,
					genEventResultHandler(handler, eventUrls, paramList),
					networkTaskMsg);
		}

		return isSendingEvent;
	}
	
	 
}
