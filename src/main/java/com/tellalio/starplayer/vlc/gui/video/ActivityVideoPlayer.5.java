package com.tellalio.starplayer.vlc.gui.video;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;

import base.BaseActivity;
import app.crypto.DrmChecker;
import app.crypto.Md5Hash;
import app.data.ContentInfo;
import data.PlayerSession;
import app.data.ProgressMarker;
import app.data.ProgressRange;
import app.http.PipeController;
import app.device.LogHelper;
import prefs.AppSettings;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;

import kr.co.tellalio.libaxis.IAxisVout;
import kr.co.tellalio.libaxis.util.AxisUtil;

import server.LocalWebServer;
import tracking.PlayTimeTracker;
import util.TimeFormat;

public class ActivityVideoPlayer extends BaseActivity implements IAxisVout.Callback
{
    private static boolean cacheThumbnails = true;

    public static String mediaUrl = null;

    private SurfaceHolder surfaceHolder;
    private Surface currentSurface = null;

    private String itemLocation = null;
    private boolean isPausedByUser = false;

    private String contentTitle = null;

    private boolean loaded = false;
    private boolean controlsVisible;
    private boolean isControlsLocked = false;
    private String audioUri = null;
    private boolean isEndReached = false;

    private LinearLayout controlBar;
    private TextView titleText;
    private ImageButton playPauseButton;

    private ImageButton audioButton;
    private ImageButton buttonSubtitle;
    private ImageButton buttonAudio;
    private TextView subtitleTextView;
    private VideoView videoView;

    private android.media.MediaPlayer nativePlayer = null;
    private boolean useAndroidPlayer = false;
    boolean usingAndroidPlayer = false;

    private int currentPosition = 0;

    private SurfaceView surfaceView;

    private int aspectMode = 0;

    private final View.OnClickListener aspectClickListener;

    private View backgroundView = null;

    private long seekStepMs = 30000;
    private boolean actionCooldown = false;

    private final View.OnClickListener firstClickListener;

    private FavoriteList currentVideoItem = null;
    private FavoriteOverlayView favoriteOverlay = null;
    private PlayListOverlayView playListOverlay = null;

    private long seekAnchorMs = -1000;

    private float playbackSpeed = 1.0f;
    private float maxPlaybackSpeed = 2.0f;

    private final View.OnClickListener favoriteClickListener2;

    private final SurfaceHolder.Callback surfaceCallback;

    private Timer bufferTimer = null;
    private boolean controlsLocked2 = false;

    private long lastUpdateMs = 0;
    private long lastSeekOffset = -1;
    private long bufferedMs = 0;
    private long durationMs = 0;
    private boolean controlsShowing;
    private long lastPosition = 0;
    private long playTime = 0;
    private long bookmarkMs = 0;
    private long playTimeLatest = 0;
    private long lastPauseMs = 0;
    private long durationMs2 = 0;
    private long playTimeLatestSum2 = 0;

    private boolean downloadMode = false;
    private Timer encryptionTimer = null;

    private int lastIndex = -1;
    private int maxSeekBound = -1;
    private long lastClickTime = 0;

    private PipeController pipeController = null;
    private LocalWebServer localWebServer = null;
    private PlayTimeTracker playTimeTracker;

    private String currentPath;

    private long pressStartTime;
    private long pressEndTime;

    private AlertDialog dialog;

    private void loadContentInfo(ContentInfo con)
    {
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "con.getCcUrl(): " + con.getRefererTag());
        if (con.getRefererTag() != null)
        {
            String memberId = StarplayerApplication.getAuthInfo().getUserId();
            // Returns early when the same referer tag is already loaded and either subtitle list
            // is present, so repeat calls for one item do not fetch captions again.
            if (currentPath != null && currentPath.equals(con.getRefererTag()) && (smiSubtitles != null || srtSubtitles != null))
            {
                return;
            }

            // The path is recorded before fetching, so the check above matches on the next call.
            currentPath = con.getRefererTag();

            String type = downloadMode ? "download" : "streaming";
            LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "type: " + type);

            updateOverlayMargins(null);

