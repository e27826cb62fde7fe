package com.tellalio.starplayer.vlc.gui.video;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.tellalio.starplayer.ActivityLectureList;
import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;

import app.http.PipeController;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.tellalio.libaxis.IAxisVout;

import base.BaseActivity;

import event.AppSettings;
import app.event.SessionController;

import app.data.ContentInfo;
import app.data.SessionInfo;
import data.SmiTrack;
import data.SrtTrack;

import app.device.LogHelper;
import app.device.DialogHelper;
import app.device.RemoteConstants;

import tracker.PlayTimeTracker;

public class ActivityVideoPlayer extends BaseActivity implements IAxisVout.Callback {
	private static boolean isLandscape;
	private static List<ContentInfo> playList;
	private static boolean isResumeAllowed;
	public static String mediaUrl;
	public static String currentTitle;
	private static boolean fromB2;
	private static ArrayList<SmiTrack> smiSubtitles;
	private static ArrayList<SrtTrack> srtSubtitles;
	private static boolean isBackgroundPlay;

	private ImageButton bookmarkButton;
	private VideoView videoView;
	private ImageButton indexListButton;
	private View controlsView;
	private View topPanel;
	private LinearLayout controlBar;
	private View bottomPanel;
	private View brightnessOverlay;
	private SessionController playlistStore;
	private boolean controlsShowing;
	private RangeSeekBar seekBar;
	private TextView currentTimeText;
	private boolean overlayLocked;
	private PlayTimeTracker loadingIndicator;
	private ImageButton playPauseButton;
	private boolean isPausedByUser = false;
	private boolean loaded = false;
	private boolean isControlsLocked = false;
	private boolean isEndReached = false;
	private android.media.MediaPlayer nativePlayer = null;
	private boolean useAndroidPlayer = false;
	boolean usingAndroidPlayer = false;
	private int aspectMode = 0;
	private long seekStepMs = 30000L;
	private FavoriteOverlayView favoriteOverlay = null;
	private PlayListOverlayView playListOverlay = null;
	private IndexListOverlayView indexListOverlay = null;

	private Timer brightnessTimer = null;
	/**
	 * Start at -1000 until restartRangeTimer sets real range bounds.
	 */
	private long lastPauseTime = -1000L;
	private long lastResumeTime = -1000L;

	private Timer progressTimer2 = null;
	private boolean hardwareDecode = false;
	private boolean hdmiMode = false;
	private float playbackSpeed = 1.0f;
	private float maxPlaybackSpeed = 2.0f;
	private boolean controlsLocked2 = false;
	private long lastPosition = 0;
	private long playTime = 0;
	private long playTimeSum = 0;
	private long pauseTimeSum = 0;
	private long limitTermMs = 0;
	private long sessionStartMs = 0;
	private long sessionEndMs = 0;
	private long pauseStartMs = 0;
	private long pauseEndMs = 0;
	private long playStartMs = 0;
	private long seekStartMs = 0;
	private long seekEndMs = 0;

	private Timer gestureTimer = null;
	private int retryAttempts = 0;
	private boolean downloadMode = false;
	private boolean audioOnly = false;

	private Timer dismissTimer = null;

	private int lastIndex = -1;
	private long lastSeekTime = 0;
	private Timer progressTimer = null;
	private PipeController logCheckTask = null;
	boolean fullScreen = false;
	public boolean finishing = false;
	private boolean backPressedRequested = false;
	private long lastPosition2;
	private final Handler uiHandler2;
	private final View.OnClickListener playClickListener;
	private long playStartedAt;
	private long limitResetMs;
	private final View.OnClickListener rewindClickListener;
	private final View.OnClickListener forwardClickListener;
	private final View.OnClickListener backClickListener;
	private final SurfaceHolder.Callback surfaceCallback;
	boolean isSeekPausing;
	private boolean surfaceCreated;

	private void loadSubtitles(ContentInfo content, String userId, String contentId) {
		if (StarplayerApplication.getCCFileExtension(content.getRefererTag()).equalsIgnoreCase("smi") && !usingAndroidPlayer) {
			smiSubtitles = StarplayerApplication.getSmiInfo(userId, content.getRUserId2(), content.getId2(), contentId);
			if (smiSubtitles != null) {
				isBackgroundPlay = getSharedPreferences("useSMI", 0).getBoolean("useSmi", true);
			}
		} else if (StarplayerApplication.getCCFileExtension(content.getRefererTag()).equalsIgnoreCase("srt") && !usingAndroidPlayer) {
			srtSubtitles = StarplayerApplication.getSrtInfo(userId, content.getRUserId2(), content.getId2(), contentId);
			if (srtSubtitles != null) {
				isLandscape = getSharedPreferences("useSRT", 0).getBoolean("useSrt", true);
			}
		}
	}

