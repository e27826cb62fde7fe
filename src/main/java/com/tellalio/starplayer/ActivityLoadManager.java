/*
 * Runs the launch screen: it checks the device, collects runtime permissions and then routes
 * either a launcher start or an external VIEW link to the next screen. A launcher start reopens an
 * existing app task or the site list. A link goes through license check, optional fetch and
 * decryption of action data, app-event and device-registration calls, and SD fallback prompts
 * before opening the player, download list, lecture list or site list. Network replies come back
 * as Messages to static Handler subclasses that call back into this activity. The license field
 * and StarplayerApplication's shared action and auth state carry data between these steps.
 */
package com.tellalio.starplayer;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.starplayer.vlc.gui.video.ActivityVideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import callback.DeviceCheckCallback;

import app.device.DialogHelper;
import app.device.LogHelper;

import app.compat.ContextHelper;

import app.contents.LicenseDatabase;

import crash.CrashReporter;

import app.data.ActionInfo;
import app.data.ContentInfo;
import app.data.SessionInfo;

import app.event.ActionInfoParser;
import app.event.AppEventCtrl;
import app.event.AppEventParser.AppEvent;
import app.event.AppSettings;
import app.event.AuthInfoParser;
import app.event.StringCipher;

import app.http.StringRequestTask;
import app.http.StringRequestTask.StringResult;

import kr.co.tellalio.libaxis.util.AxisUtil;

import app.compat.PermissionHelper;

/**
 * Each path ends by starting another screen and calling finish(), or by showing a dialog whose
 * button does so. The static handlers hold a direct reference to this instance.
 */
public class ActivityLoadManager extends Activity {
	/**
	 * Message codes for the device-check result. The handler below treats any code other than
	 * abnormalDeviceCode as normal.
	 */
	private final int normalDeviceCode = 101;
	private final int abnormalDeviceCode = 102;
	/**
	 * Created while the activity is built on the main thread, so device-check callbacks, which may
	 * arrive on another thread, reach onLaunchReady or the error dialog on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == abnormalDeviceCode) {
				showVirtualDeviceError();
			} else {
				onLaunchReady();
			}
		}
	};
	/**
	 * When true, initStarplayer returns without running the device check.
	 */
	private boolean initialized = false;

	/**
	 * Session for the current external call. AuthLicenseHandler fills it after a successful online
	 * check; otherwise the action handlers load it from local storage with fetchAuthInfo. It is
	 * shared by every step of the link flow.
	 */
	private SessionInfo license = null;

