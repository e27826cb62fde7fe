package com.tellalio.starplayer.vlc.gui.video;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;

import base.BaseActivity;
import app.data.ContentInfo;
import app.data.ProgressRange;
import app.data.SessionInfo;
import app.contents.ContentsDatabase;
import app.device.DialogHelper;
import app.device.LogHelper;
import app.http.PipeController;
import app.event.AppSettings;
import tracker.PlayTimeTracker;
import util.TimeFormat;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.tellalio.libaxis.IAxisVout;

public class ActivityVideoPlayer extends BaseActivity implements IAxisVout.Callback {
    private static List<ContentInfo> playList;
    public static List playlistItems;
    private static boolean isResumeAllowed;
    private static boolean isBackgroundPlay;
    private static ArrayList<ProgressRange> srtSubtitles;
    private ImageButton buttonLock;
    private VideoView videoView;
    private ImageButton buttonRewind;
    private ImageButton abLoopButton;
    private ImageButton buttonSpeed;
    private int subtitleTextSize;
    private ImageButton audioButton;
    private int subtitleColor;
    private ImageButton buttonSubtitle;
    PhoneCallListener callStateListener;
    private ImageButton buttonAudio;
    private View controlsOverlay;
    private LinearLayout controlBar;
    private View progressOverlay;
    private ImageView volumeIcon;
    private TextView timeLabel;
    private int videoHeight;
    private int videoWidth;
    private ImageView lockIcon;
    private int aspectNum;
    private RelativeLayout etcControls;
    private int aspectDen;
    private RelativeLayout infoPanel;
    private LinearLayout bottomPanel2;
    private int screenHeight2;
    private int orientationMode;
    private RangeSeekBar seekBar;
    private TextView aspectLabel;
    private SurfaceView surfaceView;
    private TextView subtitleView;
    private SurfaceHolder surfaceHolder;
    private PlayTimeTracker loadingIndicator;
    private ImageButton playPauseButton;
    private String itemLocation = null;
    private boolean isPausedByUser = false;
    private boolean isControlsLocked = false;
    private android.media.MediaPlayer nativePlayer = null;
    private boolean useAndroidPlayer = false;
    boolean usingAndroidPlayer = false;
    private boolean isLooping = false;
    private int currentPosition = 0;
    private View backgroundView = null;
    private Timer hideTimer = null;
    private long lastPauseTime = -1000L;
    private long lastResumeTime = -1000L;
    private boolean forceStart = false;
    private float playbackSpeed = 1.0F;
    private float maxPlaybackSpeed = 2.0F;
    private long durationMs = 0L;
    private long lastPosition = 0L;
    private long playTime = 0L;
    private long playTime2 = 0L;
    private long endPositionMs = 0L;
    private long playTimeLatest = 0L;
    private long lastPauseMs = 0L;
    private long lastShowMs = 0L;
    private long durationMs2 = 0L;
    private long playTimeLatestSum2 = 0L;
    private long audioDelayMs = 0L;
    private long aspectStartMs = 0L;
    private long elapsedMs = 0L;
    private long lastPlayDateTime3 = 0L;
    private boolean downloadMode = false;
    private boolean audioOnly = false;
    private long controlsTimeoutMs = 600L / 2L;
    private long lastSeekTime = 0L;
    private Timer progressTimer = null;
    private PipeController logCheckTask = null;
    boolean fullScreen = false;
    private final Handler uiHandler2;
    private final View.OnClickListener audioClickListener;
    private long lastRefreshMs;
    private long limitResetMs;
    private final View.OnClickListener bookmarkClickListener;
    private final View.OnClickListener firstClickListener;
    private final View.OnClickListener favoriteClickListener;
    private final View.OnClickListener backClickListener;
    private final View.OnClickListener favoriteClickListener2;
    boolean isSeekPausing;
    private boolean controlsVisible;

    private static class ActivityMessageHandler2 extends Handler {
        protected ActivityVideoPlayer activity;

        public ActivityMessageHandler2(ActivityVideoPlayer activity) {
            this.activity = activity;
        }
    }

