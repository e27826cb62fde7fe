/*
 * Adapts a shared list of LectureItem to list rows, binding each row through a ViewHolder that is
 * stored as the row view's tag and reused when the list recycles views. getView chooses folder or
 * media text by whether the item has a media path, then the holder sets text, icons and
 * visibility. Each row's listeners keep a position that is updated on every bind, and they report
 * taps and check changes to the supplied Handler as messages 1001 and 1002 with the position as
 * obj. Check mode only toggles checkbox visibility and redraws the rows.
 */
package app.lecture;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.starplayer.R;

import app.device.LogHelper;

import java.io.File;
import java.util.List;

public class LectureListAdapter extends BaseAdapter {

	private boolean checkMode;
	private Context context;
	private Handler handler;
	/**
	 * The list is held by reference, so the owner's changes show after notifyDataSetChanged;
	 * getCount and getItem treat a null list as empty.
	 */
	private List<LectureItem> items;

	public LectureListAdapter(Context context, List<LectureItem> list, Handler handler) {
		this.checkMode = false;
		this.context = context;
		this.items = list;
		this.handler = handler;
	}

	private LectureListAdapter.CheckChangeListener createCheckListener(int position) {
		return new LectureListAdapter.CheckChangeListener(position);
	}

	private LectureListAdapter.ItemClickListener createClickListener(int position) {
		return new LectureListAdapter.ItemClickListener(position);
	}

	@Override
	public LectureItem getItem(int position) {
		// A missing list or an out-of-range position gives null instead of throwing.
		return this.items != null && position >= 0 && position < this.items.size() ? this.items.get(position) : null;
	}

	public boolean isCheckMode() {
		return this.checkMode;
	}

	public void setCheckMode(boolean checkMode) {
		this.checkMode = checkMode;
		// Redrawing makes getView run again for the visible rows, so the new checkbox visibility
		// is applied.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.items != null ? this.items.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		// Requires a non-null list; positions outside it return null.
		if (position < 0 || this.items.size() <= position) {
			return null;
		}
		// A new row is inflated with a fresh holder stored as its tag, while a recycled row that
		// already has a holder tag reuses that holder and its listeners.
		if (view == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.list_lecture_item, viewGroup, false);
			viewHolder = new ViewHolder(position, view, createCheckListener(position), createClickListener(position));
			view.setTag(viewHolder);
		} else if (view.getTag() == null) {
			viewHolder = new ViewHolder(position, view, createCheckListener(position), createClickListener(position));
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// A reused holder's listeners still point at the position they were built for; retargeting
		// them here makes taps and checks report the row now shown.
		viewHolder.updatePosition(position);
		LectureItem lectureItem = this.items.get(position);
		// If the reused checkbox's state differs, setChecked calls the listener, which already
		// points at this position, so it writes the item's own value back and sends message 1002;
		// that is why updatePosition must come first.
		viewHolder.getCheckBox().setChecked(lectureItem.isChecked());
		String title = lectureItem.getTitle();
		String filePath;
		String infoText;
		String dateText;
		int itemType;
		int progress;
		// No media path means a folder row: child and file counts, the directory date, no progress
		// and type 0.
		if (lectureItem.getMediaPath() == null || lectureItem.getMediaPath().length() <= 0) {
			filePath = lectureItem.getFilePath();
			infoText = String.format(this.context.getString(R.string.item_text_childs_info), lectureItem.getChildCount(),
					lectureItem.getFileCount());
			dateText = String.format(this.context.getString(R.string.item_text_dir_date), lectureItem.getDirDate());
			progress = 0;
			itemType = 0;
		} else {
			// Media rows show play time, length, play percent and formatted size. The date line
			// uses the second limit format with the limit time when that time is positive, or else
			// the first format, and a missing limit date becomes a single space.
			filePath = lectureItem.getFilePath();
			String playTimeFormat = this.context.getString(R.string.item_text_play_time);
			infoText = String.format(playTimeFormat, lectureItem.getPlayTimeText(), lectureItem.getLengthText(),
					lectureItem.getPlayPercent(), PlaybackProgress.formatSize(lectureItem.getSize()));
			if (0 < lectureItem.getLimitTime()) {
				String limitFormat = this.context.getString(R.string.item_text_limit_date2);
				if (lectureItem.getLimitDate() != null) {
					dateText = String.format(limitFormat, lectureItem.getLimitDate(), lectureItem.getLimitTime());
				} else {
					dateText = String.format(limitFormat, " ", lectureItem.getLimitTime());
				}
			} else {
				String limitFormat = this.context.getString(R.string.item_text_limit_date1);
				if (lectureItem.getLimitDate() != null) {
					dateText = String.format(limitFormat, lectureItem.getLimitDate());
				} else {
					dateText = String.format(limitFormat, " ");
				}
			}
			// The progress bar uses played length over length, while the text's percent uses play
			// time, so the two can differ.
			progress = lectureItem.getProgressPercent();
			itemType = 1;
		}
		viewHolder.bind(itemType, lectureItem.isAudio(), filePath, title, infoText, dateText, progress);
		// Visibility is set on every bind because a recycled row may still carry the other state.
		if (this.checkMode) {
			viewHolder.getCheckBox().setVisibility(View.VISIBLE);
		} else {
			viewHolder.getCheckBox().setVisibility(View.GONE);
		}
		return view;
	}

	private class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
		private int position;

