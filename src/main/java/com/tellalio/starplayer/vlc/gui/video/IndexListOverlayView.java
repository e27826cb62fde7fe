/*
 * Overlay list of the index entries of the current content. setCurrentContent builds a new
 * IndexListAdapter over the content's index list, with a fresh handler. A row tap comes back to
 * that handler as message 1002 with the row position. The handler turns it into the matching
 * IndexEntry, sends that to the player as message 12346, and marks the row as current. The player
 * handler must be set before any row is tapped.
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

import java.util.List;

import app.data.ContentInfo;
import app.data.IndexEntry;
import app.device.LogHelper;
import app.index.IndexListAdapter;

@SuppressLint("HandlerLeak")
public class IndexListOverlayView extends LinearLayout{
    private static boolean debugEnabled = true;

    private Handler playerHandler = null;

    private IndexListAdapter adapter = null;
    private List<IndexEntry> indexList = null;
    private ListView listView;

    public IndexListOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogHelper.logErrorSkipped(debugEnabled, "IndexListOverlayView", "PlayListOverlayView");
        initView();
    }

    /**
     * A new handler is made for each setCurrentContent call, bound to the looper of the calling
     * thread, so each adapter reports to its own handler.
     */
    private Handler createIndexHandler() {
        LogHelper.logErrorSkipped(debugEnabled, "IndexListOverlayView", "indexlistViewHandler");
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LogHelper.logErrorSkipped(debugEnabled, "IndexListOverlayView", "indexlistViewHandler >>> handleMessage");
                if (msg.what == 1002) {
                    // The row position indexes indexList directly, so it relies on the adapter
                    // showing that same list.
                    int position = (int)msg.obj;    // position in list

                    IndexEntry indexInfo = indexList.get(position);

                    playerHandler.sendMessage(Message.obtain(playerHandler, 12346, indexInfo));

                    adapter.setCurrentSelected(position);
                    adapter.notifyDataSetChanged();
                }
                super.handleMessage(msg);
            }
        };
    }

    private void initView() {
        LogHelper.logErrorSkipped(debugEnabled, "IndexListOverlayView", "initOverlayWithXml");

        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.playview_overlay_bg_round_corner);

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // The inflated layout root is cast to a ListView and added at full width with wrapped
        // height.
        listView = (ListView)View.inflate(this.getContext(), R.layout.play_list_overlay, null);
        this.addView(listView, params);
    }

    public int getIndexListSize() {
        // Zero before any content has been set.
        if (null == indexList) return 0;
        return indexList.size();
    }

    public void setCurrentContent(ContentInfo contentInfo, boolean soft) {
        LogHelper.logErrorSkipped(debugEnabled, "IndexListOverlayView", "setCurrentContent id:" + contentInfo.getId());
        // In soft mode the old entries are cleared and the playback index is loaded for
        // contentInfo before its list is read below.
        if (soft) {
            if (null != indexList)
                indexList.clear();
            StarplayerApplication.loadPlaybackIndex(contentInfo);
        }

        indexList = contentInfo.getIndexList();
        adapter = new IndexListAdapter(this.getContext(), indexList, createIndexHandler());
        ListView listView = findViewById(R.id.player_overlay_playlist_view);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    public void setPlayerHandler(Handler handler) {
        LogHelper.logErrorSkipped(debugEnabled, "IndexListOverlayView", "setPlayerHandler");
        playerHandler = handler;
    }
}
