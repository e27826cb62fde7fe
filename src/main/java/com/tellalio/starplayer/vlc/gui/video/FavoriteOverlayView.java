/*
 * Overlay strip that shows favorite positions as thumbnail buttons in a horizontal scroller, with
 * a normal toolbar and an edit toolbar. Item views are kept in the same order as the FavoriteList
 * entries, so child i of the item layout stands for entry i. Adds and deletes change both the view
 * and the entry at the same index. The view talks to the player only through the handler from
 * setPlayerHandler: message 1 asks to add a favorite, 2 carries a tapped item's position, and 3
 * carries each deleted entry's id.
 */
package com.tellalio.starplayer.vlc.gui.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tellalio.starplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.device.LogHelper;
import util.TimeFormat;

public class FavoriteOverlayView extends LinearLayout {

    private ImageButton addButton;
    private ImageButton editButton;
    private ToggleButton selectAllToggle;
    private ImageButton deleteButton;
    private ImageButton doneButton;

    private HorizontalScrollView scrollView;
    private LinearLayout itemList;

    /**
     * True while the edit toolbar is shown; select-all and delete clicks are ignored otherwise.
     */
    private boolean editMode = false;
    /**
     * The last state applied by toggleSelectAll; it is cleared when edit mode ends.
     */
    private boolean allSelected = false;
    /**
     * Chooses the audio or the movie placeholder image for items that have no thumbnail file.
     */
    private boolean audioMode = false;
    private FavoriteList favoriteList = null;

    private Handler playerHandler = null;

    public FavoriteOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setFavorites(FavoriteList favoriteList, boolean audio) {
        // clearItems empties the previous list object and removes its views before views are built
        // for the new list.
        clearItems();
        this.favoriteList = favoriteList;
        this.audioMode = audio;
        populateItems();
    }