		public CheckChangeListener(int position) {
			this.position = position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			// Logs the checked state the item held before it is overwritten below.
			LogHelper.logErrorSkipped(true, "LectureListAdapter",
					"Position: " + this.position + ", isChecked: " + LectureListAdapter.this.items
							.get(this.position).isChecked());
			// The new state is stored in the shared item so it survives recycling, then the
			// handler gets what 1002 with the boxed position as obj.
			LectureListAdapter.this.items.get(this.position).setChecked(isChecked);
			LectureListAdapter.this.handler
					.sendMessage(Message.obtain(LectureListAdapter.this.handler, 1002, this.position));
		}
	}

	private class ItemClickListener implements View.OnClickListener {
		private int position;

		public ItemClickListener(int position) {
			this.position = position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			LogHelper.logErrorSkipped(true, "LectureListAdapter",
					"Position: " + this.position + ", title: " + LectureListAdapter.this.items
							.get(this.position).getTitle());
			// A tap anywhere on the row sends what 1001 with the position as obj; what follows is
			// left to the handler's owner.
			LectureListAdapter.this.handler
					.sendMessage(Message.obtain(LectureListAdapter.this.handler, 1001, this.position));
		}
	}

	/**
	 * Caches a row's child views and its two listeners; the listeners are attached once in the
	 * constructor and only retargeted afterwards through updatePosition.
	 */
	private static final class ViewHolder {
		private CheckBox checkBox = null;
		private CheckChangeListener checkListener = null;
		private ItemClickListener clickListener = null;
		private ImageView arrowIcon = null;
		private ImageView iconView = null;
		private ImageView playIcon = null;
		private View itemView = null;
		private LinearLayout lastPositionLayout = null;
		private int position = -1;
		private ProgressBar progressBar = null;
		private TextView subText1 = null;
		private TextView subText2 = null;
		private TextView titleText = null;

		public ViewHolder(int position, View view, CheckChangeListener checkChangeListener,
				ItemClickListener itemClickListener) {
			this.checkBox = view.findViewById(R.id.lecture_list_item_checkbox);
			this.titleText = view.findViewById(R.id.lecture_list_item_text);
			this.subText1 = view.findViewById(R.id.lecture_list_item_text_sub_1);
			this.subText2 = view.findViewById(R.id.lecture_list_item_text_sub_2);
			this.lastPositionLayout = view.findViewById(R.id.lecture_list_item_last_position);
			this.progressBar = view.findViewById(R.id.lecture_list_item_last_position_progress);
			this.iconView = view.findViewById(R.id.lecture_list_item_icon);
			this.arrowIcon = view.findViewById(R.id.lecture_list_item_right_arrow);
			this.playIcon = view.findViewById(R.id.lecture_list_item_icon_play);
			this.position = position;
			this.itemView = view;
			this.checkListener = checkChangeListener;
			this.checkBox.setOnCheckedChangeListener(checkChangeListener);
			this.clickListener = itemClickListener;
			view.setOnClickListener(itemClickListener);
		}

		public CheckBox getCheckBox() {
			return this.checkBox;
		}

		// itemType 0 is a folder, any other value a media file.
		public void bind(int itemType, boolean isAudio, String imagePath, String title, String infoText,
				String dateText, int progress) {
			File file = null;
			this.titleText.setText(title);
			this.subText1.setText(infoText);
			this.subText2.setText(dateText);
			this.progressBar.setProgress(progress);
			// A null or nonexistent image path falls back to placeholders. Folders show an
			// existing image unframed or else the folder drawable, with the arrow visible and the
			// play icon and progress hidden. Padding and background are reset in every branch
			// because recycled views keep them.
			if (imagePath != null) {
				file = new File(imagePath);
			}
			boolean exists = file != null && file.exists();
			if (itemType == 0) {
				this.iconView.setPadding(0, 0, 0, 0);
				this.iconView.setBackgroundColor(Color.TRANSPARENT);
				if (exists) {
					this.iconView.setImageURI(Uri.fromFile(file));
				} else {
					this.iconView.setImageResource(R.drawable.lecture_folder_img);
				}
				this.arrowIcon.setVisibility(View.VISIBLE);
				if (this.playIcon != null) {
					this.playIcon.setVisibility(View.GONE);
				}
				this.lastPositionLayout.setVisibility(View.GONE);
				return;
			}
			if (exists) {
				// An existing media image gets 1 px padding over a black background, which draws a
				// thin frame; without it the audio or movie drawable is shown unframed.
				this.iconView.setPadding(1, 1, 1, 1);
				this.iconView.setBackgroundColor(Color.BLACK);
				this.iconView.setImageURI(Uri.fromFile(file));
			} else {
				this.iconView.setPadding(0, 0, 0, 0);
				this.iconView.setBackgroundColor(Color.TRANSPARENT);
				if (isAudio) {
					this.iconView.setImageResource(R.drawable.lecture_audio_img);
				} else {
					this.iconView.setImageResource(R.drawable.lecture_movie_img);
				}
			}
			this.arrowIcon.setVisibility(View.GONE);
			if (this.playIcon != null) {
				this.playIcon.setVisibility(View.VISIBLE);
			}
			this.lastPositionLayout.setVisibility(View.VISIBLE);
		}

		/**
		 * Keeps the holder and both of its listeners on the same position.
		 */
		public void updatePosition(int position) {
			this.position = position;
			this.checkListener.setPosition(position);
			this.clickListener.setPosition(position);
		}
	}
}
