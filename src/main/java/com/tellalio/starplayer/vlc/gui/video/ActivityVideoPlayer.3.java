package com.tellalio.starplayer.vlc.gui.video;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;
import com.tellalio.starplayer.ActivityLoadManager;
import com.tellalio.starplayer.StarplayerApplication;
import base.BaseActivity;
import app.contents.ContentsDatabase;
import data.AccountSettings;
import app.data.ContentInfo;
import app.data.SessionInfo;
import app.device.DialogHelper;
import app.device.LogHelper;
import app.device.RemoteConstants;
import app.event.AppEventCtrl;
import event.AppSettings;
import app.event.SessionController;
import app.device2.LibAxisHolder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import kr.co.tellalio.libaxis.IAxisVout;
import kr.co.tellalio.libaxis.LibAxis;
import kr.co.tellalio.libaxis.MediaPlayer;

import tracker.PlayTimeTracker;

import util.TimeFormat;

public class ActivityVideoPlayer extends BaseActivity implements IAxisVout.Callback {

    private static boolean landscapeMode = false;
    private static boolean cacheThumbnails = true;
    private static List<ContentInfo> playList = null;
    public static List playlistItems;
    public static int currentIndex;
    private static boolean isResumeAllowed = false;

    private MediaSessionCompat mediaSession;

    private ImageButton listButton;
    private ImageButton abLoopButton;
    private VideoView videoView;

    private View controlsView;
    private View topPanel;
    private View brightnessOverlay;
    private View progressOverlay;
    private ImageView volumeIcon;

    private ImageButton playPauseButton;
    private ImageButton bookmarkButton;
    private TextView subtitleView;
    private TextView aspectLabel;

    PlaybackController playerHelper;

    private LinearLayout bottomInfoLayout;
    private SurfaceView surfaceView;
    private PowerManager.WakeLock wakeLock = null;
    private boolean isPausedByUser = false;
    private boolean loaded = false;
    private boolean controlsShowing;
    private boolean controlsVisible;

    private AudioManager audioManager;
    private boolean hardwareDecode = false;
    private android.media.MediaPlayer nativePlayer = null;
    private boolean useAndroidPlayer = false;
    boolean usingAndroidPlayer = false;
    private boolean isLooping = false;
    private int currentPosition = 0;
    private PlayTimeTracker loadingIndicator;
    private SessionController playlistStore;
    private AccountSettings appSettings;
    private PlayListOverlayView playListOverlay = null;
    private IndexListOverlayView indexListOverlay = null;
    private ProgressBar progressBar = null;
    private float playbackRate = 0.0F;
    private boolean isAutoRotate = true;
    private Timer hideTimer = null;
    private boolean hdmiMode = false;
    private float playbackSpeed = 1.0F;
    private float maxPlaybackSpeed = 2.0F;
    private boolean controlsLocked2 = false;
    private long lastUpdateMs = 0L;
    private long lastSeekOffset = -1;
    private long durationMs = 0L;
    private long lastPosition = 0L;
    private long lastPosition2;
    private long lastRefreshMs;
    private long bookmarkMs = 0L;
    private boolean downloadMode = false;
    private boolean audioOnly = false;
    private int lastIndex = -1;
    private int maxSeekBound = -1;
    private long lastSeekTime = 0L;
    private boolean hasPendingSeek = false;
    private Timer progressTimer = null;
    private boolean controlsLocked = false;
    boolean fullScreen = false;
    private AppEventCtrl castController = null;
    private final View.OnClickListener bookmarkClickListener;
    private final View.OnClickListener favoriteClickListener2;
    private final View.OnClickListener listClickListener;
    boolean isSeekPausing;
    private boolean surfaceReady;

    private void updateListButton() {
        // The list overlay is available only in download mode. Otherwise it is hidden (4 is
        // View.INVISIBLE) and the button is disabled.
        if (this.downloadMode) {
            if (this.playListOverlay.isShown()) {
                this.listButton.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_list_on);
            } else {
                this.listButton.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_list_off);
            }

