/*
 * Sends error messages to the Android log at error level, optionally with a throwable. Before
 * writing, each call goes through prepareLog, which returns immediately. The Skipped variants
 * write nothing and return Integer.MIN_VALUE instead of Log's result.
 */
package app.device;

import android.util.Log;

public class LogHelper {

    public static void prepareLog(String tag, String msg) {
        return;
    }

    public static int logErrorSkipped(Boolean fromUser, String tag, String msg) {
        return Integer.MIN_VALUE;
    }

    public static int logError(Boolean fromUser, String tag, String msg) {
        prepareLog(tag, msg);
        // Returns the value from Log.e, which is the number of bytes written.
        return Log.e(tag, msg);
    }

    public static int logErrorWithThrowable(Boolean fromUser, String tag, String msg, Throwable tr) {
        prepareLog(tag, msg);
        return Log.e(tag, msg, tr);
    }

    public static int logWarningSkipped(Boolean fromUser, String tag, String msg) {
        return Integer.MIN_VALUE;
    }

    public static int logExceptionSkipped(Boolean fromUser, String tag, Exception ex) {
        return Integer.MIN_VALUE;
    }
}
