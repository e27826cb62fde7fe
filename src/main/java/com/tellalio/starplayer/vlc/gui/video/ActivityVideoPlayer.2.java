package com.tellalio.starplayer.vlc.gui.video;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import app.base.BaseActivity;
import app.data.ProgressMarker;
import app.device.DialogHelper;
import app.device.LogHelper;
import app.device.RemoteConstants;
import app.event.AppEventParser;
import app.util.TimeFormat;
import com.tellalio.starplayer.R;
import kr.co.tellalio.libaxis.IAxisVout;

/**
 * Player Activity
 */
public class ActivityVideoPlayer extends BaseActivity implements IAxisVout.Callback {
    private static ArrayList<ProgressMarker> markerList;

    private VideoView videoView;

    private View rootView;

    private ImageView lockIcon;

    private boolean dragging;

    private ImageView batteryIcon;

    androidx.fragment.app.i_2 fragmentManager;

    FragmentSettingDialog settingDialog;

    private SurfaceView surfaceView;

    private Surface currentSurface = null;

    private android.media.MediaPlayer nativePlayer = null;

    /**
     * use android default player
     * Note : VideoView
     */
    private boolean useAndroidPlayer = false;

    boolean usingAndroidPlayer = false;

    private int aspectMode = 0;

    private boolean controlsLocked = false;

    private boolean actionCooldown = false;

    private FavoriteOverlayView favoriteOverlay = null;
    private PlayListOverlayView playListOverlay = null;
    private IndexListOverlayView indexListOverlay = null;

    /**
     * -1000 marks no recorded resume or pause. The range listener resets both to this value.
     */
    private long lastResumeTime = -1000L;
    private long lastPauseTime = -1000L;

    private float playbackSpeed = 1.0F;

    private float maxPlaybackSpeed = 2.0F;

    private Timer idleTimer = null;

    private long lastTickMs = 0L;

    private int lastIndex = -1;

    /**
     * The timeout value is in the same units the overlay timers use.
     */
    private long controlsTimeout = 600L;

    private Timer watchDogTimer = null;

    boolean seenPlayList = false;

    private boolean isResumeOnStart = false;

    private boolean backPressedRequested = false;

    // message data keys
    public final String favorIndexKey = "idxFavorDb";
    public final String thumbPathKey = "thumbPath";
    public final String positionKey = "position";

    // message codes for uiHandler
    public final int msgShowProgress = 101;

