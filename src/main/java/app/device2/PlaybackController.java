package app.device2;

import android.content.Context;

import java.util.ArrayList;

import app.event.AppSettings;

/**
 * The option list LibAxis is created with, built from the stored player settings.
 */
public class PlaybackController {

    public static ArrayList<String> getLibOptions(Context context) {
        ArrayList<String> options = new ArrayList<>();
        // One chroma is used; RGB32 wins over RGB16 and RGB16 over YUV, as in the settings page.
        String chroma = "RV32";
        // RGB32, on by default, overrides the other two. With all three off the chroma stays RV32,
        // not YV12.
        if (!AppSettings.getUseRgb32(context)) {
            if (AppSettings.getUseRgb16(context)) {
                chroma = "RV16";
            } else if (AppSettings.getUseYuv(context)) {
                chroma = "YV12";
            }
        }
        options.add("--android-display-chroma");
        options.add(chroma);
        // With OpenGL off, the android_display output is used.
        options.add(AppSettings.getUseOpenGl(context) ? "--vout=gles2,none" : "--vout=android_display,none");
        return options;
    }
}
