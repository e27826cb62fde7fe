package com.tellalio.starplayer.vlc.gui.video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;
import com.tellalio.starplayer.vlc.gui.video.colorpicker.ColorPickerView;
import java.util.ArrayList;
import java.util.Timer;

import kr.co.tellalio.libaxis.IAxisVout;
import kr.co.tellalio.libaxis.Media;

import app.event.AppEventCtrl;
import app.event.AppSettings;
import base.BaseActivity;
import app.data.ContentInfo;
import app.data.ProgressMarker;
import app.data.ProgressRange;
import app.data.SessionInfo;
import server.LocalWebServer;
import app.index.GeneralSettings;
import app.index.InfoSettings;
import app.index.SubtitleSettings;
import app.device.DialogHelper;
import app.device.LogHelper;
import app.device.RemoteConstants;

public class ActivityVideoPlayer extends BaseActivity implements IAxisVout.Callback {

	private int subtitleColor;
	private int subtitleTextSize;

	private long seekStepMs = 30000L;   // seek 간격 - 기본값 30초

	private float maxPlaybackSpeed = 2.0f;

	private boolean 		downloadMode = false;

	public static String mediaUrl ;
	private static ArrayList<ProgressMarker> smiSubtitles;

	private static ArrayList<ProgressRange> srtSubtitles;


	private LocalWebServer localWebServer = null;

	private static boolean isLandscape;		// = 자막켬
	private static boolean isBackgroundPlay;

	private VideoView videoView = null;
	private ImageView overlayIcon;

	PhoneStateHandler callStateListener = null;

	// Other sub-components
	PlaybackController playerHelper = null;
	private boolean isResumeOnStart = false;

	// Media Data
	private Media currentMedia;

	private String mediaPath = null;
	private boolean loaded = false;
	private boolean playStarted = false;
	boolean isEndReached = false;
	boolean fullScreen = false;
	private boolean backPressedRequested = false;
	private boolean controlsLocked = false;
	boolean isSeekPausing;

	private int	currentPosition = 0;

	/*****  views  *****/
	private View controlsView;

	private Handler delayHandler;

	private final Handler uiHandler2;

	private TextView subtitleTextView;
	private TextView aspectLabel;
	private ImageButton settingButton;

	// Size of the video
	private int videoHeight = 0;
	private int videoWidth = 0;
	private int aspectNum = 0;
	private int aspectDen = 0;
	private int orientationMode = 0;

	private int aspectMode = 0;

AppEventCtrl castController = null;

	private Timer hideTimer2 = null;
	private Timer progressTimer  = null;
	private Timer progressTimer2 = null;

		private AudioManager audioManager;

	private int screenHeight2;
		private final View.OnClickListener firstClickListener;
		private final View.OnClickListener favoriteClickListener2;

	// 외부 출력(presentation display)이 켜져 있으면 재생을 막고 알림을 띄운다.
	public boolean checkPresentationDisplay(final Context context, ContentInfo con) {
		if (context == null) return false;

		if (checkCsApp()) return false;

		if (con != null) {
			// A title suffix of "1", compared ignoring case, skips the display check entirely.
			if (con.getTitleSuffix() != null && con.getTitleSuffix().equalsIgnoreCase("1")) {
				LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "con.getMirroring_enable(): " + con.getTitleSuffix());
				return false;
			}
		}