    public final int msgAddFavorite = 202;

    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only msgShowProgress and msgAddFavorite are handled. Any other code just reaches
            // super.handleMessage.
            switch (msg.what) {
                case msgShowProgress:
                    showProgressDialog();
                    break;
                case msgAddFavorite: {
                    int keyFrame;
                    String thumbPath;
                    long targetMs;

                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        // These keys repeat the values of favorIndexKey, thumbPathKey and
                        // positionKey as literals, so a renamed constant must also be changed
                        // here.
                        keyFrame = bundle.getInt("idxFavorDb");
                        thumbPath = bundle.getString("thumbPath");
                        targetMs = bundle.getLong("position");

                        favoriteOverlay.addItem(keyFrame, thumbPath, targetMs);
                    }
                    // Runs even when the message carries no bundle, so the progress dialog opened
                    // for msgShowProgress still closes.
                    closeProgressDialog();
                }
                break;
            }
        }
    };

    private long lastPosition2 = -1L;

    private boolean isWindowFocused = false;

    private String currentPath = null;

    // shows the battery level icon in 5% steps
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "mBatteryReceiver >>> onReceive");

            // A missing "level" extra reads as 0 and shows the empty battery icon.
            int rawlevel = intent.getIntExtra("level", 0);
            if (rawlevel >= 105)
                return;
            // Levels of 105 or more return early, leaving the icon unchanged. Other values pick
            // the icon for the 5-wide band they fall in, so 0..4 shows the 0 icon, 37 shows the 35
            // icon, and 100..104 all show the 100 icon.
            if (rawlevel < 5)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_0);
            else if (rawlevel < 10)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_5);
            else if (rawlevel < 15)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_10);
            else if (rawlevel < 20)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_15);
            else if (rawlevel < 25)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_20);
            else if (rawlevel < 30)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_25);
            else if (rawlevel < 35)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_30);
            else if (rawlevel < 40)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_35);
            else if (rawlevel < 45)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_40);
            else if (rawlevel < 50)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_45);
            else if (rawlevel < 55)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_50);
            else if (rawlevel < 60)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_55);
            else if (rawlevel < 65)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_60);
            else if (rawlevel < 70)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_65);
            else if (rawlevel < 75)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_70);
            else if (rawlevel < 80)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_75);
            else if (rawlevel < 85)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_80);
            else if (rawlevel < 90)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_85);
            else if (rawlevel < 95)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_90);
            else if (rawlevel < 100)
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_95);
            else
                batteryIcon.setImageResource(R.drawable.stat_sys_battery_100);

        }

    }; //mBatteryReceiver

    private final BroadcastReceiver wifiDirectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "mWiFiDirectReceiver >>> onReceive");
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                // Enabled Wi-Fi Direct shows a non-cancellable alert that closes the player when
                // confirmed. Other states are only logged.
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    // Wifi Direct is enabled
                    LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "mWiFiDirectReceiver TRUE: " + state);
                    DialogHelper.showAlert(context, true, getString(R.string.msg_title_err_device_output)
                            , "WiFi Direct를 지원하지않습니다. 프로그램을 종료합니다. "
                            , new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    finish();
                                }
                            }, false, null);
                } else {
                    LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "mWiFiDirectReceiver FALSE: " + state);
                }
            }
        }
    };

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getActiveNetworkInfo();
            if (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI) {
                LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "WifiReceiver >> Have Wifi Connection");
                lockIcon.setImageResource(R.drawable.playview_wifi_on);
                lockIcon.setVisibility(View.VISIBLE);
            } else {
                LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "WifiReceiver >> Don't have Wifi Connection");
                lockIcon.setVisibility(View.INVISIBLE);
            }

            // In PMP mode, any connectivity change stops playback that has started.
            if (checkPmpMode() && isPlaybackStarted()) {
                stopPlayback(true, true);
            }
        }
    };

    private BroadcastReceiver configurationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen size is recalculated on every configuration broadcast.
            calcScreenSize(true);
        }
    };

    private BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The second isPlaying branch cannot be reached after the first, so a toggle either
            // pauses or calls playMedia.
            if (action.equalsIgnoreCase(RemoteConstants.actionPlayPause)) {
                if (ActivityVideoPlayer.getLibAxisPlayer().isPlaying()) {
                    stopPlayback(false, false);
                } else if (ActivityVideoPlayer.getLibAxisPlayer().isPlaying()) {
                    return;
                } else {
                    playMedia();
                }
            } else if (action.equalsIgnoreCase(RemoteConstants.actionPause)) {
                stopPlayback(false, false);
            } else if (action.equalsIgnoreCase(RemoteConstants.actionPlay)) {
                playMedia();
            }
        }
    };

    private int retryCount = 0;

    private final Handler uiHandler2 = new VideoPlayerHandler(this);

    private final RangeSeekBar.OnRangeChangeListener rangeChangeListener = new RangeSeekBar.OnRangeChangeListener() {
        @Override
        public void onRangeValuesChanging(RangeSeekBar rangeSeekBar, int minValue, int maxValue, boolean left) {

            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "OnRangeSeekBarRangeChangeListener >>> onRangeSeekbarRangeValuesChanging min : " + minValue + "  max : " + maxValue);

            // Setting both marks back to -1000 clears the resume and pause times while a range
            // thumb is dragged.
            lastResumeTime = lastPauseTime = -1000L;

            // The left thumb reports its minimum and the right thumb its maximum, and that value
            // is shown as the time.
            long position = left ? minValue : maxValue;

            showInfo2(TimeFormat.formatTime(position));

            // Shows the formatted time for 1000 ms, and each drag step shows it again.
            hideInfo2(1000);
        }

        @Override
        public void onRangeValuesChanged(RangeSeekBar rangeSeekBar, int minValue, int maxValue, boolean left) {

            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "OnRangeSeekBarRangeChangeListener >>> onRangeSeekBarRangeValuesChanged min : " + minValue + "  max : " + maxValue);

            restartRangeTimer(minValue, maxValue);
        }
    };

    private final RangeSeekBar.OnSeekListener rangeSeekListener = new RangeSeekBar.OnSeekListener() {

        @Override
        public void onStartTrackingTouch(RangeSeekBar seekBar) {
            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "OnRangeSeekBarChangeListener >>> onStartTrackingTouch");
            dragging = true;
            // Cancels pending message 2 so it cannot run during a drag. On release it is posted
            // again after 1000 ms.
            uiHandler2.removeMessages(2);
        }

        @Override
        public void onStopTrackingTouch(RangeSeekBar seekBar) {
            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "OnRangeSeekBarChangeListener >>> onStopTrackingTouch");
            dragging = false;
            uiHandler2.sendEmptyMessageDelayed(2, 1000L);
        }

        @Override
        public void onProgressChangedFromUser(RangeSeekBar seekBar, int tick) {
            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "OnRangeSeekBarChangeListener >>> onProgressChangedFromUser: " + tick);

            // Raised again here in case progress arrives without a prior onStartTrackingTouch.
            // Speed buttons ignore clicks while this is set.
            dragging = true;

            // In play-list mode the seek bar tick is relative, so lastIndex is added to it. For
            // example, tick 3 with lastIndex 10 seeks to 13.
            if (isPlayListMode()) {
                tick += lastIndex;
            }

            seekToPosition(tick);

            updateSeekInfo(tick);
        }
    };

    private final View.OnClickListener sizeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "mBtnSizeListener >>> onClick");

            // cycles the aspect mode 0 -> 3 -> 4 -> 5 -> 0
            if (aspectMode == 0) {
                aspectMode = 3;
            } else if (aspectMode == 3) {
                aspectMode = 4;
            } else if (aspectMode == 4) {
                aspectMode = 5;
            } else {
                aspectMode = 0;
            }

            changeSurfaceSize(isPortrait());
            updateRatioIcon();

            showOverlay2(0);
        }
    };

    private final View.OnClickListener pauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleOverlay(true);
        }
    };

    private final View.OnClickListener lockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideOverlay(true);

            controlsLocked = true;

            showPauseIconTemporarily();
        }
    };

    private final View.OnClickListener playListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (playListOverlay.getVisibility() == View.VISIBLE) {
                togglePlayList(false);
                showOverlay2(0);
            } else {
                togglePlayList(true);
                // Removes message 1 while the list is open, so a delayed message 1 does not act on
                // the overlay. Closing it calls showOverlay2(0) instead.
                uiHandler2.removeMessages(1);
            }
        }
    };

    private final View.OnClickListener indexListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (indexListOverlay.getVisibility() == View.VISIBLE) {
                toggleIndexList(false);
                showOverlay2(0);
            } else {
                toggleIndexList(true);
                uiHandler2.removeMessages(1);
            }
        }
    };

    private final View.OnClickListener speedUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Speed changes are refused at the limit, during a seek drag, or while idleTimer
            // exists. Otherwise actionCooldown is set before the rate changes.
            if (playbackSpeed >= maxPlaybackSpeed) {
                return;
            }

            if (dragging) return;

            if (idleTimer != null) return;

            // lastRefreshMs of 0 means no refresh has been recorded, so watch time is only updated
            // after one has.
            if (lastRefreshMs != 0L) {
                updateWatchTime(false);
            }

            actionCooldown = true;

            increasePlaybackRate();
        }
    };

    private final View.OnClickListener speedDownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 0.6 is the lower bound. At or below it the click does nothing.
            if (playbackSpeed <= 0.6f) return;

            if (dragging) return;

            if (idleTimer != null) return;

            if (lastRefreshMs != 0L) {
                updateWatchTime(false);
            }

            actionCooldown = true;

            decreasePlaybackRate();
        }
    };

    private final View.OnClickListener speedResetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Exact float comparison works because 1.0 is representable exactly. Any other speed
            // value allows a reset.
            if (playbackSpeed == 1.0f) return;

            if (dragging) return;

            if (idleTimer != null) return;

            actionCooldown = true;

            resetPlaybackRate();
        }
    };

    private long lastRefreshMs = 0L;

    private long limitResetMs = 0L;

    private final View.OnClickListener bookmarkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateControlsEnabled();
        }
    };

    private final View.OnClickListener prevFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            moveFavorite(false);
        }
    };

    private final View.OnClickListener nextFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            moveFavorite(true);
        }
    };

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set before playback stops so that backHandler later calls onBackPressed once and
            // then clears the flag.
            backPressedRequested = true;
            prepareExit();
            stopPlayback(true, true);
        }
    };

    private final View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (favoriteOverlay.getVisibility() == View.VISIBLE) {
                // Edit mode is reset before the overlay hides, so it does not carry over when the
                // overlay is shown again.
                favoriteOverlay.resetEditMode();
                toggleBookmarkOverlay(false);
                showOverlay2(0);
            } else {
                toggleBookmarkOverlay(true);
                uiHandler2.removeMessages(1);
            }
        }
    };

    private final View.OnClickListener settingsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            refreshConfiguration();

            settingDialog.v1(fragmentManager, "FragmentSettingDialog");
        }
    };

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "mSurfaceCallback >>> surfaceChanged");

            // The platform MediaPlayer gets the holder only when both flags are set. In every
            // other case the surface goes to the libaxis video output.
            if (usingAndroidPlayer && useAndroidPlayer) {
                nativePlayer.setDisplay(holder);

            } else {
                // With no libaxis player the surface change is ignored, and currentSurface stays
                // unchanged.
                if (ActivityVideoPlayer.getLibAxisPlayer() == null)
                    return;
                Surface surface = holder.getSurface();

                // Attaching runs only when a new Surface object arrives, so size-only changes on
                // the same surface do not add the callback twice or reload media.
                if (currentSurface != surface) {
                    currentSurface = surface;

                    IAxisVout vout = ActivityVideoPlayer.getLibAxisPlayer().getAxisVout();
                    // Views are attached only when they are not already attached, so attachViews
                    // is not called twice.
                    if (!vout.areViewsAttached()) {
                        vout.setVideoView(surfaceView);
                        vout.attachViews();
                    }

                    vout.addCallback(ActivityVideoPlayer.this);

                    // Media loads here only when resuming on start, because that needs a surface
                    // first.
                    if (isResumeOnStart) {
                        loadMedia();
                    }
                }
            }
        }


        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "mSurfaceCallback >>> surfaceCreated");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "mSurfaceCallback >>> surfaceDestroyed");

            if (ActivityVideoPlayer.getLibAxisPlayer() != null) {
                // currentSurface is cleared so the next surfaceChanged treats its surface as new
                // and attaches the views again.
                currentSurface = null;
                ActivityVideoPlayer.getLibAxisPlayer().getAxisVout().detachViews();
            }

            ActivityVideoPlayer.checkFileEncryption();
        }

    };

    boolean controlsVisible = false;

    private AlertDialog alertDialog = null;

    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {

                final ActivityVideoPlayer activity = ActivityVideoPlayer.this;

                // ActivityVideoPlayer.this is never null, so only the videoView check has any
                // effect. The event is dropped before views exist.
                if (activity == null || activity.videoView == null) {
                    return;
                }

                // msg.obj must be a List of AppEvent for what 0. Only the first event is read.
                List<AppEventParser.AppEvent> appEvents = (List<AppEventParser.AppEvent>) msg.obj;

                if (appEvents.size() > 0 && appEvents.get(0) != null) {
                    int errCode = appEvents.get(0).getErrorCode2();

                    // Code 1 stops whichever player is active, then stops the play timer and
                    // keep-alive check, and then closes. Without a message it finishes at once.
                    // With a message it finishes when the alert is confirmed.
                    if (errCode == 1) { // stop and close
                        if (activity.isPlaybackStarted()) {
                            if (activity.usingAndroidPlayer) {
                                if (activity.useAndroidPlayer)
                                    activity.nativePlayer.stop();
                                else
                                    activity.videoView.stopPlayback();
                            } else {
                                ActivityVideoPlayer.getLibAxisPlayer().stop();
                            }
                            activity.startPlayTimer(false, true, false);
                            activity.stopKeepAliveLogCheck();
                        }

                        String msgAlert = appEvents.get(0).getMessage();
                        if (msgAlert == null) {
                            activity.finish();
                        } else {
                            alertDialog = DialogHelper.createAlertDialog(activity, true, null, msgAlert, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    activity.finish();
                                }
                            }, false, null);
                        }
                    } else if (errCode == 11) {
                        String msgAlert = appEvents.get(0).getMessage();
                        if (msgAlert != null) {
                            alertDialog = DialogHelper.createAlertDialog(activity, true, null, msgAlert, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    dialog.dismiss();
                                }
                            }, false, null);
                        }
                    }
                }
            }

            super.handleMessage(msg);
        }
    };

    private Handler backHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Acts only after the back button set the flag, so a stray message does not trigger
            // back handling.
            if (backPressedRequested) {
                onBackPressed();
                backPressedRequested = false;
            }
        }
    };

    private boolean stateSaved = false;

    boolean stateRestored = false;

}
