package com.tellalio.starplayer.vlc.gui.video;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import base.BaseActivity;
import com.tellalio.starplayer.ActivityLectureList;
import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;
import app.device.DialogHelper;
import app.device.LogHelper;
import app.compat.ContextHelper;
import app.data.ContentInfo;
import data.PlayerSession;
import app.event.AppEventParser;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import kr.co.tellalio.libaxis.IAxisVout;
import kr.co.tellalio.libaxis.Media;
import kr.co.tellalio.libaxis.MediaPlayer;
import playback.PlayTimeTracker;
import app.device2.LibAxisHolder;
import player.MediaHelper;
import util.WeakHandler;

public class ActivityVideoPlayer extends BaseActivity implements IAxisVout.Callback {
    private static boolean isResumeAllowed = false;
    private VideoView videoView;
    private int subtitleTextSize;
    private View overlayPanel;
    private LinearLayout controlBar;
    private boolean verticalTouch;
    private int screenWidth;
    private PlayerSession playerSession;
    private boolean controlsShowing;
    private boolean disableHwDecoding;
    PlaybackController playerHelper;
    private Media currentMedia;
    private SurfaceView surfaceView;
    private PlayTimeTracker loadingIndicator;
    private boolean loaded = false;
    private android.media.MediaPlayer nativePlayer = null;
    private boolean useAndroidPlayer = false;
    boolean usingAndroidPlayer = false;
    private int currentPosition = 0;
    private boolean controlsLocked = false;
    private boolean actionCooldown = false;
    private boolean gesturesDisabled = false;
    private boolean firstBrightnessGesture = true;
    private float playbackSpeed = 1;
    private float maxPlaybackSpeed = 2;
    private long durationMs = 0;
    private long lastPosition = 0;
    private long playTime = 0;
    private long durationMs2 = 0;
    private boolean audioOnly = false;
    private String lastMediaKey = null;
    private long controlsTimeout = 600;
    private long lastSeekTime = 0;
    private boolean isWifiConnected = false;
    private Timer progressTimer = null;
    boolean hasPendingSeek = false;
    public boolean seekOnStart = false;
    private Handler uiHandler;
    private final View.OnClickListener playListClickListener;
    private final View.OnClickListener controlClickListener;
    private long lastRefreshMs;
    private final View.OnClickListener favoriteClickListener;
    private final View.OnClickListener firstClickListener;
    private final View.OnClickListener aspectListener;
    boolean playbackCompleted;
    private boolean playRequested;
    boolean stopRequested;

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

    public int getMediaIndex(){
        return this.subtitleTextSize;
    }

