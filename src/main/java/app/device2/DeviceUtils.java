package app.device2;

import android.content.pm.PackageManager;
import android.os.Build;

import com.tellalio.starplayer.StarplayerApplication;

/**
 * Device traits the player and the headset receiver ask about.
 */
public class DeviceUtils {

    /**
     * Honeycomb tablets (API 11 and 12) have one combined system bar, which cannot be hidden.
     */
    public static boolean hasCombinedBar() {
        // HONEYCOMB_MR2 is API 13, so with both bounds inclusive this is true for API 11 through
        // 13.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    /**
     * Long and double presses of the headset key are used as gestures on touch-screen devices.
     */
    public static boolean isHeadsetGestureEnabled() {
        // The package manager is asked on every call; nothing is cached here.
        return StarplayerApplication.getAppContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }
}
