/*
 * Builds the list of storages shown to the user from the app's external files directories. Paths
 * outside the internal storage root become labelled external entries, while one inside it becomes
 * the default entry, placed first with its path replaced by the internal storage root. On Android
 * 14 and later the default entry is added up front regardless, and internal paths from the loop
 * are skipped so it is not duplicated. An empty result is returned as null.
 */
package app.storage;

import android.content.Context;
import android.os.Build;

import app.device.LogHelper;

import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.co.tellalio.libaxis.util.AxisUtil;

public class StorageScanner {
    public static List<StorageInfo> getExternalStorages(Context context) {

        LogHelper.logErrorSkipped(true, "ExtStorage", "getMicroSDCardDirectory");

        int androidSdk = Build.VERSION.SDK_INT;
        List<StorageInfo> result = new ArrayList<>();

        File[] sdcardPaths = context.getExternalFilesDirs(null);
        if (androidSdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The path set here from the app files directory is overwritten below with the
            // internal storage root.
            StorageInfo default_storage = new StorageInfo(StarplayerApplication.getInstance().getFilesDir().getAbsolutePath());
            String storage_default_label = String.format(Locale.getDefault(),context.getString(R.string.setting_storage_default));
            default_storage.setCustomName(storage_default_label);
            default_storage.setPath(AxisUtil.getInternalStorage().getAbsolutePath());
            result.add(0, default_storage);
        }
        for (int i = 0; i < sdcardPaths.length; i++) {
            File f = sdcardPaths[i];
            if(f == null)
                continue;

            String sdcardPath = f.getAbsolutePath();
            LogHelper.logErrorSkipped(true, "ExtStorage", "sdcardPaths: "+sdcardPath);
            StorageInfo storageInfo = new StorageInfo(sdcardPath);

            if(isExternalStoragePath(storageInfo.getPath())) {
                // Skips an entry whose path contains the primary external files directory.
                if(storageInfo.getPath().contains(context.getExternalFilesDir(null).getAbsolutePath()))
                    continue;
                String storage_ext_label = String.format(Locale.getDefault(),context.getString(R.string.setting_storage_ext));
                storageInfo.setCustomName(storage_ext_label);
                result.add(storageInfo);
            }
            else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    continue;

                String storage_default_label = String.format(Locale.getDefault(),context.getString(R.string.setting_storage_default));
                storageInfo.setCustomName(storage_default_label);
                storageInfo.setPath(AxisUtil.getInternalStorage().getAbsolutePath());
                result.add(0, storageInfo);
            }
        }

        // Returning null rather than an empty list is why StorageLister checks for null.
        if(result.size() <= 0)
            return null;

        return result;
    }

    private static boolean isExternalStoragePath(String path) {
        LogHelper.logErrorSkipped(true, "ExtStorage", "isAvailableExtSDCard");
        // A null or empty path also counts as external.
        if (path == null || path.length() <= 0 || !path.contains(AxisUtil.getInternalStorage().getAbsolutePath())) {
            return true;
        } else
            return false;
    }
}