    public void checkBluetoothConnected(Context context) {
        LogHelper.verbose(Boolean.TRUE, "VideoPlayerActivity", "checkBluetoothConnected()");
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            StarplayerApplication.setBluetoothConnected(false);
            return;
        }
        // Without the connect permission the method returns and leaves the stored connection state
        // unchanged.
        if (ContextHelper.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != 0) {
            return;
        }
        // 헤드셋 프로필(1)이 연결됨(2) 상태인 경우만 프록시를 요청한다.
        if (BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(1) != 2) {
            return;
        }
        try {
            // The proxy is delivered asynchronously to bluetoothServiceListener, so the connection
            // result is not known when this returns.
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, bluetoothServiceListener, 1);
        } catch (Exception e) {
            LogHelper.error(Boolean.TRUE, "VideoPlayerActivity", e);
        }
    }

    public int getProgressPercent() {
        return currentPosition;
    }

    public String formatElapsedTime() {

        // durationMs2 is in milliseconds, so the division truncates to whole seconds, e.g. 3725999
        // ms gives 3725 s.
        long duration = this.durationMs2 / 1000;


        // Durations over one day use a day field, e.g. 90000 s gives a day count of 001. The hour,
        // minute and second fields here are taken from playTime, not from the duration.
        if( (60*60*24) < duration ) {
            long dd = (long)(duration / (60 * 60 * 24));
            long hh = (long)((playTime / (60 * 60))%24);
            long mm = (long)((playTime /60) % 60);
            long ss = (long)(playTime % 60);

            return String.format("%03d:%02d:%02d:%02d", dd, hh, mm, ss);
        } else if((60*6) < duration && duration <= (60*60*24)  ) {
            long hh = (long)(duration / (60 * 60));
            long mm = (long)((duration /60) % 60);
            long ss = (long)(duration % 60);

            return String.format("%02d:%02d:%02d", hh, mm, ss);
        } else {
            long mm = (long)((duration /60) % 60);
            long ss = (long)(duration % 60);

            return String.format("%02d:%02d", mm, ss);
        }
    }

    public boolean isUsingAndroidPlayer(){
        return usingAndroidPlayer;
    }

    public void playMedia(Context context, String uri, int flags, String mp3Key) {
        this.playRequested = true;
        playbackCompleted = false;
        LogHelper.verbose(Boolean.TRUE, "VideoPlayerActivity", "playMedia mp3Key: " + (mp3Key != null ? "set" : "none"));
        // Bit 2 is added to the caller's flags only when hardware decoding is disabled. All other
        // flag bits pass through unchanged.
        int mediaFlags = disableHwDecoding ? flags | 2 : flags;
        currentMedia = new Media(LibAxisHolder.getLibAxis(), Uri.parse(uri));
        ContentInfo con = StarplayerApplication.getCurrentContent();
        // With no current content the key falls back to an empty string. That keeps the option
        // call below from getting null.
        String contentKey = con != null ? con.getContentKey() : "";
        if (con != null && con.getMirroringEnable() != null && con.getMirroringEnable().equalsIgnoreCase("1")) {
            LogHelper.verbose(Boolean.TRUE, "VideoPlayerActivity", "con.getMirroring_enable(): " + con.getMirroringEnable());
            // 미러링 허용 콘텐츠는 FLAG_SECURE 를 해제한다.
            getWindow().clearFlags(8192);
        }
        // This reads the user key straight from the application content before the null check on
        // con.
        String appUserKey = StarplayerApplication.getCurrentContent().getUserKey();
        String userKey = con != null ? con.getUserKey() : appUserKey;
        MediaHelper.setMediaOptions(currentMedia, this, mediaFlags, "", userKey, contentKey);
        if (audioOnly) {
            currentMedia.addOption(":isaudio=audio");
        }
        if (mp3Key != null) {
            String option = ":mp3-key=" + mp3Key;
            currentMedia.addOption(option);
        }
        // The surface is made visible before the media is handed to the player, so video output
        // has a target when playback starts.
        surfaceView.setVisibility(View.VISIBLE);
        getLibAxisPlayer().setMedia(currentMedia);
        // The rate is applied to the player and to the tracker together, so tracked play time
        // follows the same speed.
        getLibAxisPlayer().setRate(playbackSpeed);
        loadingIndicator.setRate(playbackSpeed);
        startPlayback();
        // The resume seek happens only after startPlayback(), because setPosition works on media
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
        setPlayingState(true);
    }

    public class PhoneCallListener extends PhoneStateListener {
        ActivityVideoPlayer player;

        PhoneCallListener(ActivityVideoPlayer player) {
            this.player = player;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // Only an incoming ring stops playback. Other call states are ignored.
                case TelephonyManager.CALL_STATE_RINGING:
                    ActivityVideoPlayer.this.stopPlayback(false, false);
                    break;
            }
        }
    }

    private static class ContentCheckHandler extends Handler {

        private ActivityVideoPlayer player;

        public ContentCheckHandler(ActivityVideoPlayer player) {
            this.player = player;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            LogHelper.verbose(Boolean.TRUE, "VideoPlayerActivity", "genBeginContentHandler >>> handleMessage(" + msg.what + ")");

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

                        if (player.isPlaying()) {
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
                                MediaPlayer libVlcPlayer = getLibAxisPlayer();
                                libVlcPlayer.stop();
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
                            int errorCode = rootEvent.getErrorCode2();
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
                                if (player.isPlaying()) {
                                    if (player.usingAndroidPlayer) {
                                        if (player.useAndroidPlayer) {
                                            player.nativePlayer.stop();
                                        } else {
                                            player.videoView.stopPlayback();
                                        }
                                    } else {
                                        MediaPlayer libVlcPlayer = getLibAxisPlayer();
                                        libVlcPlayer.stop();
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
                                if (player.isPlaying()) {
                                    if (player.usingAndroidPlayer) {
                                        if (player.useAndroidPlayer) {
                                            player.nativePlayer.stop();
                                        } else {
                                            player.videoView.stopPlayback();
                                        }
                                    } else {
                                        MediaPlayer libVlcPlayer = getLibAxisPlayer();
                                        libVlcPlayer.stop();
                                    }

                                    player.startPlayTimer( false, true, false);

                                    // keep-alive log check
                                    player.stopKeepAliveLogCheck();
                                }

                                ContentInfo con = StarplayerApplication.getCurrentContent();
                                String message = ((AppEventParser.AppEvent) events.get(0)).getMessage();

                                Intent intent = new Intent(player, ActivityLectureList.class);
                                intent.putExtra("refunds", "refunds");
                                intent.putExtra("contId", con.getId2());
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

    private static class ActivityMessageHandler extends Handler {
        private ActivityVideoPlayer player;

        public ActivityMessageHandler(ActivityVideoPlayer player) {
            this.player = player;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            LogHelper.verbose(Boolean.TRUE, "VideoPlayerActivity", "genPlayerSessionHandler >>> handleMessage()");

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
                        player.playerSession.setRegion(id);
                        player.playerSession.setLocale(status);
                        player.playerSession.setCountry(message);
                        status = player.playerSession.getCountry();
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
                    LogHelper.verbose(Boolean.TRUE, "VideoPlayerActivity", "genPlayerSessionHandler >>> handleMessage() >>> " + "LOG_METHOD_OPEN");
                    player.playerSession.getCountry();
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
            LogHelper.verbose(Boolean.TRUE, "VideoPlayerActivity", "VideoPlayerHandler");
        }

        @Override
        public void handleMessage(Message msg) {
            LogHelper.info(Boolean.TRUE, "VideoPlayerActivity", "VideoPlayerHandler >>> handleMessage: " + msg.getData().getInt("event"));


            ActivityVideoPlayer player = getOwner();
            // The handler holds the activity weakly, so messages that arrive after it is collected
            // are dropped.
            if(player == null) return; // WeakReference could be GC'ed early


            switch (msg.what) {
                case 1:
                    LogHelper.info(Boolean.TRUE, "VideoPlayerActivity", ">> FADE_OUT");
                    player.hideOverlay(false);
                    break;
                case 2:
                    LogHelper.info(Boolean.TRUE, "VideoPlayerActivity", ">> SHOW_PROGRESS");

                    // The overlay is refreshed first. It is only rescheduled while progress can
                    // still be shown, which stops the loop once the overlay is hidden.
                    int pos = player.updateOverlayProgress(0);
                    if ( player.canShowProgress() ) {
                        // The next update is timed to the next whole second of playback, e.g.
                        // position 2350 gives a delay of 650 ms.
                        pos = 1000 - (pos % 1000);
                        sendMessageDelayed(obtainMessage(2), pos);
                    }

                    break;
                case 3:
                    LogHelper.info(Boolean.TRUE, "VideoPlayerActivity", ">> SURFACE_SIZE");
                    player.changeSurfaceSize(player.isPortrait());
                    break;
                case 4:
                    LogHelper.info(Boolean.TRUE, "VideoPlayerActivity", ">> FADE_OUT_INFO");
                    player.fadeOutInfo();
                    break;
                case 5:
                    LogHelper.info(Boolean.TRUE, "VideoPlayerActivity", ">> HIDE_NAV");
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
            ImageView view = (ImageView) player.findViewById(R.id.player_bg_eq_img);
            int resource = pickEqualizerImage();
            view.setImageResource(resource);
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

    private static class ActivityHandler extends Handler {
        protected ActivityVideoPlayer player = null;

        public ActivityHandler(ActivityVideoPlayer player) {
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
                    player.startDelayedTask();
                    break;

                case 2:
                    // Seeks are dropped while the cooldown is held, so repeated seek messages
                    // inside 10 units collapse into one. obj must be a Long position.
                    if(player.tryAcquireCooldown(10)) {
                        long pos = (Long) obj;
                        player.seekToPosition(pos);
                        player.updateOverlayProgress(0);
                    }
                    break;
                case 3:
                    // For message 3, obj must be an Integer return code.
                    Integer retcode = (Integer) obj;
                    StarplayerApplication.hasUsageLog(retcode);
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
         * This runs on the worker thread from start3(). Results reach the UI only through
         * uiHandler: 101 is sent first, then 202 with the saved index, thumbnail path and
         * position.
         */
        private void saveState() {
            uiHandler.sendEmptyMessage(101);

            long current = 0;
            if(player.usingAndroidPlayer) {
                if (useAndroidPlayer) {
                    current = player.nativePlayer.getCurrentPosition();
                } else {
                    current = player.videoView.getCurrentPosition();
                }
            } else{
                MediaPlayer libVlcPlayer = getLibAxisPlayer();
                current = libVlcPlayer.getTime();
            }
            // The registered device id serves as both the position key and the thumbnail filename.
            String filename = StarplayerApplication.getRegisteredDeviceId();
            int index = StarplayerApplication.updatePlayPosition(current, filename);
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
            msg.what = 202;
            uiHandler.sendMessage(msg);
        }

        public void start3() {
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
                if (x < screenWidth / 2) {
                    // Brightness is initialised only on the first brightness gesture.
                    if (firstBrightnessGesture) {
                        initBrightnessTouch();
                    }
                    doBrightnessTouch(deltaY);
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
                    doSeekTouch(deltaX);
                }
            }
            // Returning false leaves the event unconsumed for other handlers.
            return false;
        }
    }

    @TargetApi(11)
    private class SystemUiController {
        private View.OnSystemUiVisibilityChangeListener listener = new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Hidden bars, whether navigation or fullscreen, show the controls. A fully
                // visible system UI (0) brings back the overlay unless the controls are locked.
                if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 ||
                        (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {         // 네비게이션바 사라짐
                    updateControlsVisibility(true);
                } else if (visibility == 0) { // 네비게이션바 나타남
                    if(controlsLocked){
                        updateControlsVisibility(true);
                        showPauseIconTemporarily();
                    } else {
                        controlsShowing = false;

                        showOverlay2( 0 );
                    }
                }
            }
        };

        public void attachListener(){
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(listener);
        }
    }
}
