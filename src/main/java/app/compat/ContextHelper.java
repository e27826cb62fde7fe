/*
 * Static pass-throughs that forward straight to the given Context, which must be non-null;
 * checkPermission checks the permission against this process's own pid and uid, and
 * startActivities reports true once the launch call returns without throwing.
 */
package app.compat;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;

import java.io.File;

public class ContextHelper {

	private static final Object lock = new Object();

	public static int checkPermission(Context context, String permission) {
		// A null permission is rejected here with IllegalArgumentException before it can reach the
		// Context call.
		if (permission == null) {
			throw new IllegalArgumentException("permission is null");
		}
		return context.checkPermission(permission, Process.myPid(),
				Process.myUid());
	}

	public static Context createDeviceProtectedContext(Context context) {
		return context.createDeviceProtectedStorageContext();
	}

	public static int getColorValue(Context context, int id) {
		return context.getColor(id);
	}

	public static Drawable getDrawableValue(Context context, int id) {
		return context.getDrawable(id);
	}

	public static File getNoBackupDir(Context context) {
		return context.getNoBackupFilesDir();
	}

	public static boolean startActivities(Context context, Intent[] intents, Bundle options) {
		context.startActivities(intents, options);
		return true;
	}
}
