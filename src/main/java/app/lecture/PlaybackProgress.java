package app.lecture;

import java.math.BigDecimal;

public class PlaybackProgress {

	private String name;
	private long position;
	private long duration;
	private String startDate;
	private String endDate;
	public boolean completed;
	private boolean started;

	public PlaybackProgress() {
		this.completed = false;
		this.started = false;
		this.startDate = null;
		this.endDate = null;
		this.position = 0;
		this.duration = 0;
	}

	/**
	 * Uses decimal units (1000, not 1024) and one decimal place. GB and MB round up, so 1010000
	 * gives "1.1MB". KB uses float formatting, so 1500 gives "1.5KB". Below 1000 it gives whole
	 * bytes, as in "999B".
	 */
	public static String formatSize(long size) {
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

	public String getName() {
		return this.name;
	}

	/**
	 * Truncates toward zero, so 250 of 1000 gives 25. A zero or negative duration gives 0 rather
	 * than dividing by it.
	 */
	public long getPercent() {
		if (0 >= this.duration) {
			return 0;
		}
		else {
			return (long) ( ((float) this.position / (float) this.duration) * 100.0 );
		}
	}

	public String getPercentText() {
		return String.format("%d%%", getPercent());
	}

	public String getPositionText() {
		return formatSize(this.position);
	}

	public String getDurationText() {
		return formatSize(this.duration);
	}

	public String getStartDate() {
		return this.startDate;
	}

	public String getEndDate() {
		return this.endDate;
	}

	public boolean isStarted() {
		return this.started;
	}

	public boolean isCompleted() {
		return this.completed;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
}
