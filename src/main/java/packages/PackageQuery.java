/*
 * Wraps a Context's PackageManager, permission check and AppOpsManager behind instance methods, so
 * callers can query packages, permissions and caller identity through one object.
 */
package packages;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Process;

import com.google.android.gms.common.util.PlatformVersion;

public class PackageQuery {
    private final Context context;
    public PackageQuery(Context context)  {
        this.context = context;
    }

    public int checkPermission(String permission) {
        // During a binder call this checks the calling process; otherwise it checks this app
        // itself.
        return context.checkCallingOrSelfPermission(permission);
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public CharSequence getApplicationLabel(String packageName)
            throws PackageManager.NameNotFoundException {
        // The label is resolved through ApplicationInfo with flags 0, and NameNotFoundException is
        // thrown if the package is not installed.
        return context.getPackageManager().getApplicationLabel(
                context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public PackageInfo getPackageInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    public final String[] getPackagesForUid(int callingUid) {
        return context.getPackageManager().getPackagesForUid(callingUid);
    }

    public boolean isCallerInstantApp() {
        // The calling UID equals our own outside an IPC call, or when this process calls itself;
        // then the cached self-check answers.
        if (Binder.getCallingUid() == Process.myUid()) {
            return InstantAppChecker.isInstantApp(context);
        }

        if (PlatformVersion.isAtLeastO()) {
            final PackageManager pm = context.getPackageManager();
            // The caller's UID is resolved to a package name. Before O, or when no name is found,
            // the method falls through to false.
            String instantAppPackageName = pm.getNameForUid(Binder.getCallingUid());
            if (instantAppPackageName != null) {
                return context.getPackageManager().isInstantApp(instantAppPackageName);
            }
        }
        return false;
    }

    public final PackageInfo getPackageSignatures(String packageName, int flags, int callingUid)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT) /* for AppOpsManager */
    public final boolean isPackageOfUid(int uid, String packageName) {
        if (PlatformVersion.isAtLeastKitKat()) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
                // checkPackage throws SecurityException when the UID does not own the package,
                // which is mapped to false.
                appOpsManager.checkPackage(uid, packageName);
                return true;
            } catch (SecurityException e) {
                return false;
            }
        } else {
            PackageManager pm = context.getPackageManager();
            String[] packages = pm.getPackagesForUid(uid);
            // Before KitKat, a null name or a UID with no packages gives false; otherwise the
            // UID's packages are scanned for an exact match.
            if (packageName == null || packages == null) {
                return false;
            }
            for (int i = 0; i < packages.length; ++i) {
                final String p = packages[i];
                if (packageName.equals(p)) {
                    return true;
                }
            }
            return false;
        }
    }
}
