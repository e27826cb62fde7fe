package com.tellalio.starplayer.vlc.gui.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.tellalio.starplayer.ActivitySiteList;
import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;

import base.BaseActivity;
import callback.DeviceCheckCallback;
import app.contents.LicenseDatabase;
import app.crypto.DrmChecker;
import app.index.VideoSettingFragment;
import app.device.LogHelper;
import app.data.ActionInfo;
import app.data.ContentInfo;
import app.data.SessionInfo;
import model.SmiTrack;
import model.SrtTrack;
import server.LocalWebServer;
import app.event.AppSettings;
import tracking.PlayTimeTracker;
import util.TimeFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import kr.co.tellalio.libaxis.IAxisVout;
import kr.co.tellalio.libaxis.Media;

public class ActivityVideoPlayer extends BaseActivity implements IAxisVout.Callback {

    private static final String TAG = "VideoPlayerActivity";

    private static List<ContentInfo> playList;
    public static List sharedList;
    public static int sharedIndex;
    public static String sharedText;
    private static ArrayList<SmiTrack> smiSubtitles;
    private static ArrayList<SrtTrack> srtSubtitles;

    private final Handler uiHandler2;
    private final BroadcastReceiver batteryReceiver;
    private final BroadcastReceiver connectivityReceiver;
    private BroadcastReceiver configurationReceiver;
    private final RangeSeekBar.RangeChangeListener rangeChangeListener;
    private final RangeSeekBar.SeekListener rangeSeekListener;
    private final View.OnClickListener playClickListener;
    private final View.OnClickListener pauseClickListener;
    private final View.OnClickListener nextClickListener;
    private final View.OnClickListener playListClickListener;
    private final View.OnClickListener controlClickListener;
    private final View.OnClickListener speedUpClickListener;
    private final View.OnClickListener audioClickListener;
    private final View.OnClickListener aspectClickListener;
    private final View.OnClickListener bookmarkClickListener;
    private final View.OnClickListener firstClickListener;
    private final View.OnClickListener favoriteClickListener;
    private final View.OnClickListener backClickListener;
    private final View.OnClickListener favoriteClickListener2;
    private final View.OnClickListener aspectListener;

    private PowerManager.WakeLock wakeLock = null;
    private ImageButton playPauseButton;
    private ImageButton listBackwardButton;
    private ImageButton forwardButton;
    private ImageButton buttonLock;
    private ImageButton bookmarkButton;
    private ImageButton settingButton;
    private VideoView videoView;

    private GestureDetector gestureDetector;
    private ImageButton buttonRewind;
    private ImageButton abLoopButton;
    private ImageButton buttonSpeed;
    private ImageView overlayIcon;
    private ImageButton listButton;
    private boolean isSeekVisible;
    private boolean endedAbnormally;
    private int videoWidth;
    private int videoHeight;
    private int screenWidth;
    private int screenHeight;
    private int aspectNum;
    private int aspectDen;
    private boolean hardwareDecode;
    private View progressOverlay;
    private View brightnessOverlay;
    private View controlsView;
    private View seekbarControl;
    private View bottomPanel;
    private LinearLayout controlBar;
    private FrameLayout overlayContainer;
    private RelativeLayout etcControls;
    private RelativeLayout infoPanel;
    private TextView infoText;
    private LinearLayout bottomInfoLayout;
    private TextView watermarkText;
    private ImageView watermarkImage;
    private TextView subtitleView;
    private TextView titleText;
    private TextView subtitleTextView;
    private TextView systemTimeText;
    private ImageView batteryIcon;
    private TextView seekInfoText;
    private TextView aspectLabel;
    private ImageView lockIcon;
    private FavoriteOverlayView favoriteOverlay = null;
    private PlayListOverlayView playListOverlay = null;
    private IndexListOverlayView indexListOverlay = null;
    private ProgressBar progressBar = null;
    private LinearLayout bottomPanel2;
    private LinearLayout closeLayoutPortrait;

