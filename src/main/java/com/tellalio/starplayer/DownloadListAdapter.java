/*
 * Renders download rows from three lists read at the same index: contents (title, progress,
 * checked and queued flags), downloadItems (a status string) and downloadJobs (a task with status
 * and type); the row count comes from contents alone. Each row view keeps a ViewHolder with one
 * checkbox listener and two button listeners, and bindView retargets them to the shown position so
 * recycled views act on the right item. Edit mode shows checkboxes and hides both buttons; normal
 * mode hides the checkbox and picks the download or cancel button from the task and item state.
 * Checkbox changes are written back to contents and signalled with empty message 1000; download
 * taps pass the item to downloadManager after network checks; cancel taps go to downloadManager or
 * the task.
 */
package com.tellalio.starplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import app.event.AppSettings;

import app.data.ContentInfo;

import app.device.DialogHelper;
import app.device.LogHelper;

import app.lecture.PlaybackProgress;

import listener.DownloadItemListener;

public class DownloadListAdapter extends BaseAdapter {
	private String tag = "DownloadListAdapter";
	/**
	 * Passed to every LogHelper call in this adapter.
	 */
	private boolean logEnabled = true;

	/**
	 * Position is mutable because a recycled row keeps its listener and bindPosition points it at
	 * the new item.
	 */
	private class CheckBoxListener implements CompoundButton.OnCheckedChangeListener {
		private int position;