	public ActivityLoadManager() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "Constructor");
	}

	/**
	 * Shared OK handler for most error dialogs in the link flow: it closes the dialog, opens the
	 * site list and ends this screen.
	 */
	private DialogInterface.OnClickListener createGotoSiteListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "onClickListenerGotoCPList");
				dialog.dismiss();
				gotoSiteList();
				finish();
			}
		};
	}

	/**
	 * Same as the site-list listener, but goes to the lecture list. Used when an offline link
	 * carries no user_id.
	 */
	private DialogInterface.OnClickListener createGotoLectureListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "onClickListenerGotoLectureList");
				dialog.dismiss();
				gotoLectureList();
				finish();
			}
		};
	}

	/**
	 * Receives the reply to the contents-URL fetch started in handleExternalCallData. key is the
	 * license code, used both to decrypt the reply and for parsing.
	 */
	private static class GenContentsInfoHandler extends Handler {
		protected ActivityLoadManager activity;
		protected String referer;
		protected String key;

		public GenContentsInfoHandler(ActivityLoadManager activity, String referer, String key) {
			this.activity = activity;
			this.referer = referer;
			this.key = key;
		}

		@Override
		public void handleMessage(Message msg) {
			LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "genContentsInfoHandler >>> handleMessage");
			// Only what == 1 carries a result list in obj; other codes just fall through to the
			// base class.
			switch (msg.what) {
				case 1:
					List<StringResult> result = (List<StringResult>) msg.obj;

					LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "genContentsInfoHandler >>> result code: " + result.get(0).resultCode);
					LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "genContentsInfoHandler >>> result data: " + result.get(0).resultData);

					if (result.get(0).resultCode == "RESULT_SUCCESS") {
						// A successful reply with an empty body counts as a contents error, the
						// same as a failed decryption.
						if (result.get(0).resultData == null || result.get(0).resultData.length() <= 0) {
							DialogHelper.showAlert(activity, true, activity.getString(R.string.msg_title_err_ext_call), activity.getString(R.string.msg_err_contents_info), activity.createGotoSiteListener(), false, null);
							break;
						}

						String data = null;
						try {
							// The body is ciphertext keyed by the license code; any exception
							// leaves data null and leads to the error dialog below.
							data = StringCipher.decrypt(result.get(0).resultData, key);
							data = data.trim();
						} catch (Exception e) {
							LogHelper.logExceptionSkipped(Boolean.TRUE, "ActivityLoadManager", e);
						}

						if (data != null) {

							if (CrashReporter.enabled) {
								CrashReporter.log("debug", data, activity);
							}
							// The decrypted text is action XML; handleUrlAction parses it and
							// carries the flow on.
							activity.handleUrlAction(data, referer, key);

						} else {
							DialogHelper.showAlert(activity, true, activity.getString(R.string.msg_title_err_ext_call), activity.getString(R.string.msg_err_contents_info), activity.createGotoSiteListener(),
									false, null);
						}

					} else {
						// Connection failure: the server's result code is appended in brackets so
						// it shows in the message.
						DialogHelper.showAlert(activity, true, activity.getString(R.string.msg_title_err_connect),
								activity.getString(R.string.msg_err_connect_contents) + "[" + result.get(0).resultCode + "]", activity.createGotoSiteListener(), false, null);
					}

					break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * OK button of the expired-company-license warning in gotoPlayer: playback still proceeds with
	 * the same content.
	 */
	private class PlayContentClickListener implements DialogInterface.OnClickListener {
		protected ContentInfo content;

		public PlayContentClickListener(ContentInfo content) {
			this.content = content;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			playContents3(content);
		}
	}

	/**
	 * Receives the online license check started by verifyLicense. Only authResult 1 stops the
	 * flow; every other outcome, including a failed request or an unparsable reply, still goes on
	 * to handleExternalCallData with the same license code.
	 */
	private static class AuthLicenseHandler extends Handler {
		protected ActivityLoadManager activity;
		protected String licenseCode;

		public AuthLicenseHandler(ActivityLoadManager activity, String licenseCode) {
			this.activity = activity;
			this.licenseCode = licenseCode;
		}

		@Override
		public void handleMessage(Message msg) {
			LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "AuthLicenseHandler >>> handleMessage");
			switch (msg.what) {
				case 1:
					List<StringResult> result = (List<StringResult>) msg.obj;
					SessionInfo session = null;

					LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "AuthLicenseHandler >>> result code: " + result.get(0).resultCode);
					LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "AuthLicenseHandler >>> result data: " + result.get(0).resultData);

					if (result.get(0).resultCode.equals("RESULT_SUCCESS")) {
						AuthInfoParser ctrl = new AuthInfoParser();
						if (CrashReporter.enabled) {
							CrashReporter.log("debug", result.get(0).resultData, (Activity) activity);
						}
						session = ctrl.parse(result.get(0).resultData);

						if (session != null) {

							// 0 means accepted: the session is kept as the activity's license with
							// its key attached, so later steps skip the local fetchAuthInfo
							// lookup.
							if (session.getAuthResult() == 0) {
								session.setLicenseKey(licenseCode);
								activity.license = session;
								activity.handleExternalCallData(licenseCode);
							} else if (session.getAuthResult() == 1) {
								DialogHelper.showAlert(activity, true, activity.getString(R.string.msg_title_err_auth), activity.getString(R.string.msg_err_license), activity.createGotoSiteListener(), false,
										null);
							} else {
								// Any other result leaves the activity's license as it was, so the
								// later steps fall back to locally stored auth data.
								activity.handleExternalCallData(licenseCode);
							}

						} else {
							activity.handleExternalCallData(licenseCode);
						}

					} else {
						activity.handleExternalCallData(licenseCode);
					}

					break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Receives the device-registration reply that applyEventResult starts. It updates the shared
	 * registered flag and, for most codes, passes the pending action to dispatchAction.
	 */
	private static class DeviceRegistHandler extends Handler {
		protected ActivityLoadManager activity;
		protected ActionInfo action;

		public DeviceRegistHandler(ActivityLoadManager activity, ActionInfo action) {
			this.activity = activity;
			this.action = action;
		}

		@Override
		public void handleMessage(Message msg) {
			LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "DeviceRegistEventHandler >>> handleMessage(" + msg.what + "): " + action.getActionType());
			switch (msg.what) {
				// what 0 carries a list of parsed events; only the first one is read. An empty
				// list or a null first event ends the handling with no dispatch.
				case 0:
					List<AppEvent> appEvents = (List<AppEvent>) msg.obj;
					AppEvent event;

					if (appEvents.size() <= 0) {
						break;
					}
					event = appEvents.get(0);
					if (event == null) {
						break;
					}

					switch (event.getErrorCode()) {
						// Code 0 marks the device registered and then falls into code 3, which
						// dispatches without touching the flag.
						case 0:
							StarplayerApplication.setDeviceRegistered(true);
							// falls through
						case 3:
							activity.dispatchAction(action);
							break;
						// Registration refused: the server message, or a default text when it is
						// empty, is shown and OK closes this screen without running the action.
						case 1:
							// device registration failed
							StarplayerApplication.setDeviceRegistered(false);
							String msgData = appEvents.get(0).getMessage();
							if (msgData == null || msgData.length() <= 0) {
								msgData = activity.getString(R.string.msg_err_regist_device);
							}
							DialogHelper.showAlert(activity, true, activity.getString(R.string.msg_title_err_regist_device), msgData, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.finish();
								}
							}, false, null);
							break;
						// The device was unregistered on the server side: local contents for the
						// current auth are removed before the action runs. With no warning text
						// the action runs at once; otherwise it runs after the user confirms.
						case 2:
							// device unregistered: local contents are reset
							StarplayerApplication.setDeviceRegistered(false);
							StarplayerApplication.deleteContents(StarplayerApplication.getAuthInfo(), false);

							String warnMsg = event.getMessage();
							if (warnMsg == null) {
								activity.dispatchAction(action);
							} else {
								DialogHelper.showAlert(activity, true, activity.getString(R.string.setting_title_device_unregist_and_reset), warnMsg, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										activity.dispatchAction(action);
									}
								}, false, null);
							}
							break;
						// Here dispatch happens before the event dialog is shown, so the next
						// screen may already be starting while the message is built.
						case 11:
							// registered, with an event message to show
							StarplayerApplication.setDeviceRegistered(true);
							activity.dispatchAction(action);
							String eventMsg = event.getMessage();
							if (eventMsg != null) {
								DialogHelper.showAlert(activity, true, activity.getString(R.string.msg_title_event), eventMsg, null, false, null);
							}
							break;
						// Unknown codes take no step at all, so the screen stays as it is.
						default:
							break;
					}
					break;
				// -1 is treated as a request failure: the action runs as if registration had
				// succeeded.
				case -1:
					activity.dispatchAction(action);
					break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Receives the app-start event reply for a streaming or download action. On success it stores
	 * function limits and starts device registration, which then dispatches the action. Error
	 * replies with text stop the flow.
	 */
	private static class BeginAppEventHandler extends Handler {
		protected ActivityLoadManager activity;
		protected SessionInfo license;
		protected ActionInfo action;

		public BeginAppEventHandler(ActivityLoadManager activity, SessionInfo license, ActionInfo action) {
			this.activity = activity;
			this.license = license;
			this.action = action;
		}

		/**
		 * Starts device registration first; that call runs on its own, so the limits below are
		 * written while it is pending. The limits are saved under this handler's license key and
		 * user id, which must be non-null.
		 */
		public void applyEventResult(AppEvent event) {
			activity.registerAppEvent(action);
			LicenseDatabase db = new LicenseDatabase(activity);
			int forceBasePlayer = event.getForceBasePlayer();

			// unsupported values fall back to 0
			if (forceBasePlayer != 0 && forceBasePlayer != 1 && forceBasePlayer != 2
					&& forceBasePlayer != 3) {
				forceBasePlayer = 0;
			}

			float maxSpeedRate = event.getMaxSpeedRate();
			// Speeds outside 0.6 to 2.0 become 0. Example: 2.5 is stored as 0, 1.5 is kept, 0.6
			// and 2.0 are kept as they are.
			if (maxSpeedRate == 0f || maxSpeedRate < 0.6f || 2f < maxSpeedRate) {
				maxSpeedRate = 0f;
			}

			// Passed through unchecked, unlike the two values above.
			int hiddenSpeedRate = event.getHiddenSpeedRate();

			db.updateFunctionLimitData(this.license.getLicenseKey(), this.license.getUserId(), forceBasePlayer, maxSpeedRate, hiddenSpeedRate);

			db.close();
		}

		@Override
		public void handleMessage(Message msg) {
			LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "BeginAppEventHandler >>> handleMessage(" + msg.what + "): " + action.getActionType());
			switch (msg.what) {
				case 0:
					List<AppEvent> appEvents = (List<AppEvent>) msg.obj;
					if (appEvents.size() > 0) {
						AppEvent event = appEvents.get(0);

						if (event != null) {
							int errorCode = event.getErrorCode();
							// Codes 0 and 2 both count as success here; code 2 is handled as a
							// device reset later in DeviceRegistHandler.
							if (errorCode == 0 || errorCode == 2) {
								applyEventResult(event);

							} else {
								AppEvent appEvent = appEvents.get(0);
								switch (errorCode) {
									case 11:
										String eventMsg = appEvent.getMessage();
										applyEventResult(event);
										if (eventMsg != null) {
											DialogHelper.showAlert(activity, true, activity.getString(R.string.msg_title_event), eventMsg, null, false, null);
										}
										break;
									// Any other code with a message shows it and ends this screen
									// on OK. With a null message no dialog is shown and the action
									// is not dispatched.
									default:
										String message = appEvent.getMessage();
										if (message != null) {
											DialogHelper.showAlert(activity, true, null, message, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													activity.finish();
												}
											}, false, null);
										}
										break;
								}
							}
						} else {
							// A missing event or an empty list skips both the limits and
							// registration and runs the action directly.
							activity.dispatchAction(action);
						}

					} else {
						activity.dispatchAction(action);
					}
					break;
				// -1 (request failure) also runs the action without applying limits.
				case -1:
					activity.dispatchAction(action);
					break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Continue button of the mobile-network warning: it sends the same app-start request a Wi-Fi
	 * connection would send at once.
	 */
	private class BeginAppRetryListener implements DialogInterface.OnClickListener {
		protected SessionInfo license;
		protected ActionInfo action;

		public BeginAppRetryListener(SessionInfo license, ActionInfo action) {
			this.license = license;
			this.action = action;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			new AppEventCtrl(ActivityLoadManager.this).beginApp(new BeginAppEventHandler(ActivityLoadManager.this, this.license, this.action), null);
		}
	}

	/**
	 * SD prompt for a single streaming item, OK side: the first content switches to its SD URL,
	 * and to its SD title when one exists, before the player opens.
	 */
	private class SdPlayOkListener implements DialogInterface.OnClickListener {
		protected ActionInfo action = null;

		public SdPlayOkListener(ActionInfo info) {
			LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "SDPlayOKPopupListener");
			this.action = info;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "SDPlayOKPopupListener.onClick");
			ContentInfo content = action.getContents().get(0);
			content.setUrl(content.getUrlSd());
			if (content.getTitleSd() != null && content.getTitleSd().length() > 0) {
				content.setTitle(content.getTitleSd());
			}

			StarplayerApplication.setActionInfo(action);

			gotoPlayer();
			finish();
		}
	}

	/**
	 * Cancel side of the streaming SD prompt: the original URL and title stay, and playback opens
	 * anyway.
	 */
	private class SdPlayCancelListener implements DialogInterface.OnClickListener {
		protected ActionInfo action = null;

		public SdPlayCancelListener(ActionInfo info) {
			LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "SDPlayCancelPopupListener");
			this.action = info;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "SDPlayCancelPopupListener.onClick");

			StarplayerApplication.setActionInfo(action);

			gotoPlayer();
			finish();
		}
	}

	/**
	 * OK side of the download SD prompt. Every content with a non-empty SD URL switches to it,
	 * whatever its option value, so option "1" items switched earlier are simply set again.
	 */
	private class SdDownloadOkListener implements DialogInterface.OnClickListener {
		protected ActionInfo action = null;

		public SdDownloadOkListener(ActionInfo info) {
			LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "SDDownloadOKPopupListener");
			this.action = info;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "SDDownloadOKPopupListener.onClick");

			List<ContentInfo> contents = this.action.getContents();
			for (int i = 0; i < contents.size(); i++) {
				ContentInfo content = contents.get(i);

				if ((content.getUrlSd() == null || content.getUrlSd().length() == 0)) {
					continue;
				}

				contents.get(i).setUrl(content.getUrlSd());
				if (content.getTitleSd() != null && content.getTitleSd().length() > 0) {
					contents.get(i).setTitle(content.getTitleSd());
				}
			}

			StarplayerApplication.setActionInfo(action);

			gotoDownloadList();
			finish();
		}
	}

	/**
	 * Cancel side of the download prompt: option "2" items keep their original URLs; option "1"
	 * items keep the SD switch already made.
	 */
	private class SdDownloadCancelListener implements DialogInterface.OnClickListener {
		protected ActionInfo action = null;

		public SdDownloadCancelListener(ActionInfo info) {
			LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "SDDownloadCancelPopupListener");
			this.action = info;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "SDDownloadCancelPopupListener.onClick");

			StarplayerApplication.setActionInfo(action);

			gotoDownloadList();
			finish();
		}
	}

	/**
	 * Starts device registration; the reply arrives in DeviceRegistHandler, which then dispatches
	 * this action.
	 */
	private void registerAppEvent(ActionInfo action) {
		new AppEventCtrl(this).registDeviceId(new DeviceRegistHandler(this, action), action.getActionType(), null);
	}

	/**
	 * Picks between normal and SD sources for streaming or download actions. SD substitution is
	 * only considered when the device reports one CPU and the content has both an SD URL and an
	 * option: "1" switches silently and "2" asks the user.
	 */
	private void handleSingleCoreDevice(ActionInfo action) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "singleCoreDeviceProc");

		// Watermark data is set only when auth info with a license key exists; otherwise this step
		// is skipped without error.
		SessionInfo session = StarplayerApplication.getAuthInfo();
		if (session != null) {
			String licenseKey = session.getLicenseKey();
			if (licenseKey != null) {
				StarplayerApplication.setWatermarkData(action, licenseKey);
			}
		}

		DialogInterface.OnClickListener onClickListenerCPOk;
		DialogInterface.OnClickListener onClickListenerCPCancel;

		if (action.getActionType().equalsIgnoreCase("streaming")) {
			ContentInfo content = action.getContents().get(0);

			if (content.getUrlSd() != null && content.getUrlSd().length() > 0) {
				LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "singleCoreDeviceProc.getUrl_sd():" + content.getUrlSd());

				if (StarplayerApplication.getCpuCount() == 1 && content.getOption() != null && content.getOption().length() > 0) {
					LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "singleCoreDeviceProc.getOption():" + content.getOption());

					// For streaming, an option other than "1" ends this method here. "2" leaves
					// the choice to the SD dialog's listeners; any other value returns with no
					// dialog and no navigation.
					if (!content.getOption().equalsIgnoreCase("1")) {
						if (content.getOption().equalsIgnoreCase("2")) {
							String msg = getString(R.string.msg_title_sd_content_play);
							onClickListenerCPOk = new SdPlayOkListener(action);
							onClickListenerCPCancel = new SdPlayCancelListener(action);

							DialogHelper.showAlert(this, false, null, msg, onClickListenerCPOk, true, onClickListenerCPCancel);
						}

						return;

					} else {
						content.setUrl(content.getUrlSd());

						if (content.getTitleSd() != null && content.getTitleSd().length() > 0) {
							content.setTitle(content.getTitleSd());
						}
					}
				}
			}

			StarplayerApplication.setActionInfo(action);

			gotoPlayer();
			finish();

		} else if (action.getActionType().equalsIgnoreCase("download")) {
			// Counts option "2" items. Example: options "1", "2" and empty on a one-CPU device
			// give one silent switch and a count of 1, so the prompt is shown.
			int cntNeedAlert = 0;

			List<ContentInfo> contents = action.getContents();
			for (int i = 0; i < contents.size(); i++) {
				ContentInfo content = contents.get(i);

				if (content.getUrlSd() == null || content.getUrlSd().length() == 0) {
					continue;
				}

				LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "singleCoreDeviceProc.getUrl_sd():" + content.getUrlSd());

				// On multi-core devices, or when a content has no option, it keeps its original
				// URL.
				if (StarplayerApplication.getCpuCount() != 1 || content.getOption() == null || content.getOption().length() == 0) {
					continue;
				}

				LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "singleCoreDeviceProc.getOption():" + content.getOption());

				if (content.getOption().equalsIgnoreCase("1")) {
					contents.get(i).setUrl(content.getUrlSd());

					if (content.getTitleSd() != null && content.getTitleSd().length() > 0) {
						contents.get(i).setTitle(content.getTitleSd());
					}
				} else if (content.getOption().equalsIgnoreCase("2")) {
					cntNeedAlert++;
				}
			}

			// Any item needing a choice makes the download list wait for the dialog; the listeners
			// store the action and navigate.
			if (cntNeedAlert > 0) {
				String msg = getString(R.string.msg_title_sd_content_download);
				onClickListenerCPOk = new SdDownloadOkListener(action);
				onClickListenerCPCancel = new SdDownloadCancelListener(action);

				DialogHelper.showAlert(this, false, null, msg, onClickListenerCPOk, true, onClickListenerCPCancel);

			} else {
				StarplayerApplication.setActionInfo(action);

				gotoDownloadList();
				finish();
			}
		}
	}

	/**
	 * Reads the saved download mode. When it is set, an external call is diverted to the download
	 * list instead of being handled.
	 */
	private boolean hasActiveDownloads() {
		return AppSettings.getDownMode(this);
	}

	/**
	 * The device check replies asynchronously; its result goes through the main-thread handler to
	 * onLaunchReady or to the virtual-device error.
	 */
	private void initStarplayer() {
		if (initialized) {
			return;
		}

		StarplayerApplication.checkDeviceSupport(this, new DeviceCheckCallback() {
			@Override
			public void onResult(boolean isAbnormal) {
				handler.sendEmptyMessage(isAbnormal ? abnormalDeviceCode : normalDeviceCode);
			}
		});
	}

	/**
	 * The answer arrives in onRequestPermissionsResult under REQUEST_CODE.
	 */
	private void requestAppPermissions(final String[] requestedPermissions) {
		requestPermissions(requestedPermissions, REQUEST_CODE);
	}

	/**
	 * Used when a required permission is still missing on a later launch. The first button opens
	 * this app's system settings page and sets returnedFromSettings so onResume repeats the check.
	 * The second button ends the screen.
	 */
	private void showPermissionSettingsDialog() {
		new AlertDialog.Builder(this).setTitle(getString(R.string.ttl_pms_setting)).setMessage(getString(R.string.ttl_warning_pms))
				.setPositiveButton(getString(R.string.go_to_gms_setting), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						try {
							returnedFromSettings = true;
							// If the app-details screen cannot be started, the general application
							// settings list is opened instead.
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
							Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
							startActivity(intent);
						}
					}
				}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).setCancelable(false).create().show();
	}

	/**
	 * Returns false as soon as a listed phone-state or write-storage permission is not granted;
	 * any other entry is ignored, and an empty array gives true.
	 */
	private boolean hasRequiredPermissions(String[] missingPermissions) {
		for (String permission : missingPermissions) {
			if (permission.equals(Manifest.permission.READ_PHONE_STATE) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				if (PermissionHelper.checkOwnPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Storage permissions are requested only below API 33; from 33 on, this returns an empty list.
	 */
	private ArrayList<String> getMissingStoragePermissions() {
		ArrayList<String> permissions = new ArrayList<>();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			if (ContextHelper.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (ContextHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}
		return permissions;
	}

	/**
	 * If phone-state or write-storage access is needed, an explanation popup comes first and its
	 * button starts the system request. Otherwise the system request is made at once.
	 */
	private void showPermissionPopup(String[] missingPermissions) {
		final boolean needsCriticalPermission = Arrays.asList(missingPermissions)
				.contains(Manifest.permission.READ_PHONE_STATE) ||
				Arrays.asList(missingPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (needsCriticalPermission) {
			final Dialog popup = new Dialog(this);
			popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
			popup.setContentView(R.layout.check_permissions_popup);
			popup.setCancelable(false);
			// A transparent background with full-size layout lets the popup layout draw its own
			// frame over the launch screen.
			popup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			WindowManager.LayoutParams layoutParams = popup.getWindow().getAttributes();
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			popup.getWindow().setAttributes(layoutParams);

			popup.findViewById(R.id.popup_btn_check).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
					requestAppPermissions(missingPermissions);
				}
			});

			popup.findViewById(R.id.popup_btn_exit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			// The popup is shown one second later rather than at once. Because the Runnable keeps
			// the dialog, a screen that finishes in that time can still try to show it.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					popup.show();
				}
			}, 1000);

		} else {
			requestAppPermissions(missingPermissions);
		}
	}

	/**
	 * Sets permissionChecking before anything else. With nothing missing, it goes straight to the
	 * device check.
	 */
	private void startPermissionCheck() {
		permissionChecking = true;
		String[] missingPermissions = getMissingPermissions();

		if (missingPermissions == null || missingPermissions.length <= 0) {
			initStarplayer();
			return;
		}

		// The first launch only records a start timestamp and asks normally. On later launches, a
		// still-missing phone-state or write-storage permission sends the user to the settings
		// page, since the system dialog may no longer appear.
		if (AppSettings.getAppStart(this) == null) {
			AppSettings.setAppStart(this, StarplayerApplication.getCurrentTimestamp());
		} else if (!hasRequiredPermissions(missingPermissions)) {
			showPermissionSettingsDialog();
			return;
		}

		showPermissionPopup(missingPermissions);
	}

	/**
	 * Collects denied permissions by API level: phone state on all levels, read/write storage
	 * below 33, notifications from 33, and Bluetooth connect from 31. Example: on API 34 with
	 * everything denied, the array holds phone state, notifications and Bluetooth connect.
	 */
	private String[] getMissingPermissions() {
		ArrayList<String> missingPermissions = new ArrayList<>();

		if (ContextHelper.checkPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
			missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
		}

		ArrayList<String> storagePermissions = getMissingStoragePermissions();
		missingPermissions.addAll(storagePermissions);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextHelper.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
				missingPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ContextHelper.checkPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
				missingPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
			}
		}

		return missingPermissions.toArray(new String[missingPermissions.size()]);
	}

	/**
	 * Ends the launch flow: the only button closes the dialog and finishes the screen.
	 */
	private void showVirtualDeviceError() {
		DialogHelper.showAlert(this, true, getString(R.string.msg_title_err_device_abnormal), getString(R.string.msg_err_device_virtual), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		}, false, null);
	}
	/**
	 * Reapplies the current configuration and display metrics to the resources before the layout
	 * is inflated in onCreate.
	 */
	public static void refreshResources(Context context) {
		final Resources resources = context.getResources();
		resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
	}

	/**
	 * Removes both log files in the app folder on internal storage on each ready launch; a missing
	 * file is skipped.
	 */
	private void deleteLogFiles() {
		String logsPath, logPath;
		logsPath = AxisUtil.getInternalStorage().getAbsolutePath() + "/StarPlayer/logs.txt";
		logPath = AxisUtil.getInternalStorage().getAbsolutePath() + "/StarPlayer/log.txt";
		File logFile = new File(logPath);
		File logsFile = new File(logsPath);

		if (logFile.exists()) {
			logFile.delete();
		}
		if (logsFile.exists()) {
			logsFile.delete();
		}
	}

	/**
	 * Runs after the device check passes. It shows the version, stops if checkExternalMemory
	 * fails, sets hardware acceleration until the init flag is saved, then splits into the
	 * external-link path or the launcher path.
	 */
	private void onLaunchReady() {
		deleteLogFiles();

		TextView versionText = findViewById(R.id.launching_version);
		if (versionText != null) {
			String markedText;

			try {
				String version = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
				// The version is formatted into a string resource; if the package cannot be found,
				// the unknown-version text is used instead.
				markedText = String.format(getString(R.string.setting_item_version), version);
			} catch (PackageManager.NameNotFoundException e) {
				LogHelper.logExceptionSkipped(Boolean.TRUE, "ActivityLoadManager", e);
				markedText = getString(R.string.setting_item_version_unknown);
			}

			versionText.setText(markedText);
		}

		if (!StarplayerApplication.checkExternalMemory(this)) {
			return;
		}

		if (!AppSettings.getInitHwAccelMode(this)) {
			StarplayerApplication.setHWAccelerationMode();
		}

		if (isExternalCall()) {
			// While downloads are running, a link is not processed. The first button opens the
			// existing download list, brought to the front; the second only closes the dialog and
			// leaves this screen open.
			if (hasActiveDownloads()) {
				DialogHelper.showAlert(this, false, getString(R.string.view_title_help), getString(R.string.msg_downloading), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						Intent intent = new Intent(ActivityLoadManager.this, ActivityDownloadList.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
						finish();
					}
				}, false, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

			} else {
				// With false, every other app task whose root is not this activity is finished and
				// removed, so the link starts from a clean state.
				bringExistingTaskToFront(this, false);

				StarplayerApplication.setExternalCallActive(true);
				verifyLicense();
			}

		} else {
			StarplayerApplication.setExternalCallActive(false);

			/* Dispatch if app is called from launcher */
			Intent intent = StarplayerApplication.getIntent();
			// No stored app intent: after 1.5 seconds, so the launch screen stays visible, the
			// site list opens.
			if (intent == null) {
				LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "onResume >> intent == null");

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						gotoSiteList();
						finish();
					}
				} , 1500);

			} else {
				LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "onResume >> intent == not null");

				// If another app task exists, it is moved to the front and the stored intent is
				// not restarted. With no other task, the stored intent is restarted with flags and
				// package cleared.
				if (bringExistingTaskToFront(this, true)) {
					intent.setFlags(0);
					intent.setPackage(null);
					startActivity(intent);
				}

				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "onCreate");
		// Called before super.onCreate so the updated configuration is in place when the layout is
		// inflated.
		refreshResources(this);

		super.onCreate(savedInstanceState);

		if (AppSettings.getFixLandscape(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		setContentView(R.layout.layout_launching);

		// A plain launcher start clears the stored app intent, so onLaunchReady later takes the
		// site-list branch. A null action would throw here.
		if (getIntent().getAction().equals(Intent.ACTION_MAIN)) {
			StarplayerApplication.setIntent(null);
		}

		// Clears the player's static playlist so a new launch starts without items left over from
		// an earlier one.
		ActivityVideoPlayer.playlistItems = null;

		if (permissionChecking) {
			return;
		}

		// When crash reporting is on but not yet set up, the user is first asked to send the saved
		// logs; startup continues only after the send finishes and its handler is called.
		if (CrashReporter.enabled && !CrashReporter.isInitialized()) {
			DialogHelper.showAlert(this, true, "애러 로그 전송", "전송 하시겠습니까?", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					CrashReporter.send(ActivityLoadManager.this, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);

							prepareStartup();
						}
					});
				}
			}, false, null);

		} else {
			prepareStartup();
		}
	}

	/**
	 * First device check. An abnormal result shows the virtual-device error through the handler;
	 * otherwise permission checking starts, which leads to the second device check in
	 * initStarplayer.
	 */
	private void prepareStartup() {
		StarplayerApplication.checkBlueStacks(this, new DeviceCheckCallback() {
			@Override
			public void onResult(boolean isAbnormal) {
				if (isAbnormal) {
					handler.sendEmptyMessage(abnormalDeviceCode);
				} else {
					startPermissionCheck();
				}
			}
		});
	}

	@Override
	public void finish() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "finish");

		// The fade animation is set right after super.finish so it applies to this screen's exit.
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void finishActivity(int requestCode) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "finishActivity(" + requestCode + ")");
		super.finishActivity(requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "onActivityResult(" + requestCode + ", " + resultCode + ", " + data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "onPause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "onResume");
		super.onResume();
		// Set only by the settings-dialog button, so permissions are checked again once the user
		// comes back from system settings.
		if (returnedFromSettings) {
			returnedFromSettings = false;

			startPermissionCheck();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "onSaveInstanceState(" + outState + ")");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "onStart");
		super.onStart();
	}

	/**
	 * Walks this app's tasks and skips those rooted at this activity. With bringToFront true, the
	 * first other task is moved forward and false is returned. With false, every other task is
	 * finished and removed and true is returned. The result is true whenever no other task was
	 * found.
	 */
	public static boolean bringExistingTaskToFront(Context context, boolean bringToFront) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.AppTask> appTasks = am.getAppTasks();

		for (ActivityManager.AppTask task : appTasks) {
			ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
			if (taskInfo != null && !ActivityLoadManager.class.getName().equals(taskInfo.baseIntent.getComponent().getClassName())) {
				if (bringToFront) {
					task.moveToFront();
					return false;
				} else {
					task.finishAndRemoveTask();
				}
			}
		}

		return true;
	}

	/**
	 * Streaming and download actions go through the SD and single-core selection; any other type
	 * is stored and opens the site list.
	 */
	private void dispatchAction(ActionInfo action) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "gotoAction: " + action.getActionType());

		if (action.getActionType().equalsIgnoreCase("streaming") || action.getActionType().equalsIgnoreCase("download")) {
			handleSingleCoreDevice(action);
		} else {
			StarplayerApplication.setActionInfo(action);
			gotoSiteList();
			finish();
		}
	}

	private void gotoSiteList() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "gotoCPList");
		Intent intent = new Intent(ActivityLoadManager.this, ActivitySiteList.class);
		// CLEAR_TOP reuses an existing site-list instance and drops the screens above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * The action was stored beforehand with setActionInfo; the extra marks that a site has already
	 * been chosen.
	 */
	private void gotoDownloadList() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "gotoDownloadList");
		Intent intent = new Intent(ActivityLoadManager.this, ActivityDownloadList.class);
		intent.putExtra("cp_selected", true);
		startActivity(intent);
	}

	private void gotoLectureList() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "gotoLectureList");
		Intent intent = new Intent(ActivityLoadManager.this, ActivityLectureList.class);
		intent.putExtra("cp_selected", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}

	/**
	 * Reads the first content of the stored action, so setActionInfo must run first. Saved usage
	 * for this user and content fills the resume point and the total played time before the
	 * license and time-limit checks.
	 */
	private void gotoPlayer() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "gotoPlayer");
		ContentInfo content = StarplayerApplication.getActionInfo().getContents().get(0);

		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "gotoPlayer.getUrl():" + content.getUrl());
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "gotoPlayer.getTitle():" + content.getTitle());

		Map<String, Long> usageMap = StarplayerApplication.getUsageLogMap(content.getRUserId(), content.getId(),
				"streaming");
		if (usageMap != null) {
			Long svcPos = usageMap.get("last_play_position");
			if (svcPos != null) {
				content.setLastAccessTerm(svcPos);
			}
			svcPos = usageMap.get("total_play_time");
			if (svcPos != null) {
				content.setStartTime(svcPos);
			}
		}
		SessionInfo authInfo = StarplayerApplication.getAuthInfo();

		// A disabled company license only warns; its OK button still plays the same content.
		if (authInfo.isEnable()) {
			playContents3(content);

		} else {
			DialogHelper.showAlert(this, false, getString(R.string.warn_title_expire_cp_license),
					String.format(getString(R.string.warn_expire_cp_license), authInfo.getCompanyName()), new PlayContentClickListener(content), false, null);
		}
	}

	/**
	 * limit is in minutes and totalTime in milliseconds. Example: limit 30 gives 1,800,000 ms, so
	 * a total of 1,900,000 ms counts as expired and the dialog closes the screen. A limit of 0 or
	 * less never expires.
	 */
	private void playContents3(ContentInfo content) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "playContents()");
		boolean expired = false;
		long limit = content.getLimitTerm();
		long totalTime = content.getStartTime();
		long resumePos = content.getLastAccessTerm();

		if (0 < limit && limit * 60 * 1000 <= totalTime) {
			expired = true;
			DialogHelper.showAlertWithResources(this, false, R.string.warn_title_limit_term, R.string.warn_limit_term, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityLoadManager.this.finish();
				}
			}, true, null);
		}

		if (!expired) {
			StarplayerApplication.setCurrentContent(content);

			// a service-provided position (in seconds) takes precedence
			if (0 <= content.getSvcLastPlayPosition()) {
				resumePos = content.getSvcLastPlayPosition() * 1000;
			}

			LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "getLastPlayPosition: " + content.getLastAccessTerm());
			LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "getSvcLastPlayPosition: " + content.getSvcLastPlayPosition());

			ActivityVideoPlayer.launchPlayer(this, content.getEncodedUrl(), content.getTitle(), resumePos, content.getStartTime(), content.getLimitTerm(), false);
		}
	}

	/**
	 * Reads license from the link data. Online, the code is posted to the auth server on the
	 * thread pool and the reply goes to AuthLicenseHandler. Offline, a link with user_id goes on
	 * using local data; otherwise an error is shown.
	 */
	private void verifyLicense() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "checkLicense");
		Uri uri = getIntent().getData();
		if (CrashReporter.enabled) {
			CrashReporter.log("debug", uri.toString(), this);
		}
		String licenseCode = uri.getQueryParameter("license");

		if (licenseCode != null) {
			if (StarplayerApplication.isNetworkConnected()) {

				String apiUrl = "http://license.example/spauth.php";
				StringRequestTask task = new StringRequestTask(this, new String[] { apiUrl }, new AuthLicenseHandler(this, licenseCode), null);
				List<String[]> params = new ArrayList<String[]>();
				params.add(new String[] { "license_code", licenseCode });

				task.setParams(params, false);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} else {
				String userId = uri.getQueryParameter("user_id");
				if (userId != null && userId.length() > 0) {
					handleExternalCallData(licenseCode);

				} else {
					DialogHelper.showAlert(this, true, getString(R.string.msg_title_err_connect), getString(R.string.msg_err_connect_not), createGotoSiteListener(), false, null);
				}

				return;
			}

		} else {
			LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "license == null");
			DialogHelper.showAlert(this, true, getString(R.string.msg_title_err_ext_call), getString(R.string.msg_err_license_ext), createGotoSiteListener(), false, null);
		}
	}

	/**
	 * Returns false only when a minimum version is given, the installed version is known and
	 * older. Its dialog then opens the store page and ends the screen. Any missing value lets the
	 * flow go on.
	 */
	private boolean checkMinimumVersion(String minimumVersion) {
		String appVersion = null;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			appVersion = packageInfo.versionName;

		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			LogHelper.logExceptionSkipped(Boolean.TRUE, "ActivityLoadManager", e);
		}

		if (minimumVersion != null && minimumVersion.length() > 0) {
			if (appVersion != null && appVersion.length() > 0) {

				if (isVersionNewer(minimumVersion, appVersion)) {

					DialogHelper.showAlert(this, false, null, String.format(getString(R.string.msg_err_min_version), minimumVersion, appVersion), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							gotoMarket();
							finish();
						}
					}, false, null);

					return false;
				}
			}
		}

		return true;
	}

	private boolean isVersionNewer(String target, String current) {
		// Parts are the runs of digits; a missing minor or revision counts as 0.
		String[] tarArray = (target + ".0.0").split("\\D+");
		String[] curArray = (current + ".0.0").split("\\D+");

		int tarMajor = Integer.parseInt(tarArray[0]);
		int tarMinor = Integer.parseInt(tarArray[1]);
		int tarRevision = Integer.parseInt(tarArray[2]);

		int curMajor = Integer.parseInt(curArray[0]);
		int curMinor = Integer.parseInt(curArray[1]);
		int curRevision = Integer.parseInt(curArray[2]);

		if (tarMajor != curMajor) {
			return tarMajor > curMajor;
		} else if (tarMinor != curMinor) {
			return tarMinor > curMinor;
		}

		return tarRevision > curRevision;
	}

	/**
	 * Opens this app's page through the market: scheme; with no app to handle it, startActivity
	 * throws.
	 */
	private void gotoMarket() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tellalio.starplayer"));
		startActivity(intent);
	}

	/**
	 * Only a VIEW intent with data counts as a link. The action is also reset to MAIN on every
	 * non-empty call, so later calls on the same intent return false.
	 */
	private boolean isExternalCall() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "checkExtCall");
		Intent startIntent = getIntent();

		String action = startIntent.getAction();
		if (action == null || action.length() == 0 || action.equals("")) {
			return false;
		}

		startIntent.setAction(Intent.ACTION_MAIN);

		Uri uri = startIntent.getData();
		if (action.equals("android.intent.action.VIEW") && uri != null) {
			return true;
		}

		return false;
	}

	/**
	 * Handles decrypted data carried in the link itself. It parses the action, gets or updates the
	 * license for the action's user, applies the pmp flag from the link, stores the auth info and
	 * continues.
	 */
	private void handleDataAction(String data, String referer, String key) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "procDataAction");
		ActionInfoParser parser = new ActionInfoParser();
		ActionInfo action = parser.parseActionXml(data, referer, key);

		if (action != null) {
			// Without an online-checked session, the license is loaded locally by key and user; if
			// none is found, the flow stops with a license error.
			if (license == null) {
				license = StarplayerApplication.fetchAuthInfo(key, action.getUserId());
			} else {
				license.setUserId(action.getUserId());
			}
			if (license == null) {
				DialogHelper.showAlert(this, true, getString(R.string.msg_title_err_ext_call), getString(R.string.msg_err_license), createGotoSiteListener(), false, null);
				return;
			}
			String pmpStr = getIntent().getData().getQueryParameter("pmp");
			// pmp defaults to true when absent; any present value other than "true"
			// (case-insensitive) turns it off.
			boolean pmpEnabled = true;

			if (pmpStr != null) {
				pmpEnabled = Boolean.parseBoolean(pmpStr);
			}
			license.setPmp(pmpEnabled);

			StarplayerApplication.setAuthInfo(license);
			proceedWithAction(action);
		} else {
			DialogHelper.showAlert(this, true, getString(R.string.msg_title_err_ext_call), getString(R.string.msg_err_contents_info), createGotoSiteListener(), false, null);
		}
	}

	/**
	 * Routes a parsed action by type. Streaming and download need at least one content and an
	 * app-start request. Streaming also needs a network, and on a non-Wi-Fi connection a setting
	 * decides whether the user is first warned.
	 */
	private void proceedWithAction(ActionInfo action) {

		if ((action.getActionType().equalsIgnoreCase("streaming") || action.getActionType()
				.equalsIgnoreCase("download"))) {
			List<ContentInfo> contents = action.getContents();
			if (contents == null || contents.size() <= 0) {
				DialogHelper.showAlertWithResources(this, true, R.string.msg_title_err_ext_call, R.string.msg_err_contents_info, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityLoadManager.this.finish();
					}
				}, false, null);
				return;
			}
		}

		if (action.getActionType().equalsIgnoreCase("streaming")) {
			if (!StarplayerApplication.isNetworkConnected()) {
				DialogHelper.showAlertWithResources(this, false, R.string.msg_title_err_connect, R.string.msg_err_connect_not, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityLoadManager.this.finish();
					}
				}, false, null);

				return;
			}

			if (StarplayerApplication.isWifiConnected()) {
				new AppEventCtrl(this).beginApp(new BeginAppEventHandler(this, this.license, action), null);

			} else {
				// When this setting is false, a warning is shown first; continue sends the
				// app-start request through BeginAppRetryListener and cancel closes the screen.
				if (!AppSettings.getLimitNetMobile(this)) {
					DialogHelper.showAlertWithResources(this, false, R.string.msg_title_warn_net_mobile, R.string.msg_warn_net_mobile_play, new BeginAppRetryListener(this.license, action),
							true, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityLoadManager.this.finish();
								}
							});
					return;
				}

				new AppEventCtrl(this).beginApp(new BeginAppEventHandler(this, this.license, action), null);
			}

		} else if (action.getActionType().equalsIgnoreCase("download")) {
			new AppEventCtrl(this).beginApp(new BeginAppEventHandler(this, this.license, action), null);

		} else {
			// Any type other than streaming, download or lecture opens the site list without
			// storing the action.
			if (action.getActionType().equalsIgnoreCase("lecture")) {
				StarplayerApplication.setActionInfo(action);
				gotoLectureList();

			} else {
				gotoSiteList();
			}
			finish();
		}
	}

	/**
	 * Same steps as handleDataAction, for action XML fetched from the contents URL and decrypted
	 * by GenContentsInfoHandler.
	 */
	private void handleUrlAction(String data, String referer, String key) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "procUrlAction()");
		ActionInfoParser ctrl = new ActionInfoParser();
		ActionInfo action = ctrl.parseActionXml(data, referer, key);

		if (action == null) {
			DialogHelper.showAlert(this, true, getString(R.string.msg_title_err_ext_call), getString(R.string.msg_err_contents_info), createGotoSiteListener(), false, null);
			return;
		}

		if (license == null) {
			license = StarplayerApplication.fetchAuthInfo(key, action.getUserId());
		} else {
			license.setUserId(action.getUserId());
		}
		if (license == null) {
			DialogHelper.showAlert(this, true, getString(R.string.msg_title_err_ext_call), getString(R.string.msg_err_license), createGotoSiteListener(), false, null);
			return;
		}

		String pmpStr = getIntent().getData().getQueryParameter("pmp");
		boolean pmpEnabled = true;
		if (pmpStr != null) {
			pmpEnabled = Boolean.parseBoolean(pmpStr);
		}
		license.setPmp(pmpEnabled);

		StarplayerApplication.setAuthInfo(license);

		proceedWithAction(action);
	}

	/**
	 * Second stage of a link, run after the license check. It enforces the minimum version,
	 * applies the offline and referer flags, and then either decrypts inline data or fetches it
	 * from the contents URL, or, when offline, opens the lecture list from local data.
	 */
	private void handleExternalCallData(String licenseCode) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityLoadManager", "checkExtCallData");
		Uri uri = getIntent().getData();
		String data = uri.getQueryParameter("data");
		String contentsUrl = uri.getQueryParameter("url");
		String referer = uri.getQueryParameter("referer");
		String minVersion = uri.getQueryParameter("version");
		String user_id = uri.getQueryParameter("user_id");

		if (!checkMinimumVersion(minVersion)) {
			return;
		}

		uri.getQueryParameter("debug");
		String offlineCheck = uri.getQueryParameter("offline_check");
		// Marks the stored message type as "1" for this license and the current auth user; with no
		// auth info, the database is only opened and closed.
		if (offlineCheck != null && offlineCheck.length() > 0 && offlineCheck.equalsIgnoreCase("true")) {
			LicenseDatabase db = new LicenseDatabase(this);
			SessionInfo sessionToDone = StarplayerApplication.getAuthInfo();

			if (sessionToDone != null) {
				db.updateFunctionMessageType(licenseCode, sessionToDone.getUserId(), "1");
			}

			db.close();
		}

		String returnStr = uri.getQueryParameter("android_referer_return");

		// Stores the referer-return flag for other screens, or clears the file when the link has
		// none. commit writes it before the flow goes on.
		SharedPreferences sharedPreferences = getSharedPreferences("android_referer_return", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (returnStr != null) {
			editor.putBoolean("isAndroidRefererReturn", Boolean.parseBoolean(returnStr));
		} else {
			editor.clear();
		}
		editor.commit();

		if (data != null) {
			String toRun = null;
			// Inline data is decrypted with the license code. An empty string or a failed
			// decryption falls through to the contents-error dialog below.
			if (data.length() > 0) {
				try {
					toRun = StringCipher.decrypt(data, licenseCode);
					toRun = toRun.trim();
				} catch (Exception e) {
					LogHelper.logExceptionSkipped(Boolean.TRUE, "ActivityLoadManager", e);
				}

				if (toRun != null) {
					if (CrashReporter.enabled) {
						CrashReporter.log("debug", toRun, this);
					}
					handleDataAction(toRun, referer, licenseCode);
					return;
				}
			}

			DialogHelper.showAlert(this, true, getString(R.string.msg_title_err_ext_call), getString(R.string.msg_err_contents_info), createGotoSiteListener(), false, null);

		} else {
			if (!StarplayerApplication.isNetworkConnected()) {
				if (user_id == null || user_id.length() <= 0) {
					DialogHelper.showAlert(this, true, getString(R.string.msg_title_err_connect), getString(R.string.msg_err_connect_not), createGotoLectureListener(), false, null);
					return;
				}

				// Offline with a user id, local auth data is loaded and the lecture list opens.
				// When a license is already held, this branch takes no further step.
				if (license == null) {
					license = StarplayerApplication.fetchAuthInfo(licenseCode, user_id);
					StarplayerApplication.setAuthInfo(license);
					gotoLectureList();
					finish();
				}

			} else {
				String apiUrl = contentsUrl;
				// The reply goes to GenContentsInfoHandler, which decrypts it with the license
				// code. This task uses the default execute, not the thread-pool executor used for
				// the license check.
				StringRequestTask task = new StringRequestTask(this, new String[] { apiUrl }, new GenContentsInfoHandler(this, referer, licenseCode), null);
				task.execute();
			}
		}
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CODE) {
			// Re-reads the permissions rather than trusting grantResults. Only phone state, plus
			// write storage below API 33, is required; denied notification or Bluetooth access
			// does not stop the launch.
			int resultPhoneState = ContextHelper.checkPermission(this, Manifest.permission.READ_PHONE_STATE);
			int resultWriteExternalStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
					? ContextHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					: PackageManager.PERMISSION_GRANTED;

			if (resultPhoneState == PackageManager.PERMISSION_GRANTED && resultWriteExternalStorage == PackageManager.PERMISSION_GRANTED) {
				initStarplayer();
			} else {
				// A required permission is still denied: the screen closes after a message, with
				// no further request.
				Toast.makeText(this, getString(R.string.msg_need_permission), Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	/**
	 * Request code that links the system permission reply to this activity's request.
	 */
	private static final int REQUEST_CODE = 22;
	/**
	 * Set when a permission check starts; onCreate returns early while it is true, skipping the
	 * crash-log prompt and device check.
	 */
	private boolean permissionChecking = false;
	/**
	 * True only between opening the settings page and the next onResume, which clears it and
	 * checks permissions again.
	 */
	private boolean returnedFromSettings = false;
}
