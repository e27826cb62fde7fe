/*
 * Reports whether the app runs as an instant app, caching the answer together with the application
 * context it was computed for.
 */
package packages;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public class InstantAppChecker {

    private static Context cachedContext = null;
    private static Boolean cachedInstantApp = null;

    public static synchronized boolean isInstantApp(Context context) {
        Context appContext = context.getApplicationContext();
        if (cachedContext != null && cachedInstantApp != null) {
            // This is an identity check. A different application context object forces a fresh
            // check.
            if (cachedContext == appContext) {
                return cachedInstantApp;
            }
        }
        // The cache is cleared first so that a stale answer is never paired with the new context.
        cachedInstantApp = null;
        if (PlatformVersion.isAtLeastO()) {
            cachedInstantApp = appContext.getPackageManager().isInstantApp();
        } else {
            try {
                ClassLoader appClassLoader = context.getClassLoader();
                // Before Android O, the app is treated as an instant app only when the
                // instant-apps runtime class can be loaded.
                appClassLoader.loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedInstantApp = true;
            } catch (ClassNotFoundException e) {
                cachedInstantApp = false;
            }
        }
        cachedContext = appContext;
        return cachedInstantApp;
    }

}
