/*
 * Each method reports whether the running device's API level, read from Build.VERSION.SDK_INT, is
 * at or above one fixed Android release, using a plain >= comparison against that release's
 * version code.
 */
package com.tellalio.starplayer.libvlc.util;

import android.os.Build;

/**
 * Android version checks used by the player's window flags.
 */
public class AndroidUtil {

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isICSOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
