/*
 * Turns a list of IndexEntry objects into list rows that show each entry's offset as a padded
 * duration and its name, and drops a row's tap as a message to the caller's handler. getView
 * inflates or reuses a row view and keeps a ViewHolder in its tag. It rebinds that holder and its
 * click listener to the position now on screen, so a tap on a recycled row reports the entry it
 * shows. The row whose position equals currentSelected turns red, and a per-holder timer turns it
 * white again about one second later. The entry list is kept by reference, so what getCount and
 * getView report follows the caller's list.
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

import app.data.IndexEntry;
import app.device.LogHelper;
import util.TimeFormat;

import com.tellalio.starplayer.R;

import java.util.List;

public class IndexListAdapter extends BaseAdapter{

    private Context         context             = null;
    /**
     * Stored by reference rather than copied, so the caller's later edits show up on the next
     * redraw; getCount and getItem treat null as an empty list.
     */
    private List<IndexEntry>       items               = null;
    /**
     * The caller's handler, which gets message 1002 from row taps; it is separate from each
     * ViewHolder's own timer handler.
     */
    private Handler         handler             = null;
    /**
     * Starts at -1, which matches no row because getView returns early for negative positions.
     */
    private int             currentSelected     = -1;

    public IndexListAdapter(Context context, List<IndexEntry> items, Handler handler) {
        LogHelper.logErrorSkipped(false, "IndexListAdapter", "PlayListAdapter");
        this.context    = context;
        this.items      = items;
        this.handler    = handler;
    }

    private IndexListAdapter.ListItemSelectedListener createItemListener(int position) {
        LogHelper.logErrorSkipped(false, "IndexListAdapter", "listItemSelectedListener");
        return new IndexListAdapter.ListItemSelectedListener(position);
    }

    /**
     * Only records the index; the list shows the new highlight after its next redraw.
     */
    public void setCurrentSelected(int currentSelected) {
        LogHelper.logErrorSkipped(false, "IndexListAdapter", "setCurrentSelected");
        this.currentSelected = currentSelected;
    }

    @Override
    public int getCount() {
        LogHelper.logErrorSkipped(false, "IndexListAdapter", "getCount");
        int itemCount = 0;

        if(items != null) {
            itemCount = items.size();
        }

        return itemCount;
    }

    @Override
    public Object getItem(int i) {
        LogHelper.logErrorSkipped(false, "IndexListAdapter", "getItem");
        IndexEntry item = null;

        if(items != null) {
            if(i >= 0 && i < items.size()) {
                item = items.get(i);
            }
        }

        return item;
    }

    @Override
    public long getItemId(int i) {
        LogHelper.logErrorSkipped(false, "IndexListAdapter", "getItemId");
        // Ids are just positions, so they do not stay with an entry when entries are inserted or
        // removed.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        LogHelper.logErrorSkipped(false, "IndexListAdapter", "getView");
        LogHelper.logErrorSkipped(false, "IndexListAdapter", "getView(" + convertView + ":" + i + ")");
        View view = convertView;
        IndexListAdapter.ViewHolder holder = null;
        // Positions outside 0..size-1 yield no row instead of an exception from items.get.
        if (i < 0) {
            return null;
        }

        if (items.size() <= i) {
            return null;
        }
        // First use of a row: inflate it and keep a new holder in the tag so that later reuse
        // skips findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_play_item, viewGroup, false);

            holder = new IndexListAdapter.ViewHolder(i, view, createItemListener(i));
            view.setTag(holder);

            LogHelper.logErrorSkipped(false, "IndexListAdapter", "convertVew null, make new view(" + view + ":" + i + ")");
        } else {
            if (convertView.getTag() != null) {
                LogHelper.logErrorSkipped(false, "IndexListAdapter", "convertVew not null, set tag(" + convertView + ":" + i + ")");
                holder = (IndexListAdapter.ViewHolder)convertView.getTag();
            } else {
                // A reused view with no tag gets a fresh holder, and that holder's constructor
                // also replaces the view's click listener.
                holder = new IndexListAdapter.ViewHolder(i, view, createItemListener(i));
                LogHelper.logErrorSkipped(false, "IndexListAdapter", "convertVew not null, make new view(" + convertView + ":" + i + ")");
            }
        }

        // A recycled row may last have shown another position, so the holder and its listener are
        // moved to the current one.
        holder.setPosition(i);

        IndexEntry item = items.get(i);
        // The offset is multiplied by 1000 in long arithmetic before formatting, so an offset of
        // 90 is passed as 90000 and the product cannot overflow int; the text is the bracketed
        // duration, a space, then the name.
        String title = String.format("[%s] %s", TimeFormat.formatDurationPadded(1000L * item.getOffset(), true), item.getName());

        if (title != null) {
            holder.getTitleView().setText(title);
        }

        // Every bind sets the color outright, so a recycled row that was red for another position
        // goes back to white.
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
        private IndexListAdapter.ListItemSelectedListener listener = null;
        /**
         * Made with the no-argument constructor on the thread that builds the holder, normally the
         * UI thread, so the delayed reset runs there and may change titleView.
         */
        private Handler handler = null;

        public ViewHolder(int position, View view, IndexListAdapter.ListItemSelectedListener listener) {
            LogHelper.logErrorSkipped(false, "IndexListAdapter", "ViewHolder");
            this.position = position;
            this.itemView = view;

            this.titleView = itemView.findViewById(R.id.play_list_item_text);
            this.listener = listener;

            this.itemView.setOnClickListener(this.listener);
            this.handler = createHandler();
        }

        private Handler createHandler() {
            return new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // 1000: restore the normal text color after the highlight
                    if(msg.what == 1000) {
                        titleView.setTextColor(Color.parseColor("#FFFFFFFF"));
                        // Only the holder's own position is cleared; the listener keeps its copy,
                        // so taps still report the last bound row.
                        ViewHolder.this.position = -1;
                    }
                    super.handleMessage(msg);
                }
            };
        }

        public TextView getTitleView() {
            LogHelper.logErrorSkipped(false, "IndexListAdapter", "getTitleView");
            return this.titleView;
        }

        public void setPosition(int position) {
            LogHelper.logErrorSkipped(false, "IndexListAdapter", "setPosition: " + position);
            this.position = position;
            this.listener.setPosition(position);
        }

        public void setSelectedColor(boolean selected) {
            LogHelper.logErrorSkipped(false, "IndexListAdapter", "setSelectedColor");
            if(selected) {
                // Dropping the pending reset restarts the one-second window on each bind, so an
                // older timer cannot whiten the row early: bound at 0 ms and again at 600 ms, the
                // row stays red until about 1600 ms.
                this.handler.removeMessages(1000);
                this.titleView.setTextColor(Color.parseColor("#FFFF0000"));
                this.handler.sendEmptyMessageDelayed(1000, 1000L);
            } else {
                this.titleView.setTextColor(Color.parseColor("#FFFFFFFF"));
            }
        }
    }

    /**
     * Not static, so onClick can read the adapter's items and handler.
     */
    private class ListItemSelectedListener implements View.OnClickListener {
        private int position = -1;

        public ListItemSelectedListener(int position) {
            LogHelper.logErrorSkipped(false, "IndexListAdapter", "ListItemSelectedListener");
            this.position = position;
        }

        public void setPosition(int position) {
            LogHelper.logErrorSkipped(false, "IndexListAdapter", "ListItemSelectedListener" + " >>> " + "setPosition");
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // Stops a tap whose stored position is past the end, which can happen when the list
            // shrank after the row was bound.
            if (items.size() <= this.position){
                LogHelper.logError(false, "IndexListAdapter", "ListItemSelectedListener" +  " >>> Over index !!" );
                return;
            }
            LogHelper.logErrorSkipped(false, "IndexListAdapter", "ListItemSelectedListener" + " >>> " + "Position: " + position + ", title: " + items.get(position).getName());
            // 1002: index item selected
            handler.sendMessage(Message.obtain(handler, 1002, position));
        }
    }
}
