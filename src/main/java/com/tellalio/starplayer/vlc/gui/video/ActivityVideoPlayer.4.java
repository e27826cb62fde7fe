package com.tellalio.starplayer.vlc.gui.video;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.fragment.app.FragmentManager;
import com.tellalio.starplayer.ActivitySiteList;
import com.tellalio.starplayer.StarplayerApplication;
import com.tellalio.starplayer.libvlc.util.AndroidUtil;

import app.http.PipeController;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.tellalio.libaxis.IAxisVout;

import app.contents.LicenseDatabase;
import app.data.ActionInfo;
import app.data.ContentInfo;
import data.PlayerSession;
import app.data.SessionInfo;
import app.device.DialogHelper;
import app.device.LogHelper;
import app.device.RemoteConstants;
import app.event.AppEventCtrl;
import event.AppSettings;
import app.event.SessionController;
import playtime.PlayTimeTracker;
import app.device2.DeviceUtils;
import ui.BaseActivity;

/**
 * Video player screen; playback runs on the AxisPlayer surface or, when usingAndroidPlayer is set,
 * on nativePlayer or videoView depending on useAndroidPlayer.
 */
public class ActivityVideoPlayer extends BaseActivity implements IAxisVout.Callback {

    /** Location of the currently playing media. */
    public static String mediaUrl;

    public static String currentTitle;

    private ImageButton bookmarkButton;

    private VideoView videoView;

    private ImageButton buttonRewind;

    private ImageButton abLoopButton;

    private ImageButton listButton;

    private ImageButton audioButton;

    private ImageButton buttonSubtitle;

    /** Button showing the current playback speed. */
    private ImageButton buttonAudio;

    private View contentView;

    private ImageView volumeIcon;

    private RelativeLayout infoPanel;

    private LinearLayout closeLayoutPortrait;

    private boolean gestureLocked;

    /** Screen height used as the reference for the brightness gesture. */
    private int orientationMode;

    private PlayerSession playerSession;

    /** Whether user is currently dragging the seekbar. */
    private boolean dragging;

    private SessionController playlistStore;

    /** Progress bar with AB repeat range selection. */
    private RangeSeekBar seekBar;

    private TextView titleText;

    /** View containing current system time display. */
    private TextView systemTimeText;

    /** Receives the redirect check result: [0] "true"/"false", [1] redirect URL. */
    private Object[] cachedObjects;

    private TextView aspectLabel;

    private LinearLayout bottomInfoLayout;

    FragmentManager fragmentManager;

    /**
     * Created in setupPlayer and attached to this activity there.
     */
    PlaybackController playerHelper;

    /** SurfaceView for AxisPlayer video rendering. */
    private SurfaceView surfaceView;

    private PlayTimeTracker loadingIndicator;

    private FrameLayout overlayContainer;

    private Surface currentSurface = null;

    /** Redirect target of the media location, or " " when there is none. */
    private String itemLocation = null;

    /** Set when the media location redirects. */
    private boolean isPausedByUser = false;

    private String contentTitle = null;

    /** Key seeking is only allowed while this is set. */
    private boolean isControlsLocked = false;

    private String referer = null;

    /** Native Android MediaPlayer instance. */
    private android.media.MediaPlayer nativePlayer = null;

    private boolean useAndroidPlayer = false;

    /** Whether to use the Android players instead of AxisPlayer. */
    boolean usingAndroidPlayer = false;

    /**
     * Initialized to 0 and not changed by the code here.
     */
    private int retryCount = 0;

    /** Seek step in milliseconds. */
    private long seekStepMs = 30000L;

    /**
     * Set while a key seek or a speed change is pending; the timer callbacks clear it once they
     * run.
     */
    private boolean actionCooldown = false;

    private FavoriteOverlayView favoriteOverlay = null;

    /** Brightness the brightness gesture starts from. */
    private float playbackRate = 0.0f;

    /**
     * -1000 means unset; setAbLoop(false) puts both values back to it, and seekClamped only acts
     * on them when lastResumeTime is not -1000.
     */
    private long lastPauseTime = -1000;
    private long lastResumeTime = -1000;

    private Timer progressTimer2 = null;

    /** Whether AB repeat is enabled. */
    private boolean hdmiMode = false;

