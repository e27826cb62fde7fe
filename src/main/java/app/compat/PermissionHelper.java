/*
 * Decides whether a permission is usable in two stages: the Context permission check for a pid and
 * uid, then, for permissions that map to an app op, noting that op for a package through
 * AppOpsManagerCompat. Both entry points feed checkPermissionForPackage, one with the current
 * binder caller's pid and uid and one with this process's own identity and package.
 */
package app.compat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.PermissionChecker;

public final class PermissionHelper {

    public static int checkPermissionForCaller(Context context, String permission) {

        String packageName = null;

        // A package name is filled in only when the binder caller is this same process; otherwise
        // it stays null and is looked up from the uid further down.
        if (Binder.getCallingPid() == Process.myPid()) {
            packageName = context.getPackageName();
        }

        return checkPermissionForPackage(context, permission, Binder.getCallingPid(), Binder.getCallingUid(), packageName);
    }

    // Returns 0 when granted, -1 when the permission is denied and -2 when the app op is denied.
    public static int checkPermissionForPackage(Context context, String permission, int pid, int uid, String packageName) {

        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return PermissionChecker.PERMISSION_DENIED;
        }
        else {
            String operation = null;
            if ((operation = AppOpsManagerCompat.permissionToOp(permission)) != null) {

                if (packageName == null) {
                    // A uid can be shared by several packages; the first listed one is used, and a
                    // uid with no packages is treated as denied.
                    String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
                    if (packageNames != null && 0 < packageNames.length) {
                        packageName = packageNames[0];
                    }
                    else {
                        return PermissionChecker.PERMISSION_DENIED;
                    }
                }

                int mode = AppOpsManagerCompat.noteProxyOpNoThrow(context, operation, packageName);

                if (mode == AppOpsManagerCompat.MODE_ALLOWED) {
                    return PermissionChecker.PERMISSION_GRANTED;
                }
                else {
                    return PermissionChecker.PERMISSION_DENIED_APP_OP;
                }

            }
            else {
                // Permissions that have no app op pass on the permission check alone.
                return PermissionChecker.PERMISSION_GRANTED;
            }
        }
    }

    public static int checkOwnPermission(Context context, String permission) {
        return checkPermissionForPackage(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }
}
