/*
 * Describes one storage location by path and optional display name, and reports its free and total
 * space as readable strings. Sizes come from StatFs block counts multiplied by block size, then
 * formatSize picks the largest unit the value reaches at least once. A null path, or one StatFs
 * rejects, reports 0 bytes, shown as 0B.
 */
package app.storage;

import android.os.StatFs;

import app.device.LogHelper;

import java.math.BigDecimal;
import java.util.Locale;

public class StorageInfo {
    public static String sizeTotalKey = "size_total";
    public static String sizeFreeKey = "size_free";

    private String path = null;
    private String customName = null;

    public StorageInfo() {
        LogHelper.logErrorSkipped(true, "StorageInfo", "StorageInfo");
    }

    public StorageInfo(String path) {
        LogHelper.logErrorSkipped(true, "StorageInfo", "StorageInfo(): " + path);
        this.path = path;
    }

    public static String formatSize(long size) {
        // Example: 1610612736 bytes holds one whole GiB and prints 1.5GB; results round up to one
        // decimal, so 1073741825 bytes prints 1.1GB.
        if (1 <= size / (1024 * 1024 * 1024)) {
            return String.format("%sGB", new BigDecimal(size).divide(new BigDecimal(1024 * 1024 * 1024), 1, BigDecimal.ROUND_UP).toString());
        } else if (1 <= size / (1024 * 1024)) {
            return String.format("%sMB", new BigDecimal(size).divide(new BigDecimal(1024 * 1024), 1, BigDecimal.ROUND_UP).toString());
        } else if (1 <= size / (1024)) {
            return String.format(Locale.getDefault(), "%.1fKB", (float) size / 1024);
        } else {
            return String.format(Locale.getDefault(), "%dB", (int) size);
        }
    }

    private long getStatBytes(String key) {
        if (this.path == null) {
            return 0;
        }

        StatFs stat = null;
        try {
            stat = new StatFs(this.path);
        } catch (Exception e) {
            return 0;
        }

        long total = 0;
        int blockCount = 0;

        // Any key other than sizeFreeKey, compared ignoring case, yields total capacity.
        if (key.equalsIgnoreCase(sizeFreeKey)) {
            blockCount = stat.getAvailableBlocks();
        } else {
            blockCount = stat.getBlockCount();
        }

        // The cast widens to long before multiplying so large block counts do not overflow int.
        total = blockCount * (long) stat.getBlockSize();

        return total;
    }

    // Getters

    public String getPath() {
        return this.path;
    }

    public String getDisplayPath() {
        if(customName == null || customName.length() <= 0)
            return path;

        return customName;
    }

    public String getFreeSpace() {
        return formatSize(getStatBytes(StorageInfo.sizeFreeKey));
    }

    public String getTotalSpace() {
        return formatSize(getStatBytes(StorageInfo.sizeTotalKey));
    }

    public String getSummary() {
        // Unlike getDisplayPath, an empty custom name is used as is here instead of falling back
        // to the path.
        String label = this.customName == null ? this.path : this.customName;
        return String.format(Locale.getDefault(), "%s %s/%s Free", label, getFreeSpace(), getTotalSpace());
    }

    // Setters

    public void setPath(String path) {
        this.path = path;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }
}