    private RangeSeekBar seekBar;
    private int subtitleTextSize;
    private int subtitleColor;
    PhoneCallListener callStateListener;
    private ImageButton audioButton;
    private ImageButton buttonSubtitle;
    private ImageButton buttonAudio;
    private ImageButton indexListButton;
    private TextView timeLabel;
    private TextView brightnessOverlayText;
    private ImageView volumeIcon;
    private ImageView brightnessIcon;
    private AudioManager audioManager;
    private float savedBrightness;
    private boolean loaded = false;
    private Timer gestureTimer = null;
    private Timer abnormalUseTimer = null;
    private PlayTimeTracker playTimeTracker;
    private boolean downloadMode = false;
    private boolean audioOnly = false;
    private LocalWebServer localWebServer = null;
    private boolean isResumeOnStart = false;
    private boolean isAudioOn = false;
    private Media currentMedia;
    private long lastPosition2;
    private boolean isWindowFocused;
    private SystemUiController systemUiController = null;
    private AlertDialog dialog;
    private Handler secondaryHandler;
    boolean finishing2;

    @Override
    public void onSurfacesCreated(IAxisVout vout) {
    }

    @Override
    public void onSurfacesDestroyed(IAxisVout vout) {
        // After an abnormal end the surface teardown must not mark the view as still visible;
        // isSeekVisible decides whether onPause and onDestroy stop the player.
        if (endedAbnormally) return;
        isSeekVisible = true;
    }

    @Override
    public void onHardwareAccelerationError(IAxisVout vout) {
        // Once the activity has gone to the background, a hardware error does not switch
        // renderers; the switch is only made while playback runs in the foreground.
        if (isResumeOnStart) return;
        changeRendererMode(R.id.fragment_setting_item_play_use_sw_mode_select);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        finishing2 = true;
    }

    @Override
    public void onMultiWindowModeChanged(boolean mode, Configuration newConfig) {
        super.onMultiWindowModeChanged(mode, newConfig);
    }

    @SuppressLint("InvalidWakeLockTag")
    @TargetApi(11)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.logErrorSkipped(Boolean.valueOf(true), TAG, "onCreate");

        super.onCreate(savedInstanceState);
        StarplayerApplication.setActivity(this);

        // FLAG_SECURE keeps the video out of screenshots, screen recording and non-secure
        // displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.layout_player);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // ON_AFTER_RELEASE keeps the screen lit briefly after the lock is released, so the display
        // does not cut off the moment playback stops.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, TAG);

        gestureDetector = new GestureDetector(this, new GestureScrollListener());
        overlayContainer = ((FrameLayout) findViewById(R.id.player_root_layout));

        controlsView = findViewById(R.id.player_overlay_header);
        seekbarControl = findViewById(R.id.player_overlay_seekbar_control);
        bottomPanel = findViewById(R.id.player_overlay_middle_control);
        controlBar = ((LinearLayout) findViewById(R.id.player_overlay_playback_layout));

        loaded = false;

        progressOverlay = findViewById(R.id.volume_overlay_layout);
        volumeIcon = ((ImageView) findViewById(R.id.volume_overlay_img));
        timeLabel = ((TextView) findViewById(R.id.volume_overlay_text));
        progressOverlay.setVisibility(View.GONE);
        brightnessOverlay = findViewById(R.id.brightness_overlay_layout);
        brightnessIcon = ((ImageView) findViewById(R.id.brightness_overlay_img));
        brightnessOverlayText = ((TextView) findViewById(R.id.brightness_overlay_text));
        brightnessOverlay.setVisibility(View.GONE);
        titleText = ((TextView) findViewById(R.id.player_overlay_title));
        subtitleTextView = ((TextView) findViewById(R.id.player_overlay_title_portrait));
        systemTimeText = ((TextView) findViewById(R.id.player_overlay_systime));
        batteryIcon = ((ImageView) findViewById(R.id.player_overlay_battery));
        infoText = ((TextView) findViewById(R.id.player_overlay_info));
        bottomInfoLayout = ((LinearLayout) findViewById(R.id.player_overlay_seek_info_layout));
        seekInfoText = ((TextView) findViewById(R.id.player_overlay_seek_info));
        aspectLabel = ((TextView) findViewById(R.id.player_overlay_seek_amount_info));

        initSurfaceView();

        watermarkText = ((TextView) findViewById(R.id.player_text_watermark));
        watermarkImage = ((ImageView) findViewById(R.id.player_image_watermark));

        subtitleView = ((TextView) findViewById(R.id.player_text_subtitle));
        seekBar = ((RangeSeekBar) findViewById(R.id.range_seekbar_player));
        seekBar.setOnRangeSeekBarChangeListener(rangeSeekListener);
        seekBar.setOnRangeSeekBarRangeChangeListener(rangeChangeListener);

        audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
        isSeekVisible = false;
        endedAbnormally = false;
        hardwareDecode = false;
        playPauseButton = findViewById(R.id.player_overlay_btn_play_control);
        playPauseButton.setOnClickListener(bookmarkClickListener);
        listBackwardButton = findViewById(R.id.player_overlay_btn_list_backward);
        listBackwardButton.setOnClickListener(firstClickListener);
        forwardButton = findViewById(R.id.player_overlay_btn_list_forward);
        forwardButton.setOnClickListener(favoriteClickListener);
        buttonLock = findViewById(R.id.player_overlay_btn_close);
        buttonLock.setOnClickListener(backClickListener);
        bookmarkButton = findViewById(R.id.player_overlay_btn_favorite);
        bookmarkButton.setOnClickListener(favoriteClickListener2);
        settingButton = findViewById(R.id.player_overlay_btn_setting);
        settingButton.setOnClickListener(aspectListener);
        buttonRewind = findViewById(R.id.player_overlay_btn_size);
        buttonRewind.setOnClickListener(playClickListener);
        abLoopButton = findViewById(R.id.player_overlay_btn_ab_loop);
        abLoopButton.setOnClickListener(pauseClickListener);
        buttonSpeed = findViewById(R.id.player_overlay_btn_screen_lock);
        buttonSpeed.setOnClickListener(nextClickListener);
        overlayIcon = findViewById(R.id.player_overlay_btn_screen_unlock);
        listButton = findViewById(R.id.player_overlay_btn_contents_list);
        listButton.setOnClickListener(playListClickListener);
        indexListButton = findViewById(R.id.player_overlay_btn_index_list);
        indexListButton.setOnClickListener(controlClickListener);
        audioButton = findViewById(R.id.player_overlay_btn_speed_rate_up);
        audioButton.setOnClickListener(speedUpClickListener);
        buttonSubtitle = findViewById(R.id.player_overlay_btn_speed_rate_down);
        buttonSubtitle.setOnClickListener(audioClickListener);
        buttonAudio = findViewById(R.id.player_overlay_btn_speed_rate_default);
        buttonAudio.setOnClickListener(aspectClickListener);
        lockIcon = findViewById(R.id.player_overlay_wifi);
        favoriteOverlay = findViewById(R.id.player_overlay_favorite);
        favoriteOverlay.setPlayerHandler(new PlaybackMessageHandler(this));
        playListOverlay = findViewById(R.id.player_overlay_playlist);
        playListOverlay.setPlayerHandler(createPlaylistHandler());
        indexListOverlay = findViewById(R.id.player_overlay_indexlist);
        indexListOverlay.setPlayerHandler(createMessageHandler());
        progressBar = findViewById(R.id.player_process_progress);
        progressBar.setVisibility(View.GONE);
        etcControls = ((RelativeLayout) findViewById(R.id.player_overlay_etc_controls));
        infoPanel = ((RelativeLayout) findViewById(R.id.player_overlay_playrate_controls));
        bottomPanel2 = ((LinearLayout) findViewById(R.id.player_overlay_close_layout));

        closeLayoutPortrait = ((LinearLayout) findViewById(R.id.player_overlay_close_layout_portrait));