            if (type == "streaming")
            {
                if (con.getRefererTag() != null && StarplayerApplication.getAuthInfo() != null)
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
                                ContentInfo inf = StarplayerApplication.getCurrentContent();
                                String mid = StarplayerApplication.getAuthInfo().getUserId();
                                String type = downloadMode ? "download" : "streaming";
                                loadSubtitles(inf, mid, type);
                            }
                        }
                    };
                    // Caption resources are fetched with the user id, auth token and content id.
                    // Subtitles load only after the handler receives message 1.
                    StarplayerApplication.downloadCCResourcesWithHandler(con.getRefererTag(), con.getFilePath(), StarplayerApplication.getAuthInfo().getUserId(), StarplayerApplication.getAuthInfo().getAuthToken(), con.getId2(), "streaming", handler);
                }
            }
            else
            {
                loadSubtitles(con, memberId, type);
            }

        }
        else
        {
            // With no referer tag, the static background, orientation and subtitle state is
            // cleared, so values from a previous item are not carried over.
            isBackgroundPlay = false;

            isLandscape = false;
            smiSubtitles = null;
            srtSubtitles = null;
        }
    }

    private boolean audioOnly = false;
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
        buttonAudio.setImageResource(sourceRes);
    }

    private View seekIndicator;

    /**
     * Acts only when the Android player is in use or controls are locked. It then toggles play and
     * pause behind a cooldown of 10.
     */
    private void updateControlsEnabled()
    {
        if (!usingAndroidPlayer && !isControlsLocked)
        {
            return;
        }

        if (tryAcquireCooldown(10))
        {
            if (isPlaying())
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
                        audioButton.setEnabled(false);
                        buttonSubtitle.setEnabled(false);
                        buttonAudio.setEnabled(false);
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
                        audioButton.setEnabled(true);
                        buttonSubtitle.setEnabled(true);
                        buttonAudio.setEnabled(true);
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
        durationMs2 = 0;
        playTimeLatestSum2 = 0;
        playTimeLatest = 0;
        lastPauseMs = 0;
        String mediaTitle = getResources().getString(R.string.title);
        if (mediaUrl != null && mediaUrl.length() > 0 && loadAll)
        {
            if (downloadMode)
            {
                currentVideoItem = StarplayerApplication.getVideoInfo();
                favoriteOverlay.setFavorites(currentVideoItem, audioOnly);
                playListOverlay.setCurrentContentsId(StarplayerApplication.getCurrentContent().getId2());

                String filePath = Uri.parse(mediaUrl).getPath();
                if (AppSettings.getUseBasePlayer(this) || usingAndroidPlayer)
                {
                    // Local DRM files are served over HTTP from a loopback web server. Other files
                    // are decrypted in place first.
                    if (DrmChecker.isLocalDrmContent(filePath))
                    {
                        // DRM 콘텐츠는 로컬 웹서버를 통해 재생
                        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "Local DRM Content @@@@@");
                        fromContentList = true;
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
                        fromContentList = false;
                        decryptFile(filePath);
                    }
                }
                else
                {
                    if (DrmChecker.isLocalDrmContent(filePath))
                    {
                        fromContentList = true;
                    }
                    else
                    {
                        fromContentList = false;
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
                    // Content served from the list uses the loopback URL as is. Other files use
                    // only the local path part of the URL.
                    if (fromContentList)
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
                        if (fromContentList)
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

                    // After a user pause the redirected item location is used instead of the
                    // original URL.
                    if (!this.isPausedByUser)
                    {
                        mediaLocation = mediaUrl;
                    }
                    else
                    {
                        mediaLocation = itemLocation;
                    }

                    // When a pipe controller exists, the host is pointed at its local port so the
                    // stream passes through it.
                    if (pipeController != null)
                    {
                        mediaLocation = mediaLocation.replace(Uri.parse(mediaLocation).getHost(), "127.0.0.1:" + pipeController.getLocalPort());
                    }

                    LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "1. mediaLocationMod: " + mediaLocation + " mediaLocation:" + mediaUrl + " redirectMediaLocation:" + itemLocation);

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

                if (!this.isPausedByUser)
                {
                    mediaLocation = mediaUrl;
                }
                else
                {
                    mediaLocation = itemLocation;
                }

                // The pipe rewrite applies only to streaming. Downloaded files are played
                // directly.
                if (!downloadMode && pipeController != null)
                {
                    String mod = Uri.parse(mediaLocation).getHost();
                    mediaLocation = mediaLocation.replace(mod, "127.0.0.1:" + pipeController.getLocalPort());
                }

                LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "2. mediaLocationMod: " + mediaLocation + " mediaLocation:" + mediaUrl + " redirectMediaLocation:" + itemLocation);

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
                mediaTitle = URLDecoder.decode(ActivityVideoPlayer.mediaUrl, "UTF-8");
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
        subtitleTextView.setText(title);

        updateListButton();
        updateIndexList();
        updatePlayerModeIcon();

        // loaded is set only after the source and title are in place.
        loaded = true;

        // Buffering status is shown until the player reports progress.
        showBufferingStatus2(true);
        StarplayerApplication.sendMissedAppEvents();
    }

    private Handler delayHandler;

    private static boolean fromContentList;
    private boolean endedAbnormally;
    private boolean isGestureActive;
    private ImageView brightnessIcon;
    boolean orientationLocked = false;

    private static boolean isBackgroundPlay;

    private boolean isAudioOn = false;
    private static boolean isLandscape;
    private static ArrayList<ProgressMarker> smiSubtitles;
    private static ArrayList<ProgressRange> srtSubtitles;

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

            playerSession = PlayerSession.getInstance();

            playerSession.setAppId(scmsUrl);

            // With no current content, nothing is loaded and no session check starts.
            if (StarplayerApplication.getCurrentContent() == null)
            {
                return;
            }

            String deviceId = StarplayerApplication.getCurrentContent().getRUserId2();
            playerSession.setDeviceId(deviceId);

            String device = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // The session token is the hex MD5 of the device's ANDROID_ID.
            playerSession.setToken(Md5Hash.toHex(Md5Hash.md5(device)));

            startPlayerSessionCheck2();
        }
        else
        {
            loadMediaContent(true);
        }
    }

    private PlayerSession playerSession;


    PlaybackController playerHelper;


    private void lockScreenRotation()
    {
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "lockScreenRotate");
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "lockScreenRotate : Build.MODEL: " + Build.MODEL);

        // Orientation is fixed to the target value, and orientationLocked records that it was
        // fixed.
        setRequestedOrientation(getTargetOrientation());

        orientationLocked = true;
    }

    private void initSurfaceView()
    {
        surfaceView = findViewById(R.id.player_surface_vlc);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(surfaceCallback);

        backgroundView = findViewById(R.id.player_bg);
        // The player's event listener is attached together with the surface.
        getLibAxisPlayer().setEventListener(mediaPlayerEventListener);
    }

    private void seekByGesture(float offsetMs)
    {
        // Gesture offset is scaled by 100 into milliseconds, so an offset of 12.5 becomes a 1250
        // ms seek.
        long seek_offset = (long) (offsetMs * 100);
        bufferedMs = seek_offset;
        // Nothing moves on a zero offset, or when the offset lands in the same whole second as the
        // last one shown (1250 and 1900 both give 1), so the overlay only redraws when the
        // displayed second changes.
        if (bufferedMs == 0 || (bufferedMs / 1000) == (lastSeekOffset / 1000))
        {
            return;
        }

        // A live buffer timer blocks gesture seeking until it is cleared.
        if (bufferTimer != null)
        {
            return;
        }

        this.isGestureActive = true;
        boolean playing = isPlaying();
        // Playback is paused while dragging, and controlsLocked2 records that this gesture paused
        // it.
        if (playing)
        {
            this.controlsLocked2 = true;
            stopPlayback(false, false);
        }

        if (controlsShowing)
        {
            controlBar.setVisibility(View.GONE);
        }

        actionCooldown = true;

        // The anchor is taken only once per gesture, while lastUpdateMs is still 0. Later calls
        // add offsets to that same anchor instead of to the moving playhead.
        if (lastUpdateMs == 0)
        {
            lastUpdateMs = usingAndroidPlayer ? (useAndroidPlayer ? nativePlayer.getCurrentPosition() : videoView.getCurrentPosition()) : getLibAxisPlayer().getTime();
        }

        // The target is clamped to the media, and bufferedMs is cut back to match. Example: anchor
        // 10000 and offset -15000 give target 0 and offset -10000. With durationMs 60000, anchor
        // 50000 and offset +20000 give target 60000 and offset +10000.
        long seek_time = lastUpdateMs + this.bufferedMs;
        if (seek_time < 0)
        {
            seek_time = 0;
            this.bufferedMs = -lastUpdateMs;
        }
        else if (seek_time > durationMs)
        {
            seek_time = durationMs;
            this.bufferedMs = durationMs - lastUpdateMs;
        }
        LogHelper.logErrorSkipped(true, "VideoPlayerActivity", "seek_time >> " + seek_time);

        updateSeekProgress(lastUpdateMs, bufferedMs);
        setSeekPosition((int) seek_time);

        seekIndicator.setVisibility(View.VISIBLE);
        long result_time = bufferedMs;
        // In limited mode the shown time is relative to the lastIndex..maxSeekBound window and
        // clamped to it. Example: window 60000..180000 and target 200000 show 120000, with a delta
        // of 180000 minus the anchor. The real seek position was already set above, so only the
        // label is limited.
        if (isSeekRangeLimited())
        {
            seek_time = seek_time - lastIndex;
            long limitSize = maxSeekBound - lastIndex;

            if (seek_time < 0)
            {
                seek_time = 0;
                result_time = lastUpdateMs - lastIndex;
            }
            else if (seek_time > limitSize)
            {
                seek_time = limitSize;
                result_time = maxSeekBound - lastUpdateMs;
            }
        }

        // Only a positive delta gets an explicit "+". Zero and negative values get no prefix here.
        String sign = (result_time > 0) ? "+" : "";
        String timeLabel = "[" + sign + TimeFormat.formatTime(result_time) + "]";

        String seek_message = TimeFormat.formatTime(seek_time);
        showErrorPanel(seek_message, timeLabel);
        // The offset is kept so the next call can compare whole seconds against it. bufferedMs is
        // then cleared for the next gesture step.
        lastSeekOffset = bufferedMs;
        bufferedMs = 0;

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

        // Files from the content list are read through the URL. Other files are decrypted first
        // when caching is on.
        if (fromContentList)
        {
            path = mediaUrl;
        }
        else
        {
            if (cacheThumbnails)
            {
                decryptFile(path);
            }
        }

        // The position is a fraction of the length. A length of 0 makes it non-finite.
        float pos = (float) getLibAxisPlayer().getTime() / getLibAxisPlayer().getLength();
        byte[] thumbBytes = AxisUtil.getThumbnail2(getLibAxis(), uri, widthThumb, heightThumb, pos, this);

        // When caching is off, the file is encrypted again unless an encryption timer already
        // exists.
        if (!cacheThumbnails)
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
                saveThumbnail(img, fileName);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }
}
