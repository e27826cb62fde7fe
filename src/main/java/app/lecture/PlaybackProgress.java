/*
 * Records the download progress of one content item (id, title, category, downloaded and total
 * byte counts, queued and checked flags) and formats those sizes and a percent for display.
 * formatSize is static and is also used by the lecture list for file sizes.
 */
package app.lecture;

import java.math.BigDecimal;

public class PlaybackProgress {

	private String contentId;
	private long downloadedSize;
	private long totalSize;
	private String title;
	private String category;
	/**
	 * Readable and writable directly as well as through isQueued and setQueued.
	 */
	public boolean queued;
	private boolean checked;

	public PlaybackProgress() {
		this.queued = false;
		this.checked = false;
		this.title = null;
		this.category = null;
		this.downloadedSize = 0;
		this.totalSize = 0;
	}

	public static String formatSize(long size) {
		// Units are 1000-based. GB and MB are rounded up to one decimal, so 1,500,000,001 gives
		// "1.6GB"; KB is formatted from a float, so 2,500 gives "2.5KB"; anything below 1000
		// prints as whole bytes, such as "999B".
		if (1 <= size / 1000000000) {
			return String.format("%sGB",
					new BigDecimal(size).divide(new BigDecimal(1000000000), 1, BigDecimal.ROUND_UP).toString());
		}
		else if (1 <= size / 1000000) {
			return String.format("%sMB",
					new BigDecimal(size).divide(new BigDecimal(1000000), 1, BigDecimal.ROUND_UP).toString());
		}
		else if( 1 <= size / 1000) {
			return String.format("%.1fKB", size / 1000.00f);
		}
		else {
			return String.format("%dB", size);
		}
	}

	public String getContentId() {
		return this.contentId;
	}

	/**
	 * Truncates toward zero, so 250 of 1000 gives 25. A zero or negative total size gives 0 rather
	 * than dividing by it.
	 */
	public long getPercent() {
		if (0 >= this.totalSize) {
			return 0;
		}
		else {
			return (long) ( ((float) this.downloadedSize / (float) this.totalSize) * 100.0 );
		}
	}

	public String getPercentText() {
		// The doubled percent sign prints a literal "%", so 25 becomes "25%".
		return String.format("%d%%", getPercent());
	}

	public String getDownloadedSizeText() {
		return formatSize(this.downloadedSize);
	}

	public String getTotalSizeText() {
		return formatSize(this.totalSize);
	}

	public String getTitle() {
		return this.title;
	}

	public String getCategory() {
		return this.category;
	}

	public boolean isChecked() {
		return this.checked;
	}

	public boolean isQueued() {
		return this.queued;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setQueued(boolean queued) {
		this.queued = queued;
	}
}