        // Every receiver registered here is unregistered in onDestroy; adding one here needs a
        // matching unregister there.
        registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerReceiver(configurationReceiver, new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));

        initMediaSession();

        callStateListener = new PhoneCallListener(this);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Listening to call state lets a ringing call stop playback; onDestroy switches the
        // listener to LISTEN_NONE.
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        videoView = ((VideoView) findViewById(R.id.player_surface_base));
        videoView.setVisibility(View.GONE);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The current music volume is read now so the first volume gesture has a starting value;
        // ACTION_DOWN reads it again.
        savedBrightness = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        subtitleTextSize = AppSettings.getSubtitleSize(this);
        subtitleColor = AppSettings.getSubtitleColor(this);

        if (systemUiController == null) {
            systemUiController = new SystemUiController();
        }
        systemUiController.attachListener();

        SessionInfo auth = StarplayerApplication.getAuthInfo();
        if (auth != null) {
            LicenseDatabase license = new LicenseDatabase(this);
            int hiddenSpeedrate = license.getHiddenSpeedrate(auth.getAccountId(), auth.getSiteId());
            // A value of 1 hides the play-rate controls for this account and site.
            if (hiddenSpeedrate == 1) {
                isAudioOn = true;
                infoPanel.setVisibility(View.GONE);
            }
            license.close();
        }

        // Overlays are shown once at start so the user sees the controls before the first touch.
        showOverlay2(0);
        playTimeTracker = new PlayTimeTracker();

    }

    @Override
    protected void onDestroy() {
        LogHelper.logErrorSkipped(Boolean.valueOf(true), TAG, "onDestroy()");
        super.onDestroy();

        releaseWakeLock();
        // Views are detached before the player is stopped, so the output no longer draws into a
        // surface being destroyed.
        getLibAxisPlayer().getAxisVout().detachViews();

        unregisterReceiver(batteryReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(configurationReceiver);

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);

        if (getLibAxisPlayer() != null) {
            // The player is stopped only when the surface is not still marked visible; onStart
            // clears that flag each time the activity becomes visible.
            if (!isSeekVisible) getLibAxisPlayer().stop();
        }

        if (localWebServer != null) {
            localWebServer.stop();
            localWebServer = null;
        }

        if (abnormalUseTimer != null) {
            abnormalUseTimer.cancel();
            abnormalUseTimer = null;
        }

        if (gestureTimer != null) {
            gestureTimer.cancel();
            gestureTimer = null;
        }

        audioManager = null;
        DrmChecker.spkId = null;

        ActionInfo watermarkInfo = StarplayerApplication.getActionInfo();
        ContentInfo contentInfo = StarplayerApplication.getCurrentContent();
        SessionInfo auth = StarplayerApplication.getAuthInfo();
        // Download playback keeps its watermark and caption cache; only streaming sessions clear
        // them on exit.
        if (watermarkInfo != null && auth != null && contentInfo != null && !downloadMode) {
            // 워터마크 삭제
            StarplayerApplication.clearWatermarkData(watermarkInfo, auth.getAccountId(), contentInfo.getId2());

            // CC cache file remove
            if (contentInfo.getRefererTag() != null) {
                StarplayerApplication.deleteCCFile(auth.getAccountId(), auth.getSiteId(), contentInfo.getId2(), "streaming");

                smiSubtitles = null;
                srtSubtitles = null;
            }
        }

        if (currentMedia != null) {
            currentMedia.release();
        }

        // The event listener is cleared so player callbacks cannot reach this destroyed activity.
        getLibAxisPlayer().setEventListener(null);
        StarplayerApplication.setPaused(false);

        // The static playlist outlives the activity, so it is cleared to avoid handing the old
        // list to the next session.
        playList = null;
        refreshConfiguration();
    }

    @Override
    public void onNewLayout(IAxisVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // A zero width or height means no usable frame yet, so the stored geometry and screen
        // layout are left unchanged.
        if (width * height == 0) return;

        videoWidth = width;
        videoHeight = height;
        screenHeight = visibleHeight;
        screenWidth = visibleWidth;
        aspectNum = sarNum;
        aspectDen = sarDen;

        // Geometry is stored before posting message 3, so the UI handler reads the new sizes when
        // it relays out the surface.
        uiHandler2.sendMessage(uiHandler2.obtainMessage(3));
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        LogHelper.logErrorSkipped(Boolean.valueOf(true), TAG, "onNewIntent");

        super.onNewIntent(newIntent);
        // A dialog from the previous intent is closed before the new intent takes over.
        if ((dialog != null) && (dialog.isShowing())) {
            dialog.dismiss();
        }
        setIntent(newIntent);
    }

    @Override
    protected void onPause() {
        LogHelper.logErrorSkipped(Boolean.valueOf(true), TAG, "onPause()");
        super.onPause();

        isWindowFocused = false;
        uiHandler2.removeMessages(1);
        // Marks that the activity has been backgrounded; later resume and hardware-error handling
        // check this flag.
        isResumeOnStart = true;

        // State 1 is paused through pausePlayback; any other state stops playback, except
        // audio-only playback, which keeps running.
        if (getLibAxisPlayer().getPlayerState() != 1) {
            // -1 means no saved position yet, so an already saved position is not overwritten by a
            // later read.
            if (lastPosition2 == -1) lastPosition2 = getCurrentPosition();
            if (!audioOnly) stopPlayback(false, false);
        } else {
            if (lastPosition2 == -1) lastPosition2 = getCurrentPosition();
            pausePlayback();
        }

        saveLastPosition(lastPosition2);

        // While the surface is still marked visible, the wake lock and enabled state are kept.
        if (isSeekVisible) return;

        StarplayerApplication.setEnabled(false);
        releaseWakeLock();
    }

    @Override
    protected void onResume() {
        LogHelper.logErrorSkipped(Boolean.valueOf(true), TAG, "onResume");
        super.onResume();

        isControlsLocked = false;
        calcScreenSize(true);

        // In multi-window mode the stored intent is left unchanged, so the app-wide intent is not
        // replaced by this window's.
        if (!isInMultiWindowMode()) {
            StarplayerApplication.setIntent(getIntent());
        }

        ContentInfo contentInfo = StarplayerApplication.getCurrentContent();

        // Without current content there is nothing to play, so the site list opens and the player
        // closes.
        if (contentInfo == null) {
            LogHelper.logErrorSkipped(Boolean.valueOf(true), TAG, "ActivitySiteList ########################## 1");
            startActivity(new Intent(this, ActivitySiteList.class));
            exitPlayer();
            return;
        }

        // Each blocking check stops playback only if it was ready, then returns before any media
        // is loaded.
        if (checkRootedDevice()) {
            if (isPlaybackReady()) stopPlayback(true, true);
            return;
        }

        if (checkScreenCaptureApp()) {
            if (isPlaybackReady()) stopPlayback(true, true);
            return;
        }

        if (checkHdmiConnected(contentInfo) || checkPresentationDisplay(this, contentInfo)) {
            if (isPlaybackReady()) stopPlayback(true, true);
            return;
        }

        // The device check reports its result by callback, so loadMedia is posted to the UI
        // thread.
        StarplayerApplication.checkDeviceSupport(this, new DeviceCheckCallback() {
            @Override
            public void onCheckResult(boolean vmDetected) {
                if (vmDetected) {
                    if (isPlaybackReady()) stopPlayback(true, true);
                    showVirtualDeviceError();
                    return;
                }
                // Media loads only on a first start; after the activity has been backgrounded,
                // resume does not reload it here.
                if (!isResumeOnStart) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadMedia();
                        }
                    });
                    return;
                }
            }
        });

    }

    @Override
    protected void onStart() {
        LogHelper.logErrorSkipped(Boolean.valueOf(true), TAG, "onStart");
        super.onStart();
        isSeekVisible = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogHelper.logErrorSkipped(Boolean.valueOf(true), TAG, "onTouchEvent");
        // With the controls locked, touches are not handled at all, so no gesture or overlay
        // toggle runs.
        if (controlsLocked) return false;

        if (AppSettings.getUseGesture(this)) {
            // Gestures are skipped while a list overlay is open, so scrolling the list does not
            // change volume or brightness.
            if (!(playListOverlay.isShown() || indexListOverlay.isShown())) {
                if (gestureDetector.onTouchEvent(event)) {
                    return false;
                }
            }
        }

        DisplayMetrics screen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(screen);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                LogHelper.logErrorSkipped(Boolean.valueOf(true), TAG, "onTouchEvent >> ACTION_UP");

                if (!gesturesDisabled) {
                    if (!gestureLocked) {
                        if (!controlsShowing && bottomInfoLayout.getVisibility() != View.VISIBLE) {
                            showOverlay2(0);
                        } else {
                            // -1 means no seek is pending; the overlay hides only then, so a seek
                            // in progress keeps its controls.
                            if (lastSeekOffset == -1L) {
                                hideOverlay(true);
                            }
                            if (TimeFormat.isAutoHideEnabled()) {
                                // With auto-hide on, message 5 is sent 5 * 1000 ms, i.e. five
                                // seconds, after the tap.
                                uiHandler2.sendMessageDelayed(uiHandler2.obtainMessage(5), 5 * 1000);
                            }
                        }
                    }
                }

                // These assignments reset the gesture flags for the next touch sequence whatever
                // branch ran above.
                resetPlayback();
                gesturesDisabled = false;
                gestureLocked = true;
                isGestureActive = true;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                LogHelper.logErrorSkipped(Boolean.valueOf(true), TAG, "onTouchEvent >> ACTION_POINTER_DOWN");

                if (AppSettings.getUseGesture(this)) {
                    // isGestureActive is cleared on ACTION_DOWN and set on ACTION_UP, so a second
                    // finger toggles playback at most once per touch sequence.
                    if (!isGestureActive) {
                        gesturesDisabled = true;

                        if (isPlaybackReady()) {
                            stopPlayback(false, false);

                            if (!usingAndroidPlayer) {
                                audioButton.setEnabled(false);
                                buttonSubtitle.setEnabled(false);
                                buttonAudio.setEnabled(false);
                                updateSpeedIcon(false);
                            }
                        } else {
                            playMedia();

                            if (!usingAndroidPlayer) {
                                audioButton.setEnabled(true);
                                buttonSubtitle.setEnabled(true);
                                // The second-finger tap toggles play and stop; speed buttons
                                // follow that state except when the platform player is in use,
                                // whose rate is not driven from here.
                                buttonAudio.setEnabled(true);
                                updateSpeedIcon(true);
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                LogHelper.logErrorSkipped(Boolean.valueOf(true), TAG, "onTouchEvent >> ACTION_DOWN");

                gestureLocked = false;
                isGestureActive = false;
                savedBrightness = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Screen brightness is stored at touch start; per the window attributes, -1 means
                // the system default.
                playbackRate = getWindow().getAttributes().screenBrightness;
                break;

            case MotionEvent.ACTION_MOVE:
                LogHelper.logErrorSkipped(Boolean.valueOf(true), TAG, "onTouchEvent >> ACTION_MOVE");
                break;
            case MotionEvent.ACTION_POINTER_UP:
                LogHelper.logErrorSkipped(Boolean.valueOf(true), TAG, "onTouchEvent >> ACTION_POINTER_UP");
                break;
        }

        // The event counts as consumed while a gesture is locked or active.
        return (gestureLocked) || (isGestureActive);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        LogHelper.logErrorSkipped(Boolean.valueOf(true), TAG, "onTrackballEvent");

        showOverlay2(0);
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        LogHelper.logErrorSkipped(Boolean.valueOf(true), TAG, "onUserLeaveHint()");

        isResumeOnStart = true;
        pauseOnLeave();
    }

    public class PhoneCallListener extends PhoneStateListener {
        ActivityVideoPlayer player;

        PhoneCallListener(ActivityVideoPlayer player) {
            this.player = player;
        }

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // Only a ringing call stops playback; the idle state does not restart it.
                    stopPlayback(false, false);
                    break;
            }
        }
    }

    // Handles messages sent from the favorite overlay
    private static class PlaybackMessageHandler extends Handler {
        protected ActivityVideoPlayer player;

        public PlaybackMessageHandler(ActivityVideoPlayer player) {
            this.player = player;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    player.startDelayedTask();
                    break;
                case 2:
                    // A 10 ms cooldown drops seek requests that arrive too close together; the
                    // seek offset is reset only when a seek is done.
                    if (player.tryAcquireCooldown(10L)) {
                        player.seekToPosition((Long) msg.obj);
                        player.applySeekOffset(0);
                    }
                    break;
                case 3:
                    // Case 3 has no break, which is harmless as it is the last case.
                    StarplayerApplication.hasUsageLog((Integer) msg.obj);
            }
            super.handleMessage(msg);
        }
    }

    @TargetApi(11)
    private class SystemUiController {
        private View.OnSystemUiVisibilityChangeListener listener = new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int flags) {
                // When neither the navigation bar nor the status bar is hidden and no flag is set,
                // the bars have come back: a locked screen shows the lock controls and a pause
                // icon, otherwise the full overlay.
                if ((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 && (flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    if (flags == 0) {
                        if (controlsLocked) {
                            showControls(true);
                            showPauseIconTemporarily();
                        } else {
                            controlsShowing = false;
                            showOverlay2(0);
                        }
                    }
                } else {
                    // When any bar is still hidden, only the controls are shown.
                    showControls(true);
                }
            }
        };

        public void attachListener() {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(listener);
        }
    }

    public void onSettingVideoChangeChromaMode(VideoSettingFragment fragment, int mode) {
        LogHelper.logErrorSkipped(Boolean.valueOf(true), TAG, "onSettingVideo_ChangeChromaMode >> " + mode);
        changeChromaMode(mode);
    }

    public void onSettingVideoChangeHWAccel(VideoSettingFragment fragment, int mode) {
        LogHelper.logErrorSkipped(Boolean.valueOf(true), TAG, "onSettingVideo_ChangeHWAccel >> " + mode);
        changeRendererMode(mode);
    }
}