    private float playbackSpeed = 1.0f;

    private float maxPlaybackSpeed = 2.0f;

    private Timer bufferTimer = null;

    private Timer progressTimer3 = null;

    private Timer idleTimer = null;

    /** Position at which a pending key seek started. */
    private long lastUpdateMs = 0;

    /** Accumulated offset of a pending key seek. */
    private long bufferedMs = 0;

    private long durationMs = 0;

    /** Whether the media is a local file rather than an http(s) stream. */
    private boolean downloadMode = false;

    private boolean audioOnly = false;

    /** Start of the AB loop range in milliseconds. */
    private int lastIndex = -1;

    /** End of the AB loop range in milliseconds. */
    private int maxSeekBound = -1;

    private String lastMediaKey = null;

    private long lastSeekTime = 0;

    /**
     * Initialized to null; the timers that are used here are bufferTimer, progressTimer2,
     * progressTimer3 and idleTimer.
     */
    private Timer progressTimer = null;

    private PipeController logCheckTask = null;

    boolean fullScreen = false;

    private boolean isResumeOnStart = false;

    private AppEventCtrl castController = null;

    /** Whether the speed controls are hidden. */
    private boolean isAudioOn = false;

    /**
     * Final, so a constructor not shown here has to assign it.
     */
    private final View.OnClickListener clickListener;

    private boolean exitPending;

    /**
     * Updates the playback progress seekbar and time indicators.
     */
    private int updateProgress(int progress) {
        // Logged on every call, including calls that return early.
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "setOverlayProgress progress: " + progress);

        // While the user drags the seekbar, its thumb is left alone so the drag is not
        // overwritten; the method returns 0 in that case.
        if (dragging)
            return 0;

        // Early exit if neither player is ready
        if (!usingAndroidPlayer && getLibAxisPlayer() == null)
            return 0;