    private android.media.MediaPlayer.OnPreparedListener createOnPreparedListener() {
        return new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mediaPlayer) {
                LogHelper.logWarningSkipped(Boolean.TRUE, "VideoPlayerActivity", "basePlayerOnPreparedListener >>> onPrepared");
                if (audioOnly) {
                    findViewById(R.id.player_bg_eq).bringToFront();
                    findViewById(R.id.player_bg_eq).setVisibility(View.VISIBLE);
                    startUiTimer();
                } else {
                    backgroundView.setVisibility(View.INVISIBLE);
                    findViewById(R.id.player_bg_eq).setVisibility(View.INVISIBLE);
                }
                setKeepScreenOn(true);
                ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
                setSurfaceSize(layoutParams.width, layoutParams.height, aspectNum, aspectDen);
                // The setup below runs only on the first prepare, while aspectStartMs is still
                // zero or negative. Once it has been stamped, a later prepare only resets the
                // play/pause button image.
                if (aspectStartMs <= 0L) {
                    if (useAndroidPlayer) {
                        if (!audioOnly) {
                            videoWidth = nativePlayer.getVideoWidth();
                            videoHeight = nativePlayer.getVideoHeight();
                        }
                        durationMs = nativePlayer.getDuration();
                    } else {
                        durationMs = videoView.getDuration();
                    }

                    ContentInfo currentContent = StarplayerApplication.getCurrentContent();
                    // With no current content, the method returns before the duration is saved and
                    // before playback timing starts.
                    if (currentContent == null) {
                        return;
                    }
                    long resumePosition = currentContent.getResumePosition();
                    // Total time is written back unless the stored resume position already sits
                    // within one second of the reported duration. With a duration of 60000 ms, a
                    // resume position of 59500 skips the write, while 0 or 30000 records 60000 ms
                    // as the total time.
                    if (resumePosition <= 0L || resumePosition < durationMs - 1000L || durationMs + 1000L < resumePosition) {
                        SessionInfo authInfo = StarplayerApplication.getAuthInfo();
                        ContentsDatabase contentsDatabase = new ContentsDatabase(StarplayerApplication.getAppContext(), authInfo.getUserId(), authInfo.getSessionKey());
                        contentsDatabase.setTotalTime(currentContent.getId2(), durationMs);
                        contentsDatabase.close();
                    }

                    updateRepeatState();
                    // On a playback error the dialog closes the activity when dismissed. The
                    // return stops the timers and the delayed start from being scheduled for
                    // content that cannot play.
                    if (hasPlaybackError()) {
                        String errorTitle = getString(R.string.msg_title_play_error);
                        String errorMessage = String.format(getString(R.string.msg_range_play_baseplayer_error), getString(R.string.setting_item_play_use_baseplayer));
                        DialogHelper.showAlert(ActivityVideoPlayer.this, true, errorTitle, errorMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i7) {
                                finish();
                            }
                        }, false, null);
                        return;
                    }

                    // When looping, the method returns before the play-time clocks are stamped and
                    // before the delayed start is scheduled, so a looped replay does not start new
                    // timing here.
                    if (isLooping) {
                        return;
                    }

                    // These four timestamps are the starting points for calcPlayTime2,
                    // calcPlayTimeSecond, calcPlayTimeThird and updateWatchTime. Each of those
                    // measures elapsed time from the value set here.
                    aspectStartMs = System.currentTimeMillis();
                    elapsedMs = System.currentTimeMillis();
                    lastPlayDateTime3 = System.currentTimeMillis();
                    lastRefreshMs = System.currentTimeMillis();
                    startPlayTimer(true, false, true);
                    loadingIndicator.startTracking();

                    // Seeking to the saved position only happens when the setting is on and the
                    // position is positive and more than five seconds before the end. For a 60000
                    // ms item, 55000 is resumed but 56000 starts from the beginning.
                    if (AppSettings.getPlayContinue(ActivityVideoPlayer.this) && 0L < lastPosition && lastPosition < durationMs - 5000L) {
                        seekToPosition(lastPosition);
                    }

