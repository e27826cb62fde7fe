package com.tellalio.starplayer.vlc.gui.video;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;
import base.BaseActivity;
import app.data.ActionInfo;
import app.data.ContentInfo;
import app.data.ProgressMarker;
import app.data.ProgressRange;
import app.data.SessionInfo;
import app.device.DialogHelper;
import app.device.LogHelper;
import time.TimeFormat;
import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.tellalio.libaxis.IAxisVout;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class ActivityVideoPlayer extends BaseActivity implements IAxisVout.Callback {

    private final int CONTROLS_SHOW = 2;
    private final int INFO_FADEOUT = 4;
    private final int OVERLAY_FADEOUT = 5;

    private final String TAG = "VideoPlayerActivity";

    //===================
    // Member Variables
    //===================
    private static boolean isLandscape;
    private boolean exitRequested = false;
    private boolean loaded = false;
    private boolean isControlsLocked = false;

    private android.media.MediaPlayer nativePlayer = null;
    private boolean useAndroidPlayer = false;
    boolean usingAndroidPlayer = false;
    private int currentPosition = 0;

    private static boolean cacheThumbnails = true;

    private Timer hideTimer2 = null;
    private boolean controlsLocked = false;

    private View backgroundView = null;
    private VideoView videoView;
    private ImageView overlayIcon;
    private TextView infoText;
    private RangeSeekBar seekBar;

    private ImageButton bookmarkButton;
    private FavoriteOverlayView favoriteOverlay = null;

    private PlayListOverlayView playListOverlay = null;
    private IndexListOverlayView indexListOverlay = null;

    private Timer brightnessTimer = null;

    boolean fullScreen = false;

    private long lastPauseTime = -1000L;

    private static List<ContentInfo> playList = null;
    public static int currentIndex;
    private static boolean isResumeAllowed;

    public static String mediaUrl;
    public static String currentTitle;

    private LinearLayout bottomInfoLayout;
    private boolean dragging;
    private boolean endedAbnormally;

    private static boolean fromContentList = false;
    private static ArrayList<ProgressMarker> smiSubtitles = null;
    private static ArrayList<ProgressRange> srtSubtitles = null;

    private static boolean isBackgroundPlay = false;
    private boolean hdmiMode = false;
    private float maxPlaybackSpeed = 2f;

    private ImageButton listButton;
    private ImageButton indexListButton;
    private ImageButton optionButton;

    private long durationMs = 0;
    private long playTime = 0;
    private long bookmarkMs = 0;

    private long lastPosition2;
    private long aspectStartMs = 0;
    private long elapsedMs = 0;
    private long lastPlayDateTime3 = 0;

    private View controlsView;
    private View sidePanel;
    private View bottomPanel;

    private ImageButton buttonSubtitle;
    private ImageButton buttonAudio;

    private LinearLayout controlBar;

    private boolean downloadMode = false;
    private Timer encryptionTimer = null;

    private boolean audioOnly = false;

    private int maxSeekBound = -1;
    private long lastSeekTime = 0;
    private boolean hasPendingSeek = false;

    private Timer progressTimer = null;

    private boolean isResumeOnStart = false;

    private int retryCount;

    private boolean isTrackLoaded = false;

    private AudioManager audioManager;
    private float savedBrightness;
    private boolean gestureLocked;
    private int orientationMode;
    private boolean controlsShowing;

    private View brightnessOverlay;
    private ImageView brightnessIcon;
    private TextView brightnessOverlayText;
    private ImageView volumeIcon;

    private long lastRefreshMs;

    VideoPlayerHelper playerHelper;

    private final Handler uiHandler2;
    private final View.OnClickListener onClickListener;

    boolean statusFlag;

    private void doBrightnessTouch(float gestureSize, float gestureDelta) {
        hideOverlay(true);
        hideProgressOverlay();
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
                        hideProgress();
                    }
                });
            }
        }, 1000L, 1000L);
    }
    private void doVolumeTouch(float f2) {
        LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "doVolumeTouch gesturesize: "+f2);

        // No volume change is made while the bottom info layout is visible.
        if(bottomInfoLayout.getVisibility()==View.VISIBLE) {
            return;
        }
        gestureLocked = true;
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float f3 = max;
        // Scales the gesture by orientationMode / 1.5 and by the stream maximum, then negates it.
        // For example, f2 = -100, orientationMode = 600 and max = 15 give -(-100 / 400 * 15) =
        // 3.75.
        float f4 = -((f2 / (orientationMode / 1.5f)) * f3);
        // The new level starts from savedBrightness, is clamped to 0..max, and is truncated to an
        // int. For example, 5 + 3.75 gives 8.
        int i2 = (int) Math.min(Math.max(savedBrightness + f4, 0.0f), f3);
        // The stream is only written when the gesture moved. adjustVolume still runs so the
        // overlay reflects the current level.
        if (f4 != 0.0f) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i2, 0);
        }
        adjustVolume(f3, i2);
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
        // Content-list media is used by its full URL. A cached local file is first decrypted in
        // place so the retriever can read it.
        if (fromContentList) {
            pathMedia = mediaUrl;
            LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "makeThumbnailWithFFmpegMediaMetaRetriever pathMedia#1: " + pathMedia);
        } else if (cacheThumbnails) {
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
        // The file is re-encrypted here only when thumbnails are not being cached and no scheduled
        // encryption is pending. Otherwise the pending timer handles it.
        if (!cacheThumbnails && encryptionTimer == null) {
            encryptFile(pathMedia);
        }
        if (bitmap == null) {
            return false;
        }
        Bitmap scaledThumbnail = TimeFormat.scaleBitmap(this, bitmap, desiredThumbnailWidth);
        File outFile = new File(fullPath);
        try {
            outFile.setReadOnly();
            FileOutputStream fOut = new FileOutputStream(outFile);
            // PNG is lossless, so the quality argument of 90 has no effect on the output.
            scaledThumbnail.compress(Bitmap.CompressFormat.PNG, 90,// 90%
                    fOut);
            // The method returns true only when a frame was retrieved and the file could be opened
            // for writing.
            result = retrieved;
        } catch (FileNotFoundException ex) {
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

    private void showBufferingStatus2(boolean USP) {
        LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "showBufferingStatus("+USP+")");
        if (USP) {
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
            pauseForSeek();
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
        // In HDMI mode the end restarts the same media and returns early. The playlist, resume
        // state and exit flow are not touched.
        if (hdmiMode) {
            if (usingAndroidPlayer) {
                saveLastPosition(lastPauseTime);
                startLoad(null, null);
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
        String pathName = StarplayerApplication.getWatermarkImageSavePath(authInfo.getUserId(), authInfo.getDeviceId(), actionInfo.getActionId(), contentInfo.getId2());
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
                showExtraDialog(contentInfo);
                if (audioOnly) {
                    findViewById(R.id.player_bg_eq).bringToFront();
                    findViewById(R.id.player_bg_eq).setVisibility(View.VISIBLE);
                    startUiTimer();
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
                optionButton.setEnabled(true);
                buttonSubtitle.setEnabled(true);
                buttonAudio.setEnabled(true);
                updateSpeedIcon(true);
            }
        }
        uiHandler2.sendEmptyMessage(CONTROLS_SHOW);
        // Playback has started, so any seek request is treated as settled.
        hasPendingSeek = false;

        showBufferingStatus2(false);
        // When the controls are locked, the overlay is forced hidden. Otherwise a visible overlay
        // is reset and shown again so its hide timer restarts.
        if (controlsLocked) {
            controlsShowing = true;
            hideOverlay(true);
        } else if (controlsShowing) {
            controlsShowing = false;
            showOverlay2(0);
        }

        isControlsLocked = true;
    }

    private void showInfo2(String infoMessage) {
        LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "showInfo(String text)");
        infoText.setVisibility(View.VISIBLE);
        infoText.setText(infoMessage);
        // Removes a pending fade so the new text stays until it is explicitly faded.
        uiHandler2.removeMessages(INFO_FADEOUT);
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

    private void showOverlay2(int showType) {
        LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "showOverlay(timeout)");
        // Cancels the previous hide timer before scheduling a new one, so taps extend the visible
        // time instead of stacking timers.
        if (hideTimer2 != null) {
            hideTimer2.cancel();
            hideTimer2 = null;
        }
        overlayIcon.setVisibility(View.GONE);
        hideProgressOverlay();
        hideProgress();
        uiHandler2.removeMessages(OVERLAY_FADEOUT);
        uiHandler2.sendEmptyMessage(CONTROLS_SHOW);
        // The panels are shown and refreshed only on the hidden-to-shown transition. The hide
        // timer is rescheduled every time.
        if (!controlsShowing) {
            controlsShowing = true;
            controlsView.setVisibility(View.VISIBLE);
            sidePanel.setVisibility(View.VISIBLE);
            bottomPanel.setVisibility(View.VISIBLE);
            showControlBarIfIdle();
            updateControls();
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
                            String referer = contentInfo.getReferer2();
                            LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "Referer: " + contentInfo.getReferer2());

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
            if (isBackgroundPlay && smiSubtitles != null) {
                showSmiSubtitles(this);
            } else {
                if (isLandscape && srtSubtitles != null) {
                    showSrtSubtitles(this);
                } else {
                    hideInfoText(this);
                }
            }
            // With a play range set, playback stops at maxSeekBound and is treated as a normal
            // end. The check is skipped when the bound is not before the duration or the end was
            // already handled.
            if (isPlayRangeActive() && !endedAbnormally && this.maxSeekBound < durationMs && getLibAxisPlayer().getTime() >= ((long) this.maxSeekBound)) {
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
            if (this.hdmiMode) {
                // HDMI mode is switched off while the index list is open.
                setHdmiEnabled(false);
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
        // Content-list media is not a local encrypted file, so nothing is decrypted or encrypted
        // for it.
        if (fromContentList) {
            return;
        }
        // A previous pending encryption is cancelled so the file is not encrypted while this
        // playback setup is in progress.
        if (encryptionTimer != null) {
            encryptionTimer.cancel();
            encryptionTimer = null;
        }
        // cacheThumbnails also tracks the file state here: true means still encrypted. It is
        // cleared once the file is decrypted, which then lets makeThumbnail and the timer
        // re-encrypt.
        if (cacheThumbnails) {
            String pathMedia = Uri.parse(mediaUrl).getPath();
            decryptFile(pathMedia);
            cacheThumbnails = false;
            LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "Decryption Complete");
        }
        encryptionTimer = new Timer();
        encryptionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Encryption only runs if the file is still marked decrypted when the timer fires.
                if (!cacheThumbnails) {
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
        if (checkCsApp()) {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        }
        checkBluetoothConnected2(this);

        // The first call always loads. Later calls reload only when the media or its owner
        // changed.
        if (!loaded) {
            LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #1");
            startLoad(null, null);
        } else if (this.isResumeOnStart) {
            LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #2");
            // A different URL on resume discards the saved position so the new media starts fresh.
            if (!mediaUrl.equals(oldMUrl)) {
                lastPosition2 = -1;
                resetState();
            }
            dragging = false;
            startLoad(null, null);
            this.isResumeOnStart = false;
        } else if (!fromContentList) {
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
                startLoad(null, null);
            }
            else if (!this.currentTitle.equals(contentInfo.getUserId2())) {
                LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #13");
                startLoad(null, null);
            }
            LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #14");
        } else {

            LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #3");

            if (oldMUrl != null && mediaUrl != null) {
                LogHelper.logErrorSkipped(Boolean.TRUE, TAG, "load #4");
                // Content-list items are compared by last path segment only, so the same file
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

                    startLoad(null, null);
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

}
