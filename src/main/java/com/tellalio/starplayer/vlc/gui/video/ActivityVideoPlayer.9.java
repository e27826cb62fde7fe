package com.tellalio.starplayer.vlc.gui.video;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;

import app.http.PipeController;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.tellalio.libaxis.IAxisVout;

import event.AppSettings;
import app.event.SessionController;

import app.data.ActionInfo;
import app.data.ContentInfo;
import data.PlayerSession;
import app.data.SessionInfo;

import app.device.DialogHelper;
import app.device.LogHelper;

import callback.DeviceCheckCallback;
import base.BaseActivity;
import util.TimeFormat;

public class ActivityVideoPlayer extends BaseActivity implements IAxisVout.Callback {

    public static String currentTitle;
    public static int currentIndex;
    public static List playlistItems;

    public static String mediaUrl;

    private static class EqualizerTimerTask extends TimerTask {

        private ActivityVideoPlayer player;

        public EqualizerTimerTask(ActivityVideoPlayer player) {
            this.player = player;
        }

        @Override
        public void run() {

            player.runOnUiThread(new EqualizerImageUpdater(player));
        }
    }

    private String audioUri = null;

    private VideoView videoView;

    // 안드로이드 기본 플레이어로 재생하기
    private android.media.MediaPlayer nativePlayer = null;
    private boolean useAndroidPlayer = false;
    boolean usingAndroidPlayer = false;

    private SurfaceView surfaceView;

    private int currentPosition = 0;

    private int aspectMode = 0;

    private int videoWidth;
    private int videoHeight;
    private int screenWidth;
    private int screenHeight;
    private int aspectNum;
    private int aspectDen;

    private int orientationMode;
    private int screenHeight2;

    private ImageButton buttonRewind;

    private Handler delayHandler;
    private Handler backHandler;

    private boolean controlsVisible;
    private boolean dragging;
    private boolean controlsShowing;

    // 재생 컨트롤 명령 연속 입력 방지
    private boolean actionCooldown = false;

    private FavoriteOverlayView favoriteOverlay = null;
    private PlayListOverlayView playListOverlay = null;
    private IndexListOverlayView indexListOverlay = null;

    private TextView watermarkText;
    private ImageView watermarkImage;

    private float maxPlaybackSpeed = 2f;

    private Timer progressTimer3 = null;

    private Timer abnormalUseTimer = null;
    private AlertDialog dialog;

    private boolean downloadMode = false;

    private boolean audioOnly = false;
    private Timer dismissTimer = null;
    private LinearLayout closeLayoutPortrait;

    boolean isSeekPausing;
    private boolean hasPendingSeek = false;

    private PipeController logCheckTask = null;

    private PlayerSession playerSession;
    private SessionController playlistStore;

    private final Handler uiHandler2;
    private final View.OnClickListener buttonClickListener;
    private final View.OnClickListener overlayClickListener;
    private final SurfaceHolder.Callback surfaceCallback;

    /**
     * Starts or stops a repeating check, first run after 5 minutes and then every 5 minutes, that
     * stops playback on a rooted device or when a capture app is found. Any earlier timer is
     * cancelled first, so only one ever runs.
     */
    private void setAbnormalUseCheck(boolean on) {

        if(on)
        {
            if (abnormalUseTimer != null) {
                abnormalUseTimer.cancel();
                abnormalUseTimer = null;
            }

            abnormalUseTimer = new Timer();
            abnormalUseTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The Timer thread cannot touch the player or views, so the check runs on the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "startAbnomalUseCheck");

                            if(checkRootedDevice()){
                                if (isPlaying()) {
                                    stopPlayback(true, true);
                                }
                                return;
                            }

                            if(checkScreenCaptureApp()) {
                                if (isPlaying()) {
                                    stopPlayback(true, true);
                                }
                                return;
                            }

                            ContentInfo content = StarplayerApplication.getContentInfo();
                            if (content != null)
                                return;

                            if (!checkHdmiConnected(content)) {
                                // When neither an HDMI nor a presentation display is found, a
                                // virtual-device check runs asynchronously. That path returns
                                // without stopping playback; the callback only shows an error.
                                if(!checkPresentationDisplay(ActivityVideoPlayer.this, content)) {

                                    LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "isRunningOnVirturalPC");
                                    StarplayerApplication.checkVirtualDevice(ActivityVideoPlayer.this, new DeviceCheckCallback() {
                                        @Override
                                        public void onResult(boolean isVirtualPC) {
                                            if (isVirtualPC) {
                                                showVirtualDeviceError();
                                            }
                                        }
                                    });

                                    return;
                                }
                            }

