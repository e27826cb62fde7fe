/*
 * Holds one lecture-list entry, either a folder (child and file counts, directory date) or a media
 * file (media and image paths, play position, length, size and limit), filled through setters and
 * read by the list adapter to build row text. compareTo gives a natural sort by title, handing
 * digit runs to compareDigits, while charAtOrZero returns 0 past the end of a string so every scan
 * loop stops there. The percent and play-time helpers derive display values from the stored
 * numbers.
 */
package app.lecture;

import android.annotation.SuppressLint;

import java.io.File;

import util.TimeFormat;

@SuppressLint({"DefaultLocale"})
public class LectureItem implements Comparable<LectureItem> {
    private boolean audio = false;
    private boolean checked = false;
    private int childCount = 0;
    private String description = null;
    private String dirDate = null;
    private String filePath = null;
    private int fileCount = 0;
    private String limitDate = null;
    private long limitTime = 0;
    private String mediaPath = null;
    private long playedLength = 0;
    private long length = 0;
    private long playTime = 0;
    private long size = 0;
    private String title = null;

    // Compares the leading digit runs of both strings by length first, then by the first differing digit.
    private int compareDigits(String str1, String str2) {
        int index1 = 0;
        int index2 = 0;
        int result = 0;
        while (true) {
            char ch1 = charAtOrZero(str1, index1);
            char ch2 = charAtOrZero(str2, index2);
            if (!Character.isDigit(ch1) && !Character.isDigit(ch2)) {
                return result;
            }
            if (!Character.isDigit(ch1)) {
                return -1;
            }
            if (!Character.isDigit(ch2)) {
                return 1;
            }
            if (ch1 < ch2) {
                if (result == 0) {
                    result = -1;
                }
            } else if (ch1 > ch2) {
                if (result == 0) {
                    result = 1;
                }
            } else if (ch1 == 0 && ch2 == 0) {
                return result;
            }
            index1++;
            index2++;
        }
    }

    private char charAtOrZero(String text, int index) {
        // The 0 returned past the end is neither a digit nor a space character, so it ends the
        // digit, space and zero loops that call this.
        return index >= text.length() ? 0 : text.charAt(index);
    }

    // Natural order of titles: leading spaces and zeros are skipped and digit runs compare as numbers.
    @Override
    public int compareTo(LectureItem lectureItem) {
        int index = 0;
        int otherIndex = 0;
        while (true) {
            char ch = charAtOrZero(this.title, index);
            char otherCh = charAtOrZero(lectureItem.title, otherIndex);
            int zeroCount = 0;
            // Spaces and zeros before each compared position are skipped; zeroCount counts only
            // the zeros since the last space and is restarted on every pass, so it matters only
            // when both titles end in the same pass, e.g. "a0" sorts after "a".
            while (Character.isSpaceChar(ch) || ch == '0') {
                zeroCount = ch == '0' ? zeroCount + 1 : 0;
                index++;
                ch = charAtOrZero(this.title, index);
            }
            int otherZeroCount = 0;
            while (Character.isSpaceChar(otherCh) || otherCh == '0') {
                otherZeroCount = otherCh == '0' ? otherZeroCount + 1 : 0;
                otherIndex++;
                otherCh = charAtOrZero(lectureItem.title, otherIndex);
            }
            // When both sides reach a digit, the rest of each title is compared numerically;
            // "Lesson 2" sorts before "Lesson 10" because the run "2" ends first. A tie falls
            // through to the single-character comparison below.
            if (Character.isDigit(ch) && Character.isDigit(otherCh)) {
                String substring = this.title.substring(index);
                String otherSubstring = lectureItem.title.substring(otherIndex);
                int compareDigits = compareDigits(substring, otherSubstring);
                if (compareDigits != 0) {
                    return compareDigits;
                }
            }
            if (ch == 0 && otherCh == 0) {
                return zeroCount - otherZeroCount;
            }
            if (ch < otherCh) {
                return -1;
            }
            if (ch > otherCh) {
                return 1;
            }
            index++;
            otherIndex++;
        }
    }

    public int getChildCount() {
        return this.childCount;
    }

    public int getFileCount() {
        return this.fileCount;
    }

    public String getDirDate() {
        return this.dirDate;
    }

    public long getSize() {
        return this.size;
    }

    public String getFilePath() {
        // Returns the path only when it is non-empty and names an existing file, so callers get
        // null for a missing image.
        if (this.filePath != null && this.filePath.length() > 0) {
            File file = new File(this.filePath);
            if (!file.exists()) {
                return null;
            }
            return this.filePath;
        }
        return null;
    }

    public int getProgressPercent() {
        if (0 < this.length) {
            // The float ratio is truncated and not clamped, e.g. 300 played of 1200 gives 25; a
            // zero or negative length gives 0.
            return (int) ((((float) this.playedLength) / ((float) this.length)) * 100.0);
        }
        return 0;
    }

    public String getMediaPath() {
        return this.mediaPath;
    }

    public String getLimitDate() {
        return this.limitDate;
    }

    public long getLimitTime() {
        return this.limitTime;
    }

    public String getPlayTimeText() {
        // playTime is treated as milliseconds and turned into whole seconds. Above 86400 seconds
        // the text is DDD:HH:MM:SS, from 361 to 86400 it is HH:MM:SS, and otherwise MM:SS;
        // 3,725,000 gives 3725 seconds and "01:02:05", while 300,000 gives "05:00".
        long seconds = this.playTime / 1000;
        String format;
        if (86400 < seconds) {
            int days = (int) (seconds / 86400);
            int hours = (int) ((seconds / 3600) % 24);
            int minutes = (int) ((seconds / 60) % 60);
            int secs = (int) (seconds % 60);
            format = String.format("%03d:%02d:%02d:%02d", days, hours, minutes, secs);
        } else if (360 < seconds && seconds <= 86400) {
            int hours = (int) (seconds / 3600);
            int minutes = (int) ((seconds / 60) % 60);
            int secs = (int) (seconds % 60);
            format = String.format("%02d:%02d:%02d", hours, minutes, secs);
        } else {
            int minutes = (int) ((seconds / 60) % 60);
            int secs = (int) (seconds % 60);
            format = String.format("%02d:%02d", minutes, secs);
        }
        return format;
    }

    public int getPlayPercent() {
        int percent;
        if (0 < this.length) {
            // Play time over length is capped here, e.g. a play time of 1500 against a length of
            // 1000 gives 150 and returns 100.
            percent = (int) ((((float) this.playTime) / ((float) this.length)) * 100.0);
        } else {
            percent = 0;
        }
        if (percent > 100) {
            return 100;
        }
        return percent;
    }

    public String getTitle() {
        return this.title;
    }

    // Formats the length through TimeFormat.
    public String getLengthText() {
        return TimeFormat.formatDuration(this.length);
    }

    public boolean isAudio() {
        return this.audio;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public void setDirDate(String dirDate) {
        this.dirDate = dirDate;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    public void setPlayedLength(long playedLength) {
        this.playedLength = playedLength;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public void setLimitDate(String limitDate) {
        this.limitDate = limitDate;
    }

    public void setLimitTime(long limitTime) {
        this.limitTime = limitTime;
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
