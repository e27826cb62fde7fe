/*
 * Returns the storages found by StorageScanner, replacing its null result with an empty list, and
 * logs each entry's path and space summary.
 */
package app.storage;

import android.content.Context;

import app.device.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StorageLister {
    public static List<StorageInfo> listAvailableStorages(Context context) {

        LogHelper.logErrorSkipped(true, "Storage", "getAvailableStorages");

        List<StorageInfo> storagePathList = StorageScanner.getExternalStorages(context);
        if (storagePathList == null) {
            storagePathList = new ArrayList<>();
        }

        for (StorageInfo storagePath : storagePathList) {
            LogHelper.logErrorSkipped(true, "Storage",
                    String.format(Locale.getDefault(), "Storage[%d] path: %s, %s", storagePathList.indexOf(storagePath), storagePath.getPath(), storagePath.getSummary()));
        }

        return storagePathList;
    }
}
