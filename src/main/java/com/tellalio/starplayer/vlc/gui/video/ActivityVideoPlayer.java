package com.tellalio.starplayer.vlc.gui.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.fragment.app.FragmentManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import com.tellalio.starplayer.StarplayerApplication;
import app.http.PipeController;
import kr.co.tellalio.libaxis.IAxisVout;
import kr.co.tellalio.libaxis.Media;
import kr.co.tellalio.libaxis.MediaPlayer;
import app.data.ProgressMarker;
import app.data.ProgressRange;
import app.device.DialogHelper;
import app.device.LogHelper;
import app.device.RemoteConstants;
import app.event.AppEventParser;
import util.TimeFormat;
import com.tellalio.starplayer.R;
import com.tellalio.starplayer.ActivityLoadManager;
import base.BaseActivity;
import app.contents.ContentsDatabase;
import app.data.ContentInfo;
import app.data.SessionInfo;
import app.event.AppEventCtrl;
import app.event.AppSettings;
import app.event.SessionController;
import app.device2.LibAxisHolder;
import kr.co.tellalio.libaxis.LibAxis;
import tracker.PlayTimeTracker;
import com.tellalio.starplayer.ActivitySiteList;
import com.tellalio.starplayer.libvlc.util.AndroidUtil;
import app.contents.LicenseDatabase;
import app.data.ActionInfo;
import app.device2.DeviceUtils;
import app.crypto.DrmChecker;
import app.crypto.Md5Hash;
import kr.co.tellalio.libaxis.util.AxisUtil;
import server.LocalWebServer;
import wseemann.media.FFmpegMediaMetadataRetriever;
import app.contents.MissedAppEventDb;
import app.data.IndexEntry;
import callback.DeviceCheckCallback;
import com.tellalio.starplayer.ActivityLectureList;
import com.tellalio.starplayer.vlc.gui.video.colorpicker.ColorPickerView;
import app.index.GeneralSettings;
import app.index.InfoSettings;
import app.index.SubtitleSettings;
import app.index.VideoSettingFragment;
import app.compat.ContextHelper;
import player.MediaHelper;
import util.WeakHandler;

/**
 * Player Activity
 *
 * Video player screen; playback runs on the AxisPlayer surface or, when usingAndroidPlayer is set,
 * on nativePlayer or videoView depending on useAndroidPlayer.
 */
public class ActivityVideoPlayer extends BaseActivity implements IAxisVout.Callback {

