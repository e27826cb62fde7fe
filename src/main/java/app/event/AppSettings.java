/*
 * Static helpers that keep player and app settings in the app's private SharedPreferences file
 * named "preferences". Each public getter reads one fixed key through getString, getBoolean or
 * getInt, which fall back to the given default when the key is absent. Each setter writes one key
 * through a put helper that commits synchronously. The class holds no state of its own, so every
 * call reopens the preferences from the Context passed in.
 */
package app.event;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;

import kr.co.tellalio.libaxis.util.AxisUtil;

public class AppSettings {
    /**
     * Returns null until setAppStart has stored a value.
     */
    public static String getAppStart(Context context) {
        return getString(context, "app_start", null);
    }

    /**
     * Yields -1 until setHardwareAcceleration stores a value; the stored int comes back unchanged,
     * with no range check.
     */
    public static int getHardwareAcceleration(Context context) {
        return getInt(context, "hardware_acceleration", -1);
    }

    public static boolean getInitHwAccelMode(Context context) {
        return getBoolean(context, "setting_init_hw_accel_mode", false);
    }

    public static boolean getPlayContinue(Context context) {
        return getBoolean(context, "setting_item_play_continue", true);
    }

    public static boolean getLimitNetMobile(Context context) {
        return getBoolean(context, "setting_item_play_limit_net_mobile", false);
    }

    public static boolean getFixLandscape(Context context) {
        return getBoolean(context, "setting_item_play_fix_landscape", false);
    }

    /**
     * Defaults to 30 when unset; setSeekUnit accepts any int, so callers get back whatever was
     * stored, including zero or negative values.
     */
    public static int getSeekUnit(Context context) {
        return getInt(context, "setting_item_play_seek_unit", 30);
    }

    public static boolean getUseBasePlayer(Context context) {
        return getBoolean(context, "setting_item_play_use_baseplayer", false);
    }

    public static boolean getUseDefault(Context context) {
        return getBoolean(context, "setting_item_play_use_default", true);
    }

    public static boolean getUseGesture(Context context) {
        return getBoolean(context, "setting_item_play_use_gesture", true);
    }

    public static boolean getUseOpenGl(Context context) {
        return getBoolean(context, "setting_item_play_use_opengl", false);
    }

    /**
     * RGB32 defaults on and RGB16 and YUV off, but each flag is an independent key and nothing
     * here keeps only one of them set.
     */
    public static boolean getUseRgb16(Context context) {
        return getBoolean(context, "setting_item_play_use_rgb16", false);
    }

    public static boolean getUseRgb32(Context context) {
        return getBoolean(context, "setting_item_play_use_rgb32", true);
    }

    public static boolean getUseYuv(Context context) {
        return getBoolean(context, "setting_item_play_use_yuv", false);
    }

    /**
     * Java evaluates the argument first, so the default path is computed from AxisUtil on every
     * call, even when a stored path exists.
     */
    public static String getStoragePath(Context context) {
        return getString(context, "setting_storage_path", AxisUtil.getInternalStorage().getPath());
    }

    /**
     * Shares the same internal-storage default, but no method in this class writes this key.
     */
    public static String getStorageRealPath(Context context) {
        return getString(context, "setting_storage_real_path", AxisUtil.getInternalStorage().getPath());
    }

    /**
     * Color.WHITE is the default; the int holds a packed ARGB color as used by
     * android.graphics.Color.
     */
    public static int getSubtitleColor(Context context) {
        return getInt(context, "setting_subtitle_color", Color.WHITE);
    }

    public static int getSubtitleSize(Context context) {
        return getInt(context, "setting_subtitle_size", 20);
    }

    public static boolean getDownMode(Context context) {
        return getBoolean(context, "down_mode", false);
    }

    /**
     * Unlike the other setters this drops the commit result, so callers cannot learn whether the
     * write reached storage.
     */
    public static void setAppStart(Context context, String time) {
        putString(context, "app_start", time);
    }

