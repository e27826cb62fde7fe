package app.playservices;

import android.content.Context;
import android.content.res.Resources;

/**
 * Exposes PlayServicesCore behaviour through a final subclass and adds a getResources
 * pass-through. It also re-exports the client version as a deprecated constant.
 */
public final class PlayServicesUtil extends PlayServicesCore {

    @Deprecated
    public static final int clientVersion = PlayServicesCore.clientVersion;

    public static Resources getResources(Context context) {
        return PlayServicesCore.getResources(context);
    }
}
