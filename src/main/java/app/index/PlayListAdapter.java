/*
 * Turns a list of ContentInfo objects into list rows that read "[category] title"; the row at
 * currentSelected is drawn red and every other row white. getView inflates or reuses a row, keeps
 * a ViewHolder in the view tag, and rebinds the holder and its click listener to the position now
 * shown. A tap sends message 1001 with that position to the handler given in the constructor. No
 * timer is involved, so the red highlight stays until the row is bound again.
 */
package app.index;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.data.ContentInfo;
import app.device.LogHelper;

import com.tellalio.starplayer.R;

import java.util.List;

public class PlayListAdapter extends BaseAdapter{

    private Context         context             = null;
    /**
     * Kept by reference to the caller's list; getCount and getItem treat null as empty.
     */
    private List<ContentInfo>       items               = null;
    private Handler         handler             = null;
    /**
     * -1 highlights nothing, because getView returns before coloring for any negative position.
     */
    private int             currentSelected     = -1;

    public PlayListAdapter(Context context, List<ContentInfo> items, Handler handler) {
        LogHelper.logErrorSkipped(false, "PlayListAdapter", "PlayListAdapter");
        this.context    = context;
        this.items      = items;
        this.handler    = handler;
    }

    private ListItemSelectedListener createItemListener(int position) {
        LogHelper.logErrorSkipped(false, "PlayListAdapter", "listItemSelectedListener");
        return new ListItemSelectedListener(position);
    }

    /**
     * Only records the index; the list shows it after its next redraw.
     */
    public void setCurrentSelected(int currentSelected) {
        LogHelper.logErrorSkipped(false, "PlayListAdapter", "setCurrentSelected");
        this.currentSelected = currentSelected;
    }

    @Override
    public int getCount() {
        LogHelper.logErrorSkipped(false, "PlayListAdapter", "getCount");
        int itemCount = 0;

        if(items != null) {
            itemCount = items.size();
        }

        return itemCount;
    }

    @Override
    public Object getItem(int i) {
        LogHelper.logErrorSkipped(false, "PlayListAdapter", "getItem");
        ContentInfo item = null;

        if(items != null) {
            if(i >= 0 && i < items.size()) {
                item = items.get(i);
            }
        }

        return item;
    }

    @Override
    public long getItemId(int i) {
        LogHelper.logErrorSkipped(false, "PlayListAdapter", "getItemId");
        // Ids are positions, so they are not tied to an entry when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        LogHelper.logErrorSkipped(false, "PlayListAdapter", "getView");
        LogHelper.logErrorSkipped(false, "PlayListAdapter", "getView(" + convertView + ":" + i + ")");
        View view = convertView;
        ViewHolder holder = null;
        // Out-of-range positions give no row rather than an exception from items.get.
        if (i < 0) {
            return null;
        }

        if (items.size() <= i) {
            return null;
        }
        // First use of a row: inflate it and keep the new holder in the tag so that reuse can skip
        // the lookup.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_play_item, viewGroup, false);

            holder = new ViewHolder(i, view, createItemListener(i));
            view.setTag(holder);

            LogHelper.logErrorSkipped(false, "PlayListAdapter", "convertVew null, make new view(" + view + ":" + i + ")");
        } else {
            if (convertView.getTag() != null) {
                LogHelper.logErrorSkipped(false, "PlayListAdapter", "convertVew not null, set tag(" + convertView + ":" + i + ")");
                holder = (ViewHolder)convertView.getTag();
            } else {
                // A reused view with no tag gets a new holder, whose constructor also sets a new
                // click listener on the view.
                holder = new ViewHolder(i, view, createItemListener(i));
                LogHelper.logErrorSkipped(false, "PlayListAdapter", "convertVew not null, make new view(" + convertView + ":" + i + ")");
            }
        }

        // Moves the holder and its listener to the current position, since a recycled row may have
        // shown another entry.
        holder.setPosition(i);

        ContentInfo item = items.get(i);
        // Category "Movie" and title "Intro" give "[Movie] Intro"; a null category or title
        // appears as the word null through string concatenation.
        String title = "[" + item.getCategory() +"] " + item.getTitle();

        if (title != null) {
            holder.getTitleView().setText(title);
        }

        // The color is set on every bind, so a recycled red row goes back to white.
        if (i == currentSelected) {
            holder.setSelectedColor(true);
        } else {
            holder.setSelectedColor(false);
        }
        return view;
    }

    // ======================================================================================================================== //
    // Class <ViewHolder>
    // ======================================================================================================================== //


    private static final class ViewHolder {
        private int position = -1;
        private TextView titleView = null;
        private View itemView = null;
        private ListItemSelectedListener listener = null;

        public ViewHolder(int position, View view, ListItemSelectedListener listener) {
            LogHelper.logErrorSkipped(false, "PlayListAdapter", "ViewHolder");
            this.position = position;
            this.itemView = view;

            this.titleView = itemView.findViewById(R.id.play_list_item_text);
            this.listener = listener;

            this.itemView.setOnClickListener(this.listener);
        }

        public TextView getTitleView() {
            LogHelper.logErrorSkipped(false, "PlayListAdapter", "getTitleView");
            return this.titleView;
        }

        public void setPosition(int position) {
            LogHelper.logErrorSkipped(false, "PlayListAdapter", "setPosition: " + position);
            this.position = position;
            this.listener.setPosition(position);
        }

        public void setSelectedColor(boolean selected) {
            LogHelper.logErrorSkipped(false, "PlayListAdapter", "setSelectedColor");
            if(selected) {
                // The red stays until this holder is bound again with a different selection.
                this.titleView.setTextColor(Color.parseColor("#FFFF0000"));
            } else {
                this.titleView.setTextColor(Color.parseColor("#FFFFFFFF"));
            }
        }
    }

    /**
     * Not static, so onClick can reach the adapter's items and handler.
     */
    private class ListItemSelectedListener implements View.OnClickListener {
        private int position = -1;

        public ListItemSelectedListener(int position) {
            LogHelper.logErrorSkipped(false, "PlayListAdapter", "ListItemSelectedListener");
            this.position = position;
        }

        public void setPosition(int position) {
            LogHelper.logErrorSkipped(false, "PlayListAdapter", "ListItemSelectedListener" + " >>> " + "setPosition");
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // The position is the one from the last setPosition call, so a recycled row reports
            // the entry it now shows.
            LogHelper.logErrorSkipped(false, "PlayListAdapter", "ListItemSelectedListener" + " >>> " + "Position: " + position + ", title: " + items.get(position).getTitle());
            // 1001: play list item selected
            handler.sendMessage(Message.obtain(handler, 1001, position));
        }
    }
}