    /**
     * Each setter returns Editor.commit()'s result: true once the value is written to disk, false
     * if the write failed. commit blocks the calling thread until then.
     */
    public static boolean setHardwareAcceleration(Context context, int value) {
        return putInt(context, "hardware_acceleration", value);
    }

    public static boolean setInitHwAccelMode(Context ctx, boolean bValue) {
        return putBoolean(ctx, "setting_init_hw_accel_mode", bValue);
    }

    public static boolean setPlayContinue(Context context, boolean bValue) {
        return putBoolean(context, "setting_item_play_continue", bValue);
    }

    public static boolean setLimitNetMobile(Context context, boolean bValue) {
        return putBoolean(context, "setting_item_play_limit_net_mobile", bValue);
    }

    public static boolean setFixLandscape(Context context, boolean bValue) {
        return putBoolean(context, "setting_item_play_fix_landscape", bValue);
    }

    public static boolean setSeekUnit(Context context, int value) {
        return putInt(context, "setting_item_play_seek_unit", value);
    }

    public static boolean setUseBasePlayer(Context context, boolean bValue) {
        return putBoolean(context, "setting_item_play_use_baseplayer", bValue);
    }

    public static boolean setUseDefault(Context context, boolean bValue) {
        return putBoolean(context, "setting_item_play_use_default", bValue);
    }

    public static boolean setUseGesture(Context context, boolean bValue) {
        return putBoolean(context, "setting_item_play_use_gesture", bValue);
    }

    public static boolean setUseOpenGl(Context context, boolean bValue) {
        return putBoolean(context, "setting_item_play_use_opengl", bValue);
    }

    public static boolean setUseRgb16(Context context, boolean bValue) {
        return putBoolean(context, "setting_item_play_use_rgb16", bValue);
    }

    public static boolean setUseRgb32(Context context, boolean bValue) {
        return putBoolean(context, "setting_item_play_use_rgb32", bValue);
    }

    public static boolean setUseYuv(Context context, boolean bValue) {
        return putBoolean(context, "setting_item_play_use_yuv", bValue);
    }

    /**
     * Updates only setting_storage_path; setting_storage_real_path keeps its old value.
     */
    public static boolean setStoragePath(Context context, String newPath) {
        return putString(context, "setting_storage_path", newPath);
    }

    public static boolean setSubtitleColor(Context context, int value) {
        return putInt(context, "setting_subtitle_color", value);
    }

    public static boolean setSubtitleSize(Context context, int value) {
        return putInt(context, "setting_subtitle_size", value);
    }

    public static boolean setDownMode(Context context, boolean bValue) {
        return putBoolean(context, "down_mode", bValue);
    }

    /**
     * getSharedPreferences returns the same cached instance per name within a process, so these
     * helpers don't reread the file each time. A null sValue default is passed through as is.
     */
    private static String getString(Context ctx, String sKeyName, String sValue) {
        return ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString(sKeyName, sValue);
    }

    private static boolean getBoolean(Context ctx, String sKeyName, boolean bValue) {
        return ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean(sKeyName, bValue);
    }

    /**
     * If a key was stored under another type, SharedPreferences throws ClassCastException rather
     * than returning the default.
     */
    private static int getInt(Context ctx, String sKeyName, int nValue) {
        return ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt(sKeyName, nValue);
    }

    private static boolean putString(Context ctx, String sKeyName, String sValue) {
        // A fresh Editor per write makes each setter its own transaction, so two settings changed
        // back to back are committed separately.
        Editor editor = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        editor.putString(sKeyName, sValue);
        return editor.commit();
    }

    private static boolean putBoolean(Context ctx, String sKeyName, boolean bValue) {
        Editor editor = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean(sKeyName, bValue);
        return editor.commit();
    }

    private static boolean putInt(Context ctx, String sKeyName, int nValue) {
        Editor editor = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        editor.putInt(sKeyName, nValue);
        return editor.commit();
    }
}
