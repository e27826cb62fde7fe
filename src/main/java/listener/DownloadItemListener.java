package listener;

import app.lecture.PlaybackProgress;

/**
 * Told by DownloadListAdapter when the user asks to download a row or to take it off the queue.
 */
public interface DownloadItemListener {
	/**
	 * Both calls receive the PlaybackProgress of the row the user acted on.
	 */
	void onItemAdded(PlaybackProgress item);

	void onItemRemoved(PlaybackProgress item);
}
