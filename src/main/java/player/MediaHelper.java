package player;

import android.content.Context;

import app.event.AppSettings;

import kr.co.tellalio.libaxis.Media;

/**
 * Per-media options: the decoder chosen in the settings and the keys of protected content.
 */
public class MediaHelper {

    /** Flag bit: decode in software whatever the setting says. */
    public static final int NO_HW_DECODING = 2;

    /**
     * A null or empty extraOption, userKey or contentKey adds no option.
     */
    public static void setMediaOptions(Media media, Context context, int flags, String extraOption, String userKey, String contentKey) {
        // -1 automatic, 0 software, 1 and 2 hardware (the values the settings page stores)
        int hardwareAcceleration = (flags & NO_HW_DECODING) != 0 ? 0 : AppSettings.getHardwareAcceleration(context);
        // Automatic (-1) adds no codec option at all.
        if (hardwareAcceleration == 0) {
            media.addOption(":codec=avcodec");
        } else if (hardwareAcceleration > 0) {
            media.addOption(":codec=mediacodec,all");
        }
        if (extraOption != null && !extraOption.isEmpty()) {
            media.addOption(extraOption);
        }
        if (userKey != null && !userKey.isEmpty()) {
            media.addOption(":user-key=" + userKey);
        }
        if (contentKey != null && !contentKey.isEmpty()) {
            media.addOption(":content-key=" + contentKey);
        }
    }
}
