package com.tellalio.starplayer.vlc.gui.video;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.tellalio.starplayer.ActivitySiteList;
import com.tellalio.starplayer.StarplayerApplication;

import app.device.DialogHelper;
import app.device.LogHelper;
import app.event.AppEventCtrl;
import app.contents.LicenseDatabase;
import app.contents.MissedAppEventDb;
import app.data.ContentInfo;
import app.data.IndexEntry;
import app.data.ProgressMarker;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.tellalio.libaxis.IAxisVout;

public class ActivityVideoPlayer extends base.BaseActivity implements IAxisVout.Callback {
    private static final Boolean DEBUG = true;

    public static String mediaUrl;

    private static ArrayList<ProgressMarker> smiSubtitles;

    private final static String LOGTAG = "VideoPlayerActivity";

    private static boolean fromContentList = false;

    private android.media.MediaPlayer nativePlayer = null;
    private boolean useAndroidPlayer = false;
    private VideoView videoView;

    private TextView playerHelper;
    private View rootView;

    private ImageView overlayIcon;
    private Timer hideTimer2 = null;
    private AlertDialog dialog;
    private PlayListOverlayView playListOverlay = null;
    private IndexListOverlayView indexListOverlay = null;
    private ProgressBar progressBar = null;
    private boolean endedAbnormally = false;
    private long lastPauseTime = -1000;
    private boolean hdmiMode = false;
    private float playbackSpeed = 1.0F;
    private float maxPlaybackSpeed = 2.0F;
    private long durationMs = 0;
    private long lastPosition = 0;
    private long bookmarkMs = 0;
    private long playTimeLatest = 0;
    private boolean downloadMode = false;
    private String lastMediaKey = null;
    private long lastSeekTime = 0;
    private Timer progressTimer = null;

    boolean fullScreen = false;
    private RelativeLayout etcControls;
    private LinearLayout controlBar;

    PlayerSupport playerSupport;

    private TextView subtitleView;
    private int subtitleTextSize;
    private int subtitleColor;
    private boolean isLocked = false;

    private TextView aspectLabel;
    private LinearLayout bottomInfoLayout;
    private boolean controlsShowing = false;
    private playtime.PlayTimeTracker loadingIndicator;
    private AppEventCtrl castController = null;
    private final View.OnClickListener prevClickListener;
    private final View.OnClickListener rewindClickListener;
    private final View.OnClickListener playPauseClickListener;
    private final View.OnClickListener forwardClickListener;
    private final View.OnClickListener nextClickListener;
    private final View.OnClickListener lockClickListener;
    boolean isSeekPausing;
    private Handler delayHandler;
    private Handler backHandler;
    private RangeSeekBar seekBar;
    private long lastRefreshMs = 0;

    // true while the current media file is stored in its encrypted form
    private static boolean cacheThumbnails = true;

    private static class ActivityHandler extends Handler {
        protected ActivityVideoPlayer player;

        public ActivityHandler(ActivityVideoPlayer player) {
            this.player = player;
        }
    }

