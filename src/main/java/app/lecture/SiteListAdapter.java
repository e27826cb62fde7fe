/*
 * Adapts a list of SessionInfo to site rows, reusing the row view the list passes in and inflating
 * list_site_item only when there is none. Each row shows the service name and the local icon file,
 * or a default drawable when that file is missing. A tap is not handled here: each row's click
 * listener only posts to the handler.
 */
package app.lecture;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalio.starplayer.R;

import app.data.SessionInfo;

import java.io.File;
import java.util.List;

/**
 * Rows of the site list: each stored site's icon and service name. A tap is posted to the handler
 * as message 1001 with the row position (Integer) as obj.
 */
public class SiteListAdapter extends BaseAdapter {

	private Context context;
	private Handler handler;
	private List<SessionInfo> items;

	public SiteListAdapter(Context context, List<SessionInfo> list, Handler handler) {
		this.context = context;
		this.items = list;
		this.handler = handler;
	}

	@Override
	public SessionInfo getItem(int position) {
		return this.items.get(position);
	}

	/**
	 * No stored site gives a null list, shown as no rows.
	 */
	@Override
	public int getCount() {
		return this.items == null ? 0 : this.items.size();
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		if (view == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.list_site_item, viewGroup, false);
		}
		SessionInfo site = this.items.get(position);
		((TextView) view.findViewById(R.id.site_list_item_text)).setText(site.getServiceName());

		ImageView icon = view.findViewById(R.id.site_list_item_icon);
		String iconPath = site.getServiceIconPath();
		// The file must exist when the row is bound; a null path and a missing file both show
		// site_default_icon. Both branches set an image, so a reused row never keeps the previous
		// site's icon.
		if (iconPath != null && new File(iconPath).exists()) {
			icon.setImageURI(Uri.fromFile(new File(iconPath)));
		} else {
			icon.setImageResource(R.drawable.site_default_icon);
		}

		// A new listener is set on every bind, so a reused view posts its current position, not
		// the one it was first built for.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SiteListAdapter.this.handler
						.sendMessage(Message.obtain(SiteListAdapter.this.handler, 1001, position));
			}
		});
		return view;
	}
}
