/*
 * Checks whether Play services are available and turns an error code into something the user can
 * act on. Checks, version lookup and error strings pass straight to PlayServicesCore.
 * getResolutionIntent picks a store, settings or wearable intent for the error code, and the
 * pending-intent methods wrap that intent for launching later.
 */
package app.playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import internal.ResolutionIntents;
import packages.PackageQueryProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.util.DeviceProperties;

public class PlayServicesAvailability {

    /**
     * Created once when the class loads. The constructor is package-private, so outside code
     * reaches the instance through getInstance.
     */
    private static final PlayServicesAvailability instance = new PlayServicesAvailability();
    public static final int clientVersion = PlayServicesCore.clientVersion;

    PlayServicesAvailability() {
    }

    public static PlayServicesAvailability getInstance() {
        return instance;
    }

    // Builds "gcore_<clientVersion>-<source>-<packageName>-<versionCode>"
    private static String buildSourceTag(Context context, String trackingSource) {
        // With source "x", package "p" and versionCode 5, the result is "gcore_" + clientVersion +
        // "-x-p-5". With a null context and an empty source, the result is "gcore_" +
        // clientVersion + "---".
        StringBuilder builder = new StringBuilder();
        builder.append("gcore_");
        builder.append(clientVersion);
        builder.append("-");
        if (!TextUtils.isEmpty(trackingSource)) {
            builder.append(trackingSource);
        }
        builder.append("-");
        if (context != null) {
            builder.append(context.getPackageName());
        }
        builder.append("-");
        if (context != null) {
            // If the package is not found, nothing is appended, so the tag ends in a bare "-".
            try {
                builder.append(PackageQueryProvider.getPackageQuery(context).getPackageInfo(context.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return builder.toString();
    }

    public int getApkVersion(Context context) {
        return PlayServicesCore.getApkVersion(context);
    }

    public Intent getResolutionIntent(Context context, int errorCode, String trackingSource) {
        // SERVICE_DISABLED leads to the app details screen, SERVICE_MISSING and
        // SERVICE_VERSION_UPDATE_REQUIRED lead to an install or update intent, and every other
        // code returns null.
        if (errorCode != ConnectionResult.SERVICE_MISSING && errorCode != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            if (errorCode != ConnectionResult.SERVICE_DISABLED) {
                return null;
            }
            return ResolutionIntents.appDetails("com.google.android.gms");
        } else if (context == null || !DeviceProperties.isWearableWithoutPlayStore(context)) {
            return ResolutionIntents.storeListing("com.google.android.gms", buildSourceTag(context, trackingSource));
        } else {
            return ResolutionIntents.wearableStore();
        }
    }

    public PendingIntent getErrorPendingIntent(Context context, int errorCode, int requestCode) {
        return getErrorPendingIntentWithTag(context, errorCode, requestCode, null);
    }

    public PendingIntent getErrorPendingIntentWithTag(Context context, int errorCode, int requestCode, String trackingSource) {
        Intent resolutionIntent = getResolutionIntent(context, errorCode, trackingSource);
        // Codes that have no resolution give no pending intent.
        if (resolutionIntent == null) {
            return null;
        }
        // An existing intent with the same request code gets the new extras.
        return PendingIntent.getActivity(context, requestCode, resolutionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public String getErrorString(int errorCode) {
        return PlayServicesCore.getErrorString(errorCode);
    }

    public int checkAvailable(Context context) {
        // Uses this library's own client version as the minimum required.
        return checkAvailabilityCode(context, clientVersion);
    }

    /**
     * A code that may only mean Play services are being updated is reported as SERVICE_UPDATING
     * instead of the raw code.
     */
    public int checkAvailabilityCode(Context context, int minVersion) {
        int availabilityCode = PlayServicesCore.getAvailabilityCode(context, minVersion);
        // If Play services may be updating, SERVICE_UPDATING replaces the raw code.
        if (PlayServicesCore.isPossiblyUpdating(context, availabilityCode)) {
            return ConnectionResult.SERVICE_UPDATING;
        }
        return availabilityCode;
    }

    public boolean isUserRecoverableError(int errorCode) {
        return PlayServicesCore.isUserRecoverableError(errorCode);
    }
}