        // Stays 0 when reading the position throws, so the bar then shows the start unless a
        // positive progress was passed in.
        int position = 0;
        try {
            if (usingAndroidPlayer) {
                position = useAndroidPlayer ? nativePlayer.getCurrentPosition() : videoView.getCurrentPosition();
            } else {
                position = (int) getLibAxisPlayer().getTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A positive argument overrides the player position; 0 or a negative value means the
        // player is asked.
        position = progress > 0 ? progress : position;

        // With an AB range the bar is relative to the range start. Example: range 60000..90000 at
        // position 75000 gives duration 30000 and progress 15000.
        if (isAbLoopSet()) {
            final int lastIndex = this.lastIndex;
            seekBar.setDuration(maxSeekBound - lastIndex);
            seekBar.setProgress(position - lastIndex);
        } else {
            seekBar.setDuration((int) durationMs);
            seekBar.setProgress(position);
        }

        // "kk" is the 24-hour hour from 1 to 24, so midnight shows as 24:xx.
        systemTimeText.setText(DateFormat.format("kk:mm", System.currentTimeMillis()));
        return position;
    }

    /**
     * The stream is never closed here, and the compress result is ignored. PNG is lossless, so the
     * quality value 90 has no effect.
     */
    private File saveBitmap(Bitmap bitmap, String path) throws FileNotFoundException {
        File f = new File(path);
        // Runs before the file is opened for writing, so it only changes a file that already
        // exists.
        f.setReadOnly();
        FileOutputStream fos = new FileOutputStream(f);
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
        return f;
    }

    /**
     * Must run before the player views are set up; loadMedia calls it once the player type is
     * chosen.
     */
    private void setupPlayer() {
        fragmentManager = getSupportFragmentManager();

        playerHelper = new PlaybackController();
        playerHelper.attachActivity(this);

        // Lock orientation according to settings
        if (AppSettings.getFixLandscape(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else if (!fullScreen)
            unlockOrientation();
    }

    private void applyPlaybackSpeed(float speed) {
        // x10 is the fallback icon. It covers 1.0 up to but not including 1.1, and any speed of
        // 2.1 or more.
        int iconRes = com.tellalio.starplayer.R.drawable.x10;
        if (speed < 0.7f) {
            iconRes = com.tellalio.starplayer.R.drawable.x06;
        } else if (speed < 0.8f) {
            iconRes = com.tellalio.starplayer.R.drawable.x07;
        } else if (speed < 0.9f) {
            iconRes = com.tellalio.starplayer.R.drawable.x08;
        } else if (speed < 1.0f) {
            iconRes = com.tellalio.starplayer.R.drawable.x09;
        } else if (speed >= 1.1f) {
            if (speed < 1.2f) {
                iconRes = com.tellalio.starplayer.R.drawable.x11;
            } else if (speed < 1.3f) {
                iconRes = com.tellalio.starplayer.R.drawable.x12;
            } else if (speed < 1.4f) {
                iconRes = com.tellalio.starplayer.R.drawable.x13;
            } else if (speed < 1.5f) {
                iconRes = com.tellalio.starplayer.R.drawable.x14;
            } else if (speed < 1.6f) {
                iconRes = com.tellalio.starplayer.R.drawable.x15;
            } else if (speed < 1.7f) {
                iconRes = com.tellalio.starplayer.R.drawable.x16;
            } else if (speed < 1.8f) {
                iconRes = com.tellalio.starplayer.R.drawable.x17;
            } else if (speed < 1.9f) {
                iconRes = com.tellalio.starplayer.R.drawable.x18;
            } else if (speed < 2.0f) {
                iconRes = com.tellalio.starplayer.R.drawable.x19;
            } else if (speed < 2.1f) {
                iconRes = com.tellalio.starplayer.R.drawable.x20;
            }
        }

        // The speed is set on the indicator and the icon right away, and on the player after a 10
        // ms delay.
        loadingIndicator.setPlaybackSpeed(speed);

        buttonAudio.setImageResource(iconRes);
        // A newer speed change cancels one that has not run yet, so only the last value in a quick
        // series reaches the player.
        if (bufferTimer != null) {
            bufferTimer.cancel();
            bufferTimer = null;
        }
        bufferTimer = new Timer();
        bufferTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ActivityVideoPlayer.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For local files, scheduleEncryption runs before every change of rate.
                        if (downloadMode) {
                            scheduleEncryption();
                        }

                        // Pause while the rate changes and resume shortly after
                        boolean wasPlaying = getLibAxisPlayer().isPlaying();
                        if (wasPlaying) {
                            pausePlayback();
                        }
                        // Uses the playbackSpeed field, not the speed argument. Callers keep the
                        // two equal.
                        getLibAxisPlayer().setRate((float) playbackSpeed);

                        // Playback resumes 700 ms after the rate change, on the timer thread
                        // rather than the UI thread.
                        if (wasPlaying) {
                            if (progressTimer3 != null) {
                                progressTimer3.cancel();
                                progressTimer3 = null;
                            }
                            progressTimer3 = new Timer();
                            progressTimer3.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    resumePlayback();
                                }
                            }, 700);
                        }

                        // Seeks to the current position so the new rate takes effect right away.
                        final float pos = getLibAxisPlayer().getPosition();
                        getLibAxisPlayer().setPosition(pos);
                        actionCooldown = false;
                        if (bufferTimer != null) {
                            bufferTimer.cancel();
                            bufferTimer = null;
                        }
                    }
                });
            }
        }, 10);

        // Reports the speed at once, before the player's rate has actually changed.
        sendPlayingRatioStatus(speed);
    }

    /**
     * One step is 0.1x, with a floor of 0.6x. Rounding to one decimal keeps float error from
     * adding up, for example 0.70000005 becomes 0.7.
     */
    private void decreaseSpeed() {
        playbackSpeed -= 0.1f;
        // Uses the default locale, so some locales format the number with a comma (such as "0,9"),
        // which parseFloat cannot read.
        String strSpeed = String.format("%.1f", playbackSpeed);
        // Locales with a decimal comma
        int findIndex = strSpeed.indexOf(",");
        if (findIndex > 0)
            strSpeed = strSpeed.replace(",", ".");

        playbackSpeed = Float.parseFloat(strSpeed);
        if (playbackSpeed < 0.60f)
            playbackSpeed = 0.60f;
        applyPlaybackSpeed(playbackSpeed);
    }

    /**
     * Returns false when the active player throws, for example when it has not been created yet.
     */
    private boolean isPlayingNow() {
        boolean isPlaying = false;
        try {
            if (usingAndroidPlayer) {
                isPlaying = useAndroidPlayer ? nativePlayer.isPlaying() : videoView.isPlaying();
            } else {
                isPlaying = getLibAxisPlayer().isPlaying();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPlaying;
    }

    private void resetSpeed() {
        playbackSpeed = 1.0f;
        applyPlaybackSpeed(playbackSpeed);
    }

    /**
     * Without Honeycomb the window flags stay as they are.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setSystemUiFlags(boolean enterFullscreen) {
        if (!AndroidUtil.isHoneycombOrLater())
            return;

        int toTransparent = 0;
        int toAlpha = 0;
        if (AndroidUtil.isJellyBeanOrLater()) {
            // Raw system UI flag bits, applied on Jelly Bean and later.
            toTransparent = 0x500;
            toAlpha = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        final Window window = getWindow();

        if (enterFullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // hide the status bar
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

            // Before ICS the low-profile flag goes into the set that is always applied. On ICS and
            // later it goes into the set that only applies with a navigation bar.
            if (AndroidUtil.isICSOrLater())
                toAlpha |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            else
                toTransparent |= View.SYSTEM_UI_FLAG_LOW_PROFILE;

            if (!DeviceUtils.hasCombinedBar()) {
                toAlpha |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                if (AndroidUtil.isKitKatOrLater())
                    toTransparent |= View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                if (AndroidUtil.isJellyBeanOrLater())
                    toTransparent |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }

        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            if (AndroidUtil.isICSOrLater())
                toTransparent |= View.SYSTEM_UI_FLAG_VISIBLE;
        }

        // The second set of flags only applies on devices with a navigation bar
        if (DeviceUtils.hasNavBar()) {
            toTransparent |= toAlpha;

            if (enterFullscreen) {
                overlayContainer.setFitsSystemWindows(false);
            }
        }

        // When entering full screen, only HIDE_NAVIGATION is applied, and the computed
        // toTransparent flags are ignored. The computed flags are used only when leaving full
        // screen.
        getWindow().getDecorView().setSystemUiVisibility(enterFullscreen ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : toTransparent);
    }

    /**
     * Turning the loop on marks A at the current position across the full duration. Turning it off
     * clears the resume/pause markers and the range timer.
     */
    private void setAbLoop(boolean enabled) {
        if (enabled) {
            abLoopButton.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_repeat_a_to_b);
            long currUri = getCurrentPosition();
            seekBar.setRangeValues(0, (int) durationMs);
            seekBar.setSelectedMinValue((int) currUri);
            seekBar.setRangeMode(true);
            restartRangeTimer(currUri, durationMs);
        } else {
            lastResumeTime = -1000;
            lastPauseTime = -1000;
            loadingIndicator.setAbRepeat(false);
            if (progressTimer2 != null) {
                progressTimer2.cancel();
                progressTimer2 = null;
            }

            abLoopButton.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_repeat_off);
            seekBar.setRangeMode(false);
        }
        hdmiMode = enabled;
        // The seekbar height changes with range mode, so a visible favorite overlay is moved up to
        // sit 10 px above it.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) seekBar.getLayoutParams();
        params.height = (int) seekBar.getRangeSeekbarHeight();
        seekBar.setLayoutParams(params);
        if (favoriteOverlay.getVisibility() == View.VISIBLE) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) favoriteOverlay.getLayoutParams();
            lp.bottomMargin = params.height + 10;
            favoriteOverlay.setLayoutParams(lp);
        }
    }

    /**
     * Sends the disconnect only once; a lastRequest of "disconnect" skips it. With no
     * playlistStore the method returns early and the keep-alive log check is not stopped.
     */
    private void closeSession() {

        if (StarplayerApplication.getSessionInfo() != null) {
            String sessionToken = StarplayerApplication.getSessionInfo().getToken();
            if (playlistStore == null)
                return;

            String lastRequest = playlistStore.getLastRequest();
            if (!lastRequest.equalsIgnoreCase("disconnect")) {
                playlistStore.disconnect(sessionToken);
                playerSession.setRegion(null);
            }
        }

        stopKeepAliveLogCheck();
    }

    /**
     * A range needs start >= 0, end > 0 and end > start; -1 in either bound means unset.
     */
    private Boolean isAbLoopSet() {
        if (lastIndex >= 0 && maxSeekBound > 0 && maxSeekBound > lastIndex) {
            return true;
        }
        return false;
    }

    /**
     * Key presses are grouped: lastUpdateMs is captured at the first press, each press adds plus
     * or minus seekStepMs, and the pending seek is restarted with a 10 ms delay.
     */
    private void seekByKey(boolean forward) {
        if (!isControlsLocked)
            return;

        if (dragging)
            return;

        // Ignored while a speed change is pending on bufferTimer.
        if (bufferTimer != null)
            return;

        actionCooldown = true;

        // 0 means no key seek is pending; a real position of 0 is captured again on each press.
        if (lastUpdateMs == 0) {
            lastUpdateMs = usingAndroidPlayer ? (useAndroidPlayer ? nativePlayer.getCurrentPosition() : videoView.getCurrentPosition())
                    : getLibAxisPlayer().getTime();
        }

        // Example: three forward presses at 30000 ms each add up to +90000 ms from the captured
        // position.
        bufferedMs += forward ? seekStepMs : -seekStepMs;

        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
        idleTimer = new Timer();
        idleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ActivityVideoPlayer.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Applies the total jump, then resets the group so the next press captures
                        // a fresh position.
                        seekClamped(lastUpdateMs, bufferedMs);
                        lastUpdateMs = bufferedMs = 0;
                        actionCooldown = false;
                        idleTimer.cancel();
                        idleTimer = null;
                    }
                });
            }
        }, 10);
    }

    private void updateViewsForOrientation() {
        int vertical = getResources().getConfiguration().orientation;

        // 1 is Configuration.ORIENTATION_PORTRAIT.
        if (vertical == 1) {
            titleText.setVisibility(View.INVISIBLE);
            closeLayoutPortrait.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            closeLayoutPortrait.setVisibility(View.GONE);
        }
    }

    /**
     * A null path is read from the intent: the ACTION_VIEW data, or else the "itemLocation" extra.
     * A null title is read from the "itemTitle" extra.
     */
    private void loadMedia(String path, String title) {
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "load");

        if (path == null) {
            mediaUrl = null;
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                mediaUrl = getIntent().getDataString();
                path = mediaUrl;
            } else {
                if (getIntent().getExtras() != null) {
                    final String extra = getIntent().getExtras().getString("itemLocation");

                    mediaUrl = extra;
                    path = mediaUrl;
                }
            }
        } else {
            mediaUrl = path;
        }

        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "load >> mediaLocation: " + mediaUrl);

        if (mediaUrl != null) {
            // Anything that is not http or https is treated as a local file (downloadMode). An
            // .mp3 ending, in any case, marks audio-only.
            if (mediaUrl.toLowerCase(Locale.getDefault()).startsWith("http://")
                    || mediaUrl.toLowerCase(Locale.getDefault()).startsWith("https://")) {
                downloadMode = false;
                if (Uri.parse(mediaUrl).getLastPathSegment() != null)
                    audioOnly = Uri.parse(mediaUrl).getLastPathSegment().toUpperCase(Locale.getDefault())
                            .endsWith("mp3".toUpperCase());
            } else {
                downloadMode = true;
                if (Uri.parse(mediaUrl).getLastPathSegment() != null)
                    audioOnly = Uri.parse(mediaUrl).getLastPathSegment().toUpperCase(Locale.getDefault())
                            .endsWith("mp3".toUpperCase());
            }
        }

        // Runs after the media flags are set and before the title and player type are decided.
        resetState();

        if (title == null) {
            if (getIntent().getExtras() != null) {
                contentTitle = getIntent().getExtras().getString("itemTitle");
            }
        } else {
            contentTitle = title;
        }

        SessionInfo sessionData = StarplayerApplication.getSessionInfo();
        int playerType;
        if (sessionData != null) {
            currentTitle = sessionData.getTitle();

            // Audio content on a site without audio support shows an alert that closes the
            // activity, and loading stops here.
            if (audioOnly && !sessionData.isAudioSupported()) {

                DialogHelper.showAlert(this, false, null, getString(com.tellalio.starplayer.R.string.msg_warn_feature_audio), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityVideoPlayer.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityVideoPlayer.this.finish();
                            }
                        });
                    }
                }, false, null);
                return;
            } else {
                final LicenseDatabase licenseDatabase = new LicenseDatabase(this);
                Map<String, Object> map = licenseDatabase.getFunctionLimitData(sessionData.getSiteId(), sessionData.getTitle());
                licenseDatabase.close();

                playerType = 0;
                float max_speedrate = 0;
                int hidden_speedrate = 0;
                if (map != null) {
                    // These casts unbox directly. A missing key or a different boxed type throws.
                    playerType = (int) map.get("force_baseplayer");
                    max_speedrate = (float) map.get("max_speedrate");
                    hidden_speedrate = (int) map.get("hidden_speedrate");
                }

                // 0 uses the setting; 1 forces the Android player for streams; 2 forces it for
                // local files; 3 always forces it. Other values leave the current choice in place.
                switch (playerType) {
                    case 0:
                        usingAndroidPlayer = AppSettings.getUseBasePlayer(this);
                        break;
                    case 1:
                        if (downloadMode)
                            usingAndroidPlayer = AppSettings.getUseBasePlayer(this);
                        else
                            usingAndroidPlayer = true;
                        break;
                    case 2:
                        if (downloadMode)
                            usingAndroidPlayer = true;
                        else
                            usingAndroidPlayer = AppSettings.getUseBasePlayer(this);
                        break;
                    case 3:
                        usingAndroidPlayer = true;
                        break;
                    default:
                        break;
                }

                // A limit of 0 means no limit from the license, so the default of 2.0x is used.
                if (max_speedrate == 0) {
                    maxPlaybackSpeed = 2.0f;
                } else {
                    maxPlaybackSpeed = max_speedrate;
                }

                if (hidden_speedrate != 0) {
                    isAudioOn = true;
                    infoPanel.setVisibility(View.GONE);
                }

            }
        } else {
            usingAndroidPlayer = AppSettings.getUseBasePlayer(this);
            maxPlaybackSpeed = 2.0f;
        }

        // Audio-only media always uses AxisPlayer, whatever the license or setting says.
        if (audioOnly) {
            usingAndroidPlayer = false;
        }

        // Listed device models are limited to 1.6x
        if (1.6f < maxPlaybackSpeed) {
            int i;
            // The loop ends with i equal to the length when no model matches.
            for (i = 0; i < RemoteConstants.eduplayerPadModels.length; i++) {
                if (Build.MODEL.equalsIgnoreCase(RemoteConstants.eduplayerPadModels[i]))
                    break;
            }
            if (i < RemoteConstants.eduplayerPadModels.length)
                maxPlaybackSpeed = 1.6f;
        }

        setupPlayer();

        if (usingAndroidPlayer) {
            showOverlay2(0);
            if (useAndroidPlayer) {
                nativePlayer = new android.media.MediaPlayer();
                videoView.setVisibility(View.GONE);
            } else {
                surfaceView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
            }
            // The ratio, speed, audio and subtitle controls are turned off because the Android
            // players do not support them here.
            buttonRewind.setEnabled(false);
            buttonRewind.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_ratio_normal_disable);
            buttonAudio.setEnabled(false);
            audioButton.setEnabled(false);
            buttonSubtitle.setEnabled(false);
            buttonAudio.setEnabled(false);

            buttonAudio.setImageResource(com.tellalio.starplayer.R.drawable.x10_disable);
            infoPanel.setVisibility(View.GONE);
        } else {
            videoView.setVisibility(View.GONE);
            if (!isAudioOn)
                infoPanel.setVisibility(View.VISIBLE);
        }

        setKeepScreenOn(true);
        final ContentInfo contentInfo = StarplayerApplication.getContentInfo();

        if (sessionData != null && contentInfo != null) {
            if (!downloadMode) {
                bookmarkButton.setEnabled(false);
                listButton.setEnabled(false);
                listButton.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_list_disable);
                boolean permit = false;

                ActionInfo actionInfo = StarplayerApplication.getActionInfo();
                if (actionInfo == null)
                    permit = true;
                else
                    permit = actionInfo.isPermitted();

                // The redirect check and pipe server run only for a permitted stream on an Android
                // player. In every other case the log check task is stopped instead.
                if ((!AppSettings.getUseBasePlayer(this) && !usingAndroidPlayer) || !permit) {
                    stopLogCheckTask();
                } else {
                    // Defaults of "false" and " " stay in place when the resolver has not filled
                    // them in before the wait ends.
                    cachedObjects = new Object[]{"false", " "};
                    String url = mediaUrl;
                    new RedirectResolver(cachedObjects, url, contentInfo.getReferer2()).resolve();

                    try {
                        // Blocks the calling thread for a fixed 500 ms while the result is
                        // expected in cachedObjects. There is no other synchronization.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        LogHelper.logExceptionSkipped(true, "VideoPlayerActivity", e);
                    }

                    String isRedirect = (String) cachedObjects[0];
                    String redirectUrl = (String) cachedObjects[1];
                    LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "mediaLocation:" + mediaUrl + " isRedirect:" + isRedirect + " redirectUrl:" + redirectUrl);

                    String refererUrl;
                    String hostUrl;
                    // In both branches hostUrl comes from the original mediaUrl, not from the
                    // redirect target.
                    if (isRedirect.equalsIgnoreCase("true")) {
                        isPausedByUser = true;
                        itemLocation = new String(redirectUrl);
                        refererUrl = itemLocation;
                        hostUrl = Uri.parse(mediaUrl).getHost();
                    } else {
                        isPausedByUser = false;
                        itemLocation = new String(" ");
                        refererUrl = mediaUrl;
                        hostUrl = Uri.parse(mediaUrl).getHost();
                    }

                    startPipeServer2(refererUrl, contentInfo.getReferer2(), hostUrl);

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        LogHelper.logExceptionSkipped(true, "VideoPlayerActivity", e);
                    }
                }
            }

            referer = contentInfo.getReferer2();

            String sid;
            // When resuming on start, the earlier session id is reused so the event session
            // continues.
            if (!isResumeOnStart) {
                sid = StarplayerApplication.getSessionId();
                lastMediaKey = sid;
            } else {
                sid = lastMediaKey;
            }

            castController = new AppEventCtrl(this);
            castController.start(contentInfo.getId2(), contentInfo.getUrl2(),
                    downloadMode ? "download" : "streaming", createPlaybackHandler(),
                    getString(com.tellalio.starplayer.R.string.app_event_waiting), contentInfo.getUserAgent(), sid);
        } else {
            // Without session or content info there is nothing to play, so the site list opens and
            // this activity finishes.
            LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "ActivitySiteList ########################## 2");
            startActivity(new Intent(this, ActivitySiteList.class));
            finish();
        }
    }

    /**
     * The parameter names are misleading: delta is the base position and ms is the offset. The
     * target is clamped to 0..duration, then into the AB range when one is set.
     */
    private void seekClamped(long delta, long ms) {
        long duration = durationMs;
        long target = delta + ms;

        target = target >= 0 ? target : 0;
        target = duration > target ? target : duration;
        // Past an active resume marker, the target jumps to the pause marker.
        if (lastResumeTime != -1000 && lastResumeTime < target) {
            target = lastPauseTime;
        }
        // Keep the target inside the AB loop range
        if (isAbLoopSet()) {
            int idx = lastIndex;
            int endIdx = maxSeekBound;

            // Example: range 60000..90000 turns a target of 30000 into 60000 and a target of 95000
            // into 90000.
            target = (idx < target) ? (endIdx <= target) ? endIdx : target : idx;
        }

        seekToPosition(target);

    }

    /** Handles the brightness gesture. */
    private void handleBrightnessGesture(float verticalDistance) {
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "doBrightnessTouch gesturesize: " + verticalDistance);

        // No brightness gesture while the bottom info panel is showing.
        if (bottomInfoLayout.getVisibility() == View.VISIBLE)
            return;

        gestureLocked = true;

        // Sensitivity is based on the screen height
        float sensitivityDividor = orientationMode / 1.5f;
        float rate = -(verticalDistance / (float) sensitivityDividor);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Clamped to 0..1, the valid range for screenBrightness.
        float volume = Math.min(Math.max(playbackRate + rate, 0f), 1f);

        if (rate != 0) {
            params.screenBrightness = volume;
            getWindow().setAttributes(params);
            doBrightnessTouch(1.0f, params.screenBrightness);
        }
    }

}
