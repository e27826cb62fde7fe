package app.playservices;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.GooglePlayServicesUtilLight;

/**
 * Static Play services checks, handed on to play-services-basement; PlayServicesUtil adds to it.
 */
public class PlayServicesCore {

    /**
     * Fixed when the app is built, from the linked play-services library, not read from the
     * device.
     */
    public static final int clientVersion = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;

    /**
     * Package-private, so only classes in this package can create or extend it.
     */
    PlayServicesCore() {
    }

    /**
     * The version code of the Play services installed on the device, 0 when there are none.
     */
    public static int getApkVersion(Context context) {
        return GooglePlayServicesUtilLight.getApkVersion(context);
    }

    /**
     * Readable text of an availability error code, for logs and messages.
     */
    public static String getErrorString(int errorCode) {
        return GooglePlayServicesUtilLight.getErrorString(errorCode);
    }

    /**
     * 0 when Play services of at least minVersion are present, otherwise the error code.
     */
    public static int getAvailabilityCode(Context context, int minVersion) {
        return GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(context, minVersion);
    }

    /**
     * True when the error may only mean that Play services are being updated right now.
     */
    public static boolean isPossiblyUpdating(Context context, int errorCode) {
        return GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(context, errorCode);
    }

    /**
     * True for errors the user can resolve, such as Play services missing, outdated or disabled.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return GooglePlayServicesUtilLight.isUserRecoverableError(errorCode);
    }

    /**
     * The installed Play services' resources, or null when there are none.
     */
    public static Resources getResources(Context context) {
        return GooglePlayServicesUtilLight.getRemoteResource(context);
    }
}