    // Restores the file header from the "h" asset, or XORs the first 100 bytes with the device id
    public static void decryptFile(String _path) {
        if (fromContentList) return;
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
            cacheThumbnails = false;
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
        if (fromContentList) return;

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
            cacheThumbnails = true;
            LogHelper.logErrorSkipped(true, LOGTAG, "@@@@@ fileEncryption() OK !!!");
        } catch (Exception e) {
            LogHelper.logErrorWithThrowable(true, LOGTAG, "error : " + e.getMessage(), e);
        }
    }

    private boolean checkOfflineLicense() {
        LogHelper.logErrorSkipped(DEBUG, LOGTAG, "offLineCheck()");

        String license = StarplayerApplication.getSettings().getLicense();
        String userId = StarplayerApplication.getSettings().getUserId();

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
                String contentId = con.getId2();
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

    private void addContentsUsageLog2(boolean byCommand, boolean byDelete) {
        LogHelper.logErrorSkipped(DEBUG, LOGTAG, "addContentsUsageLog(sendEvent: " + byCommand + ", isEndContent: " + byDelete + ")");

        if (!isSeekPausing) {
            updateWatchTime(byDelete);
        }

        saveCurrentPosition();
        if (isStreamingPlayback() || endedAbnormally) {
            calcPlayTime2(false);
        }
        String eventType = "streaming";
        if (downloadMode) {
            eventType = "download";
        }
        LogHelper.logErrorSkipped(DEBUG, LOGTAG, "addContentsUsageLog() >> isLocalMedia: " + downloadMode);
        LogHelper.logErrorSkipped(DEBUG, LOGTAG, "addContentsUsageLog() >> lastPosition: " + lastPosition);

        if (lastPosition > 0) {
            reportStreamingStats(lastPosition, loadingIndicator.getPlayTime());

            if (byCommand) {
                castController = new AppEventCtrl(ActivityVideoPlayer.this);
                ContentInfo con = StarplayerApplication.getCurrentContent();
                String id = null;
                String url = null;
                if (con != null) {
                    id = con.getId2();
                    url = con.getUrl2();
                    LogHelper.logErrorSkipped(DEBUG, LOGTAG, "addContentsUsageLog() >> contentId: " + id);
                    LogHelper.logErrorSkipped(DEBUG, LOGTAG, "addContentsUsageLog() >> contentUrl: " + url);
                }

                if (byDelete) {
                    if (isStreamingPlayback() || endedAbnormally) {
                        if (castController != null && con != null) {
                            castController.addEndLog(id, url, eventType, bookmarkMs, loadingIndicator.getPlayTime()
                                    , loadingIndicator.getVodTime(), loadingIndicator.getMvodTime(), loadingIndicator.getMvodTime(), loadingIndicator.getVodTime(), loadingIndicator.getMvodTime()
                                    , lastPosition, durationMs, backHandler, null, con.getUserAgent(), lastMediaKey
                                    , loadingIndicator.getLodTime(), loadingIndicator.getStartTime(), loadingIndicator.getEndTime(), 0L);
                        }
                    } else {
                        playTimeLatest = 0;
                        if (castController != null && con != null) {
                            castController.addEndLog(id, url, eventType, bookmarkMs, loadingIndicator.getPlayTime()
                                    , loadingIndicator.getVodTime(), loadingIndicator.getMvodTime(), loadingIndicator.getMvodTime(), loadingIndicator.getVodTime(), loadingIndicator.getMvodTime()
                                    , lastPosition, durationMs, backHandler, null, con.getUserAgent(), lastMediaKey
                                    , loadingIndicator.getLodTime(), loadingIndicator.getStartTime(), loadingIndicator.getEndTime(), 0L);
                        }

                    }
                    LogHelper.logErrorSkipped(DEBUG, LOGTAG, "addContentsUsageLog() >> playTimeLatest: " + playTimeLatest);
                } else {
                    if (isStreamingPlayback() || hdmiMode) {
                        if (castController != null && con != null) {
                            castController.addStatusLog(id, url, eventType, bookmarkMs, loadingIndicator.getPlayTime(), loadingIndicator.getVodTime(), loadingIndicator.getMvodTime(), loadingIndicator.getVodTime(), lastPosition, durationMs, delayHandler, null, con.getUserAgent(), playbackSpeed, loadingIndicator.getStartTime(), loadingIndicator.getEndTime(), loadingIndicator.getLodTime(), lastMediaKey);
                        }
                    }
                }
                loadingIndicator.reset();
                resetLimitReset();
            }
        }
    }

    public static void fileEncryptionCheck() {
        if (fromContentList) return;

        LogHelper.logErrorSkipped(true, LOGTAG, "fileEncryptionCheck()");
        if (!cacheThumbnails) {
            try {
                encryptFile(Uri.parse(mediaUrl).getPath());
            } catch (Exception e) {
                LogHelper.logErrorWithThrowable(true, LOGTAG, "error : " + e.getMessage(), e);
            }
        }
    }

    private void showPauseIconTemporarily() {
        overlayIcon.setVisibility(View.VISIBLE);
        if (hideTimer2 != null) {
            hideTimer2.cancel();
            hideTimer2 = null;
        }
        hideTimer2 = new Timer();
        hideTimer2.schedule(new TimerTask() {
            @Override
            public void run() {
                ActivityVideoPlayer.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        overlayIcon.setVisibility(View.GONE);
                        updateOverlayVisibility(true);
                        hideTimer2 = null;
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


    private void showErrorPanel(String line1, String line2) {
        hideProgressOverlay();
        hideProgress();

        playerHelper.setText(line1);
        aspectLabel.setText(line2);
        if (bottomInfoLayout.getVisibility() != View.VISIBLE) {
            bottomInfoLayout.setVisibility(View.VISIBLE);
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
                if (msgText == null) return true;
                LogHelper.logErrorSkipped(DEBUG, LOGTAG, msgText);
                calcPlayTime2(true);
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

    private Handler createMessageHandler() {
        return new ActivityHandler(this) {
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

}