    /**
     * These statics outlive any one activity instance. The playlist, index, URL and subtitle lists
     * carry over when the activity is recreated, and they stay in memory until they are
     * overwritten.
     */
    private static boolean isRestarted;
    private static boolean isFirstLaunch = true;
    public static ArrayList<Map<String, Object>> playlistItems;
    private static ArrayList<ProgressMarker> smiSubtitles;
    private static ArrayList<ProgressRange> srtSubtitles;
    private ImageButton rewindButton;
    private MediaSessionCompat mediaSession;
    private ImageButton listForwardButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton lockButton;
    private ImageButton settingButton;
    private ImageButton speedUpButton;
    private ImageButton subtitleButton;
    private ImageView wifiIcon;
    private ImageButton speedButton;
    private ImageButton bookmarkButton;
    private ImageButton abLoopButton;
    private ImageButton indexListButton;
    PhoneCallListener callStateListener;
    private ImageButton listButton;
    private GestureDetector gestureDetector;
    private LinearLayout controlBar;
    private View headerView;
    private View footerView;
    private ImageView volumeIcon;
    private boolean isVolumeGesture;
    private TextView volumeText;
    private int videoVisibleHeight;
    private View brightnessPanel;
    private int videoVisibleWidth;
    private ImageView brightnessIcon;
    private int touchAction;
    private TextView brightnessText;
    private int maxVolume;
    private ImageView unlockIcon;
    private int startVolume;
    private RelativeLayout playRateControls;
    private int touchMode;
    private RelativeLayout etcControls;
    private AudioManager audioManager;
    private LinearLayout upperLayout;
    private float touchStartY;
    private LinearLayout lowerLayout;
    private boolean isTouching;
    private boolean isBrightnessGesture;
    private int screenOrientation;
    private boolean isFullScreen;
    private TextView volumeLabel;
    private TextView durationLabel;
    private TextView titleLabel;
    private Object[] trackDescriptions;
    private ImageView thumbnailView;
    private TextView infoText;
    private boolean isAudioOnly;
    private TextView speedLabel;
    private TextView subtitleLabel;
    private LinearLayout subtitleLayout;
    private TextView resolutionLabel;
    private ImageView centerIcon;
    private TextView centerText;
    private SurfaceHolder surfaceHolder;
    private ImageButton playPauseButton;
    private FrameLayout overlayContainer;
    private PowerManager.WakeLock wakeLock = null;
    private Surface currentSurface = null;
    private String mediaPath = null;
    private boolean isNetworkStream = false;
    private boolean isLiveStream = false;
    private String subtitlePath = null;
    private boolean subtitleLoaded = false;
    private boolean subtitleEnabled = false;
    private String startPath = null;
    private boolean hasStartedPlaying = false;
    private boolean isPrepared = false;
    private int savedTrackCount = 0;
    private int aspectMode = 0;
    private Timer hideTimer = null;
    private View lastClickedView = null;
    /**
     * Seek step in milliseconds.
     * This is the default seek step, 30000 ms, which is 30 s per press.
     */
    private long seekStepMs = 30000L;
    private boolean isScreenLocked = false;
    private FavoriteOverlayView favoriteOverlay = null;
    private PlayListOverlayView playListOverlay = null;
    private IndexListOverlayView indexListOverlay = null;
    private ProgressBar progressBar = null;
    private boolean isSpeedChanged = false;
    private float initialBrightness = 0.0F;
    private boolean isFirstBrightness = true;
    private Timer volumeTimer = null;
    private Timer brightnessTimer = null;
    /**
     * The start value of -1000 makes the first rewind or forward click count as far apart from any
     * earlier one.
     */
    private long lastForwardClick = -1000L;
    private long lastRewindClick = -1000L;
    private Timer forwardTimer = null;
    private Timer rewindTimer = null;
    private boolean isFastForwarding = false;
    private boolean isRewinding = false;
    private float playbackSpeed = 1.0F;
    private float fastForwardSpeed = 2.0F;
    private Timer speedTimer = null;
    private Timer sleepTimer = null;
    private boolean isRepeatEnabled = false;
    private long startTime = 0L;
    private long seekTarget = -1L;
    private long currentTime = 0L;
    private long pausedTime = 0L;
    private long resumeTime = 0L;
    private long lastSeekTime = 0L;
    private long seekStartTime = 0L;
    private long playStartTime = 0L;
    private long playEndTime = 0L;
    private long totalPlayTime = 0L;
    private long lastUpdateTime = 0L;
    private long abStartTime = 0L;
    private long abEndTime = 0L;
    private long bookmarkTime = 0L;
    private long lastTouchTime = 0L;
    private long lastTapTime = 0L;
    private long lastKeyTime = 0L;
    private long savedPosition = 0L;
    private long resumePosition = 0L;
    private Timer abRepeatTimer = null;
    private Timer playTimeTimer = null;
    private int seekCount = 0;
    private boolean encryptionCheckPending = false;
    private Timer seekTimer = null;
    private boolean isAbRepeat = false;
    private Timer bufferingTimer = null;
    private int selectedAudioTrack = -1;
    private int selectedSubtitleTrack = -1;
    private String subtitleCharset = null;
    private boolean isDoubleTap = false;
    private long doubleTapTimeout = 600L;
    /**
     * This is half the double-tap window: 600 / 2 = 300 ms.
     */
    private long halfDoubleTapTimeout = 600L / 2L;
    private long lastDoubleTapTime = 0L;
    private boolean isBuffering = false;
    private Timer pipTimer = null;
    boolean isFinishing = false;
    private boolean isPipMode = false;
    private boolean pauseOnStart = false;
    public boolean finishing = false;
    private boolean isHdmiConnected = false;
    private boolean isHeadsetPlugged = false;
    private boolean isBluetoothConnected = false;
    boolean isInBackground = false;
    /**
     * The switch cases are libaxis MediaPlayer.Event type codes. Each case after 258 keeps the
     * screen awake only while playback is actually moving.
     */
    private MediaPlayer.EventListener mediaPlayerListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case 258:
                    ActivityVideoPlayer.this.onPlaybackIdle();
                    break;
                case 259:
                    // The buffering overlay is hidden and the screen kept on only while it plays
                    // and the buffer reports exactly 100 percent. Any partial value releases the
                    // wake lock.
                    if (ActivityVideoPlayer.this.isPlayingNow() && event.getBuffering() == 100.0F) {
                        ActivityVideoPlayer.this.showBufferingStatus(false);
                        ActivityVideoPlayer.this.acquireWakeLock();
                    } else {
                        ActivityVideoPlayer.this.releaseWakeLock();
                    }
                    // This branch reads isBuffering and has no other effect.
                    if (ActivityVideoPlayer.getLibAxisPlayer().isPlaying()) {
                        boolean buffering = ActivityVideoPlayer.this.isBuffering;
                    }
                    break;
                case 260:
                    {
                        ActivityVideoPlayer.this.acquireWakeLock();
                        // The first start resets retryCount, so later errors begin retrying from
                        // zero.
                        ActivityVideoPlayer.this.hasStartedPlaying = true;
                        ActivityVideoPlayer.this.retryCount = 0;
                        // When a start arrives with pauseOnStart set, it pauses at once and skips
                        // onPlayStarted.
                        if (ActivityVideoPlayer.this.pauseOnStart) {
                            ActivityVideoPlayer.this.pausePlayback();
                            break;
                        }
                        ActivityVideoPlayer.this.onPlayStarted();
                        break;
                    }
                case 261:
                    ActivityVideoPlayer.this.releaseWakeLock();
                    ActivityVideoPlayer.this.showBufferingStatus(false);
                    break;
                case 262:
                    ActivityVideoPlayer.this.releaseWakeLock();
                    ActivityVideoPlayer.fileEncryptionCheck();
                    break;
                case 265:
                    ActivityVideoPlayer.this.releaseWakeLock();
                    ActivityVideoPlayer.this.checkEndReached();
                    break;
                case 266:
                    // A pending encryption check is scheduled before endAbnormal tears playback
                    // down.
                    if (ActivityVideoPlayer.this.encryptionCheckPending) {
                        ActivityVideoPlayer.this.scheduleEncryption();
                    }
                    ActivityVideoPlayer.this.endAbnormal();
                    break;
                case 267:
                    // On the first time change after a restart request, the play timer is started
                    // once and the flag is cleared, so later ticks do not restart it.
                    if (ActivityVideoPlayer.this.restartPending) {
                        ActivityVideoPlayer.this.restartPending = false;
                        ActivityVideoPlayer.this.startPlayTimer(true, false, true);
                    }
                    ActivityVideoPlayer.this.onMediaPlayerTimeChanged();
                    break;
                case 269:
                    // The length is read lazily from the player. It can stay 0 for streams or live
                    // sources, and then repeat state is not updated.
                    if (ActivityVideoPlayer.this.durationMs == 0L) {
                        ActivityVideoPlayer.this.durationMs = ActivityVideoPlayer.getLibAxisPlayer().getLength();
                    }
                    if (ActivityVideoPlayer.this.durationMs > 0L) {
                        ActivityVideoPlayer.this.updateRepeatState();
                    }
                    ActivityVideoPlayer.this.applyPlaybackState();
                    break;
                default:
                    break;
            }
            // The pause or play overlay is refreshed after every event, including the unhandled
            // ones.
            ActivityVideoPlayer.this.refreshPausePlayOverlay();
        }
    };
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy)
        {
            app.device.LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "onServiceConnected");
            // The Bluetooth-connected flag is set if any device is connected on this profile.
            if (proxy.getConnectedDevices().size() > 0) {
                StarplayerApplication.setBluetoothConnected(true);
            }

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The proxy is closed right away, because it is only needed for this one
            // connected-devices check.
            adapter.closeProfileProxy(profile, proxy);
        }

        @Override
        public void onServiceDisconnected(int profile)
        {
            app.device.LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "onServiceDisconnected");
            // The Bluetooth-connected flag is cleared when the profile service goes away, whatever it was
            // before.
            StarplayerApplication.setBluetoothConnected(false);
        }
    };
    private SystemUiController systemUiController = null;
    public String defaultAspectMode;
    public String defaultScaleMode;
    public String defaultTitle;
    public int minSeekStep;
    public int maxSeekStep;
    private Handler handler;
    private long lastBackPressTime;
    private boolean isLoaded;
    private BroadcastReceiver headsetReceiver;
    private BroadcastReceiver screenReceiver;
    private BroadcastReceiver networkReceiver;
    private BroadcastReceiver phoneReceiver;
    private long clickInterval;
    boolean isDialogShowing;
    private AlertDialog dialog;
    private Handler hideHandler;
    private Handler seekHandler;
    private boolean restartPending;
    boolean isActivityResumed;
    private static ArrayList<ProgressMarker> markerList;

    private View rootView;

    private ImageView batteryIcon;


    /**
     * use android default player
     * Note : VideoView
     */
    private boolean useAndroidPlayer = false;

    private boolean controlsLocked = false;

    /**
     * -1000 marks no A-B loop end. The range listener resets both to this value.
     */
    private long abLoopEndMs = -1000L;

    private float maxPlaybackSpeed = 2.0F;

    private Timer keySeekTimer = null;

    private long lastTickMs = 0L;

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

    private long pendingPosition = -1L;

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
                wifiIcon.setImageResource(R.drawable.playview_wifi_on);
                wifiIcon.setVisibility(View.VISIBLE);
            } else {
                LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "WifiReceiver >> Don't have Wifi Connection");
                wifiIcon.setVisibility(View.INVISIBLE);
            }

            // In PMP mode, any connectivity change stops playback that has started.
            if (checkPmpMode() && isPlayingNow()) {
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
            } else if (action.equalsIgnoreCase(RemoteConstants.actionForward)) {
                // As the media next and previous keys do (handleKeyUp).
                seekByKey(true);
            } else if (action.equalsIgnoreCase(RemoteConstants.actionBackward)) {
                seekByKey(false);
            }
        }
    };

    private final Handler videoHandler = new VideoPlayerHandler(this);

    private final RangeSeekBar.RangeChangeListener rangeChangeListener = new RangeSeekBar.RangeChangeListener() {
        @Override
        public void onValuesChanging(RangeSeekBar rangeSeekBar, int minValue, int maxValue, boolean left) {

            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "OnRangeSeekBarRangeChangeListener >>> onRangeSeekbarRangeValuesChanging min : " + minValue + "  max : " + maxValue);

            // Setting both marks back to -1000 clears the A-B loop bounds while a range thumb is
            // dragged.
            abLoopEndMs = abLoopStartMs = -1000L;

            // The left thumb reports its minimum and the right thumb its maximum, and that value
            // is shown as the time.
            long position = left ? minValue : maxValue;

            showInfo(TimeFormat.formatDuration(position));

            // Shows the formatted time for 1000 ms, and each drag step shows it again.
            hideInfo(1000);
        }

        @Override
        public void onValuesChanged(RangeSeekBar rangeSeekBar, int minValue, int maxValue, boolean left) {

            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "OnRangeSeekBarRangeChangeListener >>> onRangeSeekBarRangeValuesChanged min : " + minValue + "  max : " + maxValue);

            restartRangeTimer(minValue, maxValue);
        }
    };

    private final RangeSeekBar.ChangeListener rangeSeekListener = new RangeSeekBar.ChangeListener() {

        @Override
        public void onStartTrackingTouch(RangeSeekBar seekBar) {
            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "OnRangeSeekBarChangeListener >>> onStartTrackingTouch");
            dragging = true;
            // Cancels pending CONTROLS_SHOW so it cannot run during a drag. On release it is posted
            // again after 1000 ms.
            videoHandler.removeMessages(CONTROLS_SHOW);
        }

        @Override
        public void onStopTrackingTouch(RangeSeekBar seekBar) {
            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "OnRangeSeekBarChangeListener >>> onStopTrackingTouch");
            dragging = false;
            videoHandler.sendEmptyMessageDelayed(CONTROLS_SHOW, 1000L);
        }

        @Override
        public void onRangeValueChanged(RangeSeekBar seekBar, int tick) {
            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "OnRangeSeekBarChangeListener >>> onProgressChangedFromUser: " + tick);

            // Raised again here in case progress arrives without a prior onStartTrackingTouch.
            // Speed buttons ignore clicks while this is set.
            dragging = true;

            // In range playback the seek bar tick is relative, so lastIndex is added to it. For
            // example, tick 3 with lastIndex 10 seeks to 13.
            if (isAbLoopSet()) {
                tick += lastIndex;
            }

            seekToPosition(tick);

            updateProgress(tick);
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

            showOverlay(0);
        }
    };

    private final View.OnClickListener abLoopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleAbLoop(true);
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
                showOverlay(0);
            } else {
                togglePlayList(true);
                // Removes message 1 while the list is open, so a delayed message 1 does not act on
                // the overlay. Closing it calls showOverlay(0) instead.
                videoHandler.removeMessages(1);
            }
        }
    };

    private final View.OnClickListener indexListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (indexListOverlay.getVisibility() == View.VISIBLE) {
                toggleIndexList(false);
                showOverlay(0);
            } else {
                toggleIndexList(true);
                videoHandler.removeMessages(1);
            }
        }
    };

    private final View.OnClickListener speedUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Speed changes are refused at the limit, during a seek drag, or while keySeekTimer
            // exists. Otherwise actionCooldown is set before the rate changes.
            if (playbackSpeed >= maxPlaybackSpeed) {
                return;
            }

            if (dragging) return;

            if (keySeekTimer != null) return;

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

            if (keySeekTimer != null) return;

            if (lastRefreshMs != 0L) {
                updateWatchTime(false);
            }

            actionCooldown = true;

            decreaseSpeed();
        }
    };

    private final View.OnClickListener speedResetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Exact float comparison works because 1.0 is representable exactly. Any other speed
            // value allows a reset.
            if (playbackSpeed == 1.0f) return;

            if (dragging) return;

            if (keySeekTimer != null) return;

            actionCooldown = true;

            resetSpeed();
        }
    };

    private long lastRefreshMs = 0L;

    private long limitResetMs = 0L;

    private final View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePlayPause();
        }
    };

    private final View.OnClickListener listBackwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            seekByKey(false);
        }
    };

    private final View.OnClickListener listForwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            seekByKey(true);
        }
    };

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set before playback stops so that backHandler later calls onBackPressed once and
            // then clears the flag.
            backPressedRequested = true;
            closeSession();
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
                showOverlay(0);
            } else {
                toggleBookmarkOverlay(true);
                videoHandler.removeMessages(1);
            }
        }
    };

    private final View.OnClickListener settingsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            refreshConfiguration();

            playerHelper.show(fragmentManager, "FragmentSettingDialog");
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

            ActivityVideoPlayer.fileEncryptionCheck();
        }

    };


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
                    int errCode = appEvents.get(0).getErrorCode();

                    // Code 1 stops whichever player is active, then stops the play timer and
                    // keep-alive check, and then closes. Without a message it finishes at once.
                    // With a message it finishes when the alert is confirmed.
                    if (errCode == 1) { // stop and close
                        if (activity.isPlayingNow()) {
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
                            dialog = DialogHelper.createAlertDialog(activity, true, null, msgAlert, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    activity.finish();
                                }
                            }, false, null);
                        }
                    } else if (errCode == 11) {
                        String msgAlert = appEvents.get(0).getMessage();
                        if (msgAlert != null) {
                            dialog = DialogHelper.createAlertDialog(activity, true, null, msgAlert, new DialogInterface.OnClickListener() {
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

    private static boolean landscapeMode = false;
    private static List<ContentInfo> playList = null;
    public static int currentIndex;
    private static boolean isResumeAllowed = false;
    private View brightnessOverlay;
    private View volumeOverlay;
    private TextView subtitleView;
    private TextView seekAmountText;

    private LinearLayout seekInfoLayout;
    private boolean loaded = false;
    private boolean hardwareDecode = false;
    private boolean isLooping = false;
    private int subtitleSyncOffset = 0;
    private PlayTimeTracker playTimeTracker;
    private SessionController sessionController;
    private boolean isAutoRotate = true;
    private boolean pausedByGesture = false;
    private long lastSeekOffset = -1;
    private long durationMs = 0L;
    private long lastPosition = 0L;
    private long bookmarkMs = 0L;
    private boolean audioOnly = false;
    private boolean hasPendingSeek = false;
    boolean fullScreen = false;
    private AppEventCtrl appEventCtrl = null;
    boolean isSeekPausing;
    private boolean surfaceReady;

    public static String currentUserId;

    private ImageButton sizeButton;

    private ImageButton speedDownButton;

    /** Button showing the current playback speed. */
    private ImageButton speedDefaultButton;

    private View contentView;

    private LinearLayout closeLayoutPortrait;

    private boolean gestureLocked;

    private app.data.AppSettings playerSession;

    /** Whether user is currently dragging the seekbar. */
    private boolean dragging;

    /** Progress bar with AB repeat range selection. */
    private RangeSeekBar seekBar;

    private TextView titleText;

    /** View containing current system time display. */
    private TextView systemTimeText;

    /** Receives the redirect check result: [0] "true"/"false", [1] redirect URL. */
    private Object[] redirectResult;

    FragmentManager fragmentManager;

    // Other sub-components
    /**
     * Created in setupPlayer and attached to this activity there.
     */
    PlaybackController playerHelper;

    /** SurfaceView for AxisPlayer video rendering. */
    private SurfaceView surfaceView;

    /** Redirect target of the media location, or " " when there is none. */
    private String redirectLocation = null;

    /** Set when the media location redirects. */
    private boolean isRedirected = false;

    private String contentTitle = null;

    /** Key seeking is only allowed while this is set. */
    private boolean playerReady = false;

    private String referer = null;

    // 안드로이드 기본 플레이어로 재생하기
    /** Native Android MediaPlayer instance. */
    private android.media.MediaPlayer nativePlayer = null;

    /** Whether to use the Android players instead of AxisPlayer. */
    boolean usingAndroidPlayer = false;

    /**
     * Initialized to 0 and not changed by the code here.
     */
    private int retryCount = 0;

    // 재생 컨트롤 명령 연속 입력 방지
    /**
     * Set while a key seek or a speed change is pending; the timer callbacks clear it once they
     * run.
     */
    private boolean actionCooldown = false;

    /** Brightness the brightness gesture starts from. */
    private float touchStartBrightness = 0.0f;

    /**
     * Start at -1000 until restartRangeTimer sets real range bounds.
     * -1000 means unset; setAbLoop(false) puts both values back to it, and seekClamped only acts
     * on them when abLoopEndMs is not -1000.
     */
    private long abLoopStartMs = -1000;

    private Timer abLoopTimer = null;

    /** Whether AB repeat is enabled. */
    private boolean abLoopOn = false;

    private Timer speedChangeTimer = null;

    private Timer speedResumeTimer = null;

    /** Position at which a pending key seek started. */
    private long seekBaseMs = 0;

    /** Accumulated offset of a pending key seek. */
    private long seekOffsetMs = 0;

    /** Whether the media is a local file rather than an http(s) stream. */
    private boolean downloadMode = false;

    /** Start of the AB loop range in milliseconds. */
    private int lastIndex = -1;

    /** End of the AB loop range in milliseconds. */
    private int maxSeekBound = -1;

    private String lastMediaKey = null;

    /** Posts the keep-alive message once a minute while a session is open. */
    private Timer keepAliveTimer = null;

    private PipeController pipeController = null;

    /** Whether the speed controls are hidden. */
    private boolean playRateHidden = false;

    private boolean exitPending;

    /** Location of the currently playing media. */
    public static String mediaUrl = null;
    private String audioUri = null;
    private boolean isEndReached = false;
    private TextView portraitTitleText;

    private View backgroundView = null;

    private FavoriteList currentVideoItem = null;

    private long seekAnchorMs = -1000;
    private long playTime = 0;
    private long playTimeLatest = 0;
    private long playTimeLatest2 = 0;
    private long playTimeLatestSum = 0;
    private long playTimeLatestSum2 = 0;
    private Timer encryptionTimer = null;
    private long lastClickTime = 0;
    private LocalWebServer localWebServer = null;

    private long pressStartTime;
    private long pressEndTime;


    private Handler delayHandler;
    private boolean isGestureActive;

    private final int CONTROLS_SHOW = 2;
    private final int INFO_FADEOUT = 4;
    private final int OVERLAY_FADEOUT = 5;

    //===================
    // Member Variables
    //===================
    private static boolean srtEnabled;
    private boolean exitRequested = false;

    private Timer unlockIconTimer = null;

    private static boolean localDrmContent = false;

    private static boolean smiEnabled = false;
    private long aspectStartMs = 0;
    private long elapsedMs = 0;
    private long lastPlayDateTime3 = 0;
    private View bottomPanel;

    private boolean isTrackLoaded = false;
    private float touchStartVolume;
    private TextView brightnessOverlayText;

    boolean statusFlag;
    private static final Boolean DEBUG = true;

    private final static String LOGTAG = "VideoPlayerActivity";
    private boolean endedAbnormally = false;

    private int subtitleTextSize;
    private int subtitleColor;
    private boolean isLocked = false;
    private boolean controlsShowing = false;

    // true while the current media file is stored in its encrypted form
    private static boolean fileEncrypted = true;
    private ImageButton closeButton;
    private ImageButton screenLockButton;
    private View controlsOverlay;
    private LinearLayout closeLayout;
    private int screenWidth;
    private boolean forceStart = false;
    private long playTime2 = 0L;
    private long playTime3 = 0L;
    private long playTimeLatest3 = 0L;
    private long playTimeLatestSum3 = 0L;
    private long controlsTimeoutMs = 600L / 2L;

    private TextView watermarkText;
    private ImageView watermarkImage;

    private Timer abnormalUseTimer = null;
    private Timer equalizerTimer = null;
	private static boolean fromB2;
	private TextView currentTimeText;
	private boolean overlayLocked;
	private long playTimeSum = 0;
	private long pauseTimeSum = 0;
	private long sessionStartMs = 0;
	private long sessionEndMs = 0;
	private long pauseStartMs = 0;
	private long pauseEndMs = 0;
	private long seekStartMs = 0;
	private long seekEndMs = 0;

	private Timer playTickTimer = null;
	private int retryAttempts = 0;
	private long playStartedAt;
	private boolean surfaceCreated;

	private VideoView videoView = null;

	// Media Data
	private Media currentMedia;
	private boolean playStarted = false;

	/*****  views  *****/
	private View controlsView;

	// Size of the video
	private int videoHeight = 0;
	private int videoWidth = 0;
	private int aspectNum = 0;
	private int aspectDen = 0;
	/** Screen height used as the reference for the brightness gesture. */
	private int screenHeight = 0;

    private static final String TAG = "VideoPlayerActivity";
    private ImageButton listBackwardButton;
    private boolean isSeekVisible;
    private View seekbarControl;
    private TextView seekInfoText;
    private Handler secondaryHandler;
    boolean multiWindowModeChanged;
    private View overlayPanel;
    private boolean verticalTouch;
    private boolean disableHwDecoding;
    private boolean gesturesDisabled = false;
    private boolean firstBrightnessGesture = true;
    private boolean isWifiConnected = false;
    public boolean seekOnStart = false;
    boolean playbackCompleted;
    private boolean playRequested;
    boolean stopRequested;

    public class PhoneCallListener extends PhoneStateListener {
        ActivityVideoPlayer activity;

        PhoneCallListener(ActivityVideoPlayer activity) {
            this.activity = activity;
        }

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Stop playback when the phone starts ringing
            if (state != TelephonyManager.CALL_STATE_IDLE && state == TelephonyManager.CALL_STATE_RINGING) {
                // Both flags are false here. This stops the player from inside a telephony
                // callback, so the activity's own pause path does not run.
                ActivityVideoPlayer.this.stopPlayback(false, false);
            }
        }
    }

    private void updateListButton() {
        // The list overlay is available only in download mode. Otherwise it is hidden and the
        // button is disabled.
        if (this.downloadMode) {
            if (this.playListOverlay.isShown()) {
                this.listButton.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_list_on);
            } else {
                this.listButton.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_list_off);
            }

            this.listButton.setEnabled(true);
        } else {
            this.playListOverlay.setVisibility(View.INVISIBLE);
            this.listButton.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_list_disable);
            this.listButton.setEnabled(false);
        }

    }

    private void resetPlayback() {
        this.lastSeekOffset = -1L;
        this.seekBaseMs = 0L;
        this.verticalTouch = false;
        this.seekInfoLayout.setVisibility(View.GONE);
        // The top panel is hidden here only when the controls are not currently being shown.
        if (!this.controlsShowing && this.seekbarControl.getVisibility() == View.VISIBLE) {
            this.seekbarControl.setVisibility(View.INVISIBLE);
        }

        // pausedByGesture marks playback that was held during this interaction. It is resumed here
        // and the flag cleared, so it resumes only once.
        if (this.pausedByGesture) {
            this.playMedia();
            this.pausedByGesture = false;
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
        this.openPlayerSession(StarplayerApplication.getAuthInfo().getScmsUrl());
        this.startKeepAliveLogCheck();
    }

    private void toggleAbLoop(boolean force) {
        // The overlay toggles unless force is set on the libaxis player before playback started, in
        // which case nothing happens. The index list is closed whenever the overlay becomes shown.
        if (!force || this.usingAndroidPlayer || this.playerReady) {
            this.abLoopOn ^= true;
            if (this.abLoopOn) {
                this.calcPlayTime(false);
            }

            if (this.abLoopOn && this.indexListOverlay.isShown()) {
                this.toggleIndexList(false);
            }

            this.setAbLoop(this.abLoopOn);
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
            if (!content_type_extra.isEmpty() && TextUtils.isDigitsOnly(content_type_extra)) {
                // content.getKind() holds the range start in seconds, and this converts it to
                // milliseconds. For example, "30" becomes 30000. An empty kind is no range start.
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
                    if (!detail.isEmpty() && TextUtils.isDigitsOnly(detail)) {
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
        if (this.isAbLoopSet()) {
            this.bookmarkButton.setEnabled(false);
            this.abLoopButton.setEnabled(false);
            this.abLoopButton.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_repeat_disable);
        }

    }

    private void hideVolumeOverlay() {
        this.volumeOverlay.setVisibility(View.GONE);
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

            boolean isPlaying = this.isPlayingNow();
            if (this.usingAndroidPlayer) {
                // useAndroidPlayer picks the native MediaPlayer over VideoView. Both exist only on
                // the usingAndroidPlayer path.
                long currentPosition = this.useAndroidPlayer ? nativePlayer.getCurrentPosition() : this.videoView.getCurrentPosition();
                LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "seekTo >>> from:" + TimeFormat.formatDuration(currentPosition) + " to:" + TimeFormat.formatDuration(seekTo));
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
                        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "seekTo >>> finally to: " + TimeFormat.formatDuration(seekTo));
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
            this.updateProgress((int) seekTo);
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

        this.applyPlaybackSpeed(this.playbackSpeed);
    }

    private void applyPlaybackState() {
        // The length is queried lazily from the player. It stays 0 until the media reports it.
        if (this.durationMs == 0L) {
            this.durationMs = getLibAxisPlayer().getLength();
        }

        float pos;
        if (AppSettings.getPlayContinue(this) && !this.isAbLoopSet()) {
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

            // A non-negative pendingPosition is a one-shot position request. It is applied after the
            // resume above and then cleared to -1, so it is not used again.
            if (this.pendingPosition > -1L) {
                // This divides by durationMs without checking for zero, unlike the branch above.
                pos = (float) this.pendingPosition / this.durationMs;
                getLibAxisPlayer().setPosition(pos);
                this.pendingPosition = -1L;
            }
        } else if (this.isAbLoopSet()) {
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
        String pkgName = StarplayerApplication.getInstalledCaptureAppName(this);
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
        if (this.seekInfoLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        float brightness = 0.01F;
        try {
            // The system brightness runs from 0 to 255, and the window expects a value from 0 to
            // 1. For example, 128 becomes about 0.5. If the setting is missing, 0.01 is used.
            brightness = Settings.System.getInt(this.getContentResolver(), "screen_brightness") / 255.0F;
        } catch (Settings.SettingNotFoundException e) {
            LogHelper.logExceptionSkipped(Boolean.TRUE, "VideoPlayerActivity", e);
        }

        WindowManager.LayoutParams localLayoutParams = this.getWindow().getAttributes();
        localLayoutParams.screenBrightness = brightness;
        this.getWindow().setAttributes(localLayoutParams);
        this.touchStartBrightness = localLayoutParams.screenBrightness;
        this.firstBrightnessGesture = false;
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

        if (this.isPlayingNow()) {
            this.calcPlayTimeSecond(false);
        }

        // A status is sent only after playback has moved past 0.
        if (this.lastPosition > 0L) {
            this.appEventCtrl = new AppEventCtrl(this);
            ContentInfo content = StarplayerApplication.getCurrentContent();
            String playType = this.downloadMode ? "download" : "streaming";
            if (content != null) {
                this.appEventCtrl.playingRatioStatus(content.getId(), content.getUrl(), playType, this.bookmarkMs,
                        this.playTimeTracker.getLoopTime(), this.playTimeTracker.getPlayTime(),
                        this.lastPosition, this.durationMs, null, null, content.getUserAgent(), currentSpeedRate);
            }
        }

    }

    /**
     * content must not be null.
     */
    private void saveTotalTime(ContentInfo content) {
        long resume_ms = content.getResumePosition();
        // The stored total time is rewritten unless the resume position lies within ±1 s of the
        // duration. For example, with a 120000 ms duration, a resume value of 119500 leaves the
        // database unchanged.
        if (resume_ms <= 0L || resume_ms < this.durationMs - 1000L || this.durationMs + 1000L < resume_ms) {
            SessionInfo info = StarplayerApplication.getAuthInfo();
            ContentsDatabase db = new ContentsDatabase(this, info.getLicenseKey(), info.getUserId());
            db.setTotalTime(content.getId(), this.durationMs);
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
            app.data.AppSettings.getInstance().reset();
            message = playerSession.getMessage();
        } else {
            message = null;
            reconnect = true;
        }

        if (!reconnect) {
            String scmsUrl = StarplayerApplication.getAuthInfo().getScmsUrl();
            if (this.sessionController != null) {
                this.sessionController.disconnect(scmsUrl);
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
            DialogHelper.showAlert(this, true, null, message, listener, false, null);
        } else {
            this.refreshPlaybackInfo(reconnect);
        }
    }

    private void initMediaSession() {
        ComponentName eventReceiver = new ComponentName(this, EarphoneKeyEvent.class);
        Intent mediaButtonIntent = new Intent("android.intent.action.MEDIA_BUTTON");
        // Newer Android versions require FLAG_IMMUTABLE for PendingIntents.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        mediaSession = new MediaSessionCompat(this, "StarPlayer", eventReceiver, mediaPendingIntent);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                if (event == null) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                } else if (event.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK && event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                } else {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            ActivityVideoPlayer.this.togglePlayPause();
                            return true;
                        // Next and previous are consumed and ignored.
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            ActivityVideoPlayer.this.stopPlayback(false, false);
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            ActivityVideoPlayer.this.playMedia();
                            return super.onMediaButtonEvent(mediaButtonEvent);
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            ActivityVideoPlayer.this.stopPlayback(false, false);
                            return super.onMediaButtonEvent(mediaButtonEvent);
                        default:
                            return super.onMediaButtonEvent(mediaButtonEvent);
                    }
                }
            }

            @Override
            public void onPause() {
                ActivityVideoPlayer.this.stopPlayback(false, false);
                super.onPause();
            }

            @Override
            public void onPlay() {
                ActivityVideoPlayer.this.playMedia();
                super.onPlay();
            }
        });

        try {
            // A NullPointerException from activating the session is swallowed, and the player
            // continues without a media session.
            mediaSession.setActive(true);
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
        // Lowers the volume by one step with no system UI, since the flags are 0. The new level
        // is then passed on for the app's own indicator.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        adjustVolume(max, current);
    }

    private void clearSurface() {
        if (this.surfaceView != null) {
            SurfaceHolder holder = surfaceView.getHolder();
            // lockCanvas returns null when the surface cannot be locked (not ready, or held by the
            // player's output); there is then no frame to clear.
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) return;
            // CLEAR wipes the surface to transparent, removing the last frame.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    private void refreshConfiguration() {
        Configuration config = getResources().getConfiguration();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        getResources().updateConfiguration(config, metrics);
    }

    private void volumeUp() {
        // Raises the volume by one step with no system UI.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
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
                                String referer = content.getReferer();
                                LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "Referer: " + content.getReferer());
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
                if (ActivityVideoPlayer.this.isPlayingNow()) {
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
     * The compress result is ignored. PNG is lossless, so the quality value 90 has no effect.
     */
    private File saveBitmap(Bitmap bitmap, String path) throws IOException {
        File f = new File(path);
        // Runs before the file is opened for writing, so it only changes a file that already
        // exists.
        f.setWritable(true);
        FileOutputStream fos = new FileOutputStream(f);
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
        fos.close();
        return f;
    }

    /**
     * Must run before the player views are set up; loadMedia calls it once the player type is
     * chosen.
     */
    private void setupPlayer() {
        fragmentManager = getSupportFragmentManager();

        playerHelper = new PlaybackController();
        playerHelper.attachPlayer(this);

        // Lock orientation according to settings
        if (AppSettings.getFixLandscape(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else if (!fullScreen)
            unlockScreenRotate();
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
        playTimeTracker.setRate(speed);

        speedDefaultButton.setImageResource(iconRes);
        // A newer speed change cancels one that has not run yet, so only the last value in a quick
        // series reaches the player.
        if (speedChangeTimer != null) {
            speedChangeTimer.cancel();
            speedChangeTimer = null;
        }
        speedChangeTimer = new Timer();
        speedChangeTimer.schedule(new TimerTask() {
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
                        getLibAxisPlayer().setRate(playbackSpeed);

                        // Playback resumes 700 ms after the rate change, on the timer thread
                        // rather than the UI thread.
                        if (wasPlaying) {
                            if (speedResumeTimer != null) {
                                speedResumeTimer.cancel();
                                speedResumeTimer = null;
                            }
                            speedResumeTimer = new Timer();
                            speedResumeTimer.schedule(new TimerTask() {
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
                        if (speedChangeTimer != null) {
                            speedChangeTimer.cancel();
                            speedChangeTimer = null;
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
            // Applied on Jelly Bean and later.
            toTransparent = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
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
        if (TimeFormat.hasNavigationBar()) {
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
     * clears the loop bounds and the range timer.
     */
    private void setAbLoop(boolean enabled) {
        if (enabled) {
            abLoopButton.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_repeat_a_to_b);
            long currUri = getCurrentPosition();
            seekBar.setAbsoluteRange(0, (int) durationMs);
            seekBar.setSelectedMinValue((int) currUri);
            seekBar.setThumbsVisible(true);
            restartRangeTimer(currUri, durationMs);
        } else {
            abLoopEndMs = -1000;
            abLoopStartMs = -1000;
            playTimeTracker.setAbRepeat(false);
            if (abLoopTimer != null) {
                abLoopTimer.cancel();
                abLoopTimer = null;
            }

            abLoopButton.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_repeat_off);
            seekBar.setThumbsVisible(false);
        }
        abLoopOn = enabled;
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
     * sessionController the method returns early and the keep-alive log check is not stopped.
     */
    private void closeSession() {

        if (StarplayerApplication.getAuthInfo() != null) {
            String scmsUrl = StarplayerApplication.getAuthInfo().getScmsUrl();
            if (sessionController == null)
                return;

            String lastRequest = sessionController.getLastRequest();
            if (!lastRequest.equalsIgnoreCase("disconnect")) {
                sessionController.disconnect(scmsUrl);
                playerSession.setSessionId(null);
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
     * Key presses are grouped: seekBaseMs is captured at the first press, each press adds plus
     * or minus seekStepMs, and the pending seek is restarted with a 10 ms delay.
     */
    private void seekByKey(boolean forward) {
        if (!playerReady)
            return;

        if (dragging)
            return;

        // Ignored while a speed change is pending on speedChangeTimer.
        if (speedChangeTimer != null)
            return;

        actionCooldown = true;

        // 0 means no key seek is pending; a real position of 0 is captured again on each press.
        if (seekBaseMs == 0) {
            seekBaseMs = usingAndroidPlayer ? (useAndroidPlayer ? nativePlayer.getCurrentPosition() : videoView.getCurrentPosition())
                    : getLibAxisPlayer().getTime();
        }

        // Example: three forward presses at 30000 ms each add up to +90000 ms from the captured
        // position.
        seekOffsetMs += forward ? seekStepMs : -seekStepMs;

        if (keySeekTimer != null) {
            keySeekTimer.cancel();
            keySeekTimer = null;
        }
        keySeekTimer = new Timer();
        keySeekTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ActivityVideoPlayer.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Applies the total jump, then resets the group so the next press captures
                        // a fresh position.
                        seekClamped(seekBaseMs, seekOffsetMs);
                        seekBaseMs = seekOffsetMs = 0;
                        actionCooldown = false;
                        keySeekTimer.cancel();
                        keySeekTimer = null;
                    }
                });
            }
        }, 10);
    }

    private void updateViewsForOrientation() {
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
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
                    mediaUrl = getIntent().getExtras().getString("itemLocation");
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

        SessionInfo sessionData = StarplayerApplication.getAuthInfo();
        int playerType;
        if (sessionData != null) {
            currentUserId = sessionData.getUserId();

            // Audio content on a site without audio support shows an alert that closes the
            // activity, and loading stops here.
            if (audioOnly && !sessionData.isMp3Enable()) {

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
                Map<String, Object> map = licenseDatabase.getFunctionLimitData(sessionData.getLicenseKey(), sessionData.getUserId());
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
                    playRateHidden = true;
                    playRateControls.setVisibility(View.GONE);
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
            showOverlay(0);
            if (useAndroidPlayer) {
                nativePlayer = new android.media.MediaPlayer();
                videoView.setVisibility(View.GONE);
            } else {
                surfaceView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
            }
            // The ratio, speed, audio and subtitle controls are turned off because the Android
            // players do not support them here.
            sizeButton.setEnabled(false);
            sizeButton.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_ratio_normal_disable);
            speedDefaultButton.setEnabled(false);
            speedUpButton.setEnabled(false);
            speedDownButton.setEnabled(false);
            speedDefaultButton.setEnabled(false);

            speedDefaultButton.setImageResource(com.tellalio.starplayer.R.drawable.x10_disable);
            playRateControls.setVisibility(View.GONE);
        } else {
            videoView.setVisibility(View.GONE);
            if (!playRateHidden)
                playRateControls.setVisibility(View.VISIBLE);
        }

        setKeepScreenOn(true);
        final ContentInfo contentInfo = StarplayerApplication.getCurrentContent();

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
                    permit = actionInfo.isSecurity();

                // The redirect check and pipe server run only for a permitted stream on an Android
                // player. In every other case the log check task is stopped instead.
                if ((!AppSettings.getUseBasePlayer(this) && !usingAndroidPlayer) || !permit) {
                    stopPipeController();
                } else {
                    // Defaults of "false" and " " stay in place when the resolver has not filled
                    // them in before the wait ends.
                    redirectResult = new Object[]{"false", " "};
                    new RedirectChecker(redirectResult, mediaUrl, contentInfo.getReferer()).start();

                    try {
                        // Blocks the calling thread for a fixed 500 ms while the result is
                        // expected in redirectResult. There is no other synchronization.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        LogHelper.logExceptionSkipped(true, "VideoPlayerActivity", e);
                    }

                    String isRedirect = (String) redirectResult[0];
                    String redirectUrl = (String) redirectResult[1];
                    LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "mediaLocation:" + mediaUrl + " isRedirect:" + isRedirect + " redirectUrl:" + redirectUrl);

                    String refererUrl;
                    String hostUrl;
                    // In both branches hostUrl comes from the original mediaUrl, not from the
                    // redirect target.
                    if (isRedirect.equalsIgnoreCase("true")) {
                        isRedirected = true;
                        redirectLocation = new String(redirectUrl);
                        refererUrl = redirectLocation;
                        hostUrl = Uri.parse(mediaUrl).getHost();
                    } else {
                        isRedirected = false;
                        redirectLocation = new String(" ");
                        refererUrl = mediaUrl;
                        hostUrl = Uri.parse(mediaUrl).getHost();
                    }

                    startPipeServer(refererUrl, contentInfo.getReferer(), hostUrl);

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        LogHelper.logExceptionSkipped(true, "VideoPlayerActivity", e);
                    }
                }
            }

            referer = contentInfo.getReferer();

            String sid;
            // When resuming on start, the earlier session id is reused so the event session
            // continues.
            if (!isResumeOnStart) {
                sid = StarplayerApplication.getCurrentTimestamp();
                lastMediaKey = sid;
            } else {
                sid = lastMediaKey;
            }

            appEventCtrl = new AppEventCtrl(this);
            appEventCtrl.beginContent(contentInfo.getId(), contentInfo.getUrl(),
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
     * The target is clamped to 0..duration, then into the AB range when one is set.
     */
    private void seekClamped(long basePosition, long offsetMs) {
        long duration = durationMs;
        long target = basePosition + offsetMs;

        target = target >= 0 ? target : 0;
        target = duration > target ? target : duration;
        // Past the end of an active A-B loop, the target jumps to the loop start.
        if (abLoopEndMs != -1000 && abLoopEndMs < target) {
            target = abLoopStartMs;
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
        if (seekInfoLayout.getVisibility() == View.VISIBLE)
            return;

        gestureLocked = true;

        // Sensitivity is based on the screen height
        float sensitivityDividor = screenHeight / 1.5f;
        float rate = -(verticalDistance / sensitivityDividor);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Clamped to 0..1, the valid range for screenBrightness.
        float brightness = Math.min(Math.max(touchStartBrightness + rate, 0f), 1f);

        if (rate != 0) {
            params.screenBrightness = brightness;
            getWindow().setAttributes(params);
            doBrightnessTouch(1.0f, params.screenBrightness);
        }
    }

    private void loadContentInfo(ContentInfo con)
    {
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "con.getCcUrl(): " + con.getCcUrl());
        if (con.getCcUrl() != null)
        {
            String memberId = StarplayerApplication.getAuthInfo().getUserId();
            // Returns early when the same referer tag is already loaded and either subtitle list
            // is present, so repeat calls for one item do not fetch captions again.
            if (currentPath != null && currentPath.equals(con.getCcUrl()) && (smiSubtitles != null || srtSubtitles != null))
            {
                return;
            }

            // The path is recorded before fetching, so the check above matches on the next call.
            currentPath = con.getCcUrl();

            String type = downloadMode ? "download" : "streaming";
            LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "type: " + type);

            updateOverlayMargins(null);

            if (type == "streaming")
            {
                if (con.getCcUrl() != null && StarplayerApplication.getAuthInfo() != null)
                {
                    // When message 1 arrives, subtitles are loaded from the application's current
                    // content, not from the con passed in here.
                    Handler handler = new Handler()
                    {
                        @Override
                        public void handleMessage(Message message)
                        {
                            super.handleMessage(message);

                            if (message.what == 1)
                            {
                                ContentInfo content = StarplayerApplication.getCurrentContent();
                                String userId = StarplayerApplication.getAuthInfo().getUserId();
                                String type = downloadMode ? "download" : "streaming";
                                loadSubtitles(content, userId, type);
                            }
                        }
                    };
                    // Caption resources are fetched with the user id, auth token and content id.
                    // Subtitles load only after the handler receives message 1.
                    StarplayerApplication.downloadCCResourcesWithHandler(con.getCcUrl(), con.getFilePath(), StarplayerApplication.getAuthInfo().getUserId(), StarplayerApplication.getAuthInfo().getLicenseKey(), con.getId(), "streaming", handler);
                }
            }
            else
            {
                loadSubtitles(con, memberId, type);
            }

        }
        else
        {
            // With no referer tag, the static SMI and SRT flags and subtitle lists are
            // cleared, so values from a previous item are not carried over.
            smiEnabled = false;

            srtEnabled = false;
            smiSubtitles = null;
            srtSubtitles = null;
        }
    }
    /**
     * The speed icon is picked in 0.1 steps, using the first band whose upper limit is above the
     * speed. Example: 1.25 gives x12 and 0.65 gives x06. Speeds of 2.1 or more keep the default
     * x10 icon, or x10_disable when disabled.
     */
    private void updateSpeedIcon(boolean enabled)
    {
        int sourceRes = R.drawable.x10;

        if (!enabled)
        {
            sourceRes = R.drawable.x10_disable;
            if (playbackSpeed < 0.7f)
            {
                sourceRes = R.drawable.x06_disable;
            }
            else if (playbackSpeed < 0.8f)
            {
                sourceRes = R.drawable.x07_disable;
            }
            else if (playbackSpeed < 0.9f)
            {
                sourceRes = R.drawable.x08_disable;
            }
            else if (playbackSpeed < 1.0f)
            {
                sourceRes = R.drawable.x09_disable;
            }
            else if (playbackSpeed < 1.1f)
            {
                sourceRes = R.drawable.x10_disable;
            }
            else if (playbackSpeed < 1.2f)
            {
                sourceRes = R.drawable.x11_disable;
            }
            else if (playbackSpeed < 1.3f)
            {
                sourceRes = R.drawable.x12_disable;
            }
            else if (playbackSpeed < 1.4f)
            {
                sourceRes = R.drawable.x13_disable;
            }
            else if (playbackSpeed < 1.5f)
            {
                sourceRes = R.drawable.x14_disable;
            }
            else if (playbackSpeed < 1.6f)
            {
                sourceRes = R.drawable.x15_disable;
            }
            else if (playbackSpeed < 1.7f)
            {
                sourceRes = R.drawable.x16_disable;
            }
            else if (playbackSpeed < 1.8f)
            {
                sourceRes = R.drawable.x17_disable;
            }
            else if (playbackSpeed < 1.9f)
            {
                sourceRes = R.drawable.x18_disable;
            }
            else if (playbackSpeed < 2.0f)
            {
                sourceRes = R.drawable.x19_disable;
            }
            else if (playbackSpeed < 2.1f)
            {
                sourceRes = R.drawable.x20_disable;
            }

        }
        else
        {
            if (playbackSpeed < 0.7f)
            {
                sourceRes = R.drawable.x06;
            }
            else if (playbackSpeed < 0.8f)
            {
                sourceRes = R.drawable.x07;
            }
            else if (playbackSpeed < 0.9f)
            {
                sourceRes = R.drawable.x08;
            }
            else if (playbackSpeed < 1.0f)
            {
                sourceRes = R.drawable.x09;
            }
            else if (playbackSpeed < 1.1f)
            {
                sourceRes = R.drawable.x10;
            }
            else if (playbackSpeed < 1.2f)
            {
                sourceRes = R.drawable.x11;
            }
            else if (playbackSpeed < 1.3f)
            {
                sourceRes = R.drawable.x12;
            }
            else if (playbackSpeed < 1.4f)
            {
                sourceRes = R.drawable.x13;
            }
            else if (playbackSpeed < 1.5f)
            {
                sourceRes = R.drawable.x14;
            }
            else if (playbackSpeed < 1.6f)
            {
                sourceRes = R.drawable.x15;
            }
            else if (playbackSpeed < 1.7f)
            {
                sourceRes = R.drawable.x16;
            }
            else if (playbackSpeed < 1.8f)
            {
                sourceRes = R.drawable.x17;
            }
            else if (playbackSpeed < 1.9f)
            {
                sourceRes = R.drawable.x18;
            }
            else if (playbackSpeed < 2.0f)
            {
                sourceRes = R.drawable.x19;
            }
            else if (playbackSpeed < 2.1f)
            {
                sourceRes = R.drawable.x20;
            }
        }
        speedDefaultButton.setImageResource(sourceRes);
    }

    /**
     * Acts only when the Android player is in use or controls are locked. It then toggles play and
     * pause behind a cooldown of 10.
     */
    private void togglePlayPause()
    {
        if (!usingAndroidPlayer && !playerReady)
        {
            return;
        }

        if (tryAcquireCooldown(10))
        {
            if (isPlayingNow())
            {
                this.stopPlayback(false, false);
                // With the Android player, the button state is left unchanged after pausing or
                // resuming.
                if (usingAndroidPlayer)
                {
                    return;
                }

                // Views are changed on the UI thread because this method can be reached from other
                // threads.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        speedUpButton.setEnabled(false);
                        speedDownButton.setEnabled(false);
                        speedDefaultButton.setEnabled(false);
                        updateSpeedIcon(false);
                    }
                });
            }
            else
            {
                resumePlayback();
                if (usingAndroidPlayer)
                {
                    return;
                }

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        speedUpButton.setEnabled(true);
                        speedDownButton.setEnabled(true);
                        speedDefaultButton.setEnabled(true);
                        updateSpeedIcon(true);
                    }
                });
            }
        }
    }

    private void loadMediaContent(boolean loadAll)
    {
        // Does nothing while a dialog is showing, so loading cannot start behind it.
        if (dialog != null && dialog.isShowing())
        {
            return;
        }

        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "loadRest2()");
        // Per-load play time counters start again from zero for each item.
        playTimeLatestSum = 0;
        playTimeLatestSum2 = 0;
        playTimeLatest = 0;
        playTimeLatest2 = 0;
        String mediaTitle = getResources().getString(R.string.title);
        if (mediaUrl != null && mediaUrl.length() > 0 && loadAll)
        {
            if (downloadMode)
            {
                currentVideoItem = StarplayerApplication.getFavorites();
                favoriteOverlay.setFavorites(currentVideoItem, audioOnly);
                playListOverlay.setCurrentContentsId(StarplayerApplication.getCurrentContent().getId());

                String filePath = Uri.parse(mediaUrl).getPath();
                if (AppSettings.getUseBasePlayer(this) || usingAndroidPlayer)
                {
                    // Local DRM files are served over HTTP from a loopback web server. Other files
                    // are decrypted in place first.
                    if (DrmChecker.isLocalDrmContent(filePath))
                    {
                        // DRM 콘텐츠는 로컬 웹서버를 통해 재생
                        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "Local DRM Content @@@@@");
                        localDrmContent = true;
                        DrmChecker.spkId = StarplayerApplication.getCurrentContent().getSpkId();
                        String contentFileName = "";
                        String webDocRoot = "";

                        // The file name is the last path segment, and the doc root is the path
                        // with that name removed. Example: "/a/b/c.mp4" gives "c.mp4" and "/a/b/".
                        int totalLength = filePath.split("/").length;
                        if (totalLength > 0)
                        {
                            String[] sFileName = filePath.split("/");
                            contentFileName = sFileName[sFileName.length - 1];
                            webDocRoot = filePath.replace(contentFileName, "").trim();

                            LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "contentName: " + contentFileName);
                            LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "webDocRoot: " + webDocRoot);
                        }

                        int bindingServerPort = LocalWebServer.getFreePort();

                        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "mediaLocation: http://127.0.0.1:" + bindingServerPort + "/" + contentFileName);
                        // The static mediaUrl is replaced with the loopback URL, and the branches
                        // below read it in that form.
                        mediaUrl = "http://127.0.0.1:" + bindingServerPort + "/" + contentFileName;
                        File rootFile = new File(webDocRoot);
                        ArrayList<File> rootDirs = new ArrayList<>();
                        rootDirs.add(rootFile);
                        localWebServer = new LocalWebServer("127.0.0.1", bindingServerPort, rootDirs, false);
                        try
                        {
                            // A server that is already running is stopped and started again.
                            if (!localWebServer.isRunning())
                            {
                                localWebServer.start();
                            }
                            else
                            {
                                localWebServer.stop();
                                localWebServer.start();
                            }
                        }
                        catch (IOException e)
                        {
                            LogHelper.logError(true, "VideoPlayerActivity", "localWebServer.start() Error: " + e);
                        }
                    }
                    else
                    {
                        localDrmContent = false;
                        decryptFile(filePath);
                    }
                }
                else
                {
                    if (DrmChecker.isLocalDrmContent(filePath))
                    {
                        localDrmContent = true;
                    }
                    else
                    {
                        localDrmContent = false;
                        decryptFile(filePath);
                    }
                }
            }

            // Resume position and play time are read for every full load. The total play time is
            // taken from the intent only while playTime is still 0.
            lastPosition = getLastPosition();
            if (playTime == 0)
            {
                playTime = getIntent().getLongExtra("itemTotalPlayTime", 0);  // 전체 재생한 시간
                playTimeTracker.setTotalPlayTime(playTime);
            }
            long playTimeLimitMinutes = getIntent().getLongExtra("itemLimitTerm", 0); //재생 제한 길이(분)
            // The limit arrives in minutes and is converted to milliseconds. Example: 90 minutes
            // gives 5,400,000 ms.
            bookmarkMs = playTimeLimitMinutes * 60 * 1000;  // 재생 제한 시간(ms)

            LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "loadRest2() >>> lastPosition: " + lastPosition + ", playTime: " + playTime + ", playTimeLatest: " + playTimeLatest + ", playTimeLimitMinutes: " + playTimeLimitMinutes);
            // A stored play time whose seconds value exceeds 3,600,000 is treated as invalid and
            // reset to 0.
            if (3600000 < playTime / 1000)
            {
                playTime = 0;
            }

            if (usingAndroidPlayer)
            {
                String path;

                // Listeners are attached to whichever Android player is active before its source
                // is set. prepareAsync then reports through them.
                if (useAndroidPlayer)
                {
                    nativePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    nativePlayer.setOnCompletionListener(this.createCompletionListener());
                    nativePlayer.setOnErrorListener(this.createErrorListener());
                    nativePlayer.setOnPreparedListener(this.createOnPreparedListener());
                }
                else
                {
                    videoView.setOnCompletionListener(this.createCompletionListener());
                    videoView.setOnErrorListener(this.createErrorListener());
                    videoView.setOnPreparedListener(this.createOnPreparedListener());
                }

                if (downloadMode)
                {
                    // Local DRM content uses the loopback URL as is. Other files use
                    // only the local path part of the URL.
                    if (localDrmContent)
                    {
                        path = mediaUrl;
                    }
                    else
                    {
                        path = Uri.parse(mediaUrl).getPath();
                    }

                    LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "mediaPath: " + path);
                    if (!useAndroidPlayer)
                    {
                        if (localDrmContent)
                        {
                            LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "Uri.parse(mediaPath): " + Uri.parse(path));
                            videoView.setVideoURI(Uri.parse(path));
                        }
                        else
                        {
                            videoView.setVideoPath(path);
                        }
                    }
                    else
                    {
                        try
                        {
                            nativePlayer.setDataSource(path);
                            nativePlayer.prepareAsync();
                        }
                        catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    String mediaLocation;

                    // After a redirect the redirected item location is used instead of the
                    // original URL.
                    if (!this.isRedirected)
                    {
                        mediaLocation = mediaUrl;
                    }
                    else
                    {
                        mediaLocation = redirectLocation;
                    }

                    // When a pipe controller exists, the host is pointed at its local port so the
                    // stream passes through it.
                    if (pipeController != null)
                    {
                        mediaLocation = mediaLocation.replace(Uri.parse(mediaLocation).getHost(), "127.0.0.1:" + pipeController.getLocalPort());
                    }

                    LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "1. mediaLocationMod: " + mediaLocation + " mediaLocation:" + mediaUrl + " redirectMediaLocation:" + redirectLocation);

                    if (!useAndroidPlayer)
                    {
                        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "1. Uri.parse(mediaLocationMod): " + Uri.parse(mediaLocation));
                        videoView.setVideoURI(Uri.parse(mediaLocation));
                    }
                    else
                    {
                        try
                        {
                            nativePlayer.setDataSource(mediaLocation);
                            nativePlayer.prepareAsync();
                        }
                        catch (IllegalArgumentException | SecurityException | IllegalStateException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else
            {
                String mediaLocation;

                if (!this.isRedirected)
                {
                    mediaLocation = mediaUrl;
                }
                else
                {
                    mediaLocation = redirectLocation;
                }

                // The pipe rewrite applies only to streaming. Downloaded files are played
                // directly.
                if (!downloadMode && pipeController != null)
                {
                    String mod = Uri.parse(mediaLocation).getHost();
                    mediaLocation = mediaLocation.replace(mod, "127.0.0.1:" + pipeController.getLocalPort());
                }

                LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "2. mediaLocationMod: " + mediaLocation + " mediaLocation:" + mediaUrl + " redirectMediaLocation:" + redirectLocation);

                AppSettings.getPlayContinue(this);
                // Downloaded audio is opened with a key built as "deviceId-userId". All other
                // media gets no key.
                if (audioOnly && downloadMode)
                {
                    String deviceId = Settings.Secure.getString(StarplayerApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    String userId = StarplayerApplication.getAuthInfo().getUserId();
                    String key = String.format("%s-%s", deviceId, userId);
                    LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "mp3Key: (hidden)");

                    playMedia(this, mediaLocation, 0, key);
                }
                else
                {
                    playMedia(this, mediaLocation, 0, null);
                }
            }
            endedAbnormally = false;
        }

        playPauseButton.setImageResource(R.drawable.playview_control_btn_stop);

        // The displayed title falls back to the URL-decoded media URL. For file URLs the extension
        // is dropped, so "file:/x/clip.mp4" becomes "clip".
        if (mediaUrl != null && mediaUrl.length() > 0)
        {
            try
            {
                mediaTitle = URLDecoder.decode(ActivityVideoPlayer.mediaUrl, "UTF-8");
            }
            catch (UnsupportedEncodingException ignored)
            {
            }

            if (mediaTitle.startsWith("file:"))
            {
                mediaTitle = new File(mediaTitle).getName();
                int dot = mediaTitle.lastIndexOf('.');
                if (dot != -1)
                {
                    mediaTitle = mediaTitle.substring(0, dot);
                }
            }
        }

        // An explicit content title takes priority over the name derived from the URL.
        String title = contentTitle;
        if (title == null)
        {
            try
            {
                if (mediaUrl != null)
                {
                    mediaTitle = URLDecoder.decode(ActivityVideoPlayer.mediaUrl, "UTF-8");
                }
            }
            catch (UnsupportedEncodingException ignored)
            {
            }

            if (mediaTitle.startsWith("file:"))
            {
                title = new File(mediaTitle).getName();
                int dot = title.lastIndexOf('.');
                if (dot != -1)
                {
                    title = title.substring(0, dot);
                }
            }
            else
            {
                title = mediaTitle;
            }
        }
        titleText.setText(title);
        portraitTitleText.setText(title);

        updateListButton();
        updateIndexList();
        updatePlayerModeIcon();

        // loaded is set only after the source and title are in place.
        loaded = true;
        isTrackLoaded = true;

        // Buffering status is shown until the player reports progress.
        showBufferingStatus(true);
        StarplayerApplication.sendMissedAppEvents();
    }

    /**
     * With no SCMS URL the media loads directly. Otherwise loading is left to the session check.
     */
    private void checkPlayerSession()
    {
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "doPlayerSessionCheck()");

        String scmsUrl = null;
        if (StarplayerApplication.getAuthInfo() != null)
        {
            scmsUrl = StarplayerApplication.getAuthInfo().getScmsUrl();
        }

        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "urlScms:" + scmsUrl);
        if (scmsUrl != null && scmsUrl.length() > 0)
        {

            playerSession = app.data.AppSettings.getInstance();

            playerSession.setScmsUrl(scmsUrl);

            // With no current content, nothing is loaded and no session check starts.
            if (StarplayerApplication.getCurrentContent() == null)
            {
                return;
            }

            String userId = StarplayerApplication.getCurrentContent().getRUserId();
            playerSession.setUserId(userId);

            String device = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // The session token is the hex MD5 of the device's ANDROID_ID.
            playerSession.setToken(Md5Hash.toHex(Md5Hash.md5(device)));

            startPlayerSessionCheck();
        }
        else
        {
            loadMediaContent(true);
        }
    }


    private void lockScreenRotation()
    {
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "lockScreenRotate");
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "lockScreenRotate : Build.MODEL: " + Build.MODEL);

        // Orientation is fixed to the target value, and fullScreen records that it was
        // fixed.
        setRequestedOrientation(getTargetOrientation());

        fullScreen = true;
    }

    private void initSurfaceView()
    {
        surfaceView = findViewById(R.id.player_surface_vlc);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(surfaceCallback);

        backgroundView = findViewById(R.id.player_bg);
        // The player's event listener is attached together with the surface.
        getLibAxisPlayer().setEventListener(mediaPlayerListener);
    }

    private void seekByGesture(float offsetMs)
    {
        // Gesture offset is scaled by 100 into milliseconds, so an offset of 12.5 becomes a 1250
        // ms seek.
        long seek_offset = (long) (offsetMs * 100);
        seekOffsetMs = seek_offset;
        // Nothing moves on a zero offset, or when the offset lands in the same whole second as the
        // last one shown (1250 and 1900 both give 1), so the overlay only redraws when the
        // displayed second changes.
        if (seekOffsetMs == 0 || (seekOffsetMs / 1000) == (lastSeekOffset / 1000))
        {
            return;
        }

        // A live buffer timer blocks gesture seeking until it is cleared.
        if (speedChangeTimer != null)
        {
            return;
        }

        this.isGestureActive = true;
        boolean playing = isPlayingNow();
        // Playback is paused while dragging, and pausedByGesture records that this gesture paused
        // it.
        if (playing)
        {
            this.pausedByGesture = true;
            stopPlayback(false, false);
        }

        if (controlsShowing)
        {
            controlBar.setVisibility(View.GONE);
        }

        actionCooldown = true;

        // The anchor is taken only once per gesture, while seekBaseMs is still 0. Later calls
        // add offsets to that same anchor instead of to the moving playhead.
        if (seekBaseMs == 0)
        {
            seekBaseMs = usingAndroidPlayer ? (useAndroidPlayer ? nativePlayer.getCurrentPosition() : videoView.getCurrentPosition()) : getLibAxisPlayer().getTime();
        }

        // The target is clamped to the media, and seekOffsetMs is cut back to match. Example: anchor
        // 10000 and offset -15000 give target 0 and offset -10000. With durationMs 60000, anchor
        // 50000 and offset +20000 give target 60000 and offset +10000.
        long seek_time = seekBaseMs + this.seekOffsetMs;
        if (seek_time < 0)
        {
            seek_time = 0;
            this.seekOffsetMs = -seekBaseMs;
        }
        else if (seek_time > durationMs)
        {
            seek_time = durationMs;
            this.seekOffsetMs = durationMs - seekBaseMs;
        }
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "seek_time >> " + seek_time);

        seekClamped(seekBaseMs, seekOffsetMs);
        updateProgress((int) seek_time);

        seekInfoLayout.setVisibility(View.VISIBLE);
        long result_time = seekOffsetMs;
        // In limited mode the shown time is relative to the lastIndex..maxSeekBound window and
        // clamped to it. Example: window 60000..180000 and target 200000 show 120000, with a delta
        // of 180000 minus the anchor. The real seek position was already set above, so only the
        // label is limited.
        if (isAbLoopSet())
        {
            seek_time = seek_time - lastIndex;
            long limitSize = maxSeekBound - lastIndex;

            if (seek_time < 0)
            {
                seek_time = 0;
                result_time = seekBaseMs - lastIndex;
            }
            else if (seek_time > limitSize)
            {
                seek_time = limitSize;
                result_time = maxSeekBound - seekBaseMs;
            }
        }

        // Only a positive delta gets an explicit "+". Zero and negative values get no prefix here.
        String sign = (result_time > 0) ? "+" : "";
        String timeLabel = "[" + sign + TimeFormat.formatDuration(result_time) + "]";

        String seek_message = TimeFormat.formatDuration(seek_time);
        showSeekInfo(seek_message, timeLabel);
        // The offset is kept so the next call can compare whole seconds against it. seekOffsetMs is
        // then cleared for the next gesture step.
        lastSeekOffset = seekOffsetMs;
        seekOffsetMs = 0;

        actionCooldown = false;
    }

    private void createThumbnail(String fileName)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float dp = metrics.density;
        // Thumbnail size is 120x80 dp in pixels. Example: density 2.0 gives 240x160.
        int widthThumb = (int) (120 * dp);
        int heightThumb = (int) (80 * dp);

        Uri uri = Uri.parse(mediaUrl);
        String path = uri.getPath();

        // Local DRM files are read through the URL. Other files are decrypted first
        // while they are encrypted.
        if (localDrmContent)
        {
            path = mediaUrl;
        }
        else
        {
            if (fileEncrypted)
            {
                decryptFile(path);
            }
        }

        // The position is a fraction of the length. A length of 0 makes it non-finite.
        float pos = (float) getLibAxisPlayer().getTime() / getLibAxisPlayer().getLength();
        byte[] thumbBytes = AxisUtil.getThumbnail(getLibAxis(), uri, widthThumb, heightThumb, pos, this);

        // When the file is decrypted, it is encrypted again unless an encryption timer already
        // exists.
        if (!fileEncrypted)
        {
            if (encryptionTimer == null)
            {
                encryptFile(path);
            }
        }

        if (thumbBytes != null)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;

            // An ARGB_8888 bitmap holds 4 bytes per pixel, so 240x160 needs 153,600 bytes in
            // thumbBytes.
            Bitmap img = Bitmap.createBitmap(widthThumb, heightThumb, Bitmap.Config.ARGB_8888);
            img.copyPixelsFromBuffer(ByteBuffer.wrap(thumbBytes));

            try
            {
                // A save failure is only logged and does not interrupt playback.
                saveBitmap(img, fileName);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void doBrightnessTouch(float gestureSize, float gestureDelta) {
        hideOverlay(true);
        hideVolumeOverlay();
        // Converts the gesture into a whole percentage. For example, a delta of 300 over a size of
        // 600 gives 50%. The 0.05 offset is added before truncation to int.
        int brightness = (int) ((gestureDelta/gestureSize)*100f+0.05f);
        // The ratio can leave 0..1 when the finger moves past the gesture area, so the result is
        // clamped to 0..100.
        if(brightness>100)
            brightness=100;
        if(brightness<0)
            brightness=0;
        // Above 60% shows the high icon, 11% to 60% the medium icon, and 10% or less the low icon.
        if(brightness>60) {
            brightnessIcon.setImageResource(R.drawable.ic_brightness_high_player);
        } else if(brightness<=60 && brightness>10) {
            brightnessIcon.setImageResource(R.drawable.ic_brightness_medium_player);
        } else {
            brightnessIcon.setImageResource(R.drawable.ic_brightness_low_player);
        }
        brightnessOverlay.setVisibility(View.VISIBLE);
        brightnessOverlayText.setText(String.valueOf(brightness) + "%");
        // Cancels any earlier hide timer so only one is pending, and each new gesture restarts the
        // one-second delay.
        if(brightnessTimer!=null){
            brightnessTimer.cancel();
            brightnessTimer=null;
        }
        brightnessTimer = new Timer();
        // The task first runs after one second and then repeats every second until a later gesture
        // cancels the timer.
        brightnessTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread, so the view change is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideBrightnessOverlay();
                    }
                });
            }
        }, 1000L, 1000L);
    }
    private void doVolumeTouch(float deltaY) {
        LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "doVolumeTouch gesturesize: "+deltaY);

        // No volume change is made while the bottom info layout is visible.
        if(seekInfoLayout.getVisibility()==View.VISIBLE) {
            return;
        }
        gestureLocked = true;
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float maxLevel = max;
        // Scales the gesture by screenHeight / 1.5 and by the stream maximum, then negates it.
        // For example, deltaY = -100, screenHeight = 600 and max = 15 give -(-100 / 400 * 15) =
        // 3.75.
        float change = -((deltaY / (screenHeight / 1.5f)) * maxLevel);
        // The new level starts from touchStartVolume, is clamped to 0..max, and is truncated to an
        // int. For example, 5 + 3.75 gives 8.
        int newLevel = (int) Math.min(Math.max(touchStartVolume + change, 0.0f), maxLevel);
        // The stream is only written when the gesture moved. adjustVolume still runs so the
        // overlay reflects the current level.
        if (change != 0.0f) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newLevel, 0);
        }
        adjustVolume(maxLevel, newLevel);
    }

    private boolean makeThumbnail(long time, String fullPath, boolean flag) {
        boolean result = false;
        boolean retrieved;
        LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "makeThumbnailWithFFmpegMediaMetaRetriever");
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Thumbnails are 120 dp wide. That is 360 px at density 3.
        int desiredThumbnailWidth = (int) (120 * dm.density);
        String pathMedia = Uri.parse(mediaUrl).getPath();
        // Local DRM media is used by its full URL. An encrypted local file is first decrypted in
        // place so the retriever can read it.
        if (localDrmContent) {
            pathMedia = mediaUrl;
            LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "makeThumbnailWithFFmpegMediaMetaRetriever pathMedia#1: " + pathMedia);
        } else if (fileEncrypted) {
            LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "makeThumbnailWithFFmpegMediaMetaRetriever pathMedia#2: " + pathMedia);
            decryptFile(pathMedia);
        }
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        Bitmap bitmap=null;
        try {
            retriever.setDataSource(pathMedia);
            // The time is in milliseconds but the retriever takes microseconds, hence the factor
            // of 1000.
            bitmap = retriever.getFrameAtTime(time*1000, 3);
            retriever.release();
            retrieved = true;
        } catch (Exception ex) {
            LogHelper.logExceptionSkipped(Boolean.TRUE, TAG, ex);
            retrieved = false;
        }
        // The file is re-encrypted here only when it is decrypted and no scheduled
        // encryption is pending. Otherwise the pending timer handles it.
        if (!fileEncrypted && encryptionTimer == null) {
            encryptFile(pathMedia);
        }
        if (bitmap == null) {
            return false;
        }
        Bitmap scaledThumbnail = TimeFormat.scaleBitmap(this, bitmap, desiredThumbnailWidth);
        File outFile = new File(fullPath);
        try {
            outFile.setWritable(true);
            FileOutputStream fOut = new FileOutputStream(outFile);
            // PNG is lossless, so the quality argument of 90 has no effect on the output.
            scaledThumbnail.compress(Bitmap.CompressFormat.PNG, 90,// 90%
                    fOut);
            fOut.close();
            // The method returns true only when a frame was retrieved and the file could be opened
            // for writing.
            result = retrieved;
        } catch (IOException ex) {
            LogHelper.logExceptionSkipped(Boolean.TRUE, TAG, ex);
        }
        // A tiny file from an early frame is likely blank: retry once 10 seconds later, else drop it.
        if (time < 10000L && outFile.exists() && outFile.length() < 1536L) {
            // flag marks the retry call, so the recursion is at most one level deep.
            if (flag) {
                outFile.delete();
            } else {
                makeThumbnail(10000L + time, fullPath, true);
            }
        }
        return result;
    }

    private void showBufferingStatus(boolean show) {
        LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "showBufferingStatus("+show+")");
        if (show) {
            showProgressDialog();
        } else {
            closeProgressDialog();
        }
    }

    private void endAbnormal() {
        LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "endAbnormal @@@@@");
        endedAbnormally = true;
        startPlayTimer(false, true, true);
        stopKeepAliveLogCheck();
        String msgStopAbnormally = getString(downloadMode ? R.string.msg_play_error_local : R.string.msg_play_error_server);
        DialogHelper.showAlert(this, true, getString(R.string.msg_title_play_error), msgStopAbnormally, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }, false, null);
    }

    private void checkEndReached() {
        // Reaching the end with more than 2 s of media left counts as a stall while fewer than 4
        // retries have been made. For example, time 57000 with duration 60000 pauses for a seek
        // instead of ending.
        if (getLibAxisPlayer().getTime() + 2000L < durationMs && retryCount < 4) {
            reloadMedia();
        } else {
            onEndReached();
        }
    }


    private void askResumeFromLatestPlaytime() {
        ContentInfo contentInfo = StarplayerApplication.getCurrentContent();
        // The check uses isUnsupportedModel, and the prompt is shown only when that returns true
        // and a current content exists.
        boolean isPlayedBefore = this.isUnsupportedModel();
        if (contentInfo != null && isPlayedBefore) {
            String playTimeFormat = formatElapsedTime();
            // An intent with no extras leaves the title empty in the message.
            String titleCurrentPlaying = (getIntent().getExtras() != null) ? getIntent().getExtras().getString("itemTitle") : "";
            String alertMessage = String.format(getString(R.string.msg_hycu_latest_playtime), titleCurrentPlaying, playTimeFormat);
            DialogHelper.showAlert(this, false, null, alertMessage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    handleBackAction();
                }
            }, false, null);
        } else {
            handleBackAction();
        }
    }

    private void onEndReached() {
        LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "endReached");
        // With the A-B loop on, the end restarts the same media and returns early. The playlist, resume
        // state and exit flow are not touched.
        if (abLoopOn) {
            if (usingAndroidPlayer) {
                saveLastPosition(abLoopStartMs);
                loadMedia(null, null);
            } else {
                startPlayTimer(false, false, true);
                loadMediaContent(true);
            }
            return;
        } else if (playList != null && playList.size() > 1) {
            // The finished item is always at the head of the list, so removing index 0 and
            // advancing currentIndex keep the two in step.
            playList.remove(0);
            currentIndex++;
        } else {
            // With no next item, resuming is disabled, so the flow below exits instead of
            // replaying.
            isResumeAllowed = false;
        }
        endedAbnormally = true;
        loaded = false;
        startPlayTimer(false, true, true);
        stopKeepAliveLogCheck();
        // Replay needs both resume allowed and a loaded track. Otherwise the user is asked to
        // exit.
        if (isResumeAllowed && isTrackLoaded) {
            startReplayPlay();
        } else {
            exitWithConfirm(getString(R.string.msg_program_exit_after_played));
        }
    }

    private void onPlaybackIdle() {
    }

    private void showImageWaterMark(ImageView mWatermarkView, ViewGroup.LayoutParams lp, int posIndex, ActionInfo actionInfo) {
        LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "showImageWaterMark");
        int markWidthWidth=0;
        int markWidthHeight=0;
        // The mark occupies 15% of each side of the layout. For example, 1000x600 gives a 150x90
        // cell.
        markWidthWidth = (int) (lp.width * 0.15);
        markWidthHeight = (int) (lp.height * 0.15);

        SessionInfo authInfo = StarplayerApplication.getAuthInfo();
        ContentInfo contentInfo = StarplayerApplication.getCurrentContent();
        // Without a current content there is no path to load, so the view is left as it is.
        if (contentInfo == null) {
            return;
        }
        String pathName = StarplayerApplication.getWatermarkImageSavePath(authInfo.getUserId(), authInfo.getLicenseKey(), actionInfo.getActionType(), contentInfo.getId());
        LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "pathName: "+pathName);
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Decodes at 1/8 of the size in each dimension to keep the watermark bitmap small.
        bitmapOptions.inSampleSize = 8;
        Bitmap myBitmap = BitmapFactory.decodeFile(pathName, bitmapOptions);
        mWatermarkView.setImageBitmap(myBitmap);
        mWatermarkView.setLayoutParams(lp);

        // Positions 1 to 9 form a 3x3 grid in row-major order: 1 is top-left, 5 is center, and 9
        // is bottom-right. Padding pushes the image into that cell, so for position 3 the left
        // padding is 1000 - 150 = 850. Other values leave the padding unchanged.
        switch (posIndex) {
            case 1:
                mWatermarkView.setPadding(0, 0, lp.width - markWidthWidth, lp.height - markWidthHeight);
                break;
            case 2:
                mWatermarkView.setPadding(lp.width / 2 - markWidthWidth / 2, 0, lp.width / 2 - markWidthWidth / 2, lp.height - markWidthHeight);
                break;
            case 3:
                mWatermarkView.setPadding(lp.width - markWidthWidth, 0, 0, lp.height - markWidthHeight);
                break;
            case 4:
                mWatermarkView.setPadding(0, lp.height / 2 - markWidthHeight / 2, lp.width - markWidthWidth, lp.height / 2 - markWidthHeight / 2);
                break;
            case 5:
                mWatermarkView.setPadding(lp.width / 2 - markWidthWidth / 2, lp.height / 2 - markWidthHeight / 2, lp.width / 2 - markWidthWidth / 2, lp.height / 2 - markWidthHeight / 2);
                break;
            case 6:
                mWatermarkView.setPadding(lp.width - markWidthWidth, lp.height / 2 - markWidthHeight / 2, 0, lp.height / 2 - markWidthHeight / 2);
                break;
            case 7:
                mWatermarkView.setPadding(0, lp.height - markWidthHeight, lp.width - markWidthWidth, 0);
                break;
            case 8:
                mWatermarkView.setPadding(lp.width / 2 - markWidthWidth / 2, lp.height - markWidthHeight, lp.width / 2 - markWidthWidth / 2, 0);
                break;
            case 9:
                mWatermarkView.setPadding(lp.width - markWidthWidth, lp.height - markWidthHeight, 0, 0);
                break;
        }
        mWatermarkView.invalidate();

    }

    private void showErrorDialog(String errorMessage) {
        DialogHelper.showAlert(ActivityVideoPlayer.this, true, getString(R.string.msg_title_play_error), errorMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }, false, null);
    }

    private void onPlayStarted() {
        if (false == usingAndroidPlayer) {
            // elapsedMs <= 0 marks the first start of this media. The duration, timestamps and
            // extra dialog are set up only then.
            if (elapsedMs <= 0) {
                // The length is read from the player only when no duration is known yet.
                if (0 == durationMs) {
                    durationMs = getLibAxisPlayer().getLength();
                    updateRepeatState();
                    applyPlaybackState();
                }
                ContentInfo contentInfo = StarplayerApplication.getCurrentContent();
                if (contentInfo == null) {
                    return;
                }
                saveTotalTime(contentInfo);
                if (audioOnly) {
                    findViewById(R.id.player_bg_eq).bringToFront();
                    findViewById(R.id.player_bg_eq).setVisibility(View.VISIBLE);
                    startEqualizerTimer();
                } else {
                    backgroundView.setVisibility(View.INVISIBLE);
                    findViewById(R.id.player_bg_eq).setVisibility(View.INVISIBLE);
                }
                // All four timestamps share the start moment. Later elapsed-time math subtracts
                // from them.
                elapsedMs = System.currentTimeMillis();
                aspectStartMs = System.currentTimeMillis();
                lastPlayDateTime3 = System.currentTimeMillis();
                lastRefreshMs = System.currentTimeMillis();
            }
            // Option, subtitle and audio buttons are enabled only once the player reports playing.
            if (getLibAxisPlayer().isPlaying()) {
                speedUpButton.setEnabled(true);
                speedDownButton.setEnabled(true);
                speedDefaultButton.setEnabled(true);
                updateSpeedIcon(true);
            }
        }
        videoHandler.sendEmptyMessage(CONTROLS_SHOW);
        // Playback has started, so any seek request is treated as settled.
        hasPendingSeek = false;

        showBufferingStatus(false);
        // When the controls are locked, the overlay is forced hidden. Otherwise a visible overlay
        // is reset and shown again so its hide timer restarts.
        if (controlsLocked) {
            controlsShowing = true;
            hideOverlay(true);
        } else if (controlsShowing) {
            controlsShowing = false;
            showOverlay(0);
        }

        playerReady = true;
    }

    private void showInfo(String infoMessage) {
        LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "showInfo(String text)");
        infoText.setVisibility(View.VISIBLE);
        infoText.setText(infoMessage);
        // Removes a pending fade so the new text stays until it is explicitly faded.
        videoHandler.removeMessages(INFO_FADEOUT);
    }

    private boolean containsIgnoreCase(String value, String[] collection) {
        // A null value or collection counts as no match.
        if (value == null || collection == null) {
            return false;
        }
        for (int i = 0; i < collection.length; i++) {
            if (value.equalsIgnoreCase(collection[i])) {
                return true;
            }
        }
        return false;
    }

    private void showOverlay(int showType) {
        LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "showOverlay(timeout)");
        // Cancels the previous hide timer before scheduling a new one, so taps extend the visible
        // time instead of stacking timers.
        if (unlockIconTimer != null) {
            unlockIconTimer.cancel();
            unlockIconTimer = null;
        }
        unlockIcon.setVisibility(View.GONE);
        hideVolumeOverlay();
        hideBrightnessOverlay();
        videoHandler.removeMessages(OVERLAY_FADEOUT);
        videoHandler.sendEmptyMessage(CONTROLS_SHOW);
        // The panels are shown and refreshed only on the hidden-to-shown transition. The hide
        // timer is rescheduled every time.
        if (!controlsShowing) {
            controlsShowing = true;
            controlsView.setVisibility(View.VISIBLE);
            seekbarControl.setVisibility(View.VISIBLE);
            bottomPanel.setVisibility(View.VISIBLE);
            showControlBarIfIdle();
            setSystemUiFlags(false);
        }
        scheduleHideControls();
        refreshPausePlayOverlay();
    }

    private void exitWithConfirm(String msgExit) {
        // Without a referer return, the exit is immediate: download mode opens the lecture list
        // and other modes finish.
        if (!isRefererReturn()) {
            if (this.downloadMode) {
                openLectureList();
            } else {
                finish();
            }
        } else {
            if (this.downloadMode) {
                finish();
                openLectureList();
            } else {
                // The referer is opened in a browser only after confirmation and only when it is
                // non-empty. Passing the package name as the application id lets the browser reuse
                // its tab for this app.
                DialogHelper.showAlert(this, false, getString(R.string.msg_program_exit), msgExit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentInfo contentInfo = StarplayerApplication.getCurrentContent();
                        if (contentInfo != null) {
                            String referer = contentInfo.getReferer();
                            LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "Referer: " + contentInfo.getReferer());

                            if (referer != null && referer.length() > 0) {
                                Uri webUri = Uri.parse(referer);
                                Intent myIntent = new Intent(Intent.ACTION_VIEW, webUri);
                                myIntent.putExtra("com.android.browser.application_id", getPackageName());
                                startActivity(myIntent);
                            }
                        }
                        // exitRequested is set before finish so later lifecycle code can tell this
                        // was a user exit.
                        exitRequested = true;
                        finish();
                    }
                }, false, null);
            }
        }
    }

    private void toggleBookmarkOverlay(boolean visible) {
        // Edit mode is reset on every toggle, so reopening the overlay never keeps a half-finished
        // edit.
        favoriteOverlay.resetEditMode();
        int animResId;
        if (visible) {
            animResId = R.anim.ani_translate_bottom_up;
        } else {
            animResId = R.anim.ani_translate_bottom_down;
        }
        favoriteOverlay.startAnimation(AnimationUtils.loadAnimation(this, animResId));

        if (visible) {
            this.bookmarkButton.setImageResource(R.drawable.playview_btn_bookmark_on);
            // When the seek bar is visible, the overlay is lifted above it with a 10 px gap so the
            // two do not overlap.
            if (this.seekBar.getVisibility() == View.VISIBLE) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.favoriteOverlay.getLayoutParams();
                layoutParams.bottomMargin = (int) this.seekBar.getRangeSeekbarHeight() + 10;
                this.favoriteOverlay.setLayoutParams(layoutParams);
            }
        } else {
            this.bookmarkButton.setImageResource(R.drawable.playview_btn_bookmark_normal);
        }

        int visibilty;
        if (visible) {
            visibilty = View.VISIBLE;
        } else {
            visibilty = View.INVISIBLE;
        }
        favoriteOverlay.setVisibility(visibilty);
    }

    private void fadeOutInfo() {
        LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "fadeOutInfo");
        if (infoText.getVisibility() == View.VISIBLE) {
            infoText.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        }
        infoText.setVisibility(View.INVISIBLE);
    }

    private void onMediaPlayerTimeChanged() {
        LogHelper.logWarningSkipped(Boolean.TRUE, TAG, ">> MediaPlayerTimeChanged");
        if (getLibAxisPlayer().isPlaying()) {
            // Background play with SMI subtitles takes priority. SRT subtitles are shown only in
            // landscape, and otherwise the info text is hidden.
            if (smiEnabled && smiSubtitles != null) {
                showSmiSubtitles(this);
            } else {
                if (srtEnabled && srtSubtitles != null) {
                    showSrtSubtitles(this);
                } else {
                    hideInfoText(this);
                }
            }
            // With a play range set, playback stops at maxSeekBound and is treated as a normal
            // end. The check is skipped when the bound is not before the duration or the end was
            // already handled.
            if (isAbLoopSet() && !endedAbnormally && this.maxSeekBound < durationMs && getLibAxisPlayer().getTime() >= this.maxSeekBound) {
                getLibAxisPlayer().pause();
                onEndReached();
            }
            // The position is estimated from the stored playTime plus wall-clock time since
            // elapsedMs. onPlayTick fires once that reaches the bookmark. A zero bookmark disables
            // the check.
            if (bookmarkMs > 0 && playTime + (System.currentTimeMillis() - elapsedMs) >= bookmarkMs) {
                onPlayTick();
            }
        }
    }

    private void toggleIndexList(boolean visible) {
        // An empty index list is never shown, and the button state is left untouched.
        if (indexListOverlay.getIndexListSize() <= 0)
            return;
        // In download mode the playlist and index overlays share space, so showing the index hides
        // the playlist.
        if (visible && downloadMode) {
            playListOverlay.setVisibility(View.INVISIBLE);
            listButton.setImageResource(R.drawable.playview_btn_list_off);
        }
        int animResId;
        if (visible) {
            animResId = android.R.anim.fade_in;
        } else {
            animResId = android.R.anim.fade_out;
        }
        indexListOverlay.startAnimation(AnimationUtils.loadAnimation(this, animResId));

        int visibility;
        if (visible) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        indexListOverlay.setVisibility(visibility);

        if (visible) {
            if (this.abLoopOn) {
                // The A-B loop is switched off while the index list is open.
                setAbLoop(false);
            }
            indexListButton.setImageResource(R.drawable.playview_btn_index_list_on);
            this.controlBar.setVisibility(View.INVISIBLE);
        } else {
            indexListButton.setImageResource(R.drawable.playview_btn_index_list_off);
            showControlBarIfIdle();
        }
    }

    // Decrypts the media file for playback and encrypts it again two seconds later.
    private void scheduleEncryption() {
        // Local DRM media is not a local encrypted file, so nothing is decrypted or encrypted
        // for it.
        if (localDrmContent) {
            return;
        }
        // A previous pending encryption is cancelled so the file is not encrypted while this
        // playback setup is in progress.
        if (encryptionTimer != null) {
            encryptionTimer.cancel();
            encryptionTimer = null;
        }
        // fileEncrypted also tracks the file state here: true means still encrypted. It is
        // cleared once the file is decrypted, which then lets makeThumbnail and the timer
        // re-encrypt.
        if (fileEncrypted) {
            String pathMedia = Uri.parse(mediaUrl).getPath();
            decryptFile(pathMedia);
            fileEncrypted = false;
            LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "Decryption Complete");
        }
        encryptionTimer = new Timer();
        encryptionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Encryption only runs if the file is still marked decrypted when the timer fires.
                if (!fileEncrypted) {
                    String pathMedia = "";
                    try {
                        pathMedia = Uri.parse(mediaUrl).getPath();
                        encryptFile(pathMedia);
                        LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "Encryption Complete");
                    } catch (Exception ex) {
                        LogHelper.logErrorWithThrowable(Boolean.TRUE, TAG, "error : " + ex.getMessage(), ex);
                    }
                }
            }
        }, 2000L);
    }

    private void loadMedia() {
        String oldMUrl = "";
        // oldMUrl is the location passed with the intent and is compared against the current
        // mediaUrl to detect a change of media.
        if (getIntent() != null && getIntent().getExtras() != null) {
            oldMUrl = getIntent().getExtras().getString("itemLocation");
        }
        ContentInfo contentInfo = StarplayerApplication.getCurrentContent();

        // FLAG_SECURE is cleared only for the CS app check, which allows screen capture in that
        // case.
        if (checkCSApp()) {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        }
        checkBluetoothConnected(this);

        // The first call always loads. Later calls reload only when the media or its owner
        // changed.
        if (!loaded) {
            LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #1");
            loadMedia(null, null);
        } else if (this.isResumeOnStart) {
            LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #2");
            // A different URL on resume discards the saved position so the new media starts fresh.
            if (!mediaUrl.equals(oldMUrl)) {
                pendingPosition = -1;
                resetState();
            }
            dragging = false;
            loadMedia(null, null);
            this.isResumeOnStart = false;
        } else if (!localDrmContent) {
            // Before reloading, the play timer and keep-alive check are stopped, along with
            // whichever Android player is active, so two players never run at once.
            if (!mediaUrl.equalsIgnoreCase(oldMUrl)) {
                LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #9");

                startPlayTimer(false, true, true);
                stopKeepAliveLogCheck();
                if (usingAndroidPlayer) {
                    LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #10");
                    if (useAndroidPlayer) {
                        nativePlayer.stop();
                    } else {
                        videoView.stopPlayback();
                    }
                } else {
                    LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #11");
                }
                LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #12");
                loadMedia(null, null);
            }
            else if (!this.currentUserId.equals(contentInfo.getUserId())) {
                LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #13");
                loadMedia(null, null);
            }
            LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #14");
        } else {

            LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #3");

            if (oldMUrl != null && mediaUrl != null) {
                LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #4");
                // Local DRM items are compared by last path segment only, so the same file
                // under a different path does not reload.
                if (!Uri.parse(oldMUrl).getLastPathSegment().equalsIgnoreCase(Uri.parse(mediaUrl).getLastPathSegment())) {
                    LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #5");

                    startPlayTimer(false, true, true);
                    stopKeepAliveLogCheck();
                    if (usingAndroidPlayer) {
                        LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #6");
                        if (useAndroidPlayer) {
                            nativePlayer.stop();
                        } else {
                            videoView.stopPlayback();
                        }

                    } else {
                        LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #7");
                    }
                    LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #8");

                    loadMedia(null, null);
                }
            }
        }
        // Content info is always refreshed, even when no reload happened.
        loadContentInfo(contentInfo);
    }

    private void togglePlayList(boolean visible) {
        if (visible) {
            // The playlist and index overlays are never visible together, and the index data is
            // refreshed when the playlist opens.
            indexListOverlay.setVisibility(View.INVISIBLE);
            updateIndexList();
        }
        int animResId;
        if (visible) {
            animResId = android.R.anim.fade_in;
        } else {
            animResId = android.R.anim.fade_out;
        }
        this.playListOverlay.startAnimation(AnimationUtils.loadAnimation(this, animResId));

        int visibility;
        if (visible) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        playListOverlay.setVisibility(visibility);

        if (visible) {
            listButton.setImageResource(R.drawable.playview_btn_list_on);
            // The control bar is hidden while a list overlay is open. On close it comes back only
            // if the player is idle.
            this.controlBar.setVisibility(View.INVISIBLE);
        } else {
            listButton.setImageResource(R.drawable.playview_btn_list_off);
            showControlBarIfIdle();
        }
    }

    // Restores the file header from the "h" asset, or XORs the first 100 bytes with the device id
    public static void decryptFile(String _path) {
        if (localDrmContent) return;
        Boolean DEBUG = true;
        LogHelper.logErrorSkipped(DEBUG, LOGTAG, "@@@@@ fileDecryption()");

        if (Uri.parse(_path) != null && Uri.parse(_path).getLastPathSegment() != null) {
            String extension = Uri.parse(_path).getLastPathSegment().toUpperCase(Locale.getDefault());
            if (extension.endsWith("mp3".toUpperCase())) return;
        }

        try {
            RandomAccessFile raf = new RandomAccessFile(_path, "rw");
            byte[] header = new byte[4]; // 파일 헤더 바이트 배열
            byte[] text_bytes = "aaaa".getBytes();
            raf.read(header, 0, header.length); // 파일 헤더 읽기
            if (bytesEqual(header, text_bytes)) { // aaaa와 현재 헤더비교
                InputStream important_text_file_is = StarplayerApplication.getAppContext().getAssets().open("h");
                BufferedInputStream important_text_file_bis = new BufferedInputStream(important_text_file_is);
                byte[] important_text_file_value = new byte[4];
                important_text_file_bis.read(important_text_file_value, 0, important_text_file_value.length);
                raf.seek(0); // raf의 위치를 0으로 이동
                raf.write(important_text_file_value, 0, important_text_file_value.length); // 에셋 값으로 헤더를 덮어씀
                important_text_file_bis.close();
            } else {
                if (header[0] != 0) {
                    byte[] decrypted_bytes_each_time, original_bytes_each_time, id;
                    decrypted_bytes_each_time = new byte[100];
                    original_bytes_each_time = new byte[100];
                    String id_temp = Settings.Secure.getString(StarplayerApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    id = id_temp.getBytes();
                    int i, j;
                    i = 0;
                    j = 0;
                    raf.seek(0);// [1]읽음
                    raf.read(original_bytes_each_time, 0, 100);
                    do {
                        decrypted_bytes_each_time[i] = (byte) (original_bytes_each_time[i] ^ id[j]);
                        i = i + 1;
                        j = j + 1;
                        if (j == id.length) {
                            j = 0;
                        }
                    } while (i < 100);
                    raf.seek(0);// [2]씀
                    raf.write(decrypted_bytes_each_time, 0, 100);
                    raf.seek(0);// [1]읽음
                    raf.read(original_bytes_each_time, 0, 100);
                    raf.seek(0);
                }
            }
            raf.close();
            fileEncrypted = false;
            LogHelper.logErrorSkipped(DEBUG, LOGTAG, "@@@@@ fileDecryption() OK !!!");
        } catch (Exception e) {
            LogHelper.logErrorWithThrowable(DEBUG, LOGTAG, "error : " + e.getMessage(), e);
        }
    }

    private static CharSequence trimTrailingNewlines(CharSequence text) {
        if (text.length() > 0) {
            while (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
                // remove trailing newline
                text = text.subSequence(0, text.length() - 1);
            }
        }
        return text;
    }

    private void showControlBarIfIdle() {
        if (!controlsShowing) {
            return;
        }
        if (playListOverlay.isShown() || indexListOverlay.isShown()) {
            // do not show
        } else {
            controlBar.setVisibility(View.VISIBLE);
        }
    }

    // XORs the first 100 bytes with the device id unless the file starts with "t"
    public static void encryptFile(String _path) {
        if (localDrmContent) return;

        if (_path != null && !_path.isEmpty()) {
            Uri url = Uri.parse(_path);
            String fileName = url.getLastPathSegment();
            if (fileName != null && !fileName.isEmpty()) {
                fileName = fileName.toUpperCase(Locale.getDefault());
                if(fileName.endsWith("mp3".toUpperCase())) return;
            }
        }

        LogHelper.logErrorSkipped(true, LOGTAG, "@@@@@ fileEncryption()");
        try {
            RandomAccessFile raf = new RandomAccessFile(_path, "rw");
            byte[] header = new byte[1]; // 파일 헤더 바이트 배열
            byte[] text_bytes = "t".getBytes();
            raf.read(header, 0, header.length); // 파일 헤더 읽기
            if (bytesEqual(header, text_bytes) == false) {
                byte[] encrypted_bytes_each_time, original_bytes_each_time, id;
                encrypted_bytes_each_time = new byte[100];
                original_bytes_each_time = new byte[100];
                String id_temp = Settings.Secure.getString(StarplayerApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                id = id_temp.getBytes();

                int i, j;
                i = 0;
                j = 0;
                raf.seek(0);// [1]읽음
                raf.read(original_bytes_each_time, 0, 100);
                do {
                    encrypted_bytes_each_time[i] = (byte) (original_bytes_each_time[i] ^ id[j]);
                    i = i + 1;
                    j = j + 1;
                    if (j == id.length) {
                        j = 0;
                    }
                } while (i < 100);
                raf.seek(0);// [2]씀
                raf.write(encrypted_bytes_each_time, 0, 100);
                raf.seek(0);// [1]읽음
                raf.read(original_bytes_each_time, 0, 100);
                raf.seek(0);
            }
            raf.close();
            fileEncrypted = true;
            LogHelper.logErrorSkipped(true, LOGTAG, "@@@@@ fileEncryption() OK !!!");
        } catch (Exception e) {
            LogHelper.logErrorWithThrowable(true, LOGTAG, "error : " + e.getMessage(), e);
        }
    }

    private boolean checkOfflineLicense() {
        LogHelper.logErrorSkipped(DEBUG, LOGTAG, "offLineCheck()");

        String license = StarplayerApplication.getAuthInfo().getLicenseKey();
        String userId = StarplayerApplication.getAuthInfo().getUserId();

        LicenseDatabase licenseDatabase = new LicenseDatabase(this);
        String msgType = licenseDatabase.getMessageType(license, userId);
        licenseDatabase.close();

        LogHelper.logErrorSkipped(DEBUG, LOGTAG, "offLineCheck() >> license:" + license);
        LogHelper.logErrorSkipped(DEBUG, LOGTAG, "offLineCheck() >> msgType:" + msgType);
        LogHelper.logErrorSkipped(DEBUG, LOGTAG, "offLineCheck() >> userId:" + userId);
        if (msgType != null && msgType.equalsIgnoreCase("1")) {
            ContentInfo con = StarplayerApplication.getCurrentContent();
            if (con == null) {
                LogHelper.logErrorSkipped(DEBUG, LOGTAG, "offLineCheck() >> con:" + con);
                LogHelper.logErrorSkipped(DEBUG, LOGTAG, "ActivitySiteList ########################## 3");
                startActivity(new Intent(ActivityVideoPlayer.this, ActivitySiteList.class));
                finish();
                return false;

            } else {
                String contentId = con.getId();
                String limitDate = con.getLimitDateString(null);

                MissedAppEventDb missedAppEventDb = new MissedAppEventDb(this);
                String max_date = missedAppEventDb.getMaxDate2("begin_content", license, contentId);
                String min_date = missedAppEventDb.getMinDate("begin_content", license, contentId);
                LogHelper.logErrorSkipped(DEBUG, LOGTAG, "offLineCheck() >> maxDate:" + max_date);
                LogHelper.logErrorSkipped(DEBUG, LOGTAG, "offLineCheck() >> minDate:" + min_date);
                LogHelper.logErrorSkipped(DEBUG, LOGTAG, "offLineCheck() >> limit_date:" + limitDate);
                LogHelper.logErrorSkipped(DEBUG, LOGTAG, "offLineCheck() >> diffOfDate(minDate, maxDate):" + StarplayerApplication.diffDaysOfDate(min_date, max_date));
                LogHelper.logErrorSkipped(DEBUG, LOGTAG, "offLineCheck() >> diffOfDate(maxDate, limit_date):" + StarplayerApplication.diffDaysOfDate(max_date, limitDate));
                boolean dateErrYn = limitDate != null && max_date != null && StarplayerApplication.diffDaysOfDate(max_date, limitDate) > 0 && StarplayerApplication.diffDaysOfDate(min_date, max_date) > 14;
                missedAppEventDb.close();
                return dateErrYn;
            }
        }
        return false;
    }

    private void showProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        LogHelper.logErrorSkipped(DEBUG, LOGTAG, "showProgressDlg()");
        if (progressBar.getVisibility() != View.VISIBLE && !downloadMode) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void addContentsUsageLog(boolean sendEvent, boolean isEndContent) {
        LogHelper.logErrorSkipped(DEBUG, LOGTAG, "addContentsUsageLog(sendEvent: " + sendEvent + ", isEndContent: " + isEndContent + ")");

        if (!isSeekPausing) {
            updateWatchTime(isEndContent);
        }

        saveCurrentPosition();
        if (isPlayingNow() || endedAbnormally) {
            calcPlayTime(false);
        }
        String eventType = "streaming";
        if (downloadMode) {
            eventType = "download";
        }
        LogHelper.logErrorSkipped(DEBUG, LOGTAG, "addContentsUsageLog() >> isLocalMedia: " + downloadMode);
        LogHelper.logErrorSkipped(DEBUG, LOGTAG, "addContentsUsageLog() >> lastPosition: " + lastPosition);

        if (lastPosition > 0) {
            reportStreamingStats(lastPosition, playTimeTracker.getPlayTime());

            if (sendEvent) {
                appEventCtrl = new AppEventCtrl(ActivityVideoPlayer.this);
                ContentInfo con = StarplayerApplication.getCurrentContent();
                String id = null;
                String url = null;
                if (con != null) {
                    id = con.getId();
                    url = con.getUrl();
                    LogHelper.logErrorSkipped(DEBUG, LOGTAG, "addContentsUsageLog() >> contentId: " + id);
                    LogHelper.logErrorSkipped(DEBUG, LOGTAG, "addContentsUsageLog() >> contentUrl: " + url);
                }

                if (isEndContent) {
                    if (isPlayingNow() || endedAbnormally) {
                        if (appEventCtrl != null && con != null) {
                            appEventCtrl.endContent(id, url, eventType, bookmarkMs, playTimeTracker.getPlayTime()
                                    , playTimeTracker.getVodTime(), playTimeTracker.getMvodTime(), playTimeTracker.getMvodTime(), playTimeTracker.getVodTime(), playTimeTracker.getMvodTime()
                                    , lastPosition, durationMs, backHandler, null, con.getUserAgent(), lastMediaKey
                                    , playTimeTracker.getLodTime(), playTimeTracker.getLoopTime(), playTimeTracker.getLoopMediaTime(), 0L);
                        }
                    } else {
                        playTimeLatest = 0;
                        if (appEventCtrl != null && con != null) {
                            appEventCtrl.endContent(id, url, eventType, bookmarkMs, playTimeTracker.getPlayTime()
                                    , playTimeTracker.getVodTime(), playTimeTracker.getMvodTime(), playTimeTracker.getMvodTime(), playTimeTracker.getVodTime(), playTimeTracker.getMvodTime()
                                    , lastPosition, durationMs, backHandler, null, con.getUserAgent(), lastMediaKey
                                    , playTimeTracker.getLodTime(), playTimeTracker.getLoopTime(), playTimeTracker.getLoopMediaTime(), 0L);
                        }

                    }
                    LogHelper.logErrorSkipped(DEBUG, LOGTAG, "addContentsUsageLog() >> playTimeLatest: " + playTimeLatest);
                } else {
                    if (isPlayingNow() || abLoopOn) {
                        if (appEventCtrl != null && con != null) {
                            appEventCtrl.playingContent(id, url, eventType, bookmarkMs, playTimeTracker.getPlayTime(), playTimeTracker.getVodTime(), playTimeTracker.getMvodTime(), playTimeTracker.getVodTime(), lastPosition, durationMs, delayHandler, null, con.getUserAgent(), playbackSpeed, playTimeTracker.getLoopTime(), playTimeTracker.getLoopMediaTime(), playTimeTracker.getLodTime(), lastMediaKey);
                        }
                    }
                }
                playTimeTracker.reset();
                resetLimitReset();
            }
        }
    }

    public static void fileEncryptionCheck() {
        if (localDrmContent) return;

        LogHelper.logErrorSkipped(true, LOGTAG, "fileEncryptionCheck()");
        if (!fileEncrypted) {
            try {
                encryptFile(Uri.parse(mediaUrl).getPath());
            } catch (Exception e) {
                LogHelper.logErrorWithThrowable(true, LOGTAG, "error : " + e.getMessage(), e);
            }
        }
    }

    private void showPauseIconTemporarily() {
        unlockIcon.setVisibility(View.VISIBLE);
        if (unlockIconTimer != null) {
            unlockIconTimer.cancel();
            unlockIconTimer = null;
        }
        unlockIconTimer = new Timer();
        unlockIconTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ActivityVideoPlayer.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        unlockIcon.setVisibility(View.GONE);
                        setSystemUiFlags(true);
                        unlockIconTimer = null;
                    }
                });
            }
        }, 3000);
    }

    private android.media.MediaPlayer.OnCompletionListener createCompletionListener() {
        return new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                LogHelper.logWarningSkipped(DEBUG, LOGTAG, "basePlayerOnCompleteionListener >>> onCompletion");
                long currentMs = 0L;
                if (useAndroidPlayer) {
                    currentMs = nativePlayer.getCurrentPosition();
                } else {
                    currentMs = videoView.getCurrentPosition();
                }

                if (0 < currentMs && currentMs + 1000 < durationMs) {
                    endAbnormal();
                } else {
                    onEndReached();
                }
            }
        };
    }

    private Handler createPlaybackHandler() {
        return new ContentCheckHandler(this);
    }


    private void showSeekInfo(String timeText, String amountText) {
        hideVolumeOverlay();
        hideBrightnessOverlay();

        seekInfoText.setText(timeText);
        seekAmountText.setText(amountText);
        if (seekInfoLayout.getVisibility() != View.VISIBLE) {
            seekInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    private android.media.MediaPlayer.OnErrorListener createErrorListener() {
        return new android.media.MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                LogHelper.logError(DEBUG, LOGTAG, "basePlayerOnErrorListener >>> onError");
                String msgText = null;
                int resId = com.tellalio.starplayer.R.string.msg_play_error_unknown;
                if (what == android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    resId = com.tellalio.starplayer.R.string.msg_play_error_server;
                }
                switch (extra) {
                    case android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        msgText = "MediaPlayer.MEDIA_ERROR_TIMED_OUT";
                        break;
                    case android.media.MediaPlayer.MEDIA_ERROR_IO:
                        msgText = "MediaPlayer.MEDIA_ERROR_IO";
                        break;
                    case android.media.MediaPlayer.MEDIA_ERROR_MALFORMED:
                        msgText = "MediaPlayer.MEDIA_ERROR_MALFORMED";
                        break;
                    case android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        msgText = "MediaPlayer.MEDIA_ERROR_UNSUPPORTED";
                        break;
                    default:
                        LogHelper.logErrorSkipped(DEBUG, LOGTAG, "onError.extra: " + extra);
                        break;
                }
                if (msgText == null) msgText = "onError.extra: " + extra;
                LogHelper.logErrorSkipped(DEBUG, LOGTAG, msgText);
                calcPlayTime(true);
                stopKeepAliveLogCheck();
                startPlayTimer(false, true, false);
                DialogHelper.showAlertWithResources(ActivityVideoPlayer.this, true,
                        com.tellalio.starplayer.R.string.msg_title_play_error
                        , resId, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }, false, null);
                return true;
            }
        };
    }

    private Handler createIndexListHandler() {
        return new IndexListHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 12346:
                        IndexEntry indexItem = (IndexEntry) msg.obj;
                        if (indexItem != null) {
                            long position = indexItem.getOffset() * 1000L;
                            if (position < durationMs) {
                                seekToPosition(position);
                            }
                        }
                        break;
                }
            }
        };
    }

    private static void showSmiSubtitles(ActivityVideoPlayer player) {
        int countSmi = StarplayerApplication.getSmiSyncIndex(getLibAxisPlayer().getTime(), smiSubtitles);
        Boolean DEBUG = true;
        LogHelper.logErrorSkipped(DEBUG, LOGTAG, "showSmiSubtitles countSmi: " + countSmi);
        LogHelper.logErrorSkipped(DEBUG, LOGTAG, "showSmiSubtitles color: " + player.subtitleColor);

        if (countSmi >= 0) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) player.subtitleView.getLayoutParams();
            if (player.controlBar.getVisibility() == View.VISIBLE) {
                layoutParams.bottomMargin = (int) player.seekBar.getRangeSeekbarHeight();
            } else {
                layoutParams.bottomMargin = 0;
            }

            int shadowColor;
            if (isLightColor(player.subtitleColor)) {
                shadowColor = Color.BLACK;
            } else {
                shadowColor = Color.WHITE;
            }

            player.subtitleView.setLayoutParams(layoutParams);
            player.subtitleView.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
            player.subtitleView.setVisibility(View.VISIBLE);
            player.subtitleView.setShadowLayer(1.0F, 1.0F, 1.0F, shadowColor);
            player.subtitleView.setTextColor(player.subtitleColor);
            player.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, player.subtitleTextSize);
            String subtitleText = smiSubtitles.get(countSmi).getLabel();
            player.subtitleView.setText(trimTrailingNewlines(Html.fromHtml(subtitleText)));
            player.subtitleView.invalidate();
        } else {
            player.subtitleView.setText("");
        }
    }

    private static class PlaylistHandler extends Handler {
        protected ActivityVideoPlayer activity;

        public PlaylistHandler(ActivityVideoPlayer activity) {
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
                    startEqualizerTimer();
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
                        ContentsDatabase contentsDatabase = new ContentsDatabase(StarplayerApplication.getAppContext(), authInfo.getLicenseKey(), authInfo.getUserId());
                        contentsDatabase.setTotalTime(currentContent.getId(), durationMs);
                        contentsDatabase.close();
                    }

                    updateRepeatState();
                    // On a playback error the dialog closes the activity when dismissed. The
                    // return stops the timers and the delayed start from being scheduled for
                    // content that cannot play.
                    if (isAbLoopSet()) {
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

                    // These four timestamps are the starting points for calcPlayTime,
                    // calcPlayTimeSecond, calcPlayTimeThird and updateWatchTime. Each of those
                    // measures elapsed time from the value set here.
                    aspectStartMs = System.currentTimeMillis();
                    elapsedMs = System.currentTimeMillis();
                    lastPlayDateTime3 = System.currentTimeMillis();
                    lastRefreshMs = System.currentTimeMillis();
                    startPlayTimer(true, false, true);
                    playTimeTracker.start();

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
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    videoView.start();
                                }
                                videoHandler.sendEmptyMessage(CONTROLS_SHOW);
                            }

                            if (downloadMode) {
                                scheduleEncryption();
                            }
                        }
                    }, 3000L);
                } else {
                    playPauseButton.setImageResource(R.drawable.playview_control_btn_stop);
                }

                videoHandler.sendEmptyMessage(CONTROLS_SHOW);
                showBufferingStatus(false);
            }
        };
    }

    private Handler createPlayerSessionHandler() {
        return new PlayerSessionHandler(ActivityVideoPlayer.this);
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
            activity.subtitleView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            activity.subtitleView.setVisibility(View.VISIBLE);
            activity.subtitleView.setShadowLayer(1.0f, 1.0f, 1.0f, shadowColor);
            activity.subtitleView.setTextColor(activity.subtitleColor);
            activity.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.subtitleTextSize);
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
    private void calcPlayTime(boolean isPlay) {
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "before calcPlayTime(isplay:" + isPlay + "): playTime=" + this.playTime + ", playTimeLatest=" + this.playTimeLatest + ", playTimeLatestSum=" + this.playTimeLatestSum + ", lastPlayDateTime=" + this.aspectStartMs);
        // The time is counted only while abLoopStartMs or abLoopEndMs still holds its -1000
        // default.
        if (!isPlay && 0 < this.aspectStartMs && (this.abLoopStartMs == -1000 || this.abLoopEndMs == -1000)) {
            this.playTimeLatest =   System.currentTimeMillis() - this.aspectStartMs;

            this.playTime = this.playTime + this.playTimeLatest;

            this.playTimeLatestSum = this.playTimeLatestSum + this.playTimeLatest;
        }
        this.aspectStartMs = System.currentTimeMillis();
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "after calcPlayTime(isplay:" + isPlay + "): playTime=" + this.playTime + ", playTimeLatest=" + this.playTimeLatest + ", playTimeLatestSum=" + this.playTimeLatestSum + ", lastPlayDateTime=" + this.aspectStartMs);
        calcPlayTimeSecond(isPlay);
    }

    private Handler createPlaylistHandler() {


return new PlaylistHandler(ActivityVideoPlayer.this) {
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
                    activity.addContentsUsageLog(true, false);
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
                    // loadMedia reads them as if the activity had been launched for that item.
                    activity.getIntent().putExtra("itemLocation", Uri.fromFile(new File(firstVideo.getFilePath())).toString());
                    activity.getIntent().putExtra("itemTitle", String.format("[%s] %s", firstVideo.getCategory(), firstVideo.getTitle()));
                    Map<String, Long> usageMap = StarplayerApplication.getUsageLogMap(firstVideo.getRUserId(), firstVideo.getId(), "download");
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

                    // forceStart is set before loadMedia so the restart happens even though
                    // the activity is already running.
                    activity.forceStart = true;
                    activity.loadMedia(null, null);
                    loadContentInfo(firstVideo);
                }
            }
        };
    }

    private void showTextWaterMark(TextView textView, ViewGroup.LayoutParams layoutParams, int position, String color, float textSize, String text) {
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "showTextWaterMark");
        // The position code 1 to 9 follows a 3x3 grid (top row, middle row, bottom row, each left,
        // centre, right) using Android Gravity values. Any other code keeps the view's current
        // gravity.
        switch (position) {
            case 1:
                textView.setGravity(Gravity.LEFT);
                break;
            case 2:
                textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                break;
            case 3:
                textView.setGravity(Gravity.RIGHT);
                break;
            case 4:
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                break;
            case 5:
                textView.setGravity(Gravity.CENTER);
                break;
            case 6:
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                break;
            case 7:
                textView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                break;
            case 8:
                textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                break;
            case 9:
                textView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                break;
        }
        // Color.parseColor throws IllegalArgumentException if the colour string cannot be parsed.
        textView.setTextColor(Color.parseColor(color));
        // Scaled pixels, so the watermark follows the user's font size.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setText(text);
        textView.setLayoutParams(layoutParams);
        textView.invalidate();
    }

    /**
     * Works like calcPlayTime but on the second clock (elapsedMs, playTime2, playTimeLatestSum2)
     * and with the same -1000 sentinel check. It then passes on to calcPlayTimeThird.
     */
    private void calcPlayTimeSecond(boolean isPlay) {
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "before calcPlayTime2(isplay:" + isPlay + "): playTime2=" + this.playTime2 + ", playTimeLatest2=" + this.playTimeLatest2 + ", playTimeLatestSum2=" + this.playTimeLatestSum2 + ", lastPlayDateTime2=" + this.elapsedMs);
        if (!isPlay && 0 < this.elapsedMs && (this.abLoopStartMs == -1000 || this.abLoopEndMs == -1000)) {
            this.playTimeLatest2 =   System.currentTimeMillis() - this.elapsedMs;

            this.playTime2 = this.playTime2 + this.playTimeLatest2;

            this.playTimeLatestSum2 = this.playTimeLatestSum2 + this.playTimeLatest2;
        }
        this.elapsedMs = System.currentTimeMillis();
        calcPlayTimeThird(isPlay);
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "after calcPlayTime2(isplay:" + isPlay + "): playTime2=" + this.playTime2 + ", playTimeLatest2=" + this.playTimeLatest2 + ", playTimeLatestSum2=" + this.playTimeLatestSum2 + ", lastPlayDateTime2=" + this.elapsedMs);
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
        hideBrightnessOverlay();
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
        volumeOverlay.setVisibility(View.VISIBLE);
        volumeLabel.setText(String.valueOf(volumePercent) + "%");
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
                        hideVolumeOverlay();
                    }
                });
            }
        }, 1000L, 1000L);
    }

    /**
     * The third clock has no A-B loop sentinel check. A pause call always adds the time since
     * lastPlayDateTime3 once that time has been stamped.
     */
    private void calcPlayTimeThird(boolean isPlay) {
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "before calcPlayTime2(isplay:" + isPlay + "): playTime2=" + this.playTime3 + ", playTimeLatest2=" + this.playTimeLatest3 + ", playTimeLatestSum2=" + this.playTimeLatestSum3 + ", lastPlayDateTime2=" + this.lastPlayDateTime3);
        if (!isPlay && 0 < this.lastPlayDateTime3) {
            this.playTimeLatest3 =   System.currentTimeMillis() - this.lastPlayDateTime3;

            this.playTime3 = this.playTime3 + this.playTimeLatest3;

            this.playTimeLatestSum3 = this.playTimeLatestSum3 + this.playTimeLatest3;
        }
        this.lastPlayDateTime3 =   System.currentTimeMillis();
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "after calcPlayTime2(isplay:" + isPlay + "): playTime2=" + this.playTime3 + ", playTimeLatest2=" + this.playTimeLatest3 + ", playTimeLatestSum2=" + this.playTimeLatestSum3 + ", lastPlayDateTime2=" + this.elapsedMs);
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
        // A new task is needed when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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

    public static void launchWithContents(Context context, List<ContentInfo> contents, ArrayList<Map<String, Object>> items) {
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
        String title = String.format("[%s] %s", playList.get(0).getCategory(), playList.get(0).getTitle());
        Intent intent = new Intent(context, ActivityVideoPlayer.class);
        intent.putExtra("itemLocation", uri.toString());
        intent.putExtra("itemTitle", title);
        intent.putExtra("itemLastPosition", playList.get(0).getLastAccessTerm());
        intent.putExtra("itemTotalPlayTime", playList.get(0).getStartTime());
        intent.putExtra("itemLimitTerm", playList.get(0).getLimitTerm());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void calcScreenSize(boolean isPortraitMode) {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        if (defaultDisplay != null) {
            defaultDisplay.getSize(point);
            this.screenWidth = point.x;
            this.screenHeight = point.y;
        }
        updateViewsForOrientation();
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", String.format("calcScreenSize >>> screenWidthPx:%d screenHeightPx: %d", Integer.valueOf(this.screenWidth), Integer.valueOf(this.screenHeight)));
        if (isPortraitMode) {
            // The side button width is a ninth of screenWidth. It is converted by pxToDp and
            // then clamped between dpToPx(47) and dpToPx(58).
            int buttonWidth = this.screenWidth / 9;
            int nearly = TimeFormat.pxToDp(buttonWidth);
            int limitDp = 47;
            if (nearly >= 47) {
                limitDp = 58;
                if (nearly > 58) {
                    buttonWidth = TimeFormat.dpToPx(limitDp);
                }
            } else {
                buttonWidth =TimeFormat.dpToPx(limitDp);
            }
            FrameLayout.LayoutParams etcParams = (FrameLayout.LayoutParams) this.etcControls.getLayoutParams();
            // Each control's height is scaled by newWidth / oldWidth so it keeps its aspect ratio.
            // For example, a width going from 100 to 120 turns a height of 50 into 60. An old
            // width of zero would give an infinite ratio.
            double oldWidth = etcParams.width;
            etcParams.width = buttonWidth;
            double newWidth = buttonWidth;
            etcParams.height = (int) ((newWidth / oldWidth) * etcParams.height);
            this.etcControls.setLayoutParams(etcParams);
            RelativeLayout.LayoutParams screenLockParams = (RelativeLayout.LayoutParams) this.screenLockButton.getLayoutParams();
            screenLockParams.width = etcParams.width;
            screenLockParams.height = (int) ((newWidth / oldWidth) * screenLockParams.height);
            this.screenLockButton.setLayoutParams(screenLockParams);
            RelativeLayout.LayoutParams abLoopParams = (RelativeLayout.LayoutParams) this.abLoopButton.getLayoutParams();
            abLoopParams.width = etcParams.width;
            abLoopParams.height = (int) ((newWidth / oldWidth) * abLoopParams.height);
            this.abLoopButton.setLayoutParams(abLoopParams);
            RelativeLayout.LayoutParams sizeParams = (RelativeLayout.LayoutParams) this.sizeButton.getLayoutParams();
            sizeParams.width = etcParams.width;
            sizeParams.height = (int) ((newWidth / oldWidth) * sizeParams.height);
            this.sizeButton.setLayoutParams(sizeParams);
            // The info panel gets its own ratio, and its child buttons follow that panel's scale.
            FrameLayout.LayoutParams panelParams = (FrameLayout.LayoutParams) this.playRateControls.getLayoutParams();
            double oldPanelWidth = panelParams.width;
            panelParams.width = buttonWidth;
            double newPanelWidth = buttonWidth;
            panelParams.height = (int) ((newPanelWidth / oldPanelWidth) * panelParams.height);
            this.playRateControls.setLayoutParams(panelParams);
            RelativeLayout.LayoutParams speedUpParams = (RelativeLayout.LayoutParams)this.speedUpButton.getLayoutParams();
            speedUpParams.width = panelParams.width;
            speedUpParams.height = (int) ((newPanelWidth / oldPanelWidth) * speedUpParams.height);
            this.speedUpButton.setLayoutParams(speedUpParams);
            RelativeLayout.LayoutParams speedDownParams = (RelativeLayout.LayoutParams) speedDownButton.getLayoutParams();
            speedDownParams.width = panelParams.width;
            speedDownParams.height = (int) ((newPanelWidth / oldPanelWidth) * speedDownParams.height);
            speedDownButton.setLayoutParams(speedDownParams);
            RelativeLayout.LayoutParams speedDefaultParams = (RelativeLayout.LayoutParams) this.speedDefaultButton.getLayoutParams();
            speedDefaultParams.width = panelParams.width;
            speedDefaultParams.height = (int) ((newPanelWidth / oldPanelWidth) * speedDefaultParams.height);
            this.speedDefaultButton.setLayoutParams(speedDefaultParams);
        }
        FrameLayout.LayoutParams controlBarLayoutParams = (FrameLayout.LayoutParams) controlBar.getLayoutParams();
        // The control bar width is screenWidth divided by 1.8. For 1080 this gives 600.
        controlBarLayoutParams.width = (int) (this.screenWidth / 1.8d);
        controlBar.setLayoutParams(controlBarLayoutParams);
        // The surface is resized last, after the control sizes have been updated.
        changeSurfaceSize(isPortrait());
    }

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
                                if (isPlayingNow()) {
                                    stopPlayback(true, true);
                                }
                                return;
                            }

                            if(checkScreenCaptureApp()) {
                                if (isPlayingNow()) {
                                    stopPlayback(true, true);
                                }
                                return;
                            }

                            ContentInfo content = StarplayerApplication.getCurrentContent();
                            if (content == null)
                                return;

                            if (!checkHdmiConnected(content)) {
                                // When neither an HDMI nor a presentation display is found, a
                                // virtual-device check runs asynchronously. That path returns
                                // without stopping playback; the callback only shows an error.
                                if(!checkPresentationDisplay(ActivityVideoPlayer.this, content)) {

                                    LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "isRunningOnVirturalPC");
                                    StarplayerApplication.checkDeviceSupport(ActivityVideoPlayer.this, new DeviceCheckCallback() {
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

                            if(isPlayingNow()) {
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
                "canShowProgress mDragging("+dragging+"), mShowing("+controlsShowing+"), isPlayingNow("+isPlayingNow()+")");

        return (!dragging && controlsShowing && isPlayingNow());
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
    private void startEqualizerTimer() {
        if (equalizerTimer == null) {
            equalizerTimer = new Timer();
            equalizerTimer.schedule(new EqualizerTimerTask(this), 500, 500);
        }
    }

    /**
     * Modes 1, 2 and 6 have no icon here, so the button keeps its previous image.
     */
    private void updateRatioIcon() {

        switch (aspectMode) {
            case 0: {
                sizeButton.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_ratio_normal);
                break;
            }
            case 3: {
                sizeButton.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_ratio_full);
                break;
            }
            case 4: {
                sizeButton.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_ratio_16_9);
                break;
            }
            case 5: {
                sizeButton.setImageResource(com.tellalio.starplayer.R.drawable.playview_btn_ratio_4_3);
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
            case R.id.fragment_setting_item_play_use_rgb32_select:
                rgb32 = true;
                break;
            case R.id.fragment_setting_item_play_use_rgb16_select:
                rgb16 = true;
                break;
            case R.id.fragment_setting_item_play_use_yuv_select:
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
            videoHandler.removeMessages(1);
            return;
        }

        Message msg = videoHandler.obtainMessage(1);
        videoHandler.removeMessages(1);
        videoHandler.sendMessageDelayed(msg, 5000);
    }

    private void updatePlayerModeIcon() {

        ImageView modeView = findViewById(R.id.player_overlay_player_mode_image);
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
            ContentInfo contentInfo = StarplayerApplication.getCurrentContent();
            if(contentInfo != null) {
                url = contentInfo.getUrl();
            }
        }

        return url;
    }

    private void startPipeServer(String url, String contentType, String filename) {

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
        if(pipeController != null)
            stopPipeController();

        pipeController = new PipeController(host, port, contentType, filename, url);
        pipeController.start();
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

    private void startPlayerSessionCheck() {

        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "startPlayerSessionCheck()");

        // Nothing happens without a non-empty token. With no session id yet, a fresh connect is made;
        // otherwise only the playback info is refreshed.
        if (playerSession != null && playerSession.getToken() != null && playerSession.getToken().length() > 0) {
            if (sessionController == null) {
                sessionController = new SessionController(this, createPlayerSessionHandler());
            }

            if (playerSession.getSessionId() == null)
            {
                String token = playerSession.getToken();
                sessionController.connect(playerSession.getScmsUrl(), playerSession.getUserId(), token, getPlaybackUrl(), getDisplayTitle());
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

        // sessionController must already exist, which only happens after startPlayerSessionCheck ran
        // with a valid token.
        sessionController.requestTotalBytes(getPlaybackUrl(), getDisplayTitle(), uri);
    }

    private void changeSurfaceSize(boolean first) {
        int sw, sh;
        sw = sh = 0;

        int barHeight = 0;
        int barWidth = 0;

        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "changeSurfaceSize");

        boolean isNavigationBarShown = TimeFormat.hasNavigationBar();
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

        sw = screenWidth + barWidth;
        sh = screenHeight + barHeight;

        if((getLibAxisPlayer().getAxisVout() != null))
            getLibAxisPlayer().getAxisVout().setWindowSize(sw, sh);

        // get screen size
        double dw = sw, dh = sh;

        // sw is screenWidth plus the side bar width and sh is screenHeight plus the bottom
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
        // ratio is then videoVisibleWidth/videoVisibleHeight, and the division by den is never reached.
        if (den == num) {
            vw = videoVisibleWidth;
            ar = videoVisibleWidth / (double) videoVisibleHeight;
        } else {
            // Otherwise the width is stretched by num/den. For example, videoVisibleWidth=720, num=4,
            // den=3 gives vw=960, and with videoVisibleHeight=540 that gives ar about 1.78.
            vw = (double) videoVisibleWidth * num / den;
            ar = vw / videoVisibleHeight;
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
            // This mode uses the video's own size, with vw as the width and videoVisibleHeight as the
            // height, whatever the display size.
            case 6: {
                dh = videoVisibleHeight;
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
            lp.width = (int) Math.ceil(videoWidth * dw / videoVisibleWidth);
            lp.height = (int) Math.ceil(videoHeight * dh / videoVisibleHeight);
        }

        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "changeSurfaceSize >>> 3 dw: " + dw + ", dh: " + dh);
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "changeSurfaceSize >>> 4 lp.width: " + lp.width + ", lp.height: " + lp.height);
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "changeSurfaceSize >>> 5 mVideoVisibleWidth: " + videoVisibleWidth + ", mVideoVisibleHeight: " + videoVisibleHeight);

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
            SessionInfo sessionInfo = StarplayerApplication.getAuthInfo();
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
                    actionInfo.setUserId(sessionInfo.getUserId());
                } else {
                    actionInfo = StarplayerApplication.getActionInfo();
                }
                if(actionInfo == null)
                    return;

                ContentInfo contentInfo = StarplayerApplication.getCurrentContent();
                if (contentInfo == null)
                    return;

                ActionInfo actionInfo2 = StarplayerApplication.getWatermarkAction(actionInfo, sessionInfo.getLicenseKey(), contentInfo.getId());
                if (actionInfo2 == null)
                    return;

                float textsize = 0;
                // An image path takes precedence over text, so only one of the two watermark views
                // is made visible here.
                if (actionInfo2.getWatermarkImage() != null)
                {
                    LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "IMAGE Watermark");

                    watermarkImage.setVisibility(View.VISIBLE);

                    int gravity = getWatermarkPosition(actionInfo2.getWatermarkHorzAlign(), actionInfo2.getWatermarkVertAlign());
                    showImageWaterMark(watermarkImage, lp, gravity, actionInfo2);
                }
                else if (actionInfo2.getWatermarkText() != null) {
                    LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "TEXT Watermark");

                    if (actionInfo2.getWatermarkTextSize() != null) {
                        // The size is a percent string such as "5%". With lp.height=1000 it gives
                        // 1000 * 0.05 * 0.6 = 30. A value that does not parse throws and is
                        // swallowed by the catch below.
                        String[] text = actionInfo2.getWatermarkTextSize().split("%"); // % 기호 제거를 위함.
                        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "Real TextSize: " + text[0]);

                        textsize = (lp.height * (Float.parseFloat(text[0]) / 100f) * .6f);
                    } else {
                        textsize = 16.0f;
                    }

                    LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "TextSize: " + textsize);

                    watermarkText.setVisibility(View.VISIBLE);

                    int gravity = getWatermarkPosition(actionInfo2.getWatermarkHorzAlign(), actionInfo2.getWatermarkVertAlign());
                    showTextWaterMark(watermarkText, lp, gravity, actionInfo2.getWatermarkTextColor(), textsize, actionInfo2.getWatermarkText());
                }
            } catch (Exception ex) {
            }
        }
    }

	private void loadSubtitles(ContentInfo content, String userId, String playType) {
		// The other kind's cues belong to an earlier item: the sync, size and colour handlers would
		// redraw them.
		if (StarplayerApplication.getCCFileExtension(content.getCcUrl()).equalsIgnoreCase("smi") && !usingAndroidPlayer) {
			srtSubtitles = null;
			smiSubtitles = StarplayerApplication.getSmiInfo(userId, content.getRUserId(), content.getId(), playType);
			if (smiSubtitles != null) {
				smiEnabled = getSharedPreferences("useSMI", Context.MODE_PRIVATE).getBoolean("useSmi", true);
			}
		} else if (StarplayerApplication.getCCFileExtension(content.getCcUrl()).equalsIgnoreCase("srt") && !usingAndroidPlayer) {
			smiSubtitles = null;
			srtSubtitles = StarplayerApplication.getSrtInfo(userId, content.getRUserId(), content.getId(), playType);
			if (srtSubtitles != null) {
				srtEnabled = getSharedPreferences("useSRT", Context.MODE_PRIVATE).getBoolean("useSrt", true);
			}
		}
	}

	/**
	 * Only for the Android player or locked controls: keeps playback inside [start, end] by
	 * checking the position once a second.
	 */
	private void restartRangeTimer(final long start, final long end) {
		if (usingAndroidPlayer || playerReady) {
			// Cancel any earlier range timer first, so only one of them ever checks the position.
			if (abLoopTimer != null) {
				abLoopTimer.cancel();
				abLoopTimer = null;
			}
			// The bounds are kept in fields so reloadMedia can restart the same range after it
			// reloads the media.
			abLoopStartMs = start;
			abLoopEndMs = end;
			abLoopTimer = new Timer();
			abLoopTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							long now = getCurrentPosition();
							// If the position is past end or before start, jump back to start.
							// With start 60000 and end 120000, a position of 125000 seeks to
							// 60000.
							if (abLoopEndMs < now || abLoopStartMs > now) {
								seekToPosition(abLoopStartMs);
							}
						}
					});
				}
			}, 1000, 1000);
			calcPlayTime(false);
			playTimeTracker.setAbRepeat(true);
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
	 * isPlaying is read first because the pause and stop calls below change it. The LibAxis steps
	 * run only when the Android player is not in use.
	 */
	private void stopPlayback(boolean stop, boolean availability) {
		boolean isPlaying = isPlayingNow();
		isEndReached = false;

		if(usingAndroidPlayer) {
			playTimeTracker.stop();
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
				addContentsUsageLog(true, availability);
				if (useAndroidPlayer) {
					nativePlayer.stop();
				} else {
					videoView.stopPlayback();
				}
			}
		} else if (isPlaying) {
			startPlayTimer(false, availability, true);
			stopKeepAliveLogCheck();
			pausePlayback();
			if (stop) {
				// Position and stats are taken before stop(), while the player can still report
				// them.
				saveCurrentPosition();

				reportStreamingStats(lastPosition, playTimeTracker.getPlayTime());

				getLibAxisPlayer().stop();
			}
			playPauseButton.setImageResource(R.drawable.playview_control_btn_play);
		} else if (stop) {
			addContentsUsageLog(true, availability);
			getLibAxisPlayer().stop();
		}
		if (audioOnly)

		{
			stopEqualizerTimer();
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
		String title = String.format("[%s] %s", playList.get(0).getCategory(), playList.get(0).getTitle());
		// The intent extras are refreshed so that later reads of the intent see the replayed item,
		// not the one the player was started with.
		getIntent().putExtra("itemLocation", media.toString());
		getIntent().putExtra("itemTitle", title);
		getIntent().putExtra("itemLastPosition", playList.get(0).getLastAccessTerm());
		getIntent().putExtra("itemTotalPlayTime", playList.get(0).getStartTime());
		getIntent().putExtra("itemLimitTerm", playList.get(0).getLimitTerm());
		playTime = 0;
		loadMedia(media.toString(), title);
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

		if (contentInfo != null && contentInfo.getMirroringEnable() != null && contentInfo.getMirroringEnable().equalsIgnoreCase("1")) {
			LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "con.getMirroring_enable(): " + contentInfo.getMirroringEnable());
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
		if (!isPlayingNow()) {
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
				playTimeTracker.start();
			} else {
				if (downloadMode) {
					scheduleEncryption();
				}
				LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "play() >> MediaPlayer().play()");
				resumePlayback();
			}
			play = true;

			if (audioOnly)
				startEqualizerTimer();
		}
		// Play timers and the session check start only when playback actually started here.
		setKeepScreenOn(true);
		if (play) {
			playPauseButton.setImageResource(R.drawable.playview_control_btn_stop);
			calcPlayTime(true);
			startPlayTimer(true, false, true);
			if (StarplayerApplication.isNetworkConnected())
				startPlayerSessionCheck();
			if (usingAndroidPlayer) {
				showControlBarIfIdle();
				videoHandler.sendEmptyMessage(CONTROLS_SHOW);
			}
		}
	}


	private void startKeepAliveLogCheck() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "startTimerKeepAliveLogCheck()");
		// Only one keep-alive timer runs. A second call while it exists does nothing.
		if (keepAliveTimer == null) {
			final Handler handler = new KeepAliveHandler(keepAliveTimer) {
				@Override
				public void handleMessage(Message msg) {
					// Message 1 comes from KeepAliveTask once a minute. There is no keep-alive
					// without a session or with an empty SCMS URL.
					if (msg.what == 1) {
						SessionInfo owner = StarplayerApplication.getAuthInfo();
						if (owner == null) {
							return;
						}
						String scmsUrl = owner.getScmsUrl();
						if (scmsUrl != null && scmsUrl.length() > 0) {
							sessionController.keepAlive(scmsUrl);
						}
					}
				}
			};
			keepAliveTimer = new Timer();
			// First run after one minute, then once every minute.
			keepAliveTimer.schedule(new KeepAliveTask(handler), 1 * 60 * 1000L, 1 * 60 * 1000L);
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
		ActivityLoadManager.refreshResources(ActivityVideoPlayer.this);
		exitPlayer();
	}

	private void startPlayTimer(boolean start, boolean endOfContent, boolean addLog) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "startTimerPlayTime(start: " + start + " ,isEndcontent: " + endOfContent + " ,addLog: " + addLog + ")");
		setAbnormalUseCheck(start);
		if (!start) {
			updateWatchTime(endOfContent);

			// Cancelling the tick timer also resets retryAttempts, so the every-third-tick log
			// count starts again on the next start.
			if (playTickTimer != null) {
				playTickTimer.cancel();
				playTickTimer = null;
				retryAttempts = 0;
			}

			if (addLog) addContentsUsageLog(true, endOfContent);
		} else {
			// Replace any running tick timer so two timers never count the same minute.
			if (playTickTimer != null) {
				playTickTimer.cancel();
				playTickTimer = null;
				retryAttempts = 0;
			}
			// The first tick fires one minute after start, not at once.
			playTickTimer = new Timer();
			playTickTimer.schedule(new TimerTask() {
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

		boolean pmpBlocked = false;

		SessionInfo owner = StarplayerApplication.getAuthInfo();
		if (owner == null
				|| owner.isPmp()
				|| StarplayerApplication.isNetworkConnected()) {
			pmpBlocked = false;
		} else {
			if (hasExternalSubtitle()) {
				pmpBlocked = true;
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
								closeSession();
								stopPlayback(true, true);
							}
						}
						, false
						, null
				);
			} else {
				pmpBlocked = false;
			}
		}
		return pmpBlocked;
	}


	private void hideBrightnessOverlay() {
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
			pendingPosition = getCurrentPosition();
		} else if (seekBar.getProgress() > 0) {
			pendingPosition = seekBar.getProgress();
		}
		pausePlayback();
		// When the index is to be restored, the position is never set below the last index.
		if (isAbLoopSet()) {
			if (pendingPosition < lastIndex) {
				pendingPosition = lastIndex;
			}
		}
		saveLastPosition(pendingPosition);
		boolean rangeActive = false;
		// The range timer must stop during the reload. If it kept running, it could seek the media
		// being replaced. rangeActive records that it ran, so it is restarted with the same bounds
		// afterwards.
		if (abLoopTimer != null) {
			abLoopTimer.cancel();
			abLoopTimer = null;
			rangeActive = true;
		}
		finishing = true;
		loadMediaContent(true);
		if (rangeActive) {
			restartRangeTimer(abLoopStartMs, abLoopEndMs);
		}
	}

	private void stopEqualizerTimer() {
		if (equalizerTimer != null) {
			equalizerTimer.cancel();
			equalizerTimer = null;
		}
	}

	// Runs once a minute while playing: enforces the play time limit and writes a usage log every third tick.
	private void onPlayTick() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				retryAttempts++;
				boolean limitReached = false;
				if (0L < bookmarkMs) {
					// Play time is the time already banked plus the time since elapsedMs. With
					// 600000 banked, 120000 since start and a 720000 limit, playback stops on this
					// tick.
					long played = playTime + (System.currentTimeMillis() - elapsedMs);
					if (bookmarkMs <= played) {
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
					addContentsUsageLog(true, false);
				}
			}
		});
	}

	private void hideInfo(int delay) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "hideInfo(int delay)");
		videoHandler.sendEmptyMessageDelayed(INFO_FADEOUT, delay);
	}


	private void resetState(){

		// The seek unit setting is in seconds; a value of 10 gives 10000 ms.
		seekStepMs = AppSettings.getSeekUnit(this) * 1000;
		lastPosition = 0;
		durationMs = 0;
		bookmarkMs = 0;
		sessionStartMs = 0;
		sessionEndMs = 0;
		pauseStartMs = 0;
		pauseEndMs = 0;
		elapsedMs = 0;
		seekStartMs = 0;
		seekEndMs = 0;
		playStartedAt = 0;
		loaded = false;
		// Counters, aspect ratio and speed are reset only with the A-B loop on or while the app runs
		// for an external call.
		if (abLoopOn || StarplayerApplication.isExternalCallActive()) {
			playTimeTracker.reset();
			playTime = 0;
			playTimeSum = 0;
			pauseTimeSum = 0;
			if (hardwareDecode) {
				toggleAbLoop(false);
			}
			aspectMode = 0;
			changeSurfaceSize(isPortrait());
			updateRatioIcon();
			playbackSpeed = 1.0f;
			abLoopOn = false;
		}
		if (favoriteOverlay.getVisibility() == View.VISIBLE) {
			favoriteOverlay.resetEditMode();
			toggleBookmarkOverlay(false);
			if (!downloadMode) {
				bookmarkButton.setImageResource(R.drawable.playview_btn_bookmark_disable);
			}
		}
	}


	private void stopPipeController() {
		if (pipeController != null) {
			pipeController.stop();
			pipeController = null;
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
			// Any pending CONTROLS_SHOW message is removed so a queued show cannot bring the controls back
			// after they are hidden.
			videoHandler.removeMessages(CONTROLS_SHOW);
			controlsView.setVisibility(View.INVISIBLE);
			seekbarControl.setVisibility(View.INVISIBLE);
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
		setSystemUiFlags(true);
	}

	private void resetLimitReset(){
		limitResetMs = 0;
	}


	private void stopKeepAliveLogCheck() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "stopTimerKeepAliveLogCheck()");
		if (keepAliveTimer != null) {
			keepAliveTimer.cancel();
			keepAliveTimer = null;
		}
	}

	/**
	 * Reads the stored flag; it is false when it was never written.
	 */
	public boolean isRefererReturn() {
		boolean returnValue = false;

		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "isAndroidRefererReturn");

		SharedPreferences spf = getSharedPreferences("android_referer_return", Context.MODE_PRIVATE);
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
			String model = Build.MODEL;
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

	// 외부 출력(presentation display)이 켜져 있으면 재생을 막고 알림을 띄운다.
	public boolean checkPresentationDisplay(final Context context, ContentInfo con) {
		if (context == null) return false;

		if (checkCSApp()) return false;

		if (con != null) {
			// A title suffix of "1", compared ignoring case, skips the display check entirely.
			if (con.getMirroringEnable() != null && con.getMirroringEnable().equalsIgnoreCase("1")) {
				LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "con.getMirroring_enable(): " + con.getMirroringEnable());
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
		Message msg = videoHandler.obtainMessage(3);
		videoHandler.sendMessage(msg);
	}

	public void pausePlayback() {
		// The flag is set before the player call so other code reading it sees the pause as
		// seek-driven.
		isSeekPausing = true;
		ActivityVideoPlayer.getLibAxisPlayer().pause();
		playTimeTracker.stop();
	}

	public void resumePlayback() {
		isSeekPausing = false;
		ActivityVideoPlayer.getLibAxisPlayer().play();
		playTimeTracker.start();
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
			setSystemUiFlags(true);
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
		int pointerIndex = ev.getPointerCount() - 1;
		pointerIndex = ev.findPointerIndex(ev.getPointerId(pointerIndex));

		if (pointerIndex < 0) return true;

		x = ev.getX(pointerIndex);
		y = ev.getY(pointerIndex);

		int left = unlockIcon.getLeft();
		int top = unlockIcon.getTop();
		int bottom = unlockIcon.getBottom();
		int right = unlockIcon.getRight();

		Rect rect = new Rect(left, top, right, bottom);
		boolean isChildTouched = rect.contains((int) x, (int) y);

		// 잠금 아이콘을 누르면 화면 잠금 해제
		if (isChildTouched) {
			if (unlockIcon.isShown()) {
				controlsLocked = false;
				unlockIcon.setVisibility(View.GONE);

				showOverlay(0);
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
				closeSession();
			stopPlayback( true, true );
				return true;

			case KeyEvent.KEYCODE_SPACE:

				togglePlayPause();
				return true;

			case KeyEvent.KEYCODE_SEARCH:
				return !controlsLocked;

			case KeyEvent.KEYCODE_MEDIA_NEXT:
				if (controlsLocked) return false;
				seekByKey(true);
				return true;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				if (controlsLocked) return false;
				seekByKey(false);
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (controlsLocked) return false;
				seekByKey(false);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (controlsLocked) return false;
				seekByKey(true);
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
		if (abLoopTimer != null) {
			abLoopTimer.cancel();
			abLoopTimer = null;
		}

		stopPipeController();

		if (localWebServer != null) {
			localWebServer.stop();
			localWebServer = null;
		}

		if (appEventCtrl != null) {
			appEventCtrl.cancelSend();
		}
		super.finish();
	}
	@Override
	public void finishAndRemoveTask() {
		if (abLoopTimer != null) {
				abLoopTimer.cancel();
				abLoopTimer = null;
			}

		stopPipeController();

		if (localWebServer != null) {
			localWebServer.stop();
			localWebServer = null;
		}

		if (appEventCtrl != null) {
			appEventCtrl.cancelSend();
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
		else unlockScreenRotate();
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
		srtEnabled = show;
		smiEnabled = show;

		// SMI 와 SRT 사용 여부를 따로 저장
		if (smiSubtitles != null) {
			SharedPreferences.Editor db = getSharedPreferences("useSMI", Context.MODE_PRIVATE).edit();
			db.putBoolean("useSmi", smiEnabled);
			db.commit();
		} else if (srtSubtitles != null) {
			SharedPreferences.Editor db = getSharedPreferences("useSRT", Context.MODE_PRIVATE).edit();
			db.putBoolean("useSrt", srtEnabled);
			db.commit();
		}
	}

	public boolean hasSubtitlesEnabled() {
		// False once playback has reached the end, whatever the flags say.
		return !isEndReached && (smiEnabled || srtEnabled);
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
						playerView.setColorPreview(subtitleColor);

						AppSettings.setSubtitleColor(ActivityVideoPlayer.this, ActivityVideoPlayer.this.subtitleColor);

						if (smiEnabled && smiSubtitles != null) showSmiSubtitles(ActivityVideoPlayer.this);
						if (srtEnabled && srtSubtitles != null) showSrtSubtitles(ActivityVideoPlayer.this);
					}
				}).setCancelable(true).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

			builder.create();

			// The dialog is made square, with its side equal to the smaller of the two stored
			// dimensions.
			int side = Math.min(screenHeight, screenWidth);
			Window window = builder.show().getWindow();
			int size = (int) (side * 1.0f);
			window.setLayout(size, size);

	}
	public void onChangeSubtitleSize(SubtitleSettings playerView, int size) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "onSettingSubtitle_ChangeSize >> " + size);
		subtitleTextSize = size;
		AppSettings.setSubtitleSize(StarplayerApplication.getAppContext(), size);
		if (smiEnabled && smiSubtitles != null) showSmiSubtitles(this);
		if (srtEnabled && srtSubtitles != null) showSrtSubtitles(this);
	}

	public void onChangeSubtitleSync(SubtitleSettings playerView, float position) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "onSettingSubtitle_ChangeSyncMode >> " + position);

		// The float is compared against the stored int but stored truncated. For example, 1.5
		// against a stored 1 proceeds and stores 1 again.
		if (subtitleSyncOffset == position) {
			return;
		}

		subtitleSyncOffset = (int) position;

		if (smiEnabled && smiSubtitles != null) {
			for (int i=0; i<smiSubtitles.size(); i++)
			{
				ProgressMarker item = smiSubtitles.get(i);
				if (item == null) continue;

				// Each entry is passed the new offset, then the subtitles are redrawn. Null
				// entries are skipped.
				item.advance(subtitleSyncOffset);
			}
			showSmiSubtitles(this);
		}
		if (srtEnabled && srtSubtitles != null) {
			for (int i=0; i<srtSubtitles.size(); i++)
			{
				ProgressRange progressRange = srtSubtitles.get(i);
				if (progressRange == null) continue;

				progressRange.advance(subtitleSyncOffset);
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
		fileEncryptionCheck();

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
        multiWindowModeChanged = true;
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

        gestureDetector = new GestureDetector(this, new GestureListener());
        overlayContainer = findViewById(R.id.player_root_layout);

        controlsView = findViewById(R.id.player_overlay_header);
        seekbarControl = findViewById(R.id.player_overlay_seekbar_control);
        bottomPanel = findViewById(R.id.player_overlay_middle_control);
        controlBar = findViewById(R.id.player_overlay_playback_layout);

        loaded = false;

        volumeOverlay = findViewById(R.id.volume_overlay_layout);
        volumeIcon = findViewById(R.id.volume_overlay_img);
        volumeLabel = findViewById(R.id.volume_overlay_text);
        volumeOverlay.setVisibility(View.GONE);
        brightnessOverlay = findViewById(R.id.brightness_overlay_layout);
        brightnessIcon = findViewById(R.id.brightness_overlay_img);
        brightnessOverlayText = findViewById(R.id.brightness_overlay_text);
        brightnessOverlay.setVisibility(View.GONE);
        titleText = findViewById(R.id.player_overlay_title);
        portraitTitleText = findViewById(R.id.player_overlay_title_portrait);
        systemTimeText = findViewById(R.id.player_overlay_systime);
        batteryIcon = findViewById(R.id.player_overlay_battery);
        infoText = findViewById(R.id.player_overlay_info);
        seekInfoLayout = findViewById(R.id.player_overlay_seek_info_layout);
        seekInfoText = findViewById(R.id.player_overlay_seek_info);
        seekAmountText = findViewById(R.id.player_overlay_seek_amount_info);

        initSurfaceView();

        watermarkText = findViewById(R.id.player_text_watermark);
        watermarkImage = findViewById(R.id.player_image_watermark);

        subtitleView = findViewById(R.id.player_text_subtitle);
        seekBar = findViewById(R.id.range_seekbar_player);
        seekBar.setOnRangeSeekBarChangeListener(rangeSeekListener);
        seekBar.setOnRangeSeekBarRangeChangeListener(rangeChangeListener);

        audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
        isSeekVisible = false;
        endedAbnormally = false;
        hardwareDecode = false;
        playPauseButton = findViewById(R.id.player_overlay_btn_play_control);
        playPauseButton.setOnClickListener(playPauseClickListener);
        listBackwardButton = findViewById(R.id.player_overlay_btn_list_backward);
        listBackwardButton.setOnClickListener(listBackwardClickListener);
        listForwardButton = findViewById(R.id.player_overlay_btn_list_forward);
        listForwardButton.setOnClickListener(listForwardClickListener);
        closeButton = findViewById(R.id.player_overlay_btn_close);
        closeButton.setOnClickListener(backClickListener);
        bookmarkButton = findViewById(R.id.player_overlay_btn_favorite);
        bookmarkButton.setOnClickListener(favoriteClickListener);
        settingButton = findViewById(R.id.player_overlay_btn_setting);
        settingButton.setOnClickListener(settingsClickListener);
        sizeButton = findViewById(R.id.player_overlay_btn_size);
        sizeButton.setOnClickListener(sizeClickListener);
        abLoopButton = findViewById(R.id.player_overlay_btn_ab_loop);
        abLoopButton.setOnClickListener(abLoopClickListener);
        screenLockButton = findViewById(R.id.player_overlay_btn_screen_lock);
        screenLockButton.setOnClickListener(lockClickListener);
        unlockIcon = findViewById(R.id.player_overlay_btn_screen_unlock);
        listButton = findViewById(R.id.player_overlay_btn_contents_list);
        listButton.setOnClickListener(playListClickListener);
        indexListButton = findViewById(R.id.player_overlay_btn_index_list);
        indexListButton.setOnClickListener(indexListClickListener);
        speedUpButton = findViewById(R.id.player_overlay_btn_speed_rate_up);
        speedUpButton.setOnClickListener(speedUpClickListener);
        speedDownButton = findViewById(R.id.player_overlay_btn_speed_rate_down);
        speedDownButton.setOnClickListener(speedDownClickListener);
        speedDefaultButton = findViewById(R.id.player_overlay_btn_speed_rate_default);
        speedDefaultButton.setOnClickListener(speedResetClickListener);
        wifiIcon = findViewById(R.id.player_overlay_wifi);
        favoriteOverlay = findViewById(R.id.player_overlay_favorite);
        favoriteOverlay.setPlayerHandler(new PlaybackMessageHandler(this));
        playListOverlay = findViewById(R.id.player_overlay_playlist);
        playListOverlay.setPlayerHandler(createPlaylistHandler());
        indexListOverlay = findViewById(R.id.player_overlay_indexlist);
        indexListOverlay.setPlayerHandler(createIndexListHandler());
        progressBar = findViewById(R.id.player_process_progress);
        progressBar.setVisibility(View.GONE);
        etcControls = findViewById(R.id.player_overlay_etc_controls);
        playRateControls = findViewById(R.id.player_overlay_playrate_controls);
        closeLayout = findViewById(R.id.player_overlay_close_layout);

        closeLayoutPortrait = findViewById(R.id.player_overlay_close_layout_portrait);

        // Every receiver registered here is unregistered in onDestroy; adding one here needs a
        // matching unregister there.
        registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerReceiver(configurationReceiver, new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));
        // The headset actions EarphoneKeyEvent broadcasts.
        IntentFilter remoteActions = new IntentFilter(RemoteConstants.actionPlayPause);
        remoteActions.addAction(RemoteConstants.actionPause);
        remoteActions.addAction(RemoteConstants.actionPlay);
        remoteActions.addAction(RemoteConstants.actionForward);
        remoteActions.addAction(RemoteConstants.actionBackward);
        registerReceiver(callReceiver, remoteActions);

        initMediaSession();

        callStateListener = new PhoneCallListener(this);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Listening to call state lets a ringing call stop playback; onDestroy switches the
        // listener to LISTEN_NONE.
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        videoView = findViewById(R.id.player_surface_base);
        videoView.setVisibility(View.GONE);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The current music volume is read now so the first volume gesture has a starting value;
        // ACTION_DOWN reads it again.
        touchStartVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        subtitleTextSize = AppSettings.getSubtitleSize(this);
        subtitleColor = AppSettings.getSubtitleColor(this);

        if (systemUiController == null) {
            systemUiController = new SystemUiController();
        }
        systemUiController.attachListener();

        SessionInfo auth = StarplayerApplication.getAuthInfo();
        if (auth != null) {
            LicenseDatabase license = new LicenseDatabase(this);
            int hiddenSpeedrate = license.getHiddenSpeedrate(auth.getLicenseKey(), auth.getUserId());
            // A value of 1 hides the play-rate controls for this account and site.
            if (hiddenSpeedrate == 1) {
                playRateHidden = true;
                playRateControls.setVisibility(View.GONE);
            }
            license.close();
        }

        // Overlays are shown once at start so the user sees the controls before the first touch.
        showOverlay(0);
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
        unregisterReceiver(callReceiver);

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

        if (playTickTimer != null) {
            playTickTimer.cancel();
            playTickTimer = null;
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
            StarplayerApplication.clearWatermarkData(watermarkInfo, auth.getLicenseKey(), contentInfo.getId());

            // CC cache file remove
            if (contentInfo.getCcUrl() != null) {
                StarplayerApplication.deleteCCFile(auth.getLicenseKey(), auth.getUserId(), contentInfo.getId(), "streaming");

                smiSubtitles = null;
                srtSubtitles = null;
            }
        }

        if (currentMedia != null) {
            currentMedia.release();
        }

        // The event listener is cleared so player callbacks cannot reach this destroyed activity.
        getLibAxisPlayer().setEventListener(null);
        StarplayerApplication.setBluetoothConnected(false);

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
        videoVisibleWidth = visibleWidth;
        videoVisibleHeight = visibleHeight;
        aspectNum = sarNum;
        aspectDen = sarDen;

        // Geometry is stored before posting message 3, so the UI handler reads the new sizes when
        // it relays out the surface.
        videoHandler.sendMessage(videoHandler.obtainMessage(3));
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
        videoHandler.removeMessages(1);
        // Marks that the activity has been backgrounded; later resume and hardware-error handling
        // check this flag.
        isResumeOnStart = true;

        // State 1 is paused through pausePlayback; any other state stops playback, except
        // audio-only playback, which keeps running.
        if (getLibAxisPlayer().getPlayerState() != 1) {
            // -1 means no saved position yet, so an already saved position is not overwritten by a
            // later read.
            if (pendingPosition == -1) pendingPosition = getCurrentPosition();
            if (!audioOnly) stopPlayback(false, false);
        } else {
            if (pendingPosition == -1) pendingPosition = getCurrentPosition();
            pausePlayback();
        }

        saveLastPosition(pendingPosition);

        // While the surface is still marked visible, the wake lock and external-call state are kept.
        if (isSeekVisible) return;

        StarplayerApplication.setExternalCallActive(false);
        releaseWakeLock();
    }

    @Override
    protected void onResume() {
        LogHelper.logErrorSkipped(Boolean.valueOf(true), TAG, "onResume");
        super.onResume();

        playerReady = false;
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

        // Each blocking check stops playback only if it was playing, then returns before any media
        // is loaded.
        if (checkRootedDevice()) {
            if (isPlayingNow()) stopPlayback(true, true);
            return;
        }

        if (checkScreenCaptureApp()) {
            if (isPlayingNow()) stopPlayback(true, true);
            return;
        }

        if (checkHdmiConnected(contentInfo) || checkPresentationDisplay(this, contentInfo)) {
            if (isPlayingNow()) stopPlayback(true, true);
            return;
        }

        // The device check reports its result by callback, so loadMedia is posted to the UI
        // thread.
        StarplayerApplication.checkDeviceSupport(this, new DeviceCheckCallback() {
            @Override
            public void onResult(boolean vmDetected) {
                if (vmDetected) {
                    if (isPlayingNow()) stopPlayback(true, true);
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
                        if (!controlsShowing && seekInfoLayout.getVisibility() != View.VISIBLE) {
                            showOverlay(0);
                        } else {
                            // -1 means no seek is pending; the overlay hides only then, so a seek
                            // in progress keeps its controls.
                            if (lastSeekOffset == -1L) {
                                hideOverlay(true);
                            }
                            if (TimeFormat.isEnabled()) {
                                // With auto-hide on, OVERLAY_FADEOUT is sent 5 * 1000 ms, i.e. five
                                // seconds, after the tap.
                                videoHandler.sendMessageDelayed(videoHandler.obtainMessage(OVERLAY_FADEOUT), 5 * 1000);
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

                        if (isPlayingNow()) {
                            stopPlayback(false, false);

                            if (!usingAndroidPlayer) {
                                speedUpButton.setEnabled(false);
                                speedDownButton.setEnabled(false);
                                speedDefaultButton.setEnabled(false);
                                updateSpeedIcon(false);
                            }
                        } else {
                            playMedia();

                            if (!usingAndroidPlayer) {
                                speedUpButton.setEnabled(true);
                                speedDownButton.setEnabled(true);
                                // The second-finger tap toggles play and stop; speed buttons
                                // follow that state except when the platform player is in use,
                                // whose rate is not driven from here.
                                speedDefaultButton.setEnabled(true);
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
                touchStartVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Screen brightness is stored at touch start; per the window attributes, -1 means
                // the system default.
                touchStartBrightness = getWindow().getAttributes().screenBrightness;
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

        showOverlay(0);
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        LogHelper.logErrorSkipped(Boolean.valueOf(true), TAG, "onUserLeaveHint()");

        isResumeOnStart = true;
        pausePlayback();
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
                            setSystemUiFlags(true);
                            showPauseIconTemporarily();
                        } else {
                            controlsShowing = false;
                            showOverlay(0);
                        }
                    }
                } else {
                    // When any bar is still hidden, only the controls are shown.
                    setSystemUiFlags(true);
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

    /**
     * getRealSize includes areas taken by system bars, unlike the usable window size.
     */
    public Point getRealDisplaySize() {
        final WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point realSize = new Point();

        display.getRealSize(realSize);

        return realSize;
    }

    public int getSubtitleTextSize(){
        return this.subtitleTextSize;
    }

    public void checkBluetoothConnected(Context context) {
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "checkBluetoothConnected()");
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            StarplayerApplication.setBluetoothConnected(false);
            return;
        }
        // Without the connect permission the method returns and leaves the stored connection state
        // unchanged.
        if (ContextHelper.checkPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // 헤드셋 프로필(1)이 연결됨(2) 상태인 경우만 프록시를 요청한다.
        if (BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_CONNECTED) {
            return;
        }
        try {
            // The proxy is delivered asynchronously to profileListener, so the connection
            // result is not known when this returns.
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
        } catch (Exception e) {
            LogHelper.logExceptionSkipped(Boolean.TRUE, "VideoPlayerActivity", e);
        }
    }

    public int getSubtitleSyncOffset() {
        return subtitleSyncOffset;
    }

    public String formatElapsedTime() {

        // playTimeLatestSum is in milliseconds, so the division truncates to whole seconds, e.g. 3725999
        // ms gives 3725 s.
        long duration = this.playTimeLatestSum / 1000;


        // Durations over one day use a day field, e.g. 90000 s gives a day count of 001.
        if( (60*60*24) < duration ) {
            long dd = (duration / (60 * 60 * 24));
            long hh = ((duration / (60 * 60))%24);
            long mm = ((duration /60) % 60);
            long ss = (duration % 60);

            return String.format("%03d:%02d:%02d:%02d", dd, hh, mm, ss);
        } else if((60*6) < duration && duration <= (60*60*24)  ) {
            long hh = (duration / (60 * 60));
            long mm = ((duration /60) % 60);
            long ss = (duration % 60);

            return String.format("%02d:%02d:%02d", hh, mm, ss);
        } else {
            long mm = ((duration /60) % 60);
            long ss = (duration % 60);

            return String.format("%02d:%02d", mm, ss);
        }
    }

    public boolean isUsingAndroidPlayer(){
        return usingAndroidPlayer;
    }

    public void playMedia(Context context, String uri, int flags, String mp3Key) {
        this.playRequested = true;
        playbackCompleted = false;
        LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "playMedia mp3Key: " + (mp3Key != null ? "set" : "none"));
        // Bit 2 is added to the caller's flags only when hardware decoding is disabled. All other
        // flag bits pass through unchanged.
        int mediaFlags = disableHwDecoding ? flags | 2 : flags;
        currentMedia = new Media(LibAxisHolder.getLibAxis(), Uri.parse(uri));
        ContentInfo con = StarplayerApplication.getCurrentContent();
        // With no current content the key falls back to an empty string. That keeps the option
        // call below from getting null.
        String contentKey = con != null ? con.getId() : "";
        if (con != null && con.getMirroringEnable() != null && con.getMirroringEnable().equalsIgnoreCase("1")) {
            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "con.getMirroring_enable(): " + con.getMirroringEnable());
            // 미러링 허용 콘텐츠는 FLAG_SECURE 를 해제한다.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        String userKey = con != null ? con.getUserId() : null;
        MediaHelper.setMediaOptions(currentMedia, this, mediaFlags, "", userKey, contentKey);
        if (audioOnly) {
            currentMedia.addOption(":isaudio=audio");
        }
        if (mp3Key != null) {
            currentMedia.addOption(":mp3-key=" + mp3Key);
        }
        // The surface is made visible before the media is handed to the player, so video output
        // has a target when playback starts.
        surfaceView.setVisibility(View.VISIBLE);
        getLibAxisPlayer().setMedia(currentMedia);
        // The rate is applied to the player and to the tracker together, so tracked play time
        // follows the same speed.
        getLibAxisPlayer().setRate(playbackSpeed);
        playTimeTracker.setRate(playbackSpeed);
        resumePlayback();
        // The resume seek happens only after resumePlayback(), because setPosition works on media
        // that is already loaded.
        if (seekOnStart) {
            long position = lastPosition;
            // A saved position of 0 or less means there is nothing to restore.
            if (0L < position) {
                long length = durationMs;
                // 끝나기 5초 전까지만 이전 위치로 이동한다.
                if (position < length - 5000L) {
                    // The position is given as a fraction of the length, e.g. 30000 / 600000 gives
                    // 0.05.
                    float ratio = (float) position / length;
                    // A zero length would make the ratio meaningless, so the seek is skipped when
                    // length is 0.
                    if (0L < length) {
                        getLibAxisPlayer().setPosition(ratio);
                    }
                }
            }
            // The flag is cleared whether or not a seek happened, so the resume applies to one
            // start only.
            seekOnStart = false;
        }
        setKeepScreenOn(true);
    }

    private static class ContentCheckHandler extends Handler {

        private ActivityVideoPlayer player;

        public ContentCheckHandler(ActivityVideoPlayer player) {
            this.player = player;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "genBeginContentHandler >>> handleMessage(" + msg.what + ")");

            // 버튼클릭 활성화
            if( player.actionCooldown ) {
                player.actionCooldown = false;
            }

            player.closeProgressDialog();

            switch (msg.what) {
                // what == -1 is the offline-license path. The session check runs only when content
                // is not loaded yet.
                case -1:
                    if(!player.loaded)
                        player.checkPlayerSession();

                    boolean offlineLimitExpired = player.checkOfflineLicense();

                    // When the offline limit has passed, whichever player is active is stopped,
                    // play timing and keep-alive are stopped, and the activity closes once the
                    // alert is confirmed.
                    if (offlineLimitExpired) {

                        if (player.isPlayingNow()) {
                            // usingAndroidPlayer selects the platform player over the libaxis
                            // player. useAndroidPlayer then chooses between the bare MediaPlayer
                            // and the VideoView.
                            if( player.usingAndroidPlayer ) {
                                if (player.useAndroidPlayer) {
                                    player.nativePlayer.stop();
                                } else {
                                    player.videoView.stopPlayback();
                                }
                            } else {
                                getLibAxisPlayer().stop();
                            }

                            player.startPlayTimer( false, true, false);

                            // keep-alive log check
                            player.stopKeepAliveLogCheck();
                        }

                        String message = player.getString(R.string.msg_warn_limit_offline);

                        DialogHelper.showAlert(player, true,
                                null, message, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                player.finish();
                            }
                        }, false, null);
                    }
                    break;

                case 0:
                    // msg.obj must be a List of AppEventParser.AppEvent. Only its first element is
                    // read, and an empty list does nothing.
                    List events = (List) msg.obj;
                    if (0 < events.size()) {
                        AppEventParser.AppEvent rootEvent = (AppEventParser.AppEvent) events.get(0);
                        if (rootEvent != null) {
                            int errorCode = rootEvent.getErrorCode();
                            // Codes 0 and 11 both let playback go on. Code 11 also shows the
                            // server message, and that dialog is only dismissed.
                            if (errorCode == 0 || errorCode == 11) {
                                if (!player.loaded)   player.checkPlayerSession();

                                if (errorCode == 11) {
                                    String message = rootEvent.getMessage();
                                    if (message != null) {
                                        DialogHelper.showAlert(player, true,
                                                null, message, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }, false, null);
                                    }
                                }
                            } else if (errorCode == 1) {
                                if (player.isPlayingNow()) {
                                    if (player.usingAndroidPlayer) {
                                        if (player.useAndroidPlayer) {
                                            player.nativePlayer.stop();
                                        } else {
                                            player.videoView.stopPlayback();
                                        }
                                    } else {
                                        getLibAxisPlayer().stop();
                                    }

                                    player.startPlayTimer( false, true, false);

                                    // keep-alive log check
                                    player.stopKeepAliveLogCheck();
                                }

                                String message = ((AppEventParser.AppEvent) events.get(0)).getMessage();
                                if (message != null) {
                                    DialogHelper.showAlert(player, true,
                                            null, message, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            player.finish();
                                        }
                                    }, false, null);
                                }
                            } else if (errorCode == 2) {
                                if (player.isPlayingNow()) {
                                    if (player.usingAndroidPlayer) {
                                        if (player.useAndroidPlayer) {
                                            player.nativePlayer.stop();
                                        } else {
                                            player.videoView.stopPlayback();
                                        }
                                    } else {
                                        getLibAxisPlayer().stop();
                                    }

                                    player.startPlayTimer( false, true, false);

                                    // keep-alive log check
                                    player.stopKeepAliveLogCheck();
                                }

                                ContentInfo con = StarplayerApplication.getCurrentContent();
                                String message = ((AppEventParser.AppEvent) events.get(0)).getMessage();

                                Intent intent = new Intent(player, ActivityLectureList.class);
                                intent.putExtra("refunds", "refunds");
                                intent.putExtra("contId", con.getId());
                                intent.putExtra("message", message);

                                player.startActivity(intent);
                                player.finish();
                                // The return skips super.handleMessage, since the activity is
                                // already finishing.
                                return;
                            }
                        }
                        else {
                            if (!player.loaded) player.checkPlayerSession();
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    private static class PlayerSessionHandler extends Handler {
        private ActivityVideoPlayer player;

        public PlayerSessionHandler(ActivityVideoPlayer player) {
            this.player = player;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "genPlayerSessionHandler >>> handleMessage()");

            // Only what == 1 is handled. msg.obj must then be a Map of string fields from the log
            // server.
            if (msg.what == 1) {
                // 서버로부터 받은 로그 응답을 맵으로 받아옴
                Map<String, String> logInfo = (Map<String, String>) msg.obj;
                String method = logInfo.get("method");
                if (method == null) {
                    return;
                }

                if (method.equalsIgnoreCase("connect")) {
                    String id = logInfo.get("id");
                    String status = logInfo.get("status");
                    String message = logInfo.get("message");
                    // A connect reply with no id, status or message is taken as a plain success
                    // and starts loading content once.
                    if (id == null && status == null && message == null) {
                        if (!player.loaded) {
                            player.loadMediaContent(true);
                        }
                    } else {
                        // Otherwise the three fields are stored in the session, and the stored
                        // message is passed on as the disconnect reason.
                        player.playerSession.setSessionId(id);
                        player.playerSession.setStatus(status);
                        player.playerSession.setMessage(message);
                        status = player.playerSession.getStatus();
                        player.handleDisconnectReason(status);
                    }
                }
                else if (method.equalsIgnoreCase("keepalive")) {
                    String status = logInfo.get("status");
                    // A keep-alive with no status is ignored.
                    if (status != null) {
                        player.handleDisconnectReason(status);
                    }
                }
                else if (!method.equalsIgnoreCase("disconnect") && method.equalsIgnoreCase("open")) {
                    LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "genPlayerSessionHandler >>> handleMessage() >>> " + "LOG_METHOD_OPEN");
                    player.playerSession.getMessage();
                }
            }
            super.handleMessage(msg);
        }
    }

    private class KeepAliveTask extends TimerTask {
        private Handler handler;

        public KeepAliveTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // The task runs on the Timer thread, so it only posts message 1. The handler then does
            // the work on its own looper.
            handler.sendEmptyMessage(1);
        }
    }

    private static class KeepAliveHandler extends Handler {
        protected Timer timer;

        public KeepAliveHandler(Timer timer) {
            this.timer = timer;
        }
    }

    abstract class IndexedClickListener implements DialogInterface.OnClickListener {
        protected int index = 0;

        public IndexedClickListener(int index) {
            this.index = index;
        }
    }

    abstract class IndexedDialogListener implements DialogInterface.OnClickListener {
        protected int index = 0;

        public IndexedDialogListener(int index) {
            this.index = index;
        }
    }

    private static class VideoPlayerHandler extends WeakHandler<ActivityVideoPlayer> {

        public VideoPlayerHandler(ActivityVideoPlayer owner) {
            super(owner);
            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "VideoPlayerHandler");
        }

        @Override
        public void handleMessage(Message msg) {
            LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", "VideoPlayerHandler >>> handleMessage: " + msg.getData().getInt("event"));


            ActivityVideoPlayer player = getReference();
            // The handler holds the activity weakly, so messages that arrive after it is collected
            // are dropped.
            if(player == null) return; // WeakReference could be GC'ed early


            switch (msg.what) {
                case 1:
                    LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", ">> FADE_OUT");
                    player.hideOverlay(false);
                    break;
                case 2:
                    LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", ">> SHOW_PROGRESS");

                    // The overlay is refreshed first. It is only rescheduled while progress can
                    // still be shown, which stops the loop once the overlay is hidden.
                    int pos = player.updateProgress(0);
                    if ( player.canShowProgress() ) {
                        // The next update is timed to the next whole second of playback, e.g.
                        // position 2350 gives a delay of 650 ms.
                        pos = 1000 - (pos % 1000);
                        sendMessageDelayed(obtainMessage(2), pos);
                    }

                    break;
                case 3:
                    LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", ">> SURFACE_SIZE");
                    player.changeSurfaceSize(player.isPortrait());
                    break;
                case 4:
                    LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", ">> FADE_OUT_INFO");
                    player.fadeOutInfo();
                    break;
                case 5:
                    LogHelper.logErrorSkipped(Boolean.TRUE, "VideoPlayerActivity", ">> HIDE_NAV");
                    break;

            }
        }
    }

    private static class EqualizerImageUpdater implements Runnable {
        private ActivityVideoPlayer player;

        public EqualizerImageUpdater(ActivityVideoPlayer player) {
            this.player = player;
        }

        private int pickEqualizerImage() {
            Random random = new Random();
            // nextInt(18) yields 0 to 17. Index 0 keeps the default first image, and 1 to 17
            // select images 2 to 18.
            final int index = random.nextInt(18);

            int drawableId = R.drawable.playview_equalizer_img1;
            switch (index) {
                case (1):
                    drawableId = R.drawable.playview_equalizer_img2;
                    break;
                case (2):
                    drawableId = R.drawable.playview_equalizer_img3;
                    break;
                case (3):
                    drawableId = R.drawable.playview_equalizer_img4;
                    break;
                case (4):
                    drawableId = R.drawable.playview_equalizer_img5;
                    break;
                case (5):
                    drawableId = R.drawable.playview_equalizer_img6;
                    break;
                case (6):
                    drawableId = R.drawable.playview_equalizer_img7;
                    break;
                case (7):
                    drawableId = R.drawable.playview_equalizer_img8;
                    break;
                case (8):
                    drawableId = R.drawable.playview_equalizer_img9;
                    break;
                case (9):
                    drawableId = R.drawable.playview_equalizer_img10;
                    break;
                case (10):
                    drawableId = R.drawable.playview_equalizer_img11;
                    break;
                case (11):
                    drawableId = R.drawable.playview_equalizer_img12;
                    break;
                case (12):
                    drawableId = R.drawable.playview_equalizer_img13;
                    break;
                case (13):
                    drawableId = R.drawable.playview_equalizer_img14;
                    break;
                case (14):
                    drawableId = R.drawable.playview_equalizer_img15;
                    break;
                case (15):
                    drawableId = R.drawable.playview_equalizer_img16;
                    break;
                case (16):
                    drawableId = R.drawable.playview_equalizer_img17;
                    break;
                case (17):
                    drawableId = R.drawable.playview_equalizer_img18;
                    break;
                case (18):
                    drawableId = R.drawable.playview_equalizer_img19;
                    break;
            }
            return drawableId;
        }

        @Override
        public void run() {
            ImageView view = player.findViewById(R.id.player_bg_eq_img);
            view.setImageResource(pickEqualizerImage());
        }
    }

    private static class EqualizerTimerTask extends TimerTask {

        private ActivityVideoPlayer player;

        public EqualizerTimerTask(ActivityVideoPlayer player) {
            this.player = player;
        }

        @Override
        public void run() {
            // TimerTask runs off the main thread, but ImageView must be changed on the UI thread.
            player.runOnUiThread( new EqualizerImageUpdater(player));
        }
    }

    private static class IndexListHandler extends Handler {
        protected ActivityVideoPlayer player = null;

        public IndexListHandler(ActivityVideoPlayer player) {
            this.player = player;
        }
    }

    private static class ActivityHandler2 extends Handler {
        protected ActivityVideoPlayer activity;

        public ActivityHandler2(ActivityVideoPlayer activity) {
            this.activity = activity;
        }
    }

    private static class PlaybackMessageHandler extends Handler {

        protected ActivityVideoPlayer player;

        public PlaybackMessageHandler(ActivityVideoPlayer player) {
            this.player = player;
        }

        @Override
        public void handleMessage(Message msg) {
            int message = msg.what;
            Object obj = msg.obj;
            switch (message) {
                case 1:
                    player.startPositionSaver();
                    break;

                case 2:
                    // Seeks are dropped while the cooldown is held, so repeated seek messages
                    // inside 10 units collapse into one. obj must be a Long position.
                    if(player.tryAcquireCooldown(10)) {
                        long pos = (Long) obj;
                        player.seekToPosition(pos);
                        player.updateProgress(0);
                    }
                    break;
                case 3:
                    // For message 3, obj must be an Integer return code.
                    Integer retcode = (Integer) obj;
                    StarplayerApplication.deleteFavorite(retcode);
                    break;

            }
            super.handleMessage(msg);
        }

    }

    protected class PlaybackPositionSaver implements Runnable {

        protected ActivityVideoPlayer player;
        protected Thread worker = null;

        public PlaybackPositionSaver(ActivityVideoPlayer player) {
            this.player = player;
        }

        /**
         * This runs on the worker thread from start(). Results reach the UI only through
         * uiHandler: 101 is sent first, then 202 with the saved index, thumbnail path and
         * position.
         */
        private void saveState() {
            uiHandler.sendEmptyMessage(msgShowProgress);

            long current = 0;
            if(player.usingAndroidPlayer) {
                if (useAndroidPlayer) {
                    current = player.nativePlayer.getCurrentPosition();
                } else {
                    current = player.videoView.getCurrentPosition();
                }
            } else{
                current = getLibAxisPlayer().getTime();
            }
            // The new bookmark's thumbnail is written to a fresh path, stored with the bookmark.
            String filename = StarplayerApplication.newFavoriteThumbnailPath();
            int index = StarplayerApplication.addFavorite(current, filename);
            if (player.usingAndroidPlayer) {
                player.makeThumbnail(current, filename, false);
            } else {
                // The libaxis path makes no thumbnail for audio-only media, because there is no
                // picture to capture.
                if(!player.audioOnly) {
                    player.createThumbnail(filename);
                }
            }

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("idxFavorDb", index);
            data.putString("thumbPath", filename);
            data.putLong("position", current);
            msg.setData(data);
            msg.what = msgAddFavorite;
            uiHandler.sendMessage(msg);
        }

        public void start() {
            worker = new Thread(this);
            worker.start();
        }

        @Override
        public void run() {
            saveState();
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        // 화면 좌측 절반은 밝기, 우측 절반은 볼륨을 조절한다.
        private void handleVerticalScroll(float x, float deltaY) {
            // Small drags under 50 px are ignored until a vertical gesture has begun. Once
            // verticalTouch is set, any movement counts.
            if (verticalTouch || Math.abs(deltaY) > 50.0F) {
                verticalTouch = true;
                if (x < screenWidth / 2) {
                    // Brightness is initialised only on the first brightness gesture.
                    if (firstBrightnessGesture) {
                        initBrightness();
                    }
                    handleBrightnessGesture(deltaY);
                } else if (x > screenWidth / 2) {
                    doVolumeTouch(deltaY);
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY) {
            if (gesturesDisabled) {
                return false;
            }
            if (end != null && start != null) {
                float deltaY = end.getY() - start.getY();
                float deltaX = end.getX() - start.getX();
                // Ties and vertical-dominant drags go to brightness or volume. Seeking needs a
                // clearly horizontal drag of more than 50 px that is not already a vertical touch.
                if (verticalTouch || !(Math.abs(deltaX) > Math.abs(deltaY))) {
                    handleVerticalScroll(start.getX(), deltaY);
                } else if (Math.abs(deltaX) > 50.0F && !verticalTouch) {
                    seekByGesture(deltaX);
                }
            }
            // Returning false leaves the event unconsumed for other handlers.
            return false;
        }
    }
}
