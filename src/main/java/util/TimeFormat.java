/*
 * Static Android helpers for dp/px conversion, the OS version and Android ID strings,
 * navigation-bar detection, duration text and bitmap scaling. The navigation-bar answer is
 * computed once in the static initializer and cached in hasNavBar, which hasNavigationBar returns.
 * That computation reads the application's static context, so the context must already exist
 * before this class is first used.
 */
package util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import app.crypto.Md5Hash;

import com.tellalio.starplayer.StarplayerApplication;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Locale;

public class TimeFormat {
    public static final boolean hasNavBar;

    static {
        HashSet<String> modelsWithoutNavbar = new HashSet<>();
        modelsWithoutNavbar.add("HTC One V");
        modelsWithoutNavbar.add("HTC One S");
        modelsWithoutNavbar.add("HTC One X");
        modelsWithoutNavbar.add("HTC One XL");
        // The four listed models always get false. Every other model gets true only when
        // getNavigationBarHeight is positive, and isEnabled always returns true, so that check
        // always runs.
        hasNavBar = TimeFormat.isEnabled() ? ((!modelsWithoutNavbar.contains(Build.MODEL)) ? (TimeFormat.getNavigationBarHeight() > 0) : false) : false;
    }

    public static int dpToPx(int dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // The cast truncates, so 3 dp at density 1.5 gives 4 px instead of 4.5.
        return (int) (dp * metrics.density);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }

    public static String getHashedAndroidId() {
        return Md5Hash.toHex(Md5Hash.md5(getAndroidId()));
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(StarplayerApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getNavigationBarHeight() {
        Context context = StarplayerApplication.getAppContext();
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the resource is absent. In that case a navigation bar is
        // assumed whenever the back or home hardware key is missing.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNav;
        if (id > 0) hasNav = resources.getBoolean(id);
        else {
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
            hasNav = (!hasBackKey || !hasHomeKey);
        }

        if (hasNav) {
            // Navigation bar is hidden when hasPermanentMenuKey so check that also
            boolean hasMenu = ViewConfiguration.get(context).hasPermanentMenuKey();
            id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            // A height is returned only when a bar is expected, no permanent menu key exists and
            // the dimension resource is found; all other cases fall through to 0.
            if (id > 0 && !hasMenu)
                return resources.getDimensionPixelSize(id);
        }

        return 0;
    }

    public static boolean hasNavigationBar() {
        return hasNavBar;
    }

    public static boolean isEnabled() {
        return true;
    }

    public static String formatDuration(long duration) {
        return formatDurationPadded(duration, false);
    }

    /**
     * Milliseconds are truncated to whole seconds. For example, 3,725,000 gives "01:02:05", 65,000
     * without padHours gives "01:05", and -1,500 gives "-00:01".
     */
    public static String formatDurationPadded(long duration, boolean padHours) {
        boolean negative = duration < 0;
        duration = Math.abs(duration);
        duration /= 1000;
        int seconds = (int) (duration % 60);
        duration /= 60;
        int minutes = (int) (duration % 60);
        duration /= 60;
        int hours = (int) (duration);

        // Locale.US keeps the digits ASCII whatever the default locale is, and the "00" pattern
        // pads each field to two digits.
        DecimalFormat nf = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        nf.applyPattern("00");
        if (!padHours && hours <= 0) {
            return (negative ? "-" : "") + nf.format(minutes) + ':' +
                    nf.format(seconds);
        } else {
            return (negative ? "-" : "") + nf.format(hours) + ':' +
                    nf.format(minutes) + ':' +
                    nf.format(seconds);
        }
    }

    public static int pxToDp(int px) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / metrics.density);
    }
    /**
     * Uses the given context's display density, while dpToPx relies on the system resources.
     */
    public static Bitmap scaleBitmap(Context context,Bitmap original, int targetWidthDP) {
        if (original == null)
            return null;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int targetWidth = (int) (targetWidthDP * metrics.density);

        // Height keeps the aspect ratio: a 200x100 bitmap scaled to 150 dp at density 2 becomes
        // 300x150.
        int newHeight = (int) ((double) (original.getHeight() * targetWidth) / original.getWidth());

        return Bitmap.createScaledBitmap(original, targetWidth, newHeight, true);
    }
}
