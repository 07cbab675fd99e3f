/*
 * Writes warnings to the Android log under one fixed tag.
 */
package unnamed;

import android.util.Log;

/** Logs the app's warnings. */
public final class LogUtil {
    private LogUtil() {
    }

    public static void log(String message) {
        Log.w("Capacitor", message);
    }
}
