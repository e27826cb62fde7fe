package com.tellalio.starplayer.vlc.gui.video;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.view.GestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.tellalio.starplayer.StarplayerApplication;

import app.http.PipeController;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import kr.co.tellalio.libaxis.IAxisVout;
import kr.co.tellalio.libaxis.Media;
import kr.co.tellalio.libaxis.MediaPlayer;

import app.data.AppSettings;
import app.data.ProgressMarker;
import app.data.ProgressRange;

public class ActivityVideoPlayer extends c.BaseActivity implements IAxisVout.Callback {

    public class PhoneCallListener extends PhoneStateListener {
        ActivityVideoPlayer activity;

        PhoneCallListener(ActivityVideoPlayer activity) {
            this.activity = activity;
        }

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Stop playback when the phone starts ringing
            if (state != 0 && state == 1) {
                // Both flags are false here. This stops the player from inside a telephony
                // callback, so the activity's own pause path does not run.
                ActivityVideoPlayer.this.stopPlayback(false, false);
            }
        }
    }

    @TargetApi(11)
    private class SystemUiController {
        private View.OnSystemUiVisibilityChangeListener visibilityListener = new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // 2 = hide navigation, 4 = fullscreen
                if ((visibility & 2) == 0 && (visibility & 4) == 0) {
                    // Only a fully cleared visibility mask re-shows the overlay. Other bits, such
                    // as low profile on its own, are ignored here.
                    if (visibility == 0) {
                        // If the controls were already up, re-show them and flash the pause icon.
                        // Otherwise mark the system UI as visible before showOverlay2, which may
                        // read systemUiHidden.
                        if (ActivityVideoPlayer.this.controlsVisible) {
                            ActivityVideoPlayer.this.showControls(true);
                            ActivityVideoPlayer.this.showPauseIconTemporarily();
                        } else {
                            ActivityVideoPlayer.this.systemUiHidden = false;
                            ActivityVideoPlayer.this.showOverlay2(0);
                        }
                    }
                } else {
                    // While the system bars are still hidden, the controls are re-shown.
                    ActivityVideoPlayer.this.showControls(true);
                }
            }
        };

        public void register() {
            // This takes the decor view's single visibility listener slot, so any listener set on
            // it earlier is replaced.
            ActivityVideoPlayer.this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibilityListener);
        }
    }

    /**
     * These statics outlive any one activity instance. The playlist, index, URL and subtitle lists
     * carry over when the activity is recreated, and they stay in memory until they are
     * overwritten.
     */
    private static boolean isRestarted;
    private static boolean isFirstLaunch = true;
    private static List<app.data.ContentInfo> playList;
    public static List playlistItems;
    public static int playIndex;
    private static boolean isBackgroundPlay;
    public static String mediaUrl;
    public static String mediaTitle;
    private static boolean isResumeAllowed;
    private static ArrayList<ProgressMarker> smiSubtitles;
    private static ArrayList<ProgressRange> srtSubtitles;
    private static boolean fromContentList;
    private ImageButton rewindButton;
    private MediaSessionCompat mediaSession;
    private ImageButton forwardButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton lockButton;
    private VideoView videoView;
    private ImageButton settingButton;
    private ImageButton audioButton;
    private ImageButton subtitleButton;
    private ImageView lockIcon;
    private ImageButton speedButton;
    private ImageButton bookmarkButton;
    private int videoWidth;
    private ImageButton abLoopButton;
    private int videoHeight;
    private ImageButton indexListButton;
    PhoneCallListener callStateListener;
    private ImageButton listButton;
    private GestureDetector gestureDetector;
    private View controlsView;
    private View backgroundView;
    private LinearLayout controlBar;
    private View headerView;
    private View footerView;
    private boolean isDragging;
    private ImageView volumeIcon;
    private boolean isVolumeGesture;
    private TextView volumeText;
    private int screenWidth;
    private View brightnessPanel;
    private int screenHeight;
    private ImageView brightnessIcon;
    private int touchAction;
    private TextView brightnessText;
    private int maxVolume;
    private ImageView overlayIcon;
    private int startVolume;
    private RelativeLayout infoPanel;
    private int touchMode;
    private RelativeLayout etcControls;
    private AudioManager audioManager;
    private LinearLayout upperLayout;
    private float touchStartY;
    private LinearLayout lowerLayout;
    private boolean isTouching;
    private int orientationMode;
    private boolean isBrightnessGesture;
    private int screenOrientation;
    private AppSettings appSettings;
    private boolean isFullScreen;
    private app.event.SessionController sessionController;
    private boolean systemUiHidden;
    private RangeSeekBar seekBar;
    private TextView timeLabel;
    private TextView durationLabel;
    private TextView titleLabel;
    private Object[] trackDescriptions;
    private ImageView thumbnailView;
    private TextView infoText;
    private boolean isAudioOnly;
    private TextView speedLabel;
    private TextView subtitleLabel;
    private LinearLayout subtitleLayout;
    androidx.fragment.app.i_2 fragmentManager;
    private TextView resolutionLabel;
    PlaybackController playerHelper;
    private ImageView centerIcon;
    private Media currentMedia;
    private SurfaceView surfaceView;
    private TextView centerText;
    private SurfaceHolder surfaceHolder;
    private t0.ScreenKeeper screenKeeper;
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
    private android.media.MediaPlayer nativeMediaPlayer = null;
    private boolean useAndroidPlayer = false;
    boolean usingAndroidPlayer = false;
    private boolean isPrepared = false;
    private int savedTrackCount = 0;
    private int aspectMode = 0;
    private Timer hideTimer = null;
    private boolean controlsVisible = false;
    private View lastClickedView = null;
    /**
     * This is the default seek step, 30000 ms, which is 30 s per press.
     */
    private long seekStepMs = 30000L;
    private boolean isScreenLocked = false;
    private PlayerOverlay playerOverlay = null;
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
    private Timer progressTimer = null;
    private boolean isRepeatEnabled = false;
    private long startTime = 0L;
    private long seekTarget = -1L;
    private long currentTime = 0L;
    private long mediaLength = 0L;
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
    private PipeController pipeController = null;
    private m0.LocalWebServer localWebServer = null;
    boolean isFinishing = false;
    private boolean isPipMode = false;
    private boolean pauseOnStart = false;
    public boolean finishing = false;
    private app.event.PlaylistStore playlistStore = null;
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
                    // The buffering overlay is hidden and the screen kept on only when the buffer
                    // is ready and reports exactly 100 percent. Any partial value releases the
                    // screen keeper.
                    if (ActivityVideoPlayer.this.isBufferReady() && event.getBuffering() == 100.0F) {
                        ActivityVideoPlayer.this.showBufferingStatus2(false);
                        ActivityVideoPlayer.this.screenKeeper.acquire();
                    } else {
                        ActivityVideoPlayer.this.screenKeeper.release();
                    }
                    // This branch reads isBuffering and has no other effect.
                    if (ActivityVideoPlayer.getLibAxisPlayer().isPlaying()) {
                        boolean buffering = ActivityVideoPlayer.this.isBuffering;
                    }
                    break;
                case 260:
                    {
                        ActivityVideoPlayer.this.screenKeeper.acquire();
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
                    ActivityVideoPlayer.this.screenKeeper.release();
                    ActivityVideoPlayer.this.showBufferingStatus2(false);
                    break;
                case 262:
                    ActivityVideoPlayer.this.screenKeeper.release();
                    ActivityVideoPlayer.checkFileEncryption();
                    break;
                case 265:
                    ActivityVideoPlayer.this.screenKeeper.release();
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
                    if (ActivityVideoPlayer.this.mediaLength == 0L) {
                        ActivityVideoPlayer.this.mediaLength = ActivityVideoPlayer.getLibAxisPlayer().getLength();
                    }
                    if (ActivityVideoPlayer.this.mediaLength > 0L) {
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
            app.device.LogHelper.log(Boolean.TRUE, "VideoPlayerActivity", "onServiceConnected");
            // The global paused flag is set if any device is connected on this profile.
            if (proxy.getConnectedDevices().size() > 0) {
                StarplayerApplication.setPaused(true);
            }

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The proxy is closed right away, because it is only needed for this one
            // connected-devices check.
            adapter.closeProfileProxy(profile, proxy);
        }

        @Override
        public void onServiceDisconnected(int profile)
        {
            app.device.LogHelper.log(Boolean.TRUE, "VideoPlayerActivity", "onServiceDisconnected");
            // The paused flag is cleared when the profile service goes away, whatever it was
            // before.
            StarplayerApplication.setPaused(false);
        }
    };
    private SystemUiController systemUiController = null;
    public final String defaultAspectMode;
    public final String defaultScaleMode;
    public final String defaultTitle;
    public final int minSeekStep;
    public final int maxSeekStep;
    private Handler handler;
    private long lastBackPressTime;
    private boolean isLoaded;
    private String lastMediaKey;
    private final BroadcastReceiver headsetReceiver;
    private final BroadcastReceiver batteryReceiver;
    private final BroadcastReceiver screenReceiver;
    private BroadcastReceiver networkReceiver;
    private BroadcastReceiver phoneReceiver;
    private int retryCount;
    private final Handler uiHandler;
    private final RangeSeekBar.OnRangeChangeListener rangeChangeListener;
    private final RangeSeekBar.OnThumbTouchListener thumbTouchListener;
    private final View.OnClickListener playPauseListener;
    private final View.OnClickListener rewindListener;
    private final View.OnClickListener forwardListener;
    private final View.OnClickListener previousListener;
    private final View.OnClickListener nextListener;
    private final View.OnClickListener lockListener;
    private final View.OnClickListener settingListener;
    private final View.OnClickListener audioListener;
    private long lastClickTime;
    private long clickInterval;
    private final View.OnClickListener subtitleListener;
    private final View.OnClickListener speedListener;
    private final View.OnClickListener bookmarkListener;
    private final View.OnClickListener abLoopListener;
    private final View.OnClickListener indexListListener;
    private final View.OnClickListener listListener;
    private final SurfaceHolder.Callback surfaceCallback;
    boolean isDialogShowing;
    private AlertDialog dialog;
    private Handler hideHandler;
    private Handler seekHandler;
    private boolean restartPending;
    boolean isActivityResumed;
}