            this.listButton.setEnabled(true);
        } else {
            this.playListOverlay.setVisibility(4);
            this.listButton.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_list_disable);
            this.listButton.setEnabled(false);
        }

    }

    private void resetPlayback() {
        this.lastSeekOffset = -1L;
        this.lastUpdateMs = 0L;
        this.bottomInfoLayout.setVisibility(View.GONE);
        // The top panel is hidden here only when the controls are not currently being shown.
        if (!this.controlsShowing && this.topPanel.getVisibility() == View.VISIBLE) {
            this.topPanel.setVisibility(View.INVISIBLE);
        }

        // controlsLocked2 marks playback that was held during this interaction. It is resumed here
        // and the flag cleared, so it resumes only once.
        if (this.controlsLocked2) {
            this.playMedia();
            this.controlsLocked2 = false;
            this.playPauseButton.setImageResource(com.tellalio.starplayer.R.drawable.playview_control_btn_stop);
        }

        showControlBarIfIdle();
    }

    private void refreshPlaybackInfo(boolean reload) {
        if (!this.loaded) {
            this.loadMediaContent(reload);
        }

        // The player session is reopened whether or not the media was loaded; loading happens only
        // on the first call.
        this.openPlayerSession(StarplayerApplication.getAuthInfo().getSessionId());
        this.startKeepAliveLogCheck();
    }

    private void toggleOverlay(boolean force) {
        // The overlay toggles unless force is set on the libaxis player with controls unlocked, in
        // which case nothing happens. The index list is closed whenever the overlay becomes shown.
        if (!force || this.usingAndroidPlayer || this.controlsLocked) {
            this.hdmiMode ^= true;
            if (this.hdmiMode) {
                this.calcPlayTime2(false);
            }

            if (this.hdmiMode && this.indexListOverlay.isShown()) {
                this.toggleIndexList(false);
            }

            this.updateOverlayVisibility(this.hdmiMode);
        }

    }

    /**
     * Returns TRUE only for a streaming item whose kind and detail describe a valid range.
     * lastIndex and maxSeekBound are reset to -1 first, so a failed check never leaves stale
     * bounds from an earlier item.
     */
    private Boolean checkRangePlayback() {
        ContentInfo content = StarplayerApplication.getCurrentContent();
        this.lastIndex = -1;
        this.maxSeekBound = -1;
        if (!this.downloadMode && content != null && content.getKind() != null && content.getDetail() != null) {
            String content_type_extra = content.getKind();
            String detail = content.getDetail();
            if (TextUtils.isDigitsOnly(content_type_extra)) {
                // content.getKind() holds the range start in seconds, and this converts it to
                // milliseconds. For example, "30" becomes 30000. TextUtils.isDigitsOnly returns
                // true for an empty string, and Integer.valueOf would then throw
                // NumberFormatException.
                this.lastIndex = Integer.valueOf(content.getKind()) * 1000;
                String message;
                // A start at or past the known duration cannot be played. This includes every
                // start when durationMs is still 0, so range checks must run only after the length
                // is known.
                if (this.lastIndex >= this.durationMs) {
                    message = "RangePlayback ERROR [" + content_type_extra + ":" + detail + "]\ncontent duration : " + this.durationMs / 1000L;
                    if (this.usingAndroidPlayer) {
                        this.isLooping = true;
                    } else {
                        this.stopPlayback(true, false);
                    }

                    this.showErrorDialog(message);
                    return Boolean.FALSE;
                } else {
                    if (TextUtils.isDigitsOnly(detail)) {
                        // The end of the range is given in seconds and is clamped to durationMs.
                        // For example, "600" on a 500 s clip gives 500000. Any non-digit value
                        // other than "END" makes this a failed range check.
                        this.maxSeekBound = Integer.valueOf(content.getDetail()) * 1000;
                        if (this.maxSeekBound > this.durationMs) {
                            this.maxSeekBound = (int) this.durationMs;
                        }
                    } else {
                        if (!detail.equalsIgnoreCase("END")) {
                            return Boolean.FALSE;
                        }

                        this.maxSeekBound = (int) this.durationMs;
                    }

                    return Boolean.TRUE;
                }
            } else {
                return Boolean.FALSE;
            }
        } else {
            return Boolean.FALSE;
        }
    }

    private static void hideInfoText(ActivityVideoPlayer player) {
        player.subtitleView.setVisibility(View.GONE);
    }

    private void reportStreamingStats(long positionMs, long totalMs) {
        String mode = this.downloadMode ? "download" : "streaming";
        StarplayerApplication.addContentsUsageLog(mode, positionMs, totalMs);
    }

    private void unlockScreenRotate() {
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "unlockScreenRotate");
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        this.fullScreen = false;
    }

    private void updateRepeatState() {
        this.checkRangePlayback();
        // Range playback disables bookmarking and A-B repeat, because they could move playback
        // outside the allowed range.
        if (this.isRangePlayback()) {
            this.bookmarkButton.setEnabled(false);
            this.abLoopButton.setEnabled(false);
            this.abLoopButton.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_repeat_disable);
        }

    }

    private void hideProgressOverlay() {
        this.progressOverlay.setVisibility(View.GONE);
        if (this.hideTimer != null) {
            this.hideTimer.cancel();
            this.hideTimer = null;
        }

    }

    private void seekToPosition(long seekTo) {
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "seekTo: " + seekTo);
        if (seekTo >= 0L) {
            if (this.downloadMode) {
                this.scheduleEncryption();
            }

            boolean isPlaying = this.isPlaying();
            if (this.usingAndroidPlayer) {
                // useAndroidPlayer picks the native MediaPlayer over VideoView. Both exist only on
                // the usingAndroidPlayer path.
                long currentPosition = this.useAndroidPlayer ? nativePlayer.getCurrentPosition() : this.videoView.getCurrentPosition();
                LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "seekTo >>> from:" + TimeFormat.formatTime(currentPosition) + " to:" + TimeFormat.formatTime(seekTo));
                boolean isSeekPossible = false;
                boolean isEduPlayerModel = false;

                // these models seek directly without the seekability checks
                int i;
                for (i = 0; i < RemoteConstants.eduplayerModels.length; ++i) {
                    if (Build.MODEL.equalsIgnoreCase(RemoteConstants.eduplayerModels[i])) {
                        isEduPlayerModel = true;
                        break;
                    }
                }

                if (isEduPlayerModel) {
                    if (this.useAndroidPlayer) {
                        nativePlayer.seekTo((int) seekTo);
                    } else {
                        this.videoView.seekTo((int) seekTo);
                    }
                } else {
                    // Each direction has its own seekability check on VideoView. The native
                    // MediaPlayer is assumed to be seekable both ways.
                    if (seekTo < currentPosition) {
                        if (!this.useAndroidPlayer) {
                            isSeekPossible = this.videoView.canSeekBackward();
                        } else {
                            isSeekPossible = true;
                        }
                    } else if (!this.useAndroidPlayer) {
                        isSeekPossible = this.videoView.canSeekForward();
                    } else {
                        isSeekPossible = true;
                    }

                    if (isSeekPossible) {
                        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "seekTo >>> finally to: " + TimeFormat.formatTime(seekTo));
                        // The player is paused around the seek and restarted afterwards.
                        // isSeekPausing marks this pause as internal, not a user pause.
                        if (isPlaying) {
                            this.isSeekPausing = true;
                            if (this.useAndroidPlayer) {
                                nativePlayer.pause();
                            } else {
                                this.videoView.pause();
                            }
                        }

                        if (this.useAndroidPlayer) {
                            nativePlayer.seekTo((int) seekTo);
                        } else {
                            this.videoView.seekTo((int) seekTo);
                        }

                        if (isPlaying) {
                            this.isSeekPausing = false;
                            if (this.useAndroidPlayer) {
                                try {
                                    nativePlayer.start();
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                this.videoView.start();
                            }
                        }
                    }
                }
            } else {
                getLibAxisPlayer().setRate(this.playbackSpeed);
                // Playback resumes before setPosition, so a seek made while playing goes to a
                // running player.
                if (isPlaying) {
                    LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "seekTo >>> libVLC.play()");
                    this.resumePlayback();
                }

                getLibAxisPlayer().getPosition();
                float pos;
                if (0L < this.durationMs) {
                    // libaxis seeks by a fraction of the total length, not by milliseconds. For
                    // example, 30000 ms on a 120000 ms clip becomes 0.25. When the duration is 0
                    // the seek is skipped and only logged.
                    pos = (float) seekTo / this.durationMs;
                    getLibAxisPlayer().setPosition(pos);
                } else {
                    LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "seekTo - fail total is " + this.durationMs);
                }
            }

            // The UI seek position is updated even when a seekability check refused the seek.
            this.updateSeekPosition((int) seekTo);
        }

    }

    private void saveCurrentPosition() {
        if (this.usingAndroidPlayer) {
            if (this.useAndroidPlayer) {
                this.lastPosition = nativePlayer.getCurrentPosition();
            } else {
                this.lastPosition = this.videoView.getCurrentPosition();
            }
        } else {
            this.lastPosition = getLibAxisPlayer().getTime();
        }

    }

    private boolean checkRootedDevice() {
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "checkRooting");
        if (StarplayerApplication.isRooting()) {
            boolean specialDevice = false;
            String title = null;
            String message = null;

            // The model is matched case-insensitively, and those models get their own message with
            // no title.
            for (int i = 0; i < RemoteConstants.spadMiniModels.length; ++i) {
                if (Build.MODEL.equalsIgnoreCase(RemoteConstants.spadMiniModels[i])) {
                    specialDevice = true;
                    message = getString(com.tellalio.starplayer.R.string.msg_err_device_abnormal_visang_spad_mini);
                    break;
                }
            }

            if (!specialDevice) {
                title = getString(com.tellalio.starplayer.R.string.msg_title_err_device_abnormal);
                message = getString(com.tellalio.starplayer.R.string.msg_err_device_abnormal);
            }

            DialogHelper.showAlert(this, true, title, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityVideoPlayer.this.finish();
                }
            }, false, null);
            // Returns true when a blocking dialog was shown. The activity finishes once the dialog
            // is confirmed.
            return true;
        } else {
            return false;
        }
    }

    private void increasePlaybackRate() {
        // The float sum drifts, so the value is rounded to one decimal and parsed back. For
        // example, 1.0 plus three steps gives 1.3, not 1.3000001. The result is capped at
        // maxPlaybackSpeed.
        this.playbackSpeed += 0.1F;
        DecimalFormat format = new DecimalFormat("0.0");
        String formatted = format.format(this.playbackSpeed);
        // some locales format the value with a decimal comma
        boolean comma = formatted.indexOf(",") > 0;
        float max;
        if (comma) {
            // DecimalFormat uses the default locale, and Float.parseFloat accepts only '.', so a
            // decimal comma is swapped first.
            max = Float.parseFloat(formatted.replace(",", "."));
        } else {
            max = Float.parseFloat(formatted);
        }

        this.playbackSpeed = max;
        if (this.maxPlaybackSpeed < max) {
            this.playbackSpeed = this.maxPlaybackSpeed;
        }

        this.applyPlaybackRate(this.playbackSpeed);
    }

    private void applyPlaybackState() {
        // The length is queried lazily from the player. It stays 0 until the media reports it.
        if (this.durationMs == 0L) {
            this.durationMs = getLibAxisPlayer().getLength();
        }

        float pos;
        if (AppSettings.getPlayContinue(this) && !this.isRangePlayback()) {
            // Resume only when the saved position is positive and more than 5 s before the end.
            // For example, 118000 on a 120000 ms clip starts from the beginning instead.
            if (0L < this.lastPosition && this.lastPosition < this.durationMs - 5000L) {
                getLibAxisPlayer().setRate(this.playbackSpeed);
                getLibAxisPlayer().play();
                pos = (float) this.lastPosition / this.durationMs;
                if (0L < this.durationMs) {
                    getLibAxisPlayer().setPosition(pos);
                } else {
                    LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "setPlaySpeedRate fail setposition. total is " + this.durationMs);
                }

                if (this.downloadMode) {
                    this.scheduleEncryption();
                }
            }

            // A non-negative lastPosition2 is a one-shot position request. It is applied after the
            // resume above and then cleared to -1, so it is not used again.
            if (this.lastPosition2 > -1L) {
                // This divides by durationMs without checking for zero, unlike the branch above.
                pos = (float) this.lastPosition2 / this.durationMs;
                getLibAxisPlayer().setPosition(pos);
                this.lastPosition2 = -1L;
            }
        } else if (this.isRangePlayback()) {
            getLibAxisPlayer().setRate(this.playbackSpeed);
            getLibAxisPlayer().play();
            // Range playback always starts at the range start (lastIndex in ms), expressed as a
            // fraction of the length.
            pos = (float) this.lastIndex / this.durationMs;
            getLibAxisPlayer().setPosition(pos);
        }

    }

    private void refreshPausePlayOverlay() {
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "updateOverlayPausePlay");
        getLibAxisPlayer();
    }

    private static LibAxis getLibAxis() {
        return LibAxisHolder.getLibAxis();
    }

    private boolean checkScreenCaptureApp() {
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "checkScreenCaptureApp");
        String pkgName = StarplayerApplication.getInstalledCapturePkgName(this);
        ActivityLoadManager.refreshResources(this);
        // A non-null package name means a capture app is installed. Its name is put into the
        // message.
        if (pkgName != null) {
            DialogHelper.showAlert(this, true, this.getString(com.tellalio.starplayer.R.string.msg_title_err_app_abnormal), String.format(this.getString(com.tellalio.starplayer.R.string.msg_err_app_abnormal), pkgName), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityVideoPlayer.this.finish();
                }
            }, false, null);
            return true;
        } else {
            return false;
        }
    }

    private void initBrightness() {
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "initBrightnessTouch");
        // The brightness is left alone while the bottom info layout is visible.
        if (this.bottomInfoLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        float brightness = 0.01F;
        try {
            // The system brightness runs from 0 to 255, and the window expects a value from 0 to
            // 1. For example, 128 becomes about 0.5. If the setting is missing, 0.01 is used.
            brightness = (float) Settings.System.getInt(this.getContentResolver(), "screen_brightness") / 255.0F;
        } catch (Settings.SettingNotFoundException e) {
            LogHelper.logExceptionSkipped(Boolean.TRUE, "VideoPlayerActivity", e);
        }

        WindowManager.LayoutParams localLayoutParams = this.getWindow().getAttributes();
        localLayoutParams.screenBrightness = brightness;
        this.getWindow().setAttributes(localLayoutParams);
        this.playbackRate = localLayoutParams.screenBrightness;
        this.isAutoRotate = false;
    }

    private void sendPlayingRatioStatus(float currentSpeedRate) {
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "sendPlayingRatioStatus currentSpeedRate: " + currentSpeedRate);
        if (this.usingAndroidPlayer) {
            if (this.useAndroidPlayer) {
                this.lastPosition = nativePlayer.getCurrentPosition();
            } else {
                this.lastPosition = this.videoView.getCurrentPosition();
            }
        } else {
            this.lastPosition = getLibAxisPlayer().getTime();
        }

        if (this.isPlaying()) {
            this.calcPlayTimeSecond(false);
        }

        // A status is sent only after playback has moved past 0.
        if (this.lastPosition > 0L) {
            this.castController = new AppEventCtrl(this);
            ContentInfo content = StarplayerApplication.getCurrentContent();
            String rttp = this.downloadMode ? "download" : "streaming";
            if (content != null) {
                this.castController.playingRatioStatus(content.getId2(), content.getUrl2(), rttp, this.bookmarkMs,
                        this.loadingIndicator.getStartTime(), this.loadingIndicator.getPlayTime(),
                        this.lastPosition, this.durationMs, null, null, content.getUserAgent(), currentSpeedRate);
            }
        }

    }

    /**
     * content must not be null.
     */
    private void showExtraDialog(ContentInfo content) {
        long resume_ms = content.getResumePosition();
        // The stored total time is rewritten unless the resume position lies within ±1 s of the
        // duration. For example, with a 120000 ms duration, a resume value of 119500 leaves the
        // database unchanged.
        if (resume_ms <= 0L || resume_ms < this.durationMs - 1000L || this.durationMs + 1000L < resume_ms) {
            SessionInfo info = StarplayerApplication.getAuthInfo();
            ContentsDatabase db = new ContentsDatabase(this, info.getUserId(), info.getSiteId());
            db.setTotalTime(content.getId2(), this.durationMs);
            db.close();
        }

    }

    private static MediaPlayer getLibAxisPlayer() {
        return LibAxisHolder.getMediaPlayer();
    }

    private void handleDisconnectReason(String disconnectReason) {
        boolean isDoubleConnection = disconnectReason.equals("MultipleConnections");
        boolean reconnect = false;
        String message;
        // Duplicate logins and blocked IP, PID or UID reset the account and end the session with a
        // message. Any other reason reconnects instead.
        if (isDoubleConnection || disconnectReason.equals("BlockedIP") || disconnectReason.equals("BlockedPID") || disconnectReason.equals("BlockedUID")) {
            AccountSettings.getInstance().reset();
            message = appSettings.getMessage();
        } else {
            message = null;
            reconnect = true;
        }

        if (!reconnect) {
            String sessionId = StarplayerApplication.getAuthInfo().getSessionId();
            if (this.playlistStore != null) {
                this.playlistStore.disconnect(sessionId);
            }

            if (this.loaded) {
                this.stopPlayback(true, true);
            }

            // When no server message is given, a built-in string is picked for the reason. Every
            // reason other than these two lands on the blocked-PID text.
            if (message == null || message.trim().length() == 0) {
                if (disconnectReason.equals("MultipleConnections")) {
                    message = getString(com.tellalio.starplayer.R.string.msg_program_exit_login_duplicate);
                } else if (disconnectReason.equals("BlockedIP")) {
                    message = getString(com.tellalio.starplayer.R.string.msg_warning_blocked_ip);
                } else if (disconnectReason.equals("BlockedUID")) {
                    message = getString(com.tellalio.starplayer.R.string.msg_warning_blocked_uid);
                } else {
                    message = getString(com.tellalio.starplayer.R.string.msg_warning_blocked_pid);
                }
            }

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Removes the task as well as the activity, so a forced sign-out cannot be
                    // returned to from recents.
                    ActivityVideoPlayer.this.finishAndRemoveTask();
                }
            };
            DialogHelper.showAlert(this, true, (String) null, message, listener, false, null);
        } else {
            this.refreshPlaybackInfo(reconnect);
        }
    }

    private void initMediaSession() {
        ComponentName eventReceiver = new ComponentName(this, EarphoneKeyEvent.class);
        Intent mediaButtonIntent = new Intent("android.intent.action.MEDIA_BUTTON");
        // 67108864 is PendingIntent.FLAG_IMMUTABLE, which newer Android versions require for
        // PendingIntents.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 67108864);
        mediaSession = new MediaSessionCompat(this, "StarPlayer", eventReceiver, mediaPendingIntent);
        mediaSession.g(3);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent event = (KeyEvent) mediaButtonEvent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                if (event == null) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                } else if (event.getKeyCode() != 79 && event.getKeyCode() != 85 && event.getAction() != 0) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                } else {
                    switch (event.getKeyCode()) {
                        case 79:
                        case 85:
                            ActivityVideoPlayer.this.updateControlsEnabled();
                            return true;
                        // 86 is MEDIA_STOP. 87 and 88 are next and previous, which are consumed
                        // and ignored. 126 is MEDIA_PLAY and 127 is MEDIA_PAUSE.
                        case 86:
                            ActivityVideoPlayer.this.stopPlayback(false, false);
                            return true;
                        case 87:
                        case 88:
                            return true;
                        case 126:
                            ActivityVideoPlayer.this.playMedia();
                            return super.onMediaButtonEvent(mediaButtonEvent);
                        case 127:
                            ActivityVideoPlayer.this.stopPlayback(false, false);
                            return super.onMediaButtonEvent(mediaButtonEvent);
                        default:
                            return super.onMediaButtonEvent(mediaButtonEvent);
                    }
                }
            }

            @Override
            public void h() {
                ActivityVideoPlayer.this.stopPlayback(false, false);
                super.h();
            }

            @Override
            public void i() {
                ActivityVideoPlayer.this.playMedia();
                super.i();
            }
        });

        try {
            // A NullPointerException from activating the session is swallowed, and the player
            // continues without a media session.
            mediaSession.d(true);
        } catch (NullPointerException ignored) {
        }

    }


    private void saveLastPosition(long position) {
        ContentInfo content = StarplayerApplication.getCurrentContent();
        if (content != null) {
            content.setLastAccessTerm(position);
        }

        // The position is also stored on the intent, so it is still there when the activity is
        // recreated with the same intent.
        this.getIntent().putExtra("itemLastPosition", position);
    }

    private void volumeDown() {
        int adjustDirection = -1;
        // -1 lowers the volume by one step with no system UI, since the flags are 0. The new level
        // is then passed on for the app's own indicator.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, adjustDirection, 0);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        adjustVolume(max, current);
    }

    private void clearSurface() {
        if (this.surfaceView != null) {
            SurfaceHolder holder = surfaceView.getHolder();
            // lockCanvas can return null when the surface is not ready, which would make drawColor
            // throw.
            Canvas canvas = holder.lockCanvas();
            // Color 0 with CLEAR wipes the surface to transparent, removing the last frame.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    private void refreshConfiguration() {
        Configuration config = getResources().getConfiguration();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        getResources().updateConfiguration(config, metrics);
    }

    private void volumeUp() {
        int adjustDirection = 1;
        // +1 raises the volume by one step with no system UI.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, adjustDirection, 0);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        adjustVolume(max, current);
    }

    private void handleBackAction() {
        // In download mode, back always returns to the lecture list. Streaming opened from a
        // referer asks for confirmation, then reopens the referer URL before exiting.
        if (!this.isRefererReturn()) {
            if (this.downloadMode) {
                this.openLectureList();
                return;
            }

            this.exitPlayer();
        } else if (this.downloadMode) {
            this.openLectureList();
        } else {
            DialogHelper.showAlert(this, false, this.getString(com.tellalio.starplayer.R.string.msg_program_exit),
                    this.getString(com.tellalio.starplayer.R.string.msg_program_exit_msg),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ContentInfo content = StarplayerApplication.getCurrentContent();
                            if(content != null) {
                                String referer = content.getReferer2();
                                LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "Referer: " + content.getReferer2());
                                if (referer != null && referer.length() > 0) {
                                    Uri uri = Uri.parse(referer);
                                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                                    // The browser application id is set to this package, so the
                                    // browser can reuse its tab for this app.
                                    intent.putExtra("com.android.browser.application_id", ActivityVideoPlayer.this.getPackageName());
                                    ActivityVideoPlayer.this.startActivity(intent);
                                }

                            }
                            ActivityVideoPlayer.this.exitPlayer();
                        }
                    }, false, null);
        }
    }

    private void showVirtualDeviceError() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = ActivityVideoPlayer.this.getString(com.tellalio.starplayer.R.string.msg_title_err_device_abnormal);
                String message = ActivityVideoPlayer.this.getString(com.tellalio.starplayer.R.string.msg_err_device_virtual);
                DialogHelper.showAlert(ActivityVideoPlayer.this, true, title, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityVideoPlayer.this.finish();
                    }
                }, false, null);
                // The error dialog is shown first, and any running playback is then stopped.
                if (ActivityVideoPlayer.this.isPlaying()) {
                    ActivityVideoPlayer.this.stopPlayback(true, true);
                }

            }
        });
    }

    private void acquireWakeLock() {
        // The held-state check keeps the wake lock from being counted twice, since acquire and
        // release are paired only through these helpers.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

    }

    private void closeProgressDialog() {
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "closeProgressDlg()");
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }

    }

    private void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            this.surfaceView.setKeepScreenOn(true);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.acquireWakeLock();
            if (this.usingAndroidPlayer) {
                if (this.useAndroidPlayer) {
                    // The native player keeps the screen on only when there is video, not for
                    // audio-only content.
                    nativePlayer.setScreenOnWhilePlaying(!this.audioOnly);
                } else {
                    this.videoView.setKeepScreenOn(!this.audioOnly);
                }
            }
        } else {
            this.surfaceView.setKeepScreenOn(false);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.releaseWakeLock();
            if (this.usingAndroidPlayer) {
                if (this.useAndroidPlayer) {
                    nativePlayer.setScreenOnWhilePlaying(false);
                } else {
                    this.videoView.setKeepScreenOn(false);
                }
            }
        }

    }

    private void releaseWakeLock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

    }

    public static boolean bytesEqual(byte[] left, byte[] right) {
        return Arrays.equals(left, right);
    }

    // drops the first two hex digits (alpha) and compares the rest with 0x7F7F7F
    private static boolean isLightColor(int color) {
        try {
            // Integer.toHexString drops leading zeros, so substring(2) only strips the alpha byte
            // when alpha is 0x10 or more. With a smaller alpha the cut lands inside the RGB
            // digits. A string shorter than two characters throws, and the catch turns that into
            // false. Example: 0xFF808080 gives "ff808080", then "808080", which is 8421504. That
            // is above 8355711, so the color counts as light.
            if (Integer.parseInt(Integer.toHexString(color).substring(2), 16) > 8355711) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }
}