                    // Start playback if it has not begun within three seconds
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean isPlaying;
                            if (useAndroidPlayer) {
                                isPlaying = nativePlayer.isPlaying();
                            } else {
                                isPlaying = videoView.isPlaying();
                            }

                            // Clearing isSeekPausing before the forced start means a pause left
                            // over from a seek cannot keep the item stopped.
                            if (!isPlaying) {
                                ActivityVideoPlayer.this.isSeekPausing = false;
                                if (useAndroidPlayer) {
                                    try {
                                        nativePlayer.start();
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    videoView.start();
                                }
                                uiHandler2.sendEmptyMessage(2);
                            }

                            if (downloadMode) {
                                scheduleEncryption();
                            }
                        }
                    }, 3000L);
                } else {
                    playPauseButton.setImageResource(R.drawable.playview_control_btn_stop);
                }

                uiHandler2.sendEmptyMessage(2);
                showBufferingStatus2(false);
            }
        };
    }

    private Handler createMessageHandler2() {
        return new ActivityMessageHandler(ActivityVideoPlayer.this);
    }

    private static void showSrtSubtitles(ActivityVideoPlayer activity) {
        // getSrtSyncIndex returns the cue for the current player time. A negative index means no
        // cue applies, and the subtitle text is cleared.
        int syncIndex = StarplayerApplication.getSrtSyncIndex(getLibAxisPlayer().getTime(), srtSubtitles);
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "showSrtSubtitles countSrt: " + syncIndex);
        if (syncIndex >= 0) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) activity.subtitleView.getLayoutParams();
            // The bottom margin lifts the subtitle above the seek bar while the control bar is
            // visible, so the text is not covered.
            if (activity.controlBar.getVisibility() == View.VISIBLE) {
                layoutParams.bottomMargin = (int) activity.seekBar.getRangeSeekbarHeight();
            } else {
                layoutParams.bottomMargin = 0;
            }
            // The shadow is the opposite of the text colour: black behind light text and white
            // behind dark text, so the subtitle stays readable on any frame.
            int shadowColor = isLightColor(activity.subtitleColor) ? 0xFF000000 : 0xFFFFFFFF;
            activity.subtitleView.setLayoutParams(layoutParams);
            // Gravity 81 is bottom, centred horizontally.
            activity.subtitleView.setGravity(81);
            activity.subtitleView.setVisibility(View.VISIBLE);
            activity.subtitleView.setShadowLayer(1.0f, 1.0f, 1.0f, shadowColor);
            activity.subtitleView.setTextColor(activity.subtitleColor);
            // Unit 1 is density-independent pixels.
            activity.subtitleView.setTextSize(1, activity.subtitleTextSize);
            activity.subtitleView.setText(trimTrailingNewlines(Html.fromHtml(srtSubtitles.get(syncIndex).getLabel())));
            activity.subtitleView.invalidate();
        } else {
            activity.subtitleView.setText("");
        }
    }

    /**
     * Adds the time since aspectStartMs to playTime and to the running sum, but only on a pause
     * call (isPlay false) and only once the start has been stamped. Every call resets the start to
     * now, so a play call only restarts the clock. For example, a pause 4000 ms after the last
     * stamp adds 4000 to both totals. The call then continues into calcPlayTimeSecond.
     */
    private void calcPlayTime2(boolean isPlay) {
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "before calcPlayTime(isplay:" + isPlay + "): playTime=" + this.playTime + ", playTimeLatest=" + this.playTimeLatest + ", playTimeLatestSum=" + this.durationMs2 + ", lastPlayDateTime=" + this.aspectStartMs);
        // The time is counted only while lastPauseTime or lastResumeTime still holds its -1000
        // default.
        if (!isPlay && 0 < this.aspectStartMs && (this.lastPauseTime == -1000 || this.lastResumeTime == -1000)) {
            this.playTimeLatest =   System.currentTimeMillis() - this.aspectStartMs;

            this.playTime = this.playTime + this.playTimeLatest;

            this.durationMs2 = this.durationMs2 + this.playTimeLatest;
        }
        this.aspectStartMs = System.currentTimeMillis();
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "after calcPlayTime(isplay:" + isPlay + "): playTime=" + this.playTime + ", playTimeLatest=" + this.playTimeLatest + ", playTimeLatestSum=" + this.durationMs2 + ", lastPlayDateTime=" + this.aspectStartMs);
        calcPlayTimeSecond(isPlay);
    }

    private Handler createPlaylistHandler() {


return new ActivityMessageHandler2(ActivityVideoPlayer.this) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Message 12345 carries the next playlist to play
                if (msg.what == 12345) {
                    ActivityVideoPlayer.playList = (List<ContentInfo>) msg.obj;
                    ContentInfo firstVideo = (ActivityVideoPlayer.playList ).get(0);
                    // Stops without changing playback if the first entry is null or checkLimitDate
                    // rejects it.
                    if (firstVideo == null || checkLimitDate(firstVideo)) {
                        return;
                    }
                    if ((ActivityVideoPlayer.playList).size() > 1) {
                        isResumeAllowed = true;
                    }
                    // The current item's timing and usage log are closed out before the player is
                    // stopped, so the figures refer to the item that was playing.
                    activity.startPlayTimer(false, true, true);
                    activity.stopKeepAliveLogCheck();
                    activity.addContentsUsageLog2(true, false);
                    if (usingAndroidPlayer) {
                        if (useAndroidPlayer) {
                            activity.nativePlayer.stop();
                        } else {
                            activity.videoView.stopPlayback();
                        }
                    } else {
            getLibAxisPlayer().stop();
                    }
                    clearSurface();

                    StarplayerApplication.setCurrentContent(firstVideo);
                    // The next item's details are written into this activity's own intent so
                    // startPlayback reads them as if the activity had been launched for that item.
                    activity.getIntent().putExtra("itemLocation", Uri.fromFile(new File(firstVideo.getFilePath())).toString());
                    activity.getIntent().putExtra("itemTitle", String.format("[%s] %s", firstVideo.getCategory2(), firstVideo.getTitle2()));
                    Map<String, Long> usageMap = StarplayerApplication.getUsageLogMap(firstVideo.getRUserId2(), firstVideo.getId2(), "download");
                    // Stored usage figures for the download take priority. Without them, the
                    // content record's own last-access term and start time are used.
                    if (usageMap != null) {
                        Long lastPlayPosition = usageMap.get("last_play_position");
                        if (lastPlayPosition != null) {
                            activity.getIntent().putExtra("itemLastPosition", lastPlayPosition.longValue());
                        }
                        Long totalPlayTime = usageMap.get("total_play_time");
                        if (totalPlayTime != null) {
                            activity.getIntent().putExtra("itemTotalPlayTime", totalPlayTime.longValue());
                        }
                    } else {
                        activity.getIntent().putExtra("itemLastPosition", firstVideo.getLastAccessTerm());
                        activity.getIntent().putExtra("itemTotalPlayTime", firstVideo.getStartTime());
                    }
                    activity.getIntent().putExtra("itemLimitTerm", firstVideo.getLimitTerm());

                    // forceStart is set before startPlayback so the restart happens even though
                    // the activity is already running.
                    activity.forceStart = true;
                    activity.startPlayback(null, null);
                    loadContentInfo(firstVideo);
                }
            }
        };
    }

    private void showTextWaterMark(TextView textView, ViewGroup.LayoutParams layoutParams, int i5, String str, float f5, String str2) {
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "showTextWaterMark");
        // The position code 1 to 9 follows a 3x3 grid (top row, middle row, bottom row, each left,
        // centre, right) using Android Gravity values. Any other code keeps the view's current
        // gravity.
        switch (i5) {
            case 1:
                textView.setGravity(3);
                break;
            case 2:
                textView.setGravity(49);
                break;
            case 3:
                textView.setGravity(5);
                break;
            case 4:
                textView.setGravity(19);
                break;
            case 5:
                textView.setGravity(17);
                break;
            case 6:
                textView.setGravity(21);
                break;
            case 7:
                textView.setGravity(83);
                break;
            case 8:
                textView.setGravity(81);
                break;
            case 9:
                textView.setGravity(85);
                break;
        }
        // Color.parseColor throws IllegalArgumentException if the colour string cannot be parsed.
        textView.setTextColor(Color.parseColor(str));
        // Unit 2 is scaled pixels, so the watermark follows the user's font size.
        textView.setTextSize(2, f5);
        textView.setText(str2);
        textView.setLayoutParams(layoutParams);
        textView.invalidate();
    }

    /**
     * Works like calcPlayTime2 but on the second clock (elapsedMs, playTime2, playTimeLatestSum2)
     * and with the same -1000 sentinel check. It then passes on to calcPlayTimeThird.
     */
    private void calcPlayTimeSecond(boolean isPlay) {
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "before calcPlayTime2(isplay:" + isPlay + "): playTime2=" + this.playTime2 + ", playTimeLatest2=" + this.lastPauseMs + ", playTimeLatestSum2=" + this.playTimeLatestSum2 + ", lastPlayDateTime2=" + this.elapsedMs);
        if (!isPlay && 0 < this.elapsedMs && (this.lastPauseTime == -1000 || this.lastResumeTime == -1000)) {
            this.lastPauseMs =   System.currentTimeMillis() - this.elapsedMs;

            this.playTime2 = this.playTime2 + this.lastPauseMs;

            this.playTimeLatestSum2 = this.playTimeLatestSum2 + this.lastPauseMs;
        }
        this.elapsedMs = System.currentTimeMillis();
        calcPlayTimeThird(isPlay);
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "after calcPlayTime2(isplay:" + isPlay + "): playTime2=" + this.playTime2 + ", playTimeLatest2=" + this.lastPauseMs + ", playTimeLatestSum2=" + this.playTimeLatestSum2 + ", lastPlayDateTime2=" + this.elapsedMs);
    }

    /**
     * Uses the intent's itemLastPosition first. The content record's last-access term is used only
     * if that value is zero or negative, and 0 is returned when there is no current content.
     */
    private long getLastPosition() {
        long lastPosition = getIntent().getLongExtra("itemLastPosition", 0);
        if (lastPosition <= 0) {
            ContentInfo currentContent = StarplayerApplication.getCurrentContent();
            if (currentContent != null) {
                lastPosition = currentContent.getLastAccessTerm();
            }
        }
        return lastPosition;
    }

    private void adjustVolume(float maxVolume, float currentVolume) {
        int volumePercent;
        hideOverlay(true);
        hideProgress();
        // Adding 0.05 before truncating nudges values like 49.99 up. With max 15 and current 7,
        // the result is (int)(46.67 + 0.05) = 46. The result is then clamped to 0 to 100.
        int volumeLevel = (int) ((currentVolume / maxVolume * 100.0f) + 0.05f);
        if (volumeLevel > 100) {
            volumePercent = 100;
        } else {
            volumePercent = volumeLevel < 0 ? 0 : volumeLevel;
        }
        // Above 50 shows the high icon, 0 or less shows the off icon, and everything else shows
        // the low icon.
        if (volumePercent > 50) {
            volumeIcon.setImageResource(R.drawable.ic_volume_high_player);
        } else if (volumePercent > 50 || volumePercent <= 0) {
            volumeIcon.setImageResource(R.drawable.ic_volume_off_player);
        } else {
            volumeIcon.setImageResource(R.drawable.ic_volume_low_player);
        }
        progressOverlay.setVisibility(View.VISIBLE);
        timeLabel.setText(String.valueOf(volumePercent) + "%");
        // Any earlier hide timer is cancelled first, so repeated volume changes keep the overlay
        // up until one second after the last change.
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        hideTimer = new Timer();
        // The timer thread cannot touch views, so hiding is posted to the UI thread. It repeats
        // every second until cancelled.
        hideTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressOverlay();
                    }
                });
            }
        }, 1000L, 1000L);
    }

    /**
     * The third clock has no pause/resume sentinel check. A pause call always adds the time since
     * lastPlayDateTime3 once that time has been stamped.
     */
    private void calcPlayTimeThird(boolean isPlay) {
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "before calcPlayTime2(isplay:" + isPlay + "): playTime2=" + this.endPositionMs + ", playTimeLatest2=" + this.lastShowMs + ", playTimeLatestSum2=" + this.audioDelayMs + ", lastPlayDateTime2=" + this.lastPlayDateTime3);
        if (!isPlay && 0 < this.lastPlayDateTime3) {
            this.lastShowMs =   System.currentTimeMillis() - this.lastPlayDateTime3;

            this.endPositionMs = this.endPositionMs + this.lastShowMs;

            this.audioDelayMs = this.audioDelayMs + this.lastShowMs;
        }
        this.lastPlayDateTime3 =   System.currentTimeMillis();
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "after calcPlayTime2(isplay:" + isPlay + "): playTime2=" + this.endPositionMs + ", playTimeLatest2=" + this.lastShowMs + ", playTimeLatestSum2=" + this.audioDelayMs + ", lastPlayDateTime2=" + this.elapsedMs);
    }

    public static void launchPlayer(Context context, String path, String title, long startTime, long totalTime, long contentId, Boolean isLocal) {
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "start(context, location, title, dontParse)");
        // Any running player activity is finished before the new one is launched.
        StarplayerApplication.finishActivity();
        Intent intent = new Intent(context, ActivityVideoPlayer.class);
        intent.putExtra("itemLocation", path);
        intent.putExtra("itemTitle", title);
        intent.putExtra("dontParse", isLocal);
        intent.putExtra("itemLastPosition", startTime);
        intent.putExtra("itemTotalPlayTime", totalTime);
        // contentId is passed under the itemLimitTerm key.
        intent.putExtra("itemLimitTerm", contentId);
        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, needed when the context is not an Activity.
        intent.addFlags(268435456);
        context.startActivity(intent);
    }

    /**
     * Counts watch time scaled by playback speed. At speed 1.5, 2000 ms of wall time adds 3000 ms.
     * It is skipped unless subtitles are enabled or this is the startup call.
     */
    private void updateWatchTime(boolean isStartup) {
        if (!hasSubtitlesEnabled() && !isStartup) {
            return;
        }
        // The first call only stamps the time. Later calls add the scaled interval.
        if (this.lastRefreshMs > 0) {
            this.limitResetMs += (long) ((System.currentTimeMillis() - this.lastRefreshMs) * this.playbackSpeed);
        }
        this.lastRefreshMs = System.currentTimeMillis();
    }

    public static void launchWithContents(Context context, List<ContentInfo> contents, List items) {
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "start(context, contents)");
       StarplayerApplication.finishActivity();
        // The playlist is static so the new activity instance can read it. It must not be empty,
        // because index 0 is read at once.
        playList = contents;
        playlistItems = items;
        // isResumeAllowed is only ever set to true here, never cleared.
        if (contents.size() > 1) {
            isResumeAllowed = true;
        }
        StarplayerApplication.setCurrentContent(playList.get(0));
        Uri uri = Uri.fromFile(new File(playList.get(0).getFilePath()));
        String title = String.format("[%s] %s", playList.get(0).getCategory2(), playList.get(0).getTitle2());
        Intent intent = new Intent(context, ActivityVideoPlayer.class);
        intent.putExtra("itemLocation", uri.toString());
        intent.putExtra("itemTitle", title);
        intent.putExtra("itemLastPosition", playList.get(0).getLastAccessTerm());
        intent.putExtra("itemTotalPlayTime", playList.get(0).getStartTime());
        intent.putExtra("itemLimitTerm", playList.get(0).getLimitTerm());
        intent.addFlags(268435456);
        context.startActivity(intent);
    }

    private void calcScreenSize(boolean isPortraitMode) {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        if (defaultDisplay != null) {
            defaultDisplay.getSize(point);
            // screenHeight2 receives the width and orientationMode receives the height of the
            // display.
            this.screenHeight2 = point.x;
            this.orientationMode = point.y;
        }
        updateScreenState();
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", String.format("calcScreenSize >>> screenWidthPx:%d screenHeightPx: %d", Integer.valueOf(this.screenHeight2), Integer.valueOf(this.orientationMode)));
        if (isPortraitMode) {
            // The side button width is a ninth of screenHeight2. It is rounded by roundToStep and
            // then clamped between stepValue(47) and stepValue(58).
            int i5 = this.screenHeight2 / 9;
            int nearly = TimeFormat.roundToStep(i5);
            int i7 = 47;
            if (nearly >= 47) {
                i7 = 58;
                if (nearly > 58) {
                    i5 = TimeFormat.stepValue(i7);
                }
            } else {
                i5 =TimeFormat.stepValue(i7);
            }
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.etcControls.getLayoutParams();
            // Each control's height is scaled by newWidth / oldWidth so it keeps its aspect ratio.
            // For example, a width going from 100 to 120 turns a height of 50 into 60. An old
            // width of zero would give an infinite ratio.
            double d5 = (double) layoutParams.width   ;
            layoutParams.width = i5;
            double d7 = (double) i5   ;
            layoutParams.height = (int) ((d7 / d5) * ((double) layoutParams.height));
            this.etcControls.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) this.buttonSpeed.getLayoutParams();
            layoutParams2.width = layoutParams.width;
            layoutParams2.height = (int) ((d7 / d5) * ((double) layoutParams2.height));
            this.buttonSpeed.setLayoutParams(layoutParams2);
            RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) this.abLoopButton.getLayoutParams();
            layoutParams3.width = layoutParams.width;
            layoutParams3.height = (int) ((d7 / d5) * ((double) layoutParams3.height));
            this.abLoopButton.setLayoutParams(layoutParams3);
            RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams) this.buttonRewind.getLayoutParams();
            layoutParams4.width = layoutParams.width;
            layoutParams4.height = (int) ((d7 / d5) * ((double) layoutParams4.height));
            this.buttonRewind.setLayoutParams(layoutParams4);
            // The info panel gets its own ratio, and its child buttons follow that panel's scale.
            FrameLayout.LayoutParams layoutParams5 = (FrameLayout.LayoutParams) this.infoPanel.getLayoutParams();
            double d8 = (double) layoutParams5.width;
            layoutParams5.width = i5;
            double d9 = (double) i5;
            layoutParams5.height = (int) ((d9 / d8) * ((double) layoutParams5.height));
            this.infoPanel.setLayoutParams(layoutParams5);
            RelativeLayout.LayoutParams layoutParams6 = (RelativeLayout.LayoutParams)this.audioButton.getLayoutParams();
            layoutParams6.width = layoutParams5.width;
            layoutParams6.height = (int) ((d9 / d8) * ((double) layoutParams6.height));
            this.audioButton.setLayoutParams(layoutParams6);
            RelativeLayout.LayoutParams layoutParams7 = (RelativeLayout.LayoutParams) buttonSubtitle.getLayoutParams();
            layoutParams7.width = layoutParams5.width;
            layoutParams7.height = (int) ((d9 / d8) * ((double) layoutParams7.height));
            buttonSubtitle.setLayoutParams(layoutParams7);
            RelativeLayout.LayoutParams layoutParams8 = (RelativeLayout.LayoutParams) this.buttonAudio.getLayoutParams();
            layoutParams8.width = layoutParams5.width;
            layoutParams8.height = (int) ((d9 / d8) * ((double) layoutParams8.height));
            this.buttonAudio.setLayoutParams(layoutParams8);
        }
        FrameLayout.LayoutParams controlBarLayoutParams = (FrameLayout.LayoutParams) controlBar.getLayoutParams();
        // The control bar width is screenHeight2 divided by 1.8. For 1080 this gives 600.
        controlBarLayoutParams.width = (int) (((double) this.screenHeight2 )/ 1.8d);
        controlBar.setLayoutParams(controlBarLayoutParams);
        // The surface is resized last, after the control sizes have been updated.
        changeSurfaceSize(isPortrait());
    }
}
