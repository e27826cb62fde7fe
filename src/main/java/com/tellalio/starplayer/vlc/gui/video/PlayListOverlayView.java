/*
 * Overlay playlist of content items, first filled from the recent usage logs and later replaced by
 * a category's contents through setCategory. The static ActivityVideoPlayer.currentIndex holds the
 * highlighted row and is shared with the player. A row tap arrives as message 1001 with the row
 * position. The handler reloads the content and restores its last play position from the usage
 * database when a session exists. If the item is not the one already playing, it sends the player
 * message 12345 with the list from that row to the end.
 */
package com.tellalio.starplayer.vlc.gui.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.contents.ContentsUsageDb;
import app.data.ContentInfo;
import app.data.SessionInfo;
import app.device.LogHelper;
import app.index.PlayListAdapter;

@SuppressLint("HandlerLeak")
public class PlayListOverlayView extends LinearLayout {

    private static boolean debugEnabled = true;

    private Handler playerHandler = null;

    private PlayListAdapter adapter = null;
    private List<ContentInfo> playList = null;
    private ListView listView;

    /**
     * Id of the playing item, compared case-insensitively; a tap on that item only moves the
     * highlight.
     */
    private String currentContentId = null;


    public PlayListOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogHelper.logErrorSkipped(debugEnabled, "PlayListOverlayView", "PlayListOverlayView(Context context, AttributeSet attrs)");

        initView();
    }

    private void initView() {
        LogHelper.logErrorSkipped(debugEnabled, "PlayListOverlayView", "initOverlayWithXml");

        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.playview_overlay_bg_round_corner);

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        listView = (ListView)View.inflate(this.getContext(), R.layout.play_list_overlay, null);
        this.addView(listView, params);

        if (null == playList) {
            playList = new ArrayList<>();
        } else {
            playList.clear();
        }

        // fill the list from the recent usage logs
        List<Map<String, Object>> logs = StarplayerApplication.getRecentUsageLogs(30);
        if (null != logs) {
            for (int i = 0; i < logs.size(); i++) {
                // Each log's contentId is resolved to a ContentInfo, and logs whose content is not
                // found are skipped, so the list can be shorter than the log list.
                ContentInfo contentInfo = StarplayerApplication.getContentById((String)logs.get(i).get("contentId"));
                if (null != contentInfo) {
                    playList.add(contentInfo);
                }
            }
        }
    }

    /**
     * Each call makes a new handler for a new adapter, bound to the looper of the calling thread.
     */
    private Handler createPlaylistHandler() {
        LogHelper.logErrorSkipped(debugEnabled, "PlayListOverlayView", "playlistViewHandler");

        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LogHelper.logErrorSkipped(debugEnabled, "PlayListOverlayView", "playlistViewHandler >>> handleMessage");
                if (msg.what == 1001) {
                    int position = (int)msg.obj;    // position in list
                    // This shared index is also used by onMeasure, which scrolls the list back to
                    // this row.
                    ActivityVideoPlayer.currentIndex = position;

                    adapter.setCurrentSelected(position);
                    adapter.notifyDataSetChanged();

                    ContentInfo contentInfo = StarplayerApplication.getContentById(playList.get(position).getId());

                    SessionInfo sessionInfo;
                    sessionInfo = StarplayerApplication.getAuthInfo();
                    // Without a session, the content's last access term is left as it was.
                    if (null != sessionInfo) {

                        ContentsUsageDb contentsUsageDb;
                        contentsUsageDb = new ContentsUsageDb(StarplayerApplication.getAppContext(), sessionInfo.getUserId(),
                                sessionInfo.getLicenseKey());
                        Map<String, Long> logEntry;
                        long lastPlayPosition = 0;
                        // Looks up the recent "download" usage entry for this content. With no
                        // entry, lastPlayPosition stays 0, and that value is stored as the
                        // content's last access term.
                        logEntry = contentsUsageDb.findRecentEntry(contentInfo.getRUserId(), contentInfo.getId(), "download");
                        if (null != logEntry) {
                            lastPlayPosition = logEntry.get("last_play_position");
                        }
                        contentsUsageDb.closeDatabase();
                        contentInfo.setLastAccessTerm(lastPlayPosition);
                    }

                    if (!contentInfo.getId().equalsIgnoreCase(currentContentId)) {// play from the selected position onward
                        List<ContentInfo> newList = new ArrayList<>();
                        // Example: with five rows, a tap on row 2 sends rows 2, 3 and 4.
                        for(int i = position; i < playList.size(); i++) {
                            newList.add(playList.get(i));
                        }
                        playerHandler.sendMessage(Message.obtain(playerHandler, 12345, newList));
                    }
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With a definite width, the list is sized to exactly that width and scrolled to the
        // current row before the normal measure runs.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            if (listView != null) {
                ViewGroup.LayoutParams listViewParams = listView.getLayoutParams();
                listViewParams.width = width;
                listView.setLayoutParams(listViewParams);
                listView.setSelection(ActivityVideoPlayer.currentIndex);
                requestLayout();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setCategory(String category) {
        // Replaces the usage-log list entirely and rebuilds the adapter; no row is highlighted
        // here.
        playList = StarplayerApplication.getContentsInSameCategory(category);
        adapter = new PlayListAdapter(this.getContext(), playList, createPlaylistHandler());
        ListView listView = findViewById(R.id.player_overlay_playlist_view);
        listView.setAdapter(adapter);
    }

    public void setCurrentContentsId(String contentId) {
        LogHelper.logErrorSkipped(debugEnabled, "PlayListOverlayView", "setCurrentContentsId:" + contentId);

        // find the current playing index
        currentContentId = contentId;
        // The loop has no break, so if several items share the id the last one wins. With no
        // match, currentIndex keeps its earlier value.
        for (int i=0;i<playList.size();i++){
            if (currentContentId.equalsIgnoreCase(playList.get(i).getId())) {
                ActivityVideoPlayer.currentIndex = i;
            }
        }

        // A new adapter and handler are built on each call, and then the found row is highlighted.
        adapter = new PlayListAdapter(this.getContext(), playList, createPlaylistHandler());
        ListView listView = findViewById(R.id.player_overlay_playlist_view);
        listView.setAdapter(adapter);

        adapter.setCurrentSelected(ActivityVideoPlayer.currentIndex);
        adapter.notifyDataSetChanged();
    }


    public void setPlayerHandler(Handler handler) {
        LogHelper.logErrorSkipped(debugEnabled, "PlayListOverlayView", "setPlayerHandler");
        playerHandler = handler;
    }
}
