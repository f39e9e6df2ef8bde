/*
 * Forwards debug, warning and error messages to android.util.Log under the fixed tag McuIpcLib.
 * The class has no instances.
 */
package lorvadex.mcuipc.lib;

import android.util.Log;

/**
 * Writes the library's log under one tag.
 */
public final class LogUtil {
    private static final String TAG = "McuIpcLib";

    private LogUtil() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String msg, Throwable tr) {
        Log.w(TAG, msg, tr);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