		public CheckBoxListener(int position) {
			this.position = position;
		}


		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// This logs the value from before setChecked, not the new isChecked.
			LogHelper.logErrorSkipped(logEnabled, tag, "CheckBoxChecedListener >> onCheckedChanged() Position: " + this.position + ", isChecked: " + contents.get(position).isChecked());
			// bindView retargets this listener before calling setChecked, so a change made during
			// binding writes the item's own value back and still sends message 1000.
			contents.get(position).setChecked(isChecked);
			// Message 1000 has no payload; the receiver must read the checked flags from contents
			// itself.
			handler.sendEmptyMessage(1000);
		}
	}

	private class DownloadButtonListener implements View.OnClickListener {
		/**
		 * Action 0 starts a download and action 1 cancels it; any other value makes onClick do
		 * nothing.
		 */
		private int position = -1, action = 0;

		public DownloadButtonListener(int position, int action) {
			LogHelper.logErrorSkipped(logEnabled, tag, "DownloadProcBtnOnClickListener()");

			this.position = position;
			this.action = action;
		}

		private void startDownload(PlaybackProgress item) {
			LogHelper.logErrorSkipped(logEnabled, tag, "DownloadProcBtnOnClickListener >> startDownload() :position: " + position);

			// The item object, not its index, is handed over, so the manager gets the same item
			// even if rows shift later.
			downloadManager.onItemAdded(item);
		}

		private void cancelDownload() {
			LogHelper.logErrorSkipped(logEnabled, tag, "DownloadProcBtnOnClickListener >> cancelDownload() :position: " + position);

			// Queued items go back through the download manager; the others clear the
			// checked flag and cancel the task at the same index in downloadJobs.
			if(contents.get(position).isQueued())
            {
                downloadManager.onItemRemoved(contents.get(position));
			}
            else
			{
				contents.get(position).setChecked(false);
                // Relies on downloadJobs holding the task for this item at the same index as
                // contents.
                downloadJobs.get(position).cancel(true);
			}
		}

		public void setAction(int action) {
			this.action = action;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			LogHelper.logErrorSkipped(logEnabled, tag, "DownloadProcBtnOnClickListener >> onClick()");

			switch(this.action) {
				case 0 :
					// The tapped item is kept, so the warning's OK starts it even when rows move.
					final PlaybackProgress tapped = contents.get(position);
					if(StarplayerApplication.isNetworkConnected()) {
						// Starts at once on Wi-Fi or when getLimitNetMobile is true; otherwise the
						// mobile-network warning is shown and its OK handler starts the download.
						if(StarplayerApplication.isWifiConnected() || AppSettings.getLimitNetMobile(context))
                        {
							startDownload(tapped);
						}
                        else
                        {
							DialogHelper.showAlertWithResources(
								context,
								false,
								R.string.msg_title_warn_net_mobile,
								R.string.msg_warn_net_mobile_download,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startDownload(tapped);
									}
								},
								true,
								null
							);
						}
					}
                    else
                    {
						// With no connection at all, only an error alert is shown and nothing is
						// started.
						DialogHelper.showAlertWithResources(
							context,
							true,
							R.string.msg_title_err_connect,
							R.string.msg_err_connect_not,
							null,
							false,
							null
						);
					}
					break;

				case 1 :
					cancelDownload();
					break;

			}
		}
	}

	/**
	 * Caches the row's views and attaches the three listeners once, at construction; later binds
	 * only change the listeners' position and action.
	 */
	private static final class ViewHolder {
		private CheckBox checkBox = null;
		private TextView titleText = null, subTitleText = null;
		private ProgressBar progressBar = null;
		private TextView progressText = null, totalSizeText = null;
		private TextView percentText = null;
		private ImageButton downloadButton = null, cancelButton = null;
		private CheckBoxListener checkListener = null;

		private DownloadButtonListener downloadListener = null, cancelListener = null;
		private int position;

		public ViewHolder(int position, View view, CheckBoxListener checkListener, DownloadButtonListener downloadListener, DownloadButtonListener cancelListener) {
			this.position = position;

			checkBox = (CheckBox) view.findViewById(R.id.downlaod_list_item_checkbox);
			titleText = (TextView) view.findViewById(R.id.download_list_item_text);
			subTitleText = (TextView) view.findViewById(R.id.download_list_item_text_sub);
			progressBar = (ProgressBar) view.findViewById(R.id.download_list_item_progress);
			progressText = (TextView) view.findViewById(R.id.download_list_item_size_text_progress);
			totalSizeText = (TextView) view.findViewById(R.id.download_list_item_size_text_total);
			percentText = (TextView) view.findViewById(R.id.download_list_item_progress_percent_text);
			downloadButton = (ImageButton) view.findViewById(R.id.download_list_item_btn_download);
			cancelButton = (ImageButton) view.findViewById(R.id.download_list_item_btn_cancel);

			this.checkListener = checkListener;
			checkBox.setOnCheckedChangeListener(this.checkListener);

			this.downloadListener = downloadListener;
			this.downloadButton.setOnClickListener(this.downloadListener);

			this.cancelListener = cancelListener;
			cancelButton.setOnClickListener(this.cancelListener);
		}

		public ImageButton getCancelButton() {
			return cancelButton;
		}

		public ImageButton getDownloadButton() {
			return downloadButton;
		}

		public CheckBox getCheckBox() {
			return checkBox;
		}

		public ProgressBar getProgressBar() {
			return this.progressBar;
		}

		public TextView getPercentText() {
			return this.percentText;
		}

		public TextView getProgressText() {
			return progressText;
		}

		public TextView getTotalSizeText() {
			return totalSizeText;
		}

		public TextView getSubTitleText() {
			return subTitleText;
		}

		public TextView getTitleText() {
			return titleText;
		}

		/**
		 * Besides the position, this resets the actions to 0 and 1, so this holder's download
		 * button always downloads and its cancel button always cancels.
		 */
		public void bindPosition(int position) {
			this.position = position;

			this.checkListener.setPosition(position);

			this.downloadListener.setPosition(position);
			this.downloadListener.setAction(0);

			this.cancelListener.setPosition(position);
			this.cancelListener.setAction(1);
		}
	}

	private CheckBoxListener newCheckBoxListener(int position) {
		return new CheckBoxListener(position);
	}

	private DownloadButtonListener newButtonListener(int position, int action) {
		return new DownloadButtonListener(position, action);
	}

	private Context context = null;
	private List<PlaybackProgress> contents = null;
	private List<ContentInfo> downloadItems;
	private List<ActivityDownloadList.DownloadTask> downloadJobs;
	private DownloadItemListener downloadManager;
	private Handler handler = null;
	private boolean editMode = false;
    private boolean checkboxLocked = false;

	/**
	 * In either mode the listeners are retargeted and the checkbox is set from contents before
	 * visibility is decided.
	 */
	private void bindView(ViewHolder holder, int position) {
		if(this.isEditMode()) {
			holder.bindPosition(position);
			holder.getCheckBox().setChecked(contents.get(position).isChecked());
		}

		if(!this.isEditMode()){

			holder.bindPosition(position);
			holder.getCheckBox().setChecked(contents.get(position).isChecked());

			holder.getCheckBox().setVisibility(View.GONE);

            // A task waiting for its request is treated as a running job: only cancel is shown. A
            // file-size probe shows a disabled download button instead.
            if (downloadJobs.get(position).getStatus() == ActivityDownloadList.DownloadTask.TASK_STATUS_WAITING_FOR_REQUEST)
            {
                holder.getDownloadButton().setVisibility(View.GONE);
                if (holder.getCancelButton().getVisibility() != View.VISIBLE)
                    holder.getCancelButton().setVisibility(View.VISIBLE);
            }
            else
                if (downloadJobs.get(position).getType().equalsIgnoreCase(ActivityDownloadList.DownloadTask.TASK_TYPE_FILE_SIZE))
                {
                    holder.getDownloadButton().setVisibility(View.VISIBLE);
                    holder.getDownloadButton().setEnabled(false);
                    holder.getCancelButton().setVisibility(View.GONE);
                }
                else
                {
                    // The status is compared case-insensitively: "waiting" shows an enabled
                    // download button, "downloading" shows only cancel, "done" hides both. Any
                    // other status leaves both buttons as the recycled view last had them.
                    ContentInfo item=downloadItems.get(position);
                    if (item.getDownloadStatus().equalsIgnoreCase("waiting"))
                    {
                        //waiting
                        holder.getDownloadButton().setVisibility(View.VISIBLE);
                        holder.getDownloadButton().setEnabled(true);
                        holder.getCancelButton().setVisibility(View.GONE);
                    }
                    else
                    {
                        if (item.getDownloadStatus().equalsIgnoreCase("downloading"))
                        {
                            //progress
                            holder.getDownloadButton().setVisibility(View.GONE);
                            if (holder.getCancelButton().getVisibility() != View.VISIBLE)
                                holder.getCancelButton().setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            if (item.getDownloadStatus().equalsIgnoreCase("done"))
                            {
                                //"done"
                                holder.getDownloadButton().setVisibility(View.GONE);
                                holder.getCancelButton().setVisibility(View.GONE);
                                holder.getDownloadButton().setEnabled(false);
                            }
                        }
                    }

					// A queued item always shows cancel, whatever the status string above set,
					// because this step runs last.
					if(contents.get(position).isQueued())
					{
						holder.getDownloadButton().setVisibility(View.GONE);
						if(!(holder.getCancelButton().getVisibility() == View.VISIBLE))
                        {
							holder.getCancelButton().setVisibility(View.VISIBLE);
						}
					}
				}

		}
        else
        {
			// Edit mode: finished items cannot be checked, every other item shows its checkbox,
			// and both buttons are hidden.
			if("done".equals(downloadItems.get(position).getDownloadStatus())) {
				holder.getCheckBox().setVisibility(View.GONE);
			}
            else
            {
				holder.getCheckBox().setVisibility(View.VISIBLE);
			}

			holder.getDownloadButton().setVisibility(View.GONE);
			holder.getCancelButton().setVisibility(View.GONE);
		}

        // The lock applies in both modes and greys out the checkbox without hiding it.
        holder.getCheckBox().setEnabled(!this.checkboxLocked);

		holder.getTitleText().setText(contents.get(position).getTitle());
		holder.getSubTitleText().setText(contents.get(position).getCategory());
		// The percent is cast to int; a fractional value such as 42.9 becomes 42.
		holder.getProgressBar().setProgress((int)contents.get(position).getPercent());
		holder.getProgressText().setText(contents.get(position).getDownloadedSizeText());
		holder.getTotalSizeText().setText(contents.get(position).getTotalSizeText());
		holder.getPercentText().setText(contents.get(position).getPercentText());

	}

	/**
	 * The lists are kept by reference, so changes the caller makes to them appear after the next
	 * notifyDataSetChanged.
	 */
	public DownloadListAdapter(Context context, List<PlaybackProgress> contents, List<ContentInfo> downloadItems, List<ActivityDownloadList.DownloadTask> downloadJobs, Handler handler, DownloadItemListener downloadManager) {
		this.context = context;
		this.contents = contents;
		this.downloadItems = downloadItems;
		this.downloadJobs = downloadJobs;
		this.handler = handler;
		this.downloadManager = downloadManager;
	}

	@Override
	public int getCount() {
		// Only contents sets the count; a null list gives 0 rows. downloadItems and downloadJobs
		// need at least as many entries, or bindView fails on get().
		return (this.contents != null) ? this.contents.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View result = null;
		// A position outside contents returns a null view instead of throwing.
		if(position >= 0 && this.contents.size() > position) {
			ViewHolder holder = null;
			// Three cases: no view, so inflate and tag a new holder; a view without a tag gets a
			// new holder with fresh listeners; a tagged view reuses its holder.
			if(view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				result = inflater.inflate(R.layout.list_download_item, parent, false);
				result.setTag((holder = new ViewHolder(position, result, this.newCheckBoxListener(position), this.newButtonListener(position, 0), this.newButtonListener(position, 1))));
			}
			else {
				if(view.getTag() == null) {
					result = view;
					holder = new ViewHolder(position, result, this.newCheckBoxListener(position), this.newButtonListener(position, 0), this.newButtonListener(position, 1));
				}
				else {
					result = view;
					holder = (ViewHolder)result.getTag();
				}
			}
			this.bindView(holder, position);
		}
		return result;
	}

	@Override
	public PlaybackProgress getItem(int position) {
		PlaybackProgress result = null;

		if(contents != null && position >= 0 && position < contents.size()) {
			result = contents.get(position);
		}
		return result;
	}

	public boolean isEditMode() {
		return editMode;
	}

    /**
     * Both setters call notifyDataSetChanged so visible rows rebind with the new state.
     */
    public void setCheckboxLocked(boolean checkboxLocked) {
        this.checkboxLocked = checkboxLocked;
        notifyDataSetChanged();
    }

    public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		this.notifyDataSetChanged();
	}
}