	/**
	 * Only for the Android player or locked controls: keeps playback inside [start, end] by
	 * checking the position once a second.
	 */
	private void restartRangeTimer(final long start, final long end) {
		if (usingAndroidPlayer || isControlsLocked) {
			// Cancel any earlier range timer first, so only one of them ever checks the position.
			if (progressTimer2 != null) {
				progressTimer2.cancel();
				progressTimer2 = null;
			}
			// The bounds are kept in fields so reloadMedia can restart the same range after it
			// reloads the media.
			lastPauseTime = start;
			lastResumeTime = end;
			progressTimer2 = new Timer();
			progressTimer2.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							long now = getCurrentPosition();
							// If the position is past end or before start, jump back to start.
							// With start 60000 and end 120000, a position of 125000 seeks to
							// 60000.
							if (lastResumeTime < now || lastPauseTime > now) {
								seekToPosition(lastPauseTime);
							}
						}
					});
				}
			}, 1000, 1000);
			calcPlayTime2(false);
			loadingIndicator.setRangeActive(true);
		}
	}

	// Maps the horizontal and vertical watermark alignment to a 1-9 grid cell (row-major, top-left is 1).
	private int getWatermarkPosition(String alignX, String alignY) {
		ArrayList<String> positions = new ArrayList<>(10);
		if (alignX.equalsIgnoreCase("WatermarkAlign.LEFT") && alignY.equalsIgnoreCase("WatermarkAlign.TOP")) {
			return 1;
		}
		if (alignX.equalsIgnoreCase("WatermarkAlign.CENTER") && alignY.equalsIgnoreCase("WatermarkAlign.TOP")) {
			return 2;
		}
		if (alignX.equalsIgnoreCase("WatermarkAlign.RIGHT") && alignY.equalsIgnoreCase("WatermarkAlign.TOP")) {
			return 3;
		}
		if (alignX.equalsIgnoreCase("WatermarkAlign.LEFT") && alignY.equalsIgnoreCase("WatermarkAlign.CENTER")) {
			return 4;
		}
		if (alignX.equalsIgnoreCase("WatermarkAlign.CENTER") && alignY.equalsIgnoreCase("WatermarkAlign.CENTER")) {
			return 5;
		}
		if (alignX.equalsIgnoreCase("WatermarkAlign.RIGHT") && alignY.equalsIgnoreCase("WatermarkAlign.CENTER")) {
			return 6;
		}
		if (alignX.equalsIgnoreCase("WatermarkAlign.LEFT") && alignY.equalsIgnoreCase("WatermarkAlign.BOTTOM")) {
			return 7;
		}
		if (alignX.equalsIgnoreCase("WatermarkAlign.CENTER") && alignY.equalsIgnoreCase("WatermarkAlign.BOTTOM")) {
			return 8;
		}
		if (alignX.equalsIgnoreCase("WatermarkAlign.RIGHT") && alignY.equalsIgnoreCase("WatermarkAlign.BOTTOM")) {
			return 9;
		}

		if (alignX.equalsIgnoreCase("WatermarkAlign.LEFT") && alignY.equalsIgnoreCase("WatermarkAlign.RANDOM")) {
			positions.add("1");
			positions.add("4");
			positions.add("7");
		} else if (alignX.equalsIgnoreCase("WatermarkAlign.CENTER") && alignY.equalsIgnoreCase("WatermarkAlign.RANDOM")) {
			positions.add("2");
			positions.add("5");
			positions.add("8");
		} else if (alignX.equalsIgnoreCase("WatermarkAlign.RIGHT") && alignY.equalsIgnoreCase("WatermarkAlign.RANDOM")) {
			positions.add("3");
			positions.add("6");
			positions.add("9");
		} else if (alignX.equalsIgnoreCase("WatermarkAlign.RANDOM") && alignY.equalsIgnoreCase("WatermarkAlign.TOP")) {
			positions.add("1");
			positions.add("2");
			positions.add("3");
		} else if (alignX.equalsIgnoreCase("WatermarkAlign.RANDOM") && alignY.equalsIgnoreCase("WatermarkAlign.CENTER")) {
			positions.add("4");
			positions.add("5");
			positions.add("6");
		} else if (alignX.equalsIgnoreCase("WatermarkAlign.RANDOM") && alignY.equalsIgnoreCase("WatermarkAlign.BOTTOM")) {
			positions.add("7");
			positions.add("8");
			positions.add("9");
		} else if (alignX.equalsIgnoreCase("WatermarkAlign.RANDOM") && alignY.equalsIgnoreCase("WatermarkAlign.RANDOM")) {
			positions.add("1");
			positions.add("2");
			positions.add("3");
			positions.add("4");
			positions.add("5");
			positions.add("6");
			positions.add("7");
			positions.add("8");
			positions.add("9");
		} else {
			return 1;
		}
		// Shuffling and taking the first entry gives each candidate the same chance.
		Collections.shuffle(positions);
		return Integer.parseInt(positions.get(0));
	}

	/**
	 * Returns true when any capture app is reported running; null or empty means none.
	 */
	private boolean checkCSApp() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "checkCSApp");

		boolean result = true;

		String runningApp = StarplayerApplication.getRunningCaptureAppName(ActivityVideoPlayer.this);

		if (runningApp == null || runningApp.equals("")) {
			result = false;
		} else {
			result = true;
		}

		return result;
	}


	/**
	 * isPlaying is read first because the pause and stop calls below change it. The Android player
	 * branch does not return, so the LibAxis steps that follow also run.
	 */
	private void stopPlayback(boolean stop, boolean availability) {
		boolean isPlaying = isPlaying();
		isEndReached = false;

		if(usingAndroidPlayer) {
			loadingIndicator.stop();
			if (isPlaying) {
				startPlayTimer(false, availability, true);
				stopKeepAliveLogCheck();
				if (stop) {
					if (useAndroidPlayer) {
						nativePlayer.stop();
					} else {
						videoView.stopPlayback();
					}
				} else {
					isSeekPausing = true;
					if (useAndroidPlayer) {
						nativePlayer.pause();
					} else {
						videoView.pause();
					}
				}
				playPauseButton.setImageResource(R.drawable.playview_control_btn_play);
			} else if (stop) {
				addContentsUsageLog2(true, availability);
				if (useAndroidPlayer) {
					nativePlayer.stop();
				} else {
					videoView.stopPlayback();
				}
			}
		}
		if (isPlaying) {
			startPlayTimer(false, availability, true);
			stopKeepAliveLogCheck();
			pausePlayback();
			if (stop) {
				// Position and stats are taken before stop(), while the player can still report
				// them.
				saveCurrentPosition();

				reportStreamingStats(lastPosition, loadingIndicator.getPlayedTime());

				getLibAxisPlayer().stop();
			}
			playPauseButton.setImageResource(R.drawable.playview_control_btn_play);
		} else if (stop) {
			addContentsUsageLog2(true, availability);
			getLibAxisPlayer().stop();
		}
		if (audioOnly)

		{
			stopDismissTimer();
		}
		updateWatchTime(false);
		setKeepScreenOn(false);
	}

	/**
	 * playList must not be empty: the first entry is read without a check. Two or more entries
	 * allow resume.
	 */
	private void startReplayPlay() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "startReplayPlay");
		if (playList.size() >= 2) {
			isResumeAllowed = true;
		}
		ContentInfo content = playList.get(0);
		StarplayerApplication.setCurrentContent(content);
		Uri media = Uri.fromFile(new File(playList.get(0).getFilePath()));
		String title = String.format("[%s] %s", playList.get(0).getCategory2(), playList.get(0).getTitle2());
		// The intent extras are refreshed so that later reads of the intent see the replayed item,
		// not the one the player was started with.
		getIntent().putExtra("itemLocation", media.toString());
		getIntent().putExtra("itemTitle", title);
		getIntent().putExtra("itemLastPosition", playList.get(0).getLastAccessTerm());
		getIntent().putExtra("itemTotalPlayTime", playList.get(0).getStartTime());
		getIntent().putExtra("itemLimitTerm", playList.get(0).getLimitTerm());
		playTime = 0;
		setMediaInfo(media.toString(), title);
		loadContentInfo(content);
	}

	private void startPositionSaver() {
		new PlaybackPositionSaver(this).start();
	}

	/**
	 * Returns true only when the HDMI alert was shown; the alert's button then finishes the
	 * activity. A title suffix of "1" skips the check.
	 */
	private boolean checkHdmiConnected(ContentInfo contentInfo) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "checkHDMIConnected");

		if (contentInfo != null && contentInfo.getTitleSuffix() != null && contentInfo.getTitleSuffix().equalsIgnoreCase("1")) {
			LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "con.getMirroring_enable(): " + contentInfo.getTitleSuffix());
			return false;
		}

		if (StarplayerApplication.isHdmiConnected()) {
			DialogHelper.showAlert(
					this
					, true
					, getString(R.string.msg_title_err_device_output)
					, getString(R.string.msg_err_device_output)
					, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}, false, null);
			return true;
		}

		return false;
	}

	/**
	 * Starts playback only when it is not already playing. Keep screen on is set in both cases.
	 */
	private void playMedia() {
		boolean play = false;
		playStartedAt = System.currentTimeMillis();
		if (!isPlaying()) {
			if (usingAndroidPlayer) {
				isSeekPausing = false;
				if (useAndroidPlayer) {
					try {
						nativePlayer.start();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				} else {
					videoView.start();
				}
				loadingIndicator.start();
			} else {
				if (downloadMode) {
					scheduleEncryption();
				}
				LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "play() >> MediaPlayer().play()");
				resumePlayback();
			}
			play = true;

			if (audioOnly)
				startUiTimer();
		}
		// Play timers and the session check start only when playback actually started here.
		setKeepScreenOn(true);
		if (play) {
			playPauseButton.setImageResource(R.drawable.playview_control_btn_stop);
			calcPlayTime2(true);
			startPlayTimer(true, false, true);
			if (StarplayerApplication.isNetworkConnected())
				startPlayerSessionCheck2();
			if (usingAndroidPlayer) {
				showControlBarIfIdle();
				uiHandler2.sendEmptyMessage(2);
			}
		}
	}


	private void startKeepAliveLogCheck() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "startTimerKeepAliveLogCheck()");
		// Only one keep-alive timer runs. A second call while it exists does nothing.
		if (progressTimer == null) {
			final Handler handler = new KeepAliveHandler(progressTimer) {
				@Override
				public void handleMessage(Message msg) {
					// Message 1 comes from KeepAliveTask once a minute. There is no keep-alive
					// without a session or with an empty session id.
					if (msg.what == 1) {
						SessionInfo owner = StarplayerApplication.getAuthInfo();
						if (owner == null) {
							return;
						}
						String sessionId = owner.getSessionId();
						if (sessionId != null && sessionId.length() > 0) {
							playlistStore.keepAlive(sessionId);
						}
					}
				}
			};
			progressTimer = new Timer();
			// First run after one minute, then once every minute.
			progressTimer.schedule(new KeepAliveTask(handler), 1 * 60 * 1000L, 1 * 60 * 1000L);
		}
	}

	/**
	 * Returns true and shows a warning when the current time is past the limit date. No limit date
	 * means no check.
	 */
	private boolean checkLimitDate(ContentInfo contentInfo) {
		Date now = new Date();
		if (contentInfo.getLimitDate() != null && now.compareTo(contentInfo.getLimitDate()) > 0) {
			DialogHelper.showAlert(
					this
					, false
					, getString(R.string.warn_title_limit_date)
					, String.format(
							getString(R.string.warn_limit_date)
							, contentInfo.getLimitDateString("yyyy-MM-dd HH:mm:ss")
					)
					, null
					, true
					, null
			);
			return true;
		}
		return false;
	}

	private void openLectureList() {
		Intent intent = new Intent(ActivityVideoPlayer.this, ActivityLectureList.class);
		startActivity(intent);
		StarplayerApplication.updateResourceConfiguration(ActivityVideoPlayer.this);
		exitPlayer();
	}

	private void startPlayTimer(boolean start, boolean endOfContent, boolean addLog) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "startTimerPlayTime(start: " + start + " ,isEndcontent: " + endOfContent + " ,addLog: " + addLog + ")");
		setAbnormalUseCheck(start);
		if (!start) {
			updateWatchTime(endOfContent);

			// Cancelling the tick timer also resets retryAttempts, so the every-third-tick log
			// count starts again on the next start.
			if (gestureTimer != null) {
				gestureTimer.cancel();
				gestureTimer = null;
				retryAttempts = 0;
			}

			if (addLog) addContentsUsageLog2(true, endOfContent);
		} else {
			// Replace any running tick timer so two timers never count the same minute.
			if (gestureTimer != null) {
				gestureTimer.cancel();
				gestureTimer = null;
				retryAttempts = 0;
			}
			// The first tick fires one minute after start, not at once.
			gestureTimer = new Timer();
			gestureTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					onPlayTick();
				}
			}, 60 * 1000L, 60 * 1000L);

		}
	}

	/**
	 * Returns true only when a session exists, PMP is not supported, there is no network and an
	 * external subtitle is present. The dialog then stops playback and requests the back action.
	 */
	private boolean checkPmpMode() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "checkPMPMode()");

		boolean isWifi = false;

		SessionInfo owner = StarplayerApplication.getAuthInfo();
		if (owner == null
				|| owner.isPmpSupported()
				|| StarplayerApplication.isNetworkConnected()) {
			isWifi = false;
		} else {
			if (hasExternalSubtitle()) {
				isWifi = true;
				DialogHelper.showAlert(
						this
						, true
						, getString(R.string.warn_title_not_supprot_pmp)
						, getString(R.string.warn_msg_not_supprot_pmp)
						, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								backPressedRequested = true;
								resetPlaybackCounters();
								stopPlayback(true, true);
							}
						}
						, false
						, null
				);
			} else {
				isWifi = false;
			}
		}
		return isWifi;
	}


	private void hideProgress() {
		brightnessOverlay.setVisibility(View.GONE);
		if (brightnessTimer != null) {
			brightnessTimer.cancel();
			brightnessTimer = null;
		}
	}

	/**
	 * Saves the current position, or the seek bar value when not playing, before reloading the
	 * media.
	 */
	final void reloadMedia() {
		isSeekPausing = true;
		if (getLibAxisPlayer().isPlaying()) {
			lastPosition2 = getCurrentPosition();
		} else if (seekBar.getProgress() > 0) {
			lastPosition2 = seekBar.getProgress();
		}
		pausePlayback();
		// When the index is to be restored, the position is never set below the last index.
		if (shouldRestoreIndex()) {
			if (lastPosition < lastIndex) {
				lastPosition = lastIndex;
			}
		}
		saveLastPosition(lastPosition2);
		boolean rangeActive = false;
		// The range timer must stop during the reload. If it kept running, it could seek the media
		// being replaced. rangeActive records that it ran, so it is restarted with the same bounds
		// afterwards.
		if (progressTimer2 != null) {
			progressTimer2.cancel();
			progressTimer2 = null;
			rangeActive = true;
		}
		finishing = true;
		loadMediaContent(true);
		if (rangeActive) {
			restartRangeTimer(lastPauseTime, lastResumeTime);
		}
	}

	private void stopDismissTimer() {
		if (dismissTimer != null) {
			dismissTimer.cancel();
			dismissTimer = null;
		}
	}

	// Runs once a minute while playing: enforces the play time limit and writes a usage log every third tick.
	private void onPlayTick() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				retryAttempts++;
				boolean limitReached = false;
				if (0L < limitTermMs) {
					// Play time is the time already banked plus the time since playStartMs. With
					// 600000 banked, 120000 since start and a 720000 limit, playback stops on this
					// tick.
					long played = playTime + (System.currentTimeMillis() - playStartMs);
					if (limitTermMs <= played) {
						// stopPlayback passes availability as true, so the usage log for this stop
						// is written there.
						stopPlayback(true, true);
						loaded = false;
						DialogHelper.showAlertWithResources(
								ActivityVideoPlayer.this
								, false
								, R.string.warn_title_limit_term
								, R.string.warn_limit_term
								, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}
								, false
								, null
						);
						limitReached = true;
					}
				}
				// No periodic log on the tick that hit the limit; stopPlayback already logged it.
				if (!limitReached && retryAttempts % 3 == 0) {
					addContentsUsageLog2(true, false);
				}
			}
		});
	}

	private void hideInfo2(int delay) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "hideInfo(int delay)");
		uiHandler2.sendEmptyMessageDelayed(4, delay);
	}


	private void resetState(){

		// The seek unit setting is in seconds; a value of 10 gives 10000 ms.
		seekStepMs = AppSettings.getSeekUnit(this) * 1000;
		lastPosition = 0;
		limitTermMs = 0;
		sessionStartMs = 0;
		sessionEndMs = 0;
		pauseStartMs = 0;
		pauseEndMs = 0;
		playStartMs = 0;
		seekStartMs = 0;
		seekEndMs = 0;
		playStartedAt = 0;
		loaded = false;
		// Counters, aspect ratio and speed are reset only in HDMI mode or when the application
		// reports it is enabled.
		if (hdmiMode || StarplayerApplication.isEnabled()) {
			loadingIndicator.reset();
			playTime = 0;
			playTimeSum = 0;
			pauseTimeSum = 0;
			if (hardwareDecode) {
				toggleOverlay(false);
			}
			aspectMode = 0;
			changeSurfaceSize(isPortrait());
			updateRatioIcon();
			playbackSpeed = 1.0f;
			hdmiMode = false;
		}
		if (favoriteOverlay.getVisibility() == View.VISIBLE) {
			favoriteOverlay.resetEditMode();
			toggleBookmarkOverlay(false);
			if (!downloadMode) {
				bookmarkButton.setImageResource(R.drawable.playview_btn_bookmark_disable);
			}
		}
	}


	private void stopLogCheckTask() {
		if (logCheckTask != null) {
			logCheckTask.stop();
			logCheckTask = null;
		}
	}

	private void updateIndexList() {
		indexListOverlay.setCurrentContent(StarplayerApplication.getCurrentContent(), downloadMode);

		if (indexListOverlay.getIndexListSize() <= 0) {
			indexListOverlay.setVisibility(View.INVISIBLE);
			indexListButton.setImageResource(R.drawable.playview_btn_index_list_disable);
			indexListButton.setEnabled(false);
			indexListButton.setVisibility(View.INVISIBLE);
		} else {
			if (indexListOverlay.isShown()) {
				indexListButton.setImageResource(R.drawable.playview_btn_index_list_on);
			} else {
				indexListButton.setImageResource(R.drawable.playview_btn_index_list_off);
			}
			indexListButton.setEnabled(true);
			indexListButton.setVisibility(View.VISIBLE);
		}
	}

	private void hideOverlay(boolean immediate) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "hideOverlay");
		if (controlsShowing) {
			// Any pending message 2 is removed so a queued show cannot bring the controls back
			// after they are hidden.
			uiHandler2.removeMessages(2);
			controlsView.setVisibility(View.INVISIBLE);
			topPanel.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			controlBar.setVisibility(View.INVISIBLE);
			controlsShowing = false;
		}
		if (favoriteOverlay.getVisibility() == View.VISIBLE) {
			toggleBookmarkOverlay(false);
		}
		if (playListOverlay.getVisibility() == View.VISIBLE) {
			togglePlayList(false);
		}
		if (indexListOverlay.getVisibility() == View.VISIBLE) {
			toggleIndexList(false);
		}
		updateControlsVisibility(true);
	}

	private void resetLimitReset(){
		limitResetMs = 0;
	}


	private void stopKeepAliveLogCheck() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "stopTimerKeepAliveLogCheck()");
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
	}

	/**
	 * Reads the stored flag; it is false when it was never written.
	 */
	public boolean isRefererReturn() {
		boolean returnValue = false;

		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "isAndroidRefererReturn");

		SharedPreferences spf = getSharedPreferences("android_referer_return", 0);
		if (spf != null) {
			boolean isAndroidReferer = spf.getBoolean("isAndroidRefererReturn", false);

			LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "isAndroidReferer: " + isAndroidReferer);

			if (isAndroidReferer) {
				returnValue = true;
			}

		}


		return returnValue;
	}

	/**
	 * The model matches an entry of the list case-insensitively. With no session or an empty
	 * model, the result is false.
	 */
	public boolean isUnsupportedModel() {
		boolean unsupported = false;
		SessionInfo sessionInfo = StarplayerApplication.getAuthInfo();

		if (sessionInfo != null) {
			String model = StarplayerApplication.getAuthInfo().getModel();
			if (model != null && model.length() > 0) {
				for (int i = 0; i < RemoteConstants.deviceUuidsA.length; i++) {
					if (model.equalsIgnoreCase(RemoteConstants.deviceUuidsA[i])) {
						unsupported = true;
						break;
					}
				}
			}
		}
		return unsupported;
	}

	private static class KeepAliveHandler extends Handler {
		protected Timer timer;

		public KeepAliveHandler(Timer timer) {
			this.timer = timer;
		}
	}

	/**
	 * Runs on the Timer thread, so it only posts message 1 to the handler.
	 */
	private class KeepAliveTask extends TimerTask {
		private Handler handler;
		public KeepAliveTask(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			handler.sendEmptyMessage(1);
		}
	}
}