		MediaRouter mr = (MediaRouter) context.getSystemService(MEDIA_ROUTER_SERVICE);
		Display presentDisplay;
		try {
			presentDisplay = mr.getDefaultRoute().getPresentationDisplay();

			if (presentDisplay != null && presentDisplay.getState() == Display.STATE_ON) {
				DialogHelper.showAlert(context, true, context.getString(R.string.msg_title_err_device_output), context.getString(R.string.msg_err_device_output), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ActivityVideoPlayer.this.finish();
					}
				}, false, null);
				return true;
			}
		} catch (NoSuchMethodError nsme) {
		}

		return false;
	}
	public boolean hasExternalSubtitle() {
		{
			// True only for a signed-in user whose id is in the listed set, compared ignoring
			// case. A null or empty id gives false.
			SessionInfo auth = StarplayerApplication.getAuthInfo();
			if (auth != null) {
				String userId = StarplayerApplication.getAuthInfo().getUserId();
				if (userId != null && userId.length() > 0) {
					return containsIgnoreCase(userId, RemoteConstants.deviceUuidsB);
				}
			}
		}
		return false;
	}
	public boolean isPortrait() {
		return (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	public void setSurfaceSize(int width, int height, int sarNum, int sarDen) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", String.format("setSurfaceSize: video width: %d, video height: %d, sar number: %d, sar density: %d", width, height, sarNum, sarDen));
		videoHeight = height;
		videoWidth = width;
		aspectNum = sarNum;
		aspectDen = sarDen;

		// 3 : 화면 크기 갱신 요청
		Message msg = uiHandler2.obtainMessage(3);
		uiHandler2.sendMessage(msg);
	}

	public void pausePlayback() {
		// The flag is set before the player call so other code reading it sees the pause as
		// seek-driven.
		isSeekPausing = true;
		ActivityVideoPlayer.getLibAxisPlayer().pause();
	}

	public void resumePlayback() {
		isSeekPausing = false;
		ActivityVideoPlayer.getLibAxisPlayer().play();
	}

	public boolean handleKeyDown(int keyCode) {

		LogHelper.logErrorSkipped( Boolean.TRUE, "VideoPlayerActivity", "onKeyDown!!" );
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_SEARCH:
				// While the controls are locked, BACK and SEARCH are not consumed on key-down.
				return !controlsLocked;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				volumeDown();
				return true;

			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_DPAD_UP:
				volumeUp();
				return true;
			default:
				// Media next and previous are consumed on key-down so the seek only happens once,
				// on key-up.
				return keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
		}

	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		int action = event.getAction();
		int keyCode = event.getKeyCode();
		// BACK bypasses both handlers and goes to the default dispatch, which reaches
		// onBackPressed.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			if (action == KeyEvent.ACTION_DOWN) {
				return handleKeyDown(keyCode);
			} else if (action == KeyEvent.ACTION_UP) {
				return handleKeyUp(keyCode);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch while locked shows the lock icon again. Every touch also restarts the
		// auto-hide timer.
		if (controlsLocked) {
			showLockIcon(true);
			showPauseIconTemporarily();
		}

		scheduleHideControls();

		float x, y;
		final int action = ev.getAction();
		// Only the release of a touch while locked is handled here. Every other event goes through
		// normal dispatch.
		if ((action & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_UP || !controlsLocked) {
			return super.dispatchTouchEvent(ev);
		}

		// Uses the last pointer in the event. A negative index still consumes the event so that
		// nothing underneath reacts while locked.
		int height = ev.getPointerCount() - 1;
		height = ev.findPointerIndex(ev.getPointerId(height));

		if (height < 0) return true;

		x = ev.getX(height);
		y = ev.getY(height);

		int left = overlayIcon.getLeft();
		int top = overlayIcon.getTop();
		int bottom = overlayIcon.getBottom();
		int right = overlayIcon.getRight();

		Rect rect = new Rect(left, top, right, bottom);
		boolean isChildTouched = rect.contains((int) x, (int) y);

		// 잠금 아이콘을 누르면 화면 잠금 해제
		if (isChildTouched) {
			if (overlayIcon.isShown()) {
				controlsLocked = false;
				overlayIcon.setVisibility(View.GONE);

				showOverlay2(0);
			}
		}
		return true;
	}
	public boolean handleKeyUp(int keyCode) {

		LogHelper.logErrorSkipped( Boolean.TRUE, "VideoPlayerActivity", "onKeyUp!!" );
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (controlsLocked) return false;
				backPressedRequested = true;

				// Exit preparation runs before playback is stopped.
				prepareExit();
			stopPlayback( true, true );
				return true;

			case KeyEvent.KEYCODE_SPACE:

				updateControlsEnabled();
				return true;

			case KeyEvent.KEYCODE_SEARCH:
				return !controlsLocked;

			case KeyEvent.KEYCODE_MEDIA_NEXT:
				if (controlsLocked) return false;
				seekStep(true);
				return true;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				if (controlsLocked) return false;
				seekStep(false);
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (controlsLocked) return false;
				seekStep(false);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (controlsLocked) return false;
				seekStep(true);
				return true;

			// 볼륨은 그대로 두고 키만 소비
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// ADJUST_SAME with no flags changes nothing. The key is consumed so the system
				// volume UI does not react a second time after the key-down handler.
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, 0);
				return true;

			default:
				return false;
		}
	}

	public void onSettingDialogDismiss(PlaybackController playerView) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "onSettingDialog_dismiss >> ");
		settingButton.setImageResource(R.drawable.playview_btn_settings_normal);
	}

	@Override
	public void finish() {
		LogHelper.logErrorSkipped( Boolean.TRUE, "VideoPlayerActivity", "finish()" );
		// Timers, the log task, the local web server and any pending cast send are released before
		// the activity finishes. Each reference is nulled so a second call is harmless.
		// finishAndRemoveTask repeats the same steps.
		if (progressTimer2 != null) {
			progressTimer2.cancel();
			progressTimer2 = null;
		}

		stopLogCheckTask();

		if (localWebServer != null) {
			localWebServer.stop();
			localWebServer = null;
		}

		if (castController != null) {
			castController.cancelSend();
		}
		super.finish();
	}
	@Override
	public void finishAndRemoveTask() {
		if (progressTimer2 != null) {
				progressTimer2.cancel();
				progressTimer2 = null;
			}

		stopLogCheckTask();

		if (localWebServer != null) {
			localWebServer.stop();
			localWebServer = null;
		}

		if (castController != null) {
			castController.cancelSend();
		}
		super.finishAndRemoveTask();
	}

	public void onSettingDialogShow(PlaybackController playerView) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "onSettingDialog_show >> ");
		settingButton.setImageResource(R.drawable.playview_btn_settings_on);
	}

	public void onMobileDataSettingChanged(GeneralSettings playerView, boolean enableMobile) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "onSettingGeneral_EnableMobile >> " + enableMobile);
		AppSettings.setLimitNetMobile(StarplayerApplication.getAppContext(), enableMobile);
		// The setting is always saved. In download mode, on Wi-Fi, with no network, or when mobile
		// data is allowed, no warning is shown.
		if (downloadMode) return;

		// 재생중 이동통신사용 설정 변경시 동작 처리
		if (!StarplayerApplication.isNetworkConnected()) return;
		if (StarplayerApplication.isWifiConnected()) return;
		if (enableMobile) return;

		// The first button leaves playback running. The second button finishes the activity.
		DialogHelper.showAlertWithResources(ActivityVideoPlayer.this, false, R.string.msg_title_warn_net_mobile, R.string.msg_warn_net_mobile_play, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}, true, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

	}


	public void onRotationLockChanged(GeneralSettings playerView, boolean locked) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "onSettingGeneral_LockRotateScreen >> " + locked);
		if (locked) lockScreenRotation();
		else unlockOrientation();
	}

	public boolean hasTracks() {
		// True only in download mode, before the end is reached, with at least one track.
		// currentMedia must be set before this is called.
		return !isEndReached && downloadMode && currentMedia.getTrackCount() > 0;
	}

	public void onSeekUnitChanged(GeneralSettings playerView, int sec) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "onSettingGeneral_SeekUnit >> " + sec);
		AppSettings.setSeekUnit(StarplayerApplication.getAppContext(), sec);
		// Seconds are converted to milliseconds in int arithmetic before widening to long. For
		// example, 10 gives 10000.
		seekStepMs = sec * 1000;
	}
	public boolean isFullscreen() {
		return fullScreen;
	}
	public void onShowSubtitleChanged(GeneralSettings playerView, boolean show) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "onSettingGeneral_ShowSubtitle >> " + show);
		// Both flags always take the same value.
		isLandscape = show;
		isBackgroundPlay = show;

		// SMI 와 SRT 사용 여부를 따로 저장
		if (smiSubtitles != null) {
			SharedPreferences.Editor db = getSharedPreferences("useSMI", Context.MODE_PRIVATE).edit();
			db.putBoolean("useSmi", isBackgroundPlay);
			db.commit();
		} else if (srtSubtitles != null) {
			SharedPreferences.Editor db = getSharedPreferences("useSRT", Context.MODE_PRIVATE).edit();
			db.putBoolean("useSrt", isLandscape);
			db.commit();
		}
	}

	public boolean hasSubtitlesEnabled() {
		// False once playback has reached the end, whatever the flags say.
		return !isEndReached && (isBackgroundPlay || isLandscape);
	}

	public void fillMediaInfo(InfoSettings playerView) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "onSettingInfo_CreateView >> ");
		if (isEndReached) return;

		if (getLibAxisPlayer() == null) return;
		if (currentMedia == null) return;

		String infoTxt;
		int trackCount = currentMedia.getTrackCount();

		// Each track overwrites the previous video or audio text, so with several tracks of one
		// type only the last one is shown.
		for (int i=0; i<trackCount; i++) {
			Media.Track track = currentMedia.getTrack(i);
			if (track == null) continue;

			infoTxt = "";

			// type 1 : 비디오, 0 : 오디오
			if (track.type == 1) {
				Media.VideoTrack videoTrack = (Media.VideoTrack)track;

				if (videoTrack.codec != null && videoTrack.codec.length() > 0) {
					infoTxt += String.format("codec : %s", videoTrack.codec);
					infoTxt += "\n";
				}
				if (videoTrack.bitrate > 0) {
					infoTxt += String.format("bitrate : %d", videoTrack.bitrate);
					infoTxt += "\n";
				}
				if (videoTrack.frameRateDen > 0 && videoTrack.frameRateNum>0) {
					// The frame rate is rounded to two decimals. For example, 30000/1001 gives
					// 29.97.
					double fps = Math.round((float)videoTrack.frameRateNum/videoTrack.frameRateDen * 100.0f) / 100.0;
					infoTxt += String.format("fps : %.2f", fps);
					infoTxt += "\n";
				}
				if (videoTrack.width > 0 && videoTrack.height > 0) {
					infoTxt += String.format("resolution : %d x %d", videoTrack.width, videoTrack.height);
					infoTxt += "\n";
				}
				playerView.setVideoInfo(infoTxt);
			}
			else if (track.type == 0) {
				Media.AudioTrack audioTrack = (Media.AudioTrack)track;

				if (audioTrack.codec != null && audioTrack.codec.length() > 0) {
					infoTxt += String.format("codec : %s", audioTrack.codec);
					infoTxt += "\n";
				}
				// Only values above zero are listed, so unknown fields are omitted rather than
				// shown as 0.
				if (audioTrack.channels > 0) {
					infoTxt += String.format("channels : %s", audioTrack.channels);
					infoTxt += "\n";
				}
				if (audioTrack.rate > 0) {
					infoTxt += String.format("sample-rate : %s", audioTrack.rate);
					infoTxt += "\n";
				}
				playerView.setAudioInfo(infoTxt);
			}
		}
	}
	public void onChangeSubtitleColor(SubtitleSettings playerView) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "OnSettingSubtitle_ChangeColor >> ");
		final ColorPickerView picker = new ColorPickerView(this);
		picker.setColor(subtitleColor);
		picker.setAlphaEnabled(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null).setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The colour is applied only on OK and is persisted before the subtitles
						// are redrawn. Cancel keeps the old colour.
						subtitleColor = picker.getColor();
						playerView.setColor(subtitleColor);

						AppSettings.setSubtitleColor(ActivityVideoPlayer.this, ActivityVideoPlayer.this.subtitleColor);

						if (isBackgroundPlay) showSmiSubtitles(ActivityVideoPlayer.this);
						if (isLandscape) showSrtSubtitles(ActivityVideoPlayer.this);
					}
				}).setCancelable(true).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

			builder.create();

			// The dialog is made square, with its side equal to the smaller of the two stored
			// dimensions.
			int lanscapeMode = Math.min(orientationMode, screenHeight2);
			Window window = builder.show().getWindow();
			int size = (int) (lanscapeMode * 1.0f);
			window.setLayout(size, size);

	}
	public void onChangeSubtitleSize(SubtitleSettings playerView, int size) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "onSettingSubtitle_ChangeSize >> " + size);
		subtitleTextSize = size;
		AppSettings.setSubtitleSize(StarplayerApplication.getAppContext(), size);
		if (isBackgroundPlay) showSmiSubtitles(this);
		if (isLandscape) showSrtSubtitles(this);
	}

	public void onChangeSubtitleSync(SubtitleSettings playerView, float position) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "onSettingSubtitle_ChangeSyncMode >> " + position);

		// The float is compared against the stored int but stored truncated. For example, 1.5
		// against a stored 1 proceeds and stores 1 again.
		if (currentPosition == position) {
			return;
		}

		currentPosition = (int) position;

		if (isBackgroundPlay && smiSubtitles != null) {
			for (int i=0; i<smiSubtitles.size(); i++)
			{
				ProgressMarker item = (ProgressMarker)(smiSubtitles.get(i));
				if (item == null) continue;

				// Each entry is passed the new offset, then the subtitles are redrawn. Null
				// entries are skipped.
				item.advance(currentPosition);
			}
			showSmiSubtitles(this);
		}
		if (isLandscape && srtSubtitles != null) {
			for (int i=0; i<srtSubtitles.size(); i++)
			{
				ProgressRange progressRange = srtSubtitles.get(i);
				if (progressRange == null) continue;

				progressRange.advance(currentPosition);
			}
			showSrtSubtitles(this);
		}
	}

	@Override
	public void onBackPressed() {
	LogHelper.logErrorSkipped( Boolean.TRUE, "VideoPlayerActivity", "onBackPressed" );
		// The progress dialog wraps the encryption check. Loaded and resume state are reset before
		// playback is offered again from the last position.
		showProgressDialog();
		loaded = false;
		isResumeOnStart = false;
		checkFileEncryption();

		closeProgressDialog();
	askResumeFromLatestPlaytime();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		// Screen size is recalculated before the overlay margins, which depend on it.
		calcScreenSize(true);
		updateOverlayMargins(configuration);
		super.onConfigurationChanged(configuration);
	}
}