    public void addItem(int id, String thumbPath, long position) {
        // Creates a list on first use so items can be added before setFavorites has been called.
        if (null == favoriteList) {
            favoriteList = new FavoriteList();
        }

        // The view is inserted at the index addEntry returns, which keeps item views in step with
        // list entries.
        int index = favoriteList.addEntry(id, thumbPath, position);
        FavoriteItemView view = new FavoriteItemView(this.getContext(), favoriteList.getEntry(index),
                audioMode, new FavoriteOverlayHandler(this));
        itemList.addView(view, index);

        // Delayed by 150 ms so the new child has been laid out and its left and top are set. It
        // scrolls to the list's selected entry, which is not necessarily the one just added.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int index = favoriteList.getSelectedIndex();
                View view = itemList.getChildAt(index);
                int x = view.getLeft();
                int y = view.getTop();
                LogHelper.logErrorSkipped(true, "FavoriteOverlayView",
                        "Add new item & scroll to x: " + x + ", y: " + y);
                scrollView.scrollTo(x, y);
            }
        }, 150);
    }

    public void setPlayerHandler(Handler handler) {
        this.playerHandler = handler;
    }

    /**
     * Same effect as the done button: it leaves edit mode, which also clears every item's
     * selection.
     */
    public void resetEditMode() {
        editMode = false;
        setEditMode(false);
        allSelected = false;
    }

    private void initView() {
        inflate(getContext(), R.layout.favorite_list_overlay, this);

        addButton = findViewById(R.id.favorite_overlay_btn_add);
        editButton = findViewById(R.id.favorite_overlay_btn_edit);
        selectAllToggle = findViewById(R.id.favorite_overlay_togglebtn_edit_select_all);
        deleteButton = findViewById(R.id.favorite_overlay_btn_edit_delete);
        doneButton = findViewById(R.id.favorite_overlay_btn_edit_done);

        addButton.setOnClickListener(createAddClickListener());
        editButton.setOnClickListener(createEditClickListener());
        selectAllToggle.setOnClickListener(createSelectAllClickListener());
        deleteButton.setOnClickListener(createDeleteClickListener());
        doneButton.setOnClickListener(createDoneClickListener());

        scrollView = findViewById(R.id.favorite_overlay_scroll);
        itemList = findViewById(R.id.favorite_overlay_list);

        // Starts in normal mode; no items exist yet, so only the toolbars change.
        editMode = false;
        setEditMode(false);
    }

    private void populateItems() {
        if (null == favoriteList) return;   // invalid list object

        // Appends one view per entry in list order, and each item gets its own
        // FavoriteOverlayHandler bound to this overlay.
        for (int i = 0; i < favoriteList.size(); i++) {
            FavoriteItemView view = new FavoriteItemView(this.getContext(), favoriteList.getEntry(i),
                    audioMode, new FavoriteOverlayHandler(this));
            itemList.addView(view);
        }
    }

    private void clearItems() {
        // Acts only when a list is set; it calls clear on the list object itself, not just on this
        // view's reference.
        if (null != favoriteList) {
            favoriteList.clear();
            favoriteList = null;
            itemList.removeAllViews();
        }
    }

    private void setEditMode(boolean on) {   // set/reset edit mode buttons
        if (on) {
            findViewById(R.id.favorite_overlay_toolbar).setVisibility(View.GONE);
            findViewById(R.id.favorite_overlay_toolbar_edit).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.favorite_overlay_toolbar).setVisibility(View.VISIBLE);
            findViewById(R.id.favorite_overlay_toolbar_edit).setVisibility(View.GONE);
        }

        // Turning edit mode off also deselects every item, through setItemEditMode.
        for (int i = 0; i < itemList.getChildCount(); i++) {
            ((FavoriteItemView)itemList.getChildAt(i)).setItemEditMode(on);
        }
    }

    private void toggleSelectAll() {
        // Flips the shared flag, applies it to every item, and then syncs the toggle button to
        // match.
        allSelected = !allSelected;
        for (int i = 0; i < itemList.getChildCount(); i++) {
            ((FavoriteItemView)itemList.getChildAt(i)).setSelected(allSelected);
        }
        selectAllToggle.setChecked(allSelected);
    }

    private void deleteSelectedItems() {
        List<Integer> selectedList = new ArrayList<>();

        for (int i = 0; i < itemList.getChildCount(); i++) {
            FavoriteItemView view = (FavoriteItemView)itemList.getChildAt(i);
            if (view.isSelected()) {
                selectedList.add(i);    // add selected item index
            }
        }
        // Removing from the highest index down keeps the remaining indexes valid. With items 1 and
        // 3 selected, removing 1 first would shift the old 3 to 2.
        for (int i = selectedList.size() - 1; i >= 0; i--) {  // from last index
            int index = selectedList.get(i);
            itemList.removeViewAt(index);
            // The id is read before removeEntry so it can still be reported to the player as
            // message 3.
            int id = favoriteList.getEntry(index).id;
            favoriteList.removeEntry(index);

            if (null != playerHandler) {
                playerHandler.sendMessage(Message.obtain(playerHandler, 3, id));
            }
        }
    }

    private View.OnClickListener createAddClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != playerHandler) {
                    // Only notifies the player with message 1; nothing is added to the list here.
                    playerHandler.sendEmptyMessage(1);
                }
            }
        };
    }

    private View.OnClickListener createEditClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode opens with the select-all toggle unchecked.
                selectAllToggle.setChecked(false);
                editMode = true;
                setEditMode(editMode);
            }
        };
    }

    private View.OnClickListener createSelectAllClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    toggleSelectAll();
                }
            }
        };
    }

    private View.OnClickListener createDeleteClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    deleteSelectedItems();
                }
            }
        };
    }

    private View.OnClickListener createDoneClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMode = false;
                setEditMode(editMode);
                allSelected = false;
            }
        };
    }

    /**
     * One favorite entry: a thumbnail button, the formatted position, and a select marker. The
     * marker shows only in edit mode, and its image alpha shows whether the item is selected.
     */
    private class FavoriteItemView extends LinearLayout {
        private FavoriteList.FavoriteEntry item;
        private ImageButton thumbnailButton;
        private TextView timeText;
        private ImageButton selectButton;
        /**
         * Own selection flag; setSelected and isSelected are overridden to use it instead of the
         * View selected state.
         */
        private boolean selected = false;
        private boolean audioMode;
        private Handler handler;

        public FavoriteItemView(Context context, FavoriteList.FavoriteEntry item, boolean audioMode, Handler handler) {
            super(context);
            this.item = item;
            this.audioMode = audioMode;
            this.handler = handler;
            initView();
        }

        /**
         * Reapplies the current selection alpha and shows the select button only in edit mode.
         * INVISIBLE keeps the button's space, so items keep their size when edit mode changes.
         */
        private boolean updateSelectVisibility(boolean edit) {
            setSelected(selected);
            selectButton.setVisibility(edit ? VISIBLE : INVISIBLE);

            return edit;
        }

        public void setItemEditMode(boolean on) {
            // Leaving edit mode clears the selection; entering it keeps whatever was selected.
            if (!on) {
                this.selected = on;
            }
            updateSelectVisibility(on);
        }

        @Override
        @SuppressLint("NewApi")
        public void setSelected(boolean selected) {
            this.selected = selected;
            // An unselected item hides the marker with alpha 0, and a selected one shows it fully
            // with 255.
            int alpha = !selected ? 0 : 255;

            selectButton.setImageAlpha(alpha);
        }

        @Override
        public boolean isSelected() {
            return selected;
        }

        private void initView() {
            inflate(getContext(), R.layout.favorite_item, this);

            thumbnailButton = findViewById(R.id.favorite_item_btn);
            timeText = findViewById(R.id.favorite_item_time);
            selectButton = findViewById(R.id.favorite_item_btn_select);

            // Falls back to a placeholder when the thumbnail file is missing, picking the audio or
            // movie image by audioMode.
            File thumbFile = new File(item.thumbnailPath);
            if (thumbFile.exists()) {
                Uri uri = Uri.fromFile(new File(item.thumbnailPath));
                thumbnailButton.setImageURI(uri);
            } else {
                if (audioMode) {
                    thumbnailButton.setImageResource(R.drawable.lecture_audio_img);
                } else {
                    thumbnailButton.setImageResource(R.drawable.lecture_movie_img);
                }
            }

            timeText.setText(TimeFormat.formatDuration(item.position));

            thumbnailButton.setOnClickListener(createItemClickListener());
            selectButton.setOnClickListener(createSelectClickListener());

            selected = false;
            updateSelectVisibility(false);
        }

        private OnClickListener createItemClickListener() {
            return new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the entry's position as message 1 to this item's handler, which passes
                    // it on to the player as message 2.
                    handler.sendMessage(Message.obtain(handler, 1, item.position));
                }
            };
        }

        private OnClickListener createSelectClickListener() {
            return new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelected(!selected);
                }
            };
        }
    }

    /**
     * Static nested handler that holds the overlay in a field. It handles only message 1 and
     * passes the message object through unchanged.
     */
    private static class FavoriteOverlayHandler extends Handler {
        protected FavoriteOverlayView overlay;

        public FavoriteOverlayHandler(FavoriteOverlayView overlay) {
            this.overlay = overlay;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;

            switch (what) {
                case 1:
                    // forward the item click to the player
                    if (null != overlay.playerHandler) {
                        overlay.playerHandler.sendMessage(Message.obtain(overlay.playerHandler, 2, obj));
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