                            if(isPlaying()) {
                                stopPlayback(true, true);
                            }
                        }
                    });
                }
            }, 300000L, 300000L);
        }
        else
        {
            if(abnormalUseTimer != null)
            {
                abnormalUseTimer.cancel();
                abnormalUseTimer = null;
            }
        }
    }

    /**
     * Progress is refreshed only while controls are shown, the user is not dragging the seek bar,
     * and playback is running.
     */
    private boolean canShowProgress() {

        LogHelper.logErrorSkipped(true, "VideoPlayerActivity",
                "canShowProgress mDragging("+dragging+"), mShowing("+controlsShowing+"), isPlaying("+isPlaying()+")");

        return (!dragging && controlsShowing && isPlaying());
    }

    /**
     * Maps the current rotation to a locked orientation. Devices whose natural orientation is
     * landscape (rotation 0 with width > height) get the mapping shifted by one quarter turn.
     */
    private int getTargetOrientation() {

        int result;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        boolean standard =
                (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                        && height > width
                        || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                        && width > height;
        if (standard) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    LogHelper.logErrorSkipped(true, "VideoPlayerActivity",
                            "Unknown screen orientation. Defaulting to portrait.");
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    LogHelper.logErrorSkipped(true, "VideoPlayerActivity",
                            "Unknown screen orientation. Defaulting to landscape.");
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return result;
    }

    /**
     * Runs EqualizerImageUpdater on the UI thread every 500 ms. The null check keeps repeated
     * calls from stacking timers.
     */
    private void startUiTimer() {
        if (dismissTimer == null) {
            dismissTimer = new Timer();
            dismissTimer.schedule(new EqualizerTimerTask(this), 500, 500);
        }
    }

    /**
     * Modes 1, 2 and 6 have no icon here, so the button keeps its previous image.
     */
    private void updateRatioIcon() {

        switch (aspectMode) {
            case 0: {
                buttonRewind.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_ratio_normal);
                break;
            }
            case 3: {
                buttonRewind.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_ratio_full);
                break;
            }
            case 4: {
                buttonRewind.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_ratio_16_9);
                break;
            }
            case 5: {
                buttonRewind.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_ratio_4_3);
                break;
            }
            default:
                break;
        }
    }

    private long getCurrentPosition() {
        // usingAndroidPlayer selects a platform player: nativePlayer when useAndroidPlayer is set,
        // otherwise videoView. Everything else reads the libaxis time.
        return usingAndroidPlayer ? (useAndroidPlayer ? nativePlayer.getCurrentPosition() : videoView.getCurrentPosition()) : getLibAxisPlayer().getTime();
    }

    /**
     * Returns false while the seek bar is being dragged or a previous action is still within its
     * window. Otherwise it blocks further actions for ms milliseconds. The flag is only touched on
     * the UI thread.
     */
    private boolean tryAcquireCooldown(long ms) {
        if(dragging) return false;
        if(actionCooldown) return false;

        actionCooldown = true;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        actionCooldown = false;
                    }
                });
            }
        }, ms);

        return true;
    }

    private void changeChromaMode(int id) {
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "changeChromaMode id: " + id);

        var rgb32 = false;
        var rgb16 = false;
        var yuv = false;

        switch(id){
            case R.id.setting_item_play_use_rgb32_select:
                rgb32 = true;
                break;
            case R.id.setting_item_play_use_rgb16_select:
                rgb16 = true;
                break;
            case R.id.setting_item_play_use_yuv_select:
                yuv = true;
                break;
        }

        var previousRgb32 = AppSettings.getUseRgb32(StarplayerApplication.getAppContext());
        var previousRgb16 = AppSettings.getUseRgb16(StarplayerApplication.getAppContext());
        var previousYuv = AppSettings.getUseYuv(StarplayerApplication.getAppContext());

        // Stored flags are reduced to a single choice with priority rgb32, rgb16, yuv. If none is
        // set, rgb32 is assumed, so choosing rgb32 then asks nothing.
        if (previousRgb32)
        {
            previousRgb16 = false;
            previousYuv = false;
        }
        else if(previousRgb16)
        {
            previousRgb32 = false;
            previousYuv = false;
        }
        else if(previousYuv)
        {
            previousRgb32 = false;
            previousRgb16 = false;
        }
        else
        {
            // nothing stored: counts as rgb32
            previousRgb32 = true;
        }

        // The confirmation dialog is shown only when the chosen mode differs from the effective
        // stored one.
        if (previousRgb32 == rgb32 && previousRgb16 == rgb16 && previousYuv == yuv) {
            return;
        }

        DialogHelper.showAlertWithResources(this, false, 0, R.string.setting_msg_change_starplayer_chroma_mode, new ChromaOptionListener(this, id), false, null);
    }

    private String getDisplayTitle() {

        String title = audioUri;

        if(downloadMode) {
            title += "  |Download|";
        }

        return title;
    }

    /**
     * Auto-hide is cancelled while any list overlay is open. Otherwise any pending hide is
     * replaced by one that fires 5 s from now.
     */
    private void scheduleHideControls() {

        if (favoriteOverlay.getVisibility() == View.VISIBLE || playListOverlay.getVisibility() == View.VISIBLE || indexListOverlay.getVisibility() == View.VISIBLE) {
            uiHandler2.removeMessages(1);
            return;
        }

        Message msg = uiHandler2.obtainMessage(1);
        uiHandler2.removeMessages(1);
        uiHandler2.sendMessageDelayed(msg, 5000);
    }

    private void updatePlayerModeIcon() {

        ImageView modeView = (ImageView)findViewById(R.id.player_overlay_player_mode_image);
        if(usingAndroidPlayer) {
            modeView.setImageResource(R.drawable.player_overlay_player_mode_base);
        } else {

            // -1 is auto, 0 is software, and 1 and 2 share one hardware icon. Any other value
            // leaves the icon unchanged.
            int playerCode = AppSettings.getHardwareAcceleration(this);
            switch (playerCode) {
                case -1:
                    modeView.setImageResource(R.drawable.player_overlay_player_mode_auto);
                    break;
                case 0:
                    modeView.setImageResource(R.drawable.player_overlay_player_mode_sw);
                    break;
                case 1:
                case 2:
                    modeView.setImageResource(R.drawable.player_overlay_player_mode_hw1);
                    break;
            }
        }
    }

    private String getPlaybackUrl() {
        String url = mediaUrl;

        // Download mode plays the content's second URL when content info exists, and falls back to
        // mediaUrl otherwise.
        if(downloadMode) {
            ContentInfo contentInfo = StarplayerApplication.getContentInfo();
            if(contentInfo != null) {
                url = contentInfo.getUrl2();
            }
        }

        return url;
    }

    private void startPipeServer2(String url, String contentType, String filename) {

        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "startPipeServer(...)");

        Uri uri = Uri.parse(url);
        String host = uri.getHost();

        int port = uri.getPort();
        // Uri.getPort returns -1 when the URL has no explicit port, so 80 is used.
        if(port < 0) {
            port = 80;
        }

        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "Modified mediaUrl: " + url + ", domain: " + filename);

        // Only one PipeController runs at a time; the old one is stopped before a new one starts.
        if(logCheckTask != null)
            stopLogCheckTask();

        logCheckTask = new PipeController(host, port, contentType, filename, url);
        logCheckTask.start4();
    }

    private void updateOverlayMargins(Configuration newConfig) {

        int marginLeft, marginRight, marginTop, marginBottom;
        marginLeft = marginRight = marginTop = marginBottom = 0;

        if(newConfig == null) {
            newConfig = getResources().getConfiguration();
        }

        ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams)playListOverlay.getChildAt(0).getLayoutParams();
        marginLeft = params1.leftMargin;
        marginRight = params1.rightMargin;
        marginTop = params1.topMargin;
        marginBottom = params1.bottomMargin;

        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", String.format("current margin left(%d), right(%d), top(%d), bottom(%d)",
                marginLeft, marginRight, marginTop, marginBottom));

        // Only the right margin of the playlist panel changes: 200dp in landscape and 47dp
        // otherwise. The other margins keep their current values.
        int newMarginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 200 : 47, getResources().getDisplayMetrics());

        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", String.format("new margin left(%d), right(%d), top(%d), bottom(%d)",
                marginLeft, newMarginRight, marginTop, marginBottom));

        params1.setMargins(marginLeft, marginTop, newMarginRight, marginBottom);
        playListOverlay.getChildAt(0).setLayoutParams(params1);
    }

    /**
     * Returns 1 when the app width equals the real display width, meaning a navigation bar takes
     * height. Returns 2 when the heights match, meaning the bar takes width. Returns 0 when
     * neither matches.
     */
    private int getLayoutAxis() {

        Rect visibleFrame = new Rect();
        ViewGroup parentView = (ViewGroup) getWindow().getDecorView();
        parentView.getWindowVisibleDisplayFrame(visibleFrame);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;

        Point realDisplaySize = getRealDisplaySize();
        int realDisplayWidth = realDisplaySize.x;
        int realDisplayHeight = realDisplaySize.y;

        int layoutAxis = 0;

        if (widthPixels == realDisplayWidth) {
            layoutAxis = 1;
        } else if (heightPixels == realDisplayHeight) {
            layoutAxis = 2;
        }

        return layoutAxis;
    }

    private void startPlayerSessionCheck2() {

        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "startPlayerSessionCheck()");

        // Nothing happens without a non-empty token. With no region yet, a fresh connect is made;
        // otherwise only the playback info is refreshed.
        if (playerSession != null && playerSession.getToken() != null && playerSession.getToken().length() > 0) {
            if (playlistStore == null) {
                playlistStore = new SessionController(this, createMessageHandler2());
            }

            if (playerSession.getRegion() == null)
            {
                String token = playerSession.getToken();
                playlistStore.connect(token, playerSession.getDeviceId(), playerSession.getAppId(), getPlaybackUrl(), getDisplayTitle());
            } else {
                refreshPlaybackInfo(true);
            }
        }
    }

    private void changeRendererMode(int id) {
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "changeRendererMode id: " + id);

        // Any id other than the two listed compares as -1, the auto setting.
        int mode = -1;

        switch(id){
            case R.id.fragment_setting_item_play_use_sw_mode_select:
                mode = 0;
                break;
            case R.id.fragment_setting_item_play_use_hw_mode_1_select:
                mode = 2;
                break;
        }

        if (AppSettings.getHardwareAcceleration(this) == mode) {
            return;
        }

        DialogHelper.showAlertWithResources(this, false, 0, R.string.setting_msg_change_starplayer_renderer_mode, new DecodeModeListener(this, id), false, null);
    }

    /**
     * Outside download mode the whole process is killed after removing the task, so no state
     * survives. Download mode only finishes this activity.
     */
    private void exitPlayer() {

        if(!downloadMode) {
            moveTaskToBack(true);
            finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            finish();
        }
    }

    private void openPlayerSession(String uri) {
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "startPlayerSessionOpen()");

        // playlistStore must already exist, which only happens after startPlayerSessionCheck2 ran
        // with a valid token.
        playlistStore.requestTotalBytes(getPlaybackUrl(), getDisplayTitle(), uri);
    }

    private void changeSurfaceSize(boolean first) {
        int sw, sh;
        sw = sh = 0;

        int barHeight = 0;
        int barWidth = 0;

        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "changeSurfaceSize");

        boolean isNavigationBarShown = TimeFormat.isNavigationBarShown();
        if(isNavigationBarShown) {
            int naviBarHeight = TimeFormat.getNavigationBarHeight();
            int defaultAxis = getLayoutAxis();
            if (defaultAxis == 1) {
                barWidth = 0;
                barHeight = naviBarHeight;
            } else if (defaultAxis == 2) {
                barWidth = naviBarHeight;
                barHeight = 0;
            }
        } else {
            barHeight = 0;
            barWidth = 0;
        }

        sw = screenHeight2 + barWidth;
        sh = orientationMode + barHeight;

        if((getLibAxisPlayer().getAxisVout() != null))
            getLibAxisPlayer().getAxisVout().setWindowSize(sw, sh);

        // get screen size
        double dw = sw, dh = sh;

        // sw is screenHeight2 plus the side bar width and sh is orientationMode plus the bottom
        // bar height, so the bar area counts as drawable space; the same sizes go to the native
        // vout before any check below.
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", String.format("changeSurfaceSize >>> 1 sw:%d sh: %d", sw, sh));

        // swap the sides when they do not match the requested orientation
        if ((sw > sh && first) || (sw < sh && !first)) {
            dw = sh;
            dh = sw;
        }

        // sanity check
        if (dw * dh == 0 || videoWidth * videoHeight == 0) {
            LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "##### Invalid surface size #####");
            LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "dw: " + dw + ", dh: " + dh + ", mVideoWidth: " + videoWidth + ", mVideoHeight: " + videoHeight);
            return;
        }

        // compute aspect ratio
        double ar, dar, vw;
        int num = aspectNum;
        int den = aspectDen;

        // Equal num and den, including 0/0 when no sample aspect is set, mean square pixels. The
        // ratio is then screenHeight/screenWidth, and the division by den is never reached.
        if (den == num) {
            vw = screenHeight;
            ar = screenHeight / (double) screenWidth;
        } else {
            // Otherwise the width is stretched by num/den. For example, screenHeight=720, num=4,
            // den=3 gives vw=960, and with screenWidth=540 that gives ar about 1.78.
            vw = (double) screenHeight * num / den;
            ar = vw / screenWidth;
        }

        dar = dw / dh;

        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "changeSurfaceSize >> mCurrentSize:" + aspectMode + " >> dar:" + dar + " >> ar:" + ar);

        // fit the display size to the aspect mode
        switch (aspectMode) {
            case 0:
                LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "changeSurfaceSize >> SURFACE_BEST_FIT");
                // The VideoView path keeps the display width and derives the height from dar,
                // which leaves dh as it is and drops the fractional part.
                if (usingAndroidPlayer && !useAndroidPlayer) {
                    dh = (int) (dw / dar);
                } else if (dar < ar) {
                    dh = dw / ar;
                } else {
                    dw = dh * ar;
                }
                break;
            case 1: {
                dh = dw / ar;
                break;
            }
            case 2: {
                dw = dh * ar;
                break;
            }
            case 4: {
                // Fixed 16:9 box inside the display. For example, 1080x1920 has dar 0.5625 < 1.78,
                // so dh = 1080/1.78 = 607.5.
                if (dar < (16.0 / 9.0)) {
                    dh = dw / (16.0 / 9.0);
                } else {
                    dw = dh * (16.0 / 9.0);
                }
                break;
            }
            case 5: {
                if (dar < (4.0 / 3.0)) {
                    dh = dw / (4.0 / 3.0);
                } else {
                    dw = dh * (4.0 / 3.0);
                }
                break;
            }
            // This mode uses the video's own size, with vw as the width and screenWidth as the
            // height, whatever the display size.
            case 6: {
                dh = screenWidth;
                dw = vw;
                break;
            }
            default:
                break;
        }

        // set display size
        if (usingAndroidPlayer) {
            if (!useAndroidPlayer) {
                LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "changeSurfaceSize >>> 2 dw: " + dw + ", dh: " + dh);
                videoView.getHolder().setFixedSize((int) dw, (int) dh);
            } else {
                LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "changeSurfaceSize >>> 2 width: " + dw + ", height: " + dh);
            }
        }
        else {
            LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "changeSurfaceSize >>> 2 mVideoWidth: " + videoWidth + ", mVideoHeight: " + videoHeight);
        }

        // nativePlayer and the libaxis player both draw into surfaceView, and only the VideoView
        // path resizes videoView.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((usingAndroidPlayer) ? ((useAndroidPlayer) ? surfaceView.getLayoutParams() : videoView.getLayoutParams()) : surfaceView.getLayoutParams());
        if (usingAndroidPlayer) {
            lp.width = (int) (dw);
            lp.height = (int) (dh);
        } else {
            // On the libaxis path the view is scaled by the ratio of the full frame to the visible
            // area, so edge padding in the decoded frame falls outside the display box. ceil keeps
            // the view from ending up a pixel short.
            lp.width = (int) Math.ceil(videoWidth * dw / screenHeight);
            lp.height = (int) Math.ceil(videoHeight * dh / screenWidth);
        }

        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "changeSurfaceSize >>> 3 dw: " + dw + ", dh: " + dh);
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "changeSurfaceSize >>> 4 lp.width: " + lp.width + ", lp.height: " + lp.height);
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "changeSurfaceSize >>> 5 mVideoVisibleWidth: " + screenHeight + ", mVideoVisibleHeight: " + screenWidth);

        lp.gravity = Gravity.CENTER;
        lp.leftMargin = 0;
        lp.topMargin = 0;
        // When a navigation bar was added to sw/sh, the view is placed by explicit margins so it
        // stays centered in the enlarged area rather than in the parent.
        if(barHeight > 0 || barWidth > 0) {
            if (usingAndroidPlayer)
                lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            else
                lp.gravity = Gravity.TOP | Gravity.START;
            lp.topMargin = (sh - lp.height) / 2;
            lp.leftMargin = (sw - lp.width) / 2;
        }

        // Portrait full mode with a bottom bar is pinned to the top instead of using the margin
        // placement above.
        if (sh > sw && barHeight > 0 && aspectMode == 3) {
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }

        if (usingAndroidPlayer)
        {
            if(useAndroidPlayer) {
                surfaceView.setLayoutParams(lp);
                surfaceView.invalidate();
            } else {
                videoView.setLayoutParams(lp);
                videoView.invalidate();
            }
        }
        else
        {
            surfaceView.setLayoutParams(lp);
            surfaceView.invalidate();

            // watermark overlay
            SessionInfo sessionInfo = StarplayerApplication.getSessionInfo();
            if (sessionInfo == null)
                return;

            try
            {
                // Audio-only playback shows no watermark.
                if(audioOnly) {
                    return;
                }

                ActionInfo actionInfo;
                // Download mode builds its own action of type "download" for the current session
                // rather than using the stored action.
                if(downloadMode) {
                    actionInfo = new ActionInfo();
                    actionInfo.setActionType("download");
                    actionInfo.setSessionId(sessionInfo.getSessionId());
                } else {
                    actionInfo = StarplayerApplication.getActionInfo();
                }
                if(actionInfo == null)
                    return;

                ContentInfo contentInfo = StarplayerApplication.getContentInfo();
                if (contentInfo == null)
                    return;

                ActionInfo actionInfo2 = StarplayerApplication.getWatermarkAction(actionInfo, sessionInfo.getSessionToken(), contentInfo.getId2());
                if (actionInfo2 == null)
                    return;

                float textsize = 0;
                // An image path takes precedence over text, so only one of the two watermark views
                // is made visible here.
                if (actionInfo2.getImagePath() != null)
                {
                    LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "IMAGE Watermark");

                    watermarkImage.setVisibility(View.VISIBLE);

                    int gravity = watermarkAlignIndex(actionInfo2.getHorizontalAlign(), actionInfo2.getVerticalAlign());
                    showImageWaterMark(watermarkImage, lp, gravity, actionInfo2);
                }
                else if (actionInfo2.getText() != null) {
                    LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "TEXT Watermark");

                    if (actionInfo2.getTextSize() != null) {
                        // The size is a percent string such as "5%". With lp.height=1000 it gives
                        // 1000 * 0.05 * 0.6 = 30. A value that does not parse throws and is
                        // swallowed by the catch below.
                        String[] text = actionInfo2.getTextSize().split("%"); // % 기호 제거를 위함.
                        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "Real TextSize: " + text[0]);

                        textsize = (((float) lp.height) * (Float.parseFloat(text[0]) / 100f) * .6f);
                    } else {
                        textsize = 16.0f;
                    }

                    LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "TextSize: " + textsize);

                    watermarkText.setVisibility(View.VISIBLE);

                    int gravity = watermarkAlignIndex(actionInfo2.getHorizontalAlign(), actionInfo2.getVerticalAlign());
                    showTextWaterMark(watermarkText, lp, gravity, actionInfo2.getTextColor(), textsize, actionInfo2.getText());
                }
            } catch (Exception ex) {
            }
        }
    }
}
